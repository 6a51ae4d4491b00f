/*
 * Bundle activator for the Branemex plug-in. On start it keeps the shared instance and hands the
 * BundleContext to CPBranemexResourceProviderImpl. On the first start, while the bundle's data
 * area is still empty, it copies every file under the bundled resources folder into that area,
 * where the provider later reads them. It also offers helpers for image descriptors and logging,
 * and for finding the panel that contains an object.
 */
package com.zennotec.ipp.impl.branemex;

import com.zennotec.ipp.core.objects.IObject;
import com.zennotec.ipp.core.objects.IPanel;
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

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	/**
	 * Bundle folder whose entries are copied out; extractFile also strips this prefix from each
	 * target path.
	 */
	private static final String RESOURCE_BASE = "resources";
	
	// The plug-in ID
	public static final String PLUGIN_ID = "com.zennotec.ipp.branemex"; //$NON-NLS-1$

	// The shared instance
	private static Activator plugin;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// The resource provider resolves all of its files through this context, so it needs start
		// to have run first.
		CPBranemexResourceProviderImpl.bc = context;
		// A data area that already holds files means extraction has run, so later starts skip it
		// and do not refresh changed bundle resources.
		if (context.getDataFile("").list().length > 0) return;
		
		// first start: extract the bundled resources into the data area
		Enumeration<URL> entries =  CPBranemexResourceProviderImpl.bc.getBundle().findEntries(RESOURCE_BASE, "*", true);
		// A failure on one entry is printed and the loop goes on with the rest.
		while (entries.hasMoreElements()) {
			URL entry = entries.nextElement();
			String targetPath = entry.getPath();
			
			try {
				extractFile(CPBranemexResourceProviderImpl.bc, entry, targetPath);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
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
	
	  /**
	   * Directory entries and entries that cannot be opened are skipped without error. Example:
	   * "/resources/localization/x.properties" has the prefix at index 1, so the substring starts
	   * at 1 + 9 + 1 = 11 and gives "localization/x.properties".
	   */
	  private void extractFile(BundleContext bc, URL entry, String target)
			    throws IOException {
			    if (entry.getPath().endsWith("/")) return;
			    
			    InputStream in = null;
			    try
			    {
			    	in = entry.openStream();
			    } catch (Exception e) {
			    	return;
			    }
			    int resBase = target.indexOf(RESOURCE_BASE);
			    if (resBase != -1) {
			        target = target.substring(resBase + RESOURCE_BASE.length() + 1, target.length());
			    }
			    File targetFile = bc.getDataFile(target);
			    File f = targetFile.getParentFile();
			    // Creates any missing parent folders so that the FileOutputStream can create the
			    // file.
			    f.mkdirs();
			    
			    OutputStream out = null;
			    
			    try {
			        out = new FileOutputStream(targetFile, false);
			        // The first stream only tests that the entry is readable; it is closed and
			        // opened again for the actual copy.
			        tryClosing(in);
			        in = entry.openStream();
			        int read = 0;
			        byte[] buf = new byte[4096];
			        while ((read = in.read(buf)) != -1) {
			          out.write(buf, 0, read);
			        }
			 
			    } finally {
			        // Both streams are closed even when the copy fails, and the IOException still
			        // propagates to start.
			        tryClosing(in);
			        tryClosing(out);
			    }
			}
	  
	  /**
	   * Errors on close are swallowed, so cleanup never masks the first exception.
	   */
	  static void tryClosing(Closeable c) {
	        if (c == null)
	            return;
	        
	        try {
	            c.close();
	        } catch (Exception e) {
	        }
	    }
	  
	  /**
	   * Walks up the parent chain to the nearest panel, or returns null if no ancestor is one.
	   */
	  public static IPanel getRoot(IObject o) 
	  {
		IObject node = o;
		while (node != null && node.getType() != IObject.Type.PANEL)
			node = node.getParent();
		return (IPanel) node;
	}
	  
	  public static void log(int status, String message, Throwable e) {
		  // Needs the plug-in to be started, since getDefault is null before start and after stop.
		  getDefault().getLog().log(new Status(status, PLUGIN_ID, -1, message, null, e));
	  }
}
