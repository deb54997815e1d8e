/*
 * Bridge error for one bad argument; the message lists module, function, argument name and value
 * as semicolon-terminated fields.
 */
package com.ralderel.coresdk.internal.driver.exception;

public class InvalidArgumentException extends BridgeException {
    public InvalidArgumentException(String moduleName, String function, String argument, String argValue) {
        super("Invalid argument for function." + " ModuleName: " + moduleName + "; FunctionName: " + function + "; Argument: " +
            argument + "; Value: " + argValue + ";");
    }
}
