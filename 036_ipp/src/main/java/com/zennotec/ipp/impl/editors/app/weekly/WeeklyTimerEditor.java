/*
 * Shows a dialog for editing a weekly timers application, with one page in the workspace at a
 * time: the general settings (built once, then only hidden), the year grid of the validity
 * intervals, the objects, or the page of one timer. Listeners on the pages write edits straight
 * into the timer and program objects. The grid keeps each interval's bit in the Day flags, and
 * those bits are copied into the special-day arrays only on Apply or OK while the interval page is
 * open. Undo operations are gathered from construction onward: Apply and OK execute them and start
 * a new batch, and closing discards whatever is still pending. Each program is tied to a weekly
 * scene of the shared SceneEditor by the number timer * 10 + program.
 */
package com.zennotec.ipp.impl.editors.app.weekly;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.gui.expand.IPExpandBar;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.undo.DoManager;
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
 * Weekly timers dialog: general settings, up to eight validity intervals (special days marked on
 * a year grid), the objects of the application and one page per timer with its ten programs.
 * Reading and writing the configuration is left to {@link WeeklyTimerLogic}.
 */
public class WeeklyTimerEditor extends DefaultEditorDialog {

    /** Day-of-year of each month's first day on a leap-year layout; the last entry is 366. */
    protected static final int[] MONTHS_LENGTH = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366 };
    /**
     * Suffixes of the message keys "editors.weekdays.*"; the index k matches the day index passed
     * to getSelectedDay and setSelectedDay.
     */
    private static final String[] WEEKDAY_KEYS = { "Monday", "Tuesday", "Wednesday", "Thursday",
            "Friday", "Saturday", "Sunday" };
    /**
     * Message keys of the three trigger choices of a program per validity interval; the combo
     * index stored in the program is the position in this array.
     */
    private static final String[] TRIGGER_KEYS = { "editors.weekly.trigger.always",
            "editors.weekly.trigger.inside", "editors.weekly.trigger.outside" };

    protected WeeklyTimersApplication appl;
    protected ConfigNode cnAutomation, cnConditions, cnPeriodicalTimers, cnTimers, cnSpecialDays, cnRules;
    protected SceneEditor sceneEditor;
    protected boolean sceneEditorOpened;
    protected Vector<Vector<SceneData>> sceneDataVector;
    /** Eight arrays of 366 days; special day i marks a day with bit (7 - i). */
    protected Vector<int[]> specialDays = new Vector<int[]>();
    protected Vector<String> specialDaysNames = new Vector<String>();
    /** Flags of each date, indexed [day of month][month]. */
    protected Day[][] days = new Day[31][12];
    protected Vector<WeeklyTimer> tempTimers = new Vector<WeeklyTimer>();
    protected Vector<String> tempNames = new Vector<String>();
    protected Vector<int[]> tempDays = new Vector<int[]>();
    protected OverviewArea overviewArea;
    protected ActionsViewComposite actionsComposite;

    private PropertiesControlsManager propMngr;
    private Composite workspace, page, generalPage;
    private Combo intervalCombo;
    private Text intervalName;
    private Button[][] dayButtons;

    /**
     * The order matters: gathering starts before any control can record a change, and the scenes
     * are loaded and the data read before initScenes matches scenes to programs.
     */
    public WeeklyTimerEditor(Shell parent, WeeklyTimersApplication appl) {
        super(parent);
        this.appl = appl;
        setTitleBarName(Messages.getString("editors.weekly.WeeklyTimer"));
        DoManager.getInstance().startGatherOperations(appl);
        propMngr = new PropertiesControlsManager(shell,
                appl.getPropertyDescriptors().getDialogSubGroups(), appl, ColorHolder.emptyColor);
        sceneEditor = SceneEditor.getInstance();
        sceneEditor.loadScenes(appl);
        readData();
        initScenes();
    }

    /**
     * Builds only the dialog base; appl, the property manager and the scene editor stay unset with
     * this constructor.
     */
    public WeeklyTimerEditor(Shell parent, int style) {
        super(parent, style);
    }

    /** Reads the timers, special days and names from the configuration. */
    public void readData() {
    }

    /** Writes the edited data back into the configuration. */
    protected void applyChanges() {
    }

    /**
     * Makes weekly scene i * 10 + j exist for every program j of every timer i, so the scene list
     * lines up with the programs.
     */
    private void initScenes() {
        Vector<SceneData> scenes = sceneEditor.getWeeklyScenes();
        Vector<SceneData> ordered = new Vector<SceneData>();
        // Example: program 3 of timer 2 gets scene number 23. The numbers stay distinct as long as
        // no timer has more than ten programs.
        for (int i = 0; i < appl.getElements().size(); i++) {
            WeeklyTimerProgram[] programs = appl.getElements().get(i).getPrograms();
            for (int j = 0; j < programs.length; j++) {
                int number = i * 10 + j;
                SceneData found = null;
                // No break, so if several scenes share a number, the last one in the list is used.
                for (SceneData sd : scenes) {
                    if (sd.getNumber() == number) {
                        found = sd;
                    }
                }
                if (found == null) {
                    // A program without a scene gets a new one owned by the application's node.
                    found = new SceneData(appl.getNode().getName(), true);
                    found.setNumber(number);
                }
                found.setName(programs[j].getSceneName());
                ordered.add(found);
            }
        }
        // The shared list is refilled in place, so the scene editor sees the new order, and any
        // weekly scene that matches no program is dropped.
        scenes.clear();
        scenes.addAll(ordered);
        // Called only once the list holds its final content.
        sceneEditor.initDpClones();
    }

    /**
     * Climbs the parents of the application to the first panel. If it finds none, it falls back to
     * the active editor object, but only when that is a panel; otherwise the result is null.
     */
    public IPanel getApplicationPanel() {
        IObject parent = appl;
        while (parent != null && !(parent instanceof IPanel)) {
            parent = parent.getParent();
        }
        if (parent == null) {
            parent = EditorChanger.getActiveEditorObject();
            if (!(parent instanceof IPanel)) {
                parent = null;
            }
        }
        return (IPanel) parent;
    }

    /**
     * Integer power by repeated multiplication; an exponent of zero or below gives 1. Used with
     * base 2, where interval 0 maps to bit 128 and interval 7 to bit 1.
     */
    protected static int pow(int base, int exponent) {
        int result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
        }
        return result;
    }

    /**
     * The special-day flags of a grid cell (0-based month and day); 0 for cells that are no
     * date.
     */
    protected int getSpecialDayFlag(int month, int day) {
        if (!isDate(month, day)) {
            return 0;
        }
        // Each array entry written by updateDays is either 0 or that interval's own distinct bit,
        // so their sum equals the bitwise OR of the intervals that contain the day.
        int flag = 0;
        for (int[] spDays : specialDays) {
            // Converts the cell to a day of the year, e.g. 1 March (month 2, day 0) gives index
            // 60.
            flag += spDays[day + MONTHS_LENGTH[month]];
        }
        return flag;
    }

    /**
     * Checks the day against the month's length taken from MONTHS_LENGTH. February allows 29 days
     * (60 - 31); 31 April (month 3, day 30) fails because 30 is not below 121 - 91.
     */
    private static boolean isDate(int month, int day) {
        return day < MONTHS_LENGTH[month + 1] - MONTHS_LENGTH[month];
    }

    /** Rebuilds the eight special-day arrays from the flags of the grid. */
    protected void updateDays() {
        for (int i = 0; i < specialDays.size(); i++) {
            int[] spDays = specialDays.get(i);
            // Interval i owns bit 2^(7 - i), the same bit that the grid buttons set and
            // showInterval reads.
            int bit = pow(2, 7 - i);
            for (int month = 0; month < 12; month++) {
                for (int day = 0; day < 31; day++) {
                    // Cells that are no date, or that have no Day object, leave their array entry
                    // unchanged.
                    if (isDate(month, day) && days[day][month] != null) {
                        // Stores the masked value, not 0 or 1, which is what getSpecialDayFlag
                        // relies on when it sums.
                        spDays[day + MONTHS_LENGTH[month]] = days[day][month].getFlags() & bit;
                    }
                }
            }
        }
    }

    /** Takes the name typed for the selected validity interval. */
    protected void updateSpecialDays() {
        // An empty name is refused, so clearing the field keeps the interval's previous name.
        if (intervalCombo != null && !intervalCombo.isDisposed() && intervalCombo.getSelectionIndex() >= 0
                && intervalName.getText().length() > 0) {
            specialDaysNames.set(intervalCombo.getSelectionIndex(), intervalName.getText());
        }
    }

    /** The name part of a timer label: "&lt;prefix&gt; 2 Hall" gives "Hall". */
    protected String findTimerName(String label) {
        // Strips the prefix, then drops the timer number up to the first space; a label with no
        // name after the number gives "".
        String name = label.substring(WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX.length()).trim();
        int space = name.indexOf(' ');
        return space != -1 ? name.substring(space + 1) : "";
    }

    protected void deleteTimer(int index) {
        appl.getElements().removeElementAt(index);
    }

    /** Opens the page named by a label of the side list. */
    protected void selectLabel(String label) {
        if (label.equals(Messages.getString("editors.weekly.generalSettings"))) {
            openGeneralSettings();
        } else if (label.equals(Messages.getString("editors.weekly.validationIntervals"))) {
            openValIntervalsOverview();
        } else {
            for (int i = 0; i < appl.getElements().size(); i++) {
                // The label is trimmed here but not in the two comparisons above, and timer labels
                // are matched against the localized "timer1", "timer2", ... keys.
                if (label.trim().equals(Messages.getString("editors.weekly.timer" + (i + 1)))) {
                    openTimerOverview(i);
                }
            }
        }
    }

    @Override
    public void insertIntoLibrary(Composite parent) {
        // The library side stacks the overview area under OVERVIEW_TITLE and an actions view in
        // one vertically scrolling expand bar.
        IPExpandBar libraryBar = new IPExpandBar(parent, SWT.V_SCROLL);
        libraryBar.createHeaderComposite(OVERVIEW_TITLE, true, false);
        overviewArea = new OverviewArea(libraryBar.getControlComposite(), this, appl);
        overviewArea.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.addTitleControl(OVERVIEW_TITLE, overviewArea.getControl());
        // group addresses to drop on the release objects and the objects of the application
        actionsComposite = insertActionsView(libraryBar, true, false, false);
        libraryBar.setLayoutData(new GridData(GridData.FILL_BOTH));
        libraryBar.getControlComposite().setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    public void insertIntoWorkspace(Composite parent) {
        workspace = parent;
        openGeneralSettings();
    }

    /** Replaces the shown page by a new empty one; the general settings page is only hidden. */
    private Composite newPage(String title, int columns) {
        // Only one extra page exists at a time; the previous one is disposed along with its
        // listeners.
        if (page != null && !page.isDisposed()) {
            page.dispose();
        }
        // The general page is kept, not disposed, so its property controls are built only once.
        showGeneralPage(false);
        setWorkspaceTitle(title);
        page = new Composite(workspace, SWT.NONE);
        page.setLayout(new GridLayout(columns, false));
        page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        page.setBackground(ColorHolder.backgroundPageColor);
        return page;
    }


    private void showGeneralPage(boolean show) {
        if (generalPage != null && !generalPage.isDisposed()) {
            ((GridData) generalPage.getLayoutData()).exclude = !show;
            generalPage.setVisible(show);
        }
    }

    private void showPage() {
        // A full relayout of all descendants is needed so that the controls of a freshly built
        // page get sizes.
        workspace.layout(true, true);
    }

    public void openGeneralSettings() {
        if (page != null && !page.isDisposed()) {
            page.dispose();
        }
        setWorkspaceTitle(Messages.getString("editors.weekly.generalSettings"));
        // Built lazily on the first visit; later visits only show it again.
        if (generalPage == null) {
            generalPage = new Composite(workspace, SWT.NONE);
            generalPage.setLayout(new GridLayout(1, false));
            generalPage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
            generalPage.setBackground(ColorHolder.backgroundPageColor);
            propMngr.createTabPane(generalPage);
        }
        showGeneralPage(true);
        showPage();
    }

    public void openObjectsOverview() {
        Composite p = newPage(Messages.getString("editors.Objects"), 1);
        new ObjectTreeItemImpl(p, display.getSystemColor(SWT.COLOR_DARK_GRAY), appl, this);
        showPage();
    }

    /**
     * The year grid of the selected validity interval: a checked date belongs to it.
     */
    public void openValIntervalsOverview() {
        Composite p = newPage(Messages.getString("editors.weekly.validityIntervals"), 1);
        Composite top = new Composite(p, SWT.NONE);
        top.setLayout(new GridLayout(2, false));
        intervalCombo = new Combo(top, SWT.READ_ONLY);
        // With no names, select(0) selects nothing, and the listeners below then see index -1.
        intervalCombo.setItems(specialDaysNames.toArray(new String[0]));
        intervalCombo.select(0);
        intervalName = new Text(top, SWT.BORDER);
        intervalName.setLayoutData(new GridData(180, SWT.DEFAULT));
        intervalName.setText(specialDaysNames.isEmpty() ? "" : specialDaysNames.get(0));
        intervalName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                int index = intervalCombo.getSelectionIndex();
                if (index < 0) {
                    return;
                }
                // Stores the typed name first; setItem then copies the stored name into the combo,
                // and the index is selected again so the combo keeps showing the edited entry.
                updateSpecialDays();
                intervalCombo.setItem(index, specialDaysNames.get(index));
                intervalCombo.select(index);
            }
        });

        Composite grid = new Composite(p, SWT.NONE);
        // Thirteen columns: a day-number label followed by one check box per month. The first row
        // is an empty corner cell followed by the month numbers 1 to 12.
        grid.setLayout(new GridLayout(13, true));
        new Label(grid, SWT.NONE);
        for (int month = 0; month < 12; month++) {
            new Label(grid, SWT.NONE).setText(String.valueOf(month + 1));
        }
        dayButtons = new Button[31][12];
        for (int day = 0; day < 31; day++) {
            new Label(grid, SWT.NONE).setText(String.valueOf(day + 1));
            for (int month = 0; month < 12; month++) {
                final Button b = new Button(grid, SWT.CHECK);
                final int d = day, m = month;
                // Cells such as 30 February are disabled, so only real dates can be checked.
                b.setEnabled(isDate(month, day));
                b.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // Toggles only the selected interval's bit in the date's flags, leaving
                        // the other intervals' bits intact; e.g. interval 2 sets or clears 32.
                        int bit = pow(2, 7 - intervalCombo.getSelectionIndex());
                        int flags = days[d][m].getFlags();
                        days[d][m].setFlags(b.getSelection() ? flags | bit : flags & ~bit);
                    }
                });
                dayButtons[day][month] = b;
            }
        }
        intervalCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Switching intervals loads that interval's name and redraws the check marks from
                // its bit.
                intervalName.setText(specialDaysNames.get(intervalCombo.getSelectionIndex()));
                showInterval();
            }
        });
        showInterval();
        showPage();
    }

    private void showInterval() {
        // When nothing is selected, interval 0 (bit 128) is shown.
        int bit = pow(2, 7 - Math.max(intervalCombo.getSelectionIndex(), 0));
        for (int day = 0; day < 31; day++) {
            for (int month = 0; month < 12; month++) {
                dayButtons[day][month].setSelection(days[day][month] != null
                        && (days[day][month].getFlags() & bit) != 0);
            }
        }
    }

    /**
     * The page of timer index: its name, the object it switches and its ten programs.
     */
    public void openTimerOverview(final int index) {
        final WeeklyTimer timer = appl.getElements().get(index);
        Composite p = newPage(WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " " + (index + 1), 1);
        // The scrolled content is given a fixed size at the end, once all program rows exist.
        ScrolledComposite scroll = new ScrolledComposite(p, SWT.V_SCROLL | SWT.H_SCROLL);
        scroll.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        Composite content = new Composite(scroll, SWT.NONE);
        content.setLayout(new GridLayout(1, false));
        scroll.setContent(content);

        Composite head = new Composite(content, SWT.NONE);
        head.setLayout(new GridLayout(3, false));
        final Text name = new Text(head, SWT.BORDER);
        name.setLayoutData(new GridData(180, SWT.DEFAULT));
        name.setText(timer.getName() == null ? "" : timer.getName());
        name.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // The model name follows every keystroke; only the overview label waits, as the
                // listener below explains.
                timer.setName(name.getText());
            }
        });
        // the overview label takes the focus when its text changes, so it is renamed only when
        // the name is left or confirmed
        org.eclipse.swt.widgets.Listener rename = new org.eclipse.swt.widgets.Listener() {
            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                if (overviewArea.getActiveTimerLabel() != null) {
                    // Rebuilds the label in the form "prefix n name", the form findTimerName takes
                    // apart.
                    overviewArea.getActiveTimerLabel().setText(WeeklyTimer.WEEKLY_TIMER_NAME_PREFIX + " "
                            + (index + 1) + " " + timer.getName());
                }
            }
        };
        name.addListener(SWT.FocusOut, rename);
        name.addListener(SWT.DefaultSelection, rename);
        new Label(head, SWT.NONE).setText(Messages.getString("editors.weekly.releaseObject"));
        final Label ga = new Label(head, SWT.BORDER);
        ga.setLayoutData(new GridData(180, SWT.DEFAULT));
        ga.setText(GroupAddress.getAsLabel(timer.getGA()));
        DropTarget target = new DropTarget(ga, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK | DND.DROP_DEFAULT);
        target.setTransfer(new Transfer[] { TextTransfer.getInstance() });
        target.addDropListener(new DropTargetAdapter() {
            public void dragEnter(DropTargetEvent event) {
                // Accepts drags whose operation is left to the target by treating them as copies.
                if (event.detail == DND.DROP_DEFAULT) {
                    event.detail = DND.DROP_COPY;
                }
            }

            public void drop(DropTargetEvent event) {
                if (event.data instanceof String && Project.getActiveProject() != null) {
                    GroupAddress address = Project.getActiveProject().getGroupAddress(
                            ((String) event.data).split("\n")[0].trim());
                    if (address != null) {
                        timer.setGA(address);
                        ga.setText(GroupAddress.getAsLabel(address));
                    }
                }
            }
        });

        WeeklyTimerProgram[] programs = timer.getPrograms();
        for (int j = 0; j < programs.length; j++) {
            programRow(content, index, j, programs[j]);
        }
        // Computes the natural size of all rows; the scrolled composite scrolls within this size.
        content.setSize(content.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        showPage();
    }

    private void programRow(Composite parent, final int timerIndex, final int j, final WeeklyTimerProgram program) {
        Composite row = new Composite(parent, SWT.BORDER);
        // The per-program controls share ten columns; the weekday and interval groups below each
        // span all ten, so they start on lines of their own.
        row.setLayout(new GridLayout(10, false));

        final Text sceneName = new Text(row, SWT.BORDER);
        sceneName.setLayoutData(new GridData(140, SWT.DEFAULT));
        sceneName.setText(program.getSceneName());
        sceneName.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                // Renames both the program and its scene (number timerIndex * 10 + j), so the
                // names stay paired as initScenes set them.
                program.setSceneName(sceneName.getText());
                SceneData sd = scene(timerIndex, j);
                if (sd != null) {
                    sd.setName(sceneName.getText());
                }
            }
        });
        timeField(row, "editors.weekly.startTime", program.getStartTime(), new TimeSetter() {
            public void set(String time) {
                program.setStartTime(time);
            }
        });
        Button edit = new Button(row, SWT.PUSH);
        edit.setText(Messages.getString("editors.editSceneButton"));
        edit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                SceneData sd = scene(timerIndex, j);
                if (sd != null) {
                    // Opens the shared scene editor on this program's scene; the flag records that
                    // it was used. Nothing happens when no scene has the number.
                    sceneEditor.initSceneEditor(sceneEditor.getInitialScnes(), sd);
                    sceneEditorOpened = true;
                    sceneEditor.open();
                }
            }
        });
        final Button active = check(row, "editors.weekly.active", program.isActive());
        active.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                program.setActive(active.getSelection());
            }
        });
        final Button astro = check(row, "editors.weekly.astro", program.isAstro());
        astro.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                program.setAstro(astro.getSelection());
            }
        });
        final Button limited = check(row, "editors.weekly.astroLimit", program.isLimited());
        limited.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                program.setLimited(limited.getSelection());
            }
        });
        timeField(row, "editors.weekly.earlyLimit", program.getEarlyTime(), new TimeSetter() {
            public void set(String time) {
                program.setEarlyTime(time);
            }
        });
        timeField(row, "editors.weekly.lateLimit", program.getLateTime(), new TimeSetter() {
            public void set(String time) {
                program.setLateTime(time);
            }
        });

        Composite weekdays = new Composite(row, SWT.NONE);
        weekdays.setLayout(new GridLayout(7, false));
        GridData gd = new GridData();
        gd.horizontalSpan = 10;
        weekdays.setLayoutData(gd);
        for (int k = 0; k < 7; k++) {
            final int day = k;
            final Button b = check(weekdays, "editors.weekdays." + WEEKDAY_KEYS[k], program.getSelectedDay(k));
            b.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    program.setSelectedDay(day, b.getSelection());
                }
            });
        }
        Composite intervals = new Composite(row, SWT.NONE);
        intervals.setLayout(new GridLayout(8, false));
        gd = new GridData();
        gd.horizontalSpan = 10;
        intervals.setLayoutData(gd);
        // One combo per validity interval, with the interval name shown as its tooltip.
        for (int k = 0; k < specialDaysNames.size(); k++) {
            final int interval = k;
            final Combo c = new Combo(intervals, SWT.READ_ONLY);
            for (String key : TRIGGER_KEYS) {
                c.add(Messages.getString(key));
            }
            c.setToolTipText(specialDaysNames.get(k));
            // Clamps the stored trigger into the three choices, e.g. 5 shows as 2 and -1 as 0.
            c.select(Math.max(0, Math.min(2, program.getSpecailDay(k))));
            c.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    program.setSpecailDays(interval, c.getSelectionIndex());
                }
            });
        }
    }

    /**
     * Linear search of the weekly scenes for the number timerIndex * 10 + j; returns null when
     * none has it.
     */
    private SceneData scene(int timerIndex, int j) {
        for (SceneData sd : sceneEditor.getWeeklyScenes()) {
            if (sd.getNumber() == timerIndex * 10 + j) {
                return sd;
            }
        }
        return null;
    }

    private interface TimeSetter {
        void set(String time);
    }

    /**
     * A "hh:mm" field. A text that is no time of day is refused: the field turns back to the
     * last valid time when it loses the focus.
     */
    private void timeField(Composite row, String key, String value, final TimeSetter setter) {
        new Label(row, SWT.NONE).setText(Messages.getString(key));
        final Text text = new Text(row, SWT.BORDER);
        text.setLayoutData(new GridData(40, SWT.DEFAULT));
        // A missing time is shown as "00:00".
        text.setText(value == null ? "00:00" : value);
        text.addListener(SWT.FocusOut, new org.eclipse.swt.widgets.Listener() {
            // Starts from the initial text, so an invalid entry reverts to the last accepted value
            // and, before any valid entry, to the initial one.
            private String valid = text.getText();

            public void handleEvent(org.eclipse.swt.widgets.Event e) {
                // The model setter runs only on focus loss with a valid time, never while typing.
                if (isTime(text.getText())) {
                    valid = text.getText();
                    setter.set(valid);
                } else {
                    text.setText(valid);
                }
            }
        });
    }

    static boolean isTime(String s) {
        // One or two hour digits and exactly two minute digits: "7:05" passes, while "123:00" and
        // "7:5" fail here, and "24:00" and "12:60" fail the range check below.
        if (!s.matches("\\d{1,2}:\\d{2}")) {
            return false;
        }
        String[] parts = s.split(":");
        return Integer.parseInt(parts[0]) < 24 && Integer.parseInt(parts[1]) < 60;
    }

    private Button check(Composite parent, String key, boolean selection) {
        Button b = new Button(parent, SWT.CHECK);
        b.setText(Messages.getString(key));
        b.setSelection(selection);
        return b;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (e.getSource() == helpButton) {
            HelpUtil.openHelp("modal_weeklytimers");
        } else if (e.getSource() == applyButton || e.getSource() == okButton) {
            // Grid clicks only change the Day flags, so they are copied into the special-day
            // arrays, along with the typed name, only while the interval page is open.
            if (overviewArea.isValidationIntervalsOpened()) {
                updateDays();
                updateSpecialDays();
            }
            applyChanges();
            // Commits the edits gathered so far as one undoable batch, then at once starts a new
            // batch for later edits.
            DoManager.getInstance().executeGatheredOperations(appl);
            DoManager.getInstance().startGatherOperations(appl);
            if (e.getSource() == okButton) {
                shell.dispose();
            }
        } else if (e.getSource() == cancelButton) {
            // Cancel closes without executing, so atClose discards the gathered batch.
            shell.dispose();
        }
    }

    @Override
    public void atClose() {
        super.atClose();
        if (overviewArea != null) {
            overviewArea.dispose();
        }
        if (actionsComposite != null) {
            actionsComposite.removeMetaDataListeners();
        }
        // Discards whatever was gathered since the last Apply; after OK that is the batch started
        // just before closing.
        DoManager.getInstance().cancelGatheredOperations(appl);
    }
}
