package com.zalnoren.mgui.utils.colorchooser;

import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Insets;

/**
 * This class is the simple palette that is used to display a set of predefined colors
 * 
 */
public class ColorBoxes extends PPanel
{

	/**
	 * Derived from the font in the constructor. With a font height of 10, BOX_SIZE is 12 and
	 * BOX_TOTAL_SIZE is 14, leaving 1 pixel on each side for the 3D frame.
	 */
	protected int BOX_SIZE = 0;
	protected int BOX_TOTAL_SIZE = 0;

	protected int selectedRow = 0;
	protected int selectedColumn = 0;

	protected Insets currentInsets = Insets.getInsets(0, 0, 0, 0);

	protected int columns;
	protected int rows;

	protected NumPanel numPanel;

	/**
	 * The color of the frame drawn around the selected cell
	 */
	protected Color selectionColor;

	static public Color[] defaultColors = {Color.black,
		Color.red,
		Color.cyan,
		Color.darkGray,
		Color.orange,
		Color.blue,
		Color.gray,
		Color.yellow,

		Color.magenta,
		Color.lightGray,
		Color.green,
		Color.white};

		/**
		 * Constructor
		 * @param numPanel the NumPanel owned this ColorBoxes
		 */
		public ColorBoxes(NumPanel numPanel)
		{
			super();

			this.numPanel = numPanel;
			// Scales the cells with the look-and-feel font: a height of 10 gives (int)(10 * 1.2) =
			// 12.
			BOX_SIZE = (int)(LookAndFeel.getLFFont("Defaults", "Font").getHeight() * 1.2);
			BOX_TOTAL_SIZE = BOX_SIZE + 2;

			//default 4x3 rectangle size
			this.columns = 4;
			this.rows = 3;

			setRequestFocusEnabled(true);
			setFlag(FOCUS_TRAVERSABLE, true);
			setFlag(IS_MANAGING_FOCUS, true);

			// keyboard navigation
			registerColorActions();
		}

		public void updateUI()
		{
			super.updateUI();
			setOpaque(true);
			selectionColor = LookAndFeel.getLFColor("Defaults", "Focus");
			setBorder(new EmptyBorder(2, 2, 2, 2));

			setFocusBorder(FocusManager.getShared().getFocusBorder());
		}


		/**
		 * Cursor moves stop at the grid edges and do not wrap.
		 */
		protected void registerColorActions()
		{
			registerKeyboardAction(new ColorAction(this, ColorAction.UP_ACTION, 0, ColorAction.COLOR_BOXES), KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0, false), WHEN_FOCUSED);
			registerKeyboardAction(new ColorAction(this, ColorAction.DOWN_ACTION, 0, ColorAction.COLOR_BOXES), KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0, false), WHEN_FOCUSED);
			registerKeyboardAction(new ColorAction(this, ColorAction.LEFT_ACTION, 0, ColorAction.COLOR_BOXES), KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0, false), WHEN_FOCUSED);
			registerKeyboardAction(new ColorAction(this, ColorAction.RIGHT_ACTION, 0, ColorAction.COLOR_BOXES), KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0, false), WHEN_FOCUSED);
			registerKeyboardAction(new ColorAction(this, ColorAction.SELECT_ACTION, 0, ColorAction.COLOR_BOXES), KeyStroke.getKeyStroke(KeyEvent.M_VK_SPACE, 0, false), WHEN_FOCUSED);
		}

		protected void paintSelection(Graphics g)
		{
			g.setColor(selectionColor);
			// The frame spans the whole BOX_TOTAL_SIZE pitch, so it covers the 1-pixel gap around
			// the box.
			g.drawRect(selectedColumn * BOX_TOTAL_SIZE, selectedRow * BOX_TOTAL_SIZE, BOX_TOTAL_SIZE, BOX_TOTAL_SIZE);
		}

		/**
		 * This methods is used to draw the borders of the rectangles 
		 */
		protected void drawBoxes(Graphics g)
		{
			g.setColor(getBackground());
			for(int i = 0; i < columns; i++)
			{
				for (int j = 0; j < rows; j++)
				{
					// The +1 offset matches fillBoxes, so the frame lies over the filled area.
					PGUIUtilities.draw3DRect(g, i * BOX_TOTAL_SIZE + 1, j * BOX_TOTAL_SIZE + 1, BOX_SIZE, BOX_SIZE);
				}
			}
		}

		/**
		 * This method is used  to fill the rectangles with the colors returned by getColors() method
		 */
		protected void fillBoxes(Graphics g)
		{
			Color[] colors = getColors();

			if(colors == null)
				return;

			for(int i = 0; i < columns; i++)
			{
				for (int j = 0; j < rows; j++)
				{
					// Colors are stored column by column. In the 4x3 grid, column 1 row 0 is index
					// 3.
					int index = i * rows + j;
					// Only ends the current column; later columns are still filled.
					if (colors[index] == null) break;

					g.setColor(colors[index]);
					g.fillRect(i * BOX_TOTAL_SIZE + 1, j * BOX_TOTAL_SIZE + 1, BOX_SIZE, BOX_SIZE);
				}
			}
		}


		/**
		 * Gets the color of the cell specified by the given indexes
		 * @param column the column of the cell
		 * @param row the row of the cell
		 * @return the color of the cell(column, row)
		 */
		protected Color getCellColor(int column, int row)
		{
			// Uses the same column-major index as fillBoxes. The getColors() array must hold at
			// least columns * rows entries.
			return (getColors())[column * rows + row];
		}


		/**
		 * Gets the set of colors which will be used to fill the rectangles.
		 * This method could be overrided by the developer to change the default set
		 * of colors.
		 * @return default set of colors
		 */
		public Color[] getColors()
		{
			return defaultColors;
		}

		/**
		 * When click on the ColorBoxes this method computes the coordinates of the 
		 * cell which had been clicked on, change the focus of the ColorBoxes and 
		 * returns the color of this cell
		 * @param x - the x coordinate of the click
		 * @param y- the y coordninate of the click
		 * @return the color of the clicked cell or null if the click was outside of the
		 * boundaries of the component
		 */
		protected Color getColorByClick(int x, int y)
		{
			getInsets(currentInsets);
			
			// Cell boundaries match the BOX_TOTAL_SIZE pitch of the drawn boxes. With BOX_TOTAL_SIZE
			// 14, a relative x of 12 gives 26 / 14 - 1 = column 0, and -3 gives -1, which returns
			// null.
			int column = (x - currentInsets.left + BOX_TOTAL_SIZE) / BOX_TOTAL_SIZE - 1;
			int row = (y - currentInsets.top + BOX_TOTAL_SIZE) / BOX_TOTAL_SIZE - 1;

			if(column < 0 || column >= columns || row < 0 || row >= rows)
				return null;

			// A valid click also moves the keyboard selection to the clicked cell.
			changeFocus(column, row);
			return getCellColor(column, row);
		}

		/**
		 * @see PComponent#paintComponent
		 */
		protected void paintComponent(Graphics g)
		{
			super.paintComponent(g);

			getInsets(currentInsets);
			// The fill, frame and selection helpers draw relative to the inner corner. The
			// translation must be undone below, or later painting is offset.
			g.translate(currentInsets.left, currentInsets.top);

			fillBoxes(g);
			drawBoxes(g);

			// outlines the selected cell while the component has focus
			if (hasFocus())
			{
				// The frame is drawn only with lasting focus, not during temporary focus.
				if (!hasTemporaryFocus())
					paintSelection(g);
			}

			g.translate(-currentInsets.left, -currentInsets.top);
		}

		/**
		 * The preferred size of <code>ColorBoxes</code>
		 * 
		 * @return the preferred size of <code>ColorBoxes</code>
		 */
		public Dimension getPreferredSize()
		{
			getInsets(currentInsets);
			// With BOX_TOTAL_SIZE 14 and the 2-pixel border, this is 4 * 14 + 4 = 60 by 3 * 14 + 4
			// = 46.
			return Dimension.getDimension(BOX_TOTAL_SIZE * columns + (currentInsets.left + currentInsets.right), BOX_TOTAL_SIZE * rows + (currentInsets.top + currentInsets.bottom));
		}

		/**
		 * The minimum size of <code>ColorBoxes</code>
		 * 
		 * @return the minimum size of <code>ColorBoxes</code>
		 */
		public Dimension getMinimumSize()
		{
			return getPreferredSize();
		}

		/**
		 * The method delivers the color when user presses the mouse on particular cell in the matrix
		 * of color boxes
		 */
		protected void processMouseEvent(MouseEvent event) {
			super.processMouseEvent(event);
			if (event.isConsumed()) return;

			if (event.getID() == MouseEvent.MOUSE_PRESSED) {

				ColorBoxes p = (ColorBoxes) event.getSource();
				Color c = p.getColorByClick(event.getX(), event.getY());
				// getColorByClick returns null for clicks outside the grid, and that value is
				// passed on as is.
				numPanel.setRGB(c, 0);
			}
		}

		protected void processFocusEvent(FocusEvent event) {
			super.processFocusEvent(event);
			// Repaints so the selection frame follows focus gains and losses.
			repaint();
		}

		/**
		 * Sets the new focused cell
		 * @param column the column of the focused cell
		 * @param row the row of the focused cell
		 */
		protected  void changeFocus(int column, int row)
		{
			selectedColumn = column;
			selectedRow = row;
			if (!hasFocus()) requestFocus();

			repaint();
		}

		public void performUpAction(){
			// Also ignores a selection that is already outside the grid.
			if ((selectedRow <= 0) || (selectedRow >= rows) || (selectedColumn < 0) || (selectedColumn >= columns))
				return;
			changeFocus(selectedColumn, selectedRow - 1);
		}

		public void performDownAction(){
			if ((selectedRow < 0) || (selectedRow >= rows - 1) || (selectedColumn < 0) || (selectedColumn >= columns))
				return;
			changeFocus(selectedColumn, selectedRow + 1);
		}

		public void performLeftAction(){
			if ((selectedRow < 0) || (selectedRow >= rows) || (selectedColumn <= 0) || (selectedColumn >= columns))
				return;
			changeFocus(selectedColumn - 1, selectedRow);
		}

		public void performRightAction(){
			if ((selectedRow < 0) || (selectedRow >= rows) || (selectedColumn < 0) || (selectedColumn >= columns - 1))
				return;
			changeFocus(selectedColumn + 1, selectedRow);
		}

		public void performSelectAction(){
			// Uses the stored selection, so it picks the cell last reached by keys or a click.
			Color c = getCellColor(selectedColumn,selectedRow);
			numPanel.setRGB(c, 0);
		}


		/**
		 * Clears any resourced allocated by the <code>ColorBoxes</code>
		 */
		public void dispose()
		{
			if (currentInsets != null){
				Recycler.recycle(currentInsets);
			}
			super.dispose();
		}
}
