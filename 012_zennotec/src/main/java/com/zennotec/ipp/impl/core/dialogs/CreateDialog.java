/*
 * Builds the shared body of a project-creation dialog in SWT: a bordered content area with a
 * basic-info section, a customer-address section and a scrollable list of panel rows. initContent
 * builds the three sections in order, and all their labels and fields go into one five-column
 * grid, with the panel rows in a separate composite below it. Panel types are loaded from
 * .properties files in a panel_types folder under the install location, which is filled from
 * bundled resources when missing or empty. Language choices come from a bundled list kept in a
 * static field. Subclasses supply the search and add actions, while the class itself handles
 * modify, resize, key, verify, paint and selection events and routes delete buttons to row
 * removal.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.internal.utils.FileUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public abstract class CreateDialog extends SettingDialog implements
		ModifyListener, ControlListener, KeyListener, VerifyListener {

	/**
	 * Used as the panel name base when the localized "project.create.panelname" string is null or
	 * empty.
	 */
	public static String DEFAULT_PANEL_NAME = "Comfort Panel";

	/**
	 * Attached as widget data to every panel name text created by addPanelReference.
	 */
	public static String DEFAULT_PANEL_NAME_CONSTANT = "name";
	
	/**
	 * Classpath resource parsed by readFromFile, where each line holds one language id or a
	 * comma-separated list of ids.
	 */
	public static String LANGUAGE_FILE_NAME = "/com/zennotec/ipp/impl/core/dialogs/language_properties.properties";

	/**
	 * Only this text gets the key and verify listeners, so Enter-to-confirm and the character
	 * filter in verifyText apply to it alone.
	 */
	protected Text projectNameText;

	protected Button searchButton;

	protected Text projectEngineerText;

	protected Combo defLanguageCombo;

	protected Text addressText;

	protected Text nameText;

	protected Text streetText;

	protected Text numberText;

	protected Text addInfoText;

	protected Text zipText;

	protected Text placeText;

	protected Text telText;

	protected Text faxText;

	protected Button addButton;

	/**
	 * Reassigned by every addPanelReference call, so it and the two panel text fields below refer
	 * only to the most recently added row; earlier rows are reached through panelComponents.
	 */
	protected Combo panelTypeCombo;

	protected Text panelNameText;

	protected Text panelInstallText;

	protected Shell parent;

	/**
	 * Content of the scrolled area, with four cells per row: type combo, name, installation place
	 * and delete button.
	 */
	protected Composite panelsComposite;

	/**
	 * Template layout data for the per-row controls; addPanelReference hands each control a copy
	 * from copyGridData rather than this instance.
	 */
	protected GridData panelComboGridData;

	protected GridData panelNameTextGridData;

	protected GridData panelInstallTextGridData;

	protected Composite bottomComposite;

	protected Composite projectComposite;

	protected int counter = 1;

	/**
	 * One Properties object per panel type file, in the order initDevicesData read them; combo
	 * item i+1 shows element i because item 0 is the prompt.
	 */
	protected Vector<Properties> devicesData = new Vector<Properties>();

	/**
	 * Static, so the list is shared by all instances and read once; it stays null until a read
	 * finishes.
	 */
	protected static List<String> langIds = null;

	/**
	 * Maps each displayed, localized language name back to its id; rebuilt every time the top
	 * section is built, and a repeated name keeps the last id put.
	 */
	protected Map<String, String> nameToId = null;

	protected int defLangIndex;

	public CreateDialog(Shell parent, String title) {
		super(parent, title);
		this.parent = parent;
	}

	/**
	 * The three init calls must run in this order: the middle and bottom sections add to
	 * topComposite, created by the first, and grid cells are filled in creation order.
	 */
	protected void initContent(Composite parent) {
		projectComposite = new Composite(parent, SWT.NONE);

		GridLayout projectLayout = new GridLayout();
		projectLayout.numColumns = 1;
		projectLayout.marginLeft = 15;
		projectLayout.marginRight = 15;
		projectComposite.setLayout(projectLayout);
		projectComposite.setLayoutData(new GridData(GridData.FILL_BOTH));

		projectComposite.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		// The paint listener is what lets paintControl draw the outline around this composite.
		projectComposite.addPaintListener(this);

		initTopComposite();
		initMiddleComposite();
		initBottomComposite();
	}
	
	/**
	 * Five-column grid that holds the basic, customer and panel-header rows of all three sections.
	 */
	private Composite topComposite;

	/**
	 * Builds the heading, project name, engineer, default language and address rows, ending with a
	 * separator line.
	 */
	private void initTopComposite() {
		topComposite = new Composite(projectComposite, SWT.NONE);

		GridLayout topLayout = new GridLayout();
		topLayout.numColumns = 5;
		topLayout.makeColumnsEqualWidth = false;
		topLayout.marginHeight = 15;
		topLayout.marginWidth = 0;
		topLayout.verticalSpacing = 8;
		topLayout.horizontalSpacing = 10;
		topComposite.setLayout(topLayout);
		
		// *******BASIC INFO PART ********

		Label projectLabel = new Label(topComposite, SWT.VERTICAL | SWT.BEGINNING);
		projectLabel.setText(Messages.getString("project.create.basic"));
		projectLabel.setFont(FontsHolder.BASIC_GROUP_FONT);

		// Spanning all five columns makes the heading take a whole row.
		GridData projectLabelGridData = new GridData(GridData.VERTICAL_ALIGN_BEGINNING);
		projectLabelGridData.widthHint = 80;
		projectLabelGridData.horizontalSpan = 5;
		projectLabel.setLayoutData(projectLabelGridData);

		// Spacer that fills column one for four rows (name, engineer, language, address), so
		// labels start in column two.
		Label fakeLabel1 = new Label(topComposite, SWT.NONE);
		GridData fakeData1 = new GridData();
		fakeData1.verticalSpan = 4;
		fakeData1.widthHint = 20;
		fakeLabel1.setLayoutData(fakeData1);

		Label projectNameLabel = new Label(topComposite, SWT.RIGHT);
		projectNameLabel.setText(Messages.getString("project.create.name"));

		GridData projectNameLabelGridData = new GridData(GridData.HORIZONTAL_ALIGN_END);
		projectNameLabelGridData.widthHint = 100;
		projectNameLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		projectNameLabel.setLayoutData(projectNameLabelGridData);

		projectNameText = new Text(topComposite, SWT.SINGLE | SWT.BORDER);

		projectNameText.addModifyListener(this);
		projectNameText.addKeyListener(CreateDialog.this);
		projectNameText.addVerifyListener(CreateDialog.this);

		GridData projectNameTextGridData = new GridData(SWT.FILL,
				SWT.FILL, false, false);
		projectNameTextGridData.horizontalSpan = 2;
		projectNameTextGridData.widthHint = 200;
		projectNameTextGridData.heightHint = 14;
		projectNameText.setLayoutData(projectNameTextGridData);
		projectNameText.setBackground(backgroundBottom);
		projectNameText.setFocus();
		projectNameText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// Spacer in column five for three rows only, which leaves column five free on the fourth
		// row for the search button.
		Label fakeLabel = new Label(topComposite, SWT.NONE);
		GridData fakeData = new GridData();
		fakeData.verticalSpan = 3;
		fakeLabel.setLayoutData(fakeData);

		Label projectEngineerLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		projectEngineerLabel
				.setText(Messages.getString("project.create.engineer"));
		GridData projectEngineerLabelGridData = new GridData(
				SWT.RIGHT, SWT.CENTER, false, false);
		projectEngineerLabel.setLayoutData(projectEngineerLabelGridData);
		projectEngineerLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		projectEngineerText = new Text(topComposite, SWT.SINGLE
				| SWT.BORDER | SWT.BEGINNING);
		GridData projectEngineerTextGridData = new GridData(SWT.FILL,
				SWT.FILL, false, false);
		projectEngineerTextGridData.horizontalSpan = 2;
		projectEngineerTextGridData.heightHint = 14;
		projectEngineerText.setLayoutData(projectEngineerTextGridData);
		projectEngineerText.setBackground(backgroundBottom);
		projectEngineerText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label defLanguageLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		defLanguageLabel.setText(Messages
				.getString("project.create.language"));
		GridData defLanguageLabelGridData = new GridData(
				SWT.RIGHT, SWT.CENTER, false, false);
		defLanguageLabel.setLayoutData(defLanguageLabelGridData);
		defLanguageLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		defLanguageCombo = new Combo(topComposite, SWT.DROP_DOWN
				| SWT.READ_ONLY);

		// The default language id comes from the IPP.language system property, falling back to
		// "en".
		String defLanProp = System.getProperty("IPP.language", "en");
		// A read failure is swallowed here, so the list is only read when no earlier call
		// succeeded.
		if (langIds == null) {
			try {
				readFromFile();
			} catch (IOException e) {
			}
		}
		// At first index is the position of the default id in the unsorted id list; it is
		// recomputed after sorting.
		int index = -1;
		nameToId = new HashMap<String, String>();
		String[] items = new String[langIds.size()];
		for (int i = 0; i < items.length; i++) {
			String name = langIds.get(i);
			items[i] = Messages.getString(name);
			nameToId.put(items[i], name);
			if (langIds.get(i).equals(defLanProp)) {
				index = i;
			}
		}
		// The displayed name is kept before sorting because sorting moves it; for ids de, en shown
		// as German, English with default en, index 1 becomes index 0 after sorting to English,
		// German.
		String selLang = null;
		if (index != -1) {
			selLang = items[index];
		}
		Arrays.sort(items);
		if (selLang != null) {
			for (int i = 0; i < items.length; i++) {
				if (items[i].equals(selLang)) {
					index = i;
					break;
				}
			}
		}
		// When the default id is not in the list, index stays -1 and no entry is selected.
		defLanguageCombo.setItems(items);
		if (index != -1) {
			defLanguageCombo.select(index);
		}
		GridData defLanguageComboGridData = new GridData(SWT.FILL,
				SWT.FILL, false, false);
		defLanguageComboGridData.horizontalSpan = 2;
		defLanguageComboGridData.heightHint = 14;
		defLanguageCombo.setLayoutData(defLanguageComboGridData);
		defLanguageCombo.setBackground(backgroundBottom);
		defLanguageCombo.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label addressLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		addressLabel.setText(Messages
				.getString("project.create.import.export.addresses"));
		GridData addressLabelGridData = new GridData(
				SWT.RIGHT, SWT.CENTER, false, false);
		addressLabelGridData.widthHint = 100;
		addressLabel.setLayoutData(addressLabelGridData);
		addressLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		addressText = new Text(topComposite, SWT.SINGLE | SWT.BORDER
				| SWT.BEGINNING);
		GridData addressTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		addressTextGridData.horizontalSpan = 2;
		addressTextGridData.heightHint = 14;
		addressText.setLayoutData(addressTextGridData);
		addressText.setBackground(backgroundBottom);
		addressText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// Placed in column five of the address row; clicks reach searchButtonSelected through
		// widgetSelected.
		searchButton = new Button(topComposite, SWT.NONE);
		searchButton.setText(Messages.getString("project.create.search"));
		GridData searchButtonGridData = new GridData(
				GridData.VERTICAL_ALIGN_CENTER | GridData.HORIZONTAL_ALIGN_BEGINNING);
		searchButtonGridData.widthHint = 90;
		searchButton.setLayoutData(searchButtonGridData);
		searchButton.addSelectionListener(CreateDialog.this);

		makeLine(topComposite);
		
	}
	
	/**
	 * Adds the customer rows to topComposite, so it requires initTopComposite to have run first.
	 */
	private void initMiddleComposite () {
		
		// CUSTOMER PART

		Label customerLabel = new Label(topComposite, SWT.NONE);
		customerLabel.setText(Messages.getString("project.create.customer"));
		customerLabel.setFont(FontsHolder.BASIC_GROUP_FONT);

		GridData customerLabelGridData = new GridData();
		customerLabelGridData.widthHint = 80;
		// Spanning all five columns puts the customer heading on its own row.
		customerLabelGridData.horizontalSpan = 5;
		customerLabel.setLayoutData(customerLabelGridData);

		// Column-one spacer for the six rows that follow: name, street and number, additional
		// info, zip and city, phone, fax.
		Label fakeLabel3 = new Label(topComposite, SWT.NONE);
		GridData fakeData3 = new GridData();
		fakeData3.verticalSpan = 6;
		fakeLabel3.setLayoutData(fakeData3);

		Label nameLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		nameLabel.setText(Messages.getString("project.create.projectname"));
		GridData nameLabelGridData = new GridData(SWT.RIGHT,
				SWT.CENTER, false, false);
		nameLabelGridData.widthHint = 100;
		nameLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		nameLabel.setLayoutData(nameLabelGridData);

		nameText = new Text(topComposite, SWT.BORDER);
		GridData nameTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		nameTextGridData.horizontalSpan = 2;
		nameTextGridData.heightHint = 14;
		nameText.setLayoutData(nameTextGridData);
		nameText.setBackground(backgroundBottom);
		nameText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// Column-five spacer for the same six rows, so every field spans only columns three and
		// four.
		Label fakeLabel2 = new Label(topComposite, SWT.NONE);
		GridData fakedata = new GridData();
		fakedata.verticalSpan = 6;
		fakeLabel2.setLayoutData(fakedata);

		Label streetLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		streetLabel
				.setText(Messages.getString("project.create.street.number"));
		GridData streetLabelGridData = new GridData(SWT.RIGHT,
				SWT.CENTER, false, false);
		streetLabel.setLayoutData(streetLabelGridData);
		streetLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// Nested two-column composite so street and number share the two-column span: number is
		// fixed at 33 wide and street fills the rest.
		Composite str_num_comp = new Composite(topComposite, SWT.NONE);
		GridLayout streetNumberLayout = new GridLayout();
		streetNumberLayout.numColumns = 2;
		streetNumberLayout.verticalSpacing = 0;
		streetNumberLayout.horizontalSpacing = 8;
		streetNumberLayout.marginWidth = 0;
		str_num_comp.setLayout(streetNumberLayout);
		GridData streetNumberGridData = new GridData(GridData.FILL_HORIZONTAL);
		streetNumberGridData.horizontalSpan = 2;
		str_num_comp.setLayoutData(streetNumberGridData);

		streetText = new Text(str_num_comp, SWT.BORDER);
		GridData streetTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		streetTextGridData.heightHint = 14;
		streetText.setLayoutData(streetTextGridData);
		streetText.setBackground(backgroundBottom);
		streetText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		numberText = new Text(str_num_comp, SWT.BORDER);
		GridData numberTextGridData = new GridData();
		numberTextGridData.widthHint = 33;
		numberTextGridData.heightHint = 14;
		numberText.setLayoutData(numberTextGridData);
		numberText.setBackground(backgroundBottom);
		numberText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label addInfoLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		addInfoLabel.setText(Messages
				.getString("project.create.additional.info"));
		GridData addInfoLabelGridData = new GridData(SWT.RIGHT,
				SWT.CENTER, false, false);
		addInfoLabel.setLayoutData(addInfoLabelGridData);
		addInfoLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		addInfoText = new Text(topComposite, SWT.BORDER);
		GridData addInfoTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		addInfoTextGridData.horizontalSpan = 2;
		addInfoTextGridData.heightHint = 14;
		addInfoText.setLayoutData(addInfoTextGridData);
		addInfoText.setBackground(backgroundBottom);
		addInfoText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label zipLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		zipLabel.setText(Messages.getString("project.create.zipcode"));
		GridData zipLabelGridData = new GridData(SWT.RIGHT,
				SWT.CENTER, false, false);
		zipLabel.setLayoutData(zipLabelGridData);
		zipLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// Same arrangement for zip code (fixed 30 wide) and city (fills).
		Composite zip_city_comp = new Composite(topComposite, SWT.NONE);
		GridLayout zipCityLayout = new GridLayout();
		zipCityLayout.numColumns = 2;
		zipCityLayout.marginHeight = 0;
		zipCityLayout.horizontalSpacing = 8;
		zipCityLayout.marginWidth = 0;
		zipCityLayout.verticalSpacing = 0;
		zip_city_comp.setLayout(zipCityLayout);
		GridData zipCityGridData = new GridData(GridData.FILL_HORIZONTAL);
		zipCityGridData.horizontalSpan = 2;
		zip_city_comp.setLayoutData(zipCityGridData);

		zipText = new Text(zip_city_comp, SWT.BORDER);
		GridData zipTextGridData = new GridData();
		zipTextGridData.widthHint = 30;
		zipTextGridData.heightHint = 14;
		zipText.setLayoutData(zipTextGridData);
		zipText.setBackground(backgroundBottom);
		zipText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		placeText = new Text(zip_city_comp, SWT.BORDER);
		GridData placeTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		placeTextGridData.heightHint = 14;
		placeText.setLayoutData(placeTextGridData);
		placeText.setBackground(backgroundBottom);
		placeText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label telLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		telLabel.setText(Messages.getString("project.create.phone"));
		GridData telLabelGridData = new GridData(SWT.RIGHT, SWT.CENTER,
				false, false);
		telLabel.setLayoutData(telLabelGridData);
		telLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		telText = new Text(topComposite, SWT.BORDER);
		GridData telTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		telTextGridData.horizontalSpan = 2;
		telTextGridData.heightHint = 14;
		telText.setLayoutData(telTextGridData);
		telText.setBackground(backgroundBottom);
		telText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		Label faxLabel = new Label(topComposite, SWT.RIGHT | SWT.HORIZONTAL);
		faxLabel.setText(Messages.getString("project.create.fax"));
		GridData faxLabelGridData = new GridData(SWT.RIGHT, SWT.CENTER,
				false, false);
		faxLabel.setLayoutData(faxLabelGridData);
		faxLabel.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		faxText = new Text(topComposite, SWT.BORDER);
		GridData faxTextGridData = new GridData(GridData.FILL_HORIZONTAL);
		faxTextGridData.horizontalSpan = 2;
		faxTextGridData.heightHint = 14;
		faxText.setLayoutData(faxTextGridData);
		faxText.setBackground(backgroundBottom);
		faxText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		makeLine(topComposite);

	}

	/**
	 * Adds the panel header row to topComposite (label over four columns, Add button in column
	 * five), then builds the scrolled panel list below it in projectComposite.
	 */
	private void initBottomComposite() {

		//PANELS PART
		
		Label panelLabel = new Label(topComposite, SWT.NONE);
		panelLabel.setText(Messages.getString("project.create.panel"));
		GridData panelLabelGridData = new GridData();
		panelLabelGridData.horizontalSpan = 4;
		panelLabel.setLayoutData(panelLabelGridData);
		panelLabel.setFont(FontsHolder.BASIC_GROUP_FONT);

		addButton = new Button(topComposite, SWT.PUSH | SWT.CENTER);
		addButton.setText(Messages.getString("project.create.add"));
		GridData addButtonGridData = new GridData();
		addButtonGridData.widthHint = 90;
		addButton.setLayoutData(addButtonGridData);
		addButton.addSelectionListener(this);

		bottomComposite = new Composite(projectComposite, SWT.NONE);
		bottomComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		GridLayout bottomLayout = new GridLayout();
		bottomLayout.numColumns = 1;
		bottomLayout.marginHeight = 0;
		bottomLayout.marginWidth = 0;
		bottomComposite.setLayout(bottomLayout);

		Group panelsInnerGroup = new Group(bottomComposite, SWT.NONE);
		GridData panelsInnerGroupGridData = new GridData(
				GridData.FILL_BOTH);
		panelsInnerGroupGridData.horizontalSpan = 3;
		panelsInnerGroupGridData.heightHint = 90;
		panelsInnerGroup.setLayoutData(panelsInnerGroupGridData);

		GridLayout innerlayout = new GridLayout();
		innerlayout.numColumns = 1;
		innerlayout.verticalSpacing = 0;
		innerlayout.horizontalSpacing = 0;
		innerlayout.marginHeight = 0;
		innerlayout.marginWidth = 0;
		panelsInnerGroup.setLayout(innerlayout);

		// Only vertical scrolling is requested; this class listens to resizes to keep page
		// increments in step with the visible area.
		ScrolledComposite panelsScrolledComposite = new ScrolledComposite(
				panelsInnerGroup, SWT.V_SCROLL);
		GridData panelsScrolledGridData = new GridData(GridData.FILL_BOTH);
		panelsScrolledGridData.heightHint = 95;
		panelsScrolledComposite.setLayoutData(panelsScrolledGridData);
		panelsScrolledComposite.addControlListener(CreateDialog.this);
		// Its size is set by the pack() calls made after rows are built or removed, so the
		// scrolled area can tell how far to scroll.
		panelsComposite = new Composite(panelsScrolledComposite, SWT.NONE);

		GridLayout panelsCompositeLayout = new GridLayout();
		// Four columns give one row per panel: type, name, installation place and delete button.
		panelsCompositeLayout.numColumns = 4;
		panelsCompositeLayout.horizontalSpacing = 0;
		panelsCompositeLayout.verticalSpacing = 0;
		panelsCompositeLayout.marginWidth = 0;
		panelsCompositeLayout.marginLeft = 3;
		panelsComposite.setLayout(panelsCompositeLayout);

		panelsScrolledComposite.setContent(panelsComposite);

		panelComboGridData = new GridData();
		panelComboGridData.widthHint = 130;
		panelComboGridData.verticalIndent = 5;

		panelNameTextGridData = new GridData();
		panelNameTextGridData.widthHint = 130;
		panelNameTextGridData.horizontalIndent = 5;
		panelNameTextGridData.verticalIndent = 6;
		panelNameTextGridData.heightHint = 14;

		panelInstallTextGridData = new GridData();
		panelInstallTextGridData.widthHint = 130;
		panelInstallTextGridData.horizontalIndent = 5;
		panelInstallTextGridData.verticalIndent = 6;
		panelInstallTextGridData.heightHint = 14;

		// Must run before addPanelReference, because the type combo of each row is filled from
		// devicesData.
		initDevicesData();
		// The first row also creates the column header labels.
		addPanelReference(true);
		panelsComposite.pack();
	}

	/**
	 * Reads the bundled panel_types.ini line by line; each line names a resource under
	 * /panel_types/ that is copied to a file of the same name in the given folder.
	 */
	private void extractPanelTypes(File location) throws IOException,
			CoreException {
		location.mkdirs();

		InputStream inputStream = CreateDialog.class
				.getResourceAsStream("/panel_types/panel_types.ini");
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));

		try {
			String line = reader.readLine();
			while (line != null) {
				FileUtil.transferStreams(
						CreateDialog.class.getResourceAsStream("/panel_types/"
								+ line), new FileOutputStream(location + "/" + line),
						location + "/" + line, null);
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}

	/**
	 * Clears devicesData and reloads it from the install-location folder; when extraction fails
	 * the error is logged and the list stays empty, so combos offer only the prompt entry.
	 */
	private void initDevicesData() {
		devicesData.removeAllElements();
		String path = Platform.getInstallLocation().getURL().getPath()
				+ "panel_types/";
		File mansFolder = new File(path);
		// Extraction happens only when the folder is missing or empty, so files already present
		// are never replaced.
		if (!mansFolder.exists() || mansFolder.list().length == 0) {
			mansFolder.mkdirs();
			try {
				extractPanelTypes(mansFolder);
			} catch (Throwable e) {
				Activator.log(IStatus.ERROR,
						this.getClass().getName()
								+ " failed to extract panel types", e);
				return;
			}
		}
		// File.list() gives no fixed order, so the order of panel types in the combo follows
		// whatever the file system returns.
		String[] files = mansFolder.list();
		for (int i = 0; i < files.length; i++) {
			// Only .properties files are loaded; any other file in the folder is ignored.
			if (files[i].endsWith(".properties")) {
				Properties props = new Properties();
				FileInputStream in = null;
				try {
					in = new FileInputStream(new File(path + files[i]));
					props.load(in);
					// Added only after a successful load; a file that fails is logged and skipped.
					devicesData.addElement(props);
				} catch (IOException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName()
							+ " load panel props", e);
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}
			}
		}
	}

	/**
	 * create a horizontal separator line spanning all columns.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	private void makeLine(Composite parent) {
		Label line = new Label(parent, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData lineData = new GridData();
		lineData.heightHint = 1;
		// Width 535 and a span of five make the line cross the whole five-column grid of
		// topComposite.
		lineData.widthHint = 535;
		lineData.horizontalSpan = 5;
		line.setLayoutData(lineData);
	}

	/**
	 * Builds a fresh GridData holding the alignment, grab, span, hint, indent, minimum and exclude
	 * values of src; any other field keeps its default.
	 */
	private static GridData copyGridData(GridData src) {
		GridData data = new GridData(src.horizontalAlignment,
				src.verticalAlignment, src.grabExcessHorizontalSpace,
				src.grabExcessVerticalSpace, src.horizontalSpan,
				src.verticalSpan);
		data.widthHint = src.widthHint;
		data.heightHint = src.heightHint;
		data.horizontalIndent = src.horizontalIndent;
		data.verticalIndent = src.verticalIndent;
		data.minimumWidth = src.minimumWidth;
		data.minimumHeight = src.minimumHeight;
		data.exclude = src.exclude;
		return data;
	}

	/*
	 * @see SelectionListener#widgetSelected(SelectionEvent)
	 */
	public void widgetSelected(SelectionEvent event) {
		Object src = event.getSource();
		// The superclass handler runs first, then this class checks help, search, add and delete
		// buttons in turn.
		super.widgetSelected(event);
		if (src.equals(helpButton)) {
			HelpUtil.openHelp("modal_newproject");
		}

		if (src.equals(searchButton)) {
			searchButtonSelected();
		} else if (src.equals(addButton)) {
			addButtonSelected();
		}
		
		// or one of the delete buttons (GUI Panels)
		if (panelComponents.containsKey(src)) {
			deletePanelReference((Button) src);
			return;
		}

	}// widgetSelected

	/**
	 * Delete a set of elements for a particular Panel. This is meant to be
	 * called by a delete button created in addPanelReference(). The button is
	 * passed in as the parameter. The set of elements is stored in the
	 * panelComponents Map, which is keyed by that same button.
	 */
	protected void deletePanelReference(Button button) {
		// Disposes the row's three controls and its button, drops the mapping and repacks, so
		// later rows move up and the scrolled content shrinks.
		List<Control> controls = panelComponents.get(button);
		for (Control c : controls) {
			c.dispose();
		}
		button.dispose();
		panelComponents.remove(button);
		panelsComposite.pack();
	}


	/**
	 * Each trimmed line is split on commas when it has one, otherwise taken whole; empty entries
	 * and repeats are dropped, keeping first-seen order, so lines "en,de", "de", "fr" give en, de,
	 * fr. Tokens are not trimmed, so a space after a comma stays in the id.
	 */
	public void readFromFile() throws IOException {
		if (langIds == null) {
			List<String> result = new ArrayList<String>();
			InputStream resourceAsStream = CreateDialog.class.getResourceAsStream(LANGUAGE_FILE_NAME);
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(
						resourceAsStream));
				String line = reader.readLine();
				while (line != null) {
					line = line.trim();
					int ind = line.indexOf(",");
					if (ind != -1) {
						StringTokenizer tokenizer = new StringTokenizer(line,
								",");
						while (tokenizer.hasMoreTokens()) {
							String nextToken = tokenizer.nextToken();
							if (!nextToken.equals("")
									&& result.indexOf(nextToken) == -1) {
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
				try {
					if (reader != null)
						reader.close();
				} catch (Exception ex) {
					Activator.log(IStatus.ERROR, ex.getMessage(), ex);
				}
			}
			// Assigned only after the whole file has been read, so a failure part-way leaves
			// langIds null.
			langIds = result;
		}
	}

	/************************* Create Project Dialog specific ********************************/

	/**
	 * called when the search button is pressed.
	 */
	protected abstract void searchButtonSelected();

	/**
	 * Called from widgetSelected when the Add button is pressed.
	 */
	protected abstract void addButtonSelected();

	/************************* GUI Panels ********************************/

	protected Map<Button, List<Control>> panelComponents = new HashMap<Button, List<Control>>();

	/**
	 * addPanelReference only reads this list, making each new default panel name differ from every
	 * entry in it.
	 */
	protected List<String> panelNames = new Vector<String>();
	/**
	 * add a new row of panel controls (type, name, installation place and
	 * delete button) to the panels composite.
	 * 
	 * @param firstLine
	 *            whether the column headers are created first
	 */
	protected void addPanelReference(boolean firstLine) {

		// Header row: three titled labels plus an empty label that fills the fourth column above
		// the delete buttons.
		if (firstLine) {
			Label label = new Label(panelsComposite, SWT.NONE);
			label.setText(Messages.getString("CreateDialog.panelType"));
			GridData data = new GridData();
			data.widthHint = 160;
			label.setLayoutData(data);
			label = new Label(panelsComposite, SWT.NONE);
			label.setText(Messages.getString("CreateDialog.panelName"));
			data = new GridData();
			data.widthHint = 144;
			data.horizontalIndent = 5;
			data.verticalIndent = 5;
			label.setLayoutData(data);
			label = new Label(panelsComposite, SWT.NONE);
			label.setText(Messages.getString("CreateDialog.panelPlace"));
			data = new GridData();
			data.widthHint = 144;
			data.horizontalIndent = 5;
			data.verticalIndent = 5;
			label.setLayoutData(data);
			label = new Label(panelsComposite, SWT.NONE);

		}
		// Item 0 is the prompt text; each panel type follows with its PANEL_TYPE_NAME property.
		panelTypeCombo = new Combo(panelsComposite, SWT.DROP_DOWN
				| SWT.READ_ONLY);
		panelTypeCombo.add(Messages.getString("choose.panel.label"));

		String defManufacter = System.getProperty("IPP.manufacturer", "BJE");
		// Index 0 selects the prompt, so a new row starts with no panel type chosen.
		int defType = 0;

		for (int i = 0; i < devicesData.size(); i++) {
			panelTypeCombo.add((devicesData.elementAt(i))
					.getProperty("PANEL_TYPE_NAME"));
		}
		panelTypeCombo.select(defType);
		panelTypeCombo.setToolTipText(Messages.getString("choose.panel.label"));
		// Each row's controls get their own copies of the shared GridData settings.
		panelTypeCombo.setLayoutData(copyGridData(panelComboGridData));
		panelTypeCombo.setBackground(backgroundBottom);
		panelTypeCombo.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		panelTypeCombo.addSelectionListener(this);

		panelNameText = new Text(panelsComposite, SWT.BORDER);
		String defPanelName = Messages
				.getString("project.create.panelname");
		if (defPanelName == null || defPanelName.length() == 0) {
			defPanelName = DEFAULT_PANEL_NAME;
		}
		// The name gets the next number until it matches no entry: with "Comfort Panel" and
		// "Comfort Panel 1" listed, it goes to "Comfort Panel 1", then "Comfort Panel 2", then
		// stops. The local counter restarts at 1 on each call.
		String panelName = defPanelName;
		boolean isUnique = true;
		int counter = 1;
		do {
			isUnique = true;
			for (String s : panelNames) {
				if (s.equals(panelName)) {
					isUnique = false;
					panelName = defPanelName + " " + (counter++);
					break;
				}
			}
		} while (!isUnique);
		panelNameText.setText(panelName);

		// Focus moves to the new name field only for rows added later, so at startup the project
		// name field keeps focus.
		if (!firstLine)
			panelNameText.setFocus();

		panelNameText.setLayoutData(copyGridData(panelNameTextGridData));
		panelNameText.setBackground(backgroundBottom);
		panelNameText.addModifyListener(this);
		panelNameText.setData(DEFAULT_PANEL_NAME_CONSTANT);
		panelNameText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		panelInstallText = new Text(panelsComposite, SWT.BORDER);
		panelInstallText.setText(Messages
				.getString("project.create.installation"));
		panelInstallText.setLayoutData(copyGridData(panelInstallTextGridData));
		panelInstallText.setBackground(backgroundBottom);
		panelInstallText.setFont(FontsHolder.BASIC_CONTROLS_FONT);

		// This button is the row's key in panelComponents, which is how widgetSelected finds the
		// row to delete.
		Button deleteButton = new Button(panelsComposite, SWT.NO_FOCUS);
		deleteButton.setText(Messages.getString("project.create.delete"));
		GridData deleteButtonGridData = new GridData();
		deleteButtonGridData.widthHint = 60;
		deleteButtonGridData.horizontalIndent = 5;
		deleteButtonGridData.verticalIndent = 6;
		deleteButtonGridData.heightHint = 22;
		deleteButton.setLayoutData(deleteButtonGridData);
		deleteButton.addSelectionListener(this);
		deleteButton.setData("Delete");

		// The row's three controls are stored under the delete button so deletePanelReference can
		// dispose them together.
		List<Control> controls = new ArrayList<Control>(3);
		controls.add(panelTypeCombo);
		controls.add(panelNameText);
		controls.add(panelInstallText);
		panelComponents.put(deleteButton, controls);

	}

	/*
	 * @see ControlListener#controlMoved(ControlEvent)
	 */
	public void controlMoved(ControlEvent e) {
	}

	/*
	 * @see ControlListener#controlResized(ControlEvent)
	 */
	public void controlResized(ControlEvent e) {
		// Page increments are set to the visible client size so one page step scrolls by one
		// screenful; absent scroll bars are skipped.
		Object source = e.getSource();
		if (source instanceof ScrolledComposite) {
			ScrolledComposite sc = (ScrolledComposite) source;
			ScrollBar verticalBar = sc.getVerticalBar();
			if (verticalBar != null) {
				verticalBar.setPageIncrement(sc.getClientArea().height);
			}
			ScrollBar horBar = sc.getHorizontalBar();
			if (horBar != null) {
				horBar.setPageIncrement(sc.getClientArea().width);
			}
		}

	}

	/*
	 * @see KeyListener#keyPressed(KeyEvent)
	 */
	public void keyPressed(KeyEvent e) {
	}

	/*
	 * @see KeyListener#keyReleased(KeyEvent)
	 */
	public void keyReleased(KeyEvent e) {
		// Enter in the project name field confirms the dialog, but only while the OK button is
		// enabled.
		if (e.character == '\r') {
			if (okButton.isEnabled()) {
				okPressed();
			}
		}
	}

	/*
	 * @see VerifyListener#verifyText(VerifyEvent)
	 */
	public void verifyText(VerifyEvent e) {
		// If any inserted character is in the forbidden set, the whole insertion is refused;
		// pasting "a/b" inserts nothing, not "ab".
		char ch;
		for (int i = 0; i < e.text.length(); i++) {
			ch = e.text.charAt(i);
			if (ch == '<' || ch == '>' || ch == '/' || ch == '\\' || ch == ':'
					|| ch == '*' || ch == '?' || ch == '"' || ch == '%'
					|| ch == '=' || ch == '+' || ch == '[' || ch == ']') {
				e.doit = false;
				return;
			}
		}
	}
	
	@Override
	public void paintControl(PaintEvent e) {
		super.paintControl(e);
		// Draws a one-pixel outline only for projectComposite; the -1 keeps the right and bottom
		// edges inside the composite's bounds.
		if (e.widget.equals(projectComposite)) {
			e.gc.setForeground(ColorHolder.outlineContentProjectDialogColor);
			e.gc.drawRectangle(0, 0, projectComposite.getBounds().width - 1,
					projectComposite.getBounds().height - 1);
		}
	}
}
