package com.talvevik.beep.model;

/**
 * msg is the invitation text to send, carrying the invite link.
 */
public class InviteResp {
	public String msg;
}
