package com.zalnoren.mgui.utils.filechooser;

/**
 * The <code>FileObject</code> interface. An object of this type could be
 * a file on the file system or directory that contains files inside.
 * 
 * @see PFileChooser
 */

public interface FileObject {


	/**
	 * The file path.
	 * 
	 * @return the path of this file.
	 */
	public String getPath();


	/**
	 * The file name.
	 * 
	 * @return the file name.
	 */
	public String getName();


	/**
	 * Tests that the given file exists on the files system.
	 * 
	 * @return true sayng if it exists.
	 */
	public boolean exists();

	
	/**
	 * Creates the directories in the path of this file
	 * that don't exist yet.
	 * 
	 * @return <code>true</code> signaling that all subdirectories are created,
	 * else returns <code>false</code>.
	 */
	public boolean mkDirs();
	
	
	/**
	 * Lists the files contained in this file.
     *
	 * @return a <code>FileObject</code> array of objects,
	 * or <code>null</code> if the current file is not a directory. 
	 * @throws <code>FileChooserException</code> if the listing fails.
	 */
	public FileObject[] list() throws FileChooserException;
	
	
	/**
	 * Method to generate list of directory files.
	 * 
     * @param filter list filter which tells "the path 
     * is acceptable or not?"
     * 
	 * @return the list of directory files.
	 */
	public FileObject[] list(FileFilter filter) throws FileChooserException;


	/**
	 * Lists the directories contained in this file.
	 * 
	 * @return a <code>FileObject</code> array of objects,
	 * or <code>null</code> if the current file is not a directory.
	 */
	public FileObject[] listDirs() throws FileChooserException;


	/**
	 * Is this representing a directory.
	 *
	 * @return the representing file is a directory.
	 */
	public boolean isDirectory();


	/**
	 * Is this a real file != directory.
	 * 
	 * @return the representing file is a file.
	 */
	public boolean isFile();


	/**
	 * Can be changed.
	 * 
	 * @return whether this file can be written to, that is it can be renamed
	 * to, removed, changed.
	 */
	public boolean canWrite();
    
	
	/**
	 * Returns the parent directory of the given path.
	 * 
	 * @return the parent path.
	 */
	public String getParent();
    
	
	/**
	 * Returns the size of the file.
	 * 
	 * @return the size of the file.
	 */
	public long length();


	/**
	 * Returns the date when this file is last modified.
	 * 
	 * @return the last modification date of this file
	 */
	public long lastModified();
	

}
