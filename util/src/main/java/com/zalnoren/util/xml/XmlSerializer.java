package com.zalnoren.util.xml;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes an XML document element by element. Text and attribute values are escaped. With
 * indenting on, each start tag, and the end tag of an element holding elements, goes on a new
 * line indented by its depth.
 */
public class XmlSerializer {

  private Writer out;
  private boolean indent;
  /** A start tag is open: attributes may still be added. */
  private boolean tagOpen;
  private String[] names = new String[8];
  /** Per depth: the element holds child elements or text. */
  private boolean[] hasChildren = new boolean[8];
  private boolean[] hasText = new boolean[8];
  private int depth;

  public void setOutput(Writer out) {
    this.out = out;
    depth = 0;
    tagOpen = false;
  }

  public void setIndent(boolean indent) {
    this.indent = indent;
  }

  /**
   * Writes the XML declaration.
   *
   * @param encoding the encoding named in the declaration, or null
   * @param standalone the standalone value, or null to leave it out
   */
  public void startDocument(String encoding, Boolean standalone) throws IOException {
    out.write("<?xml version=\"1.0\"");
    if (encoding != null) {
      out.write(" encoding=\"" + encoding + "\"");
    }
    if (standalone != null) {
      out.write(standalone.booleanValue() ? " standalone=\"yes\"" : " standalone=\"no\"");
    }
    out.write("?>");
  }

  /**
   * Closes the open elements and flushes the output.
   */
  public void endDocument() throws IOException {
    while (depth > 0) {
      endTag(names[depth - 1]);
    }
    out.flush();
  }

  public XmlSerializer startTag(String name) throws IOException {
    closeStartTag();
    if (depth > 0) {
      hasChildren[depth - 1] = true;
    }
    newLine(depth);
    if (depth == names.length) {
      names = grow(names);
      boolean[] c = new boolean[depth * 2];
      System.arraycopy(hasChildren, 0, c, 0, depth);
      hasChildren = c;
      boolean[] t = new boolean[depth * 2];
      System.arraycopy(hasText, 0, t, 0, depth);
      hasText = t;
    }
    names[depth] = name;
    hasChildren[depth] = false;
    hasText[depth] = false;
    depth++;
    out.write('<');
    out.write(name);
    tagOpen = true;
    return this;
  }

  public XmlSerializer attribute(String name, String value) throws IOException {
    if (!tagOpen) {
      throw new IllegalStateException("attribute " + name + " outside of a start tag");
    }
    out.write(' ');
    out.write(name);
    out.write("=\"");
    escape(value, true);
    out.write('"');
    return this;
  }

  public XmlSerializer text(String text) throws IOException {
    closeStartTag();
    if (depth > 0) {
      hasText[depth - 1] = true;
    }
    escape(text, false);
    return this;
  }

  public XmlSerializer endTag(String name) throws IOException {
    if (depth == 0 || !names[depth - 1].equals(name)) {
      throw new IllegalStateException("end tag " + name + " does not match the open element");
    }
    depth--;
    if (tagOpen) {
      out.write("/>");
      tagOpen = false;
    } else {
      if (hasChildren[depth] && !hasText[depth]) {
        newLine(depth);
      }
      out.write("</");
      out.write(name);
      out.write('>');
    }
    return this;
  }

  private void closeStartTag() throws IOException {
    if (tagOpen) {
      out.write('>');
      tagOpen = false;
    }
  }

  private void newLine(int level) throws IOException {
    if (indent) {
      out.write("\n");
      for (int i = 0; i < level; i++) {
        out.write("  ");
      }
    }
  }

  private void escape(String s, boolean attribute) throws IOException {
    if (s == null) {
      return;
    }
    for (int i = 0, n = s.length(); i < n; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': out.write("&amp;"); break;
        case '<': out.write("&lt;"); break;
        case '>': out.write("&gt;"); break;
        case '"': out.write(attribute ? "&quot;" : "\""); break;
        case '\n': out.write(attribute ? "&#10;" : "\n"); break;
        case '\r': out.write(attribute ? "&#13;" : "\r"); break;
        case '\t': out.write(attribute ? "&#9;" : "\t"); break;
        default: out.write(c);
      }
    }
  }

  private static String[] grow(String[] a) {
    String[] b = new String[a.length * 2];
    System.arraycopy(a, 0, b, 0, a.length);
    return b;
  }
}
