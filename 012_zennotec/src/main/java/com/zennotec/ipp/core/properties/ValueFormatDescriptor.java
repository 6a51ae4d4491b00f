package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor.DataType;
import com.zennotec.ipp.core.properties.PropertyDescriptor.PropertyEditor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A specialised descriptor of for combo boxes. Uses knowledge about the type of the values and provides additional features such as localization and conditional values.
 */
@SuppressWarnings("unchecked")
public class ValueFormatDescriptor extends PropertyDescriptorImpl {

	/** The format of the localization key. */
	private static final String LOCALIZATION_PREFIX = "value.format.type.";
	
	/** Permitted values.*/
	private List<ValueFormatType> allowedValues;

	/** Permitted values set without a condition.*/
	private List<ValueFormatType> baseAllowedValues;

	/** The names of the value format types. */
	public enum ValueFormatType {
		/** Unsigned byte. */
		UBYTE ((byte) 1),

		/** Percent unsigned byte. */
		PERCENT ((byte) 2),

		/** Degree unsigned byte.*/
		DEGREE ((byte) 3);

		/** The index. */
		public final Byte index;

		/**
		 * Instantiates a new value format type.
		 *
		 * @param index the index
		 */
		private ValueFormatType(Byte index) {
			this.index = index;
		}
	}

	/**
	 * Instantiates a new value format descriptor.
	 */
	public ValueFormatDescriptor() {
		//defaults
		super.setSingle(true);
		// These setters are overridden as no-ops, so the combo box, single and BYTE settings can
		// only be made through super here.
		super.setPropertyEditor(PropertyEditor.COMBO_BOX);
		super.setType(DataType.BYTE);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setSingle(boolean)
	 */
	@Override
	public void setSingle(boolean single) {
		//ignored - fixed in the constructor
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setPropertyEditor(com.zennotec.ipp.core.properties.PropertyDescriptor.PropertyEditor)
	 */
	@Override
	public void setPropertyEditor(PropertyEditor editor) {
		//ignored - fixed in the constructor
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setType(com.zennotec.ipp.core.properties.PropertyDescriptor.DataType)
	 */
	@Override
	public void setType(DataType type) {
		//ignored - fixed in the constructor
	}

	/*
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getCurrentValue(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public Object getCurrentValue(IObject obj) {
		selectAllowedValues(obj);
		//returned value is the one-based position in the allowed values, the stored one is the format index
		Byte format = (Byte) super.getCurrentValue(obj);

		// Zero means the stored index was not found, and null is returned. Example: allowed
		// [PERCENT, UBYTE] with stored 1 (UBYTE) returns 2. A null stored value throws at the
		// comparison.
		int result = 0;
		//find the right index
		for (int i = 0; i < allowedValues.size(); i++) {
			ValueFormatType t = allowedValues.get(i);
			if (t.index == format.intValue()) {
				result = i + 1;
				break;
			}
		}

		return result == 0 ? null : Byte.valueOf((byte) result);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setValue(com.zennotec.ipp.core.objects.IObject, java.lang.Object)
	 */
	@Override
	public void setValue(IObject obj, Object value) {
		if (value != null) {
			selectAllowedValues(obj);
			//get the value as number
			int singleIndex = ((Number) value).intValue();
			// The value is a one-based position, so 1 selects the first allowed entry. Zero or a
			// position past the end throws IndexOutOfBoundsException.
			ValueFormatType t = allowedValues.get(singleIndex - 1);
			super.setValue(obj, t.index);
		} else {
			super.setValue(obj, null);
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setAllowedValues(java.util.List)
	 */
	@Override
	public void setAllowedValues(List<Object> allowedValues) {
		// A null list keeps the previous allowed values.
		if (allowedValues != null) {
			this.allowedValues = new ArrayList<ValueFormatType>();

			for (Object obj : allowedValues) {
				// Each entry's text must equal a constant name exactly, or valueOf throws
				// IllegalArgumentException.
				this.allowedValues.add(ValueFormatType.valueOf(obj.toString()));
			}
			baseAllowedValues = this.allowedValues;
		}
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#setConditionalAllowedValues(java.util.Map)
	 */
	@Override
	public void setConditionalAllowedValues(Map<String, List<Object>> condVals) {
		if (condVals != null) {

			for (String exp : condVals.keySet()) {
				List<Object> allowedVals = condVals.get(exp);

				// Converts the caller's lists in place from names to constants.
				for (int i = allowedVals.size() - 1; i >= 0; i--) {
					ValueFormatType parsed = ValueFormatType.valueOf(allowedVals.get(i).toString());
					allowedVals.set(i, parsed);
				}
			}
		}

		dependencies.setConditionalAllowedValues(condVals);
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getAllowedValues()
	 */
	@Override
	public List<Object> getAllowedValues() {
		List<Object> result = new ArrayList<Object>(allowedValues.size());

		for (ValueFormatType type : allowedValues) {
			// Returns localized display names in the same order as allowedValues, so a combo
			// position maps back in setValue.
			result.add(Messages.getString(LOCALIZATION_PREFIX + type.name()));
		}

		return result;
	}

	/* 
	 * (non-Javadoc)
	 * @see com.zennotec.ipp.core.properties.PropertyDescriptorImpl#getAllowedValues(com.zennotec.ipp.core.objects.IObject)
	 */
	@Override
	public List<Object> getAllowedValues(IObject obj) {
		selectAllowedValues(obj);
		return getAllowedValues();
	}

	/**
	 * Sets the allowed values for the given object: its matching conditional list, else the list
	 * set without a condition. Later getAllowedValues() uses it until another object is asked for.
	 *
	 * @param obj the obj
	 */
	private void selectAllowedValues(IObject obj) {
		if (dependencies != null && obj != null) {

			if (dependencies.hasConditionalAllowedValues()) {
				List<ValueFormatType> allowedVals = (List<ValueFormatType>) dependencies.getAllowedValues(obj);
				if (allowedVals != null) {
					allowedValues = allowedVals;
				} else if (baseAllowedValues != null) {
					allowedValues = baseAllowedValues;
				}
			}
		}
	}
}
