/*
 * Mirrors an Action onto a button and forwards events to it. setLinkedAction first copies the
 * action's enabled flag, icon, disabled icon, text and visibility onto the button, then registers
 * for later property changes. propertyChange maps each "Action." key to the matching button
 * setter. stateChanged and actionPerformed re-fire through the button's own fire methods. The
 * target button must be set before a non-null action is linked; the constructor does this.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Image;

/**
 * This class is used to synchronize the properties of an <code>AbstractButton</code>
 * with the properties of the bound <code>Action</code>.
 *
 */
public class ButtonController
implements ActionListener, ChangeListener, PropertyChangeListener {
    
    AbstractButton button;
    
    Action currentAction;
    
    public ButtonController(AbstractButton button) {
        setTarget(button);
    }
    
    public void actionPerformed(ActionEvent e) {
        // Auto-repeat buttons are skipped here, so this path raises no action event for them.
        if (!button.isAutoRepeat()) {
            button.fireActionPerformed(null);
        }
    }
    
    public void stateChanged(ChangeEvent changeevent) {
        button.fireStateChanged();
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        // Keys other than the five handled below are ignored.
        String property = e.getPropertyName();
        
        // text
        if (property.equals("Action.text")) {
            String newText = (String) e.getNewValue();
            button.setText(newText);
        // enabled
        } else if (property.equals("Action.enabled")) {
            Boolean state = (Boolean) e.getNewValue();
            button.setEnabled(state.booleanValue());
        // icon
        } else if (property.equals("Action.icon")) {
            Image newIcon = (Image) e.getNewValue();
            button.setIcon(newIcon);
            // Icon changes can alter the button's size, so layout is invalidated before
            // repainting; this is also done for the disabled icon.
            button.invalidate();
            button.repaint();
        // disabled button icon
        } else if (property.equals("Action.disabledIcon")) {
            Image newDisabledIcon = (Image) e.getNewValue();
            button.setDisabledIcon(newDisabledIcon);
            button.invalidate();
            button.repaint();
        // visible
        } else if (property.equals("Action.visible")) {
            Boolean state = (Boolean) e.getNewValue();
            button.setVisible(state.booleanValue());
        }
    }
    
    public AbstractButton getTarget() {
        return button;
    }
    
    public void setTarget(AbstractButton target) {
        button = target;
    }
    
    public Action getLinkedAction() {
        return currentAction;
    }
    
    public void setLinkedAction(Action source) {
        // Relinking the same action returns early, so it never registers twice.
        if (currentAction == source) {
            return;
        }
        
        // The old action is detached first, so its later changes no longer reach this button.
        if (currentAction != null) {
            currentAction.removePropertyChangeListener(this);
        }
        
        currentAction = source;
        
        // Linking null only detaches; the button keeps whatever values it was last given.
        if (source != null) {
            button.setEnabled(source.isEnabled());
            button.setIcon(source.getIcon());
            button.setDisabledIcon((Image)
                        source.getValue("Action.disabledIcon"));
            button.setText(source.getText());
            button.setVisible(source.isVisible());
            source.addPropertyChangeListener(this);
        }
    }
}
