package com.zennotec.ipp.core.properties.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.Type;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A dp element of a metadata file becomes a registered DataPointDescriptor with its attributes set.
 */
public class DataPointDescriptorHandlerTest {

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
		// the other tests of this run set their own
		if (setRegistry)
			RegistryProviderFactory.releaseDefault();
	}

	@Test
	public void dpElementBuildsDescriptor() throws Exception {
		String xml = "<beans><dp id=\"TEST-DPH.DP_3\" dpNumber=\"3\" dataPointNameKey=\"Brightness\"/></beans>";
		new MetaDataFactory(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).load();
		Object dp = MetaDataManager.get("TEST-DPH.DP_3");
		assertTrue(dp instanceof DataPointDescriptor);
		assertEquals("TEST-DPH.DP_3", ((DataPointDescriptor) dp).getId());
		assertEquals("Brightness", ((DataPointDescriptor) dp).getDataPointNameKey(null));
	}

	@Test
	public void dataPointOfACoreTypeIsShown() throws Exception {
		// the applications' data points name the core types; one whose type is missing is hidden
		DataPointDescriptor dp = new DataPointDescriptor();
		dp.setId("TEST-DPH.DATA_POINTS.DP8");
		dp.setDefaultDataType((Type) MetaDataManager.get("TYPE.BYTE1.PERCENTAGE.UNSIGNED"));
		IObject obj = (IObject) Proxy.newProxyInstance(IObject.class.getClassLoader(), new Class<?>[] { IObject.class },
				(proxy, method, args) -> null);
		assertTrue(dp.isVisible(obj));
		// the type gives the KNX sub type and the value range written with the data point
		Type type = dp.getDataType(obj);
		assertEquals(Type.EIBType.UINT8, type.getEibType());
		assertEquals(5, type.getEibSubType());
		assertEquals(100, type.getMaxValue().intValue());
		for (String id : new String[] { "TYPE.BIT", "TYPE.4BIT", "TYPE.BYTE1.UNSIGNED", "TYPE.2BYTE.UNSIGNED",
				"TYPE.3BYTE.COLOR", "TYPE.BYTE14.TEXT" }) {
			assertTrue(id, MetaDataManager.get(id) instanceof Type);
		}
	}
}
