package com.zennotec.ipp.impl.core;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/** The perspective the window opens on while no project is open: empty. */
public class StartPerspective implements IPerspectiveFactory {

	public static final String ID = "com.zennotec.ipp.core.startPerspective";

	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
	}
}
