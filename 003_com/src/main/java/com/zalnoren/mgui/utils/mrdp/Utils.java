/*
 * Builds binary command frames on plain byte streams, along with a few stream and text helpers.
 * Each framed send writes a kind byte holding the command's low bits, a flush bit (128) and a
 * length-width mask (0, 16 or 32). It then writes the body length, the body starting with the
 * ident byte, and finally the kind byte XORed with 0xFF as a trailer. Fixed-size senders hard-code
 * the body length and use the one-byte length form, while variable-size ones call
 * writeKindAndLength to pick the width. Integers go through StreamUtils with order false, and the
 * stream is flushed only when the flush flag also encoded in the kind is set.
 */
package com.zalnoren.mgui.utils.mrdp;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Has only static methods and no fields, so each call works only on the stream passed to it.
 */
public class Utils implements Constants {

    /**
     * Fills the caller's array in place, reading exactly array.length ints in index order; an
     * empty array reads nothing, and if a read throws, the elements before it keep their new
     * values.
     */
    public static void readIntArray(InputStream is, int[] array, boolean order) throws IOException {
        for (int i = 0; i < array.length; i++) {
            array[i] = StreamUtils.readInt(is, order);
        }
    }

    /**
     * Writes every element in index order; sendCmd2Int2IntArrray counts each element as 4 bytes
     * when it computes its frame length.
     */
    public static void writeIntArray(OutputStream os, int[] array, boolean order) throws IOException {
        for (int i = 0; i < array.length; i++) {
            StreamUtils.writeInt(os, array[i], order);
        }
    }

    /**
     * Writes the bytes with no kind byte, length field or trailer, so the receiver must already
     * expect this raw data.
     */
    public static void sendRaw(OutputStream os, byte[] bytes, boolean flush) throws IOException {
        os.write(bytes);
        if (flush) {
            os.flush();
        }
    }

    /**
     * Writes the kind byte, the length of parameters, the parameter bytes (the ident first) and
     * the trailer.
     */
    public static void send(OutputStream os, int cmd, boolean flush, int opmask, byte[] parameters) throws IOException {
        // Header byte: command, flush bit (128) and length-size mask; the frame ends with the inverted header
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | opmask;
        // OutputStream.write(int) keeps only the low 8 bits, so the kind goes out as one byte.
        // Example: cmd 5, flush true and opmask 0 give 0x85, and the trailer written later is
        // 0x7A.
        os.write(kind);

        // The opmask passed in decides the length width: 0 writes one byte, 16 a 4-byte int and 32
        // an 8-byte long. Any other mask throws after the kind byte is already on the stream.
        switch (opmask) {
        case 0:
            // Only the low 8 bits of the length are written here, so with mask 0 the parameters
            // must be at most 255 bytes long.
            os.write(parameters.length);
            break;
        case 16:
            StreamUtils.writeInt(os, parameters.length, false);
            break;
        case 32:
            StreamUtils.writeLong(os, parameters.length, false);
            break;
        default:
            throw new IOException("[mRDP Client] Wrong opmask: " + opmask);
        }
        // The parameters are written as given, so the array must already begin with the ident
        // byte.
        os.write(parameters);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    /**
     * The body is just the ident, so the length byte is 1 and the whole frame is 4 bytes.
     */
    public static void sendCmdNoParams(OutputStream os, int cmd, boolean flush, int ident) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(1);
        os.write(ident);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd1Byte(OutputStream os, int cmd, boolean flush, int ident, byte b1) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        // The length 2 counts the ident and b1.
        os.write(2);
        os.write(ident);
        os.write(b1);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd1Byte1Long(OutputStream os, int cmd, boolean flush, int ident, byte b1, long l1) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        // The length 10 counts the ident (1), b1 (1) and the long (8).
        os.write(10);
        os.write(ident);
        os.write(b1);
        StreamUtils.writeLong(os, l1, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    /**
     * Writes the kind byte and the length field, whose width (1, 4 or 8 bytes) follows the mask
     * in the kind, and returns the kind.
     */
    private static int writeKindAndLength(OutputStream os, int cmd, boolean flush, long length) throws IOException {
        // The mask uses the same thresholds as the branches below, so the width announced in the
        // kind matches the length field written. Example: length 300 is above 0xFF but within
        // 0x10000, so it gets mask 16 and a 4-byte int, and length 0x10001 gets mask 32 and an
        // 8-byte long.
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | ((length <= 0xFF) ? 0 : ((length <= 0x10000) ? 16 : 32));
        os.write(kind);
        if (length <= 0xFF) {
            os.write((byte) length);
        } else if (length <= 0x10000) {
            StreamUtils.writeInt(os, (int) length, false);
        } else {
            StreamUtils.writeLong(os, length, false);
        }
        return kind;
    }

    public static void sendCmdByteArray(OutputStream os, int cmd, boolean flush, int ident, byte[] bytes) throws IOException {
        // A null array gives an ident-only body of length 1, the same frame sendCmdNoParams
        // writes.
        long length = 1 + ((bytes == null) ? 0 : bytes.length);
        int kind = writeKindAndLength(os, cmd, flush, length);

        // The ident and payload follow the length field from writeKindAndLength and are counted in
        // it.
        os.write(ident);
        if (bytes != null) {
            os.write(bytes);
        }
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd1Int(OutputStream os, int cmd, boolean flush, int ident, int i1) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        // The length 5 is the ident plus one 4-byte int. sendCmd2Int through sendCmd7Int follow
        // the same rule, 1 + 4 × count, giving 9, 13, 17, 21, 25 and 29.
        os.write(5);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd1IntByteArray(OutputStream os, int cmd, boolean flush, int ident, int i1, byte[] arr) throws IOException {
        // arr must be non-null here, because its length is read directly; the total counts the
        // ident, the int and every array byte.
        long length = 5 + arr.length;
        int kind = writeKindAndLength(os, cmd, flush, length);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        os.write(arr);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd2Int(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(9);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd3Int(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2, int i3) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(13);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd4Int(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2, int i3, int i4) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(17);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        StreamUtils.writeInt(os, i4, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd5Int(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2, int i3, int i4, int i5) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(21);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        StreamUtils.writeInt(os, i4, false);
        StreamUtils.writeInt(os, i5, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd6Int(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2, int i3, int i4, int i5, int i6) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(25);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        StreamUtils.writeInt(os, i4, false);
        StreamUtils.writeInt(os, i5, false);
        StreamUtils.writeInt(os, i6, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd7Int(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2, int i3, int i4, int i5, int i6, int i7) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        os.write(29);
        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        StreamUtils.writeInt(os, i4, false);
        StreamUtils.writeInt(os, i5, false);
        StreamUtils.writeInt(os, i6, false);
        StreamUtils.writeInt(os, i7, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd1Long3Int(OutputStream os, int cmd, boolean flush, int ident, long l, int i1, int i2, int i3) throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        // The length 21 counts the ident (1), the long (8) and three ints (12).
        os.write(21);
        os.write(ident);
        StreamUtils.writeLong(os, l, false);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd1Long3Int2Byte(OutputStream os, int cmd, boolean flush, int ident, long l, int i1, int i2, int i3, byte b1, byte b2)
            throws IOException {
        int kind = (byte) (cmd & 0xFF) | (flush ? 128 : 0) | 0;
        os.write(kind);
        // The two trailing single bytes raise the length to 23.
        os.write(23);
        os.write(ident);
        StreamUtils.writeLong(os, l, false);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        StreamUtils.writeInt(os, i3, false);
        os.write(b1);
        os.write(b2);
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    public static void sendCmd2Int2IntArrray(OutputStream os, int cmd, boolean flush, int ident, int i1, int i2, int[] arr1, int[] arr2)
        throws IOException {
        // Each int array adds 4 bytes per element and a null array adds nothing, on top of the
        // ident and the two leading ints (9). Example: arrays of 3 and 2 elements give 9 + 12 + 8
        // = 29, which fits the one-byte length form.
        long length = 9 + ((arr1 == null) ? 0 : arr1.length * 4) + ((arr2 == null) ? 0 : arr2.length * 4);
        int kind = writeKindAndLength(os, cmd, flush, length);

        os.write(ident);
        StreamUtils.writeInt(os, i1, false);
        StreamUtils.writeInt(os, i2, false);
        // No element count is sent for either array, so the receiver must know where arr1 ends and
        // arr2 begins.
        if (arr1 != null) {
            writeIntArray(os, arr1, false);
        }
        if (arr2 != null) {
            writeIntArray(os, arr2, false);
        }
        os.write(kind ^ 0xFF);

        if (flush) {
            os.flush();
        }
    }

    /**
     * Returns null when buff is null, when encoding is anything but 0, or when the charset lookup
     * fails, so callers must handle null.
     */
    public static String getText(int encoding, byte[] buff) {
        String text = null;

        if (buff != null) {
            switch (encoding) {
            case 0:
                try {
                    // Java's "Unicode" charset decodes UTF-16, honouring a leading byte-order mark
                    // and otherwise reading big-endian.
                    text = new String(buff, "Unicode");
                } catch (UnsupportedEncodingException e) {
                    PGUIUtilities.log(1, "[mRDP] String conversion problem: " + e.getMessage(), e);
                }
                break;

            default:
                // An unknown encoding is logged and leaves text null instead of throwing.
                PGUIUtilities.log(2, "[mRDP] Unknown encoding: " + encoding);
            }
        }

        return text;
    }
}
