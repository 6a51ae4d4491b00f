/*
 * Declares a registry that ties observers to data items and passes an argument to the registered
 * observers when notifying.
 */
package com.zalnoren.mbs.impl.handler.base;

public interface ConnectionObservable {
    public void register(ConnectionObserver observer, Object data);
    
    public void unregister(ConnectionObserver observer, Object data);

    public void unregisterObserver(ConnectionObserver observer);

    public void notifyObservers(Object arg);
}
