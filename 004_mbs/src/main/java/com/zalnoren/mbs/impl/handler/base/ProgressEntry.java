package com.zalnoren.mbs.impl.handler.base;

/**
 * Progress of one transfer: what is loaded (label, content type) and how many bytes of how many
 * have been read. need stays -1 while the length is unknown.
 */
public class ProgressEntry {

    public String label;
    public String type;
    public int read;
    public int need = -1;

    public ProgressEntry(String label, String type) {
        this.label = label;
        this.type = type;
    }

    public void setType(String label, String type) {
        this.label = label;
        this.type = type;
    }

    public synchronized void update(int read, int need) {
        this.read = read;
        this.need = need;
    }

}
