/*
 * Draws a text as a span with the common attributes, the click script when one is set, and the
 * resolved, HTML-escaped text.
 */
package org.welnetra.services.wgui;

/**
 * A text.
 */
public class WLabel extends WResource {

    private String text = null;

    public WLabel(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void setText(String text) {
        this.text = text;
        // Marks CHANGE_TEXT so that the label is queued and its pages get the new text through the
        // update script.
        changed(CHANGE_TEXT);
    }

    public String getText() {
        return text;
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<span");
        renderAttributes(out, sessionId);
        String click = getOnmouseclick();
        if (click != null) out.append(" onclick=\"").append(click).append('"');
        out.append('>').append(html(resolve(text))).append("</span>");
    }
}
