/*
 * Orders template tree nodes for a JFace viewer. Each node is mapped to a rank from its kind and
 * from whether it holds a template object. Ranks are compared first, and only ties fall back to
 * ViewerSorter's label comparison, so a node's group decides its place before its name does.
 */
package com.zennotec.ipp.impl.library.overview.tree.template;

import com.zennotec.ipp.core.objects.IObject;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class TemplateTreeSorter extends ViewerSorter {
    
	/**
	 * Lower ranks sort first: plain templates, then the four folders, then the four items with
	 * objects, and OTHERS (40) goes after all of them.
	 */
	private static final int MY_TEMPLATES = 1;
    private static final int FUNCTION_SCREENS = 2;
    private static final int APPLICATION_SCREENS = 3;
    private static final int CONTROL_FRAMES = 4;
    private static final int LOGIC_SEQUENCES = 5;
    private static final int FUNCTION = 6;
    private static final int APPLICATION = 7;
    private static final int CONTROL = 8;
    private static final int LOGIC = 9;
    private static final int OTHERS = 40;

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer,
     *      java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        int cat1 = getCategory(e1);
        int cat2 = getCategory(e2);

        // Elements are ordered by category first (OTHERS last); within the same category only the
        // default label comparison applies.
        if ((cat1 != OTHERS) || (cat2 != OTHERS)) {
            int diff = cat1 - cat2;
            if (diff == 0) {
                return super.compare(viewer, e1, e2);
            } 
                return diff;
            
        } 
        return super.compare(viewer, e1, e2);
        
    }

    /**
     * Return the category of an element. 
     * @param element The template element
     * @return Category for template tree default sorting
     */
    private int getCategory(Object element) {
    	int kind;
        
    	if (element==null) {
        	return OTHERS;
        }
        
    	IObject iObject;
        // Every non-null element must be a TemplateElement, or this cast throws
        // ClassCastException.
        TemplateElement templEl = (TemplateElement)element;
        kind = templEl.getTemplateKind();
        iObject = templEl.getTemplateObject();
        
    	// A node with an object is ranked by its item kind, and a node without one by its folder
    	// or template kind. So a FUNCTION node with no object, or a folder that holds one, falls
    	// into OTHERS.
    	if (iObject !=null) {
        	switch (kind) {
        	  case TemplateElement.FUNCTION:
        	    return FUNCTION;
        	  case TemplateElement.APPLICATION:
          	    return APPLICATION;
        	  case TemplateElement.CONTROL:
          	    return CONTROL;
        	  case TemplateElement.LOGIC:
          	    return LOGIC;
        	  default:
          	    return OTHERS;
            }
        }
        else {
        	switch (kind) {
        	  case TemplateElement.TEMPLATE:
            	return MY_TEMPLATES;
        	  case TemplateElement.FUNCTION_FOLDER:
        	    return FUNCTION_SCREENS;
        	  case TemplateElement.APPLICATION_FOLDER:
          	    return APPLICATION_SCREENS;
        	  case TemplateElement.CONTROL_FOLDER:
          	    return CONTROL_FRAMES;
        	  case TemplateElement.LOGIC_FOLDER:
          	    return LOGIC_SEQUENCES;
        	  default:
          	    return OTHERS;
            }
        }
        
    }
}
