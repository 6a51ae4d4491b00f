package com.zalnoren.util.encode;

/**
 * Base64 (RFC 2045 alphabet) of byte arrays.
 */
public final class Base64 {

  private Base64() {
  }

  /**
   * Encodes the bytes on one line, ended by a newline.
   */
  public static byte[] encode(byte[] data) {
    byte[] enc = java.util.Base64.getEncoder().encode(data);
    byte[] ret = new byte[enc.length + 1];
    System.arraycopy(enc, 0, ret, 0, enc.length);
    ret[enc.length] = '\n';
    return ret;
  }

  /**
   * Decodes the bytes; characters outside the alphabet, such as line ends, are skipped.
   *
   * @throws IllegalArgumentException if the data is not valid Base64
   */
  public static byte[] decode(byte[] data) {
    return java.util.Base64.getMimeDecoder().decode(data);
  }
}
