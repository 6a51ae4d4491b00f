/*
 * Represents an attribute as a name, a value and a specified flag, and links attributes into a
 * singly linked list through nextSibling, set by setNextAttr and read back by both getNextAttr and
 * getNextSibling. Apart from those, the Node methods return null, false or do nothing, except
 * getNodeType, which reports ATTRIBUTE_NODE, and isSupported, which answers true. The owner
 * element passed to the constructor is not stored, so getOwnerElement always returns null.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * @see org.w3c.dom.Attr
 */
public class XMLAttrImpl
	implements DomLevel3Attr
{
	private String attrName = null;
	private String attrValue = null;
	/**
	 * True once a non-null value is given to the constructor or any value is passed to setValue;
	 * stays false for name-only attributes.
	 */
	private boolean specified = false;

	/**
	 * Next attribute in the same list; null marks the end.
	 */
	private XMLAttrImpl nextSibling = null;

	/**
	 * Constructs an attribute
	 * @param name Attribute name
	 */
	public XMLAttrImpl(String name) {
		// The value stays null here, so the attribute starts unspecified.
		this(name, null, null);
	}
	
	public XMLAttrImpl(String name, String value) {
		this(name, value, null);
	}

	public XMLAttrImpl(String name, String value, Element owner) {
		
		attrName = name;
		attrValue = value;
		// Only a non-null value marks the attribute as specified; the owner argument is used for
		// nothing else.
		if (attrValue != null){
			specified = true;
		}

	}
	
	
	
	// ===================== implementation of Attr ==============================//
	public String getName() {
	  return attrName;
	}
	
	public boolean getSpecified(){
		return specified;
	}
	
	public String getValue(){
		return attrValue;
	}
	
	public void setValue(String attrValue) throws DOMException{
		// Marks the attribute specified even when the new value is null.
		this.attrValue = attrValue;
		specified = true;
	}
	
	public Element getOwnerElement(){
		return null;
	}
	
	// ===================== element attribute fields ==============================//
	
	
	public XMLAttrImpl getNextAttr() {
	  return nextSibling;
	}

	/**
	 * Sets the next sibling
	 * @param newNextSibling New next sibling
	 */
	public void setNextAttr(XMLAttrImpl newNextSibling) {
	  // Replaces the link outright; the attribute that followed this one is no longer reachable
	  // from it unless the caller relinks it.
	  nextSibling = newNextSibling;
	}
	
	// ===================== implementation of org.w3c.dom.Node ==============================//
	
	/**
	 * @see org.w3c.dom.Node#getParentNode
	 */
	public Node getParentNode() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node#getChildNodes
	 */
	public NodeList getChildNodes() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node#getFirstChild
	 */
	public Node getFirstChild() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node#getLastChild
	 */
	public Node getLastChild() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node#getPreviousSibling
	 */
	public Node getPreviousSibling() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Node getNextSibling() {
	  // Returns the same link as getNextAttr, so a sibling walk from this node moves along the
	  // attribute list.
	  return nextSibling;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public String getNodeName() {
	  // Node-level name and value accessors return null; the attribute's data is read through
	  // getName and getValue.
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public String getNodeValue() throws DOMException {
	  return null;
	}
	
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public void setNodeValue(String value) throws DOMException {
	
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public short getNodeType() {
	  return Node.ATTRIBUTE_NODE;
	}
	
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public NamedNodeMap getAttributes() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Document getOwnerDocument() {
	  return null;
	}		
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Node insertBefore(Node newChild, Node refChild) throws DOMException {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Node removeChild(Node oldChild) throws DOMException {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Node appendChild(Node newChild) throws DOMException {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public boolean hasChildNodes() {
		return false;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public boolean hasAttributes() {
	  return false;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public Node cloneNode(boolean deep) {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public void normalize() {
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public boolean isSupported(String feature, String version) {
	  // Answers true for any feature and version pair.
	  return true;
	}
	
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public String getNamespaceURI() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public String getPrefix() {
	  return null;
	}
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public void setPrefix(String prefix) throws DOMException {
	  //do nothing
	}
	
	
	/**
	 * @see org.w3c.dom.Node
	 */
	public String getLocalName() {
	  return null;
	}
	
	
	public void dump (String ident){		
		System.out.println(ident + this);
		NodeImpl node;		
		// getFirstChild returns null here, so the loop exits at once and only this attribute's own
		// line is printed.
		for( node = (NodeImpl) getFirstChild(); node != null; node = (NodeImpl) node.getNextSibling()){
			node.dump(ident+"  ");
		}
	}
}
