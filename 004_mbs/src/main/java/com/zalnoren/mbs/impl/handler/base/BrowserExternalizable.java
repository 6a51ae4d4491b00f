/*
 * Declares binary save and restore of an object's state through data streams; either call may
 * throw.
 */
package com.zalnoren.mbs.impl.handler.base;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface BrowserExternalizable {
  public void writeObject(DataOutputStream os) throws Exception;

  public void readObject(DataInputStream is) throws Exception;
}
