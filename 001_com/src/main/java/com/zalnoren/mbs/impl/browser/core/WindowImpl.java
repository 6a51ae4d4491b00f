/*
 * Serves as the script-visible window object for one browser view or frame. It loads a URL, picks
 * a parser from the content type, builds a fresh HTML document and render component, and splits
 * framesets into child views. A load runs doLoad, then getConnection and doConnect, where the old
 * page is torn down and startInit resets state. It then runs startParse, makeParser and runParser,
 * and the parser ends in setFinisedParsing, which waits for the layout and paint signals and then
 * runs onLoadScroll and onLoad. The connection, parser, document and render fields are shared with
 * stop and destroyDom, which another thread may call, so their changes happen under the lock on
 * this object. The class also answers script property access through hashed names, keeps timers
 * and named elements, and raises dialogs as browser events.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.handler.URLContextObservable;
import com.zalnoren.mbs.history.HistorySupport;
import com.zalnoren.mbs.impl.browser.core.app.BrowserApp;
import com.zalnoren.mbs.impl.browser.core.js.IntervalFunction;
import com.zalnoren.mbs.impl.browser.core.js.JSConstants;
import com.zalnoren.mbs.impl.browser.core.js.JSContextFactory;
import com.zalnoren.mbs.impl.browser.core.js.JSGenericObject;
import com.zalnoren.mbs.impl.browser.core.js.mBrowserErrorReporter;
import com.zalnoren.mbs.impl.browser.core.parser.ApplicationParser;
import com.zalnoren.mbs.impl.browser.core.parser.CoordsList;
import com.zalnoren.mbs.impl.browser.core.parser.HTMLParser;
import com.zalnoren.mbs.impl.browser.core.parser.ImageViewParser;
import com.zalnoren.mbs.impl.browser.core.parser.Parser;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.parser.PlainParser;
import com.zalnoren.mbs.impl.browser.core.parser.XMLParser;
import com.zalnoren.mbs.impl.browser.core.render.HTMLBRElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLBodyElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLCollectionImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLDocumentImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLFrameElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLFrameSetElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLInputElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLLIElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLMetaElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLRenderingElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLSelectElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLText;
import com.zalnoren.mbs.impl.browser.core.render.HTMLTextAreaElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.JSEvent;
import com.zalnoren.mbs.impl.browser.core.render.RenderImpl;
import com.zalnoren.mbs.impl.browser.core.render.RenderViewImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLContainer;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.Render;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.RenderView;
import com.zalnoren.mbs.impl.browser.core.resources.ResourceHolder;
import com.zalnoren.mbs.impl.browser.core.settings.AdvancedPanel;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.browser.core.settings.WindowsPanel;
import com.zalnoren.mbs.impl.browser.core.utils.ResourceManager;
import com.zalnoren.mbs.impl.handler.base.Connection;
import com.zalnoren.mbs.impl.handler.base.ConnectionObservable;
import com.zalnoren.mbs.impl.handler.base.ConnectionObserver;
import com.zalnoren.mbs.impl.handler.base.HeaderParser;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mbs.impl.handler.base.Utils;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PScrollBar;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.border.LineBorder;
import com.zalnoren.mgui.clipboard.Clipboard;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ClipboardListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.InputEvent;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One instance is reused across page loads: startInit resets the per-page fields, and destroyDom
 * tears them down first. The window also listens to mouse, key, scroll bar and clipboard events
 * from its render view, and to connection updates.
 */
public class WindowImpl extends JSGenericObject implements MouseListener,
  MouseMotionListener, ChangeListener, ClipboardListener, KeyListener, ConnectionObserver {
  /**
   * Set under lockParserForPaint and lockParserForLayout by notifyPaintFinish and
   * notifyLayoutFinish, so a parser thread that reaches waitPaint or waitLayout after the signal
   * does not wait at all.
   */
  private boolean alreadyPainted;
  private boolean alreadyLayouted;
  /**
   * Each debug flag is read once at class load; Boolean.getBoolean is true only when the property
   * text is "true", ignoring case.
   */
  public static final boolean FINALIZE_DUMP = Boolean.getBoolean("browser.finalize.dump");
  public static final boolean TIME_DEBUG = Boolean.getBoolean("browser.general.time.debug");
  public static final boolean MEMORY_DEBUG = Boolean.getBoolean("browser.general.memory.debug");
  public static final boolean IMAGES_TIME_DEBUG = Boolean.getBoolean("browser.images.time.debug");
  public static final boolean WINDOWS_DEBUG = Boolean.getBoolean("browser.general.windows.debug");
  public static final boolean WINDOWS_STOP_DEBUG = Boolean.getBoolean("browser.general.stop.debug");
  public static final boolean FRAMESET_DEBUG = Boolean.getBoolean("browser.general.frameset.debug");
  public static final boolean FRAMES_DEBUG = Boolean.getBoolean("browser.general.htmlframes.debug");
  public static final boolean MIMES_DEBUG = Boolean.getBoolean("handler.mimes.debug");
  public static final boolean JS_TIMER_DEBUG = Boolean.getBoolean("browser.javascript.timers.debug");
  public static final boolean BOUNDS_DEBUG = Boolean.getBoolean("browser.general.window.bounds.debug");
  /**
   * Gates the Ctrl+V paste branch in keyPressed; copying with Ctrl+C works regardless of it.
   */
  public static boolean USE_CLIPBOARD = Boolean.getBoolean("browser.general.clipboard");
  /**
   * True unless the property is "false" in any case. When it is false, alert shows nothing,
   * confirmBox returns false, prompt returns null and userConfirmRepost answers true without
   * asking.
   */
  public static boolean SHOW_JS_ALERTS = !"false".equalsIgnoreCase(System.getProperty("browser.js.alerts"));
  /**
   * mouseMoved fires onmousemove only when its counter reaches this value, so with the default 3
   * the 3rd, 6th and 9th moves fire. With 1 every move fires, and with 0 or less none does,
   * because the counter is incremented before the compare.
   */
  public static int SKIP_MOUSE_MOVES = Integer.getInteger("browser.mouse.moves.skip", 3).intValue();
  public static boolean IS_DESTROY_FONTS = Boolean.getBoolean("browser.general.destroyfonts");
  public static boolean IS_DESTROY_COLORS = Boolean.getBoolean("browser.general.destroycolors");
  /**
   * Used by guessContentType to rebuild a drive path from a file URL's host, as host + ":" + path,
   * instead of "/" + host + path.
   */
  public static boolean osWindows = ((System.getProperty("os.name") != null && (System.getProperty("os.name").indexOf("Windows") != -1)));
  /**
   * The value "DOT" selects the dot cursor when a dialog opens and when the mouse leaves the page;
   * any other value selects the default cursor.
   */
  private static String defaultCursor = System.getProperty("browser.cursor.default", "");

  /**
   * Passed to setOptimizationLevel on every script context; -1 keeps the script engine in
   * interpreted mode unless the property below sets another level.
   */
  public static int JS_OPTIMISATION_LEVEL = -1;

  static {
    // A value that does not parse as an int is ignored silently and leaves -1 in place.
    String level = System.getProperty("browser.js_optimisation_level");
    if (level != null) {
      try {
        JS_OPTIMISATION_LEVEL = Integer.parseInt(level);
        System.out.println("JS_OPTIMISATION_LEVEL " +level);
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Static, so dialog requests from all windows are raised one at a time.
   */
  private static Object DIALOGS_LOCK = new Object();

  /**
   * Static, so the class initialization timing line is printed at most once per JVM, and only with
   * TIME_DEBUG on.
   */
  private static boolean loadedClasses = false;
  /**
   * Set at the start of destroyDom and cleared by startInit; several event handlers check it to
   * skip work on a page being torn down.
   */
  boolean isDestroying;
  private boolean destroyed = false;
  private String defaultStatus = null;
  private LocationImpl location;
  private boolean mouseReleased = false;
  /**
   * Queue of frame rectangles: doLayoutFrameset(false) appends one per grid cell and addFrame
   * takes them from the front. startInit recreates it empty for each load.
   */
  private Vector bounds;
  /**
   * Parallel frameset grid arrays from CoordsList. In doLayoutFrameset type 1 is a percentage,
   * type 2 a share of the space left over, and any other type a pixel size.
   */
  private int[] rowTypes = new int[0];
  private int[] rowValues = new int[0];
  private int[] colTypes = new int[0];
  private int[] colValues = new int[0];

  /**
   * -30000 means no selection anchor yet; selectOnDrag sets the anchor on the first drag event and
   * mouseReleased puts the value back.
   */
  private int startPointX = -30000;
  private int startPointY = -30000;
  /**
   * 0 default, 1 yes, 2 no, as produced by convertScrollType; RenderImpl receives it in
   * setRealDocument.
   */
  private int scrolling = 0;
  private int oldMouseDragX = 0;
  private int oldMouseDragY = 0;
  private boolean parsedFirstFrameset = false;
  private boolean isFinishedParsing = false;
  private boolean isStopped = false;
  /**
   * connection is the one the current page is built from. connectingConnection wraps the load in
   * flight and takes precedence in getURL and getParsedURL until startInit or stop clears it.
   */
  private URLConnection connection;
  private ConnectionWrapper connectingConnection;
  private RenderImpl render;

  private Parser parser;
  private HTMLDocumentImpl document;
  private int borderWidth = 0;
  /**
   * A fresh ID from BrowserApp.generateID on each startInit; ImageQueue uses it to stop and
   * dispose this page's images.
   */
  private int frameID = -1;
  public String marginWidth = null;
  public String marginHeight = null;
  /**
   * Length of the text last returned by getFrameAsString; the parent's setSelectionBetweenIndexes
   * adds these up to map a global index to one child frame.
   */
  private int stringLength;
  private boolean isViewSource;
  private boolean isImageViewer;
  /**
   * loadImage counts requested images and imageLoaded counts finished ones; in this class they
   * only feed the timing output.
   */
  public int imagesLoadedCounter = 0;
  public int imagesTotalCounter = 0;

  private JSEvent lastEvent;
  /**
   * Created on the first setTimeout or setInterval and dropped by removeJSTimers; changes made
   * while adding or clearing lock on the vector itself.
   */
  private Vector intervalFunctions;
  /**
   * Incremented by childParsed; once it reaches the number of child views, this window reports
   * itself parsed to its parent.
   */
  private int parserChildren = 0;

  private BrowserViewImpl browserView;
  private Rectangle frameBounds;
  private long debugTime = 0;
  private long debugMemUsed = 0;
  private long debugMemTotal = 0;
  private long debugTimeTotal = 0;

  private long imageTime = 0;
  private String encoding;
  /**
   * Set only on windows created through the script open function; close disposes the view only
   * when it is set.
   */
  private boolean isJSOpen=false;
  /**
   * The Timer of the interval function currently running, or null. alert, confirmBox and prompt
   * stop it while a dialog is up and restart it afterwards.
   */
  private Timer timer;

  private long oldMemoryTotal ;
  private long oldMemoryUsed;
  private Plugin plugin;
  /**
   * The loading thread waits on these in waitLayout and waitPaint. notifyLayoutFinish and
   * notifyPaintFinish wake it, and destroyDom wakes it too so a teardown never leaves it blocked.
   */
  private Object lockParserForLayout = new Object();
  private Object lockParserForPaint = new Object();
  /**
   * Copied from the window parameter in doLoad; update turns it into cache request headers on each
   * connection it observes.
   */
  private int reloadCondition = Connection.CACHE_CORECT_RESPONCE;
  public WindowParam wp;
  private ParseURL pURL;
  private String frameName;

  public long cssTime;
  public long jsTime;
  public long domTime;
  /**
   * Shared by all windows and incremented under the class lock, so timer IDs are unique across
   * windows; the first ID is 1, which leaves -1 free to mean failure.
   */
  private static int intervalID;
  private long lastTimePressed = 0;
  private Point lastPointPressed = new Point(0, 0);
  private int moveEvents = 0;
  /**
   * Created lazily by getNamedElements and cleared in destroyDom; maps a name to one element or to
   * an HTMLCollectionImpl when the name repeats.
   */
  private Hashtable namedElements;
  /**
   * Script context kept by runScript and by callOnFunction on a LoadAddressThread and passed back
   * to Context.enter on the next call; clearScope stops and drops it.
   */
  org.mozilla.javascript.Context cx;

  public static int jsaMethods[] = {
    -1294172031, -407668646, 92899676, 951117504, -979805852, 3417674, -907680051,
    -402165208                , -402165756, 777146715, 780595744, -1735228601, -167812558, 1659754143,
    -1337725356                , 97604824, 94756344, 3027047, -346469809, -346470357, 3095028,
    -1068263892                , -1068264440, 3095028, -775440555, 1076375239
  };
  /**
   * Returned by getClassName as the class name scripts see for this object.
   */
  public static String className = "Window";

  /**
   * frameBounds may be null here; setBounds treats a null old value as a resize. The encoding is
   * the view context's current encoding, or whatever FontPanel returns for a null context when
   * browserView is null.
   */
  protected WindowImpl(Rectangle frameBounds, WindowImpl window, BrowserViewImpl browserView) {
    super();
    this.frameBounds = frameBounds;
    this.browserView = browserView;
    this.encoding = FontPanel.getCurrentEncoding(getViewContext());
  }

  public int getID() {
    return frameID;
  }

  public boolean isDestroying() {
    return isDestroying;
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  /**
   * Resets all per-page state for a new load and creates an empty document. Callers in this class
   * run destroyDom and clearScope first, so the old page's unload handler and timers act on the
   * old document before it is replaced.
   */
  public void startInit(URLConnection connection, boolean doParse, WindowParam wp) {
    // The old parameter is disposed only when a different object arrives, so passing the current
    // parameter again keeps it usable.
    if (this.wp != null && this.wp != wp) {
      this.wp.dispose();
    }
    this.wp = wp;
    synchronized (this) {
      if (TIME_DEBUG || WINDOWS_DEBUG) {
        System.out.println("[window] INIT hash=" + this.hashCode() + ", url=" + this.wp.url);
      }
      // setConnection also rebuilds pURL from the connection URL. Clearing connectingConnection
      // afterwards makes getURL and getParsedURL read from the installed connection.
      setConnection(connection);
      connectingConnection = null;
      frameID = BrowserApp.generateID();
      isStopped = false;
      isDestroying = false;
      destroyed = false;
      defaultStatus = null;
      // destroyDom sets location to null, so getLocation creates a new LocationImpl bound to this
      // view here.
      location = getLocation();
      location.setURL(getURL());

      mouseReleased = false;
      rowTypes = new int[0];
      rowValues = new int[0];
      colTypes = new int[0];
      colValues = new int[0];
      startPointX = -30000;
      startPointY = -30000;
      parsedFirstFrameset = false;
      isFinishedParsing = false;
      imagesLoadedCounter = 0;
      imagesTotalCounter = 0;
      parserChildren = 0;
      debugTime = 0;
      debugMemUsed = 0;
      debugMemTotal = 0;
      debugTimeTotal = 0;
      imageTime = 0;
      encoding = FontPanel.getCurrentEncoding(getViewContext());
      // Every load gets a new document, and the view's current zoom and text zoom are copied into
      // it.
      document = new HTMLDocumentImpl(this, "", "", null, new DOMImplementationImpl());
      document.scaleFactorValue = browserView.getScale();
      document.textOnlyScaleFactor = browserView.getTextScale();
      isFinishedParsing = false;

      // Frameset layout refills this queue through changeFrameInfo; addFrame returns null while it
      // is empty.
      bounds = new Vector(1);
      // Without parsing the document is left with no root and no body. isNestedFrameset reports
      // true for such a window, and getParentForJS skips over it.
      if (!doParse) {
        return;
      }

      if (wp.url != null) {
        String urlStr = wp.url.toString();
        int index = urlStr.indexOf("#");
        if (index != -1) {
          urlStr.substring(index + 1);
        }
      }

      if (TIME_DEBUG) {
        debugTime = System.currentTimeMillis();
        debugTimeTotal = debugTime;
      }
      // The root element created here is the one createHTMLParser later finds as the deepest last
      // child and hands to the HTML parser.
      Element htmlNode = document.createElementByTagID(4567655);

      if (!loadedClasses && TIME_DEBUG) {
        loadedClasses = true;
        long time = System.currentTimeMillis();
        System.out.println("[time]   HTML CLASSES initializing: " + (time - debugTime) + "ms");
      }
      document.appendChild(htmlNode);
    }
  }

  /**
   * Everything up to wrapping the new connection happens under the lock; the network connect in
   * doConnect runs outside it, so stop on another thread can take the lock and disconnect the
   * wrapper while the connect is still going.
   */
  public void doLoad(WindowParam wp, boolean doParse) {
    URLConnection cnn;
    ConnectionWrapper connectionWrapper;
    synchronized (this) {
      if (TIME_DEBUG || WINDOWS_DEBUG) {
        System.out.print("[window]----------START-------------------");
        System.out.println(wp.url);
      }
      this.reloadCondition = wp.reloadCondition;
      // getConnection has already set a status message when it returns null, so here the load only
      // ends the progress and returns.
      cnn = getConnection(wp.url);
      if (cnn == null) {
        setStatusCanceled();
        if (TIME_DEBUG || WINDOWS_DEBUG) {
          System.out.print("[window]----------STOP-------------------");
          System.out.println(wp.url);
        }
        return;
      }
      // stop(true) disconnects any earlier load still in flight and sets isStopped. The flag is
      // cleared at once so that this load can proceed.
      stop(true);
      isStopped = false;
      connectionWrapper = new ConnectionWrapper(cnn);
      // Marks this load as the current one. A later doLoad or stop replaces or clears the field,
      // and doConnect then drops this load's result.
      this.connectingConnection = connectionWrapper;
    }

    // doConnect returns true when a new page was installed or the content was handed to
    // loadNewPage's own parser; startParse then runs whatever parser is set.
    if (this.doConnect(connectionWrapper, wp, doParse)) {
      if (doParse) {
        startParse();
      }
    }

    if (TIME_DEBUG || WINDOWS_DEBUG) {
      System.out.print("[window]----------END-------------------");
      System.out.println(wp.url);
    }
  }

  /**
   * Only swaps the connection and the window parameter, with no load or parse. With a null wp, the
   * current parameter, holding the current scroll position, is cloned and given the new URL.
   */
  public void setScrollURL(String url, WindowParam wp) {
    try {
      if (wp == null) {
        wp = (WindowParam) getWindowPram().clone();
        wp.url = new URL(url);
      }
      if (this.wp != null && this.wp != wp) {
        this.wp.dispose();
      }
      this.wp = wp;
      setConnection(getConnection(wp.url));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * openConnection registers this window with the protocol handler, and the view is registered as
   * an observer of the connection. Each handled failure sets a canceled status and a message and
   * returns null.
   */
  private URLConnection getConnection(URL url) {
    URLConnection connection = null;
    try {
      if (url != null) {
        connection = openConnection(url);
        if (connection instanceof ConnectionObservable) {
          ((ConnectionObservable) connection).register(browserView, null);
        }
      }
    } catch (MalformedURLException e) {
      setStatusCanceled();
      setDefaultStatus(e.getMessage());
      e.printStackTrace();
      return null;
    } catch (IOException ioe) {
      setStatusCanceled();
      setDefaultStatus(ResourceManager.getResourceString("No_Connection_bundle", "No Browser Connection bundle"));
      ioe.printStackTrace();
      return null;
    } catch (ClassCastException e) {
      setStatusCanceled();
      String error = ResourceManager.getResourceString("Not_Supported_Protocol", "Not supported protocol for")
        + " " + url.getProtocol() + " " + e;
      setDefaultStatus(error);
      if (Boolean.getBoolean("handler.http.exceptions")) {
        System.out.println(error);
      }
      return null;
    }
    return connection;
  }

  /**
   * Keeps pURL in step with the connection URL; a null connection leaves the previous pURL in
   * place.
   */
  private synchronized void setConnection(URLConnection cc) {
    this.connection = cc;
    if (cc != null) {
      pURL = new ParseURL(cc.getURL().toString());
    }
  }

  /**
   * Returns false when the load was stopped or superseded before its result could be used. Returns
   * true when the page was replaced, or when loadNewPage kept the current page and handled the
   * content itself.
   */
  private boolean doConnect(ConnectionWrapper connectionWrapper, WindowParam wp, boolean doParse) {
    if (connectionWrapper.isDisconnected()) {
      return false;
    }
    // The address bar shows the new URL before the connect, even if the load later fails.
    browserView.updateAddress(wp.url != null ? wp.url.toString() : "");    
    if (TIME_DEBUG) {
      debugTime = System.currentTimeMillis();
    }
    boolean hasError = false;
    if (!isStopped) {
      try {
        if (TIME_DEBUG || WINDOWS_DEBUG) {
          System.out.println("[window] connecting... " + wp.url);
        }
        if (MEMORY_DEBUG) {
          System.gc();
          System.gc();
          System.gc();
          oldMemoryTotal = debugMemTotal = java.lang.Runtime.getRuntime().totalMemory();
          oldMemoryUsed = debugMemUsed = debugMemTotal - java.lang.Runtime.getRuntime().freeMemory();
          System.out.println("[memory] opening... " + getStringK(debugMemUsed) + " / " + getStringK(debugMemTotal));
        }
        // hasError stays true if connect throws, so the page is still installed below but
        // browserView.connected is not called for it.
        hasError = true;
        connect(connectionWrapper.getConnection(), wp.properties);
        hasError = false;
        if (TIME_DEBUG || WINDOWS_DEBUG) {
          System.out.println("[window] connected " + wp.url);
        }
      } catch (IOException ioe) {
        if (TIME_DEBUG || WINDOWS_DEBUG) {
          System.out.println(" exc on connect " + wp.url + "in " + this + ", " + ioe);
          ioe.printStackTrace();
        }
        // A wrapper disconnected by stop during the connect makes the IOException expected, so it
        // is dropped without reporting a failure.
        if (connectionWrapper.isDisconnected()) {
          return false;
        }
        // Other connect failures are reported to the view, but the flow continues and, if the load
        // was not stopped, installs the page for the failed connection.
        browserView.connectionFailed(this);
      }
    }

    if (WINDOWS_DEBUG) {
      System.out.println("window check for another connectiong, after connected: " + wp.url);
    }

    if (WINDOWS_DEBUG) {
      System.out.println("window procceed connection: " + wp.url);
    }
    // Re-checked after connecting, because stop() or a newer load may have run in the meantime.
    // The field is read once here: a cross-protocol redirect has put its own wrapper there, and
    // stop() or a newer load may change it while the old page is torn down below.
    ConnectionWrapper current = connectingConnection;
    if (!isStopped && current != null && !connectionWrapper.isDisconnected()) {
      String contentType = connectionWrapper.getConnection().getContentType();
      // loadNewPage false means the old page stays in place: the new content went to a download,
      // to an external application or to the function protocol.
      if (!loadNewPage(connectionWrapper.getConnection())) {
        if (MIMES_DEBUG) {
          System.out.println("!!! do not dispose the current page for new content " + contentType + ", URL: " + connectionWrapper.getConnection().getURL());
        }
        return true;
      }
      // The history entry pending for this window is accepted only when the new parameters differ
      // from the current ones; getWindowPram also stores the current scroll position into the
      // current parameter first.
      HistorySupport history = getBrowserApp().getHistory();
      if (history != null && wp.addInHistory) {
        if (history.getRequestHash() == this.hashCode()) {
          if (!wp.equalsContents(getWindowPram())) {
            history.acceptHash(this.hashCode());
          }
        }
      }
      // Teardown runs before startInit: onunload and the timers must act on the old document
      // before startInit replaces it, and clearScope drops the old script context.
      destroyDom();
      clearScope();
      // Uses current's connection rather than connectionWrapper's, because a cross-protocol
      // redirect may have installed a different wrapper during the connect.
      startInit(current.getConnection(), doParse, wp);
      if (!hasError) {
        browserView.connected(this);
      }
      return true;
    } else {
      if (WINDOWS_DEBUG) {
        System.out.println("[SKIP] window is stopped or another connection is started, while connecting to " + wp.url);
      }
      return false;
    }
  }

  /**
   * Returns false to keep the current page: for the function protocol with no content type, and
   * for MIME types whose open status is 1 (download) or 2 (external application). In both those
   * cases an ApplicationParser is stored, which doLoad's startParse then runs.
   */
  private boolean loadNewPage(URLConnection cc) {
    // The protocol name comes from the "function.protocol" property, with "function" as the
    // default.
    if (cc.getContentType() == null && System.getProperty("function.protocol", "function").equals(cc.getURL().getProtocol())) {
      return false;
    }
    URL url = cc.getURL();
    String urlStr = (url != null) ? url.toString() : "";

    String[] contentType = guessContentType(cc, isFileURL(urlStr));
    String content = contentType[0];

    MimeObject mime = MimeSupport.getMimeObject(content);

    if (MIMES_DEBUG) {
      System.out.println("[window] mimeObject :" + mime + ", content:" + content + ", for:" + urlStr);
    }
    if (mime != null) {
      int status = mime.getOpenStatus();
      if (status == 1) {
        if (MIMES_DEBUG) {
          System.out.println("[window] try download in parallel");
        }
        try {
          // The last argument false is used for status 1 here and true for status 2 below;
          // makeParser passes the same values.
          this.parser = new ApplicationParser(this, cc, mime, false);
        } catch (IOException ex) {
          ex.printStackTrace();
          makeErrorPageNew(ex, urlStr.toString());
        }

        return false;
      } else if (status == 2) {
        //open in app

        if (MIMES_DEBUG) {
          System.out.println("[window] try open with application in parallel");
        }

        // The program location counts as valid when the file exists or when it starts with "cmd"
        // or "rundll".
        if (!new File(mime.getProgramLocation()).exists() && !mime.getProgramLocation().startsWith("cmd") && !mime.getProgramLocation().startsWith("rundll")) {
          if (MIMES_DEBUG) {
            System.out.println("application path not correct " + mime.getProgramLocation());
          }
          // An invalid program location replaces the page right away with an error page from
          // ResourceHolder, parsed here even though the method still returns false.
          destroyDom();
          clearScope();
          startInit(connectingConnection.getConnection(), true, wp);
          browserView.connected(this);
          this.parser = createHTMLParser(null, null, new StringReader(ResourceHolder.loadProgramLocationMimeErr(mime)));
          startParse();
        } else {
          try {
            this.parser = new ApplicationParser(this, cc, mime, true);
          } catch (IOException e) {
            e.printStackTrace();
            makeErrorPageNew(e, urlStr.toString());
          }
        }
        return false;
      }
    }
    return true;
  }

  /**
   * Chooses a parser under the lock only when none is set, then runs it outside the lock. Running
   * it outside lets stop on another thread take the lock and stop the parser while parsing.
   */
  public void startParse() {
    try {
      // Checked before taking the lock so a stopped window returns without waiting on a running
      // stop or teardown.
      if (isStopped) {
        return;
      }
      synchronized (this) {
        if (FINALIZE_DUMP) {
          int objCreatedGlobal = RenderViewImpl.objectsCreated;
          int collectedCreatedGlobal = RenderViewImpl.objectsCollected;
          int createdSum =  objCreatedGlobal - collectedCreatedGlobal;

          System.out.println("start new page: objects Created: " + objCreatedGlobal + ", Collected: " +
            collectedCreatedGlobal + ", Remained: " + createdSum);
          if (createdSum > 0) {
            RenderViewImpl.objectsDump();
          }
        }
        // A parser already set by loadNewPage, an error page or parse is kept; only a new load
        // with no parser decides one from the content type here.
        if (parser == null) {
          isImageViewer = false;
          URL url = connection.getURL();
          boolean isFileURL = isFileURL(url.toString());
          String[] contentType = guessContentType(connection, isFileURL);
          makeParser(url, contentType[0], contentType[1], isFileURL);
        }
      } // END synchronized (this)
      runParser(true);
    } catch (NullPointerException ex) {
      // While destroyDom runs on another thread, fields such as document and render become null
      // during parsing, so a NullPointerException is reported only when no teardown is in
      // progress.
      if (!isDestroying) {
        System.out.println("Null pointer while parsing window (isDestroying = " + isDestroying + ") " + this);
        ex.printStackTrace();
      }
    }
  }

  private static boolean isFileURL(String urlStr) {
    return !urlStr.startsWith("http") && !urlStr.startsWith("mbrowser");
  }

  /**
   * Returns the content type in slot 0 and the file extension in slot 1; the extension stays null
   * when the header type was kept. Parameters after ';' are dropped, so "text/html; charset=UTF-8"
   * becomes "text/html".
   */
  public String[] guessContentType(URLConnection cc, boolean isFileURL) {
    String extension = null;
    String content = cc.getContentType();
    URL url = cc.getURL();
    String urlStr = url.toString();

    if (MIMES_DEBUG) {
      System.out.println("content " + content + " :: " + urlStr);
    }
    if (content != null) {
      int index = content.indexOf(';');
      if (index != -1) {
        content = content.substring(0, index);
      }
    }
    if (isFileURL) {
      // For file-like URLs the header type is kept unless it is missing, empty or contains
      // "unknown".
      if (content == null || content.length() == 0 || content.indexOf("unknown") != -1) {
        String file;
        // A one-letter protocol is a drive letter, and URL.getFile would lose the drive, so the
        // whole URL string is the path, without any fragment.
        if (url.getProtocol().length() == 1) {
          // process "A:\...#index:"
          file = urlStr;
          int index = file.indexOf("#");
          if (index != -1) {
            file = file.substring(0, index);
          }
        } else {
          // A file URL whose host is "c" and file "/dir/a.htm" becomes "c:/dir/a.htm" on Windows
          // and "/c/dir/a.htm" elsewhere.
          file = url.getFile();
          String host = url.getHost();
          if (host.length() > 0) {
            if (osWindows) {
              file = host + ":" + file;
            } else {
              file = "/" + host + file;
            }
          }
        }
        // The path is percent-decoded before the query is cut off and the file is checked on disk.
        String name = BrowserUtils.decode(file);
        int index = name.lastIndexOf('?');
        if (index != -1) {
          name = name.substring(0, index);
        }
        File file1 = new File(name);
        // A directory keeps its header type, which may be null; htmlParser later turns a directory
        // into a file listing.
        if (file1.exists() && file1.isDirectory()) {
          if (MIMES_DEBUG) {
            System.out.println("not existing file (exists=" + file1.exists() + ") or it is a directory? " + name);
            System.out.println("displaying error in html page...");
          }
        } else {
          String oldContent = content;
          // The extension is the text after the last dot of the whole path, so "a.tar.gz" gives
          // "gz". A name without a dot becomes "text/plain" with an empty extension.
          index = name.lastIndexOf('.');
          if (index != -1) {
            extension = name.substring(index + 1);
            content = getContentType(extension);
          } else {
            extension = "";
            content = "text/plain";
          }
          if (MIMES_DEBUG) {
            System.out.println("modified file content to: " + content + ", from: " + oldContent + ", for extension: " + extension);
          }
        }
      }
    } else {
      if (content == null || content.indexOf("text/plain") != -1 ||
        content.indexOf("*/*") != -1 || content.indexOf("application/octet-stream") != -1 ||
        content.indexOf("unknown") != -1) {

        String file = url.getFile();
        int index = file.indexOf('?');
        if (index != -1) {
          file = file.substring(0, index);
        }
        // Without a dot, lastIndexOf gives -1 and the whole path is taken as the extension, so
        // "/doc" maps to "unknown/unknown".
        extension = file.substring(file.lastIndexOf('.') + 1);
        String typeFromExtension = getContentType(extension);

        // A missing header with an unknown extension becomes "text/html".
        if (content == null) {
          if (typeFromExtension.indexOf("unknown/unknown") != -1) {
            content = "text/html";
          }
        } else if (content.indexOf("text/plain") != -1) {
          if (typeFromExtension.indexOf("unknown/unknown") == -1) {
            content = typeFromExtension;
          }
        } else if (typeFromExtension.indexOf("unknown/unknown") != -1) {
          content = "text/html";
        } else {
          content = typeFromExtension;
        }
        if (MIMES_DEBUG) {
          System.out.println("modified content to : " + content + " from " + extension);
        }
      }
    }
    String[] types = new String[2];
    types[0] = content;
    types[1] = extension;
    return types;
  }

  /**
   * Same teardown and reset sequence as doConnect, followed by an error page. It reads
   * connectingConnection, so it is usable only while a load is in flight.
   */
  private void makeErrorPageNew(IOException ex, String address) {
    destroyDom();
    clearScope();
    startInit(connectingConnection.getConnection(), true, wp);
    browserView.connected(this);
    makeErrorPage(ex, address);
    startParse();
  }

  /**
   * Uses the exception message, or toString when the message is null; both the address and the
   * message are escaped before they go into the page markup.
   */
  private void makeErrorPage(IOException ex, String address) {
    String msg = ex.getMessage();
    if (msg == null) {
      msg = ex.toString();
    }
    parser = createHTMLParser(null, null, new StringReader("<HTML><BODY>Cannot open URL ".concat(toHTMLText(address)).concat("<BR>").concat(toHTMLText(msg)).concat("</BODY></HTML>")));
  }

  /**
   * Escapes the five HTML special characters; null gives "". Example: a<b & "c" becomes a&lt;b
   * &amp; &quot;c&quot;.
   */
  private static String toHTMLText(String s) {
    if (s == null) {
      return "";
    }
    StringBuffer sb = new StringBuffer(s.length());
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(ch);
      }
    }
    return sb.toString();
  }

  /**
   * The first factory listing the exact whole type wins, in the order Browser returns them. The
   * plugin is created with two empty parameter arrays; null means no factory matched.
   */
  private Plugin getContentPlugin(MimeObject mime) {
    String content = mime.getWholeType();
    PluginFactory pluginFactory;
    PluginFactory[] factories = Browser.getInstance().getPluginFactories();
    if (factories != null) {
      for (int i = 0; i < factories.length; i++) {
        pluginFactory = factories[i];
        String[] contentTypes = pluginFactory.getContentTypes();
        if (contentTypes != null) {
          for (int j = 0; j < contentTypes.length; j++) {
            if (content.equals(contentTypes[j])) {
              if (MIMES_DEBUG) {
                System.out.println("found plugin for " + content + " " + plugin);
              }
              String[] params = new String[0];
              Plugin plg = pluginFactory.createContentPlugin(content, browserView, params, params);
              if (MIMES_DEBUG) {
                System.out.println("plugin created " + plg + " for " + content + " from " + pluginFactory);
              }
              return plg;
            }
          }
        }
      }
    }
    if (MIMES_DEBUG) {
      System.out.println("NOT found plugin for " + content);
    }
    return null;
  }

  /**
   * Open status 1 downloads, 2 hands off to an external application, and 0 shows the content in
   * this window. A type with no MIME entry produces an error page naming the type and extension.
   */
  private void makeParser(URL url, String content, String extension, boolean isFileURL) {
    MimeObject mime = MimeSupport.getMimeObject(content);
    if (MIMES_DEBUG) {
      System.out.println("[window] mimeObject :" + mime + ", content:" + content + ", for:" + url);
    }
    if (mime != null) {
      int status = mime.getOpenStatus();
      if (status == 1) {
        if (MIMES_DEBUG) {
          System.out.println("[window] try download");
        }
        try {
          parser = new ApplicationParser(this, connection, mime, false);
        } catch (IOException ex) {
          makeErrorPage(ex, url.toString());
        }
      } else if (status == 2) {
        //open in app
        if (MIMES_DEBUG) {
          System.out.println("[window] try open with application");
        }
        // Unlike loadNewPage, only the file's existence is checked here; the "cmd" and "rundll"
        // prefixes are not accepted.
        if (new File(mime.getProgramLocation()).exists()) {
          try {
            parser = new ApplicationParser(this, connection, mime, true);
          } catch (IOException ex) {
            makeErrorPage(ex, url.toString());
          }
        } else {
          parser = createHTMLParser(null, null, new StringReader(ResourceHolder.loadProgramLocationMimeErr(mime)));
        }
      } else if (status == 0) {
        // Status 0 keeps any parser already set; the choices below run in order: plugin, then
        // image viewer, then the text parsers.
        if (parser == null) {
          if (MIMES_DEBUG) {
            System.out.println("[window] try open with mBrowser");
          }
          // A visual plugin's component is sized to the view container and added to it; setBounds
          // keeps it sized afterwards and destroyDom removes it.
          plugin = getContentPlugin(mime);
          if (plugin != null) {
            String mimeStr = mime.getWholeType();
            browserView.setDefaultStatus("plugin created for " + mimeStr);
            plugin.setURLString(url.toString());
            plugin.init(browserView);
            if (plugin.isVisualPlugin() && plugin.getComponent() != null) {
              PComponent container = getBrowserView().getComponent();
              if (container != null) {
                plugin.getComponent().setBounds(container.getBounds());
                container.add(plugin.getComponent());
              }
            }
            if (MIMES_DEBUG) {
              System.out.println("plugin initialized " + plugin);
            }
            browserView.setDefaultStatus("plugin initialized");
          } else if (mime.getType().startsWith("image")) {
            if (MIMES_DEBUG) {
              System.out.println("image viewer for " + mime.getWholeType());
            }
            imageParser(content);
          } else if (mime.getType().startsWith("text") || mime.getSubType().indexOf("javascript") != -1 || mime.getSubType().indexOf("xml") != -1) {
            try {
              // In view-source mode each of these types is shown as plain text.
              if (isViewSource) {
                plainParser();
              } else if (mime.getSubType().indexOf("xml") != -1 || mime.getSubType().indexOf("xht") != -1) {
                if (MIMES_DEBUG) {
                  System.out.println("xml parser for " + mime.getWholeType());
                }
                xmlParser();
              } else if (mime.getSubType().indexOf("htm") != -1) {
                if (MIMES_DEBUG) {
                  System.out.println("html parser for " + mime.getWholeType());
                }
                htmlParser(isFileURL, content, url);
              } else if (mime.getSubType().indexOf("plain") != -1 || mime.getSubType().indexOf("css") != -1) {
                if (MIMES_DEBUG) {
                  System.out.println("plain parser for " + mime.getWholeType());
                }
                plainParser();
              } else {
                if (MIMES_DEBUG) {
                  System.out.println("Default plain parser for " + mime.getWholeType());
                }
                plainParser();
              }
            } catch (IOException ex) {
              makeErrorPage(ex, url.toString());
            }
          }
        }
      }
    } else {
      StringReader sreader = new StringReader(ResourceHolder.loadUnknownMimeErr(content, extension));
      if (TIME_DEBUG) {
        long time = System.currentTimeMillis();
        System.out.println("[window] error reader get for " + (time - debugTime) + "ms, TOTAL "
          + (time - debugTimeTotal) + "ms " + getURL());
      }
      this.parser = createHTMLParser(null, null, sreader);
    }
    if (TIME_DEBUG) {
      debugTime = System.currentTimeMillis();
    }
  }

  /**
   * Sets the view state (3 image, 1 source, 0 page), then runs the parser on the calling thread
   * until parse returns. A stopped window drops its parser instead. With no parser, a plugin is
   * activated and the parsing indicator is cleared at once.
   */
  private void runParser(boolean isParsing) {
    if (isImageViewer) {
      getBrowserView().setViewState(3);
    } else if (isViewSource) {
      getBrowserView().setViewState(1);
    } else {
      getBrowserView().setViewState(0);
    }
    try {
      if (isStopped) {
        if (TIME_DEBUG || WINDOWS_DEBUG) {
          System.out.println("ignore parsing in " + this);
        }
        stopParser();
        return;
      }
      // startParse and startHTMLParser pass true; parse passes false and leaves the view's parsing
      // indicator as it is.
      if (isParsing) {
        getBrowserView().setParsing(true);
      }
      if (parser != null) {
        parser.parse();
      } else if (plugin != null) {
        plugin.activate();
        if (MIMES_DEBUG) {
          System.out.println("plugin activated " + plugin);
        }

        browserView.setDefaultStatus("plugin activated ");
        browserView.setParsing(false);
      }
    } catch (Throwable e) {
      // An error is shown in the status only while the parser is still running, so failures caused
      // by a stop stay quiet.
      if (parser != null && !parser.isStopped()) {
        setDefaultStatus(e.toString());
        e.printStackTrace();
      }
    }
  }

  /**
   * A file-like URL naming a directory becomes a file listing. Content without "htm" in its type
   * leaves the parser unset.
   */
  private void htmlParser(boolean isFileURL, String content, URL url) throws IOException {
    boolean listFiles = false;
    if (isFileURL) {
      String file = url.getFile();
      File file1 = new File(file);
      listFiles = file1.exists() && file1.isDirectory();
    }
    if (listFiles || (content != null && content.indexOf("htm") != -1)) {
      // An empty encoding means no encoding is chosen in the view context, so the charset from the
      // response header is used, or "" when it has none.
      if (encoding.length() == 0) {
        encoding = getEncoding(connection);
        if (HTMLMetaElementImpl.ENCODING_DEBUG) {
          System.out.println("getDefault encoding from connection: " + encoding);
        }
      }
      Reader reader;
      try {
        reader = getReader(connection, encoding);
        if (TIME_DEBUG) {
          long time = System.currentTimeMillis();
          System.out.println("[time]   html reader get for " + (time - debugTime) + "ms, total "
            + (time - debugTimeTotal) + "ms " + getURL());
        }
      } catch (UnsupportedEncodingException ex) {
        reader = new StringReader("<HTML><BODY><h2>Not supported encoding: ".concat(toHTMLText(encoding)).
          concat("</h2>Please check the system configuration.</BODY></HTML>"));
      }
      parser = createHTMLParser(connection, encoding, reader);
      ((HTMLParser) parser).setFileListing(listFiles);
    }
  }

  /**
   * Returns the value after "charset=", or "" when there is none. The parameter is found
   * regardless of case but returned as sent: "text/html; Charset=UTF-8" gives "UTF-8". The value
   * ends at any ';' and is trimmed and unquoted.
   */
  private String getEncoding(URLConnection cnn) {
    String contentType = cnn.getContentType();
    if (HTMLMetaElementImpl.ENCODING_DEBUG) {
      System.out.println("HTTP: content-type " + contentType + " at " + getURL());
    }
    if (contentType != null) {
      String tmp = contentType.toLowerCase();
      String paramName = "charset=";
      int index;
      index = tmp.indexOf(paramName);
      if (index != -1) {
        String encoding = contentType.substring(index + paramName.length());
        encoding = HeaderParser.parameterValue(encoding);
        if (HTMLMetaElementImpl.ENCODING_DEBUG) {
          System.out.println("HTTP: charset " + encoding + " at " + getURL());
        }
        return encoding.intern();
      }
    }
    return "";
  }

  /**
   * Follows last children down to a node with none and returns it, or the parent itself when it
   * has no children.
   */
  private Node getMostLastChild(Node parent) {
    Node child = parent.getLastChild();
    if (child != null) {
      return getMostLastChild(child);
    }
    return parent;
  }

  /**
   * An empty document gets a new root element first; otherwise the parser continues under the
   * deepest last node, cast to an element.
   */
  private HTMLParser createHTMLParser(URLConnection cc, String encoding, Reader reader) {
    Node parent = getMostLastChild(document);

    ElementImpl htmlNode;
    if (parent == document) {
      htmlNode = (ElementImpl) document.createElementByTagID(4567655);
      document.appendChild(htmlNode);
    } else { // continue with next html
      htmlNode = (ElementImpl) parent;
    }
    return new HTMLParser(this, cc, encoding, reader, htmlNode, false);
  }

  /**
   * Only a top window with a non-null content type gets the image viewer, and it builds under the
   * document's first child.
   */
  private void imageParser(String content) {
    if (getParent() == null && content != null) {
      isImageViewer = true;
      parser = new ImageViewParser(this, (Element) document.getFirstChild());
    }
  }

  /**
   * Uses the view context's encoding rather than the window's encoding field, so a header charset
   * does not affect XML reading.
   */
  private void xmlParser() throws IOException {
    String encoding = FontPanel.getCurrentEncoding(getViewContext());
    Reader reader = getReader(connection, encoding);
    if (TIME_DEBUG) {
      long time = System.currentTimeMillis();
      System.out.println("[time]   xml reader get for " + (time - debugTime) + "ms, total "
        + (time - debugTimeTotal) + "ms " + getURL());
    }
    parser = new XMLParser(null, this, encoding, reader);
  }

  /**
   * View source reads with the window's encoding, which may come from the header charset; plain
   * text reads with the view context's encoding.
   */
  private void plainParser() throws IOException {
    Reader reader = getReader(connection, isViewSource ? encoding : FontPanel.getCurrentEncoding(getViewContext()));
    if (TIME_DEBUG) {
      long time = System.currentTimeMillis();
      System.out.println("[time]   plain text reader get for " + (time - debugTime) + "ms, total "
        + (time - debugTimeTotal) + "ms " + getURL());
    }
    parser = new PlainParser(this, reader, (Element) document.getFirstChild());
  }

  /**
   * The extension is lower-cased before lookup, so "HTM" and "htm" map alike; an unmapped
   * extension gives "unknown/unknown", the value guessContentType tests for.
   */
  public static String getContentType(String ext) {
    String extension = ext.toLowerCase();
    MimeObject mime = MimeSupport.getMimeObjectForExt(extension);
    if (mime != null) {
      return mime.getWholeType();
    }
    return "unknown/unknown";
  }

  public void startHTMLParser(Reader reader, String uri) {
    // Parses the given reader at once on the calling thread, with the parsing indicator switched
    // on.
    this.parser = createHTMLParser(null, uri, reader);
    runParser(true);
  }

  /**
   * Asks through confirmBox only when dialogs are enabled; with dialogs disabled the repost goes
   * ahead without asking.
   */
  protected boolean userConfirmRepost() {
    if (SHOW_JS_ALERTS) {
      String msg = ResourceManager.getResourceString("The_page_cannot_refresh",
        "The page cannot be refresh without resending the information").concat(".\n").
        concat(ResourceManager.getResourceString("Click_OK_to_send", "Click OK to send the information again")).
        concat(", \n").
        concat(ResourceManager.getResourceString("Click_Cancel_to_return", "or click Cancel to return to the page you were trying to view")).
        concat(".");

      return confirmBox(msg, "[mBrowser]");
    } else {
      return true;
    }
  }

  /**
   * The mode flag is set before the check, so declining the repost returns with the flag changed
   * and no reload. Otherwise the page reloads from a stale cached copy on a new load thread.
   */
  public void setViewSource(boolean b) {
    isViewSource = b;
    if (wp.properties != null) {
      if (!userConfirmRepost()) {
        return;
      }
    }
    wp.reloadCondition = Connection.USE_STALE_RESPONSE;
    LoadAddressThread.startLoadAddressThread(this, wp, true);
  }

  public boolean isImageViewer() {
    return isImageViewer;
  }

  /**
   * Has an effect only in the image viewer: view state 4 marks a scaled image and 3 an unscaled
   * one.
   */
  public void scaleImage(boolean b) {
    if (isImageViewer) {
      browserView.setViewState(b ? 4 : 3);
      render.scaleImage(b);
    }
  }

  /**
   * "yes" gives 1 and "no" gives 2, in any case; anything else, such as "auto" or "", gives 0.
   */
  private static int convertScrollType(String in) {
    int scrolling = 0;
    if (!in.equals("")) {
      String type = in.toUpperCase();
      if (type.equalsIgnoreCase("YES")) {
        scrolling = 1;
      } else if (type.equalsIgnoreCase("NO")) {
        scrolling = 2;
      }
    }
    return scrolling;
  }

  public void setScrollingType(String in) {
    scrolling = convertScrollType(in);
  }

  public void setMargins(String mw, String mh) {
    this.marginWidth = mw;
    this.marginHeight = mh;
  }

  /**
   * The new address is resolved against the parsed URL of the current page. Nothing happens when
   * it resolves to the same URL; otherwise the running parser is stopped and the view named like
   * this window loads it, or this window's own view when no target is found.
   */
  public void redirect(String addrs, boolean addToHistory) {
    if (isDestroying) {
      return;
    }
    try {
      URL curUrl = getURL();
      URL newUrl = ParseURL.makeURL(getParsedURL(), addrs);
      // URL.equals may resolve host names, so this compare can do network work.
      if (!curUrl.equals(newUrl)) {
        if (parser != null) {
          parser.mustStop();
        }
        BrowserViewImpl impl = (BrowserViewImpl) browserView.findTargetBrowserView(getName());
        if (impl == null) {
          System.out.println("no target " + getName() + " at " + browserView);
          Thread.dumpStack();
          impl = this.browserView;
        }
        impl.setURL(newUrl, 0, addToHistory, null);
      }
    } catch (MalformedURLException e) {
      e.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public URL getURL() {
    if (connectingConnection != null) {
      return connectingConnection.getURL();
    } else {
      return (connection != null) ? connection.getURL() : null;
    }
  }

  public ParseURL getParsedURL() {
    if (connectingConnection != null) {
      return connectingConnection.getParceURL();
    } else {
      return (connection != null) ? pURL : null;
    }
  }

  /**
   * Returns when neither position nor size changed. A move lays out child frames and moves the
   * render container but asks for no relayout; a size change also calls needUpdate. A visual
   * plugin always follows the new bounds.
   */
  public void setBounds(Rectangle dim) {
    // A null old frameBounds counts as a resize, which also keeps the position compare from
    // reading a null.
    boolean isResized = frameBounds == null || (frameBounds.width != dim.width || frameBounds.height != dim.height);
    boolean isLayout = isResized || (frameBounds.x != dim.x || frameBounds.y != dim.y);
    if (!isLayout) {
      if (BOUNDS_DEBUG) {
        System.out.println("dont layout frame with same bounds " + this + ", old bounds " + frameBounds + ", new " + dim);
      }
      return;
    }
    frameBounds = dim;
    // Child frames get their new cells before this view's own render container is resized.
    doLayoutFrameset(true);
    if (render != null) {
      render.getRenderContainer().setBounds(frameBounds.x,
        frameBounds.y, frameBounds.width, frameBounds.height);
      if (isResized) {
        if (BOUNDS_DEBUG) {
          System.out.println("layout because resizing view panel externaly " + this);
        }
        if (TIME_DEBUG) {
          System.out.println("layout because resizing view panel externaly " + this);
        }
        render.needUpdate();
      } else if (BOUNDS_DEBUG) {
        System.out.println("dont layout frame with same size " + this + ", old bounds " + frameBounds + ", new " + dim);
      }
    } else if (BOUNDS_DEBUG) {
      System.out.println("NO render in window, dont layout " + this);
    }
    if (plugin != null && plugin.isVisualPlugin() && plugin.getComponent() != null) {
      plugin.getComponent().setBounds(dim);
    }
  }

  public void setBounds(int x, int y, int width, int height) {
    setBounds(new Rectangle(x, y, width, height));
  }

  public Rectangle getBounds() {
    return frameBounds;
  }

  /**
   * The arrays come from CoordsList; doLayoutFrameset(false) queues one rectangle per grid cell,
   * which addFrame then consumes, so this must run before the frames are added.
   */
  public void changeFrameInfo(int[] col, int[] cType, int[] row, int[] rType) {
    rowTypes = rType;
    rowValues = row;
    colTypes = cType;
    colValues = col;
    doLayoutFrameset(false);
  }

  /**
   * Builds the render component for the current document and adds it to the view. A stopped window
   * gets no render component, and getRenderView then returns null.
   */
  public synchronized void setRealDocument() {
    if (isStopped) {
      return;
    }
    render = new RenderImpl(this, scrolling);
    render.getRenderContainer().setBounds(frameBounds.x, frameBounds.y,
      frameBounds.width, frameBounds.height);
    render.updateScrollBarsIncrement();
    // The border takes the container's own background color, so it shows as a gap of borderWidth
    // pixels around the frame.
    if (borderWidth > 0) {
      render.getRenderContainer().setBorder(new LineBorder(render.getRenderContainer().getBackground(), borderWidth));
    } else {
      render.getRenderContainer().setBorder(null);
    }

    // The flag is cleared so the new container takes part in revalidation.
    render.getRenderContainer().setFlag(PComponent.AVOID_REVALIDATE, false);

    // This window handles mouse and key events before the render view's own key and focus
    // listeners are added.
    render.getRenderView().addMouseListener(this);
    render.getRenderView().addMouseMotionListener(this);
    getBrowserView().getComponent().add(render.getRenderContainer());

    render.getRenderView().addKeyListener(this);

    render.getRenderView().addKeyListener((KeyListener) render.getRenderView());
    render.getRenderView().addFocusListener((FocusListener) render.getRenderView());

    render.updateAdjustablesVisibility(true);

    // Focus still held by an element that was removed from its document moves to this document's
    // view.
    Object element = HTMLFocusManager.getFocusedElement();
    if (element instanceof HTMLRenderingElementImpl) {
      if (((HTMLRenderingElementImpl) element).getOwnerDocument() == null) {
        HTMLFocusManager.setFocus(null, true);
        ((FocusManager) HTMLFocusManager.getInstance()).setFocusedComponent(render.getRenderView());
        HTMLFocusManager.setFocus((DocumentImpl) getDocument(), false);
      }
    }
    // With the "browser.focus.auto" property set, each new page takes keyboard focus.
    if (Boolean.getBoolean("browser.focus.auto")) {
      ((FocusManager) HTMLFocusManager.getInstance()).setFocusedComponent(render.getRenderView());
      HTMLFocusManager.setFocus((DocumentImpl) getDocument(), false);
    }
  }

  /**
   * Creates a child view for one frame, places it in the next queued cell and makes it a named
   * property of the script parent. Returns null when the window is stopped or when there are more
   * frames than queued cells.
   */
  public WindowImpl addFrame(boolean canBeSubFrameSet, WindowParam wp, String frameName, int scrolling,
                             int borderWidth, boolean doParse, String marginWidth, String marginHeight) {
    Rectangle frameBounds = null;
    if (frameName == null) {
      frameName = "unknownFrame";
    }
    BrowserViewImpl frame;
    WindowImpl window;
    synchronized (this) {
      if (isStopped) {
        setStatusCanceled();
        if (FRAMESET_DEBUG) {
          System.out.println("STOPPED AND DO NOT RETURN FRAME INFO " + this);
        }
        return null;
      }
      if (bounds.size() <= 0) {
        if (FRAMESET_DEBUG) {
          System.out.println("TOO MANY FRAMES DO NOT CREATE ANOTHER " + this);
        }
        return null;
      }
      // Frames take cells in document order; doLayoutFrameset queued them row by row.
      frameBounds = (Rectangle) bounds.elementAt(0);
      bounds.removeElementAt(0);

      Browser.getInstance();
      frame = new BrowserViewImpl(false, frameName);
      ((BrowserView) browserView).addChild(frame);
      frame.setParent(browserView);
      window = frame.getWindow();
      window.setFrameName(frameName);
      window.setBounds(frameBounds);
      WindowImpl parent = getParentForJS();
      parent.get(frameName, parent);
      ((JSGenericObject) parent).superPut(frameName, parent, window);
      window.setMargins(marginWidth, marginHeight);
    } // END synchronized this

    // Border and scrolling are set before the load starts, so the child's setRealDocument reads
    // them.
    window.borderWidth = borderWidth;
    window.scrolling = scrolling;
    // A child to be parsed loads on its own LoadAddressThread. A nested frameset container only
    // gets startInit without parsing, and a plain frame with nothing to load is marked as not
    // loading.
    if (doParse) {
      LoadAddressThread.startLoadAddressThread(window, wp, doParse);
    } else {
      window.startInit(null, doParse, wp);
      if (!canBeSubFrameSet) {
        frame.setNoLoading();
      }
    }
    // Checked again because a stop may arrive after the lock was released; the new child is
    // stopped too.
    if (isStopped) {
      setStatusCanceled();
      window.stop();
    }
    return window;
  }

  /**
   * Tells the parser to stop and drops it, clearing the finished flag; with no parser set nothing
   * changes.
   */
  public void stopParser() {
    if (parser != null) {
      parser.mustStop();
      isFinishedParsing = false;
      parser = null;
    }
  }

  public void removeParser() {
    this.parser = null;
  }

  /**
   * Full teardown under the lock: stop, destroyDom, clearScope, then browserView and wp are set to
   * null. Methods that use the view, including startInit, can no longer run on this window.
   */
  public void destroy() {
    synchronized (this) {
      stop();
      destroyDom();
      clearScope();
      if (browserView != null) {
        browserView = null;
      }
      wp = null;
    }
  }

  /**
   * Runs once per page: isDestroying guards repeats until startInit clears it. Child views go
   * first, then onunload and the timers, then plugins, render, connection observers, images and
   * the document; destroyed is set only at the end.
   */
  public void destroyDom() {
    synchronized (this) {
      if (WINDOWS_DEBUG || WINDOWS_STOP_DEBUG || TIME_DEBUG) {
        System.out.println("[window] Destroy DOM hash=" + this.hashCode() + ", url=" + getURL());
      }
      if (isDestroying) {
        if (WINDOWS_DEBUG || WINDOWS_STOP_DEBUG) {
          System.out.println("!!! alredy called Destroy DOM" + this);
        }
        return;
      }
      isDestroying = true;
      // Child frames are destroyed before this window's onunload runs.
      browserView.destroyChildren();
      // call on onunload function;
      callOnFunction("onunload", 3526669);
      removeJSTimers();

      // A loading thread blocked in waitLayout or waitPaint is woken, so it finishes instead of
      // waiting for a layout or paint of a page that is going away.
      synchronized (lockParserForLayout) {
        lockParserForLayout.notify();
      }
      synchronized (lockParserForPaint) {
        lockParserForPaint.notify();
      }
      if (plugin != null) {
        if (plugin.isVisualPlugin() && plugin.getComponent() != null) {
          PComponent container = getBrowserView().getComponent();
          if (container != null) {
            container.remove(plugin.getComponent());
          }
        }
        plugin.dispose();
        plugin = null;
      }
      if (document != null) {
        document.destroyPlugins();
      }
      if (render != null) {
        render.removeAllNodes();
        render = null;
      }

      if (location != null) {
        location.destroyed();
        location = null;
      }

      // Only an observable connection is unregistered and set to null here; any other connection
      // stays until the next load replaces it.
      if (connection instanceof ConnectionObservable) {
        ((ConnectionObservable) connection).unregister(browserView, null);
        connection = null;
      }

      // Handlers are stored in the system properties under "browser-" plus the protocol, as
      // registerFor reads them; only the "browser-http" handler is unregistered here.
      Object connectionProcessor = System.getProperties().get("browser-http");
      if (connectionProcessor instanceof ConnectionObservable) {
        ((ConnectionObservable) connectionProcessor).unregisterObserver(this);
      }

      if (namedElements != null) {
        namedElements.clear();
        namedElements = null;
      }

      parser = null;

      if (bounds != null) {
        bounds.removeAllElements();
      }

      // Images are stopped and disposed by frame ID before the document that refers to them is
      // destroyed.
      ImageQueue.stopImages(frameID);
      ImageQueue.disposeImages(frameID);

      if (document != null) {
        document.destroyed();
        document = null;
      }
      lastEvent = null;
    } // end synchronized

    PComponent component = getBrowserView().getComponent();
    // Only the top view's component is emptied; a frame's component belongs to its parent layout.
    if (browserView.isTopView()) {
      component.removeAll();
    }

    // Clearing the shared caches affects every window, and is done only when the destroycolors or
    // destroyfonts property is set.
    if (IS_DESTROY_COLORS) {
      BrowserUtils.getCachedColors().clear();
    }

    if (IS_DESTROY_FONTS) {
      BrowserUtils.getCachedFonts().clear();
      BrowserUtils.getCachedFontIDs().clear();
      BrowserUtils.getCachedFontNames().clear();
      BrowserUtils.getCachedFontWidths().clear();
    }
    destroyed = true;
    if (component != null && component.isDisposed() == false) {
      component.repaint();
    }
  }

  /**
   * Timers are stopped from last to first, and an error in one is only printed, so the remaining
   * timers are still stopped; the next setTimeout creates a new vector.
   */
  private void removeJSTimers() {
    if (intervalFunctions != null) { // remove all JS timers
      for (int i = intervalFunctions.size() - 1; i >= 0; i--) {
        try {
          IntervalFunction jsf = (IntervalFunction) intervalFunctions.elementAt(i);
          if (JS_TIMER_DEBUG) {
            System.out.println("stopping js timer " + jsf);
          }
          jsf.stop();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
      intervalFunctions.removeAllElements();
      intervalFunctions = null;
    }
  }

  /**
   * A script still running in this context is asked to end. The context is then dropped, so
   * the next script enters a new one.
   */
  public void clearScope() {
    if (cx != null) {
      JSContextFactory.stop(cx); // stop javscript execution
      cx = null;
    }
    // The base class clears its own scope after the script context is stopped.
    super.clearScope();
  }

  public void stop() {
    stop(true);
  }

  /**
   * isStopped is checked outside and again inside the lock, because another thread may stop the
   * window in between. The parser stops, the in-flight connection is disconnected, and child views
   * and images are stopped; the progress display is ended only when updateProgress is true.
   */
  public void stop(boolean updateProgress) {
    if (WINDOWS_DEBUG || WINDOWS_STOP_DEBUG) {
      System.out.println("[window] STOP hash=" + this.hashCode() + ", url=" + getURL());
    }
    if (WINDOWS_STOP_DEBUG) {
      Thread.dumpStack();
    }
    if (isStopped) {
      if (WINDOWS_DEBUG || WINDOWS_STOP_DEBUG) {
        System.out.println("alredy called stop " + this);
      }
      return;
    }
    synchronized (this) {
      try {
        if (!isStopped) {
          isStopped = true;
          stopParser();
          if (connection instanceof HttpURLConnection) {
          }
          if (connectingConnection != null) {
            // A disconnected wrapper fails the isDisconnected checks in doConnect, so the
            // superseded load is dropped.
            connectingConnection.disconnect();
            connectingConnection = null;
          }
        }
        // Child views are stopped whenever this block runs, even if isStopped was set by another
        // thread just before.
        browserView.stopChildren();
      } catch (Exception e) {
        e.printStackTrace();
      }
      ImageQueue.stopImages(frameID);

      if (updateProgress) {
        browserView.stopProgress(false);
      }
    } // END synchronized (this)
  }

  /**
   * The lookup starts at this window's view, so the target name is resolved as a link target from
   * this frame would be.
   */
  public WindowImpl getFrameInfo(String frameName) {
    BrowserViewImpl fInfo = (BrowserViewImpl)
      browserView.findTargetBrowserView(frameName);
    if (fInfo != null) {
      return fInfo.getWindow();
    }
    return null;
  }

  /**
   * Adds only windows with no child views, depth first; a top window holding two frames adds the
   * two frames, not itself.
   */
  public Vector getHoldingFrames(Vector set) {
    int length = 0;
    Vector children = ((BrowserView) browserView).getChildren();
    if (children != null) {
      length = children.size();
    }
    if (length == 0) {
      set.addElement(this);
    }

    for (int i = 0; i < length; i++) {
      WindowImpl window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
      window.getHoldingFrames(set);
    }
    return set;
  }

  public RenderView getRenderView() {
    return (render != null ? (RenderView) render.getRenderView() : null);
  }

  public Render getRender() {
    return render;
  }

  public Parser getParser() {
    return parser;
  }

  public BrowserApp getBrowserApp() {
    return browserView.getBrowserApp();
  }

  /**
   * Splits the frame bounds between the frameset columns and rows; either fills
   * the pending bounds list or resizes the existing child frames.
   */
  private void doLayoutFrameset(boolean doBounds) {
    if (colValues.length == 0) {
      return;
    }
    int baseX = frameBounds.x;
    int baseY = frameBounds.y;
    int wholeHeight = frameBounds.height;
    int wholeWidth = frameBounds.width;
    int[] newColl = new int[colValues.length];
    int[] newRow = new int[rowValues.length];

    // Pixel and percentage columns are subtracted from the width, and shares are counted. Width
    // 800 with cols "200,*,2*" (pixel 200, shares 1 and 2) leaves 600 and 3 shares.
    int completedWidth = wholeWidth;
    int revertToRealWidth = 0;
    for (int c = 0; c < colValues.length; c++) {
      if (colTypes[c] == 1) {
        int width = (colValues[c] * wholeWidth) / 100;
        completedWidth -= width;
        newColl[c] = width;
      } else if (colTypes[c] == 2) {
        revertToRealWidth += colValues[c];
        newColl[c] = 0;
      } else {
        completedWidth -= colValues[c];
        newColl[c] = colValues[c];
      }
    }

    // Left-over width is split by share: 600 * 1 / 3 = 200 and 600 * 2 / 3 = 400, so the columns
    // are 200, 200 and 400.
    if (completedWidth > 0 && revertToRealWidth > 0) {
      for (int c = 0; c < colValues.length; c++) {
        if (colTypes[c] == 2) {
          int width = (completedWidth * colValues[c]) / revertToRealWidth;
          newColl[c] = width;
        }
      }
    } else if (completedWidth != 0) {
      // Without shares, the remaining width is spread in proportion to the fixed sizes: width 800
      // with cols "50%,30%" gives 400 and 240 and leaves 160, then 160 * 400 / 640 = 100 and 160 *
      // 240 / 640 = 60, giving 500 and 300.
      for (int c = 0; c < colValues.length; c++) {
        newColl[c] += (completedWidth * (newColl[c]) / (wholeWidth - completedWidth));
      }
    }
    // Rows follow the same rules as columns; revertToRealWidth is reused here to count the row
    // shares.
    int completedHeight = wholeHeight;
    revertToRealWidth = 0;
    for (int r = 0; r < rowValues.length; r++) {
      if (rowTypes[r] == 1) {
        int height = (rowValues[r] * wholeHeight) / 100;
        completedHeight -= height;
        newRow[r] = height;
      } else if (rowTypes[r] == 2) {
        revertToRealWidth += rowValues[r];
        newRow[r] = 0;
      } else {
        completedHeight -= rowValues[r];
        newRow[r] = rowValues[r];
      }
    }

    if (completedHeight > 0 && revertToRealWidth > 0) {
      for (int r = 0; r < rowValues.length; r++) {
        if (rowTypes[r] == 2) {
          newRow[r] = (completedHeight * rowValues[r]) / revertToRealWidth;
        }
      }
    } else if (completedHeight != 0 && wholeHeight != completedHeight) {
      // The extra check skips the spread when no row took fixed space, which would otherwise
      // divide by zero.
      for (int r = 0; r < rowValues.length; r++) {
        newRow[r] += (completedHeight * newRow[r]) / (wholeHeight - completedHeight);
      }
    }
    // Queues one rectangle per cell, row by row: x moves across the columns and wraps to baseX on
    // the next row. Two columns and three rows give six rectangles.
    if (!doBounds) {
      int length = colValues.length * rowValues.length;
      int xc = 0;
      int yc = 0;
      int curX = baseX;
      int curY = baseY;
      for (int i = 0; i < length; i++) {
        if (bounds == null) {
          System.out.println("not inited window " + this);
        }
        bounds.addElement(new Rectangle(curX, curY,
          newColl[xc], newRow[yc]));

        curX += newColl[xc];
        xc++;
        if (xc >= newColl.length) {
          xc = 0;
          curX = baseX;
          curY += newRow[yc];
          yc++;
        }
      }
      return;
    }
    // On a resize the existing child views are placed in the same row-by-row order, so the
    // children's order must match the cell order from fillFrames.
    Vector children = ((BrowserView) browserView).getChildren();
    if (children != null) {
      int length = children.size();
      int xc = 0;
      int yc = 0;
      int curX = baseX;
      int curY = baseY;
      for (int i = 0; i < length; i++) {
        WindowImpl window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
        window.setBounds(curX, curY, newColl[xc], newRow[yc]);
        curX += newColl[xc];
        xc++;
        if (xc >= newColl.length) {
          xc = 0;
          curX = baseX;
          curY += newRow[yc];
          yc++;
        }
      }
    }
  }

  /**
   * Child windows are updated first. Then the body background and text are refreshed, and the
   * render component gets at most one action: adjustables first, else relayout for fonts, else
   * repaint for colors.
   */
  public void changeColors(boolean changeBrowserViewColors,
                           boolean changeFonts,
                           boolean changeAdjustables) {
    Vector children = ((BrowserView) browserView).getChildren();
    if (children != null) {
      int length = children.size();
      for (int i = 0; i < length; i++) {
        WindowImpl window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
        window.changeColors(changeBrowserViewColors, changeFonts, changeAdjustables);
      }
    }
    if (document == null) {
      return;
    }
    HTMLElementImpl body = document.getBody();
    if (body == null) {
      return;
    }
    if (changeBrowserViewColors) {
      updateBodyBackgroundColor(body);
    }
    if (changeBrowserViewColors || changeFonts) {
      updateTextAndLinks(body, changeBrowserViewColors, changeFonts);
    }
    if (render == null) {
      return;
    }
    if (changeAdjustables) {
      render.updateAdjustablesVisibility(false);
    } else if (changeFonts) {
      render.needUpdate();
    } else if (changeBrowserViewColors) {
      render.repaintNode(null);
    }
  }

  /**
   * Searches depth first for body elements and updates each one found, without descending into
   * them.
   */
  public void updateBodyBackgroundColor(Node parent) {
    if (!(parent instanceof HTMLBodyElementImpl)) {
      Node child = parent.getFirstChild();
      while (child != null) {
        updateBodyBackgroundColor(child);
        child = child.getNextSibling();
      }
      return;
    }
    ((HTMLBodyElementImpl) parent).updateBackgroundColor();
  }

  /**
   * Text nodes take new colors and fonts, list items and form controls only new fonts, and any
   * other container is walked; form controls are not walked into.
   */
  public void updateTextAndLinks(Node parent,
                                 boolean changeBrowserViewColors,
                                 boolean changeFonts) {
    Node child = parent.getFirstChild();
    while (child != null) {
      if (child instanceof HTMLText) {
        ((HTMLText) child).updateText(changeBrowserViewColors, changeFonts);
      } else if (child instanceof HTMLLIElementImpl ||
        child instanceof HTMLInputElementImpl ||
        child instanceof HTMLSelectElementImpl ||
        child instanceof HTMLTextAreaElementImpl) {
        if (changeFonts) {
          ((HTMLRenderingElementImpl) child).updateFont();
        }
      } else if (child instanceof HTMLContainer) {
        updateTextAndLinks(child, changeBrowserViewColors, changeFonts);
      }
      child = child.getNextSibling();
    }
  }

  /**
   * onmousemove goes to the document before any other check, so scripts see drags even without a
   * render component.
   */
  public void mouseDragged(MouseEvent e) {
    JSEvent jsEvent = new JSEvent("onmousemove", 4796877);
    jsEvent.setPoint(e.getX(), e.getY());
    document.fireEvent(jsEvent);
    if (render == null) {
      return;
    }
    // A drag with modifier bit 0x100 set stops after the script event, with no scroll and no
    // selection.
    if ((((InputEvent) e).getModifiers() & 0x100) != 0) {
      return;
    }
    mouseReleased = false; // IT IS TRUE only when the button is released
    // Drag scrolling uses the move since the last event, optionally reversed and scaled by a
    // percentage: speed 150 turns a 10 px drag into 15 px.
    if (WindowsPanel.MOUSE_DRAG_WILL_SCROLL) {
      int diffX = e.getX() - oldMouseDragX;
      int diffY = e.getY() - oldMouseDragY;
      if (WindowsPanel.MOUSE_DRAG_REVERSE_DIRECTION) {
        diffX = -diffX;
        diffY = -diffY;
      }
      if (WindowsPanel.MOUSE_DRAG_SPEED != 100) {
        diffX = (diffX * WindowsPanel.MOUSE_DRAG_SPEED) / 100;
        diffY = (diffY * WindowsPanel.MOUSE_DRAG_SPEED) / 100;
      }
      int oldX = getPageXOffset();
      int oldY = getPageYOffset();
      scrollBy(diffX, diffY);
      int dx = getPageXOffset() - oldX;
      int dy = getPageYOffset() - oldY;
      // Event positions are in the scrolled view, so the stored position is shifted by the scroll
      // actually made; at a scroll limit the shift is 0.
      oldMouseDragX = e.getX() + dx;
      oldMouseDragY = e.getY() + dy;
    } else if (WindowsPanel.MOUSE_DRAG_WILL_SELECT) {
      selectOnDrag(e);
    }
  }

  /**
   * The first drag event sets the anchor. The rectangle is ordered by y, then by x, so start
   * (50,100) and end (10,100) give a selection from (10,100) to (50,100).
   */
  private void selectOnDrag(MouseEvent e) {
    int endPointX = e.getX();
    int endPointY = e.getY();
    if (startPointX == -30000) {
      startPointX = endPointX;
      startPointY = endPointY;
    }
    if (startPointY > endPointY || (startPointY == endPointY && startPointX > endPointX)) {
      render.setSelectionBounds(endPointX, endPointY, startPointX, startPointY);
    } else {
      render.setSelectionBounds(startPointX, startPointY, endPointX, endPointY);
    }
    render.updateSelection();

    PComponent view = render.getRenderView();
    int clipHeight = render.getRenderClip().getHeight();
    int clipWidth = render.getRenderClip().getWidth();

    // -view.getLocation().y is the top of the visible area in view coordinates; dragging above it
    // scrolls up one 14 px line, unless the bar is already at its minimum.
    if (render.isVerticalScrollable() && e.getPoint().y < -view.getLocation().y) {
      PScrollBar sb = ((PScrollPane) render.getRenderContainer()).getScrollBar(1);
      if (sb.getValue() <= sb.getMinimum()) {
        // These early returns also skip the remaining edge checks for this event.
        return;
      }
      scrollByLines(-1);
    }
    if (render.isVerticalScrollable() && e.getPoint().y > clipHeight - view.getLocation().y) {
      PScrollBar sb = ((PScrollPane) render.getRenderContainer()).getScrollBar(1);
      // The largest scroll value is the bar maximum less the visible height: maximum 2000 and clip
      // 500 allow values up to 1500.
      int scrollMax = sb.getMaximum() - clipHeight;
      if (sb.getValue() >= scrollMax) {
        return;
      }
      scrollByLines(1);
    }
    if (render.isHorizontalScrollable() && e.getPoint().x < -view.getLocation().x) {
      PScrollBar sb = ((PScrollPane) render.getRenderContainer()).getScrollBar(0);
      if (sb.getValue() <= sb.getMinimum()) {
        return;
      }
      scrollBy(-14, 0);
    }
    if (render.isHorizontalScrollable() && e.getPoint().x > clipWidth - view.getLocation().x) {
      PScrollBar sb = ((PScrollPane) render.getRenderContainer()).getScrollBar(0);
      int scrollMax = sb.getMaximum() - clipWidth;
      if (sb.getValue() >= scrollMax) {
        return;
      }
      scrollBy(14, 0);
    }
  }

  public void mouseMoved(MouseEvent e) {
    if (document != null) {
      try {
        moveEvents++;
        // With the default 3, only each third move fires the script event, and the counter
        // restarts at 0.
        if (moveEvents == SKIP_MOUSE_MOVES) {
          moveEvents = 0;
          JSEvent jsEvent = new JSEvent("onmousemove", 4796877);
          jsEvent.setPoint(e.getX(), e.getY());
          document.fireEvent(jsEvent);
        }
      } catch (Exception ex) {
        if (document != null) {
          ex.printStackTrace();
        }
      }
    }
  }

  public boolean isFinishedParsing() {
    return isFinishedParsing;
  }

  /**
   * When every child view has reported, this window reports to its own parent in turn, so a top
   * frameset learns when its whole tree has parsed.
   */
  protected void childParsed() {
    parserChildren++;
    if (parserChildren >= ((BrowserView) browserView).getChildren().size()) {
      if (browserView != null) {
      }
      WindowImpl parent = getParent();
      if (parent != null) {
        parent.childParsed();
      }
    }
  }

  /**
   * Called when parsing ends. doNewParser false drops the parser once layout is done, notifyLoad
   * runs the load scroll and onload, and vreti clears the view's parsing indicator.
   */
  public void setFinisedParsing(boolean doNewParser, boolean notifyLoad, boolean vreti) {
    isFinishedParsing = true;
    if (WINDOWS_DEBUG) {
      System.out.println("[window] parsed hash=" + this.hashCode() + ", url=" + getURL());
    }

    if (TIME_DEBUG && (imagesTotalCounter > 0 && imagesLoadedCounter >= imagesTotalCounter)) {
      System.out.println("[time]   images loaded " + imagesLoadedCounter + "/ " + imagesTotalCounter
        + ", TOTAL " + (imageTime - debugTimeTotal) + "ms " + getURL());
    }
    if (MEMORY_DEBUG) {
      debugMemTotal = java.lang.Runtime.getRuntime().totalMemory();
      debugMemUsed = debugMemTotal - java.lang.Runtime.getRuntime().freeMemory();
      System.out.println("[memory] after load images  " + getStringK(debugMemUsed) + " / " + getStringK(debugMemTotal)
        + " : diff from start(" + getStringK(debugMemUsed - oldMemoryUsed) + " / " + getStringK(debugMemTotal - oldMemoryTotal) + ")");
    }

    // A stopped window only ends the progress and drops the parser; no title, frames or onload.
    if (isStopped) {
      if (browserView != null) {
        browserView.stopProgress(false);
      }
      parser = null;
      return;
    }

    // An empty title becomes the URL text, or "" when there is no URL.
    if (document != null && document.getTitle().length() == 0) {
      URL url = getURL();
      document.setTitle(((url != null) ? (url.toString()) : ""));
    }
    // Cleared so that fillFrames gives the first frameset to this window itself and turns each
    // later one into a nested child view.
    parsedFirstFrameset = false;
    // A frameset body creates the child frames; a normal page reports itself parsed to its parent
    // instead.
    boolean isFrameset = document.getBody() instanceof HTMLFrameSetElementImpl;
    if (isFrameset) {
      this.wp.isFrameset = true;
      fillFrames((HTMLFrameSetElementImpl) document.getBody(), this);
      if (FRAMESET_DEBUG) {
        System.out.println("parsed frameset: " + this);
      }
    } else {
      browserView.setDefaultStatus("Document loaded");
      if (parser instanceof HTMLParser) {
        browserView.setLayouting(true);
      }
      WindowImpl parent = getParent();
      if (parent != null) {
        parent.childParsed();
      }
    }
    long time = System.currentTimeMillis();
    if (TIME_DEBUG) {
      System.out.println("[time]   parsed for " + (time - debugTime) + "ms, TOTAL "
        + (time - debugTimeTotal) + "ms " + getURL());
      debugTime = time;
    }

    if (MEMORY_DEBUG) {
      debugMemTotal = java.lang.Runtime.getRuntime().totalMemory();
      debugMemUsed = debugMemTotal - java.lang.Runtime.getRuntime().freeMemory();
      System.out.println("[memory] after parse " + getStringK(debugMemUsed) + " / " + getStringK(debugMemTotal)
        + " : diff(" + getStringK(debugMemUsed - oldMemoryUsed) + " / " + getStringK(debugMemTotal - oldMemoryTotal) + ")");
    }
    // alreadyLayouted is cleared and a layout requested while the lock is held; waitLayout then
    // blocks only a LoadAddressThread, and wait releases the lock so notifyLayoutFinish can get
    // in.
    if (getRender() != null) {
      synchronized (lockParserForLayout) {
        alreadyLayouted = false;
        getRender().needUpdate();
        try {
          waitLayout();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    if (!doNewParser) {
      parser = null;
      if (vreti) {
        browserView.setParsing(false);
      }
      return;
    }
    // For a page awaiting layout, the saved or fragment scroll is applied and, in the active view
    // only, the thread waits for the next paint before onload; otherwise it scrolls without
    // waiting.
    if (notifyLoad) {
      if (!isFrameset) {
        boolean waitLayout = false;
        synchronized (lockParserForLayout) {
          alreadyLayouted = false;
          waitLayout = !isDestroying && getRender() != null && getRender().isLayoutAwaited();
        }
        if (waitLayout) {
          try {
            alreadyPainted = false;
            onLoadScroll(isFrameset);
            if (browserView == Browser.getInstance().getActiveBrowserView()) {
              waitPaint();
            }
          } catch (InterruptedException ex) {
          }
        } else {
          onLoadScroll(isFrameset);
        }
      } else {
        onLoadScroll(isFrameset);
      }

      // onload runs here only for normal pages; a frameset's onload is not called from this
      // method.
      if (!isFrameset) {
        onLoad(isFrameset);
      }
    }
    // Only notifyLoad drops the parser here; with doNewParser true and notifyLoad false the parser
    // is kept.
    if (notifyLoad) {
      parser = null;
    }

    if (vreti && browserView != null) {
      browserView.setParsing(false);
    }
  }

  /**
   * Returns at once when layout already finished. Only a LoadAddressThread waits; any other thread
   * passes through without blocking.
   */
  private void waitLayout() throws InterruptedException {
    if (BrowserViewImpl.PROGRESS_DEBUG) {
      System.out.println("wait layout");
    }
    synchronized (lockParserForLayout) {
      if (alreadyLayouted) {
        if (BrowserViewImpl.PROGRESS_DEBUG) {
          System.out.println("do not wait layout");
        }
        return;
      }
      if (Thread.currentThread() instanceof LoadAddressThread) {
        lockParserForLayout.wait();
      }
    }
    if (BrowserViewImpl.PROGRESS_DEBUG) {
      System.out.println("done layout");
    }
  }

  /**
   * A repaint is requested just before waiting, so notifyPaintFinish follows; other threads do not
   * wait.
   */
  private void waitPaint() throws InterruptedException {
    if (BrowserViewImpl.PROGRESS_DEBUG) {
      System.out.println("wait paint");
    }
    synchronized (lockParserForPaint) {
      if (alreadyPainted) {
        if (BrowserViewImpl.PROGRESS_DEBUG) {
          System.out.println("do not wait paint");
        }
        return;
      }
      if (Thread.currentThread() instanceof LoadAddressThread) {
        render.repaintNode(null);
        lockParserForPaint.wait();
      }
    }
    if (BrowserViewImpl.PROGRESS_DEBUG) {
      System.out.println("done paint");
    }
    if (TIME_DEBUG) {
      long time = System.currentTimeMillis();
      System.out.println("[time]   !!!! painted for " + (time - debugTime) + "ms");
      System.out.println("[time] TOTAL " + (time - debugTimeTotal) + "ms " + getURL());
      debugTime = time;
    }
  }

  /**
   * frameborder "no" gives 0. An empty border inherits the context window's width, and any other
   * value is converted by ParserTools; a result of -30000 becomes 1.
   */
  private int calculateBorder(String frameBorder, String border, boolean isDefaultBorder, WindowImpl context) {
    boolean hasBorder = true;
    if (frameBorder.length() != 0 && frameBorder.equalsIgnoreCase("NO")) {
      hasBorder = false;
    }
    int borderWidth = 0;
    if (hasBorder) {
      if (border.equals("")) {
        borderWidth = context.borderWidth;
      } else {
        borderWidth = ParserTools.toPointParam(border, 100, FontPanel.DEFAULT_FONT_SIZE);
      }
      if (borderWidth == -30000) {
        borderWidth = 1;
      }
    }
    return borderWidth;
  }

  /**
   * Walks the siblings from htmlNode. The first frameset configures parentFrame itself. Each later
   * frameset becomes a nested child view with its own grid, and each frame becomes a child view
   * loaded from its src, or from the next saved parameter when the parent's parameter has
   * frameContents.
   */
  private void fillFrames(Element htmlNode, WindowImpl parentFrame) {
    if (isStopped) {
      System.out.println("^^^^ stop fill Frames");
      return;
    }
    if (FRAMESET_DEBUG) {
      System.out.println("fill frames , node: " + htmlNode + ", frame: " + parentFrame);
    }
    Element child;
    int frameCount = 0;
    WindowParam[] wpArray = parentFrame.wp.frameContents;

    while (htmlNode != null) {
      if (htmlNode instanceof HTMLFrameSetElementImpl) {
        String cols = ((HTMLFrameSetElementImpl) htmlNode).getCols();
        String rows = ((HTMLFrameSetElementImpl) htmlNode).getRows();
        String frameBorder = ((HTMLFrameSetElementImpl) htmlNode).getFrameBorder();
        String border = ((HTMLFrameSetElementImpl) htmlNode).getBorder();
        int borderWidth = calculateBorder(frameBorder, border, false, parentFrame);
        // A frameset with neither cols nor rows becomes a single column.
        if (cols.equals("") && rows.equals("")) {
          cols = "1";
        }
        CoordsList col = new CoordsList(cols);
        CoordsList row = new CoordsList(rows);
        WindowImpl newParent = parentFrame;

        if (parsedFirstFrameset) {
          if (isStopped) {
            System.out.println("^^^^ stop subframe set");
            return;
          }
          String frameSetName = ((HTMLFrameSetElementImpl) htmlNode).getAttributeByID(4587661); // name
          if (frameSetName.length() == 0) {
            frameSetName = "unknownFrameSet";
          }
          if (FRAMESET_DEBUG) {
            System.out.println("ADDING FRAMESET " + frameSetName
              + " to " + parentFrame);
          }
          // Nested framesets are created with scrolling 2 and no parse, so they stay body-less
          // containers for their own frames.
          newParent = parentFrame.addFrame(true, wpArray != null ? wpArray[frameCount++] : new WindowParam(),
            frameSetName, 2,
            borderWidth, false, null, null);
          if (newParent != null) {
            newParent.changeFrameInfo(col.getListOfValues(), col.getListOfTypes(),
              row.getListOfValues(), row.getListOfTypes());
            child = (Element) ((NodeImpl) htmlNode).getFirstChild();
            fillFrames(child, newParent);
          } else if (FRAMESET_DEBUG) {
            System.out.println("NULL FRAME with name " + frameSetName + ",\n HTMLFRAMESET=" + htmlNode + "\n in " + parentFrame + ",\n from " + this);
          }
          if (FRAMESET_DEBUG) {
            parentFrame.browserView.dumpChildren("");
          }
        } else {
          // The outer frameset sets this window's border and grid; its children are then added to
          // this same window.
          parsedFirstFrameset = true;
          parentFrame.borderWidth = borderWidth;
          parentFrame.changeFrameInfo(col.getListOfValues(), col.getListOfTypes(),
            row.getListOfValues(), row.getListOfTypes());
          fillFrames((Element) ((NodeImpl) htmlNode).getFirstChild(), newParent);
        }
      } else if (htmlNode instanceof HTMLFrameElementImpl) {
        String url = ((HTMLFrameElementImpl) htmlNode).getSrc();
        String name = ((HTMLFrameElementImpl) htmlNode).getName();
        if (name == null) {
          name = "nonameframe123";
        }
        String scroll = ((HTMLFrameElementImpl) htmlNode).getScrolling();
        String mw = ((HTMLFrameElementImpl) htmlNode).getMarginWidth();
        String mh = ((HTMLFrameElementImpl) htmlNode).getMarginHeight();
        String frameBorder = ((HTMLFrameElementImpl) htmlNode).getFrameBorder();
        String border = ((HTMLFrameElementImpl) htmlNode).getBorder();
        int borderWidth = calculateBorder(frameBorder, border, true, parentFrame);
        int scrolling = convertScrollType(scroll);
        if (isStopped) {
          System.out.println("^^^^ stop subframe " + url);
          return;
        }
        // An empty src is not loaded either.
        boolean doParse = url.length() > 0 && url.charAt(0) != '#'; // #id_name is not for parse

        if (FRAMESET_DEBUG) {
          System.out.println("ADDING FRAME " + name + " to " + parentFrame);
        }
        try {
          boolean isJavaScript = false;
          WindowParam wp;
          // Without saved parameters, each frame gets a new parameter with this window's reload
          // condition and a URL resolved against this page.
          if (wpArray == null) {
            wp = new WindowParam();
            wp.reloadCondition = getReloadCondition();
            url = Utils.convertString(url);
            // about: and javascript: sources are not loaded; their parameter carries this page's
            // URL instead.
            if (url.startsWith("about:")) {
              doParse = false;
              wp.url = getURL();
            } else if (url.startsWith("javascript:")) {
              doParse = false;
              isJavaScript = true;
              wp.url = getURL();
            } else {
              wp.url = ParseURL.makeURL(getParsedURL(), url);
            }
          } else {
            // Saved parameters are taken in document order, shared with nested framesets through
            // frameCount.
            wp = wpArray[frameCount++];
          }
          WindowImpl window = parentFrame.addFrame(false, wp, name, scrolling,
            borderWidth, doParse, mw, mh);
          if (isJavaScript) {
            // The script runs with the script parent as scope; a string result is parsed into the
            // new frame as a new HTML document, and the frame uses this page's connection.
            Object ret = parentFrame.runScript(url.substring("javascript:".length()), parentFrame);
            if (ret instanceof String) {
              window.parse((String) ret, "text/html", true, name, true);
              window.setConnection(this.connection);
            }
          }
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
      htmlNode = (HTMLElementImpl) htmlNode.getNextSibling();
    }
  }

  public boolean isFrameset() {
    if (document != null) {
      return document.getBody() instanceof HTMLFrameSetElementImpl;
    }
    return false;
  }

  /**
   * True for a window created by addFrame without parsing, whose document has no body; getFrames
   * and getParentForJS skip such windows.
   */
  public boolean isNestedFrameset() {
    return document.getBody() == null;
  }

  public void mouseRightButtonClicked(MouseEvent e) {
    document.executeMouseRightButtonEvent(e);
  }

  /**
   * Walks the sibling chain from the given node, recursing into containers, appending selected
   * text and a newline for each BR element.
   */
  private void getSelectedText(Node parent, StringBuffer sb) {
    Node child = parent;
    while (child != null) {
      if (child instanceof HTMLContainer) {
        getSelectedText(child.getFirstChild(), sb);
      } else if (child instanceof HTMLText) {
        if (((HTMLText) child).hasSelection()) {
          sb.append(((HTMLText) child).getSelectedString());
        }
      } else if (child instanceof HTMLBRElementImpl) {
        sb.append('\n');
      }
      child = child.getNextSibling();
    }
  }

  /**
   * Key codes 67 and 86 are C and V: Ctrl+C copies the selection, and Ctrl+V, when enabled,
   * replaces the page with the clipboard text parsed as HTML in a new document titled "Clipboard
   * Content", with keepParsing false.
   */
  public void keyPressed(KeyEvent e) {
    if (((InputEvent) e).isControlDown()) {
      if (e.getKeyCode() == 67) {
        copy();
      }
      if (e.getKeyCode() == 86 && USE_CLIPBOARD) {
        Clipboard clipboard = Env.getShared().getClipboard();
        Object data = clipboard.getClipboardData(this);
        if (data != null) {
          parse(data.toString(), "text/html", true, "Clipboard Content", false);
        }
      }
    }
  }

  public void keyTyped(KeyEvent e) {
  }

  public void keyReleased(KeyEvent e) {
  }

  /**
   * Selected text from the body is trimmed before going to the clipboard; an empty selection
   * leaves the clipboard as it was.
   */
  public void copy() {
    Clipboard clipboard = Env.getShared().getClipboard();
    StringBuffer sb = new StringBuffer();
    getSelectedText(document.getBody(), sb);
    if (sb.length() > 0) {
      clipboard.setClipboardData(sb.toString().trim(), this);
      clipboard.getClipboardData(this);
    }
  }

  public void clipboardDataChanged(Clipboard source, Object data) {
  }

  public Hashtable getNamedElements() {
    if (namedElements == null) {
      namedElements = new Hashtable(10);
    }
    return namedElements;
  }

  /**
   * The first element under a name is stored as is; a second one turns the entry into a collection
   * holding both, and later ones are added to it. Frames always replace the entry.
   */
  public void addNamedElement(String name, Object element) {
    Hashtable namedElements = getNamedElements();
    Object dupl = namedElements.get(name);
    if (FRAMES_DEBUG) {
      if (element instanceof HTMLFrameElementImpl) {
        System.out.println("FRAME " + name + " in " + this);
      } else if (element instanceof HTMLFrameSetElementImpl) {
        System.out.println("FRAMESET " + name + " in " + this);
      }
    }
    if (dupl == null || element instanceof HTMLFrameElementImpl) {// don't support duplicates for frames
      // replace the element in hashtable unconditionaly
      namedElements.put(name, element);
    } else {
      // there are 2 elements with the same name
      // create HTMLCollection
      if (dupl instanceof HTMLCollectionImpl) { // add
        ((HTMLCollectionImpl) dupl).addNode(element);
      } else { // create new collection
        HTMLCollectionImpl coll = new HTMLCollectionImpl();
        coll.addNode(dupl);
        coll.addNode(element);
        namedElements.put(name, coll);
      }
    }
  }

  /**
   * Finds the value through get, which checks script properties before named elements. From a
   * collection it removes the matching element and deletes the name once the collection is empty;
   * a single element is deleted without comparing it to element.
   */
  public Object removeNamedElement(String name, Element element) {
    Object found = get(name, this);
    if (found != NOT_FOUND) {
      if (found instanceof HTMLCollectionImpl) {
        HTMLCollectionImpl col = ((HTMLCollectionImpl) found);
        int index = 0;
        Object node;
        Object removed = null;
        while ((node = col.item(index)) != null) {
          if (node == element) {
            col.removeElementAt(index);
            removed = node;
            break;
          }
          index++;
        }
        if (col.getLength() == 0) {
          delete(name);
          // The table entry is removed only when it still holds the object that was found.
          if (namedElements != null && namedElements.get(name) == found) {
            namedElements.remove(name);
          }
        }

        return removed;
      } else { // found is element
        delete(name);
        if (namedElements != null && namedElements.get(name) == found) {
          namedElements.remove(name);
        }
        return found;
      }
    }
    return null;
  }

  public BrowserContext getViewContext() {
    return this.browserView != null ? browserView.getContext() : null;
  }

  public org.mozilla.javascript.Context getContext() {
    return this.cx;
  }

  public org.mozilla.javascript.Context getEventContext() {
    return this.browserView.getBrowserApp().getEventContext();
  }

  /**
   * Enters a context with the stored one as argument and keeps the result for later calls. The
   * window and base URL are set as thread-local values for host objects. An empty or null source
   * returns null; errors are printed only when script error reporting is on.
   */
  public Object runScript(String src, Object fileName) {
    Object ret = null;
    org.mozilla.javascript.Context cx;
    try {
      cx = org.mozilla.javascript.Context.enter(this.cx);

      mBrowserErrorReporter.set(cx);
      this.cx = cx;
    } catch (Throwable t) {
      if (AdvancedPanel.isReportJS()) {
        t.printStackTrace();
      }
      return null;
    }
    // -1 by default, which keeps the engine interpreting scripts.
    cx.setOptimizationLevel(JS_OPTIMISATION_LEVEL);

    URL url = getURL();
    cx.putThreadLocal("baseURL", url != null ? url.toString() : "");

    cx.putThreadLocal("window", this);
    try {
      if (src != null && src.length() != 0) {
        ret = runJSScript(src, this, cx);
      }
    } catch (Throwable t) {
      if (AdvancedPanel.isReportJS()) {
        t.printStackTrace();
        if (t instanceof EcmaError) {
          System.out.println("[JS ERROR LINE]\n " + ((EcmaError) t).getLineNumber() + " = " + ((EcmaError) t).getLineSource());
          dumpJSErrorLine(src, ((EcmaError) t).getLineNumber());
        } else {
          System.out.println("[JS SOURCE]\n" + src);
        }
      }
    } finally {
      // Only the window value is removed; the base URL value stays on the context until the next
      // call overwrites it.
      cx.removeThreadLocal("window");
      org.mozilla.javascript.Context.exit();
    }
    return ret;
  }

  /**
   * Prints every line of src, prefixing the one whose zero-based index equals no with "[ERROR]".
   */
  private static void dumpJSErrorLine(String src, int no) {
    System.out.println("[JS ERROR SOURCE START]");
    BufferedReader reader = null;
    int lineCount = 0;
    reader = new BufferedReader(new StringReader(src));
    try {
      String line = reader.readLine();
      do {
        if (no == lineCount++) {
          System.out.println("[ERROR] " + line);
        } else {
          System.out.println(line);
        }
        line = reader.readLine();
      } while (line != null);
    } catch (IOException e) {
      e.printStackTrace();
    }
    System.out.println("[JS ERROR SOURCE END]");
  }

  /**
   * Reading stops once the window is stopped, and a stopped window returns null, so runScript runs
   * nothing for it. Each line gets a trailing newline.
   */
  private String loadScript(Reader reader) throws IOException {
    if (reader == null) {
      return null;
    }
    BufferedReader br = new BufferedReader(reader);
    StringBuffer sb = new StringBuffer();
    String line = null;
    while ((!isStopped) && ((line = br.readLine()) != null)) {
      sb.append(line).append("\n");
    }
    String ret;
    if (!isStopped) {
      ret = sb.toString();
    } else {
      ret = null;
    }
    return ret;
  }

  public Object runScript(Reader script, Object srcFile) {
    try {
      return runScript(loadScript(script), srcFile);
    } catch (IOException ex) {
      if (AdvancedPanel.isReportJS()) {
        ex.printStackTrace();
      }
      return null;
    }
  }

  /**
   * Prints the ids of a scope, descending into any id that is itself scriptable.
   */
  public void printScope(Scriptable parent) {
    Object[] ids = parent.getIds();
    for (int i = 0; i < ids.length; i++) {
      System.out.println(i + " : " + ids[i]);
      if (ids[i] instanceof Scriptable) {
        printScope((Scriptable) ids[i]);
      }

    }

  }

  public Document getDocument() {
    return document;
  }

  public void setDocument(HTMLDocumentImpl document) {
    this.document = document;
  }

  /**
   * Leaf frames are added in child order, and nested frameset containers are flattened, so scripts
   * see only frames holding documents. A null set creates a new collection.
   */
  public Object getFrames(HTMLCollectionImpl set) {
    int length = 0;
    Vector children = ((BrowserView) browserView).getChildren();
    if (children != null) {
      length = children.size();
    }
    HTMLCollectionImpl retFrames = set;
    if (set == null) {
      retFrames = new HTMLCollectionImpl(length);
    }

    for (int i = 0; i < length; i++) {
      WindowImpl window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
      if (((BrowserView) window.getBrowserView()).getChildren() != null && window.isNestedFrameset()) {
        window.getFrames(retFrames);
      } else {
        retFrames.set(window);
      }
    }
    return retFrames;
  }

  public String getName() {
    return browserView.getName();
  }

  public void setName(String name) {
    browserView.setName(name);
  }

  public String getFrameName() {
    return frameName;
  }

  public void setFrameName(String frameName) {
    this.frameName = frameName;
  }

  public WindowImpl getParent() {
    BrowserView parentView = ((BrowserView) browserView).getParentBrowserView();
    return parentView != null ? ((BrowserViewImpl) parentView).getWindow() : null;
  }

  /**
   * Skips ancestors whose document has no body, which are nested frameset containers, so a frame's
   * script parent is the window whose document holds the frameset. A top window is its own parent.
   */
  public WindowImpl getParentForJS() {
    WindowImpl parent = getParent();
    if (parent == null) {
      return this;
    }
    if (parent.document != null) {
      if (parent.document.getBody() == null) {
        return parent.getParentForJS();
      } else {
        return parent;
      }
    }
    return parent;
  }

  public int getScrollX() {
    return getPageXOffset();
  }

  public int getScrollY() {
    return getPageYOffset();
  }

  public WindowImpl getTop() {
    return ((BrowserViewImpl) ((BrowserView) browserView).getTopBrowserView()).getWindow();
  }

  public void scrollBy(int dx, int dy) {
    scrollTo(getPageXOffset() + dx, getPageYOffset() + dy);
  }

  /**
   * One line is 14 pixels, so scrollByLines(3) scrolls down 42 pixels.
   */
  public void scrollByLines(int lines) {
    scrollBy(0, (14 * lines));
  }

  /**
   * One page is the visible height of the render clip; it needs a render component.
   */
  public void scrollByPages(int pages) {
    scrollBy(0, pages * render.getRenderClip().getHeight());
  }

  /**
   * On the event dispatch thread the view position is set at once; from any other thread the
   * deferred setter is used.
   */
  public void scrollTo(int x, int y) {
    boolean isLoadAddressThread = false;
    if (Thread.currentThread() == ((AbstractApp) browserView.getBrowserApp()).getEventQueue().getEventDispatchThread()) {
      isLoadAddressThread = true;
    }
    scrollToNow(x, y, isLoadAddressThread);
  }

  /**
   * y is clamped to the bar minimum and to the maximum less the visible height; x is clamped the
   * same way, but its upper bound applies only when it is not negative. With vertical maximum 2000
   * and clip 500, y 1800 becomes 1500.
   */
  public void scrollToNow(int x, int y, boolean isLoadAddressThread) {
    if (render == null) {
      return;
    }
    PScrollPane component = (PScrollPane) render.getRenderContainer();
    PScrollBar horScrollBar = component.getScrollBar(0);
    PScrollBar verScrollBar = component.getScrollBar(1);
    if (y < verScrollBar.getMinimum()) {
      y = verScrollBar.getMinimum();
    }
    int ymax = verScrollBar.getMaximum() - render.getRenderClip().getHeight();
    if (y > ymax) {
      y = ymax;
    }
    if (x < horScrollBar.getMinimum()) {
      x = horScrollBar.getMinimum();
    }
    int xmax = horScrollBar.getMaximum() - render.getRenderClip().getWidth();
    if (x > xmax && xmax >= 0) {
      x = xmax;
    }
    // No event is fired when the clamped position equals the current one.
    if (y == verScrollBar.getValue() && x == horScrollBar.getValue()) {
      return;
    }
    if (isLoadAddressThread) {
      ((PViewport) render.getRenderClip()).setViewPositionNow(new Point(x, y));
    } else {
      ((PViewport) render.getRenderClip()).setViewPosition(new Point(x, y));
    }
    if (browserView != null) {
      browserView.fireBrowserEvent(browserView, BrowserEvent.VIEW_SCROLL_CHANGED, null);
    }
  }

  public void scroll(int x, int y) {
    scrollTo(x, y);
  }

  public Object getContent() {
    return this;
  }

  public HistorySupport getHistory() {
    return getBrowserApp().getHistory();
  }

  public int getInnerHeight() {
    return getBounds().height;
  }

  /**
   * Only the top window resizes: the outer window keeps its chrome size, so with outer 700 and
   * frame 600, height 500 asks for an outer height of 600.
   */
  public void setInnerHeight(int height) {
    if (getParent() == null) {
      PComponent window = PGUIUtilities.getWindow(browserView.getComponent());
      Rectangle fbounds = window.getBounds();
      Rectangle newBounds = new Rectangle(fbounds);
      newBounds.height = height + fbounds.height - frameBounds.height;
      browserView.fireBrowserEvent(newBounds, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
      setBounds(new Rectangle(0, 0, getInnerWidth(), height));
    }
  }

  public int getInnerWidth() {
    return getBounds().width;
  }

  /**
   * Width works like setInnerHeight: the new outer width is width plus the outer width less the
   * frame width.
   */
  public void setInnerWidth(int width) {
    if (getParent() == null) {
      PComponent window = PGUIUtilities.getWindow(browserView.getComponent());
      Rectangle fbounds = window.getBounds();
      Rectangle newBounds = new Rectangle(fbounds);
      newBounds.width = width + fbounds.width - frameBounds.width;
      browserView.fireBrowserEvent(newBounds, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
      setBounds(new Rectangle(0, 0, width, getInnerHeight()));
    }
  }

  public Object getNavigator() {
    return ((BrowserImpl) Browser.getInstance()).navigator;
  }

  public int getOuterHeight() {
    return PGUIUtilities.getWindow(browserView.getComponent()).getBounds().height;
  }

  /**
   * The chrome size is the outer height less the frame height: with outer 700 and frame 600,
   * height 800 asks for outer 800 and sets the frame to 700.
   */
  public void setOuterHeight(int height) {
    if (getParent() == null) {
      PComponent window = PGUIUtilities.getWindow(browserView.getComponent());
      Rectangle fbounds = window.getBounds();
      int heightDiff = fbounds.height - frameBounds.height;
      fbounds.height = height;
      browserView.fireBrowserEvent(fbounds, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
      fbounds.x = frameBounds.x;
      fbounds.y = frameBounds.y;
      fbounds.width = frameBounds.width;
      fbounds.height = height - heightDiff;
      setBounds(fbounds);
    }
  }

  public int getOuterWidth() {
    return PGUIUtilities.getWindow(browserView.getComponent()).getBounds().width;
  }

  /**
   * Width works like setOuterHeight, keeping the same gap between outer and frame width.
   */
  public void setOuterWidth(int width) {
    if (getParent() == null) {
      PComponent window = PGUIUtilities.getWindow(browserView.getComponent());
      Rectangle fbounds = window.getBounds();
      int heigthDiff = fbounds.width - frameBounds.width;
      fbounds.width = width;
      browserView.fireBrowserEvent(fbounds, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
      fbounds.x = frameBounds.x;
      fbounds.y = frameBounds.y;
      fbounds.height = frameBounds.height;
      fbounds.width = width - heigthDiff;
      setBounds(fbounds);
    }
  }

  /**
   * 0 without a render component, as before setRealDocument or after destroyDom.
   */
  public int getPageXOffset() {
    if (render == null)  {
      return 0;
    } else
            return render.getHorizontalAdjustableValue();
  }

  public int getPageYOffset() {
    if (render == null) {
      return 0;
    } else {
      return render.getVerticalAdjustableValue();
    }
  }

  public ScreenImpl getScreen() {
    return ((BrowserImpl) Browser.getInstance()).screen;
  }

  public int getScreenX() {
    return PGUIUtilities.getWindow(browserView.getComponent()).getBounds().x;
  }

  /**
   * A frame moves the top window; the top window fires a bounds change event with the new x and
   * leaves its own frame bounds alone.
   */
  public void setScreenX(int x) {
    if (getParent() != null) {
      getTop().setScreenX(x);
    } else {
      PComponent window = PGUIUtilities.getWindow(browserView.getComponent());
      Rectangle fbounds = window.getBounds();
      fbounds.x = x;
      browserView.fireBrowserEvent(fbounds, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
    }
  }

  public int getScreenY() {
    return PGUIUtilities.getWindow(browserView.getComponent()).getBounds().y;
  }

  public void setScreenY(int y) {
    if (getParent() != null) {
      getTop().setScreenY(y);
    } else {
      PComponent window = PGUIUtilities.getWindow(browserView.getComponent());
      Rectangle fbounds = window.getBounds();
      fbounds.y = y;
      browserView.fireBrowserEvent(fbounds, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
    }
  }

  public String getStatus() {
    return getBrowserView().getStatus();
  }

  public void setStatus(String status) {
    getBrowserView().setStatus(status);
  }

  public void setDefaultStatus(String status) {
    getBrowserView().setDefaultStatus(status);
  }

  public void setStatusCanceled() {
    if (browserView != null) {
      browserView.stopProgress(false);
    }
  }

  public Object getWindow() {
    return this;
  }

  public void GetAttention() {
  }

  /**
   * A null message is shown as "NULL"; a timer running the caller is stopped while the dialog is
   * up and restarted after.
   */
  public void alert(Object msg) {
    if (msg == null) {
      msg = "NULL";
    }
    if (timer != null) {
      timer.stop();
    }
    String str = msg.toString();
    showPOption(PGUIUtilities.getWindow(browserView.getComponent()), str, null, this);
    if (timer != null) {
      timer.start();
    }
  }

  /**
   * The event array holds the view, the window, the dialog kind (0 alert, 1 confirm, 2 prompt in
   * this class), the title, the message and a result slot. Nothing is shown without an
   * AbstractWindow or with dialogs disabled.
   */
  private static void showPOption(PComponent win, String message, Object object, WindowImpl window) {
    synchronized (DIALOGS_LOCK) {
      if (SHOW_JS_ALERTS) {
        if (win instanceof AbstractWindow) {
          if (defaultCursor.equals("DOT")) {
            Env.getShared().setCursor(Env.DOT_CURSOR);
          } else {
            Env.getShared().setCursor(Env.DEFAULT_CURSOR);
          }
          Object[] eventVector = new Object[6];
          eventVector[0] = window.getBrowserView();
          eventVector[1] = win;
          eventVector[2] = new Integer(0);
          eventVector[3] = "[Java script]";
          eventVector[4] = message;
          eventVector[5] = null;
          Browser.getInstance().fireBrowserEvent(eventVector, BrowserEvent.DIALOG_REQUESTED, null);

        } else {
          System.out.println("NO FRAME for ALERT");
        }
      }
    }
  }

  public void actionPerformed(com.zalnoren.mgui.event.ActionEvent arg0) {
    System.out.println("actionPerformed " + arg0);
  }

  /**
   * onblur runs only when there is a previous view to activate.
   */
  public void blur() {
    BrowserView prevView = browserView.getPreviouseBrowserView(browserView);
    if (prevView != null) {
      callOnFunction("onblur", 18200206);
      prevView.activate(true);
    }
  }

  public void clearInterval(int intervalID) {
    clearTimeout(intervalID);
  }

  /**
   * Negative IDs are ignored, which covers the -1 from a failed registration; the first timer with
   * the ID is removed and stopped.
   */
  public void clearTimeout(int intervalID) {
    if (JS_TIMER_DEBUG) {
      System.out.println("\n !!! clearTimeout or clearInterval" + intervalID);
    }
    if ((intervalID >= 0) && intervalFunctions != null) {
      synchronized (intervalFunctions) {
        int size = intervalFunctions.size();
        IntervalFunction jsf;
        for (int i = 0; i < size; i++) {
          jsf = (IntervalFunction) intervalFunctions.elementAt(i);
          if (jsf.getID() == intervalID) {
            intervalFunctions.removeElementAt(i);
            jsf.stop();
            return;
          }
        }
      }
    }
  }

  /**
   * A string is compiled into a function named by IntervalFunction, using the current thread's
   * context; a function is used as given.
   */
  public int setInterval(Object str, int ms) {
    if (JS_TIMER_DEBUG) {
      System.out.println("setInterval \"" + str + "\" every " + ms + " in " + this);
    }
    Object function = str;
    if (function instanceof String) {
      String functionName = IntervalFunction.createFunctionName(true, str);
      function = getFunction(org.mozilla.javascript.Context.getCurrentContext(), this, str, functionName);
    }
    return addToIntervalFunctions(ms, function, true);
  }

  public int setTimeout(Object str, int ms) {
    if (JS_TIMER_DEBUG) {
      System.out.println("setTimeout \"" + str + "\" after " + ms + " in " + getName());
    }

    Object function;
    if (str instanceof String) {
      String functionName = IntervalFunction.createFunctionName(false, str);
      function = getFunction(org.mozilla.javascript.Context.getCurrentContext(), this, str, functionName);
    } else {
      function = str;
      function.toString();
    }
    return addToIntervalFunctions(ms, function, false);
  }

  /**
   * Anything that is not a function, such as NOT_FOUND from a failed compile, gives -1 and starts
   * no timer.
   */
  private int addToIntervalFunctions(int ms, Object function, boolean isInterval) {
    if (function != NOT_FOUND && function instanceof Function) {
      if (intervalFunctions == null) {
        intervalFunctions = new Vector(1);
      }
      synchronized (intervalFunctions) {
        int id;
        synchronized (WindowImpl.class) {
          id = ++intervalID;
        }
        intervalFunctions.addElement(new IntervalFunction(this, (Function) function, ms, isInterval, id));
        return id;
      }
    }
    return -1;
  }

  public void removeInterval(IntervalFunction jsf) {
    if (intervalFunctions != null) {
      intervalFunctions.removeElement(jsf);
    }
  }

  /**
   * Runs from a timer. Nothing runs once teardown has begun; the timer is kept during the call so
   * dialogs can pause it, script exceptions are passed on, and other errors are only printed.
   */
  public void intervalFunction(org.mozilla.javascript.Context cx,
                               Function function,
                               Timer timer) throws JavaScriptException {
    if (isDestroying || isDestroyed()) {
      return;
    }
    try {
      this.timer = timer;
      function.call(cx, this, this, ScriptRuntime.emptyArgs);
    } catch (org.mozilla.javascript.JavaScriptException jse) {
      if (AdvancedPanel.isReportJS()) {
        jse.printStackTrace();
      }
      throw jse;
    } catch (Throwable t) {
      if (AdvancedPanel.isReportJS()) {
        t.printStackTrace();
        if (function instanceof BaseFunction) {
          System.out.println("[JS ERROR] in function " + ((BaseFunction) function).getFunctionName());
        }
        if (t instanceof EcmaError) {
          System.out.println("[JS ERROR LINE]\n " + ((EcmaError) t).getLineNumber() + " = " + ((EcmaError) t).getLineSource());
          dumpJSErrorLine(((EcmaError) t).getSourceName(), ((EcmaError) t).getLineNumber());
        }
      }
    } finally {
      this.timer = null;
    }

  }

  /**
   * Only windows opened by script close themselves.
   */
  public void close() {
    if (isJSOpen) {
      this.browserView.dispose();
    }
  }

  /**
   * The dialog handler fills slot 5 during fireBrowserEvent, which is read right after; non-null
   * means confirmed. With no GUI window or with dialogs disabled, the answer is false.
   */
  public boolean confirmBox(String message, String title) {
    if (SHOW_JS_ALERTS) {
      if (timer != null) {
        timer.stop();
      }
      PComponent win = PGUIUtilities.getWindow(browserView.getComponent());
      if (win instanceof AbstractWindow) {
        if (defaultCursor.equals("DOT")) {
          Env.getShared().setCursor(Env.DOT_CURSOR);
        } else {
          Env.getShared().setCursor(Env.DEFAULT_CURSOR);
        }
        Object[] eventVector;
        boolean confirmed = false;
        synchronized (DIALOGS_LOCK) {
          eventVector = new Object[6];
          eventVector[0] = browserView;
          eventVector[1] = win;
          eventVector[2] = new Integer(1);
          eventVector[3] = title;
          eventVector[4] = message;
          eventVector[5] = null;
          Browser.getInstance().fireBrowserEvent(eventVector, BrowserEvent.DIALOG_REQUESTED, null);
          confirmed = (eventVector[5] != null);
        }
        if (timer != null) {
          timer.start();
        }
        return confirmed;
      }
      if (timer != null) {
        timer.start();
      }
    }
    return false; // if no gui
  }

  public boolean confirm(String message) {
    return confirmBox(message, "[Java script]");
  }

  /**
   * URL-encodes the text between plus signs and keeps each plus sign as is: "a b+c" becomes
   * "a+b+c", since the encoder turns the space into a plus sign.
   */
  public static String escape(String str) {
    StringBuffer buffer = new StringBuffer();
    int start = 0;
    int op = str.indexOf('+');
    while ((op != -1) || (op < str.length())) {
      if (op == -1) {
        buffer.append(URLEncoder.encode((start != 0) ? str.substring(start) : str));
        break;
      }
      buffer.append(URLEncoder.encode(str.substring(start, op)));
      buffer.append('+');
      start = op + 1;
      op = str.indexOf('+', start);
    }
    return buffer.toString();
  }

  /**
   * The view is activated before onfocus runs.
   */
  public void focus() {
    if (browserView != null) {
      browserView.activate(true);
    }
    callOnFunction("onfocus", 19347086);
  }

  /**
   * Both moves go through setBounds, so they lay out child frames and may move the render
   * container.
   */
  public void moveBy(int dx, int dy) {
    setBounds(frameBounds.x + dx, frameBounds.y + dy, frameBounds.width, frameBounds.height);
  }

  public void moveTo(int dx, int dy) {
    setBounds(new Rectangle(dx, dy, frameBounds.width, frameBounds.height));
  }

  public WindowImpl() {
  }

  /**
   * Returns null when popups are disabled in the view context and NOT_FOUND when no view accepts
   * the target. A non-empty URL is resolved against this page. The new window is marked as opened
   * by script and gets an opener property naming this window.
   */
  public static Object open(org.mozilla.javascript.Context cx,
                            Scriptable scriptImpl,
                            Object[] args, Function fn) {
    WindowImpl thisRef = (WindowImpl) scriptImpl;
    if (!((ConnectionContext) thisRef.getBrowserView().getContext()).getBoolean(BrowserContext.WINDOWS_POPUP_ENABLE)) {
      System.out.println("Popups disabled!");
      return null;
    }
    String target = null;
    if (args.length > 1) {
      target = (String) args[1];
    }
    String url = "";
    if (args.length > 0) {
      url = (String) args[0];
    }
    if (url.length() > 0) {
      url = ParseURL.resolveURLForParse(thisRef.getParsedURL().toString(), url).toString();
    }
    BrowserViewImpl frame = (BrowserViewImpl) thisRef.getBrowserView().setURLString(url, target);
    if (frame != null) {
      WindowImpl window = frame.getWindow();
      window.setIsJSOpen(true);
      window.put("opener", window, scriptImpl);
      return window;
    }
    System.out.println("refuse popup " + ((args.length > 0) ? args[0] : ""));
    return NOT_FOUND;
  }

  /**
   * The message is the first argument and the default value the second, when given, else the text
   * "undefined". The handler fills slot 6 during the event; null is returned with dialogs disabled
   * or without a GUI window.
   */
  public static Object prompt(org.mozilla.javascript.Context cx,
                              Scriptable scriptImpl,
                              Object[] args, Function fn) {
    if (!SHOW_JS_ALERTS) {
      return null;
    }
    WindowImpl thisRef = (WindowImpl) scriptImpl;
    PComponent win = PGUIUtilities.getWindow(thisRef.getBrowserView().getComponent());
    Timer timer = thisRef.getTimer();
    if (timer != null) {
      timer.stop();
    }
    if (win instanceof AbstractWindow) {
      String message = "";
      String defaultValue = "undefined";
      int len = args.length;
      int index = len - 1;
      if (len > 0) {
        message = args[0].toString();
      }
      if (index > 0) {
        defaultValue = args[1].toString();
      }
      if (defaultCursor.equals("DOT")) {
        Env.getShared().setCursor(Env.DOT_CURSOR);
      } else {
        Env.getShared().setCursor(Env.DEFAULT_CURSOR);
      }
      Object[] eventVector;
      synchronized (DIALOGS_LOCK) {
        eventVector = new Object[7];
        eventVector[0] = thisRef.getBrowserView();
        eventVector[1] = win;
        eventVector[2] = new Integer(2);
        eventVector[3] = "[Java script]";
        eventVector[4] = message;
        eventVector[5] = defaultValue;
        eventVector[6] = null;
        Browser.getInstance().fireBrowserEvent(eventVector, BrowserEvent.DIALOG_REQUESTED, null);
      }
      if (timer != null) {
        timer.start();
      }
      return eventVector[6];
    }
    if (timer != null) {
      timer.start();
    }
    return null; // if no gui
  }

  /**
   * Only the view's preferred size changes and an event is fired; frameBounds is left for the
   * layout to update.
   */
  public void resizeBy(int dx, int dy) {
    Rectangle newBounds = new Rectangle(frameBounds.x, frameBounds.y,
      frameBounds.width + dx, frameBounds.height + dy);
    browserView.getComponent().setPreferredSize(new Dimension(newBounds.width, newBounds.height));
    browserView.fireBrowserEvent(browserView, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
  }

  public void resizeTo(int dx, int dy) {
    Rectangle newBounds = new Rectangle(frameBounds.x, frameBounds.y, dx, dy);
    browserView.getComponent().setPreferredSize(new Dimension(dx, dy));
    browserView.fireBrowserEvent(browserView, BrowserEvent.VIEW_BOUNDS_CHANGED, null);
  }

  public void setCursor(String cursor) {
  }

  /**
   * "%" and two hex digits give one char, "+" gives a space. The chars are then turned into bytes
   * and decoded with the platform charset, so "%C3%A9" becomes "é" under UTF-8. Bad hex throws
   * IllegalArgumentException, and fewer than two chars after "%" throw from substring.
   */
  public String unescape(String s) {
    StringBuffer sbuf = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char ch = s.charAt(i);
      switch (ch) {
        case '%':
          try {
            sbuf.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
          } catch (NumberFormatException e) {
            throw new IllegalArgumentException();
          }
          //move past i unescaped (2 escaped)
          i += 2;
          break;
        case '+':
          sbuf.append(' ');
          break;
        default:
          sbuf.append(ch);
      }
    }
    String ret = sbuf.toString();
    try {
      byte[] bytes = ret.getBytes("8859_1");
      ret = new String(bytes).intern();
    } catch (UnsupportedEncodingException ex) {
      // it never should happen
    }
    return ret;
  }

  public void updateCommands(String list) {
  }

  public String toString() {
    return "WindowImpl@" + this.hashCode() + ((this.browserView != null) ?
      " NAME=" + getName() : "")
      +
      ((this.connection != null) ? (" URL=" + getURL()) : "")
      +
      ", destroyed=" + this.destroyed + ", destroying " + this.isDestroying;
  }

  /**
   * Created lazily, since destroyDom drops it and startInit asks for a new one.
   */
  public LocationImpl getLocation() {
    if (location == null) {
      location = new LocationImpl(browserView);
    }
    return location;
  }

  public void setLocation(Object href) {
    getLocation().setHref((String) href);
  }

  /**
   * The pressed component takes focus and a frame change event is fired. With modifier bit 0x80
   * the context menu opens; with bit 0x40 onmousedown fires, the selection clears and the drag
   * start is recorded.
   */
  public void mousePressed(MouseEvent e) {
    ((PComponent) ((Event) e).getSource()).requestFocus(false);
    if (browserView != null) {
      Browser.getInstance().fireBrowserEvent(browserView, BrowserEvent.VIEW_FRAME_CHANGED, null);
    }
    if ((((InputEvent) e).getModifiers() & 0x80) != 0) {
      getBrowserView().setOverURL("");
      mouseRightButtonClicked(e);
      getBrowserView().showPopup(e);
    } else if ((((InputEvent) e).getModifiers() & 0x40) != 0) {
      JSEvent jsEvent = new JSEvent("onmousedown", 14234061);
      jsEvent.setPoint(e.getX(), e.getY());
      if (document != null) {
        document.fireEvent(jsEvent);
        if (render != null) {
          render.clearSelection();
          render.updateSelection();
        }
      }
      if (WindowsPanel.MOUSE_DRAG_WILL_SCROLL) {
        oldMouseDragX = e.getX();
        oldMouseDragY = e.getY();
      }
    }
  }

  /**
   * Presses with bit 0x80 are ignored; onmouseup fires only when the document has a body, and the
   * selection anchor is reset.
   */
  public void mouseReleased(MouseEvent e) {
    if ((((InputEvent) e).getModifiers() & 0x80) != 0) {
      return;
    }
    JSEvent jsEvent = new JSEvent("onmouseup", 16396429);
    jsEvent.setPoint(e.getX(), e.getY());
    if (document != null && document.getBody() != null) {
      document.fireEvent(jsEvent);
    }
    startPointX = -30000;
    startPointY = -30000;
    mouseReleased = true;
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  /**
   * The cursor is reset, the hover link cleared and the body's inside state cleared recursively
   * once the pointer leaves the page.
   */
  public void mouseExited(MouseEvent e) {
    JSEvent event = getEvent();
    if (document != null && event != null && browserView != null &&
      !isDestroying &&
      !event.getName().equals("onmouseout")) { // call only on real out. not from object to object
      JSEvent jsEvent = new JSEvent("onmouseout", 20525517);
      jsEvent.setPoint(event.getX(), event.getY());
      document.fireEvent(jsEvent);
    }
    if (browserView != null && document != null && document.getBody() != null) {
      if (defaultCursor.equals("DOT")) {
        Env.getShared().setCursor(Env.DOT_CURSOR);
      } else {
        Env.getShared().setCursor(Env.DEFAULT_CURSOR);
      }
      browserView.clearLink();
      ((HTMLRenderingElementImpl) document.getBody()).setRecursiveInside(false);
    }
  }

  /**
   * A window with a render component returns its rendered text; a frameset container joins its
   * children's text in order. The length is stored for setSelectionBetweenIndexes.
   */
  public String getFrameAsString() {
    if (isStopped) {
      return "";
    }
    synchronized (this) {
      if (getRender() != null) {
        String ret = getRender().getFrameAsString();
        stringLength = ret.length();
        return ret;
      } else {
        String ret = "";
        int length = 0;
        Vector children = ((BrowserView) browserView).getChildren();
        if (children != null) {
          length = children.size();
        }
        for (int i = 0; i < length; i++) {
          WindowImpl window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
          if (window != null) {
            ret = ret + window.getFrameAsString();
          }
        }
        stringLength = ret.length();
        return ret;
      }
    }
  }

  /**
   * In a frameset every child's selection is cleared, then the range goes to the child whose text
   * contains start. With child lengths 100 and 50, start 120 selects from 20 in the second child.
   * It needs the lengths from a prior getFrameAsString.
   */
  public void setSelectionBetweenIndexes(int start, int end, boolean b) {
    if (isStopped) {
      return;
    }
    synchronized (this) {
      if (getRender() == null) {
        int length = 0;
        Vector children = ((BrowserView) browserView).getChildren();
        if (children != null) {
          length = children.size();
        }
        WindowImpl window;
        int lenSum = 0;
        for (int i = 0; i < length; i++) {
          window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
          if (window != null) {
            window.setSelectionBetweenIndexes(0, 0, true);
          }
        }

        for (int i = 0; i < length; i++) {
          window = ((BrowserViewImpl) children.elementAt(i)).getWindow();
          if (window != null) {
            if (lenSum + window.stringLength > start) {
              window.setSelectionBetweenIndexes(start - lenSum, end - lenSum, b);
              break;
            }  else {
              lenSum += window.stringLength;
            }
          }
        }
      } else {
        getRender().setSelectionBetweenIndexes(start, end, b);
      }
    }
  }

  public URLConnection getConnection() {
    return connection;
  }

  public Vector getConnectionProperties() {
    if (connection instanceof Connection) {
      return ((Connection) connection).getProperties();
    }
    return null;
  }

  public int getReloadCondition() {
    return wp.reloadCondition;
  }

  /**
   * Handlers are told about this window before the connection is opened, so they can observe it
   * from the start.
   */
  public URLConnection openConnection(URL url) throws IOException {
    registerFor(url);
    return url.openConnection();
  }

  /**
   * Only a Connection gets the request properties and is opened here; any other URLConnection
   * connects when its stream is first read.
   */
  public static void connect(URLConnection cc, Vector properties) throws IOException {
    if (cc instanceof Connection) {
      Connection connection = ((Connection) cc);
      connection.setProperties(properties);
      connection.openURL();
    }
  }

  /**
   * A Connection decodes its own stream. Otherwise the stream uses the platform charset for a null
   * or empty encoding; an unsupported encoding closes the stream and rethrows.
   */
  public Reader getReader(URLConnection cc, String encoding) throws IOException {
    if (cc instanceof Connection) {
      try {
        return ((Connection) cc).getReader(encoding);
      } catch (IOException ioe) {
        System.out.println("problem while connecting " + cc);
        throw ioe;
      }
    } else {
      InputStream is = cc.getInputStream();
      if (is == null) {
        throw new IOException("cannot get inputStream for " + cc.getURL());
      }
      if (encoding == null || encoding.length() == 0) {
        return new InputStreamReader(is);
      } else {
        try {
          return new InputStreamReader(is, encoding); // throws UnsupportedEncodingException (IOException)
        } catch (UnsupportedEncodingException ex) {
          try {
            is.close();
          } catch (IOException ignored) {
          }
          throw ex;
        }
      }
    }
  }

  public void registerFor(URL url) {
    if (url != null) {
      registerFor(url.toString(), url.getProtocol());
    }
  }

  /**
   * The handler is looked up in the system properties under "browser-" plus the protocol, such as
   * "browser-http". This window is registered as an observer of the address, and the view context
   * is registered as well.
   */
  public void registerFor(String address, String protocol) {
    if (address != null) {
      Object connectionProcessor = System.getProperties().get(new StringBuffer().append("browser-").append(protocol).toString());
      if (connectionProcessor instanceof ConnectionObservable) {
        ((ConnectionObservable) connectionProcessor).register(this, address);
      }
      if (connectionProcessor instanceof URLContextObservable) {
        ((URLContextObservable) connectionProcessor).register(browserView.getContext(), address);
      } else if (Boolean.getBoolean("browser.view.context.dump")) {
        System.out.println(new StringBuffer().append("Cannot set Context to handler ").append(connectionProcessor).append(" for ").append(address).toString());
      }
    }
  }

  /**
   * Each image adds one step to the progress maximum before it is queued.
   */
  public void loadImage(HTMLImageLoader loader, String url, String protocol) {
    browserView.incMaxProgress();
    registerFor(url, protocol);
    imagesTotalCounter++;
    ImageQueue.addImage(loader, url);
  }

  public void imageLoaded(HTMLImageLoader loader) {
    imagesLoadedCounter++;
    if (IMAGES_TIME_DEBUG) {
      long time = System.currentTimeMillis();
      System.out.println("[window] images " + imagesLoadedCounter + "/ " + imagesTotalCounter
        + ", TOTAL " + (time - debugTimeTotal) + "ms " + loader
        + ", at " + getURL());
    }
    if (imagesLoadedCounter >= imagesTotalCounter && TIME_DEBUG) {
      imageTime = System.currentTimeMillis();
      if (parser == null) {
        System.out.println("[time]   images loaded " + imagesLoadedCounter + "/ " +
                imagesTotalCounter + ", TOTAL " + (imageTime - debugTimeTotal) + "ms " + getURL());
      }
    }
  }

  public boolean isStopped() {
    return isStopped;
  }

  /**
   * With no event set, a placeholder named "null" at (0,0) is created and kept.
   */
  public JSEvent getEvent() {
    if (lastEvent == null) {
      lastEvent = new JSEvent("null", -1);
      lastEvent.setPoint(0, 0);
    }
    return lastEvent;
  }

  public void setEvent(JSEvent jsEvent) {
    this.lastEvent = jsEvent;
  }

  /**
   * A saved scroll position above 0 wins. Otherwise a "#" fragment scrolls to the element with
   * that id; the '#' must come after the first char.
   */
  private void onLoadScroll(boolean isFrameSet) {
    if (!isFrameSet) {
      if (wp != null && wp.scrollPos > 0) {
        if (getRender() != null) {
          scrollToNow(0, wp.scrollPos, true);
        }
      }else {
        URL vrurl = getURL();
        if (vrurl != null) {
          String urlFile = vrurl.toString();
          int index;
          HTMLElementImpl re = null;
          if ((index = urlFile.indexOf('#')) > 0) {
            String idRef = urlFile.substring(index + 1);
            re = (HTMLElementImpl) document.showElementById(idRef);
            getRender().scrollToNode(re);
          }
        }
      }
    }
  }

  /**
   * The document is closed first. Then onload runs when scripts are enabled, and a status set by
   * script is applied. View source runs no script.
   */
  protected void onLoad(boolean isFrameSet) {
    if (isStopped) {
      return;
    }
    if (document != null) {
      document.enableClose();
      document.close();
    }

    URL vrurl = getURL();
    if (!isViewSource && vrurl != null) {
      if (AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
        callOnFunction("onload", 3617806);
      }

      if (defaultStatus != null) {
        getBrowserView().setDefaultStatus(defaultStatus);
      }
      return;
    }
  }

  /**
   * The context comes from the thread: the app's event context on the dispatch thread, the stored
   * context on a LoadAddressThread, and a new one elsewhere. A string handler is compiled first;
   * the handler's result, or null, is returned.
   */
  private Object callOnFunction(String fName, int hash) {
    if (!AdvancedPanel.isJavaScriptEnabled(getViewContext())) {
      return null;
    }
    org.mozilla.javascript.Context cx;
    try {
      boolean isLoadAddressThread = false;
      if (Thread.currentThread() == ((AbstractApp) getBrowserApp()).
              getEventQueue().getEventDispatchThread()) {
        isLoadAddressThread = true;
      }
      if (isLoadAddressThread) {
        cx = org.mozilla.javascript.Context.enter(getEventContext());
        mBrowserErrorReporter.set(cx);
      } else if (Thread.currentThread() instanceof LoadAddressThread) {
        cx = org.mozilla.javascript.Context.enter(this.cx);
        this.cx = cx;
      } else {
        cx = org.mozilla.javascript.Context.enter();
      }
    } catch (Exception e) {
      if (AdvancedPanel.isReportJS()) {
        e.printStackTrace();
      }
      return null;
    }

    Object fn = getOnFunction(fName, hash);
    Object ret = null;

    if (fn instanceof Function) {
      cx.setOptimizationLevel(JS_OPTIMISATION_LEVEL);
      cx.putThreadLocal("baseURL", getURL().toString());

      cx.putThreadLocal("window", this);
      try {
        ret = ((Function) fn).call(cx, this, this, ScriptRuntime.emptyArgs);
      } catch (Throwable t) {
        if (AdvancedPanel.isReportJS()) {
          System.out.println("JavaScript error in function " + fName + " = " + fn);
          t.printStackTrace();
        }
      }
      cx.removeThreadLocal("window");
    }
    // exit is paired with the enter above on every path after a successful enter.
    org.mozilla.javascript.Context.exit();
    return ret;
  }

  /**
   * A non-empty string value is compiled into a function named after the handler, such as onload;
   * any other value is returned as is.
   */
  private Object getOnFunction(String fName, int hash) {
    Object fn = super.get(fName, this);

    if (fn instanceof String) {
      if (((String) fn).length() > 0) {
        fn = getFunction(this.cx, this, fn, fName);
      }
    }
    return fn;
  }

  public void setonerror(Object error) {
    System.out.println("@%@$#%@% setOnError " + error);
  }

  public Object getonerror() {
    return null;
  }

  public Object getSidebar() {
    return null;
  }

  public BrowserViewImpl getBrowserView() {
    return this.browserView;
  }

  public void displayApplets(boolean show) {
    if (plugin != null && plugin.isVisualPlugin() && plugin.getComponent() != null) {
      if (JSGenericObject.DEBUG) {
        PComponent c = plugin.getComponent();
        System.out.println((show ? "SHOW" : "HIDE") + " PLUGIN " + c + ". parent=" + c.getParent());
      }
      if (show && !plugin.getComponent().isVisible()) {
        plugin.getComponent().setVisible(true);
      }
      plugin.getComponent().setVisible(show);
    }
    if (document != null) {
      document.displayApplets(show);
    }
    Vector children = ((BrowserView) browserView).getChildren();
    if (children != null) {
      int length = children.size();
      for (int i = 0; i < length; i++) {
        WindowImpl window = ((BrowserViewImpl) children.elementAt(i)).getWindow();

        if (window != null) {
          window.displayApplets(show);
        }
      }
    }
  }

  public boolean isJSOpen() {
    return isJSOpen;
  }

  public void setIsJSOpen(boolean isJSOpen) {
    this.isJSOpen = isJSOpen;
  }

  public void dump(String s) {
    System.out.println(s);
  }

  public String getClassName() {
    return className;
  }

  /**
   * Values already stored on the object win, so a script assignment hides the built-in value.
   * Unknown names fall back to the base lookup and then to named elements, so an element named
   * "myForm" is reachable as window.myForm.
   */
  public Object get(String property, Scriptable start) {
    Object o = superGet(property, start);
    if (o != NOT_FOUND) {
      return o;
    }

    switch (JSConstants.jsHash(property)) {
      case -1357520532: // closed
        o = Boolean.FALSE;
        break;
      case -1266514778: // frames
        o = getFrames(null);
        break;
      case -1106363674: // length
        o = new Integer(browserView.getChildrenCount());
        break;
      case -995424086: // parent
        o = getParentForJS();
        break;
      case -910281955: // innerHeight
        o = new Integer(getInnerHeight());
        break;
      case -907689876: // screen
        o = getScreen();
        break;
      case -892481550: // status
        o = getStatus();
        break;
      case -787751952: // window
        o = this;
        break;
      case -417612141:
        o = new Integer(Env.getShared().getDesktopBounds().x + getScreenX());
        break;
      case 115029: // top
        o = getParent() != null ? (Object) getTop() : (Object) this;
        break;
      case 3029410: // body
        o = ((HTMLDocumentImpl) getDocument()).getBody();
        break;
      case 3373707: // name
        o = getName();
        break;
      case 3526476: // self
        o = this;
        break;
      case 96891546: // event
        o = getEvent();
        break;
      case 97618991: // forms
        o = document.get("forms", document);
        break;
      case 125083977:
        o = new Integer(Env.getShared().getDesktopBounds().y + getScreenY() + 20);
        break;
      case 318905756: // pageXOffset
        o = new Integer(getPageXOffset());
        break;
      case 752822871: // navigator
        o = getNavigator();
        break;
      case 815887632: // innerWidth
        o = new Integer(getInnerWidth());
        break;
      case 861720859: // document
        o = getDocument();
        break;
      case 926934164: // history
        o = getHistory();
        break;
      case 973282707: // defaultStatus
        o = browserView.getDefaultStatus();
        break;
      case 1206409437: // pageYOffset
        o = new Integer(getPageYOffset());
        break;
      case 1736454667: // outerWidth
        o = new Integer(getOuterWidth());
        break;
      case 1857492354: // outerHeight
        o = new Integer(getOuterHeight());
        break;
      case 1901043637: // location
        o = getLocation();
        break;
      case 1926385004: // screenX
        o = new Integer(getScreenX());
        break;
      case 1926385005: // screenY
        o = new Integer(getScreenY());
        break;
      case 1926689579: // scrollX
        o = new Integer(getScrollX());
        break;
      case 1926689580: // scrollY
        o = new Integer(getScrollY());
        break;
      default:
        o = super.get(property, start);
        if (o == NOT_FOUND) {
          // search for it in names of elements
          Object named = getNamedElements().get(property);
          if (named != null) {
            return named;
          }
        }
    }
    return o;
  }

  /**
   * Writable built-in names go to setters or to the status line; defaultStatus is kept here until
   * onLoad applies it. Size and position values must be numbers, or the cast throws.
   */
  public void put(String property, Scriptable start, Object value) {
    switch (JSConstants.jsHash(property)) {
      case 973282707: // defaultStatus
        defaultStatus = value.toString();
        break;
      case -892481550: // status
        browserView.setJSStatus(value.toString());
        break;
      case 3373707: // name
        setName(value.toString());
        break;
      case 1926385004: // screenX
        setScreenX(((Number) value).intValue());
        break;
      case 1926385005: // screenY
        setScreenY(((Number) value).intValue());
        break;
      case 1901043637: // location
        getLocation().setHref(value.toString());
        break;
      case 1857492354: // outerHeight
        setOuterHeight(((Number) value).intValue());
        break;
      case 1736454667: // outerWidth
        setOuterWidth(((Number) value).intValue());
        break;
      case -910281955: // innerHeight
        setInnerHeight(((Number) value).intValue());
        break;
      case 815887632: // innerWidth
        setInnerWidth(((Number) value).intValue());
        break;
      default:
        super.put(property, start, value);
    }
  }

  /**
   * The built-in names read by get always report present, even before a value exists; other names
   * ask the base class.
   */
  public boolean has(String property, Scriptable start) {

    switch (JSConstants.jsHash(property)) {
      case 861720859:
      case -787751952:
      case -995424086:
      case 115029:
      case 3373707:
      case 1857492354:
      case 1736454667:
      case -910281955:
      case 815887632:
      case 1926385004:
      case 1926385005:
      case -892481550:
      case 1926689579:
      case 1926689580:
      case 1901043637:
      case -1266514778:
      case 752822871:
      case 3029410:
      case 96891546:
      case 926934164:
      case -907689876:
      case 3526476:
      case -417612141:
      case 125083977:
      case 318905756:
      case 1206409437:
      case 97618991:
      case -1357520532:
      case 973282707:
      case -1106363674:
        return true;
      default:
        return super.has(property, start);
    }
  }

  /**
   * Code text is wrapped as "function NAME() {code}" and compiled in the given scope, so "go()"
   * named X becomes "function X() {go()}". Empty text or a compile error gives NOT_FOUND.
   */
  public static Object getFunction(org.mozilla.javascript.Context cx, Scriptable scope, Object value, String fName) {
    if (value instanceof Function) {
      return (Function) value;
    }
    String op = value.toString();
    int len = op.length();
    if (len > 0) {
      op = Utils.convertString(op);
      String fn = new StringBuffer()
              .append("function ").append(fName)
              .append("() {").append(op).append("}")
              .toString();
      Object o = NOT_FOUND;
      try {
        o = cx.compileFunction(scope, fn, fName, 0, null);
      } catch (Throwable e) {
        if (AdvancedPanel.isReportJS()) {
          System.out.println("ERROR while compiling JS function " + fName + " in " + scope);
          if (e instanceof EcmaError) {
            System.out.println("[JS ERROR LINE]\n " + ((EcmaError) e).getLineNumber() + " = " + ((EcmaError) e).getLineSource());
            dumpJSErrorLine(fn, ((EcmaError) e).getLineNumber());
          } else {
            System.out.println("[JS SOURCE]\n" + value);
          }
          e.printStackTrace();
        }
      }
      return o;
    }
    return NOT_FOUND;
  }

  /**
   * The same encoding is a no-op. Otherwise the same URL is opened again, the load is stopped
   * without ending the progress, the root's children are removed and the page is parsed again; a
   * failure sets a canceled status.
   */
  public void setEncoding(String encoding) {
    if (HTMLMetaElementImpl.ENCODING_DEBUG) {
      System.out.println("Window.setEncoding " + encoding);
    }
    if (this.encoding.equals(encoding)) {
      if (HTMLMetaElementImpl.ENCODING_DEBUG) {
        System.out.println("skip same encoding " + encoding);
      }
      return;
    }
    this.encoding = encoding;
    // open the connection with new setted encoding, document and reconnect
    try {
      URLConnection cc = openConnection(this.connection.getURL());
      // reset current document
      stop(false); // do not stop progress
      // start initialization of window with new encoding and reload document
      isStopped = false;
      setConnection(cc);
      // remove document HTML node children
      ((ElementImpl) document.getFirstChild()).removeChildren();
      startParse(); // the document
    } catch (Exception ex) {
      setStatusCanceled();
      setDefaultStatus(ResourceManager.getResourceString("No_Connection_bundle", "No Browser Connection bundle"));
      ex.printStackTrace();
    }
  }

  public String getEncoding() {
    return encoding;
  }

  /**
   * startInit builds one document, which is then replaced by a new one with the given title,
   * closing enabled and a root element.
   */
  public void openNewDocument(String name) {
    URLConnection cc = connection;
    destroyDom();
    WindowParam wp = null;
    try {
      wp = (WindowParam) this.wp.clone();
    } catch (CloneNotSupportedException ex) {
      ex.printStackTrace();
    }

    startInit(cc, true, wp); // reset the DOM tree to default structure for parse
    document = new HTMLDocumentImpl(this, "", "", null, new DOMImplementationImpl());
    document.enableClose();
    document.setTitle(name);
    Element html = document.createElementByTagID(4567655);
    document.appendChild(html);
  }

  /**
   * The string is parsed into this window on the calling thread. With newDocument the old page is
   * replaced first. isStopped is cleared so the parser runs; a non-text type shows an error page.
   */
  public void parse(String value, String erContentType, boolean newDocument,
                    String docTitle, boolean keepParsing) {
    Reader reader = new StringReader(value);
    MimeObject mime = MimeSupport.getMimeObject(erContentType);

    if (MIMES_DEBUG) {
      System.out.println("[window] mimeObject :" + mime + ", content:" + erContentType + ", for:" + reader);
    }
    if (newDocument) {
      stop(false);
      openNewDocument(docTitle);
    }
    isStopped = false;
    if (mime != null) {
      int status = mime.getOpenStatus();
      if (status == 0) {
        if (MIMES_DEBUG) {
          System.out.println("[window] try open with mBrowser");
        }
        if (mime.getType().startsWith("text")) {
          if (mime.getSubType().indexOf("xml") != -1 || mime.getSubType().indexOf("xht") != -1) {
            if (MIMES_DEBUG) {
              System.out.println("xml parser for " + mime.getWholeType());
            }
            parser = new XMLParser(null, this, null, reader);
          } else if (mime.getSubType().indexOf("htm") != -1) {
            if (MIMES_DEBUG) {
              System.out.println("html parser for " + mime.getWholeType());
            }
            parser = createHTMLParser(null, null, reader);
            if (!keepParsing) {
              ((HTMLParser) parser).setNotifyWindow(false);
            }
          } else if (mime.getSubType().indexOf("plain") != -1 || mime.getSubType().indexOf("css") != -1 || mime.getSubType().indexOf("x-javascript") != -1) {
            if (MIMES_DEBUG) {
              System.out.println("plain parser for " + mime.getWholeType());
            }
            parser = new PlainParser(this, reader, (Element) document.getFirstChild());
          } else {
            if (MIMES_DEBUG) {
              System.out.println("Default plain parser for " + mime.getWholeType());
            }
            parser = new PlainParser(this, reader, (Element) document.getFirstChild());
          }
        } else {
          parser = createHTMLParser(null, null, new StringReader(ResourceHolder.loadMissingMimeErr(erContentType)));
        }
      }
    } else {
      parser = createHTMLParser(null, null, new StringReader(ResourceHolder.loadUnknownMimeErr(erContentType, "")));
    }
    runParser(false);
  }

  public void repaint() {
    if (render != null) {
      render.needUpdate();
    }
  }

  /**
   * Clears the layouting flag and fires a layout event. It then sets alreadyLayouted and wakes the
   * loading thread waiting in waitLayout.
   */
  public void notifyLayoutFinish() {
    if (TIME_DEBUG) {
      long time = System.currentTimeMillis();
      System.out.println("[time]   !!!! layouted for " + (time - debugTime) + "ms");
      System.out.println("[time] TOTAL " + (time - debugTimeTotal) + "ms " + getURL());
      debugTime = time;
    }
    if (MEMORY_DEBUG) {
      debugMemTotal = java.lang.Runtime.getRuntime().totalMemory();
      debugMemUsed = debugMemTotal - java.lang.Runtime.getRuntime().freeMemory();
      System.out.println("[memory] after layout " + getStringK(debugMemUsed) + " / " + getStringK(debugMemTotal)
              + " : diff(" + getStringK(debugMemUsed - oldMemoryUsed) + " / " + getStringK(debugMemTotal - oldMemoryTotal) + ")");
    }
    browserView.setLayouting(false);
    browserView.fireBrowserEvent(browserView, BrowserEvent.VIEW_LAYOUT_CHANGED, null);

    synchronized (lockParserForLayout) {
      alreadyLayouted = true;
      lockParserForLayout.notify();
    }
  }

  /**
   * Sets alreadyPainted under the lock, so a later waitPaint returns at once, and wakes a thread
   * already waiting.
   */
  public void notifyPaintFinish() {
    synchronized (lockParserForPaint) {
      alreadyPainted = true;
      lockParserForPaint.notify();
    }
  }

  public Rectangle getSelectionRect() {
    if (render != null) {
      return render.selectionRect;
    } else {
      return null;
    }
  }

  public void update(Object o) {
    URLConnection connection = (URLConnection) o;
    switch (reloadCondition) {
      case Connection.USE_STALE_RESPONSE:
        connection.setRequestProperty("Cache-control", "max-stale");
        break;
      case Connection.RELOAD_RESPONSE:
        connection.setRequestProperty("Pragma", "no-cache");
        break;
      case Connection.FULL_RELOAD_RESPONSE:
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Cache-control", "no-cache");
        break;
      default:
        break;
    }
  }

  public Timer getTimer() {
    return timer;
  }

  public static void dumpMemory() {
    if (MEMORY_DEBUG) {
      long m = java.lang.Runtime.getRuntime().totalMemory();
      long m2 = m - java.lang.Runtime.getRuntime().freeMemory();
      System.out.println("[memory] after close  " + getStringK(m2) + " / " + getStringK(m));
    }
  }

  /**
   * Kilobytes cut to one decimal: 1536 gives "1.5K" and 100000 gives "97.6K"; 0 or a negative
   * value gives bytes, such as "0b".
   */
  public static String getStringK(long value) {
    float kVal = (value / 1024f);
    String ret;
    if (kVal > 0) {
      String sK = String.valueOf(kVal);
      int index = sK.indexOf('.');
      if (index != -1) {
        sK = sK.substring(0, index + 2);
      }
      ret = sK.concat("K");
    } else {
      ret = String.valueOf(value).concat("b");
    }
    return ret.intern();
  }

  /**
   * The listener is stored as the handler property, replacing any earlier handler; names not
   * starting with "on" are refused.
   */
  public boolean attachEvent(String eventName, Function listener) {
    if (eventName.startsWith("on")) {
      put(eventName, this, listener);
      return true;
    }
    return false;
  }

  /**
   * The handler is deleted whatever listener is passed.
   */
  public void detachEvent(String eventName, Function listener) {
    if (eventName.startsWith("on")) {
      delete(eventName);
    }
  }

  /**
   * Last scroll values seen by stateChanged, kept per direction.
   */
  int lastScrollX, lastScrollY;

  /**
   * Orientation 0 is the horizontal bar; onscroll runs only when a bar's value differs from the
   * last one seen for that direction.
   */
  public void stateChanged(ChangeEvent e) {
    if (((EventObject) e).getSource() instanceof PScrollBar) {
      PScrollBar source = (PScrollBar) ((EventObject) e).getSource();
      if (source.getOrientation() == 0) {
        if (source.getValue() == lastScrollX) {
          return; // skip if the same value for X
        }
        lastScrollX = e.getValue();
      } else {
        if (source.getValue() == lastScrollY) {
          return; // skip if the same value for Y
        }
        lastScrollY = e.getValue();
      }
      callOnFunction("onscroll", 12110189);
    }
  }

  /**
   * The current vertical scroll is stored in the parameter before it is returned, so clones and
   * history keep the position.
   */
  public WindowParam getWindowPram() {
    if (render != null) {
      wp.scrollPos = render.getVerticalAdjustableValue();
    }
    return wp;
  }

  public String getReferrer() {
    return wp.referrer;
  }

  /**
   * A redirect to another protocol disconnects an HTTP connection and opens and connects a new
   * one, which becomes both connection and connectingConnection. A redirect within the same
   * protocol only resets the wrapper's parsed URL.
   */
  protected void redirected(Object cnn) throws IOException {
    if (cnn instanceof URL) {
      URL newURL = (URL) cnn;
      String protocol = newURL.getProtocol();
      if (!connectingConnection.getConnection().getURL().getProtocol().equals(protocol)) {
        if (connectingConnection.getConnection() instanceof HttpURLConnection) {
          ((HttpURLConnection) connectingConnection.getConnection()).disconnect();
        }
        this.setConnection(getConnection(newURL));
        this.connectingConnection = new ConnectionWrapper(connection);
        connect(connectingConnection.getConnection(), null);
      } else {
        this.connectingConnection.resetParsedURL();
      }
    }
  }
  /**
   * The value set by script, or null; onLoad shows it in the status line.
   */
  public String getDefaultStatus() {
    return defaultStatus;
  }
}
