/*
 * Rectangular hit area given by two corner points. isInside turns negative coordinates into
 * percentages of the supplied size and then sorts the corners, so the corners may be given in
 * either order. drawBorder and the extent getters use the raw stored corners.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Graphics;

public class AreaRect extends AreaShape {

    private int x1, y1, x2, y2;
    
    public AreaRect( int _x1, int _y1, int _x2, int _y2, String _link, String _t ) {
        super( _link, _t );
        this.x1 = _x1;
        this.y1 = _y1;
        this.x2 = _x2;
        this.y2 = _y2;
    }
    
    public boolean isInside( 
                            int _x, 
                            int _y,
                            int _w,
                            int _h ) {
        
        // negative values are percentages of the given width/height
        int xx1 = this.x1;
        int yy1 = this.y1;
        int xx2 = this.x2;
        int yy2 = this.y2;
        // Example: x1 = -10 with _w = 300 gives 30, so 10% of the width.
        if (this.x1 <  0) xx1 = -_w*xx1/100;
        if (this.y1 <  0) yy1 = -_h*yy1/100;
        if (this.x2 <  0) xx2 = -_w*xx2/100;
        if (this.y2 <  0) yy2 = -_h*yy2/100;
        
        // The swap lets inverted corners still match. Example: x1 = 50 and x2 = 20 test the range
        // 20..50.
        if ( xx1 > xx2 ) { int t = xx1; xx1 = xx2; xx2 = t; }
        if ( yy1 > yy2 ) { int t = yy1; yy1 = yy2; yy2 = t; }
        
        // All four edges are inclusive, so a point on the border counts as inside.
        return ( _x >= xx1 ) && ( _x <= xx2 ) && ( _y >= yy1 ) && ( _y <= yy2 );
    }
    
    public void drawBorder( int ox, int oy, Graphics g ) {
        g.drawRect( x1 + ox, y1 + oy, x2 - x1, y2 - y1 );
    }
    
    /**
     * Returns x1 as given, even when x1 is larger than x2 or negative.
     */
    public int getMostLeft() {
        return this.x1;
    }
    
    public int getMostRight() {
        return this.x2;
    }
    
    public int getMostTop() {
        return this.y1;
    }
    
    public int getMostBottom() {
        return this.y2;
    }   
}
