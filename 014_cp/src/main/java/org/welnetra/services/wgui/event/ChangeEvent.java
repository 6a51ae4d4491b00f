package org.welnetra.services.wgui.event;

import org.welnetra.services.wgui.WComponent;

/**
 * A new value of an input, as the browser sent it. A listener may replace it (e.g. with the
 * validated value) for the listeners after it.
 */
public class ChangeEvent extends WebEvent {

    private String value;

    public ChangeEvent(WComponent source, String sessionId, String value) {
        super(source, sessionId, STATE_CHANGED);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
