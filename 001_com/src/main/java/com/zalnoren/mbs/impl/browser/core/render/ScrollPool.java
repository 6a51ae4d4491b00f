package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.PScrollPane;

/**
 * Provides the PScrollPane instances used by the renders and releases them.
 */
public class ScrollPool {
  
  /**
   * Only ever assigned null here, so freeScroll disposes every non-null pane.
   */
  private static PScrollPane scroll = null;
  private static RenderImpl owner = null;

  public static synchronized PScrollPane getScrollPane( RenderImpl render ){
    return new PScrollPane();
  } // getScrollPane
  
  public static synchronized void freeScroll( PScrollPane pane ) {
    // A null pane equals the null field and is ignored without being disposed.
    if( scroll == pane ) {
      owner = null;
    } else {
      pane.dispose();
    } // if
  } // freeScroll
  
} // class ScrollPool
