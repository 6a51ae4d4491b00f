/*
 * Renders one input element, of type text or password, into the buffer. The shown value comes from
 * valueText for the given session. The onchange script is built by eventScript for STATE_CHANGED,
 * with the field's current text.
 */
package org.welnetra.services.wgui;

import org.welnetra.services.wgui.event.WebEvent;

/**
 * A text or password input. A change is sent to the server when the browser fires onchange.
 */
public class WTextField extends WInput {

    /**
     * Fixed in the constructor, so a field never switches between plain and masked input.
     */
    private final boolean password;

    public WTextField(int componentId, String instanceId) {
        this(componentId, instanceId, false);
    }

    public WTextField(int componentId, String instanceId, boolean password) {
        super(componentId, instanceId);
        this.password = password;
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<input type=\"").append(password ? "password" : "text").append('"');
        if (getName() != null) out.append(" name=\"").append(html(getName())).append('"');
        // Called after the name so that the shared attributes from renderAttributes, including a
        // tooltip, land in the same tag before value and onchange.
        renderAttributes(out, sessionId);
        out.append(" value=\"").append(html(valueText(sessionId))).append('"');
        out.append(" onchange=\"").append(eventScript(WebEvent.STATE_CHANGED, "this.value")).append('"');
        out.append("/>");
    }
}
