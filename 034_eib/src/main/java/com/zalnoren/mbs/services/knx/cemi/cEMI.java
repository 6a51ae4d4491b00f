package com.zalnoren.mbs.services.knx.cemi;

import com.zalnoren.mbs.services.knx.KnxUtil;

/**
 * A frame of the common External Message Interface (cEMI) that a data link exchanges with a KNX
 * interface. The first octet is the message code.
 */
public abstract class cEMI {

  /** Data link layer: send request. */
  public static final int L_DATA_REQ = 0x11;
  /** Data link layer: confirmation of a send request. */
  public static final int L_DATA_CON = 0x2E;
  /** Data link layer: frame received. */
  public static final int L_DATA_IND = 0x29;
  /** Device management: property read request. */
  public static final int M_PROPREAD_REQ = 0xFC;
  /** Device management: property read confirmation, carries the value. */
  public static final int M_PROPREAD_CON = 0xFB;
  /** Device management: property write request. */
  public static final int M_PROPWRITE_REQ = 0xF6;
  /** Device management: property write confirmation. */
  public static final int M_PROPWRITE_CON = 0xF5;

  protected int messageCode;

  protected cEMI(int messageCode) {
    this.messageCode = messageCode;
  }

  public int getMessageCode() {
    return messageCode;
  }

  /**
   * @return the frame as it goes over the interface
   */
  public abstract byte[] toByteArray();

  public String toString() {
    return getClass().getName().substring(getClass().getName().lastIndexOf('.') + 1) + "["
        + KnxUtil.toHex(toByteArray()) + "]";
  }
}
