/*
 * Carries a named property's old and new values from a source object to PropertyChangeListener
 * code, and can be reused through Recycler: getInstance fills either a recycled or a new instance,
 * and recycle hands it back once the recycle() callback has cleared its references.
 */
package com.zalnoren.mgui.event;

import com.zalnoren.mgui.Recyclable;
import com.zalnoren.mgui.Recycler;

import java.util.EventObject;

public class PropertyChangeEvent extends EventObject implements Recyclable {
	protected String propertyName;
	
	protected Object newValue;
	protected Object oldValue;

	/**
	 * Cached Class object of this class, resolved on first use in getInstance through findClass.
	 */
	static Class class$com$zalnoren$mgui$event$PropertyChangeEvent;
	
	public PropertyChangeEvent(Object source, String propertyName, 
							   Object oldVal, Object newVal) {
		super(source);
		
		this.propertyName = propertyName;
		this.newValue = newVal;
		this.oldValue = oldVal;
	}
	
	public String getPropertyName() {
		return propertyName;
	}
	
	public Object getNewValue() {
		return newValue;
	}
	
	public Object getOldValue() {
		return oldValue;
	}
	
	/**
	 * When Recycler yields no instance a new event is built; otherwise every field, the inherited
	 * source included, is overwritten, so nothing from the earlier use survives.
	 */
	public static PropertyChangeEvent getInstance(Object source, String propertyName, Object oldValue, Object newValue) { 
		PropertyChangeEvent event = (PropertyChangeEvent)Recycler.getRecycled((class$com$zalnoren$mgui$event$PropertyChangeEvent == null ? (class$com$zalnoren$mgui$event$PropertyChangeEvent = findClass("com.zalnoren.mgui.event.PropertyChangeEvent")) : class$com$zalnoren$mgui$event$PropertyChangeEvent));
		if (event == null) {
			event = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
		} else {
			event.source = source;
			event.propertyName = propertyName;
			event.newValue = newValue;
			event.oldValue = oldValue;
		}
		
		return event;
	}
	
	public static void recycle(PropertyChangeEvent event) { 
		Recycler.recycle(event);
	}
	
	public void initCycle() { }
	
	/**
	 * Drops every reference, source included, so a pooled event keeps none of its values alive.
	 */
	public void recycle() {
		propertyName = null;
		newValue = null;
		oldValue = null;
		source = null;		
	}
	
	public boolean disableRecycle() {
		return false;
	}

	static Class findClass(String class_name) {
		try {
			return Class.forName(class_name);
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
