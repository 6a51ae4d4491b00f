package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.browser.SettingsHTML;
import com.zalnoren.mbs.browser.SettingsProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *Provides a way to load objects of type {@link com.zalnoren.mbs.browser.PluginFactory}, 
 * {@link com.zalnoren.mbs.browser.SettingsProvider} or {@link com.zalnoren.mbs.browser.SettingsHTML} from 
 * class name in ini file. 
 *<br><br>
 * The ini files are described below.
 * <ul>
 * <li>plugins.ini - for {@link com.zalnoren.mbs.browser.PluginFactory} objects.</li>
 * <li>settings.ini - for {@link com.zalnoren.mbs.browser.SettingsProvider} objects.</li>
 * <li>settingshtml.ini - for {@link com.zalnoren.mbs.browser.SettingsHTML} objects.</li>
 * </ul>
 * Lines starting with '#' are comment lines. Leading and trailing spaces around class names
 * are ignored. Several classes can be put on the same line separated with ';'.
 * <br><br>
 * Paths for the ini files can be set with the system properties <code>pluginFile</code>,
 * <code>settingsFile</code> and <code>settingsHtml</code>. If the file does not exist,
 * it is looked up as a class resource. The created instances are registered in the browser.
 */
public class PluginFactoryLoader {

  private static final int SETTING_PROVIDER = 0;
  private static final int SETTING_HTML = 1;
  private static final int PLUGIN = 2;

  
  private String pluginName;
  private int loaderType = PLUGIN;

  public PluginFactoryLoader() throws SecurityException {
    this("pluginFile");
  }
  

  /**
   * Reads the ini file chosen by type and registers each listed class, all during construction.
   * "settingsFile" and "settingsHtmlFile" pick the settings loaders, and any other value loads
   * plugins. The HTML file's property is "settingsHtml", not the type string.
   */
  public PluginFactoryLoader(String type) throws SecurityException {
    String fileName = null;
    if (type.equals("settingsFile")) {
      loaderType = SETTING_PROVIDER;
      fileName = System.getProperty("settingsFile", "settings.ini");
    } else {
      if (type.equals("settingsHtmlFile")) {
        loaderType = SETTING_HTML;
        fileName = System.getProperty("settingsHtml", "settingshtml.ini");
      } else {
//       pluginFile
        loaderType = PLUGIN;
        fileName = System.getProperty("pluginFile", "plugins.ini");
      }
    }
    File f = new File(fileName);
    BufferedReader reader = null;
    try {
      InputStream is = null;
      // A missing file is looked up as a class resource, and a relative name resolves against this
      // class's package.
      if (!f.exists()) {
        is = getClass().getResourceAsStream(fileName);
        if (is == null) {
          switch (loaderType) {
          case SETTING_PROVIDER :
            System.out.println("No settings.ini file in starting folder " + f.getAbsolutePath());
            break;
          case SETTING_HTML :
            System.out.println("No settingshtml.ini file in starting folder " + f.getAbsolutePath());
            break;
          case PLUGIN :
            System.out.println("No plugins.ini file in starting folder " + f.getAbsolutePath());
          }
          // When neither the file nor the resource exists, nothing is registered and no exception
          // is thrown.
          return;
        }
      } else {
        is = new FileInputStream(f);
      }
      InputStreamReader r = new InputStreamReader(is);
      reader = new BufferedReader(r);
      String s;
      while ((s = reader.readLine()) != null) {
        // Only a '#' in the first column marks a comment. Empty lines are skipped, but a line of
        // spaces is not and yields an empty class name.
        if (s.length() == 0 || s.charAt(0) == '#') {
          continue;
        }
        int startIdx = 0;
        // The search for ';' starts at index 1, so a ';' in the first column is not a separator.
        int i = s.indexOf(';', 1);
        while (i != -1) {
          createObjectFromClassName(s.substring(startIdx, i).trim());
          startIdx = i + 1;
          i = s.indexOf(';', i + 1);
        }
        // This skips the empty piece after a trailing ';', so "A;B;" loads A and B only.
        if (startIdx != s.length()) {
          createObjectFromClassName(s.substring(startIdx, s.length()).trim());
        }
      }
      reader.close();
    } catch (IOException e) {
      // A read error ends the file, and classes registered before it stay registered.
      e.printStackTrace();
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    } catch (SecurityException e) {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e1) {
          e1.printStackTrace();
        }
      }
      throw e;
    }
  }

  /**
   * Creates a new object instance of className and checks its type. A valid object is registered
   * in the browser, e.g. a plugin with {@link Browser#registerPluginFactory(PluginFactory)}.
   * 
   * @param className the name of the class for the created object.
   *                  
   * @throws SecurityException if a security violation is detected while loading the class.
   */
  private void createObjectFromClassName(String className) throws SecurityException {
    // Any failure for one name, Errors included, is logged, and loading goes on with the next
    // name.
    try {
      // The class needs a public no-argument constructor. An instance of the wrong type is created
      // and then dropped without a message.
      Class c = Class.forName(className);
      Object o = c.newInstance();
      switch (loaderType) {
      case SETTING_PROVIDER :
        if (o instanceof SettingsProvider) {
          Browser.getInstance().registerSettingsProvider((SettingsProvider) o);
        }
        break;
      case SETTING_HTML :
        if (o instanceof SettingsHTML) {
          Browser.getInstance().registerSettingsHTML((SettingsHTML) o);
        }
        break;
      case PLUGIN :
        if (o instanceof PluginFactory) {
          Browser.getInstance().registerPluginFactory((PluginFactory) o);
        }
      }
    } catch (Throwable t) {
      if (t instanceof SecurityException) {
        // security exceptions are always passed on to the caller
        throw (SecurityException) t;
      }
      switch (loaderType) {
      case SETTING_PROVIDER :
        System.out.println("SettingsProvider " + className + " cannot be loaded " + t.toString());
        break;
      case SETTING_HTML :
        System.out.println("SettingsHTML " + className + " cannot be loaded " + t.toString());
        break;
      case PLUGIN :
        System.out.println("Plugin " + className + " cannot be loaded " + t.toString());
        break;      
      }
      // Stack traces appear only when the system property browser.general.plugin.debug is "true".
      if (Boolean.getBoolean("browser.general.plugin.debug")) {
        t.printStackTrace();
      }
    }
  }
}
