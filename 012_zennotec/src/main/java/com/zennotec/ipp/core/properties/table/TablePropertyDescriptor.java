package com.zennotec.ipp.core.properties.table;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;

/**
 * This property descriptor creates and manages table based data on the config file. It will create rows as required.
 */
public class TablePropertyDescriptor extends PropertyDescriptorImpl
{
    /** The descriptors for the columns of the table */
    List<PropertyDescriptor> columnPds;
    /** The names of the columns */
    private String[] columnNames;
    /** The names of the properties to check for each column */
    String[] propertyNames;
    /** The name of the ConfigNodes that mark the rows of the table */
    String rowNodeName;
    /**
     * The full ConfigNode that all the row ConfigNodes are located under, ie remove the last ConfigNode part of getId()
     */
    String baseNodeName;
    /**
     * Gets the current values of all cells in all the rows, note that this essentially returns List of List of Object,
     * each element of the List being a List of Object holding the cells in a single row
     * 
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getCurrentValue(com.zennotec.ipp.core.objects.IObject)
     */
    public Object getCurrentValue(IObject obj)
    {
        // Keyed by the row number parsed from the node name, so the order of the child nodes does
        // not matter.
        Map<Integer, List<Object>> table = new HashMap<Integer, List<Object>>();
        ConfigNode node = getBaseNode(obj);
        int count = node.getChildrenCount();
        // Stays -1 when there are no row nodes, so the result list is empty.
        int rows = -1;
        for (int i = 0; i < count; i++)
        {
            ConfigNode child = node.getChildAt(i);
            // Prefix match: with rowNodeName "loc", "loc3" matches, and so does "locations", which
            // then fails to parse and is logged and skipped.
            if (child.getName() == null || !child.getName().startsWith(rowNodeName))
            { // Only update with row nodes
                continue;
            }
            int row = -1;
            try
            { // Grab the row number out of the name
                // For example "loc12" gives 12.
                row = Integer.parseInt(child.getName().substring(rowNodeName.length()));
            }
            catch (Exception e)
            { // ignore this row, its not configured correctly
                Activator.log(IStatus.ERROR, new StringBuilder("[TablePD]") //$NON-NLS-1$
                    /* */.append(getId())
                    /* */.append(' ')
                    /* */.append("Bad configuration in node: ") //$NON-NLS-1$
                    /* */.append(child)
                    /* */.toString(), e);
            }
            if (row != -1)
            {
                List<Object> values = getValues(obj, child);
                table.put(row, values);
                // remember the highest row number, rows are numbered from 1
                rows = rows < row ? row : rows;
            }
        }
        List<List<Object>> res = new ArrayList<List<Object>>();
        // Rows 1 up to the highest number are returned; a missing number gives a null entry, e.g.
        // nodes loc1 and loc3 give [row1, null, row3]. A duplicate number keeps the later node,
        // and a row 0 is never read.
        for (int i = 1; i <= rows; i++)
        {
            res.add(table.get(i));
        }
        // this return type differs from base class
        // it returns more a representation of the entire table rather than a single value
        return res;
    }
    /**
     * Gets the value of the cell at the specified index
     * 
     * @param obj
     *            The object to get the value for, cannot be <code>null</code>
     * @param row
     *            The row to get the value of
     * @param col
     *            the column to get
     * @return The current cell value, or default if not set, or <code>null</code> if the column has no descriptor
     */
    public Object getCurrentValue(IObject obj, int row, int col)
    {
        // The column index must be within columnPds, otherwise the List contract throws
        // IndexOutOfBoundsException.
        PropertyDescriptor pd = columnPds.get(col);
        if (pd == null)
        {
            return null;
        }

        Object res = null;
        String path = getId() + (row + 1); // index from zero on table but from 1 on disk
        ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, path);
        if (pd.isLocalized())
        {
            // Localized cells are read from the resource manager whether or not the row node
            // exists.
            res = CPResourceManager.getInstance(null).get(obj, path + "." + propertyNames[col]); //$NON-NLS-1$
        }
        else
        {
            // A stored value wins; a missing row node or missing property falls back to the column
            // default.
            res = node == null || node.getProperty(propertyNames[col]) == null ? pd.getDefaultValue(obj) : node
                .getProperty(propertyNames[col]);
        }
        return res;
    }
    /**
     * Gets the default value, by default this property has no default value so <code>null</code> is returned.
     * Subclasses may override this method to provide a default value
     * 
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getDefaultValue(com.zennotec.ipp.core.objects.IObject)
     */
    public Object getDefaultValue(IObject obj)
    {
        return null;
    }
    /**
     * Gets the editor type, always returns {@link PropertyEditor#TABLE}
     * 
     * @return the editor type
     */
    public PropertyEditor getEditorType(IObject obj)
    {
        return PropertyEditor.TABLE;
    }
    /**
     * Always returns <code>null</code>, use {@link #getValidValue(IObject, String, int, int)} for cell values.
     * 
     * @param obj
     *            The context to perform the validity checks in, not used
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getValidValue(com.zennotec.ipp.core.objects.IObject,
     *      java.lang.String)
     */
    public Object getValidValue(IObject obj, String text)
    {
        return null;
    }
    /**
     * Gets a valid value, by using the value for the specified column's PropertyDescriptor.
     * 
     * @param obj
     *            The context to perform the validity checks in, not used if <code>null</code>
     * @param text
     *            the text value to check the validity of
     * @param row
     *            the row to use, not used
     * @param col
     *            the column to use
     * @return A valid representation of <code>text</code>, or <code>null</code> if the column does not exist
     */
    public Object getValidValue(IObject obj, String text, int row, int col)
    {
        // A column past the end gives null; a negative column still reaches get and throws.
        return col > columnPds.size() - 1 ? null : columnPds.get(col).getValidValue(obj, text);
    }
    /**
     * Not used
     * 
     * @throws UnsupportedOperationException
     *             always
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setValue(com.zennotec.ipp.core.objects.IObject, java.lang.Object)
     */
    public void setValue(IObject obj, Object value)
    {
        // Table changes go through setCell, removeRow and moveRow, which record undoable
        // operations.
        throw new UnsupportedOperationException("Use method setCell(IObject, Object, int, int)"); //$NON-NLS-1$
    }
    /**
     * Sets the maximum value allowed for this task, converted to type {@link DataType#INT}
     */
    public void setMaxValue(Object maxValue)
    {
        this.maxValue = convertToType(maxValue, DataType.INT);
    }
    /**
     * Gets the maximum value allowed for this task, of type {@link DataType#INT}
     */
    public Object getMaxValue(IObject obj)
    {
        return maxValue;
    }
    /**
     * Sets the minimum value allowed for this task, converted to type {@link DataType#INT}
     */
    public void setMinValue(Object maxValue)
    {
        this.minValue = convertToType(maxValue, DataType.INT);
    }
    /**
     * Gets the minimum value allowed for this task, of type {@link DataType#INT}
     * 
     * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getMinValue(com.zennotec.ipp.core.objects.IObject)
     */
    public Object getMinValue(IObject obj)
    {
        return minValue;
    }
    /**
     * Sets the value of the cell at <code>(col, row)</code> of the table depending on the {@link #columnPds}
     * 
     * @param obj
     *            The object to use, cannot be <code>null</code>
     * @param value
     *            the value to set
     * @param row
     *            the row to set
     * @param col
     *            the column to set
     * @throws ClassCastException
     *             if the underlying cell value property cannot be set
     */
    public void setCell(IObject obj, Object value, int row, int col)
    {
        // Run through the DoManager so the change can be undone; the operation reads the old cell
        // value when it is constructed.
        SetCellOperation op = new SetCellOperation(this, obj, value, row, col);
        DoManager.getInstance().execute(op);
    }
    /**
     * removes the specified row from the object.
     * 
     * @param obj
     *            The object to use, cannot be <code>null</code>
     * @param row
     *            the row to remove
     */
    public void removeRow(IObject obj, int row)
    {
        RemoveRowOperation op = new RemoveRowOperation(this, obj, row);
        DoManager.getInstance().execute(op);
    }
    /**
     * Performs the actual re-ordering of the rows, nothing is done if both indexes are equal.
     * 
     * @param obj
     *            The object to use, not <code>null</code> or invalid
     * @param fromIndex
     *            The row to move
     * @param toIndex
     *            The row to move to
     */
    public void moveRow(IObject obj, int fromIndex, int toIndex)
    {
        // Equal indexes return before any operation is created, so nothing is recorded for undo.
        if (fromIndex == toIndex)
        {
            return;
        }
        MoveRowOperation op = new MoveRowOperation(this, obj, fromIndex, toIndex);
        DoManager.getInstance().execute(op);
    }
    /**
     * Modifies the column properties site
     * 
     * @param colPds
     *            The list of column descriptions
     * @throws NullPointerException
     *             if any of the elements of <code>colPds</code> are <code>null</code>
     */
    public void setColumnPds(List<PropertyDescriptor> colPds)
    {
        this.columnPds = colPds;
        if (columnPds != null)
        {
            // Each entry is the last segment of the column id, e.g. "a.b.name" gives "name"; an id
            // without a dot is used whole.
            propertyNames = new String[columnPds.size()];
            for (int i = 0; i < propertyNames.length; i++)
            {
                String id = columnPds.get(i).getId();
                propertyNames[i] = id.indexOf(".") == -1 ? id : id.substring(id.lastIndexOf(".") + 1); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }
    /**
     * Gets the column names for the table
     * 
     * @return the description keys of the columns
     */
    public String[] getColumnNames()
    {
        if (columnNames == null)
        {
            // Built once on first call and cached; later changes to the columns do not rebuild it.
            columnNames = new String[columnPds.size()];
            for (int i = 0; i < columnNames.length; i++)
            { // get the description keys for the columns
                columnNames[i] = columnPds.get(i).getDescriptionKey(null);
            }
        }
        return columnNames;
    }
    /**
     * Modifies the id of the property, for table properties, the last part of the id must be the nodename of the rows.
     * 
     * @param newId
     *            The new ID of the property, like <code>task2.inject.locations.loc</code>, cannot be <code>null</code>
     * @throws AssertionError
     *             if <code>newId</code> is <code>null</code> or does not have a sub level (ie contain a ".")
     */
    public void setId(String newId)
    {
        super.setId(newId);
        // Asserts are only checked when assertions are enabled. For "task2.inject.locations.loc",
        // rowNodeName becomes "loc" and baseNodeName "task2.inject.locations".
        assert newId != null;
        assert newId.indexOf(".") != -1; //$NON-NLS-1$
        rowNodeName = newId.substring(newId.lastIndexOf(".") + 1);
        baseNodeName = newId.substring(0, newId.lastIndexOf("."));
    }
    /**
     * Gets the number of rows of the table
     * 
     * @param obj
     *            The object context to get the data for
     * @return the number of rows in this table
     */
    public int getRowCount(IObject obj)
    {
        ConfigNode node = getBaseNode(obj);
        int count = node.getChildrenCount();
        int res = 0;
        for (int i = 0; i < count; i++)
        {
            ConfigNode child = node.getChildAt(i);
            // Counts every child with the row prefix, including names that getCurrentValue skips
            // because no number can be parsed from them.
            if (child.getName() != null && child.getName().startsWith(rowNodeName))
            { // Only count row nodes
                res++;
            }
        }
        return res;
    }
    /**
     * Gets the base node for the table, creates missing config nodes
     * 
     * @param obj
     *            The object to search the configuration of, or to create config under if it does not exist
     * @return A ConfigNode that is never <code>null</code>
     */
    private ConfigNode getBaseNode(IObject obj)
    {
        // Reading the table can create the base nodes as a side effect.
        ConfigNode node = PropertyDescriptorImpl.findConfigNode(obj, baseNodeName);
        if (node == null)
        {
            node = AbstractObject.createConfigurationNodes(obj, baseNodeName);
        }
        return node;
    }
    /**
     * Retrieves the values from the ConfigNode, if <code>node</code> does not store a particular column value then the
     * localized or default value is returned for that cell
     * 
     * @param obj
     *            The object to be searched
     * @param node
     *            the node to lookup
     * @return List of <code>Object</code> with one value per column
     */
    private List<Object> getValues(IObject obj, ConfigNode node)
    {
        List<Object> res = new ArrayList<Object>();
        for (int i = 0; i < propertyNames.length; i++)
        {
            Object val = node.getProperty(propertyNames[i]);
            if (val == null)
            { // set the value to default
                PropertyDescriptor pd = columnPds.get(i);
                // The localized key is baseNodeName, row node name and column property, e.g.
                // "task2.inject.locations.loc3.name", the same key SetCellOperation writes. It is
                // consulted only when the node stores no value.
                val = pd.isLocalized() ? CPResourceManager.getInstance(null).get(obj,
                    baseNodeName + "." + node.getName() + "." + propertyNames[i]) : pd.getDefaultValue(obj); //$NON-NLS-1$ //$NON-NLS-2$
            }
            res.add(val);
        }
        return res;
    }
}
