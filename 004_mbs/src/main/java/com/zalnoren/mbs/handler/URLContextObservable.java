package com.zalnoren.mbs.handler;

/**
 * Registers (associates) a connection context with an url.
 */
public interface URLContextObservable {
    /**
     * The same context may be registered for several data values.
     */
    public void register(ConnectionContext context, Object data);

    public void unregisterURL(Object data);
    
    public void unregisterContext(ConnectionContext context);
}
