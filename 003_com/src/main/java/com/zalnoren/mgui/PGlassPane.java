package com.zalnoren.mgui;

import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseProxyController;
import com.zalnoren.mgui.gfx.Point;

/**
 * This class provides the obligations and common functionality of a glass pane 
 * component. A glass pane is an area that is put on top of the other content 
 * of a frame, usually for the purpose of catching mouse events from the user. 
 * The glass pane passes mouse events to controllers 
 * (objects that implement the {@link com.zalnoren.mgui.event.MouseProxyController MouseProxyController} 
 * interface) that are registered using the {@link #addMouseProxyController(MouseProxyController) addMouseProxyController} 
 * method. PGlassPane also takes care of forwarding the mouse events to the content 
 * components via retargeting the events depending on the {@link #getTarget target} 
 * returned by the glass pane.
 */
public class PGlassPane extends PComponent implements MouseProxy {
	private PComponent oldTarget = null;
	private MouseEvent oldEvent = null;
	private boolean vis = true;
	private int oldID = 0;
	private MouseEvent cachedTargetME;
	private PComponent cachedTarget;
	/**
	 * This is read once per instance from the system property mgui.glasspane.debug. It enables
	 * console tracing of received and retargeted events.
	 */
	boolean DEBUG = Boolean.getBoolean("mgui.glasspane.debug");
	protected boolean changeTargetOnExit = false;

	/**
	 * Constructs an instance of PGlassPane.
	 */
	public PGlassPane() {
		setRequestFocusEnabled(false);
	}

	/**
	 * Returns <code>true</code> if the <code>target</code> component will be changed
	 * on a mouse-out event. Otherwise returns <code>false</code>.
	 * 
	 * @return 	<code>true</code> if the <code>target</code> component will be changed
	 * 			on a mouse-out event; otherwise returns <code>false</code>.
	 */
	public boolean isChangeTargetOnExit() {
		return changeTargetOnExit;
	}

	/**
	 * Sets the <code>isChangeTargetOnExit</code> property.
	 * 
	 * @param isChangeTargetOnExit 	boolean value to be set as a new 
	 * 								value of the <code>isChangeTargetOnExit</code> property.
	 */
	public void setChangeTargetOnExit(boolean isChangeTargetOnExit) {
		this.changeTargetOnExit = isChangeTargetOnExit;
	}

	/**
	 * Processes an <code>MouseEvent</code> event. 
	 * 
	 * @param event the mouse event
	 */
	protected void processMouseEvent(MouseEvent event) {
		// While controllers and dispatch run, contains reports false, so any hit test made in the
		// meantime skips the pane. vis is restored on both paths before the default processing
		// runs.
		vis = false;
		if (!fireProxyMouseEvent(event)) {
			vis = true;
			super.processMouseEvent(event);
		} else
			vis = true;
	}

	/**
	 * Processes a <code>MouseMotionEvent</code> event. 
	 * 
	 * @param event the mouse-motion event
	 */
	protected void processMouseMotionEvent(MouseEvent event) {
		vis = false;
		if (!fireProxyMouseEvent(event)) {
			vis = true;
			super.processMouseMotionEvent(event);
		} else
			vis = true;
	}

	public PComponent getComponentAt(int x, int y) {
		// the glass pane reports no child components
		return null;
	}

	/**
	 * Returns the <code>target</code> component to receive mouse events.
	 * 
	 * @param event the mouse event
	 * @return 		the <code>target</code> component to receive mouse events
	 */
	public PComponent getTarget(MouseEvent event) {
		// Return cached target if event is the same and it has been retargeted.
		if (event == cachedTargetME)
			return cachedTarget;
		// The cache is keyed by the identity of the event object. Repeated lookups for one event
		// reuse the result without another hit test, for example fireProxyMouseEvent followed by
		// setVisible with the same oldEvent.
		cachedTargetME = event;
		// determine the event-type and find the target component
		int id = event.getID();
		// special case: keep the current target for these event ids
		if (!changeTargetOnExit && oldTarget != null && (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_ENTERED
				|| id == MouseEvent.MOUSE_EXITED || id == MouseEvent.MOUSE_PRESSED)) {
			// While a target is held and changeTargetOnExit is false, events with ids 506, 504,
			// 505 and 501 stay with that target instead of going to whatever lies under the
			// pointer.
			cachedTarget = oldTarget;
			return oldTarget;
		}
		// this is a bit expensive - you have been warned
		PComponent target = getParent();
		Point pt = PGUIUtilities.convertPoint(this, event.getX(), event.getY(), target);
		// Hide the pane from hit testing so the deepest-component search looks through it to the
		// content below.
		boolean prevVis = vis;
		vis = false;
		PComponent newTarget = PGUIUtilities.getDeepestComponentAt(target, pt.x, pt.y);
		vis = prevVis;
		// The pane itself and disposed components are never returned as the target. Otherwise
		// retargeting could dispatch back into this pane or into a dead component.
		if (newTarget == this || newTarget != null && newTarget.isDisposed())
			newTarget = null; // prevent cycle
		cachedTarget = newTarget;
		// pt goes back to the Recycler and must not be read after this.
		Recycler.recycle(pt);
		return newTarget;
	}

	/**
	 * Adds the specified <code>MouseProxyController</code> to receive mouse events. 
	 * 
	 * @param listener the <code>MouseProxyController</code> that is to be added
	 */
	public void addMouseProxyController(MouseProxyController listener) {
		// The listener list holds (type, listener) pairs. The type key is the controller Class,
		// loaded once and cached in the static field.
		listenerList.add((mouseProxyControllerClass == null) ? (mouseProxyControllerClass = loadClass("com.zalnoren.mgui.event.MouseProxyController"))
				: mouseProxyControllerClass, listener);
	}

	/**
	 * Removes a <code>MouseProxyController</code> from the mouse event receiver list. 
	 * 
	 * @param listener the <code>MouseProxyController</code> that is to be removed
	 */
	public void removeMouseProxyController(MouseProxyController listener) {
		listenerList.remove((mouseProxyControllerClass == null) ? (mouseProxyControllerClass = loadClass("com.zalnoren.mgui.event.MouseProxyController"))
				: mouseProxyControllerClass, listener);
	}

	/**
	 * Shows or hides PGlassPane.<p>
	 * When hiding while the last event had id 501, an event with id 502 is
	 * retargeted to the target component of that event.
	 * 
	 * @param comp	<code>true</code> to show the GlassPane, <code>false</code> to hide it
	 */
	public void setVisible(boolean comp) {
		// Hiding after an accepted event with id 501 sends id 502 to that event's target. It then
		// clears the target directly, so no 505 is sent.
		if (oldEvent != null && !comp && oldEvent.getID() == MouseEvent.MOUSE_PRESSED) {
			oldTarget = getTarget(oldEvent);
			if (oldTarget != null) {
				retargetMouseEvent(MouseEvent.MOUSE_RELEASED, oldEvent);
				oldTarget = null;
			}
		}
		super.setVisible(comp);
	}

	/**
	 * Fires the mouse event.
	 * 
	 * @param event The mouse event
	 * @return Returns true if the mouse event was accepted and passed to a receiver; else returns false.
	 */
	protected boolean fireProxyMouseEvent(MouseEvent event) {
		if (DEBUG)
			System.out.println("   RECEIVED    " + event);

		boolean res = true;
		Object[] listeners = listenerList.getListenerList();
		// determine the event-type and find the target component
		int id = event.getID();
		// An id 501 right after id 506 first clears the target, which sends 505 to the old one,
		// and is then routed as usual.
		if (oldID == MouseEvent.MOUSE_DRAGGED && id == MouseEvent.MOUSE_PRESSED) {
			// reset the current mouse target
			setMouseTarget(null, event);
		} else if (id == MouseEvent.MOUSE_RELEASED && !changeTargetOnExit && oldTarget != null) {
			// Any controller returning false for the held target cancels the retargeted 502. A
			// controller that throws counts as accepting.
			boolean test = true;
			// Pairs are scanned from the end, so the last added controller is asked first.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == null)
					continue;
				if (listeners[i] != ((mouseProxyControllerClass == null) ? (mouseProxyControllerClass = loadClass("com.zalnoren.mgui.event.MouseProxyController"))
						: mouseProxyControllerClass)) continue;
				try {
					if (!((MouseProxyController) listeners[i + 1]).canProxy(event, oldTarget) && test) {
						test = false;
						break; // this way the event will not be retargeted
					}
				} catch (Throwable e) {
					if (Env.DEBUG)
						PGUIUtilities.log(1, "", e);
				}
			}
			if (test)
				retargetMouseEvent(MouseEvent.MOUSE_RELEASED, event);
			// The target is cleared, which sends 505 to it, and true is returned so the pane's own
			// processing is skipped. oldID is left as it was and oldEvent is cleared.
			setMouseTarget(null, event);
			oldEvent = null;
			return true;
		}
		
		PComponent newTarget = getTarget(event);

		// oldID records only events that reach the routing below.
		oldID = id;
		// check if any of the mouse proxy controllers rejects this event
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == null)
				continue;
			if (listeners[i] != ((mouseProxyControllerClass == null) ? (mouseProxyControllerClass = loadClass("com.zalnoren.mgui.event.MouseProxyController"))
					: mouseProxyControllerClass)) continue;
			// The first controller that returns false vetoes the event. Unlike in the 502 path, an
			// exception thrown here reaches the caller.
			if (!((MouseProxyController) listeners[i + 1]).canProxy(event, newTarget)) {
				res = false;
				break;
			}
		}

		// Only an accepted event is consumed and kept for setVisible. A rejected one clears
		// oldEvent, so hiding afterwards sends nothing.
		if (res) {
			dispatchProxyMouseEvent(event, newTarget);
			oldEvent = event;
			event.consume();
		} else {
			oldEvent = null;
		}
		return res;
	}

	/**
	 * Allows the event to be forwarded to another mouse source.
	 * 
	 * @param event the mouse event to be forwarded
	 * @param newTarget the <code>target</code> component to receive mouse events
	 */
	protected void dispatchProxyMouseEvent(MouseEvent event, PComponent newTarget) {
		if (DEBUG)
			System.out.println("dispatchProxyMouseEvent 1, target=" + newTarget + ", oldTarget=" + oldTarget);
		// With no target nothing is sent and the current target is kept, so no 505 goes out.
		if (newTarget == null)
			// NOTE: should we notify the controllers? 
			return;
		// set the new target as mouse target
		if (newTarget != oldTarget) {
			// A change of target delivers 505 and 504 before the event itself.
			setMouseTarget(newTarget, event);
		}
		// retarget the mouse event
		if (oldTarget != null) {
			retargetMouseEvent(event.getID(), event);
		}
	}

	/**
	 * Sets the target for receiving mouse events.  If <code>component</code> is 
	 * different from <code>oldTarget</code>, an event with id 505 is retargeted to 
	 * <code>oldTarget</code> and an event with id 504 to <code>component</code>.
	 * 
	 * @param component the new target component, or <code>null</code> to clear it
	 * @param event the mouse event to be forwarded
	 */
	protected void setMouseTarget(PComponent component, MouseEvent event) {
		if (DEBUG)
			System.out.println("setMouseTarget 1, comp=" + component + ", oldTarget=" + oldTarget);
		// The 505 must go out before oldTarget changes, because retargetMouseEvent always posts to
		// oldTarget.
		if (oldTarget == component)
			return;
		if (oldTarget != null) {
			retargetMouseEvent(MouseEvent.MOUSE_EXITED, event);
		}

		oldTarget = component;

		if (oldTarget != null) {
			retargetMouseEvent(MouseEvent.MOUSE_ENTERED, event);
		}
	}

	/**
	 * Retargets a mouse event to the current target component.
	 * 
	 * @param id The id of the event to be posted to the target <code>Component</code>.
	 * @param event The <code>MouseEvent</code> whose data is copied into the new event.
	 */
	protected void retargetMouseEvent(int id, MouseEvent event) {
		PComponent c = oldTarget;
		if (c != null) {
			// Any failure in conversion or in the target's dispatch is discarded.
			try {
				// Coordinates are converted from this pane into the target's space. Every other
				// field is copied from the source event.
				Point pt = PGUIUtilities.convertPoint(this, event.getX(), event.getY(), c);

				MouseEvent e = new MouseEvent(c, id, event.getWhen(), event.getModifiers(), pt.x, pt.y, event.getClickCount(),
						event.isPopupTrigger());

				if (DEBUG)
					System.out.println("   RETARGET    " + e);
				c.dispatchEvent(e);

				Recycler.recycle(pt);
			} catch (Throwable e) {
			}
		}
	}
	
	public boolean contains(int x, int y) {
		// When vis is false, the pane is transparent to hit testing.
		return vis && super.contains(x, y);
	}
	
	static Class mouseProxyControllerClass;

	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			// ClassNotFoundException is rethrown as the unchecked NoClassDefFoundError, so callers
			// need no throws clause.
			NoClassDefFoundError e = new NoClassDefFoundError(ex.getMessage());
			throw e;
		}
	}
}
