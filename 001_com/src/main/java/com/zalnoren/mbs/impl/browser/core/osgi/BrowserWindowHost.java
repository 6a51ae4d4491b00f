package com.zalnoren.mbs.impl.browser.core.osgi;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.impl.browser.core.PluginFactoryLoader;
import com.zalnoren.mbs.impl.browser.history.HistoryFactoryImpl;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PFrame;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.layout.BorderLayout;

import java.util.Hashtable;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;

/**
 * Shows the browser on the mgui desktop once the framework has started: takes the registered
 * Browser service, installs the history factory and the plugin factories of plugins.ini, creates
 * a view and announces the start, on which the start page of mbrowser.ini is loaded. Every new
 * root view (the first one and those opened by pages) is shown in a frame of its own, which is
 * closed when the view is disposed.
 */
public class BrowserWindowHost implements FrameworkListener, BrowserListener, Runnable {

	private final BundleContext context;

	private final Hashtable frames = new Hashtable();

	private HistoryFactoryImpl historyFactory;

	private Browser browser;

	public BrowserWindowHost(BundleContext context) {
		this.context = context;
	}

	/**
	 * Opens the browser when the framework reports its start, or at once if it has already started.
	 */
	public void open() {
		context.addFrameworkListener(this);
		if (context.getBundle(0).getState() == Bundle.ACTIVE) {
			frameworkEvent(new FrameworkEvent(FrameworkEvent.STARTED, context.getBundle(0), null));
		}
	}

	public synchronized void frameworkEvent(FrameworkEvent event) {
		if (event.getType() == FrameworkEvent.STARTED && historyFactory == null) {
			context.removeFrameworkListener(this);
			ServiceReference ref = context.getServiceReference(Browser.class.getName());
			if (ref == null) {
				return;
			}
			browser = (Browser) context.getService(ref);
			historyFactory = new HistoryFactoryImpl();
			new PluginFactoryLoader();
			browser.addBrowserListener(this, BrowserEvent.VIEW_NEW_ROOT_CREATED | BrowserEvent.VIEW_DISPOSED);
			// The view's constructor waits for its app to start, so it runs off the framework's thread.
			new Thread(this, "Browser window").start();
		}
	}

	public void run() {
		browser.createBrowserView();
		browser.fireBrowserEvent(browser, BrowserEvent.APPLICATION_STARTED, null);
	}

	public void browserChanged(BrowserEvent event) {
		BrowserView view = (BrowserView) event.getSource();
		if (event.getType() == BrowserEvent.VIEW_NEW_ROOT_CREATED) {
			PFrame frame = new PFrame("Browser");
			PPanel content = (PPanel) frame.getContentPane();
			content.setLayout(new BorderLayout());
			content.add(view.getComponent(), BorderLayout.CENTER);
			AbstractWindow desktop = Env.getShared().getCurrentDesktop();
			// Each further window is set off so that the ones below stay in sight.
			int offset = 20 * frames.size();
			frame.setBounds(offset, offset, desktop.getWidth() - offset, desktop.getHeight() - offset);
			frames.put(view, frame);
			frame.setVisible(true);
		} else {
			PFrame frame = (PFrame) frames.remove(view);
			if (frame != null) {
				frame.dispose();
			}
		}
	}

	/**
	 * Closes the windows; the views themselves are disposed by the browser's exit.
	 */
	public synchronized void close() {
		context.removeFrameworkListener(this);
		if (browser != null) {
			browser.removeBrowserListener(this);
		}
		while (!frames.isEmpty()) {
			((PFrame) frames.remove(frames.keys().nextElement())).dispose();
		}
		if (historyFactory != null) {
			historyFactory.dispose();
			historyFactory = null;
		}
	}
}
