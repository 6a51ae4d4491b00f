package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.gui.expand.DefaultExpandComposite;

import org.eclipse.swt.widgets.Composite;

/**
 * Interface describing an application object, placed on the panel.. this object should return the
 * controls so they can be placed on the screen
 * 
 * 
 */
public interface IApplication extends ICrossReference {

    /**
     * As an ICrossReference, every application is also an IObject and can be marked as cross
     * referenced on another panel.
     */
    public boolean isCompact();

    /**
     * The group in its default language; getLocalizedGroup falls back to this when no translation
     * exists.
     */
    public String getGroup();

    /**
     * This panel's group in the localized language. If no translation is present the default group
     * will be returned
     * 
     */

    public String getLocalizedGroup();

    public String getIppName();

    public void dispose();

    /**
     * Called to allow the application to create a button, basic label or even
     * custom robot/panel control This method will be called just once, after
     * the GUI object is loaded by the application engine. This method is called
     * for "always on" System also, only in this case the parent composite is
     * NULL!!! (Error log composite)
     * 
     * @param parent
     *            The parent composite into which this object should be created
     */
    public void createComponent(Composite parent);

    /**
     * Should return true if this objects demands a custom parameter editor,
     * false if not Some more advanced programming is needed if true is returned.
     * This will be called from the panel parameters code, just before displaying
     * the panel propeties. No other event will cause an editor to appear If not
     * used, the standard 'interesting' property will be used to enable/disable
     * the control
     * 
     * @return boolean
     */
    public boolean hasCustomEditor();

    public boolean isAlwaysPresent();

    /**
     * Returns true if the object is enabled (or disabled). When this method
     * returns true, the objects enabling property is tested to be set to 1.
     * This is done by the object owning the application, the core will not
     * anymore think about it.
     */
    public boolean isEnabled(IPanel object);

    /**
     * Names the property that the owning object tests for the value 1 when isEnabled returns true.
     */
    public String getEnablingProperty();

    /**
     * If this object returns an editor, this method must return a
     * DefaultExpandComposite
     * within which it wants to be editted
     * 
     * @param parent
     *            , the parent composite that will host ther editor
     * @param ipObj
     *            the object this application is running on
     * @return the editor for ths application,to be edited
     * 
     */
    public DefaultExpandComposite getParamsComposite(Composite parent, IObject ipObj);
}
