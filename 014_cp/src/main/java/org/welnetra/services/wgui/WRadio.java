/*
 * Draws a radio input named after the input's name. Its value is the session's value, else the
 * shared one, and it is checked when selected for the session. Its text follows the input element.
 */
package org.welnetra.services.wgui;

import org.welnetra.services.wgui.event.WebEvent;

/**
 * A radio button; its value is sent when it is clicked.
 */
public class WRadio extends WSelect {

    public WRadio(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<input type=\"radio\"");
        if (getName() != null) out.append(" name=\"").append(html(getName())).append('"');
        renderAttributes(out, sessionId);
        out.append(" value=\"").append(html(valueText(sessionId))).append('"');
        if (isSelected(sessionId)) out.append(" checked=\"checked\"");
        String click = getOnmouseclick();
        // Without a click script of its own, a click sends STATE_CHANGED with the radio's value,
        // and the event servlet passes it to fireStateChanged; a set onmouseclick replaces this
        // script.
        if (click == null) click = eventScript(WebEvent.STATE_CHANGED, "this.value");
        out.append(" onclick=\"").append(click).append("\"/>");
        if (getText() != null) out.append(html(resolve(getText())));
    }
}
