/*
 * Callback that IPExpandBar invokes after each header click toggles a content.
 */
package com.zennotec.ipp.core.gui.expand;

public interface IPExpandBarListener {

	public void expandBarStateChanged(IPExpandBarEvent evt);
}
