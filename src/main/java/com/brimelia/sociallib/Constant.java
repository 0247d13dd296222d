/*
 * Holds the string key names, grouped in the nested Extra class, for post content such as link,
 * picture, descriptions, comment and captions, and for a Facebook id and a Twitter key and secret.
 */
package com.brimelia.sociallib;

public class Constant {
	
	public final static class Extra {		
		public static final String POST_LINK = "link";
		public static final String POST_PICTURE = "picture";
		public static final String POST_DESCRIPTION = "description";
		public static final String POST_DESCRIPTION_EMAIL = "description_email";
		public static final String POST_COMMENT = "comment";
		public static final String POST_LINK_NAME = "link_name";
		public static final String POST_ACTION_NAME = "action_name";
		public static final String POST_IMAGE_CAPTION = "image_caption";
		
		public static final String FACEBOOK_ID = "facebook_id";
		
		public static final String TWITTER_KEY = "twitter_key";
		public static final String TWITTER_SECRET = "twitter_secret";
	}

}
