/*
 * Hands out 64-int blocks inside one growable int array. Each block index gets its offset on first
 * request and the same offset afterwards. Index and backing arrays come from static pools shared
 * by all instances, and recycle() returns them while a pool holds fewer than MAX_ELEMENTS entries.
 * After recycle() both fields are null, so the instance must not be used again.
 */
package com.zalnoren.mgui.utils.imagedecoder.jpg.javasrc;

import com.zalnoren.mgui.PGUIUtilities;

import java.util.Vector;

/**
 * Array of int blocks with length 64
 */
public class Int64Arr {
    
    // arrays released by recycle() are pooled and reused by later instances
    static int MAX_ELEMENTS = Integer.getInteger("mgui.jpgloader.pool", 0);
    /**
     * Pooled index arrays are matched by exact length. With the default limit of 0, nothing is
     * ever pooled.
     */
    static Vector poolIndex = new Vector(); 
    static Vector poolArr = new Vector();
    
    static final int DEFAULT_64SIZE = 500;
    
    int [] intArr;
    int [] indexArr;
    int last64Off;

    public Int64Arr(int size64) {
        
        if (JJpegDecoder.DEBUG) {
            PGUIUtilities.log(4, "[Int64Arr] size64: " + size64);
        }
        synchronized (poolIndex) {
            int index = 0;
            while (index < poolIndex.size()) {
                int[] indxPool = (int[])poolIndex.elementAt(index);                
                // The length must equal size64 exactly, since it bounds the valid block indices.
                if (indxPool.length == size64) {
                    indexArr = indxPool;
                    poolIndex.removeElementAt(index);
                    break;
                }
                index++;
            }
            poolIndex.notifyAll();
        }
        
        synchronized (poolArr) {
            // Any pooled backing array fits, because it grows on demand.
            if (poolArr.size() != 0) {
                intArr = (int[])poolArr.elementAt(0);
                poolArr.removeElementAt(0);            
            }
            poolArr.notifyAll();
        }
        
        if (indexArr == null) {
            indexArr = new int[size64];
        }        
        // -1 marks a block index with no offset assigned yet.
        for (int i = 0 ; i < size64 ; i++) {
            indexArr[i] = -1;
        }
        
        if (intArr == null) {
            intArr = new int[DEFAULT_64SIZE * 64];
        } else {
            // Zeroing makes a reused block read the same as freshly allocated memory.
            for (int i=0; i< intArr.length; i++) {
                intArr[i] = 0;
            }
        }

        last64Off = 0;
    }
    
    public void recycle() {
    	synchronized (poolIndex) {
    	    if (JJpegDecoder.DEBUG) {
    	        PGUIUtilities.log(4, "poolIndex: " + poolIndex.size());
    	    }
    		if (poolIndex.size() < MAX_ELEMENTS) {
    			poolIndex.addElement(indexArr);
    		}
    		indexArr = null;
    		poolIndex.notifyAll();
    	}
    	
    	synchronized (poolArr) {
    	    if (JJpegDecoder.DEBUG) {
    	        PGUIUtilities.log(4, "poolArr: " + poolArr.size());
    	    }

    		if (poolArr.size() < MAX_ELEMENTS) {
    			poolArr.addElement(intArr);
    		}
    		intArr = null;
    		poolArr.notifyAll();
    	}
    }
    
    public int getArrOffset(int index, int [][] support) {
        if (index >= indexArr.length) {
            throw new IllegalArgumentException("index >= indexArr.length");
        }
        
        int result = indexArr[index];
        if (result == -1) {
            indexArr[index] = last64Off;
            result =  last64Off;
            last64Off += 64;
            
            // Grows once the next offset reaches the end: with the default 32000 ints, this
            // happens as the 500th block is assigned.
            if (last64Off >= intArr.length) {
                expandIntArr();
            }
        } 
        // The array is passed out on every call because expansion replaces it, so earlier
        // references may be stale.
        support[0] = intArr;
        return result;
    }
    private void expandIntArr() {
        // Grows by twice a third of the length, rounded down: 32000 becomes 32000 + 10666*2 =
        // 53332.
        int [] tmp = new int[intArr.length + (intArr.length / 3) * 2];
        
        System.arraycopy(intArr, 0, tmp, 0, intArr.length);

        if (JJpegDecoder.DEBUG) {
            PGUIUtilities.log(4, 
                    "[" + hashCode()+ "][ts: "+indexArr.length + "][lo: "+last64Off + "]" 
                    + "expandIntArr " + intArr.length +  " -> " + tmp.length);
        }
        intArr = tmp;
    }
}
