package org.welnetra.services.wgui.event;

import java.util.EventObject;

import org.welnetra.services.wgui.WComponent;

/**
 * An event a browser session sent for a widget.
 */
public class WebEvent extends EventObject {

    /** A click on a command. */
    public static final int ACTION_PERFORMED = 200;
    /** A new value of an input. */
    public static final int STATE_CHANGED = 300;
    /** A form post. */
    public static final int FORM_SUBMITTED = 400;
    /** A form reset. */
    public static final int FORM_RESET = 401;

    private final String sessionId;
    private final int id;

    public WebEvent(WComponent source, String sessionId, int id) {
        super(source);
        this.sessionId = sessionId;
        this.id = id;
    }

    public WComponent getWComponent() {
        return (WComponent) getSource();
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getID() {
        return id;
    }
}
