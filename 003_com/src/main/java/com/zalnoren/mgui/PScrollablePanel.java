/*
 * A panel that answers a scroll container's sizing questions through the Scrollable methods, with
 * the answers set by four fields. Negative increments fall back to computed defaults. The fits
 * fields either pick a fixed rule (always, never, default) or, when not negative, act as a width
 * or height compared with the preferred size.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.AbstractLayout;
import com.zalnoren.mgui.layout.BorderLayout;

public class PScrollablePanel extends PPanel implements Scrollable
{
	public static final int FITS_WIDTH_ALWAYS = -3;

	public static final int FITS_WIDTH_NEVER = -2;
	
	public static final int FITS_WIDTH_DEFAULT = -1;
	
	public static final int FITS_HEIGHT_ALWAYS = -3;

	public static final int FITS_HEIGHT_NEVER = -2;
	
	public static final int FITS_HEIGHT_DEFAULT = -1;

	protected int unitIncrement;

	protected int blockIncrement; 

	protected int fitsWidth;

	protected int fitsHeight;
	
	/** Constructor */
	public PScrollablePanel()
	{
		super(new BorderLayout());
		// FITS_HEIGHT_DEFAULT and FITS_WIDTH_DEFAULT are both -1, so this puts both axes on the
		// default rule.
		this.fitsWidth = this.fitsHeight = FITS_HEIGHT_DEFAULT;
		// -1 makes both increment getters use their computed fallbacks.
		this.blockIncrement = this.unitIncrement = -1;
	}

	public PScrollablePanel(AbstractLayout layout, int unitIncrement, int blockIncrement, int fitsWidth, int fitsHeight)
	{
		super(layout);
		this.fitsWidth = fitsWidth;
		this.fitsHeight = fitsHeight;
		this.unitIncrement = unitIncrement;
		this.blockIncrement = blockIncrement;
	}

	public Dimension getScrollableSize()
	{
		Dimension pref = getPreferredSize();
		// The preferred size only grows when the panel sits in a PViewport whose own parent is a
		// PScrollPane; in any other case it is returned unchanged.
		if((this.fitsWidth == FITS_WIDTH_ALWAYS || this.fitsHeight == FITS_HEIGHT_ALWAYS) && this.parent instanceof PViewport)
		{
			PComponent sp = this.parent.getParent();
			if(sp instanceof PScrollPane)
			{
				// leave room for the scroll bars of the enclosing scroll pane
				if(this.fitsWidth == FITS_WIDTH_ALWAYS)
				{
					pref.width += ((PScrollPane)sp).getScrollBar(1).getPreferredSize().width;
				}
				if(this.fitsHeight == FITS_HEIGHT_ALWAYS)
				{
					pref.height += ((PScrollPane)sp).getScrollBar(0).getPreferredSize().height;
				}
			}
		}
		return pref;
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation)
	{
		// With the default -1 this returns 8; any value of zero or above is returned as set.
		return this.unitIncrement < 0 ? 8 : this.unitIncrement;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation)
	{
		// By default one visible width horizontally (orientation 0) and one visible height vertically.
		return this.blockIncrement < 0 ? (orientation == 1 ? visibleRect.height : visibleRect.width) : this.blockIncrement;
	}

	public boolean getScrollableFitsWidth(int visibleWidth)
	{
		switch(this.fitsWidth)
		{
			case FITS_WIDTH_ALWAYS:
				return true;
			case FITS_WIDTH_NEVER:
				return false;
			case FITS_WIDTH_DEFAULT:
				return visibleWidth >= getPreferredSize().width;
			default:
				// A non-negative fitsWidth acts as a fixed width, e.g. 200 against a preferred
				// width of 150 gives true.
				return this.fitsWidth >= getPreferredSize().width;
		}
	}

	public boolean getScrollableFitsHeight(int visibleHeight)
	{
		switch(this.fitsHeight)
		{
			case FITS_HEIGHT_ALWAYS:
				return true;
			case FITS_HEIGHT_NEVER:
				return false;
			case FITS_HEIGHT_DEFAULT:
				Dimension pref = getPreferredSize();
				// The finally block hands the preferred Dimension to Dimension.recycle only after
				// the comparison has produced the return value.
				try
				{
					return visibleHeight >= pref.height;
				}
				finally
				{
					Dimension.recycle(pref);
				}
			default:
				pref = getPreferredSize();
				try
				{
					return this.fitsHeight >= pref.height;
				}
				finally
				{
					Dimension.recycle(pref);
				}
		}
	}

	public void setScrollableBlockIncrement(int i)
	{
		this.blockIncrement = i;
	}
	
	public void setFitsHeight(int i)
	{
		this.fitsHeight = i;
	}

	public int getFitsHeight()
	{
		return this.fitsHeight;
	}
	
	public void setFitsWidth(int i)
	{
		this.fitsWidth = i;
	}

	public int getFitsWidth()
	{
		return this.fitsWidth;
	}

	public void setScrollableUnitIncrement(int i)
	{
		this.unitIncrement = i;
	}

}
