package com.intellij.openapi.editor;

/** Stands in for the IDE's API type Editor: a text editor of the IDE. */
public interface Editor {

	SelectionModel getSelectionModel();
}
