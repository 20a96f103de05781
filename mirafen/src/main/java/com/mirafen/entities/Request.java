/*
 * Holds request length limits and builds the relative ask-page URL, optionally with the given
 * properties as one query parameter.
 */
package com.mirafen.entities;

import com.mirafen.utils.Utils;

import java.util.List;

public class Request extends BaseEntity {
	// -----------------------------------------------------------------
	// Constants
	// -----------------------------------------------------------------
	public static final int MIN_NAME_LEN = 0;
	public static final int MAX_NAME_LEN = 100;
	public static final int MAX_SUBJECT_LEN = 500;

	public static String getRelativeAskUrl(List<SnippetProperty> properties) {
		StringBuilder props = new StringBuilder();

		if (!Utils.isNullOrEmpty(properties)) {
			for (SnippetProperty prop : properties) {
				if (props.length() > 0)
					props.append(';');

				// Friendly strings are joined by ';' with '=' turned into ':', so two properties
				// give a result like "Explore/Ask?properties=OS:Linux;Lang:Java".
				props.append(prop.ToFriendlyString().replace('=', ':'));
			}
		}

		if (!Utils.isNullOrEmpty(props.toString()))
			return new StringBuilder("Explore/Ask").append("?")
					.append("properties").append("=")
					.append(props.toString()).toString();

		// A null or empty list gives the bare path.
		return "Explore/Ask";
	}
}
