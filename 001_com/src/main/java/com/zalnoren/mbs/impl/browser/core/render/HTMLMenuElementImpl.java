/*
 * Represents the MENU element, reusing unordered-list behaviour and changing only the tag name,
 * its code and the end-tag code it accepts.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import org.w3c.dom.Node;

public class HTMLMenuElementImpl extends HTMLUListElementImpl {
	public static Node getInstance() {
		return new HTMLMenuElementImpl();
	}

	public String getTagName() {
		return "MENU";
	}
	public int getTagNameCode() {
		return 4863116;
	}
	public boolean equalsEndTag(int code) {
		return code == 5902747;
	}
}
