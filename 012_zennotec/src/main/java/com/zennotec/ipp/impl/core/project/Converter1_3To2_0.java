/*
 * Converts a project archive from format 1.3 to 2.0: the archive is unpacked into a temp
 * directory, panel and object metadata is rewritten in place, properties files are moved into a
 * properties database, and the result is packed into a JAR whose manifest declares version 2.0.
 * parseProjectData runs the work in a fixed order. Panel UIDs are read from the serialized "null"
 * files first. Then each "_ipp" directory stamps IPP_UID into the panel XML and records which
 * panels each object belongs to, and only then are panel localization files and the objects
 * directory loaded. Loaded properties collect in the properties cache and are written to the
 * database by flushProperties, unless a converter chain takes over the unpacked directory instead
 * of packing it.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.LocalizationUtil;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.db.DBAccessFactory;
import com.zennotec.ipp.core.properties.db.IDBAccess;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

/**
 * Converter from 1.3 to 2.0
 */
public class Converter1_3To2_0 implements Converter {

	/**
	 * One temp directory shared by every instance of this class; it holds the unpacked project and
	 * the properties.db file, and it is removed once a conversion packs its result.
	 */
	private static final File TMP_DIR = Activator.getTempFile("convert");

	/**
	 * Suffix matched on directory names such as "7_ipp.zip.uncmp" and "7.zip.uncmp"; the part
	 * before the first '.' is read as the panel id.
	 */
	private static final String UNCMP_EXT = "uncmp";
	private static final int MAJOR_VERSION = 2;
	private static final int MINOR_VERSION = 0;
	private static final String OBJECTS_DIR = "objects";
	private static final String LOCALIZATION_DIR = "localization";
	
	/**
	 * Key read from the serialized panel and object properties; its Integer value is the UID
	 * written into the XML as IPP_UID.
	 */
	private static final String UID_PROP_KEY = "ipp.instance.id";
	
	private static final String MULTIPLES = "/configuration/multiples/";
	private static final String ALWAYS_PRESENT = "/configuration/always_present/applications/";
	private static final String ALWAYS_PRESENT_SERVICES = "/configuration/always_present/services/";
	private static final String SINGLETONS = "/configuration/singletons/";
	private static final String IPP_UID = "IPP_UID";
	private static final String CP_SYS_PREFS = "CP-SYS-PREFS";
	/**
	 * Name prefixes: only localization files starting with one of these are kept from
	 * always_present/applications, and HARD_SERVICES does the same for services.
	 */
	private static final String[] HARD_APPLICATIONS = { "SYSTEM", "CP-UPDATE" };
	private static final String[] HARD_SERVICES = { "CP-WEBPORTAL" };
	
	/**
	 * Limit on the number of UIDs held in the properties cache after the objects directory is
	 * read.
	 */
	private static final int MAX_CACHE_ENTRIES = 10000;
	
	/**
	 * Class names accepted by openPropertiesStream; a serialized stream naming any other class is
	 * rejected.
	 */
	private static final Set<String> PROPERTIES_STREAM_CLASSES = new HashSet<String>(Arrays.asList(
			"java.util.Properties", "java.util.Hashtable", "java.lang.Number", "java.lang.String",
			"java.lang.Integer", "java.lang.Long", "java.lang.Short", "java.lang.Byte",
			"java.lang.Double", "java.lang.Float", "java.lang.Boolean", "java.lang.Character"));
	
	/**
	 * Cache of loaded properties: UID of the owning object or panel, then locale, then either one
	 * UTF8Properties or a List of them when several share a locale. flushProperties writes it to
	 * the database and clears it.
	 */
	private Map<Integer, Map<String, Object>> properties = new HashMap<Integer, Map<String,Object>>();
	
	private String oldName;
	private String newName;
	
	/**
	 * Filled by extractPanelUids; addDefaultToPanel and extractSysWebProp look values up here and
	 * need an entry for every panel they meet.
	 */
	private Map<Integer, Integer> panelUids = new HashMap<Integer, Integer>(); // Panel ID ==> UID
	/**
	 * Filled by processIPPZipDir; an object found in several panels keeps one entry with one
	 * parent per panel.
	 */
	private Map<Integer, ObjectId> oIds = new HashMap<Integer, ObjectId>(); // Object UID ==> Object ID, panel id
	
	/**
	 * Opened by openDb and closed by closeDb, both within parseProjectData; flushProperties needs
	 * it open.
	 */
	private IDBAccess db;
	
	/**
	 * Single-step conversion: the project at the given path is read as a zip and the JAR is
	 * written to newProject. The temp directory is removed and the static parseDPs flag restored
	 * whatever the outcome.
	 */
	public void convert(String project, String newProject) throws Exception {
		this.oldName = project;
		this.newName = newProject;
		
		ZipFile src = new ZipFile(oldName);

		try {
			// Static flag turned off for the whole conversion; each finally block sets it back to
			// true.
			ConfigDefaultHandler.parseDPs = false;
			// Extract old project to temp
			ConverterUtil.extractToTemp(src);
			final File[] files = TMP_DIR.listFiles();

			// Now we can start importing things
			parseProjectData(files);

			// Closing and nulling the source here keeps the finally block from closing it a second
			// time.
			src.close();
			src = null;

			// Create the resultant JAR, pack it up :D
			File target = new File(newName);
			// Failures here are thrown into the catch below, which logs them and passes them on.
			if (target.exists()) {
				// An existing target is replaced; if it cannot be deleted the conversion fails
				// before anything is written.
				if (!target.delete())
					throw new Exception("Failed to delete existing target file before convert");
			}
			
			// Compile MANIFEST
			final Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
			// Produces IPP-Project-Version: 2.0 from MAJOR_VERSION and MINOR_VERSION.
			manifest.getMainAttributes().putValue("IPP-Project-Version", "" + MAJOR_VERSION + '.' + MINOR_VERSION);
			
			final JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);

			// Archive into new JAR
			try {
				ConverterUtil.archiveNewZip(dst, TMP_DIR);
			} finally {
				dst.close();
			}
			
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, "Failed to convert project: " + project, e);
			throw e;
		} finally {
			if (src != null)
				src.close();

			CPResourceManager.remove(TMP_DIR);
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	/**
	 * A failure is logged and passed on. When a next converter exists, it receives TMP_DIR and this
	 * method neither packs nor removes it.
	 */
	public void convert(String project, String newProject, List<Converter> chain) throws Exception {
		this.oldName = project;
		this.newName = newProject;
		ZipFile src = new ZipFile(oldName);

		try {
			ConfigDefaultHandler.parseDPs = false;
			// Extract old project to temp
			ConverterUtil.extractToTemp(src);
			final File[] files = TMP_DIR.listFiles();

			// Now we can start importing things
			parseProjectData(files);

			src.close();
			src = null;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, "Failed to create convert from 1.3 to 2.0, project: " + project, e);
			throw e;
		} finally {
			if (src != null)
				src.close();
			ConfigDefaultHandler.parseDPs = true;
		}
		// chain.remove(0) takes the next converter out of the caller's list before delegating, so
		// the list shrinks as it is handed along.
		if (chain!=null && !chain.isEmpty()) {
			Converter next = chain.remove(0);
			next.convert(TMP_DIR, newProject, chain);
		} else {
			try {
				// Create the resultant JAR, pack it up :D
				File target = new File(newName);
				if (target.exists()) {
					if (!target.delete())
						throw new Exception("Failed to delete existing target file before convert");
				}
				
				// Compile MANIFEST
				final Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().putValue("IPP-Project-Version", "" + MAJOR_VERSION + '.' + MINOR_VERSION);
				
				final JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
	
				// Archive into new JAR
				try {
					ConverterUtil.archiveNewZip(dst, TMP_DIR);
				} finally {
					dst.close();
				}
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, "Failed to create convert from 1.3 to 2.0, project: " + project, e);
				throw e;
			} finally {
				CPResourceManager.remove(TMP_DIR);
			}
		}
	}
	
	
	/**
	 * Continues a chain from a directory that is already unpacked. Unlike the other two methods, a
	 * failure while parsing is only logged and conversion goes on; the directory passed in, not
	 * TMP_DIR, is packed and then removed.
	 */
	public void convert(File extractedProject, String newProject, List<Converter> chain) throws Exception {
		this.newName = newProject;
		final File[] files = extractedProject.listFiles();

		try {
			ConfigDefaultHandler.parseDPs = false;
			// Now we can start importing things
			parseProjectData(files);
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, "Failed to parse DPs, project: " + extractedProject, e);
		} finally {
			ConfigDefaultHandler.parseDPs = true;
		}

		if (chain!=null && !chain.isEmpty()) {
			Converter next = chain.remove(0);
			next.convert(extractedProject, newProject, chain);
		} else {
			try {
				// Create the resultant JAR, pack it up :D
				File target = new File(newName);
				if (target.exists()) {
					if (!target.delete())
						throw new Exception("Failed to delete existing target file before convert");
				}
				
				// Compile MANIFEST
				final Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
				manifest.getMainAttributes().putValue("IPP-Project-Version", "" + MAJOR_VERSION + '.' + MINOR_VERSION);
				
				final JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
	
				// Archive into new JAR
				try {
					ConverterUtil.archiveNewZip(dst, extractedProject);
				} finally {
					dst.close();
				}
		
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, "Failed to convert project: " + extractedProject, e);
				throw e;
			} finally {
				CPResourceManager.remove(extractedProject);
			}
		}
	}
	
	
	/**
	 * files must be non-empty, since the objects directory is looked up next to files[0].
	 * extractPanelUids runs first because processIPPZipDir later strips ipp.instance.id from the
	 * "null" files it rewrites.
	 */
	public void parseProjectData(File[] files) {
		extractPanelUids(files);

		/*
		 * Process extracted zip panels, push some data onto objects and others into
		 * project, like the UIDs
		 */
		final String tmp = "zip" + '.' + UNCMP_EXT;
		for (File file : files) {
			String name = file.getPath();
			// Selects "_ipp" directories such as "7_ipp.zip.uncmp"; the "_ipp" check looks at the
			// whole path. A directory holding configuration/always_present is treated as a panel
			// in the next loop instead.
			if (file.isDirectory() && name.endsWith(tmp) && name.indexOf("_ipp")!=-1 && !new File(file, "configuration/always_present").isDirectory()) {
				processIPPZipDir(file);
			}
		}
		
		// Parse files
		openDb();
		try {
		for (File file : files) {
			String name = file.getPath();
			if (name.endsWith(tmp) && new File(file, "configuration/always_present").isDirectory())
				processPanel(file);
			// Flushes after every listed entry, panel or not, so the cache holds at most one
			// panel's localization at a time.
			flushProperties();
		}
		
		// The objects directory is processed last, since it needs both oIds and panelUids to place
		// its properties.
		File objDir = new File(files[0].getParentFile(), OBJECTS_DIR);
		if (objDir.isDirectory()) {
			processObjectsDir(objDir);
			// The size check counts UIDs, not files; the unconditional flush that follows stores
			// the rest either way.
			if (properties.size() > MAX_CACHE_ENTRIES)
				flushProperties();
		}
		flushProperties();
		} finally {
			closeDb();
		}
	}
	
	
	/**
	 * Reads the panel UID from each "null..." file inside a "<panelId>_ipp.zip.uncmp" directory,
	 * so "7_ipp.zip.uncmp" gives panel id 7. A file that fails to open or deserialize is logged
	 * and skipped, and one without the UID key adds nothing.
	 */
	private void extractPanelUids(File[] files) {
		final String tmp = "_ipp.zip." + UNCMP_EXT;
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory() && name.endsWith(tmp)) {
				// A name with a non-numeric prefix throws NumberFormatException here, outside the
				// per-file catch.
				int panelId = Integer.parseInt(name.substring(0, name.indexOf(tmp)));
				for (File prop : file.listFiles()) {
					if (prop.getName().startsWith("null")) {
						FileInputStream fis = null;
						try {
							Properties propObj = new Properties();
							fis = new FileInputStream(prop);
							ObjectInputStream ois = openPropertiesStream(fis);
							propObj = (Properties) ois.readObject();
							Integer uid  = (Integer) propObj.get(UID_PROP_KEY);
							if (uid!=null)
								panelUids.put(panelId, uid);
						} catch (Exception e) {
							Activator.log(IStatus.ERROR, this.getClass().getName() + " error extracting panel UIDs from: " + prop + " for project " + oldName, e);
						} finally {
							// Only the file stream is closed; the object stream wraps it.
							MetaDataManager.tryClosing(fis);
						}
					}
				}
			}
		} 
	}
	
	
	/**
	 * Each subdirectory of objects is named by an object UID and holds its .properties files. A
	 * name that is not a number is logged and skipped, and that directory is left for the final
	 * deleteDirectory.
	 */
	private void processObjectsDir(File objectsDir)	{
		File[] dirs = objectsDir.listFiles();
		for (File dir : dirs)
		{
			if (dir.isDirectory())
			{
				int objUid = -1;
				try {
					objUid = Integer.valueOf(dir.getName());
				} catch (NumberFormatException nfe) {
					Activator.log(IStatus.ERROR, "Failed to read properties dir: " + dir, nfe);
					continue;
				}
				// Integer.MAX_VALUE as a directory name marks the special case: its subdirectories
				// are named by panel id and stored under that panel's UID, with 12345 passed as
				// the instance id.
				if (objUid == Integer.MAX_VALUE) {
					// Special case handling for CP-CONT service template properties
					File[] panelConts = dir.listFiles();
					for (File panelDir : panelConts) {
						int panelId = -1;
						try {
							panelId = Integer.parseInt(panelDir.getName());
						} catch (NumberFormatException nfe) {
							Activator.log(IStatus.ERROR, "Failed to read special CNT properties dir: " + dir, nfe);
							continue;
						}
						Integer panelUid = panelUids.get(panelId);
						// Panels without a known UID are skipped without logging.
						if (panelUid!=null)
							processObjectsProperties(panelDir.listFiles(), panelUid, 12345, panelId);
					}
				} else
					processObjectsProperties(dir.listFiles(), objUid, -1,-1);
			}
			// File.delete removes a directory only when it is empty, so this succeeds only if
			// every file inside was deleted; deleteDirectory below clears whatever remains.
			dir.delete();
		}
		ConverterUtil.deleteDirectory(objectsDir);
	}


	/**
	 * Splits each file name into cfgName and locale: "CP-CONT_de.properties" gives "CP-CONT" and
	 * "de", "FOO.properties" gives "FOO" and "". Everything from the first '_' up to ".properties"
	 * is the locale, so "A_en_US.properties" gives "en_US". Each file is loaded, deleted, tagged
	 * with its UID, instance and panel, and added to the cache.
	 */
	private void processObjectsProperties(File[] propFiles, int objUid, int objInstanceId, int panelId) {
		for (File propFile : propFiles) {
			String propFileName = propFile.getName();
			boolean hasLocale = propFileName.indexOf("_")!=-1;
			int endIndex = hasLocale? propFileName.indexOf("_") : propFileName.indexOf(".properties");
			String propCfgName = propFileName.substring(0, endIndex);
			String locale = hasLocale? propFileName.substring(propFileName.indexOf("_") + 1, propFileName.indexOf(".properties")) : "";
						
			UTF8Properties props = new UTF8Properties();
			LocalizationUtil.loadProps(props, propFile); // will read, put in utf-8 properties
			propFile.delete();
			
			ObjectId oId = oIds.get(objUid);
			props.cfgName = propCfgName;
			props.locale = locale;
			props.objectUid = objUid;
			if (oId!=null) {
				// An explicit objInstanceId (12345) takes precedence over the recorded instance
				// id; with several parent panels the first recorded one is used.
				props.objectId = (objInstanceId==-1? oId.id: objInstanceId);
				props.panelId = oId.hasMultipleParents()? oId.getPanelIds().get(0) : oId.getPanelId();
			} else
				props.objectId = objInstanceId;
			
			// Special case for CNTs
			if (objInstanceId==12345 && "CP-CONT".equals(props.cfgName) && props.size()>0) {
				// Keys are copied first because the loop removes and adds entries; "12345.title"
				// becomes "title".
				List<Object> keys = new ArrayList<Object>(props.keySet());
				for (Object k : keys) {
					String key = (String)k;
					if (key.startsWith("12345.")) {
						Object value = props.remove(key);
						props.put(key.substring("12345.".length()), value);
					}
				}
				props.panelId = panelId;
			}

			// Defaults are split out only for instance-level properties of an object whose panels
			// are known.
			if (oId!=null && props.objectId!=-1)
				extractDefaultProps(props);
			
			// An existing map for this UID is extended through LocalizationUtil.addToTable;
			// otherwise a new map holding only this locale is created.
			if (properties.get(objUid)!=null) {
				Map<String, Object> hashtable = properties.get(objUid);
				LocalizationUtil.addToTable(locale, props, hashtable);	
			} else {
				Hashtable<String, Object> hashtable = new Hashtable<String, Object>();
				hashtable.put(locale, props);
				properties.put(objUid, hashtable);
			}
		}
	}
	
	/**
	 * Moves every key the application template also has out of props. A value that differs from
	 * the template becomes a panel-level default; an equal one is dropped. Example: template
	 * title=A with props title=B gives default title=B, while props title=A leaves neither. When
	 * only the "en" fallback template is found, every matching value is kept, equal or not.
	 */
	private void extractDefaultProps(UTF8Properties props) {
		// load application template properties
		UTF8Properties template = CPResourceManager.loadApplicationTemplate(props.cfgName, props.locale, false);
		boolean backupTemplate = false;
		if (template==null) {
			backupTemplate = true;
			template = CPResourceManager.loadApplicationTemplate(props.cfgName, "en", false);
		}
		if (template==null)
			return;
		UTF8Properties defaultProps = new UTF8Properties();

		for (Object k : template.keySet()) {
			String key = (String)k;
			if (props.containsKey(key)) {
				String val = props.getProperty(key);
				if (backupTemplate || !val.equals(template.get(key)))
					defaultProps.put(key, val);
				props.remove(key);
			}
		}
		
		// Defaults carry objectId -1 and go to each parent panel of the object; oIds has an entry
		// here because the caller checked it.
		if (defaultProps.size()>0) {
			defaultProps.cfgName = props.cfgName;
			defaultProps.locale = props.locale;
			defaultProps.objectId = -1;
			ObjectId oid = oIds.get(props.objectUid);
			if (oid.hasMultipleParents()) {
				for (Integer panelId : oid.getPanelIds()) {
					addDefaultToPanel(defaultProps, panelId);
				}
			} else {
				addDefaultToPanel(defaultProps, oid.getPanelId());
			}
		}
	}
	

	/**
	 * Each panel gets its own clone, re-keyed to the panel UID, so merging into one panel does not
	 * alter another. In the locale slot an empty slot takes the clone, a single panel-level entry
	 * with the same cfgName absorbs it by merge, and a List is searched for such an entry or else
	 * extended.
	 */
	private void addDefaultToPanel(UTF8Properties props, int panelId) {
		// Unboxing needs panelUids to hold this panel id.
		int panelUid = panelUids.get(panelId);
		props = (UTF8Properties) props.clone();
		props.panelId = panelId;
		props.objectUid = panelUid;
		
		Map<String, Object> panelProps = properties.get(panelUid);
		if (panelProps==null) { 
			panelProps = new HashMap<String, Object>();
			// props.objectUid equals panelUid here, so the new map is stored under the panel UID.
			properties.put(props.objectUid, panelProps);
		}
		Object forLocale = panelProps.get(props.locale);
		if (forLocale==null) {
			panelProps.put(props.locale, props);
		} else if (forLocale instanceof UTF8Properties){
			UTF8Properties inPanel = (UTF8Properties)forLocale;
			if (inPanel.cfgName.equals(props.cfgName) && inPanel.objectId==-1)
				CPResourceManager.merge(props, inPanel);
			else
				LocalizationUtil.addToTable(props.locale, props, panelProps);
		} else {
			List<UTF8Properties> inPanel = (List<UTF8Properties>) forLocale;
			boolean merged = false;
			for (UTF8Properties panelProp : inPanel) {
				if (panelProp.objectId==-1 && panelProp.cfgName.equals(props.cfgName)) {
					CPResourceManager.merge(props, panelProp);
					merged = true;
					break;
				}
			}
			if (!merged)
				inPanel.add(props);
		}
	}
	

	/**
	 * Open a DB access object, using the instance's temp file as a DB file to use.
	 */
	private void openDb() {
		// The database file lives in TMP_DIR even when the project arrived as another directory.
		File dbFile = new File(TMP_DIR, "properties.db");
		db = DBAccessFactory.getDao(dbFile.getAbsolutePath());
	}
	
	
	/**
	 * Stores every cached UTF8Properties, alone or in a List, and commits once per UID. A failing
	 * store is logged and the others continue; the cache is then cleared, so failed entries are
	 * not tried again.
	 */
	private void flushProperties() {
		for (Map<String, Object> props : properties.values()) {
			for (Object obj : props.values()) {
				if (obj instanceof UTF8Properties) {
					try {
						db.store((UTF8Properties)obj);
					} catch (Exception e) {
						Activator.log(IStatus.ERROR, "[Converter] failed to store to DB: " + obj, e);
					}
				} else if (obj instanceof List) {
					for (Object element : (List<UTF8Properties>)obj) {
						try {
							db.store((UTF8Properties)element);
						} catch (Exception e) {
							Activator.log(IStatus.ERROR, "[Converter] failed to store to DB: " + element, e);
						}
					}
				}
			}
			db.commit();
		}
		properties.clear();
	}
	
	private void closeDb() {
		db.close();
	}
	
	
	/**
	 * Caches three localization folders of a panel: system/web in full, and always_present
	 * services and applications filtered by name prefix. The whole localization directory is then
	 * deleted, so no other localization files reach the new project.
	 */
	private void processPanel(File panel) {
		processSpecialDir(panel, LOCALIZATION_DIR+"/system/web", null);
		processSpecialDir(panel, LOCALIZATION_DIR+"/always_present/services", HARD_SERVICES);
		processSpecialDir(panel, LOCALIZATION_DIR+"/always_present/applications", HARD_APPLICATIONS);

		File[] files = panel.listFiles();
		for (File file : files) {
			if (file.isDirectory() && LOCALIZATION_DIR.equals(file.getName()))
				ConverterUtil.deleteDirectory(file);
		}
	}


	private void processSpecialDir(File panel, String dirName, final String[] filter) {
		// save system/web properties, always_present properties in DB
		File dir = new File(panel, dirName);

		if (dir.isDirectory()) {
			// Panel id is the part of the directory name before the first '.', so "7.zip.uncmp"
			// gives 7.
			int id = Integer.valueOf(panel.getName().substring(0, panel.getName().indexOf(".")));
			// A null filter accepts every file; otherwise a name must start with one of the
			// prefixes, so "SYSTEM_en.properties" passes HARD_APPLICATIONS.
			for (File f : dir.listFiles(new FilenameFilter(){
						public boolean accept(File f, String name) {
							if (filter==null)
								return true;
							boolean res = false;
							for (String tmp : filter) {
								if (name.startsWith(tmp)) {
									res = true;
									break;
								}
							}
							return res;
						}
			})) {
				extractSysWebProp(f, id);
			}
		}
	}


	/**
	 * Splits the name at the first '_' and the last '.': "CP-WEBPORTAL_fr.properties" gives
	 * cfgName "CP-WEBPORTAL" and locale "fr". The properties are cached at panel level, objectId
	 * -1, under the panel's UID.
	 */
	private void extractSysWebProp(File f, int id) {
		String name = f.getName();
		// Only names ending in "properties" are loaded; other files are ignored.
		if (!name.endsWith("properties"))
			return; // skip
			
		String locale = "";
		String cfgName = null;
		int langSep = name.indexOf('_');
		if (langSep!=-1) {
			cfgName = name.substring(0,langSep);
			locale = name.substring(langSep+1, name.lastIndexOf('.'));
		} else {
			cfgName = name.substring(0, name.lastIndexOf('.'));
		}
		UTF8Properties props = new UTF8Properties();
		LocalizationUtil.loadProps(props, f);
		props.cfgName = cfgName;
		props.locale = locale;
		// Needs a panelUids entry for this panel id.
		props.objectUid = panelUids.get(id);
		props.objectId = -1;
		
		if (properties.get(props.objectUid)!=null) {
			Map<String, Object> hashtable = properties.get(props.objectUid);
			LocalizationUtil.addToTable(locale, props, hashtable);	
		} else {
			HashMap<String, Object> hashtable = new HashMap<String, Object>();
			hashtable.put(locale, props);
			properties.put(props.objectUid, hashtable);
		}
	}
	
	
	// Adds uids to xml
	private void processIPPZipDir(File dir)	{
		// For each serialized file in an "_ipp" directory, reads the UID and writes it as IPP_UID
		// into the matching XML of the sibling panel directory.
		File[] files = dir.listFiles();
		for (File file : files) {
			if (!file.getName().startsWith("null")) {
				try {
					String fileName = file.getName();
					// Non-"null" files are named "<cfgName>.<instanceId>.<rest>", so "X.3.y" gives
					// cfgName "X" and instance 3.
					int firstPointIndex = fileName.indexOf(".");
					String cfgName = fileName.substring(0, firstPointIndex);
					int instanceId = Integer.valueOf(fileName.substring(firstPointIndex+1, fileName.indexOf(".", firstPointIndex+1)));
					
					FileInputStream fis = new FileInputStream(file);
					Properties prop = new Properties();
					try {
						ObjectInputStream ois = openPropertiesStream(fis);
						prop = (Properties) ois.readObject();
						ois.close();
					} catch (ClassNotFoundException e) {
						Activator.log(IStatus.ERROR, this.getClass().getName() + " unexpected exception in processIPPZipDir() " + dir, e);
					} finally {
						MetaDataManager.tryClosing(fis);
					}
					
					// The file is deleted here, but its UID is still used below.
					if (prop.keySet().size()<=1) {
						// Only the instance UID is left
						file.delete();
					}
					
					// The cast and unboxing assume the UID key is present.
					int uid = (Integer)prop.get(UID_PROP_KEY);
					// Builds the sibling panel directory by dropping the directory name from its
					// path and "_ipp" from the name: ".../7_ipp.zip.uncmp" becomes
					// ".../7.zip.uncmp". replaceAll takes regular expressions, so a '.' in the
					// name matches any character.
					File panelDir = new File(dir.getPath().replaceAll(dir.getName(), ""), dir.getName().replaceAll("_ipp", ""));
					int panelId = Integer.valueOf(panelDir.getName().substring(0, panelDir.getName().indexOf(".")));
					addUidPropertyToXml(panelDir, cfgName, instanceId, uid);
					
					// The first file seen for a UID fixes its instance id; each further sighting
					// only adds the panel as another parent.
					ObjectId oId = oIds.get(uid);
					if (oId==null) {
						oId = new ObjectId();
						oId.id = instanceId;
						oId.uid = uid;
						oIds.put(uid, oId);
					}
					oId.addParent(panelId);
				} catch (NumberFormatException nfe) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " processIPPZipDir() file: " + file + " project: " + oldName, nfe);
				} catch (IOException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " processIPPZipDir() error r/w properties file: " + file + " project: " + oldName, e);
				}
			} else {
				try {
					FileInputStream fis = new FileInputStream(file);
					Properties prop = new Properties();
					try {
						ObjectInputStream ois = openPropertiesStream(fis);
						prop = (Properties) ois.readObject();
						ois.close();
					} catch (ClassNotFoundException e) {
						Activator.log(IStatus.ERROR, this.getClass().getName() + " unexpected exception in processIPPZipDir() " + dir, e);
					} finally {
						MetaDataManager.tryClosing(fis);
					}
					
					// A "null" file without the UID is left untouched. Otherwise the UID goes into
					// the CP-SYS-PREFS config and the file is rewritten without it, which is why
					// extractPanelUids must run earlier.
					Integer uid = (Integer)prop.get(UID_PROP_KEY);
					if (uid == null)
						continue;
					File panelDir = new File(dir.getPath().replaceAll(dir.getName(), ""), dir.getName().replaceAll("_ipp", ""));
					addUidPropertyToXml(panelDir, CP_SYS_PREFS, -1, uid);
					
					prop.remove(UID_PROP_KEY);
					
					// The old file is deleted and recreated with the remaining properties, written
					// by a plain ObjectOutputStream.
					file.delete();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.writeObject(prop);
						oos.flush();
						oos.close();
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					Activator.log(IStatus.ERROR, this.getClass().getName() + " processIPPZipDir() error r/w properties file: " + file + " project: " + oldName, e);
				}
			}
		}
	}


	/**
	 * resolveClass is called for each class descriptor in the stream; any name outside
	 * PROPERTIES_STREAM_CLASSES fails the read with InvalidClassException, an IOException, before
	 * that class is loaded.
	 */
	private ObjectInputStream openPropertiesStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				if (!PROPERTIES_STREAM_CLASSES.contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "Unexpected class in properties stream");
				return super.resolveClass(desc);
			}
		};
	}


	/**
	 * With an instance id, the UID goes into configuration/multiples/<cfgName>/<instanceId>.xml of
	 * the panel. With -1, the first directory named cfgName among always_present applications,
	 * singletons and always_present services, in that order, gets it in its config.xml. When
	 * loadConfigNode returns null nothing is written.
	 */
	private void addUidPropertyToXml(File panelDir, String cfgName, int instanceId, int uid) {
		if (instanceId!=-1) {
			File xmlFile = new File(panelDir.getPath() + MULTIPLES+cfgName+"/", instanceId + ".xml");
			ConfigNode node = ConverterUtil.loadConfigNode(xmlFile);
			if (node!=null) {
				node.setProperty(IPP_UID, uid);
				try { 
					ConverterUtil.storeConfigNode(node, xmlFile);
				} catch (IOException e) {
					Activator.log(IStatus.ERROR, "Failed to store node: " + node, e);
				} 	
			}
		} else {
			// Search inside always_present, singletons and services for directory named cfgName
			File[] alwaysDirs = new File(panelDir, "/configuration/always_present/applications/").listFiles();
			File[] singletonsDirs = new File(panelDir, "/configuration/singletons/").listFiles();
			File[] servicesDirs = new File(panelDir, "/configuration/always_present/services/").listFiles();
			// listFiles returns null for a missing directory; empty arrays let the arraycopy calls
			// below run without a null check.
			if (alwaysDirs==null)
				alwaysDirs = new File[0];
			if (singletonsDirs==null)
				singletonsDirs = new File[0];
			if (servicesDirs==null)
				servicesDirs = new File[0];
				
			File[] dirs = new File[alwaysDirs.length + singletonsDirs.length + servicesDirs.length];
			System.arraycopy(alwaysDirs, 0, dirs, 0, alwaysDirs.length);
			System.arraycopy(singletonsDirs, 0, dirs, alwaysDirs.length, singletonsDirs.length);
			System.arraycopy(servicesDirs, 0, dirs, alwaysDirs.length + singletonsDirs.length, servicesDirs.length);
			
			for (File dir : dirs) {
				if (dir.getName().equals(cfgName)) {
					// We have this directory inside our zip file, now we need to load the node
					File configFile = new File(dir, "config.xml");
					ConfigNode node = ConverterUtil.loadConfigNode(configFile);
					if (node == null)
						return;
					
					node.setProperty(IPP_UID, uid);
					try {
						ConverterUtil.storeConfigNode(node, configFile);
					} catch (IOException e) {
						Activator.log(IStatus.ERROR, this.getClass().getName() + " addUidPropertyToXml() error storing XML: " + configFile + " project: " + oldName, e);
					}
					return;
				}
			}
		}
	}
}
