package com.intellij.openapi.components;

/** Stands in for the IDE's API type ApplicationComponent: a plugin part the IDE creates and starts once. */
public interface ApplicationComponent {

	String getComponentName();

	void initComponent();

	void disposeComponent();
}
