package com.zennotec.cp.app.appmodel;

import com.zalnoren.util.resprovider.ResourceProvider;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * The view of an application that fills the screen of the shell.
 */
public abstract class KFullScreenApplication implements KApplication {

	private final String appType;

	/**
	 * @param appType the application type, the resource type of its texts
	 */
	public KFullScreenApplication(String appType) {
		this.appType = appType;
	}

	public String getType() {
		return appType;
	}

	/**
	 * @return the text of the key in the resources of the application type (ResourceProvider
	 *         service), the key itself when there is none
	 */
	public String getLocalizedProperty(String key) {
		Bundle bundle = FrameworkUtil.getBundle(KFullScreenApplication.class);
		BundleContext bc = bundle != null ? bundle.getBundleContext() : null;
		if (bc != null) {
			ServiceReference ref = bc.getServiceReference(ResourceProvider.class.getName());
			if (ref != null) {
				ResourceProvider provider = (ResourceProvider) bc.getService(ref);
				try {
					if (provider != null) {
						String text = provider.getString(new String[] {appType}, key);
						if (text != null) {
							return text;
						}
					}
				} finally {
					bc.ungetService(ref);
				}
			}
		}
		return key;
	}

	public void activate() {
	}

	public void deactivate() {
	}

	public void dispose() {
	}
}
