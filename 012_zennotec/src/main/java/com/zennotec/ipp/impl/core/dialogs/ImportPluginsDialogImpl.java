/*
 * Lets the user pick plugin JARs or directories, checks their manifest version, and copies them
 * into the application's plugins folder. Pressing the add button runs chooseFilePath, which opens
 * a file dialog, reads the JAR manifest and queues the file in resourcesToAdd only if checkVersion
 * accepts it. On OK, copyResources copies every queued file or directory into the install
 * location's "plugins" folder. It shows a restart notice if at least one copy succeeded, and the
 * dialog closes either way. IPPCore.LAST_PLUGINS_FILE_PATH is shared state that remembers the last
 * chosen path between dialogs.
 */
package com.zennotec.ipp.impl.core.dialogs;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.util.HelpUtil;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class ImportPluginsDialogImpl extends ImportPluginsDialog {

    /**
     * Files and directories that passed the version check, waiting to be copied when OK is
     * pressed.
     */
    private List<File> resourcesToAdd;

    /**
     * The running application's version, taken from the IPP.version system property. The
     * constructor falls back to "3.0" when the property is unset.
     */
    private String ippVersion = System.getProperty("IPP.version"); //$NON-NLS-1$

    public ImportPluginsDialogImpl(Shell parent, String title) {
        super(parent, title);
        resourcesToAdd = new ArrayList<File>();
        if (ippVersion == null) {
            ippVersion = "3.0"; //$NON-NLS-1$
        }
    }

    protected void initContent(Composite parent) {
        // The superclass must build the widgets first, because addJarBtn and pluginsViewer are
        // null until it has run.
        super.initContent(parent);
        addJarBtn.addSelectionListener(this);
        pluginsViewer.add(plugins);
        addJarBtn.setEnabled(true);
    }

    protected void initButtonComposite() {
        super.initButtonComposite();
        updateOkButton();
    }

    public void widgetSelected(SelectionEvent event) {
        Object source = event.getSource();
        // Help, the add button and everything else are dispatched in that order. Any other source,
        // such as OK or Cancel, goes to the superclass handler.
        if (source == helpButton) {
            HelpUtil.openHelp("modal_importplugins");
        } else if (source == addJarBtn) {
            addJarBtnPressed();
        } else {
            super.widgetSelected(event);
        }
    }

    protected void okPressed() {
        // The restart notice appears only when copyResources reports at least one successful copy.
        if (copyResources()) {
            MessageDialog.openInformationDialog(getParent().getShell(), Messages
                    .getString("title.plugins.import"), //$NON-NLS-1$
                    Messages.getString("ImportPluginsDialog.needs.restart")); //$NON-NLS-1$
        }
        shell.dispose();
    }

    private void chooseFilePath() {
        FileDialog dialog = new FileDialog(getParent().getShell(),
                SWT.APPLICATION_MODAL | SWT.OPEN);
        dialog.setFilterNames(new String[] { "JAR Files" }); //$NON-NLS-1$
        dialog.setFilterExtensions(new String[] { "*.jar" }); //$NON-NLS-1$
        dialog.setFilterPath(IPPCore.LAST_PLUGINS_FILE_PATH);
        String resource = dialog.open();
        // A cancelled dialog returns null, and a blank path is treated the same way. Neither
        // updates the remembered path.
        if (resource != null && resource.trim().length() > 0) {
            IPPCore.LAST_PLUGINS_FILE_PATH = resource;
        } else {
            return;
        }

        File resourceFile = new File(resource);
        if (!resourceFile.exists()) {
            MessageDialog.openErrorDialog(getParent().getShell(), Messages
                    .getString("title.plugins.import"), //$NON-NLS-1$
                    Messages
                            .getString("ImportPluginsDialog.res.not.exist") + ": " + resource); //$NON-NLS-1$
            return;
        }

        JarFile file = null;
        try {
            // A file that cannot be opened as a JAR throws here. The failure is only logged and
            // nothing is queued.
            file = new JarFile(resource);
            // checkVersion shows its own error dialog on a mismatch, so nothing more needs
            // reporting here.
            if (checkVersion(file.getManifest())) {
                resourcesToAdd.add(resourceFile);
            }
        } catch (Exception e) {
            Activator.getDefault().getLog().log(
                    new Status(IStatus.ERROR, "com.zennotec.ipp.core",
                            "Problem in adding plugins", null, e));
        } finally {
            MetaDataManager.tryClosing(file);
        }
    }

    private void chooseDirectoryPath() {
        DirectoryDialog dialog = new DirectoryDialog(
                getParent().getShell(), SWT.APPLICATION_MODAL | SWT.OPEN);
        dialog.setFilterPath(IPPCore.LAST_PLUGINS_FILE_PATH);
        String resource = dialog.open();
        if (resource != null && resource.trim().length() > 0) {
            IPPCore.LAST_PLUGINS_FILE_PATH = resource;
        } else {
            return;
        }

        File resourceFile = new File(resource);
        if (!resourceFile.exists()) {
            MessageDialog.openErrorDialog(getParent().getShell(), Messages
                    .getString("title.plugins.import"), //$NON-NLS-1$
                    Messages
                            .getString("ImportPluginsDialog.res.not.exist") + ": " + resource); //$NON-NLS-1$
            return;
        }

        // checkDirVersion reports a missing or mismatched manifest itself and returns false, so
        // the directory is then not queued.
        if (checkDirVersion(resource)) {
            resourcesToAdd.add(resourceFile);
        }
    }

    private boolean copyResources() {
        boolean result = false;
        if (resourcesToAdd != null) {
            Iterator<File> addIterator = resourcesToAdd.iterator();
            while (addIterator.hasNext()) {
                File resource = addIterator.next();
                // Each copy is called before the OR, so short-circuiting never skips a resource.
                // For example, results true, false, true give true overall.
                boolean copyResult = copyResource(resource);
                result = result || copyResult;
            }
            return result;
        }
        return false;
    }

    private boolean copyResource(File resourceFile) {
        String targetDir = "";
        // Builds the target folder name as the install location's URL path followed by "plugins".
        targetDir = Platform.getInstallLocation().getURL().getPath()
                + "plugins";
        File target = new File(targetDir, resourceFile.getName());
        // A resource that is already at its target location is not copied onto itself, and it
        // counts as not copied.
        if(target.equals(resourceFile)){
            return false;
        }
        if (resourceFile.isDirectory()) {
            return copyDirectory(resourceFile, target);
        } else {
            return copyFile(resourceFile, target);
        }
    }

    private boolean copyFile(File source, File target) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            InputStream in = new FileInputStream(source);
            // Returns true once the copy completes. Any exception shows its message in an error
            // dialog, and the method returns false.
            CPResourceManager.copy(in, out);
            return true;
        } catch (Exception e) {
            MessageDialog.openErrorDialog(getParent().getShell(), Messages
                    .getString("title.plugins.import"), e.getMessage()); //$NON-NLS-1$
        } finally {
            MetaDataManager.tryClosing(out);
        }
        return false;
    }

    /**
     * Copies recursively and creates target directories as needed. It returns true if at least one
     * file anywhere below was copied, so a directory tree that holds no files returns false.
     */
    public boolean copyDirectory(File sourceLocation, File targetLocation) {
        boolean result = false;

        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int i = 0; i < children.length; i++) {
                boolean copyResult = copyDirectory(new File(sourceLocation,
                        children[i]), new File(targetLocation, children[i]));
                result = result || copyResult;
            }
        } else {
            result = copyFile(sourceLocation, targetLocation);
        }
        return result;
    }

    private boolean checkDirVersion(String dirPath) {
        boolean result = false;
        // Expects the standard META-INF/MANIFEST.MF layout inside the chosen directory.
        String mfName = dirPath + File.separatorChar + "META-INF"
                + File.separatorChar + "MANIFEST.MF";
        File mfFile = new File(mfName);
        if (mfFile.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(mfFile);
                Manifest mf = new Manifest(in);
                result = checkVersion(mf);
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                // Ignore
            } finally {
                MetaDataManager.tryClosing(in);
            }
        } else {
            MessageDialog.openErrorDialog(getParent().getShell(), Messages
                    .getString("title.plugins.import"), //$NON-NLS-1$
                    Messages.getString("ImportPluginsDialog.checkVersion.failed")); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * Accepts a manifest whose IPP-Plugin-Version attribute lists the running version among
     * comma-separated entries. For example, "2.0,3.0" matches "3.0". Entries are compared exactly
     * with no trimming, so "2.0, 3.0" yields " 3.0", which does not match. A null manifest or a
     * missing attribute falls through to the error dialog.
     */
    private boolean checkVersion(Manifest manifest) {
        if (manifest != null) {
            String ver = manifest.getMainAttributes().getValue(
                    "IPP-Plugin-Version");
            if(ver != null){
                String[] vers = ver.split("\\,");
                for (String nextVer : vers) {
                    if (ippVersion.equals(nextVer)) {
                        return true;
                    }
                }
            }
        }
        MessageDialog.openErrorDialog(getParent().getShell(), Messages
                .getString("title.plugins.import"), //$NON-NLS-1$
                Messages.getString("ImportPluginsDialog.checkVersion.failed")); //$NON-NLS-1$
        return false;
    }

    protected void addJarBtnPressed() {
        chooseFilePath();
        updateOkButton();
    }

    protected void addDirBtnPressed() {
        chooseDirectoryPath();
        updateOkButton();
    }

    private void updateOkButton() {
    }
}
