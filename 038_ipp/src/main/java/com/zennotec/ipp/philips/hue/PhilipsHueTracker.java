/*
 * Tracks OSGi UPnP device services whose manufacturer contains "Philips" and keeps their
 * references in a list that Controller reads during connectToBridges. open starts the
 * ServiceTracker and close stops it. addingService and removedService keep the list in step with
 * the registry and get and unget each service. getDeviceIP and getDeviceAddress read a device's
 * host and a colon-separated address from its UPnP properties.
 */
package com.zennotec.ipp.philips.hue;

import com.zennotec.ipp.impl.philips.Activator;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class PhilipsHueTracker implements ServiceTrackerCustomizer {
	/**
	 * LDAP filter: the object class must be UPnPDevice and the manufacturer must contain "Philips"
	 * anywhere, because of the wildcards.
	 */
	private static final String FILTER =
		"(&(objectClass=org.osgi.service.upnp.UPnPDevice)" +
		"(UPnP.device.manufacturer=*Philips*))"; //$NON-NLS-1$
	/**
	 * Returned directly by getUpnps, so callers see later additions and removals.
	 */
	private List<ServiceReference> upnps = new LinkedList<ServiceReference>();

	private BundleContext bc;

	private ServiceTracker hue_tracker;

	/**
	 * Get UPnP events about newly discovered Philips devices such as Hue.
	 * 
	 * @param bc
	 *            the bundle context to use.
	 * @throws InvalidSyntaxException
	 */
	public PhilipsHueTracker(BundleContext bc) throws InvalidSyntaxException {
		this.bc = bc;
		hue_tracker = new ServiceTracker(bc, bc.createFilter(FILTER), this);
	}

	public Object addingService(ServiceReference sr) {
		upnps.add(sr);
		// Returning the service object tells the tracker to keep tracking this reference.
		return bc.getService(sr);
	}

	public List<ServiceReference> getUpnps() {
		return upnps;
	}

	public void modifiedService(ServiceReference sr, Object service) {
	}

	public void removedService(ServiceReference sr, Object service) {
		upnps.remove(sr);
		// Balances the getService call made in addingService.
		bc.ungetService(sr);
	}

	public void open() {
		hue_tracker.open(true);
	}

	public void close() {
		hue_tracker.close();
	}

	public String getDeviceIP(ServiceReference device) {
		// Returned unchanged when the presentation URL cannot be parsed.
		String host = "0.0.0.0"; //$NON-NLS-1$
		String presentation_url = (String) device.getProperty("UPnP.presentationURL");
		try {
			URL url = new URL(presentation_url);
			host = url.getHost();
		} catch (MalformedURLException e) {
			Activator.log(IStatus.INFO, "getDeviceIP: error parsing presentation URL: " + presentation_url, null); //$NON-NLS-1$
		}
		return host;
	}

	public String getDeviceAddress(ServiceReference device) {
		// Stays all zeros unless the UDN suffix has exactly 12 characters.
		StringBuffer address = new StringBuffer("00:00:00:00:00:00"); //$NON-NLS-1$
		String uuid = (String) device.getProperty("UPnP.device.UDN");
		// Only the text after the last '-' of the UDN is used.
		int index = uuid.lastIndexOf("-"); //$NON-NLS-1$
		if (index != -1) {
			// Strip off the UUID prefix
			uuid = uuid.substring(index+1);
		}
		if (uuid.length() == 12) {
			for (int i = 0; i < 12; i++) {
				// i+i/2 skips the colon slots: the suffix "0123456789ab" becomes
				// "01:23:45:67:89:ab".
				address.setCharAt(i+i/2, uuid.charAt(i));
			}
		}
		return address.toString();
	}

}
