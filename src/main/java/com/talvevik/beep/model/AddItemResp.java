package com.talvevik.beep.model;

import java.util.List;

/**
 * Reply to add-single: the ids of the new items, one per category and expiration entry sent.
 */
public class AddItemResp {
	public List<Integer> ids;
}
