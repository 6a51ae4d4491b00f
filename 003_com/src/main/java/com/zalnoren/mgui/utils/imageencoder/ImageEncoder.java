package com.zalnoren.mgui.utils.imageencoder;

import com.zalnoren.mgui.gfx.Image;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <pre>
 * A layer that provides support for image export.
 *
 *	IMAGE_ENCODER 					[com.zalnoren.mgui.utils.imageencoder.ImageEncoder]
 *
 * The property value points to the name of the class that contains the implementation of the layer.
 *
 *				IMAGE_ENCODER_EXTENSIONS 	[Extensions]
 *
 * Implementations provide their own versions of the static encodeImage methods; the ones
 * defined here only throw an Error.
 * </pre>
 */
public abstract class ImageEncoder {

  /**
   * The system property name that points to the image encoder class that may be present in 
   * the current implementation.
   */
  public static final String IMAGE_ENCODER
    = "com.zalnoren.mgui.utils.imageencoder.ImageEncoder";

  /**
   * The name of the property listing the available encoders.
   */
  public static final String IMAGE_ENCODER_EXTENSIONS = "Extensions";


  /**
   * Prevents the default public constructor from being created.
   */
  protected ImageEncoder() {
  }

  /**
   * Encode image object and write the result out to the given stream.
   * This base version always throws an Error.
   * @param image Image to be encoded and written
   * @param stream Output stream to be used
   * @exception IOException Error writing the image
   */
  public static void encodeImage(Image image, OutputStream stream) throws IOException {
    // Static methods are hidden, not overridden, so any call made through ImageEncoder lands here
    // even when a subclass defines its own version. Error is unchecked, so a catch of IOException
    // will not stop it.
    throw new Error("Can't instantiate abstract class ImageEncoder. Provide a custom implementation of this method in subclasses.");
  }

  /**
   * Encode image object in the format supported by image encoder implementation.
   * This base version always throws an Error.
   * @param image Image object to be encoded
   * @return Byte array containing the image data in the default format for image encoder 
   * @exception IOException Cannot encode the image
   */
  public static byte[] encodeImage(Image image) throws IOException {
    // This does not delegate to the stream variant. An implementation has to hide both methods
    // separately, or this one still throws.
    throw new Error("Can't instantiate abstract class ImageEncoder. Provide a custom implementation of this method in subclasses.");
  }
}
