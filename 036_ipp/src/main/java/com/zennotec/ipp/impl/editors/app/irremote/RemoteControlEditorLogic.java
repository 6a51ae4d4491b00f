/*
 * Editor subclass that only forwards both constructors and adds a main method, which opens the
 * editor on a new undecorated shell with no application attached.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class RemoteControlEditorLogic extends IRRemoteControlFunctionEditor {

	public RemoteControlEditorLogic(Shell parent, IRRemoteEditorApplication appl) {
		super(parent, appl);
	}

	public RemoteControlEditorLogic(Shell parent, int style) {
		super(parent, style);
	}

	public static void main(String[] args) {
		Display display = null;
		// Reuses the default display when one exists.
		if (Display.getDefault() == null) {
			display = new Display();
		} else {
			display = Display.getDefault();
		}
		Shell shell = new Shell(display, SWT.NONE);
		RemoteControlEditorLogic dialog = new RemoteControlEditorLogic(shell, (IRRemoteEditorApplication) null);
		dialog.open();
	}
}
