/*
 * Declares a filter contract in which each filter reports its name, takes default values as
 * strings, and returns its selections keyed by string.
 */
package com.mirafen.utils;

import java.util.Map;

public interface IS2CGUIFilter {

	public final static String KEYWORD_FAKE_NAME = "Keyword";
	public final static String GROUPS_FILTER_NAME = "Group";
	public final static String CHANNELS_FILTER_NAME = "Channel";
	public final static String CREATOR_FILTER_NAME = "Creator";

	public void setDefaultValues(String[] defValues);
							 
	public Map<String,Object> getSelectedValues();
	
	public String getFilterName();

}
