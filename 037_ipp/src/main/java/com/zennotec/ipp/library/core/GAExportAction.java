/*
 * Exports the active project's group addresses and all of its panels to an XML file the user
 * chooses. A save dialog, preset to the last location and to the project name plus .xml, reopens
 * until the user picks a file that does not exist, agrees to overwrite one, or cancels. Addresses
 * come from LibraryView and panels from every level of the project, wrapped as PanelElement.
 * AddressUtils then turns both into one XML string, which is written as UTF-8 after any missing
 * parent directories are created. A progress dialog runs through three steps to 300, and the outer
 * finally always closes it.
 */
package com.zennotec.ipp.library.core;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.PanelElement;
import com.zennotec.ipp.library.parser.AddressUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;

public class GAExportAction implements Runnable {

    public void run() {
        try {
            Project activeProject = Project.getActiveProject();
            FileDialog dialog = new FileDialog(LibraryArea.getAnyShell(), SWT.SAVE);
            dialog.setText(Messages.getString("GAExportAction.ExportGATitle")); //$NON-NLS-1$
            dialog.setFilterNames(new String[] { Messages.getString("GAExportAction.XMLFiles"), Messages.getString("GAExportAction.AllFiles") }); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.setFilterExtensions(new String[] { "*.xml", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$

            String location = LibraryArea.getFileLocation();
            if (location == null || location.equals("")) { //$NON-NLS-1$
                location = Activator.getDefault().getStateLocation().removeLastSegments(3).toString();
            }
            dialog.setFilterPath(location);
            // For a project named Villa the suggested name is Villa.xml.
            dialog.setFileName(activeProject.getName() + ".xml"); //$NON-NLS-1$

            // A null result means the user cancelled, and the export is skipped at the check
            // below.
            String result = dialog.open();
            if (result != null) {
                // Only YES keeps an existing file. Any other answer, including this initial NO,
                // reopens the dialog.
                int overwrite = MessageDialog.NO;
                File file = new File(result);

                // Example: the user picks an existing a.xml and answers No, then picks a new
                // b.xml; the loop ends because b.xml does not exist, and the export goes to b.xml.
                while (result != null && file.exists()) {
                    if (file.exists()) {
                        overwrite = MessageDialog.openQuestionDialog(LibraryArea.getAnyShell(), Messages.getString("GAExportAction.overwrite.title"), Messages.getString("GAExportAction.overwrite.msg")); //$NON-NLS-1$ //$NON-NLS-2$
                    }

                    // YES leaves result pointing at the existing file, which the output stream
                    // below will replace.
                    if (overwrite == MessageDialog.YES) {
                        break;
                    }
                    else {
                        // Reopening the dialog keeps its filter path and file name settings; a
                        // cancel here sets result to null and ends the export.
                        result = dialog.open();
                        if (result == null) {
                            break;
                        }
                        file = new File(result);
                    }
                }
            }
            // Reached only with a file that is either new or confirmed for overwrite.
            if (result != null) {
                final String taskName = com.zennotec.ipp.core.Messages.getString("progress.export.ga.msg"); //$NON-NLS-1$
                Vector<AddressesElement> addresses;
                Vector<PanelElement> panels;

                // The progress dialog is created only after a file is settled, yet the outer
                // finally calls done on the cancel path as well.
                new ProgressDialog(ProgressDialog.EXPORT_GA, taskName);
                ProgressDialog.setTaskName(Messages.getString("progress.subtask.gather.ga.information")); //$NON-NLS-1$
                ProgressDialog.setMax(300);

                // The chosen file becomes the starting location for later import and export
                // dialogs.
                LibraryArea.setFileLocation(result);
                // This is null when no library area exists, and it is passed to
                // createEIBProjectTag unchanged.
                addresses = LibraryView.getAllGroupAddresses();

                ProgressDialog.setTaskName(Messages.getString("progress.subtask.gather.panels.information")); //$NON-NLS-1$
                // Panels are collected level by level in the order getLevels returns them, and the
                // XML is built in that order.
                Vector<String> levels = Project.getActiveProject().getLevels();
                Vector<IPanel> localPanels = new Vector<IPanel>();
                for (String level : levels) {
                    localPanels.addAll(Project.getActiveProject().getPanels(level));
                }
                ProgressDialog.setProgress(ProgressDialog.EXPORT_GA, 100);

                panels = new Vector<PanelElement>();
                for (IPanel panel : localPanels) {
                    panels.add(new PanelElement(panel));
                }
                ProgressDialog.setProgress(ProgressDialog.EXPORT_GA, 200);

                ProgressDialog.setTaskName(Messages.getString("progress.subtask.create.xml")); //$NON-NLS-1$
                String xml = ""; //$NON-NLS-1$
                try {
                    // If building the XML fails, the error is logged and shown, and the method
                    // returns before the file is opened, so an existing file keeps its content;
                    // the finally still closes the progress dialog.
                    xml = AddressUtils.createEIBProjectTag(addresses, panels);
                }
                catch (Exception e) {
                    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
                    LibraryArea.showErrorDialog(Messages.format("GroupAddress.WrongTagWhileExport", new String[] { e.getMessage() })); //$NON-NLS-1$
                    return;
                }

                File file = new File(result);
                File parentDir = file.getParentFile();
                // Missing directories are created; if that fails, opening the stream throws an
                // IOException that the outer catch reports.
                if (parentDir.exists() == false) {
                    parentDir.mkdirs();
                }

                // Opening the stream empties any existing file, which the overwrite answer above
                // has allowed.
                FileOutputStream fileOutputStream = new FileOutputStream(result);
                try {
                    // The encoding is named explicitly, so the XML is always written as UTF-8
                    // whatever the platform default is.
                    OutputStreamWriter streamWriter = new OutputStreamWriter(fileOutputStream, "utf-8"); //$NON-NLS-1$
                    try {
                        streamWriter.write(xml);
                        ProgressDialog.setProgress(ProgressDialog.EXPORT_GA, 300);
                    }
                    finally {
                        // Closing the writer flushes the text and closes the file stream
                        // underneath.
                        streamWriter.close();
                    }
                }
                finally {
                    // This covers the case where creating the writer throws and the stream would
                    // otherwise stay open.
                    fileOutputStream.close();
                }
            }
        }
        catch (IOException e) {
            // Any I/O error while opening or writing the file is logged and shown with the
            // localized export error text.
            Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", e.getMessage(), null, e));
            LibraryArea.showErrorDialog(Messages.format("GroupAddress.IOExceptionWhileExport", new String[] { e.getMessage() })); //$NON-NLS-1$
        }
        finally{
            ProgressDialog.done();
        }
    }
}
