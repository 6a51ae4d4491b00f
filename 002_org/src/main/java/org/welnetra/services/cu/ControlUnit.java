package org.welnetra.services.cu;

/**
 * A control unit: an addressable object of some type with state variables that can be queried
 * and actions that can be invoked.
 */
public interface ControlUnit {

	String getId();

	String getType();

	Object queryStateVariable(String stateVariableId);

	Object invokeAction(String actionId, Object arguments) throws Exception;
}
