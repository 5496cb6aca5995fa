package com.talvevik.beep.model;

import java.util.List;

public class EnterpriseResp {
	public List<Enterprise> items;

	public static class Enterprise {
		public Integer id;
		public String name;
	}
}
