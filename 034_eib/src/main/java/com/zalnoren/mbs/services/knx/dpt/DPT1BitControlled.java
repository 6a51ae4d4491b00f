/*
 * Keeps a control flag and a value flag and packs them into one octet, control in bit 1 and value
 * in bit 0.
 */
package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 2.xxx: a bit with a control bit, coded as <code>000000cv</code>.
 */
public class DPT1BitControlled extends DPT {

  private boolean control;
  private boolean value;

  public DPT1BitControlled(boolean control, boolean value) {
    super(1);
    this.control = control;
    this.value = value;
  }

  public boolean getControl() {
    return control;
  }

  public boolean getValue() {
    return value;
  }

  public byte[] toByteArray() {
    // For example, control true and value false gives 0x02.
    return new byte[] {(byte) ((control ? 2 : 0) | (value ? 1 : 0))};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 1);
    // Bits above bit 1 are ignored.
    control = (data[0] & 0x02) != 0;
    value = (data[0] & 0x01) != 0;
  }
}
