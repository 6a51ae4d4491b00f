/*
 * Defines the node contract for the project overview tree: parent and child navigation, a name, an
 * optional backing IObject, a kind code, and operations that detach a node or reattach its object
 * to the nearest ancestor object. The numeric kind constants are what getProjectKind returns, and
 * the label provider, paint listener and sorter switch on them to choose icons, drawing and order.
 */
package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

import org.eclipse.core.runtime.IPath;

public interface ProjectElement {

	final int PROJECT = 1;
	final int FUNCTION_FOLDER = 2;
	final int FUNCTION = 3;
	final int APPLICATION_FOLDER = 4;
	final int APPLICATION = 5;
	final int CONTROL_FOLDER = 6;
	final int CONTROL = 7;
	final int CROSS_REFERENCES_FOLDER = 8;
	final int CROSS_REFERENCES = 9;
	final int PANEL_LEVEL = 10;
	final int PANEL = 11;
	final int PANEL_FOLDER = 12;
	final int PANEL_OPTIONAL_FOLDER = 13;
	final int SCREEN = 14;
	final int CONTAINER = 15;
	final int CUSTOM = 16;
	final int OPERATION = 17;
	
	public ProjectElement getParent();

	public String getProject();
	
	public IObject getProjectObject();
	public void setProjectObject(IObject object);
	
	public void setName(String name);
	public String getName();
	
	public Object getResourceElement();
	
	public boolean hasChildren();
	public Vector<ProjectElement> getChildren();
	
	public void removeFromParent();
	public void removeFromParent(boolean clearConfiguration);
	public void addToParent();
	
	public void reset();
	
	public IPath getPath();
	public String getPathInProject();
	
	public void dispose();
	
	public boolean delete();
	
	public void addProjectElement(ProjectElement projectElement);
	
	public int getProjectKind();
	
	public ProjectElement getProjectElementFolder(int kind);
}
