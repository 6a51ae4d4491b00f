package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An attribute identified by an int name hash. Attributes of one element form a singly linked list
 * through nextSibling, starting at the element's first attribute.
 */
public class AttrImpl implements DomLevel3Attr {
	
    /**
     * Hash from ParserConstants.cssHash; getName maps it back through cssGetKeyByValue.
     */
    private int attrName;
    private String attrValue = null;

    private boolean specified = false;

    private AttrImpl nextSibling = null;

    /**
     * AttrImpl constructor
     * @param name name of the attribute
     */
    public AttrImpl(String name) {
        this(name, null);
    }

    /**
     * AttrImpl constructor
     * @param name name of the attribute
     * @param value the value of the attribute
     */
    public AttrImpl(String name, String value) {
    	// Names are hashed here, so names with the same hash are treated as the same attribute.
    	this(ParserConstants.cssHash(name), value);
    }

    /**
     * AttrImpl constructor
     * @param intName name of the attribute.
     * @param value the value of the attribute
     */
    public AttrImpl(int intName, String value) {
    	attrName = intName;
        // A null value leaves specified false; any non-null value marks the attribute as
        // specified.
        if (value != null) {
            // Interned, so equal values share one String instance.
            attrValue = value.intern();
            specified = true;
        }
    }

    /**
     * Get the name of the attribute
     * @return String
     */
    public String getName() {
    	return ParserConstants.cssGetKeyByValue(attrName);
    }

    /**
     * Get the name of the attribute
     * @return int
     */
    public int getIntName() {
    	return attrName;
    }

    /**
     * Get the attribute specified value
     * @return boolean 
     */
    public boolean getSpecified() {
        return specified;
    }

    /**
     * Get the value of the attribute
     * @return String
     */
    public String getValue() {
        return attrValue;
    }

    /**
     * Set the value of the attribute. Changes the specified value field to true.
     * @param newValue String
     * @throws DOMException
     */
    public void setValue(String newValue) throws DOMException {
        // A null newValue throws NullPointerException from intern.
        attrValue = newValue.intern();
        this.specified = true;
    }

    /**
     * Return the element to which this attribute belong to.
     * The method returning null means that an attribute should belong to the VirtualElementImpl (to handle correctly JS canModify functions).
     * @return null
     */
    public Element getOwnerElement() {
        return null;
    }

    /**
     * Get the next attribute in the attribute collection
     * @return AttrImpl  
     */
    public AttrImpl getNextAttr() {
        return nextSibling;
    }


    /**
     * Set the next sibling of this attribute
     * @param newSibling AttrImpl
     */
    public void setNextAttr(AttrImpl newSibling) {
        nextSibling = newSibling;
    }
    
    // Node methods

    /**
     * Get the next sibling of this attribute.
     * @return AttrImpl
     * @see #getNextAttr()
     */
    public Node getNextSibling() {
        // Same field as getNextAttr, exposed as a Node for generic DOM traversal.
        return nextSibling;
    }

    /**
     * Gets the name of this node, depending on its type.
     * @return String
     */
    public String getNodeName() {
        return getName();
    }    

    /**
     * Returns the value of the node. This is dependent on the type of the node.
     * @return String
     */
    public String getNodeValue() throws DOMException {
        return getValue();
    }

    /**
     * Sets the value of the node. 
     * @param nodeValue String 
     */
    public void setNodeValue(String nodeValue) throws DOMException {
        //do nothing (readonly)
    }


    /**
     * A short integer member that specifies the node's type.
     * @return short
     */
    public short getNodeType() {
        return Node.ATTRIBUTE_NODE;
    }


    /**
     * The parent of this node.
     * @return null
     */
    public Node getParentNode() {
        // Attributes have no parent; their relation to the element goes only through the attribute
        // chain.
        return null;
    }

    /**
     * A NodeList data structure that contains all of the children of this node.
     * @return null
     */
    public NodeList getChildNodes() {
        return null;
    }

    /**
     * First child.
     * @return null
     */
    public Node getFirstChild() {
        return null;
    }

    /**
     * Last child.
     * @return null
     */
    public Node getLastChild() {
        return null;
    }

    /**
     * Previous sibling.
     * @return null
     */
    public Node getPreviousSibling() {
        return null;
    }


    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return null;
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        return null;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        return null;
    }

    public Node removeChild(Node oldChild) throws DOMException {
        return null;
    }

    public Node appendChild(Node newChild) throws DOMException {
        return null;
    }

    public boolean hasChildNodes() {
        return false;
    }    

    public boolean hasAttributes() {
        return false;
    }

    public Node cloneNode(boolean deep) {
        return null;
    }

    public void normalize() {
    }

    public boolean isSupported(String feature, String version) {
        // Reports every feature and version as supported.
        return true;
    }

    public String getNamespaceURI() {
        return null;
    }
    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
        // nothing
    }

    public String getLocalName() {
        return null;
    }


    /**
     * @param indent
     */
    public void dump( String indent ) {
        System.out.println( indent + this );
        // getFirstChild always returns null, so this loop never runs and dump prints a single
        // line.
        for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
            ((NodeImpl)child).dump( indent + "  " );
        }
    }

    public String toString() {
        // The name is printed as its int hash, not as the string.
        return super.toString() + " name:" + attrName + " value:" + attrValue;
    }
}
