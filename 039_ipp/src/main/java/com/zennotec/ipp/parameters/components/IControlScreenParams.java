/*
 * Contract for a control screen parameter panel that lists sub pages in a table: row data,
 * rebuilding, adding rows, choosing images and the row limit.
 */
package com.zennotec.ipp.parameters.components;

import java.util.List;

import org.eclipse.jface.viewers.TableViewer;

public interface IControlScreenParams {

	public TableViewer getTableViewer();
	public void updateData();
	public void addElement();
	public List<Object> getData();
	public void browseImage(final Object data);
	public int getMaxTableElementsCount();
	
}
