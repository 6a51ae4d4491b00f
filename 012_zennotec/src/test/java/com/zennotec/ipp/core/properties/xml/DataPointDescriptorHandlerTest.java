package com.zennotec.ipp.core.properties.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;

import java.io.ByteArrayInputStream;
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
}
