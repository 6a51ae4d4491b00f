/*
 * Checks group address conversion between the value and its three-part and two-part text forms,
 * and hex dumps of byte ranges.
 */
package com.zennotec.cp.sys.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class KnxUtilTest {

  @Test
  public void groupAddressesConvertBothWays() {
    // The first part takes 5 bits, the second 3 and the last 8: 2048 + 512 + 11 = 2571; the
    // two-part form keeps 11 low bits, 2048 + 523.
    assertEquals(2571, KnxUtil.toAddress("1/2/11"));
    assertEquals("1/2/11", KnxUtil.toString(2571));
    assertEquals(2571, KnxUtil.toAddress2Digits("1/523"));
    assertEquals("1/523", KnxUtil.to2DigitsString(2571));
    assertEquals("31/7/255", KnxUtil.toString(KnxUtil.toAddress("31/7/255")));
  }

  @Test
  public void outOfRangePartsAreRejected() {
    for (String bad : new String[] {"32/0/0", "0/8/0", "0/0/256", "-1/0/0"}) {
      try {
        KnxUtil.toAddress(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
      }
    }
  }

  @Test
  public void bytesPrintAsHex() {
    assertEquals("[ 0A FF ]", KnxUtil.toHex(new byte[] {0, 0x0A, (byte) 0xFF}, 1, 5));
    assertEquals("[ null ]", KnxUtil.toHex(new byte[0]));
  }
}
