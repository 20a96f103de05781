package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

/** Stands in for the IDE's API type PlatformDataKeys: the keys of the editor and project in a DataContext. */
public class PlatformDataKeys {

	public static final DataKey<Editor> EDITOR = DataKey.create("editor");
	public static final DataKey<Project> PROJECT = DataKey.create("project");
}
