/*
 * Codes text into 14 fixed octets and back.
 */
package com.zalnoren.mbs.services.knx.dpt;

import java.io.UnsupportedEncodingException;

/**
 * DPT 16.xxx: a text of up to 14 characters (ISO 8859-1) in 14 octets, filled up with zeros.
 */
public class DPTString extends DPT {

  private static final int LENGTH = 14;

  private String value;

  public DPTString(String value) {
    super(0);
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  public byte[] toByteArray() {
    byte[] b = new byte[LENGTH];
    // Characters past the 14th are dropped, and a shorter text leaves the remaining octets zero.
    for (int i = 0; i < LENGTH && i < value.length(); i++) {
      char c = value.charAt(i);
      // Characters below 256 map to the same ISO 8859-1 octet; any other is written as '?'.
      b[i] = (byte) (c < 256 ? c : '?');
    }
    return b;
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, LENGTH);
    int len = 0;
    // A block with no zero octet reads as all 14 characters.
    while (len < LENGTH && data[len] != 0) {
      len++;
    }
    try {
      value = new String(data, 0, len, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new DPTException(e.getMessage());
    }
  }
}
