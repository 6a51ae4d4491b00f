/*
 * Builds and runs a modal dialog that lists panels as radio buttons, lets the user pick one and
 * then upload it or cancel. The constructor lays out the whole window at once. Along the way it
 * calls the subclass's initPanels to add rows through initPanelButton, creates the
 * CommonOperations area and then adds the Cancel and Upload buttons. Every button reports to this
 * object as its selection listener: widgetSelected routes help, upload, cancel and radio clicks to
 * HelpUtil or to the abstract selectPanel, performUpload and performCancel. open runs the event
 * loop until dispose closes the shell.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.HelpUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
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
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

/**This is dialog windows where a user sees all available panels and can select one of them.
*
*/
public abstract class UploadProjectDialog implements PaintListener, SelectionListener{
	
	protected Shell shell;
	protected IPanel selectedPanel;
	/**
	 * Created in init only after initPanels has run, so it is still null while subclasses select a
	 * panel during initPanels.
	 */
	protected CommonOperations commonOperation;
	
	/**
	 * Counts the rows added through initPanelButton; initProjectComposite reads it to size the
	 * scroll area.
	 */
	private int panelsCount;
	private int maxVisiblePanels = 10;
	
	private Shell parent;
	
	
	private Composite outerMainComposite;
	


	private Image helpImage;
	private Color backgroundBottom;
	

	private Composite projectComposite;
	private Button helpButton;
	private Button okButton;
	private Button cancelButton;
	private Display display;
	private Composite panelsComposite;

	/**
	 * The subclass's initPanels and selectPanel run from here, before the subclass constructor
	 * body has executed.
	 */
	public UploadProjectDialog (Shell parent){
		this.parent = parent;
		display = parent.getDisplay();
		init();
	}
	
	private void init() {
		
		// APPLICATION_MODAL blocks input to the other windows of the application while the dialog
		// is open.
		shell = new Shell(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL |SWT.RESIZE);
		shell.setMinimumSize(580, 100);
		shell.setText(Messages.getString("project.upload.title"));
		
		// backgrounds
		backgroundBottom = shell.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		helpImage = ResourceManager.getImage("IP_TB_help_def.png", null);
		
		GridLayout mainLayout = new GridLayout(2, false);
		mainLayout.marginBottom = 0;
		mainLayout.marginHeight = 4;
		mainLayout.marginTop = 0;
		mainLayout.marginLeft = 0;
		mainLayout.marginWidth = 4;
		mainLayout.marginRight = 0;
		mainLayout.horizontalSpacing = 4;
		shell.setLayout(mainLayout);
		shell.setBackground(ColorHolder.footerProjectDialogColor);
		
		
		// Paints its own gradient and outline through paintControl; INHERIT_FORCE makes its
		// children take its white background.
		outerMainComposite = new Composite(shell, SWT.NONE);
		outerMainComposite.addPaintListener(this);
		outerMainComposite.setBackground(backgroundBottom);
		outerMainComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData gd = new GridData(GridData.FILL_VERTICAL);
		gd.horizontalSpan = 2;
		gd.horizontalAlignment = GridData.FILL;
		outerMainComposite.setLayoutData(gd);
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 18;
		gl.marginHeight = 0;
		gl.marginTop = 4;
		gl.marginLeft = 18;
		gl.marginWidth = 0;
		gl.marginRight = 18;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		outerMainComposite.setLayout(gl);

		helpButton = new Button(outerMainComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 2;
		gd.heightHint = 16;
		gd.widthHint = 16;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
		helpButton.addSelectionListener(this);
		
		// Carries no text, and widthHint 0 with grabbed space lets it act as a stretchable filler
		// in the first column.
		Label heading = new Label(outerMainComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		gd = new GridData();
		gd.horizontalAlignment = GridData.BEGINNING;
		gd.widthHint = 0;
		gd.grabExcessHorizontalSpace = true;
		heading.setLayoutData(gd);
		
		// Takes the second column so the two-column grid stays aligned under the right-aligned
		// help button.
		Label fake = new Label(outerMainComposite, SWT.NONE);
		gd  = new GridData();
		gd.widthHint = 16;
		gd.heightHint = 0; 
		fake.setLayoutData(gd);
		
		initProjectComposite();
		// Created after the panels exist, so any selection made during initPanels is replayed
		// below to notify it.
		commonOperation = new CommonOperations(outerMainComposite, SWT.NONE, this);
		
		// Repeats the selection now that commonOperation exists, so it receives the chosen panel's
		// name and type.
		if(selectedPanel != null){
			selectPanel(selectedPanel.getInstanceID(selectedPanel));
		}
		
		// The first child is the first radio button when any panel was added; an empty list skips
		// focus and the default button.
		if (panelsComposite.getChildren().length > 0) {
			Control child = panelsComposite.getChildren()[0];
			child.forceFocus();
			if (child instanceof Button) {
				shell.setDefaultButton((Button) child);
			}
		}
		
		initButtonComposite();
		
		// pack must come first so that the size read below is the preferred size used for
		// centering.
		shell.pack();
		
		// Example: a parent at x=100 with width 1000 and a 580-wide shell gives x = 100 +
		// (1000-580)/2 = 310.
		Rectangle bounds = parent.getBounds();
		int shellWidth = shell.getBounds().width;
		int shellHeight = shell.getBounds().height;
		shell.setBounds(new Rectangle(
				bounds.x + (bounds.width - shellWidth)/2,
				bounds.y + (bounds.height - shellHeight)/2, 
						shellWidth, shellHeight));
		
	}
	
	

	
	/**Opens the window in modal mode
	 * 
	 */
	public void open() {

		// Standard SWT loop: it dispatches events and sleeps when idle, returning only after the
		// shell is disposed by dispose or the window close.
		shell.open();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// Resets the cursor once the dialog has closed, whatever the upload left set.
		GuiUtil.setCursor(SWT.CURSOR_ARROW);
	}
	

	private void initProjectComposite() {

		projectComposite = new Composite(outerMainComposite, SWT.NONE);
		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = 2;
		projectComposite.setLayout(projectLayout);
		
		GridData contentData  = new GridData();
		contentData.verticalIndent = 20;
		contentData.horizontalSpan = 2;
		contentData.grabExcessHorizontalSpace = true;
		projectComposite.setLayoutData(contentData);


		Label label = new Label(projectComposite, SWT.NONE);
		GridData gd1 = new GridData();
		gd1.horizontalSpan = 2;
		gd1.verticalAlignment = SWT.TOP;
		label.setLayoutData(gd1);
		label.setText(Messages.getString("project.upload.choose.panel"));
		label.setFont(FontsHolder.BASIC_GROUP_FONT);

		Label label2 = new Label(projectComposite, SWT.NONE);
		GridData gd2 = new GridData();
		gd2.horizontalSpan = 2;
		label2.setText(Messages.getString("project.upload.which.panel"));
		label2.setLayoutData(gd2);
		label2.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		// Both bars scroll by 20 pixels per arrow step.
		ScrolledComposite sc = new ScrolledComposite(projectComposite, SWT.H_SCROLL|SWT.V_SCROLL);
		sc.setLayout(new GridLayout(1, false));
		sc.getVerticalBar().setIncrement(20);
		sc.getHorizontalBar().setIncrement(20);
	
		panelsComposite = new Composite(sc, SWT.NONE);
		panelsComposite.setLayout(new GridLayout(2, false));
		panelsComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		initPanels();
		
		// ScrolledComposite does not size its content by itself here, so the preferred size is set
		// explicitly after all rows exist.
		panelsComposite.setSize(panelsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		sc.setContent(panelsComposite);
		
		
		GridData scgd = new GridData(GridData.FILL_HORIZONTAL);
		scgd.horizontalSpan = 2;
		scgd.widthHint = 100;
		// heightHint starts at SWT.DEFAULT (-1). For 3 panels it becomes -1+36+18+15 = 68. Beyond
		// 10 panels it is capped at -1+120+81 = 200 and scrolls.
		if(panelsCount <= maxVisiblePanels){
			scgd.heightHint += panelsCount * 12 + (panelsCount -1)*9 + 15;
		}
		else{
			scgd.heightHint += maxVisiblePanels * 12 + (maxVisiblePanels - 1)*9;

		}
		
		sc.setLayoutData(scgd);
		

		Label upperLine = new Label(projectComposite, SWT.SEPARATOR |SWT.HORIZONTAL);
		GridData lineData = new GridData();
		lineData.horizontalSpan = 2;
		lineData.verticalIndent = 10;
		lineData.widthHint = 540;
		upperLine.setLayoutData(lineData);
	}
	
	/**This method should be implemented by subclass. It should provide all buttons (panels) which will appear in dialog.
	 * 
	 */
	protected abstract void initPanels();
	
	
	/**Create one button with label next to it in the panels composite
	 * @param name Button text
	 * @param instance_id panel instance ID, stored as the button data
	 * @param info text of the label next to the button, may be null
	 */
	protected Button initPanelButton(String name, int instance_id, String info){
		panelsCount++;
		
		// Radio style keeps the buttons mutually exclusive within panelsComposite; the two-column
		// grid pairs each button with its info label.
		Button panelBtn = new Button(panelsComposite, SWT.RADIO);
		panelBtn.setText(name);
		panelBtn.setFont(FontsHolder.BASIC_GROUP_FONT);
		GridData panelData = new GridData();
		panelBtn.setLayoutData(panelData);
		panelBtn.addSelectionListener(this);
		// The instance ID is stored as an Integer; widgetSelected reads it back to call
		// selectPanel.
		panelBtn.setData(instance_id);
		
		Label panelLabel = new Label(panelsComposite, SWT.NONE);
		GridData labelData = new GridData();
		// Shifts the info text 150 pixels right of the radio button column.
		labelData.horizontalIndent = 150;
		panelLabel.setLayoutData(labelData);
		// A null info leaves the label empty, but it is still created so the grid keeps two cells
		// per row.
		if(info != null){
			panelLabel.setText(info);
		}
		panelLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		return panelBtn;
	}

	private void initButtonComposite() {
		
		Composite btnComposite = new Composite(shell, SWT.NONE);
		GridData gd2 = new GridData();
		gd2.grabExcessHorizontalSpace = true;
		gd2.horizontalAlignment = GridData.FILL;
		btnComposite.setLayoutData(gd2);
		GridLayout gl1 = new GridLayout();
		gl1.marginTop = 0;
		gl1.marginBottom = 15;
		gl1.numColumns = 2;
		gl1.marginRight = 15;
		gl1.horizontalSpacing = 20;
		btnComposite.setLayout(gl1);
		btnComposite.setBackground(ColorHolder.footerProjectDialogColor);
		
		cancelButton = new Button(btnComposite, SWT.NONE);
		cancelButton.setText(Messages.getString("project.upload.cancel"));
		GridData cancelButtonGridData = new GridData();
		cancelButtonGridData.grabExcessHorizontalSpace = true;
		cancelButtonGridData.horizontalAlignment = GridData.END;
		// The large indent pushes Cancel and Upload toward the right edge of the footer.
		cancelButtonGridData.horizontalIndent = 307;
		cancelButtonGridData.widthHint=90;
		cancelButtonGridData.heightHint=25;
		cancelButton.setLayoutData(cancelButtonGridData);
		cancelButton.addSelectionListener(this);
		
		okButton = new Button(btnComposite, SWT.NONE);
		okButton.setText(Messages.getString("project.upload.upload"));
		GridData okButtonGridData = new GridData();
		okButtonGridData.widthHint=90;
		okButtonGridData.heightHint=25;
		okButton.setLayoutData(okButtonGridData);
		okButton.addSelectionListener(this);
	}


	/**
	 * Only outerMainComposite registers this listener, so the widget check guards against other
	 * sources.
	 */
	public void paintControl(PaintEvent e) {
		if(e.widget.equals(outerMainComposite)) {			
			e.gc.setForeground(ColorHolder.backgroundProjectDialogColor);
			e.gc.setBackground(backgroundBottom);
			// Vertical gradient over the top 50 pixels, from the dialog background color into
			// white.
			e.gc.fillGradientRectangle(0, 0, outerMainComposite.getBounds().width, 50, true);
			e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
			// Width and height minus one keep the outline inside the composite's bounds.
			e.gc.drawRectangle(0, 0, outerMainComposite.getBounds().width-1, outerMainComposite.getBounds().height-1);
		}
	}

	/**
	 * Help, Upload and Cancel are matched by identity; any other source is treated as a panel
	 * radio button.
	 */
	public void widgetSelected(SelectionEvent e) {
			
		Widget w = e.widget;
		if (w.equals(helpButton)){
			HelpUtil.openHelp("modal_uploadproject");
		}
		else if(w.equals(okButton)){
			try{
				// Disabling blocks repeated clicks while the upload runs.
				okButton.setEnabled(false);
				performUpload();
			}
			finally{
				// performUpload may dispose the dialog, and touching a disposed button would
				// throw, hence the check.
				if (!okButton.isDisposed()){
					okButton.setEnabled(true);
				}
			}
		}
		else if (w.equals(cancelButton)) {
			performCancel();
		}
		else{
			// Only radio buttons carry data, so a null means the event carries no panel ID.
			Object o = w.getData();
			if(o != null){
				selectPanel((Integer) w.getData());
			}
		}
	}
	
	/** Sets the <code>selectedPanel</code> which will be used for all further operations.
	 * @param id Panel instance ID
	 */
	protected abstract void selectPanel(int id);
	
	/**This method executed when user pressed upload button.
	 * 
	 */
	protected abstract void performUpload();
	
	/**This method executed when user pressed cancel button.
	 * 
	 */
	protected abstract void performCancel();
	

	/**
	 * Default selection (for example Enter on the default button) triggers no action here.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
		
	}
	
	/**Dispose dialog window.
	 * 
	 */
	protected void dispose(){
		// Disposing the shell ends the event loop in open.
		shell.dispose();
	}

	


}
