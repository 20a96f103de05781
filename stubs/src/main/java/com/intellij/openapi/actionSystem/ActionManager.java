package com.intellij.openapi.actionSystem;

/** Stands in for the IDE's API type ActionManager: the application's one action manager. */
public class ActionManager {

	private static final ActionManager INSTANCE = new ActionManager();

	private ActionManager() {
	}

	public static ActionManager getInstance() {
		return INSTANCE;
	}
}
