package com.zalnoren.mbs.services.knx.dpt;

/**
 * DPT 3.xxx (3.007 dimming, 3.008 blinds): a direction bit and a 3-bit step code, coded as
 * <code>0000csss</code>; step code 0 means stop.
 */
public class DPT3BitControlled extends DPT {

  private boolean control;
  private byte stepCode;

  public DPT3BitControlled(boolean control, byte stepCode, int subNumber) {
    super(subNumber);
    this.control = control;
    this.stepCode = (byte) (stepCode & 0x07);
  }

  public boolean getControl() {
    return control;
  }

  public byte getStepCode() {
    return stepCode;
  }

  public byte[] toByteArray() {
    return new byte[] {(byte) ((control ? 0x08 : 0) | stepCode)};
  }

  public void fromByteArray(byte[] data) throws DPTException {
    checkLength(data, 1);
    control = (data[0] & 0x08) != 0;
    stepCode = (byte) (data[0] & 0x07);
  }
}
