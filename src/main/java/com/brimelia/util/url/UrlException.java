package com.brimelia.util.url;

/**
 * Exception thrown when an UrlDefinition or an UrlInstance is incorrectly build.
 */
@SuppressWarnings("serial")
public class UrlException extends RuntimeException {
	
	private static final long serialVersionUID = 8355343372023133507L;

	public UrlException(String baseUrl) {
		super(baseUrl);
	}

	public UrlException(String baseUrl, String message) {
		// The message reads "<base>: <message>", so the failing URL always comes first.
		super(baseUrl+": "+message);
	}
}
