package com.zennotec.ipp.impl.library.dialogs;

import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.SettingDialog;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.resources.ColorHolder;
import com.zennotec.ipp.core.resources.FontsHolder;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElement;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectElementImpl;
import com.zennotec.ipp.impl.library.overview.tree.project.ProjectModel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog allows you to enter a Panel Name.
 * You can also select a Panel Type.
 */
public class NewPanelDialog extends SettingDialog implements ModifyListener, KeyListener {
	/**
	 * Base name handed to model.findPanelName to build the name proposed in the name field.
	 */
	public static String DEFAULT_PANEL_NAME = Messages.getString ("NewPanelDialog.PanelName");
	public static final String ERROR_MSG = Messages.getString ("NewPanelDialog.ErrorTitle");
	
	protected Combo panelTypeCombo;//droper list (used to select a panelType)
	protected Text panelNameText;//the name of the panel
	protected Text panelInstallText;//the install place of the panel
	protected Shell parent;//the parent shell
	protected Composite panelsComposite;//composite which contains the labels, the panel type combo and the text fields

	
	protected Composite panelComposite;
	protected Composite bottomComposite;
	
	protected GridData panelComboGridData;
	protected GridData panelNameTextGridData;
	protected GridData panelInstallTextGridData;
	/**
	 * File names are appended directly to this prefix, so it must keep its trailing slash.
	 */
	public static String PANELS_PATH="panel_types/";
	
	/**
	 *Specifies all the panels names
	 */
	Vector<String> names = new Vector<String>();
	
	/**
	 * Project model
	 */
	ProjectModel model;
	/**
	 * Parent element
	 */
	ProjectElement parentElement;
	/**
	 * Holds the last trimmed text of the name field, refreshed by updateOKStatus and okPressed.
	 */
	String panelName ="";		
	
	/**
	 * One entry per loaded .properties file; entry i is shown at combo index i + 1, behind the
	 * placeholder.
	 */
	protected Vector<Properties> devicesData = new Vector<Properties>();
	/**
	 * Construct a modal dialog with the shell of the parent as a parameter.
	 * This parameter is used to get its location on the screen
	 * 
	 * @param parent The parent shell
	 * @param title The title of the dialog
	 * @param model the project model
	 * @param parentElement the element in which you can add the panel
	 */
	public NewPanelDialog( Shell parent, String title, ProjectModel model, ProjectElement parentElement ) {
		super( parent, title );
		this.parent = parent;
		this.model = model;
		this.parentElement = parentElement;
		// A snapshot taken when the dialog is built; panels added later are not seen by the
		// duplicate check.
		names = model.findPanelsName( model.getProject(), names );
	}
	
	/**
	 * Creates all the components of the composite container. 
	 */
	protected void initContent (Composite parent) {
		panelComposite = new Composite (parent, SWT.NONE);
		GridLayout panelLayout = new GridLayout();
		panelLayout.marginLeft = 15;
		panelLayout.marginRight = 15;
		panelComposite.setLayout(panelLayout);
		panelComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		panelComposite.setBackground(ColorHolder.backgroundContentProjectDialogColor);
		// The outline of this composite is drawn in paintControl.
		panelComposite.addPaintListener(this);

		initBottomComposite ();
	}
	
	/**
	 * Creates the bottom composite area that contains all the labels
	 * panelsComposite, the text field panelNameText, panelInstallText, the drop list
	 * panelTypeCombo.
	 */
	private void initBottomComposite () {
		// Initialization of the central Composite
		bottomComposite = new Composite (panelComposite, SWT.NONE);
		bottomComposite.setLayoutData (new GridData (GridData.FILL_BOTH));

		GridLayout bottomLayout = new GridLayout ();
		bottomLayout.numColumns = 3;
		bottomLayout.marginHeight = 15;		
		bottomLayout.marginWidth = 0;
		bottomComposite.setLayout (bottomLayout);

		panelsComposite = new Composite (bottomComposite, SWT.NONE);
		GridLayout panelsCompositeLayout = new GridLayout ();
		panelsCompositeLayout.numColumns = 3;
		panelsCompositeLayout.horizontalSpacing = 0;
		panelsCompositeLayout.verticalSpacing = 0;
		panelsCompositeLayout.marginWidth = 0;
		panelsCompositeLayout.marginLeft = 3;
		panelsComposite.setLayout (panelsCompositeLayout);

		panelComboGridData = new GridData();
		panelComboGridData.widthHint = 150;
		panelComboGridData.verticalIndent = 5;
		panelNameTextGridData = new GridData();
		panelNameTextGridData.widthHint = 150;
		panelNameTextGridData.horizontalIndent = 5;
		panelNameTextGridData.verticalIndent = 6;
		panelNameTextGridData.heightHint = 14;
		panelInstallTextGridData = new GridData();
		panelInstallTextGridData.widthHint = 150;
		panelInstallTextGridData.horizontalIndent = 5;
		panelInstallTextGridData.verticalIndent = 6;
		panelInstallTextGridData.heightHint = 14;
		// Must run before addPanelReference, which builds the combo entries from devicesData.
		initDevicesData ();
		addPanelReference ();
		panelsComposite.pack ();
	}
			
	
	/**
	 * This method copy the panel type files listed in panel_types.ini
	 * from the class path to the given location
	 * @throws IOException 
	 * @throws CoreException 
	 */
	private void extractPanelTypes(File location) throws IOException, CoreException {
		// Each line of panel_types.ini is one file name, copied under the same name into location.
		location.mkdirs();
		InputStream is = NewPanelDialog.class.getResourceAsStream("/panel_types/panel_types.ini");
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		try {
			String line = reader.readLine();
			while(line!=null) {
				CPResourceManager.copy(NewPanelDialog.class.getResourceAsStream("/"+PANELS_PATH+line), new FileOutputStream(location+"/"+line));
				line = reader.readLine();
			}
		} finally {
			reader.close();
		}
	}
	
	/**
	 * Initilialize the informations about the panel types contained in the
	 * panel_types folder of the installation location
	 * <br>
	 * These informations are saved in a vector of Properties
	 */
	private void initDevicesData(){
		devicesData.removeAllElements();
		String path = Platform.getInstallLocation().getURL().getPath()+PANELS_PATH;
		File mansFolder = new File(path);
		
		// Files are extracted only when the folder is missing or empty. If extraction fails,
		// devicesData stays empty, the combo holds only the placeholder and OK can never be
		// enabled.
		if(!mansFolder.exists()|| mansFolder.list().length==0){
			try {
				extractPanelTypes(mansFolder);
			} catch (Throwable e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.zennotec.ipp.library",e.getMessage(),null,e));
				return;
			}
		}
		
		// Only .properties files describe panel types; the other files in the folder, such as the
		// logo images, are read in okPressed.
		String[] files = mansFolder.list();
		
		for( int i = 0; i < files.length; ++i ) {
			
			if(!(files[i].endsWith(".properties"))) 
				continue;
			
			Properties props = new Properties() ;
			FileInputStream propsIn = null;
			
			try {			
				// A file that cannot be loaded is logged and skipped. The combo is built from
				// devicesData, so its indexes still line up.
				propsIn = new FileInputStream( new File(path+files[i]));
				props.load(propsIn);
				devicesData.addElement(props);			
			} catch (FileNotFoundException e) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.zennotec.ipp.library",e.getMessage(),null,e));
			} catch (IOException e2) {
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.zennotec.ipp.library",e2.getMessage(),null,e2));
			} finally {
				if (propsIn != null) {
					try {
						propsIn.close();
					} catch (IOException e3) {
						Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.zennotec.ipp.library",e3.getMessage(),null,e3));
					}
				}
			}			
		}	
	}
	
	/**
	 * Creates the different components of the panelsComposite 
	 */
	protected void addPanelReference(){
		//--- LABEL 1 ------------------------------------
		Label label = new Label(panelsComposite, SWT.NONE);
		label.setText (Messages.getString ("NewPanelDialog.panelType") );
		GridData data = new GridData();
		data.widthHint = 150;
		label.setLayoutData(data );
		
		//--- LABEL 2 --------------------------------------
		label = new Label(panelsComposite, SWT.NONE);
		label.setText (Messages.getString ("NewPanelDialog.panelName") );
		data = new GridData();
		data.widthHint = 150;
		data.horizontalIndent = 5;
		data.verticalIndent = 5;
		label.setLayoutData(data);
		
		//--- LABEL 3 --------------------------------------
		label = new Label(panelsComposite, SWT.NONE);
		label.setText (Messages.getString ("NewPanelDialog.panelPlace"));
		data = new GridData();
		data.widthHint = 150;
		data.horizontalIndent = 5;
		data.verticalIndent = 5;
		label.setLayoutData(data);

		//--- DROP LIST (Selection of the panelType) ------------
		panelTypeCombo = new Combo (panelsComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		panelTypeCombo.add ( Messages.getString ("choose.panel.label") );
		// Defaults to "BJE" when the property is not set; it decides which device is preselected.
		String manufacturer = System.getProperty("IPP.manufacturer", "BJE");

		// combo index 0 is the placeholder entry, so device i sits at index i + 1
		int defType=0;
		// The last device that matches is preselected, e.g. a match at devicesData index 2 selects
		// combo index 3.
		for(int i =0; i< devicesData.size(); i++){
			panelTypeCombo.add(devicesData.elementAt(i).getProperty("PANEL_TYPE_NAME"));
			try{
				if("ABB".equals(manufacturer))
				{
					if("CP/U 5.1 Busch-ComfortPanel, LAN, UP".equals(devicesData.elementAt(i).getProperty("CP-EIB.DEVICE_NAME"))){
						defType = i + 1;		
					}	
				}else if("8136 Busch-ComfortPanel".equals(devicesData.elementAt(i).getProperty("CP-EIB.DEVICE_NAME"))){
					defType = i + 1;		
				}	
			}catch(Throwable t){
				// Any failure drops the preselection back to the placeholder, even if an earlier
				// device matched.
				defType = 0;
			}
		}
		// With index 0 selected, OK stays disabled until a panel type is chosen.
		panelTypeCombo.select(defType);
		panelTypeCombo.setToolTipText ( Messages.getString ("choose.panel.label") );
		panelTypeCombo.setLayoutData (panelComboGridData);
		panelTypeCombo.setBackground (backgroundBottom);
		panelTypeCombo.setFont (FontsHolder.BASIC_CONTROLS_FONT);
		panelTypeCombo.addSelectionListener(this);
	

		// --- TEXT FIELD (panel name)-----------------------------
		panelNameText = new Text(panelsComposite, SWT.BORDER);
		
		panelName = model.findPanelName(DEFAULT_PANEL_NAME);
		panelNameText.setText(panelName);
		
		panelNameText.setLayoutData(panelNameTextGridData);
		panelNameText.setBackground(backgroundBottom);
		panelNameText.addModifyListener(this);
		panelNameText.addKeyListener(this);
		panelNameText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		// Focus starts in the name field, so Enter (see keyReleased) can confirm at once.
		panelNameText.setFocus ();

		// --- TEXT FIELD (panel install place)------------------------------
		panelInstallText = new Text(panelsComposite, SWT.BORDER);
		panelInstallText.setText(Messages.getString ("NewPanelDialog.PanelInstallText"));
		panelInstallText.setLayoutData(panelInstallTextGridData);
		panelInstallText.setBackground(backgroundBottom);
		panelInstallText.setFont(FontsHolder.BASIC_CONTROLS_FONT);
		panelInstallText.addModifyListener(this);
		panelInstallText.addKeyListener(this);
	}
	
	public void postOpen() {
		// The OK button may not exist yet, so the guard avoids a null access.
		if (okButton != null){
			updateOKStatus ();
		}
	}	
	
	public void keyPressed (KeyEvent e) {
	}
	
	public void keyReleased (KeyEvent e) {
		// Enter confirms only while OK is enabled, so it passes the same checks as the button.
		if ( (e.character == SWT.CR) && okButton.isEnabled ()) {
			okPressed ();
		}
	}

	/** 
	 * Draws the outline of the panel Composite.
	 * @param e The event from the listener
	 */
	@Override
	public void paintControl (PaintEvent e) {
		super.paintControl (e);
		if (e.widget.equals (panelComposite)) {
			e.gc.setForeground (ColorHolder.outlineContentProjectDialogColor);
			// Width and height minus 1 keep the line inside the bounds, e.g. a width of 300 draws
			// x from 0 to 299.
			e.gc.drawRectangle (0, 0, panelComposite.getBounds ().width - 1, panelComposite.getBounds ().height - 1);
		}
	}
	
	
	protected void okPressed ( ) {
		
		FileInputStream fis=null;
		FileOutputStream fos = null;
		FileInputStream fisLin=null;
		FileOutputStream fosLin = null;
		FileInputStream fisWeb=null;
		FileOutputStream fosWeb = null;
		
		try {
			// Trimmed, so surrounding spaces cannot make a duplicate look new.
			panelName  = this.panelNameText.getText ().trim(); 
			
			//CHECK: no panel with the same name in the project			
			if( names.indexOf( panelName ) != -1 ){
				String errorMsg = Messages.getString ("NewPanelDialog.NameExists");
				MessageDialog.openErrorDialog ( shell, ERROR_MSG,  errorMsg );
			} else {//turn result to true.
				// Minus 1 skips the placeholder entry. OK is enabled only when the selection index
				// is above 0, so the result is never negative.
				Properties panelProps = devicesData.elementAt(panelTypeCombo.getSelectionIndex() - 1);
				
                // PANEL_TYPE_SIZE must hold an integer string. Its value picks the IPanel.Types of
                // the new panel.
                int panelSize = (new Integer(panelProps.getProperty("PANEL_TYPE_SIZE"))).intValue();
                IPanel.Types type = IPanel.Types.getPanelType(panelSize);
				ProjectElementImpl newPanel = (ProjectElementImpl)model.createPanel( parentElement, panelName, type);
				// From here on the panel is already in the project, even if copying the logos
				// below fails.
				model.addPanelInProject(newPanel);
				IPanel panel = (IPanel)newPanel.getProjectObject();

				panel.setIppProperty("info",panelInstallText.getText());
				
				// Every key of the type file, PANEL_TYPE_NAME included, is copied onto the panel.
				Enumeration<Object> propKeys = panelProps.keys();
				String key;
				while(propKeys.hasMoreElements()){
					key = (String) propKeys.nextElement();
					panel.setProperty(key,panelProps.getProperty(key));
				}
				String id = panelProps.getProperty("CP-EIB.MANUFACTURER_ID");
				//set panel logo
				String pathLogo = Platform.getInstallLocation().getURL().getPath()+"panel_types/";
				String path_web_logo = Platform.getInstallLocation().getURL().getPath()+"panel_types/";
				IPanel.Types panelType = panel.getPanelType();
				// Manufacturer id 2 selects the ABB images and any other id the BJE images. P9
				// panels get the 800x480 unit logo and all other types the 1280x800 one.
				if(Integer.parseInt(id)==2)
				{
					pathLogo+=panelType==IPanel.Types.P9 ? "ABB 800x480.jpg" : "ABB 1280x800.jpg" ;// unit logo
					path_web_logo+="abb_logo_119_49.jpg"; // web logo
				}
				else
				{
					pathLogo+=panelType==IPanel.Types.P9 ? "BJE 800x480.jpg" : "BJE 1280x800.jpg"; // unit logo
					path_web_logo+="bje_logo_119_49.jpg"; // web logo
				}
				File resourceFileLogo = new File(pathLogo);
				// unit logo
				fis = new FileInputStream( resourceFileLogo );
				// The logos go to temp files with fixed names. The streams are closed before
				// addPanelResource reads the files, and the temp files are deleted afterwards.
				fos = new FileOutputStream( Activator.getTempFile("bje-logo.jpg") );
				CPResourceManager.copy(fis, fos);
				fis.close(); fis=null;
				fos.close(); fos=null;
				
				File resourceFileWebLogo = new File(path_web_logo);
				// web logo
				fisWeb = new FileInputStream(path_web_logo);
				fosWeb = new FileOutputStream( Activator.getTempFile("web-logo.jpg") );
				CPResourceManager.copy(fisWeb, fosWeb);
				fisWeb.close(); fisWeb=null;
				fosWeb.close(); fosWeb=null;
				resourceFileLogo=Activator.getTempFile("bje-logo.jpg");
				resourceFileWebLogo=Activator.getTempFile("web-logo.jpg");
				// "1" registers the unit logo and "4" the web logo.
				CPResourceManager.getInstance(panel).addPanelResource( resourceFileLogo,  CPResourceManager.ResourceType.IMAGE, panel, "1");
				CPResourceManager.getInstance(panel).addPanelResource( resourceFileWebLogo,  CPResourceManager.ResourceType.IMAGE, panel, "4");
				CPResourceManager.getInstance(panel).getResourceDirectory( CPResourceManager.ResourceType.SOUND, panel);
				resourceFileLogo.delete();
				resourceFileWebLogo.delete();
				// result is set only on success. The IOException path closes the dialog without
				// it.
				result = newPanel;
				shell.dispose ();
			}
		} catch (IOException e1) {
			Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.zennotec.ipp.library",e1.getMessage(),null,e1));
			shell.dispose ();
		}finally{
			try {
				if (fis!=null) fis.close();
				if (fos!=null) fos.close();
				if (fisWeb!=null) fisWeb.close();
				if (fosWeb!=null) fosWeb.close();
			} catch (IOException e){
				Activator.getDefault().getLog().log(new Status(IStatus.ERROR,"com.zennotec.ipp.library",e.getMessage(),null,e));
			}
		}
	}
	
	/** 
	 * Updates the status of the OK button when a text field changes
	 * @param e The event from the listener
	 */
	public void modifyText (ModifyEvent e) {
		// Only the text fields trigger this; combo changes arrive through widgetSelected.
		if (e.getSource () instanceof Text) {
			updateOKStatus ();
		}
	}
	
	/**
	 * Gets the entered Panel Name
	 * @return Returns the PanelName.
	 */
	public String getPanelName () {
		return panelName;
	}

	/** 
	 * Performs the actions associated with the selection of widgets.
	 * <br>
	 * If the help button is triggered, then the help dialog is shown.
	 * @param e The event from the listener
	 */
	@Override
	public void widgetSelected (SelectionEvent e) {
		// The base class handles its own buttons first.
		super.widgetSelected(e);
		if(e.getSource()==helpButton){
			HelpUtil.openHelp( "modal_newPanel" );
		}else if(e.getSource()==panelTypeCombo){
			updateOKStatus();
		}
	}
	
	/**
	 * Update the status of the OK button. Ensuring the user has selected
	 * a panel type in the drop list and typed a panel name
	 */
	private void updateOKStatus(){
		// The name is checked only once a type is chosen; an empty or blank name keeps OK
		// disabled.
		boolean missingType = false;
		boolean noname = false;
		//index 0 is the placeholder entry, no panel type chosen
		if(panelTypeCombo.getSelectionIndex()==0){
			missingType = true;
			panelTypeCombo.setToolTipText ( Messages.getString ("choose.panel.label") );
			panelsComposite.setToolTipText ( Messages.getString ("choose.panel.label") );
		} else {
			panelTypeCombo.setToolTipText ( null );
		}
		if(!missingType){
			panelName = this.panelNameText.getText ().trim();
			if (panelName.equals("")) noname=true;
			else noname=false;
		}
			
		okButton.setEnabled ( !noname && !missingType );
	}
}
