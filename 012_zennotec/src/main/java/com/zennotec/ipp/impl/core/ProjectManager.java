/*
 * Manages the active project's life cycle through static methods: opening a project archive and
 * restoring every part of it, saving it back as a zip, and keeping the recent-projects list,
 * project listeners and menu state in step. Opening parses the project tree first, then reads
 * info, group addresses, resources, panels, address assignment, empty address folders, pasteboards
 * and bridges. Saving writes entries under the same names the loaders look up. Panels queued
 * through addPanelLevel are consumed and cleared by loadProjectPanels. Per-object extra properties
 * travel as serialized Properties, narrowed by strip on save and limited to known classes by
 * openIppPropertiesStream on load.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.utils.CPZipOutputStream;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.cp.sys.utils.XMLUtils;
import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.actions.ActionRegistry;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.listeners.IProjectListener;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.GroupAddressFolder;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEventDispatcher;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.project.ProjectConverter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.ResourceEntry;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.impl.core.actions.ApplicationActionBarAdvisor;
import com.zennotec.ipp.impl.core.actions.Autosave;
import com.zennotec.ipp.impl.core.actions.ProjectAction;
import com.zennotec.ipp.impl.core.dialogs.CreateDialogImpl;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.core.project.ConverterUtil;
import com.zennotec.ipp.impl.core.util.CoreUtils;
import com.zennotec.ipp.impl.core.util.IPP2ZipOutputStream;
import com.zennotec.ipp.impl.core.util.XMLProjectUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Every member is static, so the fields below are shared by all callers and by the autosave and
 * user-save paths.
 */
public class ProjectManager {
    /**
     * Field positions in one colon-separated pasteboard resource record, read by ordinal in
     * registerUsedResources: PANEL_DIR is field 0, RESOURCE_NAME 1, PROP_NAME 2 and RESOURCE_TYPE
     * 3. This matches the order addResourceEntries writes, so reordering the constants would
     * misread stored pasteboards.
     */
    enum PBResourceLine {
        PANEL_DIR,
        RESOURCE_NAME,
        PROP_NAME,
        RESOURCE_TYPE;
    }
    /**
     * Cap on the recent-projects list; when it is full, addToLastEditedProjects drops the oldest
     * entry before appending.
     */
    public final static int MAX_NUMBER_PROJECTS = 10;

    /**
     * Event codes dispatched by fireProjectEvent; any other value notifies no listener.
     */
    public static final int PROJECT_OPENED = 0;
    public static final int PROJECT_CLOSED = 1;
    public static final int TT_IMPORTED = 2;
    /**
     * Key of the property descriptor that savePanels reads for each panel to set the
     * CPZipOutputStream flag (only the value 2 turns it on).
     */
    public static final String CHECKSUM_PROP = "CP-SYS-PREFS.EXPORT_CHECKSUM";
    /**
     * Manifest attribute that saveTemplates writes into the templates archive and loadTemplates
     * checks.
     */
    public static final String PROJECT_VERSION_MF_ENTRY = "IPP-Project-Version";
    /**
     * Together these form the string "3.24" written into saved projects and the templates
     * manifest; loadTemplates ignores a templates archive whose major or minor part differs.
     */
    public static final int MAJOR_PROJECT_VERSION = 3;
    public static final int MINOR_PROJECT_VERSION = 24;
    /**
     * Release label handed to CPZipOutputStream for every saved panel archive.
     */
    public static final String IPP_RELEASE_VERSION = "R3.1";

    /**
     * Evaluates to "crossReferencePanel_2147483647".
     */
    public static final String CROSS_REFERENCES_PANEL_SAVE_NAME = "crossReferencePanel_" + Integer.MAX_VALUE;
    /**
     * Key in pasteboard.properties whose value lists the saved objects as comma-separated
     * "cfgName;id" items.
     */
    private static final String OBJECTS_KEY = "objects";
    private static final String PASTEBOARD_PROPERTIES_FILE_NAME = "pasteboard.properties";
    /**
     * Only these class names may be resolved when reading serialized IPP properties. Properties
     * and Hashtable cover the container and its superclass, Number covers the superclass of the
     * boxed types, and Strings need no class resolution in Java serialization. The list matches
     * the pair types strip keeps on save.
     */
    private static final List<String> IPP_PROPERTY_CLASSES = Arrays.asList("java.util.Properties",
            "java.util.Hashtable", "java.lang.Boolean", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Short", "java.lang.Byte", "java.lang.Double", "java.lang.Float", "java.math.BigInteger",
            "java.math.BigDecimal");

    /**
     * Recent projects as {name, path} pairs, oldest first and newest last; the same Vector is
     * passed to the action advisor and returned by getLastEditedProjects.
     */
    private static Vector<String[]> projects = new Vector<String[]>();
    /**
     * Core that loadTemplates asks to validate template files; it can be replaced through
     * setIPPCore.
     */
    private static IPPCore ippcore = IPPCore.getInstance();
    /**
     * Menu advisor; it must be set through setActionAdvisor before addToLastEditedProjects or
     * changeProjectMenuStatus run, because both call it without a null check.
     */
    private static ApplicationActionBarAdvisor adv;
    /**
     * Maps a level name to queued {zip name, type} pairs; addPanelLevel adds to it, and
     * loadProjectPanels reads it and then clears it.
     */
    private static Hashtable<String, Vector<String[]>> panelLevels = new Hashtable<String, Vector<String[]>>();
    private static Vector<IProjectListener> projectListeners = new Vector<IProjectListener>();
    /**
     * Collects the template files that loadTemplates accepts.
     */
    private static List<File> templatesFiles = new ArrayList<File>();

    /**
     * Add the loaded project information to the last edited project menu item.
     * 
     * @param projectName
     *            - the loaded project name.
     * @param projectPath
     *            - the loaded project path.
     */
    public static void addToLastEditedProjects(String projectName, String projectPath) {
        // An existing entry with the same name and path is removed so the project moves to the end
        // instead of appearing twice. Then, if the list holds MAX_NUMBER_PROJECTS, the oldest
        // entry at index 0 is evicted. For example, with ten entries and a new project, the first
        // pair is dropped and the new pair becomes the tenth.
        if (projects != null) {
            for (int i = 0; i < projects.size(); i++) {
                if (projects.elementAt(i)[0].equals(projectName) && projects.elementAt(i)[1].equals(projectPath)) {
                    projects.removeElementAt(i);
                }
            }
            if (projects.size() == MAX_NUMBER_PROJECTS) {
                projects.removeElementAt(0);
            }
        }
        projects.addElement(new String[] { projectName, projectPath });
        // The advisor updates menu widgets, so the call runs on the display thread through
        // syncExec, which blocks until the menu has been refreshed.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            @Override
            public void run() {
                adv.setLastEditedProjects(projects);
            }
        });
    }

    /**
     * Creates a new project.
     * 
     * @param shell
     * @return true if a new project was created, false otherwise.
     */
    public static boolean createProject(Shell shell) {
        // The value read here is overwritten by the dialog result: the new Project, or null when
        // the dialog is cancelled.
        Project active = Project.getActiveProject();
        // Use the default CreateDialogImpl
        CreateDialogImpl dialog = new CreateDialogImpl(shell, Messages.getString("title.create.project")); //$NON-NLS-1$
        active = (Project) dialog.open();
        if (active != null) {
            // On success the menus are enabled and the project is marked dirty so it can be saved
            // at once. Templates are loaded and any previously copied paste object is cleared.
            // Listeners are notified last, once the project is ready.
            changeProjectMenuStatus(true);
            active.setDirty(true);
            loadTemplates(active, shell);
            ActionRegistry.setPasteObject((IObject) null, false);
            fireProjectEvent(active, PROJECT_OPENED);
            return true;
        }
        return false;
    }

    /**
     * Opens an existing Project.
     * 
     * @param shell
     * @return true if the selected project was successfully opened, false otherwise.
     */
    public static boolean openProject(Shell shell) {
        // Opening is refused while a project is active; the method then returns false without
        // showing a dialog.
        Project active = Project.getActiveProject();
        if (active == null) {
            FileDialog dialog = new FileDialog(shell, SWT.OPEN);
            dialog.setFilterNames(new String[] { "IPP Files" }); //$NON-NLS-1$
            dialog.setFilterExtensions(new String[] { "*.ipp" }); //$NON-NLS-1$
            dialog.setFilterPath(IPPCore.LAST_PROJECT_FILE_PATH);
            String res = dialog.open();
            if (res != null) {
                try {
                    File f = new File(res);
                    // A missing file is raised as an exception so that it reaches the same error
                    // dialog and log as any other load failure.
                    if (!f.exists()) {
                        throw new FileNotFoundException(Messages.getString("project.last.notexisting") + " " + res); // $NON-NLS-2$ //$NON-NLS-1$
                    }
                    final String taskName = Messages.getString("progress.open.project.msg");
                    // Initialize status monitor dialog.
                    new ProgressDialog(ProgressDialog.OPEN,taskName);
                    ProgressDialog.setMax(600);
                    // The chosen path becomes the start folder for the next open dialog, and it is
                    // set before loading, even if loading then fails.
                    IPPCore.LAST_PROJECT_FILE_PATH = res;
                    return openProject(shell, res);
                } catch (Exception ex) {
                    MessageDialog.openErrorDialog(shell, Messages.getString("AboutDialog.ipp"), Messages
                            .getString("project.details.error")
                            + ((ex != null && ex.getLocalizedMessage() != null) ? ex.getLocalizedMessage() : "")); //$NON-NLS-2$ //$NON-NLS-3$
                    Activator.log(IStatus.ERROR, "Error opening project ZIP: " + res, ex); //$NON-NLS-1$
                }
            }
        }
        return false;
    }

    /**
     * Converts the given project file to a jar file and opens it.
     * 
     * @param shell
     * @param project
     * @return true if the project was successfully opened, false otherwise.
     * @throws IOException
     * @throws FileNotFoundException
     */
    public static boolean openProject(Shell shell, String project) throws IOException, FileNotFoundException {
        // res stays true unless the load block throws; it decides whether the post-load steps run.
        boolean res = true;
        Activator.log(IStatus.INFO, "Opening project: " + project, null); //$NON-NLS-1$
        long beforeOpen = System.currentTimeMillis();
        // ProjectConverter turns the selected file into a JarFile; a null result ends the open
        // with false before anything is read.
        final ProjectConverter projConv = new ProjectConverter(shell, project);
        final JarFile file = projConv.convert();
        if (file == null)   {
            return false;
        }
        // A result of 1 from CoreUtils.validateIPP2ZIP is treated as invalid content: an error is
        // shown, the archive is closed and the project is not opened.
        int crcCheck = CoreUtils.validateIPP2ZIP(file.getName());
        if (crcCheck == 1) {
        	MessageDialog.openErrorDialog(shell,Messages.getString("constant.error"),Messages.getString("error.incorrect.project")); //$NON-NLS-1$ //$NON-NLS-2$
        	Activator.log(IStatus.ERROR, "The project content not valid.",null); //$NON-NLS-1$
        	file.close();
        	return false;
        }
        Project active = null;
        try {
            // The project tree must be parsed first, because Project.getActiveProject is read only
            // after it and every later step works on that project.
            ZipEntry entry = file.getEntry("project_tree_r2.xml"); //$NON-NLS-1$
            ProgressDialog.setTaskName(Messages.getString("progress.subtask.loading.info"));
            XMLProjectUtil.parseXML(new BufferedInputStream(file.getInputStream(entry)));
            ProgressDialog.setProgress(ProgressDialog.OPEN,50);
            active = Project.getActiveProject();
            loadProjectInformation(file);

            // Group addresses are created here, before panels exist (part 1), and attached to
            // panel objects only after all panels are loaded (part 2). markClean right after part
            // 1 resets the undo manager's dirty state.
            loadGroupAddressesPart1(file, active);
            DoManager.getInstance().markClean();
            ProgressDialog.setProgress(ProgressDialog.OPEN,150);
            CPResourceManager.loadProject(file);
            ProgressDialog.setProgress(ProgressDialog.OPEN,200);
            // Panel loading moves the progress from 200 by at most 150 units, shared evenly across
            // the queued panels.
            loadProjectPanels(file, active, 200, 150);
            ProgressDialog.setTaskName(Messages.getString("progress.subtask.loading.ga"));
            loadGroupAddressesPart2(file, active);
            loadEmptyGAFolders(file, active);
            loadPasteBoard(file, active);
            loadProjectBridges(file, active);
            ProgressDialog.setProgress(ProgressDialog.OPEN,400);
            // History recording is paused for the final resource pass. The finally block restarts
            // it and clears the history, so nothing done while loading can be undone.
            DoManager.getInstance().stopAddToHistoryState();
            CPResourceManager.projectLoaded(file, true);
            ProgressDialog.setProgress(ProgressDialog.OPEN,500);
            // Always-present applications whose IPP ids collide with ids of other objects get new
            // ids; this needs every panel to be loaded already.
            fixAlwaysPresentAppsIds(active);
            // From here on, the converted archive's path serves as the project file and as the
            // path in the recent list.
            project = file.getName();

            Activator.log(IStatus.INFO, "Open project took: " //$NON-NLS-1$
                    + (System.currentTimeMillis() - beforeOpen), null);
        } catch (Exception ex) {
            // On any failure the resource manager is told that loading did not complete, and false
            // is returned; no listeners are notified and no autosave timer is started.
            CPResourceManager.projectLoaded(null, false);
            Activator.log(IStatus.ERROR, "Load project failed: " //$NON-NLS-1$
                    + project, ex);
            res = false;
        } finally {
            DoManager.getInstance().startAddToHistoryState();
            DoManager.getInstance().clearHistory();
            file.close();
        }

        // The post-load steps run only on success and after the archive is closed: templates,
        // project file path, menus, recent list, the OPENED event, and then the autosave timer.
        if (res) {
            loadTemplates(active, shell);
            active.setProjectFile(project);
            changeProjectMenuStatus(true);
            addToLastEditedProjects(active.getName(), project);
            fireProjectEvent(Project.getActiveProject(), PROJECT_OPENED);
            Autosave.runAutoSaveTimer();
        }
        return res;
    }

    /**
     * Only the newest entry is renamed. If the last pair carries oldName, it is removed and
     * re-added through addToLastEditedProjects with the same path, which also refreshes the menu;
     * older entries with that name stay as they are.
     */
    public static void updateLastEditedProject(String oldName, String newName) {
        if (projects.size() > 0) {
            String[] project = projects.elementAt(projects.size() - 1);
            if (project[0].equals(oldName)) {
                projects.removeElementAt(projects.size() - 1);
                addToLastEditedProjects(newName, project[1]);
            }
        }
    }

    /**
     * Reads the required project_info.xml and the optional project_ipp.properties into the active
     * project. Any failure is only logged, so opening goes on without the missing data.
     */
    private static void loadProjectInformation(ZipFile file) {
        try {
            ZipEntry entry = file.getEntry("project_info.xml"); //$NON-NLS-1$
            XMLProjectUtil.parseProjectInfo(new BufferedInputStream(file.getInputStream(entry)));
            entry = file.getEntry("project_ipp.properties"); //$NON-NLS-1$
            if (entry != null) {
                BufferedInputStream is = new BufferedInputStream(file.getInputStream(entry));
                Properties p = new Properties();
                p.load(is);
                Object next;
                for (Object key : p.keySet()) {
                    next = key;
                    // The language key becomes the project's default language instead of a plain
                    // property, and the dirty flag is cleared right after it is set.
                    if ("engineer.selected.language".equals(next)) {
                        Project.getActiveProject().setDefaultCPLanguage((String) p.get(next));
                        Project.getActiveProject().setDirty(false);
                    } else {
                        // Every other key is copied as an IPP property; its value is a String
                        // because it comes from a properties file.
                        Project.getActiveProject().setIppProperty((String) next, p.get(next));
                    }
                }
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading project details failed!", ex);
        }
    }

    /**
     * Walks every queued level and panel in panelLevels, loads each panel archive and adds the
     * result to proj under its level. Panels that fail to load come back as null and are skipped.
     * The queue is emptied at the end.
     */
    private static void loadProjectPanels(ZipFile in, Project proj, int startProgressTime, int intervalTime) {

        // Create two instances of the base panel types.
        // One for panels of type Panel9 and the other
        // for panels of type Panel12. Even if a project
        // includes both panel types of panels we still
        // only need two instances as subsequent panels
        // of that type use the same.
        // We take the base panel type for the two instances
        // from the objects registry.
        IPanel basePanel9 = (IPanel) ObjectsRegistry.getObject("com.zennotec.ipp.objects.panels.Panel9"); //$NON-NLS-1$
        IPanel basePanel12 = (IPanel) ObjectsRegistry.getObject("com.zennotec.ipp.objects.panels.Panel12"); //$NON-NLS-1$

        if (panelLevels != null) {
            String next;
            Vector<String[]> panels;
            String zipName;
            String type;
            IPanel p;
            int size;
            IPanel.Types ptype;
            // The panel total is counted first so progress can be spread evenly. With
            // startProgressTime 200, intervalTime 150 and three panels, progress goes 250, 300 and
            // 350. If no panels are queued, the division is never reached.
            int panelCount = 0;
            for (String key : panelLevels.keySet()) {
                panelCount += panelLevels.get(key).size();
            }
            int tmpCount = 0;
            Enumeration<String> keys = panelLevels.keys();
            loadPanelTypeProperties();
            while (keys.hasMoreElements()) {
                next = keys.nextElement();
                panels = panelLevels.get(next);
                for (int i = 0; i < panels.size(); i++) {
                    String[] panelInfo = panels.elementAt(i);
                    zipName = panelInfo[0]; // zip name of the panel
                    type = panelInfo[1]; // type of the panel

                    p = null;

                    // Get the panel type for the current IPanel instance.
                    size = Integer.parseInt(type);
                    ptype = IPanel.Types.getPanelType(size);

                    // Load the panel from the matching base panel
                    if (ptype == IPanel.Types.P9) {
                        p = loadPanel(basePanel9, in, zipName);
                    } else {
                        p = loadPanel(basePanel12, in, zipName);
                    }
                    tmpCount++;
                    ProgressDialog.setProgress(ProgressDialog.OPEN, startProgressTime + (tmpCount * intervalTime)
                            / panelCount);

                    if (p != null) {
                        proj.addPanel(p, next);
                    }
                }
            }
        }
        panelLevels.clear();
    }

    /**
     * name is the queued zip name "<panel name>_<suffix>", so it must contain '_'. The archive is
     * looked up as name + ".zip" and, if that entry is absent, as the suffix alone: "Kitchen_42"
     * tries "Kitchen_42.zip" and then "42.zip", matching savePanels' instance-id names. The
     * resolved name is also used for the .properties and _ipp.zip entries.
     */
    private static IPanel loadPanel(IPanel panel, ZipFile in, String name) {
        String panel_name = name.substring(0, name.lastIndexOf('_'));
        ProgressDialog
                .setTaskName(Messages.getString("progress.subtask.loading.panel") + " \"" + panel_name + "\"");
        if (in.getEntry(name + ".zip") == null) {
            name = name.substring(name.lastIndexOf('_') + 1);
        }

        // The archive is copied to a temp file because panel.load takes a File; a copy error is
        // only logged, and load then works on whatever was written.
        File tempFile = Activator.getTempFile(name + ".zip"); //$NON-NLS-1$
        FileOutputStream out = null;
        InputStream is = null;
        try {
            out = new FileOutputStream(tempFile);
            is = new BufferedInputStream(in.getInputStream(in.getEntry(name + ".zip"))); //$NON-NLS-1$
            byte[] buff = new byte[2048];
            int read = 0;
            while ((read = is.read(buff)) != -1) {
                out.write(buff, 0, read);
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading panel failed", ex); //$NON-NLS-1$
        } finally {
            MetaDataManager.tryClosing(is);
            MetaDataManager.tryClosing(out);
        }

        // The panel's .properties entry is extracted to a temp file with the same base name as the
        // panel archive before load runs.
        try {
            File propsFile = Activator.getTempFile(name + ".properties"); //$NON-NLS-1$
            extractPropertiesFile(propsFile, in, name + ".properties"); //$NON-NLS-1$
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading properties file failed: " + name, ex);
        }

        IPanel res = null;
        ZipFile zFile = null;
        File ippFile = null;
        try {
            // load builds the panel from the base instance. The rename happens with history paused
            // so it is not recorded as an undoable edit, and the finally block restarts recording
            // even if setName throws.
            res = panel.load(tempFile);
            DoManager.getInstance().stopAddToHistoryState();
            try {
                res.setName(panel_name);
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }

            tempFile.delete();
            zFile = null;
            ippFile = null;
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading panel failed", ex); //$NON-NLS-1$
            tempFile.delete();
            return null;
        }

        // Per-object IPP properties come from "<name>_ipp.zip", which is copied to a temp file and
        // read as a nested zip. A failure here still returns the loaded panel without those
        // properties, and the temp file is deleted either way.
        try {
            ippFile = Activator.getTempFile(name + ".properties");
            extractPropertiesFile(ippFile, in, name + "_ipp.zip");
            zFile = new ZipFile(ippFile);

            loadPanel(res, zFile);

            zFile.close();
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading ipp properties failed: " + name, ex);
            return res;
        } finally {
            if (ippFile != null) {
                ippFile.delete();
            }
        }
        return res;
    }

    /**
     * Visits objects in the same order savePanel writes them: the panel, its welcome screen, its
     * applications and then its wrapper containers, each handled recursively by loadIObjectIPP.
     */
    private static void loadPanel(IPanel panel, ZipFile ippFile) throws IOException {
        loadIObjectIPP(panel, panel, ippFile);
        loadIObjectIPP(panel, panel.getWelcomeScreen(), ippFile);
        List<IApplication> apps = panel.getApplications();
        for (IApplication app : apps) {
            loadIObjectIPP(panel, app, ippFile);
        }

        Iterator wrapperIterator = panel.getWrappers().values().iterator();
        while (wrapperIterator.hasNext()) {
            IObject obj = (IContainer) wrapperIterator.next();
            loadIObjectIPP(panel, obj, ippFile);
        }
    }

    /**
     * Entries are named "<config node name>.<instance id within panel>.properties", as
     * saveIObjectIPP writes them. Wrappers are resolved to their real object first so both sides
     * build the same name. Missing or zero-size entries are skipped, but the object's children are
     * still visited.
     */
    private static void loadIObjectIPP(IPanel panel, IObject object, ZipFile ippFile) throws IOException {
        if (object instanceof IWrapper) {
            object = ((IWrapper) object).getRealObject();
        }
        String name = object.getNode().getName() + "." + object.getInstanceID(panel);

        ZipEntry entry = ippFile.getEntry(name + ".properties");
        if (!(entry == null || entry.getSize() == 0)) {
            ObjectInputStream ois = openIppPropertiesStream(new BufferedInputStream(ippFile.getInputStream(entry)));
            try {
                // The stored Properties are merged into the object's own, so keys absent from the
                // file keep their current values.
                Properties props = (Properties) ois.readObject();
                object.setIppProperty("%%%%%%%", null);
                object.getIppProperties().putAll(props);
            } catch (ClassNotFoundException e) {
                Activator.log(IStatus.ERROR, "load object: failed to find object class", e);
            }
        }
        Vector<IObject> children = object.getChildren();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            loadIObjectIPP(panel, children.get(i), ippFile);
        }
    }

    /**
     * Returns an ObjectInputStream that resolves only the class names in IPP_PROPERTY_CLASSES. Any
     * other class, and any proxy class, makes readObject throw InvalidClassException, an
     * IOException that the callers log.
     */
    private static ObjectInputStream openIppPropertiesStream(InputStream in) throws IOException {
        return new ObjectInputStream(in) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!IPP_PROPERTY_CLASSES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in IPP properties");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                throw new InvalidClassException("Unexpected proxy class in IPP properties");
            }
        };
    }

    /**
     * Copies one entry of in to tempFile. The temp file is created or truncated even when the
     * entry is missing; it then stays empty and the absence is only logged. Read errors are
     * logged, never thrown.
     */
    private static void extractPropertiesFile(File tempFile, ZipFile in, String name) {
        FileOutputStream out = null;
        BufferedInputStream is = null;
        try {
            out = new FileOutputStream(tempFile);
            ZipEntry zEntry = in.getEntry(name);
            if (zEntry != null) {
                is = new BufferedInputStream(in.getInputStream(zEntry));
                byte[] buff = new byte[2048];
                int read = 0;
                while ((read = is.read(buff)) != -1) {
                    out.write(buff, 0, read);
                }
                out.flush();
            } else {
                Activator.log(IStatus.ERROR, "Entry is missing: " + name, null);
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Properties cannot be loaded: " //$NON-NLS-1$
                    + name, ex);
        } finally {
            MetaDataManager.tryClosing(is);
            MetaDataManager.tryClosing(out);
        }
    }

    /**
     * PANEL_TYPE_KEY names the property whose value selects a panel-type properties set, and
     * DEFAULT_PANELTYPE_VALUE picks the fallback set. The listed full keys are never written by
     * updatePanelProperties.
     */
    private static final String PANEL_TYPE_KEY = "CP-EIB.ORDER_INFO";
    private static final String DEFAULT_PANELTYPE_VALUE = "8136";
    private static final List<String> READ_ONLY_PANEL_PROPS = Arrays.asList("CP-UPNP.FRIENDLY_NAME",
            "CP-EIB.REFERENCE", "CP-EIB.FRIENDLY_NAME");

    /**
     * Reads /panel_types/panel_types.ini from the classpath and loads every listed line that ends
     * in ".properties" as a Properties resource under /panel_types/. If the ini cannot be read (a
     * null stream makes the Scanner throw), an empty list is returned. A listed file that fails to
     * load is left out without a log entry.
     */
    private static List<Properties> loadPanelTypeProperties() {
        InputStream fromIni = null;
        List<String> names = null;
        try {
            fromIni = ProjectManager.class.getResourceAsStream("/panel_types/panel_types.ini");
            names = new ArrayList<String>();
            Scanner s = new Scanner(fromIni);
            String line = null;
            while (s.hasNextLine()) {
                line = s.nextLine();
                // Lines are tested before trimming, so a line with spaces after ".properties" is
                // not listed.
                if (line.endsWith(".properties")) {
                    names.add(line.trim());
                }
            }
        } catch (Exception e) {
            return Collections.emptyList();
        } finally {
            MetaDataManager.tryClosing(fromIni);
        }
        List<Properties> res = new ArrayList<Properties>(names.size());
        Properties p;
        for (String name : names) {
            try {
                fromIni = ProjectManager.class.getResourceAsStream("/panel_types/" + name);
                p = new Properties();
                p.load(fromIni);
                res.add(p);
            } catch (Exception e) {
            } finally {
                MetaDataManager.tryClosing(fromIni);
            }
        }
        return res;
    }

    @SuppressWarnings("all")
    private static void updatePanelProperties(IPanel p, List<Properties> typeProps) {
        String eibNodeName = PanelConfiguration.EIB.getName();
        ConfigNode eibBase = p.getNode(eibNodeName);
        Properties match = null;
        Properties defaultProps = null;
        // Node properties are stored without the node-name prefix, so the key is cut after the
        // node name and one separator; with a node named "CP-EIB", "CP-EIB.ORDER_INFO" becomes
        // "ORDER_INFO".
        String typeKeyInEibNode = PANEL_TYPE_KEY.substring(eibNodeName.length() + 1);
        String typeValInEibNode = (String) eibBase.getProperty(typeKeyInEibNode);
        String value;
        for (Properties props : typeProps) {
            value = props.getProperty(PANEL_TYPE_KEY);
            if (value == null) {
                continue;
            }
            // The first exact match ends the search. A default set is remembered only if it is
            // seen before that match, and it is used only when no set matches.
            if (value.equals(typeValInEibNode)) {
                match = props;
                break;
            }
            if (DEFAULT_PANELTYPE_VALUE.equals(value)) {
                defaultProps = props;
            }
        }
        if (match == null) {
            match = defaultProps;
        }
        updatePanelProperties(p.getNode(PanelConfiguration.EIB.getName()), match);
        updatePanelProperties(p.getNode(PanelConfiguration.UPNP.getName()), match);
    }

    /**
     * Copies every key that starts with the node's name onto the node, minus that prefix and one
     * separator; for a node named "CP-UPNP", the key "CP-UPNP.X" sets X. The read-only test uses
     * the full key, which is how READ_ONLY_PANEL_PROPS lists them.
     */
    private static void updatePanelProperties(ConfigNode node, Properties props) {
        String cfgName = node.getName();
        String value;
        for (Object k : props.keySet()) {
            String key = (String) k;
            if (key.startsWith(cfgName)) {
                value = props.getProperty(key);
                key = key.substring(cfgName.length() + 1);
                if (!READ_ONLY_PANEL_PROPS.contains(k)) {
                    node.setProperty(key, value);
                }
            }
        }
    }

    /**
     * Reads the default "eib" entry.
     */
    public static void loadGroupAddressesPart1(ZipFile in, Project proj) {
        loadGroupAddressesPart1(in, proj, "eib");
    }

    /**
     * Builds GroupAddress objects from "<eibName>.xml", or from "<eibName>.bin" through
     * ConfigNode.readExternal when no XML entry exists, and registers each on proj under its
     * address string. eibName must be one of three known entry paths; any other value, including
     * null, falls back to "eib". A missing or unreadable entry is logged and nothing is added.
     */
    public static void loadGroupAddressesPart1(ZipFile in, Project proj, String eibName) {
        BufferedInputStream fromXml = null;
        StringBuilder cfgFile = new StringBuilder();

        if (eibName != null
                && (eibName.equals("eib")
                        || eibName.equals("configuration/always_present/services/CP-EIB/config") || eibName
                            .equals("resources/ipp/eib_ext"))) {
            eibName = eibName;
        } else {
            eibName = "eib";
        }
        cfgFile.append(eibName);
        ZipEntry ze = in.getEntry(cfgFile.toString() + ".xml"); //$NON-NLS-1$
        ConfigNode parsedNode = new ConfigNode();
        if (ze != null) {
            try {
                fromXml = new BufferedInputStream(in.getInputStream(ze));
                parsedNode = XMLUtils.parseXML(fromXml);
            } catch (Exception ex) {
                Activator.log(IStatus.ERROR, "Group Addresses cannot be loaded!", ex);
                return;
            }
        } else {
            // binary format fallback
            ze = in.getEntry(cfgFile.toString() + ".bin");
            try {
                DataInputStream dis = new DataInputStream(fromXml = new BufferedInputStream(in.getInputStream(ze)));
                parsedNode.readExternal(dis);
            } catch (Exception ex) {
                Activator.log(IStatus.ERROR, "Group Addresses cannot be loaded!", ex);
                return;
            }
        }

        try {
            int childrenCount = parsedNode.getChildrenCount();
            ConfigNode child;

            int addressType = proj.getGroupAddressType();
            int savedType = -1;
            for (int i = 0; i < childrenCount; i++) {
                child = parsedNode.getChildAt(i);
                String addressStr = child.getName();
                String name = (String) child.getProperty("$INFO");
                String kind = (String) child.getProperty("$KIND");
                String type = (String) child.getProperty("$TYPE");
                String func = (String) child.getProperty("$FUNCTION");
                // saveGroupAddresses writes "HVAC-Status" for functions that
                // ObjectUtil.getFunctionType does not recognise, and reading maps that value back
                // to "-".
                if ("HVAC-Status".equals(func)) {
                    func = "-";
                }
                Boolean released = (Boolean) child.getProperty("$RELEASED");
                boolean isReleased = false;
                if (released != null) {
                    isReleased = released.booleanValue();
                }

                String mainName = (String) child.getProperty("$MAINNAME");
                String middleName = (String) child.getProperty("$MIDDLENAME");
                int addressInt = -1;
                // The level count is taken from the first address that contains a slash and is
                // reused for all later ones: "1/2/3" has two slashes and gives 3, "1/2" gives 2.
                // Until such an address is found, savedType stays -1, the switch matches no case
                // and the numeric address stays -1.
                if (savedType == -1) {
                    // first we should determine the type on 2 or 3 level
                    int firstIndex = addressStr.indexOf("/"); //$NON-NLS-1$
                    if (firstIndex != -1) {
                        int secondIndex = addressStr.indexOf("/", firstIndex + 1); //$NON-NLS-1$
                        if (secondIndex == -1) {
                            savedType = 2;
                        } else {
                            savedType = 3;
                        }
                    }
                }
                switch (savedType) {
                case 2:
                    addressInt = KnxUtil.toAddress2Digits(addressStr);
                    break;
                case 3:
                    addressInt = KnxUtil.toAddress(addressStr);
                    break;
                }
                GroupAddress ga = new GroupAddress(name, addressInt, type, func, kind);
                ga.setMainName(mainName);
                ga.setMiddleName(middleName);
                ga.setReleased(isReleased);
                // When the file's format differs from the project's, the key string is rebuilt
                // from the numeric address in the project's format. A 3-level file read into a
                // 2-level project therefore stores its keys in 2-level form.
                if (savedType != addressType) {
                    if (addressType == 3) {
                        addressStr = KnxUtil.toString(addressInt);
                    } else {
                        addressStr = KnxUtil.to2DigitsString(addressInt);
                    }
                }
                proj.setGroupAddress(addressStr, ga);
            }

        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading Group addresses failed", ex);
        }
    }

    /**
     * Reads the default "eib" entry.
     */
    public static void loadGroupAddressesPart2(ZipFile in, Project proj) {
        loadGroupAddressesPart2(in, proj, "eib");
    }

    /**
     * Attaches the group addresses created in part 1 to the objects of every loaded panel, so it
     * must run after loadGroupAddressesPart1 and after the panels are added. The address entry is
     * opened only to check that it exists; without an XML or BIN entry nothing is assigned.
     * Entry-name rules are the same as in part 1.
     */
    public static void loadGroupAddressesPart2(ZipFile in, Project proj, String name) {
        try {

            BufferedInputStream fromXml = null;
            StringBuilder cfgFile = new StringBuilder();

            if (name != null
                    && (name.equals("eib") || name.equals("configuration/always_present/services/CP-EIB/config") || name
                            .equals("resources/ipp/eib_ext"))) {
                name = name;
            } else {
                name = "eib";
            }
            cfgFile.append(name);
            ZipEntry ze = in.getEntry(cfgFile.toString() + ".xml"); //$NON-NLS-1$
            if (ze == null) {
                ze = in.getEntry(cfgFile.toString() + ".bin");
            }

            if (ze != null) {
                try {
                    fromXml = new BufferedInputStream(in.getInputStream(ze));
                } catch (Exception ex) {
                    Activator.log(IStatus.ERROR, "Group Addresses cannot be loaded!", ex);
                    return;
                }
            }
            if (fromXml != null) {
                Vector<String> levels = proj.getLevels();
                String level;
                Vector<IPanel> panels;
                IPanel panel;
                IScreen welcomeScreen;
                List<IApplication> applications;
                for (int i = 0; i < levels.size(); i++) {
                    level = levels.elementAt(i);
                    panels = proj.getPanels(level);
                    if (panels != null) {
                        for (int j = 0; j < panels.size(); j++) {
                            panel = panels.elementAt(j);
                            // Each panel's child objects and its welcome screen's children are
                            // handled first. Always-present applications are then handled
                            // explicitly, each together with its own children.
                            assignGAForAllChildrens(panel, proj);

                            welcomeScreen = panel.getWelcomeScreen();
                            assignGAForAllChildrens(welcomeScreen, proj);

                            applications = panel.getApplications();
                            if (applications != null) {
                                for (IApplication application : applications) {
                                    if (application.isAlwaysPresent()) {
                                        assingGAForApplication(application);
                                        assignGAForAllChildrens(application, proj);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Assigning Group addresses failed", ex);
        }
    }

    /**
     * Rebuilds address folders that hold no addresses from "empty_ga.xml", or from "empty_ga.bin"
     * as a fallback; if both are missing, this is logged and nothing is added. A MIDDLE folder
     * also gets a MAIN parent built from $MAINGROUP and $MAINGROUPNAME. A parse failure, such as a
     * missing $TYPE or a non-numeric address, ends the loop and is logged, and folders added
     * before it are kept.
     */
    private static void loadEmptyGAFolders(ZipFile in, Project proj) {
        try {

            BufferedInputStream fromXml = null;
            StringBuilder cfgFile = new StringBuilder();

            cfgFile.append("empty_ga");
            ZipEntry ze = in.getEntry(cfgFile.toString() + ".xml"); //$NON-NLS-1$
            ConfigNode parsedNode = new ConfigNode();
            if (ze != null) {
                try {
                    fromXml = new BufferedInputStream(in.getInputStream(ze));
                    parsedNode = XMLUtils.parseXML(fromXml);
                } catch (Exception ex) {
                    Activator.log(IStatus.ERROR, "Empty Group address folders cannot be loaded!", ex);
                    return;
                }
            } else {
                // binary format fallback
                ze = in.getEntry(cfgFile.toString() + ".bin");
                if (ze == null) {
                    Activator.log(IStatus.ERROR, "Empty Group address folders cannot be loaded!", null);
                    return;
                }
                DataInputStream dis = new DataInputStream(fromXml = new BufferedInputStream(in.getInputStream(ze)));
                parsedNode.readExternal(dis);
            }

            int childrenCount = parsedNode.getChildrenCount();
            ConfigNode child;

            for (int i = 0; i < childrenCount; i++) {
                child = parsedNode.getChildAt(i);
                String addressStr = child.getName();
                String name = (String) child.getProperty("$INFO");
                String kind = (String) child.getProperty("$KIND");
                String type = (String) child.getProperty("$TYPE");
                int typeInt = GroupAddressFolder.MAIN;

                GroupAddressFolder gaMainFol = null;
                // "MIDDLE" is the only type string checked; any other non-null value yields a MAIN
                // folder.
                if (type.equals("MIDDLE")) {
                    typeInt = GroupAddressFolder.MIDDLE;
                    String mainName = (String) child.getProperty("$MAINGROUPNAME");
                    String mainAddressStr = (String) child.getProperty("$MAINGROUP");
                    int mainAddressInt = new Integer(mainAddressStr).intValue();
                    gaMainFol = new GroupAddressFolder(mainName, mainAddressInt, GroupAddressFolder.MAIN, kind);
                }

                int addressInt = -1;
                addressInt = new Integer(addressStr).intValue();

                GroupAddressFolder gaFol = new GroupAddressFolder(name, addressInt, typeInt, kind);
                if (gaMainFol != null) {
                    gaFol.setMainGroup(gaMainFol);
                }

                proj.addGAFolder(gaFol);
            }

        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading empty GA folders failed.", ex);
        }
    }

    /**
     * Goes depth-first over all descendants of object, but not object itself. Applications get
     * their data-point addresses through assingGAForApplication; other objects get them through
     * the data-point descriptors in their property descriptor group.
     */
    private static void assignGAForAllChildrens(IObject object, Project prj) {
        Vector<IObject> children = object.getChildren();
        if (children != null) {
            for (IObject child : children) {
                if (child instanceof IApplication) {
                    assingGAForApplication((IApplication) child);
                } else {
                    PropertyDescriptorGroup childPropDescrs = child.getPropertyDescriptors();
                    if (childPropDescrs != null) {
                        assignAddressTo(childPropDescrs.getDps(), child, prj);
                    }
                }
                assignGAForAllChildrens(child, prj);
            }
        }
    }

    /**
     * Assigns the group addresses of the application's data points and adds hidden descriptors for data points
     * that have none.
     * 
     * @param app
     */
    private static void assingGAForApplication(IApplication app) {
        // Addresses live in the application's DATA_POINTS config children: every property whose
        // key starts with "$ADDR", and "$FEEDBACK", holds a GroupAddress that is assigned to the
        // application inside its parent panel. Applications without property descriptors are
        // skipped entirely.
        ConfigNode node = app.getNode();
        ConfigNode dps = node.getChild("DATA_POINTS");
        if (app.getPropertyDescriptors() == null) {
            return;
        }
        List<DataPointDescriptor> new_dps = app.getPropertyDescriptors().getDps();
        if (new_dps == null) {
            new_dps = new LinkedList<DataPointDescriptor>();
        }
        if (dps != null) {
            for (int i = 0; i < dps.getChildrenCount(); i++) {
                ConfigNode next = dps.getChildAt(i);
                Hashtable<String, Object> props = next.getProperties();
                if (props != null) {
                    Enumeration<String> e = props.keys();
                    String nextProp;
                    while (e.hasMoreElements()) {
                        nextProp = e.nextElement();
                        if (nextProp.startsWith("$ADDR")) {
                            GroupAddress ga = (GroupAddress) props.get(nextProp);
                            ga.assignTo(app, ObjectUtil.getParentPanel(app));
                        } else if (nextProp.equals("$FEEDBACK")) {
                            GroupAddress feedback = (GroupAddress) props.get(nextProp);
                            feedback.assignTo(app, ObjectUtil.getParentPanel(app));
                        }
                    }
                }

                // The data-point number is the child's name after its first two characters, so a
                // name with a two-character prefix followed by 12 gives 12; a non-numeric
                // remainder throws and ends part 2 through its catch. A child numbered below 1000
                // that has no descriptor gets a hidden one with visible condition "false". The
                // list is written back at the end.
                int index = new Integer(next.getName().substring(2)).intValue();
                if (index < 1000) {
                    String dpName = app.getNode().getName() + ".DATA_POINTS." + next.getName();
                    if (!hasDescriptor(new_dps, dpName)) {
                        DataPointDescriptor dpd = new DataPointDescriptor();
                        dpd.setId(dpName);
                        dpd.setDataPointNameKey("Data Point " + index);
                        dpd.setDpNumber(index);
                        dpd.setVisibleCondition("false");
                        dpd.setKnxFlagsEx("T_PRI | C_EN | W_EN");
                        dpd.setAutoDataType(true);
                        dpd.setCompositeTypeProperty(true);
                        new_dps.add(dpd);
                    }
                }
            }
        }
        app.getPropertyDescriptors().setDps(new_dps);
    }

    /**
     * Linear search by descriptor id; it returns true on the first equal id.
     */
    private static boolean hasDescriptor(List<DataPointDescriptor> l, String name) {
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).getId().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * For each descriptor, every non-null group address returned for object is assigned to it
     * within its parent panel; a null dps list does nothing.
     */
    private static void assignAddressTo(List<DataPointDescriptor> dps, IObject object, Project prj) {
        if (dps != null) {
            for (DataPointDescriptor next : dps) {
                List<GroupAddress> addresses = next.getAddresses(object);
                for (int k = 0; k < addresses.size(); k++) {
                    GroupAddress boh;
                    GroupAddress string = addresses.get(k);
                    boh = string;
                    if (boh != null) {
                        boh.assignTo(object, ObjectUtil.getParentPanel(object));
                    }
                }
            }
        }
    }

    /**
     * Reads the templates archive "ipp.tmpl", three levels above the plugin state location (the
     * file saveTemplates writes), and registers each template file it lists. Nothing happens if
     * the file is absent or has no manifest. A manifest version other than MAJOR.MINOR, or one
     * that does not parse, also stops loading, but a manifest without the version attribute is
     * accepted. The running version comes from the "IPP.version" system property, or "3.0" if it
     * is unset.
     */
    private static void loadTemplates(Project active, Shell shell) {
        String ippVersion = System.getProperty("IPP.version");
        if (ippVersion == null) {
            ippVersion = "3.0";
        }
        String path = Activator.getDefault().getStateLocation().removeLastSegments(3).toString();
        path = path + "/ipp.tmpl";
        File f = new File(path);
        if (!f.isFile()) {
            return;
        }
        JarFile file = null;
        try {
            file = new JarFile(path);
            Manifest manifest = file.getManifest();
            if (manifest == null) {
                return;
            } else {
                String ver = manifest.getMainAttributes().getValue(PROJECT_VERSION_MF_ENTRY);
                if (ver != null) {
                    String vers[] = ver.split("\\.");
                    try {
                        if (Integer.parseInt(vers[0]) != MAJOR_PROJECT_VERSION
                                || Integer.parseInt(vers[1]) != MINOR_PROJECT_VERSION) {
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }

            Enumeration<? extends ZipEntry> entries = file.entries();
            ZipEntry entry;
            File outputFile;
            FileOutputStream fos;
            boolean hasInvalidTemplates = false;
            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                // Every entry whose name contains "template" is copied to a temp file and read as
                // a list of file paths, one per line. StringTokenizer treats CR and LF each as a
                // delimiter, so the CRLF line ends that saveTemplates writes and any blank lines
                // produce no tokens.
                if (entry.getName().contains("template")) {

                    InputStream is = file.getInputStream(entry);
                    outputFile = Activator.getTempFile(new File(entry.getName()).getName());
                    fos = new FileOutputStream(outputFile);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte buff[] = new byte[1024];
                    int read = -1;
                    while ((read = is.read(buff)) != -1) {
                        fos.write(buff, 0, read);
                        bos.write(buff, 0, read);
                    }
                    fos.flush();
                    fos.close();
                    // new String without a charset uses the platform default, the same charset
                    // getBytes uses in saveTemplates.
                    String template = new String(bos.toByteArray());
                    StringTokenizer tokenizer = new StringTokenizer(template, "\r\n");
                    while (tokenizer.hasMoreTokens()) {
                        String nextToken = tokenizer.nextToken();
                        if (!nextToken.equals("")) {
                            File templFile = new File(nextToken);
                            // A path is registered only if the file exists and the core accepts it
                            // for the running version. The others are skipped and reported with a
                            // single error dialog after all entries have been read.
                            if ((templFile.exists()) && ippcore.isValidIPPTemplate(templFile, ippVersion)) {
                                TemplateFilesHolder.getInstance().addTemplateFile(templFile);
                                templatesFiles.add(templFile);
                            } else if (!hasInvalidTemplates) {
                                hasInvalidTemplates = true;
                            }
                        }
                    }
                }
            }
            if (hasInvalidTemplates) {
                MessageDialog.openErrorDialog(shell, Messages.getString("title.plugins.import"), Messages
                        .getString("LoadTemplates.checkVersion.failed"));
            }
        } catch (Exception ioe) {
            Activator.log(IStatus.ERROR, "Error loading templates from " + path, ioe);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (Exception e){};
            }
        }
    }

    /**
     * For each editor, "pb_<editor>.zip" is extracted to a temp file and unpacked into a directory
     * beside it, so ".../pb_page.editor.zip" unpacks into ".../pb_page.editor_tmp". The objects
     * listed in pasteboard.properties are rebuilt and handed to EditorChanger. A missing entry
     * leaves that editor's pasteboard untouched; after a failure the editor still receives the
     * objects loaded so far.
     */
    private static void loadPasteBoard(ZipFile file, Project proj) {
        String[] editors = { "navigation.editor", "page.editor" };

        for (int i = 0; i < editors.length; i++) {
            Vector<IObject> pasteboard = new Vector<IObject>();

            ZipEntry entry = file.getEntry("pb_" + editors[i] + ".zip");
            if (entry == null) {
                continue;
            }

            FileInputStream fis = null;
            try {
                File tempPasteBoardFile = Activator.getTempFile(entry.getName());
                extractPasteBoardZip(entry, file, tempPasteBoardFile);

                File tempPasteBoardDir = new File(tempPasteBoardFile.getPath().substring(0,
                        tempPasteBoardFile.getPath().length() - 4)
                        + "_tmp");
                extractPasteBoardFiles(tempPasteBoardFile, tempPasteBoardDir);

                // Load pasteboard properties
                Properties props = new Properties();
                fis = new FileInputStream(new File(tempPasteBoardDir, PASTEBOARD_PROPERTIES_FILE_NAME));
                props.load(fis);

                // Load pasteboard objects
                String objects = props.getProperty(OBJECTS_KEY);
                // The value is a comma-separated list of "cfgName;id" items written by
                // savePasteBoard, for example "ROOM;17,CP-CS;4". A missing value makes the
                // tokenizer throw, and that is caught below.
                StringTokenizer objectsTokenizer = new StringTokenizer(objects, ",");
                String objectInfo;
                while (objectsTokenizer.hasMoreTokens()) {
                    objectInfo = objectsTokenizer.nextToken();
                    String cfgName = objectInfo.substring(0, objectInfo.indexOf(";"));
                    int id = Integer.valueOf(objectInfo.substring(objectInfo.indexOf(";") + 1)).intValue();

                    IObject pbObject = loadPasteBoardObject(cfgName, id, tempPasteBoardDir, props);
                    if (pbObject != null) {
                        pasteboard.add(pbObject);
                    }
                }

                // Clear temp directories
                tempPasteBoardFile.delete();
                ConverterUtil.deleteDirectory(tempPasteBoardDir);
            } catch (Exception e) {
                Activator.log(IStatus.ERROR, "Cannot load pasteboard!", e); //$NON-NLS-1$
            } finally {
                MetaDataManager.tryClosing(fis);
            }

            EditorChanger.setPasteBoardData(editors[i], pasteboard);
        }
    }

    /**
     * Copies the entry to file; IO errors are logged, and the file may then be left partly
     * written.
     */
    private static void extractPasteBoardZip(ZipEntry entry, ZipFile zip, File file) {
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = zip.getInputStream(entry);
            out = new FileOutputStream(file);
            ConverterUtil.copy(in, out);
        } catch (IOException ioe) {
            Activator.log(IStatus.ERROR, "Cannot extract pasteboard!", //$NON-NLS-1$
                    ioe);
            return;
        } finally {
            MetaDataManager.tryClosing(in);
            MetaDataManager.tryClosing(out);
        }
    }

    @SuppressWarnings("unchecked")
    private static void extractPasteBoardFiles(File pasteBoardZip, File pasteBoardDir) {
        try {
            ZipFile pb = new ZipFile(pasteBoardZip);
            Enumeration<? extends ZipEntry> entries = pb.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = pb.getInputStream(entry);
                    File target = new File(pasteBoardDir, entry.getName());
                    // entries that would end up outside the pasteboard directory are skipped
                    if (!target.getCanonicalPath().startsWith(pasteBoardDir.getCanonicalPath() + File.separator))
                        continue;
                    File dir = target.getParentFile();
                    dir.mkdirs();
                    out = new FileOutputStream(target);
                    ConverterUtil.copy(in, out);
                } finally {
                    MetaDataManager.tryClosing(in);
                    MetaDataManager.tryClosing(out);
                }
            }
        } catch (ZipException ze) {
            Activator.log(IStatus.ERROR, "Cannot extract pasteboard!", //$NON-NLS-1$
                    ze);
        } catch (IOException ioe) {
            Activator.log(IStatus.ERROR, "Cannot extract pasteboard!", //$NON-NLS-1$
                    ioe);
        }
    }

    /**
     * Rebuilds one pasteboard object from "<cfgName>/<id>.xml" by asking a registered prototype to
     * loadFromClipboard. "CP-CS" picks a screen by its stored P_TYPE, "CP-CONT" uses the basic
     * container, and any other name is matched against operation node names first and then against
     * applications. The object's IPP properties and used resources are restored afterwards.
     */
    private static IObject loadPasteBoardObject(String cfgName, int id, File pasteBoardDir, Properties props)
            throws NotSupportedFeatureException {
        IObject pbObject = null;

        // Load object
        File objectFile = new File(pasteBoardDir, cfgName + "/" + id + ".xml");
        if ("CP-CS".equals(cfgName)) {
            int ptype = 0;
            try {
                ConfigNode n = ConfigNode.fromXML(new FileInputStream(objectFile));
                ptype = ((Integer) n.getProperty(IScreen.Keys.P_TYPE.toString())).intValue();
            } catch (Exception ex) {
                Activator.log(IStatus.ERROR, "Cannot load pasteboard object correctly!", ex); //$NON-NLS-1$
                return null;
            }
            IObject[] screens = ObjectsRegistry.getObject(IObject.Type.SCREEN, null);
            for (IObject screen : screens) {
                // The screen prototype is chosen by class name, which must be ScreenProxy followed
                // by the P_TYPE number read from the XML; type 3 selects ScreenProxy3.
                if (screen.getClass().getName().equals("com.zennotec.ipp.objects.screens.ScreenProxy" + (ptype))) //$NON-NLS-1$
                {
                    pbObject = screen.loadFromClipboard(objectFile);
                    break;
                }
            }

        } else if ("CP-CONT".equals(cfgName)) {
            IObject[] containers = ObjectsRegistry.getObject(IObject.Type.CONTAINER, null);
            for (IObject container : containers) {
                if (container.getClass().getName().equals("com.zennotec.ipp.objects.containers.BasicContainer")) //$NON-NLS-1$
                {
                    pbObject = container.loadFromClipboard(objectFile);
                    break;
                }
            }
            // A container stored as a fixed container gets its group back, and its children are
            // rebuilt in the order of the registered fixed container. Each registered child is
            // matched by config node name among the loaded children, or created fresh if absent.
            // An unknown fixed-container name makes the whole result null.
            String fixed = (String) pbObject.getProperty("FIXED_CONTAINER");
            if (fixed != null) {
                ((IContainer) pbObject).setGroup(fixed);
                // load the children
                IContainer fixedCont = ObjectsRegistry.getFixedContainers().get(fixed);
                if (fixedCont == null) {
                    Activator.log(IStatus.ERROR, "Read fixed container not on panel list: " + fixed, null);
                    return null;
                }
                for (IObject element : fixedCont.getChildren()) {
                    IObject found = null;
                    for (IObject loaded : pbObject.getChildren()) {
                        if (element.getNode().getName().equals(loaded.getNode().getName())) {
                            found = loaded;
                            break;
                        }
                    }
                    try {
                        if (found == null) {
                            found = element.create(null);
                        }
                        ((IContainer) pbObject).addFixedChild(found);
                    } catch (IPPObjectOperationException e) {
                        Activator.log(IStatus.ERROR, "Cannot load pasteboard object correctly!", e); //$NON-NLS-1$
                    }
                }
            }
        } else {
            IObject[] operations = ObjectsRegistry.getObject(IObject.Type.OPERATION, null);
            boolean isOperation = false;
            for (IObject operation : operations) {
                if (operation.getNode().getName().equals(cfgName)) {
                    pbObject = operation.loadFromClipboard(objectFile);
                    isOperation = true;
                    break;
                }
            }
            if (!isOperation) {
                IObject[] applications = ObjectsRegistry.getObject(IObject.Type.APPLICATION, null);
                for (IObject application : applications) {
                    if (application.getNode().getName().equals(cfgName)) {
                        pbObject = application.loadFromClipboard(objectFile);
                        break;
                    }
                }
            }
        }

        // Load IPP properties
        File pbFile = new File(pasteBoardDir, cfgName + "/" + pbObject.getIppInstanceId() + ".properties");
        if (pbFile != null && pbFile.exists()) {

            try {
                FileInputStream fis = new FileInputStream(pbFile);
                Properties pbprops = new Properties();
                try {
                    ObjectInputStream ois = openIppPropertiesStream(new BufferedInputStream(fis));
                    pbprops = (Properties) ois.readObject();
                    pbObject.setIppProperty("%%%%%%%", null);
                    pbObject.getIppProperties().putAll(pbprops);
                } catch (IOException ex) {
                    Activator.log(IStatus.ERROR, "Loading properties file failed: "
                            + cfgName, ex);
                } catch (ClassNotFoundException ex1) {
                    Activator.log(IStatus.ERROR, "Properties cannot be loaded: " //$NON-NLS-1$
                            + cfgName, ex1);
                }

            } catch (FileNotFoundException fex) {
                Activator.log(IStatus.ERROR, "Loading properties file failed: "
                        + cfgName, fex);
            }
        }
        registerUsedResources(pbObject, props);
        return pbObject;
    }

    /**
     * Takes and removes the object's resource record from props, keyed by its IPP instance id, so
     * each record is used only once. The record is a list of "dir:resource:property:type" items,
     * each ended by ";", with fields picked by PBResourceLine ordinal; "d:r:p:T;" registers
     * ResourceEntry(p, r, T, d). The type must name a CPResourceManager.ResourceType constant, or
     * valueOf throws.
     */
    private static void registerUsedResources(IObject obj, Properties props) {
        String resData = (String) props.remove(Integer.toString(obj.getIppInstanceId()));
        if (resData == null || resData.length() == 0) {
            return;
        }
        String[] resources = resData.split(";");
        List<ResourceEntry> toRegister = new ArrayList<ResourceEntry>();
        for (String singleResData : resources) {
            if (singleResData.length() == 0)    {
                continue;
            }
            String[] splitResource = singleResData.split(":");
            ResourceEntry entry = new ResourceEntry(splitResource[PBResourceLine.PROP_NAME.ordinal()], splitResource[PBResourceLine.RESOURCE_NAME.ordinal()], CPResourceManager.ResourceType.valueOf(splitResource[PBResourceLine.RESOURCE_TYPE.ordinal()]), splitResource[PBResourceLine.PANEL_DIR.ordinal()]);
            toRegister.add(entry);
        }
        CPResourceManager.setUsedResources(obj, toRegister);
    }

    /**
     * Listeners are told first, while the project is still active. Then the project is removed,
     * menus are disabled, focus and undo history are cleared, and object event dispatchers and
     * template files are dropped. The method always returns false.
     */
    public static boolean closeProject() {
        Project active = Project.getActiveProject();
        fireProjectEvent(active, PROJECT_CLOSED);
        Project.removeActiveProject();
        changeProjectMenuStatus(false);
        ActionRegistry.setFocusedComponent(null);
        ActionRegistry.updateEditActions();

        DoManager.getInstance().clearHistory();
        IObjectEventDispatcher.clearAll();
        TemplateFilesHolder.getInstance().removeTemplateFiles();
        return false;
    }

    /**
     * Writes the active project to os as a versioned zip. runWithProgressBar marks a user save: it
     * cancels the autosave timer, shows progress on a 300-unit scale and restarts the timer at the
     * end. Without it, the call acts as an autosave and checks ProjectAction.isInUserSave between
     * stages. cleanDirtyState marks the history clean and refreshes the menus after a complete
     * write. With no active project, nothing is written.
     */
    public static void saveProject(OutputStream os, boolean cleanDirtyState, boolean runWithProgressBar) throws IOException {
        try {
            if (runWithProgressBar) {
                Autosave.cancelAutoSaveTimer();
                final String taskName = Messages.getString("progress.save.project.msg");
                new ProgressDialog(ProgressDialog.SAVE,taskName);
                ProgressDialog.setMax(300);
            }
            Project proj = Project.getActiveProject();
            long beforeSave = System.currentTimeMillis();
            if (proj != null) {
                IPP2ZipOutputStream out = null;
                try {
                    // Entries follow a set order: project tree, project info and properties, panel
                    // archives, pasteboards, bridges, resources, then the group-address files; the
                    // template list goes to a separate file. Only a failure while writing the
                    // project tree aborts with an IOException; later stages log their own errors
                    // and carry on.
                    out = new IPP2ZipOutputStream(os, true, MAJOR_PROJECT_VERSION + "." + MINOR_PROJECT_VERSION);
                    checkProjectName(proj);
                    saveProjectTree(out, proj);
                } catch (Exception ex) {
                    Activator.log(IStatus.ERROR, "Save project failed!", ex);
                    MetaDataManager.tryClosing(out);
                    // The caller is told, and a user save's autosave timer starts again.
                    if (runWithProgressBar) {
                        Autosave.runAutoSaveTimer();
                    }
                    throw new IOException("Save project failed!", ex);
                }

                // Progress reporting and the user-save check share this branch: a user save
                // reports progress, while an autosave tests for a user save instead.
                if (runWithProgressBar) {
                    ProgressDialog.setTaskName(Messages.getString("progress.subtask.saving.info"));
                } else if (ProjectAction.isInUserSave()) {
                    return;
                }

                saveProjectInfo(out, proj);

                // An autosave run stops as soon as a user save has started
                if (!runWithProgressBar && ProjectAction.isInUserSave()) {
                    return;
                }

                savePanels(out, proj, !runWithProgressBar);

                if (runWithProgressBar) {
                    ProgressDialog.setProgress(ProgressDialog.SAVE,100);
                } else if (ProjectAction.isInUserSave()) {
                    return;
                }

                savePasteBoard(out, proj);

                if (!runWithProgressBar && ProjectAction.isInUserSave()) {
                    return;
                }

                saveTemplates();

                if (!runWithProgressBar && ProjectAction.isInUserSave()) {
                    return;
                }

                saveProjectBridges(out, proj);

                if (!runWithProgressBar && ProjectAction.isInUserSave()) {
                    return;
                }

                CPResourceManager.saveProject(out);

                if (runWithProgressBar) {
                    ProgressDialog.setProgress(ProgressDialog.SAVE,200);
                    ProgressDialog.setTaskName(Messages.getString("progress.subtask.saving.ga"));
                } else if (ProjectAction.isInUserSave()) {
                    return;
                }


                saveGroupAddresses(out, proj);

                // Closing the output completes the zip, and only after that is the dirty state
                // cleared, so an autosave that returned early never marks the project clean.
                out.close();
                if (cleanDirtyState) {
                    DoManager.getInstance().markClean();
                    changeProjectMenuStatus(true);
                }
            }
            Activator.log(IStatus.INFO, "Save project took: " //$NON-NLS-1$
                    + (System.currentTimeMillis() - beforeSave), null);
        } finally {
            if (runWithProgressBar) {
                ProgressDialog.done();
            }
        }

        if (runWithProgressBar) {
            Autosave.runAutoSaveTimer();
        }
    }

    /**
     * Holds the pasteboard fetched on the display thread so the saving thread can read it.
     * savePasteBoard is synchronized on the class, as are savePanels and saveTemplates, so these
     * never run at the same time.
     */
    static Vector<IObject> pasteboard = null;

    /**
     * For each editor with a non-empty pasteboard, builds a nested zip in a temp file and stores
     * it as entry "pb_<editor>.zip". The nested zip holds each object's clipboard data and its
     * stripped IPP properties at "<cfgName>/<ippInstanceId>.properties". A final
     * pasteboard.properties lists the objects and their used resources, which is the layout
     * loadPasteBoard reads.
     */
    private static synchronized void savePasteBoard(IPP2ZipOutputStream out, Project proj) {
        final String[] editors = { "navigation.editor", "page.editor" };

        for (int i = 0; i < editors.length; i++) {
            final int y = i;
            // EditorChanger is read on the display thread: directly when already on it, otherwise
            // through a blocking syncExec.
            if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
                pasteboard = EditorChanger.getPasteBoardData(editors[y]);
            } else {
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        pasteboard = EditorChanger.getPasteBoardData(editors[y]);
                    }
                });
            }
            if (pasteboard == null || pasteboard.size() == 0) {
                continue;
            }

            File file = Activator.getTempFile("temp.zip");
            try {
                Properties pasteboardProps = new Properties();
                String objects = "";

                out.putNextEntry(new ZipEntry("pb_" + editors[i] + ".zip"));
                ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file));

                try {
                    for (IObject obj : pasteboard) {
                        obj.saveInClipboard(zos);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        ObjectOutputStream oos = new ObjectOutputStream(bos);
                        String name = obj.getNode().getName() + '/' + obj.getIppInstanceId();
                        try {
                            Properties p = obj.getIppProperties();
                            if (p != null && p.size() > 0) {
                                ZipEntry propsEntry = new ZipEntry(name + ".properties");
                                zos.putNextEntry(propsEntry);
                                oos.writeObject(strip(obj.getIppProperties()));
                                oos.close();
                                zos.write(bos.toByteArray());
                            }
                        } catch (Exception ex) {
                            Activator.log(IStatus.ERROR, "Save IPP property failed - " + name, ex);
                            MetaDataManager.tryClosing(oos);
                        }

                        CPResourceManager.storeInDb(obj);

                        // Applications and ROOM objects are listed by IPP instance id, other
                        // objects by getInstanceID(null); loadPasteBoardObject uses this id to
                        // find the object's XML.
                        if ((obj instanceof IApplication) || (obj.getNode().getName().equals("ROOM"))) {
                            objects += obj.getNode().getName() + ";" + obj.getIppInstanceId() + ",";
                        } else {
                            objects += obj.getNode().getName() + ";" + obj.getInstanceID(null) + ",";
                        }
                        addResourceEntries(pasteboardProps, obj);
                    }

                    // Drops the trailing comma, so "ROOM;17,CP-CS;4," becomes "ROOM;17,CP-CS;4";
                    // an empty list is stored as an empty value.
                    if (objects.length() > 0) {
                        objects = objects.substring(0, objects.length() - 1);
                    }
                    pasteboardProps.put(OBJECTS_KEY, objects);
                } catch (Exception ex) {
                    // If an object fails, the objects saved before it are still listed and
                    // pasteboard.properties is still written.
                    Activator.log(IStatus.ERROR, "Cannot save pasteboard!", ex); //$NON-NLS-1$
                }

                zos.putNextEntry(new ZipEntry(PASTEBOARD_PROPERTIES_FILE_NAME));
                pasteboardProps.store(zos, null);
                zos.closeEntry();
                zos.close();

                addToZip(file, out);

                file.delete();
            } catch (IOException e) {
                Activator.log(IStatus.ERROR, "Error saving pasteboard for project: "
                        + proj.getName(), e); //$NON-NLS-1$
            }
        }
    }

    /**
     * Stores the object's used resources under its IPP instance id as
     * "dir:resource:property:type;" items, the order PBResourceLine reads back. Objects without
     * property descriptors or without used resources add nothing.
     */
    private static void addResourceEntries(Properties props, IObject obj) {
        if (props.containsKey(obj.getIppInstanceId()) || obj.getPropertyDescriptors() == null) {
            return;
        }
        List<ResourceEntry> entries = CPResourceManager.getUsedResources(obj.getIppInstanceId());
        if (entries == null || entries.size() == 0) {
            return;
        }
        StringBuilder toAdd = new StringBuilder();
        for (ResourceEntry entry : entries) {
            toAdd.append(entry.baseDir).append(':').append(entry.resource).append(':').append(entry.property).append(':').append(entry.type.name()).append(';');
        }
        props.put(Integer.toString(obj.getIppInstanceId()), toAdd.toString());
    }

    /**
     * When the recent list holds the project's file path under a different name, that entry is
     * renamed. Only the first matching path is considered, and updateLastEditedProject renames it
     * only if it is the newest entry.
     */
    private static void checkProjectName(Project proj) {
        String next[] = null;
        if (projects != null) {
            for (int i = 0; i < projects.size(); i++) {
                next = projects.elementAt(i);
                if ((proj.getProjectFile()) != null && (proj.getProjectFile()).equals(next[1])) {
                    if (!proj.getName().equals(next[0])) {
                        updateLastEditedProject(next[0], proj.getName());
                    }
                    return;
                }
            }
        }
    }

    /**
     * Exceptions are not caught here, so a failed tree write aborts saveProject.
     */
    private static void saveProjectTree(ZipOutputStream out, Project proj) throws IOException {
        ZipEntry nextEntry = new ZipEntry("project_tree_r2.xml"); //$NON-NLS-1$
        out.putNextEntry(nextEntry);
        XMLProjectUtil.writeProjectTreeXML(out, proj);
        out.closeEntry();
    }

    /**
     * Writes project_info.xml and project_ipp.properties. If the language key is missing, the
     * current locale's string is stored first so that loadProjectInformation can restore it.
     * Errors are logged, not thrown.
     */
    private static void saveProjectInfo(ZipOutputStream out, Project proj) {
        try {
            ZipEntry nextEntry = new ZipEntry("project_info.xml"); //$NON-NLS-1$
            out.putNextEntry(nextEntry);
            XMLProjectUtil.writeProjectInfoXML(out, proj);
            out.closeEntry();
            Properties p = Project.getActiveProject().getIppProperties();
            if (p == null || !p.containsKey("engineer.selected.language")) {
                Project.getActiveProject().setIppProperty("engineer.selected.language",
                        Messages.getLocale().toString());
                p = Project.getActiveProject().getIppProperties();
            }

            if (p != null) {
                nextEntry = new ZipEntry("project_ipp.properties"); //$NON-NLS-1$
                out.putNextEntry(nextEntry);

                // Properties.store throws ClassCastException on non-String values, so such keys
                // are gathered first and then removed from the project's own properties, each with
                // a warning; they are gone from the project after saving. Gathering first avoids
                // changing the key set while iterating over it.
                List<Object> v = new ArrayList<Object>(3);
                for (Object key : p.keySet()) {
                    if (!(p.get(key) instanceof String)) {
                        v.add(key);
                    }
                }

                Object key;
                Object value;
                for (int i = 0; i < v.size(); i++) {
                    key = v.get(i);
                    value = p.remove(key);
                    Activator.log(IStatus.WARNING, "Property " + key + " with value " + value
                            + " is not String so it is not saved in ProjectManager.saveProjectInfo(..)!", null);

                }

                p.store(out, null);
                out.closeEntry();

            }

        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Save project info failed!", ex);
        }
    }

    /**
     * Writes three entries per panel, all named by its instance id: "<id>.zip" from panel.save,
     * "<id>.properties" from the stream panel.save fills, and "<id>_ipp.zip" holding per-object
     * IPP properties. With autosave true, it stops before the next panel once a user save starts.
     * A failure in one panel is logged and the loop moves on to the next.
     */
    private static synchronized void savePanels(ZipOutputStream out, Project proj, boolean autosave) {
        // iterate over the panels and save them one by one
        String next;
        Vector<String> levels = proj.getLevels();
        Vector<IPanel> panels;
        IPanel panel;
        if (levels != null) {
            for (int i = 0; i < levels.size(); i++) {
                next = levels.elementAt(i);
                panels = proj.getPanels(next);
                if (panels != null) {
                    for (int j = 0; j < panels.size(); j++) {
                        panel = panels.elementAt(j);

                        if (autosave && ProjectAction.isInUserSave()) {
                            return;
                        }

                        try {
                            ProgressDialog.setTaskName(Messages.getString("progress.subtask.saving.panel")
                                    + " \"" + panel.getName() + "\"");
                            StringBuffer sb = new StringBuffer();
                            sb.append(panel.getInstanceID(null));
                            ZipEntry nextEntry = new ZipEntry(sb.toString() + ".zip"); //$NON-NLS-1$
                            out.putNextEntry(nextEntry);

                            File file = Activator.getTempFile(".zip"); //$NON-NLS-1$
                            File propFile = Activator.getTempFile("temp.properties");
                            FileOutputStream propOut = new FileOutputStream(propFile);

                            // The panel's value for CHECKSUM_PROP sets the CPZipOutputStream flag
                            // (only 2 sets it). The stream also gets the release label and the
                            // panel size.
                            PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(CHECKSUM_PROP);
                            Number num = (Number) pd.getCurrentValue(panel);
                            CPZipOutputStream temp = new CPZipOutputStream(new FileOutputStream(file),
                                    num.intValue() == 2, IPP_RELEASE_VERSION, panel.getPanelType().getPanelSize()); //$NON-NLS-1$
                            try {
                                panel.save(temp, propOut);
                            } catch (Exception ex) {
                                Activator.log(IStatus.ERROR, "Saving panel failed: " //$NON-NLS-1$
                                        + panel.getName(), ex);
                                CoreUtils.saveCorruptedProjectLog();
                            } finally {
                                MetaDataManager.tryClosing(temp);
                                MetaDataManager.tryClosing(propOut);
                            }
                            // addToZip copies into the entry opened just above, closes that entry
                            // and deletes the temp file.
                            addToZip(file, out);

                            file.delete();

                            ZipEntry propsEntry = new ZipEntry(sb.toString() + ".properties");
                            try {
                                out.putNextEntry(propsEntry);
                                addToZip(propFile, out);
                            } catch (Exception ex) {
                                Activator.log(IStatus.ERROR, "Saving properties file failed for panel: "
                                        + panel.getName(), ex);
                            }
                            propFile.delete();

                            propFile = Activator.getTempFile("temp.properties");
                            propOut = new FileOutputStream(propFile);
                            try {
                                savePanel(panel, propOut);
                                propsEntry = new ZipEntry(sb.toString() + "_ipp" + ".zip"); //$NON-NLS-1$
                                out.putNextEntry(propsEntry);
                                addToZip(propFile, out);
                            } catch (Exception ex) {
                                Activator.log(IStatus.ERROR,
                                        "Saving IPP properties file failed for panel: " + panel.getName(), ex);
                            } finally {
                                MetaDataManager.tryClosing(propOut);
                                propFile.delete();
                            }
                        } catch (Exception ex) {
                            Activator.log(IStatus.ERROR, "Save panel failed - " + panel.getName(), ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes a zip of per-object IPP properties to propOut, visiting objects in the same order as
     * loadPanel(IPanel, ZipFile). The shared subtypes list makes each object name appear at most
     * once per panel, even if an object is reached more than once.
     */
    private static void savePanel(IPanel panel, FileOutputStream propOut) throws IOException {
        Vector<String> subtypes = new Vector<String>();
        ZipOutputStream zos = new ZipOutputStream(propOut);
        saveIObjectIPP(panel, panel, zos, subtypes);
        saveIObjectIPP(panel, panel.getWelcomeScreen(), zos, subtypes);
        List<IApplication> apps = panel.getApplications();
        for (IApplication app : apps) {
            saveIObjectIPP(panel, app, zos, subtypes);
        }

        Iterator wrapperIterator = panel.getWrappers().values().iterator();
        while (wrapperIterator.hasNext()) {
            IObject obj = (IContainer) wrapperIterator.next();
            saveIObjectIPP(panel, obj, zos, subtypes);
        }
        zos.close();
    }

    private static void saveIObjectIPP(IPanel panel, IObject object, ZipOutputStream zos, Vector<String> subtypes)
            throws IOException {
        if (object instanceof IWrapper) {
            object = ((IWrapper) object).getRealObject();
        }
        String name = object.getNode().getName() + "." + object.getInstanceID(panel);

        // Do we have an instance of this type?
        if (subtypes.indexOf(name) >= 0) {
            return;
        }
        subtypes.add(name);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        try {
            Properties p = object.getIppProperties();
            if (p != null && p.size() > 0) {
                ZipEntry propsEntry = new ZipEntry(name + ".properties");
                // Stripping keeps only String, Boolean and Number pairs, which are the classes
                // openIppPropertiesStream lets back in. Objects without properties get no entry,
                // and loadIObjectIPP skips them.
                zos.putNextEntry(propsEntry);
                oos.writeObject(strip(object.getIppProperties()));
                oos.close();
                zos.write(bos.toByteArray());
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Save IPP property failed - " + name, ex);
            MetaDataManager.tryClosing(oos);
        }
        Vector<IObject> children = object.getChildren();
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            saveIObjectIPP(panel, children.get(i), zos, subtypes);
        }
    }

    /**
     * Copies only the pairs whose key and value are each a String, Boolean or Number; {"a"="x",
     * "b"=a list} becomes {"a"="x"}. It returns a new Properties and does not modify original.
     */
    private static Properties strip(Hashtable<?, ?> original) {
        Properties result = new Properties();
        Enumeration<?> en = original.keys();
        Object key;
        Object value;
        while (en.hasMoreElements()) {
            key = en.nextElement();
            value = original.get(key);
            if (((key instanceof String) || (key instanceof Boolean) || (key instanceof Number))
                    && ((value instanceof String) || (value instanceof Boolean) || (value instanceof Number))) {
                result.put(key, value);
            }
        }
        return result;
    }

    /**
     * Copies file into the entry the caller has already opened, closes that entry and deletes
     * file. Errors are logged, not thrown, and the entry may then remain open.
     */
    private static void addToZip(File file, ZipOutputStream out) {
        byte[] data = new byte[2048];
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            int count = 0;
            while ((count = in.read(data, 0, 2048)) != -1) {
                out.write(data, 0, count);
            }
            out.closeEntry();
            in.close();
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Adding file to zip failed!", ex);
            if (in != null) {
                MetaDataManager.tryClosing(in);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    private static void saveGroupAddresses(ZipOutputStream out, Project proj) {
        try {
            Vector<GroupAddressFolder> emptyGAFolders = proj.getEmptyGAFolders();
            ConfigNode emptyGAFol = new ConfigNode();
            emptyGAFol.setName("EmptyGAFol"); //$NON-NLS-1$
            for (GroupAddressFolder fol : emptyGAFolders) {
                ConfigNode folNode = new ConfigNode();
                folNode.setName(fol.getFolderAsString());
                folNode.setProperty("$INFO", fol.getName()); //$NON-NLS-1$
                folNode.setProperty("$KIND", fol.getKind());
                // Folders with a main group also store its address as a decimal string and its
                // name; the loader reads these two values only for MIDDLE folders.
                if (fol.getMainGroup() != null) {
                    folNode.setProperty("$MAINGROUP", "" + fol.getMainGroup().getAddress());
                    folNode.setProperty("$MAINGROUPNAME", fol.getMainGroup().getName());
                }
                folNode.setProperty("$TYPE", (fol.getType() == GroupAddressFolder.MAIN ? "MAIN" : "MIDDLE"));
                emptyGAFol.addChild(folNode);
            }

            ZipEntry emptyZE = new ZipEntry("empty_ga.xml");
            out.putNextEntry(emptyZE);
            BufferedOutputStream bos = new BufferedOutputStream(out);
            new DataOutputStream(bos);
            ConfigNode.toXML(emptyGAFol, out);
            bos.flush();

            // eib.xml
            ConfigNode eibConfig = new ConfigNode();
            eibConfig.setName(PanelConfiguration.EIB.getName());
            HashMap<Integer, GroupAddress> allGroupAddress = proj.getAllGroupAddress();
            Object[] array = allGroupAddress.values().toArray();
            for (int i = 0; i < array.length; i++) {
                GroupAddress ga = (GroupAddress) array[i];
                ConfigNode gaNode = new ConfigNode();
                gaNode.setName(ga.getAddressAsString());
                gaNode.setProperty("$INFO", ga.getName()); //$NON-NLS-1$
                gaNode.setProperty("$KIND", ga.getKind());
                gaNode.setProperty("$TYPE", ga.getType());
                String function = ga.getFunction();
                int type = ObjectUtil.getFunctionType(function);
                // Functions that getFunctionType does not recognise (it returns -1) are written as
                // "HVAC-Status", and loading maps that value to "-".
                gaNode.setProperty("$FUNCTION", ((type != -1) ? function : "HVAC-Status"));
                gaNode.setProperty("$MAINNAME", ga.getMainName());
                gaNode.setProperty("$MIDDLENAME", ga.getMiddleName());
                gaNode.setProperty("$RELEASED", new Boolean(ga.isReleased()));
                eibConfig.addChild(gaNode);
            }

            ZipEntry e = new ZipEntry("eib.xml");
            out.putNextEntry(e);
            BufferedOutputStream b = new BufferedOutputStream(out);
            new DataOutputStream(b);

            ConfigNode.toXML(eibConfig, out);
            b.flush();

            out.closeEntry();
            out.flush();
        } catch (Exception ioe) {
            Activator.log(IStatus.ERROR, "Save Group addresses failed!", ioe);
        }
    }

    /**
     * Rewrites "ipp.tmpl", three levels above the plugin state location, as a jar whose manifest
     * carries MANIFEST_VERSION and the project version that loadTemplates checks. The jar is then
     * filled through saveTemplates(ZipOutputStream). Errors are logged.
     */
    private static synchronized void saveTemplates() {
        String path = Activator.getDefault().getStateLocation().removeLastSegments(3).toString();
        path = path + "/ipp.tmpl";
        JarOutputStream temp = null;
        try {
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue(PROJECT_VERSION_MF_ENTRY,
                    MAJOR_PROJECT_VERSION + "." + MINOR_PROJECT_VERSION);
            temp = new JarOutputStream(new FileOutputStream(path), manifest);
            saveTemplates(temp);
        } catch (Exception ioex) {
            Activator.log(IStatus.ERROR, "Failed to save templates", ioex);
        } finally {
            MetaDataManager.tryClosing(temp);
        }
    }

    /**
     * Each registered template object is saved again to its file on the display thread, either
     * directly or through syncExec. Then a "template" entry lists the registered template file
     * paths, each ended by CRLF, encoded in the platform default charset that loadTemplates also
     * decodes with.
     */
    private static void saveTemplates(final ZipOutputStream out) {
        if (Thread.currentThread() != PlatformUI.getWorkbench().getDisplay().getThread()) {
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
                @Override
                public void run() {
                    try {
                        final Object[] templates = TemplateFilesHolder.getInstance().getTemplates().toArray();
                        for (Object template : templates) {
                            ((IObject) template).saveAsTemplate(TemplateFilesHolder.getInstance().getFile(
                                    (IObject) template), true);
                        }
                    } catch (Exception e) {
                        Activator.log(IStatus.ERROR, "Save templates failed!", e);
                    }
                }
            });
        } else {
            try {
                final Object[] templates = TemplateFilesHolder.getInstance().getTemplates().toArray();
                for (Object template : templates) {
                    ((IObject) template).saveAsTemplate(TemplateFilesHolder.getInstance().getFile((IObject) template),
                            true);
                }
            } catch (Exception e) {
                Activator.log(IStatus.ERROR, "Save templates failed!", e);
            }
        }
        try {
            List<File> files = TemplateFilesHolder.getInstance().getTemplateFiles();
            String filesStr = "";
            for (File file : files) {
                filesStr += file.getPath() + "\r\n";
            }
            ZipEntry e = new ZipEntry("template");
            out.putNextEntry(e);
            byte[] bytes = filesStr.getBytes();
            out.write(bytes);
            out.closeEntry();
            out.flush();
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, "Save templates failed!", e);
        }
    }

    /**
     * Returns the live Vector, so changes made by callers change the recent list itself.
     */
    public static Vector<String[]> getLastEditedProjects() {
        return projects;
    }

    public static void setActionAdvisor(ApplicationActionBarAdvisor adv) {
        ProjectManager.adv = adv;
    }

    public static ApplicationActionBarAdvisor getActionAdvisor() {
        return adv;
    }

    public static void setIPPCore(IPPCore core) {
        ippcore = core;
    }

    /**
     * Enables or disables the project-related actions by id. The save action is updated only when
     * there is no project or the project is not read-only, and it is enabled only if the undo
     * manager or the project is dirty; for a read-only project its state is left as it was.
     */
    public static void changeProjectMenuStatus(boolean hasProject) {
        adv.setActionEnabled("com.zennotec.ui.file.close", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ui.file.saveAll", hasProject);
        if (!hasProject || !Project.getActiveProject().isReadOnly()) {
            adv.setActionEnabled("com.zennotec.ui.file.save", hasProject && (DoManager.getInstance().isDirty()
                    || Project.getActiveProject().isDirty())); //$NON-NLS-1$
        }
        adv.setActionEnabled("com.zennotec.ipp.core.upload", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.download", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.projectinfo", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.core.importtranslation", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.exporttranslation", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.changelanguage", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.view.preview", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.gaexport", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.gaimport", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.core.gadelete", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ui.core.print", hasProject); //$NON-NLS-1$
        adv.setActionEnabled("com.zennotec.ipp.search", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.view.show", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.view.hide", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.tools.consistency", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.tools.templates", hasProject);
        adv.setActionEnabled("com.zennotec.ipp.tools.notes", hasProject);
    }

    /**
     * Queues a panel for loadProjectPanels under level. type must be a numeric panel-size string,
     * and panel must contain '_' because loadPanel splits it at the last one. Panels keep their
     * insertion order within a level, and levels are visited in Hashtable order.
     */
    public static void addPanelLevel(String level, String panel, String type) {
        Vector<String[]> panels = panelLevels.get(level);
        if (panels == null) {
            panels = new Vector<String[]>(1);
        }
        panels.addElement(new String[] { panel, type });
        panelLevels.put(level, panels);
    }

    public static void addProjectListener(IProjectListener l) {
        projectListeners.addElement(l);
    }

    public static void removeProjectListener(IProjectListener l) {
        projectListeners.removeElement(l);
    }

    /**
     * Notifies every registered listener, in registration order, through the callback matching
     * type; an unknown type notifies nobody.
     */
    public static void fireProjectEvent(Project project, int type) {
        IProjectListener listener;
        if (type == PROJECT_OPENED) {
            for (int i = 0; i < projectListeners.size(); i++) {
                listener = projectListeners.elementAt(i);
                listener.projectOpened(project);
            }
        } else if (type == PROJECT_CLOSED) {
            for (int i = 0; i < projectListeners.size(); i++) {
                listener = projectListeners.elementAt(i);
                listener.projectClosed(project);
            }
        } else if (type == TT_IMPORTED) {
            for (int i = 0; i < projectListeners.size(); i++) {
                listener = projectListeners.elementAt(i);
                listener.translationImported(project);
            }
        }
    }

    /**
     * Collects the IPP instance ids of all objects that are not always-present applications,
     * across every panel, and sorts them, since Collections.binarySearch needs a sorted list. Any
     * always-present application whose id is found among them gets a new id through reassignUid.
     */
    private static void fixAlwaysPresentAppsIds(Project p) {
        List<String> levels = p.getLevels();
        if (levels == null) {
            return;
        }
        List<Integer> uids = new ArrayList<Integer>();
        List<IPanel> panels = new ArrayList<IPanel>();
        List<IPanel> ps;
        for (String level : levels) {
            ps = p.getPanels(level);
            for (IPanel panel : ps) {
                panels.add(panel);
                gatherNonApUids(panel, uids, true);
            }
        }
        Collections.sort(uids);
        List<IApplication> alwaysPresent;
        for (IPanel panel : panels) {
            alwaysPresent = panel.getAlwaysPresentApplications();
            for (IApplication ap : alwaysPresent) {
                int uid = ap.getIppInstanceId();
                if (Collections.binarySearch(uids, Integer.valueOf(uid)) >= 0) {
                    reassignUid(ap);
                }
            }
        }
    }

    /**
     * Adds obj's id once. For a panel, it also adds the panel's applications, its wrapper
     * containers (without their children) and its welcome screen. Always-present applications and
     * everything under them are skipped, and recursive controls whether children are visited.
     */
    private static void gatherNonApUids(IObject obj, List<Integer> uids, boolean recursive) {
        if (obj instanceof IApplication && ((IApplication) obj).isAlwaysPresent()) {
            return; // ap-s don't need indexing at his moment
        }
        int objectUid = obj.getIppInstanceId();
        if (!uids.contains(objectUid)) {
            uids.add(objectUid);
        }
        if (obj instanceof IPanel) {
            IPanel panel = (IPanel) obj;
            for (IApplication app : panel.getApplications()) {
                gatherNonApUids(app, uids, true);
            }
            for (IContainer cnt : panel.getWrappers().values()) {
                gatherNonApUids(cnt, uids, false);
            }
            gatherNonApUids(panel.getWelcomeScreen(), uids, true);
        }
        if (recursive) {
            List<IObject> children = obj.getChildren();
            if (children != null) {
                for (IObject child : children) {
                    gatherNonApUids(child, uids, recursive);
                }
            }
        }
    }

    /**
     * Sets the application's IPP instance id to -1 and then goes through its stored properties.
     * Entries whose configuration name is neither the application's own node nor one of its
     * additional configurations get the old id back in objectUid and are stored again through
     * CPResourceManager.
     */
    private static void reassignUid(IApplication app) {
        List<String> cfgNames = new ArrayList<String>();
        cfgNames.add(app.getNode().getName());
        cfgNames.addAll(app.getAdditionalConfigurations());
        int oldId = app.getIppInstanceId();
        app.setIppInstanceId(-1);
        List<UTF8Properties> props = CPResourceManager.getAllProperties(app);
        for (UTF8Properties prop : props) {
            if (!cfgNames.contains(prop.cfgName)) {
                prop.objectUid = oldId;
                CPResourceManager.storeInDb(prop);
            }
        }
    }

    /**
     * Stores the project's bridge entries as "project_bridges.properties"; errors are logged.
     */
    private static void saveProjectBridges(ZipOutputStream out, Project proj) {
        try {
            ZipEntry nextEntry = new ZipEntry("project_bridges.properties"); //$NON-NLS-1$
            out.putNextEntry(nextEntry);
            proj.getPhilipsBridges().store(out, null);
            out.closeEntry();

        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Save project bridges failed!", ex);
        }
    }

    /**
     * The entry is optional; each key and value in it is added to proj as a bridge, and errors are
     * logged.
     */
    private static void loadProjectBridges(ZipFile file, Project proj) {
        try {
            ZipEntry entry = file.getEntry("project_bridges.properties");
            if (entry != null) {
                BufferedInputStream is = new BufferedInputStream(file.getInputStream(entry));
                Properties p = new Properties();
                p.load(is);
                for (Object key : p.keySet()) {
                    proj.addPhilipsBridge((String) key, (String) p.get(key));
                }
            }
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Loading project bridges failed!", ex);
        }
    }
}
