package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.UTF8Properties;
import com.zennotec.ipp.core.objects.ObjectsRegistry;
import com.zennotec.ipp.core.properties.xml.MetaDataFactory;
import com.zennotec.ipp.impl.core.Activator;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.IStatus;

/**
 * Registry of PropertyDescriptorBeans, PropertyNodeDescriptors and other objects 
 * loaded from metadata.xml.
 */
public class MetaDataManager {

	/**
	 * All state is static and shared by every loaded metadata file.
	 */
	private static UTF8Properties localizationMap = new UTF8Properties();
	private static Map<String,Object> objects = new HashMap<String,Object>();
	private static Map<String,PropertyDescriptorProxy> unresolvedProxies =
				new HashMap<String,PropertyDescriptorProxy>();
	
	/**
	 * Open property updates, innermost last. Events are pushed by startPropertyUpdate and popped
	 * by endPropertyUpdate.
	 */
	private static List<MetaDataEvent> eventStack = new LinkedList<MetaDataEvent>();
	/**
	 * Lists are created lazily on the first add. Copy-on-write lets a listener remove itself while
	 * events are being fired.
	 */
	private static List<MetaDataListener> batchListeners;
	private static List<MetaDataListener> listeners;
	/**
	 * Keys are held weakly and values are unused, so a listener drops out once nothing else
	 * references it.
	 */
	private static Map<MetaDataListener,Object> weakListeners;
	
	/** true if event propagation is allowed */
	public static boolean eventsEnabled = true;
	
	static {
		// the core types (TYPE.*) that the objects' data points name
		load("metadata", MetaDataManager.class.getResourceAsStream("metadata.xml"), null);
		// force the static initialization of ObjectsRegistry
		ObjectsRegistry.getCpResourceProvider();
	}
	
	/**
	 * Loads the XML metadata file using a factory and the localization table
	 * from the supplied streams.
	 * 
	 * @param id the ID of the metadata.xml file to be read
	 * @param is an input stream over its contents
	 * @param locTable an input stream over a localization table
	 * 
	 * @throws RuntimeException in case of an error
	 */
	public final static synchronized void load(String id, InputStream is, InputStream locTable) {
		try {
			// Each load adds to the same table, and later keys override earlier ones.
			if (locTable != null) localizationMap.load(locTable);
			MetaDataFactory factory = new MetaDataFactory(is);
			factory.load();
		} catch (Exception e) {
			// Any failure, checked or not, is rethrown unchecked with the original as its cause.
			throw new RuntimeException(e);
		} finally {
			// Both streams are closed on success and failure alike. Close errors are only logged.
			tryClosing(is);
			tryClosing(locTable);
		}
	}
	
	/**
	 * Get a loaded metadata object (PropertyDescriptorBean, PropertyNodeDescriptor
	 * or other metadata object).
	 * 
	 * @param id the ID of the metadata object
	 * 
	 * @return the matching objects, or null if not found
	 */
	public static Object get(String id) {
		return objects.get(id);
	}
	
	/**
	 * Tests for the existence of the named meta-data object.
	 * 
	 * @param id the name to test
	 * @return true if it was found, otherwise false
	 */
	public static boolean contains(String id) {
		return objects.containsKey(id);
	}
	
	/**
	 * Add a MetaDataEvent listener.
	 * 
	 * @param l the listener to be added
	 */
	public static synchronized void addMetaDataListener(MetaDataListener l) {
		if (l == null) return;
		if (listeners == null) listeners = new CopyOnWriteArrayList<MetaDataListener>();
		// Duplicate adds are ignored.
		if (!listeners.contains(l)) listeners.add(l);
	}

	/**
	 * Add a weakly-referenced MetaDataEvent listener.
	 * 
	 * @param l the listener to be weakly added
	 */
	public static synchronized void addWeakMetaDataListener(MetaDataListener l) {
		if (l == null) return;
		if (weakListeners == null) weakListeners = new WeakHashMap<MetaDataListener,Object>();
		if (!weakListeners.containsKey(l)) weakListeners.put(l, null);
	}

	/**
	 * Add a batch update MetaDataEvent listener. Listeners of this type receive events
	 * only after the outermost property update has ended, whereas listeners
	 * added with {@link #addMetaDataListener(MetaDataListener)} receive events
	 * for every ended update.
	 * 
	 * @param l the listener to be added
	 * @see #addMetaDataListener(MetaDataListener)
	 * @see #removeMetaDataListener(MetaDataListener)
	 */
	public static synchronized void addBatchListener(MetaDataListener l) {
		if (l == null) return;
		if (batchListeners == null) {
			batchListeners = new CopyOnWriteArrayList<MetaDataListener>();
		}
		
		if (!batchListeners.contains(l)) {
			batchListeners.add(l);
		}
	}

	/**
	 * Remove a MetaDataEvent listener.
	 * 
	 * @param l the listener to be removed
	 */
	public static void removeMetaDataListener(MetaDataListener l) {
		// Weak listeners are not removed here. They go only when collected or through
		// clearListeners().
		if (listeners != null && listeners.contains(l)) listeners.remove(l);
		if (batchListeners != null && batchListeners.contains(l)) batchListeners.remove(l);
	}
	
	/**
	 * Remove all property-change listeners.
	 */
	public static synchronized void clearListeners() {
		if (listeners != null) listeners.clear();
		if (batchListeners != null) batchListeners.clear();
		if (weakListeners != null) weakListeners.clear();
	}
	
	/**
	 * Get the language for this UI's Locale.
	 * 
	 * @return the language for this UI's Locale
	 */
	public static String getLocalizationLanguage() {
		return Messages.getLocale().getLanguage();
	}
	
	/**
	 * Enable property-change event processing.
	 */
	public static void enableEvents() {
		eventsEnabled = true;
	}
	
	/**
	 * Disable property-change event processing.
	 */
	public static void disableEvents() {
		eventsEnabled = false;
	}
	
	/**
	 * Indicate to MetaDataManager that an IObject property has been changed
	 * and its value not yet updated - indicate the old value. Meant for use 
	 * with {@link #addMetaDataListener(MetaDataListener)}.
	 * 
	 * @param evt the event to use as a representative during the change
	 * @see #endPropertyUpdate()
	 */
	public static synchronized void startPropertyUpdate(MetaDataEvent evt) {
		// Every start must be paired with an end made while eventsEnabled has the same value.
		// Otherwise the stack is left holding a stale event or is popped when empty.
		if (eventsEnabled) eventStack.add(evt);
	}
	
	/**
	 * Indicate to MetaDataManager that an IObject property update has been completed
	 * Meant for use with {@link #addMetaDataListener(MetaDataListener)}.
	 * 
	 * @see #startPropertyUpdate(MetaDataEvent)
	 */
	public static synchronized void endPropertyUpdate() {
		if (eventsEnabled) {
			// LIFO order: regular and weak listeners get each event as its update ends, innermost
			// first. Batch listeners get only the outermost event, once the stack empties.
			MetaDataEvent evt = eventStack.remove(eventStack.size() - 1);
			firePDEvent(evt, listeners);
			notifyWeakListeners(evt);			
			if (eventStack.size() == 0) {
				firePDEvent(evt, batchListeners); 
			}
		}
	}
	
	/**
	 * Register a newly loaded metadata object.
	 *
	 * @param id the metadata object's ID
	 * @param descriptor the newly loaded metadata object
	 */
	public final static synchronized void addDescriptor(String id, Object descriptor) {
		if (id == null || descriptor == null) return;
		if (descriptor instanceof PropertyDescriptorProxy) {
			PropertyDescriptorProxy tmp = (PropertyDescriptorProxy)descriptor;
			// A proxy ID "X.Y.Z" belongs to "X.Y". The ID must contain a dot. The proxy stays
			// unresolved until a descriptor with ID "X.Y" is added.
			String oId = id.substring(0, id.lastIndexOf('.'));
			if (!objects.containsKey(oId)) {
				unresolvedProxies.put(oId, tmp);
			}
		}
		objects.put(id, descriptor);
		if (descriptor instanceof PropertyDescriptor && 
						!(descriptor instanceof PropertyDescriptorProxy)) {
			PropertyDescriptor tmp = (PropertyDescriptor) descriptor;
			// A real descriptor arriving resolves any proxy that was waiting on its ID.
			if (unresolvedProxies.containsKey(tmp.getId())) {
				unresolvedProxies.remove(tmp.getId()).getId();
			}
		}
	}

	/**
	 * Localize a string, replacing it if it's in the translation table.
	 * 
	 * @param key the string key (with an optional % sign removed) to look up
	 * @return the localized string
	 */
	public static String getLocalizedString(String key) {
		// The key must be non-empty. The result is null when the key is not in the table.
		if (key.charAt(0) == '%') key = key.substring(1);
		return localizationMap.getProperty(key);
	}
	
	private static void firePDEvent(MetaDataEvent evt, List<MetaDataListener> listeners) {
		if (listeners != null && listeners.size() > 0) {
			for (MetaDataListener l : listeners) {
				l.iObjectStateChanged(evt);
			}
		}		
	}
	
	private static void notifyWeakListeners(MetaDataEvent evt) {
		if (weakListeners == null) return;
		
		for (MetaDataListener l : new ArrayList<MetaDataListener>(weakListeners.keySet())) {
			l.iObjectStateChanged(evt);
		}
	}
	
	/**
	 * If the supplied value is non-null, attempts to call close().
	 * 
	 * @param c the Closeable to try closing, if non-null
	 */
	public static void tryClosing(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				Activator.log(IStatus.ERROR, 
						"Failed to close stream: " + c, e);
			}
		}
	}
}
