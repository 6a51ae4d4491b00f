/*
 * Runs mGUI on a plain AWT window: a DesktopFrame (a Window owned by a hidden Frame) holds one
 * DesktopCanvas. Together they turn AWT mouse, key, window and resize events into mGUI events
 * posted on this object's EventQueue. mGUI painting goes either straight to the canvas or, when
 * HWDB is set, into a shared back buffer (awtBuffer) that the canvas draws at its centering
 * offset. createDesktop must run first, because it builds the frame, canvas, buffer and event
 * queue that most other methods read. The static currentDesktop is the one mGUI Desktop that
 * receives events and paint requests, and a server mode sends the back buffer as PNG to a loopback
 * socket client whose mouse and key records are fed back into the queue.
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
import com.zalnoren.mgui.overlay.awtimpl.helpers.KeyEventProcesser;
import com.zalnoren.mgui.overlay.awtimpl.helpers.PNativeHWNDRgn;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.imageencoder.png.PngEncoder;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

/**
 * This class is implementation of Env, used when mGUI is executed on top of
 * AWT implementation at full screen desktop.
 */
public class EnvImplFullScreen extends Env implements EventQueueController {
	
	/**
	 * True unless the system property mgui.image.decoders.disable is true; when AWT cannot decode
	 * an image, the mGUI decoders in the superclass are tried only while this holds.
	 */
	protected static final boolean MGUI_IMAGE_DECODERS_ENABLED = !Boolean.getBoolean("mgui.image.decoders.disable"); //$NON-NLS-1$
	/**
	 * True unless mgui.awt.image.decoders.enable is true; while it holds, every createImage
	 * overload taking a URL, stream or byte array goes straight to the superclass and the Toolkit
	 * path is never used.
	 */
	protected static final boolean MGUI_IMAGE_DECODERS_FORCE = !Boolean.getBoolean("mgui.awt.image.decoders.enable"); //$NON-NLS-1$
	
	/**
	 * In fill mode the window covers the whole screen and the desktop keeps its requested size,
	 * centered at fullOffX/fullOffY inside the canvas; otherwise the window itself is sized to the
	 * desktop and centered on the screen.
	 */
	protected static final boolean AWT_FILL_ENABLE = Boolean.getBoolean("mgui.awt.fullscreen.fill.enable"); //$NON-NLS-1$
	
	/**
	 * Raw text of the fill background color, parsed once in the constructor into fillBGColor.
	 */
	protected static final String AWT_FILL_BGCOLOR = System.getProperty("mgui.awt.fullscreen.fill.bgcolor"); //$NON-NLS-1$
	
	/**
	 * When true, createDesktop asks PNativeHWNDRgn to keep the native window above others.
	 */
	protected static final boolean ON_TOP = Boolean.getBoolean("mgui.awt.fullscreen.ontop"); //$NON-NLS-1$
	
	/** EventQueue object used for posting of events */
	protected EventQueue eventQueue;
	
	/** Global flag that indicated if mGUI is running */
	protected static boolean running = false;
	
	/** Current Desktop instance */
	protected static Desktop currentDesktop = null;
	
	/** Desktop AWT container */
	protected DesktopFrame desktop;
	
	// 1.4 support
	protected static Method getReflectNames;
	/**
	 * Both reflective fields stay null when the GraphicsEnvironment lookup in the static block
	 * fails; getFontList then falls back to the Toolkit font list.
	 */
	protected static Object graphicsEnv;
	
	/** Current cursor that is used */
	protected int cursor;
	
	/** Full screen color that is used as screen background */
	protected Color fillBGColor;
	
	// Server mode properties
	boolean serverMode;
	/**
	 * Set by the socket reader thread when the client stream ends or fails; the next updateDisplay
	 * call then closes both sockets and waits for a new client.
	 */
	boolean endInput;
	/**
	 * First byte of each record the server client sends, selecting which field layout follows.
	 */
	private static final byte MOUSE_EVENT_ID = 0, KEY_EVENT_ID = 1;
	int serverPort;
	/**
	 * Eight-byte header written before each PNG frame: x, then y, each as a big-endian int.
	 */
	byte[] serverXYBuf = new byte[8];
	int pngFilter;
	int pngCompression;
	PngEncoder pngEncoder;
	/**
	 * Wraps awtBuffer and is created in createDesktop only when HWDB is set; server mode encodes
	 * this image as each frame.
	 */
	Image serverScreenImage;
	Socket outputSocket;
	ServerSocket serverSocket;
	InputStream inputStream;
	OutputStream outputStream;
	
	/**
	 * Is HW back buffer enabled (loaded and init)
	 */
	static boolean HWDB = Boolean.getBoolean("mgui.doublebuffer.disable"); //$NON-NLS-1$
	
	// Debug key commands (key code and required modifiers)
	static final int CUSTOM_MEM_USAGE_KEY = 47;
	/**
	 * Each debug shortcut fires on KEY_PRESSED when the key code matches and every bit of its
	 * modifier mask is present in the event modifiers.
	 */
	static final int CUSTOM_MEM_USAGE_MODS = 9;
	static final int CUSTOM_PIXMAP_CLEAR_KEY = 112;
	static final int CUSTOM_PIXMAP_CLEAR_MODS = 9;
	static final int CUSTOM_PIXMAP_SAVE_KEY = 113;
	static final int CUSTOM_PIXMAP_SAVE_MODS = 9;
	static final int CUSTOM_DUMP_TREE = 84;
	static final int CUSTOM_DUMP_TREE_MODS = 9;
	
	static boolean imageDebug = Boolean.getBoolean("mgui.awt.image.debug"); //$NON-NLS-1$
	/**
	 * When true, every AWT mouse, key and window event reaching the canvas or frame is logged.
	 */
	static boolean eventDebug = Boolean.getBoolean("mgui.awt.event.debug"); //$NON-NLS-1$
	
	/**
	 * Class name of the AWT URL image producer loaded by reflection; if it cannot be loaded,
	 * urlConstructor stays null and createImage(URL) uses Toolkit.getImage.
	 */
	static String urlImageSource = "sun.awt.image.URLImageSource"; //$NON-NLS-1$
	static Constructor urlConstructor;
	/**
	 * Decides whether createImage(int[], ...) marks its MemoryImageSource as animated.
	 */
	static boolean imageAnimate;
	
	static String TITLE = System.getProperty("mgui.title"); //$NON-NLS-1$
	
	/** AWT back buffer */
	java.awt.Image awtBuffer;
	/**
	 * Insets of the DesktopFrame, recorded by its doLayout; createDesktop reads them after pack,
	 * so they are valid only once the frame has been laid out.
	 */
	Insets awtInsets;
	DesktopCanvas desktopCanvas;
	
	/**
	 * Packed 32-bit ARGB layout: red, green, blue and alpha masks in that order.
	 */
	ColorModel rgbColorModel = new DirectColorModel(32, 0x00ff0000, 0x0000ff00, 0x000000ff, 0xff000000);
	
	/**
	 * Returned by getDesktopText; setDesktopTextIcon stores an empty string instead of null.
	 */
	protected String text;
	protected Image icon;
	
	/**
	 * Lazily filled caches for classOf lookups, read in the form "field == null ? (field =
	 * classOf(...)) : field".
	 */
	static Class urlClass;
	static Class keyEventProcesserClass;
	static Class frameClass;
	
	static {
		String version = System.getProperty("java.version"); //$NON-NLS-1$
		// On runtimes whose java.version starts with "1.1", animation is opt-in through
		// mgui.awt.image.animate; on every other version, and when java.version is absent, it is
		// on.
		imageAnimate = version != null && version.startsWith("1.1") ? Boolean.getBoolean("mgui.awt.image.animate") : true; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			// Any failure, including a missing class or constructor, is swallowed and leaves
			// urlConstructor null.
			urlConstructor = Class.forName(urlImageSource).getConstructor(
					urlClass == null ? (urlClass = classOf("java.net.URL")) : urlClass);
		} catch (Throwable e) {
		}
		try {
			// The class is looked up by name, so a runtime without GraphicsEnvironment still loads
			// this class; the environment instance and the font-name method are cached for
			// getFontList.
			Class geClass = Class.forName("java.awt.GraphicsEnvironment");
			graphicsEnv = geClass.getMethod("getLocalGraphicsEnvironment", null).invoke(null, null);
			getReflectNames = geClass.getMethod("getAvailableFontFamilyNames", null);
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Creates the full screen Env implementation and reads the server mode
	 * and fill color properties
	 */
	public EnvImplFullScreen() {
		useBitmapFonts = false;
		
		// Server mode is read once here, and pngEncoder exists only in server mode, which
		// updateDisplay's encoding path relies on. Defaults are port 5555, PNG filter 0 and
		// compression 9.
		serverMode = Boolean.getBoolean("mgui.server"); //$NON-NLS-1$
		serverPort = Integer.getInteger("mgui.server.port", 5555).intValue(); //$NON-NLS-1$
		
		pngFilter = Integer.getInteger("mgui.png.filter", 0).intValue(); //$NON-NLS-1$
		pngCompression = Integer.getInteger("mgui.png.compression", 9).intValue(); //$NON-NLS-1$
		pngEncoder = serverMode ? new PngEncoder() : null;
		
		// Accepts hex with a lowercase "0x" prefix, or a decimal int. Hex is parsed through Long
		// so values with the top bit set still parse: "0xff336699" gives 4281558681, the int cast
		// keeps the same bits, and Color(int) uses only the low 24 bits, 0x336699. A parse failure
		// leaves fillBGColor null, so no background fill is applied.
		if (AWT_FILL_BGCOLOR != null) {
			String col = AWT_FILL_BGCOLOR.trim();
			try {
				int colInt = col.startsWith("0x") ? (int) Long.parseLong(col.substring(2), 16) : Integer.parseInt(col);
				fillBGColor = new Color(colInt);
			} catch (Throwable e) {
				if (DEBUG) PGUIUtilities.log(1, "Fail to parse AWT_FILL_BGCOLOR: "+col, e);
			}
		}
	}
	
	/**
	 * Returns main Frame object that is used
	 * 
	 * @return main Frame object that is used
	 */
	public Frame getFrame() {
		// Requires createDesktop to have run; the owner is the Frame passed to the DesktopFrame
		// constructor there.
		return (Frame) desktop.getOwner();
	}
	
	/**
	 * Returns main Container (System Container)
	 * 
	 * @return main System Container that is used
	 */
	public Container getAwtContainer() {
		return desktop;
	}
	
	/**
	 * Returns full screen canvas offset 
	 * 
	 * @return screen canvas offset
	 */
	public int getFullOffX() {
		// The offsets are the top-left corner of the desktop area inside the canvas; they stay 0
		// unless fill mode centers the desktop.
		return desktopCanvas.fullOffX;
	}
	
	/**
	 * Returns full screen canvas offset 
	 * 
	 * @return screen canvas offset
	 */
	public int getFullOffY() {
		return desktopCanvas.fullOffY;
	}
	
	/**
	 * Gets the event queue implementation
	 * 
	 * @return event queue implementation
	 */
	public EventQueue getEventQueue() {
		return eventQueue;
	}
	
	/**
	 * Formats a byte count as kilobytes with one decimal, padded with up to two leading spaces so
	 * smaller values line up. For 1536 both thresholds add a space, 1536/1024 = 1, 1536%1024 = 512
	 * and 512*10/1024 = 5, giving "  1.5Kb" followed by a tab and "(1536) bytes.".
	 */
	private String convMemory(long mem) {
		String ret = ""; //$NON-NLS-1$
		if (mem < 1024000L) {
			ret += " "; //$NON-NLS-1$
		}
		if (mem < 10240000L) {
			ret += " "; //$NON-NLS-1$
		}
		ret += mem/1024L+"."+mem%1024L*10/1024+"Kb \t" +"("+mem+") bytes."; //$NON-NLS-2$ //$NON-NLS-1$
		return ret;
	}
	
	/**
	 * Returns the dump of memory usage
	 * 
	 * @return the dump of memory usage
	 */
	public String getMemUsage() {
		String ret = "mGUI-AWT Memory usage...\n"; //$NON-NLS-1$
		try {
			// Two collection passes with short pauses let the free-memory reading reflect
			// collected garbage; an interrupt only ends the waiting early.
			for (int i=0; i<2; i++) {
				System.gc();
				Thread.sleep(100);
			}
		} catch (InterruptedException ie) {
			// Ignore
		}
		long total = Runtime.getRuntime().totalMemory();
		long free = Runtime.getRuntime().freeMemory();
		// Used memory is total heap minus free heap, so it counts the whole JVM, not only mGUI
		// objects.
		long used = total - free;
		ret += "  mGUI USED Memory : "+convMemory(used)+'\n'; //$NON-NLS-1$ 
		ret += "  Java Total Memory: "+convMemory(total)+'\n'; //$NON-NLS-1$
		
		return ret;
	}
 
	protected void debug_DumpMemUsage() {
		PGUIUtilities.log(3, getMemUsage());
	}
	
	/**
	 * Writes each key and its string value from ImageAWT.allImgs to a timestamped text file; a
	 * null or empty table is only logged and no file is created.
	 */
	protected void debug_DumpImagesHash() {
		Hashtable hash = ImageAWT.allImgs;
		if ((hash == null)||(hash.size() == 0)) {
			PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs [No images in hashtable]!");
			return;	
		}
		Date d = new Date(System.currentTimeMillis()); 
		DateFormat df = new SimpleDateFormat("HH.mm.ss.SSS", Locale.US);
		String fn = new File(".").getAbsolutePath()+File.separator+"imageawt_allImgs"+ '_' +df.format(d)+ '_' +".txt"; //$NON-NLS-1$
		PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs:"+"" + (Integer.toHexString(hash.hashCode())) + 
			" len: "+hash.size()+ "\r\nto file: "+fn);
		
		// Keys are cast to ImageAWT and values to String, so the table must hold only those types;
		// any failure is logged and ends the dump, and the stream is closed either way.
		try (FileOutputStream fout = new FileOutputStream(fn)) {
			Enumeration enm = hash.keys();
			while (enm.hasMoreElements()) {
				ImageAWT im = (ImageAWT) enm.nextElement(); 
				String in = (String) hash.get(im);
				String out = "ImageAWT: "+im +"\r\nDump: "+in+"\r\n";
				PGUIUtilities.log(-2, "Write img: "+im);
				fout.write(out.getBytes());
			}
		} catch (Exception e) {
			PGUIUtilities.log(1, "[DEBUG Commands]Faild to dump...", e);
		}
		PGUIUtilities.log(3, "[DEBUG Commands]Dump ImageAWT.allImgs DONE.");
	}
	
	/**
	 * Empties only the debug bookkeeping table, logging its identity hash and size first.
	 */
	protected void debug_ClearImagesHash() {
		Hashtable hash = ImageAWT.allImgs;
		PGUIUtilities.log(3, "[DEBUG Commands]Clear ImageAWT.allImgs: " + (hash == null ? "null" : ("" + (Integer.toHexString(hash.hashCode())) + " len: "+hash.size())));
		if (hash != null) {
			hash.clear();
		}
	}
	
	/**
	 * Commands are matched with ==, by reference, so callers must pass these same interned String
	 * constants. Only EC_GET_MEM_USAGE returns a value; the other two commands and any unknown
	 * command return null.
	 */
	public Object execEnvCommand(Object command) {
		if (command == "EC_GET_MEM_USAGE") {
			return getMemUsage();
		} else if (command == "EC_IMG_CLEAR") {
			debug_ClearImagesHash();
		} else if (command == "EC_IMG_DUMP") {
			debug_DumpImagesHash();
		}
		return null;
	}
 
	/**
	 * Creates desktop with specified bounds
	 * 
	 * @param x left coordinate
	 * @param y top left coordinate
	 * @param width 
	 * @param height
	 */
	public void createDesktop(int x, int y, int width, int height) {
		// The canvas and frame are built only on the first call, the canvas first because the
		// DesktopFrame constructor adds desktopCanvas; later calls only resize and show again.
		if (desktop == null) {
			desktopCanvas = new DesktopCanvas(this);
			desktop = new DesktopFrame(this, new Frame());
			desktop.setCursor(cursor);
		}
		
		// Restores the look and feel that destroyDesktop saved before clearing it.
		if (com.zalnoren.mgui.LookAndFeel.getLookAndFeel() == null) {
			com.zalnoren.mgui.LookAndFeel.setLookAndFeel(lastLookAndFeel);
		}
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		// pack lays the frame out, and its doLayout stores awtInsets, which both branches below
		// read.
		desktop.pack();
		// Example with a 1920x1080 screen, an 800x600 desktop and zero insets: fill mode makes the
		// window 1920x1080 and sets the desktop offset to (560, 240); otherwise the window itself
		// is placed at (560, 240) with size 800x600.
		if (AWT_FILL_ENABLE) {
			desktop.reshape(awtInsets.left, awtInsets.top, dim.width+awtInsets.left+awtInsets.right, dim.height+awtInsets.top+awtInsets.bottom);
			
			desktopCanvas.setDesktopSize(width, height);
		
			desktopCanvas.setScreenPos((dim.width-width)/2-awtInsets.left, (dim.height-height)/2-awtInsets.top);
		} else {
			desktop.reshape((dim.width-width)/2-awtInsets.left, (dim.height-height)/2-awtInsets.top, width+awtInsets.left+awtInsets.right, height+awtInsets.top+awtInsets.bottom);	
		}
		desktop.validate();
		
		// The back buffer must exist before serverScreenImage wraps it; DesktopFrame.getBuffer
		// sizes it from the canvas.
		if (HWDB) {
			desktop.getBuffer();
			serverScreenImage = new ImageAWT(awtBuffer, awtBuffer.getSource());
		}
		
		desktopCreated = true;
		
		// The queue is created once and kept across calls; postEvent drops events until it exists.
		if (eventQueue == null) {
			eventQueue = new EventQueue("[Desktop]"); //$NON-NLS-1$
		}
		
		if (!desktop.isVisible()) {
			desktop.show();
		}
		
		boolean testOnTop = ON_TOP;
		
		// If the native handle cannot be read directly it is searched for, and whatever value
		// results is passed on to setWindowTop.
		if (testOnTop) {
			long awtHandle = PNativeHWNDRgn.getAWTHandle(desktop);
			if (awtHandle == 0) {
				if (DEBUG) PGUIUtilities.log(4, "DESKTOP Can not direct get AWT HWND try find");
				awtHandle = PNativeHWNDRgn.findAWTHandle(desktop);
			}
			if (DEBUG) PGUIUtilities.log(4, "DESKTOP AWT HWND: 0x"+Long.toHexString(awtHandle));
			PNativeHWNDRgn.setWindowTop(awtHandle, true);
		}

		// The owner Frame is shown so the Window has a visible owner. Then a key dispatcher, built
		// from the helper class with desktopCanvas as its KeyEventProcesser, is registered on the
		// current KeyboardFocusManager, all through reflection.
		try {
			Window ownerWindow = desktop.getOwner();
			if (!ownerWindow.isVisible()) {
				ownerWindow.show();
			}
			// JDK 1.4 support
			{
				Object keyEventDispatch = Class.forName("com.zalnoren.mgui.overlay.awtimpl.helpers.JDK14KeyEventDispatcher").getConstructor(
						keyEventProcesserClass == null ? (keyEventProcesserClass = classOf("com.zalnoren.mgui.overlay.awtimpl.helpers.KeyEventProcesser")) : keyEventProcesserClass
						).newInstance(desktopCanvas);
				
				Class keyboardFocusManager = Class.forName("java.awt.KeyboardFocusManager");
				Class dispatcherClass = Class.forName("java.awt.KeyEventDispatcher");
				Method getCurrentKFM = keyboardFocusManager.getDeclaredMethod("getCurrentKeyboardFocusManager",null);
				Method addKeyEventDispatcher = keyboardFocusManager.getDeclaredMethod("addKeyEventDispatcher", dispatcherClass);
				
				addKeyEventDispatcher.invoke(
							getCurrentKFM.invoke(null, null), 
							keyEventDispatch);
			}
		} catch (Throwable e) {
			// Any failure in this block leaves key input to DesktopCanvas.processKeyEvent alone.
			if (DEBUG) PGUIUtilities.log(2, "Fail set KeyEventDispatcher JDK 1.3 keyboard process will be used", e);
		}
		if (DEBUG) PGUIUtilities.log(4, "createDesktop: "+ Rectangle.getRectangle((dim.width-width)/2,
								(dim.height-height)/2,
								width, height));
	}
	
	/**
	 *  Destroy application
	 * 
	 */
	public void destroyDesktop() {
		
		// With mgui.exit set to "ignore" nothing is torn down, not even the current desktop.
		if ("ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) { //$NON-NLS-1$ //$NON-NLS-2$
			if (DEBUG) PGUIUtilities.log(4, "[destroyDesktop] Ignore destroy of desktop!"); //$NON-NLS-1$
			return;
		}
		
		// The current desktop is deactivated first; a failure there is logged and does not stop
		// the shutdown.
		try {
			if (DEBUG) PGUIUtilities.log(4, "[destroyDesktop] Set null current desktop!"); //$NON-NLS-1$
			setCurrentDesktop(null);
		} catch (Throwable e) {
			if (DEBUG) PGUIUtilities.log(1, "", e);
		}
		
		// Listeners see destroyingDesktop before the JVM may exit.
		firePropertyChange("destroyingDesktop", Boolean.FALSE, Boolean.TRUE);
		
		// Without useSystemExit the AWT window stays up and the method ends after the property
		// change.
		if (!useSystemExit) {
			if (DEBUG) PGUIUtilities.log(4, "[destroyDesktop] No system exit!(do not destroy native desktop)"); //$NON-NLS-1$
			return;
		}
		
		if (!desktopCreated) {
			if (DEBUG) PGUIUtilities.log(4, "[destroyDesktop] Execute System exit!(native desktop was not created)"); //$NON-NLS-1$
			PGUIUtilities.log(3, "Desktop destroyed! ("+getOverlayName()+")");
			System.exit(0);
			return;
		}
		
		// Saved so that a later createDesktop can restore it.
		lastLookAndFeel = LookAndFeel.getLookAndFeel();
		
		LookAndFeel.setLookAndFeel(null);
		
		try {
			// GUI threads are stopped before the window is hidden, and the JVM then exits with
			// status 0.
			PGUIUtilities.stopAllGUIThreads();
		} catch (Throwable e) {
			if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
		}
		
		if (desktop != null && desktop.isVisible()) {
			desktop.hide();
			
			if (DEBUG) PGUIUtilities.log(4, "[destroyDesktop] AWT desktop is destoryed!", new Throwable()); //$NON-NLS-1$
		}
		
		desktopCreated = false;
		if (DEBUG) PGUIUtilities.log(4, "[destroyDesktop] Execute System exit!"); //$NON-NLS-1$
		PGUIUtilities.log(3, "Desktop destroyed! (AWTFull)");
		System.exit(0);
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getDesktopOrientation()
	 */
	public int getDesktopOrientation() {
		// Returns 1 when the desktop area is taller than it is wide, and 0 otherwise, including a
		// square area or no canvas; a 600x800 area gives 1.
		if (desktopCanvas != null) {
			if (desktopCanvas.width<desktopCanvas.height) {
				return 1;
			}
		}
		
		return 0;
	}
	
	/**
	 * Gets the desktop bounds
	 *
	 * @return the desktop bounds
	 */
	public Rectangle getDesktopBounds() {
		// Width -1 marks that no size is known, so null is returned before createDesktop. In fill
		// mode the size is the requested desktop size, not the canvas size.
		Rectangle ret = null;
		int width = -1;
		int height = -1;
		if (desktop != null) {
			if (AWT_FILL_ENABLE) {
				if (desktopCanvas != null) {
					width = desktopCanvas.width;
					height = desktopCanvas.height;
				}
			} else {
				java.awt.Rectangle bnds = desktopCanvas.getBounds();
		
				if (bnds!=null) {
					width = bnds.width;
					height = bnds.height;
				}
			}
		}
		if (width != -1) {
			ret = Rectangle.getRectangle(0,0,width, height);
		}
		
		return ret;
	}
	
	/**
	 * Schedules a repaint of the whole desktop.
	 * This repaint is done immediately without buffering
	 */
	public void repaint() {
		// Painting runs synchronously on the calling thread; the graphics is disposed and recycled
		// afterwards.
		if (currentDesktop != null) {
			Graphics g = getGraphics();
			if (g!=null) {
				currentDesktop.paint(g);
				g.dispose();
				Recycler.recycle(g);
			}
		}
	}

	/**
	 * Schedules a repaint of whole desktop in given
	 * rectangular area.
	 * This repaint is done immediately without buffering
	 * 
	 * @param x coord of the upper left corner of the
	 * 			rectangular area
	 * @param y coord of the upper left corner of the
	 * 			rectangular area
	 * @param rwidth the width of the rectangular area
	 * @param rheight the height of the rectangular area
	 */
	public void repaint(int x, int y, int rwidth, int rheight) {
		if (currentDesktop != null) {
			Graphics g = getGraphics();
			if (g!=null) {
				// The clip limits the paint to the given area, in desktop coordinates.
				g.clipRect(x, y, rwidth, rheight);
				currentDesktop.paint(g);
				g.dispose();
				Recycler.recycle(g);
			}
		}
	}
	
	/**
	 * 	Get the application's graphics
	 * 
	 *
	 * @return Graphics the application's graphics
	 */
	public Graphics getGraphics() {
		// Returns null until createDesktop has built the frame.
		if (desktop != null) {
			
			int offX = 0;
			int offY = 0;
		
			int w, h;
			
			if (AWT_FILL_ENABLE) {
				w = desktopCanvas.width;
				h = desktopCanvas.height;
				
			} else {
				Dimension dim = desktopCanvas.getSize();
				w = dim.width;
				h = dim.height;
			} 
			
			// With HWDB the graphics covers the whole back buffer; otherwise it is a canvas
			// graphics translated by fullOffX/fullOffY and clipped to the desktop size, so mGUI
			// draws from (0,0). base is disposed right after create because the returned copy is a
			// separate Graphics.
			java.awt.Graphics base = HWDB ? awtBuffer.getGraphics() : desktopCanvas.getGraphics();
			java.awt.Graphics copy = HWDB ? 
					base.create(0,0,
					awtBuffer.getWidth(null),
					awtBuffer.getHeight(null))
					: base.create(desktopCanvas.fullOffX, desktopCanvas.fullOffY, w, h);
			base.dispose();
			return GraphicsAWT.getGraphics(copy);
		}
		
		return null;
	}
	
	/**
	 * Returns current activated desktop
	 * @return an instance of the desktop implementation for the current overlay
	 */
	public Desktop getCurrentDesktop() {
		return currentDesktop;
	}

	/** Set the current Desktop
	 * 
	 * @param desktop current Desktop
	 * 
	 *
	 */
	public void setCurrentDesktop(Desktop desktop) {
		// Switching to the same desktop does nothing. Pending paint and validate work is dropped
		// because it belongs to the old desktop.
		if (currentDesktop != desktop) {

			Desktop old;
		
			if (currentDesktop != null) {
				currentDesktop.setActivated(false);
			}
			
			RepaintManager.getShared().removeAllFromPaintQueue();
			RepaintManager.getShared().removeAllFromValidateQueue();

			old = currentDesktop;

			currentDesktop = desktop;

			if (currentDesktop != null) {
				currentDesktop.setActivated(true);
				// The new desktop takes the current desktop bounds as its size.
				Rectangle desktopBnds = getDesktopBounds();
				currentDesktop.setSize(desktopBnds.width, desktopBnds.height);
				Recycler.recycle(desktopBnds);
			} else {
				// With no desktop, the canvas repaints so the old content is cleared away.
				desktopCanvas.repaint();
			}

			firePropertyChange("currentDesktop", old, currentDesktop);
		}
	}
	
	/** 
	 * Posts the specified event
	 * 
	 * @param e the event to be posted
	 * 
	 */
	public void postEvent(Event e) {
		// The field is read once into a local, so the null check and the post use the same queue.
		EventQueue eventQueue = this.eventQueue;
		if (eventQueue == null) {
			return;
		}
		eventQueue.postEvent(e);
	}
	
	/** Created fonts are cached by name, size and style.
	 *  
	 *	@see Env#getFont(String, int, int)
	 *
	 */
	public synchronized Font getFont(String name, int size, int style) {
		// A non-null default name, an in-range default size and a non-negative default style
		// override the arguments; the size is then clamped to the range MIN_FONT_SIZE to
		// MAX_FONT_SIZE.
		String defName = defaultFontName != null ? defaultFontName : name;
		int defSize = defaultFontSize >= MIN_FONT_SIZE && defaultFontSize <= MAX_FONT_SIZE ? defaultFontSize : size;
		defSize = defSize < MIN_FONT_SIZE ? MIN_FONT_SIZE : (defSize > MAX_FONT_SIZE ? MAX_FONT_SIZE : defSize);
		int defStyle = defaultFontStyle >= 0 ? defaultFontStyle : style;
		
		// The hasher holds name, size and style and serves as the cache key. On a hit it is
		// recycled; on a miss it stays in the cache as the key, so it is not recycled.
		DataHasher dh = DataHasher.getDataHasher();
		dh.setData(defName, defSize, defStyle);
		FontAWT f = null;
		
		f = (cachedFonts == null) ? null : (FontAWT)cachedFonts.get(dh);
		if (f == null) {
			java.awt.Font font = new java.awt.Font(defName, defStyle, defSize);
			FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			// to avoid invocation of getFont(new Font(""), size, style);
			// here it is invoked font = new java.awt.Font("", style, size);
			// otherwise in the case of losing 'name' value mgui fonts uses the
			// default font for different size always
			if (fm.getHeight() < 1) {
				font = new java.awt.Font("", defStyle, defSize);
				fm = Toolkit.getDefaultToolkit().getFontMetrics(font);
			}
			// The FontAWT keeps the requested name even when the AWT font was replaced by the
			// fallback above.
			f = new FontAWT(font, fm, defName);
			if (cachedFonts == null) {
				// The cache is created lazily, with an initial capacity of 3.
				cachedFonts = new com.zalnoren.mgui.utils.Hashtable(3);
			}
			cachedFonts.put(dh, f);
		} else {
			DataHasher.recycle(dh);
		}
		return f;
	}
	
	/** 
	 * Creates image from array of colors with specified format
	 * 
	 * @param imageData the array of color components with specified format
	 * @param width the image width
	 * @param height the image height
	 * @param format the color format
	 * 				<code>EC_RGB888</code> - the format of the array passed in the imageData
	 * 						parameter is RGB 8 bits per color component (alpha is 0xff)
	 * 				<code>EC_ARGB8888</code> - the format of the array passed in the imageData
	 * 						parameter is ARGB 8 bits per color component
	 * 
	 * @return an instance of the Image
	 *
	 */	
	public Image createImage(int imageData[], int width, int height, int format) {
		MemoryImageSource mis = new MemoryImageSource(width, height, imageData, 0, format);
		// Animation is turned on only when imageAnimate holds, as set in the static block.
		if (imageAnimate) {
			mis.setAnimated(true);
		}
		java.awt.Image awtImage = Toolkit.getDefaultToolkit().createImage(mis);
		return new ImageAWT(
				awtImage,
				awtImage.getSource()
			);
	}
	
	/** This implementation uses java.awt.Toolkit for image loading.
	 * 
	 *	@see Env#createImage(URL)
	 *
	 */
	public Image createImage(URL url) {
		// A null URL gives null. While MGUI_IMAGE_DECODERS_FORCE holds, the superclass decodes and
		// none of the code below runs.
		if (url == null) {
			return null;
		}
		
		if (MGUI_IMAGE_DECODERS_FORCE) {
			return super.createImage(url);
		}
		
		java.awt.Image awtImg = null;
		// The reflective producer is tried first, and Toolkit.getImage only when it yields
		// nothing.
		if (urlConstructor != null) {
			try {
				awtImg = Toolkit.getDefaultToolkit().createImage((ImageProducer) urlConstructor.newInstance(url));
			} catch (Throwable e) {
				if (imageDebug) PGUIUtilities.log(4, "AWT REFLECTION HAS FAILED: "+url+", exception: "+e);
			}
		}
		
		if (awtImg == null) {
			awtImg = Toolkit.getDefaultToolkit().getImage(url);
		}
		
		if (awtImg == null) {
			if (imageDebug) PGUIUtilities.log(4, "AWT HAS FAILED <null>: "+url);
			return MGUI_IMAGE_DECODERS_ENABLED ? super.createImage(url) : null;
		}
		
		// An image without a producer is flushed and gives null, without trying the mGUI decoders.
		ImageProducer img = awtImg.getSource();
		if (img == null) {
			try{
				awtImg.flush();
			}catch (Throwable e) {}	
			return null;
		}
		
		Image ret = new ImageLoader(awtImg, url).getImage();
		// A width or height of -1 means AWT has no size for the image. The AWT result is then
		// disposed, and the bytes are read again from the URL and decoded through
		// createImage(InputStream, ...). The lower-cased file extension is passed as the type:
		// "/img/Logo.PNG" gives "png", and a name without a dot gives null. Any failure returns
		// null.
		if (awtImg.getWidth(null) == -1 || awtImg.getHeight(null) == -1) {
			if (imageDebug) PGUIUtilities.log(4, "AWT HAS FAILED: "+url);
			((ImageAWT)ret).disposeQuiet();
			try{
				String name = url.getFile();
				int extI = name.lastIndexOf('.');
				String ext = null;
				if (extI != -1) {
					ext = name.substring (extI+1, name.length()).toLowerCase ();
				}
				ret = createImage(url.openStream(), null, ext);
				ret.getWidth();ret.getHeight();
				((ImageAWT)ret).setupConsumerFor(img);
			}catch(Throwable t){
				ret = null;
				if (imageDebug) PGUIUtilities.log(1, "", t); //$NON-NLS-1$
			}
		}else ((ImageAWT)ret).setupConsumerFor(img);
		
		return ret;
	}
	
	public Image createImage(InputStream is, String name, String mime) {
		if (is == null) {
			return null; 
		}
		
		if (MGUI_IMAGE_DECODERS_FORCE) {
			return super.createImage(is, name, mime);
		}
		
		// The stream is read fully into memory and decoded by the byte-array overload.
		return createImage(StreamUtils.readData(is), name, mime);
	}
	
	/** This implementation uses java.awt.Toolkit for image loading.
	 * 
	 *	@see Env#createImage(byte[], String, String)
	 *
	 */
	public Image createImage(byte data[], String name, String ext) {
		if (data == null) {
			return null; 
		}
		
		if (MGUI_IMAGE_DECODERS_FORCE) {
			return super.createImage(data, name, ext);
		}
		
		java.awt.Image awtImg = Toolkit.getDefaultToolkit().createImage(data);
		
		// Only a null AWT image falls back to the mGUI decoders here; a null producer below gives
		// null.
		if (awtImg == null) {
			if (imageDebug) PGUIUtilities.log(4, "AWT HAS FAILED <null>: "+data.length);
			return MGUI_IMAGE_DECODERS_ENABLED ? super.createImage(data, name, ext) : null;
		}
		
		ImageProducer img = awtImg.getSource();
		if (img == null) {
			try{
				awtImg.flush();
			}catch (Throwable e) {}	
			return null;
		}
		
		// Same size check as the URL overload; when AWT fails, the mGUI decoders are used only
		// while MGUI_IMAGE_DECODERS_ENABLED holds, and a decoder failure yields null.
		Image ret = new ImageLoader(awtImg).getImage();
		if (awtImg.getWidth(null) == -1 || awtImg.getHeight(null) == -1) {
			if (imageDebug) PGUIUtilities.log(4, "AWT HAS FAILED: "+data.length);
			((ImageAWT)ret).disposeQuiet();
			
			if (!MGUI_IMAGE_DECODERS_ENABLED) {
				return null;
			}
			try{
				ret = super.createImage(data, name, ext);
				ret.getWidth();ret.getHeight();
				((ImageAWT)ret).setupConsumerFor(img);
			}catch(Throwable t){
				ret = null;
				if (imageDebug) PGUIUtilities.log(1, "", t);
			}
		}else ((ImageAWT)ret).setupConsumerFor(img);
		
		return ret;
	}
	
	/** 
	 * Creates image of specified width and height
	 * 
	 * @param width the image width
	 * @param height the image height
	 * 
	 * @return an instance of the Image
	 *
	 */	
	public Image createImage(int width, int height) {
		// Uses the canvas to create the offscreen image, so createDesktop must have run.
		java.awt.Image awtImage = desktopCanvas.createImage(width, height);
		return new ImageAWT(
				awtImage,
				awtImage.getSource()
			);
	}
	
	/** 
	 * Returns font information for given font, or null if <code>font</code>
	 * argument is null
	 * 
	 * @param name the name of the font queried about
	 * @return  the font information for specified font
	 * 
	 */	
	public FontInfo getFontInfo(String name){
		// Every font is reported with the same fixed size list and the four styles plain, bold,
		// italic and bold italic; the name is whatever AWT resolves for a 9-point plain font of
		// that name.
		FontInfo fip = null;
		if(name != null){
			java.awt.Font awtFont = new java.awt.Font(name, java.awt.Font.PLAIN, 9);
			fip = new FontInfo(
				awtFont.getName(), 
				new int[]{5, 7, 9, 12, 14, 16, 18, 20, 22, 24, 32},  
				new int[]{0, //plain
						  1, //bold 
						  2, //italic 
						  3}, //bold italic
				FontInfo.VARIABLE_WIDTH
					);
		}		
		return fip;
	}
	
	/** 
	 * Returns list of the available fonts
	 * @return the names of the system fonts
	 * 
	 */	
	public String[] getFontList() {
		// Uses the cached GraphicsEnvironment when the static block found it; any failure,
		// including a null method, falls back to the Toolkit font list.
		String[] ret = null;
		try {
			ret = (String []) getReflectNames.invoke(graphicsEnv, null);
		} catch (Throwable e) {
			// Fall back to the toolkit font list below
		}
		if (ret==null) ret = Toolkit.getDefaultToolkit().getFontList();
		return ret;
	}
	
	/** Get the current cursor
	 * 
	 * @return the current cursor
	 */
	public int getCursor() {
		return cursor;
	}
	
	/** Set the cursor to be cursor number
	 * 
	 * @param cursorNum the num of the cursor
	 */
	public void setCursor(int cursorNum) {
		// The value is a java.awt.Cursor predefined type and is forwarded only when it changes;
		// before createDesktop it is only stored, and createDesktop applies it when the frame is
		// built.
		if (cursor!=cursorNum) {
			cursor = cursorNum;
			if (desktop != null) {
				desktop.setCursor(cursor);	
			}
		}
	}

	public Image createImage8(byte[] imageData, int width, int height) {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getDesktopText()
	 */
	public String getDesktopText() {
		return text;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#setDesktopTextIcon()
	 */
	public void setDesktopTextIcon(String text2, Image icon2) {
		// A null text is stored as an empty string; a non-null icon must be an ImageAWT and needs
		// the frame from createDesktop.
		this.text = text2 == null ? "" : text2;
		if (icon2 != null) {
			desktop.setIconImage(((ImageAWT)icon2).imgAwt);
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#setDesktopState()
	 */
	public void setDesktopState(Integer state) {
		// Listeners are told about the requested state before the frame changes. setState is found
		// by reflection on the DesktopFrame, and its int argument comes from Frame.NORMAL or
		// Frame.ICONIFIED; any other state leaves the frame as it is.
		Integer state2 = getDesktopState();
		if (state2 != state) {
			firePropertyChange("desktopStateChanged", state2, state);
		}
		Class desktopCl = desktop.getClass();
		Class frame = frameClass == null ? (frameClass = classOf("java.awt.Frame")) : frameClass;
		Method setState = null;
		try {
			setState = desktopCl.getMethod("setState", new Class[] {Integer.TYPE}); //$NON-NLS-1$
		} catch (Exception e) {
			if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
		}
		if (setState != null) {
			Field field = null;
			if (state == DESKTOP_RESTORED) {
				try {
					field = frame.getDeclaredField("NORMAL"); //$NON-NLS-1$
				} catch (Exception e) {
					if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
				}
			} else if (state == DESKTOP_MINIMIZED) {
				try {
					field = frame.getDeclaredField("ICONIFIED"); //$NON-NLS-1$
				} catch (Exception e) {
					if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
				}
			}
			
			if (field != null) {
				try {
					setState.invoke(desktop, new Object[] {new Integer(field.getInt(desktop))});
				} catch (Exception e) {
					if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getDesktopState()
	 */
	public Integer getDesktopState() {
		// Every failure reports DESKTOP_RESTORED. A state equal to Frame.NORMAL maps to restored
		// and any other value to minimized, so the -1 that DesktopFrame.getState returns while the
		// owner frame is not displayable reads as minimized.
		int rstate;
		Object state = null;
		
		Class desktopCl = desktop.getClass();
		
		Class frame = frameClass == null ? (frameClass = classOf("java.awt.Frame")) : frameClass;
		Method getState = null;
		try {
			getState = desktopCl.getMethod("getState", null); //$NON-NLS-1$
		} catch (Exception e) {
			if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
			return Env.DESKTOP_RESTORED;
		}
		if (getState != null) {
			try {
				state = getState.invoke(desktop, null);
			} catch (Exception e) {
				if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
				return Env.DESKTOP_RESTORED;
			}
		}
		
		rstate = -1;
		Field field = null;
		try {
			field = frame.getDeclaredField("NORMAL"); //$NON-NLS-1$
			if (((Integer)state).intValue() == field.getInt(desktop)) {
				return Env.DESKTOP_RESTORED;
			} else {
				return Env.DESKTOP_MINIMIZED;
			}
		} catch (Exception e) {
			if (DEBUG) PGUIUtilities.log(1, "", e); //$NON-NLS-1$
			return Env.DESKTOP_RESTORED;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getOverlayName()
	 */
	public String getOverlayName() {
		return "AWT"; //$NON-NLS-1$
	}
	
	/**
	 * Checked by the socket reader thread, which stops once the desktop is destroyed.
	 */
	boolean isDesktopCreated () {
		return desktopCreated;
	}
	
	/**
	 * Close failures are ignored; clearing the fields and endInput lets updateDisplay open a new
	 * server on its next call.
	 */
	private void closeServerSockets() {
		try {
			outputSocket.close();
		} catch (Throwable t) {
		}
		try {
			serverSocket.close();
		} catch (Throwable t) {
		}
		outputSocket = null;
		serverSocket = null;
		endInput = false;
	}
	
	public void updateDisplay(int x, int y, int width, int height) {
		// Does nothing unless display updates are enabled and HWDB is set. Outside server mode it
		// only repaints the changed area of the canvas, shifted by the desktop offset.
		if (updateDisplayEnabled && HWDB) {
			if (serverMode) {
				desktopCanvas.repaint(desktopCanvas.fullOffX+x, desktopCanvas.fullOffY+y, width, height);
				// A client whose input has ended is dropped here so a new one can be accepted
				// below.
				if (endInput && outputSocket != null) {
					closeServerSockets();
				}
				if (outputSocket == null) {
					try {
						PGUIUtilities.log(3, "Starting mGUI server at port: "+serverPort);
						// Binds to the loopback address only, with a backlog of 50; accept blocks
						// the calling thread until a client connects.
						serverSocket = new ServerSocket(serverPort, 50, InetAddress.getLoopbackAddress());
						PGUIUtilities.log(3, "Waiting for a client...");
						outputSocket = serverSocket.accept();
						PGUIUtilities.log(3, "Client accepted!");
				
						outputStream = new BufferedOutputStream(outputSocket.getOutputStream());
						// The reader thread runs while the desktop exists and input has not ended;
						// an end of stream or any IOException sets endInput.
						final InputStream input = inputStream = new BufferedInputStream(outputSocket.getInputStream(), 28);
						new Thread(new Runnable() {
							public void run() {
								while (isDesktopCreated() && !endInput) {
									try {
										int read = input.read();
										if (read < 0) {
											endInput = true;
											break;
										}
										byte type = (byte) (0xff&read);
										
										// Mouse record: event id, time, modifiers, x, y and click
										// count, then one byte that sets the popup flag when
										// non-zero, read in this order into the MouseEvent
										// constructor.
										if (type== MOUSE_EVENT_ID) {
											MouseEvent me = new MouseEvent(
													getCurrentDesktop(), 
													StreamUtils.readInt(input, false),
													StreamUtils.readLong(input, false),
													StreamUtils.readInt(input, false),
													StreamUtils.readInt(input, false),
													StreamUtils.readInt(input, false),
													StreamUtils.readInt(input, false),
													(0xff&input.read()) != 0);
											postEvent(me);
										} else if (type== KEY_EVENT_ID) {
											// Key record: event id, time, modifiers, key code, and
											// the character sent as an int.
											KeyEvent ke = new KeyEvent(
													getCurrentDesktop(),
													StreamUtils.readInt(input, false),
													StreamUtils.readLong(input, false),
													StreamUtils.readInt(input, false),
													StreamUtils.readInt(input, false),
													(char) StreamUtils.readInt(input, false)
												);
											postEvent(ke);
											
											// The trailing int and byte of a key record are read
											// and discarded, so the next read starts at a record
											// type byte.
											StreamUtils.readInt(input, false);
											input.read();
										}
									} catch (Throwable t) {
										// Throwables that are not IOExceptions are ignored, and
										// reading continues.
										if (t instanceof IOException) {
											PGUIUtilities.log(1, "Connection error: "+t.getMessage());
											if (DEBUG) PGUIUtilities.log(1, "", t);
											endInput = true;
											break;
										}
									}
								}
							}
						}).start();
						
					} catch (Throwable t) {
						PGUIUtilities.log(1, "Error: "+t.getMessage());
						if (DEBUG) PGUIUtilities.log(1, "", t);
					}
				}
				
				// The changed area is intersected with the desktop area; an empty result means no
				// frame is sent for this update.
				Rectangle res = Rectangle.getRectangle(0,0, desktopCanvas.width, desktopCanvas.height);
				PGUIUtilities.computeIntersection(x, y, width, height, res);
				if (res.isEmpty()) {
					Recycler.recycle(res);
					return;
				}
				// The whole screen is always sent
				x = 0;
				y = 0;
				width = desktopCanvas.width;
				height = desktopCanvas.height;
				
				Image s = serverScreenImage;
				Graphics sg = s.getGraphics();
				
				try {
					int i = 0;
					// Header: x then y as big-endian ints, most significant byte first; both are 0
					// after the override above.
					serverXYBuf[i++] = (byte)((x >>> 24)&0xFF);
					serverXYBuf[i++] = (byte)((x >>> 16)&0xFF);
					serverXYBuf[i++] = (byte)((x >>> 8)&0xFF);
					serverXYBuf[i++] = (byte)((x >>> 0)&0xFF);
					
					serverXYBuf[i++] = (byte)((y >>> 24)&0xFF);
					serverXYBuf[i++] = (byte)((y >>> 16)&0xFF);
					serverXYBuf[i++] = (byte)((y >>> 8)&0xFF);
					serverXYBuf[i++] = (byte)((y >>> 0)&0xFF);
					
					outputStream.write(serverXYBuf);
					outputStream.flush();
					
					// disposeCache runs on the screen image before encoding, and the encoder
					// settings from the constructor are applied again for every frame.
					s.disposeCache();
					long time = PGUIUtilities.getTickCount();
					pngEncoder.setImage(s);
					pngEncoder.setCompressionLevel(pngCompression);
					pngEncoder.setFilter(pngFilter);
					
					// Each frame is sent as the header followed by the PNG bytes, each flushed; a
					// write failure is logged but leaves the sockets open.
					byte[] encoded = pngEncoder.pngEncode(false);
					
					outputStream.write(encoded);
					outputStream.flush();
					
					if (DEBUG) PGUIUtilities.log(4, "Encode time: "+(PGUIUtilities.getTickCount()-time));
				} catch (Throwable t) {
					PGUIUtilities.log(1, "Error: "+t.getMessage());
					if (DEBUG) PGUIUtilities.log(1, "", t);
				}
				finally {
					// The graphics and the rectangle are released on every path.
					sg.dispose();
					Graphics.recycle(sg);
					Recycler.recycle(res);
				}
			} else {
				desktopCanvas.repaint(desktopCanvas.fullOffX+x, desktopCanvas.fullOffY+y, width, height);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#isHWDBSupported()
	 */
	public boolean isHWDBSupported() {
		return HWDB;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#isHWDBEnabled()
	 */
	public boolean isHWDBEnabled() {
		return HWDB;
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getMainWindowHandle()
	 */
	public int getMainWindowHandle() {
		// Once the desktop exists, the AWTInfo display data is refreshed from it before the handle
		// is read.
		if (desktopCreated) {
			AWTInfo.getDisplayInfo(desktop);
		}
		return AWTInfo.getMainWindowHandle();
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getX11Display()
	 */
	public int getX11Display() {
		if (desktopCreated) {
			AWTInfo.getDisplayInfo(desktop);
		}
		return AWTInfo.getXDisplay();
	}

	/* (non-Javadoc)
	 * @see com.zalnoren.mgui.Env#getEventQueueController()
	 */
	public EventQueueController getEventQueueController() {
		return this;
	}

	public void postEventQueueEvent(Object e, int queueId, boolean before) {
		 // Unlike the other controller methods, this one drops the event when no queue exists; the
		 // rest need createDesktop to have created the queue.
		 EventQueue eventQueue = this.eventQueue;
		 if (eventQueue == null) {
			 return;
		 }
		 
		 eventQueue.postEvent((Event) e, queueId, before);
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

	/**
	 * A missing class surfaces as an unchecked NoClassDefFoundError carrying the original message.
	 */
	static Class classOf(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Java.awt.canvas implementation for desktop
	 * 
	 * 
	 */	
	 protected static class DesktopCanvas
		extends Canvas
		implements Runnable, KeyEventProcesser {
		// Size of the desktop
		protected Dimension size;
		// Desktop sizes
		protected int width, height;
		
		/**
		 * Mapped modifiers captured at the last mouse press and reused for drag events.
		 */
		protected int dragMods;
		// Desktop offset
		protected int fullOffX, fullOffY;
		
		private final EnvImplFullScreen owner;
						 	
		/**
		 * Enables mouse, motion, component and key events, so the process methods below receive
		 * them without listeners. In fill mode a parsed fill color becomes the canvas background.
		 */
		public DesktopCanvas(EnvImplFullScreen owner) {
			super();
			
			this.owner = owner;
			dragMods = 0;
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			enableEvents(AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
			
			fullOffX = 0;
			fullOffY = 0;
			
			if (EnvImplFullScreen.AWT_FILL_ENABLE && owner.fillBGColor != null) {
				this.setBackground(owner.fillBGColor);
			}
		}
		
		/**
		 * Stores the fixed desktop size used in fill mode; in the other mode reshape overwrites it
		 * with the canvas size.
		 */
		public void setDesktopSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
		
		public void setScreenPos(int x, int y) {
			fullOffX = x;
			fullOffY = y;
		}

		public void addNotify() {
			super.addNotify();
		}
		
	    /**
	     * In fill mode the offsets re-center the fixed desktop in the new canvas size: a 1920-wide
	     * canvas, an 800-wide desktop and left inset 0 give fullOffX 560. Otherwise the desktop
	     * size follows the canvas. awtInsets must already be set, which DesktopFrame.doLayout does
	     * before calling this.
	     */
	    public void reshape(int x, int y, int width, int height) {
	        super.reshape(x, y, width, height);
	        if (EnvImplFullScreen.AWT_FILL_ENABLE) {
		        fullOffX = (width-this.width)/2-owner.awtInsets.left;
		        fullOffY = (height-this.height)/2-owner.awtInsets.top;
	        } else {
	        	this.width = width;
	        	this.height = height;
	        }
	    }
	    
	    /**
	     * Same rules as reshape.
	     */
	    public void setBounds(int x, int y, int width, int height) {
	        super.setBounds(x, y, width, height);
	        if (EnvImplFullScreen.AWT_FILL_ENABLE) {
		        fullOffX = (width-this.width)/2-owner.awtInsets.left;
		        fullOffY = (height-this.height)/2-owner.awtInsets.top;
	        } else {
	        	this.width = width;
	        	this.height = height;
	        }
	    }
						 
		/**
		 * Used to redraw desktop canvas
		 */
		public void paint(java.awt.Graphics g) {
			// super.paint clears the area with the background only when a fill color exists. With
			// HWDB the back buffer is drawn at the offsets. Otherwise the clip, shifted into
			// desktop coordinates, is handed to the desktop as a repaint request, and the whole
			// cached size is used when there is no clip.
			if (EnvImplFullScreen.AWT_FILL_ENABLE && owner.fillBGColor != null) {
				super.paint(g); // Zero out if we have fill background
			}
			if (EnvImplFullScreen.HWDB) {
				g.drawImage(owner.awtBuffer, fullOffX, fullOffY, null);
			} else {
				PComponent desktop = currentDesktop;
				if (desktop == null) {
					return;
				}
				java.awt.Rectangle clip = g.getClipBounds(); 
				desktop.repaint(
						clip == null ? 0 : clip.x-owner.desktopCanvas.fullOffX, 
						clip == null ? 0 : clip.y-owner.desktopCanvas.fullOffY, 
						clip == null ? size.width : clip.width, 
						clip == null ? size.height : clip.height);
			}
		}
		
		/** Processes all mouse events occurring on this component by
		 * dispatching them to any registered <code>MouseListener</code>
		 * objects
		 * 
		 * @param e the mouse event
		 * 
		 */
		protected void processMouseEvent(java.awt.event.MouseEvent e) {
			// AWT listeners receive the event before it is translated.
			super.processMouseEvent(e);
			if (eventDebug) PGUIUtilities.log(4, "AWT Event: "+e); //$NON-NLS-1$
			
			Desktop desktop = currentDesktop;
			if (desktop == null) {
				return;
			}

			// Bits in mask 0xe3 are kept; bits 0x10, 0x08 and 0x04 of the AWT modifiers set 0x40,
			// 0x100 and 0x80 in the mGUI value. For example, modifiers 0x12 keep 0x02 and add
			// 0x40, giving 0x42.
			int modifiers = e.getModifiers();
			// Keep the AWT modifier bits and map the button bits to mGUI modifiers
			int mods = modifiers & 0xe3;
			if ((modifiers & 0x10) != 0) mods |= 0x40;
			if ((modifiers & 8) != 0) mods |= 0x100;
			if ((modifiers & 4) != 0) mods |= 0x80;
			if (e.getID() == java.awt.event.MouseEvent.MOUSE_PRESSED) dragMods = mods;
		
			// Coordinates are shifted into desktop space, and events outside the desktop area,
			// such as in the fill margins, are dropped.
			int px = e.getX()-fullOffX;
			int py = e.getY()-fullOffY;
		
			if (px >= 0 && py >= 0 && px < width && py < height) {
				// if in in the application's area
				MouseEvent me = new MouseEvent(desktop, e.getID(), e.getWhen(), mods, px, py, e.getClickCount(), e.isPopupTrigger());
				owner.postEvent(me);
			}
		}
		
		/** Processes all mouse motion events occurring on this component by
		 * dispatching them to any registered <code>MouseMotionListener</code>
		 * objects
		 * 
		 * @param e the mouse event
		 * 
		 */
		protected void processMouseMotionEvent(java.awt.event.MouseEvent e) {
			super.processMouseMotionEvent(e);
			if (eventDebug) PGUIUtilities.log(4, "AWT Event: "+e); //$NON-NLS-1$
			
			Desktop desktop = currentDesktop;
			if (desktop == null) {
				return;
			}
			
			int mods;
			// Drag events reuse dragMods from the press; other motion events map their own
			// modifiers the same way processMouseEvent does.
			if (e.getID() == java.awt.event.MouseEvent.MOUSE_DRAGGED) {
				mods = dragMods;
			} else {
				int modifiers = e.getModifiers();
				// Keep the AWT modifier bits and map the button bits to mGUI modifiers
				mods = modifiers & 0xe3;
				if ((modifiers & 0x10) != 0) mods |= 0x40;
				if ((modifiers & 8) != 0) mods |= 0x100;
				if ((modifiers & 4) != 0) mods |= 0x80;
			}
		
			int px = e.getX()-fullOffX;
			int py = e.getY()-fullOffY;
		
			if (px >= 0 && py >= 0 && px < width && py < height) {
				// if in in the application's area
				MouseEvent me = new MouseEvent(desktop, e.getID(), e.getWhen(), mods, px, py, e.getClickCount(), e.isPopupTrigger());
				owner.postEvent(me);
			}
		}
		 
		/** Processes key events occurring on this component by
		 * dispatching them to any registered
		 * java.awt.event.KeyListener KeyListener objects.
		 * 
		 * @param e the key event
		 * 
		 */
		public void processKeyEvent(java.awt.event.KeyEvent e){
			super.processKeyEvent(e);
			if (eventDebug) PGUIUtilities.log(4, "AWT Event: "+e); //$NON-NLS-1$
			Desktop desktop = currentDesktop;
			if (desktop == null) {
				return;
			}
			
			KeyEvent ke = new KeyEvent(
					  desktop, 
					  e.getID(), 
					  e.getWhen(), 
					  e.getModifiers(), 
					  e.getKeyCode(), 
					  e.getKeyChar()
					  );			
			
			// Debug shortcuts are checked before the queue test, so they work even before a queue
			// exists.
			processCustomCommands(e.getID(), e.getModifiers(), e.getKeyCode());
				
			EventQueue eventQueue = owner.eventQueue;
				
			if (eventQueue == null) {
			 return;
			}
			
			// The event's source becomes the focused component, or the desktop when nothing has
			// focus. If the focused PComponent has its own started event queue, the event goes
			// there; otherwise it goes to the desktop queue.
			Focusable f = FocusManager.getShared().getFocusable();

			if (f == null) {
				if (currentDesktop != null) {
					ke.setSource(currentDesktop);
				}
			} else {
				ke.setSource(f);
				if (f instanceof PComponent) {
					EventQueueController eqc = PGUIUtilities.getEventQueueControllerFor((PComponent) f);
					if (eqc != null && eqc.isEventQueueStarted()) {
						EventQueue q = (EventQueue) eqc.getEventQueueObject();
						eventQueue = q == null ? eventQueue : q;
					}
				}
			}
			
			eventQueue.postEvent(ke);
		}
		
		/**
		 * Only key presses are checked, and each shortcut is tested on its own.
		 */
		protected void processCustomCommands(int id, int mods, int keyCode) {
			if (id!=KeyEvent.KEY_PRESSED) {
				return;
			}
			
			if (keyCode == CUSTOM_MEM_USAGE_KEY && (mods&CUSTOM_MEM_USAGE_MODS)==CUSTOM_MEM_USAGE_MODS) {
				owner.debug_DumpMemUsage();
			}
			if (keyCode == CUSTOM_PIXMAP_CLEAR_KEY && (mods&CUSTOM_PIXMAP_CLEAR_MODS)==CUSTOM_PIXMAP_CLEAR_MODS) {
				owner.debug_ClearImagesHash();
			}
			if (keyCode == CUSTOM_PIXMAP_SAVE_KEY && (mods&CUSTOM_PIXMAP_SAVE_MODS)==CUSTOM_PIXMAP_SAVE_MODS) {
				owner.debug_DumpImagesHash();
			}
			if (keyCode == CUSTOM_DUMP_TREE && (mods&CUSTOM_DUMP_TREE_MODS)==CUSTOM_DUMP_TREE_MODS) {
				debug_DumpPComponentTree(currentDesktop);
			}
		}
		
		/** Process component events occurring on this component by
		 * dispatching them to any registered
		 * {@link ComponentListener ComponentListener} objects.
		 * 
		 * @param e the component event
		 * 
		 */
		protected void processComponentEvent(ComponentEvent e){
			// On resize the size is cached and the back buffer grown while the window is visible;
			// the desktop resize is deferred to run() through PGUIUtilities.invokeLater.
			super.processComponentEvent(e);
			
			this.size = getSize();
			if (HWDB && getParent().isVisible()) {
				getBuffer(this.size);
			}
			
			if (owner.getCurrentDesktop() != null) {
				PGUIUtilities.invokeLater(this);
			}
			
			// With HWDB the desktop repaints into the possibly new buffer.
			if (HWDB) {
				PComponent d = currentDesktop;
				if (d != null) {
					d.repaint();
				}
			}
		}
		
		/** @see java.lang.Runnable#run()
		 * 
		 */
		
		public void run(){
			// Applies the size cached by processComponentEvent to the current desktop.
			PComponent desktop = owner.getCurrentDesktop();
			if (desktop != null) {
				desktop.setSize(this.size.width,this.size.height);
			}
		}
		  
		  /**
		   * The buffer only grows: each side becomes the larger of the current and the requested
		   * size, so an 800x600 buffer asked for 1024x500 becomes 1024x600. The old image is
		   * flushed before it is replaced, and a buffer that is big enough is returned unchanged.
		   */
		  protected java.awt.Image getBuffer(Dimension d) {
			if ((owner.awtBuffer == null) || 
					(owner.awtBuffer.getWidth(null) < d.width)
					|| (owner.awtBuffer.getHeight(null) < d.height)) {
  
				int w = d.width, h = d.height;
				if(owner.awtBuffer != null) {
					
					w = w < owner.awtBuffer.getWidth(null) ? owner.awtBuffer.getWidth(null) : w;
					h = h < owner.awtBuffer.getHeight(null) ? owner.awtBuffer.getHeight(null) : h;
					
  
					owner.awtBuffer.flush();
				}
  
				owner.awtBuffer = createImage(w, h);
			}
			
			return owner.awtBuffer;
		}
	 } /* End DesktopCanvas */

	
	/** Root Frame for the AWT Desktop.
	 * 
	  */
	protected static class DesktopFrame extends Window {
		
		/**
		 * The hidden Frame passed to the constructor, returned by getOwner and used for window
		 * states.
		 */
		Frame ownerMy;
		private final EnvImplFullScreen owner;
		
		public Window getOwner () {
			return ownerMy;
		}

		public DesktopFrame(EnvImplFullScreen owner, Frame parent) {
			super(parent);
			
			this.owner = owner;
			setLocation(0,0);
			
			ownerMy = parent;

			enableEvents(AWTEvent.WINDOW_EVENT_MASK);

			setLayout(null);
			// The canvas must exist before this frame because it is added here; with no layout
			// manager, doLayout places it.
			add(owner.desktopCanvas);
		}
		
		/**
		 * The int is a java.awt.Cursor predefined type.
		 */
		public synchronized void setCursor(int cursorNum) {
			super.setCursor(Cursor.getPredefinedCursor(cursorNum));
		}
		
		
		  // We don't want java.awt.Window.setIconImage be called
		  public void setIconImage(java.awt.Image icon)  {
		  }
		
		
		/**
		 * The extended state is applied only while the owner frame is displayable; otherwise the
		 * call is ignored.
		 */
		public synchronized void setState(int state) {
			// The owner frame takes the state once it is displayable.
			if (ownerMy.isDisplayable()) {
				ownerMy.setExtendedState(state);
			}
		}
		
		/**
		 * Returns -1 while the owner frame is not displayable.
		 */
		public synchronized int getState() {
			return ownerMy.isDisplayable() ? ownerMy.getExtendedState() : -1;
		}

		 /**
		  * In fill mode the buffer matches the fixed desktop size; otherwise it matches the canvas
		  * size.
		  */
		 public java.awt.Image getBuffer() {
			Dimension size = null;
			if (EnvImplFullScreen.AWT_FILL_ENABLE) {
				size = new Dimension(owner.desktopCanvas.width, owner.desktopCanvas.height);
			} else {
				size = owner.desktopCanvas.getSize();
			}
			return owner.desktopCanvas.getBuffer(size);
		}
		
		  /**
		   * Closing exits through PGUIUtilities.safeExit unless mgui.exit is "ignore". Activating,
		   * opening and deiconifying give the canvas focus so key events reach it.
		   */
		  protected void processWindowEvent(WindowEvent e) {
			 super.processWindowEvent(e);
			 
			 if (eventDebug) PGUIUtilities.log(4, "AWT Event: "+e); //$NON-NLS-1$
		
			 switch(e.getID()) {
			 case WindowEvent.WINDOW_CLOSING:
				 if (!"ignore".equalsIgnoreCase(System.getProperty("mgui.exit"))) { //$NON-NLS-1$ //$NON-NLS-2$
					 PGUIUtilities.safeExit(null);
				 }
				 break;
			
			 case WindowEvent.WINDOW_ACTIVATED:
			 case WindowEvent.WINDOW_OPENED:
			 case WindowEvent.WINDOW_DEICONIFIED:
				 owner.desktopCanvas.requestFocus();
				 break;
			 }
		  }
		  
		/**
		 * Skips the default clearing in update and paints directly.
		 */
		public void update(java.awt.Graphics g) {
			paint(g);
		}
		
		/**
		 * Every added component is inserted at index 0, whatever index is requested.
		 */
		protected void addImpl(Component comp, Object constraints, int index) {
			super.addImpl(comp, constraints, 0);
		}
		
		/**
		 * The canvas fills the window inside its insets, and the insets are stored on the owner
		 * for createDesktop and the canvas offset math.
		 */
		public void doLayout(){
			owner.awtInsets = getInsets();
			Dimension size = getSize(); 
			owner.desktopCanvas.reshape(owner.awtInsets.left, owner.awtInsets.top, size.width-owner.awtInsets.left-owner.awtInsets.right, size.height-owner.awtInsets.top-owner.awtInsets.bottom);
		}
		
		/**
		 * The size is compared before super.reshape changes it, so layout runs only when the size
		 * changes and a pure move skips it.
		 */
		public void reshape(int x,int y,int width,int height) {
			  Dimension d = getSize();
			  int doLayout = width != d.width || height != d.height ? 1 : 0;
			  
			  super.reshape(x, y, width, height);
			  
			  if (doLayout != 0) {
				  doLayout();
			  }
		}
	} /* Frame class DesktopFrame*/ 
	
} /* Class EnvImplFullScreen*/
