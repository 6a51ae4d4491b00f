/*
 * Holds one name and value pair of a stored response header. It serializes the pair as two
 * modified-UTF strings, name first, through the writeObject and readObject pair.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.impl.handler.base.BrowserExternalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One stored response header of a cache entry, written to the entry's ".h" file.
 */
public class ResHeader implements BrowserExternalizable {

    private String key;
    private String value;

    public ResHeader() {
    }

    public ResHeader(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void writeObject(DataOutputStream dos) throws Exception {
        dos.writeUTF(key);
        // A null value is written as the empty string because writeUTF rejects null, so after
        // readObject such a header has an empty value, not null.
        dos.writeUTF(value != null ? value : "");
    }

    public void readObject(DataInputStream dis) throws Exception {
        key = dis.readUTF();
        value = dis.readUTF();
    }
}
