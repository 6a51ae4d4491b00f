package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSAttr;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * AttributesNodeNameMap used for Element attributes manipulation
 *
 */
public class AttributesNodeNameMap extends JSGenericObject implements NamedNodeMap {

	/**
	 * Every lookup walks this element's attribute chain from getFirstAttribute. The map keeps no
	 * copy, so later changes to the element show up immediately.
	 */
	private ElementImpl elm;

	// JavaScript members (name hashes)
	public static int jsaMethods[] = {
		3242771,
		1227617078,
		-1518357590,
		-946143800
	};

	public static String className = "AttributesNodeNameMap";

	/**
	 * AttributesNodeNameMap constructor
	 * @param elm the target element
	 */
	public AttributesNodeNameMap (ElementImpl elm) {
		this.elm = elm;
	}

	/**
	 * Returns the <code>Node</code> representing the attribute of the specified
	 * <code>name</code>. This method always returns <code>null</code> if attribute wasn't found
	 * @param name the name of the attribute
	 * @return if there is element with specified name, returns it; otherwise returns null
	 */
	public Node getNamedItem(String name) {
		AttrImpl attr = elm.getFirstAttribute();
		while (attr!=null) {
			// Matching ignores case, and the first match in chain order wins.
			if (attr.getNodeName().equalsIgnoreCase(name)) {
				// Each lookup creates a new JSAttr wrapper, so two calls return distinct objects
				// for the same attribute.
				return new JSAttr(attr);
			}
			attr = attr.getNextAttr();
		}
		return null;
	}

	/**
	 * Used for adding a new attribute to the attributes list
	 * @param arg the added attribute 
	 * @return the set node
	 * @throws DOMException
	 */
	public Node setNamedItem(Node arg) throws DOMException {
		AttrImpl attr;
		// JSAttr arguments are unwrapped to their AttrImpl. Any other node is cast directly, so a
		// Node that is not an AttrImpl throws ClassCastException.
		if (arg instanceof JSAttr) {
			attr = ((JSAttr)arg).getAttribute();
		} else {
			attr = (AttrImpl)arg;
		}
		return elm.setAttributeNode(attr);
	}

	/**
	 * Removes a noded attribute of the specified <code>name</code>. This name could be defined
	 * as <code>"ONLOAD"</code> or <code>"onload"</code>
	 * @param name the attribute name to be removed
	 * @return the removed node
	 * @throws DOMException
	 */
	public Node removeNamedItem(String name) throws DOMException {
		AttrImpl attr = elm.getFirstAttribute();
        AttrImpl prevAttr = null;
		while (attr!=null) {
			if (attr.getNodeName().equalsIgnoreCase(name)) {
				// The wrapper is made before removal, so the returned node still refers to the
				// removed attribute.
				JSAttr jsattr = new JSAttr(attr);
				elm.removeAttributeNode(attr);
				return jsattr;
			}
            prevAttr = attr;
			attr = attr.getNextAttr();
		}
		// A missing name throws NOT_FOUND_ERR here, whereas getNamedItem returns null.
		throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Specified name "+name+" not found in the NodeNameMap "+this);
	}

	/**
	 * Returns the node as specified by its <code>index</code>
	 * @param index the index of the node
	 * @return the node according its index
	 */
	public Node item(int index) {
		AttrImpl attr = elm.getFirstAttribute();
		// Follows index links from the first attribute; for example, index 2 takes two steps. The
		// index is expected to lie in 0..getLength()-1.
		for (int i=0; i<index && attr!=null; i++) {
			attr = attr.getNextAttr();
		}
		return attr == null ? null : new JSAttr(attr);
	}
	/**
	 * Resolves an access to "length" property from JavaScript. Returns the number of nodes in the map
	 * @return the number of nodes in this map, or 0 if it is empty
	 */
	public int getLength() {
		// The length is counted by walking the whole chain on every call.
		int count = 0;
		AttrImpl attr = elm.getFirstAttribute();
		while (attr!=null) {
			attr = attr.getNextAttr();
			count++;
		}
		return count;
	}

	/**
	 * Retrieves a node specified by local name and namespace URI
	 * @param namespaceURI the namespace URI of the node to retrieve
	 * @param localName the local name of the node to retrieve
	 * @return Node a Node like specified or null if this map has no such item  
	 */
	public Node getNamedItemNS(String namespaceURI, String localName) {
		// None of the namespace variants look anything up or change anything; they always return
		// null.
		return null;
	}

	/**
	 * Adds a node using its namespaceURI and localName. 
	 * If a node with the same local name and namespace URI is already present in this map, 
	 * it is replaced by the new node.
	 * @param arg Node to be added to this map using its namespaceURI and localName
	 * @return Node A Node which was replaced, or null if there was no node to replace
	 * @throws DOMException
	 */
	public Node setNamedItemNS(Node arg) throws DOMException {
		return null;
	}

	/**
	 * Removes a node specified by local name and namespace URI. A removed attribute may be known to have a default value when this
	 * map contains the attributes attached to an element, as returned by the attributes attribute of the Node interface. 
	 * If so, an attribute immediately appears containing the default value as well as the corresponding namespace URI, local name, and prefix.
	 * @param namespaceURI the namespace URI of the node to remove
	 * @param localName the local name of the node to remove
	 * @return Node A Node which was removed, or null if there was no node to remove
	 * @throws DOMException
	 */
	public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
		return null;
	}



	// ----------------- JavaScript Support ------------------------
	public AttributesNodeNameMap() {
		// Used on the JavaScript side; it works on a new ElementImpl rather than on an existing
		// element.
		this.elm = new ElementImpl();
	}

	public String getClassName() {
		return className;
	}
	public Object get(String name, Scriptable start) {
		// Names are compared by JSConstants.jsHash.
		int jsname = JSConstants.jsHash (name);
		
		//Resolve an access to "length" property from JavaScript
		if (jsname == -1106363674) {
			return new Integer(getLength());
		}
		
		// The hashed property check above runs first, so it takes precedence over an attribute of
		// the same name. Attributes in turn take precedence over members inherited from the
		// superclass.
		Node node = getNamedItem(name);
		if (node != null) {
			return node;
		}

		return super.get(name, start);
	}

	public Object get(int index, Scriptable start) {
		// Numeric access from JavaScript goes through item, with the same index expectations.
		return item(index);
	}

}
