/*
 * Represents one template hit under a template parent. The row's name comes from the wrapped
 * TemplateElement, and the element getter is narrowed to that type.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;

public class TemplateChildSearchElement extends SearchElement {
	public TemplateChildSearchElement(ParentSearchElement parent, TemplateElement element) {
		super(parent, element);
	}

	@Override
	public String getName() {
		return ((TemplateElement)element).getName();
	}

	@Override
	public boolean isParent() {
		return false;
	}
	
	@Override
	public TemplateElement getElement() {
		return (TemplateElement)element;
	}
}
