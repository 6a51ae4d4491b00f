/*
 * A growable list of ints that appends into an array and enlarges it by a fixed step whenever it
 * is full; size counts the values added.
 */
package com.zalnoren.mbs.impl.browser.core.utils;

public class IntVector {

    private int[] iArray;
    private int pointer;
    private int iGrowStep;

    public IntVector(int iStartSize, int iGrowStep) {
    	iArray = new int[iStartSize];
    	this.iGrowStep = iGrowStep;
    	pointer = 0;
    }


    public synchronized void add(int i) {
    	if ( pointer == iArray.length ) {
    		int[] temp = new int[iArray.length + iGrowStep];
    		System.arraycopy(iArray, 0, temp, 0, iArray.length);
    		iArray = temp;
    	}
    	iArray[pointer] = i;
		pointer++;
    }


    /**
     * Indices at or past the array's length return 0.
     */
    public synchronized int get(int index) {
		if ( index < iArray.length ) {
			return iArray[index];
		}
		return 0;
    }

    public int size() {
    	return pointer;
    }

}
