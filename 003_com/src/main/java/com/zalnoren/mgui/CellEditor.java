package com.zalnoren.mgui;

import com.zalnoren.mgui.event.CellEditorListener;

import java.util.EventObject;

/**
 * This interface serves as a <code>CellEditor</code> for
 * cells of <code>Container</code> components.
 * 
 */
public interface CellEditor {
    /**
     * Notifies the <code>CellEditor</code> to start editing cell contents.
     */
    void startCellEditing();
    
    /** Notifies the <code>CellEditor</code> to stop editing the cell.
     * Any change to the cell contents is saved.
     * 
     * @return <code>true</code> if editing was stopped;
     *          <code>false</code> otherwise.
     */
    boolean stopCellEditing();
    
    /**
     * Notifies the <code>CellEditor</code> to cancel editing cell contents.
     * Any change to the cell contents has to be discarded.
     */
    void cancelCellEditing();
    
    /**
     * Returns the <code>PComponent</code> that renders the cell's contents.
     * 
     * @return the <code>PComponent</code> being used to edit the cell.
     */
    PComponent getEditor();
    
    /**
     * Returns the value currently contained in the cell.
     * The value of the cell may change in the process of cell editing.
     * 
     * @return the edited cell's value.
     */
    Object getValue();
    
    /**
     * Defines the value of the cell.
     * 
     * @param value the value to be set to the cell.
     */
    void setValue(Object value);
    
    /**
     * Returns <code>true</code> if editing the cell should begin;
     * <code>false</code> otherwise.
     * 
     * @param e any event, fired to the cell's <code>PComponent</code> or
     *      to the parent component and used to determine if the cell is editable.
     * 
     * @return <code>true</code> if the cell is editable; <code>false</code>
     *         otherwise.
     */
    boolean isCellEditable(final EventObject e);
    
    /**
     * Add a listener to the list of objects listening for
     * cell editor related events.
     * 
     * @param l the <code>CellEditorListener</code> to add.
     */
    void addCellEditorListener(CellEditorListener l);
    
    /**
     * Remove a listener from the list of objects listening
     * for cell editor related events.
     * 
     * @param l the <code>CellEditorListener</code> to remove.
     */
    void removeCellEditorListener(CellEditorListener l);
    
    /**
     * Return <code>true</code> if the CellEditor is editable
     * 
     * @return <code>true</code> if the CellEditor editable, otherwise <code>false</code>
     */
    boolean isEditable();
    
    /**
     * Set the CellEditor to editable
     * 
     * @param mode the editor is editable if <code>true</code>, otherwise the
     *          editor is not editable.
     */
    void setEditable(boolean mode);
    
    /**
     * Disposes the <code>CellEditor</code>. Releases allocated resources.
     */
    public void dispose();
    
    /**
     * Is the CellEditor always in edit mode
     * 
     * @return <code>true</code> if the CellEditor is always in edit mode, otherwise <code>false</code>
     */
    public boolean getAlwaysEdit();
    
    /**
     * Set the CellEditor always in edit mode
     * 
     * @param mode the editor is always in edit mode if <code>true</code>, otherwise
     *        the editor is not always in edit mode.
     */
    public void setAlwaysEdit(boolean mode);
}
