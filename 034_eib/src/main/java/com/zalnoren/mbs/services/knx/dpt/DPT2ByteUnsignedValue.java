/*
 * Codes an unsigned value in two big-endian octets.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 7.xxx: two octets, unsigned, 0..65535.
 */
public class DPT2ByteUnsignedValue extends DPT {

  private int value;

  public DPT2ByteUnsignedValue(int value) {
    this(value, 0);
  }

  public DPT2ByteUnsignedValue(int value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // Only the low 16 bits are kept, so 65536 is written as 00 00.
    return toOctets(value, 2);
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 2);
    // Two octets give at most 65535, so the int cast loses nothing.
    value = (int) toNumber(data);
  }
}
