/*
 * Stands in as a figure that paints nothing and takes the full bounds as its handle area. It sets
 * an input count, sets no output count and no tooltip, and toString labels it with the node's NAME
 * property.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureFake extends ElementFigure implements HandleBounds
{

	public FigureFake(Element element)
	{
		super();

		this.element = element;
		setInputsCount(1, true);
	}

	@Override
	public Rectangle getHandleBounds()
	{
		return getBounds();
	}

	@Override
	protected void paintFigure(Graphics g)
	{
		// Keep this figure invisible
	}

	@Override
	public String toString()
	{
		// String concatenation turns a null NAME property into the text "null".
		return "Figure Fake : " + element.getNode().getProperty("NAME");
	}
}
