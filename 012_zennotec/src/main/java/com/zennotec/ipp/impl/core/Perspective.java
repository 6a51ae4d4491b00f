package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.GeneralView;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The project perspective (com.zennotec.ipp.core.perspective): the general view alone, fixed and
 * not closeable, since ToolsAction and ViewAction take the page's first view reference as it.
 */
public class Perspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(false);
		layout.setFixed(true);
		layout.addStandaloneView(GeneralView.ID, false, IPageLayout.LEFT, 1.0f, editorArea);
		layout.getViewLayout(GeneralView.ID).setCloseable(false);
	}
}
