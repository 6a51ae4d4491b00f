package com.zennotec.ipp.core.listeners;

public interface IProjectPropertyListener
{
    /**
     * Property IDs are consecutive ints, starting at 0, passed to projectPropertyChanged.
     */
    public static final int GROUP_ADDRESS_TYPE_CHANGED = 0;
    public static final int PROJECT_LANGUAGE_CHANGED = GROUP_ADDRESS_TYPE_CHANGED+1;

    /**
     * This method sends an event whenever a selected Project property was changed.
     */
    public void projectPropertyChanged(int propertyId);
}
