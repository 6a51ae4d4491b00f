package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;

import java.util.Iterator;
import java.util.Vector;

/**
 * Parent search element for a panel.
 *  
 */
public class PanelSearchElement extends ParentSearchElement {

	/**
	 * Construct a new PanelSearchElement.
	 * 
	 * @param element the encapsulated element e.g. a Panel
	 */
	public PanelSearchElement ( IPanel element ) {
		super ( element );
	}

	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the panel from IPP
	 */
	public IPanel getPanel () {
		return getElement ();
	}
	
	/**
	 * Returns a child of this element that encapsulates the given screen. 
	 * 
	 * @param screen the searched screen
	 * @return the child, or null if not found
	 */
	public ScreenParentSearchElement getParentScreen ( IObject screen ) {
		// Linear scan in insertion order. The first screen child whose element equals screen is
		// returned, and null if none matches.
		for ( Iterator iterator = children.iterator ( ); iterator.hasNext ( );) {
			SearchElement element = (SearchElement) iterator.next ();
			if ( ( element instanceof ScreenParentSearchElement )
					&& ( ((ScreenParentSearchElement) element).getElement ().equals (screen) ) ) {
				return (ScreenParentSearchElement) element;
			}
		}
		return null;
	}
	
	/**
	 * Returns the name of the element.
	 * 
	 * @return the name of the panel
	 */
	public String getName ( ) {
		return ( (IPanel) element ).getName ( );
	}

	/**
	 * Returns the level of the active project that contains this panel.
	 * 
	 * @return the level, or an empty string if not found
	 */
	public String getLevel ( ) {
		// The panel is matched by reference (==), not equals. The levels of the active project are
		// searched in order and the first level that holds this panel is returned. The result is
		// "" when the panel is in no level.
		IPanel thisPanel = (IPanel) element;
		Vector<String> levels = Project.getActiveProject ( ).getLevels ( );
		for ( int i = 0; i < levels.size ( ); ++i ) {
			Vector<IPanel> panels = Project.getActiveProject ( ).getPanels ( levels.get ( i ) );
			for ( int j = 0; j < panels.size ( ); ++j ) {
				if ( panels.get ( j ) == thisPanel ) {
					return levels.get ( i );
				}
			}
		}		
		return "";
	}

	/**
	 * Returns the encapsulated element.
	 * 
	 * @return the panel from IPP
	 */
	public IPanel getElement () {
		return (IPanel) element;
	}
}
