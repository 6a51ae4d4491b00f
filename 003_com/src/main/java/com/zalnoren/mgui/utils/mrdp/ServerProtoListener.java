package com.zalnoren.mgui.utils.mrdp;

/**
 * Defines methods for receiving requests for client process.
 * 
 */
public interface ServerProtoListener {
  /**
   * Requests reinitialization of the client
   * 
   * @param flush
   *            flag to block protocol stream after commands execution.
   */
  void protoReinitialize(boolean flush);
  
  /**
   * Requests some data from the client
   * 
   * @param flush
   *            flag to block protocol stream after commands execution.
   */
  void protoInfo(boolean flush);
  
  /**
   * Issues commands to close the session with client.
   * 
   * @param flush
   *          flag to block protocol stream after commands execution.
   */
  void protoClose(boolean flush);
}
