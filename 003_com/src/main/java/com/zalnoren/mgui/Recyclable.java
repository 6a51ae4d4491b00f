/*
 * Lets pooled objects reset themselves as the Recycler stores and reissues them.
 */
package com.zalnoren.mgui;

public interface Recyclable {
    
    public void initCycle();
    
    public void recycle();
    
    /**
     * When true, Recycler skips both recycle() and pooling.
     */
    public boolean disableRecycle();
}
