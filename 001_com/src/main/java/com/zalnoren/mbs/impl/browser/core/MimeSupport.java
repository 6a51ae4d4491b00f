/*
 * Keeps a static, in-memory table of MIME entries (type, subtype, comma-separated extensions,
 * program location, parameters, open status) backed by a line-based options file whose fields are
 * semicolon-separated key=value pairs. The static initializer locates the file and, if it is
 * absent, loads built-in defaults into the table. getMimeObject, getMimeObjectForExt and
 * getMimeList, and through them registerMimeType and unregisterMimeType, first call readFile,
 * which re-parses the whole file into mimeList only when its modification time differs from the
 * last one seen. Each parse counts how many of six required types appeared, and if fewer were
 * found the file is overwritten with the defaults. saveMimes writes the current list back in the
 * same format the parser reads, and most public methods synchronize on the class because all this
 * state is static and shared.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.utils.IniManager;
import com.zalnoren.mbs.impl.handler.base.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * MimeSupport was developed to help user set program options in browser.
 *
 */
public class MimeSupport {

    /**
     * Boolean.getBoolean is true only when the named system property is set to "true", ignoring
     * case; this flag prints parse and save timings to standard output.
     */
    public static boolean TIME_DEBUG    = Boolean.getBoolean("handler.time.debug");
    /**
     * When set, prints whether the file was skipped, re-read, rebuilt or written.
     */
    public static boolean MIMES_DEBUG   = Boolean.getBoolean("handler.mimes.debug");

	/**
	 * Resolved once in the static initializer from the name getIniFile returns; every later read
	 * and write uses this same File.
	 */
	private static File optionsFile = null;

	
	/**
	 * Compared for equality with File.lastModified; setting it back to 0 makes the next lookup
	 * re-parse the file even if it has not changed.
	 */
	private static long oldModified = 0; //used to track the last modification of a file

    /**
     * Filled by extractProperties for the line being parsed and then appended to mimeList; as a
     * static field it is overwritten by each parsed line.
     */
    private static MimeObject mime = null;

    /**
     * Entries in file line order; lookups scan front to back, so order decides which entry matches
     * first in getMimeObject and last in getMimeObjectForExt.
     */
    private static Vector mimeList = new Vector();
	
	/**
	 * Types that a parsed file must contain; if fewer are counted, readFile rewrites the file with
	 * writeDefaultData, which lists all six.
	 */
	private static String []	internalMimes	= {"image/jpeg", "image/gif", "image/png", "text/plain", "text/css", "text/html"};
	/**
	 * Number of Mime values in the current parse that equal an entry of internalMimes; read resets
	 * it to 0. It counts occurrences, not distinct types, so a file listing text/plain six times
	 * also reaches 6.
	 */
	private static int				internalTypesReaded  = 0;
	
	

    
    static {
		// If the file cannot be found or does not exist, createFile(false) parses the defaults
		// into mimeList without writing a file; readFile then returns early on every lookup, so
		// this default list stays in use.
		try {
			optionsFile = FileManager.getFile(getIniFile());
			if(optionsFile == null || !optionsFile.exists()) {
				createFile(false);
			}
		} catch (Throwable t) {
			// Any failure here, including one while building the defaults, is only printed, so the
			// class still finishes loading.
			t.printStackTrace();
		}        
	}

    
    /**
     * Appends an extension of the given mime object to the program name.
     *
     * A name without a dot gets the first extension of the mime object. A name with a dot
     * stays unchanged if its extension is one of the mime object's extensions, otherwise the
     * last extension of the mime object is appended.
     *
     * @param progName the file program name.
     * @param mimeObj the MimeObject whose extensions are used.
     * @return the program name with a suitable extension.
     */
    public static String addExtensionToName(String progName, MimeObject mimeObj) {
        String ext = null;
        // Only the first dot counts: "report.tar.gz" yields the extension "tar.gz", which is then
        // compared as a whole.
        int index = progName.indexOf('.');

        if(index != -1) {
            ext = progName.substring(index+1).intern();
        } else {
            //no dot, must append
            ext = mimeObj.getExtension();
			
            // Example: for extensions "xl,xls" and the name "report", the result is "report.xl";
            // with no comma the whole extension string is appended.
            index = ext.indexOf(',');
            if(index != -1) {
                ext = ext.substring(0 /*from*/, index /*to*/).intern();
				
            }
            progName = progName.concat(".").concat(ext);
            return progName;
        }


        //check for extension
        String mimeExt = mimeObj.getExtension();

        // Walks the comma-separated list; index ends just past the last comma, or stays 0 when
        // there is no comma, in which case tmp still holds the whole string.
        index = 0;
        String tmp = mimeExt;
        boolean append = false;
        int indexCom = mimeExt.indexOf(',');
        while(indexCom != -1) {
            // Pieces are not trimmed, so in "mp3, mp2, mpga" the second piece compared is " mp2"
            // with a leading space.
            tmp = mimeExt.substring(index, indexCom).intern();
            index = indexCom +1;
            indexCom = mimeExt.indexOf(',', index /*start from*/);

            if(tmp.equals(ext)) {
                append = true;
                break;
            }
        }

        // Example: "letter.txt" with extensions "doc,rtf" matches neither "doc" in the loop nor
        // "rtf" here, so tmp ends as "rtf" and the result is "letter.txt.rtf".
        if(!append) {
            if(index != 0) {
                tmp = mimeExt.substring(index).intern();
            }
            if(tmp.equals(ext)) {
                append = true;
            }
        }

        if(!append) {
            progName = progName.concat(".").concat(tmp);
        }

        return progName;
    }

    /**
     * Parses one options line into a new MimeObject and appends it to mimeList. A line that starts
     * with '#' after trimming, or is blank, adds nothing; otherwise one entry is added even if
     * none of its fields is recognized.
     */
    private synchronized static void extractProperties(String data, int dataIdx) {
        data = data.trim();
        if(data.startsWith("#")) { //lines starting with '#' are comments
            return;
        }

        // StringTokenizer skips empty fields, and a blank line becomes "" after trimming and gives
        // 0 tokens.
        StringTokenizer st = new StringTokenizer(data /*data*/, ";" /*delimitar*/);
        int count = st.countTokens();
        if(count == 0) {
            return;
        }

        mime = new MimeObject();
        int index = 0;

        for(int i=0 ; i<count; i++) {
            String token = null;
            try {
                token = st.nextToken();
            } catch (Exception e) {
                return;
            }

            // Splits at the first '=', so a value may itself contain '='; a token without '=' is
            // ignored.
            index = token.indexOf('=');

            if(index == -1) {
                continue;
            }

            // Keys are matched exactly and case-sensitively after trimming, so "mime=image/png"
            // sets nothing.
            String key = token.substring (0,index).trim().intern();

            if(key.equals("Mime")) { //mime type
                String type = token.substring(index + 1, token.length()).trim().intern();
				// Once all six have been counted, further lines are not checked.
				if(internalTypesReaded < internalMimes.length) {
					for(int j=0; j<internalMimes.length; j++) {
						if(internalMimes[j].equals(type)) {
							internalTypesReaded++;
						}
					}
				}
                // Splits at the first '/': "image/png" gives type "image" and subtype "png"; a
                // value without '/' sets only the type and leaves the subtype unset.
                int dot = type.indexOf('/');

                if(dot == -1) {
                    mime.setType(type);
                } else {
                    mime.setType(type.substring(0,dot).trim().intern());
                    mime.setSubType (type.substring(dot+1, type.length()).trim().intern());
                }
            } else if(key.equals("Extensions")) {
                mime.setExtension(token.substring(index + 1, token.length()).trim().intern());
            } else if(key.equals("ProgamLocation")) {
                mime.setProgramLocation(token.substring(index + 1, token.length()).trim().intern());
            } else if(key.equals("ProgramParameters")) {
                mime.setProgramParameters(token.substring(index + 1, token.length()).trim().intern());
            } else if(key.equals("OpenStatus")) {
                mime.setOpenStatus(token.substring(index + 1, token.length()).trim().intern());
            }
        }

        // Appended at the end, so list order follows line order.
        mimeList.addElement(mime);
    }

    private static void read(BufferedReader br) throws IOException {
		
		// Reset on every call because read parses both the options file and the default text built
		// in createFile.
		internalTypesReaded = 0;
        String line = null;
        int idx = 0;
        //reads the data line by line and extracts the properties of each line
        line = br.readLine();
        while (line != null) {
            idx ++;
            extractProperties(line, idx);
            line = br.readLine();
        }
        // Closed here after the last line; when an IOException escapes, readFile closes the reader
        // itself.
        br.close();
    }


    private static void readFile(File file) {
        // A missing file leaves mimeList unchanged, so defaults loaded at class initialization
        // stay in use.
        if(!file.exists()) {
            return;
        }

        //test if it's making changes in the file
        long temp = file.lastModified();
        // Equality, not ordering: any different timestamp, even an older one, triggers a full
        // re-parse.
        if(oldModified == temp) { //file not modified
            if(MIMES_DEBUG) {
				System.out.println("mimes file not modified ");
			}
            return;
        }

         if(MIMES_DEBUG) {
			System.out.println ("mimes file modified, read");
		}
        oldModified = temp;

        long startTime = System.currentTimeMillis();

        // The list is emptied before parsing. If the read fails, the previous entries are put back
        // and the file is read again on the next lookup.
        Vector previous = (Vector) mimeList.clone();
        // After a successful re-parse, entries added by registerMimeType but not written with
        // saveMimes are gone.
        mimeList.removeAllElements();
        StringBuffer sb = new StringBuffer();
        BufferedReader br = null;
        try {
            FileReader fr = new FileReader(file);
            br = new BufferedReader(fr /*reader*/);
            read(br);

        } catch (IOException e) {
            e.printStackTrace();
            //keep the previous entries and do not rewrite the file
            mimeList.removeAllElements();
            mimeList.addAll(previous);
            oldModified = 0;
            internalTypesReaded = internalMimes.length;
            if (br != null) {
                try {
                    br.close();                    
                } catch (IOException ioe) {
                }
            }
        }


		// A parse that found fewer than six of internalMimes makes createFile(false) overwrite the
		// existing file with only the defaults, dropping its other lines; mimeList keeps what was
		// just parsed until a later lookup sees a modification time different from oldModified.
		// Example: a file holding only an image/gif line counts 1 and is rebuilt.
		if(internalTypesReaded < internalMimes.length) {
			if(MIMES_DEBUG) {
				System.out.println("missing internal mime types, rebuild the file mimesupport.ini");
			}
			//insert the missing mimes
			createFile(false);
			
			internalTypesReaded = internalMimes.length;
		}
		
        if(TIME_DEBUG) {
            long endTime = System.currentTimeMillis();
            System.out.println("[time]   loaded mimes file for "+ (endTime-startTime)+"ms");
        }
    }

    /**
     * Returns the first entry in list order whose type equals type ignoring case and whose stored
     * subtype is missing, empty, "*" or equal to subType ignoring case; a wildcard entry placed
     * before a specific one for the same type therefore wins. A null subType matches only those
     * wildcard-style entries.
     */
    public synchronized static MimeObject getMimeObject(String type, String subType) {
        if(type == null) {
            return null;
        }		

       //read file content
		readFile(optionsFile);    

		MimeObject tmp = null;
        
        int size = mimeList.size();
        for(int i=0; i< size; i++) {
            tmp = (MimeObject) mimeList.elementAt(i);
            String tmpType = tmp.getType();
            if((tmpType != null) && tmpType.equalsIgnoreCase(type)) {
                String tmpSubType = tmp.getSubType();
                // The "*" test applies to the stored subtype only; a requested subType of "*"
                // matches just such entries, so ("image", "*") does not return an "image/png"
                // entry.
                if(tmpSubType == null || tmpSubType.length()==0 || tmpSubType.equals("*") || tmpSubType.equalsIgnoreCase(subType)) {
                    return tmp;
                }
            }
        }
        
        return null;
    }

    /**
     *
     * @param fullType type in form <type>"/"<subType>
     */
    public synchronized static MimeObject getMimeObject(String fullType) {
        if(fullType == null) {
			return null;
		}

		// Only this exact spelling, ignoring case, is redirected and looked up as "text/html".
		if(fullType.equalsIgnoreCase("text/htm")) {
			return getMimeObject("text/html");
		}
		
        String type = null;
        String subType = null;

        int slash = fullType.indexOf('/');
        // Example: "image" with no slash becomes type "image" and subtype "*"; " text / html "
        // becomes "text" and "html" after trimming.
        if(slash == -1) { //only type
			type = fullType;
			subType = "*";
        } else {
			type = fullType.substring(0, slash).trim().intern();
			subType = fullType.substring(slash+1, fullType.length()).trim().intern();
        }

		
        
        return getMimeObject(type, subType);
    }

    /**
     * Returns the last entry in list order one of whose comma-separated extensions equals ext
     * exactly, case-sensitively and without trimming; null when none matches.
     */
    public synchronized static MimeObject getMimeObjectForExt(String ext) {
        if(ext == null) {
            return null;
        }

		//read file content
		readFile(optionsFile);
		
        String tmpExt = null;
		
        MimeObject tmp = null;
        MimeObject result = null;

        for(int i=0; i< mimeList.size(); i++) {
            tmp = (MimeObject) mimeList.elementAt(i);
			tmpExt = tmp.getExtension();
			String mimeext = tmpExt;
			int index = 0;
			boolean found = false;
			// Same splitting as in addExtensionToName: for "jpeg,jpe,jpg" and ext "jpg", the loop
			// tests "jpeg" and "jpe", and "jpg" is tested after it; with no comma the whole string
			// is tested.
			int indexCom = tmpExt.indexOf(',');

			//the extension string contains comma separated extensions, test each
			while (indexCom != -1) {
				mimeext = tmpExt.substring(index, indexCom).intern();
				index = indexCom +1;
				indexCom = tmpExt.indexOf(',', index /*start from*/);
				if(mimeext.equals(ext)) {
					found = true;
					break;
				}
			}
			//check the rest mimeext
			if(!found){
				if(index != 0) {
					mimeext = tmpExt.substring(index).intern();
				}
				
				if(mimeext.equals(ext)) { 					
					found = true;
				}
			}
			//the last matching mime object wins
			if(found) {
				// With the defaults, "xml" is listed under application/xml and later under
				// text/xml, so the text/xml entry is returned.
				result = tmp;
			}
        }

        return result;
    }

    /**
     * Returns the live mimeList, not a copy, after reloading a changed file; callers' changes show
     * in later lookups and can be saved with saveMimes, and a later re-parse clears and refills
     * this same Vector.
     */
    public synchronized static Vector getMimeList() {
		//read file content
		readFile(optionsFile);
		
        return mimeList;
    }

    /**
     * Writes the in-memory list, including entries from registerMimeType, to the options file,
     * creating the file if it did not exist; a later lookup re-parses it whenever its modification
     * time no longer equals oldModified.
     */
    public synchronized static void saveMimes() {
        createFile(true);
    }

    /**
     * user true writes mimeList and user false writes the defaults. When the file is missing and
     * user is false, the defaults are appended to mimeList without clearing it and nothing is
     * written.
     */
    private synchronized static void createFile(boolean user) {
        // With the file missing, the default text is built and, for user false, parsed into
        // mimeList; only user true goes on to write the file.
        if(!optionsFile.exists()) {
			//check if dir exists
            try {
                System.out.println ("no mimesupport file "+optionsFile.getCanonicalPath()+" - continue with default mimes");

                // Failures while preparing the parent folder are printed and the method continues.
                java.io.File parent = IniManager.getParentFolder(optionsFile);
                IniManager.createFolder(parent);
            } catch (Exception t) {
                System.out.println ("cannot create mimesupport file ");
            }

			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			String str = null;

			//create default values
			writeDefaultData(pw);
			// The defaults come from the same writer used for the file, so the in-memory defaults
			// match what a rebuilt file contains.
			str = sw.toString();

			//load default mimes
			BufferedReader br = new BufferedReader(new StringReader(str));
			try {
				if(!user) {
					// read resets internalTypesReaded and counts the six internal types present in
					// the defaults.
					read(br);
				}
			} catch(Throwable t) {
				System.out.println ("cannot create default mimes");
				t.printStackTrace();
			}





            if(!user) {
                return;
            }
        }

        long startTime = System.currentTimeMillis();
        FileOutputStream fis = null;
        PrintWriter pw = null;

        try {
            // Opening the stream truncates the file, so with user false every line not in the
            // defaults is lost.
            fis = new FileOutputStream(optionsFile);
            pw = new PrintWriter(fis /*fis*/);
            if (user) {
                if(MIMES_DEBUG) {
                    System.out.println ("write added mimes ");
                }
                writeData(pw);
            } else {
                if(MIMES_DEBUG) {
                    System.out.println ("write mime defaults ");
                }
                writeDefaultData(pw);
            }

            // PrintWriter does not throw IOException on print or close, so the catch below covers
            // opening and closing the underlying stream.
            pw.close();
            fis.close();

        } catch (IOException e) {
            System.out.println ("Cannot save mimes to file");
            e.printStackTrace();
            if(fis != null) {
                try {
                    fis.close();
                    if(pw != null) {
                        pw.close();
                    }
                } catch (IOException ioe) {
                }
            }

        }

        if(TIME_DEBUG) {
            long endTime = System.currentTimeMillis();
            System.out.println("[Mimes]saved file for "+ (endTime-startTime)+"ms");
        }
    }

    /**
     * Writes one line per entry in list order, with the same keys and ';' separators that
     * extractProperties parses, so saving and reloading keeps each field. A null field is written
     * as an empty value, e.g. "Extensions =  ;", which reads back as an empty string rather than
     * null.
     */
    private static void writeData(PrintWriter pw) {
		String str = null;
        int size = mimeList.size();
		for(int i=0; i<size; i++) {
            MimeObject o = (MimeObject)mimeList.elementAt(i);
            // Written as the Mime value, which the parser splits at the first '/'.
            str = o.getWholeType();
            pw.print("Mime=".concat(str != null ? str : "").concat(" ;"));

            str = o.getExtension();
            pw.print("Extensions = ".concat(str != null ? str : "").concat(" ;"));

            str = o.getProgramLocation();
            pw.print("ProgamLocation = ".concat(str != null ? str : "").concat(" ;"));

            str = o.getProgramParameters();
            pw.print("ProgramParameters = ".concat(str != null ? str : "").concat(" ;"));

            str = o.getOpenStatus() +"";
            pw.print("OpenStatus = ".concat((str != null ? str : "1")).concat(" ;"));
            pw.println();
        }
	}

    /**
     * Writes the fixed default table, one line per type, including all six internalMimes, so a
     * file rebuilt from it passes the count in readFile. Extension pieces are compared untrimmed,
     * so "mp3, mp2, mpga" matches "mp3" but not "mp2" in getMimeObjectForExt.
     */
    private static void writeDefaultData(PrintWriter pw) {
		pw.println("Mime = " + "application/internet-shortcut ;" +
                  "Extensions = " + "url ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
        pw.println("Mime = " + "application/mime ;" +
                  "Extensions = " + "aps ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/ms-exel ;" +
                  "Extensions = " + "xl,xls ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/msword ;" +
                  "Extensions = " + "doc,rtf ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/postscript ;" +
                  "Extensions = " + "ai ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");      
		pw.println("Mime = " + "application/powerpoint ;" +
                  "Extensions = " + "ppt,ppa,pot,pps,pwz ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/pdf ;" +
                  "Extensions = " + "pdf ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-aim ;" +
                  "Extensions = " + "aim ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-arj ;" +
                  "Extensions = " + "arj ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-authorware-bin ;" +
                  "Extensions = " + "aab ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-authorware-map ;" +
                  "Extensions = " + "aam ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-authorware-seg ;" +
                  "Extensions = " + "aas ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-jar ;" +
                  "Extensions = " + "jar ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-javascript ;" +
                  "Extensions = " + "js ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
        pw.println("Mime = " + "application/x-msdownload ;" +
                  "Extensions = " + "exe ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-navi-animation ;" +
                  "Extensions = " + "ani ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-nokia-9000-communicator-add-on-software ;" +
                  "Extensions = " + "aos ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-rar-compressed ;" +
                  "Extensions = " + "rar ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-shockwave-flash ;" +
                  "Extensions = " + "swf ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        pw.println("Mime = " + "application/x-zip-compressed ;" +
                  "Extensions = " + "zip ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
		pw.println("Mime = " + "application/xml ;" +
                  "Extensions = " + "xml ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		
		pw.println("Mime = " + "audio/aiff ;" +
                  "Extensions = " + "aif,aifc,aiff ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");      
		pw.println("Mime = " + "audio/basic ;" +
                  "Extensions = " + "au ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
        // No space before ';' is needed, because parsed values are trimmed.
        pw.println("Mime = " + "audio/mpeg;" +
                  "Extensions = " + "mp3, mp2, mpga ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
		pw.println("Mime = " + "audio/wave ;" +
                  "Extensions = " + "wav ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");

		pw.println("Mime = " + "image/bmp ;" +
                  "Extensions = " + "bmp ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");        
		pw.println("Mime = " + "image/gif ;" +
                  "Extensions = " + "gif ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "image/jpeg ;" +
                  "Extensions = " + "jpeg,jpe,jpg ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "image/png ;" +
                  "Extensions = " + "png ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "image/x-jg ;" +
                  "Extensions = " + "art ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");

		pw.println("Mime = " + "text/asp ;" +
                  "Extensions = " + "asp ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
		pw.println("Mime = " + "text/bat ;" +
                  "Extensions = " + "bat ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/ini ;" +
                  "Extensions = " + "ini ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/plain ;" +
                  "Extensions = " + "txt ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/xml ;" +
                  "Extensions = " + "xml ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/xhtml ;" +
                  "Extensions = " + "xht,xhtm,xhtml ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/css ;" +
                  "Extensions = " + "css ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/html ;" +
                  "Extensions = " + "htm,html ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/vnd.abc ;" +
                  "Extensions = " + "abc ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
		pw.println("Mime = " + "text/subtitle ;" +
                   "Extensions = " + "sub ;" +
                   "ProgamLocation = " + ";" +
                   "ProgramParameters = " + " ;" +
                   "OpenStatus = " + "0;");
		pw.println("Mime = " + "text/x-asm ;" +
                  "Extensions = " + "asm ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
		
		pw.println("Mime = " + "video/animaflex ;" +
                  "Extensions = " + "afl ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");

		pw.println("Mime = " + "video/mpeg ;" +
                  "Extensions = " + "mpeg,mpg,mpe,m2v,m1v,mpa ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");
		pw.println("Mime = " + "video/x-ms-asf ;" +
                  "Extensions = " + "asf,asx ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "1;");       
		pw.println("Mime = " + "video/x-msvideo ;" +
                  "Extensions = " + "avi ;" +
                  "ProgamLocation = " + ";" +
                  "ProgramParameters = " + " ;" +
                  "OpenStatus = " + "0;");
                 
        
	}

	/**
	 * The system property browser.mimesupport.file overrides the name "mimesupport.ini"; it is
	 * read only when the static initializer runs, so setting the property later has no effect.
	 */
	private static String getIniFile() {
		String fileName = System.getProperty("browser.mimesupport.file", null);
        if(fileName== null) {
			fileName = "mimesupport.ini";
		}
		
		return fileName;
	}
    
	/**
	 * Looks up type and subType first, which may re-read the file; any match, including a wildcard
	 * entry for the same type, is returned unchanged and the other arguments are ignored.
	 * Otherwise a new entry is appended to mimeList only: it reaches the file only through
	 * saveMimes and is dropped by the next successful re-parse. With a null type the lookup
	 * returns null, so a new entry is always added.
	 */
	public synchronized static MimeObject registerMimeType(String type, String subType, String extensions, String programLocation, String programParameters, String openStatus) {
		MimeObject mimeObject = getMimeObject(type, subType);		
	
		if(mimeObject == null) {
			mimeObject = new MimeObject();
			
			mimeObject.setType(type);
			mimeObject.setSubType(subType);
			mimeObject.setExtension(extensions);
			mimeObject.setProgramLocation(programLocation);
			mimeObject.setProgramParameters (programParameters);
			mimeObject.setOpenStatus(openStatus);
		} else {
			return mimeObject;
		}

		mimeList.addElement(mimeObject);
		
		return mimeObject;
	}
	
	
	/**
	 * Removes the entry getMimeObject would return, which may be a wildcard entry such as "image"
	 * with subtype "*" when image/gif is asked for; the removal stays in memory until saveMimes.
	 * Returns the removed entry, or null when nothing matched.
	 */
	public static MimeObject unregisterMimeType(String type, String subType) {
		MimeObject mimeObject = getMimeObject(type, subType);
		boolean result = false;
		if(mimeObject != null) {
			result =  mimeList.removeElement(mimeObject);
		}
		
		return result ? mimeObject : null;
	}
	
}
