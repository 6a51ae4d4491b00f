/*
 * Subclass of CalendarEditor that passes both constructors through and adds a main method, which
 * opens the editor on a new shell of the default display with no application attached.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CalendarEditorLogic extends CalendarEditor{
		
	public CalendarEditorLogic(Shell parent, CalendarApplication appl)
	{
		super(parent, appl);
	}
	
	public CalendarEditorLogic(Shell parent, int style)
	{
		super(parent,style);
	}

	/**
	 * Runs the dialog with a null application, so nothing is loaded into it from configuration.
	 */
	public static void main(String[] args) {
		Display display = null;
		if (Display.getDefault() == null) 
		{
			//Only 1 Display per UI-Thread!
			display = new Display();
		} 
		else
		{
		   display = Display.getDefault();
		}
		Shell shell = new Shell(display, SWT.NONE);
		CalendarEditorLogic dialog = new CalendarEditorLogic(shell, null);
		dialog.open();
	}
}
