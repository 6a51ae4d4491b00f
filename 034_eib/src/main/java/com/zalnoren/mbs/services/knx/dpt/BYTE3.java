package com.zalnoren.mbs.services.knx.dpt;

/**
 * Three octets taken as they are, for three-octet addresses of no known type.
 */
public class BYTE3 extends DPT {

  private byte[] value;

  public BYTE3(byte[] value) {
    super(0);
    this.value = value;
  }

  public byte[] getValue() {
    return value;
  }

  public byte[] toByteArray() {
    return value.clone();
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 3);
    value = data.clone();
  }
}
