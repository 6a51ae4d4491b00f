package com.zalnoren.mgui.utils.filechooser;

/**
 * The <code>FileSorter</code> interface.
 * 
 */
public interface FileSorter {
    
    /**
     * This method sorts the files in the default order.
     * 
     * @param fileArray is the array of FileObject. They could be directories
     * and files.
     */
    public void sort(FileObject[] fileArray);
    
    
    /**
     * This method sort the files as written in the second argument.
     * 
     * @param fileArray is the array of FileObject. They could be directories
     * and files.
     * @param what is the constant specifying the sorting criteria.
     */
    public void sort(FileObject[] fileArray, int what);
    
    
    /**
     * This method is for sorting order. If it is called with true, 
     * the returned field <code>isSortingAscending()</code> is true 
     * and the files are sorted in ascending direction.
     * 
     * @param isAscending whether the sorting is ascending.
     * @see #isSortingAscending()
     */
    public void setSortingAscending(boolean isAscending);
    
    
    /**
     * @return Is the sorting ascending or descending.
     * @see #setSortingAscending(boolean)
     */
    public boolean isSortingAscending();
    
    
    /**
     * This method sorts the files in the default order.
     * 
     * @param fileInfoArray is the array of FileInfo.
     */
    public void sort(FileInfo[] fileInfoArray);
    
    
    /**
     * This method sort the files as written in the second argument.
     * 
     * @param fileInfoArray is the array of FileInfo.
     * @param what is the constant specifying the sorting criteria.
     */
    public void sort(FileInfo[] fileInfoArray, int what);
    
}
