package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;

/**
 * The class implements the functionalities of the <code>CompositeImage</code>
 * class.
 */
public class CompositeImageImpl extends CompositeImage {
  // does component use simple border, or not
  protected boolean borderNeeded = false;
  // is component background needed, or not
  protected boolean backgroundNeeded = false;
  // is component opaque, or not
  protected boolean componentOpaque = false;

  // width of CompositeImageImpl (not including alpha layer)
  protected int width = 0;
  // height of CompositeImageImpl (not including alpha layer)
  protected int height = 0;
  // CompositeImageImpl insets
  protected Insets insets;

  // ID of top left image
  protected static final int TLEFT_IMG = 0;
  // ID of top image
  protected static final int TOP_IMG = 1;
  // ID of top right image
  protected static final int TRIGHT_IMG = 2;
  // ID of right image
  protected static final int RIGHT_IMG = 3;
  // ID of bottom right image
  protected static final int BRIGHT_IMG = 4;
  // ID of bottom image
  protected static final int BOTTOM_IMG = 5;
  // ID of bottom left image
  protected static final int BLEFT_IMG = 6;
  // ID of left image
  protected static final int LEFT_IMG = 7;
  // ID of middle image
  protected static final int MIDDLE_IMG = 8;
  // ID of the centered image
  protected static final int CENTER_IMG = 9;

  // index of x value in drawn rect
  protected static final int P_X = 0;
  // index of y value in drawn rect
  protected static final int P_Y = 1;
  // index of w value in drawn rect
  protected static final int P_W = 2;
  // index of h value in drawn rect
  protected static final int P_H = 3;
  // index of color of single colored area
  protected static final int P_C = 4;

  // main CompositeImageImpl image
  protected Image imgMain;
  // array containing cropped CompositeImageImpl images
  protected Image[] imgTable;
  // coordinates of CompositeImageImpl parts in the main image
  protected int[][] imgPieces;
  // real bounds of CompositeImageImpl image pieces
  protected int[][] bounds;
  // main CompositeImageImpl image alpha channel

  protected int alpha = 0xFF;

  protected boolean hasTop, hasLeft, hasBottom, hasRight;

  private boolean disposed;

  /**
   * Creates instance of the <code>CompositeImageImpl</code> class.
   * The constructor uses a number of parameters that define details of
   * <code>CompositeImageImpl</code> parts unambiguously.
   * @param imgMain main CompositeImageImpl
   * @param data CompositeImageImpl image data that will be used for other images
   * creation. If <code>data</code> is null other images will be extracted form
   * the main image
   * @param centerImage image which will be placed in the generated CompositeImageImpl
   * @param top area in CompositeImageImpl containing the top part
   * @param left area in CompositeImageImpl containing the left part
   * @param bottom area in CompositeImageImpl containing the bottom part
   * @param right area in CompositeImageImpl containing the right part
   * @param needTop flag showing whether the top part of the CompositeImageImpl
   * will be scaled or tiled and stored in separate image
   * @param needLeft flag showing whether the left part of the CompositeImageImpl
   * will be scaled or tiled and stored in separate image
   * @param needBottom flag showing whether the bottom part of the
   * CompositeImageImpl will be scaled or tiled and stored in separate image
   * @param needRight flag showing whether the right part of the CompositeImageImpl
   * will be scaled or tiled and stored in separate image
   * @param componentOpaque if component is opaque, or not
   * @param backgroundNeeded if component background is needed, or not
   * @param borderNeeded if simple border is needed, or not
   */
  public CompositeImageImpl( Image imgMain, int[] data, Image centerImage, int top, int left, int bottom, int right,
      boolean needTop, boolean needLeft, boolean needBottom, boolean needRight, boolean componentOpaque, boolean backgroundNeeded,
      boolean borderNeeded ) {
    // Ten slots cover every ID up to CENTER_IMG. imgPieces has only nine rows because the centre
    // image is not cut from the main image.
    this.imgTable = new Image[ 10 ];
    this.imgMain = imgMain;
    this.imgTable[ CENTER_IMG ] = centerImage;
    width = imgMain.getWidth();
    height = imgMain.getHeight();
    // Insets may be zero but must fit inside the main image; zero-sized middle or edge pieces are
    // allowed.
    if ( (left < 0) || (right < 0) || (top < 0) || (bottom < 0) || (left + right > width) || (top + bottom > height) ) {
      throw new IllegalArgumentException( "Invalid composite image insets." ); //$NON-NLS-1$
    }
    this.insets = Insets.getInsets( top, left, bottom, right );
    this.imgPieces = new int[ 9 ][ 5 ];
    for ( int i = 0; i < imgPieces.length; i++ ) {
      // P_C starts at -1, which paint reads as "no single colour recorded" for the piece.
      imgPieces[ i ][ P_C ] = -1;
    }
    imgPieces[ TLEFT_IMG ][ P_X ] = 0;
    imgPieces[ TLEFT_IMG ][ P_Y ] = 0;
    imgPieces[ TLEFT_IMG ][ P_W ] = left;
    imgPieces[ TLEFT_IMG ][ P_H ] = top;
    imgPieces[ TOP_IMG ][ P_X ] = left;
    imgPieces[ TOP_IMG ][ P_Y ] = 0;
    // The edge and middle spans are what remains between the corners. Example: width 30, left 5,
    // right 7 gives a top piece 18 wide at x 5, and the top-right corner at x 23.
    imgPieces[ TOP_IMG ][ P_W ] = width - left - right;
    imgPieces[ TOP_IMG ][ P_H ] = top;
    imgPieces[ TRIGHT_IMG ][ P_X ] = width - right;
    imgPieces[ TRIGHT_IMG ][ P_Y ] = 0;
    imgPieces[ TRIGHT_IMG ][ P_W ] = right;
    imgPieces[ TRIGHT_IMG ][ P_H ] = top;
    imgPieces[ RIGHT_IMG ][ P_X ] = width - right;
    imgPieces[ RIGHT_IMG ][ P_Y ] = top;
    imgPieces[ RIGHT_IMG ][ P_W ] = right;
    imgPieces[ RIGHT_IMG ][ P_H ] = height - top - bottom;
    imgPieces[ BRIGHT_IMG ][ P_X ] = width - right;
    imgPieces[ BRIGHT_IMG ][ P_Y ] = height - bottom;
    imgPieces[ BRIGHT_IMG ][ P_W ] = right;
    imgPieces[ BRIGHT_IMG ][ P_H ] = bottom;
    imgPieces[ BOTTOM_IMG ][ P_X ] = left;
    imgPieces[ BOTTOM_IMG ][ P_Y ] = height - bottom;
    imgPieces[ BOTTOM_IMG ][ P_W ] = width - left - right;
    imgPieces[ BOTTOM_IMG ][ P_H ] = bottom;
    imgPieces[ BLEFT_IMG ][ P_X ] = 0;
    imgPieces[ BLEFT_IMG ][ P_Y ] = height - bottom;
    imgPieces[ BLEFT_IMG ][ P_W ] = left;
    imgPieces[ BLEFT_IMG ][ P_H ] = bottom;
    imgPieces[ LEFT_IMG ][ P_X ] = 0;
    imgPieces[ LEFT_IMG ][ P_Y ] = top;
    imgPieces[ LEFT_IMG ][ P_W ] = left;
    imgPieces[ LEFT_IMG ][ P_H ] = height - top - bottom;
    imgPieces[ MIDDLE_IMG ][ P_X ] = left;
    imgPieces[ MIDDLE_IMG ][ P_Y ] = top;
    imgPieces[ MIDDLE_IMG ][ P_W ] = width - left - right;
    imgPieces[ MIDDLE_IMG ][ P_H ] = height - top - bottom;

    hasTop = (top > 0);
    hasLeft = (left > 0);
    hasBottom = ( bottom > 0);
    hasRight = (right > 0);

    Env env = Env.getShared();
    // Pixel data is fetched from the main image only when some piece has to be extracted.
    if ( needTop || needBottom || needLeft || needRight ) {
      if ( data == null ) {
        data = imgMain.getImageData();
      }
      if ( needTop ) {
        imgTable[ TOP_IMG ] = mkImage( env, data, TOP_IMG );
      }
      if ( needBottom ) {
        imgTable[ BOTTOM_IMG ] = mkImage( env, data, BOTTOM_IMG );
      }
      if ( needLeft ) {
        imgTable[ LEFT_IMG ] = mkImage( env, data, LEFT_IMG );
      }
      if ( needRight ) {
        imgTable[ RIGHT_IMG ] = mkImage( env, data, RIGHT_IMG );
      }
    }
    // The middle piece is always extracted when its area is non-zero, whatever the need flags say.
    if ( imgPieces[ MIDDLE_IMG ][ P_W ] * imgPieces[ MIDDLE_IMG ][ P_H ] != 0 ) {
      if ( data == null ) {
        data = imgMain.getImageData();
      }
      imgTable[ MIDDLE_IMG ] = mkImage( env, data, MIDDLE_IMG );
    }

    this.componentOpaque = componentOpaque;
    this.backgroundNeeded = backgroundNeeded;
    this.borderNeeded = borderNeeded;

    this.bounds = new int[ 10 ][ 4 ];
    for ( int i = 0; i < 10; i++ ) {
      for ( int j = 0; j < 4; j++ ) {
        bounds[ i ][ j ] = 0;
      }
    }

    // release the memory consumed by the caches
    imgMain.disposeCache();
    disposed = false;
  }

  /**
   * Creates part of <code>CompositeImageImpl</code>. The method is used by the
   * constructor only.
   * @param env Env instance
   * @param parent pixels from which the reduced image is created
   * @param idx index of the partial image
   * @return the result image, or <code>null</code> if the part is empty or
   * filled with a single opaque color
   */
  private Image mkImage( Env env, int[] parent, int idx ) {
    int sx = imgPieces[ idx ][ P_X ];
    int sy = imgPieces[ idx ][ P_Y ];
    int width = imgPieces[ idx ][ P_W ];
    int height = imgPieces[ idx ][ P_H ];

    if ( width * height != 0 ) {
      // if CompositeImageImpl pieces are not empty
      int[] pixels = new int[ width * height ];
      for ( int i = 0; i < height; i++ ) {
        // Copies one row of the piece from the main image, whose stride is the full image width.
        // Example: sx 5, sy 2, main width 30 puts row i at offset (2 + i) * 30 + 5.
        System.arraycopy( parent, ((sy + i) * this.width) + sx, pixels, i * width, width );
      }
      // check single color
      int color = pixels[ 0 ];
      // opaque colors starts with 11111111 (255) following 6 places of RGB
      if ( ((color & 0xFF000000) == 0xFF000000) ) {
        boolean singleColored = true;
        for ( int i = 0; i < pixels.length; i++ ) {
          int col = pixels[ i ];
          if ( color != col ) {
            singleColored = false;
            break;
          }
        }
        if ( singleColored && (color != -1) ) {
          // Records the colour and returns no image, so paint fills a rectangle instead of drawing
          // this piece.
          imgPieces[ idx ][ P_C ] = color;
          return null;
        }
      }
      // The scanline length equals the piece width because pixels is packed with no padding.
      return env.createImage( pixels, width, height, width );
    }
    return null;
  }

  private final int getMax2( int v1, int v2 ) {
    return v1 > v2 ? v1 : v2;
  }

  protected void updateBounds( PComponent c, int x, int y, int w, int h ) {
    // Only the widths are reset. A piece left unset by this call keeps zero width, and paint skips
    // it.
    for ( int i = 0; i < bounds.length; i++ ) {
      bounds[ i ][ P_W ] = 0;
    }

    int innerWidth = w - insets.left - insets.right;
    int innerHeight = h - insets.top - insets.bottom;
    int tlw = imgPieces[ TLEFT_IMG ][ P_W ];
    int trw = imgPieces[ TRIGHT_IMG ][ P_W ];
    int rw = imgPieces[ RIGHT_IMG ][ P_W ];
    int brw = imgPieces[ BRIGHT_IMG ][ P_W ];
    int blw = imgPieces[ BLEFT_IMG ][ P_W ];
    int lw = imgPieces[ LEFT_IMG ][ P_W ];

    int tlh = imgPieces[ TLEFT_IMG ][ P_H ];
    int th = imgPieces[ TOP_IMG ][ P_H ];
    int trh = imgPieces[ TRIGHT_IMG ][ P_H ];
    int brh = imgPieces[ BRIGHT_IMG ][ P_H ];
    int bh = imgPieces[ BOTTOM_IMG ][ P_H ];
    int blh = imgPieces[ BLEFT_IMG ][ P_H ];

    int[] cbounds = bounds[ MIDDLE_IMG ];
    // Middle bounds are set only when the inner area is positive. Otherwise they stay at zero
    // width and the middle is not painted.
    if ( ((innerHeight > 0) && (innerWidth > 0)) ) {
      cbounds[ P_X ] = x + lw;
      cbounds[ P_Y ] = y + th;
      cbounds[ P_W ] = w - lw - rw;
      cbounds[ P_H ] = h - th - bh;
    }

    if ( hasTop ) {
      int cx = x;
      if ( insets.left > 0 ) {
        int[] i = bounds[ TLEFT_IMG ];
        i[ P_X ] = cx;
        i[ P_Y ] = y;
        i[ P_W ] = tlw;
        i[ P_H ] = tlh;
        // Shifts the top strip so it starts after the top-left corner.
        cx += tlw;
      }
      if ( insets.right > 0 ) {
        int[] i = bounds[ TRIGHT_IMG ];
        i[ P_X ] = x + w - trw;
        i[ P_Y ] = y;
        i[ P_W ] = trw;
        i[ P_H ] = trh;
      }
      if ( innerWidth > 0 ) {
        int[] i = bounds[ TOP_IMG ];
        i[ P_X ] = cx;
        i[ P_Y ] = y;
        i[ P_W ] = innerWidth;
        i[ P_H ] = th;
      }
    }
    if ( hasBottom ) {
      int cx = x;
      int cy = y + h;
      if ( insets.left > 0 ) {
        int[] i = bounds[ BLEFT_IMG ];
        i[ P_X ] = cx;
        i[ P_Y ] = cy - blh;
        i[ P_W ] = blw;
        i[ P_H ] = blh;
        cx += blw;
      }
      if ( insets.right > 0 ) {
        int[] i = bounds[ BRIGHT_IMG ];
        i[ P_X ] = x + w - brw;
        i[ P_Y ] = cy - brh;
        i[ P_W ] = brw;
        i[ P_H ] = brh;
      }
      if ( innerWidth > 0 ) {
        int[] i = bounds[ BOTTOM_IMG ];
        i[ P_X ] = cx;
        i[ P_Y ] = cy - bh;
        i[ P_W ] = innerWidth;
        i[ P_H ] = bh;
      }
    }

    if ( hasLeft && (innerHeight > 0) ) {
      // Equals h - top - bottom because the corner heights equal the top and bottom insets.
      int lh = h - tlh - blh;
      int[] i = bounds[ LEFT_IMG ];
      i[ P_X ] = x;
      i[ P_Y ] = y + tlh;
      i[ P_W ] = lw;
      i[ P_H ] = lh;
    }

    if ( hasRight && (innerHeight > 0) ) {
      int rh = h - trh - brh;
      int cx = x + w - rw;
      int[] i = bounds[ RIGHT_IMG ];
      i[ P_X ] = cx;
      i[ P_Y ] = y + trh;
      i[ P_W ] = rw;
      i[ P_H ] = rh;
    }

    // The centre rect is the whole component. paint clips it to the inner area before drawing.
    if ( (imgTable[ CENTER_IMG ] != null) && (innerHeight > 0) && (innerWidth > 0) ) {
      int[] i = bounds[ CENTER_IMG ];
      i[ P_X ] = x;
      i[ P_Y ] = y;
      i[ P_W ] = w;
      i[ P_H ] = h;
    }
  }

  /**
   * Paints the <code>CompositeImageImpl</code> image to the specified graphics, parameters x and y specify the coordinates
   * to paint to. Image will be rendered in a component specified by <code>c</code> param with its width and height
   * specified by <code>w</code> and <code>h</code> arguments.
   * @param g graphics context
   * @param c owner of the image
   * @param x x component coordinate specifying placing clip area
   * @param y y component coordinate specifying placing clip area
   * @param w component width, used to determine where CompositeImageImpl pieces will be painted
   * @param h component height, used to determine where CompositeImageImpl pieces will be painted
   */

  public void paint( Graphics g, PComponent c, int x, int y, int w, int h ) {
    // save clip bounds
    Rectangle prevClip = g.getClipBounds();
    // Intersects the caller's clip with the component rect. compositeClip is the state each
    // per-piece clip is restored to.
    g.clipRect( x, y, w, h );
    // store clip bounds
    Rectangle compositeClip = g.getClipBounds();

    updateBounds( c, x, y, w, h );
    int[] cb = bounds[ MIDDLE_IMG ];
    // One Color instance is reused for every solid fill and is recycled at the end of paint.
    Color color = Color.getColor( 0, 0, 0, 0, null );
    if ( (cb[ P_W ] > 0) && (cb[ P_H ] > 0) ) {
      // The middle is either a solid fill or its extracted image stretched to the inner area.
      color.value = imgPieces[ MIDDLE_IMG ][ P_C ];
      if ( color.value != -1 ) {
        g.setColor( color );
        g.fillRect( cb[ P_X ], cb[ P_Y ], cb[ P_W ], cb[ P_H ] );
      } else {
        if ( imgTable[ MIDDLE_IMG ] != null ) {
          g.drawImage( imgTable[ MIDDLE_IMG ], cb[ P_X ], cb[ P_Y ], cb[ P_W ], cb[ P_H ] );
        }
      }
    }

    if ( hasTop ) {
      int[] i = bounds[ TLEFT_IMG ];
      if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
        g.clipRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        // Draws the whole main image shifted so that the corner piece lands on its bounds; the
        // clip keeps only the corner. Example: a top-right piece at source x 23 is drawn at bounds
        // x - 23.
        g.drawImage( imgMain, i[ P_X ] - imgPieces[ TLEFT_IMG ][ P_X ], i[ P_Y ] - imgPieces[ TLEFT_IMG ][ P_Y ] );
        g.setClip( compositeClip );
      }

      i = bounds[ TRIGHT_IMG ];
      if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
        g.clipRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        g.drawImage( imgMain, i[ P_X ] - imgPieces[ TRIGHT_IMG ][ P_X ], i[ P_Y ] - imgPieces[ TRIGHT_IMG ][ P_Y ] );
        g.setClip( compositeClip );
      }

      // A top piece built in the constructor is stretched. Otherwise it is filled with its single
      // colour or tiled from the main image.
      i = bounds[ TOP_IMG ];
      if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
        if ( imgTable[ TOP_IMG ] != null ) {
          g.drawImage( imgTable[ TOP_IMG ], i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        } else {
          color.value = imgPieces[ TOP_IMG ][ P_C ];
          if ( color.value != -1 ) {
            g.setColor( color );
            g.fillRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
          } else {
            g.clipRect( i[ P_X ], i[ P_Y ], i[ P_W ], insets.top );
            tiledDrawWidth( g, i, imgPieces[ TOP_IMG ] );
            g.setClip( compositeClip );
          }
        }
      }
    }

    if ( hasBottom ) {
      int[] i = bounds[ BLEFT_IMG ];
      if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
        g.clipRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        g.drawImage( imgMain, i[ P_X ] - imgPieces[ BLEFT_IMG ][ P_X ], i[ P_Y ] - imgPieces[ BLEFT_IMG ][ P_Y ] );
        g.setClip( compositeClip );
      }

      i = bounds[ BRIGHT_IMG ];
      if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
        g.clipRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        g.drawImage( imgMain, i[ P_X ] - imgPieces[ BRIGHT_IMG ][ P_X ], i[ P_Y ] - imgPieces[ BRIGHT_IMG ][ P_Y ] );
        g.setClip( compositeClip );
      }

      i = bounds[ BOTTOM_IMG ];
      if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
        if ( imgTable[ BOTTOM_IMG ] != null ) {
          g.drawImage( imgTable[ BOTTOM_IMG ], i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        } else {
          color.value = imgPieces[ BOTTOM_IMG ][ P_C ];
          if ( color.value != -1 ) {
            g.setColor( color );
            g.fillRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
          } else {
            g.clipRect( i[ P_X ], i[ P_Y ], i[ P_W ], insets.bottom );
            tiledDrawWidth( g, i, imgPieces[ BOTTOM_IMG ] );
            g.setClip( compositeClip );
          }
        }
      }
    }

    // Runs without hasLeft because the left bounds keep zero width unless updateBounds set them.
    int[] i = bounds[ LEFT_IMG ];
    if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
      if ( imgTable[ LEFT_IMG ] != null ) {
        g.drawImage( imgTable[ LEFT_IMG ], i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
      } else {
        color.value = imgPieces[ LEFT_IMG ][ P_C ];
        if ( color.value != -1 ) {
          g.setColor( color );
          g.fillRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        } else {
          g.clipRect( i[ P_X ], i[ P_Y ], insets.left, i[ P_H ] );
          tiledDrawHeight( g, i, imgPieces[ LEFT_IMG ] );
          g.setClip( compositeClip );
        }
      }
    }

    i = bounds[ RIGHT_IMG ];
    if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
      if ( imgTable[ RIGHT_IMG ] != null ) {
        g.drawImage( imgTable[ RIGHT_IMG ], i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
      } else {
        color.value = imgPieces[ RIGHT_IMG ][ P_C ];
        if ( color.value != -1 ) {
          g.setColor( color );
          g.fillRect( i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
        } else {
          g.clipRect( i[ P_X ], i[ P_Y ], insets.right, i[ P_H ] );
          tiledDrawHeight( g, i, imgPieces[ RIGHT_IMG ] );
          g.setClip( compositeClip );
        }
      }
    }

    // draw image
    i = bounds[ CENTER_IMG ];
    if ( (i[ P_W ] > 0) && (i[ P_H ] > 0) ) {
      // The centre image is centred in the full component rect but clipped to the inner area.
      g.clipRect( x + insets.left, y + insets.top, w - insets.left - insets.right, h - insets.top - insets.bottom );
      PGUIUtilities.drawCenteredImage( g, null, imgTable[ CENTER_IMG ], i[ P_X ], i[ P_Y ], i[ P_W ], i[ P_H ] );
    }

    // Restores the caller's clip before recycling. The recycled rectangles and colour must not be
    // used after this.
    g.setClip( prevClip );
    Recycler.recycle( prevClip );
    Recycler.recycle( compositeClip );
    Recycler.recycle( color );
  }

  /**
   * Fills the specified rectangular area using the specified <code>piece</code>
   * image of the CompositeImageImpl image. Image is painted as many times as needed
   * to completely fill the specified area.
   * @param g graphics context
   * @param rect rectangle to fill with image
   * @param piece image piece to tile in the specified area
   */
  public void tiledDrawWidth( Graphics g, int[] rect, int[] piece ) {
    // save clip bounds
    Rectangle prevClip = g.getClipBounds();
    // Nothing is drawn when the clip is empty.
    if ( (prevClip.width > 0) && (prevClip.height > 0) ) {
      // clip	bounds
      int clx1 = prevClip.x, clx2 = clx1 + prevClip.width;
      if ( piece[ P_W ] <= 0 ) {
        Rectangle.recycle( prevClip );
        return;
      }
      // rect bounds
      int x1 = rect[ P_X ], x2 = x1 + rect[ P_W ], px = x1, py = rect[ P_Y ];
      // piece width and height
      int pw = piece[ P_W ], ph = piece[ P_H ];
      // fit to composite clip bounds
      if ( x2 > clx2 ) {
        x2 = clx2;
      }
      if ( x1 < clx1 ) {
        // Snaps the first tile back to a tile boundary at or before the clip's left edge, so tiles
        // stay aligned with the rect origin however far it is scrolled. Example: x1 10, clx1 47,
        // pw 16 gives px 10 + (37 / 16) * 16 = 42, and x1 becomes 47.
        px = x1 + ((clx1 - x1) / pw) * pw;
        x1 = clx1;
      }

      // if component is opaque use copyArea, otherwise draw pieces multiple
      // times
      if ( componentOpaque ) {
        // Clips to a single tile only when more than one tile remains. Otherwise the clip set by
        // the caller already bounds the whole main image being drawn.
        if ( (x2 - px) > pw ) {
          g.clipRect( px, py, pw, ph );
        }
        g.drawImage( imgMain, px - piece[ P_X ], py - piece[ P_Y ] );

        if ( (x2 - px) > pw ) {
          g.setClip( prevClip );
        }
        // actual copyArea
        if ( px < x1 ) {
          int cx = px + pw;
          g.clipRect( cx, py, x2 - cx, ph );
          // Overwrites prevClip with the narrowed clip. From here on, setClip(prevClip) restores
          // the narrowed clip, not the caller's.
          g.getClipBounds( prevClip );
          if ( x2 - cx > pw ) {
            g.clipRect( cx, py, pw, ph );
          }
          g.drawImage( imgMain, cx - piece[ P_X ], py - piece[ P_Y ] );
          if ( x2 - cx > pw ) {
            g.setClip( prevClip );
          }
          px = cx;
        }
        // Repeats the rendered tile across the rest of the span by copying screen pixels. This
        // relies on the tile already being fully painted, which is why it is used only for opaque
        // components.
        PGUIUtilities.copyAreaWidth( g, pw, ph, px, py, x2 - px );
      } else {
        // just draw composite image pieces pw times
        for ( ; px <= x2; px += pw ) {
          g.clipRect( px, py, pw, ph );
          g.drawImage( imgMain, px - piece[ P_X ], py - piece[ P_Y ] );
          g.setClip( prevClip );
        }
      }
      // prevClip now holds the narrowed clip, but it is still this method's own instance to
      // recycle.
      Rectangle.recycle( prevClip );
    } // if prevClip bounds > 0
  }

  /**
   * Fills the specified rectangular area using the specified <code>piece</code>
   * image of the CompositeImageImpl image. Image is painted as many times as needed
   * to completely fill the specified area.
   * @param g graphics context
   * @param rect rectangle to fill with image
   * @param piece image piece to tile in the specified area
   */

  public void tiledDrawHeight( Graphics g, int[] rect, int[] piece ) {
    // save clip bounds
    Rectangle prevClip = g.getClipBounds();
    // Nothing is drawn when the clip is empty.
    if ( (prevClip.width > 0) && (prevClip.height > 0) ) {
      // clip	bounds
      int cly1 = prevClip.y, cly2 = cly1 + prevClip.height;
      if ( piece[ P_H ] <= 0 ) {
        Rectangle.recycle( prevClip );
        return;
      }
      // rect bounds
      int y1 = rect[ P_Y ], y2 = y1 + rect[ P_H ], py = y1, px = rect[ P_X ];
      // piece width and height
      int pw = piece[ P_W ], ph = piece[ P_H ];
      // fit to composite clip bounds
      if ( y2 > cly2 ) {
        y2 = cly2;
      }
      if ( y1 < cly1 ) {
        // Snaps the first tile up to a tile boundary at or before the clip's top edge, so tiles
        // stay aligned with the rect origin. Example: y1 10, cly1 47, ph 16 gives py 42.
        py = y1 + ((cly1 - y1) / ph) * ph;
        y1 = cly1;
      }
      // if component is opaque use copyArea, otherwise draw pieces multiple
      // times
      if ( componentOpaque ) {
        if ( (y2 - py) > ph ) {
          g.clipRect( px, py, pw, ph );
        }
        g.drawImage( imgMain, px - piece[ P_X ], py - piece[ P_Y ] );
        if ( (y2 - py) > ph ) {
          g.setClip( prevClip );
        }
        // actual copy area
        if ( py < y1 ) {
          int cy = py + ph;
          g.clipRect( px, cy, pw, y2 - cy );
          // Overwrites prevClip with the narrowed clip, so later restores return to that clip.
          g.getClipBounds( prevClip );
          if ( y2 - cy > ph ) {
            g.clipRect( px, cy, pw, ph );
          }
          g.drawImage( imgMain, px - piece[ P_X ], cy - piece[ P_Y ] );
          if ( y2 - cy > ph ) {
            g.setClip( prevClip );
          }
          py = cy;
        }
        // Repeats the rendered tile down the rest of the span by copying screen pixels; this is
        // used only for opaque components.
        PGUIUtilities.copyAreaHeight( g, pw, ph, px, py, y2 - py );
      } else {
        // just draw composite image pieces ph times
        for ( ; py <= y2; py = py + ph ) {
          g.clipRect( px, py, pw, ph );
          g.drawImage( imgMain, px - piece[ P_X ], py - piece[ P_Y ] );
          g.setClip( prevClip );
        }
      }
      Rectangle.recycle( prevClip );
    } // if prevClip bounds > 0
  }

  /**
   * Starts at 1 to count the main image, then adds each non-null table slot, including the centre
   * image.
   */
  public int getImageCount() {
    int count = 1;
    for ( int i = 0; i < imgTable.length; i++ ) {
      if ( imgTable[ i ] != null ) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the flag showing if a simple border should be rendered by the
   * component or not. If the border is painted by the image or it is not needed
   * the method returns <code>false</code> otherwise it returns <code>true</code>.
   * @param c component which request border being painted
   * @return true or false
   */
  public boolean isBorderNeeded( PComponent c ) {
    return borderNeeded;
  }

  /**
   * Determines whether the image of the CompositeImageImpl class is intended to be
   * used as a background for the component or not.
   * @param c owner of the image
   * @return <code>true</code> if component should paint the background, <code>false</code> otherwise
   */
  public boolean isBackgroundNeeded( PComponent c ) {
    return backgroundNeeded;
  }

  /**
   * Determines whether the component into which image of the CompositeImageImpl class will be rendered is opaque or not.
   * @param c owner of the image
   * @return <code>true</code> if component is opaque, <code>false</code>
   * otherwise
   */
  public boolean isComponentOpaque( PComponent c ) {
    return componentOpaque;
  }

  /**
   * Returns the width of image.
   * @return the width of image
   */
  public int getWidth() {
    return width;
  }

  /**
   * Returns the height of image.
   * @return the height of image
   */
  public int getHeight() {
    return height;
  }

  /**
   * Returns the insets of image. This method is used by <code>PComponent</code>
   * in the process of rendering and calculation the preferred size of the image.
   * @param c owner of the image
   * @return the insets of image, it should not be modified
   */
  public Insets getImageInsets( PComponent c ) {
    // Builds the result from the stored values rather than handing out the field itself.
    return Insets.getInsets( insets.top, insets.left, insets.bottom, insets.right );
  }

  /**
   * Returns the insets of image. This method is used by <code>PComponent</code>
   * in the process of rendering and calculation the preferred size of the image.
   * @param c owner of the image
   * @param insets the instance where values will be copied. If it is
   * <code>null</code> new instance will be created
   * @return the insets of image, it should not be modified
   */
  public Insets getImageInsets( PComponent c, Insets insets ) {
    if ( insets == null ) {
      insets = Insets.getInsets( this.insets.top, this.insets.left, this.insets.bottom, this.insets.right );
    } else {
      insets.setInsets( this.insets.top, this.insets.left, this.insets.bottom, this.insets.right );
    }
    return insets;
  }

  /**
   * Method is not supported by <code>CompositeImageImpl</code>.
   */
  public int[] getImageData() {
    return null;
  }

  /**
   * Method is not supported by <code>CompositeImageImpl</code>.
   */
  public void setImageData( int[] data, int alphaThreshold ) {

  }

  /**
   * Method is not supported by <code>CompositeImageImpl</code>.
   */
  public void addObserver( ImageObserver observer ) {

  }

  /**
   * Unregisters an image observer.
   * In case of <code>CompositeImageImpl</code> calling this method has no effect.
   * @param observer image observer to be unregistered
   */
  public void removeObserver( ImageObserver observer ) {
  }

  /**
   * Method is not supported by <code>CompositeImageImpl</code> and it returns
   * a reference to the current instance.
   */
  public Image getScaledInstance( int width, int height, int method ) {
    return this;
  }

  /**
   * Returns an integer constant indicating the status of the decoding process.
   * The return value of this method is one of the following values:
   * <ul>
   * <li>  <code>0</code> if the decoding process is completed;
   * <li>  <code>1</code> if the decoding process is in progress;
   * <li>  <code>-1</code> if the decoding process is aborted with an error.
   * </ul>
   * In this implementation decoding is already complete as soon as instance is
   * created and the method returns <code>0</code>.
   */
  public int getStatus() {
    return 0;
  }

  /**
   * Determines whether a pixel of the image should be considered opaque or not.
   * Only the corner pieces are checked; any other pixel is considered opaque.
   * @param x x component coordinate of the pixel determine
   * @param y y component coordinate of the pixel to determine
   * @return <code>true</code> if the pixel being queried should be considered
   * as non-transparent, and <code>false</code> otherwise
   */
  public boolean isOpaque( int x, int y ) {
    boolean opaque = false;
    boolean found = false;
    // Steps 0, 2, 4, 6 visit the four corner pieces. Their bounds come from the last updateBounds,
    // so before the first paint every bound is empty and every pixel counts as opaque.
    for ( int i = 0; i < 7; i += 2 ) {
      if ( contains( bounds[ i ], x, y ) ) {
        // Maps the point from component space back to main image space through the corner's source
        // offset.
        opaque = imgMain.isOpaque( x - bounds[ i ][ P_X ] + imgPieces[ i ][ P_X ], y - bounds[ i ][ P_Y ] + imgPieces[ i ][ P_Y ] );
        found = true;
      }
    }
    if ( !found ) {
      opaque = true;
    }
    return opaque;
  }

  private boolean contains( int[] rect, int x, int y ) {
    // Half-open test written as a difference; a zero width or height never contains a point.
    return ((x >= rect[ P_X ]) && (x - rect[ P_X ] < rect[ P_W ]) && (y >= rect[ P_Y ]) && (y - rect[ P_Y ] < rect[ P_H ]));
  }

  /**
   * Method is not supported by <code>CompositeImageImpl</code>. The method always
   * returns <code>32</code>.
   */
  public int getBPP() {
    return 32;
  }

  /**
   * Returns the image stored in the defined image variable.
   * @param idx the id of image variable to get
   * @return image
   */
  public Image getImage( int idx ) {
    return imgTable[ idx ];
  }

  /**
   * Returns the array containing references to all images stored in image variables.
   * @return array of all images stored in image variables
   */
  public Image[] getAllImages() {
    // Returns the internal array, so changes to it affect this instance.
    return imgTable;
  }

  public int getAlpha() {
    return alpha;
  }

  public void setAlpha( int alpha ) {
    this.alpha = alpha;
  }

  public void dispose() {
    // Repeated calls return at once.
    if ( disposed ) return;
    disposed = true;
    if ( imgMain != null ) {
      imgMain.dispose();
      imgMain = null;
    }

    // Extracted pieces and the centre image passed to the constructor are disposed here, so the
    // caller must not dispose the centre image separately.
    if ( imgTable != null ) {
      for ( int i = 0; i < imgTable.length; i++ ) {
        Image img = imgTable[ i ];
        if ( img != null ) {
          img.dispose();
        }
      }
      // After dispose the tables are null, so paint, getImage and isOpaque must not be called.
      imgTable = null;
    }

    if ( bounds != null ) {
      for ( int i = 0; i < bounds.length; i++ ) {
        if ( bounds[ i ] != null ) {
          bounds[ i ] = null;
        }
      }
      bounds = null;
    }

    if ( insets != null ) {
      // The insets obtained in the constructor are handed back to the recycler.
      Recycler.recycle( insets );
      insets = null;
    }
  }

  public boolean isDisposed() {
    return disposed;
  }
}
