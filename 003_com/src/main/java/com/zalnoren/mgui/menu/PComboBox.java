/*
 * A drop-down selector built from a cell editor in the center, an arrow button on the east and a
 * popup menu holding a list. Pressing the arrow button (via stateChanged) or the registered open
 * keystroke calls showPopup, which sizes the popup from the combo width and look-and-feel outsets
 * and gives the list focus. A list action copies the chosen value into the editor and notifies
 * item and action listeners kept in listenerList. Up and down keystrokes step the list selection
 * without opening the popup. popupMenuEvent resets the button model when the popup closes, and
 * dispose detaches listeners and drops the popup.
 */
package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.ButtonModel;
import com.zalnoren.mgui.CellEditor;
import com.zalnoren.mgui.CellEditorImpl;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.ItemSelectable;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.CellEditorListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ItemEvent;
import com.zalnoren.mgui.event.ItemListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.PopupMenuEvent;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.list.ListModel;
import com.zalnoren.mgui.list.PList;

import java.util.Vector;

public class PComboBox extends PComponent implements ItemSelectable, ChangeListener, CellEditorListener, ActionListener, MouseListener {
    protected PPopupMenu comboPopup;
    protected CellEditorImpl comboEditor;
    private CellEditorImpl defaultEditor;
    protected PArrowButton comboButton;
    /**
     * Raised while popupMenuEvent resets the button model on close, so stateChanged ignores any
     * change events from that reset and cannot reopen the popup.
     */
    private boolean justClosePopup = false;
    public static final String OPEN_POPUP_CMD = "PComboBox.OpenPopup";
    public static final String SELECT_DOWN_CMD = "PComboBox.SelectDown";
    public static final String SELECT_UP_CMD = "PComboBox.SelectUp";
    /**
     * Filled by resetUISettings. Left and top shift the popup's origin, and right and bottom
     * enlarge its size in showPopup.
     */
    protected Insets popupOutsets;

    public PComboBox() {
        this(null);
    }

    public PComboBox(PPopupMenu menu) {
        this.setLayout(new BorderLayout());
        this.comboEditor = new CellEditorImpl();
        this.defaultEditor = this.comboEditor;
        // The default editor stays in edit mode, and losing focus cancels the edit, which reaches
        // editingCanceled and fires ACTION_ESCAPE.
        this.comboEditor.setAlwaysEdit(true);
        this.comboEditor.setCancelsOnFocusLost(true);
        this.comboEditor.addCellEditorListener(this);
        this.comboEditor.setNonEditableCursorVisible(this.comboEditor.getFocusBorder() != null);
        this.comboButton = new PArrowButton(5);
        this.comboButton.setAutoRepeat(false);
        this.comboButton.addChangeListener(this);
        this.comboButton.addMouseListener(this);
        this.comboButton.setRedirectDispatch(true);
        this.add(this.comboEditor, "Center");
        this.add(this.comboButton, "East");
        // A null menu gets a fresh popup, so comboPopup is non-null from here until dispose.
        this.comboPopup = menu == null ? new PPopupMenu() : menu;
        // The list selection is kept between openings, so up and down keys step from the last
        // chosen row.
        this.comboPopup.setAutoClearSelection(false);
        this.comboPopup.addPopupMenuListener(this);
        PList list = this.comboPopup.getList();
        list.setVisibleRowCount(5);
        list.setFitToVisibleRows(false);
        // List actions come back into actionPerformed under the list's own command strings and are
        // handled by its fall-through branch.
        list.addActionListener(this);
        list.setDragMaintained(true);
        // Registered for ancestors of the focused component so the keys work while the editor has
        // focus. actionPerformed compares commands by reference, so they must arrive as these
        // exact constants.
        this.registerKeyboardAction(this, OPEN_POPUP_CMD, KeyStroke.getKeyStroke(34, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.registerKeyboardAction(this, SELECT_DOWN_CMD, KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.registerKeyboardAction(this, SELECT_UP_CMD, KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0, false), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        this.resetUISettings();
    }

    public void updateUI() {
        super.updateUI();
        this.resetUISettings();
    }

    /**
     * Runs from the constructor and from updateUI. The null checks let it run when no popup or
     * list exists.
     */
    public void resetUISettings() {
        if (this.comboPopup != null) {
            PList list = this.comboPopup.getList();
            if (list != null) {
                list.setBackgroundImage(null);
            }
        }

        this.popupOutsets = LookAndFeel.getLookAndFeel().getInsets("PopupList", "Outsets");
    }

    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();
        if (actionCommand != null) {
            Object selectedValue;
            // Reference comparison matches only the constant objects registered in the
            // constructor. An equal string built elsewhere falls to the list branch.
            if (actionCommand == OPEN_POPUP_CMD) {
                if (!this.comboPopup.isVisible()) {
                    this.showPopup();
                }
            } else if (actionCommand != SELECT_DOWN_CMD && actionCommand != SELECT_UP_CMD) {
                selectedValue = this.comboPopup.getList().getSelectedValue();
                this.comboPopup.hidePopup();
                this.comboEditor.requestFocus();
                if (actionCommand.equals("PList.Enter")) {
                    this.comboEditor.setValue(selectedValue);
                    this.fireItemEvent(selectedValue);
                    this.fireActionPerformed("ACTION_ENTER");
                }

            } else {
                // Worked case: with no selection (index -1), DOWN selects row 0, while UP computes
                // -1 and returns without change. At the last row, DOWN returns as well.
                int step = actionCommand == SELECT_DOWN_CMD ? 1 : -1;
                PList list = this.comboPopup.getList();
                int rowCount = list.getRowCount();
                if (rowCount <= 0) {
                    return;
                }

                int selectedIndex = list.getSelectedIndex();
                if (selectedIndex + step < 0 || selectedIndex + step >= rowCount || selectedIndex + step == selectedIndex) {
                    return;
                }

                list.setSelectedIndex(selectedIndex + step);
                selectedValue = this.comboPopup.getList().getSelectedValue();
                this.comboEditor.setValue(selectedValue);
                this.fireItemEvent(selectedValue);
                // A non-editable combo commits each keyboard step at once. An editable one leaves
                // committing to the editor's own stop event.
                if (!this.isEditable()) {
                    this.fireActionPerformed("ACTION_ENTER");
                }
            }

        }
    }

    /**
     * Opens the popup only when it is hidden and the button is both armed and pressed. The model
     * is blocked until popupMenuEvent clears it on close.
     */
    public void stateChanged(ChangeEvent event) {
        if (!this.justClosePopup) {
            ButtonModel model = this.comboButton.getModel();
            if (!this.comboPopup.isVisible() && model.isArmed() && model.isPressed()) {
                this.comboButton.getModel().setBlocked(true);
                this.showPopup();
            }
        }
    }

    /**
     * Clearing the preferred size first makes getPreferredSize report the popup's natural height.
     * Example: combo 120 by 20, outsets left 2, top 1, right 4, bottom 3, natural height 80 gives
     * a 124 by 83 popup placed at (-2, 19).
     */
    protected void showPopup() {
        this.comboPopup.setPreferredSize(null);
        Dimension dimension = Dimension.getDimension(this._bounds.width + this.popupOutsets.right, this.comboPopup.getPreferredSize().height + this.popupOutsets.bottom);
        this.comboPopup.setPreferredSize(dimension);
        Recycler.recycle(dimension);
        this.comboPopup.showPopup(this, -this.popupOutsets.left, this._bounds.height - this.popupOutsets.top);
        this.comboPopup.getList().requestFocus();
    }

    /**
     * ID 0 is handled as the popup opening: the button then forwards its input to the list, so a
     * press on the button can carry on into the list. Any other ID is handled as closing.
     */
    public void popupMenuEvent(PopupMenuEvent event) {
        super.popupMenuEvent(event);
        if (event.getID() == 0) {
            this.comboButton.setRedirectInput(this.comboPopup.getList());
        } else {
            this.justClosePopup = true;
            ButtonModel model = this.comboButton.getModel();
            model.setBlocked(false);
            model.setArmed(false);
            model.setPressed(false);
            this.comboButton.setRedirectInput(null);
            // After closing, the button is told to ignore mouse events.
            this.comboButton.setIgnoreMouseEvent(true);
            this.justClosePopup = false;
        }

    }

    public ListModel getModel() {
        return this.comboPopup.getModel();
    }

    public CellEditor getEditor() {
        return this.comboEditor;
    }

    /**
     * Throws IllegalArgumentException for any other editor type. The built-in editor is disposed
     * the first time it is replaced. Later editors are only removed. The constructor's editor
     * settings are not applied to the new editor.
     */
    public void setEditor(CellEditor editor) {
        if (!(editor instanceof CellEditorImpl)) {
            throw new IllegalArgumentException("The new cell editor is not instance of CellEditorImpl!");
        } else {
            this.comboEditor.removeCellEditorListener(this);
            this.remove(this.comboEditor);
            if (this.comboEditor == this.defaultEditor) {
                this.comboEditor.dispose();
                this.defaultEditor = null;
            }

            this.comboEditor = (CellEditorImpl)editor;
            this.comboEditor.addCellEditorListener(this);
            this.add(this.comboEditor, "Center");
        }
    }

    public PPopupMenu getPopupMenu() {
        return this.comboPopup;
    }

    /**
     * Returns false after dispose, since comboPopup is then null.
     */
    public boolean isPopupVisible() {
        return this.comboPopup != null ? this.comboPopup.isVisible() : false;
    }

    /**
     * Unlike showPopup, the size uses the plain component width and natural height, with no
     * outsets added. A visible popup is reshown in place, and a hidden one is opened.
     */
    public void reshowPopup() {
        if (this.comboPopup != null) {
            this.comboPopup.setPreferredSize(null);
            Dimension dimension = Dimension.getDimension(this.getWidth(), this.comboPopup.getPreferredSize().height);
            this.comboPopup.setPreferredSize(dimension);
            Recycler.recycle(dimension);
            if (this.comboPopup.isVisible()) {
                this.comboPopup.reshowPopup();
            } else {
                this.comboPopup.showPopup(this, -this.popupOutsets.left, this.getHeight() - this.popupOutsets.top);
            }

            this.comboPopup.getList().requestFocus();
        }
    }

    /**
     * Always updates the editor and fires an item event, even when the index clears the selection
     * and the value is null.
     */
    public void setSelectedItemIndex(int index) {
        this.comboPopup.getList().setSelectedIndex(index);
        Object selectedValue = this.comboPopup.getList().getSelectedValue();
        this.comboEditor.setValue(selectedValue);
        this.fireItemEvent(selectedValue);
    }

    public int getSelectedItemIndex() {
        return this.comboPopup.getList().getSelectedIndex();
    }

    /**
     * Replacing the data resets the selection to -1, which also pushes the cleared value into the
     * editor and fires an item event.
     */
    public void setListData(Object[] items) {
        this.getModel().setListData(items);
        this.setSelectedItemIndex(-1);
    }

    public void setListData(Vector items) {
        this.getModel().setListData(items);
        this.setSelectedItemIndex(-1);
    }

    /**
     * Copies the model's elements into a new Vector, so adding to or removing from the result
     * leaves the model unchanged.
     */
    public Vector getListData() {
        ListModel model = this.getModel();
        int size = model.size();
        Vector data = new Vector(size);

        for(int i = 0; i < size; ++i) {
            data.addElement(model.elementAt(i));
        }

        return data;
    }

    /**
     * Sets only the editor. The list selection is unchanged and no item event fires.
     */
    public void setEditorValue(Object value) {
        this.comboEditor.setValue(value);
    }

    public Object getEditorValue() {
        return this.comboEditor.getValue();
    }

    public Object[] getSelectedObjects() {
        return this.comboPopup.getList().getSelectedValues();
    }

    public void addItemListener(ItemListener listener) {
        this.listenerList.add(ItemListener.class, listener);
    }

    public void removeItemListener(ItemListener listener) {
        this.listenerList.remove(ItemListener.class, listener);
    }

    /**
     * listenerList stores class and listener pairs, so walking back by two from the end notifies
     * the most recently added listener first. Each call is caught on its own so one failing
     * listener does not stop the rest; failures are logged only in debug builds.
     */
    protected void fireItemEvent(Object item) {
        ItemEvent event = new ItemEvent(this, 0, item, ItemEvent.SELECTED);
        Object[] listeners = this.listenerList.getListenerList();

        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null && listeners[i] == ItemListener.class) {
                try {
                    ((ItemListener)listeners[i + 1]).itemStateChanged(event);
                } catch (Throwable e) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", e);
                    }
                }
            }
        }

    }

    public void addActionListener(ActionListener listener) {
        this.listenerList.add(ActionListener.class, listener);
    }

    public void removeActionListener(ActionListener listener) {
        this.listenerList.remove(ActionListener.class, listener);
    }

    /**
     * Uses the same pairwise reverse walk and per-listener catch as fireItemEvent.
     */
    protected void fireActionPerformed(String command) {
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command, this.getActionID(), 0);
        Object[] listeners = this.listenerList.getListenerList();

        for(int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] != null && listeners[i] == ActionListener.class) {
                try {
                    ((ActionListener)listeners[i + 1]).actionPerformed(event);
                } catch (Throwable e) {
                    if (Env.DEBUG) {
                        PGUIUtilities.log(1, "", e);
                    }
                }
            }
        }

    }

    /**
     * An editor stop is reported as ACTION_ENTER, the same command the list and keyboard paths
     * use.
     */
    public void editingStopped(ChangeEvent event) {
        this.fireActionPerformed("ACTION_ENTER");
    }

    public void editingCanceled(ChangeEvent event) {
        this.fireActionPerformed("ACTION_ESCAPE");
    }

    /**
     * The editor and button are updated only when the enabled state really changed.
     */
    public void setEnabled(boolean enabled) {
        boolean wasEnabled = this.isEnabled();
        super.setEnabled(enabled);
        if (wasEnabled != this.isEnabled()) {
            this.comboEditor.setEnabled(enabled);
            this.comboButton.setEnabled(enabled);
        }

    }

    /**
     * Editability belongs to the current editor, so it is lost when setEditor swaps in an editor
     * with a different setting.
     */
    public void setEditable(boolean editable) {
        CellEditor editor = this.getEditor();
        if (editor != null) {
            editor.setEditable(editable);
        }

    }

    public boolean isEditable() {
        CellEditor editor = this.getEditor();
        return editor != null ? editor.isEditable() : false;
    }

    /**
     * The isDisposed check makes repeated calls do nothing. The popup is disposed and set to null,
     * so later calls that use comboPopup directly need a live combo.
     */
    public void dispose() {
        if (!this.isDisposed()) {
            if (this.comboEditor != null) {
                this.comboEditor.removeCellEditorListener(this);
            }

            this.defaultEditor = null;
            if (this.comboButton != null) {
                this.comboButton.removeChangeListener(this);
            }

            if (this.comboPopup != null) {
                PList list = this.comboPopup.getList();
                if (list != null) {
                    list.removeActionListener(this);
                }

                this.comboPopup.removePopupMenuListener(this);
                this.comboPopup.dispose();
                this.comboPopup = null;
            }

            this.popupOutsets = null;
            this.unregisterKeyboardAction(KeyStroke.getKeyStroke(34, 0, false));
            super.dispose();
        }
    }

    public void mouseClicked(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
    }

    /**
     * The release point is converted into the list parent's coordinates. A release over the button
     * or outside the popup ends input redirection and consumes the event. A release inside the
     * popup keeps the redirect so the list receives it.
     */
    public void mouseReleased(MouseEvent event) {
        Point point = event.getPoint();
        PComponent popupParent = this.comboPopup.getList().getParent();
        Point popupPoint = PGUIUtilities.convertPoint(this.comboButton, point, popupParent);
        boolean insidePopup = popupPoint.x >= 0 && popupPoint.x <= popupParent.getWidth() && popupPoint.y >= 0 && popupPoint.y <= popupParent.getHeight();
        // Stop redirecting input when released over the button or outside the popup
        if (point.x >= 0 && point.x <= this.comboButton.getWidth() && point.y >= 0 && point.y <= this.comboButton.getHeight() || !insidePopup) {
            this.comboButton.setRedirectInput(null);
            event.consume();
        }

        // Both points go back to the Recycler pool once the bounds checks are done.
        Recycler.recycle(popupPoint);
        Recycler.recycle(point);
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    /**
     * The change is tested before super.setFont replaces this.font. The popup and editor always
     * get the font, but layout and repaint run only when the font reference differs.
     */
    public void setFont(Font font) {
        boolean changed = this.font != font;
        super.setFont(font);
        if (this.comboPopup != null) {
            this.comboPopup.setFont(font);
        }

        if (this.comboEditor != null) {
            this.comboEditor.setFont(font);
        }

        if (changed) {
            this.revalidate();
            this.repaint();
        }

    }

    /**
     * Children are switched before this component's own setting is applied.
     */
    public void setRightToLeft(boolean rightToLeft) {
        if (this.comboPopup != null) {
            this.comboPopup.setRightToLeft(rightToLeft);
        }

        if (this.comboEditor != null) {
            this.comboEditor.setRightToLeft(rightToLeft);
        }

        super.setRightToLeft(rightToLeft);
    }
}
