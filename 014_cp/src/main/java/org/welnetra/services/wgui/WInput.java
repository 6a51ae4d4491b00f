package org.welnetra.services.wgui;

import java.util.Hashtable;
import java.util.Vector;

import org.welnetra.services.wgui.event.ChangeEvent;
import org.welnetra.services.wgui.event.ChangeListener;
import org.welnetra.services.wgui.validator.ValidationException;

/**
 * A widget with a name (its form parameter) and a value. An auto-update input takes the value the
 * browser sends as the session's value before its change listeners are called; for the others the
 * listeners decide what is stored.
 */
public abstract class WInput extends WResource {

    private String name = null;
    private Object value = null;
    private final Hashtable sessionValues = new Hashtable();
    private boolean autoUpdate = false;
    private final Vector changeListeners = new Vector(1);

    public WInput(int componentId, String instanceId) {
        super(componentId, instanceId);
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the shared value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return the session's own value, or null when it has none; the shared value for a null
     *         session
     */
    public Object getValue(String sessionId) {
        return sessionId == null ? value : sessionValues.get(sessionId);
    }

    /**
     * @return the session's value, else the shared one
     */
    public Object getCurrentValue(String sessionId) {
        Object v = getValue(sessionId);
        return v != null ? v : value;
    }

    public void setValue(Object value) throws ValidationException {
        this.value = value;
        changed(CHANGE_VALUE);
    }

    /**
     * Sets the session's value (the shared value for a null session). The page of the session
     * already shows it, so nothing is sent; {@link #updateValue(String)} sends it.
     */
    public void setValue(Object value, String sessionId) throws ValidationException {
        if (sessionId == null) {
            setValue(value);
        } else if (value == null) {
            sessionValues.remove(sessionId);
        } else {
            sessionValues.put(sessionId, value);
        }
    }

    public void removeValue(String sessionId) {
        if (sessionValues.remove(sessionId) != null) {
            changed(CHANGE_VALUE);
        }
    }

    public void removeValueSessionValues() {
        if (!sessionValues.isEmpty()) {
            sessionValues.clear();
            changed(CHANGE_VALUE);
        }
    }

    /**
     * Sends the session's value to the pages that show the widget.
     */
    public void updateValue(String sessionId) {
        changed(CHANGE_VALUE);
    }

    public void setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
    }

    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public void addChangeListener(ChangeListener listener) {
        if (!changeListeners.contains(listener)) changeListeners.addElement(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.removeElement(listener);
    }

    boolean hasChangeListeners() {
        return !changeListeners.isEmpty();
    }

    /**
     * Handles a value sent by the browser of the session: an auto-update input stores it for the
     * session, then every change listener gets the event.
     */
    public void fireStateChanged(String value, String sessionId) {
        if (autoUpdate) {
            storeSessionValue(value, sessionId);
        }
        ChangeEvent event = new ChangeEvent(this, sessionId, value);
        Object[] listeners = changeListeners.toArray();
        for (int i = 0; i < listeners.length; i++) {
            ((ChangeListener) listeners[i]).stateChanged(event);
        }
    }

    protected void storeSessionValue(String value, String sessionId) {
        try {
            setValue(value, sessionId);
        } catch (ValidationException e) {
        }
    }

    public void release() {
        super.release();
        sessionValues.clear();
        changeListeners.removeAllElements();
    }

    protected String valueText(String sessionId) {
        Object v = getCurrentValue(sessionId);
        return v == null ? "" : resolve(v.toString());
    }
}
