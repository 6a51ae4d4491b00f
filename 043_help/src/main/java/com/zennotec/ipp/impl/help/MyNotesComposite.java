/*
 * Fills the my notes section with one localized label, read from the my.notes.label message and
 * stretched across the area on the library background. dispose disposes expandComposite and clears
 * the field, so any later call does nothing.
 */
package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.help.Messages;
import com.zennotec.ipp.library.util.DefaultExpandComposite;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Composite for associating my notes with the selected object.
 *
 */
public class MyNotesComposite extends DefaultExpandComposite {
		
	/**
	 * Constructor.
	 * @param parent the parent composite.
	 */
	public MyNotesComposite(Composite parent) {
		
		super(parent);
		
	}
	
	/**
	 * Create the ui for this composite.
	 * @see com.zennotec.ipp.library.util.DefaultExpandComposite#init()
	 */
	protected void init() {
		
		super.init();
		
		expandComposite.setBackground(ColorHolder.libraryBackgroundColor);
		
		Label label = new Label(expandComposite, SWT.NONE);
		GridData labelData = new GridData(GridData.FILL_BOTH);
		labelData.grabExcessHorizontalSpace = true;
		labelData.grabExcessVerticalSpace = true;
		// Together with the horizontal indent below, this sets the text 3 pixels from the left and
		// 10 from the top.
		labelData.verticalIndent = 10;
		labelData.horizontalIndent = 3;
		label.setText(Messages.getString("my.notes.label"));
		label.setLayoutData(labelData);
		label.setBackground(ColorHolder.libraryBackgroundColor);
		
	}
	
	/**
	 * Disposer.
	 * @see com.zennotec.ipp.library.util.DefaultExpandComposite#dispose()
	 */
	public void dispose() {
		
		if (expandComposite != null) {
			
			expandComposite.dispose();
			expandComposite = null;
			
		}
		
	}
	
}
