/*
 * Presents a wrapped descriptor, main, as a boolean switch. Reading the switch reports whether
 * main's current value differs from this descriptor's default. Turning it off saves main's value
 * per object in a weak map and sets main to the default; turning it on restores the saved value,
 * or moves main off the default to its minimum or its own default. main has no setter here and
 * must be non-null before any value, compatibility, release-version or reset call. Most other
 * descriptor methods ignore their input or return fixed values.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A helper property descriptor is a property descriptor that is mapped to
 * another property descriptor of a different type(usually boolean).
 */
public class HelperPropertyDescriptor implements PropertyDescriptor,
		DependencyHolder {

	// The wrapped property descriptor.
	PropertyDescriptor main;
	/**
	 * Defaults to a check box, matching the boolean type reported by getType.
	 */
	private PropertyEditor propEditor = PropertyEditor.CHECK_BOX;
	private String descriptionKey;
	// Values of the main descriptor saved on disable, restored on enable.
	private WeakHashMap<IObject, Object> values;
	/**
	 * Created on the first setVisibleCondition; while it is null, the property is always visible.
	 */
	private Dependencies dependencies; // Defines the visibility rules if any.
	/**
	 * Holds the raw default until defaultConverted is set, then the default converted to main's
	 * type.
	 */
	private Object defaultValue;
	private boolean defaultConverted;
	private String id;
	private boolean hideInvisible;

	@Override
	public void setPropertyEditor(PropertyEditor editor) {
		this.propEditor = editor;
	}

	@Override
	public PropertyEditor getEditorType(IObject obj) {
		return propEditor;
	}

	@Override
	public void setDescriptionKey(String description) {
		this.descriptionKey = description;
	}

	@Override
	public String getDescriptionKey(IObject obj) {
		String res = descriptionKey;

		// Only a key beginning with '%' is looked up, and the raw key, '%' included, is kept when
		// no localized text exists.
		if ((res != null) && (res.indexOf('%') == 0)) {
			// Search for a localized string
			String localized = MetaDataManager.getLocalizedString(res);
			if (localized != null) {
				res = localized;
			}
		}

		return res;
	}

	/**
	 * Registration and change notification are ignored, so dependents get no events from this
	 * descriptor.
	 */
	@Override
	public void addListener(DependencyHolder holder) {
	}

	@Override
	public void valueChanged(IObject object, DependencyHolder holder) {
	}

	@Override
	public boolean isLoadableOnInit() {
		return false;
	}

	@Override
	public void setLoadOnInit(boolean load) {
	}

	@Override
	public DataType getType() {
		return DataType.BOOLEAN;
	}

	@Override
	public DataType getType(IObject obj) {
		// The real type is on the main descriptor, this one only tells
		// whether the main value differs from the default
		return DataType.BOOLEAN;
	}

	@Override
	public Object getMaxValue(IObject obj) {
		return null;
	}

	@Override
	public Object getMinValue(IObject obj) {
		return null;
	}

	@Override
	public void setMinValue(Object minValue) {
	}

	@Override
	public void setMaxValue(Object maxValue) {
	}

	@Override
	public void setEditCondition(String editCondition) {
	}

	@Override
	public boolean isEditable(IObject obj) {
		return true;
	}

	@Override
	public void setBjeOnly(boolean isBjeOnly) {
	}

	@Override
	public boolean isBjeOnly() {
		return false;
	}

	@Override
	public boolean isMultiType() {
		return false;
	}

	@Override
	public void setDataTypes(Map<Type, String> types) {
	}

	@Override
	public Type getExtendedType(IObject obj) {
		return null;
	}

	@Override
	public void setType(DataType type) {
	}

	/**
	 * value must be a non-null Boolean, since it is unboxed. For a main with default 0 and current
	 * value 5, setValue(obj, false) saves 5 and sets main to 0, and setValue(obj, true) removes 5
	 * from the map and sets it back.
	 */
	@Override
	public void setValue(IObject obj, Object value) {
		// The default is converted to main's type once, on first use. A default set after that is
		// converted again on its next use.
		if (!defaultConverted) {
			defaultValue = PropertyDescriptorImpl.convertToType(defaultValue,
					main.getType());
			defaultConverted = true;
		}
		
		boolean enabled = (Boolean) value;
		if (!enabled) {
			if (values == null) {
				values = new WeakHashMap<IObject, Object>();
			}
			// Disabling an object that is already disabled overwrites its saved value with main's
			// current one, which is by then the default.
			Object oldValue = main.getCurrentValue(obj);
			values.put(obj, oldValue);
			main.setValue(obj, defaultValue);
		} else {
			// A saved null is treated the same as no saved value.
			Object oldValue = (values == null ? null : values.remove(obj));
			if (oldValue != null) {
				// Restore the old value
				main.setValue(obj, oldValue);
			} else {
				// Old value didn't exist, let's get what it may be now.
				oldValue = main.getCurrentValue(obj);
				// Without a saved value, main changes only if it still equals the default. For a
				// main with default 0 and minimum 1, enabling sets 1; a CPResourceDescriptor skips
				// the minimum and gets main's default.
				if ((oldValue != null) && oldValue.equals(defaultValue)) {
					// Let's enable it with a value that is usable, don't
					// consider minimum for resource descriptors
					Object toSet = null;
					if (!(main instanceof CPResourceDescriptor)) {
						toSet = main.getMinValue(obj);
					}
					if (toSet == null) {
						toSet = main.getDefaultValue(obj);
					}
					main.setValue(obj, toSet);
				}
			}
			if ((values != null) && (values.size() == 0)) {
				// Don't maintain this if not needed
				values = null;
			}
		}
	}

	/**
	 * A null value in main counts as enabled. The conversion matters because equals is type
	 * sensitive: an unconverted default held as the text "0" would never equal an Integer 0, so
	 * the switch would always read as on.
	 */
	@Override
	public Object getCurrentValue(IObject obj) {
		if (!defaultConverted) {
			defaultValue = PropertyDescriptorImpl.convertToType(defaultValue,
					main.getType());
			defaultConverted = true;
		}
		
		Object value = main.getCurrentValue(obj);
		return value == null ? Boolean.TRUE : !value.equals(defaultValue);
	}

	@Override
	public Object getDefaultValue(IObject obj) {
		return null;
	}

	@Override
	public int getNumberedNodesCount(IObject obj) {
		return 0;
	}

	@Override
	public boolean deleteNumberedNode(IObject obj, int index) {
		return false;
	}

	@Override
	public List<PropertyDescriptor> getSubProperties(int index) {
		return null;
	}

	@Override
	public void setSubProperties(List<PropertyDescriptor> subProperties) {
	}

	@Override
	public boolean isVisible(IObject obj) {
		return ((dependencies == null) || (dependencies.isVisible(obj)));
	}

	/**
	 * Conditions accumulate; each call adds one more to the same Dependencies.
	 */
	@Override
	public void setVisibleCondition(String visibleCondition) {
		if (dependencies == null) {
			dependencies = new Dependencies(this);
		}
		dependencies.addVisibilityCondition(visibleCondition);
	}

	@Override
	public void setAllowedValues(List<Object> allowedValues) {
	}

	@Override
	public List<Object> getAllowedValues() {
		return null;
	}

	@Override
	public List<Object> getAllowedValues(IObject obj) {
		return null;
	}

	@Override
	public List<Object> getAllowedValuesLabels() {
		return null;
	}

	@Override
	public List<Object> getAllowedValuesLabels(IObject obj) {
		return null;
	}

	@Override
	public SizeMutator getSizeMutator() {
		return null;
	}

	@Override
	public void setSizeMutator(SizeMutator mutator) {
	}

	/**
	 * Clearing the flag makes the next setValue or getCurrentValue convert the new default.
	 */
	@Override
	public void setDefaultValue(Object defaultValue) throws Exception {
		this.defaultValue = defaultValue;
		this.defaultConverted = false;
	}

	@Override
	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public Object getValidValue(IObject obj, String value) {
		return null;
	}

	@Override
	public void setAdditionalTypeLabelKey(String additionalTypeLabelKey) {
		// Nothing to do here.
	}

	@Override
	public String getAdditionalTypeLabelKey() {
		return null;
	}

	@Override
	public void setAdditionalTypeValue(Object additionalTypeValue) {
		// Ignore this
	}

	@Override
	public Object getAdditionalTypeValue() {
		return null;
	}

	@Override
	public void clearCache(IObject obj) {
		// Forgets a value saved while disabled, so a later enable works from whatever main holds
		// then.
		if (values != null) {
			values.remove(obj);
		}
	}

	@Override
	public boolean isSingle() {
		return false;
	}

	@Override
	public void setSingle(boolean single) {
	}

	@Override
	public PropertyDescriptor getNumberedParent() {
		return null;
	}

	@Override
	public void setNumberedParent(PropertyDescriptor numberedParent) {
	}

	@Override
	public boolean isNumberedNode() {
		return false;
	}

	public void setNumberedNode(boolean numberedNode) {
	}

	@Override
	public PropertyDescriptor getHelper() {
		return null;
	}

	@Override
	public void setHelper(PropertyDescriptor helper) {
	}

	@Override
	public void setConditionalNameKeys(HashMap<String, String> deps) {
	}

	@Override
	public String getDefaultLocalizationKey() {
		return null;
	}

	@Override
	public String getDefaultLocalizationValue() {
		return null;
	}

	@Override
	public List<Object> getMutatorValues(IObject obj) {
		return null;
	}

	@Override
	public TimeFormat getTimeFormat() {
		return null;
	}

	@Override
	public void setLocalized(boolean localized) {
	}

	@Override
	public void setTimeFormat(TimeFormat format) {
	}

	@Override
	public void setDefaultLocalizationLine(String line) {
	}

	@Override
	public void setAliases(List<String> aliases) {
	}

	@Override
	public void setStoreAlways(boolean storeAlways) {
	}

	@Override
	public boolean isLocalized() {
		return false;
	}

	@Override
	public int getSingleOffset() {
		return 0;
	}

	@Override
	public boolean isGuiMutator() {
		return false;
	}

	@Override
	public void setGuiMutator(boolean guiMutator) {
	}

	/**
	 * Delegates to main, so this descriptor applies to exactly the objects main accepts.
	 */
	@Override
	public boolean isCompatibleObject(IObject obj) {
		return main.isCompatibleObject(obj);
	}

	@Override
	public void setReleaseVersion(int releaseVersion) {
	}

	@Override
	public int getReleaseVersion() {
		return main.getReleaseVersion();
	}

	@Override
	public boolean resetWithDefault() {
		return main.resetWithDefault();
	}

	@Override
	public Object getIppDefaultValue() {
		return null;
	}

	@Override
	public void setIppDefaultValue(Object ippDefaultValue) throws Exception {
	}

	/**
	 * Object.clone copies fields by reference, so the copy shares main, the saved-value map and
	 * the dependencies with this instance.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int getCharsLength() {
		return -1;
	}

	@Override
	public void setCharsLength(int chars) {
	}

	@Override
	public boolean getHideInvisible() {
		return hideInvisible;
	}

	@Override
	public void setHideInvisible(boolean hideInvisible) {
		this.hideInvisible = hideInvisible;
	}

	@Override
	public boolean isIgnoreState(IObject obj) {
		return false;
	}

	@Override
	public void setIgnoreState(boolean ignoreState) {
	}

	@Override
	public boolean getCreateTab() {
		return false;
	}

	@Override
	public void setCreateTab(boolean createTab) {
	}

	@Override
	public NumberedPropertyDescriptor getNumberedHelper() {
		return null;
	}

	@Override
	public void setNumberedHelper(NumberedPropertyDescriptor numberedHelper) {
	}

	@Override
	public String getNumberedHelperProperty() {
		return null;
	}

	@Override
	public void setNumberedHelperProperty(String numberedHelperProperty) {
	}
}
