package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.layout.BorderLayout;

/**
 * A rollable container component. Rollable means that it somehow hides or
 * rolls its contents, which includes hiding, collapsing, rolling, etc. depending
 * on the specific L&F. The actual action happens when the user presses the 
 * roll button, which is placed according to the {@link #getOrientation() 
 * orientation}. Initially the panel is not rolled and displays the contents.
 * PRollPanel has two main properties - 
 * {@link #getRollable() rollable} which is the component to be rolled and
 * {@link #getOrientation() orientation} which determines where will be the 
 * roll button.
 */
public class PRollPanel extends PPanel implements ActionListener {
    /**
     * Specifies the orientation of this panel.
     */
    protected int orientation;

    /**
     * Holds the roll button of the panel.
     */
    protected AbstractButton rollButton;

    /**
     * Specifies whether this panel is rolled or not.
     */
    protected boolean rolled;

    /**
     * Holds the rollable component.
     */
    protected PComponent rollable;

    /**
     * The property that refers to the <code>rolled</code> property change.
     *
     * @see PropertyChangeListener
     */
    public static final String ROLLED_CHANGED = "rolled";

    /**
     * The property that refers to the <code>rollable</code> property change.
     *
     * @see PropertyChangeListener
     */
    public static final String ROLLABLE_CHANGED = "rollable";

    /**
     * The property that refers to the <code>orientation</code> property change.
     *
     * @see PropertyChangeListener
     */
    public static final String ORIENTATION_CHANGED = "orientation";

    /**
     * Creates a roll panel with a top roll button and no rollable component.
     *
     * @see #PRollPanel(int, PComponent)
     */
    public PRollPanel() {
        this(1, null);
    }

    /**
     * Creates a roll panel with a roll button at the specified orientation
     * and no rollable component.
     *
     * @param orientation the orientation of the roll button - one of 
     *      BorderLayout.LEFT, BorderLayout.TOP, BorderLayout.RIGHT,
     *      BorderLayout.BOTTOM
     *
     * @see #PRollPanel(int, com.zalnoren.mgui.PComponent)
     */
    public PRollPanel(int orientation) {
        this(orientation, null);
    }

    /**
     * Creates a roll panel with a roll button at the specified orientation
     * and some specified rollable component.
     *
     * @param rollable the rollable component
     * @param orientation the orientation of the roll button - one of
     *      BorderLayout.LEFT, BorderLayout.TOP, BorderLayout.RIGHT.
     *      BorderLayout.BOTTOM
     */
    public PRollPanel(int orientation, PComponent rollable) {
        // Only 1 to 4 are accepted, and the check runs before any child is created, so a bad value
        // leaves no partly built panel.
        if (orientation != 1 && orientation != 2 &&
            orientation != 3 && orientation != 4)
        {
            throw new IllegalArgumentException("Illegal orientation: " + orientation);
        }

        this.orientation = orientation;

        // The button must exist before it is added, because addImpl tells it apart from the
        // rollable by identity. Otherwise it would be taken as the rollable and put in the center.
        rollButton = new PToggleButton();
        setRollButtonImages(orientation);
        rollButton.setRequestFocusEnabled(false);
        rollButton.setFocusTraversable(false);
        rollButton.addActionListener(this);

        // This goes through addImpl's roll-button branch, so the orientation's constraint is used
        // as given.
        add(rollButton, BorderLayout.getConstraint(orientation));
        // With a null rollable nothing changes and no ROLLABLE_CHANGED event fires, because the
        // field is already null.
        setRollable(rollable);
    }

    /**
     * Sets the roll button images according to the specified orientation.
     *
     * @param orientation the orientation of the roll button
     */
    protected void setRollButtonImages(int orientation) {
        // 1 is top, 2 is left, 3 is bottom and 4 is right. Any other value leaves the current
        // images in place.
        switch (orientation) {
        case 1:
            rollButton.setBackgroundImage(LookAndFeel.getLFImage("PRollButton.Unpressed.Top"));
            rollButton.setPressedBackgroundImage(LookAndFeel.getLFImage("PRollButton.Pressed.Top"));
            break;

        case 4:
            rollButton.setBackgroundImage(LookAndFeel.getLFImage("PRollButton.Unpressed.Right"));
            rollButton.setPressedBackgroundImage(LookAndFeel.getLFImage("PRollButton.Pressed.Right"));
            break;

        case 3:
            rollButton.setBackgroundImage(LookAndFeel.getLFImage("PRollButton.Unpressed.Bottom"));
            rollButton.setPressedBackgroundImage(LookAndFeel.getLFImage("PRollButton.Pressed.Bottom"));
            break;

        case 2:
            rollButton.setBackgroundImage(LookAndFeel.getLFImage("PRollButton.Unpressed.Left"));
            rollButton.setPressedBackgroundImage(LookAndFeel.getLFImage("PRollButton.Pressed.Left"));

        default:
            break;
        }
    }

    /**
     * Returns the rollable component of the roll panel.
     *
     * @return the rollable component of the roll panel
     */
    public PComponent getRollable() {
        return rollable;
    }

    /**
     * Sets the rollable component of the roll panel.
     *
     * @param rollable the rollable component of the roll panel
     */
    public void setRollable(PComponent rollable) {
        // Routed through addImpl so setRollable and a plain add share one path. The constraint is
        // always "Center", whatever the caller wants.
        addImpl(rollable, "Center", -1);
    }

    /**
     * Performs the addition of components to this container.
     * </p>
     * This implementation stores a reference to the added component
     * so that it could be easily rolled.
     *
     * @param comp the component to be added
     * @param constraints an object expressing the layout constraints for this component
     * @param index the position in the container's list at which to insert the component,
     *          where <code>-1</code> means insert the component at the end
     *
     * @see com.zalnoren.mgui.PContainer#addImpl(com.zalnoren.mgui.PComponent, Object, int)
     */
    protected void addImpl(PComponent comp, Object constraints, int index) {
        // The roll button keeps the constraints and index it was given. Any other component
        // replaces the rollable and is always placed at "Center" at the end. Adding the current
        // rollable again does nothing and fires no event.
        if (comp == rollButton) {
            super.addImpl(comp, constraints, index);
        } else if (rollable != comp) {
            if (rollable != null) {
                // The old rollable is taken out first so the center holds one rollable at a time.
                remove(rollable);
            }

            // A null argument only clears the rollable.
            if (comp != null) {
                super.addImpl(comp, "Center", -1);
            }

            PComponent oldRollable = rollable;
            rollable = comp;

            // Fired after the field is updated, so listeners calling getRollable see the new
            // component.
            firePropertyChange(ROLLABLE_CHANGED, oldRollable, rollable);

            revalidate();
            repaint();
        }
    }

    /* JavaDoc comment is copied from the overridden method */
    public void remove(int index) {
        // Looked up before removal, since the index no longer points at it afterwards.
        PComponent comp = getComponent(index);
        super.remove(index);

        // Keeps the rollable field from pointing at a component that is no longer a child.
        // Removing the roll button leaves it as it is.
        rollable = comp == rollable ? null : rollable;
    }

    /* JavaDoc comment is copied from the overridden method */
    public void removeAll() {
        // This also removes the roll button. The rollable is cleared without a ROLLABLE_CHANGED
        // event.
        super.removeAll();
        rollable = null;
    }

    /**
     * Returns the orientation of the roll panel.
     *
     * @return the orientation of the roll panel
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the orientation of the roll panel.
     *
     * @param orientation the orientation of the roll panel
     */
    public void setOrientation(int orientation) {
        // Setting the current value is a no-op and is never checked, so it cannot throw.
        if (this.orientation != orientation) {
            if (orientation != 1 && orientation != 2 &&
                orientation != 3 && orientation != 4)
            {
                throw new IllegalArgumentException("Illegal orientation: " + orientation);
            }

            int oldOrientation = this.orientation;
            this.orientation = orientation;

            // The button is removed and added again so the layout picks up the new BorderLayout
            // constraint. Images are swapped before it reappears.
            remove(rollButton);
            setRollButtonImages(orientation);

            add(rollButton, BorderLayout.getConstraint(orientation));
            firePropertyChange(ORIENTATION_CHANGED, oldOrientation, orientation);
        }
    }

    /**
     * Looks whether the panel is rolled.
     *
     * @return <code>true</code> if the panel is rolled, <code>false</code>
     *      otherwise
     */
    public boolean isRolled() {
        return rolled;
    }

    /**
     * Rolls or unrolls this roll panel. The default action is to call this
     * method with <code>(!isRolled())</code> after the roll button is pressed
     * and released.
     *
     * @param b <code>true</code> if you want the panel to be rolled and
     *      <code>false</code> otherwise
     */
    public void setRolled(boolean b) {
        // No-op when unchanged, so no event fires.
        if (rolled != b) {
            boolean oldRolled = rolled;
            rolled = b;

            // Keeps the toggle button's state in step when rolling is set from code.
            rollButton.setSelected(rolled);

            firePropertyChange(ROLLED_CHANGED, oldRolled, rolled);

            revalidate();
            repaint();
        }
    }

    /**
     * Overridden to return <code>true</code>, which specifies that this panel
     * controls the size of its children by itself.
     *
     * @return <code>true</code> to indicate that the size of the children is
     *      controlled by this container and <code>false</code> otherwise
     */
    public boolean getControlsChildSizes() {
        return true;
    }

    /**
     * Overridden to return an empty size when the rollable component is rolled
     * and <code>null</code> otherwise.
     *
     * @return returns an empty dimension if the component parameter is the
     *      rollable component and it is rolled and <code>null</code> otherwise
     */
    public Dimension getChildSizeFor(PComponent c, Object constraints, boolean hint) {
        // A 0x0 size for the rolled rollable is what collapses it. Null leaves the child's size to
        // the layout.
        return rolled && c == rollable
            ? Dimension.getDimension(0,0) : null;
    }

    /* JavaDoc comment is copied from the implemented method */
    public void actionPerformed(ActionEvent e) {
        // Only this panel's own roll button toggles the state.
        if (e.getSource() == rollButton) {
            setRolled(!isRolled());
        }
    }
}
