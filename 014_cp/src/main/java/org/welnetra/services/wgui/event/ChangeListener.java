/*
 * Listener interface notified with a ChangeEvent through stateChanged.
 */
package org.welnetra.services.wgui.event;

import java.util.EventListener;

public interface ChangeListener extends EventListener {

    void stateChanged(ChangeEvent event);
}
