/*
 * Paints a white, black-outlined block whose drawing and handle area both leave a 10 px strip free
 * on the left and right. It sets two inputs, two outputs and a tooltip at construction;
 * paintFigure draws the box and then hands the already translated Graphics to ElementFigure.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureEQUAL extends ElementFigure implements HandleBounds
{

	public FigureEQUAL(Element element)
	{
		super();

		this.element = element;
		setInputsCount(2, false);
		setOutputsCount(2, true);

		setToolTip(new FigureToolTip(this));
	}

	@Override
	public Rectangle getHandleBounds()
	{
		return getBounds().getCropped(new Insets(0, 10, 0, 10));
	}

	@Override
	protected void paintFigure(Graphics g)
	{
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);
		
		// With a bounds width of 100 the box runs from x 10 to 89, because drawRectangle covers
		// width plus one pixel. The -1 on the height keeps the bottom edge inside the bounds.
		g.fillRectangle(10, 0, r.width-21, r.height-1);
		g.drawRectangle(10, 0, r.width-21, r.height-1);

		super.paintFigure(g);
	}
}
