package com.talvevik.beep.model;

import org.joda.time.DateTime;

/**
 * A deleted item with who deleted it and when.
 */
public class Deleted extends Item {
	public DateTime deleted_time;
	public String deleted_user_name;
}
