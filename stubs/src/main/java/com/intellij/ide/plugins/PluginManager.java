/*
 * Lookups use a list parsed once and cached; a class maps to the plugin whose plugin.xml shares
 * the classpath root of its .class file, whereas the IDE goes by the class loader of each plugin.
 */
package com.intellij.ide.plugins;

import com.intellij.openapi.extensions.PluginId;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stands in for the IDE's API type PluginManager: the plugins loaded, read from every
 * META-INF/plugin.xml on the classpath (id and version).
 */
public class PluginManager {

	private static final String DESCRIPTOR = "META-INF/plugin.xml";

	private static List<Descriptor> s_plugins;

	private record Descriptor(String id, String version, String base) implements IdeaPluginDescriptor {
		public String getVersion() {
			return version;
		}
	}

	/** The plugin whose jar (or folder) holds the class, null when none does. */
	public static PluginId getPluginByClassName(String className) {
		URL url = loader().getResource(className.replace('.', '/') + ".class");
		for (Descriptor d : plugins()) {
			if (url != null && url.toString().startsWith(d.base())) {
				return PluginId.getId(d.id());
			}
		}
		return null;
	}

	public static IdeaPluginDescriptor getPlugin(PluginId id) {
		for (Descriptor d : plugins()) {
			if (id.getIdString().equals(d.id())) {
				return d;
			}
		}
		return null;
	}

	private static ClassLoader loader() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : PluginManager.class.getClassLoader();
	}

	private static synchronized List<Descriptor> plugins() {
		if (s_plugins == null) {
			List<Descriptor> plugins = new ArrayList<Descriptor>();
			try {
				for (URL url : Collections.list(loader().getResources(DESCRIPTOR))) {
					try (InputStream in = url.openStream()) {
						Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
								.getDocumentElement();
						String base = url.toString();
						plugins.add(new Descriptor(text(root, "id"), text(root, "version"),
								base.substring(0, base.length() - DESCRIPTOR.length())));
					}
				}
			} catch (Exception e) {
				throw new IllegalStateException("Cannot read " + DESCRIPTOR, e);
			}
			s_plugins = plugins;
		}
		return s_plugins;
	}

	private static String text(Element root, String tag) {
		Node node = root.getElementsByTagName(tag).item(0);
		return node == null ? null : node.getTextContent().trim();
	}
}
