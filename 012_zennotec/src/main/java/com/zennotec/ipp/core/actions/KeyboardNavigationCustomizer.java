/*
 * Keyboard navigation hooks: focus or fetch a widget by number, update from mouse events, and
 * handle reaching an end given a direction flag.
 */
package com.zennotec.ipp.core.actions;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Widget;

public interface KeyboardNavigationCustomizer {
	
	
	/**
	 * reset focus at nbr
	 */
	public abstract void focusNext(int nbr);
	
	public abstract void update(MouseEvent e);
	
	public abstract Widget next(int nbr);
	
	public abstract void focusedEnd(boolean up);
}
