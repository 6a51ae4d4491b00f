package com.zalnoren.mbs.browser;

/**  
 * Interface for catching internal mBrowser errors.
 *
 * @see com.zalnoren.mbs.browser.Browser
 */
public interface BrowserErrorHandler {
  /**
   *  Catches an internal Browser error
   *
   * @see com.zalnoren.mbs.browser.Browser#registerErrorHandler(BrowserErrorHandler)
   * @see com.zalnoren.mbs.browser.Browser#unregisterErrorHandler()
   */      
  void browserException(Throwable t);

}
