/*
 * Passes a toggled section to listeners: getSource returns the content composite, not the bar, and
 * getExpandControls returns the bar's live title table.
 */
package com.zennotec.ipp.library.util;

import java.util.Hashtable;

public class IPExpandBarEvent  {

    private IPExpandBar bar;
    private Object control;

    public IPExpandBarEvent(IPExpandBar bar, Object control) {

    	this.bar = bar;
    	this.control = control;
    }


    public IPExpandBar getIPExpandBar() {
        return bar;
    }


    public Hashtable getExpandControls() {
        return bar.controlsTable;
    }

    public Object getSource() {
        return control;
    }

}
