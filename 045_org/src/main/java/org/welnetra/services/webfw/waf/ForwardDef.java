package org.welnetra.services.webfw.waf;

/**
 * A named forward: either an HTML resource path or the name of another event.
 */
public class ForwardDef
{
  private String  name;
  private boolean event;
  private String  path;

  public ForwardDef( final String name, final boolean isEvent, final String path )
  {
    this.name = name;
    this.event = isEvent;
    this.path = path;
  }

  public String getName()
  {
    return name;
  }

  /**
   * @return true when the path names an event to run next, false for a resource to render
   */
  public boolean isEvent()
  {
    return event;
  }

  public String getPath()
  {
    return path;
  }

  public String toString()
  {
    return "Forward[" + name + ", " + (event ? "event" : "HTMLResource") + ", " + path + "]";
  }
}
