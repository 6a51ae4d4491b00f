package com.zennotec.ipp.impl.branemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;
import com.zennotec.ipp.core.properties.PropertyDescriptorGroup;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.junit.Test;

/**
 * The gateway application and its control frame load their metadata when the registry makes
 * them; the gateway puts its switch into the panel's Additional applications group.
 */
public class BranemexMetadataTest {

	@Test
	public void gatewayAndControlFrameLoadTheirMetadata() throws Exception {
		// MetaDataManager asks the extension registry for resource providers; without the
		// platform an empty registry answers
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);

		// the registry makes the panels first: they load the group the gateway adds to
		Class.forName("com.zennotec.ipp.objects.panels.Panel9");
		Class.forName("com.zennotec.ipp.impl.branemex.Branemex");
		Class.forName("com.zennotec.ipp.impl.branemex.operations.BranemexOp1");

		PropertyDescriptorGroup ext = (PropertyDescriptorGroup) MetaDataManager
				.get("AdditionalApplications.dialog.externalapps");
		assertTrue(ext.getProperties().contains(MetaDataManager.get(Branemex.ENABLER_PD_ID)));
		// the settings dialogs show the gateway's address and the control frame's appliance type
		PropertyDescriptorGroup gw = (PropertyDescriptorGroup) MetaDataManager.get("Branemex");
		assertTrue(gw.getDialogSubGroups().get(0).getProperties().contains(MetaDataManager.get("CP-BRANEMEX-GW.IP_ADDR")));
		PropertyDescriptorGroup op = (PropertyDescriptorGroup) MetaDataManager.get("BranemexOp1");
		assertTrue(op.getDialogSubGroups().get(0).getProperties().contains(MetaDataManager.get("CP-BRANEMEX.APPLIANCE_TYPE")));
		// the icon editors of that dialog look their images up in the groups the icons name
		assertEquals("[IP_NB_icons]", ((PropertyDescriptor) MetaDataManager.get("CP-BRANEMEX.BUTTON_ICON1")).getAllowedValues().toString());
		// the control frame is named after the appliance type: a 1-based position in the list
		PropertyDescriptor type = (PropertyDescriptor) MetaDataManager.get("CP-BRANEMEX.APPLIANCE_TYPE");
		assertEquals("Dishwasher", type.getAllowedValues().get(2));
	}
}
