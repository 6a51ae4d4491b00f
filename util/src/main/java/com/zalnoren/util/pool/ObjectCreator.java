package com.zalnoren.util.pool;

/**
 * Creates the objects of an {@link ObjectPool}.
 */
public interface ObjectCreator {

  /**
   * Returns a new object for the pool.
   */
  public Object getInstance() throws Exception;
}
