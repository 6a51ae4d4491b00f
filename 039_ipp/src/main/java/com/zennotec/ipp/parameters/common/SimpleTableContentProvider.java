package com.zennotec.ipp.parameters.common;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Content and label provider of a table whose input is a list of rows, each row a list of the
 * column texts.
 */
public class SimpleTableContentProvider extends LabelProvider implements IStructuredContentProvider,
		ITableLabelProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof List) {
			return ((List<?>) inputElement).toArray();
		}
		return new Object[0];
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	public String getColumnText(Object element, int columnIndex) {
		if (element instanceof List) {
			List<?> row = (List<?>) element;
			if (columnIndex < row.size() && row.get(columnIndex) != null) {
				return row.get(columnIndex).toString();
			}
			return ""; //$NON-NLS-1$
		}
		return columnIndex == 0 && element != null ? element.toString() : ""; //$NON-NLS-1$
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
