package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.sys.config.CPConfigurable;
import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.config.ConfigNodeListener;
import com.zennotec.cp.sys.config.DefaultCPConfigurable;
import com.zennotec.cp.sys.utils.ConfigUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The configuration store of the panel: one configuration tree per application type and instance,
 * in the file &lt;type&gt;_&lt;instance&gt;.cfg of its folder (the binary form of ConfigNode). Each
 * CPConfigurable service (properties appType, appId) is handed its stored tree when it is
 * registered; each later change of a {@link DefaultCPConfigurable} is saved and posted on
 * com/zennotec/config/&lt;type&gt; (properties appType, appId). A stored tree that no service
 * holds when the store opens (a system configuration, as the CP-PIN access levels) is registered
 * as a DefaultCPConfigurable of its own, until an application instance or another service of the
 * type and instance takes it. The shell posts
 * the instances it adds and removes on com/zennotec/app/&lt;type&gt; the same way.
 */
public class ConfigStore implements ServiceTrackerCustomizer {

	private static final String SUFFIX = ".cfg";

	private final BundleContext bc;
	private final File folder;
	private ServiceTracker tracker;
	/** "type/id" to the registration of a stored tree that no application holds */
	private final Hashtable own = new Hashtable();

	public ConfigStore(BundleContext bc, File folder) {
		this.bc = bc;
		this.folder = folder;
		folder.mkdirs();
	}

	public void open() {
		tracker = new ServiceTracker(bc, CPConfigurable.class.getName(), this);
		tracker.open();
		String[] names = folder.list();
		for (int i = 0; names != null && i < names.length; i++) {
			int sep = names[i].lastIndexOf('_');
			if (sep > 0 && names[i].endsWith(SUFFIX)) {
				try {
					String appType = names[i].substring(0, sep);
					int appId = Integer.parseInt(names[i].substring(sep + 1, names[i].length() - SUFFIX.length()));
					if (bc.getServiceReferences(CPConfigurable.class.getName(), "(&(appType=" + appType + ")(appId=" + appId + "))") == null) {
						Hashtable props = new Hashtable(2);
						props.put("appType", appType);
						props.put("appId", new Integer(appId));
						own.put(appType + "/" + appId, bc.registerService(CPConfigurable.class.getName(), new DefaultCPConfigurable(appType, appId, true), props));
					}
				} catch (Exception e) {
					// not a configuration file
				}
			}
		}
	}

	/**
	 * Unregisters the store's own service of the tree, which an application instance or another
	 * service takes over.
	 */
	void release(String appType, int appId) {
		ServiceRegistration registration = (ServiceRegistration) own.remove(appType + "/" + appId);
		if (registration != null) {
			registration.unregister();
		}
	}

	public void close() {
		for (java.util.Enumeration e = own.elements(); e.hasMoreElements();) {
			((ServiceRegistration) e.nextElement()).unregister();
		}
		own.clear();
		if (tracker != null) {
			tracker.close();
			tracker = null;
		}
	}

	private File fileOf(String appType, int appId) {
		return new File(folder, appType + "_" + appId + SUFFIX);
	}

	/**
	 * @return the stored tree of the instance, null when there is none
	 */
	public ConfigNode load(String appType, int appId) {
		File file = fileOf(appType, appId);
		if (!file.isFile()) {
			return null;
		}
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				return ConfigUtils.readConfigNode(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.err.println("Failed to read the configuration " + file + ": " + e);
			return null;
		}
	}

	/**
	 * Stores the tree of the instance and posts the change.
	 */
	public void save(String appType, int appId, ConfigNode config) {
		File file = fileOf(appType, appId);
		try {
			if (config == null) {
				file.delete();
			} else {
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
				try {
					ConfigUtils.writeConfigNode(out, config);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			System.err.println("Failed to write the configuration " + file + ": " + e);
		}
		post("com/zennotec/config/", appType, appId);
	}

	/**
	 * @return the instances of the type that have a stored tree
	 */
	public int[] getInstanceIds(String appType) {
		String[] names = folder.list();
		Vector ids = new Vector();
		String prefix = appType + "_";
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].startsWith(prefix) && names[i].endsWith(SUFFIX)) {
				try {
					ids.addElement(Integer.valueOf(names[i].substring(prefix.length(), names[i].length() - SUFFIX.length())));
				} catch (NumberFormatException e) {
					// not a file of this type
				}
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((Integer) ids.elementAt(i)).intValue();
		}
		return result;
	}

	void post(String topicBase, String appType, int appId) {
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref == null) {
			return;
		}
		EventAdmin ea = (EventAdmin) bc.getService(ref);
		if (ea != null) {
			Hashtable props = new Hashtable(2);
			props.put("appType", appType);
			props.put("appId", new Integer(appId));
			ea.postEvent(new Event(topicBase + appType, (java.util.Dictionary) props));
			bc.ungetService(ref);
		}
	}

	static int getAppId(ServiceReference ref) {
		Object id = ref.getProperty("appId");
		if (id instanceof Number) {
			return ((Number) id).intValue();
		}
		try {
			return id != null ? Integer.parseInt(id.toString()) : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public Object addingService(ServiceReference ref) {
		Object service = bc.getService(ref);
		Object type = ref.getProperty("appType");
		if (!(service instanceof CPConfigurable) || type == null) {
			return service;
		}
		final String appType = type.toString();
		final int appId = getAppId(ref);
		CPConfigurable configurable = (CPConfigurable) service;
		// the store's own service is still being registered here, so only another one releases it
		release(appType, appId);
		ConfigNode config = load(appType, appId);
		if (config != null) {
			configurable.setConfig(config);
		}
		if (configurable instanceof DefaultCPConfigurable) {
			((DefaultCPConfigurable) configurable).setConfigListener(new ConfigNodeListener() {
				public void ConfigNodeChanged(ConfigNode root) {
					save(appType, appId, root);
				}
			});
		}
		return service;
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	public void removedService(ServiceReference ref, Object service) {
		if (service instanceof DefaultCPConfigurable) {
			((DefaultCPConfigurable) service).setConfigListener(null);
		}
		bc.ungetService(ref);
	}
}
