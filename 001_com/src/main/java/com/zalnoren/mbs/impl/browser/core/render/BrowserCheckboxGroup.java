package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.ButtonGroup;

import java.util.Vector;

/**
 *  Delegating class to be used instead of the ButtonGroup class
 *  in order to hold the CHECKED/NOT_CHECKED states of the radiobutton's
 *  group.
 */

public class BrowserCheckboxGroup {

    /**
     * Grows in step with the group: add puts the input element here and its button in the group,
     * so item(i) is the i-th element added.
     */
    Vector items = new Vector();
    private ButtonGroup group;
    
    public BrowserCheckboxGroup(ButtonGroup group) {
        super();
        this.group = group;
    }
    
    public ButtonGroup getGroup(){
        return group;
    }
    
    public void add(HTMLInputElementImpl c, AbstractButton b  ) {
        items.addElement(c);
        group.add( b );
    }
    
    /**
     * Only items is cleared, and the ButtonGroup is kept. Afterwards items is null, so add and
     * item throw NullPointerException.
     */
    public void destroyed() {
        items.removeAllElements();
        items = null;
    }

    /**
     * @param _i index of the input element
     * @return the input element at the given index
     */
    public Object item( int _i ) {
        return items.elementAt(_i);
    }
}
