package com.zalnoren.mbs.impl.browser.core.app;

import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.app.AbstractApp;
import com.zalnoren.mgui.app.AppContainer;
import com.zalnoren.mgui.app.AppFrame;
import com.zalnoren.mgui.app.AppManager;
import com.zalnoren.mgui.app.Plugin;

/**
 * Inherits 'AppManager' in order to redefine 'AppContainer' and 'AppFrame' creating methods -
 * containers are substituted by 'BrowserAppContainer' instances and no frames are created.
 * Contains static method to get own instance.
 *
 */
public class BrowserAppManager
    extends AppManager {


  /**
   * Every app must be a BrowserApp; any other app makes the cast throw ClassCastException. width
   * and window are ignored.
   */
  protected AppContainer createAppContainer(final AbstractApp app, final int width, final AbstractWindow window) {
    if (BrowserApp.DEBUG) {
      System.out.println("AppManager.createAppContainer for " + app);
    }
    return new  BrowserAppContainer (((BrowserApp)app).getBrowserView(), app);
  }

  protected AppContainer createAppContainer(AbstractApp app){
      return new BrowserAppContainer(((BrowserApp)app).getBrowserView(), app);
  }


  /**
   * This method would create an instance of a frame (a separate native window);
   * the browser uses no frames.
   *
   * @param app the application instance, instance of the new frame
   * @param flags additional flags
   * @param parentWindow the new frame must be placed on top
   * of this window
   *
   * @return always null
   */
  protected AppFrame createAppFrame(final AbstractApp app, final int flags,
                                    AbstractWindow parentWindow) {
    if (BrowserApp.DEBUG) {
      System.out.println("AppManager.createAppFrame for " + app);
    }
    // No frame is ever created, so apps live only in containers.
    return null;
  }


  ///////////////////////////////
  // PRIVATE PART OF THE CODE //
  /////////////////////////////

  private static BrowserAppManager sharedB;



  /**
   * Returns the plugin at the given index.
   *
   * @param index
   * @return always null
   */
  public Plugin getPlugin(final int index) {
    return null;
  }

  /**
   * Returns no parent window.
   *
   * @param app
   * @return always null
   */
  protected AbstractWindow getParentWindow(final AbstractApp app) {
    return null;
  }


  /**
   * Stops all apps and drops the shared instance. The next getSharedForBrowser call then creates
   * and activates a new manager.
   */
  public static void dispose() {
    if (sharedB != null) {
      sharedB.stopAllApps();
      sharedB = null;
    }
  }

  public void stopAllApps() {
    if (BrowserApp.DEBUG) System.out.println("AppManager.stopAllApps()");
    super.stopAllApps();
  }


  /**
   * Stops the given application.
   *
   * @param app the application instance to be stopped.
   * @see AppManager#startApp(AbstractApp,String[])
   * @see AbstractApp#start(String[])
   */
  public void stopApp(final AbstractApp app) {
    if (BrowserApp.DEBUG) System.out.println("AppManager.stopApp " + app);
    super.stopApp(app);
  }


  /**
   * Lazily creates a single shared manager. If activation fails, the error is printed, but the
   * instance is still kept and returned.
   */
  public static synchronized BrowserAppManager getSharedForBrowser() {
    if (sharedB == null) {
        sharedB = new BrowserAppManager();
        try {
            sharedB.setActive(true);
        } catch (Throwable t) {
            System.out.println("Error while activating BrowserAppManager: " + sharedB);
            t.printStackTrace();
        }
    }
    return sharedB;
  }

 /**
  * Starts the given application; it is expected that only "BrowserApp"
  * instances are started by this BrowserAppManager instance.
  */
  public void startApp(AbstractApp app, String[] args) {
    if (BrowserApp.DEBUG) System.out.println("AppManager.startApp " + app);
    super.startApp(app, args);
  }

}
