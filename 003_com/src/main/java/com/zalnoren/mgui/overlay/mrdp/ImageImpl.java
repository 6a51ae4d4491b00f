package com.zalnoren.mgui.overlay.mrdp;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.utils.Queue;
import com.zalnoren.mgui.utils.mrdp.ServerSession;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation class for {@link Image} in mRDP environment.
 * 
 */
public class ImageImpl extends Image {
    static int NEXTID = 0;
    /** A reference to shared server session. */
    ServerSession server;
    /** The image ID, taken from a running counter. */
    int id;
    int type;
    int parentImageID;
    /** List of image observers. */
    Queue observers;
    /** Synchronization lock for images observers. */
    Object SYNCH_OBSERVERS = new Object();
    /** The width of the image. */
    int width;
    /** The height of the image. */
    int height;
    /** The image status flags. */
    int info;
    /** Default value of BPP. */
    int bpp = 8;
    /** Default value for image alpha channel. */
    int alpha = 255;
    /** The disposed state of the image. */
    boolean disposed;
    /** Property indicates if any data is set on current image. */
    boolean dataOrStatusChanged;
    /** Image was cloned or not. */
    boolean isCloned;
    /** Image create type WH. */
    static final int IMAGE_WH = 0;
    /** Image create type 32BIT. */
    static final int IMAGE_32BIT = 1;
    /** Image create type 8BIT. */
    static final int IMAGE_8BIT = 2;
    /** Image 32-bit color data. */
    int[] cachedPixels;
    /** Image 8-bit transparency data. */
    byte[] cachedPixels8;
    /** Flag for trace debug information. */
    static boolean DEBUG = Boolean.getBoolean("mgui.mrdp.image.debug");
    /**
     * Optimization feature for auto set opaqe attribute for images which not contain alpha channel.
     */
    static boolean AUTO_OPAUQE = Boolean.getBoolean("mgui.mrdp.image.autoopaque");
    /** Flag for enable cached pixels functionality. */
    static boolean CACHED_PIXELS = true;
    /* For DEBUG mode. */
    static Hashtable allImgs = (DEBUG) ? new Hashtable() : null;
    /**
     * Sent state of the images to the client side.
     * 
     */
    static com.zalnoren.mgui.utils.Hashtable INDEX_IMAGE = new com.zalnoren.mgui.utils.Hashtable(100);
    
    /**
     * Creates an image with id and specified width and height.
     * 
     * @param server the server side host.
     * @param width the width of the image.
     * @param height the height of the image.
     */
    public ImageImpl(ServerSession server, int width, int height) {
        // Every client message refers to this image only by this id.
        id = nextId();
        this.width = width;
        this.height = height;
        hints = 0;
        this.server = server;
        type = IMAGE_WH;
        if (allImgs != null) {
            allImgs.put(this, Recycler.getStackTrace());
        }
        // Send failures are only logged, so the object still exists even if the client never
        // received the create message.
        try {
            sendCurrentState();
        } catch (Throwable e) {
            PGUIUtilities.log(1, "", e);
        }
    }
    /**
     * Constructs a image from given array of data with width and height specified.
     * 
     * @param server the server session for sending messages.
     * @param pixels an array of pixels in default RGB color model.
     * @param width the width of the image.
     * @param height the height of the image.
     * @param flags the transparency mode.
     */
    public ImageImpl(ServerSession server, int[] pixels, int width, int height, int flags) {
        id = nextId();
        this.width = width;
        this.height = height;
        hints = 0;
        this.server = server;
        // The caller's array is copied, and it must hold at least width*height entries.
        cachedPixels = new int[width * height];
        System.arraycopy(pixels, 0, cachedPixels, 0, width * height);
        type = IMAGE_32BIT;
        if (allImgs != null) {
            allImgs.put(this, Recycler.getStackTrace());
        }
        try {
            sendCurrentState();
        } catch (Throwable e) {
            PGUIUtilities.log(1, "", e);
        }
    }
    /**
     * Constructs a image from given 8BPP array of data with width and height specified.
     * 
     * @param server the server session for sending messages.
     * @param pixels8 an array of 8-bit pixel data.
     * @param width the width of the image.
     * @param height the height of the image.
     */
    public ImageImpl(ServerSession server, byte[] pixels8, int width, int height) {
        id = nextId();
        this.width = width;
        this.height = height;
        hints = 0;
        this.server = server;
        cachedPixels = null;
        cachedPixels8 = new byte[width * height];
        System.arraycopy(pixels8, 0, cachedPixels8, 0, width * height);
        type = IMAGE_8BIT;
        if (allImgs != null) {
            allImgs.put(this, Recycler.getStackTrace());
        }
        try {
            sendCurrentState();
        } catch (Throwable e) {
            PGUIUtilities.log(1, "", e);
        }
    }
    /**
     * Returns the next image ID.
     * 
     * @return a new image ID.
     */
    private static synchronized int nextId() {
        return ++NEXTID;
    }
    /**
     * Add mRDP image observer.
     * 
     * @param observer the observer to add.
     */
    public void addObserver(ImageObserver observer) {
        boolean added = false;
        // A disposed image does not store the observer; it gets one immediate update with 128, the
        // same bit as 0x80.
        if (disposed) {
            info |= 0x80;
            observer.imageUpdate(this, 128, 0, 0, width, height);
        } else if (observer != null) {
            synchronized (SYNCH_OBSERVERS) {
                // A duplicate observer is not appended again and gets no second state callback.
                if ((observers == null) || !observers.contains(observer)) {
                    observers = (observers == null) ? Queue.getNewQueue() : observers;
                    observers.append(observer, true);
                    added = true;
                }
            }
            // Callbacks run after the lock is released.
            if (added) {
                observer.observerStateChanged(this, true);
                // update new observer with the current state
                observer.imageUpdate(this, info, 0, 0, width, height);
            }
        }
    }
    /**
     * Removes image observer.
     * 
     * @param observer the observer to remove.
     */
    public void removeObserver(ImageObserver observer) {
        boolean removed = false;
        if (observer != null) {
            synchronized (SYNCH_OBSERVERS) {
                removed = ((observers != null) && observers.remove(observer));
            }
            if (removed) {
                observer.observerStateChanged(this, false);
            }
        }
    }
    /**
     * Returns the status of the image, using the {@link ImageObserver} flags.
     * 
     * @return the current status of the image.
     */
    public int getStatus() {
        return info;
    }
    /**
     * Returns the color data of image represented as array of <code>int[]</code> values in default
     * device <code>RGB</code> color model. If no {@link #setImageData(int[], int)} image data is
     * set - the method will return null.
     * 
     * @return a image color data if specified or null otherwise.
     */
    public int[] getImageData() {
        return cachedPixels;
    }
    /**
     * Sets the specified image as image data for this. The dimensions and data of the source image
     * are taken over. The state of the image will be set with the specified flags.
     * 
     * @param image the image which data to set.
     * @param flags the image state flags.
     */
    public void setAnimatedImageData(Image image, int flags) {
        if (!(image instanceof ImageImpl)) {
            return;
        }
        // Only the first call drops this image's own data and client cache; after that the arrays
        // belong to a parent image and are only re-pointed.
        if (!isCloned) {
            disposeCache();
            cachedPixels = null;
            cachedPixels8 = null;
            // remove the last refs
            height = 0;
            width = 0;
        }
        isCloned = true;
        ImageImpl impl = (ImageImpl) image;
        this.parentImageID = impl.id;
        this.width = impl.width;
        this.height = impl.height;
        // The parent's pixel arrays are shared, not copied, so later changes to them show here
        // too.
        this.cachedPixels = impl.cachedPixels;
        this.cachedPixels8 = impl.cachedPixels8;
        this.bpp = impl.bpp;
        this.alpha = impl.alpha;
        try {
            // The client links this id to the source image's id instead of receiving the pixels
            // again.
            server.sendImageSetAnimatedImageData(true, id, impl.id, flags);
        } catch (Throwable e) {
            PGUIUtilities.log(1, e.getMessage(), e);
        }
        info |= flags;
        updateImage(flags);
    }
    /**
     * Sets a array of <code>int</code> color pixels in current color model as image color data for
     * this. The state of the image will be set with the specified flags.
     * 
     * @param pixels the image color data.
     * @param flags the image state flags.
     */
    public void setImageData(int[] pixels, int flags) {
        // Null pixels are allowed and clear the data; a longer array is accepted, but only its
        // first width*height entries are copied.
        if ((pixels != null) && (pixels.length < (width * height))) {
            throw new IllegalArgumentException();
        }
        dataOrStatusChanged = true;
        if ((pixels != null) && !disposed) {
            boolean opaque = true;
            // setting image data for loading action
            if ((flags & 0x20) != 0) {
                // The existing buffer is reused when it is already large enough.
                if ((cachedPixels == null) || (cachedPixels.length < (width * height))) {
                    cachedPixels = new int[width * height];
                }
                System.arraycopy(pixels, 0, cachedPixels, 0, width * height);
                try {
                    server.sendImageSetImageData(true, id, flags, cachedPixels);
                } catch (Throwable e) {
                    PGUIUtilities.log(1, e.getMessage(), e);
                }
                if (AUTO_OPAUQE) {
                    // The scan covers the whole input array, including entries past width*height.
                    // Example: 0xFF00FF00 gives alpha byte -1 and counts as opaque, while
                    // 0x80FFFFFF gives -128 and clears opaque.
                    for (int index = 0; index < pixels.length; index++) {
                        if ((byte) (pixels[index] >> 24) != -1) {
                            opaque = false;
                            break;
                        }
                    }
                    if (opaque) {
                        if (DEBUG) {
                            PGUIUtilities.log(4, ">> OPTIMIZING IMG: " + this);
                        }
                        this.setHints(this.getHints() | 2);
                    }
                }
            }
        } else { // nullify the image data
            try {
                server.sendImageSetImageData(true, id, flags, null);
            } catch (Throwable e) {
                PGUIUtilities.log(1, e.getMessage(), e);
            }
        }
        info |= flags;
        updateImage(flags);
    }
    /**
     * Update the state of the image.
     * 
     * @param flags the image status flags to update
     */
    private void updateImage(int flags) {
        Object[] elements = null;
        Object element = null;
        ImageObserver observer = null;
        // Callbacks run outside the lock, so observer code can add or remove observers without
        // blocking on SYNCH_OBSERVERS.
        synchronized (SYNCH_OBSERVERS) {
            if (observers != null) {
                elements = observers.getElements();
            }
        }
        if (elements != null) {
            for (int index = 0; index < elements.length; index++) {
                element = elements[index];
                if (element != null) {
                    observer = (ImageObserver) element;
                    // An observer that returns false is removed and then told through
                    // observerStateChanged; null entries are skipped.
                    if (!observer.imageUpdate(this, flags, 0, 0, 0, 0)) {
                        // remove the observer if imageUpdate returns false
                        synchronized (SYNCH_OBSERVERS) {
                            if (observers != null) {
                                try {
                                    observers.remove(observer);
                                } catch (Throwable thr) {
                                    // ignore
                                }
                            }
                        }
                        try {
                            observer.observerStateChanged(this, false);
                        } catch (Throwable thr) {
                            if (DEBUG) {
                                PGUIUtilities.log(1, "", thr);
                            }
                        }
                    }
                }
            }
        }
    }
    /**
     * An image could not be changed and could not receive image data after disposing. The
     * {@link ImageObserver}s are notified and released on dispose.
     */
    public void dispose() {
        // A second dispose is a no-op, so the client gets only one dispose message.
        if (disposed) {
            return;
        }
        // Dropping the sent mark means a repeated clearStates cannot cause a resend for this
        // image.
        INDEX_IMAGE.remove(this);
        if (allImgs != null) {
            allImgs.remove(this);
        }
        disposeCache();
        // remove the last refs
        cachedPixels = null;
        cachedPixels8 = null;
        height = 0;
        width = 0;
        info |= 0x80;
        // Observers are notified with 128, the same bit as 0x80, before the list is cleared, so
        // each gets one final update.
        updateImage(128);
        synchronized (SYNCH_OBSERVERS) {
            if (observers != null) {
                observers.clear(); // removes all hard image observers, unable to receive notification from disposed image
                // The queue is handed to the Recycler only when hint bit 1 is clear.
                if ((getHints() & 1) != 1) {
                    Recycler.recycle(observers);
                }
                observers = null;
            }
        }
        disposed = true;
        try {
            server.sendImageDispose(true, id);
        } catch (Throwable e) {
            PGUIUtilities.log(1, e.getMessage(), e);
        }
    }
    /**
     * Returns the disposed state of the image.
     * 
     * @return true if image was disposed, false otherwise.
     */
    public boolean isDisposed() {
        return disposed;
    }
    /**
     * Remove cached already sent image data to the client side.
     */
    public void disposeCache() {
        try {
            server.sendImageDisposeCache(true, id);
        } catch (Throwable e) {
            PGUIUtilities.log(1, e.getMessage(), e);
        }
    }
    /**
     * Gets the width of the image.
     * 
     * @return the width of the image.
     */
    public int getWidth() {
        return width;
    }
    /**
     * Gets the height of the image.
     * 
     * @return the height of the image.
     */
    public int getHeight() {
        return height;
    }
    /**
     * Check if the pixel in the image with coordinates x and y is opaque or not.
     * 
     * @param x the x coordinate to check.
     * @param y the y coordinate to check.
     * @return true if pixel is opaque, false otherwise.
     */
    public boolean isOpaque(int x, int y) {
        // The ternary binds loosest, so the 32-bit path is taken only when hint bit 2 is clear and
        // cachedPixels exists; otherwise cachedPixels8 decides, and without it every pixel counts
        // as opaque. Coordinates are not range-checked:
        // with width 10, point (3,2) reads index 23.
        return ((hints & 2) == 0) && (cachedPixels != null) ? (cachedPixels[y * width + x] & 0xff000000) != 0
                : (cachedPixels8 == null) || (cachedPixels8[y * width + x] != 0);
    }
    /**
     * Returns a new mRDP graphics context for this image to draw on it.
     * 
     * @return a new graphics context.
     */
    public Graphics getGraphics() {
        return new GraphicsImpl(server, this);
    }
    /**
     * Creates a scaled version of this image. A new Image object is returned representing
     * <code>width x height</code> pixels of image.
     * 
     * @param width the width of the image to be scaled.
     * @param height the height if the image to be scaled.
     * @param hints possible scale quality like scale fast, scale smooth or other.
     * @return a new image which contains the scaled version of the source image.
     */
    public Image getScaledInstance(int width, int height, int hints) {
        ImageImpl target = (ImageImpl) Env.getShared().createImage(width, height);
        if (target != null) {
            int tmpHints = this.getHints();
            // The target takes the source hints before bit 2 is added.
            target.setHints(tmpHints);
            // Hint bit 2 is set on the source only while drawing it into the target, and is
            // restored only if it was clear before.
            this.setHints(tmpHints | 2);
            Graphics grs = target.getGraphics();
            grs.drawImage(this, 0, 0, width, height);
            grs.dispose();
            if ((tmpHints & 2) == 0) {
                this.setHints(tmpHints);
            }
        } else {
            return null;
        }
        try {
            // always return new scaled image
            server.sendImageSetScaledInstance(true, id, target.id, width, height, hints);
        } catch (Throwable e) {
            PGUIUtilities.log(1, e.getMessage(), e);
            throw new RuntimeException("Must close connection!");
        }
        return target;
    }
    /**
     * Returns the color depth of the image.
     * 
     * @return the color depth of the image.
     */
    public int getBPP() {
        return bpp;
    }
    /**
     * Returns the current alpha mask for all pixels in the image.
     * 
     * @return current alpha mask of the image.
     */
    public int getAlpha() {
        return alpha;
    }
    /**
     * Sets the alpha mask for all pixels in the image. The function operates with 8 bit alpha value
     * for the whole image where zero means transparent and 255 means fully opaque.
     * 
     * @param value the alpha mask value to set.
     */
    public void setAlpha(int value) {
        if (this.alpha != value) {
            this.alpha = value;
            try {
                // A value is sent only when it changes, and only its low 8 bits go out: 255 goes
                // out as byte -1, and 300 as 44.
                server.sendImageSetAlpha(true, id, (byte) value);
            } catch (Throwable e) {
                PGUIUtilities.log(1, e.getMessage(), e);
            }
        }
    }
    /**
     * Returns the native pointer to the image data.
     * 
     * @return 0, native image data is not supported by MRDP Image.
     */
    public int getNativeDataPtr() {
        return 0;
    }
    /**
     * Sets image hint flags as value.
     * 
     * @param hints the image hints to set.
     * @see ImageHint
     */
    public void setHints(int hints) {
        this.hints = hints;
        try {
            server.sendImageSetHints(true, id, hints);
        } catch (Throwable e) {
            PGUIUtilities.log(1, e.getMessage(), e);
        }
    }
    /**
     * Check if current image info is sent onto the client side or not.
     * @return true or false respectively
     */
    protected boolean isSent() {
        // Identity comparison works because only Boolean.TRUE and Boolean.FALSE are ever stored in
        // INDEX_IMAGE.
        return INDEX_IMAGE.get(this) == Boolean.TRUE; 
    }
    /**
     * Send all saved image data onto the client side filtered by the this image
     * ID.
     * @throws IOException when image send is not successful
     */
    protected void sendCurrentState() throws IOException {
        // The image is marked sent before any message goes out, so a failure part way through is
        // not retried until clearStates resets the mark.
        if (isSent()) {
            return;
        }
        INDEX_IMAGE.put(this, Boolean.TRUE);
        // The create message goes first because later messages address the image by id.
        switch (type) {
        case IMAGE_WH:
            server.sendImageCreate(true, id, width, height);
            // pixels set since (a decoded image) go too, for a client that connects later
            if (cachedPixels != null) {
                server.sendImageSetImageData(true, id, 0x20, cachedPixels);
            }
            break;
        case IMAGE_32BIT:
            // Width is passed twice; the second value is the scanline length of the pixel array.
            server.sendImageCreateFromData(true, id, width, height, width, cachedPixels);
            break;
        case IMAGE_8BIT:
            server.sendImageCreateFromData8(true, id, width, height, cachedPixels8);
            break;
        }
        if (isCloned) {
            server.sendImageSetAnimatedImageData(true, id, parentImageID, info);
        }
        server.sendImageSetHints(true, id, hints);
        server.sendImageSetAlpha(true, id, (byte) alpha);
    }
    /**
     * Clear images cached structure.
     */
    protected static void clearStates() {
        // Entries are set to FALSE rather than removed, so each image still in the table sends its
        // full state again on its next sendCurrentState call.
        final Vector keysAsVector = INDEX_IMAGE.getKeysAsVector();
        if ((keysAsVector == null) || (keysAsVector.size() <= 0)) {
            return;
        }
        Object key = null;
        final int size = keysAsVector.size() - 1;
        for (int index = size; index >= 0; index--) {
            key = keysAsVector.elementAt(index);
            INDEX_IMAGE.put(key, Boolean.FALSE);
        }
    }
}
