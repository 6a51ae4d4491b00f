/*
 * Codes a signed value in two big-endian octets.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 8.xxx: two octets, two's complement, -32768..32767.
 */
public class DPT2ByteSignedValue extends DPT {

  private int value;

  public DPT2ByteSignedValue(int value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // Only the low 16 bits are written, so 32768 becomes 80 00.
    return toOctets(value, 2);
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 2);
    // The short cast sign-extends, so FF FE reads as -2.
    value = (short) toNumber(data);
  }
}
