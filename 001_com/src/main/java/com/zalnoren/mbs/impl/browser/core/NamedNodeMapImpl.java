/*
 * Presents rootNode and the siblings after it as an indexed list; only item and getLength read
 * that chain, while each named lookup, set and remove returns null and changes nothing.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class NamedNodeMapImpl implements NamedNodeMap {
	
	private Node rootNode = null;

    public NamedNodeMapImpl(Node rootNode) {
    	this.rootNode = rootNode;
    }

	public Node getNamedItem(String name) {
		return null;
	}

	public String getValueOfNamedItem(String name) {
		return null;
	}

	public Node setNamedItem(Node arg) throws org.w3c.dom.DOMException {
		return null;
	}

	public Node removeNamedItem(String name) throws org.w3c.dom.DOMException {
		return null;
	}

	/**
	 * Walks from rootNode counting steps, so item(0) is rootNode and item(2) its second next
	 * sibling; a negative index or one past the end returns null.
	 */
	public Node item(int index) {
    	Node iter = rootNode;
    	int i=0;
    	
    	while (iter!=null) {
    		if (i==index) {
    			return iter;
    		}
    		iter= iter.getNextSibling();
    		i++;
    	}
    	
		return null;
	}

	/**
	 * Walks the whole chain on every call; a null rootNode gives 0.
	 */
	public int getLength() {
    	int i = 0;
    	for (Node iter= rootNode; iter!=null; iter= iter.getNextSibling()) {
    		i++;
    	}
		return i;
	}

	public Node getNamedItemNS(String namespaceURI, String localName) {
		return null;
	}

	public Node setNamedItemNS(Node arg) throws org.w3c.dom.DOMException {
		return null;
	}

	public Node removeNamedItemNS(String namespaceURI, String localName) throws org.w3c.dom.DOMException {
		return null;
	}

}
