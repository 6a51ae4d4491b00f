/*
 * Mirrors bundle install and uninstall events into a local "plugins" directory and, for bundles
 * whose symbolic name starts with "com.zennotec.ipp", shows a restart notice. On INSTALLED the jar
 * is fetched from the bundle's location URL into a ".tmp" file, which then replaces the old jar;
 * on UNINSTALLED the matching jar is deleted. Errors are logged through Activator.log, which
 * relies on the activator's start having set its shared instance.
 */
package com.zennotec.ipp.impl.mprm.connector;

import com.zennotec.ipp.core.Messages;
import com.zennotec.ipp.core.gui.MessageDialog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.eclipse.core.runtime.Status;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class BundleListenerImpl implements BundleListener {
    /** default buffer size = 2k **/
    private final static int BUFFER_SIZE = Integer.getInteger("mprm.update.buffer", 2 * 1024);

    public void bundleChanged(BundleEvent event) {
        int type = event.getType();
        Bundle b;
        // Only INSTALLED and UNINSTALLED are handled; every other event type does nothing.
        switch (type) {
            case BundleEvent.INSTALLED:
                b = event.getBundle();
                // The download runs before the prompt, so the jar is copied, or the failure
                // logged, before the user is told to restart.
                downloadBundle(b);
                if (b.getSymbolicName().startsWith("com.zennotec.ipp")) {
                    promptRestart(Messages.format("plugin.installed.restart", new Object[] { b.getSymbolicName() }));
                }
                break;
            case BundleEvent.UNINSTALLED:
                b = event.getBundle();
                deleteBundle(b);
                if (b.getSymbolicName().startsWith("com.zennotec.ipp")) {
                    promptRestart(Messages.format("plugin.uninstalled.restart", new Object[] { b.getSymbolicName() }));
                }
                break;
        }
    }

    /**
     * informs the user that a restart is needed.
     * 
     * @param msg the message to display
     */
    private void promptRestart(final String msg) {
        // syncExec makes the listener thread wait until the runnable has finished on the display
        // thread.
        PlatformUI.getWorkbench().getDisplay().syncExec(new Runnable() {
            public void run() {
                MessageDialog.openInformationDialog(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Messages
                                .getString("plugin.changed.title"), msg);
            }
        });
    }

    /**
     * downloads the bundle and copies it to the plugins directory.
     * 
     * @param b the bundle
     */
    private void downloadBundle(Bundle b) {
        Activator.log(Status.INFO, "Downloading plugin...", null);
        String location = b.getLocation();
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        File f = null;
        String dir = "plugins";
        String filename = b.getSymbolicName() + ".jar";
        // The target is "plugins/<symbolicName>.jar.tmp", resolved against the working directory.
        f = new File(dir, filename + ".tmp");
        try {
            URL url = new URL(location);
            URLConnection conn = url.openConnection();
            bis = new BufferedInputStream(conn.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(f));
            int len;
            byte[] buff = new byte[BUFFER_SIZE];
            // Copies in chunks of at most BUFFER_SIZE bytes; with the default 2048, a 5000-byte
            // jar might be read as 2048, 2048 and 904 bytes, then -1.
            while ((len = bis.read(buff, 0, BUFFER_SIZE)) != -1) {
                bos.write(buff, 0, len);
            }
            bos.flush();
            // The old jar is removed only after the whole copy has been flushed, so a failed
            // download leaves it in place.
            File old = new File(dir, filename);
            if (old.exists() && old.isFile()) {
                old.delete();
            }
            Activator.log(Status.INFO, "Plugin downloaded", null);
        } catch (Exception e) {
            // Removing the partial temp file here means the rename in the finally block finds
            // nothing to move.
            if (f != null && f.exists()) {
                f.delete();
            }
            Activator.log(Status.ERROR, "Error downloading plugin", e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {}
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {}
            }
            // Renaming happens only after both streams are closed, and the result of renameTo is
            // not checked.
            if (f.exists() && f.isFile()) {
                f.renameTo(new File(dir, filename));
            }
        }
    }

    /**
     * deletes the bundle jar from the plugins directory.
     * 
     * @param b the bundle
     */
    private void deleteBundle(Bundle b) {
        // Only "plugins/<symbolicName>.jar" is considered, and the logged result is the boolean
        // returned by delete.
        String sName = b.getSymbolicName() + ".jar";
        boolean res;
        File f = new File("plugins", sName);
        if (f.exists() && f.isFile()) {
            res = f.delete();
            Activator.log(Status.INFO, "Deleting plugin " + sName + ": " + res, null);
        } else {
            Activator.log(Status.INFO, "Plugin " + sName + " does not exist", null);
        }
    }
}
