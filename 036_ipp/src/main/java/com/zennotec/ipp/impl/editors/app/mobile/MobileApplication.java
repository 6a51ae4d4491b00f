/*
 * Provides the always-present mobile settings application, whose configuration holds numbered sets
 * SET1, SET2 and so on. Each set has a CONFIGS child mapping an object type name to a
 * comma-separated list of instance ids, where an empty value selects every object of that type.
 * validateConfiguration gathers the panel's screens and operations by type, and validateSet
 * removes ids and types that no longer exist. This pruning runs before saving, before opening the
 * editor dialog and at the start of isValid. isValid then reports errors for empty set names or an
 * inactive UPnP service, and warnings for selected screens that contain no selected object.
 */
package com.zennotec.ipp.impl.editors.app.mobile;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IOperation;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;
import com.zennotec.ipp.objects.screens.Room;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

import org.eclipse.swt.widgets.Composite;

/**
 * 
 * Implements a mobile application.
 * 
 */
public class MobileApplication extends AlwaysPresentApplication {


    private static final String XML_ID = "Mobile";

    private static final String CONFIG_ID = "CP-MOBILE";

    private static final String ENABLER_PD_ID = "CP-ADDAPPS.MOBILE";

    static {

        // The metadata XML and its language-specific properties are loaded once, when the class is
        // initialised; a RuntimeException is logged instead of stopping class loading.
        try {

            MetaDataManager.load(XML_ID, MobileApplication.class.getResourceAsStream(XML_ID
                    + ".xml"), MobileApplication.class.getResourceAsStream(XML_ID + "_"
                    + MetaDataManager.getLocalizationLanguage() + ".properties"));
        } catch (RuntimeException e) {
            LogUtil.logError(MobileApplication.class, "error loading configuration XML", e);
        }
    }

    public MobileApplication() throws IPPObjectOperationException {
        this(null);
    }

    public MobileApplication(IGenericContainer parent) throws IPPObjectOperationException {
        super(parent, false);
        // The default configuration is built before the object registers as a metadata listener.
        initConfiguration();
        MetaDataManager.addMetaDataListener(this);
    }

    protected String getAppSavePath() {
        return "singletons";
    }

    protected String getPDName() {
        return ENABLER_PD_ID;
    }

    protected String getCfgName() {
        return CONFIG_ID;
    }

    protected String getGenericID() {
        return XML_ID;
    }

    protected PropertyDescriptor getNamePD() {
        // The title descriptor is looked up under the inherited cfgName followed by .TITLE.
        return (PropertyDescriptor) MetaDataManager.get(cfgName + "." + "TITLE");
    }

    public String getGroup() {
        return "app.group.settings";
    }

    public boolean hasCustomEditor() {
        return true;
    }

    public boolean isCompact() {
        return false;
    }

    public Status isValid() {

        IPanel panel = ObjectUtil.getParentPanel(this);
        // Pruning comes first, so the checks below see only ids and types that still exist in the
        // panel.
        validateConfiguration(panel);

        CPResourceManager manager = CPResourceManager.getInstance(panel);
        String errorMessage = "";
        String warningMessage = "";

        Hashtable<String, Set<IObject>> allPanelElements = parsePanelByType(panel); // All panel
                                                                                    // elements by
                                                                                    // type

        ConfigNode root = getNode();
        ConfigNode setNode = null;

        // Parse Sets and check for empty names and screens
        for (int i = 1; (setNode = root.getChild("SET" + i)) != null; i++) {

            String name = manager.get(this, "SET" + i + ".NAME");

            // Set name problems are errors, while empty screens are only warnings, and each
            // message line carries the set number for the user.
            if (name == null || name.equals("")) {

                errorMessage += Messages.getString("consistency.check.error.empty.name") + " " + i
                        + System.getProperty("line.separator");
            }

            List<IObject> emptyScreens = findEmptyScreens(setNode, allPanelElements, panel);

            for (IObject screen : emptyScreens) {

                StringBuffer sb = new StringBuffer();
                sb.append(screen.getName()).append(" ")
                        .append(Messages.getString("consistency.check.error.mobile.empty.screen.1"))
                        .append(" ").append(i).append(" ").append(name).append(" ")
                        .append(Messages.getString("consistency.check.error.mobile.empty.screen.2"))
                        .append(System.getProperty("line.separator"));
                warningMessage += sb.toString();
            }
        }

        // Check UPnP Server
        boolean hasUpnpService = true;
        if (panel != null) {

            List<ConfigNode> panelConfigs = panel.getConfigurations();
            for (ConfigNode node : panelConfigs) {

                if (node.getName().equals("CP-UPNP")) {

                    Boolean active = (Boolean) node.getProperty("ACTIVE");

                    if (active != null && !active) {

                        hasUpnpService = false;
                    }
                    // Only the first CP-UPNP configuration found is considered.
                    break;
                }
            }
        }
        if (!hasUpnpService) {
            errorMessage += Messages.getString("consistency.check.error.missing.upnp");
        }

        // When there are errors, any warnings are dropped from the result.
        if (!"".equals(errorMessage)) {

            return new Status(IStatus.ERROR, "dummy", errorMessage, this);
        } else if (!"".equals(warningMessage)) {

            return new Status(IStatus.WARNING, "dummy", warningMessage.toString(), this);
        }

        return Status.OK_STATUS;
    }

    /**
     * Parse all panel by type build a hashtable: <key> = <object type>, <value> = <list of all
     * objects of this type>
     * 
     * @param panel
     * @return
     */
    private Hashtable<String, Set<IObject>> parsePanelByType(IPanel panel) {

        // Elements are gathered from the welcome screen's subtree and the panel's subtree; an
        // object reached from both is listed twice, but the HashSet per type keeps it once.
        ArrayList<IObject> elements = new ArrayList<IObject>();
        IObject ws = panel.getWelcomeScreen();
        elements.add(ws);
        initChildren(elements, ws);
        initChildren(elements, panel);

        Hashtable<String, Set<IObject>> result = new Hashtable<String, Set<IObject>>();

        for (IObject el : elements) {

            // The type key is the object's configuration node name, the same key used in a set's
            // CONFIGS properties.
            String config = el.getNode().getName();
            Set<IObject> values = result.get(config);

            if (values == null) {
                values = new HashSet<IObject>();
            }

            values.add(el);
            result.put(config, values);
        }
        return result;
    }

    private Hashtable<String, Set<IObject>> parseConfigByType(
            Hashtable<String, Object> configProps, Hashtable<String, Set<IObject>> allElements,
            IPanel panel) {
        Hashtable<String, Set<IObject>> result = new Hashtable<String, Set<IObject>>();

        if (configProps == null) {
            return result;
        }

        for (String key : configProps.keySet()) {

            // These keys are not object lists: CP-SHELL and CP-CONT are the entries written by
            // initConfiguration, and ROOM is removed from every set by validateSet.
            if ("CP-SHELL".equals(key) || "CP-CONT".equals(key) || "ROOM".equals(key)) {
                continue;
            }

            String configValues = (String) configProps.get(key);
            Set<IObject> allElementsValues = allElements.get(key);

            // An empty value selects every panel object of that type. Because validateSet has
            // already removed types with no objects, each remaining key has a set here.
            if (configValues.equals("")) {

                for (IObject el : allElementsValues) {

                    Set<IObject> values = result.get(key);

                    if (values == null) {
                        values = new HashSet<IObject>();
                    }

                    values.add(el);
                    result.put(key, values);
                }
            } else {

                // Each id is matched against the panel-relative instance id; Integer.parseInt
                // throws NumberFormatException for a token that is not a number.
                StringTokenizer st = new StringTokenizer(configValues, ",");

                while (st.hasMoreTokens()) {

                    String token = st.nextToken();
                    Integer id = Integer.parseInt(token);

                    for (IObject el : allElementsValues) {

                        if (el.getInstanceID(panel) == id.intValue()) {

                            Set<IObject> values = result.get(key);

                            if (values == null) {

                                values = new HashSet<IObject>();
                            }

                            values.add(el);
                            result.put(key, values);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Finds all empty screens in a set.
     * 
     * @param setNode
     * @param allPanelElements
     * @return
     */
    private List<IObject> findEmptyScreens(ConfigNode setNode,
            Hashtable<String, Set<IObject>> allPanelElements, IPanel panel) {

        List<IObject> result = new LinkedList<IObject>();

        // The set's selection is resolved to objects once, and each screen check below then tests
        // membership in that result.
        ConfigNode configs = setNode.getChild("CONFIGS");
        Hashtable<String, Object> props = configs.getProperties();

        Hashtable<String, Set<IObject>> allConfigElements = parseConfigByType(props,
                allPanelElements, panel);

        if (props != null) {

            // Only control screens and the welcome screen are checked, each selected either
            // wholesale by an empty value or by listed ids, as in parseConfigByType.
            String[] screenKeys = { "CP-CS", "CP-WELCOME" };

            for (String csKey : screenKeys) {

                Set<IObject> elems = allPanelElements.get(csKey);

                String screens = (String) props.get(csKey);

                if (screens != null) {

                    if (screens.equals("")) {

                        // all screens
                        for (IObject el : elems) {

                            if (isScreenEmpty(el, allConfigElements, allPanelElements)) {
                                result.add(el);
                            }
                        }
                    } else {

                        // particular screens
                        StringTokenizer st = new StringTokenizer(screens, ",");

                        while (st.hasMoreTokens()) {

                            String token = st.nextToken();
                            Integer id = Integer.parseInt(token);

                            for (IObject el : elems) {

                                if (el.getInstanceID(panel) == id.intValue()
                                        && isScreenEmpty(el, allConfigElements, allPanelElements)) {
                                    result.add(el);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    private boolean isScreenEmpty(IObject screen,
            Hashtable<String, Set<IObject>> config, Hashtable<String, Set<IObject>> elemsByConfig) {

        // Only direct children are checked: a screen is non-empty as soon as one child is in the
        // set's selection for that child's type, and a screen with no children counts as empty.
        Vector<IObject> children = screen.getChildren();

        if (children != null) {

            for (IObject child : children) {

                String childType = child.getNode().getName();
                Set<IObject> childrenByType = config.get(childType);

                if (childrenByType != null) {

                    if (childrenByType.contains(child)) {

                        return false;
                    }
                }
            }
        }

        return true;
    }

    public void resetConfiguration() {
        // The configuration is cleared before the default single set is rebuilt, so no old sets
        // remain.
        configuration.clearAll();
        initConfiguration();
    }

    private void initConfiguration() {
        // The application is hidden from the library; the first set is named through the resource
        // manager, and its CONFIGS node starts with CP-SHELL "-1" and an empty CP-CONT.
        setIppProperty("IPP.HideInLibrary", Boolean.TRUE);

        IPanel panel = ObjectUtil.getParentPanel(this);
        CPResourceManager manager = CPResourceManager.getInstance(panel);

        manager.set(this, "SET1.NAME", "Name 1");

        ConfigNode set1 = new ConfigNode();
        set1.setName("SET1");

        ConfigNode configs = new ConfigNode();
        configs.setName("CONFIGS");
        set1.addChild(configs);
        configs.setProperty("CP-SHELL", "-1");
        configs.setProperty("CP-CONT", "");

        configuration.addChild(set1);
    }

    /**
     * Open the mobile settings dialog
     */
    public void createComponent(Composite parent) {
        // Stale ids are pruned before the dialog opens, so it never shows objects that are gone.
        validateConfiguration(ObjectUtil.getParentPanel(this));
        new MobileEditorLogic(parent.getShell(), this).open();
    }

    /**
     * Validating set. Check all elements in property. Remove non-existent elements. If all
     * universal and all definite values are absent, remove property.
     * 
     * @param configs
     * @param allConfigs
     */
    private void validateSet(ConfigNode configs, Hashtable<String, Set<Integer>> allConfigs) {

        Hashtable<String, Object> props = configs.getProperties();

        if (props == null) {
            return;
        }

        List<String> toRemove = new ArrayList<String>();
        // ROOM is removed from every set without any check.
        toRemove.add("ROOM");

        for (String key : props.keySet()) {

            if ("CP-SHELL".equals(key) || "CP-CONT".equals(key)) {
                continue;
            }

            Set<Integer> values = allConfigs.get(key);

            // A type with no objects left in the panel is dropped from the set entirely.
            if (values == null) {

                toRemove.add(key);
            } else {

                String configValue = (String) props.get(key);

                // An empty value selects every object of that type and is kept as it is.
                if ("".equals(configValue)) {
                    continue;
                }

                StringTokenizer st = new StringTokenizer(configValue, ",");
                StringBuffer sb = new StringBuffer();

                // Only ids that still exist are kept, in their original order. For "3,7,9" with 3
                // and 9 remaining, the result is "3,9"; with none remaining, the key is removed.
                while (st.hasMoreTokens()) {

                    String idText = st.nextToken();
                    Integer id = Integer.parseInt(idText);

                    if (values.contains(id)) {
                        sb.append(id).append(",");
                    }
                }

                if (sb.length() > 0) {

                    sb.deleteCharAt(sb.length() - 1);

                    // The property is rewritten only when filtering changed it; replacing the
                    // value of an existing key does not change the key set being iterated.
                    if (!sb.toString().equals(configValue)) {
                        props.put(key, sb.toString());
                    }
                } else {
                    toRemove.add(key);
                }
            }
        }

        // Removals are collected during the loop and done afterwards, so the key set is not
        // changed while it is being iterated.
        for (String key : toRemove) {
            configs.remove(key);
        }
    }

    @SuppressWarnings("unchecked")
    private void initChildren(ArrayList<IObject> elements, IObject parent) {

        Vector<IObject> children = parent.getChildren();

        if (children != null) {

            for (IObject child : children) {

                // Because && binds tighter than ||, any IScreen is collected, while an IOperation
                // is collected only if it is not a Room. The recursion descends into every child
                // whether it was collected or not.
                if (child instanceof IScreen || child instanceof IOperation
                        && !(child instanceof Room)) {
                    elements.add(child);
                }
                initChildren(elements, child);
            }
        }
    }

    /**
     * Checking for non-existent objects.
     * 
     * @param panel
     */
    @SuppressWarnings("unchecked")
    private void validateConfiguration(IPanel panel) {

        ArrayList<IObject> elements = new ArrayList<IObject>();
        IObject ws = panel.getWelcomeScreen();
        elements.add(ws);
        initChildren(elements, ws);
        initChildren(elements, panel);

        Hashtable<String, Set<Integer>> elemsByConfig = new Hashtable<String, Set<Integer>>();

        for (IObject el : elements) {

            String config = el.getNode().getName();
            Set<Integer> values = elemsByConfig.get(config);

            if (values == null) {
                values = new HashSet<Integer>();
            }

            // Here each type maps to instance ids rather than objects, which is the form
            // validateSet compares against.
            values.add(el.getInstanceID(panel));
            elemsByConfig.put(config, values);
        }

        ConfigNode root = getNode();

        if (root != null) {

            ConfigNode setNode = null;

            for (int i = 1; (setNode = root.getChild("SET" + i)) != null; i++) {

                ConfigNode configs = setNode.getChild("CONFIGS");

                if (configs != null) {
                    validateSet(configs, elemsByConfig);
                }
            }
        }
    }

    @Override
    public void save(IPanel panel, ZipOutputStream out) throws IOException {
        // Pruning before the superclass save keeps ids of deleted objects out of the stored
        // configuration.
        validateConfiguration(panel);
        super.save(panel, out);
    }

    public boolean isTemplateSupported() {
        return false;
    }

    public boolean isPasteboardSupported() {
        return false;
    }

    public boolean isCrossReferenceSupported() {
        return false;
    }

    @Override
    protected void appEnabled() {
        super.appEnabled();
        // Enabling the application always starts it from the default single-set configuration,
        // discarding any earlier sets.
        resetConfiguration();
    }
}
