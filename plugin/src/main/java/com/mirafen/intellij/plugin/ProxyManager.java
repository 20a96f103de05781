/*
 * Asks IntelliJ's CommonProxy which proxies apply to the WebConnector server URL and hands the
 * host and port of each one with an InetSocketAddress to WebConnector.setProxySettings. A
 * malformed server path only logs an error and leaves the proxy settings unchanged.
 */
package com.mirafen.intellij.plugin;

import com.intellij.util.proxy.CommonProxy;
import com.mirafen.utils.WebConnector;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.log4j.Logger;

public class ProxyManager {
	protected static Logger log = Logger.getLogger(ProxyManager.class);

	public static void setProxy() {
		log.info("Setting proxy...");
		List<Proxy> proxies = null;
		try {
			proxies = CommonProxy.getInstance()
					.select(new URI(WebConnector.getServerPath()));
		} catch (URISyntaxException e) {
			log.error("Cannot find url for proxy service due to " + e, e);
			return;
		}

		if (proxies != null) {
			log.info("proxies not null; size=" + proxies.size());
			// setProxySettings is called once for each proxy that qualifies, in the order the list
			// returns them.
			for (Proxy data : proxies) {
				log.info("proxyDataForHost.data=" + data);
				SocketAddress address = data.address();
				// A DIRECT proxy has a null address, so it is skipped here.
				if (address != null && address instanceof InetSocketAddress) {
					InetSocketAddress socketAddr = (InetSocketAddress) address;
					log.info("setting proxy to " + socketAddr.getHostName()
							+ ":" + socketAddr.getPort());
					WebConnector.setProxySettings(socketAddr.getHostName(),
							socketAddr.getPort());
				}
			}
		}
	}
}
