/*
 * Draws and operates a scroll bar: it adds an increment and a decrement arrow button to the bar,
 * acts as the bar's layout manager, and listens to the bar's mouse, property and model events, to
 * the two buttons and to a repeat timer. Layout puts both buttons at the far end (bottom or
 * right), gives the rest of the length to the track, then evaluateThumbLocation maps the value and
 * visible amount to a thumb rectangle inside that track. Painting draws the track and then the
 * thumb, using look-and-feel background images when present and borders with fill colors
 * otherwise. A press either starts a thumb drag, which turns the thumb position back into a value,
 * or scrolls one block toward the pointer and starts a timer that keeps scrolling until the thumb
 * reaches the pointer. installUI must run before the rest, since it sets the scroll bar,
 * rectangles, buttons and timer they read; uninstallUI releases them in reverse order.
 */
package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.BoundaryModel;
import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.ScrollBarThumbBorder;
import com.zalnoren.mgui.border.ScrollBarTrackBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseInputListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.ScrollBarUI;

/**
 * <p>This class is implementation of the ScrollBarUI.
 *  <br>Following are protected properties of the class:
 * 	<ul>
 * 		<li>scrollBarColor - defines the color of the scrollbar component;</li>
 * 		<li>scrollSpeed - defines the speed of scrolling;</li>
 * 		<li>thumbRect - defines the rectangle of the scroll thumb;</li>
 * 		<li>trackRect - defines the rectangle containing the motion interval for the scroll thumb;</li>
 * 		<li>incrButton - contains a reference the arrow button to increase. The button
 * 			have direction values according the orientation of the scrollbar;</li>
 * 		<li>decrButton - contains a reference the arrow button to decrease. The button
 * 			have direction values according the orientation of the scrollbar;</li>
 * 		<li>scrollTimer - defines the timer used when scrolling a scrollbar component; </li>
 * 		<li>thumbBorder, trackBorder - define correspondingly the border of the thumb
 * 			rectangle and the track;</li>
 *	    <li>trackHighlight - defines if the increase or decrease tracks should be highlighted </li>
 * 		<li>verThumbBI, horThumbBI, verTrackBI, horTrackBI - define correspondingly the background
 * 	    	images of the vertical and horizontal thumb and track</li>
 *  </ul></p>
 * 
 * @see ScrollBarUI 
 */
public class ScrollBarUIImpl extends ComponentUIImpl 
	implements ScrollBarUI, LayoutManager, PGUIConstants, ChangeListener,
		MouseInputListener, PropertyChangeListener, ActionListener
{

	/**
	 * evaluateThumbLocation clamps the thumb length between these two, using the height for a
	 * vertical bar and the width for a horizontal one; each is built square from one look-and-feel
	 * number.
	 */
	protected Dimension minimumThumbSize;
	protected Dimension maximumThumbSize;

	protected Color trackHighlightColor;
	protected PScrollBar scrollbar;
	protected PArrowButton incrButton;
	protected PArrowButton decrButton;

	/**
	 * True only between a press inside the thumb and the next release; mouseDragged does nothing
	 * while it is false.
	 */
	protected boolean isDragging;
	/**
	 * Both rectangles are in scroll bar coordinates. thumbRect is set to 0,0,0,0 when the thumb
	 * would fill the track; paintThumb then draws nothing and mousePressed compares the click to
	 * half the bar instead.
	 */
	protected Rectangle thumbRect;
	protected Rectangle trackRect;
	/**
	 * Holds one of the three constants below: scrollByBlock sets it, mouseReleased clears it, and
	 * paintTrack fills the track between the thumb and the end being scrolled toward.
	 */
	protected int trackHighlight;
	protected static final int NO_HIGHLIGHT = 0;
	protected static final int DECREASE_HIGHLIGHT = 1;
	protected static final int INCREASE_HIGHLIGHT = 2;
	/**
	 * Calls actionPerformed repeatedly while the mouse is held in the track, so block scrolling
	 * repeats.
	 */
	protected Timer scrollTimer;

	// Background images of the scroll thumb and track
	protected Image horThumbBI = null; 
	protected Image horTrackBI = null;
	protected Image verThumbBI = null;
	protected Image verTrackBI = null;

	// Draw style of the background images of the Scroll Thumb and Track.
	protected int horThumbDS = 3;	
	protected int horTrackDS = 3;
	protected int verThumbDS = 3;
	protected int verTrackDS = 3;

	/**
	 * Each call returns a new instance because the fields hold the state of one scroll bar.
	 */
	public static ComponentUI createUI(PComponent c) 
	{
		return new ScrollBarUIImpl();
	}

	
	/**
	 * scrollBarColor is the bar background and the fill inside the track and thumb borders;
	 * trackHighlightColor fills the highlighted part of the track.
	 */
	protected void configureScrollBarColors() 
	{
		scrollBarColor = LookAndFeel.getLFColor("Defaults", "Background");
		trackHighlightColor = LookAndFeel.getLFColor("Defaults", "Shadow");
	}

	
	/**
	 * The order matters: the scrollbar field must be set before installDefaults uses it,
	 * installDefaults reads the scroll speed that installListeners gives the timer, and
	 * installComponents creates the buttons that installListeners attaches to.
	 */
	public void installUI(PComponent c) 
	{
		scrollbar = (PScrollBar) c;
		installDefaults(c);
		installComponents(c);
		installListeners(c);
	}

	
	/**
	 * Listeners go first so no event arrives while buttons and rectangles are released; the
	 * scrollbar field is cleared last because the uninstall steps still use it.
	 */
	public void uninstallUI(PComponent c) 
	{
		uninstallListeners(c);
		uninstallComponents(c);
		uninstallDefaults(c);
		scrollbar =null;
	}

	
	protected void installDefaults(PComponent c) 
	{
		// Both rectangles start empty; layout and evaluateThumbLocation fill them.
		thumbRect = Rectangle.getRectangle(0, 0, 0, 0);
		trackRect = Rectangle.getRectangle(0, 0, 0, 0);

		// Becomes the timer's delay between repeated block scrolls in installListeners.
		scrollSpeed = LookAndFeel.getLFInt("ScrollBar", "Scroll speed");

		int w = LookAndFeel.getLFInt("ScrollBar", "Minimum thumb size");
		minimumThumbSize = Dimension.getDimension(w, w);

		w = LookAndFeel.getLFInt("ScrollBar", "Maximum thumb size");
		// A non-positive maximum falls back to 1000, so the Math.min clamp in
		// evaluateThumbLocation does not force every thumb length to that value or below.
		if (w <= 0) w = 1000;
		maximumThumbSize = Dimension.getDimension(w, w);

		trackHighlight = NO_HIGHLIGHT;

		trackBorder = new ScrollBarTrackBorder();
		thumbBorder = new ScrollBarThumbBorder();
		// Cached once for paintThumb2 and recycled in uninstallComponents.
		tbInsets = thumbBorder != null ? thumbBorder.getBorderInsets(c) : Insets.getInsets(0, 0,  0, 0);
		
		scrollbar.setEnabled(scrollbar.isEnabled());
		configureScrollBarColors();

		scrollbar.setBackground(scrollBarColor);
		scrollbar.setOpaque(true);

		verThumbBI = LookAndFeel.getLFImage("ScrollBar.VerticalThumb");
		horThumbBI = LookAndFeel.getLFImage("ScrollBar.HorizontalThumb");

		verTrackBI = LookAndFeel.getLFImage("ScrollBar.VerticalTrack");
		horTrackBI = LookAndFeel.getLFImage("ScrollBar.HorizontalTrack");
        
		// Each image is registered with the scroll bar here and unregistered in uninstallDefaults.
		PGUIUtilities.addObserver(scrollbar, verThumbBI);
		PGUIUtilities.addObserver(scrollbar, horThumbBI);
		PGUIUtilities.addObserver(scrollbar, verTrackBI);
		PGUIUtilities.addObserver(scrollbar, horTrackBI);
	}

	
	protected void installComponents(PComponent c) 
	{
		
		// Orientation 0 is horizontal and 1 vertical; the direction codes given to each button
		// here are the same ones propertyChange assigns when the orientation changes.
		switch (scrollbar.getOrientation()) 
		{
			case 0: // horizontal
				incrButton = new PArrowButton(3);
				decrButton = new PArrowButton(7);
				break;

			case 1: // vertical
				incrButton = new PArrowButton(5);
				decrButton = new PArrowButton(1);
				break;
		}

		// With this instance as layout manager, the container's layout pass calls layout() below
		// to place the buttons and track.
		scrollbar.setLayout(this);
		scrollbar.add(incrButton);
		scrollbar.add(decrButton);
	}

	
	protected void uninstallComponents(PComponent comp) 
	{
		// Buttons are removed and disposed and the layout is cleared, so the container no longer
		// calls back into this instance.
		comp.remove(incrButton);
		comp.remove(decrButton);

		incrButton.dispose();
		decrButton.dispose();
		comp.setLayout(null);

		incrButton = null;
		decrButton = null;
		if (tbInsets != null)
		{
			Recycler.recycle(tbInsets);
		}
		tbInsets = null;
	}

	
	 /**
	  * The timer gets scrollSpeed as its repeat delay and 300 as its initial delay; the press
	  * itself already scrolls once in mousePressed, so repeating waits for that initial delay.
	  */
	 protected void installListeners(PComponent c) 
	{
		scrollbar.addMouseListener(this);
		scrollbar.addMouseMotionListener(this);
		scrollbar.getModel().addChangeListener(this);
		scrollbar.addPropertyChangeListener(this);

		if (incrButton != null) incrButton.addActionListener(this);
		if (decrButton != null) decrButton.addActionListener(this);

		scrollTimer= new Timer(scrollSpeed, this);
		scrollTimer.setInitialDelay(300);
	}

	
	protected void uninstallListeners(PComponent c) 
	{
		// The timer is stopped first so no pending tick reaches actionPerformed after the fields
		// below are cleared.
		scrollTimer.stop();
		scrollTimer.removeActionListener(this);
		scrollTimer = null;

		if (incrButton != null) incrButton.removeActionListener(this);
		if (decrButton != null) decrButton.removeActionListener(this);

		// propertyChange moves this listener to each new model, so the current model is the one
		// holding it.
		scrollbar.getModel().removeChangeListener(this);
		scrollbar.removeMouseListener(this);
		scrollbar.removeMouseMotionListener(this);
		scrollbar.removePropertyChangeListener(this);
	}

	
	protected void uninstallDefaults(PComponent c) 
	{
		scrollbar.setBorder(null);
		if (minimumThumbSize != null)
		{
			Recycler.recycle(minimumThumbSize);
		}
		minimumThumbSize = null;
		if (maximumThumbSize != null)
		{
			Recycler.recycle(maximumThumbSize);
		}
		maximumThumbSize = null;
		
		// Both rectangles go back to the Recycler and are nulled; paintThumb checks for null, but
		// most other methods read them directly and need installUI to run again.
		Recycler.recycle(thumbRect);
		Recycler.recycle(trackRect);
		thumbRect = null;
		trackRect = null;
        
        PGUIUtilities.removeObserver(scrollbar, verThumbBI);
        PGUIUtilities.removeObserver(scrollbar, horThumbBI);
        PGUIUtilities.removeObserver(scrollbar, verTrackBI);
        PGUIUtilities.removeObserver(scrollbar, horTrackBI);
		horTrackBI = null;
		horThumbBI = null;
		verTrackBI = null;
		verThumbBI = null;

	}

	
	/**
	 * The track is painted first so the thumb covers it.
	 */
	public void paint(Graphics g, PComponent c) 
	{
		paintTrack(g, c);
		paintThumb(g, c);
	}

	
	/**
	 * Minimum, preferred and maximum sizes are all the same value, taken from the buttons only.
	 */
	public Dimension getMinimumLayoutSize(PComponent c) 
	{
		return getPreferredLayoutSize(c);
	}

	
	/**
	 * The track adds nothing here. Example: two 16 by 16 buttons give 16 wide by 32 tall for a
	 * vertical bar and 32 by 16 for a horizontal one. Each preferred size is recycled once read.
	 */
	public Dimension getPreferredLayoutSize(PComponent cntr) 
	{
		
		Dimension dim = Dimension.getDimension(0, 0);

		if (scrollbar.getOrientation() == 1) 
		{
			if (incrButton != null) 
			{
				Dimension pref = incrButton.getPreferredSize();
				dim.height += pref.height;
				dim.width = Math.max(dim.width, pref.width);
				Recycler.recycle(pref);
			}
			if (decrButton != null) 
			{
				Dimension pref = decrButton.getPreferredSize();
				dim.height += pref.height;
				dim.width = Math.max(dim.width, pref.width);
				Recycler.recycle(pref);
			}
		}
		else 
		{
			if (incrButton != null) 
			{
				Dimension pref = incrButton.getPreferredSize();
				dim.width += pref.width;
				dim.height = Math.max(dim.height, pref.height);
				Recycler.recycle(pref);
			}
			if (decrButton != null) 
			{
				Dimension pref = decrButton.getPreferredSize();
				dim.width += pref.width;
				dim.height = Math.max(dim.height, pref.height);
				Recycler.recycle(pref);
			}
		}
		return dim;
	}

	
	public Dimension getMaximumLayoutSize(PComponent cntr) 
	{
		return getPreferredLayoutSize(cntr);
	}

	
	protected void paintTrack(Graphics g, PComponent c) 
	{
		// An image for the orientation replaces everything else; without one, a null track border
		// means nothing is painted, otherwise the border, interior fill and highlight are drawn.
		boolean vertical = (scrollbar.getOrientation() == 1);
		int x = trackRect.x;
		int y = trackRect.y;
		int w = trackRect.width;
		int h = trackRect.height;
		if( vertical && verTrackBI != null )
		{
			drawBackgroundImage(g, c, verTrackBI, verTrackDS, x, y, w, h);	
		}
		else if( !vertical && horTrackBI != null )
		{
			drawBackgroundImage(g, c, horTrackBI, horTrackDS, x, y, w, h);
		}
		else 
		{
			if ( trackBorder == null )
			{
				return;
			}
			
			
			trackBorder.paint(c, g, x, y, w, h);
			Insets ins = trackBorder.getBorderInsets(c);
			g.setColor(scrollBarColor);
			g.fillRect(x + ins.left, y + ins.top, 
					w - ins.left - ins.right, h - ins.top - ins.bottom);
			
			Recycler.recycle(ins);
				
			// The thumb edges are pulled in by one pixel per side and one more at the leading edge
			// along the axis; the highlight is measured from these. Example: a vertical thumb at y
			// 40 of height 20 gives thumbY 42 and thumbHeight 17, so an increase highlight starts
			// at 59.
			int thumbWidth = thumbRect.width - 2;
			int thumbHeight = thumbRect.height - 2;
			int thumbX = thumbRect.x + 1;
			int thumbY = thumbRect.y + 1;
			if (vertical) 
			{
				thumbHeight--;
				thumbY++;
			} 
			else 
			{
				thumbWidth--;
				thumbX++;
			}

			// The insets are fetched again because the earlier ones were already recycled.
			ins = trackBorder.getBorderInsets(c);
			g.setColor(trackHighlightColor);
			switch (trackHighlight) 
			{
				// Increase fills from the thumb's inner far edge to the track end less its inset;
				// decrease fills from the track start to the thumb's inner near edge.
				case INCREASE_HIGHLIGHT:
					if (vertical) {
						g.fillRect(trackRect.x + ins.left, thumbY + thumbHeight,
								trackRect.width - ins.left - ins.right,
								trackRect.y + trackRect.height - 
								(thumbY + thumbHeight) - ins.bottom);
					}
					else {
						g.fillRect(thumbX + thumbWidth, trackRect.y + ins.top,
								trackRect.x + trackRect.width - 
								(thumbX + thumbWidth) - ins.right,
								trackRect.height - ins.top - ins.bottom);
					}
					break;

				case DECREASE_HIGHLIGHT:
					if (vertical) {
						g.fillRect(trackRect.x + ins.left, trackRect.y + ins.top,
								trackRect.width - ins.left - ins.right, 
								thumbY - trackRect.y - ins.top);
					}
					else {
						g.fillRect(trackRect.x + ins.left,  trackRect.y + ins.top,
								thumbX - trackRect.x - ins.left,
								trackRect.height - ins.top - ins.bottom);
					}
					break;
			}
			
			Recycler.recycle(ins);
		}
	}

	
	/**
	 * Paints the thumb with its border at the full rectangle, then fills the area inside the
	 * cached tbInsets with scrollBarColor.
	 */
	protected void paintThumb2(Graphics g, PComponent c) 
	{
		if (thumbBorder == null )
		{
			return;
		}
		
		int w = thumbRect.width;
		int h = thumbRect.height;
		int x = thumbRect.x;
		int y = thumbRect.y;

		thumbBorder.paint(c, g, x, y, w, h);
		g.setColor(scrollBarColor);
		g.fillRect(x + tbInsets.left, y + tbInsets.top, 
				w - tbInsets.right - tbInsets.left, h - tbInsets.top - tbInsets.bottom);
	}

	
	protected void paintThumb(Graphics g, PComponent c) 
	{
		// With no thumb (the whole range is visible) or a disabled bar only the track shows.
		if (thumbRect == null  || scrollbar == null || (thumbRect.isEmpty() || (! scrollbar.isEnabled() )))
		{
			return;
		}

		boolean vertical = (scrollbar.getOrientation() == 1);
		int x = thumbRect.x;
		int y = thumbRect.y;
		int w = thumbRect.width;
		int h = thumbRect.height;
		
		if( vertical && verThumbBI != null ) 
		{
			drawBackgroundImage(g, c, verThumbBI, verThumbDS, x, y, w, h);
		}
		else if( !vertical && horThumbBI != null ) 
		{
			drawBackgroundImage(g, c, horThumbBI, horThumbDS, x, y, w, h);
		}
		else
		{
			paintThumb2(g, c);
		}
	}

	
	/**
	 * Returns the field itself, the same object uninstallDefaults later recycles, so callers read
	 * it and leave it unchanged.
	 */
	protected Dimension getMinimumThumbSize() 
	{
		return minimumThumbSize;
	}

	
	protected Dimension getMaximumThumbSize() 
	{
		return maximumThumbSize;
	}

	
	/**
	 * Nothing to record: layout reads the two button fields directly.
	 */
	public void addLayoutComponent(PComponent name, Object comp) 
	{
		
	}
	
	public void removeLayoutComponent(PComponent comp) 
	{
		
	}
	
	public void invalidateLayout(PComponent comp) 
	{
		
	}

	/**
	 * Stacks both buttons at the bottom, decrement above increment, and gives the track everything
	 * above them. Example: a 16 by 200 bar with zero insets and 16-tall buttons puts increment at
	 * y 184, decrement at 168 and the track at 0,0,16,168; at height 20 each button gets 10 and
	 * the track gets 0.
	 */
	protected void layVertScrollbar(PScrollBar sb) 
	{
		Dimension sbSize = sb.getSize();
		Insets sbInsets = sb.getInsets();

		Dimension pref = incrButton.getPreferredSize();
		int incrButtonHeight = pref.height;
		Dimension.recycle(pref);
		pref = decrButton.getPreferredSize();
		int decrButtonHeight = pref.height;
		Dimension.recycle(pref);
		int sum = decrButtonHeight + incrButtonHeight;
		
		int h = sbSize.height - sbInsets.top - sbInsets.bottom;

		// if there isn't enough height to fit both buttons,
		// split the available height between them.
		if (h < sum) 
		{
			incrButtonHeight = decrButtonHeight = h/2;
		}
		
		// both buttons are placed at the bottom, the decrement one above the increment one
		int incrButtonY = sbSize.height - sbInsets.bottom - incrButtonHeight;
		int decrButtonY = incrButtonY - decrButtonHeight;
		int itemWidth = sbSize.width - (sbInsets.left + sbInsets.right);
		decrButton.setBounds(sbInsets.left, decrButtonY, 
			itemWidth, decrButtonHeight);

		incrButton.setBounds(sbInsets.left, incrButtonY,
			itemWidth, incrButtonHeight);

		trackRect.setBounds(sbInsets.left,  sbInsets.top,
				itemWidth, decrButtonY - sbInsets.top);

		// The thumb is recomputed after the track moves because its bounds come from trackRect.
		evaluateThumbLocation(sb);
		
		Recycler.recycle(sbSize);
		Recycler.recycle(sbInsets);
	}

	
	/**
	 * Any model change moves the thumb; setThumbBounds repaints only if the thumb actually moved.
	 */
	public void stateChanged(ChangeEvent e) 
	{
		evaluateThumbLocation(scrollbar);
	}

	
	/**
	 * The thumb length is the track length times visible amount over range, clamped between the
	 * min and max sizes; a thumb at least as long as the track is cleared. The position is (value
	 * minus min) over (range minus extent) of the free track, rounded by adding 0.5. Example:
	 * vertical track at y 0 of height 168, range 0 to 100, extent 20, value 40: length 33, free
	 * 135, y is 0.5 plus 67.5, so 68.
	 */
	protected void evaluateThumbLocation(PScrollBar sb) 
	{
		Insets sbInsets = sb.getInsets();
		float extent = sb.getVisibleAmount();
		// A range of zero or less takes the maximum thumb size, which clears the thumb whenever
		// that size reaches the track length.
		float range = sb.getMaximum() - sb.getMinimum();
		BoundaryModel model =  scrollbar.getModel();
		
		if (sb.getOrientation() == 1) 
		{
			float h = trackRect.height;
			int thumbH =
				(range <= 0) ? 
				getMaximumThumbSize().height : (int)(h * extent / range);

			int minSize = Math.max(thumbH, getMinimumThumbSize().height);
			thumbH = Math.min(minSize, getMaximumThumbSize().height);
			if (thumbH >= (int)h) 
			{
				setThumbBounds(0, 0, 0, 0); 
			} 
			else 
			{
				int maxPos = model.getMax() - (int)(extent);
				int thumbY;
				// At or past the last position the thumb is pinned to the track end; the test also
				// keeps range minus extent above zero whenever it is divided by.
				if (model.getValue() < maxPos) 
				{
					float a = (model.getValue() - model.getMin());
					float b = (range - extent);
					float x = 0.5f + (a * (h - thumbH) / b);
					thumbY = (int)x + (trackRect.y);
				} 
				else 
				{
					thumbY = trackRect.y + trackRect.height - thumbH;
				}

				// don't hang below trackRect
				if (thumbY + thumbH > trackRect.y + trackRect.height) 
				{
					thumbY =  trackRect.y + trackRect.height - thumbH;
				}

				setThumbBounds(trackRect.x,  thumbY, trackRect.width, thumbH);
			}
		} 
		else 
		{
			// Same formulas along the width, except the position is computed before the size test
			// and the value and limits come from the scroll bar rather than the model.
			float w = trackRect.width;
			int thumbW = (range <= 0) ? getMaximumThumbSize().width : (int)(w * (extent / range));

			int minSize = Math.max(thumbW, getMinimumThumbSize().width);
			thumbW = Math.min(minSize, getMaximumThumbSize().width);

			int thumbX = trackRect.x + trackRect.width - thumbW;
			if (sb.getValue() < sb.getMaximum() - sb.getVisibleAmount()) 
			{
				float a = (sb.getValue() - sb.getMinimum());
				float b = (range - extent);
				float c = 0.5f + (w - thumbW) * (a/b);
				thumbX = (int)(c) + trackRect.x;
			}

			if (thumbW >= (int)w) 
			{
				setThumbBounds(0, 0, 0, 0);
			} 
			else 
			{
				// don't hang past the end of trackRect
				if (thumbX + thumbW > trackRect.x + trackRect.width)
				{
					thumbX = trackRect.x + trackRect.width - thumbW;
				}

				setThumbBounds(thumbX, trackRect.y, thumbW, trackRect.height);
			}
		}
		Recycler.recycle(sbInsets);
	}

	
	/**
	 * Puts increment at the right end and decrement just left of it, with the track filling the
	 * rest from the left. Example: 200 wide with zero insets and 16-wide buttons puts increment at
	 * x 184, decrement at 168 and a track 168 wide.
	 */
	protected void layHorScrollbar(PScrollBar sb) 
	{
		Dimension sbSize = sb.getSize();
		Insets sbInsets = sb.getInsets();

		Dimension pref = incrButton.getPreferredSize();
		int incrButtonWidth = pref.width;
		Dimension.recycle(pref);
		pref = decrButton.getPreferredSize();
		int decrButtonWidth = pref.width;
		Dimension.recycle(pref);
		int sum = decrButtonWidth + incrButtonWidth;
		
		int w = sbSize.width - sbInsets.left - sbInsets.right;
		if (w < sum) 
		{
			incrButtonWidth = decrButtonWidth = w/2;
		}

		int itemHeight = sbSize.height - (sbInsets.top + sbInsets.bottom);
		incrButton.setBounds(sbSize.width - ( sbInsets.right + incrButtonWidth),
				sbInsets.top, incrButtonWidth, itemHeight);
		
		decrButton.setBounds(sbSize.width - (sbInsets.right + 
			incrButtonWidth + decrButtonWidth), sbInsets.top, decrButtonWidth, itemHeight);
		
		trackRect.setBounds(sbInsets.left, sbInsets.top,
				sbSize.width - (incrButtonWidth + decrButtonWidth + 
				sbInsets.left + sbInsets.right), itemHeight);
		evaluateThumbLocation(sb);
		
		Recycler.recycle(sbSize);
		Recycler.recycle(sbInsets);
	}

	
	/**
	 * Orientation 1 is laid out vertically and every other value horizontally.
	 */
	public void layout(PComponent c) 
	{
		PScrollBar sb = (PScrollBar)c;
		if (sb.getOrientation() == 1)
		{
			layVertScrollbar(sb);
		}
		else
		{
			layHorScrollbar(sb);
		}
	}

	
	/**
	 * Does nothing if the bounds are unchanged; otherwise it repaints the union of old and new.
	 * Example: old 0,40,16,20 and new 0,50,16,20 repaint 0,40,16,30.
	 */
	protected void setThumbBounds(int x, int y, int width, int height) 
	{
		if (	(thumbRect.x == x) &&
				(thumbRect.y == y) && 
				(thumbRect.width == width) &&
				(thumbRect.height == height))
		{
			return;
		}

		// repaint the union of the old and the new thumb area
		int x1 = x + width;
		int x2 = thumbRect.x + thumbRect.width;
		int y1 = y + height;
		int y2 = thumbRect.y + thumbRect.height;
		
		int minX = x < thumbRect.x ? x : thumbRect.x;
		int minY = y < thumbRect.y ? y : thumbRect.y;
		int maxX =  x1 < x2 ? x2 : x1;
		int maxY =  y1 < y2 ? y2 : y1;
		
		thumbRect.setBounds(x, y, width, height);
		this.scrollbar.repaint(minX, minY, maxX - minX, maxY - minY);
	}

	protected Rectangle getThumbBounds() 
	{
		return thumbRect;
	}

	protected Rectangle getTrackBounds() 
	{
		return trackRect;
	}

	/**
	 * Method used for scrolling the scrollbar by a block.
	 * @param direction the direction of the scroll
	 */
	protected void scrollByBlock(int direction) 
	{
		// Positive direction adds the block increment and any other value subtracts it; the whole
		// track is repainted so the new highlight shows.
		synchronized (this.scrollbar) 
		{
			int blockIncrement = this.scrollbar.getBlockIncrement();
			this.scrollbar.setValue(this.scrollbar.getValue() + (direction > 0 ? blockIncrement : -blockIncrement ));
			trackHighlight = direction > 0 ? INCREASE_HIGHLIGHT : DECREASE_HIGHLIGHT;
			scrollbar.repaint(trackRect.x, trackRect.y, trackRect.width, trackRect.height);
		}
	}

	/**
	 * Method used for scrolling the scrollbar by a unit.
	 * @param direction the direction of the scroll
	 */
	protected void scrollByUnit(int direction) 
	{
		// Unit steps move the value only and set no track highlight.
		synchronized (this.scrollbar) 
		{
			int amount = this.scrollbar.getUnitIncrement();
			int delta =  (direction > 0) ?  amount : -amount;
			this.scrollbar.setValue(delta + this.scrollbar.getValue());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseClicked(MouseEvent e) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseEntered(MouseEvent e) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseExited(MouseEvent e) 
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseMoved(MouseEvent e) 
	{
		
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseReleased(MouseEvent e) 
	{
		// Ends a drag and any repeat, repaints the track only if a highlight was showing, and
		// clears the adjusting flag that mousePressed set.
		if (! scrollbar.isEnabled())
		{
			return;
		}
		
		if (trackHighlight != NO_HIGHLIGHT) 
		{
			scrollbar.repaint(trackRect.x, trackRect.y, trackRect.width, trackRect.height);
		}

		trackHighlight = NO_HIGHLIGHT;
		isDragging = false;
		offset = 0;
		scrollTimer.stop();
		scrollbar.setValueIsAdjusting(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public void mousePressed(MouseEvent e) 
	{
		if (! scrollbar.isEnabled())
		{
			return;
		}
		// Stays true until mouseReleased for both dragging and track scrolling.
		scrollbar.setValueIsAdjusting(true);

		currentMouseX = e.getX();
		currentMouseY = e.getY();

		// A press on the thumb stores how far the pointer is from the thumb's leading edge, so
		// mouseDragged keeps that same grab point.
		if (thumbRect.contains(currentMouseX, currentMouseY)) 
		{
			offset = (scrollbar.getOrientation() == 0) ?
					currentMouseX - thumbRect.x : currentMouseY - thumbRect.y;
			isDragging = true;
			return;
		}
		
		isDragging = false;
		Dimension sbSize = scrollbar.getSize();
		int scrollBarWidth = 0;
		int pos = 0;
		
		// Without a thumb the click is compared with half the bar's full length, buttons included;
		// otherwise with the thumb's leading edge. Example: a horizontal bar 200 wide with no
		// thumb scrolls back for a click at x 60 and forward at 120.
		if (thumbRect.isEmpty()) 
		{
			scrollBarWidth = scrollbar.getOrientation() == 0 ? 
					sbSize.width >> 1 : sbSize.height >> 1;
		}
		else 
		{
			pos = scrollbar.getOrientation() == 0 ? 
					thumbRect.x : thumbRect.y;
		}
		
		switch (scrollbar.getOrientation()) {
			case 0: // horizontal
			{
				if (thumbRect.isEmpty()) 
				{
					direction = currentMouseX < scrollBarWidth ? -1 : 1;
				}
				else 
				{
					direction = currentMouseX < pos ? -1 : 1;
				}
			}
			break;
			
			case 1: // vertical
			{
				if (thumbRect.isEmpty()) 
				{
					direction = currentMouseY < scrollBarWidth ? -1 : 1;
				}
				else 
				{
					direction = currentMouseY < pos ? -1 : 1;
				}
			}
		}
		scrollByBlock(direction);

		// The timer restarts only if the pointer is still outside the thumb after the first block,
		// so a step that brings the thumb under the pointer does not repeat.
		if (!thumbRect.contains(currentMouseX, currentMouseY))
		{
			scrollTimer.stop();
			scrollTimer.start();
		}
		
		Recycler.recycle(sbSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public void mouseDragged(MouseEvent e) 
	{
		// The new leading edge is clamped between the track start, kept in the local named
		// direction, and the track end minus the thumb length, then mapped back to a value.
		if( !scrollbar.isEnabled() || (!isDragging) )
		{
			return;
		}
		
		BoundaryModel model = scrollbar.getModel();
		Insets sbInsets = scrollbar.getInsets();
		int currentMousePosition;
		int thumbSize;
		int direction = -1;
		int a, b, c;
		if( scrollbar.getOrientation() == 1 ) 
		{
			direction = trackRect.y;
			thumbSize = trackRect.y + trackRect.height - thumbRect.height;
			currentMousePosition = Math.min(thumbSize, Math.max(direction, e.getY() - offset ));
			setThumbBounds(thumbRect.x, currentMousePosition, thumbRect.width, thumbRect.height);
			a = model.getMax() - model.getExtent();
			c = (currentMousePosition - direction);
			b = trackRect.height;
		}
		else 
		{
			direction = trackRect.x;
			thumbSize = trackRect.x + trackRect.width - thumbRect.width;
			currentMousePosition = Math.min(thumbSize, Math.max(direction, e.getX() - offset ));
			setThumbBounds(currentMousePosition, thumbRect.y, thumbRect.width, thumbRect.height);
			a = model.getMax() - model.getExtent();
			c = (currentMousePosition - direction);
			b = trackRect.width;
		}

		int pos;
		// At the far end the value is exactly max minus extent; elsewhere it is min plus the
		// rounded share of travel. Example: travel 135 and thumb at 68 with max minus extent 80
		// give 0.5 plus 40.3, so 40.
		if( currentMousePosition == thumbSize ) 
		{
			pos = model.getMax() - model.getExtent();
		}
		else 
		{
			float min = model.getMin();
			float x =  0.5f + c * (a - min) / (thumbSize - direction);
			pos = (int)x + model.getMin();
		}
		scrollbar.setValue( pos );
		Recycler.recycle(sbInsets);
	}

	/**
	 * {@inheritDoc}
	 */
	public void actionPerformed(ActionEvent e) 
	{
		// Button clicks also set the shared direction field that later timer ticks read.
		Object obj = e.getSource();
		if (obj == incrButton || obj == decrButton) 
		{
			direction = obj == incrButton ? +1 : -1;
			scrollByUnit(direction);
		}
		else if (obj == scrollTimer) {
			// Timer ticks keep scrolling by blocks until the thumb reaches the last pressed
			// pointer position.
			if (shouldScroll(true, direction)) 
			{
				scrollByBlock(direction);
			} 
			else 
			{
				scrollTimer.stop();
			}
		}
	}

	/**
	 * Method used to determine if scrolling should happen.
	 */
	private boolean shouldScroll(boolean paintThumb, int direction) 
	{
		if (paintThumb) 
		{
			if (scrollbar.getOrientation() == 1) 
			{
				if(direction > 0)
				{
					if( thumbRect.y + thumbRect.height >= currentMouseY )
					{
						return false;
					}
				}
				else 
				{
					if( thumbRect.y <= currentMouseY )
					{
						return false;
					}
				}
			} 
			else 
			{
				if(direction > 0)
				{
					if( thumbRect.x + thumbRect.width >= currentMouseX )
					{
						return false;
					}
				}
				else 
				{
					if( thumbRect.x <= currentMouseX)
					{
						return false;					
					}
				}
			}
		}
		else 
		{
			if ( direction > 0 && scrollbar.getValue() + scrollbar.getVisibleAmount() 
					>= scrollbar.getMaximum() )
			{
				return false;
			}
				
			if ( direction < 0 && scrollbar.getValue() <= scrollbar.getMinimum())
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void propertyChange(PropertyChangeEvent e) 
	{
		String propName = e.getPropertyName();
		Object value = e.getNewValue();
		// A new model gets this change listener and the old one loses it, then the bar repaints
		// and lays out again.
		if (propName.equals("model")) 
		{
			BoundaryModel oldModel = (BoundaryModel) e.getOldValue();
			BoundaryModel newModel = (BoundaryModel) value;
			oldModel.removeChangeListener(this);
			newModel.addChangeListener(this);
			scrollbar.repaint();
			scrollbar.revalidate();
		} 
		else if (propName.equals("orientation")) 
		{
			// A hash code of 0 is taken as horizontal; for an Integer value that is the value 0
			// itself. The codes match installComponents.
			boolean hor = value.hashCode() == 0;
			if (hor) 
			{
				incrButton.setDirection(3);
				decrButton.setDirection(7);
			}
			else 
			{
				incrButton.setDirection(5);
				decrButton.setDirection(1);
			}
		}
	}

    /**
     * Thumb border insets cached by installDefaults and used by paintThumb2.
     */
    Insets  tbInsets;
    
	/**
	 * Defines the current mouse X coordinate
	 */
	int currentMouseX;
    
	/**
	 * Defines the current mouse Y coordinate
	 */	
	int currentMouseY;
	/**
	 * The direction of scrolling.
	 */
	protected int direction;

	/**
	 * Defines the color of the scroll bar component.
	 */
	protected Color scrollBarColor;

	/**
	 * Defines the speed of the scrolling.
	 */
	protected int scrollSpeed;

	/**
	 * Defines the border painted around the thumb.
	 */
	AbstractBorder thumbBorder;

	/**
	 * Defines the border painted around the scrollbar's track.
	 */
	AbstractBorder trackBorder;

	/**
	 * Defines thumb's offset according the scrollbar in horizontal or vertical way.
	 */
	int offset;
}
