package com.zalnoren.mgui.tab;

import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.ObjectIcon;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.border.ColorBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.layout.BorderLayout;

/**
 * A multi tab view in which each tab represents a <code>PComponent</code>.
 * PTabbedPane provides the container while PTabScroll provides the tabs over it.
 * Class properties:
 * <ul><li>The component displayed inside PTabbedPane is visible when its corresponding tab is selected
 * (PTabbedPane only supports single selection);</li>
 * <li>The preferred and minimum size of the container are calculated from the largest
 * preferred or minimum size of the tab components.</li>
 * </ul>
 */
public class PTabbedPane extends PTabScroll {
    /**
     * PComponent instance representing the current visible tab component.
     */
    protected PComponent visibleComponent;

    /**
     * Visible container where child components are located.
     */
    protected PComponent visibleContainer;

    /**
     * Border to paint the container border.
     */
    protected ColorBorder containerBorder;

    /**
     * The default constructor: a <code>PTabbedPane</code> which displays its tabs at the top.
     */
    public PTabbedPane() {
        // Placement 1 is the top side, the value updateBorderColors treats as tabs on top.
        this(1);
    }

    /**
     * Creates a tabbed pane with the specified placement of its tabs.
     * <p>
     * 
     * @param tabPlacement
     *            The placement for the tabs to be displayed.
     */
    public PTabbedPane(int tabPlacement) {
        super(tabPlacement);
    }

    /**
     * Creates a tabbed pane with the specified placement of its tabs and
     * a suggested <code>TabRenderer</code> for the displayed tabs.
     * <p>
     * 
     * @param tabPlacement
     *            The placement for the tabs to be displayed.
     * @param renderer -
     *            The suggested <code>TabRenderer</code> for the displayed tabs.
     */
    public PTabbedPane(int tabPlacement, TabRenderer renderer) {
        super(tabPlacement, renderer);
    }

    /**
     * Sets the UI to the specified UI.
     * <p>
     * 
     * @see com.zalnoren.mgui.PComponent#updateUI()
     */
    public void updateUI() {
        super.updateUI();
        // Re-reads the look-and-feel colours so the container border follows a look-and-feel
        // change.
        updateBorderColors(tabPlacement);
    }

    /**
     * Creates and adds the <code>PPanel</code> which is used as parent
     * of the currently displayed tab component.
     *
     */
    protected void prepareVisuals() {
        // The container is created before the superclass setup, so later addComponent,
        // removeComponent and updateBorderColors calls find it non-null.
        visibleContainer = new PPanel();
        addComponentImpl(visibleContainer, "Center", -1);
        
        super.prepareVisuals();
    }

    /**
     * Adds a new tab with the specified <code>title</code> and
     * <code>PComponent</code> using <code>addTab(String title, Image icon, PComponent comp)</code>
     * method with <code>icon</code> set to <code>null</code>.
     * After this method <code>comp</code> PComponent is displayed
     * as the component associated with <code>title</code>.
     * <p>
     * 
     * @param title
     *            The title to be displayed in this tab.
     * @param comp
     *            The PComponent to be displayed when this tab is selected.
     * @see com.zalnoren.mgui.tab.PTabbedPane#insertTab(String, Image, PComponent, int)
     */
    public void addTab(String title, PComponent comp) {
        addTab(title, null, comp);
    }

     /**
     * Adds a new tab with the specified <code>title</code>, <code>icon</code>, and
     * <code>PComponent</code> using <code>insertTab(String title, Image iconImg, PComponent comp, int placeTo)</code>
     * method, appending <code>comp</code> to the end of tabs.
     * After this method <code>comp</code> PComponent is displayed
     * as the component associated with title and icon.
     * <p>
     * 
     * @param title
     *           The title to be displayed in this tab.
     * @param icon
     *           The icon to be displayed in this tab
     * @param comp
     *           The PComponent to be displayed when this tab is selected.
     * @see com.zalnoren.mgui.tab.PTabbedPane#insertTab(String, Image, PComponent, int)
     */
    public void addTab(String title, Image icon, PComponent comp) {
        insertTab(title, icon, comp, -1);
    }

    /**
     * Inserts a new tab with the specified <code>title</code>, <code>iconImg</code>, and PComponent
     * <code>comp</code> at the specified index of the tabs.
     * This method performs the following steps:
     * <ol>
     * <li>Creates an <code>ObjectIcon</code> with the specified <code>title</code> as its text and
     * <code>iconImg</code> as its icon;</li>
     * <li>Calls <code>insertTab(Object objText, PComponent comp, int placeTo)</code> method with the
     * <code>ObjectIcon</code> created in the first step as <code>objText</code> parameter, passing
     * <code>comp</code> as the second parameter and <code>placeTo</code> as its last parameter.</li>
     * </ol>
     * <p>
     * 
     * @param title
     *              The title to be displayed in this tab.
     * @param iconImg
     *              The icon to be displayed in this tab.
     * @param comp
     *              The PComponent to be displayed when this tab is selected.
     * @param placeTo
     *              The index at which we insert the tab
     * @see com.zalnoren.mgui.ObjectIcon
     */
    public void insertTab( 
            String title, 
            Image iconImg, 
            PComponent comp,
            int placeTo 
    ) {
        insertTab(new ObjectIcon(title, iconImg), comp, placeTo);
    }

    /**
     * Appends <code>comp</code> to the <code>visibleContainer</code> and, if
     * <code>placeTo</code> is the currently selected index, lays it out
     * as the center component.
     * <p>
     * 
     * @param comp -
     *            The component to insert visually.
     * @param placeTo -
     *            The index of the tab of the component.
     */
    protected void addComponent(PComponent comp, int placeTo) {
        // A null component leaves the tab with no content and nothing is added.
        if (comp != null) {
            // Every tab component becomes a child under the "None" constraint, so the layout
            // ignores it. Only the selected one is promoted to "Center" below or in
            // setVisibleComponent.
            visibleContainer.add(comp, "None");
            if (placeTo == getSelectedIndex()) {
                ((BorderLayout)visibleContainer.getLayout()).
                    addLayoutComponent(comp, "Center");
            }
        }
    }

    /**
     * Removes <code>comp</code> from the <code>visibleContainer</code>.
     * It also assigns null to <code>visibleComponent</code> if this component represents
     * the currently visible one.
     * <p>
     * 
     * @param comp -
     *            The component to be removed.
     * @param placeTo -
     *            The index at which component is to be removed.
     */
    protected void removeComponent(PComponent comp, int placeTo) {
        if (comp != null) {
            // Clearing the field lets a later setVisibleComponent for this component take effect
            // instead of returning early on equality.
            visibleContainer.remove(comp);
            if (visibleComponent == comp) {
                visibleComponent = null;
            }
        }
    }

    /**
     * Returns the PComponent the PTabbedPane is currently showing.
     * <p>
     * 
     * @return the PComponent the PTabbedPane is currently showing.
     */
    public PComponent getVisibleComponent() {
        return visibleComponent;
    }

    /**
     * Sets the <code>comp</code> to be the currently visible PComponent. This point is returned
     * from <code>getVisibleComponent</code> method. It also changes the layout.
     * <p>
     * 
     * @param comp -
     *            The component to be set as the visible component.
     */
    protected void setVisibleComponent(PComponent comp) {
        // Selecting the already visible component skips the hide, show and relayout.
        if (visibleComponent == comp) {
            return;
        }

        // The old component is hidden only while it is still a child of the container; one that
        // was removed or moved elsewhere is left untouched.
        if (visibleComponent != null && visibleComponent.getParent() == visibleContainer) {
            visibleComponent.setVisible(false);
        }
        
        visibleComponent = comp;

        // A null component leaves nothing shown and skips the relayout.
        if (visibleComponent != null) {
            visibleComponent.setVisible(true);

            ((BorderLayout) visibleContainer.getLayout())
                    .addLayoutComponent(visibleComponent, "Center");
           
            // The layout is invalidated and then validated so the new "Center" component is laid
            // out at once.
            visibleContainer.invalidate();
            visibleContainer.validate();

        }
    }

    /**
     * Sets the placement of tabs in PTabbedPane to <code>placeTo</code>
     * <p>
     * 
     * @param placeTo -
     *            The placement of tabs to be set.
     */
    protected void setTabPlacementImpl(int placeTo) {
        // The container border is recoloured for the new placement before the superclass applies
        // it.
        updateBorderColors(placeTo);
        super.setTabPlacementImpl(placeTo);
    }

    /**
     * Helper method for rendering borders on the outer container of the tabbed pane.
     * <p>
     * 
     * @param placeTo -
     *            The place of the tabs (eg. left top bottom or right).
     */
    protected void updateBorderColors(int placeTo) {
        // Without 3D the border is never created and containerBorder stays null.
        if (is3DEnabled) {
            Color shadow = LookAndFeel.getLFColor("Defaults", "Shadow");
            Color highlight = LookAndFeel.getLFColor("Defaults", "Light highlight");
            // The border is created once and attached to the container; later calls only recolour
            // it.
            if (containerBorder == null) {
                containerBorder = new ColorBorder(highlight, highlight, shadow, shadow);
                visibleContainer.setBorder(containerBorder);
            }
            
            // the side next to the tabs gets no border color
            switch (placeTo) {
            // Placement values match the renderer: 1 top, 2 west, 3 south, 4 east. Any other value
            // keeps the previous colours.
            case 1:
                containerBorder.setColors((Color) null, highlight, shadow, shadow);
                break;
            case 2:
                containerBorder.setColors(highlight, null, shadow, shadow);
                break;
            case 3:
                containerBorder.setColors(highlight, highlight, null, shadow);
                break;
            case 4:
                containerBorder.setColors(highlight, highlight, shadow, null);
                break;
            }
        }
    }
    
    /**
     * Indicates whether tabbed pane container will be centered inside the
     * container of its tabs in case the former is smaller than the arranged one.
     * <p>
     */
    public boolean isContainerCentered() {
        return false;
    }

    /**
     * <code>PTabbedPane</code> has different from the default
     * calculation method for its preferred and minimum component sizes.
     * It is important for this method to return <code>true</code> value
     * for proper setup of sizes.
     * 
     * @see com.zalnoren.mgui.tab.PTabScroll#getControlsChildSizes()
     */
    public boolean getControlsChildSizes() {
        return true;
    }

    /**
     * <code>PTabbedPane</code> has different from the default
     * calculation method for its preferred and minimum component sizes.
     * 
     * @see com.zalnoren.mgui.tab.PTabScroll#getChildSizeFor(PComponent, Object, boolean)
     */
    public Dimension getChildSizeFor(final PComponent child, Object o, boolean getMinimum) {
        // Only the "Center" child is sized here. Null is returned while laying out, before the tab
        // list exists, or for any other constraint.
        if (this.isLayouting() || tabComponents == null ||
                o == null || !"Center".equals(o)) {
            return null;
        }
        
        final Insets childInsets = visibleContainer.getInsets();
        // Starting at 0x0 means an empty tab list yields just the container insets.
        Dimension resSize = Dimension.getDimension(0, 0);
        
        // The list is locked so the count read here matches the elements read in the loop, as long
        // as writers lock on the same list.
        synchronized (tabComponents) {
            Dimension nextSize;
        	int size = tabComponents.size();
            for (int i = 0; i < size; i++) {
                PComponent nextComp = (PComponent) tabComponents.elementAt(i);
                nextSize = getMinimum ? nextComp.getMinimumSize() : nextComp.getPreferredSize();
                // Width and height are maximised separately. For example, tabs of 100x20 and 60x50
                // give 100x50.
                resSize.width = resSize.width > nextSize.width ? resSize.width : nextSize.width;
                resSize.height = resSize.height > nextSize.height ? resSize.height : nextSize.height;
                // Each size is handed back to the Recycler right after use. resSize is not
                // recycled because it is returned to the caller.
                Recycler.recycle(nextSize);
            }
        }
        
        // The container insets are added to the largest tab size. For example, 100x50 with 2
        // pixels on every side gives 104x54.
        resSize.width += childInsets.left + childInsets.right; 
        resSize.height += childInsets.top + childInsets.bottom;
        // The insets may be recycled only after both additions above have read them.
        Recycler.recycle(childInsets);
        return resSize;
    }

}
