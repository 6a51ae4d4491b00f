package com.zennotec.cp.app.gui.basic;

import com.zalnoren.mgui.PComponent;

/**
 * An action of a button: its source and its type.
 */
public class KAction {

	private final PComponent source;
	private final int actionType;

	public KAction(PComponent source, int actionType) {
		this.source = source;
		this.actionType = actionType;
	}

	public PComponent getSource() {
		return source;
	}

	public int getActionType() {
		return actionType;
	}
}
