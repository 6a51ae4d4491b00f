/*
 * Renders the command as an HTML button whose label is its resolved, escaped text and whose
 * onclick is the inherited click script.
 */
package org.welnetra.services.wgui;

/**
 * A push button.
 */
public class WButton extends WCommand {

    public WButton(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<input type=\"button\"");
        renderAttributes(out, sessionId);
        out.append(" value=\"").append(html(resolve(getText()))).append('"');
        out.append(" onclick=\"").append(clickScript()).append("\"/>");
    }
}
