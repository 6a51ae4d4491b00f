package com.zalnoren.mbs.browser;

import java.util.EventObject;

/**
 * A BrowserEvent is created for every registered BrowserListener. The source
 * can be a BrowserView or the Browser itself.
 * Note: Consuming the event means not going on further the list of the listeners.
 */
public class BrowserEvent extends EventObject {
  
  /**
   * Each type is a single bit so listeners can OR several into one mask, e.g. VIEW_DISPOSED |
   * VIEW_NAME_CHANGED = 0x200800. Bit values do not follow declaration order; VIEW_FRAME_CHANGED
   * takes 0x2.
   */
  public static final int SETTINGS_PROVIDER_REGISTERED   = 0x000000004;
  public static final int SETTINGS_PROVIDER_UNREGISTERED = 0x000000008;
 
  public static final int APPLICATION_STARTED            = 0x000000010;
  public static final int APPLICATION_CLOSING            = 0x000000020;
  public static final int APPLICATION_CLOSED             = 0x000000040;

  public static final int VIEW_LOADING_CHANGED           = 0x000000080;
  public static final int VIEW_ACTIVITY_CHANGED          = 0x000000100;
  public static final int VIEW_FRAME_CHANGED             = 0x000000002;
  public static final int VIEW_LAYOUT_CHANGED            = 0x000000200;
  public static final int VIEW_BOUNDS_CHANGED            = 0x000000400;
  public static final int VIEW_NAME_CHANGED              = 0x000000800;
  public static final int VIEW_TITLE_CHANGED             = 0x000001000;
  public static final int VIEW_SELECTION_CHANGED         = 0x000002000;
  public static final int VIEW_SCALE_CHANGED             = 0x000004000;
  public static final int VIEW_ENCODING_CHANGED          = 0x000008000;
  public static final int VIEW_SB_VISIBILITY_CHANGED     = 0x000010000;
  public static final int VIEW_STATUS_CHANGED            = 0x000020000;
  public static final int VIEW_LOADING_PROGRESS_CHANGED  = 0x000040000;
  public static final int VIEW_USED_MEMORY_CHANGED       = 0x000080000;
  public static final int VIEW_SCROLL_CHANGED            = 0x000800000;
  
  public static final int VIEW_NEW_ROOT_CREATED          = 0x000100000;
  public static final int VIEW_DISPOSED                  = 0x000200000;
  public static final int VIEW_CONNECTED                 = 0x000400000;
  public static final int VIEW_BUTTON_LABELS_VISIBLE     = 0x001000000;
  public static final int VIEW_SECURE_ZONE_CHANGED       = 0x002000000;
  
  public static final int DIALOG_REQUESTED               = 0x004000000;

  public static final int VIEW_DOWNLOAD                  = 0x008000000;


  public static final int PLUGIN_FACTORY_REGISTERED      = 0x010000000;
  public static final int PLUGIN_FACTORY_UNREGISTERED    = 0x020000000;
  public static final int PLUGIN_STATE_CHANGED           = 0x040000000;
  /**
   * 0x80000000 is the int sign bit, so this constant is negative (Integer.MIN_VALUE). Masks
   * containing it must be tested with &, never with < or >.
   */
  public static final int PLUGIN_SCALE_CHANGED           = 0x080000000;
  

  /**
   *  Constant for defining a listening mask on any event  
   */
  public static final int ALL_EVENTS_MASK = 0xFFFFFFFF;
  

  /**
   * Gets the string description of the type of this event
   * 
   * @return Returns a string description or "" if the type has none
   */
  public final String getTypeString() {
    // Only single known types get a text. Combined bits and types without a case return "".
    switch (type) {
    // BrowserManagerEvents
    case SETTINGS_PROVIDER_REGISTERED:
      return "settings provider registered";
    case SETTINGS_PROVIDER_UNREGISTERED:
      return "settings provider unregistered";
      // BrowserEvents
    case APPLICATION_STARTED:
      return "application started";
    case APPLICATION_CLOSING:
      return "application closing";
    case APPLICATION_CLOSED:
      return "application closed";
    case VIEW_ACTIVITY_CHANGED:
      return "view changed its activity";
    case VIEW_LOADING_CHANGED:
      return "view loading changed";
    case VIEW_LAYOUT_CHANGED:
      return "view changed its layout";
    case VIEW_BOUNDS_CHANGED:
      return "view changed its bounds";
    case VIEW_NAME_CHANGED:
      return "view changed its name";
    case VIEW_TITLE_CHANGED:
      return "view changed its title";
    case VIEW_SELECTION_CHANGED:
      return "view changed its selection";
    case VIEW_SCALE_CHANGED:
      return "view changed its zoom-scale";
    case VIEW_ENCODING_CHANGED:
      return "view changed its encoding";
    case VIEW_SB_VISIBILITY_CHANGED:
      return "view changed its scroll bars visibility";
    case VIEW_STATUS_CHANGED:
      return "view changed its status";
    case VIEW_LOADING_PROGRESS_CHANGED:
      return "view changed its progress";
    case VIEW_USED_MEMORY_CHANGED:
      return "view changed its used memory";
    case VIEW_NEW_ROOT_CREATED:
      return "new root view created";
    case VIEW_DISPOSED:
      return "view disposed";
    case VIEW_CONNECTED:
      return "view connected to server";
    case VIEW_SECURE_ZONE_CHANGED:
      return "view secure zone changed";

    case PLUGIN_FACTORY_REGISTERED:
      return "plugin factory registered";
      
    case VIEW_SCROLL_CHANGED:
        return "view scroll changed";
    default:
      return "";
    }
  }
  
  /** Returns the string description of the event
   *
   * @return the string description of the event
   */
  public String toString() {
    String desc = getTypeString();
    // The source comes from EventObject, whose constructor rejects null, so calling toString on it
    // cannot meet a null source.
    return "BrowserEvent: type = " + type 
      + (mimeType == null ? "" : ", " + mimeType) + ", description = \"" + desc + "\"" 
      + ", source = " + source.toString();
  }
  
  /** Returns the numeric type of the event
   * @return the numeric type of the event
   */
  public int getType() {
    return type;
  }

  /**
   * Gets the extra mime type parameter of the event. It may be null for
   * event types that do not use it.
   * 
   * @return Returns the mimetype
   */
  public String getMimeType() {
    return mimeType;
  }

  /**
   * Gets whether the event is already consumed
   *
   * @return  Returns true if the event is consumed or false otherwise.
   */
  public boolean isConsumed() {
    return consumed;
  }

  /**
   * Sets the consumed flag to true. This means that the event is
   * not going to pass to the next listeners.
   */
  public void consume() {
    // Browser.fireBrowserEvent stops delivering once a listener calls this. There is no method to
    // clear the flag again.
    consumed = true;
  }

  /**
   * Constructor for the class.
   *
   * @param source   The Object being changed, e.g. a BrowserView or the Browser.
   * @param type     The type of the event. This parameter is one from the BrowserEvent
   *                 constants.
   * @param mimeType The mime type attached to the event, may be null.
   */
  public BrowserEvent(Object source, int type, String mimeType) {
    // EventObject throws IllegalArgumentException for a null source.
    super(source);
    
    this.type = type;
    this.mimeType = mimeType;
    consumed = false;
  }
  
  protected boolean consumed;
  
  protected int type;
  
  protected String mimeType;

}
