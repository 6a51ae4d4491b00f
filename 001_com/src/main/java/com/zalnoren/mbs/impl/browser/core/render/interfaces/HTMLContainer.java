package com.zalnoren.mbs.impl.browser.core.render.interfaces;

public interface HTMLContainer {
	/**
	 * Returns if tag equals endTag of this container
	 * @param tag the tag
	 * @return <code>true</code> in case
	 */
	boolean equalsEndTag(int tag);	
}
