package com.zalnoren.mbs.impl.browser.core.render.helpers;

import java.util.Vector;

/**
 * first (push)-first (pop) queue implementation.
 * it`s not guaranteed that operations will be atomic.
 * utility pipe-like contrainer, can store object until pop`ed.
 *
 */
class Queue extends Vector{

    boolean empty(){
        return size()==0;
    }

    Object peek(){
        if (size()==0)
            return null;
        return firstElement();
    }

    synchronized Object pop(){
        if (size()==0)
            return null;
        Object head=firstElement();
        removeElementAt(0);
        return head;
    }

    synchronized Object push(Object obj){
        addElement(obj);
        return obj;
    }
}
