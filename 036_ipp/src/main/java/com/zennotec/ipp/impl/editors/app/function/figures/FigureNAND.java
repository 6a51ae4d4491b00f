/*
 * Draws a NAND gate at the NAND element's fixed default size: a white body box with an "&" label,
 * an output bubble, two input stubs with arrowheads and one output stub. Two input anchors sit on
 * the left edge at a quarter and three quarters of the height, and one output anchor sits on the
 * right edge at mid-height. Each anchor is stored in the shared terminal map under its terminal
 * name and in the input or output list. Selection handles frame only the body, excluding the pin
 * stubs.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.NANDElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

/**
 * A simple {@link com.zennotec.ipp.impl.editors.app.function.figures.ElementFigure}
 * to support the visual representation of NAND gates
 */
public class FigureNAND extends ElementFigure implements HandleBounds {
		
	/*
	 * The size
	 */
	protected static final Dimension SIZE = NANDElement.defaultSize;
	
	/**
	 * Child figure placed by the XY layout; its constraint is reset on every paint.
	 */
	private Label label;
	
	/**
	 * Constructor
	 */
	public FigureNAND() {
		
		// firstly set the layout manager to XY
		this.setLayoutManager(new XYLayout());
		
		
		FixedConnectionAnchor c = new FixedConnectionAnchor(this);
		c.offsetH = 0;
		c.offsetV = SIZE.height / 4;
		connectionAnchors.put(NANDElement.TERMINALS_IN[0], c);
		inputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = 0;
		// Division comes first, so for a height of 42 the offset is 42/4*3 = 30, matching lineY*3
		// in paintFigure rather than 31.
		c.offsetV = SIZE.height / 4 * 3;
		connectionAnchors.put(NANDElement.TERMINALS_IN[1], c);
		inputConnectionAnchors.addElement(c);
		
		c = new FixedConnectionAnchor(this);
		c.offsetH = SIZE.width;
		c.offsetV = SIZE.height / 2;
		connectionAnchors.put(NANDElement.TERMINALS_OUT[0], c);
		outputConnectionAnchors.addElement(c);
		
		label = new Label();
		label.setText("&"); //$NON-NLS-1$
		add(label);
	}
	
	public void setBounds(Rectangle rect) {
		super.setBounds(rect);
	}
	
	public Rectangle getHandleBounds() {
		// Insets are top, left, bottom, right: 10 px trims the input stubs and 12 px the bubble
		// and output stub, so handles hug the body rectangle.
		return this.getBounds().getCropped(new Insets(0,10,0,12));
	}
	
	public void setConstraint(IFigure child, Object constraint) {
		super.setConstraint(child, constraint);
	}
	
	public Dimension getPreferredSize(int wHint, int hHint) {
		return SIZE;
	}
	
	protected void paintFigure(Graphics g) {		

		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());
		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);
		
		// Label is sized from the current bounds width: a width of 60 gives a 44-pixel-wide label
		// starting at x 8.
		setConstraint(label, new Rectangle(8, 10, r.width - 16, 21));
		
		g.fillRectangle(10,0,SIZE.width-23,SIZE.height-1);
		g.drawRectangle(10,0,SIZE.width-23,SIZE.height-1);
		
		// A 6-pixel inversion bubble, vertically centred, between the body's right edge and the
		// 5-pixel output stub.
		g.drawOval(SIZE.width-12, (SIZE.height/2)-3,6, 6);
		
		// Same quarter-height step as the anchors, so the stubs line up with where connections
		// attach.
		int lineY = SIZE.height / 4;
		
		g.drawLine(0, lineY, 10, lineY);
		// The two short lines form a chevron pointing into the body at each input.
		g.drawLine(11, lineY - 5, 16, lineY);
		g.drawLine(16, lineY, 11, lineY + 5);
		
		g.drawLine(0, lineY * 3, 10, lineY * 3);
		g.drawLine(11, (lineY * 3) - 5, 16, lineY * 3);
		g.drawLine(16, lineY * 3, 11, (lineY * 3) + 5);
		
		g.drawLine(SIZE.width - 5, lineY * 2, SIZE.width, lineY * 2);
		
		// A pulse-shaped polyline five pixels either side of the lower input's level.
		g.drawPolyline(new int[] {21, (lineY * 3) + 5, 26, (lineY * 3) + 5, 26, (lineY * 3) - 5, 31, (lineY * 3) - 5, 31, (lineY * 3) + 5, 36, (lineY * 3) + 5});
		
		// Asks the label to lay out again after its constraint changed.
		label.invalidate();
	}
	
	public String toString() {
		return "NAND Figure";
	}
}
