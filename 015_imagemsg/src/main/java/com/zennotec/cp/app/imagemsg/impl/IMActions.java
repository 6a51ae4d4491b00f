/*
 * Declares the controller operations of the Graphic Message application: listing addressants and
 * their message counts, reading and deleting messages, composing or changing a message, and
 * reading the configured pen colors, background color and pen width.
 */
package com.zennotec.cp.app.imagemsg.impl;

import com.zalnoren.mgui.gfx.Color;

import java.io.InputStream;

/**
 * This interface provides static typing for Graphic Message Application
 * public operations.
 */
public interface IMActions
{
  public String[] getAddresantNames();

  /**
   * In the implementing controller, addressant ID 0 stands for "All" and counts messages of every
   * addressant.
   */
  public int getUnreadMsgCount(int addressantId);
  public int getTotalMsgCount(int addressantId);

  public void readAddressantMessages(int addressantId);

  public void deleteMessage(int currentMessageIndex);

  public void composeNew();
  public void changeMessage();

  public void editNewMessage();
  public void readMessage(int currentMessage);
  public void editMessageAddressants();
  public void setMessageBody(InputStream body);
  public void setMessageAddressants(int[] addressants);
  public void rejectMessage();
  public void toOverview();
  public void assignMessage();

  // Color related methods.
  public Color getPenColor1();
  public Color getPenColor2();
  public Color getPenColor3();
  public Color getBackgroundColor();
  public byte getPenWidth();
}
