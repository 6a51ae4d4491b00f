package com.zalnoren.mbs.services.knx;

/**
 * Formatting of KNX addresses and frame data.
 */
public class KnxUtil {

  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * @param data the bytes, may be null
   * @return the bytes as upper case hex pairs separated by spaces, e.g. "0A FF"
   */
  public static String toHex(byte[] data) {
    if (data == null) {
      return "null";
    }
    StringBuffer sb = new StringBuffer(data.length * 3);
    for (int i = 0; i < data.length; i++) {
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(HEX[data[i] >> 4 & 0x0F]).append(HEX[data[i] & 0x0F]);
    }
    return sb.toString();
  }

  /**
   * Formats a 16-bit address.
   *
   * @param address the address
   * @param parts 3 for main/middle/sub (5/3/8 bits), 2 for main/sub (5/11 bits); an individual
   *        address always has three parts
   * @param separator the character between the parts
   * @param group true for a group address, false for an individual address area.line.device
   *        (4/4/8 bits)
   * @return e.g. "1/2/3" for the group address 0x0A03
   */
  public static String toString(int address, int parts, char separator, boolean group) {
    StringBuffer sb = new StringBuffer(10);
    if (!group) {
      sb.append(address >> 12 & 0x0F).append(separator).append(address >> 8 & 0x0F);
    } else if (parts == 2) {
      sb.append(address >> 11 & 0x1F).append(separator).append(address & 0x7FF);
      return sb.toString();
    } else {
      sb.append(address >> 11 & 0x1F).append(separator).append(address >> 8 & 0x07);
    }
    return sb.append(separator).append(address & 0xFF).toString();
  }
}
