/*
 * Groups template hits under a template node, taking its name from that node. It can also find a
 * nested template group among its own children.
 */
package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.impl.library.overview.tree.template.TemplateElement;

import java.util.Iterator;

public class TemplateParentSearchElement extends ParentSearchElement {
	public TemplateParentSearchElement(TemplateElement template) {
		super(template);
	}
	
	/**
	 * Scans direct children only, not deeper levels. Returns the first template group whose
	 * TemplateElement equals tElement, or null when none matches.
	 */
	public TemplateParentSearchElement getParentTemplate(TemplateElement tElement) {
		for (Iterator iterator = children.iterator(); iterator.hasNext();) {
			SearchElement element = (SearchElement) iterator.next();
			if (element instanceof TemplateParentSearchElement) {
				if (((TemplateParentSearchElement)element).getElement().equals(tElement))
					return (TemplateParentSearchElement)element;
			}
		}
		return null;
	}
	
	@Override
	public String getName() {
		return ((TemplateElement)element).getName();
	}
	
	@Override
	public TemplateElement getElement() {
		return (TemplateElement)element;
	}
}
