/*
 * Implements the shared behaviour of HTML DOM elements in the browser engine: standard attribute
 * accessors, a JavaScript property bridge, CSS value lookup, DOM mutation helpers and script event
 * handling. The get, put and has methods dispatch on JSConstants.jsHash of a property name, so
 * scripts reach the typed getters and setters through one switch. CSS values are resolved from
 * three CSSProperties tiers held on the element, with inheritance through ancestor elements for
 * properties that ParserConstants marks as inherited. Mutations such as innerHTML and
 * insertAdjacent* change the node tree, re-run HTMLParser where markup is given, and then ask the
 * frame's Render for an update. Event handlers are compiled from attributes with Rhino on first
 * use, cached as script properties and called with the window's current event as their only
 * argument.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.ElementImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.css.CSSProperties;
import com.zalnoren.mbs.impl.browser.core.css.ShorthandBackgroundParser;
import com.zalnoren.mbs.impl.browser.core.css.StyleCoupleList;
import com.zalnoren.mbs.impl.browser.core.js.ClientBounds;
import com.zalnoren.mbs.impl.browser.core.js.JSClip;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSStyle;
import com.zalnoren.mbs.impl.browser.core.js.mBrowserErrorReporter;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.browser.core.settings.StartPanel;
import com.zalnoren.mgui.PComponent;

import java.io.StringReader;
import java.net.URL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Many methods cast getOwnerDocument() to HTMLDocumentImpl, and the event methods cast this to
 * HTMLRenderingElementImpl, so they throw ClassCastException when used on other document or
 * element types.
 */
public class HTMLElementImpl
  extends ElementImpl
{
  /**
   * Read once from a system property when the class loads; when true, the name-based CSS setter
   * prints property names it cannot map.
   */
  public static boolean CSS_DEBUG = Boolean.getBoolean("browser.css.properties.debug");
  
  /**
   * Percentage used by useScaleFactorOn; the default 100 leaves values unscaled.
   */
  private int scaleFactorValue = 100;
  
  /**
   * The three tiers are read by getCSSPropertyValueNoInherit in the order high, own set, low; the
   * own set in cssProperties is the one written by setCSSPropertyValue, addCSSPropeties and
   * changeBackground, and entry 0 of the low tier doubles as the default table for
   * getDefaultCSSPropertyValue.
   */
  protected CSSProperties[] cssPropertiesLow = null;
  protected CSSProperties cssProperties = null;
  protected CSSProperties[] cssPropertiesHigh = null;
  /**
   * One argument array shared by every handler call in executeEvent; slot 0 holds the current
   * event while a handler runs.
   */
  private static Object[] args = new Object[1];
  
  public static int[] jsaMethods = {-567445985, -1279595688, -1278642376, 1502995088, 1503948400, -2096157537, -2095204225, 94750088, 3027047, 97604824, -625809843, -541487286, 1562347519, -775440555, 1076375239, 536632851, -32609527, 972811105, -134700730, -134325528};
  /**
   * Value returned by getClassName.
   */
  public static String className = "HTMLElement";
  
  /**
   * Asks the owning document to compute this element's style, then registers the element's name in
   * the script scope when JavaScript is enabled.
   */
  public void init()
  {
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    // Anchors are styled with a "visited" or "link" state depending on isVisited; named anchors
    // skip computeStyle entirely.
    if ((this instanceof HTMLAnchorElementImpl)) {
      if (!((HTMLAnchorElementImpl)this).isNamedAnchor()) {
        if (((HTMLAnchorElementImpl)this).isVisited())
        {
          doc.computeStyle(this, "visited", true);
        }
        else
        {
          doc.computeStyle(this, "link", true);
        }
      }
    }
    else {
      doc.computeStyle(this, null, true);
    }
    // uninit checks the same setting before it unregisters the id, so registration and removal
    // stay paired.
    if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
      addNameInScope();
    }
  }
  
  public String getId()
  {
    return this.idAttribute == null ? "" : this.idAttribute;
  }
  
  /**
   * The id is kept both in the idAttribute field, which getId reads, and in the attribute table,
   * so both must change together.
   */
  public void setId(String id)
  {
    this.idAttribute = id;
    setAttributeByID(3252328, id);
  }
  
  public String getTitle()
  {
    return getAttributeByID(4825459);
  }
  
  public void setTitle(String title)
  {
    setAttributeByID(4825459, title);
  }
  
  public String getLang()
  {
    return getAttributeByID(6717643);
  }
  
  public void setLang(String lang)
  {
    setAttributeByID(6717643, lang);
  }
  
  public String getDir()
  {
    return getAttributeByID(18091555);
  }
  
  /**
   * Stores the attribute and, for a non-empty value, also writes a direction keyword into two CSS
   * properties of the element's own set.
   */
  public void setDir(String dir)
  {
    setAttributeByID(18091555, dir);
    // An empty string updates only the attribute, and a null value throws at length(). Any value
    // other than "RTL", ignoring case, becomes "LTR": "rtl" gives "RTL" and "auto" gives "LTR".
    if (dir.length() != 0) {
      String dirValue = dir.equalsIgnoreCase("RTL") ? "RTL" : "LTR";
      setCSSPropertyValue(13655300, dirValue, false);
      setCSSPropertyValue(13714696, dirValue, false);
    }
  }
  
  public String getElementClassName()
  {
    return this.classAttribute == null ? "" : this.classAttribute;
  }
  
  /**
   * Changing the class drops the high and low tiers and asks the document to compute style again.
   * Values written directly into the own set survive the change.
   */
  public void setElementClassName(String classAttr)
  {
    this.classAttribute = classAttr;
    setAttributeByID(18886210, classAttr);
    this.cssPropertiesLow = null;
    this.cssPropertiesHigh = null;
    
    if (getOwnerDocument() != null) {
      ((HTMLDocumentImpl)getOwnerDocument()).computeStyle(this, null, false);
    }
  }
  

  /**
   * Searches the subtree depth-first by identity, recursing only through HTMLElementImpl children.
   * The element itself is never counted, so contains(this) is false.
   */
  public boolean contains(Object obj)
  {
    for (Node ch = getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      if (ch == obj) {
        return true;
      }
      if (((ch instanceof HTMLElementImpl)) && ((HTMLElementImpl)ch).contains(obj)) {
        return true;
      }
    }
    return false;
  }
  
  public void destroyed()
  {
    super.destroyed();
  }
  
  /**
   * Removes this element's id from the frame's named elements, then repeats the same step for
   * every HTMLElementImpl descendant.
   */
  public void uninit()
  {
    if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
      String id = getId();
      if ((id != null) && (id != "")) {
        ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().removeNamedElement(id, this);
      }
    }
    // Walks by index until item returns null. Children of other node types are skipped but still
    // advance the index.
    NodeList children = getChildNodes();
    if (children != null) {
      int i = 0;
      
      Node child;
      
      while ((child = children.item(i++)) != null) {
        if (!(child instanceof HTMLElementImpl)) {
          continue;
        }
        
        ((HTMLElementImpl)child).uninit();
      }
    }
  }
  
  public HTMLElementImpl getParentElement()
  {
    return (HTMLElementImpl)getParentNode();
  }
  
  public void setScaleFactor(int value)
  {
    this.scaleFactorValue = value;
  }
  
  public int getScaleFactor() {
    return this.scaleFactorValue;
  }
  
  /**
   * Scales by integer percentage with truncation. With a factor of 150, 200 becomes 300. With a
   * factor of 33, 7 becomes 7*33/100 = 2. The product is computed in int, so it can overflow for
   * large inputs.
   */
  public int useScaleFactorOn(int value) {
    if (this.scaleFactorValue == 100) return value;
    return value * this.scaleFactorValue / 100;
  }
  

  /**
   * Creates the JSStyle wrapper once and stores it as a script property, so later reads through
   * superGet return the same object. getClip caches its JSClip in the same way.
   */
  public JSStyle getStyle()
  {
    Object ret = superGet("style", this);
    if (ret == Scriptable.NOT_FOUND) {
      ret = new JSStyle(this);
      put("style", this, ret);
    }
    return (JSStyle)ret;
  }
  
  public JSClip getClip() {
    Object ret = superGet("clip", this);
    if (ret == Scriptable.NOT_FOUND) {
      ret = new JSClip(this);
      put("clip", this, ret);
    }
    return (JSClip)ret;
  }
  
  /**
   * The client and offset geometry getters all return 0 here. The scroll getters below call the
   * offset getters, so an override of getOffsetLeft or getOffsetTop also changes the matching
   * scroll value.
   */
  public int getClientWidth()
  {
    return 0;
  }
  
  public int getClientHeight()
  {
    return 0;
  }
  
  public int getClientLeft()
  {
    return 0;
  }
  
  public int getClientTop()
  {
    return 0;
  }
  
  public int getOffsetWidth()
  {
    return 0;
  }
  
  public int getOffsetHeight()
  {
    return 0;
  }
  
  public int getOffsetLeft()
  {
    return 0;
  }
  
  public int getOffsetTop()
  {
    return 0;
  }
  
  public int getScrollLeft()
  {
    return getOffsetLeft();
  }
  
  public int getScrollTop()
  {
    return getOffsetTop();
  }
  
  /**
   * Replaces the content with a single text node and schedules a repaint. Any exception is printed
   * and swallowed, so callers see no failure.
   */
  public void setInnerText(String text)
  {
    try
    {
      Node first = getFirstChild();
      // When the only child is already text, its data is updated in place and no nodes are created
      // or removed.
      if (((first instanceof HTMLText)) && (first == getLastChild()))
      {
        ((HTMLText)first).setData(text);
      }
      else if (first != null)
      {
        // Native components are detached from the render view while the old subtree is still
        // attached. Once removeChildren runs, they can no longer be reached by walking the
        // children.
        removeNativeComponents(((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender().getRenderView(), this);
        
        removeChildren();
        appendChild((HTMLText)getOwnerDocument().createTextNode(text));
      }
      else
      {
        appendChild((HTMLText)getOwnerDocument().createTextNode(text));
      }
      // A rendering element asks for a targeted update of itself; any other element requests a
      // full update.
      Render render = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender();
      if ((this instanceof HTMLRenderingElement)) {
        render.needUpdate((HTMLRenderingElement)this);
      }
      else {
        render.needUpdate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns only the data of the text node found by getFirstTextNode, not the concatenated text of
   * the subtree, and "" when none is found.
   */
  public String getInnerText()
  {
    HTMLText text = getFirstTextNode();
    if (text == null) return "";
    return text.getData();
  }
  
  /**
   * Clears the element and parses the string into it as new children, then requests a render
   * update. The method returns silently when there is no document or window, and swallows
   * exceptions after printing them.
   */
  public void setInnerHTML(String html)
  {
    try
    {
      HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
      if (doc == null) return;
      WindowImpl window = doc.getFrameInfo();
      if (window == null) return;
      removeNativeComponents(window.getRender().getRenderView(), this);
      removeChildren();
      // An empty string just clears the content and skips the parser. A null html throws, and the
      // exception is then caught below.
      if (html.length() > 0) {
        // The parser is given this element as its target, so parsed nodes become its children. It
        // is destroyed after use.
        HTMLParser parser = new HTMLParser(window, null, null, new StringReader(html), this, true);
        parser.parseHTML();
        parser.destroyed();
      }
      Render render = window.getRender();
      if (render == null) return;
      if ((this instanceof HTMLRenderingElement)) {
        render.needUpdate((HTMLRenderingElement)this);
      }
      else {
        render.needUpdate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Scans the siblings of the current level for a text node, then descends only into the first
   * node of that level. For children <b>x</b><i>y</i>, it checks b and i, descends into b, and
   * returns "x". It returns null when the first-child chain ends.
   */
  private HTMLText getFirstTextNode() {
    Node node = getFirstChild();
    while (node != null) {
      Node subNode = node;
      do {
        if ((subNode instanceof HTMLText))
          return (HTMLText)subNode;
        subNode = subNode.getNextSibling();
      } while (subNode != null);
      
      node = node.getFirstChild();
    }
    return null;
  }
  
  /**
   * Detaches native components from root depth-first, recursing only into HTMLContainer children.
   * The starting node's own component is removed last.
   */
  private void removeNativeComponents(PComponent root, Node parent) {
    for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
      if ((child instanceof HTMLElementWithNative)) {
        ((HTMLElementWithNative)child).removeNativeComponent(root);
      }
      if ((child instanceof HTMLContainer)) {
        removeNativeComponents(root, child);
      }
    }
    if ((parent instanceof HTMLElementWithNative)) {
      ((HTMLElementWithNative)parent).removeNativeComponent(root);
    }
  }
  
  /**
   * Serializes this element through BrowserUtils.getSource into a fresh buffer on every call.
   */
  public String getInnerHTML()
  {
    StringBuffer sb = new StringBuffer();
    BrowserUtils.getSource(this, sb, 0, false);
    return sb.toString();
  }
  

  /**
   * The useCapture flag is ignored. The event type is prefixed with "on", so "click" is handled as
   * the "onclick" handler.
   */
  public void addEventListener(String eventType, Function listener, boolean useCapture)
  {
    attachEvent("on".concat(eventType), listener);
  }
  
  public void removeEventListener(String eventType, Function listener, boolean useCapture)
  {
    detachEvent("on".concat(eventType), listener);
  }
  
  /**
   * Registers a handler by event name after mapping mouseenter and mouseleave onto mouseover and
   * mouseout. Names whose mask is not positive are rejected with false, and nothing is stored.
   */
  public boolean attachEvent(String event, Function f) {
    if (event.equals("onmouseenter")) { event = "onmouseover";
    } else if (event.equals("onmouseleave")) event = "onmouseout";
    int mask = HTMLDocumentImpl.maskEventTable.get(event);
    if (mask > 0) {
      ((HTMLDocumentImpl)getOwnerDocument()).addEventListenerObject(new EventListenerObject(mask, (HTMLRenderingElementImpl)this));
      // Storing the function goes through the overridden put, which looks the mask up again and
      // may also add a listener object.
      put(event, this, f);
      return true;
    }
    return false;
  }
  
  /**
   * Applies the same name mapping as attachEvent, then removes the listener object and deletes the
   * handler property. Unknown names do nothing.
   */
  public void detachEvent(String event, Function f)
  {
    if (event.equals("onmouseenter")) { event = "onmouseover";
    } else if (event.equals("onmouseleave")) event = "onmouseout";
    int mask = HTMLDocumentImpl.maskEventTable.get(event);
    if (mask > 0) {
      ((HTMLDocumentImpl)getOwnerDocument()).removeEventListenerObject(new EventListenerObject(mask, (HTMLRenderingElementImpl)this));
      delete(event);
    }
  }
  
  public void addBehavior(String url) {}
  
  public void blur() {}
  
  public void focus() {}
  
  public void click() {}
  
  public String getClassName() { return className; }
  
  /**
   * Climbs parent nodes until it reaches the body or a rendering element whose position type is
   * not 0. It returns null as soon as a parent is not an HTMLRenderingElementImpl.
   */
  public HTMLRenderingElement getOffsetParent() {
    Node parent = getParentNode();
    if ((parent instanceof HTMLRenderingElementImpl)) {
      if (((parent instanceof HTMLBodyElementImpl)) || (((HTMLRenderingElementImpl)parent).getPositionType() != 0))
      {
        return (HTMLRenderingElementImpl)parent;
      }
      return ((HTMLRenderingElementImpl)parent).getOffsetParent();
    }
    return null;
  }
  
  public ClientBounds getBoundingClientRect() {
    return null;
  }
  
  // JS properties are dispatched by the hash of their name
  public Object get(String name, Scriptable start) {
    Object obj;
    
    // Numeric properties are returned boxed as Integer. Names without a case fall through to
    // ElementImpl.get.
    switch (JSConstants.jsHash(name)) {
    case -1960691774: 
      obj = new Integer(getOffsetTop());
      break;
    case -1904099958: 
      obj = new Integer(getClientTop());
      break;
    case -1761661742: 
      obj = new Integer(getClientHeight());
      break;
    case -1174439182: 
      obj = getParentNode();
      // The parent is exposed only when it is an HTMLElementImpl, so a document parent reads as
      // null.
      obj = (obj instanceof HTMLElementImpl) ? obj : null;
      break;
    case -1067690412: 
      obj = new Integer(getOffsetHeight());
      break;
    case -854547461: 
      // Each read returns a new empty collection, so two reads are never the same object.
      obj = new HTMLCollectionImpl();
      break;
    case -652150982: 
      obj = new Integer(getOffsetLeft());
      break;
    case -528338175: 
      obj = getInnerHTML();
      break;
    case -527962973: 
      obj = getInnerText();
      break;
    case -181407557: 
      obj = new Integer(getClientWidth());
      break;
    case -9888733: 
      obj = getElementClassName();
      break;
    case 3355: 
      obj = getId();
      break;
    case 96673: 
      obj = getAll();
      break;
    case 99469: 
      obj = getDir();
      break;
    case 3056464: 
      obj = getClip();
      break;
    case 3314158: 
      obj = getLang();
      break;
    case 66047092: 
      obj = new Integer(getScrollLeft());
      break;
    // Two different hashes both return the cached style object.
    case 109780401: 
    case 1457845176: 
      obj = getStyle();
      break;
    case 110371416: 
      obj = getTitle();
      break;
    case 233695130: 
      obj = new Integer(getOffsetHeight());
      break;
    case 417780552: 
      obj = new Integer(getScrollTop());
      break;
    case 456942735: 
      // This property always reads as null.
      obj = null;
      break;
    case 459300637: 
      obj = getOffsetParent();
      break;
    case 861720859: 
      obj = getOwnerDocument();
      break;
    case 1102195314: 
      obj = new Integer(getClientLeft());
      break;
    case 1122880429: 
      obj = getTagName();
      break;
    case 1268432115: 
      obj = new Integer(getOffsetWidth());
      break;
    case 2057735929: 
      obj = new Integer(getOffsetWidth());
      break;
    default: 
      obj = super.get(name, start);
    }
    
    return obj;
  }
  
  /**
   * Writes to the listed properties go through the typed setters and are not stored as plain
   * script properties. All other names are stored normally and may register an event listener.
   */
  public void put(String name, Scriptable start, Object value) {
    switch (JSConstants.jsHash(name)) {
    case -528338175: 
      // innerHTML and innerText values pass through optimizeNumber first. The class name and id
      // are cast to String, so non-string values throw ClassCastException, while lang and title
      // use toString.
      setInnerHTML(optimizeNumber(value));
      return;
    case -527962973: 
      setInnerText(optimizeNumber(value));
      return;
    case -9888733: 
      setElementClassName((String)value);
      return;
    case 3355: 
      setId((String)value);
      return;
    case 99469: 
      setDir((String)value);
      return;
    case 3314158: 
      setLang(value.toString());
      return;
    case 110371416: 
      setTitle(value.toString());
      return;
    }
    
    // After storing the value, a name found in the event mask table makes the element an event
    // target for the document.
    super.put(name, start, value);
    int mask = HTMLDocumentImpl.maskEventTable.get(name);
    if (mask > 0)
    {
      HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
      JSEvent ev = ((DocumentImpl)doc).getFrameInfo().getEvent();
      // a handler assigned while its own event is being dispatched is not registered again
      if ((ev.getSrcElement() != this) || (!ev.getName().equals(name)))
      {
        doc.addEventListenerObject(new EventListenerObject(mask, (HTMLRenderingElementImpl)this));
      }
    }
  }
  
  /**
   * Reports the same hashes that get handles, so a script "in" test finds them even though they
   * are not stored properties.
   */
  public boolean has(String name, Scriptable start)
  {
    switch (JSConstants.jsHash(name)) {
    case 3355: 
    case -9888733: 
    case -1174439182: 
    case 109780401: 
    case 1457845176: 
    case 3056464: 
    case 1122880429: 
    case 456942735: 
    case 99469: 
    case -181407557: 
    case -1761661742: 
    case 1102195314: 
    case -1904099958: 
    case -652150982: 
    case -1960691774: 
    case 1268432115: 
    case 233695130: 
    case 459300637: 
    case 417780552: 
    case 66047092: 
    case 2057735929: 
    case -1067690412: 
    case -527962973: 
    case -528338175: 
    case 861720859: 
    case -854547461: 
    case 3314158: 
    case 110371416: 
    case 96673: 
      return true;
    }
    
    return super.has(name, start);
  }
  


  /**
   * Resolves a value without inheritance. The scan order is the high tier from its last entry
   * down, then the own set, then the low tier from its last entry down. The first important value
   * in that order wins; otherwise the first value found wins. For example, a high value "red"
   * beats a plain own "blue", but an important own "blue" replaces "red". Returns null when no
   * tier has the property.
   */
  public String getCSSPropertyValueNoInherit(int cssName)
  {
    String result = null;String tempResult = null;
    boolean isPriorityLow = false;
    
    // The flag becomes true only when the value just found is marked important. Once it is set,
    // the loop breaks and the later tiers are skipped.
    if (this.cssPropertiesHigh != null) {
      for (int i = this.cssPropertiesHigh.length - 1; i >= 0; i--) {
        tempResult = this.cssPropertiesHigh[i].get(cssName);
        if (tempResult != null) {
          isPriorityLow = this.cssPropertiesHigh[i].isImportant(cssName);
          if (result == null) {
            result = tempResult;
            if (isPriorityLow) {
              break;
            }
          }
          else if (isPriorityLow) {
            result = tempResult;
            break;
          }
        }
      }
    }
    

    // The own set is consulted only when no important value has been found. A plain value here
    // fills the result only if the high tier gave none.
    if ((this.cssProperties != null) && (!isPriorityLow)) {
      tempResult = this.cssProperties.get(cssName);
      if (tempResult != null) {
        isPriorityLow = this.cssProperties.isImportant(cssName);
        if (result == null) {
          result = tempResult;
        }
        else if (isPriorityLow) {
          result = tempResult;
        }
      }
    }
    

    // The low tier follows the same rules as the high tier, so its plain values serve only as a
    // fallback.
    if ((this.cssPropertiesLow != null) && (!isPriorityLow)) {
      for (int i = this.cssPropertiesLow.length - 1; i >= 0; i--) {
        tempResult = this.cssPropertiesLow[i].get(cssName);
        if (tempResult != null) {
          isPriorityLow = this.cssPropertiesLow[i].isImportant(cssName);
          if (result == null) {
            result = tempResult;
            if (isPriorityLow) {
              break;
            }
          }
          else if (isPriorityLow) {
            result = tempResult;
            break;
          }
        }
      }
    }
    return result;
  }
  

  /**
   * Falls back to the nearest HTMLElementImpl ancestor for inherited properties, and that ancestor
   * in turn recurses upward. It returns "" for non-inherited properties or when no ancestor has a
   * value.
   */
  public String getCSSPropertyValue(int cssName)
  {
    String result = getCSSPropertyValueNoInherit(cssName);
    if (result != null) {
      return result;
    }
    
    if (!ParserConstants.getInheritanceFor(cssName)) {
      return "";
    }
    // Non-element ancestors are skipped. Only the first HTMLElementImpl ancestor is called, and
    // the recursion handles the levels above it.
    for (Node node = getParentNode(); node != null; node = node.getParentNode()) {
      if ((node instanceof HTMLElementImpl)) {
        return ((HTMLElementImpl)node).getCSSPropertyValue(cssName);
      }
    }
    
    return "";
  }
  

  /**
   * Reads only entry 0 of the low tier, which getCSSPropertyValueOfDisplay uses when normal lookup
   * gives "".
   */
  public String getDefaultCSSPropertyValue(int cssName)
  {
    if ((this.cssPropertiesLow != null) && (this.cssPropertiesLow.length > 0)) {
      String result = this.cssPropertiesLow[0].get(cssName);
      if (result != null) return result;
    }
    return "";
  }
  

  /**
   * Writes into the element's own set, creating it lazily. The anchor flag is true for every
   * HTMLAnchorElementImpl, visited or not.
   */
  public void setCSSPropertyValue(int cssName, String value, boolean isCursor)
  {
    if (this.cssProperties == null) {
      this.cssProperties = new CSSProperties(1);
    }
    HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
    boolean isVisitAnchor = this instanceof HTMLAnchorElementImpl;
    String oldValue = this.cssProperties.put(cssName, value, doc, isVisitAnchor);
    // Render-side change notification happens only when the caller passes true and the element is
    // an HTMLRenderingElement; it receives the previous value returned by put.
    if ((isCursor) && ((this instanceof HTMLRenderingElement))) {
      ((HTMLRenderingElement)this).propertyChange(cssName, value, oldValue);
    }
  }
  

  /**
   * Property names that do not hash to a known CSS key give "" instead of a lookup.
   */
  public String getCSSPropertyValue(String css_name)
  {
    int n = ParserConstants.cssHash(css_name);
    if (ParserConstants.cssGetKeyByValue(n) == null) {
      return "";
    }
    return getCSSPropertyValue(n);
  }
  
  /**
   * Unknown property names are dropped without any effect; they are printed only when CSS_DEBUG is
   * set.
   */
  public void setCSSPropertyValue(String css_name, String value, boolean isCursor)
  {
    int n = ParserConstants.cssHash(css_name);
    if (ParserConstants.cssGetKeyByValue(n) != null) {
      setCSSPropertyValue(n, value, isCursor);
    }
    else if (CSS_DEBUG) {
      System.out.println("not supported css property " + css_name);
    }
  }
  
  /**
   * Returns the element's own text-decoration value or, failing that, the value of the nearest
   * ancestor that sets one. Anchors skip their own value and always take the ancestor's. Returns
   * "" when neither exists.
   */
  public String getCSSPropertyValueOfTextDecoration()
  {
    String noInheritVal = null;
    String val = null;
    String temp = null;
    if (!(this instanceof HTMLAnchorElementImpl))
      noInheritVal = getCSSPropertyValueNoInherit(13717092);
    for (Node n = getParentNode(); n != null; n = n.getParentNode())
    {
      if ((n instanceof HTMLElementImpl)) {
        temp = ((HTMLElementImpl)n).getCSSPropertyValueNoInherit(13717092);
        if (temp != null) {
          if (noInheritVal == null)
          {
            noInheritVal = temp;
          } else {
            val = noInheritVal.concat(" ").concat(temp);
          }
        }
      }
    }
    
    if (noInheritVal == null) return "";
    return noInheritVal;
  }
  
  /**
   * Inherits the font family recursively up to the body. The body, and any element whose parent is
   * not an HTMLElementImpl, falls back to FontPanel.DEFAULT_FONT_FAMILY.
   */
  public String getCSSPropertyValueOfFontFamily()
  {
    String val = getCSSPropertyValueNoInherit(25343246);
    if (val == null) {
      if ((this instanceof HTMLBodyElementImpl)) {
        val = FontPanel.DEFAULT_FONT_FAMILY;
      }
      else {
        Node parentNode = getParentNode();
        if ((parentNode instanceof HTMLElementImpl)) {
          val = ((HTMLElementImpl)parentNode).getCSSPropertyValueOfFontFamily();
        }
        else
        {
          val = FontPanel.DEFAULT_FONT_FAMILY;
        }
      }
    }
    return val;
  }
  
  public String getCSSPropertyValueOfFontFamilyNoInherit() {
    String val = getCSSPropertyValueNoInherit(25343246);
    if (val == null) {
      val = FontPanel.DEFAULT_FONT_FAMILY;
    }
    return val;
  }
  
  /**
   * Without an own value, the size is inherited from the parent element; the body, frames and
   * elements without an element parent get FontPanel.DEFAULT_FONT_SIZE.
   */
  public int getCSSPropertyValueOfFontSize()
  {
    String val = getCSSPropertyValueNoInherit(4994318);
    if (val == null) {
      if (!(this instanceof HTMLBodyElementImpl)) {
        if ((!(this instanceof HTMLFrameElementImpl)) && 
          (getParentNode() != null) && ((getParentNode() instanceof HTMLElementImpl)))
        {
          return ((HTMLElementImpl)getParentNode()).getCSSPropertyValueOfFontSize();
        }
      }
      return FontPanel.DEFAULT_FONT_SIZE;
    }
    else
    {
      // The parent's computed size, or the default for the body, is passed to toFontSizeParam
      // together with the element's own value.
      int fontSize = FontPanel.DEFAULT_FONT_SIZE;
      if ((getParentNode() instanceof HTMLElementImpl) && (!(this instanceof HTMLBodyElementImpl)))
        fontSize = ((HTMLElementImpl)getParentNode()).getCSSPropertyValueOfFontSize();
      int newFontSize = ParserTools.toFontSizeParam(val, fontSize);
      // -30000 marks a value that could not be parsed
      return newFontSize == -30000 ? FontPanel.DEFAULT_FONT_SIZE : newFontSize;
    }
  }
  
  /**
   * Uses DEFAULT_FONT_SIZE_MGUI when there is no own value or the value cannot be parsed. The
   * parent base, however, comes from getCSSPropertyValueOfFontSize.
   */
  public int getCSSPropertyValueOfFontSizeMGUI() {
    String val = getCSSPropertyValueNoInherit(4994318);
    if (val == null) {
      return FontPanel.DEFAULT_FONT_SIZE_MGUI;
    }
    
    int fontSize = FontPanel.DEFAULT_FONT_SIZE_MGUI;
    if ((!(this instanceof HTMLBodyElementImpl)) && (getParentNode() instanceof HTMLElementImpl)) {
      fontSize = ((HTMLElementImpl)getParentNode()).getCSSPropertyValueOfFontSize();
    }
    int newFontSize = ParserTools.toFontSizeParam(val, fontSize);
    return newFontSize == -30000 ? FontPanel.DEFAULT_FONT_SIZE_MGUI : newFontSize;
  }
  
  /**
   * The display value uses normal lookup with inheritance first, then the default table in entry 0
   * of the low tier.
   */
  public String getCSSPropertyValueOfDisplay() {
    String disp = getCSSPropertyValue(25665539);
    if (disp == "") {
      disp = getDefaultCSSPropertyValue(25665539);
    }
    return disp;
  }
  
  /**
   * Merges a whole property set into the own set, creating it lazily. Null input is ignored.
   */
  public void addCSSPropeties(CSSProperties cssProps)
  {
    if (cssProps != null) {
      HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
      boolean isVisitAnchor = this instanceof HTMLAnchorElementImpl;
      if (this.cssProperties == null) {
        this.cssProperties = new CSSProperties(1);
      }
      this.cssProperties.add(cssProps, doc, isVisitAnchor);
    }
  }
  
  /**
   * Builds a set only when the dir attribute is RTL, ignoring case; otherwise it returns null,
   * which callers must allow for.
   */
  public CSSProperties getCSSPropertiesFromAttributes()
  {
    CSSProperties style = null;
    String att = getAttributeByID(18091555);
    if ((att.length() != 0) && (att.equalsIgnoreCase("RTL"))) {
      style = new CSSProperties();
      style.put(13655300, "RTL", null, false);
      style.put(13714696, "RTL", null, false);
    }
    return style;
  }
  
  /**
   * Appends the shared empty default table; the list is modified in place.
   */
  public void addDefaultTable(StyleCoupleList list) {
    list.addElement(CSSDefaultTables.defaultEmptyTable);
  }
  
  /**
   * True only when the element's CSS value for this property contains "#default#homepage" and the
   * URL equals the configured home address exactly.
   */
  public boolean isHomePage(String url)
  {
    if ((getCSSPropertyValue(18521540).indexOf("#default#homepage") != -1) && 
      (url.equals(((ConnectionContext)getViewContext()).getString(BrowserContext.START_ADDRESS_HOME))))
    {
      return true;
    }
    return false;
  }
  
  public boolean isHomepage(String url) {
    return isHomePage(url);
  }
  
  public void setHomepage(String url) {
    setHomePage(url);
  }
  
  /**
   * Requires the same CSS marker as isHomePage, and saves the address only after the user confirms
   * the dialog.
   */
  public void setHomePage(String url) {
    if (getCSSPropertyValue(18521540).indexOf("#default#homepage") != -1) {
      WindowImpl window = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();
      boolean res = window.confirm("Would you like to set your Home Page to '" + url + "'");
      if (res) {
        StartPanel.setHomeAddress(url);
      }
    }
  }
  
  public void navigateHomepage() { navigateHomePage(); }
  

  /**
   * Navigates the frame to the configured home address when the CSS marker is present and an
   * address is set.
   */
  public void navigateHomePage()
  {
    if (getCSSPropertyValue(18521540).indexOf("#default#homepage") != -1) {
      String url = ((ConnectionContext)getViewContext()).getString(BrowserContext.START_ADDRESS_HOME);
      if (url != "") {
        if ((url.indexOf(":/") == -1) && (!url.startsWith("http://"))) {
          url = "http://".concat(url);
        }
        ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getLocation().setHref(url);
      }
    }
  }
  
  /**
   * Stores the raw background value in the own set, creating it lazily, and expands it into its
   * component properties. A rendering element is then notified and asked to check for a background
   * image.
   */
  public void changeBackground(String value)
  {
    if (this.cssProperties == null) {
      this.cssProperties = new CSSProperties(1);
      
      this.cssProperties.putAt(-1, 3705472, value);
    }
    else {
      int index = this.cssProperties.indexOf(3705472);
      this.cssProperties.putAt(index, 3705472, value);
    }
    ShorthandBackgroundParser.parseShorthandBackground((HTMLDocumentImpl)getOwnerDocument(), this.cssProperties, value, true);
    if ((this instanceof HTMLRenderingElementImpl)) {
      ((HTMLRenderingElement)this).propertyChange(3705472, value.toString(), null);
      ((HTMLRenderingElementImpl)this).checkForBackgroundImage();
    }
  }
  
  /**
   * Collects descendants starting from the first child, with a null tag argument, into a new
   * collection on each call.
   */
  public HTMLCollectionImpl getAll()
  {
    return ((HTMLDocumentImpl)getOwnerDocument()).allElementsByTagName(null, getFirstChild(), new HTMLCollectionImpl());
  }
  

  /**
   * Resolves the target from the attribute first, then the document's target, and finally "_self"
   * when both are empty.
   */
  public String getTarget()
  {
    String res = getAttributeByID(20119699);
    if (res.length() == 0) {
      res = ((HTMLDocumentImpl)getOwnerDocument()).getTarget();
    }
    if (res.length() == 0) return "_self";
    return res;
  }
  
  public void setTarget(String target) {
    setAttributeByID(20119699, target);
  }
  

  /**
   * Accepts the four position names in any case. An unknown position, or an argument that is not a
   * NodeImpl, inserts nothing. For AfterEnd on the last child, insertBefore receives a null
   * reference, which appends the node per DOM rules.
   */
  public void insertAdjacentElement(String where, Object element)
  {
    if ((element instanceof NodeImpl)) {
      Node container = null;
      if (where.equalsIgnoreCase("BeforeBegin")) {
        container = getParentNode();
        if ((container instanceof NodeImpl)) container.insertBefore((Node)element, this);
      }
      else if (where.equalsIgnoreCase("AfterEnd")) {
        Node next = getNextSibling();
        container = getParentNode();
        if ((container instanceof NodeImpl)) container.insertBefore((Node)element, next);
      }
      else if (where.equalsIgnoreCase("AfterBegin")) {
        container = this;
        Node next = getFirstChild();
        insertBefore((Node)element, next);
      }
      else if (where.equalsIgnoreCase("BeforeEnd")) {
        container = this;
        appendChild((Node)element);
      }
      // The update targets the container that received the node; container stays null only for an
      // unknown position, which skips the update.
      Render render = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender();
      if ((container instanceof HTMLRenderingElement)) {
        render.needUpdate((HTMLRenderingElement)container);
      }
      else if (container != null) {
        render.needUpdate();
      }
    }
  }
  
  /**
   * Creates a text node from text.toString() and inserts it with the same position rules and
   * render update as insertAdjacentElement. A null text does nothing.
   */
  public void insertAdjacentText(String where, Object text)
  {
    if (text != null) {
      Text domText = getOwnerDocument().createTextNode(text.toString());
      Node container = null;
      if (where.equalsIgnoreCase("BeforeBegin")) {
        container = getParentNode();
        if ((container instanceof NodeImpl)) container.insertBefore(domText, this);
      }
      else if (where.equalsIgnoreCase("AfterEnd")) {
        Node next = getNextSibling();
        container = getParentNode();
        if ((container instanceof NodeImpl)) container.insertBefore(domText, next);
      }
      else if (where.equalsIgnoreCase("AfterBegin")) {
        Node next = getFirstChild();
        container = this;
        insertBefore(domText, next);
      }
      else if (where.equalsIgnoreCase("BeforeEnd")) {
        container = this;
        appendChild(domText);
      }
      Render render = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender();
      if ((container instanceof HTMLRenderingElement)) {
        render.needUpdate((HTMLRenderingElement)container);
      }
      else if (container != null) {
        render.needUpdate();
      }
    }
  }
  
  /**
   * Parses markup into the container chosen by position. Empty input, a missing document or
   * window, or an unknown position inserts nothing. Exceptions are printed and swallowed.
   */
  public void insertAdjacentHTML(String where, Object html)
  {
    try {
      String strHTML = html != null ? html.toString() : "";
      if (strHTML.length() <= 0) { return;
      }
      HTMLDocumentImpl doc = (HTMLDocumentImpl)getOwnerDocument();
      if (doc == null) return;
      WindowImpl window = doc.getFrameInfo();
      if (window == null) return;
      Node container = null;
      Node ref = null;
      if (where.equalsIgnoreCase("BeforeBegin")) {
        container = getParentNode();
        ref = this;
      }
      else if (where.equalsIgnoreCase("AfterEnd")) {
        ref = getNextSibling();
        container = getParentNode();
      }
      else if (where.equalsIgnoreCase("AfterBegin")) {
        container = this;
        ref = getFirstChild();
      }
      else if (where.equalsIgnoreCase("BeforeEnd")) {
        container = this;
      }
      
      // The parser always appends to the container's end, so the last child before parsing marks
      // where the new nodes begin.
      if (((container instanceof ElementImpl)) && 
        (strHTML.length() > 0)) {
        Node last = container.getLastChild();
        HTMLParser parser = new HTMLParser(window, null, null, new StringReader(strHTML), (ElementImpl)container, true);
        parser.parseHTML();
        parser.destroyed();
        // For BeforeEnd the reference is null and the nodes stay appended. Otherwise each new node
        // is moved before the reference. For example, with children [A, this, B] and AfterEnd,
        // parsed X and Y end as [A, this, X, Y, B].
        if (ref != null) {
          Node added = (last != null) ? last.getNextSibling() : container.getFirstChild();
          while (added != null) {
            // The next sibling is saved before the move because insertBefore changes the node's
            // links.
            Node following = added.getNextSibling();
            container.insertBefore(added, ref);
            added = following;
          }
        }
      }
      
      Render render = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo().getRender();
      if ((container instanceof HTMLRenderingElement)) {
        render.needUpdate((HTMLRenderingElement)container);
      }
      else if (container != null) {
        render.needUpdate();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void captureEvents(Object capture) {}
  
  /**
   * Compiles a handler body into a function stored under name, and returns Scriptable.NOT_FOUND
   * when there is no window or compilation yields nothing. Runtime errors are printed and leave
   * NOT_FOUND.
   */
  private Object createFunction(String name, String body)
  {
    Context ctx = getEventContext();
    Object function = Scriptable.NOT_FOUND;
    WindowImpl scope = getWindow();
    if (scope == null) {
      return Scriptable.NOT_FOUND;
    }
    
    // The element's parent scope is set to its window before compiling, so names in the body
    // resolve against the window.
    setExecutionScope();
    
    Context cx = Context.enter(ctx);
    mBrowserErrorReporter.set(cx);
    // When no event context exists yet, the newly entered Rhino context becomes the browser's
    // event context.
    if (ctx == null) {
      scope.getBrowserApp().setEventContext(cx);
    }
    
    try
    {
      function = WindowImpl.getFunction(cx, this, body, name);
      if (function == null) {
        function = Scriptable.NOT_FOUND;
      }
      put(name, this, function);
    }
    catch (RuntimeException re)
    {
      re.printStackTrace();
    } finally {
      Context.exit();
    }
    if (function != Scriptable.NOT_FOUND) {
      put(name, this, function);
    }
    return function;
  }
  
  public void setExecutionScope() {
    setParentScope(getWindow());
  }
  
  /**
   * Returns null when JavaScript is disabled. Otherwise it uses a cached handler property or
   * compiles one from the attribute whose id is passed, and returns null when neither exists. A
   * stored value that is not a Function throws ClassCastException.
   */
  public Object executeEvent(String name, int cssEventNumber) {
    if (!AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
      return null;
    }
    Object function = superGet(name, this);
    if (function == Scriptable.NOT_FOUND) {
      String val = getAttributeByID(cssEventNumber);
      if ((val != null) && (val.length() > 0)) {
        function = createFunction(name, val);
      }
    }
    if (function != Scriptable.NOT_FOUND) {
      return executeEvent((Function)function, getEventContext());
    }
    return null;
  }
  
  /**
   * Calls the function with this element as both scope and this, and the window's current event as
   * its only argument. It enters Rhino and exits in the finally block, setting the "window" and
   * "baseURL" thread-locals for the call.
   */
  public Object executeEvent(Object function, Context ctx) {
    Object result = null;
    if (function != Scriptable.NOT_FOUND) {
      WindowImpl myScope = null;
      Context cx = Context.enter(ctx);
      mBrowserErrorReporter.set(cx);
      myScope = getWindow();
      if (ctx == null) {
        myScope.getBrowserApp().setEventContext(cx);
        ctx = cx;
      }
      JSEvent ev = null;
      // A missing window URL is stored as "" so the thread-local is never null.
      ctx.putThreadLocal("window", myScope);
      URL baseURL = myScope.getURL();
      ctx.putThreadLocal("baseURL", baseURL != null ? baseURL.toString() : "");
      try {
        ev = myScope.getEvent();
        args[0] = ev;
        result = ((Function)function).call(ctx, this, this, args);
        args[0] = null;
      } catch (Throwable e) { if ((AdvancedPanel.isReportJS()) && (!isDestroyed())) {
          e.printStackTrace();
        }
      }
      finally {
        ctx.removeThreadLocal("window");
        Context.exit();
      }
    }
    return result;
  }
  
  /**
   * Always false here, so executeEvent prints handler errors whenever reporting is on.
   */
  public boolean isDestroyed() {
    return false;
  }
  
  /**
   * Runs the handler named by the event, using the event's CSS event number as the attribute id
   * for compiling it.
   */
  protected Object executeEvent(JSEvent ev) {
    return executeEvent(ev.getName(), ev.getCssEventNumber());
  }
  
  /**
   * Debug text with tag, id, class and identity hash; the id and class show as empty quotes when
   * unset.
   */
  public String toString() {
    return "tag:" + getTagName() + " id:'" + getId() + "'" + " class:'" + getElementClassName() + "'" + " hash:" + hashCode();
  }
}
