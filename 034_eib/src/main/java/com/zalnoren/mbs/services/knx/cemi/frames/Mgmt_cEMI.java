package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * A device management frame that reads or writes a property of an interface object of the KNX
 * interface: <code>[code][object type (2)][object instance][property id][elements (4 bits) and
 * start index (12 bits)][data]</code>. A confirmation with no elements reports an error, its data
 * being the error code.
 */
public class Mgmt_cEMI extends cEMI {

  private int objectType;
  private int objectInstance;
  private int propertyID;
  private int numberOfElements;
  private int startIndex;
  private byte[] data;

  /**
   * @param messageCode e.g. {@link #M_PROPREAD_REQ} or {@link #M_PROPWRITE_REQ}
   */
  public Mgmt_cEMI(int messageCode) {
    super(messageCode);
  }

  public int getInterfaceObjectType() {
    return objectType;
  }

  public void setInterfaceObjectType(int type) {
    objectType = type & 0xFFFF;
  }

  public void setObjectInstance(int instance) {
    objectInstance = instance & 0xFF;
  }

  public int getPropertyID() {
    return propertyID;
  }

  public void setPropertyID(int id) {
    propertyID = id & 0xFF;
  }

  public void setNumberOfElements(int count) {
    numberOfElements = count & 0x0F;
  }

  public void setStartIndex(int index) {
    startIndex = index & 0x0FFF;
  }

  /**
   * @return the property value, null when the frame carries none
   */
  public byte[] getData() {
    return data;
  }

  /**
   * @param data the property value, null for none (a read request)
   */
  public void setData(byte[] data) {
    this.data = data;
  }

  public byte[] toByteArray() {
    int len = data != null ? data.length : 0;
    byte[] f = new byte[7 + len];
    f[0] = (byte) messageCode;
    f[1] = (byte) (objectType >> 8);
    f[2] = (byte) objectType;
    f[3] = (byte) objectInstance;
    f[4] = (byte) propertyID;
    f[5] = (byte) (numberOfElements << 4 | startIndex >> 8);
    f[6] = (byte) startIndex;
    if (len > 0) {
      System.arraycopy(data, 0, f, 7, len);
    }
    return f;
  }

  /**
   * Decodes a property read or write request or confirmation.
   */
  public static Mgmt_cEMI fromByteArray(byte[] frame) {
    Mgmt_cEMI f = new Mgmt_cEMI(frame[0] & 0xFF);
    f.objectType = (frame[1] & 0xFF) << 8 | frame[2] & 0xFF;
    f.objectInstance = frame[3] & 0xFF;
    f.propertyID = frame[4] & 0xFF;
    f.numberOfElements = frame[5] >> 4 & 0x0F;
    f.startIndex = (frame[5] & 0x0F) << 8 | frame[6] & 0xFF;
    if (frame.length > 7) {
      f.data = new byte[frame.length - 7];
      System.arraycopy(frame, 7, f.data, 0, f.data.length);
    }
    return f;
  }
}
