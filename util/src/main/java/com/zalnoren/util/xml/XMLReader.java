package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads an XML document and hands each element directly inside the root element, with its
 * subtree, to a {@link TagListener} as soon as its end tag is read. External DTDs and entities
 * are not fetched.
 */
public final class XMLReader {

  private XMLReader() {
  }

  /**
   * Reads the document; the stream is closed at the end.
   *
   * @throws IOException if the stream cannot be read or is not well-formed XML
   */
  public static void read(InputStream in, final TagListener listener) throws IOException {
    final Vector stack = new Vector();
    DefaultHandler handler = new DefaultHandler() {
      public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
      }

      public void startElement(String uri, String localName, String qName, Attributes atts) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < atts.getLength(); i++) {
          if (i > 0) {
            sb.append(' ');
          }
          sb.append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append('"');
        }
        TagClass tag = new TagClass(qName, sb.toString());
        if (stack.size() > 1) {
          ((TagClass) stack.lastElement()).addTag(tag);
        }
        stack.addElement(tag);
      }

      public void endElement(String uri, String localName, String qName) {
        TagClass tag = (TagClass) stack.lastElement();
        stack.removeElementAt(stack.size() - 1);
        if (stack.size() == 1) {
          listener.useTag(tag);
        }
      }
    };
    try {
      SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
    } catch (SAXException e) {
      throw new IOException(e.getMessage(), e);
    } catch (ParserConfigurationException e) {
      throw new IOException(e.getMessage(), e);
    } finally {
      in.close();
    }
  }
}
