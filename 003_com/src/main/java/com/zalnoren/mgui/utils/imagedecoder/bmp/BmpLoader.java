package com.zalnoren.mgui.utils.imagedecoder.bmp;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * BmpLoader provides services for loading and decoding Windows DIB (bitmaps) file (*.BMP).<br>
 * Currently supported formats are:
 * <ul>
 * <li>1 bits-per-pixel (black and white)</li>
 * <li>4 bits-per-pixel (16 colors)</li>
 * <li>8 bits-per-pixel (256 colors)</li>
 * <li>24 bits-per-pixel (millions of colors)</li>
 * <li>4- and 8-bit RLE-compressed images.</li>
 * </ul> 
 */

public class BmpLoader extends ImageDecoder {
   
   /**
    * Image decoder instance
    */
   protected BmpLoader decoder = null;
   
   /**
    * Input stream holding the image data
    */
   protected BufferedInputStream input;

   /**
    * Imported BMP header providing header information
    */
   protected BmpHeader bmpHeader;

   /**
    * Image holding the image data
    */
   protected Image image;

   /**
    * Image data represented as array of integers
    */
   protected int data[];

   protected boolean shouldCloseStream;

   /* 
    * All previously created images.
    * The associated value is null, not loaded; Image, loaded; Boolean.FALSE, loading failed.
    */
   protected static Hashtable images;

   /**
    * Verify if current loaded image is animated
    */
   public boolean isAnimatedImage() {
      return false;
   }

   /**
    * Execute loading image method when URL is specified
    * @param url locating the image
    * @return Image loaded from main URL, or null
    */
   public Image getImage(URL url) {
      Image i = init(url);
      clearDecoder();
      return i;
   }

   /**
    * Execute loading image method when InputStream is specified
    * @param is InputStream object
    * @return Image loaded from given InputStream, or null
    */
   public Image getImage(InputStream is) {
      Image i = init(is);
      clearDecoder();
      return i;
   }

   /**
    * Execute loading image method with given param String path to the image
    * @param fileName given file path
    * @return Image loaded from given file full name, or null
    */
   public Image getImage(String fileName) {
      Image i = init(fileName);
      clearDecoder();
      return i;
   }

   /**
    * Initialize all operations needed to load image of specified type
    * @param imageType image source: file path, URL or input stream
    * @return Image requested image, if loaded, null otherwise
    */
   protected Image init(Object imageType) {
      BufferedInputStream img_stream = null;
      boolean createInput = false;
      if(imageType != null) {
         if(!(imageType instanceof InputStream) ) {
            if(images != null) {
               Object o = images.get(imageType);
               if(o != null) {
                  return o instanceof Image ? (Image)o : null;
               }
            } else {
               images = new Hashtable(5);
            }
            if(imageType instanceof String) {
               createInput = true;
               try {
                  img_stream = new BufferedInputStream(new FileInputStream(new File((String)imageType)));
               } catch(FileNotFoundException e) {
                  if(img_stream != null) {
                     closeStream();
                  }
                  images.put(imageType, Boolean.FALSE);
                  return null;
               }                  
            } else if(imageType instanceof URL) {
               createInput = true;
               try {
                  img_stream = new BufferedInputStream(((URL)imageType).openStream());
               } catch(IOException e) {
                  System.err.println("URL not found " + e);
                  if(img_stream != null) {
                     closeStream();
                  }
                  images.put(imageType, Boolean.FALSE); 
                  return null;
               }                  
            }
         }
         else {
            img_stream = new BufferedInputStream((InputStream)imageType);
         }
         shouldCloseStream = createInput;
         Image i = null;
         try {
            i = getImage(img_stream);
         } catch(ImageFormatException e) {
            // Env.createImage tries the next decoder only when a stream fails with an exception.
            if(imageType instanceof InputStream) {
               throw e;
            }
         }
         if(!(imageType instanceof InputStream) ) {
            images.put(imageType, i == null ? Boolean.FALSE : i);      
         }
         return i;
      } else {
         return null;
      }
   }

   /**
    * Exetute getting image process from BuffereInputStream
    * 
    * @param is buffered input stream reference
    * @return Image image object reference
    * @see java.io.BufferedInputStream
    */
   public Image getImage(BufferedInputStream is) {
      this.input = is;
      try {
         loadImage();
      } finally {
         closeStream();
      }
      if(data == null) {
         throw new ImageFormatException("Image or file corrupted: data is null!");
      } else {
         image = Env.getShared().createImage(width, height);
         setImageData();
         return image;
      }
   }

   /**
    * Set data for the image
    */
   public void setImageData() {
      if (image != null)
         image.setImageData(data, 32);
   }

   /**
    * Close current open stream
    */
   public void closeStream() {
      if(shouldCloseStream && input != null) {
         try {
            input.close();
         } catch (Throwable t) {
            //Just skip
         }
      }
   }

   /**
    * Restore all data to default, clear current decoder
    */
   protected void clearDecoder() {
      this.bmpHeader = null;
      this.data = null;
      this.palette = null;
      this.image = null;
   }

   /**
    * Executes loading image based on its header and colomap
    * @throws ImageDecoderAbortError if the image exceeds the decoder limits
    */
   public void loadImage() {
      try {
         _loadImage();
      } catch (Throwable e) {
         if (image != null) {
            image.setImageData(data, 64);
         }
         if (e instanceof ImageDecoderAbortError) {
            throw (ImageDecoderAbortError) e;
         }
         if (Env.DEBUG_DECODER) {
            PGUIUtilities.log(1, "", e);
         }
      }
   }

   /**
    * Real loading image method. Load and set image parameters based on file header information
    * @throws Exception if loading process was unasuccessful
    */
   private void _loadImage() throws Exception {
      bmpHeader = new BmpHeader(this.input);
      bmpHeader.readFileHeader();
      bmpHeader.readBitmapInfoHeader();
      width = bmpHeader.width;
      height = bmpHeader.height;
      ImageDecoder.checkImage(width, height);
      readPalette();
      switch (bmpHeader.compression) {
         case 0:
            readBitmap();
            break;
         case 1:
            unpackRLE8(this.input);
            break;
         case 2:
            unpackRLE4(this.input);
            break;
         default:
            closeStream();
            throw new ImageFormatException("Unsupported compression " + bmpHeader.compression);
      }
   }

   /**
    * Reads color palette details of the current image - handles header segments offset for palettes of 3 or 4 bytes
    * @throws IOException if unable to read palette segment
    */
   protected void readPalette() throws IOException {
      int paletteSize = bmpHeader.bitmapOffset - 14 - bmpHeader.size;
      if (paletteSize > 0) {
         int byteCount = paletteSize;
         int version = bmpHeader.size;
         byte[] rawData = null;
         int numEntries = 0;
         int group = 0;
         if (version == BmpHeader.VERSION_2X) {
            // 4 bytes per palette entry (BGR0)
            numEntries = byteCount >> 2;
            group = 4;
         } else {
            // 3 bytes per palette entry
            numEntries = byteCount / 3;
            group = 3;
         }
         if (numEntries > 256) {
            // indexed pixels (up to 8 bits) address at most 256 colors
            numEntries = 256;
         }
         int paletteBytes = numEntries * group;
         rawData = new byte[paletteBytes];
         StreamUtils.readFully(this.input, rawData, 0, paletteBytes);
         StreamUtils.skipFully(this.input, byteCount - paletteBytes);
         palette = new int[numEntries];
         int x = 0;
         int y = 0;
         // process rawData to extract palette data
         while (x < numEntries) {
            // Note that the colors in the file are BGR !!!
            palette[x] = 0xff000000 | ((rawData[y + 2] << 16) & 0xff0000) | ((rawData[y + 1] << 8) & 0xff00)
                  | (rawData[y] & 0xff);
            y = ++x * group;
         }
      }
   }

   /**
    * Read image data from the input file
    * 
    * @throws IOException if any loading exception occur
    */
   protected void readBitmap() throws IOException {
      int scanLineSize = bmpHeader.scanLineSize;
      int bitsPerPixel = bmpHeader.bitsPerPixel;
      int offset = width * height; // pixel index in input image
      data = new int[offset];
      byte[] scanLineBuffer = new byte[scanLineSize];
      int[] pixelRawData = new int[width + 7]; // raw pixel data

      // Read image, scan line by scan line,
      // storing each pixel in the above array
      while (offset > 0) {
         offset -= width; // (part of) next line
         StreamUtils.readFully(this.input, scanLineBuffer, 0, scanLineSize);
         switch (bitsPerPixel) {
         case 1: {
            int x = 0;
            while (x < width) {
               int byteValue = scanLineBuffer[x >>> 3];
               for (int b = 0; b < 8; b++) {
                  pixelRawData[x++] = palette[(byteValue >>> 7) & 0x1];
                  byteValue <<= 1;
               }
            }
            break;
         }
         case 4: {
            int i = 0;
            while (i < width) {
               byte b = scanLineBuffer[i >>> 1];
               pixelRawData[i++] = palette[(b >>> 4) & 0xF];
               pixelRawData[i++] = palette[b & 0xF];
            }
            break;
         }
         case 8:
            for (int i = 0; i < width; i++) {
               pixelRawData[i] = palette[scanLineBuffer[i] & 0xFF];
            }
            break;
         case 24:
            int xb = 0;
            for (int x = 0; x < width; x++) {
               pixelRawData[x] = 0xFF000000 | ((scanLineBuffer[xb + 2] << 16) & 0xFF0000)
                     | ((scanLineBuffer[xb + 1] << 8) & 0xFF00) | (scanLineBuffer[xb] & 0xFF);
               xb += 3;
            }
            break;
         case 32:
            // 32-bit pixels are not decoded
            break;
         default:
            closeStream();
            throw new IOException("unknown bitsPerPixel: " + bitsPerPixel);
         }
         for (int x = 0; x < width; x++) {
            data[offset + x] = pixelRawData[x];
         }
      }
   }

   /**
    * Unpacks run-length-encoded (RLE) 8 bit data into pixel image.
    * 
    * @param is the input stream that stores the encoded values
    */
   protected void unpackRLE8(InputStream is) throws IOException {
      int[][] pixels = new int[height][width];
      data = new int[width * height];
      int x = 0;
      int y = height - 1;
      int leftOvers = 0;

      while (true) {
         int i = is.read();

         if (i < 0) {
            closeStream();
            throw new EOFException();
         }

         if (i == 0) {

            i = is.read();

            if (i < 0) {
               closeStream();
               throw new EOFException();
            }

            switch (i) {
            case 0: // end of line
               x = 0;
               leftOvers = 0;
               y--;
               break;
            case 1: // end of bitmap
               int idx = 0;
               for (int j = 0; j < height; j++) {
                  for (int m = 0; m < width; m++) {
                     data[idx++] = pixels[j][m];
                  }
               }
               if (idx < data.length - 1) {
                  for (idx = 0; idx < data.length; idx++) {
                     data[idx] = 0xFFFF0000;
                  }
               }
               return;
            case 2: // delta
               int dx = is.read();
               int dy = is.read();
               leftOvers += dx;
               x += dx;
               y -= dy;
               break;
            default: // 3 to 255 ==> absolute mode data
               boolean odd = false;

               if ((i & 1) != 0) {
                  odd = true;
               }

               while (--i >= 0) {
                  int pixel = is.read();

                  if (pixel < 0) {
                     closeStream();
                     throw new EOFException();
                  }

                  if (x == width) {
                     x = 0;
                     leftOvers = 0;
                     y--;
                  }
                  pixels[y][x++] = palette[pixel];
               }
               if (odd) {
                  is.read();
               }
            }
         } else {
            // From RLE to regular data
            int value = is.read();

            if (value < 0) {
               closeStream();
               throw new EOFException();
            }
            while (--i >= 0) {
               if (x == width) {
                  x = 0;
                  leftOvers = 0;
                  y--;
               }
               pixels[y][x++] = palette[value];
            }
         }
      }
   }

   /**
    * Unpacks run-length-encoded (RLE) 4 bit data into pixel array.
    * @param is the input stream that stores the encoded values
    */
   protected void unpackRLE4(InputStream is) throws IOException {
      int[][] pixels = new int[height][width];
      data = new int[width * height];
      int x = 0;
      int y = height - 1;
      int leftOvers = 0;

      while (true) {
         int i = is.read();

         if (i < 0) {
            closeStream();
            throw new EOFException();
         }

         if (i == 0) {
            i = is.read();

            if (i < 0) {
               closeStream();
               throw new EOFException();
            }

            switch (i) {
            case 0: // end of line
               x = 0;
               leftOvers = 0;
               y--;
               break;
            case 1: // end of bitmap
               int idx = 0;
               for (int j = 0; j < height; j++) {
                  for (int m = 0; m < width; m++) {
                     data[idx++] = pixels[j][m];
                  }
               }
               if (idx < data.length - 1) {
                  for (idx = 0; idx < data.length; idx++) {
                     data[idx] = 0xFFFF0000;
                  }
               }
               return;
            case 2: // delta
               int dx = is.read();
               int dy = is.read();
               leftOvers += dx;
               x += dx;
               y -= dy;
               break;
            default: // 3 to 255 ==> absolute mode data
               boolean odd = false;

               if (((i & 3) == 1) || ((i & 3) == 2)) {
                  odd = true;
               }

               int cnt = 0;
               byte bytes[] = new byte[2];
               while (--i >= 0) {
                  if (cnt == 0) {
                     int pixel = is.read();

                     if (pixel < 0) {
                        closeStream();
                        throw new EOFException();
                     }

                     bytes[0] = (byte) ((pixel & 0xf0) >> 4);
                     bytes[1] = (byte) (pixel & 0x0f);
                  }
                  if (x == width) {
                     x = 0;
                     leftOvers = 0;
                     y--;
                  }
                  pixels[y][x++] = palette[bytes[cnt]];
                  cnt = cnt ^ 1;
               }
               if (odd) {
                  is.read();
               }
            }
         } else {
            // From RLE to regular data
            int value = is.read();

            if (value < 0) {
               closeStream();
               throw new EOFException();
            }

            int cnt = 0;
            byte bytes[] = new byte[2];
            bytes[0] = (byte) ((value & 0xf0) >> 4);
            bytes[1] = (byte) (value & 0x0f);

            while (--i >= 0) {
               if (x == width) {
                  x = 0;
                  leftOvers = 0;
                  y--;
               }
               pixels[y][x++] = palette[bytes[cnt]];
               cnt = cnt ^ 1;
            }
         }
      }
   }
}
