/*
 * The run loop polls isOnline and dispatches LAN_CONNECTED or LAN_DISCONNECTED when the state
 * changes, and once on the first pass. It also renames the thread to show the state. status is
 * static, so the static getLanStatus reports the latest poll of whichever tracker ran. Listeners
 * added before the thread runs get no immediate status and wait for the first poll.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.util.UPnPUtil;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

/**
 * Simple class to check LAN connection status every 2 sec in a daemon thread.
 * Dispatches events to listeners ({@link ILANConnectionListener}) when the
 * connection status changes.
 * 
 * 
 */
public class LANConnectionTracker extends Thread {

	private static final int LAN_CONNECTED = 0x05;
	private static final int LAN_DISCONNECTED = 0x04;

	private Vector<ILANConnectionListener> listeners = new Vector<ILANConnectionListener>(1);
	/**
	 * Starts false, so getLanStatus reports disconnected before the first poll.
	 */
	private static volatile boolean status = false;
	private boolean firstStart = true;
	private volatile boolean isRunning = false;

	private String prev_ip_as_string = null;

	public LANConnectionTracker() {
		setDaemon(true);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("LAN Connection: Disconnected");
		isRunning = true;
		// An interrupt ends the loop; the catch restores the interrupt flag, which the loop
		// condition then sees.
		while (!Thread.interrupted()) {
			boolean currentStatus = isOnline();
			// firstStart forces one event even when the first poll matches the initial false
			// status.
			if (currentStatus != status || firstStart) {
				firstStart = false;
				status = currentStatus;
				dispatchEvent(currentStatus ? LAN_CONNECTED : LAN_DISCONNECTED);
				Thread.currentThread().setName("LAN Connection: " + (currentStatus ? "Connected" : "Disconnected"));
			}
			try {
				sleep(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Online means some interface has a non-loopback address, and the first one found decides.
	 * Only that first address is compared with the previous one. If it changed while status was
	 * connected, the UPnP bundle is restarted. Any exception counts as offline.
	 */
	private boolean isOnline() {
		try {
			// check ipaddress by enumeration
			Enumeration<NetworkInterface> w = NetworkInterface.getNetworkInterfaces();
			while (w.hasMoreElements()) {
				NetworkInterface networkInterface = w.nextElement();
				Enumeration<InetAddress> en = networkInterface.getInetAddresses();
				while (en.hasMoreElements()) {
					InetAddress addr = en.nextElement();
					if (!addr.isLoopbackAddress()) {
						String current_ip_as_string = addr.getHostAddress();

						if (prev_ip_as_string == null) {
							prev_ip_as_string = current_ip_as_string;

						} else if (!current_ip_as_string.equals(prev_ip_as_string)) {
							String msg = "IP_ADDRESS changed from " + prev_ip_as_string + " to "
									+ current_ip_as_string;
							Activator.log(IStatus.INFO, msg, null);
							prev_ip_as_string = current_ip_as_string;
							if (status) {
								UPnPUtil.restartUPnPBundle();
								return true;
							}
						}
						return true;
					}
				}
			}
			return false;

		} catch (Throwable e) {
			Activator.log(IStatus.ERROR, "[LANConnectionTracker][isOnline]", e);
			return false;
		}
	}

	/**
	 * dispatching LAN update event
	 * 
	 * @param eventType
	 */
	private void dispatchEvent(final int eventType) {
		// Exceptions from listeners are discarded, so one listener cannot stop delivery to the
		// rest.
		for (int i = 0; i < listeners.size(); i++) {
			try {
				listeners.get(i).lanConnectionChanged(eventType);
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * The current status is replayed only after run() has started; the listener is added either
	 * way.
	 */
	public void addListener(ILANConnectionListener new_listener) {
		// send current status of the LAN connection, when the listener
		// subscribes to it.
		if (isRunning) {
			if (status)
				new_listener.lanConnectionChanged(LAN_CONNECTED);
			else
				new_listener.lanConnectionChanged(LAN_DISCONNECTED);
		}
		listeners.add(new_listener);
	}

	public void removeListener(ILANConnectionListener listener) {
		listeners.remove(listener);
	}

	public static int getLanStatus() {
		return status ? LAN_CONNECTED : LAN_DISCONNECTED;
	}
}
