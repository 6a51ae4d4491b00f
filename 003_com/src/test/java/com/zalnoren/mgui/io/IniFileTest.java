/*
 * Loads INI text from UTF-8 bytes and checks how sections and keys are parsed, and that a saved
 * file loads back with the same sections, duplicates included.
 */
package com.zalnoren.mgui.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class IniFileTest {

  private static IniFile load(String text) throws Exception {
    IniFile ini = new IniFile();
    ini.load(new ByteArrayInputStream(text.getBytes("UTF-8")), IniFile.UTF8_ENCODING);
    return ini;
  }

  @Test
  public void readsSectionsAndKeys() throws Exception {
    // Expected: the key before any section and the line without '=' are not counted, indented
    // section headers are accepted, and only the first '=' splits key from value.
    IniFile ini = load("orphan=1\n  [Defaults]\nfont = Dialog\nurl=a=b\nnoseparator\n[Other]\nx=2\n");
    assertEquals(2, ini.getSectionCount());
    IniSection defaults = ini.getSection("defaults", true);
    assertEquals("Dialog", defaults.getValue("font"));
    assertEquals("a=b", defaults.getValue("url"));
    assertEquals(2, defaults.getKeyCount());
    // Lowercase "defaults" finds the section only when the second argument is true.
    assertNull(ini.getSection("defaults", false));
    assertEquals("2", ini.getSection(1).getValue("x"));
  }

  @Test
  public void savedFileLoadsBackTheSameContent() throws Exception {
    // Two sections with the same name stay separate, so the second one's value w must still sit at
    // index 1 after the round trip.
    IniFile ini = load("[A]\nk=v\n[A]\nk=w\n");
    assertEquals(2, ini.getSectionCount());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ini.save(out);
    IniFile again = load(out.toString());
    assertEquals(2, again.getSectionCount());
    assertEquals("w", again.getSection(1).getValue("k"));
  }
}
