/*
 * Loads one or more template files chosen by the user and hands each loaded object to the
 * library's template listener. All selected files are first checked against the IPP version, and
 * one invalid file stops the action before anything loads. Each file is then opened as a ZIP
 * archive, and the entry named like the file itself is read into memory. The first name attribute
 * in that text selects the registered object whose node name matches, and that object loads the
 * template. Exceptions are only logged, not shown to the user.
 */
package com.zennotec.ipp.library.core;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.library.Activator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.PlatformUI;

public class TemplatesAction implements Runnable {

    public void run() {
        try {
            // The first workbench window's shell is the dialog parent, and SWT.MULTI lets the user
            // pick several files at once.
            FileDialog fileDialog = new FileDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(), SWT.MULTI);
            fileDialog.setFilterExtensions(new String[] { "*.template" }); //$NON-NLS-1$

            // Get the template file(s) the user selected
            fileDialog.open();
            // The dialog's return value is not used; the names are read back here and joined with
            // the directory they were picked from.
            String[] tmpTemplates = fileDialog.getFileNames();
            String templatesPath = fileDialog.getFilterPath(); //Top directory

            // Check if the templates selected are valid.
            for (int i = 0; i < tmpTemplates.length; i++) {
                // A null name ends the check, and the loading loop below stops at the same point.
                if (tmpTemplates[i] == null) {
                    break;
                }
                File templFile = new File(templatesPath + File.separator + tmpTemplates[i]);
                // Files that do not exist are skipped both here and in the loading loop.
                if (templFile.exists()) {
                    // The version comes from the IPP.version system property and falls back to 3.0
                    // when the property is not set.
                    String version = System.getProperty("IPP.version");
                    if (version == null) {
                        version = "3.0"; //$NON-NLS-1$
                    }
                    if (IPPCore.getInstance().isValidIPPTemplate(templFile, version) == false) {
                        MessageDialog.openErrorDialog(PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell(),
                                                      Messages.getString("constant.error"), //$NON-NLS-1$
                                                      Messages.getString("LoadTemplates.checkVersion.failed")); //$NON-NLS-1$
                        // Returning here means no template is loaded, not even the valid ones
                        // picked alongside the invalid file.
                        return;
                    }
                }
            }

            for (int k = 0; k < tmpTemplates.length; k++) {
                String tmpTemplate = tmpTemplates[k];

                if (tmpTemplate != null) {
                    File templFile = new File(templatesPath + File.separator + tmpTemplate);
                    if (templFile.exists()) {
                        // A file that is not a ZIP archive throws ZipException, which ends the
                        // whole action, so later templates are not loaded either.
                        ZipFile file = new ZipFile(templFile);
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        try {
                            // The entry must carry the template file's own name, for example
                            // door.template inside door.template.
                            ZipEntry entry = file.getEntry(templFile.getName());
                            InputStream zipInput = file.getInputStream(entry);

                            // Transfer bytes from the input file to the ByteArrayOutputStream
                            byte[] buf = new byte[1024];
                            int len = -1;
                            // Bytes are copied in chunks of 1024 until read returns -1 at the end
                            // of the entry.
                            while ((len = zipInput.read(buf)) != -1) {
                                bos.write(buf, 0, len);
                            }
                            zipInput.close();
                        }
                        finally {
                            // The archive is closed in the finally so an exception while reading
                            // does not leave it open.
                            file.close();
                        }

                        // The bytes are decoded with the platform default charset.
                        String xmlTemplate = new String(bos.toByteArray());
                        String attr = "name=\""; //$NON-NLS-1$
                        // The first name attribute anywhere in the text counts; double quotes are
                        // tried first and single quotes only when no double-quoted form exists.
                        int startIndex = xmlTemplate.indexOf(attr);
                        String endValue = "\""; //$NON-NLS-1$

                        if (startIndex == -1) {
                            attr = "name='"; //$NON-NLS-1$
                            endValue = "'"; //$NON-NLS-1$
                            startIndex = xmlTemplate.indexOf(attr);
                        }
                        if (startIndex != -1) {
                            // Example: in <obj name="Lamp"/> the attribute starts at 5, the value
                            // at 5+6=11, and the closing quote found from 12 is at 15, giving
                            // Lamp.
                            String name = xmlTemplate.substring(startIndex + 6, xmlTemplate.indexOf(endValue, startIndex + 7));
                            IObject reference = null;

                            // Types are searched in declaration order, and the labelled break
                            // leaves both loops at the first element whose node name equals the
                            // parsed name.
                            IObject.Type[] types = IObject.Type.values();
                            // Stop at the first registered object whose node name matches
                            search:
                            for (IObject.Type type : types) {
                                IObject[] elements = ObjectsRegistry.getObject(type, null);
                                for (IObject element : elements) {
                                    if (element.getNode().getName() != null && element.getNode().getName().equals(name)) {
                                        // The matching registered element loads the template and
                                        // returns the object that is published below.
                                        reference = element.loadFromTemplate(templFile);
                                        break search;
                                    }
                                }
                            }
                            // If no element matched, or loading returned null, the template is
                            // skipped without any message.
                            if (reference != null) {
                                // Keep a reference to the template in the object for easy access.
                                reference.setIppProperty("templatePath", templFile.getPath()); //$NON-NLS-1$
                                List<IObjectListener> listeners = new ArrayList<IObjectListener>();
                                listeners.add(LibraryView.getTemplateListener());
                                // The TEMPLATE event goes only to the library view's template
                                // listener.
                                IObjectEventDispatcher.fireEvent(new IObjectEvent(null, reference, IObjectEvent.Type.TEMPLATE, 0), listeners);
                            }
                        }
                    }
                }
                else {
                    // A null entry ends loading, in the same way it ended the validation loop.
                    break;
                }
            }
        }
        catch (ZipException e) {
            // ZipException is a subclass of IOException, and like the other catches it only logs,
            // so the user sees no error.
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e.getMessage(), null, e)); //$NON-NLS-1$
        }
        catch (IllegalArgumentException e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e.getMessage(), null, e)); //$NON-NLS-1$
        }
        catch (Exception e) {
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e.getMessage(), null, e)); //$NON-NLS-1$
        }
    }
}
