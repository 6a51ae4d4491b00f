package org.welnetra.services.cu.generator;

import org.welnetra.services.cu.spi.CUAdminCallback;

/**
 * State of a control unit: its identity and state variables. A change of a variable is reported
 * to the callback.
 */
public interface ControlUnitModel {

	String getId();

	String getType();

	Object queryStateVariable(String stateVariableId) throws IllegalArgumentException;

	/**
	 * @return true when the callback was told of a new value
	 */
	boolean updateSV(String stateVariableId, Object value);

	void setControlUnitCallback(CUAdminCallback callback);

	void release();
}
