package com.zalnoren.mgui.utils.mrdp;

import com.zalnoren.mgui.utils.font.pmf.PMFFont;

/**
 * An interface to process orders which create and modify a {@link PMFFont}
 * object on the client side.
 *
 */
public interface ClientFontListener {
  /**
   * Creates a {@link PMFFont} object.
   *
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font to be created
   * @param style
   *          style of font. can be a combination of GFX.FONT_PLAIN,
   *          GFX.FONT_BOLD, GFX.FONT_ITALIC
   * @param name
   *          name of the font
   * @param size
   *          point size
   */
  void fontCreate(boolean worked, int fontId, int style, byte[] name, int size,
      int ascent, int descent, int leading, int maxWidth, int maxHeight,
      int baseline, int aaLevel, int charSpacing, int[] unicodeBlock12,
      PMFFont.Glyph[] glyphs);

  /**
   * Creates a {@link PMFFont} object.
   *
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font to be created
   * @param style
   *          style of font. can be a combination of GFX.FONT_PLAIN,
   *          GFX.FONT_BOLD, GFX.FONT_ITALIC
   * @param name
   *          name of the font
   * @param size
   *          point size
   */
  void fontCreate1_1(boolean worked, int fontId, int style, byte[] name, int size,
      int ascent, int descent, int leading, int maxWidth, int maxHeight,
      int baseline, int aaLevel, int[] unicodeBlock12,
      int[] unicodeBlock45, int unicodeBlock6, byte[] unicodeBlock7, int unicodeBlock8);
  
  /**
   * Disposes a {@link PMFFont}
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font to be disposed
   */
  void fontDispose(boolean worked, int fontId);

  /**
   * Disposes a {@link PMFFont} data from cache
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font to be disposed
   */
  void fontDisposeCache(boolean worked, int fontId);

  /**
   * Starts graphics initialization cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font
   */
  void fontThisInitCycle(boolean worked, int fontId);

  /**
   * Starts graphics recycle cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font
   */
  void fontThisRecycle(boolean worked, int fontId);

  /**
   * Recycle internal object expected to work when in graphics recycle cycle
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param handle
   *          the id of the object
   */
  void fontObjRecycle(boolean worked, int handle);
  
  /**
   * Sets hints to the font.
   * 
   * @param worked
   *          flag indicating if the order has worked
   * @param fontId
   *          the id of the font
   * @param hints
   *          hints for the font
   */
  void fontSetHints(boolean worked, int fontId, int hints);
}
