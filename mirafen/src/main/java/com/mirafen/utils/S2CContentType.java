/*
 * Numbers four content kinds from 0 to 3 for conversion to and from integers.
 */
package com.mirafen.utils;

/**
 * Contains the available content types
 */
public enum S2CContentType {
	Obj(0),ListObj(1),S2CEntity(2),ListS2CEntity(3);

	private final int code;

	private S2CContentType(int code) {
		this.code = code;
	}
	public int toInt() {
		return code;
	}

	/**
	 * Any code outside 0 to 3 yields null.
	 */
	public static S2CContentType get(int code){
		for (S2CContentType p : values()) {
			if (p.toInt() == code)
				return p;
		}
		return null;
	}
}
