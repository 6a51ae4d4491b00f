package com.zennotec.cp.app.gui.basic.list;

import com.zennotec.cp.app.gui.basic.KPanel;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

import java.util.Vector;

/**
 * A list of rows under a header, one column a header. A cell holds text, an image or a check
 * state (Boolean). A row holding more values than there are headers keeps the rest hidden: a
 * Boolean there tells whether the row's check cells may be changed. A press on a cell highlights
 * it; on a row with a check cell it also turns the check over. Dragging scrolls the rows that do
 * not fit.
 */
public class KSelectionList extends KPanel implements MouseListener, MouseMotionListener {

	private static final int HEADER_HEIGHT = 22;
	private static final int TEXT_ROW_HEIGHT = 40;
	/** The size of a list placed only by its location: the area between two button columns. */
	private static final int DEFAULT_WIDTH = 390;
	private static final int DEFAULT_HEIGHT = 319;

	private final int listType;
	private Object[] headers = new Object[0];
	private final Vector rows = new Vector();
	private int highlightedRow = -1;
	private int highlightedColumn = -1;
	private KListActionListener listener;
	/** How far the rows are scrolled up, and the last y of a drag. */
	private int scroll;
	private int dragY;

	/**
	 * @param listType the kind of list
	 */
	public KSelectionList(int listType) {
		super(null, "Selection List");
		this.listType = listType;
		setSize(DEFAULT_WIDTH, DEFAULT_HEIGHT);
		addMouseListener(this);
		addMouseMotionListener(this);
	}

	public int getListType() {
		return listType;
	}

	public void setHeaders(Object[] headers) {
		this.headers = headers;
		repaint();
	}

	public void setKListActionListener(KListActionListener listener) {
		this.listener = listener;
	}

	public void addRow(Object[] data) {
		rows.addElement(data);
		if (highlightedRow < 0) {
			highlightedRow = 0;
			highlightedColumn = 0;
		}
		repaint();
	}

	public Object[] getRow(int row) {
		return (Object[]) rows.elementAt(row);
	}

	public int size() {
		return rows.size();
	}

	public void removeAllData() {
		removeAllData(false);
	}

	/**
	 * @param disposeImages whether the images of the cells are disposed too
	 */
	public void removeAllData(boolean disposeImages) {
		for (int i = 0; disposeImages && i < rows.size(); i++) {
			Object[] row = getRow(i);
			for (int j = 0; j < row.length; j++) {
				if (row[j] instanceof Image) {
					((Image) row[j]).dispose();
				}
			}
		}
		rows.removeAllElements();
		highlightedRow = -1;
		highlightedColumn = -1;
		scroll = 0;
		repaint();
	}

	public void updateData(Boolean value, int row, int column) {
		getRow(row)[column] = value;
		repaint();
	}

	public int getHighlightedRow() {
		return highlightedRow;
	}

	public int getHighlightedColumn() {
		return highlightedColumn;
	}

	private int columns() {
		return Math.max(1, headers.length);
	}

	private int rowHeight(Object[] row) {
		int h = TEXT_ROW_HEIGHT;
		for (int i = 0; i < row.length && i < columns(); i++) {
			if (row[i] instanceof Image) {
				h = Math.max(h, ((Image) row[i]).getHeight() + 4);
			}
		}
		return h;
	}

	public void mousePressed(MouseEvent e) {
		if (!isEnabled()) {
			return;
		}
		dragY = e.getY();
		int y = HEADER_HEIGHT - scroll;
		for (int r = 0; r < rows.size() && e.getY() >= HEADER_HEIGHT; r++) {
			Object[] row = getRow(r);
			int h = rowHeight(row);
			if (e.getY() >= y && e.getY() < y + h) {
				int column = Math.min(columns() - 1, e.getX() * columns() / Math.max(1, getWidth()));
				choose(r, column);
				return;
			}
			y += h;
		}
	}

	/**
	 * Highlights the cell; a check cell is turned over unless its row forbids it. Then the
	 * listener hears of the change.
	 */
	void choose(int r, int column) {
		Object[] row = getRow(r);
		boolean value = false;
		// a press on a row with a check cell turns that cell over
		for (int c = 0; c < row.length && c < columns() && !(column < row.length && row[column] instanceof Boolean); c++) {
			if (row[c] instanceof Boolean) {
				column = c;
			}
		}
		if (column < row.length && row[column] instanceof Boolean) {
			boolean changeable = row.length <= columns() || !Boolean.FALSE.equals(row[columns()]);
			if (!changeable) {
				return;
			}
			value = !((Boolean) row[column]).booleanValue();
			row[column] = Boolean.valueOf(value);
		}
		boolean rowChanged = r != highlightedRow;
		highlightedRow = r;
		highlightedColumn = column;
		repaint();
		if (listener != null) {
			if (rowChanged) {
				listener.highlightChanged(this, r);
			}
			listener.selectionChanged(this, r, column, value);
		}
	}

	public void mouseDragged(MouseEvent e) {
		int total = 0;
		for (int r = 0; r < rows.size(); r++) {
			total += rowHeight(getRow(r));
		}
		int max = Math.max(0, total - (getHeight() - HEADER_HEIGHT));
		scroll = Math.max(0, Math.min(max, scroll + dragY - e.getY()));
		dragY = e.getY();
		repaint();
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Font font = LookAndFeel.getLFFont("Defaults", "Font");
		Color fg = LookAndFeel.getLFColor("Defaults", "Foreground");
		Color highlight = LookAndFeel.getLFColor("Defaults", "Highlight Background");
		if (font != null) {
			g.setFont(font);
		}
		int ascent = font != null ? font.getAscent() : 12;
		int colWidth = getWidth() / columns();
		g.setColor(fg != null ? fg : Color.white);
		for (int c = 0; c < headers.length; c++) {
			if (headers[c] != null) {
				g.drawString(headers[c].toString(), c * colWidth + 5, 2 + ascent);
			}
		}
		// the rows are painted below the header only
		g = g.create();
		g.clipRect(0, HEADER_HEIGHT, getWidth(), getHeight() - HEADER_HEIGHT);
		int y = HEADER_HEIGHT - scroll;
		for (int r = 0; r < rows.size() && y < getHeight(); r++) {
			Object[] row = getRow(r);
			int h = rowHeight(row);
			for (int c = 0; c < columns() && c < row.length; c++) {
				int x = c * colWidth;
				// a row of images highlights the chosen image only, other rows the whole row
				if (r == highlightedRow && (c == highlightedColumn || highlightedColumn >= row.length || !(row[highlightedColumn] instanceof Image))) {
					g.setColor(highlight != null ? highlight : Color.darkGray);
					g.fillRect(x, y, colWidth, h - 1);
				}
				Object cell = row[c];
				g.setColor(fg != null ? fg : Color.white);
				if (cell instanceof Image) {
					g.drawImage((Image) cell, x + 2, y + 2);
				} else if (cell instanceof Boolean) {
					g.drawRect(x + 5, y + h / 2 - 8, 16, 16);
					if (((Boolean) cell).booleanValue()) {
						g.fillRect(x + 9, y + h / 2 - 4, 9, 9);
					}
				} else if (cell != null) {
					g.drawString(cell.toString(), x + 5, y + (h + ascent) / 2 - 2);
				}
			}
			y += h;
		}
		g.dispose();
	}
}
