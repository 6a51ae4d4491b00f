package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.gui.HelpDialog;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.impl.core.Activator;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * This class is responsible for launching context-sensitive help.
 * The help pages are taken from the documentation bundle and shown
 * in the help dialog.
 */
public class HelpUtil {

  /** Id of windows platform. */
  private static final String WIN_ID = "Windows"; //$NON-NLS-1$
  /** Name of windows program utility, that can be used to load
   * the browser. */
  private static final String WIN_PATH = "rundll32";
  /** Flag to instruct "rundll32" to load the browser. */
  private static final String WIN_FLAG = "url.dll,FileProtocolHandler";

  /**
   * Filled once by the static block. If loading fails it stays empty, and every help key then
   * falls back to the index page.
   */
  private static UTF8Properties ohmap = new UTF8Properties();

  /**
   * Loads the online help mapping properties object.
   * 
   */
  static {
    loadMap(ohmap, "onlinehelpids");
  }

  /**
   * Loads the internationalized property file into the
   * specified properties table.
   */
  private static void loadMap(UTF8Properties loadinto, String filename) {
    // The language comes from the IPP.language system property and defaults to en.
    String lang = System.getProperty("IPP.language", "en"); //$NON-NLS-1$  //$NON-NLS-2$
    try {
      boolean loaded = false;
      if (lang != null) {
        try {
          InputStream in = HelpUtil.class.getResourceAsStream("/" + filename + "_" + lang + ".properties"); //$NON-NLS-1$  //$NON-NLS-2$
          try {
            loadinto.load(in);
            loaded = true;
          }
          finally {
            if (in != null) {
              in.close();
            }
          }
        }
        catch (FileNotFoundException e) {
          Activator.getDefault().getLog().log(
              new Status(IStatus.ERROR, "com.zennotec.ipp.core", "No file for context help (" + filename + "_" + lang + ".properties) found for the language " + lang, null, e));
        }
        catch (Exception e) {
          Activator.getDefault().getLog().log(
              new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Error loading " + filename + "_" + lang + ".properties", null, e));
        }
      } 
      // Any failure for the chosen language falls back to the English file. With language en, that
      // file is simply tried a second time.
      if (!loaded) {
        InputStream in = HelpUtil.class.getResourceAsStream("/" + filename + "_en.properties"); //$NON-NLS-1$  //$NON-NLS-2$
        try {
          loadinto.load(in);
        }
        finally {
          if (in != null) {
            in.close();
          }
        }
      }
    }
    catch (FileNotFoundException e) {
      Activator.getDefault().getLog().log(
          new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Cannot load /" + filename + "_en.properties", null, e));
    }
    catch (IOException e) {
      Activator.getDefault().getLog().log(
          new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Cannot load /" + filename + "_en.properties", null, e));
    }
  }

  /**
   * Opens the online help context-sensitive with a given identifier.
   *
   * @param key help id
   */
  public static void openHelp(String key) {
	// Read on every call, so the index fallback follows the current language setting.
	String lang = System.getProperty("IPP.language", "en"); //$NON-NLS-1$  //$NON-NLS-2$
	String location = null; 

    boolean defaultLocationUsed = false;
    if (key != null) {
    	location = ohmap.getProperty(key);
    }
    if (location == null) {
      location = "/"+lang+"/index.html"; //$NON-NLS-1$  //$NON-NLS-2$
      defaultLocationUsed = true;
    }
	// Mapped locations may carry the docs plugin prefix. Stripping it makes them bundle-relative,
	// e.g. /com.zennotec.ipp.docs/html/en/a.html becomes /en/a.html.
	location = location.replaceFirst("/com.zennotec.ipp.docs/html", ""); //$NON-NLS-1$ //$NON-NLS-2$
	
    // Platform.getBundle returns null when the documentation bundle is not installed.
    Bundle bundle = Platform.getBundle("com.zennotec.ipp.docs");
    if ( bundle == null ) {
      Activator.getDefault().getLog().log(
        new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Documentation bundle not found: com.zennotec.ipp.docs", null) ); //$NON-NLS-1$
      return;
    }
    URL url = bundle.getEntry(location);

    // If the context-sensitive entry didn't resolve, fall back to the index page
    if ( url == null && !defaultLocationUsed ) {
      location = "/"+lang+"/index.html"; //$NON-NLS-1$  //$NON-NLS-2$
	  url = bundle.getEntry(location);
    }
    if ( url == null ) {
      // Logs and returns without opening the dialog when even the index page is missing.
      Activator.getDefault().getLog().log(
        new Status(IStatus.ERROR, "com.zennotec.ipp.core", "Cannot open: " + location, null) ); //$NON-NLS-1$
      return;
    }
    
    // The same dialog instance is reused, and each call replaces its URL.
    HelpDialog helpDialog = HelpDialog.getInstance();
    helpDialog.setURL( url );
	helpDialog.open();

  }

  /**
   * Determines if the name of the current platform contains the word
   * "Windows".
   * If a string with the content "Windows" is found then the current
   * platform is considered to be Windows from Microsoft.
   *
   * @return  true if the current platform is determined to be Windows
   */
  public static boolean isWindowsPlatform() {
    /*
     * all the windows versions (95, 98, etc...) begins with "Windows" string,
     * so just check if our OS has "Windows" in its name
     */
    String os = System.getProperty("os.name"); //$NON-NLS-1$
    // The match is case-sensitive and only at the start of os.name. A missing property gives
    // false.
    if (os != null && os.startsWith(WIN_ID)) {
      return true;
    }
    return false;
  }

  public static String getWinPath() {
	  // Returns the program and flag joined by one space: "rundll32 url.dll,FileProtocolHandler".
	  return (WIN_PATH + " " + WIN_FLAG); //$NON-NLS-1$
  }
}
