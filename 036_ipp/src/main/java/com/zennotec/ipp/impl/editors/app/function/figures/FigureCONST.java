/*
 * Shows a CONST element, with no inputs and one output, as a fixed 35x40 polygon drawn from the
 * figure's origin rather than scaled to its bounds. getHandleBounds trims only the right 10
 * pixels, because the body starts at x=0.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureCONST extends ElementFigure implements HandleBounds {

	/**
	 * The list is built once in the static block and is painted by every CONST figure, so changing
	 * its points changes all of them.
	 */
	protected static PointList figure;
	static {
		figure = new PointList();
		figure.addPoint(0, 0);
		figure.addPoint(35, 0);
		figure.addPoint(35, 40);
		figure.addPoint(0, 40);
	}
	
	public FigureCONST(Element element) {
		this.element = element;
		setInputsCount(0, false);
		setOutputsCount(1, true);
		setToolTip(new FigureToolTip(this));
	}
	
	@Override
	public Rectangle getHandleBounds() {
		// Bounds 45 wide give handle bounds 35 wide, matching the polygon's width.
		return getBounds().getCropped(new Insets(0, 0, 0, 10));
	}

	@Override
	protected void paintFigure(Graphics g) {
		// setup
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);
		
		// main body
		g.fillPolygon(figure);
		g.drawPolygon(figure);
		
		// paint anchors
		super.paintFigure(g);
	}
}
