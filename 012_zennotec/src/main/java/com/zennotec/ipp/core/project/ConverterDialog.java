/*
 * Shows the prompt that asks whether to convert a project, with a Convert and a Cancel button. The
 * constructor builds the message text and adds an extra note when rtcFound is true. That same flag
 * later decides which button starts focused and becomes the default. The message is drawn by hand
 * in paintControl instead of by a widget.
 */
package com.zennotec.ipp.core.project;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.GuiUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog for converter
 *
 */
public class ConverterDialog extends MessageDialog {
	/**
	 * Set once in the constructor; when true, Cancel instead of Convert gets the initial focus and
	 * becomes defaultButton.
	 */
	private boolean rtcFound = false;

	/**
	 * Contructs ConverterDialog with specified parent
	 * @param parent
	 */
	public ConverterDialog(Shell parent, boolean rtcFound) {
		super(parent, Messages.getString("ConverterDialog.title"), "");
		String message = Messages.getString("ConverterDialog.message");
		if(rtcFound)
			message += " " + Messages.getString("ConverterDialog.message.rtcfound");
		// paintControl draws messageStr, so the combined text, with the optional note, is stored
		// here.
		messageStr = GuiUtil.separateInLines(message);
		this.rtcFound = rtcFound;
	}

	/**
	 * Creates the buttons composite
	 */
	@Override
	protected void initButtonComposite(){
		Composite btnComposite = new Composite(shell,SWT.NONE);
		GridData buttonCompositeData = new GridData ();
		buttonCompositeData.grabExcessHorizontalSpace = true;
		buttonCompositeData.horizontalAlignment = SWT.FILL;
		btnComposite.setLayoutData(buttonCompositeData);

		GridLayout buttonLayout = new GridLayout ();
		buttonLayout.marginTop = 0;
		buttonLayout.marginBottom = 17;
		buttonLayout.numColumns = 3;
		buttonLayout.marginRight = 0;
		buttonLayout.horizontalSpacing = 24;
		btnComposite.setLayout(buttonLayout);
		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);

		okButton = new Button(btnComposite, SWT.NONE);
		GridData okButtonGridData = new GridData ();
		// Convert takes the spare width and aligns to the end of its cell, so both buttons sit
		// toward the right edge.
		okButtonGridData.grabExcessHorizontalSpace = true;
		okButtonGridData.horizontalAlignment = GridData.END;
		okButton.setText(Messages.getString("ConverterDialog.convert"));
		okButtonGridData.widthHint = 80;
		okButtonGridData.heightHint = 20;
		okButton.setLayoutData(okButtonGridData);
		okButton.addSelectionListener(this);

		cancelButton = new Button(btnComposite, SWT.NONE);
		cancelButton.setText(Messages.getString("message.cancel"));
		GridData cancelButtonGridData = new GridData ();
		cancelButtonGridData.widthHint = 80;
		cancelButtonGridData.heightHint = 20;
		cancelButton.setLayoutData(cancelButtonGridData);
		cancelButton.addSelectionListener(this);

		// A project with a non-empty RTC configuration defaults to Cancel; otherwise Convert is
		// the default.
		if(rtcFound) {
			cancelButton.setFocus();
			defaultButton = cancelButton;
		}
		else {
			okButton.setFocus();
			defaultButton = okButton;
		}
	}

	/**
	 * Custom painting.
	 * @param	e	PaintEvent
	 */
	@Override
	public void paintControl (PaintEvent e){
	    // The superclass paints first, so the message text is drawn on top of its output.
	    super.paintControl(e);
		// Only paint events from outerMainComposite get the message; events from other widgets get
		// just the superclass painting.
		if(e.widget.equals(outerMainComposite)) {
		    int textFlags = 71;
			e.gc.setForeground(ColorHolder.textColor);
			e.gc.setFont(FontsHolder.BASIC_GROUP_FONT);
			e.gc.drawText(messageStr, 18, 48, textFlags);
		}
	}
}
