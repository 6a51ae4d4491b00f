/*
 * Checks IPAddress parsing and Netmask rules: four octets from 0 to 255, contiguous masks, and
 * host and subnet checks that signal failure by throwing.
 */
package com.zennotec.cp.sys.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IPAddressTest {

	@Test
	public void parsesDottedOctets() throws Exception {
		IPAddress ip = new IPAddress("192.168.1.10");
		// The octets are packed most significant first: 192, 168, 1 and 10 are C0, A8, 01 and 0A.
		assertEquals(0xC0A8010A, ip.intValue());
		assertEquals(192, ip.getOctet(0));
		assertEquals(10, ip.getOctet(3));
		assertEquals("192.168.1.10", ip.toString());
		assertEquals("11000000.10101000.00000001.00001010", ip.toBitString());
	}

	@Test
	public void rejectsMalformedAddresses() {
		for (String bad : new String[] { "256.1.1.1", "1.2.3", "1.2.3.4.5", "a.b.c.d", "1..2.3" }) {
			try {
				new IPAddress(bad);
				fail(bad);
			} catch (Exception expected) {
				// refused
			}
		}
	}

	@Test
	public void netmaskMustBeContinuous() throws Exception {
		new Netmask("255.255.255.0").validate();
		try {
			new Netmask("255.0.255.0").validate();
			fail();
		} catch (Exception expected) {
			// refused
		}
		assertTrue(new Netmask("255.255.255.255").allBitsSet());
		// The mask's ones end at bit 23, so a false at bit 24 means bits are counted from the most
		// significant one, starting at 0.
		assertFalse(new Netmask("255.255.255.0").getBit(24));
	}

	@Test
	public void hostPartMayNotBeAllZerosOrOnes() throws Exception {
		Netmask mask = new Netmask("255.255.255.0");
		new IPAddress("10.0.0.5").matchesNetmask(mask);
		// Under a /24 mask the last octet is the host part: 0 makes it all zeros and 255 all ones,
		// so both are refused while 5 passes.
		for (String bad : new String[] { "10.0.0.0", "10.0.0.255" }) {
			try {
				new IPAddress(bad).matchesNetmask(mask);
				fail(bad);
			} catch (Exception expected) {
				// refused
			}
		}
	}

	@Test
	public void addressesMustShareTheSubnet() throws Exception {
		Netmask mask = new Netmask("255.255.255.0");
		mask.validate(new IPAddress("10.0.0.5"), new IPAddress("10.0.0.1"));
		try {
			mask.validate(new IPAddress("10.0.0.5"), new IPAddress("10.0.1.1"));
			fail();
		} catch (Exception expected) {
			// refused
		}
	}
}
