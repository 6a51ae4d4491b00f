package org.welnetra.services.wgui;

import java.util.Vector;

import org.welnetra.services.wgui.event.WebEvent;

/**
 * A drop-down list of options. Its value is the value of the chosen option; an option changed,
 * added or removed redraws the list.
 */
public class WComboBox extends WInput {

    private final Vector options = new Vector();
    private final Vector addedOptions = new Vector();
    private final Vector removedOptions = new Vector();

    public WComboBox(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void addOption(WOption option) {
        options.addElement(option);
        option.setComboBox(this);
        removedOptions.removeElement(option);
        addedOptions.addElement(option);
        changed(CHANGE_OPTIONS);
    }

    public void removeOption(WOption option) {
        if (options.removeElement(option)) {
            option.setComboBox(null);
            if (!addedOptions.removeElement(option)) removedOptions.addElement(option);
            changed(CHANGE_OPTIONS);
        }
    }

    /**
     * @return the options in the order they were added
     */
    public WInput[] getOptions() {
        return (WInput[]) options.toArray(new WInput[options.size()]);
    }

    /**
     * @return the options added since the list was last sent
     */
    public WInput[] getAddedOptions() {
        return (WInput[]) addedOptions.toArray(new WInput[addedOptions.size()]);
    }

    /**
     * @return the options removed since the list was last sent
     */
    public WInput[] getRemovedOptions() {
        return (WInput[]) removedOptions.toArray(new WInput[removedOptions.size()]);
    }

    /**
     * Forgets the added and removed options.
     */
    public void resetOptions() {
        addedOptions.removeAllElements();
        removedOptions.removeAllElements();
    }

    protected void clearChanges() {
        super.clearChanges();
        resetOptions();
    }

    public void render(StringBuffer out, String sessionId) {
        out.append("<select");
        if (getName() != null) out.append(" name=\"").append(html(getName())).append('"');
        renderAttributes(out, sessionId);
        out.append(" onchange=\"").append(eventScript(WebEvent.STATE_CHANGED, "this.value")).append("\">");
        Object current = getCurrentValue(sessionId);
        String value = current == null ? null : current.toString();
        WInput[] opts = getOptions();
        for (int i = 0; i < opts.length; i++) {
            Object ov = opts[i].getValue();
            ((WOption) opts[i]).render(out, sessionId, value != null && ov != null && value.equals(ov.toString()));
        }
        out.append("</select>");
    }

    public void release() {
        super.release();
        options.removeAllElements();
        resetOptions();
    }
}
