package com.zalnoren.util.pool;

/**
 * A pool of reusable objects. It is filled with the initial number of objects when made; an
 * object taken from an empty pool is created, and once fewer than the minimum fill are left the
 * pool is filled up to it again. Released objects are kept up to initial size times load factor;
 * beyond that they are dropped.
 */
public class ObjectPool {

  private final ObjectCreator creator;
  private final int minFill;
  private Object[] free;
  private int count;

  /**
   * @param creator creates the objects
   * @param initSize the number of objects created at once
   * @param loadFactor the number of objects kept, as a multiple of initSize
   * @param minFill the number of free objects the pool keeps ready
   */
  public ObjectPool(ObjectCreator creator, int initSize, int loadFactor, int minFill) {
    this.creator = creator;
    this.minFill = minFill;
    free = new Object[Math.max(1, Math.max(initSize, 1) * Math.max(loadFactor, 1))];
    fill(initSize);
  }

  /**
   * A pool of instances of the class, made with its public no-argument constructor.
   */
  public ObjectPool(final Class type, int initSize, int loadFactor) {
    this(new ObjectCreator() {
      public Object getInstance() throws Exception {
        return type.getDeclaredConstructor().newInstance();
      }
    }, initSize, loadFactor, 0);
  }

  /**
   * Returns a free object, or a new one; null when none can be created.
   */
  public synchronized Object getObject() {
    Object o = count > 0 ? free[--count] : create();
    free[count] = null;
    fill(minFill);
    return o;
  }

  /**
   * Gives an object back to the pool.
   */
  public synchronized void releaseObject(Object o) {
    if (o != null && count < free.length) {
      free[count++] = o;
    }
  }

  /**
   * Drops all free objects.
   */
  public synchronized void clear() {
    while (count > 0) {
      free[--count] = null;
    }
  }

  private void fill(int n) {
    n = Math.min(n, free.length);
    while (count < n) {
      Object o = create();
      if (o == null) {
        return;
      }
      free[count++] = o;
    }
  }

  private Object create() {
    try {
      return creator.getInstance();
    } catch (Exception e) {
      return null;
    }
  }
}
