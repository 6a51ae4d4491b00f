/*
 * Defines the integer identifiers for browser settings and keeps the application-wide default
 * browser context. The identifiers are grouped in blocks of one hundred: general at 10001,
 * security at 10101, colors at 10201, fonts at 10301, page CSS and zoom at 10401, start page at
 * 10501, windows at 10601 and history at 10701. setDefault stores a context in the field inherited
 * from ConnectionContext, and getDefaultBrowserContext reads it back with a cast, so a default
 * should be set before it is read.
 */
package com.zalnoren.mbs.browser;

import com.zalnoren.mbs.handler.ConnectionContext;

/**
 * Connection context holding the browser settings identifiers.
 */
public abstract class BrowserContext extends ConnectionContext 
{
    // Starting value for browser API constants
  public static final int BROWSER_CONTEXT_START                 = 10000;
    // End value for browser API constants
  public static final int BROWSER_CONTEXT_END                   = 19999;

  /**
   * General settings use 10001-10008. Every identifier lies between BROWSER_CONTEXT_START and
   * BROWSER_CONTEXT_END, so a new one must fall in that range too.
   */
  public static final int ENABLE_APPLETS                        = 10001;
  public static final int ENABLE_JAVASCRIPT                     = 10002;
  public static final int ENABLE_JAVASCRIPT_ERRORS              = 10003;
  public static final int ENABLE_IMAGES                         = 10004;
  public static final int DOWNLOAD_LOCATION                     = 10005;
  public static final int BROWSER_IDENTIFICATION                = 10006;
  public static final int BROWSER_IDENTIFICATION_LIST           = 10007;
  public static final int PLUGIN_MISSING_ENABLED                = 10008;

  /**
   * Security settings start a new block at 10101.
   */
  public static final int BROWSER_SECURITY_ALERTS               = 10101;

  /**
   * Color settings use the block starting at 10201.
   */
  public static final int COLOR_ENABLE_USER_VALUES              = 10201;
  public static final int COLOR_HTML_BACKGROUND                 = 10202;
  public static final int COLOR_HTML_TEXT                       = 10203;
  public static final int COLOR_HTML_LINK                       = 10204;
  public static final int COLOR_HTML_LINK_VISITED               = 10205;
  public static final int COLOR_MGUI_FOREGROUND                 = 10206;
  public static final int COLOR_MGUI_BACKGROUND                 = 10207;
  public static final int COLOR_MGUI_BACKGROUND_SELECT          = 10208;

  /**
   * Font settings use the block starting at 10301. The encoding and language identifiers below
   * continue this block (10308-10312) instead of starting their own.
   */
  public static final int FONT_NAME_DEFAULT                     = 10301;
  public static final int FONT_SIZE_DEFAULT                     = 10302;
  public static final int FONT_SIZE_DEFAULT_MGUI                = 10303;
  public static final int FONT_SIZE_ID                          = 10304;
  public static final int FONT_SIZE_MAP                         = 10305;
  public static final int FONT_DPI                              = 10306;
  public static final int FONT_POINTS_PER_PIXEL                 = 10307;

  public static final int FONT_ENCODING_VALUE                   = 10308;
  public static final int FONT_ENCODING_LIST_VALUE              = 10309;
  public static final int FONT_ENCODING_LIST_NAMES              = 10310;

  public static final int USER_LANGUAGE                         = 10311;
  public static final int USER_LANGUAGE_LIST                    = 10312;

  /**
   * Page CSS settings use the block starting at 10401. PAGE_CSS_PRIORITY takes one of the small
   * 0-2 values below, not an identifier from the 10000 range.
   */
  public static final int PAGE_CSS_LOCATION                     = 10401;
  public static final int PAGE_CSS_PRIORITY                     = 10402;

    // CSS priority value disabled
  public static final int PAGE_CSS_PRIORITY_VALUE_DISABLED      = 0;
    // CSS priority value low
  public static final int PAGE_CSS_PRIORITY_VALUE_LOW           = 1;
    // CSS priority value high
  public static final int PAGE_CSS_PRIORITY_VALUE_HIGH          = 2;

  /**
   * Zoom identifiers continue the 10401 block after the two CSS ones, running from 10403 to 10408.
   */
  public static final int PAGE_ZOOM_INDEX_MIN                   = 10403;  
  public static final int PAGE_ZOOM_INDEX_MAX                   = 10404;  
  public static final int PAGE_ZOOM_INDEX                       = 10405;  
  public static final int PAGE_ZOOM_VALUE                       = 10406;  
  public static final int PAGE_ZOOM_TEXT_INDEX                  = 10407;  
  public static final int PAGE_ZOOM_TEXT_VALUE                  = 10408;  

  /**
   * Start page settings use the block starting at 10501. START_TYPE takes one of the
   * START_TYPE_VALUE constants that follow.
   */
  public static final int START_ADDRESS_HOME                    = 10501;
  public static final int START_ADDRESS_LAST_VISITED            = 10502;
  public static final int START_TYPE                            = 10503;

    // Start type value - last visited
  public static final int START_TYPE_VALUE_LAST_VISITED         = 0;
    // Start type value - blank
  public static final int START_TYPE_VALUE_BLANK                = 1;
    // Start type value - home
  public static final int START_TYPE_VALUE_HOME                 = 2;

  /**
   * Window settings use the block starting at 10601.
   */
  public static final int WINDOWS_POPUP_ENABLE                  = 10601;
  public static final int WINDOWS_POPUP_BACKGROUND              = 10602;
  public static final int WINDOWS_POPUP_REUSE                   = 10603;
  public static final int WINDOWS_SCROLLBARS_ENABLE             = 10604;
  public static final int WINDOWS_FIT2WIDTH_ENABLE              = 10605;
  public static final int WINDOWS_SCROLL_ON_DRAG                = 10606;

  /**
   * History settings use the block starting at 10701.
   */
  public static final int HISTORY_VISITED_FILE                  = 10701;
  public static final int HISTORY_TYPED_FILE                    = 10702;
  public static final int HISTORY_TYPED_SIZE                    = 10703;

  /**
   * Sets the default Context for the application.
   *
   * @param context  The new default Context.
   *
   * @see #getDefaultBrowserContext()
   */
  protected static void setDefault(BrowserContext context) {
    // This writes the field shared with ConnectionContext, so a later call replaces the earlier
    // default.
    ConnectionContext.defaultInstance = context;
  }

  /**
   * Returns the default Browser Context for the application.
   *
   * @return  The default Browser Context.
   *
   * @see #setDefault(BrowserContext)
   */
  public static BrowserContext getDefaultBrowserContext() {
    // A missing default is only reported with a warning and a stack dump. Null is still returned,
    // so callers must check for it.
    if ( ConnectionContext.defaultInstance == null) {
      System.out.println("WARNING: No default browser context");
      Thread.dumpStack();
    }
    // The cast throws ClassCastException if the shared field holds a ConnectionContext that is not
    // a BrowserContext.
    return (BrowserContext)ConnectionContext.defaultInstance;
  }

}
