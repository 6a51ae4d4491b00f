/*
 * Draws the row-number strip beside a PTable and turns presses and drags on it into row selection.
 * Painting renders the 0-based index of each row inside the clip through a CellRendererPane, using
 * the table's row header renderer or a default one. The mouse handlers map the pointer's y to a
 * row using the table's top inset and row height, then update the table's ListSelectionModel and
 * scroll that row into view. enteredRow keeps a drag from re-selecting the row already under the
 * pointer.
 */
package com.zalnoren.mgui.table;

import com.zalnoren.mgui.CellRendererPane;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListSelectionModel;

public class PRowHeader extends PPanel {

    /**
     * Width in pixels per digit when no font is set.
     */
    private static final int FIX_SIZE = 10;

    protected PTable table;

    protected TableCellRenderer tableCellRenderer = new TableCellRendererImpl();

    /**
     * Row under the pointer at the last motion event that got past the early returns, or -1 when
     * it was outside every row.
     */
    private int enteredRow = -1;

    protected CellRendererPane cellRendererPane;

    public PRowHeader() {
        setOpaque(true);
        cellRendererPane = new CellRendererPane();
        add(cellRendererPane);
    }

    public void setTable(PTable table) {
        this.table = table;
    }

    public PTable getTable(PTable table) {
        return this.table;
    }

    /**
     * Same as the preferred size, so the strip is never laid out narrower than its digits.
     */
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    /**
     * The width is the digit count of the row count times the font's widest advance: 250 rows
     * gives "250", 3 digits, so 3 × maxAdvance, or 30 without a font. With no table a count of 2
     * gives one digit and the height stays 0; with a table the height covers all rows plus the top
     * and bottom insets.
     */
    public Dimension getPreferredSize() {
        Dimension tmpSize, size = super.preferredSize;

        if (size == null) {
            tmpSize = Dimension.getDimension(0, 0);
            Font font = getFont();

            int rowCount = table == null ? 2 : table.getModel().getRowCount();

            tmpSize.width = (rowCount + "").length() * (font == null ? FIX_SIZE : font.getMaxAdvance());

            Insets tmpInsets;

            if (table != null) {
                tmpInsets = table.getInsets();
                tmpSize.height = tmpInsets.top + tmpInsets.bottom + table.getModel().getRowCount() * table.getRowHeight();
                Insets.recycle(tmpInsets);
            }
        } else {
            tmpSize = Dimension.getDimension(size.width, size.height);
        }

        return tmpSize;
    }

    public void paint(Graphics g) {
        super.paint(g);

        if (table == null) {
            return;
        }

        Rectangle clipBounds = g.getClipBounds();

        if(clipBounds == null) {
            clipBounds = this.getVisibleRect();
        }

        int rowCount = table.getModel().getRowCount();

        int rowHeight = table.getRowHeight();
        // Maps the clip to rows by integer division, so the row height must be nonzero. With a
        // height of 20 and a clip from y = 45 of height 50, rows 2 to 4 are drawn starting at y =
        // 40 plus the top inset. The last row is clamped to rowCount - 1, so an empty model draws
        // nothing.
        int firstIndex = clipBounds.y / rowHeight;
        int cy = rowHeight * firstIndex + table.getInsets().top;
        int endX = clipBounds.y + clipBounds.height;
        int endRow = endX / rowHeight;
        if (endRow >= rowCount) {
            endRow = rowCount - 1;
        }

        TableCellRenderer renderer = table.getRowHeaderRenderer();
        if(renderer == null) {
            renderer = tableCellRenderer;
        }

        Dimension prefferedSize = this.getPreferredSize();

        for (int rowIndex = firstIndex; rowIndex <= endRow; rowIndex++) {
            // The label is the row index as text, and -1 is passed for the column.
            PComponent c = renderer.getTableCellRendererComponent(table, rowIndex + "", false, true, rowIndex, -1);

            cellRendererPane.render(g, c, this, 0, cy, prefferedSize.width, rowHeight, true);

            cy += rowHeight;
        }

        Dimension.recycle(prefferedSize);

        Rectangle.recycle(clipBounds);
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        if (e.isConsumed()) {
            return;
        }

        if (table == null) {
            return;
        }

        int y = e.getY();
        // Points above the top inset give -1; otherwise, with a top inset of 2 and a row height of
        // 20, y = 45 falls in row (45 - 2) / 20 = 2.
        int rowIndex = y < table.getInsets().top ? -1 : (y - table.getInsets().top) / table.getRowHeight();

        //if mouse does not hover on row and outside the component
        if (rowIndex < 0 || rowIndex >= table.getModel().getRowCount()) {
            return;
        }

        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                ListSelectionModel selectionModel = table.getSelectionModel();

                // Passes the press's Control and Shift state through to the selection model, then
                // scrolls the table so the row is visible.
                selectionModel.updateListSelection(rowIndex, true, e.isControlDown(), e.isShiftDown());

                table.scrollRowToVisible(rowIndex);

                break;
            }
        }
    }

    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        if (e.isConsumed()) {
            return;
        }

        if (table == null) {
            return;
        }

        int y = e.getY();
        final int rowIndex = y < table.getInsets().top ? -1 : (y - table.getInsets().top) / table.getRowHeight();

        // Acts only when the pointer reaches a different valid row, so a drag within one row does
        // not re-apply the selection.
        if (rowIndex >= 0 && rowIndex < table.getModel().getRowCount() && enteredRow != rowIndex) {
            switch (e.getID()) {
                case MouseEvent.MOUSE_DRAGGED: {
                    final ListSelectionModel selectionModel = table.getSelectionModel();

                    //in case the mouse is dragged over a selected row should set it as lead
                    if(table.getSelectionModel().isSelectedIndex(rowIndex)) {
                        selectionModel.setLeadSelectionIndex(rowIndex);
                    }
                    else {
                        selectionModel.updateListSelection(  rowIndex, true, e.isControlDown()
                                                           , e.isShiftDown());
                    }
                    table.scrollRowToVisible(rowIndex);
                    break;
                }
            }
        }

        // Recorded even for rows outside the model and for plain moves, so leaving a row and
        // coming back counts as a new row. Consumed events and a missing table return before this
        // line and leave the value unchanged.
        enteredRow = rowIndex;
    }
}
