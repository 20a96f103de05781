/*
 * Single shared Observable holding the current site path, which starts at AppConfig's site base
 * path; each setCurrentSitePath call marks a change and notifies every registered observer, which
 * can then read the new path.
 */
package com.mirafen.utils;

import java.util.Observable;

public class SitePathObservable extends Observable {
	private static volatile SitePathObservable s_singleton = null;
	private static Object s_ObjSync = new Object();

	private String currentSitePath;

	/**
	 * Double-checked lazy creation on a volatile field.
	 */
	public static SitePathObservable get() {
		if (s_singleton == null) {
			synchronized (s_ObjSync) {
				if (s_singleton == null) {
					s_singleton = new SitePathObservable();
				}
			}
		}
		return s_singleton;
	}

	/**
	 * Constructor.
	 */
	protected SitePathObservable() {
		currentSitePath = AppConfig.get().getSiteBasePath();
	}

	/**
	 * @return the currentSitePath
	 */
	public String getCurrentSitePath() {
		return currentSitePath;
	}

	/**
	 * @param currentSitePath
	 *            the currentSitePath to set
	 */
	public void setCurrentSitePath(String currentSitePath) {
		this.currentSitePath = currentSitePath;
		// setChanged must come first or notifyObservers does nothing; observers fire even when the
		// path is unchanged.
		setChanged();
		notifyObservers();
	}
}
