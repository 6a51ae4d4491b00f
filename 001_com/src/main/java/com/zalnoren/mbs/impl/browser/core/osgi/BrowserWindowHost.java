package com.zalnoren.mbs.impl.browser.core.osgi;

import com.zalnoren.mbs.browser.Browser;
import com.zalnoren.mbs.browser.BrowserEvent;
import com.zalnoren.mbs.browser.BrowserListener;
import com.zalnoren.mbs.browser.BrowserView;
import com.zalnoren.mbs.browser.Plugin;
import com.zalnoren.mbs.browser.PluginFactory;
import com.zalnoren.mbs.browser.plugins.ToolBar;
import com.zalnoren.mbs.impl.browser.core.PluginFactoryLoader;
import com.zalnoren.mbs.impl.browser.history.HistoryFactoryImpl;
import com.zalnoren.mgui.AbstractWindow;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PFrame;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.event.WindowEvent;
import com.zalnoren.mgui.event.WindowListener;
import com.zalnoren.mgui.layout.BorderLayout;

import java.util.Enumeration;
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
 * closed when the view is disposed; selecting a window activates its view and closing it disposes
 * the view. The plugin factories' toolbar is shown above the first window.
 */
public class BrowserWindowHost implements FrameworkListener, BrowserListener, WindowListener, Runnable {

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
			browser.addBrowserListener(this, BrowserEvent.VIEW_NEW_ROOT_CREATED | BrowserEvent.VIEW_DISPOSED
					| BrowserEvent.VIEW_ACTIVITY_CHANGED);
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
		if (event.getType() == BrowserEvent.VIEW_ACTIVITY_CHANGED) {
			PFrame frame = (PFrame) frames.get(view);
			if (frame != null) {
				frame.setSelected(true);
			}
		} else if (event.getType() == BrowserEvent.VIEW_NEW_ROOT_CREATED) {
			PFrame frame = new PFrame("Browser");
			PPanel content = (PPanel) frame.getContentPane();
			content.setLayout(new BorderLayout());
			content.add(view.getComponent(), BorderLayout.CENTER);
			PComponent toolBar = getToolBar(view);
			// The toolbar is one for the application: it stays in the first window that shows it.
			if (toolBar != null && toolBar.getParent() == null) {
				content.add(toolBar, BorderLayout.NORTH);
			}
			AbstractWindow desktop = Env.getShared().getCurrentDesktop();
			// Each further window is set off so that the ones below stay in sight.
			int offset = 20 * frames.size();
			frame.setBounds(offset, offset, desktop.getWidth() - offset, desktop.getHeight() - offset);
			AbstractWindow selected = desktop.getRootPane().getLayeredPane().getSelectedWindow();
			frames.put(view, frame);
			frame.setVisible(true);
			// A new window opens behind the selected one and comes to the front when its view is
			// activated, so a view opened in the background stays behind.
			if (selected != null && frames.contains(selected)) {
				selected.setSelected(true);
			}
			frame.addWindowListener(this);
		} else {
			PFrame frame = (PFrame) frames.remove(view);
			if (frame != null) {
				frame.dispose();
			}
		}
	}

	/**
	 * The view of the window that the user selects becomes the browser's active view, the one that
	 * the popup menu, the toolbar and the hot keys act on.
	 */
	public void windowSelected(WindowEvent e) {
		BrowserView view = getView(e.getSource());
		if (view != null) {
			view.activate(true);
		}
	}

	/**
	 * A window that the user closes takes its view with it.
	 */
	public void windowClosed(WindowEvent e) {
		BrowserView view = getView(e.getSource());
		if (view != null) {
			view.dispose();
		}
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
	}

	public void windowMaximized(WindowEvent e) {
	}

	public void windowMinimized(WindowEvent e) {
	}

	public void windowRestored(WindowEvent e) {
	}

	public void windowDeselected(WindowEvent e) {
	}

	private BrowserView getView(Object frame) {
		for (Enumeration e = frames.keys(); e.hasMoreElements();) {
			BrowserView view = (BrowserView) e.nextElement();
			if (frames.get(view) == frame) {
				return view;
			}
		}
		return null;
	}

	/**
	 * @return the component of the first plugin factory's toolbar, which PopUpMenuListener fills
	 */
	private PComponent getToolBar(BrowserView view) {
		PluginFactory[] factories = Browser.getInstance().getPluginFactories();
		for (int i = 0; factories != null && i < factories.length; i++) {
			Class[] classes = factories[i].getLogicalPlugins();
			for (int j = 0; classes != null && j < classes.length; j++) {
				if (classes[j] == ToolBar.class) {
					Plugin p = factories[i].createLogicalPlugin(ToolBar.class, view);
					if (p != null) {
						return p.getComponent();
					}
				}
			}
		}
		return null;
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
