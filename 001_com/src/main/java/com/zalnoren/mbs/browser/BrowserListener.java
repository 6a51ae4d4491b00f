package com.zalnoren.mbs.browser;

/**
 * This is a listener for the Browser changes reported by the Browser
 * and its BrowserViews. See the BrowserEvent constants.
 * 
 * @see com.zalnoren.mbs.browser.BrowserEvent
 */
public interface BrowserListener {

  /**
   * Method for capturing the changes in the Browser
   * and its BrowserViews.
   * 
   * @param event
   *            represent the event to react on, for further details read the
   *            BrowserEvent constants.
   */

  public abstract void browserChanged(BrowserEvent event);

}
