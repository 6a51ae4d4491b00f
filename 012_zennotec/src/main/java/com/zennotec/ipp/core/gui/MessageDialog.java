/*
 * Shows a modal message whose type sets the buttons: OK alone for info and error, Cancel and OK
 * for confirm, Cancel, Yes and No for question. The text is not a widget. It is painted onto the
 * main area after the base gradient, and the shell height comes from its line count instead of
 * from pack. Every button but help records a result and then closes the shell, and the static open
 * helpers return that result.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.HelpUtil;

import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class MessageDialog extends BasicDialog {

	/**
	 * Type codes. They choose the buttons, labels, indents and default button in
	 * initButtonComposite.
	 */
	public static final int TYPE_INFO = 0;

	public static final int TYPE_CONFIRM = 1;

	public static final int TYPE_QUESTION = 2;
	
	public static final int TYPE_ERROR = 3;

	/**
	 * Result codes. CANCEL equals the int default of result, so closing from the window frame also
	 * returns CANCEL.
	 */
	public static final int YES = 1;

	public static final int NO = 2;

	public static final int CANCEL = 0;
	
	protected String messageStr = "";
	
	protected Button noButton;

	private int type = TYPE_INFO;

	public MessageDialog(Shell parent, String title, String message) {
		super(parent, title);
		// Stored for paintControl to draw and for resizeShell to count lines.
		messageStr = GuiUtil.separateInLines(message);
	}

	public MessageDialog(Shell parent, String title, String message, int type) {
		this(parent, title, message);
		this.type = type;
	}
	
	/**
	 * Left empty because the message is painted in paintControl, not held by a widget.
	 */
	protected void initContent(Composite parent) {
		
	}

	protected void okPressed() {
		// Only records the choice. widgetSelected disposes the shell afterwards.
		result = YES;
	}

	protected void noPressed() {
		result = NO;
	}

	protected void cancelPressed() {
		result = CANCEL;
	}
	
	public int getType() {
		return type;
	}

	/**
	 * Three-column row. Cells are filled in creation order: Cancel if present, then OK or Yes,
	 * then No for questions.
	 */
	protected void initButtonComposite() {
		Composite btnComposite = new Composite(shell, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.grabExcessHorizontalSpace = true;
		gd1.horizontalAlignment = SWT.FILL;
		btnComposite.setLayoutData(gd1);

		GridLayout gl1 = new GridLayout();
		gl1.marginTop = 0;
		gl1.marginBottom = 17;
		gl1.numColumns = 3;
		gl1.marginRight = 0;
		gl1.horizontalSpacing = 24;
		btnComposite.setLayout(gl1);
		
		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);

		// Cancel exists only for confirm and question. The confirm row has one button fewer, so it
		// gets the larger indent to push its buttons to the right edge.
		if (!(type == TYPE_INFO || type == TYPE_ERROR)) {
			cancelButton = new Button(btnComposite, SWT.NONE);
			cancelButton.setText(Messages.getString("message.cancel"));
			GridData cancelButtonGridData = new GridData();
			if (type == TYPE_CONFIRM) {
				cancelButtonGridData.horizontalIndent = 349;
			} else {
				cancelButtonGridData.horizontalIndent = 255;
			}
			cancelButtonGridData.widthHint = 80;
			cancelButtonGridData.heightHint = 20;
			cancelButton.setLayoutData(cancelButtonGridData);

			cancelButton.addSelectionListener(this);
		}

		okButton = new Button(btnComposite, SWT.NONE);
		GridData okButtonGridData = new GridData();
		if (type == TYPE_INFO || type == TYPE_CONFIRM || type == TYPE_ERROR) {
			okButton.setText(Messages.getString("message.ok"));
		}
		else {
			okButton.setText(Messages.getString("message.yes"));
		}
		// A lone OK button is pushed to the right with a 453-pixel indent.
		if (type == TYPE_INFO || type == TYPE_ERROR) {
			okButtonGridData.horizontalIndent = 453;
			okButtonGridData.horizontalAlignment = GridData.END;
		}
		okButtonGridData.widthHint = 80;
		okButtonGridData.heightHint = 20;
		okButton.setLayoutData(okButtonGridData);
		okButton.addSelectionListener(this);
		
		if (type == TYPE_CONFIRM) {
			// For confirm dialogs Cancel becomes the default, so Enter does not confirm. open()
			// later focuses and sets this button again.
			defaultButton = cancelButton;
			cancelButton.setFocus();
		}
		else {
			defaultButton = okButton;
			okButton.setFocus();
		}

		if (type == TYPE_QUESTION) {
			noButton = new Button(btnComposite, SWT.NONE);
			noButton.setText(Messages.getString("message.no"));
			GridData noButtonGridData = new GridData();
			noButtonGridData.widthHint = 80;
			noButtonGridData.heightHint = 20;
			noButton.setLayoutData(noButtonGridData);

			noButton.addSelectionListener(this);
		}

	}
	
	/**
	 * Each helper returns open()'s result: YES for OK or Yes, NO for No, CANCEL for Cancel or a
	 * frame close.
	 */
	public static int openConfirmationDialog(Shell parent, String title, String message) {
		MessageDialog dialog = new MessageDialog(parent, title, message, MessageDialog.TYPE_CONFIRM);
		return dialog.open();
	}

	public static int openInformationDialog(Shell parent, String title, String message) {
		MessageDialog dialog = new MessageDialog(parent, title, message, MessageDialog.TYPE_INFO);
		return dialog.open();
	}

	public static int openQuestionDialog(Shell parent, String title, String message) {
		MessageDialog dialog = new MessageDialog(parent, title, message, MessageDialog.TYPE_QUESTION);
		return dialog.open();
	}

	public static int openErrorDialog(Shell parent, String title, String message) {
		MessageDialog dialog = new MessageDialog(parent, title, message, MessageDialog.TYPE_ERROR);
		return dialog.open();
	}
	
	public void resizeShell() {
		// Example: three lines give 155 + 3*20 = 215 pixels. One line, or an empty message with
		// zero lines, gives 175, which equals 155 + 20.
		int lines = countLines(messageStr);
		if(lines > 1) {
			shell.setSize(581, 155 + (lines * 20));
		}
		else {
			shell.setSize(581, 175);
		}
	}

	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		// Help opens the "modal_message" page and leaves the dialog open. Any other button records
		// its result and then disposes the shell, which ends open()'s loop.
		if (src.equals(helpButton)) {
			HelpUtil.openHelp("modal_message");
		} else if (src.equals(cancelButton)) {
			cancelPressed();
		} else if (src.equals(okButton)) {
			okPressed();
		} else if (src.equals(noButton)){
			noPressed();
		}
		
		if (!src.equals(helpButton)) {
			shell.dispose();
		}

	}
	
	public void paintControl(PaintEvent e) {
		// The base gradient and outline are painted first, so the text stays on top. The flags
		// expand newlines and tabs and keep the gradient visible behind the glyphs.
		super.paintControl(e);

        if ((e.widget).equals(outerMainComposite)) {
		    e.gc.setForeground(ColorHolder.textColor);
		    e.gc.setFont(FontsHolder.BASIC_GROUP_FONT);
	        e.gc.drawText(messageStr, 18, 48, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER | SWT.DRAW_TAB);
        }
	}
	
    private int countLines(String text) {
    	// StringTokenizer skips empty tokens, so "a\n\nb" counts 2 lines and an empty string
    	// counts 0.
    	StringTokenizer t = new StringTokenizer(text, "\n");
    	
    	return t.countTokens();
    }

}
