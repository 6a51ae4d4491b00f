package com.zennotec.ipp.gui.print;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a printout: a title, the column headers and the rows.
 */
public class PrintTableData implements IPrintData {

	private final String title;
	private final String[] headers;
	/** Width of each column in percent of the page width; null means equal widths. */
	private byte[] colWidths;
	private final List<PrintTableRowData> rows = new ArrayList<PrintTableRowData>();

	public PrintTableData(String title, String[] headers) {
		this.title = title;
		this.headers = headers;
	}

	public void setColWidths(byte[] colWidths) {
		this.colWidths = colWidths;
	}

	/**
	 * Adds a plain row of two cells, e.g. a property name and its value.
	 * @return the new row
	 */
	public PrintTableRowData addRow(String name, Object value) {
		PrintTableRowData row = new PrintTableRowData();
		row.addRowCellData(name);
		row.addRowCellData(value);
		rows.add(row);
		return row;
	}

	public void addRowData(PrintTableRowData row) {
		rows.add(row);
	}

	/** @return the rows; changes to the list change the table. */
	public List<PrintTableRowData> getTableData() {
		return rows;
	}

	public String getTitle() {
		return title;
	}

	public String[] getHeaders() {
		return headers;
	}

	public byte[] getColWidths() {
		return colWidths;
	}
}
