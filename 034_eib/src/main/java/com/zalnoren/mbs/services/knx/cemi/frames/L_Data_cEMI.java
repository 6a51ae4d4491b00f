package com.zalnoren.mbs.services.knx.cemi.frames;

import java.io.ByteArrayOutputStream;

/**
 * An L_Data frame with its transport and application part: the length, the TPCI/APCI octet, the
 * APCI/data octet and any further data octets. The application service (APCI) is kept without its
 * data bits, e.g. 0x000 GroupValue_Read, 0x040 GroupValue_Response, 0x080 GroupValue_Write. A
 * value of up to 6 bits travels in the low bits of the APCI octet (short data, frame length 1);
 * a longer one in the octets after it (long data, frame length 1 + its size).
 */
public class L_Data_cEMI extends L_Data_Common {

  private int apci;
  private int dataShort;
  private byte[] dataLong;

  public L_Data_cEMI(int messageCode) {
    super(messageCode);
  }

  public int getAPCI() {
    return apci;
  }

  public void setAPCI(int apci) {
    this.apci = apci & 0x3C0;
  }

  public int getDataShort() {
    return dataShort;
  }

  /**
   * Sets a value of up to 6 bits, replacing any long data.
   */
  public void setDataShort(int data) {
    dataShort = data & 0x3F;
    dataLong = null;
  }

  /**
   * @return the data octets after the APCI, null for short data
   */
  public byte[] getDataLong() {
    return dataLong;
  }

  /**
   * Sets the data octets after the APCI, replacing any short data.
   */
  public void setDataLong(byte[] data) {
    dataLong = data;
    dataShort = 0;
  }

  /**
   * @return the number of octets after the TPCI: 1 for short data, more for long data
   */
  public int getFrameLength() {
    return 1 + (dataLong != null ? dataLong.length : 0);
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream out = new ByteArrayOutputStream(16);
    writeHeader(out);
    out.write(getFrameLength());
    // TPCI 0 (data group); the two high APCI bits end the octet
    out.write(apci >> 8 & 0x03);
    out.write(apci & 0xC0 | dataShort);
    if (dataLong != null) {
      out.write(dataLong, 0, dataLong.length);
    }
    return out.toByteArray();
  }

  /**
   * Decodes an L_Data request, confirmation or indication.
   */
  public static L_Data_cEMI fromByteArray(byte[] frame) {
    L_Data_cEMI f = new L_Data_cEMI(frame[0] & 0xFF);
    int i = f.readHeader(frame);
    int length = frame[i] & 0xFF;
    f.apci = (frame[i + 1] & 0x03) << 8 | frame[i + 2] & 0xC0;
    if (length > 1) {
      byte[] data = new byte[length - 1];
      System.arraycopy(frame, i + 3, data, 0, data.length);
      f.dataLong = data;
    } else {
      f.dataShort = frame[i + 2] & 0x3F;
    }
    return f;
  }
}
