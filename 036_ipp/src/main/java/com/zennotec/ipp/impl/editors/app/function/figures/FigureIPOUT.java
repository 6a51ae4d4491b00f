/*
 * Paints an IP output terminal with one input and no outputs: a polygon pointing right, a 10 px
 * input stub on the left and a bold label. Handles leave out the left stub column. If the element
 * is a FakeElement, paintFigure returns before touching the Graphics, so that figure stays
 * invisible.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.FakeElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureIPOUT extends ElementFigure implements HandleBounds
{
	/**
	 * Starts at x 10 so the left 10 px stay free for the input stub, and ends in a tip at (45,
	 * 20).
	 */
	protected static PointList figure = new PointList();

	static
	{
		figure.addPoint(10, 0);
		figure.addPoint(35, 0);
		figure.addPoint(45, 20);
		figure.addPoint(35, 40);
		figure.addPoint(10, 40);
	}

	public FigureIPOUT(Element element)
	{
		super();

		this.element = element;
		setInputsCount(1, false);
		setOutputsCount(0, true);

		setToolTip(new FigureToolTip(this));
	}
	
	@Override
	public Rectangle getHandleBounds()
	{
		// crop rectangle to left input connectors
		return getBounds().getCropped(new Insets(0, 10, 0, 0));
	}

	@Override
	protected void paintFigure(Graphics g)
	{
		if (element instanceof FakeElement)
		{
			// Returning here skips the translate too, so nothing in the Graphics state is changed
			// for fake elements.
			return;
		}

		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);

		g.fillPolygon(figure);
		g.drawPolygon(figure);

		// Joins the left edge to the polygon at y 20, the same height as the polygon's tip.
		g.drawLine(0, 20, 10, 20);
		
		g.setFont(FontsHolder.BOLD_8_FONT);
		g.drawText(Resources.getString("IP"), 15, 25);

	}
}
