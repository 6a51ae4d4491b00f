/*
 * Checks a remote server for newer application versions, panel firmware versions and help
 * documentation versions, each on its own background thread, and shows a dialog on the UI thread
 * when something newer is found. The application and firmware checks read a plain key=value text
 * descriptor from the server. Help versions are consecutive integers, probed one by one as zip
 * archives. Chosen help versions are downloaded, extracted and merged in order into a working copy
 * of the docs bundle directory. That copy replaces the bundle directory while the bundle is
 * stopped, and the new number is stored in preferences only if the bundle comes back active.
 */
package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.BJEBoard;
import com.zennotec.ipp.impl.core.MessageHandler;
import com.zennotec.ipp.impl.core.dialogs.OnlineHelpDialog;
import com.zennotec.ipp.impl.core.dialogs.OnlineIppCpDialog;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

public class UpdatesUtil {

	/**
	 * Each base URL can be overridden by a system property; file names are appended directly, so
	 * an override needs a trailing slash.
	 */
	private static final String SERVER_IPP_URL = System.getProperty("ipp.updates.server.url",
			"https://update.vendor.example/Updates/ComfortPanel3/IPP/");

	private static final String SERVER_CP_URL = System.getProperty("cp.updates.server.url",
			"https://update.vendor.example/Updates/ComfortPanel3/CP/");

	private static final String SERVER_HELP_URL = System.getProperty("help.updates.server.url",
			"https://update.vendor.example/Updates/ComfortPanel3/IPP_help_docs/");

	/**
	 * This relative path resolves against the process working directory; startUpdate creates it
	 * and removes it again at the end.
	 */
	private static final String HELP_DOWNLOAD_DIR = "IPP_help_docs_download";

	/**
	 * Holds the docs bundle directory; the working copy and each per-version extract directory are
	 * siblings named with "_" plus a version, e.g. "<dir>_3".
	 */
	private static String HELP_EXTRACT_DIR = null;

	/**
	 * The prefix combines user name and application version, so each user and each version keeps a
	 * separate stored help version.
	 */
	private static String PREFIX = null;
	private static String IPP_VERSION = null;

	/**
	 * Carries the help dialog result out of the syncExec runnable back to the checking thread; it
	 * is reset to -1 before each dialog.
	 */
	private static int confirmHelpUpdate = -1;

	static {
		String defaultHelpDir = "IPP_help_docs_extract";
		// Looks in the "plugins" folder under the platform install location for the docs bundle
		// directory.
		File pluginsDir = new File(Platform.getInstallLocation().getURL().getPath() + '/' + "plugins");
		if (pluginsDir.isDirectory()) {
			String[] files = pluginsDir.list();
			for (String name : files) {
				// When several entries contain the docs name, the last one in File.list order
				// wins, and that order is not defined.
				if (name.indexOf("com.zennotec.ipp.docs") != -1) {
					File f = new File(pluginsDir, name);
					if (f.exists()) {
						File dir = new File(pluginsDir, name);
						defaultHelpDir = dir.getAbsolutePath();
					}
				}
			}
		}

		// The system property takes precedence over the scanned directory and the
		// "IPP_help_docs_extract" fallback.
		HELP_EXTRACT_DIR = System.getProperty("help.updates.storage.dir", defaultHelpDir);

		IPP_VERSION = System.getProperty("IPP3.version");
		if (IPP_VERSION == null) {
			// The version fallback is used both in the application version comparison and as the
			// help server subfolder.
			IPP_VERSION = "1.1";
		}

		// prefix used for storing help version
		PREFIX = "program.options." + System.getProperty("user.name") + "." + IPP_VERSION + ".";
	}

	public enum UpdateType {
		IPP_UPDATE, CP_UPDATE, HELP_UPDATE
	}

	/**
	 * Returns at once; the outcome is reported only through dialogs raised by the started thread.
	 */
	public static void checkOnlineUpdate(UpdateType type, final boolean manually) {
		switch (type) {
		case IPP_UPDATE:
			new Thread(new Runnable() {
				@Override
				public void run() {
					checkIppUpdate(manually);
				}
			}).start();
			break;

		case CP_UPDATE:
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Automatic checks delay the firmware check by 20 * 1000 = 20,000 ms,
						// manual ones start immediately; an interrupt just ends the wait early.
						Thread.sleep(manually ? 0 : 20 * 1000);
					} catch (InterruptedException e) {
					}
					checkCpUpdate(manually);
				}
			}).start();
			break;

		case HELP_UPDATE:
			new Thread(new Runnable() {
				@Override
				public void run() {
					checkHelpUpdate(manually);
				}
			}).start();
			break;

		}

	}

	private static void checkIppUpdate(final boolean manually) {
		final String downloadIppUrl = checkAvailableIPPVersion(IPP_VERSION);

		if (downloadIppUrl != null) {
			final String title = Messages.getString("project.check.ipp.updates.on.startup.title.text");
			final String message = Messages.getString("project.check.ipp.updates.on.startup.message.text");

			// SWT widgets must be created on the display thread; from a background thread syncExec
			// runs the dialog there and blocks this thread until it closes.
			if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				new OnlineIppCpDialog(shell, title, message, downloadIppUrl, null).open();
			} else {
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						new OnlineIppCpDialog(shell, title, message, downloadIppUrl, null).open();
					}
				});
			}

		} else {
			// Automatic checks stay silent when nothing is found, while manual checks always get
			// an answer.
			if (manually) {
				final String title = Messages.getString("project.check.ipp.no.updates.title.text");
				final String message = Messages.getString("project.check.ipp.no.updates.message.text");
				MessageHandler.openInformationDialog(title, message);
			}
		}
	}

	/**
	 * Returns the descriptor's downloadUrl only when its newVersion is greater than
	 * currentVersion; failures, non-200 responses and missing keys all yield null.
	 */
	private static String checkAvailableIPPVersion(String currentVersion) {
		String manufacturer = System.getProperty("IPP.manufacturer");
		// Any manufacturer value other than the one tested, including an absent property, selects
		// the second descriptor file.
		String downloadFile = "ABB".equals(manufacturer) ? "IPP_ABB.txt" : "IPP_BJE.txt";

		BufferedReader in = null;
		String newVersion = null;
		String downloadIppUrl = null;
		try {
			URL url = new URL(SERVER_IPP_URL + downloadFile);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();

			Activator.log(IStatus.INFO, "Url " + url + " response code: " + responseCode, null);

			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine = null;
			while ((inputLine = in.readLine()) != null) {
				String[] tokens = inputLine.split("=", 2);
				if (tokens != null && tokens.length >= 2) {
					String key = tokens[0];
					String value = tokens[1];
					if ("newVersion".equals(key)) {
						newVersion = value;
					} else if ("downloadUrl".equals(key)) {
						downloadIppUrl = value;
					}
				}
			}
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}

		Version installedVersion = new Version(currentVersion);
		// OSGi Version compares major, minor and micro numerically, e.g. installed "1.1" versus
		// "1.2" gives a negative result and the URL is returned; an equal version returns null.
		if (newVersion != null && installedVersion.compareTo(new Version(newVersion)) < 0) {
			Activator.log(IStatus.INFO, "New IPP version available " + newVersion + " at " + downloadIppUrl, null);
			// The URL may still be null if the descriptor had newVersion but no downloadUrl, which
			// the caller treats as no update.
			return downloadIppUrl;
		} else {
			return null;
		}

	}

	/**
	 * The list is filled as a side effect of checkAvailableCPVersion, and it stays empty when no
	 * board is older than the offered version.
	 */
	private static void checkCpUpdate(final boolean manually) {
		final List<BJEBoard> toUpdate = new ArrayList<BJEBoard>();
		final String downloadCpUrl = checkAvailableCPVersion(toUpdate);

		// A dialog appears only when a download URL exists and at least one board is older;
		// otherwise this counts as no update.
		if (downloadCpUrl != null && toUpdate != null && toUpdate.size() > 0) {
			final String title = Messages.getString("project.check.cp.updates.on.startup.title.text");
			final String message = Messages.getString("project.check.cp.updates.on.startup.message.text");
			final StringBuffer deviceList = new StringBuffer("Devices to update:");
			for (BJEBoard b : toUpdate) {
				deviceList.append("\n ").append(b.DESCRIPTION_TEXT).append(" ").append(b.IP_ADDRESS);
			}
			if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				new OnlineIppCpDialog(shell, title, message, downloadCpUrl, deviceList.toString()).open();
			} else {
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						new OnlineIppCpDialog(shell, title, message, downloadCpUrl, deviceList.toString()).open();
					}
				});
			}

		} else {
			if (manually) {
				final String title = Messages.getString("project.check.cp.no.updates.title.text");
				final String message = Messages.getString("project.check.cp.no.updates.message.text");
				MessageHandler.openInformationDialog(title, message);
			}
		}
	}

	/**
	 * Unlike the application check, this compares nothing locally; it needs both keys and then
	 * collects the older boards into toUpdate.
	 */
	private static String checkAvailableCPVersion(List<BJEBoard> toUpdate) {
		BufferedReader in = null;
		String newVersion = null;
		String downloadCpUrl = null;
		try {
			URL url = new URL(SERVER_CP_URL + "CP.txt");

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();

			Activator.log(IStatus.INFO, "Url " + url + " response code: " + responseCode, null);

			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String inputLine = null;
			while ((inputLine = in.readLine()) != null) {
				String[] tokens = inputLine.split("=", 2);
				if (tokens != null && tokens.length >= 2) {
					String key = tokens[0];
					String value = tokens[1];
					if ("newVersion".equals(key)) {
						newVersion = value;
					} else if ("downloadUrl".equals(key)) {
						downloadCpUrl = value;
					}
				}
			}
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}

		if (newVersion != null && downloadCpUrl != null) {
			Activator.log(IStatus.INFO, "New CP version available " + newVersion + " at " + downloadCpUrl, null);
			// Appends to the caller's list; the returned reference is the same list, so the return
			// value is not needed.
			searchUPNPDevices(newVersion, toUpdate);
			return downloadCpUrl;
		} else {
			return null;
		}

	}

	private static List<BJEBoard> searchUPNPDevices(String newVersion, List<BJEBoard> toUpdate) {
		Map<ServiceReference, BJEBoard> boards = Activator.getDefault().getComfortPanelTracker().getAllBoards();

		// Iterates while holding the map's monitor, so code that also locks this map cannot modify
		// it mid-iteration.
		synchronized (boards) {
			for (BJEBoard board : boards.values()) {
				String version = board.version;
				Version boardVersion = new Version(version);
				Version updateVersion = new Version(newVersion);
				// For example, a board at "2.0.1" with offer "2.1.0" is added, while a board
				// already at "2.1.0" is not.
				if (boardVersion.compareTo(updateVersion) < 0) {
					toUpdate.add(board);
				}
			}
		}
		return toUpdate;
	}

	private static void checkHelpUpdate(final boolean manually) {
		// Help archives live in a subfolder per application version, e.g. "<base>1.1/4.zip".
		String downloadHelpUrl = SERVER_HELP_URL + IPP_VERSION;
		String currentHelpVersion = getCurrentHelpVersion();
		Activator.log(IStatus.INFO, "current help version: " + currentHelpVersion, null);

		List<String> nextVersions = checkAvailableHelpVersion(currentHelpVersion, downloadHelpUrl);
		if (nextVersions.size() > 0) {
			final String title = Messages.getString("project.check.help.updates.on.startup.title.text");
			final String message = Messages.getString("project.check.help.updates.on.startup.message.text");

			// Any dialog result other than OK_PRESSED, including the reset value -1 if the dialog
			// never set it, cancels the update below.
			confirmHelpUpdate = -1;

			if (Thread.currentThread() == PlatformUI.getWorkbench().getDisplay().getThread()) {
				Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
				confirmHelpUpdate = new OnlineHelpDialog(shell, title, message).open();
			} else {
				PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
					public void run() {
						Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
						confirmHelpUpdate = new OnlineHelpDialog(shell, title, message).open();
					}
				});
			}

			if (confirmHelpUpdate != OnlineHelpDialog.OK_PRESSED) {
				return;
			}

			// An absent property lets the update proceed; only an explicit value other than "true"
			// stops it with an administrator notice.
			String writable = System.getProperty("IPP.plugins.writable");
			if (writable != null && !writable.equals("true")) {
				String t = Messages.getString("help.updates.admin.message.title");
				String m = Messages.getString("help.updates.admin.message");
				MessageHandler.openInformationDialog(t, m);
				return;
			}

			startUpdate(currentHelpVersion, nextVersions, downloadHelpUrl);
		} else {
			if (manually) {
				final String title = Messages.getString("project.check.help.no.updates.title.text");
				final String message = Messages.getString("project.check.help.no.updates.message.text");
				MessageHandler.openInformationDialog(title, message);
			}
		}
	}

	private static String getCurrentHelpVersion() {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		String helpVersion = prefs.getString(PREFIX + "help.version");
		// An unset preference reads as the empty string, mapped to "0" so the first probe asks for
		// "1.zip".
		return helpVersion.equals("") ? "0" : helpVersion;
	}

	private static void setCurrentHelpVersion(String version) {
		IPreferenceStore prefs = Activator.getDefault().getPreferenceStore();
		prefs.setValue(PREFIX + "help.version", version);
	}

	/**
	 * Probes successive integer versions until one link fails, e.g. current "3" with 4.zip and
	 * 5.zip present but 6.zip absent returns ["4", "5"]. A gap in numbering ends the scan, and
	 * each probe costs one GET request.
	 */
	private static List<String> checkAvailableHelpVersion(String currentHelpVersion, String downloadHelpUrl) {
		List<String> nextVersions = new ArrayList<String>();
		while (true) {
			String next = getNextHelpVersion(currentHelpVersion);
			String nextUrl = downloadHelpUrl + "/" + next + ".zip";
			if (checkAvailableLink(nextUrl)) {
				nextVersions.add(next);
				currentHelpVersion = next;
			} else {
				break;
			}
		}
		return nextVersions;
	}

	private static String getNextHelpVersion(String current) {
		// The stored version must be a decimal integer, or parseInt throws NumberFormatException.
		return String.valueOf(Integer.parseInt(current) + 1);
	}

	private static void startUpdate(String currentHelpVersion, List<String> nextVersions, String downloadHelpUrl) {
		String taskName = Messages.getString("progress.download.help.updates");
		new ProgressDialog(1, taskName);
		// Each version is worth 100 units, so three versions give a maximum of 300, with progress
		// set to 100, 200 and 300 after each one.
		ProgressDialog.setMax(nextVersions.size() * 100);

		File ddir = new File(HELP_DOWNLOAD_DIR);
		if (!ddir.exists()) {
			ddir.mkdir();
		}

		File bundleDir = new File(HELP_EXTRACT_DIR);
		if (!bundleDir.exists()) {
			bundleDir.mkdir();
		}

		File currentHelpDir = new File(HELP_EXTRACT_DIR + '_' + currentHelpVersion);
		if (!currentHelpDir.exists()) {
			currentHelpDir.mkdir();
		}
		// copy from bundle dir to current help version
		// to cover cases when bundle dir content is newer than saved version
		mergeDirs(bundleDir, currentHelpDir, false);

		int i = 1;
		String lastSavedVersion = null;
		boolean success = true; // used for tracking failures (e.g. space issue)
		// Versions are applied in order, so a failure stops the loop and later versions never
		// layer over an incomplete earlier one.
		for (String nextVersion : nextVersions) {
			if (!success) {
				break;
			}
			File downloadedFile = download(ddir, nextVersion, downloadHelpUrl);
			success = success && (downloadedFile != null);
			if (downloadedFile != null) {
				File extractDir = new File(HELP_EXTRACT_DIR + '_' + nextVersion);
				boolean extracted = extract(downloadedFile, extractDir);
				success = success && extracted;
				if (extracted) {
					boolean merged = mergeDirs(extractDir, currentHelpDir, false);
					success = success && merged;
					if (merged) {
						lastSavedVersion = nextVersion;
						Activator.log(IStatus.INFO, "New help version: " + nextVersion, null);
					}
				}
				// The extract directory and zip are removed whether or not the merge worked, so
				// only the working copy carries results forward.
				if (extractDir.exists()) {
					removeFile(extractDir);
				}
				removeFile(downloadedFile);
			}
			ProgressDialog.setProgress(1, i++ * 100);
		}
		// The directory swap happens only when at least one version was merged into the working
		// copy.
		if (lastSavedVersion != null) {
			IPPCore ippCore = IPPCore.getInstance();
			Bundle[] bundles = Activator.bc.getBundles();
			for (int k = 0; k < bundles.length; k++) {
				if (ippCore.isIPPBundle(bundles[k])) {
					String symbolic = bundles[k].getSymbolicName();
					if (symbolic.indexOf("com.zennotec.ipp.docs") != -1) {
						final Bundle docs = bundles[k];
						File newBundleDir = new File(bundleDir.getAbsolutePath() + "_temp");
						boolean replaced = false;
						try {
							String location = docs.getLocation();
							// The bundle is stopped before its directory is renamed, and then
							// restarted on every rename path.
							docs.stop();
							// Swap sequence: move the bundle directory aside to "_temp", move the
							// working copy into its place, delete the aside copy, then update the
							// bundle. If the second rename fails, the aside copy is moved back.
							boolean canRename = bundleDir.renameTo(newBundleDir);
							if (!canRename) {
								Activator.log(IStatus.ERROR, "Cannot access docs bundle", null);
								success = false;
								docs.start();
							} else {
								boolean canRenameCurrent = currentHelpDir.renameTo(bundleDir);
								if (canRenameCurrent) {
									deleteFolder(newBundleDir);
									replaced = true;
									Activator.log(IStatus.INFO, "update: " + location, null);
									docs.update();
								} else {
									newBundleDir.renameTo(bundleDir);
									success = false;
								}
								docs.start();
							}
						} catch (BundleException e) {
							Activator.log(IStatus.ERROR, e.getMessage(), e);
							success = false;
						}

						// The version is saved only when the swap happened and the bundle is
						// active again; otherwise the next check offers the same versions again.
						if (replaced && docs.getState() == Bundle.ACTIVE) {
							setCurrentHelpVersion(lastSavedVersion);
							Activator.log(IStatus.INFO, "Saved help version: " + lastSavedVersion, null);
						}

						if (!success) {
							// recover
							newBundleDir.renameTo(bundleDir);
						}
					}
				}
			}
		}

		// After a successful swap the working copy has already been renamed away, so this delete
		// finds nothing and simply returns false.
		removeFile(currentHelpDir);
		removeFile(ddir);

		ProgressDialog.done();

		// Any failed download, extraction, merge or swap ends in a single error dialog shown on
		// the display thread.
		if (!success) {
			PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
				public void run() {
					Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
					MessageDialog.openErrorDialog(shell,
							Messages.getString("project.check.help.updates.on.startup.title.text"),
							Messages.getString("project.msg.nospace2"));
				}
			});
		}

	}

	/**
	 * Deletes depth-first, files before their directory, and finally the directory itself.
	 */
	private static void deleteFolder(File fPath) {
		if (fPath.exists()) {
			File[] files = fPath.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteFolder(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		fPath.delete();
	}

	/**
	 * True only for HTTP 200; exceptions are logged and give false, and the connection is
	 * disconnected in every case.
	 */
	private static boolean checkAvailableLink(String link) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(link);

			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();

			Activator.log(IStatus.INFO, "Url " + url + " response code: " + responseCode, null);

			return (responseCode == HttpURLConnection.HTTP_OK);
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return false;
	}

	/**
	 * Streams the archive in 4096-byte chunks to "<downloadDir>/<filename>.zip" and returns that
	 * file, or null on a non-200 response or an exception.
	 */
	private static File download(File downloadDir, String filename, String downloadHelpUrl) {
		BufferedInputStream in = null;
		FileOutputStream out = null;
		try {
			URL link = new URL(downloadHelpUrl + "/" + filename + ".zip");

			HttpURLConnection connection = (HttpURLConnection) link.openConnection();
			connection.setRequestMethod("GET");
			int responseCode = connection.getResponseCode();

			Activator.log(IStatus.INFO, "Url " + link + " response code: " + responseCode, null);

			if (responseCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			File f = new File(downloadDir, filename + ".zip");
			in = new BufferedInputStream(connection.getInputStream());
			out = new FileOutputStream(f);

			byte[] buffer = new byte[4096];
			int read = in.read(buffer);
			while (read != -1) {
				out.write(buffer, 0, read);
				read = in.read(buffer);
			}
			out.flush();
			Activator.log(IStatus.INFO, "File downloaded to " + f.getAbsolutePath(), null);

			return f;
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (Exception ex) {
				}
			}
		}

		return null;
	}

	private static boolean extract(File src, File dst) {
		ZipInputStream zipIn = null;
		try {
			zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(src)));
			ZipEntry entry = null;
			byte[] buffer = new byte[1024];
			int count = 0;

			Activator.log(IStatus.INFO, "Start extracting: " + src.getAbsolutePath(), null);

			// loop entries in zip file
			while ((entry = zipIn.getNextEntry()) != null) {
				// create zip file entry in dst dir, so it keeps relative path
				File f = new File(dst, entry.getName());
				// reject entries that would end up outside dst dir
				if (!f.getCanonicalPath().startsWith(dst.getCanonicalPath() + File.separator)) {
					// Canonical paths resolve "..", so an entry "../x" lands outside dst and is
					// rejected. The appended separator stops a sibling such as "<dst>_5/x" from
					// passing the prefix test.
					Activator.log(IStatus.ERROR, "Invalid zip entry: " + entry.getName(), null);
					return false;
				}
				// if entry is directory, we create directory in dst dir
				if (entry.isDirectory()) {
					if (!f.exists()) {
						f.mkdirs();
					}
				} else {
					// if entry is a file, we first create parent directory in dst if needed
					if (!f.getParentFile().exists()) {
						// Archives may list a file without its directory entry, so missing parents
						// are created here.
						f.getParentFile().mkdirs();
					}

					// we extract file to dst
					FileOutputStream fileOut = null;
					try {
						fileOut = new FileOutputStream(f);
						// ZipInputStream.read returns -1 at the end of the current entry, so this
						// loop copies exactly one entry.
						while ((count = zipIn.read(buffer, 0, 1024)) != -1) {
							fileOut.write(buffer, 0, count);
						}
						fileOut.flush();
					} catch (Exception e) {
						Activator.log(IStatus.ERROR, e.getMessage(), e);
						return false;
					} finally {
						if (fileOut != null) {
							try {
								fileOut.close();
							} catch (Exception ex) {
							}
						}
					}
				}
			}
			Activator.log(IStatus.INFO, "File extracted to " + dst.getAbsolutePath(), null);
		} catch (Exception e) {
			Activator.log(IStatus.ERROR, e.getMessage(), e);
			return false;
		} finally {
			if (zipIn != null) {
				try {
					zipIn.close();
				} catch (Exception ex) {
				}
			}
		}
		return true;
	}

	/**
	 * Merges/overwrites existing src dir into dst dir
	 * 
	 * @param src
	 * @param dstDir
	 * @param includeSrc
	 * @return true if succeeded
	 */
	private static boolean mergeDirs(File src, File dstDir, boolean includeSrc) {
		// Top-level callers pass includeSrc false, so src's contents go straight into dstDir;
		// recursive calls pass true to recreate each subdirectory by name. For example,
		// "<dir>_5/html/a.htm" merged into "<dir>_3" becomes "<dir>_3/html/a.htm".
		boolean success = true;

		// src is a single file: copy it into dstDir
		if (!src.isDirectory()) {
			FileInputStream in = null;
			FileOutputStream out = null;
			try {
				in = new FileInputStream(src);
				out = new FileOutputStream(new File(dstDir, src.getName()));
				// copy already closes both streams, and the later tryClosing calls close them a
				// second time.
				copy(in, out, in, out);
			} catch (IOException e) {
				Activator.log(IStatus.ERROR, e.getMessage(), e);
				return false;
			} finally {
				MetaDataManager.tryClosing(in);
				MetaDataManager.tryClosing(out);
			}
			return success;
		} else {
			File newDir = null;
			if (includeSrc) {
				newDir = new File(dstDir, src.getName());
				if (!newDir.exists()) {
					newDir.mkdir();
				}
			} else {
				newDir = dstDir;
			}

			for (File child : src.listFiles()) {
				// The && short-circuits, so after the first failed child the remaining children
				// are skipped.
				success = success && mergeDirs(child, newDir, true);
			}
			return success;
		}
	}

	/**
	 * Every stream in toClose is closed in finally, whether the copy completes or the IOException
	 * propagates.
	 */
	private static void copy(InputStream in, OutputStream out, Closeable... toClose) throws IOException {
		byte[] buffer = new byte[2048];
		int read = -1;

		try {
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			for (Closeable c : toClose) {
				MetaDataManager.tryClosing(c);
			}
		}
	}

	/**
	 * Recurses into directories first; the result reflects only the deletion of the top-level file
	 * or directory.
	 */
	private static boolean removeFile(File file) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				removeFile(child);
			}
		}
		return file.delete();
	}

}
