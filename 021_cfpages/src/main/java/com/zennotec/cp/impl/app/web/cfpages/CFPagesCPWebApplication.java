/*
 * Describes one cf pages web application instance: it keeps the app type, the instance id and the
 * web instance id. Its alias is the servlet alias plus a query parameter that selects the web
 * instance. Group and preferred position are fixed.
 */
package com.zennotec.cp.impl.app.web.cfpages;

import com.zennotec.cp.app.web.CPWebApplication;

/**
 * The cf pages web applications' class model.
 * 
 */
public class CFPagesCPWebApplication implements CPWebApplication {
  private String appType;
  private int instanceId;
  private int webInstanceId;
  
  private String fullAlias; // full alias is Alias of the Servlet + "?iId=" instance ID
     
  public CFPagesCPWebApplication(String appType, int instanceId, int webInstanceId){
    this.appType = appType;
    this.instanceId = instanceId;
    this.webInstanceId = webInstanceId;
    
    // For web instance 3 this gives /web/pages/screen?iId=3, so each instance reaches the same
    // servlet with its own query.
    fullAlias = new StringBuffer()
      .append(Activator.JSP_ALIAS)
      .append("?")
      .append("iId")
      .append("=")
      .append(webInstanceId)
      .toString();
  }
  
  public String getAlias() {
    return fullAlias;
  }

  public int getGroup() {    
    return 4;  
  }

  public int getPreferedPosition() {
    return 0;
  }

  public String getApplicationType() {
    return appType;
  }

  public int getInstanceId() {
    return instanceId;
  }

  public int getWebInstanceId() {
    return webInstanceId;
  }
}
