package com.zalnoren.mgui.event;

import com.zalnoren.mgui.PComponent;

import java.util.EventListener;

/**
 * The <code>MouseProxyController</code> interface must be implemented by
 * <code>PComponents</code> which want to control the behavior of their
 * children with respect to <code>MouseEvents</code>.
 * 
 */
public interface MouseProxyController extends EventListener {
	
	/**
	 * This method should decide on the supplied <code>MouseEvent</code>
	 * whether the target <code>PComponent</code> should get the event or
	 * its parent container.
	 *
	 * @param event the fired <code>MouseEvent</code>.
	 * @param comp the <code>PComponent</code> on which the event occured.
	 * @return <code>true</code> if the event should go to the target
	 * <code>PComponent</code>. <code>false</code> otherwise.
	 */
	public boolean canProxy(MouseEvent event, PComponent comp);
}
