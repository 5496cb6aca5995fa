package com.talvevik.beep.model;

import java.util.List;

import org.joda.time.DateTime;

/**
 * The plans on sale and the team's subscription state.
 */
public class BillingResp {
	public List<Plan> items;
	public boolean paid;
	public DateTime subscription;

	/**
	 * sku is the store's product id. price is display text, e.g. "$9.99".
	 */
	public static class Plan {
		public String sku;
		public String name;
		public String price;
		public int months;
	}
}
