/*
 * Head element node with no visual role: its layout, paint and last-row alignment methods do
 * nothing, so it only holds the profile attribute and reports its tag name and codes.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;

public class HTMLHeadElementImpl extends HTMLRenderingElementImpl
                                 implements HTMLContainer{
 
    /**
     * 
     * Factory method for creating Head objects.
     * 
     */
    public static Node getInstance(){
        return new HTMLHeadElementImpl();
    }

    /**
     * 
     * Head is not laid out
     * 
     */
    public void layoutElement(ContainerGeometry dim){
    }

    /**
     * 
     * Don't paint it
     * 
     */
    public void paintElement(Graphics gr,Rectangle updateArea){
    }

    /**
     * 
     * Don't align it
     * 
     */
    public void alignLastRow(Node last,ContainerGeometry dim){
    }
    
    public String getProfile() {
        // getProfile and setProfile use the same attribute id, so a value set here is what the
        // getter returns.
        return getAttributeByID(4375919);
    }

    public void setProfile(String profile) {
        setAttributeByID(4375919, profile);
    }

    public String getTagName() {
        return "HEAD";
    }

    public int getTagNameCode() {
        return 4292743;
    }

    /**
     * Only this one tag id counts as a match; any other id returns false.
     */
    public boolean equalsEndTag(int tagNameId) {
        return tagNameId == 5345531;
    }
    
   
}
