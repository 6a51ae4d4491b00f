package com.zalnoren.mgui.utils.filechooser.impl;

import com.zalnoren.mgui.utils.filechooser.DriveObject;
import com.zalnoren.mgui.utils.filechooser.FileObject;
import com.zalnoren.mgui.utils.filechooser.FileSystem;

import java.io.File;
import java.util.Vector;

/**
 * Default implementation for FileSystem value provider.
 *
 */
public class FileSystemImpl implements FileSystem {
    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#getSystemDrives()
     */
    public DriveObject[] getSystemDrives() {
        // listRoots is looked up reflectively, as it may be unavailable
        File[] roots = null;

        // listRoots is called by reflection, so this still runs where File lacks it. Any Throwable
        // leaves roots null, and each helper below then falls back to its own default.
        try {
            Object obj = Class.forName("java.io.File").getMethod("listRoots", (Class[]) null)
                .invoke(Class.forName("java.io.File"), (Object[]) null);

            if (obj != null) {
                roots = (File[]) obj;
            }
        } catch (Throwable e) {
        }

        // os.name is lower-cased so the prefix tests below ignore case.
        String osName = System.getProperty("os.name").toLowerCase();

        // Platforms using '/' as separator, and Windows CE, take the single-root branch. It is
        // tested before the general "windows" prefix so that Windows CE never reaches the
        // drive-letter code.
        if ((File.separatorChar == '/') || osName.startsWith("windows ce")) {
            return getUnixDrive(roots);
        } else if (osName.startsWith("windows")) {
            return getWindowsDrives(roots);
        } else if (osName.startsWith("netware")) {
            return getNetwareDrive(roots);
        } else {
            return getDefaultDrive(roots);
        }
    }

    /**
     * Gets all the drive names or the local drive
     * @param arr optional drive names
     * @return all the available drives
     */
    protected DriveObject[] getUnixDrive(final File[] arr) {
        if (arr != null) { // ok, this is easy
            int length = arr.length;
            DriveObject[] result = new DriveObject[length];

            for (int i = 0; i < length; i++) {
                // Each root becomes a drive of type 2, using the path exactly as listRoots
                // returned it.
                result[i] = new DriveObject(arr[i].getPath(), DriveObject.NON_REMOVABLE);
            }

            return result;
        }

        // Without listRoots a single "/" root is reported.
        DriveObject root = new DriveObject("/", DriveObject.NON_REMOVABLE);

        return new DriveObject[] { root };
    }

    /**
     * Gets all the drive names or the default Sys: volume
     * @param arr optional drive names
     * @return all the available drives
     */
    protected DriveObject[] getNetwareDrive(final File[] arr) {
        if (arr != null) { // ok, this is easy
            int length = arr.length;
            DriveObject[] result = new DriveObject[length];

            for (int i = 0; i < length; i++) {
                result[i] = new DriveObject(arr[i].getPath(), DriveObject.NON_REMOVABLE);
            }

            return result;
        }

        // Without listRoots only the Sys: volume is reported.
        DriveObject local = new DriveObject("Sys:\\", DriveObject.NON_REMOVABLE);

        return new DriveObject[] { local };
    }

    /**
     * Returns the drvie names for windows, either from the given drives
     * or check manually for A,B and C-Z drives
     * @param arr optional
     * @return all the available drives
     */
    // TODO : network drives
    protected DriveObject[] getWindowsDrives(final File[] arr) {
        DriveObject[] result;

        if (arr != null) { // ok, this is easy
            int length = arr.length;
            result = new DriveObject[length];

            for (int i = 0; i < length; i++) {
                String path = arr[i].getPath();

                // A: and B: get type 1 and every other root gets type 2. The fallback below uses
                // the same split.
                if (path.startsWith("A:\\") || path.startsWith("B:\\")) {
                    result[i] = new DriveObject(path, DriveObject.REMOVABLE);
                } else {
                    result[i] = new DriveObject(path, DriveObject.NON_REMOVABLE);
                }
            }
        } else { // workaround when listRoots is not available
            // check manually for files or directories [C-Z]:\\, A and B are always added
            Vector v = new Vector();

            // Only C: to Z: are probed with exists(). A: and B: are added without probing, so they
            // appear even when absent.
            for (char a = 'C'; a <= 'Z'; a++) {
                char[] path = new char[] { a, ':', '\\' };
                String drive = new String(path);
                File src = new File(drive);

                if ((src != null) && src.exists()) {
                    v.addElement(drive);
                }
            }

            // Two fixed slots come before the probed drives. If C: and D: exist, the result is A:,
            // B:, C:, D: with four entries.
            int max = v.size() + 2;
            result = new DriveObject[max];
            result[0] = new DriveObject("A:\\", DriveObject.REMOVABLE);
            result[1] = new DriveObject("B:\\", DriveObject.REMOVABLE);

            for (int i = 2; i < max; i++) {
                // i - 2 maps result slots back to the vector, which holds the found drives in
                // letter order.
                result[i] = new DriveObject((String) v.elementAt(i - 2), DriveObject.NON_REMOVABLE);
            }
        }

        return result;
    }

    /**
     * Gets the system default drive for any OS
     * @param arr optional
     * @return all the available drives
     */
    protected DriveObject[] getDefaultDrive(final File[] arr) {
        // for other OS returns the drive of the user home
        String user = System.getProperty("user.home");
        int sep = user.indexOf(File.separatorChar);
        String drive = "";

        if (sep >= 0) {
            drive = user.substring(0, sep + 1);
        } else {
            // A home path with no separator is used whole, with one separator appended.
            drive = user + File.separatorChar;
        }

        DriveObject root = new DriveObject(drive, DriveObject.NON_REMOVABLE);

        return new DriveObject[] { root };
    }

    //--------------------------------------------------------------------------
    // FILE OBJECT PROVISION & OPERATIONS
    //--------------------------------------------------------------------------

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#getFile(java.lang.String)
     */
    public FileObject getFile(final String path) {
        // A null path yields null rather than a file object.
        if (path == null) {
            return null;
        }

        return new FileObjectImpl(path);
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#getUserDirectory()
     */
    public String getUserDirectory() {
        return System.getProperty("user.dir");
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#getHomeDirectory()
     */
    public String getHomeDirectory() {
        return System.getProperty("user.home");
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#getFileSeparator()
     */
    public String getFileSeparator() {
        String separator = System.getProperty("file.separator");

        // If the property is unset, a backslash is assumed.
        return (separator == null) ? "\\" : separator;
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#createDirectory(java.lang.String)
     */
    public boolean createDirectory(final String path) {
        File f = new File(path);

        return f.mkdirs();
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#setFileName(java.lang.String, java.lang.String)
     */
    public boolean setFileName(final String oldName, final String newName) {
        File newone = new File(newName);
        File oldfile = new File(oldName);

        // renameTo reports failure by returning false, not by throwing.
        return oldfile.renameTo(newone);
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#deleteFile(java.lang.String[])
     */
    public boolean deleteFile(final String[] files) {
        // Deletion goes on past a failed file. The result is false if any delete failed, and true
        // for an empty array.
        boolean result = true;
        int size = files.length;

        for (int i = 0; i < size; i++) {
            File todelete = new File(files[i]);

            if (!todelete.delete()) {
                result = false;
            }
        }

        return result;
    }

    /**
     * @see com.zalnoren.mgui.utils.filechooser.FileSystem#deleteFile(java.lang.String)
     */
    public boolean deleteFile(final String file) {
        File todelete = new File(file);

        return todelete.delete();
    }
}
