package org.welnetra.services.webfw.waf;

import java.util.Dictionary;
import java.util.Vector;

import org.osgi.service.http.HttpContext;
import org.cynolio.tm2.event.Event;
import org.cynolio.tm2.event.EventHandler;

/** 
 * Defines methods that should be implemented by turbo applications.
 */
public interface WebAppConfig
{
    /**
     * Interface fields are implicitly public static final, with or without the modifiers.
     */
    static final String PORTLET_CATEGORY = "portlet_category";
    
    /**
     * Must equal the fully qualified name of this interface; rename it together with the
     * interface.
     */
    public static final String CLASS="org.welnetra.services.webfw.waf.WebAppConfig";
    
    public static final String FRONT_ALIAS = "WebAppConfig.FrontAlias";
    
   /** 
    *
    *@return the alias value used to pick up a front-controller
    */ 
     public String getFrontAlias();
      
  	/** 
     *
     * @return the resources configuration as an array of string arrays
     *         one array (a String[2]) per resource
     *         array [0]-> alias
     *         array [1]-> resource name
     */
      public String[][] getResources();
    
    
     /** 
     *
     * @return configured servlets
     */
    public Dictionary getServlets();
    
      /** 
     * @param name is the filter/servlet name
     * @return    the corresponding init-parameters as a Dictionary
     */
    public Dictionary getInitParams(String name);
    
    /** 
     *
     * @param name is the event mnemonic name
     * @return     event instance corresponding to name
     */
    public Event getEvent(String name);


    
     /** 
     *
     * @param name is the event name
     * @return the   array of EventHandler
     */
    public EventHandler[] getEventHandlers(String name);
    
   
    /**
     * These three return ForwardDef instances, whereas EventDef holds cancelView, inputView and
     * view only as String names.
     */
    public ForwardDef getCancelView(final String name );

    
    public ForwardDef getInputView(final String name );

    
    public ForwardDef getView(final String name );

    
   /** 
     * @param name is the handler name
     * @return     list of roles
     */
   public Vector getRoles(String name);
    
    
   /** 
     * @param name is the forward name
     * @return     forward instance corresponding to name
     */
   public ForwardDef getForward(String name);
    
  
    
  /**  Method used to obtain exception presentation strategy for exception raised by an
	   *   event handler
    * @param t the exception raised by the event handler
    * @return        exception view
    */
    public ExceptionDef getExceptionView(Throwable t );

    
    /**
    * return a http context
    */
    public HttpContext getHttpContext();

    /**
     * Indicate if Validation is enabled.
     * If not, all events should be considered as validate="false"
     */
    public boolean doValidate(String event); 
    
/**
   * Used by front-controller to inform a Component that it is ready to be released.
   */ 
    public void release( Object resource );
    
    
   /**
    * retrieve the default event name
    */ 
    public String getDefaultEventName()  ;
    
  
     /**
     *  Deal with deployment issues
     */
    public void handleDeploymentError( Throwable t );


    
}
