package com.zalnoren.mgui.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Vector;

/**
 * This class provides methods and constants for easy access to the content of
 * <i>INI</i> files.<br>
 * The <i>INI</i> file content is viewed as a list of section objects where
 * section is a list of keys and values.
 */
public class IniFile {

  /**
   * Constant used to identify specific encoding.
   */
  public static final String UTF8_ENCODING = "UTF-8";

  /**
   * The sections in this ini file.
   */
  protected Vector sections;

  /**
   * The initial capacity of the sections list.
   */
  private int thisSize;

  /**
   * The capacity increment of the sections list.
   */
  private int thisIncrement;

  /**
   * The last loaded file.
   */
  protected File lastLoadedFile;

  /**
   * If true debug messages will be printed to System.out.
   */
  public static boolean DEBUG = Boolean.getBoolean("mgui.inifile.debug");

  /**
   * Creates an empty ini file.
   */
  public IniFile() {
    this(10, 10);
  }

  /**
   * Creates an empty ini file.
   * 
   * @param anInitialSize the initial size
   * @param anIncrement the increment of the <i>IniFile</i>
   */
  public IniFile(int anInitialSize, int anIncrement) {
    init(anInitialSize, anIncrement);
  }

  /**
   * Initializes this ini file.
   * 
   * @param anInitialSize the initial size
   * @param anIncrement the increment
   */
  protected void init(int anInitialSize, int anIncrement) {
    thisSize = anInitialSize;
    thisIncrement = anIncrement;

    sections = new Vector(anInitialSize, anIncrement);
  }

  /**
   * Loads own content from the given <code>aFile</code>.
   * 
   * @param aFile the <i>File</i> to load from
   * @exception IOException if an I/O exception occurs during loading
   */
  public void load(File aFile) throws IOException {
    // Keeps the platform default encoding, so a file written by save(File) reads back with the
    // same charset.
    load(aFile, null);
  }

  /**
   * @param aFile
   * @param anEncoding if null, default encoding will be used
   * @throws IOException
   */
  public void load(File aFile, String anEncoding) throws IOException {
    // Recorded before the file is opened, so a file that fails to open is still reported as the
    // last loaded one.
    lastLoadedFile = aFile;
    FileInputStream fis = new FileInputStream(aFile);
    InputStreamReader iSr;
    try {
      if (anEncoding != null) {
        iSr = new InputStreamReader(fis, anEncoding);
      } else {
        iSr = new InputStreamReader(fis);
      }
    } catch (IOException e) {
      fis.close();
      throw e;
    }
    BufferedReader bis = new BufferedReader(iSr);

    // Any Throwable from parsing is rethrown as an IOException carrying its text. The readers are
    // closed on both the failure and the normal path.
    try {
      load(bis); // may throw exception.

    } catch (Throwable t) {
      closeReaders(bis, iSr);
      throw new IOException("Error reading file: " + t);
    }
    closeReaders(bis, iSr);
  }

  /**
   * Closes the readers
   * @param bis
   * @param iSr
   */
  private void closeReaders(Reader bis, Reader iSr) {
    try {
      bis.close();
    } catch (Throwable t) {
    }
    try {
      iSr.close();
    } catch (Throwable t) {
    }
  }

  /**
   * Loads the content of this <code>inFile</code> from the given
   * <code>aStream</code> using the default system's default encoding.
   * 
   * @param aStream input stream
   * @exception IOException if an I/O error occurs during the loading
   */
  public void load(InputStream aStream) throws IOException {
    load(aStream, null);
  }

  /**
   * Loads the INI file form the passed stream, using the passed encoding.
   * @param aStream
   * @param anEncoding if null, default encoding is used
   * @throws IOException
   */
  public void load(InputStream aStream, String anEncoding) throws IOException {
    // A stream has no file, so loading from one clears any earlier file reference.
    lastLoadedFile = null;
    InputStreamReader iSr;
    if (anEncoding != null) {
      iSr = new InputStreamReader(aStream, anEncoding);
    } else {
      iSr = new InputStreamReader(aStream);
    }
    BufferedReader bis = new BufferedReader(iSr);
    try {
      load(bis); // may throw exception.
    } catch (Throwable t) {
      closeReaders(bis, iSr);
      throw new IOException("Error reading file: " + t);
    }
    closeReaders(bis, iSr);
  }

  /**
   * Loads the content of this file from the specified reader.
   * 
   * @param aReader buffered reader
   * @exception IOException if an I/O exception occurs during the read
   */
  private void load(BufferedReader aReader) throws Throwable {

    // Loading replaces the whole content rather than merging. If reading fails midway, the
    // sections parsed so far stay in place.
    sections.removeAllElements();
    String line;

    IniSection currentSection = null;

    line = aReader.readLine();
    // Only the first line is printed. DEBUG is read once from the system property when the class
    // loads.
    if (DEBUG) System.out.println("[IniFile] [load(BufferedReader)] line: "
        + line);

    while (line != null) {
      // Trimming lets indented headers and entries parse the same as unindented ones.
      line = line.trim();

      if (isSection(line)) {
        currentSection = new IniSection(line.substring(1, line.length() - 1));
        // Sections are kept in file order, and a repeated header adds a second section with the
        // same name.
        addSection(currentSection);

      } else if (currentSection != null) {
        // Lines before the first header have no section to go into and are dropped.
        currentSection.addString(line);
      }

      line = aReader.readLine();
    }
  }

  /**
   * Indicates if the specified string is represents the start of a section.
   * 
   * @param s string
   * @return True if <code>s</code> starts a section.
   */
  private boolean isSection(String s) {
    // At least three characters are required, so "[]" is not a header. For example "[a]" yields
    // the section name "a" after the brackets are stripped.
    return s != null && s.length() > 2 && s.charAt(0) == '['
        && s.charAt(s.length() - 1) == ']';
  }

  /**
   * Saves the content into <code>aFile</code>.
   * 
   * @param aFile the <i>File</i> to save into
   * @exception IOException if an I/O exception occurs during the save
   */
  public void save(File aFile) throws IOException {
    // FileWriter uses the platform default encoding, and there is no encoding choice on save.
    FileWriter fwr = new FileWriter(aFile);
    BufferedWriter out = new BufferedWriter(fwr);
    try {
      save(out);
      out.flush();
    } catch (Throwable t) {
      closeWriters(out, fwr);
      throw new IOException("Error writing file: " + t);
    }
    closeWriters(out, fwr);
  }

  /**
   * Saves the content of the INI file into an output stream.
   * @param s the stream.
   * @throws IOException
   */
  public void save(OutputStream s) throws IOException {
    OutputStreamWriter fwr = new OutputStreamWriter(s);
    BufferedWriter out = new BufferedWriter(fwr);
    try {
      save(out);
      out.flush();
    } catch (Throwable t) {
      closeWriters(out, fwr);
      throw new IOException("Error writing file: " + t);
    }
    closeWriters(out, fwr);
  }

  /**
   * Closes the passed writers.
   * @param out
   * @param fwr
   */
  private void closeWriters(Writer out, Writer fwr) {
    try {
      out.close();
    } catch (Throwable t) {
    }
    try {
      fwr.close();
    } catch (Throwable t) {
    }
  }

  /**
   * Saves the content of this IniFile into <code>aWriter<code>.
   * 
   * @param aWriter buffered writer
   * @exception IOException if an I/O exception occurs during the save
   */
  private void save(BufferedWriter aWriter) throws Throwable {

    // Each section is written as its header, then one line per entry, then a blank line. Comments
    // and commented keys come out in a form that load parses back into the same kind of entry.
    for (int i = 0; i < getSectionCount(); i++) {
      aWriter.write("[" + getSection(i).getName() + "]");
      aWriter.newLine();
      for (int j = 0; j < getSection(i).getKeyCount(); j++) {
        aWriter.write(getSection(i).indexToString(j));
        aWriter.newLine();
      }
      aWriter.newLine();
    }
  }

  /**
   * Adds a section to this <i>IniFile</i>.
   * 
   * @param aSection <i>IniSection</i>- section to be added
   */
  public void addSection(IniSection aSection) {
    // Null is ignored here, but insertSection and setSection can store null when the index is in
    // range.
    if (aSection != null) {
      sections.addElement(aSection);
    }
  }

  /**
   * Checks whether this <i>IniFile</i> contains a specific section.
   * 
   * @param aSection <i>IniSection</i> - specific section to be checked
   * @return boolean - whether a specific section belongs to this <i>IniFile</i>
   */
  public boolean containsSection(IniSection aSection) {
    return sections.contains(aSection);
  }

  /**
   * Deletes a section from this <i>IniFile</i>.
   * 
   * @param aSection <i>IniSection</i> - section to be deleted
   */
  public void deleteSection(IniSection aSection) {
    sections.removeElement(aSection);
  }

  /**
   * Deletes all sections from the current <code>IniFile</code>.
   */
  public void deleteAllSections() {
    sections.removeAllElements();
  }

  /**
   * Deletes a section from this <i>IniFile</i> by name.
   * 
   * @param aSectionName a section name
   * @param ignoreCase whether the name comparison ignores case
   */
  public void deleteSection(String aSectionName, boolean ignoreCase) {
    for (int i = 0; i < sections.size(); i++) {
      IniSection aSection = (IniSection) sections.elementAt(i);
      // Skips null entries, which insertSection or setSection can store. Only the first matching
      // section is removed.
      if (aSection != null) {
        String sectionName = aSection.getName();
        if (ignoreCase) {
          if (sectionName.equalsIgnoreCase(aSectionName)) {
            sections.removeElementAt(i);
            return;
          }
        } else {
          if (sectionName.equals(aSectionName)) {
            sections.removeElementAt(i);
            return;
          }

        }
      }
    }
  }

  /**
   * Gets this <i>IniSection</i> to the specified index.
   * 
   * @param anIndex int - index
   * @return <i>IniSection</i> to the specified index
   */
  public IniSection getSection(int anIndex) {
    // Returns null for -1 or an index past the end. Other negative indices go straight to
    // elementAt, which throws.
    if (anIndex == -1 || anIndex > getSectionCount() - 1) {
      return null;
    } else {
      return (IniSection) sections.elementAt(anIndex);
    }
  }

  /**
   * Gets a section by a name.
   * 
   * @param aName a section name
   * @param ignoreCase whether the name comparison ignores case
   * @return <i>IniSection</i> with the given name
   */
  public IniSection getSection(String aName, boolean ignoreCase) {
    IniSection currentSection = null;
    int sectionIndex = -1;
    int i;
    // Duplicate names are allowed, so only the first section in file order is returned.
    for (i = 0; i < sections.size(); i++) {
      currentSection = (IniSection) sections.elementAt(i);
      if (ignoreCase) {
        if (currentSection.getName().equalsIgnoreCase(aName)) {
          sectionIndex = i;
          break;
        }
      } else {
        if (currentSection.getName().equals(aName)) {
          sectionIndex = i;
          break;
        }
      }
    }

    if (sectionIndex != -1 // IniSection been found
    ) {
      return currentSection;

    } else {
      return null;
    }
  }

  /**
   * Gets the number of sections this <i>IniFile</i> contains.
   * 
   * @return number of sections
   */
  public int getSectionCount() {
    return sections.size();
  }

  /**
   * Gets an index of this <i>IniFile</i> to the specified section.
   * 
   * @param aSection <i>IniSection</i> - specified section
   * @return int - specified section
   */
  public int getSectionIndex(IniSection aSection) {
    return sections.indexOf(aSection);
  }

  /**
   * Inserts a section to this <i>IniFile</i> with a given index.
   * 
   * @param aSection <i>IniSection</i> section to be inserted
   * @param anIndex int - index
   */
  public void insertSection(IniSection aSection, int anIndex) {
    // An index equal to the size, or any index out of range, appends instead of inserting.
    if (anIndex > -1 && anIndex < sections.size()) {
      sections.insertElementAt(aSection, anIndex);

    } else {
      addSection(aSection);
    }
  }

  /**
   * Sets this <i>IniSection</i> to the specified index.
   * 
   * @param aSection <i>IniSection</i> - section to be added
   * @param anIndex int - index
   */
  public void setSection(IniSection aSection, int anIndex) {
    // An out-of-range index appends instead of replacing, so the section count can grow.
    if (anIndex > -1 && anIndex < sections.size()) {
      sections.setElementAt(aSection, anIndex);

    } else {
      addSection(aSection);
    }
  }

  /**
   * Creates a deep copy of this <i>IniFile</i>.
   * 
   * @return deep copy of the current <i>IniFile</i>
   */
  public synchronized IniFile duplicate() {

    // The copy keeps the same capacity settings. Each section is duplicated, so edits to the copy
    // do not reach this file's sections.
    IniFile clone = new IniFile(thisSize, thisIncrement);

    int size = sections.size();

    for (int i = 0; i < size; i++) {

      clone.addSection(((IniSection) (sections.elementAt(i))).duplicate());
    } // for

    return clone;
  } // duplicate()

  /**
   * Returns the last loaded file.
   * @return the last loaded file.
   */
  public File getLastLoadedFile() {
    return lastLoadedFile;
  }

  /**
   * A string repesentation of this IniFile.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    // super.toString() adds the class name and identity hash, which tells instances apart.
    buffer.append("IniFile: ").append(super.toString()).append('\n');
    int sectCnt = getSectionCount();
    for (int i = 0; i < sectCnt; i++) {
      buffer.append(getSection(i).toString()).append('\n');
    }
    return buffer.toString();
  }

} // class IniFile
