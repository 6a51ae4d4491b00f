/*
 * Serves localization properties for the "CP-PHILIPSH" group from files in the bundle's data area,
 * which the activator fills at start by copying out the bundle's resources. Every file lookup goes
 * through the static bundle context that the activator sets, so it must be set before any of these
 * methods runs. Locale lookup and locale listing share one directory and one naming scheme,
 * group_locale.properties. All other resource kinds return null or false.
 */
package com.zennotec.ipp.impl.philips;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.LocalizationUtil;
import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.resources.Skin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

import org.osgi.framework.BundleContext;

/**
 *  Implementation of the products resource provider.
 *
 */
public class CPPhilipsResourceProviderImpl implements CPResourceProvider {

  private static final String PROP_EXTENSION = ".properties"; //$NON-NLS-1$
  public static final String APP_GROUP = "Philips.container";
  private static final String APP_LOC_DIR = "localization/always_present/services"; //$NON-NLS-1$

  /** the bundle context of the impl plug-in, shared with other classes of this package */
  static BundleContext bc;

  @Override
public InputStream getImage(String confBundleName, String resourcePath) throws IOException {
	  return null;
  }

  @Override
public UTF8Properties getLocale(String localeCode, String groupName) {
    if (!"CP-PHILIPSH".equals(groupName)) 
    	return null;
    String dir = APP_LOC_DIR;
    // Example: locale "de" resolves to
    // localization/always_present/services/CP-PHILIPSH_de.properties under the data directory.
    File f = new File(CPPhilipsResourceProviderImpl.bc.getDataFile(null), dir + '/' + groupName + '_' + localeCode + PROP_EXTENSION);
    UTF8Properties result = null;
    if (f.isFile()) {
      result = new UTF8Properties();
      LocalizationUtil.loadProps(result, f);
    }
    if (result != null) {
      result.cfgName = groupName;
      result.locale = localeCode;
      result.dir = "singletons";
    }
    // A file that loads no entries is treated like a missing file, so callers get null rather than
    // empty properties.
    return result != null && 0 != result.size() ? result : null;
  }

  @Override
public InputStream getSkinFile(String skinName, Skin type) throws IOException {
    return null;
  }

  @Override
public InputStream getSoundFile(String soundFileIdentifier) throws IOException {
    return null;
  }

  @Override
public String[] listImages(String confAndDirName) {
    return null;
  }

  @Override
public List<String> listResources() {
	return null;
  }

  @Override
public List<Skin> listSkins() {
    return null;
  }

  @Override
public String[] listSoundFiles() {
    return null;
  }

  @Override
public String[] listSupportedLocales(String groupName) {
    if (!"CP-PHILIPSH".equals(groupName)) 
    	return null;
    String dir = APP_LOC_DIR;
    File base = new File(CPPhilipsResourceProviderImpl.bc.getDataFile(null), dir);
    String[] res = null;
    // Gives null when the directory is absent, but an empty array when it exists with no matching
    // files.
    if (base.isDirectory()) {
      String[] locales = base.list();
      List<String> list = new LinkedList<String>();
      // Example: "CP-PHILIPSH_en_US.properties" yields "en_US", while files with another prefix or
      // extension are skipped.
      for (String localeFile : locales) 
        if (localeFile.startsWith(groupName + '_') && localeFile.endsWith(PROP_EXTENSION)) 
          list.add(localeFile.substring(groupName.length() + 1, localeFile.lastIndexOf(PROP_EXTENSION)));
      res = new String[list.size()];
      list.toArray(res);
    }
    return res;
  }
  
  @Override
public InputStream openStream(String relativeName) throws IOException {
    // The name is resolved inside the data area, and a missing file makes FileInputStream throw
    // FileNotFoundException.
    File resourceFile = CPPhilipsResourceProviderImpl.bc.getDataFile(relativeName);
    return new FileInputStream(resourceFile);
  }
  
  @Override
public List<UTF8Properties> getAllProperties(String locale) {
    UTF8Properties res = getLocale(locale, "CP-PHILIPSH");
    // Gives null rather than an empty list when the locale has no properties, and otherwise a
    // one-element list.
    List<UTF8Properties> resList = (null == res) ? null : new LinkedList<UTF8Properties>();
    if (null != resList && null != res) 
        resList.add(res);
    return resList;
  }

  public boolean isAlwaysPresent(UTF8Properties props) {
    return false;
  }


  @Override
public boolean isAlwaysPresentResource(String confGroupName, String resourceName, CPResourceManager.ResourceType type) {
    return false;
  }

}
