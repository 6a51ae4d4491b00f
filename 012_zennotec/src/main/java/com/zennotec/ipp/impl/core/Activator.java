/*
 * Manages the plug-in's start and stop. Start records the bundle context, opens a workspace
 * ".lock" file and a preview lock file under the storage root, clears a leftover batch lock, opens
 * the panel tracker and looks up the db4o OSGi service; stop undoes these steps and deletes both
 * lock files. The static instance and context are set during start and cleared at the beginning of
 * stop, so the static accessors only give results while the bundle is active. Database containers
 * and configurations come from the service found at start, or are null when none was registered.
 */
package com.zennotec.ipp.impl.core;

import com.zennotec.ipp.core.IPPCore;
import com.zennotec.ipp.core.objects.Status;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.db4o.ObjectContainer;
import com.db4o.config.Configuration;
import com.db4o.osgi.Db4oService;

import java.io.File;
import java.io.RandomAccessFile;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin implements ServiceListener {

    // The plug-in ID
    public static final String PLUGIN_ID = "com.zennotec.ipp.core";

    /**
     * Storage root for the preview runtime, read once at class load from the "mbs.storage.root"
     * system property; the relative default resolves against the process working directory.
     */
    private static final String CP_WORK_DIR = System.getProperty("mbs.storage.root", "cp_preview/bin/vms/jdk/bjestorage");
    private static final String PREVIEW_LOCK_NAME = ".ipp_lock";

    public static BundleContext bc;
    private static Activator plugin;

    private ComfortPanelTracker cpt;

    private RandomAccessFile raf, cpLock;

    private ServiceReference db4oRef;
    private Db4oService db4oOsgi;


    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        bc = context;
        File lock = getLockFile();
        // Opened before the try so the catch can close it if any later step fails; the exception
        // is then rethrown, so a failed start leaves no open handle on the workspace lock.
        raf = new RandomAccessFile(lock, "rw");
        try {
        initSystemProperties();
        plugin = this;
        cpt = new ComfortPanelTracker(bc);

        // The lock file and any missing parent directories are created when absent, and the file
        // is then held open for the bundle's lifetime.
        File f = new File(CP_WORK_DIR + '/' + PREVIEW_LOCK_NAME);
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            f.createNewFile();
        }
        cpLock = new RandomAccessFile(f, "rw");

        // Remove any batch lock left in the workspace's grandparent directory.
        getBatchLockFile().delete();

        cpt.open();
        // The db4o service is looked up only once here; a service registered later is not picked
        // up, and getDB and getDBCfg keep returning null.
        getDB4o();
        CPResourceManager.releaseResources();
        } catch (Exception e) {
            raf.close();
            throw e;
        }
    }

    private File getLockFile() {
        return new File(new File(ResourcesPlugin.getWorkspace()
                .getRoot().getRawLocation().toOSString()), ".lock");
    }

    private File getBatchLockFile() {
        return new File(new File(ResourcesPlugin.getWorkspace()
                .getRoot().getRawLocation().toOSString()).getParentFile().getParentFile(), "IPP2.batch_lock");
    }

    /**
     * Set additional properties, by System.property.
     */
    private void initSystemProperties() {
        // Only the exact string "true" enables the flag; any other value sets it false, and an
        // absent property leaves the existing default untouched.
        String bjeonly = System.getProperty("IPP.props.additional");
        if(bjeonly != null) {
            IPPCore.BJE_PROPS = bjeonly.equals("true") ? true : false;
        }
        String release = System.getProperty("IPP.project.release");
        if(release != null) {
            IPPCore.BJE_RELEASE = release;
        }
    }


    @Override
    public void stop(BundleContext context) throws Exception {
        // The static instance and context are cleared first, so getDefault and getTempFile return
        // null from here on.
        plugin = null;
        bc = null;
        cpt.close();
        raf.close();
        // Each handle is closed before its file is deleted, since an open file may not be
        // deletable on some platforms.
        getLockFile().delete();

        cpLock.close();
        (new File(CP_WORK_DIR + '/' + PREVIEW_LOCK_NAME)).delete();

        // Releases the db4o service reference taken in getDB4o, when one was found.
        if(null != db4oRef) {
            context.ungetService(db4oRef);
            db4oRef = null;
        }
        if(null != db4oOsgi) {
            db4oOsgi = null;
        }
        super.stop(context);
    }


    /**
     * Returns the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }


    /**
     * Returns an image descriptor for the image file at the given plug-in relative path.
     */
    public static ImageDescriptor getImageDescriptor(String path) {
        return imageDescriptorFromPlugin(PLUGIN_ID, path);
    }


    /**
     * Returns a file in the bundle's private data area, or null when the bundle is not active.
     */
    public static File getTempFile(String name) {
        return bc == null ? null : bc.getDataFile(name);
    }


    public ComfortPanelTracker getComfortPanelTracker() {
        return cpt;
    }


    /**
     * Log a message.
     *
     * @param severity
     *            the severity; one of <code>OK</code>, <code>ERROR</code>,
     *            <code>INFO</code>, <code>WARNING</code>, or
     *            <code>CANCEL</code>.
     * @param message
     * @param exception
     *            the exception, or <code>null</code> for no exception
     */
    public static void log(int severity, String message, Throwable exception) {
        getDefault().getLog().log(
                new Status(severity, PLUGIN_ID, -1, message, null, exception));
    }


    public void serviceChanged(ServiceEvent event) {}


    /**
     * When no service is registered, both fields stay null.
     */
    private void getDB4o() {
        db4oRef = bc.getServiceReference(Db4oService.class.getName());
        if(null != db4oRef) {
            db4oOsgi = (Db4oService) bc.getService(db4oRef);
        }
    }


    /**
     * Opens a container for the named file through the service; it returns null when no db4o
     * service was found at start.
     */
    public ObjectContainer getDB(Configuration cfg, String name) {
        return (null == db4oOsgi ? null : db4oOsgi.openFile(cfg, name));
    }


    public Configuration getDBCfg() {
        return (null == db4oOsgi ? null : db4oOsgi.newConfiguration());
    }
}
