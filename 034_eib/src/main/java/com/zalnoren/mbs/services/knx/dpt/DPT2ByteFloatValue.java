package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 9.xxx: the two-octet KNX float <code>MEEEEMMM MMMMMMMM</code>, value = 0.01 * M * 2^E with
 * a 12-bit two's complement mantissa M (sign bit first) and a 4-bit exponent E.
 */
public class DPT2ByteFloatValue extends DPT {

  private float value;

  public DPT2ByteFloatValue(float value, int subNumber) {
    super(subNumber);
    this.value = value;
  }

  public float getValue() {
    return value;
  }

  public byte[] toByteArray() {
    float v = value * 100f;
    int exp = 0;
    int m = Math.round(v);
    while ((m < -2048 || m > 2047) && exp < 15) {
      exp++;
      m = Math.round(v / (1 << exp));
    }
    m = Math.max(-2048, Math.min(2047, m));
    return new byte[] {(byte) ((m < 0 ? 0x80 : 0) | exp << 3 | m >> 8 & 0x07), (byte) m};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 2);
    int m = (data[0] & 0x07) << 8 | data[1] & 0xFF;
    if ((data[0] & 0x80) != 0) {
      m -= 2048;
    }
    int exp = data[0] >> 3 & 0x0F;
    value = 0.01f * m * (1 << exp);
  }
}
