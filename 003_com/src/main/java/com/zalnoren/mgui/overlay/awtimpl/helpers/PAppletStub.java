package com.zalnoren.mgui.overlay.awtimpl.helpers;

import com.zalnoren.mgui.utils.Hashtable;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * Provides implementation of AppletStub
 */
public class PAppletStub implements AppletStub {
  protected PAppletContainer container;
  protected Hashtable parameters;

  /**
   * Constructs an instance of this class.
   * 
   * @param container PAppletContainer which contains applet
   * @param parameters applet parameters
   */
  public PAppletStub(PAppletContainer container, Hashtable parameters) {
    if (container == null)
      throw new NullPointerException("Applet container must not be null!");

    this.container = container;
    this.parameters = parameters;
  }

  /**
   * Indicates if the applet is active.
   * @return <code>true</code>
   */
  public boolean isActive() {
    // Always reports the applet as active.
    return true;
  }

  /**
   * Not supported in this implementation. Returns <code>null</code>.
   */
  public URL getDocumentBase() {
    return null;
  }

  /**
   * Not supported in this implementation. Returns <code>null</code>.
   */
  public URL getCodeBase() {
    return null;
  }

  /**
   * Not supported in this implementation. Returns <code>null</code>.
   */
  public AppletContext getAppletContext() {
    return null;
  }

  /**
   * Obtains the value of the applet parameter with the specified name.
   * @param param the name of the parameter
   * @return the value of the applet parameter with the specified name.
   */
  public String getParameter(String param) {
    // Names are upper-cased before lookup, so the table must hold upper-case keys and callers get
    // case-insensitive names. A null name or no table gives null.
    return (param != null && parameters != null) ?
           (String)parameters.get(param.toUpperCase()) : null;
  }

  /**
   * Requests for an applet's window resize.
   * 
   * @param w the new applet's width
   * @param h the new applet's height
   */
  public void appletResize(int w, int h) {
    // The stored size is updated first because getMinimumSize and getPreferredSize report these
    // fields.
    container.width = w;
    container.height = h;
    container.setSize(w, h);
  }
}
