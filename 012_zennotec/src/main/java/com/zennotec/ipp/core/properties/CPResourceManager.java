package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.TemplateFilesHolder;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.editor.EditorChanger;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.ProjectManager;
import com.zennotec.ipp.impl.core.actions.ProjectAction;
import com.zennotec.ipp.impl.core.dialogs.CreateDialogImpl;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.core.util.CoreUtils;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.query.Query;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Manages the localized properties and the resources of panels and all their objects. Properties are cached in memory and
 * persisted in a properties DB.
 *
 * @see ObjectsRegistry#getCpResourceProvider()
 */
public class CPResourceManager {
    /**
     * Directories are relative to a panel work directory. descriptionKeys and filters are parallel
     * arrays: entry i describes the ';'-separated pattern list i.
     */
    public static enum ResourceType {
        SOUND("resources/sounds", new String[] { Messages.getString("cp.resource.manager.sound.files") }, //$NON-NLS-1$
                new String[] { "*.wav;*.wavz" }), //$NON-NLS-1$
        IMAGE("resources/images", new String[] { Messages.getString("cp.resource.manager.image.files") }, //$NON-NLS-1$
                new String[] { "*.png;*.gif;*.jpg;*.bmp" }), //$NON-NLS-1$
        LOCALE("localization", null, null), //$NON-NLS-1$
        SKIN("resources/skin", null, null), //$NON-NLS-1$
        /**
         * GENERIC has no directory of its own; it comes from the property's CPResourceDescriptor.
         */
        GENERIC(null, null, null);

        public final String dir;
        public final String[] descriptionKeys;
        private String[] filters;

        private ResourceType(String directory, String[] descriptionKeys, String[] filters) {
            dir = directory;
            this.descriptionKeys = descriptionKeys;
            this.filters = filters;
        }

        /**
         * Returns a copy so callers cannot change the shared array; null for types without
         * filters.
         */
        public String[] getFilters() {
            return filters == null ? null : filters.clone();
        }
    }

    /**
     * Sound file extension
     */
    public static final String WAVZ_EXTENSION = "wavz"; //$NON-NLS-1$

    /**
     * Work dir for CP resources. Holds the resources of all panels and is also used as path to DB.
     */
    public static final String WORK_PATH = Activator.getTempFile("tmp").getAbsolutePath() + '/'; //$NON-NLS-1$

    /**
     * Content of "mbs.storage.root" property used for preview.
     */
    public static final String PREVIEW_PATH = System.getProperty("mbs.storage.root", "cp_preview/bin/vms/jdk/bjestorage"); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Static template localizations, keyed by configuration name.
     */
    static Map<String, UTF8Properties> staticLocales = new HashMap<String, UTF8Properties>();

    /**
     * Cached default-language properties, keyed by object uid; only values that differ from the
     * template are kept.
     */
    static Map<Integer, UTF8Properties> map = new HashMap<Integer, UTF8Properties>();

    /**
     * Properties kept by addToLoadCache until the next load puts them back.
     */
    private static Map<Integer, UTF8Properties> loadCache = null;

    private static Map<IPanel, CPResourceManager> managers = new HashMap<IPanel, CPResourceManager>();

    /**
     * Registered resource usage, keyed by owner uid.
     */
    private static Map<Integer, List<ResourceEntry>> resources = new HashMap<Integer, List<ResourceEntry>>();

    /**
     * Global mode set by callers around panel operations; it affects all managers until it is set
     * again.
     */
    private static CopyOperationContext copyContext = CopyOperationContext.NORMAL;

    private static SaveContext saveContext = SaveContext.NORMAL;

    /**
     * Indicates the method from which CopyOperation was invoked
     *
     */
    static public enum CopyOperationContext {
        NORMAL, PANEL_COPY, PANEL_CREATE, COPY_FROM, WRAPPER_CREATE;
    }

    /**
     * Indicates save method
     *
     */
    static public enum SaveContext {
        NORMAL, ENG_LANGUAGE_CHANGED, PREVIEW, TEMPLATE, PANEL_DOWNLOAD;
    }

    /**
     * Name of the service container configuration
     */
    static final String RTC_CFG = "CP-RTC"; //$NON-NLS-1$

    /**
     * ID of service container instance
     */
    public static final int SPECIAL_CONTAINER_ID_INT = 12345;

    /**
     * ID of service container instance as String.
     */
    public static final String SPECIAL_CONTAINER_ID = SPECIAL_CONTAINER_ID_INT + "."; //$NON-NLS-1$

    /**
     * Same as {@link #SPECIAL_CONTAINER_ID_INT} but for IPP processing
     */
    static final int SPECIAL_CONTAINER_IPP_ID = Integer.MAX_VALUE;

    /**
     * Known object used to store System panel configuration
     */
    static final String PANEL_SYSTEM_CFG_NAME = "SYSTEM"; //$NON-NLS-1$

    static IDBAccess dao;

    private static boolean inProjectLoad = false;

    /**
     * Special instance for template usage.
     */
    private static final CPResourceManager NULL_INSTANCE = new CPResourceManager(null);

    final IPanel panel;

    /**
     * Panel resource manager may be used to hold configuration files for panel instance.
     */
    protected final Map<String, UTF8Properties> panelConfigurations = new HashMap<String, UTF8Properties>();

    File panelDir;
    File panelUndoDir;

    /**
     * Creates the panel's work directory, WORK_PATH plus the panel instance ID, and its "undo"
     * subdirectory; a null panel gets neither.
     */
    private CPResourceManager(final IPanel panel) {
        this.panel = panel;
        if (panel != null) {
            panelDir = new File(WORK_PATH + panel.getInstanceID(panel));
            if (!panelDir.exists()) {
                panelDir.mkdirs();
            }
            panelUndoDir = new File(panelDir, "undo");
            panelUndoDir.mkdir();
        }
    }

    /**
     * Returns the resource manager for the specified panel. The panel may be <b>null</b> if the object doesn't live inside a panel, for
     * example objects being edited in the Widget Configurator or the properties used for templates. However, it is an error to pass an
     * object which lives inside a panel but the panel is not passed.
     *
     * @param panel the extracted panel
     * @return manager for the selected panel
     */
    public static CPResourceManager getInstance(final IPanel panel) {
        // The DB is opened lazily at the first call. While a project is loading its DB files are
        // being replaced, so opening waits until projectLoaded clears the flag.
        if (dao == null && !inProjectLoad) {
            new File(WORK_PATH).mkdirs();
            dao = DBAccessFactory.getDao(WORK_PATH + "properties.db"); //$NON-NLS-1$
        }

        // All objects outside a panel share one manager with no panel directory. It serves
        // properties, but resources only for templates and cross-references.
        if (panel == null) {
            return NULL_INSTANCE;
        }

        // One manager per panel, kept until releaseResources.
        CPResourceManager manager = managers.get(panel);
        if (null == manager) {
            manager = new CPResourceManager(panel);
            managers.put(panel, manager);
        }

        return manager;
    }

    /**
     * Sets pre-defined properties, initial set of properties for the widget
     *
     * @param obj the object to set properties for
     * @param props the pre-defined properties
     */
    public synchronized static void setTemplateProperties(IObject obj, UTF8Properties props) {
        if (obj.getType() == IObject.Type.PANEL) {
            throw new IllegalArgumentException(Messages.getString("CPResourceManager.panelsError")); //$NON-NLS-1$
        }
        // Template properties are merged key by key into an existing cache entry. Otherwise the
        // given object itself becomes the cache entry, so later changes to it show in the cache.
        UTF8Properties tmp = map.get(obj.getIppInstanceId());
        if (tmp != null) {
            // merge into the properties already cached for this id
            for (Object key : props.keySet()) {
                tmp.put(key, props.get(key));
            }
        } else {
            map.put(obj.getIppInstanceId(), props);
        }
        String cfgName = obj.getNode().getName();

        // The static template of a configuration is loaded once per name.
        if (cfgName != null && !staticLocales.containsKey(cfgName)) {
            loadApplicationTemplate(cfgName);
        }
    }

    /**
     * Returns the UTF8Properties for the passed object
     *
     * @param obj the object to get properties for
     * @return the list of properties
     */
    public synchronized static UTF8Properties getProperties(IObject obj) {
        // Panels have no entry in this cache; their values live in their manager's
        // panelConfigurations.
        if (obj.getType() == IObject.Type.PANEL) {
            throw new IllegalArgumentException(Messages.getString("CPResourceManager.panelsError")); //$NON-NLS-1$
        }

        UTF8Properties props = map.get(obj.getIppInstanceId());

        if (props == null) {
            String cfgName = obj.getNode().getName();

            props = dao.loadProps(obj, obj.getNode().getName(), Project.getActiveProject().getDefaultCPLanguage().toString());
            if (props == null && cfgName != null) {
                props = staticLocales.get(cfgName);
            }
        }
        return props;
    }

    /**
     * Returns a String for the given key
     *
     * @param object the object to get property from
     * @param key the property key
     * @return the property
     */
    public synchronized String get(IObject object, PropertyDescriptor key) {
        if (key == null) {
            return null;
        }
        // A panel other than this manager's own is served by that panel's manager, since panel
        // values live in its panelConfigurations.
        if (object.getType() == IObject.Type.PANEL && object != panel) {
            return getInstance((IPanel) object).get(object, key);
        }
        UTF8Properties props = null;
        String strKey = key.getId();
        // Descriptor ids have the form "<cfg>.<key>" and must contain a dot.
        // "CP-WELCOME.DIALOG_ANIMATE_LOGO" splits into "CP-WELCOME" and "DIALOG_ANIMATE_LOGO".
        String cfgName = strKey.substring(0, strKey.indexOf('.'));
        String keyNoCfg = strKey.substring(cfgName.length() + 1);
        if (object == panel) {
            // Panel file
            props = panelConfigurations.get(cfgName);
        } else {
            if (object instanceof IWrapper) {
                object = ((IWrapper) object).getRealObject();
            }
            props = map.get(object.getIppInstanceId());
        }

        String result = null;

        // Nothing is cached yet: addMapEntry loads the default-language props from the DB, caches
        // them and returns the value.
        if (props == null) {
            result = addMapEntry(object, strKey, false);
        } else {
            result = props.getProperty(keyNoCfg);
        }

        // Fallback order: the template key as is, then the instance-qualified template key, then
        // the descriptor's default localization key.
        if (result == null) {
            // get static value
            UTF8Properties template = staticLocales.get(cfgName);
            if (template != null) {
                if (template.containsKey(keyNoCfg)) {
                    return template.getProperty(keyNoCfg);
                }
                // various instances of the same window type use the same set of properties
                String idStr = object.getInstanceID(null) == -1 ? "" : Integer.toString(object.getInstanceID(null)); //$NON-NLS-1$
                if (template.containsKey(idStr + '.' + keyNoCfg)) {
                    return template.getProperty(idStr + '.' + keyNoCfg);
                }

                result = (String) template.get(key.getDefaultLocalizationKey());
            }
            // Only numbered properties with a non-empty template text get this treatment. Example:
            // the text "Item {n} title" for key "LIST.3.TITLE" becomes "Item 3 title".
            if (key.getNumberedParent() != null && result != null && result.length() != 0) {
                // replace the part between { and } with the number found in the key
                int index = result.indexOf('{') - 1;
                StringBuilder text = new StringBuilder();
                // Characters before '{' are copied right to left and inserted at the front, so
                // they keep their order.
                while (index >= 0) {
                    text.insert(0, result.charAt(index--));
                }
                // Scanning starts on the character before the last dot and walks left. Non-digits
                // met before the first digit are skipped, digits are kept, and the next non-digit
                // or a dot ends the number. "LIST.3X.TITLE" also yields 3, and "LIST.12.TITLE"
                // yields 12.
                int lastDot = keyNoCfg.lastIndexOf("."); //$NON-NLS-1$
                lastDot--;
                StringBuilder number = new StringBuilder();
                // A last dot at index 0 or 1, or no dot at all (lastDot is then -2), leaves the
                // number empty.
                if (lastDot != -1 && lastDot > 0) {
                    boolean startedNumber = false;
                    char tmp;
                    do {
                        tmp = keyNoCfg.charAt(lastDot--);
                        if (tmp != ".".charAt(0)) { //$NON-NLS-1$
                            if (Character.isDigit(tmp)) {
                                if (!startedNumber) {
                                    startedNumber = true;
                                }
                                number.insert(0, tmp);
                            } else if (startedNumber) {
                                break;
                            }
                        } else {
                            break;
                        }
                    } while (true);
                }
                text.append(number.toString());
                // Everything after the first '}' follows the number; whatever stood between the
                // braces is dropped.
                index = result.indexOf('}');
                result = text.append(result.substring(index + 1)).toString();
            }

        }

        return result;
    }

    /**
     * Returns a String for the given key
     *
     * @param object the object to get property from
     * @param key the property key
     * @return the property
     */
    public synchronized String get(IObject object, String key) {
        if (key == null) {
            return null;
        }
        if (object.getType() == IObject.Type.PANEL && object != panel) {
            return getInstance((IPanel) object).get(object, key);
        }
        // Only the panel's own keys carry the configuration name that selects the entry. For other
        // objects it comes from the node, and a key not prefixed with it is used as given.
        String cfgName = object == panel ? key.substring(0, key.indexOf('.')) : object.getNode().getName();
        String keyNoCfg = key.startsWith(cfgName) ? key.substring(cfgName.length() + 1) : key;

        UTF8Properties props = null;
        if (object == panel) {
            // Panel file
            props = panelConfigurations.get(cfgName);
        } else {
            if (object instanceof IWrapper) {
                object = ((IWrapper) object).getRealObject();
            }
            props = map.get(object.getIppInstanceId());
        }

        String res = null;
        // Look for the properties in memory, otherwise fetch them again
        if (props == null || props.size() == 0) {
            // An empty cached entry counts as missing. It is dropped so addMapEntry reloads it
            // instead of returning early on it.
            map.remove(object.getIppInstanceId());
            res = addMapEntry(object, key, false);
        } else {
            res = props.getProperty(keyNoCfg);
        }

        // The template value is only a fallback and is not copied into the cache.
        if (res == null) {
            // See if there is a static value available
            props = staticLocales.get(cfgName);
            if (props != null) {
                res = props.getProperty(keyNoCfg);
            }
        }
        return res;
    }

    /**
     * Returns a string for the given key and locale. This string may or may not be loaded into memory. If is not loaded will be discarded
     *
     * @param obj the object to get property from
     * @param key the property key
     * @param locale the selected locale
     * @return the property
     */
    public static String get(IObject obj, PropertyDescriptor key, String locale) {
        // The default language is answered from the in-memory cache, as are all panels. Other
        // locales are read straight from the DB and the templates without caching anything.
        if (Project.getActiveProject().getDefaultCPLanguage().toString().equals(locale) || obj instanceof IPanel) {
            return getInstance(null).get(obj, key);
        }

        String strKey = key.getId();
        String cfgName = strKey.substring(0, strKey.indexOf('.'));
        String keyNoCfg = strKey.substring(cfgName.length() + 1);

        UTF8Properties props = null;
        String res = null;

        // try to get it from DB
        if (dao != null) {
            props = dao.loadProps(obj, obj.getNode().getName(), locale);
        }
        if (props != null && props.containsKey(keyNoCfg)) {
            res = props.getProperty(keyNoCfg);
        }

        if (res == null) {
            // Try getting static values
            props = loadApplicationTemplate(cfgName, locale, false);
            if (props != null && props.containsKey(keyNoCfg)) {
                res = props.getProperty(keyNoCfg);
            }
        }

        return res;
    }

    /**
     * Loads the object's default-language props into the cache and returns the value for key.
     * Without force, an existing cache entry is used as is; with force it is reloaded from the DB
     * and replaced. A null key only primes the cache and returns null. Panel keys must contain a
     * dot, or null is returned after logging.
     */
    private String addMapEntry(IObject object, String key, boolean force) {
        if (object == null) {
            throw new NullPointerException("Object to modify can not be null");//$NON-NLS-1$
        }
        if (object == panel && (key == null || key.indexOf(".") == -1)) { //$NON-NLS-1$
            Activator.log(IStatus.ERROR, "Requested map entry for panel with bad key: " + key, null); //$NON-NLS-1$
            return null;
        }
        String cfgName = object == panel ? key.substring(0, key.indexOf('.')) : object.getNode().getName();
        String keyNoCfg = key == null ? null : key.startsWith(cfgName) ? key.substring(cfgName.length() + 1) : key;
        UTF8Properties props = null;
        if (object == panel) {
            props = panelConfigurations.get(cfgName);
        } else if (map.containsKey(object.getIppInstanceId())) {
            props = map.get(object.getIppInstanceId());
        }

        if (props != null && !force) {
            return key == null ? null : props.getProperty(keyNoCfg);
        }
        props = loadLocales(object, cfgName);

        Object tempValue = props != null ? props.get(keyNoCfg) : null;
        // Stored values equal to the template are dropped, so the cache holds only overrides and
        // the template shows through in get.
        if (tempValue != null && isSameAsDefault(object, cfgName, keyNoCfg, (String) tempValue)) {
            // see if the values now stored are same with the default ones
            props.remove(keyNoCfg);
        }

        // Applications, except for the RTC configuration, always get a cache entry. When the DB
        // has nothing for them, that entry is an empty set carrying their ids.
        boolean app = object.getType() == IObject.Type.APPLICATION && !RTC_CFG.equals(cfgName);
        if (props == null && !app) {
            // that could happen with a panel configuration that has no localized value
            return null;
        }

        if (object == panel) {
            panelConfigurations.put(cfgName, props);
        } else if (app) {
            if (props == null) {
                props = new UTF8Properties();
                props.objectId = object.getInstanceID(panel);
                props.cfgName = cfgName;
                props.objectUid = object.getIppInstanceId();
            }
            map.put(object.getIppInstanceId(), props);
        } else {
            // CP-WELCOME objects are cached even when empty. Other objects are cached only when
            // they hold at least one value, so an empty result is looked up again next time.
            if ("CP-WELCOME".equals(object.getNode().getName())) { //$NON-NLS-1$
                map.put(object.getIppInstanceId(), props);
            } else if (props.size() > 0) {
                map.put(object.getIppInstanceId(), props);
            }

        }

        return key == null ? null : props.getProperty(keyNoCfg);
    }

    /**
     * Makes sure the template for cfgName is in staticLocales, which isSameAsDefault and the get
     * fallbacks rely on. Then returns the DB props for the default language, or null without a DB.
     */
    private UTF8Properties loadLocales(IObject obj, String cfgName) {
        UTF8Properties staticProps = staticLocales.get(cfgName);
        if (staticProps == null) {
            staticProps = loadApplicationTemplate(cfgName);
        }

        UTF8Properties res = null;
        if (dao != null) {
            res = dao.loadProps(obj, obj.getNode() == null ? null : obj.getNode().getName(), Project.getActiveProject().getDefaultCPLanguage()
                    .toString());
        }

        return res;
    }

    static UTF8Properties loadApplicationTemplate(String cfgName) {
        return loadApplicationTemplate(cfgName, Project.getActiveProject().getDefaultCPLanguage().toString(), true);
    }

    /**
     * Loads static localization for the passed cfgName
     *
     * @param cfgName the name of the configuration
     * @param locale the locale to load 
     * @param addToTable specifies if the loaded properties need to be kept in memory
     * @return loaded localization
     */
    public static UTF8Properties loadApplicationTemplate(String cfgName, String locale, boolean addToTable) {
        // The provider is looked up on every call; only addToTable keeps the result, replacing any
        // earlier template for cfgName.
        CPResourceProvider prov = findProvider(cfgName, locale);
        UTF8Properties template = null;

        if (prov != null) {
            template = prov.getLocale(locale, cfgName);
            if (addToTable && template != null) {
                staticLocales.put(cfgName, template);
            }
        }

        return template;
    }

    /**
     * Providers are tried in registry order and the first one listing the locale wins. With a null
     * locale, the first provider that lists any locale for cfgName is used. Returns null when none
     * matches.
     */
    static CPResourceProvider findProvider(String cfgName, String locale) {
        // iterate the resource providers, to see if one of them can provide localized properties
        List<CPResourceProvider> providers = ObjectsRegistry.getCpResourceProvider();
        CPResourceProvider prov = null;
        for (CPResourceProvider tmp : providers) {
            String[] list = tmp.listSupportedLocales(cfgName);
            if (list == null) {
                continue;
            }
            if (locale != null) {
                for (String tmpLocale : list) {
                    if (locale.equals(tmpLocale)) {
                        prov = tmp;
                        return tmp;
                    }
                }
            } else {
                prov = tmp;
                return tmp;
            }
        }
        return prov;

    }

    /**
     * Sets the given String for the given key on the given Object
     *
     * @param object the object which property will be changed
     * @param key the key
     * @param value the new value
     */
    public synchronized void set(IObject object, PropertyDescriptor key, String value) {
        String strKey = key.getId();
        set(object, strKey, value);
    }

    /**
     * Sets the value of the specified property. The key parameter can be either the "shortId" value (ie: DIALOG_START) which will be
     * appended to the object's configuration name to form the generic id of the property, or a fully qualified property name which
     * includes the object configuration's name and instance number.
     *
     * @param object the target object
     * @param key the property key
     * @param value the value to set
     */
    public synchronized void set(IObject object, String key, String value) {
        // Setting a value on another panel goes to that panel's own manager.
        if (object.getType() == IObject.Type.PANEL && object != panel) {
            getInstance((IPanel) object).set(object, key, value);
            return;
        }
        UTF8Properties props = null;
        props = map.get(object.getIppInstanceId());

        String cfgName = null;
        PanelConfiguration cfg = null;
        if (object == panel) {
            // Panel keys must start with the name of a known panel configuration followed by a
            // dot; anything else is logged and ignored.
            int sep = key.indexOf("."); //$NON-NLS-1$
            if (sep != -1) {
                cfg = PanelConfiguration.getConfiguration(key.substring(0, sep));
            }
            if (cfg == null) {
                Activator.log(IStatus.ERROR, "Requested set for proeprty with bad key for Panel: " + key + ": " + value, null); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            cfgName = cfg.getName();
            props = panelConfigurations.get(cfgName);
        } else {
            cfgName = object.getNode().getName();
        }

        if (props == null) {
            // Objects with a negative instance ID, and the panel itself, are force-loaded from the
            // DB. Other objects first get their template loaded, so the default check below has
            // something to compare against.
            if (object.getInstanceID(panel) < 0 || object == panel) {
                addMapEntry(object, key, true);
                props = object == panel ? panelConfigurations.get(cfgName) : map.get(object.getIppInstanceId());
            } else {
                if (!staticLocales.containsKey(cfgName)) {
                    // add template properties so we will know if the props is different than template
                    addMapEntry(object, null, true);
                }
                props = map.get(object.getIppInstanceId());
                if (props == null) {
                    props = loadLocales(object, cfgName);
                }
            }
            // Nothing in the DB either: an empty set tagged with the object's ids is started and
            // cached.
            if (props == null) {
                props = new UTF8Properties();
                props.objectId = object.getInstanceID(panel);
                props.cfgName = cfgName;
                props.objectUid = object.getIppInstanceId();
                map.put(object.getIppInstanceId(), props);
            }
        }


        if (cfgName != null && key.startsWith(cfgName)) {
            // strip the configuration name from fully qualified keys, like "CP-WELCOME.DIALOG_ANIMATE_LOGO"
            key = key.substring(cfgName.length() + 1);
        }
        // A null value, or one equal to the template, removes the override; the template value is
        // then served through the get fallback.
        if (value == null) {
            props.remove(key);
        } else if (isSameAsDefault(object, cfgName, key, value)) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }
    
    /**
     * False when there is no template or the template has no such key, so the value is kept as an
     * override.
     */
    private boolean isSameAsDefault(IObject obj, String cfgName, String key, String value) {
        UTF8Properties props = staticLocales.get(cfgName);
        if (props != null && props.get(key) != null) {
            return props.get(key).equals(value);
        }
        return false;
    }

    /**
     * Deletes a property for a given object
     *
     * @param obj target object
     * @param property property to delete
     */
    public static void deleteProperty(IObject obj, String property) {
        DeleteLocalizedPropertyOperation operation = new DeleteLocalizedPropertyOperation(obj, property);
        DoManager.getInstance().execute(operation);
    }

    /**
     * Renames a property for a given object
     *
     * @param obj the object
     * @param property the old property
     * @param newName the new property
     */
    public static void renameProperty(IObject obj, String property, String newName) {
        RenameLocalizedPropertyOperation operation = new RenameLocalizedPropertyOperation(obj, property, newName);
        DoManager.getInstance().execute(operation);
    }

    /**
     * Saves the properties for the specified panel including all of its children.
     *
     * @param panel The panel whose objects should have their properties saved.
     * @param zos the zip stream to write to.
     * @throws IOException if anything goes wrong during the save.
     */
    public static void save(IPanel panel, ZipOutputStream zos) throws IOException {
        // A missing manager is created, which also opens the DB if needed.
        CPResourceManager manager = managers.get(panel);
        if (manager == null) {
            manager = getInstance(panel);
        }
        if (null != manager) {
            // After a change of the default language the templates are dropped, so they are parsed
            // again in the new language.
            if(saveContext == SaveContext.ENG_LANGUAGE_CHANGED) {
                staticLocales.clear(); // reparse localization files
            }

            // Cached values reach the DB before the resources are gathered and written to the zip.
            manager.storeProperties(); // to DB

            List<ResourceEntry> resources = new ArrayList<ResourceEntry>();

            addResourcesToInclude(panel, resources);

            CPResourceManager.save(resources, zos);
        }
    }

    /**
     * Collects the resource files to ship with the panel. Files the providers supply are left out,
     * since load refills them from the providers; the panel logos are kept in.
     */
    private static void addResourcesToInclude(IPanel panel, List<ResourceEntry> resources) {
        List<String> soundsFilter = getAllProvidedResources(ResourceType.SOUND);
        List<String> imagesFilter = getAllProvidedResources(ResourceType.IMAGE);
        // Logos are removed from the exclusion list so they are always written, even though
        // getAllProvidedResources lists them.
        for (String logo : CreateDialogImpl.PANEL_LOGOS) {
            imagesFilter.remove(logo);
        }

        fillUsedResources(panel, -1, resources, soundsFilter, imagesFilter);
        fillUsedResources(panel.getWelcomeScreen(), -1, resources, soundsFilter, imagesFilter);
        for(IApplication app : panel.getApplications()) {
            fillUsedResources(app, -1, resources, soundsFilter, imagesFilter);
        }

        // pasteboard objects are not gathered outside the UI thread during a user save
        if (Thread.currentThread() != PlatformUI.getWorkbench().getDisplay().getThread() && ProjectAction.isInUserSave()) {
            return;
        }
        String editors[] = { "navigation.editor", "page.editor" }; //$NON-NLS-1$ //$NON-NLS-2$
        final List<IObject> objects = new ArrayList<IObject>();
        for (final String editor : editors) {
            // Pasteboard data is read on the UI thread; from any other thread syncExec blocks
            // until the UI thread has run the read.
            if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
                List<IObject> inEditor = EditorChanger.getPasteBoardData(editor);
                if (inEditor != null) {
                    objects.addAll(inEditor);
                }
            } else {
                PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                    @Override
                    public void run() {
                        List<IObject> inEditor = EditorChanger.getPasteBoardData(editor);
                        if (inEditor != null) {
                            objects.addAll(inEditor);
                        }
                    }
                });
            }
        }
        // Pasteboard objects contribute only resources registered with this panel's instance ID as
        // base dir.
        for (IObject obj : objects) {
            fillUsedResources(obj, panel.getInstanceID(null), resources, soundsFilter, imagesFilter);
        }

    }

    /**
     * Walks obj and its children. An entry is added when it has a type and a non-empty name, is
     * not a provided sound or image, and no entry with the same file name is listed yet. The name
     * alone decides, regardless of type or base dir. With a panelId other than -1, only entries
     * whose base dir is that ID count.
     */
    private static void fillUsedResources(IObject obj, int panelId, List<ResourceEntry> res, List<String> soundsFilter, List<String> imagesFilter) {
        int id = obj.getIppInstanceId();
        if(resources.containsKey(id)) {
            List<ResourceEntry> used = resources.get(id);
            for(ResourceEntry e : used) {
                if(e.type != null && e.resource != null && e.resource.length() > 0) {
                    /*
                     * if caller asks for particular panel, we check if resource is actually used on it
                     */
                    if (-1 != panelId && !Integer.toString(panelId).equals(e.baseDir)) {
                        continue;
                    }

                    // Types other than IMAGE and SOUND are never filtered.
                    List<String> filter = Collections.<String>emptyList(); 
                    if(e.type == ResourceType.IMAGE) {
                        filter = imagesFilter;
                    } else if (e.type == ResourceType.SOUND) {
                        filter = soundsFilter;
                    }
                    if(!filter.contains(e.resource)) {
                        boolean found = false;
                        for(ResourceEntry tmp : res) {
                            if(e.resource.equals(tmp.resource)) {
                                found = true;
                            }
                        }
                        if(!found) {

                            res.add(e);
                        }
                    }
                }
            }
        }
        if(obj.getChildren() != null) {
            for(IObject child : obj.getChildren()) {
                fillUsedResources(child, panelId, res, soundsFilter, imagesFilter);
            }
        }
    }

    /**
     * Loads the translation table.
     *
     * @param table the file to load from.
     * @return the set of long titles.
     * @throws IOException if there is as error reading the table file.
     */
    public static Map<String, Map<String, String>> loadTranslationTable(File table) throws IOException {
        // Templates are dropped so they are parsed again for the possibly new default language.
        staticLocales.clear();

        TranslationTableUtil loader = new TranslationTableUtil(table);
        loader.loadTable();
        // A failure to store the table in the DB is logged, and the load carries on with reloading
        // and the GUI refresh.
        try {
            loader.storeLoaded(dao);
        } catch(Exception e) {
            Activator.log(IStatus.ERROR, "Error storing TT to DB", e);//$NON-NLS-1$
        }
        // The default language is set before the caches are reset and the editors regenerated,
        // since all later lookups use it.
        Project.getActiveProject().setDefaultCPLanguage(loader.getDefaultLanguage());

        // as default lang may have changed, available languages on list property may not be valid
        ((LocalizedListPropertyDescriptor)MetaDataManager.get("CP-SYS-PREFS.USER_LANGUAGE")).clearLocalized(); //$NON-NLS-1$

        reloadResources(true);

        // double check values
        Map<String, Map<String, String>> longTitles = checkForLongTitles();

        // force GUI update, we could be whatever thread
        if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
            EditorChanger.regenerateEditor();
            ProjectManager.fireProjectEvent(Project.getActiveProject(), ProjectManager.TT_IMPORTED);
            for (IPanel panel : managers.keySet()) {
                panel.getWelcomeScreen().translationTableReloaded();
                ttReloaded(panel);
            }
        } else {
            PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {

                @Override
                public void run() {
                    EditorChanger.regenerateEditor();
                    ProjectManager.fireProjectEvent(Project.getActiveProject(), ProjectManager.TT_IMPORTED);
                    for (IPanel panel : managers.keySet()) {
                        panel.getWelcomeScreen().translationTableReloaded();
                        ttReloaded(panel);
                    }
                }
            });
        }

        return longTitles;
    }

    /**
     * Returns null without a DB. Keys look like "ID:3.CP-CONT.5.<title key>" and map each locale
     * to its too long value. The limits are 15 characters for container and wrapper titles and 12
     * for the panel's BUTTON_START.
     */
    private static Map<String, Map<String, String>> checkForLongTitles() {
        if (dao == null) {
            return null;
        }
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        String key = IContainer.Keys.TITLE.getKey();
        for (IPanel panel : managers.keySet()) {

            for (IObject child : panel.getChildren()) {
                if (child instanceof IContainer) {
                    checkTitleLen(child, result, key, 15);
                }

                for (IContainer wrapper : panel.getWrappers().values()) {
                    checkTitleLen(wrapper, result, key, 15);
                }
            }

            checkTitleLen(panel, result, "BUTTON_START", 12); //$NON-NLS-1$
        }
        return result;
    }

    private static void checkTitleLen(IObject obj, Map<String, Map<String, String>> result, String key, int maxLen) {
        List<UTF8Properties> props = dao.getAll(obj.getIppInstanceId());
        for (UTF8Properties prop : props) {
            if (prop.containsKey(key) && prop.getProperty(key).length() > maxLen) {

                StringBuilder keyToAdd = new StringBuilder();
                keyToAdd.append("ID:").append(prop.panelId).append("."); //$NON-NLS-1$ //$NON-NLS-2$
                keyToAdd.append(prop.cfgName).append("."); //$NON-NLS-1$
                // The object number is included only for non-panel objects with a positive object
                // ID.
                if (!(obj instanceof IPanel) && prop.objectId > 0) {
                    keyToAdd.append(prop.objectId).append("."); //$NON-NLS-1$
                }
                keyToAdd.append(key);

                Map<String, String> map = result.get(keyToAdd.toString());
                if (map == null) {
                    map = new HashMap<String, String>();
                    result.put(keyToAdd.toString(), map);
                }
                map.put(prop.locale, prop.getProperty(key));
            }
        }
    }

    /**
     * Exports the translation table.
     *
     * @param fileName the default name of the export TT file.
     * @param langs the languages to include in the export.
     * @param shell the Shell for the confirmation dialog.
     * @return <code>true</code> if the export was successful.
     */
    public static boolean exportTranslationTable(String fileName, List<String> langs, Shell shell) {
        boolean result = false;

        Project proj = Project.getActiveProject();
        Map<String, List<String>> res = new HashMap<String, List<String>>();
        for (String level : proj.getLevels()) {
            for (IPanel panel : proj.getPanels(level)) {
                // Properties of every panel on every level are gathered into one table for the
                // chosen languages.
                LocalizationUtil lu = new LocalizationUtil(getInstance(panel), null);
                lu.gatherPropertiesForTT(langs, res);
            }
        }

        File file = new File(fileName.trim());
        // YES means go ahead: the file does not exist yet, or overwriting was confirmed.
        int doExport = MessageDialog.YES;
        if (file.exists()) {
            String msg = file.getName() + " - " + Messages.getString("project.upload.overwrite.file.confirm.message"); //$NON-NLS-1$ //$NON-NLS-2$
            doExport = MessageDialog.openConfirmationDialog(shell, Messages.getString("project.overwrite.title"), msg); //$NON-NLS-1$
        }
        if (doExport == MessageDialog.YES) {
            result = true;
            TranslationTableUtil ttUtil = new TranslationTableUtil(file);
            ttUtil.exportTable(langs, res, shell);
        }
        
        return result;
    }

    /**
     * Loads resources from a zip file
     * 
     * @param panel the panel for which resources will be loaded
     * @param file the zip file containing resources
     * @throws IOException if read fails
     */
    public static void load(IPanel panel, ZipFile file) throws IOException {
        CPResourceManager manager = managers.get(panel);
        // Extraction goes into the manager's panel directory, or into the directory a new manager
        // would use.
        File dest = manager != null ? manager.panelDir : new File(WORK_PATH + panel.getInstanceID(panel));
        dest.mkdirs();
        // The trailing separator keeps a sibling such as ".../7x" from passing as inside ".../7".
        String destPath = dest.getCanonicalPath() + File.separator;
        for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            String name = entry.getName();
            File resourceOutput = new File(dest, name);
            // skip entries that would end up outside the panel directory
            if (!resourceOutput.getCanonicalPath().startsWith(destPath)) {
                Activator.log(IStatus.WARNING, "Skipping zip entry outside panel directory: " + name, null); //$NON-NLS-1$
                continue;
            }
            if (entry.isDirectory()) {
                resourceOutput.mkdirs();
                continue;
            }
            if (!resourceOutput.getParentFile().isDirectory() && !resourceOutput.getParentFile().mkdirs()) {
                Activator.log(IStatus.WARNING, "Failed to created parent directory for: " + resourceOutput, null); //$NON-NLS-1$
                continue;
            }

            // copy closes both streams. Closing in again in finally also covers a failure to open
            // the output file.
            InputStream in = null;
            try {
                in = file.getInputStream(entry);
                FileOutputStream fos = new FileOutputStream(resourceOutput);
                copy(in, fos);
            } finally {
                MetaDataManager.tryClosing(in);
            }
        }

        // An existing manager is kept but loses its cached panel configurations, so they are read
        // again from the DB.
        if (manager == null) {
            manager = new CPResourceManager(panel);
            managers.put(panel, manager);
        } else {
            manager.panelConfigurations.clear();
        }

        // Cached properties of the whole panel tree are dropped, so the next lookup reads what was
        // loaded.
        clearAllProperties(panel);
        clearAllProperties(panel.getWelcomeScreen());
        for (Iterator<IApplication> appIterator = panel.getApplications().iterator(); appIterator.hasNext();) {
            IObject obj = appIterator.next();
            clearAllProperties(obj);
        }
        for (Iterator<IContainer> wrapperIterator = panel.getWrappers().values().iterator(); wrapperIterator.hasNext();) {
            IObject obj = wrapperIterator.next();
            clearAllProperties(obj);
        }

        // refill the resource directories with the provided resources
        manager.getResourceDirectory(ResourceType.IMAGE, panel, true, null);
        manager.getResourceDirectory(ResourceType.SOUND, panel, true, null);

        // Only a panel download brings localization files in the zip that must go into the DB.
        // Screens are then refreshed, and pasteboard properties saved by addToLoadCache are put
        // back once.
        if (saveContext == SaveContext.PANEL_DOWNLOAD) {
            new LocalizationUtil(manager, new File(manager.panelDir, ResourceType.LOCALE.dir)).addPanelPropertiesToDb();
            
            new PanelWalker(panel).extractLocalizedPropsFromCfgs();
            // force update screen contents
            panel.getWelcomeScreen().translationTableReloaded();
            ttReloaded(panel);
            
            if (loadCache != null)
            {
                // restore pasteboard props
                map.putAll(loadCache);
                loadCache = null;
            }
        }
    }

    /**
     * Screens are refreshed and not descended into; other objects with children are searched
     * further.
     */
    private static void ttReloaded(IObject obj) {
        Vector<IObject> v = obj.getChildren();
        if (v != null) {
            for (IObject next : v) {
                if (next instanceof IScreen) {
                    ((IScreen) next).translationTableReloaded();
                } else {
                    if (next.getChildren() != null) {
                        ttReloaded(next);
                    }
                }
            }
        }
    }

    /**
     * Wrappers are resolved to their real object, whose uid holds the properties.
     */
    private static void clearAllProperties(IObject obj) {
        if (obj instanceof IWrapper) {
            obj = ((IWrapper) obj).getRealObject();
        }

        map.remove(obj.getIppInstanceId());
        List<IObject> children = obj.getChildren();
        if (children != null) {

            for (IObject child : children) {
                clearAllProperties(child);
            }
        }
    }

    /**
     * Visits the panel, its welcome screen, applications, wrappers and all children, calling
     * getName on each.
     */
    private static void loadProps(IObject obj) {
        obj.getName();

        if (obj instanceof IPanel) {
            IPanel panel = (IPanel) obj;
            loadProps(panel.getWelcomeScreen());
            for(IApplication app : panel.getApplications()) {
                loadProps(app);
            }
            for (IContainer wrapper : panel.getWrappers().values()) {
                loadProps(wrapper);
            }
        }
        List<IObject> children = obj.getChildren();
        if (children != null) {
            for (IObject child : children) {
                loadProps(child);
            }
        }

    }

    /**
     * Returns the list of localized languages available for given panel.
     * 
     * @param panel panel to get localized language for.
     * 
     * @return the list of available locale names.
     */
    public static List<String> getAvailableLanguages(IPanel panel) {
        // Panels with a manager report the locales found in the DB; others report the locales
        // LocalizationUtil supports. Never returns null.
        List<String> res = managers.containsKey(panel) ? dao.listAvailableLocales(panel) : LocalizationUtil
                .listSupportedLocales();

        return res == null ? new ArrayList<String>() : res;
    }

    /**
     * Saves the whole database
     * 
     * @param out the zip stream to write to
     */
    public static void saveProject(ZipOutputStream out) {
        if (dao == null) {
            return;
        }
        File dir = new File(WORK_PATH);
        if (!dir.isDirectory()) {
            return;
        }
        // prepare DB for disk save, .backup files are not saved
        dao.incrementDbSaveCount();
        // The DB is closed so its files on disk are complete before being copied. The save count
        // is raised first so the new count is part of the copy.
        dao.close();

        // Save content
        for (String name : dir.list()) {
            File db = new File(dir, name);
            if (db.isFile() && !db.getName().endsWith(".backup")) { //$NON-NLS-1$
                ZipEntry ze = new ZipEntry(db.getName());

                InputStream in = null;
                try {
                    in = new FileInputStream(db);
                    out.putNextEntry(ze);
                    // Passing only in as closeable leaves the zip stream open for the next entry.
                    copy(in, out, in);
                    out.closeEntry();
                } catch (IOException ioe) {
                    Activator.log(IStatus.ERROR, "[CPResMan]Save project: failed to write properties DB: " + db, ioe); //$NON-NLS-1$
                } finally {
                    MetaDataManager.tryClosing(in);
                }

            }
        }

        // reopen DB
        dao = DBAccessFactory.getDao(new File(WORK_PATH, "properties.db").getAbsolutePath()); //$NON-NLS-1$
        // reset caches
        reloadResources(true);
    }

    /**
     * Rewrites data found in memory into DB
     * 
     * @param obj the object to store.
     * 
     */
    public static void storeInDb(IObject obj) {
        if (dao == null) {
            return;
        }
        // Only non-empty cache entries are written, under the default language, with a commit per
        // object.
        if (map.containsKey(obj.getIppInstanceId()) && map.get(obj.getIppInstanceId()).size() != 0) {
            dao.store(obj, map.get(obj.getIppInstanceId()), Project.getActiveProject().getDefaultCPLanguage().toString());
            dao.commit();
        }

        // store children
        if (obj.getChildren() != null) {
            for (IObject child : obj.getChildren()) {
                storeInDb(child);
            }
        }
    }

    /**
     * Stores the properties to the DB
     * 
     * @param props the properties to store
     */
    public static void storeInDb(UTF8Properties props) {
        if (dao == null) {
            return;
        }
        dao.store(props);
    }

    /**
     * Writes the resources used by the template into the template zip.
     *
     * @param template the template that needs resources
     * @param templateZip output stream for template zip
     */
    public static void storeResourcesToTemplateZip(IObject template, ZipOutputStream templateZip) {
        int id = template.getIppInstanceId();
        if (!resources.containsKey(id)) {
            return;
        }
        List<ResourceEntry> used = resources.get(id);
        if (used != null) {
            for (ResourceEntry entry : used) {
                if (entry.resource == null || entry.baseDir == null || entry.type == null || entry.resource.length() == 0
                        || entry.baseDir.length() == 0) {
                    Activator.log(IStatus.WARNING, "Icorrect resource data: " + entry, null); //$NON-NLS-1$
                    continue;
                }
                // The source path is WORK_PATH/<base dir>/<type dir>/<name>, while the zip entry
                // keeps only "<type dir>/<name>". Missing files are skipped without a message.
                File resourceFile = new File(WORK_PATH, entry.baseDir + '/' + entry.type.dir + '/' + entry.resource);
                if (resourceFile.isFile()) {
                    ZipEntry ze = new ZipEntry(entry.type.dir + '/' + entry.resource);
                    try {
                        templateZip.putNextEntry(ze);

                        FileInputStream in = new FileInputStream(resourceFile);
                        // Only the file stream is closed, keeping the template zip open.
                        copy(in, templateZip, in);

                        templateZip.closeEntry();
                    } catch (IOException ioe) {
                        Activator.log(IStatus.ERROR, "Failed to store entry to zip: " + resourceFile, ioe); //$NON-NLS-1$
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Loads a project from a zip file
     * 
     * @param file the zip file
     */
    public static void loadProject(ZipFile file) {
        // The open DB is closed and every file named properties.db* deleted before the project's
        // copies are extracted.
        if (dao != null) {
            // close DB and drop its files
            try{
                dao.close();
                dao = null;
            } catch(Exception e){/* left intentionally blank*/}
            deleteFilesLike(new File(WORK_PATH), "properties.db"); //$NON-NLS-1$
        }
        // Keeps getInstance from reopening the DB until projectLoaded clears the flag.
        inProjectLoad = true;
        ObjectsRegistry.getFixedContainers();

        for (Enumeration<? extends ZipEntry> entries = file.entries(); entries.hasMoreElements();) {
            ZipEntry entry = entries.nextElement();
            // Only the DB files are taken from the project zip.
            if (!entry.getName().startsWith("properties.db")) { //$NON-NLS-1$
                continue;
            }

            File target = new File(WORK_PATH, entry.getName());
            // skip entries that would end up outside the work directory
            if (!isInsideDir(new File(WORK_PATH), target)) {
                Activator.log(IStatus.WARNING, "Skipping zip entry outside work directory: " + entry.getName(), null); //$NON-NLS-1$
                continue;
            }
            target.getParentFile().mkdirs(); // make sure properties dir is created
            InputStream in = null;
            try {
                in = file.getInputStream(entry);
                FileOutputStream out = new FileOutputStream(target);
                copy(in, out);
            } catch (IOException ioe) {
                Activator.log(IStatus.ERROR, "Failed to read object props from project ZIP: " + entry.getName(), ioe); //$NON-NLS-1$
            } finally {
                MetaDataManager.tryClosing(in);
            }
        }
    }

    /**
     * Compares canonical paths with a trailing separator; a path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes matching plain names in dir only, not in subdirectories.
     */
    private static void deleteFilesLike(File dir, String prefix) {
        if (!dir.isDirectory()) {
            return;
        }
        for (String name : dir.list()) {
            if (name.startsWith(prefix)) {
                new File(dir, name).delete();
            }
        }
    }

    /**
     * Main purpose is to create DAO.
     *
     * @param file the zip file holding the project
     * @param sequenceOk whether the project load succeeded; if not, nothing else is done
     */
    public static void projectLoaded(ZipFile file, boolean sequenceOk) {
        // The flag is cleared even after a failed load; the DB then stays closed until getInstance
        // opens it.
        inProjectLoad = false;
        if (!sequenceOk) {
            return;
        }

        // reopen DAO
        File db = new File(WORK_PATH, "properties.db"); //$NON-NLS-1$
        dao = DBAccessFactory.getDao(db.getAbsolutePath());
        int count = dao.getDbSaveCount();

        // Once the save count reaches 20, rows of objects no longer reachable from any panel or
        // the pasteboard are deleted and the DB is defragmented.
        if (count >= 20) {// clean up and defragment the DB
            List<String> levels = Project.getActiveProject().getLevels();
            List<Integer> uids = new ArrayList<Integer>();
            for (String level : levels) {
                List<IPanel> panels = Project.getActiveProject().getPanels(level);
                for (IPanel panel : panels) {
                    gatherUids(panel, uids, true);
                }
            }

            gatherPasteboardUids(uids);
            dao.deleteAllExcept(uids);

            dao.defragment();
        }
        // reload data
        reloadResources(true);

        // Pasteboard properties saved by addToLoadCache go back into the freshly cleared cache.
        if (loadCache != null)
        {
            // restore pasteboard objects
            map.putAll(loadCache);
            loadCache = null;
        }
        // force content regeneration
        for (IPanel panel : managers.keySet()) {
            panel.getWelcomeScreen().translationTableReloaded();
            for (IObject next : panel.getChildren()) {
                if (next instanceof IScreen) {
                    ((IScreen) next).translationTableReloaded();
                } else if (next instanceof IContainer) {
                    for (IObject nextScreen : ((IContainer) next).getChildren()) {
                        if (nextScreen instanceof IScreen) {
                            ((IScreen) nextScreen).translationTableReloaded();
                        }
                    }
                }
            }
            panel.setAvailableLanguages();
        }
    }

    /**
     * Collects uids without duplicates. For a panel this also takes its applications and welcome
     * screen with their children, and its wrappers without their children.
     */
    private static void gatherUids(IObject obj, List<Integer> uids, boolean recursive) {
        int objectUid = obj.getIppInstanceId();
        if (!uids.contains(objectUid)) {
            uids.add(objectUid);
        }
        if (obj instanceof IPanel) {
            // add also applications, wrappers and welcome screen
            IPanel panel = (IPanel) obj;
            for (IApplication app : panel.getApplications()) {
                gatherUids(app, uids, true);
            }
            for (IContainer cnt : panel.getWrappers().values()) {
                gatherUids(cnt, uids, false);
            }
            gatherUids(panel.getWelcomeScreen(), uids, true);
        }
        if (recursive) {
            List<IObject> children = obj.getChildren();
            if (children != null) {
                for (IObject child : children) {
                    gatherUids(child, uids, recursive);
                }
            }
        }
    }

    private static void gatherPasteboardUids(List<Integer> uids) {
        String editors[] = { "navigation.editor", "page.editor" }; //$NON-NLS-1$ //$NON-NLS-2$
        for (final String editor : editors) {
            List<IObject> objects = EditorChanger.getPasteBoardData(editor);
            if (objects == null || objects.size() == 0) {
                continue;
            }
            for (IObject obj : objects) {
                gatherUids(obj, uids, true);
            }
        }
    }

    /**
     * Saves the properties to the preview location
     * 
     * @param panel the panel to save properties
     */
    public static void saveToPreview(IPanel panel) throws IOException {
        // The preview localization directory is wiped and written again. Resources are copied with
        // the same relative layout the panel zip uses.
        File dest = new File(PREVIEW_PATH);
        File dir = new File(dest, ResourceType.LOCALE.dir);
        remove(dir);
        new LocalizationUtil(getInstance(panel), dir).saveForPreview();

        List<ResourceEntry> resources = new ArrayList<ResourceEntry>();
        addResourcesToInclude(panel, resources);
        copyResources(resources, dest);
    }

    /**
     * Skips incomplete entries with a warning, and files that no longer exist without one;
     * destination folders are created as needed.
     */
    private static void copyResources(List<ResourceEntry> resources, File dir) {
        if (resources == null) {
            return;
        }
        for (ResourceEntry e : resources) {
            if (e.resource == null || e.baseDir == null || e.type == null || e.resource.length() == 0
                    || e.baseDir.length() == 0) {
                Activator.log(IStatus.WARNING, "Icorrect resource data: " + e, null); //$NON-NLS-1$
                continue;
            }
            String resDir = extractResourceDir(e);
            // Example: base dir "7", type dir "resources/images/" and name "a.png" read from
            // WORK_PATH + "7/resources/images/a.png", since WORK_PATH ends with '/'.
            File resourceFile = new File(WORK_PATH + e.baseDir + '/' + resDir + e.resource);
            if (resourceFile.isFile()) {
                File copy = new File(dir, resDir + e.resource);

                if (!copy.getParentFile().isDirectory()) {
                    copy.getParentFile().mkdirs();
                }

                FileInputStream in = null;
                try {
                    in = new FileInputStream(resourceFile);
                    FileOutputStream out = new FileOutputStream(copy);
                    copy(in, out);
                } catch (IOException ioe) {
                    Activator.log(IStatus.ERROR, "Failed to copy resource to preview: " + e, ioe); //$NON-NLS-1$
                    continue;
                } finally {
                    MetaDataManager.tryClosing(in);
                }

            }
        }
    }

    /**
     * Saves the properties in .props format for the specified panel into the designated zip destination.
     *
     * @param panel The panel whose properties should be saved.
     * @param out the zip stream to write to.. The relative path should be preserved.
     * @throws IOException if anything in goes wrong in the save process.
     */
    public static void savePropertiesForUpload(IPanel panel, ZipOutputStream out) throws IOException {
        // Localization files are written to a scratch directory named after the panel uid and
        // zipped under "localization/". The directory is removed afterwards, even on failure.
        File dest = new File(WORK_PATH, Integer.toString(panel.getIppInstanceId()));
        if (dest.isDirectory()) {
            remove(dest);
        }
        new LocalizationUtil(getInstance(panel), dest).saveForUpload();
        ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_BOARD, 100);

        try {
            for (File f : dest.listFiles()) {
                addToZip(f, ResourceType.LOCALE.dir, out);
            }
            ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_BOARD, 200);
        } finally {
            remove(dest);
            ProgressDialog.setProgress(ProgressDialog.UPLOAD_TO_BOARD, 300);
        }
    }

    /**
     * Directories recurse with their name added to the entry path, so the file en/a.props becomes
     * "localization/en/a.props".
     */
    private static void addToZip(File f, String base, ZipOutputStream out) throws IOException {
        if (f.isDirectory()) {
            for (File f1 : f.listFiles()) {
                addToZip(f1, base + '/' + f.getName(), out);
            }
        } else {
            ZipEntry ze = new ZipEntry(base + '/' + f.getName());
            out.putNextEntry(ze);
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                CPResourceManager.copy(in, out, in);
            } finally {
                MetaDataManager.tryClosing(in);
            }
        }
    }

    /**
     * Deletes the cache for the passed <code>obj</code>
     *
     * @param obj the object to delete the resources for
     */
    public static synchronized void delete(IObject obj) {
        // Deletion runs as an undoable operation through DoManager.
        CPResourceManagerDeleteOperation operation = new CPResourceManagerDeleteOperation(Messages.getString("CPResourceManager.deleteOp"), //$NON-NLS-1$
                obj, map, managers);
        DoManager.getInstance().execute(operation);
    }

    /**
     * Copies the properties of <code>source</code> over to <code>dest</code>
     *
     * @param source source object
     * @param dest target object to get the properties
     */
    public synchronized static void copy(IObject source, IObject dest) {
        // Copies are skipped entirely while the copy context is PANEL_CREATE.
        if(copyContext == CopyOperationContext.PANEL_CREATE) {
            return;
        }

        CPResourceManagerCopyOperation operation = new CPResourceManagerCopyOperation(Messages.getString("CPResourceManager.copyOp"), source, //$NON-NLS-1$
                dest);

        DoManager.getInstance().execute(operation);
    }

    /**
     * Copies the properties of <code>sourceID</code> over to <code>dest</code>
     *
     * @param sourceId source id
     * @param dest destination window
     */
    public synchronized static void copy(Integer sourceId, IContainer dest) {
        if(copyContext == CopyOperationContext.PANEL_CREATE) {
            return;
        }
        CPResourceManagerCopyOperation operation = new CPResourceManagerCopyOperation(Messages.getString("CPResourceManager.copyOp"), sourceId, //$NON-NLS-1$
                dest);
        DoManager.getInstance().execute(operation);

    }

    /**
     * Copy source windows props and resources to destination object
     *
     * @param source source object
     * @param dest destination window
     * @param destParent the destination parent
     */
    public synchronized static void copy(IObject source, IObject dest, IObject destParent) {

        if(copyContext == CopyOperationContext.PANEL_CREATE) {
            return;
        }

        CPResourceManagerCopyOperation operation = new CPResourceManagerCopyOperation(Messages.getString("CPResourceManager.copyOp"), source, //$NON-NLS-1$
                dest);
        DoManager.getInstance().execute(operation);
    }

    /**
     * Sets oper context
     *
     * @param context the target context
     */
    public static void setCopyOperationContext(CopyOperationContext context) {
        copyContext = context;
    }

    /**
     * Sets save panel context
     *
     * @param context the target context
     */
    public static void setSaveContext(SaveContext context) {
        saveContext = context;
    }

    /**
     * Returns save context
     *
     * @return the save context
     */
    public static SaveContext getSaveContext() {
        return saveContext;
    }

    /**
     * Returns copy context
     *
     * @return the copy context
     */
    public static CopyOperationContext getCopyOperationContext() {
        return copyContext;
    }

    /**
     * Removes the working directory, clears all caches and releases the properties DB
     */
    public static void releaseResources() {
        // Removes the contents of the work directory but keeps the directory itself. Caches and
        // managers are cleared, and the DB is closed and deleted. dao is null afterwards, so the
        // next getInstance opens a new DB.
        File f = new File(WORK_PATH);
        if (f.isDirectory()) {
            File[] subdirs = f.listFiles();
            // remove working directory
            for (File dir : subdirs) {
                remove(dir);
            }
        }
        map.clear();
        staticLocales.clear();
        resources.clear();
        managers.clear();

        try {
            if (dao != null) {
                dao.close();
            }
            new File(WORK_PATH, "properties.db").delete(); //$NON-NLS-1$
        } catch (Exception e) {
            Activator.log(IStatus.ERROR, "Failed to close properties DB", e);//$NON-NLS-1$
        }
        dao = null;
    }

    /**
     * Initialization method invoked when project is about to reload itself.
     * 
     * @param lazy if <code>false</code>, static localizations are cleared too and the properties are reloaded
     */
    public static void reloadResources(boolean lazy) {
        // The default-language cache and the panel configurations are always cleared. Only a
        // non-lazy reload also drops the templates and loads every managed panel again right away.
        map.clear();
        if (!lazy) {
            staticLocales.clear();
        }
        for (IPanel panel : managers.keySet()) {
            CPResourceManager man = managers.get(panel);
            if (man != null) {
                man.panelConfigurations.clear();
            }
            // reload properties
            if (!lazy) {
                loadProps(panel);
            }
        }
    }

    /**
     * Deletes the cache and optionally the persistent storage for a given object
     * 
     * @param element the target object
     * @param deletePersistent delete persistent too
     */
    public static void clearCache(IObject element, boolean deletePersistent) {
        // Cross-referenced objects are not cleared.
        if (element.isCrossReference()) {
            return;
        }
        map.remove(element.getIppInstanceId());
        if (deletePersistent && dao != null) {
            dao.deleteAll(element.getIppInstanceId());
        }
        // Children are always cleared from the DB too, whatever deletePersistent says.
        if (element.getChildren() != null) {
            for (IObject child : element.getChildren()) {
                clearCache(child, true);
            }
        }
    }

    /**
     * Forces the store of all objects to DB
     */
    private synchronized void storeProperties() {
        // Panel configurations go to the DB under the panel. Applications are stored first and
        // skipped when met among the children or under the welcome screen, so each is stored once.
        // Wrappers are stored without their children.
        String locale = Project.getActiveProject().getDefaultCPLanguage().toString();
        if (panelConfigurations.size() > 0) {
            for (String cfgName : panelConfigurations.keySet()) {
                dao.store(panel, panelConfigurations.get(cfgName), cfgName, locale);
            }
        }

        List<IApplication> allApps = panel.getApplications();

        for (IApplication app : allApps) {
            storeProperties(app, null, true, locale);
        }

        for (IObject obj : panel.getChildren()) {
            storeProperties(obj, allApps, true, locale);
        }

        for (Iterator<IContainer> wrapperIterator = panel.getWrappers().values().iterator(); wrapperIterator.hasNext();) {
            IObject wrapper = wrapperIterator.next();
            storeProperties(wrapper, null, false, locale);
        }

        storeProperties(panel.getWelcomeScreen(), allApps, true, locale);
    }

    /**
     * Only cached objects are written; objects in skip are left out together with their children.
     */
    private void storeProperties(IObject obj, List<? extends IObject> skip, boolean descend, String locale) {
        if (skip != null && skip.contains(obj)) {
            return;
        }
        UTF8Properties props = map.get(obj.getIppInstanceId());
        if (props != null) {
            dao.store(obj, props, locale);
        }

        if (descend) {
            List<IObject> children = obj.getChildren();
            if (children != null) {
                for (IObject child : children) {
                    storeProperties(child, skip, descend, locale);
                }
            }
        }
    }

    /**
     * Copies the resource file into the resource directory of the panel (or of the templates) and registers its usage
     *
     * @param resourceFile the resource file
     * @param type the resource type
     * @param obj the object using the resource
     * @param property the property that holds the resource.
     * @throws IOException on any error copying file
     */
    public void addPanelResource(File resourceFile, ResourceType type, IObject obj, String property) throws IOException {
        File targetDir = null;

        // Resources go to the template directory for template objects or while a template is being
        // saved. Otherwise they go to the panel directory of the object's root panel, or, for a
        // cross-reference, of the first panel holding one of its instances.
        boolean template = obj != null && obj.isTemplate() || saveContext.equals(SaveContext.TEMPLATE);

        IPanel root = template ? null : CoreUtils.getRoot(obj);
        if (root == null && obj.isCrossReference()) {
            root = findUsingPanel(obj);
        }
        assert template || root != null;

        // GENERIC resources use the directory of the property's CPResourceDescriptor; the other
        // types use their own directory.
        targetDir = new File(template ? TemplateFilesHolder.TEMPLATE_FILE_DIR : getInstance(root).panelDir, type == ResourceType.GENERIC ? ((CPResourceDescriptor) MetaDataManager
                .get(property)).getDir() : type.dir);
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }
        File target = new File(targetDir, resourceFile.getName());
        // Opening an output stream on the source file itself would truncate it before it is read.
        if (target.equals(resourceFile)) {
            return; // target already in place
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(target);
            InputStream in = new FileInputStream(resourceFile);
            // copy closes both streams. The resource is registered only after a complete copy, and
            // only when a property owns it.
            copy(in, out);
            if (property != null) {
                registerResource(type, obj.getIppInstanceId(), property, resourceFile.getName(), root);
            }

        } finally {
            MetaDataManager.tryClosing(out);
        }
    }

    /**
     * Registers the resource used by the given property of an object
     * 
     * @param type the resource type
     * @param id the owner uid
     * @param property property that owns the resource
     * @param name the name of the resource
     * @param panel the inPanel of the object owning resource
     */
    public static void registerResource(ResourceType type, int id, String property, String name, IPanel panel) {
        // One list per owner uid. An entry is matched by property, with a null property matching
        // entries whose property is null, and is updated in place while keeping its type. The base
        // dir is the panel instance ID, or "../" plus the template directory name, both relative
        // to WORK_PATH.
        List<ResourceEntry> used = resources.get(id);
        if (used == null) {
            used = new ArrayList<ResourceEntry>();
            resources.put(id, used);
        }
        ResourceEntry found = null;
        // loop on entries to try to identify wanted one.
        for (ResourceEntry entry : used) {
            if ((property == null && property == entry.property) || entry.property.equals(property)) {
                found = entry;
                found.resource = name;
                found.baseDir = panel == null ? "../" + TemplateFilesHolder.TEMPLATE_FILE_DIR.getName() : Integer //$NON-NLS-1$
                        .toString(panel.getInstanceID(null));
                break;
            }
        }
        if (found == null) {
            found = new ResourceEntry(property, name, type, panel == null ? "../" + TemplateFilesHolder.TEMPLATE_FILE_DIR.getName() //$NON-NLS-1$
                    : Integer.toString(panel.getInstanceID(null)));
            used.add(found);
        }
    }

    /**
     * Keeps the cached properties of the object so they can be restored after load
     *
     * @param obj the object whose properties are kept
     */
    public static void addToLoadCache(IObject obj)
    {
        // The cache entry itself is kept, not a copy; load and projectLoaded put it back and drop
        // the load cache.
        if (loadCache == null)
        {
            loadCache = new HashMap<Integer, UTF8Properties>();
        }
        int uid = obj.getIppInstanceId();
        if (map.containsKey(uid))
        {
            loadCache.put(uid, map.get(uid));
        }
    }

    /**
     * Unregisters the resource used by the given property of an object
     * 
     * @param type the resource type
     * @param id the object id
     * @param property the property owning the resource
     * @param name the resource name
     * @param panel the inPanel of the object owning the resource
     */
    public static void unregisterResource(ResourceType type, int id, String property, String name, IPanel panel) {
        // Only the property decides which entry is removed; type, name and panel are not compared.
        // An emptied list stays registered.
        List<ResourceEntry> used = resources.get(id);
        if (used != null) {
            int toRemove = -1;
            for (int i = 0; i < used.size(); i++) {
                ResourceEntry tmp = used.get(i);
                if (tmp.property != null && tmp.property.equals(property)) {
                    toRemove = i;
                    break;
                }
            }
            if (toRemove != -1) {
                used.remove(toRemove);
            }
            return;
        }
    }

    /**
     * Registers the local resource usage if the object is copy. Usually this is done in operation's <em>do</em> method
     *
     * @param srcId the source object id
     * @param dstId the dest object id
     */
    public static void copyResourceUsage(int srcId, int dstId) {
        // The destination gets copies of every entry, so later changes to one object's entries do
        // not touch the other. Without source entries, the destination registration is removed.
        List<ResourceEntry> src = resources.get(srcId);
        if (src == null) {
            resources.remove(dstId);
        } else {

            List<ResourceEntry> dst = new ArrayList<ResourceEntry>(src.size());
            for (ResourceEntry entry : src) {
                dst.add(new ResourceEntry(entry));
            }
            resources.put(dstId, dst);
        }

    }

    /**
     * Returns the copied resources for given object or <b>null</b> if are no resources
     *
     * @param obj the object to check resources for
     * @return the resources used by obj
     */

    public static List<ResourceEntry> getUsedResources(IObject obj) {
        return getUsedResources(obj.getIppInstanceId());
    }

    /**
     * Returns copies of the entries, or null when none are registered.
     */
    public static List<ResourceEntry> getUsedResources(int id) {
        List<ResourceEntry> res = null;
        List<ResourceEntry> entries = resources.get(id);
        if (entries != null) {
            res = new ArrayList<ResourceEntry>(entries.size());
            for (ResourceEntry entry : entries) {
                res.add(new ResourceEntry(entry));
            }
        }
        return res;
    }

    /**
     * Sets the used resources for given object. Usually this is performed in undo() operation.
     *
     * @param obj the object being resored
     * @param used the due resources
     */
    public static void setUsedResources(IObject obj, List<ResourceEntry> used) {
        setUsedResources(obj.getIppInstanceId(), used);
    }

    /**
     * The list is stored as given, not copied; null drops the registration.
     */
    public static void setUsedResources(int uid, List<ResourceEntry> used) {
        if (used == null) {
            resources.remove(uid);
        } else {
            resources.put(uid, used);
        }
    }

    /**
     * Returns the number of cached properties for given object
     * 
     * @param object the object to analyse
     * 
     * @return the number of cached properties
     */
    public int getResourceCount(IObject object) {
        return map.containsKey(object.getIppInstanceId()) ? map.get(object.getIppInstanceId()).size() : 0;
    }

    /**
     * Returns the resource directory for given type and owning object
     *
     * @param type the resource type
     * @param obj the owning object
     * @return the resource directory
     */
    public File getResourceDirectory(ResourceType type, IObject obj) {
        return getResourceDirectory(type, obj, false, null);
    }

    /**
     * Returns the resource directory for given type and owning object
     *
     * @param type the resource type
     * @param obj the owning object
     * @param resPd the {@link CPResourceDescriptor}
     * @return the resource directory
     */
    public File getResourceDirectory(ResourceType type, IObject obj, CPResourceDescriptor resPd) {
        return getResourceDirectory(type, obj, false, resPd);
    }

    /**
     * A directory is filled from the providers when it is new or when forceFill is set; otherwise
     * only resources registered for obj are copied in. A forced fill skips that second step.
     */
    private File getResourceDirectory(ResourceType type, IObject obj, boolean forceFill, CPResourceDescriptor resPd) {
        File resDir;
        IPanel panel = this.panel;
        String typeDir = type == ResourceType.GENERIC ? resPd.getDir() : type.dir;
        // The shared null-panel manager handles only templates and cross-references.
        if (panel == null) {

            if (obj != null && obj.isTemplate()) {
                resDir = new File(TemplateFilesHolder.TEMPLATE_FILE_DIR, typeDir);
            } else if (obj.isCrossReference()) {
                panel = findUsingPanel(obj);
                resDir = new File(getInstance(panel).panelDir, typeDir);
            } else {
                throw new UnsupportedOperationException("The NULL CPResourceManager does not support resources");
            }
        } else {
            resDir = new File(panelDir, typeDir);
        }

        // new directory - fill it with resources that come from providers
        if (!resDir.isDirectory() || forceFill) {
            resDir.mkdirs();

            List<CPResourceProvider> providers = ObjectsRegistry.getCpResourceProvider();

            for (CPResourceProvider provider : providers) {

                String[] resources = null;
                // Providers supply only sounds and images; other types get an empty directory.
                switch (type) {
                case SOUND:
                    resources = provider.listSoundFiles();
                    break;
                case IMAGE:
                    resources = provider.listImages(null);
                    break;
                default:
                    break;
                }

                if (resources == null) {
                    continue;
                }

                for (String resource : resources) {
                    File target = new File(resDir, resource);

                    InputStream in = null;

                    try {
                        switch (type) {
                        case SOUND:

                            // if sound file is (already) directory, then it will be dropped
                            if (resource.endsWith(WAVZ_EXTENSION) && target.isDirectory()) {
                                remove(target);
                            }
                            in = provider.getSoundFile(resource);
                            break;
                        case IMAGE:
                            in = provider.getImage(resource, null);
                            break;
                        default:
                            break;
                        }
                        if (in == null) {
                            continue;
                        }

                        // Provider files overwrite files of the same name already in the
                        // directory.
                        FileOutputStream out = new FileOutputStream(target);
                        copy(in, out);
                    } catch (IOException ioe) {
                        Activator.log(IStatus.ERROR, "Failed to create resources dir for panel: " + panel.getName(), ioe); //$NON-NLS-1$
                        continue;
                    } finally {
                        MetaDataManager.tryClosing(in);
                    }
                }
            }
        }
        // fill with resources used locally by the object
        if (!forceFill) {
            updateResourceDir(resDir, obj, type, resPd);
        }
        return resDir;
    }

    /**
     * Returns the list of all properties for given object
     *
     * @param obj the target object
     * @return the list of results
     */
    public static List<UTF8Properties> getAllProperties(IObject obj) {

        // Holds DB rows for every locale. The cached default-language set replaces the DB row of
        // that locale after its ids and locale are refreshed, or is added when the DB has no rows
        // at all.
        List<UTF8Properties> res = new ArrayList<UTF8Properties>();
        if (dao != null) {
            res = dao.getAll(obj.getIppInstanceId());
        }

        if (map.containsKey(obj.getIppInstanceId())) {
            UTF8Properties cache = map.get(obj.getIppInstanceId());
            if (cache != null) {
                cache.cfgName = obj.getNode().getName();
                cache.objectId = obj.getInstanceID(null);
                cache.objectUid = obj.getIppInstanceId();
                cache.locale = Project.getActiveProject().getDefaultCPLanguage().toString();

                int index = -1;
                for (int i = 0; i < res.size(); i++) {
                    if (res.get(i).locale.equals(Project.getActiveProject().getDefaultCPLanguage().toString())) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    res.set(index, cache);
                }
            }
            if(res.size() == 0) {
                res.add(cache);
            }

        }

        return res;
    }

    /**
     * Returns the values of given property for all locales
     *
     * @param obj the target object
     * @param property the target property
     * @return the list of results
     */
    public static Map<String, String> getAllValues(IObject obj, String property) {
        Map<String, String> res = new HashMap<String, String>();
        if (dao != null) {
            res = dao.getAllValues(obj, property);
        }

        // The default-language value from the cache, with template fallback, overrides the one
        // from the DB.
        String valInCache = getInstance(null).get(obj, property);

        if (valInCache != null) {
            res.put(Project.getActiveProject().getDefaultCPLanguage().toString(), valInCache);
        }
        return res;
    }

    /**
     * Sets property on given object in DB or cache
     *
     * @param obj the target object
     * @param property the preoperty
     * @param values the given values
     */
    public static void setAllValues(IObject obj, String property, Map<String, String> values) {
        String engLang = Project.getActiveProject().getDefaultCPLanguage().toString();
        // Works on a copy so the caller's map is untouched. The default-language value goes
        // through set, where a missing or default value removes the override; the others go to the
        // DB.
        values = new HashMap<String, String>(values);
        getInstance(null).set(obj, property, values.remove(engLang));

        if (dao != null) {
            dao.setProperty(obj, property, values);
        }

    }

    /**
     * Adds properties for given object.
     *
     * @param obj the target object
     * @param props the properties to add
     * @param locale the locale to put them under
     */
    public static void addPropertiesFile(IObject obj, UTF8Properties props, String locale) {
        // The given props are merged over what the DB holds for that locale. For the default
        // language the cache is replaced by props without merging, and null clears it.
        if (dao != null) {

            UTF8Properties prop = dao.loadProps(obj, null, locale);
            if(prop != null){
                merge(props, prop);
            } else {
                prop = props;
            }

            dao.store(obj, prop, locale);
        }
        if (Project.getActiveProject().getDefaultCPLanguage().toString().equals(locale)) {

            if (props == null) {
                map.remove(obj.getIppInstanceId());
            } else {
                map.put(obj.getIppInstanceId(), props);
            }
        }
    }

    /**
     * Returns this manager's panel for objects that are not cross-references. Otherwise returns
     * the root of the first instance that has one, falling back to this manager's panel.
     */
    private IPanel findUsingPanel(IObject obj) {
        if (!obj.isCrossReference()) {
            return panel; // this may be null
        }
        List<IObject> allInstances = Project.getActiveProject().getAllCrossReferencesByType(obj);
        IPanel res = null;
        for (IObject tmp : allInstances) {
            res = CoreUtils.getRoot(tmp);
            if (res != null) {
                break;
            }
        }

        return res != null ? res : panel;
    }

    /**
     * Copies each registered resource of this type from its owner's base dir. A copy is skipped
     * when its size matches and its time stamp is not older.
     */
    private void updateResourceDir(File directory, IObject obj, ResourceType type, CPResourceDescriptor resPd) {
        List<ResourceEntry> res = resources.get(obj.getIppInstanceId());
        if (res != null && res.size() != 0) {
            for (ResourceEntry entry : res) {
                if (entry.type == type && entry.resource != null && entry.resource.length() > 0 && entry.baseDir != null) {
                    File resourceFile = new File(WORK_PATH + entry.baseDir + '/' + (type == ResourceType.GENERIC ? resPd.getDir() : type.dir)
                            + '/' + entry.resource);
                    if (resourceFile.isFile()) {
                        File newFile = new File(directory, entry.resource);
                        // skip resources that are already up to date
                        if (newFile.exists() && newFile.lastModified() >= resourceFile.lastModified()
                                && newFile.length() == resourceFile.length()) {
                            continue;
                        }
                        try {
                            copy(resourceFile, directory.getAbsolutePath(), true);
                        } catch (IOException ex) {
                            Activator.log(IStatus.ERROR, "Copy could not be performed: " + resourceFile, ex); //$NON-NLS-1$
                        }

                    }
                }
            }
        }

    }

    /**
     * Entries are named "<type dir>/<name>", for example "resources/images/a.png". Each
     * putNextEntry closes the previous entry.
     */
    private static void save(List<ResourceEntry> resources, ZipOutputStream dest) {
        if (resources == null) {
            return;
        }
        for (ResourceEntry e : resources) {
            if (e.resource == null || e.baseDir == null || e.type == null || e.resource.length() == 0
                    || e.baseDir.length() == 0) {
                Activator.log(IStatus.WARNING, "Icorrect resource data: " + e, null); //$NON-NLS-1$
                continue;
            }
            String resDir = extractResourceDir(e);

            File resourceFile = new File(WORK_PATH + e.baseDir + '/' + resDir + e.resource);
            if (resourceFile.isFile()) {
                ZipEntry ze = new ZipEntry(resDir + e.resource);
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(resourceFile);
                    dest.putNextEntry(ze);
                    byte[] buffer = new byte[1024];
                    int actual = fis.read(buffer);
                    while (actual > 0) {
                        dest.write(buffer, 0, actual);
                        actual = fis.read(buffer);
                    }
                } catch (IOException ioe) {
                    Activator.log(IStatus.ERROR, "Failed to write resource to zip: " + e, ioe); //$NON-NLS-1$
                    continue;
                } finally {
                    MetaDataManager.tryClosing(fis);
                }

            }
        }
    }

    /**
     * @param e the resource entry.
     * @return the extracted resource dir or <code>null</code>
     */
    private static String extractResourceDir(ResourceEntry e) {
        // Returns the type directory with a trailing '/', so "resources/sounds" becomes
        // "resources/sounds/". GENERIC entries use the directory of their property's descriptor,
        // and null is returned when there is none.
        String resDir = e.type.dir;
        if (e.type == ResourceType.GENERIC) {
            if (e.property != null) {
                CPResourceDescriptor resPd = (CPResourceDescriptor) MetaDataManager.get(e.property);
                if (resPd != null) {
                    resDir = resPd.getDir();
                }
            }
            if (resDir == null) {
                Activator.log(IStatus.ERROR, "Failed to extract dir for: " + e, null); //$NON-NLS-1$
                return null;
            }
        }
        if (!resDir.endsWith("\\") && !resDir.endsWith("/")) {//$NON-NLS-1$ //$NON-NLS-2$
            resDir = resDir + '/';
        }
        return resDir;
    }

    /**
     * A directory is copied with its own name appended to path, while a file lands directly in
     * path. Existing files are kept unless overwrite is set.
     */
    static void copy(File src, String path, boolean overwrite) throws IOException {
        if (!src.exists()) {
            return;
        }
        if (src.isDirectory()) {
            path = path + "/" + src.getName(); //$NON-NLS-1$
            for (File fl : src.listFiles()) {
                copy(fl, path, overwrite);
            }
        } else {
            File dirs = new File(path);
            if (!dirs.isDirectory()) {
                dirs.mkdirs();
            }
            File dest = new File(dirs, src.getName());
            if (dest.exists() && !overwrite) {
                return;
            }
            FileInputStream fis = new FileInputStream(src);
            try {

                FileOutputStream fos = new FileOutputStream(dest);
                copy(fis, fos);
            } finally {
                MetaDataManager.tryClosing(fis);
            }
        }
    }


    /**
     * This method copies the contents of the input stream to the output stream and closes both of them.
     *
     * @param in source stream
     * @param out destination stream
     * @throws IOException if something goes wrong
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copy(in, out, in, out);
    }

    /**
     * This method copies the contents of the input stream to the output stream and closes all closables
     *
     * @param in source stream
     * @param out destination stream
     * @param toClose closable streams
     * @throws IOException if something goes wrong
     */
    public static void copy(InputStream in, OutputStream out, Closeable... toClose) throws IOException {
        // Every given closeable is closed, also on failure. On an I/O error a message is shown
        // through MessageHandler and the error is rethrown. Callers writing into a zip pass only
        // the input, so the zip stays open.
        byte[] buffer = new byte[2048];
        int read = -1;
        try {
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            MessageHandler.handleMessage(MessageHandler.NO_SPACE_ON_HARDDISK_ERR, null);
            throw e;
        } finally {
            for (Closeable c : toClose) {
                MetaDataManager.tryClosing(c);
            }
        }
    }


    /**
     * This method recursively removes all files and directories indicated by this <code>file</code>
     * @param file file to remove
     */
    public static void remove(File file) {
        // Works depth first, so each directory is already empty when it is deleted. Deletion
        // failures are not reported.
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (File fl : files) {
                remove(fl);
            }
        }
        file.delete();
    }

    /**
     * Returns the resources provided of given type to be used in panel.
     *
     * @param type the CP resource type 
     * 
     * @return the resources file names
     */
    public static List<String> getAllProvidedResources(ResourceType type) {
        // Union of all providers' names, in provider order and without duplicates; images also
        // include the panel logos.
        List<String> result = new ArrayList<String>();
        List<CPResourceProvider> providers = ObjectsRegistry.getCpResourceProvider();

        for (CPResourceProvider provider : providers) {

            String[] resources = null;
            switch (type) {
            case SOUND:
                resources = provider.listSoundFiles();
                break;
            case IMAGE:
                resources = provider.listImages(null);
                break;
            default:
                break;
            }

            if (resources == null) {
                continue;
            }

            for (String name : resources) {
                if (!result.contains(name)) {
                    result.add(name);
                }
            }
        }
        if (type == ResourceType.IMAGE) {
            for (String logo : CreateDialogImpl.PANEL_LOGOS) {
                if (!result.contains(logo)) {
                    result.add(logo);
                }
            }
        }

        return result;
    }

    /**
     * Returns the XML path used by given object for given configuration localization category
     * 
     * @param obj the object owning the localization
     * @param cfgName the xml for which the path is extracted
     * 
     * @return the path to obj, based on given configuration
     */
    static String getXmlPath(IObject obj, String cfgName) {
        StringBuilder result = new StringBuilder();

        // Non-panel objects with a non-panel configuration: their own configuration maps to "<save
        // path>/<cfg>", an additional one to "system/web/<cfg>", and any other to an empty string.
        if (obj.getType() != IObject.Type.PANEL && PanelConfiguration.getConfiguration(cfgName) == null) {
            if (cfgName.equals(obj.getNode().getName())) {
                result.append(obj.getSavePath()).append('/').append(cfgName);
            } else if (obj.getAdditionalConfigurations().contains(cfgName)) {
                result.append("system").append('/').append("web").append('/').append(cfgName); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            // Panels and panel configurations map to "always_present/applications/<cfg>" for
            // application configurations and SYSTEM, to "always_present/services/<cfg>" for the
            // others, and to "system/web/<cfg>" for a name with no configuration.
            PanelConfiguration cfg = PanelConfiguration.getConfiguration(cfgName);
            result.append("always_present"); //$NON-NLS-1$
            result.append('/');
            boolean exceptionSystem = cfgName.equals(PANEL_SYSTEM_CFG_NAME);
            if (cfg == null && !exceptionSystem) {
                result.delete(0, result.length());
                result.append("system").append('/').append("web").append('/').append(cfgName); //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                result.append(exceptionSystem || cfg.isApplication() ? "applications" : "services").append('/') //$NON-NLS-1$ //$NON-NLS-2$
                        .append(cfgName);
            }

        }
        return result.toString();
    }

    /**
     * Switches cached properties between UIDs when obj get new UID but persisted properties won't follow automatically.
     *
     * @param obj to switch UID
     * @param oldId the old id
     * @param newId the new id
     */
    public static void ippIdChanged(IObject obj, int oldId, int newId) {
        // Persisted rows move to the new uid and both cache entries are dropped, so the next
        // lookup reads the moved rows; resource registrations follow. Without a DB nothing
        // changes.
        if (oldId != newId && dao != null) {
            dao.switchUid(oldId, newId);
            map.remove(oldId);
            map.remove(newId);
            if (resources.containsKey(oldId)) {
                resources.put(newId, resources.remove(oldId));
            }
        }

    }

    /**
     * Values of src overwrite those in dst; keys found only in dst stay.
     */
    public static void merge(UTF8Properties src, UTF8Properties dst) {
        if (src == null || dst == null) {
            return;
        }

        for (Object key : src.keySet()) {

            dst.setProperty((String) key, (String) src.get(key));
        }
    }

    /**
     * Rows are handled until the first one with a panel ID other than -1. In CP-CONT rows of the
     * special container, keys lose the "12345." prefix, so "12345.TITLE" becomes "TITLE".
     */
    private void fixSystemContainerProps() {
        if (dao != null) {
            List<UTF8Properties> props = dao.getAll(panel.getIppInstanceId());
            for (UTF8Properties prop : props) {
                if (prop.panelId != -1) {
                    break;
                }
                if ("CP-CONT".equals(prop.cfgName) && prop.objectId == SPECIAL_CONTAINER_ID_INT) { //$NON-NLS-1$
                    // Keys are collected first so the key set is not changed while it is being
                    // iterated.
                    List<String> keys = new ArrayList<String>();
                    for (Object k : prop.keySet()) {
                        String key = (String) k;
                        if (key.startsWith(SPECIAL_CONTAINER_ID)) {
                            keys.add(key);
                        }
                    }
                    for (String key : keys) {
                        if (key.startsWith(SPECIAL_CONTAINER_ID)) {
                            prop.put(key.substring(SPECIAL_CONTAINER_ID.length()), prop.remove(key));
                        }
                    }
                }
                prop.panelId = panel.getInstanceID(null);
                dao.store(prop);
            }
            dao.commit();
        }
    }

    /**
     * Sets new language for project
     * @param l the selected language
     * 
     * @return <code>true</code> if language was applied
     */
    public static boolean changeProjectLanguage(Locale l){
        // The project is saved first. The language is not changed when the project is still dirty
        // afterwards or no save action exists.
        ProjectAction pAction = ProjectAction.getSaveProjectActionInstance();
        if(pAction != null) {
            pAction.run();
            if(Project.getActiveProject().isDirty()) {
                return false;
            }
        } else {
            Activator.log(IStatus.ERROR, "Save Project action not available. Project language will not be changed!", null); //$NON-NLS-1$
            return false;
        }
        new ProgressDialog(ProgressDialog.CHANGE_LANGUAGE, Messages.getString("proress.convert.msg")); //$NON-NLS-1$
        ProgressDialog.setMax(100);

        // Undo history is cleared and templates dropped before the stored rows change locale.
        DoManager.getInstance().clearHistory();
        staticLocales.clear();

        Locale oldLocale = Project.getActiveProject().getDefaultCPLanguage();
        ObjectContainer db = dao.getDB();

        // Rows already stored under the new language are deleted, then every row of the old
        // default language is relabelled to it. The current texts thus carry over under the new
        // language code.
        Query q = db.query();
        q.constrain(UTF8Properties.class);
        q.descend("locale").constrain(l.toString());  //$NON-NLS-1$
        // Results are read completely before any delete or store changes the DB.
        ObjectSet<UTF8Properties> res = q.execute();
        List<UTF8Properties> toDelete = new ArrayList<UTF8Properties>();
        while (res.hasNext()) {
            UTF8Properties next = res.next();
            toDelete.add(next);
        }
        ProgressDialog.setProgress(ProgressDialog.CHANGE_LANGUAGE, 10);

        q = db.query();
        q.constrain(UTF8Properties.class);
        q.descend("locale").constrain(oldLocale.toString());  //$NON-NLS-1$
        res = q.execute();
        ProgressDialog.setProgress(ProgressDialog.CHANGE_LANGUAGE, 20);

        List<UTF8Properties> toChange = new ArrayList<UTF8Properties>();
        while (res.hasNext()) {
            UTF8Properties next = res.next();
            toChange.add(next);
        }

        for (UTF8Properties nextProps : toDelete) {
            // Deletes all rows of that uid in the new locale.
            dao.delete(nextProps.objectUid, l.toString());
            dao.commit();
        }

        ProgressDialog.setProgress(ProgressDialog.CHANGE_LANGUAGE, 50);
        int size = toChange.size();
        for (int i = 0; i < size; i++) {

            UTF8Properties nextProps =  toChange.get(i);
            // Progress runs from 50 to 100: with 200 rows, row 100 reports 75.
            ProgressDialog.setProgress(ProgressDialog.CHANGE_LANGUAGE, 50 + i * 50 / size);
            nextProps.locale = l.toString();
            dao.store(nextProps);
            // Commits every 20 rows (rows 0, 20, 40, ...) and once more after the loop.
            if ( i % 20 == 0) {
                dao.commit();
            }
        }
        dao.commit();
        Project.getActiveProject().setDefaultCPLanguage(l);
        // A panel whose user language was the old default finds its texts under the new one now.
        for (String level : Project.getActiveProject().getLevels()) {
            for (IPanel panel : Project.getActiveProject().getPanels(level)) {
                if (oldLocale.toString().equals(panel.getProperty(LocalizedListPropertyDescriptor.USER_LANGS_PROP))) {
                    panel.setProperty(LocalizedListPropertyDescriptor.USER_LANGS_PROP, l.toString());
                }
            }
        }

        // The cache held values under the old default language; it is emptied so lookups read them
        // under the new one.
        map.clear();
        updateContainersAndLinks();

        ProgressDialog.setProgress(ProgressDialog.CHANGE_LANGUAGE, 100);
        ProgressDialog.close();

        pAction.run(); // this will update properties.db
        try {
            dao.commit();
        } catch (Exception ex) {
            Activator.log(IStatus.ERROR, "Failed to close properties DB", ex);//$NON-NLS-1$
        }

        return true;
    }
    
    static Vector<IObject> pasteboard = null;

    /**
     * Resets every wrapper's name to the name of the object it wraps, then reads the pasteboard of
     * both editors on the UI thread.
     */
    private static void updateContainersAndLinks() {
        Vector levels = Project.getActiveProject().getLevels();
        if (levels != null) {
            for (int i = 0; i < levels.size(); i++) {
                Vector panels = Project.getActiveProject().getPanels(levels.elementAt(i).toString());
                if (panels != null) {
                    for (int j = 0; j < panels.size(); j++) {
                        IPanel next = (IPanel) panels.elementAt(j);
                        next.getChildren();
                        Map<IObject, IContainer> wrappers = next.getWrappers();
                        for (IObject key : wrappers.keySet()) {
                            IContainer cont = (wrappers.get(key));
                            cont.setName(key.getName());
                        }
                    }
                }
            }
        }
        String editors [] = {"navigation.editor", "page.editor"}; //$NON-NLS-1$ //$NON-NLS-2$
        for(int i = 0; i < editors.length; i++) {
            final int y = i;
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

            if( pasteboard != null && pasteboard.size() == 0) {
            }
        }
    }

}
