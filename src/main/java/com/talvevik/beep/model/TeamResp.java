package com.talvevik.beep.model;

import java.util.List;

public class TeamResp {
	public List<Team> items;
}
