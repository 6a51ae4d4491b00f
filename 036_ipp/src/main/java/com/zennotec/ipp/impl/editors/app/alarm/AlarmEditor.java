/*
 * Builds and runs a modal dialog that edits an alarm application's inputs. The library side holds
 * overview and actions panels. The workspace switches between three pages, each built on first
 * use: an assignments table of up to 30 rows, the general settings, and the object trees. A
 * parameter area above the table is bound to the marked row, whose index lastMarked is shared by
 * markGroup, the selection, focus and mouse listeners and the Delete key filter. The constructor
 * hides the eight circuit data points and starts gathering undo operations; Apply and OK store the
 * rows through an UpdateOperation, OK then commits and closes, and atClose cancels what is still
 * gathered.
 */
package com.zennotec.ipp.impl.editors.app.alarm;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.library.core.LibraryView;
import com.zennotec.ipp.library.util.IPExpandBar;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;
import com.zennotec.ipp.widgets.custom.CLabel;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Besides the focus, control and mouse listeners, the Listener role serves as a display-wide
 * KeyDown filter in handleEvent; widgetSelected handles the buttons and combos, so the base dialog
 * must supply the selection listener type that addSelectionListener(this) needs.
 */
public class AlarmEditor extends DefaultEditorDialog implements
		FocusListener, ControlListener, MouseListener, Listener {

	public static String OVERVIEW_TITLE = Messages
			.getString("editors.OverviewTitle"); //$NON-NLS-1$

	public static String ACTIONS_TITLE = Messages
			.getString("editors.ActionsTitle"); //$NON-NLS-1$

	/**
	 * The two alternating row backgrounds are created on the dialog's display and disposed in
	 * atClose; addElement uses backgroundOne when the current row count is odd and backgroundTwo
	 * when it is even.
	 */
	private Color backgroundOne = new Color(display, 175, 207, 251);

	private Color backgroundTwo = new Color(display, 218, 233, 254);

	private AlarmApplication appl;

	private Composite table;

	private ScrolledComposite tableScroll;

	private PropertiesControlsManager propMngr;

	private CPResourceManager manager;

	private OverviewComposite overviewComposite;

	private Composite disposalParent;

	private Composite disposalComposite;

	private Composite disposalComposite2;

	private Composite disposalComposite3;

	private Combo monitorCombo, typeCombo;

	private Text descrText, onText, failText, msg1Text, msg2Text;

	private String defaultText;

	/**
	 * Index of the marked row; the same index addresses appl.getElements(), table.getChildren()
	 * and groups. It stays -1 until markGroup runs, and focusLost, mouseDown and handleEvent check
	 * for -1 before they use it.
	 */
	private int lastMarked = -1;

	/**
	 * Row composites registered through addGroup, in the same order as the table children and the
	 * application elements; delete removes the same index from all three so the lists stay
	 * aligned.
	 */
	private Vector groups = new Vector();

	private Color tabContentsBackground;

	private Composite objects;

	private ScrolledComposite scrolledObjects;

	private Composite objectsContent;

	private Composite treeComposite2;

	private ActionsViewComposite actionsComposite = null;

	/**
	 * Created empty in insertIntoLibrary; Apply and OK clear it and replace it with a new empty
	 * table before the data is stored.
	 */
	private Hashtable<Integer, Vector<GroupAddress>> applyTable = null;

	/**
	 * The two monitoring labels shown in monitorCombo, filled in the constructor from the allowed
	 * values of IN_MON_CYC; which label sits in slot 0 decides how loadChannels turns a stored
	 * boolean into a combo index.
	 */
	private String[] monitorValues = new String[2];

	/**
	 * Circuit index from 0 to 7 for each configured input, filled by loadCircuitsInfo; it stays
	 * null when the configuration has no mapping node or no inputs, and then every input is placed
	 * in circuit 0.
	 */
	private int[] circuits = null;

	/**
	 * Circuits that currently hold at least one input, set by loadChannels and changed through
	 * setVisibleCircuits; visibleToShow is the snapshot that updateVisibles copies from this array
	 * and setVisibility writes into the data point properties.
	 */
	private boolean[] visibleCircuits = new boolean[8];

	private boolean[] visibleToShow = new boolean[8];

	/**
	 * Fallbacks used when an input's config node lacks a property: type entry 0 and monitoring
	 * index 0, both read back as Integer in loadChannels.
	 */
	public static Hashtable DEFAULT_VALUES = new Hashtable();
	static {
		DEFAULT_VALUES.put("IN_TYPE", new Integer(0)); //$NON-NLS-1$
		DEFAULT_VALUES.put("IN_MON_CYC", new Integer(0)); //$NON-NLS-1$
	}

	/**
	 * Creates Alarm CU Editor object
	 * 
	 * @param parent
	 *            parent shell
	 * @param appl
	 *            alarm application to edit
	 */
	public AlarmEditor(Shell parent, AlarmApplication appl) {
		// The base dialog is set up first, because setWithParamArea must be set before the areas
		// are built and the field initialisers already used display.
		super(parent);
		setTitleBarName(Messages.getString("editors.alarm.titleBarName")); //$NON-NLS-1$
		setWorkspaceTitle(Messages.getString("editors.alarm.contacts")); //$NON-NLS-1$
		/*
		 * Sets indicator to put Parameter Area together with Header Composite
		 * as one common composite
		 */
		setWithParamArea(true);
		this.appl = appl;
		/* Create common properties control manager */
		propMngr = new PropertiesControlsManager(shell, appl
				.getPropertyDescriptors().getDialogSubGroups(), appl,
				ColorHolder.emptyColor);

		/* Get resource manager */

		IGenericContainer container = appl.getParent();
		// Climbs the container chain to the nearest IPanel; if no ancestor is a panel, container
		// ends as null and the resource manager is requested with a null panel.
		while (container != null && !(container instanceof IPanel))
			container = container.getParent();
		IPanel panel = (IPanel) container;
		// The resource manager is per panel and serves the localized default text and the
		// per-input description and message texts that loadChannels reads.
		manager = CPResourceManager.getInstance(panel);

		/* Get localized strings for the templates of the channels descriptions */
		defaultText = manager.get(appl, "Default"); //$NON-NLS-1$

		/* Start gathering mode for undo-redo operations */
		DoManager.getInstance().startGatherOperations(appl);

		/* Setup monitoring combo values */
		PropertyDescriptor pd = appl.getPropertyDescriptors().findGroup(
				"CP-ALCU.editor.properties").getProperty( //$NON-NLS-1$
				"CP-ALCU.IN_MON_CYC"); //$NON-NLS-1$
		// The allowed IN_MON_CYC values are copied in order into the two-slot monitorValues array;
		// the same counter i is then reused for the circuit loop below.
		int i = 0;
		List<Object> values = pd.getAllowedValues(appl);
		for (Iterator iter = values.iterator(); iter.hasNext();)
			monitorValues[i++] = (String)iter.next();

		/* Clean visibility for all DPs */
		for (i = 0; i < 8; i++) {
			// Circuit i is tied to the property DP(75 + i).visible, so circuit 0 is DP75 and
			// circuit 7 is DP82; all eight start hidden and not in use, and loadChannels marks the
			// ones that hold inputs.
			appl.setIppProperty("CP-ALCU.DATA_POINTS.DP" + (75 + i) //$NON-NLS-1$
					+ ".visible", "false"); //$NON-NLS-1$ //$NON-NLS-2$
			visibleCircuits[i] = false;
			// Runs on each pass, so once the loop ends visibleToShow is all false, like
			// visibleCircuits.
			updateVisibles();
		}
	}

	/**
	 * Creates Overview Composite and inserts it into library area
	 * 
	 * @param parent
	 *            parent composite
	 */
	public void insertIntoLibrary(Composite parent) {
		/* Create overview widget */
		IPExpandBar bar = new IPExpandBar(parent, SWT.VERTICAL);
		// Both sections of the expand bar are built the same way: a header is created, its control
		// composite is filled, and addTitleControl registers the content under the same title.
		bar.createHeaderComposite(OVERVIEW_TITLE, true);
		bar.setLayoutData(new GridData(GridData.FILL_BOTH));
		bar.getControlComposite().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		// The overview panel receives this editor; selectLabel later compares a title with the
		// texts of its contacts, general settings and objects buttons.
		overviewComposite = new OverviewComposite(bar.getControlComposite(),
				this);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		overviewComposite.getControl().setLayoutData(gridData);
		// The grid data set just above has zero indents so the overview fills its section edge to
		// edge; the actions section repeats this.
		bar.addTitleControl(OVERVIEW_TITLE, overviewComposite.getControl());
		/* Create actions widget */
		bar.createHeaderComposite(ACTIONS_TITLE, true);
		bar.setLayoutData(new GridData(GridData.FILL_BOTH));
		bar.getControlComposite().setLayoutData(
				new GridData(GridData.FILL_BOTH));
		actionsComposite = new ActionsViewComposite(false,
				bar.getControlComposite());
		gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalIndent = 0;
		gridData.verticalIndent = 0;
		actionsComposite.getControl().setLayoutData(gridData);
		bar.addTitleControl(ACTIONS_TITLE, actionsComposite.getControl());
		// The actions view is given two group address models from the library view, one for the
		// flag false and one for true.
		actionsComposite.setGAModel(LibraryView.getGAModel(false), false);
		actionsComposite.setGAModel(LibraryView.getGAModel(true), true);
		/* Table of assignments to apply */
		applyTable = new Hashtable<Integer, Vector<GroupAddress>>();
	}

	/**
	 * Creates Composite for switches and assigned objects and inserts it into
	 * workspace area
	 * 
	 * @param parent
	 *            parent composite
	 */
	public void insertIntoWorkspace(Composite parent) {
		// Every workspace page is created under this parent, so it must be set before
		// loadAssignments, setGeneralSettings or setObjects run; overviewComposite is used next,
		// so insertIntoLibrary must already have run.
		disposalParent = parent;
		// Marks the contacts button as the previous selection, matching the assignments page that
		// is loaded as the first page.
		overviewComposite
				.setPrevSelected(overviewComposite.getContacts().getText());
		/* Load page for assignments */
		loadAssignments();
	}

	/**
	 * This is called when the contacts button is pressed on the overview
	 */
	public void loadAssignments() {
		// Shows the assignments page: the parameter area is shown and the settings and objects
		// pages are hidden. Setting GridData.exclude together with visibility makes GridLayout
		// skip a hidden page and give its space to the visible one; the other page switches use
		// the same steps.
		setWorkspaceTitle(Messages.getString("editors.fault.sensors")); //$NON-NLS-1$
		if (parameterArea != null) {
			GridData paramGD = (GridData) parameterArea.getLayoutData();
			paramGD.exclude = false;
			parameterArea.setLayoutData(paramGD);
			parameterArea.setVisible(true);
			parameterArea.getParent().layout(true);
		}
		this.headerComposite.redraw();
		this.headerComposite.update();
		// The settings and objects pages are null until first opened, so each hide step is
		// guarded.
		if (disposalComposite != null) {
			GridData paramGD = (GridData) disposalComposite.getLayoutData();
			paramGD.exclude = true;
			disposalComposite.setLayoutData(paramGD);
			disposalComposite.setVisible(false);
			disposalComposite.getParent().layout(true);
		}
		if (disposalComposite3 != null) {
			GridData paramGD = (GridData) disposalComposite3.getLayoutData();
			paramGD.exclude = true;
			disposalComposite3.setLayoutData(paramGD);
			disposalComposite3.setVisible(false);
			disposalComposite3.getParent().layout(true);
		}
		/* Do load assignments */
		if (disposalComposite2 == null) {
			/*
			 * Composite for assignments
			 */
			disposalComposite2 = new Composite(disposalParent,
					SWT.NONE);
			// The assignments page is built only on the first call; later calls go to the else
			// branch and only show it again, so rows and edits made earlier stay in place.
			GridLayout gl = new GridLayout(1, false);
			gl.marginBottom = 1;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 0;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			disposalComposite2.setLayout(gl);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			disposalComposite2.setLayoutData(gd);
			disposalComposite2.setBackground(ColorHolder.backgroundPageColor);
			/*
			 * Create labels
			 */
			Composite labels = new Composite(disposalComposite2,
					SWT.NONE);
			// Twelve columns: contacts label, separator, enable label and separator take four
			// columns and span two rows; the circuit label spans the other eight in the first row,
			// and the eight number labels fill them in the second row.
			gl = new GridLayout(12, false);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 30;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			labels.setLayout(gl);
			gd = new GridData(SWT.FILL, SWT.FILL, true, false);
			labels.setLayoutData(gd);
			labels.setBackground(ColorHolder.backgroundPageColor);
			GridData sepData = new GridData();
			sepData.horizontalIndent = 0;
			sepData.heightHint = 19;
			sepData.widthHint = 1;
			sepData.verticalSpan = 2;
			sepData.verticalAlignment = GridData.FILL;
			Label contactsLabel = new Label(labels, SWT.NONE);
			contactsLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
			contactsLabel.setText(Messages.getString("editors.alarm.contacts")); //$NON-NLS-1$
			contactsLabel.setBackground(ColorHolder.backgroundPageColor);
			contactsLabel.setForeground(headerTableColor);
			GridData contactsData = new GridData();
			contactsData.widthHint = 162;
			contactsData.heightHint = 19;
			contactsData.verticalAlignment = GridData.BEGINNING;
			contactsData.verticalSpan = 2;
			contactsData.horizontalIndent = 5;
			contactsLabel.setLayoutData(contactsData);
			Label sep = new Label(labels, SWT.VERTICAL | SWT.SEPARATOR);
			sep.setLayoutData(sepData);
			Label GAEnable = new Label(labels, SWT.NONE);
			GAEnable.setFont(FontsHolder.BASIC_GROUP_FONT);
			GAEnable.setText(Messages.getString("editors.alarm.GAEnableLabel")); //$NON-NLS-1$
			GAEnable.setBackground(ColorHolder.backgroundPageColor);
			GAEnable.setForeground(headerTableColor);
			// The enable label uses the same GridData object as the contacts label, so both get
			// the 162 pixel width and the two-row span.
			GAEnable.setLayoutData(contactsData);
			sep = new Label(labels, SWT.VERTICAL | SWT.SEPARATOR);
			sep.setLayoutData(sepData);
			Label circle = new Label(labels, SWT.NONE);
			circle.setFont(FontsHolder.BASIC_GROUP_FONT);
			circle.setText(Messages.getString("editors.alarm.circle")); //$NON-NLS-1$
			circle.setBackground(ColorHolder.backgroundPageColor);
			circle.setForeground(headerTableColor);
			GridData l4Data = new GridData();
			l4Data.heightHint = 19;
			l4Data.horizontalIndent = 5;
			l4Data.horizontalSpan = 8;
			circle.setLayoutData(l4Data);
			GridData numLabelData = null;
			Label numLabel = null;
			// Column headers 1 to 8, one per circuit; the 22 pixel width keeps each number above
			// its circuit column in the rows.
			for (int i = 0; i < 8; i++) {
				numLabel = new Label(labels, SWT.NONE);
				numLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
				numLabel.setText("" + (i + 1)); //$NON-NLS-1$
				numLabel.setBackground(ColorHolder.backgroundPageColor);
				numLabel.setForeground(headerTableColor);
				numLabelData = new GridData();
				numLabelData.heightHint = 19;
				numLabelData.verticalIndent = 2;
				numLabelData.horizontalIndent = 5;
				numLabelData.widthHint = 22;
				numLabel.setLayoutData(numLabelData);
			}
			/*
			 * Create separator
			 */
			Label line = new Label(labels, SWT.SEPARATOR | SWT.HORIZONTAL);
			GridData lineData = new GridData(SWT.FILL, SWT.CENTER, true,
					false);
			lineData.horizontalSpan = 12;
			lineData.verticalIndent = 1;
			line.setLayoutData(lineData);
			/*
			 * create tableScroll
			 */
			tableScroll = new ScrolledComposite(disposalComposite2, SWT.V_SCROLL);
			gl = new GridLayout(1, true);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 30;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			tableScroll.setLayout(gl);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			tableScroll.setLayoutData(gd);
			tableScroll.setExpandVertical(true);
			tableScroll.setExpandHorizontal(true);
			tableScroll.setBackground(ColorHolder.backgroundPageColor);
			/*
			 * Create table
			 */
			table = new Composite(tableScroll, SWT.NONE);
			tableScroll.setContent(table);
			table.setBackground(ColorHolder.backgroundPageColor);
			gl = new GridLayout(1, true);
			gl.marginBottom = 0;
			gl.marginHeight = 0;
			gl.marginTop = 5;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 13;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			table.setLayout(gl);
			GridData rightData = new GridData(SWT.FILL, SWT.FILL, true, true);
			table.setLayoutData(rightData);
			table.setBackground(ColorHolder.backgroundPageColor);
			/* Create elements for loaded alarm inputs */
			loadChannels();
			/* If necessary add one empty alarm element into table */
			if (groups.size() < 30) {
			    // With fewer than 30 rows loaded, one empty row built from a null channel is added
			    // so there is a place to enter a new contact; 30 is the same row limit that
			    // loadChannels and delete use.
			    addElement(null);
			}
			/* Scroll to top of table */
			tableScroll.getVerticalBar().setSelection(
					tableScroll.getVerticalBar().getMinimum());
			/* Add constraints for scrolling and redraw table */
			tableScroll.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			tableScroll.layout(true, true);
			table.layout(true);
			// Snapshots the circuits that loadChannels marked as in use, so Apply, OK and atClose
			// write them out.
			updateVisibles();
			// The filter sees every KeyDown on the display, not only in this dialog, which is why
			// handleEvent checks focus and the marked row; atClose removes it.
			display.addFilter(SWT.KeyDown, this);
		} else {
			GridData paramGD = (GridData) disposalComposite2.getLayoutData();
			paramGD.exclude = false;
			disposalComposite2.setLayoutData(paramGD);
			disposalComposite2.setVisible(true);
			disposalComposite2.getParent().layout(true);
		}
	}

	/**
	 * This is called when the page with assignments is first loaded. Loads
	 * channels from configuration and makes each one as current field.
	 */
	public void loadChannels() {
		// The application and the AlarmElement state are cleared before the rows are rebuilt from
		// the configuration, and the localized default text is handed to AlarmElement before any
		// row is created.
		appl.clear();
		AlarmElement.clear();
		AlarmElement.setDefault(defaultText);

		int inputsCount = appl.getInputCount();
		loadCircuitsInfo(inputsCount);

		List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();
		// Data points 15 through 74 that are visible now get the visible condition "false", so
		// each of them is hidden.
		for (int i = 15; i < 75; i++) {
		    if (dps.get(i).isVisible(appl))
		        dps.get(i).setVisibleCondition("false"); //$NON-NLS-1$
		}

		// k walks the 30 address slots, and i counts config inputs used so far; k advances on
		// every pass, i only when a row is added. For example, with two inputs where slot 0 has no
		// address, slot 1 becomes input 0, slot 2 becomes input 1, and the loop stops with i at 2.
		for (int i = 0, k = 0; i < inputsCount && k < 30; k++) {
			// Slot k reads data points 15 + 2k and 16 + 2k, so slot 0 uses 15 and 16 and slot 29
			// uses 73 and 74; only the first address of each is used.
			List<GroupAddress> addresses = dps.get(15 + 2 * k).getAddresses(appl);
			GroupAddress contact = null;
			if (addresses != null && addresses.size() > 0)
				contact = addresses.get(0);

			addresses = dps.get(16 + 2 * k).getAddresses(appl);
			GroupAddress contact2 = null;
			if (addresses != null && addresses.size() > 0)
				contact2 = addresses.get(0);

			ConfigNode inputNode = appl.getNode().getChild(
					AlarmApplication.INPUT + i);
			// A row needs both a config node for input i and a first address; the second address
			// is optional and may stay null. A slot without a first address is skipped and does
			// not use up an input.
			if (inputNode != null && contact != null) {
				/* Add entry for each present alarm input. */
				Channel info = new Channel();
				info.setGA1(contact);
				info.setGA2(contact2);
				info.setCircle1(false);
				info.setCircle2(false);
				info.setCircle3(false);
				info.setCircle4(false);
				info.setCircle5(false);
				info.setCircle6(false);
				info.setCircle7(false);
				info.setCircle8(false);
				/* Monitoring */
				int monitoringIndex = -1;
				// A missing IN_MON_CYC gives the default index 0. Otherwise the stored boolean
				// maps by the label order: if slot 0 equals the localized allowed2 string, true
				// gives 0 and false gives 1; with the other order, true gives 1 and false gives 0.
				if (inputNode.getProperty("IN_MON_CYC") == null) //$NON-NLS-1$
					monitoringIndex = ((Integer) AlarmEditor.DEFAULT_VALUES
							.get("IN_MON_CYC")).intValue(); //$NON-NLS-1$
				else {
					boolean value = ((Boolean) inputNode
							.getProperty("IN_MON_CYC")) //$NON-NLS-1$
							.booleanValue();
					if (monitorValues[0].equals(MetaDataManager
							.getLocalizedString("CP-ALCU.IN_MON_CYC.allowed2"))) { //$NON-NLS-1$
					    monitoringIndex = value ? 0 : 1;
					} else {
					    monitoringIndex = !value ? 0 : 1;
					}
				}
				// The index chosen here is the one markGroup later selects in monitorCombo.
				info.setMonitoring(monitoringIndex);
				/* Circuit */
				int circleNumber = circuits != null ? circuits[i] : 0;
				info.setValue(circleNumber, true);
				visibleCircuits[circleNumber] = true;
				/* Type */
				if (inputNode.getProperty("IN_TYPE") != null) //$NON-NLS-1$
					info.setTypeEntry(((Byte) inputNode
							.getProperty("IN_TYPE")) //$NON-NLS-1$
							.byteValue() - 1);
				else
					info.setTypeEntry(((Integer) AlarmEditor.DEFAULT_VALUES
							.get("IN_TYPE")).intValue()); //$NON-NLS-1$
				/* Description */
				info.setDescr(manager.get(appl, AlarmApplication.INPUT + i
						+ AlarmApplication.IN_DSC));
				/* On */
				info.setOn(manager.get(appl, AlarmApplication.INPUT + i
						+ AlarmApplication.IN_TXT_ON));
				/* Failure */
				info.setFailure(manager.get(appl, AlarmApplication.INPUT + i
						+ AlarmApplication.IN_TXT_FAIL));
				/* At Releasing */
				info.setAtReleasing(manager.get(appl, AlarmApplication.INPUT + i
						+ AlarmApplication.IN_TXT_RELEASE));
				/* At Failure */
				info.setAtFailure(manager.get(appl, AlarmApplication.INPUT + i
						+ AlarmApplication.IN_TXT_FAILURE));
				// The row is created only after every field of the channel is set, so it shows the
				// loaded values.
				addElement(info);
				// Advances to the next config input only after a row was added.
				i++;
			}
		}
	}

	/**
	 * Reads the circuit mapping of the configuration. Decides which circle
	 * contains input and stores this.
	 * 
	 * @param numberInputs
	 *            number of inputs
	 */
	private void loadCircuitsInfo(int numberInputs) {
		// Without a mapping node, or with zero inputs, circuits stays null and loadChannels puts
		// every input in circuit 0.
		ConfigNode mappingNode = appl.getNode().getChild(
				AlarmApplication.MAPPING);
		if (mappingNode == null || numberInputs == 0)
			return;
		circuits = new int[numberInputs];
		// Reads CIRCUIT1 through CIRCUIT8, each a comma-separated list of input indices; each
		// input listed under CIRCUITn gets circuit n - 1. For example, CIRCUIT3 = "0,4" sets
		// circuits[0] and circuits[4] to 2.
		for (int i = 1; i <= 8; i++) {
			String inputsSequence = (String) mappingNode
					.getProperty(AlarmApplication.CIRCUIT + i);
			StringTokenizer st = new StringTokenizer(inputsSequence, ","); //$NON-NLS-1$
			while (st.hasMoreTokens()) {
				String input = st.nextToken();
				// Each token must parse as an integer from 0 to numberInputs - 1. An input listed
				// under several circuits keeps the last one read, and an unlisted input keeps 0.
				circuits[new Integer(input).intValue()] = i - 1;
			}
		}
	}

	/**
	 * Adds new field into table
	 * 
	 * @param info
	 *            Channel to store data of the field
	 */
	public void addElement(Channel info) {
		// Both the color and the label come from the row count before the new row is built: with 3
		// rows present, the new row gets backgroundOne and the presence label followed by 4.
		new AlarmElement(this, table,
				(getContactsCount() % 2) != 0 ? backgroundOne : backgroundTwo,
				Messages.getString("editors.alarm.presence") + " " + (getContactsCount() + 1), null, info); //$NON-NLS-1$ //$NON-NLS-2$
		// The scroll range is recomputed and the view moved to the bottom so the new row is
		// visible.
		tableScroll.setMinSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		tableScroll.getVerticalBar().setSelection(
				tableScroll.getVerticalBar().getMaximum());
		tableScroll.layout(true, true);
		table.layout(true);
	}

	/**
	 * Creates and inserts composite for alarm members into parameter area
	 * 
	 * @param parent
	 *            parent composite
	 */
	public void insertIntoParameterArea(Composite parent) {
		// Four columns: the type label with a three-column strip holding the type and monitoring
		// controls, then the description across three columns, then the on and fail pairs, then
		// the two message pairs.
		Composite parameterArea = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(4, false);
		gl.marginBottom = 6;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 14;
		gl.verticalSpacing = 5;
		gl.horizontalSpacing = 0;
		parameterArea.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalAlignment = GridData.FILL;
		parameterArea.setLayoutData(gd);
		parameterArea.setBackground(ColorHolder.parametersBackgroundColor);

		/* Add Type entry */
		CLabel typeLabel = new CLabel(parameterArea, SWT.NONE);
		typeLabel.setText(Messages.getString("editors.alarm.TypeLabel")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 10;
		typeLabel.setLayoutData(gd);
		typeLabel.setBottomMargin(7);
		typeLabel.setBackground(ColorHolder.parametersBackgroundColor);
		typeLabel.setFont(FontsHolder.BOLD_8_FONT);

		Composite topComposite = new Composite(parameterArea,
				SWT.NONE);
		gl = new GridLayout(4, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		topComposite.setLayout(gl);
		gd = new GridData();
		gd.horizontalSpan = 3;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		topComposite.setLayoutData(gd);
		topComposite.setBackground(ColorHolder.parametersBackgroundColor);

		// Every control here starts disabled with the first item or the default text; markGroup
		// fills them and enables them only for a row that has a sensor address.
		typeCombo = new Combo(topComposite, SWT.READ_ONLY);
		PropertyDescriptor pd = appl.getPropertyDescriptors().findGroup(
				"CP-ALCU.editor.properties").getProperty( //$NON-NLS-1$
				"CP-ALCU.IN_TYPE"); //$NON-NLS-1$
		// Items follow the order of IN_TYPE's allowed values, so a combo index equals the
		// zero-based type entry that loadChannels derived.
		String[] comboValues = new String[pd.getAllowedValues().size()];
		for (int i = 0; i < comboValues.length; i++)
			comboValues[i] = (String) pd.getAllowedValues().get(i);
		typeCombo.setItems(comboValues);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalIndent = 6;
		typeCombo.setLayoutData(gd);
		// Selecting a type writes it straight into the marked channel in widgetSelected.
		typeCombo.addSelectionListener(this);
		typeCombo.setEnabled(false);
		typeCombo.select(0);

		/* Add monitoring entry */
		CLabel monitorLabel = new CLabel(topComposite, SWT.NONE);
		monitorLabel.setText(Messages.getString("editors.alarm.monitorLabel")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalIndent = 6;
		gd.heightHint = 21;
		monitorLabel.setLayoutData(gd);
		monitorLabel.setBottomMargin(7);
		monitorLabel.setBackground(ColorHolder.parametersBackgroundColor);
		monitorLabel.setFont(FontsHolder.BOLD_8_FONT);

		monitorCombo = new Combo(topComposite, SWT.READ_ONLY);
		// Shares the array filled in the constructor, so item order matches the boolean mapping
		// used in loadChannels.
		monitorCombo.setItems(monitorValues);
		gd = new GridData();
		gd.horizontalIndent = 6;
		monitorCombo.setLayoutData(gd);
		monitorCombo.addSelectionListener(this);
		monitorCombo.setEnabled(false);
		monitorCombo.select(0);

		/* Add description entry */
		CLabel descrLabel = new CLabel(parameterArea, SWT.NONE);
		descrLabel.setText(Messages.getString("editors.alarm.descriptionLabel")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 10;
		gd.heightHint = 21;
		descrLabel.setLayoutData(gd);
		descrLabel.setBottomMargin(7);
		descrLabel.setBackground(ColorHolder.parametersBackgroundColor);
		descrLabel.setFont(FontsHolder.BOLD_8_FONT);

		descrText = new Text(parameterArea, SWT.SINGLE | SWT.BORDER);
		// The text fields start with the localized default text until a row is marked; saveText
		// writes their contents back to the marked channel.
		descrText.setText(defaultText);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalSpan = 3;
		gd.horizontalIndent = 6;
		gd.horizontalAlignment = SWT.FILL;
		descrText.setLayoutData(gd);
		descrText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		descrText.setEnabled(false);

		/* Add on entry */
		CLabel onLabel = new CLabel(parameterArea, SWT.NONE);
		onLabel.setText(Messages.getString("editors.alarm.onLabel")); //$NON-NLS-1$
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 10;
		gd.heightHint = 21;
		onLabel.setLayoutData(gd);
		onLabel.setBottomMargin(7);
		onLabel.setBackground(ColorHolder.parametersBackgroundColor);
		onLabel.setFont(FontsHolder.BOLD_8_FONT);

		onText = new Text(parameterArea, SWT.SINGLE | SWT.BORDER);
		onText.setText(defaultText);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 6;
		gd.horizontalAlignment = SWT.FILL;
		onText.setLayoutData(gd);
		onText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		onText.setEnabled(false);

		/* Add fail entry */
		CLabel failLabel = new CLabel(parameterArea, SWT.NONE);
		failLabel.setText(Messages.getString("editors.alarm.failLabel")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalIndent = 10;
		gd.heightHint = 21;
		failLabel.setLayoutData(gd);
		failLabel.setBottomMargin(7);
		failLabel.setBackground(ColorHolder.parametersBackgroundColor);
		failLabel.setFont(FontsHolder.BOLD_8_FONT);

		failText = new Text(parameterArea, SWT.SINGLE | SWT.BORDER);
		failText.setText(defaultText);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 6;
		gd.horizontalAlignment = SWT.FILL;
		failText.setLayoutData(gd);
		failText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		failText.setEnabled(false);

		/* Add msg1 entry */
		CLabel msg1Label = new CLabel(parameterArea, SWT.NONE);
		msg1Label.setText(Messages.getString("editors.alarm.msg1Label")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalIndent = 10;
		gd.heightHint = 21;
		msg1Label.setLayoutData(gd);
		msg1Label.setBottomMargin(7);
		msg1Label.setBackground(ColorHolder.parametersBackgroundColor);
		msg1Label.setFont(FontsHolder.BOLD_8_FONT);

		msg1Text = new Text(parameterArea, SWT.SINGLE | SWT.BORDER);
		msg1Text.setText(defaultText);
		// The two message texts accept at most 14 characters each.
		msg1Text.setTextLimit(14);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalIndent = 6;
		gd.horizontalAlignment = SWT.FILL;
		msg1Text.setLayoutData(gd);
		msg1Text.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		msg1Text.setEnabled(false);

		/* Add msg2 entry */
		CLabel msg2Label = new CLabel(parameterArea, SWT.NONE);
		msg2Label.setText(Messages.getString("editors.alarm.msg2Label")); //$NON-NLS-1$
		gd = new GridData();
		gd.horizontalIndent = 10;
		gd.heightHint = 21;
		msg2Label.setLayoutData(gd);
		msg2Label.setBottomMargin(7);
		msg2Label.setBackground(ColorHolder.parametersBackgroundColor);
		msg2Label.setFont(FontsHolder.BOLD_8_FONT);

		msg2Text = new Text(parameterArea, SWT.SINGLE | SWT.BORDER);
		msg2Text.setText(defaultText);
		msg2Text.setTextLimit(14);
		gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.horizontalAlignment = SWT.FILL;
		gd.horizontalIndent = 6;
		msg2Text.setLayoutData(gd);
		msg2Text.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		msg2Text.setEnabled(false);

		// Hooks mouse and focus handling on the area and every control in it, so leaving or
		// clicking any field saves its text to the marked channel.
		addMouseListeners(parameterArea);
	}

	/**
	 * Adds the mouse listener onto given widget
	 * 
	 * @param element
	 *            where listener should be added
	 */
	private void addMouseListeners(Control element) {
		// Registers on the control itself, then recurses depth first into composites, so nested
		// fields get both listeners; only controls that exist at the time of the call are covered.
		element.addMouseListener(this);
		element.addFocusListener(this);
		if (element instanceof Composite) {
			Control children[] = ((Composite) element).getChildren();
			for (int i = 0; i < children.length; i++) {
				addMouseListeners(children[i]);
			}
		}
	}

	// *************************************************************************
	// * Selection listener
	// *************************************************************************
	public void widgetDefaultSelected(SelectionEvent e) {}

	public void widgetSelected(SelectionEvent e) {
		// Help opens a fixed help topic; other buttons and both combos are handled below.
		if (e.widget == helpButton) {
			HelpUtil.openHelp("modal_alarmcu"); //$NON-NLS-1$
		} else if (e.widget instanceof Button) {
			Button button = (Button) e.widget;
			// Apply rebuilds the object trees first, which does nothing while the objects page has
			// never been opened.
			if (button == applyButton)
				refreshMessageTree();
			if (button == applyButton || button == okButton) {
				// Apply and OK share these steps: snapshot the circuit flags, store the rows,
				// write the flags to the data points so refreshObjectTree sees the used circuits,
				// then hide them again.
				applyTable.clear();
				applyTable = new Hashtable<Integer, Vector<GroupAddress>>();
				updateVisibles();
				storeData();
				setVisibility();
				EditorArea.getTemplateEditor().refreshObjectTree();
				clearVisibility();
			}
			// OK commits the gathered operations before disposing the shell; Cancel only disposes
			// it.
			if (button == okButton) {
				DoManager.getInstance().executeGatheredOperations(appl);
				shell.dispose();
			} else if (button == cancelButton) {
				shell.dispose();
			}
		} else if (e.widget instanceof Combo) {
			// A combo change goes straight to the marked channel; this relies on lastMarked being
			// set, since markGroup is what enables the combos.
			Combo combo = (Combo) e.widget;
			if (combo == monitorCombo) {
				appl.getElements().get(lastMarked)
						.setMonitoring(monitorCombo.getSelectionIndex());
			} else if (combo == typeCombo) {
				appl.getElements().get(lastMarked)
						.setTypeEntry(typeCombo.getSelectionIndex());
			}
		}
	}

	/**
	 * This is called when the configuration is stored
	 */
	private void storeData() {
		// Wraps the whole element list in one UpdateOperation, commits everything gathered so far,
		// then restarts gathering so later edits form a new batch that OK commits or atClose
		// cancels.
		DoManager
				.getInstance()
				.execute(
						new UpdateOperation(Messages
								.getString("editors.writeDataOp")		//$NON-NLS-1$
								+ " " //$NON-NLS-1$
								+ Messages.getString("editors.alarm.titleBarName"),	//$NON-NLS-1$
								appl, this, appl.getElements()));
		/* Execute do/redo operations */
		DoManager.getInstance().executeGatheredOperations(appl);
		/* Start gathering operations again. */
		DoManager.getInstance().startGatherOperations(appl);
	}

	/**
	 * Gets the count of presented fields in the table
	 * 
	 * @return fields count
	 */
	public int getContactsCount() {
		// The row count is the number of channels in the application, which also includes the
		// empty entry row.
		return appl.getElements().size();
	}

	/**
	 * Adds new element in alarm array of present elements
	 * 
	 * @param info
	 *            element wich contents needs to be added
	 */
	public void addDataElement(Channel info) {
		appl.addElement(info);
	}

	/**
	 * Gets this alarm cu application
	 * 
	 * @return appl object
	 */
	public AlarmApplication getApplication() {
		return appl;
	}

	/**
	 * At close operations
	 */
	public void atClose() {
		// Writes the last circuit snapshot to the data points, releases the actions view, removes
		// the key filter and the two row colors, then cancels operations gathered since the last
		// store.
		setVisibility();
		if (actionsComposite != null) {
			actionsComposite.removeMetaDataListeners();
			actionsComposite.dispose();
		}
		display.removeFilter(SWT.KeyDown, this);
		backgroundOne.dispose();
		backgroundTwo.dispose();
		DoManager.getInstance().cancelGatheredOperations(appl);
	}

	private void setVisibility() {
		// For example, visibleToShow[2] true sets DP77.visible to "true"; false gives "false".
		for (int i = 0; i < 8; i++) {
			appl.setIppProperty("CP-ALCU.DATA_POINTS.DP" + (75 + i) //$NON-NLS-1$
					+ ".visible", visibleToShow[i] + ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	private void clearVisibility() {
		// Sets all eight circuit data points to hidden again, as the constructor does.
		for (int i = 0; i < 8; i++) {
			appl.setIppProperty("CP-ALCU.DATA_POINTS.DP" + (75 + i) //$NON-NLS-1$
					+ ".visible", "false"); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Shows the page belonging to the button pressed on the overview
	 * 
	 * @param title
	 *            of button, pressed on the overview
	 */
	public void selectLabel(String title) {
		// A title that matches none of the three overview buttons leaves the page unchanged; each
		// match relays disposalParent so the newly shown page gets its space.
		if (title.equals(overviewComposite.getGeneralSettings().getText())) {
			setGeneralSettings();
			disposalParent.layout(true, true);
		} else {
			if (title.equals(overviewComposite.getContacts().getText())) {
				loadAssignments();
				disposalParent.layout(true, true);
			} else {
				if (title.equals((overviewComposite.getObjects())
						.getText())) {
					setObjects();
					disposalParent.layout(true, true);
				}
			}
		}
	}

	/**
	 * This is called when the objects button is pressed on the overview
	 */
	private void setObjects() {
		/* Set proper title texts */
		setWorkspaceTitle(Messages
				.getString("editors.Objects")); //$NON-NLS-1$
		/* If parameterArea made as composite, prepare it again */
		if (parameterArea != null) {
			// The objects page hides the parameter area and the other two pages with the same
			// exclude and visibility steps as loadAssignments.
			GridData paramGD = (GridData) parameterArea.getLayoutData();
			paramGD.exclude = true;
			parameterArea.setLayoutData(paramGD);
			parameterArea.setVisible(false);
			parameterArea.getParent().layout(true);
		}
		this.headerComposite.redraw();
		this.headerComposite.update();
		/* And then disable other composites */
		if (disposalComposite2 != null) {
			GridData paramGD = (GridData) disposalComposite2.getLayoutData();
			paramGD.exclude = true;
			disposalComposite2.setLayoutData(paramGD);
			disposalComposite2.setVisible(false);
			disposalComposite2.getParent().layout(true);
		}
		if (disposalComposite != null) {
			GridData paramGD = (GridData) disposalComposite.getLayoutData();
			paramGD.exclude = true;
			disposalComposite.setLayoutData(paramGD);
			disposalComposite.setVisible(false);
			disposalComposite.getParent().layout(true);
		}
		/* Do load objects view */
		if (disposalComposite3 == null) {
			/*
			 * Composite for the objects page
			 */
			disposalComposite3 = new Composite(disposalParent,
					SWT.NONE);
			// Built only on the first visit; later visits show it again and rebuild its trees so
			// they reflect edits made on the other pages.
			GridLayout gl = new GridLayout(1, false);
			gl.marginBottom = 8;
			gl.marginHeight = 0;
			gl.marginTop = 0;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 30;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			disposalComposite3.setLayout(gl);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			disposalComposite3.setLayoutData(gd);
			disposalComposite3.setBackground(ColorHolder.backgroundPageColor);
			/*
			 * Temp composite
			 */
			Composite temp = new Composite(disposalComposite3,
					SWT.NONE);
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
			// INHERIT_FORCE makes child controls draw the page background instead of their own.
			temp.setBackgroundMode(SWT.INHERIT_FORCE);
			/*
			 * Composite for objects
			 */
			tabContentsBackground = ColorHolder.libraryBackgroundColor;
			objects = new Composite(temp, SWT.NONE);
			gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			objects.setLayoutData(gd);

			// The objects composite stays the parent of both trees; refreshMessageTree disposes
			// its children and calls layoutObjects again on it.
			layoutObjects(objects);
		} else {
			GridData paramGD = (GridData) disposalComposite3.getLayoutData();
			paramGD.exclude = false;
			disposalComposite3.setLayoutData(paramGD);
			disposalComposite3.setVisible(true);
			disposalComposite3.getParent().layout(true);
			refreshMessageTree();
		}
	}

	/**
	 * Creates objects composite
	 * 
	 * @param topPanels
	 *            composite to fill with the object trees
	 */
	private void layoutObjects(Composite topPanels) {
		// Called on first build and on every refresh after the old children are disposed. The same
		// GridData object gd is then used for both topPanels and the scrolled composite.
		GridLayout gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 0;
		gl.marginBottom = 0;
		gl.marginLeft = 0;
		gl.marginRight = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		topPanels.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		topPanels.setLayoutData(gd);
		topPanels.setBackground(tabContentsBackground);
		topPanels.setBackgroundMode(SWT.INHERIT_FORCE);
		/* Scrolled composite for objects and actions */
		scrolledObjects = new ScrolledComposite(topPanels, SWT.H_SCROLL
				| SWT.V_SCROLL);
		// Resizes of the scrolled view go to controlResized, which sets the page increments to the
		// view size.
		scrolledObjects.addControlListener(this);
		scrolledObjects.setLayoutData(gd);
		// The override first resizes the content to its preferred size, then calls layout again,
		// which the flag sends to the normal layout; without the flag the second call would resize
		// and recurse endlessly.
		objectsContent = new Composite(scrolledObjects, SWT.NONE) {
			boolean layouting = false;

			public void layout(boolean changed, boolean all) {
				if (layouting) {
					super.layout(changed, all);
				} else {
					layouting = true;
					setSize(computeSize(SWT.DEFAULT, SWT.DEFAULT));
					objectsContent.layout(changed, all);
					layouting = false;
				}
			}
		};
		scrolledObjects.setContent(objectsContent);
		objectsContent.setBackground(tabContentsBackground);
		objectsContent.setBackgroundMode(SWT.INHERIT_FORCE);
		// Two top-aligned columns, 180 pixels wide each: the object tree on the left and the
		// message circles tree on the right.
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginTop = 6;
		gl.marginBottom = 6;
		gl.marginLeft = 6;
		gl.marginRight = 6;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 8;
		objectsContent.setLayout(gl);
		gd = new GridData();
		objectsContent.setLayoutData(gd);
		Composite treeComposite = new Composite(objectsContent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		treeComposite.setLayout(layout);
		treeComposite.setBackground(ColorHolder.emptyColor);
		/* Add Object tree view */
		try {
			treeComposite.setData("editor", "Alarm Editor"); //$NON-NLS-1$ //$NON-NLS-2$
			new ObjectTreeItemImpl(treeComposite, 
					display.getSystemColor(SWT.COLOR_DARK_GRAY), appl, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		gd = new GridData();
		gd.widthHint = 180;
		gd.verticalAlignment = SWT.TOP;
		treeComposite.setLayoutData(gd);
		/* Add secondary trees view */
		initSecondTree();
		/* Set size of composite for scrolled composite */
		objectsContent.setSize(objectsContent.computeSize(SWT.DEFAULT,
				SWT.DEFAULT));
	}

	/**
	 * Creates the tree view for defined message circles
	 */
	private void initSecondTree() {
		// Builds the message circles tree in the second column of objectsContent.
		int count = 0;
		treeComposite2 = new Composite(objectsContent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.marginTop = 0;
		layout.marginBottom = 0;
		layout.marginRight = 0;
		layout.marginLeft = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		treeComposite2.setLayout(layout);
		treeComposite2.setBackground(ColorHolder.emptyColor);
		/* Add message circles tree view */
		try {
			treeComposite2.setData("editor", "Alarm Editor"); //$NON-NLS-1$ //$NON-NLS-2$
			new MessageCirclesTree(treeComposite2, 
					display.getSystemColor(SWT.COLOR_DARK_GRAY), appl, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		GridData gd = new GridData();
		gd.widthHint = 180;
		gd.verticalAlignment = SWT.TOP;
		treeComposite2.setLayoutData(gd);
		/* Show the tree only if any circuit is in use */
		count = getVisibleDPs();
		treeComposite2.setVisible(count != 0);
	}

	/**
	 * This is called when the general settings button is pressed on the
	 * overview
	 */
	private void setGeneralSettings() {
		/* Set proper title texts */
		setWorkspaceTitle(Messages
				.getString("editors.GeneralSettings")); //$NON-NLS-1$
		/* If parameterArea made as composite, prepare it again */
		if (parameterArea != null) {
			GridData paramGD = (GridData) parameterArea.getLayoutData();
			paramGD.exclude = true;
			parameterArea.setLayoutData(paramGD);
			parameterArea.setVisible(false);
			parameterArea.getParent().layout(true);
		}
		this.headerComposite.redraw();
		this.headerComposite.update();
		/* And then disable other composites */
		if (disposalComposite2 != null) {
			GridData paramGD = (GridData) disposalComposite2.getLayoutData();
			paramGD.exclude = true;
			disposalComposite2.setLayoutData(paramGD);
			disposalComposite2.setVisible(false);
			disposalComposite2.getParent().layout(true);
		}
		if (disposalComposite3 != null) {
			GridData paramGD = (GridData) disposalComposite3.getLayoutData();
			paramGD.exclude = true;
			disposalComposite3.setLayoutData(paramGD);
			disposalComposite3.setVisible(false);
			disposalComposite3.getParent().layout(true);
		}
		/* Do load general settings */
		if (disposalComposite == null) {
			/*
			 * Composite for properties
			 */
			disposalComposite = new Composite(disposalParent,
					SWT.NONE);
			// A negative top margin of -5 pulls the property tabs up toward the header.
			GridLayout gl = new GridLayout(1, false);
			gl.marginBottom = 8;
			gl.marginHeight = 0;
			gl.marginTop = -5;
			gl.marginLeft = 0;
			gl.marginWidth = 0;
			gl.marginRight = 30;
			gl.verticalSpacing = 0;
			gl.horizontalSpacing = 0;
			disposalComposite.setLayout(gl);
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			disposalComposite.setLayoutData(gd);
			disposalComposite.setBackground(ColorHolder.backgroundPageColor);
			/*
			 * Temp composite
			 */
			Composite temp = new Composite(disposalComposite,
					SWT.NONE);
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
			
			// The tab pane comes from the shared properties manager set up in the constructor with
			// this application's dialog subgroups.
			propMngr.createTabPane(temp);
		} else {
			GridData paramGD = (GridData) disposalComposite.getLayoutData();
			paramGD.exclude = false;
			disposalComposite.setLayoutData(paramGD);
			disposalComposite.setVisible(true);
			disposalComposite.getParent().layout(true);
		}
	}

	/**
	 * Gets the properties manager for the parameter area of given application
	 * 
	 * @return propMngr
	 */
	public Object getPropMngr() {
		return propMngr;
	}

	/**
	 * These two flags are set by focusGained and cleared by focusLost; while either is true,
	 * handleEvent ignores Delete.
	 */
	private boolean textFocused = false;

	private boolean comboFocused = false;

	public void focusGained(FocusEvent e) {
		if (e.widget instanceof Text) {
			textFocused = true;
		} else if (e.widget instanceof Combo) {
			comboFocused = true;
		}
	}

	public void focusLost(FocusEvent e) {
		// The marked row is repainted with false before the focused text is saved to the marked
		// channel.
		Control[] alarmElements = table.getChildren();
		if (lastMarked != -1)
			((AlarmElement) alarmElements[lastMarked]).paintElement(false);
		if (e.widget instanceof Text) {
			Text text = (Text) e.widget;
			saveText(text);
			textFocused = false;
		} else if (e.widget instanceof Combo) {
			comboFocused = false;
		}
	}

	/**
	 * The setter is picked by comparing widget identity against the five fields; any other Text is
	 * ignored. lastMarked must point at a valid channel.
	 */
	private void saveText(Text text) {
		String value = text.getText();
		if (text == descrText) {
			appl.getElements().get(lastMarked).setDescr(value);
		} else {
			if (text == onText) {
				appl.getElements().get(lastMarked).setOn(value);
			} else {
				if (text == failText) {
					appl.getElements().get(lastMarked)
							.setFailure(value);
				} else {
					if (text == msg1Text) {
						appl.getElements().get(lastMarked)
								.setAtReleasing(value);
					} else {
						if (text == msg2Text) {
							appl.getElements().get(lastMarked)
									.setAtFailure(value);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes given member as current one, and sets all assigned to it data
	 * 
	 * @param groupIndex
	 *            the index of group to activate
	 */
	public void markGroup(int groupIndex) {
		// Loads the channel's values into the parameter controls; a row without a sensor address
		// still shows its values but keeps every control disabled so it cannot be edited.
		lastMarked = groupIndex;

		Channel info = appl.getElements().get(lastMarked);

		monitorCombo.select(info.getMonitoring());
		typeCombo.select(info.getTypeEntry());
		descrText.setText(info.getDescr());
		onText.setText(info.getOn());
		failText.setText(info.getFailure());
		msg1Text.setText(info.getAtReleasing());
		msg2Text.setText(info.getAtFailure());

		if (info.getGAsensor() != null) {
			monitorCombo.setEnabled(true);
			typeCombo.setEnabled(true);
			descrText.setEnabled(true);
			onText.setEnabled(true);
			failText.setEnabled(true);
			msg1Text.setEnabled(true);
			msg2Text.setEnabled(true);
		} else {
			monitorCombo.setEnabled(false);
			typeCombo.setEnabled(false);
			descrText.setEnabled(false);
			onText.setEnabled(false);
			failText.setEnabled(false);
			msg1Text.setEnabled(false);
			msg2Text.setEnabled(false);
		}
	}

	/**
	 * Adds Composite into vector cointaning information about the groups in
	 * table
	 * 
	 * @param group
	 *            Composite to add
	 */
	public void addGroup(Composite group) {
		// Rows must be added in table order, because getIndex, getGroup and delete treat a
		// position in groups as the row index.
		groups.add(group);
	}

	/**
	 * Gets the Composite with the specified index from vector cointaning
	 * information about the groups in table
	 * 
	 * @param index
	 *            index of the group
	 * @return group with such index
	 */
	public Composite getGroup(int index) {
		return (Composite) groups.get(index);
	}

	/**
	 * Gets the index of the specified group
	 * 
	 * @param group
	 *            group to get
	 * @return int index of the group
	 */
	public int getIndex(Composite group) {
		return groups.indexOf(group);
	}

	/**
	 * Gets the count of present members
	 * 
	 * @return int count of groups
	 */
	public int getGroupCount() {
		return groups.size();
	}

	public void controlMoved(ControlEvent e) {}

	/**
	 * The page increment is set to the visible size, so a page scroll moves one full view; a 300
	 * pixel high client area gives a vertical increment of 300.
	 */
	public void controlResized(ControlEvent e) {
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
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
	 * Rebuilds the object and message circle trees of the objects page
	 */
	public void refreshMessageTree() {
		// Does nothing until the objects page exists; afterwards the trees are disposed and
		// rebuilt from scratch so they reflect the current channels and circuits.
		if (objects == null)
			return;
		Control[] children = objects.getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].dispose();
		layoutObjects(objects);
		disposalParent.layout(true, true);
	}

	/**
	 * Returns the number of visible DPs, which could be used for circuits
	 * representing
	 * 
	 * @return count of visible DPs
	 */
	private int getVisibleDPs() {
		// Counts circuits flagged in use; initSecondTree hides the message circles tree when the
		// count is 0.
		int res = 0;
		for (int i = 0; i < 8; i++) {
			if (visibleCircuits[i])
				res++;
		}
		return res;
	}

	/**
	 * Deletes the element with given position in table
	 * 
	 * @param currentRow
	 *            row to delete
	 */
	public void delete(int currentRow) {
		// The deleted row's circuit count goes down first, while the row still exists.
		Control[] alarmElements = table.getChildren();
		Channel channel = appl.getElements().get(currentRow); 
		int i = channel.getCircle();
		((AlarmElement) alarmElements[currentRow]).decrMessCircle(i);
		/* decrement line for all subsequent elements */
		for (i = alarmElements.length - 1; i >= currentRow + 1; i--) {
			// Walking back from the last row lets each later row take its predecessor's color
			// before that color changes, and lowers its row index by one. Deleting row 2 of 5
			// gives row 3 row 2's color and index 2, and row 4 row 3's color and index 3.
			alarmElements[i].setBackground(alarmElements[i - 1].getBackground());
			((AlarmElement) alarmElements[i]).currentRow--;
		}
		/* delete element */
		appl.getElements().remove(currentRow);
		groups.remove(currentRow);
		alarmElements[currentRow].dispose();
		/* Redraw parent widgets */
		table.layout(true);
		table.getParent().layout(true, true);
		refreshMessageTree();
		/*
		 * If 29 fields are left and the last one is assigned, add a new empty
		 * field and focus the row, in other case switch focus to the next field
		 */
		if (groups.size() == 29 
		        && appl.getElements().get(28).getGAsensor() != null) {
			addElement(null);
			alarmElements = table.getChildren();
			((AlarmElement) alarmElements[currentRow]).forceFocus();
		} else {
			((AlarmElement) alarmElements[currentRow + 1]).forceFocus();
		}
	}

	public void mouseDoubleClick(MouseEvent e) {}

	public void mouseDown(MouseEvent e) {
		// Clicking anywhere while a row is marked saves the clicked text field first, then
		// repaints the marked row with true.
		Control[] alarmElements = table.getChildren();
		if (lastMarked != -1) {
			if (e.widget instanceof Text) {
				Text text = (Text) e.widget;
				saveText(text);
			}
			((AlarmElement) alarmElements[lastMarked]).paintElement(true);
		}
	}

	public void mouseUp(MouseEvent e) {}

	/**
	 * Checks if given circuit is visible
	 * 
	 * @param index
	 *            circuit index
	 * @return true if visible, false in other case
	 */
	public boolean getVisibleCircuits(int index) {
		// An index outside 0 to 7 reads as false; setVisibleCircuits ignores indexes outside that
		// range.
		return (index >= 0 && index < 8) ? visibleCircuits[index] : false;
	}

	/**
	 * Sets visibility of specified circuit
	 * 
	 * @param index
	 *            circuit index
	 * @param visible
	 *            new visibility
	 */
	public void setVisibleCircuits(int index, boolean visible) {
		if (index >= 0 && index < 8)
			visibleCircuits[index] = visible;
	}
	
	/**
	 * Copies the current visibilities of circuits into the ones to show
	 */
	private void updateVisibles() {
	    // Copies all eight flags; Apply, OK and the initial load call it, so changes made in
	    // between reach the data points only then.
	    for (int i = 0; i < 8; i++)
	        visibleToShow[i] = visibleCircuits[i];
	}

	/**
	 * Set from outside through setFocusedAny; handleEvent deletes a row only while it is true.
	 */
	private boolean isFocusedAny = false;

	public void setFocusedAny(boolean focused) {
		this.isFocusedAny = focused;
	}

	public ActionsViewComposite getActionsComposite() {
		return actionsComposite;
	}
	
	public OverviewComposite getOverviewComposite() {
		return overviewComposite;
	}

	/**
	 * Returns the field itself, the same array the monitoring combo uses, not a copy.
	 */
	public String[] getMonitorValues() {
		return monitorValues;
	}

	/**
	 * Deletes the marked element when the Delete key is pressed
	 */
    public void handleEvent(Event event) {
		// Row deletion is skipped while a text or combo has focus,
		// so Delete there edits the field instead.
		if (event.type == SWT.KeyDown && event.keyCode == SWT.DEL && 	
               !textFocused && !comboFocused) {		
	        // Delete removes a row only when a row is marked, it has a sensor address and the
	        // table still exists; the empty entry row can't be deleted this way, and deleteElement
	        // on the row does the work.
	        if (this.isFocusedAny && this.lastMarked != -1) {
	            Channel channel = appl.getElements().get(lastMarked);
	            if (channel.getGAsensor() != null && !table.isDisposed()) {
	                Control[] alarmElements = table.getChildren();
	                ((AlarmElement)alarmElements[lastMarked]).deleteElement();
	            }
	        }
        }
	}

}
