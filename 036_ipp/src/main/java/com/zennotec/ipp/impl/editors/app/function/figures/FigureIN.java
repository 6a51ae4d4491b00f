/*
 * Paints an input terminal with no inputs and one output, choosing between two shared polygons by
 * the element's loop flag. Both paintFigure and getHandleBounds cast the element to IOElement and
 * read isLoop, so the element must be an IOElement or a ClassCastException follows. When a group
 * address is assigned, an image is drawn, and in loop mode the loop text replaces the default
 * label. The figure does not call super.paintFigure.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureIN extends ElementFigure implements HandleBounds
{
	/**
	 * Shared by every instance: a 35 by 40 shape whose left edge is notched in to x 10 at
	 * mid-height.
	 */
	protected static PointList figure = new PointList();
	/**
	 * Adds a point at (45, 20), so the loop shape is 45 wide and ends in a tip on the right.
	 */
	protected static PointList figureLoop = new PointList();

	static
	{
		figure.addPoint(0, 0);
		figure.addPoint(35, 0);
		figure.addPoint(35, 40);
		figure.addPoint(0, 40);
		figure.addPoint(10, 20);

		figureLoop.addPoint(0, 0);
		figureLoop.addPoint(35, 0);
		figureLoop.addPoint(45, 20);
		figureLoop.addPoint(35, 40);
		figureLoop.addPoint(0, 40);
		figureLoop.addPoint(10, 20);
	}

	public FigureIN(Element element)
	{
		super();

		this.element = element;
		setInputsCount(0, false);
		setOutputsCount(1, true);

		setToolTip(new FigureToolTip(this));
	}

	@Override
	public Rectangle getHandleBounds()
	{
		boolean loop = ((IOElement) element).isLoop();
		// Without loop the right 10 px are cropped out of the handles; with loop nothing is
		// cropped, since the loop polygon reaches x 45.
		return getBounds().getCropped(new Insets(0, 0, 0, loop ? 0 : 10));
	}

	@Override
	protected void paintFigure(Graphics g)
	{
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);

		// Drawn before the polygon, so in loop mode the polygon fill paints over it wherever the
		// two overlap; with a width of 45 the stub runs from x 35 to 45 at y 20.
		g.drawLine(r.width - 10, 20, r.width, 20);

		boolean loop = ((IOElement) element).isLoop();
		PointList poligon = loop ? figureLoop : figure;
		g.fillPolygon(poligon);
		g.drawPolygon(poligon);

		String text = Resources.getString("KNX");
		g.setFont(FontsHolder.BOLD_8_FONT);

		// Defaults to x 10 for the label; it drops to 5 only when both a group address is assigned
		// and loop is set.
		int x = 10;
		if (isGAAssigned())
		{
			g.drawImage(ResourceManager.getImage("IP_ga_13.png", null), 20, 3);
			if (loop)
			{
				text = ((IOElement) element).getLoop();
				x = 5;
			}
		}
		// Drawn last, so the label sits on top of the filled polygon.
		g.drawText(text, x, 25);

	}

}
