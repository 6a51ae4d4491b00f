package com.zalnoren.mgui;

import com.zalnoren.mgui.utils.Hashtable;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Static class used to store some objects in order to avoid garbage
 * collection of temporary objects for performance reasons on low
 * memory devices.
 *
 */
public class Recycler {

    /**
     * Initial size of the pool tables, and of a class's vector when no limit applies.
     */
    private final static int initialPoolSize = 20;
    /**
     * Capacity reserved for a class's vector when its limit is reset to -1.
     */
    private final static int initialPoolSizesSize = 500;

    /**
     * Holds a pool of cached objects mapped by class.
     */
    private static Hashtable pool = new Hashtable(initialPoolSize);
    
    /**
     * Maps pools sizes to particular classes. If no size was set for a class,
     * the default value (can be obtained by invoking getMaxCapacity()) will be 
     * used.
     */
    private static Hashtable poolSizes = new Hashtable(initialPoolSize);

    /**
     * A default cache capacity. "-1" means no limitations.
     * Can be modified by invoking setMaxCapacity.
     */
    private static int maxCapacity = -1;
    
    /**
     * If true the class will print some debug information.
     */
    static boolean DEBUG = Boolean.getBoolean("mgui.recycler.debug");

    /**
     * Read once from a system property and changed later by setEnabled. It does not affect the
     * byte array pool.
     */
    static boolean disabled = Boolean.getBoolean("mgui.recycler.disabled");

    /** 
     * Returns the default capacity used for recycling objects. The capacity
     * can be overridden for each class by calling setClassCapacity(). Also
     * the default value can be applied to particular classes by calling
     * setClassCapacity to set the value to -1.
     *
     * @see setClassCapacity()
     */
    public static synchronized int getMaxCapacity() {
        return maxCapacity;
    }

    /**
     * Sets the default capacity for all objects in the cache.
     * 
     * @param value The maximal number of recycled objects for all classes controlled
     *        by the recycler. -1 means no limits.
     */
    public static synchronized void setMaxCapacity(int value) {
        // Setting the current value again leaves the pools untouched.
        if (maxCapacity == value) {
            return;
        }

        maxCapacity = value;
        // A negative value lifts the default limit and leaves existing pools as they are.
        if (value >= 0) {
            // trim to the new size
            Enumeration e = pool.keys();

            while(e.hasMoreElements()) {
                Class c = (Class)e.nextElement();
                Vector v = (Vector)pool.get(c);
                Integer sizeInt = (Integer)poolSizes.get(c);
                int size = v.size();
                if (sizeInt == null && size > value) {
                    v.setSize(maxCapacity);
                    v.trimToSize();
                }
            }
        }
    }

    /**
     * Clears all objects stored in all the internal pools.
     */
    public static synchronized void clearStoredClasses() {
        Enumeration e = pool.keys();

        while(e.hasMoreElements()) {

            Vector vector = (Vector)pool.get(e.nextElement());

            // Locks each vector as recycle and getRecycled do, so clearing does not interleave
            // with an add or a take.
            synchronized (vector) {
                vector.removeAllElements();
            }
        }
    }
    
    /**
     * Clears all limitations for all the classes. This doesn't affect
     * the default capacity.
     */
    public static synchronized void clearStoredCapacities() {
        poolSizes.clear();
    }

    /**
     * Returns preferred capacity for the given class. -1 means no limitations
     * or that the default capacity is used.
     *
     * @param c The class for which to determine the preferred capacity.
     */
    public static synchronized int getClassCapacity(Class c) {
        Integer limit = (Integer)poolSizes.get(c);
        // A class with no entry reads as -1, the same as an explicit -1.
        return (limit == null) ? -1 : limit.intValue();
    }

    /** 
     * Sets preferred capacity for the given class. -1 means no limitations or 
     * that the default capacity (see getMaxCapacity) is used. Can be used to save
     * memory by creating some space that can be used by other classes.
     *
     * @param c The class for which to set the preferred capacity.
     * @param value The maximal number of recycled objects for this class.
     *              -1 means no limits or the default capacity applies.
     */
    public static synchronized void setClassCapacity(Class c, int value) {
        if (c == null) {
            return;
        }

        // For example, limit 5 on a vector holding 8 keeps the first 5 and drops 3. Limit 20 on 8
        // only grows the capacity.
        if (value != -1) {
            poolSizes.put(c, new Integer(value));

            // If the new value is less than the current size
            // of the cache, trim the size of the buffers.
            Vector v = (Vector)pool.get(c);
            if (v != null) {
                if (v.size() > value) {
                    v.setSize(value);
                    v.trimToSize();
                } else {
                    v.ensureCapacity(value);
                }
            }
        
        } else {
            // make it to be infinite
            // or reset to default if set.
            poolSizes.remove(c);
            Vector v = (Vector)pool.get(c);
            if (v != null) {
                v.ensureCapacity(initialPoolSizesSize);
            }
        }
    }

    /**
     * Adds an object to the cache. This method will call
     * recycle() method if the object implements Recyclable.
     */
    public static void recycle(Recyclable object) {
        // Null and disabled are checked first, so an object that opts out never has recycle()
        // called.
        if (object == null || Recycler.disabled) {
            return;
        }

        if (object.disableRecycle()) {
            return;
        }

        object.recycle();

        recycle((Object)object);
    }

    /**
     * Adds an object to the cache - if not full for the object class.
     */
    public static void recycle(Object object) {
        if (object == null || Recycler.disabled) {
            return;
        }

        Class class_ = object.getClass();
        // The per-class limit overrides the default. -1 means unbounded and 0 means never pooled.
        int capacity = maxCapacity;

        Integer limit = (Integer)poolSizes.get(class_);
        if (limit != null) {
            capacity = limit.intValue();
        }

        if (capacity == 0) {
            // nothing allowed for the current class.
            return;
        }

        Vector pooledObject = null;

        // The table lock covers only lookup and creation, so threads recycling the first instance
        // of a class share one vector.
        synchronized (pool) {
            
            pooledObject = (Vector)pool.get(class_);
            
            if (pooledObject == null) {
                // Unbounded classes start with room for 20. A class with limit 5 gets a vector
                // sized 5.
                pooledObject = new Vector((capacity >= 0) ? capacity : initialPoolSize);
                pool.put(class_, pooledObject);
            }
        }

        synchronized (pooledObject) {
            int size = pooledObject.size();
            // When the pool is full, the object is simply not kept.
            if (size < capacity || capacity == -1) {

                // With DEBUG on, recycling the same instance twice prints a stack trace and it is
                // not added again. Without DEBUG there is no check.
                if (DEBUG) {
                    for (int i = 0; i < size; i++) {
                        if (pooledObject.elementAt(i) == object) {
                            System.out.println();
                            System.out.println("hash code: " + object.hashCode()); 
                            System.out.println("------------- Recycling an already recycled object: " + object);
                            System.out.println(getStackTrace());
                            return;
                        }
                    }
                }

                pooledObject.addElement(object);
            }
        }
    }

    /**
     * Adds the given byte array to the cache of arrays with its length.
     */
    public static void recycle(byte[] userObject) {

        // Arrays are pooled by exact length, with no limit and regardless of the disabled switch.
        // A null argument throws NullPointerException here.
        int size = userObject.length;

        Vector v = null;
        synchronized (byteArrayPool) {
            v = (Vector)byteArrayPool.get(size);

            if (v == null) {
                v = new Vector(100);
                byteArrayPool.put(size, v);
            }
        }

        synchronized (v) {
            v.addElement(userObject);
        }
    }


    private static Hashtable byteArrayPool = new Hashtable(initialPoolSize);

    public static byte[] getRecycledByteArray(int size) {
        Vector v = (Vector)byteArrayPool.get(size);

        byte[] byteArray = null;
        if (v != null) {
            synchronized (v) {

                int num = v.size() - 1;
                if (num >= 0) {
                    byteArray = (byte[])v.elementAt(num);
                    v.removeElementAt(num);
                }
            }
        }

        // Returns a new array when none of that exact length is pooled, e.g. new byte[512]. A
        // reused array keeps its previous contents.
        return (byteArray != null) ? byteArray : new byte[size];
    }

    /**
     * Clears all cached byte arrays.
     */
    public static void clearByteArrays() {
        synchronized (byteArrayPool) {
            Vector keys = byteArrayPool.getKeysAsVector();
            for (int i = keys.size() - 1; i >= 0; i--) {
                Vector v = (Vector)byteArrayPool.remove(keys.elementAt(i).hashCode());
                synchronized (v) {
                    v.removeAllElements();
                }
            }
        }
    }


    /**
     * Returns an object from the given class. This method will invoke
     * initCycle if the object implements Recyclable.
     */
    public static Object getRecycled(Class class_) {
        
        Object object = null;
        Vector pooledObject = (Vector)pool.get(class_);

        if (pooledObject != null && !Recycler.disabled) {

            synchronized (pooledObject) {

                // it is best to use the last one removed.
                int num = pooledObject.size() - 1;

                if (num > -1) {
                     object = pooledObject.elementAt(num);
                     pooledObject.removeElementAt(num);
                }
            }
            
            // Runs after the object has left the vector, so no other thread can be handed the same
            // instance.
            if (object instanceof Recyclable) {
                ((Recyclable)object).initCycle();
            }

            return object;

        } else {
            // Null when recycling is disabled or the class was never pooled. An empty pool also
            // yields null, so callers create their own instance.
            return null;
        }
    }
    
    public static String getStats() {

        StringBuffer buffer = new StringBuffer();
        buffer.append("Recycled objects: ");
        buffer.append("\nReused   objects: ");

        return buffer.toString();
    }

    public static java.util.Hashtable getFullInfo() {
        java.util.Hashtable printPool =
            new java.util.Hashtable((pool.size() == 0) ? 1 : pool.size());
        synchronized (pool) {
            
            Enumeration e = pool.keys();

            while (e.hasMoreElements()) {
                
                Class class_ = (Class)e.nextElement();
                Vector v = (Vector)pool.get(class_);

                Integer i = (Integer)poolSizes.get(class_);

                // Shows -1 for classes without their own limit, even when a default maxCapacity is
                // set.
                int maxSize = (i == null) ? -1 : i.intValue();
                
                // Maps each class name to {limit, pooled count}.
                printPool.put(class_.getName(), new int[] {maxSize, v.size()});
            }

            e = poolSizes.keys();
            while (e.hasMoreElements()) {

                Class class_ = (Class)e.nextElement();

                // The second pass adds classes that have a limit but no pool yet, with a count of
                // 0.
                Vector v = (Vector)pool.get(class_);
                
                if (v != null) {
                    continue;
                }

                Integer i = (Integer)poolSizes.get(class_);

                int maxSize = (i == null) ? -1 : i.intValue();

                printPool.put(class_.getName(), new int[] {maxSize, 0});
            }
        }

        return printPool;
    }

    /**
     * Enables or disables the recycling of objects.
     */
    public static void setEnabled(boolean enabled) {
        // Pooled objects are kept, so they are handed out again once recycling is re-enabled.
        Recycler.disabled = !enabled;
    }

    public static String getStackTrace() {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The Throwable is created only to capture the current stack as text.
        new Throwable().printStackTrace(new PrintStream(baos));

        return "[Thread: " + Thread.currentThread() + "]\r\n" + new String(baos.toByteArray());
    }

    public static String getThreadName() {
        return "[ThName: " + Thread.currentThread().getName() + "][" + Thread.currentThread() + "]";
    }
}
