/*
 * Fills an expandable composite with one placeholder label reading "This is Parameters area." on
 * the library background color; init runs the superclass init first, then colors expandComposite
 * and adds the label to it.
 */
package com.zennotec.ipp.impl.parameters;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.resources.ColorHolder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * 
 * Expandable composite showing the parameters area.
 *
 */
public class ParametersComposite extends DefaultExpandComposite {


	public ParametersComposite(Composite parent) {
		super(parent);
	}
	
	
	@Override
	protected void init() {
		super.init();
		
		expandComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		// create label
		Label label = new Label(expandComposite, SWT.NONE);
		// FILL_BOTH plus grabbing excess space on both axes lets the label take all free room,
		// offset 10 pixels down and 3 right.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.verticalIndent = 10;
		gd.horizontalIndent = 3;
		label.setText("This is Parameters area.");
		label.setLayoutData(gd);
		label.setBackground(ColorHolder.libraryBackgroundColor);
	}
}
