package com.talvevik.beep.model;

import java.util.Map;

/**
 * Error body of a failed call. errors maps a form field to its message and may be empty.
 */
public class ErrorResp {
	public String code;
	public String msg;
	public Map<String, String> errors;
}
