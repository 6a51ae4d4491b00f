/*
 * Provides text-only labels: a group node shows its wrapped application's localized group, a leaf
 * shows its name, and non-node elements fall back to the default text.
 */
package com.zennotec.ipp.parameters.applications;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class ApplicationsLabelProvider extends LabelProvider {

	@Override
	public Image getImage(Object element) {
		return null;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof ApplicationNode) {
			ApplicationNode appNode = (ApplicationNode)element;
			if (appNode.isCategory()) {
				return appNode.getApplication().getLocalizedGroup();
			} else {
				return ((ApplicationNode)element).getName();
			}
		} else {
			return super.getText(element);
		}
	}
	
}
