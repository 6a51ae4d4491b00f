/*
 * Checks the exact text XmlSerializer writes for escaped content, empty elements and indented
 * output.
 */
package com.zalnoren.util.xml;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;

import org.junit.Test;

public class XmlSerializerTest {

  @Test
  public void escapesTextAndAttributes() throws Exception {
    StringWriter w = new StringWriter();
    XmlSerializer s = new XmlSerializer();
    s.setOutput(w);
    s.startDocument("utf-8", Boolean.TRUE);
    // In attribute values the double quote and the newline are escaped too, the newline as &#10;.
    s.startTag("a").attribute("n", "x\"<&>\ny");
    // In text only <, & and > are escaped, and quotes stay literal.
    s.startTag("b").text("1 < 2 & \"q\" >").endTag("b");
    // An element with nothing written inside closes as <c/>.
    s.startTag("c").endTag("c");
    s.endTag("a");
    s.endDocument();
    assertEquals("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>"
        + "<a n=\"x&quot;&lt;&amp;&gt;&#10;y\"><b>1 &lt; 2 &amp; \"q\" &gt;</b><c/></a>",
        w.toString());
  }

  @Test
  public void indentsNestedElements() throws Exception {
    StringWriter w = new StringWriter();
    XmlSerializer s = new XmlSerializer();
    s.setOutput(w);
    s.setIndent(true);
    s.startTag("a").startTag("b").text("t").endTag("b").startTag("c").endTag("c").endTag("a");
    s.endDocument();
    // Without startDocument the output opens with a newline, and each nested start tag is indented
    // two spaces per depth, while b, which holds text, stays on one line.
    assertEquals("\n<a>\n  <b>t</b>\n  <c/>\n</a>", w.toString());
  }
}
