package com.zalnoren.mbs.services.knx.dpt;

/**
 * A KNX data point type with its value: codes the value into the octets of a group telegram and
 * back. Values of up to 6 bits take one octet here and travel as short data.
 */
public abstract class DPT {

  /** The subtype, e.g. 1 for 9.001; 0 when none is given. */
  protected final int subNumber;

  protected DPT(int subNumber) {
    this.subNumber = subNumber;
  }

  /**
   * @return the value as the octets of a group telegram
   */
  public abstract byte[] toByteArray();

  /**
   * Takes the value from the octets of a group telegram.
   *
   * @throws DPTException when the octets do not fit the type
   */
  public abstract void fromByteArray(byte[] data) throws DPTException;

  protected static void checkLength(byte[] data, int length) throws DPTException {
    if (data == null || data.length != length) {
      throw new DPTException("Expected " + length + " octets, got "
          + (data == null ? "none" : String.valueOf(data.length)));
    }
  }

  /**
   * @return the value as a big-endian number of the octets
   */
  protected static long toNumber(byte[] data) {
    long v = 0;
    for (int i = 0; i < data.length; i++) {
      v = v << 8 | data[i] & 0xFF;
    }
    return v;
  }

  /**
   * @return the low <code>length</code> octets of the value, big-endian
   */
  protected static byte[] toOctets(long value, int length) {
    byte[] b = new byte[length];
    for (int i = length - 1; i >= 0; i--) {
      b[i] = (byte) value;
      value >>= 8;
    }
    return b;
  }
}
