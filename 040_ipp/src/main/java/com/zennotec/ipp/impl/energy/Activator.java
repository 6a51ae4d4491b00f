package com.zennotec.ipp.impl.energy;

import com.zennotec.ipp.core.objects.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Enumeration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.zennotec.ipp.energy"; //$NON-NLS-1$
	private static final String RESOURCE_BASE = "resources"; //$NON-NLS-1$
	
	//The shared instance	
	private static Activator plugin;

	private BundleContext bc;

	/**
	 * The constructor
	 */
	public Activator() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		bc = context;
		plugin = this;
		// The resource provider reads the data area through this static context. It must be set
		// before the provider is used and before the extraction below.
		CPEnergyResourceProviderImpl.bc = context;

		File	bundleStorage = context.getDataFile("");
		// Extraction only runs into an empty data area. While any file remains there, bundle
		// resources are not copied again.
		if (bundleStorage.list().length > 0)
			return;		// Already extracted
		Enumeration<URL> entries = findEntries(RESOURCE_BASE, "*", true); //$NON-NLS-1$
		if (entries == null)
			return;		// Nothing to extract
		while (entries.hasMoreElements()) {
			URL	entry = entries.nextElement();
			String targetPath = entry.getPath();
			try {
				// A failed entry is logged and skipped, and the remaining entries are still
				// extracted.
				extractFile(CPEnergyResourceProviderImpl.bc, entry, targetPath);
			} catch (Exception e) {
				log(IStatus.ERROR, this.getClass().getName() + " failed to extract: " + entry, e); //$NON-NLS-1$
			}
		}
	}


	/*
	 * Find the bundle entries below the given path.
	 */
	@SuppressWarnings("unchecked")
	private Enumeration<URL> findEntries(String path, String filePattern,
			boolean recurse) {
		return CPEnergyResourceProviderImpl.bc.getBundle().findEntries(path, filePattern, recurse);
	}


	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.plugin.AbstractUIPlugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// After stop, getDefault returns null, and so does everything that goes through it,
		// including log.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public BundleContext getBundleContext() {
		return bc;
	}

	/**
	 * Extract a file out of the plugin's bundle into the bundle's data area,
	 * relative to the resources directory.
	 * 
	 * @throws IOException if the file cannot be written.
	 */
	private void extractFile(BundleContext bc, URL entry, String target)
		throws IOException
	{
		// Directory entries end in '/'. They are skipped because mkdirs below creates the parents.
		if (entry.getPath().endsWith("/")) //$NON-NLS-1$
			return;		// Not a file, just an entry in the bundle
		
		InputStream in = null;
		try {
			in = entry.openStream();
		} catch(Exception e) {
			// An entry that cannot be opened is skipped without any log.
			return;
		}

		// Paths are made relative to the first "resources" segment, e.g.
		// "/resources/localization/x.properties" gives index 1, and substring from 1+9+1=11 leaves
		// "localization/x.properties".
		int	resBase = target.indexOf(RESOURCE_BASE);
		if (resBase != -1)
			target = target.substring(resBase + RESOURCE_BASE.length() + 1,
						  target.length());
		File targetFile = bc.getDataFile(target);

		File f = targetFile.getParentFile();
		f.mkdirs();

		OutputStream out = null;
		try {
			// false truncates any existing file, so the copy from the bundle replaces it.
			out = new FileOutputStream(targetFile, false);

			int	read = 0;
			byte[] buf = new byte[4096];
			while((read = in.read(buf)) != -1)
				out.write(buf, 0, read);
		} finally {
			tryClosing(in);
			tryClosing(out);
		}
	}
	
	/**
	 * Accepts null, and ignores close errors so that both streams get closed.
	 */
	static void tryClosing(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (Exception e) {}
	}

	public static void log(int status, String message, Throwable e) {
		getDefault().getLog().log(new Status(status, PLUGIN_ID, -1, message, null, e));
	}
}
