/*
 * Represents a generic XML element as a DOM node whose attributes live in a singly linked chain of
 * XMLAttrImpl nodes starting at firstAttribute, kept in insertion order. Each attribute method
 * walks that chain from the head and matches on the exact name. When a node is unlinked or
 * replaced, its predecessor (or the head field) is relinked. The element's tag name and text are
 * also exposed to scripts as the "name" and "text" properties through get, put and has, while
 * other properties go to the node base class. Marking ID attributes throws NOT_SUPPORTED_ERR.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.DOMExceptionImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.XMLAttrImpl;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;

import java.util.Vector;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

public class XMLElementImpl extends NodeImpl implements Element {

	/**
	 * Head of the attribute chain; null while the element has no attributes.
	 */
	private XMLAttrImpl firstAttribute = null;
	
	private String		tagName;
	private String		tagText;
	
	public String getAttribute(String name) {
		
		// An absent attribute yields the empty string rather than null.
		String result = "";
		
		XMLAttrImpl inspector = firstAttribute;
		
		while (null != inspector) {
			if (0 == inspector.getName().compareTo(name)) {
				result = inspector.getValue();
				break;
			}
			inspector = inspector.getNextAttr();
		}	
		
		return result;
	}
	
	public void setAttribute(String name, String value) throws DOMException {
		
		if (null != firstAttribute) {

			XMLAttrImpl inspector = firstAttribute;
			
			// Each node's name is checked before its successor is examined, so an existing name is
			// updated in place and a new name is appended only after the last node, which keeps
			// names unique in the order they were first set.
			while (null != inspector) {
				if (0 == inspector.getName().compareTo(name)) {
					inspector.setValue(value);
					return;
				} else {
					if (null == inspector.getNextAttr()) {
						inspector.setNextAttr(new XMLAttrImpl(name, value));
						return;
					}
				}
				inspector = inspector.getNextAttr();
			}
		} else {
			// Empty chain: the new attribute becomes the head.
			firstAttribute = new XMLAttrImpl(name, value);
		}
		
	}

	public void removeAttribute(String name) throws DOMException {

		XMLAttrImpl inspector = firstAttribute;
		XMLAttrImpl previous = null;
		
		// Only the first match is unlinked, and an unknown name leaves the chain unchanged.
		while (null != inspector) {
			if (0 == inspector.getName().compareTo(name)) {
				if (null == previous) {
					firstAttribute = inspector.getNextAttr();
				} else {
					previous.setNextAttr(inspector.getNextAttr());
				}
				break;
			} else {				
				previous = inspector;
				inspector = inspector.getNextAttr();
			}
		}
		
	}

	public Attr getAttributeNode(String name) {
		XMLAttrImpl scout = firstAttribute;
		
		while (null != scout) {
			if (scout.getName().equals(name)) {
				return scout;
			}
			scout = scout.getNextAttr();
		}
		
		return null;
	}

	public Vector getAllAttributeNames() {
		XMLAttrImpl scout = firstAttribute;
		Vector names = new Vector();
		
		while (null != scout) {
			names.addElement(scout.getName());
			scout = scout.getNextAttr();		
		}
		
		return names;
	}
	
	public Attr setAttributeNode(Attr newAttr) throws DOMException {

		String name = newAttr.getName();
		
		XMLAttrImpl inspector = firstAttribute;
		XMLAttrImpl previous = null;
		
		// The new node takes the old node's place by inheriting its successor and being linked
		// from the predecessor or the head. newAttr must be an XMLAttrImpl for the casts to
		// succeed. When no node has that name, null is returned and the chain is left as it was.
		while (null != inspector) {
			if (inspector.getName().equals(name)) {
				if (null == previous) {
					((XMLAttrImpl) newAttr).setNextAttr(inspector.getNextAttr());
					firstAttribute = ((XMLAttrImpl) newAttr);
				} else {
					((XMLAttrImpl) newAttr).setNextAttr(inspector.getNextAttr());
					previous.setNextAttr((XMLAttrImpl) newAttr);
				}

				return inspector;
			} else {
				previous = inspector;
				inspector = inspector.getNextAttr();
			}
		}

		return null;
	}
	
	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		
		String name = oldAttr.getName();
		
		XMLAttrImpl inspector = firstAttribute;
		XMLAttrImpl previous = null;
		
		while (null != inspector) {
			// Matching is by name, not identity, so the node returned is the one taken from the
			// chain, which need not be the oldAttr object passed in.
			if (inspector.getName().equals(name)) {
				if (null == previous) {
					firstAttribute = inspector.getNextAttr();
				} else {
					previous.setNextAttr(inspector.getNextAttr());
				}

				return inspector;
			} else {
				previous = inspector;
				inspector = inspector.getNextAttr();
			}
		}

		return null;
	}
	
	public NodeList getElementsByTagName(String name) {
		return null;
	}
	
	public String getAttributeNS(String namespaceURI, String localName) {
		return null;
	}
	
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
			throws DOMException {
		
	}
	
	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		
	}
	
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return null;
	}
	
	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return null;
	}
	
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return null;
	}
	
	public boolean hasAttribute(String name) {

		XMLAttrImpl scout = firstAttribute;
		
		while (null != scout) {
			if (0 == scout.getName().compareTo(name)) {
				return true;
			}
			scout = scout.getNextAttr();
		}	
		
		return false;
	}
	
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return false;
	}
	
	/**
	 * Only the tag name is set here; the text stays null until setText or a script assignment.
	 */
	public XMLElementImpl(String tag) {
		tagName = tag;
	}
	
	public void setName(String name) {
		tagName = name;
	}

	public void setText(String text) {
		tagText = text;
	}
	
	public String getText() {
		return tagText;
	}
	
	public String getTagName() {
		return tagName;
	}

	public int getTagNameCode() {
		return 3517847;
	}

	public void dump(String expand) {
		
		// Prints the indent's length, then the indent and the tag name. Each child is dumped with
		// two more spaces, so a child of a call made with "" prints "2" followed by two spaces and
		// its tag.
		System.out.println(expand.length() + expand + getTagName());
		Node  inspector = getFirstChild();
		
		while (null != inspector) {
			((NodeImpl) inspector).dump(expand + "  ");
			inspector = inspector.getNextSibling();
		}
	}
	
	// 3373707 is the hash of the "name" property, 3556653 that of "text"
	public Object get(String name, Scriptable start) {
	
		switch (JSConstants.jsHash(name)) {
		case 3373707:
			return getTagName();
		case 3556653:
			return getText();
		}
		
		return super.get(name, start);
	}
	
    public void put(String name, Scriptable start, Object value)
    {

    	switch (JSConstants.jsHash(name)) {
    	case 3373707:
    		// Any assigned value is stored through toString, so scripts may assign non-strings;
    		// other property names are handled by the base class.
    		setName(value.toString());
    		break;
    	case 3556653:
    		setText(value.toString());
    		break;
    	default:
    		super.put(name, start, value);
    	}
    }
    
    public boolean has(String name, Scriptable start) {

    	switch (JSConstants.jsHash(name)) {
    	// Both properties are always reported as present, even when the text has never been set.
    	case 3373707:
    	case 3556653:
    		return true;
    	default:
    		return super.has(name, start);
    	}    	
    }
    
	public String toString() {
		return super.toString() + " " + getTagName();
	}

	// ----------------- DOM level 3 ------------------------

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	/**
	 * ID attributes cannot be declared on this element; each of these setters throws
	 * NOT_SUPPORTED_ERR.
	 */
	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
	}
}
