package com.zalnoren.mgui.ui.impl;

import com.zalnoren.mgui.FocusManager;
import com.zalnoren.mgui.KeyStroke;
import com.zalnoren.mgui.LookAndFeel;
import com.zalnoren.mgui.PComponent;
import com.zalnoren.mgui.PGUIConstants;
import com.zalnoren.mgui.PGUIUtilities;
import com.zalnoren.mgui.PSlider;
import com.zalnoren.mgui.Recycler;
import com.zalnoren.mgui.Timer;
import com.zalnoren.mgui.event.ActionEvent;
import com.zalnoren.mgui.event.ActionListener;
import com.zalnoren.mgui.event.ChangeEvent;
import com.zalnoren.mgui.event.ChangeListener;
import com.zalnoren.mgui.event.FocusEvent;
import com.zalnoren.mgui.event.FocusListener;
import com.zalnoren.mgui.event.KeyEvent;
import com.zalnoren.mgui.event.MouseEvent;
import com.zalnoren.mgui.event.MouseListener;
import com.zalnoren.mgui.event.MouseMotionListener;
import com.zalnoren.mgui.event.PropertyChangeEvent;
import com.zalnoren.mgui.event.PropertyChangeListener;
import com.zalnoren.mgui.gfx.Color;
import com.zalnoren.mgui.gfx.Dimension;
import com.zalnoren.mgui.gfx.Font;
import com.zalnoren.mgui.gfx.Graphics;
import com.zalnoren.mgui.gfx.Image;
import com.zalnoren.mgui.gfx.Insets;
import com.zalnoren.mgui.gfx.Rectangle;
import com.zalnoren.mgui.ui.ComponentUI;
import com.zalnoren.mgui.ui.ComponentUIImpl;
import com.zalnoren.mgui.ui.SliderUI;

/**
 * <code>SliderUIImpl</code> is the default UI of the <code>PSlider</code>.
 */
public class SliderUIImpl extends ComponentUIImpl implements SliderUI,
        PGUIConstants, FocusListener, PropertyChangeListener, ChangeListener,
        MouseListener, MouseMotionListener, ActionListener {

    /**
     * This field holds the slider.
     */
    protected PSlider slider;

    /**
     * This field holds a slider timer.
     */
    protected Timer timer;

    /**
     * This field holds the slider font.
     */
    protected Font sliderFont;

    /**
     * This is a helper field that contains a union rectangle. It is used by the
     * paint operations.
     */
    protected Rectangle unionRect = null;

    /**
     * This field holds a border insets.
     */
    protected Insets focusInsets = null;

    /**
     * This field holds the slider thumb bounds.
     */
    protected Rectangle thumbRect = null;

    /**
     * This field holds the slider track bounds.
     */
    protected Rectangle trackRect = null;

    /**
     * Used as the constants that indicate the direction (positive) in which the
     * slider can be moved.
     */
    public static final int POSITIVE = 1;

    /**
     * Used as the constants that indicate the direction (negative) in which the
     * slider can be moved.
     */
    public static final int NEGATIVE = -1;

    /**
     * Used as the constants that indicate the edge (minimal) to which the
     * slider can be moved.
     */
    public static final int MINIMUM = -5;

    /**
     * Used as the constants that indicate the edge (maximal) to which the
     * slider can be moved.
     */
    public static final int MAXIMUM = 5;

    /**
     * This field holds the command string positive, which is used as an action
     * command for the slider actions.
     */
    public static final String POSITIVE_CMD = "PSlider.PositiveScroll";

    /**
     * This field holds the command string negative, which is used as an action
     * command for the slider actions.
     */
    public static final String NEGATIVE_CMD = "PSlider.NegativeScroll";

    /**
     * This field holds the command string maximum, which is used as an action
     * command for the slider actions.
     */
    public static final String MAXIMUM_CMD = "PSlider.MaximumScroll";

    /**
     * This field holds the command string minimum, which is used as an action
     * command for the slider actions.
     */
    public static final String MINIMUM_CMD = "PSlider.MinimumScroll";

    /**
     * This field holds a dragging state.
     */
    protected boolean isDragging = false;

    /**
     * This field holds a track highlight color.
     */
    protected Color trackHighlightColor;

    /**
     * This field holds a thumb color.
     */
    protected Color thumbColor;

    /**
     * This field holds the color of the slider track.
     */
    protected Color trackColor;

    /**
     * This field holds the color applied inside the buffers at the
     * left and right track ends.
     */
    private Color bufferColor;

    /**
     * This field holds a tick's positions.
     */
    private int[] tickPositions;

    /**
     * This field hold vertical beffers colors.
     */
    private Color[] vertColors;

    /**
     * This field holds horizontal beffers colors.
     */
    private Color[] horColors;

    /**
     * This field holds the track's outer edge color.
     */
    private Color lightEdgeColor;

    /**
     * This field holds the thumb outer edge color.
     */
    private Color lightEdgeColorDarker;

    /**
     * This field holds the color of the thumb and track edges in a disabled
     * slider.
     */
    private Color darkEdgeColor;

    /**
     * This field holds the focused slider color.
     */
    private Color focusColor;

    /**
     * This field holds the slider margins.
     */
    protected Insets margins;

    /**
     * This field holds the slider's track image.
     */
    protected Image trackImage;

    /**
     * This field holds the slider's thumb image.
     */
    protected Image thumbImage;

    /**
     * This field holds an offset used by the slider runtime algorithm.
     */
    protected transient int offset;

    /**
     * This field holds an x-coordinate of the mouse.
     */
    protected transient int currentMouseX;

    /**
     * This field holds an y-coordinate of the mouse.
     */
    protected transient int currentMouseY;

    /**
     * This field holds the direction in which the timer moves the slider.
     */
    protected int direction = POSITIVE;

    /**
     * This field holds the repetitive block increment definition.
     */
    protected boolean useBlockIncrement = false;

    /**
     * This field holds whether the focus should be painted or not.
     */
    protected boolean isFocusPainted = LookAndFeel.getLFBoolean("Defaults", "Focus Painted");

    /**
     * Creates <code>SliderUIImpl</code> object.
     * @param c The component for which the <code>SliderUI</code>
     * should be created.
     * @return The created object.
     */
    public static ComponentUI createUI(PComponent c) {
        // A new delegate per slider, because it holds per-slider state such as the thumb rectangle
        // and the timer.
        return new SliderUIImpl();
    }

    /**
     * Called to install this <code>ComponentUI</code> for specified
     * <code>PComponent</code>.
     * @see com.zalnoren.mgui.ui.ComponentUI#installUI(PComponent)
     * @param c <code>PComponent</code> to install UI delegate for.
     */
    public void installUI(PComponent c) {
        // Defaults come first, because evaluateThumbLocation needs focusInsets, margins and
        // thumbRect from installDefaults.
        slider = (PSlider) c;
        installDefaults(c);
        installListeners(c);
        installKeyboardActions(c);
        evaluateThumbLocation();
    }

    /**
     * Called to uninstall this <code>ComponentUI</code> for specified
     * <code>PComponent</code>.
     * @see com.zalnoren.mgui.ui.ComponentUI#uninstallUI(PComponent)
     * @param c <code>PComponent</code> to uninstall UI delegate for.
     */
    public void uninstallUI(PComponent c) {
        // Reverse of installUI. Listeners go before the defaults, so no event reaches the
        // rectangles after they are recycled.
        uninstallKeyboardActions(c);
        uninstallListeners(c);
        uninstallDefaults(c);
    }

    /**
     * Installs default values of the PROPERTIES to the component.
     * @param c the component to install the defaults.
     */
    protected void installDefaults(PComponent c) {
        // this installs a specific font!!
        // if not default set needed then the font has been set by the user
        if (slider.isDefaultSetNeeded()) {
            slider.setOpaque(false);
            sliderFont = LookAndFeel.getLFFont("Defaults", "Font");
            slider.setFont(sliderFont);
        } else {
            slider.setDefaultSetNeeded(true);
            sliderFont = slider.getFont();
        }
        // set default values for the slider
        slider.setTrackSize(LookAndFeel.getLFInt("PSlider", "Track size"));
        slider.setTickSize(LookAndFeel.getLFInt("PSlider", "Tick size"));
        slider.setThumbSize(LookAndFeel.getLFInt("PSlider", "Thumb size"));
        slider.setBackground(LookAndFeel.getLFColor("Defaults", "Background"));
        slider.setForeground(LookAndFeel.getLFColor("Defaults", "Foreground"));
        thumbColor = LookAndFeel.getLFColor("PSlider", "Thumb color");
        trackColor = LookAndFeel.getLFColor("PSlider", "Track color");
        trackHighlightColor = LookAndFeel.getLFColor("PSlider", "Track highlight color");

        //set additional look and feel related colors
        Color c1 = slider.getBackground();
        // These three colours are derived here and owned by this delegate, so uninstallDefaults
        // recycles them. Colours taken from LookAndFeel are only dropped.
        lightEdgeColor = c1.brighter();
        lightEdgeColorDarker = lightEdgeColor.darker();
        darkEdgeColor = c1.darker();

        focusColor = LookAndFeel.getLFColor("Defaults", "Focus");
        // The focus rectangle in paintFocus is drawn 2 px inside these 3 px insets.
        focusInsets = Insets.getInsets(3, 3, 3, 3);
        slider.setFocusBorder(FocusManager.getShared().getFocusBorder());
        margins = Insets.getInsets(LookAndFeel.getLFInt("PSlider.Margins", "Top"),
                                    LookAndFeel.getLFInt("PSlider.Margins", "Left"),
                                    LookAndFeel.getLFInt("PSlider.Margins", "Bottom"),
                                    LookAndFeel.getLFInt("PSlider.Margins", "Right"));
        // Pooled rectangles; uninstallDefaults returns them, and painting needs them to be
        // installed.
        thumbRect = Rectangle.getRectangle(0, 0, 0, 0);
        trackRect = Rectangle.getRectangle(0, 0, 0, 0);
        unionRect = Rectangle.getRectangle(0, 0, 0, 0);
        recalculateTickPositions();

        thumbImage = slider.getThumbImage();
        if (thumbImage == null || thumbImage.isLFDependent()) {
            thumbImage = LookAndFeel.getLFImage(isHorizontal()
                                        ? "PSlider.HorizontalThumb"
                                        : "PSlider.VerticalThumb");
            if (thumbImage != null && !thumbImage.isLFDependent()) {
                thumbImage.setLFDependent(true);
            }
            slider.setThumbImage(thumbImage);
        }
        trackImage = slider.getTrackImage();
        if (trackImage == null || trackImage.isLFDependent()) {
            trackImage = LookAndFeel.getLFImage(isHorizontal()
                                        ? "PSlider.HorizontalTrack"
                                        : "PSlider.VerticalTrack");
            if (trackImage != null && !trackImage.isLFDependent()) {
                trackImage.setLFDependent(true);
            }
            slider.setTrackImage(trackImage);
        }
    }

    public static int counter = 0;

    /**
     * Uninstalls default values of the PROPERTIES to the component.
     * @param c the component to uninstall the defaults.
     */
    protected void uninstallDefaults(PComponent c) {
        thumbColor = null;
        trackColor = null;
        trackHighlightColor = null;
        if (lightEdgeColor != null) {
            Color.recycle(lightEdgeColor);
            lightEdgeColor = null;
        }
        if (lightEdgeColorDarker != null) {
            Color.recycle(lightEdgeColorDarker);
            lightEdgeColorDarker = null;
        }
        if (darkEdgeColor != null) {
            Color.recycle(darkEdgeColor);
            darkEdgeColor = null;
        }
        if (margins != null) {
            Recycler.recycle(margins);
        }
        margins = null;
        if (thumbRect != null) {
            Recycler.recycle(thumbRect);
        }
        thumbRect = null;
        if (trackRect != null) {
            Recycler.recycle(trackRect);
        }
        trackRect = null;
        if (unionRect != null) {
            Recycler.recycle(unionRect);
        }
        unionRect = null;
        tickPositions = null;
        // Only images supplied by the look and feel, or absent ones, are cleared from the slider;
        // other images stay on it.
        if (thumbImage == null || thumbImage.isLFDependent()) {
            slider.setThumbImage(null);
        }
        if (trackImage == null || trackImage.isLFDependent()) {
            slider.setTrackImage(null);
        }
        if (focusInsets != null) {
            Recycler.recycle(focusInsets);
        }
        focusInsets = null;
        trackImage = null;
        thumbImage = null;
    }

    /**
     * Install the listeners to the component.
     * @param c the component to install the listeners.
     */
    protected void installListeners(PComponent c) {
        // create auto init timer with initial delay equal to 300 milliseconds
        timer = new Timer(60, this);
        timer.setInitialDelay(300);

        slider.getModel().addChangeListener(this);
        slider.addMouseListener(this);
        slider.addMouseMotionListener(this);
        slider.addPropertyChangeListener(this);
        slider.addFocusListener(this);
    }

    /**
     * Uninstall the listeners to the component.
     * @param c the component to uninstall the listeners.
     */
    protected void uninstallListeners(PComponent c) {
        slider.removeMouseListener(this);
        slider.removeMouseMotionListener(this);
        slider.removePropertyChangeListener(this);
        slider.removeFocusListener(this);
        slider.getModel().removeChangeListener(this);
        // Stopped before release so no pending tick moves the slider after uninstall.
        timer.stop();
        timer = null;
    }

    /**
     * Install the keyboard actions to the component.
     * Key codes: 37 left, 38 up, 39 right, 40 down, 36 home, 35 end.
     * @param c the component to install the keyboard actions.
     */
    protected void installKeyboardActions(PComponent c) {
        if (isHorizontal()) {
            slider.registerKeyboardAction(
                this,
                POSITIVE_CMD,
                KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0),
                PComponent.WHEN_FOCUSED);
            slider.registerKeyboardAction(
                this,
                NEGATIVE_CMD,
                KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0),
                PComponent.WHEN_FOCUSED);
        } else {
            // On a vertical slider up moves toward the minimum and down toward the maximum.
            slider.registerKeyboardAction(
                this,
                NEGATIVE_CMD,
                KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0),
                PComponent.WHEN_FOCUSED);
            slider.registerKeyboardAction(
                this,
                POSITIVE_CMD,
                KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0),
                PComponent.WHEN_FOCUSED);
        }
        slider.registerKeyboardAction(
            this,
            MINIMUM_CMD,
            KeyStroke.getKeyStroke(36, 0),
            PComponent.WHEN_FOCUSED);
        slider.registerKeyboardAction(
            this,
            MAXIMUM_CMD,
            KeyStroke.getKeyStroke(35, 0),
            PComponent.WHEN_FOCUSED);
    }

    /**
     * Uninstall the keyboard actions to the component.
     * @param c the component to uninstall the keyboard actions.
     */
    protected void uninstallKeyboardActions(PComponent c) {
        // All six strokes are removed whatever the orientation, so a changed orientation leaves no
        // stale arrow binding.
        slider.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_LEFT, 0));
        slider.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_RIGHT, 0));
        slider.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_UP, 0));
        slider.unregisterKeyboardAction(KeyStroke.getKeyStroke(KeyEvent.M_VK_DOWN, 0));
        slider.unregisterKeyboardAction(KeyStroke.getKeyStroke(36, 0));
        slider.unregisterKeyboardAction(KeyStroke.getKeyStroke(35, 0));
    }

    /**
     * @see FocusListener#focusLost(FocusEvent)
     */
    public void focusLost(FocusEvent e) { slider.repaint(); }

    /**
     * @see FocusListener#focusGained(FocusEvent)
     */
    public void focusGained(FocusEvent e) {    slider.repaint(); }

    /**
     * This method is called when some component's property is changed.
     * @param e The event, which corresponds to the method is called.
     */
    public void propertyChange(PropertyChangeEvent e) {
        String property = e.getPropertyName();
        if (property.equals("thumbSize")) {
            int tSize = slider.getThumbSize();
            // Only the size changes here; the location is recomputed on the next
            // evaluateThumbLocation.
            if (thumbRect != null) {
                thumbRect.setSize(tSize, tSize);
            }

        // thumbRect reevaluated by setModel for currentValue is determined from the new model;
        } else if (property.equals("model")) {
            // The current value is read from the new model, so the thumb is placed again and the
            // layout redone.
            evaluateThumbLocation();
            slider.revalidate();
            slider.repaint();
        } else if (property.equals("orientation")) {
            // Orientation selects the horizontal or vertical images and the arrow-key bindings, so
            // both are reinstalled. The recreated thumb rectangle is empty until the next
            // evaluateThumbLocation, which paint always calls.
            evaluateThumbLocation();
            uninstallDefaults(slider);
            installDefaults(slider);
            uninstallKeyboardActions(slider);
            installKeyboardActions(slider);
        } else if (property.equals("tickNumber") ||
                    property.equals("minimum") ||
                    property.equals("maximum")) {
            // Tick values depend on the tick count and on both limits.
            recalculateTickPositions();
            slider.revalidate();
            slider.repaint();
        } else if (property.equals("thumbImageChanged")) {
            thumbImage = (Image) e.getNewValue();
        } else if (property.equals("trackImageChanged")) {
            trackImage = (Image) e.getNewValue();
        }
    }

    /**
     * Invoked when the target of the listener has changed its state.
     * @param e A ChangeEvent object. Not used.
     */
    public void stateChanged(ChangeEvent e) {
        // While dragging, the drag handler sets the value and places the thumb itself.
        // Re-evaluating here would snap the thumb back to the value's computed position on every
        // model change.
        if (!isDragging) {
            evaluateThumbLocation();
            slider.repaint();
        }
    }

    /**
     * Invoked when the mouse moved
     * @param e A MouseEvent object.
     */
    public void mouseMoved(MouseEvent e) {}

    /**
     * Invoked when a mouse button is pressed and then dragged.
     * @param e A MouseEvent object.
     */
    public void mouseDragged(MouseEvent e) {
        Dimension size = slider.getSize();
        Insets insets = slider.getInsets();
        int tsize = slider.getThumbSize();
        if (!slider.isEnabled()) {
        	return;
        }
        currentMouseX = e.getX();
        currentMouseY = e.getY();
        if (!isDragging) {
        	return;
        }
        boolean isHorizontal = isHorizontal();
        int half = tsize / 2;
        int mouse = isHorizontal ? e.getX() : e.getY();
        // offset is the distance from the thumb's leading edge to where it was grabbed.
        // Subtracting offset - half turns the pointer position into the thumb centre, so the thumb
        // does not jump to the grab point. Example: thumb 10, grabbed 7 px in, pointer at 120
        // gives 118.
        mouse = mouse - (offset - half);
        slider.setValue(valueForPosition(mouse));
        setThumbLocation(
                isHorizontal ? mouse : thumbRect.x,
                isHorizontal ? thumbRect.y : mouse);
        Recycler.recycle(size);
        Recycler.recycle(insets);
    }

    /**
     * Invoked when a mouse button is pressed on a component.
     * @param e A MouseEvent object.
     */
    public void mousePressed(MouseEvent e) {
        //check whether the slider is enabled
        if (!slider.isEnabled()) {
            return;
        }

        currentMouseX = e.getX();
        currentMouseY = e.getY();
        slider.requestFocus();

        // A press on the thumb starts a drag and records the grab offset along the slider's axis.
        // Orientation 1 is vertical. No step is taken in this case.
        if (thumbRect.contains(currentMouseX, currentMouseY)) {
            // orientation 1 is vertical
            offset = slider.getOrientation() == 1
                     ? currentMouseY - thumbRect.y
                     : currentMouseX - thumbRect.x;
            isDragging = true;
            slider.setValueIsAdjusting(true);
            return;
        } else {
            isDragging = false;
            slider.setValueIsAdjusting(true);
        }

        Dimension size = slider.getSize();
        // Clicking before the thumb steps toward lower positions, and clicking at or after it
        // steps toward higher ones. On an inverted slider the direction flips so the thumb still
        // moves toward the pointer.
        int dir = POSITIVE;
        boolean invert = slider.isInverted();
        // for both vertical and horizontal slider:
        // when the thumb rectangle is empty, the mouse position is compared
        // with the slider center, otherwise with the thumb start
        switch (slider.getOrientation()) {
        case 0: // horizontal

            // Without a thumb rectangle, the slider's centre stands in for the thumb position.
            if (thumbRect.isEmpty()) {
                int center = size.width >> 1;
                if (currentMouseX < center) {
                    dir = invert ? POSITIVE : NEGATIVE;
                } else {
                    dir = invert ? NEGATIVE : POSITIVE;
                }
            } else {
                int thumbbeg = thumbRect.x;
                if (currentMouseX < thumbbeg) {
                    dir = invert ? POSITIVE : NEGATIVE;
                } else {
                    dir = invert ? NEGATIVE : POSITIVE;
                }
            }

            break;
        case 1: // vertical

            if (thumbRect.isEmpty()) {
                int center = size.height >> 1;
                if (currentMouseY < center) {
                    dir = invert ? POSITIVE : NEGATIVE;
                } else {
                    dir = invert ? NEGATIVE : POSITIVE;
                }
            } else {
                int thumbBeg = thumbRect.y;
                if (currentMouseY < thumbBeg) {
                    dir = invert ? POSITIVE : NEGATIVE;
                } else {
                    dir = invert ? NEGATIVE : POSITIVE;
                }
            }
            break;
        default:
            break;
        }

        // The first click moves a whole tick interval. Timer repeats use useBlockIncrement, which
        // is false here, so they step by one unless snap to tick is on.
        moveSlider(dir, true);

        // Auto-repeat starts only when the thumb is not yet under the pointer and there is room to
        // move. The timer is stopped first so a repeat never runs with a stale direction.
        if (!thumbRect.contains(currentMouseX, currentMouseY) &&
           shouldScroll(dir, thumbRect)) {
            timer.stop();
            setDirection(dir);
            timer.start();
        }
        Recycler.recycle(size);
    }

    /**
     * Invoked when a mouse button is released.
     * @param e A MouseEvent object.
     */
    public void mouseReleased(MouseEvent e) {
        //check whether the slider is enabled
        if (!slider.isEnabled()) {
            return;
        }
        offset = 0;
        timer.stop();
        isDragging = false;
        // Ends the adjusting sequence begun in mousePressed, for both a drag and a track click.
        slider.setValueIsAdjusting(false);

        slider.repaint();
    }

    /**
     * Invoked when the mouse enters a component.
     * @param e A MouseEvent object.
     */
    public void mouseEntered(MouseEvent e) {}

    /**
     * Invoked when the mouse exits a component.
     * @param e A MouseEvent object.
     */
    public void mouseExited(MouseEvent e) {}

    /**
     * Invoked when a mouse button is pressed on a component
     * and then released.  Component receives the mouse clicked event.
     * @param e A MouseEvent object.
     */
    public void mouseClicked(MouseEvent e) {}

    /**
     * Helper method to see wheter the slider should be moved by timer in given
     * direction.
     * @param dir The direction in which the slider should be moved.
     * @param r The slider bounds.
     */
    public boolean shouldScroll(int dir, Rectangle r) {
        boolean invert = slider.isInverted();
        boolean rv = true;
        boolean isHorizontal = isHorizontal();
        int be = isHorizontal ? r.x : r.y;
        int en = isHorizontal ? r.x + r.width : r.y + r.height;
        int mouse = isHorizontal ? currentMouseX : currentMouseY;

        // Scrolling toward higher positions stops once the thumb's far edge has reached the
        // pointer, and scrolling toward lower positions stops once its near edge has. Inversion
        // swaps which edge counts.
        if (invert ? dir < 0 : dir > 0) {
            if (en >= mouse) {
                rv = false;
            }
        } else {
            if (be <= mouse) {
                rv = false;
            }
        }

        int value = slider.getValue();
        // Independently of the pointer, scrolling also stops at the value limits. A positive dir
        // always raises the value (see moveSlider), whatever the inversion.
        if ((dir > 0 && value >= slider.getMaximum()) ||
           (dir < 0 && value <= slider.getMinimum())) {
            rv = false;
        }

        return rv;
    }

    /**
     * Setter for the direction field.
     * @param dir The direction in which the slider is about to move.
     */
    public void setDirection(int dir) {
        direction = dir;
    }

    /**
     * Getter for the direction field.
     * @return The direction in which the slider will move by the <code>timer
     * </code>.
     */
    public int getDirection() {
        return direction;
    }

    /**
     *  This method determines where to do block increment
     * and performs appropriate look and feel containers update.
     * @param e Used only for testing where the event has been fired. If the
     * <code>timer</code> fired it, than method should do block increment.
     */
    public void actionPerformed(ActionEvent e) {
        //check whether it is timerEvent
        if (e.getSource() == timer) {
            moveSlider(getDirection(), useBlockIncrement);
            // The timer stops itself once the thumb reaches the pointer or a value limit.
            if (!shouldScroll(direction, thumbRect)) {
                timer.stop();
            }
        } else {
            //move Slider by one according to keyboard stroke,
            //moving the thumb to its maximum/minimum position

            //get the action command
            String cmd = e.getActionCommand();

            if (cmd == null || !slider.isEnabled()) {
                return;
            }
            int maximum = slider.getMaximum();
            int minimum = slider.getMinimum();
            boolean inverse = slider.isInverted();

            //move Slider to one step positive/negative
            if (cmd == NEGATIVE_CMD || cmd == POSITIVE_CMD) {
                moveSlider((cmd == POSITIVE_CMD) ^ inverse ? 1 : -1, false);
            } else {
                //reset to its maximum or minimum, according to the
                //invert flag
                int value = (cmd == MAXIMUM_CMD) ^ inverse ? maximum : minimum;
                slider.setValue(value);
            }
        }
    }

    /**
     * This will query for the Component's preferred size.
     * @param c A PComponent object.
     * @return the preferred size of the slider
     */
    public Dimension getPreferredSize(PComponent c) {
        PSlider s = (PSlider) c;
        Insets i = s.getInsets();
        int trackSize = s.getTrackSize();
        Dimension rv = Dimension.getDimension(
            i.left + i.right + focusInsets.left + focusInsets.right,
            i.top + i.bottom + focusInsets.top + focusInsets.bottom);
        Recycler.recycle(i);
        int tsize = s.getThumbSize();
        int maximumWidth = -1;
        int tickSize = s.getTickSize();
        if (s.isLabelPainted() && sliderFont != null) {
            maximumWidth =
                PGUIUtilities.computeStringWidth(
                    sliderFont,
                    s.getMaximum() + "");
        }

        if (isHorizontal()) {
            // Preferred length along the axis is 150 plus insets. The thickness is the larger of
            // thumb and track, plus label and tick space when those are painted.
            rv.width += 150;
            rv.height += tsize > trackSize ? tsize : trackSize;
            if (s.isLabelPainted()) {
                rv.height += sliderFont.getHeight();
            }
            if (s.isTickPainted()) {
                rv.height += tickSize;
            }
        } else {
            rv.height += 150;
            rv.width += tsize > trackSize ? tsize : trackSize;
            // Vertical labels sit beside the track, so their width is taken from the maximum
            // value's text plus 2 px.
            if (s.isLabelPainted() && maximumWidth != -1) {
                rv.width += (maximumWidth + 2);
            }

            if (s.isTickPainted()) {
                rv.width += tickSize;
            }
        }
        return rv;
    }

    /**
     * This will query for the component's minimal size.
     * @param c A PComponent object.
     * @return the preferred size of the slider
     */
    public Dimension getMinimumSize(PComponent c) {
        // The minimum size equals the preferred size.
        return getPreferredSize(c);
    }

    /**
     * Readonly get method for LF thumb color
     * @return The color in which thumb indicator will be painted.
     */
    protected Color getThumbColor() {
        return thumbColor;
    }

    /**
     * Readonly get method for LF track color
     * @return The color in which slider track will be painted.
     */
    protected Color getTrackColor() {
        return trackColor;
    }

    /**
     * Readonly get method for LF track hightlight
     * @return The color in which slider track will be painted
     * on one end of the thumb indicator (traversed one).
     */
    protected Color getTrackHighlightColor() {
        return trackHighlightColor;
    }

    /**
     * Defines appropriate value to snap to tick.
     * if snapValue is different than current, Sets the slider value.
     */
    private void setSnapValue() {
        int value = slider.getValue();
        int snapValue = value;
        int width = getIntervalWidth();
        if (width != 0) {
            if ((value - slider.getMinimum()) % width != 0) {

                // Picks the tick at or below the value. Example: min 0, width 25, value 60 gives
                // 2.4, so index 2 and value 50.
                int tickIndex = PGUIUtilities.fpToInt(
                    PGUIUtilities.divFp(
                        PGUIUtilities.intToFp(value - slider.getMinimum()),
                        width));
                snapValue = tickPositions[tickIndex];
            }
            //set snapValue if it is different than current
            if (snapValue != value) {
                slider.setValue(snapValue);
            }
        }
    }

    /**
     * Recalculates and stores new thumb location.
     * Place the thumb in the correct location on the slidetrack.
     */
    protected void evaluateThumbLocation() {
        // change value to snap it to ticks
        if (slider.isSnapToTick()) {
            setSnapValue();
        }
        Insets insets = slider.getInsets();
        int tSize = slider.getThumbSize();
        int half = tSize >> 1;
        //The thumbRect is always square
        if (thumbRect.isEmpty()) {
            thumbRect.setSize(tSize, tSize);
        }
        int value = valuePosition(slider.getValue());
        boolean isHorizontal = isHorizontal();

        // The thumb is centred on the value's position along the axis and aligned with the content
        // start across it.
        thumbRect.x =
            isHorizontal ? value - half : insets.left + focusInsets.left;
        thumbRect.y =
            isHorizontal ? insets.top + focusInsets.top : value - half;
        Recycler.recycle(insets);
    }

    /**
     * Recalculates and stores new Track rectangle.
     * Helper method to calculate and set the position and
     * dimensions of the track only when they are needed.
     * Needs to be called in paint before the ticks are calculated.
     */
    private void calculateTrackRect() {
        Dimension size = slider.getSize();
        Insets insets = slider.getInsets();
        int tSize = slider.getThumbSize();
        int half = tSize >> 1;
        boolean isHorizontal = isHorizontal();
        int trackSize = slider.getTrackSize();
        int middle = trackSize >> 1;
        trackRect.x = insets.left + focusInsets.left;
        trackRect.y = insets.top + focusInsets.top;
        trackRect.width = isHorizontal ? size.width : trackSize;
        trackRect.height = isHorizontal ? trackSize : size.height;

        // Centres the track across the thumb when the thumb is thicker. Example: thumb 12, track 6
        // gives half 6, middle 3, so the track is moved by 3.
        int offset = half > middle ? half - middle : 0;

        if (isHorizontal) {
            trackRect.y += offset;
            // The extra 1 accounts for drawRect covering width + 1 pixels, so the outline stays
            // inside the insets.
            trackRect.width -=
                (insets.left
                    + insets.right
                    + focusInsets.left
                    + focusInsets.right
                    + 1);
        } else {
            trackRect.x += offset;
            trackRect.height -=
                (insets.top
                    + insets.bottom
                    + focusInsets.top
                    + focusInsets.bottom
                    + 1);
        }
        Recycler.recycle(size);
        Recycler.recycle(insets);
    }

    /**
     * Main painting method.  Simply calls the other slider paint
     * methods in the correct order if they should be painted.
     * @param g A Graphics object on which the painting is performed.
     * @param c A PComponent object.
     */
    public void paint(Graphics g, PComponent c) {
        PSlider s = (PSlider) c;
        // The track rectangle is computed before the labels are painted, because paintLabels reads
        // it.
        calculateTrackRect();
        evaluateThumbLocation();

        if (s.isTrackPainted()) {
            if (trackImage != null) {
                paintTrackImage(g, trackRect);
            } else {
                paintTrack(g, trackRect);
                //make the thumb look more promiment
                paintBuffers(g, trackRect);
            }
        }

        if (s.isTickPainted()) {
            paintTick(g);
        }

        if (s.isLabelPainted()) {
            paintLabels(g, trackRect);
        }

        if (s.hasFocus() && isFocusPainted) {
            paintFocus(g);
        }

        // The thumb is painted last so it lies on top of the track, ticks and labels.
        if (thumbImage != null) {
            paintThumbImage(g, thumbRect);
        } else {
            paintThumb(g, thumbRect);
        }
    }

    /**
     * Draws dashed rectangle that indicates focus state of the component.
     * @param g A Graphics object on which painting is performed.
     */
    protected void paintFocus(Graphics g) {
        Dimension size = slider.getSize();
        Insets insets = slider.getInsets();

        // The rectangle extends 2 px beyond the content area on each side.
        int focusX = insets.left + focusInsets.left - 2;
        int focusY = insets.top + focusInsets.top - 2;
        int focusW =
            size.width
                - insets.left
                - insets.right
                - focusInsets.left
                - focusInsets.right
                + 4;
        int focusH =
            size.height
                - insets.top
                - insets.bottom
                - focusInsets.top
                - focusInsets.bottom
                + 4;

        g.setColor(focusColor);

        // Without a focus border a single dashed rectangle is drawn. With one, a triple-width
        // rectangle is drawn, but only for non-temporary focus.
        if (slider.getFocusBorder() == null) {
            PGUIUtilities.drawDashedRect(
                g,
                focusX,
                focusY,
                focusW,
                focusH);
        } else {
            if (!slider.hasTemporaryFocus()) {
                PGUIUtilities.
                    drawDashedRect(g, focusX, focusY, focusW, focusH);
                PGUIUtilities.
                    drawDashedRect(
                    g,
                    focusX - 1,
                    focusY - 1,
                    focusW + 2,
                    focusH + 2);
                PGUIUtilities.
                    drawDashedRect(
                    g,
                    focusX + 1,
                    focusY + 1,
                    focusW - 2,
                    focusH - 2);
            }
        }
        Recycler.recycle(size);
        Recycler.recycle(insets);
    }

    /**
     * Fills a part of the track so as to make it more prominent.
     * @param g A Graphics object on which painting is performed.
     */
    protected void paintBuffers(Graphics g, Rectangle r) {
        // A focused slider fills the end buffers in the thumb colour, and an unfocused one in the
        // background colour.
        bufferColor =
            slider.hasFocus() ? thumbColor : slider.getBackground();
        g.setColor(bufferColor);
        int trackSize = slider.getTrackSize();
        int half = slider.getThumbSize() >> 1;
        boolean isHorizontal = isHorizontal();
        boolean enabled = slider.isEnabled();
        int bufX1 = r.x + 1;
        int bufY1 = r.y + 1;
        int bufW1 = isHorizontal ? half - 1 : trackSize - 1;
        int bufH1 = isHorizontal ? trackSize - 1 : half - 1;
        int bufX2 = isHorizontal ? r.x + r.width - half + 1 : bufX1;
        int bufY2 = isHorizontal ? bufY1 : r.y + r.height - half + 1;

        g.fillRect(bufX1, bufY1, bufW1, bufH1);
        g.fillRect(bufX2, bufY2, bufW1, bufH1);

        // Light top and left lines with dark bottom and right lines make the buffers look raised;
        // a disabled slider swaps them so they look sunken.
        Color c2 = enabled ? bufferColor.brighter() : bufferColor.darker();

        g.setColor(c2);
        Color.recycle(c2);

        g.drawLine(bufX1 + 1, bufY1 + 1, bufX1 + bufW1 - 2, bufY1 + 1);
        g.drawLine(bufX1 + 1, bufY1 + 2, bufX1 + 1, bufY1 + bufH1 - 1);
        g.drawLine(bufX2 + 1, bufY2 + 1, bufX2 + bufW1 - 2, bufY2 + 1);
        g.drawLine(bufX2 + 1, bufY2 + 2, bufX2 + 1, bufY2 + bufH1 - 1);

        c2 = enabled ? bufferColor.darker() : bufferColor.brighter();

        g.setColor(c2);
        Color.recycle(c2);

        g.drawLine(
            bufX1 + bufW1 - 1,
            bufY1 + 1,
            bufX1 + bufW1 - 1,
            bufY1 + bufH1 - 1);
        g.drawLine(
            bufX1 + 1,
            bufY1 + bufH1 - 1,
            bufX1 + bufW1 - 1,
            bufY1 + bufH1 - 1);
        g.drawLine(
            bufX2 + bufW1 - 1,
            bufY2 + 1,
            bufX2 + bufW1 - 1,
            bufY2 + bufH1 - 1);
        g.drawLine(
            bufX2 + 1,
            bufY2 + bufH1 - 1,
            bufX2 + bufW1 - 1,
            bufY2 + bufH1 - 1);
    }

    /**
     * Paint track with beveled edge.
     * @param g A Graphics object on which painting is performed.
     */
    protected void paintTrack(Graphics g, Rectangle r) {
        paintTrack2(g, slider, r);

        if (!slider.isEnabled()) {
            g.setColor(darkEdgeColor);
        } else {
            g.setColor(lightEdgeColor);
        }
        g.drawRect(r.x, r.y, r.width, r.height);

        // Dark top and left edges over the lighter outline give the track a sunken bevel.
        g.setColor(darkEdgeColor);
        g.drawLine(r.x, r.y, r.x + r.width, r.y);
        g.drawLine(r.x, r.y, r.x, r.y + r.height);
    }

    /**
     * @return the space between two main ticks in FP format.
     * Returns zero if <i>tickNumber</i> is not greater than 1,
     * calculates it otherwise.
     */
    private int getIntervalWidth() {
        int intervalWidth = 0;
        int tickNumber = slider.getTickNumber();
        int dimension =
            slider.getMaximum() - slider.getMinimum();
        // Result is fixed point. Example: range 0..100 with 5 ticks gives 100 / 4 = 25. With 0 or
        // 1 tick there is no interval and 0 is returned.
        if (tickNumber > 1) {
            intervalWidth =
                PGUIUtilities.divFp(
                    PGUIUtilities.intToFp(dimension),
                    PGUIUtilities.intToFp(tickNumber - 1));
        }
        return intervalWidth;
    }

    /**
     * Helper method to calculate tickPositions.
     * The value of tick i is <i>minimum</i> + i*intervalWidth.
     */
    private void recalculateTickPositions() {
        // Tick i holds min + i * interval, rounded to int. Example: 0..100 with 5 ticks gives 0,
        // 25, 50, 75, 100. tickNumber 0 gives an empty array.
        tickPositions = new int[slider.getTickNumber()];
        int intervalWidth = getIntervalWidth();
        int minimum = PGUIUtilities.intToFp(slider.getMinimum());
        for (int i = 0; i < tickPositions.length; i++) {
            tickPositions[i] =
                PGUIUtilities.fpToInt(
                    minimum
                        + PGUIUtilities.mulFp(
                            intervalWidth,
                            PGUIUtilities.intToFp(i)));
        }
    }

    /**
     * Draws the ticks on a PSlider.
     * @param g The Graphics object on which painting is performed.
     */
    protected void paintTick(Graphics g) {
        int size = PGUIUtilities.fpToInt(getIntervalWidth());
        int offset = 0;
        Insets insets = slider.getInsets();
        int half = slider.getThumbSize() >> 1;
        int tickSize = slider.getTickSize();
        int trackSize = slider.getTrackSize();
        boolean isHorizontal = isHorizontal();

        int x = insets.left + focusInsets.left;
        int y = insets.top + focusInsets.top;
        int trackShift = half > (trackSize >> 1) ? half - (trackSize >> 1) : 0;

        if (isHorizontal) {
            x += (half + margins.left);
            y += trackSize + trackShift;
        } else {
            x += trackSize + trackShift;
            y += (half + margins.top);
        }
        // offset is the cross-axis coordinate just past the track, where each tick line starts.
        offset = isHorizontal() ? y : x;

        // The interval is truncated to int, so ranges narrower than the tick count draw no ticks.
        // Example: range 0..3 with 5 ticks gives 0.75, which becomes 0.
        if (size > 0) {
            paintTick2(g, offset);
        }
        Recycler.recycle(insets);
    }

    /**
     * Paints the slider ticks.
     * @param g Graphics object on which painting is performed.
     * @param offset Starting offset point.
     */
    private void paintTick2(Graphics g, int offset) {
        int max = tickPositions.length;
        int tickSize = slider.getTickSize();
        boolean isHorizontal = isHorizontal();
        boolean enabled = slider.isEnabled();
        Color foreground = slider.getForeground();
        for (int i = 0; i < max; i ++) {
            int initOffset = valuePosition(tickPositions[i]);
            int x1 = isHorizontal ? initOffset : offset;
            int y1 = isHorizontal ? offset :  initOffset;
            int x2 = isHorizontal ? initOffset : offset + tickSize - 1;
            int y2 = isHorizontal ? offset + tickSize - 1 : initOffset;
            g.setColor(enabled ? foreground : darkEdgeColor);
            g.drawLine(x1, y1, x2, y2);
            if (!enabled) {
                g.setColor(lightEdgeColor);
                g.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
            }
        }
    }


    /**
     * Renders the labels under ticks (shows number values in ticks).
     * @param g Graphics object on which painting is performed.
     */
    protected void paintLabels(Graphics g, Rectangle r) {
        g.setFont(slider.getFont());

        boolean invert = slider.isInverted();
        // Only the two end values are labelled. Inversion swaps which one appears at the start.
        int top = invert ? slider.getMaximum() : slider.getMinimum();
        int bot = invert ? slider.getMinimum() : slider.getMaximum();

        int topPos = valuePosition(top);
        int botPos = valuePosition(bot);

        String topStr = top + "";
        String botStr = bot + "";

        int topWidth =
            PGUIUtilities.computeStringWidth(sliderFont, topStr);
        int botWidth =
            PGUIUtilities.computeStringWidth(sliderFont, botStr);

        int tSize = slider.getThumbSize();
        int tickSize = slider.getTickSize();
        boolean isHorizontal = isHorizontal();
        boolean enabled = slider.isEnabled();
        boolean paintTicks = slider.isTickPainted();
        int ascent = sliderFont.getAscent();

        // A vertical label starts beyond the thicker of thumb and track, plus the ticks when
        // painted, plus 2 px.
        int maxWidth =
            r.x +
            r.width /2 +
            (tSize > r.width ? tSize/2 : r.width/2) +
            (paintTicks ? tickSize : 0) + 2;

        int maxHeight =
            r.y +
            r.height/2 +
            (tSize > r.height ? tSize/2 : r.height/2) +
            (paintTicks ? tickSize : 0) + ascent;

        int x1 = isHorizontal ? topPos - topWidth/2 : maxWidth;
        int y1 = isHorizontal ? maxHeight : topPos + ascent/2 - 1;
        int x2 = isHorizontal ? botPos - botWidth/2 : maxWidth;
        int y2 = isHorizontal ? maxHeight : botPos + ascent/2 - 1;

        // Horizontal labels are centred on their tick but shifted back to stay within the track
        // ends.
        if (isHorizontal && x1 < r.x) {
            x1 = r.x;
        }
        if (isHorizontal && botPos + botWidth/2 >
            r.x + r.width){
             x2 = r.x + r.width - botWidth;
        }

        // draw the text center below the thumb/ if tick on the left of right end of
        // the slider draw the text on the left or right below the tick.
        g.setColor(enabled ? slider.getForeground() : darkEdgeColor);
        g.drawString(topStr, x1, y1);

        g.drawString(botStr, x2, y2);
        // A disabled slider draws the text again 1 px lower right in the light colour to give it
        // an engraved look.
        if (!enabled) {
            g.setColor(lightEdgeColor);
            g.drawString(topStr, x1 + 1, y1 + 1);
            g.drawString(botStr, x2 + 1, y2 + 1);
        }
    }

    /**
     * Paints the thumb at the given rectangle position.
     * @param g A Graphics object on which painting is performed.
     * @param r A Rectangle area to paint in.
     */
    public void paintThumb(Graphics g, Rectangle r) {
        int tSize = slider.getThumbSize();
        int h1 = tSize >> 1;
        int h2 = h1;

        g.setColor(lightEdgeColor);
        // Nested rhombi are drawn with insets 1 to 5, each in its colour, from the outer edge
        // inward.
        paintThumb2(g, r.x, r.y, tSize, tSize, 1);

        boolean disabled = !slider.isEnabled();
        boolean focused = slider.hasFocus();

        g.setColor(disabled ? darkEdgeColor : lightEdgeColorDarker);
        paintThumb2(g, r.x, r.y, tSize, tSize, 2);

        g.setColor(focused ? thumbColor : slider.getBackground());
        paintThumb2(g, r.x, r.y, tSize, tSize, 3);

        paintThumb2(g, r.x, r.y, tSize, tSize, 4);

        paintThumb2(g, r.x, r.y, tSize, tSize, 5);

        //small sliders do not look good with big internal rhombi
        if (tSize < 6) {
            return;
        }
        g.setColor(disabled ? darkEdgeColor : lightEdgeColor);
        g.drawLine(r.x + 3, r.y + h2, r.x + h1, r.y + 3);
        g.setColor(disabled ? lightEdgeColor : darkEdgeColor);
        g.drawLine(r.x + h1, r.y + tSize - 4, r.x + tSize - 4, r.y + h2);
        g.drawLine(r.x + h1, r.y + 4, r.x + tSize - 4, r.y + h2);
    }

    /**
     * Auxiliary method for painting the thumb
     * @param g A Graphics object on which painting is performed
     * @param x The start x position.
     * @param y The start y position.
     * @param w The thumb width.
     * @param h The thumb height.
     * @param i The starting inset.
     */
    private void paintThumb2(
        Graphics g,
        int x,
        int y,
        int w,
        int h,
        int i) {
        int h1 = w >> 1;
        int h2 = h >> 1;
        // Below 6 px all passes collapse into a single rhombus at inset 1 in the background
        // colour.
        if (w < 6) {
            i = 1;
            g.setColor(slider.getBackground());
        }
        g.drawLine(x + h1, y + i, x + w - i, y + h2);
        g.drawLine(x + w - i, y + h2, x + h1, y + h - i);
        g.drawLine(x + h1, y + h - i, x + i, y + h2);
        g.drawLine(x + i, y + h2, x + h1, y + i);
    }

    /**
     * Set the thumb location to the given point.  This is a convenience method
     * that sets the thumbRect to the new position, and calls calls
     * slider.repaint().
     * @param x An x-coordinate of the thumb location.
     * @param y An y-coordinate of the thumb location.
     */
    protected void setThumbLocation(int x, int y) {
        thumbRect.setLocation(x, y);
        slider.repaint();
    }

    private void recalculateColors() {
        int trackSize = slider.getTrackSize();
        if (!isHorizontal()) {
            // The gradient is cached and rebuilt only when its length differs from trackSize. A
            // change of trackColor or trackHighlightColor alone keeps the cached arrays.
            if (vertColors == null || vertColors.length != trackSize) {
                vertColors =
                    PGUIUtilities.getDoubleTransition(trackColor,
                                                    trackHighlightColor,
                                                    vertColors,
                                                    trackSize);
            }
        } else {
            if (horColors == null || horColors.length != trackSize) {
                horColors =
                    PGUIUtilities.getDoubleTransition(trackColor,
                                                    trackHighlightColor,
                                                    horColors,
                                                    trackSize);
            }
        }
    }

    /**
     * Draws the filled track portion with double color transition.
     * @param g The graphics to draw with.
     * @param pc The <code>PComponent</code> whose track is painted.
     * @param r The bounds in which the track color transition will be drawn.
     */
    protected void paintTrack2(Graphics g,
                                PComponent pc,
                                Rectangle r) {
        recalculateColors();
        int w = r.width;
        int h = r.height;
        int x = r.x;
        int y = r.y;
        if (w < 1 || h < 1) {
            return;
        }
        switch (slider.getOrientation()) {
            // vertical: one line per column
            case 1:
                // One line per column, coloured from vertColors by column index. This relies on
                // the track width equalling trackSize, which calculateTrackRect ensures for
                // vertical sliders.
                for (int i = x; i < x + w; i++) {
                    g.setColor(vertColors[i - x]);
                    g.drawLine(i, y, i, y + h - 1);
                }
                break;
            // horizontal: one line per row
            case 0:
                for (int j = y; j < y + h; j++) {
                    g.setColor(horColors[j - y]);
                    g.drawLine(x, j, x + w - 1, j);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the slider in the given positive or negative direction.
     * @param dir The <code>POSITIVE</code> of <code>NEGATIVE</code> that
     * indicates the direction in which the slider should be moved.
     * @param useBlock Determines whether block increment will
     * be done or not.
     */
    public void moveSlider(int dir, boolean useBlock) {
        // Locks on the slider so the read of the value and the later setValue are not interleaved
        // with another moveSlider call.
        synchronized (slider) {
            int value = slider.getValue();
            int max = 0;

            // With snap to tick, even a single key step moves a whole tick interval, so the value
            // stays on a tick.
            if (!useBlock && !slider.isSnapToTick()) {
                max = dir > 0 ? 1 : -1;
            } else {
                //block increment movement
                int width = PGUIUtilities.fpToInt(getIntervalWidth());
                max = dir > 0 ? width : -width;
            }
            slider.setValue(value + max);
        }
    }

    /**
     * Returns the coordinate of the tick at the passed in value.
     * @param value The slider value.
     * @return The coordinate of the tick position.
     */
    protected int valuePosition(int value) {
        int minimum = slider.getMinimum();
        int maximum = slider.getMaximum();
        Dimension size = slider.getSize();
        Insets insets = slider.getInsets();
        int widthInsets = (insets.left + insets.right);
        int freeHeight = (insets.top + insets.bottom);
        int widthDelta = (focusInsets.left + focusInsets.right +
                            margins.left + margins.right);
        int heightDelta = (focusInsets.top + focusInsets.bottom +
                            margins.top + margins.bottom);
        int sliderThumbSize = slider.getThumbSize();
        boolean horizontal = isHorizontal();

        int trackWidth = horizontal ?
                (size.width - widthInsets - widthDelta) :
                (size.height - freeHeight - heightDelta);

        // The thumb centre can only travel the track length minus one thumb, so half a thumb stays
        // free at each end.
        trackWidth -= sliderThumbSize;
        int dimension = maximum - minimum;
        // A zero range gives scale 0, so every value maps to start, or to end when inverted,
        // instead of dividing by zero.
        int scale =
            dimension == 0 ? 0 : PGUIUtilities.divFp(
                PGUIUtilities.intToFp(trackWidth),
                PGUIUtilities.intToFp(dimension));
        int start =
            (horizontal ?
                (insets.left + focusInsets.left + margins.left) :
                (insets.top + focusInsets.top + margins.top)) +
            (sliderThumbSize >> 1);

        int end = start + trackWidth - 1;

        int position =
            PGUIUtilities.fpToInt(PGUIUtilities.mulFp(
                scale,
                PGUIUtilities.intToFp(value - minimum)));

        // Clamps to [start, end] so out-of-range values and the inverted case never place the
        // thumb centre outside the usable track. Example: width 200, no insets, focusInsets 3+3,
        // no margins, thumb 10, range 0..100: trackWidth 184, start 8, end 191, scale 1.84; value
        // 50 maps to 100, or 99 when inverted, and value 100 maps to 192, which is clamped to 191.
        position =
            Math.min(end, Math.max(start, slider.isInverted()
            ? end - position
            : start + position));

        Recycler.recycle(size);
        Recycler.recycle(insets);

        return position;
    }

    /**
     * Returns the slider value covered by the given coordinate.
     * @param position A coordinate for which the value will be returned.
     * @return A slider value.
     */
    protected int valueForPosition(int position) {
        Dimension size = slider.getSize();
        Insets insets = slider.getInsets();
        int sliderThumbSize = slider.getThumbSize();
        int widthInsets = (insets.left + insets.right);
        int freeHeight = (insets.top + insets.bottom);
        int widthDelta = (focusInsets.left + focusInsets.right +
                            margins.left + margins.right);
        int heightDelta = (focusInsets.top + focusInsets.bottom +
                            margins.top + margins.bottom);
        boolean horizontal = isHorizontal();
        int minimum = slider.getMinimum();
        int maximum = slider.getMaximum();
        //trackWidth is the distance the thumb can travel in a coordinate system
        //that has 0 at minimum.
        int trackWidth = horizontal ?
                (size.width - widthInsets - widthDelta) :
                (size.height - freeHeight - heightDelta);
        trackWidth -= sliderThumbSize;
        //start is x or y back to the min point
        int start =
            (horizontal ?
                (insets.left + focusInsets.left + margins.left) :
                (insets.top + focusInsets.top + margins.top)) +
            (sliderThumbSize >> 1);
        int end = start + trackWidth - 1;
        int value;
        boolean invert = slider.isInverted();

        // Inverse of valuePosition. Anything at or before start is the minimum (the maximum when
        // inverted), and anything at or after end is the other limit. Example with the numbers
        // from valuePosition: position 100 gives thumbMid 92 and scale about 0.543, so the value
        // is about 50, with the fixed-point product truncated.
        if (position <= start) {
            value = invert ? maximum : minimum;
        } else if (position >= end) {
            value = invert ? minimum : maximum;
        } else {
            //thumbMid is position relative to start
            int thumbMid = position - start;
            //scale is factor used to determine value relative to thumb position
            int scale = trackWidth == 0 ? 0 : PGUIUtilities.divFp(
                    PGUIUtilities.intToFp(maximum-minimum),
                    PGUIUtilities.intToFp(trackWidth));
            value =
                PGUIUtilities.fpToInt(PGUIUtilities.mulFp(
                    PGUIUtilities.intToFp(thumbMid),
                    scale));
            value = invert ? maximum - value : minimum + value;
        }

        Recycler.recycle(size);
        Recycler.recycle(insets);

        return value;
    }

    /**
     * Helper method that check whether the slider is Horizontal or Vertical.
     * @return <code>true</code> if the slider is horizontal (orientation 0),
     * <code>false</code> if the slider is vertical.
     */
    private boolean isHorizontal() {
        return slider.getOrientation() == 0;
    }

    /**
     * Paints the slider's track image.
     * @param g Graphics object used to paint the image.
     * @param r Rectangle within the image to paint.
     */
    public void paintTrackImage(Graphics g, Rectangle r) {
        drawBackgroundImage(g, slider, trackImage,
                slider.getBackgroundImageDrawStyle(), r.x, r.y, r.width, r.height);
    }

    /**
     * Paints the slider's thumb image.
     * @param g Graphics object used to paint the image.
     * @param r Rectangle within the image to paint.
     */
    public void paintThumbImage(Graphics g, Rectangle r) {
        drawBackgroundImage(g, slider, thumbImage,
                slider.getBackgroundImageDrawStyle(), r.x, r.y, r.width, r.height);
    }

}
