package com.talvevik.beep.model;

import java.util.List;

public class DeletedResp {
	public List<Deleted> items;
}
