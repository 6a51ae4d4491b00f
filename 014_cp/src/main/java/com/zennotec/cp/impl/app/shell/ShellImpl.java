/*
 * Turns tracked ApplicationFactory services into running application instances and shows one of
 * them at a time. addingService creates an instance for each type and stored id; removedService
 * disposes of every instance of the factory that leaves. showScreen builds an instance's view the
 * first time it is shown, builds the window on its first use and swaps the current screen. The
 * instances table, current and window are shared by these paths. showScreen and removedService
 * hold the object's lock.
 */
package com.zennotec.cp.impl.app.shell;

import com.zennotec.cp.app.appmodel.ApplicationFactory;
import com.zennotec.cp.app.appmodel.ApplicationManager;
import com.zennotec.cp.app.appmodel.ApplicationWrapper;
import com.zennotec.cp.app.appmodel.KApplication;
import com.zennotec.cp.app.shell.KShell;
import com.zennotec.cp.app.shell.KStatusBar;
import com.zennotec.cp.sys.config.CPConfigurable;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PWindow;
import com.zalnoren.mgui.gfx.Rectangle;

import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The panel shell. For each application type of an ApplicationFactory service it creates an
 * instance for each instance the configuration store holds, registers it as CPConfigurable (the
 * store hands it its configuration), initializes it and posts com/zennotec/app/&lt;type&gt;
 * (properties appType, appId), as it does when it removes the instance. A screen is shown full
 * screen on the mgui desktop, under the status bar, in a window made when the first screen is
 * shown.
 */
public class ShellImpl implements ApplicationManager, KShell, ServiceTrackerCustomizer {

	/**
	 * Screens start below the status bar: on an 800x480 desktop a screen gets the bounds
	 * 0,30,800,450.
	 */
	static final int STATUS_BAR_HEIGHT = 30;

	private final BundleContext bc;
	private final ConfigStore store;
	private final KStatusBar statusBar = new KStatusBar();
	/**
	 * The table maps key(type, id), for example "clock/3", to its Instance.
	 */
	private final Hashtable instances = new Hashtable();
	private ServiceTracker factories;
	private PWindow window;
	/**
	 * The wrapper whose view is in the window, or null when no screen is shown.
	 */
	private ApplicationWrapper current;

	/**
	 * Keeps the factory that made each wrapper, so that showScreen asks the same factory for the
	 * view and removedService finds every instance of a departing factory.
	 */
	private static class Instance {
		ApplicationFactory factory;
		ApplicationWrapper wrapper;
		ServiceRegistration registration;
	}

	public ShellImpl(BundleContext bc, ConfigStore store) {
		this.bc = bc;
		this.store = store;
	}

	public void open() {
		factories = new ServiceTracker(bc, ApplicationFactory.class.getName(), this);
		factories.open();
	}

	public void close() {
		if (factories != null) {
			factories.close();
			factories = null;
		}
		if (window != null) {
			window.dispose();
			window = null;
		}
	}

	private static String key(String appType, int appId) {
		return appType + '/' + appId;
	}

	/**
	 * A null types array creates nothing, yet the factory is still tracked. The factory is
	 * returned as the tracked object, so removedService receives it and matches instances by
	 * identity.
	 */
	public Object addingService(ServiceReference ref) {
		ApplicationFactory factory = (ApplicationFactory) bc.getService(ref);
		String[] types = factory.getApplicationTypes();
		for (int i = 0; types != null && i < types.length; i++) {
			int[] ids = store.getInstanceIds(types[i]);
			for (int j = 0; j < ids.length; j++) {
				create(factory, types[i], ids[j]);
			}
		}
		return factory;
	}

	/**
	 * A factory that gives no wrapper leaves nothing registered. The wrapper is registered, told
	 * its configuration is ready and initialized before it goes into the table, so getApplication
	 * and showScreen find it only after init returns.
	 */
	private void create(ApplicationFactory factory, String appType, int appId) {
		ApplicationWrapper wrapper = factory.createApplicationWrapper(appType, appId);
		if (wrapper == null) {
			return;
		}
		Instance instance = new Instance();
		instance.factory = factory;
		instance.wrapper = wrapper;
		Hashtable props = new Hashtable(2);
		props.put("appType", appType);
		props.put("appId", new Integer(appId));
		store.release(appType, appId);
		instance.registration = bc.registerService(CPConfigurable.class.getName(), wrapper, props);
		wrapper.configurationInitted();
		wrapper.init();
		instances.put(key(appType, appId), instance);
		store.post("com/zennotec/app/", appType, appId);
	}

	public void modifiedService(ServiceReference ref, Object service) {
	}

	/**
	 * Each instance of the departing factory is taken from the table, hidden if it is current,
	 * unregistered, and has its view and then its wrapper disposed. The removal event is posted
	 * last, with the type and id read from the wrapper. The factory itself is released once after
	 * the loop.
	 */
	public synchronized void removedService(ServiceReference ref, Object service) {
		for (Enumeration e = instances.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			Instance instance = (Instance) instances.get(key);
			if (instance.factory == service) {
				instances.remove(key);
				if (instance.wrapper == current) {
					hide();
				}
				instance.registration.unregister();
				KApplication view = instance.wrapper.getView();
				if (view != null) {
					view.dispose();
				}
				instance.wrapper.dispose();
				store.post("com/zennotec/app/", instance.wrapper.getType(), instance.wrapper.getInstanceId());
			}
		}
		bc.ungetService(ref);
	}

	public ApplicationWrapper getApplication(String appType, int instanceId) {
		Instance instance = (Instance) instances.get(key(appType, instanceId));
		return instance != null ? instance.wrapper : null;
	}

	public KStatusBar getStatusBar() {
		return statusBar;
	}

	/**
	 * @return the application instance shown, null when none is
	 */
	public ApplicationWrapper getCurrentScreen() {
		return current;
	}

	/**
	 * The type is not used. For example, the key "Saved" with param 3 shows "Saved 3".
	 */
	public void showSystemMessage(int type, String key, Object param) {
		statusBar.setSystemMessage(param != null ? key + " " + param : key);
	}

	/**
	 * An unknown screen only puts a message in the status bar. A view is created and initialized
	 * once and kept on the wrapper for later shows. If the factory gives no view, the shown screen
	 * stays as it is.
	 */
	public synchronized void showScreen(String linkType, int linkId) {
		Instance instance = (Instance) instances.get(key(linkType, linkId));
		if (instance == null) {
			showSystemMessage(2, "No screen " + linkType + " " + linkId, null);
			return;
		}
		ApplicationWrapper wrapper = instance.wrapper;
		KApplication view = wrapper.getView();
		if (view == null) {
			view = instance.factory.createApplication(linkType, linkId);
			if (view == null) {
				return;
			}
			view.init();
			wrapper.setView(view);
		}
		// getWindow runs before hide, so the window and its content pane exist when the new UI is
		// added.
		PComponent content = getWindow().getContentPane();
		hide();
		PComponent ui = view.getUI();
		if (ui != null) {
			Rectangle bounds = Env.getShared().getDesktopBounds();
			ui.setBounds(0, STATUS_BAR_HEIGHT, bounds.width, bounds.height - STATUS_BAR_HEIGHT);
			content.add(ui);
		}
		// The wrapper becomes current and is activated even when its view has no UI.
		current = wrapper;
		view.activate();
		content.repaint();
	}

	/**
	 * Deactivates the shown view and takes its UI out of the window. current is cleared even when
	 * the wrapper has no view.
	 */
	private void hide() {
		if (current == null) {
			return;
		}
		KApplication view = current.getView();
		if (view != null) {
			view.deactivate();
			PComponent ui = view.getUI();
			if (ui != null && window != null) {
				window.getContentPane().remove(ui);
			}
		}
		current = null;
	}

	/**
	 * The layout is null, so the bounds set here and in showScreen place the status bar and the
	 * screens. After close has disposed of the window, the next showScreen builds a new one.
	 */
	private PWindow getWindow() {
		if (window == null) {
			Rectangle bounds = Env.getShared().getDesktopBounds();
			window = new PWindow();
			window.getContentPane().setLayout(null);
			window.setBounds(0, 0, bounds.width, bounds.height);
			statusBar.setBounds(0, 0, bounds.width, STATUS_BAR_HEIGHT);
			window.getContentPane().add(statusBar);
			window.setVisible(true);
		}
		return window;
	}
}
