package org.cynolio.tm2;

/**
 * TM2 exception, supporting the nested exception model.
 *
 */
public class TM2Exception extends Exception {

  /**
   * The cause is kept here instead of being passed to super. getCause is overridden to return this
   * field, so initCause has no effect on it.
   */
  private Throwable _throwable;

  public TM2Exception() {}

  public TM2Exception(String message) {
     super(message);
  }

  public TM2Exception(String message, Throwable cause) {
     super(message);
     _throwable = cause;
  }

  /**
   * Unlike Exception(Throwable), this leaves the message null rather than deriving it from the
   * cause.
   */
  public TM2Exception(Throwable cause) {
     _throwable = cause;
  }
  /**
   * Returns the cause of this throwable or 'null' if the cause is nonexistent
   * or unknown.
   *
   * @return the cause of this throwable or 'null' if the cause is nonexistent
   * or unknown.
   */
  public Throwable getCause() {
     return _throwable;
  }
}
