/*
 * Manages an on-disk HTTP cache: a folder of entry files plus an index file, mirrored in memory by
 * two dictionaries. urlIndex maps each URL to its CacheNode, and fileIndex maps entry and header
 * file names back to the URL, so files found on disk during eviction can be traced to their index
 * entries. The constructor creates the folders, loads the index, drops nodes whose files are gone,
 * measures the folder and evicts if it is over the configured limit. setLoaded adds a finished
 * entry's size to the running total and triggers eviction. writeCacheIndex persists urlIndex, and
 * stopAll and dispose call it before releasing an instance.
 */
package com.zalnoren.mbs.impl.handler.base.cache;

import com.zalnoren.mbs.handler.CacheNode;
import com.zalnoren.mbs.handler.CacheSupport;
import com.zalnoren.mbs.handler.ConnectionContext;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Cache Manager for cache entries, cache folders, cache entry and cache folder
 * size monitoring.
 **/
public class CacheSupportImpl implements CacheSupport {

    /**
     * Set from handler.http.exceptions; when true, exceptions while reading or writing the index
     * print stack traces.
     */
    public static final boolean DUMP;

    private static final boolean CACHE_DUMP;
    static {
        DUMP = Boolean.getBoolean("handler.http.exceptions");
        CACHE_DUMP = Boolean.getBoolean("handler.cache.debug");
    }

    //last generated entry name, kept increasing so names stay unique
    private long ctms;

    //Cache URL index
    private BDictionary urlIndex;
    //Cache File index needs for storage management
    private BDictionary fileIndex;

    /**
     * The "cacheindex" file in the cache folder, set by createCacheDirs or by deleteCacheDir.
     */
    private File indexFile;

    private ConnectionContext context;

    /**
     * The "entries" subfolder, holding body files and their ".h" header files; null after stop or
     * dispose.
     */
    protected File cacheEntityDir;

    /**
     * Running byte total for the entries folder, adjusted on every deletion and in setLoaded; a
     * negative value makes checkCacheSize measure the folder again.
     */
    private long cacheSize;

    /**
     * Set only when the cache folder cannot be created; nothing in this class clears it.
     */
    private boolean corrupted;

    /**
     * Instances register in the constructor and leave in stop or dispose, so stopAll can save and
     * stop each live one.
     */
    private static Vector allInstances = new Vector(3);

    /**
     * Create Cache Support object and init all from persistent state
     */
    public CacheSupportImpl(ConnectionContext context) {
        // The order below matters: the folders and indexFile must exist before readCacheIndex, and
        // checkURLIndex needs both indexes filled.
        this.context = context;

        createCacheDirs();
     
	    readCacheIndex();
        checkURLIndex();
        // The size is measured from disk, so it also counts files that the index no longer refers
        // to.
        cacheSize = getCacheSizeDir();
        checkCacheSize();
        allInstances.addElement(this);
    }

    /**
     * Cuts the path at whichever of '/' or '\\' comes last: "a/b\\c" gives "a/b". A bare name with
     * neither separator returns null.
     */
    private static File getParentFolder(File file){

	    String path = file.getPath();
	    int lastSlash = path.lastIndexOf('/');
	    int lastBackslash = path.lastIndexOf('\\');
	    lastSlash = (lastBackslash>lastSlash?lastBackslash:lastSlash);
	    if(lastSlash==-1) return null;
	    
	    return new File(path.substring(0,lastSlash));
    }

    /**
     * Tries mkdir, and if that fails, creates the parents recursively and retries. Errors are
     * printed, not thrown, so callers must check exists() afterwards, as createCacheDirs does.
     */
    private static void createFolder(File file){
	    try{
		    if (file.exists()) return;
		    boolean created = file.mkdir();
		    if(CACHE_DUMP) System.out.println("  try creating file " + file.getAbsolutePath());
		    if(!created){
			    String path = file.getPath();
			    File parent = getParentFolder(file);
			    if(parent!=null){
				    createFolder(parent);
				    created = file.mkdir();
			        if(CACHE_DUMP) System.out.println((!created?"NOT ":"") + "created " + path);
			    } else {
			        if(CACHE_DUMP) System.out.println("no more parent folders of " + path);
			    }
			}			
	    } catch(Throwable t){
	        t.printStackTrace();
        }
    }

    public void createCacheDirs(){
        File cacheDir = getCacheDir();
        createFolder(cacheDir);
        // This only flags the cache as corrupted; the paths below are still set, so later calls do
        // not meet null fields.
        if(!cacheDir.exists()){
            String message = "CACHE Cannot create folder " + cacheDir.getAbsolutePath();
	        if (CACHE_DUMP) System.out.println(message);
	        corrupted = true;
        }

        indexFile = new File(cacheDir, "cacheindex");
        cacheEntityDir = new File(cacheDir, "entries");
        cacheEntityDir.mkdir();//entity dir
    }

    private File getCacheDir(){
        return context.getFile(ConnectionContext.CACHE_FOLDER);
    }

    /**
     * Create Cache Node or get Appropriate one
     */
    public synchronized CacheNode addNode(String url) {
        // The indexes are null after stop or dispose. Adding then wipes the disk cache and starts
        // with empty indexes, and deleteCacheDir rebuilds cacheEntityDir if stop cleared it.
        if(urlIndex == null || fileIndex == null) {
            deleteCacheDir();
            urlIndex = new BDictionary(this);
            fileIndex = new BDictionary(this);
        }

        CacheNode cn;
        // An existing node for the URL is returned unchanged, so adding the same URL twice yields
        // one entry.
        if ((cn = (CacheNode)urlIndex.get(url)) != null) return cn;

        String eName = getEName();
        String hName = getHName(eName);

        cn = new CacheNodeImpl(eName, this);
        urlIndex.put(url, cn);
        // Both the body name and the header name map back to the URL, so eviction by either file
        // name can find the node.
        fileIndex.put(eName, url);
        fileIndex.put(hName, url);
        
        if(CacheSettings.autoStore) writeCacheIndex();
        
        return cn;
    }

    /**
     * Names come from the clock but are forced to rise strictly: if ctms is 1000 and the clock
     * still reads 1000 or has gone back, the name is 1001. The synchronized addNode is its only
     * caller.
     */
    private String getEName(){
        long time = System.currentTimeMillis();
        long l = (ctms >= time)?ctms + 1:time;
        ctms = l;

        return String.valueOf(ctms).intern();
    }

    public String getHName(String eName){
        return eName.concat(".h").intern();
    }

    public CacheNode getNode(String url) {
        if (urlIndex == null) {
            return null;
        }
        return (CacheNode)urlIndex.get(url);
    }

    /**
     * Returns the part of the node's entry name after its last '/', so "sub/1700" gives "1700";
     * checkURLIndex uses the result as a fileIndex key.
     */
    public String getURL(CacheNode cn){
        String fileName = cn.getEntityName();
        int i;
        if ( (i = fileName.lastIndexOf('/')) != -1){
            fileName = fileName.substring(i + 1);
        }
        return fileName.intern();
    }

    /**
     * Any node already stored for the URL is deleted first, files and size included, before the
     * new node takes its place.
     */
    public synchronized void setNode(String url, CacheNode cn){
        deleteURL(url);
        urlIndex.put(url, cn);
    }

    private long getCacheLimit(){
        return context.getLong(ConnectionContext.CACHE_LIMIT_B);
    }

    /**
     * delSize is the room left under the limit: with a limit of 1000 and a size of 1200 it is
     * -200, so deleteCacheSize is asked for 200.
     */
    private synchronized void checkCacheSize(){
        if(cacheSize < 0){
            cacheSize = getCacheSizeDir();
        }
        long delSize = getCacheLimit() - cacheSize;
        if(delSize < 0){
            if(CACHE_DUMP){
                System.out.println("CACHE DELETE when size is " + cacheSize +
                    " bytes, the limit is " + getCacheLimit() + " bytes");
            }
            //We delete more elements in order to get down to 80% of the limit.
            deleteCacheSize( -delSize);
        }
    }

    /**
     * Asked for 200 with a limit of 1000, it aims to free 200 + 200 = 400 bytes. Files are taken
     * in File.list order, which is unspecified. A header file that directly follows its own body
     * file is skipped, because deleting the body through the index already removed it.
     */
    private void deleteCacheSize(long size){

        // The compound assignment truncates the double back to long: a limit of 1001 adds 200, not
        // 200.2.
        size += getCacheLimit() * 0.2;
        String[] l = cacheEntityDir.list();
        String eName = null;
        for(int i = 0; (size > 0 && i < l.length); i++){
            if(eName != null && l[i].equals(eName.concat(".h"))){
                continue;
            }else{
                eName = l[i];
            }
            size -= deleteFile(eName);
        }
        // If the listing runs out before enough is freed, the index file is removed and the
        // running total reset to zero.
        if(size > 0){
            indexFile.delete();
            cacheSize = 0;
            return;
        }
    }

    /**
     * Everything from the first '.' on is cut to get the entry name, so "1700.h" resolves to
     * "1700". An indexed name is deleted through deleteURL, which removes both files. Otherwise,
     * or if that freed nothing, only this file is deleted; the result is its length, or 0 if the
     * delete fails.
     */
    protected long deleteFile(String fileName){

        if (CACHE_DUMP) System.out.println("call Delete file");
        long l;
        //Delete if exists an object, and remove from both indexes

        String fName = fileName;

        int i;
        if((i = fileName.indexOf('.')) != -1){
            fName = fileName.substring(0, i);
        }

        String url = (String)fileIndex.get(fName);
        if(url != null){
            l = deleteURL(url);
            if(l > 0) return l;
        }

        File f = new File(cacheEntityDir, fileName);
        fileIndex.remove(fileName);

        l = f.length();
        if(f.delete()){
            if (CACHE_DUMP) System.out.println("CACHE FILE Deleted " + l + " bytes from " + fileName + ", URL: " + url);
            cacheSize -= l;
            return l;
        }else{
            if (CACHE_DUMP) System.out.println("CACHE FILE CANNOT Delete " + fileName + ", URL: " + url);
            return 0;
        }
    }

    /**
     * Removes the node from urlIndex and its body name from fileIndex, then deletes the header and
     * the body. Each file's length is counted only if its delete succeeds, and lengths are read
     * first because a deleted file reports 0.
     */
    public synchronized long deleteURL(String key){
        if (CACHE_DUMP) System.out.println("call Delete url");

        CacheNode cn = (CacheNode)urlIndex.get(key);
        long res = 0, el = 0, hl = 0;
        File ef = null, hf = null;

        if(cn != null){
            hl = (hf = cn.getHeaderFile()).length();
            el = (ef = cn.getEntityFile()).length();

            urlIndex.remove(key);
            fileIndex.remove(ef.getName());
            if(hf.delete()) res = hl;
            if(ef.delete()) res += el;

            if (CACHE_DUMP) System.out.println("CACHE URL Deleted " + res + " bytes from " + cn.getEntityName() + ", URL: " + key);

            cacheSize -= res;
            return res;
        }else{
            if (CACHE_DUMP) System.out.println("CACHE URL CANNOT Delete " + key);
            return 0;
        }
    }

    /**
     * Called by CacheNodeImpl when it removes its own files; it changes only the total and does
     * not check the limit.
     */
    protected void decreaseSize(long bytes){
        cacheSize -= bytes;
        if (CACHE_DUMP) System.out.println("Decrease cache size with " + bytes + "bytes, and now is " +  cacheSize);
    }

    /**
     * Adds both file lengths once the body is complete, then marks the node and runs eviction,
     * which may delete this same node if it pushes the cache over the limit.
     */
    public synchronized void setLoaded(CacheNode cn){
        if(cn != null){
	        long contentLength = cn.getEntityFile().length();
	        long headerLength = cn.getHeaderFile().length();
	        if (CACHE_DUMP) System.out.println("append contentLength " + contentLength + ", headerLength " + headerLength + " from " + cn.getEntityName() + ", URL: "+fileIndex.get(cn.getEntityName()));
	        cacheSize += contentLength + headerLength;
	        if (CACHE_DUMP) System.out.println("current cache size " + cacheSize);

	        // A repeat call is only reported, under debug; the lengths above have already been
	        // added again.
	        if(cn.isLoaded()) {
				String fName = cn.getEntityName();
		        if (CACHE_DUMP) System.out.println("PROBLEM already loaded node "+fName+" from "+fileIndex.get(fName));
	       	  	if (CACHE_DUMP) Thread.dumpStack();
	       	}
		    cn.setLoaded(true);
	        checkCacheSize();
	        if (CACHE_DUMP) dumpCacheSize();
        }
    }

    /**
     * Sums the lengths of the files directly inside the entries folder; a missing or unreadable
     * folder gives 0.
     */
    private long getCacheSizeDir(){
        long n = 0;
        String[] lf = cacheEntityDir.list();
        if(lf != null){
            for(int i = 0; i < lf.length; i++){
                n += new File(cacheEntityDir, lf[i]).length();
            }
        }
        if (CACHE_DUMP) System.out.println("CACHE current size in bytes "+n);
        return n;
    }

    /**
     * Drops each node whose header or body file is missing; the URL to remove is looked up in
     * fileIndex by the node's last entry-name segment.
     */
    private void checkURLIndex(){
        boolean change = false;
        Enumeration e = urlIndex.elements();
        CacheNode cn;
        while(e.hasMoreElements()){
            cn = (CacheNode)e.nextElement();
            if(!cn.getHeaderFile().exists() || !cn.getEntityFile().exists()){
	            urlIndex.remove((String)fileIndex.get(getURL(cn)));
	            change = true;
            }
        }
    }

    /**
     * Delete all stored Cache entries
     */
    public synchronized void deleteCacheDir(){
        try{
            // cacheEntityDir is rebuilt if stop or dispose cleared it, so this can still run after
            // the indexes were released.
            if(cacheEntityDir == null){
                File cacheDir = getCacheDir();
                createFolder(cacheDir);
                
                indexFile = new File(cacheDir, "cacheindex");
                cacheEntityDir = new File(cacheDir, "entries");
                cacheEntityDir.mkdir();//entity dir
            }

            String[] list = cacheEntityDir.list();
            if(list != null){
                for(int i = 0; i < list.length; i++){
                    (new File(cacheEntityDir, list[i])).delete();
                }
            }

            indexFile.delete();
            cacheSize = 0;
            if (urlIndex != null) {
                urlIndex.clear();
            }
            System.out.println("Cache Deleted!");
        } catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Read Entry index from persistent state
     */
    private void readCacheIndex() {
        // The index file holds only urlIndex; fileIndex is rebuilt from it below. With no index
        // file, or on any read error, the whole entries folder is deleted so that disk and index
        // start out matching.
        if (urlIndex != null) {
            urlIndex.clear();
        } else {
            urlIndex = new BDictionary(this);
        }
        if (fileIndex != null) {
            fileIndex.clear();
        } else {
            fileIndex = new BDictionary(this);
        }
        String key,value;
        try {
            if(indexFile.exists()){
	            DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(indexFile)));
	            try {

	            urlIndex.readObject(dis);

                Enumeration e = urlIndex.keys();
                int i;
                while(e.hasMoreElements()){
                    key = (String) e.nextElement();
                    value = ((CacheNode)urlIndex.get(key)).getEntityName();

                    if ( (i = value.lastIndexOf('/')) != -1){
                        value = value.substring(i + 1);
                    }
                    
                    // Only the body name is mapped here, whereas addNode maps the header name as
                    // well.
                    fileIndex.put(value, key);
                }
	            } finally {
	                dis.close();
	            }
			} else {
		        if(CACHE_DUMP) System.out.println("CACHE WARNING: NO CACHE INDEX FILES");
    		    indexFile.delete();
                deleteCacheDir();
			}
        } catch(Exception e){
        	if (DUMP) e.printStackTrace();
            deleteCacheDir();
            // Fresh dictionaries replace any partly read ones, since urlIndex.readObject may have
            // failed midway.
            urlIndex = new BDictionary(this);
            fileIndex = new BDictionary(this);
        }
    }

    /**
     * Write Entry Index to persistent state
     */
    public boolean writeCacheIndex(){
        if (CACHE_DUMP) System.out.println("CACHE SAVING index files ... ");
        // True only when urlIndex was written and the stream closed without an exception; with
        // urlIndex null, as after stop, nothing is written and false is returned.
        boolean b = false;

        if (urlIndex != null) {
            try{
	            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(indexFile)));
	            try {

	            urlIndex.writeObject(dos);

	            dos.flush();
	            } finally {
	                dos.close();
	            }
			    b = true;
	        } catch(Exception e){
        	    if (DUMP) e.printStackTrace();
			}
        }
        if (CACHE_DUMP) System.out.println("CACHE SAVED index files!");
        return b;
    }

    public File getEntityCacheDir(){
        return cacheEntityDir;
    }

    public String toString(){
        return urlIndex.toString();
    }

    /**
     * Releases the indexes without saving; afterwards getNode returns null and addNode wipes the
     * disk cache and starts over.
     */
    public void stop(){
        urlIndex = null;
        fileIndex = null;
        cacheEntityDir = null;
        
        allInstances.removeElement(this);
    }

    public static void stopAll(){
    	// Runs backwards because stop removes each instance from allInstances while the loop is
    	// still going.
    	for (int i = allInstances.size()-1; i >= 0; i--) {
    		CacheSupportImpl instance = (CacheSupportImpl)allInstances.elementAt(i);
    		instance.writeCacheIndex();
    		instance.stop();
    	}
    }

    /**
     * Builds one row per indexed URL: the loaded flag as T or F, the entry name, the body length,
     * and the escaped URL as both link target and text. It needs urlIndex, so it must not run
     * after stop or dispose.
     */
    public String getContentAsHTML() {
        StringBuffer sb = new StringBuffer();
        sb.append("<TABLE border='1'>");
        sb.append("<tr><td class='nameh'><strong>L</strong></td>");
        sb.append("<td class='nameh'><strong>Filename</strong></td>");
        sb.append("<td class='sizeh' align='right'><strong>Size</strong></td>");
        
        sb.append("<td class='addressh'><strong>Address</strong></td></tr>");
        
        Enumeration e = urlIndex.keys();

        while(e.hasMoreElements()) {
            String url = (String)e.nextElement();
            CacheNode cn = (CacheNode) urlIndex.get(url);
            
            sb.append("<TR>");
            sb.append("<td class='name'>").append((cn.isLoaded())?"T":"F").append("</td>");
            sb.append("<td class='name'>").append(cn.getEntityName()).append("</td>");
            sb.append("<TD class='size' align='right'>").append(cn.getEntityFile().length())
                .append("</TD>");
            sb.append("<TD class='address' width=100%>" +
            		"<a href='").append(escapeHtml(url)).append("'>").append(escapeHtml(url)).append("</a></TD>");
            sb.append("</TR>");
        }
        sb.append("</TABLE>");

        return sb.toString();
    }

    /**
     * Escapes HTML special characters so a cached address cannot inject markup
     */
    private static String escapeHtml(String s){
        // Each of the five markup characters becomes its entity, so a URL containing a quote
        // cannot close the href attribute early.
        if(s == null) return null;
        StringBuffer sb = new StringBuffer(s.length());
        for(int i = 0; i < s.length(); i++){
            char c = s.charAt(i);
            switch(c){
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public boolean isCorrupted() {
        return corrupted;
    }

    /**
     * Simple debug function which print actual cache size
     */
    public void dumpCacheSize(){
	    System.out.println("[Cache Size] : cacheSize="+cacheSize+" : actualCacheSize="+getCacheSizeDir());
    }
    
    /**
     * Saves the index, deregisters, then empties and drops every reference, including the context;
     * calls that reach the context, such as createCacheDirs, cannot be made afterwards.
     */
    public void dispose() {
        writeCacheIndex();
        allInstances.removeElement(this);
        
        // The indexes are null when the handler bundle's stopAll has stopped this cache first.
        if (urlIndex != null) urlIndex.clear();
        urlIndex = null;
        if (fileIndex != null) fileIndex.clear();
        fileIndex = null;
        indexFile = null;
        cacheEntityDir = null;
        
        this.context = null;
    }

}
