package com.zennotec.ipp.core.properties.table;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.awt.Point;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This class performs the actual processing when a cell in a table property is set.
 * 
 */
class SetCellOperation extends AbstractOperation implements IDoManagerOperation
{
    /** The object who's table is being changed */
    private IObject obj;
    /** The property site being changed */
    private TablePropertyDescriptor pd;
    /** The old value of the cell, used to undo the operation */
    private Object oldValue;
    /** The new value of the cell */
    private Object newValue;
    /** The position of the cell to change x is column, y is row */
    private Point pos;
    /** The CPResourceManager key of the cell to change */
    private String propertyName;
    /** Flag indicating that the configuration row has been added */
    private boolean rowIsAdded;
    /**
     * Constructs a new {@link SetCellOperation}
     * 
     * @param pd
     *            The property site being changed, cannot be <code>null</code>
     * @param obj
     *            The object who's table is bing changed, cannot be <code>null</code>
     * @param value
     *            The value that is to be set at the <code>row,col</code> position
     * @param row
     *            the row to use, indexed from <code>0</code>
     * @param col
     *            the column to use, indexed from <code>0</code>
     */
    SetCellOperation(TablePropertyDescriptor pd, IObject obj, Object value, int row, int col)
    {
        super(Messages.getString("SetCellOperation.label")); //$NON-NLS-1$
        this.obj = obj;
        this.pd = pd;
        this.newValue = value;
        this.pos = new Point(col, row);
        // Captured before execute runs, so undo restores the cell as it was when the operation was
        // built; an unset cell yields the column default or localized value here.
        this.oldValue = pd.getCurrentValue(obj, row, col);
        // Resource key for localized cells. Rows are numbered from 1 on disk, e.g. id
        // "task2.inject.locations.loc", row 0, column property "name" gives
        // "task2.inject.locations.loc1.name".
        this.propertyName = pd.getId() + (row + 1) + "." + pd.propertyNames[col]; //$NON-NLS-1$
    }
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#execute(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        setValue(false);
        return Status.OK_STATUS;
    }
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#redo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        // Redo applies the new value the same way as the first execution.
        return execute(monitor, info);
    }
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.commands.operations.IUndoableOperation#undo(org.eclipse.core.runtime.IProgressMonitor,
     * org.eclipse.core.runtime.IAdaptable)
     */
    public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException
    {
        setValue(true);
        return Status.OK_STATUS;
    }
    /**
     * Finds the correct ConfigNode and sets/unsets the value of the cell depending on the value of undo
     * 
     * @param undo
     *            if <code>true</code> then undo it
     */
    private void setValue(boolean undo)
    {
        Object toSet = undo ? oldValue : newValue;
        // Row node path, e.g. row index 2 gives "<id>3".
        String path = pd.getId() + (pos.y + 1);
        PropertyDescriptor propPd = pd.columnPds.get(pos.x);

        ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, path);
        boolean nodeExisted = node != null;
        if (node == null)
        { // Node does not exist, create it
            node = AbstractObject.createConfigurationNodes(obj, path + "." + "dummy"); //$NON-NLS-1$
            // The flag stays set across execute, undo and redo, so every undo removes the row node
            // this operation created.
            rowIsAdded = true;
        }
        if (propPd.isLocalized())
        {
            // Localized cells are written through the resource manager under propertyName, not on
            // the node; toSet must be a String or the cast throws ClassCastException.
            CPResourceManager.getInstance(null).set(obj, propertyName, (String)toSet);
        }
        else
        {
            Object defVal = propPd.getDefaultValue(obj);
            // With a null default every value is written, including null. On an existing row node the
            // value is always written so that a stored value is replaced.
            if (defVal == null || !defVal.equals(toSet) || nodeExisted)
            { // Don't add config to a new row node if the value == default value
                node.setProperty(pd.propertyNames[pos.x], toSet);
            }
        }

        // Undo writes the old value first, then removes the row node if this operation created it,
        // which also discards the value just written.
        if (undo)
        {
            if (rowIsAdded)
            { // undo the adding of the row configuration node
                node.getParent().remove(node);
            }
        }
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getChangedIObject()
     */
    public IObject getChangedIObject()
    {
        return obj;
    }
    /*
     * (non-Javadoc)
     * 
     * @see com.zennotec.ipp.core.undo.IDoManagerOperation#getRemovedIObjects()
     */
    public List<IObject> getRemovedIObjects()
    {
        // This operation removes no objects.
        return null;
    }
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        // Produces e.g. "[id:instance][path][Set cell value][x:1y:0 value]" with x the column and
        // y the row.
        StringBuffer sb = new StringBuffer();
        sb.append('[')
        /*  */.append(pd.getId())
        /*  */.append(':')
        /*  */.append(obj.getInstanceID(null))
        /* */.append(']')
        /* */.append('[')
        /*  */.append(ObjectUtil.getPath(obj, '/'))
        /* */.append(']')
        /* */.append('[')
        /*  */.append("Set cell value") //$NON-NLS-1$
        /* */.append(']')
        /* */.append('[')
        /*  */.append("x:").append(pos.x) //$NON-NLS-1$
        /*  */.append("y:").append(pos.y).append(' ') //$NON-NLS-1$
        /*  */.append(newValue)
        /* */.append(']');
        return sb.toString();
    }
}
