/*
 * Watches the OSGi registry for UPnP panel devices and wraps each accepted one in a BJEBoard,
 * keyed by its ServiceReference. Board events and LAN state changes go to IComfortPanelListener
 * listeners through one callback, with a null board for LAN events. The LAN side comes from a
 * LANConnectionTracker that this class creates in open(): a disconnect clears the boards, and the
 * next connect restarts the UPnP bundle. Nothing is tracked until open() is called, and the boards
 * map is guarded by locking on itself.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.util.UPnPUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;
import org.osgi.service.upnp.UPnPDevice;
import org.osgi.service.upnp.UPnPStateVariable;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class ComfortPanelTracker implements ServiceTrackerCustomizer, ILANConnectionListener {

	/**
	 * LDAP filter: the service must be a UPnPDevice whose device type starts with one of the three
	 * prefixes, since each trailing * is a wildcard.
	 */
	private static final String FILTER = "(&" 
			+ "(objectClass=org.osgi.service.upnp.UPnPDevice)" 
			+ "("
			+ " |" 
			+ "(UPnP.device.type=urn:busch-jaeger:device:ComfortPanel*)" 
			+ "(UPnP.device.type=urn:abb:device:ComfortTouch*)" 
			+ "(UPnP.device.type=urn:abb:device:SMARTouch*)" 
			+ " )"
			+ " )";

	/**
	 * These are the event codes passed to comfortPanelChanged. The LAN codes 4 and 5 equal those
	 * of LANConnectionTracker, so LAN events are forwarded without translation.
	 */
	public static final int REGISTERED = 1;
	public static final int MODIFIED = 2;
	public static final int UNREGISTERED = 3;
	public static final int LAN_CONNECTED = 5;
	public static final int LAN_DISCONNECTED = 4;

	private Vector<IComfortPanelListener> listeners = new Vector<IComfortPanelListener>(3);
	private Map<ServiceReference, BJEBoard> boards = new HashMap<ServiceReference, BJEBoard>();

	private BundleContext bc;
	private ServiceTracker comfort_panel_tracker;
	/**
	 * Set by a disconnect and cleared by the next connect, so the UPnP bundle is restarted once
	 * for each disconnect.
	 */
	private boolean needToRestartUPnP = false;
	private LANConnectionTracker lanTracker = null;

	private static String DEVICE_SIZE_SVAR = "DisplaySize";

	public ComfortPanelTracker(BundleContext bc) throws InvalidSyntaxException {
		this.bc = bc;
		comfort_panel_tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
	}

	/**
	 * A device is accepted only if it has at least one service, its first service reports version
	 * exactly "301", and that service has a DisplaySize variable with a non-null default. For
	 * example, "2" fails the major check and "300" fails the equality check. Every rejection
	 * releases the service and returns null, so the tracker ignores it.
	 */
	public Object addingService(ServiceReference sr) {
		UPnPDevice upnpDevice = (UPnPDevice) bc.getService(sr);
		if (upnpDevice.getServices().length > 0) {
			String version = upnpDevice.getServices()[0].getVersion();
			if (version == null) {
				bc.ungetService(sr);
				return null;
			} else if (new Version(version).getMajor() < 3) {
				bc.ungetService(sr);
				return null;
			} else if (!version.equals("301")) {
				bc.ungetService(sr);
				return null;
			}
			UPnPStateVariable svar = upnpDevice.getServices()[0].getStateVariable(DEVICE_SIZE_SVAR);
			if (svar == null) {
				Activator.getDefault().getLog()
						.log(new Status(IStatus.ERROR, "com.zennotec.ipp.core", "DisplaySize not found", null));
				bc.ungetService(sr);
				return null;
			}
			// The variable's default value is taken as the display size and parsed from its string
			// form; a default of "7" gives a size of 7.
			Object size = svar.getDefaultValue();
			if (size == null) {
				bc.ungetService(sr);
				return null;
			}
			// create board object from the UPnP device
			BJEBoard board = new BJEBoard(sr, Integer.parseInt(size.toString()), version);
			synchronized (boards) {
				boards.put(sr, board);
			}
			// signal new board added
			dispatchEvent(board, REGISTERED);
			// The tracker keeps this object, so the later modified and removed callbacks run for
			// this device.
			return upnpDevice;

		} else {
			Activator
					.getDefault()
					.getLog()
					.log(new Status(IStatus.ERROR, "com.zennotec.ipp.core", "UPNPDevice with no services found: "
							+ upnpDevice.getDescriptions("en"), null));
		}
		bc.ungetService(sr);
		return null; // don't track
	}
	
	/**
	 * The live map is returned, not a copy, so a caller iterating it should lock on the map the
	 * way this class does.
	 */
	public Map<ServiceReference, BJEBoard> getAllBoards() {
		return this.boards;
	}

	public void modifiedService(ServiceReference sr, Object service) {
		BJEBoard board = null;
		synchronized (boards) {
			board = boards.get(sr);
		}
		if (board != null)
			dispatchEvent(board, MODIFIED);
	}

	/**
	 * The board can already be gone after removeAllBoards; UNREGISTERED is then dispatched with a
	 * null board. The ungetService here balances the getService in addingService.
	 */
	public void removedService(ServiceReference sr, Object service) {
		BJEBoard board = null;
		synchronized (boards) {
			board = boards.get(sr);
			if (board != null)
				boards.remove(sr);
		}
		dispatchEvent(board, UNREGISTERED);
		bc.ungetService(sr);
	}

	/**
	 * Listeners are called by index, and each call is isolated: one that throws is logged and the
	 * rest are still notified.
	 */
	private void dispatchEvent(final BJEBoard board, final int eventType) {
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).comfortPanelChanged(board, eventType);
			} catch (Throwable exc) {
				Activator.log(IStatus.ERROR, ComfortPanelTracker.this.getClass().getName()
						+ " dispatchEvent(): error sending CP changed events to: " + listeners.get(i), exc);
			}
		}
	}

	/**
	 * The new listener first gets the current LAN status with a null board, then REGISTERED for
	 * every known board, and only then is it added. If any of these calls throws, the listener is
	 * not added.
	 */
	public void addComfortPanelListener(IComfortPanelListener new_listener) {
		try {
			new_listener.comfortPanelChanged(null, LANConnectionTracker.getLanStatus());
			synchronized (boards) {
				for (BJEBoard b : boards.values())
					new_listener.comfortPanelChanged(b, REGISTERED);
			}
			listeners.add(new_listener);
		} catch (Throwable exc) {
			Activator.log(IStatus.ERROR, ComfortPanelTracker.this.getClass().getName()
					+ " dispatchEvent(): error sending CP con/decon events to: " + new_listener, exc);
		}
	}

	public void removeComfortPanelListener(IComfortPanelListener c) {
		listeners.remove(c);
	}

	/**
	 * The device tracker opens first, so addingService can run before LAN polling starts. The LAN
	 * tracker is not yet running when this object subscribes, so the first LAN event comes from
	 * its first poll.
	 */
	public void open() {
		comfort_panel_tracker.open();
		lanTracker = new LANConnectionTracker();
		lanTracker.addListener(this);
		lanTracker.start();
	}

	public void close() {
		comfort_panel_tracker.close();
		lanTracker.removeListener(this);
	}

	/**
	 * Listeners always hear the LAN event first. On a disconnect the boards are dropped and a
	 * restart is flagged; on a connect the UPnP bundle is restarted only if it was flagged.
	 */
	public void lanConnectionChanged(final int lanEvent) {
		dispatchEvent(null, lanEvent);
		if (lanEvent == LAN_CONNECTED) {
			if (needToRestartUPnP) {
				UPnPUtil.restartUPnPBundle();
				needToRestartUPnP = false;
			}
		} else if (lanEvent == LAN_DISCONNECTED) {
			needToRestartUPnP = true;
			removeAllBoards();
		}
	}

	/**
	 * No UNREGISTERED events are sent here; listeners learn of the loss from the LAN_DISCONNECTED
	 * event.
	 */
	public void removeAllBoards() {
		synchronized (boards) {
			boards.clear();
		}
	}
}
