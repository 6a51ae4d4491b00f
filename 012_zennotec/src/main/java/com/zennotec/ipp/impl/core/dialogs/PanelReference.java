/*
 * Keeps the input widgets for one panel and reads their current values on demand. The name and
 * installation text are trimmed, but the combo text is returned as is.
 */
package com.zennotec.ipp.impl.core.dialogs;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

public class PanelReference {

	private Combo panelTypeCombo;
	private Text panelNameText;
	private Text panelInstallText;

	public PanelReference(Combo panelTypeCombo, Text panelNameText,
			Text panelInstallText) {
		this.panelTypeCombo = panelTypeCombo;
		this.panelNameText = panelNameText;
		this.panelInstallText = panelInstallText;
	}

	public String getPanelInstallText() {
		return panelInstallText.getText().trim();
	}

	public String getPanelNameText() {
		return panelNameText.getText().trim();
	}

	public String getPanelType() {
		return panelTypeCombo.getText();
	}

	/**
	 * Returns the combo's selected index, or -1 when nothing is selected.
	 */
	public int getSelectedDevice() {
		return panelTypeCombo.getSelectionIndex();
	}

	public Combo getPanelTypeCombo() {
		return panelTypeCombo;
	}
}
