/*
 * Constants for the mRDP protocol: bit masks and length codes for a one-byte field, the header
 * name bytes, and numeric codes for orders, requests and inputs. Orders and requests are grouped
 * by category, and each category has its own code table, so a code such as 0 identifies an
 * operation only when read together with its category. Most codes here line up with the listener
 * methods of the same name.
 */
package com.zalnoren.mgui.utils.mrdp;

/**
 * mRDP protocol constants.
 *
 */
public interface Constants {
  /**
   * The three masks cover disjoint bits of one byte: 128 is bit 7, 112 is bits 4 to 6, and 15 is
   * bits 0 to 3; for example 146 & 112 gives 16 and 146 & 15 gives 2.
   */
  int MASK_FLUSH = 128;
  int MASK_NOFLUSH = 0;
  int MASK_LEN = 112;
  int MASK_SOURCETYPE = 15;
  
  /**
   * Every length code fits inside MASK_LEN, and LEN_BYTE is zero, so a cleared length field reads
   * as LEN_BYTE.
   */
  int LEN_BYTE = 0;
  int LEN_INT = 16;
  int LEN_LONG = 32;
  int LEN_UNKNOWN = 64;

  byte[] HEADER_NAME = { 109, 82, 68, 80 };
  // orders category
  int OP_PROTO = 0;
  int OP_ENV = 1;
  int OP_GRAPHICS = 2;
  int OP_IMAGE = 3;
  int OP_FONT = 4;
  // proto
  int OP_PR_INITIALIZING = 0;
  int OP_PR_INITIALIZED = 1;
  int OP_PR_INFO = 10;
  // env
  int OP_EN_SETGRAPHICS = 0;
  int OP_EN_UPDATEDISPLAY = 1;
  int OP_EN_SETCURSOR = 10;
  int OP_EN_SETCURSORVISIBLE = 11;
  int OP_EN_SETDESKTOPTEXT = 21;
  int OP_EN_CREATEDESKTOP = 23;
  int OP_EN_DESTROYDESKTOP = 24;
  int OP_EN_SETDESKTOPBOUNDS = 25;
  int OP_EN_SETDESKTOPORIENTATION = 26;
  int OP_EN_MEMINFO = 27;
  int OP_EN_SETCLIPBOARD = 28;
  // orders for graphics
  int OP_GR_CREATEDESKTOP = 0;
  /**
   * Graphics codes are not in one run: CREATEIMAGE is 50 and DRAWRECT is 46.
   */
  int OP_GR_CREATEIMAGE = 50;
  int OP_GR_CREATEINHERITED = 1;
  /**
   * Codes 4 to 9 mean the same six operations in the graphics, font and image tables.
   */
  int OP_GR_DISPOSE = 4;
  int OP_GR_DISPOSECACHE = 5;
  int OP_GR_SETHINTS = 6;
  int OP_GR_THISINITCYCLE = 7;
  int OP_GR_THISRECYCLE = 8;
  int OP_GR_OBJRECYCLE = 9;
  int OP_GR_TRANSLATE = 12;
  int OP_GR_CLIPRECT = 13;
  int OP_GR_SETCLIP = 14;
  int OP_GR_CLEARRECT = 15;
  int OP_GR_DRAWLINE = 16;
  int OP_GR_DRAWRECT = 46;
  int OP_GR_FILLRECT = 17;
  int OP_GR_DRAWOVAL = 18;
  int OP_GR_FILLOVAL = 19;
  int OP_GR_DRAWARC = 20;
  int OP_GR_FILLARC = 21;
  int OP_GR_DRAWPOLYLINE = 22;
  int OP_GR_DRAWPOLYGON = 23;
  int OP_GR_FILLPOLYGON = 24;
  int OP_GR_DRAWSTRING = 25;
  int OP_GR_DRAWCHARS = 26;
  int OP_GR_SETCOLOR = 27;
  int OP_GR_SETFONT = 28;
  int OP_GR_DRAWIMAGE = 29;
  int OP_GR_DRAWIMAGEBGCOLOR = 30;
  int OP_GR_DRAWIMAGESCALED = 31;
  int OP_GR_DRAWIMAGESCALEDBGCOLOR = 32;
  int OP_GR_COPYAREA = 33;
  int OP_GR_DRAWROUNDRECT = 34;
  int OP_GR_FILLROUNDRECT = 35;
  int OP_GR_SETALPHA = 36;
  
  // orders for font
  int OP_FN_CREATE = 0;
  int OP_FN_CREATE1_1 = 1;
  int OP_FN_DISPOSE = 4;
  int OP_FN_DISPOSECACHE = 5;
  int OP_FN_SETHINTS = 6;
  int OP_FN_THISINITCYCLE = 7;
  int OP_FN_THISRECYCLE = 8;
  int OP_FN_OBJRECYCLE = 9;
  // orders for image
  int OP_IM_CREATE = 0;
  int OP_IM_CREATEFROMDATA = 1;
  int OP_IM_CREATEFROMDATA8 = 2;
  int OP_IM_DISPOSE = 4;
  int OP_IM_DISPOSECACHE = 5;
  int OP_IM_SETHINTS = 6;
  int OP_IM_THISINITCYCLE = 7;
  int OP_IM_THISRECYCLE = 8;
  int OP_IM_OBJRECYCLE = 9;
  int OP_IM_SETIMAGEDATA = 10;
  int OP_IM_SETANIMATEDIMAGEDATA = 11;
  int OP_IM_SETGRAPHICS = 12;
  int OP_IM_SETSCALEDINSTANCE = 13;
  int OP_IM_SETALPHA = 14;
  
  // requests category
  int RQ_PROTO = 0;
  int RQ_ENV = 1;
  // proto
  int RQ_PR_REINITIALIZE = 0;
  int RQ_PR_INFO = 1;
  /**
   * Close and exit both use 255, the largest unsigned byte value.
   */
  int RQ_PR_CLOSE = 255;
  // env
  int RQ_EN_REPAINT = 0;
  int RQ_EN_REPAINTREGION = 1;
  int RQ_EN_EXIT = 255;
  int RQ_EN_GETCLIPBOARD = 10;
  int RQ_EN_SETCLIPBOARD = 11;
  int RQ_EN_MEMINFO = 12;
  // inputs category
  int IN_DEVICE = 10;
  int IN_KEY = 11;
  int IN_POINTER = 12;
  // device
  int IN_PR_MOUSE = 0;
  int IN_PR_TOUCHSCREEN = 1;
  // key
  int IN_KY_PRESSED = 0;  
  int IN_KY_RELEASED = 1;
  int IN_KY_TYPED = 2;
  // pointer
  int IN_PO_PRESSED = 0;
  int IN_PO_RELEASED = 1;
  int IN_PO_MOVED = 2;
  int IN_PO_DRAGGED = 3;
}
