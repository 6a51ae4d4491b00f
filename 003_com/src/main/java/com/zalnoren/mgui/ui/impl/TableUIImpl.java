/*
 * Draws a PTable cell by cell through a CellRendererPane, sizes it from its column widths and row
 * height, and turns mouse presses, drags and bound keystrokes into changes of the table's
 * ListSelectionModel and scroll position. installUI must run first: it stores the table in the
 * table field, adds a renderer pane as a child and saves it as a client property, then sets font
 * and colors, mouse listeners and keyboard bindings. paint limits its work to the rows and columns
 * that meet the clip bounds, renders each cell one pixel smaller than its slot, and then draws
 * grid lines into those one-pixel gaps. Each keystroke carries one of the string constants as its
 * action command, and actionPerformed maps that command to a new lead row plus shift and control
 * flags before it updates the selection. uninstallUI removes the bindings, listeners and renderer
 * pane again and clears the table field.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.CellRendererPane;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.list.ListSelectionModel;
import com.zalnoren.mgui.table.PTable;
import com.zalnoren.mgui.table.TableCellRenderer;
import com.zalnoren.mgui.table.TableModel;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;

/**
 * Default Table UI implementation.
 */
public class TableUIImpl extends ComponentUIImpl
    implements MouseListener, MouseMotionListener, ActionListener {
    /**
     * Table.
     */
    private PTable table;

    /**
     * Virtual key for select all keystroke
     */
    public static String SELECT_ALL = "TableUIImpl.SelectAll";

    /**
     * Virtual key for select none keystroke
     */
    public static String SELECT_NONE = "TableUIImpl.SelectNone";

    /**
     * Virtual keys
     */
    public static String UP = "TableUIImpl.Up";
    /**
     * Each name combines a key with its modifiers. installKeyboardActions passes these strings as
     * action commands, and actionPerformed compares the incoming command by identity (==) against
     * the same fields. A command therefore matches only when it is the same String object, not
     * merely equal text.
     */
    public static String SHIFT_UP = "TableUIImpl.ShiftUp";
    public static String CTRL_UP = "TableUIImpl.CtrlUp";
    public static String CTRL_SHIFT_UP = "TableUIImpl.CtrlShiftUp";
    public static String DOWN = "TableUIImpl.Down";
    public static String SHIFT_DOWN = "TableUIImpl.ShiftDown";
    public static String CTRL_DOWN = "TableUIImpl.CtrlDown";
    public static String CTRL_SHIFT_DOWN = "TableUIImpl.CtrlShiftDown";
    /**
     * The four page constants move the lead by a fixed ten rows in actionPerformed; they do not
     * use the visible height.
     */
    public static String PAGE_UP = "TableUIImpl.PageUp";
    public static String SHIFT_PAGE_UP = "TableUIImpl.ShiftPageUp";
    public static String CTRL_PAGE_UP = "TableUIImpl.CtrlPageUp";
    public static String CTRL_SHIFT_PAGE_UP = "TableUIImpl.CtrlShiftPageUp";
    public static String PAGE_DOWN = "TableUIImpl.PageDown";
    public static String SHIFT_PAGE_DOWN = "TableUIImpl.ShiftPageDown";
    public static String CTRL_PAGE_DOWN = "TableUIImpl.CtrlPageDown";
    public static String CTRL_SHIFT_PAGE_DOWN = "TableUIImpl.CtrlShiftPageDown";
    public static String HOME = "TableUIImpl.Home";
    public static String SHIFT_HOME = "TableUIImpl.ShiftHome";
    public static String CTRL_HOME = "TableUIImpl.CtrlHome";
    public static String CTRL_SHIFT_HOME = "TableUIImpl.CtrlShiftHome";
    public static String END = "TableUIImpl.End";
    public static String SHIFT_END = "TableUIImpl.ShiftEnd";
    public static String CTRL_END = "TableUIImpl.CtrlEnd";
    public static String CTRL_SHIFT_END = "TableUIImpl.CtrlShiftEnd";
    /**
     * Space does not move the lead; it only reselects the current lead row with the modifier flags
     * of its variant.
     */
    public static String SPACE = "TableUIImpl.Space";
    public static String SHIFT_SPACE = "TableUIImpl.ShiftSpace";
    public static String CTRL_SPACE = "TableUIImpl.CtrlSpace";
    /**
     * The horizontal constants scroll the view by pixels, 1 for LEFT/RIGHT and 10 for the FAST
     * variants, and never touch the selection.
     */
    public static String LEFT = "TableUIImpl.Left";
    public static String FAST_LEFT = "TableUIImpl.FastLeft";
    public static String RIGHT = "TableUIImpl.Right";
    public static String FAST_RIGHT = "TableUIImpl.FastRight";

    /**
     * Cell renderer pane key. Points to CellRendererPane for the Table
     * instance.
     */
    public final static String CELL_RENDERER_PANE_KEY =
         "TableUIImpl.CellRendererPane";

    /**
     * Create UI component.
     */
    public static ComponentUI createUI(PComponent c) {
        // A new instance is returned for each component because the UI keeps per-table state in
        // the table field.
        return new TableUIImpl();
    }

    /**
     * Return the Table preferred size.
     * @param c The Table component.
     * @return Table's preferred size
     */
    public Dimension getPreferredSize(PComponent c) {
        // Besides computing the size, this also overwrites the table field with the component
        // passed in.
        table = (PTable) c;

        Insets ins = c.getInsets();

        // The width is the sum of all column widths as reported by the table, plus the left and
        // right insets.
        int width = ins.left + ins.right + table.getTableWidth();
        // The extra pixel leaves room for the bottom grid line. paintHorizontalLines draws that
        // line at ins.top + rows * rowHeight, one pixel past the last row. Example: row height 20,
        // 5 rows, insets of 2 on each side give 2 + 2 + 100 + 1 = 105.
        int height = ins.top + ins.bottom
            + (table.getRowHeight() * (table.getModel().getRowCount())) + 1;
        // The insets go back to the Recycler only after their fields have been read; they must not
        // be used after this call.
        Recycler.recycle(ins);

        return Dimension.getDimension(width, height);
    }

    /**
     * Get minimum size.
     * @param c Component
     * @return Dimension
     */
    public Dimension getMinimumSize(PComponent c) {
        // Minimum, maximum and preferred sizes are identical, so layouts cannot stretch or shrink
        // the table.
        return getPreferredSize(c);
    }

    /**
     * Get maximum size.
     * @param c Component
     * @return Dimension
     */
    public Dimension getMaximumSize(PComponent c) {
        return getPreferredSize(c);
    }

    /**
     * Install UI.
     * @param c Component
     */
    public void installUI(PComponent c) {
        //
        // basic install
        //
        super.installUI(c);
        // The table field must be set before the install steps below, because each of them works
        // through it.
        table = (PTable) c;
        // paint looks this pane up under CELL_RENDERER_PANE_KEY and casts it without a null check.
        // The pane must therefore be added and registered here before the first paint.
        CellRendererPane crp = new CellRendererPane();
        table.add(crp);
        table.putClientProperty(CELL_RENDERER_PANE_KEY, crp);
        // 
        // ui install
        //
        installDefaults();
        installListeners();
        installKeyboardActions();
    }

    /**
     * Install defaults.
     */
    protected void installDefaults() {
        // Font, foreground and background all come from the LookAndFeel "Defaults" group, not from
        // a table-specific group.
        table.setFont(LookAndFeel.getLFFont("Defaults", "Font"));
        table.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
        table.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
    }

    /**
     * Install listeners.
     */
    protected void installListeners() {
        // This single UI object serves as both mouse listener and motion listener.
        // uninstallListeners removes both registrations.
        table.addMouseListener(this);
        table.addMouseMotionListener(this);
    }

    /**
     * Installs keyboard actions for table.
     * Modifiers: 1 - shift, 2 - control, 3 - control and shift.
     */
    protected void installKeyboardActions() {
        //
        // ACTION_KEY - management
        //
        table.registerKeyboardAction(this, SELECT_ALL,
            KeyStroke.getKeyStroke(65, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        // Each action command is bound to a keystroke with WHEN_FOCUSED, so these commands fire
        // only while the table has focus.
        table.registerKeyboardAction(this, SELECT_NONE,
            KeyStroke.getKeyStroke(90, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);

        // UP & DOWN
        table.registerKeyboardAction(this, UP,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0), PComponent.WHEN_FOCUSED);
        // Each arrow key gets four bindings (plain, shift, control, control plus shift), and
        // actionPerformed tells them apart only by the command string.
        table.registerKeyboardAction(this, SHIFT_UP,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_UP,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SHIFT_UP,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, DOWN,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, SHIFT_DOWN,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_DOWN,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SHIFT_DOWN,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);

        // PAGE UP & DOWN
        table.registerKeyboardAction(this, PAGE_UP,
            KeyStroke.getKeyStroke(33, 0), PComponent.WHEN_FOCUSED);
        // Page keys are bound by their numeric key codes, 33 and 34, rather than by named
        // constants. uninstallKeyboardActions must use the same codes to remove them.
        table.registerKeyboardAction(this, SHIFT_PAGE_UP,
            KeyStroke.getKeyStroke(33, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_PAGE_UP,
            KeyStroke.getKeyStroke(33, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SHIFT_PAGE_UP,
            KeyStroke.getKeyStroke(33, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, PAGE_DOWN,
            KeyStroke.getKeyStroke(34, 0), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, SHIFT_PAGE_DOWN,
            KeyStroke.getKeyStroke(34, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_PAGE_DOWN,
            KeyStroke.getKeyStroke(34, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SHIFT_PAGE_DOWN,
            KeyStroke.getKeyStroke(34, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        // HOME & END
        table.registerKeyboardAction(this, HOME,
            KeyStroke.getKeyStroke(36, 0), PComponent.WHEN_FOCUSED);
        // Home and End use codes 36 and 35 with the same four modifier combinations as the arrow
        // keys.
        table.registerKeyboardAction(this, SHIFT_HOME,
            KeyStroke.getKeyStroke(36, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_HOME,
            KeyStroke.getKeyStroke(36, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SHIFT_HOME,
            KeyStroke.getKeyStroke(36, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, END,
            KeyStroke.getKeyStroke(35, 0), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, SHIFT_END,
            KeyStroke.getKeyStroke(35, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_END,
            KeyStroke.getKeyStroke(35, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SHIFT_END,
            KeyStroke.getKeyStroke(35, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        // SPACE
        table.registerKeyboardAction(this, SPACE,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, 0), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, SHIFT_SPACE,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, CTRL_SPACE,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        // Control plus shift with space carries the plain SPACE command, so it selects the lead
        // row with neither modifier flag set.
        table.registerKeyboardAction(this, SPACE,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        // HORIZONTAL SCROLL
        table.registerKeyboardAction(this, LEFT,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0), PComponent.WHEN_FOCUSED);
        // Shift with an arrow key carries the plain LEFT command, so it scrolls by one pixel just
        // like the bare key. RIGHT at 253 works the same way.
        table.registerKeyboardAction(this, LEFT,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, FAST_LEFT,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, RIGHT,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0), PComponent.WHEN_FOCUSED);
        table.registerKeyboardAction(this, RIGHT,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK), PComponent.WHEN_FOCUSED);
        // Control with an arrow key carries the FAST command and scrolls ten pixels per press.
        table.registerKeyboardAction(this, FAST_RIGHT,
            KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, KeyEvent.CTRL_MASK), PComponent.WHEN_FOCUSED);
    }

    /**
     * Uninstalls keyboard actions for table.
     */
    protected void uninstallKeyboardActions() {
        //
        // ACTION_KEY - management
        //
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(65, KeyEvent.CTRL_MASK));
        // Bindings are removed by keystroke alone. This list must name every keystroke registered
        // in installKeyboardActions, with the same key code and modifier mask, or that binding
        // stays active.
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(90, KeyEvent.CTRL_MASK));

        // UP & DOWN
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));

        // PAGE UP & DOWN
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(33, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(33, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(33, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(33, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(34, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(34, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(34, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(34, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        // HOME & END
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(36, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(36, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(36, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(36, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(35, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(35, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(35, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(35, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        // SPACE
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, KeyEvent.CTRL_MASK));
        // This removes the control-plus-shift space binding, which carries the SPACE command.
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK));
        // HORIZONTAL SCROLL
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, KeyEvent.CTRL_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, KeyEvent.SHIFT_MASK));
        table.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, KeyEvent.CTRL_MASK));
    }

    /**
     * Uninstall listeners.
     */
    protected void uninstallListeners() {
        // The null check lets this run safely when no table was ever stored, for example when
        // uninstallUI runs without a prior installUI.
        if (table != null) {
            table.removeMouseMotionListener(this);
            table.removeMouseListener(this);
        }
    }

    /**
     * Uninstall defaults.
     */
    protected void uninstallDefaults() {
    }

    /**
     * Uninstall UI component.
     * @param c Component
     */
    public void uninstallUI(PComponent c) {
        //
        // basic uninstall
        //
        super.uninstallUI(c);
        // The field is reassigned from the argument so that the uninstall steps act on the
        // component being detached.
        table = (PTable) c;

        //
        // ui uninstall
        //
        uninstallKeyboardActions();
        uninstallListeners();
        uninstallDefaults();

        // The pane is looked up through the client property rather than kept in a field. If the
        // property is absent, the remove step is skipped and the property is still cleared.
        CellRendererPane crp =
            (CellRendererPane) table.getClientProperty(CELL_RENDERER_PANE_KEY);
        if (crp != null) {
            table.remove(crp);
        }
        table.putClientProperty(CELL_RENDERER_PANE_KEY, null);

        // Clearing the field means actionPerformed cannot run on this instance until the field is
        // set again, because it dereferences table without a null check.
        table = null;
    }

    /**
     * Paint the Table.
     * @param g Graphics
     * @param c Component
     */
    public void paint(Graphics g, PComponent c) {
        // A null component paints nothing. revalidate is called before any painting so the layout
        // is current.
        if (c == null) {
            return;
        }
        c.revalidate();

        table = (PTable) c;

        // Only the clipped area is painted. Without a clip, the visible rectangle serves as the
        // area instead.
        Rectangle clipRect = g.getClipBounds();

        if (clipRect == null) {
            clipRect = c.getVisibleRect();
        }

        // get Model
        TableModel model = table.getModel();
        int rows = model.getRowCount();
        int cols = model.getColumnCount();
        PComponent renderer = null;
        int row_height = table.getRowHeight();

        // The first and last rows touching the clip are found by integer division of the clip's y
        // range by the row height. Example: row height 20, clip y 45, height 50 gives startOp 2
        // and endOp 95/20 = 4.
        int startOp = clipRect.y / row_height;
        int endOp = (clipRect.y + clipRect.height) / row_height;

        // endOp is clamped to the last row. With 3 rows, endOp becomes 2. With 0 rows it becomes
        // -1, so the cell loop below draws nothing.
        if (endOp >= rows) {
            endOp = rows - 1;
        }

        int width = 0;
        Insets ins = table.getInsets();
        // The lead index is read once and passed to every renderer call, so each cell knows
        // whether its row is the lead.
        int lead = table.getSelectionModel().getLeadSelectionIndex();
        int nextOffset = ins.left;

        int startX = clipRect.x;
        int endX = clipRect.x + clipRect.width;

        // the first column
        int i = 0;
        // This scan finds the first column whose right edge reaches the clip's left edge, by
        // adding widths from the left inset. Example: left inset 0, widths 50 and 60, clip x 70:
        // after column 0 the offset is 50, which is less than 70; after column 1 it is 110, so the
        // loop stops at i = 1.
        for (i = 0; i < cols; i++) {
            width = table.getColumnWidth(i);
            nextOffset += width;

            if (startX <= nextOffset) {
                break;
            }
        }
        int startColumn = i;

        // This places startX one pixel right of the found column's left edge. In the example, 110
        // - (60 - 1) = 51, so the cell starts after the grid line at x 50.
        startX = nextOffset - (width - 1);

        // startRight keeps the grid line's x (50 in the example). Both line painters start from
        // it, while startX moves past each painted column.
        int startRight = startX - 1;
        // Columns are painted left to right until one starts at or beyond the clip's right edge or
        // the columns run out. After the loop, startX is the x just past the last painted column.
        for (; ((startX < endX) && (i < cols)); i++) {
            // width of the current column
            width = table.getColumnWidth(i);

            // obtain the TableCellRenderer associated with the column
            TableCellRenderer tcr = table.getColumnRendererFor(i);

            // The row's top y is offset by one pixel, matching the one-pixel inset on the x side.
            // This leaves the row boundary free for the horizontal line.
            int y = 1 + startOp * row_height + ins.top;

            // Render every cell in the column
            for (int j = startOp; j <= endOp; j++) {
                // The renderer is asked once per cell. It receives the cell value, whether the row
                // is selected, whether the row is the lead, and the row and column indexes. The
                // returned component is then stamped into place.
                renderer = tcr.getTableCellRendererComponent(table,
                        table.getModel().getCellValue(j, i),
                        table.getSelectionModel().isSelectedIndex(j),
                        lead == j, j, i);

                // render the cell
                final CellRendererPane rendererPane =
                    (CellRendererPane) table.getClientProperty(
                         CELL_RENDERER_PANE_KEY);

                // The cell is drawn one pixel narrower and shorter than its slot. The right and
                // bottom pixels are left for the vertical and horizontal grid lines.
                rendererPane.render(g, renderer, c, startX, y, width - 1,
                    row_height - 1, true);
                y += row_height;
            }

            startX += width;
        }

        // Grid lines are drawn only when a color is set; a null color skips that set of lines.
        // They are painted after the cells so they lie on top.
        Color tempColor = table.getHorizontalLinesColor();

        if (tempColor != null) {
            g.setColor(tempColor);
            paintHorizontalLines(table, g, startOp, endOp, startRight, startX);
        }

        tempColor = table.getVerticalLinesColor();

        if (tempColor != null) {
            g.setColor(tempColor);
            paintVerticalLines(table, g, startOp, endOp, startRight, startX,
                startColumn);
        }

        // The insets are released only here, after the cell loop and the line painters have
        // finished with them.
        Recycler.recycle(ins);
    }

    /**
     * The method paints the horizontal lines of the table.
     * @param table The Table to be rendered.
     * @param g The Graphics object.
     * @param startOp The start index to be rendered.
     * @param endOp The last index to be rendered.
     * @param startX The start X coordinate of the clipping area.
     * @param endX The end X coordinate of the clipping area.
     */
    protected void paintHorizontalLines(PTable table, Graphics g,
        int startOp, int endOp, int startX, int endX) {
        int rowHeight = table.getRowHeight();
        Insets ins = table.getInsets();
        // Lines sit on row boundaries measured from the top inset, starting at the top of the
        // first painted row.
        int startY = startOp * rowHeight + ins.top;
        // endOp is raised by one so the bottom edge of the last row also gets a line. Example:
        // rows 2 to 4 with height 20 and no inset give lines at 40, 60, 80 and 100.
        ++endOp;

        for (int i = startOp; i <= endOp; ++i) {
            // Each line runs from the left grid line to one pixel before the x reached by the
            // painted columns.
            g.drawLine(startX, startY, endX - 1, startY);
            startY += rowHeight;
        }
        Recycler.recycle(ins);
    }

    /**
     * The method paints the vertical lines of the table.
     * @param table The Table.
     * @param g The Graphics to be used for the operation.
     * @param startOp The first index to be painted.
     * @param endOp The last index to be painted.
     * @param startX The start X coordinate of the clipping area.
     * @param endX The end X coordinate of the clipping area.
     * @param j The index of the first column to be rendered.
     */
    protected void paintVerticalLines(PTable table, Graphics g,
        int startOp, int endOp, int startX, int endX, int j) {
        int rowHeight = table.getRowHeight();
        Insets ins = table.getInsets();
        int startY = startOp * rowHeight + ins.top;
        // The lines reach down to the bottom edge of the last painted row, the same y as the last
        // horizontal line.
        int endY = (endOp + 1) * rowHeight + ins.top;
        int tempStart = startX;

        int cols = table.getModel().getColumnCount();

        // With no columns the method returns before drawing any line.
        if (cols == 0) {
            return;
        }

        // A line is drawn at each painted column's left edge, stepping by column width from the
        // first painted column j. The loop stops at the clip's right edge or at the last column.
        while ((tempStart < endX) && (j < cols)) {
            g.drawLine(tempStart, startY, tempStart, endY);
            tempStart += table.getColumnWidth(j);
            ++j;
        }
        // One more line closes the right edge of the last column reached by the loop.
        g.drawLine(tempStart, startY, tempStart, endY);
        Recycler.recycle(ins);
    }

    /**
     * Mouse clicked.
     * @param e MouseEvent
     */
    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Mouse entered.
     * @param e MouseEvent
     */
    public void mouseEntered(MouseEvent e) {
    }

    /**
     * Mouse exited.
     * @param e MouseEvent
     */
    public void mouseExited(MouseEvent e) {
    }

    /**
     * Mouse pressed.
     * @param e MouseEvent
     */
    public void mousePressed(MouseEvent e) {
        // The table comes from the event source, not from the table field, so this handler works
        // even for a table other than the stored one.
        PTable l = (PTable)e.getSource();
        
        if(!l.isEnabled()) {
            return;
        }
        
        Insets ins = l.getInsets();
        // The row is measured from below the top inset; a y inside the inset is no row.
        int y = e.getY() - ins.top;
        // Example: top inset 3 and row height 20; a press at y 45 gives (45 - 3) / 20 = row 2,
        // while a press at y 2 gives -1.
        int row = y < 0 ? -1 : y / l.getRowHeight();

        
        // Focus is requested on every enabled press, even one below the last row. This lets the
        // keyboard bindings, which are active only when focused, take over.
        if (!l.hasFocus()) {
            l.requestFocus();
        }


        // Only presses on an existing row change the selection. Presses in the insets or the empty
        // area below the rows just take focus.
        if (row >= 0 && row < l.getModel().getRowCount()) {
            // Shift and control from the event are passed to the selection model, which decides
            // between replacing, toggling and extending the selection.
            l.getSelectionModel().updateListSelection(row, true,
                e.isControlDown(), e.isShiftDown());

            ListSelectionModel lsm = l.getSelectionModel();
            // selection mode 2: multiple interval selection
            if (e.isControlDown() 
                && (lsm.getSelectionMode() == 2)) {
                // In selection mode 2, a control press also makes the pressed row the lead
                // explicitly, after the selection update.
                lsm.setLeadSelectionIndex(row);
            }

            l.scrollRowToVisible(row);
        }
        
        Recycler.recycle(ins);
    }

    /**
     * Mouse released.
     * @param e MouseEvent
     */
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Mouse dragged.
     * @param e MouseEvent
     */
    public void mouseDragged(MouseEvent e) {
        PTable l = (PTable)e.getSource();

        
        if(!l.isEnabled()) {
            return;
        }

        // The lead is read before the update so that repeated drag events within the lead's row
        // can be skipped.
        int leadIndex = l.getSelectionModel().getLeadSelectionIndex();
        
        Insets ins = l.getInsets();
        int y = e.getY() - ins.top;
        int row = y < 0 ? -1 : y / l.getRowHeight();

        // The selection is updated only when the pointer enters a different existing row than the
        // current lead. Drags over insets or past the last row change nothing.
        if (row >= 0 && row < l.getModel().getRowCount()
            && leadIndex != row) {
            l.getSelectionModel().updateListSelection(row, true,
                e.isControlDown(), e.isShiftDown());

            // Unlike a press, a drag does not request focus; it only scrolls the row under the
            // pointer into view.
            l.scrollRowToVisible(row);
        }
        Recycler.recycle(ins);
    }

    /**
     * Mouse moved.
     * @param e MouseEvent
     */
    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Action performed.
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // This relies on the table field set by installUI. It must not run after uninstallUI has
        // cleared the field.
        int lead = table.getSelectionModel().getLeadSelectionIndex();

        // With no lead, an empty table ignores every command. Otherwise row 0 is selected first
        // and becomes the starting lead, even for commands that return early, such as SELECT_NONE
        // or the horizontal scrolls. For example, DOWN with no lead first selects row 0 and then
        // moves to row 1.
        if (lead == -1) {
            if (table.getModel().getRowCount() == 0) {
                return;
            }
            lead = 0;
            table.getSelectionModel().updateListSelection(lead, true,false, false);
        }
        boolean shift = false;
        boolean ctrl = false;
        // leadOp marks the control-only navigation commands. Those commands move the lead without
        // changing the selection or scrolling.
        boolean leadOp = false;

        String s = e.getActionCommand();

        if (s == SELECT_ALL) {
            // The interval is added to the existing selection, and the method returns before the
            // repaint at the end.
            table.getSelectionModel().addSelectionInterval(0,
                table.getModel().getRowCount() - 1);

            return;
        } else if (s == SELECT_NONE) {
            table.getSelectionModel().clearSelection();

            return;
        } else if (s == CTRL_SHIFT_PAGE_UP) {
            shift = true;
            ctrl = true;
            // Page-up steps back ten rows from the lead, clamped at row 0.
            lead -= 10;
            if (lead < 0) {
                lead = 0;
            }
        } else if (s == SHIFT_PAGE_UP) {
            shift = true;
            // Example: lead 4 minus 10 is -6, which is clamped to row 0.
            lead -= 10;

            if (lead < 0) {
                lead = 0;
            }
        } else if (s == CTRL_PAGE_UP) {
            ctrl = true;
            lead -= 10;

            if (lead < 0) {
                lead = 0;
            }
            // Control alone only moves the lead; with shift added, the selection is updated
            // instead.
            leadOp = true;
        } else if (s == PAGE_UP) {
            lead -= 10;

            if (lead < 0) {
                lead = 0;
            }
        } else if (s == CTRL_SHIFT_PAGE_DOWN) {
            shift = true;
            ctrl = true;
            lead += 10;

            int rows = table.getModel().getRowCount();

            if (lead >= rows) {
                lead = rows - 1;
            }
        } else if (s == SHIFT_PAGE_DOWN) {
            shift = true;
            // Example: with 100 rows, lead 95 plus 10 is 105, which is clamped to row 99.
            lead += 10;

            int rows = table.getModel().getRowCount();

            if (lead >= rows) {
                lead = rows - 1;
            }
        } else if (s == CTRL_PAGE_DOWN) {
            ctrl = true;
            lead += 10;

            int rows = table.getModel().getRowCount();

            if (lead >= rows) {
                lead = rows - 1;
            }
            leadOp = true;
        } else if (s == PAGE_DOWN) {
            lead += 10;

            int rows = table.getModel().getRowCount();

            if (lead >= rows) {
                lead = rows - 1;
            }
        } else if (s == CTRL_SHIFT_HOME) {
            shift = true;
            ctrl = true;
            // Home always jumps to row 0, regardless of the current lead.
            lead = 0;
        } else if (s == SHIFT_HOME) {
            shift = true;
            lead = 0;
        } else if (s == CTRL_HOME) {
            ctrl = true;
            lead = 0;
            leadOp = true;
        } else if (s == HOME) {
            lead = 0;
        } else if (s == CTRL_SHIFT_UP) {
            shift = true;
            ctrl = true;
            // Stepping above row 0 returns with no change and no repaint, rather than clamping
            // like page up.
            lead--;

            if (lead < 0) {
                return;
            }
        } else if (s == SHIFT_UP) {
            shift = true;
            lead--;

            if (lead < 0) {
                return;
            }
        } else if (s == CTRL_UP) {
            ctrl = true;
            lead--;

            if (lead < 0) {
                return;
            }
            leadOp = true;
        } else if (s == UP) {
            lead--;

            if (lead < 0) {
                return;
            }
        } else if (s == CTRL_SHIFT_END) {
            shift = true;
            ctrl = true;
            // End jumps to the last row, one less than the model's row count.
            lead = table.getModel().getRowCount() - 1;
        } else if (s == SHIFT_END) {
            shift = true;
            lead = table.getModel().getRowCount() - 1;
        } else if (s == CTRL_END) {
            ctrl = true;
            lead = table.getModel().getRowCount() - 1;
            leadOp = true;
        } else if (s == END) {
            lead = table.getModel().getRowCount() - 1;
        } else if (s == CTRL_SHIFT_DOWN) {
            shift = true;
            ctrl = true;
            lead++;

            // Stepping past the last row returns with no change, rather than clamping like page
            // down.
            if (lead >= table.getModel().getRowCount()) {
                return;
            }
        } else if (s == SHIFT_DOWN) {
            shift = true;
            lead++;

            if (lead >= table.getModel().getRowCount()) {
                return;
            }
        } else if (s == CTRL_DOWN) {
            ctrl = true;
            lead++;

            if (lead >= table.getModel().getRowCount()) {
                return;
            }
            leadOp = true;
        } else if (s == DOWN) {
            lead++;

            if (lead >= table.getModel().getRowCount()) {
                return;
            }
        } else if (s == LEFT) {
            // The visible rectangle is shifted by one pixel and scrolled to. It is recycled
            // afterward and not touched again. This branch returns before the selection code and
            // the repaint.
            Rectangle bounds = table.getVisibleRect();
            bounds.x -= 1;
            table.scrollRectToVisible(bounds);
            Recycler.recycle(bounds);
            return;
        } else if (s == RIGHT) {
            Rectangle bounds = table.getVisibleRect();
            bounds.x += 1;
            table.scrollRectToVisible(bounds);
            Recycler.recycle(bounds);
            return;
        } else if (s == FAST_LEFT) {
            Rectangle bounds = table.getVisibleRect();
            bounds.x -= 10;
            table.scrollRectToVisible(bounds);
            Recycler.recycle(bounds);
            return;
        } else if (s == FAST_RIGHT) {
            Rectangle bounds = table.getVisibleRect();
            bounds.x += 10;
            table.scrollRectToVisible(bounds);
            Recycler.recycle(bounds);
            return;
        } else if (s == SPACE) {
            // plain selection of the lead row
        } else if (s == SHIFT_SPACE) {
            shift = true;
        } else if (s == CTRL_SPACE) {
            ctrl = true;
        }

        // For leadOp commands only the lead index changes. Every other command ends by updating
        // the selection at the new lead with the collected shift and control flags, then scrolling
        // that row into view. Commands that match no branch reach this point with both flags
        // false.
        if (leadOp) {
            table.getSelectionModel().setLeadSelectionIndex(lead);
        } else {
            table.getSelectionModel().updateListSelection(lead, true, ctrl,
                shift);
            table.scrollRowToVisible(lead);
        }
        // A repaint follows any lead or selection change, so the lead and selection highlights are
        // redrawn.
        table.repaint();
    }
}
