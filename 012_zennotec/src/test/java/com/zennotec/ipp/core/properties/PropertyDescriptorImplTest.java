/*
 * Uses DataPointDescriptorHandlerTest's registry setup and OperatorTest's proxy to check that a
 * default value naming another property is resolved.
 */
package com.zennotec.ipp.core.properties;

import static org.junit.Assert.assertEquals;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.PropertyDescriptor.DataType;
import com.zennotec.ipp.core.properties.xml.DataPointDescriptorHandlerTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A property without a stored value shows its default.
 */
public class PropertyDescriptorImplTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		DataPointDescriptorHandlerTest.emptyRegistry();
	}

	@AfterClass
	public static void releaseRegistry() {
		DataPointDescriptorHandlerTest.releaseRegistry();
	}

	@Test
	public void defaultNamingAnotherPropertyTakesItsValue() throws Exception {
		ConfigNode node = new ConfigNode();
		node.setName("CP-TEST-PD");
		node.setProperty("TITLE", "Kitchen");
		IObject obj = OperatorTest.objectWith(node);
		PropertyDescriptorImpl pd = new PropertyDescriptorImpl();
		pd.setId("CP-TEST-PD.LABEL");
		pd.setType(DataType.STRING);
		// LABEL has no stored value on the node, so getCurrentValue falls back to this default,
		// and the reference resolves to TITLE's stored "Kitchen" rather than the literal text.
		pd.setDefaultValue("${CP-TEST-PD.TITLE}");
		assertEquals("Kitchen", pd.getCurrentValue(obj));
	}
}
