package com.zalnoren.mbs.impl.browser.core.render;
import com.zalnoren.mbs.impl.browser.core.NodeImpl;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLImageLoader;
import com.zalnoren.mbs.impl.browser.core.render.interfaces.HTMLRenderingElement;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.ImageObserver;

public class HTMLRenderingElementImpl extends HTMLElementImpl implements HTMLRenderingElement, HTMLImageLoader, ImageObserver {

        /**
         * Draws one side of a groove border as two bands, the darker first. lbound and rbound are
         * the thicknesses of the borders meeting this side at each end.
         */
        private void drawGrooveBorder(int x, int y, int width, int height, boolean vertical,
            boolean upperleft, int lbound, int rbound, Graphics g, Color color) {
        // the second colour starts halfway through the border thickness
        int second = height / 2;
        // Rounds half the thickness up, so the first colour gets the extra row: height 5 gives 3
        // rows of the first colour and 2 of the second, height 4 gives 2 and 2.
        if (height % 2 != 0) {
            second++;
        }
        int first = 1;
        Color color_dark = null;
        // Without a colour a fixed gray-over-white pair is used; with one, black is drawn first
        // and the given colour second.
        if (color == null) {
            color_dark = Color.gray;
            color = Color.white;
        } else {
            color_dark = Color.black;
        }
        g.setColor(color_dark);
        if (!vertical) {
            int x1;
            int y1;
            int x2;
            int y2;
            int x3;
            int y3;
            int x4;
            int y4;
            // Bottom or right edge: the row at y spans the full width and the row at y + height -
            // 1 is pulled in by the bounds.
            if (!upperleft) {
                x1 = x;
                y1 = y;
                x2 = x + lbound;
                y2 = y + height - 1;
                x3 = x + width - 1;
                y3 = y;
                x4 = x + width - rbound - 1;
                y4 = y + height - 1;
                // With a left bound the inner end stops on the last column the neighbouring border
                // covers: x 10 and lbound 3 give x2 = 12, while lbound 0 leaves x2 at x.
                if (lbound > 0) {
                    --x2;
                }
                // The right bound mirrors the left: x 10, width 50 and rbound 3 give 56, then 57,
                // the first of the three columns at the right end.
                if (rbound > 0) {
                    ++x4;
                }
                // Every row index from 0 to height - 1 gets the same four corner points. With
                // height 0 nothing is drawn; with height 1 the switch point is 1, so only the
                // first colour is used.
                for (int index = 0; index < height; ++index) {
                    if (index == second) {
                        g.setColor(color);
                    }
                    drawHorizontalBorder(x, y, index, width,
                        x1, y1, x2, y2, x3, y3, x4, y4, g);

                }
            } else {
                // Top or left edge: the row at y is pulled in by the bounds and the row at y +
                // height - 1 spans the full width, the reverse of the other branch.
                x1 = x + lbound;
                if (lbound > 0) {
                    --x1;
                }
                y1 = y;
                x2 = x;
                y2 = y + height - 1;
                x3 = x + width - rbound - 1;
                if (rbound > 0) {
                    ++x3;
                }
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                for (int index = 0; index < height; ++index) {
                    if (index == second) {
                        g.setColor(color);
                    }
                    drawHorizontalBorder(x,y, index, width, x1, y1,x2, y2,x3, y3,x4,y4, g);
                }
            }
        } else {
            int x1;
            int y1;
            int x2;
            int y2;
            int x3;
            int y3;
            int x4;
            int y4;
            if (!upperleft) {
                x1 = x;
                y1 = y;
                // In a vertical border the roles swap: height is the thickness, measured along x,
                // and width is the length, measured along y, so the far corners are x + height - 1
                // and y + width - 1.
                x2 = x + height - 1;
                y2 = y + lbound;
                if (lbound > 0) {
                    --y2;
                }
                x3 = x + height - 1;
                y3 = y + width - rbound - 1;
                if (rbound > 0) {
                    ++y3;
                }
                x4 = x;
                y4 = y + width - 1;        
                for (int index = 0; index < height; ++index) {
                    if (index == second){
                        g.setColor(color);
                    }
                    drawVerticalBorder(x,y, index, width, x1, y1,x2,y2,x3,y3,x4,y4, g);
                }
            } else {
                x1 = x;
                y1 = y + lbound;
                if (lbound > 0) {
                    --y1;
                }
                x2 = x + height - 1;
                y2 = y;
                x3 = x;
                y3 = y + width - rbound - 1;
                if (rbound > 0) {
                    ++y3;
                }
                x4 = x + height - 1;
                y4 = y + width - 1;
                for (int index = 0; index < height; ++index) {
                    if (index == second) {
                        g.setColor(color);
                    }
                    drawVerticalBorder(x,y, index, width, x1, y1,x2,y2,x3,y3,x4,y4, g); 
                }
            }
        }
    }

    /**
     * Draws one side of a ridge border: a lighter band first, then a darker band from the halfway
     * row on.
     */
    private void drawRidgeBorder(int x, int y, int width, int height,
        boolean vertical, boolean topleft, int lbound, int rbound, Graphics g, Color color){
        int halt = height / 2;
        if (height % 2 != 0) {
            halt++;
        }
        // Without a colour the bands are lightGray then black; with one they are the colour
        // darkened once, then darkened twice.
        if (color == null) {
            g.setColor(Color.lightGray);
        } else {           
            g.setColor(color.darker());
        }
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                if (lbound > 0) {
                    --x2;
                }
                x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width,x1, y1,x2, y2,x3, y3,x4,y4, g);
                }
            } else {
                x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                if (lbound > 0) {
                    --x1;
                }
                x3 = x + width - rbound - 1;
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                if (rbound > 0) {
                    ++x3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width,x1, y1,x2, y2,x3, y3,x4,y4, g);
                }
            }
        } else {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+height-1;y2=y+lbound;
                if (lbound > 0) {
                    --y2;
                }
                x3=x+height-1;y3=y+width-rbound-1;
                if (rbound > 0) {
                    ++y3;
                }
                x4=x;y4=y+width-1;          
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawVerticalBorder(x, y, index, width,x1, y1,x2,y2,x3, y3,x4,y4, g); 
                }
            } else {
                x1=x;y1=y+lbound;x2=x+height-1;y2 = y;
                if (lbound > 0) {
                    --y1;
                }
                x3 = x;
                y3 = y + width - rbound - 1;
                x4 = x + height - 1;
                y4 = y + width - 1;
                if (rbound > 0) {
                    ++y3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halt) {
                        if (color != null) {
                            g.setColor(color.darker().darker());
                        } else {
                            g.setColor(Color.black);
                        }
                    }
                    drawVerticalBorder(x, y, index, width,x1, y1,x2,y2,x3, y3,x4,y4, g); 
                }
            }
        }
    }

    /**
     * Draws one side of an inset border. The top or left side and the bottom or right side start
     * from different shades, so the two sides of a box differ.
     */
    private void drawInsetBorder(int x, int y, int width, int height,
            boolean vertical, boolean topleft, int lbound, int rbound, Graphics g, Color color){
        int distance = height / 2;
        if (height % 2 != 0) {
            distance++;
        }
        
        // With a colour, the bottom or right side starts three steps darker and the top or left
        // side one step darker.
        if(color == null) {
            if (!topleft) {
                g.setColor(Color.gray);
            } else {
                g.setColor(Color.lightGray);
            }
        } else {
            if (!topleft) {
                g.setColor(color.darker().darker().darker());
            } else {
                g.setColor(color.darker());
            }

        }
        
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                if (lbound > 0) {
                    --x2;
                }
                x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    // The bottom or right side turns darker (black or two steps darker) in its
                    // second half.
                    if (index == distance) {
                        if (color == null) {
                             g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                if (lbound > 0) {
                    --x1;
                }
                x3 = x + width - rbound - 1;
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                if (rbound > 0) {
                    ++x3;
                }
                for (int index = 0; index < height; ++index) {
                    // The top or left side turns lighter (white or the colour itself) in its
                    // second half.
                    if (index == distance) {
                        if (color == null) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        } else {
            if (!topleft) {
                int x1=x;int y1=y;int x2=x+height-1;int y2=y+lbound;
                if (lbound > 0) {
                    --y2;
                }
                int x3=x+height-1;int y3=y+width-rbound-1;
                if (rbound > 0) {
                    ++y3;
                }
                int x4=x;int y4=y+width-1;
                for (int index = 0; index < height; ++index) {
                    if (index == distance) {
                        if (color == null) {
                            g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }
                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1=x;int y1=y+lbound;int x2=x+height-1;int y2 = y;
                if (lbound > 0) {
                    --y1;
                }
                int x3 = x;
                int y3 = y + width - rbound - 1;
                int x4 = x + height - 1;
                int y4 = y + width - 1;
                if (rbound > 0) {
                    ++y3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == distance) {
                        if (color == null) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        }
    }

    /**
     * Draws one side of an outset border, with the shades of the inset border reversed between the
     * two sides.
     */
    private void drawOutsetBorder(int x, int y, int width, int height, boolean vertical,
        boolean topleft, int lbound, int rbound, Graphics g, Color  color){
        int halve = height / 2;
        if (height % 2 != 0) {
            halve++;
        }
        if(color == null){
            if (!topleft) {
                g.setColor(Color.lightGray);
            } else {
                g.setColor(Color.gray);
            }
        } else {
            if (!topleft) {
               g.setColor(color.darker());
            } else {
               g.setColor(color.darker().darker().darker());
            }
        }
        
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                if (lbound > 0) {
                    --x2;
                }
                x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                if (rbound > 0) {
                    ++x4;
                }
                for (int index = 0; index < height; ++index) {
                    // The bottom or right side ends lighter here, where the inset border ends
                    // darker.
                    if (index == halve) {
                        if(color == null){
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                if (lbound > 0) {
                    --x1;
                }
                x3 = x + width - rbound - 1;
                y3 = y;
                x4 = x + width - 1;
                y4 = y + height - 1;
                if (rbound > 0) {
                    ++x3;
                }
                for (int index = 0; index < height; ++index) {
                    // The top or left side ends darker here, where the inset border ends lighter.
                    if (index == halve) {
                        if (color == null) {
                            g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }
                    }
                    drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        } else {
            if (!topleft) {
                int x1=x;int y1=y;int x2=x+height-1;int y2=y+lbound;
                if (lbound > 0) {
                    --y2;
                }
                int x3=x+height-1;int y3=y+width-rbound-1;
                if (rbound > 0) {
                    ++y3;
                }
                int x4=x;int y4=y+width-1;
                for (int index = 0; index < height; ++index) {
                    if (index == halve) {
                        if (color == null) {
                            g.setColor(Color.white);
                        } else {
                            g.setColor(color);
                        }
                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            } else {
                int x1=x;int y1=y+lbound;int x2=x+height-1;int y2 = y;
                if (lbound > 0) {
                    --y1;
                }
                int x3 = x;
                int y3 = y + width - rbound - 1;
                int x4 = x + height - 1;
                int y4 = y + width - 1;
                if (rbound > 0) {
                    ++y3;
                }
                for (int index = 0; index < height; ++index) {
                    if (index == halve) {
                        if (color == null) {
                            g.setColor(Color.black);
                        } else {
                            g.setColor(color.darker().darker());
                        }

                    }
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                }
            }
        }
    }
    
    /**
     * This base element is not a table cell. The answer decides which sides of a table border get
     * the lighter default shade.
     */
    public boolean isThisTableCell() {
        return false;
    }
    /**
     * Draws one side of a table border in a single colour for every row. Without a colour, cells
     * and other elements shade opposite sides light.
     */
    private void drawTableBorder(int x, int y, int width, int height,
        boolean vertical, boolean topleft, int lbound, int rbound,
          Graphics g, Color color){
        if(color == null) {
        	if(isThisTableCell()) {
		        // For a cell the top and left sides are light and the bottom and right are gray.
		        if (topleft) {
		            // Requires the owner document to be an HTMLDocumentImpl whose body is an
		            // HTMLBodyElementImpl. Any other type throws ClassCastException, and a null
		            // body throws NullPointerException.
		            if(((HTMLBodyElementImpl) ((HTMLDocumentImpl) ((NodeImpl) this).getOwnerDocument()).getBody()).isBackgroundWhite()) {
						// On a white body the light side uses lightGray, since white would not
						// show.
						g.setColor(Color.lightGray);
					} else {
					    g.setColor(Color.white);
					}
		        } else {
		        	g.setColor(Color.gray);
		        }
        	} else {
        		// For a non-cell element the bottom and right sides are light and the top and left
        		// are gray.
        		if (!topleft) { 
        			if(((HTMLBodyElementImpl)((HTMLDocumentImpl)((NodeImpl)this).getOwnerDocument()).getBody()).isBackgroundWhite()) {
        				g.setColor(Color.lightGray);
        			} else {
        				g.setColor(Color.white);
        			}
		        } else {
		        	g.setColor(Color.gray);
		        }
        	}
        } else {
        	// A given colour is used as is, without darkening, on every side.
        	g.setColor(color);
        }
        
        if (!vertical) {
            int x1, y1,x2, y2,x3,y3,x4,y4;
            if (!topleft) {
                 x1=x;y1=y;x2=x+lbound;y2=y+height-1;
                 if (lbound > 0) {
                     --x2;
                 }
                 x3=x+width-1;y3=y;x4=x+width-rbound-1;y4=y+height-1;
                 if (rbound > 0) {
                    ++x4;
                 }
                 for (int index = 0; index < height; ++index) {
                     drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                 }
            } else {
                 x1=x+lbound;y1=y;x2=x;y2=y+height-1;
                 if (lbound > 0) {
                    --x1;
                 }
                 x3 = x + width - rbound - 1;
                 y3 = y;
                 x4 = x + width - 1;
                 y4 = y + height - 1;
                 if (rbound > 0) {
                    ++x3;
                 }
                 for (int index = 0; index < height; ++index) {
                 drawHorizontalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                 }
             }
        } else {
            if (!topleft) {
                 int x1=x;int y1=y;int x2=x+height-1;int y2=y+lbound;
                 if (lbound > 0) {
                    --y2;
                 }
                 int x3=x+height-1;int y3=y+width-rbound-1;
                 if (rbound > 0) {
                    ++y3;
                 }
                 int x4=x;int y4=y+width-1;
                 for (int index = 0; index < height; ++index){
                     drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g); 
                 }
            } else {
                 int x1=x;int y1=y+lbound;int x2=x+height-1;int y2 = y;
                 if (lbound > 0){
                    --y1;
                 }
                 int x3 = x;
                 int y3 = y + width - rbound - 1;
                 int x4 = x + height - 1;
                 int y4 = y + width - 1;
                 if (rbound > 0) {
                    ++y3;
                 }
                 for (int index = 0; index < height; ++index) {
                    drawVerticalBorder(x, y, index, width, x1, y1, x2, y2, x3, y3, x4, y4, g);
                 }
            }
        }
        }

        /**
         * Maps a border style name to a code: none 0, hidden 1, solid 2, double 3, dotted 4,
         * dashed 5, groove 6, ridge 7, inset 8, outset 9, table 10.
         */
        public int getBorderStyleAsInt(String style) {

                    if (style != null && style.length() != 0) {
                        if (style == "none") {
                            return 0;
                        } else if (style == "hidden") {
                            return 1;
                        } else if (style == "solid") {
                            return 2;
                        } else if (style == "double") {
                            return 3;
                        } else if (style == "dotted") {
                            return 4;
                        } else if (style == "dashed") {
                            return 5;
                        } else if (style == "groove") {
                            return 6;
                        } else if (style == "ridge") {
                            return 7;
                        } else if (style == "inset") {
                            return 8;
                        } else if (style == "outset") {
                            return 9;
                        } else if (style == "table") {
                            return 10;
                        } else {
                            // Any other name gets the code -30000, which isBorderVisible treats as
                            // not visible.
                            return -30000;
                        }
                    } else {
                        // Null or empty input gets the same -30000 code as an unrecognised name.
                        return -30000;
                    }
        }
     
        /**
         * Only codes 2 to 10, solid through table, count as visible. none, hidden and -30000 do
         * not.
         */
        public boolean isBorderVisible(int toRender) {
                if( toRender>=2 && toRender<=10){
                return true;
                }else{
                return false;}
        }
}
