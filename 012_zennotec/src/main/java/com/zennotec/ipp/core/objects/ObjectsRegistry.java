/*
 * Keeps one process-wide catalogue of library objects, built lazily from Eclipse extension points
 * and keyed by class name, and answers lookups by key or by type and subtype. The first
 * getObject(type, ID) call loads every extension point. It tags applications with their position
 * and collects operations in registry order. getAllApplications and getFixedContainers build on
 * that catalogue, and getFixedContainers groups the visible applications into one container per
 * group, sorted by position. All state lives in static fields, including the current drag source
 * and its component code, which drag-and-drop code shares through this class.
 */
package com.zennotec.ipp.core.objects;

import com.zennotec.ipp.core.resources.CPResourceProvider;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;

public class ObjectsRegistry {

	/**
	 * Codes for the component passed to setCurrentDragSource; NONE is also what dragComponent
	 * holds before any call, because an unset static int is zero.
	 */
	public static final int DRAG_COMPONENT_NONE = 0;
	public static final int DRAG_COMPONENT_LIBRARY = 1;
	public static final int DRAG_COMPONENT_SCRATCH_AREA = 2;
	public static final int DRAG_COMPONENT_NAVIGATION_EDITOR = 3;
	public static final int DRAG_COMPONENT_SCREEN_EDITOR = 4;

	/**
	 * Null until the first getObject(type, ID) call builds it, so registerObject and
	 * unregisterObject depend on a lookup having run first. Loaded objects are keyed by class
	 * name, and registered ones by class name plus a counter.
	 */
	static Hashtable<String, IObject> objects = null;
	/**
	 * Stays null until getCpResourceProvider finds at least one provider extension.
	 */
	static List<CPResourceProvider> cpResProviders;

	/**
	 * Group name to fixed container, built once by getFixedContainers.
	 */
	static Map<String, IContainer> fixedContainers;
	/**
	 * Backing list of getAllApplications; addFixedContainer appends to it after it is created.
	 */
	static List<IApplication> allApplications;

	/**
	 * Last values passed to setCurrentDragSource; nothing in this class resets them.
	 */
	static Object dragSource;
	static int dragComponent;

	/**
	 * Operation objects in extension registry order, appended during getObject's first load.
	 */
	static Vector<IObject> orderedOperations = new Vector<IObject>(17);


	/**
	 * Looks up by exact catalogue key; the result is null when the key is absent.
	 */
	public static IObject getObject(String ID) {
		return getObject(null, ID)[0];
	}

	/**
	 * Scans the provider extension point until it has produced a list. When no extension exists,
	 * the field stays null, null is returned, and the next call scans again. A provider whose
	 * class fails to load is logged and left out, so the list can be shorter than the element
	 * count. Callers receive the internal list itself.
	 */
	public static List<CPResourceProvider> getCpResourceProvider(){
		if(cpResProviders == null){
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("cp.resource.provider");
			if(elements.length > 0){
				cpResProviders = new ArrayList<CPResourceProvider>();
				for (IConfigurationElement cfg : elements) {
					try{
						cpResProviders.add((CPResourceProvider) cfg.createExecutableExtension("class"));
					}catch(CoreException ce){
						Activator.log(IStatus.ERROR,ObjectsRegistry.class.getName()+" getCpResourceProvider()", ce);
					}
				}
			}
		}
		return cpResProviders;
	}


	public static Map<String, IContainer> getFixedContainers() {
		// Built once; later calls return the same map.
		if (fixedContainers == null) {
			try {
				// Must run before the loop below, because addFixedContainer appends to
				// allApplications, which is null until this call.
				getAllApplications();
				// suspend undo history while the fixed containers are set up
				DoManager.getInstance().stopAddToHistoryState();

				fixedContainers = new HashMap<String, IContainer>();

				// Containers with children and a group become fixed containers,
				// an empty container is kept as template for creating new ones
				IObject[] tmp = getObject(IObject.Type.CONTAINER, null);
				IContainer loader = null;
				for (int i = 0; i < tmp.length; i++) {
					IContainer container = (IContainer) tmp[i];
					List<IObject> elements = container.getChildren();
					// When several containers are empty, the last one scanned becomes the
					// template. A container with children but no group is ignored.
					if (elements == null || elements.size() == 0) {
						loader = container;
					} else if (container.getGroup() != null) {
						addFixedContainer(container);
					}
				}

				// Group name to that group's visible applications, first in allApplications order,
				// then re-sorted by position below.
				Map<String, Vector<IObject>> applications = new Hashtable<String, Vector<IObject>>();

				for (IApplication app : allApplications) {
					// loop over all apps from all containers
					if (app.getIppProperty("IPP.HideInLibrary") != null) {
						// if app should be hidden, don't add it to fixed containers
						continue;
					}
					String group = app.getGroup();
					Vector<IObject> vector = applications.get(group);
					if (vector == null) {
						vector = new Vector<IObject>(1);
					}
					vector.addElement(app);
					applications.put(group, vector);
				}

				Set<String> keys = applications.keySet();
				for (String key : keys) {
					Vector<IObject> vector = applications.get(key);
					Vector<IObject> orderApplications = new Vector<IObject>();
					for (IObject app : vector) {
						if (app instanceof IApplication) {
							IApplication application = (IApplication) app;

							int position = new Integer((String) application.getIppProperty("position"));
							int appPosition = new Integer((String) application
									.getIppProperty("position"));
							// Places the application before the first already-placed one with a
							// larger position, otherwise at min(position, size), with -1 meaning
							// the end. Example: positions 3, -1, 1 arriving in that order give
							// [3], then [-1, 3] because 3 > -1, then [-1, 1, 3] because 3 > 1 at
							// index 1.
							if (position == -1 || position > orderApplications.size()) {
								position = orderApplications.size();
							}
							for (int i = 0; i < orderApplications.size(); i++) {
								IObject orderObj = orderApplications.elementAt(i);
								if (orderObj instanceof IApplication) {
									IApplication orderApp = (IApplication) orderObj;
									int orderPosition = new Integer((String) orderApp.getIppProperty("position"));
									if (orderPosition > appPosition) {
										position = i;
										break;
									}
								}
							}
							orderApplications.insertElementAt(application, position);
						}
					}
					// Replacing the value of an existing key is not a structural change, so
					// iterating the key set continues normally.
					vector = orderApplications;
					applications.put(key, vector);
				}

				// Each visible application makes sure its group has a container, then offers the
				// whole sorted group. addAppToFixed skips members already present, so later
				// applications of the same group add nothing new.
				for (IApplication app : allApplications) {
					// loop over all apps from all containers
					if (app.getIppProperty("IPP.HideInLibrary") != null) {
						// if app should be hidden, don't add it to fixed containers
						continue;
					}
					String group = app.getGroup();
					if(group==null){
						Activator.log(IStatus.ERROR,"Group null for application in getFixedContainers(): "+app, null);
					}
					IContainer cnt = fixedContainers.get(group);
					if (cnt == null) {
						try {
							// A group without a fixed container gets a new one created from the
							// empty template container and named by its localized group.
							cnt = (IContainer) loader.create(null);
							cnt.setGroup(group);
							cnt.setName(cnt.getLocalizedGroup());
						} catch (IPPObjectOperationException e) {
							// this exception should not be thrown!
							Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName() + " getFixedContainers(): this exception should not be thrown", e);
						}
						cnt.setGroup(group);
						fixedContainers.put(group, cnt);
					}
					Vector<IObject> vector = applications.get(group);
					for (IObject obj : vector) {
						if (obj instanceof IApplication) {
							IApplication application = (IApplication) obj;
							addAppToFixed(application, cnt);
						}
					}
				}
			} finally {
				// resume undo history recording
				DoManager.getInstance().startAddToHistoryState();
			}
		}
		return fixedContainers;
	}

	/**
	 * Registers a container under its group. When the group already has one, its children are
	 * moved into the existing container through addAppToFixed instead. Either way, every child of
	 * the registered container goes into allApplications if not yet contained, so children are
	 * expected to be applications.
	 */
	private static void addFixedContainer(IContainer cnt) {
		String group = cnt.getGroup();
		IContainer toAdd = cnt;
		if (fixedContainers.containsKey(group)) { // merge with
													// existing
													// container
			toAdd = fixedContainers.get(group);
			List<IObject> newApps = cnt.getChildren();
			if (newApps != null) {
				for (IObject app : newApps) {
					addAppToFixed((IApplication) app, toAdd);
				}
			}
		} else {
			fixedContainers.put(cnt.getGroup(), cnt);
		}
		// add all applications to global list
		for (IObject app : toAdd.getChildren()) {
			if (!allApplications.contains(app)) {
				allApplications.add((IApplication) app);
			}
		}
	}

	/**
	 * Attaches the application as a fixed child and as an ordinary child. A null child list counts
	 * as empty, and an already contained application is skipped. A failure is logged rather than
	 * thrown, and add is not called if addFixedChild failed.
	 */
	private static void addAppToFixed(IApplication app, IContainer cnt) {
		List<IObject> children = cnt.getChildren();
		if (children == null || !children.contains(app)) {
			try {
				cnt.addFixedChild(app);
				cnt.add(app);
			} catch (IPPObjectOperationException e) {
				Activator.log(IStatus.ERROR, "Failed to add " + app + " to fixed container: " + cnt.getGroup(), e);
			}
		}
	}

	/**
	 * Filled once from all APPLICATION-type catalogue objects. The result is a read-only view, so
	 * later additions by addFixedContainer show through it, but callers cannot modify it.
	 */
	public static List<IApplication> getAllApplications() {
		if (allApplications == null) {
			allApplications = new ArrayList<IApplication>();
			IObject[] apps = getObject(IObject.Type.APPLICATION, null);
			if (apps != null) {
				for (IObject o : apps) {
					allApplications.add((IApplication) o);
				}
			}
		}
		return Collections.unmodifiableList(allApplications);
	}

	/**
	 * Loads the catalogue on the first call and then answers. With a null type, it returns a
	 * one-element array holding the object stored under key ID, or null. Otherwise it returns
	 * every object of that type whose subtype equals ID, or all of that type when ID is null, in
	 * the Hashtable's unspecified order.
	 */
	public static IObject[] getObject(IObject.Type type, String ID) {
		if (objects == null) {
			objects = new Hashtable<String, IObject>();

			// Extension points are read in a fixed order and each object is keyed by its class
			// name, so a class contributed twice keeps the object from the later read. Each
			// element advances the progress dialog by one. A failing element is logged together
			// with the request that triggered loading, and the remaining elements still load.
			IConfigurationElement[] elements = Platform.getExtensionRegistry()
					.getConfigurationElementsFor("com.zennotec.ipp.library.iobject");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {
					IObject object = (IObject) element.createExecutableExtension("class");
					objects.put(object.getClass().getName(), object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
			elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.library.ipanel");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {
					IObject object = (IObject) element.createExecutableExtension("class");
					objects.put(object.getClass().getName(), object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
			elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.library.iapplication");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {

					// Only applications carry a position; it defaults to "-1", which
					// getFixedContainers reads as append at the end.
					String attribute = element.getAttribute("position");
					if (attribute == null) {
						attribute = "-1";
					}

					IObject object = (IObject) element.createExecutableExtension("class");
					object.setIppProperty("position", attribute);

					// The isAdditional property is set only when the attribute is exactly "true".
					String isAdditional = element.getAttribute("isAdditional");
					if ("true".equals(isAdditional)) {
						object.setIppProperty("isAdditional", isAdditional);
					}
					objects.put(object.getClass().getName(), object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
			elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.library.icustom");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {
					IObject object = (IObject) element.createExecutableExtension("class");
					objects.put(object.getClass().getName(), object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
			elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.library.icontainer");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {
					IObject object = (IObject) element.createExecutableExtension("class");
					objects.put(object.getClass().getName(), object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
			elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.library.ioperation");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {
					IObject object = (IObject) element.createExecutableExtension("class");
					objects.put(object.getClass().getName(), object);
					// Only operations are also added to orderedOperations, which keeps the
					// extension registry order that the Hashtable loses.
					orderedOperations.addElement(object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
			elements = Platform.getExtensionRegistry().getConfigurationElementsFor(
					"com.zennotec.ipp.library.iscreen");
			for (int i = 0; i < elements.length; i++) {
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				IConfigurationElement element = elements[i];
				try {
					IObject object = (IObject) element.createExecutableExtension("class");
					objects.put(object.getClass().getName(), object);
				} catch (Throwable t) {
					Activator.log(IStatus.ERROR, ObjectsRegistry.class.getName()
							+ " getObject(): " + type + " id: " + ID, t);
				}
			}
		}

		if (type == null) {
			return new IObject[] { objects.get(ID) };
		} else {
			List<IObject> results = new LinkedList<IObject>();
			for (IObject obj : objects.values()) {
				// The progress dialog also advances once for each catalogue entry scanned.
				ProgressDialog.setProgress(ProgressDialog.CREATE_NEW,
						ProgressDialog.getProgress() + 1);
				if (obj.getType() == type && (ID == null || ID.equals(obj.getSubType()))) {
					results.add(obj);
				}
			}
			return results.toArray(new IObject[results.size()]);
		}
	}

	/**
	 * Returns a new array copy; it is empty until the catalogue has been loaded.
	 */
	public static IObject[] getOrderedOperations() {
		return orderedOperations.toArray(new IObject[orderedOperations.size()]);
	}

	/**
	 * Stores the object under its class name plus the smallest unused counter. For example, with
	 * a.B0 and a.B1 taken, the key is a.B2. Requires the catalogue to be loaded already.
	 */
	public static String registerObject(IObject object) {
		// generate key by class name and number to make it unique
		String id = object.getClass().getName();
		int i;
		for (i = 0; objects.get(id + i) != null; i++)
			;
		id = id + i;
		objects.put(id, object);
		return id;
	}

	public static void unregisterObject(IObject object) {
		// Removes by the object's own ID, so only an entry whose key equals that ID is affected.
		objects.remove(object.getID());
	}

	/**
	 * Stores source and component together; component is expected to be one of the DRAG_COMPONENT
	 * codes.
	 */
	public static void setCurrentDragSource(Object source, int component) {
		dragSource = source;
		dragComponent = component;
	}

	public static int getCurrentDragComponent() {
		return dragComponent;
	}

	public static Object getCurrentDragSource() {
		return dragSource;
	}

}
