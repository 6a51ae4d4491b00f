package com.zalnoren.mbs.impl.browser.core.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * Rhino error reporter shared through one static instance, which set installs on a Context.
 * Warnings are dropped, errors are printed and thrown at once, and runtime errors are printed and
 * returned for Rhino to throw.
 */
public class mBrowserErrorReporter implements ErrorReporter {

  private static mBrowserErrorReporter anInstance = new mBrowserErrorReporter();

  public static void set(Context cx) {
      cx.setErrorReporter(anInstance);
  }
  /* (non-Javadoc)
   * @see org.mozilla.javascript.ErrorReporter#warning(java.lang.String, java.lang.String, int, java.lang.String, int)
   */
  public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
  }

  /**
   * Builds the error text and prints the error to the console.
   */
  private String generateErrorMessage(String message, String sourceName, int line) {
    StringBuffer sb = new StringBuffer(message);
    sb.append(" (");
    if (sourceName != null) {
      sb.append(sourceName);
      sb.append("; ");
    }
    if (line > 0) {
      sb.append("line ");
      sb.append(line);
    }
    sb.append(')');      
      // This prints a second console line besides the one already printed by error and
      // runtimeError.
      System.out.println("mBROWSER ERROR: "+ message +" on line "+ line +" in\n"+ sourceName);
    return sb.toString();
  }
  /* (non-Javadoc)
   * @see org.mozilla.javascript.ErrorReporter#error(java.lang.String, java.lang.String, int, java.lang.String, int)
   */
  public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {    

    System.out.println("mBROWSER ERROR2: "+ message +" on line "+ line +" -> "+ lineSource + " in\n"+ sourceName );
    // Throwing here ends the evaluation at the first reported error instead of letting it
    // continue.
    throw new EvaluatorException(generateErrorMessage(message, sourceName, line));
  }
  /* (non-Javadoc)
   * @see org.mozilla.javascript.ErrorReporter#runtimeError(java.lang.String, java.lang.String, int, java.lang.String, int)
   */
  public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {    
    System.out.println("mBROWSER ERROR3: "+ message +" on line "+ line +" -> "+ lineSource + " in\n"+ sourceName);
    return new EvaluatorException(generateErrorMessage(message, sourceName, line));
  }

}
