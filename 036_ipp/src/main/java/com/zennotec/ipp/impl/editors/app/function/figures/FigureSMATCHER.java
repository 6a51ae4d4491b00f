/*
 * Renders a logic element whose input count depends on the node's PARAM_COUNT property, with three
 * outputs, as a white outlined box with 10-pixel side margins.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureSMATCHER extends ElementFigure implements HandleBounds {

	public FigureSMATCHER(Element element) {
		
		this.element = element;

		// The property has to hold a Byte, because any other type throws ClassCastException here.
		// A missing property falls back to 1 below.
		Byte params = (Byte)element.getNode().getProperty("PARAM_COUNT");
		
		if (params == null) {
			
			params = 1;
		}
		
		// Two fixed inputs plus one for each parameter, so the default of 1 gives 3 inputs.
		int inputs = 2 + params;
		
		setInputsCount(inputs, false);
		setOutputsCount(3, true);
		
		setToolTip(new FigureToolTip(this));
	}
	
	public Rectangle getHandleBounds() {
		
		return getBounds().getCropped(new Insets(0,10,0,10));
	}

	@Override
	protected void paintFigure(Graphics g) {
		
		Rectangle r = getBounds().getCopy();
		
		g.translate(r.getLocation());
        g.setForegroundColor(ColorConstants.black);
        g.setBackgroundColor(ColorConstants.white);
        g.fillRectangle(10, 0, r.width-21, r.height-1);
        g.drawRectangle(10, 0, r.width-21, r.height-1);
		
		super.paintFigure(g);
	}
}
