package com.zalnoren.mgui;

import com.zalnoren.mbs.framework.fm.FaultManager;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppContainer;
import com.zalnoren.mgui.app.AppFrame;
import com.zalnoren.mgui.event.AutoEvent;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Animator;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.CompositeImage;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.ImageObserver;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.text.CharBuffer;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.util.time.Time;

import java.lang.reflect.Method;
import java.util.StringTokenizer;
import java.util.Vector;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class PGUIUtilities implements PGUIConstants {

  public static String MGUI_VERSION = "3.3.0"; // mGUI version
  
  /**
   * When true, computeStringWidth always asks the font instead of using the per-char width table.
   */
  public static boolean DISABLE_CHAR_CACHE = 
      Boolean.getBoolean("mgui.fonts.char.cache.disable");
 
  static {
    // Published at class load so the version can be read from the system properties.
    System.getProperties().put("mgui.version", PGUIUtilities.MGUI_VERSION);
  }
  
  /**
   * Returns <code>boolean</code> value from
   * the system property defined by argument
   * string name or the default boolean value
   * in case this system property doesn't exist.
   * 
   * @param prop the name of the system property
   * @param def the default boolean value if the 
   * system property has not been set.
   * 
   * @return <code>boolean</code> value.
   */
  public static boolean getBooleanDefault(String prop, boolean def) {
    // Boolean.getBoolean is true only for "true" in any case. A property set to any other value
    // yields false, not def.
    if(System.getProperty(prop) == null) {
      return def;
    } else {
      return Boolean.getBoolean(prop);
    }
  }

  /**
   * Factor that indicates the switch 
   * between the use of native time stamp 
   * and the default <code>System.currentTimeMillis()</code> for the mGUI time stamps. 
   * If <code>true</code>, the <code>com.zalnoren.util.time.Time.getTick()</code> is used; 
   * if <code>false</code>, the <code>System.currentTimeMillis</code> is used.
   */
  static final String USE_NATIVE_TIME_PROP = "mgui.use.native.time";
  /**
   * Unset means native ticks; see getBooleanDefault for how other values read.
   */
  static final boolean USE_NATIVE_TIME = getBooleanDefault(USE_NATIVE_TIME_PROP, true);

  public static FaultManager fm;
  
  
  /**
   * Width and height shrink by one so the lines fall on the last pixel inside the area: gray on
   * top and left, white on bottom and right.
   */
  public static void draw3DRect(Graphics g, int x, int y, int width, int height) {
    width--;
    height--;
    g.setColor(Color.gray);
    g.drawLine(x, y, x, y+height);
    g.drawLine(x, y, x+width, y);
    g.setColor(Color.white);

    g.drawLine(x, y+height, x+width, y+height);
    g.drawLine(x+width, y, x+width, y+height);
  }

  private static EventListenerList listeners;
  private static Class sharedContext$propertyChangeListener;

  public static synchronized void addSharedPropertyChangeListener(PropertyChangeListener listener) {
    if (listeners == null) {
      listeners = new EventListenerList();
    }
    // The listener class is resolved once by name and cached.
    listeners.add((sharedContext$propertyChangeListener==null
        ?(sharedContext$propertyChangeListener =
        classForName("com.zalnoren.mgui.event.PropertyChangeListener")):sharedContext$propertyChangeListener), listener);
  }

  public static synchronized void removeSharedPropertyChangeListener(PropertyChangeListener listener) {
    if (listeners != null) {
      listeners.remove((sharedContext$propertyChangeListener==null
          ?(sharedContext$propertyChangeListener =
          classForName("com.zalnoren.mgui.event.PropertyChangeListener")):sharedContext$propertyChangeListener), listener);
    }
  }

  /**
   * Notify all listeners that have registered interest for
   * notification on this event type. An event instance
   * is created for each listener using the parameters passed into
   * the fire method.
   */
  protected static void fireSharedPropertyChangeEvent(Object propertyName, Object oldValue, Object newValue) {
    if (listeners != null) {
      // Listeners get the key's toString(), so different keys that print the same look alike to
      // them.
      String pName = propertyName.toString();
      Object[] listens = listeners.getListenerList();
// Process the listeners last to first, notifying
// those that are interested in this event
      for (int i = listens.length-2; i>=0; i-=2) {
        if (listens[i]!=null) {
          if(listens[i]==(sharedContext$propertyChangeListener ==null
              ?(sharedContext$propertyChangeListener =
              classForName("com.zalnoren.mgui.event.PropertyChangeListener")):sharedContext$propertyChangeListener)){
            // A failing listener must not keep the rest from being notified. Its error is logged
            // only when Env.DEBUG is set.
            try {
              PropertyChangeEvent pce = PropertyChangeEvent.getInstance(listens[i + 1], pName, oldValue, newValue);
              ((PropertyChangeListener)listens[i + 1]).propertyChange(pce);
              // The event goes back to the pool right after the call, so a listener must not keep
              // it.
              PropertyChangeEvent.recycle(pce);
            } catch (Throwable t) {
              if(Env.DEBUG) {
                log(1, "", t);
              }
            }
          }
        }
      }
    }
  }

  private static Hashtable sharedContext = new Hashtable();

  /**
   * Returns the object associated with this identifier.
   *
   * @param identification instance identification.
   */
  public static Object sharedContextGet(Object identification) {
    return (identification==null?null:sharedContext.get(identification));
  }


  /**
   * Associates the identification object with the object.
   * If the identification object has already been
   * assigned an object, the previous object is replaced.
   * PropertyChangeEvent will be dispatched to event
   * listeners.
   *
   * @param identification instance will identify the object.
   * @param object to be associated with that instance.
   */
  public static synchronized void sharedContextPut(Object identification, Object object) {
    if(identification==null) return;
    // A null object removes the key. Either way the previous value, null if there was none, is
    // passed as the old value. Listeners run on the caller's thread while the class lock is held.
    fireSharedPropertyChangeEvent(identification,
                                  (object==null?sharedContext.remove(identification):
        sharedContext.put(identification, object)), object);
  }

  /**
   * Returns true if current thread has type EventDispatchThread or
   * subtype and false otherwise.
   *
   * @return true if thread of type EventDispatchThread.
   */
  public static boolean isEventDispatchThread() {
    // Subclasses count too, so application dispatch threads are included.
    return (Thread.currentThread() instanceof EventDispatchThread);
  }

  /**
   * Returns true if the current thread is the Env event queue thread.
   *
   * @return true if thread of type Env event queue dispatch thread.
   */
  public static boolean isEnvEventDispatchThread() {
    return Thread.currentThread() ==
        Env.getShared().getEventQueueController().getEventQueueThread();
  }

  /**
   * Returns true if the current thread is event dispatch thread of type
   * other than the Env's event queue thread.
   *
   * @return true if thread of type application event queue dispatch thread.
   */
  public static boolean isAppEventDispatchThread() {
    Thread t = Thread.currentThread();
    // True only for dispatch threads other than the Env queue thread.
    return t instanceof EventDispatchThread
        && t != Env.getShared().getEventQueueController().getEventQueueThread();
  }

  private static Font fCache = null;
  private static int[] cacheWidths;

  public static int computeStringWidth(Font font, String s) {
    if(DISABLE_CHAR_CACHE) return font.getStringWidth(s); //do not use chars width cache.

    // Only the last font's width table is kept, so alternating between two fonts reloads it on
    // every call.
    if (font != fCache) {
      cacheWidths = font.getWidths();
      fCache = font;
    }
    int[] cacheWidth = cacheWidths;
    int stringLength = s.length();
    int stringWidth = 0;
    for (int i=0; i < stringLength; i++) {
      char ch = s.charAt(i);
      // The table is indexed by char code and used only for codes 0..255. A single char above that
      // sends the whole string to the font.
      if (ch > 255) {
        return font.getStringWidth(s);
      } else {
        stringWidth += cacheWidth[ch];
      }
    }
    return stringWidth;
  }

  /**
   * Draws multi-line text in the specified graphics according to the alignment.
   * Are interpreted: <b>"\r\n"</b> new line characters.
   * Valid alignment values:
   * <p><ul>
   * <li> 2 (left)  </li>
   * <li> 4 (right) </li>
   * <li> 0 (center)</li>
   * </ul></p>
   */
  public static void drawMultilineString(Graphics g, String text, int startX, int startY, int width, int alignment, int lineSpace, char mnemonic) {
    String str = text;
    int mnemLower = -1;
    int mnemUpper = -1;
    int mnemPos = -1;
    char mnem = mnemonic;

    boolean mpainted = true;
    Font f = g.getFont();

    // Delimiters come back as tokens so blank lines can be told apart. "a\n\nb" gives a, \n, \n,
    // b: the first \n ends line "a", the second makes an empty line, then "b" follows. A \r is
    // skipped, so "\r\n" counts as one break.
    StringTokenizer st = new StringTokenizer(str, "\r\n", true); // '\r\n' - newline delimiters
    // prev is true at the start and after a break, so a leading "\n" also yields an empty first
    // line.
    boolean prev = true;
    while (st.hasMoreTokens()) {
      str = st.nextToken();

      if (str.equals("\r")) {
        continue;
      }

      if (str.equals("\n")) {
        if (prev) {
          str = "";
        } else {
          prev = true;
          continue;
        }
      } else {
        prev = false;
      }

      // Only the first line holding the mnemonic, in either case, gets it underlined. Once it is
      // painted the search stops.
      if(mpainted) {
        char mnemLower_c = Character.toLowerCase(mnem);
        char mnemUpper_c = Character.toUpperCase(mnem);
        mnemLower = str.indexOf(mnemLower_c);
        mnemUpper = str.indexOf(mnemUpper_c);
        if(mnemLower != -1) {  //we have found the low case equivalent of the mnemonic.
          mnemPos = mnemLower;
          mnem = mnemLower_c;
        } else if(mnemUpper != -1) {
          mnemPos = mnemUpper;
          mnem = mnemUpper_c;
        } else {
          mnemPos = -1;
        }
      }
      
      int curL;

      // Any alignment other than 0, 2 or 4 draws nothing and does not advance startY.
      switch (alignment) {
        case 2: // left
          g.drawString(str, startX, startY);
          if (mnem != 0 && mnemPos != -1 && mpainted) {
            paintMnemonic(g, str, startX, startY, mnem);
            mpainted = false;
          }
          startY += f.getHeight() + lineSpace;
          break;
        case 0: // center
          // Example: width 100 and a line 40 wide give an x offset of 50 - 20 = 30.
          curL = computeStringWidth(f, str);
          g.drawString(str, startX + (width /2 - curL/2), startY);

          if (mnem != 0 && mnemPos != -1 && mpainted) {
            paintMnemonic(g, str, startX + (width /2 - (curL/2)), startY, mnem);
            mpainted = false;
          }

          startX += (width /2 - curL/2);
          startX -= (width /2 - curL/2);
          startY += f.getHeight() + lineSpace;
          break;
        case 4: // right
          curL = computeStringWidth(f, str);
          g.drawString(str, startX + (width - curL), startY);
          if (mnem != 0 && mnemPos != -1 && mpainted) {
            paintMnemonic(g, str, startX + (width - curL), startY, mnem);
            mpainted = false;
          }

          startX += (width - curL);
          startX -= (width - curL);
          startY += f.getHeight() + lineSpace;
          break;
      }
    }
  }
  
  /**
   * Callers pass a mnemonic known to occur in str. Otherwise indexOf would give -1 and substring
   * would throw. The underline is one pixel high at startY+1.
   */
  private static void paintMnemonic(Graphics g, String str, int startX, int startY, char mnem) {
    Font f = g.getFont();
    int mnemonicPos = str.indexOf(mnem);
    g.fillRect(startX + computeStringWidth(f, str.substring(0, mnemonicPos)), 
           startY+1, f.getCharWidth(str.charAt(mnemonicPos)), 1);
  }

  /**
   * Tests the text for a multi-line parts.
   */
  public static boolean isMultilineString(String text) {
    return (text.indexOf('\n') != -1);
  }

  /**
   * Counts '\n' only, so "a\n" is 2 lines and a lone "\r" is not a break.
   */
  public static int getMultilineNumber(String str) {
    int retNum = 1;
    int textLength = str.length();

    int inx = str.indexOf('\n');
    while ((inx >= 0) && (inx < textLength)) {
      retNum++;
      inx = str.indexOf('\n', inx + 1);
    }
    return retNum;
  }

  /**
   * Width of the widest '\n'-separated line. For "ab\ncdef" it is the larger of the widths of "ab"
   * and "cdef". A trailing "\n" adds no empty last line, and text with no '\n' gives its full
   * width.
   */
  public static int getLongestSubstringWidth(String text, Font f) {
    int maxW = 0;
    int realWidth = computeStringWidth(f, text);
    int prevIndex = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        String sub = text.substring(prevIndex, i);
        if (prevIndex == 0) {
          maxW = computeStringWidth(f, sub);
        } else {
          maxW = Math.max(maxW, computeStringWidth(f, sub));
        }
        prevIndex = i + 1;
      } else if (i == text.length() - 1) {
        realWidth = computeStringWidth(f, text.substring(prevIndex, i + 1));
      }
    }

    if (text.endsWith("\n")) {
      return maxW;
    } else {
      return Math.max(maxW, realWidth);
    }
  }

  /**
   * Returns cutted substring of the one that is showed as to be fited to the specified
   * width. Substring is cut with '...' replacements.
   * Method makes effort to use the the cut as balanced as possible. Small classical <br>
   * illustration: <br>
   * 0: ABCDEFabcdef0123456...<br>
   * 1: ABCDEFabcdef...<br>
   * 2: ABCDEF...<br>
   * 3: ABC... <br>
   * 4: A...<br>
   * Instead of simple one way cut:<br>
   * 0: ABCDEFabcdef0123456...<br>
   * 1 ABCDEFabcdef...<br>
   * 2 ABCDEFabcd...<br>
   * 3 ABCDEFab...<br>
   * 4 ABCDEFa...<br>
   * 5 ABCDE...<br>
   * 6 ABCD...<br>
   * 7 ABC...<br>
   * 8 AB...<br>
   * 9 A...<br>
   * When the availableWidth is with zero or negative value returns empty result.
   */
  private static String cutString(Font f, String v, int availableWidth) {
    if (availableWidth <= 0) {
      return "";
    }
    // null gives sLen -1, so null is returned as is. An empty string is returned empty.
    int sLen = ((v != null)?v.length():-1);
    if (sLen <= 0) {
      return v;
    }
    if (computeStringWidth(f, v) <= availableWidth) {
      return v;
    }
    int dotsWidth = computeStringWidth(f, "...");
    int beginIndex = 0;
    // The first try keeps the front half, rounded up: 11 chars start with 6. Each chunk that fits
    // is appended, and the next chunk of the same length is tried. A chunk that does not fit is
    // halved. The loop ends when the chunk shrinks to nothing or the fit is exact.
    int currentLength = sLen / 2 + (sLen % 2);
    int gotW = 0;
    int diff = 0;
    int lw;
    int total;
    StringBuffer result = new StringBuffer();
    String newStr;
    while (beginIndex != currentLength) {
      newStr = v.substring(beginIndex, currentLength);
      lw = computeStringWidth(f, newStr);
      total = gotW + lw + dotsWidth;
      if (total <= availableWidth) {
        result.append(newStr);
        gotW += lw;
        diff = currentLength - beginIndex;
        beginIndex = currentLength;
        currentLength += diff;
        if (currentLength > sLen) {
          currentLength = sLen;
        }
      } else {
        currentLength = ((currentLength - beginIndex) / 2) + beginIndex;
      }
      if (total == availableWidth) { // exact fit, nothing more can be added
        break;
      }
    }
    // "..." is always appended. If even the dots do not fit, the result is just "..." and is wider
    // than availableWidth.
    return result.append("...").toString();
  }

  /**
   * Positions the text and image rectangles within the bounds according to the alignments.
   * Alignment values: 0 (center), 1 (top), 2 (left); any other value means bottom or right.
   */
  private static void evaluateLayout(int align,
                                     int textAlign,
                                     int hAlign,
                                     int textHAlign,
                                     Rectangle bounds,
                                     Rectangle imageRect,
                                     Rectangle textRect,
                                     int gab) {
    // Text coordinates are set relative to the image's own top-left as 0,0. Example: image 20x20,
    // text 30x10, gab 4, text on the right (4) and vertically centred (0) puts the text at 24,5.
    if(textHAlign == 2) { //the text should cover the left part of the image.
      textRect.x = 0 - (textRect.width + gab);
    } else if((textHAlign == 0)) { //the text should cover the imageRect.
      textRect.x = imageRect.width /2 - textRect.width /2;
    } else { //the text should be on the right edge of the imageRect.
      textRect.x = 0 + imageRect.width + gab;
    }

    if(textAlign == 1) { // top
      if(textHAlign != 0) {
        textRect.y = 0;//match image top
      } else {
        textRect.y = 0 - (textRect.height + gab);//upper
      }
    } else if(textAlign == 0) {
      textRect.y = imageRect.height /2 - textRect.height /2;
    } else { // bottom
      if(textHAlign != 0) {
        textRect.y = imageRect.height - textRect.height;//match image bottom
      } else {
        textRect.y = imageRect.height + gab;//lower
      }
    }

    // tx, ty, sw and sh form the box around both rectangles, and that box, not the image alone, is
    // placed in bounds. In the example above the box is 54x20 at 0,0. With hAlign 0 and bounds
    // 0,0,100,40, dx is 50 - 27 = 23.
    int tx = Math.min(imageRect.x, textRect.x);
    int ty = Math.min(imageRect.y, textRect.y);

    int sw = Math.max((imageRect.x + imageRect.width), (textRect.x + textRect.width)) - tx;
    int sh = Math.max((imageRect.y + imageRect.height), (textRect.y + textRect.height)) - ty;
    int dx = 0, dy = 0;
    // Alignment 2 is left, 0 is centre and any other value is right. Vertically, 1 is top, 0 is
    // centre and any other value is bottom.
    if(hAlign == 2) {
      dx = (bounds.x) - tx;
    } else {
      if(hAlign == 0) {
        dx = bounds.x + bounds.width /2 - (tx + sw /2);
      } else {
        dx = (bounds.x + bounds.width) - (tx + sw);
      }
    }
    textRect.x += dx;
    imageRect.x += dx;

    if((align == 1)) {
      dy = bounds.y - ty;
    } else {
      if(align == 0) {
        dy = bounds.y + bounds.height /2 - (ty + sh /2);
      } else {
        dy = (bounds.y + bounds.height) - (ty + sh);
      }
    }

    textRect.y += dy;
    imageRect.y += dy;
  }

  /**
   * Utility method to layout CompoundLabel with text and image.
   *
   * @param align vertical align of the label within the bounds.
   * @param hAlign horizontal align of the label within the bounds.
   * @param textAlign vertical text align according to the image rect.
   * @param textHAlign horizontal text align according to the image rect.
   * @param textRect the rectangle that receives the text location and size.
   * @param imageRect the rectangle that receives the image location and size.
   * @param iconTextGap gap between the image and the text
   * @return the text, possibly cut to fit
   */
  public static String layoutCompoundLabel(final Font font,
                                            String text,
                                            Image image,
                                            final int align,
                                            int hAlign,
                                            int textAlign,
                                            int textHAlign,
                                            final Rectangle bounds,
                                            final Rectangle imageRect,
                                            final Rectangle textRect,
                                            int iconTextGap,
                                            final boolean clip) {
    return layoutCompoundLabel(font, text, image, align, hAlign, textAlign, textHAlign, 0, bounds, imageRect, textRect, iconTextGap, clip);
  }
  
  public static String layoutCompoundLabel(final Font font,
                                            String text,
                                            Image image,
                                            final int align,
                                            int hAlign,
                                            int textAlign,
                                            int textHAlign,
                                            int multilineTextGap,
                                            final Rectangle bounds,
                                            final Rectangle imageRect,
                                            final Rectangle textRect,
                                            int iconTextGap,
                                            final boolean clip) {

    // 10 and 11 (leading, trailing) are mapped to left and right, so leading always means left
    // here.
    switch(hAlign) {
      case 10: // leading -> left
        hAlign = 2; break;
      case 11: // trailing -> right
        hAlign = 4; break;
    }

    switch(textHAlign) {
      case 10: // leading -> left
        textHAlign = 2; break;
      case 11: // trailing -> right
        textHAlign = 4; break;
    }

    boolean nullText = (text == null || text.length() == 0);
    // The gap applies only when there is both text and an image.
    int gab = 0;
    if(!nullText) {
      if(image != null) {
        gab = iconTextGap;
      }
    }
    final Rectangle tRect = textRect;
    final Rectangle iRect = imageRect;
    if(image != null) {
      imageRect.width = image.getWidth();
      imageRect.height = image.getHeight();
    } else {
      // iRect is the same object as imageRect, and tRect the same as textRect, so both names write
      // into the caller's rectangles.
      iRect.height = 0;
      iRect.width = 0;
    }

    if(!nullText) {
      int textLines = getMultilineNumber(text);

      tRect.width = (textLines > 1 ? (getLongestSubstringWidth(text, font)) : computeStringWidth(font, text));
      // Example: 3 lines, font height 12, multilineTextGap 2 gives 36 + 4 = 40.
      tRect.height = (font.getHeight() * textLines) + (multilineTextGap * (textLines - 1));
      // Centred text may overlap the image, so it gets the full bounds width. Text beside the
      // image gets what is left after the image and the gap.
      int maxWidth =
          (textHAlign == 0 ? bounds.width : (bounds.width - (iRect.width + gab)));
      if(tRect.width > maxWidth) {
        // cut text
        String txt = "";
        if(textLines > 1) {
          // Lines are split on the characters of line.separator, and runs of them collapse, so
          // empty lines are dropped from the cut text. Each line is cut on its own and rejoined
          // with line.separator.
          String lineSeparator = System.getProperty("line.separator");
          StringTokenizer stok = new StringTokenizer(text, lineSeparator);
          while(stok.hasMoreElements()) {
            txt = txt + cutString(font, stok.nextToken(), maxWidth) +
                  (stok.hasMoreElements() ? lineSeparator : "");
          }
          text = txt;
          tRect.width = getLongestSubstringWidth(text, font);
        } else if(computeStringWidth(font, text) > maxWidth) { //one line text
          // With clip the text is kept whole and only its rectangle is narrowed to maxWidth.
          // Painting must clip the rest.
          if(clip) {
            tRect.width = maxWidth;
          } else {
            text = cutString(font, text, maxWidth);
            tRect.width = computeStringWidth(font, text);
          }
        }
      }
    } else {
      tRect.height = 0;
      tRect.width = 0;
      // Empty or null text comes back as "", never null.
      text = "";
    }
    
    evaluateLayout(align,
                   textAlign,
                   hAlign,
                   textHAlign,
                   bounds,
                   iRect,
                   tRect,
                   gab);
    return text;
  }

  public static Rectangle convertRectangle(Focusable source, Rectangle rect,
      Focusable target) {
    // The intermediate point goes back to the pool. The returned rectangle is a pooled one that
    // the caller owns.
    Point p = convertPoint(source, rect.x, rect.y, target);
    Rectangle r = Rectangle.getRectangle(p.x,p.y, rect.width, rect.height);
    Recycler.recycle(p);
    return r;
  }

  /**
   * The function compute the union of the rect
   * and the given rectangle dimensions
   *
   * @param x the x co-ordinate of the top left
   * @param y the y co-ordinate of the top left
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param rect Rectangle is set to the union rectangle
   */
  public static Rectangle computeUnion(int x, int y, int width, int height, final Rectangle rect) {
    // rect is overwritten with the union and returned. Example: 0,0,10,10 with 5,5,10,10 becomes
    // 0,0,15,15.
    int rx = rect.x;
    int rw = rx+rect.width;
    int x1 = (x < rx) ? x : rx;
    int x2 = ((x+width) > rw) ? x+width : rw;

    int ry = rect.y;
    int rh = ry+rect.height;
    int y1 = (y < ry) ? y : ry;
    int y2 = ((y+height) > rh) ? y+height : rh;

    rect.x = x1;
    rect.y = y1;
    rect.width = x2 - x1;
    rect.height = y2 - y1;
    return rect;
  }

  /**
   * Function that intersect a given rectangle with
   * dimension passed in parameters and sets the
   * intersection rectangle to rect
   *
   * @param x the x co-ordinate of the top left
   * @param y the y co-ordinate of the top left
   * @param width the width of the rectangle
   * @param height the height of the rectangle
   * @param rect Rectangle is set to the intersection one
   */
  public static Rectangle computeIntersection(int x, int y, int width, int height, Rectangle rect) {
    // rect is overwritten. Touching or disjoint rectangles give 0,0,0,0, not a zero-size rectangle
    // at the shared edge. Example: 0,0,10,10 with 5,5,10,10 gives 5,5,5,5.
    int r2x = rect.x;
    int r2w = r2x+rect.width;

    int x1 = (x > r2x) ? x : r2x;
    int x2 = ((x+width) < r2w) ? (x+width) : r2w;

    int r2y = rect.y;
    int r2h = r2y+rect.height;

    int y1 = (y > r2y) ? y : r2y;
    int y2 = ((y+height) < r2h) ? (y+height) : r2h;

    width = x2 - x1;
    height = y2 - y1;

    // Check for empty rect
    if ( width<=0 || height<=0 ) {
      rect.x = rect.y = rect.width = rect.height = 0;
    } else {
      rect.x = x1;
      rect.y = y1;
      rect.width = width;
      rect.height = height;
    }
    return rect;

  }

  /**
   * Get if the rectangle by the first parameter
   * contains the second rectangle by given parameters
   *
   * @param r1 the check rectangle
   * @param r2 the rectangle that is checked
   * @return true if the rectangle is contained
   */
  public static final boolean isRectangleContainingRectangle(final Rectangle r1, final Rectangle r2) {
    // Edges are inclusive, so a rectangle contains itself.
    return (r2.x >= r1.x) && (r2.y >= r1.y) &&
        ((r2.x + r2.width) <= (r1.x + r1.width)) &&
        ((r2.y + r2.height) <= (r1.y + r1.height));
  }

  /**
   * Returns the parts of rect not covered by obstacle as up to four non-overlapping pieces: a
   * full-width strip above, a full-width strip below, and left and right pieces in the band
   * between. Example: 0,0,10,10 minus 3,3,4,4 gives 0,0,10,3; 0,7,10,3; 0,3,3,4; and 7,3,3,4. A
   * null obstacle, no overlap or full cover gives an empty array.
   */
  public static Rectangle[] computeDifference( final Rectangle rect, final Rectangle obstacle){
    if(obstacle==null || !rect.intersects(obstacle) || isRectangleContainingRectangle(obstacle, rect)) {
      return new Rectangle[0];
    }
    Rectangle a1 = null;
    Rectangle a2 = null;
    Rectangle a3 = null;
    Rectangle a4 = null;
    int result = 0;

    int height = (obstacle.y-rect.y);
    if(height > 0) {
      a1 = Rectangle.getRectangle(rect.x, rect.y, rect.width, height);
      result++;
    }

    int y2 = obstacle.y+obstacle.height;
    height = rect.height - (y2-rect.y);
    if(height > 0 && y2 < rect.y+rect.height) {
      a2 = Rectangle.getRectangle(rect.x, y2, rect.width, height);
      result++;
    }

    // y1..y2 is the band where obstacle and rect overlap vertically. Side pieces are kept to it so
    // they do not overlap the strips above and below.
    int y1 = (obstacle.y > rect.y) ? obstacle.y : rect.y;
    y2 = ((y2 < rect.y+rect.height) ? y2 : rect.y+rect.height);

    height = y2 - y1;

    int width = obstacle.x-rect.x;
    if(width > 0 && height > 0) {
      a3 = Rectangle.getRectangle(rect.x, y1, width, height);
      result++;
    }

    int x2 = obstacle.x+obstacle.width;
    width = rect.width - (x2-rect.x);
    if(width > 0) {
      a4 = Rectangle.getRectangle(x2, y1, width, height);
      result++;
    }
    Rectangle[] difs =  new Rectangle[result];
    int index = 0;
    if(a1 != null) {
      difs[index++] = a1;
    }
    if(a2 != null) {
      difs[index++] = a2;
    }
    if(a3 != null) {
      difs[index++] = a3;
    }
    if(a4 != null) {
      difs[index++] = a4;
    }
    return difs;
  }

  /**
   * Posts an event that calls <code>notify()</code> on the given object
   * from the event dispatch thread.
   *
   * @param o the object to be notified.
   */
  public static void notifyLater(Object o) {
    notifyLater(o, (EventQueue)null);
  }

  /**
   * Posts an event that calls <code>notify()</code> on the given object
   * from the event dispatch thread of the given queue.
   *
   * @param o the object to be notified.
   * @param eventQueue the queue to post to; if <code>null</code>, the queue of the
   * current event dispatch thread or the Env queue is used.
   */
  public static void notifyLater(Object o, EventQueue eventQueue) {
    if(o == null) {
      throw new NullPointerException("Object cannot be null!");
    }
    // The object is passed as the lock with no runnable. Dispatching the event just calls
    // o.notify() on the dispatch thread while holding o's monitor.
    RunEvent re = RunEvent.getRunEvent(null, o, false);
    if(eventQueue == null) {
      // From a dispatch thread the event goes to that thread's own queue, so an application thread
      // keeps its work off the Env queue.
      if(isEventDispatchThread()) {
        ((EventDispatchThread)Thread.currentThread()).
            getEventQueue().postEvent(re);
      } else {
        Env.getShared().postEvent(re);
      }
    } else {
      eventQueue.postEvent(re);
    }
  }


  /**
   * Posts the runnable to be run later. It is posted to the queue of the
   * current thread if this is an EventDispatchThread, or to the Env queue otherwise.
   *
   * @param runnable this is called by the EventDispatchThread.
   */
  public static void invokeLater(Runnable runnable) {
    invokeLater(runnable, (EventQueue)null);
  }

  /**
   * Posts the runnable to be run later on the passed EventQueue.
   *
   * @param runnable this is called by the EventDispatchThread.
   * @param eventQueue the queue to post to; if <code>null</code>, the default is used.
   */
  public static void invokeLater(Runnable runnable, EventQueue eventQueue) {
    if(runnable == null) {
      throw new NullPointerException("Runnable cannot be null!");
    }
    RunEvent re = RunEvent.getRunEvent(runnable, null, false);
    if(eventQueue == null) {
      if(isEventDispatchThread()) { // posted in the main or application contexts
        ((EventDispatchThread)Thread.currentThread()).
            getEventQueue().postEvent(re);
      } else {
        Env.getShared().postEvent(re);
      }
    } else {
      eventQueue.postEvent(re);
    }
  }

  /**
   * Posts the runnable on the Env event queue and blocks until it has been run.
   * Throws an Error when called from the dispatch thread of that queue.
   */
  public static void invokeAndWait(Runnable runnable) throws InterruptedException {
    invokeAndWait(runnable, (EventQueue)null);
  }
  
  /**
   * Posts the runnable on the specified EventQueue and blocks until it has been run.
   * Throws an Error when called from the dispatch thread of that queue.
   */
  public static void invokeAndWait(Runnable runnable, EventQueue eventQueue) 
                    throws InterruptedException {
    invokeAndWait(runnable, eventQueue, 0l);
  }

  public static void invokeAndWait(Runnable runnable, EventQueue eventQueue, long timeout)
                    throws InterruptedException {
    if(runnable == null) {
      throw new NullPointerException("Runnable cannot be null!");
    }
    EventQueue  tmpQueue;
    if(eventQueue != null) {
      tmpQueue = eventQueue;
    } else {
      tmpQueue = (EventQueue)Env.getShared().getEventQueueController().getEventQueueObject();
    }
    // Only the queue this thread dispatches itself is refused. A dispatch thread of another queue
    // may still wait here.
    if(isEventDispatchThread() && ((EventDispatchThread)Thread.currentThread()).getEventQueue() == tmpQueue) {
      throw new Error("Calling invokeAndWait from the event dispatching thread can cause deadlock");
    }
    Object lock = new Object();
    // The event is posted while this thread holds the lock, so the dispatch thread cannot reach
    // lock.notify() until wait() has released the lock. Posting outside the block could let the
    // notify happen before the wait, and with a zero timeout the caller would then block for good.
    synchronized (lock) {
      tmpQueue.postEvent(RunEvent.getRunEvent(runnable, lock, false));
      // A timeout of 0 waits until the runnable has run. A positive timeout can return before it
      // has run, with no sign of which happened.
      lock.wait(timeout);
    }
  }
  
  /**
   * Return the deepest component at the specified <code>x</code> and <code>y</code> coordinates
   * relative the <code>src</code> component coordinate system
   *
   * @param src component that should be the last reference in the event chain
   * @param x coordinate
   * @param y coordinate
   */
  public static PComponent getDeepestComponentAt(PComponent src, int x, int y) {
    // x and y are in src's coordinates. Each child gets them shifted by its own bounds.
    if(src == null || !src.isVisible() || !src.isPainting() || !src.contains(x, y)) {
      return null;
    }
    // A component that captures the point is returned without looking at its children.
    if(src.captures(x, y)) {
      return src;
    }
      
    int count = src.getComponentCount();
    PComponent captured;
    PComponent curChild;
    Rectangle curBounds;
    // Children are tried in index order and the first hit wins. If none hits, src itself is the
    // answer.
    for (int i=0; i < count; i++) {
      curChild = src.getComponent(i);
      if(curChild != null && curChild.isVisible() && curChild.isPainting()) {
        curBounds = curChild._bounds;
        captured = getDeepestComponentAt(curChild, x - curBounds.x, y - curBounds.y);
        if(captured != null && captured.isVisible() && captured.isPainting()) {
          return captured;
        }
      }
    }
    return src;
  }

  /**
   * Return new <code>MouseEvent</code> having the same id and relative coordinates
   * as the argument <code>mouseEvent</code>. The <code>srcComponent</code> reference
   * is converted to the passed <code>dstComponent</code>
   */
  public static MouseEvent convertMouseEvent(PComponent srcComponent,
                                             MouseEvent mouseEvent,
                                             PComponent dstComponent) {
    Point converted = PGUIUtilities.convertPoint((Focusable)srcComponent,
                              mouseEvent.getX(),
                              mouseEvent.getY(),
                              (Focusable)dstComponent);
    // The new event is created, not pooled, so the caller owns it. Only the converted point is
    // recycled.
    MouseEvent retVal = new MouseEvent(dstComponent,
                                       mouseEvent.getID(),
                                       mouseEvent.getWhen(),
                                       mouseEvent.getModifiers(),
                                       converted.x,
                                       converted.y,
                                       mouseEvent.getClickCount(),
                                       mouseEvent.isPopupTrigger());
    Recycler.recycle(converted);
    return retVal;
  }

  /**
   * Convert point at the <code>x, y</code> coordinates relative coordinate
   * system of the <code>srcComponent</code> to the corresponding point
   * relative to the coordinate system of the <code>dstComponent</code>.
   * Note: both components should be descendants of the same Desktop.
   */
  public static Point convertPoint(Focusable srcComponent,
                                   int x, int y,
                                   Focusable dstComponent) {
    Point temp = Point.getPoint(x, y);
    Point retVal = convertPoint(srcComponent, temp, dstComponent);
    Recycler.recycle(temp);
    return retVal;
  }

  public static Point convertPoint(PComponent srcComponent, int x, int y,
      PComponent dstComponent) {
    return convertPoint((Focusable)srcComponent, x, y, (Focusable)dstComponent);
  }

  /**
   * Convert point at the specified <code>p</code> coordinates (corresponding
   * the <code>srcComponent</code> coordinate system) to the corresponding
   * point relative to the coordinate system of the <code>dstComponent</code>.
   */
  public static Point convertPoint(Focusable srcComponent, Point p, Focusable dstComponent) {

    if(srcComponent == null) {
      throw new Error("Source component cannot be null.");
    }
    if(dstComponent == null) {
      throw new Error("Destination component cannot be null.");
    }


    // create a copy not to affect the argument variable
    Point retVal = Point.getPoint(p.x, p.y);

    // The result is always a new pooled point, even when source and target match, so the caller
    // can recycle it without affecting p.
    if(srcComponent == dstComponent) return retVal;
    //convert to screen
    convertPointToScreen(retVal, srcComponent);

    //convert from screen to destination component coordinates
    convertPointFromScreen(retVal, dstComponent);

    return retVal;
  }


  /**
   * Convert point to relative the current desktop coordinate system
   * @param p point to convert
   */
  public static void convertPointToScreen(Point p, Focusable srcComponent) {
    convertComponentPoint(p, srcComponent, false);
  }

  /**
   * Convert the point passed by the <code>p</code> argument from
   * the current desktop relative coordinate system to the coordinate system
   * of the passed <code>Focusable</code> component.
   */
  public static void convertPointFromScreen(Point p, Focusable dstComponent) {
    convertComponentPoint(p, dstComponent, true);
  }

  private static void convertComponentPoint(Point p, Focusable component,
                                            boolean isPointFromScreen) {
    // Offsets are summed along focusable parents up to the current desktop, whose own offset is
    // left out. Example: a component at 10,5 in a parent at 20,30 that sits in the desktop turns
    // local 0,0 into 30,35. A component not under that desktop is walked up to its root.
    Desktop desk = Env.getShared().getCurrentDesktop();
    Focusable current = component;

    if(desk == null) {
      throw new NullPointerException("Must have an active desktop to convert points!");
    }
    while(current != null) {
      if(current == desk) {
        break;
      }
      p.x += (isPointFromScreen) ? -current.getX() : current.getX();
      p.y += (isPointFromScreen) ? -current.getY() : current.getY();
      current = current.getFocusableParent();
    }
  }

  /**
   * Test whether this mouse event occurred
   * due to left mouse button.
   */
  public static boolean isLeftMouseButton(MouseEvent mouseEvent) {
    return (mouseEvent.getModifiers() & 0x40) != 0;
  }
  
  /**
   * This is the convenience method to test whether 
   * the middle mouse button was pressed. 
   */
  public static boolean isMiddleMouseButton(MouseEvent mouseEvent) {
    return (mouseEvent.getModifiers() & 0x100) != 0;
  }
  
  /**
   * Test whether 
   * the right mouse button was pressed. 
   */ 
  public static boolean isRightMouseButton(MouseEvent mouseEvent) {
    return (mouseEvent.getModifiers() & 0x80) != 0;
  }

  /**
   * Updates UI for the given component and all its children recursively.
   *
   * @param c The component to update.
   */
  public static void updateComponentTreeUI(PComponent c) {
    // Children are updated before their parent's updateUI(). Every subtree is invalidated,
    // validated and repainted at its own level on the way up.
    updateComponentTreeUIImpl(c);
    c.invalidate();
    c.validate();
    c.repaint();
  }

  private static void updateComponentTreeUIImpl(PComponent c) {
    PComponent[] children = c.getComponents();
    if (children != null) {
      for (int i = 0; i < children.length; i ++) {
        updateComponentTreeUI(children[i]);
      }
    }
    c.updateUI();
  }

  /**
   * Draws doted rectangle according to the arguments
   * @param g the provided graphics object
   *
   * @param x the x co-ordinate of the top left point of
   * the rectangle
   *
   * @param y the y co-ordinate of the top left  point of
   * the rectangle
   *
   * @param width the width of the rectangle
   * @param height the heigth of the rectangle
   */
  public static void drawDashedRect(final Graphics g,
                                    final int x,
                                    final int y,
                                    final int width,
                                    final int height) {
    // Negative sizes are flipped, so x and y may be any corner.
    int sX = width<0?x+width:x;
    int sY = height<0?y+height:y;
    int w = width<0?-width:width;
    int h = height<0?-height:height;

    int endPointX = sX+w;
    int endPointY = sY+h;

    int l;
    // Dots go on every other pixel, starting one pixel in from the corner. The top edge is at y,
    // the right at x+w-1, the bottom at y+h-1 and the left at x.
    for(l=sX+1 ; l<endPointX ; l+=2) {
      g.drawLine(l, sY, l, sY);
    }

    // continue the dash pattern around the corners
    boolean inc = l==(endPointX+1);
    // inc is true when the top row's last dot fell on the corner pixel. The right column then
    // starts one pixel lower to keep the two-pixel spacing. Example: x 0, width 6: top dots at 1,
    // 3 and 5, l ends at 7, so the column at x 5 starts at y+2.
    int pointToDraw = sX+w-1;

    for(l=sY+(inc?2:1) ; l<endPointY; l+=2) {
      g.drawLine(pointToDraw, l, pointToDraw, l);
    }

    inc = l==(endPointY+1);
    pointToDraw = sY+h-1;

    for(l=endPointX-(inc?3:2); l>=sX; l-=2) {
      g.drawLine(l, pointToDraw, l, pointToDraw);
    }

    inc = l==(sX-2);
    int counter = endPointY-(inc?2:1);

    for(l=sY+1 ; l<counter; l+=2) {
      g.drawLine(sX, l, sX, l);
    }
  }

  /**
   * Draws text under with and without the mnemonic.
   * Draw string at the <code>x</code> and <code>y</code> coordinates.
   */
  public static void drawString(Graphics g, String s,
                                int mnemonic, int x, int y) {
    g.drawString(s, x, y);
    // Codes 10, 13 and 0 mean no mnemonic.
    if (mnemonic != 10 && mnemonic != 13 && mnemonic != 0) {
      int indexC = s.indexOf(Character.toUpperCase((char)mnemonic));
      int indexS = s.indexOf(Character.toLowerCase((char)mnemonic));
      int underlinedIndex;
      // With both cases present the earlier index is underlined. With only one present, that one
      // is used.
      if (indexC == -1 || indexS == -1) {
        underlinedIndex = Math.max(indexC, indexS);
      } else {
        if (indexS < indexC) {
          underlinedIndex = indexS;
        } else {
          underlinedIndex = indexC;
        }
      }
      if (underlinedIndex != -1) {
        Font font = g.getFont();
        g.fillRect(x + font.getStringWidth(s.substring(0, underlinedIndex)),
                   y + font.getDescent() - 1,
                   font.getCharWidth(s.charAt(underlinedIndex)), 1);
      }
    }
  }

  /**
   * Removes a range of elements from this vector.
   * Moves any subsequent elements to the left
   * and reduces the size by the given amount.
   *
   * @param start index of first element to be removed.
   * @param count number of elements to remove.
   * @param vec vector of elements
   */
  public static void vectorRemoveRange(int start, int count, Vector vec) {
    // Requires start + count <= size. Example: size 10, start 2, count 3: elements 5..9 move to
    // 2..6 and the size drops to 7.
    int newSize = vec.size() - count;
    for (int i = start; i < newSize; i ++) {
      vec.setElementAt(vec.elementAt(i + count), i);
    }
    vec.setSize(newSize);
  }

  /**
   * Draws an image centered within the bounds
   */
  public static void drawCenteredImage(Graphics g, PComponent c, Image image, int x, int y, int w, int h) {
    if (g != null && image != null) {
      int newW = w;
      int newH = h;
      int imgH = image.getHeight();
      int imgW = image.getWidth();

      int drawX = x;
      int drawY = y;

      // Centring happens only on an axis where the area is larger. Otherwise the image starts at x
      // or y and runs past the area.
      if (newH > imgH) {
        drawY += (newH - imgH) / 2;
      }

      if (newW > imgW) {
        drawX += (newW - imgW) / 2;
      }

      g.drawImage(image, drawX, drawY);
    }
  }

  /**
   * Draws an image tiled in the bounds
   */
  public static void drawTiledImage(Graphics g, PComponent c, Image image, int x, int y, int w, int h) {
    if (g != null && image != null) {
      // copyArea duplicates pixels already on screen, so this path is taken only for an opaque or
      // absent component. Otherwise every tile is drawn.
      if (c == null || c.isOpaque()) {
        Rectangle cr = g.getClipBounds();
        int iWidth = image.getWidth();
        int iHeight = image.getHeight();

        // A 1x1 image is stretched over the whole clip.
        if ((iWidth == 1) && (iHeight == 1)) {
          g.drawImage(image, cr.x, cr.y, cr.width, cr.height);
        } else {
          // A one-pixel-wide image is stretched to width w and repeated downwards.
          if (iWidth == 1) {
            // tile vertically
            int top = y;
            int right = y + h;

            if (top < cr.y) {
              // Moves top to the last tile start at or above the clip top, keeping the tile grid.
              // Example: y 0, tile height 10 and clip top 25 give top 20.
              top += ((cr.y - top) / iHeight) * iHeight;
            }

            if (right > cr.y + cr.height) {
              right = cr.y + cr.height;
            }

            g.drawImage(image, x, top, w, iHeight);

            // The first tile then starts above the clip. A second tile is drawn so the band from
            // the clip top down one tile height is complete before it is copied downwards.
            if (top < cr.y) {
              // only partially visible - first copy
              if (top + iHeight < right) {
                // only partially visible - second copy
                g.drawImage(image, x, top + iHeight, w, iHeight);
              }

              top = cr.y;
            }

            copyAreaHeight(g, w, iHeight, cr.x, top, right - top);
          } else if (iHeight == 1) {
            // tile horizontally
            int left = x;
            int right = x + w;

            if (left < cr.x) {
              left += ((cr.x - left) / iWidth) * iWidth;
            }

            if (right > cr.x + cr.width) {
              right = cr.x + cr.width;
            }

            g.drawImage(image, left, y, iWidth, h);

            if (left < cr.x) {
              // only partially visible - first copy
              if (left + iWidth < right) {
                // only partially visible - second copy
                g.drawImage(image, left + iWidth, y, iWidth, h);
              }

              left = cr.x;
            }

            copyAreaWidth(g, iWidth, h, left, y, right - left);
          } else if ((iWidth > 1) && (iHeight > 1)) {
            int top = y;
            int bottom = y + h;

            // find visible tile in top-left corner
            if (top < cr.y) {
              top += ((cr.y - top) / iHeight) * iHeight;
            }

            if (bottom > cr.y + cr.height) {
              bottom = cr.y + cr.height;
            }

            int left = x;
            int right = x + w;

            if (left < cr.x) {
              left += ((cr.x - left) / iWidth) * iWidth;
            }

            if (right > cr.x + cr.width) {
              right = cr.x + cr.width;
            }

            g.drawImage(image, left, top);

            // Two tiles across are needed only when the first starts left of the clip and the clip
            // reaches past that tile's right edge.
            boolean twoImages = (left < cr.x) && (left + iWidth < right);

            if (twoImages) {
              g.drawImage(image, left + iWidth, top);
            }

            if (top < cr.y) {
              // only partially visible - first row
              if (top + iHeight < bottom) {
                // only partially visible - second row
                g.drawImage(image, left, top + iHeight);

                if (twoImages) {
                  g.drawImage(image, left + iWidth, top + iHeight);
                }
              }

              top = cr.y;
            }

            if (left < cr.x) {
              left = cr.x;
            }

            // The top row is extended across first, then the full row is copied downwards.
            copyAreaWidth(g, iWidth, iHeight, left, top, right - left);
            copyAreaHeight(g, (right - left), iHeight, left, top, bottom - top);
          }
        }

        Recycler.recycle(cr);
      } else {
        int right = x + w;
        int bottom = y + h;
        int iHeight = image.getHeight();
        int iWidth = image.getWidth();

        int bx = x;
        int by = y;

        // A zero-sized image would never advance the loops, so nothing is drawn then.
        if ((iWidth > 0) && (iHeight > 0)) {
          while (by < bottom) {
            while (bx < right) {
              g.drawImage(image, bx, by);
              bx += iWidth;
            }

            by += iHeight;
            bx = x;
          }
        }
      }
    }
  }

  /**
   * Fills w pixels to the right by doubling. The first iWidth pixels are copied right, then the
   * doubled strip, until a further copy would overrun and only the rest is copied. Example: iWidth
   * 10, w 35: 10 pixels go to x+10, then 15 pixels go to x+20, covering all 35.
   */
  public static void copyAreaWidth(Graphics g, int iWidth, int iHeight, int x, int y, int w) {
    if (iWidth > 0 && iHeight > 0 && w > iWidth) {
      int diff = iWidth * 2;

      if (diff > w) {
        diff = w - iWidth;
        g.copyArea(x, y, diff, iHeight, iWidth, 0);
      } else {
        g.copyArea(x, y, iWidth, iHeight, iWidth, 0);
        copyAreaWidth(g, diff, iHeight, x, y, w);
      }
    }
  }

  /**
   * The same doubling downwards. Example: iHeight 10, h 35: 10 rows go to y+10, then 15 rows go to
   * y+20.
   */
  public static void copyAreaHeight(Graphics g, int iWidth, int iHeight, int x, int y, int h) {
    if (iWidth > 0 && iHeight > 0 && h > iHeight) {
      int diff = iHeight * 2;

      if (diff > h) {
        g.copyArea(x, y, iWidth, h - iHeight, 0, iHeight);
      } else {
        g.copyArea(x, y, iWidth, iHeight, 0, iHeight);
        copyAreaHeight(g, iWidth, diff, x, y, h);
      }
    }
  }

  /**
   * Returns storeTransition unchanged while it has numStep+1 entries starting at the right colour.
   * Otherwise it fills, or reallocates, the array with evenly spaced colours; reverse runs from
   * colorTo to colorFrom. A null colour returns storeTransition as passed. Example: red 0 to 100
   * in 4 steps gives 0, 25, 50, 75, 100.
   */
  public static Color[] getTransition(Color colorFrom,
                                      Color colorTo,
                                      Color[] storeTransition,
                                      int numStep, boolean reverse) {
    if(colorFrom != null && colorTo != null &&
      (storeTransition == null ||
       storeTransition.length != (numStep + 1) ||
       (reverse && !storeTransition[0].equals(colorTo)) ||
       (!reverse && !storeTransition[0].equals(colorFrom)))) {
      // numStep below 1 is treated as 1, which gives just the two end colours.
      int numColors = (numStep < 1) ? 1 :  numStep;

      if(storeTransition == null ||
        storeTransition.length != (numColors + 1)) {

          storeTransition = new Color[numColors + 1];
      }
      
      Color colFrom = (!reverse)? colorFrom : colorTo;
      Color colTo = (!reverse)? colorTo : colorFrom;
      int r1 = colFrom.getRed();
      int g1 = colFrom.getGreen();
      int b1 = colFrom.getBlue();
            
      float dr = -(r1 - colTo.getRed())/(float)numColors;
      float dg = -(g1 - colTo.getGreen())/(float)numColors;
      float db = -(b1 - colTo.getBlue())/(float)numColors;

      float red = r1, green = g1, blue = b1;
      for(int  i = 0; i <= numColors; i++) {
        storeTransition[i] = Color.getColor((int)red, (int)green, (int)blue, null);
        red += dr;
        green += dg;
        blue += db;
      }
    }
    return storeTransition;
  }
  
  /**
   * The function creates double transition from colorFrom through colorTo to
   * colorFrom.
   */
  public static Color[] getDoubleTransition(Color colorFrom,
                                            Color colorTo,
                                            Color[] storeTransition,
                                            int numStep) {
    // Builds a symmetric ramp with colorTo in the middle. Each colour is written at i and at its
    // mirror numColors-i-1 while moving back towards colorFrom. Channels are clamped to 0..255.
    if(colorFrom != null && colorTo != null && (storeTransition == null
        || storeTransition.length != (numStep + 1) || !storeTransition[numStep / 2].equals(colorTo))) {
      int numColors = (numStep < 1) ? 1 :  numStep;
      int stepNum = numColors / 2;
      int realStepNum = stepNum;
      if(stepNum % 2 == 0) {
        realStepNum++;
      }
      if(storeTransition == null || storeTransition.length != numColors) {
        storeTransition = new Color[numColors];
      }
      int r1 = colorTo.getRed();
      int g1 = colorTo.getGreen();
      int b1 = colorTo.getBlue();
            
      float dr = (r1 - colorFrom.getRed())/Math.max(1, realStepNum - 1);
      float dg = (g1 - colorFrom.getGreen())/Math.max(1, realStepNum - 1);
      float db = (b1 - colorFrom.getBlue())/Math.max(1, realStepNum - 1);

      Color colorStep;
      int red = r1, green = g1, blue = b1;
      for(int  i = stepNum; i < numColors; i++) {
        colorStep = Color.getColor(red, green, blue, null);
        storeTransition[i] = colorStep;
        storeTransition[numColors - i - 1] = colorStep;
        red = (int) Math.min(Math.max(0.0f, red - dr), 255.0f);
        green = (int) Math.min(Math.max(0.0f, green - dg), 255.0f);
        blue = (int) Math.min(Math.max(0.0f, blue - db), 255.0f);
      }
    }
    return storeTransition;
  }
  

  /** Computes the intesection of the visible rect of c with the
   * visible rect of p and returns the result in visibleRect. Note,
   * c must be contained in p.
   */
  public static void computeVisibleRect(PComponent c, Rectangle visibleRect) {
    // The result is in c's own coordinates: the parent's visible rectangle is shifted by c's
    // position and cut to c's size. Example: parent visible 0,0,100,50 and c at 80,20 sized 40x40
    // gives 0,0,20,30. A child of a Desktop, or of no parent, sees its full size.
    PComponent p = c.getParent();
    Rectangle bounds = c._bounds;

    if(p == null || (p instanceof Desktop)) {
      visibleRect.setBounds(0, 0, bounds.width, bounds.height);
    } else {
      computeVisibleRect(p, visibleRect);
      visibleRect.x -= bounds.x;
      visibleRect.y -= bounds.y;
      computeIntersection(0, 0, bounds.width, bounds.height, visibleRect);
    }
  }

  /**
   * Returns the PRootPane that is an ancestor of <code>c</code>.
   * If <code>c</code> is a <code>RootPaneContainer</code>,
   * its <code>PRootPane</code> is returned.
   * If <code>c</code> is not rooted in a PRootPane, <code>null</code> will be returned.
   *
   * @param c the component to get the root pane for
   * @return the PRootPane that contains the specified component
   * @see PRootPane
   */
  public static PRootPane getRootPane(PComponent c, boolean impsOnly) {
    // With impsOnly, the component's own root pane wins, then the nearest PRootPane above it.
    // Without impsOnly, the walk goes to the top, and the outermost PRootPane above c replaces any
    // own root pane.
    PRootPane result = (c instanceof RootPaneContainer) ? ((RootPaneContainer)c).getRootPane() : null;
    if (result == null || !impsOnly) {
      PComponent p = c.getParent();
      while (p != null) {
        if (p instanceof PRootPane) {
          result = ((PRootPane)p);
          if(impsOnly) {
            break;
          }
        }
        p = p.getParent();
      }
    }
    return result;
  }

  /**
   * 16.16 fixed point. The shift rounds down, so -1.5 becomes -2.
   */
  public static int fpToInt(int i) {
    return i >> 16;
  }

  public static int intToFp(int i) {
    return i << 16;
  }

  /**
   * The long product keeps all 32 fraction bits before the shift back. Example: 1.5 (0x18000)
   * times 2.0 (0x20000) gives 3.0 (0x30000).
   */
  public static int mulFp(int a, int b) {
    return (int)(((long)a * b) >> 16);
  }

  /**
   * Dividing by zero throws ArithmeticException. Example: 3.0 / 2.0 gives 0x18000, that is 1.5.
   */
  public static int divFp(int a, int b) {
    return (int)(((long)a << 32) / b >> 16);
  }

  /**
   * Compares by identity and removes every occurrence. It goes backwards so the remaining indices
   * stay valid, and returns whether any was removed.
   */
  public static boolean removeFromVector(Vector v, Object element) {
    boolean success = false;
    synchronized(v) {
      for(int i = v.size() - 1; i >= 0; i--) {
        if(v.elementAt(i) == element) {
          success = true;
          v.removeElementAt(i);
        }
      }
    }
    return success;
  }

  /**
   * Reverted <code>indexOf</code> operation comparing the arguments using
   * <b>'=='</b> operator along the <code>v</code> <code>Vector</code>.
   */
  public static int indexFromVector(Vector v, Object element) {
    // Returns the last index holding that very object.
    synchronized(v) {
      for(int i = v.size() - 1; i >= 0; i--) {
        if(v.elementAt(i) == element) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Returns the window containing the given component.
   *
   * @param c the component for which the parent window is needed
   *
   * @return the parent window or null if no parent window is available
   */
  public static PComponent getWindow(final PComponent c) {
    // The search starts at the parent, so c itself is never returned, even if it is a window.
    PComponent result = c.parent;
    while(result != null) {
      if(result instanceof AbstractWindow) {
        break;
      } else {
        result = result.parent;
      }
    }
    return result;
  }

  /**
   * Returns an appframe where the argument focusable is located.
   *
   * @param c the component for which the appframe is needed
   *
   * @return corresponding AppFrame containing the given component
   */
  public static AppFrame getAppFrameFor(final PComponent c) {

    PComponent component = c;

    while(component != null) {
      if(component instanceof AppFrame) {
        return (AppFrame)component;
      } else if(component instanceof AbstractWindow) {
        // A window is followed to its parent window, not to its event parent.
        component = ((AbstractWindow)component).getParentWindow();
      } else {
        component = component.getEventParent();
      }
    }

    return null;
  }
  
  /**
   * Returns the event queue controller for the given component.
   *
   * @param c the component for which the controller is needed
   *
   * @return the EventQueueController of the given component or null
   */
  public static EventQueueController getEventQueueControllerFor(final PComponent c) {

    PComponent component = c;

    while(component != null) {
      if(component instanceof EventQueueController) {
        return (EventQueueController)component;
      } else if(component instanceof AbstractWindow) {
        PComponent wnd = ((AbstractWindow)component).getParentWindow();
        // A window without a parent window falls back to its event parent.
        component = (wnd == null) ? component.getEventParent() : wnd;
      } else {
        component = component.getEventParent();
      }
    }
    return null;
  }

  public static AppContainer getAppContainerFor(final PComponent c) {

    PComponent component = c;

    while(component != null) {
      if(component instanceof AppContainer) {
        return (AppContainer)component;
      } else if(component instanceof AbstractWindow) {
        component = ((AbstractWindow)component).getParentWindow();
      } else {
        component = component.getEventParent();
      }
    }
    return null;
  }

  public static AbstractApp getAppFor(final PComponent c) {

    PComponent component = c;  
    while(component != null) {
      // AppFrame is checked before AppContainer, so a component that is both gets its app through
      // its container.
      if(component instanceof AppFrame) {
        return ((AppFrame)component).getAppContainer().getApp();
      } else if(component instanceof AppContainer) {
        return ((AppContainer)component).getApp();
      } else if(component instanceof AbstractWindow) {
        component = ((AbstractWindow)component).getParentWindow();
      } else {
        component = component.getEventParent();
      }
    }
    return null;
  }

  /**
   * null when no controller is found up the chain.
   */
  public static EventQueue getEventQueueFor(final PComponent c) {
    EventQueueController eqc = getEventQueueControllerFor(c);
    return (eqc != null) ? (EventQueue)eqc.getEventQueueObject() : null;
  }
  
  public static String toASCIIString(String message) {
    return message;
  }

  /**
   * Returns message as given; encoding is not used.
   */
  public static String toUnicode(String message, String encoding) {
    return message;
  }

  /**
   * Queues are stopped first, and the timer queue is emptied before its thread is stopped. Each
   * thread's running flag is cleared before the interrupt, so the thread sees it when woken.
   * Failures are ignored so shutdown goes on.
   */
  public static void stopAllGUIThreads() {
    EventQueue.stopAll();
    TimerQueue tq = TimerQueue.getShared();
    tq.clear();
    EventQueue.SignalDispatcher signalDispatcher = EventQueue.signalDispatcher;
    if(signalDispatcher != null) {
      try {
        signalDispatcher.running = false;
        signalDispatcher.interrupt();
      } catch (Throwable t) {
      }
      EventQueue.signalDispatcher = null;
    }
    try {
      tq.running = false;
      tq.interrupt();
    } catch (Throwable t) {
    }
    Animator.disposeAllAnimators();
  }
  
  private static CharBuffer buff;
  /**
   * @param font The font
   */
  public static synchronized String getWordwrapedString(String text, final Font font, int maxWidth) {
    if(buff == null) {
      buff = new CharBuffer();
    }
    return getWordwrapedString(text, font, maxWidth, buff);
  }
  
  /**
   * @param font The font
   */
  public static synchronized String getWordwrapedString(String text, final Font font, int maxWidth, CharBuffer buff) {
    // Breaks each line at the last whitespace that fits, or mid-word when there is none, and
    // inserts "\n" there. The original line separators are copied through unchanged. Example with
    // every char 1 wide and maxWidth 8: "hello world" becomes "hello \nworld". A char as wide as
    // maxWidth still takes a line of its own.
    if(maxWidth <= 0) {
      return "";
    }
    buff.setLength(0);
    StringTokenizer stok = new StringTokenizer(text, "\r\n", false);
    String token = null;
    String prevToken = null;
    char[] cs;
    int lastChar;
    int isLastLetter;
    int start = 0;
    int wordIndex = 0;
    while(stok.hasMoreTokens()) {
      prevToken = token;
      token = stok.nextToken();
      if(prevToken != null) { //separators
        // wordIndex tracks where the current line starts in text. Searching from there makes a
        // line that repeats earlier text find the right occurrence.
        int sepIndex = text.indexOf(prevToken, wordIndex) + prevToken.length(); //last char before beginning of the next
        int wsLen = text.indexOf(token, sepIndex);
        String ws = text.substring(sepIndex, wsLen);
        buff.append(ws);
        wordIndex += prevToken.length() + ws.length();
      } else { //first token
        int firstWordIndex = text.indexOf(token);
        if(firstWordIndex != 0) {
          String firstWS = text.substring(0, firstWordIndex);
          buff.append(firstWS);
          wordIndex += firstWS.length();
        }
      }
      cs = token.toCharArray();
      start = 0;
      lastChar = token.length() - 1;
      isLastLetter = getBreakPosition(cs, start, maxWidth, font);
      while(isLastLetter <= lastChar - 1) {
        buff.append(token.substring(start, isLastLetter + 1) + "\n");
        start = isLastLetter + 1;
        isLastLetter = getBreakPosition(cs, start, maxWidth, font);
      }
      buff.append(token.substring(start, isLastLetter + 1));
    }
    return buff.toString();
  }
  
  private static int getBreakPosition(char[] cs, int start, int maxWidth, final Font font) {
    if(start >= cs.length) {
      // Past the end it returns the last index, which ends the caller's loop.
      return cs.length - 1;
    }
    int index = start;
    int w = font.getCharWidth(cs[index]);
    if(w >= maxWidth) {
      return index;
    }
    int i = start;
    int lastChar = cs.length;
    char ch = 0;
    // Stops at the first char that brings the width to maxWidth or beyond, and leaves that char
    // out. A line therefore stays narrower than maxWidth unless one char alone reaches it.
    while(w < maxWidth ) {
      index++;
      if(index >= lastChar) {
        return index-1;
      }
      ch = cs[index];
      w += font.getCharWidth(ch);
    }
    int lastW = w - font.getCharWidth(ch);
    index--;
    int ii = index;
    boolean isWS = false;
    // The whitespace found stays at the end of the line. A whitespace at start itself is not taken
    // as a break.
    while(index > i) {
      if(Character.isWhitespace(cs[index])) {
        isWS = true;
        break;
      }
      index--;
    }
    if(isWS) {
      return index;
    } else {
      return ii;
    }
  }

  public static Rectangle getRectangle(int posX, int posY, int width, int height) {
    return Rectangle.getRectangle(posX, posY, width, height);
  }

  public static Insets getInsets(int top, int left, int bottom, int right) {
    return Insets.getInsets(top, left, bottom, right);
  }

  public static Dimension getDimension(int width, int height) {
    return Dimension.getDimension(width, height);
  }

  private static Class point$point;
  public static Point getPoint(int x, int y) {

    // Reuses a pooled point when there is one.
    Point p = (Point)Recycler.getRecycled(point$point==null?(point$point=classForName("com.zalnoren.mgui.gfx.Point")):point$point);
    if(p == null) {
      p = new Point(x, y);
    } else {
      p.setLocation(x, y);
    }
    return p;
  }

  /**
   * Replaces codes 0x80..0x9F with the characters listed; codes without an entry stay as they are.
   * keepRef true rewrites cs in place, false returns a new array.
   */
  public static char[] convertC1Chars(char[] cs, boolean keepRef) {
    int len = cs.length;
    char[] conv = (keepRef)?cs:new char[len];
    if(len > 0) {
      if(!keepRef) {
        System.arraycopy(cs, 0, conv, 0, len);
      }
      char ch;
      for(int i = 0 ; i < len ; i++) {
        ch = cs[i];
        conv[i] = ch;
        if(ch < 128 || ch > 159) {
          continue;
        }
        switch (ch) {
          case 0x80: ch=(char)0x20ac; break;  // EURO SIGN
          case 0x82: ch=(char)0x201a; break;  // SINGLE LOW-9 QUOTATION MARK
          case 0x83: ch=(char)0x0192; break;  // LATIN SMALL LETTER F WITH HOOK
          case 0x84: ch=(char)0x201e; break;  // DOUBLE LOW-9 QUOTATION MARK
          case 0x85: ch=(char)0x2026; break;  // HORIZONTAL ELLIPSIS
          case 0x86: ch=(char)0x2020; break;  // DAGGER
          case 0x87: ch=(char)0x2021; break;  // DOUBLE DAGGER
          case 0x88: ch=(char)0x02c6; break;  // MODIFIER LETTER CIRCUMFLEX ACCENT
          case 0x89: ch=(char)0x2030; break;  // PER MILLE SIGN
          case 0x8a: ch=(char)0x0160; break;  // LATIN CAPITAL LETTER S WITH CARON
          case 0x8b: ch=(char)0x2039; break;  // SINGLE LEFT-POINTING ANGLE QUOTATION MARK
          case 0x8c: ch=(char)0x0152; break;  // LATIN CAPITAL LIGATURE OE
          case 0x8e: ch=(char)0x017d; break;  // LATIN CAPITAL LETTER Z WITH CARON
          case 0x91: ch=(char)0x2018; break;  // LEFT SINGLE QUOTATION MARK
          case 0x92: ch=(char)0x2019; break;  // RIGHT SINGLE QUOTATION MARK
          case 0x93: ch=(char)0x201c; break;  // LEFT DOUBLE QUOTATION MARK
          case 0x94: ch=(char)0x201d; break;  // RIGHT DOUBLE QUOTATION MARK
          case 0x95: ch=(char)0x2022; break;  // BULLET
          case 0x96: ch=(char)0x2013; break;  // EN DASH
          case 0x97: ch=(char)0x2014; break;  // EM DASH
          case 0x98: ch=(char)0x2033; break;  // DOUBLE PRIME
          case 0x99: ch=(char)0x2122; break;  // TRADE MARK SIGN
          case 0x9a: ch=(char)0x0161; break;  // LATIN SMALL LETTER S WITH CARON
          case 0x9b: ch=(char)0x203a; break;  // SINGLE RIGHT-POINTING ANGLE QUOTATION MARK
          case 0x9c: ch=(char)0x0153; break;  // LATIN SMALL LIGATURE OE
          case 0x9e: ch=(char)0x017e; break;  // LATIN SMALL LETTER Z WITH CARON
          case 0x9f: ch=(char)0x0178; break;  // LATIN CAPITAL LETTER Y WITH DIAERESIS
          default:
            break;
        }
        conv[i] = ch;
      }
    }
    return conv;
  }
  
  /**
   * With a BundleContext, either passed in or stored under SAFE_BUNDLE_CONTEXT, the OSGi system
   * bundle 0 is stopped. Without one, or if stopping throws, the desktop is destroyed instead.
   */
  public static void safeExit(Object bc) {
    boolean toSysExit = false;
    if(Env.DEBUG) {
      log(4, "[safeExit] bc: " + bc);
    }
    try {
      Object tbc = bc;
      if(tbc == null) {
        tbc = sharedContextGet(SAFE_BUNDLE_CONTEXT);
      }
      // The stored context is cleared before it is used, so a second call no longer finds it.
      sharedContextPut(SAFE_BUNDLE_CONTEXT, null);
      if(tbc instanceof BundleContext) {
        System.getProperties().put("mbs.sysmode", "true");
        Bundle mbsb = ((BundleContext)tbc).getBundle(0);
        if(Env.DEBUG) {
          PGUIUtilities.log(4, "[safeExit] Stop mBS server!");
        }
        mbsb.stop();
        toSysExit = true;
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }
    if(!toSysExit) {
      Env env = Env.getShared();
      if(Env.DEBUG) {
        PGUIUtilities.log(4, "[safeExit] destroyDesktop!");
      }
      env.destroyDesktop();
    }
  }
  
  public static String SAFE_BUNDLE_CONTEXT = "SAFE BUNDLE CONTEXT";

  public static void addObserver(ImageObserver o, Image image) {
    if(image == null || o == null) {
      return;
    }
    image.addObserver(o);
    // The observer is also registered on each non-null part of a CompositeImage.
    if(image instanceof CompositeImage) {
      Image[] imgs = ((CompositeImage)image).getAllImages();
      if(imgs != null && imgs.length > 0) {
        Image img;
        for(int i = 0 ; i < imgs.length ; i++) {
          img = imgs[i];
          if(img != null) {
            img.addObserver(o);
          }
        }
      }
    }
  }

  public static void removeObserver(ImageObserver o, Image image) {
    if(image == null || o == null) {
      return;
    }
    image.removeObserver(o);
    if(image instanceof CompositeImage) {
      Image[] imgs = ((CompositeImage)image).getAllImages();
      if(imgs != null && imgs.length > 0) {
        Image img;
        for(int i = 0 ; i < imgs.length ; i++) {
          img = imgs[i];
          if(img != null) {
            img.removeObserver(o);
          }
        }
      }
    }
  }

  /**
   * Data is read row by row, width entries per row. Without codes, a pixel prints "*" when its top
   * byte is non-zero.
   */
  public static void dumpImage(Image image, boolean dumpAsCodes) {
    if(image == null) {
      System.out.println("Image is null!");
      return;
    }
    int width = image.getWidth();
    int height = image.getHeight();
    System.out.println("Image: " + image + ", width: " + width + ", height: " + height);
    int[] data = image.getImageData();
    if(data != null) {
      for(int i = 0; i < height; i++) {
        for(int j = 0; j < width; j++) {
          int rgb = data[i * width + j];
          System.out.print((dumpAsCodes ? Integer.toHexString(rgb) : ((((rgb & 0xFF000000)) != 0) ? "*" : " "))+" ");
        }
        System.out.println();
      }
      System.out.println();
    } else {
      System.out.println("Image data is null!");
    }
  }
  

  /**
   * Utility method that converts a comma or space separated String of parameters into tokens.
   *
   * @param params
   *          a comma or space separated String of parameters
   * @param intern
   *          whether to intern the component names
   * @return an array of String tokens or null if <i><b>params</b></i> contains no tokens.
   */
  public static String[] getParametersAsTokens(String params, boolean intern) {
    // Spaces and commas both separate, runs of them collapse, and empty tokens are dropped.
    // Example: " a, b,,c " gives {"a", "b", "c"}. Null, empty, all-space or separator-only input
    // gives null.
    String[] arr = null;
    int len = -1;

    if (params != null && (len = params.length() - 1) >= 0) {
      int i = 0;
      int start = -1;
      int count;

      for (; i<=len && params.charAt(i)==' '; i++);
      if(i>len) {
        return null;
      }
      int first = i;
      //Set i to the last non-space index
      for (i=len; i>=first && params.charAt(i)==' '; i--);
      if(i<first) {
        return null;
      }
      len = i;

      // The first pass only counts tokens so the array can be sized exactly. The second pass fills
      // it by the same rules.
      for (count = 0, i = first; i <= len; i++) {
        char ch = params.charAt(i);
        if (ch == ' ' || ch == ',') {
          if (start >= 0) {
            start = -1;
            count++;
          }
        } else if (start == -1) {
          start = i;
        }
      }

      if (start >= 0) {
        count++;
      }

      if (count > 0) {
        arr = new String[count];
        for (start = - 1, count = 0, i = first; i <= len; i++) {
          char ch = params.charAt(i);
          if (ch == ' ' || ch == ',') {
            if (start >= 0) {
              String str = params.substring(start, i);
              arr[count++] = (intern ? str.intern() : str);
              start = -1;
            }
          } else if (start == -1) {
            start = i;
          }
        }
        if (start >= 0) {
          String str = params.substring(start, len + 1);
          arr[count] = (intern ? str.intern() : str);
        }
      }
    }
    return arr;
  }

  /**
   * Sort integer data
   * @param leftIndex the start index
   * @param rightIndex the end index
   */
  public static void quickSortIntData(final int leftIndex, final int rightIndex, final int[] intData) {
    // Sorts intData in place from leftIndex to rightIndex inclusive, using the middle element as
    // pivot.
    int i=leftIndex;
    int j=rightIndex;
    if(leftIndex>=rightIndex)
      return;
    int pivot = intData[(leftIndex+rightIndex)/2];
    while(i<=j) {
      while((i<rightIndex)&&(intData[i]<pivot)) {
        i++;
      }
      while((j>leftIndex)&&(intData[j]>pivot)) {
        j--;
      }
      if(i<=j) {
        swapIntData(i, j, intData);
        i++;
        j--;
      }
    }

    if(leftIndex<j)
      quickSortIntData(leftIndex, j, intData);
    if(i<rightIndex)
      quickSortIntData(i, rightIndex, intData);
  }

  public static void swapIntData(int i, int j, int[] intData) {
    int temp = intData[i];
    intData[i] = intData[j];
    intData[j] = temp;
  }

  /**
   * Calculate the dirty rectangles
   *
   * @param res obstacle rectangles to subtract
   * @param dirty dirty rectangle
   */
  public static Rectangle[] getDifferences(final Rectangle dirty, final Rectangle[] res){
    // res must not be null; an empty res gives null. All obstacle top and bottom edges, plus
    // dirty's top and bottom, go into one sorted array. Each neighbouring pair bounds a horizontal
    // band of dirty's x and width, and the obstacles are subtracted from that band. Example: dirty
    // 0,0,10,10 with one obstacle from y 3 to 7 gives bands 0..3, 3..7 and 7..10.
    Rectangle[] returnResult = null;
    Vector av = new Vector(res.length*4);
    if(res.length > 0) {
      int[] resInts = new int[res.length*2+2];
      int resSize = resInts.length - 1 - 2;
      int i = 0;
      Rectangle r;
      int resLength = res.length;
      for(; i < resLength ; i++) {
        r = res[i];
        // Tops fill the front of the array. Bottoms are written backwards from index 2n-1, which
        // leaves the last two slots for dirty's edges.
        resInts[i]=r.y;
        resInts[resSize-i]=r.y+r.height;
      }

      int dY0=dirty.y;
      resInts[resSize+1]=dY0;
      dY0=dirty.y+dirty.height;
      resInts[resSize+2]=dY0;
      quickSortIntData(0, resInts.length - 1, resInts);
      resSize+=2;
      Rectangle newR = Rectangle.getRectangle(dirty.x, 0, dirty.width, 0);
      Vector tv = new Vector(res.length*4);
      Rectangle[] tvDif;
      for(i=0 ; i<resInts.length - 1 ; i++) {
        int yInd = resInts[i];
        newR.y = yInd;
        newR.height = resInts[i+1]-yInd;
        boolean first = true;
        boolean success = false;
        for(int j = 0 ; j < resLength ; j++) {
          if(first) {
            Rectangle[] nv = PGUIUtilities.computeDifference(newR, res[j]);
            if(nv != null && nv.length > 0) {
              success = true;
              first = false;
              int nvlen = nv.length - 1;
              for(;nvlen >= 0 ; nvlen--) {
                tv.addElement(nv[nvlen]);
              }
            }
          } else {
            int tvSize = tv.size() - 1;
            for (; tvSize >= 0 ; tvSize--) {
              tvDif = PGUIUtilities.computeDifference((Rectangle) tv.elementAt(tvSize), res[j]);
              if(tvDif != null && tvDif.length > 0) {
                success = true;
                int tvDifLength = tvDif.length - 1;
                for (; tvDifLength >= 0; tvDifLength--) {
                  tv.addElement(tvDif[tvDifLength]);
                }
                tv.removeElementAt(tvSize);
              }
            }
          }
        }
        int tvSize = tv.size() - 1;
        for (; tvSize >= 0; tvSize--) {
          av.addElement(tv.elementAt(tvSize));
        }
        // A band that no obstacle cuts into is kept whole.
        if(!success) {
          av.addElement(Rectangle.getRectangle(newR.x, newR.y, newR.width, newR.height));
        }
        tv.removeAllElements();
      }
    }

    if(av.size() > 0) {
      returnResult = new Rectangle[av.size()];
      av.copyInto(returnResult);
    }
    // null, not an empty array, when nothing results.
    return returnResult;
  }

  /**
   * Chars are compared after folding to upper case, then lower case, so "abc" equals "ABC". When
   * one string is a prefix of the other, the length difference decides: "abc" against "ABCD" gives
   * -1.
   */
  public static int compareToIgnoreCase(String v1, String v2) {
    int len1 = v1.length();
    int len2 = v2.length();
    for (int i = 0, j=0; (i < len1) && (j < len2); i++, j++) {
      char c1 = v1.charAt(i);
      char c2 = v2.charAt(j);
      if ((c1 != c2) && (Character.toUpperCase(c1) != Character.toUpperCase(c2)) && (Character.toLowerCase(
                          Character.toUpperCase(c1)) != Character.toLowerCase(Character.toUpperCase(c2)))) {
        return (Character.toLowerCase(Character.toUpperCase(c1)) - Character.toLowerCase(Character.toUpperCase(c2)));
      }
    }
    return len1-len2;
  }
  
  /**
   * res is cleared and reused when given. The component comes first and its topmost parent last.
   */
  public static Vector getComponentHierarchy(PComponent component, Vector res) {
    if(res == null) {
      res = new Vector();
    } else {
      res.removeAllElements();
    }
    PComponent cmp = component;
    while(cmp != null) {
      res.addElement(cmp);
      cmp = cmp.getParent();
    }
    return res;
  }

  /**
   * An interrupt only ends the sleep early. It is swallowed and the method returns normally.
   */
  public static void safeSleep(long mills) throws InterruptedException {
    try {
      Thread.sleep(mills);
    } catch (InterruptedException e) {
    }
  }
  
  public static String getShortClassName(Object obj) {
    String str = obj.getClass().getName();
    String pre = "com.zalnoren.mgui.";
    if(str.startsWith(pre)) {
      str = str.substring(pre.length());
    }
    return str;
  }

  /**
   * Format: visibility, validity and validate-root flags as 1 or 0, then bounds as x,y|wxh, the
   * flags, the short class name, the name and the hex hash code.
   */
  public static StringBuffer getComponentInfo(PComponent cmp) {
    if(cmp == null) {
      return null;
    }
    Rectangle r = cmp._bounds;
    StringBuffer buf = new StringBuffer();
    buf.append("[S").append(cmp.isVisible()?'1':'0');
    buf.append("|V").append(cmp.isValid()?'1':'0');
    buf.append("|VR").append(cmp.isValidateRoot()?'1':'0').append(']');
    buf.append('[').append(r == null ? "null" : (""+r.x + "," + r.y + "|" + r.width + "x" + r.height)).append(']');

    buf.append('[').append(cmp.getFlags().toString()).append(']');
    buf.append(getShortClassName(cmp));
    buf.append('[').append(cmp.getName()).append(']');
    buf.append('[').append(Integer.toHexString(cmp.hashCode())).append(']');
    return buf;
  }

  static String[] logHdrs = {
    "",
    "[mGUI][ ERROR ] ", 
    "[mGUI][WARNING] ", 
    "[mGUI][ INFO  ] ", 
    "[mGUI][ DEBUG ] " 
  };

  static Integer[] logInts = new Integer[]{
    new Integer(0), new Integer(1), new Integer(2), 
        new Integer(3), new Integer(4)
  };

  public static void log(int level, Object obj) {
    log(level, obj, null);
  }
  
  /**
   * Levels 0..4 pick the headers and cached Integers. Negative levels count as 0, and -1 also
   * prints without a line feed. Output goes to the console when PRINT_ON_CONSOLE is set or no log
   * service is known, and to the service whenever one is set.
   */
  public static void log(int level, Object obj, Throwable t) {
    int lvl = (level < 0) ? 0 : level;
    if(PRINT_ON_CONSOLE || logService == null) {
      String hdr;
      if(lvl >= 0 && lvl < logHdrs.length) {
        hdr = logHdrs[lvl];
      } else {
        hdr = "[mGUI][" + level + "] ";
      }
      System.out.print(hdr);
      if(level == -1) { // no line feed
        System.out.print(obj);
      } else {
        System.out.println(obj);
      }
      if(t != null) {
        t.printStackTrace();
      }
    }
    if(logService != null) {
      try {
        Object[] params = new Object[3];
        if(lvl >= 0 && lvl < logInts.length) {
          params[0] = logInts[lvl];
        } else {
          params[0] = new Integer(lvl);
        }
        params[1] = "[mGUI] " + obj;
        params[2] = t;
        // The service is called by reflection with (int, String, Throwable), and a new params
        // array is made on every call.
        mLog.invoke(logService, params);
      } catch (Throwable e) {
        e.printStackTrace();
      } 
    }
    
  }
  
  static String STR_PRINT_ON_CONSOLE = "mgui.log.printOnConsole";
  static String STR_PRINT_ON_SERVICE = "mgui.log.printOnService";
  static boolean PRINT_ON_CONSOLE = Boolean.getBoolean(STR_PRINT_ON_CONSOLE); 
  static boolean PRINT_ON_SERVICE = getBooleanDefault(STR_PRINT_ON_SERVICE, true); // true by default
  static Object logService;
  static Method mLog;
  
  public static void setLogService(Object ls) {
    // PRINT_ON_SERVICE false, or a null argument, drops any service set before.
    if(ls != null && PRINT_ON_SERVICE) {
      logService = ls;
      Class logServiceClass = logService.getClass();
      try {
        // Found by reflection, so this class needs no compile-time link to the log service type.
        mLog = logServiceClass.getMethod("log", new Class[]{int.class, stringClass==null?(stringClass=classForName("java.lang.String")):stringClass, throwableClass==null?(throwableClass=classForName("java.lang.Throwable")):throwableClass});
      } catch (Throwable t) {
        t.printStackTrace();
      }
    } else {
      logService = null;
    }
  }

  public static long getTickCount() {
    return USE_NATIVE_TIME ? Time.getTick() : System.currentTimeMillis();
  }
  
  static Class stringClass;
  static Class throwableClass;
  static Class runEventClass;
  
  /**
   * A missing class becomes NoClassDefFoundError, so callers need no checked handling.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
  
  /**
   * A queue event that runs a runnable, notifies a lock, or both. Unless kept, it goes back to the
   * pool after dispatch.
   */
  protected static class RunEvent extends AutoEvent implements Recyclable {
    Object lock;
    Runnable runnable;
    boolean keepRunnable;

    public RunEvent(Runnable source, Object lock, boolean keepRunnable) {
      super(source, 0);
      runnable = source;
      this.lock = lock;
      this.keepRunnable = keepRunnable;
    }

    public void dispatchEvent() {
      if(lock == null) {
        runnable.run();
      } else {
        // Holding the lock is what allows notify(). notifyLater uses this path with a null
        // runnable, where the posted object is the lock and is only notified.
        synchronized(lock) {
          if(runnable != null) {
            try {
              runnable.run();
            } finally {
              // In finally so a waiting caller wakes even when the runnable throws. The exception
              // still reaches the dispatcher.
              lock.notify();
            }
          } else {
            lock.notify();
          }
        }
      }
      // A non-kept event clears its references and returns to the pool, so whoever posted it must
      // not touch it after dispatch.
      if(!keepRunnable) {
        runnable = null;
        lock = null;
        Recycler.recycle(this);
      }
    }

    /**
     * Returns a RunEvent instance.
     *
     * @param runnable Runnable object to be executed
     * by the dispatch thread
     * @param lock the object on which the dispatcher
     * thread will be blocked
     * and waiting for signal.
     * @param keepRunnable true will keep the Runnable and the lock
     * object false means that both will be
     * deleted and the instance will be put
     * to the pool.
     * @return RunEvent instance
     */
    public static RunEvent getRunEvent(Runnable runnable, Object lock, boolean keepRunnable) {
      RunEvent re = (RunEvent)Recycler.getRecycled(runEventClass==null
          ?(runEventClass= classForName("com.zalnoren.mgui.PGUIUtilities$RunEvent")):runEventClass);
      if(re == null) {
        re = new RunEvent(runnable, lock, keepRunnable);
      } else {
        // A pooled instance has no runnable or lock after recycle(), so every field is set again
        // here, including the event source.
        re.source = runnable;
        re.runnable = runnable;
        re.lock = lock;
        re.keepRunnable = keepRunnable;
      }
      return re;
    }

    /**
     * Each reuse starts as not kept.
     */
    public void initCycle() {
      keepRunnable = false;
    }

    public void recycle() {
      lock = null;
      runnable = null;
      target = null;
      source = null;
    }

    public boolean disableRecycle() {
      return false;
    }

  }

}
