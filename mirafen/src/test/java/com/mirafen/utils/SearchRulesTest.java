/*
 * Checks how SearchUtils builds a search string from the keyword text and from GUI filters. It
 * also checks that Utils writes tags, MD5 hashes and dates in a form that reads back the same. The
 * filters are stub objects that only return a name and a map of selected values.
 */
package com.mirafen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mirafen.entities.Snippet;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class SearchRulesTest {

	/**
	 * A minimal filter that returns the given name and map. setDefaultValues does nothing, because
	 * composing the search string does not need it.
	 */
	private static IS2CGUIFilter filter(final String name, final Map<String, Object> values) {
		return new IS2CGUIFilter() {
			public void setDefaultValues(String[] defValues) {
			}

			public Map<String, Object> getSelectedValues() {
				return values;
			}

			public String getFilterName() {
				return name;
			}
		};
	}

	@Test
	public void searchStringJoinsKeywordPropertyAndChannelFilters() {
		Map<String, Object> channels = new LinkedHashMap<String, Object>();
		channels.put("Java tips", 4);
		channels.put("Linux", 9);
		String search = SearchUtils.composeSearchString("read file", Arrays.asList(
				filter(IS2CGUIFilter.KEYWORD_FAKE_NAME, Collections.<String, Object> singletonMap("io", null)),
				filter("Language", Collections.<String, Object> singletonMap("Java", null)),
				filter(IS2CGUIFilter.GROUPS_FILTER_NAME, Collections.<String, Object> singletonMap("Team", 3)),
				filter(IS2CGUIFilter.CHANNELS_FILTER_NAME, channels)));
		// The keyword goes in parentheses and the filters are joined with AND. The channel IDs 4
		// and 9 appear in the order they were inserted into the LinkedHashMap, while the groups
		// filter adds nothing to the expected string.
		assertEquals("(read file) AND ((\"io\") AND ( (Language=\"Java\") ) AND ( (S2CChannel=4,9) ))", search);
		assertEquals("read file", SearchUtils.composeSearchString("read file", Collections.<IS2CGUIFilter> emptyList()));
	}

	@Test
	public void tagsMd5AndDatesReadBackWhatIsWritten() {
		Snippet snippet = new Snippet();
		snippet.setTags(Arrays.asList("java", "read file", "io"));
		assertEquals(snippet.getTags(), Utils.buildTagList(snippet.stringTags()));
		// Trace: the spaces produce no tags and "java" ends at a space. The quote turns quoting
		// on, so the inner space stays in "read file", and the trailing space ends that tag.
		assertEquals(Arrays.asList("java", "read file"), Utils.buildTagList("  java \"read file\" "));

		assertEquals("5f933566e6a228758725650790720349", Utils.computeMD5Hash("password"));

		Date date = new Date(1700000000000L);
		assertEquals(date, Utils.parseDate(Utils.formatDate(date, false), false));
		assertEquals(date, Utils.parseDate(Utils.formatDate(date, true), true));
		// Text that does not parse gives null instead of throwing.
		assertNull(Utils.parseDate("not a date", true));
	}
}
