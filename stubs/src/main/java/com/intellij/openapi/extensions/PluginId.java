package com.intellij.openapi.extensions;

/** Stands in for the IDE's API type PluginId: the id of a plugin. */
public class PluginId {

	private final String idString;

	private PluginId(String idString) {
		this.idString = idString;
	}

	/**
	 * This gives a new object on each call, where the IDE gives one shared instance per id string.
	 */
	public static PluginId getId(String idString) {
		return new PluginId(idString);
	}

	public String getIdString() {
		return idString;
	}
}
