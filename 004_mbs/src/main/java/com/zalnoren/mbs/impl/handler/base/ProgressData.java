package com.zalnoren.mbs.impl.handler.base;

import java.util.Vector;

/**
 * The transfers in progress. Connections register their ProgressEntry when a request starts and
 * unregister it when the body is read or the connection is dropped.
 */
public class ProgressData {

    public static final ProgressData pdata = new ProgressData();

    private final Vector entries = new Vector();

    public void register(ProgressEntry pe) {
        if (pe != null && !entries.contains(pe)) {
            entries.addElement(pe);
        }
    }

    public void unregister(ProgressEntry pe) {
        if (pe != null) {
            entries.removeElement(pe);
        }
    }

}
