/*
 * Draws the drag feedback ghost of a NAND gate in XOR mode: the body rectangle, the output bubble
 * and the three pin stubs, without arrowheads, label or pulse mark.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.Constants;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Rectangle;

public class FeedbackFigureNAND extends FigureNAND {
	
	@Override
	protected void paintFigure(Graphics g) {
		g.setXORMode(true);
		
		g.setForegroundColor(ColorConstants.white);
		Rectangle r = getBounds().getCopy();
		g.translate(r.getLocation());
		
		g.setBackgroundColor(Constants.ghostFillColor);
		
		// Matches the solid figure's body, inset 10 on the left for the input stubs and leaving
		// room on the right for the bubble and output stub.
		g.fillRectangle(10,0,SIZE.width-23,SIZE.height-1);
		g.drawRectangle(10,0,SIZE.width-23,SIZE.height-1);
		
		g.fillOval(SIZE.width-12, (SIZE.height/2)-3,6, 6);
		g.drawOval(SIZE.width-12, (SIZE.height/2)-3,6, 6);
		
		int lineY = SIZE.height / 4;
		
		g.drawLine(0, lineY, 10, lineY);
		g.drawLine(0, lineY * 3, 10, lineY * 3);
		g.drawLine(SIZE.width - 5, lineY * 2, SIZE.width, lineY * 2);
	}

}
