package org.welnetra.services.webfw.waf;

/**
 * Maps an exception type to the view (a global forward) shown when it is thrown. The name is the
 * forward's name; path and event are copied from that forward after the configuration is read.
 */
public class ExceptionDef
{
  private String  requestKey;
  private String  type;
  private String  name;
  private String  path;
  private boolean event;

  public ExceptionDef( final String requestKey, final String type )
  {
    this.requestKey = requestKey;
    this.type = type;
  }

  /**
   * @return the request attribute name under which the exception is handed to the view
   */
  public String getRequestKey()
  {
    return requestKey;
  }

  /**
   * @return the exception class name
   */
  public String getType()
  {
    return type;
  }

  public String getName()
  {
    return name;
  }

  public void setName( final String name )
  {
    this.name = name;
  }

  public String getPath()
  {
    return path;
  }

  public void setPath( final String path )
  {
    this.path = path;
  }

  public boolean isEvent()
  {
    return event;
  }

  public void setEvent( final boolean event )
  {
    this.event = event;
  }

  public String toString()
  {
    return "Exception[" + type + ", " + requestKey + " -> " + name + "]";
  }
}
