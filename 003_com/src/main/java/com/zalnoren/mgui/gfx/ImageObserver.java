package com.zalnoren.mgui.gfx;

/**
 * The ImageObserver interface is an asynchronous update interface for
 * receiving notifications about Image information as the Image is prepared for painting.
 *
 * @see Image
 */
public interface ImageObserver {
    /**
     * This flag indicates that the width of the base image is now available
     * and can be obtained by calling {@code Image.getWidth} method.
     */
    int WIDTH = 1;

    /**
     * This flag indicates that the height of the base image is now available
     * and can be obtained by calling {@link Image#getHeight()} method.
     */
    int HEIGHT = 2;

    /**
     * This flag indicates that all of the properties for the image are now available.
     */
    int IMAGE_PROPERTIES = 4;

    /**
     * This flag indicates that more bits of the image have been
     * loaded. The bounding box of the new bits is given in the arguments of the
     * {@link ImageObserver#imageUpdate(Image, int, int, int, int, int)}
     * callback method.
     */
    int IMAGE_UPDATED = 8;

    /**
     * This flag indicates that the image's next animation frame has
     * completed loading. 
     *
     */
    int FRAME_READY = 16;

    /**
     * This flag indicates that the entire image is now loaded.
     */
    int IMAGE_COMPLETED = 32;

    /**
     * This flag indicates that an image which was being tracked
     * encountered an error. No further production will proceed.
     */
    int IMAGE_ERROR = 64;

    /**
     * This flag indicates that an image which was being tracked has been aborted before production was complete. 
     */
    int IMAGE_ABORT = 128;

    /**
     * This flag indicates that an image is animated 
     * and should be checked for frame ready status.
     */
    int IMAGE_ANIMATED = 256;

    /**
     * This method is called when more information about an image has been loaded or a
     * conversion error has been encountered and the image can no longer be
     * converted. Note that this notification is delivered only to observers
     * added with {@link Image#addObserver(ImageObserver )}.
     *
     * @param img the image
     * @param infoflags the bitwise inclusive OR of the following flags: the flags described above
     * @param x the <i>x</i> coordinate of the upper-left corner
     * @param y the <i>y</i> coordinate of the upper-left corner
     * @param w the width of the rectangle
     * @param h the height of the rectangle
     *
     * @return <code>false</code> if the complete image has been loaded
     *         and the observer has done all of the work it needed to do
     *         for this image, <code>true</code> if more updates are desired
     *
     * @see Image
     */
    boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h);

    /**
     * This method is called when the observer state for an <code>Image</code> changes.
     *
     * @param img the image
     * @param finished flag which indicates if this observer has done all work for the image.
     */
    void observerStateChanged(Image img, boolean finished);
}
