/*
 * Holds a title element's text and passes it to the owning document as the page title, taking no
 * part in layout or painting.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class HTMLTitleElementImpl extends HTMLRenderingElementImpl
        implements HTMLContainer {
    /**
     * Set from the latest text child or by setText; setText does not update the document title.
     */
    String text;

    public static Node getInstance() {
        return new HTMLTitleElementImpl();
    }

    public void layoutElement(ContainerGeometry containerGeometry) {
    }

    public void paintElement(Graphics g, Rectangle clip) {
    }

    public void alignLastRow(Node beginNode, ContainerGeometry containerGeometry) {
    }

    public void resetObject() {
        this.text = null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Children are not attached: a Text child's data replaces the stored text and becomes the
     * document title, other nodes are ignored, and the given node is returned either way.
     */
    public Node appendChild(Node newChild) {
        if (newChild instanceof Text) {
            text = ((Text) newChild).getData();
            ((HTMLDocumentImpl) getOwnerDocument()).setTitle(text);
        }
        return newChild;
    }

    public String getTagName() {
        return "TITLE";
    }

    public int getTagNameCode() {
        return 5393683;
    }

    public boolean equalsEndTag(int tagNameCode) {
        return tagNameCode == 6431355;
    }
}
