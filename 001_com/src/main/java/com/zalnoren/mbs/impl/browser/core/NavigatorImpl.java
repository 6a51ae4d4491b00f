package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.render.HTMLCollectionImpl;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;

import org.mozilla.javascript.Scriptable;

/**
 * Implementation of the JavaScript navigator object
 */
public class NavigatorImpl extends JSGenericObject {
  static{
    // Runs once, when the class is loaded. A failure here, such as a SecurityException on property
    // access, is printed instead of failing class initialization.
    try {
      // An existing browser.app.name is kept; only a missing one gets the default.
      if( System.getProperties().get("browser.app.name") == null){
        System.getProperties().put("browser.app.name", "Vendorco mBrowser");
      }

      // Unlike the name, browser.app.ver is always rewritten with the OS suffix. With no value
      // set, os.name "Linux" and os.version "2.6" give "5.0  (Linux 2.6)", with two spaces because
      // the default already ends in a space.
      Object appVer = System.getProperties().get("browser.app.ver");       
      String ver = appVer == null ? "5.0 " : appVer.toString();
      String systemName = System.getProperty("os.name", "");
      String systemVer = System.getProperty("os.version", "");
      ver = ver.concat(" (").concat(systemName).concat(" ").concat(systemVer).concat(")");
      System.getProperties().put("browser.app.ver", ver);
      
      // The user agent is built from the suffixed version, so it must come after the version is
      // rewritten, e.g. "Mozilla/5.0  (Linux 2.6)". An existing value is left as it is.
      if( System.getProperties().get("browser.useragent") == null){
        System.getProperties().put("browser.useragent", "Mozilla/".concat(ver));
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Code name of the application - always "Mozilla"
   */
  public String getAppCodeName(){
    return "Mozilla";
  }
  
  /**
   * Human readable name of the application
   */
  public String getAppName(){
    // Returns the value the static initializer set, unless something else set it first.
    return System.getProperty("browser.app.name");
  }
  
  /** Human readable version of the application
   */
  public String getAppVersion(){
    return System.getProperty("browser.app.ver");
  }
  
/** Readonly boolean 
      * true if cookies are enabled in the browser settings
      */
   public boolean getCookieEnabled(){
     return AdvancedPanel.isCookiesEnable();
   }
  
  /** Returns readonly array of MimeType objects the browser supports
       */
  public MimeTypeArrayImpl getMimeTypes(){
    // Requires Browser.getInstance() to be a BrowserImpl, otherwise a ClassCastException is
    // thrown.
    return ((BrowserImpl)Browser.getInstance()).mimeTypes;
  }

  /** Reports the name and version of the operating
     *  environment in which the browser is running,
     *  followed by the supported CPU instruction sets.
     */
  public String getOscpu(){
    // Missing properties become "", so with no sun.cpu.isalist the result ends in " / ", e.g.
    // "Linux 2.6 / ".
    String systemName = System.getProperty("os.name", "");
    String systemVer = System.getProperty("os.version", "");
    String archName = System.getProperty("sun.cpu.isalist", "");
    return systemName.concat(" ").concat(systemVer).concat(" / ").concat(archName);
  }
  

  /** CPU class name 
     * eg. arm
     */
  public String getCPUClass(){
    return System.getProperty("os.arch", "");
  }
  
  /**
     * operating system name
     */
  public String getPlatform(){
    return System.getProperty("os.name", "");
  }
  
  /**
   * list of plugin names 
   */
  public Object getPlugins(){
    // Requires Browser.getInstance() to be a BrowserImpl.
    return ((BrowserImpl)Browser.getInstance()).getPlugins();
  }
 
  /** Returns the name of the browser
  */
  public String getProduct(){
    return "VendorCo mBrowser";
  }
  
  public String getProductSub(){
    return "";
  }
  
  /**
   *
   * Returns the "Security Policy" of this platform object. This 
   * value is the empty string since the browser does 
   * not support a "Security Policy" 
   */
  public String getSecurityPolicy(){
    return "";
  }
  
  /**
         *  returns the useragent string of the browser
   */
  public String getUserAgent(){
    return System.getProperty("browser.useragent");
  }
  
  /**
  * Returns the name of the vendor of the browser product
  */
  public String getVendor(){
    return "Vendorco";
  }
  
  /**
   * 
   * Returns a (product-)vendor-specific product sub-version.
   */
  public String getVendorSub(){
    return "www.vendorco.example";
  }

  /**
        * Returns a boolean value indicating whether the current browser
        * is configured to run Java applets.
       */
  public boolean javaEnabled(){
    return AdvancedPanel.isAppletEnable();
  }
  
  public boolean taintEnabled(){
    return false;
  }

  
  public java.lang.String getClassName(){
    return className;
  }

  public static int[] jsaMethods = {
	    -307548481,
	    -469878145,
  }; 
  
  public static String className = "Navigator";
  /**
   * Property names are matched by their JSConstants.jsHash value. Any name not listed falls
   * through to the generic object.
   */
  public java.lang.Object get(java.lang.String s, Scriptable scriptable){
    Object rez = null;
    switch(JSConstants.jsHash(s)){
    // Every name accepted here must also be listed in has(), or scripts will see the property as
    // absent.
    case -1013175693:               rez = Boolean.TRUE; break;
                case -120255655:
            rez = getAppCodeName(); break;

        case -794136500:
            rez = getAppName(); break;

        case 1484112759:
            rez = getAppVersion(); break;

        case 1668923655:
            // The boolean is wrapped by BrowserUtils rather than returned as a primitive.
            rez = BrowserUtils.getBooleanValueOf(getCookieEnabled()); break;

        case 475529392:
            rez = getCPUClass(); break;

        case 1874684019:
            rez = getPlatform(); break;

        case 311430650:
            rez = getUserAgent(); break;

    case -419267936:
            // Each language property falls back to "en" when its system property is unset.
            rez = System.getProperty("browser.language", "en");
            break;
    case 1153944231:
            rez = System.getProperty("user.language", "en");
            break;
    case 1913448515:
            rez = System.getProperty("browser.language.pages", "en");
            break;
          case -475629664:
            rez = getPlugins(); break;
    // A new collection is created on every read, so two reads never return the same object.
    case -206060379:     rez = new HTMLCollectionImpl(); break;
    default: rez = super.get(s, scriptable);
    }
    return rez;
  }


  /**
   * Must accept the same hashes as get(); adding a property to only one of the two makes it either
   * hidden or unreadable.
   */
  public boolean has(String s, Scriptable scriptable) {
      boolean rez;
      switch(JSConstants.jsHash(s)){
      case -1013175693:
                    case -120255655:
      case -794136500:
                case 1484112759:
                case 1668923655:
      case 475529392:
      case 1874684019:
      case 311430650:
      case -419267936:
                case 1153944231:
      case 1913448515:
                case -475629664:
                case -206060379:
        rez = true; break;
      default: rez = super.has(s, scriptable);
      }
      return rez;  
    }
}
