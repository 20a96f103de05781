package com.mirafen.entities;

import java.util.Comparator;

/**
 * Orders groups by name, ignoring case; a null name comes first.
 */
public class GroupComparator implements Comparator<Group> {
	private static final Comparator<String> BY_NAME = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);

	@Override
	public int compare(Group g1, Group g2) {
		return BY_NAME.compare(g1.getName(), g2.getName());
	}
}
