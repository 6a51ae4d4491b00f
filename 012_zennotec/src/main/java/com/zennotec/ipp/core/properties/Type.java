package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.properties.PropertyDescriptor.DataType;
import com.zennotec.ipp.core.properties.PropertyDescriptor.PropertyEditor;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes one data type: id, base DataType, numeric bounds, intervals, default value, editor,
 * string length limit and the KNX/EIB type mapping.
 */
public class Type {
	/*** The default String value key in properties file. */
	private static final String DEFAULT_TEXT_KEY = "cp.string.default"; //$NON-NLS-1$
	 
	/*** The id property of the type. */
	private String id;
	
	/*** The data type of the type. */
	private DataType type;
	
	/*** The minimum value, if applicable of the type. */
	private Number minValue;
	
	/*** The maximum value, if applicable of the type. */
	private Number maxValue;
	
	/*** The default value of the type. */
	private Object defaultValue;
	
	/*** The default String value of the type. */
	private String defaultStringValue;
	
	/*** The list of the intervals of the type. */
	private List<Interval> dataRanges;
	
	/*** The PropertyEditor to us to edit the type. */
	private PropertyEditor propEditor;
	
	/*** Maxumum length of a string value. */
	private int maxLen;

	/** The allowed values for a choice data type. */
	private List<Object> allowedValues;

	/** The eib type descriptor. */
	private EIBType eibType;
	
	/** The eib sub type descriptor. */
	private byte eibSubType;

	/** Overrides the data type single option. */
	private Boolean single;

	/**
	 * The KNX EIB types presented here as enumeration in order create proper mapping between
	 * KNX and iPP types. The enumeration is composed of the KNX type with it's respctive data types if they are present.
	 */
	public enum EIBType {
		/** The EIB UINT1 type. */
		UINT1 (new byte[] {1}),
		
		/** The EIB UINT2 type. */
		UINT2 (new byte[] {2}),
		
		/** The EIB UINT4 type. */
		UINT4 (new byte[] {3}),
		
		/** The EIB UINT8 type. */
		UINT8 (new byte[] {4,5,6}),

		/** The EIB UINT16 type. */
		UINT16 (new byte[] {7,8,9}),

		/** The EIB 3 byte type. */
		BYTE3 (new byte[] {14, 15, 18}),

		/** The EIB 8 byte type. */
		BYTE8 (new byte[] {17}),

		/** The EIB floating point type. */
		FLOAT (new byte[] {10, 11, 12, 16}),

		/** The EIB maxdata type. */
		MAXDATA (new byte[] {13}),

		/** The Any KNX type. */
		ANY (new byte[] {-1});

		/** The datatypeMappings. */
		private byte[] datatypeMappings;

		/**
		 * Instantiates a new EIB type.
		 *
		 * @param values the values
		 */
		private EIBType(byte... values) {
			datatypeMappings = values;
		}

		/**
		 * Gets the datatype mapping.
		 *
		 * @return the datatype mapping
		 */
		public byte[] getDatatypeMapping() {
			return datatypeMappings;
		}

		/**
		 * Checks if the current type can be assigned from the specified one.
		 *
		 * @param type the type
		 *
		 * @return true, if successful
		 */
		public boolean canBeAssigned(EIBType type) {
			// ANY accepts every type; otherwise only the same constant matches. This is not
			// symmetric: UINT1.canBeAssigned(ANY) is false.
			return this == ANY || this == type;
		}

		/**
		 * Gets the type.
		 *
		 * @param subType the sub type
		 *
		 * @return the type
		 */
		public static EIBType getType(byte subType) {
			EIBType res = null;

			// Constants are searched in declaration order and the first one whose mapping holds
			// subType wins. An unmapped subtype gives null, and -1 gives ANY.
			for (EIBType t : EIBType.values()) {
				for (byte tmp : t.datatypeMappings) {
					if (tmp == subType) {
						res = t;
						return res;
					}
				}
			}

			return res;
		}
	}

	/**
	 * Sets the allowed values.
	 *
	 * @param allowedVals the new allowed values
	 */
	public void setAllowedValues(List<Object> allowedVals) {
		//handle localization of the values
		allowedValues = allowedVals;
		PropertyDescriptorImpl.localizeValues(allowedValues);
	}

	/**
	 * Gets the allowed values.
	 *
	 * @return the allowed values
	 */
	public List<Object> getAllowedValues() {
		return allowedValues;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the type
	 */
	public DataType getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(DataType type) {
		this.type = type;
	}

	/**
	 * @return the minValue
	 */
	public Number getMinValue() {
		// Falls back to the DataType's own bound and caches it. After that, setInterval compares
		// against this cached bound. Throws NullPointerException if setType was never called.
		if (minValue == null && type.isNumber()) {
			minValue = type.getMinValue();
		}
		return minValue;
	}

	/**
	 * @param value the minValue to set
	 */
	public void setMinValue(Object value) {
		if (type != DataType.STRING) {
			if (value == null) {
				throw new NullPointerException("Value can not be null");
			}
			// STRING ignores the call entirely, including a null value. BIT rejects null but then
			// uses its type bound instead of the given value.
			this.minValue = type == DataType.BIT ? type.getMinValue() : (Number) PropertyDescriptorImpl.convertToType(value, type);
		}
	}

	/**
	 * @return the maxValue
	 */
	public Number getMaxValue() {
		if (maxValue == null && type.isNumber()) {
			maxValue = type.getMaxValue();
		}
		return maxValue;
	}

	/**
	 * @param value the maxValue to set
	 */
	public void setMaxValue(Object value) {
		if (type != DataType.STRING) {
			if (value == null) {
				throw new NullPointerException("Value can not be null");
			}
			this.maxValue = type == DataType.BIT ? type.getMaxValue() : (Number) PropertyDescriptorImpl.convertToType(value, type);
		}
	}

	/**
	 * @return the defaultValue
	 */
	public Object getDefaultValue() {
		if (defaultValue == null && type == DataType.STRING) {
			// The resolved text is cached in defaultValue, so this fallback runs only until the
			// first read.
			defaultValue = defaultStringValue == null ? Messages.getString(DEFAULT_TEXT_KEY) : defaultStringValue;
		}
		return defaultValue;
	}

	/**
	 * @param defaultValue the defaultValue to set
	 */
	public void setDefaultValue(Object defaultValue) {
		if (type == DataType.STRING) {
			// Text defaults are kept apart in defaultStringValue. A null argument throws
			// NullPointerException here.
			defaultStringValue = defaultValue.toString();
		} else {
			Object val = PropertyDescriptorImpl.convertToType(defaultValue, type);
			if (type == DataType.BIT) {
				// BIT defaults are stored as Byte 1 or 0. This relies on convertToType returning a
				// Boolean for BIT.
				this.defaultValue = (((Boolean) val).booleanValue()) ? Byte.valueOf((byte) 1) : Byte.valueOf((byte) 0);
			} else {
				this.defaultValue = val;
			}
		}
	}

	/**
	 * @return the dataRanges
	 */
	public List<Interval> getIntervals() {
		return dataRanges;
	}

	/**
	 * @param dataRange the DataRange to set
	 */
	public void setInterval(Interval dataRange) {
		// Each interval is appended and widens the overall bounds, compared as doubles. Example:
		// [0,10] then [-5,3] gives min -5 and max 10. A null interval bound leaves that side
		// untouched.
		if (dataRanges == null) {
			dataRanges = new ArrayList<Interval>();
		}
		dataRanges.add(dataRange);

		if (dataRange.getMinValue() != null) {
			if (minValue == null) {
				minValue = dataRange.getMinValue();
			} else {
				double tmp = dataRange.getMinValue().doubleValue();
				minValue = ((minValue.doubleValue()) > tmp ? dataRange.getMinValue() : minValue);
			}
		}

		if (dataRange.getMaxValue() != null) {
			if (maxValue == null) {
				maxValue = dataRange.getMaxValue();
			} else {
				double tmp = dataRange.getMaxValue().doubleValue();
				maxValue = ((maxValue.doubleValue()) < tmp ? dataRange.getMaxValue() : maxValue);
			}
		}
	}

	/**
	 * Returns the Property editor of the type object.
	 *
	 * @return the Property editor of the type object
	 */
	public PropertyEditor getEditorType() {
		return propEditor;
	}

	/**
	 * Sets the Property editor of the type object.
	 *
	 * @param editor the new Property editor of the type object
	 */
	public void setPropertyEditor(PropertyEditor editor) {
		this.propEditor = editor;
	}

	/**
	 * Gets the max len.
	 *
	 * @return the max len
	 */
	public int getMaxLen() {
		return maxLen;
	}

	/**
	 * Sets the max len.
	 *
	 * @param maxLen the new max len
	 */
	public void setMaxLen(int maxLen) {
		this.maxLen = maxLen;
	}
	
	/**
	 * Checks if is in range.
	 *
	 * @param number the number
	 *
	 * @return true, if is in range
	 */
	public boolean isInRange(Number number) {
		if (!type.isNumber()) {
			return false;
		}

		boolean res = false;

		// When intervals exist they alone decide, and a value inside any interval passes. minValue
		// and maxValue are not consulted.
		if ((dataRanges != null) && (dataRanges.size() > 0)) {
			for (Interval interval : dataRanges) {
				if (interval.contains(number)) {
					res = true;
					break;
				}
			}
		} else {
			switch(type) {
				case FLOAT:
				case DOUBLE:
					// Floating types compare as doubles. All others truncate to long, so 3.7
					// against [0,3] becomes 3 and passes.
					double value = number.doubleValue();
					res = (value >= ((minValue == null) ? type.getMinValue().doubleValue() : minValue.doubleValue())) &&
						(value <= ((maxValue == null) ? type.getMaxValue().doubleValue() : maxValue.doubleValue()));
					break;
				default:
					long value2 = number.longValue();
					res = (value2 >= ((minValue == null) ? type.getMinValue().longValue() : minValue.longValue())) &&
						(value2 <= ((maxValue == null) ? type.getMaxValue().longValue() : maxValue.longValue()));
					break;
			}
		}

		return res;
	}

	/**
	 * Checks if is in range.
	 *
	 * @param text the text
	 *
	 * @return true, if is in range
	 */
	public boolean isInRange(String text) {
		// Counts bytes in the platform default charset, not characters. With maxLen left at 0,
		// only the empty string passes.
		return text.getBytes().length <= maxLen;
	}
	
	/**
	 * Sets the eib type.
	 *
	 * @param eibType the new eib type
	 */
	public void setEibType(EIBType eibType) {
		this.eibType = eibType;
	}

	/**
	 * Gets the eib type.
	 *
	 * @return the eib type
	 */
	public EIBType getEibType() {
		return eibType;
	}

	/**
	 * Sets the eib sub type.
	 *
	 * @param eibSubType the new eib sub type
	 */
	public void setEibSubType(byte eibSubType) {
		this.eibSubType = eibSubType;
		// Replaces any eibType set earlier; it becomes null when the subtype has no mapping.
		this.eibType = EIBType.getType(eibSubType);
	}

	/**
	 * Gets the eib sub type.
	 *
	 * @return the eib sub type
	 */
	public byte getEibSubType() {
		return eibSubType;
	}

	/**
	 * Checks if the data type's single option is overridden.
	 *
	 * @return true, if it is overriden.
	 */
	public boolean isOverridingSingle() {
		return single != null;
	}

	/**
	 * Checks if the single option of the data type is true.
	 *
	 * @return true, if single
	 */
	public boolean isSingle() {
		// Unboxing throws NullPointerException while single is unset; check isOverridingSingle
		// first.
		return single;
	}

	/**
	 * Sets the data type single option.
	 *
	 * @param single the new single
	 */
	public void setSingle(boolean single) {
		this.single = single;
	}

	/* 
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder res = new StringBuilder();
		res.append("ID: " + id);
		res.append("\n");
		res.append("Type: " + type);
		res.append("\n");
		res.append("Def val: " + ((type == DataType.STRING) ? defaultStringValue : defaultValue));
		res.append("\n");
		res.append("Min val: " + minValue);
		res.append("\n");
		res.append("Max val: " + maxValue);
		res.append("\n");
		res.append("Max string length: " + maxLen);
		res.append("\n");
		res.append("Ranges: " + dataRanges);
		return res.toString();
	}
}
