/*
 * Sets up a box figure with one output whose input count depends on whether the node has a
 * CYCLE_TIME property, and paints it as a white outlined rectangle.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureRANDOM extends ElementFigure implements HandleBounds {
	
	public FigureRANDOM(Element element) {
		this.element = element;
		
		// The property must hold an Integer, or this cast throws ClassCastException.
		Integer wait = (Integer) element.getNode().getProperty("CYCLE_TIME");
		
		// one input only when no cycle time is set
		if (wait == null) {
			// Any stored value, 0 or 500 alike, gives zero inputs; the value itself is never used.
			wait = 1;
		}
		else
			wait = 0;
		
		setInputsCount(wait, false);
		setOutputsCount(1, true);

		setToolTip(new com.zennotec.ipp.impl.editors.app.function.figures.FigureToolTip(this));
	}
	
	@Override
	public Rectangle getHandleBounds() {
		return getBounds().getCropped(new Insets(0, 10, 0, 10));
	}
	
	@Override
	protected void paintFigure(Graphics g) {
		Rectangle r = getBounds().getCopy();

		g.translate(r.getLocation());

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);

		g.fillRectangle(10, 0, r.width - 21, r.height - 1);
		g.drawRectangle(10, 0, r.width - 21, r.height - 1);
		
		super.paintFigure(g);
	}
}
