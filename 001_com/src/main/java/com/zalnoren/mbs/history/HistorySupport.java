package com.zalnoren.mbs.history;

public interface HistorySupport {

    /**
     * Requests are tracked by int hash; getRequestHash and acceptHash work on the same kind of
     * value.
     */
    public void addRequestHash (int requestHash);
    
    /**
     * The following functions shall be invoked by Plugin.activate 
     * HERE it shall be determined if Plugin activate is called for a History
     * or for a new session of history
     * @return the request hash
     */
    public int getRequestHash();
    public void acceptHash (int hash);
    
    
    // THE PRESENTATION INFO - timestamp, visited before, etc MUST GO TO PLUGIN SPECIFIC PART
    
    
    public boolean canGoBack  ();
    public void    back       ();
    public boolean canGoForward ();
    public void    forward    ();
    public String  getCurrent       ();
    public Object  getNext     ();
    public Object  getPrevious ();
    public void    go         (String requestURL);
    /**
     * Overload of go that moves by a relative offset instead of to a URL.
     */
    public void	   go         (int offset);
    public Object  item       (int index);
    
    
}
