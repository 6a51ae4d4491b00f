package com.zennotec.ipp.core.resources;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The CP resource provider is responsible for retrieving the properties and internal resources of the control panel.
 * <br>
 * The CP resource provider will determine, based on the resource name whether the resource should always be present or
 * can be skipped e.g. in case it is not present in the resources-bundle.
 */
public interface CPResourceProvider {
	/**
	 * @return Returns the names and folders of the properties, images and locales offered by this resource
	 * provider implementation.
	 */	
	public List<String> listResources();

	/**
	 * Returns an input stream to a control-panel-specific resource at the given path.
	 */
	public InputStream openStream(String filepath) throws IOException;

	/**
	 * Returns a list of all image files contained within a specific folder of the control panel.
	 */
	public String[] listImages(String folder);

	/**
	 * Returns an input stream to a control-panel-specific image.
	 */
	public InputStream getImage(String folder, String name) throws IOException;
	
	/**
	 * Returns a list of the available sound files, excluding files in locale folders.
	 */
	public String[] listSoundFiles();

	/**
	 * Returns an input stream for the specified sound file.
	 */
	public InputStream getSoundFile(String name) throws IOException;
	
	
	/**
	 * Returns a list containing skin-folders for this control panel bundle. Each skin-object contains the resources
	 * of each skin-folder.
	 * <br><br>
	 * The list of files also contains the default files that are contained in the control panel. The latter thus act
	 * as a fallback if a skin folder does not contain the required resource.
	 */
	public List<Skin> listSkins();
	
	/**
	 * Returns the stream for a skin file, based on its relative path and the skin
	 */
	public InputStream getSkinFile(String filepath, Skin skin) throws IOException;
	
	/**
	 * Return the supported locales.
	 */
	public String[] listSupportedLocales(String propsFileName);	
	
	/**
	 * Returns as many property files as defined for the specified property file name. This means that if a corresponding standard 
	 * and optional file have been defined, they will both be returned.
	 * <br> Example: for Import.properties where Import.properties and Import_Network.properties have been defined, <br>
	 * this method here will return a list containing 2 UTF8Properties objects: one linked to Import.properties and the other linked to Import_Network.properties.
	 * @param propertyFile filename with extension
	 * @return List of properties for the specified propertyFile. Every locale is represented. The list is ordered differently depending on if a default resource exists:
     * <br> - if a default locale exists, that property-file is always element number 0 in the list. If the optional file has been found, it will be element nb. 1
     * <br> - if no default locale exists, the first language-property-file will be the first element. Again if the backup from Import_Network.properties is found, it will be element nb. 1
	 */
	public List<UTF8Properties> getAllProperties(String propertyFile);
	
	
	/**
	 * Returns the properties for a specific language file. It will look for the default language if the 
	 * specified language cannot be found.
	 */
	public UTF8Properties getLocale(String propertyFile, String defaultLanguage);
	
	/**
	 * Check whether a specific resource is always present in a control panel, or whether it is possible that the resource
	 * is not available. If this is the case, the control panel will skip the resource if it isn't present, instead of throwing
	 * exceptions.
	 */
	public boolean isAlwaysPresentResource(String composedActionID, String resourceName, CPResourceManager.ResourceType type);
	
	/**
	 * Checks whether the properties of a specific resource file are always present in a control panel, or whether it is possible
	 * that the file is not available. If this is the case, the control panel will skip the resource if it isn't present, instead of
	 * throwing exceptions.	
	 */
	public boolean isAlwaysPresent(UTF8Properties properties);
}
