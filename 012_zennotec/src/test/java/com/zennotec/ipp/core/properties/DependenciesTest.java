/*
 * Registers a data type under "1 == 1", which holds for any object, and expects it before and
 * after clearCache, so clearing the compiled cache must not lose the conditions.
 */
package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Conditional data types of a property, compiled on first use.
 */
public class DependenciesTest {

	@Test
	public void dataTypeHoldsAfterCacheIsCleared() {
		Type type = new Type();
		Map<Type, String> conditions = new HashMap<Type, String>();
		conditions.put(type, "1 == 1");
		Dependencies deps = new Dependencies(null);
		deps.addDataTypeConditions(conditions);
		assertSame(type, deps.getDataType(null));
		deps.clearCache();
		assertSame(type, deps.getDataType(null));
	}
}
