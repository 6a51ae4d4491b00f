/*
 * Provides the AWT-backed environment for the mGUI toolkit: one Frame holding one Canvas serves as
 * the native desktop, and the shared current Desktop is painted onto it and fed its input. AWT
 * mouse, key and window events are turned into mGUI events and posted to an EventQueue that
 * createDesktop creates. Painting either goes straight to the canvas or, when HWDB is set, into an
 * off-screen AWT image that the canvas copies to the screen. With HWDB and server mode both on,
 * each display update is also PNG-encoded and streamed to one loopback client, whose input records
 * are read back as events. Images, fonts, cursor and window state are mapped onto AWT as well,
 * with reflection used for APIs that may be absent at runtime.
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
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

public class EnvImpl extends Env implements EventQueueController {

    /**
     * True unless the system property mgui.image.decoders.disable is "true"; when AWT cannot
     * decode an image, it decides whether the inherited mGUI decoders are tried or null is
     * returned.
     */
    protected static final boolean MGUI_IMAGE_DECODERS_ENABLED;
    /**
     * True unless the system property mgui.awt.image.decoders.enable is "true", so by default
     * every createImage overload for URL, stream or bytes goes straight to the superclass decoders
     * and skips AWT.
     */
    protected static final boolean MGUI_IMAGE_DECODERS_FORCE;

    static {
        MGUI_IMAGE_DECODERS_ENABLED = !Boolean.getBoolean("mgui.image.decoders.disable");
        MGUI_IMAGE_DECODERS_FORCE = !Boolean.getBoolean("mgui.awt.image.decoders.enable");
    }

    /**
     * Created once by the first createDesktop and reused after that; several delegation methods
     * below call it without a null check, so they need createDesktop to have run first.
     */
    protected EventQueue eventQueue;
    protected static boolean running = false;
    /**
     * Static, so the canvas event handlers and paint code read the same active desktop without
     * going through an instance.
     */
    protected static Desktop currentDesktop = null;
    protected DesktopFrame desktop;

    /**
     * Reflective handle to GraphicsEnvironment.getAvailableFontFamilyNames, invoked on
     * graphicsEnv; both stay null when the lookup fails, and getFontList then falls back to the
     * Toolkit list.
     */
    protected static Method getReflectNames;
    protected static Object graphicsEnv;


    static {
        // Any failure here, including the class being absent, is swallowed, so loading this class
        // never fails on an older runtime.
        try {
            Class cls = Class.forName("java.awt.GraphicsEnvironment");
            graphicsEnv = cls.getMethod("getLocalGraphicsEnvironment", null).invoke(null, null);
            getReflectNames = cls.getMethod("getAvailableFontFamilyNames", null);
        } catch (Throwable t) {
        }
    }

    /**
     * Cursor type kept even before the frame exists; createDesktop applies it to the new frame.
     */
    protected int cursor;

    boolean serverMode;
    /**
     * Stop flag for the server input thread; that thread sets it on end of stream or on a
     * SocketException, and its loop also ends once the desktop is no longer created.
     */
    boolean endInput;

    /**
     * First byte of each record a server client sends: this value is followed by a mouse event
     * body, KEY_EVENT_ID by a key event body, and any other value is skipped by itself.
     */
    private final static byte MOUSE_EVENT_ID = 0;
    private final static byte KEY_EVENT_ID = 1;

    int serverPort;
    /**
     * Eight-byte header sent before each PNG frame: the x and then the y origin, each written as a
     * big-endian int.
     */
    byte[] serverXYBuf = new byte[8];
    int pngFilter;
    int pngCompression;
    PngEncoder pngEncoder;
    /**
     * Wraps awtBuffer, so in server mode the encoder reads exactly the pixels the desktop painted.
     */
    Image serverScreenImage;
    /**
     * Non-null only while a client is connected; updateDisplay treats null as "accept a new
     * client", and the reader thread sets it back to null when it ends.
     */
    Socket outputSocket;
    ServerSocket serverSocket;


    InputStream inputStream;
    OutputStream outputStream;

    /**
     * True only when the system property mgui.doublebuffer.disable is "true"; it switches on the
     * off-screen buffer path in getGraphics, paint, updateDisplay and processComponentEvent.
     */
    static boolean HWDB = Boolean.getBoolean("mgui.doublebuffer.disable"); //disabled by default.


    /**
     * Debug shortcuts handled in processCustomCommands; each key counts only while both Shift and
     * Alt are held, and other modifiers may also be down.
     */
    static final int CUSTOM_MEM_USAGE_KEY = java.awt.event.KeyEvent.VK_SLASH;
    static final int CUSTOM_MEM_USAGE_MODS = InputEvent.SHIFT_MASK | InputEvent.ALT_MASK;
    static final int CUSTOM_PIXMAP_CLEAR_KEY = java.awt.event.KeyEvent.VK_F1;
    static final int CUSTOM_PIXMAP_CLEAR_MODS = InputEvent.SHIFT_MASK | InputEvent.ALT_MASK;
    static final int CUSTOM_PIXMAP_SAVE_KEY = java.awt.event.KeyEvent.VK_F2;
    static final int CUSTOM_PIXMAP_SAVE_MODS = InputEvent.SHIFT_MASK | InputEvent.ALT_MASK;
    static final int CUSTOM_DUMP_TREE = java.awt.event.KeyEvent.VK_T;
    static final int CUSTOM_DUMP_TREE_MODS = InputEvent.SHIFT_MASK | InputEvent.ALT_MASK;


    /**
     * Extra logging for image loading failures and for every AWT event seen by the frame and
     * canvas.
     */
    static boolean imageDebug = Boolean.getBoolean("mgui.awt.image.debug");
    static boolean eventDebug = Boolean.getBoolean("mgui.awt.event.debug");

    /**
     * Runtime implementation class whose public URL constructor is looked up by reflection so
     * createImage(URL) can build an image producer directly.
     */
    static String urlImageSource = "sun.awt.image.URLImageSource";
    static Constructor urlConstructor;
    /**
     * Controls MemoryImageSource animation in createImage(int[], ...).
     */
    static boolean imageAnimate;
    /**
     * Optional frame title from mgui.title; DesktopFrame uses a fixed default title when it is
     * unset.
     */
    static String TITLE = System.getProperty("mgui.title");


    static {
        // Animation stays on except on runtimes whose java.version starts with "1.1", where it is
        // on only if mgui.awt.image.animate is "true".
        imageAnimate = true;
        String jversion = System.getProperty("java.version");
        if (jversion != null && jversion.startsWith("1.1")) {
            imageAnimate = Boolean.getBoolean("mgui.awt.image.animate");
        }
        try {
            // Caches the URL class in urlClass while it builds the parameter list; if the class or
            // the constructor is missing the error is swallowed and urlConstructor stays null,
            // which makes createImage(URL) use Toolkit.getImage.
            urlConstructor = Class.forName(urlImageSource).getConstructor(new Class[]{EnvImpl.urlClass == null ? (urlClass = classForName("java.net.URL")) : EnvImpl.urlClass});
        } catch (Throwable t) {
        }
    }

    /**
     * Off-screen image used when HWDB is set; it is created and only ever grown by
     * DesktopCanvas.getBuffer.
     */
    java.awt.Image awtBuffer;

    /**
     * Frame insets, set in DesktopFrame.doLayout; createDesktop reads them, so a layout pass has
     * to run before it reshapes the frame.
     */
    Insets awtInsets;
    DesktopCanvas desktopCanvas;
    ColorModel rgbColorModel = new DirectColorModel(32, 0xff0000, 0x00ff00, 0x0000ff,0xff000000);

    protected String text;
    protected Image icon;

    /**
     * Server mode reads its settings here: port mgui.server.port (default 5555), PNG filter
     * mgui.png.filter (default 0) and compression mgui.png.compression (default 9). An encoder is
     * created only when mgui.server is "true".
     */
    public EnvImpl() {
        useBitmapFonts = false;
        serverMode = Boolean.getBoolean("mgui.server");
        serverPort = Integer.getInteger("mgui.server.port", 5555).intValue();
        pngFilter = Integer.getInteger("mgui.png.filter", 0).intValue();
        pngCompression = Integer.getInteger("mgui.png.compression", 9).intValue();
        pngEncoder = serverMode ? new PngEncoder() : null;
    }

    public java.awt.Frame getFrame() {
        return desktop;
    }

    public com.zalnoren.mgui.EventQueue getEventQueue() {
        return eventQueue;
    }

    /**
     * Formats a byte count as kilobytes with one truncated decimal, padded with leading spaces so
     * the columns line up. For example 1536 gets two spaces, since it is below both 1,024,000 and
     * 10,240,000, and gives "  1.5Kb \t(1536) bytes."; 2,048,000 gets one space and gives "
     * 2000.0Kb ...".
     */
    private String convMemory(long memory) {
        String str = "";
        if (memory < 1024 * 1000) {
            str += ' ';
        }
        if (memory < 10 * 1024 * 1000) {
            str += ' ';
        }
        // The decimal digit is the remainder scaled to tenths: (1536 % 1024) * 10 / 1024 = 5120 /
        // 1024 = 5.
        return str + (memory / 1024) + "." + ((memory % 1024) * 10 / 1024) + "Kb \t(" + memory + ") bytes.";
    }

    public String getMemUsage() {
        StringBuffer buffer = new StringBuffer();
        long freeMem, totalMem, usedMem;
        buffer.append("mGUI-AWT Memory usage...\n");
        try {
            // Two collection requests, each followed by a 100 ms pause, before memory is sampled
            // so that used memory leaves out collectable garbage as far as the JVM honours gc();
            // if the sleep is interrupted the figures are still sampled.
            Runtime.getRuntime().gc();
            Thread.currentThread().sleep(100);
            Runtime.getRuntime().gc();
            Thread.currentThread().sleep(100);
            totalMem = Runtime.getRuntime().totalMemory();
            freeMem = Runtime.getRuntime().freeMemory();
            // Used memory is the allocated heap minus its free part, so it does not include heap
            // the JVM has not claimed yet.
            usedMem = totalMem - freeMem;
        } catch (InterruptedException e) {
            totalMem = Runtime.getRuntime().totalMemory();
            freeMem = Runtime.getRuntime().freeMemory();
            usedMem = totalMem - freeMem;
        }
        buffer.append("  mGUI USED Memory : ").append(convMemory(usedMem)).append('\n');
        buffer.append("  Java Total Memory: ").append(convMemory(totalMem)).append('\n');
        return buffer.toString();
    }

    protected void debug_DumpMemUsage() {
        PGUIUtilities.log(3, getMemUsage());
    }

    /**
     * Writes every entry of ImageAWT.allImgs (key, then its String value) to a new text file in
     * the working directory, named with an hour-minute-second-millisecond timestamp. An empty or
     * null table only logs a message.
     */
    protected void debug_DumpImagesHash() {
        Hashtable imgs = ImageAWT.allImgs;
        if (imgs == null || imgs.size() == 0) {
            PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs [No images in hashtable]!");
            return;
        }
        Date presentDate = new Date(System.currentTimeMillis());
        java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("HH.mm.ss.SSS", Locale.US);
        String fileName = (new File(".").getAbsolutePath()) + File.separator + "imageawt_allImgs_" + dateFormat.format(presentDate) + "_.txt";
        PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs:" + "" + Integer.toHexString(imgs.hashCode()) + " len: " + imgs.size() + "\r\nto file: " + fileName);
        // The stream is closed by try-with-resources; any failure, including a value that is not a
        // String, is logged and ends the dump early, but the DONE message is still logged.
        try (FileOutputStream fos = new FileOutputStream(fileName)) {
            Enumeration keys = imgs.keys();
            while (keys.hasMoreElements()) {
                ImageAWT key = (ImageAWT) keys.nextElement();
                String val = (String) imgs.get(key);
                String str = "ImageAWT: " + key + "\r\nDump: " + val + "\r\n";
                PGUIUtilities.log(-2, "Write img: " + key);
                // getBytes() with no argument uses the platform default charset.
                fos.write(str.getBytes());
            }
        } catch (Exception e) {
            PGUIUtilities.log(1, "[DEBUG Commands]Faild to dump...", e);
        }
        PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs DONE.");
    }

    /**
     * Empties the shared ImageAWT.allImgs table; a null table is only logged.
     */
    protected void debug_ClearImagesHash() {
        Hashtable imgs = ImageAWT.allImgs;
        PGUIUtilities.log(3, "[DEBUG Commands]Clear ImageAWT.allImgs: " + ((imgs == null) ? "null" : "" + Integer.toHexString(imgs.hashCode()) + " len: " + imgs.size()));
        if (imgs != null) {
            imgs.clear();
        }
    }

    /**
     * <p> Executes Environment dependent commands.
     *
     * @param command
     * @return command dependent values
     */
    public Object execEnvCommand(Object command) {
        // Commands are compared by reference (==), not equals, so the caller has to pass the same
        // String instance as these literals, for example the same constant; an equal string built
        // at runtime falls through and returns null.
        if (command == "EC_GET_MEM_USAGE") {
            return getMemUsage();
        } else if (command == "EC_IMG_CLEAR") {
            debug_ClearImagesHash();
            return null;
        } else if (command == "EC_IMG_DUMP") {
            debug_DumpImagesHash();
            return null;
        }
        return null;
    }

    /**
     * Builds the frame and canvas once, then on every call re-centres the frame on the screen so
     * that its client area is width by height, makes sure the event queue exists and shows the
     * frame.
     */
    public void createDesktop(int x, int y, int width, int height) {
        if (desktop == null) {
            // The canvas is created first because the DesktopFrame constructor adds
            // env.desktopCanvas to itself.
            desktopCanvas = new DesktopCanvas(this);
            desktop = new DesktopFrame(this);
            desktop.setCursor(cursor);
        }
        if (LookAndFeel.getLookAndFeel() == null) {
            // Restores the look and feel that destroyDesktop saved in lastLookAndFeel before
            // clearing it.
            LookAndFeel.setLookAndFeel(lastLookAndFeel);
        }
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        // pack() lays out the frame, which runs DesktopFrame.doLayout and sets awtInsets; the
        // reshape below reads awtInsets and needs it to be set.
        desktop.pack();
        // Centres the client area and grows the frame by its insets. With a 1920x1080 screen, an
        // 800x600 request and insets left 4, top 30, right 4, bottom 4, the frame goes to (556,
        // 210) with size 808x634.
        desktop.reshape((dim.width - width) / 2 - awtInsets.left, (dim.height - height) / 2 - awtInsets.top, width + awtInsets.left + awtInsets.right, height + awtInsets.top + awtInsets.bottom);
        desktop.validate();

        if (HWDB) {
            // Makes sure awtBuffer exists at the canvas size so serverScreenImage can wrap it.
            desktop.getBuffer();
            serverScreenImage = new ImageAWT(awtBuffer, awtBuffer.getSource());
        }
        desktopCreated = true;
        if (eventQueue == null) {
            eventQueue = new EventQueue("[Desktop]");
        }
        if (!desktop.isVisible()) {
            desktop.show();
        }
        if (DEBUG) {
            PGUIUtilities.log(4, "createDesktop: " + Rectangle.getRectangle((dim.width - width) / 2, (dim.height - height) / 2, width, height));
        }
    }

    /**
     * Shuts the environment down: the current desktop is always cleared and destroyingDesktop is
     * always fired, unless mgui.exit is "ignore", in which case nothing happens. The process exits
     * only when useSystemExit is set, and if a native desktop was created it is first torn down.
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
            // Clearing the current desktop deactivates it and empties the repaint queues; a
            // failure here is logged only in debug mode, so the shutdown still goes on.
            setCurrentDesktop(null);
        } catch (Throwable t) {
            if (DEBUG) {
                PGUIUtilities.log(1, "", t);
            }
        }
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
        // Saves the look and feel so that a later createDesktop can bring it back.
        lastLookAndFeel = LookAndFeel.getLookAndFeel();
        LookAndFeel.setLookAndFeel(null);
        try {
            // GUI threads are stopped before the frame is hidden and the process exits; errors are
            // logged only in debug mode.
            PGUIUtilities.stopAllGUIThreads();
        } catch (Throwable t) {
            if (DEBUG) {
                PGUIUtilities.log(1, "", t);
            }
        }
        if (desktop != null && desktop.isVisible()) {
            desktop.hide();
            if (DEBUG) {
                PGUIUtilities.log(4, "[destroyDesktop] AWT desktop is destoryed!", new Throwable());
            }
        }
        desktopCreated = false;
        if (DEBUG) {
            PGUIUtilities.log(4, "[destroyDesktop] Execute System exit!");
        }
        PGUIUtilities.log(3, "Desktop destroyed! (AWT)");
        System.exit(0);
    }


    public int getDesktopOrientation() {
        // Returns 1 when the canvas is taller than it is wide and 0 otherwise, including before
        // the canvas exists; a square canvas gives 0.
        return (desktopCanvas != null && desktopCanvas.width < desktopCanvas.height) ? 1 : 0;
    }

    /**
     * Returns the bounds of the desktop
     *
     * @return the desktop area
     */
    public Rectangle getDesktopBounds() {
        Rectangle rect = null;
        if (desktop != null) {
            // Bounds come from the canvas, not the frame, so the rectangle is the client area
            // without insets, always placed at 0,0.
            java.awt.Rectangle r = desktopCanvas.getBounds();
            if (r != null) {
                rect = Rectangle.getRectangle(0, 0, r.width, r.height);
            }
        }
        return rect;
    }

    /**
     * Forces repaint of the current PComponent.
     */
    public void repaint() {
        if (currentDesktop == null) {
            return;
        }
        // getGraphics hands back a new context for the whole desktop; it is disposed and returned
        // to the Recycler once the paint finishes.
        Graphics gr = getGraphics();
        if (gr != null) {
            currentDesktop.paint(gr);
            gr.dispose();
            Recycler.recycle(gr);
        }
    }

    /**
     * Forces repaint of the region, specified by the
     * given parameters for the current PComponent.
     *
     * @param x x coordinate of the region
     * @param y y coordinate of the region
     * @param width width of the region
     * @param height height of the region
     */
    public void repaint(int x, int y, int width, int height) {
        if (currentDesktop == null) {
            return;
        }
        Graphics gCtx = getGraphics();
        if (gCtx != null) {
            // Clipping restricts the full desktop paint to the requested region.
            gCtx.clipRect(x, y, width, height);
            currentDesktop.paint(gCtx);
            gCtx.dispose();
            Recycler.recycle(gCtx);
        }
    }

    /**
     * @return graphics context for the whole desktop screen
     */
    public Graphics getGraphics() {
        // With HWDB the context draws into awtBuffer at the buffer's size; otherwise it draws onto
        // the canvas at its current size. The base context is disposed at once and only the
        // derived copy is wrapped, so the caller owns and must dispose the result.
        if (desktop != null) {
            java.awt.Dimension dim = desktopCanvas.getSize();
            java.awt.Graphics base = HWDB ? awtBuffer.getGraphics() : desktopCanvas.getGraphics();
            java.awt.Graphics copy = HWDB ? base.create(0, 0, awtBuffer.getWidth(null), awtBuffer.getHeight(null)) : base.create(0, 0, dim.width, dim.height);
            base.dispose();
            return GraphicsAWT.getGraphics(copy);
        }
        return null;
    }

    /**
     * Gets the desktop that is currently active.
     */
    public Desktop getCurrentDesktop() {
        return currentDesktop;
    }

    /**
     * Sets the desktop that should be active.
     * @param desktop desktop to be set
     */
    public void setCurrentDesktop(Desktop desktop) {
        // Setting the same desktop again does nothing and fires no event.
        if (currentDesktop != desktop) {
            if (currentDesktop != null) {
                currentDesktop.setActivated(false);
            }
            // Pending paint and validate work queued for the old desktop is dropped before the
            // switch.
            RepaintManager.getShared().removeAllFromPaintQueue();
            RepaintManager.getShared().removeAllFromValidateQueue();
            Desktop oldDesktop = currentDesktop;
            currentDesktop = desktop;
            if (currentDesktop != null) {
                currentDesktop.setActivated(true);
                Rectangle bounds = getDesktopBounds();
                // The new desktop is sized to the canvas client area.
                currentDesktop.setSize(bounds.width, bounds.height);
                Recycler.recycle(bounds);
            } else {
                // With no desktop left, the canvas is asked to repaint so the old picture is
                // cleared; in HWDB mode paint draws awtBuffer again.
                desktopCanvas.repaint();
            }
            firePropertyChange("currentDesktop", oldDesktop, currentDesktop);
        }
    }

    /**
     * Posts specified event to the event queue for processing.
     *
     * @param event event to be posted
     */
    public void postEvent(Event event) {
        //not synchronized
        EventQueue eq = eventQueue;
        // The field is read once into a local variable so the null check and the post use the same
        // queue even if the field changes in between; events posted before createDesktop are
        // dropped.
        if (eq == null) {
            return;
        }
        eq.postEvent(event);
    }

    /**
     * <p> Returns the Font that best approximates the given attributes.
     *
     * <p> Whether the rendered text looks exactly like the font specified by its
     * attributes depends on the Font implementation and running environment.
     *
     * <p> This method returns an implementation dependent name.
     * Depending on the implementation, different font faces or logical fonts
     * may be returned for the same inputs.
     *
     * @param family font family name that may be defined in the Env
     * implementation or may use the following names:
     * <ul> <li>Font.FONT_SYSTEM_PROPORTIONAL
     * <li>Font.FONT_SYSTEM_MONOSPACED
     * <li>Font.FONT_DIALOG
     * <li>Font.FONT_DIALOG_INPUT </ul>
     * @param size font size
     * @param style font style that can be combination of the following styles:
     * <ul> <li>Font.STYLE_PLAIN
     * <li>Font.STYLE_BOLD
     * <li>Font.STYLE_ITALIC
     * <li>Font.STYLE_UNDERLINED
     * <li>Font.STYLE_STRIKETHROUGH </ul>
     *
     * @return a Font object
     */
    public synchronized Font getFont(String family, int size, int style) {
        // Environment defaults override the arguments: a set defaultFontName replaces the family,
        // a defaultFontSize inside the allowed range replaces the size, and a non-negative
        // defaultFontStyle replaces the style.
        String fauxFamily = (defaultFontName != null) ? defaultFontName : family;
        size = (defaultFontSize >= MIN_FONT_SIZE && defaultFontSize <= MAX_FONT_SIZE) ? defaultFontSize : size;
        // Clamps the final size into [MIN_FONT_SIZE, MAX_FONT_SIZE] so an out-of-range argument
        // still gives a usable font.
        size = (size < MIN_FONT_SIZE) ? MIN_FONT_SIZE : ((size > MAX_FONT_SIZE) ? MAX_FONT_SIZE : size);
        style = (defaultFontStyle >= 0) ? defaultFontStyle : style;

        DataHasher hasher = DataHasher.getDataHasher();
        // The family, size and style triple is the cache key.
        hasher.setData(fauxFamily, size, style);
        FontAWT font = (cachedFonts == null) ? null : (FontAWT) cachedFonts.get(hasher);
        // A cache miss, or a cached font that was disposed since, builds a new AWT font and
        // replaces the entry.
        if (font == null || font.isDisposed()) {
            java.awt.Font tmpFont = new java.awt.Font(fauxFamily, style, size);
            java.awt.FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(tmpFont);
            // A font whose metrics report a height below 1 is treated as unusable, and the font is
            // rebuilt with an empty family name at the same style and size.
            if (fm.getHeight() < 1) {
                tmpFont = new java.awt.Font("", style, size);
                fm = Toolkit.getDefaultToolkit().getFontMetrics(tmpFont);
            }
            font = new FontAWT(tmpFont, fm, fauxFamily);
            if (cachedFonts == null) {
                cachedFonts = new com.zalnoren.mgui.utils.Hashtable(3);
            }
            // On a miss the hasher becomes the stored key, so it is recycled only on a hit, where
            // it was used just for the lookup.
            cachedFonts.put(hasher, font);
        } else {
            DataHasher.recycle(hasher);
        }
        return font;
    }

    /**
     * Creates an Image object from specified pixel array.
     * @param rgb The array of pixels in the default RGB color model.
     * @param width width of image to be created
     * @param height height of image to be created
     * @param offset scan line length of the pixel array
     * @return the created image
     */
    public Image createImage(int[] rgb, int width, int height, int offset) {
        // The fourth argument is the scan-line length and the pixel offset is always 0, so the row
        // at y starts at rgb[y * offset].
        MemoryImageSource source = new MemoryImageSource(width, height, rgb, 0, offset);
        if (imageAnimate) {
            source.setAnimated(true);
        }
        // The image is created from the memory source; with animation on, later changes to the
        // source can be pushed to its consumers.
        java.awt.Image img = Toolkit.getDefaultToolkit().createImage(source);
        return new ImageAWT(img, img.getSource());
    }

    /**
     * Unless MGUI_IMAGE_DECODERS_FORCE sends everything to the superclass, it tries AWT through
     * the reflected constructor, then through Toolkit.getImage. When AWT does not yield known
     * dimensions, it reloads the data from the URL through the stream overload, which picks a
     * decoder by file extension.
     */
    public Image createImage(URL url) {
        if (url == null) {
            return null;
        }
        if (MGUI_IMAGE_DECODERS_FORCE) {
            return super.createImage(url);
        }

        java.awt.Image awtimg = null;
        // Errors from the reflective construction are logged in image debug mode, and the plain
        // Toolkit.getImage route is tried next.
        if (urlConstructor != null) {
            try {
                awtimg = Toolkit.getDefaultToolkit().createImage((ImageProducer) urlConstructor.newInstance(new Object[]{url}));
            } catch (Throwable t) {
                if (imageDebug) {
                    PGUIUtilities.log(4, "AWT REFLECTION HAS FAILED: " + url + ", exception: " + t);
                }
            }
        }
        if (awtimg == null) {
            awtimg = Toolkit.getDefaultToolkit().getImage(url);
        }
        Image image;
        if (awtimg == null) {
            if (imageDebug) {
                PGUIUtilities.log(4, "AWT HAS FAILED <null>: " + url);
            }
            return MGUI_IMAGE_DECODERS_ENABLED ? super.createImage(url) : null;
        }
        ImageProducer prod = awtimg.getSource();
        // An AWT image without a producer is flushed and gives null, with no fallback.
        if (prod == null) {
            try {
                awtimg.flush();
            } catch (Throwable e) {
            }
            return null;
        }
        // ImageLoader produces the wrapped image; afterwards a width or height of -1 means AWT did
        // not learn the dimensions, which is taken as a failed decode.
        image = new ImageLoader(awtimg, url).getImage();
        if (awtimg.getWidth(null) == -1 || awtimg.getHeight(null) == -1) {
            if (imageDebug) {
                PGUIUtilities.log(4, "AWT HAS FAILED: " + url);
            }
            ((ImageAWT) image).disposeQuiet();
            try {
                String url_file = url.getFile();
                int indexof_dot = url_file.lastIndexOf('.');
                // The image type is the lower-cased text after the last dot of the URL file part;
                // "/img/logo.PNG" gives "png", and a name without a dot gives null.
                String imageType = (indexof_dot == -1) ? null : url_file.substring(indexof_dot + 1, url_file.length()).toLowerCase();
                InputStream is = url.openStream();
                image = createImage(is, null, imageType);
                // Reading width and height forces the fallback image to load now; any failure
                // turns the result into null.
                image.getWidth();
                image.getHeight();
                ((ImageAWT) image).setupConsumerFor(prod);
            } catch (Throwable t) {
                image = null;
                if (imageDebug) {
                    PGUIUtilities.log(1, "", t);
                }
            }
            return image;
        }
        ((ImageAWT) image).setupConsumerFor(prod);
        return image;
    }


    public Image createImage(InputStream is, String key, String imageType) {
        if (is == null) {
            return null;
        }
        if (MGUI_IMAGE_DECODERS_FORCE) {
            return super.createImage(is, key, imageType);
        }
        // Reads the whole stream into memory and goes on with the byte-array overload.
        return createImage(StreamUtils.readData(is), key, imageType);
    }

    /**
     * Same flow as the URL overload, but AWT decodes straight from the bytes, and on failure the
     * bytes are passed again to the superclass decoders as a new stream. That fallback runs only
     * when MGUI_IMAGE_DECODERS_ENABLED is set.
     */
    public Image createImage(byte[] data, String key, String imageType) {
        if (data == null) {
            return null;
        }
        if (MGUI_IMAGE_DECODERS_FORCE) {
            return super.createImage(new ByteArrayInputStream(data), key, imageType);
        }

        java.awt.Image awtimg = Toolkit.getDefaultToolkit().createImage(data);
        if (awtimg == null) {
            if (imageDebug) {
                PGUIUtilities.log(4, "AWT HAS FAILED <null>: " + data.length);
            }
            return MGUI_IMAGE_DECODERS_ENABLED ? super.createImage(new ByteArrayInputStream(data), key, imageType) : null;
        }
        ImageProducer prod = awtimg.getSource();
        if (prod == null) {
            try {
                awtimg.flush();
            } catch (Throwable e) {
            }
            return null;
        }
        // A width or height of -1 after loading is treated as a failed AWT decode, as in the URL
        // overload.
        Image image = new ImageLoader(awtimg).getImage();
        if (awtimg.getWidth(null) == -1 || awtimg.getHeight(null) == -1) {
            if (imageDebug) {
                PGUIUtilities.log(4, "AWT HAS FAILED: " + data.length);
            }
            ((ImageAWT) image).disposeQuiet();
            if (!MGUI_IMAGE_DECODERS_ENABLED) {
                return null;
            }
            try {
                image = super.createImage(new ByteArrayInputStream(data), key, imageType);
                image.getWidth();
                image.getHeight();
                ((ImageAWT) image).setupConsumerFor(prod);
            } catch (Throwable t) {
                image = null;
                if (imageDebug) {
                    PGUIUtilities.log(1, "", t);
                }
            }
            return image;
        }
        ((ImageAWT) image).setupConsumerFor(prod);
        return image;
    }

    public Image createImage(int width, int height) {
        // The image comes from the canvas, so the canvas must already exist, that is,
        // createDesktop must have run.
        java.awt.Image img = desktopCanvas.createImage(width, height);
        return new ImageAWT(img, img.getSource());
    }

    public FontInfo getFontInfo(String fontFamily) {
        FontInfo info = null;
        if (fontFamily != null) {
            // AWT resolves the requested family, and the returned info uses the resolved name; the
            // sizes, the four style values and variable width are the same for every font.
            java.awt.Font font = new java.awt.Font(fontFamily, 0, 9);
            info = new FontInfo(font.getName(), new int[]{5, 7, 9, 12, 14, 16, 18, 20, 22, 24, 32}, new int[]{0, 1, 2, 3}, FontInfo.VARIABLE_WIDTH);
        }
        return info;
    }

    /**
     * Returns font list.
     *
     * @return font list
     */
    public String[] getFontList() {
        String fontList[] = null;
        try
        {
        	// A null getReflectNames makes invoke throw, which is swallowed, so the finally block
        	// falls back to the Toolkit font list.
        	fontList = (String[]) getReflectNames.invoke(graphicsEnv, null);
        }
        catch (Throwable wontwork)
        {
        } 
        finally
        {
	        if (fontList == null) {
	            fontList = Toolkit.getDefaultToolkit().getFontList();
	        }
        }
        return fontList;
    }

    /**
     * Gets currently set cursor type.
     * @return current cursor type
     */
    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursorType) {
        // The frame is updated only when the value changes; before the frame exists the value is
        // just kept for createDesktop.
        if (cursor != cursorType) {
            cursor = cursorType;
            if (desktop != null) {
                desktop.setCursor(cursor);
            }
        }
    }

    public Image createImage8(byte rgb[], int width, int height) {
        return null;
    }

    /**
     * Gets currently set desktop text.
     *
     * @return current desktop text
     */
    public String getDesktopText() {
        return text;
    }

    public void setDesktopTextIcon(String text, Image icon) {
        // A null text becomes an empty title; the frame must exist, and a null icon leaves the
        // current frame icon as it is.
        this.text = (text == null) ? "" : text;
        this.desktop.setTitle(this.text);
        if (icon != null) {
            this.desktop.setIconImage(((ImageAWT) icon).imgAwt);
        }
    }

    public void setDesktopState(Integer state) {
        // The change event is fired before the frame state is applied, and the states are compared
        // by reference as Integer objects.
        Integer currState = getDesktopState();
        if (currState != state) {
            this.firePropertyChange("desktopStateChanged", currState, state);
        }

        Class clazz = desktop.getClass();
        Class clzz = frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass;

        Method m = null;
        try {
            // setState and the NORMAL and ICONIFIED constants are found by reflection; if setState
            // is missing, nothing changes apart from the event already fired.
            m = clazz.getMethod("setState", new Class[]{Integer.TYPE});
        } catch (Exception e) {
            if (DEBUG) {
                PGUIUtilities.log(1, "", e);
            }
        }
        if (m != null) {
            Field val = null;
            // Restore and minimise first make the frame visible, because a hidden frame cannot be
            // iconified or restored; hide only hides the frame, so it looks up no field and calls
            // no setState.
            if (state == Env.DESKTOP_RESTORED) {
                if (!desktop.isVisible()) {
                    desktop.setVisible(true);
                }
                try {
                    val = clzz.getDeclaredField("NORMAL");
                } catch (Exception e) {
                    if (DEBUG) {
                        PGUIUtilities.log(1, "", e);
                    }
                }
            } else if (state == Env.DESKTOP_HIDDEN) {
                desktop.setVisible(false);
            } else if (state == Env.DESKTOP_MINIMIZED) {
                if (!desktop.isVisible()) {
                    desktop.setVisible(true);
                }
                try {
                    val = clzz.getDeclaredField("ICONIFIED");
                } catch (Exception e) {
                    if (DEBUG) {
                        PGUIUtilities.log(1, "", e);
                    }
                }
            }
            if (val != null) {
                try {
                    // Reads the constant from the frame's class and passes it to setState;
                    // failures are logged only in debug mode.
                    m.invoke(desktop, new Object[]{new Integer(val.getInt(desktop))});
                } catch (Exception e) {
                    if (DEBUG) {
                        PGUIUtilities.log(1, "", e);
                    }
                }
            }
        }
    }

    public Integer getDesktopState() {
        // A hidden frame is reported as hidden whatever its iconified state is.
        if (!desktop.isVisible()) {
            return Env.DESKTOP_HIDDEN;
        }
        int state = Frame.NORMAL;

        Class clazz = desktop.getClass();
        Class clzz = frameClass == null ? (frameClass = classForName("java.awt.Frame")) : frameClass;

        Method m = null;
        try {
            m = clazz.getMethod("getState", new Class[]{});
        } catch (Exception e) {
            if (DEBUG) {
                PGUIUtilities.log(1, "", e);
            }
            // A missing getState, a failed call or a missing constant is reported as restored.
            return Env.DESKTOP_RESTORED;
        }
        if (m != null) {
            try {
                Object val = m.invoke(desktop, new Object[]{});
                state = ((Integer) val).intValue();
            } catch (Exception e) {
                if (DEBUG) {
                    PGUIUtilities.log(1, "", e);
                }
                return Env.DESKTOP_RESTORED;
            }
        }

        int frameState = -1;
        Field val = null;
        try {
            val = clzz.getDeclaredField("NORMAL");
            frameState = val.getInt(desktop);
            // Only a state equal to NORMAL counts as restored; any other frame state, for example
            // iconified, is reported as minimised.
            if (state == frameState) {
                return Env.DESKTOP_RESTORED;
            }
            return Env.DESKTOP_MINIMIZED;
        } catch (Exception e) {
            if (DEBUG) {
                PGUIUtilities.log(1, "", e);
            }
            return Env.DESKTOP_RESTORED;
        }
    }

    public String getOverlayName() {
        return "AWT";
    }

    boolean isDesktopCreated() {
        return desktopCreated;
    }

    /**
     * Does nothing unless updates are enabled and HWDB is set. Otherwise it repaints the canvas
     * region from the buffer and, in server mode, also sends the whole buffer to the client as a
     * PNG frame.
     */
    public void updateDisplay(int x, int y, int width, int height) {
        if (!updateDisplayEnabled) {
            return;
        }
        if (HWDB) {
            if (serverMode) {
                desktopCanvas.repaint(x, y, width, height);
                // With no client yet, it opens a loopback-only server socket and blocks in
                // accept() until one connects, so the first update in server mode stalls until
                // then.
                if (outputSocket == null) {
                    try {
                        PGUIUtilities.log(3, "Starting mGUI server at port: " + serverPort);
                        serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
                        PGUIUtilities.log(3, "Waiting for a client...");
                        outputSocket = serverSocket.accept();
                        PGUIUtilities.log(3, "Client accepted!");
                        outputStream = new BufferedOutputStream(outputSocket.getOutputStream());
                        // The input buffer holds 7 * 4 bytes.
                        inputStream = new BufferedInputStream(outputSocket.getInputStream(), 7 * 4);

                        endInput = false;
                        // Reader thread: it turns client records into mGUI events until end of
                        // stream, a socket error, or the desktop being destroyed, then closes both
                        // sockets and clears outputSocket so the next update waits for a new
                        // client.
                        final InputStream input = inputStream;
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                while (isDesktopCreated() && !endInput) {
                                    try {
                                        int read = input.read();
                                        if (read == -1) {
                                            // connection closed by the client
                                            endInput = true;
                                            break;
                                        }
                                        int evId = 0xff & read;
                                        if (evId == MOUSE_EVENT_ID) {
                                            // Java evaluates arguments left to right, so the
                                            // fields are read in this order: id int, time long,
                                            // modifiers int, x int, y int, click count int, then
                                            // one popup byte (non-zero means true).
                                            postEvent(new MouseEvent(getCurrentDesktop(),
                                                    StreamUtils.readInt(input, false), StreamUtils.readLong(input, false), StreamUtils.readInt(input, false),
                                                    StreamUtils.readInt(input, false), StreamUtils.readInt(input, false),
                                                    StreamUtils.readInt(input, false), (0xff & input.read()) != 0));
                                        } else if (evId == KEY_EVENT_ID) {
                                            // A key record is read as id int, time long, modifiers
                                            // int, key code int and char int; then one more int
                                            // and one byte are read and dropped, which keeps the
                                            // stream aligned with the next record.
                                            postEvent(new KeyEvent(getCurrentDesktop(),
                                                    StreamUtils.readInt(input, false), StreamUtils.readLong(input, false), StreamUtils.readInt(input, false),
                                                    StreamUtils.readInt(input, false),
                                                    (char) StreamUtils.readInt(input, false)));
                                            StreamUtils.readInt(input, false);
                                            input.read();
                                        }
                                    } catch (Throwable t) {
                                        // Only socket errors end the loop; other errors, such as
                                        // bad field values, are swallowed and reading goes on with
                                        // the next byte.
                                        if (t instanceof SocketException) {
                                            PGUIUtilities.log(1, "Connection error: " + t.getMessage());
                                            if (DEBUG) {
                                                PGUIUtilities.log(1, "", t);
                                            }
                                            endInput = true;
                                        }
                                    }
                                }
                                try {
                                    outputSocket.close();
                                    serverSocket.close();
                                } catch (Throwable t) {
                                }
                                outputSocket = null;
                            }
                        });
                        t.start();
                    } catch (Throwable t) {
                        PGUIUtilities.log(1, "Error: " + t.getMessage());
                        if (DEBUG) {
                            PGUIUtilities.log(1, "", t);
                        }
                    }
                }
                Rectangle realClippingRect = Rectangle.getRectangle(0, 0, desktopCanvas.width, desktopCanvas.height);
                // The requested region is clipped to the canvas; if nothing is left, no frame is
                // sent.
                PGUIUtilities.computeIntersection(x, y, width, height, realClippingRect);
                if (realClippingRect.isEmpty()) {
                    Recycler.recycle(realClippingRect);
                    return;
                }
                // The frame always covers the whole canvas from the origin, so both header
                // coordinates are 0 whatever region was requested.
                int rx = 0, ry = 0, rw = desktopCanvas.width, rh = desktopCanvas.height;
                Image scrImage = serverScreenImage;

                Graphics imageGraphics = scrImage.getGraphics();
                try {
                    int pos = 0;
                    // Each coordinate is split into four bytes, most significant first; for
                    // example 300 would be written as 0, 0, 1, 44.
                    serverXYBuf[pos++] = (byte) (0xff & (rx >>> 24));
                    serverXYBuf[pos++] = (byte) (0xff & (rx >>> 16));
                    serverXYBuf[pos++] = (byte) (0xff & (rx >>> 8));
                    serverXYBuf[pos++] = (byte) (0xff & rx);

                    serverXYBuf[pos++] = (byte) (0xff & (ry >>> 24));
                    serverXYBuf[pos++] = (byte) (0xff & (ry >>> 16));
                    serverXYBuf[pos++] = (byte) (0xff & (ry >>> 8));
                    serverXYBuf[pos++] = (byte) (0xff & ry);

                    outputStream.write(serverXYBuf);
                    outputStream.flush();
                    // The cached image data is dropped so the encoder reads what is in the buffer
                    // now.
                    scrImage.disposeCache();
                    long before = PGUIUtilities.getTickCount();

                    pngEncoder.setImage(scrImage);
                    pngEncoder.setCompressionLevel(pngCompression);
                    pngEncoder.setFilter(pngFilter);
                    // The encoded PNG is written right after the header with no length prefix, so
                    // the client has to find where the PNG data ends.
                    byte[] data = pngEncoder.pngEncode(false);

                    outputStream.write(data);
                    outputStream.flush();
                    if (DEBUG) {
                        PGUIUtilities.log(4, "Encode time: " + (PGUIUtilities.getTickCount() - before));
                    }
                } catch (Throwable t) {
                    PGUIUtilities.log(1, "Error: " + t.getMessage());
                    if (DEBUG) {
                        PGUIUtilities.log(1, "", t);
                    }
                } finally {
                    imageGraphics.dispose();
                    Graphics.recycle(imageGraphics);
                    Recycler.recycle(realClippingRect);
                }
            } else {
                desktopCanvas.repaint(x, y, width, height);
            }
        }
    }

    public boolean isHWDBSupported() {
        return HWDB;
    }

    public boolean isHWDBEnabled() {
        return HWDB;
    }


    public int getMainWindowHandle() {
        if (desktopCreated) {
            // AWTInfo is refreshed from the frame when one exists; otherwise the last stored value
            // is returned.
            AWTInfo.getDisplayInfo(desktop);
        }
        return AWTInfo.getMainWindowHandle();
    }

    public int getX11Display() {
        if (desktopCreated) {
            AWTInfo.getDisplayInfo(desktop);
        }
        return AWTInfo.getXDisplay();
    }


    //-- Event Queue delegation
    public com.zalnoren.mgui.EventQueueController getEventQueueController() {
        return this;
    }

    public void postEventQueueEvent(Object event, int eventID, boolean independentEvent) {
        //not synchronized
        EventQueue eq = eventQueue;
        if (eq == null) {
            return;
        }
        eq.postEvent((Event) event, eventID, independentEvent);
    }

    /**
     * These delegation methods call eventQueue directly, so they need createDesktop to have
     * created it first.
     */
    public boolean isEventQueueResponding() {
        return eventQueue.isResponding();
    }

    public boolean isEventQueueStarted() {
        return eventQueue.isDispatching();
    }

    public void restartEventQueueThread() {
        eventQueue.restartEventDispatchThread();
    }

    public void startEventQueueThread() {
        eventQueue.start();
    }

    public void stopEventQueueThread() {
        eventQueue.stop();
    }

    public Object getEventQueueObject() {
        return eventQueue;
    }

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
    //--- End Event Queue


    //---- Desktop
    protected static class DesktopFrame extends Frame {
        private final EnvImpl env;

        public DesktopFrame(EnvImpl env) {
            super(TITLE == null ? "mGUI: AWT Overlay" : TITLE);
            this.env = env;
            // Window events are enabled so processWindowEvent is called without a listener being
            // registered.
            enableEvents(AWTEvent.WINDOW_EVENT_MASK);
            setLayout(null);
            // Needs env.desktopCanvas set; with the null layout, doLayout below positions the
            // canvas.
            add(env.desktopCanvas);
        }

        public java.awt.Image getBuffer() {
            return env.desktopCanvas.getBuffer(env.desktopCanvas.getSize());
        }

        protected void processWindowEvent(WindowEvent e) {
            super.processWindowEvent(e);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + e);
            }
            int id = e.getID();
            if (id == WindowEvent.WINDOW_CLOSING) {
                try {
                    if (eventDebug) {
                        PGUIUtilities.log(4, " [WINDOW_CLOSING] firePropertyChange(Env.CLOSING_ENVIRONMENT");
                    }
                    // Listeners are told the environment is closing before any exit; a failure is
                    // logged and does not stop the exit.
                    Env.getShared().firePropertyChange("closingEnvironment", Boolean.FALSE, Boolean.TRUE);
                }catch (Throwable t){
                    PGUIUtilities.log(1, "[WINDOW_CLOSING] firePropertyChange(Env.CLOSING_ENVIRONMENT) failed. ", t);
                }
              // The process exits unless mgui.exit is "ignore".
              if (!"ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) {
                  PGUIUtilities.safeExit(null);
              }
            } else if (id == WindowEvent.WINDOW_ACTIVATED || id == WindowEvent.WINDOW_DEICONIFIED || id == WindowEvent.WINDOW_OPENED) {
                // Focus goes to the canvas whenever the window is opened, activated or
                // de-iconified, so key events reach processKeyEvent.
                env.desktopCanvas.requestFocus();
            }
        }

        /**
         * Calls paint directly and skips AWT's usual background clear before paint.
         */
        public void update(java.awt.Graphics g) {
            paint(g);
        }


        protected void addImpl(java.awt.Component c, Object constraints, int index) {
            // The requested index is replaced by 0, so each added component goes first in the
            // child list.
            super.addImpl(c, constraints, 0);
        }


        /**
         * Stores the insets and stretches the canvas over the area inside them; an 808x634 frame
         * with insets left 4, top 30, right 4, bottom 4 puts the canvas at (4, 30), 800x600.
         */
        public void doLayout() {
            env.awtInsets = getInsets();
            Dimension d = getSize();
            env.desktopCanvas.reshape(env.awtInsets.left, env.awtInsets.top, d.width - env.awtInsets.left - env.awtInsets.right, d.height - env.awtInsets.top - env.awtInsets.bottom);
        }

        public void reshape(int x, int y, int width, int height) {
            Dimension dimension = getSize();
            // Layout runs only when the size changes, so moving the frame alone does not reshape
            // the canvas.
            boolean resized = (width != dimension.width || height != dimension.height);
            super.reshape(x, y, width, height);
            if (resized) {
                doLayout();
            }
        }
    }

    /**
     * The surface that receives AWT input and shows the desktop: it converts mouse and key events,
     * keeps the HWDB buffer in step with its size and resizes the current desktop when it changes.
     */
    protected static class DesktopCanvas extends Canvas implements Runnable {
        java.awt.Dimension size;
        /**
         * Mirrors of the last reshape size, used by updateDisplay and getDesktopOrientation; size
         * is refreshed only by component events.
         */
        int width, height;

        private final EnvImpl env;

        /**
         * Converted modifiers saved on the last mouse press and reused for drag events.
         */
        protected int dragMods;

        public DesktopCanvas(EnvImpl env) {
            this.env = env;
            dragMods = 0;
            // Events are enabled here so the process methods below are called without listeners.
            enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
            enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
        }

        public void addNotify() {
            super.addNotify();
        }

        public void reshape(int x, int y, int width, int height) {
            super.reshape(x, y, width, height);
            // Stored after super.reshape so the mirrors always hold the last requested size.
            this.width = width;
            this.height = height;
        }

        public void paint(java.awt.Graphics g) {
            if (HWDB) {
                // In HWDB mode the buffer is copied as it is; the desktop already painted into it.
                g.drawImage(env.awtBuffer, 0, 0, null);
            } else {
                PComponent currentDesktop = EnvImpl.currentDesktop;
                if (currentDesktop == null) {
                    return;
                }
                java.awt.Rectangle clip = g.getClipBounds();
                // Without HWDB, the clip region is passed to the desktop as a repaint request; a
                // missing clip means the whole canvas at its last known size.
                currentDesktop.repaint(clip == null ? 0 : clip.x, clip == null ? 0 : clip.y, clip == null ? size.width : clip.width, clip == null ? size.height : clip.height);
            }
        }

        protected void processMouseEvent(java.awt.event.MouseEvent e) {
            super.processMouseEvent(e);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + e);
            }
            Desktop desktop = EnvImpl.currentDesktop;
            if (desktop == null) {
                return;
            }
            int javaMods = e.getModifiers();
            // AWT button masks are mapped to the mGUI button bits
            int mods = javaMods & 0xe3;
            if ((javaMods & InputEvent.BUTTON1_MASK) != 0) {
                mods |= 0x40;
            }
            if ((javaMods & InputEvent.BUTTON2_MASK) != 0) {
                mods |= 0x100;
            }
            if ((javaMods & InputEvent.BUTTON3_MASK) != 0) {
                mods |= 0x80;
            }
            if (e.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) {
                // Saved on press so drags carry the buttons and modifiers that were active when
                // the press began.
                dragMods = mods;
            }
            MouseEvent event = new MouseEvent(desktop, e.getID(), e.getWhen(), mods, e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
            env.postEvent(event);
        }

        protected void processMouseMotionEvent(java.awt.event.MouseEvent e) {
            super.processMouseMotionEvent(e);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + e);
            }
            Desktop desktop = EnvImpl.currentDesktop;
            if (desktop == null) {
                return;
            }
            int mods;
            if (e.getID() == java.awt.event.MouseEvent.MOUSE_DRAGGED) {
                // Drags reuse the modifiers from the last press instead of converting this event's
                // own modifiers.
                mods = dragMods;
            } else {
                int javaMods = e.getModifiers();
                mods = javaMods & 0xe3;
                if ((javaMods & InputEvent.BUTTON1_MASK) != 0) {
                    mods |= 0x40;
                }
                if ((javaMods & InputEvent.BUTTON2_MASK) != 0) {
                    mods |= 0x100;
                }
                if ((javaMods & InputEvent.BUTTON3_MASK) != 0) {
                    mods |= 0x80;
                }
            }
            MouseEvent event = new MouseEvent(desktop, e.getID(), e.getWhen(), mods, e.getX(), e.getY(), e.getClickCount(), e.isPopupTrigger());
            env.postEvent(event);
        }

        protected void processKeyEvent(java.awt.event.KeyEvent e) {
            super.processKeyEvent(e);
            if (eventDebug) {
                PGUIUtilities.log(4, "AWT Event: " + e);
            }
            Desktop desktop = EnvImpl.currentDesktop;
            if (desktop == null) {
                return;
            }
            // Key events keep AWT ids, modifiers, key code and char without conversion.
            KeyEvent event = new KeyEvent(desktop, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar());
            // Debug shortcuts are checked first; the key event is still posted afterwards.
            processCustomCommands(e.getID(), e.getModifiers(), e.getKeyCode());

            EventQueue queue = env.eventQueue;
            if (queue == null) {
                return;
            }
            // The event is retargeted to the focused component, or to the current desktop when
            // nothing has focus.
            Focusable comp = FocusManager.getShared().getFocusable();
            if (comp == null) {
                if (EnvImpl.currentDesktop != null) {
                    event.setSource(EnvImpl.currentDesktop);
                }
            } else {
                event.setSource(comp);
                if (comp instanceof PComponent) {
                    EventQueueController eqc = PGUIUtilities.getEventQueueControllerFor((PComponent) comp);
                    // If the focused component has its own event queue controller with a started
                    // queue, the event goes to that queue instead of the desktop queue.
                    if (eqc != null && eqc.isEventQueueStarted()) { //switch to component eq
                        EventQueue q2;
                        if ((q2 = (EventQueue) eqc.getEventQueueObject()) != null) {
                            queue = q2;
                        }
                    }
                }
            }
            queue.postEvent(event);
        }

        protected void processCustomCommands(int id, int mods, int keyCode) {
            // Only key presses trigger commands; the checks are independent, so one press could
            // match more than one.
            if (id != java.awt.event.KeyEvent.KEY_PRESSED) {
                return;
            }
            //CUSTOM_MEM_USAGE_KEY
            if (keyCode == CUSTOM_MEM_USAGE_KEY && ((mods & CUSTOM_MEM_USAGE_MODS) == CUSTOM_MEM_USAGE_MODS)) {
                env.debug_DumpMemUsage();
            }
            //CUSTOM_PIXMAP_CLEAR_KEY
            if (keyCode == CUSTOM_PIXMAP_CLEAR_KEY && ((mods & CUSTOM_PIXMAP_CLEAR_MODS) == CUSTOM_PIXMAP_CLEAR_MODS)) {
                env.debug_ClearImagesHash();
            }
            //CUSTOM_PIXMAP_SAVE_KEY
            if (keyCode == CUSTOM_PIXMAP_SAVE_KEY && ((mods & CUSTOM_PIXMAP_SAVE_MODS) == CUSTOM_PIXMAP_SAVE_MODS)) {
                env.debug_DumpImagesHash();
            }
            //CUSTOM_DUMP_TREE
            if (keyCode == CUSTOM_DUMP_TREE && ((mods & CUSTOM_DUMP_TREE_MODS) == CUSTOM_DUMP_TREE_MODS)) {
                Env.debug_DumpPComponentTree(EnvImpl.currentDesktop);
            }

        }

        protected void processComponentEvent(ComponentEvent e) {
            super.processComponentEvent(e);
            // Any component event (resize, move, show or hide) refreshes the size and, in HWDB
            // mode with a visible parent, grows the buffer.
            size = getSize();
            if (HWDB && getParent().isVisible()) {
                getBuffer(size);
            }
            if (env.getCurrentDesktop() != null) {
                // The desktop is resized later through run(), not inside this AWT event handler.
                PGUIUtilities.invokeLater(this);
            }
            if (HWDB) {
                PComponent currentDesktop = EnvImpl.currentDesktop;
                if (currentDesktop != null) {
                    // In HWDB mode a full repaint redraws the buffer after the change.
                    currentDesktop.repaint();
                }
            }
        }

        public void run() {
            PComponent desktop = env.getCurrentDesktop();
            if (desktop != null) {
                // Runs through invokeLater and resizes the desktop to the size seen by the last
                // component event.
                desktop.setSize(size.width, size.height);
            }
        }

        /**
         * The buffer only grows: each side becomes the larger of the request and the old buffer.
         * An 800x600 buffer asked for 1024x500 is replaced by 1024x600, and the old image is
         * flushed first.
         */
        protected java.awt.Image getBuffer(java.awt.Dimension size) {
            if (env.awtBuffer == null || env.awtBuffer.getWidth(null) < size.width || env.awtBuffer.getHeight(null) < size.height) {
                int w = size.width, h = size.height;
                if (env.awtBuffer != null) {
                    w = w < env.awtBuffer.getWidth(null) ? env.awtBuffer.getWidth(null) : w;
                    h = h < env.awtBuffer.getHeight(null) ? env.awtBuffer.getHeight(null) : h;
                    env.awtBuffer.flush();
                }
                env.awtBuffer = createImage(w, h);
            }
            return env.awtBuffer;
        }
    }

    //---- Desktop


    static Class urlClass;
    static Class frameClass;

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError so it can be
     * used inside expressions such as the lazy urlClass and frameClass lookups.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
