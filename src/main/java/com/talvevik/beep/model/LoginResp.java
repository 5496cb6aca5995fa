package com.talvevik.beep.model;

import java.util.List;

/**
 * The account's teams. The session comes back in the "session" response header.
 */
public class LoginResp {
	public List<Team> teams;
}
