package com.zalnoren.mbs.impl.browser.core.render.helpers;

import com.zalnoren.mbs.impl.handler.base.HandlerFactory;
import com.zalnoren.mbs.impl.handler.base.ParseURL;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The BrowserClassLoader class is responsible for loading/getting applet
 * classes and getting resource images/urls.
 */
public class BrowserClassLoader extends ClassLoader {
    public final static boolean APPLET_DEBUG=Boolean.getBoolean("browser.general.applet.debug");
    public final static boolean LOADER_DEBUG=Boolean.getBoolean("browser.general.applet.loader.debug");
    public final static boolean CLASS_DEBUG=Boolean.getBoolean("browser.general.applet.classes.debug");

    /** the threadGroup of this class loader */
    BrowserAppletThreadGroup threadGroup;

    /** the server applet class loaded from */
    private URL codebase;
    private String[] archiveList;

    /** URLs of the already loaded jar files */
    private Hashtable loadedJarFiles;

    /** jarRAMDisk cached resources from jar(archives) */
    private Hashtable jarRAMDisk;

    /** cached applet images */
    private Hashtable imageCache;

    public static boolean jarCachingEnabled=true;

    public String toString(){
        if (codebase==null)
            return super.toString().concat("<null>");
        else  return super.toString().concat("<").concat(codebase.toString()).concat(">");
    }

    /**
     * Return an InputStream for reading the resource from the codebase URL.
     * @param  resourceName Resource name.
     */
    private InputStream getResourceAsStreamFromURL(String resourceName){
        if (LOADER_DEBUG)
            System.out.println("getResourceAsStreamFromURL "+resourceName);

        URL url=null;
        InputStream ret=null;
        
        try{
            url=ParseURL.makeURL(codebase,resourceName);
        }catch(MalformedURLException ex){
            handleURLExc(ex,resourceName);
            return null;
        }

        // get/load resource from url
        try{
              ret=url.openStream();
        }catch(Exception ex){
            handleURLExc(ex,url.toString());
            ret=null;
        }
        return ret;
    }

    /**
     * Return an InputStream for reading the resource.
     * @param  resource Resource name.
     */
    public InputStream getResourceAsStreamFromJar(String resource){
        if (LOADER_DEBUG)
            System.out.println("getResourceAsStreamFromJar "+resource);
        String resourceName=new String(resource);
        URL url=null;
        
        try{ // use url plus resource as cache location
            url=ParseURL.makeURL(codebase,resourceName);
        }catch(MalformedURLException ex){
            handleURLExc(ex,resourceName);
            return null;
        }

        byte[] data=(byte[]) jarRAMDisk.get(url);
        if (data!=null)
            return new BufferedInputStream(new ByteArrayInputStream(data));
        return null;
    }

    /**
     * Return an InputStream for reading the resource.
     * @param  resource Resource name.
     */
    public InputStream getResourceAsStream(String resource){
        if (LOADER_DEBUG)
            System.out.println("getResourceAsStream "+resource);

        InputStream ret=ClassLoader.getSystemResourceAsStream(resource);
        if (ret!=null)
            return ret;

        ret=getResourceAsStreamFromJar(resource);
        if (ret!=null)
            return ret;

        ret=getResourceAsStreamFromURL(resource);
        return ret;
    }

    /**
     * Finds the resource with the specified name on the URL search path. The
     * name of a resource is a "/"-separated path name that identifies the
     * resource.
     *
     * @param name The resource name
     * @return loaded url resource
     */
    public URL getResource(String name){
        if (LOADER_DEBUG)
            System.out.println("getResource "+name);
        URL ret=ClassLoader.getSystemResource(name);
        if (ret!=null)
            return ret;
        // handled by handler
        if (archiveList!=null){
            if (LOADER_DEBUG)
                BrowserClassLoader.dbg("search in archiveList ");
            String urlStr="jam://".concat(codebase.toString()).concat("?").concat(name);
            try{
                ret=HandlerFactory.createURLWithHandler(urlStr,"jam");
            }catch(MalformedURLException ex){
                BrowserClassLoader.handleURLExc(ex,urlStr);
            }
        }
        return ret;
    }

    /** Prints the exception when applet debugging is enabled. */
    private static void handleURLExc(Throwable ex,String whyExc){
        if (HTMLAppletElementImpl.APPLET_DUMP ||
                APPLET_DEBUG || LOADER_DEBUG){
            System.out.println("applet exception while loading "+whyExc);
            ex.printStackTrace();
        }
    }

	/**
	 * Gets security context.
	 * @param loader class loader instance
	 * @return security context
	 */
    public static synchronized Object getSecurityContext(ClassLoader loader){
        if (loader instanceof BrowserClassLoader)
            return ((BrowserClassLoader)loader).codebase;
        else return null;
    }

    /**
     * Returns current threadGroup for this classLoader.
     */
    synchronized ThreadGroup getThreadGroup(){
        if (threadGroup==null || threadGroup.isDestroyed()){
            threadGroup=new BrowserAppletThreadGroup(codebase+"-threadGroup");
            threadGroup.setDaemon(true); // auto destroy when no more threads
        }
        return threadGroup;
    }

    /**
     * Set and preload JAR archives from array of archive names(strings).
     */
    void setArchiveList(String[] archives){
        if (LOADER_DEBUG)
            BrowserClassLoader.dbg("setArchiveList "+archives.length);
        archiveList=archives;

        for (int i=0;i<archiveList.length;i++){
            try{
                if (LOADER_DEBUG)
                    BrowserClassLoader.dbg("archive "+i+" = "+archiveList[i]);
                URL jarURL=ParseURL.makeURL(codebase,archiveList[i]);
                if (jarCachingEnabled) loadJar(jarURL);
            }catch(MalformedURLException ex){
                BrowserClassLoader.handleURLExc(ex,archiveList[i]);
            }
        }
    }

    /**
     * Constructs path to specified resource.
     * @param clsName resource name
     * @return url for resource
     */
    private URL constructURL(String clsName){
        URL url=null;

        // check for . and convert package name to file path name
        if (clsName.indexOf('.')>=0)
            clsName=clsName.replace('.','/');

        try{
            if (codebase==null)
                url=HandlerFactory.createURLWithHandler(clsName.concat(".class"),null);
            else url=ParseURL.makeURL(codebase,clsName.concat(".class"));
        }catch(MalformedURLException ex){
            BrowserClassLoader.handleURLExc(ex,clsName);
        }
        return url;
    }

    private void loadJar(URL jarURL){
        if (LOADER_DEBUG)
            BrowserClassLoader.dbg("Loading jar from URL  "+jarURL.toString());

        if (loadedJarFiles.get(jarURL)!=null) return; // cached jar

        InputStream inJar=null;
        BufferedInputStream bufInJar=null;
        try{
            inJar=jarURL.openStream();
            bufInJar=new BufferedInputStream(inJar);
        }catch(Exception ex){
            handleURLExc(ex,jarURL.toString());
            return;
        }

        ZipInputStream jar=null;
        byte buffer[]=new byte[1024];
        try{
            jar=new ZipInputStream(bufInJar);
            ZipEntry entry=null;
            while ((entry=jar.getNextEntry())!=null){
                String entryName=entry.getName();
                URL classLocation=ParseURL.makeURL(codebase,entryName);

                // read entry data into memory
                ByteArrayOutputStream bbos=new ByteArrayOutputStream();
                /* Cache the resource */
                int numRead=0;
                while ((numRead=jar.read(buffer)) >= 0) {
                    bbos.write(buffer, 0, numRead);
                }
                byte[] byteArray=bbos.toByteArray();

                if (jarCachingEnabled){
                    if (LOADER_DEBUG)
                        BrowserClassLoader.dbg("cache "+jarCachingEnabled+" jar entry "+classLocation);
                    jarRAMDisk.put(classLocation,byteArray);
                }
            }
        }catch(Throwable ex){
            handleURLExc(ex,jarURL.toString());
            return;
        }finally{
            if (jar!=null){
                try{
                    jar.close();
                }catch(Exception dummyIgnored){
                }
            }
        }
        if (jarCachingEnabled){ // cache jar file name
            if (LOADER_DEBUG)
                BrowserClassLoader.dbg("cache jar "+jarURL);
            loadedJarFiles.put(jarURL,jarURL);
        }
    }

    /**
     * Gets an image from a url location.
     * Uses applet cache.
     * @param imageURL to load from
     * @return loaded image or null- cannot load
     */
    Image getImage(URL imageURL){
        Image image;

        if (LOADER_DEBUG)
            BrowserClassLoader.dbg("getImage "+imageURL);
        
        String key=imageURL.toString();

        // check for image from cache
        image=(Image)imageCache.get(key);
        if (image!=null)
            return image;
        try{
            // get/load image from url directly
            Toolkit toolkit=Toolkit.getDefaultToolkit();
            image=toolkit.createImage(BrowserClassLoader.getByteArray(imageURL.openStream()));
        }catch(IOException ex){
            handleURLExc(ex,imageURL.toString());
        }

        // add new image in cache
        if (image!=null){
            if (LOADER_DEBUG)
                BrowserClassLoader.dbg("cache image "+imageURL);
            imageCache.put(key,image);
        }
        return image;
    }

    /**
     * Loads class data directly from url
     */
    private synchronized byte[] loadClassDataFromURL(String clsName,URL classURL) throws ClassNotFoundException{

            if (CLASS_DEBUG)
                BrowserClassLoader.dbg("loadClassDataFromURL "+clsName);

            /* Get the class InputStream from the URL. */
            try{
                return BrowserClassLoader.getByteArray(classURL.openStream());
            }catch(IOException ex){BrowserClassLoader.handleURLExc(ex,clsName);throw new ClassNotFoundException(ex.getMessage());}
    }

    private synchronized byte[] loadClassDataFromJAR(String clsName){
            if (CLASS_DEBUG)
                BrowserClassLoader.dbg("Loading class data from jar "+clsName);
            // check for . and convert package name to file path name
            if (clsName.indexOf('.')>=0)
                clsName=clsName.replace('.','/');
            String locator=clsName.concat(".class");
            URL url=null;
            
            try{
                url=ParseURL.makeURL(codebase,locator);
            }catch(MalformedURLException ex){
                return null;
            }
            return (byte[])jarRAMDisk.get(url);
    }

    private Class makeClass(String locator,String clsName,byte[] clsData){
        Class clz;

        // is class loaded or not
        if (clsData==null) {
            if (APPLET_DEBUG || HTMLAppletElementImpl.APPLET_DUMP) {
                BrowserClassLoader.dbg("Not loaded class " + clsName);
            }
            return null;
        }

        if (CLASS_DEBUG) {
            BrowserClassLoader.dbg("Loaded class " + clsName + ", size = " + clsData.length);
        }

        clz=defineClass(clsName,clsData,0,clsData.length);

        // is class defined or not
        if (clz != null) {
            if (CLASS_DEBUG) {
                BrowserClassLoader.dbg("Defined class " + clsName);
            }
        } else {
            if (APPLET_DEBUG) {
                BrowserClassLoader.dbg("Not defined class " + clsName);
            }
        }
        return clz;
    }

    /**
     * Load class.
     * @param clsName class name to load
     * @param resolve whether to resolve the loaded class
     */
    public synchronized Class loadClass(String clsName, boolean resolve) throws ClassNotFoundException{
        if (CLASS_DEBUG)
            BrowserClassLoader.dbg("loadClass "+clsName+", resolve = "+resolve);
        // try to load from url
        URL url=constructURL(clsName);

        String locator=null;
        if (url!=null)
            locator=new String(url.toString());
        else locator=new String(clsName);
        Class clz=findLoadedClass(clsName);

        // try to find class on local machine
        try{
            if (clz==null && (clz=findSystemClass(clsName))!=null)
                return clz;
        }catch(ClassNotFoundException ex){
        }

        // try to find class from jar file
        if ((clz==null) && (archiveList != null)){
            byte[] clsData=loadClassDataFromJAR(clsName);
            clz=makeClass(locator,clsName,clsData);
        }

        // try to find class from url
        if ((clz==null) && (url!=null)){
            byte[] clsData=loadClassDataFromURL(clsName,url);
            clz=makeClass(locator,clsName,clsData);
        }

        if (clz==null)
            throw new ClassNotFoundException("Class <"+clsName+"> not found anywhere");

        // resolve class
        if (resolve)
            resolveClass(clz);

        return clz;
    }

    /**
     * Create a new ClassLoader for the given codebase.
     * @param className class name to laod
     * @param location codebase
     * @return browser class loader applet
     */
    public static BrowserClassLoader getBrowserClassLoader(String className,String location){
        if (LOADER_DEBUG)
            BrowserClassLoader.dbg("getBrowserClassLoader s="+className+", s1="+location);
        return new BrowserClassLoader(location);
    }

    /**
     * Instantiate a new BrowserClassLoader.
     * @param location of classes
     */
    BrowserClassLoader(String location){
        if (LOADER_DEBUG)
            BrowserClassLoader.dbg("new BrowserClassLoader for "+location);
        codebase=null;
        loadedJarFiles=new Hashtable(3);
        jarRAMDisk=new Hashtable(3);
        imageCache=new Hashtable(3);
        archiveList=null;

        if (location!=null){
            try{
                codebase=HandlerFactory.createURLWithHandler(location,null);
            }catch(MalformedURLException ex){
                handleURLExc(ex,location);
            }
        }
        JamHandler.getInstance().register(""+codebase,this);
    }

    /** dispose loader(cache and mem) */
    public void dispose(){
        if (LOADER_DEBUG) System.out.println("class loader dispose "+this);
        JamHandler.getInstance().unregister(""+codebase);
        loadedJarFiles.clear();
        loadedJarFiles=null;
        jarRAMDisk.clear();
        jarRAMDisk=null;
        if (LOADER_DEBUG) System.out.println("dispose applet images "+imageCache.size());
        Enumeration images=imageCache.keys();
        int index=0;
        while (images.hasMoreElements()){
            Image img=(Image) imageCache.get(images.nextElement());
            if (LOADER_DEBUG) System.out.println("flush image "+index+" "+img);
            img.flush(); // flush image buffer
            index++;
        }
        imageCache.clear();
        imageCache=null;
        threadGroup=null;
        archiveList=null;
        codebase=null;
        
    }

    /**
     * Read input stream to byte array.
     * @param in InputStream to be converted to byte array
     * @return byte array from stream
     */
    private static byte[] getByteArray(InputStream in){
        byte[] result = null;

        if (in == null){
            return result;
        }
        
        ByteArrayOutputStream baos = null;
        baos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len = 0;

        try{
            do{
                len = in.read(buf);
                if (len != -1){
                    baos.write(buf, 0, len);
                }
            }while(len != -1);

            result = baos.toByteArray();
        }catch (IOException ex){BrowserClassLoader.handleURLExc(ex,"");}
        finally {
            try{
                in.close();
                baos.close();
            }catch (IOException ex){}
        }
        return result;
    }

    /**
     * Utility method for printouts(debug).
     * @param message String message to print
     */
    private static void dbg(String message){
        System.out.println(message);
    }
}
