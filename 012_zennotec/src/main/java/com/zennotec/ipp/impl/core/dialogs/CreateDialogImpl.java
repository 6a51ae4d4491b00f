/*
 * Turns the entries of the project-creation dialog into a new Project. The superclass builds the
 * input rows, and this class mirrors every panel row in panelsReference and panelNames so that
 * okPressed and updateOKStatus can read the rows without walking the widgets. Rows are added
 * through addPanelReference and removed through deletePanelReference. Each project-name or
 * panel-name edit, and each combo or button selection, reruns updateOKStatus, which keeps OK
 * disabled until the project and every panel have a valid name and type. okPressed hides the
 * shell, shows progress, builds a panel object for each row from its device properties, copies the
 * logo images into it and then disposes the shell.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.CustomerData;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CreateDialogImpl extends CreateDialog {

    public static final String[] PANEL_LOGOS = {"bje-logo.jpg", "initramfs.cpio.gz", "web-logo.jpg"};
    /**
     * One entry per panel row, in the order the rows were added; each entry holds that row's type
     * combo, name field and install field.
     */
    protected Vector<PanelReference> panelsReference;

    /**
     * These fields are filled in by okPressed from the dialog fields just before the Project is
     * set up, so they hold nothing before OK is pressed.
     */
    protected String groupAddressesPath;
    protected ProjectData projectData;
    protected CustomerData customerData;
    protected Vector<IPanel> panelsData;
    protected String projectName;
    protected String engineerName;

    /**
     * Create the dialog.
     * @param parent
     */
    public CreateDialogImpl(Shell parent, String title) {
        super(parent, title);
        panelsReference = new Vector<PanelReference>();
    }

    /**
     * Search for group addresses.
     */
    protected void searchButtonSelected() {
        // The chooser offers only .xml files and starts in the last folder used; a cancelled
        // chooser returns null and leaves the address field unchanged.
        final FileDialog fd = new FileDialog(shell, SWT.OPEN);

        //Last opened file path
        fd.setFilterPath(IPPCore.LAST_FILE_PATH);
        fd.setFilterExtensions(new String[] {"*.xml"});
        String path = fd.open();
        if (path != null){
            // The chosen path is kept in a static field, so the next chooser that reads it starts
            // from here.
            IPPCore.LAST_FILE_PATH = path;
            addressText.setText(path);
        }
    }

    /**
     * Adds a new panel assignment row and scrolls it into view.
     */
    protected void addButtonSelected() {
        addPanelReference(false);
        // Packing first lets the composite grow to include the new row, so the scroll bar maximum
        // read below already counts it.
        panelsComposite.pack();

        //Scroll to the bottom!
        final Composite scrolled = panelsComposite.getParent();
        if (scrolled instanceof ScrolledComposite) {
            final ScrolledComposite sc = (ScrolledComposite) scrolled;
            final ScrollBar verticalBar = sc.getVerticalBar();
            // Moving the bar to its maximum shows the bottom, where the new row sits; layout(true)
            // then refreshes the scrolled area.
            verticalBar.setSelection(verticalBar.getMaximum());
            scrolled.layout(true);
        }
    }

    /**
     * Add a new panel reference.<br/>
     * <b>Also</b> add the new items to the vector to minimise looping operations
     */
    protected void addPanelReference(boolean isFirst) {
        super.addPanelReference(isFirst);
        // super.addPanelReference leaves panelTypeCombo, panelNameText and panelInstallText
        // pointing at the row it just built, so they are captured here before the next row
        // replaces them.
        panelsReference.addElement(new PanelReference(panelTypeCombo, panelNameText, panelInstallText));
        // The name is recorded as it stands right after the row is created.
        panelNames.add(panelNameText.getText());
        if (okButton != null) {
            // okButton is null while the dialog is still being built
            updateOKStatus(null);
        }
    }

    /**
     * Deletes indicated panel reference
     * <b>Also</b> removes the panel from the vector
     *
     * @param b indicate which button to delete
     */
    @Override
    protected void deletePanelReference(Button b) {
         //Get the panel name since that is what will be stored in the vector
        String text = null;
        // The row's controls are looked up by its delete button, and the name field is the one
        // whose data tag equals DEFAULT_PANEL_NAME_CONSTANT. If no control matches, text stays
        // null, no reference name equals it and nothing is removed from the vector.
        final List<Control> controls = panelComponents.get(b);
        for (Control c : controls) {
            if (c.getData() instanceof String && c.getData().equals(DEFAULT_PANEL_NAME_CONSTANT)) {
                text = ((Text)c).getText();
                break;
            }
        }

        for (PanelReference pr : panelsReference) {
            // Look through to find which panel matches this name
            // Compare to strings, not pointers.
            if (pr.getPanelNameText().equals(text)) {
                // Now that we've found it, remove it
                panelsReference.remove(pr);
                // Leaving the loop right after remove is required, because continuing a for-each
                // over the Vector after changing it would throw ConcurrentModificationException.
                break;
            }
        }
        panelNames.remove(text);

        // The superclass call comes after the lookup above, which still reads this row's controls
        // through panelComponents.
        super.deletePanelReference(b);
    }

    /**
     * Creates the Project from the data entered in the dialog.
     */
    @Override
    protected void okPressed() {
        // Hiding the shell instead of disposing it keeps the widgets readable for the steps below;
        // the shell is disposed only at the end.
        shell.setVisible(false);
        final String taskName =   Messages.getString("progress.create.new.project.msg");
        new ProgressDialog(ProgressDialog.CREATE_NEW, taskName);
        result = new Project();

        // Set the default language if one is selected
        int index =defLanguageCombo.getSelectionIndex();
        // An index of -1 means no language is selected, and then no default language is set on the
        // Project.
        if (index != -1) {
            ((Project)result).setDefaultCPLanguage(nameToId.get(defLanguageCombo.getItem(index)));
        }

        //Preemptively try to work out a total progress bar increment
        final IConfigurationElement[] iobjectConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.iobject");
        final IConfigurationElement[] ipanelConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.ipanel");
        final IConfigurationElement[] iapplicationConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.iapplication");
        final IConfigurationElement[] icustomConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.icustom");
        final IConfigurationElement[] icontainerConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.icontainer");
        final IConfigurationElement[] ioperationConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.ioperation");
        final IConfigurationElement[] iscreenConfigs = Platform.getExtensionRegistry().getConfigurationElementsFor("com.zennotec.ipp.library.iscreen");
        // Counts every registered extension of the seven library extension points.
        final int progressMax = iobjectConfigs.length + ipanelConfigs.length + iapplicationConfigs.length + icustomConfigs.length + icontainerConfigs.length + ioperationConfigs.length + iscreenConfigs.length;

        // Progress budget: six units per extension, one more per extension for each panel row,
        // plus 100. For example, 10 extensions and 2 rows give 10*6 + 10*2 + 100 = 180.
        ProgressDialog.setMax(progressMax * 6 + progressMax * panelsReference.size() + 100);

        //We need to do several things to create the project
        //1 - set the name
        //2 - set the group address assignements
        //3 - set the customer data
        //4 - create the panels
        FileInputStream fis = null;
        FileOutputStream fos = null;

        FileInputStream fisLin = null;
        FileOutputStream fosLin = null;

        FileInputStream fisWeb = null;
        FileOutputStream fosWeb = null;

        groupAddressesPath = addressText.getText();
        projectName = projectNameText.getText();
        engineerName = projectEngineerText.getText();
        customerData = new CustomerData(nameText.getText(), streetText.getText(), numberText.getText(), addInfoText.getText(), zipText.getText(), placeText.getText(), telText.getText(), faxText.getText());
        ((Project)result).init(projectName);
        // An empty address field is stored as null rather than as an empty path.
        if (groupAddressesPath.equals("")) {
            groupAddressesPath = null;
        }
        ((Project)result).setGroupAddressesPath(groupAddressesPath);
        ((Project)result).setCustomerData(customerData);
        ((Project)result).setEngineerName(engineerName);

        panelsData = new Vector<IPanel>(panelsReference.size());
        for (int i = 0; i < panelsReference.size(); i++) {
            final PanelReference pr = panelsReference.get(i);
            // The selected device value is one higher than its index in devicesData, so a value of
            // 1 reads element 0.
            final Properties panelProps = devicesData.elementAt(pr.getSelectedDevice() - 1);

            //get the panel size
            final String panelSize = panelProps.getProperty("PANEL_TYPE_SIZE");
            //get the correct panel object
            final String panelObjId = "com.zennotec.ipp.objects.panels.Panel" + panelSize;
            // The panel class is chosen by the size property; if the registry has no object for
            // that id, the row produces no panel and is skipped without a log entry.
            IPanel basePanel = (IPanel) ObjectsRegistry.getObject(panelObjId);

            if (basePanel != null) {
                try {
                    // The registered object is not used directly: create(null) builds a new panel
                    // with no parent.
                    final IPanel panel =(IPanel) basePanel.create(null);
                    // Naming happens with undo recording paused so it does not enter the history;
                    // the finally block resumes recording even if setName throws.
                    DoManager.getInstance().stopAddToHistoryState();
                    try {
                        panel.setName(pr.getPanelNameText());
                    } finally {
                        DoManager.getInstance().startAddToHistoryState();
                    }
                    panel.setIppProperty("info", pr.getPanelInstallText());

                    //Copy the stuff from the properties to the panel
                    final Enumeration<Object> propKeys = panelProps.keys();
                    // Every device property is copied onto the panel under its own key.
                    while (propKeys.hasMoreElements()) {
                        final String key = (String) propKeys.nextElement();
                        panel.setProperty(key, panelProps.getProperty(key));
                    }

                    //Select the logo files by manufacturer
                    String id = panelProps.getProperty("CP-EIB.MANUFACTURER_ID");
                    // All four paths start at the panel_types folder under the platform install
                    // location, and the file name is appended below.
                    String pathLogo = Platform.getInstallLocation().getURL().getPath() + "panel_types/";
                    String pathLinuxLogo = Platform.getInstallLocation().getURL().getPath() + "panel_types/";
                    String pathLinuxLogoMD5 = Platform.getInstallLocation().getURL().getPath() + "panel_types/";
                    String pathWebLogo = Platform.getInstallLocation().getURL().getPath() + "panel_types/";

                    IPanel.Types panelType = panel.getPanelType();

                    // Manufacturer id 2 selects one set of image files and any other id selects
                    // the other; the welcome image also depends on whether the panel type is P9.
                    if (Integer.parseInt(id) == 2) { // This is for ABB

                        pathLogo += (panelType == IPanel.Types.P9) ? "ABB 800x480.jpg" : "ABB 1280x800.jpg";

                        pathLinuxLogo += "initramfs-abb.cpio.gz";
                        pathLinuxLogoMD5 += "initramfs-abb.cpio.gz.md5";

                        pathWebLogo += "abb_logo_119_49.jpg";

                    } else { // This is for BJE

                        pathLogo += (panelType == IPanel.Types.P9) ? "BJE 800x480.jpg" : "BJE 1280x800.jpg";

                        pathLinuxLogo += "initramfs-bje.cpio.gz";
                        pathLinuxLogoMD5 += "initramfs-bje.cpio.gz.md5";


                        pathWebLogo += "bje_logo_119_49.jpg";
                    }

                    // Welcome logo...
                    File resourceFileLogo = new File(pathLogo);
                    // Each logo is copied to a fixed temp name before it is added as a resource.
                    // The streams are set to null once closed, so the finally block only has to
                    // close those left open by an exception.
                    fis = new FileInputStream(resourceFileLogo);
                    fos = new FileOutputStream(Activator.getTempFile("bje-logo.jpg"));
                    CPResourceManager.copy(fis, fos);
                    fis.close();
                    fis = null;
                    fos.close();
                    fos = null;

                    // Web logo...
                    File resourceFileWebLogo= new File(pathWebLogo);
                    fisWeb = new FileInputStream(pathWebLogo);
                    fosWeb = new FileOutputStream(Activator.getTempFile("web-logo.jpg"));
                    CPResourceManager.copy(fisWeb, fosWeb);
                    fisWeb.close();
                    fisWeb = null;
                    fosWeb.close();
                    fosWeb = null;

                    resourceFileLogo = Activator.getTempFile("bje-logo.jpg");
                    resourceFileWebLogo = Activator.getTempFile("web-logo.jpg");

                    CPResourceManager.getInstance(panel).addPanelResource(resourceFileLogo, CPResourceManager.ResourceType.IMAGE, panel, "1"); // Welcome logo

                    CPResourceManager.getInstance(panel).addPanelResource(resourceFileWebLogo, CPResourceManager.ResourceType.IMAGE, panel, "4"); // Web logo

                    //Make sure the sound resource directory exists
                    CPResourceManager.getInstance(panel).getResourceDirectory(CPResourceManager.ResourceType.SOUND, panel);

                    // The panel is added to the list only after its resources are in place, so an
                    // exception before this line leaves the row without a panel.
                    panelsData.addElement(panel);

                    //delete the temporary files
                    resourceFileLogo.delete();
                    // The temp files are deleted after both are registered, so the next row writes
                    // to the same temp names again.
                    resourceFileWebLogo.delete();

                    //add the fixed containers when navigation bar assignments are enabled
                    if (ProgramOptionsDialog.NAVIGATION_BARS_ASSIGNMENTS == ProgramOptionsDialog.NAVIGATION_BARS_ASSIGNMENTS_ALL_APPLICATIONS) {
                        // Fixed containers are added with undo recording paused, as with the
                        // rename above, and each one is created as a child of the new panel.
                        DoManager.getInstance().stopAddToHistoryState();
                        try {
                            final Map<String, IContainer> fixedContainers = ObjectsRegistry.getFixedContainers();
                            for (IContainer cont : fixedContainers.values()) {
                                panel.add(cont.create(panel));
                            }
                        } finally {
                            DoManager.getInstance().startAddToHistoryState();
                        }
                    }
                } catch (IOException e) {
                    // A failing row is logged and skipped, and the remaining rows are still
                    // processed.
                    Activator.log(IStatus.ERROR, this.getClass().getName() + " okPressed()", e);
                } catch (IPPObjectOperationException ioe) {
                    Activator.log(IStatus.ERROR, this.getClass().getName() + " okPressed()", ioe);
                } finally {
                    // Closes any stream that an exception left open partway through the copying.
                    MetaDataManager.tryClosing(fis);
                    MetaDataManager.tryClosing(fos);
                    MetaDataManager.tryClosing(fisLin);
                    MetaDataManager.tryClosing(fosLin);
                    MetaDataManager.tryClosing(fisWeb);
                    MetaDataManager.tryClosing(fosWeb);
                }
            }
            // This call is made once per row with the growing panel list, so after the last row
            // the list holds every panel that was built.
            String newName = "";
            ((Project)result).setPanels(panelsData, newName);
        }
        //set the creation date
        ((Project)result).setCreationDate(new Date().getTime());


        // Disposing the shell ends the dialog, and the built Project stays in result.
        shell.dispose();
    }

    /**
     * Only the project name field and fields tagged "name" trigger revalidation; other text fields
     * are ignored.
     */
    public void modifyText(ModifyEvent e) {
        final Text text = (Text)e.widget;
        if (text.equals(projectNameText)) {
            updateOKStatus(text);
        } else if ("name".equals(text.getData())) { //panel name is modified...
            updateOKStatus(text);
        }
    }

    /**
     * Enables the OK button only if the project has a name and every panel
     * has a unique, non-empty name and a selected type.
     *
     * @param text A reference to the text field that was modified, or null
     */
    private void updateOKStatus(Text text) {

        // Returns early once the dialog has been disposed, because the widgets below can no longer
        // be read.
        if (projectNameText.isDisposed()) return;

        // A name made only of spaces counts as empty.
        boolean projectflag = !projectNameText.getText().trim().equals("");
        boolean panelflag = true;
        boolean noname = false;
        boolean missingType = false;

        //Check the panel name
        if (panelsReference.size() >= 2){
            // Each pair is compared once, i against every later j. For names A, B, A, i=0 matches
            // j=2 and clears panelflag. An empty name stops the outer loop, because OK stays
            // disabled anyway.
            for (int i = 0; i < panelsReference.size();i++){
                Object obj = panelsReference.elementAt(i);
                String s = ((PanelReference)obj).getPanelNameText();
                for(int j = i+1; j < panelsReference.size();j++){
                    Object obj1 = panelsReference.elementAt(j);
                    if (s.equals(((PanelReference)obj1).getPanelNameText())){
                        panelflag = false;
                        break;
                    }
                }
                if (s.equals("")){
                    noname = true;
                    break;
                }
            }
        }
        else if (panelsReference.size() == 1){
            // A single row cannot have a duplicate, so only the empty case is checked.
            Object obj = panelsReference.elementAt(0);
            if (((PanelReference)obj).getPanelNameText().equals(""))
                noname = true;
        }

        // Tooltips change only when a text field triggered the check. The missing-name message is
        // set after the duplicate message, so it is the one shown when both apply.
        if (text != null) {
            if (panelflag) {
                panelsComposite.setToolTipText(null);
                text.setToolTipText(null);
            } else {
                panelsComposite.setToolTipText(Messages.getString("project.msg.create.duplicate.names"));
                text.setToolTipText(Messages.getString("project.msg.create.duplicate.names"));
            }

            if (noname) {
                panelsComposite.setToolTipText(Messages.getString("project.msg.create.name.missing"));
                text.setToolTipText(Messages.getString("project.msg.create.name.missing"));
            }
        }

        for (PanelReference next : panelsReference) {
            // Combo index 0 counts as no panel type chosen; each such row gets a tooltip, and the
            // other rows have theirs cleared.
            if (next.getPanelTypeCombo().getSelectionIndex() == 0) {
                missingType = true;
                next.getPanelTypeCombo().setToolTipText(Messages.getString("choose.panel.label"));
                panelsComposite.setToolTipText(Messages.getString("choose.panel.label"));
            }
            else {
                next.getPanelTypeCombo().setToolTipText(null);
            }
        }

        // OK is enabled only when all four checks pass.
        okButton.setEnabled(projectflag && panelflag && !noname && !missingType);
    }

    @Override
    protected void initButtonComposite() {
        super.initButtonComposite();
        // OK starts disabled, and updateOKStatus enables it once the entries are valid.
        okButton.setEnabled(false);
    }

    /**
     * Catches combo/radio button events that need to cause a general
     * recalculation of the status of other buttons
     * @param event - object indicating the event
     */
    public void widgetSelected(SelectionEvent event) {

        super.widgetSelected(event);

        final Object src = event.getSource();
        // A combo or button selection can change a panel type or the set of rows, so the OK state
        // is recomputed.
        if (src instanceof Combo || src instanceof Button)
            updateOKStatus(null);

    }




}
