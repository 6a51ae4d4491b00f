/*
 * Behaves as HTMLUListElementImpl except for its own tag name, tag code and the single end-tag
 * code it accepts.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import org.w3c.dom.Node;

public class HTMLDirElementImpl extends HTMLUListElementImpl 
{
  static public Node getInstance()
  {
    return new HTMLDirElementImpl();
  }

  public String getTagName()
  {
    return "DIR";
  }

  public int getTagNameCode()
  {
    return 3720451;
  }

  public boolean equalsEndTag(int tagNameCode)
  {
    return tagNameCode == 4759675;
  }
}
