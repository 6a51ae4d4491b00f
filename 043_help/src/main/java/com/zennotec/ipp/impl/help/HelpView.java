package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.IView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The help pane on the right of the main window (element "helpview" of the views extension
 * point). Its one child holds the expand bar of the HelpArea, which the Tools menu looks up as
 * the first child of that child.
 */
public class HelpView implements IView {

	private Composite viewComposite;

	public void createControl(Composite parent) {
		viewComposite = new Composite(parent, SWT.NONE);
		new HelpArea(viewComposite).init();
	}

	public void openView() {
	}

	public void closeView() {
	}
}
