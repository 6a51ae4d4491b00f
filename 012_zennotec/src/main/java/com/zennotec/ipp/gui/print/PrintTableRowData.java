package com.zennotec.ipp.gui.print;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a {@link PrintTableData}. Its cells are texts, numbers or SWT images. The style is 0
 * for a plain row, 1 for a sub heading and 2 for a section heading; a row with one cell and a
 * heading style spans the whole table.
 */
public class PrintTableRowData {

	private byte rowStyle;
	private final List<Object> cells = new ArrayList<Object>();

	public PrintTableRowData() {
	}

	public PrintTableRowData(byte rowStyle, String text) {
		this.rowStyle = rowStyle;
		cells.add(text);
	}

	public PrintTableRowData(byte rowStyle, Object cell) {
		this.rowStyle = rowStyle;
		cells.add(cell);
	}

	public PrintTableRowData(byte rowStyle, List<?> cells) {
		this.rowStyle = rowStyle;
		this.cells.addAll(cells);
	}

	public void addRowCellData(Object cell) {
		cells.add(cell);
	}

	/** Replaces the cells of the row. */
	public void setRowCellsData(List<?> cells) {
		this.cells.clear();
		this.cells.addAll(cells);
	}

	public void setRowStyle(byte rowStyle) {
		this.rowStyle = rowStyle;
	}

	public byte getRowStyle() {
		return rowStyle;
	}

	public List<Object> getCells() {
		return cells;
	}
}
