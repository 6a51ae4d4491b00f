/*
 * Loads, looks up and saves the browser's keyboard shortcuts, kept as HotKeyObject entries in one
 * shared static list. The static initializer picks a language-specific hotkeys file and parses it
 * with a Properties-style reader. Each "name=modifiers+key" line becomes a modifier sum
 * (calculateStringModifier) and a key code (removeModifier, then calculateMnemonic). Callers fetch
 * entries through getHotKey, which prefers an entry loaded from the file over the caller's
 * defaults, and bind them with registerHotKey. saveFile writes the list back in the same line
 * format.
 */
package com.zalnoren.mbs.impl.browser.core.utils;

import com.zalnoren.mbs.impl.handler.base.FileManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.KeyEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class HotKeySupport {

    private final static String keyValueSeparators = "=:" + "\r\n";

    private final static String strictKeyValueSeparators = "=:";

    private final static String specialSaveChars = "=:" + "\r\n" + "#!";

    /**
     * Only line breaks count as white space, so spaces and tabs stay inside keys and values: "Back
     * = ALT+LEFT" yields the key "Back " and the value " ALT+LEFT".
     */
    private final static String whiteSpaceChars = "\r\n";

    public static boolean TIME_DEBUG = Boolean.getBoolean("browser.general.time.debug");

    public static boolean DEBUG = Boolean.getBoolean("browser.general.hotkeys.debug");
    
    private static File optionsFile;
    private static long oldModified = 0;
    private static boolean isOldVersion = false;
    /**
     * Entries appear in load order, followed by entries added through getHotKey; lookups take the
     * first entry with a matching name.
     */
    private static Vector hotkeyList = new Vector();
    /**
     * Bare file name: it is resolved through FileManager for reading, while saveFile opens it
     * directly under this name.
     */
    private static String ini_file;
    
    static {
        try {
            // With no properties set the file is "hotkeys_en.ini"; with browser.language=de it is
            // "hotkeys_de.ini".
            String lang = System.getProperty("browser.language", "en");

            ini_file = System.getProperty("browser.hotkeys.file", "hotkeys");
            ini_file = ini_file.concat("_").concat(lang).concat(".ini");

            optionsFile = FileManager.getFile(ini_file);

            // For a non-English language whose file is missing, the name is rebuilt without a
            // language suffix, defaulting to "hotkeys_en". So "hotkeys_de.ini" falls back to
            // "hotkeys_en.ini", and with browser.hotkeys.file=keys the lookup goes from
            // "keys_de.ini" to "keys.ini".
            if (!optionsFile.exists() && !lang.equals("en")) {
                // read default options
                ini_file = System.getProperty("browser.hotkeys.file", "hotkeys_en");
                ini_file = ini_file.concat(".ini");

                optionsFile = FileManager.getFile(ini_file);
            }
            
            if (optionsFile.exists()) {
                FileInputStream in = null;
                try {
                    in = new FileInputStream(optionsFile);
                    // A bad escape raises IllegalArgumentException, not IOException, so it reaches
                    // the outer Throwable handler; entries read before that line stay in the list
                    // and the stream is still closed.
                    load(in);
                } catch (IOException io) {
                    String msg = io.getMessage();
                    // A null message, or one about a missing byte-order mark, is treated as a
                    // wrong encoding and reported with a hint; other IO errors are printed only
                    // when DEBUG is set.
                    if (msg == null || msg.indexOf("Missing byte-order mark") != -1) {
                        System.out.println("not proper encoding " + ResourceManager.browserEncoding + " for resource file " + optionsFile.getAbsolutePath());
                        System.out.println("please spcify correct encoding by system property browser.encoding");
                    }
                    if (DEBUG) {
                        io.printStackTrace();
                    }
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            } else {
                if (DEBUG) {
                    System.out.println("not hotkeys file " + optionsFile.getAbsolutePath());
                }
            }
        } catch (Throwable t) {
            System.out.println("HOT KEYS GENERAL ERROR in STATIC INIT");
            t.printStackTrace();
        }
     }

    private static void dumpHotKeyList() {
        for (int i=0;i<20;i++) {
            System.out.println(i + ">" + KeyEvent.getKeyModifiersText(i));
        }
    }

    public static int calculateStringModifier(String modifStr) {
        int modifier = 0;
        return addModifierCode(modifStr, modifier);
    }

    /**
     * Recursive: each call takes the text up to the next '+' (or to the end), adds 1 for SHIFT, 2
     * for CTRL or CONTROL, 4 for META and 8 for ALT, and recurses on the rest. A segment shorter
     * than three characters ends the scan. "CTRL+ALT+DELETE" gives 10, because "DELETE" adds
     * nothing. In "CTRL+A" the final "A" is too short, so the result is 2. Names are trimmed and
     * compared ignoring case. A repeated name is added again, so "CTRL+CTRL" gives 4.
     */
    private static int addModifierCode(String modif, int modifier) { 
        int index = 0;
        String mod;
        int start  = index;
        index = modif.indexOf('+',index);
        if (index == -1) {
            index = modif.length();
        }

        if (index == -1 || index < 3) return modifier;
        mod = modif.substring(start,index);
        mod = mod.trim();
        if (mod.equalsIgnoreCase("META")) {
            modifier += 4;
        } else if (mod.equalsIgnoreCase("CTRL") || mod.equalsIgnoreCase("CONTROL")) {
            modifier += 2;
        } else if (mod.equalsIgnoreCase("ALT")) {
            modifier += 8;
        } else if (mod.equalsIgnoreCase("SHIFT")) {
            modifier += 1;
        }
        start  = index+1;
        if (modif.length() < start) {
            return modifier;
        }
        modif = modif.substring(start,modif.length());
        return addModifierCode(modif, modifier);
    }

    /**
     * Returns the first entry whose name equals id exactly, comparing case-sensitively. The
     * mnemonic and modifier passed in are used only when no such entry exists, so values loaded
     * from the file override a caller's defaults. A new entry is appended to the shared list and
     * will be written by saveFile.
     */
    public static HotKeyObject getHotKey(String id, int mnemonic, int modifier) {
        for (int i = 0; i < hotkeyList.size(); i++) {
            HotKeyObject hotkey = (HotKeyObject)hotkeyList.elementAt(i);
            if (hotkey.getName().compareTo(id)==0) {
                if (DEBUG) System.out.println("existing hot key: " + id);
                return hotkey;
            }
        }    
        HotKeyObject hotkey = new HotKeyObject(id, mnemonic, modifier);
        hotkeyList.addElement(hotkey);
        if (DEBUG) System.out.println("added hot key: " + id + ", mnemonic: " + mnemonic+ ", modif: " + modifier);
        return hotkey;
    }

    /**
     * Returns the live shared list, so changes made through it affect lookups and saving;
     * getHotKeys returns a snapshot array instead.
     */
    public static Vector getHotKeyList() {
        return hotkeyList;
    }

    public static HotKeyObject[] getHotKeys(){
        HotKeyObject[] result = new HotKeyObject[hotkeyList.size()];
        hotkeyList.copyInto(result);
        return result;
    }

    /**
     * Binds the shortcut on the parent for the whole focused window, with the entry's name as the
     * command string. The key stroke is built from the code and modifier as they are now, so later
     * setter changes need a new registration.
     */
    public static void registerHotKey(HotKeyObject hotkey, PComponent parent, ActionListener listener) {
        parent.registerKeyboardAction(listener, hotkey.getName(),
            KeyStroke.getKeyStroke(hotkey.getKeyCode(), hotkey.getModifier(), false),
                PComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    public static void apply(boolean save){
        if (save){
            saveFile();
        }
    }

    /**
     * Truncates and rewrites the whole file, one "name=combination" line per list entry in list
     * order, in browserEncoding with \r\n endings. Names are written unescaped, so a name
     * containing '=', ':' or a backslash reads back differently on the next load.
     */
    public static void saveFile(){
        if (DEBUG) System.out.println("hotkeys:saveFile ");
        long before = System.currentTimeMillis();
        
        FileOutputStream fos = null;
        OutputStreamWriter writer = null;

        try {
            fos = new FileOutputStream(ini_file, false);

            String line = "";
            writer = new OutputStreamWriter(fos, ResourceManager.browserEncoding);

            for (int i = 0; i < hotkeyList.size(); i++) {
                HotKeyObject hotkey = (HotKeyObject)hotkeyList.elementAt(i);
                line = hotkey.getName().concat("=").concat(hotkey.getKeyCombination()).concat("\r\n");
                
                if (DEBUG) System.out.println(line);
                
                writer.write(line);
            }

            writer.close();
            fos.close();
        } catch (IOException io) {
            System.out.println("IOException :" + io);
            if (fos != null) {
                try {
                    fos.close();
                    if (writer != null) writer.close();
                } catch (IOException ex1) {
                }
            }
        }
        
        if (TIME_DEBUG) {
            long end = System.currentTimeMillis();
            System.out.println("[Language.options]saved file for " + (end - before) + "ms");
        }
    }

    /**
     * Reads until end of input and appends one entry per non-blank, non-comment logical line,
     * without checking for duplicate names. A repeated name leaves two entries, and getHotKey only
     * ever returns the first. "Back=ALT+LEFT" gives the name "Back", modifier 8 and key code 37.
     */
    private static void load(InputStream fis) throws IOException {
        if (DEBUG) System.out.println("hotkeys: loadfile " + fis);
        BufferedReader reader = new BufferedReader(new InputStreamReader(fis, ResourceManager.browserEncoding));
        String line = "";
        while (true) {
            line = reader.readLine();
           if (line == null) {
                return;
            }
            if (line.length() > 0) {
                char firstChar = line.charAt(0);
                // The comment test looks at the raw first character, before any white space is
                // skipped.
                if (firstChar == '#' || firstChar == '!') {
                    continue;
                }
                HotKeyObject hotkey = new HotKeyObject();
                // A line ending in an odd number of backslashes is joined to the next one: one
                // backslash is dropped and leading line breaks of the next line are skipped. At
                // end of input an empty line is joined, which makes the count even and ends the
                // loop.
                while (continueLine(line)) {
                    String nextLine = reader.readLine();
                    if (nextLine == null) {
                        nextLine = "";
                    }
                    String loppedLine = line.substring(0, line.length() - 1);
                    // Advance beyond whitespace on new line
                    int startIndex = 0;
                    for (startIndex = 0; startIndex < nextLine.length();
                         startIndex++) {
                        if (whiteSpaceChars.
                            indexOf(nextLine.charAt(startIndex)) == -1) break;
                    }
                    nextLine = nextLine.substring(startIndex,
                        nextLine.length());
                    line = new String(loppedLine + nextLine);
                }
                // Find start of key
                int len = line.length();
                int keyStart = 0;
                for (keyStart = 0; keyStart < len; keyStart++) {
                    if (whiteSpaceChars.indexOf(line.charAt(keyStart)) == -1) break;
                }

                // Continue collecting characters until a separator is reached
                int separatorIndex;
                // The key runs to the first '=', ':' or line break, and a backslash skips the
                // character after it. So "a\=b=X" keeps "a\=b" as the raw key, which loadConvert
                // turns into "a=b".
                for (separatorIndex = keyStart; separatorIndex < len;
                     separatorIndex++) {
                    char currentChar = line.charAt(separatorIndex);
                    if (currentChar == '\\') separatorIndex++;
                    else if (keyValueSeparators.indexOf(currentChar) != -1) 
                        break;
                }

                // skip white space
                int valueIndex;
                for (valueIndex = separatorIndex; valueIndex < len;
                     valueIndex++) {
                    if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1) 
                        break;
                }

                // skip a single separator if it's there
                if (valueIndex < len) {
                    if (strictKeyValueSeparators.indexOf(line.charAt(valueIndex)) != -1) {
                        valueIndex++;
                    }
                }

                // skip white space
                while (valueIndex < len) {
                    if (whiteSpaceChars.indexOf(line.charAt(valueIndex)) == -1) 
                        break;
                    valueIndex++;
                }
                String key = line.substring(keyStart, separatorIndex);
                // With no separator the whole line is the key and the value is empty, which gives
                // modifier 0 and, through getIntProperty, key code 0.
                String value = (separatorIndex < len)
                                ? line.substring(valueIndex, len)
                                : "";
                key = loadConvert(key);
                value = loadConvert(value);
                hotkey.setName(key);
                hotkey.setModifier(calculateStringModifier(value));
                hotkey.setKeyCode(calculateMnemonic(removeModifier(value)));
                hotkeyList.addElement(hotkey);

                if (DEBUG) System.out.println(hotkey);
            }
        }
    }
    
    /*
     * Returns true if the given line is a line that must
     * be appended to the next line
     */
    private static boolean continueLine(String line) {
    // Counts backslashes from the end; an odd count means the last one escapes the line break.
    // "a\" continues, while "a\\" ends in a literal backslash and does not.
    int slashCount = 0;
    int index = line.length() - 1;
    while((index >= 0) && (line.charAt(index--) == '\\'))
        slashCount++;
    return (slashCount % 2 == 1);
    }
    
    /**
     * Strips leading "NAME+" prefixes while NAME is ALT, SHIFT, CTRL, CONTROL or META in any case,
     * and returns the rest. "CTRL+SHIFT+F5" gives "F5". "CTRL++" gives "+", because the empty
     * segment before the second '+' stops the loop. Unlike addModifierCode, segments are not
     * trimmed.
     */
    public static String removeModifier(String s) {
        String mod;
        int index = s.indexOf('+');
        while (index != -1) {
            mod = s.substring(0, index);
            if (mod.equalsIgnoreCase("ALT")) {
                s = s.substring(index+1);
            } else if (mod.equalsIgnoreCase("SHIFT")){
                s = s.substring(index+1);
            } else if (mod.equalsIgnoreCase("CTRL") || mod.equalsIgnoreCase("CONTROL")) {
                s = s.substring(index+1);
            } else if (mod.equalsIgnoreCase("META")) {
                s = s.substring(index+1);
            } else {
                break;
            }
            index = s.indexOf('+');
        }
            
        return s;
    }
    
    private static String loadConvert (String theString) {
    char aChar;
    int len = theString.length();
    StringBuffer outBuffer = new StringBuffer(len);

    for (int x=0; x<len; ) {
        aChar = theString.charAt(x++);
        if (aChar == '\\') {
        aChar = theString.charAt(x++);  
        if(aChar == 'u') {
            // Read the xxxx
            int value=0;
            for (int i=0; i<4; i++) {
            aChar = theString.charAt(x++);  
            switch (aChar) {
              case '0': case '1': case '2': case '3': case '4':
              case '5': case '6': case '7': case '8': case '9':
                 value = (value<<4) + aChar - '0';
           break;
              case 'a': case 'b': case 'c':
                 case 'd': case 'e': case 'f':
                 value = (value<<4) + 10 + aChar - 'a';
           break;
              case 'A': case 'B': case 'C':
                 case 'D': case 'E': case 'F':
                 value = (value<<4) + 10 + aChar - 'A';
           break;
              default:
                  throw new IllegalArgumentException(
                               "Malformed \\uxxxx encoding.");
            }
             
            }
            outBuffer.append((char)value);
        } else {
            if (aChar == 't') aChar = '\t';
            else if (aChar == 'r') aChar = '\r';
            else if (aChar == 'n') aChar = '\n';
            else if (aChar == 'f') aChar = '\f';
            outBuffer.append(aChar);
        }
        } else
        outBuffer.append(aChar);
    }
        
    return outBuffer.toString();
    }

    /**
     *  Converts key to mnemonic. Useful when the key is read from xml or resource file
     */
    public static int calculateMnemonic(String s) {
        String value = s.toUpperCase();
        if (value.compareTo("ENTER")==0) {
            return 10;
        }
        if (value.compareTo("BACKSPACE")==0)
            return 8;
        if (value.compareTo("TAB")==0)
            return 9;
        if (value.compareTo("CANCEL")==0)
            return 3;
        if (value.compareTo("CLEAR")==0)
            return 12;
        if (value.compareTo("SHIFT")==0) {
            return 16;
        }
        if (value.compareTo("CONTROL")==0 || value.compareTo("CTRL")==0) {
            return 17;
        }
        if (value.compareTo("ALT")==0)
            return 18;
        if (value.compareTo("PAUSE")==0)
            return 19;
        if (value.compareTo("CAPS LOCK")==0)
            return 20;
        if (value.compareTo("ESCAPE")==0)
            return 27;
        if (value.compareTo("SPACE")==0)
            return 32;
        if (value.compareTo("PAGE UP")==0)
            return 33;
        if (value.compareTo("PAGE DOWN")==0)
            return 34;
        if (value.compareTo("END")==0)
            return 35;
        if (value.compareTo("HOME")==0)
            return 36;
        if (value.compareTo("LEFT")==0)
            return 37;
        if (value.compareTo("UP")==0)
            return 38;
        if (value.compareTo("RIGHT")==0)
            return 39;
        if (value.compareTo("DOWN")==0)
            return 40;
        if (value.compareTo("NUMPAD *")==0)
            return 106;
        if (value.compareTo("NUMPAD +")==0)
            return 107;
        if (value.compareTo("NUMPAD ,")==0)
            return 108;
        if (value.compareTo("NUMPAD -")==0)
            return 109;
        if (value.compareTo("NUMPAD .")==0)
            return 110;
        if (value.compareTo("NUMPAD /")==0)
            return 111;
        if (value.compareTo("DELETE") == 0)
            return 127;
        if (value.compareTo("NUM LOCK")==0)
            return 144;
        if (value.compareTo("SCROLL LOCK")==0)
            return 145;

        if (value.compareTo("F1")==0) 
            return 112;
        if (value.compareTo("F2")==0)
            return 113;
        if (value.compareTo("F3")==0)
            return 114;
        if (value.compareTo("F4")==0)
            return 115;
        if (value.compareTo("F5")==0)
            return 116;
        if (value.compareTo("F6")==0)
            return 117;
        if (value.compareTo("F7")==0)
            return 118;
        if (value.compareTo("F8")==0)
            return 119;
        if (value.compareTo("F9")==0)
            return 120;
        if (value.compareTo("F10")==0)
            return 121;
        if (value.compareTo("F11")==0)
            return 122;
        if (value.compareTo("F12")==0)
            return 123;
        if (value.compareTo("F13")==0)
            return 61440;
        if (value.compareTo("F14")==0)
            return 61441;
        if (value.compareTo("F15")==0)
            return 61442;
        if (value.compareTo("F16")==0)
            return 61443;
        if (value.compareTo("F17")==0)
            return 61444;
        if (value.compareTo("F18")==0)
            return 61445;
        if (value.compareTo("F19")==0)
            return 61446;
        if (value.compareTo("F20")==0)
            return 61447;
        if (value.compareTo("F21")==0)
            return 61448;
        if (value.compareTo("F22")==0)
            return 61449;
        if (value.compareTo("F23")==0)
            return 61450;
        if (value.compareTo("F24")==0)
            return 61451;

        if (value.compareTo("PRINT SCREEN")==0)
            return 154;
        if (value.compareTo("INSERT")==0)
            return 155;
        if (value.compareTo("HELP")==0)
            return 156;
        if (value.compareTo("META")==0) 
            return 157;
        if (value.compareTo("BACK QUOTE")==0)
            return 192;
        if (value.compareTo("QUOTE")==0)
            return 222;
        // keypad arrows; never reached, the same names are matched above
        if (value.compareTo("UP")==0)
            return 224;
        if (value.compareTo("DOWN")==0)
            return 225;
        if (value.compareTo("LEFT")==0)
            return 226;
        if (value.compareTo("RIGHT")==0)
            return 227;
        
        return getIntProperty(value);
    }

    /**
     * Returns the character code of the first character after trimming and upper-casing, so " x"
     * gives 88. An empty, all-space or null string throws inside the try and yields 0.
     */
    public static int getIntProperty(String s) {
        Integer key = null;
        try {
            key = new Integer(s.trim().toUpperCase().charAt(0));    
        } catch (Exception ex) {
        }
        return key==null ? 0 : key.intValue();
    }
}
