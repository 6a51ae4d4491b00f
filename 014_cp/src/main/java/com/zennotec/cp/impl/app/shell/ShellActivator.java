/*
 * Builds the panel's services in a fixed order on bundle start and tears them down on stop: the
 * config store is created, the ResourceProvider is registered, then the store is opened, the shell
 * is made, registered and opened, and only then the init event is posted. The fields keep each
 * started part so that stop can undo it.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.shell.KShell;
import com.zalnoren.util.resprovider.ResourceProvider;

import java.io.File;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * Starts the configuration store (folder config under the system property mbs.storage.root, else
 * under the bundle's data) and the shell, registers the shell as ApplicationManager and KShell and
 * the texts of the folder localization beside config as ResourceProvider, then posts
 * com/zennotec/shell/inited.
 */
public class ShellActivator implements BundleActivator {

	private ConfigStore store;
	private ShellImpl shell;
	private ServiceRegistration shellRegistration;
	private ServiceRegistration resourcesRegistration;

	public void start(BundleContext bc) throws Exception {
		String root = System.getProperty("mbs.storage.root");
		// For example, mbs.storage.root=/data gives the folder /data/config, and the texts are
		// then read below /data/localization.
		File folder = root != null ? new File(root, "config") : bc.getDataFile("config");
		store = new ConfigStore(bc, folder);
		// The localization folder is the sibling of config, taken through getParentFile. The null
		// language makes ResourceProviderImpl use the default locale's language.
		resourcesRegistration = bc.registerService(ResourceProvider.class.getName(),
				new ResourceProviderImpl(new File(folder.getParentFile(), "localization"), null), null);
		// The store is opened before the shell exists, so the factories that the shell handles
		// once it is opened query an opened store.
		store.open();
		shell = new ShellImpl(bc, store);
		shellRegistration = bc.registerService(new String[] {ApplicationManager.class.getName(), KShell.class.getName()}, shell, null);
		// Opening the shell's tracker handles the ApplicationFactory services already present, so
		// their instances exist before the event below is posted.
		shell.open();
		ServiceReference ref = bc.getServiceReference(EventAdmin.class.getName());
		if (ref != null) {
			EventAdmin ea = (EventAdmin) bc.getService(ref);
			if (ea != null) {
				// The cast selects the Dictionary form of the Event constructor, since a Hashtable
				// is also a Map. postEvent delivers the event asynchronously.
				ea.postEvent(new Event("com/zennotec/shell/inited", (java.util.Dictionary) new Hashtable()));
			}
			// The EventAdmin is released right after posting, so this bundle holds no lasting use
			// of it.
			bc.ungetService(ref);
		}
	}

	/**
	 * The shell is closed first, which removes its instances while the store is still open, and
	 * the store is closed last. The null checks let stop run after a start that failed partway.
	 */
	public void stop(BundleContext bc) throws Exception {
		if (shell != null) {
			shell.close();
			shell = null;
		}
		if (shellRegistration != null) {
			shellRegistration.unregister();
			shellRegistration = null;
		}
		if (resourcesRegistration != null) {
			resourcesRegistration.unregister();
			resourcesRegistration = null;
		}
		if (store != null) {
			store.close();
			store = null;
		}
	}
}
