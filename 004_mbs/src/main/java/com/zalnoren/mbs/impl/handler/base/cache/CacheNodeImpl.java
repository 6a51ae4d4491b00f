/*
 * Holds one cache entry's identity and HTTP response metadata, and persists that metadata next to
 * the cached body. Headers go in a file named after the entry name plus ".h" inside the owning
 * cache's entity directory. saveHeaders writes them and loadHeaders reads them back in the same
 * order: response code, response message, header count, then each ResHeader. writeObject and
 * readObject carry only the entry name, the loaded flag and the redirect address, for the cache
 * index. The lock and validating flags live only in memory and are set and cleared by callers.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.handler.CacheNode;
import com.zalnoren.mbs.handler.CacheSupport;
import com.zalnoren.mbs.impl.handler.base.BrowserExternalizable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Vector;

/**
* Simple Index Node which contains information about file in cache storage
**/
public class CacheNodeImpl implements BrowserExternalizable, CacheNode {

    /**
     * Owning cache: it supplies the entity directory for both files and takes size decreases.
     */
    private CacheSupport cacheSupport;

    /**
     * Kept in the index through writeObject/readObject, so a reloaded node remembers whether its
     * body was complete.
     */
    private boolean loaded;
    //identity
    private String eName;

    /**
     * Null when no redirect is recorded; the index stores it as an empty string and readObject
     * turns that back into null.
     */
    private String redirectedURL;

    private int responseCode;

    private String responseMessage;

    /**
     * Not written by writeObject, so a node read back from the index starts unlocked.
     */
    private boolean lock = false;

    private boolean nowValidating;

    /**
     * Read once at class load from the handler.cache.debug system property; it only gates
     * diagnostic prints.
     */
    public static final boolean CACHE_DUMP;
    static{
        CACHE_DUMP = Boolean.getBoolean("handler.cache.debug");
    }

    /**
     * Leaves eName null, so readObject must run before any file method, since each one
     * concatenates onto eName.
     */
    protected CacheNodeImpl(CacheSupport cacheSupport){
        this.cacheSupport = cacheSupport;
    }
    
    protected CacheNodeImpl(String entityName, CacheSupport cacheSupport) {
        eName = entityName;
        loaded = false;
        this.cacheSupport = cacheSupport;
    }
    
    private CacheSupport getCacheSupport(){
        return this.cacheSupport;
    }

    /**
    * get Headers
    */
    public Vector loadHeaders() {

        File hFile = null;
        Vector resHeaders = null;
        DataInputStream dis = null;
        try
        {
            hFile = new File(getCacheSupport().getEntityCacheDir(),
                               eName.concat(".h"));
            
            // A missing header file throws here and lands in the catch below, which then returns
            // null.
            dis = new DataInputStream(new FileInputStream(hFile));
            // The read order must match saveHeaders exactly: code, message, count, then each
            // header.
            responseCode = dis.readInt();
            responseMessage = dis.readUTF();
            int size = dis.readInt();
           
            resHeaders = new Vector(size);
            ResHeader rh = null;
            for(int i = 0; i < size; i++) {
                rh = new ResHeader();
                rh.readObject(dis);
                resHeaders.addElement(rh);
            }
            dis.close();
            
            return resHeaders;
        }catch(Exception ioe) {
            if(CACHE_DUMP) {
                System.out.println("WARRNING : File " + eName + ".h" + " miss from cache storage");
            }
            return resHeaders;
        }finally {
            // On the failure path this is the only close; on success the stream was closed above,
            // and any exception from closing again is ignored.
            if(dis != null) {
                try {
                    dis.close();
                }catch(Exception ce) {
                }
            }
        }
    }
    
    /**
    * save Headers
    */
    public void saveHeaders(Vector headers) throws Exception{

        DataOutputStream dos;
        // The cast requires the owner to be a CacheSupportImpl, because createCacheDirs is called
        // on it.
        CacheSupportImpl cache = (CacheSupportImpl)getCacheSupport();
            try{
                File hFile = new File(cache.getEntityCacheDir(),
                               eName.concat(".h"));

                dos = new DataOutputStream(new FileOutputStream(hFile));
            }catch(FileNotFoundException fne){
                cache.createCacheDirs();
                
                File hFile = new File(cache.getEntityCacheDir(),
                               eName.concat(".h"));

                dos = new DataOutputStream(new FileOutputStream(hFile));
            }

            boolean saved = false;
            try {
            dos.writeInt(responseCode);

            // writeUTF rejects null, so a missing message is stored, and kept in the field, as an
            // empty string.
            if(responseMessage == null) {
                responseMessage = "";
            }
            dos.writeUTF(responseMessage);

            int size = headers.size();
            dos.writeInt(size);
            ResHeader rh = null;
            for(int i = 0; i < size; i++) {
                rh = (ResHeader)headers.elementAt(i);
                rh.writeObject(dos);
            }
            // Set only after every header is written, so any exception above leaves it false.
            saved = true;
            } finally {
                dos.close();
                // A failed write removes the partial header file, so no truncated file is left for
                // loadHeaders; the exception still propagates.
                if(!saved) {
                    getHeaderFile().delete();
                }
            }
    }
    
    //with file functions
    public File getHeaderFile(){

        return new File(getCacheSupport().getEntityCacheDir(),
                           eName.concat(".h"));
    }

    public File getEntityFile(){
        return new File(getCacheSupport().getEntityCacheDir(), eName);
    }

    //with getters and setters
    public String getEntityName() {
        return eName;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }
    
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Each length is read before the delete, because a deleted file reports length 0. Both the
     * body and the header lengths are subtracted from the cache total.
     */
    protected void decrementCacheSize(){

        if(CACHE_DUMP) {
            System.out.println("SET LOADED FALSE when already loaded for the file " + this);
        }

        long el = getEntityFile().length();
        if(CACHE_DUMP) {
            System.out.println("CACHE NODE decrease size with " + el + " bytes for content");
        }
        getEntityFile().delete();
        ((CacheSupportImpl)cacheSupport).decreaseSize(el);
        long hl = getHeaderFile().length();
        if(CACHE_DUMP) {
            System.out.println("CACHE NODE decrease size with " + hl + " bytes for headers");
        }
        ((CacheSupportImpl)cacheSupport).decreaseSize(hl);
    }
    
    /**
     * Index record layout: entry name, loaded flag, then the redirect address, with an empty
     * string for none.
     */
    public void writeObject(DataOutputStream dos) throws Exception{
        dos.writeUTF(eName);
        dos.writeBoolean(loaded);
        if(redirectedURL == null) redirectedURL = "";
        dos.writeUTF(redirectedURL);
    }
    public void readObject(DataInputStream dis) throws Exception{
        // Backslashes become '/', so CacheSupportImpl, which splits entry names on '/', also
        // handles names stored with Windows separators.
        eName = dis.readUTF().replace('\\', '/');
        loaded = dis.readBoolean();
        redirectedURL = dis.readUTF();
        if(redirectedURL.length() == 0) redirectedURL = null;
    }

    public String toString(){
        return "{" + eName + ":" + loaded +"}";
    }

    public boolean isLock() {
        return lock;
    }

    public void setLock(boolean lock) {
        this.lock = lock;
    }
    
    public void setRedirectedURL(String url){
        redirectedURL = url;
    }
    
    public String getRedirectedURL(){
        return redirectedURL;
    }
    
    public void setValidating(boolean value) {
        this.nowValidating = value;
    }
    
    public boolean isValidating() {
        return nowValidating;
    }
}
