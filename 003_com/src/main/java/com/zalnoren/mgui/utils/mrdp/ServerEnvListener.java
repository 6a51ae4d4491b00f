package com.zalnoren.mgui.utils.mrdp;

/**
 * Provides a listener for environment events on the server side.
 * 
 */
public interface ServerEnvListener {
  /**
   * Causes complete repaint of the current desktop
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   */
  void envRepaint(boolean flush);

  /**
   * Issues repaint request for a region of the current desktop
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   * @param x
   * @param y
   * @param width
   * @param height
   *          x, y, width and height of the rectangular region
   */
  void envRepaintRegion(boolean flush, int x, int y, int width, int height);
  
  /**
   * Exit from the running application
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   */
  void envExit(boolean flush);

  /**
   * Requests to get clipboard data
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   */
  void envGetClipboard(boolean flush);

  /**
   * Sends data to the client clip board.
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   * @param type
   *          the data type
   * @param length
   *          the data length
   * @param data
   *          the data to send
   */
  void envSetClipboard(boolean flush, int type, int length, byte[] data);

  /**
   * Requests some memory information
   * @param flush
   *          flag to block protocol stream after commands execution.		
   * @param infoType
   *          the info type	
   */
  void envMemInfo(boolean flush, int infoType);
}
