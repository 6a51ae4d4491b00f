/*
 * Supplies the list viewer's labels: a property descriptor group shows its name key, any other
 * element falls back to the default label text, and no element gets an image.
 */
package com.zennotec.ipp.parameters.panel;

import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ListPropertiesLabelProvider extends LabelProvider {

	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.LabelProvider#getImage(java.lang.Object)
	 */
	public Image getImage(Object element) {
		return null;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.LabelProvider#getText(java.lang.Object)
	 */
	public String getText(Object element) {
		if (element instanceof PropertyDescriptorGroup) {
			PropertyDescriptorGroup el = (PropertyDescriptorGroup)element;
			// The name key is shown as it is, and the dialog's sorter orders entries by this text.
			return el.getNameKey();
		}
		return super.getText(element);
	}

}
