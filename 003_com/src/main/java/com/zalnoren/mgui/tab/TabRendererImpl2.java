/*
 * Renders one tab of a tabbed pane as a button whose colors follow its selected state and whose
 * outline leaves one side open on the selected tab. getTabRendererInstance builds a new renderer
 * on each call, ties it to the PTabScroll, loads four look-and-feel colors and applies them
 * through setTabSelected. At paint time the renderer asks that scroll for its own index, font and
 * enabled state, lets the superclass paint the button, and then draws a black border. updateUI
 * reloads the same four colors, so both paths keep the fields in step with the current look and
 * feel.
 */
package com.zalnoren.mgui.tab;

import com.zalnoren.mgui.ButtonModelImpl;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.border.EmptyBorder;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;

public class TabRendererImpl2 extends TabRenderer implements PGUIConstants {

    /**
     * Recomputed on every paint; true only for the tab at index 0 in the scroll, and only that tab
     * draws the leading edge of the border.
     */
    protected boolean isFirst = true;
    /**
     * Set only by getTabRendererInstance. paint uses it without a null check, so a renderer made
     * with the plain constructor must not be painted, while the focus methods fall back to the
     * superclass when it is null.
     */
    protected PTabScroll tabScroll;

    /**
     * Swapped into background and foreground by setNewColors; loaded in updateUI and again in
     * getTabRendererInstance.
     */
    protected Color selectedFg;
    protected Color selectedBg;
    protected Color unselectedBg;
    protected Color unselectedFg;
    
    /**
     * Holds isCreated true for the length of setup and clears it at the end; updateUI runs here,
     * so the four color fields already hold look-and-feel values before any caller sets them.
     */
    public TabRendererImpl2() {
        isCreated = true;
        setModel(new ButtonModelImpl());
        init(null, null, null, null, null);

        setTextMoveable(false);

        setOpaque(true);
        updateUI();

        isCreated = false;
    }
    
    public TabRenderer getTabRendererInstance(PTabScroll scroll, Object value, int index, boolean isSelected, int position, Image icon) {
        TabRendererImpl2 ret = new TabRendererImpl2();

        ret.tabScroll = scroll;
        ret.unselectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Foreground");
        ret.unselectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Background");
        ret.selectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Selection foreground");
        ret.selectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Selection background");
        ret.setPressedBackground(LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Pressed Background"));
        ret.setPressedForeground(LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Pressed Foreground"));
        ret.setBorderPainted(false);
        
        // Must come after the color fields are assigned, because setTabSelected copies them into
        // background and foreground.
        ret.setTabSelected(isSelected);
        ret.setIcon(icon);

        ret.setBorder(new EmptyBorder(2, 2, 2, 4));
        ret.setFont(scroll.getFont());
        ret.setEnabled(scroll.isEnabled());

        //take into consideration the icon and if its also painted       
        ret.setText((value!=null && (icon==null || scroll.isTextPainted())) ? value.toString() : null);

        return ret;
    }

    /**
     * Reads the color pair from the renderer passed in, not from this, choosing the selection pair
     * when selected is true.
     */
    protected static void setNewColors(TabRendererImpl2 tabRenderer, boolean selected) {
        tabRenderer.setBackground(selected ? tabRenderer.selectedBg : tabRenderer.unselectedBg);
        tabRenderer.setForeground(selected ? tabRenderer.selectedFg : tabRenderer.unselectedFg);
    }

    /**
     * Updates colors before the model's selected flag; paint later reads that same flag to decide
     * whether to leave a side open.
     */
    public void setTabSelected(boolean b) {
        setNewColors(this, b);
        setSelected(b);
    }

    public boolean isTabSelected() {
        return isSelected();
    }

    public void paint(Graphics g) {
        // Looked up on each paint rather than stored at creation, so it reflects the tab's current
        // index.
        isFirst = tabScroll.getTabRendererIndex(this) == 0;

        // Re-copied from the scroll so later changes to the scroll's font or enabled state show up
        // without rebuilding the renderer.
        setFont(tabScroll.getFont());
        setEnabled(tabScroll.isEnabled());

        super.paint(g);

        int x = 0;
        int y = 0;
        int width = _bounds.width;
        int height = _bounds.height;
        boolean isSelected = getModel().isSelected();

        g.setColor(Color.black);
        // the side left open is the one facing the content of the selected tab
        switch (tabScroll.getTabPlacement()) {
            // Both sizes shrink by one so the lines land on the last pixel inside the bounds: a
            // 20-pixel-wide tab draws its right edge at x = 19. Here the left and bottom edges are
            // always drawn, the top only for the first tab, and the right edge is left open on the
            // selected tab.
            case 2: {
                width--;
                height--;
                if (isFirst) {
                    g.drawLine(x, y, x + width, y);
                }
                g.drawLine(x, y, x, y + height);
                g.drawLine(x, y + height, x + width, y + height);
                if (!isSelected) {
                    g.drawLine(x + width, y, x + width, y + height);
                }
                break;
            }
            // Draws the bottom and right edges always, the left edge only for the first tab, and
            // leaves the top open when selected.
            case 3: {
                height--;
                width--;
                if (isFirst) {
                    g.drawLine(x, y, x, y + height);
                }
                g.drawLine(x, y + height, x + width, y + height);
                g.drawLine(x + width, y + height, x + width, y);
                if (!isSelected) {
                    g.drawLine(x + width, y, x, y);
                }
                break;
            }
            // Draws the right and bottom edges always, the top edge only for the first tab, and
            // leaves the left open when selected.
            case 4: {
                width--;
                height--;
                if (isFirst) {
                    g.drawLine(x, y, x + width, y);
                }
                g.drawLine(x + width, y, x + width, y + height);
                g.drawLine(x + width, y + height, x, y + height);
                if (!isSelected) {
                    g.drawLine(x, y + height, x, y);
                }
                break;
            }
            // Any other placement value lands here: top and right always, left only for the first
            // tab, bottom open when selected.
            default: {
                height--;
                width--;
                if (isFirst) {
                    g.drawLine(x, y, x, y + height);
                }
                g.drawLine(x, y, x + width, y);
                g.drawLine(x + width, y, x + width, y + height);
                if (!isSelected) {
                    g.drawLine(x + width, y + height, x, y + height);
                }
                break;
            }
        }
    }
    
    /**
     * Installs the look-and-feel UI and reloads the four colors, but does not call setNewColors,
     * so the current background and foreground keep their old values until the next
     * setTabSelected.
     */
    public void updateUI() {    	
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));
        unselectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Foreground");
        unselectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Background");
        selectedFg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Selection foreground");
        selectedBg = LookAndFeel.getLFColor("PTabbedPane.TabRenderer", "Selection background");
    }
    
    /**
     * Defaults the key to ButtonUI on the first call and caches it in uiKey, so the tab is styled
     * with the button UI unless a key was set earlier.
     */
    public String getUIKey() {
        if (uiKey == null) {
            uiKey = "ButtonUI";
            return "ButtonUI";
        }
        return uiKey;
    }

    /**
     * Once attached, delegates to the owning scroll so every tab follows the scroll's focus
     * setting.
     */
    public boolean isFocusTraversable() {
        return tabScroll == null ? super.isFocusTraversable() : tabScroll.isFocusTraversable();
    }

    public boolean isRequestFocusEnabled() {
        return tabScroll == null ? super.isRequestFocusEnabled() : tabScroll.isRequestFocusEnabled();
    }
}
