package com.zalnoren.mbs.impl.browser.core.render.interfaces;

import com.zalnoren.mgui.PComponent;

/**
 * An HTML element backed by a native component.
 */
public interface HTMLElementWithNative {
    /**
     * Initializes the native component in the given parent.
     * @param parent
     */
    public void init(PComponent parent);  
    
		
	/**
	 * Removes the native component from the given parent.
	 * @param parent
	 */
	public void removeNativeComponent(PComponent parent); 
    
		
	/**
	 * @return  the native component
	 */
	public PComponent getNativeComponent();    

		
	public void showNative();

		
	public void hideNative();    

}
