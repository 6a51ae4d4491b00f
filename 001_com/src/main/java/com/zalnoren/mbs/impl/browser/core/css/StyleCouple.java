/*
 * Pairs a priority with the CSSProperties it applies to.
 */
package com.zalnoren.mbs.impl.browser.core.css;

public class StyleCouple {

	public int priority;
	public CSSProperties cssProperties;

	public StyleCouple(int priority, CSSProperties cssProperties) {
		this.priority = priority;
		this.cssProperties = cssProperties;
	}
}
