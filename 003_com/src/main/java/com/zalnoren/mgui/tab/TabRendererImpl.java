package com.zalnoren.mgui.tab;

import com.zalnoren.mgui.ButtonModelImpl;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.border.AbstractBorder;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

/**
 * A class that implements default tab header renderer for <code>PTabScroll</code> and <code>
 * PTabbedPane</code>.
 *  
 */
public class TabRendererImpl extends TabRenderer implements PGUIConstants {

    /**
     * Empty border that acts as margin for the top tab placement.
     */
    protected static AbstractBorder emptyBorderTB = new EmptyBorder(0, 3, 0, 7);

    /**
     * Empty border that acts as margin from the left and up for the left tab placement.
     */
    protected static AbstractBorder emptyBorderLR = new EmptyBorder(3, 6, 8,3);

    /**
     * Empty border that acts as margin for the bottom tab placement.
     */
    protected static AbstractBorder emptyBorderB = new EmptyBorder(0, 3, 0, 7);

    /**
     * Empty border that acts as margin for the right tab placement.
     */
    protected static AbstractBorder emptyBorderR = new EmptyBorder(3, 2, 8, 6);

    /**
     * Selected tab text color.
     */
    protected Color selectedFg;

    /**
     * Selected tab background color.
     */
    protected Color selectedBg;

    /**
     * Unselected tab background color.
     */
    protected Color unselectedBg;

    /**
     * Unselected tab text color.
     */
    protected Color unselectedFg;

    /**
     * Referenced parent.
     */
    protected PTabScroll tabScroll;

    /**
     * Cached north images.
     */
    protected Image cachedTop, cachedPTop;

    /**
     * Cached south images.
     */
    protected Image cachedBottom, cachedPBottom;

    /**
     * Cached east images.
     */
    protected Image cachedRight, cachedPRight;

    /**
     * Cached west images.
     */
    protected Image cachedLeft, cachedPLeft;

    /**
     * Cached unselected north images.
     */
    protected Image cachedUTop;

    /**
     * Cached unselected south images.
     */
    protected Image cachedUBottom;

    /**
     * Cached unselected east images.
     */
    protected Image cachedURight;

    /**
     * Cached unselected west images.
     */
    protected Image cachedULeft;

    /**
     * Draw styles for the images.
     */
    protected int cachedSTop, cachedSBottom, cachedSRight, cachedSLeft;

    /**
     * Light edge color.
     */
    protected Color lightEdge;

    /**
     * Dark edge color.
     */
    protected Color darkEdge;

    /**
     * Creates new tab renderer.
     */
    public TabRendererImpl() {
        // isCreated stays true for the whole constructor body, including updateUI, and is cleared
        // only at the end.
        isCreated = true;

        // Each renderer gets its own model, so selection state is never shared between tabs.
        setModel(new ButtonModelImpl());
        init(null, null, null, null, null);
        setBorder(emptyBorderTB);
        setOpaque(true);

        // updateUI marks all image caches as unloaded (-1) and loads the look-and-feel colours, so
        // every renderer starts with empty caches.
        updateUI();        
        isCreated = false;
    }

    /**
     * Get new instance of <code>TabRendererImpl</code>.
     * <p>
     * Tab renderer is prepared according the parent tab scroll and the supplied parameters.
     * <p>
     * 
     * @param tabScroll
     *            The tab scroll that will own the new tab renderer.
     * @param tabText
     *            The text label of the tab. Can be <code>null</code>.
     * @param currentIndex
     *            The index of the tab. Currently not used.
     * @param isSelected
     *            True if the tab should be prepared selected.
     * @param placeAt
     *            The place of the tab.
     * @param iconImage
     *            The icon of the tab.
     * @return new instance of the <code>TabRenderer</code>
     */
    public TabRenderer getTabRendererInstance(PTabScroll tabScroll, final Object tabText,
                      int currentIndex, final boolean isSelected, int placeAt,
                      Image iconImage) {
        // The result is always a new renderer; this instance only acts as a factory, and
        // currentIndex is not read.
        TabRendererImpl newTabRnd = new TabRendererImpl();

        newTabRnd.tabScroll = tabScroll;

        // These colours must be assigned before setNewColors, which reads them from the new
        // renderer.
        newTabRnd.unselectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                        "Foreground");
        newTabRnd.unselectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                "Background");
        newTabRnd.selectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                "Selection " +
                "foreground");
        newTabRnd.selectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                "Selection " +
                "background");

        // set the colors and the selection state.
        newTabRnd.setTabSelected(isSelected);

        newTabRnd.setIcon(iconImage);

        // set the font, disabled state of the parent tab scroll.
        newTabRnd.setFont(tabScroll.getFont());
        // Font and enabled state are copied here and copied again on every paint, so later changes
        // on the tab scroll show up.
        newTabRnd.setEnabled(tabScroll.isEnabled());

        // set text only if there is not icon or the tabScroll paints the text.
        String textValue = (tabText == null) ? null
            : ((iconImage != null && !tabScroll.isTextPainted()) ? 
                    null : tabText.toString());

        // Text is null when tabText is null, or when an icon is given and the tab scroll does not
        // paint text. Otherwise it is tabText.toString().
        newTabRnd.setText(textValue);

        // set the focus related properties
        newTabRnd.setRequestFocusEnabled(tabScroll.isRequestFocusEnabled());
        newTabRnd.setFocusTraversable(tabScroll.isFocusTraversable());
        // The focus indicator is painted only if the tab can request focus.
        newTabRnd.setFocusPainted(newTabRnd.isRequestFocusEnabled());

        // set the images according to the tab placement
        AbstractBorder toSetBorder = null;

        // 2 is west, 3 south, 4 east; 1 and every unknown value fall back to the top layout. The
        // image setters run after tabScroll is assigned because they read it.
        switch(placeAt) {
        case 2: // west
            toSetBorder = emptyBorderLR;
            newTabRnd.setLeftImage();
            break;
        case 3: // south
            toSetBorder = emptyBorderB;
            newTabRnd.setBottomImage();
            break;
        case 4: // east
            toSetBorder = emptyBorderR;
            newTabRnd.setRightImage();
            break;
        default:
            toSetBorder = emptyBorderTB;
            newTabRnd.setTopImage();
            break;
        }
        newTabRnd.setBorder(toSetBorder);

        return newTabRnd;
    }

    /**
     * Set the background and foreground colors of the specified tab renderer according the value
     * of the <code>isSelected</code> argument.
     * <p>
     * 
     * @param renderer
     *            The reference of the tab renderer.
     * @param isSelected
     *            True if the tab renderer is selected.
     */
    protected static void setNewColors(TabRendererImpl renderer,
                                       final boolean isSelected) {
        renderer.setBackground(isSelected ? renderer.selectedBg
            : renderer.unselectedBg);
        renderer.setForeground(isSelected ? renderer.selectedFg
            : renderer.unselectedFg);
    };

    /**
     * Set the <code>select</code> state of the tab renderer.
     * The appropriate background and foreground colors are set
     * prior to calling <code>setSelected</code>.
     * <p>
     * @param select
     *            The select state of the renderer.
     */
    public void setTabSelected(final boolean select) {
        setNewColors(this, select);
        setSelected(select);
    }

    /**
     * Return true if the tab is selected else false.
     */
    public boolean isTabSelected() {
        return isSelected();
    }

    /**
     * Override to paint specific border within parent tab scroll constraints.
     * 
     * @see com.zalnoren.mgui.PComponent#paint(Graphics)
     * @param g
     *            The graphics context to use through the paint.
     */
    public void paint(Graphics g) {
        // set the font, disabled state of the parent tab scroll.
        setFont(tabScroll.getFont());
        // Placement, images and border are re-derived on each paint, so a placement change on the
        // tab scroll needs no new renderer.
        setEnabled(tabScroll.isEnabled());
        super.paint(g);

        AbstractBorder toSetBorder = null;
        switch(tabScroll.getTabPlacement()) {
        case 2: // west
            toSetBorder = emptyBorderLR;
            setLeftImage();
            break;
        case 3: // south
            toSetBorder = emptyBorderB;
            setBottomImage();
            break;
        case 4: // east
            toSetBorder = emptyBorderR;
            setRightImage();
            break;
        default:
            toSetBorder = emptyBorderTB;
            setTopImage();
            break;
        }

        // With border painting off, font, state and images are still refreshed, but no border is
        // set and no edges are drawn.
        if (!isBorderPainted()) {
            return;
        }

        setBorder(toSetBorder);

        //draw tab edges
        int topX = 0;
        int topY = 0;
        // Lines include both end points, so after the decrements below width and height address
        // the last pixel column and row. An 80-pixel-wide tab ends at x 79.
        int width = _bounds.width;
        int height = _bounds.height;
        boolean isSelected = getModel().isSelected();
        switch(tabScroll.getTabPlacement()) {
        case 2: // west
            width--;
            // A selected tab gets brighter leading edges and darker trailing edges, which gives a
            // raised look.
            if (isSelected) {
                height--;
                g.setColor(getBackground().brighter());
                g.drawLine(topX, topY, topX + width, topY);
                g.drawLine(topX, topY, topX, topY
                                + height - 7);

                g.setColor(getBackground().darker());
                g.drawLine(topX, topY + height - 6, topX + width, topY
                                + height);
            } else {
                // Unselected tabs have the far corner cut by a triangle filled with the tab scroll
                // background. For a 20-pixel-high west tab, height - 7 = 13, so the cut runs from
                // y 13 to y 20.
                int x[] = new int[]{topX, topX, topX + width};
                int y[] = new int[]{topY + height - 7, topY + height, topY + height};

                g.setColor(tabScroll.getBackground());
                g.fillPolygon(x, y, x.length);
                
                g.setColor(lightEdge);
                g.drawLine(topX + width, topY, topX + width, topY + height);
            }
            break;
        case 3: // south
            height--;
            if (isSelected) {
                width--;
                g.setColor(getBackground().brighter());
                g.drawLine(topX, topY, topX, topY
                                + height);

                g.setColor(getBackground().darker());
                g.drawLine(topX, topY + height, topX + width - 7, topY
                                + height);
                g.drawLine(topX + width - 6, topY + height, topX + width, topY);
            } else {
                int x[] = new int[]{topX + width - 7, topX + width, topX + width};
                int y[] = new int[]{topY + height + 1, topY + height + 1, topY};

                g.setColor(tabScroll.getBackground());
                g.fillPolygon(x, y, x.length);

                g.drawLine(topX + width - 1, topY + 3, topX + width - 1, topY + height);

                g.setColor(darkEdge);
                g.drawLine(topX, topY, topX + width - 1, topY);
            }
            break;
        case 4: // east
            width--;
            if (isSelected) {
                height--;
                g.setColor(getBackground().brighter());
                g.drawLine(topX, topY, topX + width, topY);

                g.setColor(getBackground().darker());
                g.drawLine(topX + width, topY, topX + width, topY
                                + height - 7);
                g.drawLine(topX + width, topY + height - 6, topX, topY
                                + height);
            } else {
                int x[] = new int[]{topX + width, topX + width, topX};
                int y[] = new int[]{topY + height - 7, topY + height, topY + height};
                g.setColor(tabScroll.getBackground());
                g.fillPolygon(x, y, x.length);
                g.drawPolygon(x, y, x.length);

                g.setColor(darkEdge);
                g.drawLine(topX, topY, topX, topY + height);
            }
            break;
        default:
            height--;
            if (isSelected) {
                width--;
                g.setColor(getBackground().brighter());
                g.drawLine(topX, topY, topX, topY
                                + height + 1);
                g.drawLine(topX, topY, topX + width - 7, topY);

                g.setColor(getBackground().darker());
                g.drawLine(topX + width - 6, topY, topX + width, topY
                                + height + 1);

                g.setColor(tabScroll.getBackground());
                g.drawLine(topX, topY + height + 1, topX + width, topY
                                + height + 1);
            } else {
                // For an 80x20 top tab, height becomes 19 and the masked triangle is (73,0),
                // (80,0), (80,19).
                int x[] = new int[]{topX + width - 7, topX + width, topX + width};
                int y[] = new int[]{topY, topY, topY + height};
                g.setColor(tabScroll.getBackground());
                g.fillPolygon(x, y, x.length);

                g.drawLine(topX + width - 1, topY, topX + width - 1, topY + height - 3);

                // The light line along the bottom of an unselected top tab separates it from the
                // content area.
                g.setColor(lightEdge);
                g.drawLine(topX, topY + height, topX + width - 1, topY + height);
            }
            break;
        }
    }

    /**
     * Prepares renderer for painting according to LAF.
     */
    public void updateUI() {
        super.updateUI();

        setUI(LookAndFeel.getLFUI(this));

        // reset the cached images
        setBackgroundImage(null);
        setPressedBackgroundImage(null);
        // All caches are emptied and the draw styles reset to -1, so each setXxxImage reloads its
        // images after a look-and-feel change.
        cachedPBottom = cachedBottom = cachedPTop = cachedTop = 
            cachedULeft = cachedURight = cachedUBottom = 
            cachedUTop = cachedPLeft = cachedLeft = 
            cachedPRight = cachedRight = null;
        cachedSLeft = cachedSRight = cachedSBottom = cachedSTop = -1;

        unselectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                        "Foreground");
        unselectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                        "Background");
        selectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                        "Selection foreground");
        selectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer",
                        "Selection background");
        lightEdge = LookAndFeel.getLFColor("Defaults","Light highlight");
        darkEdge = LookAndFeel.getLFColor("Defaults","Dark shadow");
    }

    /**
     * Sets the proper top background images.
     */
    protected void setTopImage() {
        // Simple style removes the background images and leaves the cache untouched.
        if (tabScroll != null && tabScroll.isSimpleStyle()) {
            setBackgroundImage(null);
            setPressedBackgroundImage(null);
            return;
        }
        // -1 means not loaded yet. Images are fetched once per side, and a null tabScroll caches
        // nulls until the next updateUI.
        if (cachedSTop == -1) {
            // The second argument is this side's placement value. The third matches TAB_UNSELECTED
            // (0), TAB_UNPRESSED (1) and TAB_PRESSED (2).
            cachedTop = (tabScroll == null) ? null : tabScroll.getTabLFImage(
                    "NorthUnpressed", 1, 1);
            cachedUTop = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("NorthUnselected", 1,
                                            0);
            cachedPTop = (tabScroll == null) ? null : tabScroll.getTabLFImage(
                    "NorthPressed", 1, 2);
            cachedSTop = 0;
        }
        // Selected tabs use the "Unpressed" image and unselected tabs the "Unselected" one. The
        // pressed image is the same either way.
        setBackgroundImage(isSelected() ? cachedTop : cachedUTop);
        setPressedBackgroundImage(cachedPTop);
        setBackgroundImageDrawStyle(cachedSTop);
    }

    /**
     * Sets the proper right background images.
     */
    protected void setRightImage() {
        if (tabScroll != null && tabScroll.isSimpleStyle()) {
            setBackgroundImage(null);
            setPressedBackgroundImage(null);
            return;
        }
        if (cachedSRight == -1) {
            cachedRight = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("EastUnpressed",
                            4, 1);
            cachedURight = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("EastUnselected", 4,
                                            0);
            cachedPRight = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("EastPressed", 4,
                                            2);
            cachedSRight = 0;
        }
        setBackgroundImage(isSelected() ? cachedRight : cachedURight);
        setPressedBackgroundImage(cachedPRight);
        setBackgroundImageDrawStyle(cachedSRight);
    }

    /**
     * Sets the proper left background images.
     */
    protected void setLeftImage() {
        if (tabScroll != null && tabScroll.isSimpleStyle()) {
            setBackgroundImage(null);
            setPressedBackgroundImage(null);
            return;
        }
        if (cachedSLeft == -1) {
            cachedLeft = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("WestUnpressed",
                            2, 1);
            cachedULeft = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("WestUnselected", 2,
                                            0);
            cachedPLeft = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("WestPressed", 2,
                                            2);
            cachedSLeft = 0;
        }
        setBackgroundImage(isSelected() ? cachedLeft : cachedULeft);
        setPressedBackgroundImage(cachedPLeft);
        setBackgroundImageDrawStyle(cachedSLeft);
    }

    /**
     * Sets the proper bottom background images.
     */
    protected void setBottomImage() {
        if (tabScroll != null && tabScroll.isSimpleStyle()) {
            setBackgroundImage(null);
            setPressedBackgroundImage(null);
            return;
        }
        if (cachedSBottom == -1) {
            cachedBottom = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("SouthUnpressed",
                            3, 1);
            cachedUBottom = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("SouthUnselected", 3,
                                            0);
            cachedPBottom = (tabScroll == null) ? null : tabScroll
                            .getTabLFImage("SouthPressed", 3,
                                            2);
            cachedSBottom = 0;
        }
        setBackgroundImage(isSelected() ? cachedBottom : cachedUBottom);
        setPressedBackgroundImage(cachedPBottom);
        setBackgroundImageDrawStyle(cachedSBottom);
    }

    /**
     * Get the string to be used as the key for retrieving the UI.
     * 
     * <code>TabRendererImpl</code> uses the button UI.
     * <p>
     * 
     * @return returns "ButtonUI" unless another key has been set.
     */
    public String getUIKey() {
        // The key is stored on first use; a key set elsewhere beforehand takes precedence.
        if (uiKey == null) {
            // lazily create entry
            uiKey = "ButtonUI";
            return "ButtonUI";
        }
        return uiKey;
    }

    /**
     * Returns true if this tab renderer should be traversed by focus manager.
     * <p>
     * If the renderer belongs to a tab scroll, the value of the same method of that
     * tab scroll is returned.
     * <p />
     * @return true if the tab renderer should be traversed through the focus traversable container.
     */
    public boolean isFocusTraversable() {
        // Until tabScroll is assigned, for example inside the constructor, the inherited value is
        // used.
        return (tabScroll == null) ? super.isFocusTraversable() : tabScroll.isFocusTraversable();
    }

    /**
     * Returns true if this tab renderer should request focus.
     * <p>
     * This method operates in similar way like <code>isFocusTraversable</code> does.
     * <p /> 
     * @return true if the tab renderer receives focus when mouse button has been pressed over the tab.
     */
    public boolean isRequestFocusEnabled() {
        return (tabScroll == null) ? super.isRequestFocusEnabled() : tabScroll.isRequestFocusEnabled();
    }
}
