package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public class HTMLRenderingElementImpl
    extends HTMLElementImpl
    implements HTMLRenderingElement, HTMLImageLoader, ImageObserver {

    /**
     * Read once, when the class is loaded, from the system property
     * "browser.render.paint.exceptions".
     */
    public static final boolean DUMP =
        Boolean.getBoolean("browser.render.paint.exceptions");

    private int elementLeft = 0;

    private int elementTop = 0;

    private int elementWidth = 0;

    private int elementHeight = 0;

    /**
     * The background image of the element.
     */
    protected Image backgroundImage = null;

    static boolean    BROWSER_RENDER_ELEMENTS_BOUNDS_VISIBLE;

    static Color      BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR;

    /**
     * Paint this element.
     *
     * @param g             the graphics
     * @param clip          the clip
     */
    public void paintElement(Graphics g, Rectangle clip) {
        if (!getDisplayType()) {
            return;
        }
        if (getVisibilityType()) {
            // The body element's background colour is not painted here.
            if (!(this instanceof HTMLBodyElementImpl)) {
                Color __backgroundColor = BrowserUtils.getColor(((HTMLElementImpl)this).getCSSPropertyValue(18258370));
                if (__backgroundColor != null) {
                    paintDownlineBackgroundColor(g, __backgroundColor);
                }
            }
            if (getBackgroundImage() != null) {
                // Pooled rectangles must go back to PoolManager on every path once they are used.
                // The clip is narrowed to the element's bounds for the image and then reset to the
                // caller's clip. No image is painted when the element and the clip do not overlap.
                Rectangle __clip = PoolManager.getRectangle();
                if (BrowserUtils.createIntersection(
                        elementLeft, elementTop, elementWidth, elementHeight,
                        clip, __clip)) {
                    g.setClip(__clip.x, __clip.y, __clip.width, __clip.height);
                    Rectangle r = PoolManager.getRectangle();
                    getElementBounds(r);
                    paintDownlineBackgroundImage(g, getBackgroundImage(), r);
                    PoolManager.recycleRectangle(r);
                    g.setClip(clip.x, clip.y, clip.width, clip.height);
                }
                PoolManager.recycleRectangle(__clip);
            }
        }

        if (BROWSER_RENDER_ELEMENTS_BOUNDS_VISIBLE) {
            g.setColor(BROWSER_RENDER_ELEMENTS_BOUNDS_COLOR);
            g.drawRect(getElementLeft(), getElementTop(), getElementWidth(),
                    getElementHeight());
        }

        // Each child is painted inside its own try block, so a failing child, including a node
        // that is not an HTMLRenderingElement, never stops its siblings from painting. Children
        // outside the clip are skipped, and so are positioned or floating children.
        for (Node __child = getFirstChild(); __child != null; __child = __child
                .getNextSibling()) {
            try {
                HTMLRenderingElement __element = (HTMLRenderingElement) __child;
                if (__element.isElementIntersecting(clip)) {
                    if (__element.getPositionType() == 0
                            && !__element.isFloat()) {
                        __element.paintElement(g, clip);
                    }
                }
            } catch (Exception ex) {
                // The failure is printed only when DUMP is set and the document has frame info.
                // Otherwise it is dropped silently.
                if (DUMP && getOwnerDocument() != null
                        && ((HTMLDocumentImpl) getOwnerDocument()).getFrameInfo() != null) {

                    System.out.println("cannot paint " + __child + " in container " + this + " because : " + ex.getMessage());
                    ex.printStackTrace();
                }
            }
        }
        // The border is drawn after the children so that it lies on top of them. A focused element
        // gets no border unless the focus manager paints focus.
        if (getVisibilityType() && (!isFocused() || FocusManager.getShared().isFocusPainted())) {
            drawElementBorder(g, elementLeft, elementTop, elementWidth,
                                  elementHeight);
        }
    }

    /**
     * Walks from the first child past inline containers and returns the
     * first node that is not one, or null if there is none.
     *
     * @return the first non-inline node, or null
     */
    public Node getFirstNonInlineChild() {
        Node __start = getFirstChild();
        // Descends into inline containers and steps to next siblings. When a node has neither, it
        // climbs exactly one level to the parent's next sibling. The result is null when that runs
        // out or when the end of this element's own children is reached.
        while (__start instanceof HTMLContainer && ((HTMLRenderingElement) __start).isDisplayInline()) {
            if (__start.getFirstChild() != null) {
                __start = __start.getFirstChild();
            } else if (__start.getNextSibling() != null) {
                __start = __start.getNextSibling();
            } else if (__start.getParentNode() == this) {
                __start = null;
            } else {
                Node __parent = __start.getParentNode();
                if (__parent.getNextSibling() != null) {
                    __start = __parent.getNextSibling();
                } else {
                    __start = null;
                }
            }
        }
        return __start;
    }

    public Node getLastNonInlineChild() {
        Node __start = getLastChild();
        // Mirror of getFirstNonInlineChild: this walk goes from the last child through last
        // children and previous siblings.
        while (__start instanceof HTMLContainer && ((HTMLRenderingElement) __start).isDisplayInline()) {
            if (__start.getLastChild() != null) {
                __start = __start.getLastChild();
            } else if (__start.getPreviousSibling() != null) {
                __start = __start.getPreviousSibling();
            } else if (__start.getParentNode() == this) {
                __start = null;
            } else {
                Node __parent = __start.getParentNode();
                if (__parent.getPreviousSibling() != null) {
                    __start = __parent.getPreviousSibling();
                } else {
                    __start = null;
                }
            }
        }
        return __start;
    }

    public void paintDownlineBackgroundColor(Graphics g, Color c) {
        // An inline container has no single box. Its own rectangle is filled only when
        // getPositionType() is 1. Otherwise the colour is painted as a leading padding strip, then
        // each child, then a trailing padding strip.
        if (this instanceof HTMLContainer && isDisplayInline()) {
            if (getPositionType() == 1) {
                g.setColor(c);
                g.fillRect(elementLeft, elementTop, elementWidth,
                           elementHeight);
            }
            String __padding = ((HTMLElementImpl)this).getCSSPropertyValue(19941585);
            // The property value must not be null. An empty value, or a width of zero or less,
            // paints no strip. The strip sits just left of the first non-inline content. For text,
            // it starts at the first row's left edge and is one font height tall.
            if (__padding.length() != 0) {
                int         __width = ParserTools.toPointParam(__padding, 0, 0);
                if (__width > 0) {
                    Node        __firstNonInlineChild = getFirstNonInlineChild();
                    if (__firstNonInlineChild instanceof HTMLRenderingElement) {
                        int     __left, __top, __height;

                        __top = ((HTMLRenderingElement)__firstNonInlineChild).getElementTop();
                        if (__firstNonInlineChild instanceof HTMLText) {
                            __left = ((HTMLText)__firstNonInlineChild).getFirstRowLeft();
                            __height = ((HTMLText)__firstNonInlineChild).getFontHeight();
                        } else {
                            __left = ((HTMLRenderingElement)__firstNonInlineChild).getElementLeft();
                            __height = ((HTMLRenderingElement)__firstNonInlineChild).getElementHeight();
                        }
                        g.setColor(c);
                        g.fillRect(__left - __width, __top, __width, __height);
                    }
                }
            }
            for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof HTMLRenderingElement) {
                    ((HTMLRenderingElement) n).paintDownlineBackgroundColor(g, c);
                }
            }
            String __padding2 = ((HTMLElementImpl)this).getCSSPropertyValue(20040465);
            if (__padding2.length() != 0) {
                int         __width = ParserTools.toPointParam(__padding2, 0, 0);
                if (__width > 0) {
                    Node        __lastNonInlineChild = getLastNonInlineChild();
                    if (__lastNonInlineChild instanceof HTMLRenderingElement) {
                        int     __left, __top, __height;

                        if (__lastNonInlineChild instanceof HTMLText) {
                            // The trailing strip starts one pixel past the last text row's right
                            // edge, on that row, and is one font height tall.
                            __left = ((HTMLText)__lastNonInlineChild).getLastRowRight() + 1;
                            __top = ((HTMLText)__lastNonInlineChild).getLastRowTop();
                            __height = ((HTMLText)__lastNonInlineChild).getFontHeight();
                        } else {
                            __left = ((HTMLRenderingElement)__lastNonInlineChild).getElementLeft() + ((HTMLRenderingElement)__lastNonInlineChild).getElementWidth();
                            __top = ((HTMLRenderingElement)__lastNonInlineChild).getElementTop();
                            __height = ((HTMLRenderingElement)__lastNonInlineChild).getElementHeight();
                        }
                        g.setColor(c);
                        g.fillRect(__left, __top, __width, __height);
                    }
                }
            }
            return;
        } else {
            g.setColor(c);
            g.fillRect(elementLeft, elementTop, elementWidth, elementHeight);
        }
    }

    /**
     * Returns the background image of the element.
     *
     * @return  the background image of the element
     */
    public com.zalnoren.mgui.gfx.Image getBackgroundImage() {
        return backgroundImage;
    }

    public void paintDownlineBackgroundImage(Graphics g, Image i, Rectangle bounds) {
        // Inline containers pass the image down with the same bounds, so every piece is positioned
        // against the box that was passed in and not against the piece's own box.
        if (this instanceof HTMLContainer && isDisplayInline()) {
            for (Node n = getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof HTMLRenderingElement) {
                    ((HTMLRenderingElement) n).paintDownlineBackgroundImage(g, i, bounds);
                }
            }
        } else {
            Rectangle   __clip = PoolManager.getRectangle();

            g.getClipBounds(__clip);
            drawBackgroundImage(g, i, __clip, bounds);
            PoolManager.recycleRectangle(__clip);
        }
    }

    protected void drawBackgroundImage(Graphics g, Image i,
            Rectangle clip, Rectangle bounds) {
        String __backgroundRepeat = ((HTMLElementImpl)this).getCSSPropertyValue(20355202);
        String __backgroundPosition = ((HTMLElementImpl)this).getCSSPropertyValue(13736194);

        // Any non-empty repeat value other than "repeat" is tiled according to that mode. An empty
        // value and "repeat" fall through to plain tiling at the given position.
        if (__backgroundRepeat.length() != 0 && !__backgroundRepeat.equals("repeat")) {
            Rectangle __clip0 = PoolManager.getRectangle();

            g.getClipBounds(__clip0);
            BrowserUtils.drawTiledImage(g, i, __clip0, bounds,
                    __backgroundRepeat, __backgroundPosition, ((HTMLElementImpl)this).getScaleFactor());
            PoolManager.recycleRectangle(__clip0);
        } else if (__backgroundPosition.length() != 0 && __backgroundRepeat.equals("no-repeat")) {
            BrowserUtils.drawImage(g, i, bounds, __backgroundPosition, ((HTMLElementImpl)this).getScaleFactor());
        } else {
            Rectangle __clip0 = PoolManager.getRectangle();
            g.getClipBounds(__clip0);
            BrowserUtils.drawTiledImage(g, i, __clip0, bounds,
                            __backgroundPosition, ((HTMLElementImpl)this)
                            .getScaleFactor());
            PoolManager.recycleRectangle(__clip0);
        }
    }

    private void drawHorizontalBorder(int left, int top, int i, int width,
            int x1, int y1, int x2, int y2, int x3, int y3,
            int x4, int y4, Graphics g) {
        int xFrom, xTo;

        if (y1 == y2) {
            xFrom = left;
        } else {
            // Finds where row top + i crosses the line from (x1,y1) to (x2,y2), which gives the
            // slanted corner at that end. The division truncates toward zero. For example, with
            // left = top = 0 and x1=0, y1=0, x2=3, y2=3, row i = 2 gives (2*(0-3) - 0 + 3*0) /
            // (0-3) = 2. A horizontal defining line has no crossing, so that end falls back to the
            // outer edge, which also avoids a division by zero.
            xFrom = ((top + i) * (x1 - x2) - x1 * y2 + x2 * y1) / (y1 - y2);
        }
        if (y3 == y4) {
            xTo = left + width - 1;
        } else {
            xTo = ((top + i) * (x3 - x4) - x3 * y4 + x4 * y3) / (y3 - y4);
        }
        g.drawLine(xFrom, top + i, xTo, top + i);
    }

    private void drawVerticalBorder(
            int left, int top, int i, int height,
            int x1, int y1, int x2, int y2, int x3, int y3,
            int x4, int y4, Graphics g) {
        int yFrom, yTo;

        if (x1 == x2) {
            yFrom = top;
        } else {
            // Same line intersection as the horizontal case with the axes swapped: this gives the
            // y where column left + i crosses the line (x1,y1)-(x2,y2). A vertical defining line
            // falls back to top, which also avoids dividing by zero.
            yFrom = ((left + i) * (y1 - y2) + x1 * y2 - x2 * y1) / (x1 - x2);
        }
        if (x3 == x4) {
            yTo = top + height - 1;
        } else {
            yTo = ((left + i) * (y3 - y4) + x3 * y4 - x4 * y3) / (x3 - x4);
        }
        g.drawLine(left + i, yFrom, left + i, yTo);
    }

    /**
     * depth and depthOffset set how far each end of the band slants inward to meet the adjoining
     * sides. close mirrors the slant, so the band narrows toward the opposite edge. In the
     * vertical case, height is the thickness and width is the length.
     */
    private void drawSolidBorder(
            int left, int top, int width, int height,
            boolean vertical, boolean close, int depth, int depthOffset,
            Graphics g, Color c) {
        // Tables default to white. Other elements take the colour from the CSS property looked up
        // here and fall back to black when it does not parse.
        if (this instanceof HTMLTableElementImpl) {
            if (c == null) {
                c = Color.white;
            }
        } else {
            if (c == null) {
                c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
            }
            if (c == null) {
                c = Color.black;
            }
        }
        g.setColor(c);
        if (!vertical) {
            if (!close) {
                int x1 = left;
                int y1 = top;
                int x2 = left + depth;
                if (depth > 0) {
                    x2--;
                }
                int y2 = top + height - 1;
                int x3 = left + width - 1;
                int y3 = top;
                int x4 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x4++;
                }
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    drawHorizontalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1 = left + depth;
                if (depth > 0) {
                    x1--;
                }
                int y1 = top;
                int x2 = left;
                int y2 = top + height - 1;
                int x3 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x3++;
                }
                int y3 = top;
                int x4 = left + width - 1;
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    drawHorizontalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        } else {
            if (!close) {
                int x1 = left;
                int y1 = top;
                int x2 = left + height - 1;
                int y2 = top + depth;
                if (depth > 0) {
                    y2--;
                }
                int x3 = left + height - 1;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    drawVerticalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1 = left;
                int y1 = top + depth;
                if (depth > 0) {
                    y1--;
                }
                int x2 = left + height - 1;
                int y2 = top;
                int x3 = left;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left + height - 1;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    drawVerticalBorder(left, top, i, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        }
    }

    private void drawDoubleBorder(
            int left, int top, int width, int height,
            boolean vertical, boolean close, int depth, int depthOffset,
            Graphics g, Color c) {
        if (this instanceof HTMLTableElementImpl) {
            if (c == null) {
                c = Color.white;
            }
        } else {
            if (c == null) {
                c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
            }
            if (c == null) {
                c = Color.black;
            }
        }
        g.setColor(c);
        // The thickness is split into line, gap and line of height / 3 rows each, and the height %
        // 3 leftover rows go to the lines. When close is false, the first line takes the first
        // leftover row. For height 7 this gives rows 0-2 drawn, 3-4 skipped and 5-6 drawn. For
        // height 8 it gives 3/2/3.
        int __borderWidth = height / 3;
        int __rest = height % 3;
        int __isDrawn = 0;
        int __counter = __borderWidth;
        if (!vertical) {
            if (!close) {
                if (__rest > 0) {
                    __counter++;
                    __rest--;
                }
                int x1 = left;
                int y1 = top;
                int x2 = left + depth;
                if (depth > 0) {
                    x2--;
                }
                int y2 = top + height - 1;
                int x3 = left + width - 1;
                int y3 = top;
                int x4 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x4++;
                }
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawHorizontalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            } else {
                // When close is true, a single leftover row goes to the far line instead, so
                // height 7 gives 2/2/3. Only a leftover of 2 also widens the first line. With a
                // height of 1 or 2, only row 0 is drawn.
                if (__rest == 2) {
                    __counter++;
                    __rest--;
                }
                int x1 = left + depth;
                if (depth > 0) {
                    x1--;
                }
                int y1 = top;
                int x2 = left;
                int y2 = top + height - 1;
                int x3 = left + width - depthOffset - 1;
                if (depthOffset > 0) {
                    x3++;
                }
                int y3 = top;
                int x4 = left + width - 1;
                int y4 = top + height - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawHorizontalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            }
        } else {
            if (!close) {
                if (__rest > 0) {
                    __counter++;
                    __rest--;
                }
                int x1 = left;
                int y1 = top;
                int x2 = left + height - 1;
                int y2 = top + depth;
                if (depth > 0) {
                    y2--;
                }
                int x3 = left + height - 1;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawVerticalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            } else {
                if (__rest == 2) {
                    __counter++;
                    __rest--;
                }
                int x1 = left;
                int y1 = top + depth;
                if (depth > 0) {
                    y1--;
                }
                int x2 = left + height - 1;
                int y2 = top;
                int x3 = left;
                int y3 = top + width - depthOffset - 1;
                if (depthOffset > 0) {
                    y3++;
                }
                int x4 = left + height - 1;
                int y4 = top + width - 1;
                for (int i = 0; i < height; i++) {
                    if (__isDrawn == 0) {
                        drawVerticalBorder(
                                left, top, i, width,
                                x1, y1, x2, y2, x3, y3, x4, y4, g
                                );
                    }
                    if (--__counter == 0) {
                        __counter = __borderWidth;
                        __isDrawn = (__isDrawn == 0 ? 1 : 0);
                        if (__isDrawn == 0) {
                            if (__rest > 0) {
                                __counter++;
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawDottedBorder(
            int left, int top, int length, int depth, boolean vertical,
            Graphics g, Color c) {
        if (c == null) {
            c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
        }
        if (c == null) {
            c = Color.black;
        }
        g.setColor(c);
        length = length - depth;
        if (length < 0)
            return;
        // depth must be greater than zero, since the spacing divides by it. One dot diameter is
        // removed from the length first so that the last dot ends at the far edge. delta is the
        // number of dot-plus-gap periods of 2 * depth. The remainder is spread over those periods
        // as skip pixels each, plus one more pixel on the first extra periods. For example, length
        // 50 and depth 4 give delta 5, rest 6, skip 1 and extra 1, so six dots at 0, 10, 19, 28,
        // 37 and 46, the last ending at 50.
        int delta = length / (2 * depth);
        if (delta < 1)
            return;
        int rest = length % (2 * depth);
        int skip = 0;
        int extra = 0;
        if (rest > 0 && delta > 0) {
            skip = rest / delta;
            extra = rest % delta;
        }
        int count = delta + 1;
        int pos = 0;
        if (!vertical) {
            pos = left;
        } else {
            pos = top;
        }
        for (int i = 0; i < count; i++) {
            if (!vertical) {
                g.fillOval(pos, top, depth, depth);
            } else {
                g.fillOval(left, pos , depth, depth);
            }
            pos += 2 * depth + skip;
            if (extra > 0) {
                pos++;
                extra--;
            }
        }
    }

    private void drawDashedBorder(
            int left, int top, int length, int depth, boolean vertical,
            Graphics g, Color c) {
        if (c == null) {
            c = BrowserUtils.getColor(((HTMLElementImpl) this).getCSSPropertyValue(18201026));
        }
        if (c == null) {
            c = Color.black;
        }
        g.setColor(c);
        length = length - 2 * depth;
        if (length < 0)
            return;
        // Each dash is 2 * depth long and is followed by a gap of depth, so one period is 3 *
        // depth. One dash length is reserved so that the last dash ends at the far edge. For
        // example, length 50 and depth 4 give delta 3, rest 6 and skip 2, so four dashes at 0, 14,
        // 28 and 42. Lengths shorter than one full period after the reserve draw nothing.
        int delta = length / (3 * depth);
        if (delta < 1)
            return;
        int rest = length % (3 * depth);
        int skip = 0;
        int extra = 0;
        if (rest > 0 && delta > 0) {
            skip = rest / delta;
            extra = rest % delta;
        }
        int count = delta + 1;
        int pos = 0;
        if (!vertical) {
            pos = left;
        } else {
            pos = top;
        }
        for (int i = 0; i < count; i++) {
            if (!vertical) {
                g.fillRect(pos, top, 2 * depth, depth);
            } else {
                g.fillRect(left, pos, depth, 2 * depth);
            }
            pos += 3 * depth + skip;
            if (extra > 0) {
                pos++;
                extra--;
            }
        }
    }

}
