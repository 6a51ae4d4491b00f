package com.zalnoren.mgui.utils.mrdp;

/**
 * A listener for environment events messages on the client side.
 * 
 */
public interface ClientEnvListener {
  /**
   * Graphics environment changed warnings
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param graphicsId
   *          the id of the graphics
   */
  void envSetGraphics(boolean worked, int graphicsId);
  
  /**
   * Invalidating display events 
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param x
   * 
   * @param y
   * 
   * @param width
   * 
   * @param height
   *          x, y, width and height of the rectangular region
   */
  void envUpdateDisplay(boolean worked, int x, int y, int width, int height);
  
  /**
   * Warning for client change cursor
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param type
   *          id of the cursor
   */
  void envSetCursor(boolean worked, int type);
  
  /**
   * Warning for client about changing cursor visibility
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param visible
   *          new cursor visibility state
   */
  void envSetCursorVisible(boolean worked, boolean visible);
  
  /**
   * Warning for client - the text for the desktop is now set
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param desktopId
   *          the id of the desktop
   * 
   * @param data  
   *          the text to set
   */
  void envSetDesktopText(boolean worked, int desktopId, byte[] data);
  
  /**
   * Warning for client - desktop created
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param desktopId
   *          the id of the desktop
   * 
   * @param x
   * 
   * @param y
   * 
   * @param width
   * 
   */
  void envCreateDesktop(boolean worked, int desktopId, int x, int y, int width);
  
  /**
   * Warning for client - desktop destroyed
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   */
  void envDestroyDesktop(boolean worked);
  
  /**
   * Warning for client - desktop bounds are now set
   * 
   * @param worked
   *          flag indicating if the order has worked
   *  
   * @param x
   * 
   * @param y
   * 
   * @param width
   *
   * @param height
   *  
   */
  void envSetDesktopBounds(boolean worked, int x, int y, int width, int height);
  
  /**
   * Warning for client - desktop orientation is now set
   * 
   * @param worked
   *          flag indicating if the order has worked
   * 
   * @param orientation
   *  
   */
  
  void envSetDesktopOrientation(boolean worked, int orientation);
  
  /**
   * Warning for client -  memory information
   * 
   * @param worked
   *          flag indicating if the order has worked
   *  
   * @param type
   *          memory information type
   *          
   * @param memoryInfo
   *          
   */
  void envMemInfo(boolean worked, int type, long memoryInfo);
  
  /**
   * Warning for client - clipboard is now set
   * 
   * @param worked
   *          flag indicating if the order has worked
   *  
   * @param type
   *  
   * @param length
   *  
   * @param data
   */
  void envSetClipboard(boolean worked, int type, int length, byte[] data);
}
