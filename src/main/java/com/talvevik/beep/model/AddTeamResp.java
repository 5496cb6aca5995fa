package com.talvevik.beep.model;

/**
 * Reply to adding a team: the new team's id.
 */
public class AddTeamResp {
	public Integer id;
}
