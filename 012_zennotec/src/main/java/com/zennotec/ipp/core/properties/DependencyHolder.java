/*
 * Contract for a descriptor whose edit and visibility state others depend on: dependents register
 * as listeners, and the ignore-state flag makes Dependencies skip it.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

public interface DependencyHolder {


	public abstract void valueChanged(IObject obj, DependencyHolder triggeringHolder);
	
	public void addListener(DependencyHolder listener);
	public abstract String getId();
	public abstract boolean isVisible(IObject obj);
	public abstract boolean isEditable(IObject obj);
	public abstract boolean isIgnoreState(IObject obj) ;
	public abstract void setIgnoreState(boolean ignoreState);

}
