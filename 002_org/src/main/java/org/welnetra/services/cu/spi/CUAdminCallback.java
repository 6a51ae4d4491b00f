package org.welnetra.services.cu.spi;

/**
 * Receives the changes of control units: units added (event 1) or removed (event 2) by a factory,
 * and new values of state variables.
 */
public interface CUAdminCallback {

	void controlUnitEvent(int event, String controlUnitType, String controlUnitId);

	void stateVariableChanged(String controlUnitType, String controlUnitId, String stateVariableId,
			Object value);
}
