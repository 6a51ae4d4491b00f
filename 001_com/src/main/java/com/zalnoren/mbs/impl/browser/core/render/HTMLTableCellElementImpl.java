/*
 * Models a table cell element. It reads span, nowrap and presentational attributes, and it
 * resolves border, padding and alignment style values, falling back to its row or owning table
 * when the cell sets none. It lays out its child nodes inside the box that a ContainerGeometry
 * supplies. calcMinMaxWidth measures and caches the narrowest and widest content widths.
 * calcHeight and layoutElement subtract borders and padding, lay out each child in order, and
 * rerun the pass with a wider container whenever the document reports that it needs more pixels.
 * tryLayoutInSameSize lays the content out again inside the current bounds and hands over to the
 * owning table, found three levels up and cached, when the content no longer fits.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.gfx.Image;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLTableCellElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody {

    // Used for debugging
    public static final boolean DUMP = Boolean.getBoolean("browser.render.paint.exceptions");

    /**
     * The number of columns that this cell spans. The
     * default value is 1. The measurement is unitless.
     * See the <code>colSpan</code> attribute definition in HTML 4.01.
     */
    private int iColSpan = 1;

    /**
     * The number of rows that this cell spans. The
     * default value is 1. The measurement is unitless.
     * See the <code>rowSpan</code> attribute definition in HTML 4.01.
     */
    private int iRowSpan = 1;

    /**
     * Minimal and maximal width of the element from the last min/max layout,
     * -1 when not calculated yet.
     */
    private int minimalWidth = -1;
    /**
     * Both widths act as a cache. calcMinMaxWidth skips all work once neither is -1.
     * resetMinMaxWidth, resetObject, setScaleFactor and a failed tryLayoutInSameSize set both back
     * to -1 so the next call measures again.
     */
    private int maximalWidth = -1;

    /**
     * Reference to {@link HTMLTableElementImpl} where the cell belongs.
     */
    private HTMLTableElementImpl parentTable = null;

    public HTMLTableCellElementImpl() {
    }

    /**
     * Returns a fresh cell with both spans at 1 and widths unset. init must still run before
     * layoutElement does any work.
     */
    public static Node getInstance() {
        return new HTMLTableCellElementImpl();
    }

    /**
     * Returns the table this cell belongs to; the result is cached.
     * @return HTMLTableElementImpl element
     */
    private HTMLTableElementImpl getParentTable() {
        // Expects the chain cell, row, section, table and takes the great-grandparent. The first
        // lookup that succeeds is kept for all later calls.
        if (parentTable == null) {
            try {
                parentTable = (HTMLTableElementImpl) getParentNode().getParentNode().getParentNode();
            } catch (ClassCastException ex) {
                // The cast failure is reported through the shared handler and then rethrown, so
                // the caller receives the exception rather than a table.
                handleLayoutClassCastException(this, ex);
                throw ex;
            }
        }
        return parentTable;
    }

    public void init() {
        super.init();
        // colspan attribute
        String colSpan = getAttributeByID(14235650);
        // Spans are parsed with toPointParam against a base of 100, and any result below 1 is
        // raised to 1, so "0" or a negative value gives a span of 1. An empty attribute leaves the
        // current value.
        if (colSpan != "") {

            iColSpan = ParserTools.toPointParam(colSpan, 100, this);
            if (iColSpan < 1) {
                iColSpan = 1;
            }
        }

        // rowspan attribute
        String rowSpan = getAttributeByID(14235665);
        if (rowSpan != "") {
            iRowSpan = ParserTools.toPointParam(rowSpan, 100, this);
            if (iRowSpan < 1) {
                iRowSpan = 1;
            }
        }

        // check if nowrap enabled
        String wrapValue = getCSSPropertyValue(4988935);
        // first we check in css property
        if (wrapValue.length() != 0 && wrapValue.toLowerCase().equals("nowrap")) {
            // applied only when no width attribute is set
            if (getAttributeByID(7447158).length() == 0) {
                // setNoWrap also writes the nowrap attribute, so a nowrap coming from CSS becomes
                // visible through getNoWrap.
                setNoWrap(true);
            }
        }
        // Set last. layoutElement returns at once until this flag is true.
        setInited(true);
    }

    /**
     * Sets object to its default state.
     */
    public void resetObject() {
        // Only the spans and the min/max width cache go back to their defaults; other state,
        // including the cached parent table, is left as it is.
        iColSpan = 1;
        iRowSpan = 1;
        minimalWidth = -1;
        maximalWidth = -1;
    }

    /**
     * Lays out the children inside the box given by cg and then records that box as the cell's
     * bounds. It returns without doing anything when the cell is not initialised, when display is
     * none, during a min/max pass, or when there is no owner document.
     */
    public void layoutElement(ContainerGeometry cg) {
        if (!isInited()) {
            return;
        }

        // CSS must be updated first if needed 
        if (!getUpdatedFromCSS()) {
            // The style values read below depend on the element having been updated from CSS, so
            // the update has to come before them.
            updateFromCSS(cg);
        }

        // we must not layout element with display:none
        if (!getDisplayType()) {
            return;
        }

        // During a min/max pass the cell's box is not laid out; its widths come from
        // calcMinMaxWidth instead.
        if (cg.isInMinMax()) {
            return;
        }

        HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
        if (doc == null) {
            return;
        }

        // A border side counts only when its style is visible. Its width is then filtered and
        // scaled with useScaleFactorOn; otherwise the side adds nothing.
        int borderLeftWidth = 0;
        if ((isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4330065))))) {
            borderLeftWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this));
        }

        int borderRightWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4395601)))) {
            borderRightWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this));
        }

        int borderTopWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4657777)))) {
            borderTopWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this));
        }

        int borderBottomWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4821585)))) {
            borderBottomWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this));
        }

        // All four paddings resolve against the container width, including top and bottom.
        int paddingLeftWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122752), cg.getContainerWidth(), this));

        int paddingRightWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122880), cg.getContainerWidth(), this));

        int paddingTopWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(16158304), cg.getContainerWidth(), this));

        int paddingBottomWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(13373024), cg.getContainerWidth(), this));

        int cellX = cg.getContainerX();
        int cellY = cg.getContainerY();
        int cellWidth = cg.getContainerWidth();
        int cellHeight = cg.getContainerHeight();

        // Worked example: a 100×60 cell at (10, 20) with 1px borders and 2px padding on each side
        // gives an inner box of 94×54 at (13, 23).
        int innerWidth = cellWidth - borderLeftWidth - paddingLeftWidth - paddingRightWidth - borderRightWidth;
        int innerHeight = cellHeight - borderTopWidth - paddingTopWidth - paddingBottomWidth - borderBottomWidth;
        int innerX = cellX + borderLeftWidth + paddingLeftWidth;
        int innerY = cellY + borderTopWidth + paddingTopWidth;

        // cg is re-initialised to the inner box. The child positions and the max X/Y values read
        // afterwards are therefore measured inside borders and padding.
        cg.init(innerWidth, innerHeight, innerX, innerY, innerX, innerY);
        try {
            // Each pass restarts at the first child with the row markers reset. The pass is
            // repeated whenever a child asks for more pixels.
            boolean dorelayout = true;
            while (dorelayout) {
                dorelayout = false;
                cg.rowFirstNode = getFirstChild();
                cg.rowLastNode = getFirstChild();
                cg.currentNode = getFirstChild();
                while (cg.currentNode != null) {
                    try {
                        ((HTMLRenderingElement) cg.currentNode).layoutElement(cg);
                    } catch (ClassCastException ex) {
                        // A child that is not a rendering element is reported, and the loop
                        // carries on with its next sibling.
                        handleLayoutClassCastException(cg.currentNode, ex);
                    }
                    if (doc != null) {
                        // A stop request ends layout at once, so no bounds are set by this call.
                        if (doc.getShouldLayoutStop()) {
                            return;
                        }
                        // The requested pixels widen the container and the request is cleared. The
                        // current pass still continues over the remaining siblings, and then the
                        // whole pass runs again. Example: a request of 20 on a 94px inner box
                        // gives a 114px container for the next pass.
                        if (doc.getNeedMorePixels() != 0) {
                            dorelayout = true;
                            cg.setContainerWidth(cg.getContainerWidth() + doc.getNeedMorePixels());
                            doc.setNeedMorePixels(0);
                        }
                    }
                    cg.currentNode = cg.currentNode.getNextSibling();
                }
            }
            // currentNode is null after the loop, so this tests whether a row start is still open.
            // If it is, that row is aligned; otherwise a pending last-row text node is aligned, if
            // there is one.
            if (cg.rowFirstNode != cg.currentNode) {
                alignLastRow(null, cg);
            } else if (cg.lastRowTextNode != null) {
                alignLastRow(cg.lastRowTextNode, cg);
            }

        } catch (Exception e) {
            handleLayoutException(e, this, cg, doc);
        }
        // The content bottom is the larger of the static and the float maximum Y.
        int higherY = cg.getStaticMaxY();
        if (higherY < cg.getFloatMaxY()) {
            higherY = cg.getFloatMaxY();
        }

        // Example: an inner top of 23 and content reaching 62 give a contentHeight of 40.
        int contentHeight = higherY - cg.getContainerY() + 1;
        int valign = getVerAlign();
        // 0 - top, 1 - bottom, 2 - middle
        if (valign != 0 && contentHeight > 0) {
            // Per the mode comment above, every rendering child is moved down by dv. With
            // innerHeight 54 and contentHeight 40, bottom gives dv 14 and middle gives 7. Content
            // taller than the box gives dv of zero or less, and nothing moves.
            int dv = 0;
            if (valign == 1) {
                dv = innerHeight - contentHeight;

            } else if (valign == 2) {
                dv = (innerHeight - contentHeight) / 2;
            }

            if (dv > 0) {
                Node n = getFirstChild();
                while (n != null) {
                    if (n instanceof HTMLRenderingElement) {
                        ((HTMLRenderingElement) n).moveElement(0, dv);
                    }
                    n = n.getNextSibling();
                }
            }
        }

        // The recorded bounds are the outer cell box, borders and padding included, not the inner
        // box.
        setElementBounds(cellX, cellY, cellWidth, cellHeight);
    }

    /**
     * Measures the cell's height for the width in cg. It narrows the container by the horizontal
     * borders and paddings, lays out the children, and adds the vertical borders and paddings to
     * cg's static max Y. Unlike layoutElement, it keeps cg's current position and does not align
     * the last row or set bounds.
     */
    public void calcHeight(ContainerGeometry cg) {
        // Nothing is measured during a min/max pass.
        if (cg.isInMinMax()) {
            return;
        }

        HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
        if (doc == null) {
            return;
        }

        int borderLeftWidth = 0;
        if ((isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4330065))))) {
            borderLeftWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this));
        }

        int borderRightWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4395601)))) {
            borderRightWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this));
        }

        int borderTopWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4657777)))) {
            borderTopWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this));
        }

        int borderBottomWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4821585)))) {
            borderBottomWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this));
        }

        int paddingLeftWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122752), cg.getContainerWidth(), this));

        int paddingRightWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122880), cg.getContainerWidth(), this));

        int paddingTopWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(
                16158304), cg.getContainerWidth(), this));

        int paddingBottomWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(13373024), cg.getContainerWidth(), this));

        // Example: a 100px container with 1px borders and 2px padding on each side leaves 94px for
        // the children.
        cg.setContainerWidth(cg.getContainerWidth() - borderLeftWidth - paddingLeftWidth - paddingRightWidth - borderRightWidth);

        try {
            boolean dorelayout = true;
            // Same retry rule as layoutElement: pixels requested by a child widen the container,
            // and the pass restarts from the first child.
            while (dorelayout) {
                dorelayout = false;
                cg.rowFirstNode = getFirstChild();

                cg.currentNode = getFirstChild();
                while (cg.currentNode != null) {
                    try {
                        ((HTMLRenderingElement) cg.currentNode).layoutElement(cg);
                    } catch (ClassCastException ex) {
                        handleLayoutClassCastException(cg.currentNode, ex);
                    }
                    if (doc != null) {
                        if (doc.getShouldLayoutStop()) {
                            // A stop request returns before the vertical borders and paddings are
                            // added to static max Y.
                            return;
                        }
                        if (doc.getNeedMorePixels() != 0) {
                            dorelayout = true;
                            cg.setContainerWidth(cg.getContainerWidth() + doc.getNeedMorePixels());
                            doc.setNeedMorePixels(0);
                        }
                    }
                    cg.currentNode = cg.currentNode.getNextSibling();
                }
            }
        } catch (Exception e) {
            handleLayoutException(e, this, cg, doc);
        }

        // Example: a static max Y of 80 with 1px borders and 2px padding at top and bottom becomes
        // 86.
        cg.updateStaticMaxY(cg.getStaticMaxY() + borderTopWidth + paddingTopWidth + paddingBottomWidth + borderBottomWidth);
    }

    /**
     * Measures and caches the narrowest and widest content widths, each including horizontal
     * borders and paddings. The minimum comes from laying the children out in a container that
     * starts at zero width and is marked as a min pass. The maximum comes from a pass marked as a
     * max pass, which is skipped when the width property gives a positive value.
     */
    public void calcMinMaxWidth(ContainerGeometry cg) {
        // Cached values from an earlier call are kept until resetMinMaxWidth clears them.
        if (minimalWidth != -1 && maximalWidth != -1) {
            return;
        }

        HTMLDocumentImpl doc = (HTMLDocumentImpl) getOwnerDocument();
        if (doc == null) {
            return;
        }

        int borderLeftWidth = 0;
        if ((isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4330065))))) {
            borderLeftWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this));
        }

        int borderRightWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4395601)))) {
            borderRightWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this));
        }

        // Paddings resolve against a base of 0 here rather than a container width, unlike in the
        // layout methods.
        int paddingLeftWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122752), 0, this));

        int paddingRightWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122880), 0, this));


        // The fixed-width flag is saved once and applied again after every cg.reset in both
        // passes.
        boolean inFixedWidth = cg.isFixedWidth();

        int width = 0;
        try {
            boolean dorelayout = true;
            while (dorelayout) {
                dorelayout = false;
                // Each pass resets cg, sets the current trial width, marks cg as a min pass and
                // makes this cell the layout container.
                cg.reset();
                cg.setContainerWidth(width);
                cg.setFixedWidth(inFixedWidth);
                cg.setInMin(true);
                cg.layoutContainer = this;

                cg.rowFirstNode = getFirstChild();
                cg.currentNode = getFirstChild();
                while (cg.currentNode != null) {

                    try {
                        ((HTMLRenderingElement) cg.currentNode).layoutElement(cg);
                    } catch (ClassCastException ex) {
                        handleLayoutClassCastException(cg.currentNode, ex);
                    }
                    if (doc != null) {
                        if (doc.getShouldLayoutStop()) {
                            return;
                        }
                        // Unlike layoutElement, a request for more pixels breaks off the pass at
                        // once and restarts it with the width grown by that amount. Example: a
                        // request of 120 on the first pass reruns the min pass at width 120.
                        if (doc.getNeedMorePixels() != 0) {
                            width += doc.getNeedMorePixels();
                            doc.setNeedMorePixels(0);
                            dorelayout = true;
                            break;
                        }
                    }
                    cg.currentNode = cg.currentNode.getNextSibling();
                }
            }
        } catch (Exception e) {
            handleLayoutException(e, this, cg, doc);
        }

        // The minimum is the larger of the static and float max X, plus the horizontal borders and
        // paddings. Example: content reaching 50 with 1px borders and 2px padding on each side
        // gives 56.
        minimalWidth = cg.getStaticMaxX();
        if (minimalWidth < cg.getFloatMaxX()) {
            minimalWidth = cg.getFloatMaxX();
        }
        minimalWidth += borderLeftWidth + paddingLeftWidth + paddingRightWidth + borderRightWidth;

        // A width property that parses above zero against a base of -100 decides the maximum
        // without a second pass, but the maximum is never less than the minimum. Example: a
        // minimum of 56 with width 40 gives a maximum of 56; with width 200 it gives 200.
        int cellWidth = ParserTools.toPointParam(getCSSPropertyValue(7447158), -100, this);
        if (cellWidth > 0) {
            if (cellWidth < minimalWidth) {
                maximalWidth = minimalWidth;
            } else {
                maximalWidth = cellWidth;
            }
            return;
        }

        // Without a positive width, the max pass lays content out in a container 1000000 pixels
        // wide. It uses the same retry on requests for more pixels.
        width = 1000000;
        try {
            boolean dorelayout = true;
            while (dorelayout) {
                dorelayout = false;
                cg.reset();
                cg.setContainerWidth(width);
                cg.setFixedWidth(inFixedWidth);
                cg.setInMax(true);
                cg.layoutContainer = this;

                cg.rowFirstNode = getFirstChild();
                cg.currentNode = getFirstChild();
                while (cg.currentNode != null) {
                    try {
                        ((HTMLRenderingElement) cg.currentNode).layoutElement(cg);
                    } catch (ClassCastException ex) {
                        handleLayoutClassCastException(cg.currentNode, ex);
                    }
                    if (doc != null) {
                        if (doc.getShouldLayoutStop()) {
                            return;
                        }
                        if (doc.getNeedMorePixels() != 0) {
                            width += doc.getNeedMorePixels();
                            doc.setNeedMorePixels(0);
                            dorelayout = true;
                            break;
                        }
                    }
                    cg.currentNode = cg.currentNode.getNextSibling();
                }
            }
        } catch (Exception err) {
            handleLayoutException(err, this, cg, doc);
        }

        // The maximum is taken from the extents in the same way as the minimum and gets the same
        // border and padding additions.
        maximalWidth = cg.getStaticMaxX();
        if (maximalWidth < cg.getFloatMaxX()) {
            maximalWidth = cg.getFloatMaxX();
        }
        maximalWidth += borderLeftWidth + paddingLeftWidth + paddingRightWidth + borderRightWidth;
    }

    /**
     * Lays out the cell content within the current cell bounds. If the content
     * does not fit, the layout is delegated to the parent table.
     */
    public Node tryLayoutInSameSize() {
        // Starts from the cell's current bounds. Top and bottom paddings here resolve against the
        // cell's own height, and left and right against its width.
        int bx = getElementLeft();
        int by = getElementTop();
        int bw = getElementWidth();
        int bh = getElementHeight();

        int borderLeftWidth = 0;
        if ((isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4330065))))) {
            borderLeftWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7475921), this));
        }

        int borderRightWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4395601)))) {
            borderRightWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7541457), this));
        }

        int borderTopWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4657777)))) {
            borderTopWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7803153), this));
        }

        int borderBottomWidth = 0;
        if (isBorderVisible(getBorderStyleAsInt(getCSSPropertyValue(4821585)))) {
            borderBottomWidth = useScaleFactorOn(ParserTools.filterBorderWidth(getCSSPropertyValue(7967441), this));
        }

        int paddingLeftWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122752), bw, this));

        int paddingRightWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(20122880), bw, this));

        int paddingTopWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(16158304), bh, this));

        int paddingBottomWidth = useScaleFactorOn(ParserTools.toPointParam(getCSSPropertyValue(13373024), bh, this));

        int innerX = bx + borderLeftWidth + paddingLeftWidth;
        int innerY = by + borderTopWidth + paddingTopWidth;
        int innerWidth = bw - borderLeftWidth - paddingLeftWidth - paddingRightWidth - borderRightWidth;
        int innerHeight = bh - borderTopWidth - paddingTopWidth - paddingBottomWidth - borderBottomWidth;


        // A pooled geometry is borrowed and set to the inner box. It is returned with recycleCG
        // only after the extents sw and sh have been read from it.
        ContainerGeometry cg = PoolManager.getCG();
        cg.init(innerWidth, innerHeight, innerX, innerY, innerX, innerY);
        cg.layoutContainer = this;

        cg.rowFirstNode = getFirstChild();
        cg.rowLastNode = getFirstChild();
        cg.currentNode = getFirstChild();

        // layout all sub elements of first level
        try {
            // There is no retry here: the document's stop and more-pixels requests are not checked
            // in this loop.
            while (cg.currentNode != null) {
                try {
                    ((HTMLRenderingElement) cg.currentNode).layoutElement(cg);
                } catch (ClassCastException ex) {
                    handleLayoutClassCastException(cg.currentNode, ex);
                }
                cg.currentNode = cg.currentNode.getNextSibling();
            }

            if (cg.rowFirstNode != cg.currentNode) {
                alignLastRow(null, cg);
            } else if (cg.lastRowTextNode != null) {
                alignLastRow(cg.lastRowTextNode, cg);
            }
        } catch (Exception e) {
            handleLayoutException(e, this, cg, (HTMLDocumentImpl) getOwnerDocument());
        }

        // sw and sh are measured from the inner box origin. Example: an inner box at (13, 23) with
        // content reaching x 90 and y 60 gives sw 77 and sh 37.
        int w = cg.getStaticMaxX();
        if (w < cg.getFloatMaxX()) {
            w = cg.getFloatMaxX();
        }

        int sw = w - cg.getContainerX();

        int h = cg.getStaticMaxY();
        if (h < cg.getFloatMaxY()) {
            h = cg.getFloatMaxY();
        }

        int sh = h - cg.getContainerY();
        PoolManager.recycleCG(cg);
        // The content fits only when both extents are positive and no larger than the inner box;
        // the current bounds are then kept. An extent of zero or less counts as not fitting.
        if (sw > 0 && sh > 0 && sw <= innerWidth && sh <= innerHeight) {
            setElementBounds(bx, by, bw, bh);

            int valign = getVerAlign();
            // 0 - top, 1 - bottom, 2 - middle
            if ((valign != 0) && (bh != 0)) {
                int dv = 0;
                if (valign == 1) {
                    dv = innerHeight - sh;

                } else if (valign == 2) {
                    dv = (innerHeight - sh) / 2;
                }

                if (dv > 0) {
                    Node n = getFirstChild();
                    while (n != null) {
                        if (n instanceof HTMLRenderingElement) {
                            ((HTMLRenderingElement) n).moveElement(0, dv);
                        }
                        n = n.getNextSibling();
                    }
                    return this;
                }
            }
            return this;
        }
        // When the content does not fit, the cached widths are cleared so the next min/max pass
        // measures again. The result is whatever the owning table's own tryLayoutInSameSize
        // returns.
        resetMinMaxWidth();
        return ((HTMLRenderingElementImpl) getParentTable()).tryLayoutInSameSize();
    }

    /**
     * Returns -1 until calcMinMaxWidth has run after the last reset; the same holds for the
     * maximum.
     */
    public int getMinimalWidth() {
        return minimalWidth;
    }

    public int getMaximalWidth() {
        return maximalWidth;
    }

    public void resetMinMaxWidth() {
        minimalWidth = -1;
        maximalWidth = -1;
    }

    public boolean isThisTableCell() {
      return true;
    }

    /**
     * Counts only cell siblings that come before this one, so text and other nodes in the row are
     * not counted. Returns 0 for the first cell, and also when the parent is not a row or the cell
     * is not found among its children.
     */
    public int getCellIndex() {
        Node n = getParentNode();
        int i = 0;
        if (n instanceof HTMLTableRowElementImpl) {
            n = n.getFirstChild();
            while (n != null) {
                if (n instanceof HTMLTableCellElementImpl) {
                    if (n == this) {
                        return i;
                    }
                    i++;
                }
                n = n.getNextSibling();
            }
        }
        return 0;
    }

    /**
     * Get the value of the abbr attribute, else "".
     */
    public String getAbbr() {
        return getAttributeByID(17860128);
    }

    /**
     * Set the value of the abbr attribute.
     * 
     * @param abbr 
     */
    public void setAbbr(String abbr) {
        setAttributeByID(17860128, abbr);
    }

    /**
     * Get the value of the align attribute.
     */
    public String getAlign() {
        return getAttributeByID(13905088);
    }

    /**
     * Set the value of the align attribute.
     * 
     * @param align 
     */
    public void setAlign(String align) {
        setAttributeByID(13905088, align);
    }

    /**
     * Get the value of the axis attribute.
     */
    public String getAxis() {
        return getAttributeByID(19160640);
    }

    /**
     * Set the value of the axis attribute.
     * 
     * @param axis 
     */
    public void setAxis(String axis) {
        setAttributeByID(19160640, axis);
    }

    /**
     * Get the value of the char attribute.
     */
    public String getCh() {
        return getAttributeByID(17833506);
    }

    /**
     * Set the value of the char attribute.
     * 
     * @param ch 
     */
    public void setCh(String ch) {
        setAttributeByID(17833506, ch);
    }

    /**
     * Get the value of the charoff attribute.
     */
    public String getChOff() {
        return getAttributeByID(5807266);
    }

    /**
     * Set the value of the charoff attribute.
     * 
     * @param chOff 
     */
    public void setChOff(String chOff) {
        setAttributeByID(5807266, chOff);
    }

    /**
     * Get the number of columns this cell spans.
     */
    public int getColSpan() {
        return iColSpan;
    }

    /**
     * Set the number of columns this cell spans.
     * 
     * @param colSpan 
     */
    public void setColSpan(int colSpan) {
        // Stores the value exactly as given; the clamp to at least 1 is applied only in init.
        // setRowSpan behaves the same way.
        iColSpan = colSpan;
    }

    /**
     * Get the value of the headers attribute.
     */
    public String getHeaders() {
        return getAttributeByID(18977319);
    }

    /**
     * Set the value of the headers attribute.
     * 
     * @param headers 
     */
    public void setHeaders(String headers) {
        setAttributeByID(18977319, headers);
    }

    /**
     * Get the value of the height attribute.
     */
    public String getHeight() {
        return getAttributeByID(20123879);
    }

    /**
     * Set the value of the height attribute.
     * 
     * @param height 
     */
    public void setHeight(String height) {
        setAttributeByID(20123879, height);
    }

    /**
     * Check whether the nowrap attribute is present.
     */
    public boolean getNoWrap() {
        // Reports only whether the attribute is present, not the CSS white-space value. init may
        // add the attribute through setNoWrap.
        return hasAttribute(16300045);
    }

    /**
     * Set or remove the nowrap attribute.
     * 
     * @param noWrap 
     */
    public void setNoWrap(boolean noWrap) {
        // The attribute and the base element's nowrap state are changed together, so both always
        // agree after this call.
        if (noWrap) {
            setAttributeByID(16300045, "nowrap");
        } else {
            removeAttributeByID(16300045);
        }
        super.setNoWrap(noWrap);
    }

    /**
     * Get the number of rows this cell spans.
     */
    public int getRowSpan() {
        return iRowSpan;
    }

    /**
     * Set the number of rows this cell spans.
     * 
     * @param rowSpan 
     */
    public void setRowSpan(int rowSpan) {
        iRowSpan = rowSpan;
    }

    /**
     * Get the value of the scope attribute.
     */
    public String getScope() {
        return getAttributeByID(4655602);
    }

    /**
     * Set the value of the scope attribute.
     * 
     * @param scope 
     */
    public void setScope(String scope) {
        setAttributeByID(4655602, scope);
    }

    /**
     * Get the value of the valign attribute.
     */
    public String getVAlign() {
        return getAttributeByID(13893845);
    }

    /**
     * Set the value of the valign attribute.
     * 
     * @param vAlign 
     */
    public void setVAlign(String vAlign) {
        setAttributeByID(13893845, vAlign);
    }

    /**
     * Get the value of the width attribute.
     */
    public String getWidth() {
        return getAttributeByID(7447158);
    }

    /**
     * Set the value of the width attribute.
     * 
     * @param width 
     */
    public void setWidth(String width) {
        setAttributeByID(7447158, width);
    }

    /**
     * Appends a child; table sections, rows and cells are passed on to
     * the matching ancestor of this cell.
     * 
     * @param newChild
     * @return the appended node or null
     * @throws org.w3c.dom.DOMException
     */
    public Node appendChild(Node newChild) throws DOMException {
        // A section is passed to the table only when this cell sits in a row, inside a section,
        // inside a table. Any other chain returns null and nothing is appended.
        if (newChild instanceof HTMLTableSectionElementImpl) {
            Node parent = getParentNode();
            if (parent instanceof HTMLTableRowElementImpl) {
                parent = parent.getParentNode();
                if (parent instanceof HTMLTableSectionElementImpl) {
                    parent = parent.getParentNode();
                    if (parent instanceof HTMLTableElementImpl) {
                        return parent.appendChild(newChild);
                    }                    
                }
            }
            return null;
        }

        // A row goes to the section that holds this cell's row, if that chain is present.
        if (newChild instanceof HTMLTableRowElementImpl) {
            Node parent = getParentNode();
            if (parent instanceof HTMLTableRowElementImpl) {
                parent = parent.getParentNode();
                if (parent instanceof HTMLTableSectionElementImpl) {
                    return parent.appendChild(newChild);
                }
            }
            return null;
        }

        // A new cell is added to this cell's row as a sibling, not as a child of this cell.
        if (newChild instanceof HTMLTableCellElementImpl) {
            Node parent = getParentNode();
            if (parent instanceof HTMLTableRowElementImpl) {
                return parent.appendChild(newChild);
            }
            return null;
        }
        // Any other node is appended to this cell, and newChild is returned whatever the base call
        // returns.
        super.appendChild(newChild);
        return newChild;
    } 

    public String getTagName() {
        return "TD";
    }

    public int getTagNameCode() {
        return 2224243;
    }

    public boolean equalsEndTag(int tag) {
        return tag == 3247739;
    }

    public Image getBackgroundImage() {
        // Without its own background image, the cell uses its parent's; the cast requires the
        // parent to be a rendering element.
        if (super.backgroundImage != null) {
            return super.backgroundImage;
        }
        return ((HTMLRenderingElementImpl) getParentNode()).getBackgroundImage();
    }

    /**
     * Get a stylesheet property value via its id and atribute DOM
     * @param propID - id of the property, see {@link com.zalnoren.mbs.impl.browser.core.css.CSSPropertiesList}
     * @return the string representation of property value ("" for no property found)
     */
    public String getCSSPropertyValue(int propID) {
        // A property the cell does not set itself, shown by getCSSPropertyValueNoInherit returning
        // null, falls back by group as below. If the fallback owner is missing, the result is an
        // empty string.
        String propString = "";

        switch (propID) {
            // border styles
            case 4330065:
            case 4395601:
            case 4657777:
            case 4821585: {

                // first check if this cell contains the border style
                propString = getCSSPropertyValueNoInherit(propID);
                if (propString == null) {
                    // not found, check in owner table
                    HTMLTableElementImpl ownerTable = getParentTable();

                    if (ownerTable != null) {
                        propString = ownerTable.getCSSPropertyValue(propID);
                    } else {
                        propString = "";
                    }
                }
                return propString;
            }

            // border widths
            case 7475921:
            case 7541457:
            case 7803153:
            case 7967441: {

                // first check if this cell contains the border width
                propString = getCSSPropertyValueNoInherit(propID);
                // Border widths fall back to the table's border width for cells, turned into text
                // with String.valueOf.
                if (propString == null) {
                    // not found, check in the first level - the table
                    HTMLTableElementImpl ownerTable = getParentTable();
                    if (ownerTable != null) {
                        propString = String.valueOf(ownerTable.getBorderWidthForCells());
                    } else {
                        propString = "";
                    }
                }
                return propString;
            }

            // paddings
            case 13373024:
            case 16158304:
            case 20122752:
            case 20122880: {

                // first check if this cell contains the padding
                propString = getCSSPropertyValueNoInherit(propID);
                // Paddings fall back to the table's cell padding, turned into text with
                // String.valueOf.
                if (propString == null) {
                    // not found, take the cell padding of the table
                    HTMLTableElementImpl ownerTable = getParentTable();

                    if (ownerTable != null) {
                        propString = String.valueOf(ownerTable.getICellPadding());
                    } else {
                        propString = "";
                    }
                }
                return propString;
            }

            // These four properties resolve to an empty string for a cell, whatever is set.
            case 13376096:
            case 16172640:
            case 20366464:
            case 20715712:
                // not needed
                return "";

            // This group includes the properties that the align and valign attributes map to in
            // getCSSPropertiesFromAttributes. Unset values come from the parent node's lookup.
            case 13655300:
            case 14011748:
            case 18258370: {
                propString = getCSSPropertyValueNoInherit(propID);

                if (propString == null) {
                    // not found, check in the parent - the table row
                    HTMLElementImpl parent = (HTMLElementImpl) getParentNode();
                    if (parent != null) {
                        propString = parent.getCSSPropertyValue(propID);
                    } else {
                        propString = "";
                    }
                }
                return propString;
            }

            // These properties fall back to the owning table's value for the same ID.
            case 17961041:
            case 18026577:
            case 18289105:
            case 18452561: {

                propString = getCSSPropertyValueNoInherit(propID);
                if (propString == null) {
                    // not found, check in the first level - the table
                    HTMLTableElementImpl ownerTable = getParentTable();

                    if (ownerTable != null) {
                        propString = ownerTable.getCSSPropertyValue(propID);
                    } else {
                        propString = "";
                    }
                }
                return propString;
            }

            // Every other property uses the base element's lookup unchanged.
            default:
                return super.getCSSPropertyValue(propID);
        }
    }

    /**
     * Get calculated CSS properties from element attributes. 
     * 
     * @return CSSProperties object from attributes or null
     */
    public CSSProperties getCSSPropertiesFromAttributes() {
        // Starts from the base element's properties and adds one entry for each recognised
        // non-empty attribute. The CSSProperties object is created only when the first entry is
        // needed, so the result stays null when nothing contributes.
        CSSProperties attribsProps = super.getCSSPropertiesFromAttributes();

        AttrImpl crtAttr = firstAttribute;
        while (crtAttr != null) {
            int attrID = crtAttr.getIntName();
            String attrValue = crtAttr.getValue();

            // empty attribute values are ignored
            switch (attrID) {
                case 3705472:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(4626818, attrValue, null, false);
                    }
                    break;

                case 7447158:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(7447158, attrValue, null, false);
                    }
                    break;

                case 13893845:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        // valign and align values are lowercased before being stored; other
                        // attribute values are stored as written.
                        attribsProps.put(14011748, attrValue.toLowerCase(), null, false);
                    }
                    break;

                case 13905088:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(13655300, attrValue.toLowerCase(), null, false);
                    }
                    break;

                case 16300045:
                    // nowrap applies only when no positive width is given
                    int whiteSpaceWidth = -30000;
                    String cellWidth = getAttributeByID(7447158);
                    if (cellWidth.length() != 0) {
                        whiteSpaceWidth = ParserTools.toPointParam(cellWidth, -100, this);
                    }
                    if (whiteSpaceWidth < 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(4988935, "nowrap", null, false);
                    }
                    break;

                case 18291137:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(18258370, attrValue, null, false);
                    }
                    break;

                case 18400622:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(18615662, attrValue, null, false);
                    }
                    break;

                case 20123879:
                    if (attrValue.length() != 0) {
                        if (attribsProps == null) {
                            attribsProps = new CSSProperties();
                        }
                        attribsProps.put(20123879, attrValue, null, false);
                    }
                    break;

                default:
                    break;
            }
            crtAttr = crtAttr.getNextAttr();
        }
        return attribsProps;
    }

    /**
     * Parses the width property against a base of -100, the same call calcMinMaxWidth uses to
     * decide whether the cell has a fixed width.
     */
    public int getWidthWithNegativePercents() {
        return ParserTools.toPointParam(getCSSPropertyValue(
                7447158), -100, this);
    }

    /**
     * Same parsing as the width variant, applied to the height property.
     */
    public int getHeightWithNegativePercents() {
        return ParserTools.toPointParam(getCSSPropertyValue(
                20123879), -100, this);
    }

    /**
     * Set new scale factor for this Element. 
     * <p> <b>NOTE:</b> minimal/maximal width are reset.
     * 
     * @param newScaleFactor - new requested scale factor
     */
    public void setScaleFactor(int newScaleFactor) {
        // A new scale changes the scaled border and padding sizes, so the cached widths are
        // cleared for the next min/max pass.
        super.setScaleFactor(newScaleFactor);

        resetMinMaxWidth();
    }

    /**
     * Walks up past the row and section to the nearest table ancestor; the result is null when no
     * table is found.
     */
    public HTMLRenderingElement getOffsetParent() {
        Node parent = getParentNode();
        while ((parent != null) && !(parent instanceof HTMLTableElementImpl)) {
            parent = parent.getParentNode();
        }
        return (HTMLRenderingElement) parent;
    }

    /**
     * Cells always report block display.
     */
    public boolean isDisplayBlock() {
        return true;
    }
}
