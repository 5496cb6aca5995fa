package com.talvevik.beep.model;

public class JoinResp {
	public Integer team_id;
}
