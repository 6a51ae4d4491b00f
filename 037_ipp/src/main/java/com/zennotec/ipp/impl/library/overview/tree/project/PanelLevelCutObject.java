/*
 * Builds a tree of named nodes, each with a path string. A node that carries an IPanel is a leaf,
 * and a node without one counts as a level. Children are added through either addChildren
 * overload, and the child vector is created lazily, so getChildren returns null for a node that
 * never received a child.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.ipp.core.objects.IPanel;

import java.util.Vector;

public class PanelLevelCutObject {
	private String name = "";
	private String pathInParent = "";
	private Vector<PanelLevelCutObject> children = null;
	private IPanel panel = null;

	public PanelLevelCutObject(String name, String pathInParent) {
		this.name = name;
		this.pathInParent = pathInParent;
	}

	public String getName() {
		return name;
	}

	public String getPathInParent() {
		return pathInParent;
	}

	public void setPanel(IPanel panel) {
		this.panel = panel;
	}

	public IPanel getPanel() {
		return panel;
	}

	public boolean isLevel() {
		return panel == null;
	}

	public Vector<PanelLevelCutObject> getChildren() {
		return children;
	}

	public void addChildren(PanelLevelCutObject child) {
		if (children == null)
			children = new Vector<PanelLevelCutObject>(1);
		children.addElement(child);
	}

	/**
	 * Builds the leaf itself and appends it with no duplicate check, so the same name can appear
	 * twice under one node.
	 */
	public void addChildren(String name, String path, IPanel panel) {
		if (children == null)
			children = new Vector<PanelLevelCutObject>(1);
		PanelLevelCutObject child = new PanelLevelCutObject(name, path);
		child.setPanel(panel);
		children.addElement(child);
	}
}
