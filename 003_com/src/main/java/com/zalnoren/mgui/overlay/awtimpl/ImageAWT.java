/*
 * Wraps an AWT Image and its ImageProducer as an MGUI Image, and reports load status to MGUI image
 * observers. It is itself an AWT ImageObserver. initProduction asks AWT for the width with this as
 * observer, so loading progress arrives in imageUpdate. imageUpdate maps that progress through
 * addAWTStatus, which ORs flags into info and calls updateImage to notify every registered
 * observer; any observer that answers false is dropped. Pixels can be read, with a cache, through
 * getImageData or replaced through setImageData. dispose and disposeQuiet release the AWT image
 * and the observer queue. imageRefs counts live AWT images.
 */
package com.zalnoren.mgui.overlay.awtimpl;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Queue;

import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Hashtable;

/**
 * Direct implementation of the MGUI Image interface over
 * AWT image.
 */

public class ImageAWT extends Image implements java.awt.image.ImageObserver {

  protected java.awt.Image imgAwt;

  /**
   * cachedPixels is filled lazily by getImageData and cleared by disposeCache whenever the pixels
   * may have changed.
   */
  protected int[] cachedPixels;
  protected ImageProducer producer;

  // info
  protected int iwidth = 0;
  protected int iheight = 0;
  /**
   * True once setAnimatedImageData has borrowed another instance's AWT image. A borrowed image is
   * never flushed or counted down by this instance.
   */
  protected boolean isCloned = false; // cloned instance of awt img
  /**
   * SYNCH_OBSERVERS guards the observers queue; callbacks to observers are made outside it.
   */
  protected Object SYNCH_OBSERVERS = new Object();
  protected Queue observers;
  protected volatile int info;
  protected boolean disposed = false;

  static int imageRefs = 0;
  static boolean DEBUG = Boolean.getBoolean("mgui.awt.image.debug");
  /**
   * When the debug property is set, every live instance maps to the stack trace of its creation
   * and is removed again on dispose.
   */
  static Hashtable allImgs = DEBUG ? new Hashtable() : null;


  protected ImageAWT(java.awt.Image img, ImageProducer producer) {
    this.imgAwt = img;
    this.producer = producer;
    imageRefs++;
    if (DEBUG) {
      PGUIUtilities.log( 4, "AWT (create) Image refs: " + imageRefs);
    }
    if (allImgs != null) {
      allImgs.put(this, Recycler.getStackTrace());
    }
  }


  private final void initProduction() {
    try {
      imgAwt.getWidth(this);
    } catch (Throwable t) {
      // set error status
      addAWTStatus(1);
    }
  }

  /**
   * Returns the integer array which define image color data in
   * default RGB color model.
   * Use a linear order and data are accessed as:
   * <pre>
   * <code>
   * int data = ((int[])imgdata)[ y*width + x ];
   * </code>
   * </pre>
   * @return integer array of image color data or null, if not supported
   */
  public int[] getImageData() {
    // A null cache means a new grab. With no AWT image the result is null and the next call tries
    // again.
    if (cachedPixels == null) {
      int w = getWidth();
      int h = getHeight();

      int[] pixels = null;

      pixels = imgAwt != null ? new int[w * h] : null;
      PixelGrabber pg = null;
      if (imgAwt != null) {
        try {
          // Pixels are laid out row by row with a stride of w. For a 4x3 image the array holds 12
          // ints, and pixel (2,1) is at 1*4+2 = 6. The array is cached even if the grab was
          // interrupted.
          pg = new PixelGrabber(imgAwt, 0, 0, w, h, pixels, 0, w);
          pg.grabPixels();
        } catch (InterruptedException ex) {
          if (DEBUG) {
            PGUIUtilities.log(1, "", ex);
          }
        }
      }
      cachedPixels = pixels;
    }
    return cachedPixels;
  }

  public boolean isOpaque(int x, int y) {
    int[] data = getImageData();
    // With no pixel data every point counts as opaque. Points outside the image are not opaque,
    // and inside it any nonzero alpha byte counts, so 0x80FF0000 is opaque.
    return data == null ? true :
           x >= 0 && x < getWidth() && y >= 0 && y < getHeight() &&
        (data[y * getWidth() + x] & 0xff000000) != 0;
  }

  /**
   * Sets image pixels data (integer array)
   * @param data pixel data in the default RGB color model
   * @param flags status flags to add and report to the observers
   */
  public void setImageData(int[] data, int flags) {
    java.awt.Image img = imgAwt;

    if (data != null && img != null) {
      // The data must cover at least width times height of the current AWT image, otherwise
      // IllegalArgumentException is thrown before anything changes.
      if (data.length < (img.getWidth(null) * img.getHeight(null))) {
        throw new IllegalArgumentException();
      }
    }

    // update img representation
    if (data != null && img != null) {
      ImageProducer producer = this.producer;
      if (producer != null) {
        // A MemoryImageSource producer takes the pixels in place, using the default RGB model and
        // the image width as scan length. Any other producer leads to a new AWT image built from
        // the data.
        if (producer instanceof MemoryImageSource) {
          try {
            ((MemoryImageSource)producer).newPixels(data,
                                                  ColorModel.getRGBdefault(),
                                                  0, img.getWidth(null));
          } catch (Throwable awtError) {
            addAWTStatus(1);
          }
        } else {
            int w = getWidth();
            int h = getHeight();
          java.awt.Image newImage =
              Toolkit.getDefaultToolkit().
              createImage(new MemoryImageSource(w, h, data, 0, w));
          if (newImage != null) {
            if (EnvImpl.imageAnimate && this.producer instanceof
                MemoryImageSource) {
              ((MemoryImageSource)this.producer).setAnimated(true);
            }
            // Production is started on the new image after imgAwt is replaced. If that fails,
            // 0x40 is added to the reported flags.
            try {
              this.imgAwt = newImage;
              ImageProducer source = newImage.getSource();
              setupConsumerFor(source);
              this.producer = source;
            } catch (Throwable setDataError) {
              flags |= 0x40;
            }
          }
        }
      }
    }

    // The pixel cache is cleared and the flags are added and reported even when data or the image
    // is null, so observers still get the call.
    disposeCache();

    info |= flags;
    updateImage(flags);
  }

  /**
   * Stores the producer and restarts production on the current imgAwt. A failure is recorded as
   * AWT status 1.
   */
  void setupConsumerFor(ImageProducer source){
      this.producer = source;
      if (source != null) {
        try {
          initProduction();
        } catch (Throwable t2) {
          addAWTStatus(1);
        }
      }
  }

  public void setAnimatedImageData(Image aimgData, int flags) {
    // Only another ImageAWT can give its frame, and only while this one still has an image;
    // otherwise no flags change.
    if (aimgData instanceof ImageAWT && this.imgAwt != null) {
        // The own image is flushed only the first time; afterwards imgAwt is already borrowed and
        // belongs to the other instance.
        if (!isCloned) {
          try {
            this.imgAwt.flush();
          } catch (Throwable t0) {}
        }
        this.isCloned = true;
        this.imgAwt = ((ImageAWT)aimgData).imgAwt;
       this.producer = null;
       initProduction();
    } else {
      return;
    }

    info |= flags;
    updateImage(flags);
  }


  public void addObserver(com.zalnoren.mgui.gfx.ImageObserver obs) {
    // A disposed image registers nobody. It adds 0x80 and tells the caller once, with the last
    // cached size.
    if (disposed) {
      info |= 0x80;
      if (obs != null) {
        obs.imageUpdate(this, 0x80, 0, 0, iwidth, iheight);
      }
    } else if (obs != null) {
      boolean newmir = false;
      synchronized (SYNCH_OBSERVERS) {
        if (observers == null || !observers.contains(obs)) {
          newmir = true;
          observers = observers == null ? Queue.getNewQueue() : observers;
          observers.append(obs, true);
        }
      }
      // New observers get the state change and the current status outside the lock. An observer
      // already registered gets neither call again.
      if (newmir) {
        obs.observerStateChanged(this, true);
        obs.imageUpdate(this, info, 0, 0, iwidth, iheight);
      }
    }
  }

  public void removeObserver(com.zalnoren.mgui.gfx.ImageObserver obs) {
    if (obs != null) {
      boolean removed = false;
      synchronized (SYNCH_OBSERVERS) {
        if (observers != null) {
          if (observers.remove(obs)) {
            removed = true;
          }
        }
      }

      // observerStateChanged(false) is sent only if the observer really was in the queue.
      if (removed) {
        obs.observerStateChanged(this, false);
      }

    }

  }

  public int getStatus() {
    return info;
  }

  void addAWTStatus(int status) {
    int addFlags = 0;
    // Status 1 adds 64 unless 32 is already in info, so an error after completion adds nothing.
    // Statuses 2 and 3 add 32, and 4 adds 64. Observers are notified only when some flag was
    // added.
    switch (status) {
    case 1: {
      if ( (info & 0x20) == 0) {
        addFlags |= 64;
      }
    }
      break;
    case 2:
    case 3: {
      addFlags |= 32;
    }
      break;
    case 4: {
      addFlags |= 64;
    }
      break;
    default:
      break;
    }

    if (addFlags != 0) {
      info |= addFlags;
      updateImage(addFlags);
    }
  }


  private void updateImage(int info) {
    Object[] obs = null;

    // The observer list is copied under the lock and the callbacks run on that copy, so an
    // observer may add or remove observers while it is being notified.
    synchronized (SYNCH_OBSERVERS) {
      if (observers != null) {
        obs = observers.getElements();
      }
    }

    if (obs != null) { //notify image observers
      for (int i = 0; i < obs.length; i++) {
        Object o = obs[i];
        if (o != null) {
          com.zalnoren.mgui.gfx.ImageObserver aimgObs = (com.zalnoren.mgui.gfx.
              ImageObserver)o;
          // An observer that returns false is removed and told of the change, and an exception
          // from that call is swallowed.
          if (!aimgObs.imageUpdate(this, info, 0, 0, 0, 0)) {
            synchronized (SYNCH_OBSERVERS) {
              if (observers != null) {
                try {
                  observers.remove(aimgObs);
                } catch (Throwable t) {}
              }
            }

            try {
              aimgObs.observerStateChanged(this, false);
            } catch (Throwable tt) {
              if (DEBUG) {
                PGUIUtilities.log(1, "", tt);
              }
            }

          }
        }
      }
    }
  }

  public void disposeCache() {
    cachedPixels = null;
  }


  public void dispose() {
    // A second call does nothing.
    if (disposed) {
      return;
    }
    if (allImgs != null) {
      allImgs.remove(this);
    }

    disposeCache();

    // Only an image this instance owns is flushed and counted down; a borrowed one is just kept.
    if (imgAwt != null && !isCloned) {
      if (producer != null) {
        try {
          imgAwt.flush();
        } catch (Throwable t4){
        }
        imageRefs --;
                if (DEBUG) {
        PGUIUtilities.log(4, "AWT (dispose) Image refs: " + imageRefs);
                }
        producer = null;
      } else {
        try {
          imgAwt.flush();
        } catch (Throwable t5){
        }
        imageRefs --;
                if (DEBUG) {
        PGUIUtilities.log( 4,"AWT (dispose) Image refs: " + imageRefs);
                }
      }
      imgAwt = null;
    }

    // Observers are told 0x80 before the queue is cleared. The queue goes back to Recycler unless
    // bit 1 of getHints() is set.
    info |= 0x80;
    updateImage(0x80);
    synchronized (SYNCH_OBSERVERS) {
      if (observers != null) {
        observers.clear();
        if ( (getHints() & 1) != 1) {
          Recycler.recycle(observers);
        }
        observers = null;
      }
    }

    disposed = true;
  }

  /**
   * disposing without observer notifications.
   */
  protected void disposeQuiet() {
    // Same release as dispose, but without flushing the AWT image or notifying observers, and the
    // queue is always recycled.
    if (disposed) {
      return;
    }

    if (allImgs != null) {
      allImgs.remove(this);
    }

    cachedPixels = null;
    if (imgAwt != null && !isCloned) {
      if (producer != null) {
        imageRefs --;
        if (DEBUG) {
        PGUIUtilities.log( 4,"AWT (dispose) Image refs: " + imageRefs);
        }
        producer = null;
      } else {
        imageRefs --;
        if (DEBUG) {
        PGUIUtilities.log( 4,"AWT (dispose) Image refs: " + imageRefs);
        }
      }
      imgAwt = null;
    }

    info |= 0x80;

    synchronized (SYNCH_OBSERVERS) {
      if (observers != null) {
        observers.clear();
        Recycler.recycle(observers);
        observers = null;
      }
    }
    disposed = true;
  }

  public boolean isDisposed() {
    return disposed;
  }

  /**
   * Returns 0 when there is no image or when AWT throws. A positive width is cached once AWT
   * reports it.
   */
  public int getWidth() {
    try {
      if (imgAwt != null) {
        // AWT returns -1 while the size is not known yet, so the width is asked again until it is
        // positive; after that the cached value is used.
        return iwidth <= 0 ? ( iwidth = imgAwt.getWidth(null)) : iwidth;
      } else {
        return 0;
      }
    } catch (Throwable t) {
      return 0;
    }
  }

  public int getHeight() {
    try {
      if (imgAwt != null) {
        return iheight <= 0 ? (iheight = imgAwt.getHeight(null)) : iheight;
      } else {
        return 0;
      }
    } catch (Throwable t) {
      return 0;
    }
  }


  /**
   * gets image graphics instatnce,.
   */
  public Graphics getGraphics() {
    GraphicsAWT g = null;
    try {
      // Draws on a fresh copy of the image's AWT graphics. With no image, getGraphics(null) throws
      // inside initGraphics, so the result is null.
      g = GraphicsAWT.getGraphics(imgAwt != null ? imgAwt.getGraphics().create() : null);
      if (alpha != 255){
        g.setAlpha(alpha);
      }
    } catch (Throwable t) {}
    return g;
  }


  /* (non-Javadoc)
   * @see Image#getScaledInstance(int, int, int)
   */
  public Image getScaledInstance(int width, int height, int hints) {
    java.awt.Image i = null;
    try {
      // The scaled instance shares this producer. With no image or an AWT error it wraps a null
      // image, and each new instance raises imageRefs.
      i = imgAwt != null ? imgAwt.getScaledInstance(width, height, hints) : imgAwt;
    } catch (Throwable t) {}
    return new ImageAWT(i, producer);
  }


  public int getBPP() {
    return 32;
  }


  int alpha = 255;


  public int getAlpha() {
    return alpha;
  }


  public void setAlpha(int a) {
    if (alpha != a) {
      alpha = a;
    }
  }


  public String toString() {
    return getClass().getName() + "[" + (disposed ? "Disposed! " : "") +
        "w=" + getWidth() + ",h=" + getHeight() + ", AWT Image=" + imgAwt +
        ", w=" + (imgAwt == null ? -1 : imgAwt.getWidth(null)) +
        ", h=" + (imgAwt == null ? -1 : imgAwt.getHeight(null)) + "]";
  }


  public int getNativeDataPtr() {
    return 0;
  }

  // implemented java.awt.image.ImageObserver

  public boolean imageUpdate(java.awt.Image img, int infoFlags,
                             int x, int y, int width, int height) {
    // Callbacks for any image other than the current imgAwt return false so AWT stops sending
    // them, for example after imgAwt was replaced.
    if (imgAwt != null && img == imgAwt) {
      boolean error = (infoFlags & java.awt.image.ImageObserver.ERROR) != 0 ||
                      (infoFlags & java.awt.image.ImageObserver.ABORT) != 0;
      boolean finish = (infoFlags & java.awt.image.ImageObserver.ALLBITS) != 0 ||
                       (infoFlags & java.awt.image.ImageObserver.FRAMEBITS) != 0;
      if (error) {
        addAWTStatus(1);
      }
      if (finish) {
        addAWTStatus(3);
      }
      // Once loading has finished or failed, further updates are refused.
      return !finish && !error;
    }
    return false;
  }

}
