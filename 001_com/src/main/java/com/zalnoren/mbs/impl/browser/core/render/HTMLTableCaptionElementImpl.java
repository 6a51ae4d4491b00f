package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLTableCaptionElementImpl extends HTMLRenderingElementImpl implements HTMLContainer, HTMLElementInBody {

    public static final int  CAPTON_ALIGN_TOP       = 0;
    public static final int  CAPTON_ALIGN_BOTTOM    = 1;
    public static final int  CAPTON_ALIGN_LEFT      = 2;
    public static final int  CAPTON_ALIGN_RIGHT     = 3;


    private int alignType = CAPTON_ALIGN_TOP;

    public static Node getInstance() {
        return new HTMLTableCaptionElementImpl();
    }

    /**
     * @return String
     */

    public String getAlign() {
        return  getAttributeByID(13905088);
    }

    public void setAlign(String align) {
        setAttributeByID(13905088, align);
    }


    public int getAlignType() {
        return alignType;
    }

    /**
     * alignType is reset to top here, and only "bottom" sets it otherwise; this is the only place it
     * is set. "left" and "right" become a style property instead. "top" or any other value adds
     * nothing and leaves alignType at top. The comparison ignores case.
     */
    public CSSProperties getCSSPropertiesFromAttributes() {
        CSSProperties result;
        result = super.getCSSPropertiesFromAttributes();
        String align = getAttributeByID(13905088);
        alignType = CAPTON_ALIGN_TOP;
        // With an empty attribute, super's result is returned unchanged, which may be null.
        if (align.length() != 0) {
            String lowerCaseAlign = align.toLowerCase();
            if (lowerCaseAlign.equals("bottom")) {
                alignType = CAPTON_ALIGN_BOTTOM;
            }
            else if (lowerCaseAlign.equals("left")) {
                // super may return null, so a properties object is created only when there is
                // something to put in it.
                if (result == null) {
                    result = new CSSProperties();
                }
                result.put(13655300,
                        "left", null, false);
            }
            else if (lowerCaseAlign.equals("right")) {
                if (result == null) {
                    result = new CSSProperties();
                }
                result.put(13655300,
                        "right", null, false);
            }
        }
        return result;
    }

    public void addDefaultTable(StyleCoupleList tables) {
        tables.addElement(CSSDefaultTables.captionTable);
    }

    /**
     * @see NodeImpl
     */

    public String getTagName() {
        return "CAPTION";
    }

    /**
     * @see NodeImpl
     */

    public int getTagNameCode() {
        return 7781378;
    }


    /**
     * @see NodeImpl
     */

    public boolean equalsEndTag(int tag) {
        return tag == 8814683;
    }

    /**
     * Implements the <code>appendChild()</code> method.
     * <p>
     * Table sections, rows and cells are appended to the caption's parent
     * instead of the caption itself.
     *
     * @param child the new child node; must not be null.
     * @return The newly added child node.
     */

    public Node appendChild(Node child) throws DOMException {
        // The caption must already have a parent here. The returned node is whatever the parent's
        // appendChild returns.
        if (    (child instanceof HTMLTableSectionElementImpl) ||
                (child instanceof HTMLTableRowElementImpl) ||
                (child instanceof HTMLTableCellElementImpl)) {
            return getParentNode().appendChild(child);
        }
        return super.appendChild(child);
    }
}
