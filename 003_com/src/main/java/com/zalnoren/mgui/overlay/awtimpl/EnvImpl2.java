/*
 * Hosts the mGUI desktop on an AWT Canvas and adapts AWT input, fonts, images and painting to the
 * mGUI Env and event-queue interfaces. createDesktop must run before setAwtContainer, because it
 * builds the DesktopCanvas that setAwtContainer adds and the EventQueue that postEvent and the
 * controller methods delegate to. DesktopCanvas turns AWT mouse, key and resize events into mGUI
 * events posted to that queue. updateDisplay sends dirty regions out as canvas repaints or, in
 * server mode, as PNG frames over a loopback socket whose reader thread feeds remote input into
 * the same queue. The static currentDesktop is shared by the canvas, the reader thread and the
 * painting methods, and with HWDB on all painting goes into awtBuffer, which paint copies to the
 * screen.
 */
package com.zalnoren.mgui.overlay.awtimpl;

import com.zalnoren.mgui.Desktop;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.EventQueueController;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.Focusable;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.RepaintManager;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.FontInfo;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.imageencoder.png.PngEncoder;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class EnvImpl2 extends Env implements EventQueueController {

    /**
     * Read once at class load. Setting the system property mgui.image.decoders.disable to true
     * turns off the fallback to the inherited Env decoders when AWT cannot load an image.
     */
    protected static final boolean MGUI_IMAGE_DECODERS_ENABLED = // default is true
            !Boolean.getBoolean("mgui.image.decoders.disable");

    /**
     * While true, which holds when mgui.awt.image.decoders.enable is unset or false, the URL,
     * stream and byte-array createImage overloads hand straight to the inherited Env decoders and
     * skip AWT loading.
     */
    protected static final boolean MGUI_IMAGE_DECODERS_FORCE = // default is true
            !Boolean.getBoolean("mgui.awt.image.decoders.enable");

    /**
     * Created by createDesktop. Every delegating controller method reads this field, and postEvent
     * and the canvas handlers drop events while it is still null.
     */
    protected EventQueue eventQueue;

    protected static boolean running = false;

    /**
     * Static, so all instances, the DesktopCanvas handlers and the server reader thread see the
     * same desktop. In the shown code only setCurrentDesktop assigns it.
     */
    protected static Desktop currentDesktop = null;

    protected Container awtContainer;

    /**
     * Filled reflectively in the static block when java.awt.GraphicsEnvironment exists.
     * getFontList invokes it on graphicsEnv and falls back to the toolkit list when it is null or
     * fails.
     */
    protected static Method getReflectNames;

    protected static Object graphicsEnv;

    protected int cursor;

    /**
     * Read from mgui.server at construction. When true, updateDisplay also streams frames to a
     * socket client, and only then is a PngEncoder created.
     */
    boolean serverMode;
    /**
     * Set by the reader thread on an I/O error, or by a failed frame write, to stop both input
     * reading and frame sending. It is reset to false each time a new client is accepted.
     */
    boolean endInput;
    /**
     * Leading byte of each input record from the socket client. It decides whether the rest of the
     * record is parsed as a mouse event or a key event.
     */
    private final static byte MOUSE_EVENT_ID = 0;
    private final static byte KEY_EVENT_ID = 1;
    
    int serverPort;
    /**
     * Header of each frame: x and y as two big-endian 32-bit ints, written before the PNG bytes.
     */
    byte[] serverXYBuf = new byte[8];
    int pngFilter;
    int pngCompression;
    PngEncoder pngEncoder;

    /**
     * Wraps awtBuffer so the PNG encoder reads the same pixels the canvas shows. createDesktop
     * sets it only when double buffering is on.
     */
    Image serverScreenImage;
    
    /**
     * outputSocket doubles as the connection flag: updateDisplay opens a new server socket and
     * waits for a client whenever it is null.
     */
    Socket outputSocket;
    ServerSocket serverSocket;
    
    InputStream inputStream;
    OutputStream outputStream;

    //-- hardware double buffer
    static boolean HWDB = Boolean.getBoolean("mgui.doublebuffer.disable");

    /**
     * Debug shortcuts checked by processCustomCommands on key press. Each fires when the key code
     * matches and every bit of its modifier mask is held; extra modifiers do not prevent a match.
     */
    static final int CUSTOM_MEM_USAGE_KEY = java.awt.event.KeyEvent.VK_SLASH, CUSTOM_MEM_USAGE_MODS = 9;

    static final int CUSTOM_PIXMAP_CLEAR_KEY = java.awt.event.KeyEvent.VK_F1, CUSTOM_PIXMAP_CLEAR_MODS = 9;

    static final int CUSTOM_PIXMAP_SAVE_KEY = java.awt.event.KeyEvent.VK_F2, CUSTOM_PIXMAP_SAVE_MODS = 9;
    static final int CUSTOM_DUMP_TREE = java.awt.event.KeyEvent.VK_T, CUSTOM_DUMP_TREE_MODS = 9;
    
    static boolean imageDebug = Boolean.getBoolean("mgui.awt.image.debug");

    static boolean eventDebug = Boolean.getBoolean("mgui.awt.event.debug");

    /**
     * Class name tried reflectively. When its URL constructor is found, createImage(URL) builds
     * the image producer directly instead of going through Toolkit.getImage.
     */
    static String urlImageSource = "sun.awt.image.URLImageSource";

    static Constructor urlConstructor;

    static boolean imageAnimate;

    static {
        // On a java.version starting with 1.1, animation is opt-in through mgui.awt.image.animate.
        // On any other version, and when the property is missing, imageAnimate is true.
        String v = System.getProperty("java.version");
        imageAnimate = (v != null) && v.startsWith("1.1") ? Boolean.getBoolean("mgui.awt.image.animate") : true;
        // Failures of either reflective lookup are swallowed and leave the static fields null, so
        // callers take their plain fallbacks.
        try {
            Class cl = Class.forName(urlImageSource);
            urlConstructor = cl.getConstructor(URL.class);
        } catch (Throwable th) {
            // disabled
        }
        try {
            Class genv = Class.forName("java.awt.GraphicsEnvironment");
            // Invoking with a null target calls the static getLocalGraphicsEnvironment; the
            // returned instance is kept for getFontList.
            graphicsEnv = genv.getMethod("getLocalGraphicsEnvironment", null).invoke(null, null);
            getReflectNames = genv.getMethod("getAvailableFontFamilyNames", null);
        } catch (Throwable th) {
            // not available
        }
    }

    static String TITLE = System.getProperty("mgui.title");

    public Frame getFrame() {
        return null;
    }

    /**
     * Turns bitmap fonts off through the static Env flag and reads the server settings. The
     * defaults are port 5555, PNG filter 0 and compression 9. Since a PngEncoder exists only in
     * server mode, the frame-sending path must stay server-only.
     */
    public EnvImpl2() {
        Env.useBitmapFonts = false;

        serverMode = Boolean.getBoolean("mgui.server");
        serverPort = Integer.getInteger("mgui.server.port", 5555);
        pngFilter = Integer.getInteger("mgui.png.filter", 0);
        pngCompression = Integer.getInteger("mgui.png.compression", 9);
        pngEncoder = serverMode ? new PngEncoder() : null;
    }

    public EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Formats bytes as kilobytes with one decimal, padded by up to two leading spaces to line up
     * columns. Example: 1536 is below both thresholds and gets two spaces, 1536/1024 = 1 and
     * 512*10/1024 = 5, giving "  1.5Kb \t(1536) bytes.".
     */
    private String convMemory(long val) {
        String memPref = "";
        // align in cols
        if (val < 1024L * 1000) {
            memPref += (' ');
        }
        if (val < 1024L * 10000) {
            memPref += (' ');
        }
        return memPref + (val / 1024) + "." + ((val % 1024) * 10 / 1024) + "Kb \t(" + val + ") bytes.";
    }

    /**
     * Runs System.gc twice with 100 ms pauses before sampling, so that used memory (total minus
     * free) is measured after collection. An interrupt only cuts the wait short.
     */
    public String getMemUsage() {
        String msg = "mGUI-AWT Memory usage...\n";

        try {
            for (int i = 0; i < 2; ++i) {
                System.gc();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
        }
        long total = Runtime.getRuntime().totalMemory();
        long left = Runtime.getRuntime().freeMemory();
        long used = total - left;

        msg += "  mGUI USED Memory : " + convMemory(used) + '\n';
        msg += "  Java Total Memory: " + convMemory(total) + '\n';
        return msg;
    }

    /**
     * Logs the current memory usage.
     */
    protected void debug_DumpMemUsage() {
        PGUIUtilities.log(3, getMemUsage());
    }
    
    /**
     * Dumps the images info hashtable to a file in the working directory.
     */
    protected void debug_DumpImagesHash() {
        // A null or empty table only logs. Otherwise each image key is written with the dump
        // string stored as its value. A write failure is logged, and the completion message is
        // logged in either case.
        Hashtable ht = ImageAWT.allImgs;
        if (ht == null || ht.size() == 0) {
            PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs [No images in hashtable]!");
            return;
        }
        Date date = new Date(System.currentTimeMillis());
        DateFormat df = new SimpleDateFormat("HH.mm.ss.SSS", Locale.US);
        String fn = new StringBuffer().append(new File(".").getAbsolutePath()).append(
                File.separator).append("imageawt_allImgs_").append(
                df.format(date)).append("_.txt").toString();
        PGUIUtilities.log(3, new StringBuffer()
                .append("[DEBUG Commands]Dump ImageAWT.allImgs:").append("").append(
                        Integer.toHexString(ht.hashCode())).append(" len: ").append(ht.size())
                .append("\r\nto file: ").append(fn).toString());
        try (FileOutputStream fos = new FileOutputStream(fn)) {
            Enumeration enm = ht.keys();
            while (enm.hasMoreElements()) {
                ImageAWT ima = (ImageAWT) enm.nextElement();
                String dump = (String) ht.get(ima);
                String out = new StringBuffer().append("ImageAWT: ").append(ima)
                        .append("\r\nDump: ").append(dump).append("\r\n").toString();
                PGUIUtilities.log(-2, "Write img: " + ima);
                fos.write(out.getBytes());
            }
        } catch (Exception e) {
            PGUIUtilities.log(1, "[DEBUG Commands]Faild to dump...", e);
        }
        PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs DONE.");
    }

    /**
     * Clears the images info hashtable.
     */
    protected void debug_ClearImagesHash() {
        // Logs the table's identity hash and size before clearing it. A null table is reported as
        // "null" and nothing else happens.
        Hashtable ht = ImageAWT.allImgs;
        PGUIUtilities.log(3, new StringBuffer().append("[DEBUG Commands]Clear ImageAWT.allImgs: ").append(
                (ht == null) ? "null" : new StringBuffer().append("").append(
                        Integer.toHexString(ht.hashCode())).append(" len: ").append(ht.size())
                        .toString()).toString());
        if (ht != null) {
            ht.clear();
        }
    }

    /**
     * Executes the debugging command identified by the given command string.
     */
    public Object execEnvCommand(Object command) {

        // Memory usage command impl.
        if (command == "EC_GET_MEM_USAGE") {
            // Commands are matched by reference (==), so only the identical String instance, such
            // as the same compile-time literal, selects a branch. An equal string built at run
            // time falls through and gets null. Only EC_GET_MEM_USAGE returns a value.
            return getMemUsage();
        }

        // Image related commands impl.

        else if (command == "EC_IMG_CLEAR") {
            debug_ClearImagesHash();
        } else if (command == "EC_IMG_DUMP") {
            debug_DumpImagesHash();
        }

        return null;
    }

    /**
     * The canvas the desktop is shown on. AWT input is remapped and posted to the owner's queues,
     * and resize events grow the double buffer and resize the desktop. Every handler returns early
     * while no desktop is current.
     */
    protected static class DesktopCanvas extends Canvas implements Runnable {

        /**
         * Last size seen in a component event. paint uses it when there is no clip, and run uses
         * it to resize the desktop, so it stays null until the first component event.
         */
        Dimension size;

        /**
         * Kept in step by reshape, which AWT reaches from setSize and setBounds, so updateDisplay
         * and getDesktopOrientation can read the size without calling getSize.
         */
        int width, height;

        /**
         * Modifiers captured at the last mouse press, reused for drag events.
         */
        protected int dragMods;

        private final EnvImpl2 owner;

        public DesktopCanvas(EnvImpl2 owner) {
            this.owner = owner;
            dragMods = 0;
            // enableEvents makes AWT deliver these event types to the process* overrides below
            // without any listener being registered.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
        }

        public void addNotify() {
            super.addNotify();
        }

        public void reshape(int x, int y, int width, int height) {
            super.reshape(x, y, width, height);
            this.width = width;
            this.height = height;
        }

        /**
         * With double buffering the screen is refreshed just by copying awtBuffer. Otherwise the
         * desktop repaints the clip area, or the whole last known size when there is no clip.
         */
        public void paint(java.awt.Graphics g) {
            //-- hardware double buffer
            if (HWDB) {
                g.drawImage(owner.awtBuffer, 0, 0, null);
            } else {
                PComponent desk = currentDesktop;
                if (desk == null) {
                    return;
                }
                java.awt.Rectangle r = g.getClipBounds();
                desk.repaint(r == null ? 0 : r.x, r == null ? 0 : r.y, r == null ? size.width : r.width, r == null ? size.height : r.height);
            }
        }

        protected void processMouseEvent(java.awt.event.MouseEvent evnt) {
            super.processMouseEvent(evnt);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + evnt);
            }
            Desktop desk = currentDesktop;
            if (desk == null) {
                return;
            }
            int awtMod = evnt.getModifiers();
            // keep the key modifier bits and map the AWT buttons to the mGUI button masks
            int mod = awtMod & 0xe3;
            // Each held AWT button adds its own mGUI mask bit, so pressing two buttons together
            // sets two bits.
            if ((awtMod & InputEvent.BUTTON1_MASK) != 0) {
                mod |= 0x40;
            }
            if ((awtMod & InputEvent.BUTTON2_MASK) != 0) {
                mod |= 0x100;
            }
            if ((awtMod & InputEvent.BUTTON3_MASK) != 0) {
                mod |= 0x80;
            }
            // A press stores the remapped modifiers for later drags and moves keyboard focus to
            // the canvas, so key events follow a click.
            if (evnt.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) {
                dragMods = mod;
                owner.desktopCanvas.requestFocus();
            }
            // The mGUI event keeps AWT's id, time, position, click count and popup flag; only the
            // modifiers are remapped. It goes through owner.postEvent, so it is dropped while no
            // event queue exists.
            MouseEvent nevnt = new MouseEvent(desk, evnt.getID(), evnt.getWhen(), mod, evnt.getX(), evnt.getY(), evnt.getClickCount(), evnt.isPopupTrigger());
            owner.postEvent(nevnt);
        }

        protected void processMouseMotionEvent(java.awt.event.MouseEvent evnt) {
            super.processMouseMotionEvent(evnt);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + evnt);
            }
            Desktop desk = currentDesktop;
            if (desk == null) {
                return;
            }
            int mod;
            // Drags reuse the modifiers stored at the press instead of remapping the drag event's
            // own, so a drag carries the same button bits as the press that started it. Plain
            // moves are remapped the same way as in processMouseEvent.
            if (evnt.getID() == java.awt.event.MouseEvent.MOUSE_DRAGGED) {
                mod = dragMods;
            } else {
                int awtMod = evnt.getModifiers();
                mod = awtMod & 0xe3;
                if ((awtMod & InputEvent.BUTTON1_MASK) != 0) {
                    mod |= 0x40;
                }
                if ((awtMod & InputEvent.BUTTON2_MASK) != 0) {
                    mod |= 0x100;
                }
                if ((awtMod & InputEvent.BUTTON3_MASK) != 0) {
                    mod |= 0x80;
                }
            }
            MouseEvent nevnt = new MouseEvent(desk, evnt.getID(), evnt.getWhen(), mod, evnt.getX(), evnt.getY(), evnt.getClickCount(), evnt.isPopupTrigger());
            owner.postEvent(nevnt);
        }

        protected void processKeyEvent(java.awt.event.KeyEvent evnt) {
            super.processKeyEvent(evnt);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + evnt);
            }
            Desktop desk = currentDesktop;
            if (desk == null) {
                return;
            }
            // The event is built before the debug shortcuts run, and shortcut keys are still
            // delivered to the GUI afterwards.
            KeyEvent nevnt = new KeyEvent(desk, evnt.getID(), evnt.getWhen(), evnt.getModifiers(), evnt.getKeyCode(), evnt.getKeyChar());
            processCustomCommands(evnt.getID(), evnt.getModifiers(), evnt.getKeyCode());
            EventQueue evtHandler = owner.eventQueue;
            if (evtHandler == null) {
                return;
            }
            // With nothing focused, the event is sourced at the desktop and posted to the main
            // queue. With a focused PComponent whose controller has a started queue, it goes to
            // that queue instead, or to the main queue if the controller gives back null.
            Focusable focComp = FocusManager.getShared().getFocusable();
            if (focComp == null) {
                if (currentDesktop != null) {
                    nevnt.setSource(currentDesktop);
                }
            } else {
                nevnt.setSource(focComp);
                if (focComp instanceof PComponent) {
                    PComponent component = (PComponent) focComp;
                    EventQueueController queueController = PGUIUtilities.getEventQueueControllerFor(component);
                    if (queueController != null && queueController.isEventQueueStarted()) {
                        EventQueue queue = (EventQueue) queueController.getEventQueueObject();
                        evtHandler = queue == null ? evtHandler : queue;
                    }
                }
            }
            evtHandler.postEvent(nevnt);
        }

        /**
         * Processes host specific command and key events.
         * 
         * @param eventId
         *            the java.awt.event.KeyEvent id
         * @param modifiers
         *            the modifiers associated with this java.awt.event.KeyEvent
         * @param keyCode
         *            the java.awt.event.KeyEvent virtual key code
         */
        protected void processCustomCommands(int eventId, int modifiers, int keyCode) {
            // Only KEY_PRESSED is checked, so each shortcut fires once per press and not again on
            // the typed or released events of the same keystroke.
            if (eventId != java.awt.event.KeyEvent.KEY_PRESSED) // ignores all other
                // events
                return;
            // --------------------------------
            // Dump Memory usage of desktop
            if (keyCode == CUSTOM_MEM_USAGE_KEY && (modifiers & CUSTOM_MEM_USAGE_MODS) == CUSTOM_MEM_USAGE_MODS) {
                owner.debug_DumpMemUsage();
            }
            // --------------------------------
            // Clear images hashtable
            if (keyCode == CUSTOM_PIXMAP_CLEAR_KEY && (modifiers & CUSTOM_PIXMAP_CLEAR_MODS) == CUSTOM_PIXMAP_CLEAR_MODS) {
                owner.debug_ClearImagesHash();
            }
            // --------------------------------
            // Save/Dump images hashtable
            if (keyCode == CUSTOM_PIXMAP_SAVE_KEY && (modifiers & CUSTOM_PIXMAP_SAVE_MODS) == CUSTOM_PIXMAP_SAVE_MODS) {
                owner.debug_DumpImagesHash();
            }
            // --------------------------------
            // Dump component tree
            if (keyCode == CUSTOM_DUMP_TREE && (modifiers & CUSTOM_DUMP_TREE_MODS) == CUSTOM_DUMP_TREE_MODS) {
                Env.debug_DumpPComponentTree(currentDesktop);
            }
        }

        protected void processComponentEvent(ComponentEvent evnt) {
            super.processComponentEvent(evnt);
            // The size is re-read on every component event, moves included, before the buffer and
            // the desktop are updated.
            size = getSize();

            //-- hardware double buffer			
            if (HWDB && getParent().isVisible()) {
                // The buffer is only grown while the parent container is visible.
                getBuffer(size);
            }
            ///////////////////////////////
            // NOTE: if desktop exists
            if (owner.getCurrentDesktop() != null) {
                // The desktop resize is not done in this AWT handler but deferred to run() through
                // PGUIUtilities.invokeLater.
                PGUIUtilities.invokeLater(this);
            }
            //-- hardware double buffer			
            if (HWDB && currentDesktop != null)
                currentDesktop.repaint();
            ///////////////////////////////
        }

        /**
         * Resizes the desktop to whatever size the latest component event stored by the time this
         * runs, so several quick resizes end at the last size.
         */
        public void run() {
            PComponent desktop = owner.getCurrentDesktop();
            if (desktop != null) {
                desktop.setSize(size.width, size.height);
            }
        }

        //-- hardware double buffer			
        protected java.awt.Image getBuffer(Dimension size) {
            // The buffer only grows. Example: with an 800x600 buffer and a new size of 1024x500, w
            // becomes 1024 and h stays 600, the old image is flushed, and a 1024x600 image
            // replaces it. A request no larger than the current buffer returns it unchanged.
            if (owner.awtBuffer == null || owner.awtBuffer.getWidth(null) < size.width || owner.awtBuffer.getHeight(null) < size.height) {
                int w = size.width, h = size.height;
                if (owner.awtBuffer != null) {
                    w = w < owner.awtBuffer.getWidth(null) ? owner.awtBuffer.getWidth(null) : w;
                    h = h < owner.awtBuffer.getHeight(null) ? owner.awtBuffer.getHeight(null) : h;
                    owner.awtBuffer.flush();
                }
                owner.awtBuffer = createImage(w, h);
            }
            return owner.awtBuffer;
        }

    }

    /**
     * The field is read once into a local, so the null check and the call use the same queue.
     * Events posted before createDesktop are dropped silently.
     */
    public void postEvent(Event evnt) {
        EventQueue evtHandler = eventQueue;
        if (evtHandler == null)
            return;
        evtHandler.postEvent(evnt);
    }

    //-- hardware double buffer                                                           
    java.awt.Image awtBuffer;

    /**
     * 32-bit pixels with red, green and blue masks in the low three bytes and the alpha mask in
     * the top byte.
     */
    ColorModel rgbColorModel = new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000);
    protected String text;
    protected Image icon;

    /**
     * Makes the double buffer at least as large as the canvas's current size, then returns it.
     * desktopCanvas must already exist.
     */
    public java.awt.Image getBuffer() {
        return desktopCanvas.getBuffer(desktopCanvas.getSize());
    }

    /**
     * Created by createDesktop, and only while no AWT container is set.
     */
    DesktopCanvas desktopCanvas;

    Insets awtInsets;

    public Object getEventQueueObject() {
        return eventQueue;
    }

    /**
     * These delegate straight to eventQueue, which createDesktop creates, so calling them earlier
     * throws a NullPointerException.
     */
    public Thread getEventQueueThread() {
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
     * Global Env defaults override the request: a set defaultFontName replaces the name, a
     * defaultFontSize inside [MIN_FONT_SIZE, MAX_FONT_SIZE] replaces the size, and a non-negative
     * defaultFontStyle replaces the style. Any remaining size is then clamped into that range.
     */
    public synchronized Font getFont(String name, int size, int style) {
        if (Env.defaultFontName != null) {
            name = Env.defaultFontName;
        }
        if (Env.defaultFontSize >= Env.MIN_FONT_SIZE && Env.defaultFontSize <= Env.MAX_FONT_SIZE) {
            size = Env.defaultFontSize;
        }
        if (size < Env.MIN_FONT_SIZE) {
            size = Env.MIN_FONT_SIZE;
        } else if (size > Env.MAX_FONT_SIZE) {
            size = Env.MAX_FONT_SIZE;
        }
        if (Env.defaultFontStyle >= 0) {
            style = Env.defaultFontStyle;
        }

        // The hasher is the cache key. On a hit with a live font it is recycled. On a miss it is
        // stored as the key, so it must not be recycled afterwards. A disposed cached font is
        // replaced under the same key.
        DataHasher hasher = DataHasher.getDataHasher();
        hasher.setData(name, size, style);
        // efficient fonts creation
        FontAWT f = cachedFonts == null ? null : (FontAWT) cachedFonts.get(hasher);
        if (f != null && !f.isDisposed()) {
            DataHasher.recycle(hasher);
        } else {
            java.awt.Font font = new java.awt.Font(name, style, size);
            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            // A height below 1 is taken to mean the family did not resolve, so the empty family
            // name is tried with the same style and size. The FontAWT still records the requested
            // name.
            if (metrics.getHeight() < 1) { // if the dimensions are not ok !!
                // try the default font for this
                font = new java.awt.Font("", style, size);
                metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            }
            f = new FontAWT(font, metrics, name);
            if (cachedFonts == null) {
                cachedFonts = new com.zalnoren.mgui.utils.Hashtable(3);
            }
            cachedFonts.put(hasher, f);
        }
        return f;
    }

    /**
     * Builds an AWT image over the pixel array with the given row stride. When imageAnimate is on,
     * the MemoryImageSource is marked animated so it can deliver further frames after the first.
     */
    public Image createImage(int[] rgb, int xSize, int ySize, int scansize) {
        MemoryImageSource imgsrc = new MemoryImageSource(xSize, ySize, rgb, 0, scansize);
        if (imageAnimate) {
            imgsrc.setAnimated(true);
        }
        java.awt.Image img = Toolkit.getDefaultToolkit().createImage(imgsrc);
        return new ImageAWT(img, img.getSource());
    }

    /**
     * Unless the Env decoders are forced, tries AWT first. A reflective URLImageSource is used
     * when available, otherwise Toolkit.getImage. A null AWT image goes to the Env decoders when
     * they are enabled, a missing producer yields null, and an image whose size stays unknown is
     * decoded again from the URL's stream.
     */
    public Image createImage(URL url) {
        if (url == null) {
            return null;
        }
        if (MGUI_IMAGE_DECODERS_FORCE) {
            return super.createImage(url);
        }
        java.awt.Image awtImg = null;
        if (urlConstructor != null) {
            // try to optimize
            try {
                // Any reflection failure is only logged in image debug mode and leaves awtImg
                // null, so Toolkit.getImage is tried next.
                ImageProducer ip = (ImageProducer) urlConstructor.newInstance(url);
                awtImg = Toolkit.getDefaultToolkit().createImage(ip);
            } catch (Throwable t) {
                if (imageDebug) {
                    PGUIUtilities.log(4,
                            "AWT REFLECTION HAS FAILED: " + url + ", exception: " + t);
                }
            }
        }
        if (awtImg == null) {
            awtImg = Toolkit.getDefaultToolkit().getImage(url);
        }
        if (awtImg == null) { // failed to load !!
            if (imageDebug) {
                PGUIUtilities.log(4, "AWT HAS FAILED <null>: "
                        + url);
            }
            if (MGUI_IMAGE_DECODERS_ENABLED) {
                return super.createImage(url);
            }
            return null;
        }
        ImageProducer ip = awtImg.getSource();
        if (ip == null) {
            try {
                awtImg.flush();
            } catch (Throwable t) {
                // ignore
            }
            return null;
        }
        // ImageLoader builds the ImageAWT. A width or height of -1 afterwards is treated as a
        // failed load, and that image is disposed before the stream fallback.
        Image img = new ImageLoader(awtImg, url).getImage();
        if (awtImg.getWidth(null) != -1 && awtImg.getHeight(null) != -1) {
            ((ImageAWT) img).setupConsumerFor(ip);
        } else { // failed to load !!
            if (imageDebug) {
                PGUIUtilities.log(4,
                        "AWT HAS FAILED: " + url);
            }
            ((ImageAWT) img).disposeQuiet();
            try {
                // fall back to decoding the stream by its file extension
                String file = url.getFile();
                int i = file.lastIndexOf('.');
                // The extension is the text after the last dot of the URL's file part, lowercased:
                // "/img/Logo.PNG" gives "png". With no dot the extension is null.
                String ext = i != -1 ? file.substring(i + 1, file.length())
                        .toLowerCase() : null;
                // The stream is decoded through the createImage(InputStream, ...) overload. Any
                // exception in this fallback is logged in debug mode and makes the result null.
                img = createImage(url.openStream(), null, ext);
                img.getWidth();
                img.getHeight();
                ((ImageAWT) img).setupConsumerFor(ip);
            } catch (Throwable t) {
                img = null;
                if (imageDebug) {
                    PGUIUtilities.log(1, "", t);
                }
            }
        }
        return img;
    }

    /**
     * With the Env decoders not forced, the whole stream is read into memory and handed to the
     * byte-array overload.
     */
    public Image createImage(InputStream is, String mimetype, String extension) {
        if (is == null) {
            return null;
        }
        if (MGUI_IMAGE_DECODERS_FORCE) {
            return super.createImage(is, mimetype, extension);
        }
        byte[] data = StreamUtils.readData(is);
        return createImage(data, mimetype, extension);
    }

    /**
     * Same flow as the URL overload, but the AWT image comes from Toolkit.createImage on the
     * bytes. The fallback decodes the same bytes with the inherited Env decoders.
     */
    public Image createImage(byte[] data, String mimetype, String extension) {
        if (data == null) {
            return null;
        }
        if (MGUI_IMAGE_DECODERS_FORCE) {
            return super.createImage(data, mimetype, extension);
        }
        java.awt.Image awtImg = Toolkit.getDefaultToolkit().createImage(data);
        if (awtImg == null) { // failed to load !!
            if (imageDebug) {
                PGUIUtilities.log(4,
                        "AWT HAS FAILED <null>: " + data.length);
            }
            if (MGUI_IMAGE_DECODERS_ENABLED) {
                return super.createImage(data, mimetype, extension);
            }
            return null;
        }
        ImageProducer ip = awtImg.getSource();
        if (ip == null) { // failed to load !!
            try {
                awtImg.flush();
            } catch (Throwable t) {
                // ignore
            }
            return null;
        }
        Image img = new ImageLoader(awtImg).getImage();
        if (awtImg.getWidth(null) != -1 && awtImg.getHeight(null) != -1) {
            ((ImageAWT) img).setupConsumerFor(ip);
        } else { // failed to load !!
            if (imageDebug) {
                PGUIUtilities.log(4,
                        "AWT HAS FAILED: " + data.length);
            }
            ((ImageAWT) img).disposeQuiet();
            // Unlike the URL path, this fallback is skipped entirely when the Env decoders are
            // disabled, and null is returned.
            if (!MGUI_IMAGE_DECODERS_ENABLED) {
                return null;
            }
            try {
                img = super.createImage(data, mimetype, extension);
                img.getWidth();
                img.getHeight();
                ((ImageAWT) img).setupConsumerFor(ip);
            } catch (Throwable t) {
                img = null;
                if (imageDebug) {
                    PGUIUtilities.log(1, "", t);
                }
            }
        }
        return img;
    }

    /**
     * This environment produces no 8-bit images; the method always returns null.
     */
    public Image createImage8(byte[] data, int offset, int size) {
        return null;
    }

    /**
     * The offscreen image comes from the canvas, so desktopCanvas must exist, and AWT gives images
     * only for a displayable component.
     */
    public Image createImage(int w, int h) {
        java.awt.Image img = desktopCanvas.createImage(w, h);
        return new ImageAWT(img, img.getSource());
    }

    public String getDesktopText() {
        return text;
    }

    /**
     * A null text is stored as the empty string; the icon is stored as given, null included.
     */
    public void setDesktopTextIcon(String text, Image image) {
        this.text = text == null ? "" : text;
        icon = image;
    }

    public void setDesktopState(Integer state) {
    }

    /**
     * No state is tracked: setDesktopState ignores its argument, and this always reports -1.
     */
    public Integer getDesktopState() {
        return new Integer(-1);
    }

    public String getOverlayName() {
        return "AWT";
    }

    /**
     * Read by the server reader thread on every loop pass, so destroyDesktop clearing
     * desktopCreated also ends input reading.
     */
    boolean isDesktopCreated() {
        return desktopCreated;
    }

    /**
     * Closes both sockets and swallows errors, but leaves the fields set. The reader thread clears
     * outputSocket once its loop ends.
     */
    private void closeServerConnection() {
        try {
            if (outputSocket != null) {
                outputSocket.close();
            }
        } catch (Throwable t) {
            // ignore
        }
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (Throwable t) {
            // ignore
        }
    }

    // hardware double buffer !!
    public void updateDisplay(int x, int y, int w, int h) {

        // Nothing happens when updateDisplayEnabled or HWDB is off. Without HWDB, getGraphics
        // paints straight onto the canvas, so there is no buffer to push.
        if (updateDisplayEnabled) {

            // hardware double buffer !!
            if (HWDB) {
                // In server mode the local canvas is still repainted; after that the whole buffer
                // is also sent to the socket client.
                if (serverMode) {
                    desktopCanvas.repaint(x, y, w, h);

                    if (outputSocket == null) {

                        try {
                            PGUIUtilities.log(3, "Starting mGUI server at port: " + serverPort);
                            // Listens only on the loopback interface with a backlog of 50. accept
                            // blocks the calling thread until a client connects, so the first
                            // server-mode update stalls here until then.
                            serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
                            PGUIUtilities.log(3, "Waiting for a client...");
                            outputSocket = serverSocket.accept();
                            PGUIUtilities.log(3, "Client accepted!");

                            outputStream = new BufferedOutputStream(outputSocket.getOutputStream());

                            inputStream = new BufferedInputStream(outputSocket.getInputStream(), 16 + 12);

                            endInput = false;
                            final InputStream finalIS = inputStream;

                            // The reader thread parses fixed-layout input records from the client
                            // and posts them to this environment's queue until the desktop is
                            // destroyed or endInput is set.
                            Thread readThread = new Thread(new Runnable() {
                                public void run() {
                                    while (isDesktopCreated() && !endInput) {
                                        // try to receive input
                                        try {
                                            // A negative read means the peer closed the
                                            // connection. It is turned into an EOFException so the
                                            // I/O branch below ends the loop.
                                            int read = finalIS.read();
                                            if (read < 0) {
                                                throw new java.io.EOFException("Connection closed");
                                            }
                                            byte id = (byte) read;

                                            // After the tag come int id, long time, int modifiers,
                                            // int x, int y, int click count and one popup byte.
                                            // This is the argument order of the MouseEvent
                                            // constructor in processMouseEvent, 29 bytes in all.
                                            if (id == MOUSE_EVENT_ID) {    // mouse event received
                                                // process mouse event...
                                                EnvImpl2.this.postEvent(
                                                        new MouseEvent(
                                                                EnvImpl2.this.getCurrentDesktop(),
                                                                StreamUtils.readInt(finalIS, false),
                                                                StreamUtils.readLong(finalIS, false),
                                                                StreamUtils.readInt(finalIS, false),
                                                                StreamUtils.readInt(finalIS, false),
                                                                StreamUtils.readInt(finalIS, false),
                                                                StreamUtils.readInt(finalIS, false),
                                                                (0xff & finalIS.read()) != 0));
                                            } else if (id == KEY_EVENT_ID) {    // key event received
                                                // process key event...
                                                EnvImpl2.this.postEvent(
                                                        new KeyEvent(
                                                                EnvImpl2.this.getCurrentDesktop(),
                                                                StreamUtils.readInt(finalIS, false),
                                                                StreamUtils.readLong(finalIS, false),
                                                                StreamUtils.readInt(finalIS, false),
                                                                StreamUtils.readInt(finalIS, false),
                                                                (char) StreamUtils.readInt(finalIS, false)));

                                                // Key records carry id, time, modifiers, key code
                                                // and character as 4+8+4+4+4 = 24 bytes. These 4
                                                // skipped bytes plus the 1 below bring them to 29,
                                                // the length of a mouse record.
                                                StreamUtils.readInt(finalIS, false);    // skip 4 bytes from the input stream

                                                finalIS.read();    // skip 1 byte (mouse event specific) 
                                            }
                                        } catch (Throwable t) {
                                            // socket connection exception
                                            if (t instanceof java.io.IOException) {
                                                // Only I/O errors stop reading. Any other exception,
                                                // such as one thrown while building an event, is
                                                // logged, and the loop reads the next record.
                                                PGUIUtilities.log(
                                                        1,
                                                        "Connection error: " + t.getMessage());

                                                if (DEBUG) {
                                                    PGUIUtilities.log(1, "", t);
                                                }
                                                endInput = true;
                                            } else {
                                                PGUIUtilities.log(1, "", t);
                                            }
                                        }
                                    }
                                    // The sockets are closed and outputSocket is cleared, so the
                                    // next updateDisplay call opens a new server socket and waits
                                    // for another client.
                                    closeServerConnection();
                                    outputSocket = null;
                                }
                            }
                            );

                            readThread.start();
                        } catch (Throwable th) {
                            // If opening or accepting failed, outputSocket stays null, so the next
                            // update tries again.
                            PGUIUtilities.log(1, "Error: " + th.getMessage());

                            if (DEBUG) {
                                PGUIUtilities.log(1, "", th);
                            }
                        }
                    }

                    // The dirty area is clipped to the canvas. An empty result, or a session
                    // marked ended, sends nothing.
                    Rectangle r =
                            Rectangle.getRectangle(0, 0, desktopCanvas.width, desktopCanvas.height);

                    PGUIUtilities.computeIntersection(x, y, w, h, r);

                    if (r.isEmpty() || endInput) {
                        Recycler.recycle(r);
                        return;
                    }

                    // The frame always covers the whole canvas from the origin, whatever area was
                    // dirty, so the header's x and y are always zero.
                    x = 0;
                    y = 0;
                    w = desktopCanvas.width;
                    h = desktopCanvas.height;

                    Image screenImage = serverScreenImage;
                    Graphics graphics = screenImage.getGraphics();

                    try {
                        int count = 0;

                        // Big-endian encoding: x = 258 would give the bytes 0, 0, 1, 2. Here both
                        // values are 0, so eight zero bytes go out.
                        serverXYBuf[count++] = (byte) ((x >>> 24) & 0xFF);
                        serverXYBuf[count++] = (byte) ((x >>> 16) & 0xFF);
                        serverXYBuf[count++] = (byte) ((x >>> 8) & 0xFF);
                        serverXYBuf[count++] = (byte) ((x >>> 0) & 0xFF);
                        serverXYBuf[count++] = (byte) ((y >>> 24) & 0xFF);
                        serverXYBuf[count++] = (byte) ((y >>> 16) & 0xFF);
                        serverXYBuf[count++] = (byte) ((y >>> 8) & 0xFF);
                        serverXYBuf[count++] = (byte) ((y >>> 0) & 0xFF);

                        outputStream.write(serverXYBuf);
                        outputStream.flush();

                        screenImage.disposeCache();

                        long tick = PGUIUtilities.getTickCount();

                        pngEncoder.setImage(screenImage);
                        pngEncoder.setCompressionLevel(pngCompression);
                        pngEncoder.setFilter(pngFilter);

                        // The PNG bytes follow the header with no length prefix, so a client has
                        // to find where a frame ends from the PNG data itself.
                        byte[] data = pngEncoder.pngEncode(false);

                        outputStream.write(data);
                        outputStream.flush();

                        if (DEBUG) {
                            PGUIUtilities.log(
                                    4,
                                    "Encode time: " + (PGUIUtilities.getTickCount() - tick));
                        }
                    } catch (Throwable th) {
                        // Any send failure ends the session: endInput stops further frames and the
                        // reader loop, and the sockets are closed.
                        PGUIUtilities.log(1, "Error: " + th.getMessage());

                        if (DEBUG) {
                            PGUIUtilities.log(1, "", th);
                        }
                        endInput = true;
                        closeServerConnection();
                    } finally {
                        // Runs on every path past the clip check, so the graphics and the
                        // rectangle are always released.
                        graphics.dispose();

                        Graphics.recycle(graphics);

                        Recycler.recycle(r);
                    }
                } else {
                    // Without server mode the dirty area is just repainted on the canvas, and
                    // paint copies it from awtBuffer.
                    desktopCanvas.repaint(x, y, w, h);
                }
            }
        }
    }

    // hardware double buffer !!
    public boolean isHWDBSupported() {
        return HWDB;
    }

    // hardware double buffer !!
    public boolean isHWDBEnabled() {
        return HWDB;
    }

    /**
     * Adds the canvas that createDesktop built, so createDesktop must run first. The stored cursor
     * is applied right away.
     */
    public void setAwtContainer(Container c) {
        awtContainer = c;
        awtContainer.add(desktopCanvas);
        awtContainer.setCursor(new Cursor(cursor));
    }

    public Container getAwtContainer(Container cont) {
        return awtContainer;
    }

    public int getCursor() {
        return cursor;
    }

    /**
     * Only a changed value is applied. Without a container the value is stored and applied later
     * by setAwtContainer.
     */
    public void setCursor(int cur) {
        if (cursor != cur) {
            cursor = cur;
            if (awtContainer != null) {
                awtContainer.setCursor(new Cursor(cursor));
            }
        }
    }

    // 
    // overriden methods for X11 and native usage
    public int getMainWindowHandle() {
        // AWTInfo is refreshed from the canvas only while a desktop exists. Otherwise the handle
        // is whatever AWTInfo last held.
        if (desktopCreated) {
            AWTInfo.getDisplayInfo(desktopCanvas);
        }
        return AWTInfo.getMainWindowHandle();
    }

    public int getX11Display() {
        if (desktopCreated) {
            AWTInfo.getDisplayInfo(desktopCanvas);
        }
        return AWTInfo.getXDisplay();
    }

    public Desktop getCurrentDesktop() {
        return currentDesktop;
    }

    /**
     * Only a real change does anything. The old desktop is deactivated and the new one activated
     * and sized before listeners are notified.
     */
    public void setCurrentDesktop(Desktop desk) {
        if (currentDesktop != desk) {
            if (currentDesktop != null)
                currentDesktop.setActivated(false);

            // Pending paint and validate work queued for the old desktop is dropped before the
            // switch.
            RepaintManager.getShared().removeAllFromPaintQueue();
            RepaintManager.getShared().removeAllFromValidateQueue();
            
            Desktop old = currentDesktop; 
            currentDesktop = desk;
            
            if (currentDesktop != null) {
                currentDesktop.setActivated(true);

                // The new desktop is sized to the canvas bounds. These are null while no AWT
                // container is set, and then its size is left alone.
                Rectangle r = getDesktopBounds();
                if (r != null)
                    currentDesktop.setSize(r.width, r.height);
            } else {
                desktopCanvas.repaint();            
            }
            
            firePropertyChange("currentDesktop", old, currentDesktop);
        }
    }

    /**
     * Returns 1 only for a canvas taller than it is wide: 320x480 gives 1, while 480x320 or a
     * square canvas gives 0, as does a missing canvas.
     */
    public int getDesktopOrientation() {
        return desktopCanvas != null // the canvas may not be created yet
                && desktopCanvas.width < desktopCanvas.height ?
                1
                : 0;
    }

    /*
     * @see com.zalnoren.mgui.Env#repaint()
     */
    public void repaint() {
        // Paints the whole desktop synchronously into a fresh graphics from getGraphics, then
        // disposes and recycles it. Nothing happens without a desktop or a container.
        if (currentDesktop != null) {
            Graphics g = getGraphics();
            if (g != null) {
                currentDesktop.paint(g);
                g.dispose();
                Recycler.recycle(g);
            }
        }
    }
    
    /*
     * @see com.zalnoren.mgui.Env#repaint(int, int, int, int)
     */
    public void repaint(int x, int y, int width, int height) {
        if (currentDesktop != null) {
            Graphics g = getGraphics();
            if (g != null) {
                // The clip limits drawing to the given area, but the desktop still receives a full
                // paint call.
                g.clipRect(x, y, width, height);
                currentDesktop.paint(g);
                g.dispose();
                Recycler.recycle(g);
            }
        }
    }

    /**
     * With HWDB the wrapper draws into awtBuffer at its full size; otherwise it draws on the
     * canvas at its current size. Without a container, the error is logged with a stack trace and
     * null is returned.
     */
    public Graphics getGraphics() {
        if (awtContainer != null) {
            Dimension size = desktopCanvas.getSize();
            GraphicsAWT outputgraph = null;

            java.awt.Graphics g = HWDB ? awtBuffer.getGraphics() : desktopCanvas.getGraphics();

            if (g != null) {
                try {
                    outputgraph = GraphicsAWT
                            .getGraphics(HWDB ? g.create(0, 0, awtBuffer.getWidth(null), awtBuffer
                                    .getHeight(null)) : g.create(0, 0, size.width, size.height));
                } catch (Throwable t) {
                    //ignore
                } finally {
                    // The original AWT graphics is disposed in every case; only the copy from
                    // create lives on inside the wrapper. If wrapping throws, null is returned.
                    g.dispose();
                }
            }
            return outputgraph;
        } else {
            PGUIUtilities.log(2, "You must set AWT container for this overlay!", new Throwable());
        }
        return null;
    }

    /**
     * Bounds are relative to the canvas, at 0,0 with the canvas's size, and null until an AWT
     * container is set. The rectangle comes from Rectangle.getRectangle, the same source
     * updateDisplay recycles into.
     */
    public Rectangle getDesktopBounds() {
        Rectangle bounds = null;
        if (awtContainer != null) {
            java.awt.Rectangle r = desktopCanvas.getBounds();
            if (r != null) {
                bounds = Rectangle.getRectangle(0, 0, r.width, r.height);
            }
        }
        return bounds;
    }

    /**
     * With mgui.exit set to "ignore", the method returns before anything else. Otherwise the
     * desktop is cleared and listeners are told. The process exits unless useSystemExit is off.
     * Before exiting, a created desktop saves the look and feel, stops the GUI threads and
     * detaches the canvas.
     */
    public void destroyDesktop() {
        if ("ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) {
            if (DEBUG) {
                PGUIUtilities.log(4, "[destroyDesktop] Ignore destroy of desktop!");
            }
            return;
        }

        try {
            if (DEBUG) {
                PGUIUtilities.log(4, "[destroyDesktop] Set null current desktop!");
            }
            setCurrentDesktop(null);
        } catch (Throwable exc) {
            if (DEBUG) {
                PGUIUtilities.log(1, "", exc);
            }
        }
        // Fired even when clearing the desktop threw, so listeners always hear of the destroy
        // before any exit.
        firePropertyChange("destroyingDesktop", Boolean.FALSE, Boolean.TRUE);

        if (!useSystemExit) {
            if (DEBUG) {
                PGUIUtilities.log(4, "[destroyDesktop] No system exit!(do not destroy native desktop)");
            }
            return;
        }
        
        if (!desktopCreated) {
            if (DEBUG) {
                PGUIUtilities.log(4, "[destroyDesktop] Execute System exit!(native desktop was not created)");
            }
            PGUIUtilities.log(3, "Desktop destroyed! (" + getOverlayName() + ")");
            System.exit(0);
            return;
        }
        // The look and feel is saved so a later createDesktop can restore it.
        lastLookAndFeel = LookAndFeel.getLookAndFeel();
        LookAndFeel.setLookAndFeel(null);

        try {
            PGUIUtilities.stopAllGUIThreads();
        } catch (Throwable exc) {
            if (DEBUG)
                PGUIUtilities.log(1, "", exc);
        }

        // The canvas is detached only while the container is still visible; the container
        // reference is cleared at the same point.
        if (awtContainer != null && awtContainer.isVisible()) {
            if (desktopCanvas != null) {
                awtContainer.remove(desktopCanvas);
                desktopCanvas.setVisible(false);
            }
            awtContainer = null;
            if (DEBUG) {
                PGUIUtilities.log(4, "[destroyDesktop] AWT desktop is destoryed!", new Throwable());
            }
        }
        desktopCreated = false;
        if (DEBUG) {
            PGUIUtilities.log(4, "[destroyDesktop] Execute System exit!");
        }
        PGUIUtilities.log(3, "Desktop destroyed! (AWT2)");
        System.exit(0);
    }

    /**
     * The canvas is built only when no AWT container is set yet. A saved look and feel is restored
     * if none is active. With HWDB the buffer and its ImageAWT wrapper are prepared. The screen
     * size is only used for the debug log.
     */
    public void createDesktop(int x, int y, int width, int height) {
        if (awtContainer == null) {
            desktopCanvas = new DesktopCanvas(this);
            desktopCanvas.setSize(width, height);
        }
        if (LookAndFeel.getLookAndFeel() == null) {
            LookAndFeel.setLookAndFeel(lastLookAndFeel);
        }
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // hardware double buffer !!
        if (HWDB) {
            // getBuffer goes through the canvas's createImage, which gives null while the canvas
            // is not displayable. A BufferedImage of the requested size is used then.
            if (getBuffer() == null) {
                awtBuffer = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            }
            serverScreenImage = new ImageAWT(awtBuffer, awtBuffer.getSource());
        }

        desktopCreated = true;
        // The queue is created once and reused on later calls. It is not started here;
        // startEventQueueThread does that.
        if (eventQueue == null) {
            eventQueue = new EventQueue("[Desktop]");
        }

        if (DEBUG) {
            PGUIUtilities.log(4, "createDesktop: "
                    + Rectangle.getRectangle((screenSize.width - width) / 2, (screenSize.height - height) / 2, width, height));
        }
    }

    /**
     * Prefers the reflective GraphicsEnvironment family list. A missing method, a failed call or a
     * null result falls back to Toolkit.getFontList.
     */
    public String[] getFontList() {
        String[] result = null;
        try {
            if (getReflectNames != null) {
                try {
                    result = (String[]) getReflectNames.invoke(graphicsEnv, null);
                } catch (Throwable th) {
                    // fall back to the toolkit font list
                }

            }
            if (result != null) {
                return result;
            }
            result = Toolkit.getDefaultToolkit().getFontList();
        } finally {
            // Runs even if the toolkit call in the try threw, retrying it once so a null result is
            // replaced when possible.
            if (result == null) {
                result = Toolkit.getDefaultToolkit().getFontList();
            }
        }
        return result;
    }

    /**
     * Returns null for a null name. Any other name gets fixed size steps from 5 to 32, the four
     * AWT style values 0 to 3 and variable width, whether or not the font is installed.
     */
    public FontInfo getFontInfo(String name) {
        FontInfo inf = null;
        if (name != null) {
            String realName = name;
            java.awt.Font tmp = new java.awt.Font(realName, java.awt.Font.PLAIN, 9);
            inf = new FontInfo(tmp.getName(), new int[]{5, 7, 9, 12, 14, 16, 18, 20, 22, 24, 32}, new int[]{0, 1, 2, 3}, FontInfo.VARIABLE_WIDTH);
        }
        return inf;
    }

    public void startEventQueueThread() {
        eventQueue.start();
    }

    public void stopEventQueueThread() {
        eventQueue.stop();
    }

    /**
     * The object is cast to Event, so any other type throws ClassCastException. order and quick
     * are passed on unchanged, and the call is dropped while no queue exists.
     */
    public void postEventQueueEvent(Object event, int order, boolean quick) {
        EventQueue evtHandler = eventQueue;
        if (evtHandler == null)
            return;

        evtHandler.postEvent((Event) event, order, quick);
    }

    public EventQueueController getEventQueueController() {
        return this;
    }

    public boolean isEventQueueResponding() {
        return eventQueue.isResponding();
    }

    public boolean isEventQueueStarted() {
        return eventQueue.isDispatching();
    }

    public void restartEventQueueThread() {
        eventQueue.restartEventDispatchThread();
    }
}
