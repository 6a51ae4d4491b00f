package com.zalnoren.mbs.browser.plugins;

public interface Bookmarks {
    /**
     * Bookmarks are addressed by their position in this list. Update, remove and move take that
     * index and report failure as false.
     */
    BookmarksItem[] getBookmarksList();

     /*
      * Adds a new bookmark item to the current list of bookmarks
      * @param title the new bookmark title
      * @param URL the new bookmark URL
      */
    void addBookmark(String title, String URL);
    
    /*
     * Updates the pointed by <code>index</code> bookmarks item
     * @param index the index of the updating item
     * @param title the new title to be set
     * @param URL the new URL to be set
     * @return if the update was successful
     */
    boolean updateBookmark(int index, String title, String URL);

    /*
     * Removes the pointed by <code>index</code> bookmarks item from the bookmark list    
     * @param index the index of the removing item
     * @return the removal result
     */
    boolean removeBookmark(int index);

    /**
     * Moves the pointed by <code>index</code> bookmarks item one position up    
     * @param index the index of the moving item
     * @return the success of the operation
     */    
    boolean moveBookmarkUp(int index);

    /**
     * Moves the pointed by <code>index</code> bookmarks item one position down    
     * @param index the index of the moving item
     * @return the success of the operation
     */    
    boolean moveBookmarkDown(int index);
}
