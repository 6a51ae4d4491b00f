package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;

import java.lang.reflect.Proxy;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Conditions of the metadata compare properties that an object may not have set.
 */
public class OperatorTest {

	private static boolean setRegistry;

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers; without the
		// platform an empty registry answers, unless another test of this run has set one.
		if (RegistryProviderFactory.getDefault() != null)
			return;
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		setRegistry = true;
	}

	@AfterClass
	public static void releaseRegistry() {
		if (setRegistry)
			RegistryProviderFactory.releaseDefault();
	}

	public static IObject objectWith(ConfigNode node) {
		return (IObject) Proxy.newProxyInstance(IObject.class.getClassLoader(), new Class<?>[] { IObject.class },
				(proxy, method, args) -> {
					if ("getNode".equals(method.getName()))
						return node;
					if ("hashCode".equals(method.getName()))
						return System.identityHashCode(proxy);
					if ("equals".equals(method.getName()))
						return proxy == args[0];
					return null;
				});
	}

	@Test
	public void unsetPropertyInComparisons() {
		ConfigNode node = new ConfigNode();
		node.setName("CP-TEST-OP");
		node.setProperty("ON", Boolean.TRUE);
		IObject obj = objectWith(node);
		// an unset property differs from any value and equals none, a flag included
		assertEquals(Boolean.TRUE, Expression.evaluate("${CP-TEST-OP.MODE} != 1", obj));
		assertEquals(Boolean.FALSE, Expression.evaluate("${CP-TEST-OP.ON} == ${CP-TEST-OP.MODE}", obj));
	}
}
