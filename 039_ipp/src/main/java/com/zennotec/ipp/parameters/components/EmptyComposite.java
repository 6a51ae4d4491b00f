/*
 * Provides an expandable section with the parameters background color and no content.
 */
package com.zennotec.ipp.parameters.components;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.resources.ColorHolder;

import org.eclipse.swt.widgets.Composite;

public class EmptyComposite extends DefaultExpandComposite {

	public EmptyComposite(Composite parent) {
		super(parent);
		expandComposite.setBackground(ColorHolder.parametersBackgroundColor);
	}
}
