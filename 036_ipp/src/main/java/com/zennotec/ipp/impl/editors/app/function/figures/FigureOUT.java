/*
 * Paints an output terminal as a tag shape pointing right, picking one of two shared outlines by
 * the element's loop flag, with a label and an optional icon.
 */
package com.zennotec.ipp.impl.editors.app.function.figures;

import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.impl.editors.app.function.Resources;
import com.zennotec.ipp.impl.editors.app.function.model.Element;
import com.zennotec.ipp.impl.editors.app.function.model.FakeElement;
import com.zennotec.ipp.impl.editors.app.function.model.IOElement;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.handles.HandleBounds;

public class FigureOUT extends ElementFigure implements HandleBounds {

	/**
	 * Both outlines are 45 wide and 40 high; this one starts at x 10.
	 */
	protected static PointList figure = new PointList();
	/**
	 * This outline starts at x 0 and cuts a notch in to (10,20) on the left side.
	 */
	protected static PointList figureLoop = new PointList();

	static
	{
		figure.addPoint(10,0);
		figure.addPoint(35,0);
		figure.addPoint(45,20);
		figure.addPoint(35,40);
		figure.addPoint(10,40);

		figureLoop.addPoint(0,0);
		figureLoop.addPoint(35,0);
		figureLoop.addPoint(45,20);
		figureLoop.addPoint(35,40);
		figureLoop.addPoint(0,40);
		figureLoop.addPoint(10,20);
	}

	public FigureOUT(Element element) {
		this.element = element;

		setInputsCount(1, false);
		setOutputsCount(0, true);

		setToolTip(new com.zennotec.ipp.impl.editors.app.function.figures.FigureToolTip(this));
	}

	@Override
	public Rectangle getHandleBounds() {
		boolean loop = ((IOElement)element).isLoop();
		// Trims 10 pixels on the left only for the plain outline, matching where each outline
		// begins; the right side is never trimmed.
		return getBounds().getCropped(new Insets(0, loop?0:10, 0, 0));
	}

	@Override
	protected void paintFigure(Graphics g) {
		if (element instanceof FakeElement)
			return;

		Rectangle r = getBounds().getCopy();

		g.translate(r.getLocation());

		// Drawn before the colors are set, so it uses whatever foreground color the graphics
		// already holds.
		g.drawLine(0, 20, 10, 20);

		g.setForegroundColor(ColorConstants.black);
		g.setBackgroundColor(ColorConstants.white);

		String text = Resources.getString("KNX");

		int x = 15;

		boolean loop = ((IOElement)element).isLoop();

		PointList poligon = loop ? figureLoop : figure; 
		g.fillPolygon(poligon);
		g.drawPolygon(poligon);
		
		g.setFont(FontsHolder.BOLD_8_FONT);
		
		// If isGAAssigned is true, an icon goes at (20,3), and a loop element shows its loop text
		// at x 5 instead of the KNX string at x 15.
		if(isGAAssigned())
		{
			g.drawImage(ResourceManager.getImage("IP_ga_13.png", null), 20, 3);
			if(loop)
			{
				text = ((IOElement)element).getLoop();
				x = 5;
			}
		}
		g.drawText(text, x, 25);

		g.drawPolygon(poligon);
	}
}
