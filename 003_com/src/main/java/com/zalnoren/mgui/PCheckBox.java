package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Check box implementation. Check boxes are <code>PToggleButton</code>'s with different
 * default look. This class defines default behavior of check boxes.
 * 
 * @see PToggleButton
 */

public class PCheckBox extends PToggleButton {

    /**
     * Read once when the class loads, so changing the system property later has no effect.
     */
    static final boolean BUTTON_STRETCH = Boolean.getBoolean("mgui.button.stretch");

    /**
     * Creates an initially unselected check box button with no text and no icon.
     *
     */

    public PCheckBox() {
        this(null, null, null, false);
    }

    /**
     * Creates a check box with the name, icons and selected state (if present)
     * from the Action passed in.
     */

    public PCheckBox(Action action) {
        this(action == null ? null : action.getText(),
            action == null ? null : action.getIcon(),
            null, false);
        setLinkedAction(action);
    }

    /**
     * Creates an initially unselected check box with text.
     *
     */

    public PCheckBox(String text) {
        this(text, null, null, false);
    }

    /**
     * Creates a check box with text and specified icons and initial state.
     * @param text the text.
     * @param icon the icon displayed for unselected state.
     * @param selectedIcon the icon displayed for selected state
     * @param selected the inital state.
     */

    public PCheckBox(String text, Image icon, Image selectedIcon, boolean selected) {
        super(text, icon, selectedIcon, selected);
        // isCreated is cleared again while the check-box defaults are applied and the UI is
        // refreshed.
        isCreated = false;
        setBorderPainted(false);
        // Alignment constant 2 is passed as it stands.
        setHorizontalAlignment(2);
        updateUI();
        isCreated = true;
    }

    /**
     * Returns the UIKey for the <code>PCheckBox</code> which is "CheckBoxUI".
     */

    public String getUIKey() {
        if (uiKey == null) {
            uiKey = "CheckBoxUI";
        }
        return uiKey;
    }

    public boolean contains(int x, int y) {
        Rectangle iconRect = getIconRect();
        Rectangle textRect = getTextRect();
        // When stretching is off, only points inside both the component and either the icon or
        // text area count as hits. Clicks on empty space are ignored.
        try {
            return BUTTON_STRETCH
                ? super.contains(x, y)
                : (super.contains(x, y)
                    && (iconRect.contains(x, y) || textRect.contains(x, y)));
        } finally {
            Rectangle.recycle(iconRect);
            Rectangle.recycle(textRect);
        }
    }

}
