/*
 * Shows the sub-pages of a room-type control screen as rows of a four-column table (name, close
 * timeout, image file, and a "..." browse button), and writes edits back to the IScreen. Rows are
 * NameAndImageDataObject entries built by selecting each sub-page in turn, reading its
 * close-timeout descriptor and image path, then restoring the earlier selection. The cell modifier
 * writes names and timeouts to the screen, addElement appends a sub-page, and browseImage copies a
 * chosen, possibly scaled image into the panel's resources and assigns it to one sub-page. The
 * owning ControlScreenParamComposite receives the row and button selection events and updates its
 * buttons. Screen change events rebuild the rows and their buttons, and a remove event disposes
 * the composite.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ImageUtil;
import com.zennotec.ipp.impl.parameters.Activator;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * This class is used for showing of parameters of Large Room kind of control screen.
 *
 */
public class LargeRoomCSParamComposite extends Composite
        implements IControlScreenParams, ModifyListener, IObjectListener {
    private CTextField nameText;
    /**
     * The screen whose sub-pages are the rows; getImagePath and setImagePath act on its currently
     * selected sub-page, so code that reads or writes images selects a sub-page first.
     */
    private IScreen screenData;

    /**
     * Kept to obtain the shell that parents the file, editor and message dialogs.
     */
    private Composite parent;
    private TableViewer tableViewer;
    /**
     * The three property keys also serve as the viewer's column properties, so TableCellModifier
     * uses them to tell which column is being read or edited.
     */
    public static final String NAME_PROPERTY = "TITLE";
    private static final String NUMBER_PROPERTY = "CLOSE_TIMEOUT";
    public static final String IMAGE_PROPERTY = "ROOM_VIEW_PATH";
    /**
     * Prefix of the per-sub-page close-timeout key; getCloseTimeoutPd appends a 1-based page
     * number, a dot and the timeout key.
     */
    public static final String ROOM_PROPERTY_NODE = "CP-CS.ROOM.ROOM";
    /**
     * The same list instance is handed to the viewer as input, so adding to it and refreshing is
     * enough to show a new row.
     */
    private ArrayList<Object> data;
    /**
     * Receives the selection events of the table and of every browse button, and has its buttons
     * state refreshed after rows change.
     */
    private ControlScreenParamComposite csParamComposite;

    /**
     * LargeRoomCSParamComposite Composite constructor.
     *
     * @param csParamComposite
     *            owning control screen parameters composite
     * @param parent
     *            parent composite
     * @param screenData
     *            control screen instance
     */
    public LargeRoomCSParamComposite(
            ControlScreenParamComposite csParamComposite, Composite parent,
            IScreen screenData) {
        super(parent, SWT.NONE);
        this.parent = parent;
        this.csParamComposite = csParamComposite;
        this.screenData = screenData;
        // Registers for screen change events so repaint, image-change, reposition and remove
        // events reach iObjectStateChanged.
        screenData.addIObjectChangeListener(this);
        // A parent's disposal does not call dispose() here, so the listener also goes with it.
        addDisposeListener(e -> screenData.removeIObjectChangeListener(this));
        // Rows must exist before initComposite, because createTable passes this list to the viewer
        // and creates one browse button per resulting item.
        data = getPagesData();
        initComposite();
    }

    /**
     * Returns page elements data.
     *
     * @return Page elements data
     */
    private ArrayList<Object> getPagesData() {
        ArrayList<Object> result = new ArrayList<Object>();
        String[] names = screenData.getSubPageNames();
        if (names != null) {
            // Selecting each sub-page changes the screen's current selection, so it is saved here
            // and restored after the loop.
            int last = screenData.getSelectedSubPage();
            for (int i = 0; i < names.length; i++) {
                // Makes sub-page i current so that getImagePath below returns that page's image.
                screenData.selectSubPage(null, i);
                PropertyDescriptor pd = getCloseTimeoutPd(i);
                // A null current value means no timeout is stored for this page, so the
                // descriptor's default is shown instead.
                Byte closeTimeout = (Byte) pd.getCurrentValue(screenData);
                // name, close timeout, image path
                result.add(new NameAndImageDataObject(names[i],
                        closeTimeout == null ?
                                (int) (Byte) pd.getDefaultValue(screenData) :
                                (int) closeTimeout,
                        screenData.getImagePath()));
            }
            // Puts back the selection that was active before reading, so callers see no change in
            // the screen's selected sub-page.
            screenData.selectSubPage(null, last);
        }
        // Empty when the screen has no sub-page names.
        return result;
    }

    /**
     * Rebuilds the rows from the screen and recreates every browse button, because buttons are
     * bound to individual TableItems. Old editors and their buttons are disposed before the new
     * input is set; each current item is expected to carry an "editor" entry, which createTable,
     * addElement and this method always set. The content-provider check skips the table work when
     * the viewer was never configured.
     */
    public void updateData() {
        //remove and dispose previous data
        data = getPagesData();
        //update edit table
        if (tableViewer.getContentProvider() != null) {
            Table table = tableViewer.getTable();
            TableItem[] items = table.getItems();
            for (int i = 0; i < items.length; i++) {
                TableEditor editor = (TableEditor) items[i].getData("editor");
                editor.getEditor().dispose();
                editor.dispose();
            }
            tableViewer.refresh();
            tableViewer.setInput(data);
            tableViewer.refresh();
            //create table editors for browse buttons
            items = table.getItems();
            // The items are fetched again after setInput, since the viewer may have replaced them;
            // each gets a fresh button in column 3.
            for (int i = 0; i < items.length; i++) {
                TableEditor editor;
                editor = new TableEditor(table);
                Button button = new Button(table, SWT.PUSH);
                button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
                button.setText("...");
                button.setData(items[i]);
                button.addSelectionListener(csParamComposite);
                button.pack();
                editor.minimumWidth = button.getSize().x;
                editor.horizontalAlignment = SWT.LEFT;
                editor.setEditor(button, items[i], 3);
                items[i].setData("editor", editor);
            }
            // Row count may have changed, so the owner re-evaluates its buttons.
            csParamComposite.updateButtonsState();
        }
    }

    /**
     * Lays out a four-column grid whose first row is a separator spanning all four columns,
     * followed by the caption label and the table.
     */
    private void initComposite() {
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 5;
        layout.marginWidth = 0;
        layout.marginLeft = 5;
        layout.marginHeight = 0;
        layout.numColumns = 4;
        this.setLayout(layout);
        this.setBackground(ColorHolder.parametersBackgroundColor);
        GridData gridData = new GridData(GridData.FILL_BOTH
                | GridData.VERTICAL_ALIGN_BEGINNING);
        gridData.grabExcessHorizontalSpace = true;
        gridData.heightHint = 3;
        this.setLayoutData(gridData);
        ControlUtils.createSeparator(this, SWT.VERTICAL, 4);
        //create table
        createTableComposite(this);
    }

    private void createTableComposite(Composite rightComposite) {
        Label layoutLabel = new Label(rightComposite, SWT.NONE);
        GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL
                | GridData.VERTICAL_ALIGN_BEGINNING);
        lLayoutData.horizontalSpan = 3;
        lLayoutData.horizontalIndent = 10;
        // The message key carries the row limit, e.g. "LargeRoomCSParamComposite.Sketches6" with
        // the current limit of 6.
        layoutLabel.setText(Messages.getString(
                "LargeRoomCSParamComposite.Sketches" +
                        getMaxTableElementsCount()));
        ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
        layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
        layoutLabel.setLayoutData(lLayoutData);
        createTable(rightComposite);
    }


    /**
     * Builds a four-column container: three caption labels (the third spanning two columns) line
     * up over the four table columns, since the table's own header is hidden. The viewer gets a
     * combined content and label provider, two text cell editors for the name and timeout columns,
     * the cell modifier, and the row list as input, after which each item receives a browse
     * button.
     */
    private void createTable(Composite parent) {
        //container for table
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 1;
        layout.marginWidth = 1;
        layout.marginRight = 1;
        layout.marginHeight = 1;
        layout.numColumns = 4;
        container.setLayout(layout);
        GridData tableData = new GridData(GridData.FILL_VERTICAL);
        tableData.widthHint = 445;
        tableData.horizontalIndent = 10;
        container.setLayoutData(tableData);

        //create columns names
        String[] columnTitles = new String[]{
                Messages.getString("LargeRoomCSParamComposite.Designation"),
                Messages.getString(
                        "LargeRoomCSParamComposite.DisplayTimeout"),
                Messages.getString("LargeRoomCSParamComposite.File"),
                "..."
        };


        Label column0 = new Label(container, SWT.NONE);
        GridData colLayout0 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        column0.setText(columnTitles[0]);
        column0.setBackground(ColorHolder.parametersBackgroundColor);
        colLayout0.widthHint = 130;
        column0.setLayoutData(colLayout0);
        column0.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        Label column1 = new Label(container, SWT.NONE);
        GridData colLayout1 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
        column1.setText(columnTitles[1]);
        column1.setBackground(ColorHolder.parametersBackgroundColor);
        colLayout1.widthHint = 120;
        colLayout1.horizontalIndent = 1;
        column1.setLayoutData(colLayout1);
        column1.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        Label column2 = new Label(container, SWT.NONE);
        GridData colLayout2 = new GridData(GridData.HORIZONTAL_ALIGN_FILL
                | GridData.VERTICAL_ALIGN_BEGINNING);
        column2.setText(columnTitles[2]);
        column2.setBackground(ColorHolder.parametersBackgroundColor);
        colLayout2.horizontalIndent = 1;
        colLayout2.horizontalSpan = 2;
        column2.setLayoutData(colLayout2);
        column2.setFont(FontsHolder.BASIC_CONTROLS_FONT);

        // column captions are shown by the labels above,
        // the table's own header is hidden
        Table table = new Table(container,
                SWT.FULL_SELECTION | SWT.SINGLE | SWT.FLAT);
        GridData tData = new GridData(GridData.FILL, GridData.FILL, true, true);
        tData.horizontalSpan = 4;
        table.setLayoutData(tData);
        table.setHeaderVisible(false);
        table.setLinesVisible(true);
        table.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        // Captions take the table's background so the caption row looks like part of the table.
        column0.setBackground(table.getBackground());
        column1.setBackground(table.getBackground());
        column2.setBackground(table.getBackground());

        for (int i = 0; i < columnTitles.length; i++) {
            TableColumn tableColumn = new TableColumn(table, SWT.FLAT);
            tableColumn.setText(columnTitles[i]);
        }
        // Fixed widths sum to 425 pixels, inside the container's width hint of 445.
        table.getColumn(0).setWidth(130);
        table.getColumn(1).setWidth(105);
        table.getColumn(2).setWidth(160);
        table.getColumn(3).setWidth(30);
        tableViewer = new TableViewer(table);

        TableContentProvider tableProvider = new TableContentProvider();
        tableViewer.setContentProvider(tableProvider);
        tableViewer.setLabelProvider(tableProvider);
        tableViewer.addSelectionChangedListener(csParamComposite);
        // Editors exist only for columns 0 and 1; the image column is also refused by canModify,
        // and column 3 holds the buttons.
        CellEditor[] editors = new CellEditor[]{
                new TextCellEditor(table),
                new TextCellEditor(table)
        };

        String[] properties = new String[]{
                NAME_PROPERTY, NUMBER_PROPERTY, IMAGE_PROPERTY
        };
        tableViewer.setCellEditors(editors);
        tableViewer.setCellModifier(new TableCellModifier(tableViewer));
        tableViewer.setColumnProperties(properties);
        // Items exist only after the input is set, so button creation must follow this call.
        tableViewer.setInput(data);
        // show buttons on the table for file selection
        TableItem[] items = table.getItems();
        for (int i = 0; i < items.length; i++) {
            TableEditor editor;
            editor = new TableEditor(table);
            Button button = new Button(table, SWT.PUSH);
            button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
            button.setText("...");
            button.setData(items[i]);
            button.addSelectionListener(csParamComposite);
            button.pack();
            editor.minimumWidth = button.getSize().x;
            editor.horizontalAlignment = SWT.LEFT;
            editor.setEditor(button, items[i], 3);
            items[i].setData("editor", editor);
        }
        ControlListenerImpl controlListener = new ControlListenerImpl(table);
        table.addControlListener(controlListener);
    }

    /**
     * Builds the close-timeout key for a zero-based sub-page index and looks up its descriptor,
     * e.g. index 2 gives "CP-CS.ROOM.ROOM3." followed by the timeout key. The key string is
     * interned before the lookup.
     */
    protected PropertyDescriptor getCloseTimeoutPd(int index) {
        StringBuilder prop = new StringBuilder();
        prop.append(ROOM_PROPERTY_NODE).append(index + 1).append(".").append(
                IScreen.Keys.CLOSE_TIMEOUT.getKey());
        String timeoutProp = prop.toString();
        if (timeoutProp == null) {
            return null;
        }
        return (PropertyDescriptor) MetaDataManager.get(timeoutProp.intern());
    }

    /**
     * Function for adding a page element after pressing "add" button
     */
    public void addElement() {
        // At the row limit the call does nothing and gives no message.
        if (data.size() >= getMaxTableElementsCount()) {
            return;
        }
        Table table = tableViewer.getTable();
        // by default add new page elements after the end of table
        int index = table.getSelectionIndex();
        // The selection index read above is overwritten, so a new row is always appended at the
        // end.
        index = data.size();
        // Placeholder row: no name yet, timeout 5 and an empty image path; the real name comes
        // from the screen further below.
        NameAndImageDataObject object = new NameAndImageDataObject(null, 5, "");
        data.add(object);
        tableViewer.refresh();
        // after refresh new item always will last one
        TableItem item = table.getItem(data.size() - 1);

        TableEditor editor = new TableEditor(table);
        Button button = new Button(table, SWT.PUSH);
        button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
        button.setText("...");
        button.setData(item);
        button.addSelectionListener(csParamComposite);
        button.pack();
        editor.minimumWidth = button.getSize().x;
        editor.horizontalAlignment = SWT.LEFT;
        editor.setEditor(button, item, 3);
        item.setData("editor", editor);
        csParamComposite.updateButtonsState();
        // The screen is given the placeholder's null name; the row then takes whatever name the
        // screen stored at that index.
        screenData.addSubPage(object.getName(), index);
        // select added element
        screenData.selectSubPage(null, index);
        screenData.setImagePath(object.getImage());
        String newName = screenData.getSubPageNames()[index];
        object.setName(newName);
        tableViewer.refresh();
    }

    /**
     * Stores a non-empty text of the name field in the screen property
     * named by the field's data.
     */
    public void modifyText(ModifyEvent e) {
        // Only the name field triggers a write, and only when a screen is set.
        Object src = e.getSource();

        if (src.equals(nameText) && screenData != null) {
            String name = nameText.getText();
            // Empty text is ignored, so the stored property is never cleared from here.
            if (!"".equals(name)) {
                // The property key is whatever the field carries as its data.
                screenData.setProperty((String) nameText.getData(), name);
            }
        }
    }

    /**
     * table modifier
     */
    class TableCellModifier implements ICellModifier {

        /**
         * Viewer refreshed after each modification so the label provider shows the new value.
         */
        private Viewer viewer;

        public TableCellModifier(Viewer viewer) {
            this.viewer = viewer;
        }

        /**
         *  Returns whether the property can be modified
         */
        public boolean canModify(Object element, String property) {
            // The image column is changed only through the browse button and browseImage.
            return !IMAGE_PROPERTY.equals(property);
        }

        /**
         * Returns the value for the property
         */
        public Object getValue(Object element, String property) {
            NameAndImageDataObject p = (NameAndImageDataObject) element;
            if (NAME_PROPERTY.equals(property)) {
                return p.getName();
            } else if (IMAGE_PROPERTY.equals(property)) {
                return p.getImage();
            }
            if (NUMBER_PROPERTY.equals(property)) {
                // Zero or negative timeouts are shown as an empty cell.
                return (p.getNumber() > 0) ? ("" + p.getNumber()) : "";
            } else {
                return "";
            }
        }

        /**
         * Modifies the element
         */
        public void modify(Object element, String property, Object value) {
            // JFace passes the TableItem rather than the row object here, so it is unwrapped to
            // its data.
            if (element instanceof Item) {
                element = ((Item) element).getData();
            }
            NameAndImageDataObject p = (NameAndImageDataObject) element;
            // The sub-page to update is taken from the table selection, so the edited row is
            // assumed to be the selected one.
            int index = tableViewer.getTable().getSelectionIndex();
            if (NAME_PROPERTY.equals(property)) {
                p.setName((String) value);
                // Writes the new name to the sub-page at the selected index, passing 0 as the
                // second argument.
                screenData.setSubPage((String) value, 0, index);
            } else if (NUMBER_PROPERTY.equals(property)) {
                PropertyDescriptor pd = getCloseTimeoutPd(index);
                if ("".equals(value)) {
                    // Clearing the cell clears the stored timeout; when rows are rebuilt
                    // getPagesData then shows the descriptor's default.
                    pd.setValue(screenData, null);
                } else {
                    // accept only values within the descriptor's range
                    try {
                        // Text outside the byte range (e.g. "300") or non-numeric text throws
                        // NumberFormatException and opens an error dialog; a parsed value outside
                        // the descriptor's min and max is dropped silently and the row keeps its
                        // old number.
                        byte newValue = new Byte((String) value);
                        if (newValue >= (Byte) pd.getMinValue(screenData) &&
                                newValue <= (Byte) pd.getMaxValue(screenData)) {
                            p.setNumber(newValue);
                            pd.setValue(screenData, newValue);
                        }
                    } catch (NumberFormatException e) {
                        MessageDialog.openErrorDialog(parent.getShell(), "",
                                Messages.getString(
                                        "PropertiesControlsManager.file" +
                                                ".not.exist") + ": " + value);
                    }
                }
            }
            // call refresh in order to propagate modifications to label provider
            viewer.refresh();
        }
    }

    /**
     * Method returns table viewer of the form.
     *
     * @return table viewer of the form
     */
    public TableViewer getTableViewer() {
        return tableViewer;
    }

    /**
     * Method returns data of table.
     *
     * @return model data instance
     */
    @Override
    public List<Object> getData() {
        return data;
    }

    /**
     * Method for launching file dialog to select file.
     *
     * @param data table item of the pressed browse button
     */
    public void browseImage(Object data) {
        //parameter data is instance of specific table item
        // for browse button is required to get selection index being active
        int maxWidth = 0;
        int maxHeight = 0;
        // Maximum image sizes depend on the screen subtype; any other subtype keeps 0 for both.
        if (screenData.getScreenSubType() == CSType.ROOM) {
            maxWidth = 788;
            maxHeight = 318;
        } else if (screenData.getScreenSubType() == CSType.ROOM5) {
            maxWidth = 1260;
            maxHeight = 562;
        }
        // The row comes from the pressed button's item, not from the table selection.
        int index = getTableItemIndex((TableItem) data);
        // A temporary shell positions the file dialog; it is centred on the parent shell and
        // shifted 200 pixels right and down, e.g. parent x 100, width 1000, shell width 200 gives
        // x = 100 + 400 + 200 = 700.
        Shell dialogShell = new Shell(this.parent.getShell());
        String[] extNames = {"*.jpg", "*.png", "*.gif"};
        FileDialog dialog = new FileDialog(dialogShell, SWT.APPLICATION_MODAL | SWT.OPEN);
        Rectangle bounds = parent.getShell().getBounds();
        int shellWidth = dialogShell.getBounds().width;
        int shellHeight = dialogShell.getBounds().height;
        dialogShell.setBounds(
                new Rectangle(bounds.x + (bounds.width - shellWidth) / 2 + 200,
                        bounds.y + (bounds.height - shellHeight) / 2 + 200,
                        shellWidth, shellHeight));
        dialog.setText(Messages
                .getString("LargeRoomCSParamComposite.ChooseImage"));
        dialog.setFilterNames(extNames);
        dialog.setFilterExtensions(extNames);
        // The dialog starts in the last used path, which is updated below once an image is
        // accepted.
        dialog.setFilterPath(IPPCore.LAST_FILE_PATH);
        String image = dialog.open();
        // The temporary shell is disposed once open returns, whether or not a file was chosen.
        dialogShell.dispose();
        if (image != null) {
            // The stored copy is named "r_" plus the picked file's name, taken before the image
            // editor may change the path.
            String originalName = new File(image).getName();
            ImageEditorDialog imageEditor =
                    new ImageEditorDialog(parent.getShell());
            // The editor gets the subtype for its sizing; a null result cancels the whole
            // operation.
            image = (String) imageEditor.open(image,
                    (CSType) screenData.getScreenSubType());
            if (image != null) {
                File f = new File(image);
                IPPCore.LAST_FILE_PATH = image;
                if (!f.isFile()) {
                    MessageDialog.openErrorDialog(parent.getShell(),
                            Messages.getString("PanelParamComposite" +
                                    ".Warning"),
                            Messages.getString("PropertiesControlsManager" +
                                    ".file.not.exist") + ": " + image);
                    return;
                }
                try {
                    // Climbs the container chain to the enclosing panel whose resource manager
                    // will store the image.
                    IGenericContainer panelParent = screenData.getParent();
                    while ((panelParent != null) &&
                            !(panelParent instanceof IPanel)) {
                        panelParent = panelParent.getParent();
                    }
                    // A cross-referenced screen may have no panel among its parents, so the panel
                    // using it is searched for.
                    if (panelParent == null && screenData.isCrossReference()) {
                        panelParent = LayoutCSParamComposite
                                .findUsingPanel(screenData);
                    }
                    // Without a panel only templates continue, using the resource manager obtained
                    // for a null panel.
                    if (panelParent == null && !screenData.isTemplate()) {
                        return;
                    }
                    // Checking required sizes of image
                    boolean resize = false;
                    String newFileName = "r_" + originalName;
                    File baseDir =
                            CPResourceManager.getInstance(panelParent != null ? (IPanel) panelParent : null)
                                    .getResourceDirectory(
                                            CPResourceManager.ResourceType
                                                    .IMAGE, screenData);
                    // Name-clash, resize and overwrite checks run only when the file is not
                    // already in the image resource directory.
                    if (!baseDir.equals(f.getParentFile())) {
                        // Checking conflicts with default resources
                        if (CPResourceManager.getAllProvidedResources(
                                CPResourceManager.ResourceType.IMAGE).contains(newFileName)) {
                            MessageDialog.openErrorDialog(parent.getShell(),
                                    Messages.getString("PanelParamComposite" +
                                            ".Warning"),
                                    Messages
                                            .getString(
                                                    "PropertiesControlsManager" +
                                                            ".overwrite.default.not.allowed")
                                            + originalName);
                            return;
                        }
                        // Checking required sizes of image
                        if (ControlUtils.imageResizeNeeded(f, parent.getShell(),
                                maxWidth, maxHeight, false)) {
                            int res =
                                    MessageDialog
                                            .openQuestionDialog(parent
                                                            .getShell(),
                                                    Messages.getString(
                                                            "PanelParamComposite" +
                                                                    ".Warning"),
                                                    Messages.getString(
                                                            "ImageResizeConfirmation"));
                            // CANCEL or NO cancels the whole operation, and nothing is copied.
                            if ((res == MessageDialog.CANCEL) ||
                                    (res == MessageDialog.NO)) {
                                return;
                            }
                            resize = true;
                        }
                        // Checking presence of resource with the same name
                        if (new File(baseDir, newFileName).exists()) {
                            int res = MessageDialog
                                    .openQuestionDialog(parent
                                                    .getShell(),
                                            Messages.getString(
                                                    "PanelParamComposite" +
                                                            ".Warning"),
                                            Messages.getString(
                                                    "PropertiesControlsManager" +
                                                            ".ask.for.overwrite"));
                            if ((res == MessageDialog.CANCEL) ||
                                    (res == MessageDialog.NO)) {
                                return;
                            }
                        }
                    }
                    // Copies are first written to a scratch folder under the activator's temp
                    // file, created on demand.
                    String tempDir =
                            Activator.getTempFile()
                                    .getPath() + File.separator + "temp_scaled";
                    File targetDir = new File(tempDir);
                    if (!targetDir.exists()) {
                        targetDir.mkdirs();
                    }
                    // When no resize has been decided yet, including images already in the
                    // resource directory, the size check runs again with its last argument true.
                    if (!resize) {
                        resize = ControlUtils.imageResizeNeeded(f, parent
                                        .getShell(),
                                maxWidth, maxHeight, true);
                    }
                    // Scaling uses the subtype's maximum size; otherwise both dimensions are
                    // passed as -1.
                    int newWidth = resize ? maxWidth : -1;
                    int newHeight = resize ? maxHeight : -1;
                    boolean success = ImageUtil
                            .createImage(image,
                                    tempDir + File.separator + newFileName,
                                    newWidth, newHeight);
                    // On failure nothing is registered and the sub-page keeps its old image.
                    if (success) {
                        image = tempDir + File.separator + newFileName;
                        CPResourceManager.getInstance(panelParent != null ? (IPanel) panelParent : null)
                                .addPanelResource(new File(image),
                                        CPResourceManager.ResourceType.IMAGE,
                                        screenData, null);
                        // The row's sub-page is made current so the new image path applies to it;
                        // the selection stays on that page.
                        screenData.selectSubPage(null, index);
                        screenData.setImagePath(newFileName);
                    }
                } catch (IOException e) {
                    // I/O errors are only logged; no dialog is shown.
                    LogUtils.log(IStatus.ERROR, "Error in browseImage()", e);
                }
            }
        }
    }

    /**
     * Finds the item by equality among the table's current items; returns -1 when it is not among
     * them.
     */
    private int getTableItemIndex(TableItem item) {
        TableItem[] items = tableViewer.getTable().getItems();
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (item.equals(items[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Method returns Maximum number of subpages for this component
     * @return Maximum number of subpages for this component
     */
    public int getMaxTableElementsCount() {
        // Fixed limit of 6 rows, used by addElement and by the caption's message key.
        return 6;
    }

    @Override
    public void dispose() {
        // Removes the listener before disposal; the dispose listener from the constructor may
        // remove it again.
        if (screenData != null) {
            screenData.removeIObjectChangeListener(this);
        }
        super.dispose();
    }

    /**
     * this method is implementation of {@see IObjectListener} interface
     * When state of IObject is changed it is required to change state of
     * components
     *
     * @param evt object change event.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        IObject elem = evt.getElement();
        // When the screen is a wrapper, events carry the wrapped object, so that object is
        // compared instead of the wrapper.
        boolean isSameObject = screenData instanceof IWrapper
                ? elem == ((IWrapper) screenData).getRealObject()
                : elem == screenData;
        if (isSameObject) {
            if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
                // Repaint requests, image changes and sub-page repositioning all rebuild the rows
                // and their buttons.
                updateData();
            } else if (evt.getType() ==
                    IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE
                    || evt.getType() ==
                    IObjectEvent.Type.SUB_PAGE_REPOSITION) {
                updateData();
            } else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
                // Removal of the screen disposes this composite, which also unregisters the
                // listener.
                dispose();
            }
        }
    }
}
