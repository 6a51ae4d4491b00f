package com.zalnoren.mbs.browser;

import com.zalnoren.mgui.PComponent;

/**
 * A provider is listed by category and display name. applyPerformed returns true only when the
 * settings were stored persistently. cancelPerformed returns the settings to the last applied
 * values. Single controls are fetched one at a time by index.
 */
public interface SettingsProvider {

    /**
     * Returns the name of the menu item associated with this Setting Provided
     * @return the name of the menu item
     */
    public String getCategory();
    
    /**
     * Returns the name of the sub - item associated with this SettingProvider
     * @return the name of the sub - item
     */
    public String getDisplayName();
    
    /*
     * Returns the root pcomponent that must be displayed as result
     * of exploring the a setting provider from the Browser setting.
     * @return the root component
     */
    public PComponent getComponent();
    
    /*
     * If in the PComponent there is only one control it can be returned.
     * In this case it should not be used for anything in the getComponent().
	 * @return the number of single controls
    */
    public int getSingleControlsCount();
    
    /**
     * Returns a PComponent from single controls returned from the getSingleControls()
	 * @param index the index of the component that should be obtained
	 * @return the component with the specified index 
     */
    public PComponent getSingleControl(int index);

    /**
     * Applies the currently set settings
	 * @return must return true if the configuration is saved persistently (so
     *         they can be applied on an application startup for example).
     *         Should return false otherwise.
     */
    public boolean applyPerformed();

    /**
     * "Reset" the settings to the last applied before canceling, e.g. return
     * the settings to the last applied.
     */
    public void cancelPerformed();
    
    /**
     * Called to refresh the GUI.
	 */
    public void refresh();

}
