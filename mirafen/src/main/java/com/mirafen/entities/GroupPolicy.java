/*
 * Lists group policies, each with a fixed integer code; get maps a code back to its constant, or
 * returns null.
 */
package com.mirafen.entities;

public enum GroupPolicy {
	Personal(0), OpenSource(1), Company(2), Channel(3);

	private final int code;

	GroupPolicy(int code) {
		this.code = code;
	}

	public int toInt() {
		return code;
	}

	public static GroupPolicy get(int code) {
		for (GroupPolicy policy : values())
			if (policy.toInt() == code)
				return policy;

		return null;
	}
}
