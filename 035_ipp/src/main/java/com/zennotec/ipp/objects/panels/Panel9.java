/*
 * Defines the panel variant whose size property is 9. Its constructors write 9 into
 * CP-SYS-PREFS.PANEL_SIZE without recording undo history. P9 and WelcomeScreen9 serve as its type
 * and initial welcome screen. load rebuilds a panel from a .cp or .zip archive plus an optional
 * properties file, parsing name and instance id from the file name. It replaces the always-present
 * applications with archived copies where they apply, and keeps metadata events off until the
 * archive is closed.
 */
package com.zennotec.ipp.objects.panels;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataListener;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.dialogs.CreateDialogImpl;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import com.zennotec.ipp.objects.screens.WelcomeScreen9;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipFile;
import org.eclipse.core.runtime.IStatus;

public class Panel9 extends Panel {
    public Panel9() throws IPPObjectOperationException {
        super(0, -1);
        setIppProperty("panel_type", 9);
        // The size write is kept out of undo history. Language setup failures are logged rather
        // than thrown, so recording is always restarted afterwards.
        DoManager.getInstance().stopAddToHistoryState();
        ((PropertyDescriptor) MetaDataManager.get("CP-SYS-PREFS.PANEL_SIZE")).setValue(this, (byte) 9);
        try {
            initCPLanguages();
        } catch (Exception ex) {
            Util.log(IStatus.ERROR, "Failed to set correct panel language", ex);
        }
        DoManager.getInstance().startAddToHistoryState();
    }

    /**
     * Copy constructor.
     *
     * @param source panel to copy
     */
    protected Panel9(final Panel9 source) throws IPPObjectOperationException {
        super(source);
        setIppProperty("panel_type", 9);
        DoManager.getInstance().stopAddToHistoryState();
        ((PropertyDescriptor) MetaDataManager.get("CP-SYS-PREFS.PANEL_SIZE")).setValue(this, (byte) 9);
        DoManager.getInstance().startAddToHistoryState();
    }

    protected Panel9(final int instanceId, final int panelUid) throws IPPObjectOperationException {
        // This constructor is used only by load in this class. It sets the size but leaves
        // panel_type unset.
        super(instanceId, panelUid);
        DoManager.getInstance().stopAddToHistoryState();
        ((PropertyDescriptor) MetaDataManager.get("CP-SYS-PREFS.PANEL_SIZE")).setValue(this, (byte) 9);
        DoManager.getInstance().startAddToHistoryState();
    }

    public IObject create(final IGenericContainer container) throws IPPObjectOperationException {
        // The container is not used; the copy constructor duplicates this panel.
        return new Panel9(this);
    }

    @Override
    public IPanel.Types getPanelType() {
        return IPanel.Types.P9;
    }

    @Override
    protected IScreen initWelcomeScreen() throws IPPObjectOperationException {
        return new WelcomeScreen9(this);
    }

    @Override
    protected IScreen createWelcomeScreen(final Panel source) throws IPPObjectOperationException {
        // Delegates to the source's welcome screen, passing this panel as the container for the
        // new screen.
        return (IScreen) source.wScreen.create(this);
    }

    public IPanel load(final File file) throws Exception {
        // inProject is true here, so a numeric file-name suffix becomes the instance id.
        return load(file, true);
    }

    public IPanel load(final File file, final boolean inProject) throws Exception {
        ObjectsRegistry.getFixedContainers();
        String name = file.getName();
        // Take "Hall_7.zip": lastUnder is 4, zip is ".zip", and tmpName is the text between them,
        // "7", while name is "Hall". With "7.cp", lastUnder is -1, so tmpName is "7" and name is
        // "<temp>". A file with neither extension makes the substring call throw.
        final int lastUnder = name.lastIndexOf('_');
        final String zip = name.endsWith(".zip") ? ".zip" : ".cp";
        final String tmpName = name.substring(lastUnder + 1, name.indexOf(zip));
        name = (lastUnder > 0) ? name.substring(0, lastUnder) : "<temp>";
        int instanceId = -1;
        // A non-numeric suffix or inProject false leaves instanceId at -1.
        if (inProject) {
            try {
                instanceId = Integer.parseInt(tmpName);
            } catch (final NumberFormatException ex) {
            }
        }
        final Panel9 panel = new Panel9(instanceId, getPanelUid(file));
        DoManager.getInstance().stopAddToHistoryState();
        try {
            panel.setName(name);
        } finally {
            DoManager.getInstance().startAddToHistoryState();
        }
        File f2 = new File(file.getParent(), name + '_' + tmpName + ".properties");
        if (lastUnder < 0) // id only
        {
            // With no underscore, the properties file is looked up as "7.properties" rather than
            // "<temp>_7.properties".
            f2 = new File(file.getParent(), tmpName + ".properties");
        }
        // null is passed to every loader when no properties file exists.
        Properties props2 = null;
        if (f2.exists()) {
            props2 = new Properties();
            InputStream in = new FileInputStream(f2);
            try {
                props2.load(in);
            } finally {
                Util.tryClosing(in);
            }
        }
        // The properties file has been fully read before the archive is opened.
        final ZipFile zFile = new ZipFile(file);
        try {
            // This static flag suppresses metadata events for every loader below. The finally
            // block restores it even when loading throws.
            MetaDataManager.eventsEnabled = false;
            // SHELL and WELCOME are skipped here and loaded separately afterwards, the shell
            // first.
            for (final PanelConfiguration cfg : PanelConfiguration.values()) {
                if ((cfg != PanelConfiguration.SHELL) && (cfg != PanelConfiguration.WELCOME)) {
                    panel.loadConfiguration(cfg, zFile, props2);
                }
            }
            // Must be done before creating welcome screen
            panel.loadShell(zFile, props2);

            final List<IApplication> toggledAlwaysPresentApplications = new ArrayList<IApplication>();
            // Makes sure the always-present applications are initialized
            panel.getAlwaysPresentApplications();
            // Only in a PANEL_DOWNLOAD save context can a disabled application be replaced, and
            // only if the archive holds an entry for it.
            final boolean downloadFromCpContext = CPResourceManager.getSaveContext() == CPResourceManager.SaveContext.PANEL_DOWNLOAD;
            for (final IApplication oldApp : panel.alwaysPresentApplications) {
                // Replace enabled always-present applications with the loaded ones
                IApplication newApp = null;
                if (oldApp.isEnabled(panel) || (downloadFromCpContext && AlwaysPresentApplication.hasEntry(zFile, oldApp))) {
                    // The archived instance takes the old one's place in the apps map and its
                    // parent and listener links. The old instance loses them and is dropped from
                    // the metadata listeners.
                    panel.apps.remove(oldApp);
                    newApp = (IApplication) oldApp.load(panel, zFile, -1, null);
                    panel.apps.put(newApp, Integer.valueOf(1));
                    newApp.setParent(panel);
                    newApp.addIObjectChangeListener(panel);
                    oldApp.setParent(null);
                    oldApp.removeIObjectChangeListener(panel);
                    if (oldApp instanceof MetaDataListener) {
                        MetaDataManager.removeMetaDataListener((MetaDataListener) oldApp);
                    }
                    // If we're enabling an always-present app during a CP download,
                    // we need to mark its enabled property as true.
                    if (downloadFromCpContext && newApp.getEnablingProperty() != null) {
                        // The enabling property is set to true so the application taken from the
                        // download is marked enabled.
                        panel.setProperty(newApp.getEnablingProperty(), Boolean.valueOf(true));
                    }
                }

                // Applications that were not replaced are carried over unchanged, keeping list
                // order.
                if (newApp != null) {
                    toggledAlwaysPresentApplications.add(newApp);
                } else {
                    toggledAlwaysPresentApplications.add(oldApp);
                }
            }
            // The new list is assigned after iteration ends.
            panel.alwaysPresentApplications = toggledAlwaysPresentApplications;

            // Must be done after app enablement
            DoManager.getInstance().stopAddToHistoryState();
            try {
                panel.loadWelcomeScreen(zFile, props2);
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }

            CPResourceManager.load(panel, zFile);
            // Wrapper names are synchronized with their objects one by one, each rename outside
            // undo history.
            for (final IObject obj : panel.wrappers.keySet()) {
                DoManager.getInstance().stopAddToHistoryState();
                try {
                    panel.wrappers.get(obj).setName(obj.getName());
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
            }
            for (final String f : CreateDialogImpl.PANEL_LOGOS) {
                // The logo names are registered as image resources tied to this panel's instance
                // id.
                CPResourceManager.registerResource(CPResourceManager.ResourceType.IMAGE, panel.getIppInstanceId(), f, f, panel);
            }
        } finally {
            MetaDataManager.eventsEnabled = true;
            zFile.close();
        }
        return panel;
    }
}
