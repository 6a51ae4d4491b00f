package com.zalnoren.mgui.menu;

import com.zalnoren.mgui.LayoutManager;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PArrowButton;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PLabel;
import com.zalnoren.mgui.PPanel;
import com.zalnoren.mgui.PViewport;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.PopupMenuEvent;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.TabLayout;
import com.zalnoren.mgui.list.PList;

import java.util.Vector;

/**
 * A menu bar implementation. The {@code PMenuBar} implements a menu bar.
 * Each element (e.g. {@code PMenu} or {@code PMenuItem}) can be added to the
 * menu bar and selecting it pops down the corresponding submenu.<p>
 * We can position the menu bar in any one of the standard positions -
 * {@code TOP}, {@code LEFT}, {@code BOTTOM} or {@code RIGHT}.<p>
 * All menu elements are displayed with a renderer that can be accessed by the
 * {@code MenuBarRenderer} interface.<p>
 *
 * Default renderer for each of the menu elements is a {@code MenuBarRendererImpl}
 * object.
 *
 */
public class PMenuBar extends PPanel implements LayoutManager, ActionListener, ChangeListener {

    /**
      * The list of this menu bar's menus.
      */
    protected Vector menus;

    /**
     * The list of the menu bar's menu renderers.
     */
    protected Vector renderers;

    /**
     * The panel which lays out all of the MenuBar renderers.
     */
    protected PPanel buttonsPanel;

    /**
     * The viewport view.
     */
    protected PViewport view;

    /**
     * The decrease button.
     */
    protected PArrowButton decreaseButton;

    /**
     * The increase button.
     */
    protected PArrowButton increaseButton;

    /**
     * The orientation, can be either <code>TOP</code> (1), <code>LEFT</code> (2),
     * <code>BOTTOM</code> (3) or <code>RIGHT</code> (4).
     */
    protected int orientation;

    /**
     * The selected item.
     */
    protected MenuBarRenderer selected = null;

    /**
     * Creates a <code>PMenuBar</code>, the orientation is set by
     * default to <code>TOP</code>.
     */
    public PMenuBar() {
        this(1);
    }

    /**
     * Creates a <code>PMenuBar</code>.
     *
     * @param orientation the initial orientation of the menu bar
     */
    public PMenuBar(int orientation) {
        super();
        // Accepts only 1 to 4, which the field comments name TOP, LEFT, BOTTOM and RIGHT; TOP and
        // BOTTOM lay out horizontally.
        if (orientation != 1 && orientation != 3 && orientation !=
                2 && orientation != 4) {
            throw new IllegalArgumentException("Illegal MenuBar orientation: must be TOP, BOTTOM, " +
                                               "LEFT, or RIGHT");
        }
        this.orientation = orientation;
        boolean isHorizontal = isHorizontal();
        renderers = new Vector(10);
        menus = new Vector(10);

        setLayout(this);
        buttonsPanel = new PPanel(new TabLayout(isHorizontal ? 0 : 1));
        buttonsPanel.setFitToBackgroundImage(false);
        buttonsPanel.setBackgroundImageDrawStyle(PComponent.IMAGE_STRETCHED);
        buttonsPanel.setBackgroundImage(
            LookAndFeel.getLFImage(isHorizontal ? "HorizontalBackground" : "VerticalBackground"));

        view = new PViewport();
        view.setView(buttonsPanel);
        view.addChangeListener(this);

        add(view);

        decreaseButton = new PArrowButton(isHorizontal ? 7 : 1);
        decreaseButton.addActionListener(this);
        // The arrows start hidden; checkArrows decides whether they are needed.
        decreaseButton.setVisible(false);
        increaseButton = new PArrowButton(isHorizontal ? 3 : 5);
        increaseButton.addActionListener(this);
        increaseButton.setVisible(false);

        add(decreaseButton);
        add(increaseButton);

        // The first validate gives the viewport and panel bounds before the arrow check reads
        // them.
        invalidate();
        validate();
        checkArrows(true);
    }

    /**
     * Adds a {@code PMenuItem} with a specified <code>String</code> to the
     * {@code PMenuBar}.
     *
     * @param item the <code>String</code> to be added
     * @return the <code>PMenuItem</code>
     */
    public MenuElement addMenu(String item) {
        PMenuItem mi = new PMenuItem(item, null, null);
        addMenu(mi);
        return mi;
    }

    /**
     * Adds a specified <code>MenuElement</code> at the end of this menu bar.
     *
     * @param menu the {@code MenuElement} to be added
     */
    public void addMenu(MenuElement menu) {
        insertMenu(menu, -1);
    }

    /**
     * Inserts the specified {@code MenuElement} at the specified position in this
     * menu bar.
     *
     * @param menu the {@code MenuElement} to be inserted
     * @param index the position in the menu bar where the menu element
     * is to be inserted; -1 means insert at the end
     */
    public void insertMenu(MenuElement menu, int index) {
        if (menu == null) {
            throw new NullPointerException("Cannot insert null MenuElement");
        }

        // Any index other than -1 must lie between 0 and the current count, or insertElementAt
        // throws before anything is added.
        int pos = index == -1 ? renderers.size() : index;
        MenuBarRendererImpl renderer = new MenuBarRendererImpl(this, menu);
        // The renderers vector, the menus vector and the children of buttonsPanel are kept at the
        // same indexes; scrolling and arrow checks index buttonsPanel in this same order.
        renderers.insertElementAt(renderer, pos);
        menus.insertElementAt(menu, pos);
        menu.createSubPopup();
        buttonsPanel.add(renderer, pos);
        checkArrows(true);
    }

    /**
     * Removes a specified {@code MenuElement} from this menu bar.
     *
     *  @param menu the {@code MenuElement} to be removed
     */
    public void removeMenu(MenuElement menu) {
        if (menu == null) return;
        // The menu must be on this bar: otherwise the index is -1 and elementAt throws.
        removeMenu(getMenuIndex(menu));
        checkArrows(true);
    }

    /**
     * Removes the <code>MenuElement</code> at a specified index from this menu bar.
     *
     * @param index an integer specifying the the menu element to be removed
     */
    public void removeMenu(int index) {
        // Unlike the element overload, this does not update the arrows.
        MenuBarRenderer renderer = (MenuBarRenderer) renderers.elementAt(index);
        renderers.removeElementAt(index);
        menus.removeElementAt(index);
        buttonsPanel.remove((PLabel) renderer);
        if (renderer == selected) {
            selected = null;
        }
        renderer.dispose();
        renderer = null;
    }

    /**
     * Returns a specified {@code MenuElement} from this menu bar.
     *
     * @param index the position in the menu bar of the {@code MenuElement} to be returned
     * @return the <code>MenuElement</code> at the specified position
     */
    public MenuElement getMenuAt(int index) {
        return ((MenuBarRenderer) renderers.elementAt(index)).getMenuElement();
    }

    /**
     * Returns the number of items in the menu bar.
     *
     * @return the number of items in the menu bar
     */
    public int getMenuCount() {
        return renderers.size();
    }

    /**
     * Gets the index of the given <code>MenuElement</code>.
     *
     * @param menu the given menu element
     * @return the index, or -1 if the element is not in this menu bar
     */
    private int getMenuIndex(MenuElement menu) {
        // Matches by identity; if the same element was added twice, the last index is returned.
        for (int i = renderers.size() - 1; i >= 0; i--) {
            if (((MenuBarRenderer) renderers.elementAt(i)).getMenuElement() == menu) {
                return i;
            }
        }
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    public void addLayoutComponent(PComponent comp, Object constraints) {
    }

    /**
     * {@inheritDoc}
     */
    public void removeLayoutComponent(PComponent comp) {
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getMinimumLayoutSize(PComponent target) {
        return getPrefOrMinLayoutSize(false);
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getPreferredLayoutSize(PComponent target) {
        return getPrefOrMinLayoutSize(true);
    }

    /**
     * Gets the preferred or minimum layout size depending on the preferred
     * parameter.
     * @param preferred specifies which size to get - preferred or minimum
     */
    protected Dimension getPrefOrMinLayoutSize(boolean preferred) {
        // Returns null once the bar is disposed.
        if (isDisposed()) return null;

        boolean isHorizontal = isHorizontal();
        // The arrow extents are added only along the scroll axis; the cross axis comes from the
        // view alone. A 300x20 view with two visible 16-wide buttons gives 332x20.
        Dimension dim = preferred ? view.getPreferredSize() :
                view.getMinimumSize();
        if (preferred) {
            if (isHorizontal) {
                if (increaseButton.isVisible()) {
                    dim.width += increaseButton.getPreferredSize().width;
                }
                if (decreaseButton.isVisible()) {
                    dim.width += decreaseButton.getPreferredSize().width;
                }
            } else {
                if (increaseButton.isVisible()) {
                    dim.height += increaseButton.getPreferredSize().height;
                }
                if (decreaseButton.isVisible()) {
                    dim.height += decreaseButton.getPreferredSize().height;
                }
            }
        } else {
            if (isHorizontal) {
                if (increaseButton.isVisible()) {
                    dim.width += increaseButton.getMinimumSize().width;
                }
                if (decreaseButton.isVisible()) {
                    dim.width += decreaseButton.getMinimumSize().width;
                }
            } else {
                if (increaseButton.isVisible()) {
                    dim.height += increaseButton.getMinimumSize().height;
                }
                if (decreaseButton.isVisible()) {
                    dim.height += decreaseButton.getMinimumSize().height;
                }
            }
        }
        return dim;
    }

    /**
     * {@inheritDoc}
     */
    public Dimension getMaximumLayoutSize(PComponent target) {
        // The bar never asks for more than its preferred size.
        return getPreferredLayoutSize(target);
    }

    /**
     * {@inheritDoc}
     */
    public void invalidateLayout(PComponent target) {
    }

    /**
     * {@inheritDoc}
     */
    public void layout(PComponent target) {
        if (isDisposed()) return;

        // flag 9 marks that a layout is in progress
        setFlag(IS_LAYOUTING, true);
        Dimension size = getSize();
        Insets insets = getInsets();
        // Cross-axis space inside the insets; every child gets this full thickness.
        int availSize = isHorizontal() ? size.height - insets.top -
                        insets.bottom : size.width - insets.left - insets.right;
        int left = insets.left;
        int top = insets.top;
        if (isHorizontal()) {
            // Buttons are placed from the far edge inward and the view takes what is left. With
            // width 200, no insets and 16-wide buttons, increase sits at 184, decrease at 168, and
            // the view is 168 wide.
            int right = size.width - insets.right;
            if (increaseButton.isVisible()) {
                Dimension prefDim = increaseButton.getPreferredSize();
                right -= prefDim.width;
                increaseButton.setBounds(right, top, prefDim.width,
                                         availSize);
                Recycler.recycle(prefDim);
            }
            if (decreaseButton.isVisible()) {
                Dimension prefDim = decreaseButton.getPreferredSize();
                right -= prefDim.width;
                decreaseButton.setBounds(right, top, prefDim.width,
                                         availSize);
                Recycler.recycle(prefDim);
            }
            view.setBounds(left, top, right - left, availSize);
        } else {
            int bottom = size.height - insets.bottom;
            if (increaseButton.isVisible()) {
                Dimension prefDim = increaseButton.getPreferredSize();
                bottom -= prefDim.height;
                increaseButton.setBounds(left, bottom, availSize,
                                         prefDim.height);
                Recycler.recycle(prefDim);
            }
            if (decreaseButton.isVisible()) {
                Dimension prefDim = decreaseButton.getPreferredSize();
                bottom -= prefDim.height;
                decreaseButton.setBounds(left, bottom, availSize,
                                         prefDim.height);
                Recycler.recycle(prefDim);
            }
            view.setBounds(left, top, availSize, bottom - top);
        }
        Recycler.recycle(size);
        Recycler.recycle(insets);
        setFlag(IS_LAYOUTING, false);
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src == decreaseButton) {
            scrollRenderer(false);
        } else if (src == increaseButton) {
            scrollRenderer(true);
        }
    }

    /**
     * Shows the popup when the given {@code MenuBarRenderer} is selected.
     * The MenuBarRenderer is the component used to display a MenuElement in
     * the menu bar.
     *
     * @param mr the given <code>MenuBarRenderer</code>
     */
    public void showPopup(MenuBarRenderer mr) {
        if (mr == null) return;

        if (selected != null) {
            selected.setSelected(false);
        }
        selected = mr;
        // The renderer is scrolled into view before its bounds are read for the popup offset.
        setViewOn(selected);

        PPopupMenu subPopup = selected.getMenuElement().getSubPopup();
        // With no submenu the renderer stays selected and no popup opens.
        if (subPopup == null) return;

        // Added on each show and removed in popupMenuEvent when the popup closes.
        subPopup.addPopupMenuListener(this);

        int dx = 0;
        int dy = 0;
        Rectangle bounds = selected.getBounds();
        // TOP opens below the renderer and LEFT to its right; BOTTOM and RIGHT shift back by the
        // popup's preferred height or width so it opens above or to the left.
        switch (orientation) {
            case 1: // TOP
                dx = 0;
                dy = bounds.height;
                break;
            case 2: // LEFT
                dx = bounds.width;
                dy = 0;
                break;
            case 3: // BOTTOM
                dx = 0;
                dy = -subPopup.getPreferredSize().height;
                break;
            case 4: // RIGHT
                dx = -subPopup.getPreferredSize().width;
                dy = 0;
                break;
            default:
                break;
        }

        // The bounds are used only for the offsets above and are not read after recycling.
        Recycler.recycle(bounds);
        subPopup.showPopup(selected, dx, dy);

        PList l = subPopup.getList();
        if (l != null) {
            l.setSelectedIndex(0);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stateChanged(ChangeEvent e) {
        // Ignored while layout runs. Only a positive event type forces a validate pass; otherwise
        // visibility is updated from the current bounds.
        if (!getFlag(IS_LAYOUTING)) {
            checkArrows(e.getType() > 0);
        }
    }

    /**
     * Sets the orientation of the menu bar.  {@code TOP} and {@code BOTTOM}
     * represent horizontal positions and allow the left/right buttons to be
     * used for scrolling, whereas the {@code LEFT} and {@code RIGHT} positions represent
     * vertical positions and allow up/down buttons to be used to scroll.
     *
     * @param orientation the orientation of the menu bar
     */
    public void setOrientation(int orientation) {
        // Returning early on an unchanged value is only reached with a valid value, because the
        // field only ever holds 1 to 4.
        if (this.orientation == orientation) {
            return;
        }
        if (orientation != 1 && orientation != 3 && orientation !=
                2 && orientation != 4) {
            throw new IllegalArgumentException("Illegal MenuBar orientation: must be TOP, BOTTOM, " +
                                               "LEFT, or RIGHT");
        }
        this.orientation = orientation;
        boolean isHorizontal = isHorizontal();
        // These must match the choices made in the constructor for the same orientation.
        decreaseButton.setDirection(isHorizontal ? 7 : 1);
        increaseButton.setDirection(isHorizontal ? 3 : 5);
        ((TabLayout) buttonsPanel.getLayout()).setOrientation(isHorizontal ?
                0 : 1);
        buttonsPanel.setBackgroundImage(
            LookAndFeel.getLFImage(isHorizontal ? "HorizontalBackground" : "VerticalBackground"));
        checkArrows(true);
    }

    /**
     * Gets the orientation of the menu bar.
     * @return the orientation of the menu bar
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Define if the orientation is horizontal.
     * @return true if the orientation is horizontal, and false otherwise
     */
    protected boolean isHorizontal() {
        return (orientation == 1 || orientation == 3);
    }

    /**
     * Clears the selection and removes the listener when the popup menu
     * of the selected item is closed.
     * @param e the <code>PopupMenuEvent</code>
     */
    public void popupMenuEvent(PopupMenuEvent e) {
        super.popupMenuEvent(e);

        if (!e.isConsumed()) {
            switch (e.getID()) {
                case 1: // popup menu closed
                    PPopupMenu menu = (PPopupMenu) e.getSource();
                    // The selection is cleared only when the closing popup belongs to the selected
                    // renderer, but this listener is always removed.
                    if (menu.getEventParent() == selected) {
                        selected.setSelected(false);
                        selected = null;
                    }
                    menu.removePopupMenuListener(this);

                    menu = null;
                    break;
            }
        }
    }

    /**
     * Sets the viewport view on the current item.
     */
    protected void setViewOn(PComponent comp) {
        // The view is validated first so the renderer bounds passed to scrollRectToVisible are
        // current.
        if (!view.isValid()) {
            view.validate();
        }

        Rectangle rect = comp.getBounds();
        buttonsPanel.scrollRectToVisible(rect);

        Recycler.recycle(rect);
        rect = null;

        // Only enabled states are refreshed here; arrow visibility is not changed.
        checkArrowsState();
    }

    /**
     * Scrolls the renderers to the right or left.
     */
    protected void scrollRenderer(boolean right) {
        int visibleRenderer = getVisibleRenderer(right);
        // At the first or last renderer there is nothing further to scroll to.
        if (right && visibleRenderer == buttonsPanel.getComponentCount() - 1 || !right && visibleRenderer == 0) {
            return;
        }
        setViewOn(buttonsPanel.getComponent(right ? visibleRenderer + 1 : visibleRenderer - 1));
    }

    /**
     * Gets the index of the first visible renderer, searching from the end
     * when scrolling forward and from the start otherwise.
     */
    protected int getVisibleRenderer(boolean right) {
        int visibleRenderer = -1;

        // The current position of the view.
        Rectangle viewPos = view.getViewRect();
        boolean isHorizontal = isHorizontal();

        // The size of the view in the scroll direction.
        int viewSize = isHorizontal ? viewPos.width :
            viewPos.height;

        // The children of the panel.
        PComponent[] children = buttonsPanel.getComponents();

        Rectangle compPos = null;

        int size = children.length;
        // Scans from the end when scrolling forward and from the start otherwise; stops at the
        // first child that intersects the view.
        for (int i = right ? size - 1 : 0; i >= 0 && i < size; i += right ? -1 : 1) {
            compPos = children[i].getBounds();
            int compSize = isHorizontal ? compPos.width :
                compPos.height;

            Rectangle intersection = PGUIUtilities.computeIntersection(
                        viewPos.x, viewPos.y, viewPos.width,
                        viewPos.height, compPos);

            if (!intersection.isEmpty()) {
                int intersectionSize = isHorizontal ?
                                       intersection.width : intersection.height;
                // When the child found first is only partly inside the viewport, the index steps
                // back one toward the scan start, so scrollRenderer then brings the clipped child
                // fully into view. With a 100-wide view and 40-wide children at 0, 40 and 80,
                // child 2 overlaps by 20, so 1 is returned and child 2 is shown next. Returns -1
                // when no child intersects the view.
                visibleRenderer = compSize > intersectionSize && intersectionSize <
                                  viewSize ? right ? Math.max(0, i - 1)
                                  : Math.min(children.length - 1, i + 1) : i;
                Recycler.recycle(intersection);
                break;
            }
            Recycler.recycle(intersection);
        }
        Recycler.recycle(viewPos);
        viewPos = null;
        children = null;
        compPos = null;
        return visibleRenderer;
    }

    /**
     * Checks the arrow buttons.
     */
    protected void checkArrows(boolean layout) {
        // Validating first gives the renderers current bounds before the arrow states are
        // computed.
        if (layout) {
            validate();
        }
        checkArrowsState();
        boolean invisible = !decreaseButton.isEnabled() &&
                            !increaseButton.isEnabled();
        // Both arrows are shown or hidden together, and hidden only when all renderers fit.
        decreaseButton.setVisible(!invisible);
        increaseButton.setVisible(!invisible);
        // Showing or hiding the arrows changes the space left for the view, so the layout runs
        // again.
        if (layout) {
            validate();
        }
    }

    /**
     * Checks the arrow buttons' states.
     */
    protected void checkArrowsState() {
        int count = buttonsPanel.getComponentCount();
        // With no renderers the arrow states are left as they were.
        if (count < 1) return;

        Rectangle firstPos = buttonsPanel.getComponent(0).getBounds();
        Rectangle lastPos = buttonsPanel.getComponent(count - 1).getBounds();
        Rectangle viewPos = view.getViewRect();

        boolean isHorizontal = isHorizontal();

        // Minimum reached
        boolean minReached = viewPos.contains(firstPos.x, firstPos.y) ||
                             PGUIUtilities.isRectangleContainingRectangle(firstPos, viewPos);
        decreaseButton.setEnabled(!minReached);

        // Maximum reached
        boolean maxReached = isHorizontal ?
                             viewPos.contains(Math.max(0, lastPos.x + lastPos.width - 1), lastPos.y) :
                             viewPos.contains(lastPos.x, Math.max(0, lastPos.y + lastPos.height - 1));
        maxReached = maxReached ||
                     PGUIUtilities.isRectangleContainingRectangle(lastPos, viewPos);
        increaseButton.setEnabled(!maxReached);

        Recycler.recycle(firstPos);
        Recycler.recycle(lastPos);
        Recycler.recycle(viewPos);
        firstPos = null;
        lastPos = null;
        viewPos = null;
    }

    /**
     * {@inheritDoc}
     */
    public void dispose() {
        // A second call does nothing.
        if (!isDisposed()) {
            // The selected popup may still be open and would keep this bar as a listener.
            if (selected != null) {
                PPopupMenu subPopup = selected.getMenuElement().getSubPopup();
                if (subPopup != null) {
                    subPopup.removePopupMenuListener(this);
                }
            }
            // The bar disposes both the renderers and the menu elements that were added to it.
            for (int i = renderers.size() - 1; i >= 0; i--) {
                ((MenuBarRenderer) renderers.elementAt(i)).dispose();
                ((MenuElement) menus.elementAt(i)).dispose();
            }
            selected = null;
            renderers = null;
            menus = null;
            super.dispose();
            view = null;
            decreaseButton = null;
            increaseButton = null;
        }
    }

    /**
     * Gets the selected item.
     *
     * @return the selected item
     */
    public MenuElement getSelected() {
        return selected != null ? selected.getMenuElement() : null;
    }

    /**
     * Gets the selected <code>MenuBarRenderer</code>.
     *
     * @return the <code>MenuBarRenderer</code>
     */
    public MenuBarRenderer getSelectedRenderer() {
        return selected;
    }

    /**
     * Returns a vector that contains {@code MenuBarRenderer} objects for each
     * element in the menu bar.
     *
     * @return the <code>Vector</code> containing MenuBarRenderers
     */
    public Vector getMenuBarRenderers() {
        // This is the internal vector itself; changing it bypasses the menus vector and
        // buttonsPanel.
        return renderers;
    }

    /**
     * Sets the specified {@code MenuElement} selected no matter that the other
     * menus don't lose their selected state.
     *
     * @param menu the {@code MenuElement} which is to be selected
     */
    public void setSelected(MenuElement menu) {
        // The previous renderer keeps its selected state; null clears it, and a menu not on this
        // bar changes nothing.
        if (selected != null && selected.getMenuElement() == menu) {
            return;
        }
        if (menu == null) {
            if (selected != null) {
                selected.setSelected(false);
                selected = null;
            }
        } else {
            MenuBarRenderer mbr;
            for (int i = 0; i < renderers.size(); i++) {
                mbr = (MenuBarRenderer) renderers.elementAt(i);
                // The loop does not stop, so with duplicates the last match becomes selected.
                if (mbr.getMenuElement() == menu) {
                    mbr.setSelected(true);
                    selected = mbr;
                }
            }
        }
    }

    /**
     * Processes the keyboard events.
     * @param ev the <code>KeyEvent</code>
     */
    public void processKeyEvent(KeyEvent ev) {
        super.processKeyEvent(ev);

        if (!ev.isConsumed() && ev.getID() == KeyEvent.KEY_PRESSED && selected != null) {
            // Left and right arrows are handled for every orientation, and only while a menu is
            // selected.
            switch (ev.getKeyCode()) {
                case KeyEvent.M_VK_LEFT:
                    selectPrevOrNext(false);
                    break;
                case KeyEvent.M_VK_RIGHT:
                    selectPrevOrNext(true);
                    break;
            }
        }
    }

    /**
     * Selects the previous or the next renderer, wrapping around at the ends.
     */
    private void selectPrevOrNext(boolean next) {
        int index = renderers.indexOf(selected);
        index = next ? ++index : --index;
        // Wraps at both ends: with three renderers, next from index 2 gives 0. With a single
        // renderer the index does not change, so nothing happens.
        index = index > renderers.size() - 1 ? 0 : index;
        index = index < 0 ? renderers.size() - 1 : index;
        if (index != renderers.indexOf(selected)) {
            MenuBarRenderer mr = (MenuBarRenderer) renderers.elementAt(index);
            if (mr != null) {
                if (selected != null) {
                    selected.setSelected(false);
                }
                // Only the selection moves; no popup is opened and the view is not scrolled.
                mr.setSelected(true);
                selected = mr;
            }
        }
    }
}
