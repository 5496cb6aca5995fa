package com.talvevik.beep.model;

/**
 * Reply of the upload host: where the uploaded image can be fetched.
 */
public class ItemPhotoResp {
	public String url;
}
