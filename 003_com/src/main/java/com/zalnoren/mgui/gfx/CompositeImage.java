/*
 * Abstract Image built from several sub-images, where subclasses decide per component how to paint
 * it, its insets and whether border, background and opacity are needed; the base class supplies no
 * Graphics, does nothing on disposal and reports a native data pointer of 0.
 */
package com.zalnoren.mgui.gfx;

import com.zalnoren.mgui.PComponent;

public abstract class CompositeImage extends Image {
	protected int drawStyle = 5;

	public abstract int getImageCount();
	public abstract Image getImage(int n);
	public abstract Image[] getAllImages();
	public abstract boolean isBorderNeeded(PComponent comp);
	public abstract boolean isBackgroundNeeded(PComponent comp);
	public abstract boolean isComponentOpaque(PComponent comp);
	public abstract void paint(Graphics g, PComponent comp, int x, int y, int width, int height);
	public abstract Insets getImageInsets(PComponent comp);
	public abstract Insets getImageInsets(PComponent comp, Insets insets);
	
	public int getDefaultDrawStyle() {
		return drawStyle;
	}
	
	public void setDefaultDrawStyle(int drawStyle) {
		this.drawStyle = drawStyle;
	}
	
	public Graphics getGraphics() {
		return null;
	}
	
	public void dispose() { }
	
	public void disposeCache() {
	}

	public int getNativeDataPtr() {
		return 0;
	}
}
