/*
 * Builds a format descriptor with three formats and a condition that narrows them to PERCENT, then
 * checks two objects against it; each object's value is read as a position in the list that
 * applies to that object.
 */
package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.xml.DataPointDescriptorHandlerTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A value format combo offers each object the formats its condition allows, and maps positions
 * by that object's list.
 */
public class ValueFormatDescriptorTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		DataPointDescriptorHandlerTest.emptyRegistry();
	}

	@AfterClass
	public static void releaseRegistry() {
		DataPointDescriptorHandlerTest.releaseRegistry();
	}

	/**
	 * MODE is autoboxed to an Integer and FMT to a Byte.
	 */
	private static IObject object(int mode, byte format) {
		ConfigNode node = new ConfigNode();
		node.setName("CP-TEST-VF");
		node.setProperty("MODE", mode);
		node.setProperty("FMT", format);
		return OperatorTest.objectWith(node);
	}

	@Test
	public void eachObjectUsesItsOwnFormats() throws Exception {
		ValueFormatDescriptor vf = new ValueFormatDescriptor();
		vf.setId("CP-TEST-VF.FMT");
		vf.setEditCondition("true");
		vf.setAllowedValues(new ArrayList<Object>(Arrays.asList("UBYTE", "PERCENT", "DEGREE")));
		Map<String, List<Object>> cond = new HashMap<String, List<Object>>();
		cond.put("${CP-TEST-VF.MODE} == 1", new ArrayList<Object>(Arrays.asList("PERCENT")));
		vf.setConditionalAllowedValues(cond);

		IObject percentOnly = object(1, (byte) 2);
		IObject any = object(2, (byte) 3);
		assertEquals(1, vf.getAllowedValues(percentOnly).size());
		// Stored 2 is PERCENT's place among all three formats, counting from 1; in this object's
		// one-entry list PERCENT comes first, so 1 is expected.
		assertEquals(Byte.valueOf((byte) 1), vf.getCurrentValue(percentOnly));
		assertEquals(3, vf.getAllowedValues(any).size());
		// The result is discarded: asking for percentOnly's list last checks that any's value
		// below is mapped through any's own list.
		vf.getAllowedValues(percentOnly);
		// DEGREE is the third of the formats without a condition
		assertEquals(Byte.valueOf((byte) 3), vf.getCurrentValue(any));
	}
}
