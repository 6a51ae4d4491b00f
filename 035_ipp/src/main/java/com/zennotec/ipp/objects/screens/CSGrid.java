package com.zennotec.ipp.objects.screens;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGridElement;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptor.SizeMutator;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.ApplicationWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.graphics.Point;

/**
 * Each cell holds the element covering it, so an element of width w and height h fills w*h cells,
 * indexed [y][x] (row, then column). Each placed element also holds a zero-based internal ID in
 * internalIdMap. Applications draw IDs from usedCAIDs and all other elements from usedCFIDs.
 */
public class CSGrid implements MetaDataListener
{
    //Number of elements placed on the grid.
    private int size;
    private IObject[][] elements;
    private int numRows;
    private int numColumns;
    private IObject parent;
    /**
     * Both ID pools are sized in the constructor and grown with the grid: numRows*numColumns IDs
     * for operations and numColumns for applications.
     */
    private boolean[] usedCFIDs, usedCAIDs;
    ConfigNode container;
    private HashMap<IObject, Integer> internalIdMap;

    public CSGrid(IObject parent, ConfigNode container, int numRows, 
            int numColumns)
    {
        this.parent = parent;
        this.numColumns = numColumns;
        this.numRows = numRows;
        this.container = container;
        
        int numElements = numRows * numColumns;
        usedCFIDs = new boolean[numElements];
        usedCAIDs = new boolean[numColumns];
        
        internalIdMap = new HashMap<IObject, Integer>();
        
        elements = new IObject[numRows][numColumns];

        // Registered so that size property changes of placed elements reach iObjectStateChanged
        // and resize them on the grid.
        MetaDataManager.addWeakMetaDataListener(this);
    }

    public IObject get(int x, int y)
    {
        checkCoordinates(x, y);

        return elements[y][x];
    }

    /**
     * Multi-cell elements appear in several cells but are listed once, in the order of their
     * top-left corners.
     */
    public List<IObject> getElements()
    {
        List<IObject> result = new ArrayList<IObject>(size);

        for (int i = 0; i < numRows; i++)
        {
            for (int j = 0; j < numColumns; j++)
            {
                IObject element = elements[i][j];

                if (!result.contains(element) && element != null)
                {
                    result.add(element);
                }
            }
        }

        return result;
    }

    public int getSize()
    {
        return size;
    }

    public boolean remove(IObject element)
    {
        // An unsupported type throws even if the element is not on the grid. A supported element
        // that is not on the grid returns false.
        if (!isValidObject(element))
        {
            throw new IllegalArgumentException("Grid does not support this " +
                    "element: " + element.toString());
        }        

        boolean res = false;

        Point p = getCoordinates(element);

        if (p != null)
        {
            res = remove(p.x, p.y) != null;
        }

        return res;
    }

    /**
     * (x, y) may be any cell the element covers. The removed rectangle starts at the element's
     * top-left corner with the element's width and height.
     */
    public IObject remove(int x, int y)
    {
        checkCoordinates(x, y);
        IObject res = elements[y][x];

        if (res == null)
        {
            return res;
        }

        IGridElement element = ObjectUtil.getGridElement(res);
        Point corner = getCoordinates(res);
        removeRectangle(corner.x, corner.y, element.getWidth(), element.getHeight());

        return res;
    }

    /**
     * Sets a element on the grid.
     *
     * @param element element to set
     * @param x grid X position
     * @param y grid Y position
     * @param allowOverwrite If true then allow overwriting of existing
     *                       elements.
     * @return A list of the overwritten elements, or null if the space
     *         was free.
     * @throws IPPObjectOperationException If the element is already on the
     *                                  grid, or allowOverwrite = false and
     *                                  another element already occupies the
     *                                  grid
     * @throws IllegalArgumentException If the element is not valid type.
     */
    public List<IObject> set(IObject element, int x, int y,
            boolean allowOverwrite) throws IPPObjectOperationException
    {
        return set(element, x, y, allowOverwrite, -1);
    }

    public List<IObject> set(IObject element, int x, int y,
            boolean allowOverwrite, int forceNumber)
            throws IPPObjectOperationException
    {
        return set(element, x, y, allowOverwrite, forceNumber, true);
    }

    public List<IObject> set(IObject element, int x, int y,
            boolean allowOverwrite, int forceNumber, boolean setProperties)
            throws IPPObjectOperationException
    {
        if (!isValidObject(element))
        {
            throw new IllegalArgumentException("Invalid IPP Object");
        }

        if (checkExisting(element))
        {
            throw new IPPObjectOperationException(
                 "The screen already contains this element", null);
        }

        // forceNumber is one-based, like the number in the config name, so 3 becomes ID 2 ("CF3").
        // The default -1 becomes -2, and any negative ID means the lowest free ID is used.
        forceNumber--;
        
        if (element instanceof IApplication)
        {
            
        }

        // isValidObject has already ensured the element is either an IGridElement or an
        // ApplicationWrapper around one.
        IGridElement gridView = (element instanceof IGridElement) ?
                (IGridElement) element :
                (IGridElement) ((ApplicationWrapper) element).getRealObject();
        int width = gridView.getWidth();
        int height = gridView.getHeight();

        // Throws before anything changes if the rectangle leaves the grid, so a failed call leaves
        // the grid untouched.
        checkRectangle(x, y, width, height);

        boolean spaceIsFree = isEmpty(x, y, width, height);

        if (!spaceIsFree && !allowOverwrite)
        {
            Status status = Util.makeStatus(IStatus.ERROR,
                    "Can not overwrite existing element(s)", null);
            throw new IPPObjectOperationException(status);
        }

        // Every element touching the target rectangle is removed, its ID freed and its config node
        // dropped. These elements are returned to the caller; null means nothing was displaced.
        List<IObject> res = spaceIsFree ? null :
                removeRectangle(x, y, width, height);

        setRectangle(element, x, y, width, height, forceNumber,
                setProperties);

        return res;
    }

    private boolean checkExisting(IObject obj)
    {
        // Applications match by node name, so a second instance of the same application type
        // counts as already on the grid.
        if (obj instanceof IApplication)
        {
            Set<IObject> keys = internalIdMap.keySet();

            for (IObject next: keys)
            {
                if (next.getNode().getName().equals(obj.getNode().getName()))
                {
                    return true;
                }
            }

            return false;
        }
        else
        {
            return internalIdMap.containsKey(obj);
        }
    }

    /**
     * Set the number of columns to have in this grid.
     * If the new number of columns is less than the current number then
     * all elements in the dropped columns will be removed.
     * @param newColumnCount new number of columns.
     */
    public List<IObject> setNumColumns(int newColumnCount)
    {
        ArrayList<IObject> res = null;
        
        boolean addingColumn = false;

        if (newColumnCount > numColumns)
        {
            numColumns = newColumnCount;
            addingColumn = true;
            growIdPools();
        }
        else
        {
            // Shrinking removes the dropped columns' elements while the old arrays are still in
            // place, and returns them. If the count is unchanged, this removes a zero-width
            // rectangle and returns an empty list.
            res = removeRectangle(newColumnCount, 0,
                    numColumns-newColumnCount, numRows);
            numColumns = newColumnCount;
        }

        for (int i = 0; i < numRows; i++)
        {
            IObject[] oldRow = elements[i];
            elements[i] = new IObject[numColumns];
            // When growing, the whole old row is copied into the wider array. When shrinking, only
            // the kept columns are copied.
            System.arraycopy(oldRow, 0,
                    elements[i], 0, addingColumn ? oldRow.length : numColumns);
        }

        return res;
    }

    /**
     * Set the number of rows to have in this grid.
     * If the new number of rows is less than the current number then
     * all elements in the dropped rows will be removed.
     * @param newRowCount new number of rows.
     */
    public List<IObject> setNumRows(int newRowCount)
    {
        ArrayList<IObject> res = null;
        
        boolean addingRow = false;
        int oldRowCount = numRows;

        if (newRowCount > numRows)
        {
            numRows = newRowCount;
            addingRow = true;
            growIdPools();
        }
        else
        {
            res = removeRectangle(0, newRowCount, numColumns, numRows-newRowCount);
            numRows = newRowCount;
        }

        IObject[][] newElements = new IObject[numRows][numColumns];

        // Existing row arrays are reused by reference. Added rows are fresh, empty arrays of
        // numColumns cells.
        System.arraycopy(elements, 0,
                    newElements, 0, Math.min(oldRowCount, numRows));
        
        elements = newElements;

        return res;
    }

    /**
     * Check it a element is in the grid.
     *
     * @param element the element to check
     * @return true if the element is in the grid.
     */
    public boolean contains(IObject element)
    {
        // Membership is checked by internal ID, not by scanning cells.
        return internalIdMap.containsKey(element);
    }

    /**
     * Compact the grid so all elements are moved to the top left of the grid losing
     * any empty spaces.
     */
    public void compact()
    {
        // The element list is taken before clearGrid, which clears only the cells and keeps IDs,
        // size and config nodes.
        List<IObject> elements = getElements();

        clearGrid();

        for (IObject element : elements)
        {
            // Applications and operations alike go to the topmost, then leftmost, free spot where
            // their whole rectangle fits, fill every cell of it and keep their ID.
            IGridElement gridView = ObjectUtil.getGridElement(element);
            Point p = findFreePosition(gridView);

            if (p == null)
            {
                // No spot is left for this element, so it is released as if removed.
                setProperties(element, null, null);
                boolean[] ids = element instanceof IApplication ? usedCAIDs : usedCFIDs;
                ids[internalIdMap.remove(element)] = false;
                size--;
                continue;
            }

            for (int i = p.y; i < p.y + gridView.getHeight(); i++)
            {
                for (int j = p.x; j < p.x + gridView.getWidth(); j++)
                {
                    this.elements[i][j] = element;
                }
            }

            setProperties(element, p.x, p.y);
        }
    }

    public int getWidth()
    {
        return numColumns;
    }

    public int getHeight()
    {
        return numRows;
    }

    /**
     * Find a free position on the grid that is of the specified size.
     *
     * @param gridElement object that will be place at the returned position
     * @return A free position of null if the grid is full.
     */
    public Point findFreePosition(IGridElement gridElement)
    {
        int width = gridElement.getWidth();
        int height = gridElement.getHeight();
        
        // Only origins where the whole rectangle fits are tried, row by row. The first hit is
        // therefore the topmost, then leftmost, free spot. Returns null if the element is larger
        // than the grid.
        for (int y = 0; y + height <= numRows; y++)
        {
            for (int x = 0; x + width <= numColumns; x++)
            {
                // The top-left cell is tested first to skip the full scan for occupied origins.
                if (elements[y][x] == null &&
                        isEmpty(x, y, width, height))
                {
                    return new Point(x, y);
                }
            }
        }

        return null;
    }

    public String getInternalCfgName(IObject element)
    {
        if (!internalIdMap.containsKey(element))
        {
            return null;
        }
        else
        {
            boolean operation = element instanceof IOperation;
            // Operations are named "CF" and everything else "CA", with ID + 1. ID 0 gives "CF1".
            // The pools are separate, so "CF1" and "CA1" can both exist.
            return (operation ? "CF" : "CA") +
                    (internalIdMap.get(element) + 1);
        }
    }

    /**
     * Is the grid size able to be resized.
     * @param element element to resize
     * @param mutator property mutator.
     * @param newSize new width of element or height depending in op.
     *                If mutator == Z_MUTATOR then this 8 bit
     *                value encodes the objects width and height,
     *                4 bits for each.
     * @return true if the element can be resized ot the new size
     */
    public boolean canResize(IObject element, SizeMutator mutator, int newSize)
    {
        Point point = getCoordinates(element);
        if (point == null)
        {
            throw new IllegalArgumentException("Elemen not on the grid: " + element);
        }

        // Unless the mutator is Z_MUTATOR, the element itself must be an IGridElement, because the
        // unchanged dimension is read through a direct cast.
        int rows = mutator == SizeMutator.Y_MUTATOR ? newSize :
                ((IGridElement)element).getHeight();
        int cols = mutator == SizeMutator.X_MUTATOR ? newSize :
                ((IGridElement)element).getWidth();

        // For Z_MUTATOR the value packs the width into the high 4 bits and the height into the low
        // 4 bits, e.g. 0x23 gives 2 columns and 3 rows.
        if (mutator == SizeMutator.Z_MUTATOR)
        {
            cols = (newSize & 0xf0) >> 4;
            rows = (newSize & 0xf);
        }

        // Checks that the new bottom-right cell is inside the grid before scanning, so the scan
        // never indexes past the arrays.
        if (point.y + rows - 1 >= elements.length ||
            point.x + cols - 1 >= elements[0].length)
        {
            return false;
        }

        boolean res = true;

        outer:
        for (int i = point.y + rows - 1; i >= point.y; i--)
        {
            for (int j = point.x + cols - 1; j >= point.x; j--)
            {
                // Cells already held by this element count as free, so shrinking or growing in
                // place is allowed.
                if (elements[i][j] != null && elements[i][j] != element)
                {
                    res = false;
                    break outer;
                }
            }
        }

        return res;
    }

    /**
     * Is the grid size able to be resized.
     * @param element element to resize
     * @param width new width
     * @param height new height
     * @return true if the element can be resized ot the new size
     */
    public boolean canResize(IObject element, int width, int height)
    {
        Point point = getCoordinates(element);
        if (point == null)
        {
            throw new IllegalArgumentException("Elemen not on the grid: " + element);
        }

        if (point.y + height - 1 >= elements.length ||
            point.x + width - 1 >= elements[0].length)
        {
            return false;
        }

        boolean res = true;

        outer:
        for (int i = point.y + height - 1; i >= point.y; i--)
        {
            for (int j = point.x + width - 1; j >= point.x; j--)
            {
                if (elements[i][j] != null && elements[i][j] != element)
                {
                    res = false;
                    break outer;
                }
            }
        }

        return res;
    }

    /**
     * Resize this element on the grid to the new size.
     * No check is made to ensure the resize will be possible due to other
     * grid elements.
     *
     * @param element to modify
     * @param mutator X, Y or Z mutator selecting whether the width, the
     *                height or both change.
     * @param newSize new size of the elements width or height, or for
     *                Z_MUTATOR both packed as in canResize
     */
    public void resize(IObject element, SizeMutator mutator, int newSize)
    {
        // No bounds or overlap check is made here. Call canResize first, as iObjectStateChanged
        // does. IDs, size and config are not touched.
        Point point = getCoordinates(element);
        if (point == null)
        {
            throw new IllegalArgumentException("Elemen not on the grid: " + element);
        }

        int rows = mutator == SizeMutator.Y_MUTATOR ? newSize :
                ((IGridElement)element).getHeight();
        int cols = mutator == SizeMutator.X_MUTATOR ? newSize :
                ((IGridElement)element).getWidth();

        if (mutator == SizeMutator.Z_MUTATOR)
        {
            cols = (newSize & 0xf0) >> 4;
            rows = (newSize & 0xf);
        }

        // Every cell of the old footprint is cleared before the new one is filled. The top-left
        // corner stays fixed.
        for (int line = 0; line < elements.length; line++)
        {
            for (int col = 0; col < elements[line].length; col++)
            {
                if (elements[line][col] == element)
                {
                    elements[line][col] = null;
                }
            }
        }

        for (int i = point.y + rows - 1; i >= point.y; i--)
        {
            for (int j = point.x + cols - 1; j >= point.x; j--)
            {
                elements[i][j] = element;
            }
        }
    }

    /**
     * Resize this element on the grid to the new size.
     * No check is made to ensure the resize will be possible due to other
     * grid elements.
     *
     * @param element to modify
     * @param width new width
     * @param height new height
     */
    public void resize(IObject element, int width, int height)
    {
        Point point = getCoordinates(element);
        if (point == null)
        {
            throw new IllegalArgumentException("Elemen not on the grid: " + element);
        }

        for (int line = 0; line < elements.length; line++)
        {
            for (int col = 0; col < elements[line].length; col++)
            {
                if (elements[line][col] == element)
                {
                    elements[line][col] = null;
                }
            }
        }

        for (int i = point.y + height - 1; i >= point.y; i--)
        {
            for (int j = point.x + width - 1; j >= point.x; j--)
            {
                elements[i][j] = element;
            }
        }
    }

    /**
     * Get the grid coordinates of a element.
     *
     * @param element element to get coordinates for
     * @return The elements grid coordinates or null if the element is not
     *         on the grid.
     */
    Point getCoordinates(IObject element)
    {
        // Row-major scan: the first cell found is the element's top-left corner. Comparison uses
        // equals.
        for (int y = 0; y < numRows; y++)
        {
            for (int x = 0; x < numColumns; x++)
            {
                if (element.equals(elements[y][x]))
                {
                    return new Point(x, y);
                }
            }
        }

        return null;
    }

    private void checkCoordinates(int x, int y)
    {
        if (y < 0 || y > elements.length || x < 0 || x > elements[0].length)
        {
            throw new IndexOutOfBoundsException(
                    "Invalid coordinates: (" + x + ", " + y + ')');
        }
    }

    void checkRectangle(int x, int y, int width, int height)
    {
        checkCoordinates(x, y);

        if (height <= 0 || width <= 0)
        {
            throw new IllegalArgumentException(
                    "Bad rectangle dimensions: " +
                    "w: " + width + ", h:" + height);
        }

        // The bottom-right cell (x + width - 1, y + height - 1) must lie inside the grid. With 4
        // columns, x 2 and width 2 end at column 3, which is fine, while width 3 throws.
        if (y + height -1 >= numRows || x + width - 1 >= numColumns)
        {
            throw new IllegalArgumentException(
                    "Rectangle exceeds grid bounds: (" + x + ", " + y +
                    ") w: " + width + ", h: " + height);
        }
    }

    private ArrayList<IObject> removeRectangle(int x, int y, int width,
            int height)
    {
        ArrayList<IObject> res = new ArrayList<IObject>();

        IGridElement gridElement;

        for (int i = y; i < y + height; i++)
        {
            for (int j = x; j < x + width; j++)
            {
                IObject cell = elements[i][j];

                // Each distinct element is handled once, even though it fills several cells: its
                // config node is removed, its ID is returned to its pool and size drops by one.
                if (cell != null && !res.contains(cell))
                {
                    res.add(cell);

                    setProperties(cell, null, null);

                    if (internalIdMap.containsKey(cell))
                    {
                        int id = internalIdMap.get(cell);
                        if (cell instanceof IApplication)
                        {
                            usedCAIDs[id] = false;
                        }
                        else
                        {
                            usedCFIDs[id] = false;
                        }
                        internalIdMap.remove(cell);
                        
                        size--;
                    }

                    gridElement = ObjectUtil.getGridElement(cell);
                    Point corner = getCoordinates(cell);

                    for (int cellY = corner.y; cellY < corner.y + gridElement.getHeight();
                            cellY++)
                    {
                        for (int cellX = corner.x; cellX < corner.x + gridElement.getWidth();
                                cellX++)
                        {
                            elements[cellY][cellX] = null;
                        }
                    }

                }

                elements[i][j] = null;
            }
        }

        return res;
    }

    private void setRectangle(IObject element, int x, int y, int width,
            int height, int forceId, boolean setProperties)
    {
        for (int i = y; i < y + height; i++)
        {
            for (int j = x; j < x + width; j++)
            {
                elements[i][j] = element;
            }
        }

        // Cells are filled first, but the ID must be in internalIdMap before setProperties runs,
        // since the node name comes from it.
        boolean[] ids = element instanceof IApplication ? usedCAIDs : usedCFIDs;

        // A forced ID that is out of range or already taken is logged and replaced by the lowest
        // free ID.
        if (forceId >= ids.length)
        {
            Util.log(IStatus.WARNING,
                    "Requested ID outside allowed bounds for: " + element +
                    " ID: " + forceId, null);
            forceId = -1;
        }

        if (forceId >= 0 && ids[forceId])
        {
            Util.log(IStatus.WARNING, "ID: " + forceId + " already in use", null);
            forceId = -1;
        }

        if (forceId < 0)
        {
            for (int i = 0; i < ids.length; i++)
            {
                if (!ids[i])
                {
                    internalIdMap.put(element, i);
                    ids[i] = true;
                    break;
                }
            }
        }
        else
        {
            internalIdMap.put(element, forceId);
            ids[forceId] = true;
        }
        
        if (setProperties)
        {
            setProperties(element, x, y);
        }
        
        size++;
    }

    /**
     * The element must already have an ID, because the config node name is derived from it. A null
     * x or y drops the element's config node and returns, so setX/setY never receive null.
     */
    void setProperties(IObject element, Integer x, Integer y)
    {
        assert internalIdMap.containsKey(element);

        boolean operation = element instanceof IOperation;
        String nodeName = getInternalCfgName(element);
        ConfigNode elementNode = container.getChild(nodeName);

        List<ConfigNode> path = null;

        if (elementNode == null)
        {
            if (x == null || y == null)
            {
                return;
            }

            elementNode = new ConfigNode();
            elementNode.setName(nodeName);
            container.addChild(elementNode);
        }
        else if (x == null || y == null)
        {
            container.remove(elementNode);
            return;
        }

        // Config cells are one-based, so cell (0, 2) is written as CELL_X 1 and CELL_Y 3. The
        // element's own X/Y below stay zero-based.
        setProperty(elementNode, element, path, IScreen.Keys.CELL_X.getKey(), x + 1);
        setProperty(elementNode, element, path, IScreen.Keys.CELL_Y.getKey(), y + 1);
        
        if (operation)
        {
            setProperty(elementNode, element, path,
                    IScreen.Keys.CF_ID.getKey(),
                    element.getInstanceID(Util.getRoot(parent)));

            elementNode.setProperty(IScreen.Keys.CF_TYPE.getKey(),
                    element.getNode().getName());
        }
        else
        {
            elementNode.setProperty(IScreen.Keys.APP_TYPE.getKey(),
                    element.getNode().getName());
        }

        //Finally set the elements internal position
        IGridElement gridElement = null;

        if (element instanceof IGridElement)
        {
             gridElement = (IGridElement)element;
        }
        else if (element instanceof ApplicationWrapper &&
                ((ApplicationWrapper)element).getRealObject()
                instanceof IGridElement)
        {
             gridElement = (IGridElement)
                     ((ApplicationWrapper)element).getRealObject();
        }

        if (gridElement != null)
        {
            gridElement.setX(x);
            gridElement.setY(y);
        }
        else
        {
            Util.log(IStatus.WARNING,
                    "Incorrect grid element. ID=" + element.getID(), null);
        }
    }

    private boolean isValidObject(IObject object)
    {
        // Accepted are operations and compact applications, each either an IGridElement itself or
        // an ApplicationWrapper around one.
        return (object instanceof IOperation ||
                (object instanceof IApplication &&
                 ((IApplication)object).isCompact())) &&
               (object instanceof IGridElement ||
               (object instanceof ApplicationWrapper &&
                ((ApplicationWrapper)object).getRealObject()
                instanceof IGridElement));
    }

    private void growIdPools()
    {
        if (usedCFIDs.length < numRows * numColumns)
        {
            usedCFIDs = Arrays.copyOf(usedCFIDs, numRows * numColumns);
        }

        if (usedCAIDs.length < numColumns)
        {
            usedCAIDs = Arrays.copyOf(usedCAIDs, numColumns);
        }
    }

    private void clearGrid()
    {
        for (int y = 0; y < numRows; y++)
        {
            for (int x = 0; x < numColumns; x++)
            {
                elements[y][x] = null;
            }
        }
    }

    /**
     * Returns true for a zero-sized rectangle. The caller must keep the rectangle inside the grid.
     */
    private boolean isEmpty(int x, int y, int width, int height)
    {
        for (int i = x; i < x + width; i++)
        {
            for (int j = y; j < y + height; j++)
            {
                if (elements[j][i] != null)
                {
                    return false;
                }
            }
        }

        return true;
    }

    private void setProperty(ConfigNode node, IObject element,
            List<ConfigNode> path,
            String name, Object value)
    {
        // A null value is not written when the property is absent. A null for an existing property
        // is passed on to the node.
        boolean newProp = node.getProperty(name) == null;
        boolean removeProp = value == null;

        if (newProp && removeProp)
        {
            return;
        }

        node.setProperty(name, value);
    }

    public void iObjectStateChanged(MetaDataEvent evt)
    {
        // Handles property descriptor changes and copy-settings events, and ignores elements not
        // placed on this grid.
        if (evt.getSourceType() == MetaDataEvent.Source.PD ||
                evt.getType().equals(MetaDataEvent.Type.COPY_SETTINGS_EVENT))
        {
            PropertyDescriptor pd = (PropertyDescriptor) evt.getSource();
            IObject updated = evt.getUpdated();

            if (!internalIdMap.containsKey(updated))
            {
                return;
            }

            // Without a descriptor, the element's current width and height are re-applied if they
            // still fit.
            if (pd == null)
            {
                if (updated instanceof IGridElement &&
                        getCoordinates(updated) != null)
                {
                    int w = ((IGridElement)updated).getWidth();
                    int h = ((IGridElement)updated).getHeight();

                    if (canResize(updated, w, h))
                    {
                        resize(updated, w, h);
                    }
                }

                return;
            }

            if (evt.getSourceType() == MetaDataEvent.Source.PD)
            {
                SizeMutator mutator = pd.getSizeMutator();

                if (mutator == null)
                {
                    return;
                }

                if (!internalIdMap.containsKey(updated))
                {
                    return;
                }

                Number value = evt.getNewValue() != null ?
                    (Number)evt.getNewValue() :
                    (Number)pd.getCurrentValue(updated);

                // A resize that does not fit is ignored and leaves the element at its old size on
                // the grid.
                if (canResize(updated, mutator, value.intValue()))
                {
                    resize(updated, mutator, value.intValue());
                }
            }
        }
    }
}
