package com.mirafen.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Simple Hashmap containing data that should be kept until a cookie expires
 */
public class TempCookieMap {
	public enum TempCookieEntry {CopyAction};
	
	private static HashMap<String, Date> values = new HashMap<String, Date>();
	public static final int DEFAULT_MINUTES_OF_LIFE = 30;
	
	private TempCookieMap() {
		//Avoid instantiation
	}
	
	public static synchronized void removeEntry(TempCookieEntry entryType, String value) {
		String key = composeKey(entryType, value);
		if (values.containsKey(key)) {
			values.remove(key);
		}
	}

	/**
	 * Add the value to the map, expiring after the given number of minutes
	 * @param entryType
	 * @param value
	 * @param numberOfMinutes
	 */
	public static synchronized void updateEntry(TempCookieEntry entryType, String value, int numberOfMinutes) {
		String key = TempCookieMap.composeKey(entryType,value);
		GregorianCalendar cal = new GregorianCalendar();
		// The expiry is counted from now, so calling this again extends it; zero or negative
		// minutes make the entry already expired.
		cal.add(Calendar.MINUTE, numberOfMinutes);
		values.put(key, cal.getTime());
	}
	
	/**
	 * Add the value to the map, using the default expiration time of 30m
	 * @param value
	 * @param entryType
	 */
	public static void updateEntry(TempCookieEntry entryType, String value) {
		updateEntry(entryType, value, DEFAULT_MINUTES_OF_LIFE);
	}
	
	/**
	 * Checks if TempCookieMap contains an entry of type and value specified, has entry is expired, it removes it from the map
	 * <p>
	 * This function should not be used as a method to garbage collect entries,
	 * since if the Map becomes big, the time consumed scanning all the values could become considerable.
	 * </p>
	 * @param entryType
	 * @param value
	 * @return
	 */
	public static synchronized boolean containsEntry(TempCookieEntry entryType, String value) {
		String key = TempCookieMap.composeKey(entryType,value);
		if (values.containsKey(key)) {
			Date expiration = values.get(key);
			// An entry that expires exactly now still counts as present until a later check.
			if (expiration.before(new Date())) {
				values.remove(key);
				return false;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Composes the key, putting together a specific entry type to a given value
	 * @param entryType
	 * @param value
	 * @return
	 */
	private static String composeKey(TempCookieEntry entryType, String value) {
		// Null parts are printed null-safely, so a null value still gives a stable key such as
		// "CopyAction_" plus the null text.
		return Utils.printNullSafe(entryType) + "_" + Utils.printNullSafe(value);
	}
}
