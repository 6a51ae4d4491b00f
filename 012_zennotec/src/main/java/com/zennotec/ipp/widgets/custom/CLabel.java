/*
 * Paints one line of text on a composite, anchored near its bottom edge and aligned by the right
 * margin value: zero or more right-aligns at that distance, -1 left-aligns at the left margin, -2
 * centers. The constructor registers the widget as its own paint listener, and any error thrown
 * while painting is logged rather than passed on.
 */
package com.zennotec.ipp.widgets.custom;

import com.zennotec.ipp.impl.core.Activator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * This is a renderer widget to display a text with extra paddings.
 */
public class CLabel extends Composite implements PaintListener{
	
	private String text;
	/**
	 * rightMargin also selects the alignment mode; any value below -2 draws no text.
	 */
	private int bottomMargin=0, leftMargin=0, rightMargin=-1;
	
	public CLabel(Composite parent, int style) {
        super(parent,style);
        this.addPaintListener(this);
    }
	
	public void paintControl(PaintEvent e) { 
		try {
		    Rectangle size = this.getBounds();
	
	        // Clears the whole area with the GC background first, so earlier text does not stay
	        // visible.
	        e.gc.fillRectangle(0, 0, size.width, size.height);
	        if(text!=null){
	            //check if we want to align right...
	            if(rightMargin>=0){
	                // The y value puts the baseline about bottomMargin pixels above the bottom
	                // edge; for example, height 30, margin 2, font height 16 and descent 4 give y
	                // = 16.
	                e.gc.drawText(text, size.width-rightMargin-e.gc.textExtent(text).x, size.height-bottomMargin-e.gc.getFontMetrics().getHeight()+e.gc.getFontMetrics().getDescent());
	            } else if (rightMargin == -1) { // align left
		            e.gc.drawText(text, leftMargin, size.height-bottomMargin-e.gc.getFontMetrics().getHeight()+e.gc.getFontMetrics().getDescent());
	            } else if (rightMargin == -2) { // align center
	            	e.gc.drawText(text, (size.width - e.gc.textExtent(text).x)/2, size.height-bottomMargin-e.gc.getFontMetrics().getHeight()+e.gc.getFontMetrics().getDescent());
	            }
	        }
		}
		catch (Throwable t) {
			Activator.log(IStatus.ERROR, this.getClass().getName() + " paintControl(): error", t);
		}
	}
	
    public void setBottomMargin(int bottomMargin) {
    	this.bottomMargin = bottomMargin;
    }
    
    public void setLeftMargin(int leftMargin) {
    	this.leftMargin = leftMargin;
    }

    /**
     * Only stores the text; no redraw is requested here.
     */
    public void setText(String text){
        this.text=text;
    }

    public String getText(){
        return text;
    }
 
	@Override
	public Point computeSize(int whint, int hhint, boolean b) {
		// The changed flag is ignored because the size is measured fresh on each call.
		return computeSize(whint,hhint);
	}
	

	@Override
	public Point computeSize(int whint, int hhint) {

		int w=0, h=0;
		
		if(text!=null){
			// A temporary GC measures the text and is disposed right after to free its native
			// resource.
			GC tempGC = new GC(this);
			org.eclipse.swt.graphics.Point ext = tempGC.textExtent(text);
			w=ext.x;
			h=ext.y;
			tempGC.dispose();
		}
		// A hint of -1 (SWT.DEFAULT) takes the measured size, which is 0 when the text is null;
		// any other hint is returned unchanged.
		return new Point(whint==-1?w:whint, hhint==-1?h:hhint);
	}

	/**
	 * @return the rightMargin
	 */
	public int getRightMargin() {
		return rightMargin;
	}

	/**
	 * @param rightMargin the rightMargin to set
	 */
	public void setRightMargin(int rightMargin) {
		this.rightMargin = rightMargin;
	}

}
