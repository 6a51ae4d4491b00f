/*
 * Static helpers for the object layer. They build Status values under one fixed plug-in id and
 * deep-copy config nodes, optionally skipping properties by prefix. They also climb the object
 * tree to its panel and parse IDs out of "<n>.xml" names. Localization properties are moved to and
 * from a stream, with keys written as "lang:key". Group addresses found in node properties are
 * assigned to or released from an object, with one MetaDataManager event per distinct address.
 * Other helpers record IPP bundle names in a jar manifest and convert int arrays to and from
 * comma-separated text.
 */
package com.zennotec.ipp.impl.objects;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IObjectListener;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.IWrapper;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.util.ObjectUtil;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.jar.Manifest;
import org.eclipse.core.runtime.IStatus;

import org.osgi.framework.Bundle;

public class Util {

	public static final Status OK_STATUS = makeStatus(IStatus.OK, null, null);

	/**
	 * Selects whether walkGAs assigns or releases each group address, and which event type it
	 * fires.
	 */
	private enum GAWalk {
		RELEASE, ASSIGN
	};

	public static Status makeStatus(int severity, String message, Object info) {
		return new Status(severity, "com.zennotec.ipp.objects", message, info);
	}

	public static Status makeStatus(int severity, int code, String message,
			Object info) {
		return makeStatus(severity, code, message, info, null);
	}

	public static Status makeStatus(int severity, int code, String message,
			Object info, Throwable cause) {
		return new Status(severity, "com.zennotec.ipp.objects", code, message, info,
				cause);
	}

	/**
	 * Copy the data from <code>src</code> (node name, properties and childred)
	 * to <code>dst</code>.
	 * 
	 * @param src
	 *            the source node, must not be null
	 * @param dst
	 *            the destination node, must not be null
	 */
	public static void copyConfigNode(ConfigNode src, ConfigNode dst) {
		src.copyTo(dst);
	}

	/**
	 * Copy the data from <code>src</code> (node name, properties and childred)
	 * to <code>dst</code>, ignoring all properties that begin with
	 * <code>skipPrefix</code>.
	 * 
	 * @param src
	 *            the source node, must not be null
	 * @param dst
	 *            the destination node, must not be null
	 * @param skipPrefix
	 *            the prefix of properties to skip, can be null
	 */
	public static void copyConfigNode(ConfigNode src, ConfigNode dst,
			String skipPrefix) {
		// copy node contents
		dst.setName(src.getName());
		// dst is not cleared first: copied properties are set onto it, and a fresh copy of each
		// child is appended after any children it already has. The prefix is skipped at every
		// depth, so "tmp." skips "tmp.x" but keeps "x".
		Enumeration<String> sourceProps = src.propertyKeys();
		if (sourceProps != null) {
			while (sourceProps.hasMoreElements()) {
				String key = sourceProps.nextElement();
				if (skipPrefix != null && key.startsWith(skipPrefix))
					continue;
				dst.setProperty(key, src.getProperty(key));
			}
		}
		// copy children
		int children = src.getChildrenCount();
		if (children > 0) {
			for (int i = 0; i < children; i++) {
				ConfigNode srcChild = src.getChildAt(i);
				ConfigNode dstChild = new ConfigNode();
				copyConfigNode(srcChild, dstChild, skipPrefix);
				dst.addChild(dstChild);
			}
		}
	}

	/**
	 * Climbs parents until an object of type PANEL is found; o itself is returned if it is a
	 * panel, and null if no ancestor is.
	 */
	public static IPanel getRoot(IObject o) {
		IObject tmp = o;
		while (tmp != null) {
			if (tmp.getType() == IObject.Type.PANEL)
				break;
			tmp = tmp.getParent();
		}
		return (IPanel) tmp;
	}

	/**
	 * Parses the text between the first '/' and ".xml": "12/345.xml" gives 345 and "7.xml" gives
	 * 7, while a missing ".xml" or non-numeric text gives -1.
	 */
	public static int extractID(String s) {
		int start = s.indexOf('/');
		start = (start == -1 ? 0 : start + 1);
		int end = s.indexOf(".xml");
		if (end == -1)
			return end;
		String idString = s.substring(start, end);
		int res = -1;
		try {
			res = Integer.parseInt(idString);
		} catch (NumberFormatException nfe) {
		}
		return res;
	}

	public static void tryClosing(Closeable c) {
		try {
			// Any exception from close is swallowed, including the NullPointerException raised for
			// a null argument.
			c.close();
		} catch (Exception e) {
		}
	}

	public static void setIObjectListeners(List<IObjectListener> listeners,
			IObject element) {
		if (listeners != null) {
			for (IObjectListener l : listeners) {
				element.addIObjectChangeListener(l);
			}
		}

	}

	public static void saveLocalizationProps(IObject obj, OutputStream out)
			throws IOException {
		UTF8Properties props = new UTF8Properties();
		List<UTF8Properties> allProps = CPResourceManager.getAllProperties(obj);
		// Every locale's keys are written as "lang:key", so "title" in locale "de" becomes
		// "de:title"; keys already containing ':' are dropped, and nothing is written when no key
		// remains.
		for (UTF8Properties p : allProps) {
			String lang = p.locale;
			for (Object key : p.keySet()) {
				if (((String) key).indexOf(':') == -1)
					props.put(lang + ':' + key, p.get(key));
			}
		}
		if (props.size() > 0)
			props.store(out, "Localization props");
	}

	public static void loadLocalizationProps(IObject obj, InputStream in)
			throws IOException {
		UTF8Properties props = new UTF8Properties();
		if (in.available() == -1)
			return;
		props.load(in);

		UTF8Properties cache = new UTF8Properties();
		Map<String, UTF8Properties> files = new HashMap<String, UTF8Properties>();

		// put props in cache or to file
		for (Object k : props.keySet()) {
			String key = (String) k;
			int sep = key.indexOf(':');
			if (sep == -1)
				cache.put(key, props.get(key));
			else {
				String lang = key.substring(0, sep);
				String pureKey = key.substring(sep + 1, key.length());
				UTF8Properties tmp = files.get(lang);
				if (tmp == null) {
					tmp = new UTF8Properties();
					files.put(lang, tmp);
				}
				tmp.put(pureKey, props.get(key));
			}
		}

		// load props from cache and files
		if (cache.size() > 0)
			CPResourceManager.setTemplateProperties(obj, cache);
		if (files.size() > 0)
			for (String lang : files.keySet()) {
				// Each language set is registered as its own properties file for obj.
				CPResourceManager.addPropertiesFile(obj, files.get(lang), lang);
			}
	}

	public static void releaseGroupAddrresses(IObject obj) {
		if (obj instanceof IPanel)
			throw new UnsupportedOperationException("Panels are not supported");
		// The object's own config node tree is walked first, then each child object recursively; a
		// panel anywhere below also triggers the exception.
		walkGAs(obj, GAWalk.RELEASE, obj.getNode());
		List<IObject> children = obj.getChildren();
		if (children != null) {
			for (IObject child : children) {
				releaseGroupAddrresses(child);
			}
		}
	}

	public static void assignGroupAddrresses(IObject obj) {
		if (obj instanceof IPanel)
			throw new UnsupportedOperationException("Panels are not supported");
		// Mirrors releaseGroupAddrresses, assigning against the parent panel instead of releasing.
		walkGAs(obj, GAWalk.ASSIGN, obj.getNode());
		List<IObject> children = obj.getChildren();
		if (children != null) {
			for (IObject child : children) {
				assignGroupAddrresses(child);
			}
		}
	}

	/**
	 * Assigns or releases every GroupAddress stored as a property value at this node, then
	 * recurses into the child nodes on behalf of the same obj.
	 */
	private static void walkGAs(IObject obj, GAWalk type, ConfigNode node) {
		if (node == null)
			return;
		Map<String, Object> props = node.getProperties();
		if (props != null) {
			// collect, assign and notify the GAs
			List<GroupAddress> processed = new LinkedList<GroupAddress>();
			MetaDataEvent.Type evtType = null;
			switch (type) {
			case RELEASE:
				evtType = MetaDataEvent.Type.GA_REMOVED_EVENT;
				break;
			case ASSIGN:
				evtType = MetaDataEvent.Type.GA_ADDED_EVENT;
				break;
			}
			for (Object val : props.values()) {
				if (val instanceof GroupAddress) {
					GroupAddress ga = (GroupAddress) val;
					// A group address stored under several keys is assigned or released each time,
					// but it appears only once in processed, so it produces one event.
					if (!processed.contains(ga))
						processed.add(ga);
					switch (type) {
					case RELEASE:
						ga.unassignFrom(obj);
						break;
					case ASSIGN:
						ga.assignTo(obj, ObjectUtil.getParentPanel(obj));
						break;
					}
				}
			}
			// Events are fired only after all addresses at this node are handled, each wrapped in
			// its own start and end property update.
			for (GroupAddress ga : processed) {
				MetaDataEvent evt = new MetaDataEvent(null,
						obj, ga, -1, evtType);
				MetaDataManager.startPropertyUpdate(evt);
				MetaDataManager.endPropertyUpdate();
			}
		}
		for (int i = 0; i < node.getChildrenCount(); i++) {
			walkGAs(obj, type, node.getChildAt(i));
		}
	}

	/**
	 * Remove all Node beneath but not <em>including</em> <code>node</code>
	 * containing GA-properties.
	 * 
	 * @param node
	 *            the node to start with
	 * @param obj
	 *            the object the node belong to
	 * @param unassign
	 *            flag if the GAs should be released in each GA
	 */
	public static void removeGANodes(ConfigNode node, IObject obj,
			boolean unassign) {
		int count = node.getChildrenCount();
		// Walks backwards so that removing index i leaves the indices of the children not yet
		// visited unchanged.
		for (int i = count - 1; i >= 0; i--) {
			ConfigNode child = node.getChildAt(i);
			Hashtable<String, Object> props = child.getProperties();
			boolean remove = false;
			if (props != null) {
				for (Object o : props.values()) {
					if (o instanceof GroupAddress) {
						remove = true;
						// When unassign is false the loop stops at the first address, since one is
						// enough to mark the node for removal; when true, every address in the
						// node is released.
						if (unassign)
							((GroupAddress) o).unassignFrom(obj);
						else
							break;
					}
				}
			}
			// A removed node's subtree is not visited; only nodes without addresses are searched
			// further.
			if (remove) {
				node.remove(i);
			} else
				removeGANodes(child, obj, unassign);
		}
	}

	public static IApplication getRealApp(IApplication app) {
		// Unwraps a single level of IWrapper; any other application is returned unchanged.
		return (app instanceof IWrapper ? (IApplication) ((IWrapper) app)
				.getRealObject() : app);
	}

	public static void log(int status, String message, Throwable e) {
		Activator.getDefault().getLog()
				.log(makeStatus(status, -1, message, null, e));
	}

	public static boolean checkPreviousCrossReferences(IGenericContainer parent,
			List<IObject> previousCRs, boolean checkForPanel) {
		// Null or empty input counts as true; otherwise the result is true only once two cross
		// references share this exact parent (or root panel, when checkForPanel is set).
		if (previousCRs == null || previousCRs.isEmpty() || parent == null)
			return true;

		int count = 0;
		for (IObject crossRef : previousCRs) {
			IGenericContainer crParent = checkForPanel ? Util
					.getRoot(crossRef) : crossRef.getParent();
			if (crParent != null && parent == crParent) {
				count++;
				if (count > 1)
					return true;
			}
		}
		return false;
	}

	public static IPanel findUsingPanel(IObject obj) {
		List<IObject> allInstances = Project.getActiveProject()
				.getAllCrossReferencesByType(obj);

		IPanel res = null;
		// Returns the first panel above the first cross reference in list order that has one,
		// starting from its parent, or null if none does.
		for (IObject tmp : allInstances) {
			IGenericContainer root = tmp.getParent();
			while (root != null) {
				if (root instanceof IPanel) {
					res = (IPanel) root;
					return res;
				}
				root = root.getParent();
			}
		}
		return res;
	}

	public static void addPluginsInfo(Manifest manifest, Bundle[] bundles) {
		StringBuffer info = new StringBuffer();

		// Builds a comma-separated list of symbolic names, which is an empty string when no bundle
		// qualifies.
		for (int i = 0; i < bundles.length; i++) {
			if (isIPPBundle(bundles[i])) {
				if (info.length() > 0)
					info.append(',');
				info.append(bundles[i].getSymbolicName());
			}
		}
		manifest.getMainAttributes().putValue("IPP-Plugins-Info",
				info.toString());
	}

	private static boolean isIPPBundle(Bundle bundle) {
		Dictionary<?, ?> headers = bundle.getHeaders();
		String ver = (String) headers.get("IPP-Plugin-Version");
		// Only the presence of the header matters; its value is not checked.
		return (ver != null);
	}

	public static String getIntArrayAsString(int[] intArray) {
		StringBuffer sb = new StringBuffer();
		// {1,2,3} becomes "1,2,3", and an empty array becomes "".
		for (int i = 0; i < intArray.length; i++) {
			sb.append(intArray[i]);
			if (i < intArray.length - 1)
				sb.append(',');
		}
		return sb.toString();
	}

	public static int[] getStringAsIntArray(String s) {
		// StringTokenizer skips empty tokens, so "1,,2" gives [1,2]; a token parseInt rejects,
		// including one with spaces, throws NumberFormatException.
		StringTokenizer st = new StringTokenizer(s, ",");
		int[] arr = new int[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			arr[i] = Integer.parseInt(st.nextToken());
			i++;
		}
		return arr;
	}

}
