/*
 * Loads UI text strings once, at class initialization, from a key/value file into a shared table
 * and hands them out by key. The file is <bundle>_<lang>.ini, built from the resource.bundle and
 * browser.language system properties, with <bundle>.ini as fallback. It is decoded with the
 * charset named by browser.encoding. Lines are parsed in the java.util.Properties text format,
 * with comment lines, backslash continuation, key separators and escapes. getResourceString
 * returns a loaded value, or records and returns the caller's default.
 */
package com.zalnoren.mbs.impl.browser.core.utils;

import com.zalnoren.mbs.impl.handler.base.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class ResourceManager{

    /**
     * Any of these ends a key; after it, only one '=' or ':' may also be skipped as an explicit
     * separator.
     */
    private static final String keyValueSeparators="=: \t\r\n\f";
    private static final String strictKeyValueSeparators="=:";
    private static final String specialSaveChars="=: \t\r\n\f#!";
    private static final String whiteSpaceChars=" \t\r\n\f";
    public static boolean TIME_DEBUG=Boolean.getBoolean("browser.general.time.debug");//NOI18N
    public static Exception dumbException;
    private static ResourceBundle resources;
    private static Hashtable hashTable;
    private static String fileName;
    private static boolean missingKeys=false;
    public static String browserEncoding=
                        System.getProperty("browser.encoding","ISO-8859-1");
    public static boolean DEBUG=Boolean.getBoolean("browser.language.debug");
    static{
        try{
            // Created before any loading, so getResourceString works with defaults even when no
            // file is found or loading fails.
            hashTable = new Hashtable(1,0.75f);
            String lang = System.getProperty("browser.language","en"); //NOI18N
            String resourceLocation = System.getProperty("resource.bundle", "uitext"); //NOI18N
            fileName = resourceLocation.concat("_").concat(lang).concat(".ini"); //NOI18N
            File resourceFile = FileManager.getFile(fileName);
            boolean fileExists = resourceFile.exists();
            if (!fileExists) {
                System.out.println("not existing resource file "+resourceFile.getAbsolutePath());
                fileName = resourceLocation.concat(".ini"); //NOI18N
                resourceFile = FileManager.getFile(fileName);
                fileExists = resourceFile.exists();
                if(fileExists) {
                    System.out.println("using default resource file "+resourceLocation +".ini"); //NOI18N
                }
            }
            if(fileExists){
                try{
                    if (DEBUG) {
                        System.out.println("loading resource file "+resourceFile.getAbsolutePath()+", with encoding "+browserEncoding);
                    }

                    FileInputStream in = new FileInputStream(resourceFile);
                    try {
                        load(in);
                    } finally {
                        in.close();
                    }
                }catch(IOException ioe){
                    String msg = ioe.getMessage();
                    // The encoding hint is printed only when the message is absent or mentions a
                    // byte-order mark or the configured charset name. Entries read before the
                    // error stay in the table.
                    if (msg==null || msg.indexOf("Missing byte-order mark")!=-1 || msg.indexOf(browserEncoding)!=-1) {
                        System.out.println("not proper encoding "+browserEncoding + " for resource file "+resourceFile.getAbsolutePath());
                        System.out.println("please spcify correct encoding by system property browser.encoding");
                    }
                    if(DEBUG)ioe.printStackTrace();
                }
            } else {
                System.out.println("not existing resource file "+resourceFile.getAbsolutePath()+"\nuse default resources");
            }
        }catch(Throwable t){
            // A malformed backslash-u escape throws IllegalArgumentException out of load and lands
            // here; entries loaded before it are kept.
            System.out.println("RESOURCE MANAGER GENERAL ERROR in STATIC INIT");
            t.printStackTrace();
        }
    }


    /**
     * Skips empty lines and lines whose first character is '#' or '!', joins continued lines, then
     * splits the key from the value and stores both unescaped. A later duplicate key overwrites
     * the earlier one.
     */
    private static void load(InputStream inStream) throws IOException {
        String line = null;
        String key = null;
        String value = null;
        BufferedReader reader=new BufferedReader(new InputStreamReader(inStream, browserEncoding));
        while ((line=reader.readLine())!=null){
            if(line.length()>0){ // Skip any ignorable line
                char c=line.charAt(0);
                if((c!='#')&&(c!='!')){
                    int len = line.length();  // Find start of key
                    // For each continuation the trailing backslash is dropped and the next line's
                    // leading whitespace is removed before appending; at end of file nothing is
                    // appended.
                    while(continueLine(line)){  // Rejoin the logical line
                        String newLine = reader.readLine();
                        if (newLine == null) {
                            newLine = "";
                        }
                        String lineBuf = line.substring(0, len-1);
                        int startIdx = 0;// Find end of leading white space
                        while((startIdx<newLine.length())&&
                                (whiteSpaceChars.indexOf(
                                                newLine.charAt(startIdx))!=-1)){
                            startIdx++;
                        }
                        newLine = newLine.substring(startIdx,newLine.length());
                        line = new String(lineBuf+newLine).intern();
                        len = line.length();
                    }// Find separation between key and value
                    int separatorIdx=0;
                    while((separatorIdx<len)&&
                            (whiteSpaceChars.indexOf(line.charAt(separatorIdx))!=-1)){
                        separatorIdx++;
                    }
                    int ki = separatorIdx;
                    // A backslash makes the next character part of the key, so an escaped '=' or
                    // space does not end it.
                    for(; separatorIdx < len; separatorIdx++){
                        char currentChar = line.charAt(separatorIdx);
                        if(currentChar == '\\') {
                            separatorIdx++;//continue cycle
                        } else if (keyValueSeparators.indexOf(currentChar) != -1) {
                            break;
                        }
                    }
                    // The value starts after whitespace, at most one '=' or ':', and more
                    // whitespace. Example: "title : Home" and "title Home" both give key "title"
                    // and value "Home".
                    int vi = separatorIdx;
                    while((vi<len) && (whiteSpaceChars.indexOf(line.charAt(vi)) != -1)) {
                        vi++;  //value start index
                    }
                    if((vi<len)&&(strictKeyValueSeparators.indexOf(line.charAt(vi))!=-1)) {
                        vi++;   //value start index or value valueStartIndex+1
                    }
                    while ((vi<len)&&(whiteSpaceChars.indexOf(line.charAt(vi)) != -1)) {
                        vi++;  //value start index
                    }
                    String tempKey = line.substring(ki, separatorIdx);
                    String tempValue = separatorIdx<len?line.substring(vi,len):"";
                    key = loadConvert(tempKey);
                    value = loadConvert(tempValue);
                    hashTable.put(key, value);
                }
            }
        }
    }


    /**
     * An odd count of trailing backslashes means the last one escapes the line end; an even count
     * is all escaped backslashes. One trailing backslash continues the line, two do not.
     */
    private static boolean continueLine(String line) {
        int slashCount = 0;
        int index = line.length() - 1;

        while ((index >= 0) && (line.charAt(index--) == '\\')) {
            slashCount++;
        }
        return (slashCount % 2 == 1);
    }

    /**
     * Backslash-u plus four hex digits becomes that code unit; 0041 accumulates 0, 0, 4, then 65,
     * which is 'A'. Escaped t, r, n and f become tab, return, newline and form feed, and any other
     * escaped character stands for itself. A non-hex digit throws IllegalArgumentException.
     */
    private static String loadConvert (String theString) {
        char aChar;
        int len = theString.length();
        StringBuffer outBuffer = new StringBuffer(len);
        for(int x=0;x<len;) {
            aChar = theString.charAt(x++);
            if (aChar== '\\') {
                aChar = theString.charAt(x++);
                if(aChar== 'u') {
                    int value = 0;
                    for (int i = 0; i < 4; i++) {
                        aChar = theString.charAt(x++);
                        switch (aChar) {
                            case '0': case '1': case '2': case '3': case '4':
                            case '5': case '6': case '7': case '8': case '9':
                                value = (value<< 4) + aChar - '0';//'0' unicode value
                                break;
                            case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
                                value = (value<< 4) + 10 + aChar - 'a';
                                break;
                            case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
                                value = (value<< 4) + 10 + aChar - 'A';
                                break;
                            default:
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    outBuffer.append((char)value);
                }else{
                    if(aChar== 't') {
                        aChar = '\t';
                    }else if(aChar== 'r') {
                        aChar = '\r';
                    }else if(aChar== 'n') {
                        aChar = '\n';
                    }else if(aChar== 'f') {
                        aChar = '\f';
                    }
                    outBuffer.append(aChar);
                }
            } else {
                outBuffer.append(aChar);
            }
        }
        return outBuffer.toString();
    }


    /**
     * A key missing from the file is stored with the given default, so later lookups of that key
     * return this first default even if they pass another.
     */
    public static String getResourceString(String key, String def){
        Object value = hashTable.get(key);
        if (value == null){
            if(DEBUG) System.out.println("put "+key+"="+def);
            hashTable.put(key, def);
            return def;
        } else {
            return (String)value;
        }
    }

}
