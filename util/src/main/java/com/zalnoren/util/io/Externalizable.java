package com.zalnoren.util.io;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * An object that writes its state to a stream and reads it back.
 */
public interface Externalizable {

  public void readObject(InputStream in) throws Exception;

  public void writeObject(OutputStream out) throws Exception;
}
