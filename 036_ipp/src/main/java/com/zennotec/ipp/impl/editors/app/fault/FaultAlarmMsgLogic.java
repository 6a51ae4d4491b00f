/*
 * Thin subclass of FaultAlarmMsgEditor that only forwards its two constructors and adds a main
 * method for opening the dialog on its own.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class FaultAlarmMsgLogic extends FaultAlarmMsgEditor {
	
	public FaultAlarmMsgLogic(Shell parent, FaultAlarmApplication appl) {
		super(parent, appl);
	}

	public FaultAlarmMsgLogic(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Opens the dialog with a null application on a plain shell, so the dialog can run outside the
	 * editor.
	 */
	public static void main(String[] args) {
		Display display = null;
		if (Display.getDefault() == null) {
			display = new Display();
		} else {
			display = Display.getDefault();
		}
		
		Shell shell = new Shell(display, SWT.NONE);
		FaultAlarmMsgLogic dialog = new FaultAlarmMsgLogic(shell, null);
		dialog.open();
	}
	
}
