package com.zalnoren.mgui.layout;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;

/**
 * Layout that places the tabs of a tab bar sequentially in one row (orientation
 * 0) or one column (orientation 1). Every tab gets its preferred length along
 * the layout axis and the full depth of the container across it. Tabs can be
 * centered along the layout axis, and tabs that don't fit completely can be
 * hidden. For right-to-left containers the tabs are placed starting from the
 * opposite end.
 */
public class TabLayout extends AbstractLayout implements PGUIConstants {

	/**
	 * The orientation for the tabs: 0 lays the tabs out in a row, 1 in a
	 * column. Defaults to 0.
	 */
	protected int orientation = 0;

	/**
	 * Defines whether the components are centered along the layout axis or
	 * placed starting from the beginning of the container.
	 */
	protected boolean centered;

	/**
	 * Defines whether the components that don't fit completely inside this
	 * container should be hidden (located in upper left corner with width 0
	 * and height 0) instead of being cropped.
	 */
	protected boolean hideOutRanged;

	/**
	 * The temporary insets.
	 */
	Insets tempInsets = Insets.getInsets(0, 0, 0, 0);

	/**
	 * Creates a layout manager that positions the tabs in one row or column
	 * with no gaps between them.
	 */
	public TabLayout(int orientation) {
		this(0, 0, orientation);
	}

	public TabLayout(int hgap, int vgap, int orientation) {
		this(hgap, vgap, orientation, false);
	}

	public TabLayout(int hgap, int vgap, int orientation, boolean centered) {
		this(hgap, vgap, orientation, centered, true);
	}

	public TabLayout(int hgap, int vgap, int orientation, boolean centered,
			boolean hideOutRanged) {
		this.hgap = hgap;
		this.vgap = vgap;
		setOrientation(orientation);
		this.centered = centered;
		this.hideOutRanged = hideOutRanged;
	}

	public int getOrientation() {
		return orientation;
	}

	public void setOrientation(int orientation) {
		if ((orientation != 0) && (orientation != 1))
			throw new IllegalArgumentException(
					"Illegal tab placement: must be VERTICAL or HORIZONTAL");
		this.orientation = orientation;
	}

	public Dimension getPreferredLayoutSize(PComponent target) {
		return getLayoutSize(target, false);
	}

	public Dimension getMinimumLayoutSize(PComponent target) {
		return getLayoutSize(target, true);
	}

	/**
	 * Returns the layout size for the target. The size for this layout manager
	 * is specified by the following formulae: <br>
	 * <b>Row (orientation 0):</b> W: sum(visible tabs widths) + left and right
	 * insets + (hgap * visible tabs count) - hgap<br>
	 * H: max(tabs preferred heights) + top and bottom insets<br>
	 * <br>
	 * <b>Column (orientation 1):</b> W: max(tabs preferred widths) + left and
	 * right insets<br>
	 * H: sum(visible tabs heights) + top and bottom insets + (vgap * visible
	 * tabs count) - vgap<br>
	 * 
	 * 
	 * @param minimum
	 *            true to compute the minimum layout size, false to compute the
	 *            preferred layout size
	 * @return the size for this layout manager
	 */
	protected Dimension getLayoutSize(PComponent target, boolean minimum) {
		// Every visible tab adds its length plus one gap, and the last gap is taken off
		// afterwards. For example, widths 40, 50 and 60 with hgap 2 give 156 - 2 = 154 plus the
		// insets. With no visible tabs the result is the insets minus one gap.
		Dimension dim = Dimension.getDimension(0, 0);

		int ncomponents = target.getComponentCount();
		boolean horizontal = (orientation == 0);

		for (int i = 0; i < ncomponents; i++) {
			PComponent comp = target.getComponent(i);

			if (comp.isVisible()) {
				Dimension d = minimum ? comp.getMinimumSize() : comp
						.getPreferredSize();
				if (horizontal) {
					dim.width += d.width + hgap;
				} else {
					dim.height += d.height + vgap;
				}
				Recycler.recycle(d);
			}
		}
		// When getInsets returns an object other than the one passed in, that object becomes the
		// cached tempInsets and the previous one is recycled, so later calls pass in the last
		// insets returned.
		Insets insets = target.getInsets(tempInsets);
		if (insets != tempInsets) {
			Insets ins = tempInsets;
			tempInsets = insets;
			Insets.recycle(ins);
		}
		// The cross-axis size counts invisible tabs too, while the axis length counts visible tabs
		// only.
		int max = findMax(target, orientation);
		if (horizontal) {
			dim.width += insets.left + insets.right - hgap;
			dim.height = insets.top + insets.bottom + max;
		} else {
			dim.width = insets.left + insets.right + max;
			dim.height += insets.top + insets.bottom - vgap;
		}
		return dim;
	}

	/**
	 * Returns the max preferred height (orientation 0) or width (otherwise) of
	 * all components in the container.
	 */
	protected int findMax(PComponent target, int orientation) {
		boolean horizontal = (orientation == 0);
		int max = 0;

		int ncomponents = target.getComponentCount();
		for (int i = 0; i < ncomponents; i++) {
			PComponent comp = target.getComponent(i);
			Dimension dim = comp.getPreferredSize();
			max = Math.max(max, horizontal ? dim.height : dim.width);
			Recycler.recycle(dim);
		}
		return max;
	}

	/**
	 * Places the tabs starting at the right edge of the target and moving leftwards. The tab order
	 * is the same as in layout, only the direction along the axis is reversed.
	 */
	private void layoutRightToLeft(PComponent target) {
		// flag 12 is kept set while the children are being positioned
		boolean validating = target.getFlag(PComponent.AVOID_REPAINT);
		// The previous flag value is restored at the end. A repaint is issued only when the flag
		// was clear on entry, so a pass nested inside another one does not repaint.
		target.setFlag(PComponent.AVOID_REPAINT, true);

		Insets insets = target.getInsets(tempInsets);
		if (insets != tempInsets) {
			Insets ins = tempInsets;
			tempInsets = insets;
			Insets.recycle(ins);
		}

		int targetWidth = target.getWidth();
		int targetHeight = target.getHeight();

		Dimension dim = null;
		boolean horizontal = (orientation == 0);
		// Starts at the far edge of the content area along the layout axis. Each tab is placed
		// ending at the current position, which then moves past it.
		int x = horizontal ? targetWidth - insets.right : insets.left;
		int y = horizontal ? insets.top : targetHeight - insets.bottom;
		int ncomponents = target.getComponentCount();
		int depth = (horizontal ? targetHeight - insets.top - insets.bottom
				: targetWidth - insets.left - insets.right);

		if (centered) { // center the tabs along the layout axis
			int totalTabsDepth = 0;
			for (int i = 0; i < ncomponents; i++) {
				PComponent comp = target.getComponent(i);
				if (comp.isVisible()) {
					dim = comp.getPreferredSize();
					totalTabsDepth += horizontal ? (dim.width + hgap)
							: (dim.height + vgap);
					Recycler.recycle(dim);
				}
			}
			// Takes off the gap after the last tab. For example, 154 of tabs in a content width of
			// 200 leave 46 free, so x moves by 23.
			int len = totalTabsDepth - (horizontal ? hgap : vgap);
			int containerLen = horizontal ? (targetWidth - insets.left - insets.right)
					: (targetHeight - insets.top - insets.bottom);

			if (horizontal && (len < containerLen)) {
				x -= (containerLen - len) / 2;
			}

			if (!horizontal && (len < containerLen)) {
				y -= (containerLen - len) / 2;
			}
		}

		for (int i = 0; i < ncomponents; i++) {
			PComponent comp = target.getComponent(i);

			if (comp.isVisible()) {
				dim = comp.getPreferredSize();
				if (horizontal) {
					// && binds tighter than ||, so a tab whose start is already past the left
					// inset is hidden even when hideOutRanged is false.
					if (hideOutRanged && (x - dim.width < insets.left)
							|| (x < insets.left)) {
						comp.setBounds(0, 0, 0, 0);
					} else {
						int w = dim.width;
						// A tab that fits only partly is cropped to the space left before the left
						// inset. x still moves by its full preferred width.
						if (x - dim.width < insets.left) {
							w = x - insets.left;
						}
						// x is the right edge of this tab and is decremented after setBounds.
						comp.setBounds(x - w, y, w, depth);
						x -= dim.width + hgap;
					}
				} else {
					if (hideOutRanged && (y - dim.height < insets.top)
							|| (y < insets.top)) {
						comp.setBounds(0, 0, 0, 0);
					} else {
						int h = dim.height;
						if (y - dim.height < insets.top) {
							h = y - insets.top;
						}
						comp.setBounds(x, y - h, depth, h);
						y -= (dim.height + vgap);
					}
				}
				Recycler.recycle(dim);
			}
		}
		target.setFlag(PComponent.AVOID_REPAINT, validating);
		if (!validating && target.isShowing()) {
			target.repaint();
		}
	}

	public void layout(PComponent target) {
		// Run for right-to-left
		if (target.isRightToLeft()) {
			layoutRightToLeft(target);
			return;
		}

		// flag 12 is kept set while the children are being positioned
		boolean validating = target.getFlag(PComponent.AVOID_REPAINT);
		target.setFlag(PComponent.AVOID_REPAINT, true);

		Insets insets = target.getInsets(tempInsets);
		if (insets != tempInsets) {
			Insets ins = tempInsets;
			tempInsets = insets;
			Insets.recycle(ins);
		}

		int x = insets.left;
		int y = insets.top;
		boolean horizontal = (orientation == 0);
		int targetWidth = target.getWidth();
		int targetHeight = target.getHeight();
		int depth = (horizontal ? targetHeight - insets.top - insets.bottom
				: targetWidth - insets.left - insets.right);
		Dimension dim = null;
		int ncomponents = target.getComponentCount();

		if (centered) { // center the tabs along the layout axis
			int totalTabsDepth = 0;
			for (int i = 0; i < ncomponents; i++) {
				PComponent comp = target.getComponent(i);
				if (comp.isVisible()) {
					dim = comp.getPreferredSize();
					totalTabsDepth += horizontal ? (dim.width + hgap)
							: (dim.height + vgap);
					Recycler.recycle(dim);
				}
			}
			int len = totalTabsDepth - (horizontal ? hgap : vgap);
			int containerLen = horizontal ? (targetWidth - insets.left - insets.right)
					: (targetHeight - insets.top - insets.bottom);

			if (horizontal && (len < containerLen)) {
				x += (containerLen - len) / 2;
			}

			if (!horizontal && (len < containerLen)) {
				y += (containerLen - len) / 2;
			}
		}

		// Far edge of the content area along the layout axis. A tab may not extend past it.
		int spaceEnd = horizontal ? targetWidth - insets.right : targetHeight
				- insets.bottom;

		for (int i = 0; i < ncomponents; i++) {
			PComponent comp = target.getComponent(i);

			if (comp.isVisible()) {
				dim = comp.getPreferredSize();
				if (horizontal) {
					// && binds tighter than ||, so a tab starting beyond spaceEnd is hidden even
					// when hideOutRanged is false.
					if (hideOutRanged && (dim.width + x > spaceEnd)
							|| (x > spaceEnd)) {
						comp.setBounds(0, 0, 0, 0);
					} else {
						int w = dim.width;
						// Crop example: spaceEnd 200, x 180 and width 40 give a tab 20 wide.
						if (dim.width + x > spaceEnd) {
							w = spaceEnd - x;
						}
						comp.setBounds(x, y, w, depth);
						// Advances by the full preferred width even for a cropped tab. That pushes
						// x past spaceEnd, and every later tab is then hidden by the x > spaceEnd
						// test.
						x += dim.width + hgap;
					}
				} else {
					if (hideOutRanged && (dim.height + y > spaceEnd)
							|| (y > spaceEnd)) {
						comp.setBounds(0, 0, 0, 0);
					} else {
						int h = dim.height;
						if (dim.height + y > spaceEnd) {
							h = spaceEnd - y;
						}
						comp.setBounds(x, y, depth, h);
						y += dim.height + vgap;
					}
				}
				Recycler.recycle(dim);
			}
		}
		target.setFlag(PComponent.AVOID_REPAINT, validating);
		if (!validating && target.isShowing()) {
			target.repaint();
		}
	}

	public void setHideOutRanged(boolean hideOutRanged) {
		this.hideOutRanged = hideOutRanged;
	}

	public boolean getHideOutRanged() {
		return hideOutRanged;
	}
}
