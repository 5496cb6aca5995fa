package com.talvevik.beep.model;

/**
 * expiration is a "YYYY-MM-DD" date, so items sort by it as text. quantity is null when no stock
 * is kept.
 */
public class Item implements Comparable<Item> {
	public Integer id;
	public Integer category_id;
	public String category_name;
	public String name;
	public String barcode;
	public String photo_url;
	public String memo;
	public String expiration;
	public Integer quantity;

	@Override
	public int compareTo(Item o) {
		return expiration.compareTo(o.expiration);
	}
}
