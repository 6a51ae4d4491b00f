/*
 * Converts a project archive from format 1.1 to 1.2 by extracting it to a shared temporary
 * directory, rewriting panel configuration files there, and packing the result into a JAR whose
 * manifest carries IPP-Project-Version 1.2. For each panel, processPanel follows the shell's
 * navigation bar to its containers and collects the application configs they link to; then Float
 * properties are widened to double and missing locale keys are added. Collected nodes sit in the
 * instance tables while their files are deleted, and are written back later. With a converter
 * chain, the extracted directory goes to the next converter instead of being packed.
 */
package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipFile;

/**
 * This class is the implementation of a converter from version 1.1 of project format to version 1.2
 * of project format.
 *
 */
public class Converter1_1To1_2 implements Converter {

	/**
	 * Computed once at class load, so every instance extracts into, packs from and removes the
	 * same directory.
	 */
	private static final File TMP_DIR = Activator.getTempFile("convert"); //$NON-NLS-1$
	private static final String UNCMP_EXT = "uncmp"; //$NON-NLS-1$
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 2;
	private static final String ID_PROP = "$ID"; //$NON-NLS-1$
	private static final String LINK_TYPE_PROP = "$LINK_TYPE"; //$NON-NLS-1$
	private static final String VALUE_PROP = "$VALUE"; //$NON-NLS-1$
	private static final String DPx_VALUE_MIN_REGEX = "_VALUE_MIN"; //$NON-NLS-1$
	private static final String DPx_VALUE_MAX_REGEX = "_VALUE_MAX"; //$NON-NLS-1$
	private static final String DPx_DISPLAY_MIN_REGEX = "_DISPLAY_MIN"; //$NON-NLS-1$
	private static final String DPx_DISPLAY_MAX_REGEX = "_DISPLAY_MAX"; //$NON-NLS-1$
	private static final String CP_AUTOMATION = "CP-AUTOMATION"; //$NON-NLS-1$
	private static final String COMMANDS = "COMMANDS"; //$NON-NLS-1$
	private static final String DP_COMMANDS = "DP_COMMANDS"; //$NON-NLS-1$
	private static final String CP_SCN = "CP-SCN"; //$NON-NLS-1$
	private static final String CP_SCN_DIR = "/configuration/singletons/CP-SCN/"; //$NON-NLS-1$
	private static final String CP_TPRG = "CP-TPRG"; //$NON-NLS-1$
	private static final String CP_TPRG_DIR = "/configuration/singletons/CP-TPRG/"; //$NON-NLS-1$
	private static final String CP_MSGCNTR = "CP-MSGCNTR"; //$NON-NLS-1$
	private static final String CP_MSGCNTR_DIR = "/configuration/singletons/CP-MSGCNTR/"; //$NON-NLS-1$
	private static final String CP_SRTTMR = "CP-SRTTMR"; //$NON-NLS-1$
	private static final String CP_SRTTMR_DIR = "/configuration/singletons/CP-SRTTMR/"; //$NON-NLS-1$
	private static final String CP_CAL = "CP-CAL"; //$NON-NLS-1$
	private static final String CP_CAL_DIR = "/configuration/singletons/CP-CAL/"; //$NON-NLS-1$
	private static final String CP_ALARM = "CP-ALARM"; //$NON-NLS-1$
	private static final String CP_ALARM_DIR = "/configuration/singletons/CP-ALARM/"; //$NON-NLS-1$
	private static final String CP_SCR = "CP-SCR"; //$NON-NLS-1$
	private static final String CP_SCR_DIR = "/configuration/always_present/applications/CP-SCR/"; //$NON-NLS-1$
	private static final String CP_CONTROL = "CP-CONTROL"; //$NON-NLS-1$
	private static final String CP_CONTROL_DIR = "/configuration/singletons/CP-CONTROL/"; //$NON-NLS-1$
	private static final String CP_SHELL_DIR = "/configuration/always_present/applications/CP-SHELL/"; //$NON-NLS-1$
	private static final String CP_CONT_DIR = "/configuration/multiples/CP-CONT/"; //$NON-NLS-1$
	
	
	private String oldName;
	private String newName;
	/**
	 * Keyed by panel base path, the extracted directory path without its .zip.uncmp suffix; each
	 * list holds the singleton application configs collected from that panel's containers.
	 */
	private Hashtable<String, List<ObjectData>> applications = new Hashtable<String, List<ObjectData>>();
	/**
	 * Same key as applications; processPanel puts only CP-SCR here.
	 */
	private Hashtable<String, List<ObjectData>> awlaysPresentApplications = new Hashtable<String, List<ObjectData>>();
	/**
	 * Keyed by file path; holds nodes whose Float properties were widened and whose files were
	 * deleted, written out at the end of parseProjectData.
	 */
	private Hashtable<String, ConfigNode> changedNodes = new Hashtable<String, ConfigNode>();
	
	@SuppressWarnings("unchecked")
	public void convert(String project, String newProject) throws Exception {
		this.oldName = project;
		this.newName = newProject;
		
		ZipFile src = new ZipFile(oldName);
		try {
			// The flag is static, so it affects every ConfigDefaultHandler use until the finally
			// block sets it back to true.
			ConfigDefaultHandler.parseDPs = false; // tell default config handler to ignore DPx elements
			ConverterUtil.extractToTemp(src);
			
			// Each top-level entry of TMP_DIR is a candidate panel; parseProjectData keeps only
			// the ones shaped like extracted panels.
			File[] files = TMP_DIR.listFiles();
			parseProjectData(files); // do actual conversion
			// Closed and set to null here so the finally block does not close it a second time.
			src.close();
			src = null;
			
			File target = new File(newName);
			// A failed delete is only logged; FileOutputStream then opens the same path for
			// writing anyway.
			if (target.exists() && !target.delete())
				Activator.log(IStatus.ERROR, this.getClass().getName() + " Failed to delete existing target file before convert: "+target,null);
			
			Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
			manifest.getMainAttributes().putValue("IPP-Project-Version", "1.2");
			// JarOutputStream writes the manifest as the first entry, before archiveNewZip adds
			// the extracted files.
			JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
			try {
				ConverterUtil.archiveNewZip(dst, TMP_DIR);
			} finally {
				dst.close();
			}
		} catch (Exception e) {
			// Errors are logged and then rethrown, so the caller learns when a conversion
			// fails.
			Activator.log(IStatus.ERROR, this.getClass().getName() + " error converting project: " + project, e);
			// The finally block still runs after this, removing TMP_DIR and restoring parseDPs.
			throw e;
		} finally {
			if (src != null) src.close();
			// remove temporary uncompressed project
			CPResourceManager.remove(TMP_DIR);
			// restore our static
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	/**
	 * Same parse step as the two-argument convert, but on a parse failure TMP_DIR is removed here
	 * before rethrowing, while failures when writing the target are logged and not rethrown.
	 */
	@SuppressWarnings("unchecked")
	public void convert(String project, String newProject, List<Converter> chain) throws Exception {
		this.oldName = project;
		this.newName = newProject;
		
		ZipFile src = new ZipFile(oldName);
		try {
			ConfigDefaultHandler.parseDPs = false; // tell default config handler to ignore DPx elements
			ConverterUtil.extractToTemp(src);
			
			File[] files = TMP_DIR.listFiles();
			parseProjectData(files); // do actual conversion
			src.close();
			src = null;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, this.getClass().getName() + " error converting project: " + project, e);
			// remove temporary uncompressed project
			CPResourceManager.remove(TMP_DIR);
			throw e;
		} finally {
			if (src != null) src.close();
			// restore our static
			ConfigDefaultHandler.parseDPs = true;
		}
		
		if (chain != null && !chain.isEmpty()) {
			// remove(0) takes the head off the list, so each converter in the list runs once and
			// receives the shorter remainder; TMP_DIR is not removed here but passed on as the
			// extracted project.
			chain.remove(0).convert(TMP_DIR, newProject, chain);
		} else {
			try {
				File target = new File(newName);
				if (target.exists() && !target.delete())
					Activator.log(IStatus.ERROR, this.getClass().getName() + " Failed to delete existing target file before convert: "+target,null);
				
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
				manifest.getMainAttributes().putValue("IPP-Project-Version", "1.2");
				JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
				try {
					ConverterUtil.archiveNewZip(dst, TMP_DIR);
				} finally {
					dst.close();
				}
			} catch (Exception e) {
				// Logged and not rethrown; the finally block removes TMP_DIR in either case.
				Activator.log(IStatus.ERROR, this.getClass().getName() + " error converting project: " + project, e);
			} finally {
				// remove temporary uncompressed project
				CPResourceManager.remove(TMP_DIR);
			}
		}
		
	}

	/**
	 * Used further down a chain, where the project is already extracted, so there is no ZipFile to
	 * open. Parse errors are logged and not rethrown, so the hand-off or packing below still runs.
	 */
	@SuppressWarnings("unchecked")
	public void convert(File extractedProject, String newProject, List<Converter> chain) throws Exception {
		this.newName = newProject;
		
		File[] files = extractedProject.listFiles();
		
		try {
			ConfigDefaultHandler.parseDPs = false; // tell default config handler to ignore DPx elements
			parseProjectData(files);
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, this.getClass().getName() + " error converting project: " + extractedProject, e);
		} finally {
			// restore our static
			ConfigDefaultHandler.parseDPs = true;
		}
		
		if (chain != null && !chain.isEmpty()) {
			// This converter neither packs nor removes the directory here; both are left to the
			// next converter.
			chain.remove(0).convert(extractedProject, newProject, chain);
		} else {
			try {
				File target = new File(newName);
				if (target.exists() && !target.delete())
					Activator.log(IStatus.ERROR, this.getClass().getName() + " Failed to delete existing target file before convert: "+target,null);
				
				Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0"); //$NON-NLS-1$
				manifest.getMainAttributes().putValue("IPP-Project-Version", "1.2");
				JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
				try {
					ConverterUtil.archiveNewZip(dst, extractedProject);
				} finally {
					dst.close();
				}
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, this.getClass().getName() + " error converting project: " + extractedProject, e);
			} finally {
				// remove temporary uncompressed project
				CPResourceManager.remove(extractedProject);
			}
		}
		
	}

	
	/**
	 * Parse data on each panel file.
	 * 
	 * @param files
	 * @throws IOException
	 */
	private void parseProjectData(File[] files) throws IOException {
		String tmp = "zip.uncmp"; //$NON-NLS-1$
		for (File file : files) {
			String name = file.getPath();
			// Only entries whose path ends in zip.uncmp and that contain
			// configuration/always_present are treated as panels; anything else in the directory
			// is skipped.
			if (name.endsWith(tmp) && new File(file,"configuration/always_present").isDirectory()) { //$NON-NLS-1$
				// Strips the suffix and the dot before it (9 + 1 = 10 characters):
				// dir/panelA.zip.uncmp becomes dir/panelA, the base that later paths extend with
				// .zip.uncmp.
				name = name.substring(0, name.length()-tmp.length()-1);
				
				processPanel(name);
				
				// Runs after processPanel, so the application configs it just wrote back are also
				// scanned for Float properties.
				changeFloatToDouble(name + "." + tmp + "/");
				repairLocalizedProperties(new File(name + "." + tmp + "/"));
			}
		}
		
		// Runs only after every panel is done; each of these files was deleted when its node
		// changed, so this recreates it with the converted values.
		Set<String> modifiedFiles = changedNodes.keySet();
		for (String fileName : modifiedFiles) {
			File file = new File(fileName);
			
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}
			
			ConverterUtil.storeConfigNode(changedNodes.get(fileName), file);
		}
	}

	private void processPanel(String name) throws IOException {
		int childrenCount;
		
		// Fresh lists for this panel; the process methods below append to them, and the two loops
		// at the end write them out.
		applications.put(name, new ArrayList<ObjectData>());
		awlaysPresentApplications.put(name, new ArrayList<ObjectData>());
		File cp_shell =  new File(name + ".zip." + UNCMP_EXT + CP_SHELL_DIR + "config.xml"); //$NON-NLS-1$
		
		ConfigNode shell = ConverterUtil.loadConfigNode(cp_shell);
		
		ConfigNode navBar = shell.getChild("NAV_BAR"); //$NON-NLS-1$
		
		// get all enabled containers
		childrenCount = navBar.getChildrenCount();
		for(int i=0;i<childrenCount;i++){
			ConfigNode contNode = navBar.getChildAt(i);
			// $ID must be an Integer; it names the container file, so ID 3 gives
			// <base>.zip.uncmp/configuration/multiples/CP-CONT/3.xml.
			int containerId = ((Integer) contNode.getProperty(ID_PROP)).intValue();
			processContainer(name, name + ".zip." + UNCMP_EXT + CP_CONT_DIR + containerId + ".xml");
		}

		File cpScrFile = new File(name + ".zip." + UNCMP_EXT + CP_SCR_DIR + "config.xml"); //$NON-NLS-1$
		// CP-SCR is optional; when present it goes into the always-present list, which has no
		// duplicate check.
		if (cpScrFile.exists()) {
			processAwlaysPresentApplication(
					name,
					name + ".zip." + UNCMP_EXT + CP_SCR_DIR + "config.xml",
					CP_SCR);
		}
		
		// The original config files were deleted while loading. Each collected node is therefore
		// written back to singletons/<type>/config.xml, and a type met twice is collected and
		// written only once.
		List<ObjectData> applications = this.applications.get(name);
		for (ObjectData objectData : applications) {
			File applDir = new File(name + ".zip." + UNCMP_EXT + "/configuration/singletons/" + objectData.cfg + "/");
			
			if(!applDir.exists())
				applDir.mkdirs();
			
			File applFile = new File(name + ".zip." + UNCMP_EXT + "/configuration/singletons/" + objectData.cfg + "/" + "config.xml");
			
			ConverterUtil.storeConfigNode(objectData.configuration, applFile);
		}

		List<ObjectData> alwPresApplications = this.awlaysPresentApplications.get(name);
		// Always-present configs go back under always_present/applications/<type>/config.xml,
		// where they were read from, not under singletons.
		for (ObjectData objectData : alwPresApplications) {
			File applDir = new File(name + ".zip." + UNCMP_EXT + "/configuration/always_present/applications/" + objectData.cfg + "/");
			
			if(!applDir.exists())
				applDir.mkdirs();
			
			File applFile = new File(name + ".zip." + UNCMP_EXT + "/configuration/always_present/applications/" + objectData.cfg + "/" + "config.xml");
			
			ConverterUtil.storeConfigNode(objectData.configuration, applFile);
		}
	}

	private void processContainer(String panel, String name)
			throws IOException {
		int childrenCount;
		
		File containerFile = new File(name);
		ConfigNode container = ConverterUtil.loadConfigNode(containerFile);
		
		childrenCount = container.getChildrenCount();
		
		// get singletons
		if(childrenCount == 0){
			//not all containers have a child node inside, use the container's own link type
			String type = (String) container.getProperty(LINK_TYPE_PROP);
			// Only these seven link types are handled; any other type, or a missing $LINK_TYPE, is
			// ignored.
			if (CP_SCN.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_SCN_DIR + "config.xml",
						type);
			} else if (CP_TPRG.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_TPRG_DIR + "config.xml",
						type);
			} else if (CP_MSGCNTR.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_MSGCNTR_DIR + "config.xml",
						type);
			} else if (CP_SRTTMR.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_SRTTMR_DIR + "config.xml",
						type);
			} else if (CP_CAL.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_CAL_DIR + "config.xml",
						type);
			} else if (CP_ALARM.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_ALARM_DIR + "config.xml",
						type);
			} else if (CP_CONTROL.equals(type)) {
				processApplication(
						panel,
						panel + ".zip." + UNCMP_EXT + CP_CONTROL_DIR + "config.xml",
						type);
			}
			
		} else{
			// Each child is mapped by its own $LINK_TYPE, in the same way as the childless case
			// above.
			for (int i = 0; i < childrenCount; i++) {
				ConfigNode entry = container.getChildAt(i);
				
				String type = (String) entry.getProperty(LINK_TYPE_PROP);
				if (CP_SCN.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_SCN_DIR + "config.xml",
							type);
				} else if (CP_TPRG.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_TPRG_DIR + "config.xml",
							type);
				} else if (CP_MSGCNTR.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_MSGCNTR_DIR + "config.xml",
							type);
				} else if (CP_SRTTMR.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_SRTTMR_DIR + "config.xml",
							type);
				} else if (CP_CAL.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_CAL_DIR + "config.xml",
							type);
				} else if (CP_ALARM.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_ALARM_DIR + "config.xml",
							type);
				} else if (CP_CONTROL.equals(type)) {
					processApplication(
							panel,
							panel + ".zip." + UNCMP_EXT + CP_CONTROL_DIR + "config.xml",
							type);
				}
			}
		}
	}

	private void processApplication(String panel, String name, String type) {
		// Returns early when this panel already holds a node of this type, so the file, which is
		// deleted below after its first load, is not read again.
		for (ObjectData collected : applications.get(panel)) {
			if (type.equals(collected.cfg)) return;
		}
		File appFile = new File(name);
		ObjectData appData = new ObjectData();
		appData.cfg = type;
		
		ConfigNode appNode = ConverterUtil.loadConfigNode(appFile);
		if (appNode.getChild(CP_AUTOMATION) != null) {
			// Requires COMMANDS and DP_COMMANDS to exist whenever CP-AUTOMATION does.
			ConfigNode commandsNode = appNode.getChild(CP_AUTOMATION).getChild(COMMANDS).getChild(DP_COMMANDS);
			int childrenCount = commandsNode.getChildrenCount();
			for (int i = 0; i < childrenCount; i++) {
				Hashtable<String, Object> properties = commandsNode.getChildAt(i).getProperties();
				Set<String> keys = properties.keySet();
				for (String key : keys) {
					Object value = properties.get(key);
					// Integer values become Long, so 5 becomes 5L; replacing the value of an
					// existing key is not a structural change to the Hashtable, so the keySet
					// iteration stays valid.
					if (value instanceof Integer) {
						properties.put(key, ((Integer) value).longValue());
					}
				}
			}
		}
		
		appData.configuration = appNode;
		
		applications.get(panel).add(appData);
		
		appFile.delete();
	}
	
	/**
	 * Same loading and Integer-to-Long step as processApplication, but without the duplicate
	 * check, and it stores into the always-present list.
	 */
	private void processAwlaysPresentApplication(String panel, String name, String type) {
		File appFile = new File(name);
		ObjectData appData = new ObjectData();
		appData.cfg = type;
		
		ConfigNode appNode = ConverterUtil.loadConfigNode(appFile);
		if (appNode.getChild(CP_AUTOMATION) != null) {
			ConfigNode commandsNode = appNode.getChild(CP_AUTOMATION).getChild(COMMANDS).getChild(DP_COMMANDS);
			int childrenCount = commandsNode.getChildrenCount();
			for (int i = 0; i < childrenCount; i++) {
				Hashtable<String, Object> properties = commandsNode.getChildAt(i).getProperties();
				Set<String> keys = properties.keySet();
				for (String key : keys) {
					Object value = properties.get(key);
					if (value instanceof Integer) {
						properties.put(key, ((Integer) value).longValue());
					}
				}
			}
		}
		
		appData.configuration = appNode;
		
		awlaysPresentApplications.get(panel).add(appData);
		
		appFile.delete();
	}
	
	/**
	 * Walks depth-first: first the .xml files directly in this directory, then each subdirectory
	 * in turn.
	 */
	private void changeFloatToDouble(String dirPath) {
		File panelDir = new File(dirPath);
		File[] xmlFiles = panelDir.listFiles(new XMLFilesFilter());
		
		ConfigNode node;
		for (File file : xmlFiles) {
			node = ConverterUtil.loadConfigNode(file);
			boolean isNodeChanged = false;
			
			// The mode is chosen from the root node's name, and recursiveChangePropertiesType
			// keeps it for every descendant.
			if (CP_CONTROL.equals(node.getName())) {
				isNodeChanged = recursiveChangePropertiesType(node, true);
			} else {
				isNodeChanged = recursiveChangePropertiesType(node, false);
			}
			
			if (isNodeChanged) {
				// The file is deleted now and recreated from the stored node at the end of
				// parseProjectData; files with no change are left as they are.
				changedNodes.put(file.getPath(), node);
				file.delete();
			}
		}
		
		for (File file : panelDir.listFiles()) {
			if (file.isDirectory()) {
				changeFloatToDouble(file.getPath());
			}
		}
	}
	
	/**
	 * Returns true when any property in this node or its subtree was widened. In control mode only
	 * $VALUE on nodes whose name starts with DP changes; otherwise only $DP keys ending in one of
	 * the four range suffixes change.
	 */
	private boolean recursiveChangePropertiesType(ConfigNode node, boolean isControlNode) {
		boolean isNodeChanged = false;
		
		Hashtable<String, Object> properties = node.getProperties();
		
		Set<String> keys = null;
		if (properties != null) {
			keys = properties.keySet();
			for (String key : keys) {
				if (isControlNode && node.getName().startsWith("DP") && VALUE_PROP.equals(key) && properties.get(key) instanceof Float) {
					// Widening keeps the float's exact value, so 0.1f is stored as
					// 0.10000000149011612 rather than 0.1; replacing an existing key's value
					// leaves the keySet iteration valid.
					properties.put(key, (double) ((Float) properties.get(key)).floatValue());
					isNodeChanged = true;
				} else {
					if (!isControlNode && properties.get(key) instanceof Float) {
						if ( (match(key, DPx_DISPLAY_MAX_REGEX)) || (match(key, DPx_DISPLAY_MIN_REGEX)) || (match(key, DPx_VALUE_MAX_REGEX)) || (match(key, DPx_VALUE_MIN_REGEX)) ) {
							isNodeChanged = true;
							properties.put(key, (double)((Float) properties.get(key)).floatValue());
						}
					}
				}
			}
		}
		
		int childrenCount = node.getChildrenCount();
		for (int i = 0; i < childrenCount; i++) {
			// Children are visited even after a change is found, so every matching property in the
			// subtree is converted.
			if (recursiveChangePropertiesType(node.getChildAt(i), isControlNode)) {
				isNodeChanged = true;
			}
		}
		
		return isNodeChanged;
	}
	
	/**
	 * A plain prefix and suffix test, not a regular expression: $DP12_VALUE_MIN matches
	 * _VALUE_MIN, while DP12_VALUE_MIN, which has no $, does not.
	 */
	private boolean match(String key, String suffix) {
		return key.startsWith("$DP") && key.endsWith(suffix);
	}
	
	private class XMLFilesFilter implements FilenameFilter {

		public boolean accept(File dir, String name) {
			
			// Case-sensitive, so names ending in .XML are skipped.
			return name.endsWith(".xml");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void repairLocalizedProperties(File dir) {
		// Checks every locale resource of every registered provider against the panel directory.
		List<CPResourceProvider> providers = ObjectsRegistry.getCpResourceProvider();
		for (CPResourceProvider provider : providers) {
			List<String> resources = provider.listResources();
			for (String resource : resources) {
				if (resource.startsWith(CPResourceManager.ResourceType.LOCALE.dir)) {
					// this is a locale file in provider, try to add it
					File resourceFile;
					// A resource x/y/z.properties maps to <dir>/x/y/z.properties; the parent
					// directories are created before the file is checked.
					int pathSep = resource.lastIndexOf('/');
					if (pathSep != -1) {
						// create sub dir if needed
						String path = resource.substring(0, pathSep);
						File pathFile = new File(dir, path);
						pathFile.mkdirs();
						resourceFile = new File(pathFile, resource.substring(pathSep+1, resource.length()));
					} else
						resourceFile = new File(dir, resource);
					
					// only locale files already present in the panel are updated
					if (resourceFile.isFile()) {
						updateIfNeeded(resourceFile, resource, provider);
					}
				}
			}
		}
	}

	/**
	 * Checks is provided locale property is found in provider and is missing on file. If so it updates
	 * locale property file.
	 * @param resourceFile
	 * @param resourceName
	 */
	private void updateIfNeeded(File resourceFile, String resourceName, CPResourceProvider provider) {
		UTF8Properties panelProps = new UTF8Properties();
		UTF8Properties resourceProps = new UTF8Properties();
		InputStream panelPropIn = null;
		InputStream resourceIn = null;
		
		boolean updated = false;
		// first check it to verify needed updates
		try {
			panelPropIn = new FileInputStream(resourceFile);
			resourceIn = provider.openStream(resourceName);
			
			panelProps.load(panelPropIn);
			resourceProps.load(resourceIn);
			for (Object key : resourceProps.keySet()) {
				// Keys already in the panel file keep their values; only keys found solely in the
				// provider's copy are added.
				if (!panelProps.containsKey(key)) {
					panelProps.put(key, resourceProps.get(key));
					updated = true;
				}
			}
		} catch (IOException ioe) {
			// Keys are added only after both files load, so a read failure leaves updated false
			// and the panel file is not rewritten.
			Activator.log(IStatus.ERROR, "Failed to read properties file: "+resourceFile, ioe);
		} finally {
			MetaDataManager.tryClosing(panelPropIn);
			MetaDataManager.tryClosing(resourceIn);
		}
		
		// then if is needed save it
		if (updated) {
			// Reached only when at least one key was added, so locale files with nothing missing
			// are left untouched.
			FileOutputStream panelPropOut = null;
			try {
				panelPropOut = new FileOutputStream(resourceFile);
				panelProps.store(panelPropOut, null);
			} catch (IOException ioe) {
				Activator.log(IStatus.ERROR, "Failed to write properties file: "+resourceFile, ioe);
			} finally {
				MetaDataManager.tryClosing(panelPropOut);
			}
		}
	}
}
