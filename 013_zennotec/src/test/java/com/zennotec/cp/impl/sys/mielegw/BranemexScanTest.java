/*
 * Tests BranemexManagerImpl against a local HTTP gateway server, with the manager set up as the
 * operation's parameter panel sets it up: a SAX parser plus HttpConnectionImpl. The tests check
 * that a scan filters the listed devices by appliance type and separates two types that share one
 * device class. They also check that XML entities in names are decoded, and that the type is read
 * when it comes last in the action URL or is not given at all. A scan must return null when the
 * gateway cannot be reached or answers with an error page.
 */
package com.zennotec.cp.impl.sys.mielegw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zennotec.cp.sys.mielegw.BranemexAppliance;
import com.zennotec.cp.sys.mielegw.BranemexManager;
import com.zennotec.ipp.impl.branemex.HttpConnectionImpl;

import java.net.ServerSocket;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.gateway.GatewayServer;

/**
 * Scanning the appliances of the gateway stand-in on 127.0.0.1, the way the operation's
 * parameters panel does it.
 */
public class BranemexScanTest {

	private GatewayServer gateway;
	private BranemexManagerImpl manager;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the server take a free port, which gwUrl reads back through getPort.
		gateway = new GatewayServer(0, "/", GatewayServer.sampleDevices());
		manager = new BranemexManagerImpl(SAXParserFactory.newInstance().newSAXParser());
		manager.setHttpConnection(new HttpConnectionImpl());
	}

	@After
	public void tearDown() throws Exception {
		// Closing frees the port, so each test runs against a server of its own.
		gateway.close();
	}

	private String gwUrl() {
		// as Branemex.getGwUrl builds it for a gateway without a root path
		return "http://127.0.0.1:" + gateway.getPort();
	}

	/**
	 * Each test fails after ten seconds instead of hanging on a gateway that does not answer.
	 */
	@Test(timeout = 10000)
	public void scanListsTheAppliancesOfTheType() {
		// Type index 1 selects the washing machine type, so exactly one sample device is expected
		// back.
		BranemexAppliance[] found = manager.scanAvailableAppliances(gwUrl(), BranemexManager.getTypeByTypeIndex(1));
		assertEquals(1, found.length);
		assertEquals("0001-WM", found[0].getUID());
		assertEquals("Washing machine", found[0].getName());
	}

	@Test(timeout = 10000)
	public void ovenAndMicrowaveOfOneClassAreToldApart() {
		assertArrayEquals(new String[] { "0003-OV" }, manager.scanAvailableUIDs(gwUrl(), BranemexManager.Type_Oven));
		assertArrayEquals(new String[] { "0004-MW" }, manager.scanAvailableUIDs(gwUrl(), BranemexManager.Type_Oven_Microwave));
		// An unknown UID yields a null type rather than an exception.
		assertEquals(BranemexManager.Type_Oven_Microwave, manager.scanApplianceType(gwUrl(), "0004-MW"));
		assertNull(manager.scanApplianceType(gwUrl(), "9999-XX"));
	}

	@Test(timeout = 10000)
	public void escapedNamesAndDetailsWithTheTypeLastOrAbsentAreRead() throws Exception {
		String list = "<devices>"
				+ "<device><class>22020</class><UID>0005-WM</UID><name>Washer &amp; dryer</name>"
				+ "<action URL=\"http://127.0.0.1/homebus/device?id=5&amp;type=WM_W2889\"/></device>"
				+ "<device><class>22018</class><UID>0006-TD</UID><name>Dryer</name>"
				+ "<action URL=\"http://127.0.0.1/homebus/device?id=6\"/></device>"
				+ "</devices>";
		// A second server with its own device list on another free port; it is closed in finally,
		// so a failed assertion does not leave it running.
		GatewayServer other = new GatewayServer(0, "/", list.getBytes("UTF-8"));
		try {
			String url = "http://127.0.0.1:" + other.getPort();
			BranemexAppliance[] found = manager.scanAvailableAppliances(url, BranemexManager.Type_Washing_Machine);
			assertEquals(1, found.length);
			assertEquals("Washer & dryer", found[0].getName());
			// The dryer's action URL carries no type parameter, yet the scan still lists it as a
			// tumble dryer.
			assertArrayEquals(new String[] { "0006-TD" }, manager.scanAvailableUIDs(url, BranemexManager.Type_Tumble_Dryer));
		} finally {
			other.close();
		}
	}

	@Test(timeout = 10000)
	public void unreachableOrWrongGatewayGivesNull() throws Exception {
		int closedPort;
		// The socket is closed before the port is used, so nothing listens there and the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		assertNull(manager.scanAvailableAppliances("http://127.0.0.1:" + closedPort, BranemexManager.Type_Oven));
		// the stand-in answers 404 in plain text for another root path
		assertNull(manager.scanAvailableAppliances(gwUrl() + "/other", BranemexManager.Type_Oven));
	}
}
