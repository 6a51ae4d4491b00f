/*
 * A DOMException subclass that passes its code and message to the parent.
 */
package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.DOMException;

public class DOMExceptionImpl extends DOMException {
	
	public DOMExceptionImpl(short code, String message) {
		super(code, message);
	}
}
