/*
 * Callback that RangeNumberListener invokes after it sets a property value.
 */
package com.zennotec.ipp.parameters.common;

public interface PropertiesUpdateManager {

	public void updateProperties();
}
