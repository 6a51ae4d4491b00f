package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.Env;

import java.io.InputStream;

/**
 * The <code>MediaTracker</code> class creates images and waits
 * for them to complete loading.
 *
 * @see Image
 */
public class MediaTracker implements ImageObserver {
    /**
     * One observer instance serves every wait; its single lock object is what imageUpdate signals.
     */
    protected static MediaTracker shared = new MediaTracker();
    
    protected Object notifyObject = new Object();

    /**
     * Creates an image data by the supplied stream.
     * Supplied stream is expected in format and options of this lib/device.
     *
     * @param in stream with the image data
     *
     * @return new image instance with supplied data
     */
    public static Image createImage(InputStream in) {

        // Passes null for both the MIME type and the encoding.
        return createImage(in, null, null);
    }

    /**
     * Creates an image data by the supplied stream.
     * Stream source offers additional hints which the underlaying image lib must know.
     *
     * @param in stream with the image data
     * @param mimetype - the MIME type of the provided data
     * @param encoding - the object encoding
     *
     * @return new image instance with supplied data
     */
    public static Image createImage(InputStream in, String mimetype, String encoding) {
        Image img = Env.getShared().createImage(in, mimetype, encoding);
        // Returns only once the image has completed, failed or aborted, so callers check getStatus
        // for IMAGE_ERROR or IMAGE_ABORT. A null image is returned at once.
        waitImageReady(img);
        return img;
    }

    /**
     * Creates an image object and fills it with the provided data.
     *
     * @param data the provided data
     * @param mimetype - the MIME type of the provided data
     * @param encoding - the object encoding
     *
     * @return new image instance with supplied data
     */
    public static Image createImage(byte[] data, String mimetype, String encoding) {
        Image img = Env.getShared().createImage(data, mimetype, encoding);
        waitImageReady(img);
        return img;
    }

    /**
     * Gets the image from the resource specified by the given path.
     *
     * @param path - the absolute path
     *
     * @return the loaded image
     */
    public static Image createImage(String path) {
        Image img = Env.getShared().createImage(path);
        waitImageReady(img);
        return img;
    }
    
    /**
     * Blocks until the status has IMAGE_ABORT, IMAGE_ERROR or IMAGE_COMPLETED set, with no overall
     * time limit. A null image returns at once.
     */
    static void waitImageReady(Image img) {
        if (img != null) {
            // The observer is added under the lock, and imageUpdate needs the same lock to notify,
            // so a completion signal from another thread cannot slip in between the status check
            // and the wait.
            synchronized (shared.notifyObject) {
                img.addObserver(shared);
                // wait until the image is completed, failed or aborted
                while ((img.getStatus() & (IMAGE_ABORT | IMAGE_ERROR | IMAGE_COMPLETED)) == 0) {
                    try {
                        // The 250 ms limit makes the loop recheck the status even when no
                        // notification arrives. Interrupts are swallowed and the wait goes on.
                        shared.notifyObject.wait(250);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        // Any of the three final flags wakes all waiters, and returning false then tells the image
        // that no more updates are wanted.
        boolean finished = (infoflags & (IMAGE_ABORT | IMAGE_ERROR | IMAGE_COMPLETED)) != 0;
        if (finished) {
            synchronized (notifyObject) {
                notifyObject.notifyAll();
            }
        }
        return !finished;
    }

    /**
     * {@inheritDoc}
     */
    public void observerStateChanged(Image img, boolean finished) {
    }
}
