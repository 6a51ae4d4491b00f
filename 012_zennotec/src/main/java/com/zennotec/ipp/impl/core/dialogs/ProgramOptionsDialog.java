/*
 * Builds the program options dialog and keeps its settings in public static fields, which the rest
 * of the program reads, and in the plugin preference store under keys that include the OS user
 * name. The static initializer registers a default for most keys and loads the stored values into
 * the statics once, when the class loads. initContent builds the two-column form and fills it from
 * the statics. On OK, the auto-save interval is validated; manageProgramOptions then copies every
 * control back into the statics and the store. It clears the undo history and paste buffer when
 * the paste mode or group address type changed.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.actions.Autosave;

import java.util.Vector;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Program options 
 */
public class ProgramOptionsDialog extends SettingDialog implements ModifyListener {

	//data
	/** automatic project saving enabled */
	public static boolean AUTO_SAVE_ENABLED;
	/** interval for automatic saving */ 
	public static int AUTO_SAVE_INTERVAL; 
	/** use module copy dialog instead of immediate copying */
	public static boolean COPY_DIALOG_ENABLED;
	/** paste mode PROGRAM and ADDRESS table: true-as copy false-as cross reference*/
	public static boolean PASTE_AS_COPY_ENABLED;
	/** management of navigation bar assignments, one of the NAVIGATION_BARS_ASSIGNMENTS_* constants */
	public static int NAVIGATION_BARS_ASSIGNMENTS;
	/** project auto load mode at IPP start up, one of the AUTO_LOAD_PROJECT_* constants */
	public static int AUTO_LOAD_PROJECTS;
	/** file path of project which should be load on ipp startup */
	public static String PROJECT_OWN_PATH = null;
	/** directory path where templates will be stored in tree structure. */
	public static String TEMPLATES_DIRECTORY_PATH = null;
	/** prefered group address type i.e. 15/7 or 15/7/255  */
	public static int GROUP_ADDRESS_TYPE;
	/** should the rename dialog be shown at upload? */
	public static boolean SHOW_RENAME_DIALOG_ON_UPLOAD = true;
	/** should the check for ipp update be performed on startup? */
	public static boolean CHECK_IPP_UPDATES_ON_STARTUP = true;
	/** should the check for component panel update be performed on startup? */
	public static boolean CHECK_CP_UPDATES_ON_STARTUP = true;
	/** should the check for help update be performed on startup? */
	public static boolean CHECK_HELP_UPDATES_ON_STARTUP = true;
	
	//constants
	/** no applications included */
	public static final int NAVIGATION_BARS_ASSIGNMENTS_NO_APPLICATIONS = 0;
	/** all applications included */
	public static final int NAVIGATION_BARS_ASSIGNMENTS_ALL_APPLICATIONS = 1;
	
	/** no acction at IPP start up **/
	public static final int AUTO_LOAD_PROJECT_NO = 0;
	/** last project at IPP start up **/
	public static final int AUTO_LOAD_PROJECT_LAST = 1;
	/** other user defined project at IPP start up **/
	public static final int AUTO_LOAD_PROJECT_OWN = 2;
	
	//dialog controls
	private Label labelAutoSave;
	/**
	 * Like the other yes/no combos here, item 0 means true and item 1 means false; both fill and
	 * save rely on that order.
	 */
	private Combo comboAutoSave;
	private Label labelAutoSaveInterval;
	private Text textAutoSave;
	private Label labelCopyDialog;
	private Combo comboCopyDialog;
	private Label labelPasteAsCopy;
	private Combo comboPasteAsCopy;
	private Label labelAssignments;
	private Combo comboAssignments;
	private Label labelLoadPrj;
	private Combo comboLoadPrj;
	private Label labelGAType;
	private Combo comboGAType;
	private Label labelOwnProject;
	private Text textOwnProject;
	private Button buttonBrowseOwnProject;
	
	/**
	 * Holds the own-project text field and its browse button in a nested grid, so the pair takes
	 * one cell of the outer two-column grid.
	 */
	private Composite ownProjectComposite;
	/**
	 * Reused for the own-project text field and then the template directory text field; each use
	 * creates a new GridData before assigning it.
	 */
	private GridData gd;
	/**
	 * Outer two-column grid; makeLine also adds its separators here.
	 */
	private Composite composite;
	
	/**
	 * Same nested layout as ownProjectComposite, for the template directory text field and its
	 * browse button.
	 */
	private Composite templateDirectoryComposite;
	private Text textTemplateDirectory;
	private Label labelTemplateDirectory;
	private Button buttonBrowseTemplateDirectory;
	private Label upload_warnings_label;
	private Combo upload_warnings_combo;
	
	private Label labelIPPUpdates;
	private Combo comboIPPUpdates;
	private Label labelCPUpdates;
	private Combo comboCPUpdates;
	private Label labelHelpUpdates;
	private Combo comboHelpUpdates;
	 
	

	
	//we have to compare previous values with current one to delete undo and vector
	//after  changes in "paste as copy/cross reference" option and GA type (3/7 or 3/7/255).
	private boolean oldPasteAsCopy;
	/**
	 * Snapshots taken in initContent when the dialog opens; manageProgramOptions compares them
	 * with the saved values to decide whether history must be cleared.
	 */
	private int oldGAType;

	/**
	 * Key prefix shared by every preference key of this dialog, built once in the static
	 * initializer.
	 */
	private static final String PREFIX;

	static {
		// Including the OS user name gives each user separate keys, e.g. PREFIX + "auto.save"
		// becomes "program.options.<user name>.auto.save".
		PREFIX = "program.options." + System.getProperty("user.name") + '.';
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		
		// Defaults are only used by the getters below when the store has no value of its own for a
		// key.
		preferenceStore.setDefault(PREFIX + "auto.save", true);
		preferenceStore.setDefault(PREFIX + "auto.save.interval", 30);
		preferenceStore.setDefault(PREFIX + "copy.dialog", false);
		preferenceStore.setDefault(PREFIX + "paste.as.copy", true);
		preferenceStore.setDefault(PREFIX + "navigation.bars.assignments", NAVIGATION_BARS_ASSIGNMENTS_NO_APPLICATIONS);
		preferenceStore.setDefault(PREFIX + "auto.load.project", AUTO_LOAD_PROJECT_NO);
		preferenceStore.setDefault(PREFIX + "group.address.type", 3);
		preferenceStore.setDefault(PREFIX + "show.rename.dialog.on.uplod", true);
		preferenceStore.setDefault(PREFIX + "check.ipp.updates.on.startup", true);
		preferenceStore.setDefault(PREFIX + "check.cp.updates.on.startup", true);
		preferenceStore.setDefault(PREFIX + "check.help.updates.on.startup", true);

		AUTO_SAVE_ENABLED = preferenceStore.getBoolean(PREFIX + "auto.save");
		AUTO_SAVE_INTERVAL = preferenceStore.getInt(PREFIX + "auto.save.interval");
		COPY_DIALOG_ENABLED = preferenceStore.getBoolean(PREFIX + "copy.dialog");
		PASTE_AS_COPY_ENABLED = preferenceStore.getBoolean(PREFIX + "paste.as.copy");
		NAVIGATION_BARS_ASSIGNMENTS = preferenceStore.getInt(PREFIX + "navigation.bars.assignments");
		AUTO_LOAD_PROJECTS = preferenceStore.getInt(PREFIX + "auto.load.project");
		// The own project path is only loaded in own-project mode; in any other mode
		// PROJECT_OWN_PATH stays null and the dialog's path field starts empty.
		if (AUTO_LOAD_PROJECTS == AUTO_LOAD_PROJECT_OWN)  {
			PROJECT_OWN_PATH  = preferenceStore.getString(PREFIX + "own.project.location");
		}
		// No default is registered for this key, so an unset directory reads as the store's empty
		// string default rather than null.
		TEMPLATES_DIRECTORY_PATH = preferenceStore.getString(PREFIX + "template.directory.location");
		
		GROUP_ADDRESS_TYPE = preferenceStore.getInt(PREFIX + "group.address.type");
		SHOW_RENAME_DIALOG_ON_UPLOAD = preferenceStore.getBoolean(PREFIX + "show.rename.dialog.on.uplod");
		CHECK_IPP_UPDATES_ON_STARTUP = preferenceStore.getBoolean(PREFIX + "check.ipp.updates.on.startup");
		CHECK_CP_UPDATES_ON_STARTUP = preferenceStore.getBoolean(PREFIX + "check.cp.updates.on.startup");
		CHECK_HELP_UPDATES_ON_STARTUP = preferenceStore.getBoolean(PREFIX + "check.help.updates.on.startup");

	}
	
	/**
	 * Only passes parent and title on; the widgets are created in initContent.
	 */
	public ProgramOptionsDialog(Shell parent, String title) {
		super(parent, title);
	}
	
	
	/**
	 * Builds the form in strict label-then-control order, because the outer two-column GridLayout
	 * fills cells row by row; one extra or missing widget would shift every later pair. Texts and
	 * combo items are set before the "fill" section, since select(index) needs the items to exist.
	 * The enabled states of the interval and own-project fields are then derived from the selected
	 * combo items.
	 */
	@Override
	protected void initContent(Composite parent) {
		
		composite = new Composite(parent, SWT.NONE);
		// Column 0 holds right-aligned labels and column 1 holds the controls.
		GridLayout layout = new GridLayout(2, false);
		layout.verticalSpacing = 12;
		layout.horizontalSpacing = 5;
		layout.marginLeft = 10;
		layout.marginWidth = 20;
		layout.marginHeight = 20;
		composite.setLayout(layout);

		
		//Automatic project saving
		labelAutoSave = new Label(composite, SWT.NONE);
		comboAutoSave = new Combo(composite, SWT.READ_ONLY);
		// Selection events from this combo go to widgetSelected, which enables or disables the
		// interval field.
		comboAutoSave.addSelectionListener(this);
			
		//Interval for automatic saving
		labelAutoSaveInterval = new Label(composite, SWT.NONE);
		textAutoSave = new Text(composite, SWT.BORDER | SWT.SINGLE);
		// modifyText filters every change of the interval text, including the initial setText
		// during filling.
		textAutoSave.addModifyListener(this);
		
		makeLine();
		
		//Use copy dialog instead of immediate copying
		labelCopyDialog = new Label(composite, SWT.NONE);
		comboCopyDialog = new Combo(composite, SWT.READ_ONLY);
		
		//Paste as copy instead of cross reference
		labelPasteAsCopy = new Label(composite, SWT.NONE);
		comboPasteAsCopy = new Combo(composite, SWT.READ_ONLY);
		
		//navigation bar assignments
		labelAssignments = new Label(composite, SWT.NONE);
		comboAssignments = new Combo(composite, SWT.READ_ONLY);
		//group address type
		labelGAType = new Label(composite, SWT.NONE);
		comboGAType = new Combo(composite, SWT.READ_ONLY);
		
		makeLine();
		
		//load last used project
		labelLoadPrj = new Label(composite, SWT.NONE);
		comboLoadPrj = new Combo(composite, SWT.READ_ONLY);
		// Its selection toggles the own-project path controls in widgetSelected.
		comboLoadPrj.addSelectionListener(this);
		
		//choose custom project to load
		labelOwnProject = new Label(composite, SWT.NONE);
		ownProjectComposite = new Composite(composite, SWT.NONE);
		GridLayout gl=new GridLayout();
	    gl.numColumns=2;
	    gl.marginWidth = 0;
	    ownProjectComposite.setLayout(gl);
		gd=new GridData(GridData.FILL_HORIZONTAL);
		// A small width hint with FILL_HORIZONTAL lets the field stretch to the column width
		// without a long path widening the whole dialog.
		gd.widthHint = 10;
		textOwnProject = new Text(ownProjectComposite, SWT.BORDER);
		textOwnProject.setLayoutData(gd);
		buttonBrowseOwnProject = new Button(ownProjectComposite,SWT.NONE);
		// The browse buttons share the dialog's selection handler; widgetSelected tells them apart
		// by event source.
		buttonBrowseOwnProject.addSelectionListener(this);
		makeLine();
		
		//choose template directory
		labelTemplateDirectory = new Label(composite, SWT.NONE);
		templateDirectoryComposite = new Composite(composite, SWT.NONE);
		GridLayout gll=new GridLayout();
	    gll.numColumns=2;
	    gll.marginWidth = 0;
	    templateDirectoryComposite.setLayout(gll);
		gd=new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 10;
		textTemplateDirectory = new Text(templateDirectoryComposite, SWT.BORDER);
		textTemplateDirectory.setLayoutData(gd);
		buttonBrowseTemplateDirectory = new Button(templateDirectoryComposite,SWT.NONE);
		buttonBrowseTemplateDirectory.addSelectionListener(this);
		makeLine();
		
		//show rename dialog on upload
		upload_warnings_label = new Label(composite, SWT.NONE);
		upload_warnings_combo = new Combo(composite, SWT.READ_ONLY);
		makeLine();
		
		//check for updates at start up
		labelIPPUpdates = new Label(composite, SWT.NONE);
		comboIPPUpdates = new Combo(composite, SWT.READ_ONLY);
		
		labelCPUpdates = new Label(composite, SWT.NONE);
		comboCPUpdates = new Combo(composite, SWT.READ_ONLY);
		
		labelHelpUpdates = new Label(composite, SWT.NONE);
		comboHelpUpdates = new Combo(composite, SWT.READ_ONLY);
		//-------------------------------------------------------------------
		
		//Labels
		labelAutoSave.setText(Messages.getString("program.options.auto.save")); //$NON-NLS-1$
		labelAutoSaveInterval.setText(Messages.getString("program.options.auto.save.interval")); //$NON-NLS-1$
		labelCopyDialog.setText(Messages.getString("program.options.copy.dialog")); //$NON-NLS-1$
		labelPasteAsCopy.setText(Messages.getString("program.options.paste.as.cross.reference.label")); //$NON-NLS-1$
		labelAssignments.setText(Messages.getString("program.options.navigation.bars.assignments")); //$NON-NLS-1$
		labelLoadPrj.setText(Messages.getString("program.options.auto.load.project")); //$NON-NLS-1$
		labelOwnProject.setText(Messages.getString("program.options.auto.load.project.own.label")); //$NON-NLS-1$
		if (PROJECT_OWN_PATH != null) {
			textOwnProject.setText(PROJECT_OWN_PATH);
		}
		buttonBrowseOwnProject.setText(Messages.getString("program.options.auto.load.project.own.button")); //$NON-NLS-1$
		
		labelTemplateDirectory.setText(Messages.getString("program.options.template.directory.label")); 
		if(TEMPLATES_DIRECTORY_PATH!=null) {
			textTemplateDirectory.setText(TEMPLATES_DIRECTORY_PATH);
		}
		buttonBrowseTemplateDirectory.setText(Messages.getString("program.options.template.directory.button"));
		
		upload_warnings_label.setText(Messages.getString("program.options.show.rename.dialog.label"));
		labelGAType.setText(Messages.getString("program.options.group.address.type")); //$NON-NLS-1$
		
		labelIPPUpdates.setText(Messages.getString("program.options.check.ipp.updates.on.startup.label")); //$NON-NLS-1$
		labelCPUpdates.setText(Messages.getString("program.options.check.cp.updates.on.startup.label")); //$NON-NLS-1$
		labelHelpUpdates.setText(Messages.getString("program.options.check.help.updates.on.startup.label")); //$NON-NLS-1$
				
		//Combo items
		comboAutoSave.setItems(new String[] {Messages.getString("program.options.auto.save.yes"), Messages.getString("program.options.auto.save.no") });
		comboCopyDialog.setItems(new String[] {Messages.getString("program.options.copy.dialog.yes"), Messages.getString("program.options.copy.dialog.no") });
		comboPasteAsCopy.setItems(new String[] {Messages.getString("program.options.paste.as.copy"), Messages.getString("program.options.paste.as.cross.reference") });
		comboAssignments.setItems(new String[] { Messages.getString("program.options.navigation.bars.assignments.no"), Messages.getString("program.options.navigation.bars.assignments.all") });
		comboLoadPrj.setItems(new String[] { Messages.getString("program.options.auto.load.project.no"), Messages.getString("program.options.auto.load.project.last"), Messages.getString("program.options.auto.load.project.own")}); //$NON-NLS-1$
		// The item text is the group address type number itself; manageProgramOptions parses the
		// selected item back into GROUP_ADDRESS_TYPE.
		comboGAType.setItems(new String[] { "2", "3" });
		upload_warnings_combo.setItems(new String[] {Messages.getString("program.options.show.rename.combo.yes"), Messages.getString("program.options.show.rename.combo.no") });
		
		comboIPPUpdates.setItems(new String[] { Messages.getString("program.options.check.ipp.updates.on.startup.combo.yes"), Messages.getString("program.options.check.ipp.updates.on.startup.combo.no") });
		comboCPUpdates.setItems(new String[] { Messages.getString("program.options.check.cp.updates.on.startup.combo.yes"), Messages.getString("program.options.check.cp.updates.on.startup.combo.no") });
		comboHelpUpdates.setItems(new String[] { Messages.getString("program.options.check.help.updates.on.startup.combo.yes"), Messages.getString("program.options.check.help.updates.on.startup.combo.no") });

		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		labelAutoSave.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelAutoSaveInterval.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelCopyDialog.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelPasteAsCopy.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelAssignments.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelLoadPrj.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelOwnProject.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelTemplateDirectory.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelGAType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		upload_warnings_label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		
		labelIPPUpdates.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelCPUpdates.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		labelHelpUpdates.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));


		comboAutoSave.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		textAutoSave.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboCopyDialog.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboPasteAsCopy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboAssignments.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboLoadPrj.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		ownProjectComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		templateDirectoryComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboGAType.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		upload_warnings_combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		comboIPPUpdates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboCPUpdates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		comboHelpUpdates.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		
		
		
		
		//fill
		comboAutoSave.select(AUTO_SAVE_ENABLED ? 0 : 1);
		// With the default of 30 the field shows "30"; modifyText accepts it because it contains
		// only digits.
		textAutoSave.setText(Integer.toString(AUTO_SAVE_INTERVAL));
		// The enabled state is read from the combo rather than the flag, so it matches what
		// widgetSelected computes later.
		boolean b = (comboAutoSave.getSelectionIndex() == 0);
		textAutoSave.setEnabled(b);
        labelAutoSaveInterval.setEnabled(b);
        
		comboCopyDialog.select(COPY_DIALOG_ENABLED ? 0 : 1);
		comboPasteAsCopy.select(PASTE_AS_COPY_ENABLED ? 0 : 1);
		// The combo index equals the constant value because the items are listed in constant
		// order: no (0), last (1), own (2).
		comboAssignments.select(NAVIGATION_BARS_ASSIGNMENTS);
		comboLoadPrj.select(AUTO_LOAD_PROJECTS);
		// A project file can be chosen only in own project mode.
		boolean enable = (comboLoadPrj.getSelectionIndex() == AUTO_LOAD_PROJECT_OWN);
		labelOwnProject.setEnabled(enable);
		textOwnProject.setEnabled(enable);
		buttonBrowseOwnProject.setEnabled(enable);
		// Selects by item text, e.g. the default type 3 gives indexOf("3") == 1.
		comboGAType.select(comboGAType.indexOf(Integer.toString(GROUP_ADDRESS_TYPE)));
		
		// Taken after filling and before any user change, so they hold the values in effect when
		// the dialog opened.
		this.oldPasteAsCopy = ProgramOptionsDialog.PASTE_AS_COPY_ENABLED;
		this.oldGAType = ProgramOptionsDialog.GROUP_ADDRESS_TYPE;
		
		// These four flags are read again from the store here, so the combos show the stored
		// values rather than the values loaded at class initialization.
		SHOW_RENAME_DIALOG_ON_UPLOAD = Activator.getDefault().getPreferenceStore().getBoolean(PREFIX + "show.rename.dialog.on.uplod");
		upload_warnings_combo.select(SHOW_RENAME_DIALOG_ON_UPLOAD ? 0 : 1);
		
		CHECK_IPP_UPDATES_ON_STARTUP = Activator.getDefault().getPreferenceStore().getBoolean(PREFIX + "check.ipp.updates.on.startup");
		comboIPPUpdates.select(CHECK_IPP_UPDATES_ON_STARTUP ? 0 : 1);
		
		CHECK_CP_UPDATES_ON_STARTUP = Activator.getDefault().getPreferenceStore().getBoolean(PREFIX + "check.cp.updates.on.startup");
		comboCPUpdates.select(CHECK_CP_UPDATES_ON_STARTUP ? 0 : 1);

		CHECK_HELP_UPDATES_ON_STARTUP = Activator.getDefault().getPreferenceStore().getBoolean(PREFIX + "check.help.updates.on.startup");
		comboHelpUpdates.select(CHECK_HELP_UPDATES_ON_STARTUP ? 0 : 1);

	}

	/**
	 * Closes the dialog only when validation passes; otherwise it shows an error box and leaves
	 * the dialog open with the user's input in place.
	 */
	@Override
	protected void okPressed() {
		String errorMessage = this.validateProgramOptions();
		if(errorMessage==null)
		{
			//manage program options
			this.manageProgramOptions();
			
			//apply the GA type to the active project
			Project prj = Project.getActiveProject();
			if(prj!=null) {
				// The active project gets the new group address type right away; projects opened
				// later are not touched here.
				prj.setGroupAddressType(GROUP_ADDRESS_TYPE);
			}
			
			shell.dispose();
			// Called only after manageProgramOptions has updated the auto-save statics and
			// disposed the shell.
			Autosave.runAutoSaveTimer();
		}
		else
		{
			MessageBox errorDialog = new MessageBox(this.getParent(), SWT.ICON_ERROR);
			errorDialog.setText(Messages.getString("program.options.auto.save.interval.error.title"));
			errorDialog.setMessage(errorMessage);
			errorDialog.open();
		}
	}

	/**
	 * Returns null when the input is valid, otherwise the error text. As a side effect it sets
	 * AUTO_SAVE_ENABLED from the combo. The interval is only checked when auto-save is on: "0"
	 * gives the error, and "99999999999" passes the digit filter but overflows int, so parseInt
	 * throws and the same error is returned. An empty field also throws.
	 */
	private String validateProgramOptions()
	{
		String errorMessage = null;
		try
		{
			AUTO_SAVE_ENABLED = comboAutoSave.getSelectionIndex() == 0;
			if (AUTO_SAVE_ENABLED)
			{
				int interval = Integer.parseInt(textAutoSave.getText());
				
				if (interval <= 0)
				{
					errorMessage = Messages.getString("program.options.auto.save.interval.error.message");
				}
			}
		}
		catch (NumberFormatException ex)
		{
			errorMessage = Messages.getString("program.options.auto.save.interval.error.message");
		}
		
		return errorMessage;
	}
	
	/**
	 * Copies each control into its static field and writes it to the preference store; the store
	 * receives the same values the rest of the program reads from the statics.
	 */
	private void manageProgramOptions() {
		
		//data
		AUTO_SAVE_ENABLED = comboAutoSave.getSelectionIndex() == 0;
		COPY_DIALOG_ENABLED = comboCopyDialog.getSelectionIndex() == 0;
		PASTE_AS_COPY_ENABLED = (comboPasteAsCopy.getSelectionIndex() == 0);
		NAVIGATION_BARS_ASSIGNMENTS = comboAssignments.getSelectionIndex();
		AUTO_LOAD_PROJECTS = comboLoadPrj.getSelectionIndex();
		// Parses the selected item text, so selecting "2" stores 2.
		GROUP_ADDRESS_TYPE = Integer.parseInt(comboGAType.getItem(comboGAType.getSelectionIndex()));
		
	
		IPreferenceStore preferenceStore = Activator.getDefault().getPreferenceStore();
		preferenceStore.setValue(PREFIX + "auto.save", AUTO_SAVE_ENABLED);
		try {
			// When auto-save is off the text was not validated; an empty or overflowing entry
			// leaves AUTO_SAVE_INTERVAL at its previous value, which is then written back.
			AUTO_SAVE_INTERVAL = Integer.parseInt(textAutoSave.getText());
		} catch (NumberFormatException ex) {
			//interval is only validated when auto save is enabled, keep the previous one
		}
		preferenceStore.setValue(PREFIX + "auto.save.interval", AUTO_SAVE_INTERVAL);
		preferenceStore.setValue(PREFIX + "copy.dialog", COPY_DIALOG_ENABLED);
		preferenceStore.setValue(PREFIX + "paste.as.copy", PASTE_AS_COPY_ENABLED);
		preferenceStore.setValue(PREFIX + "navigation.bars.assignments", NAVIGATION_BARS_ASSIGNMENTS);
		preferenceStore.setValue(PREFIX + "auto.load.project", AUTO_LOAD_PROJECTS);
		// Outside own-project mode the stored path key is not written, so the last saved path
		// stays in the store.
		if (AUTO_LOAD_PROJECTS == AUTO_LOAD_PROJECT_OWN)  {
			PROJECT_OWN_PATH  = textOwnProject.getText();
			preferenceStore.setValue(PREFIX + "own.project.location", PROJECT_OWN_PATH);
		}
		
		// Written on every OK, even when the field is empty.
		TEMPLATES_DIRECTORY_PATH = textTemplateDirectory.getText();
		preferenceStore.setValue(PREFIX + "template.directory.location", TEMPLATES_DIRECTORY_PATH);
		preferenceStore.setValue(PREFIX + "group.address.type", GROUP_ADDRESS_TYPE);
		
		SHOW_RENAME_DIALOG_ON_UPLOAD = upload_warnings_combo.getSelectionIndex() == 0;
		preferenceStore.setValue(PREFIX + "show.rename.dialog.on.uplod", SHOW_RENAME_DIALOG_ON_UPLOAD);
		
		CHECK_IPP_UPDATES_ON_STARTUP = comboIPPUpdates.getSelectionIndex() == 0;
		preferenceStore.setValue(PREFIX + "check.ipp.updates.on.startup", CHECK_IPP_UPDATES_ON_STARTUP);
		
		CHECK_CP_UPDATES_ON_STARTUP = comboCPUpdates.getSelectionIndex() == 0;
		preferenceStore.setValue(PREFIX + "check.cp.updates.on.startup", CHECK_CP_UPDATES_ON_STARTUP);
		
		CHECK_HELP_UPDATES_ON_STARTUP = comboHelpUpdates.getSelectionIndex() == 0;
		preferenceStore.setValue(PREFIX + "check.help.updates.on.startup", CHECK_HELP_UPDATES_ON_STARTUP);

		
		//we have to delete undo and vector after  changes in "paste as copy/cross reference" option and GA type (3/7 or 3/7/255). 
		if (((this.oldPasteAsCopy == true) && (ProgramOptionsDialog.PASTE_AS_COPY_ENABLED == false)) || 
				((this.oldPasteAsCopy == false) && (ProgramOptionsDialog.PASTE_AS_COPY_ENABLED == true)) ||
				(this.oldGAType != ProgramOptionsDialog.GROUP_ADDRESS_TYPE))
		{
			// Runs when the paste mode flipped in either direction or the group address type
			// differs from the snapshot taken at open.
			DoManager.getInstance().clearHistory();
			ActionRegistry.setPasteObject(new Vector(), true);
		}
	
	}
	
	/**
	 * Handles selections from the load-project and auto-save combos, the two browse buttons and
	 * the help button. Sources not handled in the later branches are passed to
	 * SettingDialog.widgetSelected.
	 */
	@Override
	public void widgetSelected(SelectionEvent se) {
		
		Object src = se.getSource();
		
		if(src == this.helpButton)
		{
			//Open help dialog
			HelpUtil.openHelp("modal_programOptions"); //$NON-NLS-1$
		}
		else if (src == comboLoadPrj)
		{
			// Same rule as at open: the path field, its label and browse button are only usable in
			// own-project mode (index 2).
			boolean enable = (comboLoadPrj.getSelectionIndex() == AUTO_LOAD_PROJECT_OWN);
			labelOwnProject.setEnabled(enable);
			textOwnProject.setEnabled(enable);
			buttonBrowseOwnProject.setEnabled(enable);
			return;
		}
		
		if(src == this.buttonBrowseOwnProject) {
			//open file chooser
			FileDialog dialog = new FileDialog(shell, SWT.OPEN);
			dialog.setFilterExtensions(new String[] {"*.ipp"});
			// The chooser starts in the last used project location, and a chosen file becomes the
			// new last location.
			dialog.setFilterPath(IPPCore.LAST_PROJECT_FILE_PATH);
	
			String selectedFileName = dialog.open();
			// open() returns null when the chooser is cancelled, which leaves the field and the
			// last path unchanged.
			if (selectedFileName != null) {
					
				textOwnProject.setText(selectedFileName);
				IPPCore.LAST_PROJECT_FILE_PATH = selectedFileName;
			}
			return;	
		}
		
		if(src == this.buttonBrowseTemplateDirectory) {
			//open directory chooser
			DirectoryDialog dialog = new DirectoryDialog(shell, SWT.SAVE); 
			// A blank or whitespace-only field falls back to the last used file path as the start
			// directory.
			if(this.textTemplateDirectory.getText().trim().equals("")) {
				//template directory not set yet, start from the last used file path
				dialog.setFilterPath(IPPCore.LAST_FILE_PATH);
			} else {
				//start from the directory in the text field
				dialog.setFilterPath(this.textTemplateDirectory.getText());
			}
			dialog.setMessage(Messages.getString("program.options.template.dialog.msg"));
	
			String selectedTemplateDirectory = dialog.open();
			if (selectedTemplateDirectory != null) {
					
				textTemplateDirectory.setText(selectedTemplateDirectory);
				// The chosen directory also becomes the start location for later file dialogs that
				// use LAST_FILE_PATH.
				IPPCore.LAST_FILE_PATH = selectedTemplateDirectory;
			}
			return;	
		}
		
		if(src == comboAutoSave) {
	        boolean b = (comboAutoSave.getSelectionIndex() == 0);
	        textAutoSave.setEnabled(b);
	        labelAutoSaveInterval.setEnabled(b);
			return;
		}
		
		super.widgetSelected(se);
	}
	
	/**
	 * Adds a horizontal separator spanning both columns, so it takes a row of its own and keeps
	 * the label/control pairs aligned.
	 */
	private void makeLine() {

		Label line = new Label(composite, SWT.SEPARATOR | SWT.HORIZONTAL);
		GridData lineData = new GridData(GridData.FILL_HORIZONTAL);
		lineData.grabExcessHorizontalSpace = false;
		lineData.horizontalSpan = 2;

		line.setLayoutData(lineData);
	}

	/**
	 * Last digits-only interval text; set when the instance is created from the current static
	 * interval and restored when a non-digit is typed.
	 */
	String auto_save_old_value = "" + AUTO_SAVE_INTERVAL;
	/**
	 * Keeps the interval field digits-only. Example: with "30" stored, typing "3a0" finds 'a' at i
	 * = 1, restores "30" and puts the caret at 1. The restoring setText fires modifyText again;
	 * "30" passes the loop and is stored, which ends the recursion. An empty field passes the
	 * loop, so validateProgramOptions reports it when auto-save is on.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		Object src = e.getSource();
		if(src==textAutoSave) {
			String auto_save_current_value = textAutoSave.getText();
			for(int i=0;i<auto_save_current_value.length();i++){
				if(!Character.isDigit(auto_save_current_value.charAt(i))){
					textAutoSave.setText(auto_save_old_value);
					textAutoSave.setSelection(i);
					return;
				}
			}
			auto_save_old_value = auto_save_current_value;
		}
	}
}
