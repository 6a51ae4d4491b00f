/*
 * Paints an IN element in XOR mode by filling and outlining one of two inherited point lists, with
 * a Constants.ghostFillColor fill and a white edge. The element's isLoop flag picks between them.
 * The parent's paintFigure is not called.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureIN extends FigureIN{

	public FeedbackFigureIN(Element element) {
		super(element);
	}
	
	/******************************************************************************
	 * Draws the shape of the figure on the screen.
	 *****************************************************************************/
	protected void paintFigure(Graphics graphics) {
		// Under XOR mode the chosen polygon can be removed by painting it again at the same place.
		graphics.setXORMode(true);
		
		graphics.setForegroundColor(ColorConstants.white);
		
		Rectangle r = getBounds().getCopy();
		
		// After this shift, the point lists are read relative to the figure's top-left corner
		// rather than its parent's origin.
		graphics.translate(r.getLocation());
		
		graphics.setBackgroundColor(Constants.ghostFillColor);
		
		// The cast needs the element given to the constructor to be an IOElement, or a
		// ClassCastException is thrown here. When isLoop returns true, figureLoop is painted;
		// otherwise figure is painted.
		PointList poligon = ((IOElement) element).isLoop() ? figureLoop : figure;
		
		graphics.fillPolygon(poligon);
			
		graphics.drawPolygon(poligon);
	}

}
