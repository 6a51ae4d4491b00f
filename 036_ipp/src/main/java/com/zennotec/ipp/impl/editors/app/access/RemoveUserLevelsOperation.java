/*
 * Undoable operation that clears the USER_LEVEL properties of a panel and of the objects reachable
 * from it, and can write them back. execute creates two fresh maps and walks the tree: the panel's
 * per-configuration values are recorded by configuration name and every other object's value by
 * its IPP instance id, and each property is then set to null. undo walks the same tree and writes
 * the recorded values back. redo clears them again and re-records the current values. execute must
 * run before undo or redo, because it creates the maps.
 */
package com.zennotec.ipp.impl.editors.app.access;

import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.PanelConfiguration;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.undo.IDoManagerOperation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class RemoveUserLevelsOperation extends AbstractOperation implements IDoManagerOperation {

	/**
	 * Suffix for property ids of the form name + "." + USER_LEVEL, where the name is a
	 * configuration name or a node name.
	 */
	private static final String ULEVEL = "USER_LEVEL";
	private IPanel panel;
	/**
	 * Values removed from non-panel objects, keyed by IPP instance id.
	 */
	private Map<Integer, Byte> userLevelValues;
	/**
	 * Values removed from the panel itself, keyed by configuration name.
	 */
	private Map<String, Byte> userLevelValuesPcfgs;

	RemoveUserLevelsOperation(IPanel panel) {
		super("");
		this.panel = panel;
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		userLevelValues = new HashMap<Integer, Byte>();
		userLevelValuesPcfgs = new HashMap<String, Byte>();
		removeUserLevelProps(panel, false);
		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		removeUserLevelProps(panel, true);
		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		setUserLevelProps(panel);
		return Status.OK_STATUS;

	}

	private void removeUserLevelProps(IObject obj, boolean redo) {
		if (obj instanceof IPanel) {
			IPanel root = (IPanel) obj;
			for (PanelConfiguration cfg : PanelConfiguration.values()) {
				// Skips configurations marked IPP-only, those the panel has no node for, and those
				// with no registered descriptor.
				if (!cfg.isIppOnly()) {
					if (root.hasConfigNode(cfg.getName())) {
						String pdId = cfg.getName() + "." + ULEVEL;
						PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(pdId);
						if (pd != null) {
							if (root.getProperty(pdId) != null) {
								// The value is cast to Byte before recording, and a null value is
								// neither recorded nor cleared.
								userLevelValuesPcfgs.put(cfg.getName(), (Byte) root.getProperty(pdId));
								root.setProperty(pdId, null);
							}
						}
					}
				}
			}

			// Applications and the welcome screen are walked explicitly, before the panel's
			// ordinary children.
			for (IObject app : root.getApplications()) {
				removeUserLevelProps(app, redo);
			}

			removeUserLevelProps(root.getWelcomeScreen(), redo);
		}
		List<IObject> children = obj.getChildren();
		if (children != null) {
			for (IObject child : children) {
				removeUserLevelProps(child, redo);
			}
		}
		// The panel's values were handled per configuration above, so the node-name step below
		// applies only to other objects.
		if (obj instanceof IPanel) {
			return;
		}
		// on redo the values are already recorded but must be removed again
		if (redo || !userLevelValues.containsKey(obj.getIppInstanceId())) {
			String pdId = obj.getNode().getName() + "." + ULEVEL;
			Byte b = (Byte) obj.getProperty(pdId);
			// A null value records nothing, so undo leaves that object unchanged.
			if (b != null) {
				userLevelValues.put(obj.getIppInstanceId(), b);
				obj.setProperty(pdId, null);
			}
		}
	}

	private void setUserLevelProps(IObject obj) {
		if (obj instanceof IPanel) {
			IPanel root = (IPanel) obj;
			// Writes back only the configurations recorded by execute or redo.
			for (String cfgName : userLevelValuesPcfgs.keySet()) {
				root.setProperty(cfgName + "." + ULEVEL, userLevelValuesPcfgs.get(cfgName));
			}
			for (IObject app : root.getApplications()) {
				setUserLevelProps(app);
			}

			setUserLevelProps(root.getWelcomeScreen());
		}
		List<IObject> children = obj.getChildren();
		if (children != null) {
			for (IObject child : children) {
				setUserLevelProps(child);
			}
		}
		if (obj instanceof IPanel) {
			return;
		}
		// Objects with no recorded instance id keep their current value.
		if (userLevelValues.containsKey(obj.getIppInstanceId())) {
			obj.setProperty(obj.getNode().getName() + "." + ULEVEL, userLevelValues.get(obj.getIppInstanceId()));
		}
	}

	public IObject getChangedIObject() {
		return panel;
	}

	public List<IObject> getRemovedIObjects() {
		return null;
	}

}
