package com.intellij.openapi.vfs;

/** Stands in for the IDE's API type VirtualFile: a file the IDE shows. */
public abstract class VirtualFile {

	public abstract String getName();

	/** The part of the name after its last dot, null when there is none. */
	public String getExtension() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}
}
