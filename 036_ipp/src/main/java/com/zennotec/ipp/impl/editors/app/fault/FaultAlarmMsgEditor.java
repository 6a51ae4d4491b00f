/*
 * Edits working copies of the fault application's channels in a dialog with two pages, general
 * settings and sensors, each built on first open and swapped by show. Each sensor row writes
 * straight into its channel, and fault scene number i is paired with channel i through scene(i).
 * Undo gathering for appl starts in the constructor. OK or Apply runs storeData, which turns the
 * edited list and the scenes into undoable operations and commits the batch. Cancel and atClose
 * drop the gathered operations instead.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.DefaultEditorDialog;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;
import com.zennotec.ipp.library.actions.ActionsViewComposite;
import com.zennotec.ipp.parameters.common.PropertiesControlsManager;

import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog of the fault and alarm messaging application: its general settings and one row per
 * sensor channel (sensor and confirmation addresses, report type, data type, acknowledgement,
 * blip, e-mail, alarm sound, texts and scene). The list always ends with a blank channel;
 * dropping a sensor address on it adds a channel.
 */
public class FaultAlarmMsgEditor extends DefaultEditorDialog {

    /**
     * The blank row adds a new channel only while the list, blank row included, has fewer than 100
     * entries. At 100 a sensor drop still sets the address, but no row follows it, so that row
     * stays last and keeps the blank layout.
     */
    private static final int MAX_CHANNELS = 100;

    protected FaultAlarmApplication appl;
    private PropertiesControlsManager propMngr;
    /** Edited copies of the application's channels, ending with the blank channel. */
    private Vector<Channel> channels = new Vector<Channel>();
    private OverviewArea overview;
    private ActionsViewComposite actionsComposite;
    /**
     * generalPage and sensorsPage stay null until first opened, and show skips the null ones; rows
     * holds one bordered composite per channel and is rebuilt by fillRows.
     */
    private Composite workspace, generalPage, sensorsPage, rows;
    private ScrolledComposite scroll;

    public FaultAlarmMsgEditor(Shell parent, FaultAlarmApplication appl) {
        super(parent);
        this.appl = appl;
        setTitleBarName(Messages.getString("editors.fault.titleBarName"));
        setWorkspaceTitle(Messages.getString("editors.fault.titleBarName"));
        // Gathering must begin before propMngr and the channel reading, so that everything done in
        // the dialog falls into the batch that OK or Apply executes and Cancel discards.
        DoManager.getInstance().startGatherOperations(appl);
        propMngr = new PropertiesControlsManager(shell,
                appl.getPropertyDescriptors().getDialogSubGroups(), appl, ColorHolder.emptyColor);
        readChannels();
    }

    /**
     * Sets no application: appl and propMngr stay null and channels stays empty.
     */
    public FaultAlarmMsgEditor(Shell parent, int style) {
        super(parent, style);
    }

    public PropertiesControlsManager getPropMngr() {
        return propMngr;
    }

    /**
     * Reads the channels from the configuration and gives each one its scene (fault scene i
     * belongs to channel i).
     */
    private void readChannels() {
        // The application is cleared and re-read from the configuration, and the rows edit the
        // clones in channels; storeData later hands that list to UpdateOperation.
        appl.clear();
        appl.readFromConfig();
        channels.clear();
        for (Channel c : appl.getElements()) {
            channels.add(c.clone());
        }
        SceneEditor se = SceneEditor.getInstance();
        se.loadScenes(appl);
        // Stops before the last entry, so the blank channel gets no scene here. Each call is made
        // for its effect: it renames the matching fault scene, or inserts one for a channel that
        // has none.
        for (int i = 0; i < channels.size() - 1; i++) {
            scene(i);
        }
    }

    /** The scene of channel i, created when the configuration has none yet. */
    private SceneData scene(int i) {
        // Requires i < channels.size(), since the channel's scene name is read. Every call, lookup
        // or creation, copies that name onto the scene.
        Vector<SceneData> scenes = SceneEditor.getInstance().getFaultScenes();
        for (SceneData sd : scenes) {
            if (sd.getNumber() == i) {
                sd.setName(channels.get(i).getSceneName());
                return sd;
            }
        }
        SceneData sd = new SceneData(appl.getNode().getName(), true);
        sd.setNumber(i);
        sd.setName(channels.get(i).getSceneName());
        // Keeps the scene list sorted by number. With numbers 0, 1, 3 and i = 2, pos stops at
        // index 2 before scene 3, and the new scene goes in between.
        int pos = 0;
        while (pos < scenes.size() && scenes.get(pos).getNumber() < i) {
            pos++;
        }
        scenes.add(pos, sd);
        return sd;
    }

    @Override
    public void insertIntoLibrary(Composite parent) {
        IPExpandBar libraryBar = new IPExpandBar(parent, SWT.V_SCROLL);
        libraryBar.createHeaderComposite(OVERVIEW_TITLE, true, false);
        overview = new OverviewArea(libraryBar.getControlComposite(), this);
        overview.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.addTitleControl(OVERVIEW_TITLE, overview.getControl());
        // the group addresses that are dropped on the sensor and confirmation fields
        actionsComposite = insertActionsView(libraryBar, false, true, false);
        libraryBar.setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    public void insertIntoWorkspace(Composite parent) {
        workspace = parent;
        // Needs insertIntoLibrary to have run first, because overview is created there.
        overview.setInitTab();
    }

    private void show(Composite page) {
        for (Composite c : new Composite[] { generalPage, sensorsPage }) {
            if (c != null && !c.isDisposed()) {
                ((GridData) c.getLayoutData()).exclude = c != page;
                c.setVisible(c == page);
            }
        }
        workspace.layout(true, true);
    }

    private Composite page() {
        Composite page = new Composite(workspace, SWT.NONE);
        page.setLayout(new GridLayout(1, false));
        page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        page.setBackground(ColorHolder.backgroundPageColor);
        // INHERIT_FORCE makes every child control draw with the page background.
        page.setBackgroundMode(SWT.INHERIT_FORCE);
        return page;
    }

    public void openGeneralSettings() {
        heading.setText(Messages.getString("editors.GeneralSettings"));
        if (generalPage == null) {
            generalPage = page();
            propMngr.createTabPane(generalPage);
        }
        show(generalPage);
    }

    public void openSensorsOverview() {
        heading.setText(Messages.getString("editors.fault.sensors"));
        if (sensorsPage == null) {
            sensorsPage = page();
            scroll = new ScrolledComposite(sensorsPage, SWT.V_SCROLL | SWT.H_SCROLL);
            scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            // Only horizontal expansion is set, so the content keeps its own height and the
            // vertical scrollbar works from the size that fillRows gives it.
            scroll.setExpandHorizontal(true);
            rows = new Composite(scroll, SWT.NONE);
            rows.setLayout(new GridLayout(1, false));
            scroll.setContent(rows);
            fillRows();
        }
        show(sensorsPage);
    }

    /**
     * Rebuilds every row from channels. This runs after each sensor drop and each delete, so the
     * index i captured by each row's listeners always matches the channel's current position.
     */
    private void fillRows() {
        for (Control c : rows.getChildren()) {
            c.dispose();
        }
        for (int i = 0; i < channels.size(); i++) {
            createRow(i);
        }
        // The ScrolledComposite shows its content at the content's own size, so without this the
        // rows would stay at zero or an outdated size.
        rows.setSize(rows.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        rows.layout(true, true);
    }

    private void createRow(final int i) {
        final Channel channel = channels.get(i);
        // The last entry is the blank row. It shows only the title and the two address fields and
        // returns before the delete button and the settings.
        final boolean blank = i == channels.size() - 1;
        Composite row = new Composite(rows, SWT.BORDER);
        row.setLayout(new GridLayout(6, false));
        row.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

        Label title = new Label(row, SWT.NONE);
        title.setFont(FontsHolder.BOLD_8_FONT);
        title.setText(Messages.getString("editors.fault.sensor") + " " + (i + 1));
        title.setLayoutData(span(6));

        final Label sensor = gaLabel(row, Messages.getString("editors.fault.sensor"), channel.getGASensor());
        dropGA(sensor, new GAReceiver() {
            public void set(GroupAddress ga) {
                channel.setGASensor(ga);
                // Dropping a sensor on the blank row appends a new blank channel and creates the
                // scene for row i. With rows 0 and 1 filled and 2 blank, a drop on row 2 gives
                // four entries and scene number 2, and the rebuild shows row 3 as blank.
                if (blank && channels.size() < MAX_CHANNELS) {
                    channels.add(new Channel());
                    scene(i);
                }
                fillRows();
            }
        });
        final Label confirm = gaLabel(row, Messages.getString("editors.fault.confirmText"), channel.getGAConfirmation());
        dropGA(confirm, new GAReceiver() {
            public void set(GroupAddress ga) {
                channel.setGAConfirmation(ga);
                // Only the label changes, since the row's layout stays the same and no rebuild is
                // needed.
                confirm.setText(GroupAddress.getAsLabel(ga));
            }
        });
        if (blank) {
            return;
        }
        Button delete = new Button(row, SWT.PUSH);
        delete.setText(Messages.getString("editors.common.delete"));
        delete.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                SceneEditor se = SceneEditor.getInstance();
                // scene(i) has to run before channels.remove(i), because it reads the name of
                // channel i. The scenes of later channels keep their numbers.
                se.removeData(scene(i), se.getInitialScnes(), true);
                channels.remove(i);
                fillRows();
            }
        });
        // The empty label fills the sixth cell of the second grid line (two address pairs, delete,
        // padding), so the three combos with their labels start together on the next line.
        new Label(row, SWT.NONE);

        // Each combo stores its selection index into the channel, so the item order of the value
        // arrays is the stored encoding.
        combo(row, "editors.fault.reportType", FaultAlarmApplication.VALUES, channel.getReportType())
                .addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        channel.setReportType(((Combo) e.widget).getSelectionIndex());
                    }
                });
        combo(row, "editors.fault.label1", FaultAlarmApplication.DATA_VALUES, channel.getDataType())
                .addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        channel.setDataType(((Combo) e.widget).getSelectionIndex());
                    }
                });
        combo(row, "editors.fault.label2", FaultAlarmApplication.SEND_VALUES, channel.getSendAck())
                .addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        channel.setSendAck(((Combo) e.widget).getSelectionIndex());
                    }
                });

        check(row, "editors.fault.blip", channel.isBlip()).addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                channel.setBlip(((Button) e.widget).getSelection());
            }
        });
        check(row, "editors.fault.alarmSound", channel.isAlarmSound()).addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                channel.setAlarmSound(((Button) e.widget).getSelection());
            }
        });
        check(row, "editors.fault.email", channel.isEmail()).addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                channel.setEmail(((Button) e.widget).getSelection());
            }
        });

        text(row, "editors.fault.emailLabel", channel.getEmailAddress()).addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                channel.setEmailAddress(((Text) e.widget).getText());
            }
        });
        text(row, "editors.fault.nameLabel", channel.getAlarmName()).addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                channel.setAlarmName(((Text) e.widget).getText());
            }
        });
        text(row, "editors.fault.reportText", channel.getReportText()).addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                channel.setReportText(((Text) e.widget).getText());
            }
        });
        text(row, "editors.fault.confirmText", channel.getConfirmationText()).addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                channel.setConfirmationText(((Text) e.widget).getText());
            }
        });
        text(row, "editors.fault.scene", channel.getSceneName()).addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                channel.setSceneName(((Text) e.widget).getText());
                // Renaming goes through scene(i), which also creates the scene if it is missing,
                // keeping the scene name equal to the field while typing.
                scene(i).setName(channel.getSceneName());
            }
        });
        Button edit = new Button(row, SWT.PUSH);
        edit.setText(Messages.getString("editors.editSceneButton"));
        edit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                SceneEditor se = SceneEditor.getInstance();
                // Opens the scene editor on this channel's scene within the initial scene list
                // that storeData later writes.
                se.initSceneEditor(se.getInitialScnes(), scene(i));
                se.open();
            }
        });
    }

    private interface GAReceiver {
        void set(GroupAddress ga);
    }

    private static GridData span(int n) {
        GridData gd = new GridData();
        gd.horizontalSpan = n;
        return gd;
    }

    private Label gaLabel(Composite row, String title, GroupAddress ga) {
        new Label(row, SWT.NONE).setText(title);
        Label label = new Label(row, SWT.BORDER);
        label.setLayoutData(new GridData(160, SWT.DEFAULT));
        label.setText(GroupAddress.getAsLabel(ga));
        return label;
    }

    /** Group addresses come from the library as text, one address a line. */
    private void dropGA(Control control, final GAReceiver receiver) {
        // DROP_DEFAULT is accepted so that dragEnter can turn a default drag into a copy; other
        // drag operations pass unchanged.
        DropTarget target = new DropTarget(control, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        target.addDropListener(new DropTargetAdapter() {
            public void dragEnter(DropTargetEvent event) {
                if (event.detail == DND.DROP_DEFAULT) {
                    event.detail = DND.DROP_COPY;
                }
            }

            public void drop(DropTargetEvent event) {
                // Only the first line of the dragged text is used, trimmed. Without an active
                // project, or for text that names no known group address, the drop does nothing.
                if (event.data instanceof String && Project.getActiveProject() != null) {
                    GroupAddress ga = Project.getActiveProject().getGroupAddress(
                            ((String) event.data).split("\n")[0].trim());
                    if (ga != null) {
                        receiver.set(ga);
                    }
                }
            }
        });
    }

    private Combo combo(Composite row, String key, String[] items, int selection) {
        new Label(row, SWT.NONE).setText(Messages.getString(key));
        Combo combo = new Combo(row, SWT.READ_ONLY);
        combo.setItems(items);
        combo.select(selection);
        return combo;
    }

    private Button check(Composite row, String key, boolean selection) {
        Button check = new Button(row, SWT.CHECK);
        check.setText(Messages.getString(key));
        check.setSelection(selection);
        check.setLayoutData(span(2));
        return check;
    }

    private Text text(Composite row, String key, String value) {
        new Label(row, SWT.NONE).setText(Messages.getString(key));
        Text text = new Text(row, SWT.BORDER);
        text.setLayoutData(new GridData(160, SWT.DEFAULT));
        // SWT's Text.setText rejects null, so a missing value shows as an empty field.
        text.setText(value == null ? "" : value);
        return text;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == helpButton) {
            HelpUtil.openHelp("modal_faultalarm");
        } else if (e.getSource() == applyButton || e.getSource() == okButton) {
            // OK and Apply both store first. OK then closes; Apply stays open and starts a new
            // batch, because the previous one was executed in storeData.
            storeData();
            if (e.getSource() == okButton) {
                close();
            } else {
                // Apply keeps the dialog open, so a fresh batch is started for the edits that follow.
                DoManager.getInstance().startGatherOperations(appl);
            }
        } else if (e.getSource() == cancelButton) {
            // The shell is disposed before the gathered operations are dropped, so the cancel does
            // not depend on any widget.
            close();
            DoManager.getInstance().cancelGatheredOperations(appl);
        }
    }

    private void close() {
        // The library's metadata listeners are removed before the actions view is disposed, and
        // the shell last.
        actionsComposite.removeMetaDataListeners();
        actionsComposite.dispose();
        shell.dispose();
    }

    /**
     * Writes the channels and their scenes as undoable operations, then commits what was
     * gathered.
     */
    private void storeData() {
        // Order matters: the channels are written first, then the fault scenes are stored inside a
        // configuration update, and only then is the gathered batch for appl executed as one step.
        DoManager.getInstance().execute(new UpdateOperation(Messages.getString("editors.fault.updateElements"),
                appl, this, channels));
        final SceneEditor se = SceneEditor.getInstance();
        DoManager.getInstance().execute(new ConfigurationUpdateOperation(appl, new Runnable() {
            public void run() {
                se.storeFaultScenes(se.getInitialScnes());
            }
        }, false));
        DoManager.getInstance().executeGatheredOperations(appl);
    }

    @Override
    public void atClose() {
        super.atClose();
        // overview is null when insertIntoLibrary never ran.
        if (overview != null) {
            overview.dispose();
        }
        // Whatever is still gathered for appl is discarded on any close, including the window's
        // own close button, which does not pass through widgetSelected.
        DoManager.getInstance().cancelGatheredOperations(appl);
    }
}
