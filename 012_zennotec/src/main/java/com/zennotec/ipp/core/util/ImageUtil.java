package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * This class helps to work with SWT's Image and ImageLoader classes
 * to perform such basic operations as: 
 * copy picture for resizing or cropping
 * 
 */
public class ImageUtil {
  
  /**
   * Copies the source image (gif, png or jpg) in the file <srcFile> 
   * to the file <dstFile>.
   * @param srcFile - File with source image
   * @param dstFile - File in which this image will be copied
   * @return True if image was copied false in other case
   */
  public static boolean createImage(String srcFile, String dstFile) {
    // -1 for both sizes means no resizing. GIF and PNG are copied byte for byte; JPEG is decoded
    // and re-encoded.
    return ImageUtil.createImage(srcFile ,dstFile, -1, -1);
  }
  
  /**
   * Copies the source image (gif, png or jpg) in the file <srcFile> 
   * to the file <dstFile>.
   * New image have width X height dimension.
   * @param srcFile - File with source image
   * @param dstFile - File in which this image will be copied
   * @param width - width of the new image
   * @param height - height of the new picture
   * @return True if image was copied false in other case
   */
  public static boolean createImage(String srcFile, String dstFile, 
      int width, int height) {
    return ImageUtil.createImage(srcFile ,dstFile, width, height, false);
  }
  
  /**
   * Copies the source image (gif, png or jpg) in the file <srcFile> 
   * to the file <dstFile>.
   * New image have width X height dimension.
   * @param srcFile - File with source image
   * @param dstFile - File in which this image will be copied
   * @param width - width of the new image
   * @param height - height of the new picture
   * @param keepRatio - if true, aspect ratio will be preserved
   * @return True if image was copied false in other case
   */
  public static boolean createImage(String srcFile, String dstFile, 
      int width, int height, boolean keepRatio) {
    /* get file name */
    String fileName = srcFile.substring(srcFile.lastIndexOf(File.separator) + 1);
    /* get extention -> file type */
    int extType = ImageUtil.getExtType(fileName);
    
    // The format comes from the source file's extension only. The destination is written in that
    // format whatever its own name.
    switch(extType) {
    case SWT.IMAGE_GIF:
    case SWT.IMAGE_PNG:
      return createImage(srcFile, dstFile, width, height, extType, keepRatio);
    case SWT.IMAGE_JPEG : 
      return createJPEGImage(srcFile, dstFile, width, height, keepRatio);
    default : 
      // Also reached for -1 from getExtType, which has already logged the unknown extension.
      Activator.log(IStatus.WARNING, "Creating of image " + dstFile + " is not successful", null); //$NON-NLS-1$
      return false;
    }
  }

  /**
   * @param fileName - File name or path
   * @return Returns SWT type or returns -1
   */
  public static int getExtType(String fileName) {
    // Only the text after the last dot counts, so .jpeg is not recognised. A name without a dot
    // gives null, which matches nothing.
    int extPointIndex = fileName.lastIndexOf('.');
    String ext = extPointIndex != -1 ? fileName.substring(extPointIndex) : null;
    if(".jpg".equalsIgnoreCase(ext)) return SWT.IMAGE_JPEG; //$NON-NLS-1$
    if(".png".equalsIgnoreCase(ext)) return SWT.IMAGE_PNG;  //$NON-NLS-1$
    if(".gif".equalsIgnoreCase(ext)) return SWT.IMAGE_GIF;  //$NON-NLS-1$
    Activator.log(IStatus.WARNING, "Unknown or not valid extention type: " + ext, null); //$NON-NLS-1$
    return -1;
  }
  

private static boolean createJPEGImage(final String srcFile, final String dstFile,
    int width, int height, final boolean keepRatio) {
  ImageLoader imageLoader = new ImageLoader();
  try {
    imageLoader.load(srcFile);
  } catch (SWTException e) {
    Activator.log(IStatus.ERROR, "Creating of image " + dstFile + " is not successful", e); //$NON-NLS-1$
    return false;
  }
  // resize if needed
  if(width != -1 && height != -1) {
    ImageData imageData = imageLoader.data[0];
    if(keepRatio) {
      // The longer side keeps its requested size and the other is derived, so the other requested
      // size is ignored. Example: 800x400 to 200x200 gives ratio 2.0 and 200x100; 300x600 gives
      // ratio 0.5 and 100x200.
      double srcRatio = (double)imageData.width / (double)imageData.height;
      if( srcRatio > 1.0 ) height = (int)(width / srcRatio);
      else width = (int)(height * srcRatio);
    }
    // Only frame 0 is scaled.
    imageLoader.data[0] = imageData.scaledTo(width, height);
  } 
  return saveJPEGImage(dstFile, imageLoader);
}

  /**
   * Writes the image as JPEG through SWT's internal encoder with the quality factor set to 100.
   */
  private static boolean saveJPEGImage(final String dstFile, ImageLoader imageLoader) {
    OutputStream os = null;
    try {
      // The destination is created or truncated before any encoding, so a later failure can leave
      // an empty or partial file.
      os = new FileOutputStream(dstFile);
      // JPEG quality 100 is set through SWT internal classes by reflection. Their names and
      // members must exist in the SWT on the classpath. A mismatch ends in one of the logged
      // exceptions and a false result.
      Class < ? > jpgFormatClass = Class.forName("org.eclipse.swt.internal.image.JPEGFileFormat"); //$NON-NLS-1$
      Object jpgformat = jpgFormatClass.newInstance();
      Class < ? > fileFormatClass = Class.forName("org.eclipse.swt.internal.image.FileFormat"); //$NON-NLS-1$
      Field encoderQFactor = jpgFormatClass.getDeclaredField("encoderQFactor"); //$NON-NLS-1$
      encoderQFactor.setAccessible(true);
      encoderQFactor.setInt(jpgformat, 100);
      Class < ? > losClass = Class.forName("org.eclipse.swt.internal.image.LEDataOutputStream"); //$NON-NLS-1$
      // unloadIntoStream takes SWT's internal LEDataOutputStream, so the file stream is wrapped in
      // one.
      Constructor < ? > constr = losClass.getDeclaredConstructor(new Class[] {OutputStream.class});
      constr.setAccessible(true);
      Object los = constr.newInstance(new Object[] {os});
      Method unload = fileFormatClass.getDeclaredMethod("unloadIntoStream", //$NON-NLS-1$
          new Class[] {ImageLoader.class, losClass});
      // Errors thrown inside the encoder arrive wrapped in InvocationTargetException.
      unload.invoke(jpgformat, new Object[] {imageLoader, los});
      return true;
    } catch (ClassNotFoundException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (InstantiationException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (IllegalAccessException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (SecurityException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (NoSuchFieldException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (NoSuchMethodException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (IllegalArgumentException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (InvocationTargetException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } catch (FileNotFoundException e) {
      Activator.log(IStatus.ERROR, "", e); //$NON-NLS-1$
    } finally {
      MetaDataManager.tryClosing(os);
    }

    // Reached only after one of the caught exceptions.
    Activator.log(IStatus.WARNING, "Creating of image " + dstFile + " is not successful", null); //$NON-NLS-1$                    
    return false;
  }

  /**
   * Load the image by <srcFile> path. Save it with <dstFile>
   * path. If maxWidth is not -1 and maxHeight is 
   * not -1 it is scaled and saved with 
   * new sizes to <dst> path.
   * @param srcFile - source image
   * @param dstFile - destination path
   * @param maxWidth - new changed width
   * @param maxHeight - new changed height
   * @param extType - SWT descriptor of image type
   * @param keepRatio - if true, aspect ratio will be preserved
   * @return - true if this image was copied or false
   */
  private static boolean createImage (final String srcFile, final String dstFile,
      int maxWidth, int maxHeight, final int extType, final boolean keepRatio) {
        
    // resize if need
    if (maxWidth != -1 && maxHeight != -1) {
      // Any Throwable, errors included, is logged and turned into false.
      try {
        ImageLoader l = new ImageLoader();
        l.load(srcFile);
        ImageData data = l.data[0];
        if (keepRatio) {
          double srcRatio = (double) data.width / (double) data.height;
          if ( srcRatio > 1.0 ) maxHeight = (int)(maxWidth / srcRatio);
          else maxWidth = (int)(maxHeight * srcRatio);
        }
        // Only frame 0 is scaled. Further frames of a multi-frame GIF are saved as loaded.
        // The scaled rows take the source's scanline pad, which on GTK is the loaded row length;
        // the PNG writer there takes rows as unpadded, so they are scaled without padding.
        data.scanlinePad = 1;
        l.data[0] = toGifData(data.scaledTo(maxWidth, maxHeight), extType);
        l.save(dstFile, extType);
        return true;
      } catch (Throwable t) {
        Activator.log(IStatus.ERROR, "Unexpected: " + t.getMessage(), t); //$NON-NLS-1$
        Activator.log(IStatus.WARNING, "Creating of image " + dstFile + " is not successful", null); //$NON-NLS-1$
        return false;
      }
    }
    
    // else simple copy
    return copyFile(srcFile, dstFile);
  }

  /**
   * Simple pictures copy without resizing
   * @param srcFile - source image
   * @param dstFile - destination path
   * @return - true if this image was copied or false
   */
  private static boolean copyFile(final String srcFile, final String dstFile) {
    OutputStream out = null;
    InputStream in = null;
    try {
      // The destination is opened before the source, so a missing source still creates or
      // truncates the destination file.
      out = new FileOutputStream(dstFile);
      in = new FileInputStream(new File(srcFile));
      CPResourceManager.copy(in, out);
      return true;
    } catch (FileNotFoundException e) {
      Activator.log(IStatus.ERROR, "FileNotFoundException occured while copying "+srcFile+" to "+dstFile, e); //$NON-NLS-1$ //$NON-NLS-2$
    } catch (IOException e) {
      Activator.log(IStatus.ERROR, "IOException occured while copying "+srcFile+" to "+dstFile, e); //$NON-NLS-1$ //$NON-NLS-2$
    } finally {
      // Both streams are closed here whether or not the copy succeeded.
      MetaDataManager.tryClosing(out);
      MetaDataManager.tryClosing(in);
    }
    Activator.log(IStatus.WARNING, "Copying file " + srcFile + " is not successful", null); //$NON-NLS-1$
    return false;
  }

  /**
   * Cut pictures from <x,y> point with <width> and <height> and save it in <dstFile> path
   * @param srcFile - source image
   * @param dstFile - destination path
   * @param x - offset by x coordinate from src image
   * @param y - offset by y coordinate from src image
   * @param width - width of cropped image
   * @param height - height of cropped image 
   * @return - true if this image was copied or false
   */
  public static boolean cropImage(final String srcFile, final String dstFile, 
      final int x, final int y, int width, int height) {
    /* get file name */
    String fileName = srcFile.substring(srcFile.lastIndexOf(File.separator) + 1);
    /* get extention -> file type */
    int extType = ImageUtil.getExtType(fileName);
    // As with createImage, the source extension picks the output format.
    switch(extType) {
    case SWT.IMAGE_GIF:
    case SWT.IMAGE_PNG:
      return cropImage(srcFile, dstFile, x, y, width, height, extType);
    case SWT.IMAGE_JPEG : 
      return cropJPEGImage(srcFile, dstFile, x, y, width, height);
    default : 
      break;
    }
    
    Activator.log(IStatus.WARNING, "Cropping image " + srcFile + " is not successful", null); //$NON-NLS-1$
    return false;
  }

  private static boolean cropJPEGImage(final String srcFile, final String dstFile, final int x,
      final int y, int width, int height) {
    // Display.getCurrent() must be non-null, so cropping runs on the display thread. The slice
    // size fixes the output size.
    Image sliced = new Image(Display.getCurrent(), width, height);
    InputStream in = null;
    Image source = null;
    try {
      in = new FileInputStream(srcFile);
      source = new Image(Display.getCurrent(), in);
      final GC gc = new GC(source);
      // Copies the area of source starting at x,y into sliced at 0,0, as large as sliced.
      gc.copyArea(sliced, x, y);
      gc.dispose();
      ImageLoader imageLoader = new ImageLoader();
      imageLoader.data = new ImageData[]{sliced.getImageData()};
      
      return saveJPEGImage(dstFile, imageLoader);
      
    } catch (FileNotFoundException e) {
      Activator.log(IStatus.ERROR, "FileNotFoundException occured while cropping "+srcFile+" to "+dstFile, e); //$NON-NLS-1$ //$NON-NLS-2$
    } finally {
      MetaDataManager.tryClosing(in);
      if (source != null) source.dispose();
      sliced.dispose();
    }
    // Reached only when the source file is missing.
    return false;    
  }

  private static boolean cropImage(final String srcFile, final String dstFile, final int x,
      final int y, int width, int height, final int extType) {
    Image sliced = new Image(Display.getCurrent(), width, height);
    InputStream in = null;
    Image source = null;
    try {
      in = new FileInputStream(srcFile);
      source = new Image(Display.getCurrent(), in);
      final GC gc = new GC(source);
      gc.copyArea(sliced, x, y);
      gc.dispose();
      ImageLoader imageLoader = new ImageLoader();
      imageLoader.data = new ImageData[] {toGifData(sliced.getImageData(), extType)};
      imageLoader.save(dstFile, extType);
      return true;
    } catch (FileNotFoundException e) {
      Activator.log(IStatus.ERROR, "FileNotFoundException occured while cropping "+srcFile+" to "+dstFile, e); //$NON-NLS-1$ //$NON-NLS-2$
    } finally {
      MetaDataManager.tryClosing(in);
      if (source != null) source.dispose();
      sliced.dispose();
    }
    return false;
  }

  /**
   * SWT writes a GIF from indexed colours only, and on GTK images are loaded and drawn in direct
   * colours, which it leaves unwritten there (an empty file). Other types and indexed data are
   * returned as they are. The colours of an image that came from a GIF, 256 at most, become the
   * palette, and fully transparent pixels share its transparent entry.
   */
  private static ImageData toGifData(final ImageData data, final int extType) {
    if (extType != SWT.IMAGE_GIF || !data.palette.isDirect) return data;
    ImageData indexed = new ImageData(data.width, data.height, 8, new PaletteData(new RGB[256]));
    List<RGB> colors = new ArrayList<RGB>();
    for (int y = 0; y < data.height; y++) {
      for (int x = 0; x < data.width; x++) {
        RGB rgb = data.getAlpha(x, y) == 0 ? null : data.palette.getRGB(data.getPixel(x, y));
        int index = colors.indexOf(rgb);
        if (index == -1) {
          index = colors.size();
          colors.add(rgb);
        }
        indexed.setPixel(x, y, index);
      }
    }
    indexed.transparentPixel = colors.indexOf(null);
    if (indexed.transparentPixel != -1) colors.set(indexed.transparentPixel, new RGB(255, 255, 255));
    indexed.palette = new PaletteData(colors.toArray(new RGB[colors.size()]));
    return indexed;
  }
}
