package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.impl.handler.base.BrowserExternalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Index of a cache: URL to CacheNodeImpl (or entity name to URL). The URL index is stored in the
 * "cacheindex" file as a count followed by each URL and its node record.
 */
class BDictionary extends Hashtable {

    private final CacheSupportImpl cache;

    BDictionary(CacheSupportImpl cache) {
        this.cache = cache;
    }

    public synchronized void writeObject(DataOutputStream dos) throws Exception {
        dos.writeInt(size());
        for (Enumeration e = keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            dos.writeUTF(key);
            ((BrowserExternalizable) get(key)).writeObject(dos);
        }
    }

    public synchronized void readObject(DataInputStream dis) throws Exception {
        int n = dis.readInt();
        for (int i = 0; i < n; i++) {
            String key = dis.readUTF();
            CacheNodeImpl cn = new CacheNodeImpl(cache);
            cn.readObject(dis);
            put(key, cn);
        }
    }
}
