/*
 * Plain holder with one getter and setter per field. Nothing is checked or derived, and each field
 * stays null until its setter runs.
 */
package com.brimelia.sociallib.facebook;

/**
 * The signed-in Facebook user, as SocialUtils reads it from "me" and keeps it in the preferences.
 */
public class FacebookProfil {

	private String mId;
	private String mName;
	private String mFirstName;
	private String mLastName;
	private String mLink;
	private String mUserName;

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

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getLink() {
		return mLink;
	}

	public void setLink(String link) {
		mLink = link;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		mUserName = userName;
	}
}
