package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.AttrImpl;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

/**
 * Root element: it lays out, paints and aligns nothing itself.
 */
public class HTMLHtmlElementImpl extends HTMLRenderingElementImpl implements HTMLContainer {
  
    /** Node factory */
    public static Node getInstance() {
        return new HTMLHtmlElementImpl();
    }
    
    
    /*-----------------------------------------------*\
    || Public Implementation of abstract Element methods ||
    \*-----------------------------------------------*/

    /** Nothing to lay out */
    public void layoutElement(ContainerGeometry dim){
    }

    /** Doesn't paint anything */
    public void paintElement(Graphics gr,Rectangle updateArea){
    }

    /** Doesn't align anything */
    public void alignLastRow(Node last,ContainerGeometry dim){
    }
    


    public String getVersion() {
        return getAttributeByID(14225877);
    }

    public void setVersion(String version) {
        setAttributeByID(14225877, version);
    }

    public String getTagName() {
        return "HTML";
    }

    public int getTagNameCode() {
        return 4567655;
    }

    /**
     * Only the single given tag id closes this element.
     */
    public boolean equalsEndTag(int tagNameId) {
        return tagNameId == 5623035;
    }
    /**
     * 
     * In the case of a duplicate html tag in the same document
     * append the attributes of that tag to this (the first) one
     * 
     * @param html2Tag the duplicate html tag
     * 
     */
    public void addHtmlStyle(HTMLHtmlElementImpl html2Tag) {
        
        if (HTMLParser.DOM_TREE_FIX_DEBUG) {
            System.out.println("2 html tags, join attributes of the second html to first");
        }
        
        // The second tag's attribute nodes are linked in as they are, not copied, so both tags
        // reach the same chain.
        AttrImpl html2Attr = html2Tag.firstAttribute;
        AttrImpl html1Attr = this.firstAttribute;
        AttrImpl tmpAttr = null;
        
        // Finds the last attribute. tmpAttr stays null when this tag has none.
        while (html1Attr != null) {
            tmpAttr = html1Attr;
            html1Attr = html1Attr.getNextAttr();
        }
        
        //add first attr of the second html to the end of first html attributtes
        if (tmpAttr == null) {
            // With no attributes of its own, this tag simply takes over the second tag's chain.
            this.firstAttribute = html2Attr;
        } else {
            tmpAttr.setNextAttr(html2Attr);
        }

        String style2 = html2Tag.getAttributeByID(5000562);
        
        if (style2 != "" && style2.charAt(0) == '{') {
            style2 = style2.substring(1, style2.length() - 1);
        }
    }
    
    /*-----------------------------------------------*\
    || Public Implementation of NodeElement methods   ||
    \*-----------------------------------------------*/

    public String getClassName() {
        return className;
    }
    
    public static String className = "HTMLHtmlElement";
}
