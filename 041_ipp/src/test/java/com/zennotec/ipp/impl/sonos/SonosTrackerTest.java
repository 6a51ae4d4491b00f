/*
 * Runs a stub SonosPlayer on a local port and hands SonosTracker a proxied service reference
 * carrying that address and port. The tracker is then expected to list the player's address as its
 * only coordinator.
 */
package com.zennotec.ipp.impl.sonos;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import stubs.hue.SonosPlayer;

public class SonosTrackerTest {

	/**
	 * The 20 second timeout fails the test instead of letting a stalled exchange with the stub
	 * hang the run.
	 */
	@Test(timeout = 20000)
	public void coordinatorIsReadFromTheTopologyOfTheTrackedPlayer() throws Exception {
		SonosPlayer player = new SonosPlayer("Living room", "RINCON_000E58000001");
		int port = player.start(0);
		try {
			SonosTracker tracker = new SonosTracker((BundleContext) proxy(BundleContext.class, null));
			assertEquals(0, tracker.getCoordinators().size());
			tracker.addingService((ServiceReference) proxy(ServiceReference.class,
					Map.of("UPnP.device.IP", "127.0.0.1", "UPnP.device.PORT", Integer.valueOf(port))));
			assertEquals(Arrays.asList("127.0.0.1"), tracker.getCoordinators());
		} finally {
			player.stop();
		}
	}

	/**
	 * Builds a proxy for an OSGi interface: createFilter parses through FrameworkUtil, getProperty
	 * reads props, and every other call returns null.
	 */
	static Object proxy(Class<?> type, final Map<String, Object> props) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] args) throws Throwable {
				if ("createFilter".equals(m.getName())) {
					return FrameworkUtil.createFilter((String) args[0]);
				}
				if ("getProperty".equals(m.getName())) {
					return props.get(args[0]);
				}
				return null;
			}
		});
	}
}
