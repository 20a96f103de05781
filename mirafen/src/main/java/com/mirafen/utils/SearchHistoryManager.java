/*
 * Keeps an in-memory search history in a static map keyed by exact search text, and serves sorted
 * or filtered views of it. loadSearchHistoryFromFile clears the map and refills it from a
 * comma-separated file, or from the five built-in defaults when nothing usable loads, so it should
 * run before the queries. addSearchHistoryEntry records a search and returns the top entries as
 * text in the line format the loader parses. Each query builds a fresh list sorted in
 * SearchHistoryEntry's natural order, so callers can change it without touching the map.
 */
package com.mirafen.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SearchHistoryManager {
	/**
	 * Keys are the search text as typed, so "Java" and "java" are separate entries even though
	 * filtering ignores case.
	 */
	private static HashMap<String, SearchHistoryEntry> m_searchEntries = new HashMap<String, SearchHistoryEntry>();

	private static Logger log = Logger.getLogger(SearchHistoryManager.class);

	public static final String SEARCH_HISTORY_FILENAME = "searchHistory.bin";

	private static String[] DEFAULT_ENTRIES = new String[] { "singleton", "Join String Array", "read file Java",
			"Check Null Empty String JVM<=jre4", "write file*" };

	public static List<String> getTopHistoryStrings(int numOfEntries, String prefix) {
		List<SearchHistoryEntry> listToSort = getHistoryEntries(prefix);

		if (listToSort.size() < numOfEntries) {
			numOfEntries = listToSort.size();
		}

		List<String> result = new ArrayList<String>();

		for (int i = 0; i < numOfEntries; i++) {
			result.add(listToSort.get(i).getSearchText());
		}

		return result;
	}

	public static List<SearchHistoryEntry> getTopHistoryEntries(int numOfEntries, String prefix) {
		List<SearchHistoryEntry> listToSort = getHistoryEntries(prefix);

		if (listToSort.size() < numOfEntries) {
			numOfEntries = listToSort.size();
		}

		return listToSort.subList(0, numOfEntries);
	}

	public static List<SearchHistoryEntry> getHistoryEntries(String prefix) {
		List<SearchHistoryEntry> listToSort = null;
		// Null, empty or "*" means no filter; any other value matches anywhere in the key,
		// ignoring case, so "FILE" finds both "read file Java" and "write file*".
		if (Utils.isNullOrEmpty(prefix) || "*".equals(prefix)) {
			listToSort = new ArrayList<SearchHistoryEntry>(m_searchEntries.values());
		} else {
			listToSort = new ArrayList<SearchHistoryEntry>();
			String prefixToCompare = prefix.toLowerCase();
			for (String key : m_searchEntries.keySet()) {
				if (key.toLowerCase().contains(prefixToCompare)) {
					listToSort.add(m_searchEntries.get(key));
				}
			}
		}
		Collections.sort(listToSort);
		return listToSort;
	}

	public static String addSearchHistoryEntry(String searchText) {
		if (Utils.isNullOrEmpty(searchText)) {
			return "";
		}

		if (m_searchEntries.containsKey(searchText)) {
			SearchHistoryEntry she = m_searchEntries.get(searchText);
			she.updateEntry();
		} else {
			SearchHistoryEntry she = new SearchHistoryEntry(searchText);
			m_searchEntries.put(searchText, she);
		}

		StringBuilder sb = new StringBuilder();
		int numOfEntries = AppConfig.get().getSearchHistoryNumItemToStore();
		// Recenter list and remove last entries (that are most probably never
		// find again)
		List<SearchHistoryEntry> entries = getHistoryEntries(null);
		if (entries.size() < numOfEntries) {
			numOfEntries = entries.size();
		}
		SearchHistoryEntry entry;
		// Each line is hitCount,lastSearchTime,searchText, the layout loadSearchHistoryFromFile
		// splits apart; at most the configured number of top sorted entries is written.
		for (int i = 0; i < numOfEntries; i++) {
			entry = entries.get(i);
			sb.append(entry.getHitCount()).append(",").append(entry.getLastSearchTimeAsString()).append(",")
					.append(entry.getSearchText()).append(Utils.LINE_SEPARATOR);
		}
		return sb.toString();
	}

	public static void loadSearchHistoryFromFile(File filepath) {
		m_searchEntries.clear();
		// Try to load the search history from the file
		if (filepath != null && filepath.exists()) {
			String[] entries;
			SearchHistoryEntry she;
			List<String> fileLines = Utils.readFile(filepath.getAbsolutePath());
			for (String line : fileLines) {
				// split drops trailing empty fields, so "3,t," gives two fields and is skipped, as
				// is a line with a non-numeric hit count; "3,t,a,b" gives hit count 3, time "t"
				// and text "a,b".
				entries = line.split(",");
				if (entries.length < 3) {
					log.error("Search History cannot be parsed. DecodedContent=" + line);
					continue;
				}
				she = new SearchHistoryEntry();
				try {
					she.setHitCount(Integer.parseInt(entries[0]));
				}
				catch (NumberFormatException e) {
					log.error("Search History cannot be parsed. DecodedContent=" + line);
					continue;
				}
				she.setLastSearchTime(entries[1]);
				// Fields from index 2 on are joined back with commas, so search text that contains
				// commas survives the round trip.
				she.setSearchText(Utils.join(entries, ",", 2, entries.length));
				m_searchEntries.put(she.getSearchText(), she);
			}
		}
		if (m_searchEntries.isEmpty()) {
			// Load some default history
			SearchHistoryEntry defaultEntry;
			for (String def : DEFAULT_ENTRIES) {
				defaultEntry = new SearchHistoryEntry(def);
				m_searchEntries.put(def, defaultEntry);
			}
		}
	}
}
