package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Bundle;

/**
 * The about dialog, showing version, build, the installed IPP plugins and the
 * operating system
 * 
 * @see SettingDialog
 */
public class AboutDialog extends SettingDialog {

	/**
	 * Filled by initInfo before the label is created and stays empty until then.
	 */
	private String info = "";

	/**
	 * Main constructor for the creation of the about dialog
	 * 
	 * @param parent
	 *            the parent shell
	 * @param title
	 *            the title of the dialog
	 */
	public AboutDialog(Shell parent, String title) {
		super(parent, title);
		this.drawHeading = false;
	}

	/**
	 * @see SettingDialog#initContent(org.eclipse.swt.widgets.Composite)
	 * @param parent
	 *            the parent composite
	 */
	protected void initContent(Composite parent) {
		// Must run first, because the label text below is taken from info.
		initInfo();

		ScrolledComposite sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		GridData scGD = new GridData(GridData.FILL_BOTH);
		sc.setLayoutData(scGD);
		sc.setLayout(new GridLayout(1, false));
		Label label = new Label(sc, SWT.NONE);

		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.grabExcessVerticalSpace = false;
		label.setLayoutData(gd);
		label.setText(info);
		sc.setContent(label);
		label.setFont(FontsHolder.BASIC_GROUP_FONT);
		// Measured after the font is set, so the size matches the text as drawn.
		// SWT.DEFAULT gives the label's preferred size.
		Point size = label.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		sc.setMinSize(size);

		// Caps the visible height at 300 pixels. For example, text 450 pixels high shows 300 and
		// scrolls the rest, since the minimum size keeps the full 450.
		scGD.heightHint = Math.min(size.y, 300);

		label.setSize(size);
	}

	protected void resizeShell() {
		setSize(500, 550);
	}

	private void initInfo() {
		// If a property is unset, StringBuffer.append prints "null" in its place.
		String version = System.getProperty("IPP3.version"); //$NON-NLS-1$
		String build = System.getProperty("IPP.build"); //$NON-NLS-1$

		IPPCore ippCore = IPPCore.getInstance();

		StringBuffer infoBuffer = new StringBuffer(Messages
				.getString("AboutDialog.name")); //$NON-NLS-1$
		infoBuffer.append("\n\t"); //$NON-NLS-1$
		infoBuffer.append(Messages.getString("AboutDialog.ipp")); //$NON-NLS-1$
		infoBuffer.append("\n"); //$NON-NLS-1$
		infoBuffer.append(Messages.getString("AboutDialog.version")); //$NON-NLS-1$
		infoBuffer.append("\n\t"); //$NON-NLS-1$
		infoBuffer.append(version);
		infoBuffer.append("\n"); //$NON-NLS-1$
		infoBuffer.append(Messages.getString("AboutDialog.build")); //$NON-NLS-1$
		infoBuffer.append("\n\t"); //$NON-NLS-1$
		infoBuffer.append(build);
		infoBuffer.append("\n\n"); //$NON-NLS-1$

		// plugins
		infoBuffer.append(Messages.getString("AboutDialog.plugins") + "\n");
		// Only bundles accepted by isIPPBundle are listed, one per line as tab, symbolic name,
		// space, Bundle-Version.
		Bundle[] bundles = Activator.bc.getBundles();
		for (int i = 0; i < bundles.length; i++) {
			if (ippCore.isIPPBundle(bundles[i])) {
				infoBuffer
						.append("\t").append(bundles[i].getSymbolicName()).append(" ") //$NON-NLS-1$
						.append((Object) bundles[i].getHeaders().get("Bundle-Version")) //$NON-NLS-1$
						.append("\n"); //$NON-NLS-1$
			}
		}
		infoBuffer.append("\n"); //$NON-NLS-1$
		
		//OS
		infoBuffer.append("OS:\n\t"); //$NON-NLS-1$
		infoBuffer.append(System.getProperty("os.name"));
		infoBuffer.append(" ");
		infoBuffer.append(System.getProperty("os.version"));

		info = infoBuffer.toString();
	}

	/**
	 * Closes the dialog
	 */
	protected void okPressed() {
		shell.dispose();
	}

	/**
	 * Handles the help and OK buttons
	 * 
	 * @param e
	 *            the event
	 */
	public void widgetSelected(SelectionEvent e) {
		Object obj = e.getSource();
		// Matched by identity against the dialog's own button fields.
		if (obj == helpButton) {
			HelpUtil.openHelp("modal_about"); //$NON-NLS-1$
		} else if (obj == okButton) {
			okPressed();
		}
	}

	/**
	 * Creates the footer holding only the OK button
	 */
	protected void initButtonComposite() {
		Composite btnComposite = new Composite(shell, SWT.NULL);
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalAlignment = SWT.RIGHT;
		btnComposite.setLayoutData(gd1);

		GridLayout gl1 = new GridLayout();
		gl1.marginTop = 0;
		gl1.marginBottom = 17;
		gl1.numColumns = 1;
		gl1.marginRight = 15;
		gl1.horizontalSpacing = 24;
		btnComposite.setLayout(gl1);

		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);

		okButton = new Button(btnComposite, SWT.NULL);
		okButton.setText(Messages.getString("basicdialog.ok")); //$NON-NLS-1$
		GridData okButtonGridData = new GridData();
		okButtonGridData.widthHint = 80;
		okButtonGridData.heightHint = 20;
		okButton.setLayoutData(okButtonGridData);
		okButton.addSelectionListener(this);

	}

}
