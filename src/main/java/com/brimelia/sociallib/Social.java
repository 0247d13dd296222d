/*
 * Mutable holder for one social network entry: a numeric id, a display name, and two image
 * resource ids for enabled and disabled states. Defaults are 0 and an empty name, so an instance
 * with no values set returns "" rather than null.
 */
package com.brimelia.sociallib;

public class Social {
	
	public static final String LOG_TAG = Social.class.getSimpleName();
	
	private int mSocialId = 0;
	private String mSocialName = "";
	private int mSocialImage = 0;
	private int mSocialImageDisabled = 0;

	public Social() {
	}
	
	public int getSocialId() {
		return mSocialId;
	}

	public void setSocialId(final int socialId) {
		this.mSocialId = socialId;
	}

	public String getSocialName() {
		return mSocialName;
	}

	public void setSocialName(final String socialName) {
		this.mSocialName = socialName;
	}

	public int getSocialImage() {
		return mSocialImage;
	}

	public void setSocialImage(final int socialImage) {
		this.mSocialImage = socialImage;
	}
	
	public int getSocialImageDisabled() {
		return mSocialImageDisabled;
	}

	public void setSocialImageDisabled(final int socialImage) {
		this.mSocialImageDisabled = socialImage;
	}
	
}
