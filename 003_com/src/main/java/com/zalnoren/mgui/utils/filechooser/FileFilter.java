package com.zalnoren.mgui.utils.filechooser;

/**
 * The <code>FileFilter</code> simple class implementation.
 */

public class FileFilter {

    /** The Filter description. */
    protected String filterDescription;

    /** The Filter acceptable file extension. */
    protected String fileExt;


    /**
     * Constructs a filter.
     * 
     * @param  filterDescription The filter description. This description is
	 *                           predicted to be shown to the user in the
	 *                           list of available filters.
     * @param  fileExt The file extention.
     */
    public FileFilter(String filterDescription, String fileExt) {
        // Both values are stored unchecked, and either may be null.
        this.filterDescription = filterDescription;
        this.fileExt = fileExt;
    }


    /**
     * Returns the filter description.
     *
     * @return the filter description.
     */
    public String getDescription() {
        return filterDescription;
    }


    /**
     * Returns the extention of files matched by this filter.
     * 
     * @return the file extension.
     */
    public String getExtension() {
        return fileExt;
    }

	
	/**
     * Returns the filter description.
	 */
    public String toString() {
        // The description doubles as the display text wherever the filter is converted to a
        // string.
        return filterDescription;
    }


}
