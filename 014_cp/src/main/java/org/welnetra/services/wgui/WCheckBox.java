/*
 * Renders a check box and its text inside a span whose id is the element id plus "_box". That span
 * is also the element replaced on update, so the box and its label are redrawn together. Strings
 * are read with Boolean.valueOf: only "true" in any case selects, and anything else, null
 * included, deselects.
 */
package org.welnetra.services.wgui;

import org.welnetra.services.wgui.event.WebEvent;

/**
 * A check box. Its click sends "true" or "false"; the selection is its value.
 */
public class WCheckBox extends WSelect {

    public WCheckBox(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    /**
     * @param selected "true" (any case) selects
     */
    public void setSelected(String selected) {
        setSelected(Boolean.valueOf(selected).booleanValue());
    }

    public void setSelected(String selected, String sessionId) {
        setSelected(Boolean.valueOf(selected).booleanValue(), sessionId);
    }

    /**
     * A value sent by the browser becomes this session's selection, not the shared one.
     */
    protected void storeSessionValue(String value, String sessionId) {
        setSelected(value, sessionId);
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<span id=\"").append(getElementId()).append("_box\"><input type=\"checkbox\" value=\"true\"");
        if (getName() != null) out.append(" name=\"").append(html(getName())).append('"');
        renderAttributes(out, sessionId);
        if (isSelected(sessionId)) out.append(" checked=\"checked\"");
        String click = getOnmouseclick();
        // A custom onmouseclick replaces the default script, which sends STATE_CHANGED with the
        // box's checked state.
        if (click == null) click = eventScript(WebEvent.STATE_CHANGED, "this.checked");
        out.append(" onclick=\"").append(click).append("\"/>");
        if (getText() != null) out.append(html(resolve(getText())));
        out.append("</span>");
    }

    protected String getUpdateElementId() {
        return getElementId() + "_box";
    }
}
