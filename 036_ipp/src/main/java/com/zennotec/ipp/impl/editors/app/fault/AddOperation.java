/*
 * Records and replays the effect of an add in the fault alarm editor as an undoable operation
 * registered in the default undo context. execute does no work, so the add is assumed to have
 * happened already. undo first snapshots the application's configuration tree, its IPP properties
 * and four localized strings per channel, then clears the added data through clearGAs. redo writes
 * that snapshot back. Since redo reads the snapshot, it relies on undo having run at least once
 * before it.
 */
package com.zennotec.ipp.impl.editors.app.fault;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataEvent;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class AddOperation extends AbstractOperation implements IDoManagerOperation {

	/**
	 * Localized strings captured by storeData, keyed by the full channel property name; only keys
	 * whose lookup returned non-null are present.
	 */
	private Hashtable<String, String> localizedProps;
	private FaultAlarmApplication application;
	private MetaDataEvent evt;
	/**
	 * Deep copy of the application's node taken on the first storeData call; its being non-null
	 * also marks that a snapshot exists.
	 */
	private ConfigNode initialConfiguration;
	private Properties ippProps;

	public AddOperation(String label, FaultAlarmApplication appl, MetaDataEvent evt) {
		super(label);
		this.application = appl;
		this.evt = evt;
		this.addContext(DoManager.getDefaultContext());
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		resetData();
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// The snapshot must be taken before clearGAs changes the application, or redo would
		// restore the cleared state.
		storeData();
		application.clearGAs(evt, null);
		return Status.OK_STATUS;
	}

	public IObject getChangedIObject() {
		return null;
	}

	public List<IObject> getRemovedIObjects() {
		return null;
	}

	/**
	 * Recursively copies the name, every property and every child of src into dst; each child gets
	 * a new ConfigNode appended in source order. Existing content of dst is not removed, so
	 * callers that replace a tree must clear it first.
	 */
	private void copy(ConfigNode src, ConfigNode dst) {
		dst.setName(src.getName());
		Enumeration<String> sourceProps = src.propertyKeys();
		if (sourceProps != null) {
			while (sourceProps.hasMoreElements()) {
				String key = sourceProps.nextElement();
				dst.setProperty(key, src.getProperty(key));
			}
		}
		int children = src.getChildrenCount();
		if (children > 0) {
			for (int i = 0; i < children; i++) {
				ConfigNode srcChild = src.getChildAt(i);
				ConfigNode dstChild = new ConfigNode();
				copy(srcChild, dstChild);
				dst.addChild(dstChild);
			}
		}
	}

	public void storeData() {
		// Only the first call captures; later undos keep the original snapshot, so repeated
		// undo/redo cycles always restore the same state.
		if (initialConfiguration == null) {
			initialConfiguration = new ConfigNode();
			copy(application.getNode(), initialConfiguration);
			// Cloned so later edits to the live Properties object do not alter the snapshot.
			ippProps = application.getIppProperties() == null ? null : (Properties) application.getIppProperties().clone();
			localizedProps = new Hashtable<String, String>();
			IGenericContainer parent;
			parent = application.oldParent;
			// Climbs from oldParent to the nearest IPanel ancestor, whose resource manager holds
			// the localized strings.
			while ((parent != null) && (!(parent instanceof IPanel))) {
				parent = parent.getParent();
			}
			CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
			// Unboxed to int, so the property must hold an Integer. With 2 channels the loop looks
			// up 8 keys, four per channel index.
			int channelCount = (Integer) application.getProperty("CP-MSGCNTR.CHANNELS");
			for (int i = 0; i < channelCount; i++) {
				String prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME;
				String manProp = manager.get(application, prop);
				if (manProp != null) localizedProps.put(prop, manProp);
				prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM;
				manProp = manager.get(application, prop);
				if (manProp != null) localizedProps.put(prop, manProp);
				prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT;
				manProp = manager.get(application, prop);
				if (manProp != null) localizedProps.put(prop, manProp);
				prop = FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG;
				manProp = manager.get(application, prop);
				if (manProp != null) localizedProps.put(prop, manProp);
			}
		}
	}

	public void resetData() {
		// Cleared first because copy only adds to the target node.
		application.getNode().clearAll();
		copy(initialConfiguration, application.getNode());
		Properties currentIpp = application.getIppProperties();
		if (currentIpp != null) {
			// Refills the existing Properties instance instead of replacing it, so any holder of
			// that object sees the restored values.
			currentIpp.clear();
			if (ippProps != null) {
				for (Object key : ippProps.keySet()) {
					currentIpp.put(key, ippProps.get(key));
				}
			}
		}
		IGenericContainer parent;
		parent = application.oldParent;
		while ((parent != null) && (!(parent instanceof IPanel))) {
			parent = parent.getParent();
		}
		CPResourceManager manager = CPResourceManager.getInstance((IPanel) parent);
		int channelCount = (Integer) application.getProperty("CP-MSGCNTR.CHANNELS");
		// Sets all four strings to null for each channel before reapplying the saved ones, so keys
		// that had no value at snapshot time stay empty.
		for (int i = 0; i < channelCount; i++) {
			manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SCENE_NAME, null);
			manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.NAME_ALARM, null);
			manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.SEND_TXT, null);
			manager.set(application, FaultAlarmApplication.CHANNEL + i + FaultAlarmApplication.TXT_MSG, null);
		}
		if (localizedProps != null) {
			for (String key : localizedProps.keySet()) {
				manager.set(application, key, localizedProps.get(key));
			}
		}
	}

}
