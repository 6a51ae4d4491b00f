/*
 * Codes one signed octet as it is.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 6.xxx: one signed octet, -128..127.
 */
public class DPT8BitSignedValue extends DPT {

  private byte value;

  public DPT8BitSignedValue(byte value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public byte getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // No scaling is done, so -1 is written as 0xFF.
    return new byte[] {value};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 1);
    // The octet is taken without masking, so 0xFF reads back as -1.
    value = data[0];
  }
}
