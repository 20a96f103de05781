package com.intellij.openapi.util;

import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/** Stands in for the IDE's API type IconLoader: loads an icon from the classpath. */
public class IconLoader {

	/** The image at resource path (e.g. "/a.png"), null when there is none. */
	public static Icon getIcon(String path) {
		String name = path.startsWith("/") ? path.substring(1) : path;
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		URL url = loader == null ? null : loader.getResource(name);
		if (url == null) {
			url = IconLoader.class.getClassLoader().getResource(name);
		}
		return url == null ? null : new ImageIcon(url);
	}
}
