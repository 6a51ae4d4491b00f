/*
 * Represents the NOFRAMES element, inheriting NOSCRIPT's child handling and styling, and reports
 * its offset width and height as the element's own laid-out size.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import org.w3c.dom.Node;

public class HTMLNoFramesElementImpl extends HTMLNoScriptElementImpl {
	public static Node getInstance() {
		return new HTMLNoFramesElementImpl();
	}

	public String getTagName() {
		return "NOFRAMES";
	}
	public int getTagNameCode() {
		return 8984013;
	}

	public boolean equalsEndTag(int code) {
		return code == 10041787;
	}
	
	public int getOffsetWidth(){
		return getElementWidth();
	}
	public int getOffsetHeight(){
		return getElementHeight();
	}

}
