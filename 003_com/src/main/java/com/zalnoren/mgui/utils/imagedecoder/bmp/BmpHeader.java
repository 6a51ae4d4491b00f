package com.zalnoren.mgui.utils.imagedecoder.bmp;

import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Data structure that represents the initial headers of a BMP file. Stores the
 * headers data and provides some methods for accessing and processing it.
 */
public class BmpHeader {

   // BMP file type ('BM')
   public static final short FILETYPE_BM = 0x424d;
   // Recognized BMP file versions:
   public static final short VERSION_1X  = 12;
   public static final short VERSION_2X  = 40;
   public static final short VERSION_3X  = 64;

   // BMP file header:
   public short fileType;
   public int   fileSize;
   public short reserved1 = 0;
   public short reserved2 = 0;
   public int   bitmapOffset;

   // Bitmap info header:
   // The version of the header structure
   public int size;
   // The image width in pixels
   public int width;
   // The image height in pixels
   public int height;
   // The number of planes in the image
   public int planes;
   // The number of bits per pixel (1, 4, 8, 24 or 32)
   public int bitsPerPixel;
   // The compression type (RGB is 0, RLE8 is 1, RLE4 is 2)
   public int compression;
   // The size of image in bytes. May be 0 for BI_RGB images (uncompressed).
   public int iSize;
   // The number of colors in the color palette, or 0 to default to 2^n.
   public int colorsUsed;
   // The number of important colors used, or 0 if every color is important;
   // generally ignored.
   public int colorsImportant;

   // Auxiliary fields:
   public boolean topDown;
   public int scanLineSize;

   // The stream that contains the data
   protected InputStream dis;

   /**
    * Assigns the given stream as a data input stream to read from
    * 
    * @param dis the stream that contains image data
    * @throws IOException
    */
   public BmpHeader(InputStream dis) throws IOException {
      super();
      this.dis = dis;
   }

   /**
    * Reads from the stream file header data
    * 
    * @throws IOException if any read exception occur
    */
   public void readFileHeader() throws IOException {
      fileType = StreamUtils.readShort(dis, false);
      if (fileType != FILETYPE_BM) {
         throw new ImageFormatException("Not a BMP file type. Type " + fileType + ", should be " + FILETYPE_BM);
      }
      fileSize = StreamUtils.readInt(dis, true);
      reserved1 = StreamUtils.readShort(dis, true);
      reserved2 = StreamUtils.readShort(dis, true);
      bitmapOffset = StreamUtils.readInt(dis, true);
   }

   private final static int readUnsignedShort(final InputStream dis, final boolean littleEndian) throws IOException {
      int b0 = dis.read();
      int b1 = dis.read();

      if ((b0 | b1) < 0) {
         throw new IOException();
      }

      return littleEndian ? b0 + (b1 << 8) : b1 + (b0 << 8);
   }

   /**
    * Reads from the stream info header data
    * 
    * @throws IOException if any read exception occur
    */
   public void readBitmapInfoHeader() throws IOException {
      size = StreamUtils.readInt(dis, true);

      if (size != VERSION_1X && size != VERSION_2X && size != VERSION_3X) {
         throw new ImageFormatException("Unsupported BMP version " + size);
      }

      if (size != VERSION_1X) {
         width = StreamUtils.readInt(dis, true);
         height = StreamUtils.readInt(dis, true);
      } else {
         width = StreamUtils.readShort(dis, true);
         height = StreamUtils.readShort(dis, true);
         compression = 0;
      }

      planes = readUnsignedShort(dis, true);
      bitsPerPixel = readUnsignedShort(dis, true);

      if (size != VERSION_1X) {
         compression = StreamUtils.readInt(dis, true);
         iSize = StreamUtils.readInt(dis, true);
         StreamUtils.readInt(dis, true); // xPelsPerMeter
         StreamUtils.readInt(dis, true); // yPelsPerMeter
         colorsUsed = StreamUtils.readInt(dis, true);
         colorsImportant = StreamUtils.readInt(dis, true);
      }

      if (size == VERSION_3X) {
         // red, green and blue masks, supported only for v.3
         StreamUtils.readFully(dis, new byte[24], 0, 24);
      }

      topDown = (height < 0);

      if (topDown) {
         throw new ImageFormatException("Unsupported topdown BMPs");
      }
      scanLineSize = (((width * bitsPerPixel) + 31) / 32) * 4;
   }

   /**
    * Provides header data as string
    * 
    * @return string with header information
    */
   public String toString() {
      StringBuffer header = new StringBuffer("BMP Header: ");

      header.append(" fileSize=").append(fileSize).append(", reserved1=").append(reserved1).append(", reserved2=")
            .append(reserved2).append(", bitmapOffset=").append(bitmapOffset);

      header.append(", size=").append(size).append(", width=").append(width).append(", height=").append(height)
            .append(", planes=").append(planes).append(", bitsPerPixel=").append(bitsPerPixel).append(
                  ", compression=").append(compression).append(", imageSize=").append(iSize).append(
                  ", scanLineSize=").append(scanLineSize);

      header.append(", colorsUsed=").append(colorsUsed).append(", colorsImportant=").append(colorsImportant);

      return header.toString();
   }
}
