package com.talvevik.beep.model;

/**
 * android is the newest version code of the Android app.
 */
public class VersionResp {
	public int android;
}
