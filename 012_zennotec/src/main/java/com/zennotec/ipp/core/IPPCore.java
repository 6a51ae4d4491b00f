package com.zennotec.ipp.core;

import com.zennotec.ipp.core.listeners.IProjectListener;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.ProjectManager;
import com.zennotec.ipp.impl.core.actions.ApplicationActionBarAdvisor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Bundle;

/**
 * BJE IPP main core entry point. Allows to interact with backend of ipp.
 *
 */
public class IPPCore {
	
	/** Release set name "BJE". */
	public static final String BJE = "BJE";
	
	/** Release set name "ABB". */
	public static final String ABB = "ABB";
	
	/**
	 * Shared instance, assigned by the constructor. It stays null until the first IPPCore is
	 * built, and each later construction replaces it.
	 */
	private static IPPCore ipp;
	
	/** Flag used to define whether to use configured properties or built in defaults */
	public static boolean BJE_PROPS = false;

	/** Flag used to define what specific release set should be used */
	public static String BJE_RELEASE = "R3";
	
	private ApplicationActionBarAdvisor adv;
	
	/** Holds external actions for this application. */
	public Hashtable<String, Runnable> externalActionsHash = new Hashtable<String, Runnable>();
	
	/** Last used file path */
	public static String LAST_FILE_PATH = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();
	
	/** Save path of the Open Project Dialog */
	public static String LAST_PROJECT_FILE_PATH = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();
	
	/** Save path of the Open Run Time Module Dialog */
	public static String LAST_TRANSLATION_FILE_PATH = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();
	
	/** Save path of the Open PlugIn Dialog */
	public static String LAST_PLUGINS_FILE_PATH = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();
	
	/** Save path of the Add Template Dialog */
	public static String LAST_TEMPLATES_PATH = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();

	/** Save path of the Custom File Dialog */
	public static String CUSTOM_FILE_PATH = ResourcesPlugin.getWorkspace().getRoot().getRawLocation().toOSString();

	/**
	 * Instantiates a new iPP core.
	 */
	public IPPCore(ApplicationActionBarAdvisor adv) {
		// The newest instance becomes the one that getInstance returns.
		ipp  = this;
		this.adv = adv;
	}
	
	/**
	 * Return core instance.
	 * @return core instance
	 */
	public static IPPCore getInstance() {
		return ipp;
	}
	
	/**
	 * Enables or disables action in action manager.
	 *
	 * @param id : action id
	 * @param enabled : whether the action is enabled
	 */
	public void setActionEnabled(String id, boolean enabled) {
		// Needs the advisor that was passed to the constructor to be non-null.
		adv.setActionEnabled(id, enabled);
	}
	
	/**
	 * Register action.
	 *
	 * @param id : unique action id.
	 * @param runnable : the runnable to be called on menu option selection
	 */
	public void registerAction(String id, Runnable runnable) {
		// A second registration under the same id replaces the earlier runnable. Hashtable rejects
		// a null id or a null runnable with NullPointerException.
		externalActionsHash.put(id, runnable);
	}
	
	/**
	 * Unregister action.
	 *
	 * @param id : id
	 */
	public void unregisterAction(String id) {
		// Removing an id that was never registered does nothing.
		externalActionsHash.remove(id);
	}
	
	/**
	 * Return properties template.
	 *
	 * @param type : any text
	 * @return : properties template for specific type or {@code null} if not found
	 */
	public Properties getPropertiesTemplate(String type) {
		Properties result = new Properties();
		// The path is relative to the bundle root, so type "panel" resolves to
		// "/templates/panel.properties". The false flag means path variables in it are not
		// substituted.
		IPath path = new Path("/templates/" + type + ".properties");
		try (InputStream openStream = FileLocator.openStream(Activator.getDefault().getBundle(), path, false)) {
			if(openStream == null)
				return null;
			result.load(openStream);
			return result;
		} catch (IOException e) {
			// A read failure is reported the same way as a missing template: null.
			return null;
		} 
	}
	
	/**
	 * Adds listener that will react on any resource change that is
	 * a result of working inside iPP application (manual - user inputs
	 * or maybe auto changes).
	 * @param l listener to add
	 */
	public void addProjectListener(IProjectListener l) {
		ProjectManager.addProjectListener(l);
	}
	
	/**
	 * Removes project listener.
	 * @param l listener to remove.
	 */
	public void removeProjectListener(IProjectListener l) {
		ProjectManager.removeProjectListener(l);
	}
	
	/**
	 * Checks if version of current iPP is one of versions listed in IPP-Plugin-Version.
	 * @param ver : ';' separated list of versions
	 * @param ippVersion : fiveDigitsVersion of current running iPP
	 * @return true, if ippVersion is one of the listed versions
	 */
	public boolean isVersionCompatible(String ver, String ippVersion) {
		// A null list is never compatible. Entries are matched exactly with no trimming, so
		// "10203;10204" matches "10204" but "10203; 10204" does not. ippVersion must be non-null
		// when ver is non-null.
		if (ver != null) {
			String[] vers = ver.split("\\;");
			for (String nextVer : vers) {
				if (ippVersion.equals(nextVer)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Calculates which bundles are missing in order to compare to info about used bundles in designed
	 * object (IPP-Plugins-Info in manifest file).
	 *
	 * @param pluginsInfo : written plugins ids in format "id1,id2,...".
	 * @param bundles : array of all currently installed plugins
	 * @return list of missing plugins, each preceded by a line break - plugins that where
	 * declared as needed but are not currently installed.
	 */
	public String getMissingPlugins(String pluginsInfo, Bundle[] bundles){
		int foundBundles = 0;
		int bundlesToFound = 0;
		StringBuffer missing = new StringBuffer();
		boolean presentedFound = false;
		// A null or blank list means nothing is required, so the result is "".
		if(pluginsInfo == null){
			return missing.toString();
		}
		else{
			if(pluginsInfo.trim().equals("")){
				return "";
			}
			else{
				// Ids are split on ',' and compared untrimmed with each bundle's symbolic name.
				// Example: "a,b,c" with only a installed returns "\nb\nc". An empty result means
				// everything is installed.
				String[] plugins = pluginsInfo.split("\\,");
				bundlesToFound = plugins.length;
				for (String nextPlugin : plugins) {
					presentedFound = false;
					for(Bundle bundle : bundles){
						if(bundle.getSymbolicName().equals(nextPlugin)){
							foundBundles++;
							presentedFound = true;
							break;
						}
					}
					if(presentedFound == false){
						missing.append('\n');
						missing.append(nextPlugin);
					}
				}
				return missing.toString();
			}
		}
	}
	
	/**
	 * Add info about all IPP plugins.
	 *
	 * @param manifest : Manifest file of object file used to design this object.
	 * @param bundles : All bundles
	 */
	public void addPluginsInfo(Manifest manifest, Bundle[] bundles){
		// Joins the symbolic names of IPP bundles in array order, e.g. "x,y". With no IPP bundles
		// the attribute is written as an empty string.
		StringBuffer info = new StringBuffer();
		for (int i = 0; i < bundles.length; i++) {
			if(isIPPBundle(bundles[i])){
				if(info.length() > 0){
					info.append(',');
				}
				info.append(bundles[i].getSymbolicName());
			}
		}
		// putValue overwrites any IPP-Plugins-Info already in the manifest.
		manifest.getMainAttributes().putValue("IPP-Plugins-Info",info.toString());
	}
	
	/**
	 * Checks if this is IPP bundle.
	 *
	 * @param bundle : bundle to check
	 * @return true, if it is IPP bundle (with IPP plugin version set)
	 */
	public boolean isIPPBundle(Bundle bundle){
		@SuppressWarnings("rawtypes")
		Dictionary headers = bundle.getHeaders();
		// Only the presence of the header counts; its value is ignored.
		String ver = (String) headers.get("IPP-Plugin-Version");
		if(ver!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Tests if specified template file can be imported into current installation of iPP.
	 *
	 * @param tempFile : template file to test.
	 * @param ippVersion : fiveDigitsVersion from Activator requesting import
	 * @return true, if is valid ipp template
	 */
	public boolean isValidIPPTemplate(File tempFile, String ippVersion) {
		// Any failure opening the jar or reading its manifest makes the template invalid.
		JarFile file = null;
		Manifest manifest = null;
		try {
			file = new JarFile(tempFile);
			manifest = file.getManifest();
		} catch (Exception e) {
		}		
		finally {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e) {
				}
			}
		}
		if (manifest == null)
			return false;
		String pluginsInfo = manifest.getMainAttributes().getValue("IPP-Plugins-Info");
		String pluginVer = manifest.getMainAttributes().getValue("IPP-Plugin-Version");
		// If either attribute is absent, both checks are skipped and the template is accepted.
		if(pluginVer !=null && pluginsInfo != null){
			if(!isVersionCompatible(pluginVer, ippVersion)){
				return false;
			}
			// Required plugins are checked against the bundles reported by Activator.bc.
			Bundle[] bundles = Activator.bc.getBundles();
			// Goes through the shared instance rather than this one.
			String missing = getInstance().getMissingPlugins(pluginsInfo, bundles);
			// A single missing plugin rejects the template.
			if(!"".equals(missing)){
				return false;
			}
		}
		return true;
	}
}
