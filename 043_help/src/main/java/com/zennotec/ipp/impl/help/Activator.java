package com.zennotec.ipp.impl.help;

import com.zennotec.ipp.core.IPPCore;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the help plug-in. It registers the Tools menu actions of the help pane.
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zennotec.ipp.help"; //$NON-NLS-1$

	/** Tools › Consistency check */
	private static final String ACTION_CONSISTENCY = "com.zennotec.ipp.tools.consistency"; //$NON-NLS-1$

	/** Tools › Notes */
	private static final String ACTION_NOTES = "com.zennotec.ipp.tools.notes"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		IPPCore.getInstance().registerAction(ACTION_CONSISTENCY, new ConsistencyCheckProjectAction());
		IPPCore.getInstance().registerAction(ACTION_NOTES, new NotesAction());
	}

	public void stop(BundleContext context) throws Exception {
		IPPCore core = IPPCore.getInstance();
		if (core != null) {
			core.unregisterAction(ACTION_CONSISTENCY);
			core.unregisterAction(ACTION_NOTES);
		}
		plugin = null;
		super.stop(context);
	}

	/**
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
