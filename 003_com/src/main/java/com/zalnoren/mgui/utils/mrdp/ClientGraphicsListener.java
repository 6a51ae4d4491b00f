package com.zalnoren.mgui.utils.mrdp;

/**
 * Processes graphics orders on the client side.
 * 
 */
public interface ClientGraphicsListener {
  /**
   * Removes a disposed {@link Graphics} from the client environment.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics to remove
   */
  void graphicsDispose(boolean worked, int graphicsId);
  
  /**
   * Removes a disposed {@link Graphics} from the cache of the client.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics to remove
   */
  void graphicsDisposeCache(boolean worked, int graphicsId);
  
  /**
   * Starts graphics initialization cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   */
  void graphicsThisInitCycle(boolean worked, int graphicsId);
  
  /**
   * Starts graphics recycle cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   */
  void graphicsThisRecycle(boolean worked, int graphicsId);
  
  /**
   * Recycle internal object expected to work when in graphics recycle cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param objectId
   *          the id of the object
   */
  void graphicsObjRecycle(boolean worked, int objectId);
  
  /**
   * Sets hints to an existing {@link Graphics} object.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics to set hints to
   * @param hints
   *          the hints
   */
  void graphicsSetHints(boolean worked, int graphicsId, int hints);
  
  /**
   * Creates a desktop
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the created graphics object
   * @param desktopId
   *          the id of the desktop
   * @param x
   *          left margin offset
   * @param y
   *          top margin offset
   * @param width
   *          the width of the desktop
   */
  void graphicsCreateDesktop(boolean worked, int graphicsId, int desktopId, int x, int y,
      int width);
  
  /**
   * Creates a {@link Graphics} from image.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the created graphics object
   * @param imageId
   *          the id of the image from which to create graphics
   */
  void graphicsCreateImage(boolean worked, int graphicsId, int imageId);
  
  /**
   * Creates an inherited {@link Graphics} from another one.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the parent graphics
   * @param newId
   *          the id of the inherited graphics
   */
  void graphicsCreateInherited(boolean worked, int graphicsId, int newId);
  
  /**
   * Moves the {@link Graphics} offset.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   *          the new left margin offset
   * @param y
   *          the new top margin offset
   */
  void graphicsTranslate(boolean worked, int graphicsId, int x, int y);
  
  /**
   * Sets the clip from current clip and specified rectangle intersection
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the rectangle to
   *          intersect with the current clip
   */
  void graphicsClipRect(boolean worked, int graphicsId, int x, int y,
      int width, int height);
  
  /**
   * Sets the clip to the specified area
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the clip
   */
  void graphicsSetClip(boolean worked, int graphicsId, int x, int y, int width,
      int height);
  
  /**
   * Clears a rectangle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the rectangle to clear
   */
  void graphicsClearRect(boolean worked, int graphicsId, int x, int y,
      int width, int height);
  
  /**
   * Draws a line with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x1
   * @param y1
   *          the start point of the line
   * @param x2
   * @param y2
   *          the end point of the line
   */
  void graphicsDrawLine(boolean worked, int graphicsId, int x1, int y1, int x2,
      int y2);
  
  /**
   * Draws a rectangle with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the rectangle to draw
   */
  void graphicsDrawRect(boolean worked, int graphicsId, int x, int y,
      int width, int height);
  
  /**
   * Fills a rectangle with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the rectangle to fill
   */
  void graphicsFillRect(boolean worked, int graphicsId, int x, int y,
      int width, int height);
  
  /**
   * Draws an oval with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the oval to draw
   */
  void graphicsDrawOval(boolean worked, int graphicsId, int x, int y,
      int width, int height);
  
  /**
   * Fills an oval with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   *          the x, y, width and height parameters of the oval to fill
   */
  void graphicsFillOval(boolean worked, int graphicsId, int x, int y,
      int width, int height);
  
  /**
   * Draws an arc with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   * @param startAngle
   * @param angle
   *          the x, y, width and height parameters as well as startAngle and
   *          angle
   */
  void graphicsDrawArc(boolean worked, int graphicsId, int x, int y,
      int width, int height, int startAngle, int angle);
  
  /**
   * Fills an arc with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   * @param y
   * @param width
   * @param height
   * @param startAngle
   * @param angle
   *          the x, y, width and height parameters as well as startAngle and
   *          angle
   */
  void graphicsFillArc(boolean worked, int graphicsId, int x, int y, int width,
      int height, int startAngle, int angle);
  
  /**
   * Draws a polyline with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param nPoints
   *          the number of points to draw
   * @param xPoints
   *          the x coordinates of the polyline vertices
   * @param yPoints
   *          the y coordinates of the polyline vertices
   */
  void graphicsDrawPolyline(boolean worked, int graphicsId, int nPoints,
      int[] xPoints, int[] yPoints);
  
  /**
   * Draws a polygon with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param nPoints
   *          the number of points to draw
   * @param xPoints
   *          the x coordinates of the polygon vertices
   * @param yPoints
   *          the y coordinates of the polygon vertices
   */
  void graphicsDrawPolygon(boolean worked, int graphicsId, int nPoints,
      int[] xPoints, int[] yPoints);
  
  /**
   * Fills a polygon with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param nPoints
   *          the number of points to draw
   * @param xPoints
   *          the x coordinates of the polygon vertices
   * @param yPoints
   *          the y coordinates of the polygon vertices
   */
  void graphicsFillPolygon(boolean worked, int graphicsId, int nPoints,
      int[] xPoints, int[] yPoints);

  /**
   * Draws a String with the current font and color.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   *          the x coordinate
   * @param y
   *          the y coordinate
   * @param stringId
   *          the id of the string
   * @param str
   *          the string to draw
   */
  void graphicsDrawString(boolean worked, int graphicsId, int x, int y,
      int stringId, byte[] str);
  
  /**
   * Draws a char array with the current font and color.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   *          the x coordinate
   * @param y
   *          the y coordinate
   * @param charsId
   *          the id of the char array
   * @param data
   *          the char array to draw
   * @param offset
   *          the offset of the first char in the array.
   * @param length
   *          the length of the array
   */
  void graphicsDrawChars(boolean worked, int graphicsId, int x, int y,
      int charsId, byte[] data, int offset, int length);
  
  /**
   * Sets the current font
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param fontId
   *          the id of the font
   */
  void graphicsSetFont(boolean worked, int graphicsId, int fontId);
  
  /**
   * Sets the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param color
   *          the new current color
   */
  void graphicsSetColor(boolean worked, int graphicsId, int color);
  
  /**
   * Draws a pre-rendered image at specified location
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param imageId
   *          the id of the image object to be drawn
   * @param x
   *          the x coordinate
   * @param y
   *          the y coordinate
   */
  void graphicsDrawImage(boolean worked, int graphicsId, int imageId, int x,
      int y);
  
  /**
   * Draws a pre-rendered image at specified location with specified background
   * color.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param imageId
   *          the id of the image to be drawn
   * @param x
   *          the x coordinate
   * @param y
   *          the y coordinate
   * @param bgColor
   *          the background color for the image
   */
  void graphicsDrawImageBgColor(boolean worked, int graphicsId, int imageId,
      int x, int y, int bgColor);
  
  /**
   * Draws a pre-rendered image at specified location and resizes it to specified
   * width and height.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param imageId
   *          the id of the image to be drawn
   * @param x
   *          the x coordinate
   * @param y
   *          the y coordinate
   * @param width
   *          the width to resize image
   * @param height
   *          the height to resize image
   */
  void graphicsDrawImageScaled(boolean worked, int graphicsId, int imageId,
      int x, int y, int width, int height);
  
  /**
   * Draws a pre-rendered image at specified location and resizes it to specified
   * width and height with specified background color.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param imageId
   *          the id of the image to be drawn
   * @param x
   *          the x coordinate
   * @param y
   *          the y coordinate
   * @param width
   *          the width to resize image
   * @param height
   *          the height to resize image
   * @param bgColor
   *          the background color for the image
   */
  void graphicsDrawImageScaledBgColor(boolean worked, int graphicsId,
      int imageId, int x, int y, int width, int height, int bgColor);

  /**
   * Draws a rectangle with rounded corners.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   *          the x parameter
   * @param y
   *          the y parameter
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @param arcWidth
   *          the arc width of the rectangle
   * @param arcHeight
   *          the arc height of the rectangle
   */
  void graphicsDrawRoundRect(boolean worked, int graphicsId, int x, int y,
      int width, int height, int arcWidth, int arcHeight);
  
  /**
   * Fills a round rect with the current color
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   *          the x parameter
   * @param y
   *          the y parameter
   * @param width
   *          the width of the rectangle
   * @param height
   *          the height of the rectangle
   * @param arcWidth
   *          the arc width of the rectangle
   * @param arcHeight
   *          the arc height of the rectangle
   */
  void graphicsFillRoundRect(boolean worked, int graphicsId, int x, int y,
      int width, int height, int arcWidth, int arcHeight);
  
  /**
   * Sets additional alpha to graphics.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * 
   * @param alpha
   *          the additional alpha value
   */
  void graphicsSetAlpha(boolean worked, int graphicsId, int alpha);
  
  /**
   * Copy area from one location to other
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param graphicsId
   *          the id of the graphics object
   * @param x
   *          source x
   * @param y
   *          source y
   * @param width
   *          width of the source
   * @param height
   *          height of the source
   * @param destx
   *          destination x
   * @param desty
   *          destination y
   */
  void graphicsCopyArea(boolean worked, int graphicsId, int x, int y, int width, int height, int destx, int desty);
}
