/*
 * Starts a SonosTracker when the bundle starts and hands the bundle context to
 * CPSonosResourceProviderImpl through its static field. On a start with an empty data area, it
 * also copies every file under the bundle's "resources" folder into that area. Once any entry
 * exists there, later starts skip the copy and reuse the extracted files. stop closes the tracker
 * and clears the static instance that getDefault and log rely on.
 */
package com.zennotec.ipp.impl.sonos;

import com.zennotec.ipp.core.objects.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	private static final String RESOURCE_BASE = "resources";

	public static final String PLUGIN_ID = "com.zennotec.ipp.sonos"; // $NON-NLS-1$

	private static Activator plugin;
	private SonosTracker tracker;
	private BundleContext bc;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		bc = context;
		plugin = this;
		tracker = new SonosTracker(context);
		tracker.open();
		// The provider reads this static context for every file lookup, so it is set here before
		// anything is extracted.
		CPSonosResourceProviderImpl.bc = context;
		File f = context.getDataFile("");
		String[] entries = f.list();
		// If the data area holds even one entry, nothing is extracted, so files already there are
		// never refreshed.
		if (entries.length > 0) {
			return;
		}
		Enumeration<URL> entries2 = CPSonosResourceProviderImpl.bc.getBundle()
				.findEntries(RESOURCE_BASE, "*", true); //$NON-NLS-1$
		if (entries2 == null) {
			return; // nothing to extract
		}
		while (entries2.hasMoreElements()) {
			URL entry = entries2.nextElement();
			String targetPath = entry.getPath();
			try {
				extractFile(CPSonosResourceProviderImpl.bc, entry, targetPath);
			} catch (Exception e) {
				// A failure on one entry is printed, and the loop goes on with the rest.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		if (tracker != null) {
			tracker.close();
		}
		// After this point getDefault returns null, so log can be used only while the plug-in is
		// started.
		plugin = null;
		super.stop(context);
	}

	public SonosTracker getSonosTracker() {
		return tracker;
	}

	public static Activator getDefault() {
		return plugin;
	}

	public BundleContext getBundleContext() {
		return bc;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	private void extractFile(BundleContext bc, URL entry, String target)
			throws IOException {
		// Folder entries end in "/" and have no content to copy.
		if (entry.getPath().endsWith("/")) {
			return;
		}
		InputStream in = null;
		try {
			in = entry.openStream();
		} catch (Exception e) {
			return;
		}

		// Strips everything up to and including "resources/". For example,
		// "/resources/localization/a.properties" has the folder name at index 1, so the substring
		// starts at 1+9+1=11 and gives "localization/a.properties".
		int resBase = target.indexOf(RESOURCE_BASE);
		if (resBase != -1) {
			target = target.substring(resBase + RESOURCE_BASE.length() + 1,
					target.length());
		}

		File targetFile = bc.getDataFile(target);

		File f = targetFile.getParentFile();
		// Creates the nested folders inside the data area before the file is opened.
		f.mkdirs();

		OutputStream out = null;
		try {
			// With append set to false, an existing file is overwritten.
			out = new FileOutputStream(targetFile, false);
			int read = 0;
			byte[] buf = new byte[4096];
			while ((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} finally {
			// Both streams are closed even when the copy throws, and tryClosing accepts a null
			// out.
			tryClosing(in);
			tryClosing(out);
		}
	}

	/**
	 * Closes the stream if it is not null and swallows any exception from close.
	 */
	static void tryClosing(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (Exception ex) {
			// Ignore
		}
	}

	/**
	 * Wraps the severity, message and throwable in a Status tagged with PLUGIN_ID, then writes it
	 * to the running instance's log.
	 */
	public static void log(int status, String message, Throwable e) {
		getDefault()
				.getLog()
				.log(new Status(status, PLUGIN_ID, -1, message, null, e));
	}

}
