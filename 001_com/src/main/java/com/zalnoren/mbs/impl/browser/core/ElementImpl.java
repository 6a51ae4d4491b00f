package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;

import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * Base of the HTML elements. Attributes are kept by their ParserConstants.cssHash id in a singly
 * linked list of AttrImpl, in the order they were set; the id and class attributes are also held
 * in fields for the style lookup.
 */
public class ElementImpl extends NodeImpl implements Element {

	/** Attribute id of "id". */
	private static final int ID = 3252328;

	/** Attribute id of "class". */
	private static final int CLASS = 18886210;

	protected AttrImpl firstAttribute = null;

	/** Value of the id attribute, null when not set. */
	protected String idAttribute = null;

	/** Value of the class attribute, null when not set. */
	protected String classAttribute = null;

	public static String className = "Element";

	public static int[] jsaMethods = {
		JSConstants.GET_ATTRIBUTE,
		JSConstants.SET_ATTRIBUTE,
		JSConstants.REMOVE_ATTRIBUTE,
		JSConstants.GET_ATTRIBUTE_NODE,
		JSConstants.SET_ATTRIBUTE_NODE,
		JSConstants.REMOVE_ATTRIBUTE_NODE,
		JSConstants.GET_ELEMENT_BY_TAG_NAME,
	};

	public ElementImpl() {
	}

	public String getClassName() {
		return className;
	}

	/**
	 * @return the tag name; the element classes override it
	 */
	public String getTagName() {
		return "";
	}

	/**
	 * @return the ParserConstants.tagHash of the tag name; the element classes return it as a literal
	 */
	public int getTagNameCode() {
		return ParserConstants.tagHash(getTagName());
	}

	public String getNodeName() {
		return getTagName();
	}

	public AttrImpl getFirstAttribute() {
		return firstAttribute;
	}

	private AttrImpl findAttribute(int id) {
		for (AttrImpl attr = firstAttribute; attr != null; attr = attr.getNextAttr()) {
			if (attr.getIntName() == id) {
				return attr;
			}
		}
		return null;
	}

	/**
	 * @return the value of the attribute, "" when it is not set
	 */
	public String getAttributeByID(int id) {
		AttrImpl attr = findAttribute(id);
		if (attr == null || attr.getValue() == null) {
			return "";
		}
		return attr.getValue();
	}

	/**
	 * Sets the attribute, appending it when the element does not have it yet.
	 */
	public void setAttributeByID(int id, String value) throws DOMException {
		if (id == ID) {
			idAttribute = value;
		} else if (id == CLASS) {
			classAttribute = value;
		}
		AttrImpl attr = findAttribute(id);
		if (attr != null && value != null) {
			attr.setValue(value);
			return;
		}
		if (attr != null) {
			removeAttributeNode(attr);
		}
		appendAttribute(new AttrImpl(id, value));
	}

	private void appendAttribute(AttrImpl attr) {
		attr.setNextAttr(null);
		if (firstAttribute == null) {
			firstAttribute = attr;
			return;
		}
		AttrImpl last = firstAttribute;
		while (last.getNextAttr() != null) {
			last = last.getNextAttr();
		}
		last.setNextAttr(attr);
	}

	public void removeAttributeByID(int id) {
		AttrImpl attr = findAttribute(id);
		if (attr != null) {
			removeAttributeNode(attr);
		}
	}

	public boolean hasAttribute(int id) {
		return findAttribute(id) != null;
	}

	/**
	 * @return true when the attribute is set to the value
	 */
	public boolean hasAttribute(int id, String value) {
		AttrImpl attr = findAttribute(id);
		return attr != null && value != null && value.equals(attr.getValue());
	}

	/**
	 * @return the id attribute, null when not set
	 */
	public String getAttributeID() {
		return idAttribute;
	}

	/**
	 * @return the class attribute, null when not set
	 */
	public String getAttributeClass() {
		return classAttribute;
	}

	public boolean hasClassOrId() {
		return idAttribute != null || classAttribute != null;
	}

	/**
	 * Registers the element under its id in its window, where scripts and getElementById find it.
	 * Elements that are also found by their name attribute (forms, images, anchors, maps,
	 * applets) override it.
	 */
	protected void addNameInScope() {
		DocumentImpl doc = (DocumentImpl) getOwnerDocument();
		if (idAttribute != null && idAttribute.length() != 0 && doc != null && doc.getFrameInfo() != null) {
			doc.getFrameInfo().addNamedElement(idAttribute, this);
		}
	}

	// ----------------- org.w3c.dom.Element ------------------------

	public String getAttribute(String name) {
		return getAttributeByID(ParserConstants.cssHash(name));
	}

	public void setAttribute(String name, String value) throws DOMException {
		setAttributeByID(ParserConstants.cssHash(name), value);
	}

	public void removeAttribute(String name) throws DOMException {
		removeAttributeByID(ParserConstants.cssHash(name));
	}

	public boolean hasAttribute(String name) {
		return hasAttribute(ParserConstants.cssHash(name));
	}

	public Attr getAttributeNode(String name) {
		return findAttribute(ParserConstants.cssHash(name));
	}

	/**
	 * @return the attribute of the same name that was replaced, or null
	 */
	public Attr setAttributeNode(Attr newAttr) throws DOMException {
		AttrImpl attr = (AttrImpl) newAttr;
		AttrImpl old = findAttribute(attr.getIntName());
		if (old != null) {
			removeAttributeNode(old);
		}
		appendAttribute(attr);
		if (attr.getIntName() == ID) {
			idAttribute = attr.getValue();
		} else if (attr.getIntName() == CLASS) {
			classAttribute = attr.getValue();
		}
		return old;
	}

	public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
		AttrImpl previous = null;
		for (AttrImpl attr = firstAttribute; attr != null; attr = attr.getNextAttr()) {
			if (attr == oldAttr) {
				if (previous == null) {
					firstAttribute = attr.getNextAttr();
				} else {
					previous.setNextAttr(attr.getNextAttr());
				}
				attr.setNextAttr(null);
				if (attr.getIntName() == ID) {
					idAttribute = null;
				} else if (attr.getIntName() == CLASS) {
					classAttribute = null;
				}
				return attr;
			}
			previous = attr;
		}
		throw new DOMExceptionImpl(DOMException.NOT_FOUND_ERR, "Not an attribute of " + this);
	}

	public NamedNodeMap getAttributes() {
		return new AttributesNodeNameMap(this);
	}

	public boolean hasAttributes() {
		return firstAttribute != null;
	}

	/**
	 * @return the descendant elements with the tag name, in document order; "*" matches all
	 */
	public NodeList getElementsByTagName(String name) {
		NodeListImpl list = new NodeListImpl();
		addElementsByTagName(this, "*".equals(name) ? null : name, list);
		return list;
	}

	static void addElementsByTagName(Node parent, String name, NodeListImpl list) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && (name == null || ((Element) n).getTagName().equalsIgnoreCase(name))) {
				list.addNode(n);
			}
			addElementsByTagName(n, name, list);
		}
	}

	public String getAttributeNS(String namespaceURI, String localName) {
		return getAttribute(localName);
	}

	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException {
		setAttribute(qualifiedName, value);
	}

	public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
		removeAttribute(localName);
	}

	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		return getAttributeNode(localName);
	}

	public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
		return setAttributeNode(newAttr);
	}

	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		return getElementsByTagName(localName);
	}

	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return hasAttribute(localName);
	}

	public TypeInfo getSchemaTypeInfo() {
		return null;
	}

	public void setIdAttribute(String name, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setIdAttribute");
	}

	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNS");
	}

	public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
		throw new DOMExceptionImpl(DOMException.NOT_SUPPORTED_ERR, "setIdAttributeNode");
	}

	// ----------------- JavaScript Support ------------------------

	public Object get(String name, Scriptable start) {
		switch (JSConstants.jsHash(name)) {
		case JSConstants.TAG_NAME:
			return getTagName();
		case JSConstants.ATTRIBUTES:
			return getAttributes();
		default:
			return super.get(name, start);
		}
	}

	public boolean has(String name, Scriptable start) {
		switch (JSConstants.jsHash(name)) {
		case JSConstants.TAG_NAME:
		case JSConstants.ATTRIBUTES:
			return true;
		default:
			return super.has(name, start);
		}
	}
}
