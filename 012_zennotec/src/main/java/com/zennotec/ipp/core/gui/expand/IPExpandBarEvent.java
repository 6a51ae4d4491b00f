/*
 * Carries a single toggle to IPExpandBarListener objects: the bar that fired it and the content
 * composite that was shown or hidden.
 */
package com.zennotec.ipp.core.gui.expand;

import java.util.Hashtable;

import org.eclipse.swt.widgets.Composite;

public class IPExpandBarEvent {

	private IPExpandBar bar;
	private Object control;
	
	public IPExpandBarEvent(IPExpandBar bar, Object control) {
		this.bar = bar;
		this.control = control;
	}
	
	public IPExpandBar getIPExpandBar(){
		return bar;
	}
	
	public Hashtable<String, Composite> getExpandControls(){
		// Returns the bar's own table, not a copy.
		return bar.controlsTable;
	}
	
	public Object getSource(){
		return control;
	}
}
