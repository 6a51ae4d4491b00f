/*
 * Builds a panel with an address tree (an AddressesTabComposite) on top and, optionally, a toolbar
 * below it with three buttons: new level, new address and edit. Most public methods simply pass
 * through to the tab composite, which does the tree work. The constructor first stores its flags,
 * then reads a type-to-function table from a classpath text file, then registers a print action on
 * the parent, and only then builds the controls. Button clicks reach widgetSelected, which calls
 * the matching tab-composite operation. dispose unregisters the print action, disposes the
 * superclass and finally disposes and clears the tab composite.
 */
package com.zennotec.ipp.library.actions;

import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.actions.IPrintAction;
import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;
import com.zennotec.ipp.core.gui.expand.ToolBarView;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.resources.ResourceManager;
import com.zennotec.ipp.gui.print.IPPPrintDocument;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.AddressesModel;
import com.zennotec.ipp.library.actions.base.AddressesTabComposite;
import com.zennotec.ipp.library.actions.base.PanelElement;
import com.zennotec.ipp.library.actions.base.dialog.AddressesEditDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Composite holding the addresses tab composite and an optional toolbar
 * It creates all controls required and activates the appropriate listener for each action item
 */
public class ActionsViewComposite extends DefaultExpandComposite implements SelectionListener{

	/**
	 * The path is absolute, so it resolves from the classpath root even though it is loaded
	 * through AddressesEditDialog.class. The field is public and not final, so it can be
	 * reassigned before the first read.
	 */
	public static String FILE_NAME = "/com/zennotec/ipp/library/actions/EibType-Function.txt";

	/**
	 * Read by initComposite during construction, so changing it later adds and removes nothing.
	 */
	public boolean hasToolbar = true;
	/**
	 * Scene and released flags are only passed on to the AddressesTabComposite.
	 */
	private boolean hasScene = false;
	private boolean hasReleased = false;
	ToolBarView toolbarView;
	
	/**
	 * All three buttons stay null when no toolbar is built, which is why every enable setter
	 * checks for null.
	 */
	private Button levelButton;
	private Button actionNewButton;
	private Button editButton;

	private boolean withActions = false;

	/**
	 * Maps each type name to its function names, with no repeats within a type. It stays null
	 * until a read succeeds, and getFunctions uses that null as its "not loaded" signal.
	 */
	protected Hashtable<String, Vector<String>> functions =null;
	/**
	 * Type names in order of first appearance in the file; null if the file was never read.
	 */
	protected String[] types = null;

	/**
	 * Becomes null after dispose, so delegating methods called afterwards would fail.
	 */
	AddressesTabComposite tabComposite;
	/**
	 * Registered on the parent in the constructor and unregistered in dispose.
	 */
	PrintActionImpl printAction = new PrintActionImpl();
	
	/**
	 * Defaults: toolbar shown, no scene page, no released handling.
	 */
	public ActionsViewComposite(boolean withActions, Composite parent) {
		this(withActions, parent, true, false, false);
	}
	
	public ActionsViewComposite(boolean withActions, Composite parent, boolean withToolbar) {
		this(withActions, parent, withToolbar, false, false);
	}
	
	public ActionsViewComposite(boolean withActions, Composite parent, boolean withToolbar, boolean withScene) {
		this(withActions, parent, withToolbar, withScene, false);
	}

	/**
	 * The flags must be set before initComposite, which reads them. A failed file read is only
	 * logged, so the composite is still built, with functions left null.
	 */
	public ActionsViewComposite(boolean withActions, Composite parent, boolean withToolbar, boolean withScene, boolean withReleased) {
		super(parent);
		this.hasToolbar = withToolbar;
		this.hasScene = withScene;
		this.hasReleased = withReleased;
		this.withActions = withActions;
		try{
			readFunctionFromFile();
		}
		catch(IOException e){
			Activator.getDefault().getLog().log(
					new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(),null, e )
			);
		}
		ActionRegistry.registerAction(parent, printAction, IPrintAction.class);
		initComposite();
	}

	/**
	 * This method initializes main Composite	 
	 */
	private void initComposite() {
		// Sizes are taken from the parent of the inherited expandComposite. Example: a parent 400
		// px high with a footBarHeight of 30 gives the tree area 370 px, leaving room for the
		// toolbar.
		Point pSize = expandComposite.getParent().getSize();
		int height = pSize.y;
		if(hasToolbar) height -= footBarHeight;
		Composite treeComposite = new Composite(expandComposite, SWT.NONE);
        GridLayout treeCompLayout = new GridLayout();
        treeCompLayout.numColumns = 1;
        treeCompLayout.marginHeight = 0;
        treeCompLayout.marginWidth = 0;
        treeCompLayout.verticalSpacing = 0;
        treeComposite.setLayout(treeCompLayout);
        // FILL_BOTH lets the tree area take all spare space, while the toolbar below uses
        // FILL_HORIZONTAL and keeps its height.
        GridData gridLayout = new GridData(GridData.FILL_BOTH);
        treeComposite.setLayoutData(gridLayout);
        treeComposite.setSize(pSize.x, height);
		// This composite is handed to the tab composite as well, so it can call back into it.
		tabComposite = new AddressesTabComposite(this.withActions, treeComposite, this, hasScene, hasReleased);

		if(hasToolbar) {
			Composite toolComposite = new Composite(expandComposite, SWT.NONE);
	        GridLayout toolCompLayout = new GridLayout();
	        toolCompLayout.numColumns = 1;
	        toolCompLayout.marginHeight = 0;
	        toolCompLayout.marginWidth = 0;
	        toolCompLayout.verticalSpacing = 0;
	        toolComposite.setLayout(toolCompLayout);
	        GridData gridLayout2 = new GridData(GridData.FILL_HORIZONTAL);
	        toolComposite.setLayoutData(gridLayout2);
	        toolComposite.setSize(pSize.x, footBarHeight);
			toolbarView = new ToolBarView(toolComposite, ToolBarView.ACTION_BAR_TYPE);
			
			//add contents for the toolbar
			levelButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_new-leve_def.png", null));
			actionNewButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_new-ga_def.png", null));
			editButton = toolbarView.createButton(ResourceManager.getImage("IP_PB_edit_def.png", null));
			// New SWT buttons start enabled, so the change-only check in the setters passes here
			// and every button switches to its disabled image.
			setEnabled(false);
			
			//connect actions with action enablers
			levelButton.addSelectionListener(this);
			actionNewButton.addSelectionListener(this);
			editButton.addSelectionListener(this);
		}
	}

	/**
	 * Does nothing when there is no toolbar, because all three buttons are then null.
	 */
	public void setEnabled(boolean isEnable){
		setLevelEnabled(isEnable);
		setActionEnabled(isEnable);
		setEditEnabled(isEnable);
	}
	
	public void removeMetaDataListeners(){
		if (tabComposite != null)
			tabComposite.removeMetaDataListeners();
	}
	
	/**
	 * Despite its name, isNotEnabled holds the button's current enabled state. The button and its
	 * image change only when the requested state differs from it. Example: if the button is
	 * enabled and false is requested, the first clause is true, so it is disabled and shows the
	 * _dis image. Asking for the state it already has does nothing.
	 */
	public void setLevelEnabled(boolean isEnable){
		if (levelButton != null ){
			boolean isNotEnabled = levelButton.getEnabled();
			if( isNotEnabled && (!isEnable) || (!isNotEnabled) && isEnable ){
				levelButton.setEnabled(isEnable);
				levelButton.setImage(
						(isEnable)? ResourceManager.getImage("IP_PB_new-leve_def.png", null):
								 ResourceManager.getImage("IP_PB_new-level_dis.png", null)
						);
			}
		}
	}
	
	/**
	 * Same change-only check as setLevelEnabled, here for the new-address button.
	 */
	public void setActionEnabled(boolean isEnable){
		if (actionNewButton != null ){
			boolean isNotEnabled = actionNewButton.getEnabled();
			if( isNotEnabled && (!isEnable) || (!isNotEnabled) && isEnable ) {
				actionNewButton.setEnabled(isEnable);
				actionNewButton.setImage(
						(isEnable)? ResourceManager.getImage("IP_PB_new-ga_def.png", null):
								 ResourceManager.getImage("IP_PB_new-ga_dis.png", null)
						);
			}
		}
	}
	
	/**
	 * Same change-only check as setLevelEnabled, here for the edit button.
	 */
	public void setEditEnabled(boolean isEnable){
		if (editButton != null ){
			boolean isNotEnabled = editButton.getEnabled();
			if( isNotEnabled && (!isEnable) || (!isNotEnabled) && isEnable ) {
				editButton.setEnabled(isEnable);
				editButton.setImage(
						(isEnable)? ResourceManager.getImage("IP_PB_edit_def.png", null):
								 ResourceManager.getImage("IP_PB_edit_dis.png", null)
						);
			}
		}
	}
	
	/**
	 * Needs tabComposite, so it must not be called after dispose, as with all the delegating
	 * methods below.
	 */
	public void addLevel() {
		tabComposite.createNewLevel();
	}
	
	public void addNewAction() {
		tabComposite.createNewAddress();
	}
	
	public void editAction() {
		tabComposite.editAction();
	}
	
	/**
	 * This is used to switch the popup menu on the tree 
	 * of the AddressesTabComposite
	 * 
	 */
	public void setPopupMenu(boolean popupVisible){
		tabComposite.setPopupMenu(popupVisible);
	}
	
	/**
	 * Passes the imported addresses to the AddressesTabComposite
	 * and returns the panels it reports
	 */
	public Vector<IPanel> setImportGroupAddresses(Vector<AddressesElement> addrList, Vector<PanelElement> constrainedPanels){
		return tabComposite.setImportGroupAddresses(addrList, constrainedPanels);
	}
	
	/**
	 * This method returns all group addresses of the AddressesTabComposite
	 * @return Vector<AddressesElement> of AddressesElements
	 */
	public Vector<AddressesElement> getAllGroupAddresses(){
		return tabComposite.getAllGroupAddresses();
	}

	public AddressesModel getGAModel(boolean isFreeGAFolder){
		return tabComposite.getGAModel(isFreeGAFolder);
	}

	public void setGAModel(AddressesModel gaModel, boolean isFreeGAFolder){
		tabComposite.setGAModel(gaModel, isFreeGAFolder);
	}

	public void refreshActions(){
		tabComposite.refreshActions();
	}

	/**
	 * Passes the flag on as the tab composite's refresh setting.
	 */
	public void canUsedEditor(boolean canUsedEditor){
		tabComposite.setDoRefresh(canUsedEditor);
	}

	public void refreshGroupAddress(GroupAddress groupAddress, boolean onlyGroupAddress, IObject parent){
		tabComposite.refreshGroupAddress(groupAddress, onlyGroupAddress, parent);
	}

	public void removeUsedFromEditors(Vector<GroupAddress> groupAddressList){
		tabComposite.removeUsedFromEditors(groupAddressList);			
	}

	public void setUsedFromEditors(Hashtable<GroupAddress, Integer> groupAddressTable){
		tabComposite.setUsedFromEditors(groupAddressTable);
	}

	
	/**
	 * Default selection, such as pressing Enter, is ignored.
	 */
	public void widgetDefaultSelected(SelectionEvent e) {
	}
	
	public void widgetSelected(SelectionEvent e) {
		// Sources are compared by identity. A source that matches no button does nothing.
		Object source = e.getSource();
		if (source == levelButton){
			addLevel();
		}
		else
		if (source == actionNewButton){
			addNewAction();
		}
		else
		if (source == editButton){
			editAction();
		}
	}

	
	/**
	 * Parses the file once; later calls return at once while functions is set. A line containing
	 * "=" starts a new type named by the trimmed text before the first "="; anything after the "="
	 * is ignored. Every other line is split on commas, and each non-empty token not yet present is
	 * appended to the current type. Tokens are not trimmed, so "On, Off" yields "On" and " Off".
	 * Example: the lines "T=", "A,B" and "B,C" give the type T with functions [A, B, C]. The first
	 * non-blank line must be a type line; blank lines give no tokens and are harmless.
	 */
	public void readFunctionFromFile() throws IOException{
		if (functions == null) {
			Hashtable<String, Vector<String>> typeFuncs = new Hashtable<String, Vector<String>>();
			InputStream input = AddressesEditDialog.class.getResourceAsStream(FILE_NAME);
			BufferedReader typeFunctionReader = null;
			Vector<String> typesVec = new Vector<String>();
			try{
				typeFunctionReader = new BufferedReader(new InputStreamReader(input));
				String line = typeFunctionReader.readLine();
				String currentType = null;
				Vector<String> currentVec = null;
				while(line != null){
					line = line.trim();
					int end = line.indexOf("=");
					if (end != -1){
						// The previous type is stored only when a new one starts or after the
						// loop. If a type name repeats, it keeps its first place in types, but its
						// list is replaced by the later block's list.
						if ((currentType != null) && (currentVec != null)){
							if (typesVec.indexOf(currentType) == -1)
								typesVec.addElement( currentType );
							typeFuncs.put(currentType, currentVec);
						}
						currentType = line.substring(  0, end ).trim();
						currentVec = new Vector<String>();
					}
					else {
						StringTokenizer st = new StringTokenizer(line, ",");
						while (st.hasMoreTokens()){
							String tmpFunc = st.nextToken();
							if ((!tmpFunc.equals("")) && ( currentVec.indexOf(tmpFunc) == -1 ))
								currentVec.addElement( tmpFunc );
						}
					}
				line = typeFunctionReader.readLine();
				}
				// Stores the last type, since no following "=" line triggers it.
				if ((currentType != null) && (currentVec != null)){
					if (typesVec.indexOf(currentType) == -1)
						typesVec.addElement( currentType );
					typeFuncs.put(currentType, currentVec);
				}
				types = new String[ typesVec.size() ];
				typesVec.toArray( types );
			}
			finally{
				// An error while closing is logged and not thrown, so data already parsed is kept.
				try{
					if (typeFunctionReader != null)
						typeFunctionReader.close();
				}
				catch(Exception e){
					Activator.getDefault().getLog().log(
						new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(),null, e )
					);
				}
			}
			// Assigned only after parsing succeeds, so an IOException leaves functions null and a
			// later getFunctions retries.
			functions = typeFuncs;
		}
	}

	/**
	 * Retries the read while functions is null. If the read fails again, the error is logged and
	 * null is returned.
	 */
	public Hashtable<String, Vector<String>> getFunctions(){
		if (functions == null){
			try {
				readFunctionFromFile();
			} catch (IOException e) {
				Activator.getDefault().getLog().log(
						new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(),null, e )
				);
			}
		}
		return functions;
	}

	/**
	 * Not re-read on demand; null until readFunctionFromFile has succeeded.
	 */
	public String[] getEIBTypes(){
		return types;
	}

	public Composite getScenePage(){
		return tabComposite.getScenePage().getSceneControl();
	}
	
	public void setSceneComposite(Composite main){
		tabComposite.getScenePage().setMainFields(main);
	}

	public List<IPrintData> getPrintInfo(){
		return tabComposite.getPrintTable();
	}

	@Override
	public void dispose() {
		// tabComposite is disposed after the superclass and then nulled, so
		// removeMetaDataListeners does nothing afterwards. The print action leaves the parent first.
		ActionRegistry.unregisterAction(parent, printAction);
		super.dispose();
		if (tabComposite != null) {
			tabComposite.dispose();
			tabComposite = null;
		}
	}

    /**
     * print builds a print document on the given control's shell and fills it from getPrintInfo of
     * the enclosing composite, so it needs tabComposite to be set.
     */
    class PrintActionImpl implements IPrintAction {
        public void print(Control c) {
            IPPPrintDocument printDoc = new IPPPrintDocument(
                    c.getShell(), false);
            printDoc.addPrintTables(getPrintInfo());
            printDoc.print();
        }
    }
}
