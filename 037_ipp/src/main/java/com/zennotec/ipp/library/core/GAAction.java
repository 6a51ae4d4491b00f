/*
 * Imports group addresses and panels from an XML file into the library view. The no-argument run
 * asks the user for a file and passes the chosen path to run(String). LibraryView also calls
 * run(String) directly with a path defined in the project. The file is read twice, once for
 * addresses and once for panels, while a progress dialog moves through three steps of 100 up to
 * 300. The panels then pass through PanelsAdder before both lists go to LibraryView and the undo
 * history is cleared. Parse and I/O failures are logged and reported in an error dialog.
 */
package com.zennotec.ipp.library.core;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.library.Activator;
import com.zennotec.ipp.impl.library.LibraryArea;
import com.zennotec.ipp.impl.library.Messages;
import com.zennotec.ipp.library.actions.base.AddressesElement;
import com.zennotec.ipp.library.actions.base.PanelElement;
import com.zennotec.ipp.library.actions.base.PanelsAdder;
import com.zennotec.ipp.library.parser.XMLUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.xml.sax.SAXException;

/**
 * Import Group Address Action
 */
public class GAAction implements Runnable {

    //===========================================================================
    //=== Constants
    //===========================================================================
    public static final String CONFIRM_MESSAGE = Messages.getString("GroupAddress.ConfirmImportMessage"); //$NON-NLS-1$

    //===========================================================================
    //=== Methods
    //===========================================================================

    public void run() {
        // The shell is only the parent of the file dialog, so any open shell of the library area
        // will do.
        final Shell shell = LibraryArea.getAnyShell();

        FileDialog dialog = new FileDialog(shell, SWT.OPEN);
        dialog.setFilterNames(new String[] {"XML Files", "All Files (*.*)" }); //$NON-NLS-1$ //$NON-NLS-2$
        dialog.setFilterExtensions(new String[] { "*.xml", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
        // When no location has been stored yet, the dialog starts three path segments above the
        // plug-in's state location instead.
        String location = LibraryArea.getFileLocation();
        if (location == null || location.equals("")) { //$NON-NLS-1$
            location = Activator.getDefault().getStateLocation().removeLastSegments(3).toString();
        }
        dialog.setFilterPath(location);
        // SWT returns null when the user cancels, and run(String) then does nothing at all.
        String path = dialog.open();

        run(path);
    }

    /**
     * A null path skips everything, including creating the progress dialog, so nothing needs
     * closing.
     */
    public void run(String path) {
        if (path != null) {
            try {
                final String taskName = com.zennotec.ipp.core.Messages.getString("progress.import.ga.msg"); //$NON-NLS-1$
                // The constructor opens the progress dialog that the static ProgressDialog calls
                // below update; the maximum of 300 gives each step (addresses, panels, apply) 100.
                new ProgressDialog(ProgressDialog.IMPORT_GA, taskName);
                ProgressDialog.setMax(300);

                FileInputStream in = null;
                try {
                    // The location is stored before validation and parsing, so the next file
                    // dialog starts here even if this import fails.
                    LibraryArea.setFileLocation(path);
                    Activator.getDefault().validateResource(path);
                    Vector<AddressesElement> importGA;
                    Vector<PanelElement> panels;

                    ProgressDialog.setTaskName(Messages.getString("progress.subtask.parse.addresses")); //$NON-NLS-1$
                    in = new FileInputStream(path);
                    // If parsing throws, in still refers to this stream and the finally below
                    // closes it.
                    importGA = XMLUtils.parseAddressesFromXML(in);
                    ProgressDialog.setProgress(ProgressDialog.IMPORT_GA, 100);
                    // The first stream is closed before the same file is reopened for the panels.
                    in.close();

                    ProgressDialog.setTaskName(Messages.getString("progress.subtask.parse.panels")); //$NON-NLS-1$
                    in = new FileInputStream(path);
                    // This second stream stays open here; only the finally at the end of the outer
                    // try closes it.
                    panels = XMLUtils.parsePanelsFromXML(in);
                    ProgressDialog.setProgress(ProgressDialog.IMPORT_GA, 200);

                    // Failures while applying the import are logged and, unless the user cancelled,
                    // shown in an error dialog. The outer finally still closes the progress dialog.
                    try {
                        // Only the panels returned here, not the full parsed list, reach the
                        // library view.
                        Vector<PanelElement> filteredPanels = PanelsAdder.showDialogMessage(panels);
                        LibraryView.setImportGroupAddresses(importGA, filteredPanels);
                        ProgressDialog.setProgress(ProgressDialog.IMPORT_GA, 300);
                        // The undo history is cleared only after the import was applied and
                        // progress reached 300; any failure above skips this.
                        DoManager.getInstance().clearHistory();
                    }
                    catch (Throwable e1) {
                        // Every failure in this block is logged, including the cancel case that
                        // shows no dialog.
                        Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e1.getMessage(), null, e1));
                        // A bare Throwable is the cancel of the panel conflict dialog in
                        // PanelsAdder.showDialogMessage, which needs no error dialog.
                        if (e1.getClass() != Throwable.class) {
                            // The progress dialog is closed before the error dialog opens; the
                            // outer finally calls done again afterwards.
                            ProgressDialog.done();
                            LibraryArea.showErrorDialog(e1.toString());
                        }
                    }
                }
                catch (SAXException e1) {
                    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e1.getMessage(), null, e1));
                    ProgressDialog.done();
                    LibraryArea.showErrorDialog(e1.getMessage());
                }
                catch (FileNotFoundException e1) {
                    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e1.getMessage(), null, e1));
                    ProgressDialog.done();
                    LibraryArea.showErrorDialog(e1.getMessage());
                }
                catch (IOException e1) {
                    Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "com.zennotec.ipp.library", this + " " + e1.getMessage(), null, e1));
                    ProgressDialog.done();
                    // Other I/O errors are wrapped in the localized wrong-tag message, with the
                    // exception text as its single argument.
                    LibraryArea.showErrorDialog(Messages.format("GroupAddress.WrongTagWhileImport", new String[] { e1.getMessage() })); //$NON-NLS-1$
                }
                finally {
                    // in is still null if the failure came before the first stream was opened, and
                    // already closed if the first parse succeeded and the second open failed.
                    MetaDataManager.tryClosing(in);
                }
            }
            finally {
                // Runs on every path, success or failure, so the progress dialog never stays open
                // after the import.
                ProgressDialog.done();
            }
        }
    }

}
