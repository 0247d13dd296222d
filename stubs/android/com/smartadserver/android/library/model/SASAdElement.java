/*
 * Stand-in for the SmartAdServer SDK's ad description (an ad service). The stand-in never makes
 * one, since it has no ad.
 */
package com.smartadserver.android.library.model;

public class SASAdElement {

	private boolean mOpenClickInApplication;

	public void setOpenClickInApplication(boolean inApplication) {
		mOpenClickInApplication = inApplication;
	}
}
