package com.intellij.util;

import java.io.File;
import java.net.URISyntaxException;
import java.security.CodeSource;

/** Stands in for the IDE's API type PathUtil: where a class is loaded from. */
public class PathUtil {

	/** The path of the jar (or classes folder) holding aClass, null when it has none. */
	public static String getJarPathForClass(Class<?> aClass) {
		CodeSource source = aClass.getProtectionDomain().getCodeSource();
		if (source == null) {
			return null;
		}
		try {
			return new File(source.getLocation().toURI()).getPath();
		} catch (URISyntaxException e) {
			return null;
		}
	}
}
