/*
 * Lets the user edit a yearly calendar: a 31-row by 12-column grid of Label cells, one per day of
 * a 366-day year, where days are marked with the mouse or arrow keys and then created, activated,
 * timed and repeated through the parameter area. Marked cells live in markedDates beside a pair of
 * border labels in overLabels1 and overLabels2, and the mouse and key handlers mostly end in
 * paintLabel, which restripes the table through redrawTable and syncs the controls through
 * refreshParameterArea. Day data sits in the days matrix, is read from the application's
 * SCENES_DAYS config node by loadDays, and is mirrored into the application's elements and a scene
 * list. DoManager gathers operations from construction on; Apply or OK compares against the
 * tempNode and tempDays snapshots and stores through a WrappingOperation, and atClose cancels
 * whatever was gathered after that. insertIntoLibrary has to run before insertIntoWorkspace, which
 * uses the overview area it creates.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;
import com.zennotec.ipp.widgets.custom.CLabel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * The editor is its own selection, mouse, paint and display key listener, so each handler below
 * works out its action from the event's source widget.
 */
public class CalendarEditor extends DefaultEditorDialog implements SelectionListener,
MouseListener, PaintListener, Listener {

	//currently selected cell
	private int rowIndex = -1;
	/**
	 * Rows are 0-based days of the month (0..30) and columns are 0-based months (0..11); -1 in
	 * either means no cell is current, and widgetSelected and drawExtras skip their work then.
	 */
	private int columnIndex = -1;

	//selection border labels of the current cell
	private Label selectionOverLabel = null;
	/**
	 * The pair that paintLabel positions: the first is the outer frame in borderColor, the second
	 * an inner page-colored pad; both are also held in overLabels1 and overLabels2.
	 */
	private Label selectionOverLabel2 = null;

	private Composite dateComp = null;
	private Composite tableComp = null;
	private Composite monthComp = null;
	/**
	 * Workspace parent handed to insertIntoWorkspace; the two views below are built in it on first
	 * use and switched by excluding one from layout and hiding it.
	 */
	private Composite disposalParent;
	private Composite disposalComposite = null;		//general settings
	private Composite disposalComposite2 = null;		//calendar overview

	/**
	 * Outer and inner border labels, one pair added per marked cell so entry k of each list
	 * belongs to the same cell; each place that empties markedDates also disposes and empties both
	 * lists.
	 */
	private Vector<Label> overLabels1 = new Vector<Label>();
	private Vector<Label> overLabels2 = new Vector<Label>();
	/**
	 * Table cell labels now marked; a cell's position is read back from its "i" and "j" data.
	 */
	private Vector<Label> markedDates = new Vector<Label>();

	private CalendarApplication appl = null;
	private PropertiesControlsManager propMngr = null;

	/**
	 * Created days are filled with activeScene when active and notActiveScene when not; the blue
	 * shades and mixedGrey highlight the current row and column.
	 */
	private static Color activeScene = new Color(null, 33, 161, 33);
	private static Color notActiveScene = new Color(null, 153, 255, 0);
	private static Color mixedGrey = new Color(null, 103, 120, 153);
	private static Color lightBlue = new Color(null, 216, 226, 255);
	private static Color darkBlue = new Color(null, 204, 214, 243);
	private static Color lightGrey = ColorHolder.libraryBackgroundColor;
	private static Color darkGrey = ColorHolder.outlineContentProjectDialogColor;
	private static Color separator = ColorHolder.neutralColor;
	private static Color borderColor = ColorHolder.focusOutsideColor;

	/**
	 * Indexed [day][month] like tableLabels; drawCalendar fills every slot, including the six
	 * impossible dates that makeMove rejects.
	 */
	private Date[][] days = new Date[31][12];
	/**
	 * These arrays are static, so every instance of the editor shares them; drawCalendar refills
	 * them each time it builds a grid.
	 */
	private static Label tableLabels[][] = new Label[31][12];
	private static CLabel[] months = new CLabel[12];
	private static CLabel[] dates = new CLabel[31];

	/**
	 * Set once the scene editor is opened through Edit; storeData then reloads the scenes into it.
	 */
	private boolean sceneEditorOpened;

	/**
	 * Snapshots taken at load time and after each store: clones of the created days and a copy of
	 * the application's config node, which anyChanges compares against.
	 */
	private Vector<Date> tempDays;
	private ConfigNode tempNode;
	/**
	 * Last SceneEditor.isChanged() result read by anyChanges; reloadTempData resets it.
	 */
	private boolean sceneChanges;

	/**
	 * Starts DoManager gathering for appl before anything is edited, so atClose can cancel every
	 * change not yet applied, and copies the node into tempNode as the baseline for anyChanges.
	 */
	public CalendarEditor(Shell parent, CalendarApplication appl) {

		super(parent);
		setTitleBarName(Messages.getString("editors.calendar.titleBarName"));
		setWorkspaceTitle(Messages.getString("editors.calendar.calOverview"));
		setWithParamArea(true);

		//temp data
		this.appl = appl;
		DoManager.getInstance().startGatherOperations(appl);

		propMngr = new PropertiesControlsManager(shell,
				appl.getPropertyDescriptors().getDialogSubGroups(),
				appl, ColorHolder.emptyColor);

		SceneEditor sced = SceneEditor.getInstance();
		sced.loadScenes(appl);

		sceneEditorOpened = false;

		//store temporary data
		tempDays = new Vector<Date>();
		tempNode = new ConfigNode();
		appl.getNode().copyTo(tempNode);

	}

	/**
	 * Overview area built by insertIntoLibrary; insertIntoWorkspace and atClose use it.
	 */
	private OverviewArea inside;

	/**
	 * Removes the display-wide key filter added by insertIntoWorkspace and cancels the gathered
	 * operations, dropping the edits made since the last Apply.
	 */
	@Override
	public void atClose() {
		super.atClose();
		if (inside!=null)
			inside.dispose();
		display.removeFilter(SWT.KeyDown,this);
		//cancel all gathered operations
		DoManager.getInstance().cancelGatheredOperations(appl);
	}

	/**
	 * Builds only the base dialog: appl, propMngr, tempDays and tempNode stay null on an instance
	 * made this way.
	 */
	public CalendarEditor(Shell parent, int style) {
		super(parent, style);
	}

	/**
	 * Wraps the overview area in a vertically scrolling expand bar under the OVERVIEW_TITLE
	 * header.
	 */
	@Override
	public void insertIntoLibrary(Composite parent) {

		IPExpandBar libraryBar=new IPExpandBar(parent, SWT.V_SCROLL);
		libraryBar.createHeaderComposite(OVERVIEW_TITLE, true, false);
		inside = new OverviewArea(libraryBar.getControlComposite(), this);
		inside.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		libraryBar.addTitleControl(OVERVIEW_TITLE, inside.getControl());
		libraryBar.setLayoutData(new GridData(GridData.FILL_BOTH));
		libraryBar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	@Override
	public void insertIntoWorkspace(Composite parent) {

		// The filter sits on the display, so arrow keys pressed in any widget reach handleEvent
		// until it is removed at close, OK or Cancel.
		display.addFilter(SWT.KeyDown, this);

		disposalParent = parent;

		inside.setInitTab();

	}

	/**
	 * Builds the create, active, start time and repeat controls plus the Edit button, all disabled
	 * until a valid cell is marked; active and repeat start checked and the time at 00:00, and
	 * paintLabel or refreshParameterArea set their real state.
	 */
	@Override
	public void insertIntoParameterArea(Composite parent) {

		Composite settings = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginLeft = 10;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginTop = -2;
		gl.marginBottom = 0;
		settings.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		settings.setLayoutData(gd);
		settings.setBackground(ColorHolder.parametersBackgroundColor);

		create = new Button(settings, SWT.CHECK);
		create.setText(Messages.getString("editors.calendar.create"));
		create.setFont(FontsHolder.BASIC_GROUP_FONT);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		create.setLayoutData(gd);
		
		create.setEnabled(false);
		create.addSelectionListener(this);
		create.setBackground(ColorHolder.parametersBackgroundColor);

		Composite empty = new Composite(settings, SWT.NONE);
		empty.setLayout(new GridLayout(1, false));
		// Spans four rows of the right-hand column so Edit sits at its bottom right.
		gd = new GridData(SWT.RIGHT, SWT.FILL, true, true);
		gd.verticalSpan = 4;
		empty.setLayoutData(gd);
		empty.setBackground(ColorHolder.parametersBackgroundColor);

		edit = new Button(empty, SWT.PUSH);
		edit.setText(Messages.getString("editors.editSceneButton"));
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalAlignment = SWT.RIGHT;
		gd.verticalAlignment = SWT.BOTTOM;
		gd.widthHint = 80;
		edit.setLayoutData(gd);
		edit.addSelectionListener(this);
		edit.setEnabled(false);
		edit.setBackground(ColorHolder.parametersBackgroundColor);

		Composite timeComp = new Composite(settings, SWT.NONE);
		gl = new GridLayout(2, false);
		gl.marginLeft = 13;
		timeComp.setLayout(gl);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.verticalSpan = 3;
		timeComp.setLayoutData(gd);
		timeComp.setBackground(ColorHolder.parametersBackgroundColor);

		active = new Button(timeComp, SWT.CHECK);
		active.setText(Messages.getString("editors.calendar.active"));
		active.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		active.setLayoutData(gd);
		active.setEnabled(false);
		active.setSelection(true);
		active.addSelectionListener(this);
		active.setBackground(ColorHolder.parametersBackgroundColor);

		timeLabel = new Label(timeComp, SWT.NONE);
		timeLabel.setText(Messages.getString("editors.weekly.startTime"));
		timeLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		timeLabel.setEnabled(false);

		// The short time format shows hours and minutes only; widgetSelected writes them to every
		// marked day.
		time = new DateTime(timeComp, SWT.TIME | SWT.SHORT);
		time.setHours(0);
		time.setMinutes(0);
		time.setEnabled(false);
		time.addSelectionListener(this);

		timeLabel.setBackground(ColorHolder.parametersBackgroundColor);

		repeat = new Button(timeComp, SWT.CHECK);
		repeat.setText(Messages.getString("editors.calendar.repeat"));
		repeat.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		gd.horizontalSpan = 2;
		repeat.setLayoutData(gd);
		repeat.setEnabled(false);
		repeat.setSelection(true);
		repeat.addSelectionListener(this);
		repeat.setBackground(ColorHolder.parametersBackgroundColor);

		shell.pack();
	}

	/**
	 * These controls are null until insertIntoParameterArea runs, which refreshParameterArea
	 * checks through create.
	 */
	private Button edit;
	private Button create;
	private Button active;
	private Button repeat;
	private Label timeLabel;
	private DateTime time;

	/**
	 * Applies the create check box to every marked date. Checked: each day is flagged created,
	 * added to appl unless appl already holds one with its totalDayIndex, painted, and given a new
	 * SceneData numbered getDateNumber(i, j) when no scene has that number. Unchecked: after
	 * confirmation, each day is removed from appl, its scene is dropped from the scene editor and
	 * its cell is restriped.
	 */
	@SuppressWarnings("unchecked")
	private void createSelected() {

		Vector<SceneData> scenes = null;		
		// Scenes are matched by number, which equals totalDayIndex - 1: 1 March has totalDayIndex
		// 61 and scene number 60.
		scenes = SceneEditor.getInstance().getInitialScnes().get(1);

		if (create.getSelection())	{

			//create a scene
			Label date;

			for (Iterator iterator = markedDates.iterator(); iterator.hasNext();) {

				int i, j;		

				date = (Label) iterator.next();
				i = (Integer) date.getData("i");
				j = (Integer) date.getData("j");

				Date day = days[i][j];
				day.setCreated(true);		

				// appl.getDay looks days up by totalDayIndex, so creating a day again that appl
				// already holds adds no duplicate.
				if (appl.getDay(day.getTotalDayIndex()) == null) {
					appl.addElement(day);
				}

				tableLabels[i][j].setBackground(
						(day.isActive()) ? activeScene : notActiveScene);	

				//initialize the scenes list if missing
				if (scenes == null) {
					scenes = new Vector<SceneData>();
					appl.setIppProperty("scenes", scenes);
				}

				String name = getSceneName(i,j);
				int number = getDateNumber(i, j);
				boolean isNew = true;

				for (SceneData sc : scenes) {
					if (sc.getNumber()==number) {
						isNew = false;
						break;
					}		
				}

				if (isNew) {
					// New scenes start inactive even when the day is active; activeSelected and
					// loadDays later copy the day's flag into the scene.
					SceneData current = new SceneData(appl.getNode().getName(), true);		
					current.setName(name);
					current.setNumber(number);
					current.setActive(false);
					scenes.add(current);		
				}		

			}

			// Time and repeat follow the active box, as in paintLabel.
			active.setEnabled(true);
			timeLabel.setEnabled(active.getSelection());
			time.setEnabled(active.getSelection());
			repeat.setEnabled(active.getSelection());

			//edit button stays disabled while editing a template
			if (!appl.isTemplate()) {
				edit.setEnabled(true);
			}
		}

		else {

			//clear the scene after confirmation
			int confirmationDialog = MessageDialog.openConfirmationDialog(parent,
					Messages.getString("editors.calendar.confirmTitle"),
					Messages.getString("editors.calendar.confirmMsg"));			

			// Any answer other than YES re-checks the box and leaves all marked days untouched.
			if (confirmationDialog != MessageDialog.YES) {			//reselect create
				create.setSelection(true);
				return;
			}	
			// Restripes the table first, clearing the row and column tint of the current selection
			// before the cells are reset below.
			redrawTable();
			Label date;

			for (Iterator iterator = markedDates.iterator(); iterator.hasNext();) {

				int i, j;		

				date = (Label) iterator.next();
				i = (Integer) date.getData("i");
				j = (Integer) date.getData("j");

				Date day = days[i][j];
				day.setCreated(false);

				appl.removeElement(day.getTotalDayIndex());

				SceneData sceneToRemove = null;
				for (SceneData sc : scenes) {
					// totalDayIndex - 1 is the value getDateNumber gives for this cell, so this
					// finds the scene the create branch made.
					if (sc.getNumber() == day.getTotalDayIndex()-1) {
						sceneToRemove = sc;
						break;
					}		
				}

				if (sceneToRemove != null) {
					SceneEditor.getInstance().removeData(																									
							sceneToRemove, SceneEditor.getInstance().getInitialScnes(), false);
				}

				// Uncreated cells take the row stripe: even rows the page color, odd rows
				// lightGrey.
				tableLabels[i][j].setBackground(
						(i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);	
			}

			active.setEnabled(false);
			timeLabel.setEnabled(false);
			time.setEnabled(false);
			repeat.setEnabled(false);
			edit.setEnabled(false);						
		}

	}	

	/**
	 * Sets the active flag of every marked day and of the scene numbered totalDayIndex - 1,
	 * recolors the cells, and enables time and repeat only while active is checked.
	 */
	@SuppressWarnings("unchecked")
	private void activeSelected() {

		Vector<SceneData> scenes = SceneEditor.getInstance().getInitialScnes().get(1);
		Label tempLabel;
		Date date;
		boolean isActive = active.getSelection();

		for (Iterator iterator = markedDates.iterator(); iterator.hasNext();) {

			int i, j;		

			tempLabel = (Label) iterator.next();
			i = (Integer) tempLabel.getData("i");
			j = (Integer) tempLabel.getData("j");

			date = days[i][j];	
			date.setActive(isActive);

			tableLabels[i][j].setBackground(isActive ? activeScene : notActiveScene);

			for (SceneData sc : scenes) {
				if (sc.getNumber() == date.getTotalDayIndex()-1) {
					sc.setActive(isActive);
					break;
				}
			}
		}		

		timeLabel.setEnabled(active.getSelection());
		time.setEnabled(active.getSelection());
		repeat.setEnabled(active.getSelection());
	}

	/**
	 * Only the days' repeat flag changes; no cell color or scene depends on it here.
	 */
	private void repeatSelected() {

		Label repeatedLabel;
		int i, j;

		for (Iterator iterator = markedDates.iterator(); iterator.hasNext();) {

			repeatedLabel = (Label) iterator.next();
			i = (Integer) repeatedLabel.getData("i");
			j = (Integer) repeatedLabel.getData("j");
			days[i][j].setRepeat(repeat.getSelection());
		}				
	}

	/**
	 * Runs a WrappingOperation built from appl, this editor and sceneEditorOpened, reloads the
	 * scene editor if it was used, then executes the operations gathered so far and at once starts
	 * a new gathering, so a later cancel discards only edits made after this point.
	 */
	private void storeData() {

		//modify the appl
		WrappingOperation wrappingOp = new WrappingOperation(Messages.getString("editors.writeDataOp") + " "
				+ Messages.getString("editors.calendar.titleBarName"), appl, this, sceneEditorOpened);

		DoManager.getInstance().execute(wrappingOp);	

		if (sceneEditorOpened) {
			SceneEditor.getInstance().loadScenes(appl);	
			SceneEditor.getInstance().initDpClones();
		}

		DoManager.getInstance().executeGatheredOperations(appl);
		DoManager.getInstance().startGatherOperations(appl);
	}


	/**
	 * Works out the action from the source: help, the parameter controls (only while a cell is
	 * current, rowIndex != -1), Edit, Apply, OK, Cancel and the time field.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {			

		if (e.getSource()==this.helpButton) {
			HelpUtil.openHelp("modal_calendar");
		}

		else if (e.widget instanceof Button) {
			Button button = (Button) e.widget;

			if (button == create && rowIndex != -1) {
				createSelected();			
			}

			if (button == active && rowIndex != -1) {
				activeSelected();			
			}

			if (button == repeat && rowIndex != -1) {
				repeatSelected();			
			}

			// Edit opens the scene numbered totalDayIndex - 1 of the current cell, or the first
			// scene of the list when none matches.
			if (button == edit && rowIndex != -1) {
				SceneEditor sced = SceneEditor.getInstance();

				//check if a corresponding scene exists
				Vector<Vector<SceneData>> initialScenes = sced.getInitialScnes();

				SceneData sceneToOpen = null;
				Vector<SceneData> scenes = initialScenes.get(1);
				Date day = days[rowIndex][columnIndex];

				for(SceneData sc : scenes) {				
					if (sc.getNumber() == day.getTotalDayIndex()-1) {
						sceneToOpen = sc;
						break;
					}
				}

				if (sceneToOpen != null) {
					sced.initSceneEditor(sced.getInitialScnes(), sceneToOpen);	
				}	else {
					sced.initSceneEditor(sced.getInitialScnes(), initialScenes.get(1).get(0));
				}

				// Recorded so that storeData refreshes the scene editor after the next Apply or
				// OK.
				sceneEditorOpened=true;
				sced.open();
			}

			/* store the calendar settings when changed */
			if (button == applyButton || button == okButton){
				// OK passes through this store step before it disposes the shell below;
				// reloadTempData then takes new snapshots, so the next comparison starts from the
				// stored state.
				if(anyChanges()) {
					storeData();
					LibraryView.refreshGAs();
					reloadTempData();
				}
			}
			if (button == okButton) {
				display.removeFilter(SWT.KeyDown,this);
				shell.dispose();
				return;
			}
			if (button == cancelButton) {
				display.removeFilter(SWT.KeyDown,this);
				shell.dispose();
				return;
			}
		}

		else if (e.widget instanceof DateTime) {

			DateTime temp = (DateTime) e.widget;

			// The time is stored as hours:minutes without zero padding, e.g. 9 h 5 min gives
			// "9:5"; refreshParameterArea and paintLabel read it back by splitting on the colon.
			if (rowIndex!=-1) {
				Label timeLabel;

				for (Iterator iterator = markedDates.iterator(); iterator.hasNext();) {
					timeLabel = (Label) iterator.next();
					int i = (Integer) timeLabel.getData("i");
					int j = (Integer) timeLabel.getData("j");

					days[i][j].setTime(
							"" +	temp.getHours() + ":" + temp.getMinutes());
				}
			} 
		}
	}

	/**
	 * Returns true at the first difference it finds: a changed scene editor, a different property
	 * key set or value, a different number of days in appl, or a snapshot day whose time or flags
	 * differ from appl's day with the same totalDayIndex.
	 */
	private boolean anyChanges() {

		boolean changed = false;

		//properties
		sceneChanges = SceneEditor.getInstance().isChanged();

		if (sceneChanges) {
			return true;
		}

		Hashtable<String, Object> beforeProperties = tempNode.getProperties();
		Hashtable<String, Object> afterProperties = appl.getNode().getProperties();

		// A missing property table counts as empty, so null and empty compare equal.
		if (beforeProperties==null) {
			beforeProperties = new Hashtable<String, Object>();
		}
		if (afterProperties == null) {
			afterProperties = new Hashtable<String, Object>();
		}

		if (beforeProperties.size() != afterProperties.size()) {
			return true;
		}

		Object newValue, oldValue;

		for(String key : beforeProperties.keySet()) {
			if (!afterProperties.containsKey(key)) {
				return true;
			}

			oldValue = beforeProperties.get(key);
			newValue = afterProperties.get(key);

			// Values are compared with != by reference: an equal value held in a different object
			// counts as a change.
			if (oldValue != newValue) {
				return true;
			}
		}

		for(String key : afterProperties.keySet()) {
			if (!beforeProperties.containsKey(key)) {
				return true;
			}
		}

		//days
		int daysCountBefore = tempDays.size();
		int daysCountAfter = appl.getElements().size();

		if (daysCountAfter != daysCountBefore) {

			return true;

		}

		int i;

		// Only the snapshot days are walked; with equal counts, a day that appl no longer holds
		// yields a null from getDay, which equalDays reports as different.
		for(i=0; i<daysCountBefore; i++) {
			if (!equalDays(tempDays.get(i), appl.getDay(tempDays.get(i).getTotalDayIndex()))) {				 
				return true;
			}
		}

		return changed;

	}

	/**
	 * Compares the time text and the created, active and repeat flags; second is null when appl
	 * has no day with first's totalDayIndex.
	 */
	private boolean equalDays(Date first, Date second) {

		if (second == null) {
			return false;
		}

		// Times are compared as text, so "0:0" set through the time field and "00:00" from loading
		// count as different.
		if (!first.getTime().equals(second.getTime())) {
			return false;
		}

		if (first.isCreated() != second.isCreated()) {
			return false;
		}

		if (first.isActive() != second.isActive()) {
			return false;
		}

		if (first.isRepeat() != second.isRepeat()) {
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds both snapshots after a store: a fresh copy of the node and clones of every created
	 * day in the grid, taken row by row; clones are needed because the days matrix keeps changing
	 * while the dialog is open.
	 */
	private void reloadTempData() {

		sceneChanges = false;

		//properties
		tempNode.clearAll();
		appl.getNode().copyTo(tempNode);

		//days
		tempDays.clear();		

		for (int i=0; i<31; i++) {
			for (int j=0; j<12; j++) {		
				if (days[i][j].isCreated()) {
					tempDays.add(days[i][j].clone());
				}
			}
		}
	}

	/**
	 * Resets the table to its base look: alternating row stripes on the day numbers and on the
	 * marker left of each row, created days in their green shades, month headers back to darkGrey
	 * and the six impossible dates in darkGrey. Its GC drawing lasts only until the next paint,
	 * where paintControl draws the row markers again.
	 */
	private void redrawTable() {

		GC gc = new GC(tableComp);

		for (int i=0; i<31; i++) {

			dates[i].setBackground((i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);

			gc.setForeground((i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);
			Rectangle bounds = tableLabels[i][0].getBounds();
			// drawRectangle with width 1 covers two pixels, starting 3 px left of the first
			// column.
			gc.drawRectangle(bounds.x-3, bounds.y, 1, bounds.height-1);

			for (int j=0; j<12; j++) {

				if (!days[i][j].isCreated()) {
					tableLabels[i][j].setBackground(
							(i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);
				}

				else {
					tableLabels[i][j].setBackground(
							days[i][j].isActive() ? activeScene : notActiveScene);
				}

				// Undoes the column highlight that paintLabel gives the header.
				months[j].setBackground(darkGrey);
				months[j].setForeground(ColorHolder.backgroundPageColor);
			}
		}

		// Feb 30, Feb 31, Apr 31, Jun 31, Sep 31 and Nov 31, the same cells makeMove rejects.
		tableLabels[29][1].setBackground(darkGrey);
		tableLabels[30][1].setBackground(darkGrey);
		tableLabels[30][3].setBackground(darkGrey);
		tableLabels[30][5].setBackground(darkGrey);
		tableLabels[30][8].setBackground(darkGrey);
		tableLabels[30][10].setBackground(darkGrey);

		gc.dispose();
	}

	/**
	 * Hides the parameter area and the calendar view and shows the general settings view, building
	 * it with propMngr's tab pane the first time.
	 */
	private void setGeneralSettings() {

		//title
		setWorkspaceTitle(Messages.getString("editors.GeneralSettings"));

		//parameter area
		if (parameterArea !=null) {
			GridData paramGD = (GridData) parameterArea.getLayoutData();
			// Exclude alone only removes the control from layout, so each switch also hides it and
			// lays out the parent again.
			paramGD.exclude = true;
			parameterArea.setLayoutData(paramGD);
			parameterArea.setVisible(false);
			parameterArea.getParent().layout(true);
		}

		headerComposite.redraw();
		headerComposite.update();

		//composites disposal
		if (disposalComposite2!=null) {
			GridData paramGD = (GridData) disposalComposite2.getLayoutData();
			paramGD.exclude = true;
			disposalComposite2.setLayoutData(paramGD);
			disposalComposite2.setVisible(false);
			disposalParent.layout(true);
		}

		GridLayout gl;
		GridData gd;

		if (disposalComposite==null) {

			disposalComposite = new Composite(disposalParent, SWT.NONE);

			gl = new GridLayout(1, false);
			gl.marginBottom = 7;
			gl.marginHeight = 0;
			gl.marginTop = -5;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 30;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;

			disposalComposite.setLayout(gl);

			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			disposalComposite.setLayoutData(gd);

			disposalComposite.setBackground(ColorHolder.backgroundPageColor);

			Composite temp = new Composite(disposalComposite, SWT.NONE);

			gl = new GridLayout(1, false);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;

			temp.setLayout(gl);

			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			temp.setLayoutData(gd);

			temp.setBackground(ColorHolder.backgroundPageColor);
			temp.setBackgroundMode(SWT.INHERIT_FORCE);

			propMngr.createTabPane(temp);
		}

		GridData paramGD = (GridData) disposalComposite.getLayoutData();
		paramGD.exclude = false;
		disposalComposite.setLayoutData(paramGD);
		disposalComposite.setVisible(true);
		disposalParent.layout(true);	
	}

	/**
	 * Reverse switch: shows the parameter area and the calendar view. The first time, it builds
	 * the grid and then loads the days, in that order since loadDays writes into the days and
	 * tableLabels that drawCalendar creates; later calls repaint the borders of any marked dates.
	 */
	private void setCalendarOverview() {

		//title
		setWorkspaceTitle(Messages.getString("editors.calendar.calOverview"));

		//parameter area
		if (parameterArea !=null) {
			GridData paramGD = (GridData) parameterArea.getLayoutData();
			paramGD.exclude = false;
			parameterArea.setLayoutData(paramGD);
			parameterArea.setVisible(true);
			parameterArea.getParent().layout(true);
		}

		headerComposite.redraw();
		headerComposite.update();

		//composites disposal
		if (disposalComposite!=null) {
			GridData paramGD = (GridData) disposalComposite.getLayoutData();
			paramGD.exclude = true;
			disposalComposite.setLayoutData(paramGD);
			disposalComposite.setVisible(false);
			disposalParent.layout(true);
		}

		if (disposalComposite2==null) {
			drawCalendar();

			//read the data from the application node
			loadDays();
		}

		else {
			// The indices are cleared so redrawTable starts clean, and the loop leaves them on the
			// last marked date; after openGeneralSettings the list is empty, so they stay -1.
			if (rowIndex!= -1 && columnIndex!=-1) {
				rowIndex = -1;
				columnIndex = -1;		
				redrawTable();
				Label temp;
				for (Iterator iterator = markedDates.iterator(); iterator.hasNext();) {
					temp = (Label) iterator.next();
					rowIndex = (Integer) temp.getData("i");
					columnIndex = (Integer) temp.getData("j");
					paintLabel(false);	
				}	
			}

			shell.pack();
		}

		GridData paramGD = (GridData) disposalComposite2.getLayoutData();
		paramGD.exclude = false;
		disposalComposite2.setLayoutData(paramGD);
		disposalComposite2.setVisible(true);
		disposalParent.layout(true);
	}

	/**
	 * Builds the grid: a two-column workspace holding the day numbers (spanning two rows), the
	 * month headers and a 31 by 12 table of 50 by 13 px cells, each cell carrying its row and
	 * column as "i" and "j" data. Each day starts active, repeated and at 00:00.
	 */
	private void drawCalendar() {		

		GridLayout gl;
		GridData gd;

		disposalComposite2 = new Composite(disposalParent, SWT.NONE);

		gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = -5;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 30;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;

		disposalComposite2.setLayout(gl);

		gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		disposalComposite2.setLayoutData(gd);

		disposalComposite2.setBackground(ColorHolder.backgroundPageColor);

		disposalParent.layout(true);

		Composite workspace = new Composite(disposalComposite2, SWT.NONE);

		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginBottom = 0;
		gl.marginTop = 5;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;

		workspace.setLayout(gl);

		gd = new GridData(SWT.FILL, SWT.TOP, false, false);

		workspace.setLayoutData(gd);
		workspace.setBackground(darkGrey);

		dateComp = new Composite(workspace, SWT.NONE);

		gl = new GridLayout(1, false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		gl.marginLeft = 6;
		gl.marginRight = 0;
		gl.marginBottom = 6;
		gl.marginTop = 21;
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;

		dateComp.setLayout(gl);

		gd = new GridData();
		gd.verticalSpan = 2;

		dateComp.setLayoutData(gd);
		dateComp.setBackground(darkGrey);	

		for (int i=0; i<31; i++) {				

			dates[i] = new CLabel(dateComp, SWT.NONE);
			dates[i].addMouseListener(this);
			dates[i].setData("type", "date");

			gd = new GridData();
			gd.heightHint = 13;
			gd.widthHint = 23;
			dates[i].setLayoutData(gd);
			dates[i].setBackground((i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);
			dates[i].setText("" + (i+1));
			dates[i].setFont(FontsHolder.BASIC_GROUP_FONT);
			dates[i].setForeground(darkGrey);
			dates[i].setRightMargin(5);
		}

		monthComp = new Composite(workspace, SWT.NONE);

		gl = new GridLayout(12, false);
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

		for (int i=0; i<12; i++) {	

			months[i] = new CLabel(monthComp, SWT.NONE);
			months[i].setData("type", "month");
			months[i].addMouseListener(this);

			gd = new GridData();
			gd.heightHint = 18;
			gd.widthHint = 50;

			months[i].setLayoutData(gd);
			months[i].setBackground(darkGrey);
			months[i].setText(CalendarApplication.MONTH_TITLES[i]);
			months[i].setFont(FontsHolder.BASIC_GROUP_FONT);
			months[i].setForeground(ColorHolder.backgroundPageColor);
			months[i].setLeftMargin(5);
			months[i].setBottomMargin(3);
		}

		// The 3 px top margin of tableComp is where paintLabel and drawExtras fill the column
		// strip.
		tableComp = new Composite(workspace, SWT.NONE);

		gl = new GridLayout(12, false);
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

		gd.horizontalIndent = 0;
		tableComp.setLayoutData(gd);
		tableComp.setBackground(darkGrey);
		tableComp.addPaintListener(this);

		// Cells are created row by row in a 12-column layout, so row i holds day i + 1 of every
		// month.
		for (int i=0; i<31; i++) {				
			for (int j=0; j<12; j++) {

				days[i][j]= new Date();
				days[i][j].setDay(i);
				days[i][j].setMonth(j);
				days[i][j].setActive(true);
				days[i][j].setRepeat(true);
				days[i][j].setTime("00:00");

				tableLabels[i][j] = new Label(tableComp, SWT.NONE);
				tableLabels[i][j].setData("i", new Integer(i));
				tableLabels[i][j].setData("j", new Integer(j));
				tableLabels[i][j].addMouseListener(this);

				gd = new GridData();
				gd.heightHint = 13;
				gd.widthHint = 50;

				tableLabels[i][j].setBackground(
						(i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);
				tableLabels[i][j].setLayoutData(gd);
			}
		}		

		// One layout pass fixes the cell positions, then layout is deferred, so border labels
		// added later, which are excluded from layout and placed with setBounds, do not move the
		// cells.
		tableComp.layout(true, true);
		tableComp.setLayoutDeferred(true);	
		disposalComposite2.layout(true, true);
		disposalComposite2.setLayoutDeferred(true);		

		// Numbers the valid days 1..366 month by month, skipping the cells makeMove rejects: 1
		// January is 1, 29 February is 60, 1 March is 61 and 31 December is 366.
		int counter = 1;

		for (int i=0; i<12; i++) {
			for (int j=0; j<31; j++) {
				if (makeMove(j, i)) {
					days[j][i].setTotalDayIndex(counter++);
				}
			}
		} 

		tableLabels[29][1].setBackground(darkGrey);
		tableLabels[30][1].setBackground(darkGrey);
		tableLabels[30][3].setBackground(darkGrey);
		tableLabels[30][5].setBackground(darkGrey);
		tableLabels[30][8].setBackground(darkGrey);
		tableLabels[30][10].setBackground(darkGrey);	
	}	

	/**
	 * Rebuilds appl's elements from the SCENES_DAYS child node, creating an empty one if it is
	 * absent. Each child named DAY<n> marks day n as created, with SCENE_ACTIVE and
	 * SCENE_RECURRENT defaulting to true and SCENE_START_TIME to 00:00; the day is added to appl,
	 * cloned into tempDays, and matched to or given a scene numbered n - 1.
	 */
	@SuppressWarnings("unchecked")
	private void loadDays() {

		// appl is cleared first, so after this only the days from the node are in appl.
		appl.clear();
		ConfigNode scenesDaysNode = appl.getNode().getChild("SCENES_DAYS");		

		if (scenesDaysNode == null) {			
			scenesDaysNode = new ConfigNode();
			scenesDaysNode.setName("SCENES_DAYS");
			appl.getNode().addChild(scenesDaysNode);

		}

		String nodeName, prefix = "DAY";
		boolean active, repeat;
		int totalDayIndex, day, month;		
		String time;
		ConfigNode dayNode;
		int[] dateData;

		for (int i=0; i<scenesDaysNode.getChildrenCount(); i++) {

			dayNode = scenesDaysNode.getChildAt(i);

			active = true;
			repeat = true;

			if (dayNode.getProperty("SCENE_ACTIVE") != null) {
				active = (Boolean) dayNode.getProperty("SCENE_ACTIVE");
			}

			if (dayNode.getProperty("SCENE_RECURRENT") != null) {
				repeat = (Boolean) dayNode.getProperty("SCENE_RECURRENT");
			}

			time = "00:00";
			if (dayNode.getProperty("SCENE_START_TIME") != null) {
				time = (String) dayNode.getProperty("SCENE_START_TIME");
			}			
			
			nodeName = dayNode.getName();
		
			if (nodeName != null) {
				// The number after the DAY prefix is the totalDayIndex, e.g. DAY61 gives 61.
				totalDayIndex = new Integer(nodeName.substring(prefix.length()));
				
				// getDateByNumber returns a 1-based day and month (61 gives 1 and 3), decremented
				// here to the 0-based indices of days.
				dateData = getDateByNumber(totalDayIndex);
				day = dateData[0];
				month = dateData[1];
				day--;
				month--;
				
				Date date = days[day][month];

				date.setCreated(true);
				date.setActive(active);
				date.setRepeat(repeat);
				date.setTime(time);
				date.setDay(day);
				date.setMonth(month);
				date.setTotalDayIndex(totalDayIndex);

				tableLabels[day][month].setBackground((date.isActive()) 			
						? CalendarEditor.activeScene : CalendarEditor.notActiveScene);				

				//add date to appl
				appl.addElement(date);	

				//for undo
				tempDays.add(date.clone());

				Vector<SceneData> scenes = (Vector<SceneData>) appl.getIppProperty("scenes");
				if (scenes == null) {
					scenes = new Vector<SceneData>();
					appl.setIppProperty("scenes", scenes);
				}

				String name = getSceneName(day,month);
				boolean isNew = true;

				for (SceneData sc : scenes) {
					// An existing scene only gets its active flag updated; a new one is named by
					// getSceneName, e.g. "1 March".
					if (sc.getNumber()==totalDayIndex-1) {
						sc.setActive(date.isActive());
						isNew = false;
						break;
					}		
				}

				if (isNew) {
					SceneData current = new SceneData(appl.getNode().getName(), true);		
					current.setName(name);
					current.setNumber(totalDayIndex-1);
					current.setActive(date.isActive()); 
					scenes.add(current);		
				}
			}
		}
	}

	/**
	 * Builds "<day + 1> <month name>" from 0-based indices: (0, 2) gives "1 March".
	 */
	protected static String getSceneName(int day, int month) {

		StringBuffer name = new StringBuffer();

		name.append(day+1).append(" ");		
		name.append((month >= 0 && month < months_names.length) ? months_names[month] : months_names[months_names.length]);

		return name.toString();		
	}

	/**
	 * Adds the 0-based day to the days before the month: (0, 2) gives 0 + 60 = 60, one less than
	 * that cell's totalDayIndex of 61.
	 */
	private static int getDateNumber(int day, int month) {

		int number = day;
		number += (month >= 0 && month < months_total_length.length) ? months_total_length[month] : months_total_length[months_total_length.length];

		return number;		
	}

	/**
	 * Days before each month in a 366-day year with a 29-day February: 0, 31, 31 + 29 = 60, 60 +
	 * 31 = 91 and so on.
	 */
	private static int[] months_total_length = {0,31,60,91,121,152,182,213,244,274,305,335};
	private static String[] months_names = {"January","February","March","April","May","June","July","August","September","October","November","December"};	

	/**
	 * Reverses the totalDayIndex numbering: scans months from December down and takes the first
	 * whose start leaves a positive remainder. For 60, March gives 60 - 60 = 0, so February is
	 * taken: 60 - 31 = 29, result {29, 2}. The result holds a 1-based day and month.
	 */
	protected static int[] getDateByNumber(int number) {

		int[] result = {0, 0};

		for (int i = 11;i>=0;i--) {

			int day = number -  months_total_length[i];
			if (day > 0) {
				result[0] = day;
				result[1] = i + 1;
				break;
			}

		}

		return result;
	}


	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}


	/**
	 * Cell of the last plain or Ctrl click that marked a cell; Shift-click marks the rectangle
	 * between it and the clicked cell without moving it.
	 */
	int anchorRowIndex = -1;
	int anchorColumnIndex = -1;

	/**
	 * A table click is handled one of four ways: an impossible date clears every mark, Ctrl
	 * toggles one cell, Shift marks a range from the anchor, and a plain click marks only the
	 * clicked cell. The clicked cell becomes the current cell even when it is rejected.
	 */
	@Override
	public void mouseDown(MouseEvent e) {

		if (e.getSource() instanceof Label) {			

			Label label = (Label) e.widget;

			int prevColumnIndex = anchorColumnIndex;
			int prevRowIndex = anchorRowIndex;

			columnIndex = (Integer) label.getData("j");
			rowIndex = (Integer) label.getData("i");

			int nextColumnIndex = columnIndex;
			int nextRowIndex = rowIndex;

			// After a rejected date, paintLabel only disables create, while drawExtras still
			// highlights that row and column.
			if (!makeMove(rowIndex, columnIndex)) {

				redrawTable();
				markedDates.removeAllElements();

				if (!overLabels1.isEmpty()) {

					Label overLabel;

					for (Iterator iterator = overLabels1.iterator(); iterator.hasNext();) {
						overLabel = (Label) iterator.next();
						overLabel.dispose();					
					}
					for (Iterator iterator = overLabels2.iterator(); iterator.hasNext();) {
						overLabel = (Label) iterator.next();
						overLabel.dispose();					
					}
					overLabels1.removeAllElements();
					overLabels2.removeAllElements();
				}	

				paintLabel(false);					
				drawExtras();
				return;
			}

			// Border pairs are created by the branches below that add a marked cell.

			//ctrl
			if ((e.stateMask & SWT.CONTROL) != 0) {

				// Ctrl-click on a marked cell unmarks it and removes its border pair; the last
				// pair in the lists, if any remain, becomes the current pair.
				if (markedDates.contains(tableLabels[rowIndex][columnIndex])) { //unselect!				
					markedDates.remove(tableLabels[rowIndex][columnIndex]);
					removeSelection(tableLabels[rowIndex][columnIndex]);
					if (!overLabels1.isEmpty()) {
						selectionOverLabel = overLabels1.lastElement();
						selectionOverLabel2 = overLabels2.lastElement();
					}
					refreshParameterArea();
				}

				else {

					// Ctrl-click on an unmarked cell adds it with a new border pair and makes it
					// the anchor.
					anchorRowIndex = rowIndex;
					anchorColumnIndex = columnIndex;

					selectionOverLabel = new Label(tableComp, SWT.NONE);
					selectionOverLabel2 = new Label(tableComp, SWT.NONE);
					markedDates.add(tableLabels[rowIndex][columnIndex]);
					overLabels1.add(selectionOverLabel);
					overLabels2.add(selectionOverLabel2);

					paintLabel(false);						
				}

			}

			//shift
			else if ((e.stateMask & SWT.SHIFT) != 0) {

				// Without an earlier plain or Ctrl click there is no anchor, and the Shift-click
				// is ignored.
				if (anchorRowIndex == -1) {						//error - no anchor set
					return;
				}

				// Redraw stays off while many cells are painted one at a time, and comes back on
				// at the end.
				tableComp.setRedraw(false);

				if (!overLabels1.isEmpty()) {

					Label overLabel;

					for (Iterator iterator = overLabels1.iterator(); iterator.hasNext();) {
						overLabel = (Label) iterator.next();
						overLabel.dispose();					
					}
					for (Iterator iterator = overLabels2.iterator(); iterator.hasNext();) {
						overLabel = (Label) iterator.next();
						overLabel.dispose();					
					}
				}	

				markedDates.removeAllElements();
				overLabels1.removeAllElements();
				overLabels2.removeAllElements();	

				int start = 0;
				int end = 0;

				// Here i runs over columns (months) and j over rows (days). Example: anchor 3
				// January (row 2, column 0) and a Shift-click on 5 February (row 4, column 1) mark
				// columns 0..1 by rows 2..4, six cells.
				start = Math.min(prevColumnIndex, columnIndex);
				end = Math.max(prevColumnIndex, columnIndex);

				int startJ = 0;
				int endJ = 0;

				startJ = Math.min(prevRowIndex, rowIndex);
				endJ = Math.max(prevRowIndex, rowIndex);

				for (int i=start; i<=end; i++) {							
					for (int j=startJ; j<=endJ; j++) {

						if (!makeMove(j, i)) {
							continue;
						}						

						//the clicked cell is marked last, after the loop
						if (i==nextColumnIndex && j==nextRowIndex) {
							continue;
						}

						selectionOverLabel = new Label(tableComp, SWT.NONE);
						selectionOverLabel2 = new Label(tableComp, SWT.NONE);	

						markedDates.add(tableLabels[j][i]);
						overLabels1.add(selectionOverLabel);
						overLabels2.add(selectionOverLabel2);

						columnIndex = i;
						rowIndex  = j;
						paintLabel(false);								

					}
				}	

				// Restoring the clicked cell last leaves it current for the parameter area and the
				// arrow keys.
				columnIndex = nextColumnIndex;			
				rowIndex = nextRowIndex;				

				//now draw the markers in the cell where mouse click reached

				selectionOverLabel = new Label(tableComp, SWT.NONE);
				selectionOverLabel2 = new Label(tableComp, SWT.NONE);	

				markedDates.add(tableLabels[nextRowIndex][nextColumnIndex]);
				overLabels1.add(selectionOverLabel);
				overLabels2.add(selectionOverLabel2);

				paintLabel(false);

				tableComp.setRedraw(true);
			}

			else {

				// Plain click: a single marked cell, a new anchor and a fresh border pair.
				redrawTable();								
				markedDates.removeAllElements();
				markedDates.add(tableLabels[rowIndex][columnIndex]);

				anchorRowIndex = rowIndex;
				anchorColumnIndex = columnIndex;	

				//remove overlabels
				if (!overLabels1.isEmpty()) {

					Label overLabel;

					for (Iterator iterator = overLabels1.iterator(); iterator.hasNext();) {
						overLabel = (Label) iterator.next();
						overLabel.dispose();					
					}
					for (Iterator iterator = overLabels2.iterator(); iterator.hasNext();) {
						overLabel = (Label) iterator.next();
						overLabel.dispose();					
					}
				}

				overLabels1.removeAllElements();
				overLabels2.removeAllElements();
				selectionOverLabel = new Label(tableComp, SWT.NONE);
				selectionOverLabel2 = new Label(tableComp, SWT.NONE);
				overLabels1.add(selectionOverLabel);
				overLabels2.add(selectionOverLabel2);						
				paintLabel(false);
			}

		} 

		else if (e.getSource() instanceof CLabel) {

			redrawTable();
		}		
	}

	/**
	 * Finds the border pair whose inner label has the bounds paintLabel gave it (cell grown by 1
	 * px per side), disposes and drops it, then restacks the borders that remain.
	 */
	private void removeSelection(Label label) {

		Rectangle bounds = label.getBounds();
			
		int i;
		Label l;
		Rectangle b;

		for (i = 0; i < overLabels2.size(); i++) {		
			l = overLabels2.get(i);				
			b = l.getBounds();
			
			if (b.x == bounds.x - 1 && 
					b.y == bounds.y -1 &&
						b.width == bounds.width + 2 && 
							b.height == bounds.height + 2) {

				tableComp.setRedraw(false);

				overLabels2.get(i).dispose();
				overLabels1.get(i).dispose();

				tableComp.setRedraw(true);

				// Both lists drop index i, so their entries stay paired.
				overLabels1.remove(i);
				overLabels2.remove(i);

				repaintAllSelections();
				return;
			}
		}
	}
	
	/**
	 * Restacks every marked cell: outer frame above all siblings, inner pad above the frame and
	 * the cell above the pad, so each mark shows a 2 px borderColor ring around a 1 px
	 * page-colored gap. markedDates is read at the same index as overLabels1.
	 */
	private void repaintAllSelections() {
		
		tableComp.setRedraw(false);
		
		if (!overLabels1.isEmpty()) {

			Label overLabel;

			for (Iterator iterator = overLabels1.iterator(); iterator.hasNext();) {
				
				overLabel = (Label) iterator.next();
				overLabel.setVisible(true);				
				overLabel.moveAbove(null);
				Label overLabel2 = overLabels2.get(overLabels1.indexOf(overLabel));
				
				overLabel2.setVisible(true);					
				overLabel2.moveAbove(overLabel);			
									
				markedDates.get(overLabels1.indexOf(overLabel)).moveAbove(overLabel2);				
				
			}
		}	
			
		tableComp.setRedraw(true);
		tableComp.redraw();
		tableComp.update();		
	}

	/**
	 * Sets the controls to the combined state of every marked day: a box is checked only if all
	 * marked days have that flag, and the time shows the first day's time only if all share it,
	 * else 00:00. Example: one active and one inactive day leave active unchecked. With nothing
	 * marked, each control is cleared and disabled.
	 */
	private void refreshParameterArea() {

		// Returns while the parameter area has not been built yet.
		if (create == null) {
			return;
		}

		if (markedDates.size() == 0) {

			create.setSelection(false);
			create.setEnabled(false);
			active.setSelection(false);
			active.setEnabled(false);
			time.setHours(0);
			time.setMinutes(0);
			time.setEnabled(false);
			repeat.setSelection(false);
			repeat.setEnabled(false);
			return;
		}

		int i = (Integer) markedDates.get(0).getData("i");
		int j = (Integer) markedDates.get(0).getData("j");
		
		Date day = days[i][j];		

		boolean isCreated = day.isCreated();
		boolean isActive = day.isActive();
		boolean isRepeated = day.isRepeat();

		String str = day.getTime();
		int hours = new Integer(str.split(":")[0]);
		int minutes = new Integer(str.split(":")[1]);		

		for (int k=1; k < markedDates.size(); k++) {

			i = (Integer) markedDates.get(k).getData("i");
			j = (Integer) markedDates.get(k).getData("j");

			day = days[i][j];

			if (day.isCreated() != isCreated) {
				isCreated = false;
			}
			if (day.isActive() != isActive) {
				isActive = false;
			}
			if (day.isRepeat() != isRepeated) {
				isRepeated = false;
			}

			if (!day.getTime().equals(str)) {
				hours = 0;
				minutes = 0;
			}
		}

		create.setSelection(isCreated);
		active.setSelection(isActive);
		time.setHours(hours);
		time.setMinutes(minutes);
		repeat.setSelection(isRepeated);

		create.setEnabled(true);
		// Active is usable only when all marked days are created, time and repeat only when all of
		// them are also active.
		active.setEnabled(isCreated);	
		time.setEnabled(isActive && active.isEnabled());
		repeat.setEnabled(isActive && active.isEnabled());
	}

	@Override
	public void mouseUp(MouseEvent e) {
	}

	/**
	 * Redraws what GC drawing cannot keep: the month separator lines and row markers in tableComp,
	 * the header separators in monthComp, then the current row and column highlight through
	 * drawExtras; other composites go to the base class.
	 */
	@Override
	public void paintControl(PaintEvent e) {

		if (e.getSource() instanceof Composite) {

			Composite comp = (Composite) e.widget;
			Rectangle bounds = null;

			if (comp == tableComp) {

				e.gc.setForeground(CalendarEditor.separator);

				for (int i=0; i<12; i++) {

					bounds = tableLabels[0][i].getBounds();
					// Each separator runs from 3 px above row 0, in the table's top margin, down
					// to the bottom of row 30.
					e.gc.drawLine(bounds.x-1, bounds.y-3, bounds.x-1, 
							tableLabels[30][i].getBounds().y + 
							tableLabels[30][i].getBounds().height-1);
				}

				for (int i=0; i<31; i++) {

					e.gc.setForeground((i%2 == 0) ? ColorHolder.backgroundPageColor : lightGrey);
					bounds = tableLabels[i][0].getBounds();							
					e.gc.drawRectangle(bounds.x-3, bounds.y, 1, bounds.height-1);
				}
			}

			else if (comp == monthComp) {

				e.gc.setForeground(CalendarEditor.separator);

				for (int i=0; i<12; i++) {

					bounds = months[i].getBounds();
					e.gc.drawLine(bounds.x-1, bounds.y, bounds.x-1, 
							bounds.y+bounds.height-1);
				}

				e.gc.setForeground(darkGrey);
				bounds = months[0].getBounds();
				e.gc.drawRectangle(bounds.x-3, bounds.y, 1, bounds.height-1);
			}

			else {
				super.paintControl(e);
			}

			// drawExtras runs after each composite paint, so the highlight survives repaints of
			// the table.
			drawExtras();				
		}
	}

	/**
	 * Drops the cell marking and disposes its borders before switching views.
	 */
	public void openGeneralSettings() {						

		GridData rightData = (GridData) rightComposite.getLayoutData();
		rightData.widthHint = 600;
		rightComposite.setLayoutData(rightData);					

		markedDates.removeAllElements();	

		if (!overLabels1.isEmpty()) {

			Label overLabel;

			for (Iterator iterator = overLabels1.iterator(); iterator.hasNext();) {
				overLabel = (Label) iterator.next();
				overLabel.dispose();					
			}
			for (Iterator iterator = overLabels2.iterator(); iterator.hasNext();) {
				overLabel = (Label) iterator.next();
				overLabel.dispose();					
			}
			overLabels1.removeAllElements();
			overLabels2.removeAllElements();
		}
		
		
		setGeneralSettings();
		shell.pack();
	}

	/**
	 * Sizes the right side for the grid, switches views and syncs the controls with any dates
	 * still marked.
	 */
	public void openCalendarOverview() {

		GridData rightData = (GridData) rightComposite.getLayoutData();
		rightData.widthHint = 702;
		rightData.heightHint = 657;
		rightComposite.setLayoutData(rightData);		

		setCalendarOverview();
		refreshParameterArea();		
	}

	/**
	 * Key filter for the whole display: with exactly one marked date, the arrow keys move the mark
	 * one cell, staying inside the table and refusing impossible dates; from 31 January the right
	 * arrow would reach 31 February, so nothing happens.
	 */
	@Override
	public void handleEvent(Event event) {

		// Arrow keys typed in the time field change the time, not the marked cell.
		if (event.widget == time) {
			return;
		}
		
		//modify arrows		
		if (markedDates.size()==1) {

			if (event.keyCode == SWT.ARROW_LEFT) {

				if (columnIndex!=0 && makeMove(rowIndex, columnIndex-1)) {
					columnIndex--;		
					// setOverLabels runs after the index changes, so the new border pair and mark
					// belong to the target cell.
					setOverLabels();					
					redrawTable();
					paintLabel(false);					
					drawExtras();
				}
			} 

			else if (event.keyCode == SWT.ARROW_RIGHT) {				

				if (columnIndex!=11 && makeMove(rowIndex,columnIndex+1)) {
					columnIndex++;		
					setOverLabels();					
					redrawTable();
					paintLabel(false);					
					drawExtras();
				}		
			}

			else if (event.keyCode == SWT.ARROW_UP) {

				if (rowIndex!=0 && makeMove(rowIndex-1, columnIndex)) {
					rowIndex--;			
					setOverLabels();					
					redrawTable();
					paintLabel(false);					
					drawExtras();
				}
			} 

			else if (event.keyCode == SWT.ARROW_DOWN) {

				if (rowIndex!=30 && makeMove(rowIndex+1,columnIndex)) {							
					rowIndex++;		
					setOverLabels();									
					redrawTable();
					paintLabel(false);					
					drawExtras();
				}		
			}			
		}		
	}

	/**
	 * Repaints the table and marks the current cell: places the current border pair around it (the
	 * outer one 3 px larger per side, the inner one 1 px), tints uncreated cells in its row and
	 * column blue, highlights its month header, day number and row marker, and updates the
	 * controls. Every call in this class passes select as false. For a date makeMove rejects, only
	 * create is disabled.
	 */
	private void paintLabel(boolean select) {				

		redrawTable();			

		Rectangle bounds = tableLabels[rowIndex][columnIndex].getBounds();			
		Date day = days[rowIndex][columnIndex];	

		GridData gd = new GridData();
		gd.exclude = true;

		if (makeMove(rowIndex, columnIndex)) {

			//add 3,3,6,6 to bounds
			selectionOverLabel.setLayoutData(gd);
			selectionOverLabel.setBounds(bounds.x-3,bounds.y-3,bounds.width+6,bounds.height+6);	
			selectionOverLabel.moveAbove(null);
			selectionOverLabel.setBackground(CalendarEditor.borderColor);

			selectionOverLabel2.setLayoutData(gd);
			selectionOverLabel2.setBounds(bounds.x-1,bounds.y-1,bounds.width+2,bounds.height+2);
			selectionOverLabel2.moveAbove(selectionOverLabel);
			selectionOverLabel2.setBackground(ColorHolder.backgroundPageColor);

			//enable the buttons
			create.setEnabled(true);	
			// These per-day settings are replaced once the loop reaches the current cell and calls
			// refreshParameterArea, which combines all marked days.
			create.setSelection(day.isCreated());

			active.setEnabled(day.isCreated());
			active.setSelection(day.isActive());

			repeat.setEnabled(day.isActive() && active.isEnabled());
			repeat.setSelection(day.isRepeat());

			String str = day.getTime();
			time.setHours(new Integer(str.split(":")[0]));
			time.setMinutes(new Integer(str.split(":")[1]));

			time.setEnabled(day.isActive() && active.isEnabled());
			timeLabel.setEnabled(day.isActive() && active.isEnabled());

			if (!appl.isTemplate()) {
				edit.setEnabled(day.isCreated());
			}		

			GC gc = new GC(tableComp);

			for (int i=0;i<31;i++) {
				for (int j=0;j<12;j++) {

					if (!days[i][j].isCreated()) {

						if (columnIndex==j) {					
							tableLabels[i][j].setBackground(
									(i%2!=0) ? darkBlue : lightBlue);					
						}

						if (columnIndex==j) {

							months[j].setBackground(mixedGrey);
							months[j].setForeground(lightBlue);

							// Fills the 3 px strip above the column, inside tableComp's top
							// margin; the drawing lasts until the next paint, where drawExtras
							// repeats it.
							gc.setBackground(mixedGrey);	
							Rectangle bounds1 = tableLabels[0][j].getBounds();
							gc.fillRectangle(bounds1.x, 
									bounds1.y-3,
									bounds1.width,
									3);
						}

						if (rowIndex==i) {
							tableLabels[i][j].setBackground(
									(i%2!=0) ? darkBlue : lightBlue);
							dates[i].setBackground(
									(i%2!=0) ? darkBlue : lightBlue);

							gc.setForeground((i%2 == 0) ? lightBlue : darkBlue);
							bounds = tableLabels[i][0].getBounds();							
							gc.drawRectangle(bounds.x-3, bounds.y, 1, bounds.height-1);														
						}
					}

					if (columnIndex==j && rowIndex==i) {

						refreshParameterArea();

						// An uncreated current cell shows blue, a created one shows its active or
						// inactive green.
						if (!select && !days[rowIndex][columnIndex].isCreated()) {
							tableLabels[i][j].setBackground(
									(i%2!=0) ? darkBlue : lightBlue);
						}

						else {
							tableLabels[i][j].setBackground(
									(days[rowIndex][columnIndex]).isActive() ? 
											activeScene : notActiveScene);									
						}

						// Raised above the inner pad so the cell itself shows inside the frame.
						tableLabels[i][j].moveAbove(selectionOverLabel2);
					}
				}
			} 
			gc.dispose();

			// Restores the impossible dates, which the blue tinting of uncreated cells in the
			// current row or column can reach.
			tableLabels[29][1].setBackground(darkGrey);
			tableLabels[30][1].setBackground(darkGrey);
			tableLabels[30][3].setBackground(darkGrey);
			tableLabels[30][5].setBackground(darkGrey);
			tableLabels[30][8].setBackground(darkGrey);
			tableLabels[30][10].setBackground(darkGrey);			
		} 

		//if makeMove
		else {					
			create.setEnabled(false);

		}					

		tableComp.redraw();
		tableComp.update();
	}

	/**
	 * Rejects the six cells with no date in a year whose February has 29 days: Feb 30 and 31, and
	 * the 31st of April, June, September and November. The parameters hide the fields of the same
	 * name.
	 */
	private boolean makeMove(int rowIndex, int columnIndex) {

		if ((rowIndex == 29 && columnIndex == 1) ||
				rowIndex == 30 && (columnIndex == 1 || columnIndex == 3 ||
						columnIndex == 5 || columnIndex == 8 || columnIndex == 10)) {
			return false;
		}

		return true;
	}

	/**
	 * Replaces every mark with the single current cell. The new pair is created before the old
	 * ones are disposed and is added to the lists only afterwards, so the disposal loop does not
	 * touch it.
	 */
	private void setOverLabels() {
		
		//define new labels
		selectionOverLabel = new Label(tableComp, SWT.NONE);
		selectionOverLabel2 = new Label(tableComp, SWT.NONE);
		
		//remove all markedDates
		markedDates.removeAllElements();
		
		//set current over label at position rowIndex, columnIndex
		markedDates.add(tableLabels[rowIndex][columnIndex]);						
		
		//remove all labels from overLabels
		if (!overLabels1.isEmpty()) {

			Label overLabel;

			for (Iterator iterator = overLabels1.iterator(); iterator.hasNext();) {
				overLabel = (Label) iterator.next();
				overLabel.dispose();					
			}
			for (Iterator iterator = overLabels2.iterator(); iterator.hasNext();) {
				overLabel = (Label) iterator.next();
				overLabel.dispose();					
			}
		}
		
		//remove all overLabels
		overLabels1.removeAllElements();
		overLabels2.removeAllElements();

		//set current overLabels
		overLabels1.add(selectionOverLabel);
		overLabels2.add(selectionOverLabel2);	
		
	}

	/**
	 * Redraws the current row marker and the column strip with a GC; nothing happens when no cell
	 * is current.
	 */
	private void drawExtras() {

		if (rowIndex==-1) {
			return;
		}

		GC gc = new GC(tableComp);

		gc.setForeground((rowIndex%2 == 0) ? lightBlue : darkBlue);
		Rectangle bounds = tableLabels[rowIndex][0].getBounds();							
		gc.drawRectangle(bounds.x-3, bounds.y, 1, bounds.height-1);		

		gc.setBackground(mixedGrey);	
		Rectangle bounds1 = tableLabels[0][columnIndex].getBounds();
		gc.fillRectangle(bounds1.x, bounds1.y-3, bounds1.width, 3);	

		gc.dispose();
	}

	public PropertiesControlsManager getPropMngr() {
		return propMngr;
	}
}
