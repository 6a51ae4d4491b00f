/*
 * Pools the HTTP clients for one cache key. Idle clients sit on a stack; clients handed out by get
 * are recorded in the inUse array and counted in num. KeepAliveCache builds the vector, puts its
 * first client, then sets and starts the timer whose ticks call actionPerformed. Each tick closes
 * every idle client, returns in-use clients whose keep-alive stream is closed to the idle stack,
 * and removes the vector and stops the timer once nothing is left. Locks are taken cache first,
 * then stack, the same order KeepAliveCache.put uses.
 */
package com.zalnoren.mbs.impl.handler.base.keepalive;

import com.zalnoren.mbs.impl.handler.base.HttpClient;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;

import java.util.Stack;

class ClientVector implements ActionListener {
  /**
   * Counts clients given out by get and not yet returned. The guard in put stops it going below
   * zero, so the first client that KeepAliveCache puts leaves it at 0.
   */
  private int num = 0;
  private KeepAliveCache cache;
  private KeepAliveKey key;
  HttpClient[] inUse;
  /**
   * KeepAliveCache.put assigns this right after construction, and actionPerformed relies on it
   * being set.
   */
  protected Timer timer;

  ClientVector(KeepAliveCache cache, KeepAliveKey key, int nap) {
    super();
    this.cache = cache;
    this.key = key;
    this.nap = nap;
    // Starts with one slot per allowed connection, for example 2 when http.maxConnections is unset
    // or not positive.
    inUse = new HttpClient[KeepAliveCache.getMaxConnections()];
  }

  private int nap;

  public int getSleepTime() {
    return nap;
  }

  protected Stack stack = new Stack();

  HttpClient get() {
    synchronized (stack) {
      if (stack.empty()) {
        return null;
      } else {
        HttpClient hc = (HttpClient) stack.pop();
        hc.putInKeepAliveCache = false;
        int slot = 0;
        // Takes the first empty slot, because put leaves gaps when it nulls a returned client's
        // entry.
        while (slot < inUse.length && inUse[slot] != null) {
          slot++;
        }
        // All slots are taken, so the array doubles, e.g. 2 -> 4, keeping the old entries.
        if (slot == inUse.length) {
          HttpClient[] tmp = new HttpClient[inUse.length * 2];
          System.arraycopy(inUse, 0, tmp, 0, inUse.length);
          inUse = tmp;
        }
        inUse[slot] = hc;
        num++;
        if (KeepAliveCache.DEBUG) {
          System.out.println("[keep-alive-cache] get from free stack  "
            + hashCode() + " =" + this + " HTTP client " + hc.hashCode() + " "
            + hc);
        }
        hc.reinit();
        return hc;
      }
    }
  }

  void put(HttpClient h) {
    if (h.serverIsOpen()) { // do not cache unserved connection
      synchronized (stack) {

        if (KeepAliveCache.DEBUG) {
          System.out.println("[keep-alive-cache] adding in free stack "
            + hashCode() + " =" + this + " HTTP client " + h.hashCode() + " "
            + h);
        }

        if (num > 0) {
          num--;
        }

        // Clears only the first slot holding this exact client. A client that is not in the array
        // leaves it unchanged.
        for (int i = 0; i < inUse.length; i++) {
          if (inUse[i] == h) {
            inUse[i] = null;
            break;
          }
        }
        stack.push(h);
        h.putInKeepAliveCache = true;

      }
    }
  }

  public void actionPerformed(com.zalnoren.mgui.event.ActionEvent e) {    
    if (KeepAliveCache.DEBUG) {
      System.out.println("[keep-alive-cache] Time event in " + hashCode()
        + " " + this + " num " + num + " size " + stack.size());
    }
    synchronized (cache) {
      synchronized (stack) {
        HttpClient h;
        for (int i = 0; i < stack.size(); i++) {
          h = (HttpClient) stack.elementAt(i);
          h.keepingAlive = false;
          if (KeepAliveCache.DEBUG) {
            System.out.println("[keep-alive-cache] closing free client " + h);
          }
          h.closeServer();
        }
        // Every idle client has just been closed, so none of them stays reusable.
        stack.removeAllElements();
        if (num == 0) { // all are free now
          cache.removeVector(key);          
          timer.stop();
        }
      }
    }
    // Runs outside the cache lock, because put takes the stack lock on its own.
    HttpClient h;
    for (int i = 0; i < inUse.length; i++) {
      if ((h = inUse[i]) != null) {
        if (KeepAliveCache.DEBUG) {
          System.out.println("[keep-alive-cache] !! still using the "
            + h.hashCode() + " = " + h + " " + h.kas);
        }
        // A client whose keep-alive stream is already closed goes back to the idle stack, where
        // the next tick closes it.
        if (h.kas != null && h.kas.isClosed()) {
          if (KeepAliveCache.DEBUG) {
            System.out
              .println("[keep-alive-cache] this client is already closed "
                + h.hashCode() + " = " + h + ", put in free clients");
          }
          put(h);
        }
      }
    }

    int total_cache;
    synchronized (stack) {
      total_cache = num + stack.size();
    }
    // With nothing in use and nothing idle, ticking stops and the entry is dropped, so a later
    // KeepAliveCache.put starts a fresh vector and timer.
    if (total_cache <= 0) {
      timer.stop();
      cache.removeVector(key);
    } else {
      if (KeepAliveCache.DEBUG) {
        System.out.println("sleeping for " + nap + " ms " + hashCode() + " "
          + this + " num " + num + " size " + stack.size());
        for (int i = 0; i < inUse.length; i++) {
          System.out.println("inUse[" + i + "]=" + inUse[i]);
        }
      }
    }
  }
}
