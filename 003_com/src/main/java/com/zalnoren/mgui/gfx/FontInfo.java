package com.zalnoren.mgui.gfx;

/**
 * FontInfo class holds the fonts's information.
 * 
 * 
 * @see Font
 */
public class FontInfo {
    /**
     * Variable width font type.
     */
    public static final int VARIABLE_WIDTH = 0;
    
    /**
     * Fixed width font type.
     */
    public static final int FIXED_WIDTH = 1;
    
    /**
     * The name of the font.
     */
    public String fontName;
    
    /**
     * Supported sizes.
     */
    public int[] sizes;
    
    /**
     * Supported styles.
     */
    public int[] styles;
    
    /**
     * Indicates if the supported font is with variable or fixed width.
     */
    public int width;

    /**
     * Class constructor.
     * 
     * @param name the name of the font
     * @param sizes supported sizes
     * @param styles supported styles
     * @param isFixWidth indicates if the supported font is with variable or fixed width
     */
    public FontInfo(String name, int[] sizes, int[] styles, int isFixWidth) {
        // isFixWidth carries VARIABLE_WIDTH or FIXED_WIDTH rather than a boolean and is stored in
        // width. The arrays are kept as given, not copied.
        this.fontName = name;
        this.sizes = sizes;
        this.styles = styles;
        this.width = isFixWidth;
    }
}
