/*
 * Drives a list component's look and behaviour: it paints the visible rows through a renderer
 * pane, sizes the list from a fixed row height and the widest measured cell, and turns mouse,
 * keyboard, focus, model and property events into selection changes, repaints and inline cell
 * editing. installUI sets defaults, then listeners, then key bindings, and uninstallUI removes
 * them in the reverse order. The data and selection models are cached in fields and swapped when
 * the list reports a "model" or "selectionModel" property change. The width cache (cellWidths,
 * longestRow, longestIndex) is kept in step with model inserts, removals and changes. Row geometry
 * treats every row as fixedCellHeight tall, starting below the top inset.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.CellEditor;
import com.zalnoren.mgui.CellEditorImpl;
import com.zalnoren.mgui.CellRendererPane;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.CellEditorListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.ListDataEvent;
import com.zalnoren.mgui.event.ListDataListener;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseInputListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListCellRenderer;
import com.zalnoren.mgui.list.ListCellRendererImpl;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.ListSelectionModel;
import com.zalnoren.mgui.list.PList;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.ListUI;

/**
 * One instance serves one list: it is both the UI delegate and the listener for that list's focus,
 * mouse, property, selection, data and cell editor events, so all per-list state lives in its
 * fields.
 */
public class ListUIImpl extends ComponentUIImpl implements ListUI,
		FocusListener, PropertyChangeListener, ListSelectionListener,
		ListDataListener, MouseInputListener, CellEditorListener {
    /** The instance of the <tt>PList</tt> component. */
    protected PList list = null;
    /** The renderer pane used to paint the cells of the list. */
    protected CellRendererPane rendererPane;
    /** Determines whether the cell widths need to be recalculated. */
    protected boolean isCellWidthsInvalid = true;
    /**
     * Set to <tt>true</tt> if a renderer is editing.
     */
    protected boolean editing = false;
    /**
     * Editor component added as a child of the list while a row is edited, placed over that row's
     * bounds; null when no edit is active.
     */
    protected PComponent editingComponent = null;
    /**
     * The row that is being edited.
     */
    protected int editingRow = -1;
    /** The maximal width of the displayed row. */
    protected int longestRow = 0;
    /** The index of the row with the maximal possible width. */
    protected int longestIndex = -1;
    /** The index of the row on which mouse pointer entered last time. */
    protected int enteredRow = -1;
    /**
     * Model the data listener is registered on; kept so the listener can be removed from the same
     * object later, even after the list has switched models.
     */
    private ListModel dataModel;
    /**
     * Selection model the selection listener is registered on; replaced together with its listener
     * on a "selectionModel" property change.
     */
    private ListSelectionModel selectionModel;
    /** An array of cell widths. */
    protected int[] cellWidths;
    /** The fixed width of the cells. */
    protected int fixedCellWidth;
    /** The fixed height of the cells. */
    protected int fixedCellHeight;
    /** renderer copy for this specific list instance */
    ListCellRenderer uiCellRenderer;

    /**
     * The list must be set before installDefaults, which works on the list rather than the
     * argument. Defaults must come before listeners, because installListeners measures every row
     * and that measurement needs the renderer and fixedCellWidth that installDefaults sets.
     */
    public void installUI(PComponent c) {
		rendererPane = new CellRendererPane();
		list = (PList) c;
		list.add(rendererPane);
		installDefaults(c);
		installListeners(c);
		installKeyboardActions(c);
	}

    /**
     * The static method creating an instance of the <code>ListUIImpl</code>
     * class.
     */
    public static ComponentUI createUI(PComponent c) {
		// The argument is ignored, and every call builds a new delegate, because the delegate
		// keeps per-list state such as cached widths and editing status.
		return new ListUIImpl();
	}

    /**
     * Runs in the reverse order of installUI. The three uninstall steps read the list field, so
     * they must come before the field is cleared below.
     */
    public void uninstallUI(PComponent c) {
		uninstallKeyboardActions(c);
		uninstallListeners(c);
		uninstallDefaults(c);
		cellWidths = null;
		if (list != null) {
			list.remove(rendererPane);
			list = null;
		}
		if (rendererPane != null) {
			rendererPane.dispose();
			rendererPane = null;
		}
	}

    protected void installDefaults(PComponent c) {
		// Reset the layout manager
		list.setLayout(null);
		// Set the default border, font, colors and etc
		list.setBorder(null);
		// Font and colors come from the look-and-feel "Defaults" group and replace whatever the
		// list had before.
		list.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
		list.setForeground(LookAndFeel
				.getLFColor("Defaults", "Foreground"));
		list.setBackground(LookAndFeel
				.getLFColor("Defaults", "Background"));

		// A renderer is created only when the list has none, and it is remembered in
		// uiCellRenderer so that uninstallDefaults can remove it while leaving any renderer the
		// application supplied.
		if (list.getCellRenderer() == null) {
			uiCellRenderer = new ListCellRendererImpl();
			list.setCellRenderer(uiCellRenderer);
		}

		list.setSelectionForeground(LookAndFeel.getLFColor("Defaults",
				"Selection foreground"));
		list.setSelectionBackground(LookAndFeel.getLFColor("Defaults",
				"Selection background"));
		// Set up the default cell editor
		if (list.getCellEditor() == null) {
			list.setCellEditor(new CellEditorImpl());
		}

		// Obtain the fixed sizes of the cells
		fixedCellHeight = list.getFixedCellHeight();
		// Cached copies of the fixed sizes. A fixedCellWidth of -1 tells updateCellWidths to
		// measure each cell through the renderer. Any other value is used as the width of every
		// row.
		fixedCellWidth = list.getFixedCellWidth();
	}

    /**
     * Only the renderer installed by installDefaults is removed. The cell editor, font and colors
     * stay on the list.
     */
    protected void uninstallDefaults(PComponent c) {
		if (list.getCellRenderer() == uiCellRenderer) {
			list.setCellRenderer(null);
			uiCellRenderer = null;
		}
	}

    /**
     * Listeners go onto the models the list holds right now. Later model swaps are handled in
     * propertyChange.
     */
    protected void installListeners(PComponent c) {
		list.addFocusListener(this);
		list.addMouseListener(this);
		list.addMouseMotionListener(this);
		list.addPropertyChangeListener(this);
		dataModel = list.getModel();
		if (dataModel != null) {
			dataModel.addListDataListener(this);
		}
		selectionModel = list.getSelectionModel();
		if (selectionModel != null) {
			selectionModel.addListSelectionListener(this);
		}
		// isCellWidthsInvalid starts out true, so this call measures every row and sets longestRow
		// before the first preferred-size query. For a list of 4 rows the range is 0..3.
		updateCellWidths(0, dataModel.size() - 1);
	}

    /**
     * Clears the cached models and widths so that a later installListeners starts from the list's
     * current models with a fresh measurement.
     */
    protected void uninstallListeners(PComponent c) {
		list.removeFocusListener(this);
		list.removeMouseListener(this);
		list.removeMouseMotionListener(this);
		list.removePropertyChangeListener(this);
		if (dataModel != null) {
			dataModel.removeListDataListener(this);
		}
		if (selectionModel != null) {
			selectionModel.removeListSelectionListener(this);
		}
		dataModel = null;
		selectionModel = null;
		cellWidths = null;
		fixedCellHeight = -1;
	}

    /**
     * Each binding gets its own ListAllActions object holding the action code and the modifier
     * mask. The same code is bound to several modifier combinations so the handler knows whether
     * shift or ctrl was held.
     */
    protected void installKeyboardActions(PComponent c) {
		// Add key bindings (key codes as in AWT; modifier 1 is shift, 2 is ctrl)
	    list.registerKeyboardAction(new ListAllActions(KeyEvent.CTRL_MASK, SELECT_ALL),
	    		KeyStroke.getKeyStroke(65, KeyEvent.CTRL_MASK),
	    		PComponent.WHEN_FOCUSED);
	    
	    list.registerKeyboardAction(new ListAllActions(KeyEvent.CTRL_MASK,
				CLEAR_SELECTION),
				KeyStroke.getKeyStroke(90, KeyEvent.CTRL_MASK),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, UP_LEAD),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				UP_LEAD),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.CTRL_MASK,
				UP_LEAD),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.CTRL_MASK),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, DOWN_LEAD),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				DOWN_LEAD),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN,
						KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.CTRL_MASK,
				DOWN_LEAD),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN,
						KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, PAGE_DOWN),
				KeyStroke.getKeyStroke(34, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				PAGE_DOWN),
				KeyStroke.getKeyStroke(34,
						KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, PAGE_UP),
				KeyStroke.getKeyStroke(33, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				PAGE_UP),
				KeyStroke.getKeyStroke(33,
						KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0,HOME),
				KeyStroke.getKeyStroke(36, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				HOME),
				KeyStroke.getKeyStroke(36, KeyEvent.SHIFT_MASK),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, END),
				KeyStroke.getKeyStroke(35, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				END),
				KeyStroke.getKeyStroke(35, KeyEvent.SHIFT_MASK),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, SELECT),
				KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, 0),
				PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.SHIFT_MASK,
				SELECT), KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE,
				KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(KeyEvent.CTRL_MASK,
				SELECT), KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE,
				KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);

		list.registerKeyboardAction(new ListAllActions(0, EDIT),
				KeyStroke.getKeyStroke(113, 0),
				PComponent.WHEN_FOCUSED);
	}

    /**
     * Each keystroke here has to match one registered in installKeyboardActions. A binding added
     * there needs a matching removal here, or it stays on the list after uninstall.
     */
    protected void uninstallKeyboardActions( PComponent c ) {
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 65, KeyEvent.CTRL_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 90, KeyEvent.CTRL_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK ));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_UP, KeyEvent.CTRL_MASK ));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_DOWN, KeyEvent.CTRL_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 34, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 34, KeyEvent.SHIFT_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 33, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 33, KeyEvent.SHIFT_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 36, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 36, KeyEvent.SHIFT_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 35, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 35, KeyEvent.SHIFT_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, 0));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( KeyEvent.M_VK_SPACE, KeyEvent.CTRL_MASK));
	    list.unregisterKeyboardAction(KeyStroke.getKeyStroke( 113, 0));
	}

    /**
     * The method that paints the component according to the installed model.
     */
    public void paint(Graphics g, PComponent c) {
		// An empty list draws nothing but a dashed focus rectangle, as wide as the list and one
		// row tall, and only while it has focus.
		int size = dataModel.size();
		if (size == 0) {
			// Paint the focus border of an empty list
			if (list.hasFocus()) {
				int width = list.getSize().width;
				int firstCellHeight = getRowHeight(0);
				if (list.getCellRenderer() != null && firstCellHeight >= 0) {
					g.setColor(list.getForeground());
					PGUIUtilities.drawDashedRect(g, 0, 0, width,
							firstCellHeight);
				}
			}
			return;
		}
		// Widths are measured lazily here after something such as a font change has marked them
		// invalid.
		if (isCellWidthsInvalid) {
			updateCellWidths(0, size - 1);
		}
		ListCellRenderer renderer = list.getCellRenderer();
		if (renderer == null) {
			return;
		}
		Rectangle clip = g.getClipBounds();
		// Only the rows that meet the clip are painted. Example: top inset 2, row height 20, clip
		// y 45 and height 30 gives rows (45-2)/20 = 2 through (74-2)/20 = 3.
		int startIdx = getRowForY(clip.y);
		int endIdx = getRowForY(clip.y + clip.height - 1);
		Rectangle.recycle(clip);
		// getRowForY returns -1 above the first row or below the last one, so a missing start is
		// clamped to the first row and a missing end to the last row.
		if (startIdx == -1) {
			startIdx = 0;
		}
		if (endIdx == -1) {
			endIdx = dataModel.size() - 1;
		}
		// A single rectangle is reused for all painted rows. Its y moves down by one row height
		// per step, and it is recycled once the loop ends.
		Rectangle rcSubjectArg = getCellBounds(startIdx, startIdx);
		if (rcSubjectArg == null) {
			return;
		}
		int leadIndex = selectionModel.getLeadSelectionIndex();
		// The lead row is drawn with focus only when the list holds real, non-temporary focus.
		boolean focus = (list.hasFocus() && !list.hasTemporaryFocus());
		int editingRow = getEditingRow();
		for (int i = startIdx; i <= endIdx; i++) {
			rcSubjectArg.height = getRowHeight(i);
			// The row being edited is skipped because the editor component sits over it as a child
			// of the list.
			if (i != editingRow) {
				rendererPane.render(g, renderer
						.getListCellRendererComponent(
								list, dataModel.elementAt(i), i,
								selectionModel.isSelectedIndex(i), focus
										&& (i == leadIndex)), list,
						rcSubjectArg.x, rcSubjectArg.y, rcSubjectArg.width,
						rcSubjectArg.height, true);
			}
			rcSubjectArg.y += rcSubjectArg.height;
		}
		Rectangle.recycle(rcSubjectArg);
	}

    /**
     * Preferred size is the widest cell plus the horizontal insets, by the row count times the
     * fixed height plus the vertical insets. Example: 10 rows of height 16, insets of 1 on every
     * side, longestRow 80 gives 82 x 162. An empty list reports 0 x 0.
     */
    public Dimension getPreferredSize(PComponent c) {
		int size = dataModel.size();
		if (size == 0) {
			return Dimension.getDimension(0, 0);
		}
		Insets i = list.getInsets();
		int width = i.left + i.right + longestRow;
		int height = i.top + i.bottom;
		Recycler.recycle(i);
		return Dimension
				.getDimension(width, height + size * fixedCellHeight);
	}

    /**
     * Minimum and maximum sizes are the same as the preferred size, so the list asks for exactly
     * its content size.
     */
    public Dimension getMinimumSize(PComponent c) {
		return getPreferredSize(c);
	}

    public Dimension getMaximumSize(PComponent c) {
		return getPreferredSize(c);
	}

    /**
     * Only the y coordinate decides the row, because each row spans the full width.
     */
    public int getRowForXY(PList list, Point p) {
		return getRowForY(p.y);
	}

    public Point getXYForRow(PList list, int row) {
		return Point.getPoint(0, getYForRow(row));
	}

    /**
     * Returns a pooled rectangle that callers recycle. The rows may come in either order and are
     * swapped. The height runs from the top of the first row to the bottom of the second. Example:
     * top inset 0, height 20, rows (3, 1) gives y 20 and height 60 + 20 - 20 = 60. The width is
     * longestRow when a fixed width is set, otherwise the list width, and in both cases the
     * horizontal insets are subtracted.
     */
    public Rectangle getCellBounds(int row1, int row2) {
		Insets i = list.getInsets();
		int temp;
		if (row1 > row2) {
			temp = row1;
			row1 = row2;
			row2 = temp;
		}
		int y = getYForRow(row1);

		boolean isFixedWidth = (fixedCellWidth != -1);
		Rectangle rcReturnArg = Rectangle.getRectangle(i.left, y, (isFixedWidth ? longestRow : list.getWidth())
				- (i.left + i.right), getYForRow(row2) + getRowHeight(row2) - y);
		Recycler.recycle(i);
		return rcReturnArg;
	}

    /**
     * This method returns the height of a the specified row.
     * 
     * @param row the row whose height is being determined.
     * @return the height of the row.
     */
    protected int getRowHeight(int row) {
		// Every row has the same height, so the geometry methods can find a row by division
		// instead of adding up heights.
		return fixedCellHeight;
	}

    /**
     * Returns -1 for an empty list, for a point above the top inset, for a zero row height, and
     * for a point below the last row. Example: top inset 2, height 20, 5 rows: y 101 gives 99/20 =
     * 4, while y 105 gives 103/20 = 5, which is past row 4 and so gives -1.
     */
    protected int getRowForY(int y) {
		int size = dataModel.size();
		if (size == 0) {
			return -1;
		}
		Insets insets = list.getInsets();
		int miny = insets.top;
		Recycler.recycle(insets);
		int maxy = 0;
		if (y < miny) {
			return -1;
		}
		if (fixedCellHeight == 0) {
			return -1;
		}
		maxy = (y - miny) / fixedCellHeight;
		return ((maxy > size - 1) ? -1 : maxy);
	}

    /**
     * A row outside 0..size-1, including -1, maps to the top inset, which is the y of the first
     * row.
     */
    protected int getYForRow(int row) {
		Insets insets = list.getInsets();
		int miny = insets.top;
		Recycler.recycle(insets);
		int size = dataModel.size();
		if (row >= 0 && row < size) {
			return miny + fixedCellHeight * row;
		}
		return miny;
	}

    /**
     * This method updates the cell widths of the installed model.
     * 
     * @param start the lower boundary of the models listener range.
     * @param end the upper boundary of the models listener range.
     */
    public void updateCellWidths(int start, int end) {
		if (!isCellWidthsInvalid) {
			// Working with the previous cell widths buffer.
			return;
		}
		isCellWidthsInvalid = false;
		// With a fixed width nothing is measured, and the fixed width itself becomes the longest
		// row.
		if (fixedCellWidth != -1) {
			longestRow = fixedCellWidth;
			longestIndex = -1;
			return;
		}
		int size = dataModel.size();
		if (size == 0) {
			return;
		}
		// When the row count has changed, the old widths are carried over. Rows below start keep
		// their slots. If the list grew, the old rows from start onward shift up by the inserted
		// count (lag). Example: 5 old widths, rows 2..3 inserted, new size 7: old slots 2..4 move
		// to 4..6, and slots 2..3 are filled by the loop below.
		if (cellWidths == null || cellWidths.length != size) {
			if (cellWidths != null) {
				int[] temp = cellWidths;
				int length = temp.length;
				cellWidths = new int[size];
				for (int it = 0; it < start; it++) {
					cellWidths[it] = temp[it];
				}
				if (length < size) {
					int lag = end - start + 1;
					for (int it = start; it < length; it++) {
						cellWidths[it + lag] = temp[it];
					}
				}
			} else {
				cellWidths = new int[size];
			}
		}
		int leadIndex = selectionModel.getLeadSelectionIndex();
		boolean focus = list.hasFocus();
		boolean wasLongest = (longestIndex >= start && longestIndex <= end);
		boolean doFind = false;
		// The extra bound on the array length keeps an end index past the new size from
		// overflowing the array.
		for (int it = start; it <= end && it < cellWidths.length; it++) {
			Dimension dmSubjectArg;
			dmSubjectArg = list.getCellRenderer()
					.getListCellRendererComponent(
							list, dataModel.elementAt(it), it,
							selectionModel.isSelectedIndex(it),
							focus && (it == leadIndex))
					.getPreferredSize();
			cellWidths[it] = dmSubjectArg.width;
			Dimension.recycle(dmSubjectArg);
			if (longestRow < cellWidths[it]) {
				longestRow = cellWidths[it];
				longestIndex = it;
				doFind = true;
			}
		}
		// When the longest row lay in the measured range and nothing beat the old maximum, that
		// row may have shrunk, so the maximum is rebuilt from every cached width.
		if (wasLongest && !doFind) {
			// The previous longest row was in the updated range and no
			// wider row was found there, so search all cell widths again.
			longestRow = 0;
			longestIndex = -1;
			for (int it = 0; it < cellWidths.length; it++) {
				if (longestRow < cellWidths[it]) {
					longestRow = cellWidths[it];
					longestIndex = it;
				}
			}
		}
	}

    public void mouseClicked(MouseEvent me) {
		if (!list.isEnabled()) {
			return;
		}
		if ((list.getFireFlags() & PList.FIRE_PRESSED) != 0) {
		}
	}

    public void mouseEntered(MouseEvent me) {}

    public void mouseExited(MouseEvent me) {}

    /**
     * With mouse tracking on, hovering selects the row under the pointer as a plain selection,
     * with ctrl and shift off, and scrolls it into view. Nothing happens while a cell is being
     * edited.
     */
    public void mouseMoved(MouseEvent me) {
		if (!list.isEnabled() || !list.getMouseTracking() || isEditing()) {
			return;
		}
		int row = getRowForY(me.getY());
		if (row != -1) {
			Rectangle bounds = getCellBounds(row, row);
			selectionModel.updateListSelection(row, true, false, false);
			list.scrollRectToVisible(bounds);
			Recycler.recycle(bounds);
		}
		enteredRow = row;
	}

    public void mousePressed(MouseEvent me) {
		if (!list.isEnabled()) {
			return;
		}
		// The selection stays in the adjusting state from press until mouseReleased clears it.
		// mouseDragged relies on this flag to skip repeats.
		selectionModel.setValueIsAdjusting(true);
		int row = getRowForY(me.getY());

		CellEditor editor = list.getCellEditor();
	    // On an editable list whose editor accepts this press, the row is selected and editing
	    // starts, and the focus and selection handling below is skipped. editCell ignores a row of
	    // -1.
	    if (list.isEditable() && editor != null && editor.isCellEditable(me)) {
	    	if (!list.isSelectedIndex(row)) {
                list.setSelectionInterval( row , row );
		    }
		    editCell(row);
		    return;
		}

		if (!list.hasFocus()) {
			list.requestFocus();
		}
		boolean changed = false;
		if (row != -1) {
			if (me.isControlDown()
					&& selectionModel.getSelectionMode() == 2) {
				selectionModel.setAnchorSelectionIndex(row);
			}
			int[] pastSelIndices = selectionModel.getSelectedIndices();
			// When the list must keep a selection, a ctrl-press on the only selected row returns
			// early instead of clearing that row.
			if (pastSelIndices.length == 1 && pastSelIndices[0] == row
					&& me.isControlDown() && list.getMaintainSelection()) {
				return;
			}
			// A plain press changes the selection only on a row other than the current selected
			// index. A ctrl-press on that same row still toggles it.
			if (list.getSelectedIndex() != row) {
				changed = true;
				selectionModel.updateListSelection(row, true, me
						.isControlDown(), me.isShiftDown());
				list.scrollRowToVisible(row);
			} else if (me.isControlDown()) {
				changed = true;
				selectionModel.updateListSelection(row, true, true, me
						.isShiftDown());
				list.scrollRowToVisible(row);
			}
		}
		enteredRow = row;
		// An action event fires only when a row was hit, a modifier was present, the selection did
		// not change, and FIRE_PRESSED is set, which in practice means a modified press on the row
		// already selected.
		if ((me.getModifiers() != 0) && (row != -1) && !changed
				&& ((list.getFireFlags() & PList.FIRE_PRESSED) != 0)) {
			list.fireActionPerformed(new ActionEvent(list, row,
					"PList.Enter", list.getActionID(), 0));
		}
	}

    public void mouseDragged(MouseEvent me) {
		if (!list.isEnabled()) {
			return;
		}
		cancelEditing();
		int y = me.getY();
		int height = list.getHeight();
		// y is clamped into 0..height-1 so that dragging above or below the list selects the edge
		// row it passes. Example: height 200, y 250 gives y 199.
		int row = getRowForY((y >= height) ? height - 1 : ((y < 0) ? 0 : y));
		// Repeated events on the same row do nothing while the selection is still adjusting.
		// Passing control || shift as the extend flag makes a ctrl-drag extend the range as well.
		if ((row != -1)
				&& (enteredRow != row || !selectionModel
						.getValueIsAdjusting())) {
			selectionModel.setValueIsAdjusting(true);
			Rectangle cellBounds = getCellBounds(row, row);
			boolean control = me.isControlDown();
			boolean shift = me.isShiftDown();
			selectionModel.updateListSelection(row, true, control,
					control || shift);
			list.scrollRectToVisible(cellBounds);
			Recycler.recycle(cellBounds);
		}
		enteredRow = row;
	}

    public void mouseReleased(MouseEvent me) {
		int row = getRowForY(me.getY());
		// Adjusting ends on every release, even one outside any row or on a disabled list, so the
		// press-to-release cycle always closes.
		selectionModel.setValueIsAdjusting(false);
		enteredRow = row;
		if (row == -1 || !list.isEnabled()) {
			return;
		}
		// With mouse tracking on, a release inside the list's width fires the action. Without
		// tracking, it fires only when FIRE_RELEASED is set.
		if (list.getMouseTracking()) {
			int mex = me.getX();
			if (mex < 0 || mex >= list.getWidth()) {
				return;
			}
			list.fireActionPerformed(new ActionEvent(list, row,
					"PList.Enter", list.getActionID(), 0));
		} else if ((list.getFireFlags() & PList.FIRE_RELEASED) != 0) {
			list.fireActionPerformed(new ActionEvent(list, row,
					"PList.Enter", list.getActionID(), 0));
		}
	}

    public void focusGained(FocusEvent fe) {
		// A list with a focus border is repainted in full. Otherwise only the lead row is
		// repainted. A lead of -1 maps through getCellBounds to the first row's area.
		if (list.getFocusBorder() != null) {
			list.repaint();
		} else {
			Rectangle rcLP = getCellBounds(selectionModel
					.getLeadSelectionIndex(), selectionModel
					.getLeadSelectionIndex());
			list.repaint(rcLP);
			Rectangle.recycle(rcLP);
		}
	}

    public void focusLost(FocusEvent fe) {
		// Mirrors focusGained, so the focus border or the lead-row highlight is removed the same
		// way it was drawn.
		if (list.getFocusBorder() != null) {
			list.repaint();
		} else {
			Rectangle rcLP = getCellBounds(selectionModel
					.getLeadSelectionIndex(), selectionModel
					.getLeadSelectionIndex());
			list.repaint(rcLP);
			Rectangle.recycle(rcLP);
		}
	}

    public void valueChanged(ListSelectionEvent lsl) {
		// Repaints the full-width band from the top of the first changed row to the bottom of the
		// last one.
		int y = getYForRow(lsl.getFirstIndex());
		int height = getYForRow(lsl.getLastIndex())
				+ getRowHeight(lsl.getLastIndex()) - y;
		list.repaint(0, y, list.getWidth(), height);
	}

    /**
     * Clears the selection, anchor and lead as well as the cached widths, because after a full
     * reset the old indices no longer refer to the same items.
     */
    public void resetContents(ListDataEvent lsd) {
		cancelEditing();
		ListSelectionModel smListSel = list.getSelectionModel();
		smListSel.clearSelection();
		smListSel.setLeadSelectionIndex(-1);
		smListSel.setAnchorSelectionIndex(-1);
		cellWidths = null;
		longestRow = 0;
		longestIndex = -1;
		list.revalidate();
		list.repaint();
	}

    public void intervalAdded(ListDataEvent lsd) {
		cancelEditing();
		list.invalidate();
		int start = lsd.getIndex0();
		int end = lsd.getIndex1();
		// The indices are put in ascending order only when both are valid. A -1 is left as it is.
		if (start >= 0 && end >= 0 && start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		// Measurement is forced before the selection moves, so the width array is resized and
		// shifted while start and end still describe the inserted rows.
		isCellWidthsInvalid = true;
		updateCellWidths(start, end);
		if (selectionModel != null) {
			// Shifts selected indices at or after start up by the inserted count. Example: rows
			// 3..5 inserted gives a count of 3.
			selectionModel.insertIndexInterval(start, end - start + 1, true);
		}
		// Every row from the first inserted one down moves, so the area from that row to the
		// bottom of the list is repainted.
		int y = ((0 > getYForRow(start)) ? 0 : getYForRow(start));
		int height = list.getHeight() - y;
		list.revalidate();
		list.repaint(0, y, list.getWidth(), height);
	}

    public void intervalRemoved(ListDataEvent lsd) {
		cancelEditing();
		int start = lsd.getIndex0();
		int end = lsd.getIndex1();
		if (start >= 0 && end >= 0 && start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		// Rebuilds the width array without the removed rows and works out the longest row again
		// during the copy. Example: 6 widths, rows 1..2 removed, new size 4: slot 0 keeps old 0
		// and slots 1..3 take old 3..5, an offset of end - start + 1 = 2.
		if (cellWidths != null
				&& cellWidths.length != dataModel.size()
				&& fixedCellWidth == -1) {
			// Reinitialize cellWidths array
			int[] temp = cellWidths;
			longestRow = 0;
			longestIndex = -1;
			cellWidths = new int[dataModel.size()];
			for (int it = 0; it < start; it++) {
				cellWidths[it] = temp[it];
				if (longestRow < cellWidths[it]) {
					longestRow = cellWidths[it];
					longestIndex = it;
				}
			}
			for (int it = start; it < cellWidths.length; it++) {
				cellWidths[it] = temp[it + (end - start) + 1];
				if (longestRow < cellWidths[it]) {
					longestRow = cellWidths[it];
					longestIndex = it;
				}
			}
		}
		int size = dataModel.size();
		// After removal, the anchor and lead are clamped to the new last row so they never point
		// past the end. Example: size 4 and lead 5 gives lead 3.
		if (size != 0) {
			selectionModel.removeIndexInterval(start, end);
			if (selectionModel.getAnchorSelectionIndex() >= size) {
				selectionModel.setAnchorSelectionIndex(size - 1);
			}
			if (selectionModel.getLeadSelectionIndex() >= size) {
				selectionModel.setLeadSelectionIndex(size - 1);
			}
		}
		int anchor = Math.min(start, end);
		int y = ((0 > getYForRow(anchor)) ? 0 : getYForRow(anchor));
		int height = list.getHeight() - y;
		list.revalidate();
		list.repaint(0, y, list.getWidth(), height);
	}

    public void contentsChanged(ListDataEvent lsd) {
		cancelEditing();
		// Changed rows are measured again and everything from the first of them down is repainted,
		// since a change in width can alter the list's layout.
		int start = lsd.getIndex0();
		int end = lsd.getIndex1();
		if (start >= 0 && end >= 0 && start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		isCellWidthsInvalid = true;
		updateCellWidths(start, end);
		int y = getYForRow(start);
		list.revalidate();
		list.repaint(0, y, list.getWidth(), list.getHeight() - y);
	}

    public void propertyChange(PropertyChangeEvent pce) {
		String property = pce.getPropertyName();
		// On a model swap the data listener moves from the old model to the new one, and the width
		// cache is dropped and rebuilt from a full measurement of the new model.
		if (property.equals("model")) {
			cancelEditing();
			ListModel oldModel = (ListModel) pce.getOldValue();
			ListModel newModel = (ListModel) pce.getNewValue();
			if (oldModel != null) {
				oldModel.removeListDataListener(this);
			}
			if (newModel != null) {
				newModel.addListDataListener(this);
			}
			cellWidths = null;
			longestRow = 0;
			longestIndex = -1;
			isCellWidthsInvalid = true;
			dataModel = newModel;
			updateCellWidths(0, dataModel.size() - 1);
			list.repaint();
		} else if (property.equals("selectionModel")) {
			cancelEditing();
			ListSelectionModel oldSelectionModel = (ListSelectionModel) pce
					.getOldValue();
			ListSelectionModel newSelectionModel = (ListSelectionModel) pce
					.getNewValue();
			if (oldSelectionModel != null) {
				oldSelectionModel.removeListSelectionListener(this);
			}
			if (newSelectionModel != null) {
				newSelectionModel.addListSelectionListener(this);
			}
			selectionModel = newSelectionModel;
		} else if (property.equals("selectionForeground")
				|| property.equals("selectionBackground")) {
			list.repaint();
		} else if (property.equals("font")) {
			isCellWidthsInvalid = true;
		} else if (property.equals("fixedCellHeight")) {
			cancelEditing();
			// Row height changes the row geometry, so an active edit is cancelled first, before
			// the list lays itself out again.
			fixedCellHeight = pce.getNewValue().hashCode();
			list.revalidate();
			list.repaint();
		} else if (property.equals("fixedCellWidth")) {
			cancelEditing();
			// longestRow is reset because updateCellWidths only ever raises it. With a fixed width
			// it becomes that width, and with -1 every row is measured again.
			fixedCellWidth = pce.getNewValue().hashCode();
			longestRow = 0;
			longestIndex = -1;
			isCellWidthsInvalid = true;
			updateCellWidths(0, dataModel.size() - 1);
			list.revalidate();
			list.repaint();
		}
	}

    // ***********************************
    // *Cell editing related functionality
    // ***********************************
    /** The row being edited */
    public int getEditingRow() {
		return editingRow;
	}

    public boolean isEditing() {
		return editing;
	}

    /**
     * Any active edit is cancelled first. The request is then ignored for a row out of range, a
     * list that is not editable, or a missing editor or editor component, and in each of those
     * cases editingRow is left at -1.
     */
    public void editCell(int row) {
		// Cancel current editing.
		cancelEditing();
		editingRow = -1;
		if (row < 0 || row >= list.getRowCount() || !list.isEditable()) {
			return;
		}
		CellEditor cellEditor = list.getCellEditor();
		if (cellEditor == null) {
			return;
		}
		editingRow = row;
		editingComponent = cellEditor.getEditor();
		if (editingComponent == null) {
			editingRow = -1;
			return;
		}
		cellEditor.setValue(list.getModel().elementAt(row));
		// Removing the listener before adding it keeps this delegate registered only once when the
		// same editor serves repeated edits.
		cellEditor.removeCellEditorListener(this);
		cellEditor.addCellEditorListener(this);
		list.add(editingComponent);
		editingComponent.setBounds(getCellBounds(row, row));
		// The flag is set before startCellEditing, so callbacks raised during startup already see
		// an active edit.
		editing = true;
		cellEditor.startCellEditing();
	}

    public void cancelEditing() {
		// Does nothing when no edit is active. Otherwise it hands the cancel to the list with a
		// null event.
		if (isEditing()) {
			list.editingCanceled( null );
		}
	}

    public void stopEditing() {
		// Like cancelEditing, it acts only during an edit and passes the stop to the list with a
		// null event.
		if (isEditing()) {
			list.editingStopped( null );
		}
	}

    /**
     * Messaged when the cell editor has completed editing and
     * its value should be stored back in the model.
     * 
     * @see CellEditorListener#editingHasStopped
     */
    public void editingHasStopped(ChangeEvent ce) {
		CellEditor cellEditor = list.getCellEditor();
		int editingRow = getEditingRow();
		if (!isEditing() || cellEditor == null || editingComponent == null
				|| editingRow == -1) {
			return;
		}
		// The value is read before the editor is removed and written to the captured row
		// afterwards. If the model reports the write back through contentsChanged, its
		// cancelEditing finds editing already false and does nothing.
		Object value = cellEditor.getValue();
		cellEditor.removeCellEditorListener(this);
		removeEditor();
		dataModel.setElementAt(value, editingRow);
	}

    /**
     * Messaged when the cell editor has canceled editing
     * 
     * @see CellEditorListener#editingHasCanceled
     */
    public void editingHasCanceled(ChangeEvent ce) {
		CellEditor cellEditor = list.getCellEditor();
		// Checks editing first, so a cancel that arrives after the editor is gone is ignored.
		// Unlike a stop, nothing is written to the model.
		if (!isEditing() || cellEditor == null || editingComponent == null) {
			return;
		}
		cellEditor.removeCellEditorListener(this);
		removeEditor();
	}

    /**
     * A method that removes the editor that was previously set.
     */
    protected void removeEditor() {
		editing = false;
		// The editor's bounds are captured before it is detached so the uncovered row can be
		// repainted. Focus then goes back to the list for keyboard navigation.
		Rectangle rcEditingComponent = editingComponent.getBounds();
		list.remove(editingComponent);
		list.repaint(rcEditingComponent);
		Recycler.recycle(rcEditingComponent);
		editingComponent = null;
		editingRow = -1;
		list.requestFocus();
	}

    /**
     * Call back methods for the listener type that notifies the UI object that
     * will do the editing.
     */
    public void editingStopped(ChangeEvent e) {
    	// Forwards to stopEditing, which acts only while an edit is active.
    	stopEditing();
	}

    public void editingCanceled(ChangeEvent e) {
    	// Forwards to cancelEditing, which acts only while an edit is active.
    	cancelEditing();
	}

    /**
     * Action codes handled by the switch in ListAllActions. Each key binding carries one of them.
     */
    public static final int SELECT_ALL = 0;
    public static final int CLEAR_SELECTION = 1;
    public static final int UP_LEAD = 2;
    public static final int DOWN_LEAD = 3;
    public static final int PAGE_UP = 4;
    public static final int PAGE_DOWN = 5;
    public static final int HOME = 6;
    public static final int END = 7;
    public static final int SELECT = 8;
    public static final int EDIT = 9;

    /**
     * Modifiers are fixed when the binding is registered rather than read from the event. The
     * navigation cases return at once on an empty model, and every case cancels any active edit
     * before it changes the selection.
     */
    public class ListAllActions extends ActionImpl {
		int modifiers, action;

		public ListAllActions(int modifiers, int action) {
		    this.modifiers = modifiers;
			this.action = action;
		}

		/**
		 * A binding is active only while both the action and the list are enabled.
		 */
		public boolean isEnabled() {
			return super.isEnabled() && list.isEnabled();
		}

		public void actionPerformed(ActionEvent e) {
			switch (action) {
			case SELECT_ALL:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				selectionModel
						.setSelectionInterval(0, dataModel.size() - 1);
				break;
			case CLEAR_SELECTION:
				cancelEditing();
				// A list that must keep a selection is reduced to its lead row instead of being
				// cleared. When there is no lead, nothing changes.
				if (!list.getMaintainSelection()) {
					selectionModel.clearSelection();
					break;
				}
				int leadIndex = list.getLeadSelectionIndex();
				if (leadIndex != -1) {
					list.setSelectedIndex(leadIndex);
				}
				break;
			case UP_LEAD:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				upArrowPressed(modifiers);
				break;
			case DOWN_LEAD:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				downArrowPressed(modifiers);
				break;
			case PAGE_UP:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				pageUpPressed(modifiers);
				break;
			case PAGE_DOWN:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				pageDownPressed(modifiers);
				break;
			case HOME:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				homePressed(modifiers);
				break;
			case END:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				endPressed(modifiers);
				break;
			case SELECT:
				if (dataModel.size() == 0) {
					return;
				}
				cancelEditing();
				spacePressed(modifiers);
				break;
			case EDIT:
				cancelEditing();
			    list.editCell();
			}
		}
	}

    protected void updateListSelection(int modifiers,
            int changedIndex) {
        // bit 2 is ctrl, bit 1 is shift
        boolean isControlMask = (modifiers &
            KeyEvent.CTRL_MASK) != 0;
        boolean isShiftMask = (modifiers &
            KeyEvent.SHIFT_MASK) != 0;
        // Ctrl alone on a row that is already selected leaves the lead where it is and only
        // toggles that row.
        boolean changeLead = true;

        if (isControlMask && !isShiftMask && selectionModel.isSelectedIndex
            (changedIndex)) {
            changeLead = false;
        }

        if (isControlMask) {
            selectionModel.setAnchorSelectionIndex(changedIndex);
        }
        // The second argument works out to false exactly for ctrl without shift. Plain gives
        // (true, false, false), shift gives (true, false, true), ctrl gives (false, true, false),
        // and ctrl+shift gives (true, true, true).
        selectionModel.updateListSelection(changedIndex,
            (isControlMask && !isShiftMask || !changeLead) ? false : true,
            isControlMask, isShiftMask);
        // scrolling the specified index to within the visible area of the view port
        list.scrollRowToVisible(changedIndex);
        // When the update leaves nothing selected, the anchor is still placed on the index, so a
        // later shift-move extends from there.
        if (selectionModel.isSelectionEmpty()) {
			selectionModel.setAnchorSelectionIndex(changedIndex);
        }
    }

	protected void pageDownPressed(int modifiers) {
		int sv = list.getLastVisibleIndex();
		int size = dataModel.size();
		Rectangle vr = list.getVisibleRect();
		// The lead jumps a page only when it already sits on the last visible row. Otherwise it
		// moves to the last visible row. Example: visible height 100, row height 20, lead 9: the
		// loop stops at sv 15 with inc 120 > 100 and steps back to 14, five rows down.
		if (sv == selectionModel.getLeadSelectionIndex() && sv < size - 1) {
			// A view shorter than one row would otherwise get stuck, so one row is added first to
			// make sure the lead still moves.
			if (vr.height < fixedCellHeight) {
				sv += 1;
			}
			int inc = 0;
			while (sv < size - 1) {
				sv += 1;
				inc += fixedCellHeight;
				if (inc > vr.height) {
					sv -= 1;
					break;
				}
			}
		}
		updateListSelection(modifiers, sv);
		Recycler.recycle(vr);
	}

	protected void pageUpPressed(int modifiers) {
		int firstVisible = list.getFirstVisibleIndex();
		int leadIndex = selectionModel.getLeadSelectionIndex();
		Rectangle vr;
		// Mirror of pageDownPressed: a lead already on the first visible row goes up by about a
		// page. Example: first visible 20, height 100, row 20: 19 to 15 reach dec 100, 14 pushes
		// dec to 120 > 100, so the result is 15. The loop stops at row 0.
		if (leadIndex == firstVisible) {
			int dec = 0;
			vr = list.getVisibleRect();
			sw: {
				if (firstVisible > 0) {
					if (fixedCellHeight > vr.height) {
						firstVisible -= 1;
					}
					while (firstVisible > 0) {
						firstVisible -= 1;
						dec += fixedCellHeight;
						if (dec > vr.height) {
					        firstVisible += 1;
							break sw;
						}
					}
				}
			}
			// The visible rectangle is taken from the pool only in this branch, so it is recycled
			// here.
			Recycler.recycle(vr);
		}
		updateListSelection(modifiers, firstVisible);
	}

	protected void homePressed(int modifiers) {
	    updateListSelection(modifiers, 0);
	}

	protected void endPressed(int modifiers) {
	    updateListSelection(modifiers, dataModel.size() - 1);
	}

    protected void downArrowPressed(int modifiers) {
		int rowCount = list.getRowCount();
		int leadIndex;
		if (rowCount <= 0) {
			return;
		}
		int selectedIndex = selectionModel.getLeadSelectionIndex();

		// With no lead, the first row is chosen. With cycling on, the last row wraps to 0.
		// Otherwise the lead moves down one and stays put at the last row.
		if (selectedIndex == -1
				|| (selectedIndex == rowCount - 1 && list
						.getSelectionCycled())) {
			leadIndex = 0;
		} else {
			leadIndex = (selectedIndex >= 0 && selectedIndex < rowCount - 1) ? (selectedIndex + 1)
					: selectedIndex;
		}
		// Nothing is done when the lead would not move, so pressing at the end of a non-cycling
		// list does not change the selection or scroll.
		if (leadIndex != selectedIndex) {
			updateListSelection(modifiers, leadIndex);
		}
    }

	protected void upArrowPressed(int modifiers) {
		int rowCount = list.getRowCount();
		int leadIndex;
		if (rowCount <= 0) {
			return;
		}
		int selectedIndex = selectionModel.getLeadSelectionIndex();
		// With no lead, the last row is chosen. With cycling on, row 0 wraps to the last row.
		// Otherwise the lead moves up one and stays put at row 0.
		if (selectedIndex == -1
				|| (selectedIndex == 0 && list.getSelectionCycled())) {
			leadIndex = rowCount - 1;
		} else {
			leadIndex = (selectedIndex > 0) ? (selectedIndex - 1)
					: selectedIndex;
		}
		if (leadIndex != selectedIndex) {
			updateListSelection(modifiers, leadIndex);
		}
	}

	protected void spacePressed(int modifiers) {
	    int lead = selectionModel.getLeadSelectionIndex();
		boolean control = (modifiers & KeyEvent.CTRL_MASK) != 0;
		boolean shift = (modifiers & KeyEvent.SHIFT_MASK) != 0;
		int[] indices = selectionModel.getSelectedIndices();
		// As with a ctrl-press, a list that must keep a selection ignores ctrl+space on its only
		// selected row when that row is the lead.
		if (list.getMaintainSelection() && control && indices.length == 1
				&& lead == indices[0]) {
		    return;
		}
		selectionModel.updateListSelection(lead, true, control, shift);
		list.scrollRowToVisible(lead);
		if (selectionModel.isSelectionEmpty()) {
			selectionModel
					.setAnchorSelectionIndex(lead);
		}
	}
}
