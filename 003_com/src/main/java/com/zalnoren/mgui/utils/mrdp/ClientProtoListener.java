package com.zalnoren.mgui.utils.mrdp;

/**
 * Defines methods for protocol orders on the client side.
 *
 * 
 */
public interface ClientProtoListener {
  /**
   * Starts communication session.
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   */
  void protoInitialize(boolean flush);
  
  /**
   * Notifies for initialized client.
   * 
   * @param flush
   *          flag to block protocol stream after this command execution.
   */
  void protoInitialized(boolean flush);
  
  /**
   * Reports information to the server.
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   * @param properties
   *          the set of properties to be issued
   */
  void protoInfo(boolean flush, byte[] properties);
}
