/*
 * Checks KnxUtil's conversions of addresses, numbers, flags and fixed-length texts into byte
 * arrays, and the IllegalArgumentException it throws on bad input.
 */
package com.zennotec.cp.sys.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KnxUtilBytesTest {

  @Test
  public void physicalAddressesConvertBothWays() {
    // Area and line take four bits each and share the first byte, and the device takes the second:
    // 1.1.5 gives 0x11, 0x05, while 16 in either of the first two parts or 256 in the last is out
    // of range.
    assertArrayEquals(new byte[] {0x11, 0x05}, KnxUtil.fromPhysicalAddress("1.1.5"));
    assertEquals("15.15.255", KnxUtil.fromPhysicalAddress(KnxUtil.fromPhysicalAddress("15.15.255")));
    for (String bad : new String[] {"16.0.0", "0.16.0", "0.0.256"}) {
      try {
        KnxUtil.fromPhysicalAddress(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void routerValuesBecomeTheirBytes() {
    assertArrayEquals(new byte[] {(byte) 224, 0, 23, 12}, KnxUtil.fromIPAddress("224.0.23.12"));
    assertArrayEquals(new byte[] {0, (byte) 255}, KnxUtil.to2Bytes("255"));
    assertArrayEquals(new byte[] {0x01, 0x02}, KnxUtil.to2Bytes(0x102));
    assertArrayEquals(new byte[] {1}, KnxUtil.booleanToBytes(Boolean.TRUE));
    assertArrayEquals(new byte[] {16}, KnxUtil.intToBytes(new Integer(16)));
    try {
      KnxUtil.fromIPAddress("224.0.23");
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  @Test
  public void textIsCutAndFilledToItsLength() {
    // Texts shorter than the length are padded with zero bytes; "abcdef" read from offset 5 for 3
    // bytes yields f and two zeros.
    assertArrayEquals(new byte[] {'8', '1', '3', '6', 0, 0}, KnxUtil.stringToBytes("8136", 6));
    assertArrayEquals(new byte[] {'c', 'd'}, KnxUtil.stringToBytes("abcdef", 2, 2));
    assertArrayEquals(new byte[] {'f', 0, 0}, KnxUtil.stringToBytes("abcdef", 5, 3));
  }
}
