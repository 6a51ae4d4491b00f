/*
 * Starts an OSGi framework found through ServiceLoader, with its storage in a temporary folder,
 * and opens a ComfortPanelTracker on that framework's bundle context. A listener puts each
 * non-null board, paired with its event code, into a blocking queue. The test then starts the
 * panel Activator from the stubs package, configured through system properties, and waits at most
 * ten seconds for the first queued event. The finally block stops the panel, clears the properties
 * and stops the framework, whether or not the assertions pass.
 */
package com.zennotec.ipp.impl.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.zennotec.ipp.core.objects.IPanel;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Discovery: the panel stand-in announces itself in a running framework and the tracker turns the
 * announcement into a board with the panel's address and size.
 */
public class ComfortPanelTrackerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 30000)
	public void announcedPanelBecomesABoard() throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		// The framework's storage goes to the rule's folder, which is deleted after the test.
		config.put("org.osgi.framework.storage", tmp.getRoot().getPath());
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		// Both properties are cleared in the finally block, so later tests see neither of them.
		System.setProperty("panel.port", "0");
		System.setProperty("panel.name", "Hall");
		stubs.panel.Activator panel = new stubs.panel.Activator();
		try {
			// The queue carries events from the listener to the test thread. The listener's thread
			// is not known, so the test waits with poll.
			final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
			ComfortPanelTracker tracker = new ComfortPanelTracker(framework.getBundleContext());
			tracker.addComfortPanelListener(new IComfortPanelListener() {
				public void comfortPanelChanged(BJEBoard board, int event) {
					// Null boards are skipped, so anything polled holds a board.
					if (board != null) {
						events.add(new Object[] { board, Integer.valueOf(event) });
					}
				}
			});
			// The tracker is opened before the panel starts, so the panel's announcement arrives
			// while the tracker is listening.
			tracker.open();
			panel.start(framework.getBundleContext());
			// poll returns null after ten seconds with nothing queued, which makes the next
			// assertion fail with "no board".
			Object[] event = events.poll(10, TimeUnit.SECONDS);
			assertNotNull("no board", event);
			assertEquals(ComfortPanelTracker.REGISTERED, event[1]);
			BJEBoard board = (BJEBoard) event[0];
			assertEquals("Hall", board.FRIENDLY_NAME);
			assertEquals("127.0.0.1", board.IP_ADDRESS);
			assertEquals(IPanel.Types.P9, board.getPType());
			tracker.close();
		} finally {
			panel.stop(framework.getBundleContext());
			System.clearProperty("panel.port");
			System.clearProperty("panel.name");
			framework.stop();
			// The wait for the framework to stop is bounded at five seconds, so a slow shutdown
			// cannot stall the run.
			framework.waitForStop(5000);
		}
	}
}
