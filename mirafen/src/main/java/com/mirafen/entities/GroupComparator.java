package com.mirafen.entities;

import java.util.Comparator;

/**
 * Orders groups by name, ignoring case.
 */
public class GroupComparator implements Comparator<Group> {

	@Override
	public int compare(Group g1, Group g2) {
		// A null group, or a null name on either side, throws NullPointerException.
		return g1.getName().compareToIgnoreCase(g2.getName());
	}
}
