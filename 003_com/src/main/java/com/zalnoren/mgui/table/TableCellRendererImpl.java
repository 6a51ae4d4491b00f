package com.zalnoren.mgui.table;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ButtonBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Color;

/**
 *  Default table cell renderer. 
 *
 */
public class TableCellRendererImpl extends PLabel implements TableCellRenderer {

	/**
	 * The default unselected border.
	 */
	protected AbstractBorder UNFOCUSED_BORDER;
	
	/**
	 * The default focused border.
	 */
	protected AbstractBorder FOCUSED_BORDER;
	
	/**
	 * The default header border.
	 */
	protected AbstractBorder HEADER_BORDER;
	
	/**
	 * The foreground color of a selected cell.
	 */
	protected Color selectionForeground;
	
	/**
	 * The background color of a selected cell.
	 */
	protected Color selectionBackground;
	
	/**
	 * The corresponding table.
	 */
	protected PTable table;

	/**
	 *  Constructs and initializes a table cell renderer. 
	 * 
	 */
	public TableCellRendererImpl() {
		super();
	}

	/**
	 *  Overriden to ensure that the renderer acquires the look characteristics
	 * of the look and feel. 
	 * 
	 */
	public void updateUI() {
		super.updateUI();
		selectionForeground = LookAndFeel.getLFColor("Defaults", 
													 "Selection foreground");
		selectionBackground = LookAndFeel.getLFColor("Defaults", 
													 "Selection background");
		// The borders are rebuilt on every UI change so the focus border follows the current
		// selection foreground.
		UNFOCUSED_BORDER = new EmptyBorder(1, 1, 1, 1);
		FOCUSED_BORDER = new LineBorder(selectionForeground, 1);
		HEADER_BORDER = new ButtonBorder(1, false);
	}

	/**
	 *  Returns this renderer as the PComponent that is used as a cell renderer. 
	 * 
	 *
	 * @return  the component that has to be drawn for rendering the cell content
	 * for selected or unselected, top-left or normal cells.
	 * @see     TableCellRenderer#getTableCellRendererComponent
	 */
	public PComponent getTableCellRendererComponent(PTable table, Object value,
														boolean isSelected,
														boolean hasFocus,
														int row, int column) {
		// One renderer instance serves many cells, so every property is reset on each call.
		// isRightToLeft answers for the table of the most recent call.
		this.table = table;
		setFont(table.getFont());
		// A null value is shown as empty text.
		setText(value == null ? "" : value.toString());
		setForeground(isSelected ? selectionForeground : table.getForeground());
		setBackground(isSelected ? selectionBackground : table.getBackground());
		AbstractBorder border = hasFocus ? FOCUSED_BORDER : UNFOCUSED_BORDER;
		// Selected cells always get the cell border. Unselected cells with row or column -1 get
		// HEADER_BORDER.
		setBorder(isSelected ? border : (row != -1 && column != -1) ? border : HEADER_BORDER);
		// Only selected cells paint their own background. Otherwise the table background shows
		// through.
		setOpaque(isSelected);
		// cells are left aligned, headers (row or column -1) are centered
		setHorizontalAlignment((row != -1 && column != -1) ? 2 : 0);
		return this;
	}

	/**
	 *  Returns the orientation of the table this renderer was last used for. 
	 * 
	 *
	 * @return  true when the table is oriented right to left.
	 */
	public boolean isRightToLeft() {
		return table.isRightToLeft();
	}
}
