/*
 * Evaluates conditions against a proxy object whose node lacks a property, and provides objectWith
 * to other tests; the registry setup is borrowed from DataPointDescriptorHandlerTest and undone
 * after the class.
 */
package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.xml.DataPointDescriptorHandlerTest;

import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Conditions of the metadata compare properties that an object may not have set.
 */
public class OperatorTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		DataPointDescriptorHandlerTest.emptyRegistry();
	}

	@AfterClass
	public static void releaseRegistry() {
		DataPointDescriptorHandlerTest.releaseRegistry();
	}

	/**
	 * The proxy exposes only the given node: getNode returns it, equals and hashCode use identity
	 * so the proxy can serve as a map key, and every other call answers null.
	 */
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
		// Only ON is set, so ${CP-TEST-OP.MODE} refers to a property the node lacks.
		node.setProperty("ON", Boolean.TRUE);
		IObject obj = objectWith(node);
		// an unset property differs from any value and equals none, a flag included
		assertEquals(Boolean.TRUE, Expression.evaluate("${CP-TEST-OP.MODE} != 1", obj));
		assertEquals(Boolean.FALSE, Expression.evaluate("${CP-TEST-OP.ON} == ${CP-TEST-OP.MODE}", obj));
	}
}
