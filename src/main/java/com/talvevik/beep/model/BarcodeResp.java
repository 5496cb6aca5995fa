package com.talvevik.beep.model;

import java.util.List;

/**
 * Names and photos already saved in the team for one barcode. The list is empty for an unknown
 * barcode.
 */
public class BarcodeResp {
	public List<BarcodeItem> items;

	public static class BarcodeItem {
		public String name;
		public String photo_url;
	}
}
