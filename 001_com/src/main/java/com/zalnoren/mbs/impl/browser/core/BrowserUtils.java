/*
 * Static helpers for a browser's rendering core: cached font creation and character width
 * measurement, color parsing and hex formatting, URL combining, rectangle union and intersection,
 * background image placement and tiling, ASCII case-insensitive matching, form-string decoding,
 * and writing a DOM subtree back out as markup. Shared state is a set of static Hashtables (fonts,
 * font IDs, per-font width arrays, font family names, parsed colors). They are filled lazily, or
 * once by the static initializer, and the getCached methods hand them out directly. Both
 * drawTiledImage variants and drawImage rely on getImagePosition, which splits a position string
 * and hands each token to getImagePositionX or getImagePositionY. Only computeCharsWidth is
 * synchronized; the other caches, the shared lookup key in getFont and the shared CharBuffer are
 * used without locking.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.js.JSAttr;
import com.zalnoren.mbs.impl.browser.core.parser.CharBuffer;
import com.zalnoren.mbs.impl.browser.core.parser.ParserTools;
import com.zalnoren.mbs.impl.browser.core.render.HTMLElementImpl;
import com.zalnoren.mbs.impl.browser.core.render.HTMLText;
import com.zalnoren.mbs.impl.browser.core.settings.FontPanel;
import com.zalnoren.mbs.impl.handler.base.ParseURL;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.FontInfo;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class BrowserUtils {
    public static final String PRODUCT_VERSION = "3.2";
    /**
     * Read once at class load from the system property; when true, isMediaSupported prints every
     * accept or ignore decision.
     */
    public static boolean MEDIA_DEBUG = (Boolean.getBoolean("browser.media.debug"));
    public static final String EMPTY_STRING = "";
    public static final String ONE_SPACE_STRING = " ";
    public static final String ONE_POINT_STRING = ".";
    /**
     * getColor maps this marker to black before any trimming or parsing takes place.
     */
    public static final String INHERITANCE_BREAK = "---break---";
    public static final String SELF_STRING = "_self";
    public static final String BLANK_STRING = "_blank";
    public static final String PARENT_STRING = "_parent";
    public static final String TOP_STRING = "_top";

    /**
     * Sentinel returned by sin and cos outside their table; getImagePositionX and
     * getImagePositionY also start from it, but every branch of their switches assigns a real
     * value.
     */
    public static final int nil = -30000;

    /**
     * Single-bit masks for bits 0 through 30; bit 31 is left out, as 1 << 31 would be the negative
     * sign bit of an int.
     */
    public static final int BIT_MASK_0 = 1 << 0;
    public static final int BIT_MASK_1 = 1 << 1;
    public static final int BIT_MASK_2 = 1 << 2;
    public static final int BIT_MASK_3 = 1 << 3;
    public static final int BIT_MASK_4 = 1 << 4;
    public static final int BIT_MASK_5 = 1 << 5;
    public static final int BIT_MASK_6 = 1 << 6;
    public static final int BIT_MASK_7 = 1 << 7;
    public static final int BIT_MASK_8 = 1 << 8;
    public static final int BIT_MASK_9 = 1 << 9;
    public static final int BIT_MASK_10 = 1 << 10;
    public static final int BIT_MASK_11 = 1 << 11;
    public static final int BIT_MASK_12 = 1 << 12;
    public static final int BIT_MASK_13 = 1 << 13;
    public static final int BIT_MASK_14 = 1 << 14;
    public static final int BIT_MASK_15 = 1 << 15;
    public static final int BIT_MASK_16 = 1 << 16;
    public static final int BIT_MASK_17 = 1 << 17;
    public static final int BIT_MASK_18 = 1 << 18;
    public static final int BIT_MASK_19 = 1 << 19;
    public static final int BIT_MASK_20 = 1 << 20;
    public static final int BIT_MASK_21 = 1 << 21;
    public static final int BIT_MASK_22 = 1 << 22;
    public static final int BIT_MASK_23 = 1 << 23;
    public static final int BIT_MASK_24 = 1 << 24;
    public static final int BIT_MASK_25 = 1 << 25;
    public static final int BIT_MASK_26 = 1 << 26;
    public static final int BIT_MASK_27 = 1 << 27;
    public static final int BIT_MASK_28 = 1 << 28;
    public static final int BIT_MASK_29 = 1 << 29;
    public static final int BIT_MASK_30 = 1 << 30;

    /**
     * Debug mode for colors.
     */
    public static final boolean COLORS_DEBUG = (Boolean.getBoolean("browser.colors.debug"));

    /**
     * This is used when it is necessary to use only bold text
     */
    public static boolean ONLY_BOLD_TEXT = (Boolean.getBoolean("browser.text.bold"));
    /**
     * This is used when it is necessary to use only non bold text
     */
    public static boolean NON_BOLD_TEXT = Boolean.getBoolean("browser.fonts.nonbold");

    /**
     * true if the implementation is using bitmap fonts.
     */
    public static boolean isBitMapFonts = false;

    /**
     * Set by the static initializer: true when browser.font.cache.widths is unset, otherwise that
     * property's boolean value; getFontWidths checks it on each call, and fontWidthsTable exists
     * only when it is true.
     */
    public static boolean isFontWidthsCacheUsed;


    /**
     * Maps lower-cased font family names to the spelling the platform reports; filled only by the
     * static initializer and read by getValidFontFamily.
     */
    private static Hashtable fontNames;
    /**
     * Font cache keyed by FontHashEntry, so two requests with the same name, style and size share
     * one Font object.
     */
    private static Hashtable fonts = new Hashtable(10);
    /**
     * Reusable lookup key: getFont overwrites it on every call and never stores it in the cache,
     * because a stored key must keep its hash.
     */
    private static FontHashEntry fontHashEntry = new FontHashEntry();
    /**
     * Gives each distinct font name string a small integer, which FontHashEntry folds into its
     * hash; Hashtable keys compare case-sensitively, so "Arial" and "arial" get separate IDs.
     */
    private static Hashtable fontIDs = new Hashtable(10);
    /**
     * Per-font character width arrays; stays null unless isFontWidthsCacheUsed is true.
     */
    private static Hashtable fontWidthsTable = null;

    static {
        // Static initializers run in textual order, so this block runs before currentFontID,
        // hexChars, s and colors further down are assigned, and it must not use them.
        try {
            String[] f = Env.getShared().getFontList();
            // Capacity is sized so the font count stays under Hashtable's default 0.75 load
            // factor; for 10 fonts, 10 * 1.34 + 1 = 14.4, which rounds to 14.
            fontNames = new Hashtable((int) round(f.length * 1.34D + 1));
            for (int i = 0; i < f.length; i++) {
                if (f[i] != null) {
                    // Keys are lower-cased so getValidFontFamily can look up any spelling; values
                    // keep the platform's own case.
                    fontNames.put(f[i].toLowerCase().intern(), f[i].intern());
                }
            }

            // Put after the loop, so it replaces any platform entry that has the same lower-case
            // key.
            fontNames.put("courier new", "Monospaced");
        } catch (Throwable t) {
            // A failure is only printed, so class loading continues without a complete font name
            // map.
            t.printStackTrace();
        }
        try {
            System.getProperty("mgui.deimpl");

            // When true, getFont snaps every non-negative size through getValidFontSize.
            isBitMapFonts = Env.getShared().getBitmapFontsUsed();

            // An unset property turns the cache on; an explicit value turns it on only when it
            // equals "true", ignoring case.
            if (System.getProperty("browser.font.cache.widths") == null) {
                isFontWidthsCacheUsed = true;
            } else {
                isFontWidthsCacheUsed = Boolean.getBoolean("browser.font.cache.widths");
            }

            if (isFontWidthsCacheUsed) {
                fontWidthsTable = new Hashtable(10);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Next ID handed out by FontHashEntry.setData; it grows by one for each new font name.
     */
    private static int currentFontID = 1;

    static Color cachedColor;
    static String cachedString;
    /**
     * Lower-case hex digits indexed by nibble value, used by convertColorToString.
     */
    static char[] hexChars = new char[]{
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Shared scratch buffer that every convertColorToString call resets and refills.
     */
    static CharBuffer s = new CharBuffer();
    /**
     * Parsed colors keyed by the trimmed source string; only successful parses are stored.
     */
    static Hashtable colors = new Hashtable(20);

    /**
     * Each getCached method returns the live table itself, so changes made by a caller are seen by
     * getColor, getFont and the width lookups.
     */
    public static Hashtable getCachedColors() {
        return colors;
    }

    public static Hashtable getCachedFontNames() {
        return fontNames;
    }

    public static Hashtable getCachedFonts() {
        return fonts;
    }

    public static Hashtable getCachedFontIDs() {
        return fontIDs;
    }

    /**
     * Returns null when width caching is off, because the table is only created when it is on.
     */
    public static Hashtable getCachedFontWidths() {
        return fontWidthsTable;
    }

    /**
     * <p>Returns array of char widths of the given font, cached if isFontWidthsCacheUsed is true.
     */
    private static int[] getFontWidths(Font font) {
        // Cached path: the first call for a font stores font.getWidths(), and later calls return
        // that same array.
        if (isFontWidthsCacheUsed) {
            Object chw = fontWidthsTable.get(font);
            if (chw == null) {
                chw = font.getWidths();
                fontWidthsTable.put(font, chw);
            }
            return (int[]) chw;
        }
        return font.getWidths();
    }

    /**
     * Sums the widths of chars[start] up to but not including chars[end]. Characters up to 255 are
     * read from the font's width array, which must therefore hold at least 256 entries; larger
     * code points ask the font directly. Example: with widths 6 for 'a' and 7 for 'b', chars "ab"
     * with start 0 and end 2 give 13. An empty range (start >= end) returns 0.
     */
    public static synchronized int computeCharsWidth(Font f, char[] chars, int start, int end) {
        int[] w = getFontWidths(f);

        int width = 0;

        for (int i = start; i < end; i++) {
            if (chars[i] > 255) {
                width += f.getCharWidth(chars[i]);
            } else {
                width += w[chars[i]];
            }
        }

        return width;
    }

    /**
     * Returns the index of the first character at which the running width from the start of the
     * array reaches or passes x. Example: every width 5 and x = 12 give running widths 5, 10, 15,
     * so the result is 2. If the whole array stays narrower than x, the last index is returned. An
     * empty array gives -1, and x <= 0 gives 0 for a non-empty array.
     */
    public static int computeCharsOffset(Font f, char[] chars, int x) {
        int[] w = getFontWidths(f);

        int width = 0;

        int i = 0;
        for (; i < chars.length; i++) {
            char c = chars[i];
            if (c > 255) {
                width += f.getCharWidth(c);
            } else {
                width += w[c];
            }

            if (width >= x) {
                return i;
            }
        }

        return i - 1;
    }

    /**
     * Splits on runs of Character.isWhitespace characters and returns the non-empty pieces,
     * interned, in order. Example: "  a \t bc " gives {"a", "bc"}. Null or blank input gives an
     * empty array.
     */
    public static String[] parseStrings(String valueString) {
        int totalLength = (valueString == null) ? 0 : valueString.length();

        Vector strings = new Vector(4);

        // The outer ++i only skips the whitespace character that ended the previous token, so no
        // token is cut short.
        for (int i = 0; i < totalLength; ++i) {
            for (; (i < totalLength) && Character.isWhitespace(valueString.charAt(i)); ++i) {
            }

            int begin = i;

            for (; (i < totalLength) && !Character.isWhitespace(valueString.charAt(i)); ++i) {
            }

            if (begin != i) {
                strings.addElement(valueString.substring(begin, i).intern());
            }
        }

        String[] array = new String[strings.size()];

        strings.copyInto(array);

        return array;
    }

    /**
     * True as soon as any character is a tab, line feed, form feed, carriage return, space or one
     * of the other listed control codes; null or empty input gives false.
     */
    public static boolean contentWhitespace(String str) {
        if (str == null) {
            return false;
        }
        char c;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            c = str.charAt(i);
            if (c == '\t' || c == '\n' || c == 11 || c == '\f' ||
                    c == '\r' || c == 28 || c == 29 || c == 30 ||
                    c == 31 || c == ' ') {
                return true;
            }
        }
        return false;
    }

    public static boolean isBitmapFont() {
        return isBitMapFonts;
    }

    /**
     * Looks up the cache with the shared key built from the requested name, style and size before
     * any of the adjustments below. On a miss it stores the created font under a fresh key holding
     * that same request. Later identical requests therefore hit the cache even when the created
     * font differs in name, style or size. Style numbers follow the inline comments: 0 plain, 1
     * bold, 2 italic, 3 italic+bold.
     */
    public static Font getFont(String name, int style, int size) {

        fontHashEntry.setData(name, style, size);
        Font f = (Font) fonts.get(fontHashEntry);

        if (f == null) {
            //---- creating font  

            FontHashEntry entry = new FontHashEntry();
            entry.setData(name, style, size);

            Env env = Env.getShared();

            if (FontPanel.FONT_DUMP) {
                System.out.println("creating font(" + name + "," + size + ",style:" + style + ")=");
            }

            // Forces bold: styles 2 and 3 become 3, and every other style becomes 1.
            if (ONLY_BOLD_TEXT) {
                if (style == 2 || style == 3) { //italic or italic+bold
                    style = 3;
                } else {
                    style = 1; //bold
                }
            }

            // A negative size selects FontPanel.DEFAULT_FONT_SIZE; other sizes are snapped to an
            // available size only when bitmap fonts are in use.
            if (size < 0) { //default font
                size = FontPanel.DEFAULT_FONT_SIZE;
            } else if (isBitMapFonts) {
                int validFontSize = getValidFontSize(name, size);
                if (validFontSize != size && FontPanel.FONT_DUMP) {
                    System.out.println("not valid font size: " + size + ", in " + name + ", valid size: " + validFontSize);
                }
                size = validFontSize;
            }

            // Swaps bold for a font whose name has B appended and clears the bold style: 1 becomes
            // 0 and 3 becomes 2. This runs after the ONLY_BOLD_TEXT step, so with both flags set
            // every font ends up under the B name.
            if (NON_BOLD_TEXT) {
                if (style == 1) { //bold
                    if (FontPanel.FONT_DUMP) {
                        System.out.println("CHANGE BOLD TO PLAIN");
                    }
                    name += "B";
                    style = 0; //plain
                } else if (style == 3) { //italic+bold
                    if (FontPanel.FONT_DUMP) {
                        System.out.println("CHANGE BOLDITALIC TO ITALIC");
                    }
                    name += "B";
                    style = 2; //italic
                }
            }
            f = env.getFont(name, size, style);

            if (FontPanel.FONT_DUMP) {
                System.out.println("created (" + f.getName() + "," + f.getSize() + ",style:" + f.getStyle() + ")");
            }

            // Stores entry rather than the shared fontHashEntry, since the shared key is
            // overwritten on the next call.
            fonts.put(entry, f);
        } else {
            // Cache hit: the check only prints a diagnostic when FONT_DUMP is on, and the cached
            // font is returned even if its name, size or style differs from the request.
            if (FontPanel.FONT_DUMP &&
                    (!name.equalsIgnoreCase(f.getName()) ||
                    (size != f.getSize() && size >= Env.MIN_FONT_SIZE && size <= Env.MAX_FONT_SIZE) ||
                    style != f.getStyle())) {
                System.out.println("ERROR with cached font ");
                System.out.println("Requested " + fontHashEntry + " = (" + name + "," + size + ", style" + style + ")");
                System.out.println("Cached (" + f.getName() + "," + f.getSize() + ",style:" + f.getStyle() + ")");
                System.out.println("min size: " + Env.MIN_FONT_SIZE);
            }
        }

        return f;
    }

    /**
     * Snaps a requested size to one of the font's listed sizes. A size at or below the first entry
     * gives the first entry; otherwise the scan from the last entry down returns the first one not
     * above the size. With sizes {8, 10, 12}: 6 gives 8, 11 gives 10 and 20 gives 12. If there is
     * no FontInfo for the name, the result is FontPanel.DEFAULT_FONT_SIZE.
     */
    public static int getValidFontSize(String name, int size) {
        FontInfo info = Env.getShared().getFontInfo(name);
        if (info != null) {
            int[] sizes = info.sizes;
            if (sizes[0] >= size) {
                return sizes[0];
            }

            for (int k = sizes.length - 1; k >= 0; k--) {
                if (sizes[k] <= size) {
                    return sizes[k];
                }
            }
        }
        //Font default size
        return FontPanel.DEFAULT_FONT_SIZE;
    }

    /**
     * Cache key reduced to one int: name ID * 10000 + style * 1000 + size, and equals compares
     * only that int. Example: the second name registered (ID 2) with style 1 and size 12 gives
     * 21012. Keys stay distinct while size is within 0..999 and style within 0..9.
     */
    private static class FontHashEntry {

        public FontHashEntry() {
            hash = 0;
        }

        int hash;

        /**
         * A name not yet in fontIDs is registered under the next ID before the hash is built, so
         * even a lookup that only reads the cache grows fontIDs.
         */
        public void setData(String name, int style, int size) {
            Integer name_id = (Integer) fontIDs.get(name);
            if (name_id == null) {
                name_id = new Integer(currentFontID++);
                fontIDs.put(name, name_id);
            }
            hash = (name_id.intValue() * 10000) + (style * 1000) + size;
        }

        public int hashCode() {
            return hash;
        }

        public boolean equals(Object keyObj) {
            if (keyObj instanceof FontHashEntry) {
                FontHashEntry key = (FontHashEntry) keyObj;
                return hash == key.hash;
            }
            return false;
        }

    }


    /**
     * Formats the color as # followed by two lower-case hex digits per channel, taken as value /
     * 16 and value % 16. Example: red 255, green 128, blue 0 give 15 and 15 for "ff", then 8 and 0
     * for "80", then "00", so "#ff8000". Each channel must be 0..255 to index hexChars. The result
     * is also kept in cachedString.
     */
    public static String convertColorToString(Color color) {
        if (cachedColor == color) {
            return cachedString;
        }

        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        s.resetStrBuffer();
        s.addString('#');
        s.addString(hexChars[r / 16]);
        s.addString(hexChars[r % 16]);
        s.addString(hexChars[g / 16]);
        s.addString(hexChars[g % 16]);
        s.addString(hexChars[b / 16]);
        s.addString(hexChars[b % 16]);
        cachedString = s.getString(true);
        return cachedString;
    }

    /**
     * The INHERITANCE_BREAK check runs on the untrimmed string; any other value is trimmed, looked
     * up in colors, and parsed with ParserTools.toColorParam on a miss. A null parse result is
     * returned but not cached, so an unparseable value is parsed again on every call. A null
     * argument throws at the first equals call.
     */
    public static Color getColor(String color) {
        if (color.equals(INHERITANCE_BREAK)) {
            return Color.black;
        }

        color = color.trim();
        Object cached = colors.get(color);
        if (cached == null) {
            cached = ParserTools.toColorParam(color);
            if (cached != null) {
                colors.put(color, cached);

                if (COLORS_DEBUG) {
                    System.out.println("cached colors " + colors.size() + ", current: " + color + " = " + cached);
                }
            }
        }
        return (Color) cached;
    }

    /**
     * A null URL is passed on as a null base string; any other URL is resolved from its toString
     * form.
     */
    public final static String combineURLtoString(URL url, String file) {
        return ParseURL.resolveURL(url == null? null : url.toString(), file);
    }

    public final static String combineURLtoString(String url, String file) {
        return ParseURL.resolveURL(url, file);
    }

    /**
     * url must be non-null, because toString is called on it directly.
     */
    public final static URL combineURL1(URL url, String file) throws MalformedURLException {
        return ParseURL.makeURL(url.toString(), file);
    }

    public final static URL combineURL1(String urls, String file) throws MalformedURLException {
        return ParseURL.makeURL(urls, file);
    }

    public final static boolean hasExplicitPort(String url) {
        int ind = url.indexOf("http://");
        int offset = 7;//http://
        if (ind < 0) {
            offset++; // https://
            ind = url.indexOf("https://");
            if (ind == -1) {
                return false;
            }
        }
        String post = url.substring(offset);
        int i = post.indexOf('/');
        if (i >= 0) {
            post = post.substring(0, i);
        }
        i = post.indexOf(':');
        // i > 0 rather than >= 0: a colon right after the scheme, with no host text before it,
        // does not count as a port.
        return (i > 0);
    }


    /**
     * <p>Computes union of two rectangles. The result is placed in third
     * rectangle.
     */
    public static void computeUnion(Rectangle s1, Rectangle s2, Rectangle destination) {
        if (destination == null) {
            return;
        }

        // Null inputs count as absent: both null give an empty rectangle at 0,0, and one null
        // copies the other.
        if (s1 == null && s2 == null) {
            destination.setBounds(0, 0, 0, 0);
            return;
        }

        if (s1 == null) {
            destination.setBounds(s2);
            return;
        }

        if (s2 == null) {
            destination.setBounds(s1);
            return;
        }

        destination.x = s1.x < s2.x ? s1.x : s2.x;
        destination.y = s1.y < s2.y ? s1.y : s2.y;

        // Right and bottom edges are handled as inclusive last pixels (x + width - 1) and turned
        // back into a size with + 1. Example: (0,0,10,10) and (5,5,10,10) give x 0, last pixel
        // max(9, 14) = 14, width 14 - 0 + 1 = 15, and height 15 the same way.
        int x1 = s1.x + s1.width - 1;
        int x2 = s2.x + s2.width - 1;
        destination.width = x1 > x2 ? x1 : x2;
        destination.width = destination.width - destination.x + 1;

        int y1 = s1.y + s1.height - 1;
        int y2 = s2.y + s2.height - 1;
        destination.height = y1 > y2 ? y1 : y2;
        destination.height = destination.height - destination.y + 1;
    }

    /**
     * <p>Computes union of two rectangles. The result is placed in the second
     * rectangle.
     */
    public static void computeUnion(int x, int y, int width, int height, Rectangle s) {
        // Uses exclusive end coordinates (x + width) and replaces s with the bounding box of s and
        // the given rectangle. Example: x 0 with width 10 and s.x 5 with width 10 give ends 10 and
        // 15, so s becomes x 0, width 15. All reads of s finish before s is written, so the order
        // of the four assignments does not matter.
        int x0 = x;
        int ex0 = x0 + width;
        int xs1 = s.x;
        int exs1 = xs1 + s.width;
        int destW = ex0 > exs1 ? ex0 : exs1;
        int destX = x0 < xs1 ? x0 : xs1;
        int y0 = y;
        int ey0 = y0 + height;
        int ys1 = s.y;
        int eys1 = ys1 + s.height;
        int destH = ey0 > eys1 ? ey0 : eys1;
        int destY = y0 < ys1 ? y0 : ys1;

        s.x = destX;
        s.y = destY;
        s.width = destW - destX;
        s.height = destH - destY;
    }

    /**
     * <p>Intersects a rectangle served as x, y, width and height with
     * given rectangle - clipped.
     */
    public static boolean createIntersection(int x, int y, int width, int height, Rectangle clipped, Rectangle destination) {

        if (destination == null) {
            return false;
        }

        // A null clip leaves the rectangle unclipped and always reports true.
        if (clipped == null) {
            destination.setBounds(x, y, width, height);
            return true;
        }

        // The start is the larger origin and the end the smaller exclusive end. The result counts
        // as valid when neither size is negative, so rectangles that only touch give a zero-size
        // result and still return true. Example: (0,0,10,10) clipped by (10,0,5,5) gives x 10 and
        // width min(10, 15) - 10 = 0, which is true; clipped by (12,0,5,5) it gives width 10 - 12
        // = -2 and false. destination is written in both cases.
        destination.x = x > clipped.x ? x : clipped.x;
        destination.y = y > clipped.y ? y : clipped.y;

        int x1 = x + width;
        int x2 = clipped.x + clipped.width;
        destination.width = x1 < x2 ? x1 : x2;
        destination.width -= destination.x;

        int y1 = y + height;
        int y2 = clipped.y + clipped.height;
        destination.height = y1 < y2 ? y1 : y2;
        destination.height -= destination.y;

        if (destination.width >= 0 && destination.height >= 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edges are inclusive last pixels, so the two rectangles must share at least one pixel:
     * (0,0,10,10) and (10,0,5,5) give 9 >= 10, which is false. A null on either side gives false.
     */
    public static boolean intersects(Rectangle r0, Rectangle r1) {
        if (r0 == null || r1 == null) {
            return false;
        }

        return ((r0.x + r0.width - 1) >= r1.x) &&
                ((r0.y + r0.height - 1) >= r1.y) &&
                ((r0.x) <= (r1.x + r1.width - 1)) &&
                ((r0.y) <= (r1.y + r1.height - 1));
    }

    /**
     * <p>Tiles the given image in the specified clipping rectangle on the given
     * position.
     */
    public static void drawTiledImage(Graphics g, Image image, Rectangle clippingRect,
                                      Rectangle backgRect, String position, int scalePercents) {

        // The default anchor is the clip origin; the shift below turns it into the background
        // origin when no position is given.
        Point where = new Point(clippingRect.x, clippingRect.y);

        int w = image.getWidth();
        int h = image.getHeight();

        // An image with no positive size draws nothing; the scaled sizes are checked again later,
        // because the tile loops step by them.
        if (w <= 0 || h <= 0) {
            return;
        }

        if (position.length() > 0) {
            where = getImagePosition(position, backgRect, image);
        }

        // Moves the anchor back by the clip's offset from the background. Example: with no
        // position, clip (30,40) and background (10,10), where goes from (30,40) to (10,10).
        int dy = clippingRect.y - backgRect.y;
        int dx = clippingRect.x - backgRect.x;
        if (dy != 0 || dx != 0) {
            where.x -= dx;
            where.y -= dy;
        }

        // A 1x1 image is stretched once over the whole clip, with no scaling.
        if (w == 1 && h == 1) {
            g.drawImage(image, where.x, where.y, clippingRect.width, clippingRect.height);
            return;
        }

        // A one-pixel-wide image becomes horizontal bands: each tile is stretched to the
        // background width and repeated downward at the scaled height.
        if (w == 1) {
            if (scalePercents != 100) {
                h = (h * scalePercents) / 100;
            }

            if (h <= 0) {
                return;
            }

            int ytop = where.y;

            // Skips whole tiles above the clip while keeping tiles on the anchor's grid. Example:
            // anchor y 0, clip y 25 and h 10 give 0 + (25 / 10) * 10 = 20, so the first tile
            // starts at 20 and covers the clip top.
            if (ytop < clippingRect.y) {
                ytop += ((clippingRect.y - ytop) / h) * h;
            }

            // Stops at whichever ends first, the background or the clip.
            int yend = backgRect.y + backgRect.height;
            if (yend > clippingRect.y + clippingRect.height) {
                yend = clippingRect.y + clippingRect.height;
            }

            for (int ty = ytop; ty < yend; ty += h) {
                g.drawImage(image, where.x, ty, backgRect.width, h);
            }

            return;
        }

        // A one-pixel-tall image becomes vertical bands, stretched to the background height and
        // repeated to the right.
        if (h == 1) {
            if (scalePercents != 100) {
                w = (w * scalePercents) / 100;
            }

            if (w <= 0) {
                return;
            }

            int xleft = where.x;
            if (xleft < clippingRect.x) {
                xleft += ((clippingRect.x - xleft) / w) * w;
            }

            int xend = backgRect.x + backgRect.width;
            if (xend > clippingRect.x + clippingRect.width) {
                xend = clippingRect.x + clippingRect.width;
            }

            for (int tx = xleft; tx < xend; tx += w) {
                g.drawImage(image, tx, where.y, w, backgRect.height);
            }

            return;
        }

        // Scaling uses whole percents and integer division: a 15-pixel image at 50 becomes 7. A
        // result of 0 ends the call below, because the loops would never advance.
        if (scalePercents != 100) {
            w = (w * scalePercents) / 100;
            h = (h * scalePercents) / 100;
        }

        if (w <= 0 || h <= 0) {
            return;
        }


        int ytop = where.y;
        if (ytop < clippingRect.y) {
            ytop += ((clippingRect.y - ytop) / h) * h;
        }

        int yend = backgRect.y + backgRect.height;
        if (yend > clippingRect.y + clippingRect.height) {
            yend = clippingRect.y + clippingRect.height;
        }

        int xleft = where.x;
        if (xleft < clippingRect.x) {
            xleft += ((clippingRect.x - xleft) / w) * w;
        }

        int xend = backgRect.x + backgRect.width;
        if (xend > clippingRect.x + clippingRect.width) {
            xend = clippingRect.x + clippingRect.width;
        }

        // Full grid: rows from ytop and columns from xleft, each tile drawn at the scaled size;
        // tiles at the far edge may extend past the clip.
        for (int ty = ytop; ty < yend; ty += h) {
            for (int tx = xleft; tx < xend; tx += w) {
                g.drawImage(image, tx, ty, w, h);
            }
        }
    }

    /**
     * Variant driven by a repeat keyword: "repeat-x" and "repeat-y" tile along one axis, and any
     * other value draws the image once. Unlike the first variant, tiling starts from the
     * background origin, and a position only supplies the coordinate across the tiling axis. scale
     * is applied only on the single-draw path.
     */
    public static void drawTiledImage(Graphics g, Image image, Rectangle clippingRect,
                                      Rectangle backgRect, String repeat, String position, int scale) {

        boolean repeat_x = repeat.equals("repeat-x");
        boolean repeat_y = repeat_x ? false : repeat.equals("repeat-y");
        boolean no_repeat = !repeat_x && !repeat_y;

        Point where = null;

        int w = image.getWidth();
        int h = image.getHeight();

        if (w <= 0 || h <= 0) {
            return;
        }

        if (position.length() > 0) {
            where = getImagePosition(position, backgRect, image);
        }

        // Single draw at the scaled size, at the background origin unless a position was given.
        if (no_repeat) {
            if (scale != 100) {
                w = (w * scale) / 100;
                h = (h * scale) / 100;
            }

            if (where == null) {
                g.drawImage(image, backgRect.x, backgRect.y, w, h);
            } else {
                g.drawImage(image, where.x, where.y, w, h);
            }

            return;
        }

        // A 1x1 image is stretched into one row across the background width or one column down its
        // height; any position is ignored here.
        if (w == 1 && h == 1) {
            if (repeat_x) {
                g.drawImage(image, backgRect.x, backgRect.y, backgRect.width, 1);
            } else {
                g.drawImage(image, backgRect.x, backgRect.y, 1, backgRect.height);
            }

            return;
        }

        // One-pixel-wide image: repeat-x needs only one draw stretched across the width, while
        // repeat-y tiles at natural size downward from ytop.
        if (w == 1) {
            int ytop = backgRect.y;
            if (ytop < clippingRect.y) {
                ytop += ((clippingRect.y - ytop) / h) * h;
            }

            int yend = backgRect.y + backgRect.height;
            if (yend > clippingRect.y + clippingRect.height) {
                yend = clippingRect.y + clippingRect.height;
            }


            if (repeat_x) {
                if (where == null) {
                    g.drawImage(image, backgRect.x, backgRect.y, backgRect.width, h);
                } else {
                    g.drawImage(image, backgRect.x, where.y, backgRect.width, h);
                }
            } else { //repeat-y
                for (int ty = ytop; ty < yend; ty += h) {
                    if (where == null) {
                        g.drawImage(image, backgRect.x, ty);
                    } else {
                        g.drawImage(image, where.x, ty);
                    }
                }
            }
            return;
        }

        // One-pixel-tall image: the mirror of the case above, tiling to the right for repeat-x and
        // stretching once down the height for repeat-y.
        if (h == 1) {
            int xleft = backgRect.x;
            if (xleft < clippingRect.x) {
                xleft += ((clippingRect.x - xleft) / w) * w;
            }

            int xend = backgRect.x + backgRect.width;
            if (xend > clippingRect.x + clippingRect.width) {
                xend = clippingRect.x + clippingRect.width;
            }

            if (repeat_x) {
                for (int tx = xleft; tx < xend; tx += w) {
                    if (where == null) {
                        g.drawImage(image, tx, backgRect.y);
                    } else {
                        g.drawImage(image, tx, where.y);
                    }
                }
            } else { // repeat-y
                if (where == null) {
                    g.drawImage(image, backgRect.x, backgRect.y, w, backgRect.height);
                } else {
                    g.drawImage(image, where.x, backgRect.y, w, backgRect.height);
                }
            }
            return;
        }


        // General case: tiles are drawn at natural size along the chosen axis only, starting on
        // the background's tile grid at the clip edge, so one row or one column of tiles is drawn.
        int ytop = backgRect.y;
        if (ytop < clippingRect.y) {
            ytop += ((clippingRect.y - ytop) / h) * h;
        }

        int yend = backgRect.y + backgRect.height;
        if (yend > clippingRect.y + clippingRect.height) {
            yend = clippingRect.y + clippingRect.height;
        }

        int xleft = backgRect.x;
        if (xleft < clippingRect.x) {
            xleft += ((clippingRect.x - xleft) / w) * w;
        }

        int xend = backgRect.x + backgRect.width;
        if (xend > clippingRect.x + clippingRect.width) {
            xend = clippingRect.x + clippingRect.width;
        }

        if (repeat_x) {
            for (int tx = xleft; tx < xend; tx += w) {
                if (where == null) {
                    g.drawImage(image, tx, backgRect.y);
                } else {
                    g.drawImage(image, tx, where.y);
                }
            }
            return;
        }

        // repeat-y
        for (int ty = ytop; ty < yend; ty += h) {
            if (where == null) {
                g.drawImage(image, backgRect.x, ty);
            } else {
                g.drawImage(image, where.x, ty);
            }
        }
    }


    /**
     * Draws the image once at its scaled size, at the background origin for a null or empty
     * position, otherwise at getImagePosition's point. That point is computed from the unscaled
     * image size, so right or center placement lines up the unscaled extent.
     */
    public static void drawImage(Graphics g, Image image, Rectangle backgRect, String position, int scale) {

        int w = image.getWidth();
        int h = image.getHeight();
        if (scale != 100) {
            w = (w * scale) / 100;
            h = (h * scale) / 100;
        }

        if (position == null || position.length() <= 0) {
            g.drawImage(image, backgRect.x, backgRect.y, w, h);
        } else {
            Point point = getImagePosition(position, backgRect, image);
            g.drawImage(image, point.x, point.y, w, h);
        }
    }

    /**
     * Splits position at the first space into a first token and an optional second one, then
     * dispatches on the first token's first character. A first token starting with t or b is
     * vertical, so the second token, if present, supplies x; for other first tokens the second
     * token supplies y. A center first token followed by one starting with r or l is swapped the
     * same way. A missing second token centers the image on the other axis. Example: "bottom" in a
     * 100x50 rectangle at 0,0 with a 20x10 image gives x 40, y 40.
     */
    public static Point getImagePosition(String position, Rectangle r, Image image) {
        Point point = null;
        String xStr = null;
        String yStr = null;

        int x = r.x;
        int y = r.y;

        try {
            int spaceIndex = position.indexOf(' ');
            // spaceIndex > 0, so a leading space is not a separator; the text after the first
            // space is trimmed into yStr.
            if (spaceIndex > 0) {
                xStr = position.substring(0, spaceIndex);
                yStr = position.substring(spaceIndex + 1).trim();
            } else {
                xStr = position;
            }


            switch (xStr.charAt(0)) {
                case 't':
                    if (yStr == null) {
                        x = r.x + ((r.width / 2) - (image.getWidth() / 2));
                        y = getImagePositionY(xStr, r, image);
                    } else {
                        x = getImagePositionX(yStr, r, image);
                        y = getImagePositionY(xStr, r, image);
                    }
                    break;
                case 'b':
                    if (yStr == null) {
                        x = r.x + ((r.width / 2) - (image.getWidth() / 2));
                        y = getImagePositionY(xStr, r, image);
                    } else {
                        x = getImagePositionX(yStr, r, image);
                        y = getImagePositionY(xStr, r, image);
                    }
                    break;
                case 'l':
                    x = getImagePositionX(xStr, r, image);
                    if (yStr == null) {
                        y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                    } else {
                        y = getImagePositionY(yStr, r, image);
                    }
                    break;
                case 'r':
                    x = getImagePositionX(xStr, r, image);
                    if (yStr == null) {
                        y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                    } else {
                        y = getImagePositionY(yStr, r, image);
                    }
                    break;
                case 'c':
                    if (yStr != null &&
                            (yStr.charAt(0) == 'r' ||
                                    yStr.charAt(0) == 'l')) {
                        x = getImagePositionX(yStr, r, image);
                        y = getImagePositionY(xStr, r, image);
                    } else {
                        x = getImagePositionX(xStr, r, image);
                        if (yStr == null) {
                            y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                        } else {
                            y = getImagePositionY(yStr, r, image);
                        }
                    }
                    break;
                default:
                    x = getImagePositionX(xStr, r, image);
                    if (yStr == null) {
                        y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                    } else {
                        y = getImagePositionY(yStr, r, image);
                    }
                    break;
            }
        } catch (Exception e) {
            // Any exception, such as charAt on an empty token, is printed, and the point keeps
            // whatever x and y already held, starting from the rectangle origin.
            e.printStackTrace();
        }

        point = new Point(x, y);

        return point;
    }

    /**
     * Keywords are chosen by first letter: l is the left edge, r aligns to the right, and c, t and
     * b center. Anything else is an offset from r.x computed by ParserTools.toPointParam, with the
     * rectangle width and default font size as inputs. Example: r.x 0, width 100 and image 20 give
     * 80 for right and 40 for center. The halves are taken separately in integers, so width 101
     * and image 20 give 50 - 10 = 40.
     */
    public static int getImagePositionX(String xStr, Rectangle r, Image image) {
        int x = nil;
        switch (xStr.charAt(0)) {
            case 't':
                x = r.x + ((r.width / 2) - (image.getWidth() / 2));
                break;
            case 'b':
                x = r.x + ((r.width / 2) - (image.getWidth() / 2));
                break;
            case 'l':
                x = r.x;
                break;
            case 'r':
                x = r.x + (r.width - image.getWidth());
                break;
            case 'c':
                x = r.x + ((r.width / 2) - (image.getWidth() / 2));
                break;
            default:
                x = r.x + ParserTools.toPointParam(xStr, r.width, FontPanel.DEFAULT_FONT_SIZE);
                break;
        }
        return x;
    }


    /**
     * Mirror of getImagePositionX: t is the top, b aligns to the bottom, and c, l and r center.
     * Anything else is an offset from r.y through ParserTools.toPointParam, using the rectangle
     * height.
     */
    public static int getImagePositionY(String yStr, Rectangle r, Image image) {
        int y = nil;
        switch (yStr.charAt(0)) {
            case 't':
                y = r.y;
                break;
            case 'b':
                y = r.y + (r.height - image.getHeight());
                break;
            case 'c':
                y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                break;
            case 'r':
                y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                break;
            case 'l':
                y = r.y + ((r.height / 2) - (image.getHeight() / 2));
                break;
            default:
                y = r.y + ParserTools.toPointParam(yStr, r.height, FontPanel.DEFAULT_FONT_SIZE);
                break;
        }
        return y;
    }


    /**
     * Rounds half away from zero by moving 0.5 toward the sign before truncation: 2.5 gives 3,
     * -2.5 gives -3 and -2.4 gives -2.
     */
    public static int round(float val) {
        if (val >= 0) {
            return (int) (val + 0.5f);
        } else {
            return (int) (val - 0.5f);
        }
    }

    /**
     * Same rule for double, returning long; the static initializer uses it to size fontNames.
     */
    public static long round(double val) {
        if (val >= 0) {
            return (long) (val + 0.5d);
        } else {
            return (long) (val - 0.5d);
        }
    }

    /**
     * Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
     */
    public static int abs(int val) {
        return val >= 0 ? val : -val;
    }

    public static int min(int val0, int val1) {
        return val0 < val1 ? val0 : val1;
    }

    public static int max(int val0, int val1) {
        return val0 > val1 ? val0 : val1;
    }

    /**
     * Polynomial hash h = 31 * h + c over the characters, the same formula as String.hashCode,
     * wrapping silently on overflow. Example: "ab" gives 31 * 97 + 98 = 3105.
     */
    public static int makeHash(String s) {
        int h = 0;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            h = 31 * h + s.charAt(i);
        }
        return h;
    }

    public static int makeHash(CharBuffer s) {
        return s.hashCode();
    }

    /**
     * Table lookup for integer inputs 0 through 62; any other input returns nil (-30000), which
     * callers must test for before using the value.
     */
    public static float sin(int degree) {
        switch (degree) {
            case 0:
                return 0.00000000f;
            case 1:
                return 0.09983342f;
            case 2:
                return 0.19866933f;
            case 3:
                return 0.29552022f;
            case 4:
                return 0.38941833f;
            case 5:
                return 0.47942555f;
            case 6:
                return 0.5646425f;
            case 7:
                return 0.6442177f;
            case 8:
                return 0.71735615f;
            case 9:
                return 0.783327f;
            case 10:
                return 0.8414711f;
            case 11:
                return 0.8912074f;
            case 12:
                return 0.93203914f;
            case 13:
                return 0.96355826f;
            case 14:
                return 0.9854498f;
            case 15:
                return 0.997495f;
            case 16:
                return 0.9995736f;
            case 17:
                return 0.99166477f;
            case 18:
                return 0.97384757f;
            case 19:
                return 0.94629997f;
            case 20:
                return 0.90929735f;
            case 21:
                return 0.8632093f;
            case 22:
                return 0.80849636f;
            case 23:
                return 0.74570525f;
            case 24:
                return 0.67546326f;
            case 25:
                return 0.59847236f;
            case 26:
                return 0.5155017f;
            case 27:
                return 0.42738026f;
            case 28:
                return 0.33498865f;
            case 29:
                return 0.23924993f;
            case 30:
                return 0.14112072f;
            case 31:
                return 0.04158147f;
            case 32:
                return -0.05837324f;
            case 33:
                return -0.1577447f;
            case 34:
                return -0.25554004f;
            case 35:
                return -0.35078213f;
            case 36:
                return -0.44251928f;
            case 37:
                return -0.529835f;
            case 38:
                return -0.6118567f;
            case 39:
                return -0.687765f;
            case 40:
                return -0.7568014f;
            case 41:
                return -0.8182762f;
            case 42:
                return -0.871575f;
            case 43:
                return -0.91616523f;
            case 44:
                return -0.9516015f;
            case 45:
                return -0.9775297f;
            case 46:
                return -0.9936908f;
            case 47:
                return -0.9999232f;
            case 48:
                return -0.9961648f;
            case 49:
                return -0.98245305f;
            case 50:
                return -0.95892495f;
            case 51:
                return -0.92581564f;
            case 52:
                return -0.8834559f;
            case 53:
                return -0.8322689f;
            case 54:
                return -0.77276623f;
            case 55:
                return -0.7055423f;
            case 56:
                return -0.6312689f;
            case 57:
                return -0.5506881f;
            case 58:
                return -0.46460497f;
            case 59:
                return -0.37387967f;
            case 60:
                return -0.2794187f;
            case 61:
                return -0.18216588f;
            case 62:
                return -0.08309292f;
            default:
                return nil;
        }
    }

    /**
     * Companion table to sin over the same 0..62 range, also returning nil for any other input.
     */
    public static float cos(int degree) {
        switch (degree) {
            case 0:
                return 1.00000000f;
            case 1:
                return 0.9950042f;
            case 2:
                return 0.9800666f;
            case 3:
                return 0.9553365f;
            case 4:
                return 0.921061f;
            case 5:
                return 0.87758255f;
            case 6:
                return 0.8253356f;
            case 7:
                return 0.76484215f;
            case 8:
                return 0.69670665f;
            case 9:
                return 0.62160987f;
            case 10:
                return 0.5403022f;
            case 11:
                return 0.453596f;
            case 12:
                return 0.3623576f;
            case 13:
                return 0.26749864f;
            case 14:
                return 0.16996694f;
            case 15:
                return 0.07073697f;
            case 16:
                return -0.029199785f;
            case 17:
                return -0.12884478f;
            case 18:
                return -0.2272024f;
            case 19:
                return -0.32328987f;
            case 20:
                return -0.41614705f;
            case 21:
                return -0.5048462f;
            case 22:
                return -0.58850116f;
            case 23:
                return -0.666276f;
            case 24:
                return -0.7373936f;
            case 25:
                return -0.80114347f;
            case 26:
                return -0.8568886f;
            case 27:
                return -0.904072f;
            case 28:
                return -0.9422222f;
            case 29:
                return -0.970958f;
            case 30:
                return -0.9899924f;
            case 31:
                return -0.99913514f;
            case 32:
                return -0.99829483f;
            case 33:
                return -0.9874799f;
            case 34:
                return -0.9667985f;
            case 35:
                return -0.9364571f;
            case 36:
                return -0.896759f;
            case 37:
                return -0.8481008f;
            case 38:
                return -0.7909686f;
            case 39:
                return -0.7259334f;
            case 40:
                return -0.65364486f;
            case 41:
                return -0.57482517f;
            case 42:
                return -0.49026224f;
            case 43:
                return -0.40080073f;
            case 44:
                return -0.3073346f;
            case 45:
                return -0.21079767f;
            case 46:
                return -0.11215451f;
            case 47:
                return -0.012390762f;
            case 48:
                return 0.087496795f;
            case 49:
                return 0.18651012f;
            case 50:
                return 0.2836599f;
            case 51:
                return 0.37797543f;
            case 52:
                return 0.46851438f;
            case 53:
                return 0.55437213f;
            case 54:
                return 0.63469076f;
            case 55:
                return 0.70866776f;
            case 56:
                return 0.775564f;
            case 57:
                return 0.8347111f;
            case 58:
                return 0.8855181f;
            case 59:
                return 0.92747724f;
            case 60:
                return 0.9601694f;
            case 61:
                return 0.9832678f;
            case 62:
                return 0.9965418f;
            default:
                return nil;
        }
    }

    /**
     * Maps a family name in any case to the platform's spelling; returns null for names absent
     * from fontNames. A null argument throws.
     */
    public static String getValidFontFamily(String fName) {
        return (String) fontNames.get(fName.toLowerCase());
    }


    /**
     * Decodes a application/x-www-form-urlencoded string.
     * Each sequence of the form "<code>%<i>xy</i></code>" is taken as
     * a single character with the hexadecimal code <i>xy</i>.
     */
    public static String decode(String s) {
        StringBuffer sbuf = new StringBuffer();
        char ch;

        int length = s.length();
        for (int i = 0; i < length; i++) {
            ch = s.charAt(i);
            // '+' becomes a space and %xy becomes the character with hex code xy; all other
            // characters pass through. Example: "a+b%41" gives "a bA". A bad hex digit raises
            // IllegalArgumentException, while a % with fewer than two characters after it makes
            // substring throw StringIndexOutOfBoundsException, which is not caught.
            switch (ch) {
                case '+':
                    sbuf.append(' ');
                    break;
                case '%':
                    try {
                        sbuf.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                        // Skips the two hex digits; the loop's i++ then moves on to the character
                        // after them.
                        i += 2;
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException();
                    }
                    break;
                default:
                    sbuf.append(ch);
                    break;
            }
        }

        s = sbuf.toString();

        try {
            // Encoding as ISO-8859-1 turns each character below 256 into one byte, and new
            // String(data) reads those bytes with the platform default charset, so %-encoded
            // multi-byte sequences become characters when that charset decodes them. Any exception
            // leaves the decoded string unchanged.
            byte[] data = s.getBytes("8859_1");
            s = new String(data).intern();
        } catch (Exception e) {
        }

        return s;
    }


    /**
     * Supported when media is empty, contains "all" (case-sensitive), or contains the
     * browser.media property with ASCII case ignored, where "screen" is the default. The property
     * is read on every call. Example: "print, Screen" matches the default "screen".
     */
    public static boolean isMediaSupported(String media) {
        boolean supported = media.length() == 0 || media.indexOf("all") != -1 ||
                indexOfIgnoreCase(media, System.getProperty("browser.media", "screen")) != -1;
        if (MEDIA_DEBUG) {
            System.out.println("\n!!!!MEDIA " + (supported ? "supported" : "Ignore") + " media=" + media);
        }
        return supported;
    }

    /**
     * True for equal lengths where every pair is equal or 32 apart: a lowercase ASCII letter in
     * str1 must match its uppercase form in str2, and any other str1 character must match the
     * character 32 above it. So "A" equals "a" and "a" equals "A".
     */
    public static boolean cmpStringIgnoreCase(String str1, String str2) {
        int len = str1.length();
        if (len != str2.length()) {
            return false;
        }

        char ch1, ch2;
        for (int i = 0; i < len; i++) {
            ch1 = str1.charAt(i);
            ch2 = str2.charAt(i);

            if (ch1 == ch2) {
                continue;
            }

            if (ch1 > 96 && ch1 < 123) {
                if (ch1 - 32 != ch2) {
                    return false;
                }
            } else {
                if (ch1 + 32 != ch2) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Scans str for cmp using matchLetterIgnoreCase and returns the first start index or -1. An
     * empty cmp always gives -1, either from the first check or because an empty str skips the
     * loop, so cmp.charAt(0) never runs on an empty cmp. Example: ("Print, Screen", "screen")
     * gives 7.
     */
    public static int indexOfIgnoreCase(String str, String cmp) {
        int lenStr = str.length();
        int lenCmp = cmp.length();
        if (lenCmp == 0 && lenStr > 0) {
            return -1;
        }

        if (lenCmp > lenStr) {
            return -1;
        }

        int i, j;
        for (i = 0; i < lenStr; i++) {
            if (matchLetterIgnoreCase(str.charAt(i), cmp.charAt(0))) {
                j = 1;
                for (; j < lenCmp; j++) {
                    // Stops when the match would run past the end of str; j then stays below
                    // lenCmp, so this start is rejected.
                    if (i + j >= lenStr) {
                        break;
                    }

                    if (!matchLetterIgnoreCase(str.charAt(i + j), cmp.charAt(j))) {
                        break;
                    }
                }

                if (j == lenCmp) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Like indexOfIgnoreCase, but the match must be a whole item: the character before it, if any,
     * and the one after it, if any, must equal terminator. Example with ',': "screen,print"
     * contains "PRINT", while "printer,screen" does not contain "print". Items separated by ", "
     * do not match after the first, because the space precedes them. An empty cmp gives false.
     */
    public static boolean containsIgnoreCase(String str, String cmp, char terminator) {

        int lenStr = str.length();
        int lenCmp = cmp.length();
        if (lenCmp == 0 && lenStr > 0) {
            return false;
        }

        if (lenCmp > lenStr) {
            return false;
        }

        int i, j;
        for (i = 0; i < lenStr; i++) {
            if (matchLetterIgnoreCase(str.charAt(i), cmp.charAt(0))) {

                if (i > 0) {
                    if (str.charAt(i - 1) != terminator) { //begin
                        continue;
                    }
                }

                j = 1;
                for (; j < lenCmp; j++) {
                    if (i + j >= lenStr) {
                        break;
                    }

                    if (!matchLetterIgnoreCase(str.charAt(i + j), cmp.charAt(j))) {
                        break;
                    }
                }

                if (j == lenCmp) {
                    if (i + j == lenStr) {
                        return true;
                    }

                    if (str.charAt(i + j) == terminator) {  // end
                        return true;
                    }
                }

            }
        }

        return false;
    }


    /**
     * Uses the same 32-offset rule as cmpStringIgnoreCase for one pair, with ch1 from the searched
     * string and ch2 from the pattern.
     */
    private static boolean matchLetterIgnoreCase(int ch1, int ch2) {

        if (ch1 != ch2) {
            if (ch1 > 96 && ch1 < 123) {
                if (ch1 - 32 != ch2) {
                    return false;
                }
            } else {
                if (ch1 + 32 != ch2) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * An empty property value counts as not bold; any other value goes through the keyword rules
     * of the two-argument isBold.
     */
    public static boolean isBold(HTMLElementImpl element) {
        String fontWeight = element.getCSSPropertyValue(20657358); // font-weight
        if (fontWeight.length() != 0) {
            return isBold(fontWeight, element);
        }
        return false;
    }

    public static final String NORMAL = "normal",
            BOLD = "bold",
            BOLDER = "bolder",
            LIGHTER = "lighter",
            INHERIT = "inherit";

    /**
     * Comparisons ignore case. normal and lighter give false; bold, bolder and 600 through 900
     * give true; inherit asks the parent element, recursing upward while ancestors also inherit,
     * and a parent that is not an HTMLElementImpl gives false. Any other value, including 100 to
     * 500, gives false.
     */
    public static boolean isBold(String fontWeight, HTMLElementImpl element) {
        if (fontWeight.equalsIgnoreCase(NORMAL)) {
            return false;
        }

        if (fontWeight.equalsIgnoreCase(BOLD) || fontWeight.equalsIgnoreCase(BOLDER)
                || fontWeight.equalsIgnoreCase("600") || fontWeight.equalsIgnoreCase("700")
                || fontWeight.equalsIgnoreCase("800") || fontWeight.equalsIgnoreCase("900")) {
            return true;
        }

        if (fontWeight.equalsIgnoreCase(LIGHTER)) {
            return false;
        }

        if (fontWeight.equalsIgnoreCase(INHERIT)) {
            // This cast requires element to be a NodeImpl whenever the value is inherit.
            Node parent = ((NodeImpl) element).getParentNode();
            if (parent instanceof HTMLElementImpl) {
                return isBold((HTMLElementImpl) parent);
            }
            return false;
        }

        return false;
    }


    /**
     * Returns the shared Boolean constants instead of allocating a new Boolean.
     */
    public static Boolean getBooleanValueOf(boolean b) {
        return b ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * Only prints the requested source area, destination and end corner; nothing is drawn.
     */
    private static void copyArea(Graphics g, int x, int y, int w, int h, int ex, int ey) {
        System.out.println("graphics copied from " + x + "," + y + ", w:" + w + ",h:" + h + ", to " + ex + "," + ey + ", end at:" + (ex + w) + "," + (ey + h));
    }


    /**
     * Appends a node and its subtree to sb as markup. withoutTags = true writes this element's
     * opening tag with attributes and its closing tag; false writes only its children, which still
     * get their tags because addChildren passes true. Text nodes add their raw data. Any other
     * node must be an Element, or the cast fails.
     */
    public static void getSource(Node node, StringBuffer sb, int level, boolean withoutTags) {

        if (node instanceof HTMLText) {
            sb.append(((HTMLText) node).getData());
            return;
        }

        Element element = (Element) node;

        String tag = element.getTagName();

        if (withoutTags) {
            sb.append('<');
            sb.append(tag);
            addAttributes(element, sb);
            sb.append('>');
        }

        addChildren(element, sb, level + 1);

        if (withoutTags) {
            sb.append("</").append(tag);
            sb.append('>');
        }
    }

    /**
     * Visits children in document order with one getSource call each; the level value grows by one
     * per depth.
     */
    private static void addChildren(Element element, StringBuffer sb, int level) {
        Node child = element.getFirstChild();
        while (child != null) {

            getSource(child, sb, level, true);

            child = child.getNextSibling();
        }
    }

    /**
     * Writes each attribute as a space, its name, = and its value in double quotes. Every item
     * must be a JSAttr, or the cast fails. A null element only prints a message and adds nothing.
     */
    private static void addAttributes(Element element, StringBuffer sb) {
        if (element == null) {
            System.out.println("Source PANEL: NO ELEMENT");
            return;
        }
        NamedNodeMap nnm = element.getAttributes();

        int length = nnm.getLength();

        for (int i = 0; i < length; i++) {
            Object o = nnm.item(i);
            JSAttr attribute = (JSAttr) o;
            String att = attribute.getNodeName();
            String value = attribute.getValue();

            sb.append(' ').append(att);
            sb.append("=\"").append(value);
            sb.append('"');
        }
    }
}
