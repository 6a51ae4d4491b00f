package com.zennotec.ipp.impl.core.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.cp.sys.rm.client.CPConfigurationObject;
import com.zennotec.cp.sys.rm.client.CPConnection;
import com.zennotec.cp.sys.rm.client.CPException;
import com.zennotec.cp.sys.rm.client.ConfigurationManager;
import com.zennotec.cp.sys.utils.CPZipOutputStream;
import com.zennotec.cp.sys.utils.ConfigUtils;
import com.zennotec.ipp.impl.core.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

import stubs.panel.PanelServer;

/**
 * The tool's connector against the panel stand-in on 127.0.0.1, over the remote-management
 * client, as upload, download, identify, preview and the panel log menu use it.
 */
public class CPConnectorPanelTest {

	/**
	 * This is not a rule, so create and delete are called by hand in the class setup and teardown.
	 */
	static TemporaryFolder tmp = new TemporaryFolder(new File("target"));
	static PanelServer panel;
	static int port;
	CPConnector connector;

	@BeforeClass
	public static void startPanel() throws Exception {
		tmp.create();
		// the bundle's data folder holds the tool's temporary files; it stays for the other tests
		final File data = new File("target/bundle-data");
		// The proxy answers getDataFile and returns null for every other method. A method with a
		// primitive return type would therefore throw a NullPointerException when called.
		Activator.bc = (BundleContext) Proxy.newProxyInstance(CPConnectorPanelTest.class.getClassLoader(),
				new Class[] { BundleContext.class }, (proxy, m, args) ->
				"getDataFile".equals(m.getName()) ? new File(data, (String) args[0]) : null);
		port = freePort();
		// Only the password "secret" logs in, and the refused-login test relies on that.
		panel = new PanelServer(port, "admin", "secret", tmp.newFolder("panel"));
		panel.start();
	}

	@AfterClass
	public static void stopPanel() {
		panel.stop();
		tmp.delete();
	}

	@After
	public void close() {
		if (connector != null) {
			connector.getCPConnection().close();
		}
	}

	/**
	 * Binding port 0 lets the system choose a free port. getLocalPort still returns the bound port
	 * after close, so the number can be handed to the server.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/**
	 * Each call opens a new connection and replaces the connector held by the field.
	 */
	private CPConnection connect() throws CPException {
		connector = CPConnector.getConnection("127.0.0.1", port, "admin", "secret");
		return connector.getCPConnection();
	}

	/** A panel archive as the tool writes it for upload (.cp). */
	private static File panelArchive(String name) throws Exception {
		File file = new File(tmp.getRoot(), name);
		// One entry, the CP-SHELL config, is enough for the archive to pass validateCPProject
		// later on.
		CPZipOutputStream zip = new CPZipOutputStream(new FileOutputStream(file), true, "R3.1", 9);
		zip.putNextEntry(new ZipEntry("configuration/always_present/applications/CP-SHELL/config.xml"));
		zip.write("<node name=\"CP-SHELL\"/>".getBytes("UTF-8"));
		zip.closeEntry();
		zip.close();
		return file;
	}

	@Test(timeout = 20000)
	public void uploadedProjectIsStoredAndDownloadsBack() throws Exception {
		File cp = panelArchive("upload.cp");
		ConfigurationManager conMan = connect().getConifgurationManager();
		// The panel must report more free space than the archive's length before the upload.
		assertTrue(connect().getShellManager().getFreeSpace() > cp.length());
		InputStream in = new FileInputStream(cp);
		try {
			// The stream is closed in finally even if importProject throws.
			assertEquals(ConfigurationManager.IMPORT_OK, conMan.importProject(in));
		} finally {
			in.close();
		}
		// The server stores the uploaded bytes unchanged as its project file.
		assertArrayEquals(Files.readAllBytes(cp.toPath()), Files.readAllBytes(panel.getProjectFile().toPath()));

		File back = new File(tmp.getRoot(), "temp_download.zip");
		FileOutputStream out = new FileOutputStream(back);
		conMan.exportProject(out);
		out.close();
		// The export must return the same bytes that were uploaded. The file is then validated,
		// and the config entry is looked up in it.
		assertArrayEquals(Files.readAllBytes(cp.toPath()), Files.readAllBytes(back.toPath()));
		assertEquals(ConfigUtils.PROJECT_STATUS_OK, ConfigUtils.validateCPProject(back.getPath()));
		ZipFile zip = new ZipFile(back);
		assertTrue(zip.getEntry("configuration/always_present/applications/CP-SHELL/config.xml") != null);
		zip.close();
	}

	@Test(timeout = 20000)
	public void previewConfigurationsReachThePanel() throws Exception {
		ConfigurationManager conMan = connect().getConifgurationManager();
		ConfigNode shell = new ConfigNode();
		shell.setName("CP-SHELL");
		shell.setProperty("TITLE", "Kitchen");
		// updateStarted and updateFinished bracket the reset and the single configuration sent.
		conMan.updateStarted();
		conMan.resetConfigurations();
		// The id -1 produces the file name CP-SHELL_-1.xml that is read below.
		conMan.setConfiguration(new CPConfigurationObject("CP-SHELL", -1), shell);
		conMan.updateFinished();
		// showCP runs after updateFinished, once the configuration has reached the panel.
		connector.showCP();
		ConfigNode stored = ConfigNode.fromXML(new FileInputStream(
				new File(panel.getStorage(), "configuration/CP-SHELL_-1.xml")));
		assertEquals("Kitchen", stored.getProperty("TITLE"));
	}

	@Test(timeout = 20000)
	public void identifyIsAcknowledged() throws Exception {
		connect().getShellManager().identifyPanel(5);
		String log = new String(Files.readAllBytes(new File(panel.getStorage(), "logs/debug.log").toPath()), "UTF-8");
		// The 5 passed to identifyPanel appears in the log line as a number of seconds.
		assertTrue(log, log.contains("identifying for 5 s"));
	}

	@Test(timeout = 20000)
	public void refusedLoginIsInTheFetchedErrorLog() throws Exception {
		try {
			// A wrong password has to fail with LOGIN_FAILED. A new connection with the right
			// password then fetches the logs, which must record the refusal.
			CPConnector.getConnection("127.0.0.1", port, "admin", "admin");
			fail("wrong password accepted");
		} catch (CPException e) {
			assertEquals(CPException.LOGIN_FAILED, e.getErrorCode());
		}
		File logs = new File(tmp.getRoot(), "errors.zip");
		connect().retrieveErrorLogs(logs.getPath());
		ZipFile zip = new ZipFile(logs);
		// The fetched archive must contain an error.log entry, or getEntry returns null and
		// getInputStream fails.
		String log = new String(zip.getInputStream(zip.getEntry("error.log")).readAllBytes(), "UTF-8");
		zip.close();
		assertTrue(log, log.contains("Login refused for admin"));
	}

	@Test(timeout = 20000)
	public void uploadWhereNothingListensReportsNoConnection() throws Exception {
		try {
			// freePort returns a port with nothing listening on it, so the connection attempt must
			// fail with NO_CONNECTION.
			CPConnector.getConnection("127.0.0.1", freePort(), "admin", "secret");
			fail("connected to nothing");
		} catch (CPException e) {
			assertEquals(CPException.NO_CONNECTION, e.getErrorCode());
		}
	}
}
