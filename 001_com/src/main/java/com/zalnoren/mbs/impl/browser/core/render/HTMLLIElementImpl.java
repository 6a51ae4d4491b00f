/*
 * Renders a list item together with its marker. During init the item finds its enclosing ordered
 * or unordered list, or wraps itself in a generated unordered list when it has none. It then works
 * out its marker kind and ordinal from its own CSS and attributes, falls back to that list for
 * anything still unset, and registers itself with the list. Marker kinds are stored as small
 * integer codes in listStyleType. layoutElement turns the ordinal into a text label for the
 * numbered kinds, and paintElement draws the marker to the left of the content the superclass
 * painted. Layout and paint do nothing until init has set the inited flag.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.ColorPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

/**
 * A list item is both a container and a body element, and its marker sits outside its own box,
 * left of getElementLeft(). The hit-test and image-repaint code below widen or offset the box by
 * the same amounts paintElement uses.
 */
public class HTMLLIElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody {

    /**
     * CSS list-style-type keywords. init maps them to integer codes: disc 0, circle 1, square 2,
     * decimal 3, lower-alpha 4, upper-alpha 5, lower-roman 6, upper-roman 7, none 8. The latin
     * variants get no code.
     */
    public final static String TYPE_NONE = "none";
    public final static String TYPE_DISC = "disc";
    public final static String TYPE_CIRCLE = "circle";
    public final static String TYPE_SQUARE = "square";
    public final static String TYPE_DECIMAL = "decimal";
    public final static String TYPE_LOWER_ALPHA = "lower-alpha";
    public final static String TYPE_UPPER_ALPHA = "upper-alpha";
    public final static String TYPE_LOWER_LATIN = "lower-latin";
    public final static String TYPE_UPPER_LATIN = "upper-latin";
    public final static String TYPE_LOWER_ROMAN = "lower-roman";
    public final static String TYPE_UPPER_ROMAN = "upper-roman";
    
    /**
     * Values of the HTML type attribute.
     */
    public final static String TYPE_1 = "1";
    /**
     * The single-character type attribute values, which getCSSPropertiesFromAttributes matches
     * case-sensitively.
     */
    public final static String TYPE_LOWER_A = "a";
    public final static String TYPE_UPPER_A = "A";
    public final static String TYPE_LOWER_I = "i";
    public final static String TYPE_UPPER_I = "I";
    
    /**
     * Marker code, as mapped in init. -1 means not set yet. 9 draws the parent list's item image,
     * and 10 draws this item's own image.
     */
    private int listStyleType = -1;
    /**
     * Ordinal used for numbered labels. -1 means not set yet, and it is filled from the value
     * attribute or by the enclosing list.
     */
    private int listItemValue = -1;
    /**
     * Text marker, such as "iv.", built in layoutElement only for codes 3 to 7. For other codes it
     * stays null.
     */
    private String theLabel = null;
    /**
     * Pixel width of theLabel in iFont. It stays 0 when there is no text marker, and
     * isElementIntersecting then falls back to 16.
     */
    private int theLabelWidth = 0;
    /**
     * Font for the text marker. A null value makes layoutElement and paintElement return early.
     */
    private Font iFont = null;
    
    /**
     * Factory used to create a fresh item node.
     */
    public static Node getInstance() {
        return new HTMLLIElementImpl();
    }

    /**
     * Puts every field back to its declared initial value, so a reused instance starts unset, with
     * no label, font or ordinal left over.
     */
    public void resetObject() {
        listStyleType = -1;
        listItemValue = -1;
        theLabel = null;
        theLabelWidth = 0;
        iFont = null;
    }
    
    /**
     * Drops the label and font references before the superclass tears down the rest.
     */
    public void destroyed(){
        theLabel = null;
        iFont = null;
        super.destroyed();
    }

    /**
     * The steps are ordered: the list ancestor must be known before ordering is inherited or the
     * item registered, and the font is set last, just before the inited flag.
     */
    public void init() {
        super.init();

        // Find parent ol or ul
        boolean foundParent = false;
        Node parentOlUl;
        // The climb stops at the body, so a list outside the body is never taken as the parent.
        for (parentOlUl = getParentNode(); parentOlUl != null; parentOlUl = parentOlUl.getParentNode()) {
            if (parentOlUl instanceof HTMLBodyElementImpl) break;
            if ((parentOlUl instanceof HTMLOListElementImpl) || (parentOlUl instanceof HTMLUListElementImpl)) {
                foundParent = true;
                break;
            }
        }

        // This path returns before setInited(true), so while isInited() stays false layoutElement
        // and paintElement skip this item.
        if (!foundParent) {
            // Wrap the lone item in a generated ul
            WindowImpl frameInfo = ((HTMLDocumentImpl)this.getOwnerDocument()).getFrameInfo();
            // The created element is cast to HTMLUListElementImpl below. It is marked as
            // generated, and its top and bottom are set to be removed.
            parentOlUl = ((HTMLDocumentImpl)frameInfo.getDocument()).createElementByTagID(2486644);
            ((HTMLRenderingElementImpl)parentOlUl).setCreatedByUs(true);
            ((HTMLUListElementImpl)parentOlUl).setRemoveTopBottom(true);
            // The new list goes where this item was, and the item moves inside it. The parser's
            // last container then points at the new list so that following items parsed land in it
            // too.
            getParentNode().appendChild(parentOlUl);
            parentOlUl.appendChild(this);
            ((HTMLParser)frameInfo.getParser()).setLastContainer((ElementImpl)parentOlUl);
            return;
        }

        // Set when an image marker is chosen. It then blocks the list-style-type mapping and the
        // inheritance from the parent.
        boolean hasImg = false;

        // The image marker is considered only when image loading is enabled in the view's
        // settings. Otherwise the keyword path below decides the marker.
        if (AdvancedPanel.isLoadImageEnable(getViewContext())) {
            String imgVal = getCSSPropertyValue(4579730);
            // Any non-empty value other than "none" selects code 10, even if the load below fails.
            // In that case paintElement draws a filled circle instead.
            if ((imgVal.length() != 0) && !imgVal.equals(TYPE_NONE)) {
                listStyleType = 10;
                hasImg = true;
                // Strips a url(...) wrapper. For example, url(dot.png) becomes dot.png, and a bare
                // value is used as it is.
                if (imgVal.startsWith("url(") && imgVal.endsWith(")")) {
                    imgVal = imgVal.substring(4, imgVal.length() - 1);
                }

                WindowImpl wi = ((HTMLDocumentImpl)this.getOwnerDocument()).getFrameInfo();
                ParseURL parsedURL;
                // The value is resolved against the frame's URL and loaded with this item as the
                // target. Any exception is printed and swallowed, so init goes on.
                try {
                    parsedURL = ParseURL.resolveURLForParse(wi.getParsedURL(), imgVal);
                    String src = parsedURL.toString();
                    wi.loadImage(this, src, parsedURL.getScheme());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        
        // The attribute is parsed with toPointParam. Its -30000 result is taken as unparsable and
        // maps back to -1, leaving the ordinal to be inherited.
        String val = getAttributeByID(4555413);
        if (val.length() != 0) {
            listItemValue = ParserTools.toPointParam(val, 100, this);
            if (listItemValue == -30000) listItemValue = -1;
        }

        if (!hasImg) {
            val = getCSSPropertyValue(5000808);
            if (val.length() != 0) {
                // Dispatches on the first character, then checks the whole keyword. A value that
                // matches no keyword leaves listStyleType at -1.
                switch (val.charAt(0)) {
                    case 'd':
                        if (val.equals(TYPE_DISC)) listStyleType = 0;
                        else if (val.equals(TYPE_DECIMAL)) listStyleType = 3;
                        break;
                    case 'c':
                        if (val.equals(TYPE_CIRCLE)) listStyleType = 1;
                        break;
                    case 's':
                        if (val.equals(TYPE_SQUARE)) listStyleType = 2;
                        break;
                    case 'l':
                        if (val.equals(TYPE_LOWER_ALPHA)) listStyleType = 4;
                        else if (val.equals(TYPE_LOWER_ROMAN)) listStyleType = 6;
                        break;
                    case 'u':
                        if (val.equals(TYPE_UPPER_ALPHA)) listStyleType = 5;
                        else if (val.equals(TYPE_UPPER_ROMAN)) listStyleType = 7;
                        break;
                    case 'n':
                        if (val.equals(TYPE_NONE)) listStyleType = 8;
                        break;
                }
            }

            // Either field still at -1 is filled from the nearest list ancestor, or by default
            // when there is none.
            if ((listStyleType == -1) || (listItemValue == -1)) inheritOrdering();
        }
        // Registration with the list comes after ordering has been settled, including on the image
        // path.
        setToList();
        // The plain-style font is a starting value. updateFont later replaces it with one that
        // honours style and weight.
        iFont = BrowserUtils.getFont(getCSSPropertyValueOfFontFamily(), Font.PLAIN, getCSSPropertyValueOfFontSize());
        setInited(true);
    }

    /**
     * Sets the listStyleType and the listItemValue if they aren't specified. 
     */
    public void setTypeAndValue(int listStyleType, int listItemValue) {
        // Only fields still at -1 are filled, so a type or ordinal this item already took from its
        // own CSS or attribute is kept.
        if (this.listStyleType == -1) this.listStyleType = listStyleType;
        if (this.listItemValue == -1) this.listItemValue = listItemValue;
    }
    
    /**
     * Reads the raw type attribute. The marker itself comes from CSS, into which
     * getCSSPropertiesFromAttributes maps this attribute.
     */
    public String getType() {
        return getAttributeByID(4710547);
    }

    public void setType(String type) {
        setAttributeByID(4710547, type);
    }

    /**
     * Returns the ordinal, which is -1 while unset.
     */
    public int getValue() {
        return listItemValue;
    }

    /**
     * Takes effect on the next layoutElement, which rebuilds the label from this value.
     */
    public void setValue(int value) {
        listItemValue = value;
    }

    /**
     * The label is rebuilt on every layout, so a changed ordinal or font shows up the next time
     * layout runs. Codes outside 3 to 7 keep the old label and width.
     */
    public void layoutElement(ContainerGeometry cb) {
        
        if (!isInited()) return;
        if (!getUpdatedFromCSS()) updateFromCSS(cb);
        if (!getDisplayType()) return;
        if (iFont == null) return;
        // For example, ordinal 4 gives "4." for code 3 and "iv." for code 6, while ordinal 28
        // gives "AB." for code 5.
        if ((listStyleType >= 3) && (listStyleType <= 7)) {
            switch (listStyleType) {
                case 3:
                    theLabel = new StringBuffer().append(listItemValue).append(".").toString();
                    break;
                    
                case 4:
                    theLabel = new StringBuffer().append(decToAlpha(listItemValue).toLowerCase()).append(".").toString();
                    break;
                    
                case 5:
                    theLabel = new StringBuffer().append(decToAlpha(listItemValue)).append(".").toString();
                    break;
                    
                case 6:
                    theLabel = new StringBuffer().append(decToRoman(listItemValue).toLowerCase()).append(".").toString();
                    break;
                    
                case 7:
                    theLabel = new StringBuffer().append(decToRoman(listItemValue)).append(".").toString();
                    break;
            }
            theLabel.intern();
            // The measured width is used by paintElement to right-align the label and by
            // isElementIntersecting to widen the hit area.
            theLabelWidth = BrowserUtils.computeCharsWidth(iFont, theLabel.toCharArray(), 0, theLabel.length());
        }

        super.layoutElement(cb);
    }

    // Returns -30000 if no rendering element is found.
    private int findFirstNodeHeight(Node firstChildNode) {
        Node nodeToCheck = firstChildNode;
        while (nodeToCheck != null) {
            if (nodeToCheck instanceof HTMLRenderingElement) {
                if (nodeToCheck instanceof HTMLText) {
                    return ((HTMLText)nodeToCheck).getFontAscent();
                }
                if (nodeToCheck instanceof HTMLContainer) {
                    return findFirstNodeHeight(nodeToCheck.getFirstChild());
                }
                return ((HTMLRenderingElement)nodeToCheck).getElementHeight();
            }
            nodeToCheck = nodeToCheck.getNextSibling();
        }
        return -30000;
    }

    /**
     * The content is painted first by the superclass, and the marker is then drawn on top in the
     * left margin.
     */
    public void paintElement(Graphics g, Rectangle ca) {
        if (!isInited()) {
            return;
        }
        if (!getDisplayType()) return;
        if (!getVisibilityType()) return;
        
        if (iFont == null) return;

        super.paintElement(g, ca);


        // Colour falls back in order: the CSS value, the view's configured text colour, then
        // black.
        Color col = BrowserUtils.getColor(getCSSPropertyValue(18201026));
        if (col == null) {
            col = ColorPanel.getTEXT_COLOR(getViewContext());
        }

        if (col == null) {
            col = Color.black;
        }
        
        g.setColor(col);
        
        // The font is needed only for the text markers, codes 3 to 7.
        if (listStyleType > 2) {
            g.setFont(iFont);
        }
        
        // Graphic markers start 16 scaled pixels left of the element. Their vertical place follows
        // the first child's baseline, or the item font's ascent when there is no rendering child.
        int x = useScaleFactorOn(-16);
        int height = findFirstNodeHeight(getFirstChild());
        if (height == -30000) height = iFont.getAscent();
        // Code 8 (none) and any unset code match no case, so no marker is drawn.
        switch (listStyleType) {
            case 0: // TYPE_DISC:
                drawFillCircle(getElementLeft() + x,
                        getElementTop() + height - useScaleFactorOn(6), g);
                break;
                
            case 1: // TYPE_CIRCLE:
                drawEmptyCircle(getElementLeft() + x,
                        getElementTop() + height - useScaleFactorOn(6), g);
                break;
                
            case 2: // TYPE_SQUARE:
                g.fillRect(getElementLeft() + x,
                        getElementTop() + height - useScaleFactorOn(6), useScaleFactorOn(5), useScaleFactorOn(5));
                break;

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // The label's right end sits 12 pixels left of the element's left edge. For
                // example, with left 100 and a width of 18 it starts at x 70.
                g.drawString(theLabel, getElementLeft() - theLabelWidth - 12, getElementTop() + iFont.getAscent());
                break;
                
            case 9: {
                // Bullet image of the parent list
                Image img = null;

                Node parentOlUl;
                // Uses the item image of the nearest ordered or unordered list ancestor. Reaching
                // the body or running out of ancestors gives no image, and the disc is drawn
                // instead.
                for (parentOlUl = getParentNode(); parentOlUl != null; parentOlUl = parentOlUl.getParentNode()) {
                    if (parentOlUl instanceof HTMLBodyElementImpl) {
                        img = null;
                        break;
                    }
                    if (parentOlUl instanceof HTMLOListElementImpl) {
                        img = ((HTMLOListElementImpl)parentOlUl).getItemImage();
                        break;
                    } else {
                        if (parentOlUl instanceof HTMLUListElementImpl) {
                            img = ((HTMLUListElementImpl)parentOlUl).getItemImage();
                            break;
                        }
                    }
                }

                // The image is placed so its bottom is 2 pixels above the baseline, using the
                // unscaled height, and it is drawn at the scaled size.
                if (img != null) {
                    int imgW = img.getWidth();
                    int imgH = img.getHeight();
                    g.drawImage(img, getElementLeft() + x,
                            getElementTop() + height - imgH - 2, useScaleFactorOn(imgW), useScaleFactorOn(imgH));
                    
                } else {
                    drawFillCircle(getElementLeft() + x,
                            getElementTop() + height - useScaleFactorOn(6), g);
                }
                break;
            }

            // Code 10 draws the image held in the inherited backgroundImage field, and falls back
            // to the disc while that field is null.
            case 10: {
                // Bullet image from list-style-image
                Image img = super.backgroundImage;
                if (img != null) {
                    int imgW = img.getWidth();
                    int imgH = img.getHeight();
                    g.drawImage(img, getElementLeft() + x,
                            getElementTop() + height - imgH - 2, useScaleFactorOn(imgW), useScaleFactorOn(imgH));
                } else {
                    drawFillCircle(getElementLeft() + x,
                            getElementTop() + height - useScaleFactorOn(6), g);
                }
                break;
            }
        }
    }

    /**
     * Called when an image marker has data to show. It repaints only the marker box that
     * paintElement computes for codes 9 and 10. It returns false when the element is destroyed,
     * has no window, or throws, and true once repainting has been asked for.
     */
    protected boolean repaintImage(Image image) {
        try {

            if (isDestroyed()) {
                return false;
            }

            WindowImpl wi = ((HTMLDocumentImpl)this.getOwnerDocument()).getFrameInfo();
            if (wi == null) {
                return false;
            }

            // Nothing is laid out yet, so there is no area to repaint. Returning true reports the
            // image as handled.
            if (this.getElementWidth() == 0) {
                // The element is not laid out yet.
                return true;
            }

            Render r = wi.getRender();

            int imgW = useScaleFactorOn(image.getWidth());
            int imgH = useScaleFactorOn(image.getHeight());

            // Regenerate the drawing
            int x = useScaleFactorOn(-16);
            int height = findFirstNodeHeight(getFirstChild());
            if (height == -30000) height = iFont.getAscent();
            int x1 = getElementLeft() + x;
            // Uses the same geometry as paintElement, so the repainted box covers the drawn image.
            // That includes the unscaled height in the vertical offset.
            int y1 = getElementTop() + height - image.getHeight() - 2;

            // The rectangle is borrowed from the pool and given back right after the repaint
            // request.
            Rectangle ca = PoolManager.getRectangle();
            ca.setBounds(x1, y1, imgW, imgH);
            
            r.repaintRectangle(ca);
            
            PoolManager.recycleRectangle(ca);
            return true;
        } catch (Throwable t) {
            t.printStackTrace();
            if (HTMLImageElementImpl.IMAGES_ERRORS) {
                t.printStackTrace();
            }
        }
        return false;
    }

    /**
     * A rectangle overlap test with inclusive edges. An element with zero width or height never
     * intersects.
     */
    public boolean isElementIntersecting(Rectangle d) {
        if (d == null) {
            return false;
        }
        
        int w = getElementWidth();
        if (w == 0) return false;
        
        int h = getElementHeight();
        if (h == 0) return false;
        
        int x = getElementLeft();
        int y = getElementTop();
        // Include the marker area left of the element
        int li_marg_pad = (theLabelWidth == 0) ? 16 : theLabelWidth;
        x -= li_marg_pad; 
        w += li_marg_pad;
        
        if (((x + w - 1) < d.x) || ((y + h - 1) < d.y) || (x > (d.x + d.width - 1)) || (y > (d.y + d.height - 1))) {
            return false;
        }
        return true;
    }

    /**
     * Draws a filled dot from concentric 63-point outlines, shrinking from radius r down to 1,
     * plus the centre pixel. At scale 5 the radius is 5/2 = 2, so two outlines are drawn.
     */
    private void drawFillCircle(int x, int y, Graphics g) {
        int r = useScaleFactorOn(5) / 2;
        x += r;
        y += r;
        
        g.drawLine(x, y, x, y); // The center of the circle.
        for (int j = 0; j < r; j++) {
            int i = 0;
            int radius = r - j;
            int x1 = BrowserUtils.round(BrowserUtils.cos(i) * radius) + x;
            int y1 = BrowserUtils.round(BrowserUtils.sin(i) * radius) + y;
            g.drawLine(x, y, x1, y1);
            for (int k = 1; k < 63; k++) {
                int x2 = BrowserUtils.round(BrowserUtils.cos(k) * radius) + x;
                int y2 = BrowserUtils.round(BrowserUtils.sin(k) * radius) + y;
                g.drawLine(x1, y1, x2, y2);
                x1 = x2;
                y1 = y2;
            }
        }
    }
    
    /**
     * Draws a single 63-point outline at radius r, the same radius drawFillCircle starts from,
     * around the same centre.
     */
    private void drawEmptyCircle(int x, int y, Graphics g) {
        int r = useScaleFactorOn(5) / 2;
        x += r;
        y += r;
        int i = 0;
        int radius = r;
        int x1 = BrowserUtils.round(BrowserUtils.cos(i) * radius) + x;
        int y1 = BrowserUtils.round(BrowserUtils.sin(i) * radius) + y;
        for (int j = 1; j < 63; j++) {
            int x2 = BrowserUtils.round(BrowserUtils.cos(j) * radius) + x;
            int y2 = BrowserUtils.round(BrowserUtils.sin(j) * radius) + y;
            g.drawLine(x1, y1, x2, y2);
            x1 = x2;
            y1 = y2;
        }
    }

    /**
     * The nearest list ancestor fills any unset fields through its inheritOrdering. Unlike init,
     * this climb does not stop at the body.
     */
    private void inheritOrdering() { // ul or ol parent
        for (Node oup = getParentNode(); oup != null; oup = oup.getParentNode()) {
            if (oup instanceof HTMLUListElementImpl) {
                ((HTMLUListElementImpl)oup).inheritOrdering(this);
                return;
            } else {
                if (oup instanceof HTMLOListElementImpl) {
                    ((HTMLOListElementImpl)oup).inheritOrdering(this);
                    // After a positive ordinal, the ordered list's counter moves to one past it.
                    // For example, an item with ordinal 5 makes the next item 6.
                    if (listItemValue > 0) ((HTMLOListElementImpl)oup).setListCounter(listItemValue + 1);
                    return;
                }
            }
        }
        
        // With no list ancestor at all, the item defaults to a disc with ordinal 0.
        if ((listStyleType == -1) || (listItemValue == -1)) {
            listStyleType = 0; // TYPE_DISC;
            listItemValue = 0;
        }
    }

    /**
     * Hands this item to the nearest list ancestor through setItemPointer. With no such ancestor,
     * nothing is registered.
     */
    private void setToList() { // ul or ol parent
        for (Node oup = getParentNode(); oup != null; oup = oup.getParentNode()) {
            if (oup instanceof HTMLUListElementImpl) {
                ((HTMLUListElementImpl)oup).setItemPointer(this);
                return;
            } else {
                if (oup instanceof HTMLOListElementImpl) {
                    ((HTMLOListElementImpl)oup).setItemPointer(this);
                    return;
                }
            }
        }
    }

    /**
     * An li appended inside an li is redirected to the nearest ul, ol or body ancestor, so it
     * becomes a sibling rather than a nested child. Other nodes are appended normally.
     */
    public Node appendChild(Node newChild) throws DOMException {
        if (newChild instanceof HTMLLIElementImpl) {
            Node firstParent;
            for (firstParent = getParentNode(); firstParent != null; firstParent = firstParent.getParentNode()) {
                if (firstParent instanceof HTMLBodyElementImpl) break;
                if ((firstParent instanceof HTMLUListElementImpl) || (firstParent instanceof HTMLOListElementImpl)) break;
            }
            
            // The parser's last container is moved to that ancestor so that content parsed
            // afterwards goes there as well. If the climb ran out of ancestors, nothing is
            // appended and null is returned.
            if (firstParent != null) {
                ((HTMLParser)((HTMLDocumentImpl)this.getOwnerDocument()).getFrameInfo().getParser()).setLastContainer((ElementImpl)firstParent);
                return firstParent.appendChild(newChild);
            }
            return null;
        } else {
            return super.appendChild(newChild);
        }
    }
    
    /**
     * Converts an ordinal to bijective base-26 letters. For example, 26 gives "Z", 27 gives "AA",
     * and 28 recurses on 27/26 = 1 for "A" and adds 'A'+1 to give "AB".
     */
    private String decToAlpha(int dec) {
        int aDec = dec - 1;

        if (aDec < 26) {
            return new StringBuffer().append("").append((char)('A' + aDec)).toString();
        } else {
            int newDec = aDec / 26;
            String addStr = decToAlpha(newDec);
            return new StringBuffer().append(addStr).append((char)('A' + aDec % 26)).toString();
        }
    }

    /**
     * Converts an ordinal one decimal digit at a time, ones up to thousands, and prepends each
     * digit's numerals. For example, 1994 gives IV, then XC, then CM, then M, for "MCMXCIV".
     */
    private String decToRoman(int dec) {
        String last = null;

        last = digitToRoman(dec % 10, "I", "V", "X");
        dec /= 10;
        last = new StringBuffer().append(digitToRoman(dec % 10, "X", "L", "C")).append(last).toString();
        dec /= 10;
        last = new StringBuffer().append(digitToRoman(dec % 10, "C", "D", "M")).append(last).toString();
        dec /= 10;
        last = new StringBuffer().append(digitToRoman(dec % 10, "M", "H", " ")).append(last).toString();
        dec /= 10;

        return last;
    }

    /**
     * Writes one decimal digit in numerals, using the given one, five and ten symbols for its
     * place. For example, 4 in the tens place gives "XL". A zero, or any value outside 1 to 9,
     * gives an empty string.
     */
    private String digitToRoman(int dec, String lower, String center, String upper) {
        switch (dec) {
            case 1:
                return lower;
                
            case 2:
                return new StringBuffer().append(lower).append(lower).toString();
                
            case 3:
                return new StringBuffer().append(lower).append(lower).append(lower).toString();
                
            case 4:
                return new StringBuffer().append(lower).append(center).toString();
                
            case 5:
                return center;
                
            case 6:
                return new StringBuffer().append(center).append(lower).toString();
                
            case 7:
                return new StringBuffer().append(center).append(lower).append(lower).toString();
                
            case 8:
                return new StringBuffer().append(center).append(lower).append(lower).append(lower).toString();
                
            case 9:
                return new StringBuffer().append(lower).append(upper).toString();
                
            case 0:
            default:
                return "";
        }
    }

    public String getTagName() {
        return "LI"; //$NON-NLS-1$
    }
    
    /**
     * Numeric tag code for this element, used alongside getTagName.
     */
    public int getTagNameCode() {
        return 2388235;
    }
    
    /**
     * Reports whether the given tag code closes this element.
     */
    public boolean equalsEndTag(int tagIndex) {
        return (tagIndex == 3416443);
    }
    
    /**
     * Returns the list of CSS properties from attributes.
     * The type attribute is mapped to list-style-type:
     * TYPE_DECIMAL      : "decimal" (1, 2, 3, 4 ...)
     * TYPE_CIRCLE       : "circle" (&#9900;)
     * TYPE_DISC         : "disc" (&#8226;)
     * TYPE_LOWER_ALPHA  : "lower-alpha" (a, b, c, d ...)
     * TYPE_UPPER_ALPHA  : "upper-alpha" (A, B, C, D ...)
     * TYPE_LOWER_ROMAN  : "lower-roman" (i, ii, iii, iv ...)
     * TYPE_UPPER_ROMAN  : "upper-roman" (I, II, III, IV ...)
     * TYPE_SQUARE       : "square" (&#9642;)
     */
    public CSSProperties getCSSPropertiesFromAttributes() {
        // Starts from the superclass's properties. The map is created only when a type value
        // matches, so the result can still be null.
        CSSProperties res = super.getCSSPropertiesFromAttributes();
        String val = getAttributeByID(4710547);
        if (val.length() != 0) {
            // Keyword values are matched case-insensitively, while "1", "a", "A", "i" and "I" are
            // matched exactly. That is why 'a' and 'A' map to different styles, and a value that
            // matches nothing adds no property.
            switch (val.charAt(0)) {
                case '1':{
                    if (val.equals(TYPE_1)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808,
                                TYPE_DECIMAL, null, false);
                    }
                    break;
                }
                case 'c':
                case 'C':{
                    if (val.toLowerCase().equals(TYPE_CIRCLE)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808,
                                TYPE_CIRCLE, null, false);
                    }
                    break;
                }
                case 'd':
                case 'D':{
                    if (val.toLowerCase().equals(TYPE_DISC)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808, TYPE_DISC,
                                null, false);
                    }
                    break;
                }
                case 's':
                case 'S':{
                    if (val.toLowerCase().equals(TYPE_SQUARE)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808, TYPE_SQUARE,
                                null, false);
                    }
                    break;
                }
                case 'a':{
                    if (val.equals(TYPE_LOWER_A)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808,
                                TYPE_LOWER_ALPHA, null, false);
                    }
                    break;
                }
                case 'A':{
                    if (val.equals(TYPE_UPPER_A)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808,
                                TYPE_UPPER_ALPHA, null, false);
                    }
                    break;
                }
                case 'i':{
                    if (val.equals(TYPE_LOWER_I)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808,
                                TYPE_LOWER_ROMAN, null, false);
                    }
                    break;
                }
                case 'I':{
                    if (val.equals(TYPE_UPPER_I)) {
                        if (res == null) {
                            res = new CSSProperties();
                        }
                        res.put(5000808,
                                TYPE_UPPER_ROMAN, null, false);
                    }
                    break;
                }
            }
        }
        return res;
    }
    
    // Overwrite in inheriting classes if needed.
    public boolean canAlign() {
        return false;
    }
    
    /**
     * For code 10, the inherited backgroundImage field is what paintElement draws as the marker,
     * so it is not painted again as a background.
     */
    public void paintDownlineBackgroundImage(Graphics g, Image img, Rectangle cb) {
        if (listStyleType != 10) {
            super.paintDownlineBackgroundImage(g, img, cb);
        }
    }

    /**
     * The font is rebuilt after the superclass has applied the new scale, so the font size it
     * reads reflects the new factor.
     */
    public void setScaleFactor(int sf) {
        super.setScaleFactor(sf);
        updateFont();
    }
    
    /**
     * Rebuilds iFont from the current CSS family, size, style and weight. Style bit 2 is set for
     * any non-empty style other than "normal", and bit 1 when BrowserUtils.isBold accepts the
     * weight.
     */
    public void updateFont() {
        //  Update font
        String iFontName = getCSSPropertyValueOfFontFamily();
        int fontSize = getCSSPropertyValueOfFontSize();
        
        int style = 0;
        String iFontStyle = getCSSPropertyValue(4798222)
                .toLowerCase();
        if ((iFontStyle.length() != 0) && !iFontStyle.equals("normal"))  //$NON-NLS-1$
                style += 2;
        String iFontWeight = getCSSPropertyValue(20657358)
                .toLowerCase();
        if ((iFontWeight.length() != 0)) {
            if (BrowserUtils.isBold(iFontWeight, this))
                style += 1;
        }
        iFont = BrowserUtils.getFont(iFontName, style, fontSize);
    }
}
