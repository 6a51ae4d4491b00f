package com.zalnoren.mgui.list;

import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.CellEditor;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.ObjectIcon;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Scrollable;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ListUI;

import java.util.Vector;

/**
 * A component that displays a list of objects and allows the user to select one
 * or more items. A separate model, ListModel, maintains the contents of the
 * list. A ListCellRenderer is used to paint the list model elements.
 * 
 * @see ListCellRenderer
 */
public class PList extends PComponent implements ListSelectionListener, Scrollable {
  // *** Properties ***//	
  /**
   * Property name signalling change of the fixed cell height for the list. The <i>oldValue</i>
   * will be the previous fixed cell height and <i>newValue</i> will be the new
   * one.
   * 
   * @see #setFixedCellHeight
   */
  public static final String FIXED_CELL_HEIGHT_CHANGED = "fixedCellHeight";

  /**
   * Property name signalling change of the fixed cell width for the list. The <i>oldValue</i>
   * will be the previous fixed cell width and <i>newValue</i> will be the new
   * one.
   * 
   * @see #setFixedCellWidth
   */
  public final static String FIXED_CELL_WIDTH_CHANGED = "fixedCellWidth";

  /**
   * Property name signalling change of the editable status of the list. The <i>oldValue</i>
   * will be the previous editable state and <i>newValue</i> will be the new one.
   *
   * @see #setEditable  */
  public static final String EDITABLE_CHANGED = "editable";


  /**
   * Property name signalling change of the cell editor of the list. <i>oldValue</i>
   * will be the old cell editor, <i>newValue</i> will be the new one.
   */
  public static final String CELL_EDITOR_CHANGED = "cellEditor";


  /**
   * Property name signalling change of the selection mode for the list. For more
   * information about the available selection modes @see ListSelectionModel
   */
  public static final String SELECTION_MODE = "selectionMode";
  
 
  /**
   * Property name signalling change of selection value adjusting for the list.
   * For more information @see ListSelectionModel
   */
  public static final String VALUE_IS_ADJUSTING = "valueIsAdjusting";

  /**
   * The property name for prefered viewport size
   * 
   * @see #setPreferredScrollableViewportSize
   */
  public static final String PREFERRED_SCROLLABLE_VIEWPORT_SIZE = "preferredScrollableViewportSize";

  /**
   * The property name for the <code>setMaintainSelection()</code> method
   */
  public static final String MAINTAIN_SELECTION = "maintainSelection";
  //*** CONSTANTS ***//

  /**
   * Default fire flags of this list
   */
  public static final int FIRE_DEFAULT = 0;

  /**
   * Fire flag for mouse clicks
   */
  public static final int FIRE_CLICKED = 1;

  /**
   * Fire flag for mouse presses
   */
  public static final int FIRE_PRESSED = 2;

    /**
     * Fire flag for mouse releases
     */
    public static final int FIRE_RELEASED = 4;
    /**
     * Constant defining the ActionEvent type fired by default action defined for
     * the enter key by this list
     */
    public static final String ENTER = "PList.Enter";

    /**
     * Constant defining the ActionEvent type fired by default action defined for
     * the escape key by this list
     */
    public static final String ESCAPE = "PList.Escape";

    /**
     * Constant defining the ActionEvent type fired by default action defined for
     * the backspace key by this list
     */
    public static final String BACKSPACE = "PList.Backspace";


    //*** members ***//
    protected int visibleRowCount = 5;

    /**
     * The selection foregroung, if exists
     *
     */
    protected Color selectionForeground;

    /**
     * The selection backgroung, if exists
     *
     */
    protected Color selectionBackground;

    /** Model for selection */
    protected ListSelectionModel selectionModel;

    /** Model for the items in the list */
    protected ListModel dataModel;

    /** Cell renderer. A ListCellRenderer implementation is set for this PList */
    protected ListCellRenderer cellRenderer;

    /**
     * This stays null until the first ListSelectionListener is added; after that it is this list.
     */
    protected ListSelectionListener selectionListener;

    /**  Determines whether the list is editable */
    protected boolean editable = false;

    /** The cell editor */
    protected CellEditor cellEditor;


    /** Indicates whether mouse tracking is enabled */
    protected boolean mouseTracking;

    /** height of the elements in the list*/
    protected int fixedCellHeight = LookAndFeel.getLFInt("PList", "Fixed cell height");

    /** width of the elements in the list*/
    protected int fixedCellWidth = -1;

    /**
     * the prefered size of viewport
     *
     * @see #setPreferredScrollableViewportSize
     */
    protected Dimension preferredScrollableViewportSize;

    /**
     * flag indicating whether the current selections should be remembered when
     * the list model changes
     */
    protected boolean maintainSelection = false;

    /**
     * Indicates whether the scrollable height always covers visibleRowCount rows.
     * When false, the list reports the height of all its rows if it has no more
     * rows than visibleRowCount.
     */
    protected boolean fitToVisibleRows = false;
	
    /**
     * indicates whether the scrollable width is taken from the preferred width
     */
    protected boolean fitToPreferredWidth = false;

    /**
     * The current fireMask
     *
     */
    protected int fireMask = FIRE_DEFAULT;

    /**
     * Indicates if the selection should be cycled when pressing the
     * up and down arrow keys, while the selection is positioned on the first
     * or last item in the list.
     */
    protected boolean selectionCycled = false;


    /**
     * default icon to begin pad other content.
     */
    protected Image defaultIcon ;

    /**
     * the scrollable width reported when neither a fixed cell width nor the
     * preferred width is used.
     */
    private int scrollableWidth = 128;

      /**
       * These class objects are resolved on first use and then reused by every add, remove and
       * fire call.
       */
      static Class listSelectionListenerClass;
      static Class actionListenerClass;

      public PList() {
    this(new ListModelImpl());
  }

  /**
   * Constructs a PList that displays the elements in the specified archive.
   *
   * @param listData  Archive objects storage
   */
  public PList(Object[] listData) {
    // The model is assigned before initList, so the UI installed there by updateUI finds a model
    // already present.
    dataModel = new ListModelImpl();
    initList();
    setListData(listData);
  }

  /**
   * Constructs a PList that displays the elements in the specified vector.
   *
   * @param listData  Vector objects storage
   */
  public PList(Vector listData) {
    dataModel = new ListModelImpl();
    initList();
    setListData(listData);
  }

  /**
   * Constructs a PList that displays the elements in the specified model.
   *
   * @param dataModel  ListModel which is used by the new PList
   */
  public PList(ListModel dataModel) {
    // A null model is rejected here, so the other constructors and getRowCount always see a model.
    if (dataModel == null)
      {
	throw new IllegalArgumentException("the passed data model is null");
      }

    this.dataModel = dataModel;
    initList();
  }


  /**
   * Common code for initializing the list
   */
  protected void initList() {
    selectionModel = new ListSelectionModelImpl();
    setFocusTraversable(true);
    setOpaque(true);
    setFlag(IS_MANAGING_FOCUS, true);
    // The field initializer already holds this same look-and-feel value. If the value has not
    // changed, this call returns early and fires no event.
    setFixedCellHeight(LookAndFeel.getLFInt("PList", "Fixed cell height"));

    // enter, backspace and escape key codes
    registerDefaultAction(ENTER, KeyStroke.getKeyStroke(KeyEvent.M_VK_ENTER, 0));
    registerDefaultAction(BACKSPACE, KeyStroke.getKeyStroke(8, 0));
    registerDefaultAction(ESCAPE, KeyStroke.getKeyStroke(KeyEvent.M_VK_ESCAPE, 0));
   
    // The UI is installed last, after the selection model and key actions exist.
    updateUI();
  }

  /**
   * Removes a given action from the action map supported by the PComponent
   *
   * @param keyStroke - the key combination to be removed
   */
  public void unregisterDefaultAction(KeyStroke keyStroke) {
    // A null key stroke is ignored.
    if (keyStroke != null) {
      unregisterKeyboardAction(keyStroke);
    }
  }

  /**
   * Adds an action to the action map supported by the PComponent
   *
   * @param command - action command string
   * @param keyStroke - action key stroke
   */
  public void registerDefaultAction(String command, KeyStroke keyStroke) {
    // Each registration creates its own ListAction bound to this list and the given command. A
    // null key stroke registers nothing.
    if (keyStroke != null) {
      registerKeyboardAction(new ListAction(this, command), keyStroke, WHEN_FOCUSED);
    }
  }



  /**
   * Replaces the current UI object with the one supplied by the LookAndFeel.
   *
   * @see PComponent#updateUI
   */
  public void updateUI() {
    super.updateUI();
    setUI(LookAndFeel.getLFUI(this));
    revalidate();
    repaint();
  }

  /**
   * Returns the key used to look up the L&F class used to
   * render this component.
   *
   * @return the UI key, "ListUI" by default
   */
  public String getUIKey() {
    // The default key is stored on first call, so later calls return the same string.
    return uiKey == null ? uiKey = "ListUI" : uiKey;
  }

  /**
   * Gets the height of every cell in the list.
   *
   * @return the fixed cell height
   * @see #setFixedCellHeight
   */
  public int getFixedCellHeight() {
    return fixedCellHeight;
  }

  /**
   * Sets the height of every cell in the list. Values below <code>-1</code>
   * are ignored.
   *
   * @param newHeight
   *            the height for every cell, in pixels
   * @see #getFixedCellHeight
   */

  public void setFixedCellHeight(int newHeight) {
    // -1 is accepted and values below it are dropped silently. An unchanged value fires no event.
    if (newHeight < -1 || newHeight == fixedCellHeight) {
      return;
    }

    int old = fixedCellHeight;
    fixedCellHeight = newHeight;

    firePropertyChange(FIXED_CELL_HEIGHT_CHANGED, old, fixedCellHeight);
  }

  /**
   * Gets the width of every cell in the list.
   *
   * @return the fixed cell width
   */

  public int getFixedCellWidth() {
    return fixedCellWidth;
  }

  /**
   * Sets the width of every cell in the list. Values below <code>-1</code>
   * are ignored.
   *
   * @param newWidth -
   *            integer. The fixed width
   */

  public void setFixedCellWidth(int newWidth) {
    // The same rule as for the height applies: -1 is accepted and values below it are ignored.
    // Only a width above 0 is used by getScrollableSize.
    if (newWidth < -1 || newWidth == fixedCellWidth) {
      return;
    }

    int old = fixedCellWidth;
    fixedCellWidth = newWidth;

    firePropertyChange(FIXED_CELL_WIDTH_CHANGED, old, fixedCellWidth);
  }

  /**
   * Get the ListCellRenderer component used to draw each item in the list
   *
   * @return the component responsible for drawing all list items
   */

  public ListCellRenderer getCellRenderer() {
    return cellRenderer;
  }

  public void setFont (Font font) {
    Font old = getFont();
    super.setFont (font);
    firePropertyChange("font", old, font);
    // A null font skips the height recalculation but still fires the "font" change.
    if (font != null) {
      recalculateFixedHeight();
    }
  }

  /**
   * Sets the fixed cell height to the height the renderer reports for a
   * sample item.
   */
  protected void recalculateFixedHeight () {
    ListCellRenderer renderer = getCellRenderer();
    if (renderer != null) {
      ObjectIcon obj = new ObjectIcon ("W", getDefaultIcon ());
      // The sample item is the text "W" with the default icon, rendered as selected and focused at
      // row -1. This way the measured height does not depend on any model element.
      int height = renderer.getListCellRendererComponent(this, obj, -1, true, true).getPreferredSize().height;
      // A renderer reporting a height below 1 leaves the current fixed cell height untouched.
      if (height < 1) {
	return;
      }
      else {
	setFixedCellHeight(height);
      }
    }
  }


  /**
   * default icon to begin pad other content.
   * @return the default icon, or null
   */
  public Image getDefaultIcon() {
    return defaultIcon;
  }


  /**
   * Set new default icon to begin pad other content and recalculate the cell height.
   * @param defaultIcon the new default icon
   */
  public void setDefaultIcon(Image defaultIcon) {
    if (this.defaultIcon != defaultIcon) {
      this.defaultIcon = defaultIcon;
      recalculateFixedHeight();
    }
  }



  /**
   * Set the ListCellRenderer component used to draw each item in the list and
   * recalculate the cell height.
   *
   * @param cellRenderer ListCellRenderer - the component responsible for painting
   * each list item
   */
  public void setCellRenderer(ListCellRenderer cellRenderer) {
    // Setting a renderer that equals the current one is ignored. Setting null always fires and
    // recalculates; the recalculation does nothing without a renderer.
    if ((cellRenderer != null) && (cellRenderer.equals(this.cellRenderer))) {
      return;
    }

    ListCellRenderer old = this.cellRenderer;
    this.cellRenderer = cellRenderer;

    firePropertyChange("cellRenderer", old, this.cellRenderer);
    recalculateFixedHeight();
  }


  /**
   * get the current selection foreground.
   *
   * @return the current selection foreground
   */
  public Color getSelectionForeground() {
    return selectionForeground;
  }

  /**
   * set the current selection foreground.
   *
   * @param newForeground
   */
  public void setSelectionForeground(final Color newForeground) {
    if (selectionForeground == newForeground) {
      return;
    }

    final Color old = selectionForeground;

    selectionForeground = newForeground;
    // selectionForeground assigned, notify listeners
    firePropertyChange("selectionForeground", old, newForeground);
    repaint();
  }

  /**
   * get the current selection background.
   *
   * @return the current selection background.
   */
  public Color getSelectionBackground() {
    return selectionBackground;
  }

  /**
   * set the current selection background.
   *
   * @param newBackground
   */
  public void setSelectionBackground(Color newBackground) {
    if (selectionBackground == newBackground) {
      return;
    }

    final Color old = selectionBackground;

    selectionBackground = newBackground;
    // background assigned, notify listeners
    firePropertyChange("selectionBackground", old, newBackground);
    repaint();
  }


  /** Returns the preferred number of items appearing in this list */
  public int getVisibleRowCount() {
    return visibleRowCount;
  }

  /**
   * Sets the preferred number of rows in the list that can be displayed without
   * a scrollbar.
   *
   * @param visibleRowCount int - preferred number of rows in the list that can be
   * displayed directly
   */

  public void setVisibleRowCount(int visibleRowCount) {
    // No range check is made. A value of -1 turns off the row cap in getScrollableSize.
    if (this.visibleRowCount == visibleRowCount) {
      return;
    }

    int old = this.visibleRowCount;
    this.visibleRowCount = visibleRowCount;

    firePropertyChange("visibleRowCount", old, visibleRowCount);

    // Revalidating makes the layout pick up the scrollable height, which depends on
    // visibleRowCount.
    revalidate();
    repaint();
  }


  /**
   * Return the index of the first visible row
   *
   * @return int - the index of the first visible row
   */
  public int getFirstVisibleIndex() {
    return getRowForXY(getVisibleRect().getLocation());
  }


  /**
   * Returns the index of the last visible row
   *
   * @return int - the index of the last visible row
   */

  public int getLastVisibleIndex() {
    Rectangle r = getVisibleRect();
    // The last pixel inside the visible rectangle is at width - 1 and height - 1. For example, a
    // rectangle at (0, 0) of size 100 x 60 probes (99, 59).
    Point p = PGUIUtilities.getPoint(r.x + r.width - 1, r.y + r.height - 1);
    int index = getRowForXY(p);
    // The temporary point and rectangle go back to the Recycler once the index has been read.
    Recycler.recycle(p);
    Recycler.recycle(r);
    // When no row lies under that corner, for instance when the rows end above the bottom of the
    // view, the last model index is reported. On an empty model this is -1.
    return index != -1 ? index : dataModel.size() - 1;
  }


  /**
   * Calculates the index of the list item for the specified x-y coordinate
   *
   * @param point Point - the point that represent x-y coordinate of the requested
   * item location
   * @return the index of the list item for the specified x-y coordinate
   */

   public int getRowForXY (Point point) {
     ListUI ui = (ListUI)getUI ();
     return ui == null ? -1 : ui.getRowForXY (this, point);
   }


   /**
    * Returns the point coords of the list item with specified index
    *
    * @param row int - the index of the list item for which location is sought
    * @return Point -  coords of the list item relative to the PList origin, or
    * null if there is no UI
    */

   public Point getXYForRow (int row) {
     ListUI ui = (ListUI)getUI ();
     return ui == null ? null : ui.getXYForRow (this, row);
   }

  /**
    * Returns the bounds of the given range of list items
    *
    * @param firstRow
    *            int - the first interval item
    * @param lastRow
    *            int - the last interval item
    * @return Rectangle - the rectangle that describes the item position, or
    *         null if there is no UI
    */
  public Rectangle getCellBounds (int firstRow, int lastRow) {
    ListUI ui = (ListUI)getUI ();
    return ui == null ? null : ui.getCellBounds (firstRow, lastRow);
  }


    /**
     * Returns the data model
     *
     * @return the model with items of the list
     */

    public ListModel getModel () {
        return dataModel;
    }



    /**
     * Sets the model data
     *
     * @param newModel
     *            new model with items
     */

    public void setModel (ListModel newModel) {
        if (newModel == null) {
            throw new IllegalArgumentException("model must be non null");
        }

        final ListModel old = dataModel;

        dataModel = newModel;

        firePropertyChange("model", old, dataModel);

        // Indices from the previous model are cleared rather than carried over to the new one.
        selectionModel.clearSelection();
        revalidate();
    }



    /**
     * Sets the items storage archive
     *
     * @param listData
     *            new archive with items
     */
    public void setListData(Object[] listData) {
        dataModel.setListData(listData);
    }

    /**
     * Sets the items storage vector
     *
     * @param listData
     *            new vector with items
     */
    public void setListData(Vector listData) {
        dataModel.setListData(listData);
    }







    /**
     * Returns the ListSelectionModel, that is used to maintain the selection
     * state of the list
     *
     * @return ListSelectionModel - model with selection
     */
    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    
    /**
     * Adds a listener to the list that will be notified each time a change to
     * the selection occurs
     *
     * @param listener
     *            ListSelectionListener - listener that is added
     */
    public void addListSelectionListener(ListSelectionListener listener) {
        // The list registers itself on the selection model once, on the first listener added, and
        // from then on relays every model event. After that, selectionListener stays non-null.
        if (selectionListener == null) {
            selectionListener = this;
            selectionModel.addListSelectionListener(selectionListener);
        }

        listenerList.add(listSelectionListenerClass != null ? listSelectionListenerClass : (listSelectionListenerClass = classForName("com.zalnoren.mgui.event.ListSelectionListener")), listener);
    }

    /**
     * Removes a ListSelectionListener from the list
     *
     * @param listener
     *            ListSelectionListener - the listener which is to be removed
     */
    public void removeListSelectionListener(ListSelectionListener listener) {
        listenerList.remove(listSelectionListenerClass != null ? listSelectionListenerClass : (listSelectionListenerClass = classForName("com.zalnoren.mgui.event.ListSelectionListener")), listener);
    }
	
    /**
     * Sets the selection model to the newModel
     *
     * @param newModel
     *            the listSelection model which is to be used
     */

    public void setSelectionModel(ListSelectionModel newModel) {
        if (newModel == null) {
            throw new IllegalArgumentException("selectionModel must be non null");
        }

        // The relay registration moves to the new model only if it was ever made. Before any
        // listener is added, neither model has this list attached.
        if (selectionListener != null) { // listen to the change of internal
            // selection model
            selectionModel.removeListSelectionListener(selectionListener);
            newModel.addListSelectionListener(selectionListener);
        }

        ListSelectionModel old = selectionModel;
        selectionModel = newModel;
        firePropertyChange("selectionModel", old, selectionModel);
    }


    /**
     * Sets the selection mode for the list
     *
     * @param selectionMode
     *            - int, a valid selection mode for ListSelectionModel
     * @see ListSelectionModel
     */
    public void setSelectionMode(int selectionMode) {
        int old = selectionModel.getSelectionMode();
        selectionModel.setSelectionMode(selectionMode);
        firePropertyChange(SELECTION_MODE, old, selectionModel.getSelectionMode());
    }

    /**
     * Returns the mode of selection
     *
     * @return int - the kind of selection that is used
     */
    public int getSelectionMode() {
        return selectionModel.getSelectionMode();
    }

    /**
     * Returns the anchor selection index
     *
     * @return int - the index that is registered as anchor selection index
     */
    public int getAnchorSelectionIndex() {
        return selectionModel.getAnchorSelectionIndex();
    }

    /**
     * Returns the lead selection index
     *
     * @return int - the index that is registered as lead selection index
     */
    public int getLeadSelectionIndex() {
        return selectionModel.getLeadSelectionIndex();
    }

    /**
     * Returns the minimal selection index
     *
     * @return int - the smallest index that is selected
     */
    public int getMinSelectionIndex() {
        return selectionModel.getMinSelectionIndex();
    }

    /**
     * Returns the maximal selection index
     *
     * @return int - the greatest index that is selected
     */
    public int getMaxSelectionIndex() {
        return selectionModel.getMaxSelectionIndex();
    }

    /**
     * Checks whether the item with the specified index is selected
     *
     * @param listIndex
     *            int - index of the item which is to be checked
     * @return boolean - true if the item with the specified index is selected,
     *         false otherwise
     */
    public boolean isSelectedIndex(int listIndex) {
        return selectionModel.isSelectedIndex(listIndex);
    }

    /**
     * Checks if a selection is empty
     *
     * @return boolean - true if there isn't selected intervals, false otherwise
     */
    public boolean isSelectionEmpty() {
        return selectionModel.isSelectionEmpty();
    }

    /**
     * Removes all selections made from the list
     */
    public void clearSelection() {
        selectionModel.clearSelection();
    }

    /**
     * Sets a selection in the list to the specified interval.
     *
     * @param firstIndex
     *            int -  index of the first item in the selection interval
     * @param lastIndex
     *            int - index of the last item in the selection interval
     */

    public void setSelectionInterval(int firstIndex, int lastIndex) {
        int actualSize = getModel().size();
        int newFirstIndex;
        int newLastIndex;
        // Indices at or past the model size are pulled back to the last row. On an empty model
        // both ends become -1. Negative indices are passed to the selection model unchanged.
        newFirstIndex = firstIndex < actualSize ? firstIndex : actualSize - 1;
        newLastIndex = lastIndex < actualSize ? lastIndex : actualSize - 1;
        selectionModel.setSelectionInterval(newFirstIndex, newLastIndex);
    }

    /**
     * Adds a selection interval of items to the already existing selection
     *
     * @param firstIndex
     *            int - index of the first item in the selection interval
     * @param lastIndex
     *            int - index of the last item in the selection interval
     */

    public void addSelectionInterval(int firstIndex, int lastIndex) {
        int actualSize = getModel().size();
        int newFirstIndex;
        int newLastIndex;

        // The same clamping as setSelectionInterval is applied. On an empty model both ends become
        // -1.
        newFirstIndex = firstIndex < actualSize ? firstIndex : actualSize - 1;
        newLastIndex = lastIndex < actualSize ? lastIndex : actualSize - 1;

        selectionModel.addSelectionInterval(newFirstIndex, newLastIndex);
    }

    /**
     * Removes intersection of the specified intervals and the already existing
     * selection intervals
     *
     * @param firstIndex
     *            int - index of the first item in the removed interval
     * @param lastIndex
     *            int - index of the last item in the removed interval
     */

    public void removeSelectionInterval(int firstIndex, int lastIndex) {
        // Unlike the set and add methods, the interval is passed through without clamping to the
        // model size.
        selectionModel.removeSelectionInterval(firstIndex, lastIndex);
    }

    /**
     * Sets the flag indicating whether the value of selection is being adjusted
     *
     * @param isAdjusting
     *            boolean - true if the value is being adjusted, false otherwise
     */

    public void setValueIsAdjusting(boolean isAdjusting) {
        boolean old = selectionModel.getValueIsAdjusting();
        selectionModel.setValueIsAdjusting(isAdjusting);
        firePropertyChange(VALUE_IS_ADJUSTING, old,
            selectionModel.getValueIsAdjusting());
    }

    /**
     * Checks whether the value of selection is being adjusted
     *
     * @return boolean - true if the value is being adjusted, false otherwise
     */

    public boolean getValueIsAdjusting() {
        return selectionModel.getValueIsAdjusting();
    }

    /**
     * Returns an array of the selected indices.
     *
     * @return the indices of all selection intervals in all different intervals
     */
    public int[] getSelectedIndices() {
        return selectionModel.getSelectedIndices();
    }

    /**
     * Selects a single cell for the list. If the provided index is not less
     * than the model size - the request is ignored
     *
     * @param index
     *            int - the index that is made selected
     */

    public void setSelectedIndex(int index) {
        // Only the upper bound is checked. Indices at or past the model size are ignored, and
        // negative indices are passed to the selection model.
        if (index < getModel().size()) {
            selectionModel.setSelectionInterval(index, index);
        }
    }

    /**
     * Sets the selected intervals for the list
     *
     * @param indices
     *            the int array representing all selection intervals
     */
    public void setSelectedIndices(int[] indices) {
        int actualSize;

        // The selection is cleared before the array is read, so indices must not be null. Entries
        // at or past the model size are skipped; all others are added one at a time.
        selectionModel.clearSelection();
        actualSize = getModel().size();

        for (int i = 0; i < indices.length; i++) {
            int index = indices[i];

            if (index < actualSize) {
                selectionModel.addSelectionInterval(index, index);
            }
        }
    }

    public Object[] getSelectedValues() {
        int size = 0;
        int min = selectionModel.getMinSelectionIndex();
        int max = selectionModel.getMaxSelectionIndex();

        // The selected indices are counted first so the array can be sized. The copy loop below
        // walks the same range again, clipped to the last model index.
        for (int i = min; i <= max; i++) {
            if (selectionModel.isSelectedIndex(i)) {
                size++;
            }
        }

        Object[] valuesArray = new Object[size];
        int j = 0;
        int bound = dataModel.size() - 1;
        min = Math.min(selectionModel.getMinSelectionIndex(), bound);
        max = Math.min(selectionModel.getMaxSelectionIndex(), bound);

        for (int i = min; i <= max; i++) {
            if (selectionModel.isSelectedIndex(i)) {
                valuesArray[j++] = dataModel.elementAt(i);
            }
        }

        return valuesArray;
    }

    /**
     * Returns the minimal index which is selected.Equivalent of
     * getMinSelectionIndex
     *
     * @return the index with the smallest index in the selection list
     */
    public int getSelectedIndex() {
        return selectionModel.getMinSelectionIndex();
    }

    /**
     * Returns the minimal value which is selected. Equivalent of
     * elementAt(getSelectedIndex())
     *
     * @return the value with the smallest item from the selection list or null
     *         if there is nothing selected
     */
    public Object getSelectedValue() {
        int i = selectionModel.getMinSelectionIndex();
        // A selection left beyond the end of the model yields null rather than an element access.
        return (i == -1 || i >= dataModel.size()) ? null : dataModel
            .elementAt(i);
    }

    /**
     * Select the first list cell that equals value, or clear the selection if
     * value is not found. Does nothing if value is null.
     *
     * @see #setSelectedIndex
     *
     * @param value
     *            The object to select from the PList.
     * @param scroll
     *            Parameter indicating whether the PList should scroll
     *			 the list upon selection
     */

    public void setSelectedValue(Object value, boolean scroll) {
        if (value == null) {
            return;
        }

        // When value already equals the current minimum selected value, the selection is left
        // exactly as it is, including any other selected rows, and the list is only repainted.
        // Otherwise the first equal element is selected alone, or the selection is cleared if no
        // element matches.
        if (!value.equals(getSelectedValue())) {
            for (int i = 0; i < dataModel.size(); i++) {
                // Comparison uses value.equals(element), so null elements in the model are passed
                // to equals rather than dereferenced.
                if (value.equals(dataModel.elementAt(i))) {
                    selectionModel.setSelectionInterval(i, i);

                    if (scroll) {
                        scrollRowToVisible(i);
                    }

                    repaint();

                    return;
                }
            }

            selectionModel.clearSelection();
        }

        repaint();
    }

	//
// Scrollable
//

  /**
    * Returns the scrollable size of the list. If a preferred scrollable
    * viewport size is set, a copy of it is returned. Otherwise the height is
    * the fixed cell height multiplied by either the number of visible rows or
    * the number of elements in the list, and the width is taken from the fixed
    * cell width, the preferred width or the scrollableWidth property.
    *
    * @return  The preferredScrollableViewportSize or the computed size.
    * @see #preferredScrollableViewportSize
    */
    public Dimension getScrollableSize() {
        // A copy is returned, so a caller that recycles the result does not touch the stored size.
        if (preferredScrollableViewportSize != null) {
            return Dimension.getDimension(preferredScrollableViewportSize.width,
        preferredScrollableViewportSize.height);
        }
        else {
            int width;
            int height;
            
            Insets insets = getInsets();
            int dx = insets.left + insets.right;
            int dy = insets.top + insets.bottom;
            Dimension preferredSize = getPreferredSize();

            // Only a positive fixed cell width counts, so -1 and 0 fall through. The insets are
            // added to the fixed width and to scrollableWidth but not to the preferred width. For
            // example, with insets of 3 left and 3 right and no fixed width or preferred-width
            // fitting, the width is 6 + 128 = 134.
            if (fixedCellWidth > 0) {
                width = dx + fixedCellWidth;
            }
            else if(preferredSize.width > 0 && fitToPreferredWidth) {
                width = preferredSize.width;
            }
            else {
                width = dx + scrollableWidth;
            }
            
            // The rows cap applies when fitToVisibleRows is set or the model has more rows than
            // visibleRowCount; a visibleRowCount of -1 removes the cap. For example, with a fixed
            // cell height of 20, visibleRowCount 5, insets of 2 top and 2 bottom and 3 rows, the
            // height is 4 + 20 * 3 = 64 when fitToVisibleRows is false and 4 + 20 * 5 = 104 when
            // it is true. With 8 rows the height is 104 either way.
            if (visibleRowCount != -1 && (fitToVisibleRows ||
                !fitToVisibleRows && getRowCount() > visibleRowCount)) {
                height = dy + fixedCellHeight * visibleRowCount;
            }
            else {
                height = dy + fixedCellHeight * getRowCount();
            }

            // The insets and preferred size are recycled only after width and height have been
            // computed from them.
            Recycler.recycle(insets);
            Recycler.recycle(preferredSize);
            return Dimension.getDimension(width, height);
        }
    }
	

	/**
	 * Returns true if the scrollable height always covers the visible row count
	 * 
	 * @return the fitToVisibleRows property
	 */
  public boolean getFitToVisibleRows() {
        return fitToVisibleRows;
    }

	/**
	 * Sets whether the scrollable height should always cover the visible row
	 * count. If <tt>fitToVisibleRows == false</tt>, a list with fewer rows
	 * reports the height of all its rows.
	 * 
	 * @param fitToVisibleRows -
	 *            a boolean value that defines the scrollable size
	 */
  public void setFitToVisibleRows(boolean fitToVisibleRows) {
        // No property event is fired and no revalidation is done. The new value takes effect on
        // the next layout.
        this.fitToVisibleRows = fitToVisibleRows;
    }
	
	/**
	 * Returns true if the scrollable width is taken from the preferred width
	 * 
	 * @return the fitToPreferredWidth property
	 */
  public boolean getFitToPreferredWidth() {
        return fitToPreferredWidth;
    }
	

	/**
	 * Sets whether the scrollable width is taken from the preferred width.
	 * 
	 * @param fit -
	 *            a boolean value defining the width scrollable size
	 */
  public void setFitToPreferredWidth(boolean fit) {
        // As with fitToVisibleRows, the change is stored silently.
        fitToPreferredWidth = fit;
    }
	
	 /**
     * Returns the scroll increment for one unit: the font height for
     * orientation 0, otherwise the fixed cell height limited by the visible
     * height.
     * 
     * @param visibleRect
     *            - view area visible within the viewport
     * @param orientation
     *            - the scroll orientation
     */
    public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation) {
        if(orientation == 0) {
            // With no font, a unit step of 1 is used.
            return getFont() == null ? 1 : getFont().getHeight();
        }
        else {
            // One unit step is one row, but never more than the visible height.
            return Math.min (getFixedCellHeight (), getVisibleRect().height);
        }
    }
	
    /**
     * Return visibleRect.height for orientation 1, otherwise visibleRect.width.
     * 
     * @param visibleRect
     *            - the view area visible within the viewport
     * @param orientation
     *            - the scroll orientation
     */
    public int getScrollableBlockIncrement(Rectangle visibleRect,  int orientation) {
        // A block step is a whole visible page in the given direction.
        return orientation == 1 ? visibleRect.height
             : visibleRect.width;
    }
	
    /**
     * Indicates whether the given width is enough for the preferred width of
     * this PList.
     * 
     * @param width
     *            the width of the container
     * 
     * @return true if the width is not smaller than the preferred width
     */
    public boolean getScrollableFitsWidth(int width) {
        Dimension preferredSize = getPreferredSize();
        try{
            // The comparison is evaluated before the finally block recycles the dimension, so the
            // returned value is unaffected.
            return width >= preferredSize.width;            
        }finally{
            Dimension.recycle(preferredSize);
        }
        
    }
	
	/**
         * Indicates whether the given height is enough for the preferred height
         * of this PList.
         *
         * @param heigth the height of the container
         * @return true if the height is not smaller than the preferred height
         */
    public boolean getScrollableFitsHeight(int heigth) {
        Dimension preferredSize = getPreferredSize();
        try{
            return heigth >= preferredSize.height;            
        }finally{
            Dimension.recycle(preferredSize);
        }
    }

	/**
	 * set the background image. Also the cell renderer in this list
	 * is set as opaque if the background image is not specified
     *
     * @param backgroundImage the background image to add
	 */
	public void setBackgroundImage(final Image backgroundImage) {
		super.setBackgroundImage(backgroundImage);
		if (getCellRenderer() instanceof PComponent) {
			((PComponent)getCellRenderer()).setOpaque(backgroundImage == null);
		}
		repaint();
	}
	
	 
	  //
	// registered notification method
	//
  /**
   * Fires ListSelectionEvent to all objects registered as ListSelectionListeners
   * for this PList.
   */

  protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting)
  {
    Object[] listeners = listenerList.getListenerList ();
    // A single event object is created and handed to every listener.
    ListSelectionEvent  evt = new ListSelectionEvent(this, firstIndex,
      lastIndex, isAdjusting);
    // The listener list holds pairs of class and listener, so the loop steps by 2 from the last
    // pair and reads the listener at i + 1. Only entries registered under the
    // ListSelectionListener class are notified.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (    listeners[i] == null
           || listeners[i] != (listSelectionListenerClass != null ? listSelectionListenerClass : (listSelectionListenerClass = classForName("com.zalnoren.mgui.event.ListSelectionListener"))))
      {
        continue;
      }
      // A throwing listener does not stop delivery to the remaining listeners. The error is only
      // logged when Env.DEBUG is set.
      try {
        ((ListSelectionListener)listeners[i + 1]).valueChanged (evt);
      } catch (Throwable th) {
        if (Env.DEBUG) {
			PGUIUtilities.log (1, "", th);
		}
      }
    }
  }


  /**
   * Subscription for the selection change notification and passing the firing
   * logic to fireSelectionValueChanged
   * @param evt ListSelectionEvent
   */
  public void valueChanged(ListSelectionEvent evt)
  {
    // Events from the selection model are re-fired with this list as the source. The index range
    // and adjusting flag are carried over.
    fireSelectionValueChanged(evt.getFirstIndex (), evt.getLastIndex (),
       evt.getValueIsAdjusting ());
  }

  //
  // cell editing
  //
  /**
    * Instructs the cell editor to abandon the current editing operation, without
    * saving the currently edited data value
    */
     public void cancelEditing ()
     {
       ListUI ui = (ListUI)getUI ();
       if (ui != null)
         ui.cancelEditing ();
     }

     public void editCell() {
           // Editing without an index targets the lead selection index.
           editCell(getLeadSelectionIndex());
     }

     public void editCell(int row) {
           ListUI ui = (ListUI)getUI ();
       if (ui != null)
          ui.editCell (row);
     }

     /**
      * Stops editing and saves the currently edited value. If accepting
      * the edited value fails, then the cell remains in edit mode
      */

     public void stopEditing ()
     {
       ListUI ui = (ListUI)getUI ();
       if (ui != null)
         ui.stopEditing ();
     }

     /**
      * Indicates whether the cell is currently being edited
      *
      * @return boolean - true if the cell is in edit state, false otherwise
      */

     public boolean isEditing ()
     {
       ListUI ui = (ListUI)getUI ();
       return ui != null ? ui.isEditing () : false;
     }

     /**
      * Returns whether the specified cell is editable. The current implementation
      * returns true if this list is editable, else false
      *
      * @param r int - row index to check
      * @return boolean - true if list's cell is editable, false otherwise
      */
     public boolean isCellEditable(int r) {
       // The row is not consulted; every row follows the list-wide editable flag.
       return isEditable();
     }

     /**
      * Get the cell editor used to edit the list cells.
      *
      * @return the cell editor of this list, or null if none is set
      */

     public CellEditor getCellEditor ()
     {
       return cellEditor;
     }

     /**
      * Set the cell editor used when the user wants to edit the PList.
      *
      * @param newEditor the CellEditor used while editing the current item
      */

     public void setCellEditor (CellEditor newEditor)
     {
       // The same non-null editor is ignored. Setting null while already null still fires a
       // change.
       if (cellEditor == newEditor && cellEditor != null) {
         return;
       }

       CellEditor old = cellEditor;
       cellEditor = newEditor;

       firePropertyChange(CELL_EDITOR_CHANGED, old, cellEditor);
     }

     /**
      * Returns the <code>editable</code> property
      *
      * @return true if the list is editable and false in the opposite case
      */

     public boolean isEditable ()
     {
       return editable;
     }

     /**
      * Set the editable property. Positive value of this property indicates that
      * the list can be edited, else the list is read only.
      *
      * @param newIsEditable new boolean value for the property
      */

     public void setEditable (boolean newIsEditable)
     {
       if (editable == newIsEditable)
       {
         return;
       }

       editable = newIsEditable;
       // The early return guarantees the value changed, so the old value is the negation of the
       // new one.
       boolean old = !editable;
       firePropertyChange (EDITABLE_CHANGED, old, editable);
     }

     /**
      * Returns the number of elements in the model.
      *
      * @return int - the number of elements in the model, or -1 if model is
      * not initialized
      */
     public int getRowCount() {
       // -1 is returned only when no model is set.
       return dataModel != null ? dataModel.size() : -1;
     }

     /**
      * Get the index of the cell currently being edited
      *
      * @return int - index of the cell currently being edited, -1 if there is no
      * UI
      */

     public int getEditingRow ()
     {
       ListUI ui = (ListUI)getUI ();
       return ui != null ? ui.getEditingRow () : -1;
     }

   /**
    * Messaged when the editing has been stopped. The notification is passed
    * to the list UI.
    *
    * @see CellEditor
    * @see #setCellEditor
    *
    * @param event ChangeEvent the event telling that the editing has been stopped
    */
   public void editingStopped(ChangeEvent event)
   {
     ListUI listUI = (ListUI)getUI ();
     if (listUI == null) return;
     listUI.editingHasStopped (event);
   }

   /**
    * Messaged when editing has been canceled. The notification is passed to
    * the list UI.
    *
    * @param        event ChangeEvent the event telling that the editing has been canceled
    */
   public void editingCanceled(ChangeEvent event)
   {
    ListUI listUI = (ListUI)getUI ();
     if (listUI == null) return;
     listUI.editingHasCanceled (event);
   }


   /**
    * Scrolls the list to make the row at the index location visible. The
    * index is clamped to the range of the model.
    *
    * @param index row index to scroll to
    */

   public void scrollRowToVisible (int index)
   {
     // An empty model has no row to show, so nothing scrolls. Other indices are clamped into the
     // range 0 to size - 1.
     int size = dataModel.size();
     if (size < 1) {
       return;
     }

     if (index < 0) {
       index = 0;
     }

     if (index >= size) {
       index = size - 1;
     }

     Rectangle rect = getCellBounds (index, index);
     scrollRectToVisible (rect);
     // The cell bounds are recycled once scrolling has used them.
     Recycler.recycle(rect);
   }


  /**
   * Checks whether mouse tracking is enabled
   *
   * @return boolean - true if the mouse tracking is enabled, false otherwise
   */
  public boolean getMouseTracking() {
    return mouseTracking;
  }

  /**
   * Enables or disables the mouse tracking in the list
   *
   * @param mouseTracking boolean - true if the mouse tracking should be enable,
   * false otherwise
   */

  public void setMouseTracking(boolean mouseTracking) {
    if (this.mouseTracking == mouseTracking) {
      return;
    }

    // Mouse tracking changes fire no property event.
    this.mouseTracking = mouseTracking;
  }



  /**
   * Adds a new action listener to the list
   *
   * @param listener the listener to add
   */
  public void addActionListener(ActionListener listener) {
    listenerList.add(actionListenerClass != null ? actionListenerClass : (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")), listener);
  }

    /**
     * Removes an action listener from the list
     *
     * @param listener the listener to be removed
     */
    public void removeActionListener(ActionListener listener) {
        listenerList.remove(actionListenerClass != null ? actionListenerClass : (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener")), listener);
    }

  /**
   * Notify all listeners that have registered interest for notification of
   * action.
   *
   * @param evt - the action event to fire
   */


  public void fireActionPerformed(ActionEvent evt) {
    Object[] listeners = listenerList.getListenerList();
    for (int i = listeners.length - 2; i >= 0; i -= 2) {
      if ((listeners[i] != null) && (listeners[i] == (actionListenerClass != null ? actionListenerClass : (actionListenerClass = classForName("com.zalnoren.mgui.event.ActionListener"))))) {
        // As with selection events, a failure in one action listener is swallowed so the others
        // still run. It is logged only in debug mode.
        try {
          ((ActionListener) listeners[i + 1]).actionPerformed(evt);
        } catch (Throwable th) {
			if (Env.DEBUG) {
				PGUIUtilities.log (1, "", th);
			}
		}
      }
    }
  }

    /**
     * Returns a copy of the preferred scrollable viewport size
     * @return the copy of the preferred scrollable viewport size, or null if
     * none is set
     */
    public Dimension getPreferredScrollableViewportSize () {
        return preferredScrollableViewportSize == null ? null : Dimension.getDimension(
            preferredScrollableViewportSize.width, preferredScrollableViewportSize.height);
    }


    /**
     * Sets the preferred scrollable viewport size. The given dimension is
     * copied; null clears the property.
     *
     * @param preferredScrollableViewportSize copied into
     * preferredScrollableViewportSize
     */
    public void setPreferredScrollableViewportSize(Dimension preferredScrollableViewportSize) {
        Dimension old = this.preferredScrollableViewportSize;

        // The given dimension is copied, so the caller keeps its own instance. Passing null clears
        // the property.
        this.preferredScrollableViewportSize = preferredScrollableViewportSize == null ? null :
            PGUIUtilities.getDimension(preferredScrollableViewportSize.width, preferredScrollableViewportSize.height);
      
        firePropertyChange(PREFERRED_SCROLLABLE_VIEWPORT_SIZE, old, preferredScrollableViewportSize);

        if(old != null) {
            Recycler.recycle(old);
        }
    }


	/**
	 * Sets the preferred size, which is also used as the preferred scrollable
	 * viewport size.
	 */
	public void setPreferredSize(Dimension preferredSize) {
		super.setPreferredSize(preferredSize);
		// Any preferred size also becomes the preferred scrollable viewport size.
		// getScrollableSize then returns it directly.
		setPreferredScrollableViewportSize(preferredSize);
	}

    /**
     * Returns true when the the selection will cycle if Down or Up array keys
     * are pressed with the last positioned or first item selected.
     *
     * @return true if the selection will cycle
     */
    public boolean getSelectionCycled() {
        return selectionCycled;
    }

    /**
     * Sets if the selection of the list should cycle when Down or Up arrow keys
     * are pressed with last or first selected item.
     *
     * @param flag if the selection will cycle from last to first item if Down
     *               key is pressed and vice versa
     */
    public void setSelectionCycled(boolean flag) {
        if (selectionCycled == flag) {
            return;
        }

        // The cycling flag is stored without firing an event.
        selectionCycled = flag;
    }


  /**
   * Return the current fireMask
   *
   * @return int - current fireMask
   */
  public int getFireFlags() {
    return fireMask;
  }

  /**
   * Set the current fireMask
   *
   * @param flag new fireMask
   */

  public void setFireFlags(int flag) {
    // The FIRE_ flags are distinct bits (1, 2, 4) and may be OR-ed together. The mask is stored as
    // given without checking.
    fireMask = flag;
  }


  /**
    * Returns the maintainSelection flag.
    * @return true if the current selection should be remembered when the list
    * model changes
    */
 	public boolean getMaintainSelection() {
		  return maintainSelection;
  }

  /**
    * set maintainSelection flag.
    * Turn this on if the currently selected models should be remembered when
    * the list model changes. (should only be true for a very small number of models)
    * @param maintain  Maintain selection on.
    */
 	public void setMaintainSelection(boolean maintain) {
		if (maintainSelection != maintain) {
			boolean old = maintainSelection;
			maintainSelection = maintain;
			firePropertyChange(MAINTAIN_SELECTION, old, maintain);
		}
	}
	
    /**
     * Clears up all allocated resources. Overridden to clean up the renderer,
     * the model and the cached values.
     *
     * @see PComponent#dispose()
     */
    public void dispose() {
    	if (cellRenderer != null) {
    		cellRenderer.dispose();
    	}

    	if (dataModel != null) {
    		// The model is emptied, not just detached. Any other component sharing this model
    		// loses its elements too.
    		dataModel.removeAllElements();
    	}

    	if (preferredScrollableViewportSize != null) {
    		Recycler.recycle(preferredScrollableViewportSize);
    	}

    	// Colors marked as look-and-feel dependent are left alone; only the others go back to the
    	// Recycler.
    	if (selectionForeground != null && !selectionForeground.isLFDependent()) {
    	    Recycler.recycle(selectionForeground);
    	}

    	if (selectionBackground != null && !selectionBackground.isLFDependent()) {
            Recycler.recycle(selectionBackground);
    	}

    	if (defaultIcon != null && !defaultIcon.isLFDependent()) {
    		defaultIcon.dispose();
    	}
    	defaultIcon = null;
        super.dispose();
    }

    /**
     * Returns a string representation of this list and its item count
     * @return a string representation of this list
     */
    public String toString() {
        // The item count is -1 when no model is set.
        StringBuffer buffer = new StringBuffer(getClass().getName());
        buffer.append("[Item count: ").append(getRowCount()).append("]");
        return buffer.toString();
    }


  //
  // internal list actions
  //
    public static class ListAction extends ActionImpl {
        String action;

        PList list;

        public ListAction(PList l, String act) {
            action = act;
            list = l;
        }

        public void actionPerformed(ActionEvent event) {
            // The event carries the lowest selected index as its id, together with the command
            // string of this action.
            int index = list.getSelectedIndex();
            list.fireActionPerformed(new ActionEvent(list, index, action, list.getActionID(), 0));
        }

        public boolean isEnabled() {
            // Every command other than ENTER is always enabled. ENTER is enabled only while some
            // row is selected.
            return (ESCAPE.equals(action))
             || !(ENTER.equals(action)) || (list.getSelectedIndex() != -1);
        }
    }

      // package class helpers
      static Class classForName(String className) {
          // A missing class is rethrown as NoClassDefFoundError. That is an unchecked error, so
          // callers need no throws clause.
          try {
              return Class.forName(className);
          } catch (ClassNotFoundException cnfe) {
              throw new NoClassDefFoundError(cnfe.getMessage());
          }
      }
}
