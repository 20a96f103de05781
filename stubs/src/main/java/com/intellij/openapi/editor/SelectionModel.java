package com.intellij.openapi.editor;

/** Stands in for the IDE's API type SelectionModel: the selection of an editor. */
public interface SelectionModel {

	/** The selected text, null when nothing is selected. */
	String getSelectedText();
}
