package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.cp.sys.dpe.DPLanguage;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;

import java.util.Hashtable;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Create a modal dialog that let the user browse the available languages and
 * return with the selected one.
 */
public class BrowseLanguageDialog extends SettingDialog {
	/**
	 * Index 0 holds the language key and index 1 the country key; both stay null unless OK was
	 * pressed.
	 */
	private String[] values = new String[2];
	private String[] visualisations = new String[2];

	private Combo comboLang;
	private Combo comboCountry;

	private Vector<ComboElement> langValues;
	private Vector<ComboElement> countryValues;
	
	/**
	 * Shared by every dialog instance and must be set through setGAData before the content is
	 * built, or the combo builders fail on a null table.
	 */
	private static Hashtable<String, Object> GAData;
	
	/**
	 * Expected to be a two-character language part followed directly by the country part.
	 */
	private String lastSelected = null;


	public BrowseLanguageDialog(Shell parent) {
		super(parent, Messages.getString("program.options.auto.load.project.own.button"));
	}
	public BrowseLanguageDialog(Shell parent, DPLanguage language) {
		this(parent);
		lastSelected = language.getAsString();
	}

	public BrowseLanguageDialog(Shell parent, String language) {
		this(parent);
		lastSelected = language;
	}

	@SuppressWarnings("unchecked")
	public static void setGAData(Hashtable<String, Object> data) {
		// Hashtable.clone copies the table but not its values, so later changes to the caller's
		// table do not reach the dialog.
		GAData = (Hashtable<String, Object>) data.clone();
	}
	
	/**
	 * Build a modal dialog to select the project's languages.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	protected void initContent(Composite parent) {

		Composite centerComposite = new Composite(parent, SWT.NONE);
		centerComposite.setFont(FontsHolder.HEADINGS_FONT);
		GridData gd = new GridData(SWT.CENTER, SWT.FILL, false, true);
		centerComposite.setLayoutData(gd);
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 5;
		gl.marginRight = 0;
		gl.verticalSpacing = 5;
		gl.horizontalSpacing = 0;
		centerComposite.setLayout(gl);
		

		// Language selection
		Label l1 = new Label(centerComposite, SWT.NONE);
		l1.setText("Language"); 
		this.getComboLanguage(0, centerComposite);

		// Country selection
		l1 = new Label(centerComposite, SWT.NONE);
		l1.setText("Country");
		this.getComboCountry(1, centerComposite);
		
		
		if (lastSelected != null) {
			// A string shorter than two characters throws here; "enGB" splits into "en" and "GB".
			String lang = lastSelected.substring(0, 2);
			String country = lastSelected.substring(2);
			
			// findItem falls back to 0, so an unknown code selects the first entry.
			comboLang.select(findItem(lang, true));
			comboCountry.select(findItem(country, false));
		}
	}

	/**
	 * Fill in the values for the languages combobox
	 * @param groupIndex: the index of the group
	 * @param parent: the parent composite
	 */
	private void getComboLanguage(int groupIndex, Composite parent) {

		this.comboLang = new Combo(parent, SWT.READ_ONLY);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		this.comboLang.setLayout(gl);
		GridData gd = new GridData();
		gd.horizontalIndent = 5;
		this.comboLang.setLayoutData(gd);
		
		String[] items = null;
		this.langValues = new Vector<ComboElement>();

		// Group 0 holds languages and group 1 countries; item 3 of group 0 is read from
		// "value_0_3_string". A missing count fails when it is unboxed.
		int valueIndex = (Integer)GAData.get("valuesCount_" + groupIndex);
		items = new String[valueIndex];

		for (int i = 0; i < valueIndex; i++) {
			String key = GAData.get("value_" + groupIndex + "_" + i + "_string").toString();
			// Languages use this Messages bundle and countries the editors one; okPressed must
			// look the keys up in the same bundles.
			items[i] = Messages.getString(key);
			// The element index equals its position in the combo, which findItem returns as the
			// selection index.
			this.langValues.add(new ComboElement(i, items[i], key));
		}

		comboLang.setItems(items);
		// With at least one value this keeps getSelectionIndex from returning -1 in okPressed.
		comboLang.select(0);
	}
	/**
	 * Fill in the values for the countries combobox
	 * 
	 * @param groupIndex
	 *            the index of the group
	 * @param parent
	 *            the parent composite
	 */
	private void getComboCountry(int groupIndex, Composite parent) {

		this.comboCountry = new Combo(parent, SWT.READ_ONLY);
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		this.comboCountry.setLayout(gl);
		GridData gd = new GridData();
		gd.horizontalIndent = 5;
		this.comboCountry.setLayoutData(gd);

		String[] items = null;
		this.countryValues = new Vector<ComboElement>();

		int valueIndex = (Integer) GAData.get("valuesCount_" + groupIndex);
		items = new String[valueIndex];

		for (int i = 0; i < valueIndex; i++) {
			String key = GAData.get("value_" + groupIndex + "_" + i + "_string").toString();
			items[i] = com.zennotec.ipp.editors.core.Messages.getString(key);
			this.countryValues.add(new ComboElement(i, items[i], key));
		}

		comboCountry.setItems(items);
		comboCountry.select(0);
	}

	/**
	 * Store the selected language and country and close the Dialog on the OK
	 * button pressed
	 */
	protected void okPressed() {

		// values keeps the message keys; visualisations keeps their translated text.
		values[0] = (String)langValues.get(comboLang.getSelectionIndex()).getValue();
		values[1] = (String)countryValues.get(comboCountry.getSelectionIndex()).getValue();
		visualisations[0] = Messages.getString(values[0]);
		visualisations[1] = com.zennotec.ipp.editors.core.Messages.getString(values[1]);
		result = true;
		shell.dispose();
	}

	/**
	 * Close the Dialog on the Cancel button pressed
	 */
	protected void cancelPressed() {
		result = false;
		shell.dispose();
	}

	/**
	 * Return the array containing the selected language and country
	 * @return array containing the language and country
	 */
	public String[] getValues() {
		return values;
	}
	
	/**
	 * Return the array containing the visualisation of the selected language and country
	 * @return array containing the visualisations
	 */
	public String[] getVisualisations() {
		return visualisations;
	}

	/**
	 * Handle the press event on the Help, OK and Cancel buttons
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		// If the selected widget is a button...
		if (e.widget instanceof Button) {
			Button button = (Button) e.widget;
			if (button == helpButton) {
				HelpUtil.openHelp("modal_editprojectdetails");
			} else if (button == okButton) {
				this.okPressed();
			} else if (button == cancelButton) {
				this.cancelPressed();
			}
		}
	}

	@Override
	public void resizeShell()
	{
		// Changes the button's existing GridData in place.
		GridData gd = (GridData)cancelButton.getLayoutData();
		gd.horizontalIndent = 100;
		cancelButton.setLayoutData(gd);
		okButton.forceFocus();
		shell.setDefaultButton(okButton);

		//Pack the shell
		shell.pack();
	}
	
	/**
	 * Returns the combo position of the last element whose key equals value, or 0 when none
	 * matches.
	 */
	private int findItem(String value, boolean searchInLanguages) {
		int index = 0;
		
		if (searchInLanguages) {
			for (ComboElement element: langValues) {
				if (element.getValue().equals(value)) {
					index = element.getIndex();
				}
			}			
		} else {
			for (ComboElement element: countryValues) {
				if (element.getValue().equals(value)) {
					index = element.getIndex();
				}
			}						
		}
		return index;
	}
}
