/*
 * On start, stores the bundle context in a static field shared with the resource provider, then
 * copies every entry under the bundle's "resources" folder into the bundle's private data area,
 * unless that area already holds something. Each entry's path is trimmed to the part after
 * "resources/" and written there, with parent folders created first. A failing entry is printed
 * and the copy goes on with the rest. Stop clears the shared context.
 */
package com.zennotec.ipp.core.cpresource;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activator for this bundle.
 * 
 */
public class Activator implements BundleActivator {

	private static final String RESOURCE_BASE = "resources";

	public void start(BundleContext bc) throws Exception {
		// Set before the copy loop, which reads the context back through this same field.
		CPResourceProviderImpl.bc = bc;
		
		// Check if resources have been extracted already. If yes, return.
		if (bc.getDataFile("").list().length > 0)
			return;
		
		// With recursion on, folders come back as entries too; extractFile skips them by their
		// trailing slash.
		Enumeration<URL> entries = CPResourceProviderImpl.bc.getBundle().findEntries(RESOURCE_BASE, "*", true);
		while	( entries.hasMoreElements()) {
			final URL entry = entries.nextElement();
			String targetPath = entry.getPath();
			try {
				// Catching per entry keeps one failed copy from stopping the others.
				extractFile(CPResourceProviderImpl.bc, entry, targetPath);
			} catch	(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void stop(BundleContext bc) throws Exception {
		CPResourceProviderImpl.bc = null;
	}
	
	private void extractFile(BundleContext bc, URL entry, String target) throws IOException {
		// ignore directories for now...
		if( entry.getPath().endsWith("/")) {
			return;
		}
		
		InputStream in = null;
		try {
			in = entry.openStream();
		} catch	(Exception e) {
			System.out.println("Error opening stream: " + entry);
			e.printStackTrace();
			return; // don't treat this as a fatal problem.  Try and get as many files as possible.
		}
		
		// Example: "/resources/images/a.png" has "resources" at index 1, so the substring starts
		// at 1+9+1=11 and gives "images/a.png".
		int resBase = target.indexOf(RESOURCE_BASE);
		if (resBase != -1)
			target = target.substring(resBase + RESOURCE_BASE.length() + 1, target.length());
		
		File targetFile = bc.getDataFile(target);
		File f = targetFile.getParentFile();
		// Creates missing folders so the output stream can open the file.
		f.mkdirs();
		
		OutputStream out = null;
		try {
			// False truncates an existing file instead of appending to it.
			out = new FileOutputStream(targetFile, false);
		
			int read = 0;
			byte[] buf = new byte[4096];
			while((read = in.read(buf)) != -1) {
				out.write(buf, 0, read);
			}
		} finally {
			// Runs whether the copy succeeds or throws, and closes the input even when the output
			// failed to open.
			tryClosing(in);
			tryClosing(out);
		}
	}

	/**
	 * Ignores null and swallows any exception from close.
	 */
	static void tryClosing(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch	(Exception e) {
		}
	}

}
