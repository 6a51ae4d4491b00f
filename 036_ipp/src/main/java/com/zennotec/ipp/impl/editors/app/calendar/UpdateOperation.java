/*
 * Records a calendar application's scene-day schedule as an undoable operation. On execute it
 * takes a snapshot of the application's config node tree and IPP properties, writes scene names
 * into the panel's resource manager, and then rebuilds the SCENES_DAYS child from the Date list.
 * Redo repeats only the rebuild, and undo restores the snapshot. The snapshot is taken once per
 * instance, so repeated execute calls keep the state from before the first one.
 */
package com.zennotec.ipp.impl.editors.app.calendar;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.editor.SceneData;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.app.EditorUtils;
import com.zennotec.ipp.impl.editors.app.scene.SceneEditor;

import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UpdateOperation extends AbstractOperation implements
		IDoManagerOperation {

	private CalendarApplication application;
	/**
	 * Dates written by update, in list order. The vector reference is kept as given, so later
	 * changes to that vector affect what redo writes.
	 */
	private Vector<Date> days;
	/**
	 * Deep copy of the application node made by the first storeData call. It is null until then,
	 * and undo restores from it.
	 */
	private ConfigNode initialConfiguration;
	/**
	 * Shallow clone of the application's IPP properties at snapshot time, or null when the
	 * application had none.
	 */
	private Properties ippProps;

	public UpdateOperation(String label, CalendarApplication appl, CalendarEditor editor, Vector<Date> days) {
		super(label);
		this.application = appl;
		this.days = days;
		this.addContext(DoManager.getDefaultContext());
	}

	public IStatus execute(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {

		storeData();

		update();

		return Status.OK_STATUS;
	}

	public IStatus redo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {

		update();

		return Status.OK_STATUS;
	}

	public IStatus undo(IProgressMonitor monitor, IAdaptable info)
			throws ExecutionException {

		resetData();

		return Status.OK_STATUS;
	}

	public IObject getChangedIObject() {
		return null;
	}


	public List<IObject> getRemovedIObjects() {
		return null;
	}

	private void update() {
		// Each call discards all existing day children and writes one child per Date, so the
		// result depends only on the list and not on earlier runs.
		ConfigNode scenesDaysNode = application.getNode().getChild("SCENES_DAYS");
		// remove old sequences
		scenesDaysNode.clearAll();
		// write new sequence data.
		for (int i = 0; i < days.size(); i++) {
			Date day = days.get(i);

			ConfigNode dayNode = new ConfigNode();
			// Children are named by total day index, so index 12 gives DAY12. Two Dates with the
			// same index produce two children with that name.
			dayNode.setName("DAY" + day.getTotalDayIndex());
			scenesDaysNode.addChild(dayNode);
			dayNode.setProperty("SCENE_ACTIVE", day.isActive());
			dayNode.setProperty("SCENE_RECURRENT", day.isRepeat());
			dayNode.setProperty("SCENE_START_TIME", day.getTime());

		}
	}

	private void storeData() {

		// Later calls keep the first snapshot.
		if (initialConfiguration == null) {
			initialConfiguration = new ConfigNode();
			copy(application.getNode(), initialConfiguration);

			ippProps = (application.getIppProperties() == null) ? null
					: (Properties) application.getIppProperties().clone();
		}

		IGenericContainer container = application.getParent();
		// Climbs the parent chain to the nearest IPanel, whose resource manager receives the scene
		// names.
		while (container != null && !(container instanceof IPanel)) {
			container = container.getParent();
		}

		CPResourceManager manager = CPResourceManager
				.getInstance((IPanel) container);

		// Uses the second list of initial scenes from the scene editor as the calendar's scenes.
		Vector<SceneData> calendarScenes = SceneEditor
				.getInstance().getInitialScnes().get(1);

		// Each scene's number is shifted by one for the key, so scene 0 is stored under
		// SEQUENCE.1.
		for (SceneData sd : calendarScenes) {
			manager.set(application, "SEQUENCE." + (sd.getNumber() + 1), sd
					.getName());
		}
	}

	/**
	 * Recursive deep copy of the name, properties and children into dst. A copied child whose name
	 * is null is dropped, and a null property enumeration counts as no properties.
	 */
	@SuppressWarnings("unchecked")
	private void copy(ConfigNode src, ConfigNode dst) {

		dst.setName(src.getName());

		ConfigNode dstChild, srcChild;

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
				srcChild = src.getChildAt(i);
				dstChild = new ConfigNode();
				copy(srcChild, dstChild);
				if (dstChild.getName() != null)
					dst.addChild(dstChild);
			}
		}

	}

	private void resetData() {
		// Empties the live node in place and refills it from the snapshot, so callers holding this
		// node object see the restored content.
		application.getNode().clearAll();

		copy(initialConfiguration, application.getNode());

		Properties currentIpp = application.getIppProperties();

		// Properties are restored into the existing object rather than replaced. If the
		// application now has no properties object, nothing is restored, and a null snapshot
		// leaves the current properties emptied.
		if (currentIpp != null) {
			currentIpp.clear();

			if (ippProps != null) {
				for (Object key : ippProps.keySet()) {
					currentIpp.put(key, ippProps.get(key));
				}
			}
		}
	}

	/**
	 * Returns an empty string when the snapshot and the current node compare equal. Otherwise it
	 * returns a block headed by the config name and the '>'-separated object path, with one
	 * tab-indented line per difference, closed by an END OF marker.
	 */
	@SuppressWarnings("unchecked")
	public String toString() {
		String result = new String();

		Vector<String> changes = EditorUtils.compareConfigs(initialConfiguration, this.application.getNode());

		if (changes.size() == 0)
			return result;

		result = "[" + application.getCfgName() + "]" + "["
				+ ObjectUtil.getPath(application, '>') + "]";

		for (String string : changes) {
			result += "\t" + string + "\n"; 
		}

		result += "[END OF " + application.getCfgName() + "]";

		return result;
	}
}
