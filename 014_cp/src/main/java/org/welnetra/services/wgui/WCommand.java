package org.welnetra.services.wgui;

import java.util.Vector;

import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.ActionListener;
import org.welnetra.services.wgui.event.WebEvent;

/**
 * A text that can be clicked; a click reaches the action listeners.
 */
public class WCommand extends WLabel {

    private final Vector actionListeners = new Vector(1);

    public WCommand(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void addActionListener(ActionListener listener) {
        if (!actionListeners.contains(listener)) actionListeners.addElement(listener);
    }

    public void removeActionListener(ActionListener listener) {
        actionListeners.removeElement(listener);
    }

    public boolean hasActionListeners() {
        return !actionListeners.isEmpty();
    }

    /**
     * Calls every action listener with an action event of the session.
     */
    public void fireActionPerformed(String sessionId) {
        ActionEvent event = new ActionEvent(this, sessionId, WebEvent.ACTION_PERFORMED);
        Object[] listeners = actionListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((ActionListener) listeners[i]).actionPerformed(event);
        }
    }

    /**
     * @return the click script: the widget's own one and, when it has listeners, the action event
     */
    protected String clickScript() {
        StringBuffer s = new StringBuffer();
        if (getOnmouseclick() != null) s.append(getOnmouseclick());
        if (hasActionListeners()) s.append(eventScript(WebEvent.ACTION_PERFORMED, null));
        return s.toString();
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<a href=\"#\"");
        renderAttributes(out, sessionId);
        out.append(" onclick=\"").append(clickScript()).append("return false;\">");
        out.append(html(resolve(getText()))).append("</a>");
    }

    public void release() {
        super.release();
        actionListeners.removeAllElements();
    }
}
