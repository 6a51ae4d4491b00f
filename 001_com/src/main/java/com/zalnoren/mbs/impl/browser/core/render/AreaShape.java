/*
 * Base for clickable areas: it stores a link and a target frame string, while each subclass
 * supplies the hit test, the border drawing and its four extents. toString reports those extents
 * through the subclass getters.
 */
package com.zalnoren.mbs.impl.browser.core.render;

import com.zalnoren.mgui.gfx.Graphics;

public abstract class AreaShape {

    private String linkTargetFrame;
    
    private String link;

    public AreaShape( String _link, String _t ) {
        this.link = _link;
        this.linkTargetFrame = _t;
    }
    
    public String getLinkTargetFrame(){
        return linkTargetFrame;
    }
    
    public String getLink(){
        return link;
    }
    
    /**
     * Default hit test: a subclass that does not override it never reports a hit. _w and _h are
     * the area size that subclasses use to resolve percentage coordinates.
     */
    public boolean isInside( 
                            int _x, int _y,
                            int _w, int _h ) {
        return false;
    }

    public abstract void drawBorder( int ox, int oy, Graphics g );
    
    public abstract int getMostLeft();
    public abstract int getMostRight();
    public abstract int getMostTop();
    public abstract int getMostBottom();
    
    public String toString() {
        return super.toString() + " MostLeft:" + getMostLeft() + " MostTop:" +
                        getMostTop() + " MostRight:" + getMostRight() +
                        " MostBottom:" + getMostBottom()  ;
    }
}
