/*
 * Codes a signed int in four big-endian octets.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 13.xxx: four octets, two's complement.
 */
public class DPT4ByteSignedValue extends DPT {

  private int value;

  public DPT4ByteSignedValue(int value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // For example, -1 is written as FF FF FF FF.
    return toOctets(value, 4);
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 4);
    // The int cast turns 0xFFFFFFFF back into -1.
    value = (int) toNumber(data);
  }
}
