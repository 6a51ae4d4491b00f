package com.zalnoren.mbs.impl.handler.base;

import java.io.InputStream;

/**
 * An input stream that is always empty.
 */
public class EmptyInputStream extends InputStream {
  public EmptyInputStream() {
  }
  
  /**
   * Always end of stream; the inherited bulk read then returns -1 as well.
   */
  public int available() {
    return 0;
  }

  public int read() {
    return -1;
  }
  
}
