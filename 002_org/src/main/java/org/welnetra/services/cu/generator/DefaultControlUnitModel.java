package org.welnetra.services.cu.generator;

import java.util.Enumeration;
import java.util.Hashtable;

import org.welnetra.services.cu.spi.CUAdminCallback;

/**
 * Generic implementation of ControlUnitModel
 * interface to be used with DefaultControlUnit.
 */
public class DefaultControlUnitModel
	implements ControlUnitModel
{
	/**
	 * Current values of state variables
	 */
	protected Hashtable	stateVarValues;

	/**
	 * Control unit type.
	 *
	 * Do not resolve/change this members.
	 */
	protected String	type;

	/**
	 * Control unit identity.
	 *
	 * Do not resolve/change this members.
	 */
	protected String	id;

	/**
	 * Callback listeners notification
	 */
	protected CUAdminCallback callback;

	/**
	 * Create default control unit model for control
	 * unit with given type and identity.
	 *
	 * @param	type control unit type
	 * @param	id control unit identity
	 */
	public DefaultControlUnitModel(String type, String id) {
		// Subclasses override getModelInitValues, and it runs here before their own field
		// initializers. It gets null because the table does not exist yet.
		this.type = type;
		this.id = id;
		// set initial values
		this.stateVarValues = getModelInitValues(this.stateVarValues);
		// set variables list
		updateStateVariableList();
	}

	/**
	 * Call this method after model initialization
	 * to create on-the-fly value of list state variable.
	 */
	protected void updateStateVariableList() {
		// The list variable holds the ids of all other variables and is left out of its own count.
		// For example, a, b and an existing list give size 3 - 1 = 2.
		int size = stateVarValues.size();
		if (stateVarValues.containsKey("mbs.control.var.list_sv")) {
			// excludes list
			size--;
		}
		String[] svarIds = new String[size];

		Enumeration e = stateVarValues.keys();
		// i advances only on keys other than the list, so the loop stops after all other ids are
		// copied.
		for (int i = 0; i < svarIds.length;) {
			Object key = e.nextElement();
			if (!"mbs.control.var.list_sv".equals(key)) {
				// excludes list
				svarIds[i++] = (String) key;
			}
		}

		stateVarValues.put("mbs.control.var.list_sv", svarIds);
	}

	/**
	 * Update value of state variable. If stateVarValue is null, then no state variable
	 * value is updated, but only notification of CU Listeners is made.
	 *
	 * @param	stateVarId
	 * @param	stateVarValue
	 */
	public boolean updateSV(String stateVarId, Object stateVarValue) {
		// A null value re-announces the current value. old stays null, so listeners are notified
		// only if the variable has a non-null value. The method returns true only when a
		// notification was sent.
		Object old = null;
		if (stateVarValue != null) {
			old = stateVarValues.put(stateVarId, stateVarValue);
		} else {
			stateVarValue = stateVarValues.get(stateVarId);
		}
		if (!areEqual(stateVarValue, old) && callback != null) {
			callback.stateVariableChanged(type, id, stateVarId, stateVarValue);
			return true;
		}
		return false;
	}

	public Object queryStateVariable(String varId)
		throws IllegalArgumentException {
		return stateVarValues.get(varId);
	}

	/**
	 * Get identity of the control unit served by s.c. model instance.
	 *
	 * @return
	 */
	public String getId() {
		return id;
	}

	/**
	 * Get type of the control unit served by s.c. model instance.
	 *
	 * @return
	 */
	public String getType() {
		return type;
	}

	/**
	 * Reset model by setting state variable values
	 * to initial ones.
	 */
	public void reset() throws Exception {
		// set initial values
		this.stateVarValues = getModelInitValues(this.stateVarValues);
		// set variables list
		updateStateVariableList();
	}

	/**
	 * Get initial values of state variables.
	 * Default implementation returns an empty
	 * table.
	 *
	 * @param table previous model variables. This refference
	 *		  can be reused and cleanued up.
	 * @return initial values of state variables
	 */
	protected Hashtable getModelInitValues(Hashtable table) {
		// The same table instance is cleared and reused, so existing references to it stay valid.
		if (table == null) {
			table = new Hashtable(10);
		} else {
			// use previously created storage
			table.clear();
		}
		// default empty result
		return table;
	}

	/**
	 * Call this method to release any resources
	 * consumed by model instance.
	 *
	 * Make sure overriding method call super.release()
	 * when invalidate variable or release
	 * dependencies.
	 */
	public void release() {
		if (stateVarValues != null) {
			stateVarValues.clear();
		}
	}

	/**
	 * Sets the callback notified about state
	 * variable changes.
	 */
	public void setControlUnitCallback(CUAdminCallback callback) {
		this.callback = callback;
	}

	public CUAdminCallback getControlUnitCallback() {
		return callback;
	}

	/**
	 * Null-safe equality: two nulls are equal, and a single null never equals a value.
	 */
	static boolean areEqual(Object obj1, Object obj2) {
		return obj1 == obj2 || (obj1 != null && obj1.equals(obj2));
	}
}
