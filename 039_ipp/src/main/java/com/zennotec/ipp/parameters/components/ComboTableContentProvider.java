package com.zennotec.ipp.parameters.components;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

import com.zennotec.ipp.core.properties.PropertyDescriptor;

/**
 * Content and label provider of the sub-page table of grid/swap screens. The input is a list of
 * {@link NameAndFieldsDataObject}; the columns are the name, the field count and the state count,
 * the allowed value of the row's STATES property at the row's index (the combo cell shows it).
 */
public class ComboTableContentProvider extends LabelProvider implements IStructuredContentProvider,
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
		if (!(element instanceof NameAndFieldsDataObject)) {
			return ""; //$NON-NLS-1$
		}
		NameAndFieldsDataObject row = (NameAndFieldsDataObject) element;
		Object text = null;
		switch (columnIndex) {
		case 0:
			text = row.getName();
			break;
		case 1:
			text = row.getFields();
			break;
		case 2:
			PropertyDescriptor pd = row.getPD();
			List<Object> states = pd == null ? null : pd.getAllowedValues();
			if (states != null && row.getStateIndex() >= 0 && row.getStateIndex() < states.size()) {
				text = states.get(row.getStateIndex());
			}
			break;
		default:
			break;
		}
		return text == null ? "" : text.toString(); //$NON-NLS-1$
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
