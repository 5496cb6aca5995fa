package com.talvevik.beep.model;

import java.util.List;

/**
 * Everything the main screens show for one team. Categories come in rank order. enterprise is null
 * for a team outside any enterprise.
 */
public class TeamInfoResp {
	public Team team;
	public User user;
	public List<Category> categories;
	public List<Item> items;
	public List<Member> members;
	public List<Coupon> promos;
	public int free_max_count;
	public EnterpriseResp.Enterprise enterprise;
	public String notice_url;
	public String docs_url;

	/**
	 * push_time_offsets are the hours of the day (0..23) at which pushes are sent.
	 */
	public static class User {
		public Integer id;
		public String name;
		public String profile_img;
		public boolean push;
		public List<Integer> push_time_offsets;
	}

	/**
	 * push_day_offset is how many days before expiration the category warns.
	 */
	public static class Category {
		public Integer id;
		public String name;
		public Integer push_day_offset;
	}

	/**
	 * role_type: 0 admin, 1 member, 2 viewer.
	 */
	public static class Member {
		public Integer id;
		public String name;
		public String profile_img;
		public int role_type;
	}

	public static class Coupon {
		public Integer id;
		public String title;
		public String description;
	}
}
