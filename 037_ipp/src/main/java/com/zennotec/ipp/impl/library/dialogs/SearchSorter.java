/*
 * Sets the row order of the search result tree. Operations sort by their owner's name and then by
 * their own name, and parents sort by name, all ignoring case. Some mixed pairs get fixed orders,
 * and other search elements fall back to comparing names. Non-search objects compare as equal.
 * Names must be non-null, because compareToIgnoreCase on a null name throws a
 * NullPointerException.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.objects.IOperation;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class SearchSorter extends ViewerSorter {
	
	@Override
	public int compare(Viewer viewer, Object obj1, Object obj2) {
		if (obj1 instanceof OperationSearchElement && obj2 instanceof OperationSearchElement) {
			
			IOperation o1 = ((OperationSearchElement)obj1).getElement();
			IOperation o2 = ((OperationSearchElement)obj2).getElement();
			
			// parents compare
			String name1 = o1.getParent().getName();
			String name2 = o2.getParent().getName();
			
			// children compare
			String name3 = o1.getName();
			String name4 = o2.getName();
			
			// Parent names outrank child names: parents "A" vs "B" with children "z" vs "a"
			// are ordered by the parents alone; children decide only when parents are equal.
			int parentResult = name1.compareToIgnoreCase(name2);
			return parentResult != 0 ? parentResult : name3.compareToIgnoreCase(name4);
		}
		
		// Any two parents, of whatever kind, are ordered by name alone, ignoring case.
		if (obj1 instanceof ParentSearchElement && obj2 instanceof ParentSearchElement) {
			String name1 = ((ParentSearchElement)obj1).getName();
			String name2 = ((ParentSearchElement)obj2).getName();
			return name1.compareToIgnoreCase(name2);
		}
		
		// A screen child always sorts before a screen parent, whatever the names are.
		if (obj1 instanceof ScreenChildSearchElement && 
				obj2 instanceof ScreenParentSearchElement) {
			return -1;
		}
		
		if (obj1 instanceof ScreenParentSearchElement && 
				obj2 instanceof ScreenChildSearchElement) {
			return 1;
		}
		
		// An operation is placed among screen parents by its owner's name. Example: an operation
		// under "Kitchen" against the parent "Hall" gives a positive value, so the operation comes
		// after.
		if (obj1 instanceof OperationSearchElement && 
				obj2 instanceof ScreenParentSearchElement) {
			String name1 = ((OperationSearchElement)obj1).getElement().getParent().getName();
			String name2 = ((ScreenParentSearchElement)obj2).getName();	
			return name1.compareToIgnoreCase(name2);
		}
		
		if (obj1 instanceof ScreenParentSearchElement && 
				obj2 instanceof OperationSearchElement) {
			String name1 = ((ScreenParentSearchElement)obj1).getName();
			String name2 = ((OperationSearchElement)obj2).getElement().getParent().getName();
			return name1.compareToIgnoreCase(name2);
		}
		
		// Against a screen child, an operation always comes after it. A group address always comes
		// before a screen parent.
		if (obj1 instanceof OperationSearchElement && obj2 instanceof ScreenChildSearchElement) {
			return 1;
		}
		
		if (obj1 instanceof ScreenChildSearchElement && obj2 instanceof OperationSearchElement) {
			return -11;
		}
		
		if (obj1 instanceof GroupAddressSearchElement && obj2 instanceof ScreenParentSearchElement) {
			return -13;
		}
		
		if (obj1 instanceof ScreenParentSearchElement && obj2 instanceof GroupAddressSearchElement) {
			return 13;
		}
		
		// All other pairs of search elements compare by display name, ignoring case.
		if (obj1 instanceof SearchElement && obj2 instanceof SearchElement) {
			return ((SearchElement)obj1).getName().compareToIgnoreCase(((SearchElement)obj2).getName());
		}
		
		return 0;
	}
}
