/*
 * Stand-in for the Facebook SDK's DialogError (a sign-in service, not rebuilt here): the sign-in
 * page could not be shown.
 */
package com.brimelia.sociallib.facebook;

public class DialogError extends Exception {

	/**
	 * Only a message here; the SDK's DialogError also takes an error code and a failing URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
