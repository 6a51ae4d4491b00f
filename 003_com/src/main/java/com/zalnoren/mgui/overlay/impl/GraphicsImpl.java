/*
 * Draws lines, shapes, text and images onto a native drawing surface identified by the HDC and
 * hBMP handles, while the clip, origin and translation are tracked in Java fields. Instances are
 * pooled through Recycler: getGraphics either reuses a pooled object or builds a new one and fills
 * in its state, create() copies this instance, and create(x,y,w,h) also narrows the clip and moves
 * the origin. The drawing methods take the synch lock, return early when EnvImpl.isValid() is
 * false, and pass the current colRGB to a native method. Text goes through PMFFont glyph maps when
 * EnvImpl.bitmapFontsUsed is set, and otherwise through FontImpl native font handles. The static
 * initializer sets the pool capacity, creates GLOBAL_LOCK and then calls initIDs.
 */
package com.zalnoren.mgui.overlay.impl;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.utils.font.pmf.PMFFont;

/**
 * Graphics implementation backed by native drawing calls.
 */
public class GraphicsImpl extends Graphics {
  
  static Env env = null;
  
  /**
   * When this and EnvImpl.NativeDEBUG are both true, drawLine also logs a stack trace. The static
   * initializer resets it to false.
   */
  public static boolean NativeTrace;

  /**
   * Flag bit that drawImage always passes to drawPixmap.
   */
  private static final int FLG_IMG = 2;
  /**
   * ORed into the drawPixmap flags only when a background color is given, making the flags 2|8 =
   * 10, and bgColor then carries that color's RGB.
   */
  private static final int ImgColorMask = 8;
  
  static int SURFACE_COUNT = 0;
  
  /** Shared object for synchronization when the global lock is in use. */
  protected static final Object GLOBAL_LOCK;
  
  /** Drawing lock: the global lock if configured, otherwise a private one. */
  protected Object synch = (EnvImpl.useGlobalLock) ? GLOBAL_LOCK : new Object();

  boolean isDisplay = true;
  
  /**
   * Drives getBPP, which reports 8 when set and 32 otherwise.
   */
  boolean is8bit = false;
  
  /**
   * Packed RGB from Color.getRGB, used by every primitive and text call. It is black by default
   * and in every freshly reset instance.
   */
  int colRGB = 0;

  /**
   * Color that clearRect paints with instead of the current color. It is gray by default.
   */
  int defBGRGB = 0;
  
  /**
   * Text is drawn only when this is a PMFFont in bitmap mode or a FontImpl otherwise. Any other
   * Font, or null, makes the text calls return without drawing.
   */
  Font fontMgui = null;

  char []charBuffer;
  
  /**
   * Native target handle. It is copied into every child made by create, and Pixmap.bmp.HDC
   * supplies the source surface for images and glyphs.
   */
  long HDC = 0;
  
  long hBMP = 0; // non zero for images
  
  /**
   * Accumulated offset of this coordinate system on the surface. Both translate and
   * create(x,y,w,h) add to it.
   */
  int OriginX = 0;

  int OriginY = 0;

  /**
   * The clip is kept in the current translated coordinates, so translate subtracts from
   * ClipX/ClipY to keep it fixed on the surface. For example, clip (0,0,100,100) after
   * translate(10,20) becomes (-10,-20,100,100).
   */
  int ClipX = 0;

  int ClipY = 0;
  
  int ClipW = 0;
  
  int ClipH = 0;

  /**
   * Sum of the translate calls since creation. fixTranslate overwrites it, create(x,y,w,h) zeroes
   * it, and create() copies it.
   */
  int translatedX = 0;

  int translatedY = 0;
  
  /**
   * Last value given to setAlpha. It defaults to 255 and is reset to 255 when the two-handle
   * getGraphics reuses a pooled instance.
   */
  int alpha = 255;
  
  /**
   * Cleared whenever getGraphics hands out a pooled instance.
   */
  boolean isDisposed = false;
  
  /**
   * Answers from hBMP being zero rather than from the isDisplay field, so after dispose zeroes
   * hBMP this returns true.
   */
  public boolean isDisplay() {
    return (hBMP == 0);
  }
  
  public int getBPP(){
    return is8bit ? 8 : 32;
  }
  
  /**
   * Copies the clip, handles, origin, colors and translation. It does not copy alpha or fontMgui,
   * so a newly built copy starts with alpha 255 and no font, whereas a recycled one receives both
   * in getGraphics.
   */
  protected GraphicsImpl(GraphicsImpl copy) {
    ClipX = copy.ClipX;
    ClipY = copy.ClipY;
    ClipW = copy.ClipW;
    ClipH = copy.ClipH;
    HDC   = copy.HDC;
    hBMP  = copy.hBMP;
    OriginX = copy.OriginX;
    OriginY = copy.OriginY;
    isDisplay = copy.isDisplay;
    colRGB = copy.colRGB;
    defBGRGB = copy.defBGRGB;
    is8bit = copy.is8bit;
    translatedX = copy.translatedX;
    translatedY = copy.translatedY;
  }
  
  /**
   * Sets an explicit clip and origin. The translation starts at zero, the color black and the
   * background gray.
   */
  protected GraphicsImpl(long dc, long bmp, int x, int y, int w, int h, int ox, int oy, boolean isDsp, boolean is8Bit) {
    ClipX = x;
    ClipY = y;
    ClipW = w;
    ClipH = h;
    HDC = dc;
    hBMP = bmp;
    OriginX = ox;
    OriginY = oy;
    translatedX = 0;
    translatedY = 0;
    is8bit = is8Bit;
    isDisplay = isDsp;
    colRGB = Color.black.getRGB();
    defBGRGB = Color.gray.getRGB();
  }
  
  /**
   * Leaves the clip at (0,0,0,0). Any clipRect on such an instance then gives width 0 (for
   * example, x=5,w=10 gives x1=min(15,0)=0 and w=-5, which is zeroed), so setClip must come first
   * to draw anything.
   */
  protected GraphicsImpl(long dc, long bmp, boolean isDsp, boolean is8Bit) {
    HDC = dc;
    hBMP = bmp;
    is8bit = is8Bit;
    isDisplay = isDsp;
    colRGB = Color.black.getRGB();
    defBGRGB = Color.gray.getRGB();
  }
  
  /**
   * Pool hooks with empty bodies. Pooled state is reset in getGraphics instead.
   */
  public void initCycle() {
  }
  
  public void recycle() {
  }

  private final static Class graphicsImplClass;

  static {
    // A reflective lookup that fails raises NoClassDefFoundError. Being an Error, it escapes class
    // initialization unwrapped.
    graphicsImplClass = classForName("com.zalnoren.mgui.overlay.impl.GraphicsImpl");
    Recycler.setClassCapacity(graphicsImplClass, 301);

    if (EnvImpl.forceAA)
      PGUIUtilities.log(3, "mGUI using forced Anti-Aliased TTF!");
    
    NativeTrace = false;
    SURFACE_COUNT = 0;

    GLOBAL_LOCK = new Object();

    initIDs();
  }
  
  /**
   * Takes an instance from the Recycler pool, or builds one through the copy constructor when the
   * pool is empty. A reused instance gets every field of impl, including alpha and font. create
   * calls this while holding impl's lock.
   */
  public static GraphicsImpl getGraphics(GraphicsImpl impl) {
    GraphicsImpl gr = (GraphicsImpl)Recycler.getRecycled(graphicsImplClass);
    if (gr == null) {
      gr = new GraphicsImpl(impl);
    } else {
      gr.ClipX = impl.ClipX;
      gr.ClipY = impl.ClipY;
      gr.ClipW = impl.ClipW;
      gr.ClipH = impl.ClipH;
      gr.HDC   = impl.HDC;
      gr.hBMP  = impl.hBMP;
      gr.OriginX = impl.OriginX;
      gr.OriginY = impl.OriginY;
      gr.translatedX = impl.translatedX;
      gr.translatedY = impl.translatedY;
      gr.isDisplay = impl.isDisplay;
      gr.colRGB = impl.colRGB;
      gr.defBGRGB = impl.defBGRGB;
      gr.is8bit = impl.is8bit;
      gr.alpha = impl.alpha;
      gr.fontMgui = impl.fontMgui;
      gr.isDisposed = false;
    }
    return gr;
  }
  
  /**
   * A reused instance is reset field by field to the same defaults that the matching constructor
   * sets: empty clip, zero origin and translation, alpha 255, no font, black color and gray
   * background.
   */
  public static GraphicsImpl getGraphics(long dc, long bmp, boolean isDisplay, boolean is8Bit) {
    GraphicsImpl gr = (GraphicsImpl) Recycler.getRecycled(graphicsImplClass);
    if (gr == null) {
      gr = new GraphicsImpl(dc, bmp, isDisplay, is8Bit);
    } else {
      gr.isDisposed = false;
      gr.ClipX = 0;
      gr.ClipY = 0;
      gr.ClipW = 0;
      gr.ClipH = 0;
      gr.fontMgui = null;
      gr.alpha = 255;
      gr.OriginX = 0;
      gr.OriginY = 0;
      gr.translatedX = 0;
      gr.translatedY = 0;
      gr.colRGB = Color.black.getRGB();
      gr.defBGRGB = Color.gray.getRGB();
      gr.HDC    = dc;
      gr.hBMP   = bmp;
      gr.is8bit = is8Bit;
      gr.isDisplay = isDisplay;
    }
    return gr;
  }
  
  /**
   * Copies under this instance's lock, so a concurrent translate or clipRect cannot leave the copy
   * with a half-updated origin and clip.
   */
  public Graphics create() {
    Graphics r = null;
    synchronized (synch) {
      r = getGraphics(this);
    }
    return r;
  }
  
  /**
   * Zeroes the handles and colors but leaves the clip, origin and font in place.
   */
  public void dispose() {
    charBuffer = null;
    colRGB = 0;
    defBGRGB = 0;
    HDC = 0;
    hBMP = 0;
  }
  
  public Graphics create (Rectangle r) {
    return create(r.x, r.y, r.width, r.height);
  }
  
  /**
   * Intersects in the parent's coordinates first, then rebases. With origin (0,0) and clip
   * (0,0,200,100), create(50,20,100,100) clips to (50,20,100,80), moves the origin to (50,20) and
   * shifts the clip to (0,0,100,80). The translation is zeroed, unlike with translate.
   */
  public Graphics create(int setX, int setY, int setWidth, int setHeight) {
    
    GraphicsImpl subGR = (GraphicsImpl) create();
    if (subGR == null)
      return null;
    subGR.clipRect(setX, setY, setWidth, setHeight);
    subGR.OriginX += setX;
    subGR.OriginY += setY;
    subGR.translatedX = 0;
    subGR.translatedY = 0;
    subGR.ClipX -= setX;
    subGR.ClipY -= setY;
    return subGR;
  }
  
  /**
   * Overwrites only the recorded translation. The origin and clip stay as they are.
   */
  public void fixTranslate(int transX, int transY) {
    translatedX = transX;
    translatedY = transY;
  }

  /**
   * The origin, clip and translation change together under the lock, so getOrigin and
   * getClipBounds stay consistent.
   */
  public void translate(int tx, int ty) {
    synchronized (synch) {
      OriginX += tx;
      OriginY += ty;
      ClipX -= tx;
      ClipY -= ty;
      translatedX += tx;
      translatedY += ty;
    }
  }

  public Point getTranslation() {
    return Point.getPoint(translatedX, translatedY);
  }
  
  public Point getOrigin() {
    return Point.getPoint(OriginX, OriginY);
  }

  /**
   * Intersects the given rectangle with the current clip. For example, clip (0,0,100,100) with
   * clipRect(80,90,50,50) gives x1=min(130,100)=100 and y1=min(140,100)=100, so the new clip is
   * (80,90,20,10). A disjoint rectangle gives a negative width or height and collapses to
   * (0,0,0,0). An edge that only touches keeps its position with size 0.
   */
  public void clipRect(int x, int y, int w, int h) {
    synchronized (synch) {
      int ox = ClipX;
      int oy = ClipY;
      int ox1 = ox + ClipW;
      int oy1 = oy + ClipH;
      int x1 = x + w;
      int y1 = y + h;
      x = (x > ox) ? x : ox;
      y = (y > oy) ? y : oy;
      x1 = (x1 < ox1) ? x1 : ox1;
      y1 = (y1 < oy1) ? y1 : oy1;
      w = x1 - x;
      h = y1 - y;
      if ((w < 0) || (h < 0)) {
        w = h = x = y = 0;
      }
      ClipW = w;
      ClipH = h;
      ClipX = x;
      ClipY = y;
    }
  }
  
  /**
   * Replaces the clip without intersecting it, so it can widen the area beyond what a parent
   * create allowed.
   */
  public void setClip(int x, int y, int w, int h) {
    synchronized (synch) {
      ClipX = x;
      ClipY = y;
      ClipW = w;
      ClipH = h;
    }
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer(256);
    sb.append("GR[").append(this.hashCode()).append("] { ");

    // Masks the handles to their low 32 bits so they print as unsigned hex.
    sb.append("HDC=0x").append(Long.toHexString(HDC & 0xFFFFFFFFL));
    sb.append(", hBMP=0x").append(Long.toHexString(hBMP & 0xFFFFFFFFL));

    sb.append(", ");
    sb.append("(").append(OriginX).append(",").append(OriginY).append(") ");
    sb.append("clip(");
    sb.append(ClipX).append(",").append(ClipY).append(",")
      .append(ClipW).append(",").append(ClipH).append(")");

    sb.append(" isD=").append(isDisplay);

    sb.append(" }");
    return sb.toString();
  }

  /**
   * Fills in the caller's rectangle when one is given and allocates one only for null.
   */
  public Rectangle getClipBounds(Rectangle rect) {
    if (rect != null) {
      rect.setBounds(ClipX, ClipY, ClipW, ClipH);
    } else {
      rect = Rectangle.getRectangle(ClipX, ClipY, ClipW, ClipH);
    }
    return rect;
  }
  
  public Rectangle getClipBounds() {
    return Rectangle.getRectangle(ClipX, ClipY, ClipW, ClipH);
  }
  
  /**
   * The debug message is built and logged before the lock is taken, so it can show state that
   * changes before drawing.
   */
  public void drawLine(int x0, int y0, int x1, int y1){
    if (EnvImpl.NativeDEBUG) {
      PGUIUtilities.log(4, "drawLine(" + x0 + "," + y0 + "," + x1 + "," + y1 + ") - gr=" + this);
      if (NativeTrace) {
        PGUIUtilities.log(4, "", new Exception("DBG-DL"));
       }
     }
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawLine(colRGB, x0, y0, x1, y1);
    }
  }
  
  /**
   * The outline, clearRect and fillRect all use the same native clearRect. Only the fill flag and
   * the color differ, and clearRect uses defBGRGB.
   */
  public void drawRect (int x, int y, int width, int height){
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      clearRect(colRGB, x, y, width, height, false);
    }
  }

  public void clearRect (int x, int y, int width, int height){
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      clearRect(defBGRGB, x, y, width, height, true);
    }
  }

  public void fillRect (int x, int y, int width, int height){
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      clearRect(colRGB, x, y, width, height, true);
    }
  }

  /**
   * Outline and fill share one native call that differs only in its final fill flag. The same
   * pattern holds for ovals and arcs.
   */
  public void drawRoundRect (int x, int y, int width, int height, 
                             int arcWidth, int arcHeight) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawRoundRect(colRGB, x, y, width, height, arcWidth, arcHeight, false);
    }
  }
  public void fillRoundRect (int x, int y, int width, int height, 
                             int arcWidth, int arcHeight) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawRoundRect(colRGB, x, y, width, height, arcWidth, arcHeight, true);
    }
  }
  public void drawOval (int x, int y, int width, int height) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawOval(x, y, width, height, colRGB, false);
    }
  }
  
  public void fillOval (int x, int y, int width, int height) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawOval(x, y, width, height, colRGB, true);
    }
  }
  public void drawArc (int x, int y, int width, int height,
                       int startAngle, int arcAngle) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawArc(x, y, width, height, startAngle, arcAngle, colRGB, false);
    }
  }
  
  public void fillArc (int x, int y, int width, int height, 
                       int startAngle, int arcAngle) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawArc(x, y, width, height, startAngle, arcAngle, colRGB, true);
    }
  }

  /**
   * closed=false leaves the last point unjoined. drawPolygon passes closed=true, and fillPolygon
   * passes closed and fill.
   */
  public void drawPolyline(int xPoints[], int yPoints[], int nPoints) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawPolyline(xPoints, yPoints, nPoints, colRGB, false, false);
    }
  }
  
  public void drawPolygon(int xPoints[], int yPoints[], int nPoints) {
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawPolyline(xPoints, yPoints, nPoints, colRGB, true, false);
    }
  }
  
  /**
   * Fewer than three points cannot enclose an area, so it returns before taking the lock.
   */
  public void fillPolygon(int xPoints[], int yPoints[], int nPoints) {
    if (nPoints <= 2)
      return;
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawPolyline(xPoints, yPoints, nPoints, colRGB, true, true);
    }
  }
  
  
  /**
   * Throws an Error unless bitmap fonts are enabled. The font metrics are read outside the lock,
   * while font disposal is checked inside it just before the native call. Subtracting the ascent
   * turns the baseline y into the top of the glyph row, and the 8-bit flag comes from the font's
   * own BPP.
   */
  public void drawString8(String string, int x, int y) {
    if (string == null) {
      return;
    }
    if (EnvImpl.bitmapFontsUsed == false) {
      throw new Error("Current graphics implementation cannot handle non-bitmapped fonts!");
    }
    
    Font f = getFont();
    if (string != null && f instanceof PMFFont) {
      PMFFont pmf = (PMFFont)f;
      Pixmap pmap = (Pixmap) pmf.getGlyphImageMap();
      if (pmap == null) {
        return;
      }
      
      y -= pmf.getAscent();
      int height = pmf.getHeight();
      int[] widths = pmf.getWidths();
      int[] offsets = pmf.getGlyphOffsets();
      boolean is8Bit = (pmf.getBPP() == 8) ? true : false;
      
      synchronized (synch) {
        if (pmf.isDisposed()) {
          PGUIUtilities.log(4,
              new StringBuffer().append("Aborting drawString8(").append(string).append(") - font (")
              .append(pmf.getName()).append(") was disposed!").toString());
          return;
        }
        if (!EnvImpl.isValid()) {
          return;
        }
        drawString8(pmap.bmp.HDC, widths, offsets, height, string, x, y, colRGB, is8Bit);
      }
    }
  }

  /**
   * Follows the same flow as drawString8 for a char range.
   */
  public void drawChars8(char chars[], int offset, int length, int x, int y) {
    if (EnvImpl.bitmapFontsUsed == false) {
      throw new Error("Current graphics implementation cannot handle non-bitmapped fonts!");
    }
    Font f = getFont();
    if (chars != null && f instanceof PMFFont) {
      PMFFont pmf = (PMFFont) f;
      Pixmap pmap = (Pixmap) pmf.getGlyphImageMap();
      if (pmap == null) {
        return;
      }
      
      y -= pmf.getAscent();
      int height = pmf.getHeight();
      int[] widths = pmf.getWidths();
      int[] offsets = pmf.getGlyphOffsets();
      boolean is8Bit = (pmf.getBPP() == 8) ? true : false;
      
      synchronized (synch) {
        if (pmf.isDisposed()) {
          PGUIUtilities.log(4,
              new StringBuffer().append("Aborting drawChars8()-font (").append(pmf.getName()).append(") was disposed!").toString());
          return;
        }
        if (!EnvImpl.isValid()) {
          return;
        }
        drawChars8(pmap.bmp.HDC, widths, offsets, height, chars, offset, length, x, y, colRGB, is8Bit);
      }
    }
  }

  /**
   * In bitmap mode it takes synch and calls drawString8, which takes synch again. Java monitors
   * are reentrant, so the nested lock does not block. Otherwise only a FontImpl is drawn, and
   * style bit 4 is added when antialiasing is forced or the font asks for it.
   */
  public void drawString (String string, int x, int y) {
    
    if (EnvImpl.bitmapFontsUsed) {
      synchronized (synch) {
        if (!EnvImpl.isValid())
          return;
        drawString8(string, x, y);
      }
      return;
    }
    if (string == null || fontMgui == null || !(fontMgui instanceof FontImpl)) {
      return;
    }

    FontImpl fontImpl = (FontImpl) fontMgui;
    y -= fontImpl.getAscent();
    int style = fontImpl.style;
    if (EnvImpl.forceAA || fontImpl.isAntiAliased()) {
      // anti-aliased style bit
      style |= 4;
    }
    synchronized (synch) {
      if (fontImpl.isDisposed()) {
        PGUIUtilities.log(4, 
                          new StringBuffer().append("Aborting drawString(")
                                            .append(string).append(") - font ")
                                            .append("(")
                                            .append(fontImpl.getName())
                                            .append(") was disposed!")
                                            .toString()
                         );
        return;
      }
      if (!EnvImpl.isValid())
        return;
      drawString(string, x, y, colRGB, fontImpl.nativeFNT, style);
    }
  }

  /**
   * Null data or a length below 1 returns before either text path is chosen.
   */
  public void drawChars(char data[], int offset, int length, int x, int y) {
    if (data == null || length < 1) {
      return;
    }
    if (EnvImpl.bitmapFontsUsed) {
      synchronized (synch) {
        if (!EnvImpl.isValid())
          return;
        drawChars8(data, offset, length, x, y);
      }
      return;
    }
    if (fontMgui == null || !(fontMgui instanceof FontImpl)) {
      return;
    }

    FontImpl fontImpl = (FontImpl) fontMgui;
    y -= fontImpl.getAscent();
    int style = fontImpl.style;
    if (EnvImpl.forceAA || fontImpl.isAntiAliased()) {
      // anti-aliased style bit
      style |= 4;
    }
    synchronized (synch) {
      if (fontImpl.isDisposed()) {
        PGUIUtilities.log(4, 
                          new StringBuffer().append("Aborting drawString()-font (")
                                            .append(fontImpl.getName()).append(") was disposed!").toString()
                         );
        return;
      }
      if (!EnvImpl.isValid())
        return;
      drawChars(data, offset, length, x, y, colRGB, fontImpl.nativeFNT, style);
    }
  }

  /**
   * Builds a Color from colRGB each time, so the result reflects only the RGB value that setColor
   * stored.
   */
  public Color getColor()  {
    synchronized (synch) {
      return Color.getColor(colRGB, null);
    }
  }
  
  /**
   * A null color throws before the lock is taken, leaving the current color unchanged.
   */
  public void setColor(Color c) {
    if (c == null)
      throw new NullPointerException();
    synchronized (synch) {
      colRGB = c.getRGB();
    }
  }
  
  public Font getFont() {
    return fontMgui;
  }
  
  public void setFont(Font f) {
    fontMgui = f;
  }
  
  public void drawImage(Image image, int dstX, int dstY) {
    drawImage(image, dstX, dstY, null);
  }
  
  public void drawImage(Image image, int dstX, int dstY, int dstW, int dstH) {
    drawImage(image, dstX, dstY, dstW, dstH, null);
  }

  /**
   * Draws at the pixmap's own width and height. The image must be a Pixmap, because the cast fails
   * for other Image types.
   */
  public void drawImage(Image image, int dstX, int dstY, Color color) {
    if (image == null) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "", new Throwable("Try to draw null Image!"));
      return;
    }
    Pixmap pixmap = (Pixmap)image;
    drawImage(image, dstX, dstY, pixmap.width, pixmap.height, color);
  }
  
  /**
   * Passes both the source pixmap size and the requested destination size to drawPixmap. A pixmap
   * with no bmp is skipped silently.
   */
  public void drawImage(Image image, int dstX, int dstY, int dstW, int dstH,
      Color color) {
    
    if (image == null) {
      if (Env.DEBUG)
        PGUIUtilities.log(1, "", new Throwable("Try to draw null Image!"));
      return;
    }
    Pixmap pixmap = (Pixmap)image;
    if (pixmap.bmp == null)
      return;

    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      drawPixmap(pixmap.bmp.HDC, pixmap.bmp.hBMP, 
                 dstX, dstY,
                 pixmap.width, pixmap.height,
                 dstW, dstH,
                 FLG_IMG|(color != null ? ImgColorMask : 0),
                 color != null ? color.getRGB() : 0
                 );
    }
  }

  /**
   * On the EnvImpl.J9_SDL_LINUX path, Thread.sleep(0) runs after the copy while the lock is still
   * held. An interrupt is ignored.
   */
  public void copyArea(int x, int y, int width, int height, int dx, int dy){
    synchronized (synch) {
      if (!EnvImpl.isValid())
        return;
      copyAreaN(x, y, width, height, dx, dy);
      if (EnvImpl.J9_SDL_LINUX) {
        try {
          Thread.sleep(0L);
        } catch (InterruptedException e) {
        }
      }
    }
  }
  
  public int getAlpha() {
    return this.alpha;
  }
  
  /**
   * The native call runs only when the value changes and the environment is valid. The field is
   * updated even when the environment is invalid. The comparison happens before the lock, and
   * setAlphaN's return value is ignored.
   */
  public void setAlpha(int alpha) {
    if (this.alpha != alpha) {
      synchronized (synch) {
        this.alpha = alpha;
        if(EnvImpl.isValid()) {
          setAlphaN(alpha);
        }
      }
    }
  }
  
  /**
   * Callers can synchronize on this same monitor around several calls so that they run as one unit
   * against other users of this lock.
   */
  public Object getLock() {
    return synch;
  }
  
  protected static native void initIDs();

  protected native void drawPixmap(long dstDC, long dstBitmap,
      int x, int y, int width, int height, int dstW, int dstH, int flags,
      int bgColor);

  protected native int setAlphaN(int alpha);
  protected native void copyAreaN(int x, int y, int width, int height, int dx, int dy);
  /**
   * The argument order differs between natives. drawLine, clearRect and drawRoundRect take rgb
   * first, while drawOval, drawArc and drawPolyline take it after the geometry.
   */
  protected native void drawLine(int rgb, int x0, int y0, int x1, int y1);
  protected native void clearRect(int rgb, int x, int y, int width, int height, boolean fill);
  protected native void drawString(String string, int x, int y, int rgb, long fntHandle, int style);
  protected native void drawChars(char data[], int offset, int length, int x, int y, int rgb, long fntHandle, int style);
  protected native void drawPixmap8 (byte[] pixmap, int x, int y, int width, int height, int rgb); 
  protected native void drawString8(long dstDC, int widths[], int offsets[], int height, 
                                    String string, int x, int y, int rgb, boolean is8Bit);
  protected native void drawChars8(long dstDC, int widths[], int offsets[], int height, 
                                   char[] chars, int offset, int length, int x, int y, int rgb, boolean is8Bit);
  protected native void drawRoundRect(int rgb, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean fill);
  protected native void drawOval(int x, int y, int width, int height, int rgb, boolean fill);
  protected native void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, int rgb, boolean fill);
  protected native void drawPolyline(int xPoints[], int yPoints[], int nPoints, int rgb, boolean closed, boolean fill);
  protected native void nativeDispose();

  native int[] getImageData();
  native boolean setImageData(int[] pixels, int length);
  native int getARGBPixel(int x, int y);
  native int getNativeDataPointer(int imgType);
  native int setImageHints(int hints);
  
  static Class classForName(String className) {
    Class  cls;
    try {
      cls = Class.forName(className);
    }
    catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    return cls;
  }
}
