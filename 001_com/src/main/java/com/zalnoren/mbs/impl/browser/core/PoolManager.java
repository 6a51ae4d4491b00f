/*
 * Keeps six fixed-capacity object pools (CSS int arrays, CSS string arrays, int[4] arrays,
 * ContainerGeometry, XArray, Rectangle) as static stacks, each an array plus a size counter
 * guarded by a lock object. A get call pops the top entry or allocates a new one when the pool is
 * empty. A recycle call pushes the object if the pool is below its limit, otherwise the object is
 * simply not kept. A caller must stop using an object once it is recycled, and must not recycle it
 * twice, or two later get calls can hand out the same instance.
 */
package com.zalnoren.mbs.impl.browser.core;

import com.zalnoren.mbs.impl.browser.core.render.ContainerGeometry;
import com.zalnoren.mbs.impl.browser.core.render.XArray;
import com.zalnoren.mgui.gfx.Rectangle;

public class PoolManager {
	
	/**
	 * Each CSS pool keeps at most two arrays; arrays recycled beyond that are not stored.
	 */
	private static final int CSSProperties_POOL_LIMIT = 2;
	//the default size of int and string arrays used as CSSProperties arrays
	public static final int CSSProperties_POOLED_ARRAYS_SIZE =  50;

	/**
	 * Stack top counters: valid entries sit at indices 0 to size-1, and get and recycle move this
	 * index down and up under the matching lock.
	 */
	private static int cssPropertiesIntPoolSize = 0;
	private static int cssPropertiesStringPoolSize = 0;
	private static int[][] cssPropertiesIntArrayPool = new int[CSSProperties_POOL_LIMIT][];
	private static String[][] cssPropertiesStringArrayPool = new String[CSSProperties_POOL_LIMIT][];
	/**
	 * Shared by both CSS pools, so int-array and string-array operations serialize with each
	 * other.
	 */
	private static Object cssPropertiesPoolLock = new Object();

	private static final int int4PoolLimit = 200;
	private static int int4PoolSize = 0;
	private static int[][] int4Pool = new int[int4PoolLimit][];
	private static Object int4PoolLock = new Object();

	
	private static final int CG_POOL_LIMIT = 20;

	private static int cgPoolSize = 0;

	private static ContainerGeometry[] cgPool = new ContainerGeometry[CG_POOL_LIMIT];
	
	private static Object cgPoolLock = new Object();

	private static final int XARRAY_POOL_LIMIT = 10;

    private static int xarrayPoolSize = 0;

    private static XArray[] xarrayPool = new XArray[XARRAY_POOL_LIMIT];
    
    private static Object xarrayPoolLock = new Object();

    private static final int RECTANGLE_POOL_LIMIT = 20;
    
    private static int rectanglePoolSize = 0;
    
    private static Rectangle[] rectanglePool = new Rectangle[RECTANGLE_POOL_LIMIT]; 
    
    private static Object rectanglePoolLock = new Object();
    
    
    /**
     * Read without taking the lock, so the value may be stale while other threads use the pool.
     */
    public static int sizeOfCSSPropertiesIntPool(){
		return cssPropertiesIntPoolSize;
	}
	

    public static int sizeOfCSSPropertiesStringPool(){
		return cssPropertiesStringPoolSize;
	}

	public static int sizeOfInt4Pool(){
		return int4PoolSize;
	}
	
	
	public static int sizeOfCGPool(){
		return cgPoolSize;
	}
	

	public static int sizeOfXArrayPool(){
		return xarrayPoolSize;
	}
	
	
	public static int sizeOfRectanglePool(){
		return rectanglePoolSize;
	}
	
    
	/**
	 * Pops the most recent entry; e.g. with size 2 the counter drops to 1 and entry 1 is returned.
	 * Contents are not cleared, so callers get whatever the last user left.
	 */
	public static int[] getCSSPropertiesIntArray() {
        synchronized (cssPropertiesPoolLock) {
			if (cssPropertiesIntPoolSize == 0) {
                return new int[CSSProperties_POOLED_ARRAYS_SIZE];
			} else {
				cssPropertiesIntPoolSize--;
				return cssPropertiesIntArrayPool[cssPropertiesIntPoolSize] ;
			}
		}
	}
	

	/**
	 * Any length is accepted, so a later get can return an array whose size is not
	 * CSSProperties_POOLED_ARRAYS_SIZE.
	 */
	public static void recycleCSSPropertiesIntArray(int[] array) {
		synchronized (cssPropertiesPoolLock) {
			if (cssPropertiesIntPoolSize < CSSProperties_POOL_LIMIT) {
				cssPropertiesIntArrayPool[cssPropertiesIntPoolSize] = array;
				cssPropertiesIntPoolSize++;
			}
		}
		
	}
	
	public static String[] getCSSPropertiesStringArray() {
		synchronized (cssPropertiesPoolLock) {
			if (cssPropertiesStringPoolSize == 0) {
                return new String[CSSProperties_POOLED_ARRAYS_SIZE];
			} else {
				cssPropertiesStringPoolSize--;
				return cssPropertiesStringArrayPool[cssPropertiesStringPoolSize] ;
			}
		}
		
	}
	

	public static void recycleCSSPropertiesStringArray(String[] array) {
		synchronized (cssPropertiesPoolLock) {
			if (cssPropertiesStringPoolSize < CSSProperties_POOL_LIMIT) {
				cssPropertiesStringArrayPool[cssPropertiesStringPoolSize] = array;
				cssPropertiesStringPoolSize++;
			}
		}
		
	}
		
	/**
	 * Fresh arrays have length 4 and zeros; recycled ones keep their old values.
	 */
	public static int[] getInt4Array() {
        synchronized (int4PoolLock) {
			if (int4PoolSize == 0) {
				return new int[4]; 
			} else {
				int4PoolSize--;
				return int4Pool[int4PoolSize] ;
			}
		}
	}
	

	public static void recycleInt4Array(int[] array) {
		synchronized (int4PoolLock) {
			if (int4PoolSize < int4PoolLimit) {
				int4Pool[int4PoolSize] = array;
				int4PoolSize++;
			}
		}
		
	}
	


    public static ContainerGeometry getCG() {
        synchronized (cgPoolLock) {
            if (cgPoolSize == 0) {
                return new ContainerGeometry();
            } else {
                cgPoolSize--;
                return cgPool[cgPoolSize];
            }
        }
    }

    /**
     * reset runs only when the geometry is kept; one dropped because the pool is full is left
     * untouched.
     */
    public static void recycleCG(ContainerGeometry cg) {
        synchronized (cgPoolLock) {
            if (cgPoolSize < CG_POOL_LIMIT) {
                cg.reset();
                cgPool[cgPoolSize] = cg;
                cgPoolSize++;
            }
        }
    }




    /**
     * Pooled XArrays are cleared on recycle and again here before reuse.
     */
    public static XArray getXArray() {
		synchronized (xarrayPoolLock) {
			if (xarrayPoolSize == 0) {
				return new XArray();
			} else {
				xarrayPoolSize--;
				xarrayPool[xarrayPoolSize].clear();
				return xarrayPool[xarrayPoolSize];
			}
		}
	}
	

	public static void recycleXArray(XArray xarray) {
		synchronized (xarrayPoolLock) {
			if (xarrayPoolSize < XARRAY_POOL_LIMIT) {
				xarray.clear();
				xarrayPool[xarrayPoolSize] = xarray;
				xarrayPoolSize++;
			}
		}
	}
	
    /**
     * Rectangles are not reset by this pool, so a reused one carries its previous values; set
     * every field you rely on.
     */
    public static Rectangle getRectangle() {
        synchronized (rectanglePoolLock) {
            if (rectanglePoolSize == 0) {
                return new Rectangle();
            } else {
                rectanglePoolSize--;
                return rectanglePool[rectanglePoolSize];
            }
        }
    }
	

    /**
     * Recycles specified rectangle to the pool.
     * 
     * @param rectangle the rectangle to put back into the pool
     */
	public static void recycleRectangle(Rectangle rectangle) {
        synchronized (rectanglePoolLock) {
            // Once twenty rectangles are pooled, further ones are not stored.
            if (rectanglePoolSize < RECTANGLE_POOL_LIMIT) {
                rectanglePool[rectanglePoolSize] = rectangle;
                rectanglePoolSize++;
            }
        }
	}
	
}
