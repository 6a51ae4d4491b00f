/*
 * Implements the native-backed GUI environment. It loads a native graphics library, creates and
 * destroys the native desktop, turns raw native input callbacks into mouse and key events for an
 * event queue, and hands out graphics, images and fonts. Native callbacks enter through
 * processSysEvent, processPaintEvent, processMouseEvent and processKeyEvent. The SYS_INITDONE
 * event sets Gui_Started under initSynch, and checkGui holds graphics and image calls until that
 * happens or INIT_TIMEOUT passes. The lazily created desktop graphics object supplies the lock
 * that serializes native drawing, display flushes and teardown. In server mode updateDisplay also
 * runs a loopback socket thread that streams changed regions as PNG and feeds client input back
 * into postEvent.
 */
package com.zalnoren.mgui.overlay.impl;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.EventQueueController;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PRootPane;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.FontInfo;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.io.IniFile;
import com.zalnoren.mgui.io.IniSection;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.imageencoder.png.PngEncoder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * Acts as its own EventQueueController, so the queue-control methods at the end work on the single
 * eventQueue that createDesktop creates.
 */
public class EnvImpl extends Env implements EventQueueController{

  /** @internal */
  boolean serverMode;
  /**
   * Set by the server thread when the client closes or the socket fails. It ends the per-client
   * read loop, and the thread then closes the socket and waits for the next client.
   */
  boolean endInput;
  /**
   * First byte of each client input record. A mouse id selects a mouse record and a key id selects
   * a key record; any other byte is skipped and the next byte is read as a new id.
   */
  private static final byte MOUSE_EVENT_ID = 0;
  private static final byte KEY_EVENT_ID = 1;
  /**
   * Values for drawingMode; see the field below.
   */
  private static final byte BUFFERED_MODE = 100;
  private static final byte NORMAL_MODE = 101;
  /**
   * Set from mgui.server.mode. In BUFFERED_MODE getGraphics draws into serverScreenImage, and
   * updateDisplay copies that image onto the desktop before flushing. In NORMAL_MODE
   * serverScreenImage wraps the desktop surface itself. Any other mode string gives -1, and
   * createDesktop then makes no serverScreenImage.
   */
  byte drawingMode;
  /** @internal */
  int serverPort;
  /** @internal */
  byte[] serverXYBuf = new byte[8];
  /** @internal */
  int pngFilter;
  /** @internal */
  int pngCompression;
  /** @internal */
  PngEncoder pngEncoder;
  /** @internal */
  Image serverScreenImage;
  /** @internal */
  Socket outputSocket;
  /** @internal */
  ServerSocket serverSocket;
  /** @internal */
  InputStream inputStream;
  /** @internal */
  OutputStream outputStream;
  /** @internal */
  Thread serverThread;

  /** @internal */
  public static final int SYS_SHUTDOWNEVENT = 0;
  /** @internal */
  public static final int SYS_INITDONE = 1;
  /**
   * Starts true and is recomputed by _loadLibrary or _load from the library name. Any name
   * containing "qt", ignoring case, clears it. That selects the QT overlay name and skips the
   * font-type setup in the constructor and the J9 detection in the static block. A failed load
   * leaves the value unchanged.
   */
  protected static boolean isSDL = true;

  /**
   * Milliseconds that checkGui waits for the native init-done signal; the default is 6000.
   */
  protected int INIT_TIMEOUT = Integer.getInteger("mgui.sdl.init.timeout", 6000).intValue();
  /**
   * Byte ceiling checked before any native image allocation. 32-bit images count 4 bytes per
   * pixel, so a 1000 x 1000 image needs 4,000,000 bytes and passes the default of 10,000,000. A
   * 2000 x 2000 image needs 16,000,000 bytes and is rejected with IllegalArgumentException.
   */
  protected int MAX_IMAGE_MEMORY = Integer.getInteger("mgui.sdl.image.maxmem", 10000000).intValue();

  /**
   * Key code and modifier mask pairs for the debug shortcuts in processCustomCommands and the quit
   * shortcut in processKeyEvent. A shortcut matches when the key is equal and every bit of its
   * mask is set in the event modifiers, so extra modifier bits do not prevent a match.
   */
  static final int CUSTOM_MEM_USAGE_KEY = 0x2f;
  static final int CUSTOM_MEM_USAGE_MODS = 9;
  static final int CUSTOM_USER_QUIT_KEY = 0x8;
  static final int CUSTOM_USER_QUIT_MODS = 10;
  static final int CUSTOM_PIXMAP_CLEAR_KEY = 112;
  static final int CUSTOM_PIXMAP_CLEAR_MODS = 9;
  static final int CUSTOM_PIXMAP_SAVE_KEY = 113;
  static final int CUSTOM_PIXMAP_SAVE_MODS = 9;
  // T
  static final int CUSTOM_DUMP_TREE = 84;
  static final int CUSTOM_DUMP_TREE_MODS = 9;

  /**
   * Set by mgui.sdl.debug. It logs double-buffer switching and attaches stack traces to validity
   * and teardown log messages.
   */
  public static boolean NativeDEBUG = Boolean.getBoolean("mgui.sdl.debug");
  /**
   * Window caption applied in createDesktop; when it is null a fixed SDL overlay caption is used.
   */
  static String TITLE = System.getProperty("mgui.title");
  /**
   * Comes from mgui.sdl.j9workaround or is set by the static loader block when it detects a J9 VM
   * on Linux. The constructor then calls setJ9CompatiblityMode.
   */
  static boolean J9_SDL_LINUX;
  /**
   * Enables the keyboard quit shortcut, which processKeyEvent checks before anything else.
   */
  static boolean USER_SHUTDOWN;
  /**
   * Half-width in pixels of the square around a held-back touch press. The default -1, and also 0,
   * turn touch filtering off, because the filter runs only for values above 0.
   */
  static int TS_FILTER_AREA;
  /**
   * Static and replaceable from any thread by setCurrentDesktop. Native callbacks therefore copy
   * it into a local before testing it for null and using it.
   */
  protected static Desktop currentDesktop = null;
  /**
   * Created once in createDesktop and reused when the desktop is created again. postEvent and
   * postEventQueueEvent drop events while it is still null.
   */
  protected EventQueue eventQueue;
  static {
    // This block runs before the library-loading static block further down, which reads
    // J9_SDL_LINUX and expects it to already hold the property value.
    J9_SDL_LINUX = Boolean.getBoolean("mgui.sdl.j9workaround");
    USER_SHUTDOWN = Boolean.getBoolean("mgui.sdl.user_shutdown");
    // -Dmgui.touchscreen.filterarea=20
    TS_FILTER_AREA = Integer.getInteger("mgui.touchscreen.filterarea", -1).intValue();
  }
  /**
   * Native desktop rectangle, filled on first use by getDesktopBounds or getDesktopOrientation and
   * never refreshed afterwards. Callers receive a rectangle from Rectangle.getRectangle holding
   * the same values, not this instance.
   */
  static Rectangle desktopBounds = null;
  /* @internal */
  protected Graphics desktopGraphics = null;
  /* @internal */
  protected final Object initSynch = new Object();
  /* @internal */
  protected boolean Gui_Started = false;
  /* @internal */
  protected String dekstopWMCaption = null;
  /* @internal */
  protected static final Object IMG_SYNCH = new Object();
  /* @internal */
  protected boolean disposing = false;
  /* @internal */
  public static final int NO_CURSOR = 15;

  /* @internal */
  public static final int TS_ACTIVE = 509;
  /* @internal */
  public static final int MOUSE_ACTIVE = 510;
  /* @internal */
  protected int mouseInput = MOUSE_ACTIVE;
  /* @internal */
  protected int cursor = 0;
  /* @internal */
  protected int last_cursor = 0;
  /* @internal */
  protected boolean cursor_visible = true;
  /* @internal */
  protected int old_mouse_x = -1;
  /* @internal */
  protected int old_mouse_y = -1;
  /* @internal */
  protected int former_id = -1;
  /* @internal */
  protected int click_count = 1;
  /* @internal */
  protected long old_time = 0;
  /* @internal */
  protected int click_tolerance = 250;

  /* @internal */
  protected int ts_pressed_timeout = Integer.getInteger("mgui.ts.press.timeout", 200).intValue();

  /* @internal */
    protected Point old_click_point = Point.getPoint(-1, -1);
  /* @internal */
  protected int desktopWidth;
  /* @internal */
  protected int desktopHeight;
  /* @internal */
  static String[] _fontNames = new String[] { "arial", "comic", "courier", "helvetica", "times" };
  /* @internal */
  static String[] _fontFileNames = new String[] { "arial.ttf", "comic.ttf", "cour.ttf", "helvetica.ttf", "times.ttf" };

  /* @internal */
  protected static boolean bitmapFontsUsed;
  /* @internal */
  static String fntDir = System.getProperty("mgui.fonts.dir", ".");
  /* @internal */
  static boolean forceAA = Boolean.getBoolean("mgui.fonts.AA"); // do we ignore render config from fonts ini
  /* @internal */
  protected static final int GLOBAL_LOCK_FLAG = 0xAAAAAAAA;
  /* @internal */
  protected static boolean useGlobalLock;
  /* @internal */
  protected Color envDisabledBg;
  /* @internal */
  protected static final String SDLOvl = "SDL";
  /* @internal */
  protected static final String QTOvl = "QT";

  /**
   * processSysEvent starts a new exit thread only when none exists or the previous one has
   * finished. The quit key starts one only if none was ever created.
   */
  private Thread destroyThread = null;
  /**
   * Tick time of a touch press that the filter is holding back, or -1 when no press is pending.
   * processMouseEvent sets it back to -1 after it sends the delayed press.
   */
  long ts_pressed_time = -1;

  /**
   * Modifier bits OR-ed in on key press and removed on key release. Releasing any key other than
   * control, alt or shift resets it to zero.
   */
  int currentModifiers = 0;
  /* @internal */
  private static final String _KB = "kB";
  /**
   * Unit suffixes that getLineItem looks for at the end of a /proc status line.
   */
  private static final String _MB = "mB";

  /**
   * Incremented for the desktop surface and for each image from the createImage variants; nothing
   * here decrements it.
   */
  static int imagesCreated = 0;

  /**
   * createImage(String) sends files with this extension, matched ignoring case, to mmapImageRAW;
   * all other names go to the superclass.
   */
  public static final String RAW_MMAPED_EXT = ".raw";

  private static final int identSize = 3;

  /**
   * Class keys for listenerList, resolved lazily by classForName on first use and then reused.
   * Adding, removing and filtered dispatch all use the same key object, so filtered dispatch finds
   * the listeners that were added.
   */
  static Class mouseListenerClass;
  static Class mouseMotionListenerClass;
  static Class keyListenerClass;

  /** @internal EnvImpl constructor.*/
  public EnvImpl(){
    // Runs before anything else in the constructor. Like every HwDBHandler call, it needs the
    // native library that the static block loads.
    setHWDBEnabled(true);

    // Only the SDL overlay chooses a font type here; under QT the inherited useBitmapFonts value
    // stays as it is.
    if (isSDL) {
        // Get the fonts type from the system property "mgui.fonts.type". if not explicitly set use font type bitmap.
        String font_type = System.getProperty("mgui.fonts.type", "bitmap");
        // Any value other than "bitmap", compared ignoring case, selects the TTF paths in getFont,
        // getFontInfo and getFontList.
        useBitmapFonts = (font_type.equalsIgnoreCase("bitmap") == true);

        if (useBitmapFonts == false) {
            // With TTF fonts and no mgui.fonts.min.size property, the upper size limit used by
            // getFont is raised to 255.
            if (System.getProperty("mgui.fonts.min.size") == null) {
                MAX_FONT_SIZE = 0xff;
            }
        }
    }

    // The native answer for code 7 is compared with GLOBAL_LOCK_FLAG. Any other answer makes
    // getLock return GraphicsImpl.GLOBAL_LOCK instead of the desktop graphics lock.
    useGlobalLock = HwDBHandler(7) != GLOBAL_LOCK_FLAG;

    if(J9_SDL_LINUX){
      setJ9CompatiblityMode();
      PGUIUtilities.log(PGUIUtilities.INFO, "SDL is using J9 Workaround!");
    }

    // Static copy of the instance setting.
    bitmapFontsUsed = useBitmapFonts;

    // Server mode, port (default 5555), PNG filter (default 0) and compression (default 9) are
    // read once here. A PngEncoder is created only in server mode, which is the only mode in which
    // updateDisplay encodes.
    serverMode = Boolean.getBoolean("mgui.server");
    serverPort = Integer.getInteger("mgui.server.port", 5555).intValue();
    pngFilter = Integer.getInteger("mgui.png.filter", 0).intValue();
    pngCompression = Integer.getInteger("mgui.png.compression", 9).intValue();
    pngEncoder = serverMode ? new PngEncoder() : null;

    String serverModeStr = System.getProperty("mgui.server.mode", "normal");
    // "normal" maps to NORMAL_MODE, "buffered" to BUFFERED_MODE, and anything else to -1, for
    // which createDesktop creates no server image.
    drawingMode = "normal".equals(serverModeStr) ? NORMAL_MODE : "buffered".equals(serverModeStr) ? BUFFERED_MODE : -1;
  }

  /* @internal */
  private Graphics getNativeGraphics(int[] graphicsData) {
    // A null array means the native allocation failed and is passed on as null. Otherwise entries
    // 0 and 1 go to GraphicsImpl.getGraphics unchanged, and entries 2 and 3 become booleans by
    // comparison with 1.
    if(graphicsData == null) {
      return null;
    }

    return GraphicsImpl.getGraphics(graphicsData[0], graphicsData[1], graphicsData[2] == 1, graphicsData[3] == 1);
  }

  /* @internal */
  private Rectangle getNativeRectangle(int[] r) {
    // The native array holds x, y, width and height in that order; null passes through.
    if(r == null){
      return null;
    }

    return Rectangle.getRectangle(r[0], r[1], r[2], r[3]);
  }

  /**
   * Waits for native init through checkGui, then creates the desktop surface on the first call and
   * clips it to the desktop size. Each later call returns a new graphics object, from create() or,
   * in BUFFERED_MODE, from serverScreenImage. Callers in this file dispose and recycle it after
   * use.
   */
  public Graphics getGraphics(){
    checkGui("getGraphics");

    if(desktopGraphics == null){
      desktopGraphics = getNativeGraphics(getGraphicsNative(false));

      // A native failure leaves desktopGraphics null, so the next call tries the native allocation
      // again.
      if(desktopGraphics == null){
        return null;
      }

      imagesCreated++;

      Rectangle dB = getDesktopBounds();

      if(dB != null){
        desktopGraphics.setClip(0, 0, dB.width, dB.height);
        // The pooled copy from getDesktopBounds goes back to Recycler once its size has been used.
        Recycler.recycle(dB);
      }
    }

    // In buffered mode drawing goes to the off-screen image, and updateDisplay later copies it to
    // the desktop. This needs serverScreenImage from createDesktop.
    if(drawingMode == BUFFERED_MODE){
      return serverScreenImage.getGraphics();
    }

    return desktopGraphics.create();
  }

  public String getOverlayName(){
    return isSDL ? SDLOvl : QTOvl;
  }

  // incoming events from native queue
  public void processSysEvent(int id){
    // Init-done is handled on the native calling thread. That thread is renamed, and on Windows CE
    // the native flag for code 101 is published as the mgui.gfx.gapi.useflip system property.
    if(id == SYS_INITDONE){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Incoming InitDone Event from native.");
      }

      Thread.currentThread().setName("[mGUI] SDL-EventThread!");

      // With "Windows" as the default, a missing os.name never matches Windows CE.
      if (System.getProperty("os.name", "Windows").equals("Windows CE")) {
        int use_flip = HwDBHandler(101);
        if (DEBUG) {
          PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Native GAPi use flip flag: " + use_flip);
        }
        System.getProperties().put("mgui.gfx.gapi.useflip", "" + (use_flip == 1));
      }

      // Signal the start of the GUI from a separate thread
      new Thread(new Runnable(){
        public void run(){
          synchronized(initSynch){
            Gui_Started = true;
            initSynch.notifyAll();
          }
        }
      }).start();
    }

    if(id == SYS_SHUTDOWNEVENT){
      if (DEBUG) {
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Incoming QUIT Event from native.");
      }
      // A shutdown event starts at most one live destroy thread; a repeated event while that
      // thread runs is ignored.
      if(destroyThread == null || !destroyThread.isAlive()){
        destroyThread = new Thread(new Runnable(){
          public void run(){
            try {
              // Listeners get closingEnvironment first. A listener that throws is logged, and the
              // exit still goes ahead.
              firePropertyChange("closingEnvironment", Boolean.FALSE, Boolean.TRUE);
            } catch (Throwable t) {
              PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "[SYS_SHUTDOWNEVENT] firePropertyChange(Env.CLOSING_ENVIRONMENT) failed. ", t);
            }
            // mgui.exit=ignore, in any letter case, keeps the process alive after the
            // notification.
            if (!"ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) {
              PGUIUtilities.safeExit(null);
            }
          }
        }, "mGUI-DestroyDesktop");
        destroyThread.start();
      }
    }
  }

  /**
   * Native expose requests become a desktop repaint of that rectangle. Requests that arrive before
   * a desktop is set are dropped.
   */
  public void processPaintEvent(int x, int y, int w, int h){
    Desktop desktop = EnvImpl.currentDesktop; // Snapshot
    if(desktop == null){
      return;
    }

    desktop.repaint(x, y, w, h);
  }

    /**
     * TS_ACTIVE and MOUSE_ACTIVE ids only switch the input mode and cursor. For other ids the
     * method works out a click count from press timing and applies touch filtering, which holds a
     * press back until the finger leaves the filter square or the press outlasts
     * ts_pressed_timeout. It then posts the event itself, followed by a synthetic MOUSE_CLICKED
     * when a release lands on the previous press position. Each event is offered to filter
     * listeners first and reaches the queue only when postFilteredMouseEvents returns false.
     */
    public void processMouseEvent(int id, int button, int modifiers, int x, int y, int clickCount) {
        if (id == TS_ACTIVE) {
            // Touch input shows the dot cursor and enables the filter branch below; mouse input
            // restores the default cursor.
            cursor = -1;
            setCursor(Env.DOT_CURSOR);
            mouseInput = TS_ACTIVE;
            return;
        } else if (id == MOUSE_ACTIVE) {
            cursor = -1;
            setCursor(Env.DEFAULT_CURSOR);
            mouseInput = MOUSE_ACTIVE;
            return;
        }

        // Snapshot of the static desktop, which another thread may replace during this call.
        Desktop desktop = EnvImpl.currentDesktop; // Snapshot
        if (desktop == null) {
            return;
        }

        long now = PGUIUtilities.getTickCount();
        long when = 0L;
        boolean send_click = false;
        boolean send_press = false;

        // calculate click count
        if (id == MouseEvent.MOUSE_PRESSED) {
            when = PGUIUtilities.getTickCount();
            boolean old_click = when - old_time < click_tolerance;
            boolean same_pos = (x == old_click_point.x) && (y == old_click_point.y);
            click_count = (old_click && same_pos) ? click_count + 1 : 1;
            old_time = when;
            clickCount = click_count;
        }

        if (mouseInput == TS_ACTIVE && TS_FILTER_AREA > 0) {
            when = now;
            // A touch press is not posted here. Its position and time are saved, and the press is
            // sent later by a drag or release.
            if (id == MouseEvent.MOUSE_PRESSED) {
                old_mouse_x = x;
                old_mouse_y = y;
                ts_pressed_time = when;
                return;// no need for a move here
            } else if (id == MouseEvent.MOUSE_DRAGGED) {
                // A drag that leaves the square sends the pending press and then stops, so the
                // drag itself is not posted. Example with area 20 and a press at (100,100): a drag
                // to (115,110) is inside the square, and a drag to (125,100) is outside.
                if (!inSafeRange(x, y)) {
                    if (ts_pressed_time != -1) {
                        // send delayed press...
                        send_press = true;
                    }
                } else {
                    // Inside the square a drag is dropped unless a press has waited longer than
                    // ts_pressed_timeout; in that case the press is sent.
                    if (ts_pressed_time > 0
                        && (when - ts_pressed_time) > ts_pressed_timeout) {
                        // send delayed press...
                        send_press = true;
                    } else {
                        return;// no need for a move here
                    }
                }
            }

            // A release inside the square is moved back to the press position. While a press is
            // still pending, former_id is forced to MOUSE_PRESSED so the click test below
            // succeeds, and the touch yields press, release and click at one point.
            if (id == MouseEvent.MOUSE_RELEASED) {
                if (!inSafeRange(x, y)) {
                    if(ts_pressed_time != -1) {
                        // send delayed press...
                        send_press = true;
                    }
                } else {
                    if (ts_pressed_time != -1) {
                        send_press = true;
                        former_id = MouseEvent.MOUSE_PRESSED;
                    }

                    x = old_mouse_x;
                    y = old_mouse_y;
                }
            }
        }

        // send click?
        if (former_id == MouseEvent.MOUSE_PRESSED &&
            id == MouseEvent.MOUSE_RELEASED &&
            x == old_mouse_x && y == old_mouse_y) {
            // A click needs the previous event to be a press at exactly this position. Any
            // movement in between, even one pixel, prevents it.
            send_click = true;
        }

        // The release carries the running click count, so the release of a double click reports 2.
        if (send_click && id == MouseEvent.MOUSE_RELEASED) {
            clickCount = click_count;
        }

        // The delayed press is stamped with the current tick, not with the time of the original
        // touch.
        if (send_press) {
            MouseEvent event = new MouseEvent(desktop, MouseEvent.MOUSE_PRESSED, when, modifiers, x, y, clickCount, false);
            if (!postFilteredMouseEvents(id, event)) {
                postEvent(event);
            }

            ts_pressed_time = -1;// TOUCHSCREEN processing! Reset last timed press event.
            // After a delayed press a drag stops here. A release continues, so it is posted after
            // the press.
            if (id != MouseEvent.MOUSE_RELEASED) {
                return;
            }
        }

        // send proper mouse event
        MouseEvent mouseEvent = new MouseEvent(desktop, id, now, modifiers, x, y, clickCount, false);
        if (!postFilteredMouseEvents(id, mouseEvent)) {
            postEvent(mouseEvent);
        }

        // send click event
        if (send_click) {
            MouseEvent clickEvent = new MouseEvent(desktop, MouseEvent.MOUSE_CLICKED, now, modifiers, x, y, click_count, false);
            if (!postFilteredMouseEvents(MouseEvent.MOUSE_CLICKED, clickEvent)) {
                postEvent(clickEvent);
            }

            // old_click_point tracks only clicks that were sent; the next press compares against
            // it when counting multiple clicks.
            old_click_point.x = x;
            old_click_point.y = y;
        }

        former_id = id;
        old_mouse_x = x;
        old_mouse_y = y;
    }

    /**
     * Inclusive square of side 2 * TS_FILTER_AREA + 1 around the last recorded position. With area
     * 20 a point exactly 20 pixels away on both axes still counts as inside.
     */
    protected boolean inSafeRange(int x, int y) {
        if (x >= old_mouse_x - TS_FILTER_AREA &&
            x <= old_mouse_x + TS_FILTER_AREA &&
            y >= old_mouse_y - TS_FILTER_AREA &&
            y <= old_mouse_y + TS_FILTER_AREA) {
            return true;
        }
        return false;
    }

    /**
     * Works only with filterModeEnabled. Listeners registered on this environment receive the
     * event directly, walking the pair array from its end. The return value tells the caller
     * whether to skip the queue: true whenever filterMouseEvents is set, otherwise the consumed
     * flag of the event. With filter mode off it returns false.
     */
    protected boolean postFilteredMouseEvents(int id, MouseEvent e) {
        if (filterModeEnabled) {
            Object[] listeners = listenerList.getListenerList();

            int count = listeners.length;
            if (count > 0) {
                // The array holds class and listener pairs, so i moves by two and i + 1 is the
                // listener.
                for (int i = count - 2; i >= 0; i -= 2) {
                    try {
                        // Pairs are matched by identity with the lazily resolved class key;
                        // entries registered under other classes are skipped.
                        if ((listeners[i] != null) && (listeners[i] == (mouseListenerClass == null ? (mouseListenerClass = classForName("com.zalnoren.mgui.event.MouseListener")) : mouseListenerClass))) {
                            switch (id) {
                                case MouseEvent.MOUSE_CLICKED:
                                    ((MouseListener)listeners[i + 1]).mouseClicked(e);
                                    break;
                                case MouseEvent.MOUSE_PRESSED:
                                    ((MouseListener)listeners[i + 1]).mousePressed(e);
                                    break;
                                case MouseEvent.MOUSE_RELEASED:
                                    ((MouseListener)listeners[i + 1]).mouseReleased(e);
                                    break;
                                case MouseEvent.MOUSE_ENTERED:
                                    ((MouseListener)listeners[i + 1]).mouseEntered(e);
                                    break;
                                case MouseEvent.MOUSE_EXITED:
                                    ((MouseListener)listeners[i + 1]).mouseExited(e);
                                    break;
                            }
                        }

                        if ((listeners[i] != null) && (listeners[i] == (mouseMotionListenerClass == null ? (mouseMotionListenerClass = classForName("com.zalnoren.mgui.event.MouseMotionListener")) : mouseMotionListenerClass))) {
                            switch (id) {
                                case MouseEvent.MOUSE_MOVED:
                                    ((MouseMotionListener)listeners[i + 1]).mouseMoved(e);
                                    break;
                                case MouseEvent.MOUSE_DRAGGED:
                                    ((MouseMotionListener)listeners[i + 1]).mouseDragged(e);
                                    break;
                            }
                        }

                    } catch(Throwable t) {
                        // A listener that throws is logged only in debug mode and does not stop
                        // the remaining listeners from being called.
                        if (DEBUG) PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
                    }
                }
            }

            // filterMouseEvents keeps every mouse event out of the queue once listeners have seen
            // it, whether or not it was consumed.
            if (filterMouseEvents) {
                return true;
            }
        }
        return filterModeEnabled ? e.isConsumed() : false;
    }

  /**
   * The quit shortcut is checked first and ends processing. Otherwise the debug shortcuts run and
   * a KeyEvent is built for the current desktop. In filter mode the event goes to registered key
   * listeners, and it is posted unless filterKeyEvents is set or a listener consumed it. Events
   * that arrive before a desktop exists are dropped after the debug shortcuts have run.
   */
  public void processKeyEvent(int id, int mod2, int modifiers, int key, char ch) {
      if (USER_SHUTDOWN && id == KeyEvent.KEY_RELEASED && key == CUSTOM_USER_QUIT_KEY && ((modifiers & CUSTOM_USER_QUIT_MODS) == CUSTOM_USER_QUIT_MODS)) {
          PGUIUtilities.log(PGUIUtilities.INFO, " Destroying mGUI desktop by user request...");
          // Unlike the native shutdown path, this fires no closingEnvironment notice.
          if(destroyThread == null) {
              destroyThread = new Thread(new Runnable() {
                  public void run() {
                      if (!"ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) {
                          PGUIUtilities.safeExit(null);
                      }
                  }
              }, "mGUI-Shutdown");
              destroyThread.start();
          }
          return;
      }

      // Debug shortcuts run even when no desktop exists, and they do not stop the key from being
      // delivered.
      processCustomCommands(id, modifiers, key);
      Desktop desktop = EnvImpl.currentDesktop;// Snapshot
      if (desktop == null) {
          if (DEBUG) {
              PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "processKeyEvent skipped, no desktop!");
          }
          return;
      }

      long now = PGUIUtilities.getTickCount();
      // key codes 17, 18 and 16: control, alt and shift
      int mod3 = key == 17 || key == 18 || key == 16 ? 1 : 0;
      // Check for lost modifiers.
      if (id == KeyEvent.KEY_PRESSED) {
          currentModifiers |= modifiers;
      } else if (id == KeyEvent.KEY_RELEASED) {
          currentModifiers &= ~modifiers;
      }

      KeyEvent keyEvent = new KeyEvent(desktop, id, now, modifiers, key, ch);
      // Releasing any key other than control, alt or shift clears the accumulated modifiers.
      currentModifiers = id == KeyEvent.KEY_RELEASED && mod3 == 0 ? 0 : currentModifiers;
      if(filterModeEnabled) {
          // Notify listeners directly
          Object[] listeners = listenerList.getListenerList();
          int count = listeners.length;
          if(count > 0) {
              for (int i = count - 2; i >= 0; i -= 2) {
                  if ((listeners[i] != null) && (listeners[i] == (keyListenerClass == null ? (keyListenerClass = classForName("com.zalnoren.mgui.event.KeyListener")) : keyListenerClass))) {
                      try {
                          switch (id) {
                              case KeyEvent.KEY_TYPED:
                                  ((KeyListener)listeners[i + 1]).keyTyped(keyEvent);
                                  break;
                              case KeyEvent.KEY_PRESSED:
                                  ((KeyListener)listeners[i + 1]).keyPressed(keyEvent);
                                  break;
                              case KeyEvent.KEY_RELEASED:
                                  ((KeyListener)listeners[i + 1]).keyReleased(keyEvent);
                                  break;
                          }
                      } catch (Throwable t) {
                          if (DEBUG) PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
                      }
                  }
              }
          }

          // filterKeyEvents keeps every key event out of the queue; otherwise a listener can keep
          // one out by consuming it.
          if (filterKeyEvents) {
              return;
          }
          if (keyEvent.isConsumed()) {
              return;
          }
      }

      postEvent(keyEvent);
  }
  
  /**
   * Only key presses trigger debug actions. Each shortcut is tested on its own against its key and
   * full modifier mask.
   */
  protected void processCustomCommands(int id, int modifiers, int key){
    if(id != KeyEvent.KEY_PRESSED) {
      return;
    }

    if(key == CUSTOM_MEM_USAGE_KEY && (modifiers & CUSTOM_MEM_USAGE_MODS) == CUSTOM_MEM_USAGE_MODS){
      debug_DumpMemUsage();
    }

    if(key == CUSTOM_PIXMAP_CLEAR_KEY && (modifiers & CUSTOM_PIXMAP_CLEAR_MODS) == CUSTOM_PIXMAP_CLEAR_MODS){
      debug_ClearPixmapHash();
    }

    if(key == CUSTOM_PIXMAP_SAVE_KEY && (modifiers & CUSTOM_PIXMAP_SAVE_MODS) == CUSTOM_PIXMAP_SAVE_MODS){
      debug_DumpPixmapHash();
    }

    if(key == CUSTOM_DUMP_TREE && (modifiers & CUSTOM_DUMP_TREE_MODS) == CUSTOM_DUMP_TREE_MODS){
      Env.debug_DumpPComponentTree(currentDesktop);
    }
  }

  protected void debug_DumpMemUsage(){
    PGUIUtilities.log(PGUIUtilities.INFO, getMemUsage());
  }

  /**
   * Writes each tracked pixmap and its stored text into a file in the working directory named with
   * the current time as HH.mm.ss.SSS. When the table is null or empty only a log line is produced.
   */
  protected void debug_DumpPixmapHash(){
    Hashtable ht = Pixmap.allImgs;

    if(ht == null || ht.size() == 0){
      PGUIUtilities.log(PGUIUtilities.INFO, "[DEBUG Commands]Dump Pixmap.allImgs [No images in hashtable]!");
      return;
    }

    Date d = new Date(System.currentTimeMillis());
    DateFormat format = new SimpleDateFormat("HH.mm.ss.SSS", Locale.US);
    String fileName = new File(".").getAbsolutePath() + File.separator + "pixmap_allImgs_" + format.format(d) + "_.txt";
    PGUIUtilities.log(PGUIUtilities.INFO, "[DEBUG Commands]Dump Pixmap.allImgs:" + ""
                                                  + Integer.toHexString(ht.hashCode()) + " len: " + ht.size() + "\r\n"
                                                  + "to file: " + fileName);

    // try-with-resources closes the file even if a write fails. Errors are logged, and the method
    // still logs that it is done.
    try(FileOutputStream fos = new FileOutputStream(fileName)){

      // Keys are cast to Pixmap and values to String. Any other type throws, and the catch below
      // ends the dump.
      Enumeration enum_ = ht.keys();

      while(enum_.hasMoreElements()){
        Pixmap px = (Pixmap) enum_.nextElement();
        String stackTrace = (String) ht.get(px);
        String writeObj = "Pixmap: " + px + "\r\nDump: " + stackTrace + "\r\n";
        PGUIUtilities.log(PGUIUtilities.INFO, "Write img: " + px);
        fos.write(writeObj.getBytes());
      }
    }catch(Exception e){
      PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "[DEBUG Commands]Faild to dump...", e);
    }

    PGUIUtilities.log(PGUIUtilities.INFO, "[DEBUG Commands]Dump Pixmap.allImgs DONE.");
  }

  /**
   * Clears the shared table in place, so every holder of that table sees it empty.
   */
  protected void debug_ClearPixmapHash(){
    Hashtable ht = Pixmap.allImgs;
    PGUIUtilities.log(PGUIUtilities.INFO, "[DEBUG Commands]Clear Pixmap.allImgs: " + (ht == null ? "null" : "" + Integer.toHexString(ht.hashCode()) + " len: " + ht.size()));
    if(ht != null){
      ht.clear();
    }
  }

  /**
   * Registers under the same lazily resolved class key that processKeyEvent matches against.
   */
  public void addKeyListener(KeyListener l) {
      listenerList.add(keyListenerClass ==
                       null ? (keyListenerClass = classForName("com.zalnoren.mgui.event.KeyListener")) : keyListenerClass, l);
   }

  /**
   * Removal looks up the same class key object that was used when the listener was added.
   */
  public void removeKeyListener(KeyListener l) {
      listenerList.remove(keyListenerClass ==
          null ? (keyListenerClass = classForName("com.zalnoren.mgui.event.KeyListener")) : keyListenerClass, l);
  }

  /**
   * Listeners added here receive mouse events directly from postFilteredMouseEvents in filter
   * mode.
   */
  public void addMouseListener(MouseListener l) {
      listenerList.add(mouseListenerClass ==
                       null ? (mouseListenerClass = classForName("com.zalnoren.mgui.event.MouseListener")) : mouseListenerClass, l);

  }

  public void removeMouseListener(MouseListener l) {
      listenerList.remove(mouseListenerClass ==
          null ? (mouseListenerClass = classForName("com.zalnoren.mgui.event.MouseListener")) : mouseListenerClass, l);
  }

 /**
  * Listeners added here receive moved and dragged events in filter mode.
  */
 public void addMouseMotionListener(MouseMotionListener l) {
      listenerList.add(mouseMotionListenerClass ==
                       null ? (mouseMotionListenerClass = classForName("com.zalnoren.mgui.event.MouseMotionListener")) : mouseMotionListenerClass, l);
  }

  public void removeMouseMotionListener(MouseMotionListener l) {
      listenerList.remove(mouseMotionListenerClass ==
          null ? (mouseMotionListenerClass = classForName("com.zalnoren.mgui.event.MouseMotionListener")) : mouseMotionListenerClass, l);
  }

  /**
   * Native code 6, the same code getMemInfo uses for MEM_NATIVE_SURFACE_COUNT. getMemUsage calls
   * it while holding GraphicsImpl.GLOBAL_LOCK.
   */
  public int getNativeSurfaceCount(){
    return HwDBHandler(6);
  }

  /**
   * Parses the number after attr up to a kB or mB suffix and scales it to bytes; with no suffix it
   * uses the rest of the line unscaled. Example: "VmRSS:     2048 kB" gives 2048 * 1024 =
   * 2,097,152. A value that is not a number throws NumberFormatException.
   */
  private int getLineItem(String line, String attr) throws NumberFormatException{
    int end = line.lastIndexOf(_KB), mul = 1;
    if (end > 0){
      mul = 1024;
    }else{
      end = line.lastIndexOf(_MB);
      if (end > 0){
        mul = 1024 * 1024;
      }else{
        end = line.length();
      }
    }

    String lineVal = line.substring(attr.length(), end).trim();
    if(DEBUG)
      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, attr+lineVal);
    return Integer.parseInt(lineVal)*mul;
  }

  /**
   * Runs cat on /proc/<pid>/status and returns the VmRSS value in bytes; the other Vm lines are
   * parsed and discarded. Any failure, including a malformed number, is logged and returns 0, and
   * so does a status file without a VmRSS line.
   */
  private int getLinuxMemory(int pid){
    String cmd = "cat /proc/" + pid + "/status";

    try{
      Process pr = Runtime.getRuntime().exec(cmd);
      BufferedReader br = new BufferedReader(new InputStreamReader(pr.getInputStream()));
      String line = null;
      int rss = 0;

      line = br.readLine();
      while(line != null){
        if (line.startsWith("VmSize:")){
          getLineItem(line, "VmSize:");
        }else if (line.startsWith("VmRSS:")){
          rss = getLineItem(line, "VmRSS:");
        }else if (line.startsWith("VmLck:")){
          getLineItem(line, "VmLck:");
        }else if (line.startsWith("VmData:")){
          getLineItem(line, "VmData:");
        }else if (line.startsWith("VmStk:")){
          getLineItem(line, "VmStk:");
        }else if (line.startsWith("VmExe:")){
          getLineItem(line, "VmExe:");
        }else if (line.startsWith("VmLib:")){
          getLineItem(line, "VmLib:");
        }
        line = br.readLine();
      }

      pr.waitFor();
      br.close();
      return rss;
    }catch(Throwable t){
      PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
    }
    return 0;
  }

  /**
   * Formats bytes as kilobytes with one decimal. One space of padding is added below 1,024,000
   * bytes and another below 10,240,000. Example: 1536 gives 1536 / 1024 = 1 and 512 * 10 / 1024 =
   * 5, so the result is "  1.5Kb \t(1536) bytes.".
   */
  private String convMemory(long usedMem){
    String Kb = "";
    if (usedMem < 1024000)
      Kb += ' ';
    if (usedMem < 10240000)
      Kb += ' ';

    Kb = Kb + (usedMem / 1024) + '.' + ((usedMem % 1024) * 10 / 1024) + "Kb \t(" + usedMem + ") bytes.";
    return Kb;
  }

  /**
   * Reads the native heap and surface figures under GraphicsImpl.GLOBAL_LOCK. It samples the Java
   * heap after two garbage collections 100 ms apart, so the call blocks for at least 200 ms.
   * Process memory comes from native code 12; when that is 0, the /proc reading for the native pid
   * from code 13 is used.
   */
  public String getMemUsage(){
    String usedMemStr = "mGUI-" + getOverlayName() + " Memory usage...\n";

    synchronized(GraphicsImpl.GLOBAL_LOCK){
      int nativeHeapUsed = HwDBHandler(4);
      int nativeSurfaces = getNativeSurfaceCount();
      // The reported mGUI surface count is GraphicsImpl.SURFACE_COUNT plus one.
      int mguiImages = GraphicsImpl.SURFACE_COUNT + 1;

      usedMemStr +=
      "  mGUI Native Memory : " + convMemory(nativeHeapUsed) + " (" + mguiImages + "/" + nativeSurfaces + " surfaces)\n";
    }

    try{
      for(int i = 0; i < 2; i++){
        System.gc();
        Thread.sleep(100);
      }
    }catch(InterruptedException x){}
    long total = Runtime.getRuntime().totalMemory();
    long javaUsedMem = total - Runtime.getRuntime().freeMemory();

    usedMemStr +=
    "  Java Used Heap     : " + convMemory(javaUsedMem) + "\n" +
    "  Java Total Heap    : " + convMemory(total) + "\n";

    int processMem = HwDBHandler(12);

    if (processMem == 0) {
      int pid;
      synchronized(GraphicsImpl.GLOBAL_LOCK){
        pid = HwDBHandler(13);
      }
      processMem = getLinuxMemory(pid);
    }

    usedMemStr += "  Process Memory     : "+convMemory(processMem)+"\n";

    return usedMemStr;
  }

  /**
   * Unknown types return 0. The Java figures come from one pair of Runtime readings, so used plus
   * free equals total within one call.
   */
  public long getMemInfo(int type){
    long total = Runtime.getRuntime().totalMemory();
    long free = Runtime.getRuntime().freeMemory();

    long mem = total - free;
    switch(type){
      case Env.MEM_JAVA_USED: // Java used heap
        return mem;
      case Env.MEM_JAVA_TOTAL: // Java total heap
        return total;
      case Env.MEM_JAVA_FREE: // Java free heap
        return free;
      case Env.MEM_JAVA_SURFACE_COUNT: // mGUI surfaces
        return (long) GraphicsImpl.SURFACE_COUNT;
      case Env.MEM_NATIVE_PROCESS: // process memory
        return (long) HwDBHandler(12);
      case Env.MEM_NATIVE_SURFACE: // native heap
        synchronized(GraphicsImpl.GLOBAL_LOCK){
          return (long) HwDBHandler(4);
        }
      case Env.MEM_NATIVE_SURFACE_COUNT: // native surfaces
        synchronized(GraphicsImpl.GLOBAL_LOCK){
          return (long) HwDBHandler(6);
        }
    }

    // Not implemented
    return 0;
  }

  /**
   * cmd is compared by reference with string literals, so a string built at run time with the same
   * text does not match. Only EC_GET_MEM_USAGE returns a value; the other commands act and return
   * null.
   */
  public Object execEnvCommand(Object cmd){
    if(cmd == "EC_GET_MEM_USAGE"){
      return getMemUsage();
    }else if(cmd == "EC_IMG_CLEAR"){
      debug_ClearPixmapHash();
    }else if(cmd == "EC_IMG_DUMP"){
      debug_DumpPixmapHash();
    }

    return null;
  }

  public EventQueue getEventQueue(){
    return eventQueue;
  }

  /**
   * Non-key events go to this environment's queue. A key event is retargeted to the focused
   * component, or to the current desktop when nothing has focus. If the focused component's
   * controller has a started queue, that queue receives the event instead. Nothing is posted
   * before createDesktop creates the queue.
   */
  public void postEvent(Event event){
    EventQueue queue = eventQueue;// Use a local snapshot!
    if(queue == null){
      return;
    }

    if(event instanceof KeyEvent){
      // Modify the target of the event accordingly and by-pass the event queue of the target object
      PComponent focus = FocusManager.getShared().getFocusedComponent();

      if(focus == null){
        if(currentDesktop != null){
          ((KeyEvent)event).setSource(currentDesktop);
        }
      }else{
        ((KeyEvent)event).setSource(focus);

        EventQueueController eqc = PGUIUtilities.getEventQueueControllerFor(focus);
        if(eqc != null && eqc.isEventQueueStarted()){
          EventQueue r = (EventQueue)eqc.getEventQueueObject();
          queue = (r == null ? queue : r);
        }
      }
    }

    queue.postEvent(event);
  }

  /** @internal */
  public Desktop getCurrentDesktop(){
    return currentDesktop;
  }

  /**
   * When the desktop changes, deactivates the old one, empties the repaint and validate queues,
   * and activates the new one at the desktop size. When the desktop is cleared outside disposal it
   * fills the screen with the look-and-feel background instead. Listeners then get currentDesktop
   * with the old and new values. Passing the current desktop again does nothing.
   */
  public void setCurrentDesktop(Desktop desktop){
    if(currentDesktop != desktop){
      if(currentDesktop != null){
        currentDesktop.setActivated(false);
      }

      RepaintManager.getShared().removeAllFromPaintQueue();
      RepaintManager.getShared().removeAllFromValidateQueue();

      Desktop old_desktop = currentDesktop;
      currentDesktop = desktop;
      if(currentDesktop != null){
        currentDesktop.setActivated(true);

        Rectangle dB = getDesktopBounds();
        currentDesktop.setSize(dB.width, dB.height);
        Recycler.recycle(dB);
      }else if(!disposing){
        Rectangle dB = getDesktopBounds();
        Graphics g = getGraphics();
        g.setColor(LookAndFeel.getLFColor("Defaults", "Background"));
        g.fillRect(0, 0, dB.width, dB.height);
        updateDisplay(0, 0, dB.width, dB.height);
        g.dispose();
        Recycler.recycle(g);
        Recycler.recycle(dB);

      }

      firePropertyChange("currentDesktop", old_desktop, currentDesktop);
    }
  }

  /**
   * Paints the whole current desktop synchronously on the calling thread, calling its paint method
   * directly.
   */
  public void repaint(){
    if(currentDesktop != null){
      Graphics g = getGraphics();
      if(g != null){
        currentDesktop.paint(g);
        g.dispose();
        Recycler.recycle(g);
      }
    }
  }

  /**
   * Same as the full repaint, with a clip rectangle that limits what paint touches.
   */
  public void repaint(int x, int y, int w, int h){
     if(currentDesktop != null){
      Graphics g = getGraphics();
      if(g != null){
        g.setClip(x, y, w, h);

        currentDesktop.paint(g);
        g.dispose();
        Recycler.recycle(g);
      }
    }
  }

  /** @internal */
  protected void _prepareFontFile(){
    // Loads the font ini from a class loader resource, falling back to the FONTS_JAR zip. A
    // missing or unreadable ini, or a failure in its [TTF Default] section, throws Error. That
    // section sets the default font, size (default 12), style (default 0), font directory and
    // anti-aliasing. The ini anti-aliasing value applies only when the mgui.fonts.AA property is
    // not set.
    fontFile = new IniFile(5, 5);

    // A null class loader means the bootstrap loader, and the system resource lookup is used
    // instead.
    cloader = getClass().getClassLoader();

    InputStream is = null;

    if(DEBUG_FONTS){
      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Loading FONTS_JAR_INI: " + FONTS_JAR_INI);
    }

    // first, load the fonts_jar_ini file
    try{
      is = cloader == null ? ClassLoader.getSystemResourceAsStream(FONTS_JAR_INI) : cloader.getResourceAsStream(FONTS_JAR_INI);
    }catch(Throwable t){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Get FONTS_JAR_INI stream", t);
      }
    }

    if(is == null){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Loading failed! Using zip file: " + FONTS_JAR);
      }

      try{
        zipFontFile = new ZipFile(new File(FONTS_JAR));

        if(DEBUG_FONTS){
          PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Loading fonts zip file: " + zipFontFile);
          PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Loading FONTS_JAR_INI: " + FONTS_JAR_INI);
        }

        is = zipFontFile.getInputStream(zipFontFile.getEntry(FONTS_JAR_INI));
      }catch(IOException e){
        if(DEBUG_FONTS){
          PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Error reading fonts!", e);
        }
      }

      // zipFontFile is still null here only when opening the zip failed.
      if(zipFontFile == null){
        if(DEBUG_FONTS){
          PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Error reading bitmapped fonts zip: " + FONTS_JAR);
        }
        throw new Error("Error reading bitmapped fonts zip: " + FONTS_JAR);
      }
    }

    if(is == null){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Fonts Ini file not found: " + FONTS_JAR_INI);
      }
      throw new Error("Fonts Ini file not found: " + FONTS_JAR_INI);
    }

    try{
      fontFile.load(is);
    }catch(IOException e){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Error reading the fonts Ini file: " + FONTS_JAR_INI, e);
      }
      throw new Error("Error reading the fonts Ini file: " + FONTS_JAR_INI);
    }finally{
       // The ini stream is closed whether or not loading succeeded.
       StreamUtils.closeStream(is);
    }

    try{
      IniSection fonts;

      fonts = fontFile.getSection("TTF Default", true);

      String font;
      String size;
      String style;
      String fntD;
      String forceAntialisiing;

      font = fonts.getValue("DefaultFont");

      size = fonts.getValue("DefaultSize");

      style = fonts.getValue("DefaultStyle");

      fntD = fonts.getValue("FontDir");

      forceAntialisiing = fonts.getValue("ForceAntiAliased");

      int sz = 12;
      int stl = 0;
      if((forceAntialisiing != null) && (System.getProperty("mgui.fonts.AA") == null)){
        forceAA = "true".equalsIgnoreCase(forceAntialisiing);
      }

      if(fntD != null){
        fntDir = fntD;
      }

      // Size or style values that are not numbers are ignored, and the defaults remain.
      if(size != null){
        try{
          sz = Integer.parseInt(size);
        }catch(Throwable t){}
      }

      if(style != null){
        try{
          stl = Integer.parseInt(style);
        }catch(Throwable t){}
      }

      // _createFont locks on desktopGraphics, so this needs the desktop surface to exist. Without
      // it the failure is caught below and rethrown as Error.
      defaultFont = _createFont("Default", font, sz, stl);

      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Fonts file loaded: " + fontFile);
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Default font: " + defaultFont);
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "TTF font dir: " + fntDir);
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "TTF Forced Anti-Aliasing: " + forceAA);
      }
    }catch(Throwable e){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Loading [TTF Default] section", e);
      }
      throw new Error("Error loading [TTF Default] section of fonts Ini file: " + e.getMessage());
    }
  }

  /**
   * Bitmap mode defers to the superclass. Otherwise name, size and style may be replaced by the
   * default* settings, the size is clamped to MIN_FONT_SIZE..MAX_FONT_SIZE, and the lower-cased
   * result keys a cache. A disposed cached font is loaded again. A name missing from [TTF Fonts],
   * or one that fails to load, caches defaultFont, or the DEFAULT_VALUE marker when there is none,
   * so later lookups skip the ini.
   */
  public synchronized Font getFont(String name, int size, int style){
    if(useBitmapFonts){
      return super.getFont(name, size, style);
    }

    Object val = null; // str or font instance

    String newName = defaultFontName != null ? defaultFontName : name;
    // A defaultFontSize outside the range is ignored in favour of the requested size, which the
    // next line clamps.
    int newSize = defaultFontSize >= MIN_FONT_SIZE && defaultFontSize <= MAX_FONT_SIZE ? defaultFontSize : size;
    newSize = newSize < MIN_FONT_SIZE ? MIN_FONT_SIZE : newSize > MAX_FONT_SIZE ? MAX_FONT_SIZE : newSize;
    // A negative defaultFontStyle means the requested style is used.
    int newStyle = defaultFontStyle >= 0 ? defaultFontStyle : style;

    // On a cache hit the hasher goes back to its pool; on a miss it becomes the cache key.
    DataHasher th = DataHasher.getDataHasher();
    th.setData(newName.toLowerCase(), newSize, newStyle);

    if(fontFile == null){
      _prepareFontFile();
    }

    if(cachedFonts != null){
      val = cachedFonts.get(th);
      if(val != null && ((Font)val).isDisposed()){
        // very important as we are caching fonts!
        val = null;
        if(DEBUG_FONTS){
          PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM,
                            "Disposed Font requested: name=" + newName + ", size=" + newSize + ", style=" + newStyle + ".");
        }
      }

      if(val != null){
        DataHasher.recycle(th);

        if(DEBUG_FONTS){
          PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM,
                            "Font requested: name=" + newName + ", size=" + newSize + ", style=" + newStyle
                            + ". Font returned: " + val);
        }
        // On a cache hit the marker maps to defaultFont; on the miss path at the end it maps to
        // null.
        return val == Env.DEFAULT_VALUE ? defaultFont : (Font) val;
      }
    }

    IniSection is = fontFile.getSection("TTF Fonts", true);

    if(is != null){
      String fontFileName = is.getValue(newName, true);

      if(fontFileName != null){
        if(DEBUG_FONTS){
          PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "is.getValue(" + newName + ")=" + fontFileName);
        }

        val = _createFont(newName, fontFileName, newSize, newStyle);
      }
    }

    if(val == null){
      // we have requested a font - not found in the ini file or there was some error in loading
      val = defaultFont != null ? defaultFont : Env.DEFAULT_VALUE;
    }

    if(cachedFonts == null){
      cachedFonts = new com.zalnoren.mgui.utils.Hashtable(3);
    }

    cachedFonts.put(th, val);

    if(DEBUG_FONTS){
      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM,
                        "Font requested: name=" + newName + ", size=" + newSize + ", style=" + newStyle + ". Font returned: "
                        + val);
    }

    return val == Env.DEFAULT_VALUE ? (Font) null : (Font) val;
  }

  /* @internal */
  protected Font _createFont(String name, String fontFileName, int size, int style){
    // The path is fntDir plus the lower-cased file name, for example ./arial.ttf with the default
    // directory and a / separator. Loading holds the desktop graphics lock, so it cannot overlap
    // native drawing that holds the same lock.
    String fontDirectory = fntDir + java.io.File.separatorChar + fontFileName.toLowerCase();

    synchronized(((GraphicsImpl)(desktopGraphics)).getLock()){
      return FontImpl.loadFont(name, fontDirectory, size, style);
    }
  }

  /**
   * For TTF fonts any non-null name gets the same fixed size list and four styles without checking
   * the ini; a null name gives null.
   */
  public FontInfo getFontInfo(String name){
    if(useBitmapFonts){
      return super.getFontInfo(name);
    }

    FontInfo fi = null;

    if(name != null){
      fi = new FontInfo(name, new int[]{5, 7, 9, 10, 11, 12, 14, 16, 17, 18, 20, 21, 22, 24, 28, 32, 80}, new int[]{0, 1, 2, 3}, FontInfo.VARIABLE_WIDTH);
    }

    return fi;
  }

  /**
   * Lists ini font names whose file appears in FontImpl.getFontList, matched ignoring case, in ini
   * order. The cache is checked only when the ini was already loaded, so the call that loads the
   * ini always builds the list.
   */
  public String[] getFontList(){
    if(useBitmapFonts){
      return super.getFontList();
    }

    String[] fontNames = null;

    if(fontFile == null){
      _prepareFontFile();
    }else if(cachedFontList != null){
      return cachedFontList;
    }

    IniSection sec = fontFile.getSection("TTF Fonts", true);

    if(sec == null){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "[TTF Fonts] section missing!");
      }
      throw new Error("[TTF Fonts] section missing!");
    }

    String[] fontFileNames = FontImpl.getFontList();

    if(fontFileNames == null){
      if(DEBUG_FONTS){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "No .TTF files found in fontDir! - " + fntDir);
      }
      throw new Error("No .TTF files found in fontDir! - " + fntDir);
    }

    // Example: three ini entries, one with a missing file, give cnt 2, and the first two slots are
    // copied into a new array.
    int len = sec.getKeyCount();

    if(len > 0){
      fontNames = new String[len];
      int cnt = 0;

      for(int i = 0; i < len; i++){
        String fontFileName = sec.getValue(i);
        if(fontFileName != null){
          boolean valid = false;

          for(int j = 0; j < fontFileNames.length; j++){
            if(fontFileName.equalsIgnoreCase(fontFileNames[j])){
              valid = true;
              break;
            }
          }

          if(valid){
            fontNames[cnt++] = sec.getKey(i);
          }else{
            if(DEBUG_FONTS){
              PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Font (" + sec.getKey(i) + ") defined in ini, but file `"
                                + fontFileName + "` was not found in fnt dir - " + fntDir);
            }
          }
        }
      }

      if(cnt == len){
        cachedFontList = fontNames;
      }else{
        cachedFontList = new String[cnt];
        System.arraycopy(fontNames, 0, cachedFontList, 0, cnt);
      }
    }else{
      // An empty section is cached as an empty array rather than null.
      cachedFontList = new String[0];
    }

    if(DEBUG_FONTS){
      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Font list: " + cachedFontList);
    }

    return cachedFontList;
  }

  /**
   * s must be at least w, and the memory check uses 4 * s * h. For example, w 100, s 128 and h 50
   * count 25,600 bytes. Validation runs before IMG_SYNCH; checkGui and the native allocation run
   * inside it, so image creation is serialized.
   */
  public Image createImage(int d[], int w, int h, int s){
    if(w <= 0 || h <= 0 || s < w || s <= 0 || d == null){
      throw new IllegalArgumentException("d: " + d + (d != null ? "; data.length: " + d.length : "")
                                         + "; w: " + w + "; h: " + h + "; s: " + s);
    }

    if(4 * s * h > MAX_IMAGE_MEMORY){
      throw new IllegalArgumentException("Image (" + s + " x " + h + ") exceeds mGUI maximum allowed image memory: "
                                         + MAX_IMAGE_MEMORY + ". Consider increasing \"mgui.sdl.image.maxmem\"");
    }
    GraphicsImpl gI = null;
    synchronized(IMG_SYNCH){
      checkGui("createImage [data]");
      // A native allocation failure returns null instead of throwing.
      gI = (GraphicsImpl) getNativeGraphics(getGraphicsImgDataNative(d, w, h, s));
      if(gI == null){
        return null;
      }

      Pixmap px = new Pixmap(gI, w, h);

      imagesCreated++;

      return px;
    }
  }

  /**
   * Same checks as the data variant, with the width as row length: 4 * w * h must not exceed
   * MAX_IMAGE_MEMORY.
   */
  public Image createImage(int w, int h){
    if(w <= 0 || h <= 0){
      throw new IllegalArgumentException("Invalid dimensions: " + w + " x " + h);
    }

    if(4 * w * h > MAX_IMAGE_MEMORY){
      throw new IllegalArgumentException("Image (" + w + " x " + h + ") exceeds mGUI maximum allowed image memory: "
                                         + MAX_IMAGE_MEMORY + ". Consider increasing \"mgui.sdl.image.maxmem\"");
    }

    GraphicsImpl gI = null;
    synchronized(IMG_SYNCH){
      checkGui("createImage");
      gI = (GraphicsImpl) getNativeGraphics(getGraphicsImgNative(w, h));
      if(gI == null){
        return null;
      }
      imagesCreated++;

      return new Pixmap(gI, w, h);
    }
  }

  /**
   * Handles only .raw files. The native call maps the file and returns offset, width, height, bit
   * depth and optionally hints. A depth of 8 selects the 8-bit flag, and a failed mapping returns
   * null.
   */
  public Image createImage(String name){
    if(name.toLowerCase().endsWith(RAW_MMAPED_EXT)){
      checkGui("createImage(path)");

      File f = new File(name);

      String path = f.getAbsolutePath();

      int[] ret = mmapImageRAW(path);

      if(ret == null){
        return null;
      }

      int offset = ret[0];
      int w = ret[1];
      int h = ret[2];
      boolean use8 = ret[3] == 8;

      // The same offset is passed as both leading arguments of GraphicsImpl.getGraphics.
      GraphicsImpl gfx = GraphicsImpl.getGraphics(offset, offset, false, use8);

      Pixmap px = new Pixmap(gfx, w, h);
      px.setImageData(null, 32);

      if(ret.length > 4){
        px.forceHints(ret[4]);
      }

      imagesCreated++;

      return px;
    }
    return super.createImage(name);
  }

  /**
   * Writes the native raw bytes of a Pixmap's surface to the named file. An image without a native
   * handle, or a null native result, writes nothing and creates no file. Any image that is not a
   * Pixmap fails the cast.
   */
  public void saveImage(Image img, String name) throws IOException{
    checkGui("saveImage(path)");

    Pixmap p = (Pixmap) img;
    if((p == null) || (p.bmp == null) || (p.bmp.HDC == 0)){
      return;
    }

    byte[] data = saveImageRAW((int) p.bmp.HDC);
    if(data == null){
      return;
    }
    PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[saveImageRAW] " + name + " - " + img);
    BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(new File(name)));
    try{
      os.write(data);
    }finally{
      os.close();
    }
  }

  /* Palette based images
   * w * h size of data array
   * d8 - indexes in native palette
   */
  public Image createImage8(byte d8[], int w, int h){
    // One byte per pixel, so the memory check is w * h without the factor 4.
    if(w <= 0 || h <= 0 || (d8 == null)){
      throw new IllegalArgumentException("Invalid dimensions: " + w + " x " + h + ", data=" + d8);
    }
    if(w * h > MAX_IMAGE_MEMORY){
      throw new IllegalArgumentException("Image (" + w + " x " + h + ") exceeds mGUI maximum allowed image memory: "
                                         + MAX_IMAGE_MEMORY + ". Consider increasing \"mgui.sdl.image.maxmem\"");
    }

    GraphicsImpl gI = null;
    synchronized(IMG_SYNCH){
      checkGui("createImage8");
      gI = (GraphicsImpl) getNativeGraphics(getGraphicsImg8(d8, w, h));
      if(gI == null){
        return null;
      }
      imagesCreated++;

      return new Pixmap(gI, w, h);
    }
  }

  /**
   * Load errors are swallowed and logged only in debug, leaving isSDL unchanged. The failure then
   * shows up as an error on the first native call.
   */
  protected static void _loadLibrary(String l){
    try{
      System.loadLibrary(l);

      isSDL = l.toLowerCase().indexOf("qt") == -1;
    }catch(Throwable t){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
      }
    }
  }

  /**
   * Takes a full file path, whereas _loadLibrary takes a bare library name.
   */
  protected static void _load(String l){
    try{
      System.load(l);

      isSDL = l.toLowerCase().indexOf("qt") == -1;
    }catch(Throwable t){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
      }
    }
  }

  static {
    // mgui.native.lib.file, a path, takes priority over mgui.native.lib, a library name that
    // defaults to gfx.
    String lib = System.getProperty("mgui.native.lib.file");

    if(lib == null){
      _loadLibrary(System.getProperty("mgui.native.lib", "gfx"));
    }else{
      _load(lib);
    }

    // check for J9 VM on Linux
    if(isSDL && (J9_SDL_LINUX || System.getProperty("mgui.sdl.j9workaround") == null)){
      String val = System.getProperty("os.name");

      if(val != null && val.startsWith("Linux")){
        val = System.getProperty("java.vm.name");
        if(val != null && val.startsWith("J9")){
          J9_SDL_LINUX = true;

          Hashtable ht = System.getProperties();

          ht.put("mgui.window.slowdrag", "true");
          ht.put("mgui.viewport.slowdrag", "true");
        }
      }
    }

    if(DEBUG && TS_FILTER_AREA > 0)
     PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM,
                       "[EnvImpl] Touchscreen filter area: " + TS_FILTER_AREA);
  }

  /**
   * Throws when no shared environment exists or it is disposing. The cast assumes Env.shared is an
   * EnvImpl.
   */
  public static final void checkEnv(){
    EnvImpl impl = (EnvImpl)Env.shared;
    if(impl == null || impl.disposing){
      throw new IllegalStateException("Display is disposing!");
    }
  }

  /**
   * Non-throwing form of checkEnv. In debug mode an invalid state is logged, with a stack trace
   * when NativeDEBUG is set.
   */
  public static final boolean isValid(){
    EnvImpl impl = (EnvImpl)Env.shared;
    boolean valid = impl != null && !impl.disposing;

    if(DEBUG && !valid){
      Throwable t = null;
      if(NativeDEBUG){
        t = new Throwable();
      }

      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "WARNING! EnvImpl is not valid for caller.", t);
    }

    return valid;
  }

  /**
   * Marks the environment as disposing so checkGui rejects new drawing, clears the current
   * desktop, then notifies destroyingDesktop. Only with useSystemExit does it go on to stop GUI
   * threads, destroy the native desktop under the graphics lock and exit with status 0. With
   * mgui.exit=ignore nothing happens; without useSystemExit the native desktop stays alive.
   */
  public void destroyDesktop(){
    if("ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) {
      if (DEBUG) {
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[destroyDesktop] Ignore destroy of desktop!");
      }
      return;
    }
    disposing = true;

    try{
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[destroyDesktop] Set null current desktop!");
      }
      setCurrentDesktop(null);
    } catch(Throwable t){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
      }
    }

    firePropertyChange("destroyingDesktop", Boolean.FALSE, Boolean.TRUE);

    if(!useSystemExit){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[destroyDesktop] No system exit!" + "(do not destroy native desktop)");
      }
      return;
    }

    // When no native desktop was created, the process exits without native teardown.
    if(!desktopCreated){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[destroyDesktop] Execute System exit!" + "(native desktop was not created)");
      }

      PGUIUtilities.log(PGUIUtilities.INFO, "Desktop destroyed! (" + getOverlayName() + ")");
      System.exit(0);

      return;
    }

    // Saved in lastLookAndFeel, which createDesktop restores when no look and feel is set.
    lastLookAndFeel = LookAndFeel.getLookAndFeel();// Store for later!
    LookAndFeel.setLookAndFeel(null);

    try{
      PGUIUtilities.stopAllGUIThreads();
    } catch(Throwable t){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
      }
    }

    // Native teardown holds the desktop graphics lock when a surface exists, so it cannot run in
    // the middle of a draw or flush that holds the same lock.
    if(desktopGraphics != null){
      synchronized(((GraphicsImpl)desktopGraphics).getLock()){
        ndestroyDesktop();
      }
    }else{
      ndestroyDesktop();
    }

    if(DEBUG){
      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[destroyDesktop] native Desktop is destoryed! (" + getOverlayName() + ")", NativeDEBUG ? new Throwable() : null);
    }

    Gui_Started = false;
    desktopGraphics = null;
    desktopCreated = false;

    if(DEBUG){
      PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "[destroyDesktop] Execute System exit!");
    }

    PGUIUtilities.log(PGUIUtilities.INFO, "Desktop destroyed! (" + getOverlayName() + ")");
    System.exit(0);
  }

  /**
   * Clears disposing, creates the native desktop once and caches its size, restores the look and
   * feel, and sets the caption. In server mode it prepares serverScreenImage: a new off-screen
   * image in BUFFERED_MODE, or a Pixmap over the desktop surface in NORMAL_MODE. The event queue
   * is created but not started here. Calling it again skips native creation and repeats the rest.
   */
  public void createDesktop(int w, int h, int bpp, int flags){
    disposing = false;

    if(!desktopCreated){
      ncreateDesktop(w, h, bpp, flags);

      int[] desktopBounds = ngetDesktopBounds();

      // A null bounds array right after native creation is treated as failure.
      if(desktopBounds == null){
        throw new RuntimeException("Can't create GUI desktop!");
      }

      desktopWidth = desktopBounds[2];
      desktopHeight = desktopBounds[3];
    }

    if(LookAndFeel.getLookAndFeel() == null){
      LookAndFeel.setLookAndFeel(lastLookAndFeel);
    }

    envDisabledBg = LookAndFeel.getLFColor("Defaults", "Env disabled background");

    setDesktopTextIcon(TITLE == null ? "mGUI: SDL Overlay" : TITLE, null);

    desktopCreated = true;

    if(serverMode){
      switch(drawingMode){
          case BUFFERED_MODE:
            serverScreenImage = createImage(desktopWidth, desktopHeight);
            break;
          case NORMAL_MODE:
            GraphicsImpl gImpl = (GraphicsImpl) getGraphics();
            if(gImpl != null){
              // hBMP takes the value of HDC before the Pixmap wraps this graphics object, so the
              // server image shares the desktop surface.
              gImpl.hBMP = gImpl.HDC;
              serverScreenImage = new Pixmap(gImpl, desktopWidth, desktopHeight);
            }
            break;
      }
    }

    if(eventQueue == null){
      eventQueue = new EventQueue("[Desktop]");
    }

    if(System.getProperty("mgui.nocursor") != null && Boolean.getBoolean("mgui.nocursor")){
      PGUIUtilities.log(PGUIUtilities.INFO, "Disabling mouse cursor!");
      setCursorVisible(false);
    }
  }

  /**
   * Native codes 3 and 2 report support and current state, and a nonzero answer means true;
   * setHWDBEnabled sends code 1 or 0.
   */
  public boolean isHWDBSupported(){
    return HwDBHandler(3) != 0;
  }

  public boolean isHWDBEnabled(){
    return HwDBHandler(2) != 0;
  }

  public void setHWDBEnabled(boolean enable){
    if(NativeDEBUG){
      if(enable){
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Using HW Doublebuffer.");
      }else{
        PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Not using HW Doublebuffer.");
      }
    }
    HwDBHandler(enable ? 1 : 0);
  }

  /**
   * Blocks until init-done or until INIT_TIMEOUT ms pass. A timeout is not an error, and execution
   * continues even if the GUI never started. An interruption or a disposing environment raises
   * IllegalStateException naming the caller.
   */
  private void checkGui(String where){
    try{
      synchronized(initSynch){
        if(!Gui_Started){
          Thread.yield();
          initSynch.wait(INIT_TIMEOUT);
        }
      }
    } catch(InterruptedException x){
      PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, where + " - interrupted.", x);
      throw new IllegalStateException(where + " - interrupted");
    }

    if(disposing){
      throw new IllegalStateException(where + " - Aborted. Desktop is disposing!");
    }
  }

  /**
   * Uses the cached bounds: 800 x 480 gives 0, 480 x 800 gives 1, and a square gives 0.
   */
  public int getDesktopOrientation() {
    checkGui("getDesktopBounds");

    if(desktopBounds == null){
      desktopBounds = getNativeRectangle(ngetDesktopBounds());
    }

    // 0 - horizontal, 1 - vertical
    return (desktopBounds.width >= desktopBounds.height) ? 0 : 1;
  }

  /**
   * Returns a pooled rectangle that the caller hands back to Recycler, as getGraphics and
   * setCurrentDesktop do.
   */
  public Rectangle getDesktopBounds(){
    checkGui("getDesktopBounds");

    if(desktopBounds == null){
      desktopBounds = getNativeRectangle(ngetDesktopBounds());
    }

    return Rectangle.getRectangle(desktopBounds.x, desktopBounds.y, desktopBounds.width, desktopBounds.height);
  }

  /** @internal */
  boolean isDesktopCreated(){
    return desktopCreated;
  }

  /**
   * Does nothing while updates are disabled or before the desktop surface exists. In buffered mode
   * the off-screen image is first copied onto the desktop. Without server mode the native flush
   * runs under the graphics lock. In server mode the flush is followed by starting the server
   * thread if needed and, when a client is connected, sending the clipped region.
   */
  public void updateDisplay(int x, int y, int w, int h){
    if(!updateDisplayEnabled || desktopGraphics == null){
      return;
    }

    if(drawingMode == BUFFERED_MODE){
      desktopGraphics.drawImage(serverScreenImage, 0, 0);
    }

    if(serverMode){
      synchronized(((GraphicsImpl)desktopGraphics).getLock()){
        nUpdateDisplay(x, y, w, h);
        if(serverThread == null){
          // Binds to the loopback address with backlog 50 and serves one client at a time. After
          // accepting a client it sends a full-screen update, reads input records until the client
          // closes or a socket error occurs, closes the socket and waits again. A bind or accept
          // failure ends the thread, and serverThread stays set, so no new thread is started.
          serverThread = new Thread(new Runnable(){
            public void run(){
              try{
                PGUIUtilities.log(PGUIUtilities.INFO, "Starting mGUI server at port: " + serverPort);
                serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
              }catch(Throwable t){
                PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Bind Error: " + t.getMessage());
                if(DEBUG){
                  PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
                }
                return;
              }

              // The image size is read again for each client.
              while(isDesktopCreated()){
                int w = ((Pixmap)serverScreenImage).width;
                int h = ((Pixmap)serverScreenImage).height;
                try{
                  PGUIUtilities.log(PGUIUtilities.INFO, "Waiting for a client...");
                  outputSocket = serverSocket.accept();
                  PGUIUtilities.log(PGUIUtilities.INFO, "Client accepted!");
                  outputStream = new BufferedOutputStream(outputSocket.getOutputStream());
                  inputStream = new BufferedInputStream(outputSocket.getInputStream(), 28);
                  // Re-enters updateDisplay from the server thread to push the whole screen to the
                  // new client.
                  updateDisplay(0, 0, w, h);
                }catch(Throwable t){
                  outputStream = null;
                  PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Accept Error: " + t.getMessage());
                  if(DEBUG){
                    PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
                  }
                  return;
                }

                InputStream is = inputStream;

                endInput = false;

                while(isDesktopCreated() && !endInput){
                  try{
                    int read = is.read();
                    if(read < 0){
                      // client closed the connection
                      outputStream = null;
                      endInput = true;
                      continue;
                    }
                    // Mouse records hold an int id, a long time, four ints for modifiers, x, y and
                    // click count, and a flag byte, in MouseEvent constructor order. Key records
                    // hold an int id, a long time, int modifiers, an int key and an int character,
                    // followed by an int and a byte that are read and dropped. Both record kinds
                    // are 30 bytes including the id byte.
                    int id = 0xFF & read;

                    if(id == MOUSE_EVENT_ID){
                      postEvent(new MouseEvent(getCurrentDesktop(), StreamUtils.readInt(is, false), StreamUtils.readLong(is, false), StreamUtils.readInt(is, false), StreamUtils.readInt(is, false), StreamUtils.readInt(is, false), StreamUtils.readInt(is, false), (0xFF & is.read()) != 0));
                    }else if(id == KEY_EVENT_ID){
                      postEvent(new KeyEvent(getCurrentDesktop(), StreamUtils.readInt(is, false), StreamUtils.readLong(is, false), StreamUtils.readInt(is, false), StreamUtils.readInt(is, false), (char) StreamUtils.readInt(is, false)));
                      StreamUtils.readInt(is, false);
                      is.read();

                    }
                  }catch(Throwable t){
                    // Only socket errors end the session. Other read errors are logged, and the
                    // loop goes on reading the next byte as an id.
                    if(t instanceof SocketException){
                      outputStream = null;
                      PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Connection error: " + t.getMessage());
                      if(DEBUG){
                        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
                      }
                      endInput = true;
                    }else{
                      PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Input error: " + t.getMessage());
                      if(DEBUG){
                        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
                      }
                    }
                  }
                }
                try{
                  outputSocket.close();
                }catch(IOException e){}
              }
            }
          });
          serverThread.start();
        }

        // Local snapshot, because the server thread may set outputStream to null at any time.
        OutputStream os = outputStream;

        if(os != null){
          // The requested area is clipped to the desktop rectangle by computeIntersection, which
          // leaves the result in rc; an empty result sends nothing.
          Rectangle rc = Rectangle.getRectangle(0, 0, desktopWidth, desktopHeight);
          PGUIUtilities.computeIntersection(x, y, w, h, rc);
          if(rc.isEmpty()){
            Recycler.recycle(rc);
            return;
          }

          x = rc.x;
          y = rc.y;

          Image i = createImage(rc.width, rc.height);
          Graphics g = i.getGraphics();
          try{
            // BEGIN UPDATE PACKET
            int pos = 0;
            // The packet starts with x and then y as 4-byte big-endian ints (8 bytes), flushed on
            // their own, followed by the PNG of the region. Example: x 300 is sent as bytes 00 00
            // 01 2C.
            serverXYBuf[pos++] = (byte)((x >>> 24) & 0xff);
            serverXYBuf[pos++] = (byte)((x >>> 16) & 0xff);
            serverXYBuf[pos++] = (byte)((x >>> 8) & 0xff);
            serverXYBuf[pos++] = (byte)(x & 0xff);
            serverXYBuf[pos++] = (byte)((y >>> 24) & 0xff);
            serverXYBuf[pos++] = (byte)((y >>> 16) & 0xff);
            serverXYBuf[pos++] = (byte)((y >>> 8) & 0xff);
            serverXYBuf[pos++] = (byte)(y & 0xff);

            os.write(serverXYBuf);
            os.flush();

            // Drawing at (-rc.x, -rc.y) puts the top-left corner of the region at the origin of
            // the temporary image.
            g.drawImage(serverScreenImage, -rc.x, -rc.y);

            long ts = PGUIUtilities.getTickCount();
            pngEncoder.setImage(i);
            pngEncoder.setCompressionLevel(pngCompression);
            pngEncoder.setFilter(pngFilter);

            os.write(pngEncoder.pngEncode(false));
            os.flush();

            if(DEBUG){
              PGUIUtilities.log(PGUIUtilities.DEBUG_MEDIUM, "Encode time: " + (PGUIUtilities.getTickCount() - ts));
            }

          }catch(Throwable t){
            // A failed send clears only the local copy. outputStream stays set, so the next update
            // writes to the same stream again.
            os = null;
            PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "Update Error: " + t.getMessage());
            if(DEBUG){
              PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
            }
          }
          finally{
            g.dispose();
            Graphics.recycle(g);
            Recycler.recycle(rc);
            i.dispose();
          }

          return;
        }
      }
    }else{
      synchronized(((GraphicsImpl)desktopGraphics).getLock()){
        // Tested again under the lock because the disabling path of setUpdateDisplayEnabled
        // changes the flag while holding this lock.
        if(updateDisplayEnabled){
          nUpdateDisplay(x, y, w, h);
        }
      }
    }
  }

  private void setJ9CompatiblityMode(){
    HwDBHandler(11);
  }

  /**
   * Appends the component, then its graphics description, then recurses into its children with
   * three more spaces of indent per level. Each graphics object it borrows is disposed and
   * recycled.
   */
  private static void dcHelper(int level, StringBuffer sb, PComponent c){
    final String pad = " ";
    String spaces = "";

    for(int i = 0; i < level; i++){
      spaces += pad;
    }

    sb.append(spaces);

    sb.append(c.toString());
    sb.append("\n");

    Graphics g = c.getGraphics();
    sb.append(spaces + "<" + g + ">");
    g.dispose();
    Graphics.recycle(g);

    sb.append("\n");

    int n = c.getComponentCount();

    for(int i = 0; i < n; i++){
      dcHelper(level + 3, sb, c.getComponent(i));
    }
  }

  /**
   * A null caption becomes empty and a null icon passes handle 0. A non-null icon must be a
   * Pixmap.
   */
  public void setDesktopTextIcon(String text, Image icon){
    Pixmap pmap = (Pixmap) icon;

    text = text == null ? "" : text;
    setWMTextIcon(text, pmap != null ? pmap.bmp.HDC : 0);
    dekstopWMCaption = text;
  }

  public String getDesktopText(){
    return dekstopWMCaption;
  }

  /**
   * The old state is read before the native change. Old and new are compared by reference, so
   * passing the Env constant for the current state fires no event.
   */
  public void setDesktopState(Integer state){
    Integer old = getDesktopState();
    nsetDesktopState(state);

    if(old != state){
      firePropertyChange("desktopStateChanged", old, state);
    }
  }

  /**
   * Native states 0, 1 and 2 map to restored, minimized and hidden; any other value gives null.
   */
  public Integer getDesktopState(){
    switch(ngetDesktopState()){
      case 0:
        return Env.DESKTOP_RESTORED;
      case 1:
        return Env.DESKTOP_MINIMIZED;
      case 2:
        return Env.DESKTOP_HIDDEN;
    }

    return null;
  }

  /**
   * Dumps the tree under the current desktop's root pane while holding that pane's lock. Any
   * failure, including having no current desktop, returns an empty string.
   */
  public static String dumpComponents(){
    try{
      StringBuffer sb = new StringBuffer(1000);
      Desktop d = Env.getShared().getCurrentDesktop();
      PRootPane rP = d.getRootPane();

      synchronized(rP){
        dcHelper(0, sb, rP);
      }

      return sb.toString();
    }catch(Throwable t){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "", t);
      }
    }
    return "";
  }

  public int getCursor(){
    return cursor;
  }

  /**
   * Records the shape and remembers it in last_cursor unless it is NO_CURSOR, so showing the
   * cursor can restore it. The shape goes to native with 0xFF0000 OR-ed in, so type 3 is sent as
   * 0xFF0003. While the cursor is hidden only NO_CURSOR reaches native.
   */
  public void setCursor(int type){
    cursor = type;

    if(type != NO_CURSOR){
      last_cursor = type;
    }

    if(cursor_visible || type == NO_CURSOR){
      HwDBHandler(0xFF0000 | cursor);
    }

  }

  /**
   * Hiding sends NO_CURSOR, and showing sends the last visible shape again.
   */
  public void setCursorVisible(boolean vis){
    if(vis == cursor_visible){
      return;
    }

    cursor_visible = vis;
    setCursor(vis ? last_cursor : NO_CURSOR);
  }

  public boolean isCursorVisible(){
    return cursor_visible;
  }

  public int getMainWindowHandle(){
    return HwDBHandler(8);
  }

  public int getX11Display(){
    return HwDBHandler(9);
  }

  public int getX11ManagedWindow(){
    return HwDBHandler(10);
  }

  /**
   * Returns GraphicsImpl.GLOBAL_LOCK when the global lock is in use or the desktop surface does
   * not exist yet, and the desktop graphics lock otherwise.
   */
  public static Object getLock(){
    if(useGlobalLock){
      return GraphicsImpl.GLOBAL_LOCK;
    }else{
      GraphicsImpl g = (GraphicsImpl) ((EnvImpl) Env.getShared()).desktopGraphics;
      return g != null ? g.getLock() : GraphicsImpl.GLOBAL_LOCK;
    }
  }

  /**
   * Errors from the native call are swallowed and reported as 0.
   */
  public int setEnvNativeProps(int code, Object arg){
    try{
      return setNativeProps(code, arg);
    }catch(Throwable t){
      if(DEBUG){
        PGUIUtilities.log(PGUIUtilities.DEBUG_LOW, "setNativeProps type: " + code, t);
      }
    }
    return 0;
  }

  //******************************* NATIVE METHODS *******************************//

  private static native void initIDs();

  public native void ncreateDesktop(int width, int height, int bpp, int flags);

  public native void ndestroyDesktop();

  protected native void nsetDesktopState(int state);


  protected native int ngetDesktopState();

  protected native int[] ngetDesktopBounds();

  protected native int[] getGraphicsNative(boolean isDoubleBuffered);

  protected native int[] getGraphicsImgNative(int width, int height);

  protected native int[] getGraphicsImgDataNative(int[] data, int w, int h, int s);

  protected native int[] getGraphicsImg8(byte[] data, int width, int height);

  protected native int[] mmapImageRAW(String path);

  protected native byte[] saveImageRAW(int handle);

  protected native int[] mmapImage(String path, int w, int h, byte bpp, int pf1, int pf2, int pf3, int pf4, int hints);

  public native void nUpdateDisplay(int x, int y, int w, int h);

  private native void setWMTextIcon(String s, long hmp);

  private native int HwDBHandler(int method);

  private native int setNativeProps(int code, Object arg);

  /**
   * Turns a missing class into NoClassDefFoundError, so the lazy class-key lookups need no checked
   * exception handling.
   */
  static Class classForName(String classname) {
    try {
        return Class.forName(classname);
    } catch (ClassNotFoundException cnfe) {
        NoClassDefFoundError ncdfe = new NoClassDefFoundError(cnfe.getMessage());
        throw ncdfe;
    }
  }

  //******************************* EOF NATIVE METHODS *******************************//

  public EventQueueController getEventQueueController(){
    return this;
  }

  /**
   * Passes the priority and replace flag to the queue; the event is dropped while the queue does
   * not exist.
   */
  public void postEventQueueEvent(Object evt, int msPriority, boolean replace){
    EventQueue eq = eventQueue; // Snapshot!
    if(eq == null){
      return;
    }

    eq.postEvent((Event) evt, msPriority, replace);
  }

  /**
   * This and the following delegations use eventQueue without a null check, so they need
   * createDesktop to have run.
   */
  public boolean isEventQueueResponding(){
    return eventQueue.isResponding();
  }

  public boolean isEventQueueStarted(){
    return eventQueue.isDispatching();
  }

  public void restartEventQueueThread(){
    eventQueue.restartEventDispatchThread();
  }

  public void startEventQueueThread(){
    eventQueue.start();
  }

  public void stopEventQueueThread(){
    eventQueue.stop();
  }

  public Object getEventQueueObject(){
    return eventQueue;
  }

  public java.lang.Thread getEventQueueThread(){
    return eventQueue.getEventDispatchThread();
  }

  public void pauseEventQueueThread() {
    eventQueue.pauseQueue();
  }

  public void resumeEventQueueThread() {
    eventQueue.resumeQueue();
  }

  public boolean isPausedEventQueueThread() {
    return eventQueue.isPausedQueue();
  }

  /**
   * When disabling with a configured disabled background, the whole desktop is filled with that
   * colour and flushed with nUpdateDisplay directly under the graphics lock before the flag
   * changes. Enabling, or disabling without a colour, only sets the flag.
   */
  public void setUpdateDisplayEnabled(boolean flag) {
    if (envDisabledBg != null && flag != updateDisplayEnabled && !flag) {
      synchronized (((GraphicsImpl) desktopGraphics).getLock()) {
        Graphics g = getGraphics();
        g.setColor(envDisabledBg);
        g.fillRect(0, 0, desktopWidth, desktopHeight);
        nUpdateDisplay(0, 0, desktopWidth, desktopHeight);
        g.dispose();
        super.setUpdateDisplayEnabled(flag);
      }
    } else {
      super.setUpdateDisplayEnabled(flag);
    }
  }
}
