package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Point;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scripting event object for the Rhino engine. Properties are resolved by the name hashes in get()
 * and has().
 */
public class JSEvent extends ScriptableObject {
  /**
   * The source HTML element, which is cause for this event.
   */
  private HTMLRenderingElement srcElement = null;
  /**
   * CSS event number
   */
  private int cssEventNumber;
  /**
   * Event name (ex: onClick, onMouseUp,...)
   */
  private String eventName;
  /**
   * Event coordinates from the source view request
   */
  private int pointX, pointY;

  /** key's code */
  private int keyCode;
  /** keys modifiers */
  private int keyModifiers;

  public JSEvent(String eventName, int eventNumber) {
    // A null name throws here. Interning makes equal names share one String instance.
    this.eventName = eventName.intern();
    this.cssEventNumber = eventNumber;
  }

  /**
   * Leaves eventName null, so a name must be set before getType() or toString() is used.
   */
  public JSEvent() {

  }

  public void setSrcElement(HTMLRenderingElement htmlRenderingElement) {
    srcElement = htmlRenderingElement;
  }

  public HTMLRenderingElement getSrcElement() {
    return srcElement;
  }

  /** Sets the mouse pointer coordinates. */
  public void setPoint(int x, int y) {
    pointX = x;
    pointY = y;
  }

  public String getName() {
    return eventName;
  }

  public void setName(String eventName) {
    this.eventName = eventName;
  }

  public int getCssEventNumber() {
    return cssEventNumber;
  }

  public void setCssEventNumber(int cssEventNumber) {
    this.cssEventNumber = cssEventNumber;
  }

  public String toString() {
    // Only these three event numbers print key code and modifiers. Any other number prints the
    // pointer coordinates.
    return eventName
        + (cssEventNumber == 14428621
            || cssEventNumber == 19376269 || cssEventNumber == 15873678 ? //
        (", keyCode: " + keyCode + ", modifier: " + keyModifiers) // Key
            : (" x:" + pointX + " y:" + pointY)); // Mouse
  }

  /**** JAVA SCRIPT INTERFACE METHODS *****/

  public int getX() {
    return pointX;
  }

  public int getY() {
    return pointY;
  }

  public int getClientX() {
    // Client coordinates equal page coordinates here; no scroll offset is applied.
    return pointX;
  }

  public int getClientY() {
    return pointY;
  }

  public int getScreenX() {
    // Stays 0 when no source element is set.
    int screenX = 0;
    if (null != srcElement) {
      // The point comes from the pool and is recycled only after its coordinate is read. The casts
      // require the source element to be an HTMLRenderingElementImpl whose owner document is an
      // HTMLDocumentImpl.
      Point pt = PGUIUtilities.getPoint(pointX, pointY);
      PGUIUtilities.convertPointToScreen(pt,
          ((HTMLDocumentImpl) (((HTMLRenderingElementImpl) srcElement)
              .getOwnerDocument())).getFrameInfo().getBrowserView().getComponent());
      screenX = pt.x;
      Recycler.recycle(pt);
    }
    return screenX;
  }

  public int getScreenY() {
    int screenY = 0;
    if (null != srcElement) {
      Point pt = PGUIUtilities.getPoint(pointX, pointY);
      PGUIUtilities.convertPointToScreen(pt,
          ((HTMLDocumentImpl) (((HTMLRenderingElementImpl) srcElement)
              .getOwnerDocument())).getFrameInfo().getBrowserView().getComponent());
      screenY = pt.y;
      Recycler.recycle(pt);
    }
    return screenY;
  }

  public int getOffsetX() {
    int offsetX = 0;
    if (null != srcElement) {
      HTMLRenderingElement parent = ((HTMLRenderingElement) (((HTMLRenderingElementImpl) srcElement)
          .getParentNode()));
      if (null != parent) {
        // Measured from the parent's left edge, not the source element's own edge. For example,
        // pointX 120 with a parent left of 100 gives 20.
        offsetX = pointX - parent.getElementLeft();
      }
    }
    return offsetX;
  }

  public int getOffsetY() {
    int offsetY = 0;
    if (null != srcElement) {
      HTMLRenderingElement parent = ((HTMLRenderingElement) (((HTMLRenderingElementImpl) srcElement)
          .getParentNode()));
      if (null != parent) {
        offsetY = pointY - parent.getElementTop();
      }
    }
    return offsetY;
  }

  public String getType() {
    // "onclick" becomes "click". Names without the "on" prefix are returned unchanged.
    return eventName.startsWith("on") ? eventName.substring(2) : eventName;
  }

  public int getKeyCode() {
    return keyCode;
  }

  public void setKeyCode(int keyCode) {
    this.keyCode = keyCode;
  }

  public void setKeyModifiers(int keyModifiers) {
    // Bit flags: 1 is shift, 2 is ctrl, 8 is alt. For example, 10 reports both ctrl and alt.
    this.keyModifiers = keyModifiers;
  }

  public static int[] jsaMethods = {};
  public static String className = "Event";

  public String getClassName() {
    return className;
  }

  public Object get(String name, Scriptable start) {
    // Cases are keyed by JSConstants.jsHash of the property name. Names not listed fall through to
    // ScriptableObject, and this list must stay in step with has().
    switch (JSConstants.jsHash(name)) {
      case 3575610: // 3575610 type
        return getType();
      case 106426281: // pageX
        return new Integer(getX());
      case 106426282: // pageY
        return new Integer(getY());
      case 860587501: // 860587501 clientX
        return new Integer(getClientX());
      case 860587502: // 860587502 clientY
        return new Integer(getClientY());
      case 1926385004: // 1926385004 screenX
        return new Integer(getScreenX());
      case 1926385005: // 1926385005 screenY
        return new Integer(getScreenY());
      case -1548407259: // -1548407259 offsetX
        return new Integer(getOffsetX());
      case -1548407258: // -1548407258 offsetY
        return new Integer(getOffsetY());
      case -274247560: // -274247560 srcElement
        return srcElement;
      case -815957780: // -815957780 keyCode
        return new Integer(getKeyCode());
      case 120: // x
        return new Integer(getX());
      case 121: // y
        return new Integer(getY());
      case -1377687758: // -1377687758 cancelBubble
        // Always reads as 1, whatever a script has assigned.
        return new Integer(1);
      case -1414668298: // -1414668298 altKey
        return BrowserUtils.getBooleanValueOf(isAltKey());
      case 1098106868: // 1098106868 ctrlKey
        return BrowserUtils.getBooleanValueOf(isCtrlKey());
      case -525380995: // -525380995 shiftKey
        return BrowserUtils.getBooleanValueOf(isShiftKey());
      default:
        break;
    }
    return super.get(name, start);
  }

  public boolean has(String name, Scriptable start) {
    // Lists the same hashes as get(), so scripts see every property that get() can return.
    switch (JSConstants.jsHash(name)) { // JSEvent.has()
      case 120: // x
        return true;
      case 121: // y
        return true;
      case 106426281: // pageX
        return true;
      case 106426282: // pageY
        return true;
      case 860587501: // 860587501 clientX
        return true;
      case 860587502: // 860587502 clientY
        return true;
      case -274247560: // -274247560 srcElement
        return true;
      case 3575610: // 3575610 type
        return true;
      case -1548407259: // -1548407259 offsetX
        return true;
      case -1548407258: // -1548407258 offsetY
        return true;
      case -815957780: // -815957780 keyCode
        return true;
      case -1377687758: // -1377687758 cancelBubble
        return true;
      case 1926385004: // 1926385004 screenX
        return true;
      case 1926385005: // 1926385005 screenY
        return true;
      case -1414668298: // -1414668298 altKey
        return true;
      case 1098106868: // 1098106868 ctrlKey
        return true;
      case -525380995: // -525380995 shiftKey
        return true;
    }
    return super.has(name, start);
  }

  /**
   * @description Checks if the ALT key was pressed when the mouse event was fired.
   * @return true if the ALT key was pressed and false if the ALT key is not presed.
   */
  public boolean isAltKey() {
    // ALT modifier bit
    return (keyModifiers & 8) != 0;
  }

  /**
   * @description Checks if the CONTROL key was pressed when the mouse event was fired.
   * @return true if the CONTROL key was pressed and false if the CONTROL key is not presed
   */
  public boolean isCtrlKey() {
    // CTRL modifier bit
    return (keyModifiers & 2) != 0;
  }

  /**
   * @description Checks if the SHIFT key was pressed when the event was fired.
   * @return true if the SHIFT key was pressed and false if the SHIFT key is not presed
   */
  public boolean isShiftKey() {
    // SHIFT modifier bit
    return (keyModifiers & 1) != 0;
  }

}
