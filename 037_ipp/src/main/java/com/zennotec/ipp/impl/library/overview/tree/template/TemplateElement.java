/*
 * Defines the contract for a node of the template tree. Each node has a name, an optional parent,
 * a vector of children, an optional IObject, a filesystem path and an int kind. The kind constants
 * separate plain templates (1), the four folder kinds (2, 4, 6, 8) and the four item kinds (3, 5,
 * 7, 9), and getTemplateElementFolder finds a child by one of these kinds.
 */
package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

public interface TemplateElement {
	
	public static final int TEMPLATE = 1;  //basic entry
	public static final int FUNCTION_FOLDER = 2;
	public static final int FUNCTION = 3;  //the rest are just to assign categories and structure
	public static final int APPLICATION_FOLDER = 4;
	public static final int APPLICATION = 5;
	public static final int CONTROL_FOLDER = 6;
	public static final int CONTROL = 7;
	public static final int LOGIC_FOLDER = 8;
	public static final int LOGIC = 9;
	
	public TemplateElement getParent();
	public String getName();
	public void setName(String name);
	public void setTemplateObject(IObject object);
	public IObject getTemplateObject();
	public boolean hasChildren();
	public Vector<TemplateElement> getChildren();
	public void removeFromParent();
	public String getTemplatePath();
	public void setTemplatePath(String templatePath);
	public void addTemplate(TemplateElement templateElement);
	public int getTemplateKind();
	public TemplateElement getTemplateElementFolder(int kind);
	

}
