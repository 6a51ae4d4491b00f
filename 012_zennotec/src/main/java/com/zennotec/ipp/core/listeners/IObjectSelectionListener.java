package com.zennotec.ipp.core.listeners;

import com.zennotec.ipp.core.objects.IObject;

/**
 * Listener interface for receiving notifications of selected {@link IObject} objects.
 *
 */
public interface IObjectSelectionListener {
    /**
     * Select the given {@link IObject} instances.
     *
     * @param objs The {@link IObject} instances whose properties should be displayed.
     */
    public void objectsSelected(IObject[] objs);
}
