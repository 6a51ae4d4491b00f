package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * A pane that can contain components in layers.
 */
public class PLayeredPane extends PComponent {

    /** 
     * The contentPane for layered pane. <code>null</code>
     * if there isn't such pane.
     */
    protected PComponent contentPane;

    /**
     * The property indicating that the selected child window 
     * has changed. 
     */
    public static final String CHILD_WINDOW_SELECTED = "selectedWindow";

    /**
     * The property indicating that the visible child window 
     * has changed. 
     */
    public static final String VISIBLE_WINDOW_CHANGED = "visibleWindowChanged";
    
    /** Current child window that is selected. */
    protected AbstractWindow selectedWindow;
    
    /** 
     * The number of windows, including  minimized,
     * maximized and unresizable ones. 
     */         
    protected int windowCount;

    /** Current child visible window.*/
    protected AbstractWindow visibleWindow;
    
    /** 
     * Instantiates a new <code>PLayered</code>. 
     */
    public PLayeredPane() {
        super();
        setLayout(null);        
        setFlag(IS_FOCUS_CYCLE_ROOT, true);
        updateUI();        
    }
    
    /**
     * Sets the appearance of the component using the L&F.
     */
    public void updateUI() {
        super.updateUI();
        setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
    }
    
    /**
     * Adds the specified component to the layered pane
     * @param pa the component to add to the layered pane
     * @param co this can be any object. (The default <code>PLayeredPane</code> 
     * implementation accepts one Integer object that specifies the layer.)
     * @param in the position in the child list to insert the component. -1 
     * means insert at the end
     */
    protected void addImpl(PComponent pa, Object co, int in) {        
        // The range check uses the raw argument, so -1 through componentCount are accepted before
        // the value is mapped to a layer position.
        if (in > componentCount || in < -1) {
            throw new IllegalArgumentException("Illegal position: " + in);
        }
        int layer;
        if (co instanceof Integer) {
            layer = ((Integer) co).intValue();
            // The component is not yet a child here, so setLayer only records the layer and does
            // no reordering. The real array index comes from findPosition below.
            setLayer(pa, layer);
        } else {
            layer = getLayer(pa);
        }
        // "in" is a position within the layer, not an array index, so it is mapped to an index
        // before it is inserted.
        super.addImpl(pa, co, findPosition(layer, in));
        pa.validate();
        pa.repaint();
    }
    
    /**
     * Notifies the container that the specified <code>component</code> has
     * been added to the container.
     * This method is the same as <code>addNotify</code> in the AWT.
     * <code>PLayeredPane</code> overrides this method to increase the number
     * if child windows.
     * @param pc The component that was added.
     * @param index the position of the added component.
     */
    protected void componentAdded(PComponent pc, int index) {
        super.componentAdded(pc, index);
        if (pc instanceof AbstractWindow) {
            // windowCount tracks the AbstractWindow children only. The window scans rely on it to
            // stop early, so it must stay in step with adds and removes.
            windowCount ++; 
        }
    }
    
    /**
     * Notifies the container that the specified <code>component</code> has 
     * been removed from the container.
     * This method is the same as <code> removeNotify</code> in the AWT.
     * <code>PLayeredPane</code> overrides this method to decrease the number
     * if child windows.
     * @param co The component that was removed.
     * @param pe the position of the removed component.
     */
    protected void componentRemoved(PComponent co , int pe) {
        super.componentRemoved(co, pe);
        if (co instanceof AbstractWindow) {
            windowCount--; 
        } 
    }

    /**
     * Returns the index of the component or -1 if the component does not exist.
     * @param pc the component to get the position of.
     * @return the component's order
     */
    public int getPosition(PComponent pc) {
        int n;
        if ((n = getComponentIndex(pc)) == -1) {
            return -1;
        }        
        int r = 0;
        int layer = getLayer(pc);        
        for (int i = n - 1; i >= 0; i--) {
            if (getLayer(getComponent(i)) != layer) {
                break;
            }            
            r++;
        }
        return r;
    }
    
    /**
     * Sets the component's position in the components array but
     * does not change the layer of the component. 
     * @param pc The component to move.
     * @param i The position among the child components in its layer.
     */
    public void setPosition(PComponent pc, int i) {
    setLayer(pc, getLayer(pc), i);
    }
    
    /**
     * Returns the number of child components in the specified layer.
     * @param layer The layer, for which the components count is requested.
     * @return The number of components in the layer.
     */
    public int getComponentCountInLayer(int layer) {
        int r = 0;
        for (int i = 0; i < getComponentCount(); i++) {
            int l = getLayer(getComponent(i));
            if (l == layer) {
                r++;
            } else if (l < layer) {
                // The early return depends on the descending layer order: once a lower layer is
                // reached, no further matches can follow.
                return r;
            }
        }
        return r;
    }

    /**
     * Returns the components from the specified layer.
     * @param layer The layer of these components.
     * @return The components from the specified layer.
     */
    public PComponent[] getComponentsInLayer(int layer) {
        // The array is sized by the count method, which scans with the same stopping rule, so
        // every match below has a slot.
        PComponent[] r = new PComponent[getComponentCountInLayer(layer)];
        for (int i = 0, j = 0; i < getComponentCount(); i++) {
            int l = getLayer(getComponent(i));
            if (l == layer) {
                r[j++] = getComponent(i);
            } else if (l < layer) {
                return r;
            }
        }
        return r;
    }

    /**
     * A helper method. It is used to find the suitable position in the component
     * array where the component should be added.
     * @param layer the layer to which the component should be added.
     * @param position the position of the components among the components
     * in the given layer.
     * @return the position in the component array that corresponds to the new
     * component.
     */
    protected int findPosition(int layer, int position) {
        // Children are kept sorted by layer in descending order, so index 0 holds the highest
        // layer. The scan skips higher layers, counts down "position" inside the target layer, and
        // stops at the first lower layer. For example, with layers [5,5,3,3,0], findPosition(3,1)
        // gives 3, findPosition(3,-1) gives 4 (a position of -1 is never matched, so it means the
        // end of the layer), and findPosition(4,0) gives 2.
        int r = 0;
        for (int i = 0; i < getComponentCount(); i++) {
            int l = getLayer(getComponent(i));                        
            if (l == layer) {                
                if (r == position) {
                    return i;
                }
                r++;
            } else if (l < layer) {
                return i;
            }
        }
        return getComponentCount();
    }
    
    /**
     * @return layer returns the number of the lowest layer.
     */
    public int lowestLayer() {
        int cl = getComponentCount();
        if (cl > 0) {
            // Because of the descending order, the last child holds the lowest layer. An empty
            // pane reports 0.
            return getLayer(getComponent(cl - 1));
        }
        return 0;
    }
    
    /**
     * @return layer returns the number of the highest layer.
     */
    public int highestLayer() {
        if (getComponentCount() > 0) {
            // The first child holds the highest layer. An empty pane reports 0.
            return getLayer(getComponent(0));
        }
        return 0;
    }
    
    /**
     * Sets the component to be last in its layer.
     * @param co the component to set its position as last in its layer.
     */
    public void toBack(PComponent co) {
        // The last position in the layer is its count less one, as positions start at 0.
        setPosition(co, getComponentCountInLayer(getLayer(co)) - 1);
    }
    
    /**
     * Sets the component to be first in its layer.
     * @param co the component to set its position as first in its layer.
     */
    public void toFront(PComponent co) {
        setPosition(co, 0);
    }

    /**
     * @param nc the component whose layer should be returned.
     * @return layer the layer of the specified component.
     */
    public int getLayer(PComponent nc) {
        return nc.getLayer();
    }

    /**
     * Sets layer for the component.
     * @param co the component to set its layer.
     * @param layer the layer to set for the specified component.
     */
    public void setLayer(PComponent co, int layer) {
        setLayer(co, layer, -1);
    }

    /**
     * Sets a new component layer and moves it at the desired position.
     * Unlike <code>setPosition()</code> this method also changes the
     * component's layer.
     * @param pc The component to be moved.
     * @param layer The new layer number.
     * @param pos The new position among other components in the new layer.
     */
    public void setLayer(PComponent pc, int layer, int pos) {
        if (layer == getLayer(pc) && pos == getPosition(pc)) {
            // The layer and position are unchanged, so only the component's area is repainted. The
            // bounds rectangle goes back to Recycler after its last use.
            Rectangle bounds = pc.getBounds();
            repaint(bounds);
            Recycler.recycle(bounds);             
        } else {
            setComponentLayer(pc, layer);
            int index = findPosition(layer, pos);           
            // only reorder components that are already children of this pane
            if (pc.parent == this) {
                reposition(pc, index);
            }
        }
    }

    /**
     * Protected method that to set the layer on the component.
     * <code>setLayer()</code> should be used instead of this method 
     * to reorder the components on the layererd pane.
     * @param pc The comp we set the layer on.
     * @param layer The layer that will be set.
     */
    protected void setComponentLayer(PComponent pc, int layer) {
        pc.setLayer(layer);
    }
        
    /**
     * Procedurally repaints the component and its internal state.
     * @param g The current graphics context.
     */
    public void paint(Graphics g) {
        if (isOpaque()) {
            // Only the clip area is filled. The clip rectangle goes back to Recycler once the fill
            // is done, so it must not be used after that.
            Rectangle clip = g.getClipBounds();
            Color bg = getBackground();
            // If no background was set, the look and feel default background is used.
            if (bg == null) {
                bg = LookAndFeel.getLFColor("Defaults", "Background");
            }
            g.setColor(bg);
            g.fillRect(clip.x, clip.y, clip.width, clip.height);
            Recycler.recycle(clip);
        } 
        super.paint(g);
    }
        
    /**
     * Sets the bounds of the component.
     * @param x The new x coordinate
     * @param y The new y coordinate
     * @param width The new width
     * @param height The new height
     */
    public void setBounds(int x, int y, int width, int height) {
        // This must be computed before super.setBounds updates _bounds. Otherwise the old and new
        // sizes would always compare equal.
        boolean sizeChanged = (_bounds.width != width) || (_bounds.height != height);
        super.setBounds(x, y, width, height);
        if (sizeChanged) {
            adjustMaximized();
        }
    } 

    /**
     * If the layered panes dimensions are changed 
     * the size of the maximized windows should be adjusted.
     */
    protected void adjustMaximized(){
        // A local copy of windowCount is decremented for each window seen, so the scan ends once
        // every window child has been visited, even if components remain.
        int _windowCount = windowCount;        
        int l = getComponentCount();
        for (int i = 0; i < l && _windowCount > 0; i++) {
            PComponent  pc =  components[i];
            if (pc != null && pc instanceof AbstractWindow) {
	            AbstractWindow comp = (AbstractWindow) pc;
                if(comp.isMaximized()){
                    comp.adjustMaximizedBounds();
                }	            
                _windowCount --;
            }	
        }
    }

    /**
     * @return an array of the windows in this pane, in reverse order of the
     * components array, or <code>null</code> if there are no windows.
     */
    public AbstractWindow[] getWindows(){          
        AbstractWindow[] result = null;
        // Windows are stored from the end of the result array backwards. For example, windows at
        // component indices 0 and 2 give result[1] = index 0 and result[0] = index 2, so the
        // topmost window comes last.
        int _windowCount = windowCount;
        if (_windowCount > 0){
            result = new AbstractWindow[_windowCount];           
            int l = getComponentCount();
            for (int i = 0; i < l && _windowCount > 0; i++) {
                PComponent pc = components[i];
                if (pc != null && pc instanceof AbstractWindow) {
                    result[--_windowCount] = (AbstractWindow) pc;
                }
            }    
        }
        return result;
    }

    /**
     * @return the first visible window from the top
     */
    public AbstractWindow getFirstVisibleWindow() {
        AbstractWindow w = null;
        int _windowCount = windowCount;
        if (_windowCount > 0) {            
            int l = getComponentCount();
            for (int i = 0; i < l && _windowCount > 0; i++) {
                PComponent pc = components[i];
                if (pc != null && pc instanceof AbstractWindow) {
                    AbstractWindow comp = (AbstractWindow) pc;
                    _windowCount --;
                    // A window counts as visible only while it is painting, not minimized and
                    // showing. The first match from index 0 is the topmost one.
                    if (comp.isPainting() && !comp.isMinimized() && comp.isShowing()){
                        w = comp;
                        break;
                    }
                }
            }    
        }
        return w;
    }

    /**
     * @return the first visible window from the bottom
     */  
    public AbstractWindow getLastVisibleWindow(){
        AbstractWindow w = null;
        int _windowCount = windowCount;          
        if(_windowCount > 0){
            // The scan runs from the last index, which holds the lowest layer, so the first match
            // is the bottommost visible window.
            for(int i = getComponentCount() - 1; i >= 0 && _windowCount > 0; i--){
                PComponent  nc = components[i];
                if (nc != null && nc instanceof AbstractWindow) {
                    AbstractWindow comp = (AbstractWindow)nc;
                    _windowCount --;
                    if(comp.isPainting() && !comp.isMinimized() && comp.isShowing()){
                        w = comp;
                        break;
                    }
                }
            }    
        }
        return w;
    }

    /**
     * @return how many windows are in the layered pane. 
     * This includes also the minimized and the maximized windows
     * and windows that are not resizable.
     */
    public int getWindowCount(){
        return windowCount;
    }

    /**
     * @return the currently selected child internal window. 
     */
    public AbstractWindow getSelectedWindow() {
        return selectedWindow;
    }

    /**
    * Sets the selected window.
    * @param w the new selected window.
    */
    protected synchronized void setSelectedWindow(AbstractWindow w) {
        if (w != selectedWindow) {
            AbstractWindow old = selectedWindow;
            selectedWindow = w;
            if (w != null) {
                // Desktop windows are never deselected or brought to the front here, but they can
                // still become the selection.
                if (old != null && !(old instanceof Desktop)) {
                    old.setSelected(false);
                }
                if (!(w instanceof Desktop)) {
                    toFront(w);
                }
                if (!w.isSelected()) {
                    w.setSelected(true);
                }
            } else { // w == null --> not selected windows in this layerd pane anymore
                // No window is selected any more, so focus goes back to the component the root
                // pane remembers.
                PComponent pc = getParent();
                if (pc instanceof PRootPane) {
                    ((PRootPane) pc).restoreFocusedComponent();
                }
            }
            // This fires only when the selection really changed, after selectedWindow has been
            // updated, with the old and new values.
            firePropertyChange(CHILD_WINDOW_SELECTED, old, w); 
        }
    }

    /**
     * Deallocates the specified window from the current selected list.
     * @param w the window which will be deallocated from this pane.
     */    
    protected synchronized void deselectSelectedWindow(AbstractWindow w){
        // Only the currently selected window can clear the selection. Calls for any other window
        // are ignored.
        if(selectedWindow != w){ 
            return;
        }        
        AbstractWindow old = selectedWindow;
        selectedWindow = null; 
	    //restore the last focused Component
        PComponent  pc = getParent();
        if (pc instanceof PRootPane) {
            ((PRootPane) pc).restoreFocusedComponent();
        }        
        firePropertyChange(CHILD_WINDOW_SELECTED, old, selectedWindow);
    }

    /**
     * Sets the current visible component to this pane. It´s used from the
     * window itself when a change occures on the visibility od the window.
     * @param w the window which visibility will be changed.
     * @param set if <code>true</code> the window will be set as the visible
     * one.
     */       
    protected synchronized void setVisibleWindow(AbstractWindow w, boolean set) {        
        // A window becomes visible only if it is not already the visible one, and it can clear
        // only itself. Calls for any other window change nothing and fire no event.
        if ((set && visibleWindow == w) ||
            !set && visibleWindow != w) {
            return;
        }
        AbstractWindow old = visibleWindow;
        visibleWindow = set ? w : null;              
        firePropertyChange(VISIBLE_WINDOW_CHANGED, old, visibleWindow);
    }   

    /**
     * @return the content pane of this <code>PLayeredPane</code>.
     */
    public PComponent getContentPane(){
        return contentPane;
    }

    /**
     * Sets the new content pane for this <code>PLayeredPane</code>
     * @param co The new content pane for the layered pane.
     */
    public void setContentPane(PComponent co){
        if(contentPane != co){            
            if(contentPane != null){
                // The old content pane is removed first, so the window count and the child list no
                // longer include it.
                remove(contentPane);
            }            
            contentPane = co; 
            if(co != null){
                // The constraint goes through addImpl, which uses it as the layer when it is an
                // Integer.
                add(co, FRAME_CONTENT_LAYER);
            }
            revalidate();
            repaint();
        }	
    }

    /**
     * @return the minimum size of the content pane, or of the container
     * if there is no content pane.
     */
    public Dimension getMinimumSize() {
        if (contentPane != null) {
            return contentPane.getMinimumSize(); 
        }
        return super.getMinimumSize();
    }

    /**
     * @return the preffered size of the content pane, or the minimum size
     * of the container if there is no content pane.
     */
    public Dimension getPreferredSize() {
        if (contentPane != null) {
            return contentPane.getPreferredSize(); 
        }
        return super.getMinimumSize();
    }

    /**
     * Clears the selected window and disposes this layered pane.
     */
    public void dispose() {
        // The selection is cleared without firing CHILD_WINDOW_SELECTED.
        selectedWindow = null;
        super.dispose();
    }
}
