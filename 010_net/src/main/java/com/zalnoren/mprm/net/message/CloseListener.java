package com.zalnoren.mprm.net.message;

/**
 * Told when a connection is closed.
 */
public interface CloseListener {
  void connectionClosed(Connection connection, int reason);
}
