package com.zennotec.ipp.impl.core.actions;

import com.zennotec.cp.sys.rm.client.CPConnection;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.ShellManager;
import com.zennotec.ipp.core.HistoryData;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.gui.ScrollableMessageDialog;
import com.zennotec.ipp.core.gui.StatusLine;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.GuiUtil;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.ProjectManager;
import com.zennotec.ipp.impl.core.dialogs.ChangeLanguageDialogImpl;
import com.zennotec.ipp.impl.core.dialogs.DownloadProjectDialog;
import com.zennotec.ipp.impl.core.dialogs.EditProjectDetailsLogicPart;
import com.zennotec.ipp.impl.core.dialogs.ExportLanguagesDialogImpl;
import com.zennotec.ipp.impl.core.dialogs.HistoryDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgramOptionsDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.core.dialogs.UploadProjectDialogImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchListener;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * Project Action (open, create, close, save project and its modification) This
 * class is important !!!
 * 
 */
public class ProjectAction extends SAction implements IWorkbenchListener {

    /** Private window */
    private static IWorkbenchWindow window;

    /** Id of the action being run. */
    private String id;

    /** Prefix for program options property key */
    public static final String PREFIX = "program.options." + System.getProperty("user.name") + ".";

    public static final String NEED_RECOVERY = "need_recovery";

    /**
     * Time in milliseconds that shutdownPreview spends trying to connect.
     */
    private static final int CP_SHUTDOWN_TIMEOUT = 5000;

    private static volatile boolean shutdownPreview = true;

    /**
     * Set to true while create a project. It is used so as project not to be
     * created several times when the user clicks several times on the Toolbar
     * button or the menu item (when a modal dialog is open allowing the user
     * to continue to click several times on the action the run() method of this
     * class is called more than once)
     */
    private boolean isInCreate = false;

    /** Instance of save project action */
    private static ProjectAction projectAction;

    /** Set to true on beginning of operation user save and set to false after the opertaion */
    private static volatile boolean inUserSave = false;

    /** Set to true on beginning of operation autosave and set to false after the opertaion */
    private static volatile boolean inAutoSave = false;

    /** Set to true on beginning and set to false after the upload project */
    private static volatile boolean inUpload = false;

    /** Set to true on beginning and set to false after the download project */
    private static volatile boolean inDownload = false;

    /** Set to true on loading project */
    private static volatile boolean inLoading = false;

    /**
     * Constructor.
     * 
     * @param text
     *            the text to use for the new action
     * @param image
     *            action image descriptor
     * @param id
     *            action id
     * @param window
     *            workbench window
     * @param resourceString
     *            shortcut
     */
    ProjectAction(String text, ImageDescriptor image, String id, IWorkbenchWindow window, String resourceString) {
        super(text, image, id, window, resourceString);
        // Each new instance overwrites the static window, and the static helpers use whichever was
        // set last.
        ProjectAction.window = window;
        // Every instance registers itself, so preShutdown runs once per constructed action.
        window.getWorkbench().addWorkbenchListener(this);
        setId(id);
        setActionDefinitionId(id);
        // Only the save action is kept for getSaveProjectActionInstance, which returns null until
        // that action is built.
        if (id.equals("com.zennotec.ui.file.save")) { //$NON-NLS-1$
            projectAction = this;
        }
    }

    /**
     * Constructor without image.
     * 
     * @param name
     *            the text to use for the new action
     * @param id
     *            action id
     * @param window
     *            workbench window
     * @param resourceString
     *            shortcut
     */
    ProjectAction(String name, String id, IWorkbenchWindow window, String resourceString) {
        this(name, null, id, window, resourceString);
    }

    public static ProjectAction getSaveProjectActionInstance() {
        return projectAction;
    }

    /**
     * Runs this action. -create new project {@link #createProjectAction()}
     * check which object Id of this action and run appropriate method.
     */
    @Override
    public void run() {
        try {
            id = getId();
            if (id.equals("com.zennotec.ui.newWizard")) //$NON-NLS-1$
            {
                createProjectAction();
            } else if (id.equals("com.zennotec.ipp.core.open")) //$NON-NLS-1$
            {
                openProjectAction();
            } else if (id.equals("com.zennotec.ui.file.save")) //$NON-NLS-1$
            {
                saveProjectAction();
            } else if (id.equals("com.zennotec.ui.file.saveAll")) //$NON-NLS-1$
            {
                saveAsProjectAction();
            } else if (id.equals("com.zennotec.ui.file.close")) //$NON-NLS-1$
            {
                closeProjectAction();
            } else if (id.equals("com.zennotec.ipp.core.upload")) //$NON-NLS-1$
            {
                uploadProjectAction();
            } else if (id.equals("com.zennotec.ipp.core.download")) //$NON-NLS-1$
            {
                downloadProjectAction();
            } else if (id.equals("com.zennotec.ipp.core.projectinfo")) //$NON-NLS-1$
            {
                openProjectDetailsDialog();
            } else if (id.equals("com.zennotec.ipp.core.options")) //$NON-NLS-1$
            {
                openProgramOptionsDialog();
            } else if (id.equals("com.zennotec.ipp.core.importtranslation")) //$NON-NLS-1$
            {
                importTranslationTable();
            } else if (id.equals("com.zennotec.ipp.core.exporttranslation")) //$NON-NLS-1$
            {
                exportTranslationTable();
            } else if (id.equals("com.zennotec.ipp.core.changelanguage")) //$NON-NLS-1$
            {
                changeProjectLanguage();
            } else if (id.equals("com.zennotec.ipp.quit")) //$NON-NLS-1$
            {
                quitAction();
            } else if (id.startsWith("com.zennotec.ipp.core.last")) //$NON-NLS-1$
            {
                lastProjectsAction();
            } else {
                // Any other id must have a Runnable registered in externalActionsHash.
                Runnable action = IPPCore.getInstance().externalActionsHash.get(id);
                action.run();
            }
        } finally {
            // Every action, external ones included, ends with the progress dialog closed, even
            // when it throws.
            ProgressDialog.done();
        }
    }

    /**
     * Exit program.
     * <p>
     * Run {@link #closeProjectAction()} and then close the workbench.
     */
    private void quitAction() {
        // Closing first lets the user cancel the quit.
        if (Project.getActiveProject() != null) {
            // if user cancel set it
            if (closeProjectAction() == false)
                return;
        }

        PlatformUI.getWorkbench().close();
    }

    /**
     * Create new project.
     * <p>
     * Load the project and set it to the {@link Project} class. Then open the
     * appropriate perspective {@link #openProjectPerspective()}.
     */
    private void createProjectAction() {

        // The flag is cleared in the finally, so a cancel or an exception never leaves creation
        // blocked.
        if (isInCreate == true) {
            return;
        }
        isInCreate = true;
        try {
            setEventQueueEnabled(false);

            // if a project is already opened close it first
            if (Project.getActiveProject() != null) {
                // if user cancel set it
                if (closeProjectAction() == false)
                    return;
            }

            boolean success = ProjectManager.createProject(window.getShell());
            if (success) {
                openProjectPerspective(); // open new project perspective
                // The CREATE_NEW progress is advanced by 100 from its current value.
                ProgressDialog.setProgress(ProgressDialog.CREATE_NEW, ProgressDialog.getProgress() + 100);

                // Initialize the history data of the new project
                Project.getActiveProject().setHistoryData(new HistoryData());

                Autosave.runAutoSaveTimer();
            }
        } finally {
            setEventQueueEnabled(true);
            isInCreate = false;
        }
    }

    /**
     * Ask for save current. Project.
     * 
     * @return IStatus
     */
    private IStatus askForSave() {
        Project active = Project.getActiveProject();
        IStatus saveStatus = Status.OK_STATUS;

        // Asks if either the undo manager or the project flag is dirty.
        if (active != null && (DoManager.getInstance().isDirty() || Project.getActiveProject().isDirty())) {
            String msg = Messages.getString("project.msg.want.save") + " " + active.getName() + " "
                    + Messages.getString("project.msg.before.closing");
            int save = MessageDialog.openQuestionDialog(window.getShell(), Messages.getString("project.msg.close"), msg);

            // YES saves and CANCEL cancels. Any other answer keeps OK_STATUS, so the project closes
            // without saving.
            if (save == MessageDialog.YES) {
                boolean b = (Project.getActiveProject().getHistoryData().getShowHistoryDialog());
                if (b == true) {
                    // history dialog.
                    new HistoryDialog().open();
                }

                saveStatus = saveProjectAction();
            } else if (save == MessageDialog.CANCEL) {
                saveStatus = Status.CANCEL_STATUS;
            }
        }
        return saveStatus;
    }

    /**
     * Flushes pending UI events and enables or disables the active workbench
     * shell.
     * 
     * @param enabled
     *            whether the shell accepts input
     */
    private void setEventQueueEnabled(boolean enabled) {
        // Pending events are drained before the shell changes state, so clicks already queued are
        // handled first. They are drained again afterwards so the new state takes effect at once.
        // Display.getCurrent() is null off the UI thread, so this must only be called there.
        while (Display.getCurrent().readAndDispatch())
            ;
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().setEnabled(enabled);
        while (Display.getCurrent().readAndDispatch())
            ;
    }

    /**
     * Open a project chosen by the user.
     */
    private void openProjectAction() {
        try {
            // if a project is already opened, close it first
            if (Project.getActiveProject() != null) {
                // if user cancel set it
                if (closeProjectAction() == false) {
                    return;
                }
            }

            setInLoading(true);
            setEventQueueEnabled(false);

            // The elapsed time in milliseconds is logged whether or not the open succeeded.
            long before = System.currentTimeMillis();
            boolean success = ProjectManager.openProject(window.getShell());
            if (success) {
                openProjectPerspective();
                ProgressDialog.setProgress(ProgressDialog.OPEN, 600);

                if (Project.getActiveProject() != null) {
                    // A freshly opened project starts clean.
                    Project.getActiveProject().setDirty(false);
                }
            }
            long after = System.currentTimeMillis();

            Activator.log(Status.INFO, "[ProjectAction]Opening project: " + (after - before), null);
        } finally {
            setEventQueueEnabled(true);
            setInLoading(false);
        }
    }

    /**
     * Close project.
     * <p>
     * Run methods to: <br>
     * - ask for save current project {@link #askForSave()} and close project's
     * perspective.<br>
     * - close opened project,<br>
     * - update message line, <br>
     * - release resources (clear loaded dialogs),<br>
     * - cancel autosave timer.
     * 
     * @return true if close was allowed
     */
    private boolean closeProjectAction() {
        boolean close = false;

        // An ERROR from askForSave means the save failed, so the user is offered Save As instead.
        // Its result decides whether the project closes.
        IStatus res = askForSave();
        if (res.getSeverity() == IStatus.ERROR) {
            res = saveAsProjectAction();
        }

        // if save was canceled the project isn't closed
        if (res.getSeverity() == IStatus.CANCEL) {
            return close;
        } else if (res.getSeverity() == IStatus.OK) {
            try {
                GuiUtil.setCursor(SWT.CURSOR_WAIT);
                setEventQueueEnabled(false);

                ProjectManager.closeProject();

                // close all pages of this perspective
                if (PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage() != null) {
                    PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage().close();
                }

                Autosave.cancelAutoSaveTimer();

                CPResourceManager.releaseResources();

                MetaDataManager.clearListeners();

                StatusLine status_line = StatusLine.getStatusLine();
                status_line.setPanelName("");
                status_line.setPageName("");
                status_line.update();
                window.getShell().setText(Messages.getString("title.ipp"));
                close = true;

            } catch (Exception ex) {
                Activator.log(Status.ERROR, ex.getMessage(), ex);
            } finally {
                GuiUtil.setCursor(SWT.CURSOR_ARROW);
                setEventQueueEnabled(true);
            }
        }
        return close;
    }

    /**
     * Save the active project to its project file, or fall back to
     * {@link #saveAsProjectAction()} when it has no file or is read-only.
     * 
     * @return IStatus
     */
    private IStatus saveProjectAction() {
        String path = Project.getActiveProject().getProjectFile();
        // A project without a file, or a read-only one, goes to Save As instead. Read-only
        // projects first get message 14.
        if (path != null && !Project.getActiveProject().isReadOnly()) {
            try {
                GuiUtil.setCursor(SWT.CURSOR_WAIT);
                // isInUserSave reports true while this write runs, and the finally always clears
                // it.
                inUserSave = true;

                // FileOutputStream truncates an existing file as soon as it is opened, before
                // saveProject writes anything.
                ProjectManager.saveProject(new FileOutputStream(path), true, true);
                GuiUtil.setCursor(SWT.CURSOR_ARROW);
                Project.getActiveProject().setDirty(false);
                return Status.OK_STATUS;
            } catch (Throwable e) {
                Status status = new Status(Status.ERROR, "com.zennotec.ipp.core", e.getMessage(), null, e);
                Activator.log(Status.ERROR, e.getMessage(), e);

                MessageDialog errMsg = new MessageDialog(Display.getCurrent().getActiveShell(), Messages.getString("project.details.error2"), Messages.getString("project.msg.nospace2"), MessageDialog.TYPE_ERROR);
                errMsg.open();

                return status;
            } finally {
                inUserSave = false;
                GuiUtil.setCursor(SWT.CURSOR_ARROW);
            }
        } else {
            if (Project.getActiveProject().isReadOnly()) {
                MessageHandler.handleMessage(MessageHandler.READ_ONLY_PROJECT_ERR, null);
            }
            return saveAsProjectAction();
        }
    }

    /**
     * Save as.
     * <p>
     * Save opened project into a file chosen with a file dialog.<br>
     * <p>
     * If the project is saved without any exceptions then project is not
     * dirty and close is allowed. Else the old project file is restored and an
     * error status is returned.
     * 
     * @return IStatus {@link IStatus}
     */
    public IStatus saveAsProjectAction() {
        Project active_project = Project.getActiveProject();
        // Kept so the project file can be restored if the save fails.
        String oldPath = active_project.getProjectFile();

        try {
            String path_to_project_file = active_project.getProjectFile();
            FileDialog dialog = new FileDialog(window.getShell(), SWT.SAVE);
            dialog.setFilterNames(new String[] { "IPP Files", "All Files (*.*)" }); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.setFilterExtensions(new String[] { "*.ipp", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$

            // An existing file is preselected. Otherwise the last used directory and the project
            // name with ".ipp" are offered.
            if (path_to_project_file != null) {
                dialog.setFilterPath(path_to_project_file);
                dialog.setFileName(path_to_project_file);
            } else {
                dialog.setFilterPath(IPPCore.LAST_PROJECT_FILE_PATH);
                dialog.setFileName(active_project.getName() + ".ipp"); //$NON-NLS-1$
            }

            String path = dialog.open();

            // A null path means the dialog was dismissed.
            if (path == null) {
                return Status.CANCEL_STATUS;
            }

            File outFile;
            outFile = new File(path);
            // Each time the chosen file exists, the user is asked: YES overwrites, CANCEL cancels,
            // and any other answer reopens the file dialog for another name.
            while (outFile.exists()) {
                int overwrite = MessageDialog.openQuestionDialog(window.getShell(), Messages.getString("project.overwrite.title"), //$NON-NLS-1$
                        Messages.getString("project.overwrite.msg")); //$NON-NLS-1$
                if (overwrite == MessageDialog.CANCEL) {
                    return Status.CANCEL_STATUS;
                } else if (overwrite == MessageDialog.YES) {
                    break;
                }

                path = dialog.open();

                if (path == null) {
                    return Status.CANCEL_STATUS;
                }

                outFile = new File(path);
            }

            // The last path and the project file are switched before writing. If anything fails,
            // the catch block puts oldPath back, but LAST_PROJECT_FILE_PATH keeps the new value.
            IPPCore.LAST_PROJECT_FILE_PATH = path;

            // Set the new project File.
            active_project.setProjectFile(outFile.getAbsolutePath());

            File file = outFile;

            inUserSave = true;
            ProjectManager.saveProject(new FileOutputStream(file), true, true);
            GuiUtil.setCursor(SWT.CURSOR_ARROW);
            ProjectManager.addToLastEditedProjects(active_project.getName(), outFile.getAbsolutePath());

            active_project.setDirty(false);

            return Status.OK_STATUS;
        } catch (Throwable ex) {
            MessageDialog errMsg = new MessageDialog(Display.getCurrent().getActiveShell(), Messages.getString("project.details.error2"), Messages.getString("project.msg.nospace2"), MessageDialog.TYPE_ERROR);
            errMsg.open();

            Status status = new Status(Status.ERROR, "com.zennotec.ipp.core", ex.getMessage(), null, ex);
            Activator.log(Status.ERROR, ex.getMessage(), ex);

            // restore old project file
            active_project.setProjectFile(oldPath);

            return status;
        } finally {
            GuiUtil.setCursor(SWT.CURSOR_ARROW);
            inUserSave = false;
        }
    }

    /**
     * Open a recently edited project.
     * <p>
     * The project file path is taken from this action's description. Then open
     * the appropriate perspective {@link #openProjectPerspective()}.
     */
    private void lastProjectsAction() {
        try {
            // For recent-project actions the description holds the project file path.
            File f = new File(getDescription());

            // The file is checked before the current project is closed, so a missing entry leaves
            // the open project untouched.
            if (!f.exists()) {
                MessageDialog.openErrorDialog(window.getShell(), Messages.getString("constant.error"), Messages.getString("project.last.notexisting") + " " + getDescription());
                return;
            }

            // Loading and the disabled shell are set before the current project is closed, so the
            // close runs under both. The finally restores both even when the user cancels.
            setInLoading(true);
            setEventQueueEnabled(false);

            if (Project.getActiveProject() != null) {
                // if user cancel set it
                if (closeProjectAction() == false)
                    return;
            }

            String taskName = Messages.getString("progress.load.last.project");
            // The maximum of 600 matches the value openProjectAction sets for OPEN.
            new ProgressDialog(ProgressDialog.OPEN, taskName);
            ProgressDialog.setMax(600);

            boolean success = ProjectManager.openProject(window.getShell(), getDescription());

            if (!success) {
                return;
            }

            openProjectPerspective();

            if (Project.getActiveProject() != null) {
                Project.getActiveProject().setDirty(false);
            }
        } catch (IOException ioex) {
            Activator.log(Status.ERROR, ioex.getMessage(), ioex);
            return;
        } finally {
            setEventQueueEnabled(true);
            setInLoading(false);
        }
    }

    /**
     * Open Project details dialog. The dialog can modify project details such
     * as name, description, technology, etc....
     */
    private void openProjectDetailsDialog() {
        EditProjectDetailsLogicPart dialog = new EditProjectDetailsLogicPart(window.getShell(), Messages.getString("title.project.details"));
        dialog.open();
    }

    /**
     * Open program options dialog.
     */
    private void openProgramOptionsDialog() {
        ProgramOptionsDialog dialog = new ProgramOptionsDialog(window.getShell(), Messages.getString("title.program.options"));
        dialog.open();
    }

    /**
     * Project upload.
     * <p>
     * Open upload dialog {@link UploadProjectDialogImpl}.
     */
    private void uploadProjectAction() {
        UploadProjectDialogImpl dialog = new UploadProjectDialogImpl(window.getShell());
        dialog.open();
    }

    /**
     * Project download.
     * <p>
     * Open download dialog {@link DownloadProjectDialog}.
     */
    private void downloadProjectAction() {
        DownloadProjectDialog dialog = new DownloadProjectDialog(window.getShell());
        dialog.open();
    }

    /**
     * Open project perspective and opened project (used in load project).
     */
    public synchronized static void openProjectPerspective() {
        // Requires an active project; callers run it after a successful create or open. A
        // WorkbenchException is logged and leaves the title unchanged.
        try {
            PlatformUI.getWorkbench().showPerspective("com.zennotec.ipp.core.perspective", window); //$NON-NLS-1$
            window.getActivePage().showView("com.zennotec.ipp.core.generalView"); //$NON-NLS-1$

            boolean isReadOnly = Project.getActiveProject().isReadOnly();
            window.getShell().setText(Messages.getString("title.ipp") + " - " + Project.getActiveProject().getName() + (isReadOnly ? Messages.getString("project.readonly") : ""));
        } catch (WorkbenchException e) {
            Activator.log(Status.ERROR, ProjectAction.class.getName() + " openProjectPerspective()", e); //$NON-NLS-1$
        }
    }

    /**
     * Export project to a text file.
     */
    private void exportTranslationTable() {
        ExportLanguagesDialogImpl dialog = new ExportLanguagesDialogImpl(window.getShell(), Messages.getString("title.translation.export"));
        dialog.open();
    }

    /**
     * Import a translation table into the active project.
     */
    private void importTranslationTable() {
        final Project project = Project.getActiveProject();

        if (project != null) {
            FileDialog dialog = new FileDialog(window.getShell(), SWT.OPEN);
            dialog.setFilterNames(new String[] { "TXT Files", "All Files (*.*)" }); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.setFilterExtensions(new String[] { "*.txt", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
            dialog.setFilterPath(IPPCore.LAST_TRANSLATION_FILE_PATH);

            if (window.getShell().getDisplay().getFocusControl() instanceof Text) {
                window.getShell().getDisplay().getFocusControl().getParent().forceFocus();
            }

            final String res = dialog.open();

            if (res == null) {
                return;
            }
            IPPCore.LAST_TRANSLATION_FILE_PATH = res;
            GuiUtil.setCursor(SWT.CURSOR_WAIT);

            String taskName = Messages.getString("progress.import.translation.table");
            new ProgressDialog(ProgressDialog.IMPORT_TT, taskName);

            // The table is loaded off the UI thread. Every dialog goes through syncExec because
            // SWT widgets may only be touched on the UI thread.
            final Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.currentThread().setName("Importing translation table");
                        final Map<String, Map<String, String>> longTitles = CPResourceManager.loadTranslationTable(new File(res));

                        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                            public void run() {
                                // An empty result means a clean import. Otherwise each entry is
                                // listed as key, two tabs and value, one per line.
                                if (longTitles.size() == 0) {
                                    MessageDialog.openInformationDialog(window.getShell(), Messages.getString("title.translation.export.finish.dialog"), Messages.getString("TT.import.success.message"));
                                } else {
                                    StringBuilder message = new StringBuilder();
                                    for (String key : longTitles.keySet()) {
                                        for (String value : longTitles.get(key).values()) {
                                            message.append(key).append('\t').append('\t').append(value).append('\n');
                                        }
                                    }
                                    // Removes the trailing newline.
                                    message.deleteCharAt(message.length() - 1);
                                    String header = Messages.getString("TT.long.titles.warning.message");
                                    header = GuiUtil.separateInLines(header);
                                    ScrollableMessageDialog.openInformationDialog(window.getShell(), Messages.getString("title.translation.export.finish.dialog"),
                                            header, message.toString(), "");
                                }
                            }
                        });

                    } catch (final IllegalArgumentException iaex) {
                        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                            public void run() {
                                MessageDialog.openErrorDialog(window.getShell(), Messages.getString("TT.import.failed.title"), Messages.getString("TT.languages.missing"));
                            }
                        });
                        Activator.log(Status.ERROR, "Failed to import Translation Table", iaex); //$NON-NLS-1$
                    } catch (final Exception ex) {
                        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                            public void run() {
                                MessageDialog.openErrorDialog(window.getShell(), Messages.getString("TT.import.failed.title"), Messages.getString("TT.import.failed.msg"));
                            }
                        });
                        Activator.log(Status.ERROR, "Failed to import Translation Table", ex); //$NON-NLS-1$
                    }
                }
            };
            // The thread is a daemon, so a running import does not keep the JVM alive.
            thread.setDaemon(true);
            thread.start();

            // The UI thread keeps dispatching events while the worker runs, because the worker's
            // syncExec calls wait for this thread. A plain join here would block both threads
            // forever.
            while (thread.isAlive()) {
                if (!PlatformUI.getWorkbench().getDisplay().readAndDispatch()) {
                    PlatformUI.getWorkbench().getDisplay().sleep();
                }
            }

            // This runs whether the import succeeded or failed: in both cases the undo history is
            // cleared and the project is marked dirty.
            DoManager.getInstance().clearHistory();
            Project.getActiveProject().setDirty(true);

            // Recording is stopped so the language updates on panels don't enter the undo history.
            // The finally restarts it even if a panel throws.
            DoManager.getInstance().stopAddToHistoryState();
            try {
                List<String> levels = project.getLevels();
                for (String level : levels) {
                    List<IPanel> panels = project.getPanels(level);
                    // Levels without a panel list are skipped.
                    if (panels != null) {
                        for (IPanel panel : panels) {
                            panel.setAvailableLanguages();
                        }
                    }
                }
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }
            GuiUtil.setCursor(SWT.CURSOR_ARROW);
        }
    }

    private void changeProjectLanguage() {
        ChangeLanguageDialogImpl langDialog = new ChangeLanguageDialogImpl(window.getShell(), Messages.getString("dialog.project.language.title"));
        langDialog.open();
    }

    /**
     * Nothing happens after shutdown; the method is required by IWorkbenchListener.
     */
    public void postShutdown(IWorkbench workbench) {
    }

    /**
     * Prevent IPP from shuting down if user cancels the save.
     * 
     * @param workbench
     *            the workbench being shut down
     * @param forced
     *            whether the shutdown is forced
     * @return boolean
     */
    public boolean preShutdown(IWorkbench workbench, boolean forced) {
        boolean res = true;
        if (Project.getActiveProject() != null) {
            res = closeProjectAction();
        }
        // shutdownPreview is static and cleared before the call. The shutdown therefore runs once,
        // even though every ProjectAction instance is a registered workbench listener. Returning
        // false vetoes the workbench shutdown, which happens when the user cancels closing.
        if (res && shutdownPreview) {
            shutdownPreview = false;
            shutdownPreview();
        }
        return res;
    }

    private static void shutdownPreview() {
        long start = System.currentTimeMillis();
        try {
            CPConnector connector = null;
            // Only the last CPException is kept, and a successful connection clears it, so an
            // error is logged only when every attempt failed.
            CPException cpe = null;
            // retry connecting until the timeout expires
            while (connector == null && System.currentTimeMillis() - start < CP_SHUTDOWN_TIMEOUT) {
                try {
                    connector = CPConnector.getConnection("127.0.0.1", -1, "admin", "admin");
                    cpe = null;
                } catch (CPException cpe0) {
                    cpe = cpe0;
                }
                if (connector == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        // don't care
                    }
                }
            }

            if (connector != null) {
                CPConnection conn = connector.getCPConnection();
                ShellManager shellManager = conn.getShellManager();
                shellManager.shutdown();
            } else if (cpe != null) {
                // If getConnection returned null without throwing, the loop ends on timeout and
                // nothing is logged.
                Activator.log(Status.ERROR, "Couldn't get CP connection for shutdown!", cpe);
            }
        } catch (Exception e) {
            Activator.log(Status.ERROR, "Couldn't shut down CP connection!", e);
        }
    }

    public static boolean isInUserSave() {
        return inUserSave;
    }

    public static void setInUpload(boolean upload) {
        ProjectAction.inUpload = upload;
    }

    public static boolean isInUpload() {
        return inUpload;
    }

    public static void setInDownload(boolean download) {
        ProjectAction.inDownload = download;
    }

    public static boolean isInDownload() {
        return inDownload;
    }

    public static void setInAutoSave(boolean autosave) {
        inAutoSave = autosave;
    }

    public static boolean isInAutoSave() {
        return inAutoSave;
    }

    public static void setInLoading(boolean loading) {
        inLoading = loading;
    }

    public static boolean isInLoading() {
        return inLoading;
    }

}
