package com.zalnoren.mgui.utils.mrdp;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.utils.StreamUtils;
import com.zalnoren.mgui.utils.font.pmf.PMFFont;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

/**
 * Server implement the mRDP protocol. It is a class with
 * synchronized public methods that allow user
 * to send protocol commands to the connected mGUI client.
 * Further this class allow to add or remove user events
 * listeners to handle incomming commands.
 * <P>
 * Many of the outgoing commands supported by mRDP protocol are
 * convenient to be sent to mGUI client immediately (for example
 * some graphics drawing or repaint commands) and some not
 * (for example some graphics initialization commands). So
 * one approache is to use the <code>flush</code> argument that
 * appears in most of the protocol commands, although
 * this need to be cared when using the <code>AWT</code> auxiliary
 * classes (e.g. for paint).
 * All of the methods that send commands to the client declares
 * <code>IOException</code> and the <code>OutputStream</code>
 * used for client-server interconnection will throw this
 * exception (<code>IOException</code>) whenever error occur.
 */
public class ServerSession implements Runnable, Constants
{
  /**
   * If true will dump the names of the operations sent.
   *
   * This value can be modified using the
   * <code>mgui.mrdp.dumpop</code> system paramater.
   */
  static boolean ENABLE_DUMP_OP = Boolean.getBoolean("mgui.mrdp.dumpop");

  /**
   * The current version accepted by the mRDP server.
   */
  protected static byte[] CURRENT_VERSION =
    new byte[] {0, 0, 1};

  /**
   * Initialized state.
   */
  public static final int STATE_INITIALIZED = 0;

  /**
   * Opening sequence has started.
   */
  public static final int STATE_OPENING = 1;

  /**
   * Opened state.
   */
  public static final int STATE_OPENED = 2;

  /**
   * Server closed all connections.
   */
  public static final int STATE_CLOSED = 3;

  /**
   * Error occured.
   */
  public static final int STATE_ERROR = 4;

  /**
   * Current server state.
   */
  protected int state;

  /**
   * Input stream.
   */
  protected InputStream is;

  /**
   * Output stream.
   */
  protected OutputStream os;

  /**
   * The mRDP version used to connect.
   */
  protected byte[] version;

  /**
   * Server info.
   */
  protected byte[] infoBytes;

  // Used server listeners
  protected ServerProtoListener protoListener;
  /**
   * Each listener kind, like protoListener above, has a single slot. An add call replaces the
   * current listener, and a remove call clears the slot only for the same instance.
   */
  protected ServerEnvListener envListener;
  protected ServerKeyListener keyListener;
  protected ServerPointerListener pointerListener;
  protected ServerInputListener inputListener;

  /**
   * The stream to dump protocol commands to.
   */
  static PrintStream serverDumps;

  /**
   * Picks where protocol dumps go from the mgui.mrdp.output property. "none" leaves serverDumps
   * null, which silences every warning and operation dump. "console", the default, uses
   * System.out. Any other value is taken as a file path and opened with auto-flush. Every dump
   * site checks serverDumps for null before printing.
   */
  static
  {
    String out = System.getProperty("mgui.mrdp.output", "console");
    // If the file cannot be opened, the failure is swallowed and serverDumps stays null, so the
    // server runs with dumps off instead of failing class loading.
    try
    {
      serverDumps = "none".equals(out) ? null
        : ("console".equals(out) ? System.out
        : new PrintStream(new BufferedOutputStream(
        new FileOutputStream(out)), true));
    }
    catch (Throwable t)
    {
    }
  }

  /**
   * Create new server to serve client with the specified
   * input and output streams that provide transport for
   * mRDP commands.
   *
   * @param is The input stream.
   * @param os The output stream.
   */
  public ServerSession(final InputStream is, final OutputStream os)
  {
    // The session starts in STATE_INITIALIZED and open() moves it on. version is the shared
    // CURRENT_VERSION array itself, so getVersion() hands out that array and callers must not
    // modify it.
    this.state = STATE_INITIALIZED;
    this.is = is;
    this.os = os;
    this.version = CURRENT_VERSION;
  }

  /**
   * Set the input stream to be used to commands retrieval.
   *
   * @param is input stream or null
   */
  public void setInputStream(final InputStream is)
  {
    // runServer() reads this field anew on each read, so a replacement stream is used from the
    // next read on.
    this.is = is;
  }

  /**
   * Set the output stream to be used to commands sending.
   *
   * @param os output stream or null
   */
  public void setOutputStream(final OutputStream os)
  {
    // Every send method tests this field on each call, and a null stream makes the call return
    // without writing anything.
    this.os = os;
  }

  /**
   * Do open (writes the header name, the version and the
   * length-prefixed info bytes).
   *
   * @throws IOException whenever something goes wrong during write
   */
  public void open() throws IOException
  {
    // Without an output stream, open() does nothing and the state stays STATE_INITIALIZED.
    if (os == null)
    {
      return;
    }
    // STATE_OPENING marks the handshake in progress. It becomes STATE_OPENED only after every byte
    // was written, or STATE_ERROR if a write fails.
    state = STATE_OPENING;
    try
    {
      // write header
      os.write(HEADER_NAME);
      // The version bytes go out right after the header name; by default they are the three bytes
      // of CURRENT_VERSION.
      os.write(version);

      // write info bytes
      byte[] buf = infoBytes;
      // The info block is a 16-bit length followed by the bytes. A null or empty infoBytes sends
      // length 0 and no body. The (short) cast keeps only the low 16 bits of the array length.
      StreamUtils.writeShort(os, buf != null ? (short) buf.length : 0, false);
      if (buf != null && buf.length > 0)
      {
        os.write(buf);
      }
      state = STATE_OPENED;
    }
    catch (final IOException ioe)
    {
      // The error state is recorded before rethrowing, so getState() reports the failed handshake
      // to whoever catches the exception.
      state = STATE_ERROR;
      throw ioe;
    }
  }


  /**
   * Starts the main read loop. Read the next incoming mRDP
   * protocol command and if handling listener registered
   * for this type of command provide it with the content
   * of the command.
   */
  public void runServer() throws IOException
  {
    // Without an input stream there is nothing to serve, and the method returns at once.
    if (is == null)
    {
      return;
    }
    // The loop ends only when close() sets STATE_CLOSED, which usually also makes the pending read
    // fail. An end of stream ends it with an IOException instead.
    while (state != STATE_CLOSED)
    {
      // read command header
      int header = is.read();
      // -1 means the client closed its side; throwing lets run() close the session.
      if (header == -1)
      {
        throw new IOException("Client terminate connection!");
      }
      boolean s = (header & 0x80) != 0;
      // Header byte layout: the low nibble is the command source, bits 0x70 select how the length
      // is encoded, and bit 0x80 is the flush flag set by senders. Length type 0 means one length
      // byte, 16 a four-byte int and 32 an eight-byte long, the same widths the send methods
      // write.
      int lengthType = header & 0x70;
      long length;
      int cmdType = header & 0x0f;
      switch (lengthType)
      {
        case 32:
          length = StreamUtils.readLong(is, false);
          break;
        case 16:
          length = StreamUtils.readInt(is, false);
          break;
        case 0:
          length = is.read();
          break;
        default:
          length = lengthType;
          break;
      }
      // The announced length counts the operation byte too, so after this decrement it is the
      // number of payload bytes left. For example, a length byte of 16 leaves 15 bytes after op.
      length--;
      // read operation identifier
      int op = is.read();

      // Incoming sources are 0 (protocol), 1 (environment), 10 (device), 11 (key) and 12
      // (pointer). Each handler must consume exactly the payload so that the trailer read below
      // lines up.
      switch (cmdType)
      {
        case 0:
          recvRqProto(cmdType, op, length, s);
          break;
        case 1:
          recvRqEnv(cmdType, op, length, s);
          break;
        case 10:
          recvInDevice(cmdType, op, length, s);
          break;
        case 11:
          recvInKey(cmdType, op, length, s);
          break;
        case 12:
          recvInPointer(cmdType, op, length, s);
          break;
        default:
          if (serverDumps != null)
          {
            serverDumps.println("[mRDP Server] Warning: " +
              "unknown request source type: " + cmdType);
          }
          // Skipping the payload of an unknown source keeps the stream positioned on the trailer
          // and the next header.
          if (length > 0)
          {
            StreamUtils.skipFully(is, length);
            if (serverDumps != null)
            {
              serverDumps.println("[mRDP Server] Warning: " +
                "bytes skipped: " + length);
            }
          }
          break;
      }
      // read service byte(s)
      if (is.read() != (header ^ 255) && serverDumps != null)
      {
        // Every command ends with a trailer byte equal to header ^ 255; for example, header 0x82
        // gives 0x7D. The read comes first in the condition, so the trailer is consumed even when
        // dumps are off. A mismatch is only logged, and the loop goes on reading the next byte as
        // a header.
        serverDumps.println("[mRDP Server] Error for code: " + op);
      }
    }
  }

  /**
   * Handle request sent to PROTO parser.
   */
  protected void recvRqProto(
    int cmdType, int op, long length, boolean s) throws IOException
  {
    // The listener field is read once into a local, so a concurrent remove between the null check
    // and the call cannot cause a NullPointerException. The other receive handlers follow the same
    // rule.
    ServerProtoListener l = protoListener;
    // Protocol requests carry no payload. Ops 0, 1 and 255 are passed on with only the flush flag.
    switch (op)
    {
      case 0:
        if (l != null)
        {
          l.protoReinitialize(s);
        }
        break;
      case 1:
        if (l != null)
        {
          l.protoInfo(s);
        }
        break;
      case 255:
        if (l != null)
        {
          l.protoClose(s);
        }
        break;
      default:
        if (serverDumps != null)
        {
          serverDumps.println("[mRDP Server] Warning: " +
            "unknown request code: " + op);
        }
        // length already excludes the op byte, so this skips exactly the unknown payload.
        if (length > 0)
        {
          StreamUtils.skipFully(is, length);
          if (serverDumps != null)
          {
            serverDumps.println("[mRDP Server] Warning: " +
              "bytes skipped: " + length);
          }
        }
        break;
    }
  }

  /**
   * Handle request sent to environment handler.
   */
  protected void recvRqEnv(
    int cmdType, int op, long length, boolean s) throws IOException
  {
    ServerEnvListener l = this.envListener;
    byte[] data = null;
    switch (op)
    {
      case 0:
        if (l != null)
        {
          l.envRepaint(s);
        }
        break;
      case 1:
        // The region payload is four ints, 16 bytes. It is read whether or not a listener is set,
        // so the stream stays aligned.
        int x1 = StreamUtils.readInt(is, false);
        int y1 = StreamUtils.readInt(is, false);
        int x2 = StreamUtils.readInt(is, false);
        int y2 = StreamUtils.readInt(is, false);
        if (l != null)
        {
          l.envRepaintRegion(s, x1, y1, x2, y2);
        }
        break;
      case 10:
        if (l != null)
        {
          l.envGetClipboard(s);
        }
        break;
      case 11:
        // The clipboard payload starts with one type byte and a four-byte clipboard id.
        int type = is.read();
        int clipboard = StreamUtils.readInt(is, false);
        // The data is whatever is left after those 5 bytes. With 15 payload bytes after the op, 10
        // data bytes follow. A payload of 5 bytes or fewer yields no data, and data stays null.
        long dataLength = length - 5;
        // This bound keeps the (int) cast below from wrapping, since the eight-byte length form
        // can announce more than an int holds.
        if (dataLength > Integer.MAX_VALUE)
        {
          throw new IOException("Clipboard data too long: " + dataLength);
        }
        if (dataLength > 0)
        {
          // readData grows its buffer as bytes arrive, so a large announced length does not
          // allocate that much memory up front.
          data = readData((int) dataLength);
        }
        if (l != null)
        {
          l.envSetClipboard(s, type, clipboard, data);
        }
        break;
      case 12:
        // The memory-info request carries a single type byte.
        type = is.read();
        if (l != null)
        {
          l.envMemInfo(s, type);
        }
        break;
      case 255:
        if (l != null)
        {
          l.envExit(s);
        }
        break;
      default:
        if (serverDumps != null)
        {
          serverDumps.println("[mRDP Server] Warning: " +
            "unknown request code: " + op);
        }
        if (length > 0)
        {
          StreamUtils.skipFully(is, length);
          if (serverDumps != null)
          {
            serverDumps.println("[mRDP Server] Warning: " +
              "bytes skipped: " + length);
          }
        }
        break;
    }
  }

  /**
   * Reads the given number of bytes from the input stream, growing the
   * result only as the bytes arrive.
   */
  private byte[] readData(final int count) throws IOException
  {
    // Reads happen in chunks of at most 8192 bytes, and the result grows only as bytes actually
    // arrive. For a count of 20000 the loop needs at least three reads.
    int chunk = Math.min(count, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
    byte[] buf = new byte[chunk];
    int remaining = count;
    while (remaining > 0)
    {
      // A read may return fewer bytes than asked, so the loop keeps going until count bytes have
      // arrived.
      int n = is.read(buf, 0, Math.min(remaining, buf.length));
      if (n < 0)
      {
        // An end of stream before count bytes means a truncated command, and it aborts the read
        // loop.
        throw new EOFException();
      }
      out.write(buf, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }

  /**
   * Handle request sent to devices handler.
   */
  protected void recvInDevice(
    final int cmdType, final int op, final long length,
    final boolean s) throws IOException
  {
    ServerInputListener l = this.inputListener;
    switch (op)
    {
      // Ops 0 and 1 carry no payload, and the op value itself is passed to the listener.
      case 0:
      case 1:
        if (l != null)
        {
          l.inputDeviceChanged(s, op);
        }
        break;
      default:
        if (serverDumps != null)
        {
          serverDumps.println("[mRDP Server] Warning: " +
            "unknown request code: " + op);
        }
        if (length > 0)
        {
          StreamUtils.skipFully(is, length);
          if (serverDumps != null)
          {
            serverDumps.println("[mRDP Server] Warning: " +
              "bytes skipped: " + length);
          }
        }
        break;
    }
  }

  /**
   * Handle request sent to keys handler.
   */
  protected void recvInKey(
    final int cmdType, final int op, final long length,
    final boolean s) throws IOException
  {
    ServerKeyListener l = this.keyListener;
    switch (op)
    {
      case 0:
      {
        // Each key event payload is 20 bytes: an eight-byte time followed by three ints. The three
        // key ops share this layout and are read even without a listener to keep the stream
        // aligned.
        long when = StreamUtils.readLong(is, false);
        int code = StreamUtils.readInt(is, false);
        int modifiers = StreamUtils.readInt(is, false);
        int location = StreamUtils.readInt(is, false);
        if (l != null)
        {
          l.keyPressed(s, when, code, modifiers, location);
        }
      }
      break;
      case 1:
      {
        long when = StreamUtils.readLong(is, false);
        int code = StreamUtils.readInt(is, false);
        int modifiers = StreamUtils.readInt(is, false);
        int location = StreamUtils.readInt(is, false);
        if (l != null)
        {
          l.keyReleased(s, when, code, modifiers, location);
        }
      }
      break;
      case 2:
      {
        long when = StreamUtils.readLong(is, false);
        int keyChar = StreamUtils.readInt(is, false);
        int modifiers = StreamUtils.readInt(is, false);
        int location = StreamUtils.readInt(is, false);
        if (l != null)
        {
          l.keyTyped(s, when, keyChar, modifiers, location);
        }
      }
      break;
      default:
        if (serverDumps != null)
        {
          serverDumps.println("[mRDP Server] Warning: " +
            "unknown request code: " + op);
        }
        if (length > 0)
        {
          StreamUtils.skipFully(is, length);
          if (serverDumps != null)
          {
            serverDumps.println("[mRDP Server] Warning: " +
              "bytes skipped: " + length);
          }
        }
        break;
    }
  }

  /**
   * Handle request sent to pointer handler.
   */
  protected void recvInPointer(
    final int cmdType, final int op, final long length,
    final boolean s) throws IOException
  {
    ServerPointerListener l = this.pointerListener;
    int button;
    boolean popup;

    switch (op)
    {
      case 0:
      {
        // Each pointer event payload is 22 bytes: an eight-byte time, three ints, a popup flag
        // byte (nonzero means true) and a button byte. All four pointer ops share this layout.
        long when = StreamUtils.readLong(is, false);
        int x = StreamUtils.readInt(is, false);
        int y = StreamUtils.readInt(is, false);
        int clicks = StreamUtils.readInt(is, false);
        popup = is.read() != 0;
        button = is.read();
        if (l != null)
        {
          l.pointerPressed(s, when, x, y, clicks, popup, button);
        }
      }
      break;
      case 1:
      {
        long when = StreamUtils.readLong(is, false);
        int x = StreamUtils.readInt(is, false);
        int y = StreamUtils.readInt(is, false);
        int clicks = StreamUtils.readInt(is, false);
        popup = is.read() != 0;
        button = is.read();
        if (l != null)
        {
          l.pointerReleased(s, when, x, y, clicks, popup, button);
        }
      }
      break;
      case 2:
      {
        long when = StreamUtils.readLong(is, false);
        int x = StreamUtils.readInt(is, false);
        int y = StreamUtils.readInt(is, false);
        int clicks = StreamUtils.readInt(is, false);
        popup = is.read() != 0;
        button = is.read();
        if (l != null)
        {
          l.pointerMoved(s, when, x, y, clicks, popup, button);
        }
      }
      break;
      case 3:
      {
        long when = StreamUtils.readLong(is, false);
        int x = StreamUtils.readInt(is, false);
        int y = StreamUtils.readInt(is, false);
        int clicks = StreamUtils.readInt(is, false);
        popup = is.read() != 0;
        button = is.read();
        if (l != null)
        {
          l.pointerDragged(s, when, x, y, clicks, popup, button);
        }
      }
      break;
      default:
        if (serverDumps != null)
        {
          serverDumps.println("[mRDP Server] Warning: " +
            "unknown request code: " + op);
        }
        if (length > 0)
        {
          StreamUtils.skipFully(is, length);
          if (serverDumps != null)
          {
            serverDumps.println("[mRDP Server] Warning: " +
              "bytes skipped: " + length);
          }
        }
        break;
    }
  }

  /**
   * Prints the name of the first {@link Constants} field that starts
   * with the given prefix and has the given value.
   */
  protected static synchronized void dumpOp(String prefix, int value)
  {
    // Dumping needs both the mgui.mrdp.dumpop flag and a non-null serverDumps. Callers check
    // serverDumps before calling, and this checks the flag. The class-level lock serializes dump
    // output from all sessions.
    if (ENABLE_DUMP_OP)
    {
      Field fs[] = Constants.class.getFields();
      for (int i = 0; i < fs.length; i++)
      {
        try
        {
          // The fields are static, so the object passed to getInt is ignored. Fields that are not
          // ints throw IllegalArgumentException and are skipped. Only the first match in
          // getFields() order is printed, so two constants with the same prefix and value show
          // under one name.
          if (fs[i].getName().startsWith(prefix) &&
            fs[i].getInt(fs[i]) == value)
          {
            serverDumps.println("[mRDP Server] Operation: "
              + fs[i].getName() + " = " + value);
            break;
          }
        }
        catch (IllegalArgumentException iare)
        {
        }
        catch (IllegalAccessException iare)
        {
        }
      }
    }
  }

  //
  //
  //
  // ---------------------------- OUTPUT ------------------------------
  //
  //
  //

  /**
   * <code>void sendProtoInitialize(boolean)</code>
   *
   * @param s
   * @throws java.io.IOException
   */
  public synchronized void sendProtoInitialize(boolean s) throws IOException
  {
    // This is the pattern all send methods share. The operation is dumped first, even when no
    // output stream is set, and then a missing stream makes the call a silent no-op. Source 0
    // marks protocol commands, and s becomes the flush bit of the header.
    if (serverDumps != null)
    {
      dumpOp("OP_PR_", 0);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmdNoParams(os, 0, s, 0);
  }

  /**
   * <code>void sendProtoInitialized(boolean)</code>
   *
   * @param s
   * @throws java.io.IOException
   */
  public synchronized void sendProtoInitialized(boolean s) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_PR_", 1);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmdNoParams(os, 0, s, 1);
  }

  /**
   * <code>void sendProtoInfo(boolean)</code>
   *
   * @param s
   * @throws java.io.IOException
   */
  public synchronized void sendProtoInfo(boolean s) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_PR_", 10);
    }
    if (os == null)
    {
      return;
    }
    // This is the same infoBytes block that open() writes, sent here as a command payload.
    Utils.sendCmdByteArray(os, 0, s, 10, infoBytes);
  }


  //
  // OP_EN_XXX
  //

  /**
   * <code>void sendEnvSetGraphics(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendEnvSetGraphics(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 0);
    }
    if (os == null)
    {
      return;
    }
    // Environment commands use source 1.
    Utils.sendCmd1Int(os, 1, s, 0, id);
  }

  /**
   * <code>void sendEnvUpdateDisplay(boolean, int, int, int, int)</code>
   *
   * @param s
   * @param x
   * @param y
   * @param w
   * @param h
   * @throws java.io.IOException
   */
  public synchronized void sendEnvUpdateDisplay(
    final boolean s, final int x, final int y,
    final int w, final int h) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 1);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd4Int(os, 1, s, 1, x, y, w, h);
  }

  /**
   * <code>void sendEnvSetCursor(boolean, byte)</code>
   *
   * @param s
   * @param cls
   * @throws java.io.IOException
   */
  public synchronized void sendEnvSetCursor(
    final boolean s, final byte cls) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 10);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Byte(os, 1, s, 10, cls);
  }

  /**
   * <code>void sendEnvSetCursorVisible(boolean, boolean)</code>
   *
   * @param s
   * @param visible
   * @throws java.io.IOException
   */
  public synchronized void sendEnvSetCursorVisible(
    final boolean s, final boolean visible) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 11);
    }
    if (os == null)
    {
      return;
    }
    // Visibility travels as one byte, 1 or 0.
    Utils.sendCmd1Byte(os, 1, s,
      11, (byte) (visible ? 1 : 0));
  }

  /**
   * <code>void sendEnvDesktopText(boolean, int, byte[])</code>
   *
   * @param s
   * @param id
   * @param text
   * @throws java.io.IOException
   */
  public synchronized void sendEnvDesktopText(
    final boolean s, final int id, final byte[] text) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 21);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1IntByteArray(os, 1, s, 21, id, text);
  }

  /**
   * <code>void sendEnvCreateDesktop(boolean, int, int, int, int)</code>
   *
   * @param s
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendEnvCreateDesktop(
    final boolean s, final int x, final int y,
    final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 23);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd4Int(os, 1, s, 23,
      x, y, width, height);
  }

  /**
   * <code>void sendEnvDestroyDesktop(boolean)</code>
   *
   * @param s
   * @throws java.io.IOException
   */
  public synchronized void sendEnvDestroyDesktop(boolean s) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 24);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmdNoParams(os, 1, s, 24);
  }

  /**
   * <code>void sendEnvSetDesktopBounds(boolean, int, int, int, int)</code>
   *
   * @param s
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendEnvSetDesktopBounds(
    final boolean s, final int x, final int y,
    final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 25);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd4Int(os, 1, s, 25,
      x, y, width, height);
  }

  /**
   * <code>void sendEnvSetDesktopOrientation(boolean, int)</code>
   *
   * @param s
   * @param orientation
   * @throws java.io.IOException
   */
  public synchronized void sendEnvSetDesktopOrientation(
    final boolean s, final int orientation) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 26);
    }
    if (os == null)
    {
      return;
    }
    // Only the low 8 bits of orientation are sent.
    Utils.sendCmd1Byte(os, 1, s,
      26, (byte) orientation);
  }

  /**
   * <code>void sendEnvMemInfo(boolean, byte, long)</code>
   *
   * @param s
   * @param type
   * @param l
   * @throws java.io.IOException
   */
  public synchronized void sendEnvMemInfo(
    final boolean s, final byte type, final long l) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 27);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Byte1Long(os, 1, s, 27, type, l);
  }

  /**
   * <code>void sendEnvSetClipboard(boolean, byte, int, byte[])</code>
   *
   * @param s
   * @param type
   * @param clipboard
   * @param data
   * @throws java.io.IOException
   */
  public synchronized void sendEnvSetClipboard(
    final boolean s, final byte type, final int clipboard,
    final byte[] data) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_EN_", 28);
    }
    if (os == null)
    {
      return;
    }
    // The length counts op 1, type 1 and clipboard id 4, plus the data. For example, 10 data bytes
    // give 16, which is sent as a single length byte.
    long length = 4 + 1 + 1 + (data == null ? 0 : data.length);
    int header = 1 | (s ? 128 : 0);
    // Length encoding works in three widths. Up to 0xff it is one byte with length type 0, up to
    // 0x10000 a four-byte int with type 16, and above that an eight-byte long with type 32.
    // runServer reads the same three widths. A length of 300, for example, sets bit 16 and is
    // written as an int.
    header |= length <= 0xff ?
      0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      // The byte cast keeps the low 8 bits, which is the whole value here because length is at
      // most 0xff.
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(28);
    os.write(type);
    StreamUtils.writeInt(os, clipboard, false);
    if (data != null)
    {
      os.write(data);
    }
    // The trailer is the complement of the header, and the reader checks it against the header it
    // saw.
    os.write(header ^ 255);
    // Only commands with the flush flag push buffered bytes out. Others may wait in the stream
    // until a later command is flushed.
    if (s)
    {
      os.flush();
    }
  }


  //
  // OP_GR_XXX
  //

  /**
   * <code>void sendGraphicsCreateDesktopGraphics(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param gId
   * @param x
   * @param y
   * @param desktop
   * @param type
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsCreateDesktopGraphics(
    final boolean s, final int gId, final int x, final int y,
    final int desktop, final int type) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 0);
    }
    if (os == null)
    {
      return;
    }
    // Graphics commands use source 2.
    Utils.sendCmd5Int(os, 2, s, 0,
      gId, x, y, desktop, type);
  }

  /**
   * <code>void sendGraphicsCreateInheritedGraphics(boolean, int, int)</code>
   *
   * @param s
   * @param g
   * @param parent
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsCreateInheritedGraphics(
    final boolean s, final int g, final int parent) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 1);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 2, s,
      1, g, parent);
  }

  /**
   * <code>void sendGraphicsCreateImageGraphics(boolean, int, int)</code>
   *
   * @param s
   * @param g
   * @param image
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsCreateImageGraphics(
    final boolean s, final int g, final int image) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 50);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 2, s,
      50, g, image);
  }

  /**
   * <code>void sendGraphicsDispose(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDispose(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 4);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 2, s, 4, id);
  }

  /**
   * <code>void sendGraphicsDisposeCache(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDisposeCache(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 5);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 2, s, 5, id);
  }

  /**
   * <code>void sendGraphicsTranslate(boolean, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsTranslate(
    final boolean s, final int id, final int x,
    final int y) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 12);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd3Int(os, 2, s, 12, id, x, y);
  }

  /**
   * <code>void sendGraphicsClipRect(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsClipRect(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 13);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 13,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsSetClip(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsSetClip(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 14);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 14,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsClearRect(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsClearRect(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 15);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 15,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsDrawLine(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawLine(
    final boolean s, final int id, final int x1,
    final int y1, final int x2, final int y2) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 16);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 16,
      id, x1, y1, x2, y2);
  }

  /**
   * <code>void sendGraphicsDrawRect(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawRect(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 46);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 46,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsFillRect(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsFillRect(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 17);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 17,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsDrawOval(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawOval(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 18);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 18,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsFillOval(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsFillOval(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 19);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 19,
      id, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsDrawArc(boolean, int, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @param start
   * @param arc
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawArc(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height,
    final int start, final int arc) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 20);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd7Int(os, 2, s, 20,
      id, x, y, width, height, start, arc);
  }

  /**
   * <code>void sendGraphicsFillArc(boolean, int, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @param start
   * @param arc
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsFillArc(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height,
    final int start, final int arc) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 21);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd7Int(os, 2, s, 21,
      id, x, y, width, height, start, arc);
  }

  /**
   * <code>void sendGraphicsDrawPolyline(boolean, int, int, int[], int[])</code>
   *
   * @param s
   * @param id
   * @param points
   * @param x
   * @param y
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawPolyline(
    final boolean s, final int id, final int points,
    final int[] x, final int[] y) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 22);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int2IntArrray(os, 2, s,
      22, id, points, x, y);
  }

  /**
   * <code>void sendGraphicsDrawPolygon(boolean, int, int, int[], int[])</code>
   *
   * @param s
   * @param id
   * @param points
   * @param x
   * @param y
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawPolygon(
    final boolean s, final int id, final int points,
    final int[] x, final int[] y) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 23);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int2IntArrray(os, 2, s,
      23, id, points, x, y);
  }

  /**
   * <code>void sendGraphicsFillPolygon(boolean, int, int, int[], int[])</code>
   *
   * @param s
   * @param id
   * @param points
   * @param x
   * @param y
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsFillPolygon(
    final boolean s, final int id, final int points,
    final int[] x, final int[] y) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 24);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int2IntArrray(os, 2, s,
      24, id, points, x, y);
  }

  /**
   * <code>void sendGraphicsDrawString(boolean, int, int, int, int, byte[])</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param w
   * @param data
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawString(
    final boolean s, final int id, final int x,
    final int y, final int w, final byte[] data) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 25);
    }
    if (os == null)
    {
      return;
    }
    // The length counts op 1 and four ints (16 bytes), plus the text bytes, so 10 text bytes give
    // 27. A null data array sends only the fixed fields.
    long length = 4 + 4 + 4 + 4 + 1 + (data == null ? 0 : data.length);
    int header = 2 | (s ? 128 : 0);
    header |= length <= 0xff ?
      0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(25);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, x, false);
    StreamUtils.writeInt(os, y, false);
    StreamUtils.writeInt(os, w, false);
    if (data != null)
    {
      os.write(data);
    }
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendGraphicsDrawChars(boolean, int, int, int, int, byte[])</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param w
   * @param data
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawChars(
    final boolean s, final int id, final int x,
    final int y, final int w, final byte[] data) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 26);
    }
    if (os == null)
    {
      return;
    }
    // Same layout as sendGraphicsDrawString, with op 26: 17 bytes plus the character bytes.
    long length = 4 + 4 + 4 + 4 + 1 + (data == null ? 0 : data.length);
    int header = 2 | (s ? 128 : 0);
    header |= length <= 0xff ?
      0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(26);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, x, false);
    StreamUtils.writeInt(os, y, false);
    StreamUtils.writeInt(os, w, false);
    if (data != null)
    {
      os.write(data);
    }
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendGraphicsSetColor(boolean, int, int)</code>
   *
   * @param s
   * @param id
   * @param pcolor
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsSetColor(
    final boolean s, final int id, final int pcolor) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 27);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 2, s, 27, id, pcolor);
  }

  /**
   * <code>void sendGraphicsSetFont(boolean, int, int)</code>
   *
   * @param s
   * @param id
   * @param font
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsSetFont(
    final boolean s, final int id, final int font) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 28);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 2, s, 28, id, font);
  }

  /**
   * <code>void sendGraphicsDrawImage(boolean, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param image
   * @param x
   * @param y
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawImage(
    final boolean s, final int id, final int image,
    final int x, final int y) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 29);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd4Int(os, 2, s, 29,
      id, image, x, y);
  }

  /**
   * <code>void sendGraphicsDrawImageBgColor(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param image
   * @param x
   * @param y
   * @param bgColor
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawImageBgColor(
    final boolean s, final int id, final int image,
    final int x, final int y, final int bgColor) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 30);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 2, s, 30,
      id, image, x, y, bgColor);
  }

  /**
   * <code>void sendGraphicsDrawImageScaled(boolean, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param image
   * @param x
   * @param y
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawImageScaled(
    final boolean s, final int id, final int image,
    final int x, final int y, final int width,
    final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 31);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd6Int(os, 2, s, 31,
      id, image, x, y, width, height);
  }

  /**
   * <code>void sendGraphicsDrawImageScaledBgColor(boolean, int, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param image
   * @param x
   * @param y
   * @param width
   * @param height
   * @param bgColor
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawImageScaledBgColor(
    final boolean s, final int id, final int image,
    final int x, final int y, final int width,
    final int height, final int bgColor) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 32);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd7Int(os, 2, s,
      32, id, image, x, y, width, height, bgColor);
  }

  /**
   * <code>void sendGraphicsCopyArea(boolean, int, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @param dx
   * @param dy
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsCopyArea(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height,
    final int dx, final int dy) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 33);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd7Int(os, 2, s, 33,
      id, x, y, width, height, dx, dy);
  }

  /**
   * <code>void sendGraphicsDrawRoundRect(boolean, int, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @param arcWidth
   * @param arcHeight
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsDrawRoundRect(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height,
    final int arcWidth, final int arcHeight) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 34);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd7Int(os, 2, s, 34,
      id, x, y, width, height, arcWidth, arcHeight);
  }

  /**
   * <code>void sendGraphicsFillRoundRect(boolean, int, int, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param x
   * @param y
   * @param width
   * @param height
   * @param arcWidth
   * @param arcHeight
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsFillRoundRect(
    final boolean s, final int id, final int x,
    final int y, final int width, final int height,
    final int arcWidth, final int arcHeight) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 35);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd7Int(os, 2, s, 35,
      id, x, y, width, height, arcWidth, arcHeight);
  }

  /**
   * <code>void sendGraphicsSetAlpha(boolean, int, byte)</code>
   *
   * @param s
   * @param id
   * @param a
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsSetAlpha(
    final boolean s, final int id, final byte a) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 36);
    }
    if (os == null)
    {
      return;
    }
    // The payload is fixed at op 1, id 4 and alpha 1, which is 6 bytes. The one-byte length form
    // always fits, so no length bits are set in the header.
    int header = 2 | (s ? 128 : 0);
    os.write(header);
    os.write(4 + 1 + 1);
    os.write(36);
    StreamUtils.writeInt(os, id, false);
    os.write(a);
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }


  /**
   * <code>void sendGraphicsThisInitCycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsThisInitCycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 7);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 2, s, 7, id);
  }

  /**
   * <code>void sendGraphicsThisRecycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsThisRecycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 8);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 2, s, 8, id);
  }

  /**
   * <code>void sendGraphicsObjRecycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsObjRecycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 9);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 2, s, 9, id);
  }

  /**
   * <code>void sendGraphicsSetHints(boolean, int, int)</code>
   *
   * @param s
   * @param id
   * @param hints
   * @throws java.io.IOException
   */
  public synchronized void sendGraphicsSetHints(
    final boolean s, final int id, final int hints) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_GR_", 6);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 2, s, 6, id, hints);
  }


  //
  // OP_FN_XXX
  //

  /**
   * <code>void sendFontCreate(boolean, int, int, byte[], int, int, int, int, int, int, int, int, int, int[], com.zalnoren.mgui.utils.font.pmf.PMFFont.Glyph[])</code>
   *
   * @param s
   * @param id
   * @param contentSize
   * @param name
   * @param style
   * @param size
   * @param super_
   * @param sub
   * @param leading
   * @param height
   * @param maxBaseline
   * @param type
   * @param numChar2glyph
   * @param char2glyph
   * @param glyphs
   * @throws java.io.IOException
   */
  public synchronized void sendFontCreate(
    final boolean s, final int id,
    final int contentSize, final byte[] name, final int style,
    final int size, final int super_, final int sub,
    final int leading, final int height,
    final int maxBaseline,
    final int type,
    final int numChar2glyph, final int[] char2glyph,
    final PMFFont.Glyph[] glyphs) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 0);
    }
    if (os == null)
    {
      return;
    }
    // name, glyphs and each glyph's glyphData must be non-null, because they are dereferenced here
    // without checks.
    long length = 43 + name.length + numChar2glyph * 4 + glyphs.length * 4;
    for (int i = 0; i < glyphs.length; i++)
    {
      length += glyphs[i].glyphData.length;
    }
    // Font commands use source 4.
    int header = 4 | (s ? 128 : 0);
    header |= length <= 0xff
      ? 0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(0);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, contentSize, false);
    StreamUtils.writeInt(os, name.length, false);
    os.write(name);
    StreamUtils.writeInt(os, style, false);
    StreamUtils.writeInt(os, size, false);
    StreamUtils.writeInt(os, super_, false);
    StreamUtils.writeInt(os, sub, false);
    StreamUtils.writeInt(os, leading, false);
    StreamUtils.writeInt(os, height, false);
    StreamUtils.writeInt(os, maxBaseline, false);
    os.write(type);
    StreamUtils.writeInt(os, numChar2glyph, false);
    Utils.writeIntArray(os, char2glyph, false);

    StreamUtils.writeInt(os, glyphs.length, false);
    // Each glyph is written as its code, its width and then its raw glyph bytes.
    for (int i = 0; i < glyphs.length; i++)
    {
      StreamUtils.writeInt(os, glyphs[i].glyphCode, false);
      StreamUtils.writeInt(os, glyphs[i].width, false);
      os.write(glyphs[i].glyphData);
    }
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendFontCreate1_1(boolean, int, int, byte[], int, int, int, int, int, int, int, int, int[], int[], int, byte[], int)</code>
   *
   * @param s
   * @param id
   * @param contentSize
   * @param name
   * @param style
   * @param size
   * @param super_
   * @param sub
   * @param leading
   * @param maxHeight
   * @param maxBaseline
   * @param contentType
   * @param char2glyph
   * @param char2width
   * @param numGlyphs
   * @param glyphs
   * @param maxCharWidth
   * @throws java.io.IOException
   */
  public synchronized void sendFontCreate1_1(
    final boolean s, final int id, final int contentSize,
    final byte[] name, final int style, final int size,
    final int super_, final int sub, final int leading,
    final int maxHeight, final int maxBaseline,
    final int contentType, final int[] char2glyph,
    final int[] char2width, final int numGlyphs,
    final byte[] glyphs,
    final int maxCharWidth) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 1);
    }
    if (os == null)
    {
      return;
    }
    // name, char2glyph, char2width and glyphs must all be non-null. Here both int arrays get their
    // own length prefix taken from the arrays, while sendFontCreate takes the char2glyph count as
    // a parameter.
    long length = 61 + name.length + char2glyph.length * 4 +
      char2width.length * 4 + glyphs.length;
    int header = 4 | (s ? 128 : 0);
    header |= length <= 0xff
      ? 0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(1);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, contentSize, false);
    StreamUtils.writeInt(os, name.length, false);
    os.write(name);
    StreamUtils.writeInt(os, style, false);
    StreamUtils.writeInt(os, size, false);
    StreamUtils.writeInt(os, super_, false);
    StreamUtils.writeInt(os, sub, false);
    StreamUtils.writeInt(os, leading, false);
    StreamUtils.writeInt(os, maxHeight, false);
    StreamUtils.writeInt(os, maxBaseline, false);
    os.write(contentType);
    StreamUtils.writeInt(os, char2glyph.length, false);
    Utils.writeIntArray(os, char2glyph, false);
    StreamUtils.writeInt(os, char2width.length, false);
    Utils.writeIntArray(os, char2width, false);
    StreamUtils.writeInt(os, numGlyphs, false);
    StreamUtils.writeInt(os, glyphs.length, false);
    os.write(glyphs);
    StreamUtils.writeInt(os, maxCharWidth, false);
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendFontDispose(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendFontDispose(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 4);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 4, s, 4, id);
  }

  /**
   * <code>void sendFontDisposeCache(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendFontDisposeCache(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 5);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 4, s, 5, id);
  }

  /**
   * <code>void sendFontThisInitCycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendFontThisInitCycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 7);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 4, s, 7, id);
  }

  /**
   * <code>void sendFontThisRecycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendFontThisRecycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 8);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 4, s, 8, id);
  }

  /**
   * <code>void sendFontObjRecycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendFontObjRecycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 9);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 4, s, 9, id);
  }

  /**
   * <code>void sendFontSetHints(boolean, int, int)</code>
   *
   * @param s
   * @param id
   * @param hints
   * @throws java.io.IOException
   */
  public synchronized void sendFontSetHints(
    final boolean s, final int id, final int hints) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_FN_", 6);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 4, s, 6, id, hints);
  }


  //
  // OP_IM_XXX
  //

  /**
   * <code>void sendImageCreate(boolean, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendImageCreate(
    final boolean s, final int id, final int width,
    final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 0);
    }
    if (os == null)
    {
      return;
    }
    // Image commands use source 3.
    Utils.sendCmd3Int(os, 3, s, 0, id, width, height);
  }

  /**
   * <code>void sendImageCreateFromData(boolean, int, int, int, int, int[])</code>
   *
   * @param s
   * @param id
   * @param width
   * @param height
   * @param transparent
   * @param data
   * @throws java.io.IOException
   */
  public synchronized void sendImageCreateFromData(
    final boolean s, final int id, final int width,
    final int height, final int transparent,
    final int[] data) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 1);
    }
    if (os == null)
    {
      return;
    }
    // The length counts op 1 and four ints (16 bytes), plus 4 bytes per pixel, so 10 pixels give
    // 57. A null data array sends only the fixed fields.
    long length = 4 + 4 + 4 + 4 + 1 + (data == null ? 0 : (data.length * 4));
    int header = 3 | (s ? 128 : 0);
    header |= length <= 0xff
      ? 0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(1);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, width, false);
    StreamUtils.writeInt(os, height, false);
    StreamUtils.writeInt(os, transparent, false);
    if (data != null)
    {
      Utils.writeIntArray(os, data, false);
    }
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendImageCreateFromData8(boolean, int, int, int, byte[])</code>
   *
   * @param s
   * @param id
   * @param width
   * @param height
   * @param data
   * @throws java.io.IOException
   */
  public synchronized void sendImageCreateFromData8(
    final boolean s, final int id, final int width,
    final int height,
    final byte[] data) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 2);
    }
    if (os == null)
    {
      return;
    }
    // The length counts op 1 and three ints (12 bytes), plus one byte per pixel, so 100 pixels
    // give 113.
    long length = 4 + 4 + 4 + 1 + (data == null ? 0 : data.length);
    int header = 3 | (s ? 128 : 0);
    header |= length <= 0xff
      ? 0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(2);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, width, false);
    StreamUtils.writeInt(os, height, false);
    if (data != null)
    {
      os.write(data);
    }
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendImageDispose(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendImageDispose(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 4);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 3, s, 4, id);
  }

  /**
   * <code>void sendImageDisposeCache(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendImageDisposeCache(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 5);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 3, s, 5, id);
  }

  /**
   * <code>void sendImageThisInitCycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendImageThisInitCycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 7);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 3, s, 7, id);
  }

  /**
   * <code>void sendImageThisRecycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendImageThisRecycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 8);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 3, s, 8, id);
  }

  /**
   * <code>void sendImageObjRecycle(boolean, int)</code>
   *
   * @param s
   * @param id
   * @throws java.io.IOException
   */
  public synchronized void sendImageObjRecycle(
    final boolean s, final int id) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 9);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd1Int(os, 3, s, 9, id);
  }

  /**
   * <code>void sendImageSetHints(boolean, int, int)</code>
   *
   * @param s
   * @param id
   * @param hints
   * @throws java.io.IOException
   */
  public synchronized void sendImageSetHints(
    final boolean s, final int id, final int hints) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 6);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 3, s, 6, id, hints);
  }

  /**
   * <code>void sendImageSetAlpha(boolean, int, byte)</code>
   *
   * @param s
   * @param id
   * @param a
   * @throws java.io.IOException
   */
  public synchronized void sendImageSetAlpha(
    final boolean s, final int id, final byte a) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 14);
    }
    if (os == null)
    {
      return;
    }
    // Same fixed 6-byte layout as sendGraphicsSetAlpha, but under the image source with op 14.
    int header = 3 | (s ? 128 : 0);
    os.write(header);
    os.write(4 + 1 + 1);
    os.write(14);
    StreamUtils.writeInt(os, id, false);
    os.write(a);
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }

  /**
   * <code>void sendImageSetScaledInstance(boolean, int, int, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param srcId
   * @param dstId
   * @param width
   * @param height
   * @throws java.io.IOException
   */
  public synchronized void sendImageSetScaledInstance(
    final boolean s, final int id, final int srcId,
    final int dstId, final int width,
    final int height) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 13);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd5Int(os, 3, s,
      13, id, srcId, dstId, width, height);
  }

  /**
   * <code>void sendImageSetGraphics(boolean, int, int)</code>
   *
   * @param s
   * @param id
   * @param graphics
   * @throws java.io.IOException
   */
  public synchronized void sendImageSetGraphics(
    final boolean s, final int id, final int graphics) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 12);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd2Int(os, 3, s, 12, id, graphics);
  }

  /**
   * <code>void sendImageSetAnimatedImageData(boolean, int, int, int)</code>
   *
   * @param s
   * @param id
   * @param offset
   * @param length
   * @throws java.io.IOException
   */
  public synchronized void sendImageSetAnimatedImageData(
    final boolean s, final int id, final int offset,
    final int length) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 11);
    }
    if (os == null)
    {
      return;
    }
    Utils.sendCmd3Int(os, 3, s,
      11, id, offset, length);
  }

  /**
   * <code>void sendImageSetImageData(boolean, int, int, int[])</code>
   *
   * @param s
   * @param id
   * @param offset
   * @param data
   * @throws java.io.IOException
   */
  public synchronized void sendImageSetImageData(
    final boolean s, final int id, final int offset,
    final int[] data) throws IOException
  {
    if (serverDumps != null)
    {
      dumpOp("OP_IM_", 10);
    }
    if (os == null)
    {
      return;
    }
    // The length counts op 1, id and offset (8 bytes), plus 4 bytes per value. For example, 64
    // values give 265, which needs the four-byte length form.
    long length = 4 + 4 + 1 + (data == null ? 0 : data.length) * 4;
    int header = 3 | (s ? 128 : 0);
    header |= length <= 0xff
      ? 0 : (length <= 0x10000 ? 16 : 32);
    os.write(header);
    if (length <= 0xff)
    {
      os.write((byte) length);
    }
    else if (length <= 0x10000)
    {
      StreamUtils.writeInt(os, (int) length, false);
    }
    else
    {
      StreamUtils.writeLong(os, length, false);
    }
    os.write(10);
    StreamUtils.writeInt(os, id, false);
    StreamUtils.writeInt(os, offset, false);
    if (data != null)
    {
      Utils.writeIntArray(os, data, false);
    }
    os.write(header ^ 255);
    if (s)
    {
      os.flush();
    }
  }


  /* **************************************************************
   *
   *
   * ---------------------- Runnable Impl --------------------
   *
   *
   *
   */

  /**
   * Do the actual mRDP server work: runs the read loop of
   * {@link #runServer()}. If it fails while the session is not
   * closed, the error is logged and the session is closed.
   */
  public void run()
  {
    try
    {
      // Throwable is caught, so runtime errors thrown by listeners inside the read loop also end
      // up here.
      runServer();
    }
    catch (Throwable t)
    {
      // When close() already set STATE_CLOSED, the failure is the expected result of closing the
      // streams under the read loop and is dropped silently. Otherwise the error is logged and the
      // session is closed.
      if (state != STATE_CLOSED)
      {
        PGUIUtilities.log(1, "[mRDP Server] Error occured", t);
        close();
        PGUIUtilities.log(3, "[mRDP Server] Connection closed");
      }
    }
  }

  /* **************************************************************
   *
   *
   * ---------------------- Close --------------------
   *
   *
   *
   */

  /**
   * Marks the server as closed, drops the info bytes and
   * closes both streams.
   */
  public void close()
  {
    // The state is set before the streams are closed, so that run() sees STATE_CLOSED when its
    // pending read fails and does not report that as an error.
    state = STATE_CLOSED;
    infoBytes = null;
    StreamUtils.closeStream(is);
    is = null;
    StreamUtils.closeStream(os);
    // From here on, every send method sees a null stream and returns without writing.
    synchronized (this)
    {
      os = null;
    }
  }

  //
  //
  // ----------------------- Server Listeners ----------------------
  //
  //
  //

  /**
   * Override the already installed protocol listener.
   * A null listener is ignored.
   *
   * @param l the new protocol listener
   */
  public void addProtoListener(ServerProtoListener l)
  {
    // Each kind holds only one listener, so a second add replaces the first.
    if (l != null)
    {
      protoListener = l;
    }
  }

  /**
   * The slot is cleared only if the given listener is the installed one, so removing a stale
   * listener leaves a newer one in place.
   */
  public void removeProtoListener(ServerProtoListener listener)
  {
    if(protoListener == listener)
      protoListener = null;
  }

  /**
   * Override the already installed environment listener.
   * A null listener is ignored.
   *
   * @param l the new environment listener
   */
  public void addEnvListener(ServerEnvListener l)
  {
    if (l != null)
    {
      envListener = l;
    }
  }

  /**
   * Same identity rule as removeProtoListener.
   */
  public void removeEnvListener(ServerEnvListener listener)
  {
    if(envListener == listener)
      envListener = null;
  }

  /**
   * Override the already installed input listener.
   * A null listener is ignored.
   *
   * @param l the new input listener
   */
  public void addInputListener(ServerInputListener l)
  {
    if (l != null)
    {
      inputListener = l;
    }
  }

  /**
   * Same identity rule as removeProtoListener.
   */
  public void removeInputListener(ServerInputListener listener)
  {
    if(inputListener == listener)
      inputListener = null;
  }

  /**
   * Override the already installed key listener.
   * A null listener is ignored.
   *
   * @param l the new key listener
   */
  public void addKeyListener(ServerKeyListener l)
  {
    if (l != null)
    {
      keyListener = l;
    }
  }

  /**
   * Same identity rule as removeProtoListener.
   */
  public void removeKeyListener(ServerKeyListener listener)
  {
    if(keyListener == listener)
      keyListener = null;
  }

  /**
   * Override the already installed pointer listener.
   * A null listener is ignored.
   *
   * @param l the new pointer listener
   */
  public void addPointerListener(ServerPointerListener l)
  {
    if (l != null)
    {
      pointerListener = l;
    }
  }

  /**
   * Same identity rule as removeProtoListener.
   */
  public void removePointerListener(ServerPointerListener listener)
  {
    if(pointerListener == listener)
      pointerListener = null;
  }

  /**
   * get the version array
   *
   * @return the mRDP version used to connect
   */
  public byte[] getVersion()
  {
    return version;
  }

  /**
   * Returns the array itself, so changes to it show up in the next open() or sendProtoInfo().
   */
  public byte[] getInfoBytes()
  {
    return infoBytes;
  }

  /**
   * These bytes are used by open() and sendProtoInfo(), so they must be set before open() to reach
   * the handshake. close() drops them again.
   */
  public void setInfoBytes(byte[] bytes)
  {
    infoBytes = bytes;
  }

  /**
   * Get current connection state.
   * There are 5 possible states: <ol>
   * <li> {@link #STATE_INITIALIZED} : not opened connection</li>
   * <li> {@link #STATE_OPENING} : the client-server handsetup </li>
   * <li> {@link #STATE_OPENED} : the client-server handsetup succesfully done and the mRDP is running </li>
   * <li> {@link #STATE_CLOSED} : the connection is closed</li>
   * <li> {@link #STATE_ERROR} : the client-server initialization phase was not successful</li></ol>
   */
  public int getState()
  {
    return state;
  }
}
