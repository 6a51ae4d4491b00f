/*
 * Keeps a table as a Vector of row Vectors plus a Vector of column names, and tells registered
 * TableModelListener objects about every structural or cell change. Each mutator first edits the
 * vectors, then calls fireTableChanged with a TableModelEvent that gives the affected index range
 * and the kind of change. insertRow, insertColumn, removeColumn, setRows and setColumns keep rows
 * and names the same width. Vectors passed to constructors or setColumnNames are kept as given, so
 * later outside edits to them reach the model without events.
 */
package com.zalnoren.mgui.table;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.TableModelEvent;
import com.zalnoren.mgui.event.TableModelListener;

import java.util.Vector;

public class TableModelImpl
implements TableModel {
  /**
   * Each element is a row Vector whose cells are indexed by column; getCellValue casts elements to
   * Vector, so any other element type fails there.
   */
  protected Vector data;

  /**
   * Its size defines getColumnCount, and null entries are allowed.
   */
  protected Vector columnNames;

  protected EventListenerList listenerList = new EventListenerList();

  // Lazily resolved class objects
  static Class tableModelListenerClass;

  static Class objectClass;

  public TableModelImpl() {
    this.data = new Vector();
    this.columnNames = new Vector();
  }

  /**
   * Column names all start as null, and setRows then adds rowCount rows of columnCount null cells;
   * its INSERT_ROW event reaches no one because no listener can be registered yet.
   */
  public TableModelImpl(int rowCount, int columnCount) {
    this.columnNames = new Vector(columnCount);
    this.columnNames.setSize(columnCount);
    this.data = new Vector();
    setRows(rowCount);
  }

  public TableModelImpl(Object[] columnNames, int rowCount) {
    this(arrayToVector(columnNames), rowCount);
  }

  /**
   * The given vector becomes the name list itself, so its size fixes the column count.
   */
  public TableModelImpl(Vector columnNames, int rowCount) {
    this.columnNames = columnNames;
    this.data = new Vector();
    setRows(rowCount);
  }

  /**
   * Both vectors are kept as given, with a null argument replaced by an empty vector; rows are not
   * checked against the column count.
   */
  public TableModelImpl(Vector data, Vector columnNames) {
    this.data = (data == null ? new Vector() : data);
    this.columnNames = (columnNames == null ? new Vector() : columnNames);
  }

  public TableModelImpl(Object[][] data, Object[] columnNames) {
    this(arrayToVector(data), arrayToVector(columnNames));
  }

  /**
   * Builds a vector of the same length, in the same order; a null array throws
   * NullPointerException at a.length.
   */
  private static Vector arrayToVector(Object[] a) {
    Vector v = new Vector(a.length);
    for (int i = 0; i < a.length; i++) {
      v.addElement(a[i]);
    }
    return v;
  }

  private static Vector arrayToVector(Object[][] a) {
    Vector v = new Vector(a.length);
    for (int i = 0; i < a.length; i++) {
      v.addElement(arrayToVector(a[i]));
    }
    return v;
  }

  /**
   * The listener array is read as pairs of class key and listener, walked from the last pair back,
   * and only pairs keyed by TableModelListener are called. A Throwable from one listener is caught
   * so that the remaining listeners still run; it is logged only when Env.DEBUG is set.
   */
  protected void fireTableChanged(TableModelEvent e) {
    Object[] listeners = this.listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if ((listeners[i] == null) || (listeners[i] != (tableModelListenerClass != null ? TableModelImpl.tableModelListenerClass : (tableModelListenerClass = classForName("com.zalnoren.mgui.event.TableModelListener"))))) {
        continue;
      }
      try {
        ((TableModelListener)listeners[(i + 1)]).tableChanged(e);
      }
      catch (Throwable t) {
        if (Env.DEBUG) {
          PGUIUtilities.log(1, "", t);
        }
      }
    }
  }

  public int getRowCount() {
    return this.data.size();
  }

  public int getColumnCount() {
    return this.columnNames.size();
  }

  /**
   * Returns null for an index past the last column and an empty string for a null name; a negative
   * index makes Vector.elementAt throw.
   */
  public String getNameForColumn(int column) {
    if (column >= this.columnNames.size()) {
      return null;
    }
    Object result = this.columnNames.elementAt(column);
    if (result != null) {
      return result.toString();
    }

    return "";
  }

  /**
   * An out-of-range index or a null name is ignored and fires no event.
   */
  public void setNameForColumn(Object name, int column) {
    if (column >= getColumnCount()) {
      return;
    }
    if (name != null) {
      this.columnNames.setElementAt(name, column);
      fireTableChanged(new TableModelEvent(this, column, column, TableModelEvent.COLUMN_NAME_CHANGED));
    }

  }

  /**
   * The new vector must have exactly the current column count and is kept by reference; the event
   * covers columns 0 to count-1, which is 0 to -1 when there are no columns.
   */
  public void setColumnNames(Vector names) {
    if (names != null) {
      if (names.size() != getColumnCount()) {
        throw new IllegalArgumentException("Column count do not match columnNames Vector size.");
      }

      this.columnNames = names;
      fireTableChanged(new TableModelEvent(this, 0, getColumnCount() - 1, TableModelEvent.COLUMN_NAME_CHANGED));
    }

  }

  public Class getClassForColumn(int column) {
    return objectClass != null ? TableModelImpl.objectClass : (objectClass = classForName("java.lang.Object"));
  }

  public Object getCellValue(int row, int column) {
    return ((Vector)this.data.elementAt(row)).elementAt(column);
  }

  public void setCellValue(Object value, int row, int column) {
    ((Vector)this.data.elementAt(row)).setElementAt(value, column);
    fireTableChanged(new TableModelEvent(this, row, column, TableModelEvent.UPDATE_CELL));
  }

  public void addTableModelListener(TableModelListener listener) {
    this.listenerList.add(tableModelListenerClass != null ? TableModelImpl.tableModelListenerClass : (tableModelListenerClass = classForName("com.zalnoren.mgui.event.TableModelListener")), listener);
  }

  public void removeTableModelListener(TableModelListener listener)
  {
    this.listenerList.remove(tableModelListenerClass != null ? TableModelImpl.tableModelListenerClass : (tableModelListenerClass = classForName("com.zalnoren.mgui.event.TableModelListener")), listener);
  }

  /**
   * Grows or shrinks the row list to the given count; a negative or unchanged count does nothing
   * and fires no event. Example: going from 2 to 5 rows adds rows 2, 3 and 4, each with one null
   * per column, and fires INSERT_ROW for 2..4; going from 5 back to 2 truncates with setSize and
   * fires DELETE_ROW for 2..4.
   */
  public void setRows(int rows) {
    if (rows < 0) {
      return;
    }
    int rowCount = this.data.size();
    if (rows > rowCount) {
      int columnCount = this.columnNames.size();
      for (int i = rowCount; i < rows; i++) {
        Vector dataRow = new Vector(columnCount + 1);
        for (int col = 0; col < columnCount; col++) {
          dataRow.addElement(null);
        }
        this.data.addElement(dataRow);
      }
      fireTableChanged(new TableModelEvent(this, rowCount, rows - 1, TableModelEvent.INSERT_ROW));
    }
    else if (rows != rowCount) {
      this.data.setSize(rows);
      fireTableChanged(new TableModelEvent(this, rows, rowCount - 1, TableModelEvent.DELETE_ROW));
    }
  }

  public void removeRow(int rowIndex) {
    if ((rowIndex < 0) || (rowIndex >= this.data.size())) {
      throw new IllegalArgumentException("Illegal row: " + rowIndex);
    }
    else {
      this.data.removeElementAt(rowIndex);
      fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, TableModelEvent.DELETE_ROW));
    }

  }

  /**
   * Fires DELETE_ROW even on an empty table, with the range 0 to -1 in that case.
   */
  public void removeAllRows() {
    int rowCount = this.data.size();
    this.data.removeAllElements();
    fireTableChanged(new TableModelEvent(this, 0, rowCount - 1, TableModelEvent.DELETE_ROW));
  }

  public void addRow(Vector rowData) {
    insertRow(this.data.size(), rowData);
  }

  public void addRow(Object[] rowData) {
    addRow(arrayToVector(rowData));
  }

  /**
   * An index equal to the row count appends; the row must hold exactly one cell per column and is
   * stored itself, not copied.
   */
  public void insertRow(int rowIndex, Vector rowData) {
    if ((rowIndex < 0) || (rowIndex > this.data.size())) {
      throw new IllegalArgumentException("Illegal row: " + rowIndex);
    }
    if (rowData.size() != this.columnNames.size()) {
      throw new IllegalArgumentException("Illegal size of row: " + rowData.size() + ". Should be:" + this.columnNames.size());
    }
    this.data.insertElementAt(rowData, rowIndex);
    fireTableChanged(new TableModelEvent(this, rowIndex, rowIndex, TableModelEvent.INSERT_ROW));
  }

  /**
   * A new Vector created with a capacity still has size 0, so insertColumn fills it with one null
   * per row.
   */
  public void addColumn(Object columnName) {
    insertColumn(columnName, this.columnNames.size(), new Vector(this.data.size()));
  }

  public void addColumn(Object columnName, Vector columnData) {
    insertColumn(columnName, this.columnNames.size(), columnData);
  }

  /**
   * An empty columnData is padded with nulls in place, which changes the caller's vector; any
   * other size must equal the row count. The name goes in first, then each row gets its cell at
   * columnIndex, so names and rows stay the same width.
   */
  public void insertColumn(Object columnName, int columnIndex, Vector columnData) {
    if ((columnIndex < 0) || (columnIndex > this.columnNames.size())) {
      throw new IllegalArgumentException("Illegal column: " + columnIndex);
    }
    if (columnData == null) {
      throw new IllegalArgumentException("Column Data parameter is null. but should not.");
    }
    if (columnData.size() == 0) {
      for (int i = 0; i < this.data.size(); i++) {
        columnData.addElement(null);
      }
    }
    if (columnData.size() != this.data.size()) {
      throw new IllegalArgumentException("Illegal column size: " + columnData.size() + ". Should be: " + this.data.size());
    }
    this.columnNames.insertElementAt(columnName, columnIndex);
    for (int rowIndex = 0; rowIndex < this.data.size(); rowIndex++) {
      ((Vector)this.data.elementAt(rowIndex)).insertElementAt(columnData == null ? null : columnData.elementAt(rowIndex), columnIndex);
    }
    fireTableChanged(new TableModelEvent(this, columnIndex, columnIndex, TableModelEvent.INSERT_COLUMN));
  }

  /**
   * Removes the name and the matching cell from every row, shifting later columns left by one.
   */
  public void removeColumn(int columnIndex) {
    if ((columnIndex < 0) || (columnIndex >= this.columnNames.size())) {
      throw new IllegalArgumentException("Illegal column index: " + columnIndex);
    }
    this.columnNames.removeElementAt(columnIndex);
    for (int rowIndex = 0; rowIndex < this.data.size(); rowIndex++) {
      ((Vector)this.data.elementAt(rowIndex)).removeElementAt(columnIndex);
    }
    fireTableChanged(new TableModelEvent(this, columnIndex, columnIndex, TableModelEvent.DELETE_COLUMN));
  }

  /**
   * Resizes every row and the name list to the given width, padding with null or truncating.
   * Example: going from 3 columns to 5 fires INSERT_COLUMN for 3..4, and going from 5 to 3 fires
   * DELETE_COLUMN for 3..4. A negative or unchanged width returns without an event.
   */
  public void setColumns(int columns) {
    if (columns < 0) {
      return;
    }

    int rowCount = this.data.size();
    int columnCount = this.columnNames.size();
    int diff = columnCount > columns ? columnCount - columns : columns - columnCount;

    if (diff == 0) {
      return;
    }

    for (int i = 0; i < rowCount; i++) {
      Vector row = (Vector)this.data.elementAt(i);
      row.setSize(columns);
    }

    this.columnNames.setSize(columns);

    if (columnCount < columns)
      fireTableChanged(new TableModelEvent(this, columnCount, --columns, TableModelEvent.INSERT_COLUMN));
    else {
      fireTableChanged(new TableModelEvent(this, columns, --columnCount, TableModelEvent.DELETE_COLUMN));
    }
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError, an unchecked error, so callers need no
   * try block.
   */
  static Class classForName(String name)
  {
    try
    {
      return Class.forName(name);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
