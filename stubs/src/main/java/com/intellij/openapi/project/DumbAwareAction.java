package com.intellij.openapi.project;

import com.intellij.openapi.actionSystem.AnAction;

/** Stands in for the IDE's API type DumbAwareAction: an action available while the IDE indexes. */
public abstract class DumbAwareAction extends AnAction {

	public DumbAwareAction(String text) {
		super(text);
	}
}
