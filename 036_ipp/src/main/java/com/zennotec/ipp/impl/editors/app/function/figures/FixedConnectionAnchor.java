package com.zennotec.ipp.impl.editors.app.function.figures;

import org.eclipse.draw2d.AbstractConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PrecisionPoint;
import org.eclipse.draw2d.geometry.Rectangle;

/**
 * A terminal at a fixed offset from a corner of its figure. The offsets count from the left
 * (leftToRight) or the right edge, and from the top (topDown) or the bottom edge.
 */
public class FixedConnectionAnchor extends AbstractConnectionAnchor {

	public boolean leftToRight = true;
	public boolean topDown = true;
	public int offsetH;
	public int offsetV;

	public FixedConnectionAnchor(IFigure owner) {
		super(owner);
	}

	/**
	 * The terminal in absolute coordinates; the reference point does not move it.
	 */
	public Point getLocation(Point reference) {
		Rectangle r = getOwner().getBounds();
		int x = leftToRight ? r.x + offsetH : r.right() - offsetH;
		int y = topDown ? r.y + offsetV : r.bottom() - offsetV;
		Point p = new PrecisionPoint(x, y);
		getOwner().translateToAbsolute(p);
		return p;
	}

	public Point getReferencePoint() {
		return getLocation(null);
	}

	/**
	 * True for an input terminal that already holds a connection: an input takes one connection
	 * only, while outputs take several.
	 */
	public boolean isConnected() {
		if (!(getOwner() instanceof ElementFigure)) {
			return false;
		}
		ElementFigure figure = (ElementFigure) getOwner();
		if (figure.element == null || !figure.inputConnectionAnchors.contains(this)) {
			return false;
		}
		String name = figure.getConnectionAnchorName(this);
		return name != null && figure.element.getTargetConnection(name) != null;
	}
}
