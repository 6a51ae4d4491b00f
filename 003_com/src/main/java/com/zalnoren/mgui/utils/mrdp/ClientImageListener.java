package com.zalnoren.mgui.utils.mrdp;

/**
 * A callback interface for handling orders to create Images on the client.
 * 
 */
public interface ClientImageListener {
  /**
   * Creates an {@link Image}
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to be created
   * @param width
   *          width of the image
   * @param height
   *          height of the image
   */
  void imageCreate(boolean worked, int imageId, int width, int height);

  /**
   * Creates an Image from data in RGB format
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to be created
   * @param width
   *          the width of the image
   * @param height
   *          the height of the image
   * @param dataLength
   *          the full length of the image data
   * @param rgb
   *          array of integers containing the image data.
   */
  void imageCreateFromData(boolean worked, int imageId, int width, int height,
      int dataLength, int[] rgb);
  
  /**
   * Creates an Image from data in index format
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to be created
   * @param width
   *          the width of the image
   * @param height
   *          the height of the image
   * @param data
   *          array of bytes containing the image data, as bitmap index.
   */
  void imageCreateFromData8(boolean worked, int imageId, int width, int height,
      byte[] data);
  
  /**
   * Disposes an {@link Image}
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to be removed
   */
  void imageDispose(boolean worked, int imageId);

  /**
   * Disposes an {@link Image} data from cache
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image
   */
  void imageDisposeCache(boolean worked, int imageId);
  
  /**
   * Sets image data at the given index.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to set frame data
   * @param index
   *          index of the frame
   * @param imageData
   *          the frame data as integer array.
   */
  void imageSetImageData(boolean worked, int imageId, int index,
      int[] imageData);
  
  /**
   * Sets animated image data.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image
   * @param dataLength
   *          the length of the data
   * @param frames
   *          total count of the animation frames
   */
  void imageSetAnimatedImageData(boolean worked, int imageId, int dataLength,
      int frames);
  
  /**
   * Sets an {@link Graphics} to image for rendering.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to set graphics
   * @param graphicsId
   *          the id of the graphics to set
   */
  void imageSetGraphics(boolean worked, int imageId, int graphicsId);
  
  /**
   * Creates a scaled image without affecting the rendering of the original one.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to get scaled instance
   * @param scaledImageId
   *          the id of the created scaled instance
   * 
   * @param width
   *          width of the scaled image
   * @param height
   *          height of the scaled image
   * @param hints
   *          scale hints to use
   */
  void imageSetScaledInstance(boolean worked, int imageId, int scaledImageId,
      int width, int height, int hints);
  
  /**
   * Sets an additional alpha to image.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to be set
   * @param alphaInt
   *          the alpha value
   */
  void imageSetAlpha(boolean worked, int imageId, int alphaInt);
  
  /**
   * Starts graphics initialization cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image
   */
  void imageThisInitCycle(boolean worked, int imageId);
  
  /**
   * Starts graphics recycle cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image
   */
  void imageThisRecycle(boolean worked, int imageId);
  
  /**
   * Recycle internal object expected to work when in graphics recycle cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param handle
   *          the id of the object
   */
  void imageObjRecycle(boolean worked, int handle);
  
  /**
   * Sets hints to an existing {@link Image} object for rendering process.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param imageId
   *          the id of the image to set hints to
   * @param hints
   *          the hints
   */
  void imageSetHints(boolean worked, int imageId, int hints);
}
