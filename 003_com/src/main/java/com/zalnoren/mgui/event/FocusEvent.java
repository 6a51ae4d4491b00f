package com.zalnoren.mgui.event;

import com.zalnoren.mgui.Focusable;

/**
 * The event which notifies PComponents about focus state changes.
 *
 */
public class FocusEvent extends Event {
	
	/**
	 * PComponent has gained the input focus.
	 */
	public static final int FOCUS_GAINED = 1004;
	
	/**
	 * PComponent has lost the input focus.
	 */
	public static final int FOCUS_LOST = 1005;
	
	/**
	 * If true, then the focus will be back.
	 */
	protected boolean temporary = false;
	
	/**
	 * The component that receives the focus after the event is handled.
	 */
	protected Focusable proxy;
	
	/**
	 * Initializes new FocusEvent with specified source and type.
	 * 
	 * @param source	source of the event
	 * @param id		type of the event
	 * @param temporary	flag that shows if the focus change will be regranted to
	 *					this component
	 */
	public FocusEvent(Focusable source, int id, boolean temporary) {
		// No proxy is given, so getProxy returns null and toString prints "proxy=null".
		this(source, null, id, temporary);
	}
	
	/**
	 * Initializes new FocusEvent with specified source and type and a proxy.
	 * 
	 * @param source	source of the event
	 * @param proxy		the component that will be set to the old one
	 *					after finishing handle the FocusEvent	
	 * @param id		type of the event
	 * @param temporary	flag that shows if the focus change will be regranted	
	 * to this component
	 */
	public FocusEvent(Focusable source, Focusable proxy, int id, 
			boolean temporary) {
		super(source, id);
		this.temporary = temporary;
		// The proxy is stored as given. It is a separate component from the source and may be
		// null.
		this.proxy = proxy;
	}
	
	/**
	 * Return the component that will receive the focus after finishing handle 
	 * the FocusEvent.
	 * 
	 * @return the component that will receive the focus after finishing handle 
	 * the FocusEvent
	 */
	public Focusable getProxy() {
		return proxy;
	}
	
	/**
	 * Return if the focus change is temporary.
	 * 
	 * @return true if the focus change is temporary
	 */
	public boolean isTemporary() {
		return temporary;
	}
	
	public String toString() {
		String type = "unknown type";
		
		// Ids other than FOCUS_GAINED (1004) and FOCUS_LOST (1005) print "unknown type".
		switch (id) {
		case FocusEvent.FOCUS_GAINED:
			type = "FOCUS_GAINED";
			break;
		case FocusEvent.FOCUS_LOST:
			type = "FOCUS_LOST";
			break;
		}

		// The output starts with the type name, not the class name. The temporary flag is shown as
		// "temporary" or "permanent".
		return type + "[source=" + getSource() + ", proxy="
		+ getProxy() + "]" + (temporary ? ", temporary" : ", permanent");
	}
}
