package com.zennotec.cp.sys.config;

import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.cp.sys.utils.KnxUtil;
import com.zennotec.cp.sys.utils.XMLUtils;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.GroupAddress;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.actions.ProjectAction;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.eclipse.core.runtime.IStatus;

public class ConfigNode {
	public static final String NULL = "null";
	public static final String STRING_PROP = "string";
	public static final String INT_PROP = "int";
	public static final String BYTE_PROP = "byte";
	public static final String BOOLEAN_PROP = "boolean";
	public static final String LONG_PROP = "long";
	public static final String DOUBLE_PROP = "double";
	public static final String FLOAT_PROP = "float";
	public static final String BYTE_ARRAY_PROP = "byte[]";
	public static final String DP2Bit_PROP = "DP2Bit";
	public static final String DPDate_PROP = "DPDate";
	public static final String DPDimming_PROP = "DPDimming";
	public static final String DPScene_PROP = "DPScene";
	public static final String DPTime_PROP = "DPTime";
	public static final String DPLanguage_PROP = "DPLanguage";
	public static final String DPColor_PROP = "DPColor";
	public static final String SHORT_ARRAY_PROP = "short[]";
	public static final byte UNKNOWN_PROPERTY_TYPE = -1;
	public static final byte STRING_PROPERTY_TYPE = 1;
	public static final byte INT_PROPERTY_TYPE = 2;
	public static final byte BYTE_PROPERTY_TYPE = 3;
	public static final byte BOOLEAN_PROPERTY_TYPE = 4;
	public static final byte LONG_PROPERTY_TYPE = 5;
	public static final byte DOUBLE_PROPERTY_TYPE = 6;
	public static final byte FLOAT_PROPERTY_TYPE = 7;
	public static final byte BYTE_ARRAY_PROPERTY_TYPE = 8;
	public static final byte DP2Bit_PROPERTY_TYPE = 9;
	public static final byte DPDate_PROPERTY_TYPE = 10;
	public static final byte DPDimming_PROPERTY_TYPE = 11;
	public static final byte DPScene_PROPERTY_TYPE = 12;
	public static final byte DPTime_PROPERTY_TYPE = 13;
	public static final byte SHORT_ARRAY_PROPERTY_TYPE = 14;
	public static final byte DPLanguage_PROPERTY_TYPE = 15;
	public static final byte DPColor_PROPERTY_TYPE = 17;
	public static final String DP_PROP_START = "$ADDR";
	public static final String DP_PROP_FEEDBACK = "$FEEDBACK";
	public static final String GA_HEADER = "knx://";

	/**
	 * Created on the first add; null and empty both count as no children.
	 */
	protected Vector<ConfigNode> children;
	protected String name;
	/**
	 * Created lazily with capacity 3. As a Hashtable it holds no null values, so setting a
	 * property to null means removing it.
	 */
	protected Hashtable<String, Object> props;
	/**
	 * Set by the parent that adds or removes this node; getRoot, updateRoot and fireConfigEvent
	 * climb through it.
	 */
	private ConfigNode parent;
	/**
	 * Created on the first registration; null means no listeners.
	 */
	Vector<ConfigNodeListener> listeners = null;

	public ConfigNode() {
	}

	public static void toXML(ConfigNode configNode, OutputStream out) throws IOException {
		XMLUtils.writeXML(out, configNode);
	}

	public static ConfigNode fromXML(InputStream in) throws IOException {
		return XMLUtils.parseXML(in);
	}

	public int getChildrenCount() {
		return children != null ? children.size() : 0;
	}

	public void addConfigNodeListener(ConfigNodeListener l) {
		if (listeners == null) {
			listeners = new Vector<ConfigNodeListener>(5);
		}
		listeners.add(l);
	}

	public void removeConfigNodeListener(ConfigNodeListener l) {
		if (listeners != null) {
			listeners.remove(l);
		}
	}

	/**
	 * Calls this node's listeners, then recurses to the parent, so each ancestor's listeners also
	 * run. Each of them receives its own node, not the one that changed.
	 */
	public void fireConfigEvent() {
		if (listeners != null) {
			for (ConfigNodeListener listener : listeners) {
				listener.ConfigNodeChanged(this);
			}
		}
		// check parents
		if (parent != null) {
			parent.fireConfigEvent();
		}
	}

	public ConfigNode getChildAt(int i) {
		// Null when there are no children; otherwise an index out of range makes Vector.elementAt
		// throw.
		return children != null && children.size() > 0 ? children.elementAt(i) : null;
	}

	/**
	 * Returns the first child with that name; names may repeat, and later duplicates are never
	 * reached.
	 */
	public ConfigNode getChild(String name) {
		if (children != null) {
			ConfigNode node = null;
			for (int i = 0; i < children.size(); i++) {
				node = children.elementAt(i);
				if (node.getName() != null && node.getName().equals(name)) {
					return node;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same match as getChild but returns the index, or -1 when no child has that name.
	 */
	public int getChildPosition(String name) {
		if (children != null) {
			ConfigNode node = null;
			for (int i = 0; i < children.size(); i++) {
				node = children.elementAt(i);
				if (node.getName() != null && node.getName().equals(name)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Setting the parent link lets later stamps and events from the child reach this tree's root
	 * and listeners.
	 */
	public void addChild(ConfigNode child) {
		createChildrenIfNeeded();
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}
		children.addElement(child);
		child.setParent(this);
		updateRoot();
		fireConfigEvent();
	}

	public void insertChildAt(ConfigNode child, int index) {
		createChildrenIfNeeded();
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}
		children.insertElementAt(child, index);
		child.setParent(this);
		updateRoot();
		fireConfigEvent();
	}

	public void setChildAt(ConfigNode child, int index) {
		createChildrenIfNeeded();
		if (child == null) {
			throw new IllegalArgumentException("Can not add NULL child!");
		}
		children.setElementAt(child, index);
		child.setParent(this);
		updateRoot();
		fireConfigEvent();
	}

	public void remove(ConfigNode child) {
		if (children != null) {
			children.remove(child);
			child.setParent(null);
			updateRoot();
			fireConfigEvent();
		}
	}

	/**
	 * Vector.remove throws for an index out of range before anything else changes.
	 */
	public void remove(int index) {
		if (children != null) {
			ConfigNode removed = children.remove(index);
			if (removed != null) {
				removed.setParent(null);
			}
			updateRoot();
			fireConfigEvent();
		}
	}

	private void createChildrenIfNeeded() {
		if (children == null) {
			children = new Vector<ConfigNode>(10);
		}
	}

	/**
	 * Null rather than an empty enumeration when no property was ever set, so callers must check,
	 * as copyTo does.
	 */
	public Enumeration<String> propertyKeys() {
		return props != null ? props.keys() : null;
	}

	public Enumeration<Object> propertyValues() {
		return props != null ? props.elements() : null;
	}

	public Object getProperty(String key) {
		return props != null ? props.get(key) : null;
	}

	/**
	 * True while the configuration tool saves, auto-saves or uploads its project, and with
	 * alsoTransfer while it downloads or loads one. The panel runtime has no tool classes: there it
	 * is always false.
	 */
	private static boolean isToolBusy(boolean alsoTransfer) {
		// After a NoClassDefFoundError has been seen once, later calls return false at once.
		if (!toolPresent) {
			return false;
		}
		try {
			return ProjectAction.isInUserSave() || ProjectAction.isInAutoSave() || ProjectAction.isInUpload()
					|| (alsoTransfer && (ProjectAction.isInDownload() || ProjectAction.isInLoading()));
		} catch (NoClassDefFoundError noTool) {
			toolPresent = false;
			return false;
		}
	}

	/** Cleared when the tool's classes are found missing, so each write does not look again. */
	private static boolean toolPresent = true;

	/**
	 * Writes the stamp straight into the table and bypasses setProperty, so stamping raises no
	 * event. The write is also skipped while the tool downloads or loads.
	 */
	private void setUpdateProperty(long value) {
		if (props == null) {
			props = new Hashtable<String, Object>(3);
		}
		boolean toUpdate = !isToolBusy(true);
		if (toUpdate) {
			props.put("$UPDATED", value);
		}
	}

	public void setProperty(String key, Object value) {
		if (props == null) {
			props = new Hashtable<String, Object>(3);
		}
		// Only save, auto-save and upload count here. During a download or load the change still
		// reaches updateRoot, but setUpdateProperty then skips the stamp.
		boolean toUpdate = !isToolBusy(false);
		if (value == null) {
			// first, remove the property...
			props.remove(key);
			// now check if property is IS_ROOT or it is $UPDATED
			Boolean isRoot = (Boolean) getProperty("IS_ROOT");
			// Removing IS_ROOT, or removing '$UPDATED' from a node still marked IS_ROOT, ends here
			// with no stamp and no event.
			if (key.equals("IS_ROOT") || (key.equals("$UPDATED") && (isRoot != null && isRoot.equals(Boolean.TRUE)))) {
				// if is root or is updated property, do nothing at this point
				return;
			}
		} else {
			// An explicit '$UPDATED' value is dropped while the tool is busy, so the stamp stays
			// unchanged during a save.
			if (key.equals("$UPDATED")) {
				if (!toUpdate) {
					return;
				}
			}
			if (key.equals("$UPDATED")) {
			}
			props.put(key, value);
		}
		// Storing '$UPDATED' never restamps the root or notifies anyone.
		if (key.equals("$UPDATED")) {
			return;
		}
		// Example: setProperty('x', 5) at time T on a child of a root marked IS_ROOT true leaves
		// the root's '$UPDATED' equal to T as a Long. Then the listeners on the child and on each
		// ancestor run.
		if (toUpdate)
			updateRoot();
		fireConfigEvent();
	}

	/**
	 * Follows the same rules as removal through setProperty with a null value, but does nothing at
	 * all when the node has no property table.
	 */
	public void remove(String key) {
		if (props != null) {
			props.remove(key);
			// now check if property is IS_ROOT or it is $UPDATED
			Boolean isRoot = (Boolean) getProperty("IS_ROOT");
			if (key.equals("IS_ROOT") || (key.equals("$UPDATED") && (isRoot != null && isRoot.equals(Boolean.TRUE)))) {
				return;
			}
			boolean toUpdate = !isToolBusy(false);
			if (toUpdate)
				updateRoot();
			fireConfigEvent();
		}
	}

	public boolean hasProperties() {
		return props != null && !props.isEmpty();
	}

	/**
	 * Drops name, properties and children without stamping or notifying; the parent link and
	 * listeners stay.
	 */
	public void reset() {
		name = null;
		if (props != null) {
			props.clear();
		}
		props = null;
		if (children != null) {
			children.clear();
		}
		children = null;
	}

	public int propertiesSize() {
		return props != null ? props.size() : 0;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		if (name == null) {
			throw new IllegalArgumentException("Name can not be null!");
		}
		this.name = name.intern();
		updateRoot();
		fireConfigEvent();
	}

	/**
	 * Reads the layout that writeExternal produces: a UTF name, with 'null' for none; an int
	 * property count, with each key followed by a value read by ConfigUtils; an int child count;
	 * then each child recursively. Fields are filled directly, so no listener fires, and the stamp
	 * is touched only by the single updateRoot at the end.
	 */
	public void readExternal(DataInput din) throws IOException {
		name = din.readUTF();
		if (name.equals(NULL)) { // null name
			name = null;
		}
		int propLen = din.readInt();
		if (propLen > 0) {// has properties
			props = new Hashtable<String, Object>(propLen);
			for (int i = 0; i < propLen; i++) {
				String key = din.readUTF();
				Object value = ConfigUtils.readPropertyValue(din);
				boolean isDp = (key.startsWith(DP_PROP_START)) || key.equals(ConfigNode.DP_PROP_FEEDBACK);
				if (value != null && isDp) {
					String strVal = ((String) value).trim();
					if (strVal.indexOf(ConfigNode.GA_HEADER) != -1) {
						strVal = strVal.substring(ConfigNode.GA_HEADER.length());
					}
					// from IPP lib
					final GroupAddress ga = Project.getActiveProject().getGroupAddress(strVal);
					if (ga != null) {
						value = ga;
					} else {
						Activator.log(IStatus.ERROR, "Group Address not present in IPP: " + strVal, null);
						value = null; // don't set onload non linked gas!
					}
				}
				if (value != null) {
					props.put(key, value);
				}
			}
		}
		// now do children
		int chLen = din.readInt();
		ConfigNode child = null;
		if (chLen > 0) {// has children
			children = new Vector<ConfigNode>(chLen);
			for (int i = 0; i < chLen; i++) {
				child = new ConfigNode();
				child.readExternal(din);
				children.addElement(child);
				// The parent is linked only after the child has read its own subtree, so the
				// child's updateRoot call during reading reaches no further than that child.
				child.setParent(this);
			}
		}
		updateRoot();
	}

	public void writeExternal(DataOutput dout) throws IOException {
		// write name
		if (name != null) {
			dout.writeUTF(name);
		} else {
			dout.writeUTF(NULL); // null name
		}

		// save fields, writing DP addresses as knx:// strings
		if (props != null) {
			// Hashtable values are never null, so every entry counted here is written below.
			dout.writeInt(props.size());
			Enumeration<String> en = props.keys();
			String key = null;
			Object value = null;
			while (en.hasMoreElements()) {
				key = en.nextElement();
				value = props.get(key);
				boolean isDp = (key.startsWith(DP_PROP_START)) || key.equals(ConfigNode.DP_PROP_FEEDBACK);
				if (value != null && isDp) {
					// save to knx://XX/XX/XX (what is saved if is string, can
					// be with more chars)
					String strVal = null;
					if (value instanceof GroupAddress) {
						// Only the local value changes; the stored GroupAddress stays in the
						// table.
						value = KnxUtil.toString(((GroupAddress) value).getAddress());
						strVal = (String) value;
					} else {
						strVal = ((String) value).trim();
					}
					int space = strVal.indexOf(' ');
					if (space != -1) {
						strVal = strVal.substring(0, space);
					}
					if (strVal.indexOf(ConfigNode.GA_HEADER) == -1) {
						strVal = ConfigNode.GA_HEADER + strVal;
					}
					value = strVal;
				}
				if (value != null) {
					dout.writeUTF(key);
					ConfigUtils.writePropertyValue(dout, value);
				}
			}
		} else {
			dout.writeInt(0);
		}

		// save children
		ConfigNode child = null;
		if (children != null) {
			dout.writeInt(children.size());
			for (int i = 0; i < children.size(); i++) {
				child = children.elementAt(i);
				child.writeExternal(dout);
			}
		} else {
			dout.writeInt(0);
		}
	}

	/**
	 * Each child's text follows a '{parentName} [index]' prefix and nests recursively.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\r\n\t{name: ").append(name != null ? name : "none").append("}");
		sb.append("\r\n\t{properties: ").append(props != null ? props.toString() : "none").append("}");
		sb.append("\r\n\t{children: ");
		if (children != null) {
			sb.append(children.size()).append("}");
			ConfigNode child = null;
			for (int i = 0; i < children.size(); i++) {
				child = children.elementAt(i);
				sb.append("\r\n{").append(name).append("} [" + i).append("]").append(child);
			}
		} else {
			sb.append("none").append("}");
		}
		return sb.toString();
	}

	/**
	 * Compares the name, the full property table and the children in order, the children through
	 * this same method; parent and listeners are ignored.
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && obj instanceof ConfigNode) {
			ConfigNode _node = (ConfigNode) obj;
			if (name == null) {
				if (_node.name != null) {
					return false;
				}
			} else {
				if (!name.equals(_node.name)) {
					return false;
				}
			}
			if (props == null) {
				if (_node.props != null) {
					return false;
				}
			} else {
				if (!props.equals(_node.props)) {
					return false;
				}
			}
			if (children == null) {
				if (_node.children != null) {
					return false;
				}
			} else {
				if (_node.children == null) {
					return false;
				}
				return children.equals(_node.children);
			}
			return true;
		}
		return false;
	}

	public ConfigNode getParent() {
		return parent;
	}

	/**
	 * A detached node is its own root.
	 */
	public ConfigNode getRoot() {
		ConfigNode tmp = parent;
		ConfigNode res = this;
		while (tmp != null) {
			res = tmp;
			tmp = tmp.parent;
		}
		return res;
	}

	public void setParent(ConfigNode parent) {
		this.parent = parent;
	}

	/**
	 * Keeps only an IS_ROOT of true, restored through setProperty, which stamps and notifies. When
	 * that property is absent, no listener runs here.
	 */
	public void clearAll() {
		// remove everything except IS_ROOT if exists
		Boolean isRoot = (Boolean) getProperty("IS_ROOT");
		if (props != null) {
			props.clear();
		}
		if (children != null) {
			children.clear();
		}
		if (isRoot != null && isRoot.equals(Boolean.TRUE)) {
			setProperty("IS_ROOT", true);
		}
		updateRoot();
	}

	/**
	 * Stamps the root but notifies no listener.
	 */
	public void clearChildren() {
		if (children != null) {
			children.clear();
		}
		updateRoot();
	}

	/**
	 * Returns the live table, or null when none has been created.
	 */
	public Hashtable<String, Object> getProperties() {
		return props;
	}

	/**
	 * Compares shape, not values: equal names, the same keys with values of the same class, and
	 * children matched pairwise by position. Example: {'a': 1} against {'a': 2} is equal, {'a': 1}
	 * against {'a': '1'} is not.
	 */
	public boolean treeEquals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj != null && obj instanceof ConfigNode) {
			ConfigNode _node = (ConfigNode) obj;
			if (name == null) {
				if (_node.name != null) {
					return false;
				}
			} else {
				if (!name.equals(_node.name)) {
					return false;
				}
			}
			if (props == null) {
				if (_node.props != null) {
					return false;
				}
			} else {
				if (_node.props == null || props.size() != _node.props.size()) {
					return false;
				}
				// compare values class, not the values
				// just check that a value for a key is other kind
				Enumeration<String> e = props.keys();
				String key = null;
				String propValueClassName = null;
				String _propValueClassName = null;
				while (e.hasMoreElements()) {
					key = e.nextElement();
					if (!_node.props.containsKey(key)) {
						return false;
					}
					propValueClassName = props.get(key).getClass().getName();
					_propValueClassName = _node.props.get(key).getClass().getName();
					if (!propValueClassName.equals(_propValueClassName)) {
						return false;
					}
				}
			}
			if (children == null) {
				if (_node.children != null) {
					return false;
				}
			} else {
				if (_node.children == null) {
					return false;
				}
				if (children.size() != _node.children.size()) {
					return false;
				}
				ConfigNode child = null;
				for (int i = 0; i < children.size(); i++) {
					child = children.elementAt(i);
					boolean chilTreeEquals = child.treeEquals(_node.children.elementAt(i));
					if (!chilTreeEquals) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Deep copy: clearAll keeps dst's IS_ROOT, then the name, each property and a fresh copy of
	 * each child are set through the normal mutators. As a result, dst's listeners and ancestors
	 * hear one event for each step.
	 */
	public void copyTo(ConfigNode dst) {
		dst.clearAll();
		if (name != null) {
			dst.setName(name);
		} else {
			// Assigned directly because setName rejects null.
			dst.name = null;
		}
		// copy all properties
		Enumeration<String> sourceProps = propertyKeys();
		if (sourceProps != null) {
			while (sourceProps.hasMoreElements()) {
				String key = sourceProps.nextElement();
				dst.setProperty(key, getProperty(key));
			}
		}
		// copy children
		int children = getChildrenCount();
		if (children > 0) {
			for (int i = 0; i < children; i++) {
				ConfigNode srcChild = getChildAt(i);
				ConfigNode dstChild = new ConfigNode();
				srcChild.copyTo(dstChild);
				dst.addChild(dstChild);
			}
		}
	}

	private void updateRoot() {
		long current = System.currentTimeMillis();
		updateRoot(current);
	}
	/**
	 * Stamps only when the topmost node has IS_ROOT true; any other tree records no time.
	 */
	public void updateRoot(long current) {
		ConfigNode root = getRoot();
		Boolean isRoot = (Boolean) root.getProperty("IS_ROOT");
		if (isRoot != null && isRoot.equals(Boolean.TRUE)) {
			root.setUpdateProperty(current);
		}

	}

}
