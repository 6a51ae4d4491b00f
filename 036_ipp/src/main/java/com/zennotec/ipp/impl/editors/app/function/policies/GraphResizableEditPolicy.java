package com.zennotec.ipp.impl.editors.app.function.policies;

import com.zennotec.ipp.impl.editors.app.function.model.Element;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editpolicies.ResizableEditPolicy;

/**
 * While an element is dragged, shows the ghost of its own shape: the FeedbackFigure class named
 * after the element (ANDElement gets FeedbackFigureAND). Elements without one get the plain
 * rectangle ghost.
 */
public class GraphResizableEditPolicy extends ResizableEditPolicy {

	private static final String FIGURES_PKG = "com.zennotec.ipp.impl.editors.app.function.figures"; //$NON-NLS-1$

	protected IFigure createDragSourceFeedbackFigure() {
		Object model = getHost().getModel();
		IFigure figure = model instanceof Element ? createFeedbackFigure((Element) model) : null;
		if (figure == null) {
			return super.createDragSourceFeedbackFigure();
		}
		figure.setBounds(getInitialFeedbackBounds());
		addFeedback(figure);
		return figure;
	}

	private static IFigure createFeedbackFigure(Element element) {
		String name = element.getClass().getSimpleName();
		if (name.endsWith("Element")) { //$NON-NLS-1$
			name = name.substring(0, name.length() - "Element".length()); //$NON-NLS-1$
		}
		Class<?> clazz;
		try {
			clazz = Class.forName(FIGURES_PKG + ".FeedbackFigure" + name); //$NON-NLS-1$
		} catch (ClassNotFoundException e) {
			return null;
		}
		try {
			return (IFigure) clazz.getConstructor(Element.class).newInstance(element);
		} catch (NoSuchMethodException e) {
			try {
				return (IFigure) clazz.getConstructor().newInstance();
			} catch (Exception e1) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
