/*
 * Contract of a provider that serves every control unit of one type by string id. Callers can list
 * units, walk parent and child links by type, query state variables, invoke actions, create,
 * destroy and find units. Changes are reported to the callback given through
 * setControlUnitCallback.
 */
package org.welnetra.services.cu.spi;

import org.welnetra.services.cu.ControlUnit;

/**
 * Provides the control units of one type, registered with the property mbs.control.type.
 */
public interface ControlUnitFactory {

	void setControlUnitCallback(CUAdminCallback callback);

	String getType();

	ControlUnit getControlUnit(String controlUnitId);

	String[] listControlUnits();

	String[] getControlUnits(String parentType, String parentId);

	String[] getParentTypes(String childId);

	String[] getParents(String childId, String parentType);

	Object queryStateVariable(String controlUnitId, String stateVariableId);

	Object invokeAction(String controlUnitId, String actionId, Object arguments) throws Exception;

	String createControlUnit(String constructorId, Object arguments);

	void destroyControlUnit(String controlUnitId);

	String[] findControlUnits(String finderId, Object arguments);
}
