/*
 * Stand-in for the Facebook SDK's FacebookError (a sign-in service, not rebuilt here): an answer
 * that Util.parseJson cannot take as a result.
 */
package com.brimelia.sociallib.facebook;

public class FacebookError extends RuntimeException {

	/**
	 * Only a message here; the SDK's FacebookError can also carry an error type and code.
	 */
	public FacebookError(String message) {
		super(message);
	}
}
