package com.zalnoren.mgui.ui;

import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.gfx.CompositeImage;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * Base delegate. Sizes follow the background image, hit testing follows its opacity, and update
 * paints the background before the content.
 */
public abstract class ComponentUIImpl implements ComponentUI {
	/**
	 * Creates a User Interface binder for a certain component.
	 * 
	 * @param p the component for which to create a ui. 
	 */
	public static ComponentUI createUI(PComponent p) {
		// Static methods are not overridden, so each subclass needs its own createUI; this one
		// always throws.
		throw new Error("Can't instantiate abstract class ComponentUIImpl. Provide a custom implementation of this method in subclasses.");
	}
	/**
	 * Returns a PComponent's size. If <code>p</code>
	 * defines a background image and <code>p.getFitToBackgroundImage()</code> returns true
	 * the dimension is the size of <code>background image's size</code>. Otherwise,
	 * null is returned.
	 *
	 * @param p The component to which the returned value will represent its size.
	 * @return a PComponent's size. If <code>p</code>
	 *         defines a background image and <code>p.getFitToBackgroundImage()</code> returns true
	 *         the dimension is the size of <code>background image's size</code>. Otherwise,
	 *         null.
	 * @see com.zalnoren.mgui.ui.ComponentUI#getPreferredSize(com.zalnoren.mgui.PComponent)
	 */
	public Dimension getPreferredSize(PComponent p) {
		// Null means this delegate sets no size, either because there is no image or because the
		// fit flag is off.
		Image bgImage = p.getBackgroundImage();
		if (bgImage != null && p.getFitToBackgroundImage())
			return Dimension.getDimension(bgImage.getWidth(), bgImage.getHeight());
		return null;
	}

	/**
	 * Returns the same as {@link #getPreferredSize(PComponent)}.
	 *
	 * @param p The component to which the returned value will represent its size.
	 * @return the preferred size of <code>p</code>, or null.
	 * @see com.zalnoren.mgui.ui.ComponentUI#getMinimumSize(com.zalnoren.mgui.PComponent)
	 */
	public Dimension getMinimumSize(PComponent p) {
		// The minimum size is the preferred size, so a fitted component keeps the image's size.
		return getPreferredSize(p);
	}
	
	/**
	 * Returns the same as {@link #getPreferredSize(PComponent)}.
	 *
	 * @param p The component to which the returned value will represent its size.
	 * @return the preferred size of <code>p</code>, or null.
	 * @see com.zalnoren.mgui.ui.ComponentUI#getMaximumSize(com.zalnoren.mgui.PComponent)
	 */
	public Dimension getMaximumSize(PComponent p) {
		// The maximum size is the preferred size as well, so a fitted component cannot grow past
		// the image.
		return getPreferredSize(p);
	}
	
	/**
	 * Called when this UI delegate is installed on a component.
	 * Does nothing by default; subclasses may override it.
	 *
	 * @param p The Component referencing this UI delegate.
	 * @see com.zalnoren.mgui.ui.ComponentUI#installUI(com.zalnoren.mgui.PComponent)
	 */
	public void installUI(PComponent p) {
	}

	/**
	 * Called when this UI delegate is removed from a component.
	 * Does nothing by default; subclasses may override it.
	 *
	 * @param p The Component referencing this UI delegate.
	 * @see com.zalnoren.mgui.ui.ComponentUI#uninstallUI(com.zalnoren.mgui.PComponent)
	 */	
	public void uninstallUI(PComponent p) {
	}

	/**
	 * Returns true if <code>p</code> contains x  y.
	 * If the point lies inside the component and the component has a composite
	 * background image, or a centered background image covering the point,
	 * the method returns whether the image is opaque at x y.
	 *
	 * @param p The component to be informed whether it contains the <code>(x, y)</code> point.
	 * @param x x coordinate of the point
	 * @param y y coordinate of the point
	 * @return true if <code>p</code> contains x  y, false otherwise.
	 * @see com.zalnoren.mgui.ui.ComponentUI#contains(com.zalnoren.mgui.PComponent, int, int)
	 */
	public boolean contains(PComponent p, int x, int y) {
		// Points outside the component are rejected before the image is consulted. For example, on
		// a 20x10 component, (20, 5) returns false.
		if (x < 0 || x >= p.getWidth() || y < 0 || y >= p.getHeight())
			return false;
		Image bgImage = p.getBackgroundImage();
		// A plain image is centred on each axis where the component is larger, as
		// PGUIUtilities.drawCenteredImage draws it, so the point moves into the image's own space.
		if (bgImage != null && !(bgImage instanceof CompositeImage)) {
			x -= Math.max(0, (p.getWidth() - bgImage.getWidth()) / 2);
			y -= Math.max(0, (p.getHeight() - bgImage.getHeight()) / 2);
		}
		// draw style 3 is the centered background image
		if (bgImage != null && 
			(bgImage instanceof CompositeImage || 
			x >= 0 && y >= 0 && x < bgImage.getWidth() && y < bgImage.getHeight() && p.getBackgroundImageDrawStyle() == PComponent.IMAGE_CENTERED)) {
			// A composite image is tested at any point inside the component. A plain image is
			// tested only with style 3 and only where it covers the point.
			return bgImage.isOpaque(x, y);
		}
		// In all other cases, any point inside the bounds counts as contained.
		return true;
	}

	/**
	 * Draws the Component appearance.
	 * If the component is opaque, the background is colored, then the background image
	 * is drawn and the component is painted.
	 *
	 * @param g The Graphics object to which Component instance propagates
	 *           its drawing code.
	 * @param p The Component to update.
	 * @see com.zalnoren.mgui.ui.ComponentUI#update(com.zalnoren.mgui.gfx.Graphics, com.zalnoren.mgui.PComponent)
	 */
	public void update(Graphics g, PComponent p) {	
		// The clip is saved first and restored after paint, which may change it.
		Rectangle r = g.getClipBounds();
		int width = p.getWidth(),
			height = p.getHeight();
		
		// When no clip is set, the fill covers the whole component.
		if (r == null) {
			r = Rectangle.getRectangle(0, 0, width, height);
		}
		if (p.isOpaque()) {
			g.setColor(p.getBackground());
			g.fillRect(r.x, r.y, r.width, r.height);
		}

		Image bgImage = p.getBackgroundImage();			
		if (bgImage != null) 
			drawBackgroundImage(g, p, bgImage, p.getBackgroundImageDrawStyle(), 0, 0, width, height);

		// paint runs last so the content is drawn over the background and its image.
		paint(g, p);

		g.setClip(r.x, r.y, r.width, r.height);
		// r goes back to the recycler once the clip is restored and must not be used after this.
		Recycler.recycle(r);
	}
	/**
	 * Draws the Component's on its graphics object.
	 *
	 * @param g The Graphics to propagate the Component's appearance.
	 * @param p The Component instance to update.
	 * @see com.zalnoren.mgui.ui.ComponentUI#paint(com.zalnoren.mgui.gfx.Graphics, com.zalnoren.mgui.PComponent)
	 */	
	public void paint(Graphics g, PComponent p) {
	}
	
	/**
	 * Draws a background image depending on the specified drawStyle. If image is an instance of
	 * {@link com.zalnoren.mgui.gfx.CompositeImage com.zalnoren.mgui.gfx.CompositeImage}
	 * it's paint method is called.
	 *
	 * @param g the graphics to use
	 * @param p the component to whose background image is to be drawn
	 * @param image the image to draw
	 * @param drawStyle the drawing style of the image
	 * @param x the x position of the area
	 * @param y the y position of the area
	 * @param width the width of the area
	 * @param height the height of the area
	 */
	protected void drawBackgroundImage(Graphics g, PComponent p, Image image, int drawStyle, int x, int y, int width, int height) {
		// A null image draws nothing.
		if (image == null)
			return;
		// A composite image paints itself over the area, ignores drawStyle and gets no extra
		// clipping here.
		if (image instanceof CompositeImage) {
			((CompositeImage) image).paint(g, p, x, y, width, height);
		} else {
			Rectangle r = g.getClipBounds();
			if (r == null) {
				r = Rectangle.getRectangle(0, 0, p.getWidth(), p.getHeight());
			}
			// Narrowing the clip keeps centered or tiled drawing inside the area; the clip is
			// restored below.
			g.clipRect(x, y, width, height);
			switch (drawStyle) {
				case PComponent.IMAGE_CENTERED :
					drawCenteredImage(g, p, image, x, y, width, height);
					break;
				case PComponent.IMAGE_TILED :
					drawTiledImage(g, p, image, x, y, width, height);
					break;
				default :
					// Any style other than 3 or 4 draws the image over the whole area.
					g.drawImage(image, x, y, width, height);
					break;
			}
			g.setClip(r.x, r.y, r.width, r.height);
			// r goes back to the recycler only after it has been used to restore the clip.
			Recycler.recycle(r);
		}
	}

	/**
	 * Draws image centered in the specified area.
	 *
	 * @param g the graphics to use
	 * @param p the component to whose background image is to be drawn
	 * @param image the image to draw
	 * @param x the x position of the area
	 * @param y the y position of the area
	 * @param width the width of the area
	 * @param height the height of the area
	 */
	protected void drawCenteredImage(Graphics g, PComponent p, Image image, int x, int y, int width, int height) {
		PGUIUtilities.drawCenteredImage(g, p, image, x, y, width, height);
	}
	
	/**
	 * Draws tiled images into the specified area.
	 *
	 * @param g the graphics to use
	 * @param p the component to whose background image is to be drawn
	 * @param image the image to draw
	 * @param x the x position of the area
	 * @param y the y position of the area
	 * @param width the width of the area
	 * @param height the height of the area
	 */
	protected void drawTiledImage(Graphics g, PComponent p, Image image, int x, int y, int width, int height) {
		PGUIUtilities.drawTiledImage(g, p, image, x, y, width, height);
	}
}
