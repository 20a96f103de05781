/*
 * Lists sharing levels with the codes 0, 10 and 100; get returns the constant for a code, or null.
 */
package com.mirafen.entities;

public enum ShareOption {
	Private(0), Protected(10), Public(100);

	private final int code;

	ShareOption(int code) {
		this.code = code;
	}

	public int toInt() {
		return code;
	}

	public static ShareOption get(int code) {
		for (ShareOption option : values())
			if (option.toInt() == code)
				return option;

		return null;
	}
}
