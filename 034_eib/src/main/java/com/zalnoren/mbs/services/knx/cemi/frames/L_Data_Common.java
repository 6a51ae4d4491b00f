package com.zalnoren.mbs.services.knx.cemi.frames;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

import java.io.ByteArrayOutputStream;

/**
 * The link layer part of an L_Data frame (request, confirmation or indication): the two control
 * fields, the source and the destination address. The octets are
 * <code>[code][additional info length][additional info][ctrl1][ctrl2][source][destination]</code>,
 * followed by the transport part of {@link L_Data_cEMI}.
 */
public abstract class L_Data_Common extends cEMI {

  /** Control field 1: standard frame, repetition allowed, normal broadcast, low priority. */
  protected int ctrl1 = 0x80 | 0x10 | 0x0C;
  /** Control field 2: individual destination, hop count 6. */
  protected int ctrl2 = 0x60;
  protected int source;
  protected int destination;

  protected L_Data_Common(int messageCode) {
    super(messageCode);
  }

  public int getDestination() {
    return destination;
  }

  /**
   * @param address the destination address
   * @param group true for a group address, false for an individual address
   */
  public void setDestination(int address, boolean group) {
    destination = address & 0xFFFF;
    ctrl2 = group ? ctrl2 | 0x80 : ctrl2 & 0x7F;
  }

  /**
   * @param priority 0 system, 1 normal, 2 urgent, 3 low
   */
  public void setPriority(int priority) {
    ctrl1 = ctrl1 & ~0x0C | (priority & 0x03) << 2;
  }

  /**
   * @param ackRequest whether the receivers are to acknowledge the frame on the medium
   */
  public void setAckRequest(boolean ackRequest) {
    ctrl1 = ackRequest ? ctrl1 | 0x02 : ctrl1 & ~0x02;
  }

  /**
   * Writes the octets up to the destination address; no additional information is sent.
   */
  protected void writeHeader(ByteArrayOutputStream out) {
    out.write(messageCode);
    out.write(0);
    out.write(ctrl1);
    out.write(ctrl2);
    out.write(source >> 8);
    out.write(source);
    out.write(destination >> 8);
    out.write(destination);
  }

  /**
   * Reads the octets up to the destination address, skipping the additional information.
   *
   * @return the index of the octet after the destination address
   */
  protected int readHeader(byte[] frame) {
    int i = 2 + (frame[1] & 0xFF);
    ctrl1 = frame[i] & 0xFF;
    ctrl2 = frame[i + 1] & 0xFF;
    source = (frame[i + 2] & 0xFF) << 8 | frame[i + 3] & 0xFF;
    destination = (frame[i + 4] & 0xFF) << 8 | frame[i + 5] & 0xFF;
    return i + 6;
  }
}
