package com.zalnoren.mgui.datetime;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.border.EtchedBorder;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;

/**
 * <code>DatePanel</code> is a component which allows the user to
 * select a date, from a calendar view.
 */
public class DatePanel extends com.zalnoren.mgui.PPanel {

	/**
	 * Constant which indicates that a state change occurred.
	 */
	public static int CHANGE_ID = 0;

	/**
	 * Keeps information about current selected cell.
	 */
	protected int cellNumber = 1, oldCellNumber;

	/**
	 * Number of the days and cells, before the first day.
	 */
	protected int offset;

	/**
	 * Number of the days (equal to the number of occupied cels).
	 */
	protected int upper;

	/**
	 * An array with the first letters of the week days.
	 */
	protected String[] daysArr = {"S", "M", "T", "W", "T", "F", "S"};

	/**
	 * Foreground selection color amd  background selection color.
	 */
	protected Color selFGColor, selBGColor;

	/**
	 * A <code>boolean</code> parameter to indicate if the mouse button is pressed.
	 */
	protected boolean pressed = false;

	/**
	 * Vertical heights and an ascent of the specified font.
	 */
	protected int fontHeight,
	// ascent (used to vertically center objects)
	fontAscent, maxWidth,

	// coordinates of the panel's upper left corner.
	anchorX, anchorY,
	// parameters used to draw the calendar visualization
	x, y, titleLength;

	/**
	 * Widths of each element from the font, embeded in array.
	 */
	protected int[] widths;

	/**
	 * Indent from the upper left corner.
	 */
	protected int startOffset;

	/**
	 * Shifts adjusting symbols with cell's boundaries.
	 */
	protected int shiftLeft, shiftUp;

	/**
	 * Creates new <code>DatePanel</code>.
	 */
	public DatePanel() {
		setFocusTraversable(true);
		setRequestFocusEnabled(true);
		calcDefaults();
	}

	/**
	 * Update this component, using its LookAndFeel
	 */
	public void updateUI() {
		super.updateUI();
		setFont(LookAndFeel.getLFFont("Defaults", "Largest font"));
		selFGColor = LookAndFeel.getLFColor("Defaults", "Selection foreground");
		selBGColor = LookAndFeel.getLFColor("Defaults", "Selection background");
		setBorder(new EtchedBorder(EtchedBorder.LOWERED));
	}

	/**
	 * Sets the current displayed date.
	 * @param cellID if the <code>cellID</code> is one of the
	 * calendar cells, the data field will fill this date
	 */
	public void setSelectedDate(int cellID) {
		oldCellNumber = cellNumber;
		// IDs outside 1..upper are ignored, so key moves stop at the month's edges. A valid ID
		// fires a change even when it equals the current cell.
		if ((cellID > 0) && (cellID <= upper)){
			cellNumber = cellID;
			repaint();
			fireStateChanged(CHANGE_ID, oldCellNumber, cellNumber);
		}
	}

	/**
	 * Gets the currently selected date.
	 * @return <code>int</code> which corresponds to the selected
	 * date.
	 */
	public int getSelectedDate() {
		return cellNumber;
	}

	/**
	 * Sets the default display settings.
	 * @param offset is an <code>int</code>,
	 * corresponding to the first cell which is chosen
	 * @param upper is an <code>int</code>,
	 * equal to the number of days in a month
	 */
	public void setDefaults(int offset, int upper) {
		// Only stores the values. offset counts the empty cells before day 1, and paint and
		// locateCell read both values.
		this.offset = offset;
		this.upper = upper;
	}

	/**
	 * Gets the offset of the first calendar cell, from its beginning.
	 * @return <code>int</code> which relates to the offset
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Gets the upper number, to which the cell numbers can go.
	 * @return <code>int</code> programmatically - the number
	 * of days in the month which is currently chosen
	 * @see DatePanel#setDefaults(int, int)
	 */
	public int getUpperDate() {
		return upper;
	}

	/**
	 * Method to set a new font to the <code>DatePanel</code>.
	 * @param font a <code>Font</code> to be the new one
	 */
	public void setFont(Font font) {
		super.setFont(font);
		calcDefaults();
	}

	/**
	 * Processes the FocusEvent events which come from this component.
	 * @param fe a <code>FocusEvent</code>
	 */
	protected void processFocusEvent(FocusEvent fe) {
		super.processFocusEvent(fe);
		repaint();
	}

	/**
	 * Processes MouseEvent-s which come from this <code>DatePanel</code>.
	 * @param mevt a <code>MouseEvent</code> to be processed
	 */
	protected void processMouseEvent(MouseEvent mevt) {
		super.processMouseEvent(mevt);
		int id;
		if (!((id = mevt.getID()) == MouseEvent.MOUSE_RELEASED) && !mevt.isConsumed() && (id == MouseEvent.MOUSE_PRESSED)) {
			requestFocus();
			Point pt = mevt.getPoint();
			// This is an assignment on purpose: only a press below the header strip selects a cell
			// and arms drag selection.
			if (pressed = (pt.y >= fontHeight)) {
				setSelectedDate(locateCell(pt));
			}
		}
		if (id == MouseEvent.MOUSE_RELEASED) {
			// A release always disarms dragging.
			pressed = false;
		}
	}

	/**
	 * Processes the going motions of the mouse (warning: during pressed only).
	 * Finds cells according to the where the mouse is dragged.
	 * @param mevt <code>MouseEvent</code> to be processed
	 */
	protected void processMouseMotionEvent(MouseEvent mevt){
		super.processMouseMotionEvent(mevt);
		if (pressed && !mevt.isConsumed()
		&& (mevt.getID() == MouseEvent.MOUSE_DRAGGED)) {
			setSelectedDate(locateCell(mevt.getPoint()));
		}
	}

	/**
	 * Process of the keyboard events which come from <code>DatePanel</code>.
	 * The user can select the first or the last day of the month, or move
	 * the selection one day left/right or one week up/down.
	 * @param kevt occured <code>KeyEvent</code>.
	 */
	protected void processKeyEvent(KeyEvent kevt) {
		super.processKeyEvent(kevt);
		int id;
		// 401 and 400 match the AWT ids for key pressed and key typed.
		if (((id = kevt.getID()) == KeyEvent.KEY_PRESSED) || (id == KeyEvent.KEY_TYPED)) {
			switch (kevt.getKeyCode()) {
				// up: previous week
				case KeyEvent.M_VK_UP:
				// Example: on day 3, up asks for -4, which setSelectedDate ignores.
				setSelectedDate(cellNumber - 7);
				break;

				// down: next week
				case KeyEvent.M_VK_DOWN:
				setSelectedDate(cellNumber + 7);
				break;

				// left: previous day
				case KeyEvent.M_VK_LEFT:
				setSelectedDate(cellNumber - 1);
				break;

				// right: next day
				case KeyEvent.M_VK_RIGHT:
				setSelectedDate(cellNumber + 1);
				break;

				// home: first day
				case 36:
				setSelectedDate(1);
				break;

				// end: last day
				case 35:
				setSelectedDate(upper);
				break;
			}
		}
	}

	/**
	 * Sets the default widths and heights,
	 * depending on picture bounds.
	 */
	protected void calcDefaults() {
		Font font = getFont();
		fontHeight = font.getHeight();
		fontAscent = font.getAscent();
		widths = font.getWidths();
		// Cells are squares of maxWidth, the larger of the widest glyph and the font height,
		// rounded up to even. Example: widest glyph 9 and height 13 give 14.
		maxWidth = widths[0];
		for (int i = 0; i < widths.length; i++) {
			maxWidth = Math.max(maxWidth, widths[i]);
		}
		maxWidth = Math.max(maxWidth, fontHeight); // calculate maximal width of a char
		maxWidth += (maxWidth % 2) != 0 ? 1 : 0; // round the maximal width up to an even value
		if (maxWidth > fontHeight) {
			// Example: maxWidth 16 and fontHeight 12 give shiftLeft 2 and shiftUp 2.
			shiftLeft = (maxWidth - fontHeight) / 2;
			shiftUp = 2;
		} else {
			shiftUp = (fontHeight - maxWidth) / 2;
			shiftLeft = 2;
		}
		// Example: maxWidth 14 gives titleLength 100 and a preferred size of 105x105.
		titleLength = 7 * maxWidth + 2; // the length of the title's rectangle

		Dimension dim = Dimension.getDimension(titleLength + 5, titleLength + 5);
		setPreferredSize(dim);
        // dim goes back to the Recycler pool and must not be used after this.
        com.zalnoren.mgui.Recycler.recycle(dim);
	}

	/**
	 * Paints the current state of the <code>DatePanel</code> on the incoming
	 * <code>Graphics</code> instance.
	 * 
         * @param g on which graphics DatePanel will draw its graphics
         */
	public void paint(Graphics g) {
		super.paint(g);
		int ra, da;
		Insets insets = getInsets();
		anchorX = insets.left;
		anchorY = insets.top;
		// fill the header strip
		g.setColor(selBGColor);
		g.fillRect(insets.left,
				insets.top, 
				getWidth() - insets.left - insets.right, 
				fontHeight);
		// draw the week day letters in the header strip
		g.setColor(selFGColor);
		x = anchorX;
		y = anchorY + fontAscent;
		for (int i = 0; i < 7; i++) {
			// Each letter is centered in its column: (maxWidth - letter width) / 2.
			g.drawString(daysArr[i], x + ((maxWidth - font.getStringWidth(daysArr[i])) / 2), y);
			x += maxWidth;
		}
		
		// draw the cells and the selected one
		g.setColor(Color.black);
		// The first day starts offset columns in.
		x = anchorX + (offset * maxWidth);
		y += font.getDescent() + 2; // go to the next row, under the symbols
		int counter = offset;
		ra = fontAscent;
		da = maxWidth;
		boolean focused = hasFocus();
		for (int i = 1; i <= upper; i++) {
			String strDate = "" + i;
			int textWidth = font.getStringWidth(strDate);
			if (i == cellNumber) {
				/* selected cell */
				g.setColor(selBGColor);
				g.fillRect(x, y, da, da);
				
				g.setColor(selFGColor);
				g.drawString(strDate, x + ((da - textWidth) / 2), y + ra);
				if (focused) {
					g.setColor(selFGColor);
					PGUIUtilities.drawDashedRect(g, x, y, da, da);
				}
				g.setColor(Color.black);
			} else { /* not selected */
				g.drawString(strDate, x + ((da - textWidth) / 2), y + ra);
			}

			x += da;
			counter++;
			// counter includes the leading empty cells, so it wraps every 7 cells. Example: with
			// offset 3, day 4 sets counter to 7, and day 5 starts a new row.
			if (counter % 7 == 0) {
				x = anchorX;
				y += da;
			}
		}
        com.zalnoren.mgui.Recycler.recycle(insets);
	}

	/**
	 * Locates a cell according to a clicked <code>Point</code>s X and Y.
	 * @param p <code>Point</code> which has to be located to a cell, 
         * according its X and Y coordinates.
	 * @return the cell at the <code>Point</code>'s coordinates,
	 * or zero if the <code>Point</code> is <code>null</code>
	 */
	protected int locateCell(Point p) {
	    int value = 0;
		if (p != null) {
		    Insets insets = getInsets();
		    int last = 7 * maxWidth, topMargin = insets.top + fontHeight + 1;
		    // x is clamped into the grid's columns. A y above the grid becomes -1, which gives a
		    // negative row that is later raised to 0.
		    p.x = (p.x < insets.left) ? insets.left : ((p.x >= last) ? last - 1 : p.x);
		    p.y = (p.y < topMargin) ? -1 : p.y;
		    int colNumber = (p.x - insets.left) / maxWidth, rowNumber = (p.y - insets.top - fontHeight - 1) / maxWidth, row = 0;
		    // index of the last row occupied by the month
		    if ((upper == 28) && (offset == 0)) {
				row = 3;
			} else if (((offset >= 5) && (upper == 31)) || ((offset == 6) && (upper == 30))) {
			row = 5;
			} else {
			row = 4;
			}
		    rowNumber = (rowNumber > row) ? row : rowNumber;
		    // The result can be 0 or less, or above upper, for blank cells; setSelectedDate
		    // ignores those.
		    value = getCellID(colNumber, ((rowNumber < 0) ? 0 : rowNumber), offset);
		    // The caller's Point is changed and then recycled, so it must not be used after this
		    // call.
		    com.zalnoren.mgui.Recycler.recycle(p);
            com.zalnoren.mgui.Recycler.recycle(insets);
		}
		return value;
	}

	/**
	 * Return a selected cell's ID.
	 * @param colNumb incoming <code>int</code>, corresponds to column number
	 * @param rowNumb incoming <code>int</code>, corresponds to row number
	 * @param shift an <code>int</code>, the number of cells before the first day
	 * @return an <code>int</code> cell ID, depending on offset, columns and rows,
	 * or the current cell if the column is out of range
	 */
	protected int getCellID(int colNumb, int rowNumb, int shift) {
		// Example: row 1, column 2 and shift 3 give 7 + 2 + 1 - 3 = 7.
		return (colNumb > 6) ? cellNumber : (7 * rowNumb + colNumb + 1 - shift);
	}

	// ==================================================================
	// event registration

	/**
	 * Adds a <code>ChangeListener</code><br>
	 * ( <code>com.zalnoren.mgui.event.ChangeListener</code> )<br>
	 * to this <code>DatePanel</code>. <code>ChangeListeners</code> allow
	 * watch state changes in <code>DatePanel</code>.
	 * 
         * @param l listener to be add to this DatePanel
         */
	public void addChangeListener(com.zalnoren.mgui.event.ChangeListener l) {
		listenerList.add(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
	}

	/**
	 * Removes an existing <code>ChangeListener</code>, previously added to
	 * this <code>DatePanel</code>.
         * @param l listener to be remove from current DatePanel
	 */
	public void removeChangeListener(com.zalnoren.mgui.event.ChangeListener l) {
		listenerList.remove(changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass, l);
	}

	// ==================================================================
	// inner .fire() and .dispatch() services

	/**
	 * Notifies listeners of a state change.
	 * @param id corresponds to the ID of the occured <code>ChangeEvent</code> (constant
         * {@link DatePanel#CHANGE_ID}
	 * @param oldValue the previously selected cell
	 * @param newValue the newly selected cell
	 */
	protected void fireStateChanged(int id, int oldValue, int newValue) {
		Object[] listeners = listenerList.getListenerList();
		// A new event carrying the old and new cell is created for every call.
		ChangeEvent ce = new ChangeEvent(this, id, oldValue, newValue);
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			// Walks the (class, listener) pairs from the end, as in Clipboard.
			if (listeners[i] != null && listeners[i] == (changeListenerClass == null ? (changeListenerClass = classForName("com.zalnoren.mgui.event.ChangeListener")) : changeListenerClass)) {
				try {
					((com.zalnoren.mgui.event.ChangeListener) listeners[i + 1]).stateChanged(ce);
				} catch (Throwable exc) {
					if(Env.DEBUG) PGUIUtilities.log(1, "", exc);
				}
			}
		}
	}

	// ==================================================================
	// helpers

	static Class changeListenerClass;

	/**
	 * Turns ClassNotFoundException into an unchecked error, so it can be used inline.
	 */
	static Class classForName(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	// ==================================================================
}
