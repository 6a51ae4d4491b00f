package org.welnetra.services.cu.generator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.welnetra.services.cu.ControlUnit;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ControlUnitFactory;

/**
 * Generic implementation of ControlUnitFactory
 * interface.
 */
public class DefaultControlUnitFactory
	extends ServiceObject
	implements ControlUnitFactory
{
	/**
	 * Control units provided by this control unit factory.
	 */
	private Hashtable	controlUnits;

	/**
	 * Control unit type.
	 *
	 * Do not resolve/change this members.
	 */
	protected String	type;

	/**
	 * Callback listeners notification
	 */
	protected CUAdminCallback callback;

	/**
	 * Creates factory for control units of the given type.
	 *
	 * @param	type control unit type
	 */
	public DefaultControlUnitFactory(String type) {
		// Registered under the ControlUnitFactory interface name. The class is resolved once and
		// cached.
		super(controlUnitFactoryClassRef == null ?
				controlUnitFactoryClassRef =
						loadClass("org.welnetra.services.cu.spi.ControlUnitFactory") :
				controlUnitFactoryClassRef);
		this.type = type;
		// Keyed by control unit id. Each Hashtable call locks the table, and listControlUnits
		// relies on that same lock.
		this.controlUnits = new Hashtable(5);
	}

	/**
	 * Sets the callback notified about added and
	 * removed control units.
	 */
	public void setControlUnitCallback(CUAdminCallback callback) {
		this.callback = callback;
	}

	public String getType() {
		return type;
	}

	public ControlUnit getControlUnit(String controlUnitId) {
		return (ControlUnit) controlUnits.get(controlUnitId);
	}

	public String[] getControlUnits(String parentType, String parentId) {
		return null;
	}

	public Object queryStateVariable(String controlUnitId, String varId) {
		return findControlUnit(controlUnitId).queryStateVariable(varId);
	}

	public Object invokeAction(String controlUnitId, String actionId, Object arguments) throws Exception {
		return findControlUnit(controlUnitId).invokeAction(actionId, arguments);
	}

	/**
	 * Default implementation creates nothing and returns null.
	 */
	public String createControlUnit(String constructorId, Object arguments) {
		return null;
	}

	/**
	 * Default implementation does nothing.
	 */
	public void destroyControlUnit(String controlUnitId) {
	}

	/**
	 * Default implementation finds nothing and returns null.
	 */
	public String[] findControlUnits(String finderId, Object arguments) {
		return null;
	}

	protected ControlUnit findControlUnit(String controlUnitId) {
		ControlUnit cu;
		// Unknown ids fail with IllegalArgumentException, so queryStateVariable and invokeAction
		// never dereference null.
		if ((cu = getControlUnit(controlUnitId)) == null) {
			throw new IllegalArgumentException("No control unit: " + controlUnitId);
		}
		return cu;
	}

	/**
	 * Ids must be unique within the factory. A duplicate is rejected before the table or callback
	 * is touched. Code 1 reports an addition and code 2 a removal.
	 */
	protected void addControlUnit(ControlUnit controlUnit) {
		String cuId = controlUnit.getId();
		synchronized (controlUnits) {
			if (controlUnits.containsKey(cuId)) {
				throw new IllegalArgumentException("Such control unit already provided by factory");
			}
			controlUnits.put(cuId, controlUnit);
		}
		if (callback != null) {
			callback.controlUnitEvent(1, type, cuId);
		}
	}

	/**
	 * Removes only if this exact instance is registered under its id. A different instance with
	 * the same id is put back before the exception is thrown.
	 */
	protected void removeControlUnit(ControlUnit controlUnit) {
		String cuId = controlUnit.getId();
		Object old = controlUnits.remove(cuId);
		if (old == controlUnit) {
			if (callback != null) {
				callback.controlUnitEvent(2, type, cuId);
			}
		} else {
			if (old != null) {
				controlUnits.put(cuId, old);
			}
			throw new IllegalArgumentException("Control unit not provided by factory");
		}
	}

	/**
	 * Removes whatever instance holds the id. An unknown id throws and sends no event.
	 */
	protected void removeControlUnit(String controlUnitId) {
		Object old = controlUnits.remove(controlUnitId);
		if (old != null) {
			if (callback != null) {
				callback.controlUnitEvent(2, type, controlUnitId);
			}
		} else {
			throw new IllegalArgumentException("Control unit not provided by factory");
		}
	}

	/**
	 * Fill default properties to be automatically
	 * assigned to any created and registered instance of
	 * controlUnit.
	 *
	 * Override this method to provide more properties.
	 *
	 * Example:
	 * <pre>
	 * protected void fillDefaultProperties(Dictionary props) {
	 *	super.fillDefaultProperties(props);
	 *
	 *	...
	 * }
	 * </pre>
	 *
	 * @param props dictionary with custom service
	 *        properties
	 */
	protected void fillDefaultProperties(Dictionary props) {
		props.put("mbs.control.type", getType());
	}

	/**
	 * Lists identities of the provided control units.
	 *
	 * @return identities, or null if there are none
	 */
	public String[] listControlUnits() {
		String[] result = null;
		// Locks the table so that size and the enumeration agree while other threads add or remove
		// units. Returns null, not an empty array, when there are none.
		synchronized (controlUnits) {
			int size = controlUnits.size();
			if (size > 0) {
				result = new String[size];
				Enumeration e = controlUnits.keys();
				for (int i = 0; i < size; i++) {
					result[i] = (String) e.nextElement();
				}
			}
		}
		return result;
	}

	/**
	 * Default implementation returns null.
	 */
	public String[] getParentTypes(String childId) {
		return null;
	}

	/**
	 * Default implementation returns null.
	 */
	public String[] getParents(String childId, String parentType) {
		return null;
	}

//	lazily resolved class reference
	static Class controlUnitFactoryClassRef;

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
