/*
 * Sets ProxyPanel's static fields, calls updateProxySettings and checks the http.nonProxyHosts
 * system property, which must follow the ignore-hosts switch.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

/**
 * The proxy settings are published as the system properties that the Java runtime reads.
 */
public class ProxyPanelTest {

	@After
	public void clear() {
		// System properties outlive the test, so the proxy is switched off and applied again, and
		// the user and password entries are removed so that later tests start without them.
		ProxyPanel.proxyEnable = false;
		ProxyPanel.updateProxySettings();
		System.getProperties().remove("http.proxyUser");
		System.getProperties().remove("http.proxyPassword");
	}

	@Test
	public void enabledProxyPublishesTheHostsItIgnores() {
		new DefaultBrowserContext().setAsDefault();
		ProxyPanel.proxyEnable = true;
		ProxyPanel.proxyAddress = "proxy.example";
		ProxyPanel.proxyPort = "3128";
		ProxyPanel.proxyUser = "";
		ProxyPanel.proxyPass = "";
		ProxyPanel.ignoringProxyHosts = true;
		ProxyPanel.userProxyIgnoreHosts = "localhost|*.example";
		ProxyPanel.updateProxySettings();
		// The ignore list is published unchanged, with its separators and wildcard.
		assertEquals("localhost|*.example", System.getProperty("http.nonProxyHosts"));

		ProxyPanel.ignoringProxyHosts = false;
		ProxyPanel.updateProxySettings();
		// Turning the ignore switch off must remove the property, not leave the old list in place.
		assertNull(System.getProperty("http.nonProxyHosts"));
	}
}
