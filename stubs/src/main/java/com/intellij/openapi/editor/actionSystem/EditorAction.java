package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.PlatformDataKeys;

/** Stands in for the IDE's API type EditorAction: an action that runs its handler on the event's editor. */
public abstract class EditorAction extends AnAction {

	private final EditorActionHandler handler;

	protected EditorAction(EditorActionHandler handler) {
		this.handler = handler;
	}

	public void actionPerformed(AnActionEvent e) {
		// Runs even without an editor; the IDE's EditorAction then does nothing.
		handler.execute(e.getData(PlatformDataKeys.EDITOR), e.getDataContext());
	}
}
