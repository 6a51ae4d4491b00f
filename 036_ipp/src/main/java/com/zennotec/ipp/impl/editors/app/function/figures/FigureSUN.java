/*
 * Renders a logic element with one input and two outputs as a white, black-outlined box with free
 * 10-pixel strips at the left and right.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureSUN extends ElementFigure implements HandleBounds {

	public FigureSUN(Element element) {
		
		// FigureToolTip reads parent.element when constructed, so this assignment comes first.
		this.element = element;

		setInputsCount(1, false);
		setOutputsCount(2, true);
		
		setToolTip(new FigureToolTip(this));
	}
	
	public Rectangle getHandleBounds() {
		
		// Removes the side strips so that the handles frame the drawn box only.
		return getBounds().getCropped(new Insets(0,10,0,10));
	}

	@Override
	protected void paintFigure(Graphics g) {
		
		Rectangle r = getBounds().getCopy();
		
		// Shifts the origin to the figure's corner so the rectangles below use local coordinates.
		g.translate(r.getLocation());
        g.setForegroundColor(ColorConstants.black);
        g.setBackgroundColor(ColorConstants.white);
        g.fillRectangle(10, 0, r.width-21, r.height-1);
        g.drawRectangle(10, 0, r.width-21, r.height-1);
		
		super.paintFigure(g);
	}
}
