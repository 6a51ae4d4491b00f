/*
 * Wraps an application object as a node in a tree that is built entirely through constructors: a
 * node created with a non-null parent registers itself in that parent's child list. A group node
 * takes its name from the wrapped application's group, and a leaf takes it from the application's
 * IPP name.
 */
package com.zennotec.ipp.parameters.applications;

import com.zennotec.ipp.core.objects.IApplication;

import java.util.Vector;

public class ApplicationNode {

	private Object data;
	private ApplicationNode parent;
	/**
	 * Stays null until the first child registers, so a leaf returns null from getSubCategories,
	 * and the content provider treats null as "no children".
	 */
	private Vector<ApplicationNode> elements;
	private boolean isGroup = false;

	public ApplicationNode(ApplicationNode parent, Object data) {
		this(parent, data, false);
	}

	public ApplicationNode(ApplicationNode parent, Object data, boolean isGroup) {
		super();
		this.data = data;
		this.parent = parent;
		this.isGroup = isGroup;
		if (parent != null) {
			parent.addElement(this);
		}
	}

	public Vector<ApplicationNode> getSubCategories() {
		return elements;
	}

	private void addElement(ApplicationNode element) {
		if (elements == null) {
			elements = new Vector<ApplicationNode>();
		}
		// ApplicationNode does not override equals, so this check is by identity and only stops
		// the same node object from being added twice.
		if (!elements.contains(element)) {
			elements.add(element);
		}
	}

	public boolean isCategory() {
		return isGroup;
	}

	public IApplication getApplication() {
		if (data instanceof IApplication) {
			return (IApplication)data;
		}
		return null;
	}

	public ApplicationNode getElement(IApplication app) {
		for (ApplicationNode node : elements) {
			if (node.getApplication().equals(app)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Returns null when the data is not an IApplication.
	 */
	public String getName() {
		if (data instanceof IApplication) {
			if (isGroup) {
				return ((IApplication)data).getGroup();
			}
			return ((IApplication)data).getIppName();
		}
		return null;
	}

	public ApplicationNode getParent() {
		return this.parent;
	}
	
}
