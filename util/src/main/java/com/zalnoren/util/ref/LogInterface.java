package com.zalnoren.util.ref;

/**
 * A log with a debug switch and optional console output.
 */
public interface LogInterface {

  /** Logs a debug message; nothing is logged while debug is off. */
  public void debug(String message, Throwable t);

  public void warning(String message, Throwable t);

  public void error(String message, Throwable t);

  public boolean getDebug();

  public void setDebug(boolean debug);

  /** When set, every message is also printed on the console. */
  public void setPrintOnConsole(boolean printOnConsole);

  /** Releases the log; it must not be used afterwards. */
  public void close();
}
