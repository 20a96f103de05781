package com.mirafen.utils;

/**
 * Enumeration of valid serial formats for the customized serialization
 */
public enum SerialFormat {
	JSON("application/json"),
	XML("text/xml"),
	HTML("application/xhtml+xml");

	private final String mimeType;

	private SerialFormat(String s) {
		mimeType = s;
	}

	public String getMimeType() {
		return mimeType;
	}
}
