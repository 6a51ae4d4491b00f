package com.zennotec.ipp.impl.editors.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.ipp.core.properties.DataPointDescriptor;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;
import com.zennotec.ipp.impl.editors.app.weekly.WeeklyTimersApplication;

import java.util.List;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The editors read the data points and the general settings groups of their application's
 * metadata when they open and when they store.
 */
public class EditorMetadataTest {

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

	private static PropertyDescriptorGroup group(String application, String id) throws Exception {
		Class.forName("com.zennotec.ipp.impl.editors.app." + application);
		return (PropertyDescriptorGroup) MetaDataManager.get(id);
	}

	@Test
	public void dataPointsOfScenesWeeklyTimersAndRemoteControl() throws Exception {
		List<DataPointDescriptor> scenes = group("scene.SceneApplication", "ScenesAndSequences").getDps();
		assertEquals(64, scenes.size());
		assertEquals("CP-SCN.DATA_POINTS.DP64", scenes.get(63).getId());
		assertEquals("Scene 64", scenes.get(63).getDataPointNameKey(null));

		// the first eight are the validity intervals, numbered from 0
		List<DataPointDescriptor> weekly = group("weekly.WeeklyTimersApplication", "WeeklyTimers").getDps();
		assertEquals(8, weekly.size());
		assertEquals(7, WeeklyTimersApplication.getDPDescriptorID(weekly, 7));

		// the remote control adds one per function when it stores
		assertNotNull(group("irremote.IRRemoteEditorApplication", "IRRemoteControl").getDps());
	}

	@Test
	public void generalSettingsPagesHaveTheirGroups() throws Exception {
		assertNotNull(group("weekly.WeeklyTimersApplication", "WeeklyTimers").getDialogSubGroups());
		assertNotNull(group("simple.weekly.SimpleWeeklyTimersApplication", "SimpleWeeklyTimers").getDialogSubGroups());
		assertNotNull(group("mobile.MobileApplication", "Mobile").getDialogSubGroups());
		assertNotNull(group("irremote.IRRemoteEditorApplication", "IRRemoteControl").getDialogSubGroups());
	}
}
