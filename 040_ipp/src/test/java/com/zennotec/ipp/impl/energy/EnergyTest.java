package com.zennotec.ipp.impl.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.energy.Messages;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The consistency check reports energy settings without the address of the meter controller.
 */
public class EnergyTest {

	@BeforeClass
	public static void emptyRegistry() throws Exception {
		// MetaDataManager asks the extension registry for resource providers; without the
		// platform an empty registry answers
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
	}

	@Test
	public void missingControllerAddressIsReported() throws Exception {
		// a full instance needs the workbench: the library template gets its names as the
		// constructor of an instance gives them
		Energy energy = new Energy(null, true) {
			{
				init();
				configuration.setName(getCfgName());
			}
		};
		String noAddress = Messages.getString("Energy.consistency.noIP");
		Status status = energy.isValid();
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage(), status.getMessage().contains(noAddress));

		energy.setProperty("CP-ENERGY.MUC_IP", "127.0.0.1");
		assertFalse(energy.isValid().getMessage().contains(noAddress));
	}

	@Test
	public void shareExportPathWithoutFileBrowserIsReported() throws Exception {
		// the panel holds no file browser application
		final IPanel panel = (IPanel) Proxy.newProxyInstance(IPanel.class.getClassLoader(),
				new Class<?>[] { IPanel.class },
				(p, m, args) -> "getApplications".equals(m.getName()) ? Collections.emptyList() : null);
		Energy energy = new Energy(null, true) {
			{
				init();
				configuration.setName(getCfgName());
			}

			@Override
			protected IPanel getRoot(IObject object) {
				return panel;
			}
		};
		energy.setProperty("CP-ENERGY.EXPORT_ACTIVE", Boolean.TRUE);
		energy.setProperty("CP-ENERGY.EXPORT_PATH", "SHARE1");
		Status status = energy.isValid();
		assertEquals(IStatus.ERROR, status.getSeverity());
		assertTrue(status.getMessage(),
				status.getMessage().contains(Messages.getString("Energy.consistency.invalid.exportpath")));
	}
}
