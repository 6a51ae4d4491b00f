package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.objects.IObject;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Follows the selection in the editors and opens the context help of the selected object. The
 * ids are the keys of contexthelp.properties.
 */
public class HelpSelectionListener implements SelectionListener {

	private HelpArea helpArea;

	public HelpSelectionListener(HelpArea helpArea) {
		this.helpArea = helpArea;
	}

	public void widgetSelected(SelectionEvent e) {
		if (e.data instanceof IObject) {
			openContextHelp((IObject) e.data);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}

	/**
	 * Opens the help of the object's kind; without an object, the help of the project.
	 */
	public void openContextHelp(IObject object) {
		helpArea.openHelp(getContextId(object));
	}

	/**
	 * @return "context.panel", "context.screen" … after the object's type; "context.project"
	 *         for none.
	 */
	static String getContextId(IObject object) {
		if (object == null || object.getType() == null) {
			return "context.project"; //$NON-NLS-1$
		}
		return "context." + object.getType().name().toLowerCase(); //$NON-NLS-1$
	}
}
