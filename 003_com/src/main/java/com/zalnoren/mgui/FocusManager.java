/*
 * Keeps track of which PComponent holds keyboard focus, moves focus through the component tree in
 * Tab order, and tells focus listeners and input providers about each change. Tab keys reach
 * processKeyEvent, which calls focusNextComponent or focusPreviousComponent. Those walk siblings,
 * children and ancestors through the searchForward/searchBackward helpers and end in a
 * requestFocus call on the chosen component. setFocusedComponent dispatches FOCUS_LOST and
 * FOCUS_GAINED events to the components, while focusGained and focusLost update focusedComponent
 * and call fireFocusEvent. fireFocusEvent informs listeners, then either shows input through a
 * supporting input provider or, on loss, restarts lostTimer so input is hidden later if nothing
 * has regained focus.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.EventListenerList;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;

/**
 * Acts as the ActionListener handed to its own lostTimer; actionPerformed hides and clears
 * input-provider state when focus is still gone.
 */
public class FocusManager implements ActionListener {
    protected Focusable focusedComponent = null;
    protected EventListenerList listenerList = new EventListenerList();
    /**
     * Opposite component reported in the next event built by fireFocusEvent; set to the component
     * on every gain and reset to null on every loss.
     */
    protected Focusable lastFocused;
    /**
     * Provider currently showing input, together with the InputSelectable, component and mode it
     * was shown for; the four are always set and cleared together, so hideInput gets the same
     * arguments showInput got.
     */
    protected InputProvider lastIProvider;
    protected InputSelectable lastIS;
    protected Focusable lastISComponent;
    protected int lastISMode;
    /**
     * Restarted on each focus loss in fireFocusEvent; its action is actionPerformed on this
     * manager.
     */
    protected Timer lostTimer = new Timer(1000, 1000, false, this, Integer.MIN_VALUE);
    protected static FocusManager currentManager;
    /**
     * Read once when the class loads: Boolean.getBoolean is true only if the named system property
     * equals "true", ignoring case. GEOM selects FocusManagerGeom as the shared instance and DEBUG
     * prints each fired focus event.
     */
    static boolean GEOM = Boolean.getBoolean("mgui.fm.geom");
    static boolean DEBUG = Boolean.getBoolean("mgui.fm.debug");
    /**
     * When set, notifyInputProviders does nothing unless the latest setFocusedComponent call
     * passed focusedByUser as true.
     */
    public static final boolean FOCUS_USER_REQUESTED = Boolean.getBoolean("mgui.focus.userrequested");
    /**
     * Static, so it applies to every instance. When false, processKeyEvent, focusNextComponent and
     * focusComponent do nothing, and focusPreviousComponent skips its focus cycle root check.
     */
    protected static boolean focusManagerEnabled = true;

    protected PComponent focusDummy;
    protected boolean focusedByUser = false;

    /**
     * Creates the instance lazily on first call; synchronized so concurrent first calls cannot
     * create two. After setShared(null) the next call builds a fresh one.
     */
    public static synchronized FocusManager getShared() {
        return (currentManager == null) ? (currentManager = GEOM ? (new FocusManagerGeom()) : (new FocusManager()))
                : currentManager;
    }

    public static synchronized void setShared(FocusManager fm) {
        currentManager = fm;
    }

    public int getMappedKeyCode(int keyCode) {
        return keyCode;
    }

    public static boolean isFocusManagerEnabled() {
        return focusManagerEnabled;
    }

    public AbstractBorder getFocusBorder() {
        return null;
    }

    public int getFocusThickness() {
        return 1;
    }

    public boolean isFocusPainted() {
        return true;
    }

    public static void setFocusManagerEnabled(boolean enabled) {
        FocusManager.focusManagerEnabled = enabled;
    }

    /**
     * Only Tab is handled, recognized either by its character or by key code 9. The focus move
     * happens on KEY_PRESSED only, but the event is consumed for every event id that reaches the
     * move block, so the component does not see that Tab event in any form.
     */
    public void processKeyEvent(Focusable fc, KeyEvent e) {
        if (fc == null || !(fc instanceof PComponent)) {
            return;
        }

        if (focusManagerEnabled) {
            int keyCode = e.getKeyCode();

            // tab key
            if (e.getKeyChar() == '\t' || keyCode == 9) {
                boolean controll = (e.getModifiers() & KeyEvent.CTRL_MASK) != 0;
                boolean typed = e.getID() == KeyEvent.KEY_TYPED;

                // With Ctrl held, a KEY_TYPED event, or any other event whose key code is 73,
                // returns without moving focus or consuming the event.
                if (controll && (typed ||
                        (!typed && keyCode == 73))) {
                    return;
                }

                boolean temp = false;

                // A component that manages focus keeps plain Tab for itself; holding Ctrl
                // overrides that and moves focus anyway.
                if (!fc.isManagingFocus() || controll) {
                    if (e.getID() == KeyEvent.KEY_PRESSED) {
                        // shift held - move backwards
                        if ((e.getModifiers() & 1) != 0) {
                            focusPreviousComponent(fc, temp);
                        } else {
                            focusNextComponent(fc, temp);
                        }
                    }

                    e.consume();
                }
            }
        }
    }

    public void focusPreviousComponent(Focusable fc) {
        focusPreviousComponent(fc, false);
    }

    /**
     * Unlike focusNextComponent, this does not search c's own children first. It uses c's explicit
     * previous component if that can take focus, otherwise it walks earlier siblings and
     * ancestors.
     */
    public void focusPreviousComponent(Focusable fc, boolean temp) {
        if (fc == null || !(fc instanceof PComponent)) {
            return;
        }
        PComponent c = (PComponent) fc;

        // focus cycle root - do nothing
        if (focusManagerEnabled && c.isFocusCycleRoot()) {
            return;
        }

        Focusable fe = c.getPreviousFocusableComponent();
        if (fe != null && fe.canReceiveFocus()) {
            fe.requestFocus(temp);
        }
        else focusPreviousImpl(c, temp);
    }

    /**
     * Finds c among its parent's children, then tries earlier siblings from nearest to farthest,
     * searching each subtree from its last child. Example: children [a, b, c, d] with c at index 2
     * tries b then a. If the parent is a focus cycle root, the search wraps to d and finally c
     * itself; otherwise it climbs to the parent's previous component or to the parent's own
     * earlier siblings. A component with no parent requests focus itself.
     */
    private void focusPreviousImpl(PComponent c, boolean temp) {
        PComponent parent = c.getParent();

        if (parent != null) {
            PComponent[] children = parent.getComponents();
            int l = children.length;
            int i;
            for (i = 0; i < l; i++) {
                if (children[i] == c) {
                    break;
                }
            }
            for (int j = i - 1; j >= 0; j--) {
                if (searchBackward(children[j], true, temp)) {
                    return;
                }
            }
            if (parent.isFocusCycleRoot()) {
                for (int j = l - 1; j > i; j--) {
                    if (searchBackward(children[j], true, temp)) {
                        return;
                    }
                }
                searchBackward(children[i], true, temp);
                return;
            } else {
                Focusable fe = parent.getPreviousFocusableComponent();
                if (fe != null && fe.canReceiveFocus()) {
                    fe.requestFocus(temp);
                } else {
                    focusPreviousImpl(parent, temp);
                }
                return;
            }
        }
        c.requestFocus(temp);
    }

    /**
     * Skips hidden or disabled components. A container with children that neither manages nor
     * accepts focus is searched from its last child backwards. Otherwise the component itself
     * takes focus if it accepts or manages focus, and true stops the caller's loop.
     */
    private boolean searchBackward(PComponent c, boolean includeThis, boolean temp) {
        boolean ok = false;
        if (!c.isVisible() || !c.isEnabled()) {
            return ok;
        }

        PComponent[] children = c.getComponents();
        int l = children.length;
        boolean managesFocus = c.isManagingFocus();
        boolean canReceiveFocus = c.canReceiveFocus();

        if (!includeThis || l != 0 && !managesFocus && !canReceiveFocus) {
            for (int i = l - 1; i >= 0; i--) {
                if (searchBackward(children[i], true, temp)) {
                    return true;
                }
            }
        } else {
            if (canReceiveFocus || managesFocus) {
                c.requestFocus(temp);
                ok = true;
            }
        }
        return ok;
    }

    public void focusNextComponent(Focusable fc) {
        focusNextComponent(fc, false);
    }

    /**
     * Tries c's explicit next component first, then c's own subtree in order (includeThis false,
     * so c itself is skipped), then later siblings and ancestors via focusNextImpl.
     */
    public void focusNextComponent(Focusable fc, boolean temp) {
        if (fc == null || !(fc instanceof PComponent)) {
            return;
        }

        PComponent c = (PComponent) fc;

        if (focusManagerEnabled) {
            if (c.isFocusCycleRoot()) { // focus root - do nothing
                return;
            }

            Focusable fe = c.getNextFocusableComponent();

            if (fe != null && fe.canReceiveFocus()) { //component has custom next component
                fe.requestFocus(temp);
            } else {
                if (searchForward(c, false, temp)) { //search the c's children
                    return;
                }

                focusNextImpl(c, temp);
            }
        }
    }

    /**
     * Mirror of focusPreviousImpl. For children [a, b, c, d] with c at index 2 it tries d; under a
     * focus cycle root parent it then wraps to a, b and finally c. Without a cycle root it defers
     * to the parent's next component or recurses on the parent, so the search climbs until an
     * ancestor is a cycle root or has no parent.
     */
    private void focusNextImpl(PComponent c, boolean temp) {
        PComponent parent = c.getParent();

        if (parent != null) {
            PComponent[] children = parent.getComponents();
            int l = children.length;
            int i;
            for (i = 0; i < l; i++) {
                if (children[i] == c) {
                    break;
                }
            }

            for (int j = i + 1; j < l; j++) {
                if (searchForward(children[j], true, temp)) {
                    return;
                }
            }

            if (parent.isFocusCycleRoot()) {
                for (int j = 0; j < i; j++) {
                    if (searchForward(children[j], true, temp)) {
                        return;
                    }
                }
                searchForward(children[i], true, temp);
                return;
            } else {
                Focusable fe = parent.getNextFocusableComponent();
                if (fe != null && fe.canReceiveFocus()) {
                    fe.requestFocus(temp);
                } else {
                    focusNextImpl(parent, temp);
                }
            }
        } else {
            c.requestFocus(temp);
        }
    }

    /**
     * Same descent rule as searchBackward but in child order, and here only canReceiveFocus
     * qualifies a component. A component that merely manages focus and has children falls to the
     * else branch and returns false without its children being searched.
     */
    private boolean searchForward(PComponent c, boolean includeThis, boolean temp) {
        boolean ok = false;
        if (!c.isVisible() || !c.isEnabled()) {
            return ok;
        }

        PComponent[] children = c.getComponents();
        int l = children.length;
        boolean managesFocus = c.isManagingFocus();
        boolean canReceiveFocus = c.canReceiveFocus();

        if (!includeThis || l != 0 && !managesFocus && !canReceiveFocus) {
            for (int i = 0; i < l; i++) {
                if (searchForward(children[i], true, temp)) {
                    return true;
                }
            }
        } else {
            if (canReceiveFocus) {
                c.requestFocus(temp);
                ok = true;
            }
        }
        return ok;
    }

    public void focusComponent(Focusable fc) {
        focusComponent(fc, false);
    }

    /**
     * Gives focus to c directly if it accepts focus, otherwise to the first focusable component in
     * its subtree. If none is found, c is asked anyway, leaving the final decision to its
     * requestFocus.
     */
    public void focusComponent(Focusable fc, boolean temp) {
        if (fc == null || !(fc instanceof PComponent)) {
            return;
        }
        PComponent c = (PComponent) fc;

        if (focusManagerEnabled) {
            if (focusedComponent == c) {
                return;
            }

            if (c == null) {
                if (focusedComponent != null) {
                    fireFocusEvent(focusedComponent, false, temp);
                    focusedComponent = null;
                }
                PComponent desktop = Env.getShared().getCurrentDesktop();
                if (desktop == null) {
                    if (focusDummy == null) {
                        focusDummy = desktop = new PComponent() {
                        };
                    } else {
                        desktop = focusDummy;
                    }
                }
                EventQueue eq = (EventQueue) Env.getShared().
                        getEventQueueController().getEventQueueObject();
                eq.setKeyEventsSource(desktop);

                if (desktop != null) {
                    notifyInputProviders(desktop, desktop, desktop.getInputSelectableMode(), false);
                }

                return;
            }

            if (c.canReceiveFocus()) {
                c.requestFocus(temp);
            } else if (!searchForward(c, true, temp)) {
                c.requestFocus(temp);
            }
        }
    }

    public void setFocusedComponent(Focusable fc) {
        setFocusedComponent(fc, false);
    }

    public void setFocusedComponent(Focusable fc, boolean temp) {
        setFocusedComponent(fc, temp, false);
    }

    public boolean isFocusedByUser() {
        return focusedByUser;
    }

    /**
     * Returns early when nothing changes: same component, same temporary flag and not a user
     * request. Components that are not showing are ignored.
     */
    public void setFocusedComponent(Focusable fc, boolean temp, boolean focusedByUser) {
        if (fc == null || !(fc instanceof PComponent)) {
            return;
        }
        PComponent c = (PComponent) fc;

        if (c == focusedComponent && !focusedByUser && c.hasTemporaryFocus() == temp) {
            return;
        }

        // focusing component that is not part of the hierarchy - do nothing
        if (c != null && !c.isShowing()) {
            return;
        }

        // Recorded before the events go out, so a later notifyInputProviders check under
        // FOCUS_USER_REQUESTED sees the flag of this request.
        this.focusedByUser = focusedByUser;

        // focusedComponent is not assigned here; it changes only in focusGained and focusLost. The
        // lost event names the new component as its opposite, and the gained event names the old
        // one.
        Focusable tmp = focusedComponent;
        if (tmp != null) {
            tmp.dispatchEvent(new FocusEvent(tmp, c, FocusEvent.FOCUS_LOST, temp));
        }

        if (c != null) {
            c.dispatchEvent(new FocusEvent(c, tmp, FocusEvent.FOCUS_GAINED, temp));
            EventQueue eq = (EventQueue) Env.getShared().
                    getEventQueueController().getEventQueueObject();
            // Later key events are delivered with the newly focused component as their source.
            eq.setKeyEventsSource(c);
        } else {
            if (tmp != null) {
                notifyInputProviders((PComponent) tmp, tmp, ((PComponent) tmp).getInputSelectableMode(), false);
            }
        }
    }

    public PComponent getFocusedComponent() {
        return (PComponent) focusedComponent;
    }

    public Focusable getFocusable() {
        return focusedComponent;
    }

    /**
     * A repeated gain for the already focused component is ignored, so listeners and input
     * providers are notified once per change.
     */
    protected void focusGained(Focusable fc, boolean temp) {
        Focusable tmp = focusedComponent;
        if (tmp == fc) {
            return;
        }

        focusedComponent = fc;

        if (focusedComponent != null) {
            fireFocusEvent(fc, true, temp);
        }
    }

    /**
     * focusedComponent is cleared only if it still points at fc, so a loss arriving after another
     * component already gained focus does not erase the new owner.
     */
    protected void focusLost(Focusable fc, boolean temp) {
        if (fc != null) {
            fireFocusEvent(fc, false, temp);

            if (focusedComponent == fc) { // not already changed
                focusedComponent = null;
            }
        }
    }

    public void addFocusListener(FocusListener l) {
        listenerList.add(focusListenerClass == null ?
            (focusListenerClass = loadClass("com.zalnoren.mgui.event.FocusListener")) :
            focusListenerClass, l);
    }

    public void removeFocusListener(FocusListener l) {
        listenerList.remove(focusListenerClass == null ?
            (focusListenerClass = loadClass("com.zalnoren.mgui.event.FocusListener")) :
            focusListenerClass, l);
    }

    /**
     * The listener array holds class and listener in pairs, so the loop steps by two from the end
     * and checks each class slot. A listener that throws is skipped and logged only under
     * Env.DEBUG, and the rest still run.
     */
    protected void fireFocusEvent(Focusable fc, boolean focusGained, boolean temp) {
        FocusEvent e = new FocusEvent(fc, lastFocused, focusGained ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST, temp);
        if (DEBUG) {
            System.out.println(e);
        }
        lastFocused = focusGained ? fc : null;
        Object[] listeners = listenerList.getListenerList();

        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null &&
                    listeners[i] == (focusListenerClass == null ?
                    (focusListenerClass = loadClass("com.zalnoren.mgui.event.FocusListener")) :
                    focusListenerClass)) {
                try {
                    if (focusGained) {
                        ((FocusListener) listeners[i + 1]).focusGained(e);
                    } else {
                        ((FocusListener) listeners[i + 1]).focusLost(e);
                    }
                } catch (Throwable t) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", t);
                    }
                }
            }
        }

        // On gain, input is offered to providers at once; on loss, hiding is deferred to
        // lostTimer. A quick move to another component therefore goes straight from one provider's
        // input to the next.
        if (focusGained) {
            PComponent c = (PComponent) fc;
            notifyInputProviders(c, fc, c.getInputSelectableMode(), true);
        } else {
            lostTimer.restart();
        }
    }

    public void addInputProvider(InputProvider l) {
        listenerList.add(inputProviderClass == null ?
            (inputProviderClass = loadClass("com.zalnoren.mgui.InputProvider")) :
            inputProviderClass, l);
    }

    public void removeInputProvider(InputProvider l) {
        listenerList.remove(inputProviderClass == null ?
            (inputProviderClass = loadClass("com.zalnoren.mgui.InputProvider")) :
            inputProviderClass, l);

        // Forgets the removed provider's state without calling hideInput on it, so actionPerformed
        // and later focus changes never call back into it.
        if (l == lastIProvider) {
            lastIProvider = null;
            lastIS = null;
            lastISComponent = null;
            lastISMode = 0;
        }
    }

    /**
     * With focus true, the first provider in the listener array whose isInputSupported accepts the
     * component wins: the previously shown input is hidden with true, the new state is stored and
     * showInput is called. If none accepts, or focus is false, the previous input is hidden with
     * false and the state is cleared.
     */
    protected void notifyInputProviders(InputSelectable is, Focusable fc, int mode, boolean focus) {
        if (FOCUS_USER_REQUESTED && !focusedByUser) {
            return;
        }

        if (!(fc instanceof PComponent)) {
            return;
        }

        if (focus) {
            Object[] listeners = listenerList.getListenerList();

            for (int i = listeners.length - 2; i >= 0; i -= 2) {
                if (listeners[i] != null &&
                        listeners[i] == (inputProviderClass == null ?
                        (inputProviderClass = loadClass("com.zalnoren.mgui.InputProvider")) :
                        inputProviderClass)) {
                    try {
                        InputProvider l = (InputProvider) listeners[i + 1];

                        if (l.isInputSupported(is, (PComponent) fc, mode)) {
                            if (lastIProvider != null) {
                                lastIProvider.hideInput(lastIS,
                                        (PComponent) lastISComponent, lastISMode, true);
                            }

                            lastIProvider = l;
                            lastIS = is;
                            lastISComponent = fc;
                            lastISMode = mode;

                            l.showInput(is, (PComponent) fc, mode);
                            return;
                        }
                    } catch (Throwable t) {
                        if (Env.DEBUG) {
                            PGUIUtilities.log(1, "", t);
                        }
                    }
                }
            }
        }

        if (lastIProvider != null) {
            lastIProvider.hideInput(lastIS, (PComponent) lastISComponent, lastISMode, false);
            lastIProvider = null;
            lastIS = null;
            lastISComponent = null;
            lastISMode = 0;
        }
    }

    /**
     * Runs when lostTimer fires. If a component has regained focus by then, the shown input stays;
     * otherwise it is hidden and forgotten.
     */
    public void actionPerformed(ActionEvent e) {
        if (focusedComponent == null && lastIProvider != null) {
            lastIProvider.hideInput(lastIS, (PComponent) lastISComponent, lastISMode, false);
            lastIProvider = null;
            lastIS = null;
            lastISComponent = null;
            lastISMode = 0;
        }
    }
    /**
     * Class objects for the listener types, resolved on first use by loadClass and reused as keys
     * into listenerList.
     */
    static Class focusListenerClass;
    static Class inputProviderClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so callers need no
     * catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    } // loadClass(String):Class
} // end of class FocusManager
