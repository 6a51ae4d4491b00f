/*
 * Keeps a bitmap font whose glyphs sit side by side in one 8-bit image strip that is height rows
 * tall, with a width table and an x offset into that strip for each glyph. The first constructor
 * builds the strip by copying each Glyph's row-major pixels. The second takes strip bytes already
 * laid out and only computes offsets, letting aliased glyphs reuse another glyph's offset. Both
 * check bits per pixel through setBPP before any table work, and both end by asking the shared Env
 * for the image. Width queries read the width table, and dispose releases the image and clears the
 * tables.
 */
package com.zalnoren.mgui.utils.font.pmf;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

public class PMFFont extends Font implements Cloneable{
    protected String name;
    protected int height;
    protected int width;
    protected int size;
    protected int style;
    protected int encoding;
    protected int maxAdvance;
    protected int ascent;
    protected int descent;
    protected int bpp;
    /**
     * Indexed by glyph code, and most often by char value as getStringWidth does; an entry of 0
     * means the glyph takes no columns in the strip.
     */
    protected int[] widthTable;
    protected int glyphCount;
    protected Glyph[] fontGlyphs;
    protected Image glyphImageMap;
    /**
     * Entry i is the first column of glyph i in glyphImageMap; glyphs that got no space keep 0.
     */
    protected int[] glyphOffsets;
    /**
     * An entry of -1 means the glyph has its own pixels; any other value is the index of the glyph
     * whose pixels it reuses.
     */
    protected int[] glyphAliases = null;
    
    /**
     * Requires fontGlyphs and widthTable to be non-null and each glyph's glyphData to hold height
     * rows of exactly its table width.
     */
    public PMFFont(String name, int encoding, int size, int style, int height, int width,
            int ascent, int maxAdvance, int bpp, int[] widthTable,
            Glyph[] fontGlyphs, int glyphCount, boolean cacheGlyphs) {
        if (fontGlyphs == null) {
            throw new NullPointerException("Glyphs must be non-null!");
        }
        if (widthTable == null) {
            throw new NullPointerException("Width table must be non-null!");
        }

        this.name = name;
        this.encoding = encoding;
        this.size = size;
        this.style = style;
        this.height = height;
        this.width = width;
        this.ascent = ascent;
        // Derived rather than passed in, so height 12 with ascent 9 gives descent 3.
        descent = height - ascent;
        this.maxAdvance = maxAdvance;
        this.glyphCount = glyphCount;
        setBPP(bpp);

        // A short, packed glyph array is spread into a sparse one indexed by glyphCode, so every
        // non-null glyph's code must be below glyphCount.
        if (glyphCount > fontGlyphs.length) {
            this.fontGlyphs = new Glyph[glyphCount];
            for (int i = 0; i < fontGlyphs.length; i++) {
                Glyph g = fontGlyphs[i];
                if (g != null) {
                    this.fontGlyphs[g.glyphCode] = g;
                }
            }
        } else {
            this.fontGlyphs = fontGlyphs;
        }

        // A short width table is expanded to glyphCount entries in the same way; codes with no
        // glyph, or with a zero-width glyph, keep width 0.
        if (glyphCount > widthTable.length) {
            this.widthTable = new int[glyphCount];
            // For variable width, entry i of the packed table goes to the code of packed glyph i,
            // so both packed arrays must line up index by index.
            if (width == 0) {
                for (int i = 0; i < widthTable.length; i++) {
                    Glyph g = fontGlyphs[i];
                    if (g != null && g.width > 0) {
                        this.widthTable[g.glyphCode] = widthTable[i];
                    }
                }
            } else {
                for (int i = 0; i < glyphCount; i++) {
                    Glyph g = this.fontGlyphs[i];
                    if (g != null && g.width > 0) {
                        this.widthTable[i] = width;
                    }
                }
            }
        } else {
            this.widthTable = widthTable;
        }

        // The strip is as wide as all glyphs together, so widths 3, 5 and 0 give 8 columns, while
        // a fixed width of 6 over 10 glyphs gives 60.
        int imageWidth = 0;
        if (width == 0) {
            for (int i = 0; i < glyphCount; i++) {
                imageWidth +=  this.widthTable[i];
            }
        } else {
            imageWidth = glyphCount * width;
        }
        glyphOffsets = new int[glyphCount];
        // One byte per pixel, row-major, so pixel (x, y) of the strip sits at y * imageWidth + x.
        byte bytes[] = new byte[imageWidth * height];
        int xoffset = 0;
        int yoffset = 0;

        // Glyphs are packed left to right in code order, and only those with a positive width and
        // non-empty data advance xoffset; with widths 3, 5 and 0 the offsets are 0, 3 and 0.
        for (int i = 0; i < glyphCount; i++) {
            int glyphwidth = this.widthTable[i];
            Glyph f = this.fontGlyphs[i];
            if (f != null) {
                byte[] glyphData = f.glyphData;
                if (glyphwidth > 0 && (glyphData != null) &&
                        glyphData.length > 0) {
                    glyphOffsets[i] = xoffset;
                    // Row j of the glyph starts at j * glyphwidth in its own data and is copied to
                    // row j of the strip at column xoffset.
                    for (int j = 0; j < height; j++) {
                        System.arraycopy(glyphData,
                                         j * glyphwidth,
                                         bytes,
                                         xoffset + j * imageWidth,
                                         glyphwidth);
                    }
                    xoffset += glyphwidth;
                }
            }
        }
        // Without caching, the per-glyph data is dropped once it has been copied into the strip,
        // leaving only the image, widths and offsets.
        if (!cacheGlyphs) {
            this.fontGlyphs = null;
        }
        glyphImageMap = Env.getShared().createImage8(bytes,
                imageWidth, height);
    }

    /**
     * Takes a strip already laid out by the caller, so the offsets computed here must follow the
     * same left-to-right order in which its non-aliased glyphs were packed.
     */
    public PMFFont(String name, int encoding,
                   int size, int style, int height, int fixedWidth,
                   int ascent, int maxAdvance, int bpp, int[] glyphCodes,
                   int[] glyphAliases,
                   int[] widthTable, int imageWidth,
                   byte[] glyphImageData, int glyphCount,
                   boolean aliasesNeededInInitialFormat) {
        if (widthTable == null) {
            throw new NullPointerException(
                    "Width table for variable width font " +
                    "must be non-null!");
        }

        // glyphCodes maps packed index i to a glyph code, so it needs at least one entry per width
        // entry; a null glyphCodes fails here with a NullPointerException.
        if (glyphCodes.length < widthTable.length) {
            throw new IllegalArgumentException("glyphCodes[" +
                    glyphCodes.length + "] is shorter than widthTable[" +
                    widthTable.length + "]!");
        }

        if (glyphAliases != null &&
                glyphCodes.length != glyphAliases.length) {
            throw new IllegalArgumentException("glyphCodes[" +
                    glyphCodes.length + "] is shorter than glyphAliases[" +
                    glyphAliases.length + "]!");
        }

        this.name = name;
        this.encoding = encoding;
        this.size = size;
        this.style = style;
        this.height = height;
        this.width = fixedWidth;
        this.ascent = ascent;
        descent = height - ascent;
        this.maxAdvance = maxAdvance;
        this.glyphCount = glyphCount;
        fontGlyphs = null;
        this.glyphAliases = null;
        setBPP(bpp);

        // Expands width and alias tables by glyph code, as in the other constructor; each
        // glyphCodes value must be below glyphCount.
        if (glyphCount > widthTable.length) {
            this.widthTable = new int[glyphCount];
            if (glyphAliases != null) {
                this.glyphAliases = new int[glyphCount];
            }

            if (fixedWidth == 0) {
                for (int i = 0; i < widthTable.length; i++) {
                    this.widthTable[glyphCodes[i]] = widthTable[i];
                    if (glyphAliases != null) {
                        this.glyphAliases[glyphCodes[i]] = glyphAliases[i];
                    }
                }
            } else {
                for (int i = 0; i < widthTable.length; i++) {
                    this.widthTable[glyphCodes[i]] = fixedWidth;
                    if (glyphAliases != null) {
                        this.glyphAliases[glyphCodes[i]] = glyphAliases[i];
                    }
                }
            }
        } else {
            this.widthTable = widthTable;
            this.glyphAliases = glyphAliases;
        }

        int xoffset = 0;
        int yoffset = 0;
        glyphOffsets = new int[glyphCount];
        // Only non-aliased glyphs take space: with variable widths 4, 0, 6 and aliases -1, -1, 0,
        // glyph 0 gets offset 0, glyph 1 takes nothing and glyph 2 is skipped here.
        if (fixedWidth == 0) {
            for (int i = 0; i < glyphCount; i++) {
                int glyphwidth = this.widthTable[i];
                if ((this.glyphAliases == null) ||
                        (this.glyphAliases[i] == -1)) {
                    if (glyphwidth > 0) {
                        glyphOffsets[i] = xoffset;
                        xoffset += glyphwidth;
                    }
                }
            }
        } else {
            // With a fixed width every non-aliased glyph takes fixedWidth columns, even one whose
            // table entry is 0.
            for (int i = 0; i < glyphCount; i++) {
                if ((this.glyphAliases == null) ||
                        (this.glyphAliases[i] == -1)) {
                    glyphOffsets[i] = xoffset;
                    xoffset += fixedWidth;
                }
            }
        }

        if (this.glyphAliases != null) {
            // aliased glyphs share the image offset of the glyph they point to
            for (int i = 0; i < glyphCount; i++) {
                int gtoalias = this.glyphAliases[i];
                if (gtoalias != -1) {
                    // An alias target beyond the table leaves the glyph at offset 0; in the
                    // example above glyph 2 then takes glyph 0's offset, 0.
                    if (gtoalias < glyphOffsets.length) {
                        glyphOffsets[i] = glyphOffsets[gtoalias];
                    }
                }
            }

            // The alias table is kept only when asked for; otherwise the resolved offsets are all
            // that remain.
            if (!aliasesNeededInInitialFormat) {
                this.glyphAliases = null;
            }
        }

        glyphImageMap =
                Env.getShared().createImage8(glyphImageData,
                        imageWidth, height);
    }
    public int[] getGlyphOffsets() {
        return glyphOffsets;
    }

    public Image getGlyphImageMap() {
        return glyphImageMap;
    }

    public String toString() {
        return "Font: " + name + ", size: " + size + ", style: " +
                getStyleName(style) + ", glyph count: " + glyphCount;
    }

    public int[] getWidths() {
        return widthTable;
    }

    /**
     * Sums table widths per char, so with widths 7 for 'A' and 5 for 'B', "AB" gives 12; chars
     * beyond the table add 0, and null text gives 0.
     */
    public int getStringWidth(String text) {
        int width = 0;
        if (text != null) {
            for (int i = 0, textlen = text.length(); i < textlen; i++) {
                char c = text.charAt(i);
                width += (c < widthTable.length) ? widthTable[c] : 0;
            }
        }
        return width;
    }

    /**
     * A variable-width font reads the table for chars below glyphCount; any other char, or any
     * char of a fixed-width font, gets the fixed width, which is 0 for a variable-width font.
     */
    public int getCharWidth(char ch) {
        return (this.width == 0 && (ch < glyphCount)) ?
                widthTable[ch] :
                this.width;
    }

    public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSize() {
        return size;
    }

    public int getHeight() {
        return height;
    }

    public int getAscent() {
        return ascent;
    }

    public int getDescent() {
        return descent;
    }

    public int getMaxAdvance() {
        return maxAdvance;
    }

    public int getStyle() {
        return style;
    }

    public int getBPP() {
        return bpp;
    }

    /**
     * Only 1, 2, 4 and 8 are accepted; any other value throws before the field changes.
     */
    public void setBPP(int bpp) {
        if (bpp == 0 || !(bpp == 1 || bpp == 2 || bpp == 4 || bpp == 8)) {
            throw new IllegalArgumentException("Bits-per-pixel can be: 1, 2, 4 or 8");
        }
        if (this.bpp != bpp) {
        	this.bpp = bpp;
        }
    }

    /**
     * A font counts as disposed once its image is gone or has itself been disposed.
     */
    public boolean isDisposed() {
        return glyphImageMap == null || glyphImageMap.isDisposed();
    }

    /**
     * After this the getters for widths and offsets return null and isDisposed returns true.
     */
    public void dispose() {
        name = null;
        widthTable = null;
        glyphOffsets = null;
        fontGlyphs = null;
        if (glyphImageMap != null) {
            glyphImageMap.dispose();
            glyphImageMap = null;
        }
    }
    
    public void disposeCache() {
    }
    
    /**
     * Holds one glyph's pixels as height rows of width bytes, row-major, with zero counting as an
     * empty pixel.
     */
    public static class Glyph {
        public int glyphCode;
        public int width;
        public int height;
        public byte[] glyphData;
        /**
         * Starts at -1.
         */
        public int aliasChar = -1;

        public Glyph(){

        }

        public Glyph(int glyphCode, int width, int height, byte[] glyphData) {
            this.glyphCode = glyphCode;
            this.width = width;
            this.height = height;
            this.glyphData = glyphData;
        }

        public String toString() {
            return "Glyphcode: " + glyphCode + ", width: " + width + ", height: " + height +
                ", glyphData.length: " + (glyphData == null ? "null" : String.valueOf(glyphData.length));
        }

        /**
         * Prints one line per row with each byte value followed by a space, and returns an empty
         * string when there is no data.
         */
        public String glyphDataToString() {
            String result = "";
            if (glyphData != null) {
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        result += glyphData[y * width + x] + " ";
                    }
                    result += '\n';
                }
            }
            return result;
        }

        /**
         * Scans each row for its first and last non-zero bytes and grows the box over all inked
         * rows; ink at (1, 0) and (2, 1) in a 3 by 3 glyph gives x 1, y 0, width 2, height 2.
         */
        public Rectangle getGlyphBoundingBox() {
            int minY = -1, maxY = -1;
            int minX = -1, maxX = -1;
            int sx, ex;
            for (int y = 0, c = 0; y < height; y++) {
                sx = ex = -1;
                for (int x = 0; x < width; x++) {
                    if (sx == -1 && glyphData[c + x] != 0) {
                        sx = x;
                        ex = x;
                    }

                    if (ex != -1 && glyphData[c + x] != 0) {
                        ex = x;
                    }

                }

                c = c + width;

                // A row with ink opens the box at the first such row and moves maxY to each later
                // one.
                if (sx != -1) {
                    if (minY == -1) {
                        minY = y;
                        maxY = y;
                    } else if (maxY != -1) {
                        maxY = y;
                    }

                    if (minX == -1 || minX > sx) {
                        minX = sx;
                    }

                    if (maxX == -1 || maxX < ex) {
                        maxX = ex;
                    }
                }
            }

            minX = minX == -1 ? 0 : minX;
            minY = minY == -1 ? 0 : minY;
            // A glyph with no ink at all yields a 1 by 1 box at (0, 0) rather than an empty one.
            if (maxX < 0 || maxY < 0) {
                maxX = maxY = minX = minY = 0;
            }
            return Rectangle.getRectangle(
                    minX,
                    minY,
                    maxX-minX+1,
                    maxY-minY+1);
        }

        /**
         * Two glyphs without data are equal, and one without data never equals one with data;
         * glyph itself must be non-null.
         */
        public boolean isEqualContent(Glyph glyph, boolean trimen) {
            if (glyphData == null) {
                return glyph.glyphData == null;
            } else if (glyph.glyphData == null) {
                return false;
            }

            // The exact comparison requires the same width, height and every byte in the same
            // place.
            if (!trimen) {
                if (glyph.width != width ||
                        glyph.height != height ||
                        glyphData.length != glyph.glyphData.length) {
                    return false;
                }

                for (int i = 0; i < glyphData.length; i++) {
                    if (glyphData[i] != glyph.glyphData[i]) {
                        return false;
                    }
                }
            } else {
                // The trimmed comparison matches only the inked boxes, so the same shape shifted
                // one pixel counts as equal; both boxes go back through Rectangle.recycle on every
                // later exit.
                Rectangle r1 = getGlyphBoundingBox();
                Rectangle r2 = glyph.getGlyphBoundingBox();
                if (r1.width != r2.width || r1.height != r2.height) {
                	Rectangle.recycle(r1);
                	Rectangle.recycle(r2);
                    return false;
                }

                // Walks both boxes row by row, starting at each one's top-left byte and stepping
                // by each glyph's own row width.
                for (int c1 = r1.y * width + r1.x, c2 = r2.y * glyph.width + r2.x, y = 0; y < r1.height; y++) {
                    for (int x = 0; x < r1.width; x++) {
                        if (glyphData[c1 + x] != glyph.glyphData[c2 + x]) {
                        	Rectangle.recycle(r1);
                        	Rectangle.recycle(r2);
                            return false;
                        }
                    }
                    c1 += width;
                    c2 += glyph.width;
                }
                Rectangle.recycle(r1);
            	Rectangle.recycle(r2);
            }

            return true;
        }
    }
    
}
