/*
 * Checks that XMLReader hands each direct child of the root element, with its subtree, to the
 * listener in document order, and that malformed input raises IOException.
 */
package com.zalnoren.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class XMLReaderTest {

  /**
   * The list keeps the order of the listener calls, so its indexes follow document order.
   */
  private static List<TagClass> read(String xml) throws IOException {
    final List<TagClass> tags = new ArrayList<TagClass>();
    XMLReader.read(new ByteArrayInputStream(xml.getBytes("UTF-8")), new TagListener() {
      public void useTag(TagClass tag) {
        tags.add(tag);
      }
    });
    return tags;
  }

  @Test
  public void reportsEachSectionOfTheRootWithItsSubtree() throws Exception {
    // The DOCTYPE names a file that does not exist, yet the test expects reading to succeed.
    List<TagClass> tags = read("<?xml version=\"1.0\"?>"
        + "<!DOCTYPE tm2 SYSTEM \"no-such-file.dtd\">"
        + "<tm2><events><event name=\"a\" type=\"x.A\"/><event name=\"b\"/></events>"
        + "<exception requestKey=\"k\"><view forwardName=\"err\"/></exception></tm2>");
    assertEquals(2, tags.size());
    TagClass events = tags.get(0);
    assertEquals("events", events.getName());
    assertEquals("", events.getAttributes());
    assertEquals(2, events.size());
    // Attributes come back as their source text, with quotes kept and pairs separated by one
    // space.
    assertEquals("name=\"a\" type=\"x.A\"", events.getTagAt(0).getAttributes());
    assertEquals("exception", tags.get(1).getName());
    assertEquals("view", tags.get(1).getTagAt(0).getName());
  }

  @Test(expected = IOException.class)
  public void malformedXmlFails() throws Exception {
    // The events element is closed by the root's end tag, a mismatch that must fail.
    read("<tm2><events></tm2>");
  }
}
