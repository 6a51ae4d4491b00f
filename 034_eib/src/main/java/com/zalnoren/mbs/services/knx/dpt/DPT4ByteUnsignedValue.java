/*
 * Codes an unsigned 32-bit value in four big-endian octets, held in a long since it exceeds the
 * int range.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 12.xxx: four octets, unsigned, 0..4294967295.
 */
public class DPT4ByteUnsignedValue extends DPT {

  private long value;

  public DPT4ByteUnsignedValue(long value) {
    this(value, 0);
  }

  public DPT4ByteUnsignedValue(long value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public long getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // Only the low 32 bits are kept, so -1 is written as FF FF FF FF.
    return toOctets(value, 4);
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 4);
    value = toNumber(data);
  }
}
