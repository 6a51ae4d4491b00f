/*
 * Builds a control screen's parameter panel: a room-image field with browse and remove buttons,
 * and an editable table of sub-pages with name, field-count and state columns. Rows are rebuilt
 * from the screen's sub-page names and from one STATES property descriptor per page. Table edits
 * write straight back into the screen. The composite listens to the screen and refreshes or
 * disposes itself on its events. Button presses and table selection go to the owning
 * ControlScreenParamComposite as listener, and browseImage copies a chosen file, scaled when
 * needed, into a temp folder and registers it as a panel resource.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Project;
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
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.core.util.ImageUtil;
import com.zennotec.ipp.impl.parameters.Activator;
import com.zennotec.ipp.objects.screens.ScreenProxy9;
import com.zennotec.ipp.parameters.LogUtils;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.common.ControlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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

@SuppressWarnings("restriction")
public class LayoutCSParamComposite extends org.eclipse.swt.widgets.Composite implements
		IControlScreenParams, IObjectListener, FocusListener {
	/**
	 * Column property keys matched by TableCellModifier; the middle (fields) column gets a null
	 * property and a null editor, so it cannot be edited.
	 */
	public final static String NAME_PROPERTY = "name"; //$NON-NLS-1$
	public final static String STATES_PROPERTY = "states"; //$NON-NLS-1$
	public final static String USER_LEVEL_PROPERTY = "user_level"; //$NON-NLS-1$

	/**
	 * Screen whose sub-pages and image path are shown; this composite is registered as its change
	 * listener for its whole life.
	 */
	private IScreen screenData;
	private TableViewer tableViewer;
	/**
	 * Row model handed to tableViewer; getPagesData replaces it with a new list on every reload,
	 * so a list obtained earlier from getData() is not updated afterwards.
	 */
	private ArrayList<Object> data;
	private ControlScreenParamComposite csParamComposite;
	private CTextField imageText;
	private Button imageButton;
	private Button removeImage;

	public LayoutCSParamComposite(ControlScreenParamComposite csParamComposite,
			Composite parent, IScreen screenData) {
		super(parent, SWT.NONE);
		this.csParamComposite = csParamComposite;
		this.screenData = screenData;
		// The listener is registered for the life of the composite and is removed in dispose(). A
		// parent's disposal does not call dispose() here, so the listener also goes with it.
		screenData.addIObjectChangeListener(this);
		addDisposeListener(e -> screenData.removeIObjectChangeListener(this));
		// Rows must exist before initComposite, because createTable ends by calling
		// setInput(data).
		data = getPagesData();
		initComposite();

		// Only fills the field once; updateData, the change events and focusLost keep it in step
		// later.
		Object roomViewPath = screenData.getImagePath();
		if (roomViewPath != null) {
			imageText.setText(roomViewPath.toString());
		}
	}

	/**
	 * One row per sub-page name; a null name array gives an empty list.
	 */
	private ArrayList<Object> getPagesData() {
		ArrayList<Object> result = new ArrayList<Object>();
		String[] names = screenData.getSubPageNames();
		CSType type = (CSType) screenData.getScreenSubType();
		// Every row shows the same field count, rows times columns of the subtype, e.g. a 2 by 3
		// grid gives "6".
		String fields = "" + (type.getRowCount() * type.getColumnCount()); //$NON-NLS-1$
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
			    // Descriptor keys are one-based, so the first name reads CP-CS.SWAP.PAGE1.STATES.
			    PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get("CP-CS.SWAP.PAGE"+(i+1)+".STATES");
				// The stored state byte is one-based and the combo index zero-based, so a stored 1
				// becomes index 0.
				result.add(new NameAndFieldsDataObject(names[i], fields,
						(((Byte)pd.getCurrentValue(screenData)).byteValue()) - 1, pd));
			}
		}

		return result;
	}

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
		GridData gridData = new GridData(GridData.FILL_BOTH | SWT.BEGINNING);
		gridData.grabExcessHorizontalSpace = true;
		gridData.heightHint = 3;
		this.setLayoutData(gridData);
		// Separator spanning all four grid columns; the image and table rows follow it.
		ControlUtils.createSeparator(this,SWT.VERTICAL,4);
		createTableComposite(this,0);
	}

	/**
	 * Update the table data based on the screen data.
	 */
	public void updateData() {
		// Reloads from the screen instead of patching rows, so names, states and count always
		// match the screen.
		data = getPagesData();

		// The content provider is only set at the end of createTable; until then the viewer is
		// left alone.
		if (tableViewer.getContentProvider() != null) {
			tableViewer.setInput(data);
			tableViewer.refresh();
			csParamComposite.updateButtonsState();
		}
		// update image
		if (!imageText.isDisposed()) {
			// SWAP and SWAP5 subtypes have no room image, so all three image controls are
			// disabled; other subtypes re-enable text and browse, while removeImage depends on the
			// path below.
			if (screenData.getScreenSubType() == CSType.SWAP ||
					screenData.getScreenSubType() == CSType.SWAP5) {
				imageText.setEnabled(false);
				imageButton.setEnabled(false);
				removeImage.setEnabled(false);
				imageText.setText("");
			} else {
				imageText.setEnabled(true);
				imageButton.setEnabled(true);
			}
			String roomViewPath = screenData.getImagePath();
			imageText.setText(roomViewPath == null ? "" : roomViewPath);
			// Remove is offered only for a non-null, non-empty path.
			removeImage.setEnabled(roomViewPath != null && !roomViewPath.equals(""));
		}
	}

	/**
	 * Only type 0 builds content; the image label row, the field with its two buttons, then the
	 * sub-page label and table.
	 */
	private void createTableComposite(Composite rightComposite, int type) {
		if (type == 0) {
			Label imageLabel = new Label(rightComposite, SWT.NONE);
			GridData imageData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			imageData.horizontalSpan = 3;
			imageData.horizontalIndent = 10;
			imageLabel.setText(Messages.getString("SmallRoomCSParamComposite.RoomImage")); //$NON-NLS-1$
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
			// The screen key stored on the widget identifies which screen value this field shows.
			imageText.setData(IScreen.Keys.ROOM_VIEW_PATH.getKey());
			imageText.addFocusListener(this);

			imageButton = new Button(rightComposite, SWT.PUSH);
			imageButton.setText("..."); //$NON-NLS-1$
			imageButton.setFont(FontsHolder.BASIC_CONTROLS_FONT);
			// Copies the font data and sets each entry to height 10 to build a smaller font for
			// the button.
			Font font = imageButton.getFont();
			FontData[] fontData = font.getFontData();
			for (int i = 0; i < fontData.length; i++) {
				FontData fontData2 = fontData[i];
				fontData2.setHeight(10);
			}
			Font f1 = new Font(null, fontData);
			imageButton.setFont(f1);
			GridData layoutComboGridData = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
			layoutComboGridData.horizontalIndent = 10;
			layoutComboGridData.widthHint = 20;
			layoutComboGridData.heightHint = 18;
			imageButton.setBackground(new Color(null, 250, 250, 5));
			imageButton.setLayoutData(layoutComboGridData);
			// Both buttons share csParamComposite as selection listener; removeImage carries the
			// data value "removeImage" while imageButton carries none.
			imageButton.addSelectionListener(csParamComposite);

			removeImage = new Button(rightComposite, SWT.PUSH);
			removeImage.setImage(ResourceManager.getImage("IP_PB_delete_def.png", null));
			GridData removeImageLayout = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_CENTER);
			removeImageLayout.horizontalIndent = 6;
			removeImageLayout.widthHint = 20;
			removeImageLayout.heightHint = 18;
			removeImage.setLayoutData(removeImageLayout);
			removeImage.setData("removeImage");
			removeImage.addSelectionListener(csParamComposite);

			Label layoutLabel = new Label(rightComposite, SWT.NONE);
			GridData lLayoutData = new GridData(GridData.FILL_HORIZONTAL | SWT.BEGINNING);
			lLayoutData.horizontalSpan = 3;
			lLayoutData.horizontalIndent = 10;
			// The message key is built by appending the maximum count, e.g. a maximum of 4 reads
			// key "LayoutCSParamComposite.Subranges4".
			layoutLabel.setText(Messages.getString("LayoutCSParamComposite.Subranges"
					+ this.getMaxTableElementsCount())); //$NON-NLS-1$
			ControlUtils.setFontStyle(layoutLabel, SWT.BOLD);
			layoutLabel.setBackground(ColorHolder.parametersBackgroundColor);
			layoutLabel.setLayoutData(lLayoutData);
			createTable(rightComposite);

		} else {
			rightComposite.dispose();
			rightComposite = null;
		}
	}

	/**
	 * Uses three Labels as a header row above a table whose own header is hidden; label widths
	 * (140, 39+1, 109+1) follow the column widths 140, 40 and 110.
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
		tableData.widthHint = 310;
		tableData.horizontalIndent = 10;
		tableData.horizontalSpan = 1;
		container.setLayoutData(tableData);
		String[] columnTitles = {
				Messages.getString("LayoutCSParamComposite.Designation"), //$NON-NLS-1$
				Messages.getString("LayoutCSParamComposite.Fields"), //$NON-NLS-1$
				Messages.getString("LayoutCSParamComposite.States") //$NON-NLS-1$
		};

		Label column0 = new Label(container, SWT.NONE);
		GridData colLayout0 = new GridData(SWT.BEGINNING);
		column0.setText(columnTitles[0]);
		column0.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout0.widthHint = 140;
		column0.setLayoutData(colLayout0);
		column0.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label column1 = new Label(container, SWT.NONE);
		GridData colLayout1 = new GridData(SWT.BEGINNING);
		column1.setText(columnTitles[1]);
		column1.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout1.widthHint = 39;
		colLayout1.horizontalIndent = 1;
		column1.setLayoutData(colLayout1);
		column1.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label column2 = new Label(container, SWT.NONE);
		GridData colLayout2 = new GridData(SWT.BEGINNING);
		column2.setText(columnTitles[2]);
		column2.setBackground(ColorHolder.parametersBackgroundColor);
		colLayout2.widthHint = 109;
		colLayout2.horizontalIndent = 1;
		column2.setLayoutData(colLayout2);
		column2.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		final Table table = new Table(container, SWT.SINGLE | SWT.FULL_SELECTION | SWT.FLAT);
		GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tData.horizontalSpan = 3;
		table.setLayoutData(tData);
		table.setHeaderVisible(false);
		table.setLinesVisible(true);
		table.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		
		// Labels take the table's background so the row reads as part of the table.
		column0.setBackground(table.getBackground());
		column1.setBackground(table.getBackground());
		column2.setBackground(table.getBackground());

		for (int i = 0; i < columnTitles.length; i++) {
			TableColumn tableColumn = new TableColumn(table, SWT.FLAT);
			tableColumn.setText(columnTitles[i]);
		}

		table.getColumn(0).setWidth(140);
		table.getColumn(1).setWidth(40);
		table.getColumn(2).setWidth(110);

		tableViewer = new TableViewer(table);

		ComboTableContentProvider tableProvider = new ComboTableContentProvider();
		tableViewer.setContentProvider(tableProvider);
		tableViewer.setLabelProvider(tableProvider);
		tableViewer.addSelectionChangedListener(csParamComposite);

		// Combo choices come from page 1's descriptor and serve every row; the combo hands back an
		// Integer index that modify converts.
		PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get("CP-CS.SWAP.PAGE1.STATES");
		CellEditor[] editors = new CellEditor[] { new TextCellEditor(table),
				null,
				new ComboBoxCellEditor(table,pd.getAllowedValues().toArray(new String[0]))
				};
		String[] properties = new String[] { NAME_PROPERTY, null,
				STATES_PROPERTY};

		tableViewer.setCellEditors(editors);
		tableViewer.setCellModifier(new TableCellModifier(tableViewer));
		tableViewer.setColumnProperties(properties);
		tableViewer.setInput(data);
	}

	/**
	 * Add a new element to the table
	 */
	public void addElement() {

		// Does nothing once the subtype's maximum is reached.
		if (data.size() < getMaxTableElementsCount()) {
			int index = data.size();
			// A placeholder with null name and state -1 is appended, then the screen adds a
			// sub-page at that index.
			NameAndFieldsDataObject object = new NameAndFieldsDataObject(
					null, null, -1, null);
			data.add(index, object);
			tableViewer.refresh();
			csParamComposite.updateButtonsState();

			screenData.addSubPage(object.getName(), index);
			// The list is reloaded from the screen so the new row shows the screen's own name and
			// state rather than the placeholder's nulls.
			data=getPagesData();
			tableViewer.setInput(data);
			tableViewer.refresh(true);
			csParamComposite.updateButtonsState();
		}
	}

	/**
	 * Maps cell edits onto both the row object and the screen, so the table and screen stay in
	 * step without a reload.
	 */
	class TableCellModifier implements ICellModifier {
		private Viewer viewer;

		public TableCellModifier(Viewer viewer) {
			this.viewer = viewer;
		}

		public boolean canModify(Object element, String property) {
			return true;
		}

		/**
		 * Returns the name for column 0 and the zero-based state index for the combo column.
		 */
		public Object getValue(Object element, String property) {
			NameAndFieldsDataObject p = (NameAndFieldsDataObject) element;
			if (NAME_PROPERTY.equals(property))
				return (p.getName() == null) ? null : p.getName();
			else if (STATES_PROPERTY.equals(property))
				return (p.getStateIndex());
			return "12"; //$NON-NLS-1$
		}

		public void modify(Object element, String property, Object value) {
			// The viewer may pass the TableItem rather than the row, so the row is unwrapped from
			// its data.
			if (element instanceof Item) {
				element = ((Item) element).getData();
			}

			NameAndFieldsDataObject p = (NameAndFieldsDataObject) element;
			if (NAME_PROPERTY.equals(property)) {
				p.setName((String) value);
				// The name is written to the sub-page at the table's selected row, which is the
				// row being edited.
				screenData.setSubPage((String) value, 0,
						tableViewer.getTable().getSelectionIndex());
			} else if (STATES_PROPERTY.equals(property)) {
				p.setIndex(((Integer) value));
				// Writes index plus one as a byte, e.g. combo index 2 is saved as 3, the inverse
				// of the subtraction in getPagesData.
				p.getPD().setValue(screenData,new Byte((byte)(((Integer)value).intValue()+1)));
			}
			viewer.refresh();
		}
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public List<Object> getData() {
		return data;
	}

	public void browseImage(Object data) {
		// Target limits: 210 by 206 for ScreenProxy9, 526 by 402 for other screens.
		int maxWidth = 0;
		int maxHeight = 0;
		if (screenData instanceof ScreenProxy9) {
			maxWidth = 210;
			maxHeight = 206;
		} else {
			maxWidth = 526;
			maxHeight = 402;
		}
		// A temporary shell hosts the dialog, placed 200 pixels right and down from the centre of
		// the parent shell; it is disposed once the dialog returns.
		Shell dialogShell = new Shell(getParent().getShell());
		String[] extNames = new String[] { "*.jpg", "*.png", "*.gif" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		FileDialog dialog = new FileDialog(dialogShell, SWT.OPEN | SWT.APPLICATION_MODAL);
		Rectangle bounds = getParent().getShell().getBounds();
		int shellWidth = dialogShell.getBounds().width;
		int shellHeight = dialogShell.getBounds().height;
		dialogShell.setBounds(new Rectangle(bounds.x
				+ (bounds.width - shellWidth) / 2 + 200, bounds.y
				+ (bounds.height - shellHeight) / 2 + 200, shellWidth,
				shellHeight));

		dialog.setText(Messages.getString("SmallRoomCSParamComposite.ChooseImage")); //$NON-NLS-1$
		dialog.setFilterNames(extNames);
		dialog.setFilterExtensions(extNames);
		dialog.setFilterPath(IPPCore.LAST_FILE_PATH);
		String image = dialog.open();
		dialogShell.dispose();
		if (image != null) {
			File f = new File(image);
			// The path is remembered before it is checked, so the next dialog opens there even for
			// a missing file.
			IPPCore.LAST_FILE_PATH = image;
			if (!f.isFile()) {
				MessageDialog
						.openErrorDialog(
								getParent().getShell(),
								Messages.getString("PanelParamComposite.Warning"), Messages.getString("PropertiesControlsManager.file.not.exist") + ": " + image); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
			boolean resize = false;
			// Copies are stored under an "s_" prefix, e.g. room.png becomes s_room.png.
			String newFileName = "s_" + f.getName();
			
			try {
				IGenericContainer panelParent = screenData.getParent();
				// Walks up the container chain to the first IPanel ancestor.
				while (panelParent != null && !(panelParent instanceof IPanel)){
					panelParent = panelParent.getParent();
				}
				// Cross-referenced screen: find a panel that uses it
				if ( (panelParent == null) && screenData.isCrossReference() ){
					panelParent = findUsingPanel(screenData);
				}
				// Only templates may go on without a parent panel
				if ((panelParent == null) && !screenData.isTemplate()) return;

				// Resource directory of the found panel, or of no panel for a template.
				File baseDir = CPResourceManager.getInstance((panelParent != null ? (IPanel)panelParent : null)).getResourceDirectory(CPResourceManager.ResourceType.IMAGE, screenData);
				// Default-name, resize and overwrite checks run only for files from outside the
				// resource directory.
				if (!baseDir.equals(f.getParentFile())) {
					// Overwrite default not allowed
					if (CPResourceManager.getAllProvidedResources( CPResourceManager.ResourceType.IMAGE).contains(newFileName)){
						MessageDialog.openErrorDialog(
								getParent().getShell(),
								Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
								Messages.getString("PropertiesControlsManager.overwrite.default.not.allowed") + f.getName()); //$NON-NLS-1$
						return;
					}
					
					if (ControlUtils.imageResizeNeeded(f, getParent()
							.getShell(), maxWidth, maxHeight, false)) {
						int res = MessageDialog
								.openQuestionDialog(
										getParent().getShell(),
										Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
										Messages.getString("ImageResizeConfirmation"));
						// CANCEL and NO abort the selection.
						if ((res == MessageDialog.CANCEL) || (res == MessageDialog.NO)) {
							return;
						}
						resize = true;
					}
					// Ask before overwriting an existing file
					if ((new File(baseDir, newFileName)).exists()){
						int res = MessageDialog
						.openQuestionDialog(
								getParent().getShell(),
								Messages.getString("PanelParamComposite.Warning"), //$NON-NLS-1$
								Messages.getString("PropertiesControlsManager.ask.for.overwrite"));
						if ((res == MessageDialog.CANCEL) || (res == MessageDialog.NO)) {
							return;
						}
					}
				}
				// Create scaled images in the temp folder
				String tempDir = Activator.getTempFile()
						.getPath()
						+ File.separator + "temp_scaled";
				File targetDir = new File(tempDir);
				if (!targetDir.exists()) {
					targetDir.mkdirs();
				}

				// When no resize was agreed above, the need is checked again with the last flag
				// set to true.
				if (!resize) {
					resize = ControlUtils.imageResizeNeeded(f, getParent()
							.getShell(), maxWidth, maxHeight, true);
				}
				
				// -1 for both sizes is passed when no resize is wanted.
				int newWidth = resize ? maxWidth : -1;
				int newHeight = resize ? maxHeight : -1;
				boolean success = ImageUtil.createImage(image, tempDir
						+ File.separator + newFileName, newWidth,
						newHeight);
				// Only a created copy is registered and shown; on failure the field and screen
				// path stay as they were and no message appears.
				if (success) {
					image =  tempDir + File.separator + newFileName;

					// Add this new file to the panel resources
					CPResourceManager.getInstance((panelParent != null ?  (IPanel)panelParent : null)).
					addPanelResource(new File(image), 
							CPResourceManager.ResourceType.IMAGE, screenData, null);
					
					imageText.setText(newFileName);
					screenData.setImagePath(newFileName
							.equals("") ? null : newFileName);
					removeImage.setEnabled(true);
				}
			} catch (IOException e) {
				// An IOException is only logged; the field and path are left unchanged.
				LogUtils.log(IStatus.ERROR, "Error in browseImage()", e);
			}
		}
	}

	/**
	 * STANDARD and STANDARD5 take the limits of SWAP and SWAP5, so each standard subtype shares
	 * its swap subtype's sub-page maximum.
	 */
	public int getMaxTableElementsCount(){
		CSType type = (CSType)screenData.getScreenSubType();
		if (type == CSType.STANDARD5){
			type = CSType.SWAP5;
		} else if (type == CSType.STANDARD){
			type = CSType.SWAP;
		}
		return type.getMaxSubPageCount();
	}

	public void dispose() {
		if (screenData != null) {
			screenData.removeIObjectChangeListener(this);
		}
		super.dispose();
	}

	/**
	 * Events from a wrapped screen carry the real object, so the comparison unwraps it first.
	 */
	public void iObjectStateChanged(IObjectEvent evt) {
		IObject elem = evt.getElement();
		boolean isSameObject;
		if (screenData instanceof IWrapper)
			isSameObject = (elem == ((IWrapper) screenData).getRealObject());
		else
			isSameObject = (elem == screenData);

		if (isSameObject) {
			// Repaint and sub-page reposition both trigger a full reload through updateData.
			if ((evt.getType() == IObjectEvent.Type.CF_REPAINT_REQUEST)
					|| (evt.getType() == IObjectEvent.Type.SUB_PAGE_REPOSITION)) {
				updateData();
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_SMALL_ROOM_IMAGE_CHANGE
					&& !imageText.isDisposed()) {
				Object roomViewPath = screenData.getImagePath();
				String imageName = roomViewPath == null ? "" : roomViewPath
						.toString();
				// Text and remove button change only when the shown name differs from the stored
				// path.
				if (!imageText.getText().trim().equals(imageName)) {
					imageText.setText(imageName);
					removeImage.setEnabled(roomViewPath != null && !roomViewPath.equals(""));
				}
			} else if (evt.getType() == IObjectEvent.Type.IOBJECT_REMOVE) {
				// Screen deleted
				dispose();
			}
		}
	}

	/**
	 * Returns the parent panel of the first cross-reference instance that has one, or null when
	 * none does.
	 */
	static IPanel findUsingPanel(IObject obj){
		List<IObject> allInstances =
			Project.getActiveProject().getAllCrossReferencesByType(obj);
		IPanel res = null;
		for (IObject tmp : allInstances){
			IGenericContainer root = tmp.getParent();
			while (root != null){
				if (root instanceof IPanel){
					res = (IPanel)root;
					return res;
				}
				root = root.getParent();
			}
		}
		return res;
	}

	public void focusGained(FocusEvent e) {
	}

	/**
	 * Resets the field to the stored path when focus leaves, so typed text is not kept and this
	 * method never sets the path.
	 */
	public void focusLost(FocusEvent e) {
		String imagePath = screenData.getImagePath();
		imageText.setText(imagePath != null ? imagePath : "");
		removeImage.setEnabled(imagePath != null && !imagePath .equals(""));
	}

	/**
	 * Clears both the field and the stored path, setting it to null rather than an empty string.
	 */
	public void removeImage() {
		imageText.setText("");
		screenData.setImagePath(null);
		removeImage.setEnabled(false);
	}
}
