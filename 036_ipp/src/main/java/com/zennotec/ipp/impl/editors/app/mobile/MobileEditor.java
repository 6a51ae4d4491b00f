/*
 * Edits a mobile application in a dialog. A left overview area lists the mobile sets, and a right
 * pane is rebuilt to show either the application's general property tabs or one set's table of
 * elements, each with an active checkbox. The element list is built once in the constructor from
 * the parent panel, starting with its welcome screen, and each element's index equals its position
 * in elements, in activeButtons and in every per-set flag list. Flags live in active, keyed by set
 * id rather than by the set's position in mobileSets, so callers convert through getId. Checkbox
 * clicks first change the flags through setActive, then refreshActiveButtons copies them onto the
 * buttons, and undo operations are gathered from open until OK, Apply, Cancel or close executes or
 * cancels them.
 */
package com.zennotec.ipp.impl.editors.app.mobile;

import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.objects.screens.Room;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;
import com.zennotec.ipp.widgets.custom.CLabel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Mobile app general editor which contains left panel with general settings overview 
 * and right panel where individual mobile sets can be managed.
 */
public abstract class MobileEditor extends DefaultEditorDialog implements ControlListener, FocusListener
{
	/**
	 * Row backgrounds for the element table: a row with an odd number gets line1Color, and an even
	 * one, including the first row 0, gets line2Color. Both are static, so every editor instance
	 * shares them.
	 */
	private static Color line1Color = new Color(null, 218, 233, 254);
	private static Color line2Color = new Color(null, 175, 207, 251);
	
	/**
	 * The right pane that is responsible for displaying selected object/setting
	 */
	private Composite prorightComposite;
	/**
	 * Mobile app overview area
	 */
	private OverviewArea overviewArea;
	
	/**
	 * the "properties" control manager
	 */
	private PropertiesControlsManager propMngr;
	
	/**
	 * Mobile set name.
	 */
	private Text setName;
	/**
	 * "select all" button for mobile set
	 */
	private Button selectAllButton;
	/**
	 * All elements (toggle) buttons.
	 */
	private List<Button> activeButtons;
	
	/**
	 * Mobile app
	 */
	protected MobileApplication app;
	/**
	 * Mobile elements.
	 */
	protected List<MobileElement> elements;
	/**
	 * All mobile sets.
	 */
	protected Vector<MobileSet> mobileSets;
	/**
	 * For each mobile set define which elements are active and which are not.
	 * Key: mobile set unique id.
	 * Value: list of all mobile element (and their children) active status.
	 */
	protected Hashtable<Integer, List<Boolean>> active;
	
	/**
	 * Creates a new instance of this class.
	 */
	public MobileEditor(Shell parent, MobileApplication app)
	{
		// Order matters: app must be set before initElements reads its parent panel, and
		// mobileSets and active must exist before loadData, which runs last and can use all three.
		// Because loadData is called from this constructor, it runs before the subclass's own
		// field initializers and constructor body.
		super(parent);
		setTitleBarName(Messages.getString("editors.mobile.titlebar"));
		this.app = app;
		// The "$UPDATED" property is kept in timestamp before any editing, so Cancel and close can
		// call revertTimestamp on app. A value of any type other than Long throws
		// ClassCastException here.
		timestamp = (Long)app.getProperty("$UPDATED");
		initElements();
		mobileSets = new Vector<MobileSet>();
		active = new Hashtable<Integer, List<Boolean>>();
		loadData();
	}

	/**
	 * Global counter used to set MobileElement#index.
	 */
	private int elemCount = 0;
	/**
	 * Initialize all allowed elements and all children.
	 */
	private void initElements()
	{
		// activeButtons is only created here and stays empty until setTable adds one button per
		// row.
		activeButtons = new ArrayList<Button>();
		elements = new ArrayList<MobileElement>();
		IPanel panel = ObjectUtil.getParentPanel(app);
		IObject ws = panel.getWelcomeScreen();
		// The welcome screen always becomes element 0 with no parent, and its subtree is numbered
		// before the rest of the panel.
		MobileElement wsEl = new MobileElement(ws, null, elemCount++);
		elements.add(wsEl);
		initChildren(ws, wsEl);
		// Panel children are walked with a null parent element, so each qualifying one becomes a
		// top-level element.
		initChildren(panel, null);
		// Cross-reference links are collected only after the full list exists, because every
		// element is compared with every other.
		findCrRefsControlFrames();
	}
	/**
	 * Initialize all children (if allowed).
	 */
	private void initChildren(IObject parent, MobileElement parentElement)
	{
		// Walks the object tree depth first and appends qualifying objects to elements, each
		// taking the next elemCount as its index. An object that does not qualify gets no element,
		// but its children are still walked with childElement, which is then null, so its
		// qualifying descendants become top-level elements rather than children of an earlier
		// listed ancestor.
		Vector<IObject> children = parent.getChildren();
		if (children != null) {
			for (IObject child : children) {
				boolean skip = false;
				// avoid cross-reference duplications
				if (child instanceof IScreen && child.isCrossReference()) {
					// A cross-referenced screen is not listed again if its unwrapped object is the
					// same instance as that of an earlier cross-referenced screen element. Its
					// object is added to that element through addData, and the whole subtree under
					// it is skipped. Only elements already in the list are compared, so the
					// occurrence met first in walk order is the one kept.
					IObject childRealObject = child instanceof IWrapper ? ((IWrapper)child).getRealObject() : child;
					for (MobileElement el : elements) {
						IObject data = el.getData();
						if (data instanceof IScreen && data.isCrossReference()) {
							IObject elRealObject = data instanceof IWrapper ? ((IWrapper)data).getRealObject() : data;
							if (elRealObject == childRealObject) {
								skip = true;
								el.addData(child);
								break;
							}
						}
					}
				}
				if (skip) {
					continue;
				}
				// create new element
				MobileElement childElement = null;
				// Screens always qualify, and operations qualify unless they are a Room or their
				// node has one of the two excluded names. Any other object is only passed through
				// to reach its children.
				if (child instanceof IScreen ||
					(child instanceof IOperation &&
					 !(child instanceof Room) &&
					 !"CP-KNXAUDIO".equals(child.getNode().getName()) &&
					 !"CP-SONOSCTRL".equals(child.getNode().getName()))) {
					childElement = new MobileElement(child, parentElement, elemCount++);
					elements.add(childElement);
				}
				// handle the child's children
				initChildren(child, childElement);
			}
		}
	}
	/**
	 * Links each element to every other element whose unwrapped object is the same instance,
	 * comparing all pairs, so n elements take n·(n−1) comparisons and each link is recorded on
	 * both sides. setActive and refreshActiveButtons follow these links only for elements whose
	 * data is a cross-reference.
	 */
	private void findCrRefsControlFrames()
	{
		for (MobileElement el : elements) {
			IObject data = el.getData();
			IObject realObj = data instanceof IWrapper ? ((IWrapper)data).getRealObject() : data;
			for (MobileElement uEl : elements) {
				if (el == uEl) continue;
				IObject uData = uEl.getData();
				IObject uRealObj = uData instanceof IWrapper ? ((IWrapper)uData).getRealObject() : uData;
				if (realObj == uRealObj) {
					el.addCrRef(uEl);
				}
			}
		}
	}
	
	/**
	 * Load and apply editor data and settings.
	 */
	protected abstract void loadData();
	/**
	 * Save temporary data and settings.
	 */
	protected abstract void saveData();
	/**
	 * Check whether some changes were made and are not yet saved.
	 * @return <code>true</code> if any changes were made, <code>false</code> otherwise.
	 */
	protected abstract boolean anyChanges();
	/**
	 * Re-set application related data (even without saving)
	 */
	protected abstract void reloadTempData();

	@Override
	public void open()
	{
		// Gathering starts before the dialog opens, so every edit made while it is open lands in
		// one batch, which OK and Apply execute and Cancel and close cancel.
		DoManager.getInstance().startGatherOperations(app);
		super.open();
	}
	
	/**
	 * Creates the overview area in the library pane.
	 */
	@Override
	public void insertIntoLibrary(Composite parent)
	{	
		// overviewArea is created only here, while setWorkspace and every open and refresh method
		// dereference it, so this must run before them.
		IPExpandBar bar = new IPExpandBar(parent, SWT.V_SCROLL);
		bar.createHeaderComposite(OVERVIEW_TITLE, true, false);
		
		overviewArea = new OverviewArea(bar.getControlComposite(), this);
		
		// Overview area
		overviewArea.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		
		bar.addTitleControl(OVERVIEW_TITLE, overviewArea.getControl());

		bar.setLayoutData(new GridData(GridData.FILL_BOTH));
		bar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));				
	}
	
	/**
	 * Builds only the empty right container and does not itself create prorightComposite.
	 * openGeneralSettings, and openMobileSetOverview with refresh false, dispose the existing pane
	 * before building a new one, so a pane must already exist when either is called.
	 */
	@Override
	public void setWorkspace()
	{
		//top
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
		// Runs last, once rightComposite exists.
		overviewArea.setInitTab();
	}
	
	/**
	 * Sets UI to display general mobile app settings.
	 */
	public void openGeneralSettings()
	{
		// The editor registers as dispose listener on the old pane before disposing it, and the
		// replacement is then built inside rightComposite and packed.
		prorightComposite.addDisposeListener(this);
		prorightComposite.dispose();
		
		setGeneralSettings();
				
		prorightComposite.pack();
	}
	
	/**
	 * Sets UI to display mobile app set overview.
	 * @param refresh - refresh UI to match the active mobile set instead of rebuilding it.
	 * @param index - mobile set index.
	 */
	public void openMobileSetOverview(boolean refresh, int index)
	{
		// With refresh true the existing widgets are reused and only their values change, which
		// needs a table already built by setMobileSet. Otherwise the pane is disposed and rebuilt.
		// Either way, the set shown is the one overviewArea reports as active.
		if (refresh) {
			refreshMobileSet();
		}
		else {
			prorightComposite.addDisposeListener(this);
			prorightComposite.dispose();
			setMobileSet();
			prorightComposite.pack();
		}
	}
	
	/**
	 * Refresh (instead of rebuild) mobile set UI.
	 */
	public void refreshMobileSet()
	{
		// refresh workspace's title
		String fullName = overviewArea.getActiveMobileSet().getText();
		// The title is the prefix part of the overview label: with set name prefix P, "P 4 Garage"
		// gives "P 4".
		String prefix = findMobileSetNamePrefix(fullName);
		setWorkspaceTitle(prefix);
		// Removing the listener before adding it keeps it registered once, however often the pane
		// is refreshed.
		headerComposite.removePaintListener(this);
		headerComposite.addPaintListener(this);
		headerComposite.setFont(FontsHolder.HEADINGS_FONT);
		headerComposite.setBackground(ColorHolder.backgroundPageColor);
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerComposite.setLayoutData(gd);
		
		// set mobile set data
		MobileSet currentSet = mobileSets.get(overviewArea.getActiveMobileSetIndex());
		setName.setText(currentSet.getName());
		selectAllButton.setSelection(currentSet.isSelectedAll());
		for (Button active : activeButtons) {
			int setIndex = currentSet.getId();
			int elIndex = (Integer)active.getData("row");
			boolean isActive = isActive(setIndex, elIndex);
			active.setSelection(isActive);
			// With all three flags false, refreshActiveButtons only sets this row's own button, so
			// the loop copies the stored flags onto the rows without touching parents or
			// cross-references.
			refreshActiveButtons(setIndex, elIndex, isActive, false, false, false);
		}
	}
	
	/**
	 * Displays mobile set details: name, all elements states for current set.
	 */
	public void setMobileSet()
	{
		// Builds the set pane: a header with help button, title and editable name field, then a
		// select-all checkbox, then the scrolling element table. It reads the active set from
		// overviewArea, so a set must be selected there and mobileSets must hold it.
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

		GridData gd = new GridData(
			SWT.FILL, 	SWT.FILL,
			true, 		true);
		// The fixed 600 by 623 hint is the same one setGeneralSettings uses.
		gd.widthHint = 600;
		gd.heightHint =  623;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		prorightComposite.setLayoutData(gd);
		prorightComposite.setBackground(ColorHolder.backgroundPageColor);
		rightComposite.setBackground(ColorHolder.backgroundPageColor);
		
		// this is part for the header
		headerComposite = new Composite(prorightComposite, SWT.NONE);
		
		// Define the layout of the composite 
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
		headerComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		headerComposite.setLayoutData(gd);
		// The help button spans both header columns, so it sits alone on the first row, and the
		// heading and name field share the second row.
		helpButton = new Button(headerComposite, SWT.FLAT);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.horizontalSpan = 2;
		gd.heightHint = 16;
		gd.widthHint = 16;
		gd.horizontalIndent = 9;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
		helpButton.addSelectionListener(this);
		
		heading = new Label(headerComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		heading.setFont(FontsHolder.HEADINGS_FONT);
		gd = new GridData(SWT.LEFT, SWT.TOP, true, true);
		gd.heightHint = 25;
		gd.widthHint = 0;
		gd.horizontalIndent = 18;
		gd.verticalIndent = 0;
		heading.setLayoutData(gd);

		// The name field sits inside a one-pixel margin of this gray composite, and that margin
		// shows as a border around the field.
		Composite	nameComp = new Composite(headerComposite, SWT.NONE);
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
			gd = new GridData(SWT.LEFT, SWT.TOP, true, false);
			gd.widthHint = 325;
			gd.horizontalIndent = 200;
			nameComp.setLayoutData(gd);
			nameComp.setBackground(ColorHolder.lightGrayBorderColor);
			
		// This is part for set's name
		setName = new Text(nameComp, SWT.NONE);
		
		// If the overview has no active label, the name field stays empty and the title is left
		// unchanged.
		StyledText activeMobileSetLabel = overviewArea.getActiveMobileSet();
		if (activeMobileSetLabel != null)
		{
			String fullName = activeMobileSetLabel.getText();
			String name = findMobileSetName(fullName);
			String prefix = findMobileSetNamePrefix(fullName);
			
			setWorkspaceTitle(prefix);
			
			setName.setText(name);
	
		}
		
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.verticalIndent = 0;
		setName.setLayoutData(gd);
		setName.setBackground(ColorHolder.backgroundPageColor);
		setName.setFont(FontsHolder.HEADINGS_FONT);
		setName.setForeground(ColorHolder.headerProjectDialogColor);
		setName.addPaintListener(this);
		// Pressing Enter in the field fires widgetDefaultSelected and leaving it fires focusLost,
		// and both commit the typed name through udpateMobileSetName.
		setName.addSelectionListener(this);
		setName.addFocusListener(this);
		
		Composite line = new Composite(nameComp, SWT.NONE);
		// The line is kept out of the layout with exclude, given zero height and a fixed 385
		// width, and moved above its siblings in drawing order.
		line.setBounds(0, 0, 385, 0);
		gd = new GridData();
		gd.exclude = true;
		line.setLayoutData(gd);
		line.moveAbove(null);
		
		// Fake
		Label fake = new Label(headerComposite, SWT.NONE);
		// This zero-height label spans both columns, and its 595 width hint sets the header's
		// minimum width.
		gd = new GridData();
		gd.horizontalSpan = 2;
		gd.widthHint = 595;
		gd.heightHint = 0;
		fake.setLayoutData(gd);
		
		// select all button
		selectAllButton = new Button(prorightComposite, SWT.CHECK);
		selectAllButton.setText(Messages.getString("editors.mobile.selectAll"));
		selectAllButton.setBackground(ColorHolder.backgroundPageColor);
		gd = new GridData();
		gd.horizontalAlignment = GridData.END;
		gd.verticalIndent = 18;
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 95;
		selectAllButton.setLayoutData(gd);
		// The checkbox starts from the set's stored selectedAll flag, not from the element flags.
		selectAllButton.setSelection(mobileSets.get(overviewArea.getActiveMobileSetIndex()).isSelectedAll());
		selectAllButton.addSelectionListener(this);
				
		// This is the part for the table
		tableComposite = new Composite(prorightComposite, SWT.NONE);
		gl = new GridLayout(1, false);
		gl.marginBottom = 15;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tableComposite.setLayout(gl);

		gd = new GridData(
			SWT.FILL, 	SWT.FILL,
			true, 		true);
		gd.horizontalIndent = 18;
		gd.verticalIndent = 10;
		tableComposite.setLayoutData(gd);
		tableComposite.setBackground(ColorHolder.backgroundPageColor);

		setTable(tableComposite);
		
		// Resizes the dialog to the new pane's preferred size.
		shell.pack();
	}
	
	private void setTable(Composite parent)
	{
		// Rows are rebuilt from scratch, so the old buttons are dropped. Afterwards
		// activeButtons.get(i) must be the button of elements.get(i), because refreshActiveButtons
		// indexes it by element index.
		activeButtons.clear();
		
		Composite labels = new Composite(parent, SWT.NONE);
		// Thirteen columns hold the five header cells on one row. The rule below spans all 13
		// columns, so it wraps onto its own row beneath them.
		GridLayout gl = new GridLayout(13, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 30;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		labels.setLayout(gl);	

		GridData gd = new GridData(
			SWT.FILL, SWT.FILL,
			true, false);
		labels.setLayoutData(gd);
		labels.setBackground(ColorHolder.backgroundPageColor);

		/* Object Label */
		CLabel mon = new CLabel(labels, SWT.NONE);
		mon.setText(Messages.getString("editors.mobile.object"));
		GridData label1Data = new GridData();
		label1Data.heightHint = 16;
		label1Data.widthHint = 200;
		label1Data.verticalIndent = 2;
		mon.setLeftMargin(8);
		mon.setBottomMargin(5);
		mon.setLayoutData(label1Data);
		mon.setFont(FontsHolder.BASIC_GROUP_FONT);
		mon.setForeground(headerTableColor);
		mon.setBackground(ColorHolder.backgroundPageColor);

		Label separator = new Label(labels, SWT.SEPARATOR | SWT.VERTICAL);
		gd = new GridData(4, 4);
		gd.heightHint = 18;
		gd.widthHint = 1;
		separator.setLayoutData(gd);

		/* Path Label */
		CLabel startTime = new CLabel(labels, SWT.NONE);
		startTime.setText(Messages.getString("editors.mobile.path"));
		GridData label2Data = new GridData();
		label2Data.heightHint = 16;
		label2Data.widthHint = 272;
		label2Data.verticalIndent = 2;
		startTime.setLeftMargin(4);
		startTime.setBottomMargin(5);
		startTime.setLayoutData(label2Data);
		startTime.setFont(FontsHolder.BASIC_GROUP_FONT);
		startTime.setForeground(headerTableColor);
		startTime.setBackground(ColorHolder.backgroundPageColor);

		separator = new Label(labels, SWT.SEPARATOR | SWT.VERTICAL);
		separator.setLayoutData(gd);

		/* Active Label */
		CLabel active = new CLabel(labels, SWT.NONE);
		active.setText(Messages.getString("editors.mobile.active"));
		label2Data = new GridData();
		label2Data.heightHint = 16;
		label2Data.widthHint = 76;
		label2Data.verticalIndent = 2;
		active.setLeftMargin(5);
		active.setBottomMargin(5);
		active.setLayoutData(label2Data);
		active.setFont(FontsHolder.BASIC_GROUP_FONT);
		active.setForeground(headerTableColor);
		active.setBackground(ColorHolder.backgroundPageColor);

		Label line = new Label(labels, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData lineData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		lineData.horizontalSpan = 13;
		lineData.heightHint = 1;
		lineData.verticalIndent = 2;
		
		line.setLayoutData(lineData);
		
		// Drawing table
		ScrolledComposite tableScroll = new ScrolledComposite(parent, SWT.V_SCROLL);
		// The fixed 552 by 495 viewport matches each row's 552 width hint. The 20-pixel increment
		// set below is how far one arrow click scrolls.
		GridData tableScrollData = new GridData(552, 495);
		tableScrollData.horizontalSpan = 12;
		tableScrollData.verticalIndent = 0;
		tableScroll.setLayoutData(tableScrollData);
		tableScroll.setBackground(ColorHolder.backgroundPageColor);
				
		Composite elementsComposite = new Composite(tableScroll, SWT.NONE);
		GridLayout tableLayout = new GridLayout();									
		tableLayout.numColumns = 1;
		tableLayout.marginHeight = 0;
		tableLayout.marginWidth = 0;
		tableLayout.marginRight = 0;
		tableLayout.marginLeft = 0;
		tableLayout.marginTop = 0;
		tableLayout.marginBottom = 0;
		tableLayout.horizontalSpacing = 0;
		tableLayout.verticalSpacing = 0;
		elementsComposite.setLayout(tableLayout);
		tableScroll.setContent(elementsComposite);
		tableScroll.getVerticalBar().setIncrement(20);

		// fill in the table
		int row = 0;
		for (MobileElement element : elements) {
			// create a row
			createGroup(elementsComposite, element, row, (row % 2 != 0) ? line1Color : line2Color);
			row++;
		}
		// Flags are read by set id. Because the refresh call passes all flags false, it only sets
		// each row's own button.
		MobileSet currentSet = mobileSets.get(overviewArea.getActiveMobileSetIndex());
		for (Button activeButton : activeButtons) {
			int setIndex = currentSet.getId();
			int elIndex = (Integer)activeButton.getData("row");
			boolean isActive = isActive(setIndex, elIndex);
			activeButton.setSelection(isActive);
			refreshActiveButtons(setIndex, elIndex, isActive, false, false, false);
		}

		// The content is given its preferred size so the scrolled composite
		// has a size to scroll over.
		elementsComposite.setSize(elementsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}
	/**
	 * Creates one row in mobile set table.
	 */
	private void createGroup(Composite parent, MobileElement element, int row, Color color)
	{
		// Each row is a 32-pixel-high canvas with a 17-column grid, which keeps all its cells on
		// one line.
		Canvas group = new Canvas(parent, SWT.NONE);
		group.addFocusListener(this);
		
		GridLayout gl = new GridLayout(17, false); 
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
		groupData.heightHint = 32;
		groupData.widthHint = 552;
		group.setLayoutData(groupData);
		group.setBackground(color);

		/* Object name */
		Label object = new Label(group,SWT.NONE);
		GridData gd = new GridData();
		gd.heightHint = 20;
		gd.widthHint = 196;
		gd.horizontalIndent = 4;
		gd.verticalIndent = 6;
		object.setLayoutData(gd);
		object.setBackground(color);
		// Names are escaped because a Label treats & as a mnemonic marker.
		object.setText(escapeSpecialSymbols(element.getName()));

		/* Separator*/
		Label separator = new Label(group,SWT.NONE);
		
		separator = new Label(group, SWT.NONE);
		GridData sepgd = new GridData(GridData.FILL_VERTICAL);
		sepgd.heightHint = 32;
		sepgd.widthHint = 1;
		separator.setLayoutData(sepgd);
		separator.setBackground(ColorHolder.backgroundPageColor);

		/* Object path */
		Label path = new Label(group, SWT.NONE);
		gd = new GridData();
		gd.heightHint = 20;
		gd.widthHint = 268;
		gd.horizontalIndent = 4;
		gd.verticalIndent = 6;
		path.setLayoutData(gd);
		String pathText = element.getPath(" > ");
    	path.setText(escapeSpecialSymbols(pathText));
    	path.setToolTipText(pathText);
		path.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		path.setBackground(color);
		// The path is shown only for top-level elements. Nested rows keep the cell in the grid but
		// leave it invisible.
		path.setVisible(element.getParent() == null);

		/* Separator*/
		separator = new Label(group, SWT.NONE);
		separator.setLayoutData(sepgd);
		separator.setBackground(ColorHolder.backgroundPageColor);

		/* active */
		Button active = new Button(group, SWT.CHECK);
		activeButtons.add(active);
		gd = new GridData();
		gd.heightHint = 13;
		gd.widthHint = 78;
		gd.horizontalIndent = 13;
		gd.verticalIndent = 6;
		gd.horizontalAlignment = GridData.CENTER;
		active.setLayoutData(gd);
        active.setBackground(color);
        active.addSelectionListener(this);
        // widgetSelected reads this "row" value as the element index, so it must stay equal to
        // element.getIndex().
        active.setData("row", row);

        Control[] children = group.getChildren();
        // Every cell gets the editor as focus listener, but focusLost acts only when the widget is
        // setName.
        for (Control child : children) {
			child.addFocusListener(this);
        }
	}
	private String escapeSpecialSymbols(String text)
	{
		// Doubles each ampersand so a Label shows it literally: "Hall & Stairs" becomes "Hall &&
		// Stairs" and displays as the original. replaceAll takes a regex, but & has no special
		// meaning in either the pattern or the replacement.
		text = text.replaceAll("&", "&&");
		return text;
	}
	
	/**
	 * Return mobile app set count.
	 * @return mobile app set count.
	 */
	public int getMobileSetsCount()
	{
		return mobileSets.size();
	}
	
	public void addMobileSet(MobileSet set)
	{
		// add mobile set to list
		int size = mobileSets.size();
		// A new id is one more than the id of the last set in the list, or 1 when the list is
		// empty. For example, ids 1, 2, 3 give 4, but after deleting set 3 the next set gets 3
		// again. Ids stay unique while the last set holds the largest id.
		int lastId = 0;
		if (size > 0) {
			lastId = mobileSets.get(size-1).getId();
		}
		set.setId(lastId + 1);
		mobileSets.add(set);
		// add mobile set data to default/false
		List<Boolean> actives = new ArrayList<Boolean>(elements.size());
		for (int i = 0; i < elements.size(); i++) {
			actives.add(false);
		}
		active.put(set.getId(), actives);
	}
	
	public void deleteMobileSet(int index)
	{
		// index is a position in mobileSets. The id is read before removal so the set's flag list
		// can be dropped from active.
		MobileSet set = mobileSets.get(index);
		active.remove(set.getId());
		mobileSets.remove(index);
	}
	
	/**
	 * Return mobile set at index.
	 * @param index - mobile set index.
	 * @return mobile set at index.
	 */
	public MobileSet getMobileSet(int index)
	{
		return mobileSets.get(index);
	}
	
	/**
	 * Retrieves mobile set name from mobile set full name:
	 * "Mobile Set 1 Mobile Set Name" => "Mobile Set Name"
	 * 
	 * @param name - mobile set full name.
	 * @return mobile set name.
	 */
	public String findMobileSetName(String name)
	{
		// Cuts off the prefix, trims, then drops everything up to the first space, which ends the
		// set number. With prefix P, "P 3 Big Room" gives "3 Big Room" and then "Big Room", while
		// "P 3" with nothing after the number gives "". A string shorter than the prefix throws
		// StringIndexOutOfBoundsException.
		name = name.substring(MobileSet.MOBILE_SET_NAME_PREFIX.length()).trim();
		int intervalIndex = name.indexOf(' ');
		if (intervalIndex != -1) {
			name = name.substring(intervalIndex + 1);
		}
		else {
			name = "";
		}
		return name;
	}
	
	/**
	 * Retrieves the prefix (including the set number) from mobile set's name:
	 * "Mobile Set 1 Mobile Set Name" => "Mobile Set 1"
	 */
	protected String findMobileSetNamePrefix(String name)
	{
		// Searches from one past the prefix length, skipping the single space after the prefix,
		// for the space that ends the number. With prefix "P", "P 3 Big Room" is searched from
		// position 2, the space is found at 3, and the result is "P 3". With no later space, as in
		// "P 3", the result is "".
		int intervalIndex = name.indexOf(' ', MobileSet.MOBILE_SET_NAME_PREFIX.length() + 1);
		if (intervalIndex != -1) {
			name = name.substring(0, intervalIndex);
		}
		else {
			name = "";
		}
		return name;
	}
	
	public void controlMoved(ControlEvent e) {}
	/**
	 * Makes a page click scroll by the currently visible height or width of the scrolled
	 * composite.
	 */
	public void controlResized(ControlEvent e)
	{
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite)source;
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
		
	public void focusGained(FocusEvent e)
	{}
	public void focusLost(FocusEvent e)
	{
		// Leaving the name field commits its text.
		if (e.widget == setName) {
			udpateMobileSetName();
		}
	}
	private void udpateMobileSetName()
	{
		// Rebuilds the overview label as prefix, a space and the typed name, then stores the name
		// parsed back out of that label, so the set and the label agree.
		int selected = overviewArea.getActiveMobileSetIndex ();
			
		StyledText  setLabel = overviewArea.getActiveMobileSet();
		MobileSet set = mobileSets.elementAt(selected);
		String timerNameString = setLabel.getText ();
		
		String name = findMobileSetNamePrefix(timerNameString);
		// A label without custom text has no prefix by findMobileSetNamePrefix. For "P 2" the
		// trimmed full text is used instead, so typing "Hall" gives "P 2 Hall" and stores "Hall",
		// while typing nothing gives "P 2 " and stores "".
		if (name.isEmpty()) {
			name = timerNameString.trim();
		}
		name += " " + setName.getText ();
		setLabel.setText(name);
		set.setName(findMobileSetName(setLabel.getText()));
	}

	@Override
	public void atClose()
	{
		// On close the gathered operations are cancelled and the timestamp reverted. The null
		// check covers a dialog closed before insertIntoLibrary created the overview.
		super.atClose();
		
		if (overviewArea != null) {
			overviewArea.dispose();
		}
		
		DoManager.getInstance().cancelGatheredOperations(app);
		revertTimestamp(app);
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e)
	{
		// Pressing Enter in the name field commits it.
		if (e.getSource() == setName) {
			udpateMobileSetName();
		}
	}

	@Override
	public void widgetSelected(SelectionEvent e)
	{
		if (e.widget instanceof Button) {
			Button button = (Button) e.widget;
			if (button == helpButton) {
				HelpUtil.openHelp("modal_mobile");
			}
			// OK saves and executes the batch only when anyChanges reports edits, and otherwise
			// cancels it. The return keeps the later checks from touching disposed widgets.
			if (button == okButton) {
				if (anyChanges()) {
					saveData();
					DoManager.getInstance().executeGatheredOperations(app);
				}
				else {
					DoManager.getInstance().cancelGatheredOperations(app);
				}
				shell.dispose();
				return;
			}
			if (button == cancelButton) {
				// Cancel disposes the shell first, then drops the batch and reverts the timestamp.
				shell.dispose();
				DoManager.getInstance().cancelGatheredOperations(app);
				revertTimestamp(app);
				return;
			}
			// Apply keeps the dialog open: it saves, resets the temporary data, executes the batch
			// and immediately starts a new one, so later edits are gathered separately. Without
			// changes it does nothing here and falls through.
			if (button == applyButton && anyChanges()) {
				saveData();
				reloadTempData();
				DoManager.getInstance().executeGatheredOperations(app);
				DoManager.getInstance().startGatherOperations(app);
			}
			// update cell active data
			if (button.getData("row") != null) {
				// Checking a row marks it and recomputes its direct parent, which becomes checked.
				// Unchecking clears the row and all its descendants but leaves the parent as it
				// is. Both follow cross-references, and the flags are written before the buttons
				// are refreshed from them.
				int row = (Integer)button.getData("row");
				int set = mobileSets.get(overviewArea.getActiveMobileSetIndex()).getId();
				setActive(set, row, button.getSelection(), !button.getSelection(), button.getSelection(), true);
				// update all elements active button
				refreshActiveButtons(set, row, button.getSelection(), !button.getSelection(), button.getSelection(), true);
				// Select all is recomputed from every flag of the set after each row change.
				refreshSelectAllButton(set);
			}
			// if select all => select all parents
			if (button == selectAllButton) {
				int set = mobileSets.get(overviewArea.getActiveMobileSetIndex()).getId();
				// only need to trigger children when "select all"
				// parents refresh is auto calculated when setting children
				for (MobileElement el : elements) {
					// Passing each top-level element with children enabled reaches every element,
					// since each element either has no parent or descends through its parent chain
					// from one that has none.
					if (el.getParent() == null) {
						setActive(set, el.getIndex(), button.getSelection(), true, true, true);
						refreshActiveButtons(set, el.getIndex(), button.getSelection(), true, true, true);
					}
				}
				// The select-all state is stored on the set as the checkbox reports it, not
				// derived from the flags here.
				mobileSets.get(overviewArea.getActiveMobileSetIndex()).setSelectedAll(button.getSelection());
			}
		}
	}
	
	public boolean isActive(int setIndex, int elIndex)
	{
		// setIndex is a set id used as a key in active, and elIndex is an element index. An id
		// with no entry throws NullPointerException.
		return active.get(setIndex).get(elIndex);
	}
	/**
	 * - set element at setIndex and elIndex to be active or not depending on given param.
	 * - set children to be active or not depending on given param (recursively).
	 * - set the parent active if any of its children is active, otherwise not active (not recursively).
	 */
	public void setActive(int setIndex, int elIndex, boolean active, boolean triggerChildren, boolean triggerParent,
		boolean execCrRefs)
	{
		// set the current element
		this.active.get(setIndex).set(elIndex, active);
		
		// recursively execute for each child
		if (triggerChildren) {
			// Children are handled first with the same flags. When triggerParent is also on, each
			// child call recomputes this element from its children, and the result ends equal to
			// active.
			for (MobileElement child : elements.get(elIndex).getChildren()) {
				setActive(setIndex, child.getIndex(), active, triggerChildren, triggerParent, execCrRefs);
			}
		}
		// update the parent depending on its children
		if (triggerParent) {
			MobileElement parent = elements.get(elIndex).getParent();
			// An element without a parent returns here, so when triggerParent is on, its
			// cross-references are not visited.
			if (parent == null) {
				return;
			}
			
			// if no other parent child is active => set parent to not active as well
			boolean anyChecked = false;
			// The scan runs after this element's own flag is written, so that flag counts. Only
			// the direct parent is recomputed, and grandparents keep their flags.
			for (MobileElement child : parent.getChildren()) {
				if (isActive(setIndex, child.getIndex())) {
					anyChecked = true;
					break;
				}
			}
			this.active.get(setIndex).set(parent.getIndex(), anyChecked);
		}
		// handle cross-references
		if (execCrRefs) {
			MobileElement element = elements.get(elIndex);
			// Cross-references are followed one level only: the linked calls pass execCrRefs
			// false, so two elements linked to each other do not recurse endlessly.
			if (element.getData().isCrossReference()) {
				for (MobileElement crRef : element.getCrRefs()) {
					setActive(setIndex, crRef.getIndex(), active, triggerChildren, triggerParent, false);
				}
			}
		}
	}
	/**
	 * See {@link #setActive(int, int, boolean, boolean, boolean, boolean)} for explanation.
	 */
	public void refreshActiveButtons(int setIndex, int elIndex, boolean active, boolean refreshChildren, boolean refreshParent,
			boolean execCrRefs)
	{
		// recursively execute for each child
		if (refreshChildren) {
			// This method only reads the flags and never writes them, so it shows a change only
			// when called after setActive with matching arguments.
			for (MobileElement child : elements.get(elIndex).getChildren()) {
				refreshActiveButtons(setIndex, child.getIndex(), active, refreshChildren, refreshParent, execCrRefs);
			}
		}
		
		// set the current element button
		activeButtons.get(elIndex).setSelection(active);
		
		// set the parent active button depending on its children
		MobileElement parent = elements.get(elIndex).getParent();
		// Unlike setActive, this returns for a parentless element whatever the flags are, so its
		// cross-references are not refreshed here.
		if (parent == null) {
			return;
		}
		// if no other parent child is active => set parent to not active as well
		boolean anyChecked = false;
		// The parent's state is always computed from the flags, but it is applied only when
		// refreshParent is true.
		for (MobileElement child : parent.getChildren()) {
			if (isActive(setIndex, child.getIndex())) {
				anyChecked = true;
			}
		}
		if (refreshParent) {
			activeButtons.get(parent.getIndex()).setSelection(anyChecked);
		}
		// handle cross-references
		if (execCrRefs) {
			MobileElement element = elements.get(elIndex);
			if (element.getData().isCrossReference()) {
				for (MobileElement crRef : element.getCrRefs()) {
					refreshActiveButtons(setIndex, crRef.getIndex(), active, refreshChildren, refreshParent, false);
				}
			}
		}
	}
	
	private void refreshSelectAllButton(int setIndex)
	{
		// Select all is on only if every flag of the set is true, parents included, and a set with
		// no elements counts as all selected. The result is also stored on the active set in
		// mobileSets.
		boolean activeSelectAll = true;
		List<Boolean> actives = active.get(setIndex);
		for (Boolean active : actives) {
			if (active == false) {// if any element(includes parents) is not active => not select all.
				activeSelectAll = false;
				break;
			}
		}
		// update all elements active button
		selectAllButton.setSelection(activeSelectAll);
		mobileSets.get(overviewArea.getActiveMobileSetIndex()).setSelectedAll(activeSelectAll);
	}
	
	/**
	 * Sets UI to display general mobile app settings.
	 */
	private void setGeneralSettings()
	{
		// Builds the general settings pane with the same size and header layout as the set pane,
		// minus the name field and table. Its body is filled with property tabs taken from the
		// application's dialog subgroups.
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

		GridData gd = new GridData(
			SWT.FILL, 	SWT.FILL,
			true, 		true);
		gd.widthHint = 600;
		gd.heightHint =  623;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		prorightComposite.setLayoutData(gd);
		prorightComposite.setBackground(ColorHolder.backgroundPageColor);
		
		// this is part for the header
		headerComposite = new Composite(prorightComposite, SWT.NONE);
		
		// Define the layout of the composite 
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
		gd.horizontalIndent = 9;
		helpButton.setLayoutData(gd);
		helpButton.setImage(helpImage);
		helpButton.addSelectionListener(this);
		
		heading = new Label(headerComposite, SWT.NONE);
		heading.setForeground(ColorHolder.headerProjectDialogColor);
		heading.setFont(FontsHolder.HEADINGS_FONT);
		gd = new GridData(SWT.LEFT, SWT.TOP, true, true);
		gd.heightHint = 25;
		gd.widthHint = 0;
		gd.horizontalIndent = 18;
		gd.verticalIndent = 0;
		heading.setLayoutData(gd);
		
		// Fake
		Label fake = new Label(headerComposite, SWT.NONE);
		// With no span, this zero-height label sits beside the heading, and its 577 width hint
		// sets the header's minimum width.
		gd = new GridData();
		gd.widthHint = 577;
		gd.heightHint = 0;
		fake.setLayoutData(gd);

		/* Composite where are displayed the detail */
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

		// A new properties manager, bound to app, is created on each visit and replaces the
		// previous one in propMngr. It then builds its tab pane into tableComposite.
		propMngr = new PropertiesControlsManager(shell, app.getPropertyDescriptors().getDialogSubGroups(), app, ColorHolder.emptyColor);
		propMngr.createTabPane(tableComposite);

		// Resizes the dialog to fit the newly built pane.
		shell.pack();
	}
	
}
