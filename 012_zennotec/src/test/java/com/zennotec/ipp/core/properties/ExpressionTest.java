package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Conditions of the metadata files are parsed and evaluated by Expression.
 */
public class ExpressionTest {

	@Test
	public void quotedLeftOperandIsCompared() {
		// a quoted text with a space on the left of an operator
		assertEquals(Boolean.TRUE, Expression.evaluate("\"a b\" == \"a b\"", null));
		assertEquals(Boolean.FALSE, Expression.evaluate("\"a b\" == \"a c\"", null));
	}
}
