package com.zalnoren.mgui.table;

import com.zalnoren.mgui.PComponent;

/**
 *  Interface to be implemented by table cell renderers. 
 *
 */
public interface TableCellRenderer {

	/**
	 *  Returns the component that has to be drawn for rendering the cell content
	 * for selected or unselected, top-left or normal cells. 
	 *
	 * @param  table            the table that contains the current row to be
	 * drawn.
	 * @param  value            the value to be represented in the cell.
	 * @param  isSelected       whether the current cell is selected or not.
	 * @param  hasFocus         whether the current cell has focus or not.
	 * @param  row              the row of the current cell.
	 * @param  column           the column of the current cell.
	 * 
	 *
	 * @return  the component that has to be drawn for rendering the cell content
	 * for selected or unselected, top-left or normal cells.
	 */
	PComponent getTableCellRendererComponent(PTable table, Object value,
												 boolean isSelected, boolean hasFocus,
												 int row,
												 int column);
}
