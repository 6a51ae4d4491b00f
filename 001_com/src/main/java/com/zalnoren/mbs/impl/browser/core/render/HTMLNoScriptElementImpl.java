/*
 * Represents the NOSCRIPT element as an inline container that refuses every child while JavaScript
 * is enabled for its view, so its fallback content enters the tree only when scripts are off. It
 * cannot be aligned and takes the plain inline default style table.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLNoScriptElementImpl 
	extends HTMLRenderingElementImpl 
	implements HTMLContainer
{
	public static Node getInstance() {
		return new HTMLNoScriptElementImpl();
	}

	public String getTagName() {
		return "NOSCRIPT";
	}
	public int getTagNameCode() {
		return 9030093;
	}
	public boolean equalsEndTag(int code) {
		return code == 10074555;
	}
	
	
	public Node appendChild(Node newChild) throws DOMException {
		// Rejected children are not appended and null is returned; the setting is read on each
		// call, so it decides each child separately.
		if(AdvancedPanel.isJavaScriptEnabled(getViewContext())) return null;
		return super.appendChild( newChild );
	}
	
	public boolean canAlign(){
		return false;
	}
	
	public void addDefaultTable(StyleCoupleList styleCoupleList) {
		styleCoupleList.addElement(CSSDefaultTables.plainInlineTable);
	}

}
