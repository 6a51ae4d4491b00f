/*
 * Edits which panel elements belong to each numbered set of a mobile application object, and saves
 * those sets back into the application's config node. loadData groups panel elements by config
 * type, then reads each SETn child and marks elements active by parsing the comma-separated
 * instance ids stored per type. saveData runs internalWriteData inside an undoable operation,
 * which rebuilds the SETn children from the current active flags and stores each set name through
 * the resource manager. reloadTempData keeps a snapshot of the node, the sets and the active
 * flags, and anyChanges compares the live state against that snapshot.
 */
package com.zennotec.ipp.impl.editors.app.mobile;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IGenericContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.undo.DoManager;
import com.zennotec.ipp.core.undo.IDoManagerOperation;
import com.zennotec.ipp.core.util.ObjectUtil;
import com.zennotec.ipp.editors.core.EditorArea;
import com.zennotec.ipp.editors.core.LogUtil;
import com.zennotec.ipp.editors.core.Messages;
import com.zennotec.ipp.editors.core.app.EditorUtils;
import com.zennotec.ipp.impl.objects.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Shell;

/**
 * Mobile Editor Logic
 */
public class MobileEditorLogic extends MobileEditor {

	/**
	 * Snapshot of the application's config node, refreshed by reloadTempData; anyChanges compares
	 * its properties with those of the live node.
	 */
	private ConfigNode tempNode = new ConfigNode();
	/**
	 * Snapshot copies of mobileSets and of the active flags, keyed by set id, filled by
	 * reloadTempData and read only by anyChanges.
	 */
	private Vector<MobileSet> tempSets;
	private Hashtable<Integer, List<Boolean>> tempActive;
	private IPanel panel;
	// element type - element id (for crs)
	private Hashtable<String, List<Integer>> elemsByConfig;

	public MobileEditorLogic(Shell parent, MobileApplication app) {
		super(parent, app);

		ConfigNode appNode = app.getNode();
		appNode.copyTo(this.tempNode);

		tempSets = new Vector<MobileSet>();
		tempActive = new Hashtable<Integer, List<Boolean>>();

		this.panel = ObjectUtil.getParentPanel(app);

		// Takes the first snapshot, so anyChanges reports no change until the user edits
		// something.
		reloadTempData();
	}

	protected void loadData() {
		// assigning panel elements to config names
		// i.e. so all CP-LIGHT elements are under CP-LIGHT tag
		elemsByConfig = new Hashtable<String, List<Integer>>();
		// Builds config name to instance ids; e.g. two CP-LIGHT elements with ids 2 and 3 give
		// CP-LIGHT -> [2, 3]. Duplicate ids are kept.
		for (MobileElement el : elements) {
			String config = el.getData().getNode().getName();
			List<Integer> values = elemsByConfig.get(config);
			if (values == null) {
				values = new ArrayList<Integer>();
			}
			values.add(el.getData().getInstanceID(this.panel));
			elemsByConfig.put(config, values);
		}

		IPanel panel = ObjectUtil.getParentPanel(app);
		CPResourceManager manager = CPResourceManager.getInstance(panel);
		ConfigNode root = app.getNode();
		ConfigNode child = null;
		// Set numbers start at 1 and the loop stops at the first missing SETi, so with SET1, SET2
		// and SET4 only the first two are loaded.
		for (int i = 1; (child = root.getChild("SET" + i)) != null; i++) {
			String name = manager.get(app, "SET" + i + ".NAME");
			createConfigSet(child, i, (name != null ? name : "Name " + i));
		}
	}

	/**
	 * The operation copies the node when it is built, before the write, so undo can restore the
	 * earlier state.
	 */
	protected void saveData() {
		WriteDataOperation wrappingOp = new WriteDataOperation(Messages
				.getString("editors.mobile.writeop"), this.app.getNode());
		DoManager.getInstance().execute(wrappingOp);
	}

	/***************************************************************************
	 * Data processing methods
	 **************************************************************************/

	/**
	 * Method turn config construction into MobileSet construction
	 * 
	 * @param node
	 * @param i
	 *            set id
	 * @param name
	 */
	private void createConfigSet(ConfigNode node, int i, String name) {
		// The set is added before any activation below, and those calls refer to it by the number
		// i.
		MobileSet set = new MobileSet();
		set.setName(name);
		set.setSelectedAll(false);
		addMobileSet(set);

		// config sets
		// <SETx>
		// <CONFIGS>
		// <CP-SHELL> -1 </CP-SHELL>
		// <CP-CONT> Floor3 </CP-CONT>
		// <CP-VIBCFG> 5,7,6 </CP-VIBCFG>
		// <CP-LIGHT> 2,1,3 </CP-LIGHT>
		// <ROOM> 0,2 </ROOM>
		// <CP-TV> </CP-TV>
		// </CONFIGS>
		// </SETx>
		ConfigNode configs = node.getChild("CONFIGS"); // add set data
		// for all element types in set (its children tags)
		// remove that element from element list
		// enable this element in set access storage
		// do the same for each element in each type binding

		// check selected all checkbox
		Hashtable<String, Object> props = configs.getProperties();

		// typeCount counts the config types this set lists. allChecked stays true only while every
		// type with an explicit id list names all panel elements of that type.
		int typeCount = 0;
		boolean allChecked = true;

		if (props != null) {
			// The screen keys are handled only when present and are skipped by the loop below, so
			// each is counted once.
			String[] screenKeys = {"CP-CS", "CP-WELCOME"};
			for (String csKey : screenKeys) {
				String screens = (String) props.get(csKey);
				if (screens != null) {
					typeCount++;
					// An empty value means every element of that type, so all known ids are
					// activated and allChecked is left unchanged.
					if (screens.equals("")) {
						List<Integer> elems = this.elemsByConfig.containsKey(csKey) ? this.elemsByConfig.get(csKey) : new ArrayList<Integer>();
						for (Integer id : elems) {
							findAndActivate(i, csKey, id);
						}
					} else {
						// checking if set tag contains all elements from tags
						// element in panel
						StringTokenizer st = new StringTokenizer(screens, ",");

						// Copied into a new list so that removing ids does not change the lists
						// held in elemsByConfig.
						List<Integer> current = new LinkedList<Integer>(this.elemsByConfig.containsKey(csKey) ? this.elemsByConfig.get(csKey) : new ArrayList<Integer>());

						while (st.hasMoreTokens()) {
							String str = st.nextToken();
							// A token that is not a plain integer, such as one with spaces, makes
							// parseInt throw NumberFormatException.
							Integer id = Integer.parseInt(str);
							findAndActivate(i, csKey, id);
							// Walks backwards so that removing by index does not skip entries, and
							// every copy of the id is removed. With panel ids [2, 1, 3] and the
							// value "2,1", [3] remains and allChecked becomes false.
							for (int k = current.size() - 1; k >= 0; k--) {
								if (id.equals(current.get(k))) {
									current.remove(k);
								}
							}
						}
						// checking allSection after set's loading
						allChecked &= (current.size() == 0);
					}
				}
			}

			for (String key : props.keySet()) {
				// Besides the screen keys handled above, CP-SHELL, CP-CONT, ROOM, CP-KNXAUDIO and
				// CP-SONOSCTRL are neither counted nor activated.
				if (!("CP-SHELL".equals(key) || "CP-CONT".equals(key) || "CP-CS".equals(key) || "CP-WELCOME"
						.equals(key) || "ROOM".equals(key) || "CP-KNXAUDIO".equals(key) || "CP-SONOSCTRL".equals(key))) {

					typeCount++;
					String values = (String) props.get(key);
					if (values.equals("")) {
						List<Integer> elems = this.elemsByConfig.containsKey(key) ? this.elemsByConfig.get(key) : new ArrayList<Integer>();
						for (Integer id : elems) {
							findAndActivate(i, key, id);
						}
						continue;
					}

					// checking if set tag contains all elements from tags
					// element in panel
					StringTokenizer st = new StringTokenizer(values, ",");

					List<Integer> current = new LinkedList<Integer>(this.elemsByConfig.containsKey(key) ? this.elemsByConfig.get(key) : new ArrayList<Integer>());

					while (st.hasMoreTokens()) {
						String str = st.nextToken();
						Integer id = Integer.parseInt(str);
						findAndActivate(i, key, id);
						for (int k = current.size() - 1; k >= 0; k--) {
							if (id.equals(current.get(k))) {
								current.remove(k);
							}
						}
					}
					// checking allSection after set's loading
					allChecked &= (current.size() == 0);
				}
			}
		}

		// check all tag
		int allSize = this.elemsByConfig.size();
		// Selected-all needs the count of listed types to equal the number of distinct types on
		// the panel, with each listed type fully covered. Example: a panel with only CP-LIGHT and
		// CP-TV, whose set lists both with all their ids, is marked as selected-all.
		if (allSize == typeCount && allChecked) {
			set.setSelectedAll(true);
		}
	}

	/**
	 * Finds elements by their type and id, then marks them as selected
	 * 
	 * @param i
	 * @param config
	 * @param id
	 */
	private void findAndActivate(int i, String config, int id) {
		// Checks every element, so every element matching both type and id is activated. A child
		// is activated only if its parent is already active in set i; an element without a parent
		// is activated unconditionally.
		for (MobileElement el : elements) {
			IObject data = el.getData();
			if (data.getNode().getName().equals(config) && data.getInstanceID(panel) == id) {
				if (el.getParent() != null) {
					if (isActive(i, el.getParent().getIndex())) {
						setActive(i, el.getIndex(), true, false, false, false);
					}
				} else {
					setActive(i, el.getIndex(), true, false, false, false);
				}
			}
		}

	}

	/**
	 * @param set
	 *            - set of active elements
	 * @param index
	 *            - set index
	 * 
	 * @return node
	 */
	private ConfigNode createSetConfig(MobileSet set, int index) {

		// Produces SETindex/CONFIGS with CP-SHELL "-1", CP-CONT "" and one comma-separated id list
		// per type that has active elements, e.g. CP-LIGHT "2,1".
		ConfigNode node = new ConfigNode();
		node.setName("SET" + index);

		ConfigNode configs = new ConfigNode();
		configs.setName("CONFIGS");
		node.addChild(configs);

		// CP-SHELL and CP-CONT are always written
		configs.setProperty("CP-SHELL", "-1");
		configs.setProperty("CP-CONT", "");

		HashMap<String, String> values = new HashMap<String, String>();

		// The flag list is looked up by set id, and position i in it is the element at position i
		// in elements.
		List<Boolean> activeElements = active.get(set.getId());
		for (int i = 0; i < activeElements.size(); i++) {
			if (activeElements.get(i).booleanValue()) {
				MobileElement el = elements.get(i);
				IObject data = el.getData();
				String config = data.getNode().getName();
				int id = data.getInstanceID(panel);

				// values builds one id list per config type. An id already in the list is skipped,
				// so ids 2, 1 and 2 of CP-LIGHT give "2,1".
				String currentValue = values.get(config);

				StringBuffer current = new StringBuffer();
				if (currentValue != null) {
					boolean found = false;
					// removes possible duplicates (we might include element
					// that is placed in parent's group and element's)
					// we also may have second element of the config
					StringTokenizer st = new StringTokenizer(currentValue, ",");
					while (st.hasMoreTokens()) {
						if (st.nextToken().equals(Integer.toString(id))) {
							found = true;
							break;
						}
					}
					if (found) {
						continue;
					}

					// there are possibly elements in panel tree
					// we are adding elements of the same type
					current.append(currentValue);
					current.append(",");
				}

				current.append(id);
				values.put(config, current.toString());
			}
		}

		// Only types with at least one active element are written, and each holds explicit ids, so
		// this method never writes the empty "all elements" form that loading accepts.
		for (String key : values.keySet()) {
			configs.setProperty(key, values.get(key));
		}

		return node;
	}

	/***************************************************************************
	 * Saving data methods
	 **************************************************************************/

	protected boolean anyChanges() {
		// Returns true at the first difference found: set count, any set that differs at the same
		// position, property count, a key missing from the live node, or a value that is not the
		// same object.
		boolean changed = false;

		int setCountBefore = this.tempSets.size();
		int setCountAfter = this.mobileSets.size();

		if (setCountAfter != setCountBefore) {
			return true;
		}

		// Sets are compared by position, so reordering the same sets counts as a change.
		for (int i = 0; i < setCountAfter; i++) {
			if (!equalSets(this.tempSets.get(i), this.tempActive, this.mobileSets.get(i), this.active)) {
				return true;
			}
		}

		Hashtable<String, Object> beforeProperties = this.tempNode.getProperties();
		Hashtable<String, Object> afterProperties = this.app.getNode().getProperties();
		if (beforeProperties == null) {
			beforeProperties = new Hashtable<String, Object>();
		}
		if (afterProperties == null) {
			afterProperties = new Hashtable<String, Object>();
		}

		if (beforeProperties.size() != afterProperties.size()) {
			return true;
		}

		for (String key : beforeProperties.keySet()) {
			if (!afterProperties.containsKey(key)) {
				return true;
			}

			Object oldValue = beforeProperties.get(key);
			Object newValue = afterProperties.get(key);
			if (oldValue != newValue) {
				return true;
			}
		}

		for (String key : afterProperties.keySet()) {
			if (!beforeProperties.containsKey(key)) {
				return true;
			}
		}

		return changed;
	}

	/**
	 * Compares name, then id, then the active flags one by one. The loop runs over the length of
	 * the first list.
	 */
	private boolean equalSets(MobileSet first, Hashtable<Integer, List<Boolean>> firstStorage, MobileSet second,
			Hashtable<Integer, List<Boolean>> secondStorage) {
		if (!first.getName().equals(second.getName())) {
			return false;
		}

		if (!first.getId().equals(second.getId())) {
			return false;
		}

		List<Boolean> firstElements = firstStorage.get(first.getId());
		List<Boolean> secondElements = secondStorage.get(second.getId());

		for (int i = 0; i < firstElements.size(); i++) {
			if (firstElements.get(i) != secondElements.get(i)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Each flag list is copied into a new list and each set is cloned, so later edits to the live
	 * state do not reach the snapshot.
	 */
	protected void reloadTempData() {
		this.tempNode.clearAll();
		this.app.getNode().copyTo(this.tempNode);

		this.tempSets.clear();
		for (int i = 0; i < this.mobileSets.size(); i++) {
			this.tempSets.add(this.mobileSets.get(i).clone());
		}

		this.tempActive.clear();
		for (Integer key : this.active.keySet()) {
			List<Boolean> tempValues = new ArrayList<Boolean>();
			List<Boolean> values = this.active.get(key);
			for (int i = 0; i < values.size(); i++) {
				tempValues.add(values.get(i));
			}
			this.tempActive.put(key, tempValues);
		}
	}

	/***************************************************************************
	 * Write data
	 **************************************************************************/

	private void internalWriteData() {
		ConfigNode root = this.app.getNode();
		// Removes all existing set children so that deleted sets do not survive the rebuild.
		root.clearChildren();

		IPanel panel = ObjectUtil.getParentPanel(this.app);
		CPResourceManager manager = CPResourceManager.getInstance(panel);

		for (int i = 0; i < this.mobileSets.size(); i++) {
			// Sets are renumbered 1..n in list order, and each name is stored under the key
			// SETn.NAME.
			root.addChild(createSetConfig(this.mobileSets.get(i), (i + 1)));
			manager.set(app, "SET" + (i + 1) + ".NAME", this.mobileSets.get(i).getName());
		}

		// check remaining sets (and remove them from index)
		for (int i = this.mobileSets.size(); i < 10; i++) {
			manager.set(app, "SET" + (i + 1) + ".NAME", null);
		}
	}

	/***************************************************************************
	 * Operations
	 **************************************************************************/

	private class WriteDataOperation extends AbstractOperation implements IDoManagerOperation {

		/**
		 * initialNode is copied at construction; afterExecutionNode is copied after a successful
		 * write, and redo restores it.
		 */
		private ConfigNode initialNode = new ConfigNode();
		private ConfigNode afterExecutionNode = new ConfigNode();

		public WriteDataOperation(String label, ConfigNode initialNode) {
			super(label);
			this.addContext(DoManager.getDefaultContext());
			// The copy is taken from the node passed in, which saveData gives as the live
			// application node.
			Util.copyConfigNode(initialNode, this.initialNode);
		}

		public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				internalWriteData();
				EditorArea.getTemplateEditor().refreshObjectTree();

				Util.copyConfigNode(app.getNode(), this.afterExecutionNode);

				// When the write leaves the node equal to its earlier copy, CANCEL_STATUS tells
				// the caller that nothing changed.
				if (this.afterExecutionNode.equals(this.initialNode)) {
					return Status.CANCEL_STATUS;
				}

			} catch (Throwable th) {
				// Any error thrown during the write or the tree refresh is logged and reported as
				// CANCEL_STATUS instead of being thrown.
				LogUtil.logError(this.getClass(), "execute() " + this, th);
				return Status.CANCEL_STATUS;
			}

			return Status.OK_STATUS;
		}
		public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// Clears the node first so the copied state replaces, and is not merged into, what the
			// node holds.
			app.getNode().clearAll();
			Util.copyConfigNode(afterExecutionNode, app.getNode());
			EditorArea.getTemplateEditor().refreshObjectTree();

			return Status.OK_STATUS;
		}
		public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			app.getNode().clearAll();
			Util.copyConfigNode(this.initialNode, app.getNode());
			EditorArea.getTemplateEditor().refreshObjectTree();

			return Status.OK_STATUS;
		}
		public IObject getChangedIObject() {
			return app;
		}
		public List<IObject> getRemovedIObjects() {
			return null;
		}
		public String toString() {
			// Returns an empty string when the configs show no differences; otherwise it returns a
			// header line "[cfg][path]", one tab-indented line per change, and "[END OF cfg]".
			StringBuffer result = new StringBuffer();

			Vector<String> changes = EditorUtils.compareConfigs(initialNode, app.getNode());
			IGenericContainer container = app.getParent();
			while (container != null && !(container instanceof IPanel)) {
				container = container.getParent();
			}
			if (changes.size() != 0) {
				result.append("[").append(app.getCfgName()).append("][").append(ObjectUtil.getPath(app, '>')).append(
						"]\n");
				for (String change : changes) {
					result.append("\t").append(change).append("\n");
				}
				result.append("[END OF ").append(app.getCfgName()).append("]");
			}

			return result.toString();
		}
	}
}
