/*
 * Represents a column element whose align, ch, chOff, vAlign and width attributes are exposed as
 * getter and setter pairs. Each pair reads and writes one numeric attribute ID in the element's
 * attribute store, so a value that is set is the value later returned. The tag name and tag code
 * are fixed, and the class adds no layout, painting or attribute-to-style mapping of its own.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;

import org.w3c.dom.Node;

public class HTMLTableColElementImpl extends HTMLRenderingElementImpl implements HTMLElementInBody {

    public static Node getInstance() {
        return new HTMLTableColElementImpl();
    }

    /**
     * @return String
     */

    public String getAlign() {
        // These attribute IDs match the ones HTMLTableRowElementImpl uses for align, ch, chOff and
        // vAlign, so a column and a row store these attributes under the same numbers.
        return getAttributeByID(13905088);
    }

    public void setAlign(String align) {
        setAttributeByID(13905088, align);
    }

    /**
     * @return String
     */

    public String getCh() {
        return getAttributeByID(17833506);
    }

    public void setCh(String ch) {
        setAttributeByID(17833506, ch);
    }

    /**
     * @return String
     */

    public String getChOff() {
        return getAttributeByID(5807266);
    }

    public void setChOff(String chOff) {
        setAttributeByID(5807266, chOff);
    }

    /**
     * @return int
     */

    public int getSpan() {
        // No span value is stored, so this returns 0 whatever setSpan was given.
        return 0;
    }

    public void setSpan(int span) {
    }

    /**
     * @return String
     */

    public String getVAlign() {
        return getAttributeByID(13893845);
    }

    public void setVAlign(String vAlign) {
        setAttributeByID(13893845, vAlign);
    }

    /**
     * @return String
     */

    public String getWidth() {
        return getAttributeByID(7447158);
    }

    public void setWidth(String width) {
        setAttributeByID(7447158, width);
    }

    /**
     * @see NodeImpl
     */

    public String getTagName() {
        return "COL";
    }

    /**
     * @see NodeImpl
     */

    public int getTagNameCode() {
        return 3517890;
    }
}
