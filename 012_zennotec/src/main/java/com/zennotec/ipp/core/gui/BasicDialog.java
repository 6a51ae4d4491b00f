/*
 * Builds and runs a modal dialog with a fixed frame: a gradient-painted main area with a help
 * icon, subclass-supplied content, and a Cancel/OK button row below it. open() creates a new
 * shell, fills it in a fixed order, sizes and centres it over the parent, then spins a local event
 * loop until some handler disposes the shell, and returns the int result. Subclasses add their
 * widgets in initContent, set result in their button handlers, and must supply widgetSelected,
 * because this abstract class leaves that SelectionListener method undefined. The help and
 * Cancel/OK buttons all report to that one listener.
 */
package com.zennotec.ipp.core.gui;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.ImageHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public abstract class BasicDialog extends Dialog implements PaintListener, SelectionListener{
	
	/**
	 * Created anew by each open() and disposed to end it, so a widget built on it is only valid
	 * during one open() call.
	 */
	protected Shell shell;
	
	protected Composite outerMainComposite;
	
	protected Button helpButton;
	
	/**
	 * Static, so every dialog shares it. It is reassigned on each initMainComposite and used by
	 * paintControl as the bottom colour of the gradient.
	 */
	protected static Color backgroundBottom = null;
	
	protected static Image helpImage = null;
	
	protected Label heading = null;
	
	protected Button cancelButton;
	
	protected Button okButton;
	
	/**
	 * Gets focus and becomes the shell's Enter-key default once the shell is open.
	 * initButtonComposite sets it to OK, and a subclass may pick another button or leave it null.
	 */
	protected Button defaultButton;
	
	protected String title;
	
	/**
	 * Returned by open(). It starts at 0 and changes only where a subclass assigns it, so a dialog
	 * closed from the window frame returns 0 on a fresh instance.
	 */
	protected int result;
	
	public BasicDialog(Shell parent, String title) {
		super(parent, SWT.APPLICATION_MODAL);
		// The title field, not the Dialog text, is what initMainComposite puts on the shell, so
		// setTitle only shows if it is called before open().
		setText(title);
		this.title = title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * The order matters. initContent needs outerMainComposite to exist, the button row is added
	 * after it so it sits below, resizeShell runs once every widget exists so pack can measure
	 * them, and centring needs the final size.
	 */
	public int open() {
		
		Shell parent = getParent();
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		
		initMainComposite();
		initContent(outerMainComposite);
		initButtonComposite();
		
		resizeShell();
		
		centerShell();	
		
		shell.open();
		
		// Skipped when a subclass leaves defaultButton null.
		if (defaultButton != null) {
			defaultButton.forceFocus();
		}
		shell.setDefaultButton(defaultButton);
		
		Display display = parent.getDisplay();
		// Blocks the caller until a handler disposes the shell, for example cancelPressed. Events
		// for other windows are still dispatched meanwhile.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}
		
	/**
	 * Keeps the height that pack computes from the content but pins the width to 581 pixels for
	 * every dialog.
	 */
	public void resizeShell() {
		shell.pack();
		shell.setSize(581, shell.getBounds().height);
	}
	
	/**
	 * Example: a parent at x=100 with width 1000 and a 581-wide shell gives x = 100 + 419/2 = 309
	 * (integer division). A shell larger than the parent gets a negative offset and starts left of
	 * or above it.
	 */
	private void centerShell() { 
		Rectangle bounds = getParent().getBounds();
		int shellWidth = shell.getBounds().width;
		int shellHeight = shell.getBounds().height;
		shell.setBounds(new Rectangle(bounds.x + (bounds.width - shellWidth)/ 2, 
				bounds.y + (bounds.height - shellHeight)/2, shellWidth, shellHeight));
	}
	
	/**
	 * Lays out the shell as one column holding the painted outerMainComposite. The help button
	 * sits at its top right, followed by two labels sized through their hints.
	 */
	protected void initMainComposite() {
		backgroundBottom = shell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		helpImage = ImageHolder.TOOL_BAR_HELP_DEF_ICON;
		
		GridLayout mainLayout = new GridLayout(1, false);
		mainLayout.marginBottom = 0;
		mainLayout.marginHeight = 4;
		mainLayout.marginTop = 0;
		mainLayout.marginLeft = 0;
		mainLayout.marginWidth = 4;
		mainLayout.verticalSpacing = 10;
		mainLayout.horizontalSpacing = 4;	
		
		shell.setLayout(mainLayout);
		shell.setBackground(ColorHolder.footerProjectDialogColor);
		shell.setText(title);
					
		outerMainComposite = new Composite(shell, SWT.NONE);
		// This composite paints its own gradient in paintControl. With INHERIT_FORCE, children
		// take the composite's background.
		outerMainComposite.addPaintListener(this);
		outerMainComposite.setBackground(ColorHolder.footerProjectDialogColor);
		outerMainComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		outerMainComposite.setLayoutData(gd);

		GridLayout	 gl = new GridLayout(1, false);
		gl.marginBottom = 19;
		gl.marginHeight = 0;
		gl.marginTop = 1;
		gl.marginLeft = 19;
		gl.marginWidth = 0;
		gl.marginRight = 3;
		gl.verticalSpacing = 2;
		gl.horizontalSpacing = 0;
		outerMainComposite.setLayout(gl);
		
		// Its selection goes to this dialog's listener, so the subclass's widgetSelected decides
		// what the help button does.
		helpButton = new Button(outerMainComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 3;
		gd.heightHint = 16;
		gd.widthHint = 16;
		gd.verticalIndent = 3;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);	
		helpButton.addSelectionListener(this);
		
		heading = new Label(outerMainComposite, SWT.NONE);
		heading.setText("Test");
		heading.setBackground(ColorHolder.basicDialogColor);
		gd = new GridData();
		gd.horizontalAlignment = SWT.BEGINNING;
		gd.heightHint = 38;
		gd.widthHint = 0;
		gd.grabExcessHorizontalSpace = true;
		heading.setLayoutData(gd);		

		Label fake = new Label(outerMainComposite, SWT.NONE);
		fake.setText("FAKE");
		fake.setBackground(ColorHolder.basicDialogFakeColor);
		gd = new GridData();
		gd.widthHint = 16;
		gd.heightHint = 0;
		gd.grabExcessHorizontalSpace = true;
		fake.setLayoutData(gd);		
	}
	
	/**
	 * Called once per open(), with outerMainComposite as parent, before the button row is built.
	 */
	protected abstract void initContent(Composite parent);
	
	/**
	 * Called by subclass handlers. It decides the result, and BasicDialog itself never closes the
	 * shell on OK.
	 */
	protected abstract void okPressed();
	
	protected void cancelPressed() {
		// Disposing ends the event loop in open(), which then returns the current result.
		shell.dispose();
	}
	
	/**
	 * Two-column row below the main area. Cancel grabs the spare width, is aligned to the end and
	 * indented 317 pixels, so both buttons sit at the right with OK last.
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
		gl1.numColumns = 2;
		gl1.marginRight = 15;
		gl1.horizontalSpacing = 24;
		btnComposite.setLayout(gl1);
		
		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);
		
		cancelButton = new Button(btnComposite, SWT.NONE);
		cancelButton.setText(Messages.getString("basicdialog.cancel"));
		GridData cancelButtonGridData = new GridData();
		cancelButtonGridData.grabExcessHorizontalSpace = true;
		cancelButtonGridData.horizontalAlignment=GridData.END;
		cancelButtonGridData.horizontalIndent = 317;
		cancelButtonGridData.widthHint = 80;
		cancelButtonGridData.heightHint = 20;
		cancelButton.setLayoutData(cancelButtonGridData);
		
		okButton = new Button(btnComposite, SWT.NONE);
		defaultButton = okButton;
		defaultButton.setText(Messages.getString("basicdialog.ok"));
		GridData okButtonGridData = new GridData();
		okButtonGridData.widthHint = 80;
		okButtonGridData.heightHint = 20;
		okButton.setLayoutData(okButtonGridData);	
		
		cancelButton.addSelectionListener(this);
		okButton.addSelectionListener(this);
	}
	
	/**
	 * Default-selection events from the buttons are ignored here.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {	

	}

	/**
	 * Fills from backgroundProjectDialogColor at the top to backgroundBottom at the bottom
	 * (vertical gradient). The outline uses width-1 and height-1 because SWT's drawRectangle
	 * covers x through x+width, so this keeps the border inside the control.
	 */
	public void paintControl(PaintEvent e) {

        if ((e.widget).equals(outerMainComposite)) {
	    	e.gc.setForeground(ColorHolder.backgroundProjectDialogColor);
		    e.gc.setBackground(backgroundBottom);
			e.gc.fillGradientRectangle(0, 0, outerMainComposite.getBounds().width, 
        			outerMainComposite.getBounds().height, true);
			e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
			e.gc.drawRectangle(0, 0, outerMainComposite.getBounds().width - 1,
					outerMainComposite.getBounds().height - 1);
			
        }
	}
 
}
