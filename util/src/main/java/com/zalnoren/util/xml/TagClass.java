package com.zalnoren.util.xml;

import java.util.Vector;

/**
 * An XML element read by {@link XMLReader}: its name, its attributes as written in the start
 * tag and its child elements.
 */
public class TagClass {

  private final String name;
  private final String attributes;
  private final Vector children = new Vector(4);

  TagClass(String name, String attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns the attributes in the form <code>name="value" name2="value2"</code>; an empty string
   * when there are none.
   */
  public String getAttributes() {
    return attributes;
  }

  /**
   * Returns the number of child elements.
   */
  public int size() {
    return children.size();
  }

  public TagClass getTagAt(int index) {
    return (TagClass) children.elementAt(index);
  }

  void addTag(TagClass tag) {
    children.addElement(tag);
  }
}
