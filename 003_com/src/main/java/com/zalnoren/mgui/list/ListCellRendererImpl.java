/*
 * Provides a single reusable label that PList uses to draw every cell:
 * getListCellRendererComponent restyles this same instance from the value, selection and focus,
 * then returns it. updateUI creates the focus and no-focus borders, and the renderer keeps the
 * list passed in so isRightToLeft can follow it.
 */
package com.zalnoren.mgui.list;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.ObjectIcon;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.menu.PMenuItem;

public class ListCellRendererImpl extends PLabel implements ListCellRenderer {
	protected AbstractBorder _noFocusBorder;
	protected AbstractBorder _focusBorder;

	protected PList list;
	protected int row;

	public ListCellRendererImpl() {
		setOpaque(true);
		setBorder(_noFocusBorder);
	}

	public void dispose() {
		PComponent parent = getParent();
		if (parent != null)
			parent.remove(this);
		super.dispose();
	}

	@Override
	public void updateUI() {
		setFlag(AVOID_REVALIDATE, true);
		super.updateUI();

		_noFocusBorder = new EmptyBorder(1, 1, 1, 1);

		_focusBorder = new LineBorder(LookAndFeel.getLFColor("Defaults",
				"Foreground"));
	}

	/**
	 * @return 'PComponent' in which list will draw item. Be aware that the
	 *         method does not copy the component given to compute its preferred
	 *         size.
	 */
	public PComponent getListCellRendererComponent(PList list, Object value,
			int row, boolean isSelected, boolean cellHasFocus) {
		this.row = row;
		this.list = list;

		// A value that is already a component is drawn as is, with no colours, text or border
		// applied, though list and row are still recorded.
		if (value instanceof PComponent) {
			return (PComponent) value;
		}

		if (value instanceof PMenuItem) {
			setOpaque(isSelected);
		}

		{
			if (!isSelected) {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			} else {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
		}

		if (value instanceof ObjectIcon) {
			ObjectIcon objectIcon = (ObjectIcon) value;
			setText(objectIcon.toString());

			setIcon(objectIcon.getIcon());
		} else {
			// An Image value becomes the icon with no text, and a null value clears both text and
			// icon.
			boolean isImage = value instanceof Image;

			setText(value == null || isImage ? null : value.toString());

			setIcon(isImage ? (Image) value : null);
		}

		setEnabled(list.isEnabled());

		if (getFont() != list.getFont())
			setFont(list.getFont());

		// Swapping borders marks the focused cell.
		setBorder(cellHasFocus ? _focusBorder : _noFocusBorder);

		PGUIUtilities.addObserver(list, getIcon());

		return this;
	}

	public boolean isRightToLeft() {
		// Follows the list from the latest getListCellRendererComponent call.
		return list.isRightToLeft();
	}

}
