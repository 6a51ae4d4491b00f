package com.zalnoren.util.threadpool;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The {@link ThreadPoolManager} service: idle threads are kept for a minute and reused.
 */
public class ThreadPoolManagerImpl implements ThreadPoolManager {

  private static final String IDLE_NAME = "ThreadPool idle";

  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
      60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        public Thread newThread(Runnable r) {
          Thread t = new Thread(r, IDLE_NAME);
          t.setDaemon(true);
          return t;
        }
      });

  public void execute(final Runnable job, final String name) {
    executor.execute(new Runnable() {
      public void run() {
        Thread t = Thread.currentThread();
        t.setName(name);
        try {
          job.run();
        } finally {
          t.setName(IDLE_NAME);
          t.setPriority(Thread.NORM_PRIORITY);
        }
      }
    });
  }

  /**
   * Takes no more jobs; running jobs finish on their threads.
   */
  public void close() {
    executor.shutdown();
  }
}
