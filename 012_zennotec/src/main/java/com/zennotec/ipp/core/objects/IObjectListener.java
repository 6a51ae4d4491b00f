package com.zennotec.ipp.core.objects;

/**
 * Called synchronously by IObjectEventDispatcher while it holds its class lock.
 */
public interface IObjectListener
{
    /**
     *  Called by IObject's when an event occurs within
     * their internal state.
     */
    public void iObjectStateChanged(IObjectEvent obj);
}
