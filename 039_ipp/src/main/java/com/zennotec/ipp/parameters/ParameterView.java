/*
 * Hosts the parameter area as a view. createControl builds a margin-free single-column composite,
 * creates one ParameterArea in it, keeps it in a static field and registers the show and hide
 * runnables as core actions. The static helpers forward to that area, and releaseParams disposes
 * it and clears the field, so further calls do nothing.
 */
package com.zennotec.ipp.parameters;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.IView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ParameterView implements IView {
	
	Composite viewComposite;
		
	/**
	 * Static so the static helpers can reach it without a view instance; each createControl call
	 * replaces it.
	 */
	static ParameterArea parameterArea;
	
	
	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.IView#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		viewComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginHeight = 0;
  		gridLayout.marginWidth = 0;
  		gridLayout.horizontalSpacing = 0;
  		gridLayout.verticalSpacing = 0;
  		gridLayout.marginHeight = 0;
  		gridLayout.marginWidth = 0;
  		gridLayout.verticalSpacing = 0;
  		gridLayout.horizontalSpacing = 0;
  		
  		// The grid goes on the parent so viewComposite, with its fill-both data, takes the whole
  		// view.
  		parent.setLayout(gridLayout);
		
		parent.layout(true);

		viewComposite.setBackgroundMode(SWT.INHERIT_NONE);

		GridLayout gl = new GridLayout(1, false);
		
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;

		viewComposite.setLayout(gl);
		GridData data = new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.FILL_BOTH);
		data.verticalIndent = 0;
		data.verticalAlignment = SWT.FILL;

		viewComposite.setLayoutData(data);
		
		//create parameters screen
		parameterArea = new ParameterArea(viewComposite);
		
		// The ids bind to the static-state runnables, so they affect whichever ParameterArea was
		// created last.
		IPPCore.getInstance().registerAction("com.zennotec.ipp.view.show", new ParameterArea.ShowParametersArea());
		IPPCore.getInstance().registerAction("com.zennotec.ipp.view.hide", new ParameterArea.HideParametersArea());
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.IView#openView()
	 */
	public void openView() {
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.IView#closeView()
	 */
	public void closeView() {
	}
	
	public static void removeMetaDataListeners() {
		if (parameterArea != null)
			parameterArea.removeMetaDataListeners();		
	}

	public static void releaseParams() {
		if (parameterArea != null) {
			parameterArea.dispose();
			parameterArea = null;
		}
	}
	
}
