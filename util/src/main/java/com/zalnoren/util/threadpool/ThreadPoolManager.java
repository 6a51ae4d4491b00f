package com.zalnoren.util.threadpool;

/**
 * Thread pool service: runs jobs on pooled threads.
 */
public interface ThreadPoolManager {

  /**
   * Runs the job on a pooled thread that carries the given name while the job runs.
   *
   * @param job the job
   * @param name the name of the job; it is the name of the thread during the run
   */
  public void execute(Runnable job, String name);
}
