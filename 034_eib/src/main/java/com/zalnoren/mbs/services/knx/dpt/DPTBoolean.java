/*
 * Codes a flag as the octet 1 or 0.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 1.xxx: one bit.
 */
public class DPTBoolean extends DPT {

  private boolean value;

  public DPTBoolean(boolean value) {
    // The subtype is always 1.
    super(1);
    this.value = value;
  }

  public boolean getValue() {
    return value;
  }

  public byte[] toByteArray() {
    return new byte[] {(byte) (value ? 1 : 0)};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 1);
    // Only bit 0 counts, so 0x02 decodes as false.
    value = (data[0] & 0x01) != 0;
  }
}
