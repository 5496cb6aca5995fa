package com.talvevik.beep.model;

/**
 * Reply to adding a category: the new category's id.
 */
public class AddCategoryResp {
	public Integer id;
}
