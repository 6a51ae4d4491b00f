/*
 * Runs a modal SWT editor for a weekly timer application: edits go straight into the application's
 * timers and programs while undo operations are gathered from construction, executed by OK or
 * Apply and cancelled in atClose. The right side shows one of three views at a time (general
 * settings, a ten-row program table, or a 31-by-12 holiday calendar), each built after the
 * previous root composite is disposed. Shared listener methods find what to change from widget
 * data keys such as row, column, controlIndex, type, key and flags. Calendar selection lives in
 * rowIndex, columnIndex, the anchor cell and the parallel markedDates and overlay-label vectors.
 */
package com.zennotec.ipp.impl.editors.app.simple.weekly;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.properties.DataTypePropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.editors.core.app.DefaultParameterArea;
import com.zennotec.ipp.impl.editors.app.irremote.BrowseLanguageDialog;
import com.zennotec.ipp.impl.editors.app.irremote.Controls;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;
import com.zennotec.ipp.widgets.custom.CLabel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Weekly timer dialog.
 */
public class SimpleWeeklyTimerEditor extends DefaultEditorDialog
 implements MouseListener, DisposeListener, VerifyListener, Listener, FocusListener, DropTargetListener, ControlListener
{
	/** Special days vectors */
	protected Vector<int []> specialDays=new Vector<int []>();
	/**
	 * Offset of each month's first slot in the 366-entry day-of-year arrays: entry k is the number
	 * of days before month k, with February counted as 29 (60 minus 31). getSpecialDayFlag and
	 * updateDays add the zero-based day index to it, so day index 4 of month index 2 maps to 60 +
	 * 4 = 64. The final entry is the total; callers only pass month indices 0 to 11.
	 */
	protected int[] months_length={0, 31,60,91,121,152,182,213,244,274,305,335,366};
	
	private Composite groupAddressComposite;
	private Composite groupAddressComposite2;
	private Composite dateComp;
	private Composite tableComp;
	private Composite monthComp;
	/**
	 * Root of whichever right-hand view is currently shown; each open method disposes it and the
	 * matching builder creates a new one, so every widget under it lasts only until the next view
	 * switch.
	 */
	private Composite prorightComposite;
	/**
	 * Parent of the ten program row canvases built by setTable; focusGained picks its child at
	 * currentRow, which relies on the children being exactly those rows in creation order.
	 */
	private Composite timers;
	
	/**
	 * Exists only while the holiday view is shown; refreshParameterArea sets its state from the
	 * flags of the marked calendar cells.
	 */
	private Button vacationActiveButton;
	/**
	 * Check boxes of the program table, indexed [row][column]: columns 0 to 6 are the weekday
	 * boxes and column 7 is the row's active box, which is enabled only while at least one weekday
	 * box is checked.
	 */
	private Button[][] elements=new Button[10][8];
	/**
	 * Month (0 to 11) of the current calendar cell; setCalendar resets it to -1 together with
	 * rowIndex.
	 */
	private int columnIndex;
	/**
	 * Zero-based day (0 to 30) of the current calendar cell; -1 means no cell, which drawExtras
	 * checks before drawing.
	 */
	private int rowIndex;

	/** Label selection */
	private Label selectionOverLabel=null;
	/**
	 * Inner border label of the newest selection; paintLabel places it 1 px outside the cell, on
	 * top of the outer label that sits 3 px outside, so the cell shows a coloured ring.
	 */
	private Label selectionOverLabel2=null;
	/**
	 * Outer border labels, one per entry of markedDates; entry k of overLabels1, overLabels2 and
	 * markedDates describe the same cell, and repaintAllSelections looks them up by that shared
	 * index, so all three must be added and cleared together.
	 */
	private Vector<Label> overLabels1=new Vector<Label>();
	/**
	 * Inner border labels, kept index-aligned with overLabels1; removeSelection finds an entry
	 * here by its bounds and removes the same index from both lists.
	 */
	private Vector<Label> overLabels2=new Vector<Label>();

	/** Calendar cells currently selected */
	private Vector<Label> markedDates=new Vector<Label>();
	/**
	 * Left-hand list of timers and the holiday entry; it decides which weekly timer is active, and
	 * getActiveWeeklyTimerIndex simply asks it.
	 */
	protected OverviewArea overviewArea;
	
	/** Actions, variables, groups */
	protected ActionsViewComposite actionsComposite;
	/**
	 * Application being edited; the dialog writes changes into its timers and programs
	 * immediately, so OK, Apply and close only decide what happens to the gathered undo
	 * operations.
	 */
	protected SimpleWeeklyTimersApplication appl;
	
	/**
	 * Created by setGeneralSettings from the application's dialog subgroups; it builds the tab
	 * pane of the general settings view.
	 */
	private PropertiesControlsManager propMngr;

	/**
	 * Colour of the month column dividers drawn in paintControl; setTable declares a local Label
	 * with the same name, which hides this field inside that method.
	 */
	private static Color separator = ColorHolder.pushButtonColor;
	/**
	 * Background of the outer border label that paintLabel puts around the current calendar cell.
	 */
	private static Color borderColor = ColorHolder.focusOutsideColor;
	/**
	 * Background of odd calendar rows and odd date labels; even rows use the page background,
	 * giving the striped look.
	 */
	private static Color lightGrey = ColorHolder.libraryBackgroundColor;
	/**
	 * Background of the calendar frame and month header, and of the six cells for dates that do
	 * not exist.
	 */
	private static Color darkGrey = ColorHolder.outlineContentProjectDialogColor;
	/**
	 * Even program rows use line1Color and odd rows line2Color, both in createGroup and
	 * updateControls; line2Color also backs the action and release object bars.
	 */
	private static Color line1Color = new Color(null,218,233,254);
	private static Color line2Color = new Color(null,175,207,251);
	/**
	 * Background of the composite around the timer name field; its 1 px margin lets this colour
	 * show as a thin frame.
	 */
	private static Color titleNameColor = new Color(null,160,180,199);
	/**
	 * Background given to the month header of the current column, and fill colour of the 3 px bar
	 * drawExtras draws above that column.
	 */
	private static Color mixedGrey = new Color(null,new RGB(103,120,153));
	/**
	 * Highlight for even rows and for the month header text of the current column; odd rows use
	 * darkBlue instead.
	 */
	private static Color lightBlue = new Color(null,new RGB(216,226,255));
	/**
	 * Highlight for odd rows of the current row and column, and colour of the frame paintControl
	 * draws around Text fields.
	 */
	private static Color darkBlue = new Color(null,new RGB(204,214,243));
	private static Font BUTTON_FONT = FontsHolder.BASIC_CONTROLS_FONT;
	/**
	 * Static, like dates and tableLabels, so the arrays are shared by every instance; setCalendar
	 * fills them with new widgets each time the holiday view is built.
	 */
	private static CLabel[] months =  new CLabel[ 12];
	/**
	 * Day-number labels 1 to 31 on the left of the calendar, indexed by zero-based day; paintLabel
	 * and redrawTable recolour them.
	 */
	private static CLabel[] dates = new CLabel[ 31];
	/**
	 * Calendar cells indexed [day][month]; each carries "i" (day), "j" (month) and "flags" data,
	 * which mouseDown, the vacation check box and refreshParameterArea read back.
	 */
	protected static Label[][] tableLabels = new Label[31][12];
	/**
	 * Localised month names used as the calendar header, in calendar order from index 0.
	 */
	private static String[] MONTH_TITLES = new String[12];
	/**
	 * Resolved once when the class is loaded; later calls to setCalendar reuse the stored strings.
	 */
	static
	{
		MONTH_TITLES[0]=Messages.getString("editors.months.January");
		MONTH_TITLES[1]=Messages.getString("editors.months.February");
		MONTH_TITLES[2]=Messages.getString("editors.months.March");
		MONTH_TITLES[3]=Messages.getString("editors.months.April");
		MONTH_TITLES[4]=Messages.getString("editors.months.May");
		MONTH_TITLES[5]=Messages.getString("editors.months.June");
		MONTH_TITLES[6]=Messages.getString("editors.months.July");
		MONTH_TITLES[7]=Messages.getString("editors.months.August");
		MONTH_TITLES[8]=Messages.getString("editors.months.September");
		MONTH_TITLES[9]=Messages.getString("editors.months.October");
		MONTH_TITLES[10]=Messages.getString("editors.months.November");
		MONTH_TITLES[11]=Messages.getString("editors.months.December");
	}
	
	/**
	 * Parameter-area check box bound to the astro setting of the program at currentRow.
	 */
	protected Button astroButton;
	/**
	 * Check box bound to the program's limited setting; updateAstroPanelEnablementState enables
	 * the early and late pickers only while it is checked.
	 */
	protected Button limitedButton;
	/**
	 * Earliest-time picker for the current program; widgetSelected stores it as a zero-padded
	 * "HH:MM" string.
	 */
	protected DateTime earlyTime;
	protected DateTime lateTime;
	/**
	 * Read-only combo of three vacation modes; its selection index is stored directly as the
	 * program's vacation value.
	 */
	protected Combo vacationCombo;
	/**
	 * Editable name of the active timer; its text is committed to the model by updateTimerName on
	 * Enter or on focus loss.
	 */
	protected Text timerName;
	/**
	 * Shows the release group address of the active timer; an empty text means none is set, and
	 * mouseDown opens the disconnect menu only when it is not empty.
	 */
	private CLabel address;
	private CLabel address2;
	/**
	 * Program row whose astro, limit and vacation settings the parameter area shows; focusGained
	 * sets it from the "row" data of the focused widget and setWeeklyTimers resets it to 0.
	 */
	private int currentRow = 0;
	private Button helpButton;
	private Label addressIcon;
	
	private Label addressIcon2;
	/**
	 * Copy of the application's node taken at construction and after each Apply; anyChanges
	 * compares the live properties against it.
	 */
	private ConfigNode tempNode;
	
	/**
	 * Clones of the timers taken by reloadTempData; the constructor leaves it empty, so before the
	 * first Apply its size is 0.
	 */
	protected Vector<SimpleWeeklyTimer> tempTimers;
	
	/**
	 * Copies of the special-day arrays taken by reloadTempData; anyChanges compares them bit by
	 * bit with specialDays.
	 */
	protected Vector<int []> tempDays;
	
	/**
	 * Vacation flag state per calendar cell, indexed like tableLabels; redrawTable, paintLabel and
	 * updateDays read every element, so all 372 must be present before the holiday view is
	 * painted.
	 */
	protected Day[][] days = new Day[31][12];
	/**
	 * Background of calendar cells whose flags are nonzero, taking precedence over the stripe and
	 * highlight colours.
	 */
	private static Color activeVacation = new Color(null, 33, 161, 33);
	/**
	 * Builds the dialog for one application; the steps that use appl run in an order that matters
	 * for undo and change detection.
	 */
	public SimpleWeeklyTimerEditor(Shell parent, SimpleWeeklyTimersApplication app)
	{
		super(parent);
		setTitleBarName(Messages.getString("editors.simple.weekly.WeeklyTimer"));
		setWorkspaceTitle(Messages.getString("editors.simple.weekly.WeeklyTimer"));
		setWithParamArea(true);
		this.appl = app;
		// Gathering starts before any edit, so everything done in the dialog can be executed by OK
		// or Apply or dropped by atClose.
		DoManager.getInstance().startGatherOperations(appl);
		tempNode = new ConfigNode();
		// Baseline for the property comparison in anyChanges; it reflects the node as it was when
		// the dialog opened.
		appl.getNode().copyTo(tempNode);
		tempTimers = new Vector<SimpleWeeklyTimer>();
		tempDays = new Vector<int[]>();
	}
	
	/**
	 * Leaves appl, tempNode and the temporary vectors unset, so the methods that read them need
	 * the other constructor.
	 */
	public SimpleWeeklyTimerEditor(Shell parent, int style)
	{
		super(parent, style);
	}
	
	/**
	 * Method to create and fill the library part of the dialog.
	 * @param parent
	 */
	public void insertIntoLibrary(Composite parent)
	{
		// readData has an empty body in this class; it runs before the overview area is created.
		readData();
		IPExpandBar bar = new IPExpandBar(parent, SWT.V_SCROLL);
		bar.createHeaderComposite(OVERVIEW_TITLE, true, true);
		// setWorkspace and each view builder read overviewArea, so this method has to run before
		// them.
		overviewArea = new OverviewArea(bar.getControlComposite(), this, appl);
		overviewArea.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bar.addTitleControl(OVERVIEW_TITLE, overviewArea.getControl());
		bar.createHeaderComposite(ACTIONS_TITLE, true, true);
		bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		actionsComposite = new ActionsViewComposite(false, bar.getControlComposite(), false);
		// The dispose listener is this dialog, whose widgetDisposed does nothing.
		actionsComposite.getControl().addDisposeListener(this);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		actionsComposite.getControl().setLayoutData(gridData);
		bar.addTitleControl(ACTIONS_TITLE, actionsComposite.getControl());
		// Set the group address models of the actions view
		actionsComposite.setGAModel(LibraryView.getGAModel(false), false);
		actionsComposite.setGAModel(LibraryView.getGAModel(true), true);
		// asyncExec runs the layout update later on the UI thread, after the current event has
		// finished and the bar's children have been created.
		parent.getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				bar.updateLayout(true);
			} 
		});
	}
	
	/**
	 * Creates the empty right-hand container and selects the first timer, or the holiday entry
	 * when there is no timer, in the overview list.
	 */
	public void setWorkspace()
	{
		// Display-wide key filter that routes every KeyDown to handleEvent for arrow-key
		// navigation in the calendar; OK, Cancel and atClose remove it.
		display.addFilter(SWT.KeyDown, this);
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
		GridData gd = new GridData();
		rightComposite.setLayoutData(gd);
		rightComposite.setBackground(ColorHolder.backgroundPageColor);
		
		if (appl.getWeeklyTimersCount()>0) {
			overviewArea.selectTimerLabel(0);
		}else{
			overviewArea.selectHolidayLabel();
		}
	}
	/**
	 * Builds the general settings view: a header with help button and heading, then a tab pane of
	 * the application's properties created by propMngr.
	 */
	private void setGeneralSettings()
	{
		prorightComposite = new Composite(rightComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		prorightComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Fixed width and height hints keep this view the same size as the holiday view, which
		// uses the same values.
		gd.widthHint = 702;
		gd.heightHint = 623;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		prorightComposite.setLayoutData(gd);
		prorightComposite.setBackground(ColorHolder.backgroundPageColor);
		//Header
		headerComposite = new Composite(prorightComposite, SWT.NONE);
		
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
		setWorkspaceTitle(Messages.getString("editors.GeneralSettings"));
		headerComposite.addPaintListener(this);
		headerComposite.setFont(FontsHolder.HEADINGS_FONT);
		headerComposite.setBackground(ColorHolder.backgroundPageColor);
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerComposite.setLayoutData(gd);
		helpButton = new Button(headerComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 2;
		gd.heightHint = 16;
		gd.widthHint = 16;
		gd.horizontalIndent=9;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
		helpButton.addSelectionListener(this);
		//	Heading
		heading=new Label(headerComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		heading.setFont(FontsHolder.HEADINGS_FONT);
		gd = new GridData(SWT.LEFT, SWT.TOP, true, true);		
		gd.heightHint = 25;
		// A zero width hint keeps the heading label from widening its column; the filler label
		// below reserves the header's width instead.
		gd.widthHint=0;
		gd.horizontalIndent = 18;
		gd.verticalIndent=0;
		heading.setLayoutData(gd);
		// Zero-height filler in the second column whose width hint sets the width of the header
		// row.
		Label fake=new Label(headerComposite, SWT.NONE);
		gd = new GridData();
		gd.widthHint=679;
		gd.heightHint=0;	
		fake.setLayoutData(gd);
		
		tableComposite = new Composite(prorightComposite, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 18;
		gl.marginRight = 30;
		gl.marginBottom = 11;
		gl.marginTop = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		tableComposite.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, true, true);
		gd.verticalIndent = 35;
		gd.heightHint = 540;
		
		tableComposite.setLayoutData(gd);
		tableComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		tableComposite.setBackground(ColorHolder.backgroundPageColor);
		// Create general timer editing area
		propMngr = new PropertiesControlsManager(shell, appl.getPropertyDescriptors().getDialogSubGroups(), appl, ColorHolder.emptyColor);
		propMngr.createTabPane(tableComposite);
		shell.pack();
	}
	/**
	 * Builds the weekly timer view: a header with the editable timer name, the action and release
	 * group-address bars, the ten-row program table and the parameter area. The name field is
	 * filled before setTable runs, because createGroup strips the timer name out of each program
	 * name.
	 */
	private void setWeeklyTimers()
	{	
		// Rows are rebuilt from scratch, so the parameter area starts at the first program.
		currentRow = 0;
		prorightComposite = new Composite(rightComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		prorightComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		prorightComposite.setLayoutData(gd);
		prorightComposite.setBackground(ColorHolder.backgroundPageColor);
		rightComposite.setBackground(ColorHolder.backgroundPageColor);
		//Header
		headerComposite = new Composite(prorightComposite, SWT.NONE);
		// Data tags such as "key" on these composites only label them; the listeners in this class
		// do not read them.
		headerComposite.setData("key", "headercomposite");
		gl = new GridLayout(3, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 5;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		headerComposite.setLayout(gl);
		setWorkspaceTitle(Messages.getString("editors.simple.weekly.WeeklyTimer"));
		headerComposite.addPaintListener(this);
		headerComposite.setFont(FontsHolder.HEADINGS_FONT);
		headerComposite.setBackground(ColorHolder.backgroundPageColor);
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerComposite.setLayoutData(gd);
		helpButton = new Button(headerComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan=3;
		gd.heightHint=16;
		gd.widthHint=16;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
		helpButton.addSelectionListener(this);
		//	Heading
		heading=new Label(headerComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		heading.setFont(FontsHolder.HEADINGS_FONT);
		gd = new GridData(SWT.LEFT, SWT.TOP, true, true);		
		gd.heightHint = 25;
		gd.widthHint=0;
		gd.horizontalIndent = 18;
		gd.verticalIndent=0;
		heading.setLayoutData(gd);
		//Name of the Weekly Timer
		Composite nameComp = new Composite(headerComposite,SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 1;
		gl.marginWidth = 1;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		nameComp.setLayout(gl);
		gd= new GridData();
		gd.heightHint = 26;
		gd.widthHint = 480;
		gd.horizontalIndent = 8;
		gd.verticalIndent = 1;
		nameComp.setLayoutData(gd);
		nameComp.setBackground(titleNameColor);
		timerName = new Text(nameComp, SWT.NONE);
		// The active label's full text holds a prefix and the timer name; the prefix becomes the
		// title and the rest fills the name field, using the same parsing as updateTimerName.
		StyledText activeWeeklyTimerLabel = overviewArea.getActiveWeeklyTimerLabel();
		if(activeWeeklyTimerLabel!=null){
			String fullName=activeWeeklyTimerLabel.getText();
		    String name = findTimerName(fullName);
		    String prefix=findTimerNamePrefix(fullName);
		    setWorkspaceTitle(prefix);
		    timerName.setText(name);
		}			
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint=24;
		gd.verticalIndent=0;
		timerName.setLayoutData(gd);
		timerName.setBackground(ColorHolder.backgroundPageColor);
		timerName.setFont(FontsHolder.HEADINGS_FONT);
		timerName.setForeground(ColorHolder.headerProjectDialogColor);
		timerName.addPaintListener(this);
		timerName.addSelectionListener(this);
		timerName.addFocusListener(this);
		// Gives the name field focus so the view opens ready for renaming.
		timerName.forceFocus();
		// 1 px strip placed over the top edge of the name box; it is excluded from the layout and
		// moved to the top of the stacking order so it stays visible.
		Composite line = new Composite(nameComp, SWT.NONE);
		line.setBounds(0, 0, 480, 1);
		gd= new GridData();
		gd.exclude=true;
		line.setLayoutData(gd);
		line.moveAbove(null);
		
		// Invisible filler in the third header column, as wide as the help button, so the name box
		// lines up with the rest of the row.
		Label fake = new Label(headerComposite, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent = 9;
		gd.widthHint = 16;
		gd.heightHint = 0;
		fake.setLayoutData(gd);
		
		//Action Object
		Composite actionObject = new Composite(prorightComposite, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		actionObject.setLayout(gl);
		actionObject.setBackground(line2Color);
		gd = new GridData();
		gd.widthHint = 726;
		gd.heightHint = 32;
		gd.horizontalIndent = 18;
		gd.verticalIndent = 12;
		actionObject.setLayoutData(gd);
		actionObject.setBackgroundMode(SWT.INHERIT_FORCE);
		//label group
		CLabel actionLabel = new CLabel(actionObject,SWT.NONE);
		actionLabel.setText(Messages.getString("editors.simple.weekly.actionObject"));
		gd = new GridData();
		gd.widthHint = 100;
		gd.heightHint=21;
		gd.verticalIndent=10;
		actionLabel.setLeftMargin(9);
		actionLabel.setBottomMargin(10);
		actionLabel.setLayoutData(gd);
		actionLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		//Group Address composite 2
		groupAddressComposite2=new Composite(actionObject, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginTop = 2;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 2;
		gl.marginHeight=0;
		gl.marginWidth=0;
		gl.horizontalSpacing = 2;
		gl.verticalSpacing = 0;
		groupAddressComposite2.setBackground(ColorHolder.backgroundPageColor);
		groupAddressComposite2.setLayout(gl);
		gd = new GridData();
		gd.widthHint = 236;
		gd.horizontalIndent = 8;
		gd.heightHint=20;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.CENTER;
		groupAddressComposite2.setLayoutData(gd);
		groupAddressComposite2.addMouseListener(this);
		// Drop target tagged "action"; dragEnter and drop read this tag from the DropTarget, which
		// is what event.widget refers to for drop events.
		DropTarget actionTarget = new DropTarget(groupAddressComposite2, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_LINK|DND.DROP_DEFAULT);
		actionTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		actionTarget.addDropListener(this);
		actionTarget.setData("key","action");
		addressIcon2 = new Label(groupAddressComposite2, SWT.NONE);
		gd = new GridData();
		addressIcon2.setLayoutData(gd);
		addressIcon2.setImage(ResourceManager.getImage("IP_LIB_ga-generate.png", null));
		addressIcon2.setBackground(ColorHolder.backgroundPageColor);
		addressIcon2.addMouseListener(this);
		address2 = new CLabel(groupAddressComposite2, SWT.NONE);
		gd = new GridData();
		address2.setBottomMargin(2);
		address2.setLayoutData(gd);
		address2.setBackground(ColorHolder.backgroundPageColor);
		address2.addMouseListener(this);
		// Set the initial value
		int selected = getActiveWeeklyTimerIndex();
		if (selected != -1)
		{
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
			setActionGroupAddress(weeklyTimer.getActionGA());
		}

		//Release Object
		Composite releaseObject = new Composite(prorightComposite, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		releaseObject.setLayout(gl);
		releaseObject.setBackground(line2Color);
		gd = new GridData();
		gd.widthHint = 726;
		gd.heightHint = 32;
		gd.horizontalIndent = 18;
		gd.verticalIndent = 12;
		releaseObject.setLayoutData(gd);
		releaseObject.setBackgroundMode(SWT.INHERIT_FORCE);
		//label group
		CLabel releaseLabel = new CLabel(releaseObject,SWT.NONE);
		releaseLabel.setText(Messages.getString("editors.weekly.releaseObject"));
		gd = new GridData();
		gd.widthHint = 100;
		gd.heightHint=21;
		gd.verticalIndent=10;
		releaseLabel.setLeftMargin(9);
		releaseLabel.setBottomMargin(10);
		releaseLabel.setLayoutData(gd);
		releaseLabel.setFont(FontsHolder.BASIC_GROUP_FONT);

		//Group Address composite
		groupAddressComposite=new Composite(releaseObject, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginTop = 2;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 2;
		gl.marginHeight=0;
		gl.marginWidth=0;
		gl.horizontalSpacing = 2;
		gl.verticalSpacing = 0;
		groupAddressComposite.setBackground(ColorHolder.backgroundPageColor);
		groupAddressComposite.setLayout(gl);
		gd = new GridData();
		gd.widthHint = 236;
		gd.horizontalIndent = 8;
		gd.heightHint=20;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = GridData.CENTER;
		groupAddressComposite.setLayoutData(gd);
		groupAddressComposite.addMouseListener(this);

		// Second drop target, tagged "release", so the same listener methods can tell which
		// address a drop is meant for.
		DropTarget sensorTarget = new DropTarget(groupAddressComposite, DND.DROP_MOVE|DND.DROP_COPY|DND.DROP_LINK|DND.DROP_DEFAULT);
		sensorTarget.setTransfer(new Transfer[] { TextTransfer.getInstance() });
		sensorTarget.addDropListener(this);
		sensorTarget.setData("key","release");
		addressIcon = new Label(groupAddressComposite, SWT.NONE);
		gd = new GridData();
		addressIcon.setLayoutData(gd);
		addressIcon.setImage(ResourceManager.getImage("IP_LIB_ga-generate.png", null));
		addressIcon.setBackground(ColorHolder.backgroundPageColor);
		addressIcon.addMouseListener(this);
		address = new CLabel(groupAddressComposite, SWT.NONE);
		gd = new GridData();
		address.setBottomMargin(2);
		address.setLayoutData(gd);
		address.setBackground(ColorHolder.backgroundPageColor);
		address.addMouseListener(this);

		// Set the initial value
		if (selected != -1)
		{
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
			setReleaseGroupAddress(weeklyTimer.getReleaseGA());
		}

		//Table
		tableComposite = new Composite(prorightComposite, SWT.NONE); 
		// The table follows the two address bars; setTable adds the column headers and the ten
		// program rows under it.
		tableComposite.setData("key","tablecomposite");
		gl = new GridLayout(1, false);
		gl.marginBottom = 11;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComposite.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalIndent = 34;
		gd.horizontalIndent = 18;
		tableComposite.setLayoutData(gd);
		tableComposite.setBackground(ColorHolder.backgroundPageColor);
		// Must run after timerName is set and after overviewArea is ready, because createGroup
		// reads both.
		setTable(tableComposite);


		//Param Area
		Composite parameterArea = new Composite(prorightComposite, SWT.NONE); 
		// The nested parameter area holds the astro and vacation controls for the program at
		// currentRow.
		parameterArea.setData("key","PA");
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
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parameterArea.setLayoutData(gd);
		IPExpandBar bar = new IPExpandBar(parameterArea, SWT.V_SCROLL);
		bar.createHeaderComposite(PARAMETER_TITLE, true, false);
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
		bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bar.setLayoutParentText(PARAMETER_TITLE);
		DefaultParameterArea inside = new DefaultParameterArea(bar.getControlComposite());
		// Marks its area with "PA" data so focusGained can tell focus inside the parameter area
		// apart from focus in a program row.
		insertIntoWeeklyTimerPA(inside.getControl());
		inside.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bar.addTitleControl(PARAMETER_TITLE, inside.getControl());
		// Packs the shell so the dialog resizes to the newly built view.
		shell.pack();
	}
	/**
	 * Builds the program table: a header row of fifteen cells (seven weekdays, four vertical
	 * separators, start time, name, value and active), a horizontal line spanning all fifteen, and
	 * then ten program rows under the timers composite.
	 */
	private void setTable(Composite parent)
	{
		Composite labels=new Composite (parent, SWT.NONE);
		GridLayout gl=new GridLayout(15, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 30;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		labels.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		labels.setLayoutData(gd);
		labels.setBackground(ColorHolder.backgroundPageColor);

		CLabel mon = new CLabel(labels,SWT.NONE);
		// Weekday titles come from the application's table; index 0 heads the first check box
		// column of every row.
		mon.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[0]);
		GridData label1Data=new GridData();
		label1Data.heightHint=16;
		label1Data.widthHint=39;
		label1Data.verticalIndent=2;
		mon.setLeftMargin(8);
		mon.setBottomMargin(5);
		mon.setLayoutData(label1Data);
		mon.setFont(FontsHolder.BASIC_GROUP_FONT);
		mon.setForeground(headerTableColor);
		mon.setBackground(ColorHolder.backgroundPageColor);

		CLabel tue = new CLabel(labels,SWT.NONE);
		tue.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[1]);
		// Shared by the Tuesday to Sunday headers, which all get the same 35 px width to line up
		// with the 22 px check boxes plus their separators.
		GridData labelData=new GridData();
		labelData.heightHint=16;
		labelData.widthHint=35;
		labelData.verticalIndent=2;
		tue.setLeftMargin(4);
		tue.setBottomMargin(5);
		tue.setLayoutData(labelData);
		tue.setFont(FontsHolder.BASIC_GROUP_FONT);
		tue.setForeground(headerTableColor);
		tue.setBackground(ColorHolder.backgroundPageColor);

		CLabel wed = new CLabel(labels,SWT.NONE);
		wed.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[2]);
		wed.setLeftMargin(5);
		wed.setBottomMargin(5);
		wed.setLayoutData(labelData);
		wed.setFont(FontsHolder.BASIC_GROUP_FONT);
		wed.setForeground(headerTableColor);
		wed.setBackground(ColorHolder.backgroundPageColor);

		CLabel thu = new CLabel(labels,SWT.NONE);
		thu.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[3]);
		thu.setLeftMargin(4);
		thu.setBottomMargin(5);
		thu.setLayoutData(labelData);
		thu.setFont(FontsHolder.BASIC_GROUP_FONT);
		thu.setForeground(headerTableColor);
		thu.setBackground(ColorHolder.backgroundPageColor);

		CLabel fri = new CLabel(labels,SWT.NONE);
		fri.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[4]);
		fri.setLeftMargin(4);
		fri.setBottomMargin(5);
		fri.setLayoutData(labelData);
		fri.setFont(FontsHolder.BASIC_GROUP_FONT);
		fri.setForeground(headerTableColor);
		fri.setBackground(ColorHolder.backgroundPageColor);

		CLabel sat = new CLabel(labels,SWT.NONE);
		sat.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[5]);
		sat.setLeftMargin(4);
		sat.setBottomMargin(5);
		sat.setLayoutData(labelData);
		sat.setFont(FontsHolder.BASIC_GROUP_FONT);
		sat.setForeground(headerTableColor);
		sat.setBackground(ColorHolder.backgroundPageColor);

		CLabel sun = new CLabel(labels,SWT.NONE);
		sun.setText(SimpleWeeklyTimersApplication.WEEKDAYS_TITLES[6]);
		sun.setLeftMargin(4);
		sun.setBottomMargin(5);
		sun.setLayoutData(labelData);
		sun.setFont(FontsHolder.BASIC_GROUP_FONT);
		sun.setForeground(headerTableColor);
		sun.setBackground(ColorHolder.backgroundPageColor);


		Label separator=new Label(labels, SWT.SEPARATOR|SWT.VERTICAL);
		// Shared by all four vertical separators in the header row; each is 1 px wide and 18 px
		// high.
		gd = new GridData(4, 4);
		gd.heightHint=18;
		gd.widthHint=1;
		separator.setLayoutData(gd);

		CLabel startTime = new CLabel(labels,SWT.NONE);
		startTime.setText(Messages.getString("editors.weekly.startTime"));
		GridData label2Data=new GridData();
		label2Data.heightHint=16;
		label2Data.widthHint=78;
		label2Data.verticalIndent=2;
		startTime.setLeftMargin(4);
		startTime.setBottomMargin(5);
		startTime.setLayoutData(label2Data);
		startTime.setFont(FontsHolder.BASIC_GROUP_FONT);
		startTime.setForeground(headerTableColor);
		startTime.setBackground(ColorHolder.backgroundPageColor);

		separator=new Label(labels, SWT.SEPARATOR|SWT.VERTICAL);
		separator.setLayoutData(gd);

		CLabel sceneName = new CLabel(labels,SWT.NONE);
		sceneName.setText(Messages.getString("editors.simple.weekly.nameTimer"));
		label2Data=new GridData();
		label2Data.heightHint=16;
		label2Data.widthHint=174;
		label2Data.verticalIndent=2;
		sceneName.setLeftMargin(4);
		sceneName.setBottomMargin(5);
		sceneName.setLayoutData(label2Data);
		sceneName.setFont(FontsHolder.BASIC_GROUP_FONT);
		sceneName.setForeground(headerTableColor);
		sceneName.setBackground(ColorHolder.backgroundPageColor);

		separator=new Label(labels, SWT.SEPARATOR|SWT.VERTICAL);
		separator.setLayoutData(gd);
		CLabel value=new CLabel(labels,SWT.NONE);
		value.setText(Messages.getString("editors.simple.weekly.value"));
		label2Data=new GridData();
		label2Data.heightHint=16;
		label2Data.widthHint=174;
		label2Data.verticalIndent=2;
		value.setLeftMargin(4);
		value.setBottomMargin(5);
		value.setLayoutData(label2Data);
		value.setFont(FontsHolder.BASIC_GROUP_FONT);
		value.setForeground(headerTableColor);
		value.setBackground(ColorHolder.backgroundPageColor);

		separator=new Label(labels, SWT.SEPARATOR|SWT.VERTICAL);
		separator.setLayoutData(gd);
		CLabel active=new CLabel(labels,SWT.NONE);
		active.setText(Messages.getString("editors.weekly.active"));
		label2Data=new GridData();
		label2Data.heightHint=16;
		label2Data.widthHint=48;
		label2Data.verticalIndent=2;
		active.setLeftMargin(5);
		active.setBottomMargin(5);
		active.setLayoutData(label2Data);
		active.setFont(FontsHolder.BASIC_GROUP_FONT);
		active.setForeground(headerTableColor);
		active.setBackground(ColorHolder.backgroundPageColor);

		Label line=new Label(labels, SWT.SEPARATOR|SWT.HORIZONTAL);
		GridData lineData=new GridData(SWT.FILL, SWT.CENTER, true, false );
		// Spans all fifteen header columns so the line runs under the whole header.
		lineData.horizontalSpan=15;
		lineData.heightHint=1;
		lineData.verticalIndent=2;
		line.setLayoutData(lineData);

		timers=new Composite(parent, SWT.NONE);
		gl = new GridLayout(1, true);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 13;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		timers.setLayout(gl);
		gd= new GridData(SWT.FILL, SWT.FILL, true, true);
		timers.setLayoutData(gd);
		timers.setBackground(ColorHolder.backgroundPageColor);

		currentRow=0;
		// Exactly ten rows are built, matching the sizes of the elements, time, text and controls
		// arrays; even rows get line1Color and odd rows line2Color.
		for (int i=0; i<10; i++)
		{	createGroup(timers, (i%2==0)? line1Color:line2Color,  i);			
		}
	}
	/**
	 * Row canvas currently framed in dark blue by paintControl; focusGained and widgetSelected
	 * move it, and null means no frame.
	 */
	Composite focused = null;
	/**
	 * Start-time pickers, one per program row, tagged with "row" so widgetSelected can find the
	 * program.
	 */
	private DateTime[] time=new DateTime[10];
	/**
	 * Value controls per row, built from the active timer's action group address; updateControls
	 * replaces them when that address changes.
	 */
	private Controls[] controls=new Controls[10];
	/**
	 * Program name fields per row; their text plus the timer name forms the stored program name.
	 */
	private Text[] text = new Text[10];
	private Menu popup;
	/**
	 * Context menu item that disconnects an address; its "widget" data of "release" or "action"
	 * tells widgetSelected which address to clear.
	 */
	private MenuItem delete;
	/**
	 * Builds one program row as an 18-column canvas: the Monday check box, six separator and check
	 * box pairs, a separator, the start-time picker, the name field, the value controls and the
	 * active box.
	 */
	private void createGroup(Composite parent, Color color, int i )
	{
		int timerIndex = getActiveWeeklyTimerIndex();
		// With no active timer (-1) a default program numbered i + 1 is used; otherwise the row
		// shows that timer's program i.
		SimpleWeeklyTimerProgram program = (timerIndex==-1) ? new SimpleWeeklyTimerProgram(i+1) : appl.getWeeklyTimer(timerIndex).getPrograms()[i] ;
		// A missing program slot also falls back to a fresh default, so the row never reads a null
		// program.
		if(program==null) program = new SimpleWeeklyTimerProgram(i+1);
		Canvas group = new Canvas(parent, SWT.NONE);
		group.addPaintListener(this);
		// Marker that focusGained and widgetSelected look for when walking up from a child to its
		// row canvas.
		group.setData("grouproot", "xxx");
		group.addFocusListener(this);
		GridLayout gl = new GridLayout(18, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		group.setLayout(gl);
		GridData groupData = new GridData();
		groupData.heightHint=32;
		groupData.widthHint=726;
		group.setLayoutData(groupData);
		group.setBackground(color);
		group.setData("row", new Integer(i));
		// Tracks whether any weekday box of this row is checked; the active box at column 7 is
		// enabled only if so.
		boolean activeButtonEnabled = false;
		elements[i][0]=new Button(group, SWT.CHECK);
		GridData gd = new GridData();
		gd.heightHint=13;
		gd.widthHint=23;
		gd.horizontalIndent=8;
		gd.verticalIndent=6;

		elements[i][0].setLayoutData(gd);
		elements[i][0].setBackground(color);
		elements[i][0].setData("row", new Integer(i));
		elements[i][0].setData("column", new Integer(0));
		elements[i][0].addSelectionListener(this);
		elements[i][0].setSelection(program.getSelectedDay(0));
		if(elements[i][0].getSelection())activeButtonEnabled = true;
		// One layout datum is reused for every vertical separator in the row, so they all share
		// the same 1 px width and full height.
		GridData sepgd  = new GridData(GridData.FILL_VERTICAL);
		sepgd.heightHint=32;
		sepgd.widthHint=1;
		sepgd.horizontalIndent=8;
		gd = new GridData();
		gd.heightHint=13;
		gd.widthHint=22;
		gd.horizontalIndent=4;
		gd.verticalIndent=6;
		for (int j=1; j<7; j++)
		{
			Label separator=new Label(group, SWT.NONE);
			separator.setLayoutData(sepgd);
			separator.setBackground(ColorHolder.backgroundPageColor);
			elements[i][j]=new Button(group, SWT.CHECK);
			elements[i][j].setLayoutData(gd);
			elements[i][j].setBackground(color);
			elements[i][j].setData("row", new Integer(i));
			elements[i][j].setData("column", new Integer(j));
			elements[i][j].addSelectionListener(this);
			elements[i][j].setSelection(program.getSelectedDay(j));
			if(elements[i][j].getSelection())activeButtonEnabled = true;
		}
		Label separator=new Label(group, SWT.NONE);
		separator.setLayoutData(sepgd);
		separator.setBackground(ColorHolder.backgroundPageColor);

		time[i]=new DateTime(group, SWT.TIME|SWT.SHORT);
		String startTime = program.getStartTime();
		// The start time must be "HH:MM": characters 0 to 1 are hours and 3 to 4 minutes, so
		// "07:30" sets 7 and 30.
		time[i].setHours(Integer.parseInt(startTime.substring(0, 2)));
		time[i].setMinutes(Integer.parseInt(startTime.substring(3, 5)));
		time[i].addSelectionListener(this);
		time[i].setData("row", new Integer(i));
		gd = new GridData();
		gd.horizontalIndent=4;
		gd.widthHint=62;
		time[i].setLayoutData(gd);
		text[i] = new Text(group, SWT.NONE);
		text[i].addPaintListener(this);
		gd = new GridData();
		gd.heightHint=20;
		gd.widthHint=156;
		gd.horizontalIndent=17;
		/*
		 * Refresh the name 
		 */
		text[i].setLayoutData(gd);
		// Stored program names end with the timer name; the displayed name is cut just before its
		// last occurrence, so "Lights Kitchen" with timer "Kitchen" gives substring(0, 7 - 1),
		// which is "Lights". An empty timer name skips the cut.
		if(program.getTimerName().indexOf(timerName.getText())!=-1 && !timerName.getText().equals("")){
			String clearName = program.getTimerName().substring(0, program.getTimerName().lastIndexOf(timerName.getText())-1);
			text[i].setText(clearName);
		}else{
			text[i].setText(program.getTimerName());
		}	
		text[i].setFont(FontsHolder.BASIC_CONTROLS_FONT);
		text[i].setBackground(ColorHolder.backgroundPageColor);
		text[i].setData("row", new Integer(i));

		Composite comp = new Composite(group, SWT.NO_FOCUS);
		gd = new GridData();
		gd.heightHint=23;
		gd.widthHint=166;
		gd.horizontalIndent=13;
		comp.setLayoutData(gd);
		comp.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		comp.setBackground(color);
		comp.setData("row", new Integer(i));
		comp.addFocusListener(this);
		gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		comp.setLayout(gl);
		// The value controls depend on the active timer's action group address, not on anything in
		// the program.
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(timerIndex);
		GroupAddress ga = weeklyTimer.getActionGA();
		controls[i]=new Controls(ga, comp);

		gd = new GridData();
		gd.heightHint=23;
		gd.widthHint=166;
		controls[i].setLayoutData(gd);
		controls[i].setBackground(color);
		controls[i].addFocusListener(this);
		controls[i].setData("row", new Integer(i));
		// Every value child gets an "index" tag and focus and mouse listeners, so clicking or
		// focusing it updates currentRow and the frame.
		for(int j = 0; j<controls[i].getChildren().length;j++){
			controls[i].getChildren()[j].setData("index", Integer.valueOf(j));
			controls[i].getChildren()[j].addFocusListener(this);
			controls[i].getChildren()[j].addMouseListener(this);
		}
		// setControlsListeners casts each stored value to the type its widget expects; a
		// ClassCastException is caught and ignored, so the remaining children of that row keep
		// their defaults and get no listeners.
		try
		{
			if (controls[i].getChildren().length > 0)
				setControlsListeners(i, controls[i], program);
		}
		catch (ClassCastException cce)
		{
			
		}
		// Sizes are set explicitly and the cell laid out again, because the Controls widget is
		// filled after its parent composite was created.
		controls[i].setSize(controls[i].computeSize(SWT.DEFAULT, SWT.DEFAULT));
		comp.setSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		comp.layout(true,true);
		controls[i].redraw();
	
		// Active box of the row; it is disabled when no weekday is checked and otherwise shows the
		// program's active state.
		elements[i][7]=new Button(group, SWT.CHECK);
		gd = new GridData();
		gd.heightHint=13;
		gd.widthHint=13;
		gd.horizontalIndent=13;
		gd.verticalIndent=6;
		gd.horizontalAlignment=GridData.CENTER;
		elements[i][7].setLayoutData(gd);
		elements[i][7].setBackground(ColorHolder.backgroundPageColor);
		elements[i][7].setEnabled(activeButtonEnabled);
		elements[i][7].setData("row", new Integer(i));
		elements[i][7].setData("column", new Integer(7));
		elements[i][7].addSelectionListener(this);
		elements[i][7].setSelection(program.isActive());
		// Adds this dialog as focus listener to every direct child of the row, so focusing any of
		// them moves the frame and currentRow to this row.
		Control[] children = group.getChildren();
		for(Control child : children){
			child.addFocusListener(this);
		}
	}
	/**
	 * Builds the weekly timer parameter area: astro settings on the left, the vacation mode on the
	 * right, and a "PA" tag on the area so focusGained keeps the current row framed while these
	 * controls are used.
	 */
	private void insertIntoWeeklyTimerPA(Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginTop = 0;
		gl.marginBottom = 6;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		area.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		area.setLayoutData(gd);
		area.setBackground(ColorHolder.parametersBackgroundColor);
		area.setData("PA","PA");
		initLeft(area);
		initRight(area);
		// Only loads values when a timer is active, since updateAstroPanelData reads the program
		// at currentRow from that timer.
		if(getActiveWeeklyTimerIndex()!=-1)
			updateAstroPanelData();
		/**Set general listeners */
		addFocusListeners(area);
	}
	/**
	 * Adds this dialog as focus listener to the given control and, recursively, to every
	 * descendant.
	 */
	private void addFocusListeners(Control element)
	{
		element.addFocusListener(this);
		if (element instanceof Composite)
		{
			Control[] children = ((Composite) element).getChildren();
			for (Control child : children)
			{
				addFocusListeners(child);
			}
		}
	}
	/**
	 * Empty in this class; insertIntoLibrary calls it before building the overview.
	 */
	public void readData(){
	}
	/**
	 * Left column of the parameter area: two check boxes, then label and picker pairs for the
	 * early and late limits, laid out two per row.
	 */
	private void initLeft(Composite area)
	{
		Composite leftComp = new Composite(area, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 8;
		gl.verticalSpacing = 8;
		leftComp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		leftComp.setLayoutData(gd);
		leftComp.setBackground(ColorHolder.parametersBackgroundColor);
		//Astro button

		astroButton = new Button(leftComp, SWT.CHECK);
		gd = new GridData();
		gd.horizontalSpan = 1;
		gd.horizontalIndent=10;
		gd.verticalIndent=3;
		astroButton.setLayoutData(gd);
		astroButton.setText(Messages.getString("editors.weekly.astro"));
		astroButton.setFont(FontsHolder.BASIC_GROUP_FONT);
		astroButton.setBackground(ColorHolder.parametersBackgroundColor);
		astroButton.addSelectionListener(this);
		//Astro limit button

		limitedButton = new Button(leftComp, SWT.CHECK);
		gd = new GridData();
		gd.horizontalSpan = 1;
		gd.horizontalIndent=10;
		gd.verticalIndent=3;
		limitedButton.setLayoutData(gd);
		limitedButton.setText(Messages.getString("editors.weekly.astroLimit"));
		limitedButton.setFont(BUTTON_FONT);
		limitedButton.setBackground(ColorHolder.parametersBackgroundColor);
		limitedButton.addSelectionListener(this);

		//Early limit
		Label earlyLabel = new Label(leftComp, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent=15;
		earlyLabel.setLayoutData(gd);
		earlyLabel.setText(Messages.getString("editors.weekly.earlyLimit"));
		earlyLabel.setFont(BUTTON_FONT);
		earlyLabel.setBackground(ColorHolder.parametersBackgroundColor);
		//Early time
		earlyTime = new DateTime(leftComp, SWT.TIME | SWT.SHORT);
		// The pickers start at 00:00 until updateAstroPanelData loads the program's stored limits.
		earlyTime.setHours(0);
		earlyTime.setMinutes(0);
		gd = new GridData();
		earlyTime.setLayoutData(gd);
		earlyTime.addSelectionListener(this);

		//Late limit
		Label lateLabel = new Label(leftComp, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent=15;
		lateLabel.setLayoutData(gd);
		lateLabel.setText(Messages.getString("editors.weekly.lateLimit"));
		lateLabel.setFont(BUTTON_FONT);
		lateLabel.setBackground(ColorHolder.parametersBackgroundColor);
		//Late time
		lateTime = new DateTime(leftComp, SWT.TIME | SWT.SHORT);
		lateTime.setHours(0);
		lateTime.setMinutes(0);
		gd = new GridData();
		lateTime.setLayoutData(gd);
		lateTime.addSelectionListener(this);
	}
	/**
	 * Right column of the parameter area: a vacation label and a read-only combo whose selection
	 * index is the stored vacation mode.
	 */
	private void initRight(Composite parent)
	{
		Composite rightComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginTop = 0;
		gl.marginBottom = 6;
		gl.marginRight = 14;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 16;
		gl.verticalSpacing = 1;
		rightComp.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		rightComp.setLayoutData(gd);
		rightComp.setBackground(ColorHolder.parametersBackgroundColor);
		//Vacation
		Label vacationLabel = new Label(rightComp, SWT.NONE);
		gd = new GridData();
		gd.horizontalIndent=15;
		gd.verticalIndent=3;
		vacationLabel.setLayoutData(gd);
		vacationLabel.setText(Messages.getString("editors.simple.weekly.vacation"));
		vacationLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
		vacationLabel.setBackground(ColorHolder.parametersBackgroundColor);
		//Vacation mode
		vacationCombo = new Combo(rightComp, SWT.READ_ONLY);
		gd = new GridData();
		gd.horizontalIndent=15;
		gd.verticalIndent=5;
		vacationCombo.setLayoutData(gd);
		String[] items={Messages.getString("editors.simple.weekly.vacation.value0"),
				Messages.getString("editors.simple.weekly.vacation.value1"),
				Messages.getString("editors.simple.weekly.vacation.value2")
		};
		vacationCombo.setItems(items);
		// Defaults to the first mode; updateAstroPanelData replaces it with the program's value
		// when a timer is active.
		vacationCombo.select(0);
		vacationCombo.addSelectionListener(this);
	}

	/**
	 * Builds the holiday view: a header, the 31-by-12 calendar from setCalendar, and a parameter
	 * area with the vacation check box from insertIntoValIntPA.
	 */
	private void setValIntervals()
	{
		prorightComposite = new Composite(rightComposite, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		prorightComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Same fixed size hints as the general settings view.
		gd.widthHint = 702;
		gd.heightHint = 623;
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = SWT.FILL;
		prorightComposite.setLayoutData(gd);
		prorightComposite.setBackground(ColorHolder.backgroundPageColor);
		//Header
		headerComposite = new Composite(prorightComposite, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 5;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 15;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		headerComposite.setLayout(gl);
		setWorkspaceTitle(Messages.getString("editors.weekly.validityIntervals"));
		headerComposite.addPaintListener(this);
		headerComposite.setFont(FontsHolder.HEADINGS_FONT);
		headerComposite.setBackground(ColorHolder.backgroundPageColor);
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerComposite.setLayoutData(gd);
		helpButton = new Button(headerComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 2;
		gd.heightHint = 16;
		gd.widthHint = 16;
		gd.horizontalIndent=9;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
		helpButton.addSelectionListener(this);
		//	Heading
		heading=new Label(headerComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		heading.setFont(FontsHolder.HEADINGS_FONT);

		gd = new GridData(SWT.LEFT, SWT.TOP, true, true);		
		gd.heightHint = 25;
		gd.widthHint=0;
		gd.horizontalIndent = 18;
		gd.verticalIndent=0;
		heading.setLayoutData(gd);
		Label fake=new Label(headerComposite, SWT.NONE);
		gd = new GridData();
		gd.widthHint=18;
		gd.heightHint=0;	
		fake.setLayoutData(gd);

		tableComposite = new Composite(prorightComposite, SWT.NONE); 
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 18;
		gl.marginRight = 30;
		gl.marginBottom = 11;
		gl.marginTop = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		tableComposite.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.TOP, false, false);
		gd.verticalIndent = 14;
		tableComposite.setLayoutData(gd);
		tableComposite.setBackground(ColorHolder.backgroundPageColor);
		//Calendar
		setCalendar(tableComposite);
		Composite parameterArea = new Composite(prorightComposite, SWT.NONE); 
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
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		parameterArea.setLayoutData(gd);
		parameterArea.setBackground(ColorHolder.backgroundPageColor);
		IPExpandBar bar = new IPExpandBar(parameterArea, SWT.V_SCROLL);
		bar.createHeaderComposite(PARAMETER_TITLE, true, false);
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
		bar.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bar.setLayoutParentText(PARAMETER_TITLE);
		DefaultParameterArea inside = new DefaultParameterArea(bar.getControlComposite());
		insertIntoValIntPA(inside.getControl());
		inside.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		bar.addTitleControl(PARAMETER_TITLE, inside.getControl());
		prorightComposite.getLayoutData();
		shell.pack();
	}

	/**
	 * Builds the calendar in three parts inside a two-column grid: day numbers spanning two rows
	 * on the left, the month header, and the 31-by-12 cell grid. Old overlay labels and the
	 * current cell are reset first, since the widgets they referred to belonged to the disposed
	 * view.
	 */
	private void setCalendar(Composite parent)
	{
		overLabels1.removeAllElements();
		overLabels2.removeAllElements();
		rowIndex = -1;
		columnIndex = -1;
		dateComp=new Composite(parent, SWT.NONE);
		GridLayout gl=new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginBottom = 6;
		gl.marginTop = 21;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		dateComp.setLayout(gl);
		GridData gd = new GridData();
		gd.verticalSpan=2;
		gd.horizontalIndent=0;
		dateComp.setLayoutData(gd);
		dateComp.setBackground(darkGrey);
		// Day labels alternate between the page background and light grey, matching the row
		// stripes of the cell grid.
		for (int i=0; i<31; i++)
		{
			dates[i] = new CLabel(dateComp, SWT.NONE);
			dates[i].addMouseListener(this);
			dates[i].setData("type","date");
			gd=new GridData();
			gd.heightHint=13;
			gd.widthHint=23;
			gd.horizontalIndent=6;
			dates[i].setLayoutData(gd);
			dates[i].setBackground((i%2==0)? ColorHolder.backgroundPageColor:lightGrey);
			dates[i].setText(""+(i+1));
			dates[i].setFont(FontsHolder.BASIC_GROUP_FONT);
			dates[i].setForeground(darkGrey);
			dates[i].setRightMargin(4);
		}
		monthComp=new Composite(parent, SWT.NONE);
		gl=new GridLayout(12, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 3;
		gl.marginRight = 21;
		gl.marginBottom = 0;
		gl.marginTop = 0;
		gl.horizontalSpacing = 1;
		gl.verticalSpacing = 0;
		monthComp.setLayout(gl);
		gd = new GridData();
		monthComp.setLayoutData(gd);
		monthComp.setBackground(darkGrey);
		monthComp.addPaintListener(this);
		for (int i=0; i<12; i++)
		{
			months[i] = new CLabel(monthComp, SWT.NONE);
			months[i].setData("type","month");
			months[i].addMouseListener(this);
			gd=new GridData();
			gd.heightHint=18;
			gd.widthHint=50;
			months[i].setLayoutData(gd);
			months[i].setBackground(darkGrey);
			months[i].setText(MONTH_TITLES[i]);
			months[i].setFont(FontsHolder.BASIC_GROUP_FONT);
			months[i].setForeground(ColorHolder.backgroundPageColor);
			// A few month names get a left margin of 5 instead of 4, which only shifts their text
			// inside the 50 px header cell.
			if (i==0 || i==3 || i==5 || i==6 || i==7)
				months[i].setLeftMargin(5);
			else months[i].setLeftMargin(4);
			months[i].setBottomMargin(3);
		}

		tableComp = new Composite(parent, SWT.NONE);
		gl=new GridLayout(12, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 3;
		gl.marginRight = 21;
		gl.marginBottom = 6;
		gl.marginTop = 3;
		gl.horizontalSpacing = 1;
		gl.verticalSpacing = 0;
		tableComp.setLayout(gl);
		gd = new GridData();
		gd.horizontalIndent=0;
		tableComp.setLayoutData(gd);
		tableComp.setBackground(darkGrey);
		tableComp.addPaintListener(this);

		// Cells are added row by row, so a 12-column grid puts tableLabels[i][j] at day i and
		// month j.
		for (int i=0; i<31; i++)
		{
			for (int j=0; j<12; j++)
			{
				tableLabels[i][j]= new Label(tableComp, SWT.NONE);
				tableLabels[i][j].setData("i", new Integer(i));
				tableLabels[i][j].setData("j", new Integer(j));
				// Note the argument order is (month, day); the cell's initial flags come from the
				// current specialDays.
				Integer flags = new Integer(getSpecialDayFlag(j, i));
				tableLabels[i][j].setData("flags", flags);						
				tableLabels[i][j].setText(" ");
				tableLabels[i][j].addMouseListener(this);
				tableLabels[i][j].addPaintListener(this);
				gd= new GridData();
				gd.heightHint=13;
				gd.widthHint=50;
				tableLabels[i][j].setBackground((i%2==0)? ColorHolder.backgroundPageColor:lightGrey);
				tableLabels[i][j].setLayoutData(gd);
			}
		}
		tableComp.layout(true,true);
		// Lays the grid out once and then defers further layout of tableComp, so the cell bounds
		// stay fixed while overlay labels are added to it.
		tableComp.setLayoutDeferred(true);
		// Darkens the six cells for dates that do not exist: February 30 and 31 and the 31st of
		// April, June, September and November.
		tableLabels[29][1].setBackground(darkGrey);
		tableLabels[30][1].setBackground(darkGrey);
		tableLabels[30][3].setBackground(darkGrey);
		tableLabels[30][5].setBackground(darkGrey);
		tableLabels[30][8].setBackground(darkGrey);
		tableLabels[30][10].setBackground(darkGrey);
	}
	/**
	 * Returns the sum of the entries for this date across all arrays in specialDays, or 0 for the
	 * six dates that do not exist. For February 29 (month 1, day 28) the slot is 28 + 31 = 59, so
	 * every array must have at least 366 entries.
	 */
	protected int getSpecialDayFlag(int month, int day) 
	{
		int flag = 0;
		if (day==29 && month==1 || day==30 && month==1 || day==30 && month==3 || day==30 && month==5 
				|| day==30 && month==8	|| day==30 && month==10) {
			return 0;
		}
		int dayOfYear = day + months_length[month];
		for (int i=0; i< specialDays.size(); i++) {
			int[] spDays = specialDays.elementAt(i);
			flag += spDays[dayOfYear];
		}
		return flag;
	}
	/**
	 * Builds the holiday parameter area, which holds only the vacation-active check box.
	 */
	private void insertIntoValIntPA(Composite parent)
	{
		Composite area = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, true);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		area.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		area.setLayoutData(gd);
		area.setBackground(ColorHolder.parametersBackgroundColor);
		Composite group = new Composite(area, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		group.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		group.setLayoutData(gd);
		group.setBackground(ColorHolder.parametersBackgroundColor);
	Composite tmp = new Composite(group, SWT.NONE);
		gl = new GridLayout(3, false);
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginRight = 0;
		gl.marginLeft = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		tmp.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tmp.setLayoutData(gd);
		tmp.setBackground(ColorHolder.parametersBackgroundColor);
		// Active button
		vacationActiveButton = new Button(tmp, SWT.CHECK);
		gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		gd.horizontalIndent=10;
		vacationActiveButton.setLayoutData(gd);
		vacationActiveButton.setText(Messages.getString("editors.simple.weekly.vacation.active"));
		vacationActiveButton.setBackground(ColorHolder.parametersBackgroundColor);
		// The "index" tag is what routes this box to the flag-setting branch of widgetSelected;
		// buttons with "row" data are matched earlier, so value buttons that also carry "index" do
		// not reach that branch.
		vacationActiveButton.setData("index", new Integer(0));
		vacationActiveButton.addSelectionListener(this);
	}

	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.PaintListener#paintControl(org.eclipse.swt.events.PaintEvent)
	 */
	public void paintControl(PaintEvent e)
	{
		// Text fields get a 1 px dark blue frame drawn on their parent, one pixel outside their
		// bounds; a new GC is used because the event's GC only paints the text itself.
		if (e.getSource() instanceof Text)
		{
			Text text = (Text)e.widget;
			GC gc = new GC(text.getParent());
			gc.setForeground(darkBlue);
			int inset=1;
			Rectangle rect = text.getBounds();
			rect.x -= inset;
			rect.y -= inset;
			rect.width += inset;
			rect.height += inset;
			gc.drawRectangle(rect);
			gc.dispose();
		}
		if (e.getSource() instanceof Composite)
		{
			Composite comp = (Composite) e.widget;
			Rectangle bounds = null;
			// Draws a vertical divider left of each month column from 3 px above the first row to
			// the bottom of day 31, then a 1 px mark left of each row in that row's stripe colour.
			if (comp == tableComp)
			{
				e.gc.setForeground(separator);
				for (int i=0; i<12; i++)
				{
					bounds=tableLabels[0][i].getBounds();
					e.gc.drawLine(bounds.x - 1, bounds.y - 3, bounds.x-1, tableLabels[30][i].getBounds().y+ tableLabels[30][i].getBounds().height-1);
				}
				for (int i=0; i<31; i++)
				{e.gc.setForeground((i%2==0)? ColorHolder.backgroundPageColor:lightGrey);
				bounds=tableLabels[i][0].getBounds();
				e.gc.drawRectangle(bounds.x-3, bounds.y, 1, bounds.height-1);
				};
			}
			else if (comp == monthComp)
			{
				e.gc.setForeground(separator);
				for (int i=0; i<12; i++)
				{
					bounds=months[i].getBounds();
					e.gc.drawLine(bounds.x - 1, bounds.y, bounds.x - 1, bounds.y + bounds.height-1);
				}
				e.gc.setForeground(darkGrey);
				bounds=months[0].getBounds();
				e.gc.drawRectangle(bounds.x - 3, bounds.y, 1, bounds.height-1);
			}
			else
			{
				// Other composites, such as headers and row canvases, are painted by the base
				// dialog.
				super.paintControl(e);
			}
			// After any composite repaint, the current cell's row mark and column bar are drawn
			// again if that cell is a valid date.
			if (makeMove(rowIndex, columnIndex))
			{
				drawExtras();
			}

		}
		// Framed row gets two dark blue rectangles and a white inner one, inset 0, 1 and 2 px from
		// its edges.
		if (e.getSource() == focused)
		{
			GC gc = e.gc;
			int x = 0;
			int y =0;
			int width = focused.getSize().x;
			int height = focused.getSize().y;
			gc.setForeground(focused.getDisplay().getSystemColor(SWT.COLOR_DARK_BLUE));
			gc.drawRectangle(x, y, width - 1, height - 1);
			gc.drawRectangle(x + 1, y + 1, width - 3, height - 3);
			gc.setForeground(focused.getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.drawRectangle(x + 2, y + 2, width - 5, height - 5);
		}
	}
	/**
	 * Handles the disconnect menu for the release address: clears it in the model and on the
	 * label.
	 */
	private void deleteReleaseGA()
	{
		int selected = getActiveWeeklyTimerIndex();
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
		weeklyTimer.setReleaseGA(null);
		setReleaseGroupAddress(null);
	}
	/**
	 * Clearing the action address also rebuilds every row's value controls, since they are built
	 * from that address.
	 */
	private void deleteActionGA()
	{
		int selected = getActiveWeeklyTimerIndex();
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
		weeklyTimer.setActionGA(null);
		setActionGroupAddress(null);
		updateControls(weeklyTimer);
	}	
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Enter in the name field commits the name, as focus loss does.
		if(e.getSource() == timerName){
			updateTimerName();
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent e)
	{
		// Only the disconnect item has "widget" data; it decides which address is cleared, and the
		// later branches do not match a menu item.
		if(e.widget==delete)
		if("release".equals(delete.getData("widget")))deleteReleaseGA();
		else if("action".equals(delete.getData("widget")))deleteActionGA();
		
		if (e.widget instanceof Button)
		{
			Button button = (Button) e.widget;
			if (button == helpButton)
			{
				HelpUtil.openHelp("modal_index");
			}
			// OK executes the gathered operations only when anyChanges finds a difference; either
			// way the key filter is removed and the shell disposed.
			if(button == okButton){
				if(anyChanges()){
					 applyChanges();	
					 DoManager.getInstance().executeGatheredOperations(appl);
				 }	
				display.removeFilter(SWT.KeyDown, this);
				shell.dispose();
				return;
			}
			// Cancel closes without executing the gathered operations.
			if(button == cancelButton){
				display.removeFilter(SWT.KeyDown, this);
				shell.dispose();
				return;
			}
			// Apply order: apply, refresh the snapshots so later comparisons start from the new
			// state, refresh the actions view, execute the gathered operations, and start a new
			// gathering list for further edits.
			if(button == applyButton){
				if(anyChanges()){
					applyChanges();
					// Reload the temporary data from the current node
					reloadTempData();
					// Refresh the actions view composite
					actionsComposite.refreshActions();
					// Commit the changes gathered so far
					DoManager.getInstance().executeGatheredOperations(appl);
					// Next changes will be gathered under the new list
					DoManager.getInstance().startGatherOperations(appl);
				}	
			}
			// A check box in a program row moves the focus frame to its row canvas.
			if(button.getParent().getData("grouproot")!=null)
				focused=button.getParent();
			// The astro and limit boxes act on the program at currentRow of the active timer.
			if (button == astroButton)
			{
				SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
				SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[currentRow];
				program.setAstro(astroButton.getSelection());
			}
			else if (button == limitedButton)
			{
				SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
				SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[currentRow];
				program.setLimited(limitedButton.getSelection());
				// Unchecking the limit disables the early and late pickers and resets them to
				// 00:00 on screen.
				updateAstroPanelEnablementState();
			}
			else if(button.getData("row")!=null)
			{
				int row = ((Integer) button.getData("row")).intValue();
				SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
				SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[row];
				Object controlIndex = button.getData("controlIndex");
				if (controlIndex == null)
				{
					// A weekday change with some day checked turns the active box on, and
					// unchecking the last day turns it off; clicking the active box itself while
					// days are checked stores its new state. For example unchecking the only
					// checked day disables the box and sets the program inactive.
					int column = ((Integer) button.getData("column")).intValue();
					program.setSelectedDay(column, button.getSelection());
					boolean anyChecked = check(row);
					if(column!=7 && anyChecked){
						elements[row][7].setEnabled(true);
						elements[row][7].setSelection(true);
						program.setActive(true);
					}else if(!anyChecked){
						elements[row][7].setEnabled(false);
						elements[row][7].setSelection(false);
						program.setActive(false);
					}else{
						program.setActive(elements[row][7].getSelection());
					}
				}else {
					// The language button opens a chooser seeded with the program's current value;
					// on confirmation the label at child index 1 shows the first visualisation
					// with the second in brackets.
					if ("language".equals(button.getData("type"))){
						BrowseLanguageDialog dialog = new BrowseLanguageDialog(shell, (DPLanguage)program.getDPValue());
						Object res = dialog.open();
						if (res != null && (Boolean)res)
						{
							Controls controlsParent = controls[row];
							if (controlsParent.getChildren()[1] instanceof Label)
							{
								Label label = (Label)controlsParent.getChildren()[1];
								String[] values = dialog.getValues();
								String[] visualisations = dialog.getVisualisations();
								String text = visualisations[0] + " (" + visualisations[1] + ")";
								label.setText(text);
								label.setToolTipText(text);
								controlsParent.pack();
								// The label text is shortened one character at a time, repacking
								// each time, until it is at most 200 px wide; the tooltip keeps
								// the full text.
								while (label.getSize().x > 200)
								{
									text = text.substring(0, text.length() -1);
									label.setText(text);
									controlsParent.pack();
								}
								// Both the raw value pair and a language value built from their
								// concatenation are stored.
								program.setValue(values);
								program.setDPValue(new DPLanguage(values[0] + values[1]));
							}
						}
					}
					else if ("color".equals(button.getData("type")))
					{
						ColorDialog dlg = new ColorDialog(shell, SWT.CENTER);
						dlg.setText(com.zennotec.ipp.parameters.Messages.getString("PropertiesControlsManager.ChooseColorLabel"));
						RGB rgb = dlg.open();
						if (rgb != null)
						{
							Controls controlsParent = controls[row];
							if (controlsParent.getChildren()[0] instanceof Label)
							{
								Label label = (Label)controlsParent.getChildren()[0];
								Color color = label.getBackground();
								if (color != null) color.dispose();
								Color newColor = new Color(shell.getDisplay(), rgb);
								label.setData(newColor);
								label.setBackground(newColor);
								controlsParent.pack();
								// The new colour is stored both as the program value at index 0
								// and as an RGB value object.
								program.getValue()[0]=newColor;
								program.setDPValue(new DPColor(newColor.getRed(),newColor.getGreen(),newColor.getBlue()));
							}
						}
					}
				}
			}
			else if (button.getData("index")!=null)
			{
				for (int i=0; i<markedDates.size(); i++)
				{
					int flags = ((Integer)markedDates.get(i).getData("flags")).intValue();
					int c_index = ((Integer)markedDates.get(i).getData("j")).intValue();
					int r_index = ((Integer)markedDates.get(i).getData("i")).intValue();

					if (button.getSelection() && flags==0)
					{
						flags =1;
						markedDates.get(i).setData("flags", new Integer(flags));
						days[r_index][c_index].setFlags(flags);
						tableLabels[r_index][c_index].setBackground(activeVacation);
					}
					else
					{
						if (!button.getSelection() && flags==1)
						{
							flags = 0;
							markedDates.get(i).setData("flags", new Integer(flags));
							days[r_index][c_index].setFlags(flags);
							tableLabels[r_index][c_index].setBackground((r_index%2==0)? ColorHolder.backgroundPageColor:lightGrey);
						}
					}	
				}

				// Repaints around the current cell, which also refreshes the check box from the
				// marked dates.
				paintLabel(true);
			}
		}
		else if (e.getSource() == earlyTime)
		{
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[currentRow];
			int hours=earlyTime.getHours();
			int minutes=earlyTime.getMinutes();
			// Hours and minutes are zero-padded, so 7 and 5 become "07:05", the same format
			// updateAstroPanelData parses.
			String time=((hours<10)? "0"+hours:hours)+":"+((minutes<10)? "0"+minutes:minutes);
			program.setEarlyTime(time);
		}
		else if (e.getSource() == lateTime)
		{
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[currentRow];
			int hours=lateTime.getHours();
			int minutes=lateTime.getMinutes();
			String time=((hours<10)? "0"+hours:hours)+":"+((minutes<10)? "0"+minutes:minutes);
			program.setLateTime(time);
		}
		else if (e.getSource() == vacationCombo)
		{
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[currentRow];
			// Stores the combo position (0 to 2) as the vacation mode.
			program.setVacation(vacationCombo.getSelectionIndex());
		}
		else if (e.getSource() instanceof DateTime)
		{
			DateTime dateTime = (DateTime) e.getSource();
			int programIndex = ((Integer) dateTime.getData("row")).intValue();
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[programIndex];
			Object controlIndex = dateTime.getData("controlIndex");
			if (controlIndex == null)
			{
				int hours=dateTime.getHours();
				int minutes=dateTime.getMinutes();
				String time=((hours<10)? "0"+hours:hours)+":"+((minutes<10)? "0"+minutes:minutes);
				program.setStartTime(time);
			}
			else
			{
				int _controlIndex = ((Integer) controlIndex).intValue();
				String data = "";
				if (dateTime.getData("type").equals("time"))
				{
					int hours = dateTime.getHours();
					int minutes = dateTime.getMinutes();
					int seconds = dateTime.getSeconds();
					// Time values are stored as "time h m s" without padding, for example "time 7
					// 5 0", the format setControlsListeners splits again.
					data = dateTime.getData("type") + " " + hours + " " + minutes + " " + seconds;
				}
				else if (dateTime.getData("type").equals("date"))
				{
					int day = dateTime.getDay();
					// DateTime months are zero-based, so 1 is added before storing and
					// setControlsListeners subtracts it when reading back.
					int month = dateTime.getMonth() + 1;
					int year = dateTime.getYear();
					// A year outside the accepted range is reset to the nearest bound and the
					// method returns without storing; the reset may raise a new selection event
					// that stores the clamped date.
					if (year < 1990)
					{
						dateTime.setYear(1990);
						return;
					}
					if (year > 2089)
					{
						dateTime.setYear(2089);
						return;
					}
					data = dateTime.getData("type") + " " + year + " " + month + " " + day;
				}
				program.getValue()[_controlIndex] =  data;
			}
		}
		else if (e.getSource() instanceof Spinner)
		{
			Spinner spinner = (Spinner) e.getSource();
			int controlIndex = ((Integer) spinner.getData("controlIndex")).intValue();
			int programIndex = ((Integer) spinner.getData("row")).intValue();
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[programIndex];
			int value = spinner.getSelection();
			if (program.getValue()[controlIndex] instanceof Integer)
			{
				program.getValue()[controlIndex] = value;
			}
			else if (program.getValue()[controlIndex] instanceof Long)
			{
				program.getValue()[controlIndex] = new Long(value);
			}
		} 
		else if (e.getSource() instanceof Combo)
		{
			Combo combo = (Combo) e.widget;
			int controlIndex = ((Integer) combo.getData("controlIndex")).intValue();
			int programIndex = ((Integer) combo.getData("row")).intValue();
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[programIndex];
			program.getValue()[controlIndex]= combo.getSelectionIndex();
		}
	}
	/**
	 * Compares the temporary data with the current data.
	 * @return True in case of changes.
	 */
	private boolean anyChanges()
	{
		// Checks in order the timer count, each timer, the node properties and finally the
		// vacation days, returning true at the first difference.
		boolean changed = false;
		// Compare weekly timers
		int timerCountBefore = tempTimers.size();
		int timerCountAfter = appl.getWeeklyTimersCount();
		if (timerCountAfter != timerCountBefore) return true;
		for (int i=0; i<timerCountAfter; i++)
		{
			// equalTimers compares addresses, names and programs, so any edit to those makes the
			// dialog report changes.
			if (!equalTimers(tempTimers.get(i), appl.getWeeklyTimer(i))) 
			{
				return true;
			}
		}
		// Compare general properties
		Hashtable<String, Object> beforeProperties = tempNode.getProperties();
		Hashtable<String, Object> afterProperties = appl.getNode().getProperties();
		// A missing property table is treated as empty, so a null table and an empty one compare
		// equal.
		if (beforeProperties == null) beforeProperties = new Hashtable<String, Object>();
		if (afterProperties == null) afterProperties = new Hashtable<String, Object>();
		if (beforeProperties.size() != afterProperties.size()) return true;
		for (String key : beforeProperties.keySet())
		{
			if (!afterProperties.containsKey(key)) return true;
			Object oldValue = beforeProperties.get(key);
			Object newValue = afterProperties.get(key);
			if (oldValue != newValue) return true;
		}
		// Catches keys added since the snapshot; keys present in both were already compared in the
		// loop above.
		for (String key : afterProperties.keySet())
		{
			if (!beforeProperties.containsKey(key)) return true;
			// Already compared
		}
		// Compare days
		updateDays();
		// Now compare all bits
		for (int i = 0; i < tempDays.size(); i++)
		{
			// The comparison runs over tempDays only, so while tempDays is empty, as before the
			// first Apply, no day difference is found.
			if (tempDays.get(i).length != specialDays.get(i).length) return true;
			for (int j=0; j < tempDays.get(i).length; j++)
			{
				if (tempDays.get(i)[j] != specialDays.get(i)[j]) return true;
			}
		}
		return changed;
	}
	
	/**
	 * Rebuilds specialDays as a single 366-entry array from the flags in days; it returns at once
	 * if the calendar was never built. It also clears markedDates.
	 */
	protected void updateDays()
	{
		if (tableLabels[0][0] == null) return;
		markedDates.removeAllElements();
		Vector<Integer> flags = new Vector<Integer>();
		for (int i = 0; i < 366; i++)
		{
			flags.addElement(new Integer(0));
		}
		for (int j = 0; j < 12; j++)
		{
			for (int i = 0; i < 31; i++)
			{
				Integer data = days[i][j].getFlags();
				// Dates that do not exist map onto the next month's first days, for example
				// February day index 29 gives 29 + 31 = 60, March 1's slot; months run in
				// ascending order, so March's real value overwrites it.
				int dayOfYear = i + months_length[j];
				flags.setElementAt(data, dayOfYear);
			}
		}
		// specialDays is replaced by one array, so getSpecialDayFlag then sums over exactly that
		// array.
		specialDays.clear();
		Vector<Integer> spDaysVector = new Vector<Integer>();
		for (int j = 0; j < flags.size(); j++)
		{
			int flag = flags.elementAt(j).intValue();
			spDaysVector.addElement(new Integer(flag));
		}
		int[] spDays = new int[spDaysVector.size()];
		for (int j = 0; j < spDaysVector.size(); j++)
		{
			spDays[j] = spDaysVector.elementAt(j).intValue();
		}
		specialDays.addElement(spDays);
	}
	/**
	 * Two timers are equal when both addresses match, treating two nulls as equal, their names are
	 * equal and every program pair reports equal in order.
	 */
	private boolean equalTimers(SimpleWeeklyTimer first, SimpleWeeklyTimer second)
	{
		GroupAddress ga1 = first.getReleaseGA();
		GroupAddress ga2 = second.getReleaseGA();
		if (ga1 != null || ga2 != null)
		{
			if (ga1 == null || ga2 == null) return false;
			if (!ga1.equals(ga2)) return false;
		}
		ga1 = first.getActionGA();
		ga2 = second.getActionGA();
		if (ga1 != null || ga2 != null)
		{
			if (ga1 == null || ga2 == null) return false;
			if (!ga1.equals(ga2)) return false;
		}
		if (!first.getName().equals(second.getName())) return false;
		SimpleWeeklyTimerProgram[] firstPrograms = first.getPrograms();
		SimpleWeeklyTimerProgram[] secondPrograms = second.getPrograms();
		if (firstPrograms.length != secondPrograms.length) return false;
		for (int i = 0; i < firstPrograms.length; i++)
		{
			if (!firstPrograms[i].equal(secondPrograms[i])) return false;
		}
		return true;
	}
	/**
	 * Method for restoring temp data.
	 */
	private void reloadTempData()
	{
		// Duplicate node
		tempNode.clearAll();
		// The node is cleared before copying so properties removed since the last snapshot do not
		// linger in tempNode.
		appl.getNode().copyTo(tempNode);
		// Duplicate programs
		tempTimers.clear();
		for (int i=0; i<appl.getWeeklyTimersCount(); i++)
		{
			// Clones keep the snapshot separate from the live timers, which the dialog keeps
			// editing after Apply.
			tempTimers.add(appl.getWeeklyTimer(i).clone());
		}
		// Duplicate days
		tempDays.clear();
		// Each day array is cloned for the same reason, since updateDays replaces specialDays with
		// new arrays but the snapshot must not follow later edits.
		for (int[] day : specialDays)
			tempDays.add(day.clone());
	}
	public void mouseDoubleClick(MouseEvent e)
	{	}
	/** Anchor cell of a range selection in the calendar table */
	int anchorRowIndex = -1;
	/**
	 * Anchor cell for Shift range selection, set by a plain click or a Ctrl click that adds a
	 * cell; -1 means there is no anchor yet.
	 */
	int anchorColumnIndex = -1;
	
	/**
	 * Builds a new popup menu at the click position with a single disconnect item; the given tag
	 * is stored on the item so widgetSelected knows which address to clear.
	 */
	private void createMenu(MouseEvent e, String widget)
	{
		popup = new Menu((Control)e.widget);
		delete=new MenuItem(popup, SWT.NONE);
		delete.setText(Messages.getString("editors.common.disconnect"));
		delete.addSelectionListener(this);
		delete.setData("widget",widget);
		popup.setLocation(((Control)e.widget).toDisplay(e.x, e.y));
		popup.setVisible(true);
	}
	
	public void mouseDown(MouseEvent e)
	{
		// On the release address area, any button other than the left one opens the menu when an
		// address is shown; the event is consumed either way.
		if (e.widget == groupAddressComposite ||e.widget==addressIcon||e.widget==address )
		{
			if(e.button!=1)
			if(!address.getText().equals("")) createMenu(e, "release");
			return;
	    }
		if (e.widget == groupAddressComposite2 ||e.widget==addressIcon2||e.widget==address2 )
		{
			if(e.button!=1)
				if(!address2.getText().equals("")) createMenu(e, "action");
			return;
	    }
	
		// Calendar cells are the only Labels with "j" data; other labels are ignored.
		if (e.getSource() instanceof Label)
		{
			Label label = (Label)e.widget;
			if (label.getData("j") == null) return;
			int prevColumnIndex = anchorColumnIndex;
			int prevRowIndex = anchorRowIndex;
			columnIndex = ((Integer)label.getData("j")).intValue();
			rowIndex = ((Integer)label.getData("i")).intValue();
			int nextColumnIndex = columnIndex;
			int nextRowIndex = rowIndex;
			// A click on a date that does not exist clears the whole selection and hides all
			// border labels.
			if (!makeMove(rowIndex, columnIndex)) 
			{
				redrawTable();
				markedDates.removeAllElements();
				if (!overLabels1.isEmpty()) {
					for (Iterator labelIterator = overLabels1.iterator(); labelIterator.hasNext(); ) {
				        Label overLabel = (Label) labelIterator.next();
				        overLabel.setVisible(false);
				    }
					for (Iterator labelIterator = overLabels2.iterator(); labelIterator.hasNext(); ) {
						Label overLabel = (Label) labelIterator.next();
						overLabel.setVisible(false);
					}
				}
				return;
			}
			// Each accepted click gets a new pair of border labels; the branches below decide
			// whether they join or replace the existing selection.
			selectionOverLabel = new Label(tableComp, SWT.NONE);
			selectionOverLabel2 = new Label(tableComp, SWT.NONE);
			// Ctrl toggles the clicked cell: removing it drops its borders, adding it also makes
			// it the anchor.
			if ((e.stateMask & SWT.CTRL) != 0)
			{
				if (markedDates.contains(tableLabels[rowIndex][columnIndex]))
				{
					markedDates.remove(tableLabels[rowIndex][columnIndex]);
					removeSelection(tableLabels[rowIndex][columnIndex]);
					refreshParameterArea();
				}
				else 
				{
					anchorRowIndex = rowIndex;
					anchorColumnIndex = columnIndex;
					markedDates.add(tableLabels[rowIndex][columnIndex]);
					overLabels1.add(selectionOverLabel);
					overLabels2.add(selectionOverLabel2);
					paintLabel(true);
				}
			}
			else if((e.stateMask & SWT.SHIFT) != 0)
			{	
				// Shift without an anchor does nothing.
				if(anchorRowIndex == -1) return;
				tableComp.setRedraw(false);
				if (!overLabels1.isEmpty()) {
				  for (Iterator labelIterator = overLabels1.iterator(); labelIterator.hasNext(); ) {
					  Label overLabel = (Label) labelIterator.next();
					  overLabel.setVisible(false);
				  }
				  for (Iterator labelIterator = overLabels2.iterator(); labelIterator.hasNext(); ) {
					  Label overLabel = (Label) labelIterator.next();
					  overLabel.setVisible(false);
				  }
				}
				markedDates.removeAllElements();
				overLabels1.removeAllElements();
				overLabels2.removeAllElements();
			    // The selection becomes the rectangle between the anchor and the clicked cell,
			    // skipping dates that do not exist; the clicked cell is added last so paintLabel
			    // leaves it as the current cell. Anchor (row 2, month 0) and click (row 4, month
			    // 1) give six cells.
			    int startColumn = Math.min(prevColumnIndex, columnIndex);
			    int endColumn = Math.max(prevColumnIndex, columnIndex);
			    int startRow = Math.min(prevRowIndex, rowIndex);
			    int endRow = Math.max(prevRowIndex, rowIndex);
			    for (int i = startColumn; i <= endColumn; i ++)
			    {
			    	for (int j = startRow; j <= endRow; j ++)
			    	{
			    		if (makeMove(j, i)) 
			    		{
			    			if (!(i == nextColumnIndex && j == nextRowIndex)) 
			    			{
				    			selectionOverLabel = new Label(tableComp, SWT.NONE);
								selectionOverLabel2 = new Label(tableComp, SWT.NONE);
			    				markedDates.add(tableLabels[j][i]);
								overLabels1.add(selectionOverLabel);
								overLabels2.add(selectionOverLabel2);
				    			columnIndex = i;
				    			rowIndex = j;
				    			paintLabel(true);
			    			}
			    		}
			    	}
			    }
			    columnIndex = nextColumnIndex;
			    rowIndex = nextRowIndex;
				selectionOverLabel = new Label(tableComp, SWT.NONE);
				selectionOverLabel2 = new Label(tableComp, SWT.NONE);
				markedDates.add(tableLabels[nextRowIndex][nextColumnIndex]);
				overLabels1.add(selectionOverLabel);
				overLabels2.add(selectionOverLabel2);
				paintLabel(true);
				tableComp.setRedraw(true);
			}
			else 
			{
			    // A plain click selects only this cell and makes it the new anchor.
			    markedDates.removeAllElements();
			    markedDates.add(tableLabels[rowIndex][columnIndex]);
				anchorRowIndex = rowIndex;
				anchorColumnIndex = columnIndex;
				tableComp.setRedraw(false);
				if (!overLabels1.isEmpty()) {
				  for (Iterator labelIterator = overLabels1.iterator(); labelIterator.hasNext(); ) {
					  Label overLabel = (Label) labelIterator.next();
					  overLabel.setVisible(false);
				  }
				  for (Iterator labelIterator = overLabels2.iterator(); labelIterator.hasNext(); ) {
					  Label overLabel = (Label) labelIterator.next();
					  overLabel.setVisible(false);
				  }
				}
				overLabels1.removeAllElements();
				overLabels2.removeAllElements();
				overLabels1.add(selectionOverLabel);
				overLabels2.add(selectionOverLabel2);
				tableComp.setRedraw(true);
				paintLabel(true);
			}
		}
		else if (e.getSource() instanceof CLabel) 
		{
			// Clicks on day numbers or month names only reset the highlight colours.
			redrawTable();
		}
	}
	/**
	 * Finds the inner border label whose bounds equal this cell's bounds grown by 1 px on each
	 * side, as paintLabel placed it, then hides and removes that pair and restacks the rest.
	 */
	private void removeSelection(Label label)
	{
		Rectangle bounds=label.getBounds();
		for(int i=0; i<overLabels2.size(); i++)
		{
			Label l=overLabels2.get(i);
			Rectangle b=l.getBounds();
			if(b.x==bounds.x-1 && b.y==bounds.y-1 && b.width==bounds.width+2 && b.height==bounds.height+2)
			{
				tableComp.setRedraw(false);
				overLabels2.get(i).setVisible(false);
				overLabels1.get(i).setVisible(false);
				tableComp.setRedraw(true);
		    	overLabels1.remove(i);
		    	overLabels2.remove(i);
		    	repaintAllSelections();
		    	return;				    	
			}
		}
	}
	
	/**
	 * Puts each remaining selection back on top: outer label, then inner label above it, then the
	 * cell above both; it pairs entries by index, so markedDates must stay aligned with the two
	 * overlay lists.
	 */
	private void repaintAllSelections()
	{
		tableComp.setRedraw(false);
		if (!overLabels1.isEmpty()) {
			for (Iterator labelIterator = overLabels1.iterator(); labelIterator.hasNext(); ) {
			  Label overLabel = (Label) labelIterator.next();
			  overLabel.setVisible(true);
			  overLabel.moveAbove(null);
			  Label overLabel2=overLabels2.get(overLabels1.indexOf(overLabel));
			  overLabel2.setVisible(true);
			  overLabel2.moveAbove(overLabel);
			  markedDates.get(overLabels1.indexOf(overLabel)).moveAbove(overLabel2);
			}
		}
		tableComp.setRedraw(true);
		tableComp.redraw();
		tableComp.update();
	}

	public void mouseUp(MouseEvent e)
	{	}
	/**
	 * Returns false only for the six calendar cells of dates that do not exist and true for
	 * everything else, including -1 indices.
	 */
	private boolean makeMove(int rowIndex, int columnIndex)
	{	
		if ((rowIndex==29 && columnIndex==1) || (rowIndex==30 && columnIndex==1)
				|| (rowIndex==30 && columnIndex==3) || (rowIndex==30 && columnIndex==5)
				|| (rowIndex==30 && columnIndex==8) || (rowIndex==30 && columnIndex==10)) {
			return false;
		}
		return true;
	}
	/**
	 * Method for applying edits.
	 */
	protected void applyChanges(){}
	/**
	 * Needed for the DisposeListener interface; the view roots and actions composite register it
	 * but no cleanup happens here.
	 */
	public void widgetDisposed(DisposeEvent e)
	{	}
	/**
	 * Returns -1 when no weekly timer is active, which several methods check before reading a
	 * timer.
	 */
	private int getActiveWeeklyTimerIndex()
	{
		return overviewArea.getActiveWeeklyTimerIndex();
	}
	/**
	 * Commits the name field: the overview label becomes its prefix, a space and the new name,
	 * each program name becomes its row text plus the timer name, and the timer's own name is read
	 * back from the updated label.
	 */
	private void updateTimerName()
	{	
		int selected = getActiveWeeklyTimerIndex();
		StyledText timer=overviewArea.getActiveWeeklyTimerLabel();
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
        String timerNameString = timer.getText();
        String name = findTimerNamePrefix(timerNameString);
		//Renaming weekly timer
		name+=" "+timerName.getText();
		// With a name "Kitchen" and row text "Morning", the program name becomes "Morning
		// Kitchen"; with an empty timer name only the row text is stored.
		for (int i = 0; i < 10; i++){
			String newName;
			if(!timerName.getText().equals("")){
				newName=text[i].getText() + " " + timerName.getText();
			}else{
				newName=text[i].getText();
			}	
			weeklyTimer.getPrograms()[i].setTimerName(newName);
		}	  
		timer.setText(name);
		weeklyTimer.setName(findTimerName(timer.getText()));
       
	}
	
	/**
	 * Returns the text before the first space (character 32) found after the prefix length plus
	 * one, or an empty string when there is none. Starting one past the prefix length skips a
	 * space directly after the prefix.
	 */
	protected String findTimerNamePrefix(String name)
	{
		int intervalIndex=name.indexOf(32, SimpleWeeklyTimer.WEEKLY_TIMER_NAME_PREFIX.length()+1);
		if (intervalIndex!=-1)	name = name.substring(0, intervalIndex);
		else name="";
		return name;
	}

	/**
	 * Drops the prefix, trims, and returns everything after the first remaining space, so a
	 * remainder "x y z" gives "y z"; with no space it returns an empty string.
	 */
	protected String findTimerName(String name)
	{
		name = name.substring(SimpleWeeklyTimer.WEEKLY_TIMER_NAME_PREFIX.length()).trim();
		int intervalIndex=name.indexOf(32);
		if (intervalIndex!=-1)
		{
			name = name.substring(intervalIndex + 1);
		}
		else
		{
			name="";
		}
		return name;
	}
	/**
	 * Checks each edit in a value Text field against the row's Controls and stores the parsed
	 * value in the program when it passes. The new text is rebuilt from the event's start and end
	 * offsets plus the typed character.
	 */
	public void verifyText(VerifyEvent e)
	{
		Text text = (Text) e.getSource();
		int row = ((Integer) text.getData("row")).intValue();
		int selected = getActiveWeeklyTimerIndex();
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
		SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[row];
		Object controlIndex = text.getData("controlIndex");
		// Events with keyCode 0 return before validation, so neither checking nor storage happens
		// for them.
		if (e.keyCode==0) return;
		int childIndex = ((Integer) controlIndex).intValue();
		Controls controlsParent = controls[row];
		String textType = ((Hashtable<String, String>)controlsParent.getControlValuesAt(childIndex)).get("type");
		String oldText = text.getText();
		String newText = "";
		int start = e.start;
        int end = e.end;
		if (e.keyCode == SWT.BS || e.keyCode == SWT.DEL)
		{
			newText = oldText.substring(0, start) + oldText.substring(end);
        }
		else
		{
			newText = oldText.substring(0, start) + e.character + oldText.substring(end);
		}
		// A lone "." or "-" is validated as ".0" or "-0", so typing the start of a number is not
		// blocked.
		if (newText.equals(".")) newText = newText + "0";
		if (newText.equals("-")) newText = newText + "0";
		// Empty text is always accepted and stored as zero of the field's type below.
		if (!newText.equals("") && !controlsParent.verifyTextAt(childIndex, newText))
		{
			e.doit = false;
		}
		else
		{
			if (textType.equals("char"))
			{
				// A one-character char field stores the character code as an int, 0 when empty;
				// longer char fields store the string itself.
				if (text.getTextLimit() == 1)
				{
					program.getValue()[childIndex] = newText.equals("") ? 0 : (int) newText.toCharArray()[0];
				}
				else
				{
					program.getValue()[childIndex] = newText;
				}
			}
			else if (textType.equals("int"))
			{
				program.getValue()[childIndex] = (newText.equals(""))? (new Integer(0)) : new Integer(newText);
			}
			else if (textType.equals("long"))
			{
				program.getValue()[childIndex] = (newText.equals(""))? (new Long(0)) : new Long(newText);
			}
			else if (textType.equals("double"))
			{
				program.getValue()[childIndex] = (newText.equals(""))? (new Double(0)) : new Double(newText);
			}
		}
	}
	/**
	 * Repaints the grid, then marks the current cell: with drawSelection it places the two border
	 * labels, paints its row and column in blue stripes or green for flagged cells, highlights the
	 * day and month headers and refreshes the vacation check box. It indexes tableLabels directly,
	 * so rowIndex and columnIndex must be valid.
	 */
	private void paintLabel(boolean drawSelection)
	{
		redrawTable();
		Rectangle bounds = tableLabels[rowIndex][columnIndex].getBounds();
		GridData gd = new GridData();
		gd.exclude=true;
		if(makeMove(rowIndex, columnIndex)){
			if (drawSelection)
			{
				selectionOverLabel.setLayoutData(gd);
				// For a 50 by 13 cell at (10, 20) the outer label gets (7, 17, 56, 19) and the
				// inner one (9, 19, 52, 15).
				selectionOverLabel.setBounds(bounds.x-3, bounds.y-3, bounds.width+6, bounds.height+6);
				selectionOverLabel.moveAbove(null);
				selectionOverLabel.setBackground(borderColor);
				selectionOverLabel2.setLayoutData(gd);
				selectionOverLabel2.setBounds(bounds.x-1, bounds.y-1, bounds.width+2, bounds.height+2);
				selectionOverLabel2.moveAbove(selectionOverLabel);
				selectionOverLabel2.setBackground(ColorHolder.backgroundPageColor);
			}
			// A separate GC draws the row mark left of the current row; it is disposed after the
			// loops.
			GC gc = new GC(tableComp);
			for (int i=0; i<31; i++)
			{
				for (int j=0; j<12; j++)
				{
					if ((columnIndex==j))
					{
						if (days[i][j].getFlags() != 0)
						{
							tableLabels[i][j].setBackground(activeVacation);
						}
						else
						{
							tableLabels[i][j].setBackground((i%2 != 0)? darkBlue:lightBlue);
						}
						months[j].setBackground(mixedGrey);
						months[j].setForeground(lightBlue);
					}
					if ((rowIndex==i))
					{
						if (days[i][j].getFlags() != 0)
						{
							tableLabels[i][j].setBackground(activeVacation);
						}
						else
						{
							tableLabels[i][j].setBackground((i%2 != 0)? darkBlue:lightBlue);
						}
						dates[i].setBackground((i%2 != 0)? darkBlue:lightBlue);
						gc.setForeground((i%2 != 0)? darkBlue:lightBlue);	
						bounds=tableLabels[i][0].getBounds();
						gc.drawRectangle(bounds.x - 3, bounds.y, 1, bounds.height-1);
					}
					if ((columnIndex==j) && (rowIndex==i)) 
					{
						// Reached once, at the current cell, so the check box reflects all marked
						// dates.
						refreshParameterArea();
						if (drawSelection)
						{
							if (days[rowIndex][columnIndex].getFlags() != 0)
							{
								tableLabels[i][j].setBackground(activeVacation);
							}
							else
							{
								tableLabels[i][j].setBackground((i%2 != 0)? darkBlue:lightBlue);
							}
							// Raises the current cell above its inner border label so the ring
							// shows only around it.
							tableLabels[i][j].moveAbove(selectionOverLabel2);
						}
					}
				}
			}
			gc.dispose();
			// Re-darkens the cells for dates that do not exist, which the row and column
			// highlighting may have recoloured.
			tableLabels[29][1].setBackground(darkGrey);
			tableLabels[30][1].setBackground(darkGrey);
			tableLabels[30][3].setBackground(darkGrey);
			tableLabels[30][5].setBackground(darkGrey);
			tableLabels[30][8].setBackground(darkGrey);
			tableLabels[30][10].setBackground(darkGrey);
			tableComp.redraw();
			tableComp.update();
		}
	}
	/**
	 * Draws the current row's mark left of the grid and a 3 px grey bar above the current month;
	 * it skips when no cell is current or the table is gone.
	 */
	private void drawExtras(){
		if (rowIndex == -1 || tableComp == null || tableComp.isDisposed()) return;
		GC gc = new GC(tableComp);
		gc.setForeground((rowIndex%2==0)? lightBlue:darkBlue);

		Rectangle bounds = tableLabels[rowIndex][0].getBounds();
		gc.drawRectangle(bounds.x - 3, bounds.y, 1, bounds.height-1);
		gc.setBackground(mixedGrey);

		Rectangle bounds1 = tableLabels[0][columnIndex].getBounds();
		gc.fillRectangle(bounds1.x, bounds1.y -3, bounds1.width, 3);
		gc.dispose();
	}
	/**
	 * True when any of the seven weekday boxes of the row is checked; the active box at column 7
	 * is not counted.
	 */
	private boolean check(int index)
	{
		for(int i=0; i<7; i++)
			if(elements[index][i].getSelection())return true;
		return false;
	}
	/**
	 * The check box is checked only when the bitwise AND of all marked cells' flags is nonzero, so
	 * flags 1 and 1 check it, 1 and 0 clear it, and 1 and 2 clear it too. With no marked cells it
	 * is cleared.
	 */
	private void refreshParameterArea()
	{
		if (markedDates.size() == 0)
		{
			vacationActiveButton.setSelection(false);
			return;
		}
		int allSet = (int)((Integer)markedDates.get(0).getData("flags"));
		for (int i=1; i<markedDates.size(); i++)
		{
			int flags = ((Integer)markedDates.get(i).getData("flags")).intValue();
			allSet &= flags;
		}
		if (allSet != 0)
		{
			vacationActiveButton.setSelection(true);
		}
		else
		{
			vacationActiveButton.setSelection(false);
		}
	}
	/**
	 * Resets the calendar to its unselected look: stripe or green cells, grey month headers and
	 * day labels; it also erases row marks and the 3 px column bars with the GC's starting
	 * background, which comes from the table composite.
	 */
	private void redrawTable()
	{
		GC gc = new GC(tableComp);
		for (int i=0; i<31; i++)
		{
			dates[i].setBackground((i%2 == 0)? ColorHolder.backgroundPageColor:lightGrey);
			gc.setForeground((i%2 == 0)? ColorHolder.backgroundPageColor:lightGrey);	
			Rectangle bounds = tableLabels[i][0].getBounds();
			gc.drawRectangle(bounds.x - 3, bounds.y, 1, bounds.height-1);
			for (int j=0; j<12; j++)
			{
				if (days[i][j].getFlags() != 0)
				{
					tableLabels[i][j].setBackground(activeVacation);
				}
				else
				{
					tableLabels[i][j].setBackground((i%2 == 0)? ColorHolder.backgroundPageColor:lightGrey);
				}
				months[j].setBackground(darkGrey);
				months[j].setForeground(ColorHolder.backgroundPageColor);
				Rectangle bounds1 = tableLabels[0][j].getBounds();
				gc.fillRectangle(bounds1.x, bounds1.y -3, bounds1.width, 3);
			}
			tableLabels[i][0].setForeground(darkGrey);
		}
		tableLabels[29][1].setBackground(darkGrey);
		tableLabels[30][1].setBackground(darkGrey);
		tableLabels[30][3].setBackground(darkGrey);
		tableLabels[30][5].setBackground(darkGrey);
		tableLabels[30][8].setBackground(darkGrey);
		tableLabels[30][10].setBackground(darkGrey);
		gc.dispose();
	}
	/**
	 * Moves a single selection with the arrow keys; with zero or several marked cells the key is
	 * ignored. Moves stop at the grid edges and at dates that do not exist, so from January 31
	 * (row 30, month 0) the right arrow does nothing.
	 */
	public void handleEvent(Event event)
	{
		if (markedDates.size() != 1) return;
	
		if (event.keyCode == SWT.ARROW_LEFT && columnIndex != 0 && makeMove(rowIndex, columnIndex-1)) 
		{
			columnIndex--;
			// setOverLabels runs first so paintLabel positions a new border pair for the new cell.
			setOverLabels();
			redrawTable();
			paintLabel(true);
			drawExtras();
		}
		else if (event.keyCode == SWT.ARROW_RIGHT && columnIndex != 11 && makeMove(rowIndex, columnIndex+1)) 
		{
			columnIndex++;
			setOverLabels();
			redrawTable();
			paintLabel(true);
			drawExtras();
		}
		else if (event.keyCode == SWT.ARROW_UP && rowIndex != 0 && makeMove(rowIndex-1, columnIndex)) 
		{
			rowIndex--;
			setOverLabels();
			redrawTable();
			paintLabel(true);
			drawExtras();
		}
		else if (event.keyCode == SWT.ARROW_DOWN && rowIndex != 30 && makeMove(rowIndex+1, columnIndex)) 
		{
			rowIndex++;
			setOverLabels();
			redrawTable();
			paintLabel(true);
			drawExtras();
		}
	}
	/**
	 * Makes the current cell the only selection: creates a new border pair, hides the old labels
	 * and replaces both overlay lists and markedDates with single entries.
	 */
	private void setOverLabels()
	{
		selectionOverLabel = new Label(tableComp, SWT.NONE);
		selectionOverLabel2 = new Label(tableComp, SWT.NONE);
		markedDates.removeAllElements();
	    markedDates.add(tableLabels[rowIndex][columnIndex]);
		if (!overLabels1.isEmpty())
		{
			for (Iterator labelIterator = overLabels1.iterator(); labelIterator.hasNext(); )
			{
				Label overLabel = (Label) labelIterator.next();
				overLabel.setVisible(false);
			}
			for (Iterator labelIterator = overLabels2.iterator(); labelIterator.hasNext(); )
			{
				Label overLabel = (Label) labelIterator.next();
				overLabel.setVisible(false);
			}
		}
		overLabels1.removeAllElements();
		overLabels2.removeAllElements();
		overLabels1.add(selectionOverLabel);
		overLabels2.add(selectionOverLabel2);
	}
	/**
	 * Replaces the current view with the general settings view; the old root is disposed before
	 * the new one is built.
	 */
	public void openGeneralSettings()
	{	
		if(prorightComposite!=null)
		{
			prorightComposite.addDisposeListener(this);
			prorightComposite.dispose();
		}

		setGeneralSettings();

		prorightComposite.pack();
	}
	public void openHolidayOverview()
	{	
		if(prorightComposite!=null)
		{
			prorightComposite.addDisposeListener(this);
			prorightComposite.dispose();
		}
		// The old border labels died with the old view, so their references are dropped before the
		// calendar is rebuilt.
		selectionOverLabel = null;
		selectionOverLabel2 = null;
		// Brings specialDays in line with days before setCalendar reads flags from it, then
		// redrawTable paints flagged cells green.
		updateDays();
		setValIntervals();
		redrawTable();
		prorightComposite.pack();
		rightComposite.layout(true, true);
	}
	/**
	 * Rebuilds the weekly timer view for whichever timer overviewArea reports as active.
	 */
	public void openWeeklyTimerOverview(int index)
	{
		if(prorightComposite!=null)
		{
			prorightComposite.addDisposeListener(this);
			prorightComposite.dispose();
		}
		setWeeklyTimers();
		prorightComposite.pack();
	}
	/**
	 * Moves the row frame: the old frame is removed by toggling redraw on the old row, then the
	 * new target is chosen by where focus landed.
	 */
	public void focusGained(FocusEvent e)
	{
		Composite focused = this.focused;
		this.focused = null;
		if (focused != null && !focused.isDisposed())
		{
			focused.setRedraw(false);
			focused.setRedraw(true);
		}
		boolean pa = false;
		Composite paramArea = null;
		// Focus inside the parameter area is found by the "PA" tag on the widget or any ancestor;
		// in that case the frame returns to the row at currentRow.
		if (e.widget.getData("PA") != null)
		{
			pa = true;
		}
		else
		{
			paramArea = ((Control) e.widget).getParent();
			while (paramArea != null && paramArea.getData("PA") == null)
			{
				paramArea = (paramArea.getParent());
			}
			if (paramArea != null) pa = true;
		}
		if (pa)
		{
			if (timers != null && !timers.isDisposed())
			{
				// The row canvases are the only children of timers, created in order, so child
				// currentRow is that row.
				this.focused = (Composite) timers.getChildren()[currentRow];
				this.focused.setRedraw(false);
				this.focused.setRedraw(true);
			}
		}
		else
		{
			if (e.widget.getData("grouproot") != null)
			{
				this.focused = (Composite) e.widget;
			}
			else if (e.widget.getData("row") != null)
			{
				// A widget with "row" data is framed through its nearest ancestor tagged
				// "grouproot".
				Composite parent = ((Control) e.widget).getParent();
				while (parent != null && parent.getData("grouproot") == null)
				{
					parent = parent.getParent();
				}
				this.focused = parent;
			}
			else
			{
				// Any other widget frames its direct parent.
				this.focused = ((Control) e.widget).getParent();
			}
			this.focused.setRedraw(false);
			this.focused.setRedraw(true);
			if (e.widget.getData("row") != null)
			{
				// Focusing any row widget makes that row current and loads its astro and vacation
				// settings into the parameter area.
				currentRow= ((Integer) e.widget.getData("row")).intValue();
				updateAstroPanelData();
			}
		}
	}
	/**
	 * Enables the early and late pickers only while the limit box is checked; unchecking also
	 * resets both pickers to 00:00 on screen.
	 */
	private void updateAstroPanelEnablementState()
	{
		boolean enabled = limitedButton.getSelection();
		earlyTime.setEnabled(enabled);
		lateTime.setEnabled(enabled);
		if(!enabled){
			earlyTime.setHours(0);
			earlyTime.setMinutes(0);
			lateTime.setHours(0);
			lateTime.setMinutes(0);
		}
	}
	/**
	 * Loads the parameter area from the program at currentRow; the early and late times must be
	 * "HH:MM" strings, as written by widgetSelected.
	 */
	private void updateAstroPanelData()
	{
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(getActiveWeeklyTimerIndex());
		SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[currentRow];
		astroButton.setSelection(program.isAstro());
		limitedButton.setSelection(program.isLimited());
		earlyTime.setHours(Integer.parseInt(program.getEarlyTime().substring(0, 2)));
		earlyTime.setMinutes(Integer.parseInt(program.getEarlyTime().substring(3, 5)));
		lateTime.setHours(Integer.parseInt(program.getLateTime().substring(0, 2)));
		lateTime.setMinutes(Integer.parseInt(program.getLateTime().substring(3, 5)));
		updateAstroPanelEnablementState();
		vacationCombo.select(program.getVacation());
	}
	/**
	 * Leaving the name field commits the timer name; leaving any other Text clears the row frame
	 * and stores that field's text plus a space and the timer name as the program name of its row.
	 */
	public void focusLost(FocusEvent e)
	{
		if(e.widget==timerName){
			updateTimerName();
		}
		else if (e.widget instanceof Text)
		{
			Composite focused = this.focused;
			this.focused = null;
			if (focused != null)
			{
				focused.setRedraw(false);
				focused.setRedraw(true);
			}
			int selected = getActiveWeeklyTimerIndex();
			Text text = (Text)e.getSource();
			int row = ((Integer)text.getData("row")).intValue();
			SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
			SimpleWeeklyTimerProgram program = weeklyTimer.getPrograms()[row];
        	String newTimerName = text.getText() + " " + weeklyTimer.getName();
			program.setTimerName(newTimerName);
		}
	}
	/**
	 * Removes the timer from the application only; the overview list and views are not rebuilt
	 * here.
	 */
	public void deleteTimer(int index) {
		appl.removeWeeklyTimer(index);
	}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DropTargetListener#dragEnter(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragEnter(DropTargetEvent event) 
	{
		// A default drop is treated as a copy.
		event.detail = (event.detail == DND.DROP_DEFAULT) ?
				DND.DROP_COPY :
					event.detail;
		boolean allowDrop = true;
		// The address check uses the registry's current drag source rather than the event data;
		// several newline-separated addresses are refused.
		String data = (String) ObjectsRegistry.getCurrentDragSource();
		String[] gaStrings = data.split("\n");
		if (gaStrings.length > 1) {
			event.detail = DND.DROP_NONE;
			return;
		}
		GroupAddress ga = Project.getActiveProject().getGroupAddress(gaStrings[0]);
		String currentEibType = ga.getType();
		int type = ObjectUtil.getFunctionType(ga.getFunction());
		// The release target accepts only addresses of type UINT1; the action target refuses UINT4
		// addresses unless their function maps to the RGB data type.
		if ("release".equals(event.widget.getData("key"))) {
			if (!currentEibType.equals("UINT1") ) 
			{ 
				allowDrop = false; 
			}
		}
		else if ("action".equals(event.widget.getData("key"))) {
			if (DataTypePropertyDescriptor.ExtendedEIBType.BYTE3_RGB.getEibSubType() !=
				DataTypePropertyDescriptor.convertEibTypeToDataType(type) && currentEibType.equals("UINT4")){
				allowDrop = false; 
			}
		}
		if (!allowDrop) {
			event.detail = DND.DROP_NONE;
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DropTargetListener#dragLeave(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragLeave(DropTargetEvent event) {}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DropTargetListener#dragOperationChanged(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragOperationChanged(DropTargetEvent event) {}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DropTargetListener#dragOver(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dragOver(DropTargetEvent event) {}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DropTargetListener#drop(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void drop(DropTargetEvent event) 
	{
		// The dropped string is looked up as a project address and assigned to the active timer
		// according to the target's "key" tag.
		String data = (String) event.data;
		GroupAddress ga = Project.getActiveProject().getGroupAddress(data);
		int selected = getActiveWeeklyTimerIndex();
		SimpleWeeklyTimer weeklyTimer = appl.getWeeklyTimer(selected);
		if ("release".equals(event.widget.getData("key"))) {
			weeklyTimer.setReleaseGA(ga);
			setReleaseGroupAddress(ga);
		} else if ("action".equals(event.widget.getData("key"))) {
			weeklyTimer.setActionGA(ga);
			setActionGroupAddress(ga);
			// A new action address rebuilds the value controls of every row.
			updateControls(weeklyTimer);
		}
	}
	/* (non-Javadoc)
	 * @see org.eclipse.swt.dnd.DropTargetListener#dropAccept(org.eclipse.swt.dnd.DropTargetEvent)
	 */
	public void dropAccept(DropTargetEvent event) {}
	/**
	 * Sets the label corresponding to the project GA.
	 * @param groupAddress
	 */
	private void setReleaseGroupAddress(GroupAddress groupAddress)
	{
		if (!address.isDisposed())
		{
			if (groupAddress != null)
				address.setText(GroupAddress.getAsLabel(groupAddress));
			else
				address.setText("");
			// Re-lays out the parent so the label resizes to its new text.
			address.getParent().layout(true, true);
			address.redraw();
		}
	}
	private void setActionGroupAddress(GroupAddress groupAddress)
	{
		if (!address2.isDisposed())
		{
			if (groupAddress != null)
				address2.setText(GroupAddress.getAsLabel(groupAddress));
			else
				address2.setText("");
			address2.getParent().layout(true, true);
			address2.redraw();
		}
	}

	/**
	 * Rebuilds the value controls of all ten rows for the timer's action address. With an address,
	 * each program gets that address's default values and the listeners that show them; without
	 * one, empty controls are made and the programs are not touched.
	 */
	private void updateControls(SimpleWeeklyTimer timer){
		GroupAddress ga = timer.getActionGA();
		
		if (ga != null)
		{
			for(int k = 0; k<10; k++)
			{
				SimpleWeeklyTimerProgram program = timer.getPrograms()[k];
				if (controls[k]!=null)
				{
					Composite parent = controls[k].getParent();
					Control[] children = controls[k].getChildren(); 
					for (Control c : children)
					{
						// Children are disposed explicitly before their Controls parent, then a
						// new Controls is created in the same cell.
						c.dispose();
					}
					controls[k].dispose();
					controls[k]=new Controls(ga, parent);
					GridData gd = new GridData();
					gd.heightHint=23;

					gd.widthHint=166;
					controls[k].setLayoutData(gd);
					controls[k].setBackground((k%2 == 0)? line1Color:line2Color);
					for(int i = 0; i<controls[k].getChildren().length;i++){
						controls[k].getChildren()[i].setData("index", Integer.valueOf(i));
						controls[k].getChildren()[i].addFocusListener(this);
						controls[k].getChildren()[i].addMouseListener(this);
					}
					// Defaults are written before the listeners are attached, because
					// setControlsListeners reads the program values to fill the widgets.
					SimpleWeeklyTimersApplication.setDefaultValuesToProgram(timer, program, controls[k]);
					try
					{
						if (controls[k].getChildren().length > 0)
							setControlsListeners(k, controls[k], program);
					}
					catch (ClassCastException cce)
					{
						
					}
					controls[k].setSize(controls[k].computeSize(SWT.DEFAULT, SWT.DEFAULT));
					parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					parent.layout(true,true);
					controls[k].redraw();
				}
			}	
		}else
		{
			for(int k = 0; k<10; k++){
				if(controls[k]!=null){
					Composite parent = controls[k].getParent();
					Control[] children = controls[k].getChildren(); 
					for (Control c : children)
					{
						c.dispose();
					}
					controls[k].dispose();
					controls[k]=new Controls(null, parent);
					GridData gd = new GridData();
					gd.heightHint=23;
					controls[k].setLayoutData(gd);
					controls[k].setBackground((k%2 == 0)? line1Color:line2Color);
					controls[k].setSize(controls[k].computeSize(SWT.DEFAULT, SWT.DEFAULT));
					parent.setSize(parent.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					parent.layout(true,true);
					controls[k].redraw();
				}	
			}	
		}
	}
	/**
	 * Walks up the application's parents to the first IPanel; if none is found, the active
	 * editor's object is used when it is a panel, otherwise null is returned.
	 */
	public IPanel getApplicationPanel()
	{
		IObject parent = appl;
		while (parent != null && !(parent instanceof IPanel))
		{
			parent = parent.getParent();
		}
		// Fall back to the object of the active editor
		if (parent == null)
		{
			parent = EditorChanger.getActiveEditorObject();
			if (!(parent instanceof IPanel)) parent = null;
		}
		return (IPanel) parent;
	}
	/**
	 * Releases the library-side widgets, removes the key filter and cancels the gathered
	 * operations, so edits not yet executed by OK or Apply are dropped.
	 */
	@Override
	public void atClose() {
		super.atClose();
		if(actionsComposite != null){
			actionsComposite.removeMetaDataListeners();
			actionsComposite.dispose();
		}
		if(overviewArea != null){
			overviewArea.dispose();
		}
		display.removeFilter(SWT.KeyDown, this);
		DoManager.getInstance().cancelGatheredOperations(appl);
	}
	public void controlMoved(ControlEvent e) {}
	/**
	 * Sets the page increment of a scrolled composite's scroll bars to its visible size, so paging
	 * moves by one screenful.
	 */
	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			final ScrolledComposite sc = (ScrolledComposite)source;
			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null) {
				verticalBar.setPageIncrement(sc.getClientArea().height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				horBar.setPageIncrement(sc.getClientArea().width);
			}
		}
	}
	/**
	 * Assign listeners to controls
	 * @param controls
	 * @param program 
	 */
	private void setControlsListeners(int rowIndex, Controls controls, SimpleWeeklyTimerProgram program)
	{
		Object[] values = program.getValue();
		int controlsNumber = controls.getChildrenNumber();
		for (int i = 0; i < controlsNumber; i++)
		{
			Control child = controls.getControlAt(i);
			child.setData("controlIndex", Integer.valueOf(i));
			child.setData("row", Integer.valueOf(rowIndex));
			child.setBackground(ColorHolder.helpBackgroundColor);
			if (child instanceof Text)
			{
				GridData gd = new GridData();
				gd.heightHint = 20;
				gd.widthHint = 200;
				gd.verticalIndent=2;
				child.setLayoutData(gd);
				controls.layout();
				child.setBackground(ColorHolder.backgroundPageColor);
				((Text) child).setText(values[i].toString());
				((Text) child).addVerifyListener(this);
				((Text) child).addKeyListener(new KeyAdapter()
				{
					public void keyPressed(KeyEvent e)
					{
						// Blocks key codes 118 and 86 while Ctrl is held, so that shortcut never
						// reaches the field.
						if ((e.stateMask & SWT.CTRL) != 0 && (e.keyCode == 118 || e.keyCode == 86))
						{
							e.doit = false;
						}
					}
				});
			}
			else if (child instanceof Combo)
			{
				// A null combo value is replaced with 0 in values before the cast, so the first
				// item is selected.
				if (values[i]==null) values[i]=0;
				int value =((Integer)values[i]).intValue(); 
				((Combo)child).select(value);
				((Combo)child).addSelectionListener(this);
				child.setBackground(ColorHolder.backgroundPageColor);
			}
			else if (child instanceof DateTime)
			{
				// The stored string is split on spaces; the first word picks date or time and is
				// kept as "type" data for widgetSelected.
				String[] dateTime = ((String)values[i]).split(" ");
				if (dateTime[0].equals("date"))
				{
					int day = new Integer(dateTime[3]).intValue();
					int month = new Integer(dateTime[2]).intValue();
					int year = new Integer(dateTime[1]).intValue();
					((DateTime) child).setDay(day);
					((DateTime) child).setMonth(month - 1);
					((DateTime) child).setYear(year);
					child.setData("type", dateTime[0]);
				}
				else if (dateTime[0].equals("time"))
				{
					int hours = new Integer(dateTime[1]).intValue();
					int minutes = new Integer(dateTime[2]).intValue();
					int seconds = new Integer(dateTime[3]).intValue();
					((DateTime) child).setHours(hours);
					((DateTime) child).setMinutes(minutes);
					((DateTime) child).setSeconds(seconds);
					child.setData("type", dateTime[0]);
				}
				((DateTime) child).addSelectionListener(this);
			}
			else if (child instanceof Spinner)
			{
				GridData gd = new GridData();
				gd.verticalIndent=2;
				child.setLayoutData(gd);
				controls.layout();
				child.setBackground(ColorHolder.backgroundPageColor);
				int value = (values[i] instanceof Integer) ? ((Integer)values[i]).intValue() :  ((Long)values[i]).intValue();
				((Spinner) child).setSelection(value);
				((Spinner) child).addSelectionListener(this);
			}
			else if (child instanceof Button) {
				GridData gd = new GridData();
				// The button is one pixel taller than the Controls height hint, so 24 px for the
				// 23 px hint set in createGroup and updateControls.
				gd.heightHint=((GridData)controls.getLayoutData()).heightHint+1;
				child.setLayoutData(gd);
				controls.layout();
				((Button) child).addSelectionListener(this);
			}
			else if (child instanceof Label)
			{
				child.setBackground(controls.getBackground());
				if ("language".equals(child.getData("type")))
				{
					// Language labels always read values 0 and 1, whatever their own index, and
					// show the language with the country in brackets.
					String lang = com.zennotec.ipp.core.Messages.getString((String)values[0]); 
					String country = Messages.getString((String)values[1]);
					String text = lang + " (" + country + ")";
					((Label) child).setText(text);
					((Label) child).setToolTipText(text);
					controls.pack();
					// The text is shortened one character at a time until the packed label is at
					// most 200 px wide, as in the language dialog branch of widgetSelected.
					while (child.getSize().x > 200)
					{
						text = text.substring(0, text.length() -1);
						((Label) child).setText(text);
						controls.pack();
					}
				}
				else if ("color".equals(child.getData("type"))) 
				{
					// Colour labels take value 0 as their background Color.
					Color color=(Color)values[0];
					child.setBackground(color);				
				}
			}
		}
	}
}
