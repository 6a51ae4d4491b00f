/*
 * Lays out and drives a scrolling container: a viewport holding a view, a vertical and a
 * horizontal scroll bar, optional row and column header viewports, an optional viewport border and
 * a corner patch painted where both bars meet. doLayout carves the inner area into header, row
 * header, bar and viewport rectangles, deciding bar visibility from each orientation's policy and
 * the view's fit, while getScrollPaneSize computes the matching preferred or minimum size. The
 * pane listens to both scroll bar models and to the viewport: a bar model change moves the
 * viewport's view position, and a viewport change either moves the focus listener to a new view or
 * copies extent, view size and position back into the bars and headers through syncView. Keyboard
 * ScrollActions page the viewport directly. Orientation 1 selects the vertical bar throughout, and
 * any other value selects the horizontal one.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * <p>
 * PScrollPane is the container which shows a component through a PViewport
 * together with a vertical and a horizontal PScrollBar. Optional row and
 * column headers, a viewport border and a corner image are supported.
 * </p>
 * 
 * <p>
 * The visibility of each scroll bar is one of: 0 - never shown, 1 - shown when
 * needed, 2 - always shown. When the view implements Scrollable, it decides
 * whether it fits the available width and height.
 * </p>
 * 
 * @see PViewport
 * 
 * @see Scrollable
 * 
 */
public class PScrollPane extends PPanel implements PGUIConstants, ChangeListener, FocusListener {

	/**
	 * Property names passed to firePropertyChange by the setters below, so listeners can tell
	 * which part of the pane was replaced.
	 */
	public static final String VIEWPORT_CHANGED = "viewport";

	public static final String COLUMN_HEADER_CHANGED = "columnHeader";

	public static final String ROW_HEADER_CHANGED = "rowHeader";

	public static final String VSB_CHANGED = "vsbChanged";

	public static final String HSB_CHANGED = "hsbChanged";

	public static final String VSB_VISIBILITY_CHANGED = "vsbVisibilityChanged";

	public static final String HSB_VISIBILITY_CHANGED = "hsbVisibilityChanged";

	public static final String VIEWPORT_BORDER_CHANGED = "viewportBorder";

	/**
	 * Painted around the viewport's bounds by paintViewportBorder; its insets are subtracted from
	 * the viewport area in doLayout and added to the extent in getScrollPaneSize.
	 */
	protected AbstractBorder viewportBorder;

	/**
	 * Scroll bar policy, one of 0, 1 or 2 as enforced by checkVisibility; read by doLayout and
	 * getScrollPaneSize.
	 */
	protected int vsbVisibility = 1;

	protected int hsbVisibility = 1;

	protected PViewport viewport;

	/**
	 * Cached view of the viewport, kept in step by setViewport and stateChanged so the pane's
	 * focus listener sits on the current view; also read by the focus and opacity checks.
	 */
	protected PComponent view;

	protected PScrollBar verticalScrollBar;

	protected PScrollBar horizontalScrollBar;

	protected PViewport rowHeader;

	protected PViewport columnHeader;

	/**
	 * Pooled rectangle where the two bars meet; doLayout fills it when both bars show and zeroes
	 * its width otherwise, paintComponent draws into it, and getImageBounds hands it out for the
	 * corner image. dispose returns it to the pool and nulls it.
	 */
	protected Rectangle cornerRect;

	protected Image cornerImage;

	/**
	 * Both bars use policy 1, shown only when needed.
	 */
	public PScrollPane(PComponent view) {
		this(view, 1, 1);
	}

	/**
	 * No view yet; setViewportView or an unnamed add can supply one later.
	 */
	public PScrollPane(int vertical, int horizontal) {
		this(null, vertical, horizontal);
	}

	public PScrollPane() {
		this(null, 1, 1);
	}

	/**
	 * The policies are validated before any child is added, so an invalid value throws before the
	 * bars or viewport are installed.
	 */
	public PScrollPane(PComponent view, int vertical, int horizontal) {
		setFlag(VALIDATE_ROOT, true);
		// Starts empty, so paintComponent draws no corner until doLayout finds both bars showing.
		cornerRect = Rectangle.getRectangle(0, 0, 0, 0);
		// create the vertical scroll bar with a complete max range
		verticalScrollBar = new PScrollBar(1, 0, 10, 0, 100, true);
		// create the horizontal scroll bar with a complete max range
		horizontalScrollBar = new PScrollBar(0, 0, 10, 0, 100, true);
		// no layout manager, the children are placed by doLayout
		setLayout(null);
		// Throws IllegalArgumentException for a policy other than 0, 1 or 2.
		setScrollBarVisibility(1, vertical);
		setScrollBarVisibility(0, horizontal);
		// create the viewport
		setViewport(createViewport());
		// Adds each bar as a named child and subscribes the pane to its model, so moving the bar
		// scrolls the viewport through stateChanged.
		setScrollBar(1, verticalScrollBar);
		setScrollBar(0, horizontalScrollBar);
		if (view != null) { setViewportView(view); }
		// Installs the border and corner image from the look and feel after the children exist.
		updateUI();
		installDefaultActions();
	}

	/**
	 * Binds four keys to ScrollActions that fire whenever focus is inside the pane; the first
	 * argument is the orientation and the second, -1 or 1, moves back or forward one block.
	 */
	protected void installDefaultActions() {
		// page up
		registerKeyboardAction(new ScrollAction(1, -1)
			, KeyStroke.getKeyStroke(33, 0)
			, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// page down
		registerKeyboardAction(new ScrollAction(1, 1)
			, KeyStroke.getKeyStroke(34, 0)
			, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// left
		registerKeyboardAction(new ScrollAction(0, -1)
			, KeyStroke.getKeyStroke(37, 0)
			, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// right
		registerKeyboardAction(new ScrollAction(0, 1)
			, KeyStroke.getKeyStroke(39, 0)
			, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
	}

	/**
	 * When the pane itself gains focus it forwards focus to its view, so keyboard input lands in
	 * the content.
	 */
	protected void processFocusEvent(FocusEvent e) {
		super.processFocusEvent(e);
		// pass the gained focus on to the view
		if ((e.getID() == FocusEvent.FOCUS_GAINED) && (viewport != null) && (view != null)) {
			view.requestFocus();
		}
	}

	/**
	 * Reapplies look-and-feel defaults: a four-color border when 3D is enabled, otherwise a
	 * 1-pixel line border in the foreground color. The observer on the old corner image is removed
	 * before the lookup replaces it, so the pane stays registered only on the image it paints.
	 */
	public void updateUI() {
		super.updateUI();
		setOpaque(true);
		Color shadow = LookAndFeel.getLFColor("Defaults", "Shadow");
		Color hi = LookAndFeel.getLFColor("Defaults", "Light highlight");
		if (LookAndFeel.getLFBoolean("Defaults", "3DEnabled")) {
			setBorder(new ColorBorder(shadow, shadow, hi, hi));
		} else {
			setBorder(new LineBorder(LookAndFeel.getLFColor("Defaults", "Foreground"), 1));
		}
		setFocusBorder(FocusManager.getShared().getFocusBorder());
		PGUIUtilities.removeObserver(this, cornerImage);
		cornerImage = LookAndFeel.getLFImage("PScrollPane", "Corner image");
		PGUIUtilities.addObserver(this, cornerImage);
	}

	/**
	 * The pane draws the focus border for its view only when the view has focus and has no focus
	 * border of its own, so one border marks the focused content.
	 */
	public boolean isFocusBorderPainted() {
		PComponent c = view;
		return focusBorderPainted && c != null && c.getFocusBorder() == null && c.hasFocus();
	}

	public String getUIKey() {
		// Lazily caches the key on the first call.
		return (uiKey == null) ? (uiKey = "ScrollPaneUI") : uiKey;
	}

	/**
	 * Opaque only when the pane's own border is opaque and an opaque view covers at least the
	 * whole viewport; a view smaller than the viewport in either dimension leaves background
	 * uncovered, so the result is false.
	 */
	public boolean isOpaque() {
		PComponent v = view;
		PComponent vp = viewport;
		AbstractBorder b = border;
		return super.isOpaque() && (b == null || b.isOpaque()) && vp != null && v != null && v.isOpaque() && v._bounds.width >= vp._bounds.width
			&& v._bounds.height >= vp._bounds.height;
	}

	/**
	 * Validates before storing, so an invalid visibility leaves the old value in place; any
	 * orientation other than 1 updates the horizontal policy.
	 */
	public void setScrollBarVisibility(int orientation, int visibility) {
		checkVisibility(visibility);
		if (orientation == 1) {
			int oldVisibility = vsbVisibility;
			vsbVisibility = visibility;
			firePropertyChange(VSB_VISIBILITY_CHANGED, oldVisibility, visibility);
		} else {
			int oldVisibility = hsbVisibility;
			hsbVisibility = visibility;
			firePropertyChange(HSB_VISIBILITY_CHANGED, oldVisibility, visibility);
		}
	}

	private void checkVisibility(int visibility) {
		if (visibility != 0 && visibility != 1 && visibility != 2)
			throw new IllegalArgumentException(visibility + " is not a valid visibility type");
	}

	public int getScrollBarVisibility(int orientation) {
		return (orientation == 1) ? vsbVisibility : hsbVisibility;
	}

	public PScrollBar getScrollBar(int orientation) {
		return (orientation == 1) ? verticalScrollBar : horizontalScrollBar;
	}

	/**
	 * Replaces a bar: the new one is added under a fixed child name and the pane moves its model
	 * listener from the old bar to the new one, so only the installed bars drive scrolling.
	 */
	public void setScrollBar(int orientation, PScrollBar scrollBar) {
		PScrollBar old = null;
		String property;
		if (orientation == 1) {
			old = verticalScrollBar;
			verticalScrollBar = scrollBar;
			super.addImpl(verticalScrollBar, "VERTICAL_SB", -1);
			property = VSB_CHANGED;
		} else {
			old = horizontalScrollBar;
			horizontalScrollBar = scrollBar;
			super.addImpl(horizontalScrollBar, "HORIZONTAL_SB", -1);
			property = HSB_CHANGED;
		}
		// The old bar's model listener is removed so a replaced bar no longer scrolls the
		// viewport.
		if (old != null) {
			old.getModel().removeChangeListener(this);
		}
		if (scrollBar != null) {
			scrollBar.getModel().addChangeListener(this);
		}
		firePropertyChange(property, old, scrollBar);
	}

	/**
	 * Factory used by the constructor and by the lazy setters for the view and both headers;
	 * subclasses can return a customized viewport.
	 */
	protected PViewport createViewport() {
		return new PViewport();
	}

	public PViewport getViewport() {
		return viewport;
	}

	/**
	 * Swaps the viewport, moving this pane's change listener and the view's focus listener to the
	 * new one. A null argument removes the previous viewport child and leaves view null.
	 */
	public void setViewport(PViewport vp) {
		PViewport previous = getViewport();
		viewport = vp;
		if (viewport != null) {
			super.addImpl(vp, "VIEWPORT", -1);
		} else if (previous != null) {
			remove(previous);
		}
		if (previous != null) {
			previous.removeChangeListener(this);
			if (view != null) {
				view.removeFocusListener(this);
			}
			view = null;
		}
		if (viewport != null) {
			// Negative view positions are clamped to 0, e.g. (-5, 12) becomes (0, 12), before the
			// pane starts listening to the viewport.
			Point p = viewport.getViewPosition();
			p.x = Math.max(p.x, 0);
			p.y = Math.max(p.y, 0);
			viewport.setViewPosition(p);
			// The position point is pooled and goes back to the pool once the viewport has been
			// given it.
			Recycler.recycle(p);
			viewport.addChangeListener(this);
			view = viewport.getView();
			if (view != null) {
				view.addFocusListener(this);
			}
		}
		firePropertyChange(VIEWPORT_CHANGED, previous, vp);
		// The viewport's size depends on every other child, so layout and paint are both
		// requested.
		revalidate();
		repaint();
	}

	/**
	 * Unnamed children become the viewport view, so a plain add of a component shows it scrolled;
	 * named children such as the bars, headers and viewport are added directly.
	 */
	protected void addImpl(PComponent c, Object name, int index) {
		if (name == null) {
			setViewportView(c);
		} else {
			super.addImpl(c, name, index);
		}
	}

	public PComponent getViewportView() {
		return view;
	}

	/**
	 * Creates a viewport on demand, so a view can be set on a pane built without one.
	 */
	public void setViewportView(PComponent c) {
		PViewport vp = viewport;
		if (vp == null) {
			setViewport(createViewport());
			vp = viewport;
		}
		vp.setView(c);
	}

	public PViewport getRowHeader() {
		return rowHeader;
	}

	/**
	 * Installs a row header and aligns its vertical position with the main viewport, or 0 when
	 * there is none, so rows line up with the content; the header's horizontal position is kept.
	 */
	public void setRowHeader(PViewport rh) {
		PViewport previous = getRowHeader();
		rowHeader = rh;
		if (rowHeader != null) {
			super.addImpl(rowHeader, "ROW_HEADER", -1);
		} else if (previous != null) {
			remove(previous);
		}
		if (rowHeader != null) {
			Point p = rowHeader.getViewPosition();
			p.y = (viewport != null) ? viewport.getViewPosition().y : 0;
			rowHeader.setViewPosition(p);
			Recycler.recycle(p);
		}
		firePropertyChange(ROW_HEADER_CHANGED, previous, rh);
	}

	/**
	 * Creates the header viewport lazily through setRowHeader, then sets its view.
	 */
	public void setRowHeaderView(PComponent c) {
		PViewport rh = rowHeader;
		if (rh == null) {
			setRowHeader(createViewport());
			rh = rowHeader;
		}
		rh.setView(c);
	}

	public PComponent getRowHeaderView() {
		return (rowHeader == null) ? null : rowHeader.getView();
	}

	public PViewport getColumnHeader() {
		return columnHeader;
	}

	/**
	 * Works like setRowHeader on the other axis, with the header's x following the viewport's x;
	 * it also removes any previous header child first and requests layout and paint.
	 */
	public void setColumnHeader(PViewport ch) {
		PViewport previous = getColumnHeader();
		columnHeader = ch;
		if (previous != null) {
			remove(previous);
		}
		if (ch != null) {
			super.addImpl(ch, "COLUMN_HEADER", -1);
			Point p = ch.getViewPosition();
			p.x = (viewport != null) ? viewport.getViewPosition().x : 0;
			ch.setViewPosition(p);
			Recycler.recycle(p);
		}
		firePropertyChange(COLUMN_HEADER_CHANGED, previous, ch);
		revalidate();
		repaint();
	}

	public void setColumnHeaderView(PComponent c) {
		PViewport ch = columnHeader;
		if (ch == null) {
			setColumnHeader(createViewport());
			ch = columnHeader;
		}
		ch.setView(c);
	}

	public PComponent getColumnHeaderView() {
		return (columnHeader == null) ? null : columnHeader.getView();
	}

	/**
	 * Computes every child's bounds from the current size inward: insets, column header height,
	 * row header width, viewport border insets, then the vertical bar, the horizontal bar, and a
	 * second check for the vertical bar because the horizontal bar took height. The IS_LAYOUTING
	 * flag brackets the work, and each pooled rectangle, dimension and insets is returned to the
	 * pool at the end.
	 */
	public void doLayout() {
		setFlag(IS_LAYOUTING, true);
		Dimension size = getSize();
		Rectangle clientBounds = Rectangle.getRectangle(0, 0, size.width, size.height);
		Insets insets = getInsets();
		// content area first
		Dimension contentSize = Dimension.getDimension(size.width, size.height);
		contentSize.width -= insets.left + insets.right;
		contentSize.height -= insets.top + insets.bottom;
		// contentBounds and clientBounds name the same rectangle, which is shrunk step by step
		// into the viewport's bounds.
		Rectangle contentBounds = clientBounds;
		contentBounds.x = insets.left;
		contentBounds.y = insets.top;
		contentBounds.width -= insets.left + insets.right;
		contentBounds.height -= insets.top + insets.bottom;
		// Scrollable
		Scrollable scrollable = null;
		// Bounds of the two scroll bars
		Rectangle vsbBounds = Rectangle.getRectangle(0, 0, 0, 0);
		Rectangle hsbBounds = Rectangle.getRectangle(0, 0, 0, 0), columnHeaderBounds = null;
		// if any, reserve the height of the column header
		boolean ch = false;
		// header bounds
		Rectangle headerBounds = Rectangle.getRectangle(0, 0, 0, 0);
		// The column header spans the full inner width at its preferred height; e.g. an inner
		// 300x200 area with a 20 high header leaves content starting 20 lower with height 180.
		if (columnHeader != null && columnHeader.isVisible()) {
			ch = true;
			headerBounds.x += insets.left;
			headerBounds.y += insets.top;
			headerBounds.width = contentSize.width;
			headerBounds.height = columnHeader.getPreferredSize().height;
			contentBounds.y += headerBounds.height;
			contentBounds.height -= headerBounds.height;
		}
		boolean rh = false;
		Rectangle rowHeaderBounds = Rectangle.getRectangle(0, 0, 0, 0);
		// The row header sits below the column header at its preferred width, and the column
		// header is narrowed by the same width so it starts above the viewport rather than above
		// the row header.
		if (rowHeader != null && rowHeader.isVisible()) {
			rh = true;
			rowHeaderBounds.x += insets.left;
			rowHeaderBounds.y += insets.top + headerBounds.height;
			rowHeaderBounds.width = rowHeader.getPreferredSize().width;
			rowHeaderBounds.height = contentSize.height - headerBounds.height;
			contentBounds.x += rowHeaderBounds.width;
			contentBounds.width -= rowHeaderBounds.width;
			if (ch) {
				headerBounds.x += rowHeaderBounds.width;
				headerBounds.width -= rowHeaderBounds.width;
			}
		}
		AbstractBorder vpBorder = getViewportBorder();
		Insets vpInsets = null;
		// The viewport border is drawn outside the viewport, so its insets shrink the viewport
		// area but not the header rectangles.
		if (vpBorder != null) {
			vpInsets = vpBorder.getBorderInsets(this);
			contentBounds.x += vpInsets.left;
			contentBounds.y += vpInsets.top;
			contentBounds.width -= vpInsets.left + vpInsets.right;
			contentBounds.height -= vpInsets.top + vpInsets.bottom;
		}
		if (vpInsets == null) vpInsets = Insets.getInsets(0, 0, 0, 0);
		// view size
		Dimension viewportExtent = null;
		// Only a Scrollable view gets to decide fit; otherwise the viewport's preferred size
		// stands in as the view size.
		if (viewport != null) {
			PComponent v = viewport.getView();
			if (v != null && v instanceof Scrollable) {
				scrollable = (Scrollable) v;
			}
			viewportExtent = viewport.getPreferredSize();
		} else {
			viewportExtent = Dimension.getDimension(0, 0);
		}
		Dimension viewSize = null;
		if (scrollable != null) {
			viewSize = ((PComponent) scrollable).getPreferredSize();
		} else {
			viewSize = Dimension.getDimension(viewportExtent.width, viewportExtent.height);
		}
		boolean vfWidth = true, vfHeight = true;
		// Determine whether the view fits the current viewport width.
		boolean fitsWidth = (scrollable != null) ? scrollable.getScrollableFitsWidth(contentBounds.width) : viewSize.width <= contentBounds.width;
		// Determine whether the view fits the current viewport height.
		boolean fitsHeight = (scrollable != null) ? scrollable.getScrollableFitsHeight(contentBounds.height) : viewSize.height <= contentBounds.height;
		// Determine whether the vertical scrollbar is currently showing.
		boolean vsbShowing = false;
		// determine whether the vertical scrollbar is needed
		int vsbWidth = 0;
		boolean vsbNeeded;
		// Policy 2 forces the bar, 0 forbids it, and 1 shows it only when the view neither fits
		// nor stays within the content height, e.g. a 500 high view in 180 of content.
		if (vsbVisibility == 2) {
			vsbNeeded = true;
		} else if (vsbVisibility == 0) {
			vsbNeeded = false;
		} else {
			vsbNeeded = !fitsHeight && viewSize.height > contentBounds.height;
		}
		if (verticalScrollBar != null) {
			if (vsbNeeded) {
				vsbShowing = true;
				// take the vsb width from the content
				Dimension vsbSize = verticalScrollBar.getPreferredSize();
				vsbWidth = vsbSize.width;
				Dimension.recycle(vsbSize);
				contentBounds.width -= vsbWidth;
				// The bar sits right of the viewport plus the border's right inset and spans the
				// full inner height, header included; it is shortened later if the horizontal bar
				// also shows.
				vsbBounds.setBounds(contentBounds.x + contentBounds.width + vpInsets.right, insets.top, vsbWidth, contentSize.height);
				if (ch) {
					headerBounds.width -= vsbWidth;
				}
			} else { // not needed
				vsbBounds.setBounds(0, 0, 0, 0);
			}
		}
		if (vsbShowing) {
			// the content got narrower, check the width again
			fitsWidth = (scrollable != null) ? scrollable.getScrollableFitsWidth(contentBounds.width) : viewSize.width <= contentBounds.width;
		}
		// Determine whether the horizontal scrollbar is currently showing.
		boolean hsbShowing = false;
		// determine whether the horizontal scrollbar is needed
		int hsbHeight = 0;
		boolean hsbNeeded;
		if (hsbVisibility == 2) {
			hsbNeeded = true;
		} else if (hsbVisibility == 0) {
			hsbNeeded = false;
		} else {
			// When the vertical bar is not showing, vsbWidth is still 0, so the subtraction
			// changes nothing and the view is compared with the current content width.
			hsbNeeded = !fitsWidth && viewSize.width > contentBounds.width - (vsbShowing ? 0 : vsbWidth);
		}
		if (horizontalScrollBar != null) {
			if (hsbNeeded) {
				hsbShowing = true;
				// take the hsb height from the content
				Dimension hsbSize = horizontalScrollBar.getPreferredSize();
				hsbHeight = hsbSize.height;
				Dimension.recycle(hsbSize);
				contentBounds.height -= hsbHeight;
				// Example: inner width 300, left inset 1 and a 16 wide vertical bar give the
				// horizontal bar x 1 and width 300 - 16 - 1 + 1 = 284.
				int offset = insets.left;
				// just below the content, as wide as the content minus the left inset and the vsb
				hsbBounds.setBounds(offset, contentBounds.y + contentBounds.height + vpInsets.bottom,
						contentSize.width - vsbWidth - offset + 1,
						hsbHeight);
				if (rh) {
					// The row header loses the bar height so its bottom matches the viewport's.
					rowHeaderBounds.height -= hsbHeight;
				}
			} else { // not needed
				hsbBounds.setBounds(0, 0, 0, 0);
			}
		}
		// the hsb took height from the content, so the vsb may be needed now
		if (hsbShowing && !vsbShowing && vsbVisibility == 1) {
			// Only policy 1 gets this second pass, since with 2 the bar already shows and with 0
			// it never does. Example: a 190 high view fits 200 of content, but after a 16 high
			// horizontal bar only 184 remain, so the vertical bar is now needed.
			fitsHeight = (scrollable != null) ? scrollable.getScrollableFitsHeight(contentBounds.height) : viewSize.height <= contentBounds.height;
			vsbNeeded = !fitsHeight && viewSize.height > contentBounds.height;
			if (vsbNeeded) {
				vsbShowing = true;
				vsbWidth = verticalScrollBar.getPreferredSize().width;
				contentBounds.width -= vsbWidth;
				int hsbOffset = insets.left;
				// Both bars are placed again, because the horizontal bar must now end where the
				// vertical one starts.
				vsbBounds.setBounds(contentBounds.x + contentBounds.width + vpInsets.right, insets.top, vsbWidth, contentSize.height);
				hsbBounds.setBounds(hsbOffset, contentBounds.y + contentBounds.height + vpInsets.bottom,
						contentSize.width - vsbWidth - hsbOffset + 1,
						hsbHeight);
				if (ch) {
					headerBounds.width -= vsbWidth;
				}
			}
		}
		// When both show, the vertical bar stops above the horizontal one and the square left
		// beside it becomes the corner painted by paintComponent.
		if (vsbShowing && hsbShowing) {
			vsbBounds.height -= hsbBounds.height;
			cornerRect.setBounds(vsbBounds.x, hsbBounds.y, vsbBounds.width, hsbBounds.height);
		} else if (cornerRect != null) {
			// the rect should not be used; dispose has already released it when null
			cornerRect.width = 0;
		}
		if (verticalScrollBar != null) {
			verticalScrollBar.setBounds(vsbBounds);
		}
		if (horizontalScrollBar != null) {
			horizontalScrollBar.setBounds(hsbBounds);
		}
		// enable the shown scroll bars only when there is something to scroll
		if (vsbShowing) {
			// A bar forced visible by policy 2 is disabled when the view fits, so it shows but
			// cannot scroll.
			verticalScrollBar.setEnabled(!fitsHeight && contentBounds.height < viewSize.height);
		}
		if (hsbShowing) {
			horizontalScrollBar.setEnabled(!fitsWidth && contentBounds.width < viewSize.width);
		}
		if (ch) {
			columnHeader.setBounds(headerBounds);
		}
		if (rh) {
			rowHeader.setBounds(rowHeaderBounds);
		}
		if (viewport != null) {
			// The viewport receives what is left after headers, border insets and bars.
			viewport.setBounds(contentBounds);
		}
		setFlag(IS_LAYOUTING, false);
		// recycle the rectangles
		Recycler.recycle(size);
		Recycler.recycle(contentSize);
		Recycler.recycle(viewportExtent);
		Recycler.recycle(viewSize);
		Recycler.recycle(insets);
		Recycler.recycle(contentBounds);
		Recycler.recycle(vsbBounds);
		Recycler.recycle(hsbBounds);
		Recycler.recycle(headerBounds);
		Recycler.recycle(rowHeaderBounds);
		Insets.recycle(vpInsets);
	}

	/**
	 * An explicitly set preferred size wins and is returned as a fresh pooled copy; otherwise the
	 * size is computed from the children.
	 */
	public Dimension getPreferredSize() {
		Dimension dim = preferredSize;
		if (dim == null) {
			return getScrollPaneSize(this, false);
		} else {
			return Dimension.getDimension(dim.width, dim.height);
		}
	}

	public Dimension getMinimumSize() {
		Dimension dim = minimumSize;
		if (dim == null) {
			return getScrollPaneSize(this, true);
		} else {
			return Dimension.getDimension(dim.width, dim.height);
		}
	}

	/**
	 * Sums insets, viewport size, viewport border insets, scroll bar sizes and header sizes into
	 * the pane's extent, using the children's minimum sizes when isMinimum is true. A bar counts
	 * only if its policy is not 0 and either the policy is 2 or the view does not report that it
	 * fits. Example: insets of 1 on each side, a 200x100 viewport and a 16 wide vertical bar give
	 * width 2 + 200 + 16 = 218.
	 */
	public static Dimension getScrollPaneSize(PScrollPane pane, boolean isMinimum) {
		PViewport viewport = pane.getViewport();
		PComponent vsb = pane.getScrollBar(1);
		PComponent hsb = pane.getScrollBar(0);
		PComponent colHead = pane.getColumnHeader();
		PComponent rowHead = pane.getRowHeader();
		int vsbPolicy = pane.getScrollBarVisibility(1);
		int hsbPolicy = pane.getScrollBarVisibility(0);
		Insets insets = pane.getInsets();
		int extentWidth = insets.left + insets.right;
		int extentHeight = insets.top + insets.bottom;
		boolean viewTracksViewportHeight = false;
		boolean viewTracksViewportWidth = false;
		Scrollable scrollable = null;
		// Only if the viewport exists do we check
		// for a Scrollable interface.
		Dimension viewPreferredSize = null;
		if (viewport != null) {
			viewPreferredSize = (isMinimum) ? viewport.getMinimumSize() : viewport
				.getPreferredSize(); // Data Cache
			extentWidth += viewPreferredSize.width;
			extentHeight += viewPreferredSize.height;
			PComponent viewportView = viewport.getView(); // Data Cache
			if (viewportView != null && viewportView instanceof Scrollable) {
				scrollable = (Scrollable) viewportView;
			}
		}
		AbstractBorder vpBorder = pane.getViewportBorder();
		if (vpBorder != null) {
			Insets vpInsets = vpBorder.getBorderInsets(pane);
			extentWidth += vpInsets.left + vpInsets.right;
			extentHeight += vpInsets.top + vpInsets.bottom;
			Recycler.recycle(vpInsets);
		}
		if (scrollable != null) {
			// Fit is tested against the viewport's requested size, not its current bounds, because
			// this is a size request.
			viewTracksViewportHeight = scrollable.getScrollableFitsHeight(viewPreferredSize.height);
			viewTracksViewportWidth = scrollable.getScrollableFitsWidth(viewPreferredSize.width);
		}
		// If there's a visible vertical scrollbar and we really care
		// about its width, factor it in.
		boolean vsbSet = false;
		int vsbWidth = 0;
		if (vsb != null && vsbPolicy != 0) {
			if ((!viewTracksViewportHeight && viewPreferredSize != null) || vsbPolicy == 2) {
				Dimension vsbPreferredSize = null;
				if (isMinimum) {
					vsbPreferredSize = vsb.getMinimumSize();
				} else {
					vsbPreferredSize = vsb.getPreferredSize();
				}
				vsbWidth = vsbPreferredSize.width;
				extentWidth += vsbWidth;
				extentHeight = Math.max(vsbPreferredSize.height, extentHeight);
				vsbSet = true;
				Recycler.recycle(vsbPreferredSize);
			}
		}
		// create temporary variable
		Dimension hsbPreferredSize = null;
		if (hsb != null && hsbPolicy != 0) {
			if ((viewPreferredSize != null) || (hsbPolicy == 2)) {
				if (vsbSet && scrollable != null) {
					// With a vertical bar counted, the width test is repeated with that bar's
					// width taken off, e.g. 200 - 16 = 184.
					viewTracksViewportWidth = scrollable.getScrollableFitsWidth(viewPreferredSize.width - vsbWidth);
				}
				if (!viewTracksViewportWidth || hsbPolicy == 2) {
					if (isMinimum) {
						hsbPreferredSize = hsb.getMinimumSize();
					} else {
						hsbPreferredSize = hsb.getPreferredSize();
					}
					// Covers the case the first check skipped: the horizontal bar's height leaves
					// less room, so a Scrollable view that fitted may no longer fit; here only the
					// bar's width is recorded, to be added below.
					if (!vsbSet && vsb != null && vsbPolicy != 0) {
						if ((!(scrollable != null && scrollable.getScrollableFitsHeight(viewPreferredSize.height - hsbPreferredSize.height))
							&& viewPreferredSize != null) || vsbPolicy == 2) {
							Dimension vsbPreferredSize = null;
							if (isMinimum) {
								vsbPreferredSize = vsb.getMinimumSize();
							} else {
								vsbPreferredSize = vsb.getPreferredSize();
							}
							vsbWidth = vsbPreferredSize.width;
							vsbSet = true;
							Recycler.recycle(vsbPreferredSize);
						}
					}
					if (vsbSet) {
						// The horizontal bar spans the view only, so its width is compared with
						// the extent minus the vertical bar, e.g. max(150, 218 - 16) + 16 = 218.
						extentWidth = Math.max(hsbPreferredSize.width, extentWidth - vsbWidth) + vsbWidth;
					} else {
						extentWidth = Math.max(hsbPreferredSize.width, extentWidth);
					}
					Recycler.recycle(hsbPreferredSize);
				}
			}
		}
		// A visible row header adds its width and a visible column header its height;
		// hsbPreferredSize is reused here as a scratch variable.
		if (rowHead != null && rowHead.isVisible()) {
			if (isMinimum) {
				hsbPreferredSize = rowHead.getMinimumSize();
			} else {
				hsbPreferredSize = rowHead.getPreferredSize();
			}
			extentWidth += hsbPreferredSize.width;
			Recycler.recycle(hsbPreferredSize);
		}
		if (colHead != null && colHead.isVisible()) {
			if (isMinimum) {
				hsbPreferredSize = colHead.getMinimumSize();
			} else {
				hsbPreferredSize = colHead.getPreferredSize();
			}
			extentHeight += hsbPreferredSize.height;
			Recycler.recycle(hsbPreferredSize);
		}
		// recycle the first insets
		Recycler.recycle(insets);
		if (viewPreferredSize != null) Recycler.recycle(viewPreferredSize);
		return Dimension.getDimension(extentWidth, extentHeight);
	}

	/**
	 * Pushes the viewport state into the bars and headers: each bar gets the position clamped to
	 * [0, max - extent] as value, the visible size as extent and 0 to the view size as range.
	 * Example: view height 500, extent 180, y 400 give value min(400, 320) = 320. Each header
	 * copies only the axis it follows.
	 */
	protected void syncView() {
		PViewport rowHead = getRowHeader();
		PViewport colHead = getColumnHeader();
		PViewport vp = getViewport();
		if (vp != null) {
			Dimension extentSize = vp.getExtentSize(); // Cache
			Dimension viewSize = vp.getViewSize(); // Cache
			Point viewPosition = vp.getViewPosition();
			PScrollBar vsb = getScrollBar(1);
			PScrollBar hsb = getScrollBar(0);
			if (vsb != null) {
				int extent = extentSize.height;
				int max = viewSize.height;
				int value = Math.max(0, Math.min(viewPosition.y, max - extent));
				vsb.setValues(value, extent, 0, max);
			}
			if (hsb != null) {
				int extent = extentSize.width;
				int max = viewSize.width;
				int value = Math.max(0, Math.min(viewPosition.x, max - extent));
				hsb.setValues(value, extent, 0, max);
			}
			if (rowHead != null) {
				Point headViewPosition = rowHead.getViewPosition();
				headViewPosition.y = vp.getViewPosition().y;
				rowHead.setViewPosition(headViewPosition);
				Recycler.recycle(headViewPosition);
			}
			if (colHead != null) {
				Point headViewPosition = colHead.getViewPosition();
				headViewPosition.x = vp.getViewPosition().x;
				colHead.setViewPosition(headViewPosition);
				Recycler.recycle(headViewPosition);
			}
			// recycle the cache variables
			Recycler.recycle(viewPosition);
			Recycler.recycle(extentSize);
			Dimension.recycle(viewSize);
		}
	}

	/**
	 * Set by a viewport change whose event ID is above 0 and consumed by the next bar model event,
	 * which then stores the target in the viewport's pending point and restarts its timer instead
	 * of moving the view at once.
	 */
	private boolean resizeViewSync = false;

	/**
	 * Handles two sources: a bar model (BoundaryModel) moves the view to that bar's value on its
	 * axis, and anything else is taken as a viewport change. For the viewport, a new view moves
	 * the focus listener and repaints; an unchanged view resyncs the bars, also syncing the
	 * viewport itself when the event ID is above 1.
	 */
	public void stateChanged(ChangeEvent e) {
		Object source = e.getSource();
		if (source instanceof BoundaryModel) {
			// scroll
			BoundaryModel model = (BoundaryModel) source;
			Point p = viewport.getViewPosition();
			int value = model.getValue();
			// Only the vertical model is matched; any other model is treated as horizontal.
			if (source == getScrollBar(1).getModel()) {
				p.y = value;
			} else {
				p.x = value;
			}
			// A pending resize sync defers the move to the viewport's timer and is cleared, so
			// only one bar event is deferred.
			if (resizeViewSync) {
				viewport.lastPoint.setLocation(p.x, p.y);
				viewport.posTimer.restart();
				resizeViewSync = false;
			} else {
				viewport.setViewPosition(p);
			}
			Recycler.recycle(p);
		} else {
			// changed
			PComponent old = view;
			PComponent now = viewport.getView();
			if (now != old) {
				if (old != null) {
					old.removeFocusListener(this);
				}
				view = now;
				if (now != null) {
					now.addFocusListener(this);
				}
				repaint();
			} else {
				if (e.getID() > 0) resizeViewSync = true;
				if (e.getID() > 1) {
					viewport.syncView();
				}
				syncView();
			}
		}
	}

	/**
	 * Reports cornerRect as the area of the corner image; other images, and null, use the
	 * inherited lookup.
	 */
	public Rectangle getImageBounds(Image image) {
		if (image == null || image != cornerImage) { return super.getImageBounds(image); }
		return cornerRect;
	}

	/**
	 * Fills the corner with the image scaled to cornerRect, or with the background color when the
	 * look and feel supplies no image, then draws the viewport border; the corner is skipped while
	 * cornerRect is empty.
	 */
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (!cornerRect.isEmpty()) {
			if (cornerImage != null) {
				g.drawImage(cornerImage, cornerRect.x, cornerRect.y, cornerRect.width, cornerRect.height);
			} else {
				// The graphics color is saved and restored around the fill.
				Color c = g.getColor();
				g.setColor(getBackground());
				g.fillRect(cornerRect.x, cornerRect.y, cornerRect.width, cornerRect.height);
				g.setColor(c);
				Color.recycle(c);
			}
		}
		paintViewportBorder(g, getViewportBorder());
	}

	/**
	 * Draws the border so its insets lie just outside the viewport bounds, e.g. a viewport at (20,
	 * 30) of 100x50 with 1-pixel insets gets a border at (19, 29) of 102x52.
	 */
	protected void paintViewportBorder(Graphics g, AbstractBorder b) {
		if (b != null) {
			Insets i = b.getBorderInsets(this);
			b.paint(this, g, viewport._bounds.x - i.left, viewport._bounds.y - i.top, viewport._bounds.width + i.left + i.right, viewport._bounds.height + i.top + i.bottom);
			Recycler.recycle(i);
		}
	}

	/**
	 * Detaches the pane from the view, both bar models and the viewport, skipping any already
	 * disposed, then delegates to the parent; the isDisposed guard makes repeated calls do
	 * nothing.
	 */
	public void dispose() {
		if (!isDisposed()) {
			PComponent view = this.view;
			if (view != null && !view.isDisposed()) {
				view.removeFocusListener(this);
			}
			if (verticalScrollBar != null && !verticalScrollBar.isDisposed() && verticalScrollBar.getModel() != null) {
				verticalScrollBar.getModel().removeChangeListener(this);
			}
			verticalScrollBar = null;
			if (horizontalScrollBar != null && !horizontalScrollBar.isDisposed() && horizontalScrollBar.getModel() != null) {
				horizontalScrollBar.getModel().removeChangeListener(this);
			}
			horizontalScrollBar = null;
			if (viewport != null && !viewport.isDisposed()) {
				viewport.removeChangeListener(this);
			}
			viewport = null;
			if (cornerRect != null) {
				Recycler.recycle(cornerRect);
				cornerRect = null;
			}
			super.dispose();
		}
	}

	public AbstractBorder getViewportBorder() {
		return viewportBorder;
	}

	public void setViewportBorder(AbstractBorder border) {
		// Fires only on an actual change of border.
		if (border != viewportBorder) {
			AbstractBorder old = viewportBorder;
			viewportBorder = border;
			firePropertyChange(VIEWPORT_BORDER_CHANGED, old, viewportBorder);
		}
	}

	/**
	 * Keyboard page action: orientation 1 scrolls vertically, anything else horizontally, and
	 * direction gives the sign of the move.
	 */
	public class ScrollAction extends ActionImpl {

		protected int orientation;

		protected int direction;

		public ScrollAction(int orientation, int direction) {
			this.orientation = orientation;
			this.direction = direction;
		}

		/**
		 * Enabled only when the view is larger than the visible rect on the action's axis; an
		 * orientation other than 0 or 1 stays disabled.
		 */
		public boolean isEnabled() {
			if (viewport != null) {
				PComponent view = viewport.getView();
				if (view != null) {
					boolean enabled = false;
					Rectangle bounds = viewport.getViewRect();
					Dimension d = view.getSize();
					switch (orientation) {
						case 0:
							enabled = d.width > bounds.width;
							break;
						case 1:
							enabled = d.height > bounds.height;
							break;
					}
					Recycler.recycle(bounds);
					Recycler.recycle(d);
					return enabled;
				}
			}
			return false;
		}

		/**
		 * Moves the view rect by one block, taken from a Scrollable view or else the full visible
		 * size, then clamps it to [0, view size - visible size]. Example: view height 500, visible
		 * 180 at y 300, paging down gives 480, which overflows and is clamped to 320.
		 */
		public void actionPerformed(ActionEvent e) {
			if (viewport != null) {
				PComponent view = viewport.getView();
				if (view != null) {
					Rectangle bounds = viewport.getViewRect();
					Dimension d = view.getSize();
					int block = 1;
					if (view instanceof Scrollable) {
						block = ((Scrollable) view).getScrollableBlockIncrement(bounds, orientation);
					} else {
						block = (orientation == 1) ? bounds.height : bounds.width;
					}
					if (orientation == 1) {
						bounds.y += block * direction;
						if (bounds.y + bounds.height > d.height) {
							bounds.y = Math.max(0, d.height - bounds.height);
						}
						bounds.y = (bounds.y < 0) ? 0 : bounds.y;
					} else {
						bounds.x += block * direction;
						if (bounds.x + bounds.width > d.width) {
							bounds.x = Math.max(0, d.width - bounds.width);
						}
						bounds.x = (bounds.x < 0) ? 0 : bounds.x;
					}
					viewport.setViewPosition(bounds.getLocation());
					Recycler.recycle(bounds);
					Recycler.recycle(d);
				}
			}
		}
	}

	/**
	 * Repaints on each focus change of the view so the focus border painted for it appears or
	 * disappears.
	 */
	public void focusGained(FocusEvent e) {
		repaint();
	}

	public void focusLost(FocusEvent e) {
		repaint();
	}

}
