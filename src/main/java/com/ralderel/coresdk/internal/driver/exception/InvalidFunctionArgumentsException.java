/*
 * Bridge error for a bad argument set; args of any type is joined by string concatenation, so null
 * prints as null.
 */
package com.ralderel.coresdk.internal.driver.exception;

public class InvalidFunctionArgumentsException extends BridgeException {
    public <T> InvalidFunctionArgumentsException(String moduleName, String function, T args) {
        super("Invalid arguments for function." + " ModuleName: " + moduleName + "; FunctionName: " + function + "; Args: " + args + ";");
    }
}
