/*
 * Pairs an ErrorCode with text; both fields are final and set only in the constructor.
 */
package com.misavo.library.error;

/**
 * An error a stream reports to its listener: its code and a description.
 */
public class PlayerError {

	public final ErrorCode code;
	public final String message;

	public PlayerError(ErrorCode code, String message) {
		this.code = code;
		this.message = message;
	}
}
