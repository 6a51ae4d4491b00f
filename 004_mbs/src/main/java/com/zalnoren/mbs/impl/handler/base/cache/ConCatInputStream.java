/*
 * Serves a response body as the first l bytes of one stream, usually the partly cached entity
 * file, followed by the rest of a second stream. When built from an unlocked CacheNode, it takes
 * the node's lock and appends everything read from the second stream to the entity file, so the
 * cached file grows into the full body. At the end of the second stream it reports the node loaded
 * to the context's cache support. close and closeOut release the lock only if this instance took
 * it.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.handler.CacheNode;
import com.zalnoren.mbs.handler.CacheSupport;
import com.zalnoren.mbs.handler.ConnectionContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This is Wrapper Class. It's a concatenation between file and over Inputstream.
 * It is used for retrieving the already loaded elements in the cache node and continuing
 * the reading as normal non-cached HTTP connection.
 **/
 
public class ConCatInputStream extends InputStream {
    
    ConnectionContext  context;
    
    /**
     * in1 supplies the first part and in2 the remainder.
     */
    InputStream in1, in2;
    BufferedOutputStream out;
    CacheNode cn;    
    /**
     * True only while this instance holds the node's lock; writing to the cache and unlocking both
     * depend on it.
     */
    boolean locker = false;
    /**
     * Bytes still to take from in1; a value of -1 or less sends reads straight to in2.
     */
    long l;
    int sum = 0;
    
    public ConCatInputStream(InputStream in1, InputStream in2, long l, ConnectionContext context){
        this.in1 = in1;
        this.in2 = in2;
        this.l = l;
        this.context = context;
    }
    
    public ConCatInputStream(CacheNode cn, InputStream in2, long l, ConnectionContext context)
                                        throws FileNotFoundException {
        this.cn = cn;

        // Only an unlocked node is claimed, so a second reader of a locked node reads without
        // writing to the file.
        if (!cn.isLock()) {
            cn.setLock(true);
            this.locker = true;
        }

        try {
            this.in1 = new BufferedInputStream(new FileInputStream(cn.getEntityFile()));
        } catch (FileNotFoundException e) {
            if (locker) {
                cn.setLock(false);
                locker = false;
            }
            throw e;
        }
        this.in2 = in2;
        this.l = l;
        this.context = context;
    }

    private CacheSupport getCacheSupport(){
        return context.getCacheSupport();
    }

    public int read() throws IOException{
        // With l = 1, the first call returns in1's byte and leaves l at 0. The next call reads and
        // discards one more in1 byte, drops l to -1, closes in1 and returns an in2 byte. Later
        // calls use the in2-only path below.
        if (l > -1) {
            int i = in1.read();
            if (l-- > 0 && i != -1){
                return i;
            } else {
                in1.close();
                int j = in2.read();
                
                // If this stream holds the lock, in2 bytes are appended to the entity file, so the
                // cached file grows into the full body. At the end of in2, the node is marked
                // loaded and the output is closed.
                if(cn != null && out == null && locker){
                    out = new BufferedOutputStream(new FileOutputStream(
                                cn.getEntityFile().getPath(), true));
                }

                if(out != null){
                    if (j > -1) {
                        out.write(j);
                    } else {
	                    // The end of in2 reports the node complete, so cache support adds its
	                    // size, and then the output is closed.
	                    getCacheSupport().setLoaded(cn);
                        closeOut();
                    }
                }
                
                return j;
            }
        }

        int j = in2.read();
        if(out != null){
            if (j > -1) {
                out.write(j);
            } else {
                getCacheSupport().setLoaded(cn);
                closeOut();
            }
        }
        return j;
    }

    public int read(byte[] b, int off, int len) throws IOException{
        int res;
        // With l = 10 and len = 16, in1 returns 16 bytes and l becomes -6, so the call returns 16
        // + (-6) = 10 and only the cached part counts. Because l stays negative, later calls read
        // from in2 only.
        if (l > -1){
            res = in1.read(b, off, len);
            if (res == -1) l = -1; else l -= res;

            /* still within the cached file part */
            if (l >= 0 && res != -1) return res;
            else
            if(l < 0 && res != -1){
                res += (int)l;
                sum += res;
                return res;
            }

            // Reached only when in1 has hit end of file, so the caller's buffer is filled from in2
            // in the same call.
            res = in2.read(b, off, len);

            if (out == null && cn != null && locker) {
                out = new BufferedOutputStream(new FileOutputStream(
                                cn.getEntityFile().getPath(), true));
            }
            
            if (out != null) {
                // A result of 0 or less is taken as the end of in2: the output is flushed and the
                // node reported loaded, but out stays open until close or closeOut.
                if (res > 0) {
                    out.write(b, off, res);
                } else {
                    out.flush();
                    getCacheSupport().setLoaded(cn);
                }
            }
            return res;

        } else {
            res = in2.read(b, off, len);
            if (out != null) {
                if (res > 0) {
                    out.write(b, off, res);
                } else {
                    out.flush();
                    getCacheSupport().setLoaded(cn);
                }
            }
            return res;
        }
    }

    /**
     * Releases the lock and closes the cache output before both inputs; each input is set to null,
     * so a second close skips it.
     */
    public void close()throws IOException{
        if (locker) {
            cn.setLock(false);
            locker = false;
        }

        closeOut();

        if(in1 != null){
            in1.close();
            in1 = null;
        }
        if(in2 != null){
            in2.close();
            in2 = null;
        }
        super.close();
    }

    /**
     * Clearing locker here means that after the single-byte read reaches the end of in2, no new
     * output is opened and nothing more is appended.
     */
    public void closeOut() throws IOException{
        if (locker) {
            cn.setLock(false);
            locker = false;
        }

        if(out != null){
            out.flush();
            out.close();
            out = null;
        }
    }
}
