/*
 * Keeps a table from codebase strings to BrowserClassLoader instances, so that jam URLs can find
 * the loader holding their cached jar entries. A single instance is created lazily and also stored
 * in the system properties under "browser-jam".
 */
package com.zalnoren.mbs.impl.browser.core.render.helpers;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Hashtable;

public class JamHandler extends URLStreamHandler{

    /**
     * Lookups match only the exact string a loader registered with.
     */
    Hashtable appletLoaders=new Hashtable(10);
    private static JamHandler instance=null;

    private JamHandler() {}

    public static JamHandler getInstance(){
        if(instance == null){
            instance = new JamHandler();
            System.getProperties().put("browser-jam",instance);
        }
        return instance;
    }

    /**
     * Each jam URL gets its own JamConnection, which looks up its loader here.
     */
    protected URLConnection openConnection(URL url) throws IOException{
        return new JamConnection(url,this);
    }

    public void register(String url,BrowserClassLoader loader){
        appletLoaders.put(url,loader);
    }

    public void unregister(String url){
        appletLoaders.remove(url);
    }

    public BrowserClassLoader getLoader(String url){
        return (BrowserClassLoader)appletLoaders.get(url);
    }
}
