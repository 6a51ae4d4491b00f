/*
 * Holds a numeric range with inclusive bounds and tests membership by comparing values as doubles.
 */
package com.zennotec.ipp.core.properties;

/**
 * Represents an interval of values.
 */
public class Interval {
	private Number minValue;
	private Number maxValue;

	private PropertyDescriptor.DataType type;

	/**
	 * Leaves both bounds null; set them through the setters, which convert to dt, before calling
	 * contains.
	 */
	public Interval(PropertyDescriptor.DataType dt) {
		this.type = dt;
	}

	/**
	 * Both bounds are required; type stays null, and the setters then pass that null to
	 * convertToType.
	 */
	public Interval(Number minValue, Number maxValue) {
		if ((minValue == null) || (maxValue == null)) {
			throw new IllegalArgumentException("Min: " + minValue + " max: "
					+ maxValue);
		}

		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public Number getMinValue() {
		return minValue;
	}

	public void setMinValue(Object minValue) {
		this.minValue = (Number) PropertyDescriptorImpl.convertToType(minValue,
				type);
	}

	public Number getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(Object maxValue) {
		this.maxValue = (Number) PropertyDescriptorImpl.convertToType(maxValue,
				type);
	}

	/**
	 * Inclusive at both ends, so [1; 5] contains 1, 2.5 and 5; n must be non-null.
	 */
	public boolean contains(Number n) {
		return (n.doubleValue() >= minValue.doubleValue())
				&& (n.doubleValue() <= maxValue.doubleValue());
	}

	public String toString() {
		return "[" + minValue + ';' + ' ' + maxValue + ']';
	}

}
