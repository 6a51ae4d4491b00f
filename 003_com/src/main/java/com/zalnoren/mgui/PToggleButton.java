package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.gfx.Image;

/**
 * A two-state button that keeps its selection state between presses.
 */

public class PToggleButton extends AbstractButton {
    
    public PToggleButton() {
        this(null, null, null, false);
    }

    public PToggleButton(String text) {
        this(text, null, null, false);
    }

    public PToggleButton(String text, Image icon, Image iconSelected, boolean selected) {
        // isCreated is false while the model, text and UI are set up, and becomes true only after
        // updateUI.
        isCreated = false;
        setModel(new ToggleButtonModel());
        model.setSelected(selected);
        init(text, icon, iconSelected, null, null);
        updateUI();
        isCreated = true;
    }
    
    public void updateUI() {
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));
    }

    public String getUIKey() {
        // Defaults to "ToggleButtonUI" on first use unless uiKey was already set.
        return (uiKey == null) ? (uiKey = "ToggleButtonUI") : uiKey;
    }
    
    /**
     * This class defines a toggle button model that adds the following
     * behavior to the ButtonModelImpl superclass:
     *  - it toggles the selection when an armed button is released;
     *  - it provides isSelected() behavior in terms of button's group.
     */
    
    public static class ToggleButtonModel extends ButtonModelImpl {
        
        public void setPressed(boolean pressed) {
            // Blocked, disabled or unchanged press states are ignored, so a repeated release never
            // toggles twice.
            if (isBlocked() || !super.isEnabled() || (this.isPressed() == pressed))
                return;
            
            boolean wasArmed = isArmed();

            // Selection flips only when an armed button is released. It flips before the pressed
            // state changes, and the action event is fired last.
            if (wasArmed && !pressed)
                setSelected(!isSelected());
            
            this.isPressed = pressed;
            super.fireStateChanged();
            
            if (!pressed && wasArmed) {
                super.fireActionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, super.getActionCommand(), getActionID(), 0));
            }
        }

        
        /**
         * Sets the selection state of the button.
         */
        
        public void setSelected(boolean selected) {
            // In a group, a button the group already reports as selected cannot be changed here.
            // The call returns without updating or notifying.
            if (group != null) {
                if (group.isSelected(getOwner()))
                    return;
                else
                    group.setSelected(getOwner(), selected);
            }
            this.isSelected = selected;
            super.fireStateChanged();
        }

        public boolean isSelected() {
            // In a group, the group's answer overrides the local field.
            if (group != null) {
                return group.isSelected(getOwner());
            }
            else
                return isSelected;
        }
    
    }   // End of PToggleButton.ToggleButtonModel.
    
}
