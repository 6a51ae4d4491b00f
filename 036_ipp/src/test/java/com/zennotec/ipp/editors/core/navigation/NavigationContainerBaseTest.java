package com.zennotec.ipp.editors.core.navigation;

import static org.junit.Assert.assertNotNull;

import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.core.properties.PropertyDescriptor;

import org.eclipse.core.internal.registry.RegistryProviderFactory;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class NavigationContainerBaseTest {

	@Test
	public void aLinkShowsTheIconOfItsContainer() throws Exception {
		// the metadata asks the extension registry for resource providers: an empty one answers
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, token);
		RegistryFactory.setDefaultRegistryProvider(() -> registry);
		try {
			Display.getDefault();
			Class.forName("com.zennotec.ipp.objects.containers.BasicContainer");
			// a screen in a page row shows its container's link icon, by default the first one
			assertNotNull(NavigationContainerBase.getImage((PropertyDescriptor) MetaDataManager.get("CP-CONT.ICON"), null));
		} finally {
			RegistryProviderFactory.releaseDefault();
		}
	}
}
