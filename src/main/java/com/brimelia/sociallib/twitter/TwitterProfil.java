/*
 * Plain holder with one getter and setter per field; every field is null until its setter runs.
 */
package com.brimelia.sociallib.twitter;

/**
 * The signed-in Twitter user, as SocialUtils reads it from verify_credentials and keeps it in the
 * preferences.
 */
public class TwitterProfil {

	private String mId;
	private String mName;
	private String mPseudo;
	private String mImage;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getPseudo() {
		return mPseudo;
	}

	public void setPseudo(String pseudo) {
		mPseudo = pseudo;
	}

	public String getImage() {
		return mImage;
	}

	public void setImage(String image) {
		mImage = image;
	}
}
