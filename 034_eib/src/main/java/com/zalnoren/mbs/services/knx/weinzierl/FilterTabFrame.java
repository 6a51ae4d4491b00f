package com.zalnoren.mbs.services.knx.weinzierl;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * The manufacturer-specific frame that loads the group address filter table of the KNX IP
 * router module: the two-octet code, then the table of 4096 octets, one bit for each group
 * address 0..0x7FFF, telling whether the router passes it.
 */
public class FilterTabFrame extends cEMI {

  private byte[] filterTab = new byte[0];

  /**
   * @param code the two-octet frame code, 0xF123 for a table write
   */
  public FilterTabFrame(int code) {
    super(code);
  }

  public void setFilterTab(byte[] table) {
    filterTab = table;
  }

  public byte[] toByteArray() {
    byte[] f = new byte[2 + filterTab.length];
    f[0] = (byte) (messageCode >> 8);
    f[1] = (byte) messageCode;
    System.arraycopy(filterTab, 0, f, 2, filterTab.length);
    return f;
  }
}
