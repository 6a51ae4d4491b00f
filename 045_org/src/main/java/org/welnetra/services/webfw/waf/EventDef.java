package org.welnetra.services.webfw.waf;

import java.util.Vector;

/**
 * Definition of one event. The name is required at construction, but the views, handlers and roles
 * are all optional. The handlers and roles lists are created on first add, so their getters return
 * null until then.
 */
public class EventDef
{
  private String  cancelView;
  private String  view;
  private Vector  handlers;
  private String  inputView;
  private String  name;
  private Vector  roles;
  private String  type;
  private boolean validate;

  /**
   *  Constructor for the EventDef object
   *
   * @param name                        The new name value
   * @param type                        The new type value
   * @exception IllegalArgumentException if name is null
   */
  public EventDef( final String name, final String type )
  {
    super();
    if ( name == null )
    {
      // Only the constructor checks the name; setName accepts null.
      throw new IllegalArgumentException( "'name' cannot be null" );
    }
    this.name = name;
    this.type = type;
  }

  /**
   *  Adds a feature to the Handler attribute of the EventDef object
   *
   * @param name The feature to be added to the Handler attribute
   */
  public void addHandler( final String name )
  {
    if ( handlers == null )
    {
      // Handlers keep the order they were added in. Duplicates are not filtered.
      handlers = new Vector( 2 );
    }
    handlers.addElement( name );
  }

  /**
   *  Adds a role to the roles attribute of the EventDef object
   *
   * @param role The role to be added
   */
  public void addRole( final String role )
  {
    if ( roles == null )
    {
      // Created on the first role, so getRoles stays null for an event with no roles. Duplicates
      // are kept.
      roles = new Vector( 3 );
    }
    roles.addElement( role );
  }

  /**
   *  Gets the cancelView attribute of the EventDef object
   *
   * @return   The cancelView value
   */
  public String getCancelView()
  {
    return cancelView;
  }

  /**
   *  Gets the view attribute of the EventDef object
   *
   * @return   The view value
   */
  public String getView()
  {
    return view;
  }

  /**
   *  Gets the handlers attribute of the EventDef object
   *
   * @return   The handlers value
   */
  public Vector getHandlers()
  {
    // Returns the live Vector, so changes made by the caller appear in this definition.
    return handlers;
  }

  /**
   *  Gets the inputView attribute of the EventDef object
   *
   * @return   The inputView value
   */
  public String getInputView()
  {
    return inputView;
  }

  /**
   *  Gets the name attribute of the EventDef object
   *
   * @return   The name value
   */
  public String getName()
  {
    return name;
  }

  /**
   *  Gets the roles attribute of the EventDef object
   *
   * @return   The roles value
   */
  public Vector getRoles()
  {
    return roles;
  }

  /**
   *  Gets the type attribute of the EventDef object
   *
   * @return   The type value
   */
  public String getType()
  {
    return type;
  }

  /**
   *  Gets the validate attribute of the EventDef object
   *
   * @return   The validate value
   */
  public boolean isValidate()
  {
    return validate;
  }

  /**
   *  Sets the cancelView attribute of the EventDef object
   *
   * @param cancelView The new cancelView value
   */
  public void setCancelView( final String cancelView )
  {
    this.cancelView = cancelView;
  }

  /**
   *  Sets the view attribute of the EventDef object
   *
   * @param view The new view value
   */
  public void setView( final String view )
  {
    this.view = view;
  }

  /**
   *  Sets the handlers attribute of the EventDef object
   *
   * @param handlers The new handlers value
   */
  public void setHandlers( final Vector handlers )
  {
    // The given Vector becomes the live list, so later addHandler calls append to the caller's
    // Vector.
    this.handlers = handlers;
  }

  /**
   *  Sets the inputView attribute of the EventDef object
   *
   * @param inputView The new inputView value
   */
  public void setInputView( final String inputView )
  {
    this.inputView = inputView;
  }

  /**
   *  Sets the name attribute of the EventDef object
   *
   * @param name The new name value
   */
  public void setName( final String name )
  {
    this.name = name;
  }

  /**
   *  Sets the roles attribute of the EventDef object
   *
   * @param roles The new roles value
   */
  public void setRoles( final Vector roles )
  {
    this.roles = roles;
  }

  /**
   *  Sets the type attribute of the EventDef object
   *
   * @param type The new type value
   */
  public void setType( final String type )
  {
    this.type = type;
  }

  /**
   *  Sets the validate attribute of the EventDef object
   *
   * @param validate The new validate value
   */
  public void setValidate( final boolean validate )
  {
    this.validate = validate;
  }

  public String toString()
  {
    // Lists that were never created print as "null".
    return "[name=" + name + ", type=" + type + ", view=" + view + ", cancelView=" + cancelView + ", inputView=" +
        inputView + ", validate=" + validate + ", handlers=" + handlers + ", roles=" + roles + ']';
  }
}
