package com.zalnoren.mgui;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An object that manages a set of buttons so that only one
 * of them can be <i>selected</i> at a time.
 * All types of buttons can be added to the same group in any combination,
 * though usually they have the same type. Note that this is different
 * than a <code>ButtonModel</code>, which keeps track of whether a single
 * button is selected.
 *
 */
public class ButtonGroup {
    
    protected Vector buttons = new Vector(3,2);
    private boolean isEnabled = true;
    /**
     * At most one button of the group, or null when none is selected.
     */
    AbstractButton selectedButton = null;

    /** Creates a new instance of ButtonGroup */
    public ButtonGroup() {
    }
    
    /**
     * Returns an <code>Enumeration</code> of the <code>AbstractButton</code>
     * objects added to this <code>ButtonGroup</code>.
     * 
     * @return an <code>Enumeration</code> of the <code>AbstractButton</code>
     *         objects added to the group.
     */
    public Enumeration getElements() {
        return buttons.elements();
    }
    
    /**
     * Returns the selected button.
     * 
     * @return the selected button.
     */
    public AbstractButton getSelected() {
        return selectedButton;
    }
    
    /**
     * Enables or disables all of the buttons added to the group.
     * 
     * @param enabled <code>true</code> if the buttons of the group have to
     *         be enabled; <code>false</code> otherwise.
     */
    public void setEnabled(boolean enabled) {
        // An unchanged flag returns early. Buttons enabled or disabled one by one keep their state
        // until the group flag actually flips.
        if (enabled == isEnabled) {
            return;
        }
        
        isEnabled = enabled;
        
        for (Enumeration e=getElements(); e.hasMoreElements() ;) {
            AbstractButton b = (AbstractButton)e.nextElement();
            b.setEnabled(isEnabled);
        }
    }
    
    /**
     * Selects or deselects a button.
     * 
     * @param b the <code>AbstractButton</code><code> </code>which state has
     *         to be choosen.
     * 
     * @param selected the new state of button <code>b</code>.
     */
    public void setSelected(AbstractButton b, boolean selected) {
        // Selecting another button deselects the previous one; the new button's own state is not
        // changed here. Deselecting the current button clears the selection. Any other call does
        // nothing.
        if (b != selectedButton && selected) {
            AbstractButton oldB = selectedButton;
            // The field is updated before the old button is told. If that button calls back with
            // setSelected(false), it is no longer the selection, and the call is a no-op.
            selectedButton = b;
            
            if (oldB != null) {
                oldB.setSelected(false);
            }
        } else if (b == selectedButton && !selected) {
            AbstractButton oldB = selectedButton;
            selectedButton = null;
            
            if (oldB != null) {
                oldB.setSelected(false);
            }
        }
    }
    
    /**
     * Returns whether a button is selected.
     * 
     * @return <code>true</code> if the button is selected; <code>false</code>
     *         otherwise.
     */
    public boolean isSelected(AbstractButton b) {
        return (b == selectedButton);
    }
    
    /**
     * Returns whether the group is enabled.
     * 
     * @return <code>true</code> if the group is enabled; <code>false</code>
     *          otherwise.
     */
    public boolean isEnabled() {
        return isEnabled;
    }
    
    /**
     * Adds the button to the group.
     * 
     * @param b the <code>AbstractButton</code> to add to the group.
     */
    public AbstractButton add(AbstractButton b) {
        buttons.addElement(b);
        
        // An already selected button becomes the selection only if the group has none; otherwise
        // it is deselected and the current selection stays.
        if (b.isSelected() && selectedButton == null) {
            selectedButton = b;
        } else if (b.isSelected()) {
            b.setSelected(false);
        }
        
        // Links the button's model back to this group.
        b.getModel().setGroup(this);
        
        return b;
    }
    
    /**
     * Removes the button from the group.
     * 
     * @param button the <code>AbstractButton</code> to remove from the group.
     */
    public AbstractButton remove(AbstractButton button) {
        // The model is detached from its group even if the button was not in the list.
        buttons.removeElement(button);
        
        if (button == selectedButton) {
            selectedButton = null;
        }
        
        button.getModel().setGroup(null);
        
        return button;
    }
    
    /** 
     * Finds the button with an assigned model and returns it.
     * 
     * @param model the <code>ButtonModel</code>.
     * 
     * @return the <code>AbstractButton</code> with assigned model or <code>null</code>
     *         if there's no button with this model in the current group.
     */
    protected AbstractButton findByModel(ButtonModel model) { 
        AbstractButton button = null;
        // Returns the first match in insertion order.
        for (Enumeration e=getElements(); e.hasMoreElements();) {
            button = (AbstractButton)e.nextElement();
            if (button.getModel() == model) {
                return button;
            }
        }
        
        return null;
    }
}
