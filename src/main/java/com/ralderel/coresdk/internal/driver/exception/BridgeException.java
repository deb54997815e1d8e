/*
 * Base checked exception for bridge failures; the subclasses build their messages and pass them
 * through these constructors.
 */
package com.ralderel.coresdk.internal.driver.exception;

public class BridgeException extends Exception {

	public BridgeException(String reason) {
		super(reason);
	}

	public BridgeException(String reason, Throwable cause) {
		super(reason, cause);
	}

	public BridgeException(Throwable cause) {
		super(cause);
	}
}
