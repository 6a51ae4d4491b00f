/*
 * Reads a plain name=value text file and puts each pair into the JVM's system properties, so
 * constructing a SystemFile applies the file as a side effect; the instance keeps nothing. A
 * missing file changes nothing. On a read error, lines already applied stay in effect.
 */
package com.zalnoren.mbs.impl.browser.core.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

public class SystemFile {

    private static boolean DEBUG = Boolean.getBoolean("browser.system.debug");


    public SystemFile(File f) {
        readFile(f);
    }


    private static void readFile(File f){
        if(f.exists()){
            if(DEBUG){
                System.out.println("reading file "+f);
            }
            BufferedReader br=null;
            try{
                FileReader fr=new FileReader(f);
                br=new BufferedReader(fr);
                String line=br.readLine();
                Properties systemProps = System.getProperties();
                while(line!=null){
                    fileLine(line, systemProps);
                    line=br.readLine();
                }
                br.close();
            }catch(IOException ioe){
                if(br!=null){
                    try{
                        br.close();
                    }catch(IOException e){}
                }
            }
        } else {
            try {
                if(DEBUG){
                    System.out.println("no file "+f.getCanonicalPath());
                }
            } catch (Exception ex) {
                if(DEBUG) System.out.println("no file "+f);
            }
            return;
        }
    }

    /**
     * Skips empty lines, lines starting with '#', and lines where '=' is absent or first. The name
     * is the text before the first '=' and the value is everything after it, neither trimmed, so
     * "a = b" sets "a " to " b".
     */
    private static void fileLine(String line, Properties systemProps){
        if (line.length() > 0 && line.charAt(0) != '#') {
            int eqIndex = line.indexOf('=');
            if (eqIndex > 0){
                String propName = line.substring(0, eqIndex);
                String prop = line.substring(eqIndex + 1);
                if(DEBUG) System.out.println("prop: "+propName+" = "+prop);
                systemProps.put(propName, prop);
            }else{
                if(DEBUG) System.out.println("no value "+line);
            }
        }else{
            if(DEBUG) System.out.println("empty or comment: "+line);
        }
    }


}
