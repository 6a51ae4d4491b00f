/*
 * Implements the client end of a framed binary display protocol. open() checks the stream header
 * and reads the server's version and info block. runClient() then loops over operations, each
 * framed as a header byte, a length, an opcode, a payload and a trailer byte equal to the header
 * inverted. The low four bits of the header select one of five handler methods, which decode the
 * payload and pass the fields to the single registered listener of that kind, or drop them when
 * none is set. The synchronized send methods write requests and input events back on the output
 * stream, and run() wraps the read loop for a thread and calls close() when the loop fails.
 */
package com.zalnoren.mgui.utils.mrdp;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.font.pmf.PMFFont;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The read loop and the send methods share the streams and the state field; sends synchronize on
 * this object, while reads and close() mostly do not.
 */
public class ClientSession
implements Runnable, Constants {
    /**
     * Boolean.getBoolean makes this true only when the property mgui.mrdp.dumpop is "true";
     * dumpOp() also relies on clientDumps being non-null, which every caller tests first.
     */
    static boolean ENABLE_DUMP_OP = Boolean.getBoolean("mgui.mrdp.dumpop");
    /**
     * The client's own version; open() compares only its first byte with the server's, and only to
     * decide whether to print a warning.
     */
    protected static byte[] CURRENT_VERSION = new byte[]{0, 0, 1};
    /**
     * Life cycle: INITIALIZED until open(), OPENING while the handshake is read, OPENED on
     * success, ERROR if the handshake throws IOException, and CLOSED once close() runs;
     * runClient() loops until the state is CLOSED.
     */
    public static final int STATE_INITIALIZED = 0;
    public static final int STATE_OPENING = 1;
    public static final int STATE_OPENED = 2;
    public static final int STATE_CLOSED = 3;
    public static final int STATE_ERROR = 4;
    protected int state = STATE_INITIALIZED;
    /**
     * Only stored and returned by getServer(); nothing here connects to it, so a session built
     * from the name alone has no streams.
     */
    protected String server;
    /**
     * Null until the stream constructor sets them, and null again after close(); every send method
     * returns quietly while os is null, and runClient() throws while is is null.
     */
    protected InputStream is;
    protected OutputStream os;
    /**
     * Three server version bytes read by open(); null before the handshake and after close().
     */
    protected byte[] version;
    /**
     * The info block from the handshake or from the latest proto info operation; the same array
     * goes to listeners and may later be refilled in place.
     */
    protected byte[] infoBytes;
    /**
     * One listener per kind; a handler with no listener still reads its whole payload so the
     * stream stays aligned.
     */
    protected ClientProtoListener protoListener;
    protected ClientEnvListener envListener;
    protected ClientGraphicsListener graphicsListener;
    protected ClientImageListener imageListener;
    protected ClientFontListener fontListener;
    /**
     * correct counts operations whose source type and opcode were recognised, and incorrect counts
     * those skipped as unknown. runClient() raises correct for every operation, and each unknown
     * branch moves that one count over to incorrect.
     */
    int correct = 0;
    int incorrect = 0;
    /**
     * Diagnostic sink; null when output is disabled or could not be opened, so every print site
     * tests it first.
     */
    static PrintStream clientDumps;
    /**
     * Loaded lazily by dumpOp() and cached here for reflection over the protocol constants.
     */
    static Class constantsClass;

    static {
        // mgui.mrdp.output picks the dump target: "none" disables it, "console" (the default) uses
        // System.out, and any other value is opened as a file path with auto-flush enabled.
        String string = System.getProperty("mgui.mrdp.output", "console");
        try {
            clientDumps = "none".equals(string) ? null : ("console".equals(string) ? System.out : new PrintStream(new BufferedOutputStream(new FileOutputStream(string)), true));
        }
        catch (Throwable throwable) {
            // dump output stays disabled if it cannot be opened
        }
    }

    /**
     * Stores only the name; without streams, open() does nothing and runClient() fails with "Not
     * connected!".
     */
    public ClientSession(String string) {
        this.server = string;
    }

    /**
     * Wraps an already connected pair of streams; open() must still run before runClient() so that
     * the handshake bytes are consumed and not parsed as operations.
     */
    public ClientSession(InputStream inputStream, OutputStream outputStream) {
        this.is = inputStream;
        this.os = outputStream;
    }

    /**
     * Reads the handshake in a fixed order: the header bytes, three version bytes, then a short
     * giving the length of an optional info block. With no input stream it returns without
     * changing state.
     */
    public void open() throws IOException {
        if (this.is == null) {
            return;
        }
        this.state = STATE_OPENING;
        try {
            int n;
            short s;
            // A single byte that differs from HEADER_NAME aborts the handshake, and the message
            // lists the received bytes; the catch below then sets STATE_ERROR.
            byte[] byArray = new byte[HEADER_NAME.length];
            StreamUtils.readFully(this.is, byArray, 0, byArray.length);
            for (n = 0; n < HEADER_NAME.length; ++n) {
                if (byArray[n] == HEADER_NAME[n]) continue;
                throw new IOException(new StringBuffer().append("Invalid mRDP header: ").append(Arrays.toString(byArray)).toString());
            }
            this.version = new byte[3];
            StreamUtils.readFully(this.is, this.version, 0, this.version.length);
            PGUIUtilities.log(3, new StringBuffer().append("Server version: ").append(this.version[0]).append(".").append(this.version[1]).append(".").append(this.version[2]).toString());
            // Only a larger first byte triggers the warning, and the session continues anyway; the
            // second and third bytes are never compared.
            if (this.version[0] > CURRENT_VERSION[0] && clientDumps != null) {
                clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: server version ").append(this.version[0]).append(".").append(this.version[1]).append(".").append(this.version[2]).append(" is higher than the client's ").append(CURRENT_VERSION[0]).append(".").append(CURRENT_VERSION[1]).append(".").append(CURRENT_VERSION[2]).toString());
            }
            // The length is a signed short, so only 1 to 32767 produce a block; zero or a negative
            // value leaves infoBytes unchanged, which on a fresh session is null.
            if ((s = StreamUtils.readShort(this.is, false)) > 0) {
                this.infoBytes = new byte[s];
                StreamUtils.readFully(this.is, this.infoBytes, 0, this.infoBytes.length);
            }
            this.state = STATE_OPENED;
        }
        catch (IOException iOException) {
            // Only IOException sets ERROR; it is rethrown so the caller still sees the failure,
            // and any other exception leaves the state at OPENING.
            this.state = STATE_ERROR;
            throw iOException;
        }
    }

    /**
     * Loops until the state becomes CLOSED. Each operation is a header byte, a length field, an
     * opcode byte, the payload, and a trailer byte. Read failures and size checks surface as
     * IOException, which run() turns into close().
     */
    public void runClient() throws IOException {
        long l;
        int header;
        boolean bl;
        while (this.state != STATE_CLOSED) {
            // close() nulls is only after setting CLOSED, so this check mainly catches a session
            // that was never given streams.
            if (this.is == null) {
                throw new IOException("Not connected!");
            }
            int n = this.is.read();
            // End of stream is treated as the server ending the link; run() then closes the
            // session.
            if (n == -1) {
                throw new IOException("Server terminate connection!");
            }
            header = n;
            // Header layout: bit 0x80 is a flag passed through to every listener call, bits 0x70
            // choose how the length is encoded, and bits 0x0F choose the source type.
            bl = (n & 0x80) != 0;
            l = n & 0x70;
            int n2 = n & 0xF;
            // 0x00 means a one-byte length, 0x10 a four-byte int and 0x20 an eight-byte long, the
            // same encoding sendRequestSetClipboard writes.
            switch ((int)l) {
                case 0: {
                    l = this.is.read();
                    break;
                }
                case 16: {
                    l = StreamUtils.readInt(this.is, false);
                    break;
                }
                case 32: {
                    l = StreamUtils.readLong(this.is, false);
                    break;
                }
            }
            // The length counts the opcode byte, so subtracting one leaves the payload size that
            // the handlers get. Example: an env clipboard operation with length byte 10 gives l =
            // 9, which is 5 bytes of type byte and int plus 4 bytes of clipboard data.
            l = l - 1L;
            n = this.is.read();
            // Counted before the source type is known; the unknown branches take the count back.
            ++this.correct;
            // Source types 0 to 4 go to the proto, env, graphics, image and font handlers; only
            // proto and env also print the raw opcode here.
            switch (n2) {
                case 0: {
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] [Proto] opcode: ").append(n).toString());
                    }
                    this.recvOpProto(n2, n, l, bl);
                    break;
                }
                case 1: {
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] [Env] opcode: ").append(n).toString());
                    }
                    this.recvOpEnv(n2, n, l, bl);
                    break;
                }
                case 2: {
                    this.recvOpGraphics(n2, n, l, bl);
                    break;
                }
                case 3: {
                    this.recvOpImage(n2, n, l, bl);
                    break;
                }
                case 4: {
                    this.recvOpFont(n2, n, l, bl);
                    break;
                }
                default: {
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: unknown operation source type: ").append(n2).toString());
                    }
                    // Skipping the declared payload keeps the reader aligned, so the trailer check
                    // and the next header still line up.
                    if (l > 0L) {
                        StreamUtils.skipFully(this.is, l);
                        if (clientDumps != null) {
                            clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: bytes skipped: ").append(l).toString());
                        }
                    }
                    --this.correct;
                    ++this.incorrect;
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Correct/incorrect reads: ").append(this.correct).append("/").append(this.incorrect).toString());
                        break;
                    }
                }
            }
            // each operation ends with the inverted header byte
            if ((header ^ 0xFF) == this.is.read() || clientDumps == null) continue;
            // Reached only when the trailer differs and dumps are enabled. The mismatch is
            // reported but not thrown, and the next byte is read as a header, so a handler that
            // read too few or too many payload bytes shows up here. Example: header 0x81 expects
            // trailer 0x7E.
            clientDumps.println(new StringBuffer().append("[mRDP Client] Error for code: ").append(n).toString());
        }
    }

    /**
     * Prints the name of the first public constant in Constants whose name starts with the prefix
     * and whose int value equals the opcode; which one comes first follows Class.getFields(),
     * whose order is unspecified. Does nothing unless ENABLE_DUMP_OP is set, and assumes
     * clientDumps is non-null.
     */
    protected static void dumpOp(String string, int n) {
        if (ENABLE_DUMP_OP) {
            // The constants class is looked up once and then reused from constantsClass.
            Field[] fieldArray = (constantsClass == null ? (constantsClass = ClientSession.classForName("com.zalnoren.mgui.utils.mrdp.Constants")) : constantsClass).getFields();
            for (int i = 0; i < fieldArray.length; ++i) {
                try {
                    // The field itself is passed as the instance argument, which getInt ignores
                    // for static fields; fields whose type cannot widen to int throw
                    // IllegalArgumentException and are skipped.
                    if (fieldArray[i].getName().startsWith(string) && fieldArray[i].getInt(fieldArray[i]) == n) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Operation: ").append(fieldArray[i].getName()).append(" = ").append(n).toString());
                        return;
                    }
                }
                catch (IllegalArgumentException illegalArgumentException) {
                    continue;
                }
                catch (IllegalAccessException illegalAccessException) {
                    continue;
                }
            }
        }
    }

    /**
     * Proto operations: opcodes 0 and 1 carry no payload, opcode 10 carries the info block, and
     * any other opcode is skipped by its declared length. The listener is read once into a local,
     * so the null check and the call use the same reference even if another thread replaces it.
     */
    protected void recvOpProto(int n, int n2, long l, boolean bl) throws IOException {
        ClientProtoListener clientProtoListener = this.protoListener;
        if (clientDumps != null) {
            ClientSession.dumpOp("OP_PR_", n2);
        }
        switch (n2) {
            case 0: {
                if (clientProtoListener == null) break;
                clientProtoListener.protoInitialize(bl);
                break;
            }
            case 1: {
                if (clientProtoListener == null) break;
                clientProtoListener.protoInitialized(bl);
                break;
            }
            case 10: {
                // The existing array is reused when its size matches, so a listener that kept the
                // previous block sees it overwritten; otherwise a new array is allocated. Example:
                // two successive 12-byte info operations fill the same array.
                if (l > 0L && (this.infoBytes == null || this.infoBytes.length != l)) {
                    this.infoBytes = new byte[(int)l];
                }
                if (l > 0L) {
                    StreamUtils.readFully(this.is, this.infoBytes, 0, this.infoBytes.length);
                } else {
                    this.infoBytes = null;
                }
                if (clientProtoListener == null) break;
                clientProtoListener.protoInfo(bl, this.infoBytes);
                break;
            }
            default: {
                // Unknown opcode: log it, skip its payload and move one count from correct to
                // incorrect, the same handling as an unknown source type.
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: unknown operation code: ").append(n2).toString());
                }
                if (l > 0L) {
                    StreamUtils.skipFully(this.is, l);
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: bytes skipped: ").append(l).toString());
                    }
                }
                --this.correct;
                ++this.incorrect;
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Correct/incorrect reads: ").append(this.correct).append("/").append(this.incorrect).toString());
                    break;
                }
            }
        }
    }

    /**
     * Env operations by opcode. The fixed-size opcodes read their fields without looking at l,
     * while clipboard (28) and desktop text (21) take whatever payload remains as a byte array,
     * left null when nothing remains.
     */
    protected void recvOpEnv(int n, int n2, long l, boolean bl) throws IOException {
        ClientEnvListener clientEnvListener = this.envListener;
        byte[] byArray = null;
        if (clientDumps != null) {
            ClientSession.dumpOp("OP_EN_", n2);
        }
        switch (n2) {
            case 24: {
                if (clientEnvListener == null) break;
                clientEnvListener.envDestroyDesktop(bl);
                break;
            }
            case 10: {
                // read() returns an int and the cast keeps its low eight bits, so wire values 128
                // to 255 arrive as negative bytes.
                byte b = (byte)this.is.read();
                if (clientEnvListener == null) break;
                clientEnvListener.envSetCursor(bl, b);
                break;
            }
            case 11: {
                byte b = (byte)this.is.read();
                if (clientEnvListener == null) break;
                clientEnvListener.envSetCursorVisible(bl, b != 0);
                break;
            }
            case 27: {
                byte b = (byte)this.is.read();
                // One byte followed by an eight-byte long, nine payload bytes in all.
                long l2 = StreamUtils.readLong(this.is, false);
                if (clientEnvListener == null) break;
                clientEnvListener.envMemInfo(bl, b, l2);
                break;
            }
            case 23: {
                int n3 = StreamUtils.readInt(this.is, false);
                int n4 = StreamUtils.readInt(this.is, false);
                int n5 = StreamUtils.readInt(this.is, false);
                int n6 = StreamUtils.readInt(this.is, false);
                if (clientEnvListener == null) break;
                clientEnvListener.envCreateDesktop(bl, n3, n4, n5, n6);
                break;
            }
            case 25: {
                int n7 = StreamUtils.readInt(this.is, false);
                int n8 = StreamUtils.readInt(this.is, false);
                int n9 = StreamUtils.readInt(this.is, false);
                int n10 = StreamUtils.readInt(this.is, false);
                if (clientEnvListener == null) break;
                clientEnvListener.envSetDesktopBounds(bl, n7, n8, n9, n10);
                break;
            }
            case 26: {
                byte b = (byte)this.is.read();
                if (clientEnvListener == null) break;
                clientEnvListener.envSetDesktopOrientation(bl, b);
                break;
            }
            case 28: {
                int n11 = this.is.read();
                int n12 = StreamUtils.readInt(this.is, false);
                // One byte plus one int come after the opcode, hence l - 5 bytes of clipboard
                // data. Example: l = 9 gives a 4-byte array, and l = 5 leaves it null.
                int n13 = (int)l - 5;
                if (n13 > 0) {
                    byArray = new byte[n13];
                    StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                }
                if (clientEnvListener == null) break;
                clientEnvListener.envSetClipboard(bl, n11, n12, byArray);
                break;
            }
            case 1: {
                int n14 = StreamUtils.readInt(this.is, false);
                int n15 = StreamUtils.readInt(this.is, false);
                int n16 = StreamUtils.readInt(this.is, false);
                int n17 = StreamUtils.readInt(this.is, false);
                if (clientEnvListener == null) break;
                clientEnvListener.envUpdateDisplay(bl, n14, n15, n16, n17);
                break;
            }
            case 21: {
                int n18 = StreamUtils.readInt(this.is, false);
                // One int precedes the text bytes, so l - 4 remain; for example, l = 14 gives 10
                // bytes.
                int n19 = (int)l - 4;
                if (n19 > 0) {
                    byArray = new byte[n19];
                    StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                }
                if (clientEnvListener == null) break;
                clientEnvListener.envSetDesktopText(bl, n18, byArray);
                break;
            }
            case 0: {
                int n20 = StreamUtils.readInt(this.is, false);
                if (clientEnvListener == null) break;
                clientEnvListener.envSetGraphics(bl, n20);
                break;
            }
            default: {
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: unknown operation code: ").append(n2).toString());
                }
                if (l > 0L) {
                    StreamUtils.skipFully(this.is, l);
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: bytes skipped: ").append(l).toString());
                    }
                }
                --this.correct;
                ++this.incorrect;
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Correct/incorrect reads: ").append(this.correct).append("/").append(this.incorrect).toString());
                    break;
                }
            }
        }
    }

    /**
     * Graphics operations. Most opcodes read a fixed number of ints and pass them on in wire
     * order. The polyline and polygon opcodes check their point count against l, and the string
     * and chars opcodes work out the byte length from l.
     */
    protected void recvOpGraphics(int n, int n2, long l, boolean bl) throws IOException {
        ClientGraphicsListener clientGraphicsListener = this.graphicsListener;
        byte[] byArray = null;
        if (clientDumps != null) {
            ClientSession.dumpOp("OP_GR_", n2);
        }
        switch (n2) {
            case 30: {
                int n3 = StreamUtils.readInt(this.is, false);
                int n4 = StreamUtils.readInt(this.is, false);
                int n5 = StreamUtils.readInt(this.is, false);
                int n6 = StreamUtils.readInt(this.is, false);
                int n7 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawImageBgColor(bl, n3, n4, n5, n6, n7);
                break;
            }
            case 32: {
                int n8 = StreamUtils.readInt(this.is, false);
                int n9 = StreamUtils.readInt(this.is, false);
                int n10 = StreamUtils.readInt(this.is, false);
                int n11 = StreamUtils.readInt(this.is, false);
                int n12 = StreamUtils.readInt(this.is, false);
                int n13 = StreamUtils.readInt(this.is, false);
                int n14 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawImageScaledBgColor(bl, n8, n9, n10, n11, n12, n13, n14);
                break;
            }
            case 1: {
                int n15 = StreamUtils.readInt(this.is, false);
                int n16 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsCreateInherited(bl, n15, n16);
                break;
            }
            case 0: {
                int n17 = StreamUtils.readInt(this.is, false);
                int n18 = StreamUtils.readInt(this.is, false);
                int n19 = StreamUtils.readInt(this.is, false);
                int n20 = StreamUtils.readInt(this.is, false);
                int n21 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsCreateDesktop(bl, n17, n18, n19, n20, n21);
                break;
            }
            case 4: {
                int n22 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDispose(bl, n22);
                break;
            }
            case 46: {
                int n23 = StreamUtils.readInt(this.is, false);
                int n24 = StreamUtils.readInt(this.is, false);
                int n25 = StreamUtils.readInt(this.is, false);
                int n26 = StreamUtils.readInt(this.is, false);
                int n27 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawRect(bl, n23, n24, n25, n26, n27);
                break;
            }
            case 6: {
                int n28 = StreamUtils.readInt(this.is, false);
                int n29 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsSetHints(bl, n28, n29);
                break;
            }
            case 7: {
                int n30 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsThisInitCycle(bl, n30);
                break;
            }
            case 8: {
                int n31 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsThisRecycle(bl, n31);
                break;
            }
            case 9: {
                int n32 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsObjRecycle(bl, n32);
                break;
            }
            case 5: {
                int n33 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDisposeCache(bl, n33);
                break;
            }
            case 12: {
                int n34 = StreamUtils.readInt(this.is, false);
                int n35 = StreamUtils.readInt(this.is, false);
                int n36 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsTranslate(bl, n34, n35, n36);
                break;
            }
            case 50: {
                int n37 = StreamUtils.readInt(this.is, false);
                int n38 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsCreateImage(bl, n37, n38);
                break;
            }
            case 13: {
                int n39 = StreamUtils.readInt(this.is, false);
                int n40 = StreamUtils.readInt(this.is, false);
                int n41 = StreamUtils.readInt(this.is, false);
                int n42 = StreamUtils.readInt(this.is, false);
                int n43 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsClipRect(bl, n39, n40, n41, n42, n43);
                break;
            }
            case 14: {
                int n44 = StreamUtils.readInt(this.is, false);
                int n45 = StreamUtils.readInt(this.is, false);
                int n46 = StreamUtils.readInt(this.is, false);
                int n47 = StreamUtils.readInt(this.is, false);
                int n48 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsSetClip(bl, n44, n45, n46, n47, n48);
                break;
            }
            case 15: {
                int n49 = StreamUtils.readInt(this.is, false);
                int n50 = StreamUtils.readInt(this.is, false);
                int n51 = StreamUtils.readInt(this.is, false);
                int n52 = StreamUtils.readInt(this.is, false);
                int n53 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsClearRect(bl, n49, n50, n51, n52, n53);
                break;
            }
            case 16: {
                int n54 = StreamUtils.readInt(this.is, false);
                int n55 = StreamUtils.readInt(this.is, false);
                int n56 = StreamUtils.readInt(this.is, false);
                int n57 = StreamUtils.readInt(this.is, false);
                int n58 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawLine(bl, n54, n55, n56, n57, n58);
                break;
            }
            case 17: {
                int n59 = StreamUtils.readInt(this.is, false);
                int n60 = StreamUtils.readInt(this.is, false);
                int n61 = StreamUtils.readInt(this.is, false);
                int n62 = StreamUtils.readInt(this.is, false);
                int n63 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsFillRect(bl, n59, n60, n61, n62, n63);
                break;
            }
            case 18: {
                int n64 = StreamUtils.readInt(this.is, false);
                int n65 = StreamUtils.readInt(this.is, false);
                int n66 = StreamUtils.readInt(this.is, false);
                int n67 = StreamUtils.readInt(this.is, false);
                int n68 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawOval(bl, n64, n65, n66, n67, n68);
                break;
            }
            case 19: {
                int n69 = StreamUtils.readInt(this.is, false);
                int n70 = StreamUtils.readInt(this.is, false);
                int n71 = StreamUtils.readInt(this.is, false);
                int n72 = StreamUtils.readInt(this.is, false);
                int n73 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsFillOval(bl, n69, n70, n71, n72, n73);
                break;
            }
            case 20: {
                int n74 = StreamUtils.readInt(this.is, false);
                int n75 = StreamUtils.readInt(this.is, false);
                int n76 = StreamUtils.readInt(this.is, false);
                int n77 = StreamUtils.readInt(this.is, false);
                int n78 = StreamUtils.readInt(this.is, false);
                int n79 = StreamUtils.readInt(this.is, false);
                int n80 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawArc(bl, n74, n75, n76, n77, n78, n79, n80);
                break;
            }
            case 21: {
                int n81 = StreamUtils.readInt(this.is, false);
                int n82 = StreamUtils.readInt(this.is, false);
                int n83 = StreamUtils.readInt(this.is, false);
                int n84 = StreamUtils.readInt(this.is, false);
                int n85 = StreamUtils.readInt(this.is, false);
                int n86 = StreamUtils.readInt(this.is, false);
                int n87 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsFillArc(bl, n81, n82, n83, n84, n85, n86, n87);
                break;
            }
            case 22: {
                int n88 = StreamUtils.readInt(this.is, false);
                int n89 = StreamUtils.readInt(this.is, false);
                // Each point costs two ints (8 bytes), so arraySize rejects a count whose two
                // arrays could not fit in l; the second array reuses the count validated here.
                // Example: 3 points need 24 bytes, so l must be at least 24.
                int[] nArray = new int[ClientSession.arraySize(n89, 8, l)];
                Utils.readIntArray(this.is, nArray, false);
                int[] nArray2 = new int[n89];
                Utils.readIntArray(this.is, nArray2, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawPolyline(bl, n88, n89, nArray, nArray2);
                break;
            }
            case 23: {
                int n90 = StreamUtils.readInt(this.is, false);
                int n91 = StreamUtils.readInt(this.is, false);
                // Same point-count check as the polyline case.
                int[] nArray = new int[ClientSession.arraySize(n91, 8, l)];
                Utils.readIntArray(this.is, nArray, false);
                int[] nArray3 = new int[n91];
                Utils.readIntArray(this.is, nArray3, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawPolygon(bl, n90, n91, nArray, nArray3);
                break;
            }
            case 24: {
                int n92 = StreamUtils.readInt(this.is, false);
                int n93 = StreamUtils.readInt(this.is, false);
                // Same point-count check as the polyline case.
                int[] nArray = new int[ClientSession.arraySize(n93, 8, l)];
                Utils.readIntArray(this.is, nArray, false);
                int[] nArray4 = new int[n93];
                Utils.readIntArray(this.is, nArray4, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsFillPolygon(bl, n92, n93, nArray, nArray4);
                break;
            }
            case 25: {
                int n94 = StreamUtils.readInt(this.is, false);
                int n95 = StreamUtils.readInt(this.is, false);
                int n96 = StreamUtils.readInt(this.is, false);
                int n97 = StreamUtils.readInt(this.is, false);
                // Four ints (16 bytes) precede the string bytes, so l = 26 gives 10 bytes, and l
                // of 16 or less leaves the array null.
                int n98 = (int)l - 16;
                if (n98 > 0) {
                    byArray = new byte[n98];
                    StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                }
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawString(bl, n94, n95, n96, n97, byArray);
                break;
            }
            case 26: {
                int n143 = StreamUtils.readInt(this.is, false);
                int n144 = StreamUtils.readInt(this.is, false);
                int n145 = StreamUtils.readInt(this.is, false);
                int n146 = StreamUtils.readInt(this.is, false);
                // Six ints surround the character bytes, four before and two after, so 24 is
                // subtracted; for example, l = 30 leaves 6 bytes. The two trailing ints must be
                // read after the bytes to follow the wire order.
                int n147 = (int)l - 24;
                if (n147 > 0) {
                    byArray = new byte[n147];
                    StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                }
                int n148 = StreamUtils.readInt(this.is, false);
                int n149 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawChars(bl, n143, n144, n145, n146, byArray, n148, n149);
                break;
            }
            case 27: {
                int n99 = StreamUtils.readInt(this.is, false);
                int n100 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsSetColor(bl, n99, n100);
                break;
            }
            case 28: {
                int n101 = StreamUtils.readInt(this.is, false);
                int n102 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsSetFont(bl, n101, n102);
                break;
            }
            case 36: {
                int n103 = StreamUtils.readInt(this.is, false);
                // The alpha is a single byte read with read(), giving 0 to 255 and not a four-byte
                // int.
                int n104 = this.is.read();
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsSetAlpha(bl, n103, n104);
                break;
            }
            case 29: {
                int n112 = StreamUtils.readInt(this.is, false);
                int n113 = StreamUtils.readInt(this.is, false);
                int n114 = StreamUtils.readInt(this.is, false);
                int n115 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawImage(bl, n112, n113, n114, n115);
                break;
            }
            case 31: {
                int n116 = StreamUtils.readInt(this.is, false);
                int n117 = StreamUtils.readInt(this.is, false);
                int n118 = StreamUtils.readInt(this.is, false);
                int n119 = StreamUtils.readInt(this.is, false);
                int n120 = StreamUtils.readInt(this.is, false);
                int n121 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawImageScaled(bl, n116, n117, n118, n119, n120, n121);
                break;
            }
            case 34: {
                int n122 = StreamUtils.readInt(this.is, false);
                int n123 = StreamUtils.readInt(this.is, false);
                int n124 = StreamUtils.readInt(this.is, false);
                int n125 = StreamUtils.readInt(this.is, false);
                int n126 = StreamUtils.readInt(this.is, false);
                int n127 = StreamUtils.readInt(this.is, false);
                int n128 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsDrawRoundRect(bl, n122, n123, n124, n125, n126, n127, n128);
                break;
            }
            case 35: {
                int n129 = StreamUtils.readInt(this.is, false);
                int n130 = StreamUtils.readInt(this.is, false);
                int n131 = StreamUtils.readInt(this.is, false);
                int n132 = StreamUtils.readInt(this.is, false);
                int n133 = StreamUtils.readInt(this.is, false);
                int n134 = StreamUtils.readInt(this.is, false);
                int n135 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsFillRoundRect(bl, n129, n130, n131, n132, n133, n134, n135);
                break;
            }
            case 33: {
                int n136 = StreamUtils.readInt(this.is, false);
                int n137 = StreamUtils.readInt(this.is, false);
                int n138 = StreamUtils.readInt(this.is, false);
                int n139 = StreamUtils.readInt(this.is, false);
                int n140 = StreamUtils.readInt(this.is, false);
                int n141 = StreamUtils.readInt(this.is, false);
                int n142 = StreamUtils.readInt(this.is, false);
                if (clientGraphicsListener == null) break;
                clientGraphicsListener.graphicsCopyArea(bl, n136, n137, n138, n139, n140, n141, n142);
                break;
            }
            default: {
                // Unknown opcode: skip its payload and move one count from correct to incorrect.
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: unknown operation code: ").append(n2).toString());
                }
                if (l > 0L) {
                    StreamUtils.skipFully(this.is, l);
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: bytes skipped: ").append(l).toString());
                    }
                }
                --this.correct;
                ++this.incorrect;
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Correct/incorrect reads: ").append(this.correct).append("/").append(this.incorrect).toString());
                    break;
                }
            }
        }
    }

    /**
     * Image operations. The bulk-data opcodes size their arrays either from header ints checked
     * against l or from l itself.
     */
    protected void recvOpImage(int n, int n2, long l, boolean bl) throws IOException {
        ClientImageListener clientImageListener = this.imageListener;
        int[] nArray = null;
        if (clientDumps != null) {
            ClientSession.dumpOp("OP_IM_", n2);
        }
        switch (n2) {
            case 5: {
                int n3 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageDisposeCache(bl, n3);
                break;
            }
            case 14: {
                int n4 = StreamUtils.readInt(this.is, false);
                int n5 = this.is.read();
                if (clientImageListener == null) break;
                clientImageListener.imageSetAlpha(bl, n4, n5);
                break;
            }
            case 9: {
                int n6 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageObjRecycle(bl, n6);
                break;
            }
            case 1: {
                int n7 = StreamUtils.readInt(this.is, false);
                int n8 = StreamUtils.readInt(this.is, false);
                int n9 = StreamUtils.readInt(this.is, false);
                int n10 = StreamUtils.readInt(this.is, false);
                // The pixel count is the fourth int times the third, computed in long so it cannot
                // overflow. A negative third int forces -1, and any negative product fails in
                // arraySize. Each pixel takes four bytes; for example, 10 by 20 gives 200 ints and
                // needs l of at least 800.
                int[] nArray2 = new int[ClientSession.arraySize(n9 < 0 ? -1L : (long)n10 * n9, 4, l)];
                Utils.readIntArray(this.is, nArray2, false);
                if (clientImageListener == null) break;
                clientImageListener.imageCreateFromData(bl, n7, n8, n9, n10, nArray2);
                break;
            }
            case 7: {
                int n11 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageThisInitCycle(bl, n11);
                break;
            }
            case 0: {
                int n12 = StreamUtils.readInt(this.is, false);
                int n13 = StreamUtils.readInt(this.is, false);
                int n14 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageCreate(bl, n12, n13, n14);
                break;
            }
            case 10: {
                int n15 = StreamUtils.readInt(this.is, false);
                int n16 = StreamUtils.readInt(this.is, false);
                // Two ints precede the pixel data, and the rest is divided by four. Example: l =
                // 20 gives 3 ints; bytes left over from a remainder that is not a multiple of four
                // are not counted. An empty remainder leaves the array null.
                int n17 = ((int)l - 8) / 4;
                if (n17 > 0) {
                    nArray = new int[n17];
                    Utils.readIntArray(this.is, nArray, false);
                }
                if (clientImageListener == null) break;
                clientImageListener.imageSetImageData(bl, n15, n16, nArray);
                break;
            }
            case 11: {
                int n18 = StreamUtils.readInt(this.is, false);
                int n19 = StreamUtils.readInt(this.is, false);
                int n20 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageSetAnimatedImageData(bl, n18, n19, n20);
                break;
            }
            case 12: {
                int n21 = StreamUtils.readInt(this.is, false);
                int n22 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageSetGraphics(bl, n21, n22);
                break;
            }
            case 6: {
                int n23 = StreamUtils.readInt(this.is, false);
                int n24 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageSetHints(bl, n23, n24);
                break;
            }
            case 2: {
                int n25 = StreamUtils.readInt(this.is, false);
                int n26 = StreamUtils.readInt(this.is, false);
                int n27 = StreamUtils.readInt(this.is, false);
                // Same product check as opcode 1 but with one byte per pixel; for example, 16 by
                // 16 needs l of at least 256.
                byte[] byArray = new byte[ClientSession.arraySize(n27 < 0 ? -1L : (long)n26 * n27, 1, l)];
                StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                if (clientImageListener == null) break;
                clientImageListener.imageCreateFromData8(bl, n25, n26, n27, byArray);
                break;
            }
            case 4: {
                int n28 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageDispose(bl, n28);
                break;
            }
            case 13: {
                int n29 = StreamUtils.readInt(this.is, false);
                int n30 = StreamUtils.readInt(this.is, false);
                int n31 = StreamUtils.readInt(this.is, false);
                int n32 = StreamUtils.readInt(this.is, false);
                int n33 = StreamUtils.readInt(this.is, false);
                if (clientImageListener == null) break;
                clientImageListener.imageSetScaledInstance(bl, n29, n30, n31, n32, n33);
                break;
            }
            default: {
                // Unknown opcode: skip its payload and move one count from correct to incorrect.
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: unknown operation code: ").append(n2).toString());
                }
                if (l > 0L) {
                    StreamUtils.skipFully(this.is, l);
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: bytes skipped: ").append(l).toString());
                    }
                }
                --this.correct;
                ++this.incorrect;
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Correct/incorrect reads: ").append(this.correct).append("/").append(this.incorrect).toString());
                    break;
                }
            }
        }
    }

    /**
     * Font operations. The two create opcodes read long composite payloads in strict wire order,
     * and each array count is checked against the whole payload length l, not the bytes still
     * unread.
     */
    protected void recvOpFont(int n, int n2, long l, boolean bl) throws IOException {
        ClientFontListener clientFontListener = this.fontListener;
        if (clientDumps != null) {
            ClientSession.dumpOp("OP_FN_", n2);
        }
        switch (n2) {
            case 5: {
                int n3 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontDisposeCache(bl, n3);
                break;
            }
            case 9: {
                int n4 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontObjRecycle(bl, n4);
                break;
            }
            case 7: {
                int n5 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontThisInitCycle(bl, n5);
                break;
            }
            case 0: {
                int n6 = StreamUtils.readInt(this.is, false);
                int n7 = StreamUtils.readInt(this.is, false);
                int n8 = StreamUtils.readInt(this.is, false);
                // A byte block whose length is the third int; the seven ints that follow come
                // directly after it.
                byte[] byArray = new byte[ClientSession.arraySize(n8, 1, l)];
                StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                int n9 = StreamUtils.readInt(this.is, false);
                int n10 = StreamUtils.readInt(this.is, false);
                int n11 = StreamUtils.readInt(this.is, false);
                int n12 = StreamUtils.readInt(this.is, false);
                int n13 = StreamUtils.readInt(this.is, false);
                int n14 = StreamUtils.readInt(this.is, false);
                int n15 = StreamUtils.readInt(this.is, false);
                // A single byte sits between the seven ints and the count of the int array.
                int n16 = this.is.read();
                int n17 = StreamUtils.readInt(this.is, false);
                int[] nArray = new int[ClientSession.arraySize(n17, 4, l)];
                Utils.readIntArray(this.is, nArray, false);
                int n18 = StreamUtils.readInt(this.is, false);
                // Each glyph carries at least two ints, so 8 bytes per glyph bounds the count.
                PMFFont.Glyph[] glyphArray = new PMFFont.Glyph[ClientSession.arraySize(n18, 8, l)];
                for (int i = 0; i < n18; ++i) {
                    int n19 = StreamUtils.readInt(this.is, false);
                    int n20 = StreamUtils.readInt(this.is, false);
                    byte[] byArray2 = null;
                    // A glyph's byte size is its second int times n12, the fourth of the seven
                    // ints, computed in long; a glyph whose second int is not positive gets a null
                    // array. Example: a second int of 3 with n12 of 4 reads 12 bytes.
                    if (n20 > 0) {
                        byArray2 = new byte[ClientSession.arraySize((long)n20 * n12, 1, l)];
                        StreamUtils.readFully(this.is, byArray2, 0, byArray2.length);
                    }
                    glyphArray[i] = new PMFFont.Glyph(n19, n20, n12, byArray2);
                }
                if (clientFontListener == null) break;
                clientFontListener.fontCreate(bl, n6, n7, byArray, n9, n10, n11, n12, n13, n14, n15, n16, n17, nArray, glyphArray);
                break;
            }
            case 1: {
                int n21 = StreamUtils.readInt(this.is, false);
                int n22 = StreamUtils.readInt(this.is, false);
                int n23 = StreamUtils.readInt(this.is, false);
                byte[] byArray = new byte[ClientSession.arraySize(n23, 1, l)];
                StreamUtils.readFully(this.is, byArray, 0, byArray.length);
                int n24 = StreamUtils.readInt(this.is, false);
                int n25 = StreamUtils.readInt(this.is, false);
                int n26 = StreamUtils.readInt(this.is, false);
                int n27 = StreamUtils.readInt(this.is, false);
                int n28 = StreamUtils.readInt(this.is, false);
                int n29 = StreamUtils.readInt(this.is, false);
                int n30 = StreamUtils.readInt(this.is, false);
                int n31 = this.is.read();
                // n23 is reused: first as the byte-block length, here as the count of the first
                // int array, and below as a plain value passed to the listener, so these reads
                // must stay in this order.
                n23 = StreamUtils.readInt(this.is, false);
                int[] nArray = new int[ClientSession.arraySize(n23, 4, l)];
                Utils.readIntArray(this.is, nArray, false);
                // The second int array's count is read inline and validated before allocation.
                int[] nArray3 = new int[ClientSession.arraySize(StreamUtils.readInt(this.is, false), 4, l)];
                Utils.readIntArray(this.is, nArray3, false);
                n23 = StreamUtils.readInt(this.is, false);
                int n32 = StreamUtils.readInt(this.is, false);
                // A length-prefixed byte block follows, then one final int.
                byte[] byArray3 = new byte[ClientSession.arraySize(n32, 1, l)];
                StreamUtils.readFully(this.is, byArray3, 0, byArray3.length);
                int n33 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontCreate1_1(bl, n21, n22, byArray, n24, n25, n26, n27, n28, n29, n30, n31, nArray, nArray3, n23, byArray3, n33);
                break;
            }
            case 4: {
                int n34 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontDispose(bl, n34);
                break;
            }
            case 6: {
                int n35 = StreamUtils.readInt(this.is, false);
                int n36 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontSetHints(bl, n35, n36);
                break;
            }
            case 8: {
                int n37 = StreamUtils.readInt(this.is, false);
                if (clientFontListener == null) break;
                clientFontListener.fontThisRecycle(bl, n37);
                break;
            }
            default: {
                // Unknown opcode: skip its payload and move one count from correct to incorrect.
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: unknown operation code: ").append(n2).toString());
                }
                if (l > 0L) {
                    StreamUtils.skipFully(this.is, l);
                    if (clientDumps != null) {
                        clientDumps.println(new StringBuffer().append("[mRDP Client] Warning: bytes skipped: ").append(l).toString());
                    }
                }
                --this.correct;
                ++this.incorrect;
                if (clientDumps != null) {
                    clientDumps.println(new StringBuffer().append("[mRDP Client] Correct/incorrect reads: ").append(this.correct).append("/").append(this.incorrect).toString());
                    break;
                }
            }
        }
    }

    /**
     * The send methods synchronize on the session, so two callers cannot interleave their frames,
     * and they return without error while os is null, for example after close(). This one passes
     * source type 0 and opcode 0 to Utils, in the same order as the header built by hand in
     * sendRequestSetClipboard.
     */
    public synchronized void sendRequestReinitialize(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 0, bl, 0);
    }

    /**
     * Source type 0, opcode 1, no parameters.
     */
    public synchronized void sendRequestInfo(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 0, bl, 1);
    }

    /**
     * Source type 0, opcode 255; the local session is not closed by this call.
     */
    public synchronized void sendRequestClose(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 0, bl, 255);
    }

    /**
     * Source type 1, opcode 0, no parameters.
     */
    public synchronized void sendRequestRepaint(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 1, bl, 0);
    }

    /**
     * Source type 1, opcode 1, with the four region ints.
     */
    public synchronized void sendRequestRepaintRegion(boolean bl, int n, int n2, int n3, int n4) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd4Int(this.os, 1, bl, 1, n, n2, n3, n4);
    }

    /**
     * Source type 1, opcode 255, no parameters.
     */
    public synchronized void sendRequestExit(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 1, bl, 255);
    }

    /**
     * Source type 1, opcode 10; a reply would arrive through the env clipboard operation.
     */
    public synchronized void sendRequestGetClipboard(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 1, bl, 10);
    }

    /**
     * Builds the frame by hand instead of through Utils: header, length, opcode 11, the type byte,
     * an int and the data, then the inverted header as the trailer. The request name is dumped
     * even when os is null.
     */
    public synchronized void sendRequestSetClipboard(boolean bl, byte by, int n, byte[] byArray) throws IOException {
        if (clientDumps != null) {
            ClientSession.dumpOp("RQ_EN_", 11);
        }
        if (this.os == null) {
            return;
        }
        // The length counts the opcode (1), the type byte (1) and the int (4) plus the data,
        // matching the receiver's l - 1 rule. Example: 10 data bytes give l = 16.
        long l = 6 + (byArray == null ? 0 : byArray.length);
        // Source type 1, plus 0x80 when flushing, plus 0x10 or 0x20 when the length needs an int
        // or a long field. Example: l = 16 with bl true gives 0x81, and l = 300 with bl false
        // gives 0x11.
        int n2 = 1 | (bl ? 128 : 0) | (l <= 255L ? 0 : (l <= 65536L ? 16 : 32));
        this.os.write(n2);
        // One byte for lengths up to 255, an int up to 65536, and a long beyond that.
        if (l <= 255L) {
            this.os.write((byte)l);
        } else if (l <= 65536L) {
            StreamUtils.writeInt(this.os, (int)l, false);
        } else {
            StreamUtils.writeLong(this.os, l, false);
        }
        this.os.write(11);
        this.os.write(by);
        StreamUtils.writeInt(this.os, n, false);
        if (byArray != null) {
            this.os.write(byArray);
        }
        // Example: header 0x81 ends with 0x7E.
        this.os.write(n2 ^ 0xFF);
        // The 0x80 flag also means flush now; without it, the bytes may stay buffered until a
        // later flushed send.
        if (bl) {
            this.os.flush();
        }
    }

    /**
     * Source type 1, opcode 11, with one byte parameter.
     */
    public synchronized void sendRequestMemInfo(boolean bl, byte by) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Byte(this.os, 1, bl, 11, by);
    }

    /**
     * Source type 10 with an opcode chosen by the caller; the mouse and touch methods below fix it
     * at 0 and 1.
     */
    public synchronized void sendInputDeviceChanged(boolean bl, int n) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 10, bl, n);
    }

    public synchronized void sendInputDeviceMouse(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 10, bl, 0);
    }

    public synchronized void sendInputDeviceTouchScreen(boolean bl) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmdNoParams(this.os, 10, bl, 1);
    }

    /**
     * Source type 11; pressed, released and typed differ only in opcodes 0, 1 and 2, and each
     * carries one long and three ints.
     */
    public synchronized void sendInputKeyPressed(boolean bl, long l, int n, int n2, int n3) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int(this.os, 11, bl, 0, l, n, n2, n3);
    }

    public synchronized void sendInputKeyReleased(boolean bl, long l, int n, int n2, int n3) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int(this.os, 11, bl, 1, l, n, n2, n3);
    }

    public synchronized void sendInputKeyTyped(boolean bl, long l, int n, int n2, int n3) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int(this.os, 11, bl, 2, l, n, n2, n3);
    }

    /**
     * Source type 12; pressed, released, moved and dragged use opcodes 0 to 3, each with one long,
     * three ints, the boolean as byte 1 or 0, and a final byte.
     */
    public synchronized void sendInputPointerPressed(boolean bl, long l, int n, int n2, int n3, boolean bl2, byte by) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int2Byte(this.os, 12, bl, 0, l, n, n2, n3, bl2 ? (byte)1 : 0, by);
    }

    public synchronized void sendInputPointerReleased(boolean bl, long l, int n, int n2, int n3, boolean bl2, byte by) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int2Byte(this.os, 12, bl, 1, l, n, n2, n3, bl2 ? (byte)1 : 0, by);
    }

    public synchronized void sendInputPointerMoved(boolean bl, long l, int n, int n2, int n3, boolean bl2, byte by) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int2Byte(this.os, 12, bl, 2, l, n, n2, n3, bl2 ? (byte)1 : 0, by);
    }

    public synchronized void sendInputPointerDragged(boolean bl, long l, int n, int n2, int n3, boolean bl2, byte by) throws IOException {
        if (this.os == null) {
            return;
        }
        Utils.sendCmd1Long3Int2Byte(this.os, 12, bl, 3, l, n, n2, n3, bl2 ? (byte)1 : 0, by);
    }

    /**
     * Thread entry point. It does not call open(), so the handshake must already have been read.
     * Any Throwable ends the loop. If the state is not yet CLOSED, the failure is logged, the
     * session closed, and the closure logged. Otherwise the exception is taken as the result of
     * close() shutting the streams and is ignored.
     */
    public void run() {
        try {
            this.runClient();
        }
        catch (Throwable throwable) {
            if (this.state != STATE_CLOSED) {
                PGUIUtilities.log(1, "[mRDP Client] Error occured", throwable);
                this.close();
                PGUIUtilities.log(3, "[mRDP Client] Connection closed");
            }
        }
    }

    public void close() {
        // Setting CLOSED first stops the read loop and makes run() ignore the exception caused by
        // closing its stream.
        this.state = STATE_CLOSED;
        this.infoBytes = null;
        this.version = null;
        StreamUtils.closeStream(this.is);
        this.is = null;
        StreamUtils.closeStream(this.os);
        // Only this assignment is under the session lock, which pairs with the synchronized send
        // methods so they see null once it completes; the output stream itself is closed before
        // the lock is taken.
        synchronized (this) {
            this.os = null;
        }
    }

    /**
     * One slot per listener kind: adding replaces any previous listener, and null is ignored.
     */
    public void addProtoListener(ClientProtoListener clientProtoListener) {
        if (clientProtoListener != null) {
            this.protoListener = clientProtoListener;
        }
    }

    /**
     * Removal compares by identity, so passing a different listener leaves the current one in
     * place.
     */
    public void removeProtoListener(ClientProtoListener clientProtoListener) {
        if (this.protoListener == clientProtoListener) {
            this.protoListener = null;
        }
    }

    /**
     * Same single-slot rules as the proto listener.
     */
    public void addEnvListener(ClientEnvListener clientEnvListener) {
        if (clientEnvListener != null) {
            this.envListener = clientEnvListener;
        }
    }

    public void removeEnvListener(ClientEnvListener clientEnvListener) {
        if (this.envListener == clientEnvListener) {
            this.envListener = null;
        }
    }

    /**
     * Same single-slot rules as the proto listener; graphics operations arriving while the slot is
     * empty are read and discarded.
     */
    public void addGraphicsListener(ClientGraphicsListener clientGraphicsListener) {
        if (clientGraphicsListener != null) {
            this.graphicsListener = clientGraphicsListener;
        }
    }

    public void removeGraphicsListener(ClientGraphicsListener clientGraphicsListener) {
        if (this.graphicsListener == clientGraphicsListener) {
            this.graphicsListener = null;
        }
    }

    public void addImageListener(ClientImageListener clientImageListener) {
        if (clientImageListener != null) {
            this.imageListener = clientImageListener;
        }
    }

    public void removeImageListener(ClientImageListener clientImageListener) {
        if (this.imageListener == clientImageListener) {
            this.imageListener = null;
        }
    }

    public void addFontListener(ClientFontListener clientFontListener) {
        if (clientFontListener != null) {
            this.fontListener = clientFontListener;
        }
    }

    public void removeFontListener(ClientFontListener clientFontListener) {
        if (this.fontListener == clientFontListener) {
            this.fontListener = null;
        }
    }

    public String getServer() {
        return this.server;
    }

    /**
     * Returns the session's own array, not a copy; null before open() and after close().
     */
    public byte[] getVersion() {
        return this.version;
    }

    /**
     * The same array the proto handler may refill in place; null after close().
     */
    public byte[] getInfoBytes() {
        return this.infoBytes;
    }

    /**
     * Holds one of the STATE_ constants, written by open(), close() and runClient's caller chain
     * without synchronization.
     */
    public int getState() {
        return this.state;
    }

    /**
     * Validates a count read from the wire before an array is allocated. The count must lie in 0
     * to Integer.MAX_VALUE, and count times unit bytes must not exceed the payload length l; the
     * product fits in a long, since unit is at most 8. Example: count 5, unit 4 and l 16 fail
     * because 20 > 16. The IOException ends runClient(), and run() then closes the session.
     */
    private static int arraySize(long count, int unit, long l) throws IOException {
        if (count < 0L || count > Integer.MAX_VALUE || count * unit > l) {
            throw new IOException(new StringBuffer().append("Invalid mRDP data size: ").append(count).toString());
        }
        return (int)count;
    }

    /**
     * Turns a missing class into NoClassDefFoundError, so dumpOp does not have to handle a checked
     * exception.
     */
    static Class classForName(String string) {
        try {
            return Class.forName(string);
        }
        catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }
}
