/*
 * Edits the IR remote control application in a dialog with two workspace pages, general settings
 * and a functions list, chosen from the overview area in the library. The constructor starts
 * gathering undoable operations for the application and reads the functions into channels: first
 * the descriptors that have addresses, then the scenes whose id carries the sequence prefix, then
 * one trailing blank channel. Each function row shows a number, a drop-target label and, for an
 * address, value controls stored in valueComposites at the same index. keepValues copies those
 * values back into channels before a drop or a delete rebuilds the rows. Apply and OK queue an
 * UpdateOperation and run the gathered operations, and closing the dialog cancels whatever is
 * still gathered.
 */
package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.dpe.DP2Bit;
import com.zennotec.cp.sys.dpe.DPColor;
import com.zennotec.cp.sys.dpe.DPDate;
import com.zennotec.cp.sys.dpe.DPDimming;
import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.cp.sys.dpe.DPTime;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog of the IR remote control application: general settings and the list of functions. A
 * function is a group address with the value to send, or a scene of the scene application. The
 * list ends with a blank function; dropping an address or a scene on it adds one.
 */
public class IRRemoteControlFunctionEditor extends DefaultEditorDialog {

    /**
     * The application whose descriptors, config node and properties are edited; it is also the key
     * under which DoManager gathers operations.
     */
    protected IRRemoteEditorApplication appl;
    /**
     * Builds the general settings tab from the dialog subgroups. It is set only by the first
     * constructor, so it stays null after the (Shell, int) constructor.
     */
    private PropertiesControlsManager propMngr;
    /** Edited functions, ending with the blank one. */
    private Vector<Channel> channels = new Vector<Channel>();
    /** The value controls of each function, null for scenes and functions not shown. */
    private Vector<Controls> valueComposites = new Vector<Controls>();
    /**
     * Created in insertIntoLibrary and used by insertIntoWorkspace, so the library has to be
     * filled before the workspace.
     */
    private OverviewArea overview;
    private ActionsViewComposite actionsComposite;
    /**
     * generalPage and functionsPage are built the first time they are opened and afterwards only
     * shown or hidden; rows holds the function rows in a four-column grid.
     */
    private Composite workspace, generalPage, functionsPage, rows;

    public IRRemoteControlFunctionEditor(Shell parent, IRRemoteEditorApplication appl) {
        super(parent);
        this.appl = appl;
        setTitleBarName(Messages.getString("editors.irremote.titleBarName"));
        // From here on, operations are gathered until Apply or OK runs them or atClose cancels
        // them.
        DoManager.getInstance().startGatherOperations(appl);
        propMngr = new PropertiesControlsManager(shell,
                appl.getPropertyDescriptors().getDialogSubGroups(), appl, ColorHolder.emptyColor);
        // Needs appl to be set already, because readChannels reads its descriptors and config
        // node.
        readChannels();
    }

    /**
     * appl and propMngr stay null and channels stays empty, since readChannels is not called here.
     */
    public IRRemoteControlFunctionEditor(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * The value a newly assigned address starts with, by its data type.
     */
    public static Object getDefaultDPValue(GroupAddress ga) {
        String eibType = ga.getType();
        String function = ga.getFunction();
        // Type and function strings are compared exactly, and any type not listed falls through to
        // the empty string at the end. A null type throws, and a null function throws only in the
        // branches that test it.
        if (eibType.equals("UINT1")) {
            return Boolean.FALSE;
        } else if (eibType.equals("UINT2")) {
            return new DP2Bit(false, false);
        } else if (eibType.equals("UINT4")) {
            // The dimming step is 0 for the two listed functions and 1 for every other UINT4
            // function.
            return new DPDimming(false, (byte) (function.equals("3.007") || function.equals("3.008") ? 0 : 1));
        } else if (eibType.equals("UINT8") || eibType.equals("BYTE8")) {
            return Long.valueOf(0);
        } else if (eibType.equals("UINT16")) {
            // The listed functions hold whole numbers, so they start as a Long; every other UINT16
            // function starts as a Double.
            if (function.equals("7.001") || function.equals("7.010") || function.equals("8.001")
                    || function.equals("7.005") || function.equals("7.006") || function.equals("7.012")
                    || function.equals("22.101")) {
                return Long.valueOf(0);
            }
            return Double.valueOf(0.0);
        } else if (eibType.equals("BYTE3")) {
            // Time and date defaults come from the current clock, and the time's day field starts
            // at 0.
            Calendar now = Calendar.getInstance();
            if (function.equals("10.001")) {
                return new DPTime(0, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
            } else if (function.equals("11.001")) {
                // Calendar months count from 0, hence the +1, so March gives 3.
                return new DPDate(now.get(Calendar.DAY_OF_MONTH), now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR));
            } else if (function.equals("232.600")) {
                return new DPColor();
            }
            // Other BYTE3 functions start as an empty string, which getValueFromChannel later
            // reads back as plain text.
            return "";
        } else if (eibType.equals("FLOAT")) {
            if (function.equals("231.001")) {
                // The language comes from the default locale through Controls.check. If that gives
                // null, the IPP.language system property ("en" when unset) is made into a locale
                // and passed to Controls.getCountry.
                String language = Controls.check(Locale.getDefault());
                if (language == null) {
                    language = Controls.getCountry(new Locale(System.getProperty("IPP.language", "en")));
                }
                return new DPLanguage(language);
            } else if (function.equals("12.001") || function.equals("13.001") || function.equals("13.010")
                    || function.equals("13.012")) {
                return Long.valueOf(0);
            }
            return Double.valueOf(0.0);
        }
        return "";
    }

    public PropertiesControlsManager getPropMngr() {
        return propMngr;
    }

    public Vector<Controls> getValueComposites() {
        return valueComposites;
    }

    /**
     * The value the controls show for the channel's address; the channel's own value when the
     * controls are missing or hold no usable value.
     */
    @SuppressWarnings("unchecked")
    public Object getValueFromChannel(Controls controls, Channel channel) {
        GroupAddress ga = channel.getGA();
        // Scenes and the blank function have no address, and disposed or missing controls can't be
        // read, so in those cases the stored value stands.
        if (ga == null || controls == null || controls.isDisposed()) {
            return channel.getDPValue();
        }
        try {
            String eibType = ga.getType();
            String function = ga.getFunction();
            if (eibType.equals("UINT1")) {
                // Control 0 is read as a number, so any non-zero selection means true.
                return Boolean.valueOf(intAt(controls, 0) != 0);
            } else if (eibType.equals("UINT2")) {
                int v = intAt(controls, 0);
                // Control 0 packs two flags: bit 1 becomes the first DP2Bit argument and bit 0 the
                // second, so 3 gives (true, true) and 2 gives (true, false).
                return new DP2Bit((v >> 1) != 0, (v & 1) != 0);
            } else if (eibType.equals("UINT4")) {
                // Control 0 gives the flag and control 1 the step, cast to a byte.
                return new DPDimming(intAt(controls, 0) != 0, (byte) intAt(controls, 1));
            } else if (eibType.equals("BYTE3") && function.equals("10.001")) {
                // For this function, control 0 is the day and control 1 must be a DateTime holding
                // hours, minutes and seconds. Any other control type throws ClassCastException,
                // which the catch below turns into the stored value.
                DateTime time = (DateTime) controls.getControlAt(1);
                return new DPTime(intAt(controls, 0), time.getHours(), time.getMinutes(), time.getSeconds());
            } else if (eibType.equals("BYTE3") && function.equals("11.001")) {
                DateTime date = (DateTime) controls.getControlAt(0);
                // DateTime months count from 0 like Calendar, so 1 is added here.
                return new DPDate(date.getDay(), date.getMonth() + 1, date.getYear());
            }
            // Every other type is parsed from control 0: from a text's contents, or from the
            // string form of a combo or spinner value. The default value decides the target type;
            // for example, a Long default turns " 42 " into 42.
            Control control = controls.getControlAt(0);
            Object def = getDefaultDPValue(ga);
            String text = control instanceof Text ? ((Text) control).getText()
                    : String.valueOf(valueAt(controls, 0));
            if (def instanceof Long) {
                // Non-numeric text throws NumberFormatException, which is caught below, so the
                // channel keeps its previous value.
                return Long.valueOf(Long.parseLong(text.trim()));
            } else if (def instanceof Double) {
                return Double.valueOf(Double.parseDouble(text.trim()));
            } else if (def instanceof String) {
                return text;
            }
        } catch (RuntimeException e) {
            // Any runtime failure while reading is logged, and the stored value is returned
            // instead of aborting the caller.
            LogUtil.logWarning(getClass(), "getValueFromChannel() " + ga, e);
        }
        // Also reached when the default is none of Long, Double or String, such as the DPColor and
        // DPLanguage defaults, so those values are never taken from the controls.
        return channel.getDPValue();
    }

    /**
     * A combo's selection index is mapped through Controls.getValue to the value behind that
     * entry. A spinner gives its number, a text its string, and any other control null.
     */
    @SuppressWarnings("unchecked")
    private static Object valueAt(Controls controls, int index) {
        Control control = controls.getControlAt(index);
        if (control instanceof Combo) {
            return controls.getValue(index, ((Combo) control).getSelectionIndex());
        } else if (control instanceof Spinner) {
            return Integer.valueOf(((Spinner) control).getSelection());
        } else if (control instanceof Text) {
            return ((Text) control).getText();
        }
        return null;
    }

    /**
     * Throws ClassCastException for a text value and NullPointerException for null. It is called
     * only inside getValueFromChannel's try block, which catches both.
     */
    private static int intAt(Controls controls, int index) {
        return ((Number) valueAt(controls, index)).intValue();
    }

    /** Shows value on the controls (combos, spinners and texts of the plain data types). */
    @SuppressWarnings("unchecked")
    private static void showValue(Controls controls, GroupAddress ga, Object value) {
        // Turns the model value into the plain number control 0 selects, the reverse of
        // getValueFromChannel; for example, DP2Bit (true, false) becomes 2. Dimming also sets its
        // step on control 1, and time sets its clock on the DateTime at index 1.
        Object plain = value;
        if (value instanceof Boolean) {
            plain = ((Boolean) value).booleanValue() ? 1 : 0;
        } else if (value instanceof DP2Bit) {
            plain = ((((DP2Bit) value).getControl() ? 1 : 0) << 1) + (((DP2Bit) value).getValue() ? 1 : 0);
        } else if (value instanceof DPDimming) {
            plain = ((DPDimming) value).getControl() ? 1 : 0;
            select(controls, 1, Integer.valueOf(((DPDimming) value).getValue()));
        } else if (value instanceof DPTime) {
            plain = ((DPTime) value).getDay();
            // These instanceof checks skip the clock or date when the row was built with other
            // controls.
            if (controls.getControlAt(1) instanceof DateTime) {
                DateTime time = (DateTime) controls.getControlAt(1);
                time.setTime(((DPTime) value).getHours(), ((DPTime) value).getMinutes(), ((DPTime) value).getSeconds());
            }
        } else if (value instanceof DPDate) {
            if (controls.getControlAt(0) instanceof DateTime) {
                DateTime date = (DateTime) controls.getControlAt(0);
                date.setDate(((DPDate) value).getYear(), ((DPDate) value).getMonth() - 1, ((DPDate) value).getDay());
            }
        }
        // For a DPDate, plain is still the DPDate itself, and select does nothing with it when
        // control 0 is a DateTime.
        select(controls, 0, plain);
    }

    /**
     * Combo entries are matched by their string forms, so Integer 1 picks an entry whose value
     * prints as "1". If several entries match, the last one wins; if none match, the combo keeps
     * its selection.
     */
    @SuppressWarnings("unchecked")
    private static void select(Controls controls, int index, Object value) {
        Control control = controls.getControlAt(index);
        if (control instanceof Combo) {
            Vector<ComboElement> elements = (Vector<ComboElement>) controls.getControlValuesAt(index);
            for (ComboElement element : elements) {
                if (String.valueOf(element.getValue()).equals(String.valueOf(value))) {
                    ((Combo) control).select(element.getIndex());
                }
            }
        } else if (control instanceof Spinner && value instanceof Number) {
            ((Spinner) control).setSelection(((Number) value).intValue());
        } else if (control instanceof Text && value != null) {
            ((Text) control).setText(value.toString());
        }
    }

    /**
     * Reads the functions: the addressed data points first, then the scenes.
     */
    private void readChannels() {
        // valueComposites is not cleared here; it is only resized at the end to match channels.
        channels.clear();
        List<DataPointDescriptor> dps = appl.getPropertyDescriptors().getDps();
        if (dps != null) {
            for (int i = 0; i < dps.size(); i++) {
                // hasDPD gives the descriptor index to use for position i, or a negative value to
                // skip that position.
                int index = appl.hasDPD(dps, i);
                if (index < 0) {
                    continue;
                }
                DataPointDescriptor dpd = dps.get(index);
                List<GroupAddress> addresses = dpd.getAddresses(appl);
                if (addresses == null || addresses.isEmpty()) {
                    continue;
                }
                Channel channel = new Channel();
                // Only the first address of a descriptor becomes the function. Its stored value is
                // used when present, otherwise that address's default.
                channel.setGA(addresses.get(0));
                Object value = dpd.getValue(appl);
                channel.setDPValue(value != null ? value : getDefaultDPValue(addresses.get(0)));
                channels.add(channel);
            }
        }
        SceneEditor se = SceneEditor.getInstance();
        // Scenes are loaded first so that sceneName can look up their names below.
        se.loadScenes(appl);
        ConfigNode scenes = appl.getNode().getChild("SCENES");
        // Scene nodes are read as SCENE0, SCENE1 and so on, and the loop stops at the first
        // missing number, so only a contiguous run from SCENE0 is read.
        for (int i = 0; scenes != null && scenes.getChild("SCENE" + i) != null; i++) {
            String id = (String) scenes.getChild("SCENE" + i).getProperty("$SCENE_ID");
            if (id == null || !id.startsWith("SEQUENCE.CP-SCN$SEQUENCE")) {
                continue;
            }
            Channel channel = new Channel();
            // The scene index is the number that follows the prefix, e.g. a tail of 4 gives index
            // 4. A non-numeric tail throws NumberFormatException.
            channel.setSceneIndex(Integer.parseInt(id.substring("SEQUENCE.CP-SCN$SEQUENCE".length())));
            channel.setSceneName(sceneName(channel.getSceneIndex()));
            channels.add(channel);
        }
        // This blank channel is the drop target for adding a function. valueComposites is sized to
        // match so that createRow can set each slot by index.
        channels.add(new Channel());
        valueComposites.setSize(channels.size());
    }

    private static String sceneName(int number) {
        for (SceneData sd : SceneEditor.getInstance().getScenes()) {
            if (sd.getNumber() == number) {
                return sd.getName();
            }
        }
        // The fallback label counts from 1, so scene number 0 with no SceneData is shown as the
        // scene label followed by 1.
        return Messages.getString("editors.scene.scene") + " " + (number + 1);
    }

    @Override
    public void insertIntoLibrary(Composite parent) {
        IPExpandBar libraryBar = new IPExpandBar(parent, SWT.V_SCROLL);
        libraryBar.createHeaderComposite(OVERVIEW_TITLE, true, false);
        overview = new OverviewArea(libraryBar.getControlComposite(), this);
        overview.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.addTitleControl(OVERVIEW_TITLE, overview.getControl());
        // group addresses and, on the scene page, the scenes to drop on the functions
        actionsComposite = insertActionsView(libraryBar, true, false, true);
        new TreeHolderImpl(actionsComposite.getScenePage(), SceneEditor.getInstance());
        libraryBar.setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    public void insertIntoWorkspace(Composite parent) {
        // Kept here because page() creates the pages inside this composite and show() lays it out.
        workspace = parent;
        overview.setInitTab();
    }

    private Composite page() {
        Composite page = new Composite(workspace, SWT.NONE);
        page.setLayout(new GridLayout(2, false));
        page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        page.setBackground(ColorHolder.backgroundPageColor);
        return page;
    }


    /**
     * Hidden pages are also excluded from the grid, so the visible page takes all the space. The
     * relayout also flushes nested layouts.
     */
    private void show(Composite page) {
        for (Composite c : new Composite[] { generalPage, functionsPage }) {
            // A page that has not been opened yet is still null, and a disposed one is skipped.
            if (c != null && !c.isDisposed()) {
                ((GridData) c.getLayoutData()).exclude = c != page;
                c.setVisible(c == page);
            }
        }
        workspace.layout(true, true);
    }

    public void openGeneralSettings() {
        setWorkspaceTitle(Messages.getString("editors.GeneralSettings"));
        // The page is built only once; later calls just show it again.
        if (generalPage == null) {
            generalPage = page();
            propMngr.createTabPane(generalPage);
        }
        show(generalPage);
    }

    public void openFunctionsOverview() {
        setWorkspaceTitle(Messages.getString("editors.irremote.functions"));
        if (functionsPage == null) {
            functionsPage = page();
            ScrolledComposite scroll = new ScrolledComposite(functionsPage, SWT.V_SCROLL);
            scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // Only horizontal expansion is set; the height comes from fillRows sizing rows, which
            // the scrolled composite then scrolls over.
            scroll.setExpandHorizontal(true);
            rows = new Composite(scroll, SWT.NONE);
            rows.setLayout(new GridLayout(4, false));
            scroll.setContent(rows);
            fillRows();
        }
        show(functionsPage);
    }

    private void fillRows() {
        // All old row widgets are disposed and every row is rebuilt from channels, so the index
        // each row listener captured always matches the current list.
        for (Control c : rows.getChildren()) {
            c.dispose();
        }
        for (int i = 0; i < channels.size(); i++) {
            createRow(i);
        }
        rows.setSize(rows.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        rows.layout(true, true);
    }

    private void createRow(final int i) {
        final Channel channel = channels.get(i);
        // The last channel is the blank one; it gets no delete button, only an empty label that
        // fills the fourth column.
        final boolean blank = i == channels.size() - 1;
        Label number = new Label(rows, SWT.NONE);
        number.setFont(FontsHolder.BOLD_8_FONT);
        number.setText(String.valueOf(i + 1));
        Label target = new Label(rows, SWT.BORDER);
        target.setLayoutData(new GridData(200, SWT.DEFAULT));
        target.setText(channel.getGA() != null ? GroupAddress.getAsLabel(channel.getGA())
                : channel.getSceneName() != null ? channel.getSceneName() : "");
        DropTarget drop = new DropTarget(target, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
        drop.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        drop.addDropListener(new DropTargetAdapter() {
            public void dragEnter(DropTargetEvent event) {
                // Only text transfers are accepted, and a default operation is turned into a copy
                // so the drop is allowed.
                if (event.detail == DND.DROP_DEFAULT) {
                    event.detail = DND.DROP_COPY;
                }
            }

            public void drop(DropTargetEvent event) {
                // i is the row's index at creation. It stays valid because every change that
                // alters channels also calls fillRows.
                dropOn(i, event);
            }
        });
        Composite valueComposite = new Composite(rows, SWT.NONE);
        valueComposite.setLayout(new GridLayout(1, false));
        valueComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        Controls controls = null;
        // Only address functions get value controls; scene rows and the blank row store null in
        // valueComposites.
        if (channel.getGA() != null) {
            controls = new Controls(channel.getGA(), valueComposite);
            showValue(controls, channel.getGA(), channel.getDPValue());
        }
        valueComposites.set(i, controls);
        if (blank) {
            new Label(rows, SWT.NONE);
            return;
        }
        Button delete = new Button(rows, SWT.PUSH);
        delete.setText(Messages.getString("editors.common.delete"));
        delete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Shown values are saved first so edits in other rows survive the rebuild, and
                // both vectors drop the same index so they stay aligned.
                keepValues();
                channels.remove(i);
                valueComposites.remove(i);
                fillRows();
            }
        });
    }

    /** Stores the shown values in the channels before the rows are rebuilt. */
    private void keepValues() {
        for (int i = 0; i < channels.size(); i++) {
            if (valueComposites.get(i) != null) {
                channels.get(i).setDPValue(getValueFromChannel(valueComposites.get(i), channels.get(i)));
            }
        }
    }

    /**
     * An address dropped on a function makes it send that address's default value; a scene
     * dragged from the scene tree makes it start that scene.
     */
    private void dropOn(int i, DropTargetEvent event) {
        keepValues();
        Channel channel = channels.get(i);
        SceneEditor se = SceneEditor.getInstance();
        // A scene counts only when the scene editor is in its custom group and holds a drag index
        // within its scene list. That index is then reset to -1 so a later text drop isn't taken
        // as a scene.
        if ("custom group".equals(se.getSceneGroup()) && se.getDragData() >= 0
                && se.getDragData() < se.getScenes().size()) {
            SceneData sd = se.getScenes().get(se.getDragData());
            channel.setGA(null);
            channel.setDPValue(null);
            channel.setSceneIndex(sd.getNumber());
            channel.setSceneName(sd.getName());
            se.setDragData(-1);
        } else if (event.data instanceof String && Project.getActiveProject() != null) {
            // Only the first line of the dropped text is looked up as an address; an unknown
            // address leaves the function unchanged.
            GroupAddress ga = Project.getActiveProject().getGroupAddress(((String) event.data).split("\n")[0].trim());
            if (ga == null) {
                return;
            }
            channel.setGA(ga);
            channel.setSceneName(null);
            // The new address starts from its default value, not from the previous function's
            // value.
            channel.setDPValue(getDefaultDPValue(ga));
        } else {
            return;
        }
        // A drop on the blank last row turns it into a function, so a new blank row is appended
        // after it.
        if (i == channels.size() - 1) {
            channels.add(new Channel());
            valueComposites.setSize(channels.size());
        }
        fillRows();
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == helpButton) {
            HelpUtil.openHelp("modal_irremote");
        } else if (e.getSource() == applyButton || e.getSource() == okButton) {
            // The channels vector itself is handed to the operation, and keepValues then writes
            // the shown values into its channels before the gathered operations are run.
            DoManager.getInstance().execute(new UpdateOperation(
                    Messages.getString("editors.irremote.updateElements"), appl, this, channels));
            keepValues();
            DoManager.getInstance().executeGatheredOperations(appl);
            // Gathering restarts at once so edits made after Apply are collected again; after OK
            // the shell is disposed and atClose cancels this new gathering.
            DoManager.getInstance().startGatherOperations(appl);
            if (e.getSource() == okButton) {
                shell.dispose();
            }
        } else if (e.getSource() == cancelButton) {
            shell.dispose();
        }
    }

    @Override
    public void atClose() {
        super.atClose();
        if (overview != null) {
            overview.dispose();
        }
        if (actionsComposite != null) {
            actionsComposite.removeMetaDataListeners();
        }
        // Operations gathered since the last Apply or OK, including everything on Cancel, are
        // cancelled here.
        DoManager.getInstance().cancelGatheredOperations(appl);
    }
}
