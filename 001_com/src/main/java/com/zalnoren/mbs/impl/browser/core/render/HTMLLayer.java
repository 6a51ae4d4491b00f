/*
 * Transparent overlay panel that paints the render view's non-static positive content within its
 * clip. It is made visible just for painting, and those visibility changes are shielded from
 * hierarchy events and repaints on the render view. Both contains methods return false, so hit
 * tests never select the layer. It also listens to its own focus changes and prints a message for
 * each.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.PoolManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

public class HTMLLayer extends PPanel implements FocusListener
{
	RenderViewImpl renderView;

	public HTMLLayer(RenderViewImpl renderView)
	{
		this.renderView = renderView;
		addFocusListener(this);
	}

	public void dispose()
	{
		renderView = null;
		super.dispose();
	}

	/**
	 * Paints the panel first, then copies the clip into a pooled rectangle, lets the render view
	 * draw within it and returns the rectangle to the pool. renderView must be set, so painting
	 * after dispose is not valid.
	 */
	public void paint(Graphics gr)
	{
		super.paint(gr);

		Rectangle rect = PoolManager.getRectangle();
		gr.getClipBounds(rect);

		renderView.paintNonStaticsPositive(gr, rect);

		PoolManager.recycleRectangle(rect);
	}

	public void focusGained(FocusEvent fe)
	{
		System.out.println("Layer Focused");
	}

	public void focusLost(FocusEvent fe)
	{
		System.out.println("Layer Defocused");
	}

	public void beforePaint()
	{
		this.setVisible(true);
	}

	public void afterPaint()
	{
		this.setVisible(false);
	}

	/**
	 * The render view's hierarchy-event and repaint suppression flags are raised around the
	 * visibility change and then set to false afterwards, not restored to their earlier values.
	 */
	public void setVisible(boolean fl)
	{
		renderView.setFlag(PComponent.AVOID_HIERARCHY_EVENTS, true);
		renderView.setFlag(PComponent.AVOID_REPAINT, true);
		renderView.setFlag(PComponent.AVOID_REPAINT, true);
		super.setVisible(fl);
		renderView.setFlag(PComponent.AVOID_HIERARCHY_EVENTS, false);
		renderView.setFlag(PComponent.AVOID_REPAINT, false);
		renderView.setFlag(PComponent.AVOID_REPAINT, false);
	}

	public boolean contains(int x, int y)
	{
		return false;
	}

	public boolean contains(Point p)
	{
		return false;
	}
}
