package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.EventQueue;
import com.zalnoren.mgui.PViewport;

/**
 * Viewport that lets the event queue of its position timer be set.
 */
public class RenderViewport extends PViewport {
   
  /**
   * Position timer events are delivered on the given queue.
   */
  public void setTimerThread( EventQueue queue ) {
    posTimer.setEventQueue( queue );
  }
} // class RenderViewport
