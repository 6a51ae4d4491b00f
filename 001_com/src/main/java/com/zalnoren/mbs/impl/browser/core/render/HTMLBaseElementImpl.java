/*
 * Base element with empty layout, painting and row alignment. Its only effect comes after an
 * attribute is stored: the attribute ID the area element uses for href also sets the document's
 * base href, and one other ID sets the document's target.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLBaseElementImpl extends HTMLRenderingElementImpl {

    public static Node getInstance() {
	return new HTMLBaseElementImpl();
    }

    public void layoutElement(ContainerGeometry container) {
    }

    public void paintElement(Graphics dest,
                             final Rectangle descendantCleanRect) {}

    public void alignLastRow(Node descendant, ContainerGeometry container) {}

    public void setAttributeByID(final int key, final String value)
	throws DOMException {
	super.setAttributeByID(key, value);
	if (key == 5391527) {
          ((HTMLDocumentImpl) getOwnerDocument()).setBaseHref(value);
	} else if (key == 20119699) {
	    ((HTMLDocumentImpl) getOwnerDocument()).setTarget(value);
        }
    }

    public String getTagName() {
	return "BASE";
    }

    public int getTagNameCode() {
	return 4343809;
    }
}
