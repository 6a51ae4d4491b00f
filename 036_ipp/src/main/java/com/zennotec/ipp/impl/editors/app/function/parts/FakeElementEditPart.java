/*
 * Edit part for placeholder elements: the figure is zero by zero in size and placed at
 * (3000,3000), and the part cannot be selected, so the user can neither see it nor pick it.
 */
package com.zennotec.ipp.impl.editors.app.function.parts;

import com.zennotec.ipp.impl.editors.app.function.figures.FigureFake;
import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;

public class FakeElementEditPart extends AbstractElementEditPart  {

	protected IFigure createFigureForModel() {
	    IFigure fake = new FigureFake((Element)getModel());
	    fake.setSize(0, 0);
	    fake.setLocation(new Point(3000,3000));
	    return fake;
	}
	
	public boolean isSelectable() { 
		return false; 
	}
}
