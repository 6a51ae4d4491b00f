package org.welnetra.services.wgui.event;

import org.welnetra.services.wgui.WComponent;

/**
 * A click on a command, or a form submit or reset.
 */
public class ActionEvent extends WebEvent {

    public ActionEvent(WComponent source, String sessionId, int id) {
        super(source, sessionId, id);
    }
}
