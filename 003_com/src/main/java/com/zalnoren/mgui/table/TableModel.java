package com.zalnoren.mgui.table;

import com.zalnoren.mgui.event.TableModelListener;

import java.util.Vector;

/**
 * Interface to be implemented by table models. 
 *
 */
public interface TableModel {

	/**
	 * Returns the number of rows in the table data. 
	 *
	 * @return the number of rows in the table data.
	 */
	int getRowCount();

	/**
	 * Returns the number of columns in the table data. 
	 *
	 * @return the number of columns in the table data.
	 */
	int getColumnCount();

	/**
	 * Returns the name of a column at the specified column number. 
	 * 
	 *
	 * @param  column 	the number of the column.
	 * @return  the name of a column at the specified column number.
	 */
	String getNameForColumn(int column);

	/**
	 * Defines the name for column to be at the specified column number. 
	 *
	 * @param  name 	the name for column.
	 * @param  column 	the number of the column whose name needs to be set.
	 */
	void setNameForColumn(Object name, int column);

	/**
	 * Defines the names for column. 
	 *
	 * @param  names 	the names vector.
	 */
	void setColumnNames(Vector names);

	/**
	 * Returns the class of cell values at this column. 
	 *
	 * @param  column 	the column number.
	 * @return  the class of cell values at this column.
	 */
	Class getClassForColumn(int column);

	/**
	 * Returns the cell value at the specified row and column. 
	 *
	 * @param  row 			a row number.
	 * @param  column 		a column number.
	 * @return  the cell value at the specified row and column.
	 */
	Object getCellValue(int row, int column);

	/**
	 * Defines the cell value at the specified row and column. 
	 *
	 * @param  value 		the cell value.
	 * @param  row 			a row number.
	 * @param  column 		a column number.
	 */
	void setCellValue(Object value, int row, int column);

	/**
	 * Adds a specified TableModelListener to the table model. 
	 *
	 * @param  Listener 	a TableModelListener or null.
	 */
	void addTableModelListener(TableModelListener Listener);

	/**
	 * Removes a specified TableModelListener from the table model. 
	 *
	 * @param  listener 	a TableModelListener or null.
	 */
	void removeTableModelListener(TableModelListener listener);

	/**
	 * Changes the count of rows in the table model. 
	 *
	 * @param  rowCount 	the new count of rows.
	 */
	void setRows(int rowCount);

	/**
	 * Removes a row at the specified number. 
	 *
	 * @param  row 	the number of the row to be removed.
	 */
	void removeRow(int row);

	/**
	 * Removes all of the rows in the table model. 
	 */
	void removeAllRows();

	/**
	 * Adds a row with the specified data to the table model. 
	 *
	 * @param  rowData 	a vector with row content data.
	 */
	void addRow(Vector rowData);

	/**
	 * Adds a row with the specified data to the table model. 
	 *
	 * @param  rowData the array with row content data.
	 */
	void addRow(Object[] rowData);

	/**
	 * Inserts a row at the specified location in the table model. 
	 *
	 * @param  rowNum 	the number of the row to be inserted.
	 * @param  rowData 	the array with row content data.
	 */
	void insertRow(int rowNum, Vector rowData);

	/**
	 * Changes the count of columns in the table model.
	 * @param columnCount	the new count of columns.
	 */
	void setColumns(int columnCount);

	/**
	 * Adds a column with the specified name to the table model. 
	 *
	 * @param  columnName 	the name for the new column.
	 */
	void addColumn(Object columnName);

	/**
	 * Adds a column with the specified columnData and columnName to the table model. 
	 *
	 * @param  columnName 	the name for the new column.
	 * @param  columnData 	the column data.
	 */
	void addColumn(Object columnName, Vector columnData);

	/**
	 * Inserts a column with the specified columnName and columnData into the table model. 
	 *
	 * @param  columnName 		the name for the new column.
	 * @param  colIndex 		the index where to insert to column.
	 * @param  columnData 		the column data.
	 */
	void insertColumn(Object columnName, int colIndex, Vector columnData);

	/**
	 * Removes column at the specified index. 
	 *
	 * @param  column 	the index of the column to be removed.
	 */
	void removeColumn(int column);
}
