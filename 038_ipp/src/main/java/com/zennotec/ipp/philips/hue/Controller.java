/*
 * Finds Philips hue bridges and pairs with them, then shows the result in a PhilipsDialog.
 * findBridges shows a progress dialog, marks a search as running and starts the SDK search. The
 * callbacks of the listener from getListener then do the rest. connectToBridges merges the SDK
 * results with UPnP devices keyed by IP, stores the expected total in count and connects to each
 * bridge. onBridgeConnected records an AccessPoint, and errors lower count. openBridgesDialog ends
 * the search and opens the dialog once the recorded bridges equal count. bridges, count and
 * runningSearch are shared across these callbacks under lock, and setDialog must be called before
 * any callback uses dialog.
 */
package com.zennotec.ipp.philips.hue;

import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;
import com.zennotec.ipp.impl.philips.Activator;
import com.zennotec.ipp.impl.philips.PhilipsDialog;
import com.zennotec.ipp.philips.Messages;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeConfiguration;
import com.philips.lighting.model.PHBridgeResourcesCache;
import com.philips.lighting.model.PHHueParsingError;
import com.philips.lighting.model.PHLight;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.ServiceReference;

public class Controller {

	private PHHueSDK phHueSDK;
	private PhilipsDialog dialog;
	/**
	 * Filled by onBridgeConnected and cleared at the start of each connectToBridges; guarded by
	 * lock.
	 */
	private List<AccessPoint> bridges = new LinkedList<AccessPoint>();
	/**
	 * Number of bridges still expected to report: set in connectToBridges, decremented by errors
	 * 46 and 1158.
	 */
	private int count = 0;
	private boolean runningSearch = false;
	private Object lock = new Object();

	/**
	 * Create a controller to connect to hue devices.
	 * 
	 * @param phHueSDK
	 *            the SDK to use.
	 */
	public Controller(PHHueSDK phHueSDK) {
		this.phHueSDK = phHueSDK;
	}

	/**
	 * Set the dialog which will receive the status.
	 * 
	 * @param dialog
	 */
	public void setDialog(PhilipsDialog dialog) {
		this.dialog = dialog;
		// Gives the dialog a back-reference so it can reach this controller.
		this.dialog.setController(this);
	}

	/**
	 * Returns a list of detected bridges.
	 * 
	 * @see #isCurrentlySearching()
	 * @return a list of bridges.
	 */
	public List<AccessPoint> getBridges() {
		// Returns the live list, not a copy; it is only complete once isCurrentlySearching returns
		// false.
		return bridges;
	}

	private void lockGUI() {
		// The instance is never read; only its construction and the static ProgressDialog calls
		// below are used.
		@SuppressWarnings("unused")
		ProgressDialog dialog = new ProgressDialog(1, Messages.getString("progress.dialog.searching")); //$NON-NLS-1$
		ProgressDialog.setMax(100);
	}

	private void unlockGUI() {
		// Sets progress to the maximum of 100 set in lockGUI before closing the progress dialog.
		ProgressDialog.setProgress(1, 100);
		ProgressDialog.done();
	}

	/**
	 * Returns true if Philips device detection has started, but has not
	 * finished yet.
	 * 
	 * @return currently searching for bridges.
	 */
	public boolean isCurrentlySearching() {
		synchronized (lock) {
			return runningSearch;
		}
	}

	/**
	 * Start finding the Philips devices.
	 */
	public void findBridges() {
		Activator.log(IStatus.INFO, "start searching", null);
		lockGUI();
		synchronized (lock) {
			// Set before the search starts so isCurrentlySearching is already true when the first
			// callbacks arrive.
			runningSearch = true;
		}
		PHBridgeSearchManager sm = (PHBridgeSearchManager) phHueSDK.getSDKService((byte) 1);
		sm.search(true, true);
	}

	/**
	 * Connect to the bridges that have been detected.
	 * 
	 * @param apList
	 *            list of detected hue devices.
	 */
	private void connectToBridges(List<PHAccessPoint> apList) {
		// Keyed by IP so one bridge reported by both the SDK and UPnP counts once; if the SDK
		// finds A and UPnP reports A and B, count becomes 2.
		Map<String, PHAccessPoint> allBridges = new HashMap<String, PHAccessPoint>();
		synchronized (lock) {
			// Results of any earlier search are discarded before the new total is computed.
			bridges.clear();
			if (apList != null) {
				for (PHAccessPoint ap : apList) {
					allBridges.put(ap.getIpAddress(), ap);
				}
			}
			PhilipsHueTracker pht = Activator.getDefault().getPhilipsHueTracker();
			if (pht != null) {
				List<ServiceReference> upnpList = pht.getUpnps();
				for (ServiceReference sRef : upnpList) {
					String ip = pht.getDeviceIP(sRef);
					// SDK entries take precedence; a UPnP device is only added for an IP the SDK
					// did not report.
					if (!allBridges.containsKey(ip)) {
						String mac = pht.getDeviceAddress(sRef);
						PHAccessPoint ap = new PHAccessPoint();
						ap.setIpAddress(ip);
						ap.setMacAddress(mac);
						allBridges.put(ip, ap);
					}
				}
			}
			// count is fixed before any connect call, so onBridgeConnected compares against the
			// final total.
			count = allBridges.size();
			Activator.log(IStatus.INFO, "bridges detected: " + count, null); //$NON-NLS-1$
			if (count == 0) {
				openNoBridgesDialog();
			} else {
				Collection<PHAccessPoint> aps = allBridges.values();
				for (PHAccessPoint ap : aps) {
					// A username saved in the active project for this IP by an earlier
					// onBridgeConnected is attached before connecting.
					String username = Project.getActiveProject().getPhilipsBridge(ap.getIpAddress());
					if (username != null)
						ap.setUsername(username);
					// The username itself is masked in the log.
					Activator.log(IStatus.INFO, "connect to ip: " + ap.getIpAddress() + ", username: " + (username != null ? "***" : null), null); //$NON-NLS-1$
					phHueSDK.connect(ap);
				}
			}
		}
	}

	/**
	 * Open the dialog to show which bridges have been discovered. 
	 */
	private void openBridgesDialog() {
		Activator.log(IStatus.INFO, "bridges current: " + bridges.size() + " total: " + count, null); //$NON-NLS-1$
		// Callers hold lock. With count 3, one error 46 lowers it to 2, and the dialog opens when
		// the second bridge connects.
		if (bridges.size() == count) {
			runningSearch = false;
			// syncExec runs the open on the UI thread and blocks this callback until it returns.
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					dialog.open();
				}
			});
		}			
	}

	/**
	 * Open the dialog with a message that no bridges have been detected.
	 */
	private void openNoBridgesDialog() {
		// Also ends the search, so isCurrentlySearching returns false after a search that found
		// nothing.
		synchronized (lock) {
			runningSearch = false;
		}
		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				MessageDialog.openInformationDialog(dialog.getParent(),
						Messages.getString("info.dialog.title.no.bridges"),
						Messages.getString("info.dialog.msg.no.bridges"));
			}
		});
	}

	/**
	 * Receives SDK callbacks; it only ever reads and updates this controller's state.
	 */
	private PHSDKListener listener = new PHSDKListener() {
		@Override
		public void onAccessPointsFound(List<PHAccessPoint> accessPointsList) {
			Activator.log(IStatus.INFO, "access points found", null); //$NON-NLS-1$
			// The progress dialog is closed before connecting, since search results have arrived.
			unlockGUI();
			connectToBridges(accessPointsList);
		}

		@Override
		public void onAuthenticationRequired(final PHAccessPoint accessPoint) {
			Activator.log(IStatus.INFO, "authentication required " + accessPoint.getIpAddress() + " " + accessPoint.getMacAddress() + " " + (accessPoint.getUsername() != null ? "***" : null) + " " + accessPoint, null); //$NON-NLS-1$
			// Starts pushlink pairing, then tells the user, showing the bridge's IP, to press the
			// button.
			phHueSDK.startPushlinkAuthentication(accessPoint);
			Activator.log(IStatus.INFO, "press the button", null); //$NON-NLS-1$
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					MessageDialog.openInformationDialog(dialog.getParent(),
							Messages.getString("info.dialog.title.press"), //$NON-NLS-1$
							Messages.getString("info.dialog.msg.press") + " (" + accessPoint.getIpAddress() + ")"); //$NON-NLS-1$
				}
			});
		}

		@Override
		public void onBridgeConnected(PHBridge bridge, String username) {
			Activator.log(IStatus.INFO, "bridge connected", null); //$NON-NLS-1$
			phHueSDK.setSelectedBridge(bridge);
			phHueSDK.enableHeartbeat(bridge, 10000L);

			// The light list and configuration are read while the bridge is connected; the
			// AccessPoint keeps this snapshot.
			PHBridgeResourcesCache resourceCache = bridge.getResourceCache();
			PHBridgeConfiguration configuration = resourceCache.getBridgeConfiguration();
			String lastIpAddress = configuration.getIpAddress();
			Activator.log(IStatus.INFO, "bridge connected ip: " + lastIpAddress, null); //$NON-NLS-1$

			AccessPoint ap = new AccessPoint();
			ap.connected = true;
			List<PHLight> allLights = resourceCache.getAllLights();
			ap.lights = allLights;
			ap.ip = lastIpAddress;
			ap.name = configuration.getName();
			ap.username = username;

			// Saves the username under the bridge IP so a later search can reuse it in
			// connectToBridges.
			Project.getActiveProject().addPhilipsBridge(lastIpAddress, ap.username);
			// Heartbeat and connection are dropped right after recording the bridge.
			phHueSDK.disableHeartbeat(bridge);
			phHueSDK.disconnect(bridge);
			synchronized (lock) {
				// Adding and checking the total happen together under lock so only one of
				// concurrent callbacks can see bridges.size() reach count.
				bridges.add(ap);
				openBridgesDialog();
			}
		}

		@Override
		public void onCacheUpdated(List<Integer> cacheNotificationList, final PHBridge bridge) {
			final String lastIpAddress = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
			Activator.log(IStatus.INFO, "cache updated: " + lastIpAddress, null); //$NON-NLS-1$
		}

		@Override
		public void onConnectionLost(final PHAccessPoint ap) {
			Activator.log(IStatus.INFO, "connection lost: " + ap.getIpAddress(), null); //$NON-NLS-1$
		}

		@Override
		public void onConnectionResumed(final PHBridge bridge) {
			String lastIpAddress = bridge.getResourceCache().getBridgeConfiguration().getIpAddress();
			Activator.log(IStatus.INFO, "connection resumed: " + lastIpAddress, null); //$NON-NLS-1$
		}

		@Override
		public void onError(int code, String message) {
			Activator.log(IStatus.INFO, "error code: " + code + " message: " + message, null); //$NON-NLS-1$
			switch (code) {
			case 46:
				// Bridge not responding, so don't count it
				synchronized (lock) {
					// Lowering the expected total lets the dialog open once the remaining bridges
					// have connected.
					count--;
					openBridgesDialog();
				}
				break;
			case 1157:
				//  No bridges on the network. 
				unlockGUI();
				// A null list makes connectToBridges fall back to UPnP devices alone, showing the
				// no-bridges dialog if there are none.
				connectToBridges(null);
				break;
			case 1158:
				// Button not pressed.
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						MessageDialog.openInformationDialog(dialog.getParent(),
								Messages.getString("info.dialog.title.not.pressed"), //$NON-NLS-1$
								Messages.getString("info.dialog.msg.not.pressed")); //$NON-NLS-1$
					}
				});
				synchronized (lock) {
					// The bridge that was not paired is dropped from the expected total, as for
					// error 46.
					count--;
					openBridgesDialog();
				}
				break;
			default:
				// Any other code is only logged.
				break;
			}
		}

		@Override
		public void onParsingErrors(List<PHHueParsingError> parsingErrors) {
			for (PHHueParsingError error : parsingErrors) {
				Activator.log(IStatus.INFO, "parsing error code: " + error.getCode() + " message: " + error.getMessage(), null); //$NON-NLS-1$
			}
		}

	};

	public PHSDKListener getListener() {
		return listener;
	}

	public void setListener(PHSDKListener listener) {
		// Only changes what getListener returns afterwards.
		this.listener = listener;
	}

}
