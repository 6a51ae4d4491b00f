/*
 * Supplies a viewer's elements from a list of Locale objects and keeps the last input so
 * getElements() can return it.
 */
package com.zennotec.ipp.impl.core.dialogs;

import java.util.List;
import java.util.Locale;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LanguageContentProvider implements IStructuredContentProvider {

    private List<Locale> elements;

    public LanguageContentProvider() {
    }

    public Object[] getElements(Object inputElement) {
        // Assumes the input is a List of Locale. Any other input type fails at runtime when the
        // list is used.
        elements = (List<Locale>) inputElement;
        return elements.toArray();
    }

    public List<Locale> getElements() {
        // Returns null until the viewer has requested elements at least once.
        return elements;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput,
            Object newInput) {
    }
}
