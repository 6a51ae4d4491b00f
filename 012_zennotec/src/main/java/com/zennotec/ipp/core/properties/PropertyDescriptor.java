package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Metadata of a property: id, data type, defaults, bounds, editor, visibility and localization.
 * Several getters take an IObject because the answer can differ per object.
 */
public interface PropertyDescriptor extends Cloneable {
	/**
	 * Joins node names and keys into property ids; PanelWalker builds ids this way.
	 */
	static final String PROP_SEPARATOR = "."; //$NON-NLS-1$
	public static final char LOCALIZATION_MARK = '%'; //$NON-NLS-1$

	enum SizeMutator {
		X_MUTATOR, Y_MUTATOR, Z_MUTATOR
	}

	enum PropertyEditor {
		RADIO, CHECK_BOX, TEXT, TEXT_AREA, LIST, RANGE_NUMBER, COMBO_BOX, ICON, ANIMATION_ICON, IMAGE, COLOR_CHOOSER, SEPARATOR, TIME, DATE, PASSWORD, CP_RESOURCE_CHOOSER, APPLICATION_CHOOSER, SCREEN_CHOOSER, IP, HEX_TEXT_AREA, TABLE, DIALOG
	}

	enum TimeFormat {
		SHORT, LONG
	}

	enum DataType {
		/**
		 * Each constant names the boxed class its values must have. Unsigned types use the next
		 * wider class: UBYTE and USHORT use Integer, and UINT uses Long. SHORT also uses Integer,
		 * and FLOAT uses Double.
		 */
		STRING(String.class), BIT(Boolean.class), BYTE(Byte.class), UBYTE(Integer.class), SHORT(
				Integer.class), USHORT(Integer.class), INT(
						Integer.class), UINT(Long.class), LONG(Long.class), FLOAT(Double.class), DOUBLE(Double.class),
		BOOLEAN(Boolean.class);

		/**
		 * Message used when bounds are asked for STRING or BOOLEAN.
		 */
		private static final String ERR_MSG_KEY = "PropertyDescriptor.unsupportNumericOp"; //$NON-NLS-1$

		private Class<?> dataClass;

		private DataType(Class<?> dataClass) {
			this.dataClass = dataClass;
		}

		/**
		 * Null is always compatible. Otherwise the class must match exactly. FLOAT also takes
		 * Float, BIT also takes String or Byte, and BOOLEAN also takes Byte; callers convert those
		 * forms to Boolean before storing.
		 */
		public boolean isCompatibleValue(Object obj) {
			boolean res = obj == null ? true : dataClass == obj.getClass();

			if (!res && this == FLOAT) {
				res = (obj instanceof Float || obj instanceof Double);
			}
			
			if (!res && (this == BIT || this == BOOLEAN)) {
				res = (this == BIT ? obj instanceof String || obj instanceof Byte : obj instanceof Byte);	
			}
			
			return res;
		}

		public Class<?> getDataClass() {
			return dataClass;
		}

		/**
		 * BIT counts as a number, with bounds 0 and 1.
		 */
		public boolean isNumber() {
			return this != BOOLEAN && this != STRING;
		}

		/**
		 * Bounds come back in mixed boxed classes; UBYTE has an Integer 255 maximum but a Byte 0
		 * minimum. Compare them through Number methods, not equals. STRING and BOOLEAN throw.
		 */
		public Number getMaxValue() {
			Number res = 0;
			switch (this) {
			case BIT:
				res = Byte.valueOf((byte) 1);
				break;
			case BYTE:
				res = Byte.valueOf((byte) 127);
				break;
			case UBYTE:
				res = Integer.valueOf(255);
				break;
			case SHORT:
				res = Short.valueOf((short) 32767);
				break;
			case USHORT:
				res = Integer.valueOf(65535);
				break;
			case INT:
				res = Integer.valueOf(Integer.MAX_VALUE);
				break;
			case UINT:
				// 2^32 - 1, the largest unsigned 32-bit value, which needs a Long.
				res = Long.valueOf(4294967295L);
				break;
			case LONG:
				res = Long.valueOf(Long.MAX_VALUE);
				break;
			case DOUBLE:
				res = Double.valueOf(Double.MAX_VALUE);
				break;
			case FLOAT:
				// Double.valueOf accepts the trailing "f", so this is the largest float, about
				// 3.4e38, held as a Double.
				res = Double.valueOf("3.4028235e+38f"); //$NON-NLS-1$
				break;
			default:
				throw new UnsupportedOperationException(Messages.getString(ERR_MSG_KEY));
			}
			return res;
		}

		public Number getMinValue() {
			Number res = 0;
			switch (this) {
			case BIT:
				res = Byte.valueOf((byte) 0);
				break;
			case BYTE:
				res = Byte.valueOf((byte) -128);
				break;
			case UBYTE:
				res = Byte.valueOf((byte) 0);
				break;
			case SHORT:
				res = Short.valueOf((short) -32768);
				break;
			case USHORT:
				res = Integer.valueOf(0);
				break;
			case INT:
				res = Integer.valueOf(Integer.MIN_VALUE);
				break;
			case UINT:
				res = Integer.valueOf(0);
				break;
			case LONG:
				res = Long.valueOf(Long.MIN_VALUE);
				break;
			case DOUBLE:
				// Double.MIN_VALUE is the smallest positive double, so the most negative finite
				// value is the negated maximum.
				res = Double.valueOf(-Double.MAX_VALUE);
				break;
			case FLOAT:
				res = Double.valueOf("-3.4028235e+38f"); //$NON-NLS-1$
				break;
			default:
				throw new UnsupportedOperationException(Messages.getString(ERR_MSG_KEY));
			}
			return res;
		}
	}

	public void setId(String id);

	public String getId();

	public void setType(DataType type);

	/**
	 * Returns the default DataType of this PropertyDescriptor
	 *
	 * @return The default DataType of this PropertyDescriptor
	 */
	public DataType getType();

	/**
	 * Type for one object; it can differ from getType() for multi-type descriptors, and value
	 * checks and conversions use this one.
	 */
	public DataType getType(IObject iObject);

	public void setDefaultValue(Object defaultValue) throws Exception;

	public Object getIppDefaultValue();

	public void setIppDefaultValue(Object value) throws Exception;

	/**
	 * Per-object default; a set operation compares against it when deciding whether a reset counts
	 * as a change.
	 */
	public Object getDefaultValue(IObject iObject);

	public void setMinValue(Object minValue);

	public Object getMinValue(IObject iObject);

	public void setMaxValue(Object maxValue);

	public Object getMaxValue(IObject iObject);

	public void setEditCondition(String editCondition);

	/**
	 * Returns true when this property descriptor is editable.
	 *
	 * @return <code>true</code> when this property descriptor is editable
	 */
	public boolean isEditable(IObject iObject);

	public void setVisibleCondition(String visibleCondition);

	/**
	 * Returns true when this property descriptor is visible.
	 *
	 * @return <code>true</code> when this property descriptor is visible
	 */
	public boolean isVisible(IObject iObject);

	public void setBjeOnly(boolean bjeOnly);

	public boolean isBjeOnly();

	public void setDescriptionKey(String descriptionKey);

	public void setConditionalNameKeys(HashMap<String, String> conditionalLabelKeys);

	/**
	 * Returns the description key for this property descriptor
	 *
	 * @return The description key
	 */
	public String getDescriptionKey(IObject iObject);

	public List<Object> getAllowedValues();
	
	public List<Object> getAllowedValues(IObject iObject);

	public void setAllowedValues(List<Object> allowedValues);

	public List<Object> getAllowedValuesLabels();

	public List<Object> getAllowedValuesLabels(IObject iObject);

	/**
	 * Returns the indices from the allowedvalues that are enabled for a given object
	 * @param iObject
	 * @return list of ints - indices to allowedValues that should be enabled/visible
	 */
	public List<Object> getMutatorValues(IObject iObject);

	public String getAdditionalTypeLabelKey();

	public void setAdditionalTypeLabelKey(String additionalTypeLabelKey);

	public Object getAdditionalTypeValue();

	public void setAdditionalTypeValue(Object additionalTypeValue);

	public boolean isMultiType();

	/**
	 * Returns the type of the GUI Editor to use for this property
	 *
	 * @param iObject
	 * @return The type of the GUI Editor to use for this property
	 */
	public PropertyEditor getEditorType(IObject iObject);

	public Type getExtendedType(IObject iObject);

	public void setPropertyEditor(PropertyEditor propertyEditor);

	/**
	 * Current value of this property on the object; a set operation reads it when no old value was
	 * given.
	 */
	public Object getCurrentValue(IObject iObject);

	public void setValue(IObject iObject, Object value);

	public void setLoadOnInit(boolean loadOnInit);

	/**
	 * Returns true if this property descriptor should be loaded on the
	 * initialization of the appMaker
	 *
	 * @return true if this property descriptor should be loaded on the
	 *         initialization of the appMaker
	 */
	public boolean isLoadableOnInit();

	public void setSingle(boolean single);
	
	public boolean isSingle();

	public void setSizeMutator(SizeMutator sizeMutator);
	
	/**
	 * Returns SizeMutator for current PropertyDescriptor (Is property descriptor mutating Width, Height or Z-Order).
	 * 
	 * @return SizeMutator (X_MUTATOR, Y_MUTATOR, Z_MUTATOR)
	 */
	public SizeMutator getSizeMutator();

	public void setDataTypes(Map<Type, String> dataTypes);

	public Object getValidValue(IObject iObject, String value);

	public boolean isNumberedNode();

	public void setSubProperties(List<PropertyDescriptor> subProperties);

	public List<PropertyDescriptor> getSubProperties(int nrIndex);

	public void setNumberedParent(PropertyDescriptor numberedParent);

	public PropertyDescriptor getNumberedParent();

	public int getNumberedNodesCount(IObject iObject);

	public boolean deleteNumberedNode(IObject iObject, int nrIndex);

	public PropertyDescriptor getHelper();

	public void setHelper(PropertyDescriptor helper);

	/**
	 * Localized values are kept in the resource manager rather than in the object's own
	 * properties.
	 */
	public void setLocalized(boolean isLocalized);

	/**
	 * @return true if the values are kept per language in the resource manager
	 */
	public boolean isLocalized();
	
	/**
	 * Will usually be in the form "$(APP_ID.GROUP_2.Wrapper1.SIZE_IN_PIXELS_Y" and is in the context of the current application.
	 * Again check {@link #isLocalized()} before using this method.
	 * 
	 * @return a resource line to be used by default
	 */
	public String getDefaultLocalizationKey();
	
	/**
	 * Returns the default value of the localization resource. Check first if this
	 * property indeed needs localization by calling {@link #isLocalized()}.
	 * 
	 * @return a resource line to be used by default
	 */
	public String getDefaultLocalizationValue();
	
	/**
	 * Defines a resource line for that default.
	 * 
	 * @param resourceLine  will be used
	 */
	void setDefaultLocalizationLine(String resourceLine);

	/**
	 * Returns TimeFormat for current PropertyDescriptor
	 * 
	 * @return TimeFormat (SHORT, LONG)
	 */
	public TimeFormat getTimeFormat();

	public void setTimeFormat(TimeFormat timeFormat);

	/**
	 * Every alias id receives the same value as the main id whenever the value is set, undone or
	 * redone.
	 */
	public void setAliases(List<String> aliases);
	
	/**
	 * Sets whether to store the default values also when it might be comparable with a non initialized value.
	 * 
	 * @param storeAlways will store always such values if set to true
	 */
	public void setStoreAlways(final boolean storeAlways);

	/**
	 * Set to store so the value gets saved to the project always and not only when the current UI creates this property.
	 * This is useful for properties that manipulate effectively the UI and that we want to save always the file 
	 * for example the width of a wrapper.
	 * @param hasBeenSet will be true or false
	 */
	public void setGuiMutator(boolean hasBeenSet);
	
	/**
	 * Returns guiMutator flag so we know if this property has to be stored even if it is not
	 * visible in the GUI. This might be the case for wrapper sizes which when created via the fly
	 * over create are not added into this file, but we really need them to save them to the file 
	 * otherwise they would jump into original size and this would be unexpected behavior for the user.
	 * 
	 * @return true when to store
	 */
	public boolean isGuiMutator();

	/**
	 * If property wants to know it's offset for list one with single properties.
	 * We do access this relatively often on properties.
	 * 
	 * @return offset, 0 or -1 as we do agree on location -1
	 */
	public int getSingleOffset();

	/**
	 * Check if this property is compatible with this {@link IObject}
	 * 
	 * @param obj
	 *            to check
	 * @return true if compatible
	 */
	public boolean isCompatibleObject(IObject obj);

	/**
	 * Set the release number version up to which this property has been migrated
	 * from CP to IPP including
	 * 
	 * @param res
	 *            version
	 */
	public void setReleaseVersion(int res);

	/**
	 * Get the release number version up to which this property has been migrated
	 * from CP to IPP including
	 * 
	 * @return version
	 */
	public int getReleaseVersion();

	/**
	 * If the property follows it's IPP default value or not
	 * 
	 * @return if true this will be reset with it's default (IPP) value
	 */
	public boolean resetWithDefault();

	/**
	 * The array size of this property if type is char.
	 * 
	 * @param length
	 *            array size
	 */
	public void setCharsLength(int length);

	/**
	 * The array size of this property if type is char.
	 * 
	 * @return array size
	 */
	public int getCharsLength();

	/**
	 * In case the property implementation caches the values for speed for example.
	 * The calling of this will always need some reloading of values in general.
	 * 
	 * @param obj
	 *            where the value has changed and this has implications
	 */
	public void clearCache(IObject obj);
	
	/**
     * Specifies the invisible items when I create the properties GUI. This allows us to implement special
     * templates which can manipulate while othwerwise somebody might not use this option.
     * 
     * @param hideInvisible is the flag.
     */
    public void setHideInvisible(boolean hideInvisible);
    
    /**
     * Specifies the invisible items when I create the properties GUI. This allows us to implement special
     * templates which can manipulate while othwerwise somebody might not use this option.
     * 
     * @return is the flag to hide invisible.
     */
    public boolean getHideInvisible();
    
    /**
     * In case the this property is actually not added to any list of PD for an object but it will be used as
     * not single with a common control for them to achieve the same feeling / increase consistency than all
     * the other lists do.
     * 
     * @return true in case it will have it's own tab
     */
	public boolean getCreateTab();
	
	/**
	 * @param createTab in case it should create a tab in the properties dialog
	 */
	public void setCreateTab(boolean createTab);
	
	/**
	 * @return the numberedHelper
	 */
	public NumberedPropertyDescriptor getNumberedHelper();

	/**
	 * @param numberedHelper the numberedHelper to set
	 */
	public void setNumberedHelper(NumberedPropertyDescriptor numberedHelper);
	
	/**
	 * @return the numberedHelperProperty
	 */
	public String getNumberedHelperProperty();
	
	/**
	 * @param numberedHelperProperty the numberedHelperProperty to set
	 */
	public void setNumberedHelperProperty(String numberedHelperProperty);
}
