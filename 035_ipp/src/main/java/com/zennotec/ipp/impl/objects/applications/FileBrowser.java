/*
 * Describes the system file-browser application: it extends AlwaysPresentApplication, is hidden in
 * the library through a property and is saved under always_present/applications. isValid checks
 * the network-share settings. With no shares, it looks at the panel's CP-FILE application and
 * reports an error when both USB and SD storage are enabled. Otherwise it checks each share's
 * name, user, password and UNC path. Share-name problems become warnings and the rest become
 * errors, both returned in one Status.
 */
package com.zennotec.ipp.impl.objects.applications;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPPObjectOperationException;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.impl.ConfigurationUpdateOperation;
import com.zennotec.ipp.impl.objects.Messages;
import com.zennotec.ipp.impl.objects.Util;
import com.zennotec.ipp.objects.applications.AlwaysPresentApplication;

import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

public class FileBrowser extends AlwaysPresentApplication {

   private static final String GENERIC_ID = "FileBrowser";
   private static final String[] ADD_CFGS = {"filebrowser"};

   static
   {
      MetaDataManager.load(GENERIC_ID,FileBrowser.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"+GENERIC_ID+"_properties.xml"),
                                      FileBrowser.class.getResourceAsStream("/com/zennotec/ipp/impl/objects/applications/"+GENERIC_ID+"_"+MetaDataManager.getLocalizationLanguage()+".properties") );
   }

   public FileBrowser() throws IPPObjectOperationException
   {
      this(null,false);
   }

   public FileBrowser(IGenericContainer parent, boolean libraryTemplate) throws IPPObjectOperationException
   {
      super(parent,libraryTemplate);
      this.setIppProperty("IPP.HideInLibrary", Boolean.TRUE);
   }

   @Override
   protected String getAppSavePath()
   {
      return "always_present/applications";
   }

   @Override
   protected String getGenericID() {
      return GENERIC_ID;
   }

   @Override
   protected PropertyDescriptor getNamePD() {
      return (PropertyDescriptor)MetaDataManager.get(cfgName+"."+"TITLE");
   }
   
   @Override
   protected String getCfgName() {
      return "CP-FILE";
   }
   
   @Override
   public String getGroup() {
      return "app.group.system";
   }

   @Override
   protected String getPDName() {
      return null;
   }

   @Override
   public boolean isEnabled(IPanel panel) {
      // Enabled on every panel, whatever else the panel contains.
      return true;
   }

   @Override
   public boolean isCompact() {
     return false;
  }

  /**
   * Only clears the configuration inside a DoManager batch; nothing is added back afterwards.
   */
  public void resetConfiguration() {

     CPResourceManager.delete(this);

     Runnable op = new Runnable() {
        public void run() {
           configuration.clearAll();
        };
     };

     DoManager.getInstance().startBackwardBatch();
     DoManager.getInstance().execute(new ConfigurationUpdateOperation(this,op,true));
     DoManager.getInstance().stopBackwardBatch();
  };

  public boolean hasCustomEditor() {
    return false;
  }

  @Override
  public List<String> getAdditionalConfigurations() {

     return Arrays.asList(ADD_CFGS);
  }
  
  private boolean hasWrongUserSymbols(final String sUser) {
     char    ch;

     if (sUser==null || sUser.equals("")) {
        return(false);
     }
     char    acc=sUser.charAt(sUser.length()-1);
     if (acc=='.') {
        return(true);
     }
     for (int i=0; i<sUser.length(); i++) {
        ch=sUser.charAt(i);
        if (ch=='\"' ||
            ch=='/' ||
            (ch>='[' && ch<=']') ||
            (ch>=':' && ch<='?') ||
            (ch>='*' && ch<=',') ||
            ch=='|') {
           return(true);
        }
     }
     return(false);
  }

  /**
   * Flags control characters below space and any character above 255; null passes. A user name
   * must pass both this and hasWrongUserSymbols.
   */
  private boolean hasWrongSymbols(String sUser) {

     if ( sUser == null ) {

        return ( false );
     }
     for (int i = 0; i < sUser.length(); i++) {

        if ( (sUser.charAt(i) < ' ') || (sUser.charAt(i) > 255) ) {

           return ( true );
        }
     }
     return ( false );
  }

  @Override
  public Status isValid()
  {
      Object mandatoryProperty;

      // Number of configured shares; fields are read as CP-FILE.SHARE1.* up to CP-FILE.SHAREn.*.
      int shareCount = Integer.parseInt(getProperty("CP-FILE.SHARE").toString());
      String errorMessage = "";
      String warningMessage = "";

      // checking USB and SD configuration
      if ( shareCount == 0 ) {

         String usb = null;
         String sd = null;

         // With no shares, only the first CP-FILE application found on the root panel is examined;
         // getValue falls back to defaults, and both enable flags set to 1 is an error.
         IPanel panel = Util.getRoot(this);
         List<IApplication> applications = panel.getApplications();

         if(applications != null)
         {
            for(IApplication app : applications)
            {
               ConfigNode appNode = app.getNode();

               if("CP-FILE".equals(appNode.getName()))
               {
                  usb = getValue("CP-FILE.STORAGE_USB_ENABLE", app).toString();
                  sd = getValue("CP-FILE.STORAGE_SD_ENABLE", app).toString();

                  if (usb.equals("1") && sd.equals("1")) {
                     errorMessage += Messages.getString("consistency.check.error.no.share.usb.sd") +
                                    System.getProperty("line.separator");
                  }
                  break;

               }
            }
         }
      }


      for (int i = 0; i < shareCount; i++) {

         mandatoryProperty = getProperty("CP-FILE.SHARE"+
                                         (i+1)+
                                         ".NET_SHARE_NAME");

         if (mandatoryProperty == null || "".equals(mandatoryProperty.toString().trim())) {
            // A missing or blank share name is only a warning, unlike the other share checks.
            warningMessage +=
               Messages.getString("consistency.check.error.invalid.input.network.share.name")+" "+(i+1)+
               System.getProperty("line.separator");
         }

         //validate user
         mandatoryProperty = getProperty("CP-FILE.SHARE"+
                                         (i+1)+
                                         ".NET_SHARE_USER");

         // A null user is allowed, but a user that is present must pass both character checks.
         if (mandatoryProperty != null &&
             (hasWrongUserSymbols(mandatoryProperty.toString())  ||
              hasWrongSymbols(mandatoryProperty.toString()))) {

            errorMessage +=
               Messages.getString("consistency.check.error.incorrect.user.id")+" "+(i+1)+
               System.getProperty("line.separator");
         }

         //validate password
         mandatoryProperty = getProperty("CP-FILE.SHARE"+
                                         (i+1)+
                                         ".NET_SHARE_PWD");
         // A password may not contain a comma or any character rejected by hasWrongSymbols.
         if (mandatoryProperty != null &&
             (mandatoryProperty.toString().indexOf(',') != -1 || hasWrongSymbols(mandatoryProperty.toString()))) {

            errorMessage +=
               Messages.getString("consistency.check.error.mail.pass.special.chars")+" "+(i+1)+
               System.getProperty("line.separator");
         }
         
         //validate path
         mandatoryProperty = getProperty("CP-FILE.SHARE"+
                                         (i+1)+
                                         ".NET_SHARE_PATH");
         // The path must be a UNC path. After trimming, forward slashes become backslashes, so
         // //srv/share/docs becomes \\srv\share\docs. After the leading two backslashes are
         // dropped, srv\share\docs has a non-blank server before the first backslash and non-blank
         // text after it, so it passes. \\srv alone or \\\share fails.
         if (mandatoryProperty != null) {
           
            boolean isInvalid = false;
            String value = mandatoryProperty.toString().trim();
            value = value.replace('/','\\');
            if (value.equals("") || ! value.startsWith("\\\\")) {
            
               isInvalid  = true;
            } else {
               value = value.substring(2);
               int index = value.indexOf('\\');
               if (value.indexOf('\\') == -1) {
               
                  isInvalid  = true;
               } else {
                  if (value.substring(0,index).trim().equals("") ||
                      value.substring(index+1).trim().equals("")) {
                  
                     isInvalid  = true;
                  }
               }
               
               //validate individual directories in the path
               StringTokenizer st = new StringTokenizer(value,"\\");
               while (st.hasMoreTokens()) {
                  String nextToken = st.nextToken();
                  int l = nextToken.length();
                  for (int j = 0; j < l; j++) {
                     if (nextToken.charAt(j) == ':' ||
                         nextToken.charAt(j) == '*' ||
                         nextToken.charAt(j) == '?' ||
                         nextToken.charAt(j) == '<' ||
                         nextToken.charAt(j) == '>' ||
                         nextToken.charAt(j) == '\"' ||
                         nextToken.charAt(j) == '|') {
                     
                        isInvalid = true;
                        break;
                     }
                  }
                  
                  if (isInvalid) {
                     break;
                  }
               }
            }
               
            if (isInvalid) {

               errorMessage +=
                  Messages.getString("consistency.check.error.invalid.input.network.share.path")+" "+(i+1)+
                  System.getProperty("line.separator");
            }
         } else {

            errorMessage +=
               Messages.getString("consistency.check.error.invalid.input.network.share.path")+" "+(i+1)+
               System.getProperty("line.separator");
         }
      }
      
     if (!errorMessage.equals("") || !warningMessage.equals("")) {

        // The Status carries errors and warnings separately; when only warnings exist, the error
        // text is empty.
        return new Status("dummy", errorMessage, warningMessage, this);
     }
     else {

        return Status.OK_STATUS;
     }
  }
  
  /**
   * Returns the current value of key's descriptor on resource, or the descriptor's default when
   * the current value is null; an unknown key gives null.
   */
  public Object getValue(String key, IObject resource) {

     PropertyDescriptor pd = (PropertyDescriptor)MetaDataManager.get(key);
     if (pd != null) {

        Object value = pd.getCurrentValue(resource);
        if (value == null) {

           return pd.getDefaultValue(resource);
        }

        return value;
     }

     return null;
  }


}
