package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.properties.PropertyDescriptor;

/**
 * If a class implements this interface, then the gui
 * treats it as an object that can have a link
 */
public interface ILinkContainer
{

    /**
     * @return The property descriptor of the icon indicating a link is present for the object.
     */
    public PropertyDescriptor getLinkIconPd(IObject object);


    /**
     * @return The property descriptor of the icon indicating a link is active for the object.
     */
    public PropertyDescriptor getActiveIconPd(IObject object);

}
