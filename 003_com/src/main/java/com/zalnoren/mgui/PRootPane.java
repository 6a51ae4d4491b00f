package com.zalnoren.mgui;

import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.layout.BorderLayout;

/**
 * <pre>
 *
 *                    |--------------------------------------|
 *                    |              Window                  |
 *                    |--------------------------------------|
 *                    -> Root pane
 *                    -> Glass pane
 *                    -> Layered pane
 *                    -> Content pane
 *
 * </pre>
 * This class is the container used by the top-level containers -
 * Window, Desktop, AppletViewer.
 *
 * @see com.zalnoren.mgui.PWindow
 * @see com.zalnoren.mgui.PDesktop
 */
public class PRootPane extends PPanel {
    /** The glass pane of this root pane. */
    protected PGlassPane glassPane;

    /** The layered pane of this root pane. */
    protected PLayeredPane layeredPane;

    /**
     * The menu bar that is displayed as a topmost component in the
     * top-level container.
     */
    protected PComponent menuBar;

    /** The default button of this root pane. */
    protected AbstractButton defaultButton;

    /** The previous focus owner, before the root pane is shown. */
    private PComponent previousFocusOwner;

    /** The current focus owner. */
    private PComponent focusOwner;

    /**
     * Creates the default root pane with the glass pane, layered pane, and
     * content pane.
     */
    public PRootPane() {
        setFlag(VALIDATE_ROOT, true);
        setLayout(new BorderLayout());

        // Order matters. The glass pane goes in first at index 0. The layered pane must exist
        // before setContentPane, which hands the content pane to it. addImpl and remove also use
        // layeredPane without a null check.
        setGlassPane(createGlassPane());
        setLayeredPane(createLayeredPane());
        setContentPane(createContentPane());

        setOpaque(true);
        setDoubleBuffered(true);
    }

    /**
     * Returns the focus owner before this container is added or shown.
     */
    PComponent getPreviousFocusOwner() {
        return previousFocusOwner;
    }

    /**
     * Sets the focus owner before this container is added or shown.
     */
    void setPreviousFocusOwner(PComponent c) {
        previousFocusOwner = c;
    }

    /**
     * Returns the current focus owner.
     */
    PComponent getCurrentFocusOwner() {
        return focusOwner;
    }

    /**
     * Sets the current focus owner.
     */
    void setCurrentFocusOwner(PComponent c) {
        focusOwner = c;
    }

    /**
     * Performs the addition of components to this container.
     * </p>
     * This implementation forwards the addition of child components to the
     * content pane and registers the glass pane to be the first child component
     * of the root pane, in order it to be displayed on the top of the content
     * pane and the other layers.
     *
     * @param comp the component to be added
     * @param constraints an object expressing the layout constraints for this component
     * @param index the position in the container's list at which to insert the component,
     *          where <code>-1</code> means insert the component at the end
     *
     * @see com.zalnoren.mgui.PContainer#addImpl(com.zalnoren.mgui.PComponent, Object, int)
     */
    protected void addImpl(PComponent comp, Object constraints, int index) {
        // String constraints such as "Center" put the component on the root pane itself. Anything
        // else, null included, is forwarded to the content pane when one exists.
        if (constraints instanceof String) {
            super.addImpl(comp, constraints, index);
        } else {
            PComponent contentPane = layeredPane.getContentPane();
            if (contentPane != null) {
                contentPane.add(comp, constraints, index);
            } else {
                super.addImpl(comp, constraints, index);
            }

            // After each forwarded add the glass pane is moved back to index 0 so it stays above
            // all other children.
            if (glassPane != null) {
                if (getComponent(0) != glassPane) {
                    remove(glassPane);
                    super.addImpl(glassPane, null, 0);
                }
            } else {
                setGlassPane(createGlassPane());
            }
        }
    }

    /**
     * Removes the component from its <i>parent</i> container. If the component
     * <code>c</code> is a child of the content pane then it is removed from
     * it, otherwise it's removed from this container.
     *
     * @param comp the component which should be removed
     */
    public void remove(PComponent comp) {
        // A null component is ignored. Children of the content pane are removed from it. Anything
        // else, such as the glass or layered pane, is removed from the root pane.
        if (comp != null) {
            PComponent contentPane = layeredPane.getContentPane();
            if (contentPane != null && comp.getParent() == contentPane) {
                contentPane.remove(comp);
            } else {
                super.remove(comp);
            }
        }
    }

    /**
     * Removes all components of the content pane of this root pane.
     */
    public void removeAll() {
        // nothing must be removed except the components of the content pane
        PComponent contentPane = layeredPane.getContentPane();
        if (contentPane != null) {
            contentPane.removeAll();
        }
    }

    /**
     * Returns a reference to the content pane of this root pane. The content
     * pane is held by the layered pane.
     *
     * @return the content pane of this root pane
     */
    public PComponent getContentPane() {
        return layeredPane.getContentPane();
    }

    /**
     * Sets the content pane of this root pane.
     *
     * @param contentPane the content pane of this root pane
     */
    public void setContentPane(PComponent contentPane) {
        if (contentPane == null) {
            throw new NullPointerException("Content pane cannot be null.");
        }

        // The content pane lives in the layered pane, so getContentPane always reads it from
        // there.
        layeredPane.setContentPane(contentPane);
    }

    /**
     * Returns the layered pane container of this root pane, i.e. the container
     * which holds the content pane and the other layers.
     *
     * @return the layered pane of this root pane
     */
    public PLayeredPane getLayeredPane() {
        return layeredPane;
    }

    /**
     * Sets the layered pane container of this root pane.
     *
     * @param layeredPane container which contains the content pane and all
     *      other layers
     */
    public void setLayeredPane(PLayeredPane layeredPane) {
        if (layeredPane == null) {
            throw new NullPointerException("Layered pane cannot be null.");
        }
        // Replacing the layered pane also changes what getContentPane returns, since the content
        // pane is held by it.
        if (this.layeredPane != null) {
            remove(this.layeredPane);
        }
        this.layeredPane = layeredPane;
        add(layeredPane, "Center");
    }

    /**
     * Returns the glass pane of this container.
     *
     * @return the glass pane of this container
     */
    public PGlassPane getGlassPane() {
        return glassPane;
    }

    /**
     * Sets the glass pane of this container.
     *
     * @param glassPane the component that will implement the glass pane
     */
    public void setGlassPane(PGlassPane glassPane) {
        if (glassPane == null) {
            throw new NullPointerException("Glass pane cannot be null.");
        }
        if (this.glassPane != null) {
            remove(this.glassPane);
        }
        this.glassPane = glassPane;
        // Bypasses this class's addImpl, which would forward it to the content pane, and puts it
        // at index 0.
        super.addImpl(glassPane, null, 0);
    }

    /**
     * Creates the default glass pane, which is not visible by default.
     *
     * @return the default glass pane
     *
     * @see com.zalnoren.mgui.PGlassPane
     */
    protected PGlassPane createGlassPane() {
        PGlassPane pane = new PGlassPane();
        pane.setName(PGUIUtilities.getShortClassName(this) + ".glassPane");
        // Starts hidden and transparent so it neither covers nor paints over the content.
        pane.setVisible(false);
        pane.setOpaque(false);
        
        return pane;
    }

    /**
     * Creates the default layered pane.
     *
     * @return the default layered pane
     */
    protected PLayeredPane createLayeredPane() {
        PLayeredPane pane = new PLayeredPane();
        // Uses the root pane's name at creation time. If that name is null, string concatenation
        // gives "null.layeredPane".
        pane.setName(getName() + ".layeredPane");

        return pane;
    }

    /**
     * Returns the default content pane container of this root pane.
     *
     * @return default content pane of this root pane
     */
    protected PComponent createContentPane() {
        PComponent c = new PPanel();
        c.setFocusCycleRoot(true);
        c.setName(getName() + ".contentPane");
        c.setLayout(new BorderLayout());

        return c;
    }

    /**
     * Overridden method of {@link PComponent#doLayout()}. This method
     * lays out this root pane as follows:
     * <ul>
     *      <li> the glass pane gets the bounds of the layered pane;</li>
     *
     *      <li> the content pane of the layered pane of this container - it's
     *      layed out to have the bounds according to the location and size of
     *      the menu bar and those of the layered pane of this container. </li>
     * </ul>
     *
     * @see com.zalnoren.mgui.PPanel#doLayout()
     */
    public void doLayout() {
        // The superclass lays out first. The glass pane, menu bar and content pane are then
        // positioned again here.
        super.doLayout();

        setFlag(IS_LAYOUTING, true);
        Rectangle bounds = layeredPane.getBounds();
        Dimension size;

        int y = 0;
        glassPane.setBounds(bounds);

        // The menu bar gets its preferred height and the content pane starts below it. With a
        // layered pane 200 high and a menu bar of 20, the content pane gets y 20 and height 180.
        if (menuBar != null && menuBar.isVisible()) {
            size = menuBar.getPreferredSize();
            menuBar.setBounds(bounds.x, bounds.y, bounds.width, size.height);
            y += size.height;
        }

        PComponent contentPane = layeredPane.getContentPane();
        if (contentPane != null && contentPane.isVisible()) {
            // The content pane's x is always 0 and its y is only the menu offset. Unlike the menu
            // bar, it does not use bounds.x or bounds.y.
            contentPane.setBounds(0, y, bounds.width, bounds.height - y);
        }

        // The rectangle goes back to the pool here, so it must not be used after this line.
        Recycler.recycle(bounds);
        setFlag(IS_LAYOUTING, false);
    }

    /**
     * Gets the default button.
     *
     * @return the default button
     */
    public AbstractButton getDefaultButton() {
        return defaultButton;
    }

    /**
     * Sets the default button of this root pane. Buttons that are not
     * default capable are ignored.
     *
     * @param button the button that will be set as a default one
     */
    public void setDefaultButton(AbstractButton button) {
        // Setting the same button again, or one that is not default capable, changes nothing. Null
        // clears the default button.
        if (defaultButton == button ||
                (button != null && !button.isDefaultCapable()))
        {
            return;
        }

        AbstractButton oldDefaultButton = defaultButton;

        defaultButton = button;

        // The old button is cleared before the new one is set, so at most one button carries the
        // default flag.
        if (oldDefaultButton != null) {
            oldDefaultButton.defaultButton = false;
            oldDefaultButton.revalidate();
            oldDefaultButton.repaint();
        }

        if (defaultButton != null) {
            defaultButton.defaultButton = true;
            defaultButton.revalidate();
            defaultButton.repaint();
        }
    }

    /**
     * Returns a string representation of this component suitable
     * for debugging. This method is intended to be used only for debugging
     * purposes, and the content and format of the returned string may vary
     * between implementations.
     *
     * @return a string representation of this component
     */
    public String toString() {
        return getClass().getName() + "[" + getName() +
                ", hashCode=" + hashCode() + "]";
    }

    /**
     * Requests focus for the component that was focused before showing the
     * window.
     */
    public void restoreFocusedComponent() {
        if (previousFocusOwner != null) {
            previousFocusOwner.requestFocus();
        }
    }

    /**
     * Read once when the class loads, from the mgui.window.forcebackground system property. When
     * true, the background image is always returned.
     */
    public static final boolean FORCE_BACKGROUND = Boolean.getBoolean("mgui.window.forcebackground");

    /**
     * Returns no background image when the parent window is maximized and its
     * title pane is auto-hidden, unless the background is forced.
     */
    public Image getBackgroundImage() {
        // The image is withheld only when the background is not forced, the title pane auto-hides,
        // and the parent is a maximized AbstractWindow.
        PComponent p = parent;
        return !FORCE_BACKGROUND
                && AbstractTitlePane.AUTO_HIDE_TITLEPANE
                && p instanceof AbstractWindow
                && ((AbstractWindow)p).isMaximized()
                ? null
                : super.getBackgroundImage();
    }
}
