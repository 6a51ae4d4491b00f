package com.zennotec.ipp.parameters.components;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Content and label provider of the sub-page tables of room-view, floor-plan and welcome screens.
 * The input is a list of {@link NameAndImageDataObject}; the columns are the name, the number (for
 * rows made with a number, shown empty when it is 0 or less), the image and the browse button.
 */
public class TableContentProvider extends LabelProvider implements IStructuredContentProvider,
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
		if (!(element instanceof NameAndImageDataObject)) {
			return ""; //$NON-NLS-1$
		}
		NameAndImageDataObject row = (NameAndImageDataObject) element;
		if (row.isNumbered()) {
			if (columnIndex == 1) {
				return row.getNumber() > 0 ? Integer.toString(row.getNumber()) : ""; //$NON-NLS-1$
			}
			if (columnIndex > 1) {
				columnIndex--;
			}
		}
		String text = null;
		if (columnIndex == 0) {
			text = row.getName();
		} else if (columnIndex == 1) {
			text = row.getImage();
		}
		return text == null ? "" : text; //$NON-NLS-1$
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
