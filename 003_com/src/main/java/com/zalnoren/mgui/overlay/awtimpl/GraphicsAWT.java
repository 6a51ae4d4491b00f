/*
 * Wraps an AWT Graphics for MGUI drawing: drawing calls are passed straight to the AWT object. It
 * keeps its own copies of the clip rectangle (cRect), the translation (tx, ty) and the current
 * color (colorRGB and colorData), so the getters answer without asking AWT. Instances are pooled
 * by Recycler. getGraphics either builds a new one or runs initGraphics again on a recycled one.
 * The create variants wrap a child AWT graphics the same way. dispose releases the AWT object and
 * clears font and color state.
 */
package com.zalnoren.mgui.overlay.awtimpl;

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
 * MGUI AWT implementation of graphics
 */
public class GraphicsAWT extends Graphics {

  static {
    // Registers a pool capacity of 101 for this class with Recycler. The Class object is resolved
    // lazily into graphicsAWTClass, the same way getGraphics does it.
    Recycler.setClassCapacity(
        GraphicsAWT.graphicsAWTClass == null ? (
            graphicsAWTClass = classForName("com.zalnoren.mgui.overlay.awtimpl.GraphicsAWT")
        ) : GraphicsAWT.graphicsAWTClass, 101);
  }

  public java.awt.Graphics getAWTGraphics() {
    return realGraphics;
  }


  protected GraphicsAWT(java.awt.Graphics g) {
    initGraphics(g);
  }


  /**
   * reuse constructor. intialize cycle.
   * @param g the AWT graphics to wrap
   */
  void initGraphics(java.awt.Graphics g) {
    realGraphics = g;
    // An AWT graphics with no clip gets a clip of 5000 by 5000 at the origin, so cRect always has
    // real bounds to copy.
    java.awt.Rectangle awtClip = g.getClipBounds();
    if (awtClip == null) {
      g.setClip(0, 0, 5000, 5000);
      awtClip = g.getClipBounds();
    }
    // A recycled instance already owns cRect and updates it in place instead of allocating a new
    // Rectangle.
    if (cRect == null) {
      cRect = Rectangle.getRectangle(awtClip.x, awtClip.y, awtClip.width, awtClip.height);
    } else {
      cRect.setBounds(awtClip.x, awtClip.y, awtClip.width, awtClip.height);
    }
    java.awt.Color awtColor = g.getColor();
    // With no AWT color, lightGray is used: first the AWT color cached on MGUI's lightGray,
    // otherwise AWT's own lightGray. It is then set on AWT so the cached color and the real one
    // agree.
    if (awtColor == null) {
      colorRGB = Color.lightGray.getRGB();
      colorData = (java.awt.Color)Color.lightGray.data;
      colorData = colorData == null ? java.awt.Color.lightGray : colorData;
      g.setColor(colorData);
    } else {
      colorRGB = awtColor.getRGB();
      colorData = awtColor;
    }
    // The translation is reset because a recycled instance would otherwise keep the offset from
    // its last use.
    tx = 0;
    ty = 0;
  }


  public Graphics create() {
    // The AWT copy from create() keeps the current clip, translation and color, and initGraphics
    // reads them back into the new wrapper.
    return getGraphics(realGraphics.create());
  }

  /**
   * initialize cycle.
   */
  public void initCycle() {}


  /*
   * recycle graphics instance.
   */
  public void recycle() {
  }


  /**
   * gets recycled graphics instance and init with the specified awt graphics base
   * @param g the AWT graphics to wrap
   */
  public static GraphicsAWT getGraphics(java.awt.Graphics g) {
    GraphicsAWT gi = (GraphicsAWT)Recycler.getRecycled(
        graphicsAWTClass == null ? (
            graphicsAWTClass = classForName("com.zalnoren.mgui.overlay.awtimpl.GraphicsAWT")
        ) : graphicsAWTClass);
    if (gi == null) {
      gi = new GraphicsAWT(g);
    } else {
      gi.initGraphics(g);
    }
    return gi;
  }

  /**
   * disposes graphics
   */
  public void dispose() {
    if (realGraphics != null) {
      realGraphics.dispose();
      realGraphics = null;
    }

    fontmgui = null;
    colorData = null;
    colorRGB = 0;
  }


  public Graphics create(Rectangle rect) {
    return create(rect.x, rect.y, rect.width, rect.height);
  }


  public Graphics create(int x, int y, int w, int h) {
    return getGraphics(realGraphics.create(x, y, w, h));
  }

  public void translate(int x, int y) {
    // tx and ty add up every translate since initGraphics, which getTranslation reports. The
    // cached clip is shifted by the negated offset because AWT expresses its clip in the new,
    // moved coordinates.
    tx += x;
    ty += y;
    realGraphics.translate(x, y);
    cRect.translate(-x, -y);
  }


  public Point getTranslation() {
    return Point.getPoint(tx, ty);
  }



  public void clipRect(int x, int y, int width, int height) {
      realGraphics.clipRect(x, y, width, height);
      // cRect and the new rectangle are passed to PGUIUtilities.computeIntersection so the cached
      // clip keeps following the narrowed AWT clip.
      PGUIUtilities.computeIntersection(x, y, width, height, cRect);
  }


  public void setClip(int x, int y, int width, int height) {
      realGraphics.setClip(x, y, width, height);
      // A zero in either dimension zeroes the other in the cache, so setClip(5, 5, 40, 0) stores
      // (5, 5, 0, 0).
      if (height == 0) {
        width = 0;
      } else if (width == 0) {
        height = 0;
      }
      cRect.setBounds(x, y, width, height);
  }


  public Rectangle getClipBounds() {
    // Returns a new Rectangle so callers can't change the cached clip.
    return Rectangle.getRectangle(cRect.x, cRect.y, cRect.width, cRect.height);
  }


  /**
   * Fills the caller's rectangle when one is given, to avoid an allocation, and allocates one only
   * for null.
   */
  public Rectangle getClipBounds(Rectangle rect) {
    if (rect == null) {
      rect = Rectangle.getRectangle(cRect.x, cRect.y, cRect.width, cRect.height);
    } else {
      rect.setBounds(cRect.x, cRect.y, cRect.width, cRect.height);
    }
    return rect;
  }


  public void clearRect(int x, int y, int w, int h) {
      // Clears by painting AWT gray, then restores colorData so the current color stays as it was.
      realGraphics.setColor(java.awt.Color.gray);
      realGraphics.fillRect(x, y, w, h);
      realGraphics.setColor(colorData);
  }


  public void drawLine(int x1, int y1, int x2, int y2) {
      realGraphics.drawLine(x1, y1, x2, y2);
  }


  public void fillRect(int x, int y, int width, int height) {
      realGraphics.fillRect(x, y, width, height);
  }


  public void drawOval(int x, int y, int width, int height) {
      realGraphics.drawOval(x, y, width, height);
  }


  public void fillOval(int x, int y, int width, int height) {
      realGraphics.fillOval(x, y, width, height);
  }


  public void drawArc(int x, int y, int width, int height, int startAngle,
                      int arcAngle) {
      realGraphics.drawArc(x, y, width, height, startAngle, arcAngle);
  }


  public void fillArc(int x, int y, int width, int height, int startAngle,
                      int arcAngle) {
      realGraphics.fillArc(x, y, width, height, startAngle, arcAngle);
  }


  public void drawPolyline(int[] xPoints, int[] yPoints,
                           int nPoints) {
    realGraphics.drawPolyline(xPoints, yPoints, nPoints);
  }



  public void drawPolygon(int[] xPoints, int[] yPoints,
                          int nPoints) {
    realGraphics.drawPolygon(xPoints, yPoints, nPoints);
  }


  public void fillPolygon(int[] xPoints,
                          int[] yPoints,
                          int nPoints) {
    realGraphics.fillPolygon(xPoints, yPoints, nPoints);
  }


  public void drawString(String str, int x, int y) {
    realGraphics.drawString(str, x, y);
  }


  public void drawChars(char[] b, int offset, int len, int x, int y) {
    realGraphics.drawChars(b, offset, len, x, y);
  }


  public Color getColor() {
    return Color.getColor(colorRGB, colorData);
  }


  public void setColor(Color c) {
    // The AWT color is cached on the Color's data field for later calls, and made again when the
    // Color's value was changed since (a reused Color, as in CompositeImageImpl.paint).
    c.data = c.data == null || ((java.awt.Color)c.data).getRGB() != (0xFF000000 | c.getRGB())
        ? new java.awt.Color(c.getRGB()) : c.data;
    colorRGB = c.getRGB();
    colorData = (java.awt.Color)c.data;
    realGraphics.setColor(colorData);
  }


  public Font getFont() {
    return fontmgui;
  }


  public void setFont(Font f) {
    // The MGUI font is always stored. A PMFFont leaves the AWT font unchanged, and any other font
    // must be a FontAWT. A null font keeps the previous AWT font.
    fontmgui = f;
    if (f != null) {
      if (f instanceof PMFFont) {
        return;
      }
      java.awt.Font fAwt = ((FontAWT)f).getRealFont();
      if (fAwt != null) {
        realGraphics.setFont(fAwt);
      }
    }
  }


  public void drawImage(Image img, int x, int y) {
    // Passing no ImageObserver makes AWT draw only the pixels that are already available, without
    // reporting later progress.
    realGraphics.drawImage(
        ((ImageAWT)img).imgAwt, x, y, (java.awt.Color)null, (java.awt.image.ImageObserver)null);
  }


  public void drawImage(Image img, int x, int y, Color bgcolor) {
      // A null background draws over lightGray. Otherwise an AWT color is made once and cached on
      // bgcolor.data; a color already in data is used as it is.
      realGraphics.drawImage(((ImageAWT)img).imgAwt, x, y,
                             (bgcolor == null ? java.awt.Color.lightGray :
                              (java.awt.Color)(bgcolor.data == null ?
                                             bgcolor.data = new java.awt.Color(bgcolor.
        getRGB()) : bgcolor.data)), (java.awt.image.ImageObserver)null);
  }


  public void drawImage(Image img, int x, int y,
                        int w, int h) {
      realGraphics.drawImage(((ImageAWT)img).imgAwt, x, y, w, h, (java.awt.Color)null,
        (java.awt.image.ImageObserver)null);
  }


  public void drawImage(Image img, int x, int y,
                        int w, int h, Color bgcolor) {
      realGraphics.drawImage(((ImageAWT)img).imgAwt, x, y, w, h,
                             (bgcolor == null ? java.awt.Color.lightGray :
                              (java.awt.Color)(bgcolor.data == null ?
                                             bgcolor.data = new java.awt.Color(bgcolor.
        getRGB()) : bgcolor.data)), (java.awt.image.ImageObserver)null);
  }



  public void copyArea(int x, int y, int width, int height, int dx, int dy) {
    realGraphics.copyArea(x, y, width, height, dx, dy);
  }


  /**
   * Always reports 32 bits per pixel.
   */
  public int getBPP() {
    return 32;
  }


  /**
   * alpha is only stored and returned here; setAlpha changes nothing else.
   */
  int alpha = 255;


  public int getAlpha() {
    return alpha;
  }


  public void setAlpha(int a) {
    if (alpha != a) {
      alpha = a;
    }
  }


  /**
   * realGraphics is null after dispose, so drawing calls after dispose fail until initGraphics
   * runs again.
   */
  protected java.awt.Graphics realGraphics;
  protected Font fontmgui;
  int tx, ty;

  protected Rectangle cRect;
  /**
   * colorData and colorRGB must describe the same color. Only initGraphics and setColor change
   * both.
   */
  protected java.awt.Color colorData;
  protected int colorRGB;
  static Class graphicsAWTClass;

  /**
   * ClassNotFoundException becomes the unchecked NoClassDefFoundError, so the static block and
   * getGraphics need no throws clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
