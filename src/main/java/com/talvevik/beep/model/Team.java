package com.talvevik.beep.model;

import org.joda.time.DateTime;

/**
 * A team as listed and as described by team info. tz_offset is in seconds. subscription is the end
 * of the paid or promo period, null if there never was one.
 */
public class Team {
	public Integer id;
	public String name;
	public DateTime created_time;
	public int category_count;
	public int item_count;
	public int member_count;
	public Integer version;
	public int tz_offset;
	public boolean paid;
	public DateTime subscription;

	/**
	 * True while no subscription period is running.
	 */
	public boolean isFree() {
		return subscription == null || subscription.isBeforeNow();
	}
}
