/*
 * Draws a junction as a black filled circle of the junction element's default size and exposes
 * eight fixed connection anchors. Four input terminals and four output terminals sit at the same
 * four points: the middle of the top, right, bottom and left edges. Each anchor is registered
 * twice, in the shared terminal map under its terminal name and in the input or output list. The
 * preferred size is always the fixed size, and the handle bounds are the full figure bounds.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.JunctionElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

/**
 * A simple {@link com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure}
 * to support the visual representation of junctions
 */
public class FigureJunction extends ElementFigure implements HandleBounds {
		
	/*
	 * The size
	 */
	protected static final Dimension SIZE = JunctionElement.defaultSize;
	
	/**
	 * Constructor
	 */
	public FigureJunction() {
		
		// firstly set the layout manager to XY
		this.setLayoutManager(new XYLayout());
		
		
		// Anchor offsets are relative to the figure's origin; for an example size of 10 by 10 the
		// four points are (5,0), (10,5), (5,10) and (0,5).
		FixedConnectionAnchor c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width / 2;
		c.offsetV = 0;
		connectionAnchors.put(JunctionElement.TERMINALS_IN[0], c);
		inputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width;
		c.offsetV = SIZE.height / 2;
		connectionAnchors.put(JunctionElement.TERMINALS_IN[1], c);
		inputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width / 2;
		c.offsetV = SIZE.height;
		connectionAnchors.put(JunctionElement.TERMINALS_IN[2], c);
		inputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = 0;
		c.offsetV = SIZE.height / 2;
		connectionAnchors.put(JunctionElement.TERMINALS_IN[3], c);
		inputConnectionAnchors.addElement(c);
		
		// Output anchors repeat the input positions, so a connection can enter or leave at any
		// side.
		c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width / 2;
		c.offsetV = 0;
		connectionAnchors.put(JunctionElement.TERMINALS_OUT[0], c);
		outputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width;
		c.offsetV = SIZE.height / 2;
		connectionAnchors.put(JunctionElement.TERMINALS_OUT[1], c);
		outputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width / 2;
		c.offsetV = SIZE.height;
		connectionAnchors.put(JunctionElement.TERMINALS_OUT[2], c);
		outputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = 0;
		c.offsetV = SIZE.height / 2;
		connectionAnchors.put(JunctionElement.TERMINALS_OUT[3], c);
		outputConnectionAnchors.addElement(c);
		
	}
	
	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
	}
	
	public Rectangle getHandleBounds() {
		// Zero insets give handles around the whole circle.
		return this.getBounds().getCropped(new Insets(0,0,0,0));
	}
	
	public void setConstraint(IFigure child, Object constraint) {
		super.setConstraint(child, constraint);
	}
	
	/**
	 * Ignores the hints, so layouts always get the fixed default size.
	 */
	public Dimension getPreferredSize(int wHint, int hHint) {
		return SIZE;
	}
	
	protected void paintFigure(Graphics g) {		

		Rectangle r = getBounds().getCopy();
		// Shifts drawing to the figure's location so the oval can be painted at local coordinates
		// 0,0.
		g.translate(r.getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.black);
		g.fillOval(0, 0, SIZE.width, SIZE.height);
	}
	
	public String toString() {
		return "Junction Figure";
	}
}
