package com.zennotec.ipp.impl.editors.app.function.model;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.impl.editors.app.function.LogicEditorApplication;

import org.eclipse.draw2d.IFigure;

/**
 * Base of the KNX and IP input and output elements. A loop holds the group addresses that this
 * element shares with an element of the other direction, one per line; null means no loop.
 */
public abstract class IOElement extends Element {

	private static final long serialVersionUID = 1L;

	private String loop = null;

	public IOElement(IGenericContainer parent) {
		super(parent);
	}

	public boolean isLoop() {
		return loop != null;
	}

	public String getLoop() {
		return loop;
	}

	/**
	 * Sets the loop text and repaints the element's figure, which shows it.
	 */
	public void setLoop(String loop) {
		this.loop = loop;
		if (LogicEditorApplication.editor != null) {
			IFigure figure = LogicEditorApplication.editor.findFigure(this);
			if (figure != null) {
				figure.repaint();
			}
		}
	}
}
