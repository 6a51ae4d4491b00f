/*
 * Reads and writes PMF bitmap fonts in two binary layouts: version 1.0.0 stores each glyph's code
 * followed by its own packed pixels, while version 1.1.0 stores code/alias pairs followed by one
 * packed image strip holding all unaliased glyphs side by side. The static entry points are
 * synchronized on the class and cache fonts loaded by file name, then delegate to one shared
 * decoder instance. Loading reads the header into instance fields, then reads the glyph section
 * for the header's version and builds a PMFFont; saving mirrors this order. The instance fields
 * are scratch state passed from the header step to the glyph step and are cleared afterwards, so
 * one instance must handle one font at a time.
 */
package com.zalnoren.mgui.utils.font.pmf;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PMFDecoder{
    /**
     * Header version tags; loading and saving pick the glyph layout by exact match on one of these
     * values, and any other value raises an Error.
     */
    public static final int VER_1_0_0 = 0x00010000;
    public static final int VER_1_1_0 = 0x00010100;
	
    /**
     * Created lazily by getShared and replaceable through setShared; every static load and save
     * goes through it.
     */
    protected static PMFDecoder shared;
    /**
     * Cache of decoded fonts keyed by file name, filled only by getFont(String); fonts loaded from
     * a stream are never cached.
     */
    protected static Hashtable fonts = new Hashtable(3);

    static boolean DEBUG_FONTS = Boolean.getBoolean("mgui.fonts.debug");
    static boolean NEW_PMF_VERSION = Boolean.getBoolean("mgui.fonts.pmf.new");
    /**
     * Passed to PMFFont only for version 1.0.0 fonts; version 1.1.0 always passes false.
     */
    public static boolean keepOldGlyphs = Boolean.getBoolean("mgui.fonts.pmf.keepglyphs");

    /**
     * Header values filled by loadFontHeader and read by the glyph loaders; descent is derived as
     * height minus ascent, not read.
     */
    protected int fontVersion;
    protected String fontName;
    protected int fontType;
    protected int fontSize;
    protected int encoding;
    protected int height;
    protected int ascent;
    protected int descent;
    protected int bpp;
    protected int glyphCount;
    /**
     * Fixed advance shared by all glyphs; 0 means a per-glyph width table follows in the header.
     */
    protected int width;
    protected int[] widthTable;
    protected int maxAdvance;
    protected int reservedCount;
    protected PMFFont.Glyph[] glyphs;
    
    public static synchronized PMFDecoder getShared () {
        return shared == null ? shared = new PMFDecoder() : shared;
    }
    
    public static synchronized void setShared(PMFDecoder decoder) {
        shared = decoder;
    }

    protected int[] glyphCodes = null;
    protected int[] aliases = null;
    protected int mapWidth = 0;
    protected byte[] mapData = null;

    /**
     * On a cache miss the file is opened, decoded and stored. Any Throwable, including the Error
     * for an unsupported version, is swallowed and only logged in debug mode, leaving the result
     * null; the file stream is closed in every case.
     */
    public static synchronized Font getFont (String fileName) {
		Font result = (Font) fonts.get(fileName);
		if(result == null) {
			BufferedInputStream stream = null;
			try {
				stream = new BufferedInputStream(new FileInputStream(new File(fileName)));
				result = getFont(stream);
				fonts.put(fileName, result);
			} catch (Throwable t) {
				if(DEBUG_FONTS) PGUIUtilities.log(4, "getFont", t);
			} finally {
				StreamUtils.closeStream(stream);
			}
		}
 
		return result;
    }

    /**
     * Returns null for a null stream or when decoding fails. The caller keeps ownership of the
     * stream, which is not closed here.
     */
    public static synchronized Font getFont (InputStream stream) {
		Font result = null;

		if(stream != null){
			if (!(stream instanceof BufferedInputStream)) {
				stream = new BufferedInputStream(stream);
			}
			result = getShared().loadFont(stream);
		}
        return result;
    }

    public static synchronized void saveFont (OutputStream stream, PMFFont font) {
        saveFont (stream, font, NEW_PMF_VERSION ? VER_1_1_0 : VER_1_0_0);
    }

    /**
     * The stream is closed after writing, so callers cannot append more data to it.
     */
    public static synchronized void saveFont (OutputStream stream, PMFFont font, int version) {
        if (stream != null && font != null) {
            DataOutputStream dataStream = new DataOutputStream(stream);
            getShared().saveFont(dataStream, font, version);
            StreamUtils.closeStream(dataStream);
        }
    }

    /**
     * Returns null on an IOException and for a version 1.1.0 font whose map width is 0, because
     * mapData then stays null. For version 1.0.0 the code range is the last glyph's code plus one,
     * e.g. codes 32..126 give 127; the loader rejects Integer.MAX_VALUE, so the addition cannot
     * overflow.
     */
    public Font loadFont (InputStream stream) {
        PMFFont result = null;
        
        try {
            loadFontHeader(stream);
            switch (fontVersion) {
            case VER_1_0_0: {
                loadGlyphData(stream);
                result = new PMFFont(fontName, encoding, fontSize, fontType, height, width, ascent, maxAdvance, bpp, widthTable, glyphs, glyphs[glyphs.length - 1].glyphCode + 1, keepOldGlyphs);
                break;
            }
            case VER_1_1_0: {
                loadGlyphData1(stream);
                if (mapData != null) {
                    // Codes are masked to 0..65535 when read, so maxCode + 1 always fits in an
                    // int.
                    int maxCode = glyphCodes[glyphCodes.length - 1];
                    result = new PMFFont(fontName, encoding, fontSize, fontType, height, width, ascent, maxAdvance, bpp, glyphCodes, aliases, widthTable, mapWidth, mapData, maxCode + 1, false);
                }
                break;
            }
            default: {
                throw new Error("PMF font with unsupported version : " + Integer.toHexString(fontVersion));
            }
            }
        } catch (IOException e) {
            if(DEBUG_FONTS){
                PGUIUtilities.log(4, "loadFont", e);
            }
        } finally {
            // no temporary data should be left
            glyphs = null;
            widthTable = null;
            fontName = null;
            mapData = null;
            glyphCodes = null;
            aliases = null;
            mapWidth = 0;
        }
        return result;
    }

    public void saveFont (DataOutputStream stream, PMFFont font) {
        saveFont (stream, font, NEW_PMF_VERSION ? VER_1_1_0 : VER_1_0_0);
    }

    /**
     * The header must be written first: it computes glyphCount, which saveGlyphData1 uses to size
     * glyphCodes.
     */
    public void saveFont(DataOutputStream stream, PMFFont font, int fontVersion) {
        try {
            saveFontHeader(stream, font, fontVersion);
            switch (fontVersion) {
            case VER_1_0_0: {
                saveGlyphData(stream, font);
                break;
            }
            case VER_1_1_0: {
                saveGlyphData1(stream, font);
                break;
            }
            default: {
                throw new Error("PMFFont with unsupported version : " + Integer.toHexString(fontVersion));
            }
            }
        } catch (IOException e) {
            if (DEBUG_FONTS) {
                PGUIUtilities.log(4, "saveFont", e);
            }
        } finally {
            // no temporary data should be left
            glyphs = null;
            widthTable = null;
            fontName = null;
        }
    }

    /**
     * Field order is version, name, style, size, encoding, height, ascent, bpp, glyph count,
     * width, an optional width table, then a reserved byte count and those bytes.
     */
    protected void loadFontHeader (InputStream stream) throws IOException {
        fontVersion = StreamUtils.readInt(stream, false);
        fontName = StreamUtils.readUTF(stream);
        fontType = StreamUtils.readInt(stream, false);
        fontSize = StreamUtils.readInt(stream, false);
        encoding = StreamUtils.readInt(stream, false);
        height = StreamUtils.readInt(stream, false);
        ascent = StreamUtils.readInt(stream, false);
        descent = height - ascent;
        bpp = StreamUtils.readInt(stream, false);
        glyphCount = StreamUtils.readInt(stream, false);
        if(DEBUG_FONTS){
            PGUIUtilities.log(4, "loadFontHeader(ver:" + fontVersion + "," + fontName + fontSize + Font.getStyleSuffix(fontType) + ", bpp=" + bpp + ", glyphs=" + glyphCount + ")");
        }
        // Checked before glyphCount is used to size any array.
        if (glyphCount < 1) throw new IOException("Invalid number of glyphs: " + glyphCount);
        if (height < 0) throw new IOException("Invalid font height: " + height);
        if (bpp < 1 || bpp > 8) throw new IOException("Invalid bits per pixel: " + bpp);
        width = StreamUtils.readInt(stream, false);
        if (width < 0) throw new IOException("Invalid font width: " + width);
        // Proportional font: one advance per glyph follows, and maxAdvance becomes the largest,
        // e.g. widths 3, 7, 5 give 7.
        if (width == 0) {
            widthTable = new int[glyphCount];
            maxAdvance = 0;
            for (int ig=0; ig < glyphCount; ig++) {
                int adv = StreamUtils.readInt(stream, false);
                if (adv < 0) throw new IOException("Invalid glyph width: " + adv);
                widthTable[ig] = adv;
                maxAdvance = adv > maxAdvance ? adv : maxAdvance;
            }
        } else {
            // Monospace font: the table is still filled so later code can index widths the same
            // way for both kinds.
            widthTable = new int[glyphCount];
            for (int ig=0; ig < glyphCount; ig++) {
                widthTable[ig] = width;
            }
            maxAdvance = width;
        }
        // The reserved bytes follow the count and are skipped without being read.
        reservedCount = StreamUtils.readInt(stream, false);
        if(reservedCount > 0){
            stream.skip(reservedCount); // skip the reserved bytes
        }
    }

    /**
     * For each glyph the code is followed by width times height pixels packed at bpp bits each,
     * pixels * bpp / 8 bytes with integer division. A 5x8 glyph at bpp 2 has 40 pixels, so 10
     * bytes are read into the front of a 40-byte array and then expanded in place to one byte per
     * pixel. Zero-width glyphs have no pixel data.
     */
    protected void loadGlyphData (InputStream stream) throws IOException {
        glyphs = new PMFFont.Glyph[glyphCount];
        
        for (int g = 0; g < glyphCount; g++) {
            PMFFont.Glyph curGlyph = new PMFFont.Glyph();
            curGlyph.glyphCode = StreamUtils.readInt(stream, false);
            // Rejecting Integer.MAX_VALUE keeps the glyphCode + 1 range computation in loadFont
            // from overflowing.
            if (curGlyph.glyphCode < 0 || curGlyph.glyphCode == Integer.MAX_VALUE) {
                throw new IOException("Invalid glyph code: " + curGlyph.glyphCode);
            }
            curGlyph.height = height;
            curGlyph.width = (width == 0) ? widthTable[g] : width;
            int uncompressedSize = areaOf(curGlyph.width, curGlyph.height);
            // The product is computed in long so large glyphs cannot overflow before the division
            // by 8.
            int compressedSize = (int) ((long) uncompressedSize * bpp / 8);
            curGlyph.glyphData = new byte[uncompressedSize]; 
            if (curGlyph.width > 0) {
                StreamUtils.readFully(stream, curGlyph.glyphData, 0, compressedSize);
                StreamUtils.expandInByteArray(curGlyph.glyphData, compressedSize, (byte)bpp);
            }
            glyphs[g] = curGlyph;
        }
    }
    
    protected void loadGlyphData1 (InputStream stream) throws IOException {
        // read code pairs: glyphCode, aliasChar
        glyphCodes = new int[glyphCount];
        aliases = new int[glyphCount];
        for (int g = 0; g < glyphCount; g++) {
            // NOTE: the binary format do not support glyph codes > 65535!
            glyphCodes[g] = StreamUtils.readShort(stream, false) & 0xFFFF;
            // The alias is kept signed so -1 survives; the saver gives only glyphs with alias -1
            // their own columns in the image strip.
            aliases[g] = StreamUtils.readShort(stream, false);
        }

        // read map width
        mapWidth = StreamUtils.readInt(stream, false);
        if(DEBUG_FONTS){
            PGUIUtilities.log(4, "[loadGlyphData1] mapWidth=" + mapWidth);
        }
        
        // With a zero map width no pixel data follows and mapData stays null.
        if (mapWidth > 0) {
            // read glyph map
            int uncompressedSize = areaOf(mapWidth, height);
            mapData = new byte[uncompressedSize]; 
            int compressedSize = (int) ((long) uncompressedSize * bpp / 8);
            // read compressed glyph map data
            StreamUtils.readFully(stream, mapData, 0, compressedSize);
            StreamUtils.expandInByteArray(mapData, compressedSize, (byte)bpp);
        }
    }

    /**
     * Multiplies in long and rejects negative sides or products beyond int range, e.g. 70000 x
     * 40000 = 2,800,000,000 throws an IOException instead of wrapping to a negative size.
     */
    private static int areaOf(int w, int h) throws IOException {
        long size = (long) w * h;
        if (w < 0 || h < 0 || size > Integer.MAX_VALUE) {
            throw new IOException("Invalid glyph dimensions: " + w + "x" + h);
        }
        return (int) size;
    }

    /**
     * Only non-null glyphs with positive width are counted; the width table and both glyph
     * sections skip the others in the same array order, so the written count matches what the
     * loader will read.
     */
    protected void saveFontHeader(DataOutputStream stream, PMFFont font, int version) throws IOException {
        if (font.fontGlyphs == null) throw new Error("Font must have glyphs!");
        
        // remember version to be used further
        fontVersion = version;
        
        // calculate glyph count
        glyphCount = 0;
        for (int j = 0; j < font.fontGlyphs.length; j++) {
            PMFFont.Glyph glyph = font.fontGlyphs[j];
            glyphCount = (glyph != null && glyph.width > 0) ? glyphCount + 1 : glyphCount;
        }
        
        if(DEBUG_FONTS){
            PGUIUtilities.log(4, "[saveFontHeader] " + font.name + ", bpp=" + font.bpp + ", glyphCount=" + glyphCount);
        }

        // write header
        stream.writeInt(fontVersion);
        stream.writeUTF(font.name);
        stream.writeInt(font.style);
        stream.writeInt(font.size);
        stream.writeInt(font.encoding);
        stream.writeInt(font.height);
        stream.writeInt(font.ascent);
        stream.writeInt(font.bpp);
        stream.writeInt(glyphCount);
        stream.writeInt(font.width);
        if (font.width == 0) {
            for (int j = 0; j < font.fontGlyphs.length; j++) {
                PMFFont.Glyph glyph = font.fontGlyphs[j];
                if (glyph != null && glyph.width > 0) {
                    stream.writeInt(glyph.width);
                }
            }
            
        }
        // Always 0 here, so no reserved data is written.
        reservedCount = 0;
        stream.writeInt(reservedCount);
        if(reservedCount > 0) {
            for(int r=0; r < reservedCount; r++) stream.writeInt(0);
        }
    }

    /**
     * A glyph without pixel data is written as an all-zero image of width times height pixels, so
     * the loader still reads the byte count it expects.
     */
    protected void saveGlyphData(DataOutputStream stream, PMFFont font) throws IOException {
        if (font.fontGlyphs == null) throw new Error("Font must have glyphs!");

        for (int j = 0; j < font.fontGlyphs.length; j++) {
            PMFFont.Glyph glyph = font.fontGlyphs[j];
            if (glyph != null && glyph.width > 0) {
                stream.writeInt(glyph.glyphCode);
                byte[] glyphData = glyph.glyphData != null ? glyph.glyphData : new byte[areaOf(glyph.width, font.height)];
                byte[] data = StreamUtils.compressByteArray(glyphData, (byte)font.bpp);
                stream.write(data);
            }
        }
    }
    
    /**
     * Glyph codes are cast to 16 bits when written, which matches the unsigned short the loader
     * reads.
     */
    protected void saveGlyphData1(DataOutputStream stream, PMFFont font) throws IOException {
        if (font.fontGlyphs == null) throw new Error("Font must have glyphs!");

        int maxGlyphs = 0;
        
        // write codepair map (glyphCode, aliasChar)
        // at the same time fill a temporary glyphCodes array
        glyphCodes = new int[glyphCount];
        for (int j = 0; j < font.fontGlyphs.length; j++) {
            PMFFont.Glyph glyph = font.fontGlyphs[j];
            if (glyph != null && glyph.width > 0) {
                glyphCodes[maxGlyphs ++] = glyph.glyphCode;
                stream.writeShort((short)glyph.glyphCode);
                // aliasChar is written as a signed short
                stream.writeShort((short)glyph.aliasChar);
            }
        }
        
        if(DEBUG_FONTS && glyphCount != maxGlyphs) {
            PGUIUtilities.log(4, "[saveGlyphData1] Warning: glyphCount=" + glyphCount + ", maxGlyphs=" + maxGlyphs);
        }

        // calculate and write map width
        if(DEBUG_FONTS) PGUIUtilities.log(4, "[saveGlyphData1] width=" + width + ", font.widthTable=" + font.widthTable);
        mapWidth = 0;
        // Only glyphs with alias -1 take columns in the strip. With unaliased widths 4 and 6 and
        // one aliased glyph of width 5, mapWidth is 10. widthTable is indexed in parallel with
        // fontGlyphs.
        if(font.width == 0) {
            for (int j = 0; j < font.widthTable.length; j++) {
                PMFFont.Glyph glyph = font.fontGlyphs[j];
                if (glyph != null && glyph.aliasChar == -1) {
                    mapWidth += font.widthTable[j];
                }
            }
        } else {
            // Without a width table every glyph is assumed to be font.width wide; 10 written
            // glyphs of width 6 with 2 aliased give 60 - 12 = 48.
            if(font.widthTable == null) {
                mapWidth = maxGlyphs * font.width;
                // if it is a monospace font there must be no aliases but check it 'just in case'
                for (int j = 0; j < font.fontGlyphs.length; j++) {
                    PMFFont.Glyph glyph = font.fontGlyphs[j];
                    if (glyph != null && glyph.aliasChar != -1) {
                        mapWidth -= font.width;
                    }
                }
            } else for (int j = 0; j < font.widthTable.length; j++) {
                PMFFont.Glyph glyph = font.fontGlyphs[j];
                if (glyph != null && glyph.aliasChar == -1) {
                    mapWidth += font.widthTable[j];
                }
            }
        }
        
        // calculate and write compressed image map data
        if(DEBUG_FONTS) PGUIUtilities.log(4, "[saveGlyphData1] mapWidth=" + mapWidth + ", mapHeight=" + font.height);
        // The strip is row-major: row y of a glyph starting at column xPos goes to y * mapWidth +
        // xPos; with mapWidth 10 and xPos 4, row 2 starts at offset 24.
        mapData = new byte[mapWidth * font.height];
        int xPos = 0;
        int glyphIndex = 0;
        for (; glyphIndex < font.fontGlyphs.length; glyphIndex++) {
            int glyphWidth = font.widthTable == null ? font.width : font.widthTable[glyphIndex];
            PMFFont.Glyph glyph = font.fontGlyphs[glyphIndex];
            if (glyph != null && glyph.aliasChar == -1) {
                byte[] data = glyph.glyphData;
                if (glyphWidth > 0 && data != null && data.length > 0) {
                    for(int y=0; y < font.height; y++) {
                        // Glyph pixels are row-major with a row length of glyphWidth, one byte per
                        // pixel.
                        System.arraycopy(data, y * glyphWidth, mapData, y * mapWidth + xPos, glyphWidth);
                    }
                }
                // mapWidth counts the glyph with or without data, so its columns are kept
                xPos += glyphWidth;
            }
        }
        // Written after the code pairs, matching the order loadGlyphData1 reads.
        stream.writeInt(mapWidth);
        byte[] data = StreamUtils.compressByteArray(mapData, (byte)font.bpp);
        stream.write(data);
        // no temporary data should be left
        mapData = null;
        data = null;
    }

}
