/*
 * Tests that parsePanelsFromXML reads panels nested in a Device element together with the device
 * name, order number and each panel's own attributes. It also checks that a device tag written by
 * AddressUtils.createDeviceTag parses back with its names intact. The cases also cover a panel
 * outside any device being dropped, a physical address of "1.-" read as empty, and a panel with no
 * address attribute still being returned.
 */
package com.zennotec.ipp.library.parser;

import static org.junit.Assert.assertEquals;

import com.zennotec.ipp.library.actions.base.PanelElement;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

import org.junit.Test;

/**
 * Group address import: the panels of the file are read with the data of their device.
 */
public class XMLUtilsTest {

	/**
	 * Two panels sit inside the device and a third directly under DevList. The expected count of
	 * two therefore depends on that third panel being ignored.
	 */
	private static final String FILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<EIBProject Name=\"House\" Version=\"1.3\" AddrForm=\"3\">\n"
			+ " <DevList>\n"
			+ "  <Device Name=\"Panel device\" ManfacID=\"2\" DevType=\"CP\" OrderID=\"PANEL-9\">\n"
			+ "   <Panel PhysAddr=\"1.1.12\" SysID=\"7\" Repeater=\"Yes\"/>\n"
			+ "   <Panel PhysAddr=\"1.-\"/>\n"
			+ "  </Device>\n"
			+ "  <Panel PhysAddr=\"2.2.2\"/>\n"
			+ " </DevList>\n"
			+ "</EIBProject>\n";

	@Test
	public void panelsAreReadWithTheirDevice() throws Exception {
		Vector<PanelElement> panels = XMLUtils.parsePanelsFromXML(new ByteArrayInputStream(FILE.getBytes(StandardCharsets.UTF_8)));

		// the panel outside a device is not one
		assertEquals(2, panels.size());
		PanelElement first = panels.get(0);
		assertEquals("Panel device", first.getDevName());
		assertEquals("PANEL-9", first.getOrderId());
		assertEquals("1.1.12", first.getPhysAddr());
		assertEquals("7", first.getSysId());
		assertEquals(Boolean.TRUE, first.getRepeater());
		// "-" stands for no address
		assertEquals("", panels.get(1).getPhysAddr());
	}

	@Test
	public void exportedDeviceNameIsReadBack() throws Exception {
		PanelElement panel = new PanelElement();
		// The ampersand and angle brackets must survive escaping on export and unescaping on read.
		panel.setDevName("Kitchen & hall");
		panel.setApplName("Rooms <1>");
		panel.setManfacID("2");
		panel.setPhysAddr("1.1.3");
		Vector<PanelElement> exported = new Vector<PanelElement>();
		exported.add(panel);
		String xml = "<EIBProject AddrForm=\"3\">\n" + AddressUtils.createDeviceTag(exported) + "</EIBProject>\n";

		PanelElement read = XMLUtils.parsePanelsFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).get(0);
		assertEquals("Kitchen & hall", read.getDevName());
		assertEquals("Rooms <1>", read.getApplName());
	}

	@Test
	public void panelWithoutAddressIsRead() throws Exception {
		// The panel carries only a Ref attribute and no PhysAddr.
		String xml = "<EIBProject AddrForm=\"3\"><Device Name=\"Panel device\"><Panel Ref=\"1\"/></Device></EIBProject>";
		Vector<PanelElement> panels = XMLUtils.parsePanelsFromXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

		assertEquals(1, panels.size());
		assertEquals("Panel device", panels.get(0).getDevName());
	}
}
