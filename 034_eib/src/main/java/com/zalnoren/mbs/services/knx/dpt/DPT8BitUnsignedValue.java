package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 5.xxx: one unsigned octet. 5.001 carries 0..100 % and 5.003 0..360 degrees, scaled to
 * 0..255; the other subtypes carry 0..255 as is.
 */
public class DPT8BitUnsignedValue extends DPT {

  private int value;

  public DPT8BitUnsignedValue(int value) {
    this(value, 0);
  }

  public DPT8BitUnsignedValue(int value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  private int range() {
    return subNumber == 1 ? 100 : subNumber == 3 ? 360 : 255;
  }

  public byte[] toByteArray() {
    return new byte[] {(byte) Math.round(value * 255f / range())};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 1);
    value = Math.round((data[0] & 0xFF) * range() / 255f);
  }
}
