/*
 * Stand-in for the Twitter sign-in part's TwitterDialogError (a sign-in service, not rebuilt
 * here): the sign-in page could not be shown.
 */
package com.brimelia.sociallib.twitter;

public class TwitterDialogError extends Exception {

	public TwitterDialogError(String message) {
		super(message);
	}
}
