package com.zennotec.ipp.core.util;

import com.zennotec.ipp.core.objects.IObject;

/**
 * This bean-class represents a message of a consistency error or warning.
 * 
 */
public class ConsistencyCheckError {

  /** Message's text. */
  public String message;

  /** Message's object. */
  public IObject object;
  
  /** If true - error, if false - warning. */
  public boolean isError;

  /**
   * Creates a new instance of this class.
   * 
   * @param message message's text
   * @param object message's object
   * @param isError If true - error, if false - warning
   */
  public ConsistencyCheckError(String message, IObject object, boolean isError) {
    // No checks are made: message and object are stored as given, null included, and the fields
    // stay publicly writable.
    this.message = message;
    this.object = object;
    this.isError = isError;
  }
}
