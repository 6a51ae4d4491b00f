/*
 * Callback interface through which code receives PropertyChangeEvent notifications.
 */
package com.zalnoren.mgui.event;

import java.util.EventListener;

public interface PropertyChangeListener extends EventListener {
	public void propertyChange(PropertyChangeEvent e);
}
