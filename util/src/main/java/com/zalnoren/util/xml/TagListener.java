package com.zalnoren.util.xml;

/**
 * Receives the tags that {@link XMLReader} reads.
 */
public interface TagListener {

  /**
   * Called for each element directly inside the document's root element, with its subtree.
   */
  public void useTag(TagClass tag);
}
