package com.intellij.openapi.actionSystem;

import com.intellij.openapi.vfs.VirtualFile;

/** Stands in for the IDE's API type DataKeys: the key of the current file in a DataContext. */
public class DataKeys {

	public static final DataKey<VirtualFile> VIRTUAL_FILE = DataKey.create("virtualFile");
}
