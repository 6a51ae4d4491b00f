/*
 * Holds the four DOCTYPE strings given to the constructor, which nothing here changes afterwards.
 * The node name is the doctype name.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.DocumentType;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * The DOCTYPE of a document. Entities and notations are not read.
 */
public class DocumentTypeImpl extends NodeImpl implements DocumentType {

	private String name;
	private String publicId;
	private String systemId;
	private String internalSubset;

	public DocumentTypeImpl(String name, String publicId, String systemId, String internalSubset) {
		this.name = name;
		this.publicId = publicId;
		this.systemId = systemId;
		this.internalSubset = internalSubset;
	}

	public short getNodeType() {
		return Node.DOCUMENT_TYPE_NODE;
	}

	public String getNodeName() {
		return name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns null, not an empty map, so callers must check the result before iterating it.
	 */
	public NamedNodeMap getEntities() {
		return null;
	}

	public NamedNodeMap getNotations() {
		return null;
	}

	public String getPublicId() {
		return publicId;
	}

	public String getSystemId() {
		return systemId;
	}

	public String getInternalSubset() {
		return internalSubset;
	}
}
