/*
 * Draws the drag feedback for a junction as a ghost-filled circle in XOR mode over the canvas,
 * reusing the junction's size and anchors.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureJunction extends FigureJunction {
	

	@Override
	protected void paintFigure(Graphics g) {
		// XOR lets a second paint at the same spot erase the ghost.
		g.setXORMode(true);
		
		g.setForegroundColor(ColorConstants.white);
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());
		
		g.setBackgroundColor(Constants.ghostFillColor);
		g.fillOval(0,0,SIZE.width,SIZE.height);
		g.drawOval(0,0,SIZE.width,SIZE.height);
	}
	
}
