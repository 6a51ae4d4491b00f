package com.zalnoren.mbs.impl.browser.core;

import org.w3c.dom.Notation;

/**
 * NotationImpl
 */
public class NotationImpl extends NodeImpl implements Notation {
  /** 
   * The public identifier of this notation. If the public identifier was
   * not specified, this is <code>null</code>.
   */
  private String  notationPublicId  = null;

 /**
  *  The system identifier of this notation. If the system identifier
  * was not specified, this is <code>null</code>.
  */
  private String  notationSystemId  = null;

  /**
   * Either identifier may be null when it was not specified.
   */
  public NotationImpl(String publicId, String systemId) {
    this.notationPublicId = publicId;
    this.notationSystemId = systemId;
  }
  
  /**
   * @see org.w3c.dom.{@link Notation#getPublicId getPublicId} 
   */
  public String getPublicId() {
    return notationPublicId;
  }

 /**
  * @see org.w3c.dom.{@link Notation#getSystemId getSystemId} 
  */
  public String getSystemId() {
    return notationSystemId;
  }

 /**
  * @see org.w3c.dom.{@link Node#getNodeType getNodeType} 
  */
  public short getNodeType() {
    // Overrides the default ELEMENT_NODE so notations report their own type.
    return NodeImpl.NOTATION_NODE;
  }
}
