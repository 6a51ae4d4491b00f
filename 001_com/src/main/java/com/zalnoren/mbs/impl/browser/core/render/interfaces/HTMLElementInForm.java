package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mbs.impl.browser.core.render.HTMLFormElementImpl;

public interface HTMLElementInForm {
    /**
     * Returns the name of a submitted name-value
     * pair.
     * @param index - the index of the name
     * @return the name of a submitted name-value pair.
     */
    public String getNameByNumber(int index);
    
    /**
     * Returns the value of a submitted name-value
     * pair.
     * @param index - the index of the name
     * @return the value of a submitted name-value pair.
     */
    public String getValueByNumber(int index);
    
    /**
     * Returns the number of the submitted name-value pairs.
     * @return the number of the submitted name-value pairs.
     */
    public int getNumValues();    
    
    /**
     * Called on form reset.
     */
    public void reset();
    
    /**
     * Returns a reference to form, which the element is member of.
     * @return a reference to form
     */
    public HTMLFormElementImpl getForm();
}
