package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.LookAndFeelEvent;
import com.zalnoren.mgui.event.LookAndFeelListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.CompositeImageImpl;
import com.zalnoren.mgui.gfx.CompositeImageImplOld;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.MediaTracker;
import com.zalnoren.mgui.io.IniSection;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.utils.DataHasher;
import com.zalnoren.mgui.utils.Hashtable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents the look and feel behavior of a graphics package. 
 */
public abstract class LookAndFeel 
{
    // LAF constants. PUBLIC SPEC -----------------------------------------------------------------
    
    public static final String FOREGROUND = "Foreground";
    public static final String BACKGROUND = "Background";
    public static final String SELECTION_FOREGROUND = "Selection foreground";
    public static final String SELECTION_BACKGROUND = "Selection background";
    public static final String DISABLED_FOREGROUND = "Disabled foreground";
    public static final String DISABLED_BACKGROUND = "Disabled background";
    public static final String EDITABLE_FOREGROUND = "Editable foreground";
    public static final String EDITABLE_BACKGROUND = "Editable background";
    public static final String NONEDITABLE_FOREGROUND = "Noneditable foreground";
    public static final String NONEDITABLE_BACKGROUND = "Noneditable background";
    public static final String FOCUS = "Focus";
    public static final String HIGHLIGHT = "Highlight";
    public static final String SHADOW = "Shadow";
    public static final String LIGHT_HIGHLIGHT = "Light highlight";
    public static final String DARK_SHADOW = "Dark shadow";
 
    public static final String FONT = "Font";
    public static final String SMALLEST_FONT = "Smallest font";
    public static final String LARGEST_FONT = "Largest font";
    
    public static final String TOP = "Top";
    public static final String LEFT = "Left";
    public static final String BOTTOM = "Bottom";
    public static final String RIGHT = "Right";
    public static final String TOP_STRETCHED = "Top stretched";
    public static final String LEFT_STRETCHED = "Left stretched";
    public static final String BOTTOM_STRETCHED = "Bottom stretched";
    public static final String RIGHT_STRETCHED = "Right stretched";
    public static final String BORDER_NEEDED = "Border needed";
    public static final String BACKGROUND_NEEDED = "Background needed";
    public static final String COMPONENT_OPAQUE  = "Component opaque";
    public static final String IMAGE = "Image";
    public static final String CENTERED_IMAGE = "Centered image";
    
    public static final String NOT_COMPOSITE = "Not composite";

    public static final boolean AUTO_LOAD = PGUIUtilities.getBooleanDefault("mgui.lf.auto", true);    

    // --------------------------------------------------------------------------------------------
    
    // PROTECTED ------------------------------------------------------------------------------
    
    // data members
    protected static Object classLock = new Object();
    /**
     * classLock, listenerList, initialized and AUTO_LOAD are declared above the static block on
     * purpose. Static initializers run in textual order, and setLookAndFeel inside the block
     * already needs them to be set.
     */
    protected static LookAndFeel currentLookAndFeel = null;
    protected static EventListenerList listenerList = new EventListenerList(); 
    /**
     * This is true only after initialize returns and before the next uninitialize. Both
     * transitions happen under classLock.
     */
    protected static boolean initialized = false;
    
    // package private flags
    static boolean USE_OLD_COMPOSITE = Boolean.getBoolean("mgui.images.oldcomposite");
    
    // --------------------------------------------------------------------------------------------

    /**
     * Constructs and sets the look and feel instance to the class specified in
     * the mgui.lf.class system property.<br/>
     * This happens only if the mgui.lf.auto property is true.<br/>
     * If the mgui.lf.class system property is not specified, {@link com.zalnoren.mgui.SkinManager}
     * is attempted to be used.
     */
    static
    {
        // mgui.lf.auto defaults to true. When it is false no look-and-feel is set and
        // getLookAndFeel returns null until setLookAndFeel is called.
        if (AUTO_LOAD)
        {
            LookAndFeel lf = null;

            boolean error = true;
            Throwable error1 = null;
            
            String lookAndFeelClassName = System.getProperty("mgui.lf.class");
            
            if (lookAndFeelClassName != null)
            {
                try
                {
                    // Any Throwable here triggers the fallback. That includes a missing class, a
                    // class that is not a LookAndFeel, or a failing constructor. The class needs
                    // an accessible no-argument constructor.
                    lf = (LookAndFeel) Class.forName(lookAndFeelClassName).newInstance();
                    error = false;
                }
                catch (Throwable t)
                {
                    if (Env.DEBUG) PGUIUtilities.log(1, "", t);
                }
            }
            
            if (error)
            {
                try
                {
                    // This is tried both when mgui.lf.class is unset and when it names a class
                    // that failed to load.
                    lf = (LookAndFeel) Class.forName("com.zalnoren.mgui.SkinManager").newInstance();
                    error = false;
                }
                catch (Throwable t)
                {
                    if (Env.DEBUG) PGUIUtilities.log(1, "", t);
                    error1 = t;
                }
            }
            
            if (error)
            {
                // Only the SkinManager failure is reported. An Error thrown from a static
                // initializer leaves the class unusable, so later uses fail with
                // NoClassDefFoundError.
                throw new Error("Could not instantiate look-and-feel class! " + (error1 != null ? error1.getMessage() : ""));
            }
    
            setLookAndFeel(lf);
        }
        // set the LookAndFeel class classloader
        cloader = (LookAndFeel.lookAndFeelClass == null ? (LookAndFeel.lookAndFeelClass = classForName("com.zalnoren.mgui.LookAndFeel")) : LookAndFeel.lookAndFeelClass).getClassLoader();
    };

    
    // STATIC METHODS -------------------------------------------------------------------------
    
    /**
     * Converts an input value to an integer value. Can be one of the following: 
     * decimal, integer, octal, or hex value.
     * @param txtVal The value to be converted to integer.
     * @param defaultVal The default value that will be returned if unable to parse.
     * @return The converted value, or the defaultVal.
     * @see java.lang.Integer#decode(String)
     */
    public static int getInt(String txtVal, int defaultVal)
    {
        // Integer.decode accepts "0x1F" and "#1F" as 31 and "010" as 8. It does not trim, so " 5"
        // yields defaultVal.
        int value = defaultVal;
        
        if (txtVal != null)
        {
            try
            {
                value = Integer.decode(txtVal).intValue();
            }
            catch (NumberFormatException e)
            {
                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
            }
        }
        
        return value;
    }
    
    /**
     * Converts an input value to an integer value. Can be one of the following: 
     * decimal, integer, octal, or hex value.
     * @param txtVal The value to be converted to integer.
     * @param defaultVal The default value that will be returned if unable to parse.
     * @return The converted value, or the defaultVal.
     * @see java.lang.Integer#decode(String)
     */
    public static Integer getInteger(String txtVal, Integer defaultVal)
    {
        Integer value = defaultVal;
        
        if (txtVal != null)
        {
            try
            {
                value = Integer.decode(txtVal);
            }
            catch (NumberFormatException e)
            {
                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
            }
        }
        
        return value;
    }
    
    /**
     * Converts a comma separated list value to an array of integers.
     * @param txtVal A value that represents a list of comma separated integers.
     * @return An array containing the parsed integers.
     */
    public static int[] getInts(String txtVal)
    {
        // The result is null when the tokenizer returns null, not an empty array.
        int[] values = null;
        
        String[] parts = PGUIUtilities.getParametersAsTokens(txtVal, false);
        if (parts != null)
        {
            values = new int[parts.length];
            for (int i=0;i<parts.length;i++)
            {
                // Entries that do not parse become 0 instead of being dropped, so the result
                // length always equals the token count.
                values[i] = getInt(parts[i], 0);
            }
        }
        
        return values;
    }
    
    /**
     * Converts an input value to a boolean. The value 'true' will always return true.
     * @param txtVal A value that will be converted to boolean.
     * @param defaultVal The default value to be returned if unable to parse.
     * @return true if the text value is 'true', false otherwise or defaultVal (if null).
     */
    public static boolean getBoolean(String txtVal, boolean defaultVal)
    {
        // Only the text "true" gives true, ignoring case and surrounding spaces. "yes" or "1" give
        // false rather than defaultVal. defaultVal is used only for null.
        return  txtVal != null ? txtVal.trim().equalsIgnoreCase("true") : defaultVal;
    }

    /**
     * Converts a comma separated list value into a color object.
     * @param txtVal A comma separated list value that represents RGB.
     * @param defaultColor The default value that will be returned if unable to parse.
     * @return a new Color instance or the defaultColor.
     */
    public static Color getColor(String txtVal, Color defaultColor)
    {
        String[] parts = PGUIUtilities.getParametersAsTokens(txtVal, false);
        // Tokens after the third are ignored, and fewer than three keep the default. Parsing is
        // decimal only, unlike getInt, so "0xFF, 0, 0" falls back to defaultColor.
        if (parts != null && parts.length > 2)
        {
            try
            {
                // Any exception from parsing or from the Color constructor keeps defaultColor.
                defaultColor = new Color(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            catch (Exception e)
            {
                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
            }
        }
        return defaultColor;
    }

    /**
     * Converts a comma separated list value into a dimension object.
     * @param txtVal A comma separated list value that represents width, height.
     * @param defaultDim The default value that will be returned if unable to parse.
     * @return a new Dimension instance or the defaultDim.
     */
    public static Dimension getDimension(String txtVal, Dimension defaultDim)
    {
        String[] parts = PGUIUtilities.getParametersAsTokens(txtVal, false);
        if (parts != null && parts.length > 1)
        {
            try
            {
                defaultDim = Dimension.getDimension(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            }
            catch (Exception e)
            {
                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
            }
        }
        return defaultDim;
    }

    /**
     * Converts a comma separated list value into an insets object.
     * @param txtVal A comma separated list value that represents top, left, bottom, right.
     * @param defaultInset The default value that will be returned if unable to parse.
     * @return a new Insets instance or the defaultInset.
     */
    public static Insets getInsets(String txtVal, Insets defaultInset)
    {
        String[] parts = PGUIUtilities.getParametersAsTokens(txtVal, false);
        if (parts != null && parts.length > 3)
        {
            try
            {
                // The order is top, left, bottom, right, which is not clockwise. A fifth token and
                // later ones are ignored.
                defaultInset = Insets.getInsets(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
            }
            catch (Exception e)
            {
                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
            }
        }
        return defaultInset;
    }

    /**
     * Converts a comma separated list value into a font.
     * @param txtVal A comma separated list value that represents a font family, size, style.
     * @param defaultFont The default value that will be returned if unable to parse.
     * @return a new Font instance or the defaultFont.
     */
    public static Font getFont(String txtVal, Font defaultFont)
    {
        String[] parts = PGUIUtilities.getParametersAsTokens(txtVal, false);
        if (parts != null && parts.length > 2)
        {
            try
            {
                // The order is family, size, style. The Font comes from the shared Env, and any
                // failure keeps defaultFont.
                defaultFont = Env.getShared().getFont(parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
            }
            catch (Exception e)
            {
                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
            }
        }
        return defaultFont;
    }

    /**
     * Converts a font to String.
     * @param inFont The font to be converted to String.
     * @return A String representing a font in the format family, size, style.
     */
    public static String getFont(Font inFont)
    {
        // The text uses the same family, size, style order that getFont(String, Font) reads.
        return inFont != null ? inFont.getName() + ", " + inFont.getSize() + ", " + inFont.getStyle() : null;
    }
    
    // --------------------------------------------------------------------------------------------
    

    
    // PUBLIC ABSTRACT ------------------------------------------------------------------------
    
    /**
     * Returns the name of the Look-and-Feel, used mostly by the {@link com.zalnoren.mgui.SkinManager}.
     * @return The name of the Look-and-Feel, used mostly by the {@link com.zalnoren.mgui.SkinManager}.
     */
    public abstract String getName();
    
    /**
     * Initializes the Look-and-Feel instance.
     */
    public abstract void initialize();
    
    /**
     * Reinitializes the Look-and-Feel instance.
     */
    public abstract void reinitialize();

    /**
     * Uninitializes the Look-and-Feel instance.
     */
    public abstract void uninitialize();
    
    
    // LAF access
    /**
     * Returns a font from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return A font from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Font getFont(String key, String namespace);

    /**
     * Returns a color from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return A color from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Color getColor(String key, String namespace);
    
    /**
     * Returns an image from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return An image from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Image getImage(String key, String namespace);
    
    /**
     * Returns a border from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return A border from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract AbstractBorder getBorder(String key, String namespace);
    
    /**
     * Returns a string from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return A string from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract String getString(String key, String namespace);
    
    /**
     * Returns an integer from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return An integer from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract int getInt(String key, String namespace);
    
    /**
     * Returns a boolean from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return A boolean from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract boolean getBoolean(String key, String namespace);
    
    /**
     * Returns an insets from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return An insets from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Insets getInsets(String key, String namespace);
    
    /**
     * Returns a dimension from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return A Dimension from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Dimension getDimension(String key, String namespace);    
    
    /**
     * Returns an Object from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param key The name of the key.
     * @return An Object from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Object getObject(String key, String namespace);
    
    /**
     * Returns an Object from the specified Look-and-Feel namespace as specified by the corresponding key.
     * @param keyClass The key class.
     * @return An Object from the specified Look-and-Feel namespace as specified by the corresponding key.
     */
    public abstract Object getObject(Object keyClass);
    
    
    // LAF data setting
    /**
     * Adds associations between the specified Object and the specified Object to the 
     * Look-and-Feel hash table of objects subject to the specified namespace.
     * If the hash table previously contained a mapping for the key, the old value is replaced and returned. 
     * Null returns can indicate that the previous value was null or that there was no mapping for the key.
     * @param key The key.
     * @param value The object associated with the key.
     * @param namespace The namespace under which to put this key.
     * @return the previous value for the key, or null
     */
    public abstract Object putObject(String key, String namespace, Object value);
    
    /**
     * Adds associations between the specified Object and the specified Object to the 
     * Look-and-Feel hash table of objects.
     * If the hash table previously contained a mapping for the key, the old value is replaced and returned. 
     * Null returns can indicate that the previous value was null or that there was no mapping for the key.
     * @param key The key.
     * @param value The object associated with the key.
     * @return the previous value for the key, or null
     */
    public abstract Object putObject(Object key, Object value);
    
    
    // UI and impl. access
    /**
     * Returns an instance of the specified component UI.
     * @param pComp The component.
     * @return An instance of the specified component UI.
     */
    public abstract ComponentUI getUI(PComponent pComp);
    
    
    // --------------------------------------------------------------------------------------------
    
    
    
    // STATIC ACCESS ------------------------------------------------------------------------------
    
    /**
     * Returns the current look and feel instance.
     * @return The current look and feel instance.
     */
    public static LookAndFeel getLookAndFeel()
    {
        return currentLookAndFeel;
    }
    
    /**
     * Sets the specified Look and Feel as the currentLookAndFeel.
     * @param lookAndFeel The specified Look-and-Feel.
     */
    public static void setLookAndFeel(LookAndFeel lookAndFeel)
    {
        // The old look-and-feel is always uninitialized before the new one is initialized, and
        // initialized is false in between. Passing null clears the current one, and listeners are
        // still notified with a null look-and-feel.
        synchronized (classLock)
        {
            if (currentLookAndFeel != null)
            {
                currentLookAndFeel.uninitialize();
                initialized = false;
            }
            currentLookAndFeel = lookAndFeel;
            if (currentLookAndFeel != null)
            {
                currentLookAndFeel.initialize();
                initialized = true;
            }
            // Listeners run while classLock is held. Other threads calling any getLF method block
            // until all listeners return. The same thread can re-enter, because Java monitors are
            // reentrant.
            fireLookAndFeelChanged(currentLookAndFeel);
        }
    }
    
    /**
     * Reinitializes the current Look-and-Feel.
     */
    public static void resetLookAndFeel()
    {
        synchronized (classLock)
        {
            // With no current look-and-feel this does nothing and fires no event.
            if (currentLookAndFeel != null)
            {
                currentLookAndFeel.uninitialize();
                initialized = false;
                currentLookAndFeel.initialize();
                initialized = true;
                fireLookAndFeelChanged(currentLookAndFeel);
            }
        }
    }
    
    /**
     * Adds the specified Look-and-Feel listener.
     * @param listener The listener to add.
     */
    public static void addLookAndFeelListener(LookAndFeelListener listener)
    {
        // The Class object is resolved once and cached in the static field. A missing class
        // surfaces as NoClassDefFoundError from classForName.
        listenerList.add(lookAndFeelListenerClass == null ?
                (lookAndFeelListenerClass = classForName("com.zalnoren.mgui.event.LookAndFeelListener")) : lookAndFeelListenerClass,
                listener);
    }
    
    /**
     * Removes the specified Look-and-Feel listener.
     * @param listener The listener to remove.
     */
    public static void removeLookAndFeelListener(LookAndFeelListener listener)
    {
        listenerList.remove(lookAndFeelListenerClass == null ?
                (lookAndFeelListenerClass = classForName("com.zalnoren.mgui.event.LookAndFeelListener")) : lookAndFeelListenerClass,
                listener);
    }
    
    /**
     * Fires the Look-and-Feel changed event.
     * @param lookAndFeel The current look and feel.
     */
    protected static void fireLookAndFeelChanged(LookAndFeel lookAndFeel)
    {
        Object[] listeners = listenerList.getListenerList();
        LookAndFeelEvent evt = new LookAndFeelEvent(lookAndFeel);

        // The listener list holds pairs of listener class and listener, so i walks the class slots
        // and i + 1 is the listener. Walking backwards notifies the most recently added listener
        // first.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            // The match is by Class identity. Entries registered under any other class are
            // skipped.
            if (listeners[i] != null && listeners[i] == (lookAndFeelListenerClass == null ? 
                    (lookAndFeelListenerClass = classForName("com.zalnoren.mgui.event.LookAndFeelListener")) : lookAndFeelListenerClass))
            {
                // A failing listener is only logged in debug builds, so the remaining listeners
                // are still notified.
                try
                {
                    ((LookAndFeelListener) listeners[i + 1]).lookAndFeelChanged(evt);
                }
                catch (Throwable t)
                {
                    if (Env.DEBUG) PGUIUtilities.log(1, "", t);
                }
            }
        }
    }
    
    
    /**
     * The generic way to access the look and feel font definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static Font getLFFont(String key, String namespace)
    {
        // Unlike the other accessors, exceptions from getFont propagate without a debug log.
        synchronized (classLock)
        {
            return currentLookAndFeel == null ? null : currentLookAndFeel.getFont(key, namespace);
        }
    }
    
    /**
     * The generic way to access the look and feel color definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static Color getLFColor(String key, String namespace)
    {
        synchronized (classLock)
        {
            Color ret = null;
            // The lock keeps a lookup from running against a look-and-feel that setLookAndFeel or
            // resetLookAndFeel is swapping out. With none set, the result is null.
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getColor(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFColor("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                // Runtime exceptions and errors pass through unchanged. Anything else is rethrown
                // as a RuntimeException carrying only the message text, so the original type and
                // stack trace are lost to callers.
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }
    
    /**
     * The generic way to access the look and feel image definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static Image getLFImage(String key, String namespace)
    {
        synchronized (classLock)
        {
            Image ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getImage(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFImage("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * The generic way to access the look and feel image definitions.
     * The look and feel image will be looked up in the default namespace.
     * @param key The name of the key.
     * @return the requested value or null.
     */
    public static Image getLFImage(String key)
    {
        synchronized (classLock)
        {
            Image ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getImage(key, null);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFImage("+key+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }    
    
    /**
     * The generic way to access the look and feel border definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static AbstractBorder getLFBorder(String key, String namespace)
    {
        synchronized (classLock)
        {
            AbstractBorder ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getBorder(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFBorder("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * The generic way to access the look and feel string definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static String getLFString(String key, String namespace)
    {
        synchronized (classLock)
        {
            String ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getString(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFString("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * The generic way to access the look and feel int definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or 0.
     */
    public static int getLFInt(String key, String namespace)
    {
        synchronized (classLock)
        {
            int ret = 0;
            try
            {
                // With no look-and-feel set this returns 0, which callers cannot tell apart from a
                // stored 0. The same applies to false from getLFBoolean.
                ret = currentLookAndFeel == null ? 0 : currentLookAndFeel.getInt(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFInt("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * The generic way to access the look and feel boolean definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or false.
     */
    public static boolean getLFBoolean(String key, String namespace)
    {
        synchronized (classLock)
        {
            boolean ret = false;
            try
            {
                ret = currentLookAndFeel == null ? false : currentLookAndFeel.getBoolean(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFBoolean("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * The generic way to access the look and feel insets definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static Insets getLFInsets(String key, String namespace)
    {
        synchronized (classLock)
        {
            Insets ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getInsets(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFInsets("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * The generic way to access the look and feel dimension definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static Dimension getLFDimension(String key, String namespace)
    {
        synchronized (classLock)
        {
            Dimension ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getDimension(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFDimension("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }
    
    /**
     * The generic way to access the look and feel object definitions.
     * @param key The name of the key.
     * @param namespace The namespace under which to get the key. null
     * means get the key from the default namespace. 
     * @return the requested value or null.
     */
    public static Object getLFObject(String key, String namespace)
    {
        synchronized (classLock)
        {
            Object ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getObject(key, namespace);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFObject("+key+","+namespace+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * Generic way to access the default namespace object definitions.
     * @param key the name of the key.
     * @return the object.
     */
    public static Object getLFObject(Object key)
    {
        synchronized (classLock)
        {
            Object ret = null;
            try
            {
                // createLFUI uses this with Class keys to look up the cached createUI Method for a
                // UI class.
                ret = (currentLookAndFeel == null ? null : currentLookAndFeel.getObject(key));
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getObject("+key+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * Puts an object into the look and feel data.
     * @param key the key for the object.
     * @param value the object.
     * @return the old value of that key.
     */
    public static Object putLFObject(Object key, Object value)
    {
        synchronized (classLock)
        {
            Object ret = null;
            try
            {
                // With no look-and-feel set the value is dropped and null is returned.
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.putObject(key, value);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "putLFObject("+key+","+value+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }
    
    /**
     * The generic way to access the look and feel UI instances.
     * @param pComp the component for which to get an UI.
     * @return the UI instance for the supplied component.
     */
    public static ComponentUI getLFUI(PComponent pComp)
    {
        synchronized (classLock)
        {
            ComponentUI ret = null;
            try
            {
                ret = currentLookAndFeel == null ? null : currentLookAndFeel.getUI(pComp);
            }
            catch (Throwable t)
            {
                if (Env.DEBUG)
                {
                    PGUIUtilities.log(1, "getLFUI("+pComp+")", t);
                }
                
                if (t instanceof RuntimeException)
                {
                    throw (RuntimeException) t;
                }
                else if (t instanceof Error)
                {
                    throw (Error) t;
                }
                throw new RuntimeException(""+t.getMessage());
            }
            return ret;
        }
    }

    /**
     * Create an UI instance for the supplied component. 
     * Invokes the static createUI method of the UI class.
     * @param pComp {@link PComponent} instance for which to create UI.
     * @param uiClassName the name of the UI class. This can be get 
     * by calling getUIClassName() of the {@link PComponent}.
     * @return the newly created UI instance.
     */
    public static ComponentUI createLFUI(PComponent pComp, String uiClassName)
    {
        return createLFUI(null, pComp, uiClassName);
    }
    
    /**
     * Create an UI instance for the supplied component. 
     * Invokes the static createUI method of the UI class.
     * @param cloader the classloader to use to load the UI class.
     * @param pComp {@link PComponent} instance for which to create UI.
     * @param uiClassName the name of the UI class. This can be get 
     * by calling getUIClassName() of the {@link PComponent}.
     * @return the newly created UI instance.
     */
    public static ComponentUI createLFUI(ClassLoader cloader, PComponent pComp, String uiClassName)
    {
        // The whole creation, including the user createUI code, runs under classLock. The nested
        // getLFObject and putLFObject calls re-enter the same lock.
        synchronized (classLock)
        {
            Class uiClass = null;

            Object ret = null;

            try
            {
                // A null loader means Class.forName resolves through the loader that defined
                // LookAndFeel.
                uiClass = (cloader == null) ? Class.forName(uiClassName) : cloader.loadClass(uiClassName);
            }
            catch (ClassNotFoundException e)
            {
                // A missing UI class only prints a stack trace, and the method returns null. Every
                // other failure below is raised as an Error.
                e.printStackTrace();
            }

            if (uiClass == null)
            {
                return null;
            }

            try
            {
                // The reflected Method is cached through putLFObject under the UI class. With no
                // look-and-feel set nothing is stored, so the lookup repeats on every call. A
                // non-Method value stored under that key ends as an Error from the catch below.
                Method createUI = (Method)getLFObject(uiClass);

                if (createUI == null)
                {
                    Class pComponentClass_ = (pComponentClass == null ?
                            (pComponentClass = classForName("com.zalnoren.mgui.PComponent")) : pComponentClass);
                    // getMethod finds only a public method whose single parameter type is exactly
                    // PComponent. A createUI taking a subclass is not found.
                    createUI = uiClass.getMethod("createUI", new Class[] { pComponentClass_ });
                    putLFObject(uiClass, createUI);
                }
                // The null target requires createUI to be static. An exception thrown inside
                // createUI arrives wrapped and is rethrown as an Error.
                ret = createUI.invoke(null, new Object[] { pComp });
            }
            catch (NoSuchMethodException e)
            {
                // there is no createUI() static method, throw an exception
                throw new Error("static createUI() method not found in " + uiClass);
            }
            catch (Exception e)
            {
                throw new Error("createUI() failed for " + pComp + " " + e);
            }

            return (ComponentUI)ret;
        }
    }

    
    /**
     * A helper method that breaks the supplied image to nine separate images.
     * @param env the environment in which to call createImage().
     * @param imageData the image data from which to extract the segments.
     * @param width the width of the image data.
     * @param height the height of the image data.
     * @param top The top segment size.
     * @param left The left segment size.
     * @param bottom The bottom segment size.
     * @param right The right segment size.
     * @return An {@link Image} array with the nine images created.
     */
    public static Image[] getImages(Env env, int[] imageData, int width, int height,
            int top, int left, int bottom, int right)
    {
        Image[] images = null;
        
        // A non-positive width or height returns null rather than an empty array, and callers test
        // for null.
        if (width > 0 && height > 0)
        {
            top = top < 0 ? 0 : top;
            left = left < 0 ? 0 : left;
            bottom = bottom < 0 ? 0 : bottom;
            right = right < 0 ? 0 : right;
            
            // make sure compilation behaves correctly in case that top + bottom > height or left + right > width 
            if (left + right > width)
            {
                // After clamping, left + right never exceeds width. With width 10, left 7 and
                // right 6, right becomes 3. With left 12, left becomes 10 and right becomes 0,
                // which drops the right column.
                left = left > width ? width : left;
                right = width - left;
            }
            
            if (top + bottom > height)
            {
                // The same clamp applies vertically, so top + bottom never exceeds height and
                // cornerHeight is never negative.
                top = top > height ? height : top;
                bottom = height - top;
            }
            
            int cornerWidth, cornerHeight;
            
            // The slots go clockwise from the top-left corner: 0 top-left, 1 top, 2 top-right, 3
            // right, 4 bottom-right, 5 bottom, 6 bottom-left, 7 left, 8 center. Slot 9 is never
            // filled here; createImage puts the centered image there. A slot stays null when its
            // width or height is zero.
            images = new Image[10];
        
            // cornerWidth and cornerHeight are the size of the middle column and middle row. For a
            // 10x8 image with top 2, left 3, bottom 2, right 3 they are 4 and 4, and slot 8 is
            // 4x4.
            cornerWidth = width - left - right;
            cornerHeight = height - top - bottom;
            
            if (top > 0)
            {
                if (left > 0)
                {
                    int[] data = new int[left*top];
                    for (int i = 0; i < top; i++)
                    {
                        // Row i of the source starts at i*width. Only the first left pixels of
                        // each of the first top rows are copied.
                        System.arraycopy(imageData, i*width, data, i*left, left);
                    }
                    images[0] = env.createImage(data, left, top, left);
                }
                if (cornerWidth > 0)
                {
                    int[] data = new int[cornerWidth*top];
                    for (int i = 0; i < top; i++)
                    {
                        System.arraycopy(imageData, i*width + left, data, i*cornerWidth, cornerWidth);
                    }
                    images[1] = env.createImage(data, cornerWidth, top, cornerWidth);
                }
                if (right > 0)
                {
                    int[] data = new int[right*top];
                    for (int i = 0, off = width - right; i < top; i++)
                    {
                        System.arraycopy(imageData, i*width + off, data, i*right, right);
                    }
                    images[2] = env.createImage(data, right, top, right);
                }
            }
            
            if (cornerHeight > 0)
            {
                if (right > 0)
                {
                    int[] data = new int[right*cornerHeight];
                    // The copy starts at row top, column width - right. With width 10, top 2 and
                    // right 3 that is pixel 27.
                    for (int i = 0, off = width*top  + width - right; i < cornerHeight; i++)
                    {
                        System.arraycopy(imageData, i*width + off, data, i*right, right);
                    }
                    images[3] = env.createImage(data, right, cornerHeight, right);
                }
                if (left > 0)
                {
                    int[] data = new int[left*cornerHeight];
                    for (int i = 0, off = width*top; i < cornerHeight; i++)
                    {
                        System.arraycopy(imageData, i*width + off, data, i*left, left);
                    }
                    images[7] = env.createImage(data, left, cornerHeight, left);
                }
            }
            
            if (bottom > 0)
            {
                // This is the index of the first pixel of the first bottom row. With width 10,
                // height 8 and bottom 2 it is 60.
                int offset = width*(height - bottom);
                if (right > 0)
                {
                    int[] data = new int[right*bottom];
                    for (int i = 0, off = (width - right) + offset; i < bottom; i++)
                    {
                        System.arraycopy(imageData, i*width + off, data, i*right, right);
                    }
                    images[4] = env.createImage(data, right, bottom, right);
                }
                if (cornerWidth > 0)
                {
                    int[] data = new int[cornerWidth*bottom];
                    for (int i = 0, off = left + offset; i < bottom; i++)
                    {
                        System.arraycopy(imageData, i*width + off, data, i*cornerWidth, cornerWidth);
                    }
                    images[5] = env.createImage(data, cornerWidth, bottom, cornerWidth);
                }
                if (left > 0)
                {
                    int[] data = new int[left*bottom];
                    for (int i = 0; i < bottom; i++)
                    {
                        System.arraycopy(imageData, i*width + offset, data, i*left, left);
                    }
                    images[6] = env.createImage(data, left, bottom, left);
                }
            }
            
            if (cornerWidth > 0 && cornerHeight > 0)
            {
                int[] data = new int[cornerWidth*cornerHeight];
                // The middle block starts at row top, column left. In the 10x8 example that is
                // pixel 23.
                for (int i = 0, off = width*top + left; i < cornerHeight; i++)
                {
                    System.arraycopy(imageData, i*width + off, data, i*cornerWidth, cornerWidth);
                }
                images[8] = env.createImage(data, cornerWidth, cornerHeight, cornerWidth);
            }
        }
        
        return images;
    }
    
    /**
     * Creates an Image instance. 
     * @param baseResource the resource that describes the base directory of the image. If a ZipFile is supplied
     * the image is loaded in its package.
     * @param imageData the image description as {@link IniSection}.
     * @param guiName the name of the key, that gives location of 
     * the required image. If this is not defined the new api properties are used:<br>
     * Image=&lt;imagePath&gt; <br>
     * Centered image=&lt;imageforCenter&gt;<br>
     * Top=&lt;number&gt;<br>
     * Left=&lt;number&gt;<br>
     * Bottom=&lt;number&gt;<br>
     * Right=&lt;number&gt;<br>
     * Top stretched=&lt;boolean false|true&gt;<br>
     * Left stretched=&lt;boolean false|true&gt;<br>
     * Bottom stretched=&lt;boolean false|true&gt;<br>
     * Right stretched=&lt;boolean false|true&gt;<br>
     * Border needed=&lt;boolean false|true&gt;<br>
     * Background needed=&lt;boolean false|true&gt;<br>
     * Component opaque=&lt;boolean false|true&gt;<br>
     * @return the created {@link Image} or null.
     */
    public static Image createImage(Object baseResource, IniSection imageData, String guiName)
    {
        return createImage(baseResource, null, imageData, guiName);
    }

    /**
     * Creates an Image instance. 
     * @param baseResource the resource that describes the base directory of the image. If a ZipFile is supplied
     * the image is loaded in its package.
     * @param cloader the optional classloader for loading resources.
     * @param imageData the image description as {@link IniSection}.
     * @param guiName the name of the key, that gives location of 
     * the required image. If this is not defined the new api properties are used:<br>
     * Image=&lt;imagePath&gt; <br>
     * Centered image=&lt;imageforCenter&gt;<br>
     * Top=&lt;number&gt;<br>
     * Left=&lt;number&gt;<br>
     * Bottom=&lt;number&gt;<br>
     * Right=&lt;number&gt;<br>
     * Top stretched=&lt;boolean false|true&gt;<br>
     * Left stretched=&lt;boolean false|true&gt;<br>
     * Bottom stretched=&lt;boolean false|true&gt;<br>
     * Right stretched=&lt;boolean false|true&gt;<br>
     * Border needed=&lt;boolean false|true&gt;<br>
     * Background needed=&lt;boolean false|true&gt;<br>
     * Component opaque=&lt;boolean false|true&gt;<br>
     * @return the created {@link Image} or null.
     */
    public static Image createImage(Object baseResource, ClassLoader cloader, IniSection imageData, String guiName)
    {
        return createImage(baseResource, cloader, imageData, guiName, null);
    }

    /**
     * Find if there is a {@link Image} in the Hashtable that is specified by the unique key
     * constructed from the resource name and the hashed resource object.
     * @param cache the cache holder in which to look for the Image.
     * @param baseResource The resource that describes the base directory of the image. If a ZipFile is supplied
     * the image is loaded in its package.
     * @param resourceName the name of the resource to lookup.
     * @return The found {@link Image} or null.
     */
    public static Image getCacheLFImages(Hashtable cache, Object baseResource, String resourceName)
    {
        Image tmp = null;
        if (cache != null)
        {
            DataHasher hasher = DataHasher.getDataHasher();
            // The key combines the resource name with the decimal hash of the base resource. A
            // null base uses "null".hashCode(), which is 3392903, so all null-base entries share
            // that space. Two base resources with equal hash codes also share entries.
            Object key = hasher.setData(resourceName, ""+(baseResource == null ? "null".hashCode() : baseResource.hashCode()));
            // A key whose hashCode is 0 is treated as unusable. The lookup reports a miss, and
            // setCacheLFImages stores nothing for it.
            if (key.hashCode() == 0)
            {
                DataHasher.recycle(hasher);
                return null;
            }
            Object tmpO = cache.get(key);
            if (tmpO instanceof Image)
            {
                tmp = (Image)tmpO;
            }
            // Disposed images are evicted on lookup, so a caller never gets back an image that was
            // disposed after being cached.
            if (tmp != null && tmp.isDisposed())
            {
                cache.remove(key);
                tmp = null;
            }
            DataHasher.recycle(hasher);
        } 
        return tmp;
    }
    
    /**
     * Set the {@link Image} in the cache holder using a unique key
     * constructed from the resource name and the hashed resource object.
     * @param cache the cache holder in which to put the image.
     * @param baseResource the resource that describes the base directory of the image. 
     * @param resourceName the name of the resource to set.
     * @param image the image instance to put in the cache.
     * If a ZipFile is supplied the image is loaded in its package.
     */
    public static void setCacheLFImages(Hashtable cache, Object baseResource, String resourceName, Image image)
    {
        // A null cache turns caching off. Both the lookup and the store then do nothing.
        if (cache != null)
        {
            // An existing live entry wins, so caching the same path twice keeps the first image.
            if (getCacheLFImages(cache, baseResource, resourceName) == null)
            {
                DataHasher hasher = DataHasher.getDataHasher();
                Object key = hasher.setData(resourceName, ""+(baseResource == null ? "null".hashCode() : baseResource.hashCode()));
                if (key.hashCode() == 0)
                {
                    DataHasher.recycle(hasher);
                    return;
                }
                cache.put(key, image);
            }
        }
    }
    
    public static Image createImage(Object baseResource, ClassLoader cloader, IniSection imageData, String guiName, Hashtable cache)
    {
        ZipFile resources = null;

        if (baseResource != null)
        {
            if (baseResource instanceof ZipFile)
            {
                resources = (ZipFile) baseResource;
            }
        }

        Image img = null;
        Env env = Env.getShared();
        if (imageData != null)
        {
            // When guiName is given, that key holds the image path directly and the result is
            // never composite. Otherwise the path comes from the Image key.
            boolean gotGUI = (guiName != null && guiName.trim().length() > 0);
            String path = imageData.getValue(gotGUI ? guiName : IMAGE);
            if (path != null && (path = path.trim()).length() > 0)
            {
                String format = null;
                
                int lastIndexOfP = path.lastIndexOf('.');
                // A composite image is built only in the new-style case, and only when Not
                // composite is absent or is anything other than "true".
                boolean composite = !gotGUI && !getBoolean(imageData.getValue(NOT_COMPOSITE), false);
                
                if (lastIndexOfP != -1)
                {
                    // The format is the lowercased text after the last dot, so "skins/btn.PNG"
                    // gives "png". A path without a dot passes a null format.
                    format = path.substring(lastIndexOfP + 1, path.length()).toLowerCase();
                }
                
                Image mainImage = null;
                
                // Hits in the cache skip opening a stream. A composite built from a cached image
                // reads the pixels of that shared instance.
                mainImage = getCacheLFImages(cache, baseResource, path);
                
                // if not found in the cache create the image
                if (mainImage == null)
                {
                    InputStream is = null;
                    
                    // If the base resource is a ZipFile, only its entry is tried, with no
                    // fallback. Otherwise lookup goes to the supplied class loader first, then
                    // this class's loader or the system loader, and finally a file path relative
                    // to the working directory. Any other non-null base resource only affects the
                    // cache key.
                    if (resources != null)
                    {
                        ZipEntry ze = resources.getEntry(path);
                        if (ze != null)
                        {
                            try
                            {
                                is = resources.getInputStream(ze);
                            }
                            catch (IOException e)
                            {
                                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                            }
                        }
                    }
                    else
                    {
                        is = cloader != null ? cloader.getResourceAsStream(path)
                            : (LookAndFeel.cloader == null ? ClassLoader.getSystemResourceAsStream(path)
                            : LookAndFeel.cloader.getResourceAsStream(path));
                        if (is == null)
                        {
                            try
                            {
                                is = new BufferedInputStream(new FileInputStream(new File(path)));
                            }
                            catch (FileNotFoundException e)
                            {
                                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                            }
                        }
                    }

                    // create the full image
                    if (!composite)
                    {
                        // Plain images go through the Env. Composite images go through
                        // MediaTracker because their pixels are read back with getImageData.
                        mainImage = is == null ? null : env.createImage(is, null, format);
                    }
                    else
                    {
                        mainImage = is == null ? null : MediaTracker.createImage(is, null, format);
                    }
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                        }
                    }
                    is = null;
                }
                
                // use the loaded image directly or build the composite image from it
                if (mainImage != null)
                {
                    if (!composite)
                    {
                        img = mainImage;
                        if (img != null)
                        {
                            // Only plain images are cached at this point. The composite path
                            // caches its main image further down, and only in the new-composite
                            // mode.
                            setCacheLFImages(cache, baseResource, path, mainImage);
                        }
                    }
                    else
                    {
                        // If the pixels cannot be read, img stays null and the method returns null
                        // even though the main image loaded.
                        int imagedata[] = mainImage.getImageData();
                        if (imagedata != null)
                        {
                            String centeredImagePath = imageData.getValue(CENTERED_IMAGE);
                            
                            Image centeredImage = null;
                            if (centeredImagePath != null && (centeredImagePath = centeredImagePath.trim()).length() > 0)
                            {
                                if (Env.DEBUG)
                                {
                                    // This check runs only in debug builds and only logs. Loading
                                    // still continues with the same path for both images.
                                    if (centeredImagePath.equals(path))
                                    {
                                        PGUIUtilities.log(2, "[LookAndFeel] Canter Image is equal to Main Image, this is unusable and lead to memory leaks! img: " + imageData.getName(),
                                                new Throwable());
                                    }
                                }
                                
                                // The centered image is always loaded as a plain image and is
                                // cached under its own path.
                                centeredImage = getCacheLFImages(cache, baseResource, centeredImagePath);
                                
                                // if not found in the cache create the image
                                if (centeredImage == null)
                                {
                                    InputStream is = null;
                                    
                                    if (resources != null)
                                    {
                                        ZipEntry ze = resources.getEntry(centeredImagePath);
                                        if (ze != null)
                                        {
                                            try
                                            {
                                                is = resources.getInputStream(ze);
                                            }
                                            catch (IOException e)
                                            {
                                                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                                            }
                                        }
                                    }
                                    else
                                    {
                                        is = cloader != null ? cloader.getResourceAsStream(centeredImagePath)
                                            : (LookAndFeel.cloader == null ? ClassLoader.getSystemResourceAsStream(centeredImagePath)
                                            : LookAndFeel.cloader.getResourceAsStream(centeredImagePath));
                                        if (is == null)
                                        {
                                            try
                                            {
                                                is = new BufferedInputStream(new FileInputStream(new File(centeredImagePath)));
                                            }
                                            catch (FileNotFoundException e)
                                            {
                                                if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                                            }
                                        }
                                    }
                                    
                                    if (is != null)
                                    {
                                        String formatC = null;

                                        int lastIndexOfPC = centeredImagePath.lastIndexOf('.');
        
                                        if (lastIndexOfPC != -1)
                                        {
                                            formatC = centeredImagePath.substring(lastIndexOfPC + 1, centeredImagePath.length()).toLowerCase();
                                        }
                                        centeredImage = env.createImage(is, null, formatC);
                                        try
                                        {
                                            is.close();
                                        }
                                        catch (IOException e)
                                        {
                                            if (Env.DEBUG) PGUIUtilities.log(1, "", e);
                                        }
                                    }
                                    if (centeredImage != null)
                                    {
                                        setCacheLFImages(cache, baseResource, centeredImagePath, centeredImage);
                                    }
                                    is = null;
                                }
                            }
                            
                            //-----------------------------------------------
                            // image slices
                            //-----------------------------------------------
                            String top = imageData.getValue(TOP);
                            String left = imageData.getValue(LEFT);
                            String bottom = imageData.getValue(BOTTOM);
                            String right = imageData.getValue(RIGHT);
                            // stretching
                            String topStretch = imageData.getValue(TOP_STRETCHED);
                            String leftStretch = imageData.getValue(LEFT_STRETCHED);
                            String bottomStretch = imageData.getValue(BOTTOM_STRETCHED);
                            String rightStretch = imageData.getValue(RIGHT_STRETCHED);
                            // others
                            String borderNeeded = imageData.getValue(BORDER_NEEDED);
                            String backgroundNeeded = imageData.getValue(BACKGROUND_NEEDED);
                            String opaque = imageData.getValue(COMPONENT_OPAQUE);
        
                            int width = mainImage.getWidth();
                            int height = mainImage.getHeight();
                            
                            // The old path splits the pixels into ten separate images and disposes
                            // the loaded image. Width and height are read before dispose for that
                            // reason. The new path keeps mainImage alive and caches it.
                            if (USE_OLD_COMPOSITE)
                            {
                                mainImage.dispose();
                                Image[] images = getImages(env, imagedata, width, height,
                                                                       getInt(top, 0), getInt(left, 0), getInt(bottom, 0), getInt(right, 0));
                                if (images != null)
                                {
                                    images[9] = centeredImage;
                                    // The boolean order here is border, background, opaque, then
                                    // the four stretch flags. CompositeImageImpl takes the stretch
                                    // flags first and border last, so the arguments cannot be
                                    // copied from one call to the other.
                                    img = new CompositeImageImplOld(images, getBoolean(borderNeeded, false),
                                                                            getBoolean(backgroundNeeded, false),
                                                                            getBoolean(opaque, false),
                                                                            getBoolean(topStretch, false),
                                                                            getBoolean(leftStretch, false),
                                                                            getBoolean(bottomStretch, false),
                                                                            getBoolean(rightStretch, false),
                                                                            width, height);
                                }
                            }
                            else
                            {
                                // cache main image if it is created here
                                if (mainImage != null)
                                {
                                    setCacheLFImages(cache, baseResource, path, mainImage);
                                }
                                // The argument order is the reverse of CompositeImageImplOld:
                                // stretch flags first, then opaque, background needed and border
                                // needed. Segment sizes default to 0 and flags default to false
                                // when a key is missing.
                                img = new CompositeImageImpl(mainImage,
                                                                  imagedata,
                                                                  centeredImage,
                                                                  getInt(top, 0),
                                                                  getInt(left, 0),
                                                                  getInt(bottom, 0),
                                                                  getInt(right, 0),
                                                                  getBoolean(topStretch, false),
                                                                  getBoolean(leftStretch, false),
                                                                  getBoolean(bottomStretch, false),
                                                                  getBoolean(rightStretch, false),
                                                                  getBoolean(opaque, false),
                                                                  getBoolean(backgroundNeeded, false),
                                                                  getBoolean(borderNeeded, false));
                            }
                        }
                    }
                }
            }
        }
        
        return img;
    }
    
    private static Class classForName(String className)
    {
        try
        {
            // Class.forName resolves with the loader that defined LookAndFeel. A missing class is
            // turned into NoClassDefFoundError, so callers need no checked-exception handling.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // class initialization
    static ClassLoader cloader;
    // class instances
    static Class lookAndFeelListenerClass;
    /**
     * Lazily resolved Class objects are filled on first use by the methods above. A racing first
     * use only resolves the same class twice.
     */
    static Class pComponentClass;
    /**
     * The static block fills this when it computes cloader.
     */
    static Class lookAndFeelClass;
    // -------------------------------------------------
}
