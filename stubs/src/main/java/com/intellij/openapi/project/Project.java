package com.intellij.openapi.project;

/** Stands in for the IDE's API type Project: the project open in the IDE. */
public interface Project {
}
