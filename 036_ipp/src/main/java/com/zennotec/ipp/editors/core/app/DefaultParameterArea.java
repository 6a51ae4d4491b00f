package com.zennotec.ipp.editors.core.app;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * Default parameters area placed inside an expand bar
 *
 */
public class DefaultParameterArea extends DefaultExpandComposite
{
	public DefaultParameterArea(Composite parent)
	{
		super(parent);
	}

	/**
	 * This only delegates to the inherited init, so the area behaves as its parent class does.
	 */
	@Override
	protected void init()
	{
		super.init();
	}
}
