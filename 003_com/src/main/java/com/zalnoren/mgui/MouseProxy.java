package com.zalnoren.mgui;

import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseProxyController;

/**
 * An interface used to get the component that should process the
 *  <code>MouseEvent</code>'s
 */

public interface MouseProxy {

    /**
     * Picks the component that should handle the event. This may differ from the component under
     * the pointer.
     */
    public PComponent getTarget(MouseEvent event);

    public void addMouseProxyController(MouseProxyController controller);

    public void removeMouseProxyController(MouseProxyController controller);

}
