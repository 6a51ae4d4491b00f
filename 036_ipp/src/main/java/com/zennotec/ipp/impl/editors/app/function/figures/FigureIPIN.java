/*
 * Paints an IP input terminal with no inputs and two outputs. paintFigure draws a fixed 35 by 60
 * notched polygon, then two 10 px output stubs and a bold label. The handle bounds leave out the
 * 10 px stub column on the right. Like FigureIN, it does not call super.paintFigure.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureIPIN extends ElementFigure implements HandleBounds
{
	/**
	 * Shared across instances; the point (10, 30) notches the left edge in at half of the 60 px
	 * height.
	 */
	protected static PointList figure = new PointList();

	static
	{
		figure.addPoint(0, 0);
		figure.addPoint(35, 0);
		figure.addPoint(35, 60);
		figure.addPoint(0, 60);
		figure.addPoint(10, 30);
	}

	public FigureIPIN(Element element)
	{
		super();

		this.element = element;
		setInputsCount(0, false);
		setOutputsCount(2, true);

		setToolTip(new FigureToolTip(this));
	}

	@Override
	public Rectangle getHandleBounds()
	{
		// crop rectangle to right output connectors
		return getBounds().getCropped(new Insets(0, 0, 0, 10));
	}

	@Override
	protected void paintFigure(Graphics g)
	{
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);

		g.fillPolygon(figure);
		g.drawPolygon(figure);

		// Both stubs end at the right edge of the bounds, at y 20 and y 40; with a width of 45
		// each runs from x 35 to 45, just past the polygon's right side at x 35.
		g.drawLine(r.width - 10, 20, r.width, 20);
		g.drawLine(r.width - 10, 40, r.width, 40);

		g.setFont(FontsHolder.BOLD_8_FONT);
		// The label sits at y 45, below both stubs and inside the 60 px polygon.
		g.drawText(Resources.getString("IP"), 10, 45);
	}
}
