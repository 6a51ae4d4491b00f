/*
 * Models a panel as an ordered navigation bar of objects, a list of root configuration nodes
 * (shell, welcome screen and one per panel configuration) and a usage count per application.
 * Non-container objects on the bar stay in elements as themselves, while a wrapping container is
 * kept in wrappers; position i matches the nav bar config child CONTAINER(i+1). Inserts, removals
 * and renames run as undoable DoManager operations whose execute and undo call
 * internalInsertElementAt and internalRemove, so elements, nav bar nodes, wrappers and counts
 * change together. save writes configurations and children into a zip plus a properties stream,
 * which loadShell and createContainer read back.
 */
package com.zennotec.ipp.objects.panels;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.cp.sys.utils.XMLUtils;
import com.zennotec.ipp.core.CustomerData;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.AbstractObject;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectEvent;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.NotSupportedFeatureException;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceDescriptor;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.LocalizationUtil;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.core.properties.PropertyDescriptorImpl;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.gui.print.IPrintData;
import com.zennotec.ipp.gui.print.PrintHeadingData;
import com.zennotec.ipp.gui.print.PrintTableData;
import com.zennotec.ipp.impl.core.dialogs.IppPrintDetailsDialog;
import com.zennotec.ipp.impl.objects.IObjectManager;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.impl.objects.applications.Camera;
import com.zennotec.ipp.impl.objects.applications.FeedReader;
import com.zennotec.ipp.impl.objects.applications.ShortTimer;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import com.zennotec.ipp.objects.containers.BasicContainer;
import com.zennotec.ipp.objects.operations.BasicOperation;
import com.zennotec.ipp.objects.operations.OperationWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class Panel extends AbstractObject implements IPanel, IObjectListener, ConfigNodeListener {

    /**
     * Shared by every panel instance: the static initializer fills its editor subgroups once,
     * getPropertyDescriptors hands it out, and loadConfiguration and getGroupAddressMappings walk
     * those subgroups.
     */
    protected static final PropertyDescriptorGroup holder = new PropertyDescriptorGroup();
    /**
     * Returned by getAdditionalConfigurations through Arrays.asList, so callers get a fixed-size
     * view backed by this array and cannot add or remove entries.
     */
    protected static final String[] ADD_CFGS = new String[] { "cf", "cppages", "display", "network", "portal",
            "screensaver", "sysprefs", "webaccess", "internet" };
    public final static String SHELL_STAT_BAR_NAME = "STAT_BAR";
    public final static String SHELL_START_BUTTON_NAME = "CP-SHELL.BUTTON_START";
    public final static String SHELL_NAV_BAR_NAME = "NAV_BAR";
    /**
     * Used as a reusable prefix: code remembers its length, appends a position number, reads the
     * string and deletes back to the remembered length. For example, appending 3 yields
     * "CONTAINER3" and the builder returns to "CONTAINER". Being static, one builder serves all
     * panels.
     */
    public final static StringBuilder SHELL_CONTAINER_NAME = new StringBuilder("CONTAINER");
    public final static String SUB_TYPE = "Panel";
    /**
     * Key in the ipp properties written by save: a comma-separated list of "instanceId:group"
     * pairs, read back by findFixed.
     */
    protected static final String FIXED_CONTAINERS_PROP = "fixed.containers";
    /**
     * Key for a comma-separated list of wrapper container instance ids, read back by isWrapper.
     */
    protected static final String WRAPPER_CONTAINERS_PROP = "wrapper.containers";
    /**
     * Key for comma-separated "nodeName=instanceId;crossRefIndex" entries; save writes it only
     * when at least one cross reference belongs to this panel.
     */
    protected static final String CROSS_REFERENCES_PROP = "cross.references";
    protected static final String R1_PANEL_EXTENSION = ".zip";
    protected static final String R2_PANEL_EXTENSION = ".cp";

    /**
     * Navigation bar order. Containers are stored directly; a non-container is stored as itself
     * while its wrapper lives in wrappers. Index i here matches child i of navBar.
     */
    protected List<IObject> elements = new ArrayList<IObject>();
    /**
     * Maps each non-container element on the bar to the container wrapping it; save writes
     * wrappers separately and skips the wrapped elements.
     */
    protected HashMap<IObject, IContainer> wrappers = new HashMap<IObject, IContainer>();
    protected String id;
    protected int instanceId;
    protected ConfigNode navBar;
    protected ConfigNode statBar;
    protected IScreen wScreen;
    protected List<ConfigNode> configurations = new ArrayList<ConfigNode>();
    /**
     * Usage count per application: each container or wrapper holding the application adds one, and
     * appAddedRemoved drops the entry when the count reaches zero.
     */
    protected Map<IApplication, Integer> apps = new HashMap<IApplication, Integer>();
    /**
     * Built lazily by getAlwaysPresentApplications; it stays null until that method runs for the
     * first time.
     */
    protected List<IApplication> alwaysPresentApplications;
    /**
     * Keeps the wrappers of removed non-container elements so that reinserting the same element,
     * for example on undo, reuses its wrapper and configuration. Weak keys let an entry vanish
     * once its element is no longer referenced elsewhere.
     */
    protected Map<IObject, IContainer> allWrappers = new WeakHashMap<IObject, IContainer>();
    /**
     * Incremented on each call of save(IPanel, ZipOutputStream) and exposed by
     * getCurrentSaveNumber.
     */
    protected int savesCount;
    /**
     * Re-entrancy guard for iObjectStateChanged, set while an enable/disable or add/remove event
     * is handled.
     */
    protected boolean inEventProcess = false;
    protected static final String AVAILABLE_LANGS_PROP = "CP-SYS-PREFS.$AVAILABLE_LANGUAGES";
    protected static final String USER_LANG_PROP = "CP-SYS-PREFS.USER_LANGUAGE";
    protected static final String SYSTEM_LANG_PROP = "CP-SYS-PREFS.SYSTEM_LANGUAGE";

    static {
        // Loads the metadata of each panel configuration that has a metadata group id and collects
        // the resulting groups as the editor subgroups of holder. Resources are looked up beside
        // this class: for package a.b the files are "a/b/<xml>" and
        // "a/b/<prefix>_<language>.properties", with the language from MetaDataManager. Any
        // throwable is printed and swallowed so the class still loads; setEditorSubGroups is then
        // skipped.
        try {
            String packageName = Panel.class.getPackage().getName().replace('.', '/');
            List<PropertyDescriptorGroup> groups = new ArrayList<PropertyDescriptorGroup>();

            for (PanelConfiguration c : PanelConfiguration.values()) {
                String id = c.getMetaDataGroupId();
                if (id != null) {
                    MetaDataManager.load(id, Panel.class.getClassLoader().getResourceAsStream(packageName + '/' + c.getXml()),
                            Panel.class.getClassLoader().getResourceAsStream(
                                    packageName + '/' + c.getFilePrefix() + '_' + MetaDataManager.getLocalizationLanguage() + ".properties"));
                    PropertyDescriptorGroup p = (PropertyDescriptorGroup)MetaDataManager.get(id);
                    if(p != null){
                        groups.add(p);
                    }
                }
            }

            holder.setEditorSubGroups(groups);
        } catch (Throwable e) {
            // Prints every throwable of the cause chain, starting with the caught one.
            Throwable e1 = e;
            do {
                e1.printStackTrace();
            } while ((e1 = e1.getCause()) != null);
        }
    }

    /**
     * Requests instance id 0 and uid -1; instance 0 is what the copy constructor treats as the
     * default panel. Language setup runs outside the undo history, and a failure is logged while
     * construction still completes.
     */
    public Panel() throws IPPObjectOperationException {
        this(0, -1);
        DoManager.getInstance().stopAddToHistoryState();
        try {
            initCPLanguages();
        } catch (Exception e) {
            Util.log(IStatus.ERROR, "Failed to set correct panel language", e);
            return;
        } finally {
            DoManager.getInstance().startAddToHistoryState();
        }
    }

    /**
     * Method called during panel creation process.("default panel")
     * The system language is set to the project's default CP language, or to the IPP locale if the
     * default CP language is not in the list of allowed values. The user language is set to the
     * project's default CP language.
     * @throws Exception
     */
    protected void initCPLanguages() throws Exception {
        // Allowed values are matched by position and stored as a byte one higher than the list
        // index. For example, with allowed values [en, de, sv] and a default CP language resolving
        // to "de", the byte 2 is written. The match uses the Messages lookup of the project
        // default.
        PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(SYSTEM_LANG_PROP);
        List<Object> allowed = pd.getAllowedValues();
        String defLocale = Messages.getString(Project.getActiveProject().getDefaultCPLanguage().toString());
        boolean set = false;
        for (int i = 0; i < allowed.size(); i++) {
            if (defLocale.equals(allowed.get(i))) {
                pd.setValue(this, (byte) (i + 1));
                set = true;
                break;
            }
        }
        if (!set) {
            // Fallback when the default CP language is not allowed: the IPP locale is matched the
            // same way; if it is not allowed either, the system language keeps its current value.
            defLocale = Messages.getString(com.zennotec.ipp.impl.objects.Messages.LOCALE.toString());
            for (int i = 0; i < allowed.size(); i++) {
                if (defLocale.equals(allowed.get(i))) {
                    pd.setValue(this, (byte) (i + 1));
                    break;
                }
            }
        }
        // The user language takes the raw string of the default CP language, without the Messages
        // lookup used for the system language above.
        setProperty(USER_LANG_PROP, Project.getActiveProject().getDefaultCPLanguage().toString());
    }

    /**
     * Common constructor. The instance id comes from IObjectManager for the requested value (0 for
     * the default panel, -1 from the copy constructor), and id joins type, subtype and that
     * instance id with dots. It then builds the shell node, welcome screen, always-existing
     * configuration nodes and SCR tree. initWelcomeScreen is called from here, so a subclass
     * implementation runs before the subclass's own field initializers.
     */
    protected Panel(int instanceId, int uid) throws IPPObjectOperationException {
        super(null, uid);
        this.instanceId = IObjectManager.getInstance().getNextID(this, instanceId);
        id = getType().toString() + '.' + getSubType() + '.' + this.instanceId;

        // The initial name is set outside the undo history so creating a panel does not leave a
        // rename step to undo.
        DoManager.getInstance().stopAddToHistoryState();
        try {
            setName(SUB_TYPE + this.instanceId);
        } finally {
            DoManager.getInstance().startAddToHistoryState();
        }

        // The shell root holds NAV_BAR and STAT_BAR children; navBar and statBar point into this
        // tree until loadShell replaces them with nodes from a file.
        ConfigNode shellConfig = new ConfigNode();
        shellConfig.setName(PanelConfiguration.SHELL.getName());
        shellConfig.setProperty("IS_ROOT", true);
        configurations.add(shellConfig);
        navBar = new ConfigNode();
        navBar.setName(SHELL_NAV_BAR_NAME);
        shellConfig.addChild(navBar);
        statBar = new ConfigNode();
        statBar.setName(SHELL_STAT_BAR_NAME);
        shellConfig.addChild(statBar);

        wScreen = initWelcomeScreen();
        configurations.add(wScreen.getNode());

        /*
         * Create all configuration nodes for always existing apps.
         */
        for (PanelConfiguration cfg : PanelConfiguration.values()) {
            if (cfg.isAlwaysExisting()) {
                getNode(cfg.getName());
            }
        }

        // Default SCR automation nodes and the media default are written outside the undo history,
        // so they belong to the initial state.
        DoManager.getInstance().stopAddToHistoryState();
        try {
            doSRCConfiguration();

            PropertyDescriptor pd  = (PropertyDescriptor)MetaDataManager.get("CP-EIB.MEDIA");
            if (pd != null) {
                pd.setValue(this, pd.getDefaultValue(this));
            }
        } finally {
            DoManager.getInstance().startAddToHistoryState();
        }
        // The panel listens to its own events, which is how iObjectStateChanged receives
        // IOBJECT_CONFIGURATION_UPDATED with this panel as element.
        addIObjectChangeListener(this);
    }

    protected abstract IScreen initWelcomeScreen() throws IPPObjectOperationException;

    /**
     * Copies the values from the given panel to this. This is used upon Panel copy operations
     *
     * @param source
     */
    protected Panel(Panel source) throws IPPObjectOperationException {
        this(-1, -1);
        DoManager.getInstance().stopAddToHistoryState();
        try {
            /*
             * A source with instance 0 is the default panel: this is a panel creation,
             * otherwise a panel copy.
             */
            if (source.instanceId != 0) {
                // The copy context is set before anything is copied and reset to NORMAL in the
                // finally block, so resource handling during this constructor knows whether it is
                // a creation or a copy, and later operations run in the normal context.
                CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.PANEL_COPY);
            } else {
                CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.PANEL_CREATE);
            }
            /*
             * Copy the configurations.
             */
            List<ConfigNode> sourceConfigs = source.configurations;
            // Each source root except SHELL and WELCOME is deep-copied and replaces any node of
            // the same name already made by this(-1, -1), for example the always-existing ones,
            // then gets this panel as listener and the IS_ROOT marker.
            for (ConfigNode config : sourceConfigs) {
                String srcCfgName = config.getName();
                if (PanelConfiguration.SHELL.getName().equals(srcCfgName)) {
                    continue;// do not copy SHELL - already created
                } else if (PanelConfiguration.WELCOME.getName().equals(srcCfgName)) {
                    continue;// do not copy WELCOME - already created
                }

                ConfigNode newCfg = new ConfigNode();
                newCfg.setName(srcCfgName);
                // first copy node recursively, then replace the existing node and attach the listener
                Util.copyConfigNode(config, newCfg);

                for (int i = 0; i < configurations.size(); i++) {
                    ConfigNode oldNode = configurations.get(i);
                    if (newCfg.getName() != null && newCfg.getName().equals(oldNode.getName())) {
                        configurations.remove(oldNode);
                    }
                }
                newCfg.addConfigNodeListener(this);
                newCfg.setProperty("IS_ROOT", true);
                configurations.add(newCfg);
            }

            // The name is copied outside the undo history, like the initial name.
            if (source.getName() != null) {
                DoManager.getInstance().stopAddToHistoryState();
                try {
                    setName(source.getName());
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }
            }

            // Properties.clone makes a shallow copy of the source table, so later ipp property
            // changes on either panel stay separate.
            if (source.ippProps != null) {
                this.ippProps = (Properties)source.ippProps.clone();
            }
            // Device info is overwritten from the active project's customer data after the
            // configurations were copied, so these values come from the project rather than the
            // source.
            setDeviceInfoForPanel(Project.getActiveProject().getCustomerData());
            // Called for its side effect: it fills alwaysPresentApplications and apps, which
            // copyNonNavbarApps below relies on.
            getAlwaysPresentApplications();

            List<IApplication> newApps = new LinkedList<IApplication>();
            /*
             * Copy the children.
             */
            for (IObject child : source.elements) {
                /*
                 * Create a copy by calling create on the given object.
                 */
                try {
                    IObject obj = child.create(this);

                    /* only cross references are added here */
                    if (child.isCrossReference()) {
                        add(obj);
                    }
                } catch (IPPObjectOperationException e) {
                    Util.log(IStatus.ERROR, "Failed to copy child " + child, e);
                }
            }

            /*
             * Also copy the Non Navbar apps for current panel
             */
            copyNonNavbarApps(source, newApps);
            // The copied welcome screen keeps the IPP instance id of the screen created by
            // this(-1, -1); when the hook returns nothing, that earlier screen stays and an error
            // is logged.
            IScreen newWscreen = createWelcomeScreen(source);
            if(newWscreen != null){
                newWscreen.setIppInstanceId(wScreen.getIppInstanceId());
                wScreen = newWscreen;
            } else {
                Util.log(IStatus.ERROR, "Copy WelcomeScreen from source panel failed!", null);
            }

            // CP resources are copied after the structure exists; languages are derived from them
            // only when creating from the default panel.
            CPResourceManager.copy(source, this);
            if (source.instanceId == 0) {
                initAvailableLanguages();
            }
        } finally {
            DoManager.getInstance().startAddToHistoryState();
            CPResourceManager.setCopyOperationContext(CPResourceManager.CopyOperationContext.NORMAL);
        }
    }

    /**
     * Hook for subclasses; this version returns null, which the copy constructor logs and answers
     * by keeping its own welcome screen.
     */
    protected IScreen createWelcomeScreen(Panel source) throws IPPObjectOperationException {
        return null;
    }

    /**
     * For each source application whose type is not in toSkip: a source always-present app is
     * copied and replaces this panel's always-present app of the same type, which is detached and
     * dropped from apps; otherwise it is skipped when this panel already had that type, else
     * copied. Each copy is stored with count 1 and parented. currentAppsList is a snapshot taken
     * before the loop, so copies added in it do not block later ones.
     */
    protected void copyNonNavbarApps(IPanel source, List<IApplication> toSkip) throws IPPObjectOperationException {
        List<IApplication> srcAlwaysPresent = source.getAlwaysPresentApplications();
        List<IApplication> currentAppsList = new ArrayList<IApplication>(apps.keySet());
        for (IApplication app : source.getApplications()) {
            if (findAppByType(toSkip, app) != null) {
                continue;
            }

            IApplication toAdd = null;

            if (srcAlwaysPresent.contains(app)) {
                toAdd = (IApplication)app.create(null);
                IApplication toRemove = findAppByType(alwaysPresentApplications, app);
                alwaysPresentApplications.remove(toRemove);
                toRemove.setParent(null);
                toRemove.removeIObjectChangeListener(this);
                apps.remove(toRemove);
                alwaysPresentApplications.add(toAdd);
                toAdd.addIObjectChangeListener(this);
            } else if (findAppByType(currentAppsList, app) != null) { // if current panel contains object of the same type
                continue;
            } else {
                toAdd = (IApplication)app.create(null);
            }
            if (toAdd != null) {
                apps.put(toAdd, 1);
                toAdd.setParent(this);
            }
        }
    }

    /**
     * Finds an application of the same type as app in apps list.
     *
     * @param apps
     * @param app
     * @return null if application is not found or IApplication of same type otherwise
     */
    protected IApplication findAppByType(List<IApplication> apps, IApplication app) {
        // Compares the exact runtime class of the unwrapped real applications, so a subclass does
        // not match. The first matching list entry is returned as stored, which may be a wrapper
        // rather than the real application.
        IApplication result = null;
        Class<? extends IApplication> clazz = Util.getRealApp(app).getClass();
        for (IApplication tmp : apps) {
            IApplication tmp1 = Util.getRealApp(tmp);
            if (tmp1.getClass() == clazz) {
                result = tmp;
                break;
            }
        }
        return result;
    }

    public IObject.Type getType() {
        return IObject.Type.PANEL;
    }

    public String getSubType() {
        return SUB_TYPE;
    }

    public String getLocalizedSubType() {
        return Messages.getString("printAll.panel");
    }

    public boolean isCrossReference() {
        return false;
    }

    public void setCrossReference(boolean b) {
        throw new UnsupportedOperationException("Panels can not be used as a cross reference");
    }

    public boolean isTemplate() {
        return false;
    }

    public IObject createTemplate() {
        throw new UnsupportedOperationException("Panels can not be used as templates");
    }

    public IObject loadFromTemplate(File file) throws IllegalArgumentException {
        throw new UnsupportedOperationException("Panels can not be used as templates");
    }

    public IObject loadFromClipboard(File file) throws IllegalArgumentException {
        return null;
    }

    public void saveInClipboard(ZipOutputStream out) {
    }

    public void saveAsTemplate(File file) {
        throw new UnsupportedOperationException("Panels can not be used as templates");
    }

    public void saveAsTemplate(File file, boolean editTemplate) {
        throw new UnsupportedOperationException("Panels can not be used as templates");
    }

    /**
     * Returns a new Vector, so callers can change it without touching elements; remove(IObject,
     * boolean) relies on it only for indexOf.
     */
    public Vector<IObject> getChildren() {
        return new Vector<IObject>(elements);
    }

    public String getID() {
        return id;
    }

    /**
     * Reads the title through the inherited getProperty, bypassing the dotted-key routing of this
     * class.
     */
    public String getName() {
        return (String)super.getProperty(Keys.TITLE.getKey());
    }

    @Override
    public List<String> getAdditionalConfigurations() {
        return Arrays.asList(ADD_CFGS);
    }

    public String getSavePath() {
        return ".";
    }

    @Override
    public Status isValid() {
        Status status = Util.makeStatus(IStatus.OK, null, null);
        if (elements.size() != 0) {
            for (IObject child : elements) {
                Status childStatus = child.isValid();
                if (childStatus.getSeverity() > status.getSeverity()) {
                    status = childStatus;
                }
            }
        }

        return status;
    }

    public IObject load(IPanel panel, ZipFile file, int id, Properties ippProps) throws IllegalArgumentException,
            IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the IPP_UID stored by save in the SYS_PREFS configuration of a panel file without
     * changing this panel: the current SYS_PREFS node is remembered, the file's node is loaded in
     * its place, taken out again and the old node re-added at the end of the list. -1 is returned
     * when no uid is found or loading fails.
     */
    protected int getPanelUid(File f) {
        int res = -1;

        // store the SYS_PREFS config node since we're going to reload it and
        // have to remove it afterwards
        ConfigNode node = getConfigNode(PanelConfiguration.SYS_PREFS.getName());

        ZipFile zFile = null;
        try {
            zFile = new ZipFile(f);
            loadConfiguration(PanelConfiguration.SYS_PREFS, zFile, null);
            ConfigNode tmp = getConfigNode(PanelConfiguration.SYS_PREFS.getName());
            configurations.remove(tmp); // remove reloaded node
            if (node != null) {
                configurations.add(node); // re-add old node into this panel
            }

            Integer uid = (Integer)tmp.getProperty("IPP_UID");
            if (uid != null) {
                res = uid.intValue();
            }
        } catch (Exception e) {
            // loadConfiguration removes the old node before parsing, so after a failure the list
            // may hold the file's node or neither; the old node is put back only if the current
            // one differs.
            ConfigNode cur = getConfigNode(PanelConfiguration.SYS_PREFS.getName());
            if (cur != node) {
                configurations.remove(cur);
                if (node != null) {
                    configurations.add(node);
                }
            }
            Util.log(IStatus.ERROR, "Failed to get UID for: " + f, e);
        } finally {
            // The zip is closed in every case; a failure to close is logged and does not change
            // the result.
            if (zFile != null) {
                try {
                    zFile.close();
                } catch (Exception e) {
                    Util.log(IStatus.ERROR, "Failed to close ZipFile: " + f, e);
                }
            }
        }

        return res;
    }

    protected void loadConfiguration(PanelConfiguration cfg, ZipFile zFile, Properties ippProps) throws IOException,
            ClassNotFoundException {
        InputStream fromXml = null;
        // Entries live at
        // "configuration/always_present/<applications|services>/<name>/config.<bin|xml>". A
        // serialized configuration is first looked up as .bin and falls back to .xml when that
        // entry is missing. IPP-only configurations are read from the XML string stored under
        // their name in ippProps.
        boolean storeBinary = cfg.isSerialized();

        if (!cfg.isIppOnly()) {
            StringBuilder cfgFile = new StringBuilder();
            cfgFile.append("configuration/always_present").append('/').append(
                    cfg.isApplication() ? "applications" : "services").append('/').append(cfg.getName()).append('/')
                    .append("config.");

            ZipEntry ze = null;
            if (storeBinary) {
                cfgFile.append("bin");
                ze = zFile.getEntry(cfgFile.toString());
                if (ze == null) {
                    // Deleting the last three characters strips "bin" and leaves "config.", so
                    // "xml" can be appended next.
                    cfgFile.delete(cfgFile.length() - 3, cfgFile.length());
                    storeBinary = false;
                }
            }

            if (!storeBinary) {
                cfgFile.append("xml");
                ze = zFile.getEntry(cfgFile.toString());
            }
            if (ze != null) {
                fromXml = zFile.getInputStream(ze);
            }
        } else if (ippProps != null) {
            String serialized = ippProps.getProperty(cfg.getName());
            if (serialized != null) {
                // String.getBytes uses the platform charset, matching new String(bytes) in save,
                // which stored the XML with the same charset.
                fromXml = new ByteArrayInputStream(serialized.getBytes());
            }
        }

        if (fromXml != null) {
            ConfigNode node = getConfigNode(cfg.getName());
            if (node != null) {
                // The old root is removed before parsing, so a parse failure leaves this
                // configuration absent from the list.
                configurations.remove(node);
            }
            ConfigNode parsedNode = null;
            if (storeBinary) {
                parsedNode = new ConfigNode();
                DataInputStream dis = new DataInputStream(new BufferedInputStream(fromXml));
                parsedNode.readExternal(dis);
            } else {
                parsedNode = XMLUtils.parseXML(fromXml);
            }
            parsedNode.addConfigNodeListener(this);
            parsedNode.setProperty("IS_ROOT", true);
            configurations.add(parsedNode);
        }

        // register resources
        List<PropertyDescriptorGroup> cfgGroups = holder.getEditorSubGroups();
        for (PropertyDescriptorGroup group : cfgGroups) {
            if (cfg.getMetaDataGroupId() != null && cfg.getMetaDataGroupId().equals(group.getId())) {
                registerResources(group);
            }
        }
    }

    /**
     * Walks editor subgroups, then dialog subgroups, depth-first, and then this group's
     * properties. Each CP resource property with a non-empty value is registered with its resource
     * type, this panel's IPP instance id, the property id and the value. For a numbered-node
     * property, resource sub-properties of every node index are registered the same way, one level
     * deep.
     */
    protected void registerResources(PropertyDescriptorGroup group) {
        List<PropertyDescriptorGroup> subGroups = group.getEditorSubGroups();
        if (subGroups != null) {
            for (PropertyDescriptorGroup subGroup : subGroups) {
                registerResources(subGroup);
            }
        }

        subGroups = group.getDialogSubGroups();
        if (subGroups != null) {
            for (PropertyDescriptorGroup subGroup : subGroups) {
                registerResources(subGroup);
            }
        }

        List<PropertyDescriptor> props = group.getProperties();
        if (props != null) {
            for (PropertyDescriptor pd : props) {
                if (pd instanceof CPResourceDescriptor) {
                    String name = (String)pd.getCurrentValue(this);
                    if (name != null && name.length() > 0) {
                        CPResourceManager.registerResource(((CPResourceDescriptor)pd).getResourceType(),
                                getIppInstanceId(), pd.getId(), name, this);
                    }
                } else if (pd.isNumberedNode()) {
                    int nodes = pd.getNumberedNodesCount(this);
                    for (int i = 0; i < nodes; i++) {
                        List<PropertyDescriptor> subProps = pd.getSubProperties(i);
                        for (PropertyDescriptor subPd : subProps) {
                            if (subPd instanceof CPResourceDescriptor) {
                                String name = (String)subPd.getCurrentValue(this);
                                if (name != null && name.length() > 0) {
                                    CPResourceManager.registerResource(((CPResourceDescriptor)subPd).getResourceType(),
                                            getIppInstanceId(), subPd.getId(), name, this);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void save(ZipOutputStream out, OutputStream ippData) throws IOException {
        // The zip part is written first; the properties below hold what the zip entries alone do
        // not: fixed groups, wrapper ids, cross references and IPP-only configurations.
        save(this, out);

        Properties p = new Properties();
        StringBuilder tmp = new StringBuilder();
        // Builds "instanceId:group," per container with a group, e.g. "12:groupA,15:groupB,". The
        // trailing comma gives an empty token that findFixed skips.
        for (IObject element : elements) {
            if (element instanceof IContainer) {
                IContainer cnt = (IContainer)element;
                if (cnt.getGroup() != null) {
                    tmp.append(cnt.getInstanceID(null)).append(':').append(cnt.getGroup()).append(',');
                }
            }
        }
        p.setProperty(FIXED_CONTAINERS_PROP, tmp.toString());

        tmp = new StringBuilder();
        // Wrapper ids as "12,15,"; isWrapper ignores the empty trailing token.
        for (IContainer wrapper : wrappers.values()) {
            tmp.append(wrapper.getInstanceID(null)).append(',');
        }
        p.setProperty(WRAPPER_CONTAINERS_PROP, tmp.toString());

        // Only cross references whose parent chain leads to this panel are listed; flag puts
        // commas between entries and decides whether the key is written at all.
        Map<Integer, List<IObject>> crossReferences = Project.getActiveProject().getCrossReferences();
        tmp = new StringBuilder();
        boolean flag = false;
        for (Integer crRefIndex : crossReferences.keySet()) {
            List<IObject> crossRefs = crossReferences.get(crRefIndex);
            for (IObject crossReference : crossRefs) {
                if (isCrossReferenceParentInPanel(crossReference, this)) {
                    if (flag) {
                        tmp.append(",");
                    }
                    flag = true;
                    tmp.append(crossReference.getNode().getName()).append("=")
                            .append(crossReference.getInstanceID(this)).append(";").append(crRefIndex);
                }
            }
        }
        if (flag) {
            p.setProperty(CROSS_REFERENCES_PROP, tmp.toString());
        }

        /* IPP only configurations are stored as XML in the properties */
        for (PanelConfiguration c : PanelConfiguration.values()) {
            if (c.isIppOnly() && hasConfigNode(c.getName())) {
                ByteArrayOutputStream cfgOut = new ByteArrayOutputStream();
                ConfigNode.toXML(getNode(c.getName()), cfgOut);
                p.setProperty(c.getName(), new String(cfgOut.toByteArray()));
            }
        }
        // getID() becomes the comment header of the stored properties.
        p.store(ippData, getID());
    }

    public synchronized void save(IPanel panel, ZipOutputStream out) throws IOException {
        // Counts every call, including ones that later fail with an exception.
        savesCount++;

        BufferedOutputStream bos = null;
        for (ConfigNode node : configurations) {
            PanelConfiguration c = PanelConfiguration.getConfiguration(node.getName());
            // The welcome screen node is written by wScreen.save below, and IPP-only
            // configurations go into the properties, so both are skipped here.
            if (c == PanelConfiguration.WELCOME || c.isIppOnly()) {
                continue;
            }

            // Stamps the uid into SYS_PREFS before writing so getPanelUid can read it from the
            // file.
            if (c == PanelConfiguration.SYS_PREFS) {
                node.setProperty("IPP_UID", ippInstanceId);
            }

            boolean storeBinary = c.isSerialized();
            ZipEntry e = new ZipEntry("configuration/always_present/"
                    + (c.isApplication() ? "applications" : "services") + '/' + c.getName() + '/'
                    + "config."
                    + (storeBinary ? "bin" : "xml"));
            out.putNextEntry(e);
            if (storeBinary) {
                // The buffer is flushed but not closed: closing it would close the zip stream, and
                // without the flush the bytes could miss the current entry before closeEntry.
                bos = new BufferedOutputStream(out);
                DataOutputStream dout = new DataOutputStream(bos);
                node.writeExternal(dout);
                bos.flush();
            } else {
                ConfigNode.toXML(node, out);
            }
            out.closeEntry();
            out.flush();
        }

        wScreen.save(this, out);
        // Wrapped elements are skipped because their wrapper is written in the next loop, so each
        // object is written once.
        for (IObject element : elements) {
            if (!wrappers.containsKey(element)) {
                element.save(this, out);
            }
        }
        for (IObject wrapper : wrappers.values()) {
            try {
                wrapper.save(this, out);
            } catch (ZipException ze) {
                Util.log(IStatus.ERROR, "Error writing element to ZIP: " + wrapper, ze);
                int id = wrapper.getInstanceID(null);
                for (IObject wrapper1 : wrappers.values()) {
                    if (wrapper1.getInstanceID(null) == id) {
                        Util.log(IStatus.INFO, "Element with same ID: " + wrapper1, null);
                    }
                }
                throw ze;
            }
        }
        for (IApplication app : apps.keySet()) {
            app.save(this, out);
        }
        CPResourceManager.save(this, out);
    }

    /**
     * Appends after the last element with offset 1. On an empty panel it validates and inserts at
     * 0 directly; internalInsertElementAt sets the parent in that case. Adding the current last
     * element again returns without change.
     */
    public void add(IObject element) throws IPPObjectOperationException {
        if (elements.size() > 0) {
            add(element, elements.get(elements.size() - 1), 1);
        } else {
            if ((element == null) || (element instanceof Panel) || (element instanceof IOperation)) {
                throw new IPPObjectOperationException("Invalid element", null);
            }
            insertElementAt(element, 0);
        }

    }

    /**
     * The index is not range-checked here; an out-of-range insert fails inside the operation,
     * which logs it and returns a cancel status instead of throwing.
     */
    public void add(IObject element, int index) throws IPPObjectOperationException {
        if ((element == null) || (element instanceof Panel) || (element instanceof IOperation)) {
            throw new IPPObjectOperationException("Invalid element", null);
        }
        insertElementAt(element, index);
        element.setParent(this);
    }

    /**
     * The new index is the reference point's index plus offset: with elements [A, B, C], point B
     * and offset 1 the element goes to index 2, between B and C; offset 0 would place it before B.
     * Valid results run from 0 to size inclusive.
     */
    public void add(IObject element, IObject point, int offset) throws IPPObjectOperationException {
        if ((element == null) || (element instanceof Panel) || (element instanceof IOperation)) {
            throw new IPPObjectOperationException("Invalid element", null);
        }

        if (element.equals(point)) {
            return;
        }
        int index = elements.indexOf(point);
        if (index == -1) {
            throw new IPPObjectOperationException("Reference point not on nav bar: " + point, null);
        }

        index += offset;
        if ((index < 0) || (index > elements.size())) {
            throw new IndexOutOfBoundsException("New element index otuside nav bar: " + index);
        }

        insertElementAt(element, index);
        element.setParent(this);
    }

    /**
     * The element is read before the operation runs and is returned even if the operation cancels.
     * Executing inside a backward batch groups the removal with the undo steps it triggers.
     */
    public IObject remove(int index, boolean resetConfig) {
        if ((index < 0) || (index > elements.size())) {
            throw new IndexOutOfBoundsException("Bad index: " + index);
        }

        IObject removed = elements.get(index);
        RemoveOperation operation = new RemoveOperation(
                com.zennotec.ipp.impl.objects.Messages.getString("menu.undo.removeOp"), index, this, resetConfig);
        DoManager.getInstance().startBackwardBatch();
        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopBackwardBatch();

        return removed;
    }

    /**
     * Finds the index in a copy of the children; an element not on the bar gives false without any
     * undo step.
     */
    public boolean remove(IObject element, boolean resetConfig) {
        int index = getChildren().indexOf(element);
        boolean res = false;
        if (index != -1) {
            res = remove(index, resetConfig) != null;
        }

        return res;
    }

    /**
     * Every rename goes through SetNameOperation; callers that must not create undo history wrap
     * this call in stop/startAddToHistoryState, as the constructors do.
     */
    public void setName(String name) {
        // set title will only be called when the panel name should be changed
        // (Panel Properties)
        SetNameOperation operation = new SetNameOperation(com.zennotec.ipp.impl.objects.Messages.format(
                "menu.undo.renameOp", new Object[] { getName() }), this, name, getName());
        DoManager.getInstance().execute(operation);
    }

    public String getDescription() {
        return (String)ippProps.get(Keys.IPP_DESCRIPTION.getKey());
    }

    public void setDescription(String description) {
        setIppProperty(Keys.IPP_DESCRIPTION.getKey(), description);
    }

    public int getInstanceID(IPanel panel) {
        return instanceId;
    }

    /**
     * The instance id is assigned only in the constructor; this method leaves it unchanged.
     */
    public void setInstanceID(int newID) {
    }

    public IScreen getWelcomeScreen() {
        return wScreen;
    }

    /**
     * Returns the live map; copyWrapperData and getContainer read other panels' wrappers through
     * it.
     */
    public HashMap<IObject, IContainer> getWrappers() {
        return wrappers;
    }

    public Vector<IObject> getCurrentPageChildren() {
        return getChildren();
    }

    public int getCurrentSaveNumber() {
        return savesCount;
    }

    /**
     * Returns the live list, so changes by callers affect this panel directly.
     */
    public List<ConfigNode> getConfigurations() {
        return configurations;
    }

    public Object getProperty(String key) {
        // A key without a dot belongs to the panel's own main configuration node.
        if (key.indexOf(".") == -1) {
            return configuration.getProperty(key);
        }

        // The text before the first dot names a panel configuration, e.g.
        // "CP-SYS-PREFS.USER_LANGUAGE" selects the CP-SYS-PREFS root. The inherited configuration
        // field is swapped to that root for the read and restored right after. A missing value
        // falls back to the metadata descriptor's current value and then to the ipp properties; an
        // unknown prefix goes straight to the ipp properties.
        Object res = null;
        String cfgName = key.substring(0, key.indexOf("."));
        PanelConfiguration cfg = PanelConfiguration.getConfiguration(cfgName);
        if (cfg != null) {
            ConfigNode container = null;
            for (ConfigNode n : configurations) {
                if (n.getName().equals(cfgName)) {
                    container = n;
                    break;
                }
            }
            if (container != null) {
                ConfigNode mainConfiguration = configuration;
                configuration = container;
                res = super.getProperty(key);
                configuration = mainConfiguration;
            }

            if (res == null) {
                PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(key);
                if (pd != null) {
                    res = pd.getCurrentValue(this);
                }
            }
        }

        /* if before search failed, try to read it from ipp property */
        if (res == null) {
            res = getIppProperty(key);
        }

        return res;
    }

    public void setProperty(String key, Object value) {
        // Dotless keys use the inherited setter; dotted keys with an unknown configuration prefix
        // are ignored.
        if (key.indexOf(".") == -1) {
            super.setProperty(key, value);
        } else {
            String cfgName = key.substring(0, key.indexOf("."));
            PanelConfiguration cfg = PanelConfiguration.getConfiguration(cfgName);
            if (cfg != null) {
                ConfigNode container = null;
                for (ConfigNode n : configurations) {
                    if (n.getName().equals(cfgName)) {
                        container = n;
                        break;
                    }
                }

                // With no root of that name, a new node named after the prefix is passed to the
                // inherited setter; this method does not add it to configurations.
                if (container == null) {
                    container = new ConfigNode();
                    container.setName(cfgName);
                }

                super.setProperty(key, value, container);
            }
        }
    }

    public PropertyDescriptorGroup getPropertyDescriptors() {
        return holder;
    }

    /**
     * A copy of the keys, so callers can modify it without affecting the usage counts.
     */
    public List<IApplication> getApplications() {
        return new ArrayList<IApplication>(apps.keySet());
    }

    public List<IApplication> getAlwaysPresentApplications() {
        // Built once: every registered application prototype marked always present is copied with
        // create(null), parented to this panel and listened to. All copies go into the list, but
        // only enabled ones enter apps, with count 1.
        if (alwaysPresentApplications == null) {
            alwaysPresentApplications = new ArrayList<IApplication>();
            IObject[] apps = ObjectsRegistry.getObject(IObject.Type.APPLICATION, null);
            if (apps != null) {
                for (IObject o : apps) {
                    IApplication app = (IApplication)o;
                    if (!app.isAlwaysPresent()) {
                        continue;
                    }

                    try {
                        app = (IApplication)app.create(null);
                    } catch (IPPObjectOperationException e) {
                        Util.log(IStatus.ERROR, "Failed to create always present application", e);
                    }
                    if (app == null) {
                        continue;
                    }
                    app.setParent(this);
                    app.addIObjectChangeListener(this);
                    if (app.isEnabled(this) && !this.apps.containsKey(app)) {
                        this.apps.put(app, 1);
                    }
                    alwaysPresentApplications.add(app);
                }
            }
        }

        return alwaysPresentApplications;
    }

    public ConfigNode getNode(String name) {
        // Get-or-create for known configuration names: a missing root is created with listener,
        // IS_ROOT marker and the configuration's preparation, then appended. Names that are not
        // panel configurations give null and create nothing.
        PanelConfiguration cfg = PanelConfiguration.getConfiguration(name);
        ConfigNode res = null;

        if (cfg != null) {
            for (ConfigNode n : configurations) {
                if (n.getName() != null && n.getName().equals(name)) {
                    res = n;
                    break;
                }
            }

            if (res == null) {
                res = new ConfigNode();
                res.setName(name);
                res.addConfigNodeListener(this);
                res.setProperty("IS_ROOT", true);
                cfg.prepareNode(res);
                configurations.add(res);
            }

            return res;
        }

        return res;
    }

    /**
     * Unlike getNode, it accepts any name and never creates a node.
     */
    public boolean hasConfigNode(String name) {
        boolean res = false;

        for (ConfigNode n : configurations) {
            if (n.getName() != null && n.getName().equals(name)) {
                res = true;
                break;
            }
        }

        return res;
    }

    public Map<GroupAddress, List<IObject>> getGroupAddressMappings() {
        // The result maps each group address to the objects that use it, with each object listed
        // once per address.
        Map<GroupAddress, List<IObject>> res = new HashMap<GroupAddress, List<IObject>>();
        getGroupAddressMappings(this, res);
        return res;
    }

    /** Utility method. */
    protected static void getGroupAddressMappings(IObject obj,
            Map<GroupAddress, List<IObject>> mappings) {
        // For a panel the data points come from all root editor groups; for other objects from
        // their own descriptors. Only data points whose config node exists are read. For panels it
        // also covers welcome screen children except applications, the welcome screen's config
        // tree, the SCR tree and each counted application's tree, then recurses into the children.
        List<DataPointDescriptor> dps = new LinkedList<DataPointDescriptor>();
        if (obj.getType() == IObject.Type.PANEL) {
            PropertyDescriptorGroup holder = obj.getPropertyDescriptors();
            List<PropertyDescriptorGroup> rootGroups = holder.getEditorSubGroups();
            for (PropertyDescriptorGroup root : rootGroups) {
                if(root.getDps() != null) {
                    dps.addAll(root.getDps());
                }
            }
        } else {
            dps = obj.getPropertyDescriptors() == null ? null : obj.getPropertyDescriptors().getDps();
        }
        if (dps != null) {
            for (DataPointDescriptor dp : dps) {
                if (dp.isCreatedCfgNode(obj)) {
                    List<GroupAddress> addresses = dp.getAddresses(obj);
                    for (GroupAddress address : addresses) {
                        addToAddressMappings(obj, address, mappings);
                    }
                }
            }
        }

        List<IObject> children = null;
        if (obj.getType() == IObject.Type.PANEL) {
            children = ((IPanel)obj).getWelcomeScreen().getChildren();
            if (children != null) {
                for (IObject child : children) {
                    if (child instanceof IApplication) {
                        continue;// ignore the appications for the child list
                    }
                    getGroupAddressMappings(child, mappings);
                }
            }

            getGroupAddressMappingsFromConfig(((IPanel)obj).getWelcomeScreen(), ((IPanel)obj).getWelcomeScreen().getNode(), mappings);

            getGroupAddressMappingsFromConfig(obj, ((IPanel)obj).getNode(PanelConfiguration.SCR.getName()), mappings);
            for (Iterator<IApplication> iterator = ((Panel)obj).apps.keySet().iterator(); iterator
                    .hasNext();) {
                IObject app = iterator.next();
                getGroupAddressMappingsFromConfig(app, app.getNode(), mappings);
            }
        }

        // then add the children's group addresses
        children = obj.getChildren();
        if (children != null) {
            for (IObject child : children) {
                getGroupAddressMappings(child, mappings);
            }
        }
    }

    /** Utility method. */
    protected static void getGroupAddressMappingsFromConfig(IObject obj, ConfigNode node,
            Map<GroupAddress, List<IObject>> mappings) {
        boolean dpRoot = "DATA_POINTS".equals(node.getName());
        int childCount = node.getChildrenCount();

        List<String> dpToRemove = new ArrayList<String>();

        for (int i = 0; i < childCount; i++) {
            ConfigNode child = node.getChildAt(i);
            if (dpRoot) {
                if (child.getName() != null && child.getName().startsWith("DP")) {
                    Map<String, Object> props = child.getProperties();
                    // A DP child without properties is only recorded here; removing it inside the
                    // loop would shift the indices used by getChildAt.
                    if (props == null) {
                        // we should remove the empty DP node
                        dpToRemove.add(child.getName());
                        continue;
                    }

                    for (String key : props.keySet()) {
                        if (key.startsWith("$ADDR")) {
                            try {
                                GroupAddress address = (GroupAddress)props.get(key);
                                if (address != null) {
                                    addToAddressMappings(obj, address, mappings);
                                }
                            } catch (ClassCastException cce) {
                                Util.log(IStatus.ERROR, "Problem with key=" + key
                                        + " with value=" + props.get(key)
                                        + ". Skipping address.", cce);
                            }
                        }
                    }
                }
            } else {
                getGroupAddressMappingsFromConfig(obj, child, mappings);
            }
        }

        // Empty DP nodes are removed after the walk and the project is marked dirty, since the
        // configuration changed.
        if (dpToRemove.size() > 0) {
            for (String next : dpToRemove) {
                ConfigNode childNode = node.getChild(next);
                node.remove(childNode);
            }
            /*
             * We've actually done something
             */
            Project.getActiveProject().setDirty(true);
        }
    }

    /** Utility method. */
    protected static void addToAddressMappings(IObject obj, GroupAddress address,
            Map<GroupAddress, List<IObject>> mappings) {
        // The first object for an address creates its list; a later object is appended unless
        // already present. Lookup relies on GroupAddress equality.
        List<IObject> objects = mappings.get(address);
        if (objects != null) {
            if (!objects.contains(obj)) {
                objects.add(obj);
            }
        } else {
            List<IObject> tmp = new ArrayList<IObject>();
            tmp.add(obj);
            mappings.put(address, tmp);
        }
    }

    /**
     * Handles enable/disable events of always present applications, application add/remove
     * events of containers and configuration updates of this panel.
     *
     * @param evt
     *            the event.
     */
    public void iObjectStateChanged(IObjectEvent evt) {
        IObjectEvent.Type evtType = evt.getType();

        /*
         * We short circuit if we are already in the event process.
         */
        if (inEventProcess) {
            return;
        }

        // Only always-present applications are handled here; other applications are counted
        // through container add/remove events.
        if (((evtType == IObjectEvent.Type.APPLICATION_ENABLED) || (evtType == IObjectEvent.Type.APPLICATION_DISABLED))
                && alwaysPresentApplications.contains(evt.getElement())) {
            /* handle always present applications enable/disable events */

            inEventProcess = true;
            try {
                appEnabledDisabled(evt);
            } finally {
                inEventProcess = false;
            }
        } else if (((evtType == IObjectEvent.Type.IOBJECT_ADD) || (evtType == IObjectEvent.Type.IOBJECT_REMOVE))
                && (evt.getParent().getType() == IObject.Type.CONTAINER)
                && (evt.getElement().getType() == IObject.Type.APPLICATION)) {
            /* handle application add/remove to/from container events */

            inEventProcess = true;
            try {
                appAddedRemoved((IApplication)evt.getElement(), evtType == IObjectEvent.Type.IOBJECT_ADD);
            } finally {
                inEventProcess = false;
            }
        } else if ((evtType == IObjectEvent.Type.IOBJECT_CONFIGURATION_UPDATED) && (evt.getElement() == this)) {
            /*
             * fire enable/disable events for always present applications
             * whose enabled state changed in the configuration
             */
            for (IApplication app : alwaysPresentApplications) {
                if (app.isEnabled(this) && ((apps.get(app) == null) || apps.get(app).equals(0))) {
                    fireIObjectEvent(new IObjectEvent(this, app, IObjectEvent.Type.APPLICATION_ENABLED, -1));
                } else if (!app.isEnabled(this) && (apps.get(app) != null) && (apps.get(app).intValue() > 0)) {
                    fireIObjectEvent(new IObjectEvent(this, app, IObjectEvent.Type.APPLICATION_DISABLED, -1));
                }
            }
        }
    }

    /** Undoable insertion of an element into the panel. */
    protected class InsertElementAtOperation extends AbstractOperation implements IDoManagerOperation {
        private IObject element;
        private int index;
        private Panel panel;
        private Exception exception = null;

        public InsertElementAtOperation(String label, IObject element, int index, Panel panel) {
            super(label);
            addContext(DoManager.getDefaultContext());

            this.element = element;
            this.index = index;
            this.panel = panel;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalInsertElementAt(element, index);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Error in internalInsert()", e);
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalInsertElementAt(element, index);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Error in internalInsert()", e);
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalRemove(index, false);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Error in internalRemove()", e);
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return panel;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        /**
         * Format: [node name][element path][Insert element at panel][panel path], plus [exception]
         * after a failure.
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(element.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(element, '/'));
            sb.append("][");
            sb.append("Insert element at panel");
            sb.append("][");
            sb.append(ObjectUtil.getPath(panel, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }

            return sb.toString();
        }
    }

    /** Undoable removal of an element from the panel. */
    private class RemoveOperation extends AbstractOperation implements IDoManagerOperation {
        private int index;
        private IObject element;
        private Panel panel;
        private boolean resetConfig;
        private Exception exception = null;

        public RemoveOperation(String label, int index, Panel panel, boolean resetConfig) {
            super(label);
            addContext(DoManager.getDefaultContext());

            this.index = index;
            this.element = elements.get(index);
            this.panel = panel;
            this.resetConfig = resetConfig;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalRemove(index, resetConfig);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Error in internalRemove()", e);
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalRemove(index, resetConfig);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Error in internalRemove()", e);
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            try {
                internalInsertElementAt(element, index);
            } catch (Exception e) {
                exception = e;
                Util.log(IStatus.ERROR, "Error in internalInsert()", e);
                return Status.CANCEL_STATUS;
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return panel;
        }

        /**
         * Reports the captured element as removed, unlike the insert operation, which reports
         * nothing.
         */
        public List<IObject> getRemovedIObjects() {
            List<IObject> list = new ArrayList<IObject>();
            list.add(element);
            return list;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(element.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(element, '/'));
            sb.append("][");
            sb.append("Remove from panel");
            sb.append("][");
            sb.append(ObjectUtil.getPath(panel, '/'));
            sb.append(']');
            if (exception != null) {
                sb.append("[" + exception + "]");
            }

            return sb.toString();
        }
    }

    /** Undo/ redo operation for setting panel name. */
    private class SetNameOperation extends AbstractOperation implements IDoManagerOperation {
        private Panel panel;
        private String newName;
        private String oldName;

        public SetNameOperation(String label, Panel panel, String newName, String oldName) {
            super(label);
            addContext(DoManager.getDefaultContext());
            this.panel = panel;
            this.newName = newName;
            this.oldName = oldName;
        }

        public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            if (newName.equals(oldName)) {
                return Status.CANCEL_STATUS;
            }

            panel.setProperty(Keys.TITLE.getKey(), newName);

            if (hasAttachedObjectListeners()) {
                IObjectEvent evt = new IObjectEvent(null, panel, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
                fireIObjectEvent(evt);
            }

            return Status.OK_STATUS;
        }

        public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            panel.setProperty(Keys.TITLE.getKey(), newName);

            if (hasAttachedObjectListeners()) {
                IObjectEvent evt = new IObjectEvent(null, panel, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
                fireIObjectEvent(evt);
            }

            return Status.OK_STATUS;
        }

        public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
            panel.setProperty(Keys.TITLE.getKey(), oldName);

            if (hasAttachedObjectListeners()) {
                IObjectEvent evt = new IObjectEvent(null, panel, IObjectEvent.Type.IOBJECT_NAME_CHANGE, -1);
                fireIObjectEvent(evt);
            }

            return Status.OK_STATUS;
        }

        public IObject getChangedIObject() {
            return null;
        }

        public List<IObject> getRemovedIObjects() {
            return null;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append('[');
            sb.append(panel.getNode().getName());
            sb.append("][");
            sb.append(ObjectUtil.getPath(panel, '/'));
            sb.append("][");
            sb.append("Set panel name");
            sb.append("][");
            sb.append("NAME=" + newName);
            sb.append(']');

            return sb.toString();
        }
    }

    /**
     * Only CP resources are deleted; configuration nodes and children stay as they are.
     */
    public void resetConfiguration() {
        // remove all CP resources from panel
        CPResourceManager.delete(this);
    }

    protected void insertElementAt(IObject element, int index) throws IPPObjectOperationException {
        // Running inside a backward batch groups the insertion with undo steps triggered by it,
        // such as quiet property changes.
        DoManager.getInstance().startBackwardBatch();
        InsertElementAtOperation operation = new InsertElementAtOperation(
                com.zennotec.ipp.impl.objects.Messages.getString("menu.undo.insertOp"), element, index, this);
        DoManager.getInstance().execute(operation);
        DoManager.getInstance().stopBackwardBatch();
    }

    /**
     * Non-containers get a wrapper: the one kept in allWrappers is reused with its name synced,
     * otherwise a new BasicContainer copies the name and cross-reference resources. Each
     * application inside the wrapper or container is counted, elements receives the unwrapped
     * object, and a nav bar node CONTAINER(index+1) with the container's instance id goes to the
     * same index. Example: inserting at 1 into [A, B] adds CONTAINER2 and renames B's node to
     * CONTAINER3.
     */
    protected void internalInsertElementAt(IObject element, int index) throws IPPObjectOperationException {
        IObject nonContainer = null;
        // An element already on the bar gets no IOBJECT_ADD event, so a repeated insert does not
        // announce it twice.
        boolean wasPresent = getChildren().indexOf(element) >= 0;
        if (!(element instanceof IContainer)) {
            nonContainer = element;
            /*
             * Check hashmap for a wrapper that was already created for this
             * object
             */
            if (allWrappers != null && allWrappers.containsKey(element)) {
                /*
                 * Yes, reuse that wrapper
                 */
                element = allWrappers.get(element);

                /*
                 * Sync the names, in case it was changed
                 */
                DoManager.getInstance().stopAddToHistoryState();
                try {
                    element.setName(nonContainer.getName());
                } finally {
                    DoManager.getInstance().startAddToHistoryState();
                }

            } else {
                /*
                 * No, create a basic wrapper
                 */
                element = new BasicContainer(this, element);
                element.setName(nonContainer.getName());
                copyWrapperData(nonContainer, (IContainer)element);
            }
            wrappers.put(nonContainer, (IContainer)element);

            nonContainer.setParent(this);
        }

        element.addIObjectChangeListener(this);

        /*
         * Count the added applications; feed readers whose row count type does
         * not match the panel size are adapted to it.
         */
        for (IObject containerElement : element.getChildren()) {
            if (containerElement.getType() == IObject.Type.APPLICATION) {
                IApplication app = (IApplication)containerElement;
                appAddedRemoved(app, true);

                app = Util.getRealApp(app);
                // A feed reader whose row-count type id does not end with the panel size value is
                // realigned: the descriptor is told the panel size changed and the previous row
                // count is written back. Metadata events and undo history are paused meanwhile, so
                // the change is silent.
                if (app instanceof FeedReader) {
                    PropertyDescriptorImpl dh = (PropertyDescriptorImpl)MetaDataManager
                            .get("CP-SYS-PREFS.PANEL_SIZE"); //$NON-NLS-1$
                    PropertyDescriptorImpl pd = (PropertyDescriptorImpl)MetaDataManager
                            .get("CP-FEED.$ROW_COUNT"); //$NON-NLS-1$

                    Byte panelSize = (Byte)dh.getCurrentValue(this);
                    Integer frameSize = (Integer)pd.getCurrentValue(app);
                    com.zennotec.ipp.core.properties.Type t = pd.getExtendedType(app);
                    if ((t.getId() != null) && (!t.getId().endsWith(panelSize.toString()))) {
                        MetaDataManager.disableEvents();
                        DoManager.getInstance().stopAddToHistoryState();
                        pd.valueChanged(app, dh);
                        pd.setValue(app, frameSize);
                        DoManager.getInstance().startAddToHistoryState();
                        MetaDataManager.enableEvents();
                    }
                }
            }
        }

        elements.add(index, nonContainer == null ? element : nonContainer);
        element.setParent(this);

        ConfigNode cpEntry = new ConfigNode();
        int initialLen = SHELL_CONTAINER_NAME.length();
        cpEntry.setName(SHELL_CONTAINER_NAME.append(index + 1).toString());
        SHELL_CONTAINER_NAME.delete(initialLen, SHELL_CONTAINER_NAME.length());
        cpEntry.setProperty(IPanel.Keys.NAVBAR_CONT_ID.getKey(), element.getInstanceID(this));

        navBar.insertChildAt(cpEntry, index);

        /*
         * Change node names for all following nodes
         */
        for (int i = index + 1; i < elements.size(); i++) {
            ConfigNode toChange = navBar.getChildAt(i);
            toChange.setName(SHELL_CONTAINER_NAME.append(Integer.toString(i + 1)).toString());
            SHELL_CONTAINER_NAME.delete(initialLen, SHELL_CONTAINER_NAME.length());
        }

        if (hasAttachedObjectListeners() && !wasPresent) {
            IObjectEvent evt = new IObjectEvent(this, nonContainer == null ? element : nonContainer,
                    IObjectEvent.Type.IOBJECT_ADD, index);
            fireIObjectEvent(evt);
        }
    }

    /**
     * If we are wrapping an element that is an XRef, then copy the resources
     * of the wrappers of its XRef counterparts to not lose any resource
     * information
     *
     * @param element
     *            the element to be wrapped
     * @param cont
     *            the new wrapper
     */
    protected void copyWrapperData(IObject element, IContainer cont) {
        if (element.isCrossReference()) {
            // Runs only for cross references: for each other cross reference of the same type
            // whose parent is a panel wrapping it, that wrapper's resources are copied into the
            // new wrapper outside the undo history. With several counterparts the copies run one
            // after another.
            List<IObject> crossReferences = Project.getActiveProject().getAllCrossReferencesByType(element);
            for (IObject cf : crossReferences) {
                if (cf == element) {
                    continue;
                }

                if (cf.getParent() instanceof IPanel) {
                    IPanel somePanel = (IPanel)cf.getParent();
                    IContainer someWrapper = somePanel.getWrappers().get(cf);
                    if (someWrapper != null) {
                        /*
                         * Do quiet resource copy
                         */
                        DoManager.getInstance().stopAddToHistoryState();
                        try {
                            CPResourceManager.copy(someWrapper, cont);
                        } finally {
                            DoManager.getInstance().startAddToHistoryState();
                        }
                    }
                }
            }
        }
    }

    /**
     * The index must be below the size. The element and the nav bar node at that index are
     * removed, and later nodes renamed; removing index 0 from [A, B, C] renames B's node to
     * CONTAINER1. A non-container's wrapper leaves wrappers and goes to allWrappers for reuse. A
     * counted application or each application in a removed container is decremented, listeners are
     * detached and IOBJECT_REMOVE fires with index -1.
     */
    protected IObject internalRemove(int index, boolean resetConfig) {
        resetConfig = false;
        if ((index < 0) || (index >= elements.size())) {
            throw new IndexOutOfBoundsException("Bad index: " + index);
        }

        IObject removed = elements.remove(index);
        if (removed == null) {
            return removed;
        }

        removed.setParent(null);
        navBar.remove(index);

        int initialLen = SHELL_CONTAINER_NAME.length();
        for (int i = index; i < elements.size(); i++) {
            ConfigNode toChange = navBar.getChildAt(i);
            toChange.setName(SHELL_CONTAINER_NAME.append(i + 1).toString());
            SHELL_CONTAINER_NAME.delete(initialLen, SHELL_CONTAINER_NAME.length());
        }

        if (!(removed instanceof IContainer)) {
            /* remove existing wrapper and clean its configuration */
            IObject wrapper = wrappers.remove(removed);
            if (wrapper != null) {
                wrapper.removeIObjectChangeListener(this);
            }
            if (resetConfig) {
                wrapper.resetConfiguration();
            }
            // add to hashmap for further reuse
            allWrappers.put(removed, (IContainer)wrapper);
        }

        if (removed.getType() == IObject.Type.APPLICATION && apps.containsKey(removed)) {
            appAddedRemoved((IApplication)removed, false);
        } else if (removed.getType() == IObject.Type.CONTAINER) {
            /*
             * Remove apps in removed container.
             */
            List<IObject> removedElements = removed.getChildren();
            for (IObject element : removedElements) {
                if (element.getType() == IObject.Type.APPLICATION) {
                    appAddedRemoved((IApplication)element, false);
                }
            }
        }

        // cross references keep their configuration
        if (resetConfig && !removed.isCrossReference()) {
            removed.resetConfiguration();
        }

        removed.removeIObjectChangeListener(this);

        if (hasAttachedObjectListeners()) {
            IObjectEvent evt = new IObjectEvent(this, removed, IObjectEvent.Type.IOBJECT_REMOVE, -1);
            fireIObjectEvent(evt);
        }

        return removed;
    }

    /**
     * Enabling adds an uncounted application with count 1, parents it and refires the event with
     * the panel as parent. Disabling removes the application whatever its count, notifies
     * always-present ones, refires, and then resets its configuration inside a backward batch. The
     * refired event is ignored by iObjectStateChanged because this runs under inEventProcess.
     */
    protected void appEnabledDisabled(IObjectEvent evt) {
        IApplication app = (IApplication)evt.getElement();
        IObjectEvent.Type type = evt.getType();
        IObjectEvent evt1 = null;
        boolean remove = false;
        if (type == IObjectEvent.Type.APPLICATION_ENABLED) {
            if (!apps.containsKey(app)) {
                apps.put(app, 1);
                app.setParent(this);
                evt1 = new IObjectEvent(this, app, type, -1);
            }
        } else {
            apps.remove(app);
            remove = true;
            if (app.isAlwaysPresent()) {
                ((AlwaysPresentApplication)app).appDisabled();
            }
            evt1 = new IObjectEvent(this, app, type, -1);
        }

        if (evt1 != null) {
            fireIObjectEvent(evt1);
        }

        if (remove) {
            DoManager.getInstance().startBackwardBatch();
            try {
                app.resetConfiguration();
            } finally {
                DoManager.getInstance().stopBackwardBatch();
            }
        }
    }

    /**
     * Updates the usage count of an application added to or removed from
     * this panel. A compact application whose count drops to zero is
     * removed from the welcome screen.
     *
     * @param app
     *            the IApplication that was removed or added.
     * @param added
     *            is the app removed or addded.
     */
    protected void appAddedRemoved(IApplication app, boolean added) {
        // Adding counts null to 1 and 1 to 2. Removing stores count minus one, e.g. 2 to 1, and
        // drops the entry when it reaches 0. Removing an application that has no count does
        // nothing. For a compact cross reference, countCrossRefs then counts remaining
        // applications of the same real type, and the welcome screen keeps its entry while any
        // remain.
        Integer usageCount = apps.get(app);

        if (added) {
            usageCount = (usageCount == null) ? 1 : (usageCount + 1);
            apps.put(app, usageCount);
        }
        /*
         * An application is only ever removed from the panel if its usage count
         * is zero after we have done a remove.
         */
        else if (usageCount != null) {
            int used = usageCount.intValue() - 1;
            if (used <= 0) {
                apps.remove(app);
                /*
                 * Only compact apps are removed from the welcome screen.
                 */
                if (app.isCompact()) {
                    int count = 0;
                    if (app.isCrossReference()) {
                        count = countCrossRefs(app);
                    }

                    if (count == 0) {
                        compactAppRemoved(app);
                    }
                }
            } else {
                apps.put(app, used);
            }
        }
    }

    /**
     * Removes a compact application from the welcome screen. For a cross
     * reference the first application on the welcome screen of the same
     * real type is removed.
     *
     * @param app the IApplication that has to be removed.
     */
    protected void compactAppRemoved(IApplication app) {
        // A cross reference may differ from the instance shown on the welcome screen, so the first
        // welcome screen application of the same real class is removed instead; only one is
        // removed per call.
        if (app.isCrossReference()) {
            app = Util.getRealApp(app);
            List<IObject> wScreenElements = wScreen.getChildren();
            for (IObject obj : wScreenElements) {
                if (obj instanceof IApplication) {
                    IApplication tmp = Util.getRealApp((IApplication)obj);
                    if (tmp.getClass() == app.getClass()) {
                        wScreen.remove(obj, false);
                        break;
                    }
                }
            }
        } else {
            if (wScreen.getChildren().contains(app)) {
                wScreen.remove(app, false);
            }
        }
    }

    /**
     * Method for counting the applications in the panel of the same real
     * type as the given application.
     *
     * @param app
     *            the IApplication which occurences have to be counted.
     * @return the count
     */
    protected int countCrossRefs(IApplication app) {
        // Counts applications in apps whose real class equals the given application's real class,
        // covering originals and cross references alike.
        app = Util.getRealApp(app);
        int res = 0;
        for (IApplication panelApp : apps.keySet()) {
            panelApp = Util.getRealApp(panelApp);
            if (panelApp.getClass().equals(app.getClass())) {
                res++;
            }
        }

        return res;
    }

    /**
     * Lookup without creation; unlike getNode it accepts any name and returns null when no root
     * matches.
     */
    protected ConfigNode getConfigNode(String name) {
        ConfigNode res = null;
        List<ConfigNode> configurations = getConfigurations();
        for (ConfigNode cfg : configurations) {
            if (cfg.getName().equals(name)) {
                res = cfg;
                break;
            }
        }

        return res;
    }

    protected void loadShell(ZipFile zFile, Properties ippProps) throws Exception {
        // The shell must be stored as XML; a missing entry throws IllegalArgumentException. The
        // parsed root replaces the current shell, navBar and statBar point into it, and each nav
        // bar child's container id is loaded in order, so elements follows the stored nav bar
        // order.
        String shellFile = "configuration/always_present/"
                + (PanelConfiguration.SHELL.isApplication() ? "applications" : "services") + '/'
                + PanelConfiguration.SHELL.getName() + '/' + "config."
                + "xml";
        ZipEntry ze = zFile.getEntry(shellFile);
        if (ze == null) {
            throw new IllegalArgumentException("ZipEntry for shell can not be null: " + shellFile);
        }

        ConfigNode node = getConfigNode(PanelConfiguration.SHELL.getName());
        if (node != null) {
            configurations.remove(node);
        }
        node = XMLUtils.parseXML(zFile.getInputStream(ze));
        navBar = node.getChild(SHELL_NAV_BAR_NAME);
        statBar = node.getChild(SHELL_STAT_BAR_NAME);
        node.addConfigNodeListener(this);
        node.setProperty("IS_ROOT", true);
        configurations.add(node);

        IContainer loader = new BasicContainer();
        int children = navBar.getChildrenCount();
        for (int i = 0; i < children; i++) {
            ConfigNode containerNode = navBar.getChildAt(i);
            int id = ((Integer)containerNode.getProperty(IPanel.Keys.NAVBAR_CONT_ID.getKey())).intValue();

            createContainer(loader, zFile, id, ippProps);
        }
    }

    /**
     * Loads the container with the given instance id. Its own WRAPPER and FIXED_CONTAINER
     * properties decide its role, falling back to the wrapper and fixed lists in ippProps. A fixed
     * group is resolved through the registry, or through the first child's class, and an
     * unresolved group only logs a warning and returns. Wrappers add their first child to elements
     * and wrappers; other containers add themselves. Application usage counts rise per
     * application.
     */
    protected void createContainer(IContainer loader, ZipFile zFile, int id, Properties ippProps) throws Exception {
        IContainer cnt = (IContainer)loader.load(this, zFile, id, ippProps);
        boolean isWrapper = cnt.getProperty("WRAPPER") != null ? ((Boolean)cnt
                .getProperty("WRAPPER")).booleanValue() : isWrapper(ippProps, id);
        String fixed = null;
        if (!isWrapper) {
            fixed = cnt.getProperty("FIXED_CONTAINER") != null ? (String)cnt
                    .getProperty("FIXED_CONTAINER") : findFixed(ippProps, id);
        }
        if (fixed != null) {
            cnt.setGroup(fixed);
            IContainer fixedCont = ObjectsRegistry.getFixedContainers().get(fixed);
            if (fixedCont == null) {
                // we could check if there is a fixed cont associated with the
                // first child app of this cont.
                if (cnt.getChildren().size() > 0) {
                    fixedCont = findFixedContByApp(cnt.getChildren().get(0));
                }
                if (fixedCont == null) {
                    Util.log(IStatus.WARNING, "Read fixed container not on panel list: " + fixed, null);
                    return;
                }
                fixed = fixedCont.getGroup();
                cnt.setGroup(fixed);
            }

            // For each child of the registry's fixed container, the loaded child with the same
            // node name is reused or a fresh copy created, and it is registered as a fixed child
            // of the loaded container.
            List<IObject> children = fixedCont.getChildren();
            for (IObject element : children) {
                IObject found = null;
                for (IObject loaded : cnt.getChildren()) {
                    if (element.getNode().getName().equals(loaded.getNode().getName())) {
                        found = loaded;
                        break;
                    }
                }

                if (found == null) {
                    found = element.create(null);
                }

                cnt.addFixedChild(found);
            }
        }

        if (isWrapper) {
            IObject firstChild = cnt.getChildren().get(0);
            wrappers.put(firstChild, cnt);
            elements.add(firstChild);
            if (firstChild instanceof IApplication) {
                /* increase count for application added */
                IApplication appElement = (IApplication)firstChild;
                int usage = (apps.containsKey(appElement)) ? apps.get(appElement).intValue() : 0;
                apps.put(appElement, usage + 1);
            }

            cnt.setWrapper(true);

            DoManager.getInstance().stopAddToHistoryState();
            try {
                firstChild.setParent(this);

                // set and copy icon info
                PropertyDescriptor iconPd = cnt.getLinkIconPd(cnt.getChildren().get(0));
                if (iconPd != null) {
                    String val = (String)iconPd.getCurrentValue(cnt);
                    if (val != null && val.length() != 0) {
                        cnt.getChildren().get(0).setIppProperty(IContainer.Keys.ICON.getKey(), val);
                    }
                }
            } finally {
                DoManager.getInstance().startAddToHistoryState();
            }
        } else {
            elements.add(cnt);

            for (IObject element : cnt.getChildren()) {
                if (element instanceof IApplication) {
                    /* increase count for application added */
                    IApplication appElement = (IApplication)element;
                    int usage = (apps.containsKey(element)) ? apps.get(element).intValue() : 0;
                    apps.put(appElement, usage + 1);
                }
            }
        }
        cnt.setParent(this);
        cnt.addIObjectChangeListener(this);
    }

    /**
     * Matches on exact class of fixed children. The break only ends the inner loop, so when
     * several fixed containers match, the last one in the map's iteration order is returned.
     */
    protected IContainer findFixedContByApp(IObject app) {
        IContainer res = null;
        Map<String, IContainer> fixedCnts = ObjectsRegistry.getFixedContainers();
        for (IContainer cnt : fixedCnts.values()) {
            List<IObject> fixedApps = cnt.getFixedChildren();
            for (IObject fixedApp : fixedApps) {
                if (app.getClass() == fixedApp.getClass()) {
                    res = cnt;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Tokens are trimmed and empty or non-numeric tokens skipped: for "12,15," and id 15 the
     * result is true. No properties or no list gives false.
     */
    protected boolean isWrapper(Properties p, int id) {
        if (p == null) {
            return false;
        }

        boolean res = false;

        String wrappers = p.getProperty(WRAPPER_CONTAINERS_PROP);
        if(wrappers == null) return false;

        StringTokenizer st = new StringTokenizer(wrappers, ",");
        while (st.hasMoreTokens()) {
            String idCandidate = st.nextToken();
            idCandidate = idCandidate.trim();
            if (idCandidate.length() <= 0) {
                continue;
            }

            try {
                int tmp = Integer.parseInt(idCandidate);
                if (tmp == id) {
                    res = true;
                    break;
                }
            } catch (NumberFormatException nfe) {
                // Eat, reading user input
            }
        }

        return res;
    }

    /**
     * For "12:groupA,15:groupB" and id 15 the result is "groupB". Only the first colon splits, so
     * a group may contain further colons; tokens without a colon or with a non-numeric id are
     * skipped.
     */
    protected String findFixed(Properties p, int id) {
        if (p == null) {
            return null;
        }

        String res = null;
        String fixedList = p.getProperty(FIXED_CONTAINERS_PROP);
        if (fixedList == null) {
            return fixedList;
        }

        StringTokenizer st = new StringTokenizer(fixedList, ",");
        while (st.hasMoreTokens()) {
            String fixedGroup = st.nextToken();
            fixedGroup = fixedGroup.trim();
            int sep = fixedGroup.indexOf(':');
            if (sep == -1) {
                continue;
            }

            String idString = fixedGroup.substring(0, sep);
            try {
                int tmp = Integer.parseInt(idString);
                if (tmp == id) {
                    res = fixedGroup.substring(sep + 1, fixedGroup.length());
                    break;
                }
            } catch (NumberFormatException nfe) {
                // Eat, reading user input
            }
        }

        return res;
    }

    protected void loadWelcomeScreen(ZipFile file, Properties ippProps) throws IOException,
            NotSupportedFeatureException {
        // Resources registered for the welcome screen during loading are deleted right after it is
        // loaded.
        wScreen.load(this, file, -1, ippProps);
        CPResourceManager.delete(wScreen);
    }

    /**
     * getNode creates the CP-DEVICE-INFO root when needed. Empty customer fields are stored as
     * null, so "" and null end up the same.
     */
    public void setDeviceInfoForPanel(CustomerData customerData) {
        ConfigNode deiceInfo = getNode("CP-DEVICE-INFO");

        String value = customerData.getName();
        deiceInfo.setProperty("$NAME", "".equals(value) ? null : value);
        value = customerData.getStreet();
        deiceInfo.setProperty("$STREET", "".equals(value) ? null : value);
        value = customerData.getNumber();
        deiceInfo.setProperty("$STREET_NUMBER", "".equals(value) ? null : value);
        value = customerData.getPlace();
        deiceInfo.setProperty("$CITY", "".equals(value) ? null : value);
        value = customerData.getZipCode();
        deiceInfo.setProperty("$POST_CODE", "".equals(value) ? null : value);
        value = customerData.getTelephone();
        deiceInfo.setProperty("$TELEPHONE", "".equals(value) ? null : value);
        value = customerData.getFax();
        deiceInfo.setProperty("$FAX", "".equals(value) ? null : value);
    }

    protected void doSRCConfiguration() {
        // Builds SCR > CP-AUTOMATION with COMMANDS > DP_COMMANDS and SEQUENCES > SEQUENCE0, then
        // writes the defaults of two SCR descriptors through setValue so their dependent settings
        // follow.
        ConfigNode base = getNode(PanelConfiguration.SCR.getName());
        ConfigNode automation = new ConfigNode();
        automation.setName("CP-AUTOMATION");
        base.addChild(automation);
        ConfigNode cmds = new ConfigNode();
        cmds.setName("COMMANDS");
        automation.addChild(cmds);
        ConfigNode dpCommands = new ConfigNode();
        dpCommands.setName("DP_COMMANDS");
        cmds.addChild(dpCommands);
        ConfigNode sequences = new ConfigNode();
        sequences.setName("SEQUENCES");
        automation.addChild(sequences);
        ConfigNode seq = new ConfigNode();
        seq.setName("SEQUENCE0");
        sequences.addChild(seq);

        /* trigger dependencies */

        PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get("CP-SCR.DIA_SHARE");
        if (pd != null) {
            pd.setValue(this, pd.getDefaultValue(this));
        }
        pd = (PropertyDescriptor)MetaDataManager.get("CP-SCR.DIA_PATH");
        if (pd != null) {
            pd.setValue(this, pd.getDefaultValue(this));
        }

    }

    /**
     * Does nothing when the user-language descriptor is unknown.
     */
    private void initAvailableLanguages() {
        PropertyDescriptor pdLang = (PropertyDescriptor)MetaDataManager.get(USER_LANG_PROP);
        if (pdLang == null) {
            return;
        }
        setAvailableLanguages();
    }

    public void setAvailableLanguages() {
        PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(AVAILABLE_LANGS_PROP);
        if (pd != null) {
            pd.setValue(this, getCurrentLanguages());
        }
    }

    /**
     * Lists current candidates for available languages based on resources already used in panel and supported
     * languages by the IPP
     *
     * @return languages list(i.e. en,de,sv)
     */
    private String getCurrentLanguages() {
        // Order: supported locales first, then panel resource languages not yet listed, then the
        // default CP language if missing. Example: supported [en, de], resources [de, sv], default
        // en gives "en,de,sv".
        StringBuffer lang = new StringBuffer();
        List<String> list = CPResourceManager.getAvailableLanguages(this);
        List<String> defLangs = LocalizationUtil.listSupportedLocales();
        if (defLangs == null) {
            defLangs = new ArrayList<String>();
        }
        if (list != null) {
            for (String locale : list) {
                if (!defLangs.contains(locale)) {
                    defLangs.add(locale);
                }
            }
        }
        String engLang = Project.getActiveProject().getDefaultCPLanguage().toString();
        if (!defLangs.contains(engLang)) {
            defLangs.add(engLang);
        }
        for (int i = 0; i < defLangs.size(); i++) {
            lang.append(defLangs.get(i));
            if (i < defLangs.size() - 1) {
                lang.append(',');
            }
        }
        return lang.toString();
    }

    /**
     * Finds out if cross reference has a parent in panel that can be spot by searching root for cross reference(spotted
     * by instance ID) and all already cross references by given cross reference.
     *
     * @param crossRef
     * @param panel
     * @return
     */
    private static boolean isCrossReferenceParentInPanel(IObject crossRef, IPanel panel) {
        // With no parent the answer is false. A non-cross-reference parent counts when the cross
        // reference's root is this panel; a cross-reference parent counts when any cross reference
        // of its type has this panel as root.
        IObject parent = crossRef.getParent();
        if (parent == null) {
            return false;
        } else if ((!parent.isCrossReference()) && panel.equals(Util.getRoot(crossRef))) {
            return true;
        } else if (parent.isCrossReference()) {
            List<IObject> parentCrossRefs = Project.getActiveProject().getAllCrossReferencesByType(parent);
            if (parentCrossRefs == null) {
                return false;
            }
            for (IObject parentCrosRef : parentCrossRefs) {
                if (panel.equals(Util.getRoot(parentCrosRef))) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<IPrintData> getPrintInfo(boolean printChildrenInfo, int infoToPrint) {
        List<IPrintData> printableTables = new ArrayList<IPrintData>();

        printableTables.add(new PrintHeadingData(PrintHeadingData.HeadingType.HEADING_1, Messages.getString("printAll.panel")
                .toUpperCase() + ": " + getName()));
        /* printing Panel properties */
        if ((infoToPrint & IppPrintDetailsDialog.DEFAULT_SETTINGS) > 0) {
            // DEFAULT_SETTINGS adds the panel properties table.
            printableTables.add(ObjectUtil.getPropertiesPrintTable(this));
        }

        /* create navigation table and then populate it from containers print info. */
        int tablesIndex = printableTables.size() > 0 ? printableTables.size() : 1;
        PrintTableData pNavigationTable = new PrintTableData(Messages.getString("printAll.panel.containers"),
                new String[] { Messages.getString("dialog.listObjects.path"),
                Messages.getString("printAll.icon") });
        pNavigationTable.setColWidths(new byte[] { 70, 30 });

        Vector<IObject> children = getChildren();
        BasicContainer container = null;
        List<IPrintData> tables = null;
        PrintTableData contInfo = null;
        for (IObject child : children) {
            // Containers print themselves; other elements print through their wrapper, and an
            // element with none is skipped. The first table's rows join the navigation table; a
            // BasicContainer with other than one child adds all its tables, otherwise tables from
            // index 1 on are added.
            container = child instanceof BasicContainer ? (BasicContainer)child : getContainer(child);
            if(container == null) {
                continue;
            }
            tables = container.getPrintInfo(printChildrenInfo, infoToPrint);

            contInfo = (PrintTableData)container.getPrintInfo(printChildrenInfo, infoToPrint).get(0);
            pNavigationTable.getTableData().addAll(contInfo.getTableData());
            if (tables.size() == 1) {
                continue;
            }
            if (child instanceof BasicContainer) {
                int count = container.getChildren().size();
                /* only add if we have more then one child in case of a CF */
                if (count != 1) {
                    printableTables.addAll(tables);
                    continue;
                }
            }

            for (int i = 1; i < tables.size(); i++) {
                printableTables.add(tables.get(i));
            }
        }

        printableTables.add(tablesIndex, pNavigationTable);

        // Welcome screen tables follow the containers, then tables of enabled always-present
        // applications.
        List<IPrintData> welcomeTables = wScreen.getPrintInfo(printChildrenInfo, infoToPrint);
        /* add welcome screen information */
        if (welcomeTables != null) {
            printableTables.addAll(welcomeTables);
        }

        /* add always present services information */
        List<IPrintData> childTables = null;
        for (IApplication app : alwaysPresentApplications) {
            if (!app.isEnabled(this)) {
                continue;
            }

            childTables = app.getPrintInfo(printChildrenInfo, infoToPrint);
            if (childTables != null) {
                printableTables.addAll(childTables);
            }
        }

        return printableTables;
    }

    /**
     * The parent container is used when there is one; otherwise the parent must be a panel and its
     * wrapper for the object is returned, or null if it has none.
     */
    public BasicContainer getContainer(IObject object) {
        boolean inContaimer = object.getParent() instanceof IContainer;
        IContainer container;
        if (inContaimer) {
            container = (IContainer)object.getParent();
        } else {
            container = ((IPanel)object.getParent()).getWrappers().get(object);
        }
        return (BasicContainer)container;
    }

    protected boolean isScreenCompatible(IScreen screen) {
        // P9 panels accept STANDARD, SWAP, ROOM and PLAN screens; P12 panels the matching ...5
        // types. A screen whose config name equals PLAN's is refused when the panel already
        // contains a floor plan.
        CSType csType = (CSType)screen.getScreenSubType();
        boolean res = (((csType == CSType.STANDARD) || (csType == CSType.SWAP) ||
                (csType == CSType.ROOM) || (csType == CSType.PLAN)) && (getPanelType() == IPanel
                .Types.P9)) || (((csType == CSType.STANDARD5) || (csType == CSType.SWAP5) ||
                (csType == CSType.ROOM5) || (csType == CSType.PLAN5)) && (getPanelType() == IPanel.Types.P12));

        if (csType.getConfigName().equals(CSType.PLAN.getConfigName()) && ObjectUtil.containsFloorPlan(this)) {
            res = false;
        }

        return res;
    }

    /**
     * This class reports P9; canAdd and isScreenCompatible base their limits on this value.
     */
    public IPanel.Types getPanelType() {
        return IPanel.Types.P9;
    }

    public IStatus canAdd(IObject obj, IObject source, IGenericContainer.OperationType op) {
        IStatus result = Status.OK_STATUS;
        // An application is refused when the panel already counts one of the same real class and
        // either the operation is a DROP_COPY of a non-cross-reference entry or the real objects
        // differ. On P9 panels a feed reader above the maximum row count, a short timer value
        // above 4 or a camera value above 8 cancels.
        if (obj instanceof IApplication) {
            IApplication tmp = Util.getRealApp((IApplication)obj);
            if (apps != null) {
                IApplication tmp1 = null;
                for (IApplication app : apps.keySet()) {
                    tmp1 = Util.getRealApp(app);
                    if ((tmp1.getClass() == tmp.getClass()) && ((
                            (op == IGenericContainer.OperationType.DROP_COPY && !app.isCrossReference())) || (tmp != tmp1)))
                    {
                        result = Util.makeStatus(IStatus.ERROR,
                                com.zennotec.ipp.impl.objects.Messages.getString("Panel.application.already.added"),
                                ": " + tmp.getName());
                    }
                }
            }

            IPanel.Types panelType = getPanelType();
            if ((result == Status.OK_STATUS) && (tmp instanceof FeedReader)) {
                if (panelType == IPanel.Types.P9) {
                    int maxHeight = panelType.getMaxRowCount();
                    FeedReader fr = (FeedReader)tmp;

                    if (fr.getHeight() > maxHeight) {
                        result = Status.CANCEL_STATUS;
                    }
                }
            } else if ((result == Status.OK_STATUS) && (tmp instanceof ShortTimer)) {
                byte b = ((Byte)tmp.getProperty("CP-SRTTMR.TIMER")).byteValue();
                if ((b > 4) && (panelType == IPanel.Types.P9)) {
                    result = Status.CANCEL_STATUS;
                }
            } else if ((result == Status.OK_STATUS) && (tmp instanceof Camera)) {
                byte b = ((Byte)tmp.getProperty("CP-CAM.CAMERA")).byteValue();
                if ((b > 8) && (panelType == IPanel.Types.P9)) {
                    result = Status.CANCEL_STATUS;
                }
            }
        } else if (obj instanceof IContainer) {
            // A fixed group may appear once per panel; a container of a group already present is
            // allowed only as a DROP_MOVE from that container's own parent. Unless dragged from
            // the library, each child is then checked recursively and the first refusal wins.
            IContainer cnt = (IContainer)obj;
            String group = cnt.getGroup();
            if (group != null) {
                for (IObject tmp : elements) {
                    if ((tmp instanceof IContainer) && group.equals(((IContainer)tmp).getGroup())) {
                        if ((source != tmp.getParent()) || (op != IGenericContainer.OperationType.DROP_MOVE)) {
                            // a fixed container already on the panel may only be moved
                            result = Util.makeStatus(IStatus.ERROR,
                                    com.zennotec.ipp.impl.objects.Messages.getString("Panel.fixed.cnt.already.added"),
                                    ": " + tmp.getName());
                            break;
                        }
                    }
                }
            }

            if ((result == Status.OK_STATUS)
                    && (ObjectsRegistry.getCurrentDragComponent() != ObjectsRegistry.DRAG_COMPONENT_LIBRARY)) {
                for (IObject child : cnt.getChildren()) {
                    IStatus canAdd = canAdd(child, obj, op);
                    if (canAdd != Status.OK_STATUS) {
                        result = canAdd;
                        break;
                    }
                }
            }
        } else if (obj instanceof IScreen) {
            // An incompatible screen is cancelled, as is a screen holding any operation, direct or
            // wrapped, that is not visible on this panel.
            IScreen screen = (IScreen)obj;
            if (!isScreenCompatible(screen)) {
                return Status.CANCEL_STATUS;
            }

            Vector<IObject> controlFrames = screen.getChildren();
            for (int i = 0; i < controlFrames.size(); i++) {
                BasicOperation oper = null;
                if (controlFrames.get(i) instanceof BasicOperation) {
                    oper = (BasicOperation)controlFrames.get(i);
                } else if (controlFrames.get(i) instanceof OperationWrapper) {
                    IOperation opObj = ((OperationWrapper)controlFrames.get(i)).getRealObject();
                    if (opObj instanceof BasicOperation) {
                        oper = (BasicOperation)opObj;
                    }
                }

                if (oper != null && !oper.isVisible(this)) {
                    result = Status.CANCEL_STATUS;
                    break;
                }
            }
        }
        return result;
    }

    public void ConfigNodeChanged(ConfigNode node) {
        // Only root nodes carrying an $UPDATED timestamp matter; the timestamp is passed to the
        // shell root through updateRoot, and nodes without a timestamp change nothing.
        Boolean isRoot = (Boolean)node.getProperty("IS_ROOT");
        if (isRoot == null || !isRoot.equals(Boolean.TRUE)) {
            return;
        }
        Long timestamp = (Long)node.getProperty("$UPDATED");
        if (timestamp == null) {
            return;
        }
        ConfigNode shellConfig = null;
        if (configurations != null) {
            for (ConfigNode n : configurations) {
                if (n.getName() != null && n.getName().equals(PanelConfiguration.SHELL.getName())) {
                    shellConfig = n;
                    break;
                }
            }
        }

        if (shellConfig != null) {
            shellConfig.updateRoot(timestamp.longValue());
        }
    }
}
