package org.welnetra.services.wgui;

/**
 * An option of a combo box: its text is shown, its value is the combo box's value when chosen.
 * Its changes are drawn by its combo box.
 */
public class WOption extends WSelect {

    public WOption(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    void setComboBox(WComboBox combo) {
        this.parent = combo;
    }

    public void render(StringBuffer out, String sessionId) {
        render(out, sessionId, false);
    }

    void render(StringBuffer out, String sessionId, boolean selected) {
        out.append("<option id=\"").append(getElementId()).append('"');
        String css = getCssClass(sessionId);
        if (css != null) out.append(" class=\"").append(html(css)).append('"');
        Object v = getValue();
        out.append(" value=\"").append(html(v == null ? "" : v.toString())).append('"');
        if (selected) out.append(" selected=\"selected\"");
        out.append('>').append(html(resolve(getText()))).append("</option>");
    }
}
