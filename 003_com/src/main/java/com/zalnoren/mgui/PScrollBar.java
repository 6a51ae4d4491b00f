package com.zalnoren.mgui;

import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.gfx.Rectangle;

/**
 * The component for scrolling either horizontally or vertically.
 * It consists of increment and decrement buttons and a line slider.
 * You can drag the thumb between the buttons to scroll the
 * area continuously. The line slider's size represents that proportion of
 * the total scrollable area that is visible to the user.
 * The line slider is made both smaller and larger depending on the length of
 * the area that you're scrolling and the amount displayed.
 */
public class PScrollBar extends PComponent implements ChangeListener {
    /**
     * The property that refers to the <code>orientation</code> property change.
     *
     * @see PropertyChangeListener
     */
    public static final String ORIENTATION = "orientation";
    /**
     * The property that refers to the <code>model</code> property change.
     */
    public static final String MODEL = "model";
    /**
     * The property that refers to the <code>unitIncrement</code> property change.
     */
    public static final String UNIT_INCREMENT = "unitIncrement";
    /**
     * The property that refers to the <code>blockIncrement</code> property change.
     */
    public static final String BLOCK_INCREMENT = "blockIncrement";
    /**
     * The property that refers to the <code>maximum</code> property change.
     */
    public static final String MAXIMUM = "maximum";
    /**
     * The property that refers to the <code>minimum</code> property change.
     */
    public static final String MINIMUM = "minimum";
    /**
     * The property that refers to the <code>value</code> property change.
     */
    public static final String VALUE = "value";
    /**
     * The property that refers to the <code>valueIsAdjusting</code>
     * property change.
     */
    public static final String VALUE_IS_ADJUSTING = "valueIsAdjusting";
    /**
     * The property that refers to the <code>visibleAmount</code>
     * property change.
     */
    public static final String VISIBLE_AMOUNT = "visibleAmount";
    /**
     * There is only one event id for this class.
     */
    public static final int VALUE_CHANGED = 0;
    /**
     * The event id for this class.
     *
     * @see #fireStateChanged
     */
    public static final int TRACK_EVENT = 0;
    /** The model of this scroll bar. */
    protected BoundaryModel model;
    /** The orientation of this scroll bar. */
    protected int orientation;
    /** The unit increment of this scroll bar. */
    protected int unitIncrement;
    /** The block increment of this scroll bar. */
    protected int blockIncrement;
    /** Specifies whether to check for viewport. */
    protected boolean checkForViewport;
    /**
     * Specifies whether the user has changed the unit increment of this
     * scroll bar.
     */
    protected boolean unitIncrementSet;
    /**
     * Specifies whether the user has changed the block increment of this
     * scroll bar.
     */
    protected boolean blockIncrementSet;

    /**
     * Checks whether the orientation of the scroll bar is a valid one.
     *
     * @param orientation the orientation to be checked
     */
    private void checkOrientation(int orientation) {
        // Only 0 and 1 are valid. 1 is the vertical orientation used by the no-argument
        // constructor and measured by height in getBlockIncrement.
        if (orientation != 1 && orientation != 0) {
            throw new IllegalArgumentException("Orientation must be:" +
                    " HORIZONTAL/VERTICAL");
        }
    }

    /**
     * Creates a scroll bar.
     *
     * @param orientation the orientation of the wanted scroll bar
     *
     * @see #HORIZONTAL
     * @see #VERTICAL
     * @see #PScrollBar(int, int, int, int, int, boolean)
     */
    public PScrollBar(int orientation) {
        // Value 0, extent 10, range 0 to 100, and the increments are not taken from a viewport.
        this(orientation, 0, 10, 0, 100, false);
    }

    /**
     * Creates a scroll bar with an orientation of <i>vertical</i>.
     *
     * @see #PScrollBar(int)
     */
    public PScrollBar() {
        this(1);
    }

    /**
     * Creates a scroll bar.
     *
     * @param value the value
     * @param orientation the orientation of the wanted scroll bar
     * @param extent the extent of the wanted scroll bar
     * @param min minimum value
     * @param max maximum value
     *
     * @see #HORIZONTAL
     * @see #VERTICAL
     */
    public PScrollBar(int orientation, int value, int extent, int min,
                      int max, boolean checkForViewport) {
        checkOrientation(orientation);

        // These start values do not set the user-set flags, so with checkForViewport the
        // viewport's increments take over. An extent of 0 gives a block increment of 1.
        unitIncrement = 6;
        blockIncrement = extent == 0 ? 1 : extent;

        this.checkForViewport = checkForViewport;

        this.orientation = orientation;
        model = new BoundaryModelImpl(value, extent, min, max);
        // Model changes come back through stateChanged and are passed on to this bar's own
        // listeners.
        model.addChangeListener(this);

        // Called last so the UI finds the orientation and model already set.
        updateUI();
    }

    public boolean isOpaque() {
        boolean retValue = super.isOpaque();
        if (retValue) {
            for (int counter = getComponentCount() - 1; counter >= 0; counter--) {
                if (!getComponent(counter).isOpaque()) {
                    return true;
                }
            }
            return retValue;
        }
        return retValue;
    }

    /* JavaDoc comment is copied from the overridden method */
    public void updateUI() {
        super.updateUI();
        setUI(LookAndFeel.getLFUI(this));
    }

    /* JavaDoc comment is copied from the overridden method */
    public String getUIKey() {
        // The key is set on first use and reused after that.
        return uiKey == null ? (uiKey = "ScrollBarUI") : uiKey;
    }

    /**
     * Gets the scroll bar's orientation.
     *
     * @return the orientation of the scroll bar
     *
     * @see #setOrientation
     * @see #HORIZONTAL
     * @see #VERTICAL
     */
    public int getOrientation() {
        return orientation;
    }

    /**
     * Sets the scroll bar's orientation to either VERTICAL or HORIZONTAL.
     *
     * @param orientation the orientation of the scroll bar
     *
     * @see #getOrientation
     * @see #HORIZONTAL
     * @see #VERTICAL
     */
    public void setOrientation(int orientation) {
        if (orientation != this.orientation) {
            checkOrientation(orientation);
            int old = this.orientation;
            this.orientation = orientation;
            firePropertyChange(ORIENTATION, old, orientation);
            revalidate();
        }
    }

    /**
     * Gets the model that handles all of the integers
     * that specify the scroll bar's state.
     *
     * @return the scroll bar's model
     */
    public BoundaryModel getModel() {
        return model;
    }

    /**
     * Gets the scroll bar's unit increment.
     *
     * @return unit increment that determines how much the
     *         scroll will be scrolled after clicking one of the increment
     *         buttons
     *
     * @see #setUnitIncrement
     */
    public int getUnitIncrement() {
        // With checkForViewport set, the parent must be a PScrollPane. Any other parent throws
        // ClassCastException, and having no parent throws NullPointerException.
        if (checkForViewport && !unitIncrementSet) {
            PViewport viewport =
                    ((PScrollPane) getParent()).getViewport();
            if (viewport != null && viewport.getView() instanceof Scrollable) {
                Scrollable view = (Scrollable) viewport.getView();

                Rectangle viewRect = viewport.getViewRect();
                int increment = view.getScrollableUnitIncrement(viewRect, getOrientation());
                // The view rectangle comes from a pool and is handed back once the increment is
                // read.
                Recycler.recycle(viewRect);
                return increment;
            }
        }
        return unitIncrement;
    }

    /**
     * Gets the scroll bar's block increment.
     *
     * @return block increment that determines how much the scroll
     *         will be scrolled after clicking on the scroll bar track
     *
     * @see #setBlockIncrement
     */
    public int getBlockIncrement() {
        if (checkForViewport && !blockIncrementSet) {
            PViewport viewport =
                    ((PScrollPane) getParent()).getViewport();
            if (viewport != null) {
                if (viewport.getView() instanceof Scrollable) {
                    Scrollable view = (Scrollable) viewport.getView();
                    Rectangle viewRect = viewport.getViewRect();

                    int increment = view.getScrollableBlockIncrement(viewRect, getOrientation());
                    Recycler.recycle(viewRect);
                    return increment;
                } else {
                    // A view that is not Scrollable scrolls by the whole visible extent. A
                    // vertical bar over a 300x120 extent moves by 120.
                    return getOrientation() == 1
                            ? viewport.getExtentSize().height
                            : viewport.getExtentSize().width;
                }
            }
        }
        return blockIncrement;
    }

    /**
     * Sets the scroll bar's unit increment.
     *
     * @param unitIncrement determines how much
     *          the scroll bar will be scrolled after clicking one of the
     *          increment buttons
     *
     * @see #getUnitIncrement
     */
    public void setUnitIncrement(int unitIncrement) {
        if (unitIncrement != this.unitIncrement) {
            // Values below 1 are stored as 0 and clear the user-set flag, so the viewport's value
            // is used again. Without a viewport the getter then returns 0.
            if (unitIncrement < 1) {
                this.unitIncrementSet = false;
                this.unitIncrement =  0;
            } else {
                this.unitIncrementSet = true;
                this.unitIncrement = unitIncrement;
            }
            repaint();
        }
    }

    /**
     * Sets the scroll bar's block increment.
     *
     * @param blockIncrement determine how much the scroll bar will be
     *        scrolled after clicking on the scroll bar track
     *
     * @see #getBlockIncrement
     */
    public void setBlockIncrement(int blockIncrement) {
        if (blockIncrement != this.blockIncrement) {
            // Same rule as setUnitIncrement. Below 1 is stored as 0 and the viewport's value is
            // used again.
            if (blockIncrement < 1) {
                this.blockIncrementSet = false;
                this.blockIncrement =  0;
            } else {
                this.blockIncrementSet = true;
                this.blockIncrement = blockIncrement;
            }
            repaint();
        }
        repaint();
    }

    /**
     * Gets the scroll bar's current value which is determined by
     * the scroll bar's minimum and maximum values and the location of
     * the line slider. When the user moves the scroll thumb up
     * to the minimum position, the scroll bar's value is equal to the scroll
     * bar's minimum value. If the user moves the scroll thumb down to the
     * maximum position, value will be equal to
     * getMaximum() - {@link #getVisibleAmount()}
     *
     * @return an integer representing the current scroll bar value
     *
     * @see #setValues
     */
    public int getValue() {
        return model.getValue();
    }

    /**
     * Sets the scroll bar's current value. This method actually sets the
     * value of the scroll bar's model, since the line slider's position is
     * determined by a {@link BoundaryModel}.
     * The <code>model</code>'s project of maintaining a <code>value</code>
     * that can range from minimum to
     * ({@link #getMaximum() maximum - {@link #getVisibleAmount() visibleAmount})
     * restricts the scroll bar thumb
     * to the region bounded by the left and right buttons.
     *
     * @param value scroll bar's current value to set
     *
     * @see #getValue
     * @see #setValues
     * @see BoundaryModel
     */
    public void setValue(int value) {
        // The old value is read before the change. The event carries the argument as passed, not a
        // value read back from the model.
        int old = model.getValue();
        model.setValue(value);
        firePropertyChange(VALUE, old, value);
    }

    /**
     * Gets the scroll bar's visible amount
     *
     * @return a number that represents the proportion of the total scroll
     *         range that is currently visible
     *
     * @see #setVisibleAmount
     */
    public int getVisibleAmount() {
        return model.getExtent();
    }

    /**
     * The scroll bar uses the visible amount to determine the
     * line slider's size: the ratio of
     * visibleAmount to the
     * range between minimum and maximum determines
     * how long the line slider should be.
     *
     * @param visibleAmount current visible amount of the proportion of the total scroll
     *
     * @see #getVisibleAmount
     */
    public void setVisibleAmount(int visibleAmount) {
        // The event carries the argument as passed, not a value read back from the model.
        int old = model.getExtent();
        model.setExtent(visibleAmount);
        firePropertyChange(VISIBLE_AMOUNT, old, visibleAmount);
    }

    /**
     * Gets the scroll bar's minimum value. The minimum value is
     * the scroll bar's smallest value for the line slider. When the user
     * moves the scroll bar thumb to this position, the scroll bar's
     * value will be equal to the minimum value.
     *
     * @return an integer representing the scroll bar's minimum value
     *
     * @see #setMinimum
     */
    public int getMinimum() {
        return model.getMin();
    }

    /**
     * The <code>minimum</code> field describes the minimum value of the
     * scroll bar slide bar.
     * The minimum value is the scroll bar's smallest value for
     * the line slider.
     *
     * @param minimum an integer representing the scroll bar's minimum value
     *
     * @see #getMinimum
     */
    public void setMinimum(int minimum) {
        int old = model.getMin();
        model.setMin(minimum);
        firePropertyChange(MINIMUM, old, minimum);
    }

    /**
     * Gets the scroll bar's maximum value. The maximum value is the
     * scrollable range's largest value.
     *
     * @return an integer representing the scroll bar's maximum value
     *
     * @see #setMaximum
     */
    public int getMaximum() {
        return model.getMax();
    }

    /**
     * The <code>maximum</code> field describes the maximum value
     * of the slide bar.
     * The maximum value is the scroll bar's largest value for the
     * scrollable range.
     *
     * @param maximum an integer representing the scroll bar's maximum value
     *
     * @see #getMaximum
     */
    public void setMaximum(int maximum) {
        int old = model.getMax();
        model.setMax(maximum);
        firePropertyChange(MAXIMUM, old, maximum);
    }

    /**
     * Gets the scroll bar's valueIsAdjusting attribute.
     *
     * @return a boolean representing the underlying model's valueIsAdjusting attribute
     *
     * @see #setValueIsAdjusting
     */
    public boolean getValueIsAdjusting() {
        return model.isAdjusting();
    }

    /**
     * Sets the scroll bar's valueIsAdjusting attribute.
     *
     * @param valueIsAdjusting specifies whether the value is changing
     *
     * @see #getValueIsAdjusting
     */
    public void setValueIsAdjusting(boolean valueIsAdjusting) {
        boolean old = model.isAdjusting();
        // All four range values are passed back unchanged, so only the adjusting flag changes.
        model.setRangeProperties(model.getValue(), model.getExtent(),
                model.getMin(), model.getMax(),
                valueIsAdjusting);
        firePropertyChange(VALUE_IS_ADJUSTING, old, valueIsAdjusting);
    }

    /**
     * Sets the scroll bar's four properties simultaneously:
     * value, visibleAmount, minimum
     * and maximum.
     *
     * @param newValue an integer giving the current value
     * @param newExtent an integer giving the visible amount or extent
     * @param newMin an integer giving the minimum value
     * @param newMax an integer giving the maximum value
     *
     * @see #setValue
     * @see #setVisibleAmount
     * @see #setMinimum
     * @see #setMaximum
     */
    public void setValues(int newValue, int newExtent, int newMin, int newMax) {
        // None of this class's property change events fire here. Listeners learn of the change
        // only through the model's change notification.
        model.setRangeProperties(newValue, newExtent, newMin, newMax,
                getModel().isAdjusting());
    }

    /**
     * Adds a listener to receive {@link ChangeEvent}s when
     * the state of this scroll bar has changed.
     *
     * @param l the <code>ChangeListener</code> that is to be notified
     *
     * @see #removeChangeListener
     */
    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    /**
     * Removes a <code>ChangeListener</code> from this scroll bar.
     *
     * @param l the <code>ChangeListener</code> to remove
     *
     * @see #fireStateChanged
     * @see #addChangeListener
     */
    public void removeChangeListener(ChangeListener l) {
        listenerList.remove(ChangeListener.class, l);
    }

    /**
     * Notifies the registered change listeners about a change of this
     * scroll bar.
     *
     * @param eventID eventID the ID of the event
     * @param orientation the orientation of scroll bar
     * @param delta the value passed with the event
     */
    protected void fireStateChanged(int eventID, int orientation, int delta) {
        Object[] listeners = listenerList.getListenerList();
        ChangeEvent e = new ChangeEvent(this, eventID, orientation, delta);

        // The array holds (class, listener) pairs. It is walked from the end, so the last
        // registered listener is called first, and entries of other types are skipped.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == null ||
                    listeners[i] != ChangeListener.class) {
                continue;
            }
            // A listener that throws does not stop the rest. Its error is logged only when
            // Env.DEBUG is set.
            try {
                ((ChangeListener) listeners[i + 1]).stateChanged(e);
            } catch (Throwable t) {
                if (Env.DEBUG) {
                    PGUIUtilities.log(1, "", t);
                }
            }
        }
    }

    /* JavaDoc comment is copied from the implemented method */
    public void stateChanged(ChangeEvent e) {
        // Every model change is passed on as TRACK_EVENT with orientation 0 and the current value
        // as the delta.
        fireStateChanged(TRACK_EVENT, 0, getValue());
    }

    /**
     * Children such as the increment and decrement buttons follow this bar's enabled state.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        int compCount = getComponentCount();
        for (int i = 0; i < compCount; i++) {
            PComponent c = getComponent(i);
            c.setEnabled(enabled);
        }
    }

    public void dispose() {
        // A second call does nothing.
        if (isDisposed()) {
            return;
        }

        if (model != null) {
            // Stops the model, which may outlive this bar, from calling back into it.
            model.removeChangeListener(this);
        }

        super.dispose();

        // Cleared after super.dispose, so the model is still set while the superclass disposes.
        model = null;
    }
}
