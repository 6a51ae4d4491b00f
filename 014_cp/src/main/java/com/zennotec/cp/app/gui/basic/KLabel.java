package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.PLabel;

/**
 * A label of the panel applications, e.g. an image shown by its background.
 */
public class KLabel extends PLabel {

	public KLabel() {
		super();
	}
}
