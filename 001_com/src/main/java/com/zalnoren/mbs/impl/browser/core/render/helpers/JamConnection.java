package com.zalnoren.mbs.impl.browser.core.render.helpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class which provides mechanisms of communicating with
 * resources described by given URL.
 * <br><br>
 * In this case getInputStream is used to get input stream 
 * from a JAR file which represents this URL resource(document).
 *
 */
public class JamConnection extends URLConnection {
    private JamHandler handler;

    /** stream to the target resource */
    private InputStream stream;

    protected JamConnection(URL url,JamHandler hdr){
        super(url);
        handler=hdr;
    }

    /**
     * Connect to resource; does nothing.
     * @exception IOException if error during connect
     */
    public void connect() throws IOException{
    }

    /**
     * Returns a resource cached from a jar, <b>jam://</b> protocol
     * format is <b>jam://codebase?resource_name</b>
     */
    public InputStream getInputStream() throws IOException{
        if (stream!=null)
            return stream;

        String str_url=url.toString();
        int start=str_url.indexOf("jam://");
        int stop=str_url.indexOf("?");
        
        String codebase=str_url.substring(start+"jam://".length(),stop);
        String jar_name=str_url.substring(stop+1);

        BrowserClassLoader loader=handler.getLoader(codebase);
        stream=loader!=null?loader.getResourceAsStreamFromJar(jar_name):null;

        if (stream==null && HTMLAppletElementImpl.APPLET_DUMP){
            System.out.println("jam: get "+jar_name+", at "+codebase+" = "+stream+" from "+loader);
            Thread.dumpStack();
        }
        return stream;
    }
}
