/*
 * Paints a block whose input count is read from the node's INPUT_COUNT property, with one output,
 * a tooltip and the same inset white box as its siblings. Handles are cropped 10 px on the left
 * and right.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureMAX extends ElementFigure implements HandleBounds
{

	public FigureMAX(Element element)
	{
		super();

		this.element = element;
		// The cast needs a Byte value; any other non-null type throws ClassCastException.
		Byte inputs = (Byte) element.getNode().getProperty("INPUT_COUNT");
		if (inputs == null)
		{
			// A missing property falls back to two inputs, so a node with INPUT_COUNT 4 gets four
			// and one without it gets two.
			inputs = 2;
		}
		setInputsCount(inputs, false);

		setOutputsCount(1, true);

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
		
		g.fillRectangle(10, 0, r.width-21, r.height-1);
		g.drawRectangle(10, 0, r.width-21, r.height-1);

		super.paintFigure(g);
	}
}
