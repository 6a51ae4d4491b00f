package org.welnetra.services.wgui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import org.welnetra.services.wgui.event.ActionEvent;
import org.welnetra.services.wgui.event.FormActionListener;
import org.welnetra.services.wgui.event.WebEvent;

/**
 * A form over inputs. It posts to the event servlet; the posted parameters are kept until the next
 * post, and the form action listeners are told of the submit.
 */
public class WForm extends WResource {

    private String name = null;
    private String target = null;
    private final Vector inputs = new Vector();
    private final Vector formActionListeners = new Vector(1);
    private Hashtable submitted = new Hashtable();

    public WForm(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void addFormActionListener(FormActionListener listener) {
        if (!formActionListeners.contains(listener)) formActionListeners.addElement(listener);
    }

    public void removeFormActionListener(FormActionListener listener) {
        formActionListeners.removeElement(listener);
    }

    public void addInput(WResource input) {
        if (!inputs.contains(input)) inputs.addElement(input);
    }

    public WResource[] getInputs() {
        return (WResource[]) inputs.toArray(new WResource[inputs.size()]);
    }

    /**
     * @return the names of the parameters of the last post
     */
    public Enumeration getInputNames() {
        return submitted.keys();
    }

    /**
     * @return the values of a parameter of the last post, or null
     */
    public String[] getInputValue(String name) {
        return (String[]) submitted.get(name);
    }

    /**
     * Keeps the posted parameters and calls formSubmitted (or formReset) of every listener. On a
     * submit, each named input of the form that takes no change events gets its posted value as
     * the session's value, since the post is the only way its value arrives.
     *
     * @param parameters name to String[] values, as a servlet request gives them
     */
    public void fireFormEvent(Map parameters, String sessionId, int eventId) {
        submitted = new Hashtable(parameters);
        for (int i = 0; eventId == WebEvent.FORM_SUBMITTED && i < inputs.size(); i++) {
            if (inputs.elementAt(i) instanceof WInput) {
                WInput input = (WInput) inputs.elementAt(i);
                String[] values = input.getName() == null ? null : getInputValue(input.getName());
                if (values != null && values.length > 0 && !input.hasChangeListeners()) {
                    input.storeSessionValue(values[0], sessionId);
                }
            }
        }
        ActionEvent event = new ActionEvent(this, sessionId, eventId);
        Object[] listeners = formActionListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            if (eventId == WebEvent.FORM_RESET) {
                ((FormActionListener) listeners[i]).formReset(event);
            } else {
                ((FormActionListener) listeners[i]).formSubmitted(event);
            }
        }
    }

    /**
     * Writes the start tag; {@link #renderEnd(StringBuffer)} writes the end tag.
     */
    public void render(StringBuffer out, String sessionId) {
        out.append("<form");
        if (name != null) out.append(" name=\"").append(html(name)).append('"');
        out.append(" id=\"").append(getElementId()).append('"');
        String css = getCssClass(sessionId);
        if (css != null) out.append(" class=\"").append(html(css)).append('"');
        out.append(" method=\"post\" action=\"/wgui/main?cId=").append(getComponentId())
                .append("&amp;iId=").append(getInstanceId()).append("&amp;eId=").append(WebEvent.FORM_SUBMITTED).append('"');
        if (target != null) out.append(" target=\"").append(html(target)).append('"');
        out.append('>');
    }

    /**
     * The page draws the form around its inputs; the form itself sends no updates, its inputs do.
     */
    protected void changed(long bits) {
    }

    public void renderEnd(StringBuffer out) {
        out.append("</form>");
    }

    public void release() {
        super.release();
        inputs.removeAllElements();
        formActionListeners.removeAllElements();
        submitted = new Hashtable();
    }
}
