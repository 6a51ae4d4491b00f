/*
 * Paints a resizable frame from up to ten part images: four corners in even slots 0, 2, 4 and 6,
 * four sides in slots 1, 3, 5 and 7, a fill image in slot 8 stretched over the inner area, and an
 * image in slot 9 centered in the whole area. The constructor copies the parts and calls
 * updateInfo, which derives insets and presence flags once. Each paint call first runs
 * updateBounds, which lays the parts out in the shared bounds array for the given rectangle. paint
 * then draws every non-empty slot, stretching or tiling each side by its flag, and isOpaque reads
 * those same bounds. dispose releases the parts, bounds and insets, so no other method may be used
 * afterwards.
 */
package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;

/**
 * Composite image implementation.
 * Able to handle eight part images and images with stretchable or tiled
 * sides and one for stretched image and one for centered image.
 *
 * @see CompositeImage
 */
 public class CompositeImageImplOld extends CompositeImage {
    protected boolean borderNeeded = false;

    protected boolean backgroundNeeded = false;

    protected boolean componentOpaque = false;

    /**
     * Length of the array passed to the constructor, which can exceed the ten slots actually
     * copied; zero when the array is null or empty.
     */
    protected int imageCount = 0;

    protected int width = 0;

    protected int height = 0;

    /**
     * Border thicknesses derived by updateInfo: top and bottom come only from the side images 1
     * and 5, while left and right fall back to corner widths 0 and 2 when side images 7 and 3 are
     * absent.
     */
    protected Insets insets;

    /**
     * Fixed ten slots indexed by part position; absent parts stay null and every layout and paint
     * step checks for that.
     */
    protected Image[] images = new Image[10];

    /**
     * Reused layout rectangles, one per image slot, rewritten by each updateBounds call so that
     * painting allocates no rectangles.
     */
    protected Rectangle[] bounds;

    /**
     * Stored and returned but not applied by paint.
     */
    protected int alpha = 255;

    /**
     * True when the top row has height, either from the top side image or, failing that, from the
     * taller of the two top corners.
     */
    protected boolean hasTop;

    protected boolean hasLeft;

    protected boolean hasBottom;

    protected boolean hasRight;

    /**
     * Set when slot 8 holds an image; updateBounds and paint test the slot directly instead.
     */
    protected boolean hasStretched;

    protected boolean hasCentered;

    /**
     * When true the side image is scaled to its full slot; when false it is tiled and clipped to
     * the matching inset.
     */
    protected boolean topStretch;

    protected boolean leftStretch;

    protected boolean bottomStretch;

    protected boolean rightStretch;

    /**
     * Guards dispose so a second call releases nothing twice.
     */
    private boolean disposed;

    /**
     * Class constructor for eight part images with fixed borders.
     *
     * @param images specified images array
     * @param border if this image need a border
     * @param background if this image need a background
     * @param opaque if this image is opaque
     * @param width image width
     * @param height image height
     */
    public CompositeImageImplOld(Image[] images, boolean border, boolean background, boolean opaque, int width, int height) {
        // Passes fixed stretch flags: top and bottom sides are tiled, left and right sides are
        // stretched.
        this(images, border, background, opaque, false, true, false, true, width, height);
    }

    /**
     * Class constructor for eight part images with stretchable borders.
     *
     * @param images specified images array
     * @param border if this image need a border
     * @param background if this image need a background
     * @param opaque if this image is opaque
     * @param stretchedTopSide if the top side image is stretchable
     * @param stretchedLeftSide if the left side image is stretchable
     * @param stretchedBottomSide if the bottom side image is stretchable
     * @param stretchedRightSide if the right side image is stretchable
     * @param width image width
     * @param height image height
     */
    public CompositeImageImplOld(Image[] images, boolean border, boolean background, boolean opaque,
            boolean stretchedTopSide, boolean stretchedLeftSide, boolean stretchedBottomSide, boolean stretchedRightSide,
            int width, int height) {
        this.borderNeeded = border;
        this.backgroundNeeded = background;
        this.componentOpaque = opaque;
        this.topStretch = stretchedTopSide;
        this.leftStretch = stretchedLeftSide;
        this.bottomStretch = stretchedBottomSide;
        this.rightStretch = stretchedRightSide;
        this.width = width;
        this.height = height;
        if (images != null && images.length > 0) {
            this.imageCount = images.length;
            // Copies at most ten entries, so extra parts are dropped; with a null or empty array
            // every slot stays null and the image paints nothing.
            System.arraycopy(images, 0, this.images, 0, images.length > 10 ? 10 : images.length);
        }
        // Bounds are allocated before updateInfo because each later paint assumes all ten
        // rectangles exist.
        this.bounds = new Rectangle[10];
        for (int i = 0; i < 10; i++) {
            this.bounds[i] = Rectangle.getRectangle(0, 0, 0, 0);
        }
        // Must run after the copy above, since the flags and insets are computed from the slots.
        updateInfo();
        disposed = false;
    }

    /**
     * Updates the image info.
     */
    protected void updateInfo() {
        // If the top side is missing the row height falls back to the taller corner; for example
        // corners of heights 6 and 8 give topHeight 8, so hasTop is true even though insets.top
        // stays 0.
        int topHeight = (this.images[1] != null) ? this.images[1].getHeight() : getMax2(this.images[0] != null ? this.images[0].getHeight() : 0, this.images[2] != null ? this.images[2].getHeight() : 0);
        int leftWidth = (this.images[7] != null) ? this.images[7].getWidth() : getMax2(this.images[0] != null ? this.images[0].getWidth() : 0, this.images[6] != null ? this.images[6].getWidth() : 0);
        int bottomHeight = (this.images[5] != null) ? this.images[5].getHeight() : getMax2(this.images[4] != null ? this.images[4].getHeight() : 0, this.images[6] != null ? this.images[6].getHeight() : 0);
        int rightWidth = (this.images[3] != null) ? this.images[3].getWidth() : getMax2(this.images[2] != null ? this.images[2].getWidth() : 0, this.images[4] != null ? this.images[4].getWidth() : 0);
        this.hasTop = topHeight > 0;
        this.hasLeft = leftWidth > 0;
        this.hasBottom = bottomHeight > 0;
        this.hasRight = rightWidth > 0;
        this.hasStretched = this.images[8] != null;
        this.hasCentered = this.images[9] != null;
        // Insets are ordered top, left, bottom, right; a frame with side images 1 and 5 of height
        // 6 and side images 3 and 7 of width 4 gives insets 6, 4, 6, 4.
        this.insets = Insets.getInsets(this.images[1] != null ? this.images[1].getHeight() : 0, this.images[7] != null ? this.images[7].getWidth() : (this.images[0] != null ? this.images[0].getWidth() : 0), this.images[5] != null ? this.images[5].getHeight() : 0, this.images[3] != null ? this.images[3].getWidth() : (this.images[2] != null ? this.images[2].getWidth() : 0));
    }

    /**
     * Ties return b, which is equal to a, so the result is the same either way.
     */
    private final int getMax2(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Updates the images bounds to determine where to paint the images.
     *
     * @param comp the component
     * @param x the x coordinate of the component
     * @param y the y coordinate of the component
     * @param w the width of the component
     * @param h the height of the component
     */
    protected void updateBounds(PComponent comp, int x, int y, int w, int h) {
        // Only widths are zeroed, which is enough for the isEmpty checks in paint to skip any slot
        // this call does not lay out again.
        for (int i = 0; i < 10; i++) {
            this.bounds[i].width = 0;
        }
        // Inner area between the insets; when the component is smaller than its borders this is
        // zero or negative and the fill, side and center slots are left empty.
        int img_h = h - this.insets.top - this.insets.bottom;
        int img_w = w - this.insets.left - this.insets.right;
        int width0 = this.images[0] != null ? this.images[0].getWidth() : 0;
        int width2 = this.images[2] != null ? this.images[2].getWidth() : 0;
        int width3 = this.images[3] != null ? this.images[3].getWidth() : 0;
        int width4 = this.images[4] != null ? this.images[4].getWidth() : 0;
        int width6 = this.images[6] != null ? this.images[6].getWidth() : 0;
        int width7 = this.images[7] != null ? this.images[7].getWidth() : 0;
        int height0 = this.images[0] != null ? this.images[0].getHeight() : 0;
        int height1 = this.images[1] != null ? this.images[1].getHeight() : 0;
        int height2 = this.images[2] != null ? this.images[2].getHeight() : 0;
        int height4 = this.images[4] != null ? this.images[4].getHeight() : 0;
        int height5 = this.images[5] != null ? this.images[5].getHeight() : 0;
        int height6 = this.images[6] != null ? this.images[6].getHeight() : 0;
        if ((this.images[8] != null) && (img_h > 0) && (img_w > 0)) {
            // With w 100, h 40, side widths 4 and heights 6, the fill covers x + 4, y + 6, width
            // 92 and height 28.
            this.bounds[8].setBounds(x + width7,
                    y + height1,
                    w - width7 - width3,
                    h - height1 - height5);
        }
        if (this.hasTop) {
            Image imageL = this.images[0];
            Image imageU = this.images[1];
            Image imageR = this.images[2];
            int lx = x;
            // A corner is laid out only when the left inset is positive; lx then moves past the
            // corner so the top side begins where the corner ends.
            if (imageL != null && this.insets.left > 0) {
                this.bounds[0].setBounds(lx,
                        y,
                        width0,
                        height0);
                lx += width0;
            }
            if (imageR != null && this.insets.right > 0) {
                // Anchored from the right edge, so a corner of width 4 in a width of 100 starts at
                // x + 96.
                this.bounds[2].setBounds(x + w - width2,
                        y,
                        width2,
                        height2);
            }
            if (imageU != null && img_w > 0) {
                // The side width is the inner width, not the gap between the corners, so corners
                // wider than the insets overlap the side.
                this.bounds[1].setBounds(lx,
                        y,
                        img_w,
                        height1);
            }
        }
        if (this.hasBottom) {
            Image imageLD = this.images[6];
            Image imageD = this.images[5];
            Image imageRD = this.images[4];
            int lx = x;
            // Bottom parts are placed upward from the bottom edge, each by its own height, so
            // parts of different heights stay aligned to y + h.
            int ly = y + h;
            if (imageLD != null && this.insets.left > 0) {
                this.bounds[6].setBounds(lx,
                        ly - height6,
                        width6,
                        height6);
                lx += width6;
            }
            if (imageRD != null && this.insets.right > 0) {
                this.bounds[4].setBounds(x + w - width4,
                        ly - height4,
                        width4,
                        height4);
            }
            if (imageD != null && img_w > 0) {
                this.bounds[5].setBounds(lx,
                        ly - height5,
                        img_w,
                        height5);
            }
        }
        if (this.hasLeft) {
            if (this.images[7] != null && img_h > 0) {
                // The left side spans between the top-left and bottom-left corners: with h 40 and
                // corner heights 6 it starts at y + 6 and is 28 tall.
                this.bounds[7].setBounds(x,
                        y + height0,
                        width7,
                        h - height0 - height6);
            }
        }
        if (this.hasRight) {
            if (this.images[3] != null && img_h > 0) {
                this.bounds[3].setBounds(x + w - width3,
                        y + height2,
                        width3,
                        h - height2 - height4);
            }
        }
        if ((this.images[9] != null) && (img_h > 0) && (img_w > 0)) {
            // The centered slot covers the whole component, so centering uses the outer size while
            // paint clips the result to the inner area.
            this.bounds[9].setBounds(x,
                    y,
                    w,
                    h);
        }
    }

    public void paint(Graphics g, PComponent comp, int x, int y, int w, int h) {
        // The clip from before the call is kept here and restored at the end.
        Rectangle prevClip = g.getClipBounds();
        g.clipRect(x, y, w, h);
        // Captured after intersecting with the component so each tiled side can widen the clip
        // back to it, because clipRect can only shrink the clip.
        Rectangle newClip = g.getClipBounds();
        // Must precede every draw below, since the draws read only the bounds array.
        updateBounds(comp, x, y, w, h);
        // fill
        if (!this.bounds[8].isEmpty()) {
            g.drawImage(this.images[8], this.bounds[8].x, this.bounds[8].y, this.bounds[8].width, this.bounds[8].height);
        }
        // draw top
        if (this.hasTop) {
            if (!this.bounds[0].isEmpty()) {
                g.drawImage(this.images[0], this.bounds[0].x, this.bounds[0].y, this.bounds[0].width, this.bounds[0].height);
            }
            if (!this.bounds[2].isEmpty()) {
                g.drawImage(this.images[2], this.bounds[2].x, this.bounds[2].y, this.bounds[2].width, this.bounds[2].height);
            }
            if (!this.bounds[1].isEmpty()) {
                if (this.topStretch) {
                    g.drawImage(this.images[1], this.bounds[1].x, this.bounds[1].y, this.bounds[1].width, this.bounds[1].height);
                } else {
                    // The clip height is the top inset rather than the slot height, keeping the
                    // last row of tiles inside the border.
                    g.clipRect(this.bounds[1].x, this.bounds[1].y, this.bounds[1].width, this.insets.top);
                    PGUIUtilities.drawTiledImage(g, null, this.images[1], this.bounds[1].x, this.bounds[1].y, this.bounds[1].width, this.bounds[1].height);
                    g.setClip(newClip);
                }
            }
        }
        // draw bottom
        if (this.hasBottom) {
            if (!this.bounds[6].isEmpty()) {
                g.drawImage(this.images[6], this.bounds[6].x, this.bounds[6].y, this.bounds[6].width, this.bounds[6].height);
            }
            if (!this.bounds[4].isEmpty()) {
                g.drawImage(this.images[4], this.bounds[4].x, this.bounds[4].y, this.bounds[4].width, this.bounds[4].height);
            }
            if (!this.bounds[5].isEmpty()) {
                if (this.bottomStretch) {
                    g.drawImage(this.images[5], this.bounds[5].x, this.bounds[5].y, this.bounds[5].width, this.bounds[5].height);
                } else {
                    g.clipRect(this.bounds[5].x, this.bounds[5].y, this.bounds[5].width, this.insets.bottom);
                    PGUIUtilities.drawTiledImage(g, null, this.images[5], this.bounds[5].x, this.bounds[5].y, this.bounds[5].width, this.bounds[5].height);
                    g.setClip(newClip);
                }
            }
        }
        // draw left
        if (!this.bounds[7].isEmpty()) {
            if (this.leftStretch) {
                g.drawImage(this.images[7], this.bounds[7].x, this.bounds[7].y, this.bounds[7].width, this.bounds[7].height);
            } else {
                // For vertical sides the clip width is the inset, the counterpart of the top and
                // bottom clips.
                g.clipRect(this.bounds[7].x, this.bounds[7].y, this.insets.left, this.bounds[7].height);
                PGUIUtilities.drawTiledImage(g, null, this.images[7], this.bounds[7].x, this.bounds[7].y, this.bounds[7].width, this.bounds[7].height);
                g.setClip(newClip);
            }
        }
        // draw right
        if (!this.bounds[3].isEmpty()) {
            if (this.rightStretch) {
                g.drawImage(this.images[3], this.bounds[3].x, this.bounds[3].y, this.bounds[3].width, this.bounds[3].height);
            } else {
                g.clipRect(this.bounds[3].x, this.bounds[3].y, this.insets.right, this.bounds[3].height);
                PGUIUtilities.drawTiledImage(g, null, this.images[3], this.bounds[3].x, this.bounds[3].y, this.bounds[3].width, this.bounds[3].height);
                g.setClip(newClip);
            }
        }
        // draw center
        if (!this.bounds[9].isEmpty()) {
            // Intersected with the inner area and not restored afterwards, because the clip is
            // reset to the saved one right after.
            g.clipRect(x + this.insets.left, y + this.insets.top, w - this.insets.left - this.insets.right, h - this.insets.top - this.insets.bottom);
            PGUIUtilities.drawCenteredImage(g, null, this.images[9], this.bounds[9].x, this.bounds[9].y, this.bounds[9].width, this.bounds[9].height);
        }
        // restore clip
        g.setClip(prevClip);
        // Both rectangles came from getClipBounds and are handed to the recycler once the clip is
        // restored.
        Recycler.recycle(prevClip);
        Recycler.recycle(newClip);
    }

    /**
     * {@inheritDoc}
     */
    public int getImageCount() {
        return this.imageCount;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isBorderNeeded(PComponent comp) {
        return this.borderNeeded;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isBackgroundNeeded(PComponent comp) {
        return this.backgroundNeeded;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isComponentOpaque(PComponent comp) {
        return this.componentOpaque;
    }

    /**
     * {@inheritDoc}
     */
    public int getWidth() {
        return this.width;
    }

    /**
     * {@inheritDoc}
     */
    public int getHeight() {
        return this.height;
    }

    /**
     * {@inheritDoc}
     */
    public Insets getImageInsets(PComponent comp) {
        // Returns a new Insets built from the cached values, so callers cannot change the insets
        // used for layout.
        return Insets.getInsets(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
    }

    /**
     * {@inheritDoc}
     */
    public Insets getImageInsets(PComponent comp, Insets dst) {
        // A null dst gets a fresh Insets; otherwise dst is overwritten and returned, which avoids
        // an allocation.
        if (dst == null) {
            dst = Insets.getInsets(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
        } else {
            dst.setInsets(this.insets.top, this.insets.left, this.insets.bottom, this.insets.right);
        }
        return dst;
    }

    // Image interface
    public int[] getImageData() {
        // A composite has no single pixel buffer, so the pixel, observer and status methods of
        // Image return empty results or do nothing.
        return null;
    }

    public void setImageData(int[] data, int w) {
        // do nothing
    }

    public void addObserver(ImageObserver observer) {
        // do nothing
    }

    public void removeObserver(ImageObserver observer) {
        // do nothing
    }

    public Image getScaledInstance(int width, int height, int hints) {
        // Scaling is done by painting at the requested size, so the same instance is returned.
        return this; // not available for composite images
    }

    public int getStatus() {
        return 0;
    }

    public boolean isOpaque(int x, int y) {
        boolean opaque = false;
        boolean found = false;
        // only the corner images are checked
        for (int i = 0; i < 7; i += 2) {
            if (this.bounds[i].contains(x, y)) {
                opaque = (opaque || this.images[i].isOpaque(x - this.bounds[i].x, y - this.bounds[i].y));
                found = true;
            }
        }
        // Points outside every corner count as opaque, whatever the sides, fill or center hold
        // there.
        if (!found) {
            opaque = true;
        }
        return opaque;
    }

    public int getBPP() {
        return 32;
    }

    /**
     * Returns a non composite image object that is a part of this
     * composite image with defined type.
     *
     * @param type specified type
     *
     * @return a non composite image object
     */
    public Image getImage(int type) {
        // type is a slot index from 0 to 9; any other value is out of range for the array.
        return this.images[type];
    }

    /**
     * Returns an array with all composite images parts.
     *
     * @return an array with all composite images parts
     */
    public Image[] getAllImages() {
        // Returns the internal array itself; replacing entries through it does not refresh the
        // insets or flags, which are only computed by updateInfo in the constructor.
        return this.images;
    }

    public int getAlpha() {
        return this.alpha;
    }

    public void setAlpha(int value) {
        this.alpha = value;
    }

    // LFObject interface
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        // Each part image is disposed here, so parts shared with other objects become unusable
        // too.
        Image[] images = this.images;
        if (images != null) {
            for (int i = 0; i < images.length; i++) {
                Image image = images[i];
                if (image != null) {
                    image.dispose();
                }
            }
            this.images = null;
        }
        Rectangle[] bounds = this.bounds;
        if (bounds != null) {
            for (int i = 0; i < bounds.length; i++) {
                if (bounds[i] != null) {
                    Recycler.recycle(bounds[i]);
                    bounds[i] = null;
                }
            }
            // After this, paint, isOpaque and the part getters would read null arrays, so they
            // must not be called on a disposed instance.
            this.bounds = null;
        }
        if (insets != null) {
            Recycler.recycle(insets);
            insets = null;
        }
    }

    public boolean isDisposed() {
        return disposed;
    }
}
