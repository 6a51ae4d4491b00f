package com.zalnoren.mgui.utils.filechooser.impl;

import com.zalnoren.mgui.utils.filechooser.FileChooserException;
import com.zalnoren.mgui.utils.filechooser.FileFilter;
import com.zalnoren.mgui.utils.filechooser.FileObject;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * FileObject implementation.
 */
public class FileObjectImpl implements FileObject, FilenameFilter {
    /** Holds the underlying File object */
    protected File file;

    /** Filter used to accept only certain file objects */
    protected FileFilter filter;

    /**
     * Constructs a file object with given path.
     * @param path - the file path
     */
    public FileObjectImpl(final String path) {
        file = new File(path);
    }

    /**
     * Gets the path of this file.
     * @return the file path
     */
    public String getPath() {
        // The canonical form resolves "." and ".." segments. If that lookup fails, the path as
        // given is used.
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getPath();
        }
    }

    /**
     * Gets the name of this file.
     * @return the name of the file
     */
    public String getName() {
        return file.getName();
    }

    /**
     * Checks whether this file exists.
     * @return false if the file does not exist
     */
    public boolean exists() {
        return file.exists();
    }

    /**
     * Makes all the directories in this path, if there are any.
     * @return false if fails to creates all the directories
     */
    public boolean mkDirs() {
        return file.mkdirs();
    }

    /**
     * Gets the list of files that belong to this folder.
     * @return array of the files in this folder
     * @throws FileChooserException if this is not a directory of
     *         if something weird occurs while digging it
     */
    public FileObject[] list() throws FileChooserException {
        // "*" accepts every entry, files and directories alike.
        return list(new FileFilter("", "*"));
    }

    /**
     * Gets the list of the files that belong to this folder.
     * @param filter - the filter used for accepting files.
     * Note: this filters only files, but folders are accepted and returned
     * @return array of FileObjects that belong to this folder
     * @throws FileChooserException if the folder cannot be listed
     */
    public FileObject[] list(final FileFilter filter) throws FileChooserException {
        // accept reads this field while file.list runs, so it must be set before listing. Each
        // call replaces the filter left by the previous call.
        this.filter = filter;
        String[] list = null;

        try {
            // file.list returns null when this is not a directory or cannot be read. Each entry is
            // passed through accept.
            list = file.list(this);
        } catch (Error e) {
            // treated like a failed listing below
        }

        if (list == null) {
            throw new FileChooserException("Unable to list directory: " + file);
        }

        // Children are built from the canonical path when it can be resolved.
        String separator = getPath();

        // The separator is added only if it is missing, so a root such as "/" yields "/etc" rather
        // than "//etc".
        if (separator.charAt(separator.length() - 1) != File.separatorChar) {
            separator += File.separator;
        }
        // convert to FileObjects
        FileObject[] result = new FileObject[list.length];

        for (int i = 0; i < list.length; i++) {
            result[i] = new FileObjectImpl(separator + list[i]);
        }

        return result;
    }

    /**
     * Lists only the directories contained in this directory.
     * @return FileObject[] array of directories in this dir
     */
    public FileObject[] listDirs() throws FileChooserException {
        // "!" accepts directories only, and every plain file is rejected.
        return list(new FileFilter("", "!"));
    }

    /**
     * Checks whether this file is a directory.
     * @return true, if it is
     */
    public boolean isDirectory() {
        return file.isDirectory();
    }

    /**
     * Checks whether this file is a normal file.
     * @return true, if it is
     */
    public boolean isFile() {
        return file.isFile();
    }

    /**
     * Used as a filter for listing
     * @param dir - the directory of the file
     * @param name - the filename
     * @return true if it is accepted
     * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
     */
    public boolean accept(final File dir, String name) {
        String filenameFilter = filter.getExtension();
        boolean result;

        // "*" returns before any per-entry file system check. Every other filter looks up each
        // entry on disk.
        if (filenameFilter.equals("*")) {
            return true;
        }
        // the filter allows listing of all dirs, but all files are filtered
        File f = new File(dir.getPath() + File.separator + name);

        // Under any filter other than "*", directories are always accepted, so browsing into
        // subfolders keeps working.
        if (f.isDirectory()) {
            return true;
        }

        if (filenameFilter.equals("!")) {
            return false; // the filter does not allow listing of files
        }

        // NB: even if the filters are case sensitive, filenames are not
        name = name.toUpperCase();
        // Both sides are upper-cased, so ".txt" matches "README.TXT" and "notes.Txt".
        filenameFilter = filenameFilter.toUpperCase();

        // The extension text is a comma-separated list. Each token is matched as a plain suffix,
        // so ".txt,.log" accepts "a.log".
        StringTokenizer st = new StringTokenizer(filenameFilter, ",");

        // With no tokens, as for an empty extension string, every plain file is rejected.
        result = false;
        // simple check - if it ends with any of the extensions
        while (st.hasMoreTokens()) {
            String extension = st.nextToken();

            if (name.endsWith(extension)) {
                result = true;

                break;
            }
        }

        return result;
    }

    /**
     * Gets the parent of this file, if it has one
     * @return the parent directory
     */
    public String getParent() {
        return file.getParent();
    }

    /**
     * Tests if this file can be written.
     * @return true or false
     */
    public boolean canWrite() {
        return file.canWrite();
    }

    /**
     * @return a string representation of this file, i.e. the file name
     */
    public String toString() {
        return getName();
    }

    /**
     * Gets the size of this file in bytes.
     * @return size
     */
    public long length() {
        return file.length();
    }

    /**
     * Gets the time this file got modified
     * @return the modification timestamp
     */
    public long lastModified() {
        return file.lastModified();
    }
}
