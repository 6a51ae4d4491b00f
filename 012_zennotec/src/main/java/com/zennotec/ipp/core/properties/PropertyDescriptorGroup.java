package com.zennotec.ipp.core.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * The object represents the group of the properties. The properties are grouped in the GUI entities - groups or tabs.
 * This object is a descriptor of this entity. It can be used by both - the editors and dialogs. Each group in the
 * editor or dialog can contain, other subgroups, it's own properties, reference to the parent property or be linked
 * to a {@link NumberedPropertyDescriptor numbered property} (see
 * {@link #getMainProperty()} for more details).
 * 
 */
public class PropertyDescriptorGroup {
	
	/**
	 * The group's properties.
	 */
	private List<PropertyDescriptor> properties;
	
	/**
	 * The subgroups started from the editor.
	 */
	private List<PropertyDescriptorGroup> dialogSubGroups;
	
	/**
	 * The subgroups started from the dialog.
	 */
	private List<PropertyDescriptorGroup> editorSubGroups;
	
	/**
	 * The list of data point descriptors linked with the group. A group can have data points (like notes, status
	 * log, logs etc.) which aren't a property but needs to be placed on the group.
	 */
	private List<DataPointDescriptor> dps;
	
	/**
	 * The parent properties. The parent property can update it's subproperties with new values if it changes.
	 */
	private List<PropertyDescriptor> parentProperties;
	
	/**
	 * The root group flag. If a group is a root group, it means that it is a main group like information, main,
	 * utilities etc.
	 */
	private boolean rootGroup;
	
	/**
	 * The key for the group name. The key will be translated.
	 */
	private String nameKey;
	
	/**
	 * The main property. The property is linked with the group and can hold multiple instances of the group (tabs,
	 * numbered properties). The properties in the group are using the numbered property instance to get their
	 * values.
	 */
	private PropertyDescriptor mainProperty;
	
	/**
	 * The maximum length for the main property.
	 */
	private int maxMainInstances;
	
	/**
	 * The group id. This id is used to find the group and for the dialogs it's must be unique within the editor
	 * properties.
	 */
	private String id;
	
	/**
	 * Apply to both - to IPP and BJE. If the property isn't set, it means that the group is applied to the IPP only.
	 */
	private boolean bjeOnly;
	
	/**
	 * @return the properties
	 */
	public List<PropertyDescriptor> getProperties() {
		return properties;
	}
	
	/**
	 * @param properties
	 *            the properties to set
	 */
	public void setProperties(List<PropertyDescriptor> properties) {
		this.properties = properties;
	}
	
	/**
	 * @param propertyId
	 *            The id of a property which needs to be been added to the group.
	 */
	public void addProperty(String propertyId) {
		// Ids that are not registered, or that map to something other than a PropertyDescriptor,
		// are skipped without error. Nothing is added in that case.
		Object object = MetaDataManager.get(propertyId);
		if (object != null && object instanceof PropertyDescriptor) {
			// The list is created on first add, so groups without properties keep a null list.
			// Callers of getProperties must handle null.
			if (properties == null) {
				properties = new ArrayList<PropertyDescriptor>();
			}
			// No duplicate check is done, so adding the same id twice lists the property twice.
			properties.add((PropertyDescriptor) object);
		}
	}
	
	/**
	 * @return the dialogSubGroups
	 */
	public List<PropertyDescriptorGroup> getDialogSubGroups() {
		return dialogSubGroups;
	}
	
	/**
	 * @param dialogSubGroups
	 *            the dialogSubGroups to set
	 */
	public void setDialogSubGroups(List<PropertyDescriptorGroup> dialogSubGroups) {
		this.dialogSubGroups = dialogSubGroups;
	}
	
	/**
	 * @return the editorSubGroups
	 */
	public List<PropertyDescriptorGroup> getEditorSubGroups() {
		return editorSubGroups;
	}
	
	/**
	 * @param editorSubGroups
	 *            the editorSubGroups to set
	 */
	public void setEditorSubGroups(List<PropertyDescriptorGroup> editorSubGroups) {
		this.editorSubGroups = editorSubGroups;
	}
	
	/**
	 * @return the parentProperties
	 */
	public List<PropertyDescriptor> getParentProperties() {
		return parentProperties;
	}
	
	/**
	 * @param parentProperties
	 *            the parentProperties to set
	 */
	public void setParentProperties(List<PropertyDescriptor> parentProperties) {
		this.parentProperties = parentProperties;
	}
	
	/**
	 * @return the rootGroup
	 */
	public boolean isRootGroup() {
		return rootGroup;
	}
	
	/**
	 * @param rootGroup
	 *            the rootGroup to set
	 */
	public void setRootGroup(boolean rootGroup) {
		this.rootGroup = rootGroup;
	}
	
	/**
	 * @return the name
	 */
	public String getNameKey() {
		// Returns the translated text rather than the raw key. It falls back to the key itself
		// when no translation is found, and gives null only when no key is set.
		String result = nameKey == null ? null : MetaDataManager.getLocalizedString(nameKey);
		return result != null ? result : nameKey;
	}
	
	/**
	 * @param name
	 *            the name to set
	 */
	public void setNameKey(String name) {
		this.nameKey = name;
	}
	
	/**
	 * @return the mainProperty
	 */
	public PropertyDescriptor getMainProperty() {
		return mainProperty;
	}
	
	/**
	 * @param mainProperty
	 *            the mainProperty to set
	 */
	public void setMainProperty(PropertyDescriptor mainProperty) {
		this.mainProperty = mainProperty;
	}
	
	/**
	 * @return the maxMainInstances
	 */
	public int getMaxMainInstances() {
		return maxMainInstances;
	}
	
	/**
	 * @param maxMainInstances
	 *            the maxMainInstances to set
	 */
	public void setMaxMainInstances(int maxMainInstances) {
		this.maxMainInstances = maxMainInstances;
	}
	
	/**
	 * @return Returns <code>true</code> for the "main" groups which are linked with a "numbered property". If the group is linked with a
	 *         "numbered property" it means that the group isn't an ordinary group but a tab. Each tab represents an instance of the
	 *         numbered property.
	 */
	public boolean isLinked() {
		// A group counts as a tab exactly when a main property is set. No other field takes part
		// in this check.
		return mainProperty != null;
	}

	/**
	 * @param bjeOnly the bjeOnly to set
	 */
	public void setBjeOnly(boolean bjeOnly) {
		this.bjeOnly = bjeOnly;
	}

	/**
	 * @return the bjeOnly
	 */
	public boolean isBjeOnly() {
		return bjeOnly;
	}

	/**
	 * @param dps the dps to set
	 */
	public void setDps(List<DataPointDescriptor> dps) {
		this.dps = dps;
	}

	/**
	 * @return the dps
	 */
	public List<DataPointDescriptor> getDps() {
		return dps;
	}
	
	/**
	 * Searches the group's properties for the required property.
	 * 
	 * @param id The property id to be found.
	 * @return Returns the property or <code>null</code>.
	 */
	public PropertyDescriptor getProperty(String id) {
		PropertyDescriptor res = null;
		// A group whose property list is null yields null, the same result as when nothing is
		// found.
		if (properties != null) {
			loop:for (PropertyDescriptor p : properties) {
				// Separator entries are skipped and can never be returned, whatever their id.
				if (p.getEditorType(null) != PropertyDescriptor.PropertyEditor.SEPARATOR) {
					String pId = p.getId();
					if (pId.equals(id)) {
						res = p;
						// The first matching property wins if ids repeat.
						break loop;
					}
				}
			}
		}
		return res;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Searches a group by it's id.
	 * 
	 * @param id The group's id.
	 * @return The group or <code>null</code> if the group isn't found.
	 */
	public PropertyDescriptorGroup findGroup(String id) {
		// Only direct subgroups are searched, not nested ones. Editor subgroups are searched
		// before dialog subgroups, so an editor group shadows a dialog group with the same id.
		PropertyDescriptorGroup res = findGroup(editorSubGroups, id);
		if (res == null) {
			res = findGroup(dialogSubGroups, id);
		}
		return res;
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		
		b.append('\n')
			.append('[')
				.append(getClass().getName())
			.append(']')
			.append("ID: " + id)				.append('\n')
			.append("Root: " + rootGroup)  		.append('\n')
			.append("Name: " + nameKey)  		.append('\n')
			.append("Main property: " + mainProperty)   			.append('\n')
			.append("Max instances: " + maxMainInstances) 			.append('\n')
			.append("Properties count: " + (properties == null ? 0 : properties.size()))      					.append('\n')
			.append("Editor groups count: " + (editorSubGroups == null ? 0 : editorSubGroups.size()))	.append('\n')
			.append("Dialog groups count: " + (dialogSubGroups == null ? 0 : dialogSubGroups.size()))	.append('\n');
		
		return b.toString();
	}

	private PropertyDescriptorGroup findGroup(List<PropertyDescriptorGroup> groups, String id) {
		PropertyDescriptorGroup res = null;
		if (groups != null) {
			loop:for (PropertyDescriptorGroup g : groups) {
				// Subgroups without an id are never matched. The first subgroup with an equal id
				// is returned.
				if (g.getId() != null && g.getId().equals(id)) {
					res = g;
					break loop;
				}
			}
		}
		return res;
	}
}
