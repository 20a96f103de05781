package com.mirafen.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * 
 * Class used to manage the S2C Search History.
 * It contains a single entry of the S2C search list (i.e., not log in)
 */
public class SearchHistoryEntry implements Comparable<SearchHistoryEntry>{
	/** The text used for search */
	private String m_searchText = "";
	/** Last search time */
	private Date m_lastSearchTime = new Date();
	/** Number of search performed */
	private int m_hitCount = 0;
	/** Date format to be used*/
	public final static String SEARCH_TIME_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/** formatter for the date */
	private static SimpleDateFormat frmt = new SimpleDateFormat(SEARCH_TIME_DATE_FORMAT);
	
    /** A logger for this class */
    private static Logger log = Logger.getLogger(SearchHistoryEntry.class);
    
	//getter and setter
	/**
	 * return the m_searchText
	 */
	public String getSearchText() {
		return m_searchText;
	}
	/**
	 * Set m_searchText value
	 */
	public void setSearchText(String searchText) {
		this.m_searchText = searchText;
	}
	/**
	 * return the lastSearchTime
	 */
	public Date getLastSearchTime() {
		return m_lastSearchTime;
	}
	
	/**
	 * return the lastSearchTime as a string
	 */
	public String getLastSearchTimeAsString() {
		return frmt.format(m_lastSearchTime);
	}
	/**
	 * Set lastSearchTime value
	 */
	public void setLastSearchTime(Date lastSearchTime) {
		this.m_lastSearchTime = lastSearchTime;
	}

	/**
	 * Set lastSearchTime value
	 */
	public void setLastSearchTime(String lastSearchTime) {
		try {
			// If parsing fails, the old time is kept and the error is only logged.
			this.m_lastSearchTime = frmt.parse(lastSearchTime);
		} catch (ParseException e) {
			 log.error("Cannot parse last search time "+lastSearchTime+" due to "+e,e);
		}
	}
	/**
	 * return the hitCount
	 */
	public int getHitCount() {
		return m_hitCount;
	}
	/**
	 * Set hitCount value
	 */
	public void setHitCount(int hitCount) {
		this.m_hitCount = hitCount;
	}
	/**
	 * Class constructor 
	 */	
	public SearchHistoryEntry(){
		super();
	}
	/**
	 * Class constructor
	 */	
	public SearchHistoryEntry(String text){
		this();
		this.m_searchText = text;
		// An entry made from text counts as one search already; the no-argument constructor starts
		// at 0.
		this.m_hitCount = 1;
	}
	/**
	 * Add a new search
	 */	
	public void updateEntry(){
		// update hit count
		m_hitCount = m_hitCount+1;
		// update last search time
		m_lastSearchTime = new Date();
	}
	/**
	 * Return a single line description of the object. Not to be used for serialization
	 */	
	@Override
	public String toString (){
		return m_searchText + "-" + frmt.format(m_lastSearchTime) +"-"+ m_hitCount;
		
	}
	/** default method to order collections 
	 * (the higher hit count the better, it uses the timestamp if the 2 hit counts are the same)
	 */
	@Override
	public int compareTo(SearchHistoryEntry b) {
		// A null argument sorts after this entry.
		if (b==null)
			return -1;
		if (m_hitCount>b.m_hitCount)
				return -1; // this before b
		if (m_hitCount<b.m_hitCount)
			return 1;// b before this
		// Descending by time; breaks if either time is null, which setLastSearchTime(Date) allows.
		return -m_lastSearchTime.compareTo(b.m_lastSearchTime);// if same hitcount the more recent first
			
	}
}
