package org.welnetra.services.wgui;

import java.util.Hashtable;

/**
 * An input that is selected or not and has a text: the base of check boxes, radio buttons and
 * combo box options.
 */
public abstract class WSelect extends WInput {

    private String text = null;
    private boolean selected = false;
    private final Hashtable sessionSelected = new Hashtable();

    public WSelect(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void setText(String text) {
        this.text = text;
        changed(CHANGE_TEXT);
    }

    public String getText() {
        return text;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        changed(CHANGE_SELECTED);
    }

    public void setSelected(boolean selected, String sessionId) {
        if (sessionId == null) {
            setSelected(selected);
            return;
        }
        sessionSelected.put(sessionId, Boolean.valueOf(selected));
        changed(CHANGE_SELECTED);
    }

    /**
     * @return the shared selection
     */
    public boolean isSelected() {
        return selected;
    }

    /**
     * @return the session's selection, else the shared one
     */
    public boolean isSelected(String sessionId) {
        Boolean b = sessionId == null ? null : (Boolean) sessionSelected.get(sessionId);
        return b != null ? b.booleanValue() : selected;
    }

    /**
     * @return true when the session has its own selection
     */
    public boolean checkSelected(String sessionId) {
        return sessionId != null && sessionSelected.containsKey(sessionId);
    }

    public void removeSelectedSessionValues() {
        if (!sessionSelected.isEmpty()) {
            sessionSelected.clear();
            changed(CHANGE_SELECTED);
        }
    }

    public void release() {
        super.release();
        sessionSelected.clear();
    }
}
