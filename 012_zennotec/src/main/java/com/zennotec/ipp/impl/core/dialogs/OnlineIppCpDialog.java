/*
 * Shows a message, a clickable link and an optional second message, with a single OK button. The
 * link text is wrapped in an anchor tag so the Link widget renders it as a hyperlink, and a click
 * launches it through the command from HelpAction.getWinPath, on Windows only. Both messages are
 * painted directly on the outer main composite. resizeShell grows the shell height with the number
 * of lines in the second message.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.BasicDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.actions.HelpAction;

import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for online running applet version for IPP-CP.
 *
 *
 */
public class OnlineIppCpDialog extends BasicDialog {

	private String msg = null;
	private String msg2 = null;
	/**
	 * Shown as the link text and passed as the argument of the launch command.
	 */
	private String link1 = null;

	public static final int OK_PRESSED = 1;

	public OnlineIppCpDialog(Shell parent, String title, String msg,
			String link, String msg2) {
		super(parent, title);
		this.msg = msg;
		this.msg2 = msg2;
		this.link1 = link;
	}

	/*
	 * Initializes the dialog content (message and link)
	 */
	@Override
	protected void initContent(Composite parent) {
		Link link = new Link(parent, SWT.NONE);
		// Without the anchor tags Link shows plain text and sends no selection events for it.
		String message = "<a>" + link1 + "</a>"; //$NON-NLS-1$ //$NON-NLS-2$

		link.setText(message);

		link.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// On any other platform a click does nothing.
					boolean windows = HelpAction.isWindowsPlatform();
					String cmd = null;
					if (windows) {
						cmd = HelpAction.getWinPath() + " " + link1; //$NON-NLS-1$
						// The command is the launcher path, a space and the link text as one
						// string; failures such as a missing executable are caught and logged
						// rather than thrown into the UI event loop.
						Runtime.getRuntime().exec(cmd);
					}
				} catch (Exception e) {
					Activator.log(IStatus.ERROR,
							"Could not open url " + link1, e); //$NON-NLS-1$
				}
			}
		});
	}

	/*
	 * Makes/initializes the panel with the "Ok" button
	 *
	 */
	@Override
	protected void initButtonComposite() {
		// Builds only an OK button; no cancelButton is created here, so widgetSelected reacts to
		// OK and help only.
		Composite btnComposite;
		GridData okButtonGridData;
		// Panel dialog button panel
		btnComposite = new Composite(shell, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalAlignment = SWT.FILL;

		btnComposite.setLayoutData(gd1);
		GridLayout gl1 = new GridLayout();
		gl1.marginTop = 0;
		gl1.marginBottom = 17;
		// Three columns but one child: the button takes the first cell, and the 453-pixel indent
		// pushes it toward the right edge.
		gl1.numColumns = 3;
		gl1.marginRight = 0;
		gl1.horizontalSpacing = 24;
		btnComposite.setLayout(gl1);

		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);

		okButton = new Button(btnComposite, SWT.NONE);
		okButtonGridData = new GridData();

		okButton.setText(Messages.getString("message.ok")); //$NON-NLS-1$

		okButtonGridData.horizontalIndent = 453;
		okButtonGridData.horizontalAlignment = GridData.END;
		okButtonGridData.widthHint = 80;
		okButtonGridData.heightHint = 20;
		okButton.setLayoutData(okButtonGridData);
		okButton.addSelectionListener(this);

		defaultButton = okButton;
		okButton.setFocus();
	}

	@Override
	protected void okPressed() {
		result = OK_PRESSED;
		shell.dispose();
	}

	public void widgetSelected(SelectionEvent e) {
		Object src = e.getSource();

		if (src == helpButton) {
			HelpUtil.openHelp(null);
		} else {
			if (src == okButton) {
				okPressed();
			}
		}
	}

	@Override
	public void paintControl(PaintEvent e) {
		super.paintControl(e);

		if (e.widget.equals(outerMainComposite)) {
			e.gc.setForeground(ColorHolder.textColor);
			e.gc.setFont(FontsHolder.BASIC_GROUP_FONT);
			e.gc.drawText(msg, 18, 48, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);

			// The second message is optional; when present it is drawn 40 pixels below the first.
			if (msg2 != null)
				e.gc.drawText(msg2, 18, 88, SWT.DRAW_DELIMITER | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT);
		}
	}

	@Override
	public void resizeShell() {
		// Without a second message the base size from the superclass is used.
		if (msg2 == null) {
			super.resizeShell();
		} else {
			// tell if message2 is bigger
			int lines = countLines(msg2);

			// Height grows by 25 per line: 3 lines give 170 + 75 = 245 and 2 lines give 220, while
			// 0 or 1 line gives the fixed 190.
			if (lines > 1) {
				shell.setSize(581, 170 + (lines * 25));
			} else {
				shell.setSize(581, 190);
			}
		}
	}

	/**
	 * Counts non-empty lines only, because StringTokenizer merges consecutive newlines: "a\n\nb"
	 * counts 2 and an empty string counts 0.
	 */
	private int countLines(String text) {
		StringTokenizer t = new StringTokenizer(text, "\n"); //$NON-NLS-1$
		return t.countTokens();
	}
}
