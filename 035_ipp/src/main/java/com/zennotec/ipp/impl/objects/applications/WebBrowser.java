/*
 * Defines the web browser as an application that is always present and hidden in the library. Its
 * metadata is registered once from a bundled XML file and a language-specific properties file when
 * the class is initialized. Most members return fixed settings such as the save path,
 * configuration name, group, enabler property id and additional configuration names. isValid
 * checks the two HTTP proxy properties, and resetConfiguration clears the configuration through
 * the undo manager.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.core.util.ConsistencyChecker;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.util.Arrays;
import java.util.List;
import org.eclipse.core.runtime.IStatus;

public class WebBrowser extends AlwaysPresentApplication {
  
  private static final String GENERIC_ID = "WebBrowser";
  private static final String ENABLER_PD_ID = "CP-ADDAPPS.BROWSER_ACTIVE";
  
  /**
   * Returned by getAdditionalConfigurations through Arrays.asList, which gives a fixed-size list
   * backed by this shared array.
   */
  private static final String [] ADD_CFGS = { "browser" };
  
  static {
    // Runs once when the class is initialized, so the metadata for GENERIC_ID exists before any
    // instance is built. The properties file name depends on the language, e.g. language "de"
    // selects WebBrowser_de.properties.
    MetaDataManager.load(GENERIC_ID, WebBrowser.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/WebBrowser_properties.xml"),
                            WebBrowser.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/WebBrowser_" + MetaDataManager.getLocalizationLanguage() + ".properties"));
  }

  public WebBrowser() throws IPPObjectOperationException {
    // Builds an instance with no parent container that is not a library template.
    this(null, false);
  }
  
  public WebBrowser(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException {
    super(parent, libraryTemplate);
    
    // Set after the superclass constructor, so every instance carries the flag whichever
    // constructor is used.
    setIppProperty( "IPP.HideInLibrary", Boolean.TRUE );
  }
  
  @Override
  protected String getAppSavePath() {
    return "singletons";
  }
  
  @Override
  protected String getGenericID() {
    return GENERIC_ID;
  }
  
  @Override
  protected PropertyDescriptor getNamePD() {
    // Uses the inherited cfgName field rather than getCfgName(), looking up the key cfgName +
    // ".TITLE".
    return (PropertyDescriptor)MetaDataManager.get(cfgName + "." + "TITLE");
  }
  
  protected String getCfgName() {
    return "CP-INTERNET";
  }
  
  public String getGroup() {
    return "app.group.messages";
  }
  
  public boolean isCompact() {
    return false;
  }
  
  public Status isValid() {
    Object mandatoryProperty = getProperty( "CP-INTERNET.PROXY_HTTP" );
    String errorMessage = "";
    // A property that is absent counts as an error only while it is visible.
    boolean vis = ConsistencyChecker.checkAppPropVisibility("CP-INTERNET.PROXY_HTTP", this);

    // A property that is set but blank is an error whether visible or not. For example, a value of
    // "  " trims to "" and adds the invalid proxy message.
    if((mandatoryProperty == null && vis) || 
      (mandatoryProperty != null && "".equals(mandatoryProperty.toString().trim()))){
      errorMessage += Messages.getString("consistency.check.error.invalid.http.proxy") + //$NON-NLS-1$
                                 System.getProperty("line.separator");         //$NON-NLS-1$
    }
    // The URL gets the same check, and its message is appended after any proxy message.
    mandatoryProperty = getProperty( "CP-INTERNET.PROXY_HTTP_URL" );
    vis = ConsistencyChecker.checkAppPropVisibility("CP-INTERNET.PROXY_HTTP_URL", this);

    if((mandatoryProperty == null && vis) || 
      (mandatoryProperty != null && "".equals(mandatoryProperty.toString().trim()))){
      errorMessage += Messages.getString("consistency.check.error.invalid.http.url") + //$NON-NLS-1$
                                 System.getProperty("line.separator");         //$NON-NLS-1$
    }
    
    // Each failed check adds its own message and line separator, so an error is returned only
    // when at least one check failed.
    if (!"".equals(errorMessage))  //$NON-NLS-1$
      return new Status(IStatus.ERROR, "dummy", errorMessage, this);     //$NON-NLS-1$
    else 
      return Status.OK_STATUS;
  }
  
  public boolean hasCustomEditor() {
    return false;
  }

  public void resetConfiguration() {
    // Resources are deleted first, outside the undoable operation, and then the configuration is
    // cleared.
    CPResourceManager.delete(this);
    Runnable op = new Runnable() {
      public void run() {
        configuration.clearAll();
      }
    };
    // The start and stop calls wrap the single update, so the clear is recorded as one backward
    // batch in the undo manager.
    DoManager.getInstance().startBackwardBatch();
    DoManager.getInstance().execute( new ConfigurationUpdateOperation(this, op, true ) );
    DoManager.getInstance().stopBackwardBatch();
  }
  
  @Override
  public String getPDName() {
    return ENABLER_PD_ID;
  }

  @Override
  public List<String> getAdditionalConfigurations() {
    return Arrays.asList(ADD_CFGS);
  }

}
