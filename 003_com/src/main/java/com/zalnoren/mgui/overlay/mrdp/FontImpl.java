/*
 * Font that mirrors itself to a remote ServerSession: each instance takes a new id from a static
 * counter, and both constructors send a font-create message straight away, logging rather than
 * throwing on failure. INDEX_FONT records per font whether the server has it; clearStates sets
 * every entry to FALSE so the next sendCurrentState sends again, and dispose tells the server to
 * drop the id and forgets the entry.
 */
package com.zalnoren.mgui.overlay.mrdp;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.font.pmf.PMFFont;
import com.zalnoren.mgui.utils.mrdp.ServerSession;

import java.io.IOException;
import java.util.Vector;

public class FontImpl extends PMFFont {

    /**
     * Ids start at 1 for the first instance and grow by one for each new font.
     */
    static int NEXTID = 0;
    int id = ++NEXTID;
    ServerSession server;
    /**
     * Set only by the glyph constructor; the bitmap constructor leaves it null, and that null is
     * what sendCurrentState then sends.
     */
    Glyph[] originalGlyphs;
    static Hashtable INDEX_FONT = new Hashtable(10);

    public FontImpl(ServerSession server, String name, int encoding, int size, int style, int height, int width,
            int ascent, int maxAdvance, int bpp, int[] widthTable, Glyph[] glyphs, int unknChar, 
            boolean conv) {
        
        super(name, encoding, size, style, height, width, ascent, maxAdvance, bpp, widthTable, glyphs, unknChar, false);
        
        originalGlyphs = glyphs;
        this.server = server;
        try {
            sendCurrentState();
        } catch (Throwable e) {
            PGUIUtilities.log(1, "", e);
        }
    }

    public FontImpl(ServerSession server, String name, int encoding, int size, int style, 
            int height, int width, int ascent, int maxAdvance, int bpp, 
            int[] widthTable, int[] indexTable, int imgWidth, byte[] data, int unknChar) {
        
        super(name, encoding, size, style, height, width, ascent, maxAdvance, bpp, 
                widthTable, null, indexTable, imgWidth, data, unknChar, false);
        
        this.server = server;
        try {
            sendCurrentState();
        } catch (Throwable e) {
            PGUIUtilities.log(1, "", e);
        }
        
    }

    /**
     * Keeps the low 8 bits of each map pixel, so 0xFF123456 becomes 0x56.
     */
    public byte[] getMapData() {
        int[] ints = glyphImageMap.getImageData();
        byte[] bts = new byte[ints.length];
        for (int i = 0; i < ints.length; i++) {
            bts[i] = (byte) (0xFF & ints[i]);
        }
        return bts;
    }

    /**
     * The server is told first; a failure there is logged and local cleanup still runs.
     */
    public void dispose() {
        try {
            server.sendGraphicsDispose(true, id);
        } catch (Throwable t) {
            PGUIUtilities.log(1, t.getMessage(), t);
        }
        INDEX_FONT.remove(this);
        super.dispose();
    }

    /**
     * Only Boolean.TRUE counts; a FALSE left by clearStates or a missing entry means not sent.
     */
    protected boolean isSent() {
        return INDEX_FONT.get(this) == Boolean.TRUE;
    }

    protected void sendCurrentState() throws IOException {
        if (isSent())
            return;
        // Marked before sending, so if the send throws, the font is not retried until clearStates
        // resets it.
        INDEX_FONT.put(this, Boolean.TRUE);
        
        server.sendFontCreate(false, 
                id, EnvImpl.STRING_ENCODING_TYPE, name.getBytes(EnvImpl.STRING_ENCODING), encoding, size, style,
                height, width, ascent, maxAdvance, bpp, 
                widthTable.length, widthTable, originalGlyphs);
    }

    /**
     * Keeps every key and sets it to FALSE, so each font is sent again on its next
     * sendCurrentState.
     */
    protected static void clearStates() {
        Vector v = INDEX_FONT.getKeysAsVector();
        if (v != null && v.size() > 0) {
            for (int i = v.size() - 1; i >= 0; i--) {
                INDEX_FONT.put(v.elementAt(i), Boolean.FALSE);
            }
        }
    }

}
