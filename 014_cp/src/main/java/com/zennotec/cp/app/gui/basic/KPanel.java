package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.PPanel;

/**
 * A panel of the panel applications.
 */
public class KPanel extends PPanel {

	/**
	 * @param layout the layout manager, null to place the children by their bounds
	 * @param name the name of the panel
	 */
	public KPanel(LayoutManager layout, String name) {
		super(layout);
		setName(name);
	}
}
