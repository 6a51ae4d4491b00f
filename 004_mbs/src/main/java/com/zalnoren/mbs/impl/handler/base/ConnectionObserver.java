package com.zalnoren.mbs.impl.handler.base;

/**
 * An observer for connection responses.
 */
public interface ConnectionObserver {
    /**
     * Called with one argument object; its type is up to the caller.
     */
    public void update(Object data);
}
