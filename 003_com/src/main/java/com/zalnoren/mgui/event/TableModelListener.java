/*
 * Callback interface through which code receives TableModelEvent notifications of model changes.
 */
package com.zalnoren.mgui.event;

import java.util.EventListener;

public interface TableModelListener extends EventListener {
	public void tableChanged(TableModelEvent e);
}
