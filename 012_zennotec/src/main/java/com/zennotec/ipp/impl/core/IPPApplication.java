/*
 * Runs the workbench on the display thread inside start, which blocks until the workbench closes;
 * stop may be called from another thread, so it hands the close to the display thread through
 * syncExec.
 */
package com.zennotec.ipp.impl.core;

import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * The configuration tool's Eclipse application (com.zennotec.ipp.core.application): creates the
 * display and runs the workbench until it closes.
 */
public class IPPApplication implements org.eclipse.equinox.app.IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// A restart request from the workbench becomes EXIT_RESTART; every other return code
			// ends the application with EXIT_OK.
			return returnCode == PlatformUI.RETURN_RESTART ? EXIT_RESTART : EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed()) {
					workbench.close();
				}
			}
		});
	}
}
