package com.zalnoren.mgui.utils.filechooser;

/**
 * The <code>FileInfo</code> class represents a structure
 * that holds information about a single file.
 * The information provided with such a structure refers to the name,
 * size, type, and the time modified.
 */
public class FileInfo {

	/** Is this representing a directory (false otherwise). */
	public boolean isDirectory;

	/** The file's name. */
	public String name;

	/**
	 * The date of the last modification of the file.
	 */
    public long lastModified;

	/** The size of the file. */
	public long size;
	
	/** The <code>FileObject</code> representing the file. */
    public FileObject file;

	
	/**
	 * Constructs a FileInfo structure from the given parameters.
	 *
	 * @param file the FileObject that is represented by this instance.
	 * @param name the name of the file.
	 * @param size the size of the file.
	 * @param isDirectory is this representing directory.
	 * @param lastModified the date of the last modification of the file.
	 */
	public FileInfo(FileObject file, 
					String name, 
					long size, 
					boolean isDirectory, 
					long lastModified) {
        // The values are a snapshot taken at construction. They are not re-read from file, so they
        // can go stale if the file changes.
        this.file = file;
		this.name = name;
		this.size = size;
		this.isDirectory = isDirectory;
		this.lastModified = lastModified;
	}
}
