/*
 * Stand-in for the Twitter sign-in part's TwitterError (a sign-in service, not rebuilt here): the
 * service refused the sign-in.
 */
package com.brimelia.sociallib.twitter;

public class TwitterError extends Exception {

	public TwitterError(String message) {
		super(message);
	}
}
