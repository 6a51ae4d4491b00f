/*
 * Plain coordinate pair that AreaPoly keeps in insertion order.
 */
package com.zalnoren.mbs.impl.browser.core.render;

public class AreaPolyVertex { 
    int y;
    int x;
    public AreaPolyVertex( int x, int y ) {
        this.x = x;
        this.y = y;
    }
}
