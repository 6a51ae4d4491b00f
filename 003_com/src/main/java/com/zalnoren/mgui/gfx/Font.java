package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.LFObject;

/**
 * Font class is used to store data for a text painting.
 *
 * @see Graphics 
 */
public abstract class Font extends LFObject {
    /**
     * Unknown font style.
     */
    public static final int UNKNOWN = -1;

    /**
     * Plain font text style.
     */
    public static final int PLAIN = 0;

    /**
     * Bold font text style.
     */
    public static final int BOLD = 1;

    /**
     * Italic font text style.
     */
    public static final int ITALIC = 2;

    /**
     * Bold and italic font text style.
     */
    public static final int BOLD_ITALIC = BOLD | ITALIC;

    /**
     * Returns the name of the given style.
     *
     * @param style given style
     *
     * @return the name of the given style
     */
    public static String getStyleName(int style) {
        // Inverse of getStyleByName for the four known styles; any other value, UNKNOWN included,
        // gives "Unknown".
        String value = null;
        switch (style) {
            case PLAIN:
                value = "Plain";
                break;

            case BOLD:
                value = "Bold";
                break;

            case ITALIC:
                value = "Italic";
                break;

            case BOLD_ITALIC:
                value = "Bold Italic";
                break;

            default:
                value = "Unknown";
                break;
        }
        return value;
    }

    /**
     * Returns the corresponding font style by the given style name.
     *
     * @param styleName given style name
     *
     * @return the corresponding font style by the given style name
     */
    public static int getStyleByName(String styleName) {
        // Exact, case-sensitive match on the names from getStyleName; null, "Unknown" or any other
        // text gives UNKNOWN.
        int value = UNKNOWN;
        if (styleName != null) {
            if (styleName.equals("Plain")) {
                value = PLAIN;
            } else if (styleName.equals("Bold")) {
                value = BOLD;
            } else if (styleName.equals("Italic")) {
                value = ITALIC;
            } else if (styleName.equals("Bold Italic")) {
                value = BOLD_ITALIC;
            }
        }
        return value;
    }

    /**
     * Returns the string suffix of the given style.
     *
     * @param style given style name
     *
     * @return the string suffix of the given style
     */
    public static String getStyleSuffix(int style) {
        // PLAIN and any unknown style both give an empty suffix, so the suffix cannot tell them
        // apart.
        String value = null;
        switch (style) {
            case PLAIN:
                value = "";
                break;

            case BOLD:
                value = "b";
                break;

            case ITALIC:
                value = "i";
                break;

            case BOLD_ITALIC:
                value = "bi";
                break;

            default:
                value = "";
                break;
        }
        return value;
    }

    /**
     * Returns if this font is bold text style.
     *
     * @return <code>true</code> if this font is bold text style, <code>false</code> otherwise
     */
    public boolean isBold() {
        // Bit test, so BOLD_ITALIC (BOLD | ITALIC = 3) counts as bold. UNKNOWN is -1 with all bits
        // set, so it reads as both bold and italic.
        return (getStyle() & Font.BOLD) != 0;
    }

    /**
     * Returns if this font is italic text style.
     *
     * @return <code>true</code> if this font is italic text style, <code>false</code> otherwise
     */
    public boolean isItalic() {
        return (getStyle() & Font.ITALIC) != 0;
    }

    /**
     * Return <code>true</code> if this font's text is anti aliased style,
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if this font's text is anti aliased style, <code>false</code> otherwise
     */
    public boolean isAntiAliased() {

        // Default for fonts that do not override it; setAntiAliased ignores its argument here, so
        // the two only change together in a subclass.
        return false;
    }

    /**
     * Sets the antialiasing flag.
     *
     * @param antiAliasedFlag boolean value
     */
    public void setAntiAliased(boolean antiAliasedFlag) {
            // do nothing  
    }

    /**
     * Returns the font type name for this font.
     *
     * @return the font type name for this font
     */
    public abstract String getName();

    /**
     * Returns the style of this font.
     *
     * @return the style of this font
     */
    public abstract int getStyle();

    /**
     * Returns the size of this font.
     *
     * @return the size of this font
     */
    public abstract int getSize();

    /**
     * Return the text height of this font.
     *
     * @return the text height of this font
     */
    public abstract int getHeight();

    /**
     * Returns the text ascent of this font.
     *
     * @return the text ascent of this font
     */
    public abstract int getAscent();

    /**
     * Returns the text descent of this font.
     *
     * @return the text descent of this font
     */
    public abstract int getDescent();

    /**
     * Returns the maximum text advance of the fonts widths.
     *
     * @return the maximum text advance of the fonts widths
     */
    public abstract int getMaxAdvance();

    /**
     * Returns the widths of the characters with ASCII and other codes in this font.
     *
     * @return the widths of the characters with ASCII and other codes in this font
     */
    public abstract int[] getWidths();

    /**
     * Returns the width of the string without clip.
     *
     * @param str given string value
     *
     * @return the width of the string without clip
     */
    public abstract int getStringWidth(String str);

    /**
     * Returns the width of the given character.
     *
     * @param ch given char value
     *
     * @return the width of the given character
     */
    public abstract int getCharWidth(char ch);

    /**
     * Disposes the resources used from this font.
     * The instance should not be used after calling this method.
     */
    public abstract void dispose();

    /**
     * Returns <code>true</code> if the resources used from this font are disposed,
     * <code>false</code> otherwise.
     *
     * @return <code>true</code> if the resources used from this font are disposed, <code>false</code> otherwise
     */
    public abstract boolean isDisposed();

    public abstract void disposeCache();
}
