/*
 * Draws the column header strip of a PTable by asking a cell renderer for one component per
 * visible column and stamping it through a CellRendererPane. The table must be attached with
 * setTable; until then nothing is drawn and the size falls back to font metrics. Column widths
 * come from the table, names come from its model, and the renderer is the table's header renderer
 * or a default one.
 */
package com.zalnoren.mgui.table;

import com.zalnoren.mgui.CellRendererPane;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;

public class PColumnHeader extends PPanel {

    /**
     * Header height used when neither the table row height nor a font gives one.
     */
    private static final int FIX_SIZE = 15;

    protected PTable table;

    protected TableCellRenderer columnHeaderRenderer = new TableCellRendererImpl();

    protected CellRendererPane cellRendererPane;

    public PColumnHeader() {
        setOpaque(true);           
        cellRendererPane = new CellRendererPane();
        add(cellRendererPane);
    }

    public void setTable(PTable table) {
        this.table = table;
    }

    public PTable getTable() {
        return table;
    }

    /**
     * Without an explicit preferred size, the height is the table row height and the width is the
     * table's width plus its left and right insets; a zero height falls back to the font height,
     * or 15 without a font. Each call returns a new Dimension from getDimension, which the caller
     * recycles, as paint does.
     */
    public Dimension getPreferredSize() {
        Dimension tmpSize, size = super.preferredSize;

        if (size == null) {
            tmpSize = Dimension.getDimension(0, 0);
            Insets tmpInsets;
            if (table != null) {
                tmpSize.height = table.getRowHeight();
                tmpInsets = table.getInsets();
                tmpSize.width = tmpInsets.left + tmpInsets.right + table.getTableWidth();
                // The insets object taken from the table goes back to the pool once its values are
                // read.
                Insets.recycle(tmpInsets);
            }

            if (tmpSize.height == 0) {
                Font font = getFont();
                tmpSize.height = font == null ? FIX_SIZE : font.getHeight();
            }
        } else {
            tmpSize = Dimension.getDimension(size.width, size.height);
        }

        return tmpSize;
    }

    public void paint(Graphics g) {
        super.paint(g);

        if(table == null) {
            return;
        }

        Rectangle clipBounds = g.getClipBounds();

        if(clipBounds == null) {
            clipBounds = this.getVisibleRect();
        }

        int columnIndex, cellWidth, x = 0;
        int columnCount, columnWidth, column, lastColumn;

        //draw the header cells
        lastColumn = 0;
        columnWidth = 0;
        columnCount = table.getModel().getColumnCount();
        int rightEnd = clipBounds.x + clipBounds.width;

        // Sums column widths until the running right end reaches the clip's left edge; with clip.x
        // = 0 it stops at column 0. If no column reaches it, column ends at columnCount and the
        // drawing loop below does not run.
        for(column = 0; column < columnCount; column++) {
            lastColumn += columnWidth = table.getColumnWidth(column);
            if(clipBounds.x <= lastColumn) {
                break;
            }
        }

        columnWidth --;
        x = lastColumn - columnWidth + table.getInsets().left;

        //choose renderer
        TableCellRenderer renderer = table.getColumnHeaderRenderer();
        if(renderer == null) {
            renderer = columnHeaderRenderer;
        }

        columnIndex = column;

        Dimension prefferedSize = this.getPreferredSize();

        // Stops at the clip's right end or after the last column, whichever comes first.
        for ( ; x < rightEnd && columnIndex < columnCount; columnIndex++) {
            cellWidth = table.getColumnWidth(columnIndex);

            // Header cells pass the column name from the model and -1 for the row.
            PComponent c = renderer.getTableCellRendererComponent(table, table.getModel().getNameForColumn(columnIndex), false, true, -1, columnIndex);

            cellRendererPane.render(g, c, this, x, 0, cellWidth, prefferedSize.height, true);

            x += cellWidth;
        }

        // The size and the clip rectangle are both recycled here; the early return above runs
        // before either one is obtained.
        Dimension.recycle(prefferedSize);

        Rectangle.recycle(clipBounds);
    }

}
