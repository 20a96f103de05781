package com.intellij.openapi.actionSystem;

/** Stands in for the IDE's API type DataContext: the data (editor, file, project) an action is called with. */
public interface DataContext {

	/** The object known under dataId, or null. */
	Object getData(String dataId);
}
