package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

public class TemplateElementImpl implements TemplateElement {
	TemplateElement parent;
	String name;
	/**
	 * The constructor overwrites it.
	 */
	int kind = TEMPLATE;
	IObject templateObject;
	String templatePath;
	Vector <TemplateElement> children = new Vector();

	
	public TemplateElementImpl(TemplateElement parent, String name) {

		this(parent, name, TEMPLATE);
	}
	public TemplateElementImpl(TemplateElement parent, String name, int kind) {
		templateObject = null;
		templatePath = null;
		
		this.parent = parent;
		this.name = name;
		// The parent registers this child before kind is assigned, so during addTemplate the child
		// still reports TEMPLATE.
		if (parent!=null)
		  parent.addTemplate(this);
		this.kind = kind;
	}
	
	/**
	* Return name of object.
	*/
	public String getName() {
		return name;
	}

	/**
	* Set name of object.
	* @param name New name
	*/
	public void setName(String name) {
		// Also renames the attached template object, keeping both names in step.
		this.name = name;
		if (templateObject!=null)
		templateObject.setName(name);
	}
	
	/**
	* Get the parent of an element, if there is one.
	*/
	public TemplateElement getParent() {
		return parent;
	}
	/**
	* Set the parent of an element.
	*/
	public void setParent(TemplateElement parent) {
		// Only the link changes. Neither the old nor the new parent's children list is updated.
		this.parent = parent;
	}
	
	
	/**
	* Get the children of this node.
	* @return <code>Vector<TemplateElement></code> of child nodes.
	*/
	public Vector<TemplateElement> getChildren() {
		// Returns the live vector, so changes made by callers alter the tree.
		return children;
	}
	
	/**
	* @return template path to this element
	*/
	public String getTemplatePath() {
		return templatePath;
	}

	/**
	* Set template path in filesystem.
	* @param path Path to saved template in filesystem
	*/
	public void setTemplatePath(String path) {
		templatePath=path;
	}

	
	/**
	 * Set template object and give it this element's name.
	 */
	public void setTemplateObject(IObject object) {
		templateObject = object;
		if (templateObject!=null)
			templateObject.setName(name);
	}
	/**
	 * Get template object
	 * @return template object, or <code>null</code> if none is set
	 */
	public IObject getTemplateObject() {
		return templateObject;
	}

	
	public boolean hasChildren() {
		if (children!=null) {
			return children.size()!=0;
		}
		return false;
	}

	/**
	 * Remove this node from its parent, if it has one.
	 */
	public void removeFromParent() {
		if (parent != null) {
			Vector<TemplateElement> parentChildren = parent.getChildren();
			for (int i = 0; i < parentChildren.size(); i++) {
				TemplateElement element = parentChildren.elementAt(i);
			    // Only the first equal entry is removed. The parent link is cleared even when no
			    // entry matched.
			    if (element.equals(this)) {
				   parentChildren.removeElement(element);
				   break;
			    }
			}
		    parent = null;
		}
	}

	/**
	* Add a child node, if it is not already present.
	*/
	public void addTemplate(TemplateElement child) {
		if (children == null) {
			children = new Vector<TemplateElement>();
		}
		// An equal child already in the list is not added twice.
		if (!children.contains(child))
		   children.addElement(child);
	}
	
	/**
	* Get the kind of the object.
	* @return <code>template object type</code>.
	*/
	public int getTemplateKind() {
		return kind;
	}
	
	/**
	 * Retrieve element that is a folder of the parameter kind. 
	 * (Function folder, application folder, control folder, logic folder)
	 * @param kind kind of the wanted child
	 * @return first child of that kind, or <code>null</code>
	 */
	public TemplateElement getTemplateElementFolder(int kind) {
		TemplateElement res = null;
		TemplateElement el;
        // Returns the first matching child, or null when none matches or there are no children.
        if (hasChildren()) {
        	for (int i=0; i<children.size(); i++) {
        		el = children.elementAt(i);
        		if (el.getTemplateKind()==kind) {
        			res = el;
        			break;
        		}
        	}
        }
		return res;
	}
	
    
	/**
	 *  Return the path from the root
	 * @return names of the ancestors joined by '/', empty for a root
	 */
    public String getTemplPathInTree() {
    	String result = "";
    	
    	TemplateElement parentEl;
    	
    	parentEl = getParent();
    	while (parentEl!=null) {
    		// For ancestors root "A" then "B", this gives "A/B". The element's own name is never
    		// included.
    		result=parentEl.getName()+(result.equals("")?"":('/'+result));
    		parentEl = parentEl.getParent();
    	}
    	return result;
    }

}
