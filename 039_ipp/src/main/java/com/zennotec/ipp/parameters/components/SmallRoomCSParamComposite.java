/*
 * Lets the user edit a screen's small-room settings: a room image path in a text field and a table
 * of sub-page names capped at two rows. Rows are rebuilt from the screen's sub-page names, and
 * name edits or added rows are written back to the screen by position. Image text edits flow
 * through modifyText into the screen's image path. browseImage imports a chosen picture into the
 * enclosing panel's resources, scaling it if the user agrees, then puts the file name in the text
 * field. Screen change events refresh the table, resync the image text or dispose the composite,
 * while the browse button and table selection are forwarded to the owning
 * ControlScreenParamComposite.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.CTextField;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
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
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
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

public class SmallRoomCSParamComposite extends Composite implements
		IControlScreenParams, ModifyListener, IObjectListener {

	public final static String NAME_PROPERTY = "name";
	public static final String USER_LEVEL_PROPERTY = "user_level";

	/**
	 * Bounds an imported room image may have without a resize prompt; a resize scales to exactly
	 * these sizes.
	 */
	private static final int MAX_IMAGE_WIDTH = 382;
	private static final int MAX_IMAGE_HEIGHT = 312;

	private IScreen screenData;
	private Composite parent;
	private TableViewer tableViewer;
	private ArrayList<Object> data;
	private ControlScreenParamComposite csParamComposite;
	private CTextField imageText;
	/**
	 * Set only while browseImage writes the file name, so modifyText stores the path even when the
	 * name equals the current one.
	 */
	private boolean forceImageReset;

	/**
	 * @param csParamComposite
	 *            ControlScreenParamComposite
	 * @param parent
	 *            <code>Composite</code>
	 * @param screenData
	 *            <code>IScreen</code>
	 */
	public SmallRoomCSParamComposite(
			ControlScreenParamComposite csParamComposite, Composite parent,
			IScreen screenData) {
		super(parent, SWT.NONE);
		this.parent = parent;
		this.csParamComposite = csParamComposite;
		this.screenData = screenData;
		// Registered before the widgets exist and removed again in dispose. A parent's disposal
		// does not call dispose() here, so the listener also goes with it.
		screenData.addIObjectChangeListener(this);
		addDisposeListener(e -> screenData.removeIObjectChangeListener(this));
		// The row list must exist before initComposite, because createTable hands it to the viewer
		// as input.
		data = getPagesData();
		initComposite();
		// Filling the text fires modifyText, which writes back only if the trimmed text differs
		// from the stored path.
		Object roomViewPath = screenData.getImagePath();
		if (roomViewPath != null) {
			imageText.setText(roomViewPath.toString());
		}
	}

	/**
	 * Returns a new list of one row per sub-page name, in the screen's order; a null name array
	 * gives an empty list.
	 */
	private ArrayList<Object> getPagesData() {
		ArrayList<Object> result = new ArrayList<Object>();
		String[] names = screenData.getSubPageNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				result.add(new NameAndFieldsDataObject(names[i]));
			}
		}
		return result;
	}

	/**
	 * Updates composite data.
	 */
	public void updateData() {
		// The new list replaces the field, so references obtained earlier from getData no longer
		// track the table.
		data = getPagesData();
		// Skips the refresh until createTable has wired a provider; afterwards the owner's buttons
		// are refreshed so they match the new row count.
		if (tableViewer.getContentProvider() != null) {
			tableViewer.setInput(data);
			this.tableViewer.refresh();
			csParamComposite.updateButtonsState();
		}
	}

	private void initComposite() {
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 2;
		layout.marginWidth = 0;
		layout.marginLeft = 5;
		layout.marginHeight = 0;
		// Controls added by the separator and createTableComposite fill these three cells in
		// creation order, so their spans must keep each row at three.
		layout.numColumns = 3;
		setLayout(layout);
		setBackground(ColorHolder.parametersBackgroundColor);
		GridData gridData = new GridData(GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_BEGINNING);
		gridData.grabExcessHorizontalSpace = true;
		gridData.heightHint = 3;
		setLayoutData(gridData);
		ControlUtils.createSeparator(this, SWT.VERTICAL, 4);

		createTableComposite(this);
	}

	private void createTableComposite(Composite rightComposite) {
		Label imageLabel = new Label(rightComposite, SWT.NONE);
		GridData imageData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		imageData.horizontalSpan = 2;
		imageData.horizontalIndent = 10;
		imageLabel.setText(Messages
				.getString("SmallRoomCSParamComposite.RoomImage"));
		ControlUtils.setFontStyle(imageLabel, SWT.BOLD);
		imageLabel.setBackground(ColorHolder.parametersBackgroundColor);
		imageLabel.setLayoutData(imageData);
		imageText = new CTextField(rightComposite, SWT.BORDER);
		GridData nameData = new GridData();
		nameData.horizontalSpan = 1;
		nameData.widthHint = 300;
		nameData.horizontalIndent = 10;
		imageText.setLayoutData(nameData);
		imageText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		// Tags the field with the room-view key so handlers can tell which screen property it
		// edits.
		imageText.setData(IScreen.Keys.ROOM_VIEW_PATH.getKey());
		imageText.addModifyListener(this);

		Button imageButton = new Button(rightComposite, SWT.PUSH);
		imageButton.setText("...");
		imageButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		Font font = imageButton.getFont();
		// Copies the current font data at height 10 and builds a new font from it for the button.
		FontData[] fontData = font.getFontData();
		for (int i = 0; i < fontData.length; i++) {
			FontData fontDataItem = fontData[i];
			fontDataItem.setHeight(10);
		}
		Font newFont = new Font(null, fontData);
		imageButton.setFont(newFont);
		GridData layoutComboGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_END);
		layoutComboGridData.horizontalIndent = 10;
		layoutComboGridData.widthHint = 20;
		layoutComboGridData.heightHint = 18;
		imageButton.setBackground(new Color(null, 250, 250, 5));
		imageButton.setLayoutData(layoutComboGridData);
		// Clicks are handled by the owning composite, not here.
		imageButton.addSelectionListener(csParamComposite);
		Label layoutLabel = new Label(rightComposite, SWT.NONE);
		GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		lLayoutData.horizontalSpan = 2;
		lLayoutData.verticalIndent = 2;
		lLayoutData.horizontalIndent = 10;
		layoutLabel.setText(Messages
				.getString("SmallRoomCSParamComposite.Subranges2"));
		ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
		layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
		layoutLabel.setLayoutData(lLayoutData);
		createTable(rightComposite);
	}

	/**
	 * @param parent
	 *            <code>Composite</code>
	 */
	private void createTable(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		layout.marginWidth = 1;
		layout.marginRight = 1;
		layout.marginHeight = 1;
		layout.numColumns = 2;
		container.setLayout(layout);
		// Fixed widths 170 and 139 (plus a 1-pixel indent) on the labels line up with the 170 and
		// 140 table columns, since the table's own header is hidden.
		GridData tableData = new GridData(GridData.FILL_VERTICAL);
		tableData.widthHint = 310;
		tableData.horizontalIndent = 10;
		container.setLayoutData(tableData);

		final String[] columnTitles = new String[] {
				Messages.getString("SmallRoomCSParamComposite.Designation"),
				Messages.getString("SmallRoomCSParamComposite.Fields") };
		final Label column0 = new Label(container, SWT.NONE);
		GridData colLayout0 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		column0.setText(columnTitles[0]);
		column0.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout0.widthHint = 170;
		column0.setLayoutData(colLayout0);
		column0.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		final Label column1 = new Label(container, SWT.NONE);
		GridData colLayout1 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		column1.setText(columnTitles[1]);
		column1.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout1.widthHint = 139;
		colLayout1.horizontalIndent = 1;
		column1.setLayoutData(colLayout1);
		column1.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		final Table table = new Table(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.FLAT);
		GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tData.horizontalSpan = 2;
		table.setLayoutData(tData);
		table.setHeaderVisible(false);
		table.setLinesVisible(true);
		table.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		column0.setBackground(table.getBackground());
		column1.setBackground(table.getBackground());
		for (int i = 0; i < columnTitles.length; i++) {
			TableColumn tableColumn = new TableColumn(table, SWT.FLAT);
			tableColumn.setText(columnTitles[i]);
		}
		table.getColumn(0).setWidth(170);
		table.getColumn(1).setWidth(140);
		tableViewer = new TableViewer(table);
		ComboTableContentProvider tableProvider = new ComboTableContentProvider();
		tableViewer.setContentProvider(tableProvider);
		tableViewer.setLabelProvider(tableProvider);
		tableViewer.addSelectionChangedListener(csParamComposite);
		// Only the first column has an editor and a property name, so only the designation can be
		// edited in place.
		CellEditor[] editors = new CellEditor[1];
		editors[0] = new TextCellEditor(table);
		String[] properties = new String[1];
		properties[0] = NAME_PROPERTY;
		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new TableCellModifier(tableViewer));
		tableViewer.setColumnProperties(properties);
		tableViewer.setInput(data);
	}

	/**
	 * Adds a new element to the table.
	 */
	public void addElement() {

		// Stops at the cap from getMaxTableElementsCount, so with two rows nothing is added.
		if (data.size() >= getMaxTableElementsCount()) {
			return;
		}
		Table table = tableViewer.getTable();
		int index = table.getSelectionIndex();
		// The new row's position is the count before it is appended, e.g. one existing row gives
		// index 1.
		index = data.size();
		NameAndFieldsDataObject object = new NameAndFieldsDataObject(
				null);
		data.add(object);
		tableViewer.refresh();
		csParamComposite.updateButtonsState();
		// The row starts with a null name; the screen chooses the stored name at that index, which
		// is then read back into the row and shown.
		screenData.setSubPage(object.getName(), 0, index);
		String newName = screenData.getSubPageNames()[index];
		object.setName(newName);
		tableViewer.refresh();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
	 */
	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		// Only the image field is handled; clearing it to blank (after trimming) stores null
		// rather than an empty path.
		if (src.equals(imageText) && screenData != null) {
			String name = imageText.getText().trim();
			if (!name.equals(screenData.getImagePath()) || forceImageReset) {
				if (!"".equals(name)) {
					screenData.setImagePath(name);
				} else {
					screenData.setImagePath(null);
				}
			}
		}
	}

	/**
	 * Connects in-place editing of the designation column to the row objects and to the screen's
	 * sub-pages.
	 */
	class TableCellModifier implements ICellModifier {
		private Viewer viewer;

		public TableCellModifier(Viewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * Every cell reports editable, but only the designation column has an editor attached.
		 */
		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * Supplies the initial editor text; for the designation property this is the row's current
		 * name.
		 */
		public Object getValue(Object element, String property) {
			NameAndFieldsDataObject p = (NameAndFieldsDataObject) element;
			if (NAME_PROPERTY.equals(property)) {
				return p.getName();
			}
			return "12";
		}

		public void modify(Object element, String property, Object value) {
			// The viewer passes the table item rather than the row, so the row is taken from its
			// data.
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}
			NameAndFieldsDataObject p = (NameAndFieldsDataObject) element;
			if (NAME_PROPERTY.equals(property)) {
				p.setName((String) value);
				// The screen is updated at the selected table index, which is the row being edited
				// during an in-place edit.
				screenData.setSubPage((String) value, 0, tableViewer.getTable().getSelectionIndex());
			}

			viewer.refresh();
		}

	}

	/**
	 * @return TableViewer
	 */
	public TableViewer getTableViewer() {
		return this.tableViewer;
	}

	/**
	 * @return <code>List</code>
	 */
	@Override
	public List<Object> getData() {
		return this.data;
	}

	/**
	 * @param data
	 *            not used
	 */
	@SuppressWarnings("resource")
	public void browseImage(Object data) {
		// A temporary shell parents the dialog and is disposed as soon as the dialog returns.
		Shell dialogShell = new Shell(parent.getShell());
		String[] extNames = { "*.jpg", "*.png", "*.gif" };
		FileDialog dialog = new FileDialog(dialogShell, SWT.OPEN
				| SWT.APPLICATION_MODAL);
		Rectangle bounds = parent.getShell().getBounds();
		int shellWidth = dialogShell.getBounds().width;
		int shellHeight = dialogShell.getBounds().height;
		// Centres the shell on the parent shell, then shifts it 200 pixels right and down; for a
		// parent at x 0 with width 1000 and a shell 400 wide, x is 0 + 300 + 200 = 500.
		dialogShell.setBounds(new Rectangle(bounds.x
				+ (bounds.width - shellWidth) / 2 + 200, bounds.y
						+ (bounds.height - shellHeight) / 2 + 200, shellWidth, shellHeight));
		dialog.setText(Messages.getString("SmallRoomCSParamComposite.ChooseImage"));
		dialog.setFilterNames(extNames);
		dialog.setFilterExtensions(extNames);
		dialog.setFilterPath(IPPCore.LAST_FILE_PATH);
		String image = dialog.open();
		dialogShell.dispose();
		if (image != null) {
			File f = new File(image);
			// The chosen path is remembered as the next start location even if the later checks
			// reject it.
			IPPCore.LAST_FILE_PATH = image;
			if (!f.isFile()) {
				MessageDialog.openErrorDialog(parent.getShell(), Messages
						.getString("PanelParamComposite.Warning"), Messages
						.getString("PropertiesControlsManager.file.not.exist: "
								+ image));
				return;
			}

			boolean resize = false;
			try {
				// find the enclosing panel
				IGenericContainer panelParent = screenData.getParent();
				// Walks up the containment chain until an IPanel is found, since resources are
				// stored per panel.
				while (panelParent != null && !(panelParent instanceof IPanel)) {
					panelParent = panelParent.getParent();
				}
				// cross-referenced screen: use a panel that references it
				if (panelParent == null && screenData.isCrossReference()) {
					panelParent = findUsingPanel(screenData);
				}
				// Without a panel, only a template screen continues with the import.
				if (panelParent == null && !screenData.isTemplate()) {
					return;
				}

				File baseDir = CPResourceManager.getInstance((IPanel) panelParent).getResourceDirectory(
						CPResourceManager.ResourceType.IMAGE, screenData);
				// All checks are skipped when the file already sits in the screen's image
				// directory; it is then registered as it is.
				if (!baseDir.equals(f.getParentFile())) {
					if (CPResourceManager.getAllProvidedResources(
							CPResourceManager.ResourceType.IMAGE).contains(f.getName())) {
						MessageDialog.openErrorDialog(parent.getShell(), Messages
								.getString("PanelParamComposite.Warning"),
								Messages
										.getString("PropertiesControlsManager.overwrite.default.not.allowed")
										+ f.getName());
						return;
					}
					if (ControlUtils.imageResizeNeeded(f, parent.getShell(),
							MAX_IMAGE_WIDTH, MAX_IMAGE_HEIGHT, false)) {
						int res = MessageDialog.openQuestionDialog(parent.getShell(), Messages
								.getString("PanelParamComposite.Warning"),
								Messages.getString("ImageResizeConfirmation"));
						// CANCEL and NO abort the import.
						if (res == MessageDialog.CANCEL || res == MessageDialog.NO) {
							return;
						}
						resize = true;
					}
					// A file of the same name already in the target directory is replaced only
					// after the user confirms.
					if (new File(baseDir, f.getName()).exists()) {
						int res = MessageDialog.openQuestionDialog(parent.getShell(), Messages
								.getString("PanelParamComposite.Warning"),
								Messages
										.getString("PropertiesControlsManager.ask.for.overwrite"));
						if (res == MessageDialog.CANCEL || res == MessageDialog.NO) {
							return;
						}
					}
				}
				// Scaled copies go into a temp_scaled folder under the plugin temp location,
				// created on first use.
				String tempDir = Activator.getTempFile().getPath()
						+ File.separator + "temp_scaled";
				File targetDir = new File(tempDir);
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}
				if (resize) {
					// Only the first frame is scaled, to exactly 382 by 312 whatever the aspect
					// ratio, and saved as JPEG under the original file name.
					ImageLoader loader = new ImageLoader();
					String tempFile = tempDir + File.separator + f.getName();
					loader.load(image);
					ImageData imageData = loader.data[0];
					loader.data[0] = imageData.scaledTo(MAX_IMAGE_WIDTH,
							MAX_IMAGE_HEIGHT);
					loader.save(tempFile, SWT.IMAGE_JPEG);
					image = tempFile;
				}
				// The original file, or the scaled copy when resized, is registered as an image
				// resource of the panel for this screen.
				CPResourceManager
						.getInstance((IPanel) panelParent).addPanelResource(
								new File(image),
								CPResourceManager.ResourceType.IMAGE,
								screenData, null);

				forceImageReset = true;
				// The field receives only the file name; the finally block clears the flag even if
				// setText throws.
				try {
					imageText.setText(f.getName());
				} finally {
					forceImageReset = false;
				}
			} catch (IOException e) {
				// A failed load, save or registration is logged and leaves the field unchanged.
				LogUtils.log(IStatus.ERROR, "Error in browseImage()", e);
				return;
			}
		}
	}

	/**
	 * Returns the first panel found above any cross-reference instance of the object, or null when
	 * none has a panel ancestor.
	 */
	static IPanel findUsingPanel(IObject obj) {
		List<IObject> allInstances = Project.getActiveProject()
				.getAllCrossReferencesByType(obj);
		IPanel res = null;
		// find panel where resource is used (to store resource)
		for (IObject obj2 : allInstances) {
			IGenericContainer root = obj2.getParent();
			while (root != null) {
				if (root instanceof IPanel) {
					res = (IPanel) root;
					break;
				}
				root = root.getParent();
			}
			if (res != null) {
				break;
			}
		}
		return res;
	}

	/**
	 * @return number
	 */
	public int getMaxTableElementsCount() {
		// Fixed cap used by addElement: at most two sub-page rows.
		return 2;
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Widget#dispose()
	 */
	@Override
	public void dispose() {
		// Removes the change listener registered in the constructor before the widget is disposed.
		if (screenData != null) {
			screenData.removeIObjectChangeListener(this);
		}
		super.dispose();
	}

	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();

		// A wrapped screen is matched by its real object, because events carry the underlying
		// element.
		boolean isSameObject = screenData instanceof IWrapper ? elem == ((IWrapper) screenData)
				.getRealObject()
				: elem == screenData;

		if (isSameObject) {
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST
					|| evt.getType() == IObjectEvent.Type.SUB_PAGE_REPOSITION) {
				// Repaint and sub-page reposition events rebuild the row list from the screen.
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE) {
				if (!imageText.isDisposed()) {
					Object roomViewPath = screenData.getImagePath();
					String imageName = roomViewPath == null ? "" : roomViewPath
							.toString();
					// Writing only when the text differs avoids a modifyText round trip that would
					// store the same path again.
					if (!imageText.getText().trim().equals(imageName)) {
						imageText.setText(imageName);
					}
				}
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				// Removing the screen disposes this composite, which also detaches the listener.
				dispose();
			}
		}
	}
}
