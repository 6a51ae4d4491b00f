/*
 * Embeds a Java applet in a rendered page and serves as both its AppletStub and its AppletContext.
 * init collects parameters, the archive list and the codebase, builds a class loader and starts a
 * handler thread in the loader's thread group. That thread drains an event queue, which is guarded
 * by this object's monitor. A LOAD event runs runLoader on a separate loader thread, and the
 * handler joins it; completion then chains into INIT and, once painted, START. layoutElement and
 * paintElement place the applet's native container in page flow, and destroyed queues the STOP,
 * DESTROY and QUIT events that tear it down.
 */
package com.zalnoren.mbs.impl.browser.core.render.helpers;

import com.zalnoren.mbs.impl.browser.core.BrowserUtils;
import com.zalnoren.mbs.impl.browser.core.BrowserViewImpl;
import com.zalnoren.mbs.impl.browser.core.DocumentImpl;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.WindowImpl;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.ContainerGeometry;
import com.zalnoren.mbs.impl.browser.core.render.HTMLBodyElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLParamElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLRenderingElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.ActiveEditor;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementInBody;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLElementWithNative;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.overlay.awtimpl.helpers.PAppletContainer;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSAppletDB;

import org.mozilla.javascript.NativeJavaObject;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;


/**
 * The element is the DOM node and also the applet's stub and context, so calls the applet makes on
 * its stub or context land on this same object.
 */
public class HTMLAppletElementImpl extends HTMLRenderingElementImpl
  implements HTMLContainer, HTMLElementWithNative, HTMLElementInBody, ActiveEditor, Runnable, AppletContext, AppletStub
{
  /**
   * Read once when the class loads; Boolean.getBoolean is true only when the system property
   * equals "true", ignoring case.
   */
  public static final boolean APPLET_DEBUG = Boolean.getBoolean("browser.general.applet.debug");
  public static final boolean APPLET_DUMP = Boolean.getBoolean("browser.general.applet.exceptions");
  private static final boolean SHOW_APPLET_MESSAGES = Boolean.getBoolean("browser.general.applet.messages");
  private Applet applet = null;
  private PAppletContainer mguiComponent = null;
  private PComponent nativeContainer = null;
  /**
   * Set by paintElement; the INIT handler uses it to choose between queuing START at once and
   * asking the renderer for an update first.
   */
  private boolean paintedAlready = false;
  /**
   * Event ids handled by the switch in run; any other id falls to the default branch and is
   * ignored.
   */
  private static final int APPLET_SHOW_DOCUMENT = 10;
  private static final int APPLET_LOADING_COMPLETED = 9;
  private static final int APPLET_RESIZE = 8;
  private static final int APPLET_ERROR = 7;
  private static final int APPLET_QUIT = 6;
  private static final int APPLET_DESTROY = 5;
  private static final int APPLET_STOP = 4;
  private static final int APPLET_START = 3;
  private static final int APPLET_INIT = 2;
  private static final int APPLET_LOAD = 1;
  private static final int APPLET_DISPOSE = 0;
  /**
   * Target used by showDocument(URL); starts as "_self" and can be changed through setTargetFrame.
   */
  private String baseTargetFrame;
  /**
   * Created lazily by init or runLoader through getAppletClassLoader, and disposed and cleared by
   * quitApplet.
   */
  private BrowserClassLoader loader;
  /**
   * Class name taken from the code attribute; init strips a ".class" or ".CLASS" suffix and
   * runLoader normalizes it further before loadClass.
   */
  private String apname;
  /**
   * Pixel size from the width and height attributes, recomputed by layoutElement and overwritten
   * by appletResize; runLoader uses it to size the PAppletContainer.
   */
  private int startHeight;
  private int startWidth;
  /**
   * Tokens of the archive parameter or attribute, handed to the loader in runLoader before the
   * applet class is loaded.
   */
  private String[] archiveList;
  private WindowImpl frame;
  /**
   * Applet parameters with upper-cased keys; addParam stops accepting entries once the applet is
   * inited, and quitApplet sets the table to null.
   */
  private Hashtable paramList;
  private URL appletCodeBase;
  /**
   * Life-cycle flags (loaded, inited, running, destroying, destroyed, disposed) that are read and
   * written by the handler thread, the loader thread and the rendering code.
   */
  private AppletStatus status;
  /**
   * Cached Class for java.net.URL, filled on first use in getAudioClip.
   */
  static Class urlClass;
  /**
   * Set by stopLoading when no loader thread exists yet, so the next LOAD event does not spawn
   * one; run resets it after every handled event.
   */
  private boolean loadAbortRequest;
  /**
   * Accessed only inside the synchronized queueEvent and getNextEvent, so this object's monitor
   * guards it.
   */
  private Queue queue;
  private ThreadGroup appletThreadGroup;
  /**
   * Non-null only while the LOAD handler is waiting on it; run compares the current thread with it
   * to decide which role to play.
   */
  private Thread loaderThread;
  private Thread handlerThread;

  public boolean equalsEndTag(int tagCode)
  {
    return tagCode == 7978011;
  }

  /**
   * Until init reads the width and height attributes, the element reserves a 10 by 10 box.
   */
  public HTMLAppletElementImpl()
  {
    this.queue = new Queue();
    this.status = new AppletStatus();

    this.paramList = new Hashtable(3);
    this.loadAbortRequest = false;
    this.archiveList = null;

    this.startWidth = 10;
    this.startHeight = 10;

    this.loader = null;
    this.baseTargetFrame = "_self";
  }

  /**
   * Keeps the applet's native container on top of the layout box; before runLoader creates that
   * container, only the element's own bounds change.
   */
  public void setElementBounds(int offleft, int offtop, int width, int height)
  {
    super.setElementBounds(offleft, offtop, width, height);
    if (this.mguiComponent != null)
      this.mguiComponent.setBounds(offleft, offtop, width, height);
  }

  /**
   * Returns without starting the handler thread if no codebase URL can be built, if the applet is
   * already inited, or if creating the loader fails or the caller was interrupted. Otherwise the
   * last step queues LOAD for the new handler thread.
   */
  public void init()
  {
    super.init();

    // WIDTH and HEIGHT come from the same attribute IDs that getWidth and getHeight read, so the
    // applet can ask for them through getParameter.
    addParam("WIDTH", getAttributeByID(7447158));
    addParam("HEIGHT", getAttributeByID(20123879));

    // A non-empty "archive" parameter takes priority over the archive attribute; codebase below
    // follows the same rule.
    String list = getParameter("archive");
    if ((list == null) || (list.length() == 0)) list = getAttributeByID(4441760);
    // makeListArray splits on blanks and commas, for example "a.jar, b.jar" becomes {"a.jar",
    // "b.jar"}.
    if (!list.equals("")) setArchiveList(makeListArray(list));

    this.frame = ((HTMLDocumentImpl)getOwnerDocument()).getFrameInfo();

    // Only these two casings are stripped here, so "pkg.Demo.class" becomes "pkg.Demo"; runLoader
    // handles ".java" and path separators.
    String aName = getCode();
    if ((aName.endsWith(".class")) || (aName.endsWith(".CLASS"))) {
      aName = aName.substring(0, aName.lastIndexOf('.'));
    }
    this.apname = aName;

    this.appletCodeBase = null;
    String codeb = getParameter("codebase");
    if ((codeb == null) || (codeb.length() == 0)) {
      codeb = getAttributeByID(4230734);
    }
    if (!codeb.equals(""))
    {
      // The trailing slash makes later relative lookups treat the codebase as a directory, for
      // example "classes" becomes "classes/" before being resolved against the frame's parsed URL.
      if (!codeb.endsWith("/")) {
        codeb = codeb + '/';
      }
      try
      {
        this.appletCodeBase = ParseURL.makeURL(this.frame.getParsedURL(), codeb);
      }
      catch (MalformedURLException e)
      {
        if (APPLET_DUMP) {
          e.printStackTrace();
        }
        this.appletCodeBase = null;
      }
    }
    if (this.appletCodeBase == null)
    {
      String base = this.frame.getURL().toString();
      if (!base.endsWith("/")) {
        base = base.substring(0, base.lastIndexOf('/') + 1);
      }
      try
      {
        this.appletCodeBase = HandlerFactory.createURLWithHandler(base, null);
      }
      catch (MalformedURLException e)
      {
        if (APPLET_DUMP) {
          e.printStackTrace();
        }
        // With no codebase at all, init stops here, so no loader or handler thread is created and
        // no event is ever processed.
        return;
      }
    }

    // A result of -30000 from toPointParam is mapped to a size of 0; the same mapping is applied
    // to the height.
    this.startWidth = ParserTools.toPointParam(getAttributeByID(7447158), -100, this);
    if (this.startWidth == -30000) {
      this.startWidth = 0;
    }
    this.startHeight = ParserTools.toPointParam(getAttributeByID(20123879), -100, this);
    if (this.startHeight == -30000) {
      this.startHeight = 0;
    }

    setElementSize(this.startWidth, this.startHeight);

    // A second call after a successful applet init stops here, so the loader and handler thread
    // are not created twice.
    if (this.status.inited) {
      return;
    }
    try
    {
      if (this.loader == null) {
        this.loader = getAppletClassLoader(getCodeBase());
      }
      // Thread.interrupted also clears the flag; an interrupted caller abandons loading and marks
      // the applet disposed.
      if (Thread.interrupted())
      {
        this.status.disposed = true;
        queueEvent(APPLET_LOADING_COMPLETED);
        return;
      }
    }
    catch (IOException e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      queueEvent(APPLET_LOADING_COMPLETED);
      return;
    }

    // The handler runs in the loader's thread group, and the loader thread created later inherits
    // that group from the handler.
    this.appletThreadGroup = this.loader.getThreadGroup();

    this.handlerThread = new Thread(this.appletThreadGroup, this, "Applet handler - " + this.apname);
    this.handlerThread.start();

    // The handler thread is already running; it polls getNextEvent and picks this event up on its
    // next wake-up.
    queueEvent(APPLET_LOAD);
  }

  /**
   * Stores the container that runLoader adds the applet to; runLoader calls isDisposed on it, so
   * this must be set before the load finishes.
   */
  public void init(PComponent nativeComponent)
  {
    this.nativeContainer = nativeComponent;
  }

  /**
   * Detaches and disposes the applet's container from the given parent; the applet object itself
   * stays alive until destroyApplet runs.
   */
  public void removeNativeComponent(PComponent nativeComponent)
  {
    if (this.mguiComponent != null) {
      nativeComponent.remove(this.mguiComponent);
      this.mguiComponent.dispose();
      this.mguiComponent = null;
    }
    this.nativeContainer = null;
  }

  /**
   * These accessors, down to setWidth, each map one HTML attribute onto getAttributeByID or
   * setAttributeByID with a fixed ID; init and layoutElement read the same IDs directly.
   */
  public String getAlign()
  {
    return getAttributeByID(13905088);
  }

  public void setAlign(String align) {
    setAttributeByID(13905088, align);
  }

  public String getAlt()
  {
    return getAttributeByID(20284000);
  }

  public void setAlt(String alt) {
    setAttributeByID(20284000, alt);
  }

  public String getArchive()
  {
    return getAttributeByID(4441760);
  }

  public void setArchive(String archive) {
    setAttributeByID(4441760, archive);
  }

  public String getCode()
  {
    return getAttributeByID(4307074);
  }

  public void setCode(String code) {
    setAttributeByID(4307074, code);
  }

  public String getHeight()
  {
    return getAttributeByID(20123879);
  }

  public void setHeight(String height) {
    setAttributeByID(20123879, height);
  }

  public String getHspace()
  {
    return getAttributeByID(4212807);
  }

  public void setHspace(String hspace) {
    setAttributeByID(4212807, hspace);
  }

  public String getName()
  {
    return getAttributeByID(4587661);
  }

  public void setName(String name) {
    setAttributeByID(4587661, name);
  }

  public String getObject()
  {
    return getAttributeByID(20055118);
  }

  public void setObject(String object) {
    setAttributeByID(20055118, object);
  }

  public String getVspace()
  {
    return getAttributeByID(4212821);
  }

  public void setVspace(String vspace) {
    setAttributeByID(4212821, vspace);
  }

  public String getWidth()
  {
    return getAttributeByID(7447158);
  }

  public void setWidth(String width) {
    setAttributeByID(7447158, width);
  }

  /**
   * Status text goes to the browser view's status bar with a leading space; once quitApplet has
   * cleared frame, messages only reach the console when that flag is on.
   */
  public void showStatus(String msg)
  {
    if (SHOW_APPLET_MESSAGES) {
      System.out.println("APPLET MESSAGE : " + msg + " (" + this + ") ");
    }
    if (this.frame != null)
    {
      BrowserViewImpl bwindow = this.frame.getBrowserView();
      if (bwindow != null)
        bwindow.setStatus(" " + msg);
    }
  }

  /**
   * Streams an applet keeps in its context, by key.
   */
  private Hashtable streams = new Hashtable();

  /**
   * A null stream removes the key instead of storing a null, which Hashtable would reject.
   */
  public void setStream(String key, InputStream stream) throws IOException
  {
    if (stream == null) {
      this.streams.remove(key);
    } else {
      this.streams.put(key, stream);
    }
  }

  public InputStream getStream(String key)
  {
    return (InputStream) this.streams.get(key);
  }

  /**
   * Hashtable.keySet is a view backed by the table, so the iterator reflects the live set of
   * stream keys.
   */
  public Iterator getStreamKeys()
  {
    return this.streams.keySet().iterator();
  }

  /**
   * Navigation is queued instead of performed at once, so it happens on the handler thread after
   * the applet is stopped; see the SHOW_DOCUMENT case in run.
   */
  public void showDocument(URL url, String target)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: showDocument : " + target + " : " + url);
    }
    queueEvent(new AppletEvent(APPLET_SHOW_DOCUMENT, url, target));
  }

  public void showDocument(URL url)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: showDocument : " + url);
    }
    showDocument(url, this.baseTargetFrame);
  }

  /**
   * Scans the whole body of this element's document, so it also sees other applets in the same
   * frame.
   */
  public Enumeration getApplets()
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getApplets ");
    }
    Vector v = new Vector();
    getApplets(v, ((HTMLDocumentImpl)this.frame.getDocument()).getBody());
    return v.elements();
  }

  /**
   * Depth-first walk over siblings that descends only into HTMLContainer nodes; results go into v,
   * and an element whose applet is not loaded adds a null entry. The return value is always null.
   */
  public Applet getApplets(Vector v, Node node)
  {
    while (node != null)
    {
      if ((node instanceof HTMLAppletElementImpl)) {
        v.addElement(((HTMLAppletElementImpl)node).getApplet());
      }
      if ((node instanceof HTMLContainer)) {
        getApplets(v, node.getFirstChild());
      }
      node = node.getNextSibling();
    }
    return null;
  }

  /**
   * Matches on the applet's fully qualified class name, not on the element's name attribute, and
   * returns the first match in document order.
   */
  public Applet getApplet(String name, Node node)
  {
    while (node != null)
    {
      if ((node instanceof HTMLAppletElementImpl))
      {
        Applet a = ((HTMLAppletElementImpl)node).getApplet();
        if ((a != null) && (name.equals(a.getClass().getName()))) {
          return a;
        }
      }
      if ((node instanceof HTMLContainer))
      {
        Applet a = getApplet(name, node.getFirstChild());
        if (a != null) {
          return a;
        }
      }
      node = node.getNextSibling();
    }
    return null;
  }

  public Applet getApplet()
  {
    return this.applet;
  }

  public Applet getApplet(String name)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getApplet : " + name);
    }
    return getApplet(name, ((HTMLDocumentImpl)this.frame.getDocument()).getBody());
  }

  /**
   * Delegates to the class loader and returns null until init or runLoader has created one.
   */
  public Image getImage(URL url)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getImage : " + url);
    }
    Image image = null;
    if (this.loader != null) image = this.loader.getImage(url);
    return image;
  }

  /**
   * Returns null while no applet is loaded. If Applet.newAudioClip fails, the applet's
   * newAudioClip(URL) is invoked reflectively. Any failure there also yields null.
   */
  public AudioClip getAudioClip(URL url)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getAudioClip : " + url);
    }
    if (this.applet != null)
      try
      {
        return Applet.newAudioClip(url);
      }
      catch (Throwable t) {
        // fall back to the applet's own newAudioClip(URL), looked up reflectively
        AudioClip clip = null;
        try {
          // The parameter type is resolved once through classForName and then reused from
          // urlClass.
          clip = (AudioClip)this.applet.getClass().getMethod("newAudioClip", new Class[] { urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass }).invoke(this.applet, new Object[] { url });
        }
        catch (NoSuchMethodException nsme)
        {
          if (APPLET_DEBUG)
            System.out.println("APPLET:" + nsme.toString());
        }
        catch (InvocationTargetException|IllegalAccessException e) {
        }
        return clip;
      }
    return null;
  }

  /**
   * The element is its own AppletContext, so showDocument, getApplet and showStatus calls arrive
   * back here.
   */
  public AppletContext getAppletContext()
  {
    return this;
  }

  /**
   * The requested size is stored unless both start dimensions are negative; the RESIZE event then
   * applies startWidth and startHeight on the handler thread, not the queued Dimension.
   */
  public void appletResize(int width, int heigth)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: appletResize : " + width + ", " + heigth);
    }
    if ((this.startWidth >= 0) || (this.startHeight >= 0)) {
      this.startWidth = width;
      this.startHeight = heigth;
    }
    Dimension d = new Dimension(width, heigth);
    queueEvent(new AppletEvent(APPLET_RESIZE, d));
  }

  /**
   * Lookups ignore case because addParam upper-cases keys too, so "Code" and "CODE" find the same
   * entry; a missing or non-String value yields null.
   */
  public String getParameter(String name)
  {
    name = name.toUpperCase();
    Object parm = this.paramList.get(name);
    if ((parm instanceof String))
    {
      if (APPLET_DEBUG) {
        System.out.println("APPLET: getParameter : " + name + " = " + parm);
      }
      return (String)parm;
    }
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getParameter : " + name + " = NULL");
    }
    return null;
  }

  public URL getCodeBase()
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getCodeBase : " + this.appletCodeBase);
    }
    return this.appletCodeBase;
  }

  /**
   * Returns null once quitApplet has cleared frame.
   */
  public URL getDocumentBase()
  {
    if (this.frame != null)
    {
      URL url = convertBaseURL(this.frame.getURL());
      if (APPLET_DEBUG) {
        System.out.println("APPLET: getDocumentBase : " + url);
      }
      return url;
    }
    if (APPLET_DEBUG) {
      System.out.println("APPLET: getDocumentBase : NULL ");
    }
    return null;
  }

  /**
   * Rebuilds the URL from ParseURL's scheme, net location and path only, so any other components
   * are not carried over; on MalformedURLException the input URL is returned unchanged.
   */
  private URL convertBaseURL(URL url)
  {
    try
    {
      ParseURL db = new ParseURL(url.toString());
      return new URL(db.getScheme(), db.getNetLoc(), db.getPath()); } catch (MalformedURLException mue) {
      mue.printStackTrace();
      return url;
    }
  }

  /**
   * True from a completed START until STOP or DESTROY clears running.
   */
  public boolean isActive()
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET: isActive : " + this.status.running);
    }
    return this.status.running;
  }

  void setTargetFrame(String target) {
    this.baseTargetFrame = target;
  }

  public void setArchiveList(String[] archive) {
    this.archiveList = archive;
  }

  /**
   * activeHide and activeShow toggle the AWT container's visibility and do nothing before
   * runLoader has built it.
   */
  public void activeHide()
  {
    if (this.mguiComponent != null)
      this.mguiComponent.getAppletContainer().setVisible(false);
  }

  public void activeShow()
  {
    if (this.mguiComponent != null)
      this.mguiComponent.getAppletContainer().setVisible(true);
  }

  /**
   * Scroll offsets are not used; the container recomputes the applet's placement through
   * reshapeApplet.
   */
  public void activeScrolled(int sx, int sy)
  {
    if (this.mguiComponent != null)
      this.mguiComponent.reshapeApplet();
  }

  /**
   * PARAM children become applet parameters and are not added to the DOM tree; any Throwable from
   * either path is swallowed and null is returned.
   */
  public Node appendChild(Node e)
    throws DOMException
  {
    try
    {
      if ((e instanceof HTMLParamElementImpl)) {
        addParam(((HTMLParamElementImpl)e).getName(), ((HTMLParamElementImpl)e).getValue());
        return e;
      }
      return super.appendChild(e);
    }
    catch (Throwable exc)
    {
      if (APPLET_DUMP) {
        exc.printStackTrace();
      }
    }return null;
  }

  /**
   * Parameters are frozen once the applet's init has run, so later PARAM children are ignored.
   */
  public void addParam(String name, String param)
  {
    if (this.status.inited) {
      return;
    }
    name = name.toUpperCase();
    this.paramList.put(name, param);
  }

  /**
   * Synchronized together with stopLoading so an interrupt always targets the thread currently
   * recorded.
   */
  private synchronized void setLoaderThread(Thread thread)
  {
    this.loaderThread = thread;
  }

  /**
   * If a load is in progress its thread is interrupted and runLoader's interrupted checks abandon
   * it; otherwise the abort flag keeps the next LOAD event from starting one.
   */
  private synchronized void stopLoading()
  {
    if (this.loaderThread != null)
    {
      showStatus("Interrupting applet loader thread: " + this.loaderThread);
      this.loaderThread.interrupt();
    }
    else this.loadAbortRequest = true;
  }

  /**
   * The codebase string is passed as both arguments; with no codebase the literal "mailto" is used
   * for both.
   */
  private synchronized BrowserClassLoader getAppletClassLoader(URL codebase)
    throws IOException
  {
    String codeBase;
    if (codebase == null) codeBase = new String("mailto"); else {
      codeBase = codebase.toString();
    }
    return BrowserClassLoader.getBrowserClassLoader(codeBase, codeBase);
  }

  /**
   * Runs on the loader thread and ends by queuing LOADING_COMPLETED on every path except the
   * already-loaded early return. Success sets loaded; every failure sets disposed instead, which
   * ends the handler loop after the join.
   */
  private void runLoader()
  {
    if (this.status.loaded) {
      return;
    }
    this.status.disposed = false;
    this.status.destroyed = false;
    try
    {
      if (this.loader == null) {
        this.loader = getAppletClassLoader(getCodeBase());
      }
      if (Thread.interrupted())
      {
        this.status.disposed = true;
        queueEvent(APPLET_LOADING_COMPLETED);
        return;
      }
    }
    catch (IOException e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("Error: IO Error creating ClassLoader");
      queueEvent(APPLET_LOADING_COMPLETED);
      return;
    }

    // Replacing the platform separator turns path-style names into class names, for example with
    // '/' as separator "pkg/Demo.java" becomes "pkg.Demo".
    char sep = java.io.File.separatorChar;
    if (this.archiveList != null) {
      this.loader.setArchiveList(this.archiveList);
    }
    if (this.apname == null)
    {
      this.status.disposed = true;
    }
    else if (this.apname.endsWith(".class"))
    {
      this.apname = this.apname.substring(0, this.apname.length() - 6).replace(sep, '.');
    }
    else if (this.apname.endsWith(".java"))
    {
      this.apname = this.apname.substring(0, this.apname.length() - 5).replace(sep, '.');
    }
    else
    {
      this.apname = this.apname.substring(0, this.apname.length()).replace(sep, '.');
    }
    try
    {
      showStatus("Load: applet " + this.apname);

      // newInstance needs a public no-argument constructor; the failures it raises are reported by
      // the matching catch blocks below.
      this.applet = ((Applet)this.loader.loadClass(this.apname).newInstance());

      // The applet is exposed to scripts through the element's prototype chain before its stub is
      // set.
      addAppletInScope();

      // An interrupt that arrives during instantiation discards the new applet and skips all
      // container setup.
      if (Thread.interrupted())
      {
        this.status.disposed = true;
        this.applet = null;
        showStatus("killed");

        return;
      }

      // If destroyed() ran during the load, the applet is not wired up and loaded stays false, so
      // INIT will not run.
      if (!this.status.destroying)
      {
        if (AdvancedPanel.isJavaScriptEnabled(getViewContext()))
          JSAppletDB.register(this.applet, this.frame);
        this.applet.setStub(this);
        // Kept hidden until the START handler makes it visible.
        this.applet.setVisible(false);

        this.mguiComponent = new PAppletContainer(this.applet, this.startWidth, this.startHeight);
        // Requires nativeContainer to be set; if it is disposed, the container is built but never
        // attached.
        if (!this.nativeContainer.isDisposed())
        {
          // AVOID_REPAINT stays on until paintElement first paints this element.
          this.mguiComponent.setFlag(PComponent.AVOID_REPAINT, true);
          this.mguiComponent.setFlag(PComponent.AVOID_BOUNDS_NOTIFY, true);
          this.nativeContainer.add(this.mguiComponent);
        }
        this.applet.resize(new java.awt.Dimension(this.startWidth, this.startHeight));

        this.status.loaded = true;
      }
    }
    catch (ClassNotFoundException e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("Load: class " + this.apname + " not found");
    }
    catch (NoClassDefFoundError e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("Load: class " + this.apname + " not found");
    }
    catch (InstantiationException e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("load: " + this.apname + " cannot be instantiated");
    }
    catch (IllegalAccessException e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("load: " + this.apname + " is not public or has no public constructor.");
    }
    catch (Exception e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("load: error loading " + this.apname);
    }
    catch (ThreadDeath e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("load: killed");
    }
    catch (Error e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
      this.status.disposed = true;
      showStatus("load: error: " + e.toString());
    }
    finally
    {
      queueEvent(APPLET_LOADING_COMPLETED);
    }
  }

  /**
   * Stopping an applet that is not running only posts a status message.
   */
  private void stopApplet()
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET:STOP");
    }
    if (!this.status.running)
    {
      showStatus("Stop: Applet not running.");
      return;
    }
    this.applet.stop();
    this.status.running = false;
    showStatus("Applet stopped.");
  }

  /**
   * The applet's destroy is called only if its init succeeded; the JavaScript registration and the
   * references to the applet and its container are dropped either way. message is false when
   * navigation triggers the teardown.
   */
  private void destroyApplet(boolean message)
  {
    if (APPLET_DEBUG) {
      System.out.println("APPLET:DESTROY");
    }
    if (this.status.inited)
    {
      this.applet.setVisible(false);
      this.applet.destroy();
      this.status.running = false;
    }
    this.status.destroyed = true;

    if (message) {
      showStatus("Applet destroyed.");
    }
    if (this.applet != null)
    {
      if (AdvancedPanel.isJavaScriptEnabled(getViewContext()))
        JSAppletDB.unregister(this.applet);
      this.applet = null;
    }
    this.mguiComponent = null;
  }

  /**
   * After this, frame is null, so showStatus only prints to the console and getDocumentBase
   * returns null; the loader is disposed here.
   */
  private void quitApplet()
  {
    if (APPLET_DEBUG)
      System.out.println("APPLET:QUIT");
    this.handlerThread = null;

    this.paramList = null;
    this.frame = null;
    if (this.loader != null) {
      this.loader.dispose();
      this.loader = null;
    }
    this.loaderThread = null;
    this.handlerThread = null;
    this.appletThreadGroup = null;
    this.nativeContainer = null;
  }

  /**
   * Both threads run this method: the loader thread loads and returns, while the handler thread
   * loops over events. The loop ends on disposal, on QUIT, or on an interrupt while waiting, and
   * quitApplet runs afterwards unless destroyed() has begun.
   */
  public void run()
  {
    if (Thread.currentThread() == this.loaderThread)
    {
      runLoader();
      return;
    }
    do
    {
      try
      {
        AppletEvent evt = getNextEvent();
        // After a failed load, runLoader has set disposed, so the handler leaves the loop even
        // though LOADING_COMPLETED is still queued.
        if (this.status.disposed)
        {
          System.out.println("STOP THREAD events because dispose");
          break;
        }

        try
        {
          switch (evt.id)
          {
          default:
            break;
          // Loading completion always chains into INIT, which checks for itself whether the load
          // succeeded.
          case APPLET_LOADING_COMPLETED:
            showStatus("Applet Loading Completed");
            queueEvent(APPLET_INIT);
            break;
          case APPLET_LOAD:
            // The handler starts the loader and blocks in join until it finishes, so no other
            // events are handled during a load.
            if ((!this.loadAbortRequest) && (!this.status.loaded) && (this.loaderThread == null))
            {
              setLoaderThread(new Thread(this, "Applet-loader"));
              this.loaderThread.start();
              this.loaderThread.join();
              setLoaderThread(null);
            }

            break;
          case APPLET_INIT:
            if (this.status.inited) break;
            if (this.status.destroying)
            {
              System.out.println("DO NOT INIT CLOSING APPLET"); break;
            }
            if (!this.status.loaded)
            {
              showStatus("Init: Applet not loaded.");
              break;
            }
            try
            {
              showStatus("Applet initializing...");
              this.applet.init();
              this.applet.validate();
              this.status.inited = true;
              showStatus("Applet initialized");
            }
            catch (Throwable e) {
              showStatus("Applet cannot be initialized : " + e.toString());
              if ((!this.status.destroying) && (APPLET_DUMP)) {
                e.printStackTrace();
              }
            }
            // If the element has already been painted, START is queued at once; otherwise a render
            // update makes paintElement queue START on the next paint.
            if (this.paintedAlready) {
              queueEvent(APPLET_START);
            } else {
              ((NodeImpl)this).getWindow().getRender().needUpdate(this);
            }

            this.applet.repaint();

            break;
          // START can arrive on every paint, so the running flag makes repeats no-ops; running is
          // set even when the applet's start throws.
          case APPLET_START:
            if (!this.status.inited) break;
            if (this.status.running) {
              break;
            }

            // The container takes the current layout box before the applet is shown, so it appears
            // where layout placed the element.
            Rectangle bounds = new Rectangle();
            getElementBounds(bounds);
            this.mguiComponent.setBounds(bounds);
            try
            {
              showStatus("Applet starting...");
              this.applet.start();
              showStatus("Applet showing...");
              this.applet.setVisible(true);
            }
            catch (Throwable e) {
              if (APPLET_DUMP) {
                e.printStackTrace();
              }

            }

            this.status.running = true;
            showStatus("Applet started.");

            break;
          case APPLET_STOP:
            stopApplet();
            break;
          case APPLET_DESTROY:
            destroyApplet(true);
            break;
          case APPLET_QUIT:
            quitApplet();
            return;
          // Navigation is only carried out in the top browser view; elsewhere the event merely
          // stops the applet. The view is read before quitApplet clears frame.
          case APPLET_SHOW_DOCUMENT:
            if (this.status.running) {
              stopApplet();
            }
            if ((this.frame != null) && 
              (this.frame.getBrowserView().isTopView()))
            {
              BrowserViewImpl tempBWindow = this.frame.getBrowserView();
              destroyApplet(false);
              quitApplet();
              tempBWindow.setURL(evt.url, 0, true, null);
            }

            break;
          // Applies the size stored by appletResize and asks the frame to render again so the
          // layout picks it up.
          case APPLET_RESIZE:
            setElementSize(this.startWidth, this.startHeight);
            if (this.frame != null) this.frame.getRender().needUpdate();

            break;
          // Disposal is refused until the applet has been destroyed.
          case APPLET_DISPOSE:
            if (!this.status.destroyed)
            {
              showStatus("Dispose: applet not destroyed.");
              break;
            }
            this.status.loaded = false;
            this.status.running = false;
            this.status.disposed = true;
            showStatus("Applet disposed.");
          }
        }
        catch (Throwable e)
        {
          if ((!this.status.destroying) && (APPLET_DUMP)) {
            e.printStackTrace();
          }
        }
        this.loadAbortRequest = false;
      } catch (InterruptedException e) {
        if (APPLET_DUMP) {
          e.printStackTrace();
        }
        break;
      }
    }while (!this.status.disposed);

    if (!this.status.destroying)
      quitApplet();
  }

  /**
   * Holds the monitor while checking the queue; wait(100) releases it, and the 100 ms timeout lets
   * disposal end the wait even without a notify. Returns null once disposed.
   */
  private synchronized AppletEvent getNextEvent()
    throws InterruptedException
  {
    do
    {
      if (!this.queue.empty())
      {
        AppletEvent evt = (AppletEvent)this.queue.pop();
        if (this.status.disposed) return null;
        return evt;
      }

      wait(100L);
    }
    while (!this.status.disposed);
    return null;
  }

  /**
   * notify wakes the handler if it is waiting in getNextEvent.
   */
  private synchronized void queueEvent(AppletEvent evt)
  {
    this.queue.push(evt);
    notify();
  }

  private synchronized void queueEvent(int id)
  {
    queueEvent(new AppletEvent(id));
  }

  /**
   * Width and height are resolved against the container's size, then the element is placed in one
   * of three ways by position type: flowed in the current row, set at CSS coordinates, or flowed
   * and then shifted by CSS offsets.
   */
  public void layoutElement(ContainerGeometry geomInfo)
  {
    if (!getUpdatedFromCSS()) {
      updateFromCSS(geomInfo);
    }
    // When getDisplayType is false the element is left unplaced and the geometry is untouched.
    if (!getDisplayType()) return;

    this.startWidth = ParserTools.toPointParam(getAttributeByID(7447158), geomInfo.getContainerWidth(), this);
    if (this.startWidth == -30000) {
      this.startWidth = 0;
    }
    this.startHeight = ParserTools.toPointParam(getAttributeByID(20123879), geomInfo.getContainerHeight(), this);
    if (this.startHeight == -30000) {
      this.startHeight = 0;
    }
    int aWidth = this.startWidth;
    int aHeight = this.startHeight;
    switch (getPositionType())
    {
    case 0:
      // Wraps to a new row only if the element would overflow the row, fits the container at all,
      // and nowrap is off or the width is fixed; an element wider than the container stays on the
      // current row.
      if ((geomInfo.outOfRowWith(aWidth)) && (geomInfo.getContainerWidth() >= aWidth) && (!getNoWrap() || geomInfo.isFixedWidth()))
      {
        geomInfo.goToNextRow(0, this);
        geomInfo.rowFirstNode = this;
      }

      switch (getFloatType())
      {
      case 0:
      case 3:
        setElementBounds(geomInfo.getCurrentX(), geomInfo.getCurrentY(), aWidth, aHeight);

        geomInfo.goRight(aWidth);
        geomInfo.updateRowHeight(this, 0);

        geomInfo.updateStaticMaxX(getElementLeft() + getElementWidth());
        geomInfo.updateStaticMaxY(getElementTop() + getElementHeight());
        geomInfo.rowLastNode = this;

        return;
      case 1:
        geomInfo.goToNextRow(0, this);

        // Steps down past floats until the element fits or no indent remains, using the shorter
        // indent height when both are set: left 40 and right 25 step down 25.
        while ((geomInfo.outOfRowWith(aWidth)) && ((geomInfo.getLeftIdentOffset() > 0) || (geomInfo.getRightIdentOffset() > 0)))
        {
          int max = 0;
          int leftIdentH = geomInfo.getLeftIdentHeight();
          int rightIdentH = geomInfo.getRightIdentHeight();
          if ((leftIdentH > 0) && (rightIdentH > 0)) {
            max = BrowserUtils.min(leftIdentH, rightIdentH);
          }
          else if (leftIdentH > 0) max = leftIdentH;
          else if (rightIdentH > 0) max = rightIdentH;
          geomInfo.goToNextRow(max, this);
        }

        setElementBounds(geomInfo.getCurrentX(), geomInfo.getCurrentY(), aWidth, aHeight);

        geomInfo.goRight(aWidth);

        geomInfo.setLeftIdent(aWidth, aHeight, 0);

        geomInfo.updateFloatMaxX(getElementLeft() + getElementWidth());
        geomInfo.updateFloatMaxY(getElementTop() + getElementHeight());
        geomInfo.rowLastNode = this;

        return;
      case 2:
        geomInfo.goToNextRow(0, this);
        while ((geomInfo.outOfRowWith(aWidth)) && ((geomInfo.getLeftIdentOffset() > 0) || (geomInfo.getRightIdentOffset() > 0)))
        {
          int max = 0;
          int leftIdentH = geomInfo.getLeftIdentHeight();
          int rightIdentH = geomInfo.getRightIdentHeight();
          if ((leftIdentH > 0) && (rightIdentH > 0)) {
            max = BrowserUtils.min(leftIdentH, rightIdentH);
          }
          else if (leftIdentH > 0) max = leftIdentH;
          else if (rightIdentH > 0) max = rightIdentH;
          geomInfo.goToNextRow(max, this);
        }

        setElementBounds(geomInfo.getCurrentX(), geomInfo.getCurrentY(), aWidth, aHeight);

        // The element is moved by the free width minus its own width, for example 500 - 120 = 380.
        moveElement(geomInfo.getContainerWidthWithoutIdents() - aWidth, 0);

        geomInfo.setRightIdent(aWidth, aHeight, 0);
        // During a min/max pass the float extent grows by the element's width instead of taking
        // its right edge.
        if (geomInfo.isInMinMax()) geomInfo.updateFloatMaxX(geomInfo.getFloatMaxX() + getElementWidth()); else {
          geomInfo.updateFloatMaxX(getElementLeft() + getElementWidth());
        }
        geomInfo.updateFloatMaxY(getElementTop() + getElementHeight());
        geomInfo.rowLastNode = this;

        return;
      }
      geomInfo.rowLastNode = this;
      return;
    case 1:
      // A -30000 result from either CSS lookup falls back to the current pen position.
      int prevX = ParserTools.toPointParam(getCSSPropertyValue(20091499), geomInfo.getContainerWidthWithoutIdents(), this);
      if (prevX == -30000) {
        prevX = geomInfo.getCurrentX();
      }
      int prevY = ParserTools.toPointParam(getCSSPropertyValue(16207347), geomInfo.getContainerHeight(), this);
      if (prevY == -30000) {
        prevY = geomInfo.getCurrentY();
      }
      setElementBounds(prevX, prevY, aWidth, aHeight);

      // Elements laid out this way report their extent to the body instead of to the row geometry.
      HTMLBodyElementImpl bd = (HTMLBodyElementImpl)((HTMLDocumentImpl)getOwnerDocument()).getBody();
      bd.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
      bd.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());

      break;
    case 2:
      if (((!getNoWrap()) || (geomInfo.isFixedWidth())) && (geomInfo.outOfRowWith(aWidth)) && (geomInfo.getContainerWidth() >= aWidth))
      {
        geomInfo.goToNextRow(0, this);
        geomInfo.rowFirstNode = this;
      }

      setElementBounds(geomInfo.getCurrentX(), geomInfo.getCurrentY(), aWidth, aHeight);

      geomInfo.goRight(aWidth);
      geomInfo.updateRowHeight(this, 0);

      prevX = ParserTools.toPointParam(getCSSPropertyValue(20091499), geomInfo.getContainerWidthWithoutIdents(), this);
      if (prevX == -30000) {
        prevX = geomInfo.getCurrentX();
      }
      prevY = ParserTools.toPointParam(getCSSPropertyValue(16207347), geomInfo.getContainerHeight(), this);
      if (prevY == -30000) {
        prevY = geomInfo.getCurrentY();
      }
      moveElement(prevX, prevY);

      bd = (HTMLBodyElementImpl)((HTMLDocumentImpl)getOwnerDocument()).getBody();
      bd.updateAbsoluteRelativeMaxX(getElementLeft() + getElementWidth());
      bd.updateAbsoluteRelativeMaxY(getElementTop() + getElementHeight());
    }

    geomInfo.rowLastNode = this;
  }

  /**
   * Does nothing once teardown has begun. Once inited, every paint queues START, which START
   * ignores when already running. A black outline stands in while the applet is absent or hidden.
   */
  public void paintElement(Graphics g, Rectangle screenBounds)
  {
    if ((this.status.destroying) || (this.status.destroyed)) return;
    if (this.status.inited)
      queueEvent(APPLET_START);
    if ((this.applet == null) || (!this.applet.isVisible())) {
      g.setColor(Color.black);
      // Subtracting 1 keeps the outline inside the box: a width of 100 draws from left to left +
      // 99.
      g.drawRect(getElementLeft(), getElementTop(), getElementWidth() - 1, getElementHeight() - 1);
    }
    if (this.mguiComponent != null)
      this.mguiComponent.setFlag(PComponent.AVOID_REPAINT, false);
    this.paintedAlready = true;
  }

  /**
   * The array is sized by countTokens, so "a.jar,b.jar c.jar" gives three entries and a string of
   * only delimiters gives an empty array.
   */
  private String[] makeListArray(String list)
  {
    StringTokenizer st = new StringTokenizer(list, " \t\n\r,");
    String[] strings = new String[st.countTokens()];
    try {
      int i = 0;
      while (st.hasMoreElements())
      {
        strings[i] = st.nextToken();
        i++;
      }
    }
    catch (NoSuchElementException e)
    {
      if (APPLET_DUMP) {
        e.printStackTrace();
      }
    }
    return strings;
  }

  public String getTagName()
  {
    return "APPLET";
  }

  /**
   * Prints the applet's component count and then each of its components to the console.
   */
  private void dumpContainer()
  {
    System.out.println(this.applet.getComponentCount());
    for (int i = 0; i < this.applet.getComponentCount(); i++) {
      System.out.println(this.applet.getComponent(i));
    }
  }

  /**
   * The destroying flag makes repeat calls return early, blocks INIT, and stops runLoader from
   * wiring up an applet mid-load. Loading is interrupted before the teardown events are queued for
   * the handler thread.
   */
  public void destroyed()
  {
    if (this.status.destroying)
    {
      if (JSGenericObject.DEBUG)
        System.out.println("applet already destroyed " + this); return;
    }
    if (JSGenericObject.DEBUG) {
      System.out.println("applet destroying " + this);
    }
    this.status.destroying = true;

    stopLoading();

    queueEvent(APPLET_STOP);
    queueEvent(APPLET_DESTROY);
    queueEvent(APPLET_QUIT);

    super.destroyed();
  }

  public String toString() {
    String supToStr = super.toString();
    String toRet;
    if (this.applet != null) {
      toRet = 
        supToStr + ", applet: " + this.applet + ", isVisible: " + this.applet.isVisible();
    } else {
      toRet = 
        supToStr + ", applet: null";
    }
    return toRet;
  }
  public PComponent getNativeComponent() {
    return this.nativeContainer;
  }

  /**
   * Registers the element under its id and also under its name attribute, unless the name equals
   * the id.
   */
  protected void addNameInScope()
  {
    String id = getAttributeID();
    if ((id != null) && (id != ""))
    {
      ((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(id, this);
    }

    String name = getAttributeByID(4587661);
    if ((name != "") && (!name.equals(id)))
    {
      ((DocumentImpl)getOwnerDocument()).getFrameInfo().addNamedElement(name, this);
    }
  }

  /**
   * Wraps the applet in a NativeJavaObject and inserts it between this element and its old
   * prototype, so script lookups on the element reach the applet's public members. The wrapper is
   * built only when an id or a distinct name is set.
   */
  protected void addAppletInScope()
  {
    NativeJavaObject lookUpObj = null;
    String id = getAttributeID();
    if ((id != null) && (id != "")) {
      lookUpObj = new NativeJavaObject(getParentScope(), this.applet, null);
    }

    String name = getAttributeByID(4587661);
    if ((name != "") && (!name.equals(id))) {
      lookUpObj = new NativeJavaObject(getParentScope(), this.applet, null);
    }

    if (lookUpObj != null) {
      lookUpObj.setPrototype(getPrototype());
      setPrototype(lookUpObj);
    }
  }

  public int getTagNameCode()
  {
    return 6929888;
  }

  /**
   * Native hide and show calls delegate to activeHide and activeShow.
   */
  public void hideNative()
  {
    activeHide();
  }

  public void showNative() {
    activeShow();
  }
  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError so callers do not have to
   * declare it.
   */
  static Class classForName(String className) {
    try { return Class.forName(className); } catch (ClassNotFoundException cnf) {
      throw new NoClassDefFoundError(cnf.getMessage());
    }
  }
}
