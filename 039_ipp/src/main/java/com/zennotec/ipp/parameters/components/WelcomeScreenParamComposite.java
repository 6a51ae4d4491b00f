/*
 * Provides the inspector panel for a screen's name, its layout (grid or floor plan) and, depending
 * on that layout, either a single room image or a table of floor-plan pages with names and images.
 * The constructor reads the screen's pages into the `data` list, builds the left controls, loads
 * the name and layout from the screen, and registers itself as the screen's object listener. A
 * modify listener on the layout combo switches the screen type and replaces `rightComposite` with
 * the matching panel. Edits in the widgets are written straight to the screen, and screen events
 * flow back through `iObjectStateChanged` to refresh the widgets. The `inObjectEventUpdate` flag
 * marks those model-driven refreshes so that the combo listener opens no dialogs during them.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.core.util.ImageUtil;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.parameters.Activator;
import com.zennotec.ipp.objects.screens.ScreenProxy9;
import com.zennotec.ipp.objects.screens.WelcomeScreen9;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Class WelcomeScreenParamComposite.
 * UI for the Properties in inspectors context and provides a base to developed upon
 */
public class WelcomeScreenParamComposite extends DefaultExpandComposite
        implements SelectionListener,
        ISelectionChangedListener, FocusListener, KeyListener, IObjectListener, MouseListener {

    /**
     * Layout choices offered in the layout combo: index 0 is the grid layout, index 1 the floor plan.
     */
    public static final String[] LAYOUT_TYPES = {Messages.getString("WelcomeScreenParamComposite.Grid"), Messages.getString("WelcomeScreenParamComposite.FloorPlan")};
    /**
     * Column property ids for the table, matched by position to the two cell editors and checked
     * by `TableCellModifier` to tell the name column from the image column.
     */
    public static final String NAME_PROPERTY = "name";
    public static final String IMAGE_PROPERTY = "image";
    public static final String LAYOUT_LABEL = Messages.getString("WelcomeScreenParamComposite.Layout");
    /**
     * Holds the layout-specific panel: the grid panel or the floor-plan panel. It is disposed and
     * set to null before a new one is built, so at most one exists inside `elementsComposite` at a
     * time.
     */
    private Composite rightComposite;
    private Composite elementsComposite;
    private TableViewer tableViewer;
    private Button addButton, downButton, upButton, removeButton;
    /**
     * Row model of the floor-plan table and the viewer's input. Entry i stands for sub page i of
     * the screen, so every reorder, add or remove must keep the same index in both places.
     */
    private java.util.List<NameAndImageDataObject> data;
    private CTextField nameText;
    private IScreen screenData;
    private Combo layoutCombo;
    /**
     * The combo index last applied to the screen. It stays -1 until `updateData` runs, which lets
     * the combo listener skip its confirmation checks while it is first set up.
     */
    private int lastLayoutIndex = -1;

    //Elements for the type control panel
    private CTextField imageText; //Room image path
    /**
     * Opens the file chooser for the grid room image. It must be tested before the generic "..."
     * branch in `widgetSelected`, because its text is also "...".
     */
    private Button imageButton;
    private Button removeImage;

    /**
     * @param parent
     * @param screenData
     */
    public WelcomeScreenParamComposite(Composite parent, IScreen screenData) {
        // The page list is read before any widget exists, because `createTable` uses `data` as its
        // viewer input.
        super(parent);
        expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
        data = getPagesData(screenData);
        createComponents(expandComposite);
        // Runs after `createComponents`, so `nameText` and `layoutCombo` exist when `updateData`
        // fills them.
        initData(screenData);
        //Populate for the Control Panel
        if (layoutCombo.getSelectionIndex() == 0) {
            // Only the grid panel is built here. `createRightComposite` for the floor plan is
            // called only from the combo's modify listener.
            createRightCompositeGrid(elementsComposite);
        }
    }

    /**
     * Stores the screen, copies its name and layout into the widgets, and then subscribes to its
     * change events. `dispose` removes that subscription.
     */
    protected void initData(IScreen screenData) {
        this.screenData = screenData;
        updateData();
        screenData.addIObjectChangeListener(this);
    }

    /**
     * Maps the screen subtype onto the combo: STANDARD and STANDARD5 give index 0 (grid), and any
     * other subtype gives 1 (floor plan). It records the same index in `lastLayoutIndex`, so a
     * later combo change can be compared against the applied layout. With no screen it changes
     * nothing.
     */
    private void updateData() {
        if (screenData != null) {
            nameText.setText(screenData.getName());
            Object layout = screenData.getScreenSubType();
            if (layout == CSType.STANDARD || layout == CSType.STANDARD5) {
                layoutCombo.select(0);
                lastLayoutIndex = 0;
            } else {
                layoutCombo.select(1);
                lastLayoutIndex = 1;
            }
        }
    }

    /**
     * Builds one row per sub page. The image path is read through the screen's current sub page,
     * so each page is selected in turn before `getImagePath` is called, and the selection from
     * before the loop is restored afterwards.
     */
    private ArrayList<NameAndImageDataObject> getPagesData(IScreen screenData) {
        ArrayList<NameAndImageDataObject> result = new ArrayList<>();
        // With null names the list stays empty, but the previous sub page is still reselected
        // below.
        String[] names = screenData.getSubPageNames();
        int lastSelected = screenData.getSelectedSubPage();
        if (names != null) {
            for (int i = 0; i < names.length; i++) {
                screenData.selectSubPage(null, i);
                result.add(new NameAndImageDataObject(names[i], screenData.getImagePath()));
            }
        }
        // Restores the caller's sub page. Without this, the screen would be left on its last page
        // after every reload.
        screenData.selectSubPage(null, lastSelected);
        return result;
    }

    private void createComponents(Composite parent) {

        elementsComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.marginBottom = 6;
        // Two columns: the left name/layout composite and, next to it, the `rightComposite` that
        // the layout methods add later.
        layout.numColumns = 2;
        elementsComposite.setLayout(layout);
        elementsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        elementsComposite.setBackground(ColorHolder.parametersBackgroundColor);

        createLeftComposite(elementsComposite);
    }

    /**
     * Creates the composite that contains the Name and Layout field
     *
     * @param parent
     */
    private void createLeftComposite(Composite parent) {

        Composite leftComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginLeft = 10;
        layout.marginHeight = 0;
        leftComposite.setLayout(layout);
        leftComposite.setBackground(ColorHolder.parametersBackgroundColor);
        GridData gridData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        // A small height hint keeps the preferred height minimal, so the FILL alignment and
        // vertical grab decide the real height.
        gridData.heightHint = 3;
        gridData.widthHint = 205;
        leftComposite.setLayoutData(gridData);

        //Create name label and text field
        Label nameLabel = new Label(leftComposite, SWT.NULL);
        GridData nameLayoutData = new GridData();
        nameLabel.setText(Messages.getString("WelcomeScreenParamComposite.Name"));
        ControlUtils.setFontStyle(nameLabel, SWT.BOLD);
        nameLabel.setBackground(ColorHolder.parametersBackgroundColor);
        nameLayoutData.widthHint = 88;
        nameLabel.setLayoutData(nameLayoutData);
        nameText = ControlUtils.createText(leftComposite, this);
        GridData nameData = new GridData(GridData.FILL_HORIZONTAL);
        nameText.setLayoutData(nameData);
        // Tags the field with the title key. `ControlUtils.createText` received this object, so
        // focus and key events from the field reach `focusLost` and `keyPressed`.
        nameText.setData(IScreen.Keys.TITLE.getKey());

        //Create layout label and combo
        Label layoutLabel = new Label(leftComposite, SWT.NULL);
        GridData lLayoutData = new GridData();
        layoutLabel.setText(Messages.getString("WelcomeScreenParamComposite.Layot"));
        ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
        layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
        lLayoutData.widthHint = 88;
        lLayoutData.verticalIndent = 3;
        layoutLabel.setLayoutData(lLayoutData);
        layoutCombo = ControlUtils.createCombo(leftComposite, null);
        layoutCombo.setItems(LAYOUT_TYPES);
        // Selected before the modify listener is attached, so this initial selection does not
        // switch the screen type.
        layoutCombo.select(0);
        layoutCombo.setData(LAYOUT_LABEL);
        GridData layoutComboGridData = new GridData(GridData.FILL_HORIZONTAL);
        layoutCombo.setLayoutData(layoutComboGridData);

        // Applies a layout change to the screen. It first asks for confirmation when the screen
        // has child objects, and it refuses the floor plan when the parent panel already has one.
        // It then switches the screen type, swaps the right panel, and widens the scrolled area to
        // fit. Each refusal or failure calls `updateData`, which reselects the combo from the
        // screen's real subtype.
        layoutCombo.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {

                final Combo layoutCombo = (Combo) e.getSource();
                // The checks apply only to a real change. That excludes both the first setup (-1)
                // and a selection equal to the layout already applied.
                if (lastLayoutIndex != -1 && lastLayoutIndex != layoutCombo.getSelectionIndex()) {
                    // Skipped during model-driven updates, so a subtype change coming from the
                    // screen never asks the user, and when there are no child objects nothing can
                    // be lost.
                    if (!inObjectEventUpdate && hasControlFrames()) {
                        int openQuestion = MessageDialog.openQuestionDialog(layoutCombo.getShell(),
                                Messages.getString("ControlScreenParamComposite.ChangeLayout"),
                                Messages.getString("ControlScreenParamComposite.DoYouWantToChange"));
                        // CANCEL and NO keep the current layout. updateData reselects the combo
                        // from the screen's subtype, and returning here leaves the screen type
                        // untouched.
                        if (openQuestion == MessageDialog.CANCEL || openQuestion == MessageDialog.NO) {
                            updateData();
                            return;
                        }
                    }
                    // Only one floor plan is allowed per parent panel. `ObjectUtil.getParentPanel`
                    // walks up from the screen's parent to find that panel.
                    if (layoutCombo.getSelectionIndex() == 1 && ObjectUtil.containsFloorPlan(ObjectUtil.getParentPanel(screenData.getParent()))
                            && !inObjectEventUpdate) {
                        MessageDialog.openInformationDialog(layoutCombo.getShell(),
                                Messages.getString("ControlScreenParamComposite.ChangeLayout"),
                                Messages.getString("FloorPlan.MaxNumber"));
                        updateData();
                        return;
                    }
                }
                if (layoutCombo.getSelectionIndex() == 1) {
                    try {
                        // The screen type is switched before the old panel is disposed. If
                        // `switchType` throws, the current panel stays in place and the combo is
                        // reset.
                        screenData.switchType(IScreen.Types.FLOOR_PLAN_SCREEN, null);
                        if (rightComposite != null) {
                            rightComposite.dispose();
                            rightComposite = null;
                        }
                        // The page list is reloaded after the switch, because the floor-plan table
                        // must show the pages of the switched screen.
                        data = getPagesData(screenData);
                        createRightComposite(elementsComposite);
                    } catch (IllegalStateException e1) {
                        LogUtils.log(IStatus.ERROR, "Error in modifyText()", e1);
                        updateData();
                        return;
                    } catch (IPPObjectOperationException e1) {
                        LogUtils.log(IStatus.ERROR, "Error in modifyText()", e1);
                        updateData();
                        return;
                    }
                } else if (layoutCombo.getSelectionIndex() == 0) {

                    try {
                        // Switching back to grid reuses the room image read by
                        // `createRightCompositeGrid` from the screen, so `data` is not reloaded
                        // here.
                        screenData.switchType(IScreen.Types.CONTROL_SCREEN, null);
                        if (rightComposite != null) {
                            rightComposite.dispose();
                            rightComposite = null;
                        }
                        createRightCompositeGrid(elementsComposite);
                    } catch (IllegalStateException e1) {
                        LogUtils.log(IStatus.ERROR, "Error in modifyText()", e1);
                        updateData();
                        return;
                    } catch (IPPObjectOperationException e1) {
                        LogUtils.log(IStatus.ERROR, "Error in modifyText()", e1);
                        updateData();
                        return;
                    }
                }
                ((ScrolledComposite) expandComposite.getParent()).setMinWidth(expandComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
                // The parent of `expandComposite` must be a `ScrolledComposite`; the cast in the
                // line above fails otherwise. The minimum width is recomputed because the two
                // right panels differ in width, and the deep layout then places the new panel.
                expandComposite.getParent().layout(true, true);
                // The index is recorded only after the layout was applied.
                lastLayoutIndex = layoutCombo.getSelectionIndex();
            }
        });
    }

    /**
     * Creates the composite that contains the Floor Plan configuration
     *
     * @param parent
     */
    private void createRightComposite(Composite parent) {
        // Builds the floor-plan panel: a separator, a heading, the page table and its edit
        // buttons. It is stored in `rightComposite` so that the next layout switch can dispose it.
        rightComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 5;
        layout.marginWidth = 0;
        layout.marginLeft = 15;
        layout.marginHeight = 0;
        layout.numColumns = 4;
        rightComposite.setLayout(layout);
        rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
        // The panel fills and grabs the space left of the 205 px left composite, while the small
        // height hint lets the grab decide the height.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.grabExcessHorizontalSpace = true;
        gridData.heightHint = 3;
        rightComposite.setLayoutData(gridData);

        //Create separator line
        ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 4);

        //Create sketches label
        Label layoutLabel = new Label(rightComposite, SWT.NULL);
        GridData lLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        lLayoutData.horizontalSpan = 3;
        lLayoutData.horizontalIndent = 10;
        layoutLabel.setText(Messages.getString("WelcomeScreenParamComposite.Sketches" + getMaxTableElementsCount()));
        ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
        layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
        layoutLabel.setLayoutData(lLayoutData);

        //Create table
        createTable(rightComposite);

        //Create buttons to manipulate table
        createButtons(rightComposite);
    }

    /**
     * Creates the composite that contains the Small Room configuration
     *
     * @param parent
     */
    private void createRightCompositeGrid(Composite parent) {
        rightComposite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 5;
        layout.marginWidth = 0;
        layout.marginLeft = 15;
        layout.marginHeight = 0;
        layout.numColumns = 4;
        rightComposite.setLayout(layout);
        rightComposite.setBackground(ColorHolder.parametersBackgroundColor);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.grabExcessHorizontalSpace = true;
        gridData.heightHint = 3;
        rightComposite.setLayoutData(gridData);

        //Create separator line
        ControlUtils.createSeparator(rightComposite, SWT.VERTICAL, 4);

        //Create "Room Images" label
        Label layoutLabel = new Label(rightComposite, SWT.NULL);
        GridData lLayoutData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        lLayoutData.horizontalSpan = 3;
        lLayoutData.horizontalIndent = 10;
        layoutLabel.setText(Messages.getString("SmallRoomCSParamComposite.RoomImage"));
        ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
        layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
        layoutLabel.setLayoutData(lLayoutData);

        //Create image path text field
        imageText = new CTextField(rightComposite, SWT.BORDER);
        // The path field spans one of the four columns, and the browse and remove buttons follow
        // in the next two.
        GridData nameData = new GridData();
        nameData.horizontalSpan = 1;
        nameData.widthHint = 300;
        nameData.horizontalIndent = 10;
        imageText.setLayoutData(nameData);
        imageText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        // The room-view key is stored as widget data, and focus events come to `focusLost`, which
        // resets the field to the screen's stored path.
        imageText.setData(IScreen.Keys.ROOM_VIEW_PATH.getKey());
        imageText.addFocusListener(this);
        String imagePath = screenData.getImagePath();
        // A missing path shows as an empty field.
        imageText.setText(imagePath == null ? "" : screenData.getImagePath());

        imageButton = new Button(rightComposite, SWT.PUSH);
        imageButton.setText("...");
        imageButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        Font font = imageButton.getFont();
        FontData[] fontData = font.getFontData();
        for (int i = 0; i < fontData.length; i++) {
            FontData fontDataItem = fontData[i];
            fontDataItem.setHeight(10);
        }
        // The copied font data is set to height 10 before a new font is made from it. The button's
        // dispose listener frees that font, because SWT fonts created in code are not freed on
        // their own.
        final Font scaledFont = new Font(null, fontData);
        imageButton.setFont(scaledFont);
        imageButton.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                scaledFont.dispose();
            }
        });
        GridData layoutComboGridData = new GridData(SWT.BEGINNING);
        layoutComboGridData.horizontalIndent = 10;
        layoutComboGridData.widthHint = 20;
        layoutComboGridData.heightHint = 18;
        imageButton.setBackground(new Color(null, 250, 250, 5));
        imageButton.setLayoutData(layoutComboGridData);
        imageButton.addSelectionListener(this);

        removeImage = new Button(rightComposite, SWT.PUSH);
        // Clears the room image. It is enabled only while the screen has a non-empty image path,
        // and `removeImage` and `browseActionGrid` keep it in step.
        removeImage.setImage(ResourceManager.getImage("IP_PB_delete_def.png", null));
        GridData removeImageLayout = new GridData(SWT.BEGINNING);
        removeImageLayout.horizontalIndent = 6;
        removeImageLayout.widthHint = 20;
        removeImageLayout.heightHint = 18;
        removeImage.setLayoutData(removeImageLayout);
        removeImage.addSelectionListener(this);
        removeImage.setEnabled(imagePath != null && !imagePath.equals(""));
    }

    /**
     * Creates the table
     *
     * @param parent
     */
    private void createTable(Composite parent) {
        // The two-column container puts the header labels above the table, because the table's own
        // header is hidden.
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 1;
        layout.marginWidth = 1;
        layout.marginRight = 1;
        layout.marginHeight = 1;
        layout.numColumns = 2;
        container.setLayout(layout);
        GridData tableData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        tableData.widthHint = 320;
        tableData.horizontalIndent = 10;
        container.setLayoutData(tableData);
        // Three columns: designation, file, and a third column with no cell editor that holds a
        // "..." browse button for each row.
        String[] columnTitles = {Messages.getString("WelcomeScreenParamComposite.Designation"), Messages.getString("WelcomeScreenParamComposite.File"), "..."};

        //Configure the column formatting
        Label column0 = new Label(container, SWT.NONE);
        // The 140 px width hint matches the width of table column 0, so the label lines up with
        // its column.
        GridData colLayout0 = new GridData(SWT.FILL);
        column0.setText(columnTitles[0]);
        column0.setBackground(ColorHolder.parametersBackgroundColor);
        colLayout0.widthHint = 140;
        column0.setLayoutData(colLayout0);
        column0.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        Label column1 = new Label(container, SWT.NONE);
        GridData colLayout1 = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        column1.setText(columnTitles[1]);
        column1.setBackground(ColorHolder.parametersBackgroundColor);
        colLayout1.horizontalIndent = 1;
        column1.setLayoutData(colLayout1);
        column1.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        // SINGLE selection keeps a single row index for the move, remove and cell-modify code.
        Table table = new Table(container, SWT.FLAT | SWT.FULL_SELECTION | SWT.SINGLE);
        GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tData.horizontalSpan = 2;
        table.setLayoutData(tData);
        table.setHeaderVisible(false);
        table.setLinesVisible(true);
        table.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        // The header labels take the table's own background, so they read as part of it.
        column0.setBackground(table.getBackground());
        column1.setBackground(table.getBackground());

        for (int i = 0; i < columnTitles.length; i++) {
            TableColumn tableColumn = new TableColumn(table, SWT.FLAT);
            tableColumn.setText(columnTitles[i]);
        }

        table.getColumn(0).setWidth(140);
        table.getColumn(1).setWidth(150);
        table.getColumn(2).setWidth(30);

        // `TableContentProvider` serves both content and labels for the `NameAndImageDataObject`
        // rows. Selection changes go to `selectionChanged` to update the buttons.
        tableViewer = new TableViewer(table);
        TableContentProvider tableProvider = new TableContentProvider();
        tableViewer.setContentProvider(tableProvider);
        tableViewer.setLabelProvider(tableProvider);
        tableViewer.addSelectionChangedListener(this);

        // Only two editors exist for the three columns, and `TableCellModifier` refuses the image
        // property, so the file column changes only through the "..." button.
        CellEditor[] editors = new CellEditor[2];
        editors[0] = new TextCellEditor(table);
        editors[1] = new TextCellEditor(table);
        String[] properties = {NAME_PROPERTY, IMAGE_PROPERTY};
        tableViewer.setCellEditors(editors);
        tableViewer.setCellModifier(new TableCellModifier(tableViewer));
        tableViewer.setColumnProperties(properties);
        // The input is the same list object that the add and move handlers change in place, and
        // each `refresh` then redraws from it.
        tableViewer.setInput(data);

        // A TableEditor places a "..." button in column 2 of each row. The button keeps its
        // TableItem as data, so `browseAction` can find the row index, and the row keeps its
        // editor under "editor", so removal and `updatePages` can dispose it.
        TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            TableEditor editor = new TableEditor(table);
            Button button = new Button(table, SWT.PUSH);
            button.setText("...");
            button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
            button.setData(items[i]);
            button.addSelectionListener(this);
            button.pack();
            editor.minimumWidth = button.getSize().x;
            editor.horizontalAlignment = SWT.LEFT;
            editor.setEditor(button, items[i], 2);
            // Every row created later must also get an "editor" entry, because
            // `removeButtonSelected` and `updatePages` cast this value and use it without a null
            // check.
            items[i].setData("editor", editor);
        }

        // The table's resize events go to `ControlListenerImpl`, which is given the table.
        ControlListenerImpl controlListener = new ControlListenerImpl(table);

        table.addControlListener(controlListener);
    }

    /**
     * Creates the buttons to modify the table
     *
     * @param parent
     */
    private void createButtons(Composite parent) {
        // A two-column grid lays the buttons out as up, add on the first row and down, remove on
        // the second.
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 8;
        layout.verticalSpacing = 3;
        layout.marginWidth = 1;
        layout.marginRight = 1;
        layout.marginLeft = 8;
        layout.marginHeight = 0;
        layout.numColumns = 2;
        container.setLayout(layout);
        container.setBackground(ColorHolder.parametersBackgroundColor);
        container.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));

        upButton = new Button(container, SWT.PUSH);
        upButton.setImage(ResourceManager.getImage("IP_PB_list-up_def.png", null));
        upButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        upButton.addSelectionListener(this);
        // Up and down stay disabled until `updateButtonsState` sees a selected row that can move.
        upButton.setEnabled(false);
        upButton.setBackground(ColorHolder.parametersBackgroundColor);
        //Enhances display of the buttons
        GridData imageLayoutData = new GridData();
        // This single GridData instance is shared by up, add and down, so changing it resizes all
        // three.
        imageLayoutData.widthHint = 20;
        imageLayoutData.heightHint = 18;
        upButton.setLayoutData(imageLayoutData);

        addButton = new Button(container, SWT.PUSH);
        addButton.setImage(ResourceManager.getImage("IP_PB_new_def.png", null));
        addButton.addSelectionListener(this);
        addButton.setLayoutData(imageLayoutData);

        downButton = new Button(container, SWT.PUSH);
        downButton.setImage(ResourceManager.getImage("IP_PB_list-down_def.png", null));
        downButton.addSelectionListener(this);
        downButton.setEnabled(false);
        downButton.setLayoutData(imageLayoutData);

        removeButton = new Button(container, SWT.PUSH);
        removeButton.setImage(ResourceManager.getImage("IP_PB_delete_def.png", null));
        removeButton.addSelectionListener(this);
        removeButton.setLayoutData(imageLayoutData);
        // Remove is enabled only when the viewer already has a selection.
        removeButton.setEnabled(!tableViewer.getSelection().isEmpty());
    }

    @Override
    public void selectionChanged(SelectionChangedEvent event) {
        Object src = event.getSource();
        // Only selection events from the page table change the button states.
        if (tableViewer.equals(src)) {
            updateButtonsState();
        }
    }

    /**
     * Derives the button states from the selected row. For example, with three rows and row 2
     * selected: remove on, up on, down off (it is the last row), and add on while 3 is below the
     * page maximum. With no selection (-1), remove, up and down are all off.
     */
    private void updateButtonsState() {

        int selIndex = tableViewer.getTable().getSelectionIndex();
        removeButton.setEnabled(selIndex != -1);
        upButton.setEnabled(selIndex > 0);
        downButton.setEnabled(selIndex != -1 && selIndex != data.size() - 1);
        addButton.setEnabled(data.size() < getMaxTableElementsCount());
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    /**
     * Sends clicks to the matching handler by comparing against the known buttons first. Any other
     * "..." button is a table-row browse button, whose data holds its TableItem.
     */
    @Override
    public void widgetSelected(SelectionEvent event) {

        Object src = event.getSource();
        if (src.equals(upButton)) {
            upButtonSelected();
        } else if (src.equals(downButton)) {
            downButtonSelected();
        } else if (src.equals(addButton)) {
            addButtonSelected();
        } else if (src.equals(removeButton)) {
            removeButtonSelected();
        } else if (src.equals(imageButton)) {         // GRID STUFF
            browseActionGrid(((Button) src).getData());
        } else if (src.equals(removeImage)) {
            removeImage();
        } else if (src instanceof Button) {
            Button btn = (Button) src;
            String text = btn.getText();
            if ("...".equals(text)) {
                browseAction(btn.getData());
            }
        }
    }

    /**
     * Clears the grid room image both in the field and on the screen, and then disables the
     * button, since there is nothing left to remove.
     */
    private void removeImage() {

        imageText.setText("");
        // The path is written to the screen object; the field text alone is not kept, as
        // `focusLost` shows.
        screenData.setImagePath(null);

        removeImage.setEnabled(false);
    }

    /**
     * Removes the selected row and the screen sub page at the same index. With nothing selected it
     * does nothing.
     */
    private void removeButtonSelected() {
        Table table = tableViewer.getTable();
        int index = table.getSelectionIndex();
        if (index != -1) {
            // The row's button and its TableEditor are disposed before the row is removed;
            // otherwise the button would stay on the table.
            TableEditor editor = (TableEditor) table.getItem(index).getData("editor");
            editor.getEditor().dispose();
            editor.dispose();
            // Removing a row shifts the rows below it up by one, so the same index is then removed
            // from the screen's sub pages.
            table.remove(index);
            try {
                screenData.removeSubPage(index);
            } catch (IPPObjectOperationException e) {

                LogUtils.log(IStatus.ERROR, "Error in removeButtonSelected()", e);
            }
            // The remaining buttons are positioned again to follow their rows after the shift.
            for (int i = 0; i < table.getItemCount(); i++) {
                ((TableEditor) table.getItem(i).getData("editor")).layout();
            }
            tableViewer.refresh();
            updateButtonsState();
        }
    }

    /**
     * Gets the TableItem's maximum count
     */
    private int getMaxTableElementsCount() {
        // The maximum page count comes from the screen subtype, which must be a `CSType` for the
        // cast to work. It caps the add button and appears in the heading text.
        CSType type = (CSType) screenData.getScreenSubType();
        return type.getMaxSubPageCount();
    }

    /**
     * Appends a new page at the end, provided the maximum is not reached. The row and its browse
     * button are created first, then the sub page is added on the screen, and the name the screen
     * gives it is copied back into the row.
     */
    private void addButtonSelected() {
        // This returns once the count has reached the maximum. For example, with a maximum of 4
        // and 4 rows, 4 > 3 is true.
        if (data.size() > getMaxTableElementsCount() - 1) {
            return;
        }
        Table table = tableViewer.getTable();
        int index = table.getSelectionIndex();
        index = data.size();
        // The row starts with no name and an empty image, and the name is filled in below from the
        // screen.
        NameAndImageDataObject object = new NameAndImageDataObject(null, "");
        data.add(object);
        // The refresh creates the TableItem for the new row, so `getItem(data.size() - 1)` below
        // can fetch it.
        tableViewer.refresh();
        TableItem item = table.getItem(data.size() - 1);
        TableEditor editor = new TableEditor(table);
        Button button = new Button(table, SWT.PUSH);
        button.setText("...");
        button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        button.setData(item);
        button.addSelectionListener(this);

        button.pack();
        editor.minimumWidth = button.getSize().x;
        editor.horizontalAlignment = SWT.LEFT;
        editor.setEditor(button, item, 2);
        // Stores the editor in the new row, as `createTable` does, so that remove and rebuild can
        // dispose the button.
        item.setData("editor", editor);
        updateButtonsState();
        // The new page is selected before its image path is set, because the path is read and
        // written through the selected sub page.
        screenData.addSubPage(null, index);
        screenData.selectSubPage(null, index);
        screenData.setImagePath(object.getImage());
        // The name is taken from the screen only after `addSubPage`, since the screen assigns it.
        String newName = screenData.getSubPageNames()[index];
        object.setName(newName);
        tableViewer.refresh();
    }

    /**
     * Moves the selected row one step down, except for the last row, and then moves the screen
     * page by +1 so that both orders stay the same.
     */
    private void downButtonSelected() {
        Table table = tableViewer.getTable();
        int index = table.getSelectionIndex();
        if (index != -1 && index != data.size() - 1) {
            // Inserting a copy two places ahead and then removing the original moves the row down.
            // For example, with [A, B, C] and index 1: add(3, B) gives [A, B, C, B], and remove(1)
            // gives [A, C, B].
            data.add(index + 2, data.get(index));
            data.remove(index);
            tableViewer.refresh();
            updateButtonsState();
            screenData.movePage(index, 1);
        }
    }

    /**
     * Moves the selected row one step up, except for the first row, and then moves the screen page
     * by -1.
     */
    private void upButtonSelected() {
        Table table = tableViewer.getTable();
        int index = table.getSelectionIndex();
        if (index > 0) {
            // Inserting a copy one place ahead shifts the original to index + 1, which is then
            // removed. For example, with [A, B, C] and index 2: add(1, C) gives [A, C, B, C], and
            // remove(3) gives [A, C, B].
            data.add(index - 1, data.get(index));
            data.remove(index + 1);
            tableViewer.refresh();
            updateButtonsState();
            screenData.movePage(index, -1);
        }
    }

    /**
     * Lets the user choose a floor-plan image for the row whose "..." button was clicked. `data`
     * is that button's TableItem, which is turned into a row index and passed to `setImage`.
     */
    protected void browseAction(Object data) {

        int index = getTableItemIndex((TableItem) data);
        // A hidden helper shell is the dialog's parent, so the dialog can be placed. It is
        // disposed as soon as the dialog returns.
        Shell dialogShell = new Shell(getControl().getShell());
        String[] extNames = {"*.jpg", "*.png", "*.gif"};
        FileDialog dialog = new FileDialog(dialogShell, SWT.OPEN | SWT.APPLICATION_MODAL);
        Rectangle bounds = getControl().getShell().getBounds();
        int shellWidth = dialogShell.getBounds().width;
        int shellHeight = dialogShell.getBounds().height;
        // The helper shell is centred on the main shell and then moved 200 px right and 200 px
        // down.
        dialogShell.setBounds(new Rectangle(bounds.x
                + (bounds.width - shellWidth) / 2 + 200, bounds.y
                + (bounds.height - shellHeight) / 2 + 200,
                shellWidth, shellHeight));
        dialog.setText(Messages.getString("LargeRoomCSParamComposite.ChooseImage"));
        // The dialog opens at the last chosen path, which is shared through
        // `IPPCore.LAST_FILE_PATH`.
        dialog.setFilterPath(IPPCore.LAST_FILE_PATH);
        dialog.setFilterNames(extNames);
        dialog.setFilterExtensions(extNames);
        String image = dialog.open();
        dialogShell.dispose();
        if (image != null) {
            // The chosen path is remembered only when the user did not cancel, since `open`
            // returns null on cancel.
            IPPCore.LAST_FILE_PATH = image;
            setImage(image, index);
        }
    }

    // Grid styles
    public void browseActionGrid(Object data) {
        // Sets the room-image size limit: 210x206 for a `ScreenProxy9`, and 526x402 otherwise.
        // Images above it are scaled to exactly these dimensions.
        int maxWidth = 0;
        int maxHeight = 0;
        if (screenData instanceof ScreenProxy9) {
            maxWidth = 210;
            maxHeight = 206;
        } else {
            maxWidth = 526;
            maxHeight = 402;
        }
        // The same offset helper-shell placement as in `browseAction` is used here.
        Shell dialogShell = new Shell(parent.getShell());
        String[] extNames = {"*.jpg", "*.png", "*.gif"};
        FileDialog dialog = new FileDialog(dialogShell, SWT.OPEN | SWT.APPLICATION_MODAL);
        Rectangle bounds = parent.getShell().getBounds();
        int shellWidth = dialogShell.getBounds().width;
        int shellHeight = dialogShell.getBounds().height;
        dialogShell.setBounds(new Rectangle(bounds.x
                + (bounds.width - shellWidth) / 2 + 200, bounds.y
                + (bounds.height - shellHeight) / 2 + 200,
                shellWidth, shellHeight));
        dialog.setText(Messages.getString("SmallRoomCSParamComposite.ChooseImage"));
        dialog.setFilterNames(extNames);
        dialog.setFilterExtensions(extNames);
        dialog.setFilterPath(IPPCore.LAST_FILE_PATH);
        String image = dialog.open();
        dialogShell.dispose();

        // check chosen image (does not exist ?);
        if (image != null) {
            File f = new File(image);
            IPPCore.LAST_FILE_PATH = image;
            // Accepts only an existing regular file and reports any other choice as missing.
            if (!f.isFile()) {
                MessageDialog.openErrorDialog(parent.getShell(),
                        Messages.getString("PanelParamComposite.Warning"),
                        Messages.getString("PropertiesControlsManager.file.not.exist") + ": " + image);
                return;
            }

            // check chosen image (Is this image already default ?);
            boolean resize = false;
            // Grid images are stored under an "s_" prefix. For example, room.png becomes
            // s_room.png.
            String newFileName = "s_" + f.getName();
            try {
                // Walks up the container chain to the nearest `IPanel`, which owns the resource
                // store. Without one the choice is dropped.
                IGenericContainer panelParent = screenData.getParent();
                while (panelParent != null) {
                    if (panelParent instanceof IPanel) {
                        break;
                    }
                    panelParent = panelParent.getParent();
                }
                if (panelParent == null) {
                    return;
                }
                File baseDir = CPResourceManager.getInstance(
                        panelParent != null ? (IPanel) panelParent : null).getResourceDirectory(
                        CPResourceManager.ResourceType.IMAGE, screenData);
                // The checks below run only for files from outside the panel's image directory. A
                // file already in that directory skips the default-name, resize-question and
                // overwrite checks.
                if (!baseDir.equals(f.getParentFile())) {
                    // We are currently not allowed to overwrite default images
                    if (CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.IMAGE).contains(
                            newFileName)) {
                        // Refuses the choice when the prefixed name matches a provided default
                        // image, so that default is not replaced.
                        MessageDialog.openErrorDialog(
                                parent.getShell(),
                                Messages.getString("PanelParamComposite.Warning"),
                                Messages.getString("PropertiesControlsManager.overwrite.default.not.allowed")
                                        + f.getName());
                        return;
                    }
                    // The user is asked before scaling. Agreeing sets `resize`, so the check after
                    // the copy step does not ask again.
                    if (ControlUtils.imageResizeNeeded(f, parent.getShell(), maxWidth, maxHeight, false)) {
                        int res = MessageDialog.openQuestionDialog(parent.getShell(),
                                Messages.getString("PanelParamComposite.Warning"),
                                Messages.getString("ImageResizeConfirmation"));
                        // CANCEL and NO drop the choice. Otherwise resizing is agreed.
                        if (res == MessageDialog.CANCEL || res == MessageDialog.NO) { // Is the user accept the resize question
                            return;
                        }
                        resize = true;
                    }

                    // Asks before replacing an earlier image that has the same prefixed name.
                    if (new File(baseDir, newFileName).exists()) {
                        int res = MessageDialog.openQuestionDialog(parent.getShell(),
                                Messages.getString("PanelParamComposite.Warning"),
                                Messages.getString("PropertiesControlsManager.ask.for.overwrite"));
                        if (res == MessageDialog.CANCEL || res == MessageDialog.NO) {
                            return;
                        }
                    }
                }
                // The scaled or copied image is first written into a "temp_scaled" directory under
                // the plug-in's temp location, which is created when missing.
                String tempDir = Activator.getTempFile().getPath() + File.separator + "temp_scaled";
                File targetDir = new File(tempDir);
                if (!targetDir.exists()) {
                    targetDir.mkdirs();
                }
                // When no resize was agreed above, this second check with the flag set to true
                // decides it, which covers files that skipped the first check.
                if (!resize) {
                    resize = ControlUtils.imageResizeNeeded(f, parent.getShell(), maxWidth, maxHeight, true);
                }
                // When no resize is wanted, -1 is passed for both dimensions instead of the
                // limits.
                int newWidth = resize ? maxWidth : -1;
                int newHeight = resize ? maxHeight : -1;
                boolean success = ImageUtil.createImage(image,
                        tempDir + File.separator + newFileName, newWidth, newHeight);
                if (success) {
                    image = tempDir + File.separator + newFileName;
                    // Only after the copy succeeds is the temp file registered as a panel image
                    // resource of this screen. The screen then stores the bare file name, not the
                    // full path.
                    CPResourceManager.getInstance(panelParent != null ? (IPanel) panelParent : null).addPanelResource(
                            new File(image), CPResourceManager.ResourceType.IMAGE, screenData, null);
                    imageText.setText(newFileName);
                    // Setting the path enables the remove button, which matches the rule used in
                    // `focusLost`.
                    screenData.setImagePath(newFileName);

                    removeImage.setEnabled(true);
                }
            } catch (IOException e) {
                LogUtils.log(IStatus.ERROR, "Error in browseImage()", e);
            }
        }
    }

    /**
     * Copies a floor-plan image for the page at `index` into the panel's resources and sets it as
     * that page's image. The limits are 589x318 for a `WelcomeScreen9` and 1006x562 otherwise. The
     * checks match those in `browseActionGrid`.
     */
    private void setImage(String image, int index) {
        int maxWidth = 0;
        int maxHeight = 0;
        if (screenData instanceof WelcomeScreen9) {
            maxWidth = 589;
            maxHeight = 318;
        } else {
            maxWidth = 1006;
            maxHeight = 562;
        }
        // An empty or null choice is ignored.
        if (image == null || "".equals(image)) {
            return;
        }
        File f = new File(image);
        if (!f.isFile()) {
            MessageDialog.openErrorDialog(parent.getShell(),
                    Messages.getString("PanelParamComposite.Warning"),
                    Messages.getString("PropertiesControlsManager.file.not.exist") + ": " + image);
            return;
        }

        // check chosen image (Is this image already default ?);
        boolean resize = false;
        // Floor-plan images use an "f_" prefix, which keeps them apart from the "s_" grid images.
        String newFileName = "f_" + f.getName();
        // The screen's direct parent must be an `IPanel`, unlike the parent walk in
        // `browseActionGrid`.
        File baseDir = CPResourceManager.getInstance(((IPanel) screenData.getParent())).getResourceDirectory(
                CPResourceManager.ResourceType.IMAGE, screenData);
        if (!baseDir.equals(f.getParentFile())) {
            // We are currently not allowed to overwrite default images
            if (CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.IMAGE).contains(
                    newFileName)) {
                MessageDialog.openErrorDialog(parent.getShell(),
                        Messages.getString("PanelParamComposite.Warning"),
                        Messages.getString("PropertiesControlsManager.overwrite.default.not.allowed") + f.getName());
                return;
            }

            if (ControlUtils.imageResizeNeeded(f, parent.getShell(), maxWidth, maxHeight, false)) {
                int res = MessageDialog.openQuestionDialog(parent.getShell(),
                        Messages.getString("PanelParamComposite.Warning"),
                        Messages.getString("ImageResizeConfirmation"));
                if (res == MessageDialog.CANCEL || res == MessageDialog.NO) { // Is the user accept the resize question
                    return;
                }
                resize = true;
            }

            if (new File(baseDir, newFileName).exists()) {
                int res = MessageDialog.openQuestionDialog(parent.getShell(),
                        Messages.getString("PanelParamComposite.Warning"),
                        Messages.getString("PropertiesControlsManager.ask.for.overwrite"));
                if (res == MessageDialog.CANCEL || res == MessageDialog.NO) {
                    return;
                }
            }
        }
        try {
            // Resource key for this floor. For example, index 0 gives
            // "CP-WELCOME.PLAN.FLOOR1.OUTLINE_PATH", because floors are numbered from 1.
            StringBuilder prop = new StringBuilder();
            prop.append("CP-WELCOME").append(".").append("PLAN").append(".");
            prop.append("FLOOR").append(index + 1)
                    .append(".").append("OUTLINE_PATH");
            String tempDir = Activator.getTempFile().getPath() + File.separator + "temp_scaled";
            File targetDir = new File(tempDir);
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }
            // When no resize was agreed, the check with the flag set to true decides it, as in
            // `browseActionGrid`.
            if (!resize) {
                resize = ControlUtils.imageResizeNeeded(f, parent.getShell(), maxWidth, maxHeight, true);
            }
            int newWidth = resize ? maxWidth : -1;
            int newHeight = resize ? maxHeight : -1;
            boolean success = ImageUtil.createImage(image,
                    tempDir + File.separator + newFileName, newWidth, newHeight);
            if (success) {
                image = tempDir + File.separator + newFileName;
                // The key is passed together with the new resource, so the panel links the image
                // to this floor.
                CPResourceManager.getInstance(((IPanel) screenData.getParent())).addPanelResource(new File(image),
                        CPResourceManager.ResourceType.IMAGE, screenData, prop.toString());
                // The page is selected first, because `setImagePath` applies to the selected sub
                // page.
                screenData.selectSubPage(null, index);
                screenData.setImagePath(newFileName);

            }
        } catch (IOException e) {
            LogUtils.log(IStatus.ERROR, "Error in setImage()", e);
        }
    }

    @Override
    public void focusGained(FocusEvent e) {
    }

    String longName = "";

    /**
     * @see FocusListener
     */
    @Override
    public void focusLost(FocusEvent e) {

        Object src = e.getSource();
        if (src.equals(nameText) && screenData != null) {
            changeName();
        } else if (src.equals(imageText)) {
            // The image field is not applied on focus loss. Instead it is reset to the screen's
            // stored path, so typed text is discarded, and the remove button follows the result.
            String imagePath = screenData.getImagePath();
            imageText.setText(imagePath != null ? imagePath : "");
            removeImage.setEnabled(imagePath != null && !imagePath.equals(""));
        }
    }

    @Override
    public void keyPressed(KeyEvent e) {

        Object src = e.getSource();
        if (src.equals(nameText)) {
            // Pressing Enter commits the name immediately. Otherwise the name is committed when
            // the field loses focus.
            if (e.character == '\r') {
                changeName();
            }
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    /**
     * Method called on exit of the field and on pressing "return" key in the field of the TextBox.
     */
    private void changeName() {

        String name = nameText.getText();
        // An empty name is ignored, and an unchanged name is not written again.
        if (!"".equals(name) && !screenData.getName().equals(name)) {
            screenData.setName(name);
        }
    }

    // Inner class
    class TableCellModifier implements ICellModifier {

        /**
         * Applies the name cells of the page table to the screen. The image column is read-only,
         * and its value changes only through the "..." browse buttons.
         */
        private TableViewer viewer;

        public TableCellModifier(TableViewer viewer) {
            this.viewer = viewer;
        }

        /**
         * Only the name column can be edited.
         */
        public boolean canModify(Object element, String property) {
            return !IMAGE_PROPERTY.equals(property);
        }

        public Object getValue(Object element, String property) {
            NameAndImageDataObject p = (NameAndImageDataObject) element;
            if (NAME_PROPERTY.equals(property)) {
                return p.getName();
            } else if (IMAGE_PROPERTY.equals(property)) {
                return p.getImage();
            }
            return null;
        }

        public void modify(Object element, String property, Object value) {
            // JFace passes the table item here, while `getValue` receives the row object. The
            // item's data is unwrapped to reach the `NameAndImageDataObject`.
            if (element instanceof Item) {
                element = ((Item) element).getData();
            }
            // The page index is taken from the table selection. SINGLE selection makes this the
            // row being edited.
            int index = tableViewer.getTable().getSelectionIndex();
            NameAndImageDataObject p = (NameAndImageDataObject) element;
            if (NAME_PROPERTY.equals(property)) {
                if (!value.equals(p.getName())) {
                    p.setName((String) value);
                    // The screen is written only when the name really changed.
                    screenData.setSubPage((String) value, 0, index);
                }
            }
            // The table may already be gone when an edit finishes as the composite closes, so it
            // is refreshed only while it still exists.
            if (!viewer.getTable().isDisposed()) {
                viewer.refresh();
            }
        }
    }

    /**
     * Gets index of item in table
     * @param item item
     * @return item index in table
     */
    private int getTableItemIndex(TableItem item) {
        // Finds the row by a linear scan of the current items, comparing by equality.
        TableItem[] items = tableViewer.getTable().getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (item.equals(items[i])) {
                    return i;
                }
            }
        }
        // An item that is not in the table gives -1.
        return -1;
    }

    /**
     * Checks whether the screen or any of its sub pages has children.
     */
    private boolean hasControlFrames() {

        // The screen counts as having content when it has direct children, or when any sub page
        // has children on its current page.
        if (screenData.getChildren() != null && screenData.getChildren().size() > 0) {
            return true;
        }
        String[] pages = screenData.getSubPageNames();
        if (pages != null) {
            // Each sub page is selected by name (index -1) so that its children can be read. The
            // first selection is restored on both the early and the normal return.
            int lastSelected = screenData.getSelectedSubPage();
            for (String page : pages) {
                screenData.selectSubPage(page, -1);
                Vector<IObject> children = screenData.getCurrentPageChildren();
                if (children != null && children.size() > 0) {
                    screenData.selectSubPage(null, lastSelected);
                    return true;
                }
            }
            screenData.selectSubPage(null, lastSelected);
        }
        return false;
    }

    @Override
    public void dispose() {
        if (screenData != null) {
            // When focus is inside this composite and the screen has no "mynotes" property, focus
            // moves to the combo before disposal. The focused field then gets its focus-lost
            // event, which lets `focusLost` commit a pending name.
            if (!layoutCombo.isDisposed()
                    && screenData.getIppProperty("mynotes") == null
                    && GuiUtil.isChildOf(expandComposite, layoutCombo.getDisplay().getFocusControl())) {
                layoutCombo.setFocus();
            }
            // Unsubscribing stops the screen from sending events to widgets that are about to be
            // disposed.
            screenData.removeIObjectChangeListener(this);
        }
        super.dispose();
    }

    /**
     * Set true while `iObjectStateChanged` pushes screen changes into the widgets. The combo
     * listener reads it to skip its dialogs, and the `finally` block always resets it.
     */
    boolean inObjectEventUpdate = false;

    @Override
    public void iObjectStateChanged(IObjectEvent evt) {

        // Only events for this screen are applied, and only while the name field still exists.
        IObject elem = evt.getElement();
        try {
            // A name change is copied into the field only when it differs, so the text is not
            // reset for a name that came from this field.
            if (elem == screenData && nameText != null && !nameText.isDisposed()) {
                if (evt.getType() == IObjectEvent.Type.IOBJECT_NAME_CHANGE
                        && !nameText.getText().equals(screenData.getName())) {
                    nameText.setText(elem.getName());
                } else if (evt.getType() == IObjectEvent.Type.IOBJECT_SUBTYPE_CHANGE) {
                    // A subtype change reselects the combo through `updateData` while the flag is
                    // set, so no confirmation dialog appears.
                    inObjectEventUpdate = true;
                    updateData();
                } else if (evt.getType() == IObjectEvent.Type.SUB_PAGE_ADD
                        || evt.getType() == IObjectEvent.Type.SUB_PAGE_REMOVE
                        || evt.getType() == IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE
                        || evt.getType() == IObjectEvent.Type.SUB_PAGE_REPOSITION) {
                    // Page adds, removals, moves and image changes rebuild the whole table,
                    // provided it exists. Only the floor-plan layout builds it.
                    inObjectEventUpdate = true;
                    if (tableViewer != null && !tableViewer.getTable().isDisposed()) {
                        updatePages();
                    }
                }
            }
        } finally {
            // The flag is cleared even when an update throws, so later user changes of the layout
            // still get their checks.
            inObjectEventUpdate = false;
        }

        // Kept outside the screen check: any image-change event with the grid panel present
        // resyncs the room-image field from the screen.
        if (imageText != null && evt.getType() == IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE
                && !imageText.isDisposed()) {
            // A null path shows as an empty field, and the remove button is enabled only for a
            // non-empty name.
            Object roomViewPath = screenData.getImagePath();
            String imageName = roomViewPath == null ? "" : roomViewPath.toString();

            if (!imageText.getText().trim().equals(imageName)) {
                imageText.setText(imageName);

                removeImage.setEnabled(imageName != null && !imageName.equals(""));
            }
        }
    }

    /**
     * Rebuilds the page table from the screen. Each row's button is tied to a TableItem, so all
     * old editors and buttons are disposed, the new rows are loaded, and fresh buttons are
     * attached to them.
     */
    private void updatePages() {

        // The list is read again from the screen, so the table matches the screen's order and
        // images rather than local edits.
        data = getPagesData(screenData);
        if (tableViewer != null && tableViewer.getContentProvider() != null) {
            Table table = tableViewer.getTable();
            TableItem[] items = table.getItems();
            for (int i = 0; i < items.length; i++) {
                // Every row is expected to carry its "editor" entry, which is set in
                // `createTable`, `addButtonSelected` and the loop below.
                TableEditor editor = (TableEditor) items[i].getData("editor");
                editor.getEditor().dispose();
                editor.dispose();
            }

            tableViewer.refresh();
            // The new list replaces the viewer input, and the following refresh creates the items
            // that receive the new buttons.
            tableViewer.setInput(data);

            tableViewer.refresh();

            // re-add buttons
            items = table.getItems();
            // The same setup as in `createTable`: the button keeps its item as data, and the item
            // keeps its editor under "editor".
            for (int i = 0; i < items.length; i++) {
                TableEditor editor = new TableEditor(table);
                Button button = new Button(table, SWT.PUSH);
                button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
                button.setText("...");
                button.setData(items[i]);
                button.addSelectionListener(this);
                button.pack();
                editor.minimumWidth = button.getSize().x;
                editor.horizontalAlignment = SWT.LEFT;
                editor.setEditor(button, items[i], 2);
                items[i].setData("editor", editor);
            }
        }
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {

    }

    @Override
    public void mouseDown(MouseEvent e) {
        // Handles the same buttons as `widgetSelected`, except add, the grid image button and
        // remove-image. Any other "..." button is treated as a row browse button.
        Object src = e.getSource();
        if (src.equals(upButton)) {
            upButtonSelected();
        } else if (src.equals(downButton)) {
            downButtonSelected();
        } else if (src.equals(removeButton)) {
            removeButtonSelected();
        } else if (src instanceof Button) {
            Button btn = (Button) src;
            String text = btn.getText();
            if ("...".equals(text)) {
                browseAction(btn.getData());
            }
        }
    }

    @Override
    public void mouseUp(MouseEvent e) {

    }
}
