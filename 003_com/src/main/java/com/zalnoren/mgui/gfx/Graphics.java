package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;
import com.zalnoren.mgui.Recycler;

/**
 * Graphics interface is used as graphics context for more abstract element paintings.
 * Class realization contains device dependent destination (surface, buffer or image)
 * and some optional buffers, which define some additional graphics attributes.
 *
 * @see LFObject
 * @see java.awt.Graphics
 */
public abstract class Graphics extends LFObject {
    /**
     * Creates new <code>Graphics</code> instance which is a copy of the current
     * graphic but linked to this object.
     * When this graphics is disposed created instance shouldn't be used.
     *
     * @return creates new <code>Graphics</code> instance which is a copy of the current graphic
     */
    public abstract Graphics create();

    /**
     * Creates a new graphics instance that is analog of calling
     * <br/><code>Graphics g2d = g.create();</code>
     * <br/><code>g2d.translate(x, y);</code>
     * <br/><code>g2d.clipRect(0, 0, w, h);</code>
     *
     * @param r Rectangle used to describe the intersection between graphics clip and the rectangle
     *
     * @return new graphics instance with translate point and clip bounds set
     *
     * @see #create()
     */
    public Graphics create(Rectangle r) {

        // A null rectangle throws NullPointerException before any graphics is created.
        return create(r.x, r.y, r.width, r.height);
    }

    /**
     * Creates a new graphics instance that is analog of calling
     * <br/><code>Graphics g2d = g.create();</code>
     * <br/><code>g2d.translate(x, y);</code>
     * <br/><code>g2d.clipRect(0, 0, w, h);</code>
     *
     * @param x - the X coordinate of the specified rectangle
     * @param y - the Y coordinate of the specified rectangle
     * @param w - the width of the specified rectangle
     * @param h - the height of the specified rectangle
     *
     * @return new graphics instance with translate point and clip bounds set
     *
     * @see #create(Rectangle)
     */
    public Graphics create(int x, int y, int w, int h) {
        // A null result from create() is passed on to the caller.
        Graphics graphic = this.create();
        if (graphic == null) {
            return null;
        }
        // Translating first makes the clip at (0, 0) cover (x, y, w, h) of the original
        // coordinates, intersected with the clip the copy starts with.
        graphic.translate(x, y);
        graphic.clipRect(0, 0, w, h);
        return graphic;
    }

    /**
     * Returns the bpp of this graphics, which is used as a surface.
     *
     * @return the bpp of this graphics, which is used as a surface
     */
    public abstract int getBPP();

    /**
     * Disposes any data which is created in this graphics and cannot be cached and used again by the system.
     */
    public abstract void dispose();

    /**
     * Translates the origin of the graphics context to the point <code>(x, y)</code> in the current coordinate system.
     * Modifies the origin of subsequent graphics operations such as <code>drawString()</code>.
     * All coordinates used in subsequent <code>drawString()</code> calls will be relative to the new origin.
     *
     * @param dx the new translated <code>x</code> point
     * @param dy the new translated <code>y</code> point
     */
    public abstract void translate(int dx, int dy);

    /**
     * Returns the translation point of this graphics context. Translation would define the top left graphics origin.
     *
     * @return the translation point of this graphics context
     */
    public abstract Point getTranslation();

    /**
     * Intersects the current clip with the specified rectangle. The resulting clipping area is the intersection of the
     * current clipping area and the specified rectangle. This method can only be used to make the current clip smaller.
     * To set the current clip larger, use any of the setClip methods. Rendering operations have no effect outside of
     * the clipping area.
     *
     * @param x - the X coordinate of the rectangle to intersect the clip with
     * @param y - the Y coordinate of the rectangle to intersect the clip with
     * @param w - the width of the rectangle to intersect the clip with
     * @param h - the height of the rectangle to intersect the clip with
     */
    public abstract void clipRect(int x, int y, int w, int h);

    /**
     * Sets the current clip to the rectangle specified by the given coordinates. Rendering operations have no effect
     * outside of the clipping area.
     *
     * @param x - the X coordinate of the new clip rectangle
     * @param y - the Y coordinate of the new clip rectangle
     * @param w - the width of the new clip rectangle
     * @param h - the height of the new clip rectangle
     *
     * @see #clipRect(int,int,int,int)
     * @see #setClip(Rectangle)
     * @see #getClipBounds()
     * @see #getClipBounds(Rectangle)
     */
    public abstract void setClip(int x, int y, int w, int h);

    /**
     * Determines the clipping region to be a rectangle. Performs the same action as
     * <code>setClip(int, int, int, int)</code>.
     *
     * @param r the clip region bounding rectangle
     *
     * @see #setClip(int,int,int,int)
     */
    public void setClip(Rectangle r) {
        // A null rectangle leaves the clip unchanged.
        if (r != null) {
            setClip(r.x, r.y, r.width, r.height);
        }
    }

    /**
     * Returns the bounding rectangle of the current clipping area. The coordinates in the rectangle are relative to the
     * coordinate system origin of this graphics context.
     *
     * @return the rectangle that represents the largest area that can be drawn on without being clipped.
     *
     * @see #clipRect(int,int,int,int)
     * @see #getClipBounds(Rectangle)
     * @see #setClip(int,int,int,int)
     */
    public abstract Rectangle getClipBounds();

    /**
     * Returns the bounding rectangle of the current clipping area.
     * The coordinates in the rectangle are relative to the coordinate system origin of this graphics context.
     * <p/>
     * The rectangle argument is recycled and filled to become the return value to minimise object allocations.
     *
     * @param r the rectangle to use to store and return the result
     *
     * @return the <code>r</code> <code>Rectangle</code> with set bounding rectangle of the current clipping area
     *
     * @see #clipRect(int,int,int,int)
     * @see #getClipBounds()
     * @see #setClip(int,int,int,int)
     */
    public abstract Rectangle getClipBounds(Rectangle r);

    /**
     * Paints the clipped path with width and height, it's left upper corner specified with <code>(x, y)</code>.
     * The <code>x</code> and <code>y</code> coordinates are relative to this graphics context's origin.
     * The rectangle is filled using the graphics context's current color.
     *
     * @param x - the first coordinate of the rectangle to be filled
     * @param y - the second coordinate of the rectangle to be filled
     * @param w - the width of the rectangle to be filled
     * @param h - the height of the rectangle to be filled
     */
    public abstract void clearRect(int x, int y, int w, int h);

    /**
     * Draws a line, using the current color, between the points <code>(x<sub>1</sub>, y<sub>1</sub>)</code> and
     * <code>(x<sub>2</sub>, y<sub>2</sub>)</code> in this graphics context's coordinate system.
     *
     * @param x1 - the first point's <code>x</code> coordinate
     * @param y1 - the first point's <code>y</code> coordinate
     * @param x2 - the second point's <code>x</code> coordinate
     * @param y2 - the second point's <code>y</code> coordinate
     */
    public abstract void drawLine(int x1, int y1, int x2, int y2);

    /**
     * Draws a rectangle specified by the coordinates of the upper left corner <code>(x, y)</code>, it's width and
     * height using the current color of the graphics context.
     *
     * @param x - the first coordinate of the rectangle to be drawn
     * @param y - the second coordinate of the rectangle to be drawn
     * @param w - the width of the rectangle to be drawn
     * @param h - the height of the rectangle to be drawn
     */
    public void drawRect(int x, int y, int w, int h) {
        // The outline covers exactly w by h pixels, so the far sides sit at x + w - 1 and y + h -
        // 1; e.g. x 0 and w 4 draw columns 0 to 3.
        drawLine(x, y, x + w - 1, y);
        drawLine(x, y, x, y + h - 1);
        drawLine(x + w - 1, y + h - 1, x, y + h - 1);
        drawLine(x + w - 1, y, x + w - 1, y + h - 1);
    }

    /**
     * Paints the clipped path with width and height, it's left upper corner specified with <code>(x, y)</code>.
     * The <code>x</code> and <code>y</code> coordinates are relative to this graphics context's origin.
     * The rectangle is filled using the graphics context's current color.
     *
     * @param x - the first coordinate of the rectangle to be filled
     * @param y - the second coordinate of the rectangle to be filled
     * @param w - the width of the rectangle to be filled
     * @param h - the height of the rectangle to be filled
     */
    public abstract void fillRect(int x, int y, int w, int h);

    /**
     * Draws the outline of an oval. The result is a circle or an ellipse that fits within the rectangle specified by
     * the <code>x</code>, <code>y</code>, <code>w</code>, and <code>h</code> arguments.
     *
     * @param x - the first coordinate of the rectangle to be filled
     * @param y - the second coordinate of the rectangle to be filled
     * @param w - the width of the rectangle to be filled
     * @param h - the height of the rectangle to be filled
     */
    public abstract void drawOval(int x, int y, int w, int h);

    /**
     * Fills an oval bounded by the specified rectangle with the current color.
     *
     * @param x - the first coordinate of the rectangle to be filled
     * @param y - the second coordinate of the rectangle to be filled
     * @param w - the width of the rectangle to be filled
     * @param h - the height of the rectangle to be filled
     */
    public abstract void fillOval(int x, int y, int w, int h);

    /**
     * Draws an arc with <code>(x, y)</code> - points of the upper left corner of its rectangle, <code>w</code> - width
     * of the rectangle, <code>h</code> - height of the rectangle. <code>startAngle</code> is first of the the arc,
     * <code>arcAngle</code> - length of the arc. The angles are specified relative to the non-transformed space. Angles
     * are measured in degrees where zero degrees point to the right, with positive angles in the counterclockwise direction.
     * The total angular extents of the arc is equal to <code>startAngle</code> plus <code>arcAngle</code>.
     * Graphics colour is used to paint the arc that is specified with start angle and size of the angle defines it.
     *
     * @param x          the <code>x</code> coordinate of the upper-left corner of the arc to be drawn
     * @param y          the <code>y</code> coordinate of the upper-left corner of the arc to be drawn
     * @param w          the width of the arc to be drawn
     * @param h          the height of the arc to be drawn
     * @param startAngle the beginning angle.
     * @param arcAngle   the angular extent of the arc, relative to the start angle.
     */
    public abstract void drawArc(int x, int y, int w, int h, int startAngle, int arcAngle);

    /**
     * Fills an arc and the sector arc with <code>(x, y)</code> - points of the upper left corner of its rectangle,
     * <code>w</code> - rectangle width, <code>h</code> - rectangle height. <code>startAngle</code> is first of the
     * the arc, <code>arcAngle</code> - length of the arc. The angles are specified relative to the non-transformed
     * space. Angles are measured in degrees where zero degrees point to the right, with positive angles in the counter
     * clockwise direction. The total angular extents of the arc is equal to <code>startAngle</code> plus
     * <code>arcAngle</code>.
     *
     * @param x          the <code>x</code> coordinate of the upper-left corner of the arc to be drawn
     * @param y          the <code>y</code> coordinate of the upper-left corner of the arc to be drawn
     * @param w          the width of the arc to be drawn
     * @param h          the height of the arc to be drawn
     * @param startAngle the beginning angle.
     * @param arcAngle   the angular extent of the arc, relative to the start angle.
     */
    public abstract void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle);

    /**
     * Draws a sequence of connected lines defined by arrays of <code>x</code> and <code>y</code> coordinates. Each pair
     * of (<code>x</code>, <code>y</code>) coordinates defines a point. Starts, drawing at the first point
     * <code>(x<sub>1</sub>, y<sub>1</sub>)</code>, followed by the second point <code>(x<sub>2</sub>, y<sub>2</sub>)</code>,
     * and so on. The figure is not closed if the first point differs from the last point. The figure will be closed if
     * the last point is the same as the first point.
     *
     * @param xPoints an array of <code>x</code> points
     * @param yPoints an array of <code>y</code> points
     * @param nPoints the total number of points
     */
    public abstract void drawPolyline(int[] xPoints, int[] yPoints, int nPoints);

    /**
     * Draws a closed polygon defined by arrays of <code>x</code> and <code>y</code> coordinates. Each pair of
     * <code>(x, y)</code> coordinates defines a point. Starts, drawing at the first point
     * <code>(x<sub>1</sub>, y<sub>1</sub>)</code>, followed by the second point <code>(x<sub>2</sub>, y<sub>2</sub>)</code>,
     * and so on. It ends at the first point to complete the closed polygon.
     *
     * @param xPoints an array of <code>x</code> points
     * @param yPoints an array of <code>y</code> points
     * @param nPoints the total number of points
     */
    public abstract void drawPolygon(int[] xPoints, int[] yPoints, int nPoints);

    /**
     * Fills a closed polygon defined by arrays of <code>x</code> and <code>y</code> coordinates. Each pair of
     * <code>(x, y)</code> coordinates defines a point. Starts, drawing at the first point
     * <code>(x<sub>1</sub>, y<sub>1</sub>)</code>, followed by the second point <code>(x<sub>2</sub>, y<sub>2</sub>)</code>,
     * and so on. It ends at the first point to complete the closed polygon.
     *
     * @param xPoints an array of <code>x</code> points
     * @param yPoints an array of <code>y</code> points
     * @param nPoints the total number of points
     */
    public abstract void fillPolygon(int[] xPoints, int[] yPoints, int nPoints);

    /**
     * Draws the text given by the specified string, using the current font and color. The baseline of the first
     * character is at position <code>(x, y)</code> in this graphics context's coordinate system.
     *
     * @param str a string to be drawn
     * @param x   the <code>x</code> coordinate
     * @param y   the <code>y</code> coordinate
     */
    public abstract void drawString(String str, int x, int y);

    /**
     * Draws the text of the specified character array, using the current font and color. The baseline of the first
     * character is at position <code>(x, y)</code> in this graphics context's coordinate system.
     *
     * @param data   the array of characters to be drawn
     * @param offset the initial offset of the subarray
     * @param length the length of the subarray
     * @param x      the <code>x</code> coordinate
     * @param y      the <code>y</code> coordinate
     */
    public abstract void drawChars(char[] data, int offset, int length, int x, int y);

    /**
     * Gets this graphics context's current color.
     *
     * @return this graphics context's current color
     */
    public abstract Color getColor();

    /**
     * Sets this graphics context's current color.
     *
     * @param color the new color
     */
    public abstract void setColor(Color color);

    /**
     * Gets this graphics context's current font.
     *
     * @return this graphics context's current font
     */
    public abstract Font getFont();

    /**
     * Sets this graphics context's font to the specified font. All subsequent text operations using this graphics
     * context use this font.
     *
     * @param font the font
     */
    public abstract void setFont(Font font);

    /**
     * Draws as much of the specified image as is currently available. The image is drawn with its recent location
     * assuming top left at <code>(x, y)</code>. The image is drawn scaled from top-left corner at <code>(x, y)</code>.
     *
     * @param img the specified image to be drawn
     * @param x   the <code>x</code> coordinate
     * @param y   the <code>y</code> coordinate
     *
     * @see com.zalnoren.mgui.gfx.Image
     */
    public abstract void drawImage(Image img, int x, int y);

    /**
     * Draws as much of the specified image as is currently available, with the given background color.
     * The image is drawn with its top-left corner at <code>(x, y)</code> in this graphics context's coordinate space. 
     *
     * @param img     the specified image to be drawn
     * @param x       the <code>x</code> coordinate
     * @param y       the <code>y</code> coordinate
     * @param bgcolor the background color
     *
     * @see com.zalnoren.mgui.gfx.Image
     */
    public abstract void drawImage(Image img, int x, int y, Color bgcolor);

    /**
     * Draws as much of the scaled specified image as is currently available. The image is drawn with its recent location
     * assuming top left at <code>(x, y)</code>. The image is drawn scaled from top-left corner at <code>(x, y)</code>.
     *
     * @param img the specified image to be drawn
     * @param x   the <code>x</code> coordinate
     * @param y   the <code>y</code> coordinate
     * @param w   the specified rectangle width
     * @param h   the specified rectangle height
     *
     * @see com.zalnoren.mgui.gfx.Image
     */
    public abstract void drawImage(Image img, int x, int y, int w, int h);

    /**
     * Draws as much of the specified image as has already been scaled to fit inside the specified rectangle.
     * The image is drawn inside the specified rectangle of this graphics context's coordinate space, and is scaled if
     * necessary.
     * The image is drawn with its top-left corner at <code>(x, y)</code> in this graphics context's coordinate space. 
     *
     * @param img     the specified image to be drawn
     * @param x       the <code>x</code> coordinate
     * @param y       the <code>y</code> coordinate
     * @param w       the specified rectangle width
     * @param h       the specified rectangle height
     * @param bgcolor the background color
     *
     * @see com.zalnoren.mgui.gfx.Graphics
     * @see com.zalnoren.mgui.gfx.Image
     */
    public abstract void drawImage(Image img, int x, int y, int w, int h, Color bgcolor);

    /**
     * Copies an area of this graphics context's screen by the specified region by moving delta horizontally
     * and delta vertically. The source and destination areas may overlap.
     *
     * @param x  the <code>x</code> coordinate of the source region
     * @param y  the <code>y</code> coordinate of the source region
     * @param w  the width of the source region
     * @param h  the height of the source region
     * @param dx the horizontal distance to copy the pixels
     * @param dy the vertical distance to copy the pixels
     */
    public abstract void copyArea(int x, int y, int w, int h, int dx, int dy);

    //Advanced methods
    /**
     * Draws round rect on the graphics with x, y, width, height of the rect,
     * and arcwidth, archeight for rounded corners as defined in java.awt.Graphics.
     *
     * @param x          the <code>x</code> coordinate of the upper-left corner of the rect to be drawn
     * @param y          the <code>y</code> coordinate of the upper-left corner of the rect to be drawn
     * @param w          the width of the rect to be drawn
     * @param h          the height of the rect to be drawn
     * @param arcWidth   the horizontal diameter of the arc at the four corners.
     * @param arcHeight   the vertical diameter of the arc at the four corners.
     */
    public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        // Arc sizes are clamped to the rectangle; if either is then below 3, a plain rectangle is
        // drawn instead.
        if (arcWidth > w) {
            arcWidth = w;
        }
        if (arcHeight > h) {
            arcHeight = h;
        }
        if (arcWidth < 3 || arcHeight < 3) {
            drawRect(x, y, w, h);
            return;
        }
        // Half the arc size, rounded down, e.g. arcWidth 7 gives 3. centerX1 to centerX2 and
        // centerY1 to centerY2 bound the straight parts of the sides.
        int arcW2 = arcWidth >> 1;
        int arcH2 = arcHeight >> 1;
        int centerY1 = y + arcH2;
        int centerY2 = y + h - arcH2;
        int centerX1 = x + arcW2;
        int centerX2 = x + w - arcW2;

        // E.g. x 0, w 20 and arcWidth 6 give straight top and bottom runs from 3 to 17.
        drawLine(centerX1, y, centerX2, y);
        drawLine(x, centerY1, x, centerY2);
        drawLine(centerX1, y+h, centerX2, y+h);
        drawLine(x+w, centerY1, x+w, centerY2);

        // One quarter arc per corner, with angles counterclockwise from the right: 0 top-right, 90
        // top-left, 180 bottom-left, 270 bottom-right.
        drawArc(centerX2 - arcW2, y, arcWidth, arcHeight, 0, 90);
        drawArc(x, y, arcWidth, arcHeight, 90, 90);
        drawArc(x, centerY2 - arcH2, arcWidth, arcHeight, 180, 90);
        drawArc(centerX2 - arcW2, centerY2 - arcH2, arcWidth, arcHeight, 270, 90);
    }

    /**
     * Fill a round rect on the graphics with x, y, width, height of the rect,
     * and arcwidth, archeight for rounded corners as defined in java.awt.Graphics.
     *
     * @param x          the <code>x</code> coordinate of the upper-left corner of the rect to be filled
     * @param y          the <code>y</code> coordinate of the upper-left corner of the rect to be filled
     * @param w          the width of the rect to be filled
     * @param h          the height of the rect to be filled
     * @param arcWidth   the horizontal diameter of the arc at the four corners.
     * @param arcHeight   the vertical diameter of the arc at the four corners.
     */
    public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight) {
        // Same clamping and fallback as drawRoundRect, using fillRect.
        if (arcWidth > w) {
            arcWidth = w;
        }
        if (arcHeight > h) {
            arcHeight = h;
        }
        if (arcWidth < 3 || arcHeight < 3) {
            fillRect(x, y, w, h);
            return;
        }
        int arcW2 = arcWidth >> 1;
        int arcH2 = arcHeight >> 1;
        int centerY1 = y + arcH2;
        int centerY2 = y + h - arcH2;
        int centerX1 = x + arcW2;
        int centerX2 = x + w - arcW2;

        // The four quarter arcs fill the corners; the three rectangles below fill the rest.
        fillArc(centerX2 - arcW2, y, arcWidth, arcHeight, 0, 90);
        fillArc(x, y, arcWidth, arcHeight, 90, 90);
        fillArc(x, centerY2 - arcH2, arcWidth, arcHeight, 180, 90);
        fillArc(centerX2 - arcW2, centerY2 - arcH2, arcWidth, arcHeight, 270, 90);

        // Top band between the corners, full-width middle band, bottom band. E.g. (0, 0, 20, 10)
        // with arcs 6 by 4 gives (3, 0, 14, 2), (0, 2, 20, 6) and (3, 8, 14, 2).
        fillRect(centerX1, y, centerX2 - centerX1, arcH2);
        fillRect(x, centerY1, w, centerY2 - centerY1);
        fillRect(centerX1, centerY2, centerX2 - centerX1, arcH2);
    }

    /**
     * Returns the alpha value for the graphics.
     *
     * @return the alpha value for this graphics
     */
    public abstract int getAlpha();

    /**
     * Sets the alpha value for this graphics.
     *
     * @param alpha the alpha value
     */
    public abstract void setAlpha(int alpha);

    public abstract void initCycle();

    public abstract void recycle();
    
    /**
     * Recycles the graphics.
     * 
     * @param g - the graphics to recycle
     */
    public static void recycle(Graphics g) {
        // Only delegates to the Recycler; the instance method recycle() is a separate abstract
        // operation.
        Recycler.recycle(g);
    }
}
