package com.zalnoren.mgui.utils.filechooser;

/**
 * As the different file systems in the world can vary in structure requirements
 * a separate file system interface has been used as extension of
 * <code>FileObject</code> methods. This interface gives some useful methods to
 * support different kind of file handling procedures in <code>PFileChooser</code>
 * such as the drivers names and permanence when choosing files or making directory
 * chain on the file system.
 * 
 * @see FileObject
 */

public interface FileSystem {
    

    /**
     * Returns the system drives represented as
     * <code>DriveObject</code> instances holding their
     * name and removability status.
     * 
     * @return the system drives represented as
     * <code>DriveObject</code> instances or <code>null</code>.
     * 
     * @see DriveObject
     */
    public DriveObject[] getSystemDrives();
    
    
    /**
     * Gets a <code>FileObject</code>, representing the file
     * with the given full path.
     * 
     * @param fullPath the full path pointing to the file.
     *  
     * @return the <code>FileObject</code> to be use by its
     * <code>PFileChooser</code>.
     */
    public FileObject getFile(String fullPath);
    

    /**
     * Creates a directory with the given full path.
     * 
     * @param fullPath the full path of the directory to be created.
     * 
     * @return <code>true</code> if the directory is created succesfully
     * or <code>false</code> otherwise.
     */
    public boolean createDirectory(String fullPath);
    
    
    /**
     * Gets the user directory provided by the system for the current
     * user.
     * 
     * This implementation must be system dependent.
     * 
     * @return the user directory path.
     */
    public String getUserDirectory();

    
    /**
     * Gets the home directory for the current active user of the system.
     * 
     * @return the full path of the home directory.  
     * 
     */
    public String getHomeDirectory();

    
    /**
     * Takes <code>String</code> file separator(I.e. "\".) of the file system used on
     * that specific OS.
     * 
     * This implementation must be system dependent.
     * 
     * @return the file separator.
     */
    public String getFileSeparator();
    
    
    /**
     * Sets the name when is desired file to be renamed.
     * 
     * @param  oldName The old name.
     * @param  newName The new name.
     * @return <code>true</code> if the file receives new name succesfully
     * or <code>false</code> otherwise.
     */
    public boolean setFileName(String oldName, String newName);
    
    
    /**
     * Deletes the files and directories with the given names.
     *  
     * @param  allfNames files and directories names.          
     * @return <code>true</code> if the file deletes succesfully
     * or <code>false</code> otherwise.
     */
    public boolean deleteFile(String[] allfNames);
    
    
    /**
     * Deletes a file.
     *  
     * @param  fullName Full name of the file.                
     * @return <code>true</code> if the file deletes succesfully
     * or <code>false</code> otherwise.
     */
    public boolean deleteFile(String fullName);
    
    
}
