package com.zennotec.cp.app.gui.basic;

/**
 * Receives the actions of a button: pressed (rising edge), held (long press), released after a
 * short or a long press.
 */
public interface KActionListener {

	public void longPress(KAction action);

	public void risingEdge(KAction action);

	public void releasedLong(KAction action);

	public void releasedShort(KAction action);
}
