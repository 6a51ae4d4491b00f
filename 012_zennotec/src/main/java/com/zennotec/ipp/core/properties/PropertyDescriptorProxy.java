/*
 * Stands in for a property descriptor that is registered in MetaDataManager under another id, so
 * that holders of the proxy reach whatever descriptor is registered there when it is first needed.
 * The constructor registers the proxy under the real id plus a ".proxy" suffix. Most methods first
 * call updateRealObject, which looks the real descriptor up once and caches it, and then delegate
 * to it; while it can't be found, getters return null, false or 0 and setters do nothing. After
 * the first successful lookup the proxy also listens to the real descriptor if it is a
 * DependencyHolder, so change notifications can pass through the proxy in both directions.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.objects.IObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class allows to replace a real object, so that objects that refer to this object could use the new one, too.
 * 
 */
public class PropertyDescriptorProxy implements PropertyDescriptor, DependencyHolder {
	
	/**
	 * Joined to the real id with a dot to form the key the proxy registers under, e.g. real id
	 * "speed" gives "speed.proxy", so the proxy never overwrites the real descriptor's own entry.
	 */
	public static final String ID_EXTENSION = "proxy";
	
	/**
	 * The unsuffixed id; it is the only key used to look the real descriptor up, and nothing in
	 * this class changes it after construction.
	 */
	private String realObjectId;
	
	/**
	 * link to the real object
	 */
	private PropertyDescriptor realObject;
	
	/**
	 * Null until the first addListener call. Because the list copies itself on each write, the
	 * loop in valueChanged walks a fixed snapshot even if a listener registers during the
	 * notification.
	 */
	private CopyOnWriteArrayList<DependencyHolder> listeners;
	
	/**
	 * @param id
	 *            the id of the real object
	 */
	public PropertyDescriptorProxy(String id) {
		// Stored before the parameter is reused for the suffixed key just below.
		realObjectId = id;
		id += "." + ID_EXTENSION;
		// The real descriptor is not looked up here, so it may be registered after the proxy;
		// resolution is deferred to the first delegating call.
		MetaDataManager.addDescriptor(id, this);
	}
	
	/**
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#deleteNumberedNode(com.zennotec.ipp.core.objects.IObject, int)
	 */
	@Override
	public boolean deleteNumberedNode(IObject obj, int instanceNumber) {
		
		updateRealObject();
		// Before resolution there is nothing to delete, so the proxy reports false.
		return realObject == null ? false : realObject.deleteNumberedNode(obj, instanceNumber);
	}
	
	@Override
	public String getAdditionalTypeLabelKey() {
		updateRealObject();
		// Each getter below follows this pattern: resolve, then delegate, falling back to null for
		// objects, false for booleans and 0 for ints while the real descriptor is missing.
		return realObject == null ? null : realObject.getAdditionalTypeLabelKey();
	}
	
	@Override
	public Object getAdditionalTypeValue() {
		updateRealObject();
		return realObject == null ? null : realObject.getAdditionalTypeValue();
	}
	
	@Override
	public List<Object> getAllowedValues() {
		updateRealObject();
		return realObject == null ? null : realObject.getAllowedValues();
	}
	
	@Override
	public List<Object> getAllowedValues(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getAllowedValues(obj);
	}
	
	@Override
	public List<Object> getAllowedValuesLabels() {
		updateRealObject();
		return realObject == null ? null : realObject.getAllowedValuesLabels();
	}
	
	@Override
	public List<Object> getAllowedValuesLabels(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getAllowedValuesLabels(obj);
	}
	
	@Override
	public List<Object> getMutatorValues(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getMutatorValues(obj);
	}
	
	@Override
	public Object getCurrentValue(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getCurrentValue(obj);
	}
	
	@Override
	public String getDefaultLocalizationKey() {
		updateRealObject();
		return realObject == null ? null : realObject.getDefaultLocalizationKey();
	}
	
	@Override
	public String getDefaultLocalizationValue() {
		updateRealObject();
		return realObject == null ? null : realObject.getDefaultLocalizationValue();
	}
	
	@Override
	public Object getDefaultValue(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getDefaultValue(obj);
	}
	
	@Override
	public String getDescriptionKey(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getDescriptionKey(obj);
	}
	
	@Override
	public PropertyEditor getEditorType(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getEditorType(obj);
	}
	
	@Override
	public Type getExtendedType(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getExtendedType(obj);
	}
	
	@Override
	public PropertyDescriptor getHelper() {
		updateRealObject();
		return realObject == null ? null : realObject.getHelper();
	}
	
	@Override
	public String getId() {
		updateRealObject();
		// Returns the real descriptor's id, not the suffixed registration key, and null while the
		// proxy is unresolved.
		return realObject == null ? null : realObject.getId();
	}
	
	@Override
	public Object getMaxValue(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getMaxValue(obj);
	}
	
	@Override
	public Object getMinValue(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getMinValue(obj);
	}
	
	@Override
	public int getNumberedNodesCount(IObject obj) {
		updateRealObject();
		// An unresolved proxy reports zero numbered instances.
		return realObject == null ? 0 : realObject.getNumberedNodesCount(obj);
	}
	
	@Override
	public PropertyDescriptor getNumberedParent() {
		updateRealObject();
		return realObject == null ? null : realObject.getNumberedParent();
	}
	
	@Override
	public int getReleaseVersion() {
		updateRealObject();
		return realObject == null ? 0 : realObject.getReleaseVersion();
	}
	
	@Override
	public int getSingleOffset() {
		updateRealObject();
		return realObject == null ? 0 : realObject.getSingleOffset();
	}
	
	@Override
	public SizeMutator getSizeMutator() {
		updateRealObject();
		return realObject == null ? null : realObject.getSizeMutator();
	}
	
	@Override
	public List<PropertyDescriptor> getSubProperties(int instanceNumber) {
		updateRealObject();
		return realObject == null ? null : realObject.getSubProperties(instanceNumber);
	}
	
	@Override
	public TimeFormat getTimeFormat() {
		updateRealObject();
		return realObject == null ? null : realObject.getTimeFormat();
	}
	
	@Override
	public DataType getType() {
		updateRealObject();
		return realObject == null ? null : realObject.getType();
	}
	
	@Override
	public DataType getType(IObject obj) {
		updateRealObject();
		return realObject == null ? null : realObject.getType(obj);
	}
	
	@Override
	public Object getValidValue(IObject obj, String value) {
		updateRealObject();
		return realObject == null ? null : realObject.getValidValue(obj, value);
	}
	
	@Override
	public boolean isBjeOnly() {
		updateRealObject();
		return realObject == null ? false : realObject.isBjeOnly();
	}
	
	@Override
	public boolean isCompatibleObject(IObject obj) {
		updateRealObject();
		return realObject == null ? false : realObject.isCompatibleObject(obj);
	}
	
	@Override
	public boolean isEditable(IObject obj) {
		updateRealObject();
		return realObject == null ? false : realObject.isEditable(obj);
	}
	
	@Override
	public boolean isGuiMutator() {
		updateRealObject();
		return realObject == null ? false : realObject.isGuiMutator();
	}
	
	@Override
	public boolean isLoadableOnInit() {
		updateRealObject();
		return realObject == null ? false : realObject.isLoadableOnInit();
	}
	
	@Override
	public boolean isLocalized() {
		updateRealObject();
		return realObject == null ? false : realObject.isLocalized();
	}
	
	@Override
	public boolean isMultiType() {
		updateRealObject();
		return realObject == null ? false : realObject.isMultiType();
	}
	
	@Override
	public boolean isNumberedNode() {
		updateRealObject();
		return realObject == null ? false : realObject.isNumberedNode();
	}
	
	@Override
	public boolean isSingle() {
		updateRealObject();
		return realObject == null ? false : realObject.isSingle();
	}
	
	@Override
	public boolean isVisible(IObject obj) {
		updateRealObject();
		return realObject == null ? false : realObject.isVisible(obj);
	}
	
	@Override
	public void setAdditionalTypeLabelKey(String additionalTypeLabelKey) {
		updateRealObject();
		// Each setter below resolves first and is silently dropped if the real descriptor can't be
		// found, so a value set too early is lost rather than kept for later.
		if (realObject != null) {
			realObject.setAdditionalTypeLabelKey(additionalTypeLabelKey);
		}
	}
	
	@Override
	public void setAdditionalTypeValue(Object additionalTypeValue) {
		updateRealObject();
		if (realObject != null) {
			realObject.setAdditionalTypeValue(additionalTypeValue);
		}
	}
	
	@Override
	public void setAliases(List<String> aliases) {
		updateRealObject();
		if (realObject != null) {
			realObject.setAliases(aliases);
		}
	}
	
	@Override
	public void setAllowedValues(List<Object> allowedValues) {
		updateRealObject();
		if (realObject != null) {
			realObject.setAllowedValues(allowedValues);
		}
	}
	
	@Override
	public void setBjeOnly(boolean bjeOnly) {
		updateRealObject();
		if (realObject != null) {
			realObject.setBjeOnly(bjeOnly);
		}
	}
	
	@Override
	public void setConditionalNameKeys(HashMap<String, String> dataTypes) {
		updateRealObject();
		if (realObject != null) {
			realObject.setConditionalNameKeys(dataTypes);
		}
	}
	
	@Override
	public void setDataTypes(Map<Type, String> dataTypes) {
		updateRealObject();
		if (realObject != null) {
			realObject.setDataTypes(dataTypes);
		}
	}
	
	@Override
	public void setDefaultLocalizationLine(String defaultLocalizationLine) {
		updateRealObject();
		if (realObject != null) {
			realObject.setDefaultLocalizationLine(defaultLocalizationLine);
		}
	}
	
	@Override
	public void setDefaultValue(Object defaultValue) throws Exception {
		// Any exception thrown by the real descriptor's setDefaultValue propagates to the caller
		// unchanged.
		updateRealObject();
		if (realObject != null) {
			realObject.setDefaultValue(defaultValue);
		}
	}
	
	@Override
	public void setDescriptionKey(String descriptionKey) {
		updateRealObject();
		if (realObject != null) {
			realObject.setDescriptionKey(descriptionKey);
		}
	}
	
	@Override
	public void setEditCondition(String editCondition) {
		updateRealObject();
		if (realObject != null) {
			realObject.setEditCondition(editCondition);
		}
	}
	
	@Override
	public void setGuiMutator(boolean guiMutator) {
		updateRealObject();
		if (realObject != null) {
			realObject.setGuiMutator(guiMutator);
		}
	}
	
	@Override
	public void setHelper(PropertyDescriptor helper) {
		updateRealObject();
		if (realObject != null) {
			realObject.setHelper(helper);
		}
	}
	
	@Override
	public void setId(String id) {
		// Renames the real descriptor only; realObjectId stays as it was, and the cached reference
		// keeps the proxy bound to the same descriptor.
		updateRealObject();
		if (realObject != null) {
			realObject.setId(id);
		}
	}
	
	@Override
	public void setLoadOnInit(boolean loadOnInit) {
		updateRealObject();
		if (realObject != null) {
			realObject.setLoadOnInit(loadOnInit);
		}
	}
	
	@Override
	public void setLocalized(boolean localized) {
		updateRealObject();
		if (realObject != null) {
			realObject.setLocalized(localized);
		}
	}
	
	@Override
	public void setMaxValue(Object maxValue) {
		updateRealObject();
		if (realObject != null) {
			realObject.setMaxValue(maxValue);
		}
	}
	
	@Override
	public void setMinValue(Object minValue) {
		updateRealObject();
		if (realObject != null) {
			realObject.setMinValue(minValue);
		}
	}
	
	@Override
	public void setNumberedParent(PropertyDescriptor numberedParent) {
		updateRealObject();
		if (realObject != null) {
			realObject.setNumberedParent(numberedParent);
		}
	}
	
	@Override
	public void setPropertyEditor(PropertyEditor propertyEditor) {
		updateRealObject();
		if (realObject != null) {
			realObject.setPropertyEditor(propertyEditor);
		}
	}
	
	@Override
	public void setReleaseVersion(int releaseVersion) {
		updateRealObject();
		if (realObject != null) {
			realObject.setReleaseVersion(releaseVersion);
		}
	}
	
	@Override
	public void setSingle(boolean single) {
		updateRealObject();
		if (realObject != null) {
			realObject.setSingle(single);
		}
	}
	
	@Override
	public void setSizeMutator(SizeMutator sizeMutator) {
		updateRealObject();
		if (realObject != null) {
			realObject.setSizeMutator(sizeMutator);
		}
	}
	
	@Override
	public void setStoreAlways(boolean storeAlways) {
		updateRealObject();
		if (realObject != null) {
			realObject.setStoreAlways(storeAlways);
		}
	}
	
	@Override
	public void setSubProperties(List<PropertyDescriptor> subProperties) {
		updateRealObject();
		if (realObject != null) {
			realObject.setSubProperties(subProperties);
		}
	}
	
	@Override
	public void setTimeFormat(TimeFormat timeformat) {
		updateRealObject();
		if (realObject != null) {
			realObject.setTimeFormat(timeformat);
		}
	}
	
	@Override
	public void setType(DataType type) {
		updateRealObject();
		if (realObject != null) {
			realObject.setType(type);
		}
	}
	
	@Override
	public void setValue(IObject obj, Object value) {
		updateRealObject();
		if (realObject != null) {
			realObject.setValue(obj, value);
		}
	}
	
	@Override
	public void setVisibleCondition(String visibleCondition) {
		updateRealObject();
		if (realObject != null) {
			realObject.setVisibleCondition(visibleCondition);
		}
	}
	
	@Override
	public boolean resetWithDefault() {
		updateRealObject();
		return realObject == null ? false : realObject.resetWithDefault();
	}
	
	@Override
	public void addListener(DependencyHolder listener) {
		// A null listener is ignored rather than stored.
		if (listener == null) {
			return;
		}
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<DependencyHolder>();
		}
		// Duplicates are detected through contains, that is by equals, so adding the same listener
		// twice leaves one entry and it is notified once per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	@Override
	public void valueChanged(IObject obj, DependencyHolder source) {
		// Identity comparison. A change coming from the real descriptor is rebroadcast to the
		// proxy's own listeners with the proxy as the source, so they see the object they
		// registered with. While unresolved, realObject is null, so a null source also takes this
		// branch.
		if (source == realObject) {
			if (listeners != null) {
				for (DependencyHolder listener : listeners) {
					listener.valueChanged(obj, this);
				}
			}
		} else {
			// A change from any other source is passed on to the real descriptor, which is
			// resolved first so the notification isn't lost just because no other call has
			// resolved it yet.
			updateRealObject();
			if (realObject != null && realObject instanceof DependencyHolder) {
				((DependencyHolder) realObject).valueChanged(obj, source);
			}
		}
	}
	
	/**
	 * Gives callers the resolved delegate itself, or null if it still can't be found.
	 */
	public PropertyDescriptor getRealObject() {
		updateRealObject();
		return realObject;
	}
	
	/**
	 * Resolves the real object by its id, if not done yet, and registers this proxy as its listener.
	 */
	private void updateRealObject() {
		// Once a lookup succeeds the reference is cached and never refreshed; a failed lookup
		// leaves it null, so the next call tries again. The cast throws ClassCastException if
		// something other than a PropertyDescriptor is registered under the id.
		if (realObject == null) {
			realObject = (PropertyDescriptor) MetaDataManager.get(realObjectId);
			// instanceof is false for null, so registration as a listener happens only after a
			// successful lookup, and only once, because this block runs only while realObject is
			// null.
			if (realObject instanceof DependencyHolder) {
				((DependencyHolder) realObject).addListener(this);
			}
		}
	}
	
	/**
	 * Reads the default without an object context by passing null to getDefaultValue.
	 */
	public Object getIppDefaultValue() {
		updateRealObject();
		return realObject == null ? null : realObject.getDefaultValue(null);
	}
	
	/**
	 * Sets the same default that setDefaultValue sets; any exception from the real descriptor
	 * propagates.
	 */
	public void setIppDefaultValue(Object ippDefaultValue) throws Exception {
		updateRealObject();
		if (realObject != null) {
			realObject.setDefaultValue(ippDefaultValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#clearCache(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public void clearCache(IObject obj) {
		// Clearing is delegated so the real descriptor's cache for this object is cleared; nothing
		// is cached in the proxy except the resolved reference.
		updateRealObject();
		if (realObject != null) {
			realObject.clearCache(obj);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getCharsLength()
	 */
	@Override
	public int getCharsLength() {
		// Not delegated: the proxy always reports -1, whatever the real descriptor holds, and
		// setCharsLength below stores nothing.
		return -1;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setCharsLength(int)
	 */
	@Override
	public void setCharsLength(int maxValueLength) {
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getHideInvisible()
	 */
	@Override
	public boolean getHideInvisible() {
		updateRealObject();
		// Hidden-when-invisible reads false while the real descriptor is missing.
		return realObject == null ? false : realObject.getHideInvisible();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setHideInvisible(boolean)
	 */
	@Override
	public void setHideInvisible(boolean hideInvisible) {
		updateRealObject();
		if (realObject != null) {
			realObject.setHideInvisible(hideInvisible);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.DependencyHolder#isIgnoreState(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public boolean isIgnoreState(IObject obj) {
		updateRealObject();
		// The ignore state exists only on real descriptors that are DependencyHolders; for any
		// other descriptor, or none, the proxy reports false.
		if (realObject != null && realObject instanceof DependencyHolder) {
			return ((DependencyHolder) realObject).isIgnoreState(obj);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.DependencyHolder#setIgnoreState(boolean)
	 */
	@Override
	public void setIgnoreState(boolean ignoreState) {
		updateRealObject();
		// Ignored when the real descriptor is missing or is not a DependencyHolder.
		if (realObject != null && realObject instanceof DependencyHolder) {
			((DependencyHolder) realObject).setIgnoreState(ignoreState);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getCreateTab()
	 */
	@Override
	public boolean getCreateTab() {
		updateRealObject();
		// Tab creation is reported as false while unresolved, so a group shown through an
		// unresolved proxy gets no tab from this flag.
		return realObject == null ? false : realObject.getCreateTab();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setCreateTab(boolean)
	 */
	@Override
	public void setCreateTab(boolean createTab) {
		updateRealObject();
		if (realObject != null) {
			realObject.setCreateTab(createTab);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getNumberedHelper()
	 */
	@Override
	public NumberedPropertyDescriptor getNumberedHelper() {
		updateRealObject();
		// The numbered helper and its property id below pass straight through to the real
		// descriptor, with null while unresolved.
		return realObject == null ? null : realObject.getNumberedHelper();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setNumberedHelper(com.zennotec.ipp.core.properties.NumberedPropertyDescriptor)
	 */
	@Override
	public void setNumberedHelper(NumberedPropertyDescriptor numberedHelper) {
		updateRealObject();
		if (realObject != null) {
			realObject.setNumberedHelper(numberedHelper);
		}
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#getNumberedHelperProperty()
	 */
	@Override
	public String getNumberedHelperProperty() {
		updateRealObject();
		return realObject == null ? null : realObject.getNumberedHelperProperty();
	}

	/* (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptor#setNumberedHelperProperty(java.lang.String)
	 */
	@Override
	public void setNumberedHelperProperty(String idString) {
		updateRealObject();
		// As with the other setters, the helper property id is dropped if the real descriptor
		// can't be found at this point.
		if (realObject != null) {
			realObject.setNumberedHelperProperty(idString);
		}
	}
}
