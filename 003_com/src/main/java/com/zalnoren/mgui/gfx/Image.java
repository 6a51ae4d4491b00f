package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;

/**
 * Image class represents the device dependent buffer for mobile specific UI
 * elements. The implementation of this class may vary from the specific mobile
 * device and graphics lib which is installed on it. Each implementation contain
 * buffer which has type, size, and data described data type, count and change
 * rules. In order to support more buffered data (palettes or cluts, directional
 * vectors, multiple layers data sets) the description is made with several
 * buffer references and position rules.
 *
 * @see MediaTracker
 * @see Graphics
 */
public abstract class Image extends LFObject {
    /**
     * Default scale image instance hint, which is used when no other hint is specified.
     */
    public static final int SCALE_DEFAULT = 0x00000001;

    /**
     * Fast scale image instance hint. Resulted image will be generated using fast
     * scale algorithm.
     */
    public static final int SCALE_FAST = 0x00000002;

    /**
     * Smooth scale image instance hint. Resulted image will be generated using
     * smooth scale algorithm.
     */
    public static final int SCALE_SMOOTH = 0x00000004;

    /**
     * Default image flag, which will use internal image library format and image as semi-transparent.
     * E.g. BufferedImage.TYPE_INT_ARGB.
     */
    public static final int HINT_ARGB = 0x0000;

    /**
     * Hint which marks image to be without alpha.
     * E.g. BufferedImage.TYPE_INT_RGB.
     */
    public static final int HINT_OPAQUE = 0x0002;

    /**
     * Hint which indicates the native image data format should be used.
     * It can be something like ABGR, ARGB, etc.
     */
    public static final int HINT_NATIVE_FMT = 0x0004;

    /**
     * Adds an observer to the list of observers interested in information about an image's
     * conversion.
     *
     * @param observer the image observer
     */
    public abstract void addObserver(ImageObserver observer);

    /**
     * Removes an observer from the list of observers interested in information about an image's
     * conversion.
     *
     * @param observer the image observer
     */
    public abstract void removeObserver(ImageObserver observer);

    /**
     * Returns the image data of this image.
     *
     * @return the image data of this image
     */
    public abstract int[] getImageData();

    /**
     * Sets the image data of this specific image. Implementation define what happen when
     * buffer length is not n * width * height.
     *
     * @param data the image data of this image
     * @param offset offset in the passed data buffer
     */
    public abstract void setImageData(int[] data, int offset);

    /**
     * Sets the animated image data of this specific image. The default
     * implementation does nothing.
     *
     * @param data the image data of this image
     * @param offset offset in the passed data buffer
     */
    public void setAnimatedImageData(Image data, int offset) {
        
    }

    /**
     * Returns the status of the image conversion. The status flags represents
     * conversion progress or error state. The method returns bitwise inclusive
     * OR of all states for the image.
     *
     * @return the status of the image as <code>ImageObserver</code> flags
     */
    public abstract int getStatus();

    /**
     * Disposes the data which is used in this image. After calling this method this image cannot be used again.
     */
    public abstract void dispose();

    /**
     * Returns <code>true</code> if the data used in this image is
     * disposed, <code>false</code> otherwise
     *
     * @return <code>true</code> if the data used in this image is disposed, <code>false</code> otherwise
     */
    public abstract boolean isDisposed();

    /**
     * Disposes any data used by this image which can be cached.
     * After calling this method this image can be used again but its performance can be decreased.
     */
    public abstract void disposeCache();

    /**
     * Returns the width of this image.
     *
     * @return the width of this image
     */
    public abstract int getWidth();

    /**
     * Returns the height of this image.
     *
     * @return the height of this image
     */
    public abstract int getHeight();

    /**
     * Returns <code>true</code> if the image is opaque at <code>(x, y)</code>, <code>false</code> otherwise.
     *
     * @param x the first coordinate
     * @param y the second coordinate
     * @return <code>true</code> if the pixel is opaque at <code>(x, y)</code>, <code>false</code> otherwise
     */
    public abstract boolean isOpaque(int x, int y);

    /**
     * Returns the graphics which can be used to paint in this image.
     *
     * @return the graphics which can be used to paint in this image
     */
    public abstract Graphics getGraphics();

    /**
     * Returns a scaled instance of this image. This method does not affect this image.
     *
     * @param dstWidth the width of the destination image
     * @param dstHeight the height of the destination image
     * @param hints image specific hints for producing the new image
     * @return a scaled instance of this image
     *
     */
    public abstract Image getScaledInstance(int dstWidth, int dstHeight, int hints);

    /**
     * Returns the bits per pixel this image supports.
     *
     * @return the bits per pixel this image supports
     */
    public abstract int getBPP();

    /**
     * Returns the alpha value of the image in range <code>[0;255]</code>
     * where 0 means fully transparent and 255 means fully opaque image.
     *
     * @return the alpha value of the image
     */
    public abstract int getAlpha();

    /**
     * Sets the alpha value of this image in range <code>[0;255]</code>
     * where 0 means fully transparent and 255 means fully opaque image.
     *
     * @param alpha alpha value
     */
    public abstract void setAlpha(int alpha);
    
    /**
     * Abstract with no default body, unlike setAnimatedImageData, so each concrete image has to
     * provide it.
     */
    public abstract int getNativeDataPtr();
}
