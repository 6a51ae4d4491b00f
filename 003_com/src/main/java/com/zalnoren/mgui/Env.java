package com.zalnoren.mgui;

import com.zalnoren.mgui.clipboard.Clipboard;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.Event;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.KeyListener;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.FontInfo;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.io.IniFile;
import com.zalnoren.mgui.io.IniSection;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.font.pmf.PMFDecoder;
import com.zalnoren.mgui.utils.font.pmf.PMFFont;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;
import java.util.zip.ZipFile;

/**
 * <b>Summary:</b>
 * Abstract base class defining common properties of derived environment
 * implementations.
 * <p>
 * <b>Description:</b>
 * The Env class is an abstract class defining common properties of derived
 * environment implementations. It provides access to abstract, platform depend
 * characteristics and methods which derived classes are to override. For
 * example with Env.createImage() method mGUI applications can load images
 * without knowing the image format. Each of the derived classes is
 * responsible for the platform specific parts.
 */
public abstract class Env {

    /**
     * Defines a boolean flags which control the user's debug information
     * displaying. This field can be controlled with the JVM parameter
     * 'mgui.debug'.
     */
    public static boolean DEBUG = Boolean.getBoolean("mgui.debug"); //$NON-NLS-1$

    /**
     * Defines the debug flag for the image decoders code. Can be set if the
     * parameter 'mgui.image.decoder.debug' is set.
     */
    public static boolean DEBUG_DECODER = Boolean.getBoolean("mgui.image.decoder.debug"); //$NON-NLS-1$

    /**
     * Defines the debug flag related to fonts managing. Can be set if the
     * system property 'mgui.fonts.debug' is set to true.
     */
    public static boolean DEBUG_FONTS = Boolean.getBoolean("mgui.fonts.debug"); //$NON-NLS-1$

    /**
     * Defines the debug flag related to overlay-s debugging at startup stage.
     * Set with the system property "mgui.startup.debug=true".
     */
    public static boolean DEBUG_STARTUP = Boolean.getBoolean("mgui.startup.debug"); //$NON-NLS-1$

    /**
     * Defines the name of the system property that controls the filter
     * mode. The value associated with this property should be equal to
     * "true" if one wants the filter mode to be on.
     */
    public static final String FILTER_MODE_PROPERTY = "mgui.filter.enable";

    /**
     * Defines the mode for the environment.
     * If it is true then the environment will filter some of the events.
     * Otherwise it won't make any event filtering. The initial value is read
     * from the {@link #FILTER_MODE_PROPERTY} system property.
     */
    public static boolean FILTER_MODE = Boolean.getBoolean(FILTER_MODE_PROPERTY);

    /**
     * Both are false unless the matching system property is "true".
     */
    public static boolean filterKeyEvents = Boolean.getBoolean("mgui.filter.keyevents");
    public static boolean filterMouseEvents = Boolean.getBoolean("mgui.filter.mouseevents");

    /**
     * Defines the build version string of the SDK release.<br>
     * Format: release Version BuildDate.
     */
    public static String BUILD_STRING = "6.2.98 07-08-2008 17:30"; //$NON-NLS-1$

    /**
     * An integer value indicating "Desktop window restored" state.
     */
    public static final Integer DESKTOP_RESTORED = new Integer(0);

    /**
     * An integer value indicating "Desktop window minimized" state.
     */
    public static final Integer DESKTOP_MINIMIZED = new Integer(1);

    /**
     * An integer value indicating "Desktop window hidden" state.
     */
    public static final Integer DESKTOP_HIDDEN = new Integer(2);

    /**
     * A name of the Desktop state changed property.
     */
    public static final String DESKTOP_STATE_CHANGED = "desktopStateChanged"; //$NON-NLS-1$

    /**
     * Image decoder name - used when need to create Image object from file or
     * input stream and neither decoder name nor extension is given.
     * 
     * @see #createImage(InputStream)
     * @see #createImage(InputStream, String, String)
     */
    public static String DEFAULT_IMAGE_DECODER = "com.zalnoren.mgui.utils.imagedecoder.png.PngLoader"; //$NON-NLS-1$

    /**
     * Defines the mark limit used on the BufferedInputStream wrapping the
     * input stream passed as argument to
     * {@link #createImage(InputStream, String, String)} method. The mark is
     * needed to return back to the start of the data when a decoder fails and
     * the next one is tried.
     */
    public static int BIS_BUFFER_SIZE = 16384;

    /**
     * The value of the 'mgui.exit' system property that enables system exit.
     */
    public static final String SYSTEM_EXIT = "system"; //$NON-NLS-1$

    /**
     * Current desktop property name.
     * 
     * @see PropertyChangeEvent
     */
    public static final String CURRENT_DESKTOP = "currentDesktop"; //$NON-NLS-1$

    /**
     * Destroying desktop property name.
     * 
     * @see PropertyChangeEvent
     */
    public static final String DESTROYING_DESKTOP = "destroyingDesktop"; //$NON-NLS-1$

    /**
     * Closing environment property name.
     */
    public static final String CLOSING_ENVIRONMENT = "closingEnvironment"; //$NON-NLS-1$

    /* ENVIRONMENT CURSORS */
    /**
     * A value indicating environment default cursor.
     */
    public static final int DEFAULT_CURSOR = 0;

    /**
     * A value indicating environment crosshair cursor.
     */
    public static final int CROSSHAIR_CURSOR = 1;

    /**
     * A value indicating environment text cursor.
     */
    public static final int TEXT_CURSOR = 2;

    /**
     * A value indicating environment wait cursor.
     */
    public static final int WAIT_CURSOR = 3;

    /**
     * A value indicating an environment cursor of the shape of a hand.
     */
    public static final int HAND_CURSOR = 12;

    /**
     * A value indicating an environment cursor of the shape of a move
     * direction.
     */
    public static final int MOVE_CURSOR = 13;

    /**
     * A value indicating an environment cursor of the shape of a dot with
     * intersection lines in the background.
     */
    public static final int DOT_CURSOR = 14;

    /**
     * The only instance of Env class, representing the current environment.
     */
    protected static volatile Env shared;

    /**
     * This object is used as value for the default font in the cachedFonts
     * table.
     */
    protected static final Object DEFAULT_VALUE;

    /**
     * Must be set to true by the createDesktop implementation; getShared throws if it is still
     * false afterwards.
     */
    protected static volatile boolean desktopCreated;

    /**
     * Read and written only while holding SYNCH_DESKTOPCREATING, so only one thread runs
     * createDesktop.
     */
    protected static volatile boolean desktopCreating;

    /**
     * Object to use in synchronized block
     */
    protected static Object SYNCH_DESKTOPCREATING;

    /**
     * Holds a list of all the registered listeners for this class and its
     * subclasses.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /**
     * This constant contains a file name of the fonts' jar data file. Can be set
     * by the value of 'mgui.fonts.jar' system property.<br> 
     * Default value
     * is "fonts.jar".
     */
    protected static String FONTS_JAR;

    /**
     * This constant contains a file name of the fonts' jar INI data file. Can be
     * set by the value of 'mgui.fonts.jar.ini' system property. Default value  
     * is "fonts.ini".
     */
    protected static String FONTS_JAR_INI;

    /**
     * Flag indicating whether to use bitmap (an ini/jar predefined) fonts.
     */
    protected static boolean useBitmapFonts = false;

    /**
     * This field is used to set the default font name from the outside
     * (system property 'mgui.fonts.default'). If not null then it is used for
     * any font request.
     */
    public static String defaultFontName = null;

    /**
     * This field is used to set the default font size from the outside
     * (system property 'mgui.fonts.default.size'). It is used for any font
     * request if it is within MIN_FONT_SIZE and MAX_FONT_SIZE.
     */
    public static int defaultFontSize = 0;

    /**
     * This field is used to set the default font style from the outside
     * (system property 'mgui.fonts.default.style'). It is used for any font
     * request if it is not negative.
     */
    public static int defaultFontStyle = 0;

    /**
     * Whether System.exit is used on exit; set when the 'mgui.exit' system
     * property equals {@link #SYSTEM_EXIT}.
     */
    public static boolean useSystemExit;

    /**
     * Instance of clipboard, which allows to transfer/exchange data between
     * different applications. Default implementation instance in this class is
     * limited only to current Java Virtual Machine.
     * 
     * Note that this behavior can be overridden by subclasses.
     */
    protected Clipboard clipboard;

    /**
     * Defines the zip file holding the bitmapped fonts.
     */
    protected ZipFile zipFontFile;

    /**
     * Defines the fonts INI file holding bitmap fonts description.
     * 
     * @see #prepareFontFile()
     */
    protected IniFile fontFile;

    /**
     * Defines the font cache object for the already requested bitmap fonts.
     * 
     * @see #prepareFontFile()
     */
    protected Hashtable cachedFonts;

    /**
     * Defines the font names cache object for the already requested bitmap fonts.
     * 
     * @see #prepareFontFile()
     */
    protected String[] cachedFontList;

    /**
     * Defines the classloader from where the embedded bitmap fonts are loaded.
     * 
     * @see #prepareFontFile()
     */
    protected ClassLoader cloader;

    /**
     * The registered image decoders, held either as class names (String) or
     * as loaded Class objects, in the order in which they are tried.<br>
     * Used also by methods for image decoder adding/removal:
     * {@link #addImageDecoder(String, String)}, {@link #removeImageDecoder(String, String)}
     * 
     * @see #createImage(InputStream, String, String)
     * @see #getImageDecoder(String)
     */
    protected Vector decoderNames = new Vector(3);

    /**
     * Maps "%EXT%" followed by a file extension to the decoder class name or
     * Class registered for that extension.
     * 
     * @see #getImageDecoderForExtension(String)
     */
    protected Hashtable imageDecoders = new Hashtable(10);

    protected Hashtable imageDecoderMethods = new Hashtable(10);

    protected Class dummyIDClassArray[];

    /**
     * Reference to the default Font instance, read from the Default key of the
     * [Default] section of the fonts INI file. This font is returned by
     * getFont methods in case font for certain pair name/size cannot be
     * recognized.
     * 
     * @see #getFont(String, int)
     * @see #getFont(String, int, int)
     */
    protected Font defaultFont;

    /**
     * Last look and feel instance.
     */
    protected LookAndFeel lastLookAndFeel;

    /**
     * Created in getShared only when ComponentDebuger.ENABLED is set; otherwise it stays null.
     */
    protected static ComponentDebuger cmpDebuger;

    public static int MIN_FONT_SIZE;

    public static int MAX_FONT_SIZE;

    /**
     * Defines a generic constant for memory information which needs to be provided
     * as byte count in bytes (1KB = 1024B; 1MB = 1024KB). This constant is used
     * to return the amount of used memory for the Java environment.
     */
    public static final int MEM_JAVA_USED = 0;

    /**
     * A generic constant for memory information which needs to be provided as byte
     * count in bytes (1KB = 1024B; 1MB = 1024KB). This constant is used to return
     * the amount of total memory for the Java environment.
     */
    public static final int MEM_JAVA_TOTAL = 1;

    /**
     * A generic constant for memory information which needs to be provided as byte
     * count in bytes (1KB = 1024B; 1MB = 1024KB). This constant is used to return
     * the amount of free memory for the Java environment.
     */
    public static final int MEM_JAVA_FREE = 2;

    /**
     * A generic constant for memory information which consists of a numeric value.
     * This constant is used to return the amount of memory surfaces/images used in
     * the Java environment.
     */
    public static final int MEM_JAVA_SURFACE_COUNT = 3;

    /**
     * A generic constant for memory information which needs to be provided as byte
     * count in bytes (1KB = 1024B; 1MB = 1024KB). This constant is used to return
     * the amount of memory used for the native graphics/engine process.
     */
    public static final int MEM_NATIVE_PROCESS = 10;

    /**
     * A generic constant for memory information which needs to be provided as byte
     * count in bytes (1KB = 1024B; 1MB = 1024KB). This constant is used to return
     * the amount of memory surfaces/images used in the native implementation.
     */
    public static final int MEM_NATIVE_SURFACE = 11;

    /**
     * A generic constant for memory information which consists of a numeric value.
     * This constant is used to return the amount of memory surfaces/images used in
     * the native implementation.
     */
    public static final int MEM_NATIVE_SURFACE_COUNT = 12;

    /**
     * The default video mode is 640 x 480 x 32. mgui.video may overwrite these values before the
     * desktop is created.
     */
    static int width = 640;

    static int height = 480;

    static int bpp = 32;

    /**
     * Collects the option bits set by the mgui.video flag letters; it is passed unchanged to
     * createDesktop.
     */
    static int opt = 0; /*0x80000000 for fullsreen*/

    static boolean fullscreen = false;

    /**
     * Set by the 'm' or 'M' flag; in this class it only selects the startup log message.
     */
    static boolean minimized = false;

    /* Commands for execEnvCommand(Object). */
    public static final String EC_GET_MEM_USAGE = "EC_GET_MEM_USAGE";
    /**
     * The base execEnvCommand returns null for every command, these included.
     */
    public static final String EC_IMG_CLEAR = "EC_IMG_CLEAR";
    public static final String EC_IMG_DUMP = "EC_IMG_DUMP";

    static {
        DEFAULT_VALUE = new Object();
        SYNCH_DESKTOPCREATING = new Object();

        // System.exit is used only if mgui.exit=system.
        useSystemExit = "system".equalsIgnoreCase(System.getProperty("mgui.exit", "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The build and exit mode are logged once, when the class is loaded.
        PGUIUtilities.log(3, "mGUI Build " + BUILD_STRING); //$NON-NLS-1$
        PGUIUtilities.log(3, useSystemExit ? "Using system exit!" : "Using normal exit!"); //$NON-NLS-1$ //$NON-NLS-2$
        /* Gets recycler status ! */
        PGUIUtilities.log(3, Recycler.disabled ? "Recycler is disabled!" : "Recycler is enabled!"); //$NON-NLS-1$ //$NON-NLS-2$
        if (Recycler.DEBUG) {
            PGUIUtilities.log(4, "Recycler debug is ON !!!"); //$NON-NLS-1$
        }

        // The font size bounds come from system properties and default to 5 and 48; they only
        // limit defaultFontSize.
        MIN_FONT_SIZE = LookAndFeel.getInt(System.getProperty("mgui.fonts.min.size", "5"), 5); //$NON-NLS-1$ //$NON-NLS-2$
        MAX_FONT_SIZE = LookAndFeel.getInt(System.getProperty("mgui.fonts.max.size", "48"), 48); //$NON-NLS-1$ //$NON-NLS-2$
        defaultFontName = System.getProperty("mgui.fonts.default", null); //$NON-NLS-1$
        defaultFontSize = LookAndFeel.getInt(System.getProperty("mgui.fonts.default.size", "0"), 0); //$NON-NLS-1$ //$NON-NLS-2$
        defaultFontStyle = LookAndFeel.getInt(System.getProperty("mgui.fonts.default.style", "-1"), 0); //$NON-NLS-1$ //$NON-NLS-2$

        FONTS_JAR = System.getProperty("mgui.fonts.jar", "fonts.jar"); //$NON-NLS-1$ //$NON-NLS-2$
        FONTS_JAR_INI = System.getProperty("mgui.fonts.jar.ini", "fonts.ini"); //$NON-NLS-1$ //$NON-NLS-2$

        int gc = LookAndFeel.getInt(System.getProperty("mgui.gc"), 0);
        // mgui.gc is a period in milliseconds. Values below 1000, including the default 0, leave
        // periodic GC logging off.
        if(gc >= 1000) {
            (new Timer(gc, 3000, true, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    System.gc();
                    long total = Runtime.getRuntime().totalMemory();
                    PGUIUtilities.log(3, "Used/total memory: "+(total - Runtime.getRuntime().freeMemory())+"/"+total);    
                }
            }, -1)).start();            
        }
    }

    // --- Methods --------------------------------------------------------------

    /**
     * Creates a new Desktop object (native Desktop) which will be placed on the
     * screen.
     * 
     * @param bpp
     *            the requested (logical) bit per pixel depth for Graphics of
     *            this Desktop.
     * @param opt
     *            Desktop creation options.
     * @param width
     *            the desired desktop width in pixels.
     * @param height
     *            the desired desktop height in pixels.
     */
    public abstract void createDesktop(int bpp, int opt, int width, int height);

    /**
     * Destroys the Desktop object (native Desktop).
     */
    public abstract void destroyDesktop();

    /**
     * Returns a Rectangle object, defining the bounds (in pixels) of the
     * current desktop in <b>screen</b> coordinates.
     * 
     * @return the desktop bounds.
     */
    public abstract Rectangle getDesktopBounds();

    /**
     * Returns the desktop orientation.
     * 
     * @return the desktop orientation.
     */
    public abstract int getDesktopOrientation();

    /**
     * Repaints the whole desktop.
     */
    public abstract void repaint();

    /**
     * Repaints a desktop rectangle on the screen.
     * 
     * @param x
     *            x coordinate of the upper left corner of the region.
     * @param y
     *            y coordinate of the upper left corner of the region.
     * @param width
     *            width of the area in pixels
     * @param height
     *            height of the area in pixels
     */
    public abstract void repaint(int x, int y, int width, int height);

    public void repaint(Rectangle rect) {
        // A null rectangle is ignored.
        if (rect != null) {
            repaint(rect.x, rect.y, rect.width, rect.height);
        }
    }

    /**
     * Creates a <b>screen</b> <code>Graphics</code> object that is initialized
     * to match full screen size with its origin placed on (0, 0) coordinate.
     * 
     * @return the screen <code>Graphics</code>.
     */
    public abstract Graphics getGraphics();

    /**
     * Creates an Image object from the image stored in a file specified by its
     * path. Will try to figure out what image decoder has to be used depending
     * on file name extension.
     * 
     * @param filename
     *            the file name of the file that contains the image to
     *            be loaded.
     * 
     * @return an Image object created from the specified file, or null on
     *         failure.
     * 
     * @see #createImage(InputStream, String, String)
     * @see #getImageDecoderForExtension(String)
     */
    public Image createImage(String filename) {
        Image image = null;

        try {
            int p = filename.lastIndexOf('.');
            // The extension is the text after the last dot anywhere in the path, lowercased, e.g.
            // "icons/Logo.PNG" gives "png". Without a dot, ext is null and DEFAULT_IMAGE_DECODER
            // is tried first.
            String ext = (p != -1) ? filename.substring(p + 1, filename.length()).toLowerCase() : null;

            InputStream fis = new FileInputStream(new File(filename));
            try {
                image = createImage(new BufferedInputStream(fis), null, ext);
            } finally {
                StreamUtils.closeStream(fis);
            }
        } catch (Throwable th) {
        }

        return image;
    }

    public Image createImage(URL url) {
        Image image = null;

        try {
            String file = url.getFile();
            int p = file.lastIndexOf('.');
            // getFile() includes any query, so "a.png?v=1" gives "png?v=1". That maps to no
            // decoder, and the default decoder is tried first.
            String ext = (p != -1) ? file.substring(p + 1, file.length()).toLowerCase() : null;

            InputStream stream = null;
            String protocol = url.getProtocol();

            if (protocol != null && protocol.toLowerCase().startsWith("http")) { //$NON-NLS-1$
                URLConnection connection = url.openConnection();
                String type = connection.getContentType();

                // An HTML response is treated as a missing image; a missing content type is
                // accepted and decoded.
                if (type == null || !type.toLowerCase().startsWith("text/html")) { //$NON-NLS-1$
                    stream = connection.getInputStream();
                } else {
                    throw new FileNotFoundException("Image file not found url: " + url); //$NON-NLS-1$
                }
            } else {
                stream = url.openStream();
            }

            try {
                image = createImage(stream, null, ext);
            } finally {
                StreamUtils.closeStream(stream);
            }
        } catch (Throwable th) {
        }

        return image;
    }

    /**
     * Attempts to create image object using an array of ARGB pixel values.
     * 
     * @param argb
     *            the pixel values of the image.
     * @param offset
     *            defines position of the first actual pixel within
     *            <code>argb</code>
     * @param width
     *            the number of columns in the image.
     * @param height
     *            the number of rows in the image.
     * 
     * @return the newly created Image representing <code>argb</code> array,
     *         otherwise null.
     */
    abstract public Image createImage(int[] argb, int offset, int width, int height);

    /**
     * Creates image object using the passed input stream. The method will try
     * to use default decoder whose name is stored in DEFAULT_IMAGE_DECODER. If
     * the image cannot be decoded then the other registered decoders are tried
     * on the same stream.
     * 
     * @param is
     *            input stream that provides image data.
     * 
     * @return newly created Image, or null on failure.
     * 
     * @see #createImage(InputStream, String, String)
     */
    public Image createImage(InputStream is) {
        Image image = null;

        try {
            image = createImage(is, null, null);
        } catch (Throwable th) {
        }

        return image;
    }

    /**
     * Creates a fixed size <em>(width x height)</em> image.
     * 
     * @param width
     *            the width of the Image in pixels.
     * @param height
     *            the height of the Image in pixels.
     * 
     * @return the newly created Image with size <em>(width x height)</em>,
     *         otherwise null.
     */
    public abstract Image createImage(int width, int height);

    /**
     * Creates image object form array of bytes.
     * 
     * @param data
     *            source bytes.
     * @param decoderName
     *            decoder name (found in {@link #getImageDecoder(String)} method).
     * @param ext
     *            file extension used to find the decoder.
     * 
     * @return new Image with decoded data or null if failed to create image.
     * 
     * @see #createImage(InputStream, String, String)
     */
    public Image createImage(byte[] data, String decoderName, String ext) {
        // Null data gives null without trying any decoder.
        return (data != null) ? createImage(new ByteArrayInputStream(data), decoderName, ext) : (Image) null;
    }

    /**
     * <p>Creates image object from the passed input stream parameter. If the
     * decoder name is null and the extension is not, the decoder registered
     * for the extension is used first; otherwise the decoder with the given
     * name (or DEFAULT_IMAGE_DECODER if the name is null) is used first. If
     * that attempt could not decode the stream, all registered decoders
     * (registrant: {@link #addImageDecoder(String, String)}) are tried too.
     * The method stops trying if
     * <ul>
     * <li>an ImageDecoderAbortError is thrown during decoding; null is
     * returned then</li>
     * <li>or no more decoders are left in decoderNames.</li>
     * </ul>
     * </p>
     * <p>
     * Before each attempt the stream is marked and after a failed attempt it
     * is reset. The mark limit is defined by the 'BIS_BUFFER_SIZE' constant.
     * </p>
     * 
     * @param is
     *            input stream that provides image data. If null, null is
     *            returned.
     * @param decoderName
     *            explicitly forced decoder class name.
     * @param ext
     *            the unqualified file extension corresponding to decoder to be
     *            used.
     * 
     * @return newly created Image. Returns null if it cannot decode this image
     * 
     * @see #BIS_BUFFER_SIZE
     */
    public Image createImage(InputStream is, String decoderName, String ext) {
        Image image = null;
        if (is != null) {

            boolean imageCreated = false;

            int size;
            int i = 0;
            Class decoderClass = null;

            ImageDecoder imageDecoder = null;

            // An explicit decoder name always wins over the extension. With neither a name nor an
            // extension, DEFAULT_IMAGE_DECODER is tried first.
            if (decoderName == null && ext != null) {
                imageDecoder = getImageDecoderForExtension(ext);
            } else { /*
                         * This means that decoder name has some value and maybe
                         * it is invalid and will be processed later on.
                         */
                decoderName = (decoderName != null) ? decoderName : DEFAULT_IMAGE_DECODER;
                imageDecoder = getImageDecoder(decoderName);
            }

            // An existing BufferedInputStream is used as is, so mark/reset act on the caller's
            // stream and its position moves.
            BufferedInputStream bis = (is instanceof BufferedInputStream)
                    ? (BufferedInputStream) is
                    : new BufferedInputStream(is);

            if (imageDecoder != null) {
                decoderClass = imageDecoder.getClass();
                // Reset only works if the decoder has read no more than BIS_BUFFER_SIZE bytes
                // since this mark; past that limit the reset fails and the failure is ignored.
                bis.mark(BIS_BUFFER_SIZE);

                try {
                    image = imageDecoder.getImage(bis);
                    imageCreated = true;
                } catch (Throwable ex) {
                    if (ex instanceof ImageDecoderAbortError) {
                        /* Such an abort means that decoding cannot be performed */
                        if (DEBUG || DEBUG_DECODER) {
                            PGUIUtilities.log(2, 
                                "createImage(idecoder=" + imageDecoder + ") aborted", ex); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                        try {
                            bis.close();
                        } catch (IOException ioe) {
                        }
                        // An ImageDecoderAbortError stops every further attempt. The stream is
                        // closed here, and it is the caller's stream when that stream was already
                        // a BufferedInputStream.
                        return null;
                    } else if (DEBUG_DECODER) {
                        PGUIUtilities.log(1, "createImage(idecoder=" + imageDecoder + //$NON-NLS-1$
                                ")", ex); //$NON-NLS-1$
                    }

                }

                /*
                 * If an error has occurred then let's move the stream to the
                 * previous position in order to be used by all other decoders.
                 */
                if (!imageCreated) {
                    try {
                        bis.reset();
                    } catch (IOException ioex) {
                        // Cannot reset! Abort processing.
                    }
                }
            }

            if (!imageCreated) { // if not created then ->
                // Fallback decoders are tried in registration order, so the first decoders added
                // in getShared (png, gif, jpg, ...) are tried first.
                size = decoderNames.size();

                for (; i < size; i++) {
                    imageCreated = false;
                    try {
                        Object oT = decoderNames.elementAt(i);

                        /*
                         * While traversing over registered decoders we get an
                         * ImageDecoder object instance either from the Class
                         * or from the decoder class name.
                         */
                        if (oT instanceof Class) {
                            // Skip the decoder that was already tried before the loop. After its
                            // first load, a registered decoder is held as a Class, so this check
                            // is what usually stops a second attempt.
                            if (decoderClass != null && oT.equals(decoderClass)) {
                                continue;
                            }

                            try {
                                imageDecoder = (ImageDecoder) ((Class) oT).newInstance();
                            } catch (Throwable th) {
                                if (DEBUG_DECODER) {
                                    PGUIUtilities.log(1, 
                                        "createImage(new idecoder=" + imageDecoder + ")", th); //$NON-NLS-1$ //$NON-NLS-2$
                                }

                            }

                        } else {
                            String p = (String) oT;
                            // A String entry is skipped only when it equals decoderName. On the
                            // extension path decoderName stays null, so this check does not apply
                            // there.
                            if (decoderName != null && p != null && decoderName.equals(p)) {
                                continue;
                            }

                            imageDecoder = getImageDecoder(p);
                        }

                        if (imageDecoder != null) {
                            bis.mark(BIS_BUFFER_SIZE);

                            try {
                                image = imageDecoder.getImage(bis);
                                // A decoder that returns null without throwing still counts as a
                                // success. The loop then stops and null is returned without trying
                                // the remaining decoders.
                                imageCreated = true;
                            } catch (Throwable ex) {
                                /*
                                 * Such an abort means calling this method
                                 * should be interrupted!
                                 */
                                if (ex instanceof ImageDecoderAbortError) {
                                    if (DEBUG || DEBUG_DECODER) {
                                        PGUIUtilities.log(2, 
                                            "createImage(idecoder=" + imageDecoder + ") aborted", ex); //$NON-NLS-1$ //$NON-NLS-2$
                                    }
                                    try {
                                        bis.close();
                                    } catch (IOException ioe) {
                                    }
                                    return null;
                                } else if (DEBUG_DECODER) {
                                    PGUIUtilities.log(1, 
                                        "createImage(idecoder=" + imageDecoder + ")", ex); //$NON-NLS-1$ //$NON-NLS-2$
                                }

                            }

                            if (imageCreated) {
                                break;
                            }

                            /*
                             * If an error has occurred then let's move the
                             * stream to the previous position in order to be
                             * used by all other decoders.
                             */
                            try {
                                bis.reset();
                            } catch (IOException ioex) {
                                // Cannot reset! Abort.
                            }
                        }
                    } catch (Throwable th) {
                        // Any other failure in one loop step, including a bad cast of an entry, is
                        // logged and the loop moves on to the next entry.
                        if (DEBUG) {
                            PGUIUtilities.log(1, "createImage decoders loop", th); //$NON-NLS-1$
                        }

                    } // try-catch block end

                }

            } // decoders array loop end
            /*
             * This is how it has to be - if all decoders failed then signal
             * that.
             */
            if (!imageCreated) {
                // If every attempt failed, return null even if a partly decoded image was assigned
                // earlier.
                image = null;
            }
        }

        return image;
    }

    /**
     * Removes a decoder name from registered ones. This will work only if the
     * <code>decoderClassName</code> argument is a fully qualified decoder
     * class name! Both the registered name and an already loaded Class with
     * that name are removed.
     * 
     * @param decoderClassName
     *            fully qualified decoder class name.
     * @param ext
     *            the unqualified file extension corresponding
     *            with decoder to be removed.
     * 
     * @see #createImage(InputStream, String, String)
     * @see #addImageDecoder(String, String)
     */
    public synchronized void removeImageDecoder(String decoderClassName, String ext) {
        if (decoderClassName != null) {
            // The extension mapping is removed whatever decoder it points to, even one other than
            // decoderClassName.
            decoderNames.removeElement(decoderClassName);

            /* Remove semantic decoder extension */
            if (ext != null) {
                imageDecoders.remove(new StringBuffer().append("%EXT%") //$NON-NLS-1$
                        .append(ext).toString());
            }
            /*
             * Loop over the rest decoders and explciitly try to remove also
             * instantiated object of decoder by name.
             */
            for (int i = 0; i < decoderNames.size(); i++) {
                Object oT = decoderNames.elementAt(i);
                if (oT instanceof Class && ((Class) oT).getName().equals(decoderClassName)) {
                    decoderNames.removeElement(oT);
                }
            }
        }
    }

    /**
     * Adds a decoder name to the end of the registered ones.
     * 
     * @param decoderClassName
     *            full decoder class name
     * @param ext
     *            the unqualified file extension corresponding
     *            with decoderClassName.
     * 
     * @see #createImage(InputStream, String, String)
     * @see #removeImageDecoder(String, String)
     */
    public synchronized void addImageDecoder(String decoderClassName, String ext) {
        if (decoderClassName != null) {
            // contains() compares with equals, so a class name and the Class loaded for it are
            // different entries. Adding the name of a decoder that is already loaded adds a second
            // entry.
            if (!decoderNames.contains(decoderClassName)) {
                decoderNames.addElement(decoderClassName);
            }
            /* Add semantic decoder extension */
            if (ext != null) {
                // A later registration for the same extension replaces the earlier mapping; the
                // earlier decoder stays in decoderNames.
                imageDecoders.put(new StringBuffer().append("%EXT%") //$NON-NLS-1$
                        .append(ext).toString(), decoderClassName);
            }
        }
    }

    /**
     * Adds a decoder class to the end of the registered ones.
     * 
     * @param dClass
     *            decoder Class descriptor
     * @param ext
     *            the unqualified file extension corresponding
     *            with dClass argument.
     * 
     * @see #createImage(InputStream, String, String)
     * @see #removeImageDecoder(Class, String)
     */
    public synchronized void addImageDecoder(Class dClass, String ext) {
        if (dClass != null) {
            if (!decoderNames.contains(dClass)) {
                decoderNames.addElement(dClass);
            }
            /* Add semantic decoder extension */
            if (ext != null) {
                imageDecoders.put(new StringBuffer().append("%EXT%") //$NON-NLS-1$
                        .append(ext).toString(), dClass);
            }
        }
    }

    /**
     * Removes a decoder from registered ones. This will work only if the
     * passed value is of Class type.
     * 
     * @param dClass
     *            decoder Class descriptor.
     * @param ext
     *            the unqualified file extension corresponding
     *            with decoder to be removed.
     * 
     * @see #createImage(InputStream, String, String)
     * @see #addImageDecoder(Class, String)
     */
    public synchronized void removeImageDecoder(Class dClass, String ext) {
        if (dClass != null) {
            // Only the Class entry is removed; a String entry with the same class name stays
            // registered.
            decoderNames.removeElement(dClass);
        }
        /* Remove semantic decoder extension */
        if (ext != null) {
            // The extension mapping is dropped even when dClass is null.
            imageDecoders.remove(new StringBuffer().append("%EXT%").append(ext).toString()); //$NON-NLS-1$
        }
    }

    /**
     * Retrieves decoder registered with the passed extension. In case
     * <code>ext</code> is <code>null</code> the "png" extension is used.
     * 
     * @param ext
     *            the unqualified file extension corresponding
     *            with decoder class instance to be retrieved
     * 
     * @return created instance of decoder class found mapping to
     *         <code>ext</code>, or null.
     */
    public synchronized ImageDecoder getImageDecoderForExtension(String ext) {
        // Keys take the form "%EXT%" plus the extension, e.g. "%EXT%jpg". The lookup is
        // case-sensitive, so "JPG" does not match an entry added for "jpg".
        Object oT = imageDecoders.get(new StringBuffer().append("%EXT%") //$NON-NLS-1$
                .append((ext == null) ? "png" : ext).toString()); //$NON-NLS-1$

        // An unmapped extension gives null here, and getImageDecoder(null) then falls back to
        // DEFAULT_IMAGE_DECODER.
        return getImageDecoder((oT instanceof Class) ? ((Class) oT).getName() : (String) oT);
    }

    /**
     * Creates a new instance of the image decoder with the given class name.
     * If the name is <code>null</code>, DEFAULT_IMAGE_DECODER is used. When
     * the class is loaded for the first time, the registered class name in
     * decoderNames is replaced by the loaded Class.
     * 
     * @param referencedDecoderName
     *            fully qualified decoder class name.
     * 
     * @return new decoder instance, or null if it cannot be created.
     */
    synchronized public ImageDecoder getImageDecoder(String referencedDecoderName) {
        String ref = (referencedDecoderName != null) ? referencedDecoderName : DEFAULT_IMAGE_DECODER;
        Class adapterClass = null;
        // Look for an already loaded Class with this name first, so Class.forName runs at most
        // once for each registered decoder.
        for (int i = 0, s = decoderNames.size(); i < s; i++) {
            Object oT = decoderNames.elementAt(i);
            if (oT instanceof Class && ((Class) oT).getName().equals(ref)) {
                adapterClass = (Class) oT;
                break;
            }
        }

        ImageDecoder decoder = null;
        try {
            if (adapterClass == null) {
                adapterClass = Class.forName(ref);
                // The first time a registered name is loaded, its String entry is swapped for the
                // loaded Class at the same index, so the order in which decoders are tried stays
                // the same. A name that was never registered (idx -1) is still instantiated but is
                // not added to decoderNames.
                int idx = decoderNames.indexOf(ref);
                decoderNames.removeElement(ref);
                if (idx >= 0 && !decoderNames.contains(adapterClass)) {
                    decoderNames.insertElementAt(adapterClass, idx);
                }
            }

            // Each call returns a fresh decoder instance; any failure, including a class that is
            // not an ImageDecoder, yields null.
            decoder = (ImageDecoder) adapterClass.newInstance();
        } catch (Throwable th) {
            // nothing
        }

        return decoder;
    }

    /**
     * Returns the current Desktop object.
     * 
     * @return reference to current {@link Desktop}.
     */
    public abstract Desktop getCurrentDesktop();

    /**
     * Sets the Desktop instance that represents current desktop object.
     * 
     * @param d
     *            Desktop instance.
     */
    public abstract void setCurrentDesktop(Desktop d);

    /**
     * Posts an event to the application event queue.
     * 
     * @param ev
     *            event instance to be posted.
     */
    public abstract void postEvent(Event ev);

    /**
     * Retrieves application event queue.
     * 
     * @return the application event queue.
     */
    public abstract EventQueue getEventQueue();

    /**
     * Gets the visual characteristics of the font name passed as argument. This
     * method works only if bitmap fonts are used; otherwise an Error is thrown.
     * 
     * @param name
     *            the name of the font.
     * 
     * @return the FontInfo object representing the visual characteristics of
     *         the font. If null a font with that name does not exist.
     * 
     * @see FontInfo
     * @see Font
     * @see #getFont(String, int, int)
     */
    public synchronized FontInfo getFontInfo(String name) {
        FontInfo fontInfo = null;

        if (name != null) {
            if (useBitmapFonts) {
                if (fontFile == null) {
                    // Called only to load fontFile; the returned list is not needed here.
                    getFontList();
                }

                // searches the font format section:
                IniSection section = fontFile.getSection(name, true);

                if (section != null) {
                    String sizeStr = section.getValue("Sizes"); //$NON-NLS-1$
                    String styleStr = section.getValue("Styles"); //$NON-NLS-1$
                    String widthStr = section.getValue("Width"); //$NON-NLS-1$

                    int[] sizes = LookAndFeel.getInts(sizeStr);
                    int[] styleInts = LookAndFeel.getInts(styleStr);
                    int width = FontInfo.VARIABLE_WIDTH;
                    if (widthStr != null) {
                        // Only the exact text "Fixed" gives width 1. "Variable", a missing key or
                        // any other text gives 0.
                        if (widthStr.equals("Fixed")) { //$NON-NLS-1$
                            width = FontInfo.FIXED_WIDTH;
                        } else if (widthStr.equals("Variable")) { //$NON-NLS-1$
                            width = FontInfo.VARIABLE_WIDTH;
                        }
                    }

                    fontInfo = new FontInfo(name, sizes, styleInts, width);
                }
            } else {
                // this must not be happened
                throw new Error("Current environment implementation" + " cannot retrieve non-bitmapped fonts' info!"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return fontInfo;
    }

    /**
     * Returns a list of predefined fonts implemented in the concrete
     * environment (the keys of the section named <b>Fonts</b> in fonts.ini
     * file). This method works only if bitmap fonts are used; otherwise an
     * Error is thrown.
     * 
     * @return a list with all the predefined fonts names.
     */
    public synchronized String[] getFontList() {
        String[] res = null;

        if (useBitmapFonts) {
            // reads the fonts file:
            if (fontFile == null) {
                prepareFontFile();
            } else if (cachedFontList != null) {
                // The list is cached from the first call until disposeCache clears it.
                return cachedFontList;
            }

            // searches the fonts section:
            IniSection section = fontFile.getSection("Fonts", true); //$NON-NLS-1$
            if (section == null) {
                if (DEBUG_FONTS) {
                    PGUIUtilities.log(4, "[Fonts] section missing!"); //$NON-NLS-1$
                }
                // The [Fonts] section is required whenever bitmap fonts are used; without it every
                // font call fails with an Error.
                throw new Error("[Fonts] section missing!"); //$NON-NLS-1$
            }

            int num = section.getKeyCount();

            if (num > 0) {
                res = new String[num];
                for (int i = 0; i < num; i++) {
                    res[i] = section.getKey(i);
                }
                cachedFontList = res;
            } else {
                cachedFontList = new String[] {};
            }

            if (DEBUG_FONTS) {
                PGUIUtilities.log(4, "Font list: " + cachedFontList); //$NON-NLS-1$
            }
        } else {
            // this must not be happened
            throw new Error("Current environment implementation" + " cannot list non-bitmapped fonts!"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return res;
    }

    protected void prepareFontFile() {
        fontFile = new IniFile(5, 5);
        cloader = getClass().getClassLoader();
        InputStream inputStream = null;

        if (DEBUG_FONTS) {
            PGUIUtilities.log(4, "Loading FONTS_JAR_INI: " + FONTS_JAR_INI); //$NON-NLS-1$
        }

        try {
            // The ini file is searched on the classpath first. A null class loader means the class
            // came from the bootstrap loader, so the system loader is used.
            inputStream = cloader == null
                    ? ClassLoader.getSystemResourceAsStream(FONTS_JAR_INI)
                    : cloader.getResourceAsStream(FONTS_JAR_INI);
        } catch (Throwable t) {
            if (DEBUG_FONTS) {
                PGUIUtilities.log(1, "prepareFontFile", t); //$NON-NLS-1$
            }
        }

        if (inputStream == null) // if loading failed - use zip
        {
            if (DEBUG_FONTS) {
                PGUIUtilities.log(4, "Loading failed! Using zip file: " + FONTS_JAR); //$NON-NLS-1$
            }

            // opens the zip file:
            try {
                // Only if the classpath lookup fails is FONTS_JAR opened as a file path, relative
                // to the working directory. The ZipFile stays open because createFont reads every
                // font file from it.
                zipFontFile = new ZipFile(new File(FONTS_JAR));
                if (DEBUG_FONTS) {
                    PGUIUtilities.log(4, "Loading fonts zip file: " + zipFontFile); //$NON-NLS-1$
                    PGUIUtilities.log(4, "Loading FONTS_JAR_INI: " + FONTS_JAR_INI); //$NON-NLS-1$
                }
                inputStream = zipFontFile.getInputStream(zipFontFile.getEntry(FONTS_JAR_INI));
            } catch (IOException ioe) {
                if (DEBUG_FONTS) {
                    PGUIUtilities.log(1, "Error reading fonts!", ioe); //$NON-NLS-1$
                }
            }

            if (zipFontFile == null) {
                if (DEBUG_FONTS) {
                    PGUIUtilities.log(4, 
                        "Error reading bitmapped fonts zip: " + FONTS_JAR); //$NON-NLS-1$
                }
                // An unreadable fonts zip is fatal: an Error is thrown rather than an Exception,
                // so ordinary catch (Exception) blocks do not stop it.
                throw new Error("Error reading bitmapped fonts zip: " + FONTS_JAR); //$NON-NLS-1$
            }
        }

        if (inputStream != null) {
            try {
                fontFile.load(inputStream);
            } catch (IOException ioe) {
                // this must not be happened
                if (DEBUG_FONTS) {
                    PGUIUtilities.log(1, 
                        "Error reading the fonts Ini file: " + FONTS_JAR_INI, ioe); //$NON-NLS-1$                     
                }
                throw new Error("Error reading the fonts Ini file: " + FONTS_JAR_INI); //$NON-NLS-1$
            } finally {
                StreamUtils.closeStream(inputStream);
            }

            try {
                // A missing or broken [Default] section is only logged. defaultFont then stays
                // null and misses in getFont return null.
                defaultFont = createFont(fontFile.getSection("Default", true).getValue("Default")); //$NON-NLS-1$ //$NON-NLS-2$
                if (DEBUG_FONTS) {
                    PGUIUtilities.log(4, "Fonts file loaded: " + fontFile); //$NON-NLS-1$
                    PGUIUtilities.log(4, "Default font: " + defaultFont); //$NON-NLS-1$
                }
            } catch (Throwable t) {
                PGUIUtilities.log(1, 
                    "Error loading [Default] section of fonts Ini file.", t); //$NON-NLS-1$
            }
        } else {
            if (DEBUG_FONTS) {
                PGUIUtilities.log(4, "Fonts Ini file not found: " + FONTS_JAR_INI); //$NON-NLS-1$
            }
            throw new Error("Fonts Ini file not found: " + FONTS_JAR_INI); //$NON-NLS-1$
        }
    }

    protected Font createFont(String fontFile) {
        Font f = null;
        InputStream inputStream = null;

        try {
            // Font files come from the same source as the ini file: the zip if it was opened,
            // otherwise the class loader.
            if (zipFontFile != null) {
                inputStream = zipFontFile.getInputStream(zipFontFile.getEntry(fontFile));
            } else {
                inputStream = cloader == null
                        ? ClassLoader.getSystemResourceAsStream(fontFile)
                        : cloader.getResourceAsStream(fontFile);
            }

            // Any failure, including a missing entry, leaves the result null; the caller then
            // falls back to the default font.
            f = PMFDecoder.getFont(inputStream);
        } catch (Throwable th) {
            if (DEBUG_FONTS) {
                PGUIUtilities.log(1, 
                    "Error creating the font: " + fontFile, th); //$NON-NLS-1$
            }
        } finally {
            StreamUtils.closeStream(inputStream);
        }

        if (DEBUG_FONTS) {
            PGUIUtilities.log(4, 
                "Font file requested: " + fontFile + ", font returned: " + f); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return f;
    }

    /**
     * Gets a font with given name and size and style 0. This method works only
     * if bitmap fonts are used; otherwise an Error is thrown.
     * 
     * @param name
     *            the name of the requested font.
     * @param size
     *            the size of the requested font is measured in pixels.
     * 
     * @return the font with matching name and size, otherwise the default
     *         font or null.
     */
    public Font getFont(String name, int size) {
        return getFont(name, size, Font.PLAIN);
    }

    /**
     * Gets a font with given parameters. If the font with requested
     * parameters is not found, returns the default font specified by
     * fonts.ini->Default->Default, or null if there is none. If bitmap fonts
     * are not used an Error is thrown. The name, size and style are replaced
     * by defaultFontName, defaultFontSize and defaultFontStyle when those are
     * set.
     * 
     * @param name
     *            the name of the requested font.
     * @param size
     *            the size of the requested font is measured in pixels.
     * @param style
     *            the style of the requested font.
     * 
     * @return font with matching name, size and style, otherwise the default
     *         font from ini, otherwise null.
     */
    public synchronized Font getFont(String name, int size, int style) {
        Object f = null;

        // check for default font settings:
        String use = defaultFontName != null ? defaultFontName : name;
        // The outside default size replaces the requested size only within [MIN_FONT_SIZE,
        // MAX_FONT_SIZE]. With the defaults (0, 5 and 48) the requested size is always used.
        int useSize = (defaultFontSize < MIN_FONT_SIZE || defaultFontSize > MAX_FONT_SIZE) ? size : defaultFontSize;
        // The property default of "-1" keeps the caller's style. Any non-negative value forces
        // that style for every request.
        int useStyle = defaultFontStyle < 0 ? style : defaultFontStyle;

        if (useBitmapFonts) {
            /*
             * If font is already cached then avoid looking into fonts.ini - font
             * is cached with parameters: font name, font size and font style.
             * The value of it is the Font object requested.
             */
            DataHasher hasher = DataHasher.getDataHasher();

            // The cache key is the lowercased name plus size and style, so "Sans" and "sans" share
            // one entry. The name must not be null unless defaultFontName is set.
            hasher.setData(use.toLowerCase(), useSize, useStyle);
            // Right after the ini file is loaded the cache is skipped, because nothing can be
            // cached before the first load.
            if (fontFile == null) { // there is no cached font
                prepareFontFile();
            } else if (cachedFonts != null) {
                f = cachedFonts.get(hasher);
                // A cached font that was disposed counts as a miss, so a new one is created and
                // replaces it in the cache.
                if (f != null && f != DEFAULT_VALUE && ((Font) f).isDisposed()) {
                    f = null;
                    if (DEBUG_FONTS) {
                        PGUIUtilities.log(4, 
                            "Disposed Font requested: name=" + use + ", size=" + useSize + ", style=" + //$NON-NLS-1$ //$NON-NLS-2$ 
                                useStyle + "."); //$NON-NLS-1$
                    }

                }

                if (f != null) {
                    // The hasher goes back to the pool only on a cache hit. On a miss it becomes
                    // the key stored in cachedFonts and must not be recycled.
                    DataHasher.recycle(hasher);
                    if (DEBUG_FONTS) {
                        PGUIUtilities.log(4, 
                            "Font requested: name=" + use + ", size=" + useSize + ", style=" + useStyle + //$NON-NLS-1$ //$NON-NLS-2$ 
                                ". " + "Font returned: " + f); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    // DEFAULT_VALUE marks a cached miss. It maps to the current defaultFont, which
                    // is null when no default font was loaded.
                    return (f == DEFAULT_VALUE) ? defaultFont : (Font) f;
                }
            }

            // searches the font:
            IniSection section = fontFile.getSection("Fonts", true); //$NON-NLS-1$
            if (section != null) {
                String fontFileName = section.getValue(use, true);

                if (fontFileName != null) {
                    // The file name is the ini value plus size, style suffix and ".pmf". For
                    // example "fonts/sans" at size 12 gives "fonts/sans12" +
                    // Font.getStyleSuffix(style) + ".pmf".
                    f = createFont(fontFileName + useSize + Font.getStyleSuffix(useStyle) + ".pmf"); //$NON-NLS-1$ 

                    // Rename the loaded PMF font so that getName() returns the requested name
                    // rather than the name stored in the file.
                    if (f != null && !((Font) f).getName().equals(use)) {
                        if (f instanceof PMFFont) {
                            ((PMFFont) f).setName(use);
                        }
                    }
                }
            }

            if (f == null) {
                // Misses are cached as well, either as the default font or as the DEFAULT_VALUE
                // sentinel, so an unknown font does not search the ini file again.
                f = defaultFont != null ? (Object) defaultFont : DEFAULT_VALUE;
            }

            if (cachedFonts == null) {
                cachedFonts = new Hashtable(3);
            }

            // The hasher is stored as the key here and is owned by the cache from now on.
            cachedFonts.put(hasher, f);

            if (DEBUG_FONTS) {
                PGUIUtilities.log(4, 
                    "Font requested: name=" + use + ", size=" + useSize + ", style=" + useStyle + //$NON-NLS-1$ //$NON-NLS-2$ 
                        ". " + "Font returned: " + f); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } else {
            // this must not be happened
            throw new Error("Current environment implementation" + " cannot create non-bitmapped fonts!"); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // return:
        return (f == DEFAULT_VALUE) ? (Font) null : (Font) f;
    }

    /**
     * Returns the environment instance that represents the concrete
     * environment.
     * 
     * @return current Env instance.
     * 
     * @see #getShared(ClassLoader)
     */
    public static Env getShared() {
        return getShared(null);
    }

    /**
     * Always returns normally; getShared calls it once, before the first instance is created.
     */
    static void checkLicense() {
    }

    /**
     * Returns the environment instance that represents the concrete
     * environment, creating it on first call. The implementation class is
     * chosen by the <code>mgui.deimpl</code> system property. If the Desktop
     * is not created yet it is created using parameters given by the
     * <code>mgui.video</code> system property value or the defaults (640
     * x 480, 32bpp with no options).
     * 
     * @param loader
     *            the class loader used for instantiating environment
     * 
     * @return current Env instance.
     */
    public static Env getShared(ClassLoader loader) {
        // The start time is taken only on the first call with DEBUG_STARTUP set; otherwise -1
        // skips the timing log at the end.
        long start = (DEBUG_STARTUP && (shared == null)) ? PGUIUtilities.getTickCount() : -1;
        synchronized (Env.class) {
        if (shared == null) {
            if (DEBUG) {
                PGUIUtilities.log(4, 
                    "Create Env from thread: " + Thread.currentThread()); //$NON-NLS-1$
            }
            if (DEBUG) {
                PGUIUtilities.log(4, "", new Throwable("Dump where Env shared object is created")); //$NON-NLS-1$ //$NON-NLS-2$
            }
            try {
                // The body of checkLicense is empty, so this exit path is never taken.
                checkLicense();
            } catch(Exception e) {
                PGUIUtilities.log(1, "checkLicense", e);
                System.exit(100);
            }
            try {
                // decides whether bitmapped fonts are to be used:
                useBitmapFonts = false;

                // creates the specific instance of the Env class :
                String className = "com.zalnoren.mgui.overlay.awtimpl.EnvImpl"; //$NON-NLS-1$
                String chosen = System.getProperty("mgui.deimpl");
                // If specified call proper implementation
                if (chosen != null) {
                    if (chosen.equalsIgnoreCase("awt")) {
                        chosen = "com.zalnoren.mgui.overlay.awtimpl.EnvImpl";
                    } else if (chosen.equalsIgnoreCase("awt2")) {
                        chosen = "com.zalnoren.mgui.overlay.awtimpl.EnvImpl2";
                    } else if (chosen.equalsIgnoreCase("awtf")) {
                        chosen = "com.zalnoren.mgui.overlay.awtimpl.EnvImplFullScreen";
                    } else if (chosen.equalsIgnoreCase("awtfilterd")) {
                        // FILTER_MODE must be set before newInstance, because the
                        // filterModeEnabled instance field copies it when the object is
                        // constructed.
                        FILTER_MODE = true;
                        System.getProperties().put(FILTER_MODE_PROPERTY, "true");
                        chosen = "com.zalnoren.mgui.overlay.awtimpl.EnvImpl";
                    } else if (chosen.equalsIgnoreCase("sdl")) {
                        chosen = "com.zalnoren.mgui.overlay.impl.EnvImpl";
                    } else if (chosen.equalsIgnoreCase("sdlfiltered")) {
                        FILTER_MODE = true;
                        System.getProperties().put(FILTER_MODE_PROPERTY, "true");
                        chosen = "com.zalnoren.mgui.overlay.impl.EnvImpl";
                    } else if (chosen.equalsIgnoreCase("epoc")) {
                        chosen = "com.zalnoren.mgui.overlay.epoc.EnvImpl";
                    } else if (chosen.equalsIgnoreCase("photon")) {
                        chosen = "com.zalnoren.mgui.overlay.photon.EnvImpl";
                    } else if (chosen.equalsIgnoreCase("mrdp")) {
                        chosen = "com.zalnoren.mgui.overlay.mrdp.EnvImpl";
                    }
                    //else - the value is treated as qualified class name.
                    className = chosen != null ? chosen : className;
                    
                }
                // Any value that is not one of the aliases above is loaded as a fully qualified
                // class name, through the given loader when there is one.
                shared = (Env) (loader != null ? loader.loadClass(className).newInstance() : Class
                        .forName(className).newInstance());

                PGUIUtilities.log(3, 
                    useBitmapFonts ? "Using bitmap fonts!" : "Using overlay fonts!"); //$NON-NLS-1$ //$NON-NLS-2$

                String videoMode;
                String propertyVideoMode = System.getProperty("mgui.video");
                if (propertyVideoMode != null) {
                    propertyVideoMode = propertyVideoMode.trim();
                    if (propertyVideoMode.length() > 0) {
                        int end = propertyVideoMode.length();
                        int x = propertyVideoMode.indexOf('x');
                        // Flag letters are taken from the end in a fixed order: f, then h, r, m,
                        // M, so their left-to-right order must be M m r h f. For example
                        // "800x600x16f" gives 800 x 600, 16 bpp, full screen.
                        if (propertyVideoMode.lastIndexOf('f') == end - 1) {
                            fullscreen = true;
                            end--;
                            opt = opt | 0x80000000;
                        }
                        if (propertyVideoMode.lastIndexOf('h') == end - 1) {
                            end--;
                            opt = opt | 0x101;
                        }
                        if (propertyVideoMode.lastIndexOf('r') == end - 1) {
                            end--;
                            opt = opt | 0x10;
                        }
                        if (propertyVideoMode.lastIndexOf('m') == end - 1) {
                            minimized = true;
                            end--;
                        }
                        if (propertyVideoMode.lastIndexOf('M') == end - 1) {
                            minimized = true;
                            fullscreen = true;
                            end--;
                            opt = opt | 0x80000000;
                        }
                        if (minimized) {
                            PGUIUtilities.log(3, "Starting minimized!");
                        } else {
                            PGUIUtilities.log(3, "Starting restored!");
                        }
                        // The size is read only when an 'x' follows at least one character. A
                        // value made only of flags, such as "f", keeps 640 x 480 x 32.
                        if (x > 0) {
                            videoMode = propertyVideoMode.substring(0, x);
                            int w = LookAndFeel.getInt(videoMode, 0);
                            // A part that does not parse to a positive number keeps the default
                            // value.
                            width = w > 0 ? w : width;
                            if (x < end - 1) {
                                int p = propertyVideoMode.lastIndexOf('x');
                                // With a single 'x', the height runs up to the flags and bpp keeps
                                // its default. For example "1024x768" gives height 768 and 32 bpp.
                                if (p == x)
                                    p = end;
                                if (p > x + 1) {
                                    int h = LookAndFeel.getInt(propertyVideoMode.substring(x + 1, p), 0);
                                    height = h > 0 ? h : height;
                                    if (p < end - 1) {
                                        int b = LookAndFeel.getInt(propertyVideoMode.substring(p + 1, end), 0);
                                        bpp = b > 0 ? b : bpp;
                                    }
                                }
                            }
                        }
                    }
                }

                // Adding semantic decoders
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.png.PngLoader", "png"); //$NON-NLS-1$ //$NON-NLS-2$
                // Registration order is the fallback order in createImage. "jpg" and "jpeg" map to
                // one class, which is held only once.
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.gif.GifLoader", "gif"); //$NON-NLS-1$ //$NON-NLS-2$
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.jpg.JpgLoader", "jpg"); //$NON-NLS-1$ //$NON-NLS-2$
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.jpg.JpgLoader", "jpeg");
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.bmp.BmpLoader", "bmp"); //$NON-NLS-1$ //$NON-NLS-2$
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.xbm.XbmLoader", "xbm"); //$NON-NLS-1$ //$NON-NLS-2$
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.xpm.XpmLoader", "xpm"); //$NON-NLS-1$ //$NON-NLS-2$
                shared.addImageDecoder("com.zalnoren.mgui.utils.imagedecoder.wbmp.WbmpLoader", "wbmp"); //$NON-NLS-1$ 

                if (ComponentDebuger.ENABLED) {
                    cmpDebuger = new ComponentDebuger(shared);
                }

            } catch (Throwable th) {
                if (DEBUG) {
                    PGUIUtilities.log(1, "", th); //$NON-NLS-1$
                }
            }
        }
        }

        // comes here if an error happens while creating the Env instance:
        if (shared == null) {
            // Reached when the class could not be loaded or instantiated; the cause is logged only
            // with mgui.debug.
            PGUIUtilities.log(1, 
                "\nFatal error: cannot initialize overlay! Use \"-Dmgui.debug=true\" for debug.");
            // The VM exits with status 0 even though this is a failure.
            System.exit(0);
        }

        // Desktop - this is the only thing missing so create it:
        /*
         * Prevents from creating more than one desktop. Flags and lock
         * object are used for looking up existence of desktop and
         * also for locking this block of code for single execution.
         */
        if (!desktopCreated) {
            if (DEBUG) {
                PGUIUtilities.log(4, "Start creating Desktop..."); //$NON-NLS-1$
            }
            /* Setting lock to avoid 2 and more concurrent executions. */
            synchronized (SYNCH_DESKTOPCREATING) {
                // A second caller that arrives during creation gets the instance at once, possibly
                // before the desktop exists.
                if (desktopCreating) {
                    if (DEBUG) {
                        PGUIUtilities.log(4, 
                            "", new Throwable("Creation of Desktop is already started! thread: " + //$NON-NLS-1$ //$NON-NLS-2$
                                    Thread.currentThread()));
                    }
                    return shared;
                }
                /* Marks that the desktop creation is in progress. */
                desktopCreating = true;
            }
            PGUIUtilities.log(3, "Video mode: " + width + "x" + height + 'x' + bpp + "bpp" + (fullscreen ? " fullscreen" : ""));
            if (DEBUG) {
                PGUIUtilities.log(4, 
                    "Create Desktop from thread: " + Thread.currentThread()); //$NON-NLS-1$
            }
            /* Creating the desktop. */
            try {
                shared.createDesktop(bpp, opt, width, height);
                // createDesktop implementations must set desktopCreated; if they do not, every call to
                // getShared fails here.
                if (desktopCreated) {
                    PGUIUtilities.log(3, "Desktop created!");
                } else {
                    throw new IllegalStateException("After call to " + System.getProperty("mgui.deimpl")
                            + ".creatDesktop(...) " + "the flag is not set!");
                }
            } finally {
                // The in-progress flag is cleared whether or not the creation succeeded.
                synchronized (SYNCH_DESKTOPCREATING) {
                    desktopCreating = false;
                }
            }

            Color c = LookAndFeel.getLFColor("Defaults", "Background");
            if (DEBUG) {
                PGUIUtilities.log(4, 
                    "Clear desktop graphics with default background color: " + c); //$NON-NLS-1$
            }

            if (c != null) {
                Graphics g = shared.getGraphics();
                g.setColor(c);
                // The whole video-mode area is cleared, using the static size and not
                // getDesktopBounds().
                g.fillRect(0, 0, width, height);
                g.dispose();
                shared.updateDisplay(0, 0, width, height);
            }
        }
        if (DEBUG_STARTUP && start > 0) {
            PGUIUtilities.log(4, "[Env] time for getShared: "
                    + (PGUIUtilities.getTickCount() - start));
        }
        return shared;
    }

    /**
     * It implies that hardware double buffering is supported.
     * @return false by default. 
     * @see #isHWDBEnabled()
     */
    public boolean isHWDBSupported() {
        return false;
    }

    /**
     * Returned value implies that hardware double buffering feature is ON.
     * By default it is disabled.
     * @return false by default.
     * @see #isHWDBSupported()
     */
    public boolean isHWDBEnabled() {
        return false;
    }

    public void setHWDBEnabled(boolean hwDoubleBuffering) {
    }

    /**
     * Flush desktop content to the visible area. Does nothing by default.
     * @see #isHWDBEnabled()
     * @see #isHWDBSupported()
     */
    public void updateDisplay(int x, int y, int w, int h) {}

    /**
     * Retrieves clipboard associated with current environment instance.
     *
     * @return environment clipboard instance. Derived classes can override this
     *         method to use platform specific clipboard functionality.
     */
    public Clipboard getClipboard() {
        if (clipboard == null) {
            // Created lazily, one for each Env instance.
            clipboard = new Clipboard(""); //$NON-NLS-1$
        }

        return clipboard;
    }

    /**
     * Retrieves the current environment cursor.
     *
     * @return current cursor id.
     *
     * @see #setCursor(int)
     */
    abstract public int getCursor();

    /**
     * Sets the environment cursor.
     *
     * @param cid
     *            cursor id, for example <code>DEFAULT_CURSOR</code>,
     *            <code>CROSSHAIR_CURSOR</code>, <code>TEXT_CURSOR</code> or
     *            <code>WAIT_CURSOR</code>.
     *
     * @see #getCursor()
     */
    abstract public void setCursor(int cid);

    /**
     * Sets/turns on/off environment cursor visibility. Does nothing by
     * default.
     * 
     * @param flag
     *            visibility mark to set to cursor.
     * 
     * @see #isCursorVisible()
     */
    public void setCursorVisible(boolean flag) {
    }

    /**
     * Checks cursor visibility. Returns true by default.
     * 
     * @return cursor visibility indicator.
     */
    public boolean isCursorVisible() {
        return true;
    }

    /**
     * Attempts to create Image object from the passed byte[] array of palette
     * indexes.
     * 
     * @param cdata
     *            an array of byte entries, whose entry values point indexes to
     *            the corresponding entry of the palette.
     * @param width
     *            desired image width.
     * @param height
     *            desired image height.
     * 
     * @return new image.
     */
    abstract public Image createImage8(byte[] cdata, int width, int height);

    /**
     * Returns Desktop's text set with setDesktopTextIcon method.
     * 
     * @return the desktop text.
     */
    abstract public String getDesktopText();

    /**
     * Binds icon and text on the desktop, for example on the task bar or on
     * the window title bar.
     * 
     * @param text
     *            desktop text.
     * @param icon
     *            desktop icon.
     */
    abstract public void setDesktopTextIcon(String text, Image icon);

    /**
     * Specifies current state of the desktop of this environment.
     * 
     * @param ds
     *            new value of the desktop state, one of
     *            <code>DESKTOP_RESTORED</code>, <code>DESKTOP_MINIMIZED</code>
     *            or <code>DESKTOP_HIDDEN</code>.
     */
    abstract public void setDesktopState(Integer ds);

    /**
     * Retrieves current state of the desktop of this environment.
     * 
     * @return current state of the desktop of this environment.
     * 
     * @see #DESKTOP_RESTORED
     * @see #DESKTOP_MINIMIZED
     * @see #DESKTOP_HIDDEN
     * @see #setDesktopState(Integer)
     */
    abstract public Integer getDesktopState();

    /**
     * Removes any cached fonts.
     */
    public void disposeCache() {
        if (cachedFonts != null) {
            cachedFonts.clear();
        }
        // The loaded ini file and defaultFont stay in place, so the next request rebuilds the
        // caches without loading the ini file again.
        cachedFontList = null;
    }

    /**
     * Returns the name of the overlay implementation.
     * 
     * @return the overlay name.
     */
    abstract public String getOverlayName();

    /**
     * Returns whether the bitmap fonts feature is used.
     */
    public boolean getBitmapFontsUsed() {
        return useBitmapFonts;
    }

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        listenerList.add(PropertyChangeListener.class, pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        listenerList.remove(PropertyChangeListener.class, pcl);
    }

    /**
     * Fires PropertyChangeEvent on registered listeners. Exceptions thrown by
     * listeners are caught.
     * 
     * @see PropertyChangeEvent
     * @see #CURRENT_DESKTOP
     */
    public void firePropertyChange(String pName, Object oOldV, Object oNewV) {
        Object[] listeners = listenerList.getListenerList();
        PropertyChangeEvent pce = PropertyChangeEvent.getInstance(this, pName, oOldV, oNewV);

        // The list holds pairs (class, listener), so the loop steps by 2 from the end and the last
        // registered listener is notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == PropertyChangeListener.class) {
                try {
                    ((PropertyChangeListener) listeners[i + 1]).propertyChange(pce);
                } catch (Throwable th) {
                    if (DEBUG) {
                        PGUIUtilities.log(1, "", th); //$NON-NLS-1$
                    }
                }
            }
        }
        // The event goes back to the pool after dispatch, so listeners must not keep a reference
        // to it.
        PropertyChangeEvent.recycle(pce);
    }

    /**
     * Generates and dispatches a single key stroke to the focused component,
     * or to the current desktop if no component is focused.
     * 
     * @param modifiers
     *            modifier mask.
     * @param keyCode
     *            the key code. If the modifier bit 2 is set or the key code
     *            is 127 or 155, the key typed event (id 400) is not sent.
     */
    public void generateKeyEvent(int modifiers, int keyCode) {
        PComponent fComp = FocusManager.getShared().getFocusedComponent();

        if (fComp == null) {
            // Uses the static shared instance, not this one, to find the desktop.
            fComp = shared.getCurrentDesktop(); // desktop
        }

        if (fComp != null) {
            /*
             * Send key pressed event, try to guess and send key typed then
             * send key released
             */
            fComp.dispatchEvent(new KeyEvent(fComp, KeyEvent.KEY_PRESSED, PGUIUtilities.getTickCount(), modifiers, keyCode,
                    (char) keyCode));
            // The typed event carries key code 0 and the key code cast to char. It is left out
            // when modifier bit 2 is set or the code is 127 or 155.
            if ((modifiers & KeyEvent.CTRL_MASK) == 0 && keyCode != 127 && keyCode != 155) {
                /* Guessing for being printable character. Send the event. */
                fComp.dispatchEvent(new KeyEvent(fComp, KeyEvent.KEY_TYPED, PGUIUtilities.getTickCount(), modifiers, KeyEvent.M_VK_UNDEFINED,
                        (char) keyCode));
            }

            fComp.dispatchEvent(new KeyEvent(fComp, KeyEvent.KEY_RELEASED, PGUIUtilities.getTickCount(), modifiers, keyCode,
                    (char) keyCode));
        }
    }

    public int getMainWindowHandle() {
        return 0;
    }

    public int getX11Display() {
        return 0;
    }

    public void addKeyListener(KeyListener l) {
    }

    public void removeKeyListener(KeyListener l) {
    }

    public void addMouseListener(MouseListener l) {
    }

    public void removeMouseListener(MouseListener l) {
    }

    public void addMouseMotionListener(MouseMotionListener l) {
    }

    public void removeMouseMotionListener(MouseMotionListener l) {
    }

    /**
     * @return the requested memory value; 0 for unsupported or unknown types.
     */
    public long getMemInfo(int type) {
        long res;
        
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        // Used memory is derived, e.g. total 64 MB and free 24 MB give 40 MB (41943040 bytes).
        long used = total - free;
        
        switch(type) {
            case Env.MEM_JAVA_USED:
                res = used;
                break;
                
            case Env.MEM_JAVA_TOTAL:
                res = total;
                break;

            case Env.MEM_JAVA_FREE:
                res = free;
                break;

            case Env.MEM_JAVA_SURFACE_COUNT:
                // The surface counts and native values are 0 in this base class.
                res = 0;
                break;

            case Env.MEM_NATIVE_PROCESS:
                res = 0;
                break;

            case Env.MEM_NATIVE_SURFACE:
                res = 0;
                break;

            case Env.MEM_NATIVE_SURFACE_COUNT:
                res = 0;
                break;
                
            default:
                // Unknown types give 0, like the unsupported ones.
                res = 0;
        }
        return res;
    }
    
    // debug
    public static void debug_DumpPComponentTree(PComponent root) {
        PGUIUtilities.log(-2, "[mGUI] Dump PComponent Tree..."); //$NON-NLS-1$
        PGUIUtilities.log(-2, "[S-Visible|V-Validate|VR-VALIDATE_ROOT]"); //$NON-NLS-1$
        PGUIUtilities.log(-2, "[ARV-AVOID_REVALIDATE|ARP-AVOID_REPAINT|B-Bounds:X,Y WxH]"); //$NON-NLS-1$
        if (root != null) {
            dumpPCTree(root, ""); //$NON-NLS-1$
        } else {
            PGUIUtilities.log(-2, "Root PComoponent is null!"); //$NON-NLS-1$
        }
    }

    protected static void dumpPCTree(PComponent c, String offset) {
        if (c == null) {
            return;
        }
        PGUIUtilities.log(-2, offset + "-" + PGUIUtilities.getComponentInfo(c)); //$NON-NLS-1$
        // Each level adds one "|", so the root prints as "-", a child as "|-" and a grandchild as
        // "||-".
        String newOffset = offset + "|"; //$NON-NLS-1$
        PComponent[] allLevelNodes = c.getComponents();
        for (int i = 0; i < allLevelNodes.length; i++) {
            PComponent node = allLevelNodes[i];
            dumpPCTree(node, newOffset);
        }
    }

    /**
     * Executes internal and Environment specific commands.
     * See the EC_* constants for possible command values.
     * 
     * Default implementation does nothing!
     *
     * @param command - predefined command
     * @return - command result if command is known and executed otherwise null
     */
    public Object execEnvCommand(Object command) {
        return null;
    }
    
    /**
     * Returns the event queue controller of this environment.
     * 
     * @return reference to the controller implementation.
     */
    abstract public EventQueueController getEventQueueController();

    // Settings
    protected boolean updateDisplayEnabled = true;
    /**
     * Copied from FILTER_MODE when the instance is constructed; later changes to FILTER_MODE do
     * not reach existing instances.
     */
    protected boolean filterModeEnabled = FILTER_MODE;
    
    /**
     * Returns the updateDisplay mode, i.e. whether updateDisplay calls are
     * performed automatically.
     * @return -  are updateDisplay-s automatically performed
     * @see #setUpdateDisplayEnabled(boolean)
     */
    public boolean isUpdateDisplayEnabled() {
        return updateDisplayEnabled;
    }
    
    /**
     * Sets updateDisplay calls option.
     * @see #isUpdateDisplayEnabled()
     * @param enabled - new state of option 
     */
    public void setUpdateDisplayEnabled (boolean enabled) {
        updateDisplayEnabled = enabled;
    }
    
    /**
     * Returns whether this environment instance is in filter mode.
     * 
     * @return whether this environment instance is in filter mode.
     */
    public boolean isFilterModeEnabled() {
        return filterModeEnabled;
    }
    
    /**
     * Sets whether this environment instance is in filter mode.
     * 
     * @param filterModeEnabled whether this environment instance is in 
     *                          filter mode.
     */
    public void setFilterModeEnabled(boolean filterModeEnabled) {
        this.filterModeEnabled = filterModeEnabled;
    }
    
} // Env
