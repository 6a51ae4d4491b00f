/*
 * Builds an SWT panel that lists a control screen's sub pages as table rows, each with a name, an
 * image path and a "..." push button in the third column. The rows are read from the screen by
 * selecting each sub page in turn and then restoring the selected one. Table selection and button
 * clicks are forwarded to the owning ControlScreenParamComposite. Name edits are written back to
 * the screen through the cell modifier. browseImage copies a chosen image, scaled if needed, into
 * the panel resources and assigns it to the row's sub page. Screen events for the same object
 * rebuild the table, and a remove event disposes the composite.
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

public class FloorPlanCSParamComposite extends Composite implements IControlScreenParams, ModifyListener, IObjectListener {

	/**
	 * Column property keys handed to the viewer: columns 0 and 1 map to NAME_PROPERTY and
	 * IMAGE_PROPERTY, and the cell modifier only lets the name column be edited.
	 */
	public static final String NAME_PROPERTY = "name"; //$NON-NLS-1$
	public static final String IMAGE_PROPERTY = "FLOOR_VIEW_PATH"; //$NON-NLS-1$
	public static final String FLOOR_PROPERTY_NODE = "CP-CS.PLAN.FLOOR"; //$NON-NLS-1$


	private CTextField nameText;
	
	private IScreen screenData;
	private Composite parent;
	private TableViewer tableViewer;
	/**
	 * Viewer input with one NameAndImageDataObject per sub page; a row's position is used as its
	 * sub page index. updateData replaces the whole list.
	 */
	private ArrayList<Object> data;
	/**
	 * Receives table selection and button selection events, and is asked to refresh its button
	 * state after rows change.
	 */
	private ControlScreenParamComposite csParamComposite;

	public FloorPlanCSParamComposite(ControlScreenParamComposite csParamComposite, Composite parent, IScreen screenData) {
		super(parent, SWT.NONE);
		this.parent = parent;
		this.csParamComposite = csParamComposite;
		this.screenData = screenData;
		// The listener is removed again in dispose(), or with a parent's disposal, which does not
		// call dispose() here; events for this screen rebuild the table.
		screenData.addIObjectChangeListener(this);
		addDisposeListener(e -> screenData.removeIObjectChangeListener(this));

		// The data must be loaded before initComposite, because createTable passes it to the
		// viewer as input.
		data = getPagesData();
		initComposite();
	}

	/**
	 * getImagePath reports only the selected sub page, so each one is selected in turn. For
	 * example, with three names and sub page 1 selected, the loop selects 0, 1 and 2 and then
	 * reselects 1. If the screen has no names, the list is empty.
	 */
	private ArrayList<Object> getPagesData() {
		ArrayList<Object> result = new ArrayList<Object>();
		String[] names = screenData.getSubPageNames();
		if (names != null) {
			int last = screenData.getSelectedSubPage();
			for (int i = 0; i < names.length; i++) {
				screenData.selectSubPage(null, i);
				result.add(new NameAndImageDataObject(names[i], screenData.getImagePath()));
			}
			screenData.selectSubPage(null, last);
		}
		return result;
	}

	/**
	 * Reloads the rows from the screen and rebuilds the per-row buttons. TableEditor buttons are
	 * separate controls that a refresh does not remove, so the old ones are disposed first and new
	 * ones are created for the new items. The table work only runs once createTable has set a
	 * content provider.
	 */
	public void updateData() {
		data = getPagesData();
		if (tableViewer.getContentProvider() != null) {
			Table table = tableViewer.getTable();
			TableItem[] items = table.getItems();
			for (int i = 0; i < items.length; i++) {
				// Relies on each row having received an "editor" in createTable, addElement or a
				// previous pass of this method.
				TableEditor editor = (TableEditor) items[i].getData("editor"); //$NON-NLS-1$
				editor.getEditor().dispose();
				editor.dispose();
			}
			tableViewer.refresh();
			// Switches the viewer to the freshly read list; the refresh before it still runs
			// against the old input.
			tableViewer.setInput(data);
			tableViewer.refresh();

			items = table.getItems();
			for (int i = 0; i < items.length; i++) {
				TableEditor editor;
				editor = new TableEditor(table);
				Button button = new Button(table, SWT.PUSH);
				button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
				button.setText("..."); //$NON-NLS-1$
				button.setData(items[i]);
				button.addSelectionListener(csParamComposite);

				button.pack();
				editor.minimumWidth = button.getSize().x;
				editor.horizontalAlignment = SWT.LEFT;
				// Column 2 is the "..." column. The button carries its TableItem as data, so
				// browseImage can find the row index from it.
				editor.setEditor(button, items[i], 2);
				items[i].setData("editor", editor); //$NON-NLS-1$
			}

			//update table property buttons state after layout change
			csParamComposite.updateButtonsState();
		}
	}

	private void initComposite() {
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 5;
		layout.marginWidth = 0;
		layout.marginLeft = 5;
		layout.marginHeight = 0;
		// Four columns, matching the span of the separator created below.
		layout.numColumns = 4;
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
		Label layoutLabel = new Label(rightComposite, SWT.NONE);
		GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
		lLayoutData.horizontalSpan = 3;
		lLayoutData.horizontalIndent = 10;
		// The message key ends in the maximum row count, so the heading depends on the screen
		// type. For example, a maximum of 4 looks up "LargeRoomCSParamComposite.Sketches4".
		layoutLabel.setText(Messages.getString("LargeRoomCSParamComposite.Sketches" + getMaxTableElementsCount())); //$NON-NLS-1$
		ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
		layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
		layoutLabel.setLayoutData(lLayoutData);

		createTable(rightComposite);
	}

	/**
	 * The table header is hidden, so the first two column titles are drawn as Labels above the
	 * table. Label 0 has the same 140-pixel width as column 0. The table spans two of the
	 * container's three grid columns.
	 */
	private void createTable(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		layout.marginWidth = 1;
		layout.marginRight = 1;
		layout.marginHeight = 1;
		layout.numColumns = 3;
		container.setLayout(layout);
		GridData tableData = new GridData(GridData.FILL_VERTICAL);
		tableData.widthHint = 320;
		tableData.horizontalIndent = 10;
		container.setLayoutData(tableData);

		String[] columnTitles = { Messages.getString("WelcomeScreenParamComposite.Designation"), //$NON-NLS-1$
				Messages.getString("WelcomeScreenParamComposite.File"), "..." }; //$NON-NLS-1$ //$NON-NLS-2$
		
		Label column0 = new Label(container, SWT.NONE);
		GridData colLayout0 = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		column0.setText(columnTitles[0]);
		column0.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout0.widthHint = 140;
		column0.setLayoutData(colLayout0);
		column0.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		Label column1 = new Label(container, SWT.NONE);
		GridData colLayout1 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING);
		column1.setText(columnTitles[1]);
		column1.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout1.horizontalIndent = 1;
		column1.setLayoutData(colLayout1);
		column1.setFont(FontsHolder.BASIC_CONTROLS_FONT);
	

		Table table = new Table(container, SWT.FLAT | SWT.FULL_SELECTION | SWT.SINGLE);
		GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tData.horizontalSpan = 2;
		table.setLayoutData(tData);
		table.setHeaderVisible(false);
		table.setLinesVisible(true);
		table.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		// Giving the labels the table's background makes them look like a header row.
		column0.setBackground(table.getBackground());
		column1.setBackground(table.getBackground());
		for (int i = 0; i < columnTitles.length; i++) {
			TableColumn tableColumn = new TableColumn(table, SWT.FLAT);
			tableColumn.setText(columnTitles[i]);
		}
	
		table.getColumn(0).setWidth(140);
		table.getColumn(1).setWidth(150);
		table.getColumn(2).setWidth(30);
				
		
		
		tableViewer = new TableViewer(table);

		TableContentProvider tableProvider = new TableContentProvider();
		tableViewer.setContentProvider(tableProvider);
		tableViewer.setLabelProvider(tableProvider);
		tableViewer.addSelectionChangedListener(csParamComposite);
		// Only the first two columns get text editors; the "..." column is served by the buttons
		// instead.
		CellEditor[] editors = new CellEditor[] { new TextCellEditor(table), new TextCellEditor(table) };
		String[] properties = new String[] { NAME_PROPERTY, IMAGE_PROPERTY };

		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new TableCellModifier(tableViewer));
		// The viewer passes these names to TableCellModifier, position by position.
		tableViewer.setColumnProperties(properties);
		tableViewer.setInput(data);

		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			TableEditor editor;
			editor = new TableEditor(table);
			Button button = new Button(table, SWT.PUSH);
			button.setText("..."); //$NON-NLS-1$
			button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			button.setData(items[i]);
			button.addSelectionListener(csParamComposite);

			button.pack();
			editor.minimumWidth = button.getSize().x;
			editor.horizontalAlignment = SWT.LEFT;
			editor.setEditor(button, items[i], 2);
			items[i].setData("editor", editor); //$NON-NLS-1$
		}

		ControlListenerImpl controlListener = new ControlListenerImpl(table);
		table.addControlListener(controlListener);
	}


	/**
	 * Appends an empty row at the end unless the screen type's maximum is reached. It then
	 * registers a matching sub page on the screen with an empty image path. The row is created
	 * with a null name, and the name the screen gives the new sub page is read back into it.
	 */
	public void addElement() {
		if (data.size() >= getMaxTableElementsCount()) {
			return;
		}
		Table table = tableViewer.getTable();
		int index = table.getSelectionIndex();
		// The new row is always appended: with 2 existing rows, index is 2 both for the table row
		// and for the sub page.
		index = data.size();
		NameAndImageDataObject object = new NameAndImageDataObject(null, ""); //$NON-NLS-1$
		data.add(object);
		// The refresh must come first so that the item for the new row exists before getItem is
		// called.
		tableViewer.refresh();

		// add button
		TableItem item = table.getItem(data.size() - 1);
		TableEditor editor = new TableEditor(table);
		Button button = new Button(table, SWT.PUSH);
		
		button.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		button.setText("..."); //$NON-NLS-1$
		button.setData(item);
		button.addSelectionListener(csParamComposite);

		button.pack();
		editor.minimumWidth = button.getSize().x;
		editor.horizontalAlignment = SWT.LEFT;
		editor.setEditor(button, item, 2);
		item.setData("editor", editor); //$NON-NLS-1$
		//update table property buttons state after layout change
		csParamComposite.updateButtonsState();

		// register the new sub page with the screen
		screenData.addSubPage(object.getName(), index);
		// setImagePath applies to the selected sub page, so the new one is selected first.
		screenData.selectSubPage(null, index);
		screenData.setImagePath(object.getImage());
		String newName = screenData.getSubPageNames()[index];
		object.setName(newName);
		tableViewer.refresh();
	}

	@Override
	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		if (src.equals(nameText) && screenData != null) {
			String name = nameText.getText();
			if (!"".equals(name)) { //$NON-NLS-1$
				screenData.setProperty((String) nameText.getData(), name);
			}
		}
	}

	
	class TableCellModifier implements ICellModifier {
		private Viewer viewer;

		public TableCellModifier(Viewer viewer) {
			this.viewer = viewer;
		}

		/**
		 * Every property except the image path is editable; the image changes only through
		 * browseImage.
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
			return ""; //$NON-NLS-1$
		}

		/**
		 * JFace may pass the TableItem rather than the row object, so it is unwrapped first. The
		 * sub page index comes from the table's current selection, not from the element itself.
		 */
		public void modify(Object element, String property, Object value) {
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}
			NameAndImageDataObject p = (NameAndImageDataObject) element;
			int index = tableViewer.getTable().getSelectionIndex();

			if (NAME_PROPERTY.equals(property)) {
				p.setName((String) value);
				screenData.setSubPage((String) value, 0, index);
			}

			viewer.refresh();
		}
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	@Override
	public List<Object> getData() {
		return data;
	}

	/**
	 * The data argument is the TableItem stored on a row's button. The size limits depend on the
	 * screen type: PLAN allows 589x318 and PLAN5 allows 1006x562, while other types keep 0x0.
	 */
	public void browseImage(final Object data) {
		int maxWidth = 0;
		int maxHeight = 0;
		if (screenData.getScreenSubType() == CSType.PLAN) {
			maxWidth = 589;
			maxHeight = 318;
		} else if (screenData.getScreenSubType() == CSType.PLAN5) {
			maxWidth = 1006;
			maxHeight = 562;
		}

		int index = getTableItemIndex((TableItem) data);
		Shell dialogShell = new Shell(parent.getShell());
		String[] extNames = new String[] { "*.jpg", "*.png", "*.gif" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		FileDialog dialog = new FileDialog(dialogShell, SWT.OPEN | SWT.APPLICATION_MODAL);
		final Rectangle bounds = parent.getShell().getBounds();
		final int shellWidth = dialogShell.getBounds().width;
		final int shellHeight = dialogShell.getBounds().height;
		// Places the dialog's shell 200 pixels right of and below the centre of the parent shell.
		// For example, a parent at x=0 with width 1000 and a shell 200 wide gives x = 0 + 400 +
		// 200 = 600.
		dialogShell.setBounds(new Rectangle(bounds.x + (bounds.width - shellWidth) / 2 + 200, bounds.y + (bounds.height - shellHeight) / 2 + 200, shellWidth, shellHeight));
		dialog.setText(Messages.getString("LargeRoomCSParamComposite.ChooseImage")); //$NON-NLS-1$
		dialog.setFilterNames(extNames);
		dialog.setFilterExtensions(extNames);
		dialog.setFilterPath(IPPCore.LAST_FILE_PATH); // Set path
		// open returns null if the dialog is cancelled, and nothing else happens then.
		String image = dialog.open();
		dialogShell.dispose();
		if (image != null) {
			String originalName = new File(image).getName();

			ImageEditorDialog imageEditor = new ImageEditorDialog(parent.getShell());
			// The image editor returns the path to use, or null to stop.
			image = (String) imageEditor.open(image, (CSType) screenData.getScreenSubType());
			if (image != null) {
				File f = new File(image);
				// The full path of the edited image becomes the filter path for the next dialog.
				IPPCore.LAST_FILE_PATH = image;
				if (f.isFile()) {

					try {

						// Walks up the containers to the nearest IPanel. A cross-referenced screen
						// without one falls back to the panel that uses it. If there is still no
						// panel and the screen is not a template, no image is assigned.
						IGenericContainer panelParent = screenData.getParent();
						while ((panelParent != null) && !(panelParent instanceof IPanel)) {
							panelParent = panelParent.getParent();
						}
						if ((panelParent == null) && screenData.isCrossReference()) {
							panelParent = LayoutCSParamComposite.findUsingPanel(screenData);
						}
						if ((panelParent != null) || screenData.isTemplate()) {

							// copy the image into the panel resources
							boolean resize = false;
							// The resource is stored under a prefixed name, for example "hall.png"
							// becomes "f_hall.png".
							String newFileName = "f_" + originalName; //$NON-NLS-1$
							File baseDir = CPResourceManager
									.getInstance((panelParent != null) ? (IPanel) panelParent : null)
									.getResourceDirectory(CPResourceManager.ResourceType.IMAGE, screenData);
							// The provided-resource, size and overwrite checks only run when the
							// file is not already in the panel's image directory.
							if (!baseDir.equals(f.getParentFile())) {
								// a provided default resource with the same name must not be overwritten
								if (CPResourceManager.getAllProvidedResources(CPResourceManager.ResourceType.IMAGE).contains(
										newFileName)) {
									MessageDialog
											.openErrorDialog(
													parent.getShell(),
													Messages.getString("PanelParamComposite.Warning"), Messages.getString("PropertiesControlsManager.overwrite.default.not.allowed") + originalName); //$NON-NLS-1$ //$NON-NLS-2$
									return; // canceled
								}
								// the image is not in the provided resources => check for size!
								if (ControlUtils.imageResizeNeeded(f, parent.getShell(), maxWidth, maxHeight, false)) {
									// if the image exceeds the limits, ask whether it should be resized
									int res = MessageDialog.openQuestionDialog(parent.getShell(), Messages
											.getString("PanelParamComposite.Warning"), Messages //$NON-NLS-1$
											.getString("ImageResizeConfirmation")); //$NON-NLS-1$
									// Cancel or No stops before any file is written; Yes marks the
									// image for scaling.
									if ((res == MessageDialog.CANCEL) || (res == MessageDialog.NO)) {
										return; // cancelled
									}
									resize = true;
								}
								if (new File(baseDir, newFileName).exists()) {
									// resource already exists && is not a default resource
									int res = MessageDialog.openQuestionDialog(parent.getShell(), Messages
											.getString("PanelParamComposite.Warning"), Messages //$NON-NLS-1$
											.getString("PropertiesControlsManager.ask.for.overwrite")); //$NON-NLS-1$
									// The same answer handling applies to replacing an existing
									// resource of the same name.
									if ((res == MessageDialog.CANCEL) || (res == MessageDialog.NO)) {
										return; // cancelled
									}
								}
							}

							// The resource key uses the one-based row number: row index 0 gives
							// "CP-CS.PLAN.FLOOR1.OUTLINE_PATH".
							StringBuilder prop = new StringBuilder();
							prop.append("CP-CS").append(".").append("PLAN") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									.append(".").append("FLOOR").append(index + 1) //$NON-NLS-1$ //$NON-NLS-2$
									.append(".").append("OUTLINE_PATH"); //$NON-NLS-1$ //$NON-NLS-2$

							// resize image if necessary
							String tempDir = Activator.getTempFile().getPath() + File.separator + "temp_scaled"; //$NON-NLS-1$
							// Scaled or copied images are first written to a temp_scaled folder
							// under the plugin's temp location, which is created if it does not
							// exist.
							File targetDir = new File(tempDir);
							if (!targetDir.exists()) {
								targetDir.mkdirs();
							}
							// If scaling was not already confirmed, whether to scale is checked
							// again here, with the last argument set to true.
							if (!resize) {
								resize = ControlUtils.imageResizeNeeded(f, parent.getShell(), maxWidth, maxHeight, true);
							}
							// -1 for both sizes is passed when no scaling is done; otherwise the
							// screen type's limits are used.
							int newWidth = resize ? maxWidth : -1;
							int newHeight = resize ? maxHeight : -1;
							boolean success = ImageUtil.createImage(image, tempDir + File.separator + newFileName,
									newWidth, newHeight);
							
							// If createImage fails, nothing is registered or assigned and no
							// message is shown.
							if (success) {
								image = tempDir + File.separator + newFileName;
								CPResourceManager.getInstance((panelParent != null) ? (IPanel) panelParent : null)
										.addPanelResource(new File(image), CPResourceManager.ResourceType.IMAGE, screenData,
												prop.toString());
								// assign the image to the sub page
								screenData.selectSubPage(null, index);
								screenData.setImagePath(newFileName);
							}
						}

					} catch (IOException e) {
						// An IOException is logged, and the sub page keeps its previous image.
						LogUtils.log(IStatus.ERROR, "Error in browseImage()", e); //$NON-NLS-1$
					}
				} else {
					MessageDialog.openErrorDialog(parent.getShell(), Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
							Messages.getString("PropertiesControlsManager.file.not.exist") + ": " + image); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
	}

	/**
	 * Linear search by identity of the TableItem among the current rows. It returns -1 if the item
	 * is not in the table.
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

	public int getMaxTableElementsCount() {
		// Assumes the screen's subtype is a CSType; the maximum comes from that enum.
		return ((CSType) screenData.getScreenSubType()).getMaxSubPageCount();
	}

	@Override
	public void dispose() {
		if (screenData != null) {
			screenData.removeIObjectChangeListener(this);
		}
		super.dispose();
	}


	@Override
	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();
		boolean isSameObject = (screenData instanceof IWrapper) ? (elem == ((IWrapper) screenData).getRealObject())
				: (elem == screenData);
		if (isSameObject) {
			if (evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST) {
				updateData();
			} else if ((evt.getType() == IObjectEvent.Type.SUB_PAGE_ADD) || (evt.getType() == IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE)
					|| (evt.getType() == IObjectEvent.Type.SUB_PAGE_REPOSITION)) {
				// a sub page was added, moved or got a new image
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				dispose();
			}
		}
	}


}
