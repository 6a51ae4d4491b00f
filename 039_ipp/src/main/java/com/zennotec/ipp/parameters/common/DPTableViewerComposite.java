/*
 * Table editor for a datapoint table property, showing a leading column of 1-based row numbers
 * followed by the property's value columns. createTable builds the widgets and viewer, and
 * setProperty loads the property's rows into the inherited data list after prepending each row's
 * number. The add, remove and modify handlers write cell changes to the property first, then
 * mirror them in data and refresh the viewer. Row lists in data therefore hold the number at
 * position 0 and the cell texts after it.
 */
package com.zennotec.ipp.parameters.common;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.table.DPTablePropertyDescriptor;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.parameters.controlframes.InputTablePropertiesDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public class DPTableViewerComposite extends TableViewerComposite {
	public DPTableViewerComposite(Composite parent, String labelText) {
		super(parent, labelText);
	}

	@Override
	protected void createTable(Composite parent) {
		// The container has two grid columns and the table spans both.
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
		// Fixed size hints of 330 by 200 and a vertical span of 14 cells in the parent's grid.
		GridData tableData = new GridData(GridData.FILL_VERTICAL);
		tableData.widthHint = 330;
		tableData.heightHint = 200;
		tableData.verticalSpan = 14;

		container.setLayoutData(tableData);

		// Two empty placeholders, replaced in setProperty and passed to the input dialog as its
		// field labels.
		propertyTitles = new ArrayList<String>();
		propertyTitles.add(""); //$NON-NLS-1$
		propertyTitles.add(""); //$NON-NLS-1$

		// Create the table
		swtTable = new Table(container, SWT.MULTI | SWT.FULL_SELECTION | SWT.FLAT);

		GridData tData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tData.horizontalSpan = 2;
		swtTable.setHeaderVisible(true);
		swtTable.setLayoutData(tData);
		swtTable.setLinesVisible(true);
		swtTable.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		swtTable.setBackground(ColorHolder.expandItemTitleHeaderColor);
		// This extra first column holds the row number; the loop adds one per title, giving three
		// columns sized 80, 123 and 123.
		TableColumn tableColumn = new TableColumn(swtTable, SWT.FLAT);
		tableColumn.setText(""); //$NON-NLS-1$

		for (int i = 0; i < propertyTitles.size(); i++) {

			tableColumn = new TableColumn(swtTable, SWT.FLAT);
			tableColumn.setText(propertyTitles.get(i));
		}
		swtTable.getColumn(0).setWidth(80);
		swtTable.getColumn(1).setWidth(123);
		swtTable.getColumn(2).setWidth(123);

		tableViewer = new TableViewer(swtTable);
		SimpleTableContentProvider tableProvider = new SimpleTableContentProvider();
		tableViewer.setContentProvider(tableProvider);
		tableViewer.setLabelProvider(tableProvider);
		tableViewer.addSelectionChangedListener(this);
		// One provider object serves as both content and label provider over the inherited data
		// list.
		tableViewer.setInput(data);

	}

	/**
	 * Sets property to be edited.
	 * 
	 * @param prop
	 *            - property to be edited by this editor.
	 */
	@Override
	public void setProperty(PropertyDescriptor prop, IObject object, int type) {
		property = (DPTablePropertyDescriptor) prop;
		this.object = object;
		limitCount = ((Number) property.getMaxValue(object)).intValue();

		// Column 0's header shows the property's disabled column name instead of a value name.
		swtTable.getColumn(0).setText(((DPTablePropertyDescriptor) property).getDisabledColumn());

		String[] columnNames = property.getColumnNames();

		// Expects at most two column names, matching the two title slots and the two value columns
		// built in createTable; more would index out of range.
		for (int i = 0; i < columnNames.length; i++) {
			swtTable.getColumn(i + 1).setText(columnNames[i]);
			propertyTitles.set(i, columnNames[i]);
		}

		if (property != null) {
			List<Object> data = (List<Object>) property.getCurrentValue(object);
			if (data != null) {
				for (int i = 0; i < data.size(); i++) {

					// Row 0 gets "1" inserted at its front, shifting its cell texts one position
					// right.
					List<String> bulbData = (List<String>) data.get(i); // add
																		// index
					bulbData.add(0, Integer.toString(i + 1)); // to list
				}
			}

			setData(data);
		}
	}

	@Override
	protected void addPressed() {
		// A null third argument opens the dialog with no initial values; a null result from open
		// means it was cancelled.
		InputTablePropertiesDialog input = new InputTablePropertiesDialog(swtTable.getShell(), propertyTitles, null);
		Object result = input.open();
		if (result == null) {
			return;
		}
		List<String> newTexts = input.getInputValues();
		if (newTexts != null) {

			for (int i = 0; i < newTexts.size(); i++) {
				// Passing data.size() addresses the row after the last; with three rows, cells go
				// to row 3, which is then numbered "4".
				property.setCell(object, newTexts.get(i), data.size(), i);
			}
			newTexts.add(0, Integer.toString(swtTable.getItemCount() + 1)); // add
																			// index
																			// to
																			// list
			data.add(newTexts);
			tableViewer.refresh();
		}

	}

	@Override
	protected void removePressed() {
		int[] selection = swtTable.getSelectionIndices();
		// Walks the selection array from its end, removing each row from the property and from
		// data in the same step so both stay aligned.
		for (int i = selection.length - 1; i >= 0; i--) {

			property.removeRow(object, selection[i]);
			data.remove(selection[i]);
		}
		// Renumbers the remaining rows 1 to n; removing the middle of three rows leaves them
		// numbered "1" and "2".
		for (int i = 0; i < data.size(); i++) {
			List<String> bulbData = (List<String>) data.get(i); // renumber
			if (bulbData instanceof List) {
				bulbData.set(0, Integer.toString(i + 1)); // the index column
			}
		}

		tableViewer.refresh();

	}

	@Override
	protected void modifyPressed() {

		// getSelectionIndex gives -1 when nothing is selected, and then nothing happens.
		int index = swtTable.getSelectionIndex();
		if (index != -1) {
			List<String> oldData = (List<String>) data.get(index);
			// The number is stripped so the dialog sees only the cell texts; the else branch puts
			// it back.
			oldData.remove(0); // remove index from list
			InputTablePropertiesDialog input = new InputTablePropertiesDialog(swtTable.getShell(), propertyTitles, oldData);
			input.open();
			// The result of open is ignored; null input values are treated as a cancel.
			List<String> newTexts = input.getInputValues();
			if (newTexts != null) {

				for (int i = 0; i < newTexts.size(); i++) {
					property.setCell(object, newTexts.get(i), index, i);
				}
				newTexts.add(0, Integer.toString(index + 1)); // add index to
																// list
				data.set(index, newTexts);
				tableViewer.refresh();
			} else {
				oldData.add(0, Integer.toString(index + 1)); // restore index
			}
		}
	}

}
