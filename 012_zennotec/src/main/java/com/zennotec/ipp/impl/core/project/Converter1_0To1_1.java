package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.impl.sys.lib.ConfigDefaultHandler;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.project.Converter;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Converts the supplied project from IPP version 1.0 to version 1.1.
 * This converter handles only the project structure migration to version 1.1.
 */
public class Converter1_0To1_1 implements Converter {

	private static final File TMP_DIR = Activator.getTempFile("convert"); // $NON-NLS-1$

	/** The extension to use to store the unarchived extracted data. */
	private static final String UNCMP_EXT = "uncmp"; // $NON-NLS-1$

	/** The major version number of the target version. */
	private static final int MAJOR_VERSION = 1;

	/** The minor version number of the target version. */
	private static final int MINOR_VERSION = 1;

	/** The 'wrapper.containers' property name. */
	private static final String WRAPPERS_PROP = "wrapper.containers"; // $NON-NLS-1$

	/** The 'fixed.containers' property name. */
	private static final String FIXED_PROP = "fixed.containers"; // $NON-NLS-1$

	/** The 'cross.references' property name. */
	private static final String CROSS_REFS_PROP = "cross.references"; // $NON-NLS-1$

	/** The name of the 'ID' property. */
	private static final String ID_PROP = "$ID"; // $NON-NLS-1$

	/** The name of the 'LINK_ID' property. */
	private static final String LINK_ID_PROP = "$LINK_ID"; // $NON-NLS-1$

	/** The name of the 'LINK_TYPE' property. */
	private static final String LINK_TYPE_PROP = "$LINK_TYPE"; // $NON-NLS-1$

	/** The constant used in Panel language files for Control Screen. */
	private static final String CP_CS = "CP-CS"; // $NON-NLS-1$

	/** The constant used in Panel language files for Container. */
	private static final String CP_CONT = "CP-CONT"; // $NON-NLS-1$

	/** Control Screen directory path in panel zip file. */
	private static final String CP_CS_DIR = "/configuration/multiples/CP-CS/"; // $NON-NLS-1$

	/** Container directory path in panel zip file. */
	private static final String CP_CONT_DIR = "/configuration/multiples/CP-CONT/"; // $NON-NLS-1$

	/** Shell application directory path in panel zip file. */
	private static final String CP_SHELL_DIR = "/configuration/always_present/applications/CP-SHELL/"; // $NON-NLS-1$

	/** Welcome application directory path in panel zip file. */
	private static final String CP_WELCOME_DIR = "/configuration/always_present/applications/CP-WELCOME/"; // $NON-NLS-1$

	/** Tag for hardkey properties in panel properties. */
	private static final String CP_HARDKEY = "CP-HARDKEY"; // $NON-NLS-1$

	/** Tag for applications properties in panel properties. */
	private static final String CP_APP = "CP-APP"; // $NON-NLS-1$

	/** Tag for additional applications properties in panel properties. */
	private static final String CP_ADDAPPS = "CP-ADDAPPS"; // $NON-NLS-1$

	/** Old file name, being converted. */
	private String oldName;

	/** New file name, result of the conversion process. */
	private String newName;

	/** List of all cross references. */
	private List<ObjectData> crossReferences;

	/** Panel properties by panel name. */
	private Map<String, Properties> panels;

	/** Count of all containers. */
	private int containerCount;

	/** Count of control frames by type. */
	private Hashtable<String, Integer> controlFramesCount;

	/** The containers of each panel. */
	private Hashtable<String, List<ObjectData>> containers;

	/** The screens. */
	private Hashtable<String, List<ObjectData>> screens;

	/** The control frames. */
	private Hashtable<String, Hashtable<String, List<ObjectData>>> controlFrames;

	/** Control screen count. */
	private int csCount;

	public Converter1_0To1_1() {
		crossReferences = new ArrayList<ObjectData>();
		panels = new HashMap<String, Properties>();
		containerCount = 0;
		controlFramesCount = new Hashtable<String, Integer>();
		containers = new Hashtable<String, List<ObjectData>>();
		screens = new Hashtable<String, List<ObjectData>>();
		controlFrames = new Hashtable<String, Hashtable<String, List<ObjectData>>>();
		csCount = 0;
	}

	public void convert(final String project, final String newProject) throws Exception {
		this.oldName = project;
		this.newName = newProject;
		ZipFile src = new ZipFile(oldName);
		try {
			ConfigDefaultHandler.parseDPs = false;
			ConverterUtil.extractToTemp(src);
			final File[] files = TMP_DIR.listFiles();
			convertTemplateFiles();
			parseProjectData(files);
			src.close();
			src = null;
			final File target = new File(newName);
			if (target.exists() && !target.delete()) {
				Activator.log(IStatus.ERROR, getClass().getName() + " Failed to delete existing target file before convert: " + target, null);//$NON-NLS-1$
			}
			final Manifest manifest = new Manifest();
			manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");//$NON-NLS-1$
			manifest.getMainAttributes().putValue("IPP-Project-Version", "1.1");//$NON-NLS-1$ //$NON-NLS-2$
			final JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
			ConverterUtil.archiveNewZip(dst, TMP_DIR);
			dst.close();
		} catch (final Exception e) {
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + project, e); //$NON-NLS-1$
			throw e;
		} finally {
			if (src != null) {
				src.close();
			}
			CPResourceManager.remove(TMP_DIR);
			ConfigDefaultHandler.parseDPs = true;
		}
	}

	public void convert(final String project, final String newProject, final List<Converter> chain) throws Exception {
		this.oldName = project;
		this.newName = newProject;
		ZipFile src = new ZipFile(oldName);
		try {
			ConfigDefaultHandler.parseDPs = false;
			ConverterUtil.extractToTemp(src);
			final File[] files = TMP_DIR.listFiles();
			convertTemplateFiles();
			parseProjectData(files);
			src.close();
			src = null;
		} catch (final Exception e) {
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + project, e); //$NON-NLS-1$
			CPResourceManager.remove(TMP_DIR);
			throw e;
		} finally {
			if (src != null) {
				src.close();
			}
			ConfigDefaultHandler.parseDPs = true;
		}
		if (chain == null || chain.isEmpty()) {
			try {
				final File target = new File(newName);
				if (target.exists() && !target.delete()) {
					Activator.log(IStatus.ERROR, getClass().getName() + " Failed to delete existing target file before convert: " + target, null);//$NON-NLS-1$
				}
				final Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");//$NON-NLS-1$
				manifest.getMainAttributes().putValue("IPP-Project-Version", "1.1");//$NON-NLS-1$ //$NON-NLS-2$
				final JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
				ConverterUtil.archiveNewZip(dst, TMP_DIR);
				dst.close();
			} catch (final Exception e) {
				Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + project, e); //$NON-NLS-1$
			} finally {
				CPResourceManager.remove(TMP_DIR);
			}
		} else {
			chain.remove(0).convert(TMP_DIR, newProject, chain);
		}
	}

	public void convert(final File extractedProject, final String newProject, final List<Converter> chain) throws Exception {
		this.newName = newProject;
		final File[] files = extractedProject.listFiles();
		try {
			ConfigDefaultHandler.parseDPs = false;
			convertTemplateFiles();
			parseProjectData(files);
		} catch (final Exception e) {
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + newProject, e); //$NON-NLS-1$
		} finally {
			ConfigDefaultHandler.parseDPs = true;
		}
		if (chain == null || chain.isEmpty()) {
			try {
				final File target = new File(newName);
				if (target.exists() && !target.delete()) {
					Activator.log(IStatus.ERROR, getClass().getName() + " Failed to delete existing target file before convert: " + target, null);//$NON-NLS-1$
				}
				final Manifest manifest = new Manifest();
				manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");//$NON-NLS-1$
				manifest.getMainAttributes().putValue("IPP-Project-Version", "1.1");//$NON-NLS-1$ //$NON-NLS-2$
				final JarOutputStream dst = new JarOutputStream(new FileOutputStream(target), manifest);
				ConverterUtil.archiveNewZip(dst, extractedProject);
				dst.close();
			} catch (final Exception e) {
				Activator.log(IStatus.ERROR, getClass().getName() + " error converting project: " + newProject, e); //$NON-NLS-1$
			} finally {
				CPResourceManager.remove(extractedProject);
			}
		} else {
			chain.remove(0).convert(extractedProject, newProject, chain);
		}
	}

	/**
	 * Processes encounted panel files. This method gathers data from config.xml files. 
	 * This method creates new directory with all the files that should contain the instanceId in its name.
	 * 
	 * @param name name of panel zip file to process
	 * @throws IOException if config.xml file can't be read
	 */
	private void processPanel(final String name) throws IOException {
		containers.put(name, new ArrayList<ObjectData>());
		screens.put(name, new ArrayList<ObjectData>());
		controlFrames.put(name, new Hashtable<String, List<ObjectData>>());
		final File cp_welcome = new File(name + ".zip." + UNCMP_EXT + CP_WELCOME_DIR + "config.xml");//$NON-NLS-1$ //$NON-NLS-2$
		final ConfigNode welcome = ConverterUtil.loadConfigNode(cp_welcome);
		final ConfigNode standard = welcome.getChild("STANDARD");//$NON-NLS-1$
		final int children = standard.getChildrenCount();
		for (int i=0; i<children; i++) {
			final ConfigNode childNode = standard.getChildAt(i);
			if (childNode.getName().contains("CF")) {//$NON-NLS-1$
				final String type = (String) childNode.getProperty("$CF_TYPE");//$NON-NLS-1$
				final int id = (Integer) childNode.getProperty("$CF_ID");//$NON-NLS-1$
				final Integer instanceId = processControlFrame(name, name + ".zip." + UNCMP_EXT + "/configuration/multiples/" + type + "/" + id + ".xml", id, type);//$NON-NLS-1$ //$NON-NLS-2$
				childNode.setProperty("$CF_ID", instanceId);//$NON-NLS-1$
			}
		}
		ConverterUtil.storeConfigNode(welcome, cp_welcome);
		final File cp_shell = new File(name + ".zip." + UNCMP_EXT + CP_SHELL_DIR + "config.xml");//$NON-NLS-1$ //$NON-NLS-2$
		final ConfigNode shell = ConverterUtil.loadConfigNode(cp_shell);
		final ConfigNode navBar = shell.getChild("NAV_BAR");//$NON-NLS-1$
		final int childrenCount = navBar.getChildrenCount();
		for (int i=0; i<childrenCount; i++) {
			containerCount++;
			final ConfigNode contNode = navBar.getChildAt(i);
			final int containerId = (Integer) contNode.getProperty(ID_PROP);
			processContainer(name, name + ".zip." + UNCMP_EXT + CP_CONT_DIR + containerId + ".xml", containerId); //$NON-NLS-1$
			contNode.setProperty(ID_PROP, containerCount);
		}
		ConverterUtil.storeConfigNode(shell, cp_shell);
		for (final ObjectData container : containers.get(name)) {
			final File containerDir = new File(name + ".zip." + UNCMP_EXT + CP_CONT_DIR);//$NON-NLS-1$
			if (!containerDir.exists()) {
				containerDir.mkdirs();
			}
			final File containerFile = new File(name + ".zip." + UNCMP_EXT + CP_CONT_DIR + container.instanceId + ".xml"); //$NON-NLS-1$
			ConverterUtil.storeConfigNode(container.configuration, containerFile);
		}
		for (final ObjectData screen : screens.get(name)) {
			final File screenDir = new File(name + ".zip." + UNCMP_EXT + "/configuration/multiples/" + screen.cfg + "/");//$NON-NLS-1$ //$NON-NLS-2$
			if (!screenDir.exists()) {
				screenDir.mkdirs();
			}
			final File screenFile = new File(name + ".zip." + UNCMP_EXT + "/configuration/multiples/" + screen.cfg + "/" + screen.instanceId + ".xml"); //$NON-NLS-1$//$NON-NLS-2$
			ConverterUtil.storeConfigNode(screen.configuration, screenFile);
		}
		for (final String key : controlFrames.get(name).keySet()) {
			for (final ObjectData cf : controlFrames.get(name).get(key)) {
				final File cfDir = new File(name + ".zip." + UNCMP_EXT + "/configuration/multiples/" + cf.cfg + "/");//$NON-NLS-1$ //$NON-NLS-2$
				if (!cfDir.exists()) {
					cfDir.mkdirs();
				}
				final File cfFile = new File(name + ".zip." + UNCMP_EXT + "/configuration/multiples/" + cf.cfg + "/" + cf.instanceId + ".xml"); //$NON-NLS-1$//$NON-NLS-2$
				ConverterUtil.storeConfigNode(cf.configuration, cfFile);
			}
		}
		processLocalizationProperties(name, name + ".zip." + UNCMP_EXT + "/localization/multiples/");//$NON-NLS-1$
		final int[] fixedContainers = extractIdsFromProp(FIXED_PROP, panels.get(name));
		final int[] wrappers = extractIdsFromProp(WRAPPERS_PROP, panels.get(name));
		final int[] newFixedContainers = new int[fixedContainers.length];
		final int[] newWrappers = new int[wrappers.length];
		Arrays.fill(newFixedContainers, -1);
		Arrays.fill(newWrappers, -1);
		boolean ok = false;
		for (final ObjectData container : containers.get(name)) {
			ok = true;
			for(int i=0; i<fixedContainers.length; i++) {
				if(container.oldInstanceId == fixedContainers[i]) {
					newFixedContainers[i] = container.instanceId;
					break;
				} else if(fixedContainers[i] == -1) {
					newFixedContainers[i] = -1;
				}
			}
			for(int i=0; i<wrappers.length; i++) {
				if(container.oldInstanceId == wrappers[i]) {
					newWrappers[i] = container.instanceId;
					break;
				} else if(wrappers[i] == -1) {
					newWrappers[i] = -1;
				}
			}
		}
		if(!ok) {
			for(int i=0; i<fixedContainers.length; i++) {
				newFixedContainers[i] = fixedContainers[i];
			}
			for(int i=0; i<wrappers.length; i++) {
				newWrappers[i] = wrappers[i];
			}
		}
		String fixedProp = "";//$NON-NLS-1$
		for(int id : newFixedContainers) {
			if(id != -1) {
				fixedProp = fixedProp + id + ",";//$NON-NLS-1$
			}
		}
		String wrappersProp = "";//$NON-NLS-1$
		for(int id : newWrappers) {
			if(id != -1) {
				wrappersProp = wrappersProp + id + ",";//$NON-NLS-1$
			}
		}
		panels.get(name).setProperty(FIXED_PROP, fixedProp);
		panels.get(name).setProperty(WRAPPERS_PROP, wrappersProp);
		final FileOutputStream out = new FileOutputStream(new File(name + ".properties"));//$NON-NLS-1$
		try {
			panels.get(name).store(out, ""); //$NON-NLS-1$
		} finally {
			out.close();
		}
		// process feed reader config
		processFeedReader(name);
	}

	/**
	 * Processes the container. Modifies the configuration of the container.
	 * 
	 * @param panel the panel name
	 * @param name the name
	 * @param oldInstanceId instance id as encountered in old project
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void processContainer(final String panel, final String name, final int oldInstanceId) throws IOException {
		final File containerFile = new File(name);
		final ConfigNode container = ConverterUtil.loadConfigNode(containerFile);
		final ObjectData containerData = new ObjectData();
		containerData.cfg = CP_CONT;
		containerData.instanceId = containerCount;
		containerData.oldInstanceId = oldInstanceId;
		final int childrenCount = container.getChildrenCount();
		if (childrenCount == 0) { // the container itself links to a screen
			final String type = (String) container.getProperty(LINK_TYPE_PROP);
			if (CP_CS.equals(type)) {
				final int id = (Integer) container.getProperty(LINK_ID_PROP);
				final Integer instanceId = processControlScreen(panel,
						panel + ".zip." + UNCMP_EXT + //$NON-NLS-1$
							CP_CS_DIR + id + ".xml", id);//$NON-NLS-1$
				container.setProperty(LINK_ID_PROP, instanceId);
			}
		} else {
			for (int i=0; i<childrenCount; i++) {
				final ConfigNode entry = container.getChildAt(i);
				final String type = (String) entry.getProperty(LINK_TYPE_PROP);
				if (CP_CS.equals(type)) {
					final int id = (Integer) entry.getProperty(LINK_ID_PROP);
					final Integer instanceId = processControlScreen(panel,
							panel + ".zip." + UNCMP_EXT + //$NON-NLS-1$
								CP_CS_DIR + id + ".xml", id);//$NON-NLS-1$
					entry.setProperty(LINK_ID_PROP, instanceId);
				}
			}
		}
		containerData.configuration = container;
		containers.get(panel).add(containerData);
		// delete old container file
		containerFile.delete();
	}

	/**
	 * Gives the control frames of a screen, standard or swap, their new instance ids.
	 * 
	 * @param panel the panel name
	 * @param screenNode the screen configuration
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void processScreenFrames(final String panel, final ConfigNode screenNode) throws IOException {
		final ConfigNode standard = screenNode.getChild("STANDARD");//$NON-NLS-1$
		if (standard != null) {
			final int childrenCount = standard.getChildrenCount();
			for (int i=0; i<childrenCount; i++) {
				final ConfigNode childNode = standard.getChildAt(i);
				final String type = (String) childNode.getProperty("$CF_TYPE");//$NON-NLS-1$
				final int id = (Integer) childNode.getProperty("$CF_ID");//$NON-NLS-1$
				final Integer instanceId = processControlFrame(panel, panel + ".zip." + UNCMP_EXT + "/configuration/multiples/" + type + "/" + id + ".xml", id, type);//$NON-NLS-1$ //$NON-NLS-2$
				childNode.setProperty("$CF_ID", instanceId);//$NON-NLS-1$
			}
		} else {
			final ConfigNode swap = screenNode.getChild("SWAP");//$NON-NLS-1$
			final int pagesCount = swap.getChildrenCount();
			for (int j=0; j<pagesCount; j++) {
				final ConfigNode page = swap.getChildAt(j);
				final int childrenCount = page.getChildrenCount();
				for (int i=0; i<childrenCount; i++) {
					final ConfigNode childNode = page.getChildAt(i);
					final String type = (String) childNode.getProperty("$CF_TYPE");//$NON-NLS-1$
					final int id = (Integer) childNode.getProperty("$CF_ID");//$NON-NLS-1$
					final Integer instanceId = processControlFrame(panel, panel + ".zip." + UNCMP_EXT + "/configuration/multiples/" + type + "/" + id + ".xml", id, type);//$NON-NLS-1$ //$NON-NLS-2$
					childNode.setProperty("$CF_ID", instanceId);//$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * Processes the control screen. Modifies control screen configuration.
	 * 
	 * @param panel the panel name
	 * @param name the name
	 * @param oldInstanceId instance id as encountered in old project
	 * @return instance id
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private int processControlScreen(final String panel, final String name, final int oldInstanceId) throws IOException {
		// Control Screens may be cross-referenced.
		final File screenFile = new File(name);
		ObjectData screen = isCrossReference(panel, CP_CS, oldInstanceId);
		if (screen != null) { // if screen is already cross referenced
			if (screen.configuration == null) {
				final ConfigNode screenNode = ConverterUtil.loadConfigNode(screenFile);
				screenNode.setProperty("ID", screen.instanceId);//$NON-NLS-1$
				processScreenFrames(panel, screenNode);
				screen.configuration = screenNode;
			}
		} else {
			final ConfigNode screenNode = ConverterUtil.loadConfigNode(screenFile);
			csCount++;
			screen = new ObjectData();
			screen.cfg = CP_CS;
			screen.instanceId = csCount;
			screen.oldInstanceId = Integer.valueOf(String.valueOf(screenNode.getProperty("ID")));//$NON-NLS-1$
			screenNode.setProperty("ID", screen.instanceId);//$NON-NLS-1$
			processScreenFrames(panel, screenNode);
			screen.configuration = screenNode;
		}
		screens.get(panel).add(screen);
		// delete old screen file
		try {
			screenFile.delete();
		} catch (Exception e) {
			// swallow
		}
		
		return screen.instanceId;
	}

	/**
	 * Processes the control frame. Modifies configuration of the control frame.
	 * 
	 * @param panel the panel name
	 * @param name the name
	 * @param oldInstanceId instance id as encountered in old project
	 * @param type control frame type
	 * @return instance id
	 * @throws IOException Signals that an I/O exception has occurred. 
	 */
	private int processControlFrame(final String panel, final String name, final int oldInstanceId, final String type) throws IOException {
		final File cfFile = new File(name);
		checkInsideDir(new File(panel + ".zip." + UNCMP_EXT + "/configuration/multiples/"), cfFile);//$NON-NLS-1$ //$NON-NLS-2$
		// perform common cross references search for control frames
		ObjectData controlFrame = isCrossReference(panel, type, oldInstanceId);
		if (controlFrame != null) {
			// if cross reference was found
			if (controlFrame.configuration == null) {
				final ConfigNode cfNode = ConverterUtil.loadConfigNode(cfFile);
				controlFrame.configuration = cfNode;
			}
		} else {
			// in case of new entry.
			final ConfigNode cfNode = ConverterUtil.loadConfigNode(cfFile);
			controlFrame = new ObjectData();
			controlFrame.cfg = type;
			controlFrame.configuration = cfNode;
			controlFrame.oldInstanceId = oldInstanceId;
			if (controlFramesCount.get(type) == null) {
				controlFramesCount.put(type, countCrossReferencesByType(type));
			}
			controlFramesCount.put(type, controlFramesCount.get(type) + 1);
			controlFrame.instanceId = controlFramesCount.get(type);
		}
		if (controlFrames.get(panel).get(type) == null) {
			controlFrames.get(panel).put(type, new ArrayList<ObjectData>());
		}
		controlFrames.get(panel).get(type).add(controlFrame);
		// delete old cf file
		cfFile.delete();
		return controlFrame.instanceId;
	}

	/**
	 * Verifies that the given file lies inside the given directory.
	 * 
	 * @param dir the directory the file has to be located in
	 * @param file the file to check
	 * @throws IOException if the file is located outside of the directory
	 */
	private static void checkInsideDir(final File dir, final File file) throws IOException {
		final String dirPath = dir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(dirPath)) {
			throw new IOException("File is outside of " + dir + ": " + file);//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Processes the localization properties.
	 * Goes through localization files in the specified dir and rewrites each of them,
	 * replacing the old instance ids of all used objects with the new instance ids.
	 * 
	 * @param panel the panel name
	 * @param dir the localization directory
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void processLocalizationProperties(final String panel, final String dir) throws IOException {
		final File localizationDir = new File(dir);
		for (final File file : localizationDir.listFiles()) {
			final UTF8Properties props = new UTF8Properties();
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				props.load(in);
			} finally {
				MetaDataManager.tryClosing(in);
			}
			final UTF8Properties newProps = new UTF8Properties();
			for (final Object key : props.keySet()) {
				newProps.put(key, props.get(key));
				String keyString = String.valueOf(key);
				if (file.getName().startsWith(CP_CONT)) {
					for (final ObjectData container : containers.get(panel)) {
						final String oldId = String.valueOf(container.crossRefIds != null ? container.crossRefIds.get(panel) : container.oldInstanceId);
						if (keyString.startsWith(String.valueOf(oldId))
								&& keyString.substring(0, keyString.indexOf(".")).equals(String.valueOf(oldId)) && !keyString.startsWith(Integer.toString(12345))) { //$NON-NLS-1$
							keyString = String.valueOf(container.instanceId)
							+ keyString.substring(String.valueOf(oldId).length());
							newProps.remove(key);
							newProps.put(keyString, props.get(key));
							break;
						}
					}
				} else if (file.getName().startsWith(CP_CS)) {
					for (final ObjectData screen : screens.get(panel)) {
						final String oldId = String.valueOf(screen.crossRefIds != null ? screen.crossRefIds.get(panel) : screen.oldInstanceId);
						if (keyString.startsWith(String.valueOf(oldId))
								&& keyString.substring(0, keyString.indexOf(".")).equals(String.valueOf(oldId)) && !keyString.startsWith(Integer.toString(12345))) { //$NON-NLS-1$
							keyString = String.valueOf(screen.instanceId)
							+ keyString.substring(String.valueOf(oldId).length());
							newProps.remove(key);
							newProps.put(keyString, props.get(key));
							break;
						}
					}
				} else {
					for (final String type : controlFrames.get(panel).keySet()) {
						if (file.getName().startsWith(type)) {
							for (final ObjectData controlFrame : controlFrames.get(panel).get(type)) {
								final String oldId = String.valueOf(controlFrame.crossRefIds != null ? controlFrame.crossRefIds.get(panel) : controlFrame.oldInstanceId);
								if (keyString.startsWith(String.valueOf(oldId))
										&& keyString.substring(0, keyString.indexOf(".")).equals(String.valueOf(oldId)) && !keyString.startsWith("12345")) { //$NON-NLS-1$
									keyString = String.valueOf(controlFrame.instanceId)
									+ keyString.substring(String.valueOf(oldId).length());
									newProps.remove(key);
									newProps.put(keyString, props.get(key));
									break;
								}
							}
							break;
						}
					}
				}
			}
			final FileOutputStream out = new FileOutputStream(file);
			try {
				newProps.store(out, "Header");//$NON-NLS-1$
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Processes the IPP (runtime) properties.
	 * This method uses old instance ids to change instance ids in properties files.
	 * 
	 * @param panel the panel this properties belong to
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void processIppProps(final String panel) throws IOException {
		final List<ObjectData> changedObjects = new ArrayList<ObjectData>();
		final List<ByteArrayOutputStream> filesToChangeData = new ArrayList<ByteArrayOutputStream>();
		// traverse content of *_ipp.zip.uncmp
		final File ippPropsDir = new File(panel + "_ipp.zip." + UNCMP_EXT);//$NON-NLS-1$
		for (final File file : ippPropsDir.listFiles()) {
			final String fileName = file.getName();
			ObjectData toChange = null;
			// find and change objects, changed files copy into stream, original files remove
			if (fileName.startsWith(CP_CONT)) {
				search:
				for (final ObjectData container : containers.get(panel)) {
					final int oldId = container.crossRefIds != null ? container.crossRefIds.get(panel) : container.oldInstanceId;
					if (fileName.equals(CP_CONT + "." + oldId + ".properties")) { //$NON-NLS-1$ //$NON-NLS-2$
						toChange = container;
						break search;
					}
				}
			} else if (fileName.startsWith(CP_CS)) {
				search:
				for (final ObjectData screen : screens.get(panel)) {
					final int oldId = screen.crossRefIds != null ? screen.crossRefIds.get(panel) : screen.oldInstanceId;
					if (fileName.equals(CP_CS + "." + oldId + ".properties")) { //$NON-NLS-1$ //$NON-NLS-2$
						toChange = screen;
						break search;
					}
				}
			} else {
				final String type = fileName.substring(0, fileName.indexOf("."));//$NON-NLS-1$
				if (controlFrames.get(panel) != null && controlFrames.get(panel).get(type) != null) {
					search:
					for (final ObjectData controlFrame : controlFrames.get(panel).get(type)) {
						final int oldId = controlFrame.crossRefIds != null ? controlFrame.crossRefIds.get(panel) : controlFrame.oldInstanceId;
						if (fileName.equals(type + "." + oldId + ".properties")) { //$NON-NLS-1$ //$NON-NLS-2$
							toChange = controlFrame;
							break search;
						}
					}
				}
			}
			if (toChange != null) {
				changedObjects.add(toChange);
				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				final FileInputStream in = new FileInputStream(file);
				try {
					ConverterUtil.copy(in, stream);
					stream.flush();
					stream.close();
				} finally {
					in.close();
				}
				filesToChangeData.add(stream);
				file.delete();
			}
		}
		for (int i=0; i<changedObjects.size(); i++) {
			final ObjectData object = changedObjects.get(i);
			final File newFile = new File(panel + "_ipp.zip." + UNCMP_EXT + "/" + object.cfg + "." + object.instanceId + ".properties");//$NON-NLS-1$ //$NON-NLS-2$
			newFile.createNewFile();
			final FileOutputStream out = new FileOutputStream(newFile);
			try {
				ConverterUtil.copy(new ByteArrayInputStream(filesToChangeData.get(i).toByteArray()), out);
				out.flush();
			} finally {
				out.close();
			}
		}
	}

	/**
	 * Extract identifiers from the specified property in the specified properties.
	 * 
	 * @param propName name of property e.g. 'fixed.containers', 'wrapper.containers'
	 * @param props properties to look for a property name 
	 * @return an array containing identifiers encountered in the specified property
	 */
	private int[] extractIdsFromProp(final String propName, final Properties props) {
		int[] res = new int[0];
		final String tmp = (String) props.get(propName);
		if (tmp != null) {
			final String[] arr = tmp.split(","); //$NON-NLS-1$
			res = new int[arr.length];
			for (int i=0; i<arr.length; i++) {
				try {
					res[i] = Integer.parseInt(arr[i]);
				} catch (NumberFormatException nfe) {
					Activator.log(IStatus.ERROR, "[Converter]Bad ID for object: " + arr[i], null);//$NON-NLS-1$
					res[i] = -1;
				}
			}
		}
		return res;
	}

	/**
	 * Parses project metadata. This includes cross references and panel properties.
	 * <p>
	 * At the end of this method the new project's structure is generated.
	 * 
	 * @param files the files list from extracted project
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void parseProjectData(final File[] files) throws IOException {
		final String tmp = "zip." + UNCMP_EXT;//$NON-NLS-1$
		for (final File file : files) {
			String name = file.getPath();
			if (name.endsWith(tmp) && new File(file, "configuration/always_present").isDirectory()) {//$NON-NLS-1$
				final Properties props = new Properties();
				name = name.substring(0, name.length() - tmp.length() - 1);
				InputStream in = null;
				try {
					in = new FileInputStream(name + '.' + "properties");//$NON-NLS-1$
					props.load(in);
				} finally {
					MetaDataManager.tryClosing(in);
				}
				final ConfigNode hkNode = ConfigNode.fromXML(new ByteArrayInputStream(((String) props.remove(CP_HARDKEY)).getBytes()));
				final ConfigNode appNode = ConfigNode.fromXML(new ByteArrayInputStream(((String) props.remove(CP_APP)).getBytes()));
				final ConfigNode addAppsNode = new ConfigNode();
				addAppsNode.setName(CP_ADDAPPS);
				final Hashtable<String, Object> hkProperties = hkNode.getProperties();
				final Hashtable<String, Object> appProperties = appNode.getProperties();
				if (hkProperties != null) {
					for (final String key : hkProperties.keySet()) {
						addAppsNode.setProperty(key, hkProperties.get(key));
					}
				}
				if (appProperties != null) {
					for (final String key : appProperties.keySet()) {
						addAppsNode.setProperty(key, appProperties.get(key));
					}
				}
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ConfigNode.toXML(addAppsNode, baos);
				props.put(CP_ADDAPPS, new String(baos.toByteArray()));
				panels.put(name, props);
				final String crossRefs = props.getProperty(CROSS_REFS_PROP);
				if (crossRefs != null) {
					props.setProperty(CROSS_REFS_PROP, extractCrossReferences(name, crossRefs));
				}
			}
		}
		csCount = countCrossReferencesByType(CP_CS);
		for (final File file : files) {
			String name = file.getPath();
			if (name.endsWith(tmp) && new File(file, "configuration/always_present").isDirectory()) {//$NON-NLS-1$
				name = name.substring(0, name.length() - tmp.length() - 1);
				processPanel(name);
			}
		}
		for (final File file : files) {
			String name = file.getPath();
			if (name.endsWith("_ipp." + tmp)) {//$NON-NLS-1$
				name = name.substring(0, name.length() - ("_ipp." + tmp).length());//$NON-NLS-1$
				processIppProps(name);
			}
		}
	}

	/**
	 * Extracts cross references from string passed as an argument. Method also changes instance ID for each cross reference, and populates the cross references list.
	 * String should follow pattern <CFTYPE1>=<OLD_CF_INSTANCE1>;<OBJECT_CROSS_REF_ID1>,<CFTYPE1>=<OLD_CF_INSTANCE2>;<OBJECT_CROSS_REF_ID1>
	 * 
	 * @param panel the panel name
	 * @param line line which contain information about cross references
	 * @return String which contains modified information about cross references. 
	 */
	private String extractCrossReferences(final String panel, final String line) {
		String crossRefProp = "";//$NON-NLS-1$
		for (final String cfEntry : line.split(",")) {//$NON-NLS-1$
			if (!"".equals(crossRefProp)) {//$NON-NLS-1$
				crossRefProp += ",";//$NON-NLS-1$
			}
			final int crossRefNumber = Integer.valueOf(cfEntry.substring(cfEntry.indexOf(";") + 1));
			final String crossRefCfg = cfEntry.substring(0, cfEntry.indexOf("="));
			final int crossRefOldInstanceId = Integer.valueOf(cfEntry.substring(cfEntry.indexOf("=") + 1, cfEntry.indexOf(";")));
			boolean alreadyInList = false;
			crossRefProp += crossRefCfg + "=";//$NON-NLS-1$
			for (final ObjectData cr : crossReferences) {
				if (crossRefNumber == cr.crossRefId) {
					cr.crossRefIds.put(panel, crossRefOldInstanceId);
					crossRefProp += cr.instanceId + ";" + cr.crossRefId;//$NON-NLS-1$
					alreadyInList = true;
					break;
				}
			}
			if (!alreadyInList) {
				final ObjectData newCrossRef = new ObjectData();
				newCrossRef.cfg = crossRefCfg;
				newCrossRef.crossRefId = crossRefNumber;
				newCrossRef.instanceId = countCrossReferencesByType(crossRefCfg) + 1;
				final Map<String, Integer> crossRefIds = new HashMap<String, Integer>();
				crossRefIds.put(panel, crossRefOldInstanceId);
				newCrossRef.crossRefIds = crossRefIds;
				crossReferences.add(newCrossRef);
				crossRefProp += newCrossRef.instanceId + ";" + newCrossRef.crossRefId;//$NON-NLS-1$
			}
		}
		return crossRefProp;
	}

	/**
	 * Returns the count of all cross references of given type.
	 * 
	 * @param type type of cross reference
	 * @return int count of all cross references among all panels
	 */
	private int countCrossReferencesByType(final String type) {
		int count = 0;
		for (final ObjectData crossRef : crossReferences) {
			if (crossRef.cfg.equals(type)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Checks if object is cross referenced and returns it if it is.
	 * 
	 * @param panel the panel name
	 * @param cfg cross reference type
	 * @param instanceId instance id of the object in the given panel
	 * @return ObjectData which is cross referenced or null if it is not cross referenced
	 */
	private ObjectData isCrossReference(final String panel, final String cfg, final int instanceId) {
		for (final ObjectData cr : crossReferences) {
			if (cr.cfg.equals(cfg) && cr.crossRefIds.get(panel) != null && cr.crossRefIds.get(panel) == instanceId) {
				return cr;
			}
		}
		return null;
	}

	/**
	 * Replaces each file listed in the *.template entries of templates.ipp with a zip archive
	 * containing the file itself and its related files from the same directory.
	 */
	@SuppressWarnings("unchecked")
	private void convertTemplateFiles() {
		String path = Activator.getDefault().getStateLocation().removeLastSegments(3).toString();
		path += "/templates.ipp";
		ZipFile file = null;
		try {
			file = new ZipFile(path);
			for (Enumeration<ZipEntry> e = (Enumeration<ZipEntry>) file.entries(); e
					.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.getName().contains("template")) { // find all *.template
															// files
					InputStream is = file.getInputStream(entry);
					File outputFile = Activator.getTempFile(entry.getName());
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					FileOutputStream fos = new FileOutputStream(outputFile);
					try {
						byte[] buff = new byte[1024];
						int read = -1;
						while ((read = is.read(buff)) != -1) {
							fos.write(buff, 0, read);
							bos.write(buff, 0, read);
						}
						fos.flush();
					} finally {
						fos.close();
					}
					String template = new String(bos.toByteArray());
					// read again to get all file paths
					StringTokenizer tokenizer = new StringTokenizer(template, "\r\n"); //$NON-NLS-1$
					while (tokenizer.hasMoreTokens()) {
						String nextToken = tokenizer.nextToken();
						if (!nextToken.equals("")) { //$NON-NLS-1$
							File templFile = new File(nextToken);
							if (templFile.exists()) {
								ByteArrayOutputStream baos = new ByteArrayOutputStream();
								FileInputStream fis = new FileInputStream(templFile);
								try {
									ConverterUtil.copy(fis, baos);
									baos.flush();
								} finally {
									fis.close();
								}
								baos.close();
								// A file that an earlier conversion already packed starts with the zip
								// signature and is left as it is.
								byte[] content = baos.toByteArray();
								if (content.length >= 4 && content[0] == 'P' && content[1] == 'K' && content[2] == 3 && content[3] == 4) {
									continue;
								}
								final String templPath = ConverterUtil.convertToUnixPath(templFile.getPath());
								File templDir = new File(templPath.substring(0, templPath.lastIndexOf("/") + 1));
								templFile.delete();
								templFile.createNewFile();
								ZipOutputStream zip =  new ZipOutputStream(new FileOutputStream(templFile));
								try {
									ZipEntry zipEntry = new ZipEntry(templFile.getName());
									zip.putNextEntry(zipEntry);
									ConverterUtil.copy(new ByteArrayInputStream(baos.toByteArray()), zip);
									zip.closeEntry();
									zip.flush();
									for (File dirFile : templDir.listFiles()) {
										if (!dirFile.getName()
										.equals(templFile.getName()) && dirFile.getName().indexOf(templFile.getName()) != -1) {
											ZipEntry relatedEntry = new ZipEntry(dirFile.getName());
											zip.putNextEntry(relatedEntry);
											FileInputStream tmpStream = new FileInputStream(dirFile);
											try {
												ConverterUtil.copy(tmpStream, zip);
											} finally {
												tmpStream.close();
											}
											dirFile.delete();
											zip.closeEntry();
											zip.flush();
										}
									}
								} finally {
									zip.close();
								}
							}
						}
					}
				}
			}
		} catch (final IOException ioe) {
			Activator.log(IStatus.ERROR, getClass().getName() + " error converting templates: " + path, ioe);//$NON-NLS-1$
		} finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException ioex) {
					// ignore
				}
			}
		}
	}

	/**
	 * Processes the feed reader config.
	 * 
	 * @param panel name of panel
	 * @throws IOException 
	 */
	private void processFeedReader(String panel) throws IOException {
		final File feedReader = new File(panel + ".zip." + UNCMP_EXT + "/configuration/singletons/CP-FEED/" + "config.xml");
		if (feedReader.exists()) {
			final ConfigNode readerNode = ConverterUtil.loadConfigNode(feedReader);
			if (readerNode.getChildrenCount() == 0) {
				final ConfigNode channel1 = new ConfigNode();
				channel1.setName("CHANNEL1");
				readerNode.addChild(channel1);
				ConverterUtil.storeConfigNode(readerNode, feedReader);
			}
		}
	}
}
