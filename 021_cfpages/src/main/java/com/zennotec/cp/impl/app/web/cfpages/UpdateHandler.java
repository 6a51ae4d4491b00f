package com.zennotec.cp.impl.app.web.cfpages;

import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Rebuilds the cf pages when the shell is inited (the screens are known then) or when the PIN
 * configuration, which holds the user levels, is changed.
 */
public class UpdateHandler implements EventHandler {

  private CFPagesManager cfManager;

  public UpdateHandler(CFPagesManager cfManager) {
    this.cfManager = cfManager;
  }

  public void handleEvent(Event event) {
    if (Logger.isDebugOn()) Logger.debug("Update cf pages on " + event.getTopic());
    // the user levels are read again from the PIN configuration
    Activator.userLevels = null;
    cfManager.update();
  }
}
