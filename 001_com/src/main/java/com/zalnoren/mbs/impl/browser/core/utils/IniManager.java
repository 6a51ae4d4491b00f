/*
 * Keeps an INI-style settings file in memory as a flat list: each section name is followed by one
 * string holding that section's name=value; pairs. The static initializer reads the file named by
 * the iniFile system property (mbrowser.ini by default) through FileManager and splits it into
 * sections. Callers fetch a section string with getPropeties and read typed values from it with
 * the get*Property helpers. They change sections with setPropeties or addProperties and write the
 * file back with saveFile. All state is static and shared by every caller.
 */
package com.zalnoren.mbs.impl.browser.core.utils;

import com.zalnoren.mbs.impl.handler.base.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

public class IniManager{

    private static boolean DEBUG = Boolean.getBoolean("browser.general.inimanager.debug");

    //section used in file    //properties per section
    private static Vector vector;
    static String fileName = System.getProperty("iniFile","mbrowser.ini");
    static{
        try{
            // A missing file gives null and leaves an empty list, so startup continues with no
            // sections and a later saveFile creates the file.
            String s = readFile(FileManager.getFile(fileName));
            if(s != null) {
                loadProperties(s);
            } else {
                vector = new Vector(1);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
    }

    /**
     * Finds each '[' and takes the trimmed text up to the next ']' as a section name, then
     * everything up to the following '[' (or the end) as its body. Each name and body are added as
     * a pair, so even indices hold names and odd indices hold bodies, and every other method steps
     * by two. Text before the first '[' is dropped. Because readFile joins lines without
     * separators, a '[' inside a value also starts a header. Example: "[a]x=1;[b]y=2;" gives a,
     * "x=1;", b, "y=2;".
     */
    private static void loadProperties(String s) {
        int start = 0;
        vector = new Vector();
        while((start = s.indexOf('[', start)) != -1) {
            int end = s.indexOf(']', start);
            String section  = s.substring(start + 1,end).trim();
            if(DEBUG) System.out.println("Ini section -->:"+section);
            vector.addElement(section);
            start = end;
            end   = s.indexOf('[', start);
            if(end==-1) {
                end = s.length();
            }

            String props = s.substring(start + 1, end);
            if(DEBUG) System.out.println("Properties -->:"+props+"\n");
            vector.addElement(props);
            start = end;
        }
    }


    /**
     * Linear search with an exact, case-sensitive name match. An unknown section gives the empty
     * string rather than null, so the typed getters can take the result directly.
     */
    public static String getPropeties(String iniSection){
        for(int i = 0; i < vector.size(); i += 2) {
            String section = (String)vector.elementAt(i);
            if(section.compareTo(iniSection)==0) {
                return (String)vector.elementAt(i+1);
            }
        }
        return "";
    }


    /**
     * Replaces the whole body of the first matching section, or appends a new name/body pair at
     * the end, keeping the pair layout.
     */
    public static void setPropeties(String iniSection, String props){
        for(int i = 0; i < vector.size(); i += 2) {
            String section = (String)vector.elementAt(i);
            if(section.compareTo(iniSection)==0) {
                vector.setElementAt( props, i+1);
                return;
            }
        }
        vector.addElement(iniSection); //create new section
        vector.addElement(props);
    }


    /**
     * Merges ';'-terminated name=value pairs into an existing section one by one instead of
     * replacing its body; a section not yet present is created with props as given.
     */
    public static void addProperties(String iniSection, String props){
        if(DEBUG) System.out.println("IniManager: add "+iniSection+", "+props);
        int i = 0;
        boolean existingSection = false;
        for(i = 0; i < vector.size(); i += 2) {
            String section = (String)vector.elementAt(i);
            if(section.compareTo(iniSection)==0) {
                existingSection=true;
                break;
            }
        }
        if(DEBUG) System.out.println((existingSection?"":"NOT ")+"existing section "+iniSection);

        if(existingSection) {
            String s=(String)vector.elementAt(i+1);
            int start=0,next;
            // Each '=' found in props marks one incoming pair, whose name runs from start to that
            // '='.
            while((next=props.indexOf('=', start))!=-1) {
                String s1=props.substring(start,next);
                // Matched only at the start of a pair, as in getPropertyIndex.
                int nextProp=getPropertyIndex(s1, s);
                if(nextProp!=-1) {
                    if(DEBUG)System.out.println("replace existing property "+s1);
                    int endValue=s.indexOf(';',nextProp);
                    // If the matched property is the last one and lacks its ';', one is appended
                    // so the replaced range always ends just before a ';'.
                    if(endValue==-1) {
                        s=s+';';
                        endValue=s.length()-1;
                    }
                    int nextPropForReplace=props.indexOf(';',start);
                    String newValue=props.substring(start, nextPropForReplace);
                    // Swaps the old pair for the new one and keeps the old ';'. Example: s
                    // "a=0;c=5;" with props "a=1;" gives nextProp 0, endValue 3 and newValue
                    // "a=1", so s becomes "a=1;c=5;".
                    s=replace(nextProp,endValue,newValue,s);
                    start=nextPropForReplace+1;
                } else { //set the whole property
                    if(DEBUG)System.out.println("not existing property "+s1);
                    int safety=props.indexOf(';',start);
                    if(safety==-1) {
                        if(DEBUG)System.out.println("no ';' symbol in '"+props+"' and return?? ");
                        return;
                    }
                    s1 = props.substring(start, safety);
                    // The new pair is appended with its ';' and stored at once, so an early return
                    // on a later pair still keeps the pairs added before it.
                    s=s+s1+';';
                    vector.setElementAt(s, i+1);
                    start = safety + 1;
                }
            }
            // start is still 0 only when props held no '=', and then its text is appended
            // unchanged.
            if (start == 0) {
                s += props;
            }
            if(DEBUG) System.out.println("set last property "+s+" and return");
            vector.setElementAt(s,i+1);
        } else {
            setPropeties(iniSection, props);
        }
    }


    /**
     * Keeps s before nextStart and from nextEnd on, so the character at nextEnd is kept.
     */
    private static String replace(int nextStart,int nextEnd, String newValue,String s) {
        String first=s.substring(0,nextStart);
        String second=s.substring(nextEnd,s.length());
        return first+newValue+second;
    }


    /**
     * Writes a header line, then for each section a "[name]" line, one line per ';'-terminated
     * property with its ';', and a blank line. Text after a section's last ';' is not written.
     * Reading the file back joins these lines into the same bodies.
     */
    public static void saveFile(){
        if(DEBUG) System.out.println("SAVING mBROWSER.INI ");
        int i=0;
        FileOutputStream os=null;
        PrintWriter pw=null;
        try {
            os=new FileOutputStream(FileManager.getFile(fileName));
            pw=new PrintWriter(os);
            pw.println("#BROWSER.OPTIONS");
            pw.println();
            while(i < vector.size()) {
                String section=(String)vector.elementAt(i);
                if(DEBUG)System.out.println("Ini section -->:"+section);
                pw.print("[");
                pw.print(vector.elementAt(i));
                pw.println("]");
                String props=(String)vector.elementAt(i+1);
                int start=0,end;
                while((end=props.indexOf(';',start))!=-1) {
                    String val=props.substring(start,end++);
                    if(DEBUG)System.out.println("Property -->:"+val+"\n");
                    pw.println(val+';');
                    start=end;
                }
                pw.println();
                i=i+2;
            }
            pw.close();
            os.close();
        } catch(IOException ioe) {
            ioe.printStackTrace();
            try {
                if(os!=null) {
                    os.close();
                    if(pw!=null) pw.close();
                }
            } catch (IOException ex) {
            }
        }
    }


    /**
     * Cuts the path at whichever separator, '/' or '\', occurs last, so mixed paths work: "a/b\c"
     * gives "a/b". A path with neither gives null.
     */
    public static File getParentFolder(File child) {
        int lastIndexA, lastIndexB;
        String path = child.getPath();
        if ((lastIndexA = path.lastIndexOf('/')) < (lastIndexB = path.lastIndexOf('\\'))) {
            lastIndexA = lastIndexB;
        }
        if (lastIndexA == -1) {
            return null;
        }
        return new File(path.substring(0, lastIndexA));
    }


    /**
     * Tries mkdir first; if that fails, creates the parent chain recursively and retries once. A
     * null or existing folder is ignored, and errors are only printed.
     */
    public static void createFolder(File folder) {
        try {
            if (folder != null && !folder.exists()) {
                boolean okFile = folder.mkdir();
                System.out.println("  try creating file " + folder.getAbsolutePath());
                if (!okFile) {
                    String path = folder.getPath();
                    File parent = getParentFolder(folder);
                    if (parent != null) {
                        createFolder(parent);
                        okFile = folder.mkdir();
                        System.out.println((okFile ? "" : "NOT ") + "created " + path);
                    } else {
                        System.out.println("no more parent folders of " + path);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * For a missing file, creates its parent folders so saveFile can write there later, and
     * returns null. Otherwise returns all lines joined with no separator, so properties must end
     * in ';' to stay apart. A read error returns what was read so far.
     */
    private static String readFile(File f){
        if(!f.exists()){
            try {
                System.out.println("no settings file "+f.getCanonicalPath()+
                                                    " - continue with default settings");
                createFolder(getParentFolder(f));
            } catch (Exception ex) {
                System.out.println("no settings file "+f +
                                                    " - continue with default settings"); //NO-I18N
            }
            return null;
        }
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try{
            FileReader fr = new FileReader(f);
            br =new BufferedReader(fr);
            String line = br.readLine();
            while(line!=null){
                sb.append(line);
                line = br.readLine();
            }
            br.close();
        }catch(IOException ioe){
            if(br!=null) {
                try{
                    br.close();
                }catch(IOException e){}
            }
        }
        return sb.toString();
    }

    /**
     * The value is the trimmed text between the '=' and the next ';'. Only "true", in any case,
     * gives true. A missing name or a missing ';' returns defaultValue.
     */
    public static boolean getBooleanProperty(String propName, boolean defaultValue, String s) {
        int fromIndex = getPropertyIndex(propName, s);
        int nameEnd = s.indexOf('=',fromIndex);
        int valueEnd = s.indexOf(';',nameEnd);

        if(fromIndex == -1 || nameEnd == -1 || valueEnd == -1) {
            return defaultValue;
        }
        return Boolean.valueOf(s.substring(nameEnd + 1, valueEnd).trim()).booleanValue();
    }

    /**
     * Matches name= only where it starts s or follows a ';', so a longer name ending in the same
     * text is skipped. Example: "a" in "xa=1;a=2;" passes position 1 and returns 5.
     */
    private static int getPropertyIndex(String propName, String s){
        int fromIndex = -1;
        String property = propName+"=";
        while((fromIndex = s.indexOf(property,fromIndex+1))!=-1){
            if (fromIndex==0 || s.charAt(fromIndex-1)==';'){
                return fromIndex;
            }
        }
        if(DEBUG) System.out.println("Not set ini property "+propName);
        return -1;
    }

    /**
     * Returns the trimmed value, or def when the property is absent, has no closing ';', or its
     * value begins with '#'.
     */
    public static String getStringProperty(String propName, String def, String s) {
        int fromIndex = getPropertyIndex(propName, s);
        int nameEnd = s.indexOf('=',fromIndex);
        int valueEnd = s.indexOf(';',nameEnd);
        if(fromIndex == -1 || nameEnd == -1 || valueEnd == -1) {
            return def;
        }
        String val = s.substring(nameEnd + 1,valueEnd).trim();
        //remove prop=#comment! not with space or tab
        if(val.startsWith("#")){
            return def;
        }
        return val;
    }

    /**
     * A value Integer cannot parse, such as "12px", falls back to def.
     */
    public static int getIntProperty(String propName, int def,String s) {
        int fromIndex = getPropertyIndex(propName, s);
        int nameEnd = s.indexOf('=',fromIndex);
        int valueEnd = s.indexOf(';',nameEnd);
        if(fromIndex == -1 || nameEnd == -1 || valueEnd == -1) {
            return def;
        }
        String val = s.substring(nameEnd + 1,valueEnd).trim();
        Integer num = null;
        try {
            num = new Integer(val);
        } catch(Exception e) {
        }
        return num!=null?num.intValue():def;
    }


    /**
     * Splits the string value on every ',' without trimming and keeps empty items: "a,,b" gives
     * three elements with an empty middle one, and "a," gives "a" and "". Unset or '#'-prefixed
     * values return def.
     */
    public static String[] getArrayProperty(String propName, String[] def,String s) {
        String value = IniManager.getStringProperty(propName, null, s);
        if(value == null) {
            return def;
        }
        int startIndex = 0;
        int endIndex = 0;
        Vector v = new Vector();
        String str;
        while(endIndex != -1){//while not last comma
            if((endIndex = value.indexOf(',', startIndex)) == -1) {
                //last element
                str = value.substring(startIndex, value.length());
            } else {
                str = value.substring(startIndex, endIndex);
            }
            startIndex = endIndex;
            startIndex ++;
            v.addElement(str);
        }
        String[] urls = new String[v.size()];
        v.copyInto(urls);
        return urls;
    }


}
