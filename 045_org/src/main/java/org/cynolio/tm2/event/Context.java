package org.cynolio.tm2.event;

import org.cynolio.tm2.errors.Errors;

/**
 * Context is a facade for the request underlying scope of the view.
 * The request parameters have been excluded from the interface.
 *
 */
public interface Context
{
     /**
      * Returns the value associated with the specified name in the application configuration
      * file.
      *
      *
      * @param name  the name of the parameter.
      * @return      the value of the parameter
      *              or null if not found.
      */
     String getInitParameter(String name );


      /**
     * Used to retrieve some structural information from a (possibly JSP or JMS) request scope
     */
     Object getRequestAttribute( String name  );

     /**
      * Used to store some structural information into a (possibly JSP or JMS) request scope
      */
     void setRequestAttribute( String name , Object value  );

    /**
     * Used to store some structural information into a (possibly JSP or JMS) request scope
     * @param mappable additional mappable flag
     */
     void setRequestAttribute( String name , Object value , boolean mappable );


    /**
     * Remove a request attribute from the request scope
     */
     void removeRequestAttribute( String name );

     /**
      * Used to retrieve some structural information from a (possibly JSP or JMS) session scope
      */
     Object getSessionAttribute( String name );


    /**
    * Used to store some structural information into a (possibly JSP or JMS) session scope
    */
    void setSessionAttribute( String name ,  Object value );


      /**
       * Remove a session attribute from the session scope
       */
      void removeSessionAttribute( String name );

      /**
       * Invalidate the current session.
       */
      void invalidateSession();


    /**
     * @return the current session identifier
     */
     String getSessionId();

     /**
      * Get the active Errors instance
      */
     org.cynolio.tm2.errors.Errors getRequestErrors();


}
