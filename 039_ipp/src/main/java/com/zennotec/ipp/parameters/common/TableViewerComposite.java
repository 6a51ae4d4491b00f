/*
 * Shows a table-valued property of an object as an editable two-column SWT table with Add, Modify
 * and Remove buttons. setProperty must be called before the buttons are used: it binds the
 * TablePropertyDescriptor and object, takes the row limit and column titles from the descriptor,
 * and loads the descriptor's current value as the row list. Each button handler writes changes
 * through the descriptor first and then mirrors them in the data list shown by the TableViewer.
 * After that, updateButtonsState recomputes which buttons are enabled from the row count and the
 * selection.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.table.TablePropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.parameters.Messages;
import com.zennotec.ipp.parameters.controlframes.InputTablePropertiesDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Listens both to its own buttons and to selection changes in the viewer, so clicks and row
 * selection both end in updateButtonsState.
 */
public class TableViewerComposite implements SelectionListener, ISelectionChangedListener {

	public static final int STRINGS_INPUT_VIEWER = 1;
	public static final int IOBJECTS_INPUT_VIEWER = 2;
	protected Table swtTable;
	private Button buttonAdd, buttonRemove, buttonModify;
	protected TablePropertyDescriptor property;
	protected IObject object;

	/**
	 * Maximum row count; Add is disabled and ignored once the table holds this many rows.
	 * setProperty replaces it with the descriptor's max value.
	 */
	protected int limitCount = 100;

	protected TableViewer tableViewer;

	/**
	 * Row model shown by the viewer; each row added or edited here is a List<String> with one
	 * entry per column.
	 */
	protected List<Object> data;
	/**
	 * Column titles handed to the input dialogs; setProperty keeps them in step with the table
	 * headers.
	 */
	protected List<String> propertyTitles;

	public TableViewerComposite(Composite parent, String labelText) {

		Composite viewerComposite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.numColumns = 2;
		viewerComposite.setLayout(layout);
		GridData data = new GridData();
		data.horizontalSpan = 4;
		data.grabExcessHorizontalSpace = true;
		viewerComposite.setLayoutData(data);

		// The table is created first so it takes the left cell of the two-column grid and the
		// button column takes the right.
		init(viewerComposite);
		addButtons(viewerComposite);
	}

	private void init(Composite parent) {

		data = new ArrayList<Object>();

		createTable(parent);
	}

	protected void createTable(Composite parent) {

		Composite container = new Composite(parent, SWT.NONE);
		container.setBackground(ColorHolder.parametersBackgroundColor);

		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		layout.marginWidth = 1;
		layout.marginRight = 1;
		layout.marginLeft = 1;
		layout.marginHeight = 1;
		layout.numColumns = 2;
		container.setLayout(layout);
		GridData tableData =new GridData(GridData.FILL_VERTICAL);
		tableData.widthHint = 330;
		tableData.heightHint = 200;
		tableData.verticalSpan = 14;
		container.setLayoutData(tableData);

		// Table

		propertyTitles = new ArrayList<String>();
		propertyTitles.add("Name");//$NON-NLS-1$
		propertyTitles.add("Number");//$NON-NLS-1$

		swtTable = new Table(container, SWT.MULTI | SWT.FULL_SELECTION | SWT.FLAT);
		GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tData.horizontalSpan = 2;
		swtTable.setHeaderVisible(true);
		swtTable.setLayoutData(tData);
		swtTable.setLinesVisible(true);
		swtTable.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		swtTable.setBackground(ColorHolder.expandItemTitleHeaderColor);

		for (int i = 0; i < propertyTitles.size(); i++) {
			TableColumn tableColumn = new TableColumn(swtTable, SWT.FLAT);
			tableColumn.setText(propertyTitles.get(i));
		}

		// Fixed widths for the two default columns, 181 + 145 = 326 pixels of the 330-pixel width
		// hint.
		swtTable.getColumn(0).setWidth(181);
		swtTable.getColumn(1).setWidth(145);

		tableViewer = new TableViewer(swtTable);
		SimpleTableContentProvider tableProvider = new SimpleTableContentProvider();
		tableViewer.setContentProvider(tableProvider);
		tableViewer.setLabelProvider(tableProvider);

		tableViewer.addSelectionChangedListener(this);

		// The viewer is bound to this list object; setData swaps in another list and rebinds.
		tableViewer.setInput(data);
	}

	private void addButtons(Composite parent) {

		Composite buttonsComp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(1, false);
		buttonsComp.setLayout(gl);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		buttonsComp.setLayoutData(gd);

		buttonAdd = createButton(buttonsComp, Messages.getString("ListViewerComposite.Add")); //$NON-NLS-1$

		buttonModify = createButton(buttonsComp, Messages.getString("ListViewerComposite.Modify")); //$NON-NLS-1$

		buttonRemove = createButton(buttonsComp, Messages.getString("ListViewerComposite.Remove")); //$NON-NLS-1$
		// Modify and Remove start disabled because no row is selected yet.
		buttonModify.setEnabled(false);
		buttonRemove.setEnabled(false);
	}

	private Button createButton(Composite parent, String name) {

		Button btn = new Button(parent, SWT.PUSH);
		btn.setText(name);
		btn.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		GridData data = new GridData(SWT.LEFT | GridData.HORIZONTAL_ALIGN_END);
		data.widthHint = 70;
		data.heightHint = 20;
		btn.setLayoutData(data);
		btn.addSelectionListener(this);
		return btn;
	}

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	public void widgetSelected(SelectionEvent e) {

		Object src = e.getSource();

		// Add does nothing once the row count has reached limitCount, even if the click arrives.
		if (src == buttonAdd && swtTable.getItemCount() < limitCount) {
			addPressed();
		} else if (src == buttonRemove) {
			removePressed();
		} else if (src == buttonModify) {
			modifyPressed();
		}

		// Runs after every click so that enablement follows the new row count and selection.
		updateButtonsState();
	}

	protected void addPressed() {

		InputTablePropertiesDialog input = new InputTablePropertiesDialog(swtTable.getShell(),
				propertyTitles, null);
		Object result = input.open();
		// A null result from open() is taken as a cancel, and nothing is written.
		if (result == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		List<String> newTexts = input.getInputValues();

		if (newTexts != null) {
			for (int i = 0; i < newTexts.size(); i++) {
				// The new row's index is the list size before the row is appended; e.g. with 3
				// rows, the cells go to row 3, in columns 0 to n-1.
				property.setCell(object, newTexts.get(i), data.size(), i);
			}
			data.add(newTexts);
			tableViewer.refresh();
		}
	}

	protected void removePressed() {
		int[] selection = swtTable.getSelectionIndices();
		// Walks the selected indices from last to first so that, with ascending indices, removing
		// one row does not shift rows still to be removed; the descriptor and the list are changed
		// at the same index each time.
		for (int i = selection.length - 1; i >= 0; i--) {
			property.removeRow(object, selection[i]);
			data.remove(selection[i]);
		}
		tableViewer.refresh();
	}

	@SuppressWarnings("unchecked")
	protected void modifyPressed() {
		// -1 means no selection; otherwise the dialog is pre-filled with the selected row's
		// values.
		int index = swtTable.getSelectionIndex();
		if (index != -1) {
			InputTablePropertiesDialog input = new InputTablePropertiesDialog(swtTable.getShell(),
					propertyTitles, (List<String>) data.get(index));
			input.open();
			List<String> newTexts = input.getInputValues();
			if (newTexts != null) {
				for (int i = 0; i < newTexts.size(); i++) {
					// Writes every column of the edited row back through the descriptor, then
					// replaces the row in the list.
					property.setCell(object, newTexts.get(i), index, i);
				}
				data.set(index, newTexts);
				tableViewer.refresh();
			}
		}
	}

	public void selectionChanged(SelectionChangedEvent event) {
		updateButtonsState();
	}

	private void updateButtonsState() {
		buttonAdd.setEnabled(swtTable.getItemCount() < limitCount);
		int[] selection = swtTable.getSelectionIndices();
		// Modify needs exactly one selected row, while Remove needs at least one.
		buttonModify.setEnabled(selection.length == 1);
		buttonRemove.setEnabled(selection.length > 0);
	}

	@SuppressWarnings("unchecked")
	public void setProperty(PropertyDescriptor prop, IObject object, int type) {
		property = (TablePropertyDescriptor) prop;
		this.object = object;
		// The descriptor's max value, a Number, becomes the row limit.
		limitCount = ((Number) property.getMaxValue(object)).intValue();

		String[] columnNames = property.getColumnNames();
		// Column names replace both the header texts and the dialog titles; the table has only the
		// two columns built in createTable, so getColumn(i) holds for at most two names.
		for (int i = 0; i < columnNames.length; i++) {
			swtTable.getColumn(i).setText(columnNames[i]);
			propertyTitles.set(i, columnNames[i]);
		}
		if (property != null) {
			setData((List<Object>) property.getCurrentValue(object));
		}
	}

	public void setData(List<Object> values) {
		// Keeps the given list itself, so later add, modify and remove calls change the caller's
		// list.
		data = values;
		tableViewer.setInput(data);
		tableViewer.refresh();
	}

	public List<Object> getData() {
		// Builds the result from the table's current items through ControlUtils, not from the data
		// list.
		return ControlUtils.arrayToList(swtTable.getItems());
	}

	public void setEnabled(boolean enabled) {
		swtTable.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		// Modify and Remove also need a selected row to become enabled.
		boolean hasSelection = swtTable.getSelectionIndex() != -1;
		buttonModify.setEnabled(enabled && hasSelection);
		buttonRemove.setEnabled(enabled && hasSelection);
	}
}
