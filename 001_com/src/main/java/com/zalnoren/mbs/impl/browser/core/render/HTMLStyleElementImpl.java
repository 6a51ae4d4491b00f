/*
 * Represents a style element that takes no space in layout and draws nothing. It keeps a disabled
 * flag and owns one CSSStyleSheetImpl built with this element as its argument. The media and type
 * attributes are read and written through numeric attribute IDs. Script property lookups return
 * the style sheet for one hashed name and pass every other name to HTMLRenderingElementImpl.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.css.CSSStyleSheetImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;

public class HTMLStyleElementImpl extends HTMLRenderingElementImpl {

    private boolean disabled = false;
    /**
     * Created once with the element and never replaced, so getSheet and the script lookup in get
     * return the same object for the element's whole life.
     */
    private CSSStyleSheetImpl styleSheet = new CSSStyleSheetImpl(this);
    public static String className = "style";

    public static Node getInstance() {
        return new HTMLStyleElementImpl();
    }

    /**
     * The empty bodies mean the element adds nothing to layout, painting or last-row alignment,
     * whatever its content.
     */
    public void layoutElement(ContainerGeometry containerGeometry) {
    }

    public void paintElement(Graphics graphics, Rectangle rectangle) {
    }

    public void alignLastRow(Node n, ContainerGeometry containerGeometry) {
    }

    /**
     * Only the disabled flag is restored here; the style sheet object and the attributes stay as
     * they were.
     */
    public void resetObject() {
        disabled = false;
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public String getMedia() {
        return getAttributeByID(102668);
    }

    public void setMedia(String media) {
        setAttributeByID(102668, media);
    }

    public String getType() {
        return getAttributeByID(4710547);
    }

    public void setType(String type) {
        setAttributeByID(4710547, type);
    }

    public CSSStyleSheetImpl getSheet() {
        return styleSheet;
    }

    public String getTagName() {
        return "STYLE";
    }

    public int getTagNameCode() {
        return 5399154;
    }

    public boolean equalsEndTag(int tag) {
        return tag == 6442587;
    }

    public String getClassName() {
        return className;
    }

    public Object get(String name, Scriptable start) {
        switch (JSConstants.jsHash(name)) {
            // "sheet"
            case 109403487:
                return styleSheet;
            default:
                return super.get(name, start);
        }
    }

    /**
     * Uses the same hash as get, so script code that tests for the property finds it and then
     * receives the style sheet.
     */
    public boolean has(String name, Scriptable start) {
        switch (JSConstants.jsHash(name)) {
            case 109403487:
                return true;
            default:
                return super.has(name, start);
        }
    }
}
