/*
 * Wraps the hwndrgn native library: clipping a native window to a list of rectangles, clearing
 * that clip, setting a window on top, and locating the native handle of an AWT component. Each
 * wrapper returns false or 0 instead of throwing, both when the library failed to load and when a
 * call fails, with details logged only when Env.DEBUG is set. Handles are found by reflection on
 * the AWT toolkit or, as a fallback, by searching for a uniquely named temporary child.
 */
package com.zalnoren.mgui.overlay.awtimpl.helpers;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Rectangle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Label;
import java.lang.reflect.Method;
import java.util.Vector;

public class PNativeHWNDRgn {
  /**
   * Combination modes passed unchanged to setRegion; PComponentContainer uses RGN_XOR.
   */
  public static final int RGN_OR = 0;
  public static final int RGN_AND = 1;
  public static final int RGN_XOR = 2;
  
  protected static boolean initNative = false;
  
  static {
    // Any Throwable, including UnsatisfiedLinkError when the library is absent, leaves initNative
    // false, after which the wrappers below return false without calling native code.
    try {
      System.loadLibrary("hwndrgn");
      initNative = true;
    } catch (Throwable t) {
      initNative = false;
      if (Env.DEBUG)
        PGUIUtilities.log(1, "Fail to init native", t);
    }
  }
  
  public static boolean setWindowRegion(long hWnd, Vector rgns, int mode) {
    if (!initNative) return false;
    
    try {
      // Each rectangle becomes four ints: left, top, right and bottom. Example: (10,20,30,40)
      // becomes 10,20,40,60.
      int[] coords = new int[rgns.size() * 4];
      for (int i = 0; i < rgns.size(); i++) {
        Rectangle rt = (Rectangle)rgns.elementAt(i);
        coords[i * 4 + 0] = rt.x;
        coords[i * 4 + 1] = rt.y;
        coords[i * 4 + 2] = rt.x + rt.width; /* right */
        coords[i * 4 + 3] = rt.y + rt.height; /* bottom */
      }
      
      // A return of 0 means success; error -102 is not logged even in debug mode.
      int lastError = setRegion(hWnd, coords, mode);
      if (lastError == 0)
        return true;
      else {
        if (Env.DEBUG) {
          if (lastError != -102)
            PGUIUtilities.log(1, "Fail to setRegion(...) err: " + lastError);
        }
        return false;
      }
      
    } catch (Throwable t) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "Fail to setRegion", t);
      return false;
    }
  }
  
  public static boolean clearWindowRegion(long hWnd) {
    if (!initNative) return false;

    try {
      // A null region array with mode 0 is the request to clear the clip.
      int lastError = setRegion(hWnd, null, 0);
      if (lastError == 0)
        return true;
      else {
        if (Env.DEBUG)
          PGUIUtilities.log(1, "Fail to setRegion(clear) err: " + lastError);
        return false;
      }
      
    } catch (Throwable t) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "Fail to setRegion(clear)", t);
      return false;
    }
  }

  public static boolean setWindowTop(long hWnd, boolean top) {
    if (!initNative) return false;

    try {
      int lastError = setWindowOnTop(hWnd, top);
      if (lastError == 0)
        return true;
      else {
        if (Env.DEBUG)
          PGUIUtilities.log(1, "Fail to setWindowTop(...) err: " + lastError);
        return false;
      }
      
    } catch (Throwable t) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "Fail to setWindowTop(..)", t);
      return false;
    }
  }

  /**
   * try obtain native handle of AWT component
   */
  public static int getAWTHandle(Component comp) {
    // Reaches sun.awt.SunToolkit.getNativeWindowHandleFromComponent through the default toolkit by
    // reflection; any missing class or method, or a failed invoke, ends in the catch and yields 0.
    try {
      Class tk = Class.forName("java.awt.Toolkit");
      if (tk == null) {
        if (Env.DEBUG)
          PGUIUtilities.log(1, "getAWTHandle() Failed (can't find java.awt.Toolkit)");
        return 0;
      }
      Method m_gdtk = tk.getDeclaredMethod("getDefaultToolkit", new Class[] {});
      Object dfTk = m_gdtk.invoke(tk, new Object[] {});
      Class sk = Class.forName("sun.awt.SunToolkit"); // loading toolkit spec. class 'sun.awt.SunToolkit'
      Class ck = Class.forName("java.awt.Component"); // loading class 'java.awt.Component'
      Method getHandle =
        sk.getDeclaredMethod("getNativeWindowHandleFromComponent", new Class[] {ck}); // getting access to semi-available method 'sun.awt.SunToolkit.getNativeWindowHandleFromComponent'
      
      // The handle comes back as an Integer and is returned as int; callers store it in a long.
      return ((Integer)getHandle.invoke(dfTk, new Object[] {comp})).intValue();
    } catch (Throwable t) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "getAWTHandle(java.awt.Component) Failed", t);
    }
    return 0;
  }

  /** 
   * try find it by name of AWT component
   */
  public static long findAWTHandle(Component comp) {
    try {
      // Only containers qualify, since a probe label must be added to the component.
      java.awt.Container container = comp instanceof java.awt.Container ? (java.awt.Container)comp : null;
      
      if (container == null) {
        if (Env.DEBUG)
          PGUIUtilities.log(1, "Fail to findAWTHandle(...) component not a container");
        return 0;
      }
      
      // Adds a hidden Label whose name includes the current time, looks up a native window by that
      // name, then asks for the parent of the found window and returns that as the handle. The
      // label is removed after either outcome of findWindow. pHWND is a one-element out-parameter
      // filled by the native calls.
      long[] pHWND = new long[1];
      String name = "findAWTHandle_" + System.currentTimeMillis();
      Label sl = new Label(name);
      sl.setVisible(false);
      container.add(sl);
      int lastError = findWindow(name.toCharArray(), pHWND);
      if (lastError == 0) {
        lastError = getParentWindow(pHWND[0], pHWND);
        container.remove(sl);
        if (lastError == 0)
          return pHWND[0];
        else {
          if (Env.DEBUG)
            PGUIUtilities.log(1, "Fail to getParentWindow(...) err: " + lastError);
          return 0;
        }
      } else {
        container.remove(sl);
        if (Env.DEBUG)
          PGUIUtilities.log(1, "Fail to findWindow(...) err: " + lastError);
        return 0;
      }
    } catch (Throwable t) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "findAWTHandle(java.awt.Component) Failed", t);
    }
    return 0;
  }
  
  /**
   * Native entry points; every wrapper above treats a return of 0 as success and any other value
   * as an error code.
   */
  native protected static int setRegion(long hWnd, int[] regions, int mode);
  native static protected int findWindow(char[] wn, long[] pHwnd);
  native protected static int getParentWindow(long target, long[] pHwnd);
  native protected static int setWindowOnTop(long hWnd, boolean top);
  
}
