/*
 * Builds a modal SWT dialog with a library column on the left, a workspace column on the right
 * with a painted header, an optional collapsible parameter area, and a row of Cancel, Apply and OK
 * buttons, then runs its own event loop until the shell closes or is hidden. open() drives the
 * whole sequence: setLibrary, then setWorkspace, which call the empty hooks insertIntoLibrary,
 * insertIntoWorkspace and insertIntoParameterArea; then afterInit once the shell is shown, and
 * atClose after the loop ends. setWithParamArea and setTitleBarName take effect only if called
 * before open(), because both values are read once while the shell is built. The instance
 * registers itself as paint listener, and paintControl draws the header gradient and title, the
 * outlines and corner triangles.
 */
package com.zennotec.ipp.editors.core.app;

import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.core.LibraryView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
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

public class DefaultEditorDialog extends Dialog implements	SelectionListener, PaintListener, DisposeListener
{
	protected Display display;
	protected Shell parent, shell;
	protected Composite top, headerComposite, tableComposite, rightComposite;
	protected Label heading;
	protected Button helpButton, cancelButton, applyButton, okButton;
	/**
	 * Stays null unless withParamArea was true when setWorkspace ran.
	 */
	protected Composite parameterArea = null;
    private String titleBarName = null;
    private String workspaceTitle = null;
    private boolean withParamArea = false;
    
    
    //
    // Images
    protected static Image helpImage = null;
    
    // Colors
	public static Color headerTableColor = null;

	/**
	 * Each title is resolved once when the class loads, and the same string is passed both to
	 * createHeaderComposite and to addTitleControl on an expand bar.
	 */
	protected static String  PARAMETER_TITLE = Messages.getString("editors.ParameterTitle");
	protected static String  OVERVIEW_TITLE = Messages.getString("editors.OverviewTitle");
	protected static String  ACTIONS_TITLE = Messages.getString("editors.ActionsTitle");

	// expand bar holding the parameter area
	private IPExpandBar bar;
    
	
    /**
     * Creates the shell at once but builds no contents, which happens in open(); the style
     * argument reaches only the Dialog superclass.
     */
    public DefaultEditorDialog(Shell parent, int style)
    {
        super(parent, style);
        this.parent = parent;
        display = parent.getDisplay();
		// The shell uses a fixed application-modal style with border, title and close box,
		// whatever style was passed.
		shell = new Shell(parent, SWT.BORDER | SWT.TITLE | SWT.APPLICATION_MODAL | SWT.CLOSE);
    }
    
    public DefaultEditorDialog(Shell parent)
    {
    	this(parent, SWT.NONE);
    }

	/**
	 * Opens the dialog and initializes the shell contents
	 */
	public void open()
	{

		//
		// Set the window title. This is typically a concatenation of text
		//
		shell.setText(getTitleBarName());
		shell.setBackground(ColorHolder.footerProjectDialogColor);
		// The static image is reloaded on each open and must be set before setWorkspace, which
		// puts it on the help button.
		helpImage = ResourceManager.getImage("IP_TB_help_def.png",null);
		
		// Created on the first open only, then shared by every dialog through the static field.
		if (headerTableColor == null)
		    headerTableColor = new Color(display, 70, 77, 80);
		
	    // Main layout
	    GridLayout mainLayout = new GridLayout(1, false);
	    mainLayout.marginBottom = 0;
	    mainLayout.marginHeight = 5;
	    mainLayout.marginTop = 0;
	    mainLayout.marginLeft = 0;
		mainLayout.marginWidth = 5;
		mainLayout.marginRight = 0;
	    mainLayout.verticalSpacing = 15;
	    mainLayout.horizontalSpacing = 0;
	    
		shell.setLayout(mainLayout);
		shell.addPaintListener(this);

		// Two-column row: setLibrary adds the left column and setWorkspace the right one, so
		// swapping their calls swaps the columns.
		top = new Composite(shell, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		gl.marginHeight = 1;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 1;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 1;
		top.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		// Lets paintControl draw a one-pixel outline around this row.
		top.addPaintListener(this);
		top.setLayoutData(gd);
		top.setBackground(ColorHolder.outlineProjectDialogColor);
		
		// Set the library panel
		setLibrary();

		// Set the workspace panel
		setWorkspace();

		// Bottom composite with 'Cancel', 'Apply' and 'OK' buttons
		Composite bottom = new Composite(shell, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginBottom = 18;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 20;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 24;
		bottom.setLayout(gl);
		gd = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		bottom.setLayoutData(gd);
		bottom.setBackground(ColorHolder.footerProjectDialogColor);		
		
		// One GridData with 65×21 hints is given to all three buttons, so they share size and
		// right alignment.
		gd = new GridData(SWT.DEFAULT, SWT.DEFAULT);
		gd.horizontalAlignment = SWT.RIGHT;
		gd.verticalAlignment = SWT.CENTER;
		gd.widthHint = 65;
		gd.heightHint= 21;
		cancelButton = new Button(bottom, SWT.PUSH);
		cancelButton.setText(Messages.getString("editors.cancelButton"));
		cancelButton.setLayoutData(gd);
        cancelButton.addSelectionListener(this);

		applyButton = new Button(bottom, SWT.PUSH);
		applyButton.setText(Messages.getString("editors.applyButton"));
		applyButton.setLayoutData(gd);
		applyButton.addSelectionListener(this);
		
		okButton = new Button(bottom, SWT.PUSH);
		okButton.setText(Messages.getString("editors.okButton"));
		okButton.setLayoutData(gd);
		okButton.addSelectionListener(this);

		// calculate a place for the shell
		shell.pack();
		// Centres the packed shell on the parent, e.g. parent x=100 width=1000 and shell width=900
		// give x = 100 + (1000 - 900) / 2 = 150; a shell wider than the parent gets a smaller x,
		// placed left of the parent.
		Rectangle workspaceBounds = parent.getBounds();
		int shellWidth = shell.getBounds().width;
		int shellHeight = shell.getBounds().height;
		shell.setBounds(new Rectangle(workspaceBounds.x + (workspaceBounds.width - shellWidth) / 2,
				workspaceBounds.y + (workspaceBounds.height - shellHeight) / 2,
				shellWidth, shellHeight));
		
		// open the dialog 
		shell.open();
		// Lays out and paints the opened shell before afterInit runs, so hook code sees sized
		// controls.
		shell.layout();
		shell.update();
		// perform after initialisation tasks
		afterInit();
		// Pressing Enter in the shell selects the Apply button, which reports through
		// widgetSelected.
		shell.setDefaultButton(applyButton);
		shell.addDisposeListener(this);
		// perform message loop
		while(!shell.isDisposed() && shell.isVisible())
		{
			// Any Throwable thrown while dispatching an event is logged and the loop keeps
			// running, so one failing listener does not close the dialog.
			try 
			{
				// readAndDispatch returns false when no event is queued; sleep then blocks until
				// the next one arrives.
				if (!display.readAndDispatch())
				{
					display.sleep();
				}
				

			} catch (Throwable t)
			{
				LogUtil.logError( getClass(), "open()", t);
			}
		}
		// perform finalisation at close
		atClose();

    }

    /**
     * Function called after the initialisation of the dialog's shell.
     */
    public void afterInit()
    {    	
    }
    /**
     * Function called when the dialog's message loop has ended
     */
    public void atClose()
    {
    	// The bar exists only when the parameter area was built; an overriding atClose has to call
    	// this one to keep the bar disposed.
    	if (bar != null)
    	{
    		bar.dispose();
    		bar = null;
    	}
    	
    }
    
    
    public void setLibrary()
    {
		// Left column with a 269×623 size hint; insertIntoLibrary fills it.
		Composite overviewComposite = new Composite(top, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		overviewComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 269;
		gd.heightHint = 623;
		overviewComposite.setLayoutData(gd);
		overviewComposite.setBackground(ColorHolder.libraryBackgroundColor);
		insertIntoLibrary(overviewComposite);

    }

    /**
     * Empty insert in library area
     */
    public void insertIntoLibrary(Composite parent)
    {
    	
    }

    /**
     * Adds the group-address library under an actions header of the library bar, filled from both
     * group-address models, and returns it.
     */
    protected ActionsViewComposite insertActionsView(IPExpandBar libraryBar, boolean iconsVisible,
            boolean withToolbar, boolean withScene)
    {
        // The header must exist before addTitleControl links the actions control to it under the
        // same title.
        libraryBar.createHeaderComposite(ACTIONS_TITLE, true, iconsVisible);
        ActionsViewComposite actions = new ActionsViewComposite(false, libraryBar.getControlComposite(),
                withToolbar, withScene);
        actions.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.addTitleControl(ACTIONS_TITLE, actions.getControl());
        // Loads both group-address models into the view, one for each flag value.
        actions.setGAModel(LibraryView.getGAModel(false), false);
        actions.setGAModel(LibraryView.getGAModel(true), true);
        return actions;
    }
    
    
    public void setWorkspace()
    {
		// right composite
		rightComposite = new Composite(top, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		rightComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Right column hinted at 600×623; both columns grab extra space in the two-column row.
		gd.widthHint = 600;
		gd.heightHint = 623;
		rightComposite.setLayoutData(gd);
		rightComposite.setBackground(ColorHolder.backgroundPageColor);

		// Composite that contains the header
		headerComposite = new Composite(rightComposite, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 5;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		headerComposite.setLayout(gl);
		headerComposite.addPaintListener(this);
		headerComposite.setFont(FontsHolder.HEADINGS_FONT);
		headerComposite.setBackground(ColorHolder.backgroundPageColor);
		// INHERIT_FORCE makes the header's children take its background.
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerComposite.setLayoutData(gd);
		
		// The help button
		helpButton = new Button(headerComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		// Spanning both columns puts the help button alone on the first row, at the right end;
		// heading and spacer form the second row.
		gd.horizontalSpan = 2;
		gd.heightHint = 16;
		gd.widthHint = 16;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
        helpButton.addSelectionListener(this);
		
		// Heading
		heading = new Label(headerComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		heading.setFont(FontsHolder.HEADINGS_FONT);
		gd = new GridData(SWT.LEFT, SWT.TOP, true, true);
		gd.heightHint = 25;
		// With zero width and no text set, the label only marks a position: paintControl draws the
		// workspace title at its location.
		gd.widthHint = 0;
		gd.horizontalIndent = 18;
		gd.verticalIndent = 0;
		heading.setLayoutData(gd);

		// Label to fake the padding
		Label fake = new Label(headerComposite, SWT.NONE);
		gd = new GridData();
		// 18-pixel spacer on the right matching the heading's 18-pixel left indent.
		gd.widthHint = 18;
		gd.heightHint = 0;
		fake.setLayoutData(gd);
		
		//
		// Construct a composite into which the sub-classes can add their own widgets
		//
		tableComposite = new Composite(rightComposite, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginBottom = 1;
		gl.marginHeight = 0;
		gl.marginTop = 40;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComposite.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 2;
		gd.horizontalIndent = 18;
		tableComposite.setLayoutData(gd);
		tableComposite.setBackground(ColorHolder.backgroundPageColor);
		
		// Called before the parameter area is added, so subclass widgets sit above it in the
		// column.
		insertIntoWorkspace(tableComposite);
	    
		// The flag is read here, during open(), so later changes have no effect on this dialog.
		if (isWithParamArea())
		{
			//
			// construct the parameter expand bar
			//
			parameterArea = new Composite(rightComposite, SWT.NONE);
			gl = new GridLayout(1, false);
			gl.marginBottom = 4;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 4;
			gl.marginRight = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			parameterArea.setLayout(gl);
			parameterArea.setBackground(ColorHolder.backgroundPageColor);
			// Grabs width but not height, leaving extra height to the table composite.
			gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			parameterArea.setLayoutData(gd);

			//
			// For the bar and the parameter area
			//
			bar = new IPExpandBar(parameterArea, SWT.V_SCROLL);
			bar.createHeaderComposite(PARAMETER_TITLE, true, false);
			
			//layout bar's composite
			gl = new GridLayout(1, false);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			bar.setLayout(gl);
			bar.setLayoutData(new GridData(GridData.FILL_BOTH));

			bar.setLayoutParentText(PARAMETER_TITLE);
			
			// customize the bar
			DefaultParameterArea inside = new DefaultParameterArea(bar.getControlComposite());
			// The hook fills the area before it gets layout data and is linked to the bar's
			// header.
			insertIntoParameterArea(inside.getControl());
			inside.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
			bar.addTitleControl(PARAMETER_TITLE,inside.getControl());
		}
    }
    
    public void insertIntoWorkspace(Composite parent)
    {
    	
    }

    public void insertIntoParameterArea(Composite parent)
    {
    	
    }

    /**
	 * Handles the selection events   
	 */
    public void widgetDefaultSelected(SelectionEvent e) 
	{        
    }

    /**
     * All four buttons report here, and this implementation ignores them, so subclasses override
     * it to react to Cancel, Apply, OK and help.
     */
    public void widgetSelected(SelectionEvent e) 
    {        
    }

    /**
	 * Handles the paint events 
	 * @param e      The event that triggered
	 */
    public void paintControl(PaintEvent e) 
    {
		if (e.getSource() instanceof Composite)
		{
			// e.widget and e.getSource() give the same control here; the three branches match the
			// composites this dialog registered.
			Composite comp = (Composite) e.widget;
	
			if (comp == headerComposite) 
			{
				e.gc.setForeground(ColorHolder.backgroundProjectDialogColor);
				e.gc.setBackground(ColorHolder.backgroundPageColor);
				// Vertical gradient 41 pixels high, from the dialog background colour at the top
				// to the page colour below.
				e.gc.fillGradientRectangle(0, 0, headerComposite.getBounds().width, 41, true);
				e.gc.setForeground(ColorHolder.headerProjectDialogColor);
				// Title drawn 2 pixels below the heading label's position; GC.drawText rejects a
				// null string, so the workspace title is needed before the header paints.
				e.gc.drawText(getWorkspaceTitle(), heading.getLocation().x, heading.getLocation().y + 2, SWT.DRAW_TRANSPARENT);
			} 
			else if (comp == top) 
			{
				e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
				// Width and height minus 1 keep the right and bottom edges inside the paint area.
				e.gc.drawRectangle(0, 0, top.getBounds().width - 1, top.getBounds().height - 1);
			} 
			else if (comp == shell) 
			{
				e.gc.setForeground(ColorHolder.outlineProjectDialogColor);
				Rectangle bounds = shell.getClientArea();
				// Inset one pixel from the left and narrowed by 3 so the outline stays inside the
				// client area.
				Rectangle rect = new Rectangle(bounds.x + 1, bounds.y, bounds.width - 3, bounds.height - 1);
				e.gc.drawRectangle(rect);
			} 
			else
			{
				// Reached only for composites other than header, top and shell, which means a
				// subclass has added this listener to them.
				drawWidget(e.gc,(Composite)e.getSource());
			}
		}
	}

	/**
	 * Fills a 5-pixel triangle in the bottom-right corner; for client area (0,0,100,50) the
	 * corners are (95,50), (100,50) and (100,45), and the two points (99,45) and (95,49) are then
	 * drawn in the library background colour.
	 */
	protected void drawWidget(GC gc, Composite comp)
	{
		// Draw the triangle in the bottom right corner
		Rectangle bounds = comp.getClientArea();
		gc.setBackground(ColorHolder.parametersBackgroundColor);
		int[] poly = new int[]{bounds.x + bounds.width - 5, bounds.y + bounds.height,
				bounds.x + bounds.width, bounds.y + bounds.height, 
				bounds.x + bounds.width, bounds.y + bounds.height - 5};
		gc.fillPolygon(poly);
		gc.setForeground(ColorHolder.libraryBackgroundColor);
		gc.drawPoint(bounds.x + bounds.width - 1, bounds.y + bounds.height - 5);
		gc.drawPoint(bounds.x + bounds.width - 5, bounds.y + bounds.height - 1);
	}
	
	/**
	 * Set the window title for the dialog
	 * @param titleBarName
	 */
	public void setTitleBarName(String titleBarName) 
	{
		this.titleBarName = titleBarName;
	}
	
	/**
	 * Set the title for the workspace; the header paints it, so a shown header is repainted
	 */
	public void setWorkspaceTitle(String workspaceTitle)
	{
		this.workspaceTitle = workspaceTitle;
		// Before open() or after disposal the title is just stored; otherwise the header repaints
		// to show it.
		if (headerComposite != null && !headerComposite.isDisposed())
			headerComposite.redraw();
	}

	/**
	 * Returns the window title for the dialog
	 */
	public String getTitleBarName() 
	{
		return titleBarName;
	}
	
	/**
	 * Returns the title for the workspace
	 */
	public String getWorkspaceTitle()
	{
		return workspaceTitle;
	}

	/**
	 * @return Returns the withParamArea.
	 */
	public boolean isWithParamArea()
	{
		return withParamArea;
	}
	/**
	 * @param withParamArea The withParamArea to set.
	 */
	public void setWithParamArea(boolean withParamArea)
	{
		// Only meaningful before open(), as setWorkspace reads it once.
		this.withParamArea = withParamArea;
	}
	
    // For the DisposeListener
	public void widgetDisposed(DisposeEvent e)
	{
	}
	
	public Display getDisplay()
	{
		return display;
	}
	
	/**
	 * Timestamp of the loaded object.
	 */
	protected Long timestamp = new Long(0);
	
	
	protected void revertTimestamp(IObject app)
	{
		// Writes the stored timestamp back to the object's "$UPDATED" property; it is 0 unless a
		// subclass has stored another value.
		app.setProperty("$UPDATED", timestamp);
	}
	
}
