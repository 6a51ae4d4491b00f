/*
 * Describes a property whose value selects one extended EIB data type from a list of allowed
 * types. Allowed values arrive as enum constant names and are parsed into ExtendedEIBType
 * constants. Callers get them back as localized labels, built from a fixed key prefix plus the
 * constant name. Conditional lists keyed by expression strings are parsed the same way and passed
 * to dependencies, which picks the list for a given object. A static helper maps a second set of
 * type codes to the enum's sub type bytes.
 */
package com.zennotec.ipp.core.properties;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.objects.IObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataTypePropertyDescriptor extends PropertyDescriptorImpl {
	
	/**
	 * Sub type codes do not follow declaration order; for example, BYTE8 carries 17 while
	 * BYTE3_RGB carries 18. Every code fits in a byte.
	 */
	public enum ExtendedEIBType {
		UINT1(1),
		UINT2(2),
		UINT4(3),
		UINT8_SIGNED(4),
		UINT8_UNSIGNED(5),
		UINT8_UNSIGNED_64(6),
		UINT16_SIGNED(7),
		UINT16_UNSIGNED(8),
		UINT16_FLOAT(9),
		BYTE3_TIME(14),
		BYTE3_DATE(15),
		BYTE3_RGB(18),
		BYTE8(17),
		FLOAT_SIGNED(10),
		FLOAT_UNSIGNED(11),
		FLOAT_FLOAT(12),
		MAXDATA(13),
		LANGUAGE(16);

		private byte eibSubType;

		private ExtendedEIBType(int eibSubType) {
			this.eibSubType = (byte) eibSubType;
		}

		public byte getEibSubType() {
			return eibSubType;
		}
		
		/**
		 * Scans the constants linearly by sub type code and returns null when no constant carries
		 * it. It overloads the enum's built-in valueOf(String), which matches by constant name
		 * instead.
		 */
		public static ExtendedEIBType valueOf(int subType) {
			ExtendedEIBType res = null;
					
			for (ExtendedEIBType t : ExtendedEIBType.values()) {
				if (t.getEibSubType() == subType) {
					res = t;
					break;
				}
			}
			
			return res;
		}

	}
	
	/**
	 * The localisation key prefix for the type names
	 */
	private final static String LOCALIZATION_PREFIX = "extended.eib.type.";
	
	
	/**
	 * The allowed values
	 */
	private List<ExtendedEIBType> allowedValues;
	
	/**
	 * Sets the allowed values
	 * @param allowedValues the new allowed values
	 */
	@Override
	public void setAllowedValues(List<Object> allowedValues) {
		
		// A null list leaves the earlier allowed values untouched. Each entry's toString() is
		// matched against constant names, so an unknown name throws IllegalArgumentException from
		// the enum lookup.
		if (allowedValues != null) {
			this.allowedValues = new ArrayList<ExtendedEIBType>();
			
			for (Object obj : allowedValues)
				this.allowedValues.add(ExtendedEIBType.valueOf(obj.toString()));
		}
		
	}
	
	/**
	 * Sets the conditional allowed values
	 */
	@Override
	public void setConditionalAllowedValues(Map<String, List<Object>> condVals) {
		
		if (condVals != null) {
			
			for (String exp : condVals.keySet()) {
				List<Object> allowedVals = condVals.get(exp);
				
				// Each list is rewritten in place, replacing its strings with parsed constants.
				// The same map, later handed to dependencies, then holds enum values that
				// getAllowedTypes can cast.
				for (int i = allowedVals.size()-1; i >= 0; i--) {
					ExtendedEIBType parsed = ExtendedEIBType.valueOf(allowedVals.get(i).toString());
					allowedVals.set(i, parsed);
				}
				
			}
		}
		
		dependencies.setConditionalAllowedValues(condVals);
	}
	
	@Override
	public List<Object> getAllowedValues() {
		List<Object> result = new ArrayList<Object>(allowedValues.size());
		
		for (ExtendedEIBType type : allowedValues)
			result.add(Messages.getString(LOCALIZATION_PREFIX+type.name()));
	
		return result;
	}
	
	@Override
	public List<Object> getAllowedValues(IObject obj) {
		List<ExtendedEIBType> types = getAllowedTypes(obj);
		List<Object> result = new ArrayList<Object>(types.size());
		
		for (ExtendedEIBType type : types)
			result.add(Messages.getString(LOCALIZATION_PREFIX+type.name()));
		
		return result;
	}
	
	/**
	 * Falls back to the unconditional list when there is no object, no dependencies, no
	 * conditional lists, or no matching expression.
	 */
	private List<ExtendedEIBType> getAllowedTypes(IObject obj) {
		if (dependencies != null && obj != null && 
				dependencies.hasConditionalAllowedValues()) {
			
			List<ExtendedEIBType> allowedVals = (List<ExtendedEIBType>)dependencies.getAllowedValues(obj);
			
			// A matching condition narrows the list for this object only.
			if (allowedVals != null)
				return allowedVals;
			
		}
		
		return allowedValues;
	}
	
	/**
	 * Returns the current extended type of the passed in object
	 * @param obj the object to get the current type of
	 * @return the current extended type of the passed in object
	 */
	public ExtendedEIBType getCurrentExtendedType(IObject obj) {
		Number currentValue = (Number)getCurrentValue(obj);
		
		// The stored value is 1-based. A value of 1 selects the first entry of the object's allowed list.
		return getAllowedTypes(obj).get(currentValue.intValue() - 1);
	}
	
	/**
	 * Maps an incoming type code to a constant and returns that constant's sub type code. For
	 * example, 6 gives UINT8_SIGNED and so 4, and 10 gives BYTE3_TIME and so 14. Codes 4, 5 and -1
	 * all give 5.
	 */
	public static byte convertEibTypeToDataType(int type) {
		ExtendedEIBType t = null;
		switch (type) {
		case 1:
			t = ExtendedEIBType.UINT1;
			break;
		case 2:
			t = ExtendedEIBType.UINT2;
			break;
		case 3:
			t = ExtendedEIBType.UINT4;
			break;
		case 4:
		case 5:
		case -1:
			t = ExtendedEIBType.UINT8_UNSIGNED;
			break;
		case 6:
			t = ExtendedEIBType.UINT8_SIGNED;
			break;
		case 7:
		case 22:
			t = ExtendedEIBType.UINT16_UNSIGNED;
			break;
		case 8:
			t = ExtendedEIBType.UINT16_SIGNED;
			break;
		case 9:
			t = ExtendedEIBType.UINT16_FLOAT;
			break;
		case 10:
			t = ExtendedEIBType.BYTE3_TIME;
			break;
		case 11:
			t = ExtendedEIBType.BYTE3_DATE;
			break;
		case 12:
			t = ExtendedEIBType.FLOAT_UNSIGNED;
			break;
		case 13:
			t = ExtendedEIBType.FLOAT_SIGNED;
			break;
		case 14:
		case 15:
			t = ExtendedEIBType.FLOAT_FLOAT;
			break;
		case 16:
			t = ExtendedEIBType.MAXDATA;
			break;
		case 231:
			t = ExtendedEIBType.LANGUAGE;
			break;
		case 232:
			t = ExtendedEIBType.BYTE3_RGB;
			break;
		case 29:
			t = ExtendedEIBType.BYTE8;
			break;

		default:
			break;
		}
		
		return t.getEibSubType();
	}
	
	
}
