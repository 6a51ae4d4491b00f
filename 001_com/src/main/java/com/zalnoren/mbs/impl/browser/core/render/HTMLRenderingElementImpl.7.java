package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;

import org.w3c.dom.Node;

/**
 * Rendering element that keeps its box geometry and a packed set of state flags, paints CSS
 * borders, hit-tests and passes selection to its subtree, and holds a background image it
 * observes.
 */
public class HTMLRenderingElementImpl extends HTMLElementImpl implements HTMLRenderingElement,
                                                                         HTMLImageLoader, ImageObserver {
	/**
	 * Read once at class load; true only when the system property is set to "true".
	 */
	public static final boolean DUMP = Boolean.getBoolean("browser.render.paint.exceptions");

	/** defines the left X coordinate of the element */
	private int elementLeft = 0;
	/** defines the top Y coordinate of the element */
	private int elementTop = 0;
	/** defines the width of the element */
	private int elementWidth = 0;
	/** defines the height of the element */
	private int elementHeight = 0;
	/**
	 * All per-element flags and small enums live in this one int. Bits 0-2 hold the float type,
	 * 3-5 the horizontal align, 6-8 the vertical align, 9 nowrap and 10 last inside. Bit 11 is
	 * updated from CSS, 12 not displayed, 13 not visible and 14-15 the position type. Bits 16 to
	 * 27 are reload, inited, in anchor, anchor visited, created by us, layouted, focused, begin at
	 * current row, in table, destroyed, named anchor and pseudo after inited. A new flag needs a
	 * bit above 27 so it overlaps none of these.
	 */
	private int iFlags = 0;
	protected Image backgroundImage = null;

    /**
     * Draws the left, right, top and bottom borders of the element inside the given rectangle.
     *
     * @param gr graphics to draw on
     * @param coordX left X coordinate of the rectangle
     * @param coordY top Y coordinate of the rectangle
     * @param width width of the rectangle
     * @param height height of the rectangle
     */
    public void drawElementBorder(Graphics gr, int coordX, int coordY, int width, int height) {
        int rightStyle, leftStyle, topStyle, bottomStyle;
        int rightWidth, leftWidth, topWidth, bottomWidth;
        int currentWidth = 0;
        Color currentColor = null;
        leftStyle = getBorderStyleAsInt(getCSSPropertyValue(4330065));
        if (isBorderVisible(leftStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this);
            // A result of -30000 falls back to a width of 4; either way the width is then scaled.
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }
        leftWidth = currentWidth;

        // Reset so a side whose style is not visible ends with width 0 and draws nothing.
        currentWidth = 0;
        rightStyle = getBorderStyleAsInt(getCSSPropertyValue(4395601));
        if (isBorderVisible(rightStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }
        rightWidth = currentWidth;

        currentWidth = 0;
        topStyle = getBorderStyleAsInt(getCSSPropertyValue(4657777));
        if (isBorderVisible(topStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }
        topWidth = currentWidth;

        currentWidth = 0;
        bottomStyle = getBorderStyleAsInt(getCSSPropertyValue(4821585));
        if (isBorderVisible(bottomStyle)) {
            currentWidth = ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this);
            if (currentWidth == -30000) {
                currentWidth = useScaleFactorOn(4);
            } else {
                currentWidth = useScaleFactorOn(currentWidth);
            }
        }

        bottomWidth = currentWidth;

        // Only styles 2 to 10 draw; any other style leaves the side blank even with a positive
        // width. Dotted and dashed get no adjoining widths; the other painters do.
        if (leftWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(17961041));
            switch (leftStyle) {
                case 2:
                    // After the width come two flags, true for a vertical edge and then true for
                    // the right or bottom edge, followed by the widths of the two adjoining edges.
                    drawSolidBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX, coordY, height, leftWidth, true, gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX, coordY, height, leftWidth, true, gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX, coordY, height, leftWidth, true, false,
                            topWidth, bottomWidth, gr, currentColor);
                    break;
            }
        }

        if (rightWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(18026577));
            switch (rightStyle) {
                case 2:
                    // The right edge starts its own width in from the far side: coordX 10, width
                    // 100 and rightWidth 3 give x 107.
                    drawSolidBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX + width - rightWidth, coordY, height, rightWidth, true,
                            true, topWidth, bottomWidth, gr, currentColor);
                    break;
            }
        }

        if (topWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(18289105));
            switch (topStyle) {
                case 2:
                    drawSolidBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX, coordY, width, topWidth, false, gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX, coordY, width, topWidth, false, gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX, coordY, width, topWidth, false, false,
                            leftWidth, rightWidth, gr, currentColor);
                    break;
            }
        }

        if (bottomWidth > 0) {
            currentColor = BrowserUtils.getColor(getCSSPropertyValue(18452561));
            switch (bottomStyle) {
                case 2:
                    // Same shift vertically: coordY 20, height 50 and bottomWidth 2 give y 68.
                    drawSolidBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 3:
                    drawDoubleBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 4:
                    drawDottedBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, gr, currentColor);
                    break;
                case 5:
                    drawDashedBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, gr, currentColor);
                    break;
                case 6:
                    drawGrooveBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 7:
                    drawRidgeBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 8:
                    drawInsetBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 9:
                    drawOutsetBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
                case 10:
                    drawTableBorder(coordX, coordY + height - bottomWidth, width, bottomWidth,
                            false, true, leftWidth, rightWidth, gr, currentColor);
                    break;
            }
        }
    }

    /**
     * does the element make float ?
     * @return true if the element makes float
     */
    public boolean isFloat() {
        int value = getFloatType();
        // Float type 0 means no float; any other value from 1 to 7 counts as floating.
        if (value == 0) {
            return false;
        }
        return true;
    }

    /**
     * Defines the way in which the element floats.
     *
     * @return float type
     */
    public int getFloatType() {
        return (iFlags & 0x07);
    }

    /**
     * Sets the float type of the element.
     * @param type float type
     */
    public void setFloatType(int type) {
        // Only the low three bits are kept, so values 0 to 7 fit; setFloatType(9) stores 1.
        type &= 0x07;
        iFlags &= ~0x07;
        iFlags |= type;
    }

    /**
     * Gets the horizontal align of the element.
     * @return the horizontal align
     */
    public int getHorAlign() {
        return (iFlags >> 3) & 0x07;
    }

    /**
     * Sets the horizontal align type.
     * @param hAlign horizontal align type
     */
    public void setHorAlign(int hAlign) {
        hAlign &= 0x07;
        // 0x38 covers bits 3-5. setHorAlign(2) clears them, then ORs in 0x10.
        iFlags &= ~0x38;
        iFlags |= (hAlign << 3);
    }

    /**
     * Gets the vertical align of the object.
     * @return the vertical align of the object.
     */
    public int getVerAlign() {
        return (iFlags >> 6) & 0x07;
    }

    /**
     * Sets the vertical align type of the element.
     * @param vAlign vertical align type
     */
    public void setVerAlign(int vAlign) {
        vAlign &= 0x07;
        // 0x1C0 covers bits 6-8.
        iFlags &= ~0x1C0;
        iFlags |= (vAlign << 6);
    }

    /**
     * Returns the state of NOWRAP in the element.
     *
     * @return true if NOWRAP is set
     */
    public boolean getNoWrap() {
        return (iFlags & 0x200) != 0;
    }

    /**
     * Sets the current value to NOWRAP for this layouting element.
     * @param noWrap flag
     */
    public void setNoWrap(boolean noWrap) {
        if (noWrap) {
            iFlags |= 0x200;
        } else {
            iFlags &= ~0x200;
        }
    }

    /**
     * Returns whether this tag is the last one added in a container's
     * inner structure.
     *
     * @return true if it is the last one added
     */
    public boolean getLastInside() {
        return (iFlags & 0x400) != 0;
    }

    /**
     * Sets the property that shows whether this element is the last one
     * added to a container.
     *
     * @param value true if it is the last one added
     */
    public void setLastInside(boolean value) {
        if (value) {
            iFlags |= 0x400;
        } else {
            iFlags &= ~0x400;
        }
    }

    public boolean getUpdatedFromCSS() {
        return (iFlags & 0x800) != 0;
    }

    public void setUpdatedFromCSS(boolean value) {
        if (value) {
            iFlags |= 0x800;
        } else {
            iFlags &= ~0x800;
        }
    }

    public boolean getDisplayType() {
        // Bit 12 is stored inverted, so the zero default of iFlags means displayed; a set bit
        // hides the element.
        return (iFlags & 0x1000) == 0;
    }

    private void setDisplayType(boolean value) {
        if (value) {
            iFlags &= ~0x1000;
        } else {
            iFlags |= 0x1000;
        }
    }

    public boolean getVisibilityType() {
        // Inverted like the display bit: zero means visible.
        return (iFlags & 0x2000) == 0;
    }

    protected void setVisibilityType(boolean value) {
        if (value) {
            iFlags &= ~0x2000;
        } else {
            iFlags |= 0x2000;
        }
    }

    public boolean isVisible() {
        boolean result = getVisibilityType() && getDisplayType();
        if (result) {
            Node p = this.getParentNode();
            // Ancestors are checked for display only, not visibility. The walk stops at the first
            // parent that is not a rendering element.
            while (p instanceof HTMLRenderingElementImpl) {
                result = result && ((HTMLRenderingElementImpl) p).getDisplayType();
                p = p.getParentNode();
            }
        }
        return result;
    }

    public int getPositionType() {
        return (iFlags >> 14) & 0x03;
    }

    public void setPositionType(int position) {
        position &= 0x03;
        // 0xC000 covers bits 14-15, so only position values 0 to 3 fit.
        iFlags &= ~0xC000;
        iFlags |= (position << 14);
    }

    public boolean isReload() {
        return (iFlags & 0x10000) != 0;
    }

    public void setReload(boolean value) {
        if (value) {
            iFlags |= 0x10000;
        } else {
            iFlags &= ~0x10000;
        }
    }

    public boolean isInited() {
        return (iFlags & 0x20000) != 0;
    }

    public void setInited(boolean value) {
        if (value) {
            iFlags |= 0x20000;
        } else {
            iFlags &= ~0x20000;
        }
    }

    public boolean isInAnchor() {
        return (iFlags & 0x40000) != 0;
    }

    public void setInAnchor(boolean value) {
        if (value) {
            iFlags |= 0x40000;
        } else {
            iFlags &= ~0x40000;
        }
    }

    public boolean isAnchorVisited() {
        return (iFlags & 0x80000) != 0;
    }

    public void setAnchorVisited(boolean value) {
        if (value) {
            iFlags |= 0x80000;
        } else {
            iFlags &= ~0x80000;
        }
    }

    public boolean isCreatedByUs() {
        return (iFlags & 0x100000) != 0;
    }

    public void setCreatedByUs(boolean value) {
        if (value) {
            iFlags |= 0x100000;
        } else {
            iFlags &= ~0x100000;
        }
    }

    public boolean isLayouted() {
        return (iFlags & 0x200000) != 0;
    }

    public void setLayouted(boolean value) {
        if (value) {
            iFlags |= 0x200000;
        } else {
            iFlags &= ~0x200000;
        }
    }

    public boolean isFocused() {
        return (iFlags & 0x400000) != 0;
    }

    /**
     * Setting marks the element and passes on doRepaint; clearing unmarks it whatever doRepaint
     * is.
     */
    public void setFocused(boolean value, boolean doRepaint) {
        if (value) {
            iFlags |= 0x400000;
            markIt(doRepaint);
        } else {
            iFlags &= ~0x400000;
            unmarkIt();
        }
    }

    public boolean getBeginAtCurrentRow() {
        return (iFlags & 0x800000) != 0;
    }

    public void setBeginAtCurrentRow(boolean value) {
        if (value) {
            iFlags |= 0x800000;
        } else {
            iFlags &= ~0x800000;
        }
    }

    public boolean isInTable() {
        return (iFlags & 0x1000000) != 0;
    }

    public void setInTable(boolean value) {
        if (value) {
            iFlags |= 0x1000000;
        } else {
            // 0xFEFFFFFF equals ~0x1000000 and clears only bit 24; the literal masks in the
            // setters below work the same way.
            iFlags &= 0xFEFFFFFF;
        }
    }

    public boolean isDestroyed() {
        return (iFlags & 0x2000000) != 0;
    }

    public void setDestroyed(boolean value) {
        if (value) {
            iFlags |= 0x2000000;
        } else {
            iFlags &= 0xFDFFFFFF;
        }
    }

    public boolean isNamedAnchor() {
        return (iFlags & 0x4000000) != 0;
    }

    public void setNamedAnchor(boolean value) {
        if (value) {
            iFlags |= 0x4000000;
        } else {
            iFlags &= 0xFBFFFFFF;
        }
    }

    /**
     * Defines whether :after pseudo element has been initialized if necessary
     */
    public boolean isPseudoAfterInited() {
        return (iFlags & 0x8000000) != 0;
    }

    /**
     * @see #isPseudoAfterInited
     */
    public void setPseudoAfterInited(boolean value) {
        if (value) {
            iFlags |= 0x8000000;
        } else {
            iFlags &= 0xF7FFFFFF;
        }
    }

    public int getZIndex() {
        String zIndex = getCSSPropertyValue(24567961);
        // An empty or non-numeric value gives 0. The lookup must not return null, since length()
        // is called on it.
        if (zIndex.length() != 0) {
            try {
                return Integer.parseInt(zIndex);
            } catch (NumberFormatException ex) {
            }
        }
        return 0;
    }


    public String toString() {
        return (super.toString() + "' "
                + "x:" + getElementLeft() + " y:" + getElementTop()
                + " w:" + getElementWidth() + " h:" + getElementHeight()
                + " position:" + getPositionType()
                + " float:" + getFloatType()
                + " visibility:" + getVisibilityType()
                + " display:" + getCSSPropertyValueOfDisplay()
                + " z:" + getZIndex()
                + " destroyed: " + isDestroyed()
        );
    }

    public void mouseRightButtonClicked(MouseEvent event) {
    }

    public boolean isElementInside(int x, int y) {
        HTMLRenderingElement rendElem = null;
        Node child = null;
        boolean result = false;
        // An inline container with children has no hit area of its own: the point counts only if
        // some child contains it. An empty one falls back to its own box.
        if (this instanceof HTMLContainer && isDisplayInline()) {

            child = getFirstChild();
            if (child != null) {
                while (child != null) {
                    if (child instanceof HTMLRenderingElement) {
                        rendElem = (HTMLRenderingElement) child;
                        if (rendElem.isElementInside(x, y)) {
                            result = true;
                            break;
                        }
                    }
                    child = child.getNextSibling();
                }
            } else {
                // Left and top edges are inclusive, right and bottom exclusive. With left 10 and
                // width 5, x from 10 to 14 hits and 15 misses.
                result =
                    ((x >= elementLeft) && (x < elementLeft + elementWidth) &&
                    (y >= elementTop) && (y < elementTop + elementHeight));
            }
        } else {
            result =
                ((x >= elementLeft) && (x < elementLeft + elementWidth) &&
                (y >= elementTop) && (y < elementTop + elementHeight));
        }
        return result;
    }

    public boolean isElementBefore(int x, int y) {
        // True when the element lies wholly before the point: the point is below its bottom, or
        // lower than its top and right of its right edge.
        if (y > elementTop + elementHeight) {
            return true;
        }
        if ((y > elementTop) && (x > elementLeft + elementWidth)) {
            return true;
        }

        return false;
    }

    public boolean isElementAfter(int x, int y) {
        // Mirror of isElementBefore: the point is above its top, or above its bottom and left of
        // its left edge.
        if (y < elementTop) {
            return true;
        }
        if ((y < elementTop + elementHeight) && (x < elementLeft)) {
            return true;
        }
        return false;
    }


    /**
     * Always false here; this element holds no selection of its own.
     */
    public boolean hasSelection() {
        return false;
    }

    public void clearSelection() {
        HTMLRenderingElement rendEl;
        // Recurses into every rendering child; other children and their subtrees are skipped.
        // setSelectionAll walks the same way.
        Node child = this.getFirstChild();
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                rendEl = (HTMLRenderingElement) child;
                rendEl.clearSelection();
            }
            child = child.getNextSibling();
        }
    }

    public void setSelectionBounds(int x1, int y1, int x2, int y2) {
        Node child = this.getFirstChild();
        HTMLRenderingElement rendEl = null;
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                rendEl = (HTMLRenderingElement) child;
                // Children wholly before the start point or after the end point are skipped, but
                // table rows always get the bounds passed on.
                if (rendEl.isElementBefore(x1, y1) || rendEl.isElementAfter(x2, y2)) {
                    if (!(rendEl instanceof HTMLTableRowElementImpl)) {
                        child = child.getNextSibling();
                        continue;
                    }
                }
                rendEl.setSelectionBounds(x1, y1, x2, y2);
            }
            child = child.getNextSibling();
        }
    }

    public void setSelectionAll() {
        HTMLRenderingElement rendEl;
        Node child = this.getFirstChild();
        while (child != null) {
            if (child instanceof HTMLRenderingElement) {
                rendEl = (HTMLRenderingElement) child;
                rendEl.setSelectionAll();
            }
            child = child.getNextSibling();
        }
    }

    public boolean getNeedUpdateSelection() {
        return false;
    }



	public void setImage(Image image) {
		// Detaches from the previous image first so it stops notifying this element once replaced.
		if (backgroundImage != null) {
			backgroundImage.removeObserver(this);
		}
		backgroundImage = image;

        try {
			// A destroyed element keeps the new image but gets no observer, progress step or
			// repaint. The early returns below do the same when the window or render is missing.
			if(!isDestroyed()) {
				WindowImpl frameInfo = ((HTMLDocumentImpl)(getOwnerDocument())).getFrameInfo();
                if(frameInfo == null) return;
				frameInfo.imageLoaded(this);
				frameInfo.getBrowserView().incProgress();

				Render r = frameInfo.getRender();
                if(r == null) return;

				// A null image repaints the whole node. A new image is registered as observed,
				// then repainted.
				if(image == null) {
					r.repaintNode(this);
				} else {
					image.addObserver(this);
					repaintImage(image);
				}
			}
        } catch (Exception e) {
            // Failures are swallowed and printed only when DUMP is on.
            if(DUMP) {
                System.out.println("exception in loaded image " + this);
                e.printStackTrace();
            }
        }
    }

    public Image getImage() {
		return backgroundImage;
	}

    /**
     * Appends the text of the given node and its following siblings, including
     * the contents of containers and the alt text of images, to the buffer.
     */
    void getText(Node start, StringBuffer text) {
        // Walks the sibling chain from start and descends into each container before moving on, so
        // text comes out in document order. Null character arrays are skipped.
        while (start != null) {
            if (start instanceof HTMLContainer) {
                getText(start.getFirstChild(), text);
            }
            if (start instanceof HTMLText) {
                char[] charH = ((HTMLText) start).getCharArray();
                if (charH != null) {
                    text.append(charH);
                }
            }
            if (start instanceof HTMLImageElementImpl) {
                text.append(((HTMLImageElementImpl) start).getAlt());
            }
            start = start.getNextSibling();
        }
    }

    /**
     *
     * @param dumpMessage
     */
    public void renderDump(String dumpMessage) {

        // This local constant shadows the class field, so output depends only on the element being
        // the body element.
        final boolean DUMP = true;

        if (DUMP) {
            if (this instanceof HTMLBodyElementImpl) {
                System.out.println(dumpMessage);
            }
        }

    }


    public int getFrameID() {
        // -1 when there is no owner document or the document has no window.
        int frameID = -1;
        HTMLDocumentImpl document = null;
        WindowImpl window = null;

        document =  ((HTMLDocumentImpl)(getOwnerDocument()));
        if (document != null) {
            window = document.getFrameInfo();
            if (window != null) {
                frameID = window.getID();
            }
        }
        return frameID;
    }

    /**
     * @see HTMLElementImpl#setElementClassName(java.lang.String)
     */
    public void setElementClassName(String className) {
        // Values are read before and after the class change to find which ones it altered.
        String oldBackgroundValue =
                getCSSPropertyValue(4626818);
        String oldTextAlign =
                getCSSPropertyValue(18201026);
        String oldFontStyleValue =
                getCSSPropertyValue(25343246);
        String oldFontWeightValue =
                getCSSPropertyValue(4994318);
        String oldHeightPixelsValue =
                getCSSPropertyValue(20657358);
        String oldFontNameValue =
                getCSSPropertyValue(4798222);

        super.setElementClassName(className);

        String backgroundValue =
                getCSSPropertyValue(4626818);
        String textAlign =
                getCSSPropertyValue(18201026);
        String fontStyleValue =
                getCSSPropertyValue(25343246);
        String fontWeightValue =
                getCSSPropertyValue(4994318);
        String heightPixelsValue =
                getCSSPropertyValue(20657358);
        String fontNameValue =
                getCSSPropertyValue(4798222);

        resetUpdateFromCSS();

        // Strings are compared by reference, so a change is seen only when the lookup returns a
        // different String object.
        if (oldBackgroundValue != backgroundValue) {
            checkForBackgroundImage();
        }

        HTMLDocumentImpl doc = ((HTMLDocumentImpl)(getOwnerDocument()));
        if (doc != null) {
            WindowImpl frameInfo = doc.getFrameInfo();

            boolean layoutNeeded = false;
            // A change in the text-align value asks for layout; a change in any of the four font
            // values asks for an attribute update.
            if (oldTextAlign != textAlign) {
                layoutNeeded = true;
            }

            boolean attributesNeeded = false;
            if ((oldFontStyleValue != fontStyleValue)
                    || (oldFontWeightValue != fontWeightValue)
                    || (oldHeightPixelsValue != heightPixelsValue)
                    || (oldFontNameValue != fontNameValue)) {
                attributesNeeded = true;
            }

            if (layoutNeeded || attributesNeeded) {
                frameInfo.updateTextAndLinks(this, layoutNeeded, attributesNeeded);
            }

            // A partial layout is requested whenever the element has a document, even if none of
            // the compared values changed.
            requestPartialLayout(frameInfo.getRender());
        }
    }

}
