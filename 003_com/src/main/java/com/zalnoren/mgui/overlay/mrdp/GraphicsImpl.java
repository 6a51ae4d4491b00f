package com.zalnoren.mgui.overlay.mrdp;

import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.utils.Hashtable;
import com.zalnoren.mgui.utils.mrdp.ServerSession;

import java.io.IOException;
import java.util.Vector;

/**
 * Implementation of the {@link Graphics} class used for MRDP Image and Display
 * Graphics objects.
 */

public class GraphicsImpl extends Graphics {
  static int NEXTID = 0;
  /** Reference to the MRDP ServerSession object */
  ServerSession server;
  /** An internal id of the object */
  int id;
  /** Indicates whether this is DisplayGraphics or ImageGraphics. */
  boolean isDisplay;
  /** Bits per pixel. */
  int bpp = 32;
  /** Flag that shows the state of the graphics object */
  boolean initialized;
  /** Internal id of the parent graphics */
  int parentGraphicsID;
  /** Origin relative to the current clip. */
  int OriginX = 0;
  int OriginY = 0;
  /**
   * Sizes of current visible (clip) rectangle, relative to the current origin.
   */
  int ClipX = 0;
  int ClipY = 0;
  int ClipW = 0;
  int ClipH = 0;
  /** The total translate of the graphics object */
  int translatedX;
  int translatedY;
  /** Alpha value */
  int alpha = 255;
  /** Drawing color */
  Color color;
  /** Reference to the current font */
  FontImpl font = null;
  /** Reference to the image associated with this graphics object */
  ImageImpl image;
  /** Graphics type = Graphics for Desktop */
  private static final int GRAPHICS_TYPE_DESKTOP = 0;
  /** Graphics type = Graphics for Image */
  private static final int GRAPHICS_TYPE_IMAGE = 1;
  /** Type of graphics */
  int graphicsType;
  
  /** Index table that holds states of the graphics objects */
  static Hashtable INDEX_GRAPHICS = new Hashtable(1000);
  
  /**
   * Returns the next graphics ID.
   */
  private static synchronized int nextId() {
    return ++NEXTID;
  }

  /**
   * Create GraphicsImpl for Display graphics resource
   */
  public GraphicsImpl(ServerSession server, int x, int y, int width, int height) {
    id = nextId();
    this.server = server;
    this.isDisplay = true;
    // set the clip
    ClipX = 0;
    ClipY = 0;
    ClipW = width;
    ClipH = height;
    // set the origin
    OriginX = 0;
    OriginY = 0;
    // set the translate
    translatedX = 0;
    translatedY = 0;
    // set default drawing color
    color = Color.black;
    // set the type of the graphics
    graphicsType = GRAPHICS_TYPE_DESKTOP;
    // send the required info
    initialized = true;
    try {
      sendCurrentState();
    } catch (Throwable e) {
      // Failures are logged and not rethrown, so construction always completes. Every drawing call
      // below handles failures the same way.
      PGUIUtilities.log(1, "", e); //$NON-NLS-1$
    }
  }

  public GraphicsImpl(ServerSession server, ImageImpl image) {
    id = nextId();
    this.server = server;
    // set the clip
    ClipW = image.width;
    ClipH = image.height;
    // set the origin
    OriginX = 0;
    OriginY = 0;
    // set the translate
    translatedX = 0;
    translatedY = 0;
    // set default drawing color
    color = Color.black;
    // set the resource image
    this.image = image;
    // set the type of the graphics
    graphicsType = GRAPHICS_TYPE_IMAGE;
    // send the required info
    initialized = true;
    try {
      sendCurrentState();
    } catch (Throwable e) {
      PGUIUtilities.log(1, "", e); //$NON-NLS-1$
    }
  }

  /**
   * Creates a new Graphics context, that is a copy of this Graphics context. If
   * param init is true the cloned Graphics will be initialized after the
   * creation, so that any tempering with the new Graphics copy can be
   * synchronized to the server. Otherwise, the caller must initialize it.
   */

  protected GraphicsImpl(GraphicsImpl gfx, boolean init) {
    // generate an internal id
    id = nextId();
    // attach to the server
    this.server = gfx.server;
    // copy current clip rectangle
    this.ClipX = gfx.ClipX;
    this.ClipY = gfx.ClipY;
    this.ClipW = gfx.ClipW;
    this.ClipH = gfx.ClipH;
    // copy current clip origin
    this.OriginX = gfx.OriginX;
    this.OriginY = gfx.OriginY;
    // copy the display flag
    this.isDisplay = gfx.isDisplay;
    // copy the drawing color
    this.color = gfx.color;
    // copy the current font and alpha
    this.font = gfx.font;
    this.alpha = gfx.alpha;
    // copy the current translation
    this.translatedX = gfx.translatedX;
    this.translatedY = gfx.translatedY;
    // set the id of parent graphics
    this.parentGraphicsID = gfx.id;
    // copy the type of the graphics
    this.graphicsType = gfx.graphicsType;
    // copy the resource image
    this.image = gfx.image;
    // send the required info
    if (init) {
      // Only an initialized copy sends its state; otherwise the caller must set initialized and
      // call sendCurrentState.
      initialized = true;
      try {
        sendCurrentState();
      } catch (Throwable e) {
        PGUIUtilities.log(1, "", e); //$NON-NLS-1$
      }
    }
  }

  public Graphics create(int x, int y, int width, int height) {
    // The clone is built uninitialized so the clipRect below only updates local fields and sends
    // nothing; its full state is sent once, after the origin and clip have been rebased.
    GraphicsImpl clone = new GraphicsImpl(this, false);
    clone.clipRect(x, y, width, height);
    clone.OriginX += x;
    clone.OriginY += y;
    clone.translatedX = 0;
    clone.translatedY = 0;
    // The clip was intersected in parent coordinates and is shifted here to be relative to the new
    // origin. For example, parent clip 0,0,100,100 with create(10,20,50,50) gives clip
    // 10,20,50,50, then 0,0,50,50 with the origin moved by +10,+20.
    clone.ClipX -= x;
    clone.ClipY -= y;
    clone.initialized = true;
    try {
      clone.sendCurrentState();
    } catch (Throwable e) {
      PGUIUtilities.log(1, "", e); //$NON-NLS-1$
    }
    return clone;
  }

  public Graphics create() {
    // The copy is initialized at once, so its state reaches the server immediately.
    return new GraphicsImpl(this, true);
  }

  public int getID() {
    return id;
  }

  public boolean isDisplay() {
    return isDisplay;
  }

  public int getBPP() {
    return bpp;
  }

  // releases this graphics on the server
  public void dispose() {
    try {
      server.sendGraphicsDispose(true, id);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
    // The entry is removed so clearStates no longer reaches this object.
    INDEX_GRAPHICS.remove(this);
    this.image = null;
    color = null;
  }

  public void translate(int dx, int dy) {
    // The origin moves by dx,dy and the clip moves the opposite way, so the clip stays over the
    // same pixels. For example, ClipX 0 with translate(5,0) becomes ClipX -5.
    OriginX += dx;
    OriginY += dy;
    ClipX -= dx;
    ClipY -= dy;
    translatedX += dx;
    translatedY += dy;
    try {
      server.sendGraphicsTranslate(false, id, dx, dy);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public Point getTranslation() {
    return Point.getPoint(translatedX, translatedY);
  }

  public Point getOrigin() {
    return Point.getPoint(OriginX, OriginY);
  }

  public void clipRect(int x, int y, int width, int height) {
    // intersect with the current clip
    int rightBound = ClipX + ClipW;
    int bottomBound = ClipY + ClipH;
    int leftver = x;
    int rightver = x + width;
    int xver = leftver > ClipX ? leftver : ClipX;
    int wver = rightver < rightBound ? rightver : rightBound;
    int left = y;
    int right = y + height;
    int yver = left > ClipY ? left : ClipY;
    int hver = right < bottomBound ? right : bottomBound;
    wver = wver - xver;
    hver = hver - yver;
    if (wver < 0 || hver < 0) {
      ClipX = 0;
      ClipY = 0;
      ClipW = 0;
      ClipH = 0;
    } else {
      ClipX = xver;
      ClipY = yver;
      ClipW = wver;
      ClipH = hver;
    }
    // send request
    if (initialized) {
      try {
        // The server receives the raw arguments, not the intersected rectangle, so it must perform
        // the same intersection to stay in step.
        server.sendGraphicsClipRect(false, id, x, y, width, height);
      } catch (Throwable e) {
        PGUIUtilities.log(1, e.getMessage(), e);
      }
    }
  }

  public void setClip(int x, int y, int width, int height) {
    // Replaces the clip without intersecting it, and sends even when the object is not yet
    // initialized.
    ClipX = x;
    ClipY = y;
    ClipW = width;
    ClipH = height;
    try {
      server.sendGraphicsSetClip(false, id, x, y, width, height);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public Rectangle getClipBounds() {
    return Rectangle.getRectangle(ClipX, ClipY, ClipW, ClipH);
  }

  public Rectangle getClipBounds(Rectangle rect) {
    // Fills the caller's rectangle when one is given instead of obtaining a new one.
    if (rect != null) {
      rect.setBounds(ClipX, ClipY, ClipW, ClipH);
    } else {
      rect = Rectangle.getRectangle(ClipX, ClipY, ClipW, ClipH);
    }
    return rect;
  }

  public void clearRect(int x, int y, int width, int height) {
    try {
      server.sendGraphicsClearRect(false, id, x, y, width, height);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    try {
      server.sendGraphicsDrawLine(false, id, x1, y1, x2, y2);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void fillRect(int x, int y, int width, int height) {
    try {
      server.sendGraphicsFillRect(false, id, x, y, width, height);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawOval(int x, int y, int width, int height) {
    try {
      server.sendGraphicsDrawOval(false, id, x, y, width, height);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void fillOval(int x, int y, int width, int height) {
    try {
      server.sendGraphicsFillOval(false, id, x, y, width, height);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    try {
      server.sendGraphicsDrawArc(false, id, x, y, width, height, startAngle, arcAngle);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    try {
      server.sendGraphicsFillArc(false, id, x, y, width, height, startAngle, arcAngle);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
    try {
      server.sendGraphicsDrawPolyline(false, id, nPoints, xPoints, yPoints);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    try {
      server.sendGraphicsDrawPolygon(false, id, nPoints, xPoints, yPoints);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
    try {
      server.sendGraphicsFillPolygon(false, id, nPoints, xPoints, yPoints);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawString(String str, int x, int y) {
    try {
      // The text is encoded with EnvImpl.STRING_ENCODING, and the matching type tag is sent with
      // the bytes.
      server.sendGraphicsDrawString(false, id, x, y, EnvImpl.STRING_ENCODING_TYPE, str
          .getBytes(EnvImpl.STRING_ENCODING));
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawChars(char[] str, int off, int len, int x, int y) {
    try {
      server.sendGraphicsDrawString(false, id, x, y, EnvImpl.STRING_ENCODING_TYPE, new String(
          str, off, len).getBytes(EnvImpl.STRING_ENCODING));
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public Color getColor() {
    return color;
  }

  public void setColor(Color color) {
    this.color = color;
    try {
      server.sendGraphicsSetColor(false, id, color.getRGB());
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = (FontImpl) font;
    try {
      // A null font is sent as id 0.
      server.sendGraphicsSetFont(false, id, this.font == null ? 0 : this.font.id);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawImage(Image image, int x, int y) {
    try {
      server.sendGraphicsDrawImage(false, id, ((ImageImpl) image).id, x, y);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawImage(Image image, int x, int y, Color bgcolor) {
    try {
      // A null background color is sent as 0.
      server.sendGraphicsDrawImageBgColor(false, id, ((ImageImpl) image).id, x, y,
          bgcolor == null ? 0 : bgcolor.getRGB());
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawImage(Image image, int x, int y, int width, int height) {
    try {
      server.sendGraphicsDrawImageScaled(false, id, ((ImageImpl) image).id, x, y, width,
          height);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void drawImage(Image image, int x, int y, int width, int height, Color bgcolor) {
    try {
      server.sendGraphicsDrawImageScaledBgColor(false, id, ((ImageImpl) image).id, x, y, width,
          height, bgcolor == null ? 0 : bgcolor.getRGB());
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    try {
      server.sendGraphicsCopyArea(false, id, x, y, width, height, dx, dy);
    } catch (Throwable e) {
      PGUIUtilities.log(1, e.getMessage(), e);
    }
  }

  public int getAlpha() {
    return alpha;
  }

  public void setAlpha(int alpha) {
    // Sends only on a change. The cast keeps the low 8 bits, so 255 goes out as byte -1.
    if (this.alpha != alpha) {
      this.alpha = alpha;
      try {
        server.sendGraphicsSetAlpha(false, id, (byte) alpha);
      } catch (Throwable e) {
        PGUIUtilities.log(1, e.getMessage(), e);
      }
    }
  }

  public void initCycle() {

  }

  public void recycle() {

  }

  /**
   * Retrieves if current state of the object is sent to a server.
   * 
   * @return true if the state is sent, false otherwise
   */
  protected boolean isSent() {
    // Only a stored Boolean.TRUE counts; a missing entry or FALSE means the state has to be sent.
    return (INDEX_GRAPHICS.get(this) == Boolean.TRUE);
  }

  /**
   * Sends current state to the server. After this method is called, the
   * operation isSent() will return true.
   */
  protected void sendCurrentState() throws IOException {
    // nothing to do if the state is already sent
    if (this.isSent()) {
      return;
    }
    // The entry is marked before anything is sent, so a re-entrant call returns at once. If a send
    // throws partway, the entry stays TRUE and the state is not resent until clearStates runs.
    INDEX_GRAPHICS.put(this, Boolean.TRUE);

    // send create request
    switch (graphicsType) {
    case GRAPHICS_TYPE_DESKTOP:
      server.sendGraphicsCreateDesktopGraphics(false, id, ClipX, ClipY, ClipW, ClipH);
      break;
    case GRAPHICS_TYPE_IMAGE:
      // The image must exist on the server before an image graphics that refers to its id is
      // created.
      if (!image.isSent()) {
        image.sendCurrentState();
      }
      server.sendGraphicsCreateImageGraphics(false, id, image.id);
      break;
    }

    // send translate request
    server.sendGraphicsTranslate(false, id, OriginX, OriginY);
    // send set clip request
    server.sendGraphicsSetClip(false, id, ClipX, ClipY, ClipW, ClipH);
    // send set alpha request
    server.sendGraphicsSetAlpha(false, id, (byte) alpha);
    // send set color request
    server.sendGraphicsSetColor(false, id, color.getRGB());
    // send set font request
    if (font != null) {
      // As with the image, the font is sent before the graphics refers to its id.
      if (!font.isSent()) {
        font.sendCurrentState();
      }
      server.sendGraphicsSetFont(false, id, font.id);
    }
  }

  /**
   * Every known graphics is flagged as not sent, so its next sendCurrentState call sends the full
   * state again. Entries are kept, not removed.
   */
  protected static void clearStates() {
    Vector keys = INDEX_GRAPHICS.getKeysAsVector();
    if (keys != null && keys.size() > 0) {
      for (int i = keys.size() - 1; i >= 0; --i) {
        INDEX_GRAPHICS.put(keys.elementAt(i), Boolean.FALSE);
      }
    }
  }

}
