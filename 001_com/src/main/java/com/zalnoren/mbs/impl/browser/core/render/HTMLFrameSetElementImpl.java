/*
 * Represents a frameset container. It accepts only frame, nested frameset and noscript children,
 * sends window-event attributes to the window instead of storing them, and lays its children out
 * one after another. The other methods are attribute accessors and identity overrides.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class HTMLFrameSetElementImpl extends HTMLRenderingElementImpl implements HTMLContainer {

	/**
	 * Constructor
	 */
	public HTMLFrameSetElementImpl() {
		super();
	}

	public static Node getInstance() {
		return new HTMLFrameSetElementImpl();
	}

	public Node appendChild(Node newChild) throws DOMException {
		// Any other child is not attached, and null is returned in place of the node, so callers
		// can tell that the child was rejected.
		if (newChild instanceof HTMLFrameElementImpl
			|| newChild instanceof HTMLFrameSetElementImpl
			|| newChild instanceof HTMLNoScriptElementImpl) {
			super.appendChild(newChild);
			return newChild;
		}
		return null;
	}

	public void setAttributeByID(int attrID, String value) throws DOMException {
		// The numeric ID is turned back into its key string so that the body element's
		// window-event test can be applied. A matching attribute becomes a property on the window,
		// and a null value is ignored rather than cleared.
		String strName = ParserConstants.cssGetKeyByValue(attrID);
		if (HTMLBodyElementImpl.isEventForWindow(strName)) {
			WindowImpl w = getWindow();
			if (value != null) {
				w.put(strName, w, value);
			}
		} else {
			super.setAttributeByID(attrID, value);
		}
	}

	public void layoutElement(ContainerGeometry parentGeometry) {
		// Styles are taken from CSS once, before the children are laid out. Each child then
		// receives the same parentGeometry rather than its own share of it.
		if (!getUpdatedFromCSS()) {
			updateFromCSS(parentGeometry);
		}
		Node n = getFirstChild();
		while (n != null) {
			try {
				((HTMLRenderingElement) n).layoutElement(parentGeometry);
			} catch (ClassCastException e) {
				// A child that is not an HTMLRenderingElement goes to the exception handler with
				// the parent geometry's current node, and layout continues with its next sibling.
				handleLayoutClassCastException(parentGeometry.currentNode, e);
			}
			n = n.getNextSibling();
		}

	}

	/**
	 * Read once from a system property when the class loads, so changing the property later has no
	 * effect.
	 */
	public static final boolean DUMP =
		Boolean.getBoolean("browser.render.paint.exceptions");

	public String getCols() {
		return getAttributeByID(19249730);
	}

	public void setCols(String cols) {
		setAttributeByID(19249730, cols);
	}

	public String getRows() {
		return getAttributeByID(19610193);
	}

	public void setRows(String rows) {
		setAttributeByID(19610193, rows);
	}

	public String getTagName() {
		return "FRAMESET";
	}

	/**
	 * Retrieves the value of the <code>tagNameCode</code> value.
	 * @return The value of <code>tagNameCode</code> value.
	 */
	public int getTagNameCode() {
		return 9011749;
	}

	public boolean equalsEndTag(int end) {
		return end == 10077371;
	}

	public String getFrameBorder() {
		return getAttributeByID(17858673);
	}

	public String getBorder() {
		return getAttributeByID(17938561);
	}

	/**
	 * Initialize default workspace for implementation
	 */
	public void init() {
		super.init();
	}

	/**
	 * Executed in destructor
	 */
	public void destroyed() {
		super.destroyed();
	}

	public String toString() {
		return getClass().getName()
			+ "@"
			+ hashCode()
			+ ", name:   "
			+ getAttributeByID(4587661);
	}

	/**
	 * Return whether atribute(id) or the name matches (ignoring case) the value
	 * @param id id
	 * @param value value
	 * @return true if one of them matches
	 */
	public boolean hasAttribute(int id, String value) {
		// Same matching rule as in the frame element: the value is compared with the given
		// attribute or the name attribute, ignoring case, and must be non-null.
		return value.equalsIgnoreCase(getAttributeByID(id))
			|| value.equalsIgnoreCase(getAttributeByID(4587661));
	}

	/**
	 * @return the offsetWidth
	 */
	public int getOffsetWidth() {
		return getElementWidth();
	}

	/**
	 * @return the offsetHeight
	 */
	public int getOffsetHeight() {
		return getElementHeight();
	}
}
