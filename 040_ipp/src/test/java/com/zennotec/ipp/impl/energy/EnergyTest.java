package com.zennotec.ipp.impl.energy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.energy.Messages;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Test;

/**
 * The consistency check reports energy settings without the address of the meter controller.
 */
public class EnergyTest {

	@Test
	public void missingControllerAddressIsReported() throws Exception {
		// MetaDataManager asks the extension registry for resource providers; without the
		// platform an empty registry answers
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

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
}
