package com.zennotec.ipp.core.properties;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.Project;
import com.zennotec.ipp.core.objects.IApplication;
import com.zennotec.ipp.core.objects.IContainer;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.PanelConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Walks the entire panel tree of IObjects invoking some callback on them.
 */
public class PanelWalker {
	/**
	 * Operations that can be invoked.
	 */
	static enum Operation {
		EXTRACT_LOC_PROPS
	}
	private IPanel panel;

	private String userLang;

	/**
	 * Construct with panel for further processing.
	 * 
	 * @param panel
	 *            will be processed
	 */
	public PanelWalker(IPanel panel) {
		this.panel = panel;
	}

	/**
	 * Moves localized property values found in the configuration nodes into the
	 * resource manager. First we try to get the user language and if that fails
	 * we get the default.
	 */
	public void extractLocalizedPropsFromCfgs() {
		// The panel's user-language preference wins; otherwise the active project's default CP
		// language is used.
		userLang = (String) panel.getProperty("CP-SYS-PREFS.USER_LANGUAGE");
		if (userLang == null) {
			userLang = Project.getActiveProject().getDefaultCPLanguage().toString();
		}
		walkPanel(Operation.EXTRACT_LOC_PROPS);
	}

	/**
	 * Process the complete panel.
	 * 
	 * @param op
	 *            operation to call
	 */
	private void walkPanel(Operation op) {
		// Order is panel configuration nodes, then applications, wrappers, the welcome screen and
		// the panel children.
		for (PanelConfiguration cfg : PanelConfiguration.values()) {
			if (!cfg.isIppOnly()) { // IPP-only configurations are skipped
				processObject(panel, panel.getNode(cfg.getName()), op);
			}
		}
		for (IApplication app : panel.getApplications()) {
			processObject(app, op);
		}
		for (IContainer wrapper : panel.getWrappers().values()) {
			processObject(wrapper, op);
		}
		// processObject calls getNode() on this, so the panel must have a welcome screen.
		processObject(panel.getWelcomeScreen(), op);
		if (panel.getChildren() != null) {
			for (IObject child : panel.getChildren())
				processObject(child, op);
		}
	}

	/**
	 * Process IObject and its children.
	 * 
	 * @param obj
	 *            to call on
	 * @param op
	 *            operation to call
	 */
	private void processObject(IObject obj, Operation op) {
		processObject(obj, obj.getNode(), op);
		if (obj.getChildren() != null) {
			for (IObject child : obj.getChildren())
				processObject(child, op);
		}
	}

	/**
	 * Process a {@link ConfigNode} below an {@link IObject}.
	 * 
	 * @param obj
	 *            the object the call was initiated from
	 * @param node
	 *            to process
	 * @param op
	 *            to call
	 */
	private void processObject(IObject obj, ConfigNode node, Operation op) {
		// Nameless nodes are skipped because the node name starts every property id.
		if (node == null || node.getName() == null) 
			return;
		switch (op) {
		case EXTRACT_LOC_PROPS:
			// Each top node starts a fresh id prefix.
			extractLocalizedProps(obj, node, new StringBuilder());
			break;
		default:
			break;
		}
	}

	/**
	 * Extract the localized properties of a node and its children recursively.
	 * The localized properties meta data is used to find which ones to extract.
	 * 
	 * @param obj
	 *            to be analyzed
	 * @param node
	 *            to search the properties for
	 * @param base
	 *            for creating the property id
	 */
	private void extractLocalizedProps(IObject obj, ConfigNode node, StringBuilder base) {
		if (node == null || node.getName() == null) 
			return;
		int baseLen = base.length();
		// Example: node "A" with child "B" and key "TEXT" gives the id "A.B.TEXT".
		base.append(node.getName()).append(PropertyDescriptor.PROP_SEPARATOR);
		Map<String, Object> props = node.getProperties();
		if (props != null) {
			// Keys are copied first because the loop may remove entries from the node.
			List<String> keys = new ArrayList<String>(props.keySet());
			for (String key : keys) {
				if (props.get(key) instanceof String) {
					processPossibleLocalized(obj, node, base, key);
				}
			}
		}
		for (int i = 0; i < node.getChildrenCount(); i++) {
			extractLocalizedProps(obj, node.getChildAt(i), base);
		}
		// The prefix is cut back to its length on entry, so siblings share the parent prefix.
		base.delete(baseLen, base.length());
	}

	/**
	 * Checks and extracts the localized property.
	 * 
	 * @param obj
	 *            to be analyzed
	 * @param node
	 *            to search the properties for
	 * @param base
	 *            for creating the property id
	 * @param key
	 *            for the value
	 */
	private void processPossibleLocalized(IObject obj, ConfigNode node, StringBuilder base, String key) {
		int pos = base.length();
		base.append(key);
		// Lookup is by the full dotted id. Only descriptors marked localized are moved.
		PropertyDescriptor pd = (PropertyDescriptor) MetaDataManager.get(base.toString());
		if (pd != null && pd.isLocalized()) {
			String value = (String) node.getProperty(key);
			// The value leaves the node and is stored in the resource manager under userLang only.
			node.remove(key);
			Map<String, String> values = new HashMap<>();
			values.put(userLang, value);
			CPResourceManager.setAllValues(obj, base.toString(), values);
		}
		// Drops the key again so the caller's prefix is unchanged.
		if (pos < base.length())
			base.delete(pos, base.length());
	}
}
