package com.zalnoren.mgui.tab;

import com.zalnoren.mgui.AbstractButton;
import com.zalnoren.mgui.Env;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.ObjectIcon;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;
import com.zalnoren.mgui.layout.TabLayout;

import java.util.Vector;

public class PTabScroll extends PPanel implements ChangeListener, ActionListener {
	public static final String TAB_IS_REMOVED       = "tabIsRemoved";
	public static final String TAB_IS_ADDED         = "tabIsAdded";
	public static final String TAB_IS_SELECTED      = "tabIsSelected";
	public static final String TAB_IS_ENABLED       = "tabIsEnabled";
	public static final String TAB_TITLE_CHANGED    = "tabTitleChanged";
	public static final String TAB_RENDERER_CHANGED = "tabRendererChanged";
	public static final String TAB_PLACEMENT_CHANGED= "tabPlacementChanged"; 
	public static final String TAB_REMOVE_ALL       = "tabRemoveAll"; 
	public static final String TAB_AUTO_HIDE        = "tabAutoHide";

	/**
				This is the change listener class instance, loaded lazily.
				**/
	static Class changeListenerClass;

	/**
				This is the left arrow button. It's used to scroll the tabs.
				**/
	protected PArrowButton leftArrow;

	/**
				This is the right arrow button. It's used to scroll the tabs.
				**/
	protected PArrowButton rightArrow;

	/**
				This is the tab's viewport. It is used to scroll the tabs.
				**/
	protected PViewport viewport;

	/**
				This is the container for <code>TabRenderer</code> objects.
				**/
	protected PPanel tabContainer;

	/**
				This keeps all ObjectIcon instances with tab objects and images.
				**/
	protected Vector tabs;

	/**
				This is the tab's placement. Allowed values are:
				- <code>TOP</code>
				- <code>BOTTOM</code>	
				- <code>LEFT</code>	
				- <code>RIGHT</code>
				-1 until the placement is first set.
				**/
	protected int tabPlacement = -1;

	protected int selectedIndex;

	/**
				This is the tab renderer. It creates the renderer for every new tab.
				**/
	protected TabRenderer tabRenderer;

	/**
				This is the layout manager for the tabs.
				**/
	protected TabLayout tabLayout;

	/**
			* This is the arrow panel.
				**/
	protected PPanel arrowPanel;

	/**
				This is the light highlight color used for drawing lines on 
				the top and left of the tab.
				**/
	protected Color	lightHighlight;

	/**
				This is the shadow color to be used for drawing lines on 
				the bottom and right of the tab.
				**/	
	protected Color	shadow;

	protected PPanel containerPanel;
	protected Vector  tabComponents;
	protected boolean textPainted = true;
	protected boolean deselectEnabled;

	protected boolean autoselectEnabled = true;

	protected boolean tabLinePainted = true;
	protected boolean simpleStyle    = false;
	protected boolean is3DEnabled    = LookAndFeel.getLFBoolean("Defaults", "3DEnabled");
	protected Color   lColor;

	protected boolean tabAutoHide = false;

	public PTabScroll() {
		this(1);
	}

	public PTabScroll(int tabPlacement) {
		super(new BorderLayout());

		setFlag(VALIDATE_ROOT, true);

		// This constructor uses viewport, the arrows and tabLayout directly after super(), but
		// they are only ever assigned in prepareVisuals. That method must therefore have run
		// during the superclass constructor.
		viewport.addChangeListener(this);
		leftArrow.addActionListener(this);
		rightArrow.addActionListener(this);

		setTabPlacement(tabPlacement);

		selectedIndex = -1;

		tabComponents = new Vector(3, 2);
	}

	/**
			* Creates an instance of <code>PTabScroll</code>.
			* @param tabPlacement This indicates where the tab's renderer should 
			* be placed. <code>TOP</code>, <code>LEFT</code>, <code>RIGHT</code> or
			* <code>BOTTOM</code> are allowed.
			* @param tabRenderer This is the tab's renderer. It is used instead of
			* the tab renderer specified by the look and feel.
				**/
	public PTabScroll(int tabPlacement, TabRenderer tabRenderer){
		this(tabPlacement);
		if (tabRenderer != null) {
			this.tabRenderer=tabRenderer;
		}
	}

	public PComponent getTabContainer(){
		return this.tabContainer;
	}


	/**
				* Specifies if the tab viewport should be visible only when 
				* more then one tab is present. Default false.
				* @param tabAutoHide boolean value.
				**/
	public void setTabAutoHide(boolean tabAutoHide){
		if(this.tabAutoHide != tabAutoHide){
			this.tabAutoHide = tabAutoHide;
			firePropertyChange(TAB_AUTO_HIDE, !this.tabAutoHide, this.tabAutoHide);
			// Turning auto-hide off shows the viewport again.
			if(getTabAutoHide())
				updateTabAutoHide();
			else
				viewport.setVisible(true);
		}
	}

	/**
				* Checks if the tab viewport will be visible only when 
				* more then one tab is present. Default false.
				* @return boolean value.
				* @see #setTabAutoHide
				**/
	public boolean getTabAutoHide(){
		return this.tabAutoHide;
	}

	/**
				* Specifies if the tab viewport should be visible only when 
				* more then one tab is present. Default false.
				* @param tabAutoHide boolean value.
				* @see #setTabAutoHide
				**/
	public void setAutoHideTabsEnabled(boolean tabAutoHide){
		if(this.tabAutoHide != tabAutoHide){
			boolean old = this.tabAutoHide;
			this.tabAutoHide = tabAutoHide;
			// Unlike setTabAutoHide, this does not update the viewport's visibility.
			firePropertyChange("tabViewportAutohide", old, this.tabAutoHide);
		}
	}

	/**
				* Checks if the tab viewport will be visible only when 
				* more then one tab is present. Default false.
				* @return boolean value.
				* @see #setTabAutoHide
				**/
	public boolean isAutoHideTabsEnabled(){
		return this.tabAutoHide;
	}

	protected void updateTabAutoHide(){
		// The viewport is shown only when there are at least two tabs. It is only touched when its
		// visibility actually has to change.
		boolean tabViewSizeGreaterTan1 = getTabCount() > 1; 
		if(viewport.isVisible() != tabViewSizeGreaterTan1)
			viewport.setVisible(tabViewSizeGreaterTan1);
	}

	protected void prepareVisuals() {
		setFont(LookAndFeel.getLFFont("Defaults", "Smallest font"));

		tabLayout = new TabLayout(0);

		tabContainer = new PPanel(tabLayout);
		viewport     = new PViewport();
		arrowPanel   = new PPanel();
		leftArrow    = new PArrowButton(7);
		rightArrow   = new PArrowButton(3);
		tabs         = new Vector(5);

		viewport.setView(tabContainer);

		viewport.setOpaque(false);
		tabContainer.setOpaque(false);

		containerPanel = new PPanel(new BorderLayout());

		containerPanel.setOpaque(false);
		containerPanel.add(viewport,"Center");

// fill the tab renderer through resources
		tabRenderer = createTabRenderer();

		super.prepareVisuals();
	}	

	public void dispose(){
		// The guard makes a second dispose call do nothing. The renderer used as the template for
		// new tabs is disposed as well.
		if(!isDisposed()){
			getTabRenderer().dispose();

			if(tabComponents != null){
				int size = tabComponents.size();
				for(int i = 0; i < size; i++){
					PComponent comp = (PComponent)tabComponents.elementAt(i);
					if(comp != null && !comp.isDisposed())
						comp.dispose();
				}
			}

			super.dispose();
			viewport = null;
			leftArrow = null;
			rightArrow = null;
		}
	}
	
/**
 * This returns the tab renderer used for new tabs.
 * @see TabRenderer
 */
	public TabRenderer getTabRenderer() {
		return tabRenderer;
	}

	/**
				* This returns the tab's placement. This value can be one of the following:
				- TOP
				- LEFT
				- RIGHT
				- BOTTOM
				*/
	public int getTabPlacement(){
		return tabPlacement;
	}
	
	/**
	 * Sets the tab's placement. It can be one of the following:
	 * - TOP
	 * - LEFT
	 * - RIGHT
	 * - BOTTOM
	 * The default value is TOP.
	 * @exception IllegalArgumentException if the argument is not valid
	 */
	public void setTabPlacement(int placement){
		// The same placement returns early without validation. tabPlacement starts at -1, so the
		// first call always applies.
		if (tabPlacement != placement) {
			if (placement == 1 || placement == 3 || placement == 2 || placement == 4)
				setTabPlacementImpl(placement);
			else
				throw new IllegalArgumentException("Illegal tab placement: must be TOP, BOTTOM, LEFT, or RIGHT"); 
		}
	}
	
	protected void setTabPlacementImpl(int placement) {
		int old = this.tabPlacement;
		this.tabPlacement = placement;
		// Placements 1 and 3 lay the tabs out in a row, and 2 and 4 lay them out in a column.
		tabLayout.setOrientation(placement == 1 || placement == 3 ? 0 : 1);
		adjustPlacement(placement);
		// The layout must be valid before adjustArrows measures the viewport.
		validate();
		adjustArrows(placement);
		firePropertyChange(TAB_PLACEMENT_CHANGED, old, placement);
	}

	protected void adjustPlacement(int placement) {

		leftArrow.setDirection(placement == 1 || placement == 3 ? 7 : 1);
		rightArrow.setDirection(placement == 1 || placement == 3 ? 3 : 5);
		
		// Re-adding an existing component under new constraints moves it for the new placement.
		arrowPanel.add(leftArrow,placement == 1 || placement == 3 ? "West": "North");
		arrowPanel.add(rightArrow,placement == 1 || placement == 3 ? "East": "South");
		
		containerPanel.add(arrowPanel,placement == 1 || placement == 3 ? "East": "South");

		if (isContainerCentered()) {
			// isContainerCentered always returns true here, so the side-specific branch below runs
			// only when a subclass overrides it.
			addComponentImpl(containerPanel,"Center", -1);
		} else {
			if (placement == 1)
				addComponentImpl(containerPanel,"North", -1);
			
			if (placement == 3)
				addComponentImpl(containerPanel,"South", -1);
			
			if (placement == 2)
				addComponentImpl(containerPanel,"West", -1);
			
			if (placement == 4)
				addComponentImpl(containerPanel,"East", -1);
		}
	}
	
	protected void adjustArrows(int placement) {
		Dimension prefSize = tabContainer.getPreferredSize();
		boolean arrowVisibility = false;
		validate();

		if (placement == 1 || placement == 3) {
			// The widths of the visible arrows are added back because they take space away from
			// the viewport. This way the test asks whether the tabs would fit without arrows. For
			// example, a viewport 200 wide with two 16-wide arrows gives 232; tabs with a
			// preferred width of 220 then hide the arrows.
			int viewWidth = viewport.getWidth();
			// The viewport has zero size before its first layout, and in that case the arrows stay
			// hidden.
			if (viewWidth > 0) {
				if (leftArrow.isVisible()) viewWidth += leftArrow.getWidth();
				if (rightArrow.isVisible()) viewWidth += rightArrow.getWidth();
				arrowVisibility = prefSize.width > viewWidth;
			}
		} else {
			int viewHeight = viewport.getHeight();
			if (viewHeight > 0) {
				if (leftArrow.isVisible()) viewHeight += leftArrow.getHeight();
				if (rightArrow.isVisible()) viewHeight += rightArrow.getHeight();
				arrowVisibility = prefSize.height > viewHeight;
			}
		}

		leftArrow.setVisible(arrowVisibility);
		rightArrow.setVisible(arrowVisibility);

		adjustArrowsState();
		// prefSize goes back to the pool here and must not be read afterwards. The same applies to
		// every recycled rectangle below.
		Recycler.recycle(prefSize);
	}

	protected void adjustArrowsState() {
		// When there are no renderers or nothing is showing, the arrows keep their previous
		// enabled state.
		if (tabContainer.getComponentCount() < 1 || !tabContainer.isShowing()) {
			return;
		}

		if (getTabCount() < 1 || !(leftArrow.isVisible() || rightArrow.isVisible())) {
			leftArrow.setEnabled(false);
			rightArrow.setEnabled(false);
			return;
		}

		tabContainer.validate();

		Rectangle firstR = tabContainer.getComponent(0).getBounds();
		Rectangle lastR = tabContainer.getComponent(tabContainer.getComponentCount()-1).getBounds();
		Rectangle vRect = viewport.getViewRect();

		// The left arrow is enabled while the first tab's top-left corner is outside the view. The
		// right arrow is enabled while the last tab's bottom-right pixel is outside (hence the
		// -1).
		leftArrow.setEnabled(!vRect.contains(firstR.x, firstR.y));
		rightArrow.setEnabled(!vRect.contains(lastR.x+lastR.width-1, lastR.y+lastR.height-1));

		Recycler.recycle(firstR);
		Recycler.recycle(lastR);
		Recycler.recycle(vRect);
	}


	/*
	 * Business code. Used to change tab's parameters
	 */
/**
 * Set a new title at specified tab index
 * @param title This is the title of the tab.
 * @param index This is the index of the tab.
	
 */
	public void setTabTitleAt(String title, int index) {
		if (index >= 0 && index < getTabCount()) {
			ObjectIcon objIcon = getObjectIconAt(index);
			if (objIcon != null) {
				objIcon.setObject(title);
				getTabRendererAt(index).setText(title);
				// A new title can change the tab's size, so arrow visibility is recomputed.
				adjustArrows(getTabPlacement());
			}
		}
	}
/**
 * This sets the tab image.
 * @param icon This is the image to be used as an icon.
 * @param index This is the tab's index.
 */
	public void setTabImageAt(Image icon, int index) {
		if (index >= 0 && index < getTabCount()) {
			ObjectIcon objIcon = getObjectIconAt(index);
			if (objIcon != null) {
				objIcon.setIcon(icon);
				getTabRendererAt(index).setIcon(icon);
			}
		}
	}

/**
 * Places the specified component in the content panel. Only one component can
 * be added to the same index.
 * @param component This can be null. It sets the contents of the
 * tab.
 * @param index This is the specified index. The existing component at the given 
 * index will be lost.
 */    
 	public void setTabComponentAt(PComponent component, int index){
		if (index >= 0 && index < getTabCount()){
			tabComponents.removeElementAt(index);
			// The replaced component is dropped without being disposed. The same index keeps the
			// lists aligned, and null is allowed.
			tabComponents.insertElementAt(component, index);
			if (selectedIndex == index)
				setVisibleComponent(component);
		}
	}


// Delegates all insertions
    public void insertTab(String objectName, int index)
    {
        insertTab(objectName, null, index);
    }

    public void insertTab(String objectName, Image icon, int index)
    {
        insertTab(new ObjectIcon(objectName, icon), null, index);
    }

    public void insertTab(String objectName, Image icon, PComponent component, int index)
    {
        insertTab(new ObjectIcon(objectName, icon), component, index);
    }

/**
 * Inserts the ObjectIcon object and the corresponding tab renderer.
 * 
 * @param titleIcon this object should contain valid title and/or icon data. 
 * @param index This is the index at which to add the title and icon data.
 */	
	public void insertTab(ObjectIcon titleIcon, PComponent component, int index){
        if (titleIcon == null) throw new NullPointerException("Tab's ObjectIcon must be non-null");

		int size = tabs.size();

        // A negative index appends. An index equal to the count also appends, and any larger index
        // is rejected.
        if (index < 0)
            index = (size > 0) ? size : 0;
        else if (index > size)
            throw new IllegalArgumentException("Index must be equal or less than tab count");

		// The tabs, the children of tabContainer and tabComponents are parallel lists and must
		// stay index-aligned. Every insert and remove touches all three at the same index.
		tabs.insertElementAt(titleIcon, index);

// create and insert a new tab renderer
		boolean selected = (getTabCount() == 1);
		AbstractButton r = getTabRenderer().getTabRendererInstance(this, titleIcon.getObject(), index, selected, getTabPlacement(), titleIcon.getIcon());
		r.addActionListener(this);
		tabContainer.add(r, index);

        tabComponents.insertElementAt(component, index);
		if (component != null)
			component.setVisible(false);

// update selection
		if (selected)
			setSelectedIndex(0);
		else if (index <= selectedIndex)
			++selectedIndex;

		addComponent(component, index);

		firePropertyChange(TAB_IS_ADDED, this, new Integer(index));

		if(getTabAutoHide()) updateTabAutoHide();

		tabContainer.revalidate();
		tabContainer.repaint();

		adjustArrows(getTabPlacement());
	}
	
	protected void addImpl(PComponent component, Object constraint, int index) {
		// Any other constraint, including null, adds nothing.
		if (constraint instanceof ObjectIcon)
			insertTab((ObjectIcon)constraint, component, index);
		else if (constraint instanceof String)
			insertTab((String)constraint, null, component, index);
		else if (constraint instanceof Image)
			insertTab(null, (Image)constraint, component, index);
	}

// adds directly to the panel, bypassing the tab handling in addImpl
	protected void addComponentImpl(PComponent component, Object constraint, int index) {
		super.addImpl(component, constraint, index);
	}


//*------------------------- methods for removing ----------------------*//

	// delegates to the conventional remove
	public void removeTab(Image icon){
		// If the image is not found, the index is -1 and removeTab(int) throws.
		// removeTab(PComponent) instead ignores an unknown component.
		removeTab(getIndex(icon));
	}

    public void removeTab(PComponent component){
		int index = getIndex(component);
		if (index != -1)
			removeTab(index);
    }

    public void removeTab(String objectName){
		removeTab(getIndex(objectName));

    }
    
    public void removeTab(ObjectIcon objectIcon){
    	// indexOf compares with equals, whereas getIndex(ObjectIcon) compares identity.
    	removeTab(tabs.indexOf(objectIcon));
    }
    
    public void removeTab(int index) {
        if (index >= 0 && index < getTabCount()) {
            PComponent comp = (PComponent)tabComponents.elementAt(index);
			// The subclass hook sees the component while it is still registered at this index.
			removeComponent(comp, index);
			
			if (comp != null) {
				comp.setVisible(true);
			}
			
			boolean selected = (index == selectedIndex);

			if (autoselectEnabled && selected && getTabCount() > 1) {
				selectNextTab(index);
			}

			// Every child of tabContainer must be a TabRenderer; this cast and getTabRendererAt
			// rely on it.
			PComponent r = tabContainer.getComponent(index);
			((TabRenderer)r).removeActionListener(this);
			tabContainer.remove(index);
			// The renderer is disposed only after it has been detached from this listener and from
			// its container.
			r.dispose();

            tabs.removeElementAt(index);
            tabComponents.removeElementAt(index);

			if (autoselectEnabled) {
				// This runs after selectNextTab has already moved the selection using the
				// pre-removal indices. Here the index is shifted to account for the tab that was
				// just taken out.
				if ((selected && getTabCount()-1 != selectedIndex) || index < selectedIndex) {
					selectedIndex--;
				}

			} else if (index < selectedIndex) {
				selectedIndex--;
			}

			// Removing the last tab always leaves no selection.
			selectedIndex = (getTabCount() == 0) ? -1 : selectedIndex;

			firePropertyChange(TAB_IS_REMOVED, this, new Integer(index));

			if(getTabAutoHide()) updateTabAutoHide();

			tabContainer.revalidate();
			tabContainer.repaint();

			adjustArrows(getTabPlacement());
		} else
			throw new IllegalArgumentException("Index must be non-negative and less than tab count");
	}

	/**
	 * This is called by removeTab before the tab is taken out, so indices and getTabCount still
	 * count the removed tab. For example, with 5 tabs, removing tab 2 selects 3, removing tab 3
	 * selects 4, and removing the last tab (4) selects 3.
	 */
	protected void selectNextTab(int index) {

		if (getTabCount()==0)
		{
			setSelectedIndex(-1);
			return;
		}

		if (index < selectedIndex) {
			selectedIndex--;
		} else if (index == selectedIndex) {
			int current = index++;
			int last = getTabCount()-1;
			int sel = index < last ? index : current >= last ? last-1 : last;
			setSelectedIndex(sel);
		}
	}

    public PComponent getTabComponent(int index){
        return (PComponent)tabComponents.elementAt(index);
    }

// hooks for subclasses, called when a tab component is added or removed
	protected void addComponent(PComponent comp, int index) {
	}
	protected void removeComponent(PComponent comp, int index) {
	}

	public void setBounds(int x, int y, int w, int h) {
		// The old size is read before super.setBounds replaces _bounds. A pure move does not
		// recompute the arrows.
		boolean sizeChange = !(w == _bounds.width && h == _bounds.height);
		super.setBounds(x, y, w, h);
		if (sizeChange)
			adjustArrows(getTabPlacement());
	}

/**
	* This returns the count of the tabs present in the view.
	*/
	public int getTabCount(){
		return tabs.size();
	}
//------------------------------- Callbacks section -----------------------------------//
	public void stateChanged(ChangeEvent evt){
		if (evt.getSource()==viewport) {
			adjustArrows(getTabPlacement());
		}
	}

	/**
			* This scrolls the tab defined by the given index into view.
			* @param index This is the tab's index.
	*/
	public void setViewOnTab(int index) {
		setViewOnTab(index, -1);
	}

	public void setViewOnTab(int index, int align) {
		if (index > getTabCount()-1 || index < 0)
			return;

		// Tab bounds are only meaningful after layout.
		if(!viewport.isValid())
			viewport.validate();

		Rectangle bounds = tabContainer.getComponent(index).getBounds();

		// A positive align narrows the rectangle to its last pixel column. For example, x=100 with
		// width 40 becomes x=139 with width 1, so only the tab's trailing edge is scrolled into
		// view.
		if (align>0)
		{
				bounds.x+=bounds.width-1;
				bounds.width=1;
		}
		tabContainer.scrollRectToVisible(bounds);
		Recycler.recycle(bounds);

		adjustArrowsState();
	}

	public void scrollTab(int orientation) {
		Rectangle viewRect = tabContainer.getVisibleRect();

// scroll increment is 1/5 of the relevant dimension, or 20px if not set
		if (tabPlacement == 1 || tabPlacement == 3) {
			// For example, a view 200 wide scrolls by 40 per arrow press. Only the sign of
			// orientation matters.
			int gutter = viewRect.width > 0 ? viewRect.width/5 : 20;
			viewRect.x += orientation > 0 ? gutter : -gutter;
		} else {
			int gutter = viewRect.height > 0 ? viewRect.height/5 : 20;
			viewRect.y += orientation > 0 ? gutter : -gutter;
		}
		tabContainer.scrollRectToVisible(viewRect);
		Recycler.recycle(viewRect);
		adjustArrowsState();
	}

	/**
			* This method determines if the tab defined by given index is
			* contained inside the tab's view port.
			* @param index This is the tab's index.
			* @return boolean This is the predicate.
			* @see #getFirstTabVisible
			* @see #getLastTabVisible
			**/
	public boolean isTabVisible(int index){
		Rectangle bounds = tabContainer.getComponent(index).getBounds();
		Rectangle vRect = viewport.getViewRect();
		boolean visible = PGUIUtilities.isRectangleContainingRectangle(vRect, bounds);
		Recycler.recycle(bounds);
		Recycler.recycle(vRect);
		return visible;
	}
	
	/**
			* This returns the index of the first tab visible in the view.
			* @return int This is the tab's index. -1 is there is no tab visible.
			* @see #isTabVisible
			* @see #getLastTabVisible
			**/
	public int getFirstTabVisible(){
		int size = getTabCount();
		for(int i = 0; i < size; i++){
			if(isTabVisible(i)) return i;
		}
		return -1;
	}
	
	/**
			* This returns the index of the last tab visible in the view.
			* @return int This is the tab's index. -1 is there is no tab visible.
			* @see #isTabVisible
			* @see #getFirstTabVisible
			**/
	public int getLastTabVisible(){
		Rectangle vRect = viewport.getViewRect();
		boolean horizontalScroll = (tabPlacement == 1 || tabPlacement == 3);
		int vRectLen = horizontalScroll ? vRect.width : vRect.height;
		int res = -1;
		for(int i = getTabCount()-1; i >= 0; i--){
			Rectangle bounds = tabContainer.getComponent(i).getBounds();
			int boundsLen = horizontalScroll ? bounds.width : bounds.height;
			Rectangle intersection = PGUIUtilities.computeIntersection(vRect.x, vRect.y, vRect.width, vRect.height, bounds);
			if(!intersection.isEmpty()){		
				int contLen = horizontalScroll ? intersection.width : intersection.height;
				// A tab cut off by the view edge does not count, so the previous tab is reported
				// instead (never below 0). For example, with a view 200 wide and a tab at x=180
				// with width 50, the overlap is 20, which is less than both 50 and 200, so i-1 is
				// returned. A tab wider than the view that fills it completely still counts.
				res = boundsLen > contLen && contLen < vRectLen ? Math.max(0, i-1) : i;
				Recycler.recycle(intersection);
				break;
			}
			Recycler.recycle(intersection);
		}
		Recycler.recycle(vRect);
		return res;
	}

	/**
			* This returns true if you can deselect tabs.<br>
			* When enabled, selecting the already selected tab deselects it.<br>
			* Default is false.
	 	    *
	*/
	public boolean isDeselectEnabled() {
		return deselectEnabled;
	}

/**
 * @param index This is the tab's index. 
 * @return The tab renderer at the specified 
 * index in the model or null if no tab renderer was found
 */
	public TabRenderer getTabRendererAt(int index) {
		return index >= 0 && index < getTabCount() ? (TabRenderer)tabContainer.getComponent(index) : null;
	}

/**
 * @param tabRenderer This is the tab's renderer.
 */
	public int getTabRendererIndex(TabRenderer tabRenderer){
		return tabContainer.getComponentIndex(tabRenderer);
	}
	
/**
	* This sets if the tabs, selected by the user, can be deselected.
	* @param deselectEnabled If true, the tabs behave like check-boxes.
	*/
	public void setDeselectEnabled(boolean deselectEnabled) {
		if (this.deselectEnabled != deselectEnabled){
			this.deselectEnabled = deselectEnabled;
		}
	}

/**
 * This is the <code>PAbstractButton</code> listener.
 * It selects the pressed tab or scrolls the tabs when an arrow is pressed.
 */
	public void actionPerformed(ActionEvent ev){
		Object source = ev.getSource();

		if (source instanceof TabRenderer) {
			int iComp = tabContainer.getComponentIndex((TabRenderer)source);

			if (iComp != -1) {
				// Clicking the selected tab clears the selection when deselect is enabled. Sources
				// that are not in the container are ignored.
				int idx = iComp == getSelectedIndex() && isDeselectEnabled() ? -1 : iComp;
				setSelectedIndex(idx);
			}
		} else if (source == leftArrow)
			scrollTab(-1);
		else if (source == rightArrow)
			scrollTab(1);
	}

/**
 * @return This is the selected tab index or -1 if no tab is selected.
 * @see #setSelectedIndex
 */
	public int getSelectedIndex() {
		return selectedIndex;
	}

/**
 * This sets the selected tab index and raises a <code>ChangeEvent</code>. 
 * @param index This is the selected tab index. 
 * If -1 is specified all tabs will be unselected.
 * @see #getSelectedIndex
 */
	public void setSelectedIndex(int index) {
		TabRenderer tabRenderer = null;
		int old = selectedIndex;
		boolean fire = selectedIndex != index;

		if (fire) {
			// The old renderer is only cleared while its index is still in range, because
			// selectedIndex can be stale after a removal.
			if (selectedIndex != -1 && selectedIndex < getTabCount()) {
				tabRenderer = (TabRenderer)tabContainer.getComponent(selectedIndex);
				tabRenderer.setTabSelected(false);
			}

			selectedIndex = index;

			if (index > -1 && index < getTabCount())
				tabRenderer = (TabRenderer)tabContainer.getComponent(index);
			else tabRenderer = null;
		} else {
			// Re-selecting the current index fires nothing. It only re-marks the renderer if that
			// renderer has lost its selected state.
			tabRenderer = index > -1 && index < getTabCount() ? (TabRenderer)tabContainer.getComponent(index) : null;
			if (tabRenderer != null && tabRenderer.isSelected()) {
				tabRenderer = null;
			}
		}

		if (tabRenderer != null) {
			tabRenderer.setTabSelected(true);
			setViewOnTab(index);
			setVisibleComponent( (PComponent)tabComponents.elementAt(index) );
		} else if (index == -1) {
			setVisibleComponent(null);
		}

		// Events are fired last, once the renderer, the view and the visible component agree with
		// selectedIndex.
		if (fire) {
			fireStateChanged();
			firePropertyChange(TAB_IS_SELECTED, old, index);
		}
	}

/**
 * This adds a new change listener for this class.
 * @param listener This is the implementation of the <code>ChangeListener</code> interface. 
 * It is called every time the selected tab of the <code>PTabScroll</code> changes.
 */
	public void addChangeListener(ChangeListener listener){
		// The listener class is resolved by name on first use and cached in a static field.
		listenerList.add(changeListenerClass == null? (changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener")): changeListenerClass, listener);
	}

/**
 * This removes a <code>ChangeListener</code>.
 */
	public void removeChangeListener(ChangeListener listener){
		listenerList.remove(changeListenerClass == null? (changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener")): changeListenerClass, listener);
	}

	protected void fireStateChanged(){
		Object list[] = listenerList.getListenerList();
		ChangeEvent ev = new ChangeEvent(this, -1, -1, getSelectedIndex());

		// The listener list holds pairs of class and listener, so the loop steps by two from the
		// end. Listeners added last are notified first.
		for(int i = list.length - 2; i >= 0; i -= 2){
			if (list[i] == null ||
					list[i] != (changeListenerClass == null? (changeListenerClass = loadClass("com.zalnoren.mgui.event.ChangeListener")): changeListenerClass)){
				continue;
			}
			// A failing listener is swallowed, and logged only in debug mode, so the remaining
			// listeners still run.
			try{
				((ChangeListener)list[i + 1]).stateChanged(ev);
			}catch (Throwable t){
				if(Env.DEBUG)
					PGUIUtilities.log(1, "", t);
			}
		}
	}

// ------------------ Getters and setters section --------------------------------//
	/**
			* This returns the icon used for the tab at <b>index</b> position.
			* @param index This is the index for which to return the icon.
	*/
	public Image getIconAt(int index){
		 return ((ObjectIcon)tabs.elementAt(index)).getIcon();
	} 

	/**
			* This returns the title of the tab at index position.
			* @param index This is the index for which to return the title.
	*/
	public String getTitleAt(int index){
		Object obj = tabs.elementAt(index);
		return obj != null ? obj.toString() : null;
	} 

	/**
		* This returns the ObjectIcon associated to the tab at index position.
		* @param index This is the index for which to return the objectIcon.
	*/
	public ObjectIcon getObjectIconAt(int index){
		return (ObjectIcon)tabs.elementAt(index);
	}
	  
	/**
		* This returns the index of a tab that has title equals to pattern
		* passed in the function. If there is no such tab return -1.
		* @param pattern This is a string pattern.
		* @see #getObjectIconAt
	*/
	public int getIndex(String pattern){
			for(int i = 0, size = tabs.size(); i < size; i++){
				// A null pattern never matches, and titles are compared with equals.
				Object cur = ((ObjectIcon)tabs.elementAt(i)).getObject();
				if(pattern != null && cur != null && pattern.equals(cur)){
					return i;
				}
			}

			return -1;
	}
	  
	/**
		* This returns the index of a tab that has icon equals to the image
		* passed in the function. If there is no such tab return -1.
		* @param icon This is an image icon.
		* @see #getObjectIconAt
	*/
	public int getIndex(Image icon){
			for(int i = 0, size = tabs.size(); i < size; i++){
				// Icons are compared by identity, not by equals.
				if(((ObjectIcon)tabs.elementAt(i)).getIcon() == icon){
					return i;
				}
			}

			return -1;
	}
	  
	/**
		* This returns the index of the tab holding the given ObjectIcon
		* instance. If there is no such tab return -1.
		* @param pattern This is an ObjectIcon representing an image icon and Object title.
		* @see #getObjectIconAt
	*/
	public int getIndex(ObjectIcon pattern){
			for(int i = 0, size = tabs.size(); i < size; i++){
				if(tabs.elementAt(i) == pattern){
					return i;
				}
			}
			return -1;
	}

	public int getIndex(PComponent component)
	{
		return tabComponents.indexOf( component );
	} 
	

  
// ------------------ UI section --------------------------------//
	
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		
		if (tabLinePainted)
			paintTabLine(g);
	}


	protected void paintTabLine(Graphics g){
		// With 3D, placements 1 and 2 use the highlight and 3 and 4 use the shadow. Without 3D,
		// lColor from updateUI is used.
		Color color = is3DEnabled ? tabPlacement == 1 || tabPlacement == 2 ? lightHighlight : shadow : lColor;
		g.setColor(color);

		Rectangle vb = viewport.getBounds();
		// The viewport bounds are relative to containerPanel, so they are offset into this panel's
		// coordinates.
		int x = containerPanel.getX()+vb.x;
		int y = containerPanel.getY()+vb.y;

		// The line is drawn along the viewport edge that faces the content: bottom for 1, right
		// for 2, top for 3, left for 4.
		switch (tabPlacement) {
			case 1:
				int b = y+vb.height-1;
				g.drawLine(x, b, x+vb.width, b);
				break;
			case 2:
				int r = x+vb.width-1;
				g.drawLine(r, y, r, y+vb.height);
				break;
			case 3:
				g.drawLine(x, y, x+vb.width, y);
				break;
			case 4:
				g.drawLine(x, y, x, y+vb.height);
				break;	
		}
		
		Recycler.recycle(vb);
	}

	public void updateUI() {
		super.updateUI();
		lightHighlight = LookAndFeel.getLFColor("Defaults", "Light highlight");
		shadow         = LookAndFeel.getLFColor("Defaults", "Shadow");
		// lColor is only loaded when 3D is disabled, which is the only case paintTabLine reads it.
		if(!is3DEnabled)
			lColor = LookAndFeel.getLFColor("Defaults", "Foreground");
	}

/**
	Returns true if the tab container is placed in the center of this panel
	instead of at the side given by the tab placement. Default: true
**/
	public boolean isContainerCentered() {
		return true;
	}

// hook for subclasses to show the component of the selected tab
	protected void setVisibleComponent(PComponent component) {
	}
	
	/**
	 * Returns whether this <code>PTabScroll</code> uses the simple style.
	 * @return boolean
	 * @see #setSimpleStyle(boolean)
	 */
		
	public boolean isSimpleStyle() {
		return simpleStyle;
	}
	
	/**
	 * Sets <code>PTabScroll</code> simple style.
	 * The default value is false.
	 * @see #isSimpleStyle()
	 */
	public void setSimpleStyle(boolean simpleStyle) {
		if (this.simpleStyle != simpleStyle) {
			this.simpleStyle = simpleStyle;
			revalidate();
			repaint();
		}
	}
	
	/**
	 * This returns true if the tabs text will be visible.
	 * The default value is true.
	 * @see #setTextPainted(boolean)
	 */
	public boolean isTextPainted() {
		return textPainted;
	}
	
	/** 
	 * This sets if the tabs text will be visible.
	 * The default value is true
	 * @see #isTextPainted()
	 */
	 public void setTextPainted(boolean textPainted) {
		if (this.textPainted != textPainted) {
			this.textPainted = textPainted;
			revalidate();
			repaint();
		}
	}

/**
 * This returns the look and feel image with the key "PTabScroll." + <b>tag</b>.
 * @param tag This is the tab's tag.
 * @param width This is the image's width. Not used.
 * @param height This is the image's height. Not used.
 * @return Image This is the image instance.
 */
	public Image getTabLFImage(String tag, int width, int height) {
		return LookAndFeel.getLFImage("PTabScroll."+tag);
	}

/**
 * Sets the auto selection property. If true, removing the selected tab
 * selects a neighbouring tab.
 * The default value is true.
 */
	public void setAutoselectEnabled(boolean v) {
		autoselectEnabled = v;
	}
	
/**
 * This returns true if auto selection is enabled.
 * The default value is true.
 * @see #setAutoselectEnabled(boolean)
 */
	public boolean isAutoselectEnabled() {
		return autoselectEnabled;
	}

/**
 * This returns the new tab renderer as instantiated from the class name
 * given by the look and feel.
 *
 */
	public static TabRenderer createTabRenderer() {
		TabRenderer rend = null;
		try {
			// Any failure, such as a missing key, an unknown class or a wrong type, is rethrown as
			// an Error.
			rend = (TabRenderer)Class.forName(LookAndFeel.getLFString("PTabScroll", "TabRenderer")).newInstance();
		} catch (Throwable t){
			throw new Error("[TabScroll] LookAndFeel Error: " + t.getMessage());
		}
		return rend;
	}

/**
 * This sets if the tab's line will be painted.
 */
	public void setTabLinePainted(boolean v) {
		tabLinePainted = v;
	}

/**
 * This returns true if the tab's line will be painted.
 */
	public boolean isTabLinePainted() {
		return tabLinePainted;
	}

	static Class loadClass(String name) {
		try{
			return Class.forName(name);
		}catch (ClassNotFoundException ex){
			// A missing class is turned into an Error, so callers never see a checked exception.
			throw new NoClassDefFoundError(ex.getMessage());
		}
	}
}
