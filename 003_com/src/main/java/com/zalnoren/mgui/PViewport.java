/*
 * Shows one child view through a window. The view is placed at the negated scroll position, so the
 * point that getViewPosition returns appears at the viewport's top left, and an optional glass
 * pane is kept as the first child. Layout keeps that position inside the view and sizes the view
 * from its preferred or Scrollable size. A position request either goes through lastPoint and a
 * one-shot 30 ms timer, which folds rapid requests into one move, or is applied at once. Both
 * paths end in a move routine that, when conditions allow, shifts the pixels already on screen
 * with copyArea and repaints only the exposed strips. Change listeners are told about view,
 * position, extent and size changes through three reused ChangeEvent instances.
 */
package com.zalnoren.mgui;

import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.ComponentEvent;
import com.zalnoren.mgui.event.ComponentListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Point;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * <code>PViewport</code>
 *
 *
 * @see         PScrollPane
 *
 */
public
class PViewport extends PComponent implements ComponentListener, ActionListener {

    /**
     * View of the viewport.
     */
    protected PComponent view = null;

    /**
     * True once setViewSize has given the view a size that differs from its current one; setView
     * resets it. While it is true, getViewSize reports the view's real size instead of its
     * preferred size. doLayout calls setViewSize on every pass, so it usually becomes true after
     * the first layout that changes the view's size.
     */
    protected boolean customSize = false;

    /**
     * One-shot timer with this viewport as its listener. setViewPosition starts it, and
     * actionPerformed applies lastPoint when it fires. dispose detaches the listener and drops the
     * timer.
     */
    protected Timer posTimer;

    /**
     * Latest requested view position, as positive view coordinates (the negation of the view's
     * location). setViewPosition, setViewPositionNow and doLayout write it; the timer callback and
     * syncView read it. dispose recycles it and sets it to null.
     */
    protected Point lastPoint = Point.getPoint(0, 0);

    /**
     * True from the moment setViewPosition schedules the timer until actionPerformed runs. While
     * it is set, further setViewPosition calls only overwrite lastPoint, so a burst of requests
     * produces a single move to the last point.
     */
    protected boolean startedTimer = false;

    /**
     * Static lock guarding the static imageBuffer, which every viewport instance shares.
     */
    protected static Object imageLock = new Object();

    /**
     * Boolean.getBoolean is true only when the system property is set to "true", ignoring case.
     * When it is true, both move routines skip the pixel-copy path: they just relocate the view
     * and fire a change.
     */
    public static final boolean SLOW_DRAG = Boolean.getBoolean("mgui.viewport.slowdrag");

    /**
     * Reused for every view, position, extent and view-size change, so firing does not allocate a
     * new event each time.
     */
    private transient ChangeEvent changeEvent = null;
    /**
     * Fired from componentResized when the view changes size; the extra constructor arguments
     * separate it from the other two events.
     */
    private transient ChangeEvent resizeEvent = null;
    /**
     * Fired from setBounds when the viewport's own width or height changes.
     */
    private transient ChangeEvent resizeViewportEvent = null;

    /**
     * Offscreen image shared by all viewports. getViewportBuffer grows it on demand and never
     * shrinks it; it stays null if creating it failed.
     */
    static Image imageBuffer;

    /**
     * Kept at child index 0. setView re-adds it after removeAll, so it survives view replacement.
     */
    protected PGlassPane glassPane = null;

    public PViewport() {
        updateUI();
        prepareVisuals();
        // Fires 30 ms after it is started. setRepeats(false) makes each start produce exactly one
        // actionPerformed call.
        posTimer = new Timer(30, this);
        posTimer.setRepeats(false);
        changeEvent = new ChangeEvent(this);
        resizeEvent = new ChangeEvent(this, 2, 1, 1);
        resizeViewportEvent = new ChangeEvent(this, 1, 1, 1);
		// The minimum size is fixed at 12 by 12. The temporary Dimension goes back to its pool
		// right after the call.
		Dimension dimension = Dimension.getDimension(12, 12);
        setMinimumSize(dimension);
		Dimension.recycle(dimension);
    }

    public boolean isOpaque() {
        // The field is read once into a local, so both the null check and the isOpaque call use
        // the same view object.
        PComponent view = this.view;
        // Reports opaque only when the superclass does, forced background painting is off, and the
        // view is either absent or opaque itself.
        return super.isOpaque() && (!PRootPane.FORCE_BACKGROUND) &&
                (view == null || view.isOpaque());
    }

    protected void prepareVisuals() {
        // A null layout manager leaves all child placement to the overridden doLayout.
        setLayout(null);
        setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
        setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
    }

    public void scrollRectToVisible(Rectangle target) {
        // With no view there is nothing to scroll, so the method returns without validating
        // anything.
        if(view == null){
            return;
        }

        PComponent parent = getParent();
        // Validating parent, viewport and view first (in that order) makes the bounds, extent and
        // view size read below up to date.
        if(parent != null && !parent.isValid()){
            parent.validate();
        }

        if(!isValid()){
            validate();
        }

        if(!view.isValid()){
            view.validate();
        }

        Rectangle bounds = getBounds();

        int dx = 0;
        int dy = 0;

        // target is in viewport coordinates. clipPosition returns how far the content must shift
        // so the target lands inside the visible width or height; 0 means that axis needs no
        // scroll.
        dx = clipPosition(bounds.width, target.width, target.x);
        dy = clipPosition(bounds.height, target.height, target.y);

        if(dx != 0 || dy != 0){
            Point location = getViewPosition();
            Dimension size = view.getSize();
            int locX = location.x;
            int locY = location.y;
            
            Dimension extent = getExtentSize();
            // A positive dx moves the content right, which lowers the view position. The result is
            // then clamped to the range 0 to view size minus extent. If the view is smaller than
            // the extent, Math.max pins it to 0.
            location.x -= dx;
            if(location.x + extent.width > size.width){
                location.x = Math.max(0, size.width - extent.width);
            }else if(location.x < 0){
                location.x = 0;
            }

            location.y -= dy;
            if(location.y + extent.height > size.height){
                location.y = Math.max(0, size.height - extent.height);
            }else if(location.y < 0){
                location.y = 0;
            }

            // The move is applied immediately rather than through the timer, and only when
            // clamping left an actual change.
            if(location.x != locX || location.y != locY){
                setViewPositionNow(location);
            }

            // getViewPosition, getSize and getExtentSize each returned pooled objects, so all
            // three go back to their pools here.
            Recycler.recycle(size);
            Recycler.recycle(extent);
            Recycler.recycle(location);
        }

        Recycler.recycle(bounds);
    }
    
    public void setBounds(int x, int y, int width, int height) {
        // Compared before super.setBounds, because afterwards getWidth and getHeight already
        // return the new values.
        boolean sizeChanged = (getWidth() != width) || (getHeight() != height);
		super.setBounds(x, y, width, height);
        if(sizeChanged){
            // A move without a resize fires nothing.
            fireStateChanged(resizeViewportEvent);
        }
    }

    /*
     * Returns zero insets, reusing the given instance when it is not null.
     * 
     * @return the zero {@link Insets}
     */
    public final Insets getInsets(Insets destination) {
		// A null destination gets a fresh zero Insets from the pool; otherwise the caller's
		// instance is zeroed in place and returned.
		if(destination == null){
			destination = Insets.getInsets(0, 0, 0, 0);
		}else{
			destination.bottom = 0;
			destination.right = 0;
			destination.top = 0;
			destination.left = 0;
		}
		return destination;
	}

    /**
     * Returns new zero insets.
     *
     */
    public final Insets getInsets() {
        // Cannot be cached !
		return Insets.getInsets(0, 0, 0, 0);
    }

    /**
     * Optimized drawing is possible only when an opaque view covers the
     * whole viewport.
     */
    public boolean isOptimizedDrawingEnabled() {
        PComponent view = getView();
        // Reads the _bounds fields directly, so no Rectangle is allocated for the comparison.
        return view != null && view.isOpaque() &&
                view._bounds.width >= _bounds.width &&
                view._bounds.height >= _bounds.height;
    }

    /**
     * Does nothing.
     * Setting the border is not allowed.
     */
    public final void setBorder(AbstractBorder border) {}

    /**
     * @see com.zalnoren.mgui.PContainer#addImpl
     */
    protected void addImpl(PComponent comp, Object constraints, int index ) {
        // Every add on this container replaces the current view; the constraints and index are
        // ignored. Calling super.addImpl directly bypasses this.
        setView(comp);
    }

    public void remove(PComponent comp){
        // The listener is detached before removal in any case. setView(null) then clears the view
        // field, puts back the glass pane and fires a change.
        comp.removeComponentListener(this);
        super.remove(comp);
        if(view == comp){
            setView(null);
        }
    }

    /**
     * Returns the current view,
     *  <code>null</code> if no view has been set.
     * @return the current view.
     */
    public PComponent getView() {
        return view;
    }

    /**
     * Sets the view. Removes all existing children and attaches a
     * ComponentListener to the new view.
     * If view is <code>null</code>, a blank viewport will be painted.
     * @param view the new view.
     */
    public void setView(PComponent view) {
        // Compared by identity, so setting the current view again does nothing and fires nothing.
        if(view != this.view){
            if(this.view != null){
                this.view.removeComponentListener(this);
            }

            // removeAll also removes the glass pane. It is put back at index 0, and the view is
            // appended after it, which keeps the glass pane first in child order.
            removeAll();
            customSize = false;
            if(glassPane != null){
                super.addImpl(glassPane, null, 0);
            }

            if(view != null) {
                super.addImpl(view, null, getComponentCount());
                this.view = view;
                this.view.addComponentListener(this);
            }else{
                this.view = view;
            }

            // Fired once the new view is attached (or cleared); then a new layout and a repaint
            // are requested.
            fireStateChanged(changeEvent);
            revalidate();
            repaint();
        }
    }

    /**
     * Forwards the repaint request to the parent if it exists.
     * @see com.zalnoren.mgui.PComponent#paint()
     */
    public void repaint(int x, int y, int width, int height) {
        // The rectangle is shifted by this viewport's x and y into the parent's coordinates, so
        // the parent repaints the region that covers it.
        PComponent parent = getParent();
        if(parent != null) {
            parent.repaint(x + getX(), y + getY(), width, height);
        }else{
            super.repaint(x, y, width, height);
        }
    }

    /**
     * Returns the size of the visible part of the view, which is the size
     * of this viewport.
     *
     * @return a newly allocated Dimension instance.
     */
    public Dimension getExtentSize() {
		// The visible part of the view always matches the viewport's own size. Callers are
		// expected to recycle the returned Dimension.
		return getSize();
	}

    /**
     * Sets the size of the visible part of the view and notifies the
     * change listeners if it changed.
     * @param newSize the new extent size.
     */
    public void setExtentSize(Dimension newSize) {
        // An unchanged extent neither resizes the viewport nor notifies listeners.
        if(newSize.equals(getExtentSize())){
            return;
        }
		
		setSize(newSize);
        fireStateChanged(changeEvent);
    }

    /**
     * Returns the visible part of the view in view coordinates.
     * The returned rectangle will never be null; it is
     * always a new rectangle instance. If the view of this {@link PViewport
     * viewport} is null, returns the location (0, 0).
     *
     * @return a new rectangle.
     */
    public Rectangle getViewRect() {
        Point pos = getViewPosition();
        Dimension extent = getExtentSize();
		// Built from copied values, so the pooled position and extent can be recycled right away.
		// With no view, getViewPosition supplies (0, 0).
		Rectangle rect = Rectangle.getRectangle(pos.x, pos.y, extent.width, extent.height);
        Recycler.recycle(pos);
        Recycler.recycle(extent);
        return rect;
    }

    /**
     * Notifies the change listeners that the view was resized.
     *
     * @see com.zalnoren.mgui.event.ComponentListener
     */
    public void componentResized(ComponentEvent componentEvent) {
        // Any resize of the view is reported to change listeners with the dedicated resize event.
        fireStateChanged(resizeEvent);
    }

    /**
     * Does nothing.
     *
     * @see com.zalnoren.mgui.event.ComponentListener
     */
    public void componentMoved(ComponentEvent componentEvent) {}

    /**
     * Does nothing.
     *
     * @see com.zalnoren.mgui.event.ComponentListener
     */
    public void componentShown(ComponentEvent componentEvent) {
    }

    /**
     * Does nothing.
     *
     * @see com.zalnoren.mgui.event.ComponentListener
     */
    public void componentHidden(ComponentEvent componentEvent) {
    }

    /**
     * Adds a change listener.
     *
     * @see com.zalnoren.mgui.event.ChangeListener
     */
    public void addChangeListener(com.zalnoren.mgui.event.ChangeListener changeListener){
        // The ChangeListener Class object is loaded on first use with loadClass and cached in the
        // static field. Listeners are stored in listenerList under that key.
        listenerList.add(
            changeListenerClass == null?
            changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener")
        :
            changeListenerClass,
        changeListener
        );
    }

    /**
     * Removes a change listener.
     *
     * @see com.zalnoren.mgui.event.ChangeListener
     */
    public void removeChangeListener(com.zalnoren.mgui.event.ChangeListener changeListener){
        listenerList.remove(
            changeListenerClass == null?
            changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener")
        :
            changeListenerClass,
        changeListener
        );
    }

    /**
     * Notifies the registered change listeners.
     *
     */
    protected void fireStateChanged(ChangeEvent e) {
        // listenerList holds alternating pairs: a listener Class at even indexes and the listener
        // at the next index.
        Object[] listeners = listenerList.getListenerList();

        // Walks the pairs from the last one back to the first. Only entries keyed by the
        // ChangeListener class are called.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i] != null && listeners[i] ==
                (changeListenerClass == null?
                     changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener")
                 :
                     changeListenerClass)) {
                // Each listener is wrapped in its own try, so a throwing listener does not stop
                // the rest. Failures are logged only when Env.DEBUG is set.
                try{
					((com.zalnoren.mgui.event.ChangeListener)listeners[i+1]).stateChanged(e);
                }catch(Throwable ex){
					if(Env.DEBUG){
						PGUIUtilities.log(1, "", ex);
					}
                }
            }
        }
    }

    /**
     * Returns the size of the view.
     *
     * @return the size of the view.
     */
    public Dimension getViewSize() {
        // Returns (0, 0) without a view. Otherwise it returns the real size once setViewSize has
        // marked a custom size, and the preferred size before that.
        return view == null ?  Dimension.getDimension(0, 0) : (customSize ? view.getSize() : view.getPreferredSize());
    }

    /**
     * Sets the view size.
     *
     * @param newSize new size of the view.
     */
    public void setViewSize(Dimension newSize) {
        PComponent view = getView();
        if(view != null){
            Dimension viewSize = view.getSize();
            // Only a different size resizes the view, sets customSize and notifies listeners. The
            // pooled copy of the old size is recycled in either case.
            if(!newSize.equals(viewSize)){
                view.setSize(newSize);
                customSize = true;
                fireStateChanged(changeEvent);
            }
            Dimension.recycle(viewSize);
        }
    }

    /**
     * Returns the view coordinates that appear in the upper left hand corner
     * of the viewport, or (0, 0) if there is no view.
     *
     * @return the Point giving the upper left coordinates of the view that is
     *		in the upper left hand corner of the viewport
     *		or (0, 0) if there is no view
     *
     * @see #setViewPosition
     */
    public Point getViewPosition() {
        Point p;
        if(view != null){
            // The view sits at the negated position. For example, a view located at (-40, -10)
            // gives a view position of (40, 10). The Point is new, so the caller must recycle it.
            p = view.getLocation();
            p.x = -p.x;
            p.y = -p.y;
        }else{
            p = Point.getPoint(0, 0);
        }
        return p;
    }

    /**
     * Walks every ancestor and returns false at the first invisible one. Without a parent it
     * returns true; the viewport's own visibility is not checked here.
     */
    private final boolean isViewportVisible() {
        PComponent parent = getParent();
        while(parent != null){
            if(!parent.isVisible()){
                return false;
            }
            parent = parent.getParent();
        }
        return true;
    }

	//TODO: improve dirty requests painting !!!
    protected void paintDirtyRequests(
        Graphics graphics,
        Rectangle bounds,
        int dx, int dy,
        PComponent component,
        RepaintManager manager
    ){
        // Takes the view's pending dirty area before the scroll. Queued repaints for the parent,
        // this viewport and the view are dropped, because the area is painted directly below.
        Rectangle paint = manager.getAreaToRepaint(view);
        manager.removeFromPaintQueue(this.parent);
        manager.removeFromPaintQueue(this);
        manager.removeFromPaintQueue(view);
        if(paint != null && (paint.width > 0 && paint.height > 0)){
            int ox = view.getX();
            int oy = view.getY();

            // Adds the view's pre-move offset to turn the dirty area from view coordinates into
            // viewport coordinates.
            paint.x += ox;
            paint.y += oy;
            // paint now represents the invalid area relative to the viewport

            Rectangle r1 = Rectangle.getRectangle(
				paint.x + dx,
				paint.y + dy,
				paint.width,
				paint.height
			);

            Rectangle tmpRectangle = PGUIUtilities.computeIntersection(
                bounds.x, bounds.y, bounds.width, bounds.height, r1
            );

            if(!tmpRectangle.isEmpty()){

                tmpRectangle.translate(-dx, -dy);

                graphics.setClip(bounds.x, bounds.y, bounds.width, bounds.height);
                graphics.clipRect(
                    tmpRectangle.x, tmpRectangle.y,
                    tmpRectangle.width, tmpRectangle.height
                );

                if(manager.isDoubleBufferingEnabled()){

					// The clip is turned into view coordinates. The view paints into the shared
					// offscreen buffer with that origin at (0, 0), and the result is drawn back at
					// clip.x + ox, clip.y + oy. Double buffering is off during the paint and
					// turned back on in finally.
					Rectangle clip = graphics.getClipBounds();
					clip.x -= ox;
					clip.y -= oy;

					Image buffer = manager.getOffscreenBuffer(this);
					Graphics b2 = manager.getOffscreenBufferGraphics(this);

					Rectangle oldClip = b2.getClipBounds();

					b2.translate(-clip.x, -clip.y);
					b2.setClip(clip.x, clip.y, clip.width, clip.height);

					manager.setDoubleBufferingEnabled(false);
					try{
						view.paint(b2);
					}finally{
						manager.setDoubleBufferingEnabled(true);
						b2.translate(clip.x, clip.y);
						b2.setClip(oldClip);
						graphics.drawImage(buffer, clip.x + ox, clip.y + oy, null);

						b2.dispose();
						Graphics.recycle(b2);

						Recycler.recycle(clip);
						Recycler.recycle(oldClip);
					}
                }else{
                    // Without double buffering, the graphics is moved by the view's offset so the
                    // view paints in its own coordinates, and the offset is undone even if
                    // painting throws.
                    graphics.translate(ox, oy);
                    try{
                        view.paint(graphics);
                    }finally{
                        graphics.translate(-ox, -oy);
                    }
                }
            }
            Recycler.recycle(tmpRectangle);
        }
        if(paint != null){
            Recycler.recycle(paint);
        }
    }

    /**
     * Computes the shift along one axis that brings a span of length needed, starting at delta,
     * into 0..available. A span already inside gives 0. A span that overflows on the left, or is
     * too big and starts at or right of 0, is aligned to 0 with -delta. Otherwise its far edge is
     * aligned to available. For example, available 100, needed 20, delta 90 gives -90 + 100 - 20 =
     * -10. For delta -30 it gives 30.
     */
    protected int clipPosition(int available, int needed, int delta){
        int result = 0;

        if(
            ((delta >= 0) && (delta + needed <= available))
            ||
            ((delta <= 0) && (delta + needed >= available))
        ){
           result = 0;
        }else if(
            ((delta >= 0) && (needed >= available))
            ||
            ((delta <= 0) && (needed <= available))
        ){
            result = -delta;
        }else if(
            ((delta > 0) && (needed <= available))
            ||
            ((delta < 0) && (needed >= available))
        ){
            result = -delta + available - needed;
        }
        return result;
    }
    
    protected static final Image getViewportBuffer(PViewport p, int minWidth, int minHeight){
        // All access to the shared image goes through imageLock. A null viewport or a zero or
        // negative size returns the current buffer unchanged.
        synchronized(imageLock){
            if(
                (p != null)
                &&
                (minWidth > 0 && minHeight > 0)
            ){
                if(imageBuffer == null){
                    try{
                        // A failed creation is swallowed and leaves the buffer null;
                        // setViewPositionImpl treats a null buffer as a reason to fall back to a
                        // plain move.
                        imageBuffer = Env.getShared().createImage(minWidth, minHeight);
                    }catch(Throwable t){
                    }
                }else{
                    int w = imageBuffer.getWidth();
                    int h = imageBuffer.getHeight();
                    // The buffer only grows. Each dimension becomes the larger of the old and the
                    // requested value: a 200 by 50 buffer asked for 100 by 80 is replaced by 200
                    // by 80. The old image is disposed first and the field cleared, so a failed
                    // creation leaves null rather than a disposed image.
                    if(w < minWidth || h < minHeight){
                        int newW = w < minWidth ? minWidth : w;
                        int newH = h < minHeight ? minHeight : h;
                        try{
                            imageBuffer.dispose();
                        }catch(Throwable t){
                        }finally{
                            imageBuffer = null;
                        }
                        try{
                            imageBuffer = Env.getShared().createImage(newW, newH);
                        }catch(Throwable t){
                        }    
                    }
                }
            }
            return imageBuffer;
        }
    }

    public Dimension getPreferredSize(){
        PComponent view = getView();
        Dimension dim = null;
        if(view != null){
            // A Scrollable view reports its scrollable size, any other view its preferred size,
            // and no view gives (0, 0).
            if(view instanceof Scrollable){
                dim = ((Scrollable)view).getScrollableSize();
            }else{
                dim = view.getPreferredSize();
            }
        }else{
            dim = Dimension.getDimension(0, 0);
        }
        return dim;
    }

    /**
     * Lays out the glass pane and the view. The view position is kept inside
     * the view bounds and the view is sized to its preferred size, stretched
     * to the viewport where the view allows it.
     */
    public void doLayout() {
        // IS_LAYOUTING stays set for the whole pass and is cleared on both return paths.
        setFlag(IS_LAYOUTING, true);
        
        if(glassPane != null){
            // The glass pane always covers the whole viewport.
            glassPane.setSize(getWidth(), getHeight());
        }
        
        PComponent view = getView();
        if(view == null){
            setFlag(IS_LAYOUTING, false);
            return;
        }

        Dimension extent = getSize();

        Dimension requested = view.getPreferredSize();
        // A copy is made so that requested keeps the preferred size for the stretch checks below
        // while newViewSize is adjusted.
        Dimension newViewSize = Dimension.getDimension(requested.width, requested.height);

        Scrollable sc = null;

        if(view instanceof Scrollable){
            sc = (Scrollable)view;
        }

        if(sc != null){
            // In each axis where a Scrollable view says it fits the extent, it is given exactly
            // the viewport size instead of its preferred size.
            newViewSize.width = (sc.getScrollableFitsWidth(extent.width)) ? extent.width : requested.width;
            newViewSize.height = (sc.getScrollableFitsHeight(extent.height)) ? extent.height : requested.height;
        }

        Point newViewPos = getViewPosition();
        // Clamps the position so the visible area does not run past the view's end. For example, a
        // view 300 wide with extent 100 at x 250 moves back to 200; a view narrower than the
        // extent goes to 0.
        if (newViewPos.x + extent.width > newViewSize.width) {
            newViewPos.x = Math.max(0, newViewSize.width - extent.width);
        }
        if (newViewPos.y + extent.height > newViewSize.height) {
            newViewPos.y = Math.max(0, newViewSize.height - extent.height);
        }

        if(sc == null){
            // A plain view is stretched to fill extra viewport space only when it is scrolled to 0
            // in that axis and its getComponentFits flag allows it.
            if(newViewPos.x == 0 && extent.width > requested.width && view.getComponentFitsWidth()){
                newViewSize.width = extent.width;
            }
            if(newViewPos.y == 0 && extent.height > requested.height && view.getComponentFitsHeight()){
                newViewSize.height = extent.height;
            }
        }

        // Keeps lastPoint equal to the laid-out position, so a pending timer or syncView does not
        // restore an unclamped value.
        lastPoint.setLocation(newViewPos.x, newViewPos.y);

        view.setLocation(-newViewPos.x, -newViewPos.y);
        fireStateChanged(changeEvent);

        // Sizing comes after the move, and it fires its own change only when the size actually
        // differs.
        setViewSize(newViewSize);

        Recycler.recycle(newViewPos);
        Recycler.recycle(extent);
        Recycler.recycle(requested);
        Recycler.recycle(newViewSize);
        
        setFlag(IS_LAYOUTING, false);
    }
    /**
     * Schedules moving the view so that the given view coordinate location is at the top left corner of the viewport.
     * Does nothing if there's no view. No bounds checking is performed.
     * @param p the view coordinate that should be located at the upper-left hand corner of the viewport.
     * @see #getViewPosition
     * @see #scrollRectToVisible
     */
    public void setViewPosition(Point p) {
        // Ignored without a view. The point's coordinates are copied into lastPoint, so the caller
        // keeps ownership of p.
        if(view == null){
            return;
        }
		
        lastPoint.setLocation(p.x, p.y);
        // Only the first request of a burst starts the timer; later ones just update lastPoint
        // until the timer fires.
        if(!startedTimer){
            posTimer.stop();
            posTimer.startLater();
            startedTimer = true;
        }
    }

    /**
     * Applies the point right away through the same move routine the timer uses. A pending timer
     * is left running and will apply lastPoint again, which now holds this point.
     */
    public void setViewPositionNow(Point p) {
        if(view == null){
            return;
        }
		
        lastPoint.setLocation(p.x, p.y);

        Env env = Env.getShared();
        if(env.isHWDBEnabled()){
            setViewPositionImplHWDB(lastPoint, env);
        }else{
            setViewPositionImpl(lastPoint);
        }
    }

    /**
     * Called by the posTimer. Only call from here.
     *
     */

    public void actionPerformed(ActionEvent e) {
        Env env = Env.getShared();
        // Cleared before the move, so a setViewPosition made while the move runs schedules a new
        // timer rather than being lost.
        startedTimer = false;
        if(env.isHWDBEnabled()){
            setViewPositionImplHWDB(lastPoint, env);
        }else{
            setViewPositionImpl(lastPoint);
        }
    }

    public boolean canCopyArea(){
        // Walks from this viewport up through every parent. Any alpha other than 255 turns off the
        // pixel-copy path in both move routines.
        PComponent view = this;
        while(view != null){
            if(view.getAlpha() != 255){
                return false;
            }
            view = view.parent;
        }
        return true;
    }

    protected void setViewPositionImpl(Point p){
        PComponent view = getView();
        if(view == null){
            return;
        }

        Rectangle bounds = view.getBounds();
        int x = bounds.x;
        int y = bounds.y;

        // The requested position is negated to get the view's new location; equal locations mean
        // nothing is moved or fired.
        int new_x = -p.x;
        int new_y = -p.y;

        if(x != new_x || y != new_y){            
            PComponent parent = getParent();

            // Reusing screen pixels is tried only when both the view and the parent are opaque.
            // Otherwise the view is simply moved.
            if(view.isOpaque() && parent != null && parent.isOpaque()){
                Graphics graphics = getGraphics();
                // The shared buffer is grown to at least the viewport's size before use.
                Image screen = getViewportBuffer(
                    this,
                    _bounds.width, _bounds.height
                );
                // Any of these conditions falls back to a plain move. The graphics is disposed and
                // the change fired before the early return, matching the normal path.
                if(
                    SLOW_DRAG
                    ||
                    (screen == null)
                    ||
                    (graphics == null)
                    ||
                    !view.isVisible()
                    ||
                    !isViewportVisible()
                    ||
                    !canCopyArea()
                    ||
                    isObscured()
                ){
                    view.setLocation(new_x, new_y);
                    fireStateChanged(changeEvent);
                    Recycler.recycle(bounds);
                    if(graphics != null){
                        graphics.dispose();
                        Recycler.recycle(graphics);
                    }
                    return;
                }

                // dx and dy are how far the view's location moves. For example, scrolling from y 0
                // to y 30 moves the view from 0 to -30, so dy is -30 and the content shifts up.
                int dx = new_x - x;
                int dy = new_y - y;

                RepaintManager manager = RepaintManager.manager;

                // oldBounds is the visible rectangle, and r1 is where its current pixels will land
                // after the shift. If the two do not overlap, nothing can be copied.
                Rectangle oldBounds = getVisibleRect();
                Rectangle r1 = Rectangle.getRectangle(
					oldBounds.x + dx,
					oldBounds.y + dy,
					oldBounds.width,
					oldBounds.height
				);

                // intersection between old and new positions
                PGUIUtilities.computeIntersection(
                    oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height, r1
                );

                boolean intersected = oldBounds.intersects(r1);

                // paint the pending dirty areas first
                paintDirtyRequests(graphics, oldBounds, dx, dy, view, manager);

                // The clip keeps copyArea and the later blits inside the visible rectangle.
                graphics.setClip(oldBounds);

                Rectangle[] paintRoots = null;
                if(intersected){
                    // copy area
                    graphics.copyArea(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height, dx, dy);
                    // areas not covered by the copied content
                    paintRoots = PGUIUtilities.computeDifference(oldBounds, r1);
                }

                // AVOID_REPAINT is set only around setLocation, so the move itself does not
                // trigger a repaint of the whole view, and its previous value is restored
                // afterwards.
                boolean optimizedClip = view.getFlag(PComponent.AVOID_REPAINT);

                try{
                    view.setFlag(PComponent.AVOID_REPAINT, true);
                    view.setLocation(new_x, new_y);
                }finally{
                    view.setFlag(PComponent.AVOID_REPAINT, optimizedClip);
                }
				
				// Clears queued repaints for the parent, this viewport and the view, because the
				// exposed areas are painted explicitly below.
				manager.removeFromPaintQueue(this.parent);
				manager.removeFromPaintQueue(this);
				manager.removeFromPaintQueue(view);

                // Each exposed strip is painted into the shared buffer in viewport coordinates and
                // then drawn to the screen at (0, 0), clipped to that strip.
                Graphics g2 = screen.getGraphics();

                // turn off double buffering. in some cases we will get an additional repaint request
                boolean backup = manager.isDoubleBufferingEnabled();
                manager.setDoubleBufferingEnabled(false);
                Rectangle viewBounds = view.getBounds(Rectangle.getRectangle(0, 0, 0, 0));
                try{
                    if(intersected){
                        for(int i = 0; i < paintRoots.length; i++){
                            Rectangle root = paintRoots[i];
                            g2.setClip(root);
                            // A strip wider or taller than the view means viewport background is
                            // exposed too, so the whole viewport paints. Otherwise only the view
                            // paints, shifted to its new location.
                            if((root.width > viewBounds.width) || (root.height > viewBounds.height)){                                    
                                paint(g2);
                            }else{
                                g2.translate(viewBounds.x, viewBounds.y);
                                this.view.paint(g2);
                                g2.translate(-viewBounds.x, -viewBounds.y);
                            }	
                            graphics.setClip(root);
                            graphics.drawImage(screen, 0, 0, null);

                            Recycler.recycle(paintRoots[i]);
                        }
                        paintRoots = null;
                    }else{
                        g2.setClip(oldBounds);
                        if((oldBounds.width > viewBounds.width) || (oldBounds.height > viewBounds.height)){
                            paint(g2);
                        }else{
                            g2.translate(viewBounds.x, viewBounds.y);
                            this.view.paint(g2);
                            g2.translate(-viewBounds.x, -viewBounds.y);
                        }    

                        graphics.setClip(oldBounds);
                        graphics.drawImage(screen, 0, 0, null);
                    }
                }finally{
                    // restore double buffering
                    manager.setDoubleBufferingEnabled(backup);
                    g2.dispose();
                    Graphics.recycle(g2);
                    graphics.dispose();
                    Graphics.recycle(graphics);
                    Recycler.recycle(r1);
                    Recycler.recycle(oldBounds);
                    Recycler.recycle(viewBounds);
                }
            }else{
                view.setLocation(new_x, new_y);
            }
            fireStateChanged(changeEvent);
        }
        Recycler.recycle(bounds);
    }

    /**
     * Same move logic as setViewPositionImpl, but with no offscreen image: exposed strips paint
     * straight into the component graphics, and each repainted region is converted to the current
     * desktop's coordinates and passed to env.updateDisplay.
     */
    protected void setViewPositionImplHWDB(Point p, Env env){
        PComponent view = getView();
        if(
            (view == null)
            ||
            (p == null)
        ){
            return;
        }

        Rectangle bounds = view.getBounds();
        int x = bounds.x;
        int y = bounds.y;

        int new_x = -p.x;
        int new_y = -p.y;

        if(x != new_x || y != new_y){
            PComponent parent = getParent();

            if(view.isOpaque() && parent != null && parent.isOpaque()){
                Graphics graphics = getGraphics();

                if(
                    SLOW_DRAG
                    ||
                    (graphics == null)
                    ||
                    !view.isVisible()
                    ||
                    !isViewportVisible()
                    ||
                    !canCopyArea()
                    ||
                    isObscured()
                ){
                    view.setLocation(new_x, new_y);
                    fireStateChanged(changeEvent);
                    Recycler.recycle(bounds);
                    if(graphics != null){
                        graphics.dispose();
                        Recycler.recycle(graphics);
                    }
                    return;
                }

                int dx = new_x - x;
                int dy = new_y - y;

                RepaintManager manager = RepaintManager.manager;

                Rectangle oldBounds = getVisibleRect();
                Rectangle r1 = Rectangle.getRectangle(
					oldBounds.x + dx,
					oldBounds.y + dy,
					oldBounds.width,
					oldBounds.height
				);

                // intersection between old and new positions
                PGUIUtilities.computeIntersection(
                    oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height, r1
                );

                boolean intersected = oldBounds.intersects(r1);

                // paint the pending dirty areas first
                paintDirtyRequests(graphics, oldBounds, dx, dy, view, manager);

                graphics.setClip(oldBounds);

                Rectangle[] paintRoots = null;
                Rectangle visibleRectInOwner = null;
                // The desktop returned by env is the target coordinate space for every
                // updateDisplay rectangle below.
                Desktop owner = env.getCurrentDesktop();
                if(intersected){
                    // copy area
                    graphics.copyArea(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height, dx, dy);
                    // areas not covered by the copied content
                    paintRoots = PGUIUtilities.computeDifference(oldBounds, r1);

					Rectangle tmpRect = Rectangle.getRectangle(
						oldBounds.x,
						oldBounds.y,
						oldBounds.width,
						oldBounds.height
					);
                    // After a copy, the old visible rectangle in desktop coordinates is kept so
                    // each strip's display update can be combined with it. Without a copy it stays
                    // null and no union is made.
                    Rectangle oldBoundsInOwner = PGUIUtilities.convertRectangle(
						this,
						tmpRect,
						owner
					);
					Recycler.recycle(tmpRect);

                    visibleRectInOwner = oldBoundsInOwner;
                }

                boolean optimizedClip = view.getFlag(PComponent.AVOID_REPAINT);

                try{
                    view.setFlag(PComponent.AVOID_REPAINT, true);
                    view.setLocation(new_x, new_y);
                }finally{
                    view.setFlag(PComponent.AVOID_REPAINT, optimizedClip);
                }

				manager.removeFromPaintQueue(this.parent);
				manager.removeFromPaintQueue(this);
				manager.removeFromPaintQueue(view);

                // turn off double buffering. in some cases we will get an additional repaint request
                boolean backup = manager.isDoubleBufferingEnabled();
                manager.setDoubleBufferingEnabled(false);
                Rectangle viewBounds = view.getBounds(Rectangle.getRectangle(0, 0, 0, 0));
                try{
                    if(intersected){
                        for(int i = 0; i < paintRoots.length; i++){
                            Rectangle root = paintRoots[i];
                            graphics.setClip(root);

                            // The same choice as the buffered path: paint the whole viewport when
                            // the strip is larger than the view, otherwise paint only the view at
                            // its new location.
                            if((root.width > viewBounds.width) || (root.height > viewBounds.height)){
                                paint(graphics);
                            }else{
                                graphics.translate(viewBounds.x, viewBounds.y);
                                this.view.paint(graphics);
                                graphics.translate(-viewBounds.x, -viewBounds.y);
                            }


							// The strip is converted to desktop coordinates, and computeUnion is
							// called with the old visible rectangle when a copy took place, before
							// the display is updated.
							Rectangle tmpRect = PGUIUtilities.convertRectangle(this, paintRoots[i], owner);

                            if(visibleRectInOwner != null) {
                               PGUIUtilities.computeUnion(
									visibleRectInOwner.x,
									visibleRectInOwner.y,
									visibleRectInOwner.width,
									visibleRectInOwner.height,
									tmpRect
								);
							}

                            env.updateDisplay(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);

                            Recycler.recycle(paintRoots[i]);

                        }
                        paintRoots = null;
                    }else{
                        graphics.setClip(oldBounds);

                        if((oldBounds.width > viewBounds.width) || (oldBounds.height > viewBounds.height)){
                            paint(graphics);
                        }else{
                            graphics.translate(viewBounds.x, viewBounds.y);
                            this.view.paint(graphics);
                            graphics.translate(-viewBounds.x, -viewBounds.y);
                        }

						// Without overlap the whole visible rectangle was repainted, so that
						// rectangle, converted to desktop coordinates, is what updates the
						// display.
						Rectangle tmpRect = PGUIUtilities.convertRectangle(this, oldBounds, owner);

                        if(visibleRectInOwner != null) {
                            PGUIUtilities.computeUnion(
								visibleRectInOwner.x,
								visibleRectInOwner.y,
								visibleRectInOwner.width,
								visibleRectInOwner.height,
								tmpRect
							);
                        }
						env.updateDisplay(tmpRect.x, tmpRect.y, tmpRect.width, tmpRect.height);
						Recycler.recycle(tmpRect);
                    }
                }finally{
                    // restore double buffering
                    manager.setDoubleBufferingEnabled(backup);
                    graphics.dispose();
                    Graphics.recycle(graphics);
                    Recycler.recycle(r1);
                    Recycler.recycle(oldBounds);
                    Recycler.recycle(viewBounds);
                }
                // Recycled after the finally block; it is still null when no copy was made.
                Recycler.recycle(visibleRectInOwner);
            }else{
                view.setLocation(new_x, new_y);
            }
            fireStateChanged(changeEvent);
        }
        Recycler.recycle(bounds);
    }

    
     
    public void dispose(){
        // Guarded by isDisposed, so a second call does nothing. Timer and view listeners are
        // detached before the fields are cleared.
        if(!isDisposed()){
            if(posTimer != null){
                posTimer.removeActionListener(this);
            }
            posTimer = null;

            if(view != null){
                view.removeComponentListener(this);
            }
            view = null;

            if(lastPoint != null){
                Recycler.recycle(lastPoint);
                lastPoint = null;
            }
            super.dispose();
        }
    }
    
    /**
    * Moves the view to the last requested view position.
    */
    public void syncView(){
        PComponent view = this.view;
        // Places the view at the last requested position directly, with no pixel copy, repaint
        // handling or change event. It is a no-op after dispose, because lastPoint is null then.
        if(view != null && lastPoint != null){
            view.setLocation(-lastPoint.x, -lastPoint.y);
        }    
    }
    
    protected void paintComponent(Graphics g){
        // An opaque viewport fills its current clip with the background before children paint, so
        // the area the view does not cover is never left unpainted.
        if(isOpaque()){
            Rectangle bounds = g.getClipBounds();
            g.setColor(getBackground());
            g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            Recycler.recycle(bounds);
        }
        super.paintComponent(g);            
    }
    
    public void setGlassPane(PGlassPane glassPane) {
        if(glassPane != this.glassPane) {
            if(this.glassPane != null) {
                // super.remove is used so the overridden remove, which would detach the component
                // listener and could clear the view, is bypassed.
                super.remove(this.glassPane);
            }
            this.glassPane = glassPane;
            if(this.glassPane != null) {
                this.glassPane.setVisible(true);
                // The new glass pane is made visible and inserted at index 0, the same place
                // setView restores it to.
                super.addImpl(this.glassPane, null, 0);
            }
        }
    }
    
    public PGlassPane getGlassPane() {
        return this.glassPane;
    }

    // ------------------------------------
    // MISC
    // ------------------------------------

    // Reflection
    private static Class changeListenerClass;

    /**
     * The checked ClassNotFoundException is rethrown as NoClassDefFoundError, so the listener
     * methods need no throws clause.
     */
    static Class loadClass(String className){
        try{
            return Class.forName(className);
        }catch(ClassNotFoundException e){
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
