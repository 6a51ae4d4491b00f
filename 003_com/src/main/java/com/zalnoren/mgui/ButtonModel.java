package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeListener;

/**
 * Defines the modules for buttons such as <code>PButton, PRadioButton
 * and PCheckBox</code>. This interface is used internally in the
 * abstract implementation UI of <code>AbstractButton</code> but it may
 * also be used directly. Architecturally, this class represents the data
 * model for any button like a component with two states (pushed and not
 * pushed/selected and not selected). A separate model is necessary to 
 * support groups (<code>ButtonGroup</code>), where only one component
 * in a group (of radio buttons) can be in the selected state. The state
 * of the model is manifested in the look of the button.
 * 
 */

public interface ButtonModel {
    
    /**
     * Returns the state of the mnemonic button.
     * 
     * @return the mnemonic or 0 if there is no mnemonic.
     */
    int getMnemonic();
    
    /**
     * Returns the button's action command.
     * 
     * @return the <code>String</code> command.
     */
    String getActionCommand();
    
    /**
     * Returns the component which is the owner of the button.
     *
     * @return the <code>AbstractButton</code> which is the owner.
     */
    AbstractButton getOwner();
    
    /**
     * Associates the <code>ButtonGroup</code>.
     * 
     * @param bg the <code>ButtonGroup</code>.
     */
    void setGroup(ButtonGroup bg);
 
    
    /**
     * Sets the <code>AbstractButton</code> which represents the owner of the model.
     * 
     * @param b the <code>AbstractButton</code> which represents the owner
     *          of the model.
     */
    void setOwner(AbstractButton b);
    
    /**
     * Sets the button model to be "armed".
     * Used to preset the state of the button before it's actually deployed.
     * 
     * @param b sets the button to "armed" if <code>true</code>; <code>false</code>
     *          otherwise.
     */
    void setArmed(boolean b);
    
    /**
     * Sets the button model to be selected.
     * 
     * @param sm sets the button model selected if <code>true</code>; <code>false</code>
     *          otherwise.
     */
    void setSelected(boolean sm);
    
    /**
     * Enables or disables the button.
     * 
     * @param b the button is enabled if <code>true</code>; otherwise
     *          the button is disabled.
     */
    void setEnabled(boolean b);
    
    /**
     * Sets the "pressed" state
     * 
     * @param b the button is pressed if <code>true</code>; <code>false</code>
     *          otherwise.
     */
    void setPressed(boolean b);
    
    /**
     * Sets the button mnemonic.
     * 
     * @param key the mnemonic to be set to this button.
     */
    void setMnemonic(int key);
    
    /**
     * Specifies whether the <code>ButtonModel</code> associated with a button 
     * has to have shadow.
     * 
     * @param shadow the shadow effect must be showed if <code>true</code> 
     *          otherwise it won't be showed.
     */
    void setShadowed(boolean shadow);
    
    /**
     * Sets the report action command produced by the button.
     * 
     * @param s the <code>String</code> action command.
     */
    void setActionCommand(String s);
    
    /**
     * Indicates partial commitment towards the "pushed" state
     * 
     * @return the button state: <code>true</code> if "armed"; <code>false</code>
     *        otherwise.
     */
    boolean isArmed();
    
    /**
     * Indicates whether the button is selected.
     * 
     * @return the button state: <code>true</code> if selected; <code>false</code>
     *        otherwise.
     */
    boolean isSelected();
    
    /**
     * Indicates whether the button is enabled.
     * 
     * @return the button state: <code>true</code> if enabled; <code>false</code>
     *        otherwise.
     */
    boolean isEnabled();
    
    /**
     * Indicates whether the button is pressed.
     * 
     * @return the button state: <code>true</code> if pressed; <code>false</code>
     *        otherwise.
     */
    boolean isPressed();
    
    /**
     * Indicates whether the <code>ButtonModel</code> associated with a button
     * has to have shadow around it.
     * 
     * @return  <code>true</code> if the button has to have shadow around it;
     *          <code>false</code> otherwise.
     */
    boolean isShadowed();
    
    /**
     * Adds an <code>ActionListener</code> listener to the model.
     * 
     * @param l the listener to add.
     */
    void addActionListener(ActionListener l);
    
    /**
     * Adds a <code>ChangeListener</code> listener to the model.
     * 
     * @param l the listener to add.
     */
    void addChangeListener(ChangeListener l);
    
    /**
     * Removes an <code>ActionListener</code> listener from the model.
     * 
     * @param l the listener to remove.
     */
    void removeActionListener(ActionListener l);
    
    /**
     * Removes a <code>ChangeListener</code> listener from the model.
     * 
     * @param l the listener to remove.
     */
    void removeChangeListener(ChangeListener l);
    
    /**
     * Sets the blocked state of the model. If it's blocked - no action can be performed.
     * 
     * @param mode <code>true</code> to block (no action is allowed), <code>false</code>
     *             to unblock (actions are allowed).
     */
    void setBlocked(boolean mode);
    
    /**
     * Returns the blocked state of the model.
     * 
     * @return <code>true</code> if blocked (no action is allowed), <code>false</code>
     *             if unblocked (actions are allowed).
     * 
     */
    boolean isBlocked();
    
    /**
     * Returns the numeric action ID that the model puts into each ActionEvent it fires, next to
     * the action command.
     */
    int getActionID();
    
    /**
     * Sets the action ID carried by ActionEvents fired after this call. It does not touch the
     * armed, pressed or selected state.
     */
    void setActionID(int id);
}
