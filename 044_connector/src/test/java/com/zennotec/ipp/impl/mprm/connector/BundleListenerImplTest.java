/*
 * Drives the connector's Activator against a proxied BundleContext and checks the bundle listener
 * it registers. An INSTALLED event for a bundle at a file: location copies its jar into plugins/
 * under the symbolic name, and an UNINSTALLED event deletes that copy. A failed download leaves an
 * existing copy unchanged and no .tmp file behind. The tests use the plugins folder of the working
 * directory, which is created before and emptied and removed after each test.
 */
package com.zennotec.ipp.impl.mprm.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

/**
 * Bundles installed from a file: location are mirrored into plugins/ of the working directory
 * and removed from it when they are uninstalled.
 */
public class BundleListenerImplTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<BundleListener> listeners = new ArrayList<BundleListener>();
	private final List<String> calls = new ArrayList<String>();
	private final File plugins = new File("plugins");

	/**
	 * The proxy answers symbolic name, location and RESOLVED state; hashCode and equals go by
	 * identity so the proxy can serve as a map or set key, and every other call is logged in calls
	 * as "name method" so the test can tell what was invoked on which bundle.
	 */
	private Bundle bundle(String symbolicName, String location) {
		return (Bundle) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Bundle.class }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getSymbolicName": return symbolicName;
			case "getLocation": return location;
			case "getState": return Bundle.RESOLVED;
			case "hashCode": return System.identityHashCode(proxy);
			case "equals": return proxy == args[0];
			default: calls.add(symbolicName + " " + m.getName()); return null;
			}
		});
	}

	@Before
	public void startPlugin() throws Exception {
		plugins.mkdirs();
		Bundle agent = bundle("com.zalnoren.mprm.prvagent.withdep", "file:agent.jar");
		Bundle connector = bundle("com.zennotec.ipp.mprm.connector", "file:connector.jar");
		// The context returns the agent bundle from getBundles, the connector bundle from
		// getBundle and null for everything else, and captures only the BundleListenerImpl so the
		// test can drive it directly.
		BundleContext bc = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { BundleContext.class },
				(proxy, m, args) -> {
					// the connector's own listener; the plug-in base class adds one of its own
					if (m.getName().equals("addBundleListener") && args[0] instanceof BundleListenerImpl) listeners.add((BundleListener) args[0]);
					return m.getName().equals("getBundles") ? new Bundle[] { agent } : m.getName().equals("getBundle") ? connector : null;
				});
		new Activator().start(bc);
	}

	@After
	public void cleanUp() {
		for (File f : plugins.listFiles()) f.delete();
		plugins.delete();
	}

	@Test
	public void installedBundleIsCopiedAndUninstalledOneRemoved() throws Exception {
		// The byte values of 0 to 4999 cycle through all 256 byte values, so a copy that is
		// truncated, shifted or reordered fails assertArrayEquals.
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++) content[i] = (byte) i;
		File jar = tmp.newFile("lights-1.0.jar");
		Files.write(jar.toPath(), content);
		Bundle b = bundle("org.example.lights", jar.toURI().toString());

		// start registered exactly one BundleListenerImpl, so index 0 is the listener under test.
		assertEquals(1, listeners.size());
		listeners.get(0).bundleChanged(new BundleEvent(BundleEvent.INSTALLED, b));
		File copy = new File(plugins, "org.example.lights.jar");
		assertArrayEquals(content, Files.readAllBytes(copy.toPath()));
		// After the copy completes, no file of this name may be left in plugins/.
		assertFalse(new File(plugins, "org.example.lights.jar.tmp").exists());

		listeners.get(0).bundleChanged(new BundleEvent(BundleEvent.UNINSTALLED, b));
		assertFalse(copy.exists());
		// without -DIPP.mprm.connect=true the provisioning agent is neither started nor stopped
		assertFalse(calls.toString(), calls.stream().anyMatch(c -> c.startsWith("com.zalnoren.mprm.prvagent.withdep")));
	}

	@Test
	public void reinstalledBundleKeepsItsJarWhenTheDownloadFails() throws Exception {
		// An earlier copy is written first, and the bundle's location points at a file that does
		// not exist in the temporary folder, so the download fails and these three bytes must
		// survive.
		File copy = new File(plugins, "org.example.lights.jar");
		Files.write(copy.toPath(), new byte[] { 1, 2, 3 });
		Bundle b = bundle("org.example.lights", new File(tmp.getRoot(), "missing.jar").toURI().toString());

		listeners.get(0).bundleChanged(new BundleEvent(BundleEvent.INSTALLED, b));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		assertFalse(new File(plugins, "org.example.lights.jar.tmp").exists());
	}
}
