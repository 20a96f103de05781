package com.intellij.openapi.editor.actionSystem;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;

/** Stands in for the IDE's API type EditorActionHandler: what an EditorAction does in an editor. */
public abstract class EditorActionHandler {

	public abstract void execute(Editor editor, DataContext dataContext);
}
