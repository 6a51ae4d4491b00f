/*
 * Polygon hit area built by calling addVertex once per corner, in order. Each vertex goes into two
 * places: polyList, which drawBorder and the extent getters walk, and polygon, which answers
 * isInside. Both must receive the same points in the same order.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Graphics;

import java.util.Vector;

public class AreaPoly extends AreaShape {

    private Vector polyList = new Vector();
    
    private Polygon polygon = new Polygon();
    
    public AreaPoly( String _link, String _t ) {
        super( _link, _t );
    }
    
    /**
     * _w and _h are ignored here, so polygon vertices are never read as percentages, unlike the
     * circle and rectangle areas.
     */
    public boolean isInside( 
                            int _x, int _y,
                            int _w, int _h ) {
        return polygon.contains( _x, _y );
    }

    public void addVertex( int _x, int _y ) {
        AreaPolyVertex v = new AreaPolyVertex( _x, _y );
        this.polyList.addElement( v );
        polygon.addPoint(_x, _y );
    }
    
    /**
     * Fewer than two vertices draw nothing; otherwise each segment joins a vertex to the next one
     * in insertion order, and with three or more vertices the last is joined back to the first.
     */
    public void drawBorder( int ox, int oy, Graphics g ) {
        int s = this.polyList.size();
        if ( s <= 1 ) return;
        
        AreaPolyVertex b;
        AreaPolyVertex a = ( AreaPolyVertex ) this.polyList.elementAt( 0 );
        for ( int i = 1; i < s; ++i ) {
            b = ( AreaPolyVertex ) this.polyList.elementAt( i );
            g.drawLine( ox + a.x, oy + a.y, ox + b.x, oy + b.y );
            a = b;
        }
        if ( s > 2 ) {
            b = ( AreaPolyVertex ) this.polyList.elementAt( 0 );
            g.drawLine( ox + a.x, oy + a.y, ox + b.x, oy + b.y );
        }
    }
    
    /**
     * -30000 marks "no value yet", so the first vertex always replaces it, and an area with no
     * vertices returns -30000. Example: vertex x values 10, 4 and 7 give 4.
     */
    public int getMostLeft() {
        int l = -30000;
        int s = polyList.size();
        AreaPolyVertex v;
        for( int i = 0; i < s; ++i ) {
            v = ( AreaPolyVertex ) polyList.elementAt( i );
            if ( l == -30000 || l > v.x ) {
                l = v.x;
            }
        }
        return l;
    }
    
    /**
     * Uses the same -30000 start marker as getMostLeft but keeps the largest x. Example: 10, 4 and
     * 7 give 10.
     */
    public int getMostRight() {
        int l = -30000;
        int s = polyList.size();
        AreaPolyVertex v;
        for( int i = 0; i < s; ++i ) {
            v = ( AreaPolyVertex ) polyList.elementAt( i );
            if ( l == -30000 || l < v.x ) {
                l = v.x;
            }
        }
        return l;
    }
    
    /**
     * Keeps the smallest y. An empty vertex list returns -30000.
     */
    public int getMostTop() {
        int l = -30000;
        int s = polyList.size();
        AreaPolyVertex v;
        for( int i = 0; i < s; ++i ) {
            v = ( AreaPolyVertex ) polyList.elementAt( i );
            if ( l == -30000 || l > v.y ) {
                l = v.y;
            }
        }
        return l;
    }
    
    /**
     * Keeps the largest y. An empty vertex list returns -30000.
     */
    public int getMostBottom() {
        int l = -30000;
        int s = polyList.size();
        AreaPolyVertex v;
        for( int i = 0; i < s; ++i ) {
            v = ( AreaPolyVertex ) polyList.elementAt( i );
            if ( l == -30000 || l < v.y ) {
                l = v.y;
            }
        }
        return l;
    }
}
