package com.zalnoren.mgui.overlay.mrdp;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.utils.font.pmf.PMFDecoder;
import com.zalnoren.mgui.utils.mrdp.ServerSession;

import java.io.InputStream;

/**
 * Wrapper for PMF decoder for mRDP fonts.
 * 
 */
public class MRDPFontDecoder extends PMFDecoder {
    /** A reference to shared server session. */
    ServerSession server;
    
    /**
     *  Constructor.
     */
    public MRDPFontDecoder(ServerSession server) {
        this.server = server;
    }
    /**
     * Loads font using specified input stream. In case of any error the method will return null.
     * 
     * @param stream the input stream to read font data.
     * @return loaded font or null if error occurs.
     */
    public Font loadFont(InputStream stream) {
        FontImpl font = null;
        try {
            loadFontHeader(stream);
            // Only these two header versions are decoded; any other throws an Error, which the
            // catch below logs, so null is returned.
            if (fontVersion == 65536) {
                loadGlyphData(stream);
                font = new FontImpl(server, fontName, encoding, fontSize, fontType,
                        height, width, ascent,
                        maxAdvance, bpp, widthTable, glyphs,
                        glyphs[glyphs.length - 1].glyphCode + 1, false);
            } else if (fontVersion == 65792) {
                loadGlyphData1(stream);
                int nextCode =
                    glyphCodes[glyphCodes.length - 1] + 1;
                font = new FontImpl(server, fontName, encoding, fontSize, fontType, 
                        height, width, ascent, 
                        maxAdvance, bpp, glyphCodes, widthTable, 
                        mapWidth, mapData, nextCode);
            } else {
                throw new Error("Font version " + fontVersion + " not supported!");
            }
        } catch (Throwable e) {
            PGUIUtilities.log(1, e.getMessage(), e);
        } finally {
            // These decoder fields are cleared even on failure, so the decoder does not keep data
            // that was handed to the font.
            glyphs = null;
            widthTable = null;
            fontName = null;
        }
        return font;
    }
}
