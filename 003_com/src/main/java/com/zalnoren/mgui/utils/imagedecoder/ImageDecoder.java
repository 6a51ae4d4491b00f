package com.zalnoren.mgui.utils.imagedecoder;

import com.zalnoren.mgui.gfx.Image;

import java.io.InputStream;
import java.net.URL;

/**
 * Abstract class, containing services for loading and
 * decoding image files.
 */
public abstract class ImageDecoder {
	
	/**
	 * Flag indicating whether to use internal threads for
	 * caching image frames. Default value is false.
	 */
   public static boolean IMAGES_USE_THREADS = Boolean.getBoolean("mgui.images.usethreads");

   /**
    * Static value of current Image decoder implementation
    */
   public final static String IMAGE_DECODER = "com.zalnoren.mgui.utils.imagedecoder.ImageDecoder";   

   /**
    * Static value of Image decoder supported extensions
    */
   public final static String IMAGE_DECODER_EXTENSIONS = "Extensions";

   /**
    * Max image width 
    */
   public static int IMAGE_DECODER_MAX_WIDTH = Integer.getInteger("mgui.imagedecoder.maxwidth", -1);

   /**
    * Max image height 
    */
   public static int IMAGE_DECODER_MAX_HEIGHT = Integer.getInteger("mgui.imagedecoder.maxheight", -1);

   /**
    * width of current image
    */
   protected int width;

   /**
    * height of current image
    */
   protected int height;


   /**
    * colormap for whole image
    */
   protected int[] palette;

   /**
    * is given image within creating limits
    * @param w current img width
    * @param h current image height
    */
   public static void checkImage(int w, int h) {
      if ((IMAGE_DECODER_MAX_WIDTH > 0 && w > IMAGE_DECODER_MAX_WIDTH) || (IMAGE_DECODER_MAX_HEIGHT > 0 && h > IMAGE_DECODER_MAX_HEIGHT)) {
         throw new ImageDecoderAbortError("Image dimensions (" + w + " x " + h + ") exceed encoder limits (" + IMAGE_DECODER_MAX_WIDTH + " x " + IMAGE_DECODER_MAX_HEIGHT + ")");
      }
   }

   /**
    * Execute Image loading method
    */
   public abstract void loadImage();

   /**
    * Clear and close current open stream
    */
   public abstract void closeStream();

   /**
    * verify if loaded image is animated
    * @return true or false as stream informs
    */
   public abstract boolean isAnimatedImage();

   /**
    * Get array with pixels for all the frames of an animated image
    *
    * @return array with frames: 1st index is frame index, 2nd - pixel index in frame
    */
   public int[][] getAllFramesPixels() {
      return null;
   }

   /**
    * Get Delays between GIF frames
    */
   public int[] getDelayTimes() {
      return null;
   }

   /**
    * Get frames display sequence for GIF
    */
   public int[] getFrameSequences() {
      return null;
   }

   /**
    * Get Loop count for   GIF
    */
   public int getLoopCount() {
      return 1;
   }

   protected ImageDecoder() {
   }

   /**
    * Executed when determine URL image to load
    * @param url locate the image
    * @return loaded image
    */
   public abstract Image getImage(URL url);

   /**
    * Executed when load image is wish with given stream
    * @param input stream holding image
    * @return loaded image
    */
   public abstract Image getImage(InputStream input);

   /**
    * Executed when load image from given accessible String path
    * @param path  holding image
    * @return loaded image
    */
   public abstract Image getImage(String path);

   public void setImageData() {
   }
}
