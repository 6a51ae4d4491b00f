package com.zalnoren.mgui.utils;

import java.io.InputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Special class loader that supports zip file resources.
 * 
 */
public class ZipClassLoader extends ClassLoader {
    /**
     * Used only with allowMultiple. It maps a zip file name to the child loader that defines that
     * zip's classes.
     */
    Hashtable loaders = new Hashtable(20);
    
    boolean allowMultiple = false;    
    Vector zips;
    
    public ZipClassLoader() {
    	this(false);
    }
    
    public ZipClassLoader(boolean allowMultiple) {
    	zips = new Vector(2, 2);
    	this.allowMultiple = allowMultiple;
    }
    
    /**
     * Adds specified zip file for loading resources.
     * 
     * @param zipFile zip file instance
     */
    public void addZipFile(ZipFile zipFile) {
    	// Null and already-added zips are ignored, so a zip is searched only once.
    	if (zipFile != null && !zips.contains(zipFile)) {
    		zips.addElement(zipFile);
    	}
	}
    
    /**
     * Removes specified zip file from the loader.
     * 
     * @param zipFile the zip file instance to be removed.
     */
    public void removeZipFile(ZipFile zipFile) {
    	if (zipFile != null) {
    		zips.removeElement(zipFile);
    		loaders.remove(zipFile.getName());
    		try {
    			zipFile.close();
    		} catch (Throwable ignore) {}
    	}
	}
    
    /**
     * <P>Removes all zip files added through calls <code>addZipFile()</code>
     * and also closes them. 
     *  
     */
    public void removeAllZips() {
		// Goes backward because elements are removed while iterating.
		for (int i = zips.size() - 1; i >= 0; --i) {
			ZipFile zip = (ZipFile)zips.elementAt(i);
			zips.removeElement(zip);
			removeZipFile(zip);
		}
    }
    
    /**
     * Loads the class with the specified name.  This method
     * searches for classes in the same order as the
     * <tt>loadClass(String)</tt> method.
     */
	public synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException 
	{
        if (name == null) {
            throw new ClassNotFoundException("Class name cannot be null");
        }
    	// Class already loaded by this loader
    	Class result = findLoadedClass(name);
    	if (result != null)
    		return result;
    	
        try {	
            // The system loader is asked first, so a zip cannot replace a class on the class path;
            // its failures are ignored.
            result = findSystemClass(name);
        } catch (Exception e){}
        
    	if (result != null)
    		return result;
        
    	// This prefix also matches "javax" names; they are never looked up in the zips.
    	if (name.startsWith("java"))
			return Class.forName(name);
        
	    // Returns null, not an exception, when no zips are registered.
	    if (zips.size() == 0)
	    	return null;
	    
        String entryName = name.replace('.', '/').concat(".class");
        ZipEntry ze = null;
        InputStream data = null;
        ZipFile zf = null;
       	// The most recently added zip is searched first; the first entry found wins.
       	for (int i = zips.size() - 1; i >= 0; --i) {
       		zf = (ZipFile)zips.elementAt(i);
       		try {
       			ze = zf.getEntry(entryName);
       			if (ze != null)
       				break;
       		} catch (Throwable ignore) {}
       	}
       	
       	if (ze != null)
			try {
				data = zf.getInputStream(ze);
			} catch (Throwable ignore) {}
	    	
        if (data == null)
	    	throw new ClassNotFoundException("Could not open zip entry: " + entryName);

        ZipClassLoader cle = this;
        // Each zip gets its own child loader, cached by zip name, so the same class name can be
        // defined once per zip. Children are created without allowMultiple.
        if (allowMultiple) {
	        if ((cle = (ZipClassLoader) loaders.get(zf.getName())) != null) {
	        	StreamUtils.closeStream(data);
	        	return cle.loadClass(name, resolve);
	        }
	        cle = new ZipClassLoader();
	        cle.addZipFile(zf);
	        loaders.put(zf.getName(), cle);
        }
        
        byte[] bits = null;
        try {
            bits = StreamUtils.readData(data);
        } catch (Throwable e) {
        	throw new ClassNotFoundException("Error loading class: " +
        										e.getMessage());
        } finally {
        	StreamUtils.closeStream(data);
        }
        
        try {
	        // In multiple mode the class is defined by the child loader, not by this one.
	        result = cle.defineClass(name, bits, 0, bits.length);
	    } catch (NoClassDefFoundError e) {
	    	// fall back to the default lookup if the class cannot be defined here
			return Class.forName(name);
	    }
	    
	    if (resolve) 
	        resolveClass(result);
	    
	    try {
	    	// Marks the class as having no signers; failures are ignored.
	    	cle.setSigners(result, new Object[0]);
	    } catch (Throwable ignore) {}
	    return result;
	}
	
    /**
     * Reads data from the specified zip stream.
     * IMPORTANT: Don't forget to close the stream!
     */
    public InputStream getResourceAsStream(String name) {
        if (name == null) 
            return null;

        // Zip entry names carry no leading separator, so one leading '/' or '\' is stripped.
        if (name.startsWith("/") || name.startsWith("\\"))
            name = name.substring(1);

        return getZipInputStream(name);
    }

    protected InputStream getZipInputStream(String entryName) {
        ZipEntry entry = null;
        ZipFile zf = null;

       	// Same newest-first search as loadClass; the caller must close the returned stream.
       	for (int i = zips.size() - 1; i >= 0; --i) {
       		zf = (ZipFile)zips.elementAt(i);
       		try {
       			entry = zf.getEntry(entryName);
       			if (entry != null) {
       				return zf.getInputStream(entry);
       			}
       		} catch (Throwable ignore) {}
       	}
       	
       	return null;
    }
    
    static ZipClassLoader shared;
    
    public static synchronized ZipClassLoader getShared() {
    	// Created lazily on first use; synchronized so concurrent callers get one instance.
    	return shared == null ? shared = new ZipClassLoader() : shared;
    }

}
