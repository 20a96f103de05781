package com.intellij.util.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

/** Stands in for the IDE's API type CommonProxy: the IDE's proxy choice, here the JVM's. */
public class CommonProxy {

	private static final CommonProxy INSTANCE = new CommonProxy();

	private CommonProxy() {
	}

	public static CommonProxy getInstance() {
		return INSTANCE;
	}

	public List<Proxy> select(URI uri) {
		return ProxySelector.getDefault().select(uri);
	}
}
