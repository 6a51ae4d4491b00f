/*
 * Sets up a box figure with one output and one input more than the node's INPUT_COUNT, then paints
 * a white bordered rectangle before ElementFigure's own painting.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureMULTIPLEX extends ElementFigure implements HandleBounds {
	
	public FigureMULTIPLEX(Element element) {
		this.element = element;
		
		Byte inputsCount = (Byte) element.getNode().getProperty("INPUT_COUNT");

		// Without the property the count starts at two, so the figure gets three inputs; a stored
		// 4 gives five.
		if (inputsCount == null) {
			inputsCount = 2;
		}
		
		// one input more than the configured count
		inputsCount++;

		setInputsCount(inputsCount, false);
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
		
		// The translation set above is still active here, so the superclass draws relative to the
		// figure's top-left corner.
		super.paintFigure(g);
	}
}
