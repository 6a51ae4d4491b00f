/*
 * Exposes a frame element's attributes as DOM-style getters and setters, and to JavaScript through
 * get, put and has. Those three methods switch on JSConstants.jsHash of the property name and pass
 * any name they do not list to the superclass. Most properties read or write an attribute by its
 * numeric ID, but height and width come from the bounds of the frame info that the window finds
 * under this element's name. getContentDocument returns null.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class HTMLFrameElementImpl extends HTMLRenderingElementImpl {

	public HTMLFrameElementImpl() {
		super();
	}

	public static Node getInstance() {
		return new HTMLFrameElementImpl();
	}

	public String getFrameBorder() {
		return getAttributeByID(17858673);
	}

	public void setFrameBorder(String frameBorder) {
		setAttributeByID(17858673, frameBorder);
	}

	public String getBorder() {
		return getAttributeByID(17938561);
	}

	public String getLongDesc() {
		return getAttributeByID(2209358);
	}

	public void setLongDesc(String longDesc) {
		setAttributeByID(2209358, longDesc);
	}

	public String getMarginHeight() {
		return getAttributeByID(20158656);
	}

	public void setMarginHeight(String marginHeight) {
		setAttributeByID(20158656, marginHeight);

	}

	public String getMarginWidth() {
		return getAttributeByID(7783520);
	}

	public void setMarginWidth(String marginWidth) {
		setAttributeByID(7783520, marginWidth);
	}

	public String getName() {
		return getAttributeByID(4587661);
	}

	public void setName(String name) {
		setAttributeByID(4587661, name);
	}

	/**
	 * noResize is a presence flag: it is true whenever the attribute exists, whatever its value.
	 */
	public boolean getNoResize() {
		return hasAttribute(4802350);
	}

	public void setNoResize(boolean noresize) {
		// Clearing the flag removes the attribute instead of storing a false value, so getNoResize
		// then reports false.
		if (noresize) {
			setAttributeByID(4802350, "noresize");
		} else {
			removeAttributeByID(4802350);
		}
	}

	public String getScrolling() {
		return getAttributeByID(6669570);
	}

	public void setScrolling(String scrolling) {
		setAttributeByID(6669570, scrolling);
	}

	public String getSrc() {
		return getAttributeByID(2672722);
	}

	public void setSrc(String src) {
		setAttributeByID(2672722, src);
	}

	public String getTagName() {
		return "FRAME";
	}

	/**
	 * Retrieves the value of the <code>tagNameCode</code> value.
	 * @return The value of <code>tagNameCode</code> value.
	 */
	public int getTagNameCode() {
		return 5374501;
	}

	// Introduced in DOM Level 2:
	public Document getContentDocument() {
		return null;
	}

	/**
	 * Return whether atribute(id) or the name matches (ignoring case) the value
	 * @param id id
	 * @param value value
	 * @return true if one of them matches
	 */
	public boolean hasAttribute(int id, String value) {
		// Compares the value, ignoring case, first with the requested attribute and then with the
		// attribute getName reads, so either one can match. The value must not be null, because
		// equalsIgnoreCase is called on it.
		return value.equalsIgnoreCase(getAttributeByID(id))
			|| value.equalsIgnoreCase(getAttributeByID(4587661));
	}

	/**
	 * Returns the static className field declared at the bottom of this class, which is "Frame".
	 */
	public String getClassName() {
		return className;
	}

	public String toString() {
		return getClass().getName()
			+ "@"
			+ hashCode()
			+ ", name: "
			+ getAttributeByID(4587661);
	}

	public Object get(String name, Scriptable start) {
		Object res = NOT_FOUND;
		// get and has list the same eleven names. put handles only eight of them: tagName, height
		// and width are not settable here, so writes to them go to super.put.
		switch (JSConstants.jsHash(name)) {
			case -126973835 : //js_marginHeight
				res = getMarginHeight();
				break;
			case 608666069 : //js_noResize
				res = BrowserUtils.getBooleanValueOf(getNoResize());
				break;
			case -2074895571 : //js_longDesc
				res = getLongDesc();
				break;
			case -1221029593 : //js_height
				// The frame info is looked up by the current name on each read. The result is the
				// frame's laid-out size, not a height or width attribute, so renaming the frame
				// changes which frame is measured.
				res = new Integer(getWindow().getFrameInfo(getName()).getBounds().height);
				break;
			case 113126854 : //js_width
				res = new Integer(getWindow().getFrameInfo(getName()).getBounds().width);
				break;
			case -1549184699 : //js_tagName
				res = getTagName();
				break;
			case 3373707 : //js_name name
				res = getName();
				break;
			case 114148 :// js_src 
				res = getSrc();
				break;
			case -630684679 : //js_frameBorder
				res = getFrameBorder();
				break;
			case 417800693 ://js_scrolling
				res = getScrolling();
				break;
			case 979702968 : //js_marginWidth
				res = getMarginWidth();
				break;
			default :
				// Names that are not listed, including a hash that happens to match none of the
				// cases, are resolved by the superclass.
				res = super.get(name, start);
				break;
		}
		return res;
	}

	public void put(String name, Scriptable start, Object value) {
		switch (JSConstants.jsHash(name)) {
			case -126973835 : //js_marginHeight
				setMarginHeight(value.toString());
				break;
			case 3373707 : //js_name
				setName(value.toString());
				break;
			case 417800693 : //js_scrolling
				setScrolling(value.toString());
				break;
			case -2074895571 : //js_longDesc
				setLongDesc(value.toString());
				break;
			case -630684679 : //js_frameBorder
				setFrameBorder(value.toString());
				break;
			case 114148 :// js_src 
				setSrc(value.toString());
				break;
			case 979702968 : //js_marginWidth
				setMarginWidth(value.toString());
				break;
			case 608666069 : //js_noResize
				// Expects a java.lang.Boolean. Any other type, such as a string from script, fails
				// the cast.
				setNoResize((Boolean) value);
				break;
			default :
				super.put(name, start, value);
				break;
		}
	}

	/**
	 * @see org.mozilla.javascript.ScriptableObject#has(java.lang.String,
	 *      org.mozilla.javascript.Scriptable)
	 */
	public boolean has(String name, Scriptable start) {
		// Returns true for these names whether or not the underlying attribute is set, so scripts
		// see the properties as defined.
		switch (JSConstants.jsHash(name)) {
			case -126973835 : //js_marginHeight
			case 608666069 : //js_noResize
			case -2074895571 : //js_longDesc
			case -630684679 : //js_frameBorder
			case 979702968 : //js_marginWidth
			case 3373707 : //js_name
			case 417800693 : //js_scrolling
			case 114148 :// js_src
			case -1549184699 : //js_tagName
			case -1221029593 : //js_height
			case 113126854 : //js_width
				return true;
			default :
				return super.has(name, start);
		}
	}

	/**
	 * @return the offsetWidth
	 */
	public int getOffsetWidth() {
		// Offset sizes are the rendered element size, not any attribute value.
		return getElementWidth();
	}

	/**
	 * @return the offsetHeight
	 */
	public int getOffsetHeight() {
		return getElementHeight();
	}

	public static String className = "Frame";
}
