package org.welnetra.services.cu.generator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Dictionary;
import java.util.Hashtable;

import org.welnetra.services.cu.ControlConstants;
import org.welnetra.services.cu.spi.CUAdminCallback;
import org.welnetra.services.cu.spi.ManagedControlUnit;

/**
 * Generic implementation of ControlUnit
 * interface.
 *
 * This class forwards calls to invokeAction to
 * optional controller methods.
 */
public class DefaultControlUnit
	extends ServiceObject
	implements	ManagedControlUnit,
				ControlConstants
{
	/**
	 * To check all passed parameters of invoke action,
	 * set system property mbs.cu.checkInput=true
	 */
	public static final boolean CHECK_INPUT =
		Boolean.getBoolean("mbs.cu.checkInput");

	/**
	 * Controller method to invkoke shoud prefix with
	 * this pattern.
	 */
	public static final String ACTION_PREFIX = "_cu_";

	/**
	 * Methods of controller optionaly can provide
	 * reference to ControlUnitModel that can be used
	 * to change state variables upon action invoke.
	 */
	protected ControlUnitModel model;

	/**
	 * Controller class with actions. May implement ControlUnitController,
	 * but this is not obligatory.
	 */
	protected Object controller;

	/**
	 * Methods of controller used to invoke actions
	 */
	protected Dictionary controllerMethods;

	/**
	 * Creates control unit for the given model and collects
	 * the action methods of the controller.
	 *
	 * @param	model control unit model
	 * @param	controller optional controller with action methods
	 */
	public DefaultControlUnit(ControlUnitModel model, Object controller) {
		// The class resolved here is cached in a static field, and its name is the interface this
		// unit is registered under.
		super(managedControlUnitClassRef == null ?
				managedControlUnitClassRef =
						loadClass("org.welnetra.services.cu.spi.ManagedControlUnit") :
				managedControlUnitClassRef);

		this.controller = controller;
		this.model = model;

		if (controller != null) {
			String[] actions = null;
			if (controller instanceof ControlUnitController) {
				actions = ((ControlUnitController) controller).getActions();
			}

			// getMethods yields only public methods, inherited ones included. A method named
			// "_cu_start" becomes action "start". A method whose exact name getActions() lists
			// keeps that name. When two methods map to the same id, the one found last replaces
			// the earlier one, and getMethods gives no fixed order.
			Class clazz = controller.getClass();
			Method[] methods = clazz.getMethods();
			int prefixLength = ACTION_PREFIX.length();
			for (int i = 0; i < methods.length; i++) {
				String methodName = methods[i].getName();
				String actionId = null;
				if (methodName.startsWith(ACTION_PREFIX)) {
					actionId = methodName.substring(prefixLength);
				} else if (actions != null) {
					for (int ii = 0; ii < actions.length; ii++) {
						if (methodName.equals(actions[ii])) {
							actionId = methodName;
							break;
						}
					}
				}

				if (actionId != null) {
					// The table is created only when an action is found, so it stays null for a
					// controller without actions. invokeAction relies on that null.
					if (controllerMethods == null) {
						controllerMethods = new Hashtable(methods.length + 1, 1.0f);
					}
					controllerMethods.put(actionId, methods[i]);
				}
			}
		}
	}

	/**
	 * Provide textual representation of control unit type
	 * (name of control unit service interface).
	 *
	 * @return type name
	 */
	public String getType() {
		return model.getType();
	}

	/**
	 * Provide textual control unit identification unique
	 * within it's type.
	 *
	 * @return identifier string
	 */
	public String getId() {
		return model.getId();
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
		props.put("mbs.control.id", getId());
		props.put("mbs.control.type", getType());
	}

	/**
	 * Call this method to release any resources consumed
	 * by control unit instance. By default controller is
	 * released as well. This call don't guaranty that
	 * implementation will invalidate tracked dependencies.
	 *
	 * Make sure overriding method call super.release() when
	 * invalidate variable or release dependencies.
	 *
	 */
	public void release() {
		unregisterService();

		if (controller != null) {
			try {
				// getMethod looks up a public no-argument release. Its absence, or anything that
				// release throws, is swallowed so model.release still runs.
				Method releaseMethod = controller.getClass().getMethod("release", null);
				if (releaseMethod != null) {
					releaseMethod.invoke(controller, null);
				}
			} catch (Throwable th) {
			}
			controller = null;
		}

		if (model != null) {
			model.release();
			model = null;
		}
	}

	/**
	 * Redirect this method call to actual method
	 * in the controller.
	 *
	 * @param argument to be passed to action as is
	 * @return object returned by the action as is
	 * @throws Exception if action fails
	 */
	public Object invokeAction(String actionId, Object args) throws Exception {
		if (controllerMethods == null) {
			throw new IllegalArgumentException("No actions defined in controller");
		}

		// Java method names cannot contain dots, so "a.b" is looked up as "a_b", which matches a
		// method "_cu_a_b".
		if (actionId.indexOf('.') != -1) {
			actionId = actionId.replace('.', '_');
		}

		Method meth = (Method) controllerMethods.get(actionId);
		if (meth == null) {
			throw new IllegalArgumentException(new StringBuffer(
					"No public method " + ACTION_PREFIX+actionId).append(
							" defined in controller or name of public method ").append(
					actionId).append(" not returned by ControlUnitController.getActions().").toString());
		}

		// CHECK_INPUT is read once, when the class loads, so changing the property later has no
		// effect.
		if (CHECK_INPUT) {
			// call to check of argument presense and type
			checkActionInputArguments(actionId, args);
		}

		boolean includeModel = isModelExpected(meth);

		// prepare array of arguments to be passed
		// to invoked method
		Object[] params = null;
		// A non-primitive array is spread into separate arguments. A primitive array such as int[]
		// or any other object is passed as one argument. For example, {"x", 5} with the model
		// expected becomes {model, "x", 5}. null args with no model expected gives null params,
		// which calls a no-argument method.
		if (args != null) {
			Class clazz = args.getClass();
			if (clazz.isArray() &&
			   !clazz.getComponentType().isPrimitive()) {
				Object[] argsArr = (Object[])args;
				if (includeModel) {
					// first include argument for model
					params = new Object[argsArr.length+1];
					params[0] = model;
					// then other arguments
					System.arraycopy(argsArr, 0, params, 1, argsArr.length);
				} else {
					// when no model expected, args array
					// is used as is
					params = argsArr;
				}
			} else {
				if (includeModel) {
					// first comes the argument for model, then the rest
					params = new Object[] { model, args };
				} else {
					params = new Object[] { args };
				}
			}
		} else if (includeModel) {
			params = new Object[] { model };
		}

		try {
			return meth.invoke(controller, params);
		} catch (InvocationTargetException ite) {
			Throwable th = ite.getTargetException();
			// The exception the action threw is rethrown as is, so callers see it directly. An
			// Error stays wrapped in InvocationTargetException.
			throw th instanceof Exception ? (Exception)th : ite;
		}
	}

	/**
	 * When first parameter of invoked method is
	 * assignable from the class of control unit model,
	 * the first parameter is expected to get
	 * the reference to the model.
	 *
	 * @param meth method to be invoked by control unit
	 * @return <code>true</code> if the first parameter of
	 * method is assignable from the class of control unit model,
	 * otherwise <code>false</code>
	 */
	private boolean isModelExpected(Method meth) {
		// A first parameter of type Object or ControlUnitModel always matches, so such a method
		// always receives the model first.
		Class[] paramTypes = null;
		return (paramTypes = meth.getParameterTypes()).length > 0 &&
			paramTypes[0].isAssignableFrom(model.getClass());
	}

	/**
	 * Runs only when CHECK_INPUT is true. Override it to throw on missing or mistyped arguments.
	 */
	protected void checkActionInputArguments(String actionId, Object args) {
		// optional override
	}

	/**
	 * Delegate this method directly to model instance.
	 *
	 * @param svarId state variable identity
	 */
	public Object queryStateVariable(String svarId) {
		return model.queryStateVariable(svarId);
	}

	public void setControlUnitCallback(CUAdminCallback callback) {
		model.setControlUnitCallback(callback);
	}

//	lazily resolved class reference
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	static Class managedControlUnitClassRef;
}
