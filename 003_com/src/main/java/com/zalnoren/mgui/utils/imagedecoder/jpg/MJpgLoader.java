/*
 * Decodes a continuous sequence of JPEG frames from a network source into one Image whose pixels
 * are replaced with each new frame. init opens an MJPGStream, decodes the first frame on the
 * caller's thread to fix the width, height and pixel buffer, and creates the image from them. It
 * then starts a LoaderThread that keeps decoding frames from the same stream and decoder and
 * pushes them into the image through updateImageData. The active state lives in mJpgData, guarded
 * by synchronized(this), while the thread works on its own shallow copy. suspendDecoder stops the
 * thread and closes the stream, resumeDecoder starts a thread that reconnects, and closeStream or
 * dispose tear everything down.
 */
package com.zalnoren.mgui.utils.imagedecoder.jpg;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;
import com.zalnoren.mgui.utils.imagedecoder.jpg.javasrc.JJpegDecoder;
import com.zalnoren.mgui.utils.imagedecoder.jpg.nativesrc.NJpegDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Decoder for MJPEG streams: successive JPEG frames are decoded and pushed into the same image.
 * The JPEG decoder used is either the native one (jpeglib) or the pure Java one; the native one
 * can be turned off with the -Dmgui.native.jpeglib.disable system property.
 * Decoding of the frames runs in a separate thread whose priority is set by the
 * -Dmgui.mjpgloader.thread.priority system property.
 */
public class MJpgLoader extends com.zalnoren.mgui.utils.imagedecoder.ImageDecoder {
  /**
   * Read once at class load; Thread.setPriority rejects values outside MIN_PRIORITY..MAX_PRIORITY,
   * so a bad property value makes startLoaderThread throw.
   */
  final static int threadPriority = Integer.getInteger("mgui.mjpgloader.thread.priority", Thread.NORM_PRIORITY);
  /**
   * Non-null only between a successful init and closeStream or dispose; a second init while it is
   * set is refused.
   */
  protected MJpgLoaderData mJpgData;
  protected volatile boolean disposed;
  final static boolean USE_NATIVE = !Boolean.getBoolean("mgui.native.jpeglib.disable");
  final static boolean DEBUG = Boolean.getBoolean("mgui.mjpgloader.debug");
  /**
   * Only used to number thread names, so names run mGUI-MJpgLoader-1, -2 and so on across all
   * loaders.
   */
  static int instances = 0;

  public MJpgLoader() {
    DEBUG("[MJpgLoader] Create new Decoder - LoaderThread priority: " + threadPriority);
  }

  public Image getImage(URL url) {
    return init(url);
  }

  public Image getImage(InputStream is) {
    throw new RuntimeException("Not supported in this decoder!");
  }

  public Image getImage(String location) {
    throw new RuntimeException("Not supported in this decoder!");
  }

  /**
   * The checks and the install are done under the lock, but connecting and decoding are not, so
   * the state is checked again before installing the new data.
   */
  protected Image init(URL url) {
    DEBUG("[init] url: " + url);
    if (url == null) {
      throw new IllegalArgumentException("URL object can not be null!");
    }
    String initedMsg = "[init] Already inited - first call closeStream()!";
    synchronized (this) {
      if (mJpgData != null) {
        DEBUG(initedMsg + "(1)");
        DEBUG(mJpgData + "");
        throw new RuntimeException(initedMsg + "(1)");
      }
      if (disposed) {
        String msg = "[init] MJpgLoader is disposed!";
        DEBUG(msg);
        throw new RuntimeException(msg);
      }
    }
    MJpgLoaderData newData = new MJpgLoaderData();
    newData.url = url;
    // Returns null rather than throwing when the connection cannot be made; the failure is logged
    // only when Env.DEBUG is set.
    try {
      openConnection(newData);
    } catch (IOException e) {
      if (Env.DEBUG) {
        ERROR("[init] Can not open URLConnection!", e);
      }
      return null;
    }
    // DECODE THE IMAGE
    try {
      // The first frame is decoded synchronously with initial == true, which stores data, width
      // and height; later frames must keep these sizes.
      _loadImage(newData, true);
    } catch (Throwable t) {
      // Convert the exception to request format
      String tMsg = "[init] Image or file corrupted! " + t.getMessage();
      DEBUG(tMsg);
      // The stream belongs to this attempt only, so it is closed here before the error is reported
      // as an ImageFormatException.
      stopThreadCloseStream(newData);
      throw new ImageFormatException(tMsg);
    }
    if (newData.data == null) {
      String tMsg = "[init] Image or file corrupted: data is null!";
      DEBUG(tMsg);
      stopThreadCloseStream(newData);
      throw new ImageFormatException(tMsg);
    }
    // A dispose or another init may have finished while this call was decoding; in that case this
    // attempt closes its own stream and the earlier state is kept.
    synchronized (this) {
      if (disposed) {
        String msg = "[init] MJpgLoader is disposed!";
        DEBUG(msg);
        stopThreadCloseStream(newData);
        throw new RuntimeException(msg);
      }
      if (mJpgData != null) {
        DEBUG(initedMsg + "(2)");
        stopThreadCloseStream(newData);
        throw new RuntimeException(initedMsg + "(2)");
      }
      mJpgData = newData;
      newData.jpgImage = Env
          .getShared()
          .createImage(newData.data, newData.width, newData.height, newData.width);
      newData.jpgImage.setImageData((int[]) null, 32);
      newData.jpgImage.setHints(2);
      // The thread copies newData, so it continues with the same open stream and decoder that read
      // the first frame, and no new connection is needed.
      startLoaderThread(newData, false);
    }
    DEBUG("[init] DONE");
    return newData.jpgImage;
  }

  protected void openConnection(MJpgLoaderData mData) throws IOException {
    DEBUG("[openConnection] url: " + mData.url);
    if (mData.url == null) {
      throw new IOException("URL object is null!");
    }
    int port = mData.url.getPort();
    // getPort returns -1 when the URL names no port, so 80 is used; for example a URL with host
    // cam and path /video opens cam:80 with file /video.
    if (port < 0) {
      port = 80;
    }
    mData.imgStream = new MJPGStream(mData.url.getHost(), port, mData.url.getFile());
    DEBUG("[openConnection] DONE");
  }

  /**
   * Any Throwable from close is swallowed so teardown always goes on to clear the remaining
   * fields.
   */
  public static void closeStream(InputStream stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (Throwable t) {
        ;
      }
    }
  }

  public void closeStream() {
    DEBUG("[closeStream]");
    DEBUG(mJpgData + "");
    synchCloseStream();
  }

  protected void synchCloseStream() {
    Image image = null;
    // The image is captured and the state cleared under the lock; the status update happens
    // afterwards, outside it.
    synchronized (this) {
      if (mJpgData == null) {
        DEBUG("[synchCloseStream] Already closed!");
        return;
      }
      image = mJpgData.jpgImage;
      mJpgData.jpgImage = null;
      stopThreadCloseStream(mJpgData);
      mJpgData = null;
    }
    if (image != null && !image.isDisposed()) {
      int status = image.getStatus();
      // The image is given code 128, which the log calls ABORT, only when neither status bit 0x80
      // nor 0x40 is already set, so an earlier final state is not overwritten.
      if ((status & 0x80) == 0 && (status & 0x40) == 0) {
        DEBUG("[synchCloseStream] Set Image ABORT!");
        image.setImageData((int[]) null, 128);
      }
    }
  }

  public void dispose() {
    DEBUG("[dispose]");
    synchronized (this) {
      // Set before closing so that a concurrent init, suspend or resume sees the loader as
      // disposed and refuses.
      disposed = true;
    }
    synchCloseStream();
  }

  // ************************************
  // Loader Thread
  // ************************************
  protected void stopThreadCloseStream(MJpgLoaderData mData) {
    DEBUG("[stopThreadCloseStream]");
    stopLoaderThread(mData);
    closeStream(mData.imgStream);
    mData.imgStream = null;
    mData.nImgDec = null;
    mData.jImgDec = null;
    DEBUG("[stopThreadCloseStream] DONE");
  }

  protected void startLoaderThread(MJpgLoaderData mData, boolean makeNewConneciton) {
    DEBUG("[startLoaderThread]");
    DEBUG(mData + "");
    // An existing thread is reused only while it is alive and not flagged to stop; otherwise a new
    // thread is made, because a Thread cannot be started twice.
    if (mData.myThread == null || !mData.myThread.isAlive() || mData.myThread.stopThreadFlag) {
      mData.myThread =
          new LoaderThread(this, ("mGUI-MJpgLoader-" + (++instances)));
      mData.myThread.setPriority(threadPriority);
      mData.myThread.startThread(mData, makeNewConneciton);
      // Gives the new thread a chance to start running before the caller continues.
      Thread.yield();
    } else {
      DEBUG("[startLoaderThread] LoaderThread is already started");
      return;
    }
    DEBUG("[startLoaderThread] DONE");
  }

  protected void stopLoaderThread(MJpgLoaderData mData) {
    DEBUG("[stopLoaderThread]");
    DEBUG(mData + "");
    // myThread is cleared in both branches, so a later startLoaderThread always creates a fresh
    // thread.
    if (mData.myThread != null && !mData.myThread.stopThreadFlag) {
      mData.myThread.stopThread();
      mData.myThread = null;
      Thread.yield();
    } else {
      DEBUG("[stopLoaderThread] LoaderThread is already stopped");
      mData.myThread = null;
      return;
    }
    DEBUG("[stopLoaderThread] DONE");
  }

  public void loadImage() {
    throw new RuntimeException("This method is diabled in this Decoder!");
  }

  /*****
   * Decodes the next JPEG frame with the native or the java decoder.
   * The first time this method is called it must be with initial == true
   *   so the data, width and height will be setted.
   * 
   * @param initial true to store the decoded frame as the initial data,
   *                false to update the image with it
   */
  protected void _loadImage(MJpgLoaderData mData, boolean initial) throws IOException {
    MJPGStream imgStream = mData.imgStream;
    if (imgStream == null) {
      throw new IOException("Empty imgStream");
    }
    int[] img = null;
    int w = -1;
    int h = -1;
    // The choice is made on each call; the chosen decoder is cached in mData so later frames reuse
    // it and its position in the stream.
    if (USE_NATIVE && NJpegDecoder.loadAndInit()) {
      NJpegDecoder nImgDec = mData.nImgDec;
      if (nImgDec == null) {
        DEBUG("[_loadImage] Use native Jpeg decoder");
        DEBUG(mData + "");
        // The native decoder is bound to the stream when it is built, whereas the Java decoder
        // receives the stream on every decodeImage call.
        nImgDec = new NJpegDecoder(imgStream);
        mData.nImgDec = nImgDec;
      }
      img = nImgDec.decodeUnpacked();
      w = nImgDec.getWidth();
      h = nImgDec.getHeight();
    } else {
      JJpegDecoder jImgDec = mData.jImgDec;
      if (jImgDec == null) {
        DEBUG("[_loadImage] Use java Jpeg decoder");
        DEBUG(mData + "");
        jImgDec = new JJpegDecoder();
        mData.jImgDec = jImgDec;
      }
      img = jImgDec.decodeImage(imgStream);
      w = jImgDec.getWidth();
      h = jImgDec.getHeight();
    }
    if (initial) {
      mData.data = img;
      mData.width = w;
      mData.height = h;
    } else {
      updateImageData(mData, img, w, h);
    }
  }

  public boolean isAnimatedImage() {
    return false;
  }

  static class LoaderThread extends Thread {
    private final MJpgLoader owner;
    volatile boolean stopThreadFlag;
    MJpgLoaderData lData;
    boolean makeNewConneciton;

    public LoaderThread(MJpgLoader cInst, String name) {
      super(name);
      owner = cInst;
    }

    void startThread(MJpgLoaderData mData, boolean makeNewConneciton) {
      owner.DEBUG("[LoaderThread] Init start mData: " + mData + " makeNewConneciton: "
          + makeNewConneciton);
      if (stopThreadFlag || isAlive()) {
        throw new RuntimeException("[startThread] Can no start thread! stopThread: "
            + stopThreadFlag + " this.isAlive(): " + isAlive());
      }
      if (mData == null) {
        throw new IllegalArgumentException("[startThread] mData can not be null!");
      }
      this.makeNewConneciton = makeNewConneciton;
      // The thread gets its own holder, so clearing its fields on exit leaves mJpgData untouched,
      // while the stream, decoders, image and pixel array are still shared.
      lData = owner.new MJpgLoaderData();
      mData.copyTo(lData);
      start();
      owner.DEBUG("[LoaderThread] init started DONE");
    }

    void stopThread() {
      owner.DEBUG("[LoaderThread] Mark Thread to stop.");
      stopThreadFlag = true;
    }

    public void run() {
      owner.DEBUG("[run] Thread started. lData: " + ((Object) lData));
      owner.DEBUG(lData + "");
      // Set by resumeDecoder: suspend closed the stream, so the thread has to open a new
      // connection into its own copy.
      if (makeNewConneciton) {
        owner.DEBUG("[run] makeNewConneciton is required.");
        try {
          owner.openConnection(lData);
        } catch (Throwable t) {
          owner.DEBUG("[run] Problem on open connection! tMsg: " + t.getMessage());
          // The image is not flagged when the thread was asked to stop, so a deliberate stop is
          // not reported as an error.
          Image image = (stopThreadFlag ? (Image) null : lData.jpgImage);
          owner.stopThreadCloseStream(lData);
          if (image != null && !image.isDisposed()) {
            owner.DEBUG("[run] Set Image ERROR!");
            image.setImageData((int[]) null, 64);
          }
          owner.DEBUG("[run] Thread stopped.(1)");
          return;
        }
      }
      // in loop
      for (;;) {
        // The flag is checked only between frames, so a stop takes effect once the current decode
        // returns or fails.
        if (stopThreadFlag) {
          owner.DEBUG("[run] Thread stopped.(2)");
          return;
        }
        try {
          owner._loadImage(lData, false);
        } catch (Throwable t) {
          owner.DEBUG("[run] Exception on load tMsg: " + t.getMessage());
          owner.DEBUG(lData + "");
          Image image = (stopThreadFlag ? (Image) null : lData.jpgImage);
          owner.stopThreadCloseStream(lData);
          if (image != null && !image.isDisposed()) {
            owner.DEBUG("[run] Set Image ERROR!");
            image.setImageData((int[]) null, 64);
          }
          owner.DEBUG("[run] Thread stopped.(2)");
          return;
        }
        Thread.yield();
      }
    }
  }

  /**
   * Holds one connection's state; copyTo makes a shallow copy, so any field added here must also
   * be copied there.
   */
  class MJpgLoaderData {
    // ATTENTION!!! if you add new members copy them in copyTo()!
    //******Native JPEG Decoder**************
    NJpegDecoder nImgDec;
    //******JAVA JPEG Decoer**************
    JJpegDecoder jImgDec;
    LoaderThread myThread;
    MJPGStream imgStream;
    Image jpgImage;
    int width;
    int height;
    int[] data;
    URL url;

    void copyTo(MJpgLoaderData mData) {
      mData.nImgDec = nImgDec;
      mData.jImgDec = jImgDec;
      mData.myThread = myThread;
      mData.imgStream = imgStream;
      mData.jpgImage = jpgImage;
      mData.width = width;
      mData.height = height;
      mData.data = data;
      mData.url = url;
    }

    /**
     * alive is printed as true only when the thread is running and has not been flagged to stop.
     */
    public String toString() {
      return "[MJpgData][HC:" + hashCode() + "] jpgImage: " + jpgImage
          + " myThread(alive): "
          + (myThread != null && myThread.isAlive() && !myThread.stopThreadFlag);
    }

  }

  public void setImageData() {
    // Reads the field into a local once, so a concurrent closeStream cannot null it between the
    // checks and the use.
    MJpgLoaderData mData = mJpgData;
    if (mData != null) {
      Image img = mData.jpgImage;
      if (img != null && !img.isDisposed()) {
        img.setImageData(mData.data, 32);
      }
    }
  }

  public synchronized void suspendDecoder() {
    DEBUG("[suspendDecoder] mJpgData");
    if (disposed) {
      String msg = "[suspendDecoder] MJpgLoader is disposed!";
      DEBUG(msg);
      throw new RuntimeException(msg);
    }
    DEBUG(mJpgData + "");
    // After a suspend, mJpgData keeps the image and the last frame, but its stream and decoders
    // are null until resumeDecoder.
    if (mJpgData != null) {
      stopThreadCloseStream(mJpgData);
    }
    DEBUG("[suspendDecoder] DONE");
  }

  public synchronized void resumeDecoder() {
    // we always will make new connection on resumeDecoder()
    DEBUG("[resumeDecoder] mJpgData: " + mJpgData);
    if (disposed) {
      String msg = "[resumeDecoder] MJpgLoader is disposed!";
      DEBUG(msg);
      throw new RuntimeException(msg);
    }
    // resumeDecoder needs a prior successful init, because the new thread copies the image and
    // sizes from mJpgData.
    if (mJpgData == null) {
      throw new RuntimeException("[resumeDecoder] Decoder do not process Image.");
    }
    startLoaderThread(mJpgData, true);
    DEBUG("[resumeDecoder] DONE");
  }

  /**
   * A frame whose size differs from the first one, for example 640x480 against 320x240, is
   * rejected with an IOException, which stops the thread and flags the image with code 64.
   */
  public void updateImageData(MJpgLoaderData mData, int newData[], int newWidth,
                              int newHeight) throws IOException {
    Image image = mData.jpgImage;
    if (image != null) {
      if (image.isDisposed()) {
        throw new IOException("[updateImageData] Image is disposed!");
      }
      if (newData.length != mData.data.length || newWidth != mData.width
          || newHeight != mData.height) {
        throw new IOException("[updateImageData] Invalid width/height/data.length");
      }
      synchronized (this) {
        LoaderThread thread = mData.myThread;
        // A thread that was flagged to stop while it was decoding drops its last frame here
        // instead of writing it into the image.
        if (thread != null && thread.stopThreadFlag) {
          return;
        }
        mData.data = newData;
        // mJpgData is a separate holder from the thread's copy, so both are updated and
        // setImageData() republishes the newest frame.
        if (mJpgData != null) {
          mJpgData.data = newData;
        }
        image.setImageData(mData.data, 8);
      }
    }
  }

  // ************************************
  // Methods for debugging
  // ************************************

  public void DEBUG(String msg) {
    // Logs at level 4 only when the mgui.mjpgloader.debug property is set; the hash codes tell
    // loaders and threads apart.
    if (DEBUG) {
      PGUIUtilities.log(4,
                        ("[MJPGL][HC:" + hashCode() + "][T:" + Thread.currentThread().hashCode()
                          + "] " + msg));
    }
  }

  public void ERROR(String msg, Throwable t) {
    // Logs at level 1 whatever the debug property is.
    PGUIUtilities.log(1,
                      ("[MJPGL][HC:" + hashCode() + "][T:" + Thread.currentThread().hashCode()
                        + "] " + msg), t);
  }

}
