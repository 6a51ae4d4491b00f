package com.zennotec.ipp.impl.philips;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.philips.hue.PhilipsHueTracker;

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

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	
	private static final String RESOURCE_BASE = "resources";

	// The plug-in ID
	public static final String PLUGIN_ID = "com.zennotec.ipp.philips"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	private PhilipsHueTracker pht;

	private boolean extractionFailed;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		pht = new PhilipsHueTracker(context);
		pht.open();
		
		// copy out the resources
		CPPhilipsResourceProviderImpl.bc = context;
		// Extraction runs only when the data area is empty. Any file already there counts as an
		// earlier copy, so changed bundle resources are not re-copied.
		if (context.getDataFile("").list().length > 0)
			return;
		// The provider reads the resources from the data area through bc, so bc must be set before
		// this copy and before any provider call.
		Enumeration<URL> entries = CPPhilipsResourceProviderImpl.bc.getBundle().findEntries(RESOURCE_BASE, "*", true);
		if (entries == null)
			return;		// Nothing to extract
		while (entries.hasMoreElements()) {
			URL entry = entries.nextElement();
			String path = entry.getPath();
			try {
				// A failing entry is printed and skipped, so the remaining files are still copied.
				extractFile(CPPhilipsResourceProviderImpl.bc, entry, path);
			}
			catch (Exception e) {
				e.printStackTrace();
				extractionFailed = true;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		if (null != pht) 
			pht.close();
		// An incomplete copy is cleared so the next start extracts all resources again.
		if (extractionFailed)
			deleteContents(context.getDataFile(""));
		plugin = null;
		super.stop(context);
	}

	public PhilipsHueTracker getPhilipsHueTracker() {
		return pht;
	}
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}  

	private void extractFile(BundleContext bc, URL entry, String target) throws IOException {
		// Directory entries end with "/" and are skipped; their folders are created by mkdirs for
		// the files below them.
		if (entry.getPath().endsWith("/")) // $NON-NLS-1$
			return;
		InputStream in = null;
		try { in = entry.openStream(); }
		catch (Exception ex) {
			return;
		}
		// strip off fixed prefix from the entry so we end up with a clean bundle-relative path 
		int resBase = target.indexOf(RESOURCE_BASE);
		// Example: "/resources/localization/x.properties" becomes "localization/x.properties"; the
		// +1 drops the slash after the prefix.
		if (resBase != -1) 
			target= target.substring(resBase + RESOURCE_BASE.length() + 1, target.length());

		File targetFile = null;
		targetFile = bc.getDataFile(target);
		File f = targetFile.getParentFile();
		f.mkdirs();

		OutputStream out = null;
		try {
			// Overwrites any existing file of the same name.
			out = new FileOutputStream(targetFile, false);
			int read = 0;
			byte[] buf = new byte[4096];
			while ((read = in.read(buf)) != -1) 
				out.write(buf, 0, read);
		}
		finally { tryClosing(in); tryClosing(out); }
	}

	private static void deleteContents(File dir) {
		File[] children = dir.listFiles();
		if (null == children) return;
		for (File child : children) {
			deleteContents(child);
			child.delete();
		}
	}

	static void tryClosing(Closeable c) {
		if (null == c) return;
		try { c.close(); }
		catch (Exception e) {}
	}
	

	public static IPanel getRoot(IObject o) {
		IObject current = o;
		// Returns null when no ancestor, o included, is a PANEL.
		while (null != current && current.getType() != IObject.Type.PANEL)
			current = current.getParent();
		return (IPanel) current;
	}
	
	public static void log(int status, String msg, Throwable t) {
		// Valid only between start and stop, while getDefault() is non-null.
		getDefault().getLog().log(new Status(status, PLUGIN_ID, -1, msg, null, t));
	}
}
