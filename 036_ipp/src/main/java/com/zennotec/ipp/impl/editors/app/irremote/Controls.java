package com.zennotec.ipp.impl.editors.app.irremote;

import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.impl.objects.Activator;
import com.zennotec.ipp.parameters.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

/**
 * This class describes controls corresponding to the group address
 * with its additional parameters.
 * 
 */
public class Controls extends Composite {

	// Controls parameters corresponding to all function/EibType
	private static Hashtable<String, Hashtable<String, Object>> functions = new Hashtable<String, Hashtable<String, Object>>();

	// Values contained into the  controls
	private Hashtable<Integer, Object> controlValues = new Hashtable<Integer, Object>();

	// Specified EibType for needed parameters
	private String eibType = ""; //$NON-NLS-1$

	// Specified function for needed parameters
	private String functionCode = ""; //$NON-NLS-1$

	private static String FILE_NAME = "EibType-Function.txt"; //$NON-NLS-1$

	// Data from the Languages.txt
	private static Vector<String> languages = new Vector<String>();
	private static Vector<String> countries = new Vector<String>();

	/**
	 * @param groupAddress - group address with specified its main
	 * parameters controls corresponding to them should be created
	 * @param parent - parent
	 */
	public Controls(GroupAddress groupAddress, Composite parent) {
		super(parent, SWT.NONE);

		if (groupAddress != null) {
			eibType = groupAddress.getType();
			String functionName = groupAddress.getFunction();
			functionCode = functionName;
			Hashtable<String, Object> functionData = functions.get(functionCode);
			int groupIndex;
			// Groups are read as consecutive type_0, type_1, ... keys, and the first missing key
			// ends the loop. functionData is null unless the function code was loaded from the
			// resource file.
			for (groupIndex = 0; functionData.containsKey("type_" + groupIndex); groupIndex++) {
				String type = (String) functionData.get("type_" + groupIndex);
				if (type.equals("combo")) {
					// create combo box
					createCombo(functionData, groupIndex);
				} else if (type.equals("spinner")) {
					// create spinner
					createSpinner(functionData, groupIndex);
				} else if (type.equals("text")) {
					// create text
					createText(functionData, groupIndex);
				} else if (type.equals("time")) {
					// create time
					createTime(groupIndex);
				} else if (type.equals("date")) {
					// create date
					createDate(groupIndex);
				} else if (type.equals("color")) {
					// create color
					createColor(groupIndex);
					// Color adds two widgets (swatch and button), so the extra step keeps
					// groupIndex equal to the child index and to the column count. The next key
					// tested is then type_ at this index plus two.
					groupIndex++;
				} else if (type.equals("label")) {
					// create label
					Label label = new Label(this, SWT.NONE);
					label.setText((String) functionData.get("value_" + groupIndex)); //$NON-NLS-1$
					controlValues.put(groupIndex, ""); //$NON-NLS-1$
				} else if (type.equals("language")) {
					// create language
					createLanguage(functionData);
					// Language also adds two widgets (button and label), so the index steps twice,
					// as for color, and the next key tested is two further on.
					groupIndex++;
				}
			}

			// Creating layout
			GridLayout layout = new GridLayout(groupIndex, false);
			layout.marginBottom = 0;
			layout.marginHeight = 0;
			layout.marginTop = 0;
			layout.marginLeft = 0;
			layout.marginWidth = 0;
			layout.marginRight = 0;
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			setLayout(layout);

			GridData data = new GridData();
			// The width is measured after the children exist, so the hint covers all of them.
			data.widthHint = computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x;
			setLayoutData(data);

		} else {

			// Creating layout
			GridLayout layout = new GridLayout(0, false);
			layout.marginBottom = 0;
			layout.marginHeight = 0;
			layout.marginTop = 0;
			layout.marginLeft = 0;
			layout.marginWidth = 0;
			layout.marginRight = 0;
			layout.verticalSpacing = 0;
			layout.horizontalSpacing = 0;
			setLayout(layout);

			GridData data = new GridData();
			data.heightHint = 0;
			data.widthHint = 0;
			// Excluded and zero-sized, the empty composite takes no room. parent.layout() reflows
			// the siblings.
			data.exclude = true;
			setLayoutData(data);
			parent.layout();

		}

	}

	/**
	 * Create a combo box at the widget 
	 * @param functionData - data for the combo control
	 * @param groupIndex - index of converting text field
	 */
	private void createCombo(Hashtable<String, Object> functionData, int groupIndex) {

		Combo combo = new Combo(this, SWT.READ_ONLY);

		// Creating layout
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		combo.setLayout(gl);

		GridData gd = new GridData();
		combo.setLayoutData(gd);

		String[] items = null;
		Vector<ComboElement> values = new Vector<ComboElement>();

		int valueIndex = (Integer) functionData.get("valuesCount_" + groupIndex); //$NON-NLS-1$
		items = new String[valueIndex];

		// Get data for combo control. For each value
		// allocated its string expression and number code			
		for (int i = 0; i < valueIndex; i++) {
			items[i] = (functionData.get("value_" + groupIndex + "_" + i + "_string")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			Object tempValue = functionData.get("value_" + groupIndex + "_" + i + "_value"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			values.add(new ComboElement(i, items[i], tempValue));
		}

		combo.setItems(items);

		controlValues.put(groupIndex, values);
	}

	/**
	 * Create spinner at the widget
	 * @param functionData - data for the spinner control
	 * @param groupIndex - index of converting text field
	 */
	private void createSpinner(Hashtable<String, Object> functionData, int groupIndex) {
		Spinner spinner = new Spinner(this, SWT.NONE);

		// Creating layout
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		spinner.setLayout(gl);

		GridData gd = new GridData();
		spinner.setLayoutData(gd);

		spinner.setMinimum((Integer) functionData.get("value_" + groupIndex + "_min")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		spinner.setMaximum((Integer) functionData.get("value_" + groupIndex + "_max")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		spinner.setMinimum((Integer) functionData.get("value_" + groupIndex + "_min")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Hashtable<String, Object> values = new Hashtable<String, Object>();

		values.put("type", functionData.get("value_" + groupIndex + "_type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		controlValues.put(groupIndex, values);
	}

	/**
	 * Create text field at the specified widget
	 * @param functionData - data for the text field
	 * @param groupIndex - index of converting text field
	 */
	private void createText(Hashtable<String, Object> functionData, int groupIndex) {
		Text text = new Text(this, SWT.NONE);
		GridData gd = new GridData();
		// INHERIT_FORCE makes this composite and the text field take the parent's background.
		setBackground(getParent().getBackground());
		getParent().setBackgroundMode(SWT.INHERIT_FORCE);

		gd.widthHint = 70;
		gd.horizontalAlignment = SWT.BEGINNING;

		Hashtable<String, Object> values = new Hashtable<String, Object>();
		if (functionData.get("value_" + groupIndex + "_numberSymbols") != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			text.setTextLimit((Integer) functionData.get("value_" + groupIndex + "_numberSymbols")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			;
		}
		if (functionData.get("value_" + groupIndex + "_max") != null) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			values.put("maxRange", functionData.get("value_" + groupIndex + "_max")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			values.put("minRange", functionData.get("value_" + groupIndex + "_min")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		values.put("type", functionData.get("value_" + groupIndex + "_type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		if (values.get("type").equals("char")) { //$NON-NLS-1$ //$NON-NLS-2$
			text.setText(""); //$NON-NLS-1$
		} else if (values.get("type").equals("int")) { //$NON-NLS-1$ //$NON-NLS-2$
			text.setText("0"); //$NON-NLS-1$
		} else if (values.get("type").equals("long")) { //$NON-NLS-1$ //$NON-NLS-2$
			text.setText("0"); //$NON-NLS-1$
		} else if (values.get("type").equals("double")) { //$NON-NLS-1$ //$NON-NLS-2$
			text.setText("0.0"); //$NON-NLS-1$
		}
		controlValues.put(groupIndex, values);
		text.setLayoutData(gd);
	}

	/**
	 * Create time control
	 * @param groupIndex - index of converting text field
	 */
	private void createTime(int groupIndex) {
		DateTime time = new DateTime(this, SWT.TIME);

		// Creating layout
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		time.setLayout(gl);

		GridData gd = new GridData();

		time.setLayoutData(gd);

		time.setData("type", "time"); //$NON-NLS-1$ //$NON-NLS-2$

		// An empty placeholder keeps a controlValues entry at this child index.
		controlValues.put(groupIndex, ""); //$NON-NLS-1$
	}

	/**
	 * Create date control
	 * @param groupIndex - index of converting text field
	 */
	private void createDate(int groupIndex) {
		DateTime date = new DateTime(this, SWT.DATE);

		// Creating layout
		GridLayout gl = new GridLayout(1, false);
		gl.marginBottom = 0;
		gl.marginHeight = 0;
		gl.marginTop = 0;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.marginRight = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		date.setLayout(gl);

		GridData gd = new GridData();
		date.setLayoutData(gd);

		date.setData("type", "date"); //$NON-NLS-1$ //$NON-NLS-2$

		controlValues.put(groupIndex, ""); //$NON-NLS-1$
	}

	/**
	 * Create color palette at the widget
	 * @param groupIndex - index of converting text field
	 */
	private void createColor(int groupIndex) {
		Label label = new Label(this, SWT.NONE);
		GridData gd = new GridData();
		gd.widthHint = 15;
		gd.heightHint = 15;
		gd.verticalIndent = -2;
		label.setLayoutData(gd);
		final Color black = new Color(null, 0, 0, 0);
		label.setBackground(black);
		label.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				black.dispose();
			}
		});

		Button button = new Button(this, SWT.PUSH);
		button.setText(Messages.getString("PropertiesControlsManager.ChooseColor")); //$NON-NLS-1$
		gd = new GridData();
		gd.verticalIndent = -2;
		button.setLayoutData(gd);

		// Color widgets store no controlValues entry, so getControlValuesAt returns null at their
		// indices.
		label.setData("type", "color"); //$NON-NLS-1$ //$NON-NLS-2$
		button.setData("type", "color"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Create control for choosing language 
	 * @param functionData - data for the control
	 */
	private void createLanguage(Hashtable<String, Object> functionData) {
		Button button = new Button(this, SWT.PUSH);
		button.setText(com.zennotec.ipp.core.Messages.getString("translation.browse")); //$NON-NLS-1$
		GridData gd = new GridData();
		gd.verticalIndent = -2;
		button.setLayoutData(gd);

		String defLanguage = null;
		String defCountry = null;
		Locale defLocale = Locale.getDefault();

		// lang is a language code followed by a country code. Example: "enUS" splits into "en" and
		// "US". This assumes a two-letter language code.
		String lang = check(defLocale);
		if (lang == null) {
			// If the default locale is not listed, the IPP.language property is used, with "en" as
			// default. getCountry maps unknown languages to "enUS".
			Locale langLocale = new Locale(System.getProperty("IPP.language", "en")); //$NON-NLS-1$ //$NON-NLS-2$
			lang = getCountry(langLocale);
		}
		defLanguage = lang.substring(0, 2);
		defCountry = lang.substring(2);

		Label label = new Label(this, SWT.NONE);

		String text = com.zennotec.ipp.core.Messages.getString(defLanguage) +
				" (" + com.zennotec.ipp.editors.core.Messages.getString(defCountry) + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		label.setText(text);
		label.setToolTipText(text);

		gd = new GridData();
		gd.verticalIndent = -2;
		label.setLayoutData(gd);

		label.setData("type", "language"); //$NON-NLS-1$ //$NON-NLS-2$

		button.setData("type", "language"); //$NON-NLS-1$ //$NON-NLS-2$

		// Hands this function's data, including language and country groups 0 and 1, to the
		// language dialog.
		BrowseLanguageDialog.setGAData(functionData);
	}

	/**
	 * Get data from the  file that contains data for all possible parameters
	 * and generate being used
	 * @throws IOException
	 * 
	 */
	private static void insertControls() throws IOException {
		Hashtable<String, Hashtable<String, Object>> result = new Hashtable<String, Hashtable<String, Object>>();
		InputStream resourceAsStream = Controls.class
				.getResourceAsStream(FILE_NAME);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resourceAsStream,
					Charset.forName("UTF-8"))); //$NON-NLS-1$
			String line = reader.readLine();

			Hashtable<String, Object> data = null;
			String type = null;
			int ind;
			while (line != null) {

				// A line containing ':' sets the EibType for the codes that follow. A line with a
				// space is "code definition". Any other line is ignored.
				line = line.trim();
				ind = line.indexOf(":"); //$NON-NLS-1$
				if (ind != -1) {
					// line is eibtype
					type = line.substring(0, ind);
				} else if (line.indexOf(' ') != -1) {
					// line is code
					String key = line.substring(0, line.indexOf(' '));
					// Every parsed function records the EibType heading it was listed under.
					data = parseString(line.substring(line.indexOf(' ') + 1));
					data.put("EibType", type); //$NON-NLS-1$
					result.put(key, data);
				}

				line = reader.readLine();
			}

		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception ignore) {
			}

		}

		// The table is replaced only after the whole file has been read. If reading fails, the
		// earlier, empty table stays in place.
		functions = result;
	}

	/**Parses passing string
	 * @param line - passed string
	 * @return hashtable for the passing string
	 * @throws IOException
	 */
	static private Hashtable<String, Object> parseString(String line) throws IOException {
		Hashtable<String, Object> data = new Hashtable<String, Object>();

		int groupIndex = 0;
		int valueIndex = 0;
		int firstIndex = 0;
		int lastIndex = 0;
		int lineIndex = 0;
		String temp = ""; //$NON-NLS-1$
		int tildaIndex = 0;
		int equalsIndex = 0;
		int minRange = 0;
		int maxRange = 0;
		int first = 0;
		int last = 0;
		int numberSymbols = 0;
		char formatSymbol;
		int index1 = 0;
		int index2 = 0;
		int index3 = 0;
		int index4 = 0;
		int index5 = 0;
		int index6 = 0;
		Object min, max;
		String name;

		while (line.length() != 0) {
			line = line.trim();
			// getting function name
			if (!data.containsKey("functionName")) { //$NON-NLS-1$
				// name in [ ]
				if (line.charAt(0) == '[') {
					// A bracketed name may contain spaces. The text after ']' is what remains to
					// parse.
					firstIndex = 0;
					lastIndex = line.indexOf(']');
					data.put("functionName", line.substring(firstIndex + 1, lastIndex)); //$NON-NLS-1$
					line = (lastIndex + 1 == line.length())?"" //$NON-NLS-1$ 	
									: line.substring(lastIndex + 1);
				}

				else {
					// getting function name
					name = line.substring(0, line.indexOf(' ') != -1 ? line.indexOf(' ') : line.length());
					data.put("functionName", name); //$NON-NLS-1$
					line = (name.length() == line.length())? "" : line.substring(line.indexOf(' ') + 1); //$NON-NLS-1$
				}
			}

			if (line.length() == 0) {
				break;
			}
			// A marker that is absent maps to the last index, so the minimum picks the earliest
			// marker present. Example: in "*int* <a|b>", '*' at 0 beats '<' at 6.
			index1 = (line.indexOf('<') != -1) ? line.indexOf('<') : line.length() - 1;
			index2 = (line.indexOf('*') != -1) ? line.indexOf('*') : line.length() - 1;
			index3 = (line.indexOf('(') != -1) ? line.indexOf('(') : line.length() - 1;
			index4 = (line.indexOf('%') != -1) ? line.indexOf('%') : line.length() - 1;
			index5 = (line.indexOf('@') != -1) ? line.indexOf('@') : line.length() - 1;
			index6 = (line.indexOf('+') != -1) ? line.indexOf('+') : line.length() - 1;

			firstIndex = Math.min(index1, Math.min(index2, Math.min(index3, Math.min(index4,
					Math.min(index5, index6)))));

			// depending on the type of parameter
			// analyze subsequent characters
			// and get the data
			switch (line.charAt(firstIndex)) {
			case '<':
				// variable type combo box
				valueIndex = 0;
				lastIndex = line.indexOf('>');
				temp = line.substring(firstIndex + 1, lastIndex);
				lineIndex = temp.indexOf('|');
				// Entries and valuesCount are stored only when at least one '|' is present.
				// createCombo and getValue need valuesCount, so a combo needs two or more entries.
				if (lineIndex != -1) {
					while (lineIndex != -1) {
						equalsIndex = temp.substring(0, lineIndex).indexOf('=');
						if (equalsIndex != -1) {
							String value2 = com.zennotec.ipp.editors.core.Messages.getString(temp.substring(0,
									equalsIndex));
							data.put("value_" + groupIndex + "_" + valueIndex + "_string", value2); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							data
									.put("value_" + groupIndex + "_" + valueIndex + "_value", new Integer(temp.substring(equalsIndex + 1, lineIndex))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						} else {
							String value1 = com.zennotec.ipp.editors.core.Messages.getString(temp.substring(0,
									lineIndex));
							data.put("value_" + groupIndex + "_" + valueIndex + "_string", value1); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
							data.put("value_" + groupIndex + "_" + valueIndex + "_value", valueIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						}

						valueIndex++;
						temp = temp.substring(lineIndex + 1);
						lineIndex = temp.indexOf('|');
					}

					equalsIndex = temp.substring(0).indexOf('=');
					if (equalsIndex != -1) {
						String value3 = com.zennotec.ipp.editors.core.Messages.getString(temp.substring(0,
								equalsIndex));
						data.put("value_" + groupIndex + "_" + valueIndex + "_string", value3); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						data.put("value_" + groupIndex + "_" + valueIndex + "_value", new Integer(temp.substring(equalsIndex + 1))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					} else {
						String value4 = com.zennotec.ipp.editors.core.Messages.getString(temp.substring(0));
						data.put("value_" + groupIndex + "_" + valueIndex + "_string", value4); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						data.put("value_" + groupIndex + "_" + valueIndex + "_value", valueIndex); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
					}
					data.put("valuesCount_" + groupIndex, valueIndex + 1); //$NON-NLS-1$
				}
				data.put("type_" + groupIndex, "combo"); //$NON-NLS-1$ //$NON-NLS-2$
				break;

			case '(':
				// variable type spinner
				lastIndex = line.indexOf(')');
				tildaIndex = line.indexOf('~');
				minRange = 0;
				maxRange = 0;
				// Spinner form is (min~maxT), where T is 'L' or 'I' and a leading '-' is negated
				// by hand. Example: (-10~100I) gives min -10, max 100, type int.
				if (line.charAt(firstIndex + 1) == '-') {
					minRange = -1 * (new Integer(line.substring(firstIndex + 2, tildaIndex))).intValue();
				} else {
					minRange = (new Integer(line.substring(firstIndex + 1, tildaIndex))).intValue();
				}
				if (line.charAt(tildaIndex + 1) == '-') {
					// lastIndex - 1 is the type letter, so it is left out of the number.
					maxRange = -1 * (new Integer(line.substring(tildaIndex + 2, lastIndex - 1))).intValue();
				} else {
					maxRange = (new Integer(line.substring(tildaIndex + 1, lastIndex - 1)))
							.intValue();
				}
				data.put("value_" + groupIndex + "_min", minRange); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				data.put("value_" + groupIndex + "_max", maxRange); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (line.charAt(lastIndex - 1) == 'L') {
					data.put("value_" + groupIndex + "_type", "long"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else if (line.charAt(lastIndex - 1) == 'I') {
					data.put("value_" + groupIndex + "_type", "int"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
				data.put("type_" + groupIndex, "spinner"); //$NON-NLS-1$ //$NON-NLS-2$
				break;

			case '*':

				// Text form is *spec*. The spec is a type name, a (min~maxT) range or a character
				// count.
				lastIndex = line.indexOf('*', firstIndex + 1);
				temp = line.substring(firstIndex + 1, lastIndex);
				// variable type text
				if (temp.equals("double") || temp.equals("int") || temp.equals("long")) {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ 
					data.put("value_" + groupIndex + "_type", temp); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				} else {
					if (temp.indexOf('(') != -1) {
						first = temp.indexOf('(');
						last = temp.indexOf(')');
						// The last character before ')' is the format letter. last is moved back
						// so the number before it excludes that letter.
						formatSymbol = temp.toCharArray()[last - 1];
						last--;
						tildaIndex = temp.indexOf('~');
						min = null;
						max = null;
						switch (formatSymbol) {
						case 'L':
							min = new Long(0);
							max = new Long(0);
							data.put("value_" + groupIndex + "_type", "long"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							break;
						case 'I':
							min = new Integer(0);
							max = new Integer(0);
							data.put("value_" + groupIndex + "_type", "int"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							break;
						case 'D':
							min = new Double(0);
							max = new Double(0);
							data.put("value_" + groupIndex + "_type", "double"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
							break;
						}

						if (temp.charAt(first + 1) == '-') {
							min = setNumberValue(min, false, temp.substring(first + 2, tildaIndex));
						} else {
							min = setNumberValue(min, true, temp.substring(first + 1, tildaIndex));
						}

						if (temp.charAt(tildaIndex + 1) == '-') {
							max = setNumberValue(max, false, temp.substring(tildaIndex + 2, last));
						} else {
							max = setNumberValue(max, true, temp.substring(tildaIndex + 1, last));
						}

						data.put("value_" + groupIndex + "_min", min); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						data.put("value_" + groupIndex + "_max", max); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					} else {
						// A plain number between the asterisks is a character limit for a "char"
						// text field. Example: *8* allows up to 8 characters.
						numberSymbols = (new Integer(temp)).intValue();
						data.put("value_" + groupIndex + "_numberSymbols", numberSymbols); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						data.put("value_" + groupIndex + "_type", "char"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}

				}

				data.put("type_" + groupIndex, "text"); //$NON-NLS-1$ //$NON-NLS-2$
				break;

			case '%':
				// control type given by its name
				lastIndex = line.indexOf(' ', firstIndex + 1) - 1;
				if (lastIndex == -2) {
					lastIndex = line.length() - 1;
				}
				// The name after '%' becomes the control type directly, for example "time", "date"
				// or "color".
				temp = line.substring(firstIndex + 1, lastIndex + 1);

				data.put("type_" + groupIndex, temp); //$NON-NLS-1$
				break;

			case '+':
				// variable type combo box with language list
				lastIndex = line.indexOf(' ', firstIndex + 1) - 1;
				if (lastIndex == -2) {
					lastIndex = line.length() - 1;
				}
				temp = line.substring(firstIndex + 1, lastIndex + 1);

				// getLanguages numbers its groups from 0 on its own, not from this token's
				// groupIndex. Its keys can therefore share names with other tokens on the same
				// line.
				getLanguages(data);
				data.put("type_" + groupIndex, temp); //$NON-NLS-1$
				break;

			case '@':
				// variable type string label
				lastIndex = line.indexOf('@', firstIndex + 1);
				// Label text is taken literally between two '@' characters and is not looked up as
				// a message key.
				temp = line.substring(firstIndex + 1, lastIndex);
				data.put("value_" + groupIndex, temp); //$NON-NLS-1$
				data.put("type_" + groupIndex, "label"); //$NON-NLS-1$ //$NON-NLS-2$
				break;
			}

			groupIndex++;

			// cut the parsed part out of the line
			line = line.substring(0, firstIndex != 0 ? firstIndex - 1 : 0)
					+ ((lastIndex + 1 == line.length()) ? "" : line.substring(lastIndex + 1)); //$NON-NLS-1$
			line = line.trim();
		}

		return data;
	}

	/**
	 * Get languages from the file Languages.txt
	 * @param data - data about each language
	 * @throws IOException
	 */
	private static void getLanguages(Hashtable<String, Object> data) throws IOException {
		InputStream resourceAsStream = Controls.class
				.getResourceAsStream("Languages.txt"); //$NON-NLS-1$

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(resourceAsStream));
			String bufLine = reader.readLine();

			int counter = 0;
			// Each line containing ':' starts a new group. The first group (0) holds languages and
			// every later one holds countries.
			int groupIndex = -1;
			int ind;

			while (bufLine != null) {
				bufLine = bufLine.trim();

				ind = bufLine.indexOf(":"); //$NON-NLS-1$
				// a line containing ":" starts a new group
				if (ind != -1) {
					counter = 0;
					groupIndex++;
				} else {
					// else it is variable data
					String tmp = bufLine.trim();
					if (!tmp.equals("")) { //$NON-NLS-1$
						data.put("value_" + groupIndex + "_" + counter + "_string", tmp); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						data.put("value_" + groupIndex + "_" + counter + "_value", counter); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
						counter++;
						data.put("valuesCount_" + groupIndex, counter); //$NON-NLS-1$
						if (groupIndex == 0) {
							// These static lists are appended on every call and are never cleared,
							// so repeated '+' tokens add duplicates. check only uses contains, so
							// duplicates do not change its result.
							languages.add(tmp);
						} else {
							countries.add(tmp);
						}
					}
				}
				bufLine = reader.readLine();
			}
		}

		finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Set value for the number
	 * @param number - number itself
	 * @param positive - positive or negative number
	 * @param stringValue - string value for the number
	 * @return number with setted values
	 */
	static private Object setNumberValue(Object number, boolean positive, String stringValue) {
		Object result = null;
		if (number instanceof Integer) {
			// The sign is applied by multiplication. A null placeholder is returned unchanged.
			number = Integer.valueOf((positive ? 1 : -1) * (new Integer(stringValue)).intValue());
		} else if (number instanceof Long) {
			number = Long.valueOf((positive ? 1 : -1) * (new Long(stringValue)).longValue());
		} else if (number instanceof Double) {
			number = (positive ? 1 : -1) * (new Double(stringValue)).doubleValue();
		}
		result = number;

		return result;
	}

	/**
	 * Get all possible default values for the specified group address     
	 * @param functionCode - function code
	 * @param groupIndex - group index
	 * @return vector containing all possible default values for the specified group address
	 */
	static public Vector<ComboElement> getValue(String functionCode, int groupIndex) {
		// functionCode must be a loaded code, and this group must have a valuesCount entry.
		Hashtable<String, Object> functionData = functions.get(functionCode);
		Vector<ComboElement> values = new Vector<ComboElement>();

		int valueIndex = (Integer) functionData.get("valuesCount_" + groupIndex); //$NON-NLS-1$
		String[] items = new String[valueIndex];

		// Get data for combo box. For each value
		// allocated its string representation and number code			
		for (int i = 0; i < valueIndex; i++) {
			items[i] = (functionData.get("value_" + groupIndex + "_" + i + "_string")).toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			Object tempValue = functionData.get("value_" + groupIndex + "_" + i + "_value"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			values.add(new ComboElement(i, items[i], tempValue));
		}

		return values;
	}

	/**
	 * Get control at the specified index
	 * @param index - index of needed control
	 * @return control at the specified index
	 */
	public Control getControlAt(int index) {
		// Child order is creation order, which matches the group indices used as controlValues
		// keys.
		if ((index >= 0) && (index < getChildrenNumber())) {
			return getChildren()[index];
		}
		return null;
	}

	/**
	 * Get number of widgets
	 * @return number of widgets
	 */
	public int getChildrenNumber() {
		return getChildren().length;
	}

	/**
	 * Get function code
	 * @return function code
	 */
	public String getFunctionCode() {
		return functionCode;
	}

	/**
	 * Get specified group address EibType
	 * @return group address EibType
	 */
	public String getEibType() {
		return eibType;
	}

	/**
	 * Get a value corresponding to the group address from the control
	 * @param controlIndex - index of the widget
	 * @param valueIndex - index of the requested value
	 * @return selected value corresponding to the group address from the control
	 */
	@SuppressWarnings("unchecked")
	public Object getValue(int controlIndex, int valueIndex) {
		if ((controlIndex >= 0) && (controlIndex < getChildrenNumber())) {
			// if a widget contains combo box
			if (getControlAt(controlIndex) instanceof Combo) {
				//  Get all possible values for it
				Vector<ComboElement> elements = (Vector<ComboElement>) getControlValuesAt(controlIndex);
				// valueIndex is a position in the combo's item list, not its current selection.
				if ((valueIndex >= 0) && (valueIndex < elements.size())) {
					// Get selected value
					return elements.get(valueIndex).getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Get values for control at specified index
	 * @param index - index of specified control
	 * @return values for control at specified index
	 */
	public Object getControlValuesAt(int index) {
		return controlValues.get(index);
	}

	/**
	 * Get values for all controls
	 * @return values for all controls
	 */
	public Hashtable<Integer, Object> getControlValues() {
		return controlValues;
	}

	/**
	 * Verify a text field of the control
	 * @param index - index of this control
	 * @param textToVerify - text to verify
	 * @return true if text corresponds to the specified parameters
	 */
	@SuppressWarnings("unchecked")
	public boolean verifyTextAt(int index, String textToVerify) {

		if (getControlAt(index) instanceof Text) {

			// Keys are really strings. Because of erasure the cast only affects the declared type,
			// and lookups by string still work.
			Hashtable<Integer, Object> values = (Hashtable<Integer, Object>) getControlValuesAt(index);

			if (values.get("type").equals("char")) { //$NON-NLS-1$ //$NON-NLS-2$
				// char type
				if (values.get("minRange") != null) { //$NON-NLS-1$
					char[] chars = textToVerify.toCharArray();
					for (int i = 0; i < chars.length; i++) {
						// Each character code must lie within minRange..maxRange, compared as
						// Integer.
						if ((chars[i] < (Integer) values.get("minRange")) || (chars[i] > (Integer) values.get("maxRange"))) { //$NON-NLS-1$ //$NON-NLS-2$
							return false;
						}
					}
				}
				return true;
			}
			if (values.get("type").equals("int")) { //$NON-NLS-1$ //$NON-NLS-2$
				// int type
				int min = (values.get("minRange") != null) ? (Integer) values.get("minRange") : Integer.MIN_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
				int max = (values.get("maxRange") != null) ? (Integer) values.get("maxRange") : Integer.MAX_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
				try {
					int value = (new Integer(textToVerify)).intValue();
					if ((value < min) || (value > max)) {
						return false;
					}
					return true;
				} catch (java.lang.NumberFormatException e) {
					Activator.getDefault().getLog().log(
								new Status(IStatus.INFO, "com.zennotec.ipp.objects", //$NON-NLS-1$
											"Enter an integer number between " + min + " and " + max, null)); //$NON-NLS-1$ //$NON-NLS-2$

					return false;
				}
			}
			if (values.get("type").equals("long")) { //$NON-NLS-1$ //$NON-NLS-2$
				// long type
				long min = (values.get("minRange") != null) ? (Long) values.get("minRange") : Long.MIN_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
				long max = (values.get("maxRange") != null) ? (Long) values.get("maxRange") : Long.MAX_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
				try {
					long value = (new Long(textToVerify)).longValue();
					if ((value < min) || (value > max)) {
						return false;
					}
					return true;
				} catch (java.lang.NumberFormatException e) {
					Activator.getDefault().getLog().log(
								new Status(IStatus.INFO, "com.zennotec.ipp.objects", //$NON-NLS-1$
											"Enter a long number between " + min + " and " + max, null)); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
			if (values.get("type").equals("double")) { //$NON-NLS-1$ //$NON-NLS-2$
				// double type
				if (textToVerify.endsWith("f") || textToVerify.endsWith("d")) { //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
				// -Double.MAX_VALUE is used as the lower bound, because Double.MIN_VALUE is the
				// smallest positive value, not the most negative one.
				double min = (values.get("minRange") != null) ? (Double) values.get("minRange") : -Double.MAX_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
				double max = (values.get("maxRange") != null) ? (Double) values.get("maxRange") : Double.MAX_VALUE; //$NON-NLS-1$ //$NON-NLS-2$
				try {
					double value = (new Double(textToVerify)).doubleValue();
					if (!((value >= min) && (value <= max))) {
						return false;
					}
					return true;
				} catch (java.lang.NumberFormatException e) {
					Activator.getDefault().getLog().log(
								new Status(IStatus.INFO, "com.zennotec.ipp.objects", //$NON-NLS-1$
											"Enter a float number between " + min + " and " + max, null)); //$NON-NLS-1$ //$NON-NLS-2$
					return false;
				}
			}
		}

		return false;
	}

	/**
	 * Check if the language and country are corresponding to
	 * languages.txt
	 * @param locale - locale (language and country)
	 * @return string contained language and country
	 */
	public static String check(Locale locale) {
		String lang = locale.getLanguage();
		String country = locale.getCountry();

		// Both lists are filled only when a '+' token was parsed during static init. Otherwise
		// this method always returns null.
		if (!languages.contains(lang)) {
			return null;
		}
		if (!countries.contains(country)) {
			return null;
		}

		return lang + country;
	}

	/**
	 * Get country corresponding to the language 
	 * @param language - specified language
	 * @return country corresponding to the language 
	 */
	public static String getCountry(Locale language) {

		String country = ""; //$NON-NLS-1$

		String lang = language.getLanguage();

		if (lang.equals("en")) { //$NON-NLS-1$
			country = "US"; //$NON-NLS-1$
		} else if (lang.equals("de")) { //$NON-NLS-1$
			country = "DE"; //$NON-NLS-1$
		} else if (lang.equals("fr")) { //$NON-NLS-1$
			country = "FR"; //$NON-NLS-1$
		} else if (lang.equals("es")) { //$NON-NLS-1$
			country = "ES"; //$NON-NLS-1$
		}

		// An identity test is enough here, because country is still the initial literal when no
		// branch assigned it.
		if (country == "") { //$NON-NLS-1$
			return "enUS"; //$NON-NLS-1$
		} else {
			return lang + country;
		}
	}

	static {
		// Both runtime and IO failures are only logged. This leaves functions empty, and every
		// later lookup then finds no function data.
		try {
			insertControls();
		} catch (RuntimeException e) {
			LogUtil.logError(Controls.class, "static init", e); //$NON-NLS-1$
		} catch (IOException e) {
			LogUtil.logError(Controls.class, "static init", e); //$NON-NLS-1$
		}
	}

}
