/*
 * Supplies a viewer label for each element: a Locale's display name, or a localized message for
 * anything else.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;

import java.util.Locale;

import org.eclipse.jface.viewers.LabelProvider;

public class LanguageLabelProvider extends LabelProvider {

	public LanguageLabelProvider() {
	}

	public String getText(Object element) {
		String result;
		if (element instanceof Locale) {
			Locale locale = (Locale) element;
			// The name is written in the application's message locale rather than in the system
			// default.
			result = locale.getDisplayName(Messages.getLocale());
		}
		else {
			// Anything that is not a Locale has its toString() value used as a message key.
			result = Messages.getString(element.toString());
		}
		return result;
	}
}
