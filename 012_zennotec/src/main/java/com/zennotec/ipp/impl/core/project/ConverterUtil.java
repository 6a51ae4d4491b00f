package com.zennotec.ipp.impl.core.project;

import com.zennotec.cp.sys.config.ConfigNode;
import com.zennotec.ipp.core.properties.CPResourceManager;
import com.zennotec.ipp.core.properties.MetaDataManager;
import com.zennotec.ipp.impl.core.Activator;
import com.zennotec.ipp.impl.core.dialogs.ProgressDialog;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.eclipse.core.runtime.IStatus;

/**
 * Utilities used by the converter.
 */
public class ConverterUtil {
    /** The temp dir to use */
    private static final File TMP_DIR = Activator.getTempFile("convert");
    /** The uncompressed dir suffix */
    private static final String UNCMP_EXT = "uncmp";
    /** The manifest file name */
    private static final String MANIFEST_FILE_NAME = "MANIFEST.MF";

    /**
     * Extract the specified zip file to the temp directory.
     *
     * @param zip The zip file to extract.
     * @throws IOException On IO error.
     */
    public static void extractToTemp(ZipFile zip) throws IOException {
        // Clearing first keeps files from an earlier conversion out of the archive rebuilt from
        // this directory.
        if (TMP_DIR.exists()) {
            CPResourceManager.remove(TMP_DIR);
        }
        TMP_DIR.mkdirs();

        extract(zip, TMP_DIR);

        // look for zip file and decompress it for the processor
        File[] files = TMP_DIR.listFiles();
        // Nested zips, except those starting with "pb_", are unpacked next to themselves, e.g.
        // "panel.zip" into "panel.zip.uncmp".
        for (File f : files) {
            // don't extract zip files starting with "pb_"
            if (f.getName().endsWith("zip") && !f.getName().startsWith("pb_")) {
                String dirName = f.getName() + '.' + UNCMP_EXT;
                ZipFile zFile = null;
                try {
                    zFile = new ZipFile(f);
                    extract(zFile, new File(TMP_DIR, dirName));
                } catch (IOException ioe) {
                    // A failing nested zip is logged and the loop goes on with the remaining
                    // files.
                    Activator.log(IStatus.ERROR, "Error extracting ZIP from project: " + f.getName(), ioe);
                } finally {
                    if (zFile != null) {
                        try {
                            zFile.close();
                        } catch (IOException ioe) {}
                    }
                }
            }
        }
        // Extraction reports 40; archiveNewZip reports 80 once the archive is rebuilt.
        ProgressDialog.setProgress(ProgressDialog.OPEN, 40);
    }

    /**
     * Extract a zip file to the given dir.
     *
     * @param file The file to be extracted.
     * @param dir The directory to extract to.
     * @throws IOException On error.
     */
    public static void extract(ZipFile file, File dir) throws IOException {
        // Resolved once so each entry can be checked against it, e.g. entry "../x" under
        // "/tmp/convert" resolves to "/tmp/x" and is rejected.
        String dirPath = dir.getCanonicalPath();
        Enumeration<? extends ZipEntry> entries = file.entries();
        while (entries.hasMoreElements()) {
            ZipEntry ze = entries.nextElement();
            String name = ze.getName();
            File f = new File(dir, name);
            if (!isInsideDir(dirPath, f)) {
                throw new IOException("Zip entry outside of target directory: " + name);
            }
            if (ze.isDirectory()) {
                f.mkdirs();
                continue;
            }
            File parent = f.getParentFile();
            // Parent directories are created on demand, as entries can list files before or
            // without their directories.
            if (!parent.isDirectory()) {
                // create the directory
                parent.mkdirs();
            }
            InputStream fromZip = null;
            try {
                fromZip = file.getInputStream(ze);
                FileOutputStream out = new FileOutputStream(f);
                CPResourceManager.copy(fromZip, out, out);
            } finally {
                MetaDataManager.tryClosing(fromZip);
            }
        }
    }

    /**
     * Check whether the given file lies below the given canonical directory path.
     *
     * @param dirPath The canonical path of the directory.
     * @param f The file to check.
     * @return True if the file is located inside the directory.
     * @throws IOException On error.
     */
    private static boolean isInsideDir(String dirPath, File f) throws IOException {
        // The trailing separator stops a sibling such as "/tmp/convert2" from matching the prefix
        // "/tmp/convert".
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return f.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Copy the contents of the specified dir to the given zip output stream. The method recursively
     * adds entries from sub-directories.
     *
     * @param dst The zip output stream to copy to.
     * @param extractedProject The top level dir.
     * @throws IOException On error.
     */
    public static void archiveNewZip(ZipOutputStream dst, File extractedProject) throws IOException {
        for (File file : extractedProject.listFiles()) {
            // Top-level files keep their bare names; zips are skipped unless "pb_", since the
            // others are rebuilt from their ".uncmp" directory.
            if (!file.isDirectory() && (!file.getName().endsWith(".zip") || file.getName().startsWith("pb_"))) {
                ZipEntry entry = new ZipEntry(file.getName());
                dst.putNextEntry(entry);
                FileInputStream in = new FileInputStream(file);
                try {
                    copy(in, dst);
                    dst.closeEntry();
                    dst.flush();
                } finally {
                    in.close();
                }
            }
            // Each ".uncmp" directory is zipped again and added under the original zip name.
            if (file.isDirectory() && file.getName().endsWith(UNCMP_EXT)) {
                File zip = createZipFile(file);
                ZipEntry entry = new ZipEntry(zip.getName());
                dst.putNextEntry(entry);
                FileInputStream in = new FileInputStream(zip);
                try {
                    copy(in, dst);
                    dst.closeEntry();
                    dst.flush();
                } finally {
                    in.close();
                }
            }
            if (file.isDirectory() && !file.getName().endsWith(UNCMP_EXT)) {
                // The prefix is the parent path, e.g. "/tmp/convert/configuration" yields
                // "/tmp/convert", so entries start with "configuration/".
                addDirToZip(dst, file,
                        file.getPath().substring(0, file.getPath().length() - file.getName().length() - 1));
            }
        }
        ProgressDialog.setProgress(ProgressDialog.OPEN, 80);
    }

    /**
     * Create a zip file from the given directory tree.
     *
     * @param file The directory to compress.
     * @return The zip file created.
     * @throws IOException On error.
     */
    private static File createZipFile(File file) throws IOException {
        // Cuts at the first ".uncmp", e.g. "panel.zip.uncmp" gives "panel.zip" in the same parent
        // directory.
        File zipFile = new File(file.getPath().substring(0, file.getPath().indexOf("." + UNCMP_EXT)));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
        try {
            // The directory itself is the prefix, so entry names are relative to its root.
            addDirToZip(out, file, file.getPath());
        } finally {
            out.close();
        }
        return zipFile;
    }

    /**
     * Add the specified dir to the zip file.
     *
     * @param out The zip stream.
     * @param dir The dir to add.
     * @param initDir The path prefix to strip from the entry names.
     * @throws IOException On error.
     */
    @SuppressWarnings("resource")
	private static void addDirToZip(ZipOutputStream out, File dir, String initDir) throws IOException {
        for (File file : dir.listFiles()) {
            // MANIFEST.MF is skipped at every depth, case-insensitively; empty directories produce
            // no entry.
            if (!file.isDirectory() && !file.getName().toUpperCase().equals(MANIFEST_FILE_NAME)) {
                // replace C:\..\source\configuration\ with configuration\...
                String entryName = file.getPath().substring(initDir.length() + 1);
                // Zip entry names use '/' whatever the platform separator is.
                ZipEntry entry = new ZipEntry(convertToUnixPath(entryName));
                out.putNextEntry(entry);
                FileInputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                    out.closeEntry();
                    out.flush();
                } finally {
                    in.close();
                }
            } else if (file.isDirectory()) {
                addDirToZip(out, file, initDir);
            }
        }
    }

    /**
     * Copy all the contents from in to out.
     *
     * @param in The input.
     * @param out The output.
     * @throws IOException On error.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        // Neither stream is closed here; callers own both.
        byte[] buff = new byte[1024];
        int read = -1;
        while ((read = in.read(buff)) != -1) {
            out.write(buff, 0, read);
        }
    }

    /**
     * Replace all instances of '\' to '/' so that the path can be used in Unix/Linux.
     *
     * @param path The path.
     * @return The Unix path.
     */
    public static String convertToUnixPath(String path) {
        StringBuilder initDir = new StringBuilder(path);
        // Each backslash is replaced independently, so walking backwards gives the same result as
        // walking forwards.
        for (int i = initDir.length() - 1; i >= 0; i--) {
            if (initDir.charAt(i) == '\\') {
                initDir.setCharAt(i, '/');
            }
        }
        return initDir.toString();
    }

    /**
     * Store the config node to disk in a file of the given name.
     *
     * @param node The node to store.
     * @param f The destination file.
     * @throws IOException On error.
     */
    public static void storeConfigNode(ConfigNode node, File f) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // Always written as XML, whatever the file name.
            ConfigNode.toXML(node, out);
        } finally {
            MetaDataManager.tryClosing(out);
        }
    }

    /**
     * Recursively delete the directory and its contents.
     *
     * @param dir The top level directory to be deleted.
     */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                file.delete();
            }
        }
        dir.delete();
    }

    /**
     * Recursively search tree for node.
     *
     * @param nodeName Node to search for.
     * @param node Current node.
     * @return The found node, or null if not found.
     */
    public static ConfigNode searchNode(String nodeName, ConfigNode node) {
        // The node itself wins, then a direct child, then a depth-first search; the first match is
        // returned.
        if (node.getName().equals(nodeName)) {
            return node;
        }
        if (node.getChild(nodeName) != null) {
            return node.getChild(nodeName);
        }

        int childrenCount = node.getChildrenCount();
        for (int i = 0; i < childrenCount; i++) {
            ConfigNode foundNode = searchNode(nodeName, node.getChildAt(i));
            if (foundNode != null) {
                return foundNode;
            }
        }

        return null;
    }

    /**
     * Return the plugins info from the specified project file.
     *
     * @param filePath The project file.
     * @return The plugins info string or null if doesn't exist.
     */
    public static String getPluginsInfo(String filePath) {
        try {
            JarFile jar = new JarFile(filePath);
            try {
                Manifest manifest = jar.getManifest();
                if (manifest == null) {
                    return null;
                }
                // Null when the manifest lacks the attribute; an IOException is logged and also yields
                // null.
                return manifest.getMainAttributes().getValue("IPP-Plugins-Info");
            } finally {
                jar.close();
            }
        } catch (IOException ex) {
            Activator.log(IStatus.ERROR, "Cannot extract plugins info from old file", ex);
        }
        return null;
    }

    /**
     * Load the file as a {@link ConfigNode}.
     *
     * @param f The input file.
     * @return The resulting node.
     */
    public static ConfigNode loadConfigNode(File f) {
        InputStream in = null;
        ConfigNode result = null;
        try {
            in = new FileInputStream(f);
            // Names ending in "bin" are read in the binary external form, all others as XML.
            if (f.getName().endsWith("bin")) {
                result = new ConfigNode();
                result.readExternal(new DataInputStream(in));
            } else {
                result = ConfigNode.fromXML(in);
            }
        } catch (IOException ioe) {
            // Read errors are logged and null is returned, so callers must handle a null node.
            Activator.log(IStatus.ERROR, "Failed to load node from file: " + f, ioe);
        } finally {
            MetaDataManager.tryClosing(in);
        }
        return result;
    }
}
