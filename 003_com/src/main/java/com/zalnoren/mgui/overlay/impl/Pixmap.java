/*
 * Wraps an offscreen GraphicsImpl surface as an Image, tracking its size, a status bitmask and a
 * queue of ImageObservers. Pixel reads and writes go to the surface under its lock, and may also
 * be mirrored in cachedPixels when the cachedpix system property is set. Each status change
 * (setImageData, setAnimatedImageData, dispose) ORs bits into info and pushes them to the
 * observers through updateImage, which drops any observer whose imageUpdate returns false. With
 * the checkleaks property set, the constructor records a stack trace in allImgs, dispose removes
 * it, and finalize logs instances collected without dispose. After setAnimatedImageData this image
 * shares another Pixmap's surface and no longer releases it itself.
 */
package com.zalnoren.mgui.overlay.impl;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.utils.Queue;

import java.util.Hashtable;

public class Pixmap extends Image {

    GraphicsImpl bmp = null;

    /**
     * Guarded by SYNCH_OBSERVERS; created lazily by the first addObserver and set back to null by
     * dispose.
     */
    protected Queue observers;
    protected Object SYNCH_OBSERVERS = new Object();

    /**
     * Status bits, only ever ORed in; 0x80 (128) marks the image as disposed.
     */
    protected int info;

    protected int width = 0;
    protected int height = 0;
   
    /**
     * Filled by getImageData on every surface read; setImageData fills it only when CACHED_PIXELS
     * is on and changes include 0x20, while isOpaque reads it only when CACHED_PIXELS is on.
     */
    protected int[] cachedPixels = null;
    /**
     * True once setAnimatedImageData has pointed bmp at another image's surface; dispose then
     * skips the native release and the SURFACE_COUNT decrement.
     */
    protected boolean isCloned = false;
    boolean disposed = false;

    static boolean         DEBUG = Boolean.getBoolean("mgui.sdl.image.debug");
    static boolean   CHECK_LEAKS = Boolean.getBoolean("mgui.sdl.image.checkleaks");  
    static boolean  DEBUG_LEAKS = Boolean.getBoolean("mgui.sdl.image.dumpleaks");
    static boolean  AUTO_OPAUQE = Boolean.getBoolean("mgui.sdl.image.autoopaque");
    static boolean CACHED_PIXELS = Boolean.getBoolean("mgui.sdl.image.cachedpix");
    
    /**
     * Exists only with leak checking on; maps each live image to its creation stack trace, so
     * every use first checks it for null.
     */
    static Hashtable allImgs = CHECK_LEAKS ? new Hashtable() : null;

    public Pixmap(GraphicsImpl bmp, int width, int height) {
        this.bmp = bmp;
        this.width = width;
        this.height = height;
        this.hints = 0;

        bmp.setClip(0, 0, width, height);
        bmp.isDisplay = false;

        // Incremented per surface taken over here and decremented when dispose or
        // setAnimatedImageData releases it.
        GraphicsImpl.SURFACE_COUNT++;
        
        if (allImgs != null) {
            allImgs.put(this, Recycler.getStackTrace());
            PGUIUtilities.log(4, "[+] Img created " + toString()
                    + ((DEBUG_LEAKS)? "\n created from " + Recycler.getStackTrace() : "")
                    + " / Total=" + GraphicsImpl.SURFACE_COUNT);
        }
    }

    /**
     * Only reports, never frees: an entry still in allImgs for an undisposed image means dispose
     * was never called.
     */
    public void finalize() {
        if (allImgs == null || disposed) {
            return;
        }

        String trc = (String) allImgs.get(this);
        if (trc != null) {
            PGUIUtilities.log(1, "\n\n\n!!! SDL Image leaked " + toString()
                    + "\n created from:\n " + trc + "\n\n\n");
        }
    }

    /**
     * Order: drop the cache, release the surface under IMG_SYNCH then the surface lock, zero the
     * size, set 0x80 and notify, and only then clear the queue so observers still receive the 128
     * update. If the environment is no longer valid the method returns early with disposed still
     * false and bmp still set, so a later call runs again.
     */
    public void dispose() {
        if (disposed) return;
        
        if (allImgs != null) {
            allImgs.remove(this);
            PGUIUtilities.log(4, "[-] Img disposed " + toString()
                    + ((DEBUG_LEAKS)? "\n Created  from: " + Recycler.getStackTrace() : "")
                    + ((DEBUG_LEAKS)? "\n Disposed from: " + Recycler.getStackTrace() : "")
                    + " / Total=" + (GraphicsImpl.SURFACE_COUNT - 1));
        }
        
        disposeCache();

        if (this.bmp != null) {
            if (!isCloned) {
                synchronized (EnvImpl.IMG_SYNCH) {
                    synchronized (bmp.getLock()) {
                        if (!EnvImpl.isValid()) {
                            if (Env.DEBUG) PGUIUtilities.log(4, "[Pixmap][dispose] Aborted! Desktop is disposing.", new Throwable());
                            return;
                        }

                        bmp.nativeDispose();
                        bmp.dispose();

                        // Hint bit 1 clear returns the surface to the recycle pool; with bit 1 set
                        // it is not recycled. The same bit governs the observer queue below.
                        if ((getHints() & 1) != 1) {
                            Graphics.recycle(bmp);
                        }//no-end-if

                        GraphicsImpl.SURFACE_COUNT--;
                    }
                }
            }//end-if
            this.bmp = null;
        }//end-if

        height = 0;
        width = 0;
        info |= 0x80;
        updateImage(128);

        synchronized (SYNCH_OBSERVERS) {
            if (observers != null) {
                observers.clear();

                if ((getHints() & 1) != 1) {
                    Recycler.recycle(observers);
                }//no-end-if

                observers = null;
            }//end-if
        }//end-sync
        disposed = true;
    }//method-end

    public boolean isDisposed() {
        return disposed;
    }

    public void disposeCache() {
        cachedPixels = null;
    }

    /**
     * The field is set first so it holds the new hints even when there is no surface.
     */
    public void setHints(int hints) {
        this.hints = hints;

        if (bmp != null) {
            synchronized (bmp.getLock()) {
                bmp.setImageHints(hints);
                this.hints = hints;
            }
        }//end-if
    }

    void forceHints(int hints) {
        this.hints = hints;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Reports 32 whenever there is no surface, including after dispose.
     */
    public int getBPP() {
        return (bmp != null && bmp.is8bit) ? 8 : 32;
    }

    public Graphics getGraphics() {
        return (bmp != null)? bmp.create() : null;
    }

    /**
     * Creates the target through Env (cast to Pixmap) and copies the hints onto it. Bit 2, which
     * isOpaque treats as fully opaque, is set on this image while drawing, then restored only if
     * it was clear before: hints 0 draw with 2 and return to 0, while hints 2 stay 2.
     */
    public Image getScaledInstance(int scaledWidth, int scaledHeight, int hints) {
        if (bmp != null) {
            Pixmap scaledImage = (Pixmap) Env.getShared().createImage(scaledWidth, scaledHeight);

            if (scaledImage != null) {
                int imgHints = getHints();
                scaledImage.setHints(imgHints);
                setHints(imgHints | 2);
                scaledImage.bmp.drawImage(this, 0, 0, scaledWidth, scaledHeight);

                if ((imgHints & 2) == 0) {
                    setHints(imgHints);
                }//end-if            
            }//end-if

            return scaledImage;
        }//end-if

        return null;
    }

    /**
     * With CACHED_PIXELS a held array is returned without touching the surface; otherwise the
     * surface is read under its lock and the result is stored in cachedPixels, even when caching
     * is off, and the same array is returned.
     */
    public int[] getImageData() {
        if (bmp == null) {
            return null;
        }//end-if

        if (CACHED_PIXELS) {
            if (cachedPixels != null) {
                return cachedPixels;
            }
        }
       
        synchronized (bmp.getLock()) {
            cachedPixels = bmp.getImageData();
        }
        
        return cachedPixels;
    }

    /**
     * Any non-zero alpha counts as opaque. With caching on, a missing cache reports opaque, and
     * the index is y * width + x, so for width 10 the point (3, 2) reads element 23. No bounds are
     * checked.
     */
    public boolean isOpaque(int x, int y) {
        if ((hints & 2) != 0) {//optimization for non-alpha images
            return true;
        }
        
        if (bmp != null) {
            if (CACHED_PIXELS) {
                if (cachedPixels == null) return true;
                return (cachedPixels[y * width + x] & 0xFF000000) != 0;
            }
            
            boolean isOpaque = false;
            synchronized (bmp.getLock()) {
                isOpaque = (bmp.getARGBPixel(x, y) & 0xFF000000) != 0;
            }
            return isOpaque;
        }   

        return true;
    }
    
    public void setImageData(int[] imgData, int changes) {

        // A 4x3 image needs at least 12 entries; longer arrays pass. A null array skips the write
        // but still updates info and notifies.
        if (imgData != null && imgData.length < width * height) {
            throw new IllegalArgumentException("Image data length is: " + imgData.length + ", but should be: " + width * height);
        }//end-if

        if (imgData != null && bmp != null) {
           boolean isOpaque = true;
           
           // Only updates that carry 0x20 refresh the cache and the auto-opaque hint.
           if ((changes & 0x20) != 0) {
               if (CACHED_PIXELS) {
                   if (cachedPixels == null || cachedPixels.length < width * height) {
                       cachedPixels = new int[width*height];
                   }   
                   System.arraycopy(imgData, 0, cachedPixels, 0, width*height);
               }//end-if
               
              
               if (AUTO_OPAUQE) {
                   for (int i = 0; i < imgData.length; i++) {
                       final int pixel = imgData[i];
                       // Tests whether the top byte is not 0xFF; the scan runs over the whole
                       // array, even past width * height, and the first pixel with less than full
                       // alpha clears bit 2.
                       if ((byte)(pixel >> 24) != -1) {
                           isOpaque = false;
                           break;
                       }
                   }//end-for
  
                   if (isOpaque) {
                       if (DEBUG) PGUIUtilities.log(4, ">> OPTIMIZING IMG: " + this);
                       setHints(this.getHints() | 2);
                   } else {
                       setHints(this.getHints() & ~2);
                   }
               }//end-if
           }//end-if
           
           synchronized (bmp.getLock()) {
               // Passes the hints as possibly just changed by the auto-opaque step.
               bmp.setImageData(imgData, hints);
            }
        }//end-if do nothing
        
        // Reached even when nothing was written, so observers are told of changes in every case.
        info |= changes;
        updateImage(changes);        
    }//method-end

    /**
     * A disposed image sends the observer a single 128 update and does not store it. Duplicate
     * observers are ignored. A new one gets observerStateChanged(true), then imageUpdate with all
     * accumulated info; both callbacks run outside the lock.
     */
    public void addObserver(ImageObserver observer) {

        if (disposed) {
            info |= 0x80;
            if (observer != null) {
                observer.imageUpdate(this, 128, 0, 0, width, height);
            }
            return;
        }

        if (observer != null) {
            boolean newObserver = false;

            synchronized (SYNCH_OBSERVERS) {
                if (observers == null || !observers.contains(observer)) {
                    observers = (observers == null) ? Queue.getNewQueue() : observers;
                    observers.append(observer, true);
                    newObserver = true;
                }//end-if
            }//end-sync

            if (newObserver) {
                observer.observerStateChanged(this, true);
                observer.imageUpdate(this, info, 0, 0, width, height);
            }//end-if
        }//end-if
    }

    /**
     * observerStateChanged(false) is sent only when the observer was actually in the queue.
     */
    public void removeObserver(ImageObserver observer) {
        if (observer != null) {
            boolean removed = false;
            synchronized (SYNCH_OBSERVERS) {
                removed = observers != null && observers.remove(observer);
            }//end-sync

            if (removed) {
                observer.observerStateChanged(this, false);
            }//end-if
        }//end-if
    }

    public int getStatus() {
        return info;
    }

    /**
     * Snapshots the queue under the lock and calls observers outside it, so callbacks can add or
     * remove observers without deadlock. An observer returning false is removed and told so; a
     * failure in that notice is logged only in DEBUG mode. Positions and size are passed as zeros
     * here.
     */
    private void updateImage(int imgChanges) {
        Object elementsArray[] = null;
        synchronized (SYNCH_OBSERVERS) {
            if (observers != null) {
                elementsArray = observers.getElements();
            }//end-if
        }//end-sync

        if (elementsArray != null) {
            int i = 0;
            for (; i < elementsArray.length; i++) {
                Object element = elementsArray[i];

                if (element != null) {

                    ImageObserver iObserver = (ImageObserver) element;

                    if (!iObserver.imageUpdate(this, imgChanges, 0, 0, 0, 0)) {
                        //Obtain the LOCK to remove the observer
                        //from the OBSERVERS Queue, if it still exists
                        synchronized (SYNCH_OBSERVERS) {
                            if (observers != null) {
                                try {
                                    observers.remove(iObserver);

                                } catch (Throwable t) {
                                    //intentionally left blank
                                }//end-try
                            }//no-end-if
                        }//end-sync

                        try {
                            //Notify the Observer that it was removed
                            iObserver.observerStateChanged(this, false);

                        } catch (Throwable thr) {
                            if (DEBUG) PGUIUtilities.log(1, "", thr);
                        }//end-try

                    }
                }//end-if
            }//end-for
        }//end-if
    }//end-method

    /**
     * Sources that are not Pixmaps are ignored. The first call releases this image's own surface,
     * always recycling it regardless of hint bit 1; later calls only repoint bmp and copy the
     * source's current size.
     */
    public void setAnimatedImageData(Image source, int imgState) {

        if (!(source instanceof Pixmap)) {
            return;
        }//end-if

        if (!isCloned) {
            disposeCache();

            if (bmp != null) {
                synchronized (bmp.getLock()) {
                    bmp.nativeDispose();
                    bmp.dispose();
                    Graphics.recycle(bmp);
                    GraphicsImpl.SURFACE_COUNT--;
                }
                bmp = null;
            }
            height = 0;
            width = 0;
        }

        isCloned = true;

        Pixmap animatedImage = (Pixmap) source;
        bmp = animatedImage.bmp;

        width = animatedImage.width;
        height = animatedImage.height;

        info |= imgState;
        updateImage(imgState);
    }  

    public String toString() {
        // PTR shows the low 32 bits of HDC in uppercase hexadecimal.
        return "Pixmap(" + ((disposed)? "Disposed! ": "") + "w=" + width + ",h=" + height + ",PTR=0x" + ((bmp == null)? null : Long.toHexString(bmp.HDC & 0xFFFFFFFFL).toUpperCase())
                   + ((cachedPixels == null)? "" :  ",CPIX=" + (cachedPixels.length * 4) + " bytes") + ((isCloned)? "-AnimationHolder" : "")
                   + ')';
    }

    public int getAlpha() {
        // Reads bmp once so a concurrent dispose that sets it to null cannot strike between the
        // check and the call; no surface gives 255.
        GraphicsImpl localBmp = bmp;
        if (localBmp != null) {
            synchronized (localBmp.getLock()) {
                return localBmp.getAlpha();
            }
        }
        return 255;
    }

    public void setAlpha(int alpha) {
        GraphicsImpl localBmp = bmp;
        if (localBmp != null) {
            synchronized (localBmp.getLock()) {
                localBmp.setAlpha(alpha);
            }
        }
    }

    /**
     * Returns 0 when there is no surface or the image is disposed.
     */
    public int getNativeDataPtr() {
        return (bmp == null || disposed) ? 0 : bmp.getNativeDataPointer((int) bmp.hBMP);
    }

    public String dump() {
        // The creation trace is available only while leak checking is on and the image is not
        // disposed.
        String trc = (allImgs != null)? (String) allImgs.get(this) : null;
        return toString() + ((trc != null)? trc : "");
    }
}//class-end
