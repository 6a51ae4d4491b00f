package org.welnetra.services.webfw.waf;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * Definition of one event handler. Name and type start as empty strings, not null. Forwards and
 * init parameters stay null until they are set or first added.
 */
public class EventHandlerDef
{
  private Dictionary forwards;
  private Dictionary initParams;
  private String     name="";
  private String     type="";

  /**
   *  Adds an init parameter
   *
   * @param name  the parameter name
   * @param value the parameter value
   */
  public void addInitParam(final String name, final String value)
  {
    if (initParams == null)
    {
      // Sized for a single parameter; a second entry makes the table grow. As a Hashtable, it
      // rejects a null name or value with NullPointerException.
      initParams = new Hashtable(1, 1);
    }
    initParams.put(name, value);
  }

  /**
   *  Gets the forward attribute of the EventHandlerDef object
   *
   * @return   The forward value
   */
  public ForwardDef getForward(final String name)
  {
    ForwardDef ret = null;
    if (forwards != null)
    {
      // Every value in forwards must be a ForwardDef, or this cast throws ClassCastException.
      ret = (ForwardDef) forwards.get(name);
    }
    return ret;
  }

  /**
   *  Gets an init parameter of the EventHandlerDef object
   *
   * @param name  the parameter name
   * @return      the parameter value, or null if not set
   */
  public String getInitParam(final String name)
  {
    String ret = null;
    if (initParams != null)
    {
      // setInitParams can install any Dictionary, so a non-String value fails this cast.
      ret = (String) initParams.get(name);
    }
    return ret;
  }

  /**
   *  Gets the initParams attribute of the EventHandlerDef object
   *
   * @return   The initParams value
   */
  public Dictionary getInitParams()
  {
    return initParams;
  }

  /**
   *  Gets the name attribute of the EventHandlerDef object
   *
   * @return   The name value
   */
  public String getName()
  {
    return name;
  }

  /**
   *  Gets the type attribute of the EventHandlerDef object
   *
   * @return   The type value
   */
  public String getType()
  {
    return type;
  }

  /**
   *  Sets the forwards attribute of the EventHandlerDef object
   *
   * @param forwards The new forwards value
   */
  public void setForwards(final Dictionary forwards)
  {
    this.forwards = forwards;
  }

  /**
   *  Sets the initParams attribute of the EventHandlerDef object
   *
   * @param params The new initParams value
   */
  public void setInitParams(final Dictionary params)
  {
    initParams = params;
  }

  /**
   *  Sets the name attribute of the EventHandlerDef object
   *
   * @param name The new name value
   */
  public void setName(final String name)
  {
    this.name = name;
  }

  /**
   *  Sets the type attribute of the EventHandlerDef object
   *
   * @param type The new type value
   */
  public void setType(final String type)
  {
    this.type = type;
  }

  public String toString()
  {
    return "[name=" + name + ", initParams=" + initParams + ", type=" + type + ", forwards=" +
        forwards + ']';
  }
}
