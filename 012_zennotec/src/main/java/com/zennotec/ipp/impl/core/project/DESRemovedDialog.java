/*
 * Shows a message dialog followed by a scrollable, read-only list of panel names, one per line.
 * The constructor stores the names, and initContent places them in a ScrolledComposite whose
 * height is capped at 300 pixels. resizeShell fixes the window size.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.ipp.core.gui.MessageDialog;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DESRemovedDialog extends MessageDialog {
	
	private Vector<String> panelNames = null;

	public DESRemovedDialog(Shell parent, String title, String message,Vector<String> panelNames) {
		super(parent, title, message);
		this.panelNames = panelNames;
	}

	@Override
	protected void initContent(Composite parent) {
		// The base dialog content is built first, so the list is added after it in the same
		// parent.
		super.initContent(parent);
		final ScrolledComposite sc = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.TRANSPARENT);
		GridData scGD = new GridData(GridData.FILL_BOTH);
		sc.setLayoutData(scGD);
		sc.setLayout(new GridLayout(1, false));

		Composite c = new Composite(sc, SWT.NONE);

		GridData gd = new GridData(GridData.FILL_BOTH);
		c.setLayout(new GridLayout(1, true));
		c.setLayoutData(gd);
		sc.setContent(c);
		Text text = new Text(c, SWT.MULTI | SWT.READ_ONLY);
		StringBuffer buff = new StringBuffer();
		// Falls back to CRLF when the property is unset. Every name, the last included, ends with
		// a separator, and an empty vector gives empty text.
		String newLine = System.getProperty("line.separator", "\r\n");
		for(String panelName : panelNames){
			buff.append(panelName).append(newLine);
		}
		text.setText(buff.toString());
		Point size = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setMinSize(size);
		// Content 450 pixels tall gets a 300 hint and scrolls; content 120 pixels tall gets a 120
		// hint and does not scroll.
		scGD.heightHint = Math.min(size.y, 300);
		if (sc.getVerticalBar() != null)
			sc.getVerticalBar().setIncrement(20);
		c.setSize(size);
	}
	
	@Override
	public void resizeShell() {
		shell.setSize(581, 300);
	}

}
