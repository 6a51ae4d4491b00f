/*
 * Shows a list of MenuElement items as a pop-up panel in the popup layer of the invoker's root
 * pane, and manages cascading sub menus. The list sits in a scroll pane and reports Enter, Escape,
 * selection changes, focus gains and left/right keys back to this panel. Those events open or
 * close sub popups through expandSubMenu, which shows an item's sub popup with this popup as its
 * invoker. A static stack holds every popup currently shown, bottom first. showPopup pushes onto
 * it through addPopupMenu, and hidePopup pops this popup and everything above it through
 * removePopupMenu. The component focused before a popup opened is saved and focused again when the
 * popup or the whole stack closes, and listeners get a show event (id 0) and a hide event (id 1).
 */
package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.ActionImpl;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.PLayeredPane;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PRootPane;
import com.zalnoren.mgui.PScrollPane;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.ButtonBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.ListSelectionEvent;
import com.zalnoren.mgui.event.ListSelectionListener;
import com.zalnoren.mgui.event.PopupMenuEvent;
import com.zalnoren.mgui.event.PopupMenuListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.ListModelImpl;
import com.zalnoren.mgui.list.PList;

import java.util.Vector;

/**
 * The PPopupMenu class represents a pop-up menu component which is
 * displayed in the popup layer of the invoker's root pane.
 * PPopupMenu bundled API consists of the following methods: <UL> <LI>
 * <tt>showPopup()/hidePopup()</tt> - sets popup menu visible or invisible.
 * <LI><tt>addMenu/removeMenu</tt> - adds/removes a menu to/from this popup
 * menu. <LI><tt>setFont()</tt> - sets font used to draw popup menu
 * items. <LI><tt>setRightToLeft()</tt> - sets proper appearance of the menu for
 * right to left orientation of the user interface. </UL>
 *
 */

public class PPopupMenu extends PPanel implements ActionListener, ListSelectionListener, FocusListener {

    /**
     * Creates new instance of this class with <code>null</code> values for
     * menu list and list model.
     */
    public PPopupMenu() {
        // Passes null for both, so the constructor builds a PList over a new ListModelImpl and
        // owns that list.
        this(null, null);
    }

    /**
     * Creates new instance of this class with the specified menu list and list
     * model.
     *
     * @param menuList
     *            list control that renders the menu, or <code>null</code> to
     *            create a new one
     * @param model
     *            ListModel used for a newly created list
     */
    public PPopupMenu(PList menuList, ListModel model) {
        super(new BorderLayout());
        // Only a list created here is recorded in _listForDispose, so dispose() disposes it; a
        // list passed in by the caller is not disposed by this popup.
        if (menuList == null) {
            menuList = new PList(
                    (model != null) ? model : new ListModelImpl());
            _listForDispose = menuList;
        }
        menuList.setSelectionCycled(true);
        list = menuList;
        listModel = list.getModel();
        list.setMouseTracking(true);
        // The popup listens to its own list, so Enter/Escape commands, selection changes and focus
        // gains on the list drive sub menu handling in this class.
        list.addActionListener(this);
        list.addListSelectionListener(this);
        list.addFocusListener(this);
        list.setVisibleRowCount(-1);
        list.setDragMaintained(false);
        list.setSelectionMode(0);
        list.setCellRenderer(new PopupMenuRendererImpl());
        list.setFitToPreferredWidth(true);
        list.setInputSelectableMode(-1);
        // Starts the panel with the list's font, so setFont later compares against the font
        // actually in use.
        super.setFont(list.getFont());
        setDragMaintained(false);
        // The list fills the center inside a scroll pane; the "<Empty>" label below it is made
        // visible only while there are no items (see getPreferredSize).
        scrollPane = new PScrollPane(list, 1, 0);
        add(scrollPane, "Center");
        add(emptyLabel, "South");
        emptyLabel.setForeground(LookAndFeel.getLFColor("Defaults",
                "Shadow"));
        setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
        setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
        // Field initializers have already run after super(), so is3DEnabled holds the
        // look-and-feel value here.
        if (is3DEnabled) {
            setBorder(new ButtonBorder());
        }
        // The popup stays hidden until showPopup adds it to a layered pane; it is also marked as a
        // validate root and a focus cycle root.
        setVisible(false);
        setOpaque(true);
        setFlag(VALIDATE_ROOT, true);
        setFlag(IS_FOCUS_CYCLE_ROOT, true);
        // left / right arrow keys close or expand sub menus
        list.registerKeyboardAction(new PopupExtraActions(LEFT), KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0), PComponent.WHEN_FOCUSED);
        list.registerKeyboardAction(new PopupExtraActions(RIGHT), KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0), PComponent.WHEN_FOCUSED);
        // The static counter gives each popup a distinct name: the first one built is "Popup: 0",
        // the next "Popup: 1".
        setName("Popup: " + Integer.toString(mcount++));
        resetUISettings();
    }

    /**
     * Re-applies the popup-specific look-and-feel settings after the superclass has reset its own.
     */
    public void updateUI() {
        super.updateUI();
        resetUISettings();
    }

    /**
     * Called from the constructor once scrollPane exists and again from updateUI; with 3D enabled
     * the scroll pane's own border is dropped. The transparency applies only for a system property
     * value from 1 to 254, for example -Dmgui.menu.alpha=128, which also turns on double
     * buffering.
     */
    public void resetUISettings() {
        if (scrollPane != null) {
            is3DEnabled = LookAndFeel.getLFBoolean("Defaults", "3DEnabled");
            if (is3DEnabled) {
                scrollPane.setBorder(null);
            }
        }
        setFitToBackgroundImage(false);
        setBackgroundImage(LookAndFeel.getLFImage("PopupList"));
        // Integer.getInteger returns the default -1 when the property is unset or not a number,
        // which the range check below ignores.
        int intValue = Integer.getInteger("mgui.menu.alpha", -1).intValue();
        if (intValue > 0 && intValue < 255) {
            setDoubleBuffered(true);
            setAlpha(intValue);
        }
    }

    /**
     * Returns the list model for the PList control
     *
     * @return ListModel that represents the list's data model
     */
    public ListModel getModel() {
        return listModel;
    }

    /**
     * Returns the list control that renders this popup menu
     *
     * @return PList list control
     */
    public PList getList() {
        return list;
    }

    /**
     * Non-null only while the popup is shown through showPopup; hidePopupImpl sets it back to
     * null.
     */
    public PComponent getInvoker() {
        return invoker;
    }

    /**
     * Makes this popup menu invisible
     */
    public void hidePopup() {
        // Does nothing when already hidden, so calling it twice is harmless.
        if (isVisible()) {
            hidePopupImpl();
            // removes this popup and all popups opened after it
            removePopupMenu(this, false);
            // If this popup was the bottom of the stack, removePopupMenu has already restored
            // focus and cleared lastFocused, so this branch runs mainly for sub popups, after the
            // new top popup's list has requested focus.
            if (lastFocused != null) {
              FocusManager.getShared().focusComponent(lastFocused, lastFocusedTemporary);
            }
            lastFocused = null;
            lastFocusedTemporary = false;
            lastSelectedIndex = -1;
        }
    }

    /**
     * Hides this one popup without touching the static stack. The hide event is fired first, while
     * the popup is still visible and attached. It assumes showPopup set invoker, because it clears
     * the invoker's input redirect.
     */
    protected void hidePopupImpl() {
        if (isVisible()) {
            firePopupMenuEvent(1);
            invoker.setRedirectInput(null);
            hideTime = PGUIUtilities.getTickCount();
            // Copies the bounds before setVisible(false), so the parent can repaint exactly the
            // area the popup covered; the copy goes back to the Recycler afterwards.
            Rectangle bounds = Rectangle.getRectangle(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
            PComponent parentComp = getParent();
            setVisible(false);
            if (parentComp != null) {
                parentComp.paintImmediately(bounds);
            }
            Recycler.recycle(bounds);
            if (myLayered != null) {
                myLayered.remove(this);
                myLayered = null;
            }
            invoker = null;
        }
    }

    /**
     * Tick count taken at the last hide, or 0 if the popup has never been hidden.
     */
    public long getHideTime() {
        return hideTime;
    }

    /**
     * Hides the popup menu and shows it again for the same invoker at the
     * same location.
     *
     */
    public void reshowPopup() {
        // Captures the invoker before hidePopup clears it; ipoint is not reset by hiding, so the
        // popup returns to the same spot. When the popup is not showing, the invoker is null and
        // showPopup returns without effect.
        PComponent oldInvoker = getInvoker();
        hidePopup();
        showPopup(oldInvoker, ipoint.x, ipoint.y);
    }

    /**
     * Sets to visible this PPopupMenu object by placing its upper left corner
     * at location (x, y) in the specified invoker component.
     *
     * @param invokerComponent
     *            the component in whose coordinate system the popup menu is to
     *            be displayed
     * @param x
     *            the x coordinate of popup menu location in invoker's coordinate
     *            system
     * @param y
     *            the y coordinate of popup menu location in invoker's coordinate
     *            system
     */
    public void showPopup(PComponent invokerComponent, int x, int y) {
        // A null invoker or one that is not on screen leaves the popup as it is.
        if (invokerComponent == null || !invokerComponent.isShowing()) {
            return;
        }
        // A repeated call for the same invoker and point while visible does nothing; a different
        // invoker or point first hides the popup and then shows it again.
        if (!isVisible() || (invokerComponent != invoker || x != ipoint.x
                || y != ipoint.y)) {
            if (isVisible()) {
                hidePopup();
            }
            PRootPane root = PGUIUtilities.getRootPane(invokerComponent, false);
            PLayeredPane layered = null;
            if (root != null) {
                layered = root.getLayeredPane();
            }
            if (layered != null) {
                Point myPoint = PGUIUtilities.convertPoint(invokerComponent, x, y,
                        layered);
                // If the point cannot be converted into the layered pane, nothing has been changed
                // yet, so the call simply ends.
                if (myPoint == null) {
                    return;
                }
                invoker = invokerComponent;
                myLayered = layered;
                ipoint.setLocation(x, y);

                // Turns off revalidation and repainting of the layered pane only for the add, then
                // restores their earlier values rather than forcing them to false.
                boolean oldFlag13 = layered.getFlag(PComponent.AVOID_REVALIDATE);
                boolean oldFlag12 = layered.getFlag(PComponent.AVOID_REPAINT);
                layered.setFlag(PComponent.AVOID_REVALIDATE, true);
                layered.setFlag(PComponent.AVOID_REPAINT, true);
                layered.add(this, PComponent.POPUP_LAYER, 0);
                layered.setFlag(PComponent.AVOID_REVALIDATE, oldFlag13);
                layered.setFlag(PComponent.AVOID_REPAINT, oldFlag12);
                // Size and position are fitted to the layered pane, whose coordinates myPoint is
                // already in.
                prepareBounds(layered.getWidth(), layered.getHeight(), myPoint.x, myPoint.y);
                validate();
                // The show event goes out after bounds and layout are set but before the popup
                // becomes visible.
                firePopupMenuEvent(0);
                // Pushing onto the stack may close open popups that are not in this popup's
                // invoker chain.
                addPopupMenu(this, root);
                if (autoClear) {
                    list.clearSelection();
                }
                setVisible(true);
                // Focus is read after setVisible but before any requestFocus, so it is the
                // component that had focus before the popup took it.
                lastFocused = FocusManager.getShared().getFocusedComponent();
                lastFocusedTemporary = (lastFocused != null) ? lastFocused.hasTemporaryFocus() : false;

                // Only a popup that is alone on the stack takes focus here; a cascaded sub popup
                // leaves focus in its parent list unless the RIGHT key action moves it.
                if (popups.size() == 1) {
                    list.requestFocus();
                }
                repaint();
                Recycler.recycle(myPoint);
            }
        }
    }

    /**
     * Fits the preferred size into a width x height area at (px, py). Example: area 240x320,
     * preferred 100x400 with the scroll bar allowed and 10 pixels wide gives height 320 and width
     * 110. Then px 200 becomes 240-110=130 and py 50 becomes 320-320=0, so the bounds are (130, 0,
     * 110, 320).
     */
    protected void prepareBounds(int width, int height, int px,
            int py) {
        Dimension myPS = getPreferredSize();
        int myW = myPS.width;
        int myH = myPS.height;
        // Scrolling is used when the preferred height is at least the area height, and only if the
        // scroll pane's visibility setting for that bar is non-zero.
        boolean useScroll = (((myH >= height) && (scrollPane != null
                && scrollPane.getScrollBarVisibility(1) != 0)));
        int popupH = ((!useScroll) ? myH : height);
        PComponent vscroll = (scrollPane != null)
                ? scrollPane.getScrollBar(1)
                : null;
        Recycler.recycle(myPS);
        if (vscroll != null && useScroll) {
            myPS = vscroll.getPreferredSize();
            myW += myPS.width;
            Recycler.recycle(myPS);
        }
        // The width never exceeds the area, so the shifted px stays at or above 0; the clamp to 0
        // only matters for a negative px or py passed in.
        int popupW = ((myW < width) ? myW : width);
        if (px + popupW > width) {
            px = width - popupW;
        }
        if (py + popupH > height) {
            py = height - popupH;
        }
        setBounds((px < 0) ? 0 : px, (py < 0) ? 0 : py, popupW, popupH);
    }

    /**
     * Removes a listener for popup menu visible/invisible events previously
     * added
     */
    public synchronized void removePopupMenuListener(PopupMenuListener listener) {
        // The listener Class is loaded by name once and cached in a static field, so adding,
        // removing and firing all use the same key.
        listenerList.remove((popupMenuListenerClass == null)
                ? (popupMenuListenerClass =
        loadClass("com.zalnoren.mgui.event.PopupMenuListener"))
                : popupMenuListenerClass, listener);
    }

    /**
     * Adds listener for popup menu visible/invisible events
     */
    public synchronized void addPopupMenuListener(PopupMenuListener listener) {
        listenerList.add((popupMenuListenerClass == null)
                ? (popupMenuListenerClass =
        loadClass("com.zalnoren.mgui.event.PopupMenuListener"))
                : popupMenuListenerClass, listener);
    }

    /**
     * The listener list holds (class, listener) pairs, hence the step of 2. The event objects are
     * created on first use and reused for every later show or hide, and an id other than 0 or 1
     * notifies nobody.
     */
    protected synchronized void firePopupMenuEvent(int id) {
        Object[] listeners = listenerList.getListenerList();
        // Process the listeners last to first, notifying
        // those that are interested in this event
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null && listeners[i]
                    == ((popupMenuListenerClass == null)
                    ? (popupMenuListenerClass =
                    loadClass(
                    "com.zalnoren.mgui.event.PopupMenuListener"))
                    : popupMenuListenerClass)) {
                // A listener's exception is caught, and logged only when Env.DEBUG is set, so the
                // remaining listeners are still notified.
                try {
                    switch (id) {
                        case 0:
                            showEvent = (showEvent != null)
                                    ? showEvent : new PopupMenuEvent(this, id);
                            ((PopupMenuListener) listeners[i + 1]).popupMenuEvent(showEvent);
                            break;
                        case 1:
                            hideEvent = (hideEvent != null)
                                    ? hideEvent : new PopupMenuEvent(this, id);
                            ((PopupMenuListener) listeners[i + 1]).popupMenuEvent(hideEvent);
                            break;
                    }
                } catch (Throwable thr) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", thr);
                    }
                }
            }
        }
    }

    /**
     * Reports the invoker as this popup's event parent instead of the layered pane that holds it.
     */
    public PComponent getEventParent() {
        return invoker;
    }

    /**
     * Ignores null arguments and a popup that is already on top. On the same root it pops popups
     * from the top until it reaches this popup's invoker. Example: stack [A, B, C] with C opened
     * from B and B from A; showing D from A closes C and B and leaves [A, D]. A popup whose
     * invoker is not on the stack clears it entirely.
     */
    public static synchronized void addPopupMenu(PPopupMenu popup,
            PRootPane comp) {
        if (popup != null && comp != null && popup != getLastPopupMenu()) {
            int size = popups.size();
            if (size > 0) {
                // Each removed popup is taken off the stack before hidePopupImpl runs, and
                // hidePopupImpl does not touch the stack itself.
                if (activeRoot == null || activeRoot == comp) {
                    for (int i = size - 1; i >= 0; i--) {
                        PPopupMenu last = (PPopupMenu) popups.elementAt(i);
                        if (popup.getInvoker() == last) {
                            break;
                        }
                        popups.removeElementAt(i);
                        last.hidePopupImpl();
                    }
                } else {
                    // A popup opened under a different root pane closes every popup of the
                    // previous root first.
                    removePopupMenu(null, false);
                }
            }
            activeRoot = comp;
            popups.addElement(popup);
        }
    }

    /**
     * Pops from the top down to the given popup, removing it too unless exclusive is true.
     * Example: [A, B, C] with (B, false) leaves [A]; with (B, true) it leaves [A, B]. A null
     * popup, or one not on the stack, empties the whole stack.
     */
    public static synchronized void removePopupMenu(PPopupMenu popup,
            boolean exclusive) {
        PPopupMenu p = null;
        for (int i = popups.size() - 1; i >= 0; i--) {
            p = (PPopupMenu) popups.elementAt(i);
            if (exclusive && p == popup) {
                break;
            }
            popups.removeElementAt(i);
            p.hidePopupImpl();
            if (p == popup) {
                break;
            }
        }
        // On an empty stack, p is the last popup removed, i.e. the former bottom, whose saved
        // focus is restored; otherwise the new top popup's list gets focus.
        if (popups.size() == 0) {
            activeRoot = null;
            if (p != null) {
              FocusManager.getShared().focusComponent(p.lastFocused, p.lastFocusedTemporary);
              p.lastFocused = null;
              p.lastFocusedTemporary = false;
            }

        } else {
            ((PPopupMenu) popups.elementAt(popups.size() - 1)).getList().requestFocus();
        }
    }

    public static synchronized PPopupMenu getLastPopupMenu() {
        int size = popups.size();
        return (size > 0) ? (PPopupMenu) popups.elementAt(size - 1) : null;
    }

    public static synchronized PPopupMenu getFirstPopupMenu() {
        return (popups.size() > 0) ? (PPopupMenu) popups.elementAt(0) : null;
    }

    /**
     * Handles commands from this popup's list only. Escape and Backspace close just the topmost
     * popup, which may be a deeper sub popup than this one.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == list) {
            String cmd = e.getActionCommand();
            if (cmd != null) {
                if (cmd.equals("PList.Escape")
                        || cmd.equals("PList.Backspace")) {
                    if (popups.size() >= 1) {
                        getLastPopupMenu().hidePopup();
                    }
                } else if (cmd.equals("PList.Enter")) {
                    //if the menu is disabled - the action for it should be disabled
                    int i = e.getID();
                    // The event id carries the row index; ids outside the model are ignored, as
                    // are disabled items and separators.
                    if (i >= 0 && i < listModel.size()) {
                        Object o = listModel.elementAt(i);
                        if (o instanceof MenuElement) {
                            MenuElement item = (MenuElement) o;
                            if (!item.isEnabled()) {
                                return;
                            }
                            // For a plain item the entire stack is closed before perform(), so the
                            // action runs with no menus on screen.
                            if (!item.isMenu() && !item.isSeparator()) {
                                removePopupMenu(null, false);
                                item.perform();
                            } else if (item.isMenu()) {
                                // If the sub popup is already open, Enter closes the sub popup's
                                // own open sub menu and clears its selection instead of opening
                                // anything.
                                if (item.getSubPopup().isVisible() || !item.isEnabled()) {
                                    PList subList = item.getSubPopup().getList();
                                    o = subList.getSelectedValue();
                                    if (o instanceof MenuElement) {
                                        MenuElement mItem = (MenuElement) o;
                                        if (mItem.isMenu() && mItem.getSubPopup().isVisible()) {
                                            removePopupMenu(mItem.getSubPopup(), false);
                                            list.requestFocus();
                                        }
                                    }
                                    subList.setSelectedIndex(-1);
                                } else {
                                    expandSubMenu(item);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * implementation of ListSelectionListener. Used for hiding the last list's
     * sub popup
     */
    public void valueChanged(ListSelectionEvent e) {
        // Runs only while shown. A cleared selection (-1) leaves sub popups open but still updates
        // lastSelectedIndex.
        if (isShowing()) {
            int num = list.getSelectedIndex();
            // Example: moving from row 2, which holds a sub menu, to row 3, a plain item, closes
            // row 2's sub popup and opens nothing.
            if (num != -1) {
                // close the sub popup of the previously selected item
                if (lastSelectedIndex != -1) {
                    Object o = listModel.elementAt(lastSelectedIndex);
                    if (o instanceof MenuElement) {
                        MenuElement p = (MenuElement) o;
                        if (p.isMenu() && p.getSubPopup().isVisible()) {
                            removePopupMenu(p.getSubPopup(), false);
                        }
                    }
                }
                // An enabled menu item is scrolled into view and its sub popup is opened at its
                // row.
                if (num < listModel.size()) {
                    Object o = listModel.elementAt(num);
                    list.requestFocus();
                    if (o instanceof MenuElement) {
                        MenuElement p = (MenuElement) o;
                        if (p.isMenu() && p.isEnabled()) {
                            //show it
                            list.scrollRowToVisible(num);
                            expandSubMenu(p);
                        }
                    }
                }
            }
            lastSelectedIndex = num;
        }
    }

    /**
     * Places the sub popup's top at the item's row and its left edge at this popup's inner right
     * edge, both in this popup's coordinates. Because this popup is the invoker, addPopupMenu
     * keeps it under the sub popup on the stack.
     */
    private void expandSubMenu(MenuElement parent) {
        int row = list.getModel().getIndexOf(parent);
        int y = list.getXYForRow(row).y;
        Point cP = PGUIUtilities.convertPoint(list, 0, y, this);
        int x = getWidth() - getInsets().right;
        PRootPane parentRoot = PGUIUtilities.getRootPane(this, false);
        PComponent parentLayered;
        if (parentRoot != null) {
            parentLayered = parentRoot.getLayeredPane();
            if (parentLayered != null) {
                Point myPoint = PGUIUtilities.convertPoint(this, x, cP.y, parentLayered);
                if (myPoint != null) {
                    // open to the left when there is no room on the right
                    int w = parent.getSubPopup().getPreferredSize().width;
                    // Example: popup at layered x 150, width 80, insets 2 gives x 78, i.e. layered
                    // x 228. A sub popup 60 wide in a 240-wide pane would overflow, so x becomes
                    // 2-60=-58, which puts the sub popup left of this one.
                    x = ((myPoint).x + w > parentLayered.getWidth()) ? (getInsets().left - w) : x;
                    Recycler.recycle(myPoint);
                }
            }
        }
        parent.getSubPopup().showPopup(PPopupMenu.this, x, cP.y);
        Recycler.recycle(cP);
    }

    public void focusLost(FocusEvent e) {
    }

    /**
     * When focus returns to this list, the sub popup opened from the sub popup of the selected
     * item is closed and focus is taken back, so at most one open level stays below this popup.
     * Example: [A, B, C] with focus back in A becomes [A, B].
     */
    public void focusGained(FocusEvent e) {
        Object o = list.getSelectedValue();
        MenuElement i = null;
        if (o instanceof MenuElement) {
            i = (MenuElement) o;
            if (i.isMenu()) {
                PPopupMenu subPopup = i.getSubPopup();
                if (subPopup.isVisible()
                        && (o = subPopup.getList().getSelectedValue()) instanceof MenuElement) {
                    i = (MenuElement) o;
                    if (i.isMenu()) {
                        subPopup = i.getSubPopup();
                        if (subPopup.isVisible()) {
                            removePopupMenu(subPopup, false);
                            list.requestFocus();
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives the item count followed by each item's toString, each with a trailing ", "; the count
     * is -1 when there is no list or no model.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(getClass().getName()).append("[").append("Item count: ");
        int count = -1;
        PList menuList = list;
        if (menuList != null) {
            ListModel model = menuList.getModel();
            int size = (model != null) ? model.size() : -1;
            sb.append(size);
            if (size > 0) {
                sb.append(", Items: ");
            }
            for (int i = 0; i < size; i++) {
                sb.append(model.elementAt(i).toString()).append(", ");
            }
            sb.append("]");
        } else {
            sb.append(count).append("]");
        }
        return sb.toString();
    }
    /**
     * Holds the list; removed and disposed in dispose().
     */
    protected PScrollPane scrollPane;
    /**
     * True by default, so each showPopup starts with no row selected.
     */
    protected boolean autoClear = true;
    protected PList list;
    /**
     * list created by this popup menu, disposed together with it
     */
    protected PList _listForDispose;
    protected ListModel listModel;
    protected PComponent invoker;
    /**
     * Layered pane the popup was added to, remembered so that hiding removes it from the same
     * pane.
     */
    protected PLayeredPane myLayered;
    /**
     * Requested location in invoker coordinates, kept after hiding for reshowPopup and recycled in
     * dispose.
     */
    protected Point ipoint = Point.getPoint(0, 0);
    /**
     * Component focused just before the popup was shown, together with lastFocusedTemporary; both
     * are cleared once focus is restored.
     */
    protected PComponent lastFocused;
    /**
     * Action codes for PopupExtraActions: LEFT closes the top sub popup, RIGHT opens and enters a
     * sub menu.
     */
    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    protected long hideTime = 0;
    /**
     * Row whose sub popup may be open, or -1; reset when the popup hides.
     */
    protected int lastSelectedIndex = -1;
    protected PLabel emptyLabel = new PLabel("<Empty>");
    protected boolean showEmptyLabel = true;
    static int mcount = 0;
    protected boolean lastFocusedTemporary;
    protected boolean is3DEnabled = LookAndFeel.getLFBoolean("Defaults", "3DEnabled");
    /**
     * Reused for every show and hide event once created.
     */
    PopupMenuEvent showEvent;
    PopupMenuEvent hideEvent;
    // stack of currently shown popup menus
    protected static Vector popups = new Vector(5, 2);
    /**
     * The stack (popups) is shared by all popups, index 0 at the bottom; activeRoot is the root
     * pane its popups belong to, and null whenever the stack is empty.
     */
    protected static PRootPane activeRoot;
    static Class popupMenuListenerClass;

    /**
     * An index of -1 appends. A visible popup is reshown so its size and position match the new
     * item count.
     */
    public void insertMenu(MenuElement mElement, int index) {
        if (mElement == null) {
            throw new NullPointerException("Cannot insert null MenuElement");
        }
        getModel().insertElementAt(mElement, (index == -1) ? getModel().size() : index);
        mElement.setContainer(this);
        if (isVisible()) {
            reshowPopup();
        }
    }

    /**
     * Rejects null, appends the element, sets this popup as its container, and reshows the popup
     * if visible.
     */
    public void addMenu(MenuElement mElement) {
        if (mElement == null) {
            throw new NullPointerException("Cannot add null MenuElement");
        }
        getModel().addElement(mElement);
        mElement.setContainer(this);
        if (isVisible()) {
            reshowPopup();
        }
    }

    /**
     * Matches by identity, searching from the end, so only the last occurrence is removed; an
     * element that is not present leaves the model unchanged.
     */
    public void removeMenu(MenuElement mElement) {
        if (mElement == null) {
            throw new NullPointerException("Cannot remove null MenuElement");
        }
        ListModel model = getModel();
        int size = model.size();
        if (size > 0) {
            for (int i = size - 1; i >= 0; i--) {
                if (model.elementAt(i) == mElement) {
                    mElement.setContainer(null);
                    removeMenu(i);
                    return;
                }
            }
        }
    }

    /**
     * Clears the container of a MenuElement entry before removing it; the row index must be valid
     * for the model.
     */
    public void removeMenu(int index) {
        ListModel model = getModel();
        Object o = model.elementAt(index);
        if (o instanceof MenuElement) {
            ((MenuElement) o).setContainer(null);
        }
        model.removeElementAt(index);
        if (isVisible()) {
            reshowPopup();
        }
    }

    /**
     * Removes from the end so the remaining indices stay valid, and reshows only once after all
     * removals.
     */
    public void removeAllMenus() {
        ListModel model = getModel();
        if (model != null) {
            for (int i = model.size() - 1; i >= 0; i--) {
                Object o = model.elementAt(i);
                if (o instanceof MenuElement) {
                    ((MenuElement) o).setContainer(null);
                }
                model.removeElementAt(i);
            }
            if (isVisible()) {
                reshowPopup();
            }
        }
    }

    /**
     * Returns null for entries that are not MenuElement objects.
     */
    public MenuElement getMenu(int index) {
        Object o = getModel().elementAt(index);
        return (o instanceof MenuElement) ? (MenuElement) o : null;
    }

    public int getMenuCount() {
        return getModel().size();
    }

    /**
     * Unlike removeAllMenus, it also disposes each MenuElement and does not reshow the popup.
     */
    void disposeAllMenus() {
        ListModel model = getModel();
        if (model != null) {
            for (int i = model.size() - 1; i >= 0; i--) {
                Object o = model.elementAt(i);
                if (o instanceof MenuElement) {
                    ((MenuElement) o).setContainer(null);
                    ((MenuElement) o).dispose();
                }
            }
            model.removeAllElements();
        }
    }

    /**
     * Hides first, so the stack and saved focus are restored while the list still exists; the
     * isDisposed check makes a second call do nothing.
     */
    public void dispose() {
        if (!isDisposed()) {
            if (isVisible()) {
                hidePopup();
            }
            disposeAllMenus();
            list.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT,
                    0));
            list.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT,
                    0));
            if (_listForDispose != null) {
                _listForDispose.dispose();
                _listForDispose = null;
            }
            list = null;
            invoker = null;
            listModel = null;
            remove(scrollPane);
            scrollPane.dispose();
            scrollPane = null;
            Recycler.recycle(ipoint);
            ipoint = null;
            super.dispose();
        }
    }

    /**
     * Returns whether the selection is cleared each time the popup menu is
     * shown
     *
     */
    public boolean getAutoClearSelection() {
        return autoClear;
    }

    /**
     * If true the selection of the popup menu is cleared each time it is
     * shown
     *
     * @param clear
     *            if the selection will be automatically cleared
     */
    public void setAutoClearSelection(boolean clear) {
        autoClear = clear;
    }

    /**
     * Both size queries set the empty label's visibility first, so it counts toward the size only
     * when there are no items and showEmptyLabel is true.
     */
    public Dimension getMinimumSize() {
        emptyLabel.setVisible(showEmptyLabel && getMenuCount() == 0);
        return super.getMinimumSize();
    }

    public Dimension getPreferredSize() {
        emptyLabel.setVisible(showEmptyLabel && getMenuCount() == 0);
        return super.getPreferredSize();
    }

    public boolean getShowEmptyLabel() {
        return showEmptyLabel;
    }

    /**
     * Does not revalidate; the change shows on the next size query, for example the next
     * showPopup.
     */
    public void setShowEmptyLabel(boolean show) {
        if (showEmptyLabel != show) {
            showEmptyLabel = show;
        }
    }

    /**
     * A reshow happens only if a different Font object is set while the popup is visible; the list
     * always receives the font too.
     */
    public void setFont(Font font) {
        boolean needReshow = this.font != font;
        super.setFont(font);
        if (list != null) {
            list.setFont(font);
        }
        if (needReshow && isVisible()) {
            reshowPopup();
        }
    }

    public void setRightToLeft(boolean rightToLeft) {
        if (list != null) {
            list.setRightToLeft(rightToLeft);
        }
        super.setRightToLeft(rightToLeft);
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Key action bound to the list's left or right arrow; it reads the outer popup's list and the
     * shared stack.
     */
    public class PopupExtraActions extends ActionImpl {

        public PopupExtraActions(int a) {
            action = a;
        }

        /**
         * Reports enabled only when the base action and the list are enabled and the key has
         * something to do.
         */
        public boolean isEnabled() {
            boolean result = super.isEnabled() && list.isEnabled();
            if (result) {
                switch (action) {
                    // LEFT needs at least two popups, so the left arrow never closes the bottom
                    // popup.
                    case LEFT:
                        result = popups.size() > 1;
                        break;
                    // RIGHT needs a selected, enabled menu item whose sub popup is hidden, or
                    // shown with no row selected.
                    case RIGHT:
                        Object value = list.getSelectedValue();
                        if (value instanceof MenuElement) {
                            MenuElement elem = (MenuElement) value;
                            result = elem.isMenu() && elem.isEnabled();
                            if (result) {
                                PPopupMenu menu = elem.getSubPopup();
                                PList lst = menu.getList();
                                result = (menu != null)
                                        && ((!menu.isVisible())
                                        || (lst != null && lst.getSelectedIndex() < 0));
                            }
                        } else {
                            result = false;
                        }
                        break;
                }
            }
            return result;
        }

        /**
         * LEFT closes only the topmost popup.
         */
        public void actionPerformed(ActionEvent e) {
            switch (action) {
                case LEFT:
                    if (popups.size() > 1) {
                        getLastPopupMenu().hidePopup();
                    }
                    break;
                // RIGHT opens the sub popup if needed, selects its first row and focuses its list;
                // that selection may in turn open the first row's own sub menu through the sub
                // popup's valueChanged.
                case RIGHT:
                    Object o = list.getSelectedValue();
                    if (o instanceof MenuElement) {
                        MenuElement p = (MenuElement) o;
                        if (p.isMenu()) {
                            if (!p.getSubPopup().isVisible() && p.isEnabled()) {
                                expandSubMenu(p);
                            }
                            PList menu = p.getSubPopup().getList();
                            menu.setSelectedIndex(0);
                            menu.requestFocus();
                        }
                    }
                    break;
            }
        }
        /**
         * LEFT or RIGHT, fixed at construction.
         */
        int action;
    }
}
