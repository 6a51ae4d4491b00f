/*
 * Carries a float as its raw bit pattern in four big-endian octets.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 14.xxx: an IEEE 754 single precision float in four octets.
 */
public class DPT4ByteFloatValue extends DPT {

  private float value;

  public DPT4ByteFloatValue(float value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public float getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // For example, 1.0f is written as 3F 80 00 00.
    return toOctets(Float.floatToIntBits(value), 4);
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 4);
    // The int cast restores the sign bit of the pattern.
    value = Float.intBitsToFloat((int) toNumber(data));
  }
}
