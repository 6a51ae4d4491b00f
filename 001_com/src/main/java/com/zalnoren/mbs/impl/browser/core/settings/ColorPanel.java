/*
 * Manages the page colors. User-chosen background, text, link and visited colors are stored as
 * "r,g,b" strings in the "Colors" ini section, and a flag chooses between them and fixed defaults
 * (white, black, blue, purple). setUserColors applies the choice: it sends link and visited colors
 * to CSSDefaultTables, and sends background, text and the flag to the default browser context. The
 * background and text getters read from the context, while the link and visited getters read the
 * static fields.
 */
package com.zalnoren.mbs.impl.browser.core.settings;

import com.zalnoren.mbs.browser.BrowserContext;
import com.zalnoren.mbs.handler.ConnectionContext;
import com.zalnoren.mbs.impl.browser.core.css.CSSDefaultTables;
import com.zalnoren.mbs.impl.browser.core.utils.IniManager;
import com.zalnoren.mgui.gfx.Color;

import java.util.StringTokenizer;

public class ColorPanel{
    /**
     * Fallback visited-link color, and also the ini default for Visited_Color.
     */
    public final static Color purple = new Color(128, 0, 128);
    public static Color MGUI_FOREGROUND_COLOR=null;
    public static Color MGUI_BACKGROUND_COLOR=null;
    public static Color SELECT_BACKGROUND_COLOR=null;
    /**
     * Active colors set by setUserColors; BG_COLOR and TEXT_COLOR are also copied into the
     * context.
     */
    public static Color BG_COLOR;
    public static Color TEXT_COLOR;
    private static Color LINK_COLOR;
    private static Color VISITED_COLOR;
    
    /**
     * User choices are kept while user colors are off, so turning them back on restores them.
     */
    public static Color USER_BG_COLOR;
    public static Color USER_TEXT_COLOR;
    public static Color USER_LINK_COLOR;
    public static Color USER_VISITED_COLOR;
    private static boolean userColorsEnable;
    
    /**
     * Saves the user colors to the ini file.
     */
    public static void saveProperties(){
	// Writes the user colors, not the active ones; loadProperties must run first, since a null
	// user color makes parseColor(Color) fail.
	IniManager.setPropeties("Colors", "User_Colors="+userColorsEnable+";"+
                "Bg_Color="+ColorPanel.parseColor(USER_BG_COLOR)+";"+
                "Text_Color="+ColorPanel.parseColor(USER_TEXT_COLOR)+";"+
                "Link_Color="+ColorPanel.parseColor(USER_LINK_COLOR)+";"+
                "Visited_Color="+ColorPanel.parseColor(USER_VISITED_COLOR)+";");
	IniManager.saveFile();
    }

    /**
     * Loads the user colors from the ini file.
     */
    public static void loadProperties() {
        // Each default is written as a string and parsed back, so a missing key yields the given
        // fallback color.
        String color = IniManager.getPropeties("Colors");
        USER_BG_COLOR = ColorPanel.parseColor(IniManager
                .getStringProperty("Bg_Color", ColorPanel
                        .parseColor(Color.white), color));
        USER_TEXT_COLOR = ColorPanel.parseColor(IniManager
                .getStringProperty("Text_Color", ColorPanel
                        .parseColor(Color.black), color));
        USER_LINK_COLOR = ColorPanel.parseColor(IniManager
                .getStringProperty("Link_Color", ColorPanel
                        .parseColor(Color.blue), color));
        USER_VISITED_COLOR = ColorPanel.parseColor(IniManager.
                getStringProperty("Visited_Color", ColorPanel
                        .parseColor(ColorPanel.purple), color));
        // Runs after all four user colors are parsed, because it copies them into the active
        // fields.
        ColorPanel.setUserColors(IniManager.getBooleanProperty("User_Colors", true, color));
    }
    
    public static void setUserColors(boolean value) {
        userColorsEnable = value;
        if (userColorsEnable){
            BG_COLOR=USER_BG_COLOR;
            TEXT_COLOR=USER_TEXT_COLOR;
            // Uses the setter so that the CSS default tables pick up the link color too.
            setLINK_COLOR(USER_LINK_COLOR);
            setVISITED_COLOR(USER_VISITED_COLOR);
        } else {
            BG_COLOR=Color.white;
            TEXT_COLOR=Color.black;
            setLINK_COLOR(Color.blue);
            setVISITED_COLOR(purple);
        } 
        ((ConnectionContext)getContext()).setBoolean(BrowserContext.COLOR_ENABLE_USER_VALUES, userColorsEnable);
        ((ConnectionContext)getContext()).setObject(BrowserContext.COLOR_HTML_BACKGROUND, BG_COLOR);
        ((ConnectionContext)getContext()).setObject(BrowserContext.COLOR_HTML_TEXT, TEXT_COLOR);
    }

    public static boolean isUserColorsEnabled() {
        // Reads the flag from the context rather than from the private field.
        return ((ConnectionContext)getContext()).getBoolean(BrowserContext.COLOR_ENABLE_USER_VALUES);
    }

    //For the body
    public static Color getBG_COLOR(BrowserContext context) {
        // The caller's context must be a ConnectionContext for this cast to succeed.
        return (Color) ((ConnectionContext)context).getObject(BrowserContext.COLOR_HTML_BACKGROUND);
    }
    
    public static Color getBG_COLOR() {
        return (Color) ((ConnectionContext)getContext()).getObject(BrowserContext.COLOR_HTML_BACKGROUND);
    }

    //For the body
    public static Color getTEXT_COLOR(BrowserContext context) {
        return (Color) ((ConnectionContext)context).getObject(BrowserContext.COLOR_HTML_TEXT);
    }
    
    public static Color getTEXT_COLOR() {
        return (Color) ((ConnectionContext)getContext()).getObject(BrowserContext.COLOR_HTML_TEXT);
    }
    
    /**
     * Returns the static field, because link colors are never stored in the context.
     */
    public static Color getLINK_COLOR() {
        return LINK_COLOR;
    }
    public static Color getVISITED_COLOR() {
        return VISITED_COLOR;
    }

    private static void setLINK_COLOR(Color color) {
        LINK_COLOR = color;
        CSSDefaultTables.setUnvisitedColor(color);
    }
    private static void setVISITED_COLOR(Color color) {
        VISITED_COLOR = color;
        CSSDefaultTables.setVisitedColor(color);
    }
    
    /**
     * A null input gives null. Tokens are split on commas, so "128,0,128" becomes red 128, green
     * 0, blue 128. Fewer than three tokens throws NoSuchElementException, a non-numeric token
     * throws NumberFormatException, and tokens after the third are ignored.
     */
    public static Color parseColor(final String color) {
        Color value = null;
        if (color != null) {
            StringTokenizer tokenizer = new StringTokenizer(color, ",");
            int red = Integer.parseInt(tokenizer.nextToken());
            int green = Integer.parseInt(tokenizer.nextToken());
            int blue = Integer.parseInt(tokenizer.nextToken());
            value = new Color(red, green, blue);
        }
        return value;
    }
    
    /**
     * Inverse of parseColor(String): Color(128,0,128) gives the interned string "128,0,128".
     */
    public static String parseColor(final Color color) {
        StringBuffer sb = new StringBuffer();
        sb.append(String.valueOf(color.getRed())).append(',');
        sb.append(String.valueOf(color.getGreen())).append(',');
        sb.append(String.valueOf(color.getBlue()));
        return sb.toString().intern();
    }
    
    public static BrowserContext getContext(){
        return BrowserContext.getDefaultBrowserContext();
    }

}
