/*
 * Drives the Hue SDK bridge search and push-link pairing against a HueBridge listening on a local
 * port, and checks the UPnP address parsing of PhilipsHueTracker. Each test registers a listener
 * that queues the callbacks it records as arrays, callback name first. next() takes them in
 * arrival order, so a test fails if any other recorded callback comes first. The search target is
 * read from the hue.search.addresses system property, which is set before each test and cleared
 * after it.
 */
package com.zennotec.ipp.philips.hue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import stubs.hue.HueBridge;

/** The search and pairing that Controller drives, against a bridge stand-in on 127.0.0.1. */
public class HueSearchTest {

	private HueBridge bridge;
	private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

	@Before
	public void startBridge() throws Exception {
		bridge = new HueBridge("Test bridge", "00:17:88:01:02:03", -1, "Kitchen", "Hall");
		// start(0) returns the port in use, and the search property points at that port.
		int port = bridge.start(0);
		System.setProperty("hue.search.addresses", "127.0.0.1:" + port);
	}

	@After
	public void stopBridge() throws Exception {
		bridge.stop();
		System.clearProperty("hue.search.addresses");
	}

	@Test(timeout = 20000)
	public void searchFindsBridgeAndPairingAsksForTheButtonThenConnects() throws Exception {
		PHHueSDK sdk = PHHueSDK.create();
		sdk.getNotificationManager().registerSDKListener(recorder(sdk));
		((PHBridgeSearchManager) sdk.getSDKService((byte) 1)).search(true, true);

		// Slot 1 holds the access point list passed to onAccessPointsFound.
		Object[] found = next("onAccessPointsFound");
		PHAccessPoint ap = ((List<PHAccessPoint>) found[1]).get(0);
		assertEquals("00:17:88:01:02:03", ap.getMacAddress());

		sdk.connect(ap);
		// A first connect with no stored user name must ask for the link button. The button is
		// pressed on the bridge before pushlink authentication starts so that it can succeed.
		next("onAuthenticationRequired");
		bridge.pressLinkButton();
		sdk.startPushlinkAuthentication(ap);

		Object[] connected = next("onBridgeConnected");
		PHBridge b = (PHBridge) connected[1];
		// Slot 2 is the user name passed to onBridgeConnected.
		assertNotNull(connected[2]);
		assertEquals("Test bridge", b.getResourceCache().getBridgeConfiguration().getName());
		assertEquals(ap.getIpAddress(), b.getResourceCache().getBridgeConfiguration().getIpAddress());
		// Index 1 is the second light name given to the bridge's constructor.
		assertEquals("Hall", b.getResourceCache().getAllLights().get(1).getName());

		// the stored user name connects at once the next time
		sdk.connect(ap);
		next("onBridgeConnected");
	}

	@Test(timeout = 20000)
	public void bridgesThatDoNotAnswerEndInTheirErrorCodes() throws Exception {
		// With the bridge stopped, neither the search nor the later connect gets an answer.
		bridge.stop();
		PHHueSDK sdk = PHHueSDK.create();
		sdk.getNotificationManager().registerSDKListener(recorder(sdk));
		((PHBridgeSearchManager) sdk.getSDKService((byte) 1)).search(true, true);
		assertEquals(1157, next("onError")[1]);

		PHAccessPoint ap = new PHAccessPoint();
		// The access point already has a user name, so connect must go straight to an error
		// without asking for authentication first.
		ap.setIpAddress(System.getProperty("hue.search.addresses"));
		ap.setUsername("known");
		sdk.connect(ap);
		assertEquals(46, next("onError")[1]);
	}

	@Test
	public void upnpDeviceGivesAddressAndMac() throws Exception {
		BundleContext bc = (BundleContext) proxy(BundleContext.class, null);
		PhilipsHueTracker tracker = new PhilipsHueTracker(bc);
		ServiceReference ref = (ServiceReference) proxy(ServiceReference.class, Map.of(
				"UPnP.presentationURL", "http://127.0.0.1:8080/index.html",
				"UPnP.device.UDN", "uuid:2f402f80-da50-11e1-9b23-0017880a0b0c"));
		// Expected values: the host of presentationURL, and the UDN's last twelve hex digits,
		// 0017880a0b0c, written as colon-separated pairs.
		assertEquals("127.0.0.1", tracker.getDeviceIP(ref));
		assertEquals("00:17:88:0a:0b:0c", tracker.getDeviceAddress(ref));
	}

	private Object[] next(String expected) throws InterruptedException {
		// A missing event fails after ten seconds with a message naming it, and an event of
		// another kind fails on the name check.
		Object[] e = events.poll(10, TimeUnit.SECONDS);
		assertNotNull("no " + expected, e);
		assertEquals(expected, e[0]);
		return e;
	}

	private PHSDKListener recorder(final PHHueSDK sdk) {
		return new PHSDKListener() {
			public void onAccessPointsFound(List<PHAccessPoint> aps) {
				events.add(new Object[] { "onAccessPointsFound", aps });
			}

			public void onAuthenticationRequired(PHAccessPoint ap) {
				events.add(new Object[] { "onAuthenticationRequired", ap });
			}

			public void onBridgeConnected(PHBridge b, String username) {
				events.add(new Object[] { "onBridgeConnected", b, username });
			}

			public void onCacheUpdated(List<Integer> list, PHBridge b) {
			}

			public void onConnectionLost(PHAccessPoint ap) {
			}

			public void onConnectionResumed(PHBridge b) {
			}

			// Only the code is queued; the message is dropped.
			public void onError(int code, String message) {
				events.add(new Object[] { "onError", code });
			}

			public void onParsingErrors(List<PHHueParsingError> errors) {
				events.add(new Object[] { "onParsingErrors", errors });
			}
		};
	}

	/**
	 * Answers createFilter through FrameworkUtil and getProperty from the given map; every other
	 * method returns null.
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
