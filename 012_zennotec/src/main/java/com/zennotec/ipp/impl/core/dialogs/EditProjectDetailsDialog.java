/*
 * Builds a four-tab project details dialog on top of SettingDialog. The tabs are a project name
 * and notes page, a customer address page, a history page and a read-only statistics page. The
 * history page lists the existing history entries in a table and lets the user add new ones.
 * initContent must run first: it creates the shared GridData objects that the tab builders read,
 * then builds the tabs in order and selects the first. Button presses arrive through
 * widgetSelected, which tells buttons apart by their label text. Adding a history row inserts it
 * just below the header row and records its creation time in newEntries, which the subclass later
 * pairs with the row texts.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.HistoryData;
import com.zennotec.ipp.core.HistoryEntry;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;

import java.util.Date;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * The dialog used to edit the <code>Project</code>'s informations
 * 
 * 
 */

public abstract class EditProjectDetailsDialog extends SettingDialog implements
		ModifyListener {
	
	static private Color contentBoxColor = null;
	
	/**
	 * Layout data created in initContent and reused by several controls. col3spanData spans three
	 * of the four customer-page columns, compositeData fills both directions, and lineData spans
	 * two columns with a 225-pixel width hint.
	 */
	protected GridData col3spanData;
	protected GridData compositeData;
	protected GridData lineData;

	protected CTabFolder tabFolder;
	protected CTabItem item1, item2, item3, item4;
	protected Composite tabFolderComposite, 
		firstTabComposite, secondTabComposite, thirdTabComposite,
		fourthTabComposite;
	
	protected Text projectNameText;
	protected Label projectNameLabel;
	protected Text notesText;
	protected Label notesLabel;
	
	protected Label nameLabel;
	protected Text nameText;
	
	protected Label streetLabel;
	protected Text streetText1, streetText2;
	
	protected Label addressLabel;
	protected Text addressText;
	
	protected Label zipCodeLabel;
	protected Text zipCodeText1, zipCodeText2;
	
	protected Label phoneLabel;
	protected Text phoneText;
	
	protected Label faxLabel;
	protected Text faxText;
	
	protected Table table;
	/**
	 * Minimum number of data rows in the history table; thirdTabControl pads with empty rows up to
	 * this count.
	 */
	protected int visibleLines = 11;
	
	/**
	 * Counts presses of the Add button in this dialog.
	 */
	protected int tableCounter;
	/**
	 * Index of the history row holding the Text editor: -1 until the first Add, then 1, the row
	 * just under the header.
	 */
	protected int activeItem;
	/**
	 * Editor for the note column of the history table; Add disposes the previous editor control,
	 * so at most one exists at a time.
	 */
	protected TableEditor editor;	
	protected Button addButton;
	protected Button checkButton;

	protected Table table2;
	protected TableEditor editor2;
	
	/**
	 * Creation times in milliseconds of the history rows added in this dialog, in press order.
	 * Entry k belongs to the k-th added row, which moves down the table with each later Add.
	 */
	protected Vector<Long> newEntries = new Vector<Long>();  
	
	public EditProjectDetailsDialog(Shell parent, String title) {
		super(parent, title);
	}
	
	/**
	 * Builds the project page as a two-column grid of right-aligned labels and fields. Only
	 * projectNameText gets this dialog as modify listener, so edits to the name are the only ones
	 * that reach modifyText.
	 */
	private void firstTabControl() {
		item1 = new CTabItem(tabFolder, SWT.NONE);
		item1.setText(Messages.getString("project.details.project"));

		firstTabComposite = new Composite(tabFolder, SWT.NONE);

		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 2;
		layout.marginLeft = 30;
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		firstTabComposite.setLayout(layout);
		firstTabComposite.setLayoutData(compositeData);
		firstTabComposite.setBackground(contentBoxColor);
		
		projectNameLabel = new Label(firstTabComposite, SWT.NONE);
		projectNameLabel.setText(Messages.getString("project.details.projectname"));
		GridData projectNameLabelData = new GridData(SWT.RIGHT, SWT.TOP, false,
				false);
		projectNameLabel.setLayoutData(projectNameLabelData);
		
		projectNameText = new Text(firstTabComposite, SWT.SINGLE| SWT.BORDER);
		// The vertical alignment passed to the constructor is replaced by SWT.CENTER just below;
		// the field grabs extra width, and 50 is only its preferred width.
		GridData fullLineData = new GridData(SWT.FILL, 0xffffffff, true, false);
		fullLineData.verticalAlignment = SWT.CENTER;
		fullLineData.widthHint = 50;
		projectNameText.setLayoutData(fullLineData);
		projectNameText.setBackground(backgroundBottom);
		projectNameText.addModifyListener(this);
		
		notesLabel = new Label(firstTabComposite, SWT.NONE);
		notesLabel.setText(Messages.getString("project.details.notes"));
		GridData notesLabelData = new GridData(SWT.RIGHT, SWT.TOP, false,
				false);
		notesLabel.setLayoutData(notesLabelData);
		
		notesText = new Text(firstTabComposite, SWT.MULTI| SWT.BORDER);
		// The notes field grabs space in both directions, so it takes everything left below the
		// name row.
		GridData notesTextData = new GridData(SWT.FILL, SWT.FILL, true, true);
		notesText.setLayoutData(notesTextData);
		notesText.setBackground(backgroundBottom);

		item1.setControl(firstTabComposite);
	}
	
	/**
	 * Builds the customer page on a four-column grid where most rows total four cells. Name and
	 * additional-info rows are label plus 3 cells. The street row is label, the two-column street
	 * field and the number field. The zip row is label, zip field and a two-column place field,
	 * and the phone row is label plus 3. The fax row is label plus the two-column lineData,
	 * leaving its last cell empty.
	 */
	private void secondTabControl () {
		item2 = new CTabItem(tabFolder, SWT.NONE);
		item2.setText(Messages.getString("project.details.customer"));

		secondTabComposite = new Composite(tabFolder, SWT.NONE);

		GridLayout layout = new GridLayout(4, false);
		layout.marginRight = 30;
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		layout.verticalSpacing = 2;
		layout.horizontalSpacing = 2;
		secondTabComposite.setLayout(layout);
		secondTabComposite.setLayoutData(compositeData);
		secondTabComposite.setBackground(contentBoxColor);
		
		nameLabel = new Label(secondTabComposite, SWT.NONE);
		nameLabel.setText(Messages.getString("project.details.customer.name"));
		GridData nameLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		nameLabel.setLayoutData(nameLabelData);
		nameLabel.setAlignment(SWT.RIGHT);
		
		nameText = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		// col3spanData is the same object later given to addressText.
		nameText.setLayoutData(col3spanData);
		nameText.setBackground(backgroundBottom);
		
		streetLabel = new Label(secondTabComposite, SWT.NONE);
		streetLabel.setText(Messages.getString("project.details.street.number"));
		GridData streetLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		streetLabel.setLayoutData(streetLabelData);
		streetLabel.setAlignment(SWT.RIGHT);
		
		streetText1 = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		// lineData is the same object later given to faxText.
		streetText1.setLayoutData(lineData);
		streetText1.setBackground(backgroundBottom);
		
		streetText2 = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		GridData fillLine = new GridData(SWT.FILL, 0xffffffff, true, false);
		fillLine.widthHint = 20;
		fillLine.verticalAlignment = SWT.CENTER;
		streetText2.setLayoutData(fillLine);
		streetText2.setBackground(backgroundBottom);
		
		addressLabel = new Label(secondTabComposite, SWT.NONE);
		addressLabel.setText(Messages.getString("project.details.additional.info"));
		GridData addressLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		addressLabel.setLayoutData(addressLabelData);
		addressLabel.setAlignment(SWT.RIGHT);
		
		addressText = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		addressText.setLayoutData(col3spanData);
		addressText.setBackground(backgroundBottom);
		
		zipCodeLabel = new Label(secondTabComposite, SWT.NONE);
		zipCodeLabel.setText(Messages.getString("project.details.zipcode"));
		GridData zipLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		// Zip and phone rows get extra top indent (5 and 10 pixels) on both label and fields so
		// each pair stays level.
		zipLabelData.verticalIndent = 5;
		zipCodeLabel.setLayoutData(zipLabelData);
		
		zipCodeText1 = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		GridData zipCodeText1Data = new GridData(SWT.LEFT, 0xffffffff, false,
				false);
		zipCodeText1Data.widthHint = 60;
		zipCodeText1Data.verticalIndent = 5;
		zipCodeText1Data.verticalAlignment = SWT.CENTER;
		zipCodeText1.setLayoutData(zipCodeText1Data);
		zipCodeText1.setBackground(backgroundBottom);
		
		zipCodeText2 = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		GridData zipCodeText2Data = new GridData(SWT.FILL, 0xffffffff, false,
				false);
		zipCodeText2Data.horizontalSpan = 2;
		zipCodeText2Data.verticalIndent = 5;
		zipCodeText2.setLayoutData(zipCodeText2Data);
		zipCodeText2.setBackground(backgroundBottom);
		
		phoneLabel = new Label(secondTabComposite, SWT.NONE);
		phoneLabel.setText(Messages.getString("project.details.phone"));
		GridData phoneLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		phoneLabelData.verticalIndent = 10;
		phoneLabel.setLayoutData(phoneLabelData);
		phoneLabel.setAlignment(SWT.RIGHT);
		
		phoneText = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		GridData phoneTextData = new GridData(SWT.LEFT, 0xffffffff, true, false);
		phoneTextData.verticalIndent = 10;
		phoneTextData.verticalAlignment = SWT.CENTER;
		phoneTextData.horizontalSpan = 3;
		// Copies the width hint from lineData (225), so lineData must already exist; initContent
		// creates it before any tab is built.
		phoneTextData.widthHint = lineData.widthHint;
		phoneText.setLayoutData(phoneTextData);
		phoneText.setBackground(backgroundBottom);
		
		faxLabel = new Label(secondTabComposite, SWT.NONE);
		faxLabel.setText(Messages.getString("project.details.fax"));
		GridData faxLabelData = new GridData(SWT.RIGHT, SWT.CENTER, false,
				false);
		faxLabel.setLayoutData(faxLabelData);
		faxLabel.setAlignment(SWT.RIGHT);
		
		faxText = new Text(secondTabComposite, SWT.SINGLE| SWT.BORDER);
		faxText.setLayoutData(lineData);
		faxText.setBackground(backgroundBottom);
		
		item2.setControl(secondTabComposite);
	}
	
	/**
	 * Builds the history page: a group holding a scrolled table of date/note rows and an Add
	 * button, and below it a check box for the show-history flag. The columns are created without
	 * titles, so row 0 is an ordinary item carrying the captions and acts as a header row.
	 */
	private void thirdTabControl() {
		item3 = new CTabItem(tabFolder, SWT.NONE);
		item3.setText(Messages.getString("project.details.history"));

		thirdTabComposite = new Composite(tabFolder, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		thirdTabComposite.setLayout(layout);
		thirdTabComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, 
				true, true));
		thirdTabComposite.setBackground(contentBoxColor);
		
		Group group = new Group(thirdTabComposite, 4097);
		group.setLayout(new GridLayout(1, false));
		group.setLayoutData(new GridData(SWT.FILL, SWT.FILL, 
				true, true));
		
		ScrolledComposite scrolled = new ScrolledComposite(
				group, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setLayout(new GridLayout(1, false));
		scrolled.setLayoutData(new GridData(GridData.FILL_BOTH));
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		
		table = new Table(scrolled, SWT.MULTI | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, 
				true, true));
		table.setBackground(backgroundBottom);
		table.setSize(517, 80);
		
		editor = new TableEditor(table);
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		// No row is being edited yet.
		activeItem = -1;
		
		ListenerImpl tableListener = new ListenerImpl(this, 2);
		table.addListener (SWT.MouseDown, tableListener);
		ControlListenerImpl tableControlListener = new ControlListenerImpl(table);
		table.addControlListener(tableControlListener);
		table.setLinesVisible(true);
		
		String[] titles = {Messages.getString("project.details.date"), Messages.getString("project.details.note")};

		for (int i = 0; i < titles.length; i++) {
			new TableColumn(table, SWT.NONE);
		}

		TableItem item = new TableItem(table, SWT.NONE);
		// Padding the date caption makes column 0 pack wider than the bare caption.
		String space = "       ";
		item.setText(0, Messages.getString("project.details.date") + space);
		item.setText(1, Messages.getString("project.details.note"));
		tableCounter = 0;

		// Requires an active project. When history data is null, no entries or padding rows are
		// added, so the table holds only the header row.
		HistoryData historyData = Project.getActiveProject().getHistoryData();

		if (historyData != null) {
			HistoryEntry entry;
			int i = 0;
			// Each entry returned by getPrevEntry becomes one row, in the order returned, until it
			// yields null; reset() is then called on the same object.
			while ((entry = historyData.getPrevEntry()) != null) {
				String note = entry.getNote();
				long dateValue = entry.getDate();
				String date = HistoryData.getDateFromLong(dateValue);
				
				TableItem historyItem = new TableItem (table, SWT.NONE);
				historyItem.setText(new String[] {date, note});	
				i++;
			}
			historyData.reset();			
			
			// pad the table with empty rows
			for (; i < visibleLines; i ++) {
				// With 3 history entries i ends at 3 and 8 empty rows follow, giving 11 data rows
				// under the header; with 11 or more entries none are added.
				new TableItem (table, SWT.NONE);
			}
		}

		// Packing runs after all rows exist so the widths fit the longest text.
		for (int i = 0; i < titles.length; i++) {
			table.getColumn(i).pack();
		}
		
		addButton = new Button(group, SWT.FLAT);
		addButton.setText(Messages.getString("project.details.add"));
		addButton.addSelectionListener(this);
		GridData addButtonData = new GridData(SWT.RIGHT, SWT.BOTTOM, 
				true, true);
		addButtonData.widthHint = 66;
		addButtonData.heightHint = 22;
		addButton.setLayoutData(addButtonData);
		
		Composite checkComposite = new Composite(thirdTabComposite, SWT.NONE);
		checkComposite.setLayout(new GridLayout(2, false));
		
		checkComposite.setLayoutData(new GridData (SWT.FILL, SWT.FILL,
				true, true));
		
		checkButton = new Button(checkComposite, SWT.CHECK);
		checkButton.addSelectionListener(this);
		checkButton.setText(Messages.getString("project.details.display.history"));
		// Checked only when history data exists and its flag is set; the logic subclass reads the
		// box's state when OK is pressed.
		checkButton.setSelection(historyData != null && historyData.getShowHistoryDialog());
		
		item3.setControl(thirdTabComposite);
	}
	
	/**
	 * Builds the read-only statistics page: a two-column table of caption and value rows, filled
	 * once from the active project and ConsistencyChecker while the dialog is built.
	 */
	private void fourthTabControl() {
		item4 = new CTabItem(tabFolder, SWT.NONE);
		item4.setText(Messages.getString("project.details.statistics"));

		fourthTabComposite = new Composite(tabFolder, SWT.NONE);

		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		fourthTabComposite.setLayout(layout);
		fourthTabComposite.setLayoutData(new GridData(SWT.DEFAULT, 
				SWT.DEFAULT, false, false));
		fourthTabComposite.setBackground(contentBoxColor);
		
		table2 = new Table(fourthTabComposite, SWT.MULTI | SWT.FULL_SELECTION 
				| SWT.BORDER);
		table2.setLayout(new GridLayout(1, false));
		table2.setLayoutData(new GridData(GridData.FILL, 
				GridData.FILL, true, false));
		table2.setBackground(backgroundBottom);
		
		int id = 2;
		
		ListenerImpl listener = new ListenerImpl(this, id);
		table2.addListener (SWT.MouseDown, listener);
		table2.setLinesVisible(true);
		
		// Both column titles are empty; the captions sit in column 0 of each row instead.
		String[] titles2 = {"", ""};

		for (int i = 0; i < titles2.length; i++) {
			TableColumn column = new TableColumn(table2, SWT.NONE);
			column.setText(titles2[i]);
		}

		TableItem createDateItem = new TableItem(table2, SWT.NONE);
		createDateItem.setText(0, Messages.getString
				("project.details.create.date"));
		createDateItem.setText(1, Project.getActiveProject().
				getCreationDateAsString());
		
		TableItem createdByItem = new TableItem(table2, SWT.NONE);
		createdByItem.setText(0, Messages.getString("project.details.createdby"));
		createdByItem.setText(1, Project.getActiveProject().getEngineerName());

		TableItem devicesItem = new TableItem(table2, SWT.NONE);
		devicesItem.setText(0, Messages.getString
				("project.details.number.devices"));
		devicesItem.setText(1, Project.getActiveProject().
				getDevicesNumber() + "");

		TableItem dataPointsItem = new TableItem(table2, SWT.NONE);
		dataPointsItem.setText(0, Messages.getString
				("project.details.number.datapoints"));
		dataPointsItem.setText(1, ConsistencyChecker.getDataPointsCount() + "");

		TableItem consistencyItem = new TableItem(table2, SWT.NONE);
		consistencyItem.setText(0, Messages.getString
				("project.details.last.consistency"));
		consistencyItem.setText(1, Project.getActiveProject().
				getLastConsistencyCheckAsString());

		TableItem modificationItem = new TableItem(table2, SWT.NONE);
		modificationItem.setText(0, Messages.getString
				("project.details.lastModificationDate"));
		modificationItem.setText(1, Project.getActiveProject().
				getLastModificationDate());
		
		ControlListenerImpl controlListener = new ControlListenerImpl(table2);
		table2.addControlListener(controlListener);
		
		// Packing runs after all six rows are added so the widths fit the captions and values.
		for (int i = 0; i < titles2.length; i++) {
			table2.getColumn(i).pack();
		}
		
		// The width comes from the packed columns (SWT.DEFAULT), and the height hint is 200
		// pixels.
		table2.setSize(table2.computeSize(SWT.DEFAULT, 200));
		item4.setControl(fourthTabComposite);
	}
	
	/**
	 * Creates the shared GridData first, because the tab builders read col3spanData, lineData and
	 * compositeData, and phoneText copies lineData.widthHint. Then it wraps the CTabFolder in a
	 * composite whose background is forced onto its children, builds the four tabs in order and
	 * selects the project tab.
	 */
	protected void initContent(Composite parent) {

		col3spanData = new GridData(SWT.FILL, 0xffffffff, true, false);
		col3spanData.horizontalSpan = 3;
		col3spanData.verticalAlignment = SWT.CENTER;
		
		compositeData = new GridData(SWT.FILL, SWT.FILL, true, true);
		
		// Width hint 225 pixels with default height; spans two columns of the customer grid.
		lineData = new GridData(225, SWT.DEFAULT);
		lineData.horizontalSpan = 2;
		
		tabFolderComposite = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginRight = 16;
		gl.marginLeft = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		tabFolderComposite.setLayout(gl);
		tabFolderComposite.setFont(FontsHolder.HEADINGS_FONT);
		tabFolderComposite.setBackground(backgroundBottom);
		tabFolderComposite.setBackgroundMode(SWT.INHERIT_FORCE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		tabFolderComposite.setLayoutData(gd);
			
		tabFolder = new CTabFolder (tabFolderComposite, SWT.BORDER);
		gd = new GridData(GridData.FILL_BOTH);
		tabFolder.setLayoutData(gd);
		tabFolder.setBackground(tabFolder.getDisplay().getSystemColor(SWT.COLOR_WHITE));
		firstTabControl();
		secondTabControl();
		thirdTabControl();
		fourthTabControl();
		tabFolder.setSelection(0);
	}
	
	/**
	 * Dispatches button presses. Help is matched by identity, the rest by comparing label text
	 * with cancel, OK, Add and the check box in that order, so the first button whose label
	 * matches wins. A selection from anything other than a button is logged as an error.
	 */
	public void widgetSelected(SelectionEvent e) {
		if (e.widget instanceof Button) {
			String buttonName = ((Button) e.widget).getText();
			
			if(e.widget == helpButton) {
				HelpUtil.openHelp("modal_editprojectdetails"); //$NON-NLS-1$
			} else if (buttonName.equals(cancelButton.getText())) {
				cancelPressed();
			} else if (buttonName.equals(okButton.getText())) {
				okPressed();
			} else if (buttonName.equals(addButton.getText())) {
				
				// The previous editor control is disposed before a new row is inserted at index 1,
				// right under the header. The newest added row is therefore on top, and earlier
				// added rows shift down by one.
				tableCounter++;
				Control oldEditor = editor.getEditor();
				if (oldEditor != null) oldEditor.dispose();
				new TableItem(table, SWT.NONE, 1);
				activeItem = 1;
				final Text newEditor = new Text(table, SWT.NONE);

				if (newEntries == null) {
					newEntries = new Vector<Long>();
				}
				
				// The exact time is stored in milliseconds, while the row only shows the formatted
				// current date; on OK the logic subclass pairs this value with the row's column 1
				// text.
				newEntries.add(new Date().getTime());
				table.getItem(activeItem).setText(0, HistoryData.
						getCurrentDateAsString());
				// Attaches the Text to column 1 of the new row; the saved note is later read from
				// the item's column 1 text, not from the editor.
				editor.setEditor(newEditor, table.getItem(activeItem), 1);
				ModifyListenerImpl modifier = new ModifyListenerImpl(editor, 1);
				newEditor.addModifyListener(modifier);
				newEditor.setFocus();
				newEditor.selectAll();
				// Forces an immediate repaint so the inserted row and its editor appear at once.
				table.setRedraw(true);
				table.redraw();
				table.update();
			} else if (buttonName.equals(checkButton.getText())) {
			}
		} else {
			Activator.log(IStatus.ERROR, Messages.
					getString("project.details.error") + e.item, null); //$NON-NLS-1$
		}
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// do nothing
	}
	
	/**
	 * Accessors for the history and statistics tables and the editing state, visible to subclasses
	 * and to classes in this package.
	 */
	protected TableEditor getEditor() {
		return editor;
	}
	
	protected TableEditor getEditor2() {
		return editor2;
	}
	
	protected Table getTable() {
		return table;
	}
	
	protected Table getTable2() {
		return table2;
	}
	
	protected int getActiveItem() {
		return activeItem;
	}
}
