/*
 * Builds and runs a modal dialog that edits access control for a panel: named, PIN-protected
 * levels 1 to 8, and the level each panel element requires. The constructor collects the panel's
 * children, its welcome screen and any CP-RTC or CP-SIM application, and gives the non-container
 * ones a USER_LEVEL of 0 when they lack one. insertIntoLibrary and insertIntoWorkspace then build
 * an overview area and three stacked pages (general settings, access levels, assignments), and
 * switchWorkspace flips between the pages. Level edits live in levelsData until OK or Apply;
 * applyChanges then saves each assignment row and records a SetDataOperation that writes the
 * levels into the config tree and can undo back to initialData. The undo manager gathers
 * operations from open() onward: OK and Apply execute them, while Cancel and atClose cancel them
 * and call revertTimestamp.
 */
package com.zennotec.ipp.impl.editors.app.access;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * The dialog is also the listener for its own widgets: widgetSelected handles the Help, OK, Cancel
 * and Apply buttons, and the focus callbacks do nothing. The model fields (data, elements,
 * levelsData, initialData, assignments) are filled by the constructor before any page is built,
 * and the load methods read them.
 */
@SuppressWarnings("unqualified-field-access")
public class AccessControlEditor extends DefaultEditorDialog implements FocusListener {

    /**
     * Shared by every instance and created once, by the first constructor call, on that parent's
     * display. The two background colors alternate between table rows on both pages.
     */
    private static Color white, backgroundOne, backgroundTwo;
    private static Color tableHeaderColor;

    /**
     * Holds the three workspace pages so only topControl is visible; insertIntoWorkspace,
     * switchWorkspace and applyChanges set it.
     */
    StackLayout workspaceLayout = new StackLayout();
    Composite accessComposite;
    Composite assignmentComposite;
    /**
     * These localized page names serve as header titles and also as keys: switchWorkspace compares
     * its argument to them with equals, so a caller must pass these same strings.
     */
    final String GENERAL_SETTINGS = Messages.getString("editors.GeneralSettings");
    final String ASSIGNMENT = Messages.getString("editors.access.assignment");
    final String ACCESS = Messages.getString("editors.access.accessLevels");
    private Composite workspace;
    /**
     * The application being edited; its parent must be an IPanel, which the constructor and
     * loadAssignments cast it to.
     */
    private AccessControlApplication data;
    private OverviewArea inside;
    /**
     * Panel objects that can receive a required level. The constructor fills it, and
     * loadAssignments walks it in this order.
     */
    private Vector<IObject> elements;
    /**
     * Working set of level entries keyed by level number, edited while the dialog is open and
     * written out on apply. initLevelsData fills keys 1 to 8, and loadAccessLevels then replaces
     * keys 0 to 8 with the rows it builds.
     */
    private Map<Integer, AccessLevelElement> levelsData;
    /**
     * The level map currently stored on the application. SetDataOperation receives it as the state
     * that an undo restores.
     */
    private Map<Integer, AccessLevelElement> initialData;
    /**
     * Rows of the assignment page in display order. applyChanges saves each one, and
     * switchWorkspace refreshes them.
     */
    private ArrayList<AssignmentElement> assignments = new ArrayList<>();
    private static final String CP_PIN_NODE = "CP-PIN";
    /**
     * Per-level config keys: level i lives in a child node named LEVEL + i, such as LEVEL3, which
     * holds the PIN as an integer property; the level's name goes through the resource manager
     * under LEVEL3.$NAME.
     */
    private static final String NAME = "$NAME";
    private static final String PIN = "$PIN";
    private static final String LEVEL = "LEVEL";

    private Composite generalSettingsComposite;

    /**
     * Builds the general settings page from the application's dialog property groups;
     * insertIntoWorkspace creates it before loadGeneralSettings uses it.
     */
    private PropertiesControlsManager propMngr;

    @Override
    public void open() {
        // Gathering starts before the dialog shows, so every undoable change made while it is open
        // is collected, to be executed together by OK or Apply or dropped by Cancel.
        DoManager.getInstance().startGatherOperations(data);
        super.open();
    }

    /**
     * @param parent Shell
     * @param data the access control application
     */
    public AccessControlEditor(Shell parent, AccessControlApplication data) {
        super(parent);
        this.data = data;

        // Keeps the $UPDATED value from before any edit, for the revertTimestamp calls on Cancel
        // and close. The cast needs the property to hold a Long or null.
        timestamp = (Long) data.getProperty("$UPDATED");

        // Loads levels 1 to 8 from the application into levelsData before any page exists.
        initLevelsData(data);

        //fill element array
        IPanel panel = (IPanel) data.getParent();
        elements = new Vector<>();
        elements.addAll(panel.getChildren());
        // The welcome screen is added after all the panel's children, which fixes its place in the
        // assignment table.
        elements.add(panel.getWelcomeScreen());

        //RTC & SIM supported
        for (IApplication app : panel.getApplications()) {
            if (app.getNode().getName().equals("CP-RTC")) {
                elements.add(app);
            }

            if (app.getNode().getName().equals("CP-SIM")) {
                elements.add(app);
            }
        }

        //Add a USER_LEVEL property to all non-container elements that don't have one
        for (IObject obj : elements) {
            // Runs before any page is built, so the elements, and the descendants of generic
            // containers among them, already carry a USER_LEVEL when the assignment page reads
            // them.
            setUserLevel(obj);
        }

        setTitleBarName(Messages.getString("editors.access.access"));
        setWorkspaceTitle(ACCESS);

        this.parent = parent;

        // white serves as the flag for the whole group: the four colors are assigned together only
        // while it is null, so later editors reuse the ones the first editor made.
        if (AccessControlEditor.white == null) {
            AccessControlEditor.white = parent.getDisplay().getSystemColor(SWT.COLOR_WHITE);
            AccessControlEditor.backgroundOne = new Color(parent.getDisplay(),
                175,
                207,
                251);
            AccessControlEditor.backgroundTwo = new Color(parent.getDisplay(),
                218,
                233,
                254);
            AccessControlEditor.tableHeaderColor = new Color(parent.getDisplay(),
                70,
                77,
                80);

        }

    }

    /**
     * Rebuilds levelsData for levels 1 to 8 from the application's stored map and config tree.
     * initialData must hold an entry for each of those keys, or the clone call throws
     * NullPointerException. applyChanges calls this again after writing, and initialData then
     * becomes the map just stored.
     */
    private void initLevelsData(AccessControlApplication data) {
        initialData = data.getLevelsData();
        levelsData = new HashMap<>();
        data.getNode().getName();
        ConfigNode pinNode = data.getNode();
        // The manager is looked up once for all eight levels.
        CPResourceManager manager = getCPResourceManager();

        for (int i = 1; i < 9; i++) {
            // A copy bound to this editor is edited, not the entry held in initialData.
            AccessLevelElement ale = initialData.get(i).clone();
            ale.setEditor(this);
            // A level counts as configured only if the config node has a child named LEVEL + i.
            // Without one, the copy is marked inactive and keeps whatever name and PIN the clone
            // carried.
            ConfigNode subNode = pinNode.getChild(AccessControlEditor.LEVEL + i);

            if (subNode != null) {
                // The name comes from the resource manager under a key such as LEVEL3.$NAME, not
                // from the level's node.
                String name1 = manager.get(data, AccessControlEditor.LEVEL + i + "."
                                + AccessControlEditor.NAME);
                ale.setName(name1);
                // PINs are stored as integers, which drops leading zeros. Prefixing four zeros and
                // keeping the last four characters restores them: a stored 42 becomes 000042 and
                // then 0042, while 1234 stays 1234.
                String pin = "0000" + (Integer) subNode.getProperty(AccessControlEditor.PIN);
                ale.setPin(pin.substring(pin.length() - 4));
            } else {
                ale.setActive(false);
            }

            levelsData.put(i, ale);
        }
    }

    /**
     * Walks generic containers depth first. Each object whose type is not CONTAINER gets a
     * USER_LEVEL of byte 0 when its node has none; an existing value, including a non-zero one, is
     * left as it is. A null child list ends the descent at that object.
     */
    private void setUserLevel(IObject obj) {
        if (obj instanceof IGenericContainer) {
            Vector<IObject> elements = obj.getChildren();

            if (elements != null) {
                for (IObject element : elements) {
                    setUserLevel(element);
                }
            }
        }

        // The recursion runs first, so a generic container whose own type is not CONTAINER also
        // gets a value, after its children.
        if (obj.getType() != IObject.Type.CONTAINER
                        && obj.getNode().getProperty(IScreen.Keys.USER_LEVEL.getKey()) == null) {
            obj.getNode().setProperty(IScreen.Keys.USER_LEVEL.getKey(),
                (byte) 0);
        }
    }

    /**
     * Order matters here. The property manager must exist before loadGeneralSettings, and the
     * stacked workspace before all three load methods. inside is assigned only in
     * insertIntoLibrary, so that method must have run first. The access levels page goes on top,
     * matching the title the constructor set.
     */
    @Override
    public void insertIntoWorkspace(Composite parent) {
        propMngr = new PropertiesControlsManager(shell, data.getPropertyDescriptors()
                        .getDialogSubGroups(), data, ColorHolder.emptyColor);

        workspace = new Composite(parent, SWT.NONE);
        workspace.setLayout(workspaceLayout);

        loadGeneralSettings();
        loadAccessLevels();
        loadAssignments();

        workspaceLayout.topControl = accessComposite;

        inside.setInitTab();
        // Lays out every descendant so the page on top is sized before it is first shown.
        workspace.layout(true, true);
    }

    /**
     * Fills the library side with one expand bar whose only section holds the OverviewArea, which
     * receives this editor.
     */
    @Override
    public void insertIntoLibrary(Composite parent) {
        IPExpandBar libraryBar = new IPExpandBar(parent, SWT.V_SCROLL);
        libraryBar.createHeaderComposite(DefaultEditorDialog.OVERVIEW_TITLE, true, false);

        inside = new OverviewArea(libraryBar.getControlComposite(), this);
        inside.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.addTitleControl(DefaultEditorDialog.OVERVIEW_TITLE, inside.getControl());

        libraryBar.setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    /**
     * Builds the general settings page with no margins or spacing. INHERIT_FORCE makes the
     * controls the property manager creates inside it take the page background.
     */
    public void loadGeneralSettings() {
        generalSettingsComposite = new Composite(workspace, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;

        generalSettingsComposite.setLayout(gl);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        generalSettingsComposite.setLayoutData(gd);

        generalSettingsComposite.setBackground(ColorHolder.backgroundPageColor);
        generalSettingsComposite.setBackgroundMode(SWT.INHERIT_FORCE);

        // propMngr must already exist; insertIntoWorkspace creates it first.
        propMngr.createTabPane(generalSettingsComposite);
    }

    /**
     * Builds the access levels page: a header row of column titles split by vertical separators, a
     * horizontal rule, then a vertically scrolling table with one row for each level 0 to 8. Each
     * call creates a new page, so applyChanges disposes the old one before calling this again.
     */
    public void loadAccessLevels() {
        accessComposite = new Composite(workspace, SWT.NONE);
        accessComposite.setBackground(AccessControlEditor.white);

        // This local GridLayout shadows the stacked layout field of the same name; only
        // accessComposite uses it.
        GridLayout workspaceLayout = new GridLayout();
        workspaceLayout.horizontalSpacing = 0;
        workspaceLayout.verticalSpacing = 0;
        workspaceLayout.numColumns = 6;
        workspaceLayout.marginBottom = 0;
        workspaceLayout.marginHeight = 0;
        workspaceLayout.marginLeft = 0;
        workspaceLayout.marginRight = 0;
        workspaceLayout.marginTop = 0;
        workspaceLayout.marginWidth = 0;
        accessComposite.setLayout(workspaceLayout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        accessComposite.setLayoutData(gd);

        GridData separatorData = new GridData();
        separatorData.heightHint = 19;
        separatorData.widthHint = 1;
        separatorData.horizontalIndent = 23;

        Label activeLabel = new Label(accessComposite, SWT.NONE);
        activeLabel.setFont(FontsHolder.BASIC_GROUP_FONT);
        activeLabel.setText(Messages.getString("editors.access.active"));
        activeLabel.setBackground(AccessControlEditor.white);
        activeLabel.setForeground(AccessControlEditor.tableHeaderColor);

        GridData activeData = new GridData();
        activeData.widthHint = 125;
        activeData.heightHint = 19;
        activeData.horizontalIndent = 1;
        activeLabel.setLayoutData(activeData);

        Label sep1 = new Label(accessComposite, SWT.SEPARATOR | SWT.VERTICAL);
        sep1.setBackground(ColorHolder.emptyColor);
        sep1.setLayoutData(separatorData);

        Label l2 = new Label(accessComposite, SWT.NONE);
        l2.setFont(FontsHolder.BASIC_GROUP_FONT);
        l2.setText(Messages.getString("editors.access.description"));
        l2.setBackground(AccessControlEditor.white);
        l2.setForeground(AccessControlEditor.tableHeaderColor);

        GridData l2Data = new GridData();
        l2Data.widthHint = 182;
        l2Data.heightHint = 19;
        l2Data.horizontalIndent = 5;
        l2.setLayoutData(l2Data);

        separatorData = new GridData();
        separatorData.heightHint = 19;
        separatorData.widthHint = 1;
        separatorData.horizontalIndent = 8;

        Label sep2 = new Label(accessComposite, SWT.SEPARATOR | SWT.VERTICAL);
        sep2.setBackground(ColorHolder.emptyColor);
        sep2.setLayoutData(separatorData);

        Label l3 = new Label(accessComposite, SWT.NONE);
        l3.setFont(FontsHolder.BASIC_GROUP_FONT);
        l3.setText(Messages.getString("editors.access.pinCode"));
        l3.setBackground(AccessControlEditor.white);
        l3.setForeground(AccessControlEditor.tableHeaderColor);

        GridData l3Data = new GridData();
        l3Data.widthHint = 87;
        l3Data.horizontalIndent = 5;
        l3Data.heightHint = 19;
        l3.setLayoutData(l3Data);

        Label line = new Label(accessComposite, SWT.SEPARATOR | SWT.HORIZONTAL);

        GridData lineData = new GridData();
        lineData.horizontalSpan = 7;
        lineData.widthHint = 552;
        line.setLayoutData(lineData);

        ScrolledComposite tableScroll = new ScrolledComposite(accessComposite, SWT.V_SCROLL);
        GridData tableScrollData = new GridData();
        tableScrollData.horizontalSpan = 11;
        tableScrollData.verticalIndent = 0;
        tableScroll.setBackground(AccessControlEditor.white);
        tableScroll.setLayoutData(tableScrollData);

        final Composite table = new Composite(tableScroll, SWT.NONE);
        table.setBackground(AccessControlEditor.white);
        GridLayout tableLayout = new GridLayout();
        tableLayout.numColumns = 1;
        tableLayout.marginHeight = 5;
        tableLayout.marginWidth = 0;
        tableLayout.marginBottom = 0;
        tableLayout.marginTop = 0;
        tableLayout.marginRight = 0;
        tableLayout.marginLeft = 0;
        tableLayout.horizontalSpacing = 0;
        tableLayout.verticalSpacing = 0;
        table.setLayout(tableLayout);
        gd = new GridData();
        gd.widthHint = 552;
        table.setLayoutData(gd);
        tableScroll.setContent(table);

        // Rows alternate by parity, so level 0 and the even levels get backgroundTwo and the odd
        // levels get backgroundOne.
        for (int i = 0; i < 9; i++) {
            AccessLevelElement ale = null;

            if (i % 2 == 1) {
                ale = new AccessLevelElement(AccessControlEditor.backgroundOne, i, this);
            } else {
                ale = new AccessLevelElement(AccessControlEditor.backgroundTwo, i, this);
            }

            // Each row builds its widgets in the table and replaces its level's entry in
            // levelsData, so getLevelData returns these rows from now on.
            ale.open(table);
            levelsData.put(i, ale);
        }

        gd = new GridData();
        gd.widthHint = 50;
        gd.horizontalIndent = 236;
        gd.verticalIndent = 8;
        gd.verticalAlignment = SWT.CENTER;

        levelsData.get(1).getWaitingTime();

        // A ScrolledComposite shows its content at the size set on it, so the table is sized here
        // to fit all nine rows.
        table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
    }

    /**
     * Builds the assignment page: a two-line header with one column per level 0 to 8, then a
     * scrolling table. Three fixed rows for user preferences, import and export come first. After
     * that, each element gets a row unless an earlier row already holds an equal object;
     * containers contribute their children instead of themselves, and screens add nested rows for
     * swap pages, frames or plan floors. A runtime failure in the element loop is logged and stops
     * the build, and the rows made so far remain.
     */
    @SuppressWarnings("boxing")
    public void loadAssignments() {
        assignmentComposite = new Composite(workspace, SWT.NONE);
        assignmentComposite.setBackground(AccessControlEditor.white);

        GridLayout workspaceLayout = new GridLayout();
        workspaceLayout.horizontalSpacing = 0;
        workspaceLayout.verticalSpacing = 0;
        workspaceLayout.numColumns = 12;
        workspaceLayout.marginBottom = 0;
        workspaceLayout.marginHeight = 0;
        workspaceLayout.marginLeft = 0;
        workspaceLayout.marginRight = 0;
        workspaceLayout.marginTop = 0;
        workspaceLayout.marginWidth = 0;
        assignmentComposite.setLayout(workspaceLayout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        assignmentComposite.setLayoutData(gd);

        Label element = new Label(assignmentComposite, SWT.NONE);
        element.setText(Messages.getString("editors.access.element"));
        element.setFont(FontsHolder.BASIC_GROUP_FONT);
        element.setBackground(AccessControlEditor.white);
        GridData elementData = new GridData();
        elementData.widthHint = 175;
        elementData.heightHint = 39;
        elementData.verticalSpan = 2;
        element.setLayoutData(elementData);

        GridData separatorData = new GridData();
        separatorData.widthHint = 1;
        separatorData.horizontalIndent = 74;
        separatorData.verticalSpan = 2;
        separatorData.heightHint = 39;

        Label sep1 = new Label(assignmentComposite, SWT.SEPARATOR | SWT.VERTICAL);
        sep1.setBackground(ColorHolder.emptyColor);
        sep1.setLayoutData(separatorData);

        Label levels = new Label(assignmentComposite, SWT.NONE);
        levels.setFont(FontsHolder.BASIC_GROUP_FONT);
        levels.setText(Messages.getString("editors.access.levels"));
        levels.setBackground(AccessControlEditor.white);
        levels.setForeground(AccessControlEditor.tableHeaderColor);

        // Local GridData that shares the field's name; the level map field is not touched here.
        GridData levelsData = new GridData();
        levelsData.widthHint = 60;
        levelsData.heightHint = 19;
        levelsData.horizontalIndent = 9;
        levelsData.horizontalSpan = 10;
        levels.setLayoutData(levelsData);

        Label l0 = new Label(assignmentComposite, SWT.NONE);
        l0.setFont(FontsHolder.BASIC_GROUP_FONT);
        l0.setText("0");
        l0.setBackground(AccessControlEditor.white);
        l0.setForeground(AccessControlEditor.tableHeaderColor);

        // Label 0 is indented 9 pixels. Labels 1 to 8 share one GridData indented 6, so the level
        // numbers line up in their columns.
        GridData lData = new GridData();
        lData.widthHint = 25;
        lData.heightHint = 19;
        lData.horizontalIndent = 9;
        lData.horizontalSpan = 1;
        l0.setLayoutData(lData);

        Label l1 = new Label(assignmentComposite, SWT.NONE);
        l1.setFont(FontsHolder.BASIC_GROUP_FONT);
        l1.setText("1");
        l1.setBackground(AccessControlEditor.white);
        l1.setForeground(AccessControlEditor.tableHeaderColor);

        lData = new GridData();
        lData.widthHint = 25;
        lData.heightHint = 19;
        lData.horizontalIndent = 6;
        lData.horizontalSpan = 1;
        l1.setLayoutData(lData);

        Label l2 = new Label(assignmentComposite, SWT.NONE);
        l2.setFont(FontsHolder.BASIC_GROUP_FONT);
        l2.setText("2");
        l2.setBackground(AccessControlEditor.white);
        l2.setForeground(AccessControlEditor.tableHeaderColor);
        l2.setLayoutData(lData);

        Label l3 = new Label(assignmentComposite, SWT.NONE);
        l3.setFont(FontsHolder.BASIC_GROUP_FONT);
        l3.setText("3");
        l3.setBackground(AccessControlEditor.white);
        l3.setForeground(AccessControlEditor.tableHeaderColor);
        l3.setLayoutData(lData);

        Label l4 = new Label(assignmentComposite, SWT.NONE);
        l4.setFont(FontsHolder.BASIC_GROUP_FONT);
        l4.setText("4");
        l4.setBackground(AccessControlEditor.white);
        l4.setForeground(AccessControlEditor.tableHeaderColor);
        l4.setLayoutData(lData);

        Label l5 = new Label(assignmentComposite, SWT.NONE);
        l5.setFont(FontsHolder.BASIC_GROUP_FONT);
        l5.setText("5");
        l5.setBackground(AccessControlEditor.white);
        l5.setForeground(AccessControlEditor.tableHeaderColor);
        l5.setLayoutData(lData);

        Label l6 = new Label(assignmentComposite, SWT.NONE);
        l6.setFont(FontsHolder.BASIC_GROUP_FONT);
        l6.setText("6");
        l6.setBackground(AccessControlEditor.white);
        l6.setForeground(AccessControlEditor.tableHeaderColor);
        l6.setLayoutData(lData);

        Label l7 = new Label(assignmentComposite, SWT.NONE);
        l7.setFont(FontsHolder.BASIC_GROUP_FONT);
        l7.setText("7");
        l7.setBackground(AccessControlEditor.white);
        l7.setForeground(AccessControlEditor.tableHeaderColor);
        l7.setLayoutData(lData);

        Label l8 = new Label(assignmentComposite, SWT.NONE);
        l8.setFont(FontsHolder.BASIC_GROUP_FONT);
        l8.setText("8");
        l8.setBackground(AccessControlEditor.white);
        l8.setForeground(AccessControlEditor.tableHeaderColor);
        l8.setLayoutData(lData);

        Label line = new Label(assignmentComposite, SWT.SEPARATOR | SWT.HORIZONTAL);

        GridData lineData = new GridData();
        lineData.horizontalSpan = 12;
        lineData.widthHint = 552;
        line.setLayoutData(lineData);

        ScrolledComposite tableScroll = new ScrolledComposite(assignmentComposite, SWT.V_SCROLL);
        // Fixed 552 by 489 pixel viewport. Rows beyond that height scroll, by 20 pixels per arrow
        // step as set below.
        GridData tableScrollData = new GridData(552, 489);
        tableScrollData.horizontalSpan = 12;
        tableScrollData.verticalIndent = 0;
        tableScroll.setBackground(AccessControlEditor.white);
        tableScroll.setLayoutData(tableScrollData);

        final Composite table = new Composite(tableScroll, SWT.NONE);
        table.setBackground(AccessControlEditor.white);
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
        table.setLayout(tableLayout);
        tableScroll.setContent(table);
        tableScroll.getVerticalBar().setIncrement(20);

        IPanel panel = (IPanel) data.getParent();
        // Row counter for color parity: odd k gets backgroundOne and even k gets backgroundTwo.
        // The three fixed rows use k = 1, 2 and 3, so the first element row starts at 4 with
        // backgroundTwo.
        int k = 1;
        // The trailing 1 is the value every top-level row passes; rows nested under a screen pass
        // 2.
        assignments.add(new AssignmentElement(Messages.getString("editors.access.UserPreferences"),
                        panel.getNode("CP-SYS-PREFS"), this,
                        table, (k++ % 2 == 1) ? AccessControlEditor.backgroundOne
                                        : AccessControlEditor.backgroundTwo, 1));
        assignments.add(new AssignmentElement(Messages.getString("editors.access.Import"),
                        panel.getNode("CP-IMPORT"), this,
                        table, (k++ % 2 == 1) ? AccessControlEditor.backgroundOne
                                        : AccessControlEditor.backgroundTwo, 1));
        assignments.add(new AssignmentElement(Messages.getString("editors.access.Export"),
                        panel.getNode("CP-EXPORT"), this,
                        table, (k++ % 2 == 1) ? AccessControlEditor.backgroundOne
                                        : AccessControlEditor.backgroundTwo, 1));

        try {
            elementLoop:
            for (IObject obj : elements) {
                // Unwrapping first lets the duplicate check and the new rows work on the real
                // object.
                if (obj instanceof IWrapper) {
                    obj = ((IWrapper) obj).getRealObject();
                }

                boolean exists = false;

                // Linear search of the rows built so far; an element equal to any row's data gets
                // no second row.
                for (AssignmentElement ae : assignments) {
                    if (obj.equals(ae.getData())) {
                        exists = true;
                        break;
                    }
                }

                if (exists) {
                    continue;
                }

                // A container gets no row of its own. Each child is handled like a top-level
                // element, with a spacer, its own row and any nested rows.
                if (obj instanceof IContainer) {
                    for (IObject screen : ((IContainer) obj).getChildren()) {
                        if (screen instanceof IWrapper) {
                            screen = ((IWrapper) screen).getRealObject();
                        }

                        exists = false;

                        for (AssignmentElement ae : assignments) {
                            if (screen.equals(ae.getData())) {
                                exists = true;
                                break;
                            }
                        }

                        if (exists) {
                            // A container child that already has a row is skipped, and handling
                            // moves on to the container's next child.
                            continue;
                        }

                        //Spacer row before the element
                        if (!(screen instanceof IWrapper)) {
                            // In this branch the spacer is added only when a row follows it.
                            Composite fake = new Composite(table, SWT.NONE);
                            gd = new GridData(552, 10);
                            fake.setLayoutData(gd);
                            fake.setBackground(AccessControlEditor.white);

                            assignments.add(new AssignmentElement(screen, this,
                                    table, (k % 2 == 1) ? AccessControlEditor.backgroundOne
                                                    : AccessControlEditor.backgroundTwo, 1));
                            k++;
                        }

                        // Only screens add nested rows; other children get just their own row.
                        if (screen instanceof IScreen) {
                            //Add swap pages as siblings
                            if (((IScreen) screen).getScreenSubType().equals(CSType.SWAP)
                                            || ((IScreen) screen).getScreenSubType()
                                                            .equals(CSType.SWAP5)) {
                                // Swap screens must have a SWAP child node; each of its children
                                // becomes one row.
                                ConfigNode node = screen.getNode().getChild("SWAP");

                                for (int i = 0; i < node.getChildrenCount(); i++) {
                                    // A swap page row carries the screen, the value 2, -1, the
                                    // screen subtype and a page number. The page number is made by
                                    // dropping the first four characters of the child's name and
                                    // parsing the rest. A remainder that is not an integer throws
                                    // NumberFormatException, which the outer catch logs, ending
                                    // the build.
                                    assignments.add(new AssignmentElement(screen, this, table, (k
                                                    % 2 == 1) ? AccessControlEditor.backgroundOne
                                                                    : AccessControlEditor.backgroundTwo,
                                        2, -1,
                                        (CSType) ((IScreen) screen).getScreenSubType(),
                                        Integer.parseInt(node.getChildAt(i).getName().substring(4))));
                                    k++;
                                }
                            }

                            // Non-plan screens list each non-wrapper child as a nested row; plan
                            // screens instead get one row per sub-page name.
                            if (!((IScreen) screen).getScreenSubType()
                                            .equals(CSType.PLAN)
                                            && !((IScreen) screen).getScreenSubType().equals(
                                                CSType.PLAN5)) {
                                for (IObject frame : screen.getChildren()) {
                                    if (!(frame instanceof IWrapper)) {
                                        assignments.add(new AssignmentElement(frame, this, table,
                                                (k % 2 == 1) ? AccessControlEditor.backgroundOne
                                                                : AccessControlEditor.backgroundTwo,
                                            2));
                                        k++;
                                    }
                                }
                            } else if (((IScreen) screen).getScreenSubType().equals(CSType.PLAN)
                                            || ((IScreen) screen).getScreenSubType().equals(
                                                CSType.PLAN5)) {
                                String[] floors =
                                    ((IScreen) screen).getSubPageNames();

                                // Floor indexes are one-based: a plan with three sub-page names
                                // gets rows numbered 1, 2 and 3, all pointing at the same screen.
                                for (int i = 0; i < floors.length; i++) {
                                    assignments.add(new AssignmentElement(screen, this, table, (k
                                                    % 2 == 1) ? AccessControlEditor.backgroundOne
                                                                    : AccessControlEditor.backgroundTwo,
                                        2, i + 1));
                                    k++;
                                }
                            }
                        }
                    }
                } else {
                    // In this branch the spacer is added even when obj is a wrapper and gets no
                    // row of its own.
                    Composite fake = new Composite(table, SWT.NONE);
                    gd = new GridData(552, 10);
                    fake.setLayoutData(gd);
                    fake.setBackground(AccessControlEditor.white);

                    if (!(obj instanceof IWrapper)) {
                        assignments
                                .add(new AssignmentElement(obj, this, table,
                                    (k % 2 == 1) ? AccessControlEditor.backgroundOne
                                                    : AccessControlEditor.backgroundTwo, 1));
                        k++;
                    }

                    // Here the element itself, not a container child, is the screen whose swap
                    // pages, children or floors are listed.
                    if (obj instanceof IScreen) {
                        //Add swap pages as siblings
                        if (((IScreen) obj).getScreenSubType().equals(CSType.SWAP)
                                        || ((IScreen) obj).getScreenSubType().equals(CSType.SWAP5)) {
                            ConfigNode node = obj.getNode().getChild("SWAP");

                            for (int i = 0; i < node.getChildrenCount(); i++) {
                                assignments.add(new AssignmentElement(obj, this,
                                    table,
                                    (k % 2 == 1) ? AccessControlEditor.backgroundOne
                                                    : AccessControlEditor.backgroundTwo,
                                    2, -1,
                                    (CSType) ((IScreen) obj).getScreenSubType(),
                                    Integer.parseInt(node.getChildAt(i).getName().substring(4))));
                                k++;
                            }
                        }

                        final IScreen scr = (IScreen) obj;

                        if (!scr.getScreenSubType().equals(CSType.PLAN)
                                        && !scr.getScreenSubType().equals(CSType.PLAN5)) {
                            for (IObject screen : obj.getChildren()) {
                                //Skip feed and notification children of the welcome screen
                                if (obj.getNode().getName().equals("CP-WELCOME")) {
                                    String nodeName = screen.getNode().getName();

                                    // A null node name matches neither name, so that child keeps
                                    // its row.
                                    if ((nodeName != null) && (nodeName.equals("CP-FEED")
                                                    || nodeName.equals("CP-NOTIF"))) {
                                        continue;
                                    }
                                }

                                // Wrapper children are left out, so they get no nested row.
                                if (!(screen instanceof IWrapper)) {
                                    assignments.add(new AssignmentElement(screen, this,
                                            table, (k % 2 == 1) ? AccessControlEditor.backgroundOne
                                                            : AccessControlEditor.backgroundTwo, 2));
                                    k++;
                                }
                            }
                        } else if (scr.getScreenSubType().equals(CSType.PLAN)
                                        || scr.getScreenSubType().equals(CSType.PLAN5)) {
                            String[] floors = scr.getSubPageNames();

                            for (int i = 0; i < floors.length; i++) {
                                assignments.add(new AssignmentElement(scr, this, table, (k % 2 == 1)
                                                ? AccessControlEditor.backgroundOne
                                                : AccessControlEditor.backgroundTwo, 2, i + 1));
                                k++;
                            }
                        }
                    }
                }

                // Runs after every element, so the table keeps a size that fits the rows built so
                // far even if a later element throws.
                table.setSize(table.computeSize(SWT.DEFAULT, SWT.DEFAULT));
            }
        } catch (RuntimeException e) {
            // Logs and returns; the page keeps the rows built before the failure, and the dialog
            // stays usable.
            LogUtil.logError(this.getClass(), "Error in loadAssignments()", e);
        }
    }

    /**
     * Brings the named page to the top of the stack and sets the header title. A name that matches
     * none of the three only causes a redraw and a new layout. Switching to the assignment page
     * makes each row re-check which levels are active, so changes made on the access page show up
     * there.
     */
    void switchWorkspace(String name) {
        if (name.equals(GENERAL_SETTINGS)) {
            workspaceLayout.topControl = generalSettingsComposite;
            setWorkspaceTitle(GENERAL_SETTINGS);
        } else if (name.equals(ASSIGNMENT)) {
            workspaceLayout.topControl = assignmentComposite;
            setWorkspaceTitle(ASSIGNMENT);

            for (AssignmentElement elem : assignments) {
                elem.checkActiveLevels();
            }
        } else if (name.equals(ACCESS)) {
            workspaceLayout.topControl = accessComposite;
            setWorkspaceTitle(ACCESS);
        }

        // redraw and update repaint the header with its new title at once, before the workspace is
        // laid out again.
        headerComposite.redraw();
        headerComposite.update();
        workspace.getParent().layout(true, true);
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetDefaultSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * @param level access level, 0 to 8
     * @return the level's data, or null if the level is out of range
     */
    public AccessLevelElement getLevelData(Integer level) {
        // Unboxing means a null level throws NullPointerException. After loadAccessLevels, keys 0
        // to 8 hold the rows it built.
        if ((level >= 0) && (level < 9)) {
            return levelsData.get(level);
        }

        return null;
    }

    /**
     * @see org.eclipse.swt.events.SelectionListener#widgetSelected(org.eclipse.swt.events.SelectionEvent)
     */
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Only button events are handled; other sources are ignored.
        Object src = e.getSource();

        if (src instanceof Button) {
            Button button = (Button) e.getSource();

            if (button == helpButton) {
                HelpUtil.openHelp("modal_accesscontrol");
            } else if (button.equals(okButton)) {
                // OK applies first and then closes the shell.
                applyChanges();
                shell.dispose();
            } else if (button.equals(cancelButton)) {
                // Cancel disposes the shell, drops every gathered operation and calls
                // revertTimestamp with the application.
                shell.dispose();
                DoManager.getInstance().cancelGatheredOperations(data);
                revertTimestamp(data);
            } else if (button.equals(applyButton)) {
                applyChanges();
                // applyChanges has just executed the gathered operations, so gathering starts
                // again to collect edits for a later OK, Apply or Cancel.
                DoManager.getInstance().startGatherOperations(data);
            }
        }
    }

    /**
     * Saves every assignment row, records the level change, and then executes all gathered
     * operations together. Creating the SetDataOperation is enough, because its constructor hands
     * it to DoManager for execution; no reference to it is kept.
     */
    private void applyChanges() {
        for (AssignmentElement elem : assignments) {
            elem.save();
        }

        new SetDataOperation(data, initialData, levelsData);
        DoManager.getInstance().executeGatheredOperations(data);

        //Trash and rebuild access level UI
        initLevelsData(data);

        // Checked before disposal, because the StackLayout would otherwise still point at the
        // disposed page. The rebuilt page is put back on top only if the old page was there.
        boolean wasOnTop = (workspaceLayout.topControl == accessComposite);

        accessComposite.dispose();
        loadAccessLevels();

        if (wasOnTop) {
            workspaceLayout.topControl = accessComposite;
            accessComposite.getParent().layout(true, true);
        }
    }

    /**
     * Writes a level map into the application and its config tree. It is static so the undo
     * operation can run it without an editor. An active level with a non-empty name and PIN gets a
     * LEVELi node, an integer PIN and a name. An inactive level loses its node and its name. An
     * active level missing a name or PIN is left as it was.
     */
    private static void internalSetData(AccessControlApplication data,
        Map<Integer, AccessLevelElement> levelsData) {
        ConfigNode pinNode = data.getNode();

        if (pinNode == null) {
            pinNode = new ConfigNode();
            pinNode.setName(AccessControlEditor.CP_PIN_NODE);
            data.getNode().addChild(pinNode);
        }

        data.setLevelsData(levelsData);
        CPResourceManager manager = AccessControlEditor.getCPResourceManager(data);

        // Starts at 1 and stops before size, so a map keyed 0 to 8 has levels 1 to 8 written; key
        // 0 is kept only inside the map stored by setLevelsData.
        for (int i = 1; i < levelsData.size(); i++) {
            AccessLevelElement ale = levelsData.get(i);
            String ale_name = ale.getName();
            String ale_pin = ale.getPin();

            if (ale.isActive() && (ale_name != null) && !ale_name.equals("")
                            && (ale_pin != null) && !ale_pin.equals("")) {
                ConfigNode subNode = pinNode.getChild(AccessControlEditor.LEVEL + i);

                if (subNode == null) {
                    subNode = new ConfigNode();
                    subNode.setName(AccessControlEditor.LEVEL + i);
                    pinNode.addChild(subNode);
                }

                try {
                    // The PIN text is parsed to an int, so 0042 is stored as 42. A non-numeric PIN
                    // is logged, the node's PIN is not updated, and the name is still written
                    // below.
                    data.setProperty(AccessControlEditor.PIN, Integer.valueOf(
                        Integer.parseInt(ale_pin)), subNode);
                } catch (NumberFormatException e) {
                    LogUtil.logError(AccessControlEditor.class, "internalSetData() error parsing PIN: " + subNode,
                        e);
                }

                manager.set(data, AccessControlEditor.LEVEL + i + "."
                                + AccessControlEditor.NAME, ale_name);
            }

            if (!ale.isActive()) {
                ConfigNode subNode = pinNode.getChild(AccessControlEditor.LEVEL + i);

                if (subNode != null) {
                    pinNode.remove(subNode);
                    // The name is cleared only when a node existed, so an inactive level that was
                    // never stored changes nothing.
                    manager.set(data, AccessControlEditor.LEVEL + i + "."
                                    + AccessControlEditor.NAME, null);
                }
            }
        }
    }

    /**
     * Convenience method.
     * @return CPResourceManager for this PIN's panel.
     */
    private CPResourceManager getCPResourceManager() {
        return AccessControlEditor.getCPResourceManager(data);
    }

    /**
     * Convenience method.
     * @param data assumes it is inside of an IPanel.
     * @return CPResourceManager for this data object's panel.
     */
    static CPResourceManager getCPResourceManager(IObject data) {
        // Walks up the parent chain to the nearest panel. If none is found, it falls back to the
        // active editor's object when that is a panel; otherwise null is passed to
        // CPResourceManager.getInstance.
        IObject parent = data;

        while ((parent != null) && !(parent instanceof IPanel)) {
            parent = parent.getParent();
        }

        if (parent == null) {
            parent = EditorChanger.getActiveEditorObject();

            if (!(parent instanceof IPanel)) {
                parent = null;
            }
        }

        return CPResourceManager.getInstance((IPanel) parent);
    }

    /**
     * Do nothing.
     *
     * @see org.eclipse.swt.events.FocusListener#focusGained(org.eclipse.swt.events.FocusEvent)
     */
    @Override
    public void focusGained(FocusEvent e) {
        // do nothing
    }

    /**
     * Do nothing.
     *
     * @see org.eclipse.swt.events.FocusListener#focusLost(org.eclipse.swt.events.FocusEvent)
     */
    @Override
    public void focusLost(FocusEvent e) {
        // do nothing
    }

    /**
     * Disposes the overview, drops any operations still gathered, then calls revertTimestamp with
     * the application. The null check covers a close that happens before insertIntoLibrary created
     * the overview.
     */
    @Override
    public void atClose() {
        super.atClose();

        if (inside != null) {
            inside.dispose();
        }
        DoManager.getInstance().cancelGatheredOperations(data);

        revertTimestamp(data);
    }

    /**
     * Undoable change of the access levels: execute and redo write newData, and undo writes
     * oldData back, each through internalSetData. The constructor adds the default undo context
     * and executes the operation at once through DoManager, so constructing it applies the change.
     */
    public class SetDataOperation extends AbstractOperation
        implements IDoManagerOperation {
        Map<Integer, AccessLevelElement> oldData;
        Map<Integer, AccessLevelElement> newData;
        AccessControlApplication obj = null;

        public SetDataOperation(AccessControlApplication object,
            Map<Integer, AccessLevelElement> oldData, Map<Integer, AccessLevelElement> newData) {
            super(Messages.getString("menu.undo.setValueOp"));
            addContext(DoManager.getDefaultContext());
            this.oldData = oldData;
            this.obj = object;
            this.newData = newData;
            DoManager.getInstance().execute(this);
        }

        /**
         * @see org.eclipse.core.commands.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
         *      org.eclipse.core.runtime.IAdaptable)
         */
        @Override
        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            AccessControlEditor.internalSetData(obj, newData);

            return Status.OK_STATUS;
        }

        /**
         * @see org.eclipse.core.commands.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
         *      org.eclipse.core.runtime.IAdaptable)
         */
        @Override
        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            // Redo writes the same newData map that execute wrote.
            AccessControlEditor.internalSetData(obj, newData); // redo: same as setting the new value
            return Status.OK_STATUS;
        }

        /**
         * @see org.eclipse.core.commands.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
         *      org.eclipse.core.runtime.IAdaptable)
         */
        @Override
        public IStatus undo(IProgressMonitor monitor, IAdaptable info)
            throws ExecutionException {
            try {
                // Any error during undo is logged, and OK is still returned.
                AccessControlEditor.internalSetData(obj, oldData); // undo - reset from old value
            } catch (Throwable t) {
                LogUtil.logError(this.getClass(), "Error in undo", t);
            }

            return Status.OK_STATUS;
        }

        /**
         * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
         */
        @Override
        public IObject getChangedIObject() {
            // Reports the application as the object this operation changed.
            return obj;
        }

        /**
         * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
         */
        @Override
        public List<IObject> getRemovedIObjects() {
            // nothing is to be added back in
            return null;
        }
    }

    /**
     * @return data
     */
    public AccessControlApplication getData() {
        return data;
    }

    /**
     * @param data
     */
    public void setData(AccessControlApplication data) {
        this.data = data;
    }

    /**
     * Dispose.
     */
    public void dispose() {
        // Unlike atClose, this has no null check; inside exists only after insertIntoLibrary has
        // run.
        inside.dispose();
    }
}
