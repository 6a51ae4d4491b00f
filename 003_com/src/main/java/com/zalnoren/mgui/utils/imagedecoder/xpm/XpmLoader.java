/*
 * Decodes XPM text images into an array of ARGB pixels and has the shared environment build an
 * Image from it. A call enters through getImage with a file path, URL or stream. init opens the
 * source, checks a static cache for paths and URLs, and passes a buffered stream to the parser.
 * The parser reads trimmed lines in a fixed order: an optional comment, the declaration line, the
 * hints line, one line per color, then quoted pixel rows. Color codes of up to three characters
 * are packed into ints and mapped to colors by the int-to-int hash table built into this class,
 * which hashIntInt resets before the color table is read.
 */
package com.zalnoren.mgui.utils.imagedecoder.xpm;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoder;
import com.zalnoren.mgui.utils.imagedecoder.ImageDecoderAbortError;
import com.zalnoren.mgui.utils.imagedecoder.ImageFormatException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;

public class XpmLoader extends ImageDecoder {

    /**
     * Stream being parsed. getImage(BufferedInputStream) sets it, and it is closed afterwards only
     * when shouldCloseStream is set.
     */
    protected BufferedInputStream input;

    /**
     * Cache shared by all instances, keyed by path String or URL. It holds the decoded Image, or
     * Boolean.FALSE for a source that failed, and is created on the first non-stream request.
     */
    static com.zalnoren.mgui.utils.Hashtable images;

    /**
     * True only when init opened the stream itself from a path or URL; a stream passed in by a
     * caller is left open.
     */
    private boolean shouldCloseStream;

    private Image image;

    /**
     * Decoded pixels in row-major order, one ARGB int per pixel, width * height long.
     */
    private int[] data;

    private BufferedReader inputData;

    /**
     * Counts readLine calls, including the one that reaches end of input; it only feeds error
     * messages.
     */
    private int lineNo = 0;

    private int nColors = 0;

    /**
     * Number of characters naming one color, both in the color table and in each pixel. It is at
     * most 3, so a code packed at 8 bits per character fits in an int.
     */
    private int charsPerPixel = 0;

    /**
     * Current trimmed line, or null once the reader is exhausted.
     */
    private String line;

    /**
     * Returned by getRgb for an unknown name. Its sign bit never occurs among the table's 24-bit
     * values, so it can't be confused with a color.
     */
    public static final int NOT_FOUND = 0x80000000;

    public Image getImage(URL aURL) {
        Image image = init(aURL);
        clearDecoder();
        return image;
    }

    public Image getImage(InputStream is) {
        Image image = init(is);
        clearDecoder();
        return image;
    }

    public Image getImage(String url) {
        Image image = init(url);
        clearDecoder();
        return image;
    }

    /**
     * Returns null for a null argument, for a cached failure, or when a file or URL can't be
     * opened or parsed. Only stream input lets a format error escape to the caller.
     */
    protected Image init(Object urlOrStream) {
        boolean bShouldCloseStream = false;
        BufferedInputStream is = null;
        if (urlOrStream != null) {
            if (urlOrStream instanceof InputStream) {
                is = new BufferedInputStream((InputStream) urlOrStream);
            } else {
                // The key could be a file name or url
                if (images != null) {
                    // A hit returns without reopening the source. A cached Boolean.FALSE makes
                    // repeated requests for a missing or broken file return null at once.
                    Object value = images.get(urlOrStream);
                    if (value != null) {
                        return (value instanceof Image) ? (Image) value : null;
                    }
                } else {
                    images = new com.zalnoren.mgui.utils.Hashtable(5);
                }
                if (urlOrStream instanceof String) {
                    bShouldCloseStream = true;
                    try {
                        is = new BufferedInputStream(new FileInputStream(
                                new File((String) urlOrStream)));
                    } catch (FileNotFoundException e) {
                        if (is != null) {
                            closeStream(is);
                        }
                        images.put(urlOrStream, Boolean.FALSE);
                        return null;
                    }
                } else if (urlOrStream instanceof URL) {
                    bShouldCloseStream = true;
                    try {
                        is = new BufferedInputStream(((URL) urlOrStream)
                                .openStream());
                    } catch (IOException e) {
                        System.err.println("URL not found " + e);
                        if (is != null) {
                            closeStream(is);
                        }
                        images.put(urlOrStream, Boolean.FALSE);
                        return null;
                    }
                }
            }

            // Copied into the field so that closeStream, run in getImage's finally block, knows
            // whether this decoder owns the stream.
            shouldCloseStream = bShouldCloseStream;
            Image image = null;
            try {
                // is is typed BufferedInputStream, so overload resolution picks
                // getImage(BufferedInputStream), the parsing entry, rather than looping back
                // through getImage(InputStream).
                image = getImage(is);
            } catch (ImageFormatException e) {
                // Env.createImage tries the next decoder only when a stream fails with an exception.
                if (urlOrStream instanceof InputStream) {
                    throw e;
                }
            }
            // Streams have no stable key and are never cached. For paths and URLs a null result is
            // stored as Boolean.FALSE, because the lookup above treats only a non-null value as a
            // hit.
            if (!(urlOrStream instanceof InputStream)) {
                images
                        .put(
                                urlOrStream,
                                image == null ? (Object) Boolean.FALSE
                                        : (Object) image);
            }
            return image;
        }
        return null;
    }

    /**
     * Swallows any close failure, so cleanup after a failed open can't replace the null result
     * returned by init.
     */
    public static void closeStream(InputStream is) {
        if (is != null) {
            try {
                is.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    public void closeStream() {
        if (shouldCloseStream && input != null) {
            try {
                input.close();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    protected void clearDecoder() {
        // hook for subclasses
    }

    /**
     * Runs the parser and closes an owned stream in the finally block, whatever the outcome, then
     * builds the Image from data. An ImageDecoderAbortError passes through unchanged; any other
     * failure surfaces as ImageFormatException.
     */
    public Image getImage(BufferedInputStream is) {
        input = is;

        try {
            loadImage();
        } catch (Throwable e) {
            if (e instanceof ImageDecoderAbortError) {
                throw (ImageDecoderAbortError) e;
            }
            throw new ImageFormatException("Image or file corrupted! "
                    + e.getMessage());
        } finally {
            closeStream();
        }

        if (data == null) {
            throw new ImageFormatException(
                    "Image or file corrupted: data is null!");
        }

        image = Env.getShared().createImage(data, width, height, width);
        image.setImageData((int[]) null, 32);

        return image;
    }

    /**
     * Limits what callers see to ImageFormatException or ImageDecoderAbortError. When
     * Env.DEBUG_DECODER is set, the original throwable is logged before it is wrapped.
     */
    public void loadImage() {
        try {
            _loadImage();
        } catch (Throwable e) {
            if (image != null) {
                image.setImageData(data, 64);
            }

            if (e instanceof ImageDecoderAbortError) {
                throw (ImageDecoderAbortError) e;
            }

            if (Env.DEBUG_DECODER) {
                PGUIUtilities.log(1, "", e);
            }

            throw new ImageFormatException("Image or file corrupted! "
                    + e.getMessage());
        }
    }

    public boolean isAnimatedImage() {
        return false;
    }

    public void setImageData() {
        if (image != null) {
            image.setImageData(data, 32);
        }
    }

    /**
     * The order matters: each step starts from the line the previous step left in line. hashIntInt
     * must empty the color table before readColorTable fills it and readPixels reads it.
     */
    private void _loadImage() throws Exception {

        // InputStreamReader here decodes with the platform default charset.
        inputData = new BufferedReader(new InputStreamReader(input));

        checkForHeader();

        skipLineStartingWith("static char");

        readHintsLine();
        hashIntInt();
        readColorTable();
        readPixels();
    }

    private void checkForHeader() throws Exception {
        readLine();

        if (line != null) {
            if (line.startsWith("/*") && line.endsWith("*/")) {
                line.substring(2).trim();
                readLine();
            }
        }
    }

    /**
     * Throws at end of input. A current line that doesn't start with substr is kept as it is, so
     * input without a declaration line still parses.
     */
    private void skipLineStartingWith(String substr) throws Exception {
        if (line == null) {
            throw new Exception("Invalid Xpm format, line: " + lineNo);
        } else if (line.startsWith(substr)) {
            readLine();
        }
    }

    /**
     * Parses the first quoted string as width, height, color count and characters per pixel. For
     * example, "16 16 2 1" gives a 16x16 image with two one-character codes; tokens after the
     * fourth are ignored.
     */
    private void readHintsLine() throws Exception {
        if (line != null) {
            // Only one comment line is skipped here. A second comment in a row stays current and
            // fails the quote check below.
            if (line.startsWith("/*") && line.endsWith("*/")) {
                readLine();
            }
        }

        if (line == null) {
            throw new Exception("Invalid Xpm format: unexpected EOF, line: "
                    + lineNo);
        }

        int i0 = line.indexOf('"');
        int i1 = line.lastIndexOf('"');

        if (i0 >= 0 && i1 >= 0 && i1 > i0) {
            String str = line.substring(i0 + 1, i1);
            StringTokenizer st = new StringTokenizer(str);

            if (st.countTokens() < 4) {
                throw new Exception("Invalid Xpm format: hints line: " + lineNo);
            }

            try {
                width = Integer.parseInt(st.nextToken());
                height = Integer.parseInt(st.nextToken());
                nColors = Integer.parseInt(st.nextToken());
                charsPerPixel = Integer.parseInt(st.nextToken());
            } catch (Exception ex) {
                throw new Exception("Invalid Xpm format: hints line: " + lineNo);
            }

            // The inherited checkImage validates width and height before readPixels sizes its
            // buffer from them.
            checkImage(width, height);

            if (nColors < 0) {
                throw new Exception("Invalid Xpm format: hints line: " + lineNo);
            }

            if (charsPerPixel > 3) {
                throw new Exception(
                        "Invalid Xpm format: Can only handle up to 3 chars per pixels");
            }
        } else {
            throw new Exception("Invalid Xpm format: hints line: " + lineNo);
        }
    }

    /**
     * Each color line holds the code characters right after the opening quote, followed by
     * key/value tokens. Only the value after the c key is stored, so a line without c defines
     * nothing, and its pixels later become opaque black.
     */
    private void readColorTable() throws Exception {
        for (int i = 0; i < nColors; i++) {
            readLine();
            if (line != null) {
                if (line.startsWith("/*") && line.endsWith("*/")) {
                    // skip comment line
                    readLine();
                }
            }

            if (line == null) {
                throw new Exception(
                        "Invalid Xpm format: unexpected EOF, line: " + lineNo);
            }

            int i0 = line.indexOf('\"');
            if (i0 < 0) {
                throw new Exception(
                        "Invalid Xpm format: color table, line: " + lineNo);
            }

            String str = line.substring(i0 + 1);

            int chr;

            chr = 0;
            // Packs the code at 8 bits per character. With two characters per pixel, "ab" gives
            // (0x61 << 8) + 0x62 = 0x6162; readPixels builds its keys the same way.
            for (int j = 0; j < charsPerPixel; j++) {
                char x = str.charAt(j);
                chr = (chr << 8) + x;
            }

            str = line.substring(i0 + 1 + charsPerPixel);

            // Commas and quotes are delimiters, so the trailing ", at the end of the line never
            // reaches the color value.
            StringTokenizer st = new StringTokenizer(str, " \"\t\n\r,");

            int r = 0;
            while (st.hasMoreTokens() && r < 2) {
                String key = st.nextToken();
                switch (r) {
                case 0:
                    if (key.equals("c")) {
                        r++;
                    }
                    break;
                // All remaining tokens are joined with single spaces, so multi-word names like
                // dark slate gray match the name table. Any keys after c are joined in too, so the
                // c pair has to end the line for a hex value to keep the 7 or 13 characters
                // parseColor expects.
                case 1:
                    String cval = key;
                    while (st.hasMoreTokens()) {
                        String nextTok = st.nextToken();
                        cval += ' ' + nextTok;
                    }

                    // put may grow the table first. A repeated code overwrites the earlier color
                    // without raising count.
                    this.put(chr, parseColor(cval));
                    r++;
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Fills data row after row from quoted lines until width * height pixels are set. The line
     * after the last row is never read.
     */
    private void readPixels() throws Exception {
        int[] colorCode = new int[1];

        readLine();
        if (line != null) {
            if (line.startsWith("/*") && line.endsWith("*/")) {
                // skip comment line
                readLine();
            }
        }

        if (line == null) {
            throw new Exception("Invalid Xpm format: EOF at line: " + lineNo);
        }

        // The new array starts zero-filled, so if input ends before all rows arrive, the remaining
        // pixels stay 0, the same value parseColor gives for none.
        int dataLen = width * height;
        data = new int[dataLen];
        int dataIndex = 0;

        line: while (line != null) {
            int i0 = line.indexOf('"');
            int i1 = line.lastIndexOf('"');

            // Using lastIndexOf lets a row end in ", or "}; while the quotes still enclose only
            // the pixel characters.
            if (i0 >= 0 && i1 >= 0 && i1 > i0) {
                String str = line.substring(i0 + 1, i1);

                // A row whose length isn't a multiple of charsPerPixel, or one that would run past
                // dataLen, throws inside this loop. loadImage then reports it as a corrupt image.
                for (int i = 0; i < str.length();) {
                    int key = 0;

                    for (int pix = 0; pix < charsPerPixel; pix++, i++) {
                        key = (key << 8) + str.charAt(i);
                    }

                    // An unknown code becomes opaque black. A found color may itself be 0, which
                    // is why get reports presence separately from the value.
                    data[dataIndex++] = get(key, colorCode) ? colorCode[0]
                            : 0xFF000000;
                }

                if (dataIndex >= dataLen) {
                    break line;
                }
            } else {
                throw new Exception("Invalid Xpm format: line: " + lineNo);
            }

            readLine();
        }
    }

    private void readLine() {
        line = null;

        try {
            line = inputData.readLine();
        } catch (IOException ex) {
            throw new ImageFormatException("Image or file corrupted! "
                    + ex.getMessage());
        }

        if (line != null) {
            line = line.trim();
        }
        lineNo += 1;
    }

    /**
     * Converts an XPM color value to ARGB. Hex forms are forced opaque, none gives 0, and known
     * names come from the table. Anything else, including hex of another length, stays opaque
     * black 0xFF000000.
     */
    private int parseColor(String cDef) {
        int argb = 0xff000000;
        if (cDef.charAt(0) == '#') {
            // we just have to parse the hex cDef
            switch (cDef.length()) {
            // For example, #1E90FF parses to 0x1E90FF, and the OR below makes it 0xFF1E90FF.
            case 7:
                // string in the format #RRGGBB
                argb = Integer.valueOf(cDef.substring(1), 16).intValue();
                argb |= 0xff000000;
                break;
            // Keeps only the high byte of each 16-bit component: #FFFF80800000 reads FF, 80 and
            // 00, and becomes 0xFFFF8000.
            case 13:
                // string in the format #RRRRGGGGBBBB
                Integer red = Integer.valueOf(cDef.substring(1, 3), 16);
                Integer green = Integer.valueOf(cDef.substring(5, 7), 16);
                Integer blue = Integer.valueOf(cDef.substring(9, 11), 16);
                argb = getIntValue(red.intValue(), green.intValue(),
                        blue.intValue(), 0xff);
                break;
            default:
                break;
            }
        } else if (cDef.equalsIgnoreCase("none")) {
            argb = 0;
        } else {
            // The whole joined value is looked up as one name, spaces included. For example, sky
            // blue yields 0x87CEEB, which becomes 0xFF87CEEB.
            int pen = XpmLoader.getRgb(cDef);
            if (pen != XpmLoader.NOT_FOUND) {
                pen |= 0xff000000;
                argb = pen;
            }
        }
        return argb;
    }

    /**
     * Clamps each channel to 0..255 before packing as 0xAARRGGBB, so an out-of-range input
     * saturates instead of spilling into the neighbouring byte.
     */
    private final static int getIntValue(int r, int g, int b, int a) {
        a = a < 0 ? 0 : a > 255 ? 255 : a;
        r = r < 0 ? 0 : r > 255 ? 255 : r;
        g = g < 0 ? 0 : g > 255 ? 255 : g;
        b = b < 0 ? 0 : b > 255 ? 255 : b;
        return ((a & 0xFF) << 24) | ((r & 0xFF) << 16) | ((g & 0xFF) << 8)
                | ((b & 0xFF) << 0);
    }

    // stores the reference between color name and pixel value
    static Hashtable table = new Hashtable(100);
    /**
     * Default load factor: a fresh 101-slot table holds 75 entries before put grows it.
     */
    static final float LOAD_FACTOR = 0.75f;

    // fills the table with the standard colors names
    static {
        table.put("black", new Integer(0));
        table.put("dark slate gray", new Integer(0x2F4F4F));
        table.put("slate gray", new Integer(0x708090));
        table.put("gray", new Integer(0xBEBEBE));
        table.put("gray20", new Integer(0x333333));
        table.put("gray40", new Integer(0x666666));
        table.put("gray60", new Integer(0x999999));
        table.put("gray80", new Integer(0xCCCCCC));
        table.put("gray100", new Integer(0xFFFFFF));
        table.put("gainsboro", new Integer(0xDCDCDC));
        table.put("white", new Integer(0xFFFFFF));
        table.put("purple", new Integer(0xA020F0));
        table.put("magenta", new Integer(0xFF00FF));
        table.put("violet", new Integer(0xEE82EE));
        table.put("firebrick", new Integer(0xB22222));
        table.put("red", new Integer(0xFF0000));
        table.put("tomato", new Integer(0xFF6347));
        table.put("orange", new Integer(0xFFA500));
        table.put("gold", new Integer(0xFFD700));
        table.put("yellow", new Integer(0xFFFF00));
        table.put("sienna", new Integer(0xA0522D));
        table.put("peru", new Integer(0xCD853F));
        table.put("tan", new Integer(0xD2B4C8));
        table.put("wheat", new Integer(0xF5DEB3));
        table.put("lemon chiffon", new Integer(0xFFFACD));
        table.put("sea green", new Integer(0x2E8B57));
        table.put("lime green", new Integer(0x32CD32));
        table.put("green", new Integer(0x00FF00));
        table.put("pale green", new Integer(0x98FB98));
        table.put("navy", new Integer(0x000080));
        table.put("blue", new Integer(0x0000FF));
        table.put("dodger blue", new Integer(0x1e90ff));
        table.put("sky blue", new Integer(0x87CEEB));
        table.put("lavender", new Integer(0xE6E6FA));
        table.put("tan", new Integer(0xD2B48C));
        table.put("cyan", new Integer(0x00FFFF));
    }

    /**
     * Retrieves pixel value for specified string
     * 
     * @param colorName standard color name
     * @return pixel value for the specified string, or NOT_FOUND
     */
    public static int getRgb(String colorName) {
        Object obj = XpmLoader.table.get(colorName);
        if (obj == null) {
            return XpmLoader.NOT_FOUND;
        }

        // Values are stored as 24-bit RGB with no alpha; parseColor adds the alpha byte.
        return ((Integer) obj).intValue();
    }

    /** Number of elements in the table. */
    private int count = 0;

    /**
     * Probe stride: each newly filled empty slot links to (slot + step) mod length, so a chain is
     * a fixed-stride probe sequence through the table.
     */
    private int step = 499979;

    /**
     * keys and values run parallel to next. A slot's contents count only when its next entry marks
     * it live, so key 0 needs no special marker.
     */
    public int[] keys;

    public int[] values;
    
    /**
     * Per-slot link: -1 marks an empty slot, and a value in [0, length) marks a live entry and
     * names the next slot to probe. A value at or above length marks a slot whose key is ignored
     * but whose chain is still followed.
     */
    public int[] next;

    /** Rehash the table if the count exceeds this threshold. */
    private int limit;

    /** The load factor for the table. */
    private double loadFactor;

    /**
     * Resets the color table to 101 slots. It runs once per decode, so codes from an earlier image
     * don't carry over.
     */
    public void hashIntInt() {
        hashIntInt(101, LOAD_FACTOR);
    }

    public void hashIntInt(int initialCapacity) {
        hashIntInt(initialCapacity, LOAD_FACTOR);
    }

    /**
     * Negative arguments throw, a capacity of 0 falls back to 101, and a load factor above 1 is
     * clamped to 1. With the defaults the limit is (int) (101 * 0.75) = 75.
     */
    public void hashIntInt(int initialCapacity, double loadFactor) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException("Invalid hashtable capacity: "
                    + initialCapacity + ".");
        }

        if (initialCapacity == 0) {
            initialCapacity = 101;
        }

        if (loadFactor < 0) {
            throw new IllegalArgumentException("Invalid load factor: "
                    + loadFactor + ".");
        }

        if (loadFactor > 1) {
            loadFactor = 1;
        }

        this.loadFactor = loadFactor;
        this.limit = (int) (initialCapacity * loadFactor);

        count = 0;
        keys = new int[initialCapacity];
        values = new int[initialCapacity];
        next = new int[initialCapacity];
        
        for (int i = 0; i < initialCapacity; i++) {
            keys[i] = 0;
            next[i] = -1;
        }

    }

    /**
     * Grows the table before inserting once count reaches limit, so the 76th new key in a default
     * table lands in a 203-slot table. count rises only for keys not already present.
     */
    public void put(int key, int value) {
        if (count >= limit) {
            rehash();
        }
        if (_put(key, value)) {
            count++;
        }
    }

    /**
     * Writes the value into idx[0] only on a hit and returns whether the key was present, so a
     * stored 0 is distinguishable from absence.
     */
    public boolean get(int key, int[] idx) {
        int i = find(key);

        if (i != -1) {
            idx[0] = values[i];
        }

        return (i != -1);
    }

    /**
     * Marks every slot empty but keeps the current size and limit.
     */
    public void removeAll() {
        for (int i = 0; i < values.length; i++) {
            values[i] = -1;
            keys[i] = 0;
            next[i] = -1;
        }

        count = 0;
    }

    /**
     * Increases the size of the hash table and rehashes all keys and values.
     */
    public void rehash() {
        int okeys[] = keys;
        int ovalues[] = values;
        int onext[] = next;
        int newSize = keys.length * 2 + 1;
        int[] tnkeys = new int[newSize];
        int[] tnvalues = new int[newSize];
        int[] tnnext = new int[newSize];
        for (int i = 0; i < tnnext.length; i++) {
            tnnext[i] = -1;
        }
        keys = tnkeys;
        values = tnvalues;
        next = tnnext;
        
        for (int i = 0; i < onext.length; i++) {
            if (onext[i] >= 0 && onext[i] < onext.length) {
                _put(okeys[i], ovalues[i]);
            }
        }
        
        limit = (int) (newSize * loadFactor);
    }

    public int size() {
        return count;
    }

    /**
     * Finds numKey's index in the hash table. Returns -1 if not found.
     * 
     * @param numKey the numKey to find
     * @return int the index of the specified numKey in the hash table, or -1
     *         if it is not in the table
     */
    private int find(int numKey) {
        // Clears the sign bit so the modulo yields a non-negative home slot.
        int i = numKey & 0x7FFFFFFF;

        int index = i % keys.length;
        int curInd = index;
        int nextInd = 0;
        int steps = 0;

        while (true) {
            // An empty slot ends the search. Inserts go into the first non-live slot along the
            // chain, so the key can't lie further on.
            if (next[curInd] >= 0) {
                if (keys[curInd] == numKey && next[curInd] < next.length) {
                    return curInd;
                }

                nextInd = next[curInd];
                // A link at or above length belongs to a vacant slot; subtracting length recovers
                // the slot it forwards to.
                if (nextInd >= next.length) {
                    nextInd -= next.length;
                }
            } else {
                return -1;
            }
            
            curInd = nextInd;
            
            steps++;
            // Limits the walk to one pass over the table in case the links form a cycle with no
            // empty slot.
            if (steps > next.length) {
                return -1;
            }
        }
    }

    /**
     * Returns false when the key existed and only its value changed, and true when a slot was
     * newly filled; put relies on this to keep count exact.
     */
    private boolean _put(int key, int value) {
        int index = find(key);
        if (index != -1) {
            values[index] = value;
            return false;
        } else {
            int i = (key & 0x7FFFFFFF) % keys.length;
            int currInd = i;
            while (true) {
                // Follows the chain from the home slot to its first slot that is not live, which
                // becomes the new entry's place.
                if (next[currInd] >= 0 && next[currInd] < next.length) {
                    currInd = next[currInd];
                } else {
                    break;
                }
            }
            
            keys[currInd] = key;
            values[currInd] = value;
            
            // An empty slot gets a fresh link one stride on. A vacant slot keeps its existing
            // link, shifted back into range, so chains passing through it stay intact.
            if (next[currInd] < 0) {
                next[currInd] = (currInd + step) % next.length;
            } else {
                next[currInd] -= next.length;
            }
        }
        return true;
    }
}
