/*
 * A node that only records the entity name, which it reports as its node name.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;

/**
 * A reference to an entity by name.
 */
public class EntityReferenceImpl extends NodeImpl implements EntityReference {

	private String name;

	public EntityReferenceImpl(String name) {
		this.name = name;
	}

	public short getNodeType() {
		return Node.ENTITY_REFERENCE_NODE;
	}

	public String getNodeName() {
		return name;
	}
}
