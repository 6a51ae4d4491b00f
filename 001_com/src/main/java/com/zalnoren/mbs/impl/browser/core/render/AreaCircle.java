/*
 * Circular hit area whose centre and radius are fixed at construction. isInside tests a point
 * against the circle after turning any negative value into a percentage of the supplied width or
 * height. drawBorder and the four extent getters use the stored values as given, with no
 * percentage conversion.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Graphics;

public class AreaCircle extends AreaShape {

    private int x;
    private int y; 
    private int radius;
    
    public AreaCircle( int _x, int _y, int _r, String _link, String _t ) {
        super( _link, _t );
        this.x = _x;
        this.y = _y;
        this.radius = _r;
    }

    public boolean isInside(
                            int _x, 
                            int _y,
                            int _w,
                            int _h ) {
        
        // negative values are percentages of the given width/height
        int xx = this.x;
        // Example: x = -50 with _w = 200 gives xx = -200 * -50 / 100 = 100.
        int yy = this.y;
        int rr = this.radius;
        if ( xx < 0 ) {
            xx = - _w * xx / 100;
        }
        if ( yy < 0 ) {
            yy = - _h * yy / 100;
        }
        // The radius is scaled by the width only, never by the height.
        if ( rr < 0 ) {
            rr = - _w * rr / 100;
        }
        
        // Example: centre (100, 20), radius 5 and point (103, 24) give sx = 3 and sy = 4. Then 9 +
        // 16 = 25 <= 25, so a point exactly on the edge counts as inside.
        int sx = xx - _x;
        int sy = yy - _y;
        
        return sx * sx + sy * sy <= rr * rr;
    }

    public void drawBorder( int ox, int oy, Graphics g ) {
        g.drawOval( x - radius + ox, y - radius + oy, radius * 2, radius * 2 ); 
    }
    
    public int getMostLeft() {
        return this.x - this.radius;
    }
    
    public int getMostRight() {
        return this.x + this.radius;
    }
    
    public int getMostTop() {
        return this.y - this.radius;
    }
    
    public int getMostBottom() {
        return this.y + this.radius;
    }   
}
