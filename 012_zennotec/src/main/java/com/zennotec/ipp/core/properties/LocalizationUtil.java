package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.CSType;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IScreen;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import org.eclipse.core.runtime.IStatus;

/**
 * Used to process localized resources' data.
 * 
 */
public class LocalizationUtil {

	/** Key for the property storing user's GUI language. */
	static final String USER_LANG_PROP = "CP-SYS-PREFS.USER_LANGUAGE";//$NON-NLS-1$
	private static final String SYSTEM_LANG_PROP = "CP-SYS-PREFS.SYSTEM_LANGUAGE";//$NON-NLS-1$

	static final String PANEL_ID_PREFIX = "ID:";

	/** Name of the sub-directory for localization resources in IPP project's dir. */
	static final String WEB_PROPS_DIR = "system";

	private CPResourceManager manager;
	private File dir;
	private String userLang; // user locale
	private String sysLang; // system locale
	private String engLang; // default CP locale
	private List<String> sysConfigs = new ArrayList<String>();

	LocalizationUtil(CPResourceManager manager, File dir) {
		this.manager = manager;
		this.dir = dir;

		IPanel panel = manager.panel;

		// Both descriptors must be LocalizedListPropertyDescriptor, or the cast fails.
		userLang = ((LocalizedListPropertyDescriptor) MetaDataManager.get(USER_LANG_PROP)).getCurrentLocale(panel);
		sysLang = ((LocalizedListPropertyDescriptor) MetaDataManager.get(SYSTEM_LANG_PROP)).getCurrentLocale(panel);
		engLang = Project.getActiveProject().getDefaultCPLanguage().toString();
	}

	/**
	 * Scans panel project to extract localized resources and save them to properties files.
	 */
	public void saveForPreview() {

		// create destination directory if necessary
		if (!dir.exists())
			dir.mkdirs();

		// user
		// get always-present props
		Map<String, UTF8Properties> alwaysPresent = getAlwaysPresent(userLang);
		ProgressDialog.setProgress(ProgressDialog.PREVIEW, 100);

		Map<String, Object> fromDb = new HashMap<String, Object>();
		Map<String, Object> cache = new HashMap<String, Object>();
		Map<String, IObject> cfgToObj = new HashMap<String, IObject>();
		List<Integer> processed = new ArrayList<Integer>();

		gatherAllProperties(manager.panel, fromDb, cache, processed, true, cfgToObj, userLang);
		ProgressDialog.setProgress(ProgressDialog.PREVIEW, 200);

		// save the data
		saveTable(fromDb, null, cfgToObj, alwaysPresent);
		ProgressDialog.setProgress(ProgressDialog.PREVIEW, 300);
		// The CP-only values go to the default (unsuffixed) file in this pass only when the user
		// language is the default CP language. Otherwise the fallback pass below writes that file.
		if (userLang.equals(engLang)) {
			saveTable(cache, "", cfgToObj, alwaysPresent);
		}
		// save the never touched always-present props
		for (String cfgName : alwaysPresent.keySet()) {
			// Always-present props that saveTable did not cover have no object, so their path
			// comes from the props' dir.
			savePropertiesFile(null, cfgName, userLang, alwaysPresent.get(cfgName));
		}

		// system
		if (!sysLang.equals(userLang)) { // else it's the same set
			fromDb.clear();
			// gatherAllProperties skips every IPP instance id already in processed, so reusing the
			// old list would gather nothing.
			processed = new ArrayList<Integer>();
			alwaysPresent = getAlwaysPresent(sysLang);
			// With cache null, no CP-only values are collected for the system language. cfgToObj
			// is kept from the user pass.
			gatherAllProperties(manager.panel, fromDb, null, processed, true, cfgToObj, sysLang);
			saveTable(fromDb, null, cfgToObj, alwaysPresent);
			// save the never touched always-present props
			for (String cfgName : alwaysPresent.keySet()) {
				savePropertiesFile(null, cfgName, sysLang, alwaysPresent.get(cfgName));
			}
		}

		// fallback
		if (!userLang.equals(engLang)) { // else it's the same set
			fromDb.clear();
			processed = new ArrayList<Integer>();
			alwaysPresent = getAlwaysPresent(engLang);
			// The cache is filled again but not written here. In the default CP language,
			// processObject already puts the CP values into fromDb.
			gatherAllProperties(manager.panel, fromDb, cache, processed, true, cfgToObj, engLang);
			saveTable(fromDb, "", cfgToObj, alwaysPresent);
			// save the never touched always-present props
			for (String cfgName : alwaysPresent.keySet()) {
				savePropertiesFile(null, cfgName, "", alwaysPresent.get(cfgName));
			}
		}
		ProgressDialog.setProgress(ProgressDialog.PREVIEW, 400);

		// also - store a copy of shell's properties
		saveShellInIppLang();
	}

	/*
	 * Save shell's properties file in IPP locale, unless it already exists.
	 */
	private void saveShellInIppLang() {
		// The shell copy is in the IPP UI language and is written only once. An existing file is
		// kept.
		String path = CPResourceManager.getXmlPath(manager.panel, PanelConfiguration.SHELL.getName());
		String ippLocale = Messages.getLocale().getLanguage();
		File f = new File(dir, path + '_' + ippLocale + '.' + "properties");
		if (!f.exists()) {
			UTF8Properties shell = CPResourceManager.loadApplicationTemplate(PanelConfiguration.SHELL.getName(), ippLocale, false);
			if (shell != null)
				storeProps(shell, f);
		}
	}

	/**
	 * Scans panel project to extract localized resources and save them to properties files. This is the version used during save/upload. All sets are stored
	 * separately. Properties are saved even if no data is stored in the db for the configuration.
	 */
	public void saveForUpload() {
		List<String> locales = listSupportedLocales();
		// English is removed so it can be handled last with the CP merge. The empty locale is
		// added so a default, unsuffixed file set is always written.
		locales.remove(engLang); // English is manually handled last
		if (!locales.contains("")) //$NON-NLS-1$
			locales.add("");//$NON-NLS-1$
		Map<String, IObject> cfgToObj = new HashMap<String, IObject>();

		for (String locale : locales) {
			// get always-present...
			Map<String, UTF8Properties> alwaysPresent = getAlwaysPresent(locale);

			Map<String, Object> fromDb = new HashMap<String, Object>();
			List<Integer> processed = new ArrayList<Integer>();

			gatherAllProperties(manager.panel, fromDb, null, processed, true, cfgToObj, locale);
			saveTable(fromDb, locale, cfgToObj, alwaysPresent);

			// save the never touched always-present props
			for (String cfgName : alwaysPresent.keySet()) {
				savePropertiesFile(null, cfgName, locale, alwaysPresent.get(cfgName));
			}
		}

		// now save the panel's locales not supported by the providers
		List<String> panelLocales = CPResourceManager.dao.listAvailableLocales(manager.panel);
		if (panelLocales != null) {
			// Only panel locales that no provider covers are left. A null alwaysPresent below
			// means no always-present files are written for them.
			for (String provLocale : locales) {
				panelLocales.remove(provLocale);
			}
			panelLocales.remove(engLang);

			for (String locale : panelLocales) {
				Map<String, Object> fromDb = new HashMap<String, Object>();
				List<Integer> processed = new ArrayList<Integer>();

				gatherAllProperties(manager.panel, fromDb, null, processed, true, cfgToObj, locale);
				saveTable(fromDb, locale, cfgToObj, null);
			}
		}

		// and finally English, as a special case
		// first get always-present properties
		Map<String, UTF8Properties> alwaysPresent = getAlwaysPresent(engLang);
		// save the data in db and properties files
		Map<String, Object> fromDb = new HashMap<String, Object>();
		Map<String, Object> cache = new HashMap<String, Object>();
		List<Integer> processed = new ArrayList<Integer>();
		// CP values first
		gatherAllProperties(manager.panel, fromDb, cache, processed, true, cfgToObj, engLang);
		// merge them with PB's data
		Map<String, Object> table = merge(cache, fromDb);
		// The merged table holds the CP values, updated with the PB entries that have the same
		// objectUid.
		saveTable(table, engLang, cfgToObj, alwaysPresent);

		// save the never touched always-present props
		for (String cfgName : alwaysPresent.keySet()) {
			savePropertiesFile(null, cfgName, engLang, alwaysPresent.get(cfgName));
		}
	}

	/**
	 * Used in the PB's TT file generation. Retrieves all configurable properties for a panel in the given locales.
	 * 
	 * @param langs
	 *            the languages to be returned in the result
	 * @param table
	 *            the result set; each entry maps a tab-separated line of localized values (one per language) to the list of keys having these values.
	 */
	public void gatherPropertiesForTT(List<String> langs, Map<String, List<String>> table) {
		// This is filled by gatherAllProperties from each object's additional configurations.
		// prepareForTT then puts such configurations under "_system_" in the ids.
		sysConfigs = new ArrayList<String>();
		Map<String, IObject> cfgToObj = new HashMap<String, IObject>();
		List<Map<String, String>> allPropsByLang = new ArrayList<Map<String, String>>();

		for (String locale : langs) {
			Map<String, UTF8Properties> alwaysPresent = getAlwaysPresent(locale);
			Map<String, Object> fromDb = new HashMap<String, Object>();
			boolean inEngLang = engLang.equals(locale);
			Map<String, Object> cache = inEngLang ? new HashMap<String, Object>() : null;
			List<Integer> processed = new ArrayList<Integer>();

			gatherAllProperties(manager.panel, fromDb, cache, processed, true, cfgToObj, locale);
			if (inEngLang) {
				fromDb = merge(cache, fromDb);
			}

			// add always-present properties not yet in the table
			for (String key : alwaysPresent.keySet()) {
				// Always-present props fill only the configurations that have no gathered data.
				if (!fromDb.containsKey(key)) {
					fromDb.put(key, alwaysPresent.get(key));
				}
			}

			// drop lower case configurations, unless they're system configurations
			List<String> keys = new ArrayList<String>(fromDb.keySet());
			for (String key : keys) {
				// isLowerCase is also true for keys with no letters at all, so those are dropped
				// too unless they are system configurations.
				if (isLowerCase(key) && !sysConfigs.contains(key)) {
					fromDb.remove(key);
				}
			}

			// Template rows are added first and are then overridden by the gathered values.
			allPropsByLang.add(prepareForTT(fromDb));
		}

		List<String> allProps = new ArrayList<String>();
		for (Map<String, String> byLang : allPropsByLang) {
			for (String key : byLang.keySet()) {
				if (!allProps.contains(key))
					allProps.add(key);
			}
		}

		for (String key : allProps) {
			StringBuilder values = new StringBuilder();
			for (Map<String, String> map : allPropsByLang) {
				String val = map.get(key);
				// A language missing the key gives an empty cell, and an empty value gives a
				// single space, so the two stay distinguishable. Cells are tab-separated in langs
				// order, for example "Hello\tHallo".
				values.append(
						val == null ? "" : (val.length() == 0 ? " " : val)).append('\t');//$NON-NLS-1$	//$NON-NLS-2$
			}
			// This drops the trailing tab. allProps only holds keys that came from some language,
			// so the builder is never empty here.
			values.deleteCharAt(values.length() - 1);
			String valuesLine = values.toString();
			List<String> added = table.get(valuesLine);
			if (added == null) {
				added = new ArrayList<String>();
				table.put(valuesLine, added);
			}
			added.add(key);
		}
	}

	private boolean isLowerCase(String s) {
		boolean res = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (Character.isLetter(c) && !Character.isLowerCase(c)) {
				res = false;
				break;
			}
		}
		return res;
	}

	/*
	 * Store properties to the file system.
	 */
	private void saveTable(Map<String, ? extends Object> table, String locale, Map<String, IObject> cfgToObj, Map<String, UTF8Properties> alwaysPresent) {
		for (String cfgName : table.keySet()) {
			if (alwaysPresent != null) {
				alwaysPresent.remove(cfgName); // we won't be needing them
			}
			// check value
			Object val = table.get(cfgName);
			// Table values are either a single UTF8Properties or a List of them. For a List, the
			// first entry decides the cfgName and the format.
			UTF8Properties prop = val instanceof UTF8Properties ? (UTF8Properties) val : (UTF8Properties) ((List<?>) val).get(0);
			boolean multiple = isMultiple(val);

			// save values
			if ((prop.objectId >= 0 && prop.objectUid != manager.panel.getIppInstanceId()) || multiple || "CP-CONT".equals(cfgName)) {
				List<UTF8Properties> list = null;
				if (val instanceof UTF8Properties) {
					list = new ArrayList<UTF8Properties>();
					list.add(prop);
				} else {
					list = (List<UTF8Properties>) val;
				}
				// A null locale means preview mode, where each entry's own locale names the file.
				if (locale == null) {
					saveMultiple(cfgToObj.get(cfgName), list);
				} else {
					saveMultiple(cfgToObj.get(cfgName), list, locale);
				}
			} else {
				// one instance
				if (locale == null) {
					saveSingleton(cfgToObj.get(cfgName), val, prop.locale);
				} else {
					saveSingleton(cfgToObj.get(cfgName), val, locale);
				}
			}
		}
	}

	/*
	 * Go through all providers and get properties that have to be saved in all versions, regardless of the presence of user's data.
	 */
	static Map<String, UTF8Properties> getAlwaysPresent(String lang) {
		List<CPResourceProvider> providers = ObjectsRegistry.getCpResourceProvider();
		HashMap<String, UTF8Properties> alwaysPresent = new HashMap<String, UTF8Properties>();
		for (CPResourceProvider prov : providers) {
			List<UTF8Properties> list = prov.getAllProperties(lang);
			if (list != null) {
				for (UTF8Properties props : list) {
					// For each cfgName, the first always-present props wins, in provider order.
					// Props that are not always-present do not block later providers.
					if (!alwaysPresent.containsKey(props.cfgName)) {
						if (prov.isAlwaysPresent(props)) {
							alwaysPresent.put(props.cfgName, props);
						}
					}
				}
			}
		}
		return alwaysPresent;
	}

	/** Merges two property tables. Second param's data is updated with the first param's data. */
	private Map<String, Object> merge(Map<String, Object> src, Map<String, Object> dst) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (String key : src.keySet()) {
			Object srcObj = src.get(key);
			Object dstObj = dst.get(key);
			if (dstObj == null) {
				result.put(key, srcObj);
			} else if (srcObj instanceof UTF8Properties) {
				UTF8Properties srcProps = (UTF8Properties) srcObj;
				if (dstObj instanceof UTF8Properties) {
					// Merging is done on clones of the dst entries. List entries are paired by
					// objectUid, and an src entry with no partner is appended.
					UTF8Properties merged = (UTF8Properties) ((UTF8Properties) dstObj).clone();
					CPResourceManager.merge(srcProps, merged);
					result.put(key, merged);
				} else if (dstObj instanceof List<?>) {
					List<UTF8Properties> dstPropsList = (List<UTF8Properties>) dstObj;
					List<UTF8Properties> merged = new ArrayList<UTF8Properties>();
					boolean added = false;
					for (UTF8Properties prop : dstPropsList) {
						if (prop.objectUid == srcProps.objectUid) {
							UTF8Properties tmp = (UTF8Properties) prop.clone();
							CPResourceManager.merge(srcProps, tmp);
							merged.add(tmp);
							added = true;
						} else {
							merged.add(prop);
						}
					}
					if (!added) {
						merged.add(srcProps);
					}
					result.put(key, merged);
				}
			} else if (srcObj instanceof List<?>) {
				List<UTF8Properties> srcPropsList = (List<UTF8Properties>) srcObj;
				List<UTF8Properties> merged = new ArrayList<UTF8Properties>();
				if (dstObj instanceof UTF8Properties) {
					UTF8Properties tmp = (UTF8Properties) ((UTF8Properties) dstObj).clone();
					boolean added = false;
					for (UTF8Properties prop : srcPropsList) {
						if (prop.objectUid == tmp.objectUid) {
							CPResourceManager.merge(prop, tmp);
							merged.add(tmp);
							added = true;
						} else {
							merged.add(prop);
						}
					}
					if (!added) {
						merged.add(tmp);
					}
				} else if (dstObj instanceof List<?>) {
					List<UTF8Properties> dstPropsList = (List<UTF8Properties>) dstObj;
					UTF8Properties[] srcPropsArr = new UTF8Properties[srcPropsList.size()];
					srcPropsList.toArray(srcPropsArr);
					for (UTF8Properties tmp : dstPropsList) {
						tmp = (UTF8Properties) tmp.clone();
						for (UTF8Properties prop : srcPropsArr) {
							if (prop.objectUid == tmp.objectUid) {
								CPResourceManager.merge(prop, tmp);
								// This removes matched entries from src's own list, so src is
								// changed too. Entries left unmatched are appended after the
								// merged dst entries.
								srcPropsList.remove(prop);
								break;
							}
						}
						merged.add(tmp);
					}
					for (UTF8Properties tmp : srcPropsList) {
						merged.add(tmp);
					}
				}
				result.put(key, merged);
			}
			// merge changes its arguments. Every key found in src is removed from dst, so
			// afterwards dst holds only the keys src lacked. Callers must use the returned map and
			// must not reuse dst.
			dst.remove(key);
		}
		// copy any extra entries
		for (String key : dst.keySet()) {
			result.put(key, dst.get(key));
		}
		return result;
	}

	/*
	 * Returns locales for which localized resources are provided by CPResourceProviders.
	 */
	public static List<String> listSupportedLocales() {
		List<CPResourceProvider> providers = ObjectsRegistry.getCpResourceProvider();
		List<String> res = new ArrayList<String>();
		for (CPResourceProvider prov : providers) {
			String[] provided = prov.listSupportedLocales(PanelConfiguration.SHELL.getName());
			if (provided != null) {
				for (String loc : provided) {
					if (!res.contains(loc)) {
						res.add(loc);
					}
				}
			}
		}
		return res;
	}

	private void gatherAllProperties(IObject obj, Map<String, Object> fromDb, Map<String, Object> cache, List<Integer> processed, boolean recurse,
			Map<String, IObject> cfgToObj, String locale) {

		if (obj instanceof IPanel) {
			IPanel panel = (IPanel) obj;

			// handle applications and their children
			for (Iterator<IApplication> it = panel.getApplications().iterator(); it.hasNext();) {
				IApplication app = it.next();
				gatherAllProperties(app, fromDb, cache, processed, true, cfgToObj, locale);
			}

			// wrappers and their children
			for (IContainer wrapper : panel.getWrappers().values()) {
				gatherAllProperties(wrapper, fromDb, cache, processed, false, cfgToObj, locale);
			}

			// welcome screen and its children
			gatherAllProperties(panel.getWelcomeScreen(), fromDb, cache, processed, true, cfgToObj, locale);

			// Panel-level configurations are processed after all children. This way cfgToObj
			// entries of children win for DB configs, while entries in manager.panelConfigurations
			// are always mapped to the panel.
			processConfigurations(panel, fromDb, cache, cfgToObj, locale);
		}

		// proceed only if not yet processed
		if (!processed.contains(obj.getIppInstanceId())) {
			// root needs additional processing
			if (!(obj instanceof IPanel)) {
				// The panel itself is never added to processed, so it is handled through
				// processConfigurations only.
				processObject(obj, fromDb, cache, locale);
				processed.add(obj.getIppInstanceId());
				// save in the table IObject connected to each cpcfg that can store its data
				String cfgName = obj.getNode().getName();
				if (!cfgToObj.containsKey(cfgName)) {
					cfgToObj.put(cfgName, obj);
				}
				for (String additional : obj.getAdditionalConfigurations()) {
					cfgToObj.put(additional, obj);
				}
			}
			if (sysConfigs != null) {
				for (String addCfg : obj.getAdditionalConfigurations()) {
					if (!sysConfigs.contains(addCfg)) {
						sysConfigs.add(addCfg);
					}
				}
			}

			// plan screens' children are not gathered
			if (obj instanceof IScreen
					&& (((IScreen) obj).getScreenSubType() == CSType.PLAN || ((IScreen) obj).getScreenSubType() == CSType.PLAN5)) {
				// The plan screen's own properties were gathered above, and its id is already
				// recorded.
				return;
			}

			// gather also children properties
			List<IObject> children = obj.getChildren();
			if (children != null) {
				for (IObject child : children) {
					gatherAllProperties(child, fromDb, cache, processed, true, cfgToObj, locale);
				}
			}
		}
		// saveTable looks CP-CONT up in cfgToObj. If no IContainer is mapped, the first registered
		// container is used, or the mapping is removed and the failure is logged.
		if (obj instanceof IPanel) {
			// try to obtain a good container object
			IObject tmp = cfgToObj.get("CP-CONT");
			if (tmp == null || !(tmp instanceof IContainer)) {
				IObject[] containers = ObjectsRegistry.getObject(IObject.Type.CONTAINER, null);
				tmp = (containers.length == 0) ? null : containers[0];
				if (tmp == null) {
					cfgToObj.remove("CP-CONT");
					Activator.log(IStatus.ERROR, "Failed to find container instance for cfgToObj", null);//$NON-NLS-1$
				} else {
					cfgToObj.put("CP-CONT", tmp);
				}
			}
		}
	}

	/*
	 * Extract panel's-level configurations.
	 */
	private void processConfigurations(IPanel panel, Map<String, Object> fromDb, Map<String, Object> cache, Map<String, IObject> cfgToObj, String locale) {
		// gather from db
		List<UTF8Properties> cfgProps = CPResourceManager.dao.loadPanelProps(panel, locale);
		if (cfgProps != null) {
			for (UTF8Properties props : cfgProps) {
				if (fromDb != null) {
					// panel may have multiple configurations for each cpcfg value
					Object toAdd = props;
					Object added = fromDb.get(props.cfgName);
					// An entry equal to the stored one is not added twice. Differing entries under
					// one cfgName are collected into a list.
					if (added != null && !added.equals(props)) {
						// there's something else stored under the same name
						if (added instanceof UTF8Properties) {
							// convert it into a list
							List<UTF8Properties> tmp = new ArrayList<UTF8Properties>();
							tmp.add((UTF8Properties) added);
							tmp.add(props);
							toAdd = tmp;
						} else {
							((List<UTF8Properties>) added).add(props);
							// The existing list was extended in place, so putting it back is
							// harmless.
							toAdd = added;
						}
					}
					fromDb.put(props.cfgName, toAdd);
				}
				// connect to props object (in IPP project)
				if (!cfgToObj.containsKey(props.cfgName)) {
					cfgToObj.put(props.cfgName, panel);
				}
			}
		}
		// gather from CP project
		if (cache != null) {
			cache.putAll(manager.panelConfigurations);
		}
		for (String key : manager.panelConfigurations.keySet()) {
			cfgToObj.put(key, panel);
		}
		// manage the additional props
		for (String additional : panel.getAdditionalConfigurations()) {
			processObject(panel, fromDb, cache, locale, additional);
			if (!cfgToObj.containsKey(additional)) {
				cfgToObj.put(additional, panel);
			}
		}
	}

	/*
	 * Extract resources related to an object and its additional configurations.
	 */
	private void processObject(IObject obj, Map<String, Object> fromDb, Map<String, Object> cache, String locale) {
		String cfgName = obj.getNode().getName();
		processObject(obj, fromDb, cache, locale, cfgName);
		for (String additional : obj.getAdditionalConfigurations()) {
			processObject(obj, fromDb, cache, locale, additional);
		}
	}

	/*
	 * Extract resources related to an object and a given configuration name.
	 */
	private void processObject(IObject obj, Map<String, Object> fromDb, Map<String, Object> cache, String locale, String cfgName) {
		UTF8Properties cached = null;

		// CP section (only for the object's own configuration)
		if (cache != null && cfgName.equals(obj.getNode().getName())) {
			// CP values exist only per IPP instance id, and they reach the cache only in the
			// default CP language.
			cached = CPResourceManager.map.get(obj.getIppInstanceId());
			if (cached != null && engLang.equals(locale)) {
				addToTable(cfgName, cached, cache);
			}
			// cfg should exist in cache
			if (!cache.containsKey(cfgName) && engLang.equals(locale)) {
				cache.put(cfgName, createProps(cfgName, locale, obj.getInstanceID(null), obj.getIppInstanceId()));
			}
		}

		// PB section
		UTF8Properties inDb = CPResourceManager.dao.loadProps(obj, cfgName, locale);
		if (inDb != null) {
			// merge with CP
			if (cached != null && engLang.equals(locale)) {
				// Merging works on a copy of the loaded properties, with the CP values merged into
				// it.
				inDb = (UTF8Properties) inDb.clone();
				CPResourceManager.merge(cached, inDb);
			}
			addToTable(cfgName, inDb, fromDb);
		}

		// fallback section
		UTF8Properties newProps = cached;
		// Every object always gets an entry, so a file is produced even without DB data. Outside
		// the default CP language, or without CP values, this is an empty props stamped with the
		// object's ids.
		if (cached == null || !engLang.equals(locale)) {
			newProps = createProps(cfgName, locale, obj.getInstanceID(null), obj.getIppInstanceId());
		}
		addToTable(cfgName, newProps, fromDb);
	}

	private UTF8Properties createProps(String cfgName, String lang, int id, int uid) {
		UTF8Properties res = new UTF8Properties();
		res.cfgName = cfgName;
		res.locale = lang;
		res.objectId = id;
		res.objectUid = uid;
		res.panelId = manager.panel.getInstanceID(null);
		return res;
	}

	/*
	 * Adds props to the table under cfgName. If a different value is already stored there, all values for the name are kept together in a List.
	 */
	public static void addToTable(String cfgName, UTF8Properties props, Map<String, Object> table) {
		if (!table.containsKey(cfgName)) {
			table.put(cfgName, props);
		} else {
			Object inTable = table.get(cfgName);
			if (inTable instanceof List<?>) {
				if (((List<UTF8Properties>) inTable).indexOf(props) == -1) {
					((List<UTF8Properties>) inTable).add(props);
				}
			} else {
				// add only if not equal to the scanned object
				if (!inTable.equals(props)) {
					List<UTF8Properties> list = new ArrayList<UTF8Properties>();
					list.add((UTF8Properties) inTable);
					list.add(props);
					table.put(cfgName, list);
				}
			}
		}
	}

	/*
	 * Handle case when the content comes from multiple modular applications.
	 */
	private void saveMultiple(IObject obj, List<UTF8Properties> props) {
		// In preview mode (null locale), the first entry's locale names the file.
		UTF8Properties tmp = props.get(0);
		saveMultiple(obj, props, tmp.locale);
	}

	private void saveMultiple(IObject obj, List<UTF8Properties> props, String locale) {
		// A null or empty locale loads the template in the default CP language, but the file is
		// then written without a language suffix.
		UTF8Properties tmp = props.get(0);
		// get static props in the same locale
		UTF8Properties staticProps = CPResourceManager.loadApplicationTemplate(tmp.cfgName, locale == null || locale.length() == 0 ? Project.getActiveProject().getDefaultCPLanguage()
				.toString() : locale, false);
		// copy them
		UTF8Properties toStore = staticProps == null ? new UTF8Properties() : (UTF8Properties) staticProps.clone();

		for (UTF8Properties prop : props) {
			for (Object k : prop.keySet()) {
				String key = k.toString();
				// Keys are prefixed with the owning object's id so entries from several instances
				// can share one file. For example, objectId 3 and key "title" give "3.title",
				// while objectId -1 keeps "title".
				String indexedKey = (prop.objectId == -1 ? "" : Integer.toString(prop.objectId) + ".") + key;
				toStore.put(indexedKey, prop.get(key));
			}
		}
		savePropertiesFile(obj, tmp.cfgName, locale, toStore);
	}

	/*
	 * Handle case when the content comes from a single modular application.
	 */
	private void saveSingleton(IObject obj, Object props, String locale) {
		String cfgName = props instanceof UTF8Properties ? ((UTF8Properties) props).cfgName : ((UTF8Properties) ((List<?>) props).get(0)).cfgName;
		// get static props in the same locale
		UTF8Properties staticProps = CPResourceManager.loadApplicationTemplate(cfgName, locale == null || locale.length() == 0 ? Project.getActiveProject()
				.getDefaultCPLanguage().toString() : locale, false);
		// copy them
		UTF8Properties toStore = staticProps == null ? new UTF8Properties() : (UTF8Properties) staticProps.clone();

		// start filling with db data
		if (props instanceof UTF8Properties) {
			CPResourceManager.merge((UTF8Properties) props, toStore);
		} else {
			List<UTF8Properties> propList = (List<UTF8Properties>) props;
			for (UTF8Properties entry : propList) {
				CPResourceManager.merge(entry, toStore);
			}
		}

		// The object's node name is used only when cfgName is null and the object is not a panel.
		savePropertiesFile(obj, obj instanceof IPanel || cfgName != null ? cfgName : obj.getNode().getName(), locale, toStore);
	}

	/*
	 * Handle the common scenario of storing text into properties files.
	 */
	private void savePropertiesFile(IObject obj, String cfgName, String locale, UTF8Properties toStore) {
		// When there is no object or cfgName, or the props carry a dir, the path comes from
		// toStore.dir. Otherwise it comes from the object's XML path.
		StringBuilder relName = new StringBuilder(//
				obj == null || cfgName == null || toStore.dir != null ? toStore.dir + '/' + cfgName : CPResourceManager.getXmlPath(obj, cfgName));

		// For example, locale "de" gives "CP-APP_de.properties", while a null or empty locale
		// gives "CP-APP.properties".
		if (locale != null && locale.length() > 0) {
			relName.append('_').append(locale);
		}
		relName.append('.').append("properties");//$NON-NLS-1$ 

		File f = new File(dir, relName.toString());

		// create parents if necessary
		File pDir = f.getParentFile();
		if (!pDir.isDirectory()) {
			pDir.mkdirs();
		}

		storeProps(toStore, f);
	}

	/*
	 * Converts a properties table into TT entries keyed by the full property id.
	 */
	private Map<String, String> prepareForTT(Map<String, Object> table) {
		int panelId = manager.panel.getInstanceID(null);
		Map<String, String> res = new HashMap<String, String>();
		for (String cfgName : table.keySet()) {
			Object val = table.get(cfgName);
			UTF8Properties prop = val instanceof UTF8Properties ? (UTF8Properties) val : (UTF8Properties) ((List<?>) val).get(0);
			// get static language rows
			String locale = prop.locale;
			UTF8Properties staticProps = CPResourceManager.loadApplicationTemplate(prop.cfgName, locale == null || locale.length() == 0 ? Project.getActiveProject()
					.getDefaultCPLanguage().toString() : locale, false);
			if (staticProps != null) {
				staticProps.objectId = -1; // templates belong to the panel, like the applications
				prepareForTT(res, staticProps, panelId);
			}

			// save values
			boolean multiple = isMultiple(val);
			if ((prop.objectId >= 0 && prop.objectUid != manager.panel.getIppInstanceId()) || multiple || "CP-CONT".equals(cfgName)) {
				List<UTF8Properties> list = null;
				if (val instanceof UTF8Properties) {
					prepareForTT(res, prop, panelId);
				} else {
					list = (List<UTF8Properties>) val;
					for (UTF8Properties tmp : list) {
						prepareForTT(res, tmp, panelId);
					}
				}
			} else {
				// one instance
				if (val instanceof List<?> && prop.size() == 0 && ((List<?>) val).size() > 1) {// first entry is empty, use the second one
					// For a single instance whose first list entry is empty, the second entry
					// supplies the values.
					prop = (UTF8Properties) ((List<?>) val).get(1);
				}
				prepareForTT(res, prop, panelId);
			}
		}
		return res;
	}

	/**
	 * This is true only for a list whose entries all share the first cfgName and where at least
	 * one has objectId above -1. A differing cfgName makes it false.
	 */
	private boolean isMultiple(Object val) {
		if (!(val instanceof List<?>)) {
			return false;
		}
		List<UTF8Properties> props = (List<UTF8Properties>) val;
		String cfgName = props.get(0).cfgName;
		boolean res = false;
		for (UTF8Properties prop : props) {
			// only for the same cfgName
			if (!cfgName.equals(prop.cfgName)) {
				res = false;
				break;
			}
			// multiple only if at least one with objectId > -1 exists!
			if (prop.objectId > -1) {
				res = true;
			}
		}
		return res;
	}

	private void prepareForTT(Map<String, String> toFill, UTF8Properties props, int panelId) {
		// The id has the form prefix + panel id, an optional "_system_.", the cfgName, an optional
		// object id and the key. For example, panel 7, cfg CP-APP, object 2 and key title give
		// "ID:7.CP-APP.2.title".
		String startId = PANEL_ID_PREFIX + panelId;
		for (Object k : props.keySet()) {
			String key = (String) k;
			StringBuilder toAdd = new StringBuilder();
			toAdd.append(startId).append('.');
			if (sysConfigs.contains(props.cfgName)) {
				toAdd.append("_system_").append('.'); //$NON-NLS-1$
			}
			toAdd.append(props.cfgName).append('.');
			if (props.objectId != -1) {
				toAdd.append(props.objectId).append('.');
			}
			toAdd.append(key);

			String value = props.getProperty(key);
			// A value containing a quote is wrapped in quotes with each quote doubled, so a"b
			// becomes "a""b". A tab in the value also forces quoting.
			boolean hasQuote = value.indexOf('"') != -1;
			if (hasQuote || value.indexOf('\t') >= 0) {
				value = '"' + (hasQuote ? value.replace("\"", "\"\"") : value) + '"'; //$NON-NLS-1$ //$NON-NLS-2$
			}

			toFill.put(toAdd.toString(), value);
		}
	}

	/** Reads properties file. */
	public static boolean loadProps(UTF8Properties toLoad, File f) {
		InputStream in = null;
		boolean res = true;
		try {
			in = new FileInputStream(f);
			toLoad.load(in);
		} catch (IOException ioe) {
			Activator.log(IStatus.ERROR, "Failed to read file: " + f, ioe); //$NON-NLS-1$
			res = false;
		} finally {
			// Read errors are logged and reported as false. The stream is closed in every case.
			MetaDataManager.tryClosing(in);
		}
		return res;
	}

	/** Stores properties to file. */
	public static void storeProps(UTF8Properties toStore, File f) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			toStore.store(out, null);
		} catch (IOException ioe) {
			// Write failures are only logged, and callers get no signal.
			Activator.log(IStatus.ERROR, "Failed to write file: " + f, ioe); //$NON-NLS-1$
		} finally {
			MetaDataManager.tryClosing(out);
		}
	}

	/**
	 * Dynamic properties need to be added after a panel is imported. This is the method to be called explicitly after import.
	 */
	public void addPanelPropertiesToDb() {
		// get available languages from panel's properties
		List<String> langs = new ArrayList<String>();
		List<ConfigNode> configs = manager.panel.getConfigurations();
		if (configs != null) {
			for (ConfigNode node : configs) {
				if ("CP-SYS-PREFS".equals(node.getName())) {
					Object availableLangs = node.getProperty("$AVAILABLE_LANGUAGES");
					if (availableLangs != null) {
						// The value is comma-separated, and empty tokens are skipped. Every
						// CP-SYS-PREFS node contributes its languages. An empty result means no
						// language-filtered file is imported.
						StringTokenizer st = new StringTokenizer((String) availableLangs, ","); //$NON-NLS-1$
						while (st.hasMoreTokens()) {
							langs.add(st.nextToken());
						}
					}
				}
			}
		}
		extractDynamicProps(langs);
	}

	/*
	 * Moves props from disk files into DB. Uses knowledge of panel's structure.
	 */
	private void extractDynamicProps(List<String> langs) {
		// top-level panel configurations
		for (PanelConfiguration cfg : PanelConfiguration.values()) {
			if (!cfg.isIppOnly() && manager.panel.hasConfigNode(cfg.getName())) {
				String path = CPResourceManager.getXmlPath(manager.panel, cfg.getName());
				if (cfg != PanelConfiguration.WELCOME) {
					extractDynamicProps(path, cfg.getName(), manager.panel, langs);
				} else {
					extractDynamicProps(path, cfg.getName(), manager.panel.getWelcomeScreen(), langs);
				}
			}
		}
		// System
		extractDynamicProps(CPResourceManager.getXmlPath(manager.panel, "SYSTEM"), "SYSTEM", manager.panel, langs);
		// always-present update configuration
		extractDynamicProps("always_present/applications/dummy", "CP-UPDATE", manager.panel, langs);

		// multiple objects to be gathered in one pass as required by our storage schema
		Map<String, List<IObject>> multiples = new HashMap<String, List<IObject>>();
		// applications
		for (IApplication app : manager.panel.getApplications()) {
			// CP-RTC applications are extracted as multiples together with the other instances.
			if (!"CP-RTC".equals(app.getNode().getName())) {
				String path = CPResourceManager.getXmlPath(app, app.getNode().getName());
				extractDynamicProps(path, app.getNode().getName(), app, langs);
			} else {
				addMultiple(app, multiples);
			}
		}
		boolean cntExtracted = false;
		// multiples - welcome screen
		gatherMultiples(manager.panel.getWelcomeScreen(), multiples);
		// multiples - panel
		gatherMultiples(manager.panel, multiples);
		// multiples - wrappers
		for (IContainer obj : manager.panel.getWrappers().values()) {
			gatherMultiples(obj, multiples);
		}
		for (String cfgName : multiples.keySet()) {
			// If no CP-CONT instance was found, container data is extracted from the multiples
			// directory instead.
			if (!cntExtracted && "CP-CONT".equals(cfgName)) {
				cntExtracted = true;
			}
			extractMultipleDynamicProps(cfgName, multiples.get(cfgName), langs);
		}
		if (!cntExtracted) {
			// ensure container properties will be stored in db
			extractSystemContainerDynamicProps(langs);
		}
		// system web files
		extractSystemWeb(langs);
	}

	/*
	 * Stores in the db the properties of a configuration's files that differ from the templates.
	 */
	private void extractDynamicProps(String path, final String cfgName, IObject obj, List<String> langs) {
		// Only the parent directory of path is used, so the last segment (for example "dummy")
		// just completes the path.
		File panelPropDir = new File(dir, path).getParentFile();
		if (!panelPropDir.isDirectory()) { // no saved data, just return
			return;
		}
		File[] panelProps = panelPropDir.listFiles(new PropertiesFilenameFilter(cfgName));
		for (File src : panelProps) {
			String name = src.getName();
			String lang = extractLang(name);
			// Files without a language suffix are never imported. A null langs accepts every
			// language.
			if ((langs == null || langs.contains(lang)) && lang != null) {
				UTF8Properties props = new UTF8Properties();
				loadProps(props, src);
				if (props.size() > 0) {
					// compare to supported configurations
					UTF8Properties staticProps = Project.getActiveProject().getDefaultCPLanguage().equals(createLocale(lang)) ? CPResourceManager
							.loadApplicationTemplate(cfgName) : CPResourceManager.loadApplicationTemplate(cfgName, lang, false);
					// The template is the unsuffixed one for the default CP language and the
					// locale-specific one otherwise. Entries identical to the template are
					// dropped, so only changed values are stored.
					if (staticProps != null) {
						// remove all that are the same as in CP
						for (Object key : staticProps.keySet()) {
							Object value = staticProps.get(key);
							Object propsValue = props.get(key);
							if ((value != null && value.equals(propsValue)) || value == propsValue) {
								props.remove(key);
							}
						}
					}
					// store changed values
					if (props.size() > 0) {
						// Panel-level data is stored with object id -1.
						saveProps(props, cfgName, lang, obj instanceof IPanel ? -1 : obj.getInstanceID(null), obj.getIppInstanceId());
					}
				}
			}
		}
	}

	/*
	 * Stores in the db the properties of a configuration shared by multiple objects, split by object id.
	 */
	private void extractMultipleDynamicProps(final String cfgName, List<IObject> objects, List<String> langs) {
		if (cfgName == null) {
			return;
		}
		File panelPropDir = new File(dir, CPResourceManager.getXmlPath(objects.get(0), cfgName)).getParentFile();
		if (!panelPropDir.isDirectory()) { // no saved data, just return
			return;
		}
		File[] panelProps = panelPropDir.listFiles(new PropertiesFilenameFilter(cfgName));
		for (File src : panelProps) {
			String name = src.getName();
			String lang = extractLang(name);
			if ((langs == null || langs.contains(lang)) && lang != null) {
				UTF8Properties props = new UTF8Properties();
				loadProps(props, src);
				if (props.size() > 0) {
					// compare to supported configurations
					UTF8Properties staticProps = Project.getActiveProject().getDefaultCPLanguage().equals(createLocale(lang)) ? CPResourceManager
							.loadApplicationTemplate(cfgName) : CPResourceManager.loadApplicationTemplate(cfgName, lang, false);
					// Without an id, only keys that do not start with a digit remain. For CP-CONT,
					// keys starting with "12345." are also kept and split off below.
					UTF8Properties propsNoIds = (UTF8Properties) props.clone();
					initProps(propsNoIds, cfgName, -1, false);
					if (staticProps != null) {
						// remove all that are the same as in CP
						for (Object key : staticProps.keySet()) {
							Object value = staticProps.get(key);
							Object propsValue = propsNoIds.get(key);
							if ((value != null && value.equals(propsValue)) || value == propsValue) {
								propsNoIds.remove(key);
							}
						}
					}
					if ("CP-CONT".equals(cfgName)) {
						// catch objects with special IPP instance ids
						List<Object> tmpList = Collections.list(propsNoIds.keys());
						UTF8Properties specialIds = new UTF8Properties();
						for (Object k : tmpList) {
							String key = (String) k;
							if (key.startsWith("12345.")) {
								specialIds.put(key.substring("12345.".length()), propsNoIds.get(key));
								propsNoIds.remove(key);
							}
						}
						if (specialIds.size() > 0) {
							saveProps(specialIds, cfgName, lang, 12345, manager.panel.getIppInstanceId());
						}
					}
					// store changed values
					for (IObject obj : objects) {
						// Each object gets only the keys prefixed with its own id, with the prefix
						// stripped; for example, id 4 turns "4.title" into "title". These copies
						// are not compared with the template.
						UTF8Properties tmp = (UTF8Properties) props.clone();
						initProps(tmp, cfgName, obj.getInstanceID(null), false);
						if (tmp.size() > 0) {
							saveProps(tmp, cfgName, lang, obj.getInstanceID(null), obj.getIppInstanceId());
						}
					}
					if (propsNoIds.size() > 0) {
						saveProps(propsNoIds, cfgName, lang, -1, manager.panel.getIppInstanceId());
					}
				}
			}
		}
	}

	/*
	 * Walk through all objects related to container instances and create general properties removing their ids.
	 */
	private void extractSystemContainerDynamicProps(List<String> langs) {
		File path = new File(dir, "multiples");
		if (!path.isDirectory()) {
			return;
		}
		File[] propFiles = path.listFiles(new PropertiesFilenameFilter("CP-CONT"));
		if (propFiles.length == 0) {
			return;
		}
		for (File propFile : propFiles) {
			String lang = extractLang(propFile.getName());
			if (langs == null || langs.contains(lang)) {
				UTF8Properties props = new UTF8Properties();
				loadProps(props, propFile);
				initProps(props, "CP-CONT", -1, false);
				// store changed values
				if (props.size() > 0) {
					// Container data found only in the multiples directory is stored under id
					// 12345 with the panel's IPP instance id.
					saveProps(props, "CP-CONT", lang, 12345, manager.panel.getIppInstanceId());
				}
			}
		}
	}

	/*
	 * System providers may enter their resources in the "system/web" folder. Make sure their data is also stored.
	 */
	private void extractSystemWeb(List<String> langs) {
		File webDir = new File(dir, WEB_PROPS_DIR + "/web");
		String[] names = webDir.list();
		// list returns null when the directory does not exist.
		if (names == null) { // no such directory
			return;
		}
		List<String> cfgs = new ArrayList<String>();
		for (String name : names) {
			// get config from file name
			String cfgName = name.substring(0, name.indexOf('_') == -1 ? name.lastIndexOf('.') : name.indexOf('_'));
			if (!cfgs.contains(cfgName)) {
				cfgs.add(cfgName);
			}
		}
		for (String cfgName : cfgs) {
			extractDynamicProps(WEB_PROPS_DIR + "/web/dummy", cfgName, manager.panel, langs);
		}
	}

	private void saveProps(UTF8Properties props, String cfgName, String lang, int id, int uid) {
		props.cfgName = cfgName;
		props.locale = lang;
		props.objectId = id;
		props.objectUid = uid;
		props.panelId = manager.panel.getInstanceID(null);
		CPResourceManager.dao.store(props);
	}

	private String extractLang(String name) {
		int index = name.indexOf('_');
		if (index == -1) {
			return null;
		}
		String res = null;
		try {
			// "CP-APP_de_CH.properties" gives "de_CH". A name with '_' but no ".properties" throws
			// here and yields null, and so does an empty suffix. Assumes the configuration name
			// has no '_'.
			res = name.substring(index + 1, name.indexOf(".properties"));//$NON-NLS-1$
		} catch (Exception e) {
		}
		if (res != null && res.length() == 0) {
			res = null;
		}
		return res;
	}

	/**
	 * The template properties must consist only of entries related to the expected id. All other entries must be removed.
	 */
	private void initProps(UTF8Properties template, String cfgName, int id, boolean rtcApp) {
		boolean container = "CP-CONT".equals(cfgName);
		// Keys are copied first so the map can be changed inside the loop.
		String[] keys = new String[template.size()];
		template.keySet().toArray(keys);
		String idString = id + ".";
		if (container) {
			for (String propKey : keys) {
				if (id < 0) {
					// container - only unique keys can be under consideration - all others must be skipped
					if (Character.isDigit(propKey.charAt(0)) && !propKey.startsWith("12345.")) {
						template.remove(propKey);
					}
				} else {
					if (!propKey.startsWith(idString)) {
						// remove from the template any values that aren't supported in this id
						template.remove(propKey);
					} else {
						// With id 4, "4.title" is re-stored as "title", and "5.title" is removed.
						Object value = template.remove(propKey);
						propKey = propKey.substring(idString.length());
						template.put(propKey, value);
					}
				}
			}
		} else {
			for (String propKey : keys) {
				if (id < 0) {
					// general - only unique keys can be under consideration - all others must be skipped
					if (Character.isDigit(propKey.charAt(0))) {
						template.remove(propKey);
					}
				} else {
					if (!propKey.startsWith(idString)) {
						// remove from the template any values that aren't supported in this id
						if (rtcApp) {
							// For RTC applications, unindexed keys survive next to the id-specific
							// ones.
							if (Character.isDigit(propKey.charAt(0))) {
								template.remove(propKey);
							}
						} else {
							template.remove(propKey);
						}
					} else {
						Object value = template.remove(propKey);
						propKey = propKey.substring(idString.length());
						template.put(propKey, value);
					}
				}
			}
		}
	}

	/**
	 * "de" gives Locale("de") and "de_CH" gives Locale("de","CH"). A null or empty lang, or one
	 * with more than three parts, gives null, which never equals the default CP language.
	 */
	private Locale createLocale(String lang) {
		if (lang == null || lang.length() == 0) // default case
			return null;
		String[] data = lang.split("_");//$NON-NLS-1$
		Locale loc = null;
		switch (data.length) {
		case 1:
			loc = new Locale(data[0]);
			break;
		case 2:
			loc = new Locale(data[0], data[1]);
			break;
		case 3:
			loc = new Locale(data[0], data[1], data[2]);
			break;
		}
		return loc;
	}

	private void gatherMultiples(IObject object, Map<String, List<IObject>> multiples) {
		// Only non-panel objects with an instance id are collected. Children with id -1 are not
		// descended into, so their subtrees are skipped.
		if (object.getInstanceID(null) != -1 && !(object instanceof IPanel)) {// add only modular or multiple
			addMultiple(object, multiples);
		}
		// and do the same for all children
		List<IObject> children = object.getChildren();
		if (children != null) {
			for (IObject child : children) {
				if (child.getInstanceID(null) != -1) {
					gatherMultiples(child, multiples);
				}
			}
		}
	}

	private void addMultiple(IObject child, Map<String, List<IObject>> multiples) {
		// Objects are grouped by node name, so all instances of one configuration are extracted
		// together. Duplicates are skipped.
		List<IObject> list = multiples.get(child.getNode().getName());
		if (list == null) {
			list = new ArrayList<IObject>();
			multiples.put(child.getNode().getName(), list);
		}
		if (!list.contains(child)) {// if not contained already
			list.add(child);
		}
	}
}
