package com.zennotec.ipp.impl.library.overview.tree.project;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IScreen;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders by category first, then by the superclass comparison within a category. For example, the
 * cross-references folder (1) against a panel (5) gives -4, so the folder comes first.
 */
public class ProjectTreeSorter extends ViewerSorter {

	private static final int CROSS_REFERENCES = 1;
	private static final int FUNCTION_SCREENS = 2;
	private static final int APPLICATION_SCREENS = 3;
	private static final int CONTROL_FRAMES = 4;
	private static final int PANEL = 5;
	private static final int WELCOME_SCREEN = 6;
	private static final int CONTAINER = 7;
	private static final int CONTROL_SCREEN = 8;
	private static final int PANEL_LEVEL = 9;
	private static final int OTHERS = 40;
	
	/**
	 * Returns the sort category of the given element.
	 *
	 * @param el The element to compute the category for.
	 * @return The element's category, or OTHERS if it has none.
	 */
	private int getCategory(Object el) {

		if(el == null)
			return OTHERS;
		
		// Any non-null element must be a ProjectElement.
		ProjectElement prjEl = (ProjectElement)el;
		
		int prjKind = prjEl.getProjectKind();
		
		IObject prjObject = prjEl.getProjectObject();
		
		// Screens and containers get a category only when they carry a model object; folders,
		// panels and levels only when they do not. A panel with an object therefore falls into
		// OTHERS.
		if(prjObject != null) {
			
			switch (prjKind) {
			case ProjectElement.CONTAINER:
				return CONTAINER;
			case ProjectElement.SCREEN:
				// Screens must have a non-null subtype here.
				String subType = prjObject.getSubType();
				if(subType.equals(IScreen.Types.WELCOME_SCREEN.toString()))
					return WELCOME_SCREEN;
				return CONTROL_SCREEN;
			default:
				break;
			}
			
		} else {
			
			switch (prjKind) {
			case ProjectElement.FUNCTION_FOLDER:
				return FUNCTION_SCREENS;
			case ProjectElement.APPLICATION_FOLDER:
				return APPLICATION_SCREENS;
			case ProjectElement.CONTROL_FOLDER:
				return CONTROL_FRAMES;
			case ProjectElement.CROSS_REFERENCES_FOLDER:
				return CROSS_REFERENCES;
			case ProjectElement.PANEL:
				return PANEL;
			case ProjectElement.PANEL_LEVEL:
				return PANEL_LEVEL;
			default:
				break;
			}
		}
		
		return OTHERS;
	}

	/*
	 * @see ViewerSorter#compare(Viewer, Object, Object)
	 */
	public int compare(Viewer viewer, Object e1, Object e2) {
		int cat1 = getCategory(e1);
		int cat2 = getCategory(e2);
		
		// When both sides are OTHERS, only the superclass comparison applies; uncategorised
		// nodes sort after all categorised ones.
		if(cat1 == OTHERS && cat2 == OTHERS)
			return super.compare(viewer, e1, e2);
		
		int diff = cat1 - cat2;

		if (diff == 0) {
			return super.compare(viewer, e1, e2);
		}
		
		return diff;
	}
}
