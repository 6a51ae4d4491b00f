/*
 * Paints an IPOUT element in XOR mode as the inherited figure polygon, filled with
 * Constants.ghostFillColor and then outlined in white. The parent's paintFigure is not called, so
 * only this polygon is drawn.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureIPOUT extends FigureIPOUT{

	public FeedbackFigureIPOUT(Element element) {
		super(element);
	}
	
	/******************************************************************************
	 * Draws the shape of the figure on the screen.
	 *****************************************************************************/
	protected void paintFigure(Graphics graphics) {
		// XOR mode affects the fill and the outline alike, so painting the polygon twice in one
		// place restores the background.
		graphics.setXORMode(true);
		
		graphics.setForegroundColor(ColorConstants.white);
		
		Rectangle r = getBounds().getCopy();
		
		graphics.translate(r.getLocation());
		
		graphics.setBackgroundColor(Constants.ghostFillColor);
		
		// The fill goes first so the white outline drawn after it stays visible, and both calls
		// use the same translated coordinates.
		graphics.fillPolygon(figure);
			
		graphics.drawPolygon(figure);
	}

}
