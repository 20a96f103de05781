package com.intellij.ide.plugins;

/** Stands in for the IDE's API type IdeaPluginDescriptor: what a plugin's plugin.xml declares. */
public interface IdeaPluginDescriptor {

	String getVersion();
}
