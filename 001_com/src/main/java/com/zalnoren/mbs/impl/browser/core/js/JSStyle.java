/*
 * Exposes an HTML element's CSS style to scripts as a Rhino scriptable object. get, put and has
 * resolve a JS property name in one of two ways: through a fixed switch that maps name hashes to
 * numeric CSS keys, or by converting the camel-case name to hyphenated CSS form. They then read or
 * write the element's style. Values read through the switch come back as an Integer when the text
 * parses, as the text otherwise, and as "0" when empty.
 */
package com.zalnoren.mbs.impl.browser.core.js;

import com.zalnoren.mbs.impl.browser.core.parser.ParserConstants;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class is Scriptable object wrap for HTMLElementImpl and its style methods.
 * It allows for JS code to read and set elements style properties with defined
 * property names (keys).
 * 
 */
public class JSStyle extends ScriptableObject {
  private HTMLElementImpl elm;

  /**
   * @param anElm
   *          element whose style methods will be applied
   */
  public JSStyle(HTMLElementImpl anElm) {
    elm = anElm;
  }
  public static String className="Style";
  public String getClassName() {
    return className;
  }  
  public Object get(String propertyName, Scriptable start) {
    Object result;
    
    int cssProperty=-1;
    // Six hashed names map to four CSS keys, with two pairs sharing a key; any other name leaves
    // cssProperty at -1 and goes through convertName instead.
    switch(JSConstants.jsHash(propertyName)) {
      case -1546202291:
        cssProperty = 20123879;
        break;
      case -982481311:
        cssProperty = 16207347;
        break;
      case -143056657:
        cssProperty = 16207347;
        break;
      case -392397701:
        cssProperty = 20091499;
        break;
      case -140037203:
        cssProperty = 20091499;
        break;
      case -35909920:
        cssProperty = 7447158;
        break;      
    }
    
    if (cssProperty != -1) {
      String cssValue = elm.getCSSPropertyValue(cssProperty);
      // "12" becomes Integer 12, while "12px" throws NumberFormatException and is returned as the
      // string.
      if (cssValue.length() > 0) {
        try {
          result = new Integer(cssValue);
        } catch (NumberFormatException nfe) {
          result = cssValue;
        }
      } else {
        result = "0";
      }
    } else {
      propertyName = convertName(propertyName);
      result = elm.getCSSPropertyValue(propertyName);
    }
    
    // An empty result for a name the CSS table has no key for yields NOT_FOUND, so Rhino treats
    // the property as absent rather than empty.
    if (result == ""  && ParserConstants.cssGetKeyByValue(ParserConstants.cssHash(propertyName)) == null) {
      result = Scriptable.NOT_FOUND;
    }
    return result;
  }

  // set Property
  public void put(String propertyName, Scriptable start, Object value) {
    int cssProperty=-1;
    switch(JSConstants.jsHash(propertyName)) {
      case -1546202291:
        cssProperty = 20123879;
        break;
      case -982481311:
        cssProperty = 16207347;
        break;
      case -143056657:
        cssProperty = 16207347;
        break;
      case -392397701:
        cssProperty = 20091499;
        break;
      case -140037203:
        cssProperty = 20091499;
        break;
      case -35909920:
        cssProperty = 7447158;
        break;      
    }
    
    // A null value turns into an empty string so the toString calls below have an object to work
    // on.
    if (value == null) {
      value = "";
    }
    if (cssProperty != -1) {
      String valueString;
      // Numbers are cut to their int part, so 12.7 is written as "12".
      if (value instanceof Number) {
        valueString = String.valueOf(((Number)value).intValue());
      } else {
        valueString = value.toString();
      }
      elm.setCSSPropertyValue(cssProperty, valueString, true);
    } else {
      int cssProp = ParserConstants.cssHash(convertName(propertyName));
      if (value instanceof Number) {
        value = String.valueOf(((Number)value).intValue());
      }
      // One CSS hash goes to changeBackground instead of setCSSPropertyValue; every other value is
      // lower-cased before it is stored.
      if (cssProp == 3705472) {
        elm.changeBackground(value != null?value.toString():"");
      } else {
        elm.setCSSPropertyValue(cssProp, value.toString().toLowerCase(), true);
      }
    }
  }

  /**
   * The six switch names always count as present; other names count when supported for JS or
   * non-empty on the element, else Rhino's own properties decide.
   */
  public boolean has(String propertyName, Scriptable start) {    
    switch(JSConstants.jsHash(propertyName)) {
      case -392397701:
      case -982481311:
      case -140037203:
      case -143056657:
      case -35909920:
      case -1546202291:
        break;
      default:
        if (!ParserConstants.isSupportedCssJSProperty(propertyName) && elm.getCSSPropertyValue(propertyName) == "") {
          return super.has(propertyName, start);
        } 
    }
    return true;
  }
  
  /**
   * Converts a camel case JS name to the hyphenated CSS form (e.g. fontSize to font-size).
   */
  public String convertName(String str) {

    StringBuffer buff = new StringBuffer(str);
    char ch;
    int len = str.length();
    for( int i=0; i<len; i++ )
      if( (ch=buff.charAt(i))>'@' && ch<'[' ){
        buff.setCharAt(i, (char)(ch+0x20));
        buff.insert(i++, '-');
        len++;
      }

    return buff.toString();
  }  
}
