/*
 * Lists search scopes, each flagged as usable without a login.
 */
package com.mirafen.utils;

public enum SearchContext {
	All(true),My_Own(false),Channels(true),Groups(false);
	// can be used also for not logged users
	private final boolean availForLoggedOut;
	
	private SearchContext(boolean availForLoggedOut) {
		this.availForLoggedOut = availForLoggedOut;
	}

	public boolean isAvailForLoggedOut() {
		return availForLoggedOut;
	}
	
	/**
	 * Underscores become spaces, so My_Own gives "My Own Snippets".
	 */
	public String toFriendlyString(){
		return toString().replace('_', ' ') + " Snippets";
	}
}
