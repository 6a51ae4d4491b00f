/*
 * Checks cEMI frames against fixed octet strings in both directions: group value frames from
 * MulticastService are encoded, link-layer indications are decoded, and property frames go through
 * Mgmt_cEMI both ways, so any shift in a field's position or bit packing shows as a mismatch.
 */
package com.zalnoren.mbs.services.knx.cemi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zalnoren.mbs.services.knx.cemi.frames.L_Data_cEMI;
import com.zalnoren.mbs.services.knx.cemi.frames.Mgmt_cEMI;
import com.zalnoren.mbs.services.knx.layerApp.MulticastService;

import org.junit.Test;

public class CEMIFrameTest {

  /**
   * Keeps each int's low eight bits, so octets above 0x7F can be written without casts.
   */
  private static byte[] bytes(int... v) {
    byte[] b = new byte[v.length];
    for (int i = 0; i < v.length; i++) {
      b[i] = (byte) v[i];
    }
    return b;
  }

  @Test
  public void groupServicesEncodeShortAndLongData() {
    // write 1 to 1/2/3, low priority, acknowledge requested
    assertArrayEquals(bytes(0x11, 0, 0x9E, 0xE0, 0, 0, 0x0A, 0x03, 0x01, 0x00, 0x81),
        MulticastService.A_GroupValue_Write(0x0A03, 3, 1, true).toByteArray());
    // two octets to 1/2/4, normal priority
    assertArrayEquals(bytes(0x11, 0, 0x94, 0xE0, 0, 0, 0x0A, 0x04, 0x03, 0x00, 0x80, 0x0C, 0x33),
        MulticastService.A_GroupValue_Write(0x0A04, 1, bytes(0x0C, 0x33), false).toByteArray());
    // a read turned into a response, as the group address filter does
    L_Data_cEMI res = MulticastService.A_GroupValue_Read(0x0A03, 3, false);
    // Against the write above, only the control field and the last octet change: 0x9C against
    // 0x9E, with no acknowledge requested.
    res.setAPCI(0x40);
    res.setDataShort(0x41);
    assertArrayEquals(bytes(0x11, 0, 0x9C, 0xE0, 0, 0, 0x0A, 0x03, 0x01, 0x00, 0x41),
        res.toByteArray());
  }

  @Test
  public void indicationsDecodeSkippingAdditionalInfo() {
    // The second octet announces two octets of additional information, 0xAA 0xBB, which decoding
    // skips before the control field.
    L_Data_cEMI ind = L_Data_cEMI.fromByteArray(
        bytes(0x29, 2, 0xAA, 0xBB, 0xBC, 0xE0, 0x11, 0x05, 0x0A, 0x04, 0x03, 0x00, 0x80, 0x0C, 0x33));
    assertEquals(0x29, ind.getMessageCode());
    assertEquals(0x0A04, ind.getDestination());
    assertEquals(0x80, ind.getAPCI());
    // The length 3 counts the APCI octet and the two data octets.
    assertEquals(3, ind.getFrameLength());
    assertArrayEquals(bytes(0x0C, 0x33), ind.getDataLong());

    L_Data_cEMI shortInd = L_Data_cEMI.fromByteArray(
        bytes(0x29, 0, 0xBC, 0xE0, 0x11, 0x05, 0x0A, 0x03, 0x01, 0x00, 0x41));
    // Here the last octet 0x41 splits into APCI 0x40 and short data 1.
    assertEquals(0x40, shortInd.getAPCI());
    assertEquals(1, shortInd.getFrameLength());
    assertEquals(1, shortInd.getDataShort());
    assertNull(shortInd.getDataLong());
  }

  @Test
  public void propertyFramesEncodeAndDecode() {
    Mgmt_cEMI write = new Mgmt_cEMI(0xF6);
    write.setInterfaceObjectType(0x0B);
    write.setObjectInstance(1);
    write.setPropertyID(0x4C);
    // Count and start index share two octets, with the count in the top four bits, so 10 and 11
    // give 0xA0 0x0B.
    write.setNumberOfElements(10);
    write.setStartIndex(11);
    write.setData(bytes('a', 'b'));
    assertArrayEquals(bytes(0xF6, 0, 0x0B, 1, 0x4C, 0xA0, 0x0B, 'a', 'b'), write.toByteArray());

    Mgmt_cEMI con = Mgmt_cEMI.fromByteArray(bytes(0xFB, 0, 0x08, 1, 0x33, 0x10, 0x01, 0, 0x02));
    assertEquals(0xFB, con.getMessageCode());
    assertEquals(8, con.getInterfaceObjectType());
    assertEquals(0x33, con.getPropertyID());
    assertArrayEquals(bytes(0, 0x02), con.getData());
    // A frame that ends after the start index gives null data.
    assertNull(Mgmt_cEMI.fromByteArray(bytes(0xFC, 0, 0x0B, 1, 0x48, 0x10, 0x01)).getData());
  }
}
