/*
 * Supplies the language list for the change-language dialog and applies the chosen language to the
 * active project. initCombo reads language ids from a resource file into the shared langIds and
 * drops the project's current language. It then shows the ids' localized names, sorted, in the
 * combo, and records in nameToId which id each name came from. okPressed turns the selected name
 * back into an id, builds a Locale from it and asks CPResourceManager to switch. On success the
 * old language rejoins the list and the editor is reopened.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

public class ChangeLanguageDialogImpl extends ChangeLanguageDialog {
	public ChangeLanguageDialogImpl(Shell parent, String title) {
		super(parent, title);
	}

	protected void okPressed() {
		// An index of -1 means nothing is selected; the dialog then just closes without changing
		// anything.
		int index = langCombo.getSelectionIndex();
		String oldLang = Project.getActiveProject().getDefaultCPLanguage().toString();
		if (index != -1) {
			String localeString = nameToId.get(langCombo.getItem(index));
			// An id is split on underscores into language, country and variant, e.g. "de_DE" gives
			// Locale("de", "DE").
			String[] params = localeString.split("_");
			Locale loc = null;
			switch (params.length) {
			case 1:
				loc = new Locale(params[0]);
				break;
			case 2:
				loc = new Locale(params[0], params[1]);
				break;
			case 3:
				loc = new Locale(params[0], params[1], params[2]);
				break;
			default :
				break;
			}
			boolean changed = CPResourceManager.changeProjectLanguage(loc);
			if (changed) {
				// initCombo removed the project's language from the shared list, so the language
				// just replaced is put back for the next opening.
				langIds.add(oldLang);
				EditorChanger.setActiveEditor("panels.editor", Project.getActiveProject());
			}
		}
		getShell().dispose();
	}
	
	public static void main(String[] args) {
		ChangeLanguageDialogImpl d = new ChangeLanguageDialogImpl(new Shell(), "Change Project Language");
		d.open();
	}
	
	protected void initCombo() {
		try {
			readFromFile();
		} catch (IOException e) {
			// an unreadable language list leaves the previous one in place
		}
		
		int index = -1;
		
		nameToId = new HashMap<String, String>();
		String projLang = Project.getActiveProject().getDefaultCPLanguage().toString();
		
		if (langIds == null) {
			return;
		} 
		
		// The project's current language is not offered as a choice.
		langIds.remove(projLang);
		String[] items = sortComboItems();
		
		langCombo.setItems(items);
		// The name that sorts first is preselected.
		langCombo.select(0);
	}
	
	private String[] sortComboItems() {
		
		int index = -1;
		String[] items = new String[langIds.size()];
		for (int i = 0; i < items.length; i++) {
			String name = langIds.get(i);
			items[i] = Messages.getString(name);
			// If two ids share a display name, the later id replaces the earlier one here.
			nameToId.put(items[i], name);
		}
		String selLang = null;
		if (index != -1) {
			selLang = items[index];
		}
		// Sorting happens after nameToId is filled, so the new order does not affect the map.
		Arrays.sort(items);
		return items;
	}
	
	public void readFromFile() throws IOException {
		List<String> result = new ArrayList<String>();
		InputStream resourceAsStream = CreateDialog.class.getResourceAsStream(CreateDialog.LANGUAGE_FILE_NAME);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resourceAsStream));
			String line = reader.readLine();
			// Each line holds either one id or several separated by commas; blank entries and ids
			// already seen are skipped, so the lines "de,en" then "en" yield [de, en] in
			// first-seen order.
			while (line != null) {
				line = line.trim();
				int ind = line.indexOf(",");
				if (ind != -1) {
					StringTokenizer tokenizer = new StringTokenizer(line, ",");
					while (tokenizer.hasMoreTokens()) {
						String nextToken = tokenizer.nextToken();
						if (!nextToken.equals("") && result.indexOf(nextToken) == -1) {
							result.add(nextToken);
						}
					}
				} else {
					if (!line.equals("") && result.indexOf(line) == -1) {
						result.add(line);
					}
					
				}
				line = reader.readLine();
			}
		} finally {
			// A failure while closing is logged, not thrown; an IOException from reading still
			// propagates after the close.
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
				Activator.log(IStatus.ERROR, ex.getMessage(), ex);
			}
		}
		// Replaces the list rather than merging into it, so ids added to the old list are dropped.
		langIds = result;
	}
	
	/**
	 * Opens the help page when the help button is selected
	 * 
	 * @param e
	 *            the event
	 */
	public void widgetSelected(SelectionEvent e) {
		// The superclass handles the selection first; this only adds the help page.
		super.widgetSelected(e);
		Object src = e.getSource();
		
		if (src.equals(helpButton)) {
			HelpUtil.openHelp("modal_editProject"); //$NON-NLS-1$
		}	
	}
}
