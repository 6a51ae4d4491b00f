package com.zalnoren.mgui.table;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Scrollable;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.TableModelEvent;
import com.zalnoren.mgui.event.TableModelListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListSelectionModel;
import com.zalnoren.mgui.list.ListSelectionModelImpl;

import java.util.Vector;

/**
 *  A lightweight table implementation using the <b>Model-View-Controller</b> 
 * paradigm. 
 *
 */
public class PTable extends PComponent implements Scrollable,
												  ListSelectionListener,
												  TableModelListener {

	/**
	 *  The default cell width. The default value is 60. 
	 *
	 */
	public static final int DEFAULT_CELL_WIDTH = 60;

	/**
	 *  The name of the property that defines the table width. 
	 *
	 */
	public static final String TABLE_WIDTH = "tableWidth";

	/**
	 *  The name of the property that defines the height of each row in the
	 * table. 
	 *
	 */
	public static final String ROW_HEIGHT = "rowHeight";

	/**
	 *  The name of the property responsible for notifying when the table's model
	 * is changed. 
	 *
	 */
	public static final String TABLE_MODEL_CHANGED = "model";

	/**
	 *  The name of the property responsible for selection mode. 
	 *
	 */
	public static final String SELECTION_MODE = "selectionMode";

	/**
	 *  The name of the property responsible for drawing horizontal lines between
	 * the rows. 
	 *
	 */
	public static final String HORIZONTAL_LINES_COLOR = "horizontalLinesColor";

	/**
	 *  The name of the property responsible for drawing vertical lines between
	 * the columns. 
	 *
	 */
	public static final String VERTICAL_LINES_COLOR = "verticalLinesColor";
	
	/**
	 * The name of the property for row header.
	 */
	public static final String ROW_HEADER = "rowHeader";
	
	/**
	 * The name of the property for column header.
	 */
	public static final String COLUMN_HEADER = "columnHeader";

	/**
	 *  The name of the property responsible for defining the preferred size of
	 * a table when hosted in a scroll pane. 
	 *
	 */
	public static final String PREFERRED_SCROLLABLE_VIEWPORT_SIZE = "preferredScrollableViewportSize";
	
	/**
	 * The panel for the table row header.
	 */
	protected PRowHeader rowHeader;
	
	/**
	 * The panel for the table column header.
	 */
	protected PColumnHeader columnHeader;

	/**
	 *  The variable that stores the table's model, which defines the data shown
	 * in the table. 
	 *
	 */
	protected TableModel tableModel;

	/**
	 *  Variable that defines which cells may be selected and which not. 
	 *
	 */
	protected ListSelectionModel selectionModel;

	/**
	 *  The variable that defines the height of rows within the table. 
	 *
	 */
	protected int rowHeight = 16;

	/**
	 *  The variable that holds the color of the horizontal lines between the table's
	 * rows. 
	 *
	 */
	protected Color horizontalLinesColor = com.zalnoren.mgui.gfx.Color.black;

	/**
	 *  The variable that holds the color of the vertical lines between the table's
	 * cells. 
	 *
	 */
	protected Color verticalLinesColor = com.zalnoren.mgui.gfx.Color.black;

	/**
	 * The holding the width of each column of the table.
	 */
	protected int[] columnWidths;
	
	/**
	 * The variable that this table's panel preferred width .
	 */
	protected int tableWidth;
	
	/**
	 * The vector <code>TableCellRenderer</code> for custom columns.
	 */
	protected Vector columnRenderers;

	/**
	 *  Variable that is used whenever the table is hosted in a scroll pane. 
	 *
	 */
	protected Dimension preferredViewportSize;
	
	/**
	 * Variable for table cell renderer
	 */
	protected TableCellRenderer rowHeaderRenderer;
	
	/**
	 * Variable for table cell renderer
	 */
	protected TableCellRenderer columnHeaderRenderer;
	
	/**
	 * Variable for table cell renderer
	 */
	protected TableCellRenderer columnRenderer;
	
  /* UI Key the this tables UI delegate uses to look into
   * the bundle for the ui properties */
  private static final String uiKey = "TableUI";

  public String getUIKey() {
		return uiKey;
	}
	
	/**
	 *  Constructs and initializes new table with empty model. 
	 * 
	 * 
	 */
	public PTable() {
		this(new TableModelImpl());
	}

	/**
	 *  Constructs and initializes new table with specified count of rows and
	 * columns. 
	 *
	 * @param  rowsNumber 		count of rows.
	 * @param  columnsNumber 	count of columns.
	 */
	public PTable(int rowsNumber, int columnsNumber) {
		this(new TableModelImpl(rowsNumber, columnsNumber));
	}

	/**
	 *  Constructs and initializes new table with the specified vectors of data
	 * and column names. 
	 *
	 * @param  data   		represents the table data.
	 * @param  columnNames 	represents the names of the columns.
	 */
	public PTable(Vector data, Vector columnNames) {
		this(new TableModelImpl(data, columnNames));
	}

	/**
	 *  Constructs and initializes new table with the specified two-dimensional
	 * array of data and array for column names. 
	 *
	 * @param  data   		represents the table data.
	 * @param  columnNames 	represents the names of the columns.
	 */
	public PTable(Object[][] data, Object[] columnNames) {
		this(new TableModelImpl(data, columnNames));
	}

	/**
	 *  Constructs and initializes new table for the specified table model. 
	 *
	 * @param  model 	the model for the table.
	 */
	public PTable(TableModel model) {
		// A null model is replaced by an empty TableModelImpl, and setModel ignores null, so
		// tableModel is never null after construction.
		this.tableModel = model == null ? new TableModelImpl() : model;
		tableModel.addTableModelListener(this);
		selectionModel = new ListSelectionModelImpl();
		selectionModel.addListSelectionListener(this);
		// Default size reported to a hosting scroll pane until setPreferredScrollableViewportSize
		// changes it.
		preferredViewportSize = Dimension.getDimension(300, 200);
		// init reads the model's column count, so it must run after tableModel is assigned.
		init();
		// updateUI replaces the black field defaults of both line colors with the look-and-feel
		// shadow color.
		updateUI();
	}

	/**
	 * A helper method for initializing the custom columns and their widths.
	 */
	private void init() {
		setOpaque(true);
		setFlag(IS_MANAGING_FOCUS, true);
		// init builds a new renderer vector and a new default columnRenderer, so setModel discards
		// any per-column or custom cell renderers set earlier.
		columnRenderers = new Vector();
		columnRenderer = new TableCellRendererImpl();
		int rowsNumber = tableModel.getRowCount();
		int columnsNumber = tableModel.getColumnCount();
		// Every column starts at DEFAULT_CELL_WIDTH + 1 on top of a base of 1. For example, 3
		// columns give columnWidths {61, 61, 61} and tableWidth 1 + 3 * 61 = 184.
		tableWidth = 1;
		columnWidths = new int[columnsNumber];
		for (int i = 0; i < columnsNumber; i++) {
			columnWidths[i] = DEFAULT_CELL_WIDTH + 1;
			tableWidth += columnWidths[i];
			// One null slot per column keeps the vector size equal to the column count for
			// setElementAt, and makes getColumnRendererFor fall back to columnRenderer.
			columnRenderers.addElement(null);
		}
	}

	/**
	 *  The table accept focus. 
	 *
	 * @return  true 
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	/**
	 *  Returns the model for the table. 
	 *
	 * @return  the model for the table.
	 */
	public TableModel getModel() {
		return tableModel;
	}

	/**
	 *  Sets the model for this table. 
	 * 
	 *
	 * @param  tableModel 	 the model for the table.
	 */
	public void setModel(final TableModel tableModel) {
		// A null model or the current model is ignored, and no property change is fired.
		if (tableModel == null || tableModel == this.tableModel) {
			return;
		}
		final TableModel oldModel = this.tableModel;
		// The table stops listening to the old model before the swap, so the old model's events no
		// longer reach it.
		this.tableModel.removeTableModelListener(this);
		this.tableModel = tableModel;
		// Column widths and renderers are rebuilt for the new model before listening to it and
		// before listeners hear of the change.
		init();
		this.tableModel.addTableModelListener(this);
		firePropertyChange(TABLE_MODEL_CHANGED, oldModel, tableModel);
	}

	/**
	 *  Returns the selection model for the table. 
	 * 
	 *
	 * @return  the selection model for the table.
	 */
	public ListSelectionModel getSelectionModel() {
		return selectionModel;
	}

	/**
	 *  Called when the UI is changed. 
	 * 
	 * 
	 */
	public void updateUI() {
		super.updateUI();
		setUI(LookAndFeel.getLFUI(this));
		// Every UI change resets both line colors to the shadow color, overwriting colors set
		// through the setters.
		Color shadowColor = LookAndFeel.getLFColor("Defaults", "Shadow");
		setHorizontalLinesColor(shadowColor);
		setVerticalLinesColor(shadowColor);
	}

	/**
	 * This method is used to install the table columns header
	 * by extracting the viewport component and installing 
	 * it to the column header area of the scroll pane.
	 */
	protected void installColumnHeader() {
		// Only acts when the table is the view of a viewport inside a PScrollPane. Otherwise
		// nothing happens and addNotify tries again later.
		if (columnHeader != null) {
			PComponent viewport = getParent();
			if (viewport instanceof PViewport) {
				PComponent scrollPane = viewport.getParent();
				if (scrollPane instanceof PScrollPane) {
					((PScrollPane) scrollPane).setColumnHeaderView(columnHeader);
					columnHeader.setTable(this);
				}
			}
		}
	}
	
	/**
	 * Used to unistall the column header.
	 */
	protected void uninstallColumnHeader(){
		if (columnHeader != null) {
			// Works from the header's own parent, not the table's, so the header can still be
			// detached after the table has left the viewport.
			PComponent viewport = columnHeader.getParent();
			if (viewport != null) {
				viewport.remove(columnHeader);
				PComponent scrollPane = viewport.getParent();
				if (scrollPane instanceof PScrollPane) {
					((PScrollPane) scrollPane).setColumnHeaderView(null);
				}
			}
			// Repaints even when the header had no parent.
			repaint();
		}
	}

	/**
	 * Sets the table rowHeader. 
	 * @param rowHeader - the panel row header
	 */
	public void setRowHeader(PRowHeader rowHeader) {
		// Setting the same header does nothing and fires no event.
		if (this.rowHeader == rowHeader) {
			return;
		}
		// The old header is detached and unlinked before the new one is linked.
		if (this.rowHeader != null) {
			uninstallRowHeader();
			this.rowHeader.setTable(null);
		}
		PRowHeader oldRowHeader = this.rowHeader;
		this.rowHeader = rowHeader;
		if (this.rowHeader != null) {
			// Linked before install, because install does nothing unless the table already sits in
			// a scroll pane.
			this.rowHeader.setTable(this);
			installRowHeader();
		}
		firePropertyChange(ROW_HEADER, oldRowHeader, this.rowHeader);
	}

	/**
	 * @return returns the rowHeader.
	 */
	public PRowHeader getRowHeader() {
		return rowHeader;
	}

	/**
	 * Sets the table column header.
	 * @param columnHeader - the panel column header
	 */
	public void setColumnHeader(PColumnHeader columnHeader) {
		// Same rules as setRowHeader: the same instance is a no-op, and the old header is unlinked
		// before the new one is linked.
		if (this.columnHeader == columnHeader) {
			return;
		}
		if (this.columnHeader != null) {
			uninstallColumnHeader();
			this.columnHeader.setTable(null);
		}
		PColumnHeader oldColumnHeader = this.columnHeader;
		this.columnHeader = columnHeader;
		if (this.columnHeader != null) {
			this.columnHeader.setTable(this);
			installColumnHeader();
		}
		firePropertyChange(COLUMN_HEADER, oldColumnHeader, this.columnHeader);
	}

	/**
	 * @return returns the columnHeader.
	 */
	public PColumnHeader getColumnHeader() {
		return columnHeader;
	}

	/**
	 * Installs the row header.
	 */
	protected void installRowHeader() {
		if (rowHeader != null) {
			PComponent viewport = getParent();
			if (viewport instanceof PViewport) {
				PComponent scrollPane = viewport.getParent();
				if (scrollPane instanceof PScrollPane) {
					((PScrollPane) scrollPane).setRowHeaderView(rowHeader);
					rowHeader.setTable(this);
				}
			}
		}

	}
	
	/**
	 * Unistalls the row header.
	 */
	protected void uninstallRowHeader(){
		if (rowHeader != null) {
			PComponent viewport = rowHeader.getParent();
			if (viewport != null) {
				viewport.remove(rowHeader);
				PComponent scrollPane = viewport.getParent();
				if (scrollPane instanceof PScrollPane) {
					((PScrollPane) scrollPane).setRowHeaderView(null);
				}
			}
			repaint();
		}
	}

	/**
	 *  Decorates this component with a definition that allows creating resources
	 * at the time when it is used. 
	 * 
	 */
	public void addNotify() {
		// Headers set before the table was placed in a scroll pane are installed here, once a
		// parent chain exists.
		super.addNotify();
		installColumnHeader();
		installRowHeader();
	}

	/**
	 *  Decorates this component with a definition that allows disposing resources
	 * at the time they are no longer needed. 
	 * 
	 */
	public void removeNotify() {
		// Headers are taken out of the scroll pane before the table itself leaves the hierarchy.
		uninstallColumnHeader();
		uninstallRowHeader();
		super.removeNotify();
	}

	/**
	 *  Returns the height of the rows within the table. 
	 * 
	 *
	 * @return  the height of the rows within the table.
	 */
	public int getRowHeight() {
		return rowHeight;
	}

	/**
	 * RowHeader factory method.
	 * @return a new PRowHeader instance
	 */
	public PRowHeader createDefaultRowHeader() {
		return new PRowHeader();
	}

	/**
	 *  Defines the height of the rows within the table. 
	 * 
	 *
	 * @param  newRowHeight 	the height of the rows within the table.
	 */
	public void setRowHeight(int newRowHeight) {
		// Zero, negative or unchanged heights are ignored silently.
		if (newRowHeight > 0 && newRowHeight != rowHeight) {
			int oldRowHeight = rowHeight;
			rowHeight = newRowHeight;
			firePropertyChange(ROW_HEIGHT, oldRowHeight, rowHeight);
			revalidate();
			repaint();
			// The row header is refreshed too, because it draws rows at this same height.
			if(rowHeader != null){
				rowHeader.revalidate();
				rowHeader.repaint();
			}
		}
	}
	
	/**
	 * Returns the width of the cell at column. 
	 * 
	 * @param column cell column index
	 */
	public int getColumnWidth(int column) {
		if(column < 0 || column >= tableModel.getColumnCount()){
			throw new IllegalArgumentException("Illegal column number: " + column);
		}
		// Throws when the width array length differs from the model's column count.
		if(columnWidths == null || columnWidths.length != tableModel.getColumnCount()){
			throw new RuntimeException("Model column count do not match table column count!");
		}
		return columnWidths[column];
	}

	/**
	 * Sets the width of the cell at column. 
	 * 
	 * @param newColumnWidth - column cell width
	 * @param column the cell column index
	 */
	public void setColumnWidth(int column, int newColumnWidth) {
		if (column < 0 || column >= tableModel.getColumnCount()) {
			throw new IllegalArgumentException("Invalid column number: " + column);
		}
		if (columnWidths == null || columnWidths.length != tableModel.getColumnCount()) {
			throw new RuntimeException("Model column count do not match table column count!");
		}
		// An unchanged width returns without an event or repaint.
		if (columnWidths[column] == newColumnWidth) {
			return;
		}
		int currentColumnWidth = columnWidths[column];
		columnWidths[column] = newColumnWidth;
		// tableWidth tracks the sum of the columns by the difference alone. For example, changing
		// a column from 61 to 100 adds 39.
		tableWidth += newColumnWidth - currentColumnWidth;
		firePropertyChange(TABLE_WIDTH, tableWidth - newColumnWidth + currentColumnWidth, tableWidth);
		repaint();
		if (columnHeader != null) {
			columnHeader.repaint();
		}
	}

	/**
	 *  Returns the color of the horizontal lines that separate the rows in the table
	 * component. 
	 * 
	 *
	 * @return  the color of the horizontal lines that separate the rows in the table
	 * component.
	 */
	public Color getHorizontalLinesColor() {
		return horizontalLinesColor;
	}
	
	/**
	 * Returns the color of the vertical lines that separate the columns in the table
	 * component. 
	 * @return - the color of the vertical lines that separate the columns in the table
	 * component.
	 */
	public Color getVerticalLinesColor(){
		return verticalLinesColor;
	}

	/**
	 *  Sets the color of the horizontal lines that separate rows inside the table. 
	 * 
	 *
	 * @param  newHorizontalLinesColor 	the color of the horizontal lines that separate
	 * rows inside the table.
	 */
	public void setHorizontalLinesColor(Color newHorizontalLinesColor) {
		// Compares references, so an equal but distinct Color still counts as a change. null is
		// accepted and hides the lines.
		if (horizontalLinesColor != newHorizontalLinesColor) {
			Color oldHorizontalLinesColor = horizontalLinesColor;
			horizontalLinesColor = newHorizontalLinesColor;
			firePropertyChange(HORIZONTAL_LINES_COLOR, oldHorizontalLinesColor,
								newHorizontalLinesColor);
			repaint();
		}
	}
	
	/**
	 * Sets the color of the vertical lines that separate columns inside the table. 
	 * @param newVerticalLinesColor - the color of the vertical lines that separate
	 * columns inside the table.
	 */
	public void setVerticalLinesColor(Color newVerticalLinesColor){
		if (verticalLinesColor != newVerticalLinesColor) {
			Color oldVerticalLinesColor = verticalLinesColor;
			verticalLinesColor = newVerticalLinesColor;
			firePropertyChange(VERTICAL_LINES_COLOR, oldVerticalLinesColor,
							   newVerticalLinesColor);
			repaint();
		}
	}


	/**
	 *  Returns true when horizontal lines are visible. 
	 * 
	 *
	 * @return  true when horizontal lines are visible.
	 */
	public boolean getHorizontalLinesVisible() {
		// Visibility follows the color: a null color means no lines.
		return horizontalLinesColor != null;
	}
	
	/**
	 *  Returns true when vertical lines are visible or false if they are hidden. 
	 * 
	 *
	 * @return  true when vertical lines are visible or false if they are hidden.
	 */
	public boolean getVerticalLinesVisible(){
		return verticalLinesColor != null;
	}

	/**
	 *  Returns the block increment for the scrollable views. 
	 * 
	 *
	 * @param  visibleRect 			the currently visible rectangle. 
	 * @param  orientation 			value representing the type of scrolling.
	 * @return  the block increment for the scrollable views.
	 * @see     Scrollable#getScrollableBlockIncrement
	 */
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation) {
		// One viewport height in either orientation. The visibleRect argument is not used.
		Rectangle viewportRect = getVisibleRect();
		int result = viewportRect.height;
		// viewportRect must not be touched after it is recycled, which is why the height is read
		// first.
		Recycler.recycle(viewportRect);
		return result;
	}

	/**
	 *  Checks whether the height of the scroll pane view port is bigger than the
	 * component hosted by that view port. 
	 * 
	 *
	 * @param  orientation 		value representing the type of scrolling.
	 * @return  false meaning that the table is longer than the height of the
	 * scroll pane viewport.
	 * @see     Scrollable#getScrollableFitsHeight
	 */
	public boolean getScrollableFitsHeight(int orientation) {
		// Always false, whatever the orientation.
		return false;
	}

	/**
	 *  Checks whether the width of the scroll pane view port is bigger than the
	 * component hosted by that view port. 
	 * 
	 *
	 * @param  orientation 		value representing the type of scrolling.
	 * @return  false meaning that the table is wider than the width of the scroll
	 * pane viewport.
	 * @see     Scrollable#getScrollableFitsWidth
	 */
	public boolean getScrollableFitsWidth(int orientation) {
		return false;
	}

	/**
	 *  Defines the size of a viewing pane thus allowing the scroll pane to set
	 * views of proper size to its view ports. 
	 * 
	 *
	 * @param  size 	the initial size as Dimension object.
	 */
	public void setPreferredScrollableViewportSize(Dimension size) {
		Dimension oldPreferredViewportSize = preferredViewportSize;
		// Stored through Dimension.getDimension from width and height rather than keeping the
		// caller's object. The event fires even when the size is unchanged.
		preferredViewportSize = size == null
								? null
								: Dimension.getDimension(size.width,
														 size.height);
		firePropertyChange(PREFERRED_SCROLLABLE_VIEWPORT_SIZE,
							oldPreferredViewportSize,
							preferredViewportSize);
	}

	/**
	 *  Returns the size of a viewing pane thus allowing the scroll panes to determine
	 * the preferred size of the table view. 
	 * 
	 *
	 * @return  the size of the viewing pane.
	 */
	public Dimension getPreferredScrollableViewportSize() {
		// Returns a Dimension built from the stored width and height, not the field itself.
		// Returns null when the size was set to null.
		return preferredViewportSize == null
			   ? null
			   : Dimension.getDimension(preferredViewportSize.width,
										preferredViewportSize.height);
	}

	/**
	 *  Queries the size of a viewing pane. 
	 * 
	 *
	 * @return  the size of the viewing pane.
	 */
	public Dimension getScrollableSize() {
		// Reports the same size as getPreferredScrollableViewportSize.
		return preferredViewportSize == null
			   ? null
			   : Dimension.getDimension(preferredViewportSize.width,
										preferredViewportSize.height);
	}

	/**
	 *  Returns the unit of view scrolling defining the increment. 
	 * 
	 *
	 * @param  visibleRect 		the currently visible rectangle. Use this parameters
	 * to determine the increment in the view port.
	 * @param  scrollDirection 	the direction of the scrolling to be done.
	 * @return  the unit of view scrolling defining the increment.
	 * @see     Scrollable#getScrollableUnitIncrement
	 */
	public int getScrollableUnitIncrement(Rectangle visibleRect,
										  int scrollDirection) {
		// Scrolling by one unit moves exactly one row.
		return getRowHeight();
	}

	/**
	 *  Called when the table's selection is changed and used for redrawing
	 * the changed rows of the table. 
	 *
	 * @param  e 	the event object.
	 * @see     ListSelectionListener#valueChanged
	 */
	public void valueChanged(ListSelectionEvent e) {
		Rectangle visibleRect = getVisibleRect();
		// For example, with first index 2, last index 4 and rowHeight 16: y = 32, height = 5 * 16
		// - 32 = 48, then y is moved down by the top inset plus 1. The width stays the visible
		// width.
		visibleRect.y = e.getFirstIndex() * rowHeight;
		visibleRect.height = (e.getLastIndex() + 1) * rowHeight - visibleRect.y;
		visibleRect.y += getInsets().top + 1;
		repaint(visibleRect);
		if(rowHeader != null){
			// The same rectangle is reused for the row header, narrowed to that header's width.
			visibleRect.width = rowHeader.getWidth();
			rowHeader.repaint(visibleRect);
		}
		// Recycled only after both repaints have used it.
		Recycler.recycle(visibleRect);
	}
	
	/**
	 * Returns the table's panel preferred width. 
	 * @return the table's panel preferred width. 
	 */
	public int getTableWidth() {
		return tableWidth;
	}
	
	/**
	 * Sets the <code>TableCellRenderer</code> of a column.
	 * @param renderer - the renderer.
	 * @param column - column index.
	 */
	public void setColumnRendererFor(TableCellRenderer renderer, int column){
		if (column < 0 || column >= tableModel.getColumnCount()) {
			throw new IllegalArgumentException("Illegal column number: " + column);
		}
		// Passing null restores the fallback to columnRenderer for that column.
		columnRenderers.setElementAt(renderer, column);
	}
	
	/**
	 * Returns the <code>TableCellRenderer</code> of a column.
	 * @param column - column index.
	 * @return the <code>TableCellRenderer</code> of a column.
	 */
	public TableCellRenderer getColumnRendererFor(int column){
		if (column < 0 || column >= tableModel.getColumnCount()) {
			throw new IllegalArgumentException("Illegal column number: " + column);
		}
		TableCellRenderer cellRenderer = (TableCellRenderer) columnRenderers.elementAt(column);
		return cellRenderer != null ? cellRenderer : columnRenderer;
	}

	/**
	 * Sets the row header cell renderer.
	 * @param renderer
	 */
	public void setRowHeaderRenderer(TableCellRenderer renderer) {
		rowHeaderRenderer = renderer;
	}

	/**
	 * Returns the row header cell renderer.
	 * @return row header cell renderer.
	 */
	public TableCellRenderer getRowHeaderRenderer() {
		return rowHeaderRenderer;
	}

	/**
	 * Sets the column header cell renderer.
	 * @param renderer
	 */
	public void setColumnHeaderRenderer(TableCellRenderer renderer) {
		columnHeaderRenderer = renderer;
	}
	
	/**
	 * Gets the column header cell renderer.
	 * @return column header cell renderer
	 */
	public TableCellRenderer getColumnHeaderRenderer(){
		return columnHeaderRenderer;
	}
	
	/**
	 * Sets the column cells renderer.
	 * @param renderer
	 */
	public void setColumnRenderer(TableCellRenderer renderer){
		columnRenderer = renderer;
	}
	
	/**
	 * Returns the column cells renderer.
	 * @return the column cells renderer.
	 */
	public TableCellRenderer getColumnRenderer(){
		return columnRenderer;
	}
	
	/**
	 * Scrolls the row into visible.
	 * @param row - the rowIndex to be visible.
	 * @exception IllegalArgumentException - if row is < 0 or >= rowCount
	 */
	public void scrollRowToVisible(int row) {
		// An empty model rejects every row.
		if(row < 0 || row >= tableModel.getRowCount()){
			throw new IllegalArgumentException("Illegal number of row: " + row);
		}
		if (row >= 0 && row < tableModel.getRowCount()) {
			// Spans the full tableWidth. For example, row 3 with rowHeight 16 and top inset 2
			// gives y = 50.
			Rectangle rowRect = Rectangle.getRectangle(0, row * rowHeight + getInsets().top,
											  tableWidth, rowHeight);
			scrollRectToVisible(rowRect);
			Recycler.recycle(rowRect);
		}
	}
	
	/**
	 *  Called when the table's data is changed. The table is queried for the number
	 * of rows that have to be drawn to keep the table up to date. 
	 *
	 * @param  e 	the table model event. Use this e.getType() is to determine if
	 * newly added rows or to only update an existing rows.
	 * @see     TableModelListener#tableChanged
	 */
	public synchronized void tableChanged(TableModelEvent e) {
		// Event types without a case are ignored.
		switch (e.getType()) {
			case TableModelEvent.INSERT_ROW:
			case TableModelEvent.DELETE_ROW:
				int firstRowIndex = e.getFirstIndex();
				int baseY = firstRowIndex * rowHeight + getInsets().top;
				// Repaints from the first changed row to past the last row. For example, first row
				// 2, 5 rows, rowHeight 16 and inset 0 give baseY 33 and dy 65.
				int dy = (tableModel.getRowCount() - firstRowIndex + 1) *
						 rowHeight + getInsets().top;
				baseY++;
				repaint(0, baseY, tableWidth, ++dy);
				if(rowHeader != null){
					// Revalidated because the row header's height depends on the row count.
					rowHeader.revalidate();
					rowHeader.repaint(0, baseY, rowHeader.getSize().width, dy);
				}
				break;
			case TableModelEvent.INSERT_COLUMN:
				int firstColumnIndex = e.getFirstIndex();
				int lastColumnIndex = e.getLastIndex();
				int[] newColumnWidths = new int[columnWidths.length +
							 			lastColumnIndex - firstColumnIndex + 1];
				System.arraycopy(columnWidths, 0, newColumnWidths, 0, firstColumnIndex);
				System.arraycopy(columnWidths, firstColumnIndex, newColumnWidths,
								 lastColumnIndex + 1, columnWidths.length - firstColumnIndex);
				columnWidths = newColumnWidths;
				// New columns get the shared columnRenderer in their slot, not null. Their width
				// is the preferred width of the column name rendered as a header (row -1), not the
				// default width used by init.
				for (int i = firstColumnIndex; i <= lastColumnIndex; i++) {
					columnRenderers.insertElementAt(columnRenderer, i);
					String value = tableModel.getNameForColumn(i);
					PComponent headerRenderer = columnRenderer.getTableCellRendererComponent(
															this, 
															value, 
															false, 
															false, 
															-1, i);

					Dimension prefSize = headerRenderer.getPreferredSize();
					tableWidth = tableWidth + prefSize.width;
					columnWidths[i] = prefSize.width;
					// prefSize is returned to the Recycler after its width has been read.
					Recycler.recycle(prefSize);
				}
				revalidate();
				if(columnHeader != null){
					columnHeader.revalidate();
				}
				repaint();
				if(columnHeader != null){
					columnHeader.repaint();
				}
				break;
			case 4:
				firstColumnIndex = e.getFirstIndex();
				lastColumnIndex = e.getLastIndex();
				// Removal runs from the last index down, so each removeElementAt leaves the lower
				// indexes still to be removed in place.
				for (int i = lastColumnIndex; i >= firstColumnIndex; i--) {
					columnRenderers.removeElementAt(i);
					tableWidth = tableWidth - columnWidths[i];
				}
				newColumnWidths = new int[columnWidths.length - (lastColumnIndex - firstColumnIndex + 1)];
				System.arraycopy(columnWidths, 0, newColumnWidths, 0, firstColumnIndex);
				System.arraycopy(columnWidths, lastColumnIndex + 1, newColumnWidths, firstColumnIndex,
						 newColumnWidths.length - firstColumnIndex);
				columnWidths = newColumnWidths;
				if(columnHeader != null){
					columnHeader.revalidate();
				}
				revalidate();
				if(columnHeader != null){
					columnHeader.repaint();
				}
				repaint();
				break;
			case 5:
				// Only the single row at the first index is repainted, in the table and in the row
				// header.
				repaint(0, e.getFirstIndex() * rowHeight, tableWidth,
						rowHeight);
				if(rowHeader != null){
					rowHeader.repaint(0, e.getFirstIndex() * rowHeight, rowHeader.getSize().width,
							rowHeight);
				}
				break;
			case 6:
				// Only the column header is repainted.
				if(columnHeader != null){
					columnHeader.repaint();
				}
				break;
		}
	}

	/**
	 *  Disposes occupied resources. 
	 * 
	 */
	public void dispose() {
		if(preferredViewportSize != null){
			// Nulled after recycling, so the getters return null instead of a recycled object.
			Recycler.recycle(preferredViewportSize);
			preferredViewportSize = null;
		}
		super.dispose();
	}
}
