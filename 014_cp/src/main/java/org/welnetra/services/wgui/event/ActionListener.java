/*
 * Listener interface notified with an ActionEvent through actionPerformed.
 */
package org.welnetra.services.wgui.event;

import java.util.EventListener;

public interface ActionListener extends EventListener {

    void actionPerformed(ActionEvent event);
}
