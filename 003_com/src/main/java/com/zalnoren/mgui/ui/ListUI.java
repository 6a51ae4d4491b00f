package com.zalnoren.mgui.ui;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.PList;

/**
 * @see com.zalnoren.mgui.ui.ComponentUI
 * @see com.zalnoren.mgui.list.PList
 */

public interface ListUI extends ComponentUI {
    
    /**
     * Returns the cell which is located at the x, y coordinates of the list.
     *
     *
     * @param list the list for which we are obtaining this row
     * @param xy the x, y cooridantes of the list in which the cell is located
     * @return the row which is located at the x, y coordinates of the list; returns -1 if it is not such row
     */
    public int getRowForXY(PList list, Point xy);
    
    /**
     * Returns the x, y coordinates in which the cell is located in the list.
     *
     * @param list the list which we are working with
     * @param row the row in the list
     * @return the x, y coordinates in which the cell is located in the list.
     */
    public Point getXYForRow(PList list, int row);
    
    /**
     * Returns a rectangle where the cell is located in the list by giving the event row and column;
     *
     * @param row the row which the event happen
     * @param column the column which the event happen
     * @return the rectangle in which the cell is located in the list
     */
    public Rectangle getCellBounds(int row, int column);
    
    /**
     * Returns <b>true</b> if the list is in the edit state.
     *
     * @return true if the list is in the edit state, otherwise false
     */
    public boolean isEditing();

    /**
     * Requests renderer component for the given row and column from the currently set cell renderer
     * and commences editing by adding it to the list component. If this list is not editable the method
     * does nothing. If this list has editor cell set, the method does nothing.
     *
     * @param selection the row and the column for which to request and install the renderer
     */
    public void editCell(int selection);
    
    /**
     * Stops the list from editing.
     */
    public void stopEditing();
    
    /**
     * Cancels list editing.
     */
    public void cancelEditing();
    
    /**
     * Returns the row which is being edited. If the list is not in editing state
     * the method will return <b>-1</b> <br>
     *
     * @return the row which is being edited
     */
    public int getEditingRow();
    
    
    /**
     * Receives the change event sent when editing of a cell stops. getEditingRow reports -1 when
     * no cell is being edited.
     */
    public void editingHasStopped(ChangeEvent ev);
    
    /**
     * Receives the change event sent when editing of a cell is cancelled. isEditing shows whether
     * the list is still in the edit state.
     */
    public void editingHasCanceled(ChangeEvent ev);

}
